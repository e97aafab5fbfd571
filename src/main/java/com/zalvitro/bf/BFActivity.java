/*
 * Hosts the Cocos2d-x game and bridges native game code to Android. Static methods post messages
 * to the instance's main-thread handler, which opens browser links, shows an embedded pay web
 * page, starts billing or initializes the billing SDK. onCreate stores the static instance, so the
 * static helpers that reach the activity need onCreate to have run first. Results go back to
 * native code through BFNative, some of them posted to the GL thread with runOnGLThread. The
 * device token and music flag go into the Cocos2dxPrefsFile preferences, which BFService reads
 * after onPause starts it.
 */
package com.zalvitro.bf;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.zalvitro.jjdgw.R;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

@SuppressLint("SetJavaScriptEnabled")
public class BFActivity extends Cocos2dxActivity {

	static {
		// Loads the native game library when the class is first used, so BFNative's native methods
		// can resolve against it.
		System.loadLibrary("game");
	}

	/**
	 * Set in onCreate and never cleared here; it is null until the first onCreate runs.
	 */
	private static BFActivity instance;

	/**
	 * Message codes for handler; reload uses the separate unnamed code 27 to run initSDK.
	 */
	public final static int OPEN_EXTERNAL_WEB_VIEW = 0;
	public final static int OPEN_EMBED_WEB_VIEW = 1;
	public final static int CLOSE_EMBED_WEB = 2;	
	public final static int DO_BILLING = 3;

	/**
	 * True while the pay layout is attached; dispatchKeyEvent uses it to decide whether Back
	 * closes the page or asks to exit.
	 */
	private boolean isShowEmbedWeb;

	/**
	 * The last inflated pay layout; it stays non-null after closeEmbedWeb removes it from the
	 * screen.
	 */
	private ViewGroup mWebContent;

	/** Get the running activity instance */
	public static BFActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before getDeviceID below, which reaches the telephony service through
		// getInstance().
		instance = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		
		
		//--------save devicetoken----------
		String deviceToken = getDeviceID();
		
		// BFService reads devicetoken from this same file to build its poll URL.
		SharedPreferences settings = this.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		Editor editor = settings.edit();		
		editor.putString("devicetoken", deviceToken);		
		// Stored inverted because the key means music is off, so an enabled SDK music flag writes
		// false.
		editor.putBoolean("CCUSERDEFAULT_IS_TURN_OFF_MUSIC",!GameInterface.isMusicEnabled);		
		// commit writes synchronously, so the token is saved before onPause can start BFService.
		editor.commit();
		//--------save devicetoken----------
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d("", "onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("", "onPause");
		// Starts the polling service on every pause; BFService decides in onStart whether to keep
		// running.
		startService(new Intent(this, BFService.class));
	}

	public static void umengLoginEvent(int shiliangidx) {
	}

	/*
	 * 删除文件以及所有文件
	 */
	public static void deleteAllFile(String path) {

		// Deletes depth first, removing children before their directory, because a non-empty
		// directory cannot be deleted; a missing path returns at once and failed deletions are
		// ignored.
		File file = new File(path);

		if (!file.exists()) {
			return;
		}

		if (file.isDirectory()) {
			for (File childFile : file.listFiles()) {
				deleteAllFile(childFile.getAbsolutePath());
			}
		}
		file.delete();
	}

