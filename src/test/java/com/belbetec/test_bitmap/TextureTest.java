/*
 * Robolectric tests for the texture class and its helpers Detect2D3D, CpuFeatureDetect and
 * OpenCVHelper. They cover scanning media through a fake MediaStore provider, video and image
 * thumbnails, resizing, texture upload, CPU detection and side-by-side or top-bottom layout
 * detection. pic builds test images from seeded noise, so each layout comes out the same every
 * time. save writes files into the cache directory held in the static dir, which the provider also
 * reads from. video registers frames with ShadowMediaMetadataRetriever. setUp must run first in
 * each test, because it sets dir and registers the provider under the authority "media".
 */
package com.belbetec.test_bitmap;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TextureTest {
  /**
   * Static so that the nested Media provider can build its file paths from it.
   */
  static File dir;
  /**
   * A fresh instance for each test, bound to the activity's context in setUp.
   */
  texture t = new texture();
  Activity a = Robolectric.buildActivity(Activity.class).get();
  Media media;

  /** MediaStore's part: three videos (1 with a thumbnail file, 2 whose thumbnail is made on request, 3 with a lost one), two images. */
  public static class Media extends ContentProvider {
    /**
     * Becomes true once thumbnail 2 has been opened. After that, queries for video 2 list its
     * thumbnail row.
     */
    boolean made;
    /**
     * Every cursor handed out is kept, so a test can check afterwards that all of them were
     * closed.
     */
    final List<Cursor> cursors = new ArrayList<>();
    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String sel, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data"});
      cursors.add(c);
      String s = u.getPath();
      if (s.endsWith("images/media")) for (int i = 1; i < 3; i++) c.addRow(new Object[] {i, "/i/" + i + ".jpg"});
      if (s.endsWith("video/media")) for (int i = 1; i < 4; i++) c.addRow(new Object[] {i, "/v/" + i + ".mp4"});
      // The last character of the selection is read as a one-digit video id. For example, a
      // selection ending in "2" gives id 2. A null selection gives 0, which adds no thumbnail row.
      int id = sel == null ? 0 : sel.charAt(sel.length() - 1) - '0';
      // Video 1 always has a row and video 2 only after openFile has run for it. Video 3 always
      // has a row, but its t3.png is never saved, so the path points at a missing file.
      if (id == 1 || id == 2 && made || id == 3) c.addRow(new Object[] {id, dir + "/t" + id + ".png"});
      return c;
    }
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
      // The |= keeps the flag set once video 2 has been asked for.
      made |= u.getLastPathSegment().equals("2");
      // The file name comes from the URI's last segment. For 3 the file is missing, so
      // ParcelFileDescriptor.open throws FileNotFoundException.
      return ParcelFileDescriptor.open(new File(dir, "t" + u.getLastPathSegment() + ".png"), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    public String getType(Uri u) { return "image/png"; }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before public void setUp() {
    t.setContext(a);
    dir = a.getCacheDir();
    media = Robolectric.setupContentProvider(Media.class, "media");
  }

  /** Noise in four grays; layout 1: the right half shows the left one 4 pixels on, 2: the same for top and bottom, 0: unrelated. */
  static Bitmap pic(int layout, int w, int h) {
    // The seed is the layout, so pic with the same layout and size gives the same pixels in every
    // test.
    Random r = new Random(layout);
    // The noise grid is 4 pixels larger in each direction, so reads shifted by 4 stay inside it.
    int[] n = new int[(w + 4) * (h + 4)], px = new int[w * h];
    // Each value is one of four grays: 20, 60, 100 or 140.
    for (int i = 0; i < n.length; i++) n[i] = 20 + 40 * r.nextInt(4);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) {
        // Example with w = 510: at x = 255 the right half reads sx = 0 + 4 = 4. The right half
        // therefore repeats the left half's noise shifted 4 columns. The largest index, 258, stays
        // below w + 4.
        int sx = layout == 1 && x >= w / 2 ? x - w / 2 + 4 : x, sy = layout == 2 && y >= h / 2 ? y - h / 2 + 4 : y;
        // Multiplying by 0x10101 copies the gray into the red, green and blue bytes.
        px[y * w + x] = 0xff000000 | n[sy * (w + 4) + sx] * 0x10101;
      }
    return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
  }

  /** b with each gray g as 180 + g / 2, all above 180. */
  static Bitmap bright(Bitmap b) {
    int[] px = new int[b.getWidth() * b.getHeight()];
    b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    // The gray is read from the low byte. For example, 140 becomes 250 and 20 becomes 190.
    for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | (180 + (px[i] & 0xff) / 2) * 0x10101;
    return Bitmap.createBitmap(px, b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
  }

  static byte[] bytes(Bitmap b, Bitmap.CompressFormat f) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    // For PNG the quality argument is ignored, so PNG bytes are lossless.
    b.compress(f, 100, o);
    return o.toByteArray();
  }

  static String save(String name, byte[] b) throws IOException {
    File f = new File(dir, name);
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
    return f.getPath();
  }

  static String save(String name, Bitmap b) throws IOException { return save(name, bytes(b, Bitmap.CompressFormat.PNG)); }

  static Bitmap decode(byte[] b) { return BitmapFactory.decodeByteArray(b, 0, b.length); }

  static void video(String path, Bitmap frame) {
    // Gives the path a width, a height, a 1000 ms duration and one frame. Paths never registered
    // have none of these, and the tests use that for the failure cases.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + frame.getWidth());
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + frame.getHeight());
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
    ShadowMediaMetadataRetriever.addFrame(path, 500000, frame);
  }

  static void size(int w, int h, byte[] png) {
    Bitmap b = decode(png);
    // Compared as "WxH" strings so that a failure shows both sizes at once.
    assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
  }

  @Test public void scansMediaAndPairsVideosWithThumbnails() throws IOException {
    save("t1.png", pic(0, 8, 8));
    save("t2.png", pic(0, 8, 8));
    // Before scanning, each path array holds a single null.
    assertArrayEquals(new String[] {null}, t.getVideoPath());
    assertArrayEquals(new String[] {null}, t.getImagesPath());
    t.proProcessVideoPath();
    assertArrayEquals(new String[] {"/v/1.mp4", "/v/2.mp4", "/v/3.mp4"}, t.getVideoPath());
    t.proProcessImagesPath();
    assertArrayEquals(new String[] {"/i/1.jpg", "/i/2.jpg"}, t.getImagesPath());
    // The test expects video 1 and video 2 to be paired with their thumbnails, video 2 only after
    // the provider has made it. Video 3, whose thumbnail file is missing, gets null.
    t.getVV();
    assertEquals(3, t.VV.size());
    assertEquals("/v/3.mp4", t.VV.get(2).videopath);
    assertEquals(dir + "/t1.png", t.VV.get(0).thumbnailpath);
    assertEquals(dir + "/t2.png", t.VV.get(1).thumbnailpath);
    assertNull(t.VV.get(2).thumbnailpath);
    for (Cursor c : media.cursors) assertTrue(c.isClosed());
  }

  @Test public void videoThumbnails() {
    video("/sdcard/a.mp4", pic(1, 510, 380));
    // A 510x380 frame is expected to give a 210x118 thumbnail. An unknown path gives an empty
    // array, not null.
    size(210, 118, t.getVideoThumbnail("/sdcard/a.mp4"));
    assertEquals(0, t.getVideoThumbnail("/sdcard/none.mp4").length);
    // Null until a video is registered at /storage/sdcard1/video.mp4, as the next lines do.
    assertNull(t.gettexturebyvideo());
    video("/storage/sdcard1/video.mp4", pic(2, 300, 200));
    size(210, 118, t.gettexturebyvideo());
    assertNull(t.gettexturebythumbnail());
  }

  @Test public void imageThumbnailsAndResizing() throws IOException {
    // A 16x16 JPEG that should come back as the embedded thumbnail, and the 320x320 JPEG it is
    // embedded in.
    byte[] thumb = bytes(pic(0, 16, 16), Bitmap.CompressFormat.JPEG), jpg = bytes(pic(0, 320, 320), Bitmap.CompressFormat.JPEG);
    // An Exif APP1 segment whose IFD1 points at thumb, spliced in after SOI.
    ByteBuffer e = ByteBuffer.allocate(jpg.length + thumb.length + 66).put(jpg, 0, 2).putShort((short) 0xFFE1)
        .putShort((short) (64 + thumb.length)).put("Exif\0\0MM\0*".getBytes()).putInt(8).putShort((short) 1)
        .putInt(0x1120003).putInt(1).putInt(0x10000).putInt(26).putShort((short) 2).putInt(0x2010004).putInt(1).putInt(56)
        .putInt(0x2020004).putInt(1).putInt(thumb.length).putInt(0).put(thumb).put(jpg, 2, jpg.length - 2);
    String exif = save("e.jpg", e.array()), png = save("p.png", pic(0, 320, 320));
    // Both methods must return the embedded thumbnail byte for byte.
    assertArrayEquals(thumb, t.getImagesThumbnail(exif));
    assertArrayEquals(thumb, t.imageThumbTest(exif));
    // A PNG has no embedded thumbnail. getImagesThumbnail then makes a 160x160 copy, while
    // imageThumbTest returns an empty array.
    size(160, 160, t.getImagesThumbnail(png));
    assertEquals(0, t.imageThumbTest(png).length);
    assertEquals(0, t.getImagesThumbnail(dir + "/none.jpg").length);
    assertEquals(0, t.imageThumbTest(dir + "/none.jpg").length);
    // Each call overwrites r.png. Expected sizes: 1000x2000 to 250x500, 600x300 to 531x300, and
    // 2000x1000 to 885x500.
    size(250, 500, t.getResizeImages(save("r.png", pic(0, 1000, 2000))));
    size(531, 300, t.getResizeImages(save("r.png", pic(0, 600, 300))));
    size(885, 500, t.getResizeImages(save("r.png", pic(0, 2000, 1000))));
    assertEquals(0, t.getResizeImages(dir + "/none.png").length);
    // Only the out sizes are set, so no image has to be decoded for this check.
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.outWidth = 4000;
    o.outHeight = 3000;
    // For 4000x3000 aimed at 450x450 the expected factor is 7, which is not a power of two. A
    // target equal to the source gives 1.
    assertEquals(7, t.calculateInSampleSize(o, 450, 450));
    assertEquals(1, t.calculateInSampleSize(o, 4000, 3000));
  }

  @Test public void texturesFromImages() throws IOException {
    String p = save("a.png", pic(0, 1200, 1000));
    // With the argument 3, 1200x1000 is expected to load at 600x500. setTextureImg360 keeps
    // 1200x1000 but takes 3000x1000 down to 1500x500.
    assertArrayEquals(new int[] {600, 500}, t.setTextureImg(p, 3));
    int id = t.getTextureAll();
    // After the upload the bitmap is expected to be recycled.
    assertTrue(t.img.isRecycled());
    assertArrayEquals(new int[] {1200, 1000}, t.setTextureImg360(p, 3));
    assertNotEquals(id, t.getTextureAll());
    assertArrayEquals(new int[] {1500, 500}, t.setTextureImg360(save("w.png", pic(0, 3000, 1000)), 3));
    t.setTextureId(id);
    t.setTextureAll();
    // After setTextureAll with an id set beforehand, the bitmap must not be recycled.
    assertFalse(t.img.isRecycled());
    t.clearTexture(id);
    // A missing file is expected to report the size {1, 1} from both methods.
    assertArrayEquals(new int[] {1, 1}, t.setTextureImg(dir + "/none.png", 3));
    assertArrayEquals(new int[] {1, 1}, t.setTextureImg360(dir + "/none.png", 3));
  }

  @Test public void cpuArchitecture() {
    // Matches the JVM's architecture names x86, x86_64, amd64 and i386 to i686.
    boolean x86 = System.getProperty("os.arch").matches("x86.*|amd64|i.86");
    assertTrue(texture.getSystemProperty("ro.product.cpu.abi").startsWith(x86 ? "x86" : "arm"));
    // An unknown property is expected to read as the empty string.
    assertEquals("", texture.getSystemProperty("ro.none"));
    // CPUInfo is expected to give 1 on x86 hosts and 0 otherwise. After opencvInit,
    // CpuFeatureDetect must agree with it.
    assertEquals(x86 ? 1 : 0, t.CPUInfo());
    t.opencvInit();
    assertEquals(t.CPUInfo(), CpuFeatureDetect.cpuArchDetect());
  }

  @Test public void detects2D3DLayouts() throws IOException {
    t.opencvInit();
    // 1 stands for the side-by-side picture, 2 for top-bottom and 0 for unrelated halves.
    assertEquals(1, t.opencvPicDetect(save("1.png", pic(1, 510, 380))));
    assertEquals(2, t.opencvPicDetect(save("2.png", pic(2, 510, 380))));
    assertEquals(0, t.opencvPicDetect(save("0.png", pic(0, 510, 380))));
    // Too small for more than 750 close matches.
    assertEquals(0, t.opencvPicDetect(save("s.png", pic(1, 320, 240))));
    assertEquals(0, t.opencvPicDetect(dir + "/none.png"));
    // Brightening all grays above 180 must not change the side-by-side verdict.
    assertEquals(1, t.opencvPicDetect(save("b.png", bright(pic(1, 510, 380)))));
    // One detector called again: each verdict is its picture's (a plain one passes no histogram
    // test), and only the last picture's four tiles are kept.
    Detect2D3D d = new Detect2D3D();
    assertEquals(1, d.detect2D3D(dir + "/1.png"));
    Bitmap plain = Bitmap.createBitmap(510, 380, Bitmap.Config.ARGB_8888);
    plain.eraseColor(0xff646464);
    assertEquals(0, d.detect2D3D(save("p.png", plain)));
    assertEquals(2, d.detect2D3D(dir + "/2.png"));
    // cutImgs is private, so it is read by reflection.
    assertEquals(4, ((List<?>) ReflectionHelpers.getField(d, "cutImgs")).size());
  }

  @Test public void detects2D3DOfVideoAndOnlineThumbnails() throws IOException {
    // The thumbnail file that PicDetect2D3D is expected to write into the app's files directory.
    File out = new File(a.getFilesDir(), "thumbnail0.png");
    video("/sdcard/sbs.mp4", pic(1, 510, 380));
    assertEquals(1, t.PicDetect2D3D("/sdcard/sbs.mp4", false));
    assertTrue(out.exists());
    assertEquals(0, t.PicDetect2D3D("/sdcard/none.mp4", false)); // not the earlier thumbnail's
    // A failed run is expected to remove the file an earlier run left.
    assertFalse(out.exists());
    byte[] tb = bytes(pic(2, 510, 380), Bitmap.CompressFormat.PNG);
    // Port 0 lets the system pick a free port on the loopback address.
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Only hqdefault.jpg is served, while the request below names default.jpg. A result of 2
    // therefore needs the online path to fetch hqdefault.jpg.
    s.createContext("/vi/x/hqdefault.jpg", x -> { x.sendResponseHeaders(200, tb.length); x.getResponseBody().write(tb); x.close(); });
    s.start();
    try {
      assertEquals(2, t.PicDetect2D3D("http://127.0.0.1:" + s.getAddress().getPort() + "/vi/x/default.jpg", true));
    } finally {
      // stop(0) in finally shuts the server down at once, even when the assertion fails.
      s.stop(0);
    }
    // The saved file is read back with OpenCV and classified as 2, which shows it holds the
    // fetched top-bottom image.
    assertEquals(2, OpenCVHelper.PictureDect(Imgcodecs.imread(out.getPath()).getNativeObjAddr(), 0, 2));
  }

  @Test public void stringAndTestValues() {
    assertEquals("abcdefg", t.getstring());
    assertEquals(5, t.test());
  }
}
