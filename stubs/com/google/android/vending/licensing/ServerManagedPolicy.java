// Stand-in for the ServerManagedPolicy of Google's Play licensing library (LVL, not served from Maven
// Central): only built and handed to the checker; the stand-in server refuses every check anyway.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
