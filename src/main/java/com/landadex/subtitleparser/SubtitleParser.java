/*
 * Holds one parsed subtitle set and answers caption lookups for a playback position. openSubtitle
 * skips any byte-order mark, converts the file to UTF-8 through ConvertJNI, and picks a parser by
 * file extension. querySubtitle then scans the captions and caches the last text.
 * CheckBidiNeedCount stores a Bidi analysis in g_Bidi, which GetBidiRunTypeString reads, so it
 * must be called first on the same string.
 */
package com.landadex.subtitleparser;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.landadex.subtitleconverter.ConvertJNI;
import com.landadex.subtitleparser.utils.Caption;
import com.landadex.subtitleparser.utils.FatalParsingException;
import com.landadex.subtitleparser.utils.FormatASS;
import com.landadex.subtitleparser.utils.FormatSCC;
import com.landadex.subtitleparser.utils.FormatSRT;
import com.landadex.subtitleparser.utils.FormatSTL;
import com.landadex.subtitleparser.utils.FormatTTML;
import com.landadex.subtitleparser.utils.TimedTextObject;
import com.landadex.subtitleparser.utils.UnicodeReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.Bidi;
import java.util.Collection;
import java.util.Iterator;

public class SubtitleParser
{
	private final String TAG = "SubtitleParser";
	private Context context;
	private TimedTextObject HashSubtitle = null;
	private static SubtitleParser instance = null;
	String g_subtitle = "";
	String g_content = "";
	private Bidi g_Bidi;
	
	/**
	 * The constructor registers itself as the shared instance, so instance() builds at most one
	 * object once the field is set.
	 */
	private SubtitleParser()
	{
		instance = this;
	}
	
	public void setContext( Context mContext )
	{
		this.context = mContext;
	}
	
	
	public static SubtitleParser instance()
	{
		if(instance == null)
		{
			return new SubtitleParser();
		}
		return instance;
	}

    /**
     * Reads only the first ten bytes and asks UnicodeReader how many of them form a BOM. The
     * returned count is skipped in fileToBIS.
     */
    private int CheckSkipBOM( String inputstr ) throws IOException
    {   
        byte bom[] = new byte[10];
        FileInputStream fin = new FileInputStream(inputstr);
        fin.read(bom, 0, bom.length);
        fin.close();
        InputStream is = new ByteArrayInputStream(bom);
        UnicodeReader ur = new UnicodeReader(is, "UTF-8");
        int skip = ur.getBOMLength();
        ur.close();
        is.close();
        return skip;
    }
    
    private InputStream fileToBIS( String filepath ) throws IOException
    {
        InputStream m_is = null;
        try
        {
            InputStream is = new BufferedInputStream(new FileInputStream(filepath));
            // The BOM is skipped before charset detection, so neither the detector nor the
            // converter sees it. File or IO failures are printed and give a null result.
            is.skip( CheckSkipBOM(filepath) );
            ConvertJNI convJNI = new ConvertJNI();
       		m_is = convJNI.ToUTF8(is);
        } 
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return m_is;    
    }
    
    public void closeSubtitle()
    {
        HashSubtitle = null;
        g_content = g_subtitle = "";
    }

	
	public boolean openSubtitle( String filepath ) throws IOException, FatalParsingException
	{
	    boolean result = false;
		if(filepath != null)
		{
			Log.d(TAG, "filepath : " + filepath );
			
			InputStream is = fileToBIS(filepath); 
			
			if( is != null )
			{   
				try
				{
					// Each lastIndexOf(...) > 0 test matches the extension anywhere after the
					// first character. For example, "a.srt.bak" takes the SRT branch, and .srt is
					// tested first.
					if(filepath.lastIndexOf(".srt") > 0)
					{
						FormatSRT formatSRT = new FormatSRT();
						HashSubtitle = formatSRT.parseFile("sample.srt", is );
					}
					else if(filepath.lastIndexOf(".ass") > 0 || filepath.lastIndexOf(".ssa") > 0)
					{
						FormatASS formatASS = new FormatASS();
						HashSubtitle = formatASS.parseFile("sample.ass", is );
					}
					else if ( filepath.lastIndexOf(".scc") > 0 )
					{
						FormatSCC formatscc = new FormatSCC();
						HashSubtitle = formatscc.parseFile("sample.scc", is );
					}
					else if ( filepath.lastIndexOf(".stl") > 0 )
					{
						FormatSTL formatstl = new FormatSTL();
						HashSubtitle = formatstl.parseFile("sample.stl", is );
					}
					else if ( filepath.lastIndexOf(".xml") > 0 )
					{
						FormatTTML formatttml = new FormatTTML();
						HashSubtitle = formatttml.parseFile("sample.xml", is );
					}
					else
					{
						// An unknown extension returns false without changing the current
						// subtitle.
						return result;
					}

					// Success needs a non-null parse result. If a parser throws, the exception is
					// printed, false is returned, and HashSubtitle keeps its previous value.
					if(HashSubtitle != null)
					{
						result = true;
					}
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}	 
				finally
				{
					// The stream is closed whether parsing succeeded or threw.
					is.close();
				}

			}
		}
		return result;
	}
	
