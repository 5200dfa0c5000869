// Stands in for org.opencv.features2d.FeatureDetector of OpenCV 2.4's Java API, which OpenCV 4.6 no
// longer has: the PYRAMID_FAST detector, handed on to FastFeatureDetector on each pyramid level.
package org.opencv.features2d;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.imgproc.Imgproc;

public class FeatureDetector {

  /** FAST corners on an image pyramid. */
  public static final int PYRAMID_FAST = 2001;

  /** The deepest pyramid level searched: the image itself, then halved twice. */
  private static final int MAX_LEVEL = 2;

  private final Feature2D detector;

  private FeatureDetector(Feature2D detector) {
    this.detector = detector;
  }

  public static FeatureDetector create(int detectorType) {
    if (detectorType != PYRAMID_FAST) {
      throw new IllegalArgumentException("Unsupported detector type: " + detectorType);
    }
    return new FeatureDetector(FastFeatureDetector.create());
  }

  /**
   * Finds FAST corners on image and on each pyrDown level, mapped back to image coordinates, with
   * octave set to the level they were found on.
   */
  public void detect(Mat image, MatOfKeyPoint keypoints) {
    List<KeyPoint> all = new ArrayList<KeyPoint>();
    Mat level = image;
    for (int l = 0, scale = 1; l <= MAX_LEVEL; l++, scale *= 2) {
      MatOfKeyPoint found = new MatOfKeyPoint();
      detector.detect(level, found);
      for (KeyPoint k : found.toList()) {
        k.pt.x *= scale;
        k.pt.y *= scale;
        k.size *= scale;
        k.octave = l;
        all.add(k);
      }
      if (l < MAX_LEVEL) {
        Mat down = new Mat();
        Imgproc.pyrDown(level, down);
        level = down;
      }
    }
    keypoints.fromList(all);
  }
}
