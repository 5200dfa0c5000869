package com.landadex.subtitleparser.utils;

import java.util.TreeMap;

/**
 * The captions of a subtitle file
 *
 */
public class TimedTextObject {

	/** Captions keyed by start time in milliseconds, so values() run in time order */
	public TreeMap<Integer, Caption>	captions	= new TreeMap<Integer, Caption>();

	/** Adds a caption; one that starts with another is keyed a millisecond later */
	void addCaption(Caption caption) {
		int key = caption.start.mseconds;
		// Two captions at 1000 ms are keyed 1000 and 1001, and a third 1002. caption.start itself
		// is left unchanged.
		while (captions.containsKey(key))
			key++;
		captions.put(key, caption);
	}
}
