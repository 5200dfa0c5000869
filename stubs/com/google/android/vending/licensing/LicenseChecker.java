// Stand-in for the LicenseChecker of Google's Play licensing library (LVL, not served from Maven
// Central) and for the licence server behind it: there is no server here, so every check is refused
// as not licensed (0x231). As from the real service, the answer comes later, on the main thread.
// The public key is not read: nothing can let a check pass.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	// The reason given with a refusal: not licensed.
	private static final int NOT_LICENSED = 0x231;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mDestroyed = false;

	/**
	 * The library decodes this key and keeps the policy; here both are ignored.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		// A destroyed checker has let go of the service: it answers nothing more.
		if (mDestroyed) {
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(NOT_LICENSED);
			}
		});
	}

	public synchronized void onDestroy() {
		mDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);
	}
}
