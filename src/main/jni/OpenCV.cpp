// The project's native library "OpenCV": the 2D/3D classification of Detect2D3D for OpenCVHelper,
// and the CPU architecture for CpuFeatureDetect. Loading it also brings OpenCV's own Java natives
// (libopencv_java460 is linked in).
#include <jni.h>

#include <vector>

#include <opencv2/core.hpp>
#include <opencv2/features2d.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

static const int kMinDist = 10;      // Hamming distance of a close match, in bits
static const int kMinMatches = 750;  // close matches each pair of halves needs
static const int kMaxLevel = 2;      // deepest FAST pyramid level of Detect2D3D

// 180-bin histogram of the gray tile over 0-180, min-max normalized to 0-180.
static Mat grayHist(const Mat &bgr) {
  Mat gray, hist;
  cvtColor(bgr, gray, COLOR_BGR2GRAY);
  gray.convertTo(gray, CV_32F);
  int bins = 180, channel = 0;
  float range[] = {0, 180};
  const float *ranges[] = {range};
  calcHist(&gray, 1, &channel, Mat(), hist, 1, &bins, ranges, true, false);
  normalize(hist, hist, 0, hist.rows, NORM_MINMAX, -1, Mat());
  return hist;
}

// True when both chi-square distances are above 0 and below 1500.
static bool similar(double a, double b) {
  return a > 0 && a < 1500 && b > 0 && b < 1500;
}

// FAST corners of the tile and of its pyrDown levels up to maxLevel, in tile coordinates.
static std::vector<KeyPoint> pyramidFast(const Mat &tile, int maxLevel) {
  Ptr<FastFeatureDetector> fast = FastFeatureDetector::create();
  std::vector<KeyPoint> all, found;
  Mat level = tile;
  for (int l = 0, scale = 1; l <= maxLevel; l++, scale *= 2) {
    fast->detect(level, found);
    for (KeyPoint &k : found) {
      k.pt *= (float) scale;
      k.size *= scale;
      k.octave = l;
      all.push_back(k);
    }
    if (l < maxLevel) {
      Mat down;
      pyrDown(level, down);
      level = down;
    }
  }
  return all;
}

// Matches of query against train within kMinDist.
static int closeMatches(const Mat &query, const Mat &train) {
  std::vector<DMatch> matches;
  BFMatcher(NORM_HAMMING).match(query, train, matches);
  int n = 0;
  for (const DMatch &m : matches) {
    if (m.distance <= kMinDist) n++;
  }
  return n;
}

// 1 when the left and right halves show the same picture, 2 for the top and bottom halves, 0
// otherwise: the histograms of the quarters must be close first, then both pairs of halves need
// more than kMinMatches close ORB matches.
static int classify(const Mat &bgr, int maxLevel) {
  int w = bgr.cols / 2, h = bgr.rows / 2;
  Mat tiles[4] = {bgr(Rect(0, 0, w, h)), bgr(Rect(w, 0, w, h)), bgr(Rect(0, h, w, h)), bgr(Rect(w, h, w, h))};
  Mat hist[4], desc[4];
  for (int i = 0; i < 4; i++) hist[i] = grayHist(tiles[i]);
  if (!similar(compareHist(hist[0], hist[1], HISTCMP_CHISQR), compareHist(hist[2], hist[3], HISTCMP_CHISQR))
      && !similar(compareHist(hist[0], hist[2], HISTCMP_CHISQR), compareHist(hist[1], hist[3], HISTCMP_CHISQR))) {
    return 0;
  }
  Ptr<ORB> orb = ORB::create();
  for (int i = 0; i < 4; i++) {
    std::vector<KeyPoint> keypoints = pyramidFast(tiles[i], maxLevel);
    orb->compute(tiles[i], keypoints, desc[i]);
  }
  if (closeMatches(desc[0], desc[1]) > kMinMatches && closeMatches(desc[2], desc[3]) > kMinMatches) return 1;
  if (closeMatches(desc[0], desc[2]) > kMinMatches && closeMatches(desc[1], desc[3]) > kMinMatches) return 2;
  return 0;
}

// Any OpenCV error (an empty tile, no descriptors to match) classifies as 0.
static int classifySafely(const Mat &bgr, int maxLevel) {
  try {
    return bgr.cols < 2 || bgr.rows < 2 ? 0 : classify(bgr, maxLevel);
  } catch (const cv::Exception &) {
    return 0;
  }
}

extern "C" {

// mode is the caller's CPU architecture (0 Arm, 1 x86); OpenCV picks its own SIMD code for the
// machine, so the classification is the same for both.
JNIEXPORT jint JNICALL Java_com_belbetec_test_1bitmap_OpenCVHelper_PictureDect2(JNIEnv *env, jclass, jstring path, jint mode) {
  const char *file = env->GetStringUTFChars(path, nullptr);
  Mat bgr = imread(file, IMREAD_COLOR);
  env->ReleaseStringUTFChars(path, file);
  return bgr.empty() ? 0 : classifySafely(bgr, kMaxLevel);
}

// The Mat at matAddr holds a BGR, RGBA (as from a Bitmap) or gray picture; level is the deepest
// FAST pyramid level to search.
JNIEXPORT jint JNICALL Java_com_belbetec_test_1bitmap_OpenCVHelper_PictureDect(JNIEnv *, jclass, jlong matAddr, jint mode, jint level) {
  const Mat &src = *reinterpret_cast<Mat *>(matAddr);
  Mat bgr;
  if (src.channels() == 4) {
    cvtColor(src, bgr, COLOR_RGBA2BGR);
  } else if (src.channels() == 1) {
    cvtColor(src, bgr, COLOR_GRAY2BGR);
  } else {
    bgr = src;
  }
  return classifySafely(bgr, level);
}

// 0 on Arm, 1 on x86, as texture.CPUInfo counts.
JNIEXPORT jint JNICALL Java_com_belbetec_test_1bitmap_CpuFeatureDetect_cpuArchDetect(JNIEnv *, jclass) {
#if defined(__i386__) || defined(__x86_64__)
  return 1;
#else
  return 0;
#endif
}

}
