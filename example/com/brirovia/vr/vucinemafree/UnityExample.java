package com.brirovia.vr.vucinemafree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.brirovia.vr.plugin.licensecheck.LicenseCheck;
import com.google.vr.ndk.base.DaydreamInternalApi;
import com.google.vr.vrcore.base.api.VrCoreUtils;
import com.google.vr.vrcore.common.api.IDaydreamManager;
import com.google.vr.vrcore.common.api.IVrCoreSdkService;
import com.landadex.subtitleparser.SubtitleParser;
import com.landadex.tool.AmtToast;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.videolan.MediaFileHandler;

/**
 * The example: plays Unity's part. It creates the activity, hands it to the plugin classes and calls
 * their entries on the files and values given as -Dexample.* properties (README), printing what comes
 * back. It does the Android host's part only where Robolectric lacks it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static String arg(String name) {
        String value = System.getProperty("example." + name);
        return value == null || value.isEmpty() ? null : value;
    }

    private static void print(String plugin, Object what) {
        System.out.println("[" + plugin + "] " + what);
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        if (arg("subtitle") != null) subtitles(arg("subtitle"), arg("times"));
        licenseCheck();
        if (arg("toast") != null) toast(arg("toast"));
        if (arg("folder") != null) mediaLibrary(new File(arg("folder")));
        daydream();
    }

    private void subtitles(String file, String times) throws Exception {
        SubtitleParser parser = SubtitleParser.instance();
        parser.setContext(activity);
        print("SubtitleParser", "openSubtitle(" + file + ") = " + parser.openSubtitle(file));
        for (String t : (times == null ? "" : times).split(",")) {
            if (t.isEmpty()) continue;
            print("SubtitleParser", "querySubtitle(" + t + ") = \""
                    + parser.querySubtitle(Integer.parseInt(t.trim())).replace("\r\n", "\\r\\n") + "\"");
        }
        parser.closeSubtitle();
    }

    private void licenseCheck() {
        LicenseCheck check = LicenseCheck.getInstance();
        check.setUnityActivity(activity);
        check.setUnityMessageParameter("LicenseReceiver", "OnLicenseMessage");
        print("LicenseCheck", "doCheck() = " + check.doCheck());
        idle(); // the answer comes on the main thread; UnityPlayer's stand-in prints each message
        check.destroy();
    }

    private void toast(String text) {
        AmtToast.getInstance().showToast(activity, text);
        idle();
        TextView view = (TextView) ShadowToast.getLatestToast().getView();
        print("AmtToast", "shown: \"" + view.getText() + "\", gravity " + ShadowToast.getLatestToast().getGravity());
    }

    private void mediaLibrary(File folder) {
        // The host's part: the device's external storage is the given folder.
        ShadowEnvironment.setExternalStorageDirectory(folder.getAbsoluteFile().toPath());
        MediaFileHandler handler = MediaFileHandler.getInstance();
        handler.startMediaService(activity);
        // Robolectric starts no service by itself: run the one that was asked for.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(org.videolan.vlc.MediaParsingService.class, started).create().startCommand(0, 1);
        print("MediaFileHandler", "getVideoPath() = " + Arrays.toString(handler.getVideoPath()));
    }

    private void daydream() {
        // The host's part: a VR-ready device with VrCore (client API 5) and a stand-in VrCore SDK
        // service that prints what it receives.
        String vrcore = VrCoreUtils.VRCORE_PACKAGE;
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE, true);
        PackageInfo info = new PackageInfo();
        info.packageName = vrcore;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = vrcore;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt(VrCoreUtils.CLIENT_API_VERSION_KEY, 5);
        shadowOf(activity.getPackageManager()).installPackage(info);
        final IDaydreamManager manager = new IDaydreamManager.Stub() {
            @Override public void registerDaydreamIntent(PendingIntent intent) {
                print("VrCore", "registerDaydreamIntent(" + intent + ")");
            }
            @Override public void unregisterDaydreamIntent() {
                print("VrCore", "unregisterDaydreamIntent()");
            }
        };
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(vrcore + ".BIND_SDK_SERVICE").setPackage(vrcore),
                new ComponentName(vrcore, "VrCoreSdkService"),
                new IVrCoreSdkService.Stub() {
                    @Override public IDaydreamManager getDaydreamManager() { return manager; }
                });
        DaydreamInternalApi api = new DaydreamInternalApi(activity);
        PendingIntent intent = PendingIntent.getActivity(activity, 0,
                new Intent(activity, activity.getClass()), PendingIntent.FLAG_IMMUTABLE);
        print("DaydreamInternalApi", "registerDaydreamIntent() = " + api.registerDaydreamIntent(intent));
        idle(); // connects, then the queued request is sent
        api.unregisterDaydreamIntent();
        api.close();
    }
}
