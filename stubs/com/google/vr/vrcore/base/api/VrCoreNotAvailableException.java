// Stand-in for VrCore's com.google.vr.vrcore.base.api.VrCoreNotAvailableException (not served):
// thrown when the VrCore package is not installed on the device.
package com.google.vr.vrcore.base.api;

public class VrCoreNotAvailableException extends Exception {
    public VrCoreNotAvailableException(String message) {
        super(message);
    }
}
