// Reads back what the libMPMP stand-in (stubs/jni/MPMP.c, Unity's rendering side) received, so
// that tests see what Unity would: the player events and each player id's kept state.
package libmpmp;

public final class UnitySide {
    static { System.loadLibrary("MPMP"); }

    private UnitySide() {
    }

    /** NativeManagedCallback calls since the last call, as "id:event " items in order. */
    public static native String takeEvents();

    /** For one id: {1 if it holds an MPMP instance, texture name, video width, height, draws}. */
    public static native int[] state(int id);
}
