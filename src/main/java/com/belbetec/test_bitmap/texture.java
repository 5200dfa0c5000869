/*
 * Lists videos and images from the media store, builds thumbnails as byte arrays, and uploads a
 * decoded image into an OpenGL ES 2.0 texture. setContext must be called before getVV,
 * proProcessVideoPath, proProcessImagesPath or PicDetect2D3D, since each reads the stored Context.
 * The listing methods fill resultpath, Imageresultpath or VV and set Bt or ImageFlag, which
 * getVideoPath and getImagesPath check before copying the lists out. For textures, setTextureImg
 * or setTextureImg360 decodes a file into img, then setTextureAll uploads it into the recorded id
 * or getTextureAll uploads it into a newly generated one. PicDetect2D3D writes a video thumbnail
 * to app storage and hands that file to an OpenCV classifier.
 */
package com.belbetec.test_bitmap;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

public class texture {
    /**
     * Last decoded bitmap, written by setTextureImg and setTextureImg360 and read by setTextureAll
     * and getTextureAll; getTextureAll recycles it after upload.
     */
    Bitmap img = null;
    /**
     * Texture name used for binding; set by setTextureImg, setTextureImg360 and setTextureId, or
     * overwritten by getTextureAll with a freshly generated one.
     */
    int nTexId;
    String _path;

    /**
     * Video path and thumbnail path pairs, replaced as a whole by getVV.
     */
    public ArrayList<videodata> VV = new ArrayList<videodata>();
    /**
     * Video file paths, replaced as a whole by proProcessVideoPath and copied out by getVideoPath.
     */
    public ArrayList<String> resultpath = new ArrayList<String>();
    public ArrayList<String> Imageresultpath = new ArrayList<String>();
    /**
     * Set true by getVV and proProcessVideoPath; getVideoPath returns the list contents only once
     * it is true.
     */
    public Boolean Bt = false;
    /**
     * Set true by proProcessImagesPath; gates getImagesPath the same way.
     */
    public Boolean ImageFlag = false;


    /**
     * Pairs one video file path with the thumbnail path found or created for it in getVV;
     * thumbnailpath may be null when creatThumbnail finds none.
     */
    public class videodata
    {
        public String videopath;
        public String thumbnailpath;
    }

    public OpenCVHelper opencv;

    public texture()
    {
        // maxMemory is in bytes, so dividing by 1024 logs kilobytes; a 268435456 byte heap logs
        // 262144KB.
        int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        Log.e("Unity", "Max memory is " + maxMemory + "KB");
        Log.e("Unity","creat texture");
    }

    private Context context;

    public void setContext(Context context)
    {
        this.context = context;
    }

    public String getstring()
    {
        return "abcdefg";
    }

    /**
     * Takes a frame from a video at a fixed storage path, scales it to exactly 210x118 regardless
     * of aspect ratio, and returns it as PNG bytes, or null when no frame can be extracted.
     */
    public byte[] gettexturebyvideo()
    {
        String s = "/storage/sdcard1/video.mp4";
        byte[] b = null;
        Bitmap bt =  ThumbnailUtils.createVideoThumbnail(s, MediaStore.Images.Thumbnails.MINI_KIND);
        if(bt != null)
        {
            bt = Bitmap.createScaledBitmap(bt, 210, 118, false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bt.compress(Bitmap.CompressFormat.PNG, 100, stream);
            b = stream.toByteArray();
        }
        else
        {
            Log.e("OPENFILE", "get bitmap from video fail");
        }
        return b;
    }

    /**
     * Reads one image file at a fixed path and returns it re-encoded as PNG; null when the file is
     * missing or does not decode.
     */
    public byte[] gettexturebythumbnail()
    {
        String s = "/storage/emulated/0/.thumbnails/1456901062327.jpg";
        byte[] b = null;
        File f = new File(s);
        if(f.exists())
        {
            Bitmap myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (myBitmap == null) return b;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            b = stream.toByteArray();
        }
        return b;
    }

    /**
     * Asks the media store for the MINI_KIND thumbnail of video id and, if one is returned, looks
     * up the file path the thumbnails table records for that video. The bitmap is only tested for
     * null and then dropped. Returns null when no bitmap comes back or no thumbnail row matches.
     */
    public String creatThumbnail(ContentResolver cr, long id)
    {
        String thumbnailPath = null;
        String thumbprojection[] = new String[2];
        thumbprojection[0] = MediaStore.Video.Thumbnails.DATA;
        thumbprojection[1] = MediaStore.Video.Thumbnails.VIDEO_ID;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        // RGB_565 uses two bytes per pixel, half of ARGB_8888, which keeps this throwaway bitmap
        // small.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, options);
        if(bitmap == null)
        {
            thumbnailPath = null;
            Log.e("Thumbnail", "Can't get Bitmap" + " == NULL :" + id);
        }
        else
        {
            // The selection inlines the numeric id, so it matches rows whose VIDEO_ID equals this
            // video.
            Cursor thumbCursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    thumbprojection,
                    MediaStore.Video.Thumbnails.VIDEO_ID +"=" + id,
                    null, null);

            if(thumbCursor.moveToFirst())
            {
                // Get Thumb Path
                Log.e("Thumbnail", "Get Bitmap !!:" + id );
                thumbnailPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            }
            else
            {
                thumbnailPath = null;
                Log.e("Thumbnail", "Can't get Bitmap" + " == NULL :" + id );
            }
            thumbCursor.close();
        }
        return thumbnailPath;
    }

