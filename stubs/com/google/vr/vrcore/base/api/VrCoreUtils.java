// Stand-in for VrCore's com.google.vr.vrcore.base.api.VrCoreUtils (not served): reads the client API
// version that the installed VrCore package (com.google.vr.vrcore) declares.
package com.google.vr.vrcore.base.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class VrCoreUtils {
    public static final String VRCORE_PACKAGE = "com.google.vr.vrcore";
    /**
     * VrCore declares the client API level it serves as an integer &lt;meta-data&gt; of its
     * &lt;application&gt;, apart from its versionCode (a build number, not an API level). A VrCore
     * without it predates the client API: version 0.
     */
    public static final String CLIENT_API_VERSION_KEY = "com.google.vr.vrcore.ClientApiVersion";

    public static int getVrCoreClientApiVersion(Context context) throws VrCoreNotAvailableException {
        ApplicationInfo info;
        try {
            info = context.getPackageManager()
                    .getApplicationInfo(VRCORE_PACKAGE, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new VrCoreNotAvailableException(VRCORE_PACKAGE + " is not installed");
        }
        return info.metaData == null ? 0 : info.metaData.getInt(CLIENT_API_VERSION_KEY, 0);
    }
}
