/*
 * Native callbacks through which BFActivity reports pay closing, login success and exit to game
 * code.
 */
package com.zalvitro.bf;

public class BFNative {
	public static native void onPayEmbedWebViewClosed();
	public static native void sdkLoginSucc();	
	public static native void dirctorEnd();	
}
