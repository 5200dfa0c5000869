package com.landadex.subtitleparser.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Spruce STL subtitle text files: entries "HH:MM:SS:FF , HH:MM:SS:FF , text" at 30 frames a
 * second, | for a line break and ^B, ^I, ^U style toggles (dropped); $ settings and // comments are
 * skipped
 *
 */
public class FormatSTL {

	private static final Pattern	ENTRY	= Pattern
			.compile("\\s*(\\d+):(\\d+):(\\d+):(\\d+)\\s*,\\s*(\\d+):(\\d+):(\\d+):(\\d+)\\s*,(.*)");

	public TimedTextObject parseFile(String fileName, InputStream is) throws IOException {
		TimedTextObject tto = new TimedTextObject();
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		while ((line = br.readLine()) != null) {
			Matcher m = ENTRY.matcher(line);
			// The prefixes are tested on the raw line, so an indented $ or // line is not treated
			// as a setting or comment.
			if (line.startsWith("$") || line.startsWith("//") || !m.matches())
				continue;
			Caption caption = new Caption();
			caption.start = new Time(time(m, 1));
			caption.end = new Time(time(m, 5));
			// | is untouched by htmlEncode, so splitting after encoding still finds the line
			// breaks.
			String text = TextUtils.htmlEncode(m.group(9).replaceAll("\\^[BIU]", ""));
			for (String textLine : text.split("\\|"))
				caption.content += textLine.trim() + "<br />";
			tto.addCaption(caption);
		}
		return tto;
	}

	/** The time in milliseconds of the four groups from group on: hours, minutes, seconds, frames */
	private static int time(Matcher m, int group) {
		// "00:00:01:15" gives 1000 + 15 * 1000 / 30 = 1500.
		return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
				+ Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3)) * 1000 / 30;
	}
}
