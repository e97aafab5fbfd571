/*
 * Logs startup and loads the native library megjb once per process, before any activity is
 * created.
 */
package com.zalvitro.bf;

import android.app.Application;
import android.util.Log;

public class BFApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		
		
		Log.d("","BFApplication.onCreate");
		
		
		System.loadLibrary("megjb");
	}


}
