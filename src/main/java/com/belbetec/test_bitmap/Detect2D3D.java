/*
 * Decides whether an image file's four quadrants repeat each other side to side or top to bottom,
 * returning 1 (horizontal), 2 (vertical) or 0 (neither). detect2D3D decodes the file and has
 * cutImage split it into a 2x2 grid held in cutImgs. It then runs a cheap gate: grayscale
 * histograms of paired quadrants are compared by chi-square. Only when a pair passes does it call
 * compare, which detects FAST keypoints, computes BRIEF descriptors, and counts close matches
 * between paired quadrants. Most state lives in static fields that every instance shares, and
 * compare relies on detect2D3D having stored the quadrants in them first.
 */
package com.belbetec.test_bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;
import org.opencv.imgproc.Imgproc;

/**
 * 2D3D detection - color histogram method
 * 
 *
 */
public class Detect2D3D {

  private static final String TAG = "OCVSample::Activity";
  
  /**
   * Result of the most recent detect2D3D call that reached the gate: 0, 1 or 2.
   */
  private int det2D3D;
  
  /**
   * Quadrants taken from cutImgs by detect2D3D and read again by compare, which replaces each one
   * with an ARGB_8888 copy.
   */
  private static Bitmap ltimg;
  private static Bitmap rtimg;
  private static Bitmap lbimg;
  private static Bitmap rbimg;
  private static Bitmap cutbmp;

  /**
   * Working images for compare only; the locals of the same names in detect2D3D shadow these.
   */
  private static Mat img1;
  private static Mat img2;
  private static Mat img3;
  private static Mat img4;
  
  /**
   * Refilled on each cutImage call with exactly four bitmaps, indexed by Pos ordinal.
   */
  private List <Bitmap> cutImgs = new ArrayList <Bitmap> ();
  
  private static MatOfKeyPoint ltKeypoints;
  private static MatOfKeyPoint rtKeypoints;
  private static MatOfKeyPoint lbKeypoints;
  private static MatOfKeyPoint rbKeypoints;

  private static Mat ltDescriptors;
  private static Mat rtDescriptors;
  private static Mat lbDescriptors;
  private static Mat rbDescriptors;

  private static DescriptorMatcher matcher;

  private static MatOfDMatch hMatches1;
  private static MatOfDMatch hMatches2;
  private static MatOfDMatch vMatches1;
  private static MatOfDMatch vMatches2;

  private static MatOfDMatch hMatches_final_mat1;
  private static MatOfDMatch hMatches_final_mat2;
  private static MatOfDMatch vMatches_final_mat1;
  private static MatOfDMatch vMatches_final_mat2;
  
  private static FeatureDetector detector;
  private static DescriptorExtractor DescExtractor;
  
  /**
   * startTime is set just before the gate in detect2D3D, so timeTaken covers the gate and
   * compare's feature work.
   */
  private static long startTime;
  private static long endTime;
  private static long timeTaken;
  
  /**
   * Hamming distance below works on this binary descriptor, so changing it means changing the
   * matcher too.
   */
  private static int descriptor = DescriptorExtractor.BRIEF;
  /**
   * Largest Hamming distance, in bits, for a match to count as close.
   */
  private static int min_dist = 10;
  /**
   * A pair of quadrants must have more than this many close matches, strictly, to be called alike.
   */
  private static int min_matches = 750;
  
  
  /**
   * The native library is loaded on every construction; the JVM ignores repeat loads of a library
   * it already holds.
   */
  public Detect2D3D() {
    System.loadLibrary("OpenCV");
  }
  
