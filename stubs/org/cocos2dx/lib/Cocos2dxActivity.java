/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project).
 * It only gives the game's activity the layout it draws into and a way to run code for the
 * game: contentLayout is the content view, and runOnGLThread runs the runnable at once.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

	protected FrameLayout contentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentLayout = new FrameLayout(this);
		setContentView(contentLayout);
	}

	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