	/**
	 * lastIndexOf finds the literal text, but replaceFirst treats it as a regex. The two agree for
	 * "\r\n". For example, "a\r\nb\r\n" becomes "a\r\nb".
	 */
	private String replaceLast(String text, String regex, String replacement) 
	{
		int pos = text.lastIndexOf(regex);
	    if (pos >= 0)
	    {
	    	String tail = text.substring(pos).replaceFirst(regex, replacement);        
	    	return text.substring(0, pos) + tail;
	    }
	    else 
	    {
	    	return text;
	    }
	}	
	
	public String querySubtitle( int position )
	{
		String content = "";
		if(HashSubtitle != null)
		{
			Collection<Caption> c = HashSubtitle.captions.values();
			Iterator<Caption> itr = c.iterator();			
			Caption obj;
			while(itr.hasNext())
			{
				obj = itr.next();
				// Both bounds are inclusive, and the first matching caption in the map's iteration
				// order wins. If none matches, content stays "".
				if( position >= obj.start.mseconds && position <= obj.end.mseconds )
				{
					content =  Html.fromHtml(obj.content).toString();
					break;
				}
			}
			// g_subtitle is rebuilt only when the text changes. For example, "x\ny\n" becomes
			// "x\r\ny", with only the final line break removed. With no subtitle loaded, the last
			// cached text is returned.
			if(g_content.compareTo(content) != 0)
			{
				g_content = content;
				g_subtitle = g_content.replaceAll("\n", "\r\n");
				g_subtitle = replaceLast(g_subtitle, "\r\n", "");
			}
		}
		return g_subtitle;
	}

	private void showStringToHexValue( String string )
	{
		// Bytes come from the platform default charset, each logged as two hex digits.
		byte bytes[] = string.getBytes();
		StringBuilder stringbuilder = new StringBuilder();
		for(int i = 0; i < bytes.length ; i++)
		{
			stringbuilder.append(String.format("%02x", bytes[i])+" ");
		}
		Log.d(TAG, stringbuilder.toString());
	}
	
	// return -1 (LTR) ; 0 (RTL) ; Count (Mixed )
	public int CheckBidiNeedCount( String string )
	{
		// Text with no strongly directional characters defaults to left-to-right, so it reports
		// -1.
		g_Bidi = new Bidi(string,Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		int count = 0;
		if( g_Bidi.isLeftToRight() )
		{
			count = -1;
		}
		else if ( g_Bidi.isRightToLeft() )
		{
			count = 0;
		}	
		else if( g_Bidi.isMixed() )
		{
			count = g_Bidi.getRunCount();
		}
		
		return count;
	}
	
	public String[] GetBidiRunTypeString( String string, int runIdx )
	{
		// runIdx must be below the count from the last CheckBidiNeedCount, and string must be the
		// string that call analysed.
		int begin = g_Bidi.getRunStart(runIdx);
		int level = g_Bidi.getRunLevel(runIdx);
		int end = g_Bidi.getRunLimit(runIdx);
		Log.d(TAG, "Level: "+level);
		String strRun = string.substring(begin, end);
		String Info[] = new String[2];
		Info[0] = strRun;
		// Even embedding levels are left-to-right and odd levels right-to-left.
		Info[1] = ( level % 2 == 0 ) ? "LTR" : "RTL" ;
		return Info;
	}
}