  public int detect2D3D(String path){
    
    // A missing or undecodable file gives no bitmap and counts as 2D.
    Bitmap bmp = BitmapFactory.decodeFile(path);  
    if (bmp == null) return 0;
     
    // Must run before the gets below, which rely on cutImgs holding four entries in Pos order.
    cutImage(bmp);
    
    ltimg=cutImgs.get(Pos.LeftTop.ordinal());
    rtimg=cutImgs.get(Pos.RightTop.ordinal());
    lbimg=cutImgs.get(Pos.LeftBottom.ordinal());
    rbimg=cutImgs.get(Pos.RightBottom.ordinal());

    // cutImage adds four bitmaps or throws, so this test only matters if that list changes.
    if(ltimg != null && rtimg != null && lbimg != null && rbimg != null){
    
      //Convert from Bitmap to Mat
      Mat img1 = new Mat();
      Utils.bitmapToMat(ltimg, img1);
      Mat img2 = new Mat();
      Utils.bitmapToMat(rtimg, img2);
      Mat img3 = new Mat();
      Utils.bitmapToMat(lbimg, img3);
      Mat img4 = new Mat();
      Utils.bitmapToMat(rbimg, img4);

      Imgproc.cvtColor(img1, img1, Imgproc.COLOR_RGBA2GRAY);
      Imgproc.cvtColor(img2, img2, Imgproc.COLOR_RGBA2GRAY);
      Imgproc.cvtColor(img3, img3, Imgproc.COLOR_RGBA2GRAY);
      Imgproc.cvtColor(img4, img4, Imgproc.COLOR_RGBA2GRAY);

      // Floats keep the full gray range for calcHist; a single-channel image splits into one
      // plane.
      img1.convertTo(img1, CvType.CV_32F);
      img2.convertTo(img2, CvType.CV_32F);
      img3.convertTo(img3, CvType.CV_32F);
      img4.convertTo(img4, CvType.CV_32F);

      // Histogram bins
      int h_bins = 180; 

      Mat hist1 = new Mat();
      Mat hist2 = new Mat();
      Mat hist3 = new Mat();
      Mat hist4 = new Mat();

      // A 180-bin histogram over 0 to 256 makes each bin about 1.42 gray levels wide, so gray
      // levels 0 and 1 share bin 0.
      MatOfInt histSize = new MatOfInt(h_bins);
      MatOfInt channels = new MatOfInt(0);
      ArrayList<Mat> bgr_planes1 = new ArrayList<Mat>();
      ArrayList<Mat> bgr_planes2 = new ArrayList<Mat>();
      ArrayList<Mat> bgr_planes3 = new ArrayList<Mat>();
      ArrayList<Mat> bgr_planes4 = new ArrayList<Mat>();

      // Split channels
      Core.split(img1, bgr_planes1);
      Core.split(img2, bgr_planes2);
      Core.split(img3, bgr_planes3);
      Core.split(img4, bgr_planes4);

      // The upper bound is exclusive, so gray value 255 still falls in the last bin.
      MatOfFloat histRanges = new MatOfFloat(0f, 256f);	


      boolean accumulate = false;

      // Calculate the histograms for the grayscale images
      Imgproc.calcHist(bgr_planes1, channels, new Mat(), hist1, histSize, histRanges, accumulate);
      // NORM_MINMAX rescales each histogram so its emptiest bin becomes 0 and its fullest becomes
      // hist.rows(), which is 180 here. Quadrants of different size then compare by shape rather
      // than pixel count.
      Core.normalize(hist1, hist1, 0, hist1.rows(), Core.NORM_MINMAX, -1, new Mat());
      Imgproc.calcHist(bgr_planes2, channels, new Mat(), hist2, histSize, histRanges, accumulate);
      Core.normalize(hist2, hist2, 0, hist2.rows(), Core.NORM_MINMAX, -1, new Mat());
      Imgproc.calcHist(bgr_planes3, channels, new Mat(), hist3, histSize, histRanges, accumulate);
      Core.normalize(hist3, hist3, 0, hist3.rows(), Core.NORM_MINMAX, -1, new Mat());
      Imgproc.calcHist(bgr_planes4, channels, new Mat(), hist4, histSize, histRanges, accumulate);
      Core.normalize(hist4, hist4, 0, hist4.rows(), Core.NORM_MINMAX, -1, new Mat());

      // compareHist() works on float histograms
      img1.convertTo(img1, CvType.CV_32F);
      img2.convertTo(img2, CvType.CV_32F);
      img3.convertTo(img3, CvType.CV_32F);
      img4.convertTo(img4, CvType.CV_32F);

      hist1.convertTo(hist1, CvType.CV_32F);
      hist2.convertTo(hist2, CvType.CV_32F);
      hist3.convertTo(hist3, CvType.CV_32F);
      hist4.convertTo(hist4, CvType.CV_32F);

      //Get horizontal and vertical comparison results
      double hCompare1 = Imgproc.compareHist(hist1, hist2, Imgproc.CV_COMP_CHISQR);
      double hCompare2 = Imgproc.compareHist(hist3, hist4, Imgproc.CV_COMP_CHISQR);

      double vCompare1 = Imgproc.compareHist(hist1, hist3, Imgproc.CV_COMP_CHISQR);
      double vCompare2 = Imgproc.compareHist(hist2, hist4, Imgproc.CV_COMP_CHISQR);

      Log.d("ImageComparator", "hcompare1: " + hCompare1);

      Log.d("ImageComparator", "hcompare2: " + hCompare2);

      Log.d("ImageComparator", "vcompare1: " + vCompare1);

      Log.d("ImageComparator", "vcompare2: " + vCompare2);

      startTime = System.currentTimeMillis();
      det2D3D = 0;
      // A pair passes only with distance strictly between 0 and 1500, so an exact 0 from identical
      // histograms does not pass. Horizontal is tried first, and either gate only decides whether
      // compare runs. compare repeats its own horizontal-then-vertical test, so a vertical gate
      // pass can still return 1.
      if(hCompare1>0&&hCompare1<1500&&hCompare2>0&&hCompare2<1500){
        det2D3D = compare();
      }else if(vCompare1>0&&vCompare1<1500&&vCompare2>0&&vCompare2<1500){
        det2D3D = compare();
      }

      return det2D3D;
  }
    return 0;
  }

