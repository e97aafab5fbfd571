/*
 * Polls a push server in the background and turns its replies into status bar notifications.
 * onStart reads the player id, device token and last seen id from the shared preferences. It
 * starts one loop thread if the first two are set and push is not turned off, and stops the
 * service otherwise. The loop sends a GET every ten seconds while isRunning holds and hands
 * successful bodies to a main-thread handler. postNotify parses each body, saves max_id as the
 * next since_id and posts every list entry. onDestroy clears isRunning, so the loop ends after its
 * current pass.
 */
package com.zalvitro.bf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zalvitro.jjdgw.R;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BFService extends Service {

	/**
	 * Keeps a repeated onStart from starting a second loop; setting it false ends the loop.
	 */
	private boolean isRunning;	


	private NotificationLoop nLoop;

	private int pID;

	private String deviceID;

	/**
	 * Pause between polls in milliseconds: 10,000, which is ten seconds.
	 */
	private int sleepLength = 1000 * 10;
	/**
	 * Highest push id already seen. It is sent as since_id, advanced by postNotify and saved to
	 * preferences so it survives restarts.
	 */
	private int sinceID;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		isRunning = false;
		Log.d("", "service onDestory()");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d("", "BFService onStart");

		nLoop = new NotificationLoop();
		SharedPreferences settings = this.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		pID = settings.getInt("p_id", 0);
		deviceID = settings.getString("devicetoken", "");
		sinceID = settings.getInt("since_id", 0);
		Log.d("", "pid:" + pID);

		boolean isTurnOffNotific = settings.getBoolean("CCUSERDEFAULT_IS_TURN_OFF_PUSH_MESSAGE", false);

		// All three checks must pass: a non-zero p_id, a non-empty device token and push not
		// turned off.
		if (pID != 0 && deviceID != null && !deviceID.equals("") && !isTurnOffNotific) {
			if (!isRunning) {
				isRunning = true;
				new Thread(nLoop).start();
			}
		} else {
			this.stopSelf();
			Log.d("", "stopSelf");
		}

	}

	class NotificationLoop implements Runnable {

		@Override
		public void run() {
			Log.d("BF_NOTIFCATION", "loop start");
			while (isRunning) {
				// The URL is rebuilt on each pass so it carries the since_id that postNotify last
				// updated.
				String url = String.format("http://%s%s?pid=%d&device_token=%s&since_id=%d", BFConfig.SERVER_IP, BFConfig.GET_GAME_PUSH, pID, deviceID, sinceID);

				// only poll while the app process runs at service importance
				boolean isActive = false;				
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo appProcess : procInfos) {
					// If no process with this package name reports that importance, this pass
					// skips the request but still sleeps.
					if (appProcess.processName.equals(getPackageName()) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
						isActive = true;
					}
				}
				
				if(isActive){
					AndroidHttpClient client = AndroidHttpClient.newInstance("GET");
					HttpGet get = new HttpGet(url);
					
					try {
						HttpResponse response = client.execute(get, new BasicHttpContext());
						int status = response.getStatusLine().getStatusCode();
						// Non-200 responses are only logged, and since_id stays as it is.
						if (status == 200) {
							
							String result = EntityUtils.toString(response.getEntity(), "UTF-8");
							Log.d("BF_NOTIFCATION", result);
							Message m = new Message();
							m.what = WHAT_POST_NOTIFY;
							m.obj = result;
							// Parsing and posting notifications happen on the handler's thread,
							// not on the loop thread.
							handler.sendMessage(m);
						} else {
							String result = EntityUtils.toString(response.getEntity());
							Log.e("BF_NOTIFCATION", "request err,status:" + status);
							Log.e("BF_NOTIFCATION", "Response Entity:\n" + result);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The client is closed in every case, including after an IOException.
						client.close();
					}
				}

				try {
					System.out.println("wait for notifcation");
					Thread.sleep(sleepLength);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	public final int WHAT_POST_NOTIFY = 1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_POST_NOTIFY:
				try {
					postNotify(msg.obj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	public void postNotify(String jsonStr) throws JSONException {

		JSONObject rJSON = new JSONObject(jsonStr);
		
		// Only a reply with code 200 and a max_id advances since_id. getInt throws JSONException
		// when code is absent, and the handler catches and prints it.
		if (200 == rJSON.getInt("code")
				&& 
				rJSON.has("max_id")) {
			
			sinceID = rJSON.getInt("max_id");
			SharedPreferences settings = getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
			settings.edit().putInt("since_id", sinceID).commit();
			
			// getJSONArray throws when list is missing, after since_id has already been saved.
			JSONArray array = rJSON.getJSONArray("list");
			
			if(array == null || array.length() == 0){
			}else{
				
				for (int i = 0;i < array.length();i++) {
					JSONObject obj = array.getJSONObject(i);
					String content = obj.getString("content");
					NotificationManager mng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Notification n = new Notification(R.drawable.icon, content, System.currentTimeMillis());
					Intent intent = new Intent(this, BFActivity.class);
					PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
					n.setLatestEventInfo(this, "远古战歌", content, pi);
					
					// Every entry uses the same notification id, so each notify replaces the
					// previous one and only the last entry stays visible.
					mng.notify(BFConfig.NOTIFICATION_ID, n);
				}
				
				
				
			}
		}

	}

}
