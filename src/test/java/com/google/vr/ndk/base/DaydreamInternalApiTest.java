/*
 * Tests DaydreamInternalApi against a simulated VrCore. device sets the VR mode feature, installs
 * the VrCore package with a client API version in its metadata, and binds the SDK service intent
 * to a stub whose Daydream manager records each call in sent. Binding completes only when the main
 * looper is idled. Requests made before that are queued, and connected idles right after
 * construction. The refusal cases share one set of shadows, so their order matters.
 */
package com.google.vr.ndk.base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.google.vr.vrcore.base.api.VrCoreUtils;
import com.google.vr.vrcore.common.api.IDaydreamManager;
import com.google.vr.vrcore.common.api.IVrCoreSdkService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaydreamInternalApiTest {
    private static final String VRCORE = "com.google.vr.vrcore", BIND = VRCORE + ".BIND_SDK_SERVICE";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records, in order, every intent registered and each "unregister" that reaches the manager.
     */
    private final List<Object> sent = new ArrayList<>();
    private final IDaydreamManager manager = new IDaydreamManager.Stub() {
        @Override public void registerDaydreamIntent(PendingIntent p) { sent.add(p); }
        @Override public void unregisterDaydreamIntent() { sent.add("unregister"); }
    };

    /** The device: VR mode feature, installed VrCore with its client API version, its SDK service. */
    private void device(boolean vrReady, Integer apiVersion, IDaydreamManager m) {
        shadowOf(app.getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE, vrReady);
        // A null version leaves VrCore uninstalled. Nothing uninstalls it later, so the
        // missing-VrCore case must run before any call that installs it.
        if (apiVersion != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = VRCORE;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = VRCORE;
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putInt(VrCoreUtils.CLIENT_API_VERSION_KEY, apiVersion);
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // Binding an intent for the bind action, aimed at the VrCore package, connects to a stub
        // whose getDaydreamManager returns m, which may be null.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage(VRCORE), new ComponentName(VRCORE, "SdkService"),
                new IVrCoreSdkService.Stub() {
                    @Override public IDaydreamManager getDaydreamManager() { return m; }
                });
    }

    private PendingIntent pi(String action) {
        // FLAG_IMMUTABLE is needed because newer Android versions require mutability to be stated
        // for a PendingIntent.
        return PendingIntent.getActivity(app, 0, new Intent(action), PendingIntent.FLAG_IMMUTABLE);
    }

    private DaydreamInternalApi connected() {
        DaydreamInternalApi api = new DaydreamInternalApi(app);
        shadowOf(getMainLooper()).idle();
        return api;
    }

    @Test
    public void registersWithVrCore() {
        device(true, 5, manager);
        PendingIntent a = pi("a"), b = pi("b");
        DaydreamInternalApi api = new DaydreamInternalApi(app);
        assertTrue(api.registerDaydreamIntent(a));
        assertTrue(api.registerDaydreamIntent(b));
        // Before the connection exists nothing reaches the manager, yet both calls report success.
        assertTrue(sent.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(b), sent); // the latest queued request, once connected
        api.unregisterDaydreamIntent();
        assertTrue(api.registerDaydreamIntent(a));
        // Once connected, calls go straight to the manager in the order they are made.
        assertEquals(Arrays.asList(b, "unregister", a), sent);
        // No connection is unbound while the API is open. close unbinds exactly one.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        api.close();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        new DaydreamInternalApi(app).close(); // before it connects
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void refusesWithoutUsableVrCore() {
        PendingIntent p = pi("a");
        device(true, null, manager); // VrCore missing
        assertFalse(connected().registerDaydreamIntent(p));
        device(false, 5, manager); // not VR-ready
        assertFalse(connected().registerDaydreamIntent(p));
        // Version 4 is refused and version 5 is accepted in the other cases.
        device(true, 4, manager); // VrCore too old
        assertFalse(connected().registerDaydreamIntent(p));
        device(true, 5, manager);
        // A null intent is refused even with a usable VrCore.
        assertFalse(connected().registerDaydreamIntent(null));
        device(true, 5, null); // service without a Daydream manager
        assertFalse(connected().registerDaydreamIntent(p));
        device(true, 5, manager);
        // Binding now fails, so the API never connects and the registration is refused.
        shadowOf(app).declareActionUnbindable(BIND);
        assertFalse(connected().registerDaydreamIntent(p));
        shadowOf(getMainLooper()).idle();
        // None of the refused cases may have reached the manager.
        assertTrue(sent.isEmpty());
    }
}
