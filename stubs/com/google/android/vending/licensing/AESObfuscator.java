// Stand-in for the AESObfuscator of Google's Play licensing library (LVL, not served from Maven
// Central): only built and handed to the policy; this stand-in stores nothing, as no answer is kept.
package com.google.android.vending.licensing;

public class AESObfuscator {

	/**
	 * The arguments are ignored; the library derives its key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
