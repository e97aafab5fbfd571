/*
 * Builds BFActivity the way the launcher would and checks what its start sets up, with a fixed
 * device id given to Robolectric's TelephonyManager. The other test classes start the activity
 * through start().
 */
package com.zalvitro.bf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	static ActivityController<BFActivity> start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000042");
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails unless the manifest's launch intent names BFActivity.
		assertEquals(BFActivity.class.getName(), launch.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, so callers get an
		// activity on screen.
		return Robolectric.buildActivity(BFActivity.class, launch).setup();
	}

	@Test
	public void startsFromManifestAndSavesDeviceToken() {
		BFActivity activity = start().get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof BFApplication);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		SharedPreferences prefs = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		assertEquals("860000000000042", prefs.getString("devicetoken", null));
		// The default passed is true, so false here means the start stored the music flag as
		// false.
		assertFalse(prefs.getBoolean("CCUSERDEFAULT_IS_TURN_OFF_MUSIC", true));
	}

	@Test
	public void tellsDeviceFacts() {
		start();

		// These values come from Robolectric's emulated device, API 35 or Android 15 with model
		// "robolectric", and 1.0 from the package.
		assertEquals("15", BFActivity.getDeviceOsVersion());
		assertEquals("35", BFActivity.getDeviceSdk());
		assertEquals("robolectric", BFActivity.getDeviceModel());
		assertEquals("860000000000042", BFActivity.getDeviceID());
		assertEquals("1.0", BFActivity.getPackageVersion());
	}
}