	public static void exitConfirm() {
		// Shows the billing SDK's exit dialog; confirming ends the native director and then
		// finishes the activity, while cancelling does nothing.
		GameInterface.exit(getInstance(), new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {
				BFNative.dirctorEnd();
				BFActivity.getInstance().finish();
			}

			@Override
			public void onCancelExit() {
			}
		});
	}

	public static void doBilling(String index, String userid) {

		// Packs the order id and user id into the message bundle; the handler's DO_BILLING case
		// reshapes them on the main thread.
		Message message = new Message();
		message.what = BFActivity.DO_BILLING;
		message.getData().putString("order_id", index);
		message.getData().putString("ext", userid);
		BFActivity.getInstance().handler.sendMessage(message);
	}

	public static void openWeb(String url) {
		Message message = new Message();
		message.what = BFActivity.OPEN_EXTERNAL_WEB_VIEW;
		message.obj = url;
		BFActivity.getInstance().handler.sendMessage(message);
	}

	public static void openNewsWeb(String url) {
		Message message = new Message();
		message.what = BFActivity.OPEN_EMBED_WEB_VIEW;
		message.obj = url;
		BFActivity.getInstance().handler.sendMessage(message);
	}

	public static void reload() {
		Log.d("", "reload");
		// The handler maps 27 to initSDK, so SDK setup runs on the handler's thread.
		BFActivity.getInstance().handler.sendEmptyMessage(27);

	}

	public static String getDeviceOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceSdk() {
		return Build.VERSION.SDK;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceID() {

		// 获取设备ID
		TelephonyManager telephonyManager = (TelephonyManager) getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		Log.d("", "型号：" + Build.MODEL);
		Log.d("", "sdk:" + Build.VERSION.SDK);
		Log.d("", "os:" + Build.MANUFACTURER + "DISPLAY:" + Build.DISPLAY);
		Log.d("", "versionName:" + BFActivity.getPackageVersion());
		// The lines above only log device details and the package version; the result is the
		// telephony device id.
		return telephonyManager.getDeviceId();
	}

	public static String getPackageVersion() {

		PackageManager pm = getInstance().getPackageManager();
		// The empty string is returned when the package lookup throws.
		String version = "";
		try {
			PackageInfo info = pm.getPackageInfo(getInstance().getPackageName(), 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	private void initSDK() {
		Log.d("", "initSDK");
		// Registers a login listener. Result codes 1 and 2 count as success: they save msg as
		// user_id and notify native code. Codes 0, 11 and 22 only show a toast, and any other code
		// does nothing.
		GameInterface.initializeApp(this);
		GameInterface.setExtraArguments(new String[] { "201310311010xyz0" });
		GameInterface.setLoginListener(this, new GameInterface.ILoginCallback() {
			@Override
			public void onResult(int resultCode, String msg, Object arg) {
				System.out.println("Login.Result:userID" + msg);
				switch (resultCode) {
				case 0:
					Toast.makeText(BFActivity.this, "UNKOWN", Toast.LENGTH_SHORT).show();
					break;
				// 登录成功
				case 1:
				case 2:
					SharedPreferences settings = getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
					Editor editor = settings.edit();
					editor.putString("user_id", msg);
					editor.commit();

					// The native callback is posted to the GL thread rather than called from the
					// listener's thread.
					BFActivity.this.runOnGLThread(new Runnable() {

						@Override
						public void run() {
							BFNative.sdkLoginSucc();
						}
					});

					Toast.makeText(BFActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
					break;
				// 隐式登录失败
				case 11:
					Toast.makeText(BFActivity.this, "隐式登录失败", Toast.LENGTH_SHORT).show();
					break;
				// 显示登录失败
				case 22:
					Toast.makeText(BFActivity.this, "显示登录失败", Toast.LENGTH_SHORT).show();
					break;
				}

			}

		});
	}

	/**
	 * Exposed to page scripts as the object named BF; onBackToGame posts CLOSE_EMBED_WEB so the
	 * layout is removed on the handler's thread.
	 */
	class JSOnClick {

		public void onBackToGame(int result) {
			System.out.println(String.format("onPayComplete,result:%d", result));
			handler.sendEmptyMessage(CLOSE_EMBED_WEB);
		}
	}

	/**
	 * Does nothing if no page was ever opened; otherwise it detaches the layout, clears the flag
	 * and tells native code that the pay page closed.
	 */
	public void closeEmbedWeb() {
		if (mWebContent != null) {
			contentLayout.removeView(mWebContent);
			isShowEmbedWeb = false;
			BFNative.onPayEmbedWebViewClosed();
		}
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OPEN_EXTERNAL_WEB_VIEW: {
				// msg.obj carries the URL string passed to openWeb or openNewsWeb.
				Uri uri = Uri.parse(msg.obj.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				break;
			}
			case OPEN_EMBED_WEB_VIEW: {

				// A fresh layout is inflated each time a page is opened.
				mWebContent = (ViewGroup) View.inflate(BFActivity.getInstance(), R.layout.pay_layout, null);

				contentLayout.addView(mWebContent);

				isShowEmbedWeb = true;

				WebView webView = (WebView) mWebContent.findViewById(R.id.web_view);
				WebSettings webSettings = webView.getSettings();
				webSettings.setSupportZoom(true);
				webSettings.setBuiltInZoomControls(true);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setUseWideViewPort(true);

				webView.setWebViewClient(new WebViewClient() {
					// Host of the starting URL, captured once. Links to the same host load in this
					// WebView, and others go to the external browser through openWeb. Returning
					// true keeps the WebView from loading the link by itself.
					private String host = Uri.parse(msg.obj.toString()).getHost();

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// other sites open in the browser, away from the BF bridge
						if (TextUtils.equals(host, Uri.parse(url).getHost())) {
							view.loadUrl(url);
						} else {
							openWeb(url);
						}
						return true;
					}
				});

				webView.addJavascriptInterface(new JSOnClick() , "BF");

				webView.loadUrl(msg.obj.toString());

				Button btn_close = (Button) mWebContent.findViewById(R.id.btn_close);
				btn_close.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						closeEmbedWeb();
					}
				});

				break;
			}
			case CLOSE_EMBED_WEB:
				BFActivity.getInstance().closeEmbedWeb();
				break;			
			case DO_BILLING: {
				// Keeps the part after the first underscore, so "5_1001" gives "1001". Without an
				// underscore, split returns one element and index 1 throws.
				String orderId = msg.getData().getString("order_id").split("_")[1];
				String ext = msg.getData().getString("ext");

				// left-pad ext with zeros to 16 characters
				int length = ext.length();
				StringBuilder sb = new StringBuilder();
				// For example, ext "42" (length 2) gets 14 zeros and becomes "0000000000000042";
				// values of 16 or more characters are left unchanged.
				for (int i = length; i < 16; i++) {
					sb.append("0");
				}
				ext = sb.toString() + ext;
				GameInterface.doBilling(BFActivity.this, true, true, orderId, ext, new GameInterface.IPayCallback() {
					@Override
					public void onResult(int resultCode, String billingIndex, Object arg) {
						// Every result code, success or failure, is reported to native code as
						// onPayEmbedWebViewClosed on the GL thread.
						BFActivity.this.runOnGLThread(new Runnable() {

							@Override
							public void run() {
								BFNative.onPayEmbedWebViewClosed();
							}
						});

					}
				});
			}
				break;
				
			case 27:
				initSDK();
				break;

			}

		}

	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Acts only on key release, so one press triggers it once; the event is still passed to
		// the superclass afterwards.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (isShowEmbedWeb) {
				closeEmbedWeb();
			} else {
				BFActivity.exitConfirm();
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