    /**
     * Walks every video row, records its file path and picks a thumbnail path: the one the
     * thumbnails table lists if that file exists, otherwise the one creatThumbnail returns. Each
     * pass adds exactly one entry to result1 and one to result2, so index i in both lists belongs
     * to the same video and the pairs built below stay aligned. Finishes by replacing VV and
     * setting Bt.
     */
    public void getVV()
    {
        String thumbprojection[] = new String[2];
        thumbprojection[0] = MediaStore.Video.Thumbnails.DATA;
        thumbprojection[1] = MediaStore.Video.Thumbnails.VIDEO_ID;

        videodata videodetal = new videodata();
        ArrayList<String> result1 = new ArrayList<String>();
        ArrayList<String> result2 = new ArrayList<String>();
        ArrayList<Integer> longid = new ArrayList<Integer>();
        ArrayList<videodata> videodetails = new ArrayList<videodata>();
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // With no rows moveToFirst fails, but totalCount is 0 so the loop never reads the cursor.
        c.moveToFirst();
        int totalCount = c.getCount();
        for (int i = 0; i < totalCount; i++)
        {
            int col = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            int id = c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            longid.add(id);
            String src = c.getString(col);
            result1.add(src);            // full path

            // A second query per video; each branch below closes it before creatThumbnail runs its
            // own query.
            Cursor thumbCursor = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    thumbprojection,
                    MediaStore.Video.Thumbnails.VIDEO_ID +"=" + id,
                    null, null);

            if(thumbCursor.moveToFirst())
            {
                String thumbnailPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                // A thumbnails row can name a file that is no longer on disk, so existence is
                // checked before the path is used.
                File f = new File(thumbnailPath);
                if (f.exists())
                {
                    thumbCursor.close();
                    result2.add(thumbnailPath);
                    Log.e("Thumbnail", "Get Thumbnail exist !!:" + id);
                }
                else
                {
                    thumbCursor.close();
                    src = creatThumbnail(cr,id);
                    result2.add(src);
                }

                Log.e("OPENFILE", "thumbCursor.moveToFirst()");
            }
            else
            {
                thumbCursor.close();
                src = creatThumbnail(cr,id);
                result2.add(src);
            }


            // The cursor is advanced before the pair is built; the pair reads from the lists, not
            // the cursor, so this order does not matter.
            c.moveToNext();

            videodetal = new videodata();
            videodetal.videopath = result1.get(i);
            videodetal.thumbnailpath = result2.get(i);
            videodetails.add(videodetal);
        }
        c.close();
        VV = videodetails;
        Bt = true;
    }

    /**
     * Collects the file path of every video row into resultpath without touching thumbnails, then
     * sets Bt so getVideoPath returns them.
     */
    public void proProcessVideoPath() {
        String[] projection = new String[2];
        projection[0] = MediaStore.Video.Thumbnails.DATA;
        projection[1] = MediaStore.Video.Thumbnails.VIDEO_ID;

        videodata videodetal = new videodata();
        ArrayList<String> result1 = new ArrayList<String>();
        ArrayList<Integer> longid = new ArrayList<Integer>();
        ArrayList<videodata> videodetails = new ArrayList<videodata>();
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        int totalCount = c.getCount();
        for (int i = 0; i < totalCount; i++)
        {
            int col = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            int id = c.getInt(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            longid.add(id);
            String src = c.getString(col);
            result1.add(src);            // full path
            c.moveToNext();

        }
        c.close();
        resultpath = result1;
        Bt = true;
    }

    /**
     * Copies resultpath into an array once Bt is set. Before that it returns a one-element array
     * whose only entry is null, so callers never receive a null array.
     */
    public String[] getVideoPath() {
        int count = 0;
        String path[] = null ;
        if(Bt) {
            count = resultpath.size();
            path = new String[count];
            for (int i = 0; i < count; i++) {
                path[i] = resultpath.get(i);
            }
        }
        else
        {
            path = new String[1];
        }
        return path;
    }

    /**
     * Same pass as proProcessVideoPath over the images table: each row's DATA path goes into
     * Imageresultpath, then ImageFlag is set.
     */
    public void proProcessImagesPath() {
        ArrayList<String> result1 = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        int totalCount = c.getCount();
        for (int i = 0; i < totalCount; i++)
        {
            int col = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            String src = c.getString(col);
            result1.add(src);            // full path
            c.moveToNext();

        }
        c.close();
        Imageresultpath = result1;
        ImageFlag = true;
    }

    /**
     * Mirrors getVideoPath for images: a copy of Imageresultpath once ImageFlag is set, otherwise
     * a one-element array holding null.
     */
    public String[] getImagesPath() {
        int count = 0;
        String path[] = null ;
        if(ImageFlag) {
            count = Imageresultpath.size();
            path = new String[count];
            for (int i = 0; i < count; i++) {
                path[i] = Imageresultpath.get(i);
            }
        }
        else
        {
            path = new String[1];
        }
        return path;
    }

    /**
     * Same extraction and 210x118 PNG encoding as gettexturebyvideo but for any path s; on failure
     * it returns an empty array rather than null, so callers can test the length.
     */
    public byte[] getVideoThumbnail(String s)
    {
        byte[] b = null;
        Bitmap bt =  ThumbnailUtils.createVideoThumbnail(s, MediaStore.Images.Thumbnails.MINI_KIND);
        if(bt != null)
        {
            bt = Bitmap.createScaledBitmap(bt, 210, 118, false);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bt.compress(Bitmap.CompressFormat.PNG, 100, stream);
            b = stream.toByteArray();
        }
        else
        {
            Log.e("Unity","Oh~~~ NO!!! Can't open file : " + s);
            b = new byte[0];
        }
        return b;
    }

    /**
     * Returns the thumbnail embedded in the image's EXIF data as raw bytes, or an empty array when
     * there is none or the file can't be read.
     */
    public byte[] imageThumbTest(String s)
    {
        ExifInterface exif;
        byte b[] = null;
        try
        {
            exif = new ExifInterface(s);
            if (exif.hasThumbnail())
            {
                b = exif.getThumbnail();
            } else {
                b = new byte[0];
            }
        } catch (IOException e)
        {
            Log.e("Unity","getImagesThumbnail Eroor  : " + e);
            b = new byte[0];
        }
        return b;
    }

    /**
     * Prefers the EXIF embedded thumbnail; otherwise decodes the file at a reduced size near
     * 160x160 and returns PNG bytes. Any IOException or NullPointerException yields an empty
     * array.
     */
    public byte[] getImagesThumbnail(String s)
    {
        ExifInterface exif;
        byte b[] = null;
        try
        {
            exif = new ExifInterface(s);
            if (exif.hasThumbnail())
            {
                b = exif.getThumbnail();
            }
            else
            {
                // This first pass with inJustDecodeBounds only fills outWidth and outHeight, so
                // the sample size can be chosen without allocating the full image.
                BitmapFactory.Options bounds= new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(s, bounds);
                bounds.inSampleSize = calculateInSampleSize(bounds, 160, 160);
                bounds.inJustDecodeBounds = false;
                bounds.inPurgeable = true;
                // If this decode fails it returns null, and the compress call below throws the
                // NullPointerException caught at the end.
                Bitmap myBitmap = BitmapFactory.decodeFile(s, bounds);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                b = stream.toByteArray();
                // The bitmap is recycled once its bytes are in the stream, releasing pixel memory
                // right away.
                myBitmap.recycle();


            }
        } catch (IOException e)
        {
            Log.e("Unity","getImagesThumbnail Eroor1  : " + e);
            b = new byte[0];
        }
        catch (NullPointerException e)
        {
            Log.e("Unity","getImagesThumbnail Eroor2  : " + e);
            b = new byte[0];
        }
        return b;

    }


    /**
     * Caps the height at 500 and limits width to about 1.77 times the height. For example,
     * 1000x2000 has dscale 0.5 and becomes 250x500; a 600x300 image has dscale 2 and becomes
     * 531x300. Returns an empty array for a missing or undecodable file.
     */
    public byte[] getResizeImages(String path)
    {
        byte[] b = null;
        Bitmap myBitmap = BitmapFactory.decodeFile(path);
        if (myBitmap == null) return new byte[0];
        // Width over height; above 1.8 counts as wide. A 1920x1080 image has dscale about 1.78, so
        // it takes the aspect-keeping branch and becomes 888x500.
        double dscale = (double) myBitmap.getWidth() / myBitmap.getHeight();

        // Too Long
        if (myBitmap.getHeight() > 500) {
            if(dscale > 1.8)
            {
                // Wide images taller than 500 are forced to 885x500 whatever their exact ratio, so
                // a 4000x1000 image is squeezed horizontally.
                myBitmap = Bitmap.createScaledBitmap(myBitmap, 885, 500, false);
            }
            else
            {
                myBitmap = Bitmap.createScaledBitmap(myBitmap, (int) (500 * dscale), 500, false);
            }
        }
        else
        {
            if(dscale > 1.8)
            {
                // Wide images keep their height here; images that are neither wide nor taller than
                // 500 skip every branch and are encoded at their decoded size.
                myBitmap = Bitmap.createScaledBitmap(myBitmap, (int) (myBitmap.getHeight() * 1.77), myBitmap.getHeight(), false);
            }
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        b = stream.toByteArray();
        myBitmap.recycle();
        return b;
    }

    public void setTextureId(int id)
    {
        nTexId = id;
    }

    /**
     * Returns a decode divisor from the bounds already in options. When either side exceeds its
     * target, it rounds each side's ratio to the nearest integer and takes the smaller one, so the
     * tighter side stays near its target. Example: 4000x3000 against 450x450 gives width ratio
     * round(8.89)=9 and height ratio round(6.67)=7, so 7 is returned. Images within both targets
     * get 1.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {



            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }


    /**
     * Decodes path into img at a reduced size aimed at 450x450 and records id as the target
     * texture for setTextureAll. Returns the decoded width and height, or {1, 1} when decoding
     * fails and img is null.
     */
    public int[] setTextureImg(String path, int id)
    {
        _path = path;
        nTexId = id;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, 450, 450);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        img = BitmapFactory.decodeFile(path, options);

        int[] bm_size = null;
        try
        {
            // img is null when the file can't be decoded; the resulting exception is what routes
            // to the {1, 1} fallback.
            bm_size = new int[]{img.getWidth(), img.getHeight()};
        }
        catch(Exception e)
        {
            Log.e("Unity", "Photo error");
            Log.e("Unity", "Exception : " + e);
            bm_size = new int[]{1, 1};
        }
        return bm_size;
    }


    /**
     * Checks the current GL error flag and turns any error into a RuntimeException naming the
     * operation, so a failing GL step stops the sequence at that point.
     */
    protected void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e("Unity", op + " : GlError" + error);
            throw new RuntimeException(op + " : GlError" + error);
        }
    }

    /**
     * Uploads img into nTexId, the id given to setTextureImg or setTextureId. The name generated
     * in textures[0] is only logged, then deleted. img is not recycled here.
     */
    public void setTextureAll()
    {

        // Clears with transparent black and enables culling and depth testing in the current
        // context; these are state changes, not texture setup.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        Log.e("Unity","glGenTextures: " + textures[0]);
        GLES20.glDeleteTextures(1, textures, 0);


        //assign the texture to that texture Unit
        Log.e("Unity","Texture ID 1: " + nTexId);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");

        //bind the texture to the texture unit
        Log.e("Unity","Texture ID 2: " + nTexId);
        // Binds the caller-supplied nTexId on unit 0, so the parameter and image calls below
        // affect that texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nTexId);
        checkGlError("glBindTexture");
        Log.e("Unity","Texture ID 3: " + nTexId);

        //set the texture mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        checkGlError("glTexParameterf1");
        // Both filters are linear without mipmaps, so level 0 alone, which is all texImage2D
        // uploads below, makes the texture complete.
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        checkGlError("glTexParameterf2");


        //upload the bitmap to the bound texture
        Log.e("Unity","Texture ID 4: " + nTexId);
        // Uploads img as level 0 with format and type taken from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0 , img, 0);
        checkGlError("texImage2D");
        Log.e("Unity","Texture ID 5: " + nTexId);
        Log.e("Unity","img : " + img.getHeight());
        Log.e("Unity","img : " + img.getWidth());

        // Clears color and depth of the current framebuffer with opaque black after the upload.
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        checkGlError("glClearColor");
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        checkGlError("glClear");

    }


    /**
     * Generates a new texture name, stores it in nTexId, sets the same state and filtering as
     * setTextureAll, then uploads img and recycles it. A NullPointerException during upload or
     * recycle, as when img was never decoded, is logged and the new name is still returned.
     */
    public int getTextureAll()
    {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Get texture ID
        nTexId = textures[0];


        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Placed after the enable calls, so this reads any error raised by them as well as by
        // glGenTextures.
        checkGlError("glGenTextures");

        //assign the texture to that texture Unit
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("glActiveTexture");
        //bind the texture to the texture unit

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, nTexId);
        checkGlError("glBindTexture");

        //set the texture mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        checkGlError("glTexParameterf1");
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        checkGlError("glTexParameterf2");


        try {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0 , img, 0);

            // img stays referenced after recycle, so another upload needs setTextureImg or
            // setTextureImg360 to decode a fresh bitmap first.
            img.recycle();
        }
        catch (NullPointerException e)
        {
            Log.e("Unity","getTextureAll  Eroor  : " + e);
        }
        Log.e("Unity","Get Texture : " + nTexId);
        return nTexId;
    }

    /**
     * Deletes the texture name id in the current GL context.
     */
    public void clearTexture(int id)
    {
        int[] textures = new int[1];
        textures[0] = id;
        GLES20.glDeleteTextures(1, textures, 0);
        Log.e("Unity","Delete Texture : " + id);
    }

    public int test()
    {
        return 5;
    }

    /**
     * Runs the getprop command for propName and returns the first line of its output, which is
     * null when nothing is printed. An IOException while starting or reading returns null.
     */
    public static String getSystemProperty(String propName)
    {
        String TAG = "TEst";
        String line;
        BufferedReader input = null;
        try
        {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        }
        catch (IOException ex)
        {
            Log.e(TAG, "Unable to read sysprop " + propName, ex);
            return null;
        }
        finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
        return line;

    }

    /**
     * Classifies the CPU from the first three characters of ro.product.cpu.abi: "x86" in any case
     * gives 1, anything else gives 0. For example "arm64-v8a" gives 0 and "x86_64" gives 1.
     */
    public int CPUInfo()
    {
        int cpu_arch = 0; //0 = arm ; 1 = INTEL x86
        String cpu_arch_str = "ro.product.cpu.abi";
        String arch = getSystemProperty(cpu_arch_str).substring(0,3);
        if (arch.equalsIgnoreCase("arm"))
        {
            cpu_arch = 0;
        }
        else if (arch.equalsIgnoreCase("x86"))
        {
            cpu_arch = 1;
        }
        else
        {
            cpu_arch = 0;
        }
        return cpu_arch;
    }

    /**
     * Saves a thumbnail of the video, or of the online thumbnail when isYoutube is set, as
     * thumbnail0.png in app storage. It then classifies that file and returns 0 if classification
     * throws. Without a thumbnail, an earlier call's file is deleted and 0 is returned.
     */
    public int PicDetect2D3D(String path, boolean isYoutube)
    {
        long startTime = System.currentTimeMillis();

        String thumbnailname = "thumbnail0.png";
        Bitmap bt = null;
        // Video
        if(isYoutube)
        {
            try
            {
                Log.e("youtube", "path:" + path);
                // Replaces every "default" in the URL with "hqdefault", so a link ending in
                // default.jpg ends in hqdefault.jpg.
                path = path.replace("default", "hqdefault");
                Log.e("youtube", "REPLACED path:" + path);
                // try-with-resources closes the connection stream even when decoding throws; any
                // failure leaves bt null.
                try (InputStream in = new URL(path).openConnection().getInputStream()) {
                    bt = BitmapFactory.decodeStream(in);
                }
            }
            catch (Exception e)
            {
                Log.e("youtube", "Can't get the thumbnail through : " + path);
            }

        }
        else
        {
            bt = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }

        if (bt != null) {
            try {
                // Use the compress method on the BitMap object to write image to the OutputStream
                FileOutputStream fos = context.openFileOutput(thumbnailname, Context.MODE_WORLD_READABLE);
                // The file goes into getFilesDir under thumbnailname, the same path that path2 is
                // built from below.
                bt.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                Log.e("saveToInternalStorage()", e.getMessage());
            }
        }
        else
        {
            Log.e("Unity","Oh~~~ NO!!! Can't open file : " + path);
            // Deleting the old file keeps a thumbnail from an earlier call from being classified
            // in place of this video.
            context.deleteFile(thumbnailname);
        }


        // opencv classification
        String path2 = new File(context.getFilesDir(), thumbnailname).getAbsolutePath();

        int cpu_arch = CPUInfo();

        Log.d("Riley", "cpuArch :" + cpu_arch);



        // The logged time covers thumbnail saving and the CPU lookup; classification runs after
        // it.
        long totTime = System.currentTimeMillis() - startTime;
        Log.d("Riley", "PicDetect2d3d execute time :" + totTime);

        int ret = 0;
        try
        {
            // Runs even if the file was deleted or never written; any exception from it maps to 0.
            ret =OpenCVHelper.PictureDect2(path2, cpu_arch);
        }
        catch (Exception e)
        {
            Log.e("opencv error", "return 0");
            ret = 0;
        }
        return ret;
    }

    /**
     * Delegates to a new Detect2D3D on path and returns its result unchanged.
     */
    public int opencvPicDetect(String path)
    {
        Detect2D3D detect2D3D= new Detect2D3D();
        int ret = detect2D3D.detect2D3D(path);
        Log.e("Unity", "ret : " + ret);
        return ret;
    }

    public void opencvInit()
    {
        opencv = new OpenCVHelper();
    }

    /**
     * Like setTextureImg but with larger targets: images more than twice as wide as tall aim at
     * 500x500 and others at 1300x1300. Example: 8000x2000 has ratio 4, takes the 500 branch, and
     * gets height ratio 4 against width ratio 16, so the divisor is 4 and it decodes at 2000x500.
     */
    public int[] setTextureImg360(String path, int id)
    {
        _path = path;
        nTexId = id;

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Pick the sample size from the aspect ratio
        if ((double) options.outWidth / options.outHeight > 4.0)
        {
            options.inSampleSize = calculateInSampleSize(options, 500, 500);
        }
        else if ((double) options.outWidth / options.outHeight > 2.0)
        {
            options.inSampleSize = calculateInSampleSize(options, 500, 500);
        }
        else
        {
            options.inSampleSize = calculateInSampleSize(options, 1300, 1300);
        }

        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        img = BitmapFactory.decodeFile(path, options);

        int[] bm_size = null;
        try
        {
            bm_size = new int[]{img.getWidth(), img.getHeight()};
        }
        catch(Exception e)
        {
            Log.e("Unity", "Load 360 photo error");
            Log.e("Unity", "Exception : " + e);
            bm_size = new int[]{1, 1};
        }
        return bm_size;
    }
}
