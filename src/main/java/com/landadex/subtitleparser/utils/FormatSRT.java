package com.landadex.subtitleparser.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SubRip (.srt) files: blocks of a number, a "start --> end" line (HH:MM:SS,mmm) and text lines
 * up to a blank line. SubRip's own markup (<i>, <b>, <font>) is HTML, so the text is kept as it is
 *
 */
public class FormatSRT {

	private static final Pattern	TIMES	= Pattern
			.compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

	public TimedTextObject parseFile(String fileName, InputStream is) throws IOException {
		TimedTextObject tto = new TimedTextObject();
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		Caption caption = null;
		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = TIMES.matcher(line);
			// find() rather than matches(), so text after the end time on the timing line is
			// allowed.
			if (m.find()) {
				caption = new Caption();
				caption.start = new Time(time(m, 1));
				caption.end = new Time(time(m, 5));
				tto.addCaption(caption);
			} else if (line.trim().isEmpty()) {
				// A blank line ends the caption, so the number line of the next block is not added
				// as text.
				caption = null;
			} else if (caption != null) {
				// Lines are kept raw, not HTML-encoded, so SubRip's tags pass through.
				caption.content += line + "<br />";
			}
		}
		return tto;
	}

	/** The time in milliseconds of the four groups from group on: hours, minutes, seconds, milliseconds */
	private static int time(Matcher m, int group) {
		// "01:02:03,004" gives 3723004. The last group is taken as a count, so ",5" means 5 ms.
		return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
				+ Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
	}
}
