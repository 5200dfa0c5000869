/*
 * Connects a Unity game to the Google Play licensing library and reports the result back to Unity.
 * Unity code takes the single instance, sets the activity and the GameObject/method that should
 * receive results, then calls doCheck, which builds a LicenseChecker with a ServerManagedPolicy
 * and starts an asynchronous license query. The answer arrives in the inner callback, which sends
 * Unity a "MSG:" text followed by "RET:1" when allowed or "RET:0" when denied or on error. All
 * state is static, so every instance shares the activity, receiver names, checker and callback.
 * destroy releases the checker so the next doCheck builds a new one.
 */
package com.brirovia.vr.plugin.licensecheck;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.unity3d.player.UnityPlayer;

import java.security.SecureRandom;

public class LicenseCheck {

	private static final String TAG = "LicenseCheck";

	/**
	 * Mode tag passed to printLog; only calls that pass this constant produce log output.
	 */
	private static final String DEBUG = "debug";

	// AESObfuscatorに渡すソルト(doCheck()で乱数から生成する)
	private static byte[] SALT = null;

	// Unity側のActivityを格納する
	private static Activity mUnityActivity = null;

	// Unity側に処理結果を返す時に使うUnityのGameObject名を格納する
	private static String mUnityMsgReceiveObject = "";

	// Unity側に処理結果を返す時に使うUnityのGameObject内のMethod名を格納する
	private static String mUnityMsgReceiveMethod = "";

	// 当クラスのインスタンス(シングルトン)
	private static LicenseCheck mInstance = null;

	// ライセンスチェック ライセンスチェックコールバック
	private static LicenseCheckerCallback mLicenseCheckerCallback = null;

	// ライセンスチェック ライセンスチェックオブジェクト
	private static LicenseChecker mChecker = null;

	/**
	 * LicenseCheckerのインスタンスを取得する。(シングルトン)
	 * 
	 * @return LicenseCheckerのインスタンス
	 */
	public static LicenseCheck getInstance() {
		if (mInstance == null) {
			mInstance = new LicenseCheck();
		}
		return mInstance;
	}

	/**
	 * ｢Unity側のActivity｣を指定する。
	 * 
	 * @param activity
	 *            Unity側の"com.unity3d.player.UnityPlayerActivity"
	 */
	public void setUnityActivity(Activity activity) {
		mUnityActivity = activity;
		// A null activity is accepted and stored, after which doCheck returns false without
		// querying.
		if (mUnityActivity != null) {
			printLog(DEBUG, "mUnityPlayerActivity  = " + mUnityActivity.toString());
		}
	}

	/**
	 * Unity側に情報を返す際の実行GameObject名、GameObject内のMethod 名を設定する
	 * 
	 * @param receiverObject
	 *            GameObject名
	 * @param receiverMethod
	 *            GameObject内のMethod名
	 */
	public void setUnityMessageParameter(
			String receiverObject, String receiverMethod) {
		// The callbacks read these names when the result arrives, so they must be set before that
		// point.
		mUnityMsgReceiveObject = receiverObject;
		mUnityMsgReceiveMethod = receiverMethod;
	}

	/**
	 * ライセンスチェックを実行 ＊LVLのライセンスキーを問い合わせる
	 *
	 * @return boolean
	 */
	public boolean doCheck() {
		// Unity側のActivityを取得していなければ処理しない
		if (mUnityActivity == null) {
			printLog(DEBUG, "mUnityPlayerActivity  is null!");
			// false means no query was started and no callback will follow.
			return false;
		}

		// 乱数を発生させる
        SecureRandom rng = new SecureRandom();
        // Twenty random bytes form the salt; it only takes effect when the checker is built below,
        // so a call that reuses an existing checker does not change it.
        byte[] secretbytes = new byte[20];
        rng.nextBytes(secretbytes);
        SALT = secretbytes;

		// Unityから実行されたActivityからAndroid IDを取得している
		String deviceId = Settings.Secure.getString(mUnityActivity.getContentResolver(), 
				Settings.Secure.ANDROID_ID);
		// Unityから実行されたActivityからAndroidパッケージ名を取得している
		String packageName = mUnityActivity.getPackageName();

		printLog(DEBUG, "doCheck() deviceId  = " + deviceId);
		printLog(DEBUG, "doCheck() packageName  = " + packageName);

		// ライセンスチェックでコールバックの受け皿
		if (mLicenseCheckerCallback == null) {
			// One callback object is reused across checks until destroy clears it.
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		}

		printLog(DEBUG, "doCheck() new MyLicenseCheckerCallback()");

		// ライセンスをサーバーに問い合わせる
		if (mChecker == null) {
			
			 String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
			// Built only once until destroy; the policy's cached response data is keyed with the
			// salt, the package name and the Android ID.
			mChecker = new LicenseChecker(
				mUnityActivity, new ServerManagedPolicy(mUnityActivity, 
				new AESObfuscator(SALT, packageName, deviceId)), 
				BASE64_PUBLIC_KEY 
			);

		}

		printLog(DEBUG, "doCheck()  call checkAccess()");

		// ライセンスを問い合わせてみる
		mChecker.checkAccess(mLicenseCheckerCallback);
		
		// true only means the asynchronous query was started; the license result reaches Unity
		// later through the callback.
		return true;
	}

