/*
 * Ensures a subtitle byte stream is UTF-8 before parsing. ToUTF8 asks ICU's CharsetDetector for
 * the stream's charset. A UTF-8 stream is returned unchanged. Any other stream is read into a
 * buffer and passed, with the detected name, to the native Convert method from the iconvJNI
 * library. A failed library load is only logged, so a later Convert call would throw
 * UnsatisfiedLinkError.
 */
package com.landadex.subtitleconverter;

import android.util.Log;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ConvertJNI
{
    private static final String TAG		= "ConvertJNI"; 
    private static final String UTF8	= "UTF-8"; 
	
	static
	{
		try
		{
			System.loadLibrary("iconvJNI");
		}
		catch (UnsatisfiedLinkError ule)
		{
			Log.e(TAG, "WARNING: Could not load native library: " + ule.getMessage());
		}
	}

    public	native byte[] Convert(String encFrom, String encTo, byte[] input, int inLen );
    
    public 	InputStream ToUTF8( InputStream is ) throws IOException
	{
    	CharsetDetector detector = new CharsetDetector(); 
    	// ICU's stream form of setText marks and resets the stream, so the input must support
    	// mark; the BufferedInputStream from fileToBIS does.
    	detector.setText(is); 
    	CharsetMatch match = detector.detect(); 
    	
    	
    	String format = match.getName().toUpperCase(Locale.ENGLISH);
		Log.e(TAG, "InputStream format: " + format );
		
        if( false == format.equals(UTF8) )
		{
			Log.e(TAG, "Enter Convert" );
			
			int Inlen = 0;
			byte[] tmpInBuf =null;
			
			try{
	            // The buffer is sized from available() and filled by one read call.
	            Inlen = is.available();
	            tmpInBuf = new byte[Inlen];
	            is.read(tmpInBuf);
	            is.close();
            }catch(IOException e){
	            Log.e(TAG, "Can't read inputstream" + e.getMessage());
            }
            InputStream bis = null;
	        // With zero bytes read, bis stays null and the caller receives null.
	        if( Inlen > 0 ){
	        	byte[] outTmp = this.Convert(format, UTF8, tmpInBuf, Inlen);
	             bis = new ByteArrayInputStream(outTmp);
			}
	        return bis;
		}
        else
        {
        	return is;
        }
	}
	
}
