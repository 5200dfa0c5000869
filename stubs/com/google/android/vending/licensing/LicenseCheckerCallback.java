// Stand-in for the LicenseCheckerCallback of Google's Play licensing library (LVL, not served from
// Maven Central): the three answers a licence check can give.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
