/*
 * Stand-in for the billing and sign-in SDK (not part of this project, not rebuilt here).
 * It keeps only the members the game calls. The sign-in is answered at once with loginResult
 * and loginUserId, which only a test sets; billing logs what it was given and always answers
 * unpaid; exit asks with a dialog.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class GameInterface {

	public static final int BILLING_UNPAID = 2;

	public static boolean isMusicEnabled = true;

	public static int loginResult = 11;
	public static String loginUserId;

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public interface ILoginCallback {
		void onResult(int resultCode, String userId, Object arg);
	}

	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object arg);
	}

	public static void initializeApp(Activity activity) {
	}

	public static void setExtraArguments(String[] arguments) {
	}

	public static void setLoginListener(Context context, ILoginCallback callback) {
		callback.onResult(loginResult, loginUserId, null);
	}

	public static void doBilling(Context context, boolean useSms, boolean repeated, String billingIndex, String cpParam, IPayCallback callback) {
		Log.i("GameInterface", "doBilling " + billingIndex + " " + cpParam);
		callback.onResult(BILLING_UNPAID, billingIndex, null);
	}

	public static void exit(Context context, final GameExitCallback callback) {
		new AlertDialog.Builder(context).setMessage("退出游戏？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onConfirmExit();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onCancelExit();
					}
				}).show();
	}
}
