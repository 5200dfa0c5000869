// Stands in for org.opencv.android.Utils of OpenCV's Android SDK, which Debian's OpenCV does not have:
// bitmapToMat, the member the project calls.
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

  /**
   * Copies the pixels of bmp into mat as a CV_8UC4 Mat of bmp's size, in RGBA byte order as an
   * ARGB_8888 bitmap holds them. Other bitmap configs are converted to ARGB_8888 first.
   */
  public static void bitmapToMat(Bitmap bmp, Mat mat) {
    // A null bmp or mat ends in a NullPointerException here, while OpenCV throws
    // IllegalArgumentException first.
    Bitmap argb = bmp.getConfig() == Bitmap.Config.ARGB_8888 ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, false);
    ByteBuffer pixels = ByteBuffer.allocate(argb.getWidth() * argb.getHeight() * 4);
    argb.copyPixelsToBuffer(pixels);
    mat.create(argb.getHeight(), argb.getWidth(), CvType.CV_8UC4);
    mat.put(0, 0, pixels.array());
  }
}
