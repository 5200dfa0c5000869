package com.belbetec.test_bitmap;

/**
 * OpenCV C++ Helper
 * This class manages the loading of the JNI library and declares
 * the methods to call in the library
 * 
 *
 */

public class OpenCVHelper {
  static {
    // The library is loaded once, when the class is initialized, before any native method is
    // called.
    System.loadLibrary("OpenCV");
  }

  /**
   * A native method that is implemented by the 'OpenCV' native library,
   * which is packaged with this application.
   */
  public static native int PictureDect(long matAddr, int mode, int level);
  public static native int PictureDect2(String path, int mode);
  
}
