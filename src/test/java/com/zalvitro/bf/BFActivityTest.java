/*
 * Drives BFActivity under Robolectric and checks what it sends out: started intents, WebView
 * state, dialogs, toasts, saved preferences, log lines and calls into BFNative, which
 * ShadowBFNative replaces with counters. setUp resets those counters and the GameInterface stub's
 * sign-in fields, then starts the activity through StartTest.start(). Most static entry points
 * leave work on the main looper, so tests call idle() before checking.
 */
package com.zalvitro.bf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import cn.cmgame.billing.api.GameInterface;

import com.zalvitro.jjdgw.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BFActivityTest.ShadowBFNative.class)
public class BFActivityTest {

	/** Counts what the Java side tells the game's native side. */
	@Implements(BFNative.class)
	public static class ShadowBFNative {
		static int payClosed;
		static int loginSucc;
		static int directorEnd;

		@Implementation
		protected static void onPayEmbedWebViewClosed() {
			payClosed++;
		}

		@Implementation
		protected static void sdkLoginSucc() {
			loginSucc++;
		}

		@Implementation
		protected static void dirctorEnd() {
			directorEnd++;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private BFActivity activity;

	@Before
	public void setUp() {
		// The counters are static, so they are zeroed before each test; checks such as payClosed
		// == 3 count from zero.
		ShadowBFNative.payClosed = ShadowBFNative.loginSucc = ShadowBFNative.directorEnd = 0;
		// Set before the activity starts, so any sign-in it makes gets the failing result 11
		// rather than values left by signInStoresUserOnSuccessOnly.
		GameInterface.loginResult = 11;
		GameInterface.loginUserId = null;
		activity = StartTest.start().get();
	}

	/**
	 * Runs every task queued on the main looper, so work posted by the activity's static methods
	 * or by JavaScript callbacks has happened before the asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void backKey() {
		// Only a key-up is sent; the tests below show the activity reacts to it alone.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void openWebStartsViewIntent() {
		BFActivity.openWeb("http://example.com/news");
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://example.com/news"), intent.getData());

		// No idle() here: the no-argument form has started its intent by the time it returns.
		BFUtils.openWeb();
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://www.baidu.com"), intent.getData());
	}

	private WebView openPage() {
		BFActivity.openNewsWeb("http://example.com/pay");
		idle();
		WebView web = (WebView) activity.findViewById(R.id.web_view);
		assertEquals("http://example.com/pay", shadowOf(web).getLastLoadedUrl());
		// The page's JavaScript reaches the activity through the interface named BF, which the
		// next test casts to BFActivity.JSOnClick.
		assertNotNull(shadowOf(web).getJavascriptInterface("BF"));
		return web;
	}

	@Test
	public void embeddedPageClosesByButtonPageAndBackKey() {
		// Each of the three ways to close the page removes the WebView and reports one close, so
		// payClosed counts 1, 2, 3.
		openPage();
		activity.findViewById(R.id.btn_close).performClick();
		assertNull(activity.findViewById(R.id.web_view));
		assertEquals(1, ShadowBFNative.payClosed);

		WebView web = openPage();
		((BFActivity.JSOnClick) shadowOf(web).getJavascriptInterface("BF")).onBackToGame(1);
		idle();
		assertNull(activity.findViewById(R.id.web_view));
		assertEquals(2, ShadowBFNative.payClosed);

		openPage();
		// With the page open, back closes the page instead of asking to exit: no dialog appears
		// and the activity keeps running.
		backKey();
		assertNull(activity.findViewById(R.id.web_view));
		assertEquals(3, ShadowBFNative.payClosed);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void embeddedPageOpensOtherSitesInBrowser() {
		WebView web = openPage();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/pay/2");
		assertEquals("http://example.com/pay/2", shadowOf(web).getLastLoadedUrl());

		// A URL on another host is not loaded in the WebView, whose last URL stays /pay/2, but is
		// sent out as a view intent after idle().
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/");
		idle();
		assertEquals("http://example.com/pay/2", shadowOf(web).getLastLoadedUrl());
		assertEquals(Uri.parse("http://other.example/"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void backKeyAsksBeforeExit() {
		backKey();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is the one GameInterface.exit shows; cancelling keeps the game running and
		// dirctorEnd uncalled, while confirming below finishes it and calls dirctorEnd once.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());
		assertEquals(0, ShadowBFNative.directorEnd);

		backKey();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(1, ShadowBFNative.directorEnd);
	}

	@Test
	public void signInStoresUserOnSuccessOnly() {
		SharedPreferences prefs = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		GameInterface.loginResult = 1;
		GameInterface.loginUserId = "u42";
		// reload() signs in again and the stub answers with loginResult and loginUserId; result 1
		// is the success case that saves user_id and calls sdkLoginSucc.
		BFActivity.reload();
		idle();
		assertEquals("u42", prefs.getString("user_id", null));
		assertEquals(1, ShadowBFNative.loginSucc);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

		prefs.edit().clear().commit();
		String[] failures = { "隐式登录失败", "显示登录失败" };
		int[] results = { 11, 22 };
		// Results 11 and 22 each give their own failure toast, save nothing and leave sdkLoginSucc
		// at the 1 from above.
		for (int i = 0; i < results.length; i++) {
			GameInterface.loginResult = results[i];
			BFActivity.reload();
			idle();
			assertEquals(failures[i], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(prefs.contains("user_id"));
		assertEquals(1, ShadowBFNative.loginSucc);
	}

	@Test
	public void billingPassesOrderAndPaddedUser() {
		// The order "3_1001" reaches billing as 1001, the part after the underscore, and user "77"
		// is left-padded with zeros to 16 characters: 14 zeros, then 77. The stub answers unpaid,
		// and that still ends in one onPayEmbedWebViewClosed call.
		BFActivity.doBilling("3_1001", "77");
		idle();
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameInterface")) {
			logged |= item.msg.equals("doBilling 1001 0000000000000077");
		}
		assertTrue(logged);
		assertEquals(1, ShadowBFNative.payClosed);
	}

	@Test
	public void deleteAllFileRemovesTreeAndIgnoresMissing() throws Exception {
		File root = folder.newFolder("save");
		new File(root, "a/b").mkdirs();
		Files.write(new File(root, "a/b/c.dat").toPath(), new byte[] { 1 });
		Files.write(new File(root, "d.dat").toPath(), new byte[] { 2 });

		BFActivity.deleteAllFile(root.getPath());
		assertFalse(root.exists());

		// A missing path must return without throwing; nothing is asserted, so only an exception
		// fails the test.
		BFActivity.deleteAllFile(new File(folder.getRoot(), "none").getPath());
	}
}
