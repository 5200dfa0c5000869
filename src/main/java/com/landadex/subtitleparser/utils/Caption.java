package com.landadex.subtitleparser.utils;

/**
 * This class object handles the node information for TimedTextObject
 *
 */
public class Caption {
	
	/** Start time of the caption */
	public Time	start;
	/** End time of the caption */
	public Time	end;
	/** Content of the caption */
	public String	content	= "";
	/** Style of region to use with the caption */
	public Style	style;
	/** Region to use with the caption */
	public Region	region;
	

	
}
