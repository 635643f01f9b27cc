// Stand-in for the Baidu game SDK: sign-in, pay and the float window are services that are not
// rebuilt here. Each call is logged under the tag "BDGameSDK". Sign-in answers 0 with an account
// made for that sign-in, pay answers unpaid (-30); a test may set other answers, and fire the
// session-invalid and change-account listeners as the SDK's session check and float window would.
package com.baidu.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.baidu.platformsdk.PayOrderInfo;

import java.util.UUID;

public class BDGameSDK {

	private static final String TAG = "BDGameSDK";

	private static int loginAnswer = 0;
	private static int payAnswer = -30;
	private static String loginUid;
	private static String loginAccessToken;
	private static IResponse<Void> sessionInvalidListener;
	private static IResponse<Void> changeAccountListener;

	public static void init(Context context, BDGameSDKSetting setting, IResponse<Void> response) {
		Log.d(TAG, "init " + setting);
		response.onResponse(0, "init", null);
	}

	public static void login(IResponse<Void> response) {
		if (loginAnswer == 0) {
			loginUid = UUID.randomUUID().toString();
			loginAccessToken = UUID.randomUUID().toString();
		}
		Log.d(TAG, "login " + loginAnswer);
		response.onResponse(loginAnswer, "login", null);
	}

	public static String getLoginUid() {
		return loginUid;
	}

	public static String getLoginAccessToken() {
		return loginAccessToken;
	}

	public static void logout() {
		Log.d(TAG, "logout " + loginUid);
		loginUid = null;
		loginAccessToken = null;
	}

	public static void pay(PayOrderInfo payOrderInfo, String notifyUrl, IResponse<PayOrderInfo> response) {
		Log.d(TAG, "pay " + payOrderInfo + " -> " + payAnswer);
		response.onResponse(payAnswer, "pay", payOrderInfo);
	}

	public static void setSessionInvalidListener(IResponse<Void> listener) {
		sessionInvalidListener = listener;
	}

	public static void setSuspendWindowChangeAccountListener(IResponse<Void> listener) {
		changeAccountListener = listener;
	}

	public static void showFloatView(Activity activity) {
		Log.d(TAG, "showFloatView");
	}

	public static void closeFloatView(Activity activity) {
		Log.d(TAG, "closeFloatView");
	}

	public static void destroy() {
		Log.d(TAG, "destroy");
	}

	/** Sets the answer of the next sign-ins. */
	public static void setLoginAnswer(int answer) {
		loginAnswer = answer;
	}

	/** Sets the answer of the next payments; only a test calls this. */
	public static void setPayAnswer(int answer) {
		payAnswer = answer;
	}

	/** The SDK's session check found the session invalid. */
	public static void fireSessionInvalid(int resultCode) {
		sessionInvalidListener.onResponse(resultCode, "session invalid", null);
	}

	/** The account was switched from the float window. */
	public static void fireChangeAccount(int resultCode) {
		changeAccountListener.onResponse(resultCode, "change account", null);
	}
}
