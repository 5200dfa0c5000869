// Stands in for org.opencv.features2d.DescriptorExtractor of OpenCV 2.4's Java API, which OpenCV 4.6
// no longer has. BRIEF is in no OpenCV served here, so it is handed on to ORB, whose descriptor is
// the oriented BRIEF in the same 32-byte binary form.
package org.opencv.features2d;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;

public class DescriptorExtractor {

  public static final int BRIEF = 4;

  private final Feature2D extractor;

  private DescriptorExtractor(Feature2D extractor) {
    this.extractor = extractor;
  }

  public static DescriptorExtractor create(int extractorType) {
    if (extractorType != BRIEF) {
      throw new IllegalArgumentException("Unsupported extractor type: " + extractorType);
    }
    return new DescriptorExtractor(ORB.create());
  }

  /** One descriptor row per keypoint; keypoints the extractor cannot describe are removed. */
  public void compute(Mat image, MatOfKeyPoint keypoints, Mat descriptors) {
    extractor.compute(image, keypoints, descriptors);
  }
}