  /** Cut the image into four pieces **/

  private void cutImage(Bitmap bmp){

    final int xDivide = 2; final int yDivide = 2;
    int count = 0;

    BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inDither = false;
    opt.inPurgeable = true;

    cutImgs.clear();
    int height = bmp.getHeight();
    int width = bmp.getWidth();

    // y in the outer loop and x in the inner one fill indices 0 to 3 as LeftTop, RightTop,
    // LeftBottom, RightBottom, matching Pos.
    for(int y = 0; y < yDivide; y++){
      for(int x = 0; x < xDivide; x++){
        final int xStart = x * (width / xDivide);
        final int yStart = y * (height / yDivide);
        Log.d(TAG, "xStart :" + xStart);
        Log.d(TAG, "yStart :" + yStart);
        cutbmp = Bitmap.createBitmap(bmp, xStart, yStart, width / xDivide, height / yDivide);
        cutImgs.add(count, cutbmp);
        count++;
      }
    }
  }

  /**
   * Any exception in the detect, describe or match chain is printed and turns into 0 at the end.
   */
  private int compare(){

    try {

      // Use ARGB
      ltimg = ltimg.copy(Bitmap.Config.ARGB_8888, true);
      rtimg = rtimg.copy(Bitmap.Config.ARGB_8888, true);
      lbimg = lbimg.copy(Bitmap.Config.ARGB_8888, true);
      rbimg = rbimg.copy(Bitmap.Config.ARGB_8888, true);

      //Convert from Bitmap to Mat
      img1 = new Mat();
      img2 = new Mat();
      img3 = new Mat();
      img4 = new Mat();

      Utils.bitmapToMat(ltimg, img1);
      Utils.bitmapToMat(rtimg, img2);
      Utils.bitmapToMat(lbimg, img3);
      Utils.bitmapToMat(rbimg, img4);

      // On a 4-channel RGBA Mat this swaps the first and third channels and drops alpha, giving a
      // 3-channel image.
      Imgproc.cvtColor(img1, img1, Imgproc.COLOR_BGR2RGB);
      Imgproc.cvtColor(img2, img2, Imgproc.COLOR_BGR2RGB);
      Imgproc.cvtColor(img3, img3, Imgproc.COLOR_BGR2RGB);
      Imgproc.cvtColor(img4, img4, Imgproc.COLOR_BGR2RGB);

      // Init Detector and Reset Values
      detector = FeatureDetector.create(FeatureDetector.PYRAMID_FAST); 
      // BRIEF's binary descriptors suit the Hamming matcher below; a float descriptor such as SURF
      // would not.
      DescExtractor = DescriptorExtractor.create(descriptor);
      matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING); 

      ltKeypoints = new MatOfKeyPoint();
      rtKeypoints = new MatOfKeyPoint();
      lbKeypoints = new MatOfKeyPoint();
      rbKeypoints = new MatOfKeyPoint();

      ltDescriptors = new Mat(); 
      rtDescriptors = new Mat(); 
      lbDescriptors = new Mat(); 
      rbDescriptors = new Mat(); 

      hMatches1 = new MatOfDMatch();
      hMatches2 = new MatOfDMatch();
      vMatches1 = new MatOfDMatch();
      vMatches2 = new MatOfDMatch();

      detector.detect(img1, ltKeypoints);  
      Log.d("LOG!", "number of query ltKeypoints= " + String.valueOf(ltKeypoints.size()));

      detector.detect(img2, rtKeypoints);    
      Log.d("LOG!", "number of query rtKeypoints= " + String.valueOf(rtKeypoints.size()));

      detector.detect(img3, lbKeypoints);
      Log.d("LOG!", "number of query lbKeypoints= " + String.valueOf(lbKeypoints.size()));

      detector.detect(img4, rbKeypoints);
      Log.d("LOG!", "number of query rbKeypoints= " + String.valueOf(rbKeypoints.size()));

      DescExtractor.compute(img1, ltKeypoints,  ltDescriptors); 
      Log.d("LOG!", "number of ltDescriptors= " + String.valueOf(ltDescriptors.size()));

      DescExtractor.compute(img2, rtKeypoints,  rtDescriptors); 
      Log.d("LOG!", "number of rtDescriptors= " + String.valueOf(rtDescriptors.size()));
      DescExtractor.compute(img3, lbKeypoints,  lbDescriptors); 
      Log.d("LOG!", "number of lbDescriptors= " + String.valueOf(lbDescriptors.size()));

      DescExtractor.compute(img4, rbKeypoints,  rbDescriptors); 
      Log.d("LOG!", "number of rbDescriptors= " + String.valueOf(rbDescriptors.size()));

      //matcher
      matcher.match(ltDescriptors, rtDescriptors, hMatches1); 
      Log.d("LOG!", "hMatches1 Size " + String.valueOf(hMatches1.size())); 

      matcher.match(lbDescriptors, rbDescriptors, hMatches2); 
      Log.d("LOG!", "hMatches2 Size " + String.valueOf(hMatches2.size())); 

      matcher.match(ltDescriptors, lbDescriptors, vMatches1); 
      Log.d("LOG!", "vMatches1 Size " + String.valueOf(vMatches1.size())); 

      matcher.match(rtDescriptors, rbDescriptors, vMatches2);  
      Log.d("LOG!", "vMatches2 Size " + String.valueOf(vMatches2.size())); 

      // Keep only matches within min_dist
      final List <DMatch>hMatchesList1 = hMatches1.toList();
      final List <DMatch>hMatches_final1 = new ArrayList <DMatch> ();

      for(int i=0; i<hMatchesList1.size(); i++){
        final DMatch forward = hMatchesList1.get(i);

        // With BRIEF's usual 32-byte descriptors, this keeps matches that differ in at most 10 of
        // 256 bits.
        if(forward.distance <= min_dist){
          hMatches_final1.add(hMatches1.toList().get(i));
        }  
      }

      final List <DMatch>hMatchesList2 = hMatches2.toList();
      final List <DMatch>hMatches_final2 = new ArrayList <DMatch> ();


      for(int i=0; i<hMatchesList2.size(); i++){
        final DMatch forward = hMatchesList2.get(i);

        if(forward.distance <= min_dist){
          hMatches_final2.add(hMatches2.toList().get(i));
        }  
      }


      final List <DMatch>vMatchesList1 = vMatches1.toList();
      final List <DMatch>vMatches_final1 = new ArrayList <DMatch> ();

      for(int i=0; i<vMatchesList1.size(); i++){
        final DMatch forward = vMatchesList1.get(i);


        if(forward.distance <= min_dist){
          vMatches_final1.add(vMatches1.toList().get(i));
        }  
      }

      final List <DMatch>vMatchesList2 = vMatches2.toList();
      final List <DMatch>vMatches_final2 = new ArrayList <DMatch> ();

      for(int i=0; i<vMatchesList2.size(); i++){
        final DMatch forward = vMatchesList2.get(i);


        if(forward.distance <= min_dist){
          vMatches_final2.add(vMatches2.toList().get(i));
        }  
      }

      // The filtered lists go through MatOfDMatch and back to lists; only their sizes are used
      // below.
      hMatches_final_mat1 = new MatOfDMatch();
      hMatches_final_mat1.fromList(hMatches_final1);

      hMatches_final_mat2 = new MatOfDMatch();
      hMatches_final_mat2.fromList(hMatches_final2);

      vMatches_final_mat1 = new MatOfDMatch();
      vMatches_final_mat1.fromList(vMatches_final1);

      vMatches_final_mat2 = new MatOfDMatch();
      vMatches_final_mat2.fromList(vMatches_final2);

      final List <DMatch>hfinalMatchesList1 = hMatches_final_mat1.toList();
      final List <DMatch>hfinalMatchesList2 = hMatches_final_mat2.toList();
      final List <DMatch>vfinalMatchesList1 = vMatches_final_mat1.toList();
      final List <DMatch>vfinalMatchesList2 = vMatches_final_mat2.toList();
     

      endTime = System.currentTimeMillis();

      Log.e("Unity", "hfinalMatchesList1.size:"+hfinalMatchesList1.size());
      Log.e("Unity", "hfinalMatchesList2.size:"+hfinalMatchesList2.size());
      Log.e("Unity", "vfinalMatchesList1.size:"+vfinalMatchesList1.size());
      Log.e("Unity", "vfinalMatchesList2.size:"+vfinalMatchesList2.size());

      // Both pairs of a direction must pass. For example, 800 close lt-rt matches and 760 close
      // lb-rb matches give 1. 800 and 700 fall through to the vertical test.
      if((hfinalMatchesList1.size()>min_matches ) && (hfinalMatchesList2.size()>min_matches)){
        timeTaken = endTime - startTime;
        Log.d(TAG, "Time taken" + timeTaken);
        Log.e("Unity", "horizontal, return 1");
        return 1; 
      } 
      else if((vfinalMatchesList1.size()>min_matches ) && (vfinalMatchesList2.size()>min_matches)){
        timeTaken = endTime - startTime;
        Log.d(TAG, "Time taken" + timeTaken);
        Log.e("Unity", "vertical, return 2");
        return 2;   
      }else{
        timeTaken = endTime - startTime;
        Log.d(TAG, "Time taken" + timeTaken);
        Log.e("Unity", "none, return 0");
        return 0;
      }

    }catch (Exception e) { e.printStackTrace(); }

    // Reached only when the try block threw, since every branch inside returns.
    return 0;
  }  

  /**
   * Order matters: ordinals 0 to 3 index cutImgs and must follow cutImage's row-by-row fill.
   */
  public enum Pos{

    LeftTop,
    RightTop,
    LeftBottom,
    RightBottom

  }
}
