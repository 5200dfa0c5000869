package com.landadex.subtitleparser.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Parses Advanced SubStation Alpha (.ass) and SubStation Alpha (.ssa) files: the Dialogue lines of the
 * [Events] section, whose fields its Format line names (Start and End as H:MM:SS.cc, Text last).
 * Override blocks {...} are dropped, \N and \n become line breaks and \h a hard space
 *
 */
public class FormatASS {

	public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, FatalParsingException {
		TimedTextObject tto = new TimedTextObject();
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		List<String> format = null;
		boolean events = false;
		String line;
		while ((line = br.readLine()) != null) {
			line = line.trim();
			// Every section header resets the flag, so only lines inside [Events] are read. A
			// Format line seen earlier stays in effect.
			if (line.startsWith("[")) {
				events = line.equalsIgnoreCase("[Events]");
			} else if (events && line.startsWith("Format:")) {
				// "Format: Layer, Start, End, Style, Text" becomes [layer, start, end, style,
				// text].
				format = Arrays.asList(line.substring(7).replace(" ", "").toLowerCase(Locale.US).split(","));
				if (!format.containsAll(Arrays.asList("start", "end", "text")))
					throw new FatalParsingException("[Events] Format line without Start, End or Text: " + line);
			} else if (events && format != null && line.startsWith("Dialogue:")) {
				// The split limit keeps commas inside Text, the last field, as part of the text.
				// Dialogue lines with too few fields are skipped.
				String[] fields = line.substring(9).split(",", format.size());
				if (fields.length < format.size())
					continue;
				Caption caption = new Caption();
				caption.start = new Time(time(fields[format.indexOf("start")]));
				caption.end = new Time(time(fields[format.indexOf("end")]));
				// Override blocks are removed before encoding. \h and \N are replaced after it,
				// which works because htmlEncode leaves backslashes as they are.
				caption.content = TextUtils.htmlEncode(fields[format.indexOf("text")].replaceAll("\\{[^}]*\\}", ""))
						.replace("\\h", "\u00a0")
						.replaceAll("\\\\[Nn]", "<br />") + "<br />";
				tto.addCaption(caption);
			}
		}
		// A file with dialogue but no [Events] Format line fails as a whole.
		if (format == null)
			throw new FatalParsingException("no [Events] Format line");
		return tto;
	}

	/** Milliseconds of H:MM:SS.cc */
	private static int time(String value) {
		// "0:01:02.50" gives (1 * 60 + 2) * 1000 + 50 * 10 = 62500.
		String[] p = value.trim().split("[:.]");
		return ((Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1])) * 60 + Integer.parseInt(p[2])) * 1000
				+ Integer.parseInt(p[3]) * 10;
	}
}
