/*
 * Runs BFService against a local PushServer and checks when it polls, what it posts as a
 * notification and when it stops itself. setUp points BFConfig.SERVER_IP at the server and sets
 * the process list the service can see. The poll answer arrives off the main thread, so
 * startAndAwaitPoll waits for it to reach the main looper and then runs it.
 */
package com.zalvitro.bf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class BFServiceTest {

	private PushServer server;
	private ServiceController<BFService> service;
	private SharedPreferences prefs;
	private NotificationManager manager;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		server = new PushServer();
		BFConfig.SERVER_IP = server.address();
		Context app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications = shadowOf(manager);
		// The app's own process is listed at IMPORTANCE_SERVICE, not foreground; it is the only
		// running process the system reports.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		server.stop();
	}

	/** Starts the service twice, as two pauses do, and waits for its first poll's answer to reach the main thread. */
	private void startAndAwaitPoll() throws InterruptedException {
		service = Robolectric.buildService(BFService.class).create().startCommand(0, 1).startCommand(0, 2);
		// Waits at most 100 × 50 ms, about 5 s, for the main looper to get a task; the assert
		// after the loop fails the test if none came.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(50);
		}
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pollPostsNewMessagesOnce() throws Exception {
		// Starting and then pausing the activity must start BFService; that start also stores the
		// devicetoken the poll needs.
		Intent started = shadowOf(StartTest.start().pause().get()).getNextStartedService();
		assertEquals(BFService.class.getName(), started.getComponent().getClassName());

		prefs.edit().putInt("p_id", 7).commit();
		server.add("城门告急");
		server.add("援军已到");
		startAndAwaitPoll();

		// Two new messages since id 0 give one notification carrying the newer text, and since_id
		// is saved as the server's max_id of 2.
		assertEquals(1, notifications.size());
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("远古战歌", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("援军已到", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, prefs.getInt("since_id", 0));
		// Two start commands, one loop: the second start does not begin another poll loop.
		assertEquals(1, ShadowLog.getLogsForTag("BF_NOTIFCATION").stream().filter(item -> item.msg.equals("loop start")).count());

		service.destroy();
		manager.cancelAll();
		// Polls again from the saved since_id 2, so the server returns no messages and nothing is
		// posted, though an answer still reaches the main looper.
		startAndAwaitPoll();
		assertEquals(0, notifications.size());
		assertEquals(2, prefs.getInt("since_id", 0));
	}

	@Test
	public void stopsWithoutPlayerDeviceOrPush() {
		server.add("城门告急");
		// Nothing has been stored in this test, so with no p_id or devicetoken the service stops
		// itself on its first start.
		service = Robolectric.buildService(BFService.class).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();

		prefs.edit().putInt("p_id", 7).putString("devicetoken", "").commit();
		service = Robolectric.buildService(BFService.class).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();

		// Even with a player and a device token, the push-off flag stops the service, and the
		// waiting message is never shown.
		prefs.edit().putString("devicetoken", "860000000000042").putBoolean("CCUSERDEFAULT_IS_TURN_OFF_PUSH_MESSAGE", true).commit();
		service = Robolectric.buildService(BFService.class).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(0, notifications.size());
	}
}
