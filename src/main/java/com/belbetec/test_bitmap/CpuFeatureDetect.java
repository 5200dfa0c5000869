package com.belbetec.test_bitmap;

/**
 * Native CPU architecture detection.
 */
public class CpuFeatureDetect {
    
    /**
     * Implemented in native code; the library must already be loaded.
     */
    public static native int cpuArchDetect();

}
