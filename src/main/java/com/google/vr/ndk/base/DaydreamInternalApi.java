/*
 * Binds to the VrCore SDK service so that a PendingIntent can be registered with, or removed from,
 * its Daydream manager. The constructor binds only when the device is VR-ready and VrCore's client
 * API version is at least 5. The connection arrives asynchronously, so a request made before it is
 * held in queuedIntent and sent from onServiceConnected once a manager is obtained. Only the
 * latest pending request is kept. close unbinds, after which every request is ignored.
 */
package com.google.vr.ndk.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.vr.cardboard.AndroidNCompat;
import com.google.vr.vrcore.base.api.VrCoreNotAvailableException;
import com.google.vr.vrcore.base.api.VrCoreUtils;
import com.google.vr.vrcore.common.api.IDaydreamManager;
import com.google.vr.vrcore.common.api.IVrCoreSdkService;

@TargetApi(Build.VERSION_CODES.N)
public class DaydreamInternalApi implements AutoCloseable {
  private static final String TAG = DaydreamInternalApi.class.getSimpleName();
  /**
   * Minimum VrCore client API version; an older VrCore leaves the service unbound.
   */
  private static final int TARGET_VRCORE_API_VERSION = 5;
  private final Context context;
  private IVrCoreSdkService vrCoreSdkService;
  private IDaydreamManager daydreamManager;
  private PendingIntent queuedIntent = null;
  /**
   * Set together with queuedIntent; a null queuedIntent with isQueued true means a queued
   * unregister.
   */
  private boolean isQueued;
  /**
   * True only between a successful bindService and close; every request path checks it first.
   */
  private boolean bindServiceSucceeded = false;
  private final ServiceConnection connection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
          // The binder is wrapped through fromBinder, which subclasses can override.
          vrCoreSdkService = DaydreamInternalApi.this.fromBinder(service);

          try {
            daydreamManager = vrCoreSdkService.getDaydreamManager();
          } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in onServiceConnected");
          }
          if (daydreamManager == null) {
            Log.w(TAG, "Daydream service component unavailable");
          }

          // Replays the last request made before the connection, now that a manager exists.
          if (isQueued && daydreamManager != null) {
            registerOrUnregisterDaydreamIntent(queuedIntent);
          }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
          // Only the service reference is cleared, so later requests are queued again until the
          // service reconnects.
          vrCoreSdkService = null;
        }
      };

  public DaydreamInternalApi(Context context) {
    this.context = context;
    if (!AndroidNCompat.isVrReady(context)) {
      Log.w(TAG, "Phone is not Daydream-compatible");
    } else {
      try {
        if (VrCoreUtils.getVrCoreClientApiVersion(context) < TARGET_VRCORE_API_VERSION) {
          Log.e(TAG, "VrCore out of date");
        } else {
          Intent intent = new Intent("com.google.vr.vrcore.BIND_SDK_SERVICE");
          intent.setPackage("com.google.vr.vrcore");
          // BIND_AUTO_CREATE starts the service if needed; a false return leaves
          // bindServiceSucceeded false, so every later request is refused.
          if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Unable to bind to VrCoreSdkService");
          } else {
            bindServiceSucceeded = true;
          }
        }
      } catch (VrCoreNotAvailableException ex) {
        Log.e(TAG, "VrCore not available: " + ex);
      }
    }
  }

  public boolean registerDaydreamIntent(PendingIntent pendingIntent) {
    if (bindServiceSucceeded) {
      // Accepts the request when not yet connected (it will be queued) or when connected with a
      // manager; connected without a manager returns false.
      if ((vrCoreSdkService == null) || (daydreamManager != null)) {
        if (pendingIntent == null) {
          Log.e(TAG, "Null intent in registerDaydreamIntent");
          return false;
        }
        updateRegisteredIntent(pendingIntent);
        return true;
      }
    }
    return false;
  }

  public void unregisterDaydreamIntent() {
    // Unregistering goes through the same path as a null intent, so it is also queued before the
    // connection.
    updateRegisteredIntent(null);
  }

  protected IVrCoreSdkService fromBinder(IBinder service) {
    return IVrCoreSdkService.Stub.asInterface(service);
  }

  @Override
  public void close() {
    // Unbinds whenever the bind succeeded, connected or not; later calls are then ignored.
    if (bindServiceSucceeded) {
      context.unbindService(this.connection);
      bindServiceSucceeded = false;
      vrCoreSdkService = null;
    }
  }

  /**
   * While unconnected, each request overwrites the queued one; for example, register then
   * unregister before connecting sends only the unregister.
   */
  private void updateRegisteredIntent(PendingIntent pendingIntent) {
    if (bindServiceSucceeded) {
      if (vrCoreSdkService == null) {
        Log.i(TAG, "VrCoreSdkService not yet available; queueing until connected");
        queuedIntent = pendingIntent;
        isQueued = true;
      } else if (daydreamManager != null) {
        Log.i(TAG, "VrCoreSdkService is available; sending");
        registerOrUnregisterDaydreamIntent(pendingIntent);
      }
    }
  }

  private void registerOrUnregisterDaydreamIntent(PendingIntent pendingIntent) {
    if (daydreamManager == null) {
      Log.i(TAG, "DaydreamManager not available");
      return;
    }
    try {
      if (pendingIntent != null) {
        daydreamManager.registerDaydreamIntent(pendingIntent);
      } else {
        daydreamManager.unregisterDaydreamIntent();
      }
    } catch (RemoteException e) {
      Log.e(TAG, "Error when attempting to register/unregister daydream intent: ", e);
    }
    // The queue is cleared even when the remote call throws, so a failed request is not retried on
    // reconnection.
    isQueued = false;
    queuedIntent = null;
  }
}