	/**
	 * ライセンスチェックで使った受け皿を破棄する。
	 */
	public void destroy() {

		if (mChecker != null) {
			// onDestroy releases the checker's connection to the licensing service; nulling both
			// fields makes the next doCheck create a fresh checker and callback with a new salt.
			mChecker.onDestroy();
			mChecker = null;
		}

		mLicenseCheckerCallback = null;
	}

	/**
	 * Unity側の機能を実行する。
	 * 
	 * @param msg
	 */
	private void invokeUnity(String msg) {
		
		// Delivers msg to the configured GameObject method through UnitySendMessage.
		if (mUnityMsgReceiveObject != null && mUnityMsgReceiveMethod != null) {
			UnityPlayer.UnitySendMessage(
					mUnityMsgReceiveObject, mUnityMsgReceiveMethod, msg);
		}
		else {
			printLog(DEBUG, "invokeUnity() mUnityMessageReceiveObject is null" +
					" or mUnityMessageReceiveMethod is null !");
		}
	}
	
	/**
	 * ログ出力
	 * 
	 * @param mode
	 *            モード
	 * @param message
	 *            メッセージ
	 */
	private void printLog(String mode, String message) {
		
		if(mode == DEBUG) {
			Log.d(TAG, message);
		}
	}
	
	/**
	 * ライセンスチェックのコールバッククラス
	 * 
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		@Override
		public void allow(int policyReason) {
			// No message reaches Unity while the activity is finishing, so the receiver gets
			// neither MSG nor RET in that case.
			if (mUnityActivity.isFinishing()) {
				// Unityのアクティビティが終了する時は何もしない。
				return;
			}
			// The reason is logged in hex, for example 256 logs as "0x100".
			printLog(DEBUG, "LicenseCheckerCallback() " + 
					"allow() : 0x" + Integer.toString(policyReason, 16));
			
			invokeUnity("MSG:allow");
			// RET is sent after MSG, so the receiver sees the text before the result code.
			invokeUnity("RET:1");
		}

		@Override
		public void dontAllow(int policyReason) {
			if (mUnityActivity.isFinishing()) {
				// Unityのアクティビティが終了する時は何もしない。
				return;
			}
			printLog(DEBUG, "LicenseCheckerCallback() " + 
					"dontAllow() : 0x" + Integer.toString(policyReason, 16));
			
			// For example, a policyReason of 291 sends "MSG:don't allow (0x123)".
			invokeUnity("MSG:don't allow (0x" + Integer.toString(policyReason, 16)
					+ ")");
			invokeUnity("RET:0");
		}

		@Override
		public void applicationError(int errorCode) {
			if (mUnityActivity.isFinishing()) {
				// Unityのアクティビティが終了する時は何もしない。
				return;
			}
			printLog(DEBUG, "LicenseCheckerCallback() " + 
					"applicationError() : 0x" + Integer.toString(errorCode, 16));
			
			// Uses the same hex format as dontAllow, followed by RET:0 as for a denial.
			invokeUnity("MSG:application error (0x" + Integer.toString(errorCode, 16)
					+ ")");
			invokeUnity("RET:0");
		}
	}
}
