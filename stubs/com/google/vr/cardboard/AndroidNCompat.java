// Stand-in for the GVR SDK's com.google.vr.cardboard.AndroidNCompat (not served): tells whether the
// device is VR-ready from the Android version and the PackageManager's VR mode features.
package com.google.vr.cardboard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class AndroidNCompat {
    /** Android 7 (API 24) or newer, with the VR mode or high-performance VR mode feature. */
    public static boolean isVrReady(Context context) {
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE)
                || pm.hasSystemFeature(PackageManager.FEATURE_VR_MODE);
    }
}
