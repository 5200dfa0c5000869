package com.landadex.subtitleparser.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Scenarist closed caption (.scc) files: after the "Scenarist_SCC V1.0" header, lines of a
 * timecode (HH:MM:SS:FF, or HH:MM:SS;FF drop frame, at 29.97 frames a second) and the CEA-608 byte
 * pairs sent from then on, one a frame, in hex. The captions of channel 1 are decoded. In pop-on mode
 * text goes to the non-displayed memory in the rows that preamble address codes set and end of caption
 * swaps the memories. In roll-up and paint-on modes text goes straight to the displayed memory, and in
 * roll-up a carriage return moves the rows up one, dropping those above the window. Erasing the
 * displayed memory clears the screen. Each change of what is shown ends the caption on screen and
 * starts one with what is now shown
 *
 */
public class FormatSCC {

	private static final Pattern	TIMECODE	= Pattern.compile("(\\d+):(\\d+):(\\d+)([:;])(\\d+)");
	/** Rows of the preamble address codes, by the low three bits of their first byte */
	private static final int[]		ROWS		= { 11, 1, 3, 12, 14, 5, 7, 9 };
	/** The special characters, codes 0x11 0x30 to 0x3F */
	private static final String		SPECIAL		= "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0\u00a0\u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	/** The characters of the basic set that differ from ASCII, each after the code it takes */
	private static final String		BASIC		= "*\u00e1\\\u00e9^\u00ed_\u00f3`\u00fa{\u00e7|\u00f7}\u00d1~\u00f1\u007f\u2588";

	private TimedTextObject					tto;
	/**
	 * Keyed by row, so values() run from the top row down when the screen text is built.
	 */
	private TreeMap<Integer, StringBuilder>	loading	= new TreeMap<Integer, StringBuilder>();
	private TreeMap<Integer, StringBuilder>	shown	= new TreeMap<Integer, StringBuilder>();
	/** The caption on screen, null when none */
	private Caption							caption;
	/**
	 * Text goes to row 15 until a preamble address code sets another row.
	 */
	private int								row		= 15;
	/** Roll-up and paint-on captions go straight to the displayed memory */
	private boolean							direct;
	/** The rows of the roll-up window, 0 in paint-on mode */
	private int								rollRows;

	public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, FatalParsingException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line = br.readLine();
		if (line == null || !line.trim().startsWith("Scenarist_SCC"))
			throw new FatalParsingException("no Scenarist_SCC header");
		tto = new TimedTextObject();
		int last = 0;
		// Data bytes belong to the channel of the last control code; channel 2 text is dropped.
		boolean channel1 = true;
		while ((line = br.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			Matcher m = TIMECODE.matcher(words[0]);
			if (!m.matches())
				continue;
			long minutes = Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2));
			// The frame count is at a nominal 30 a second: 00:01:00:00 gives 1800.
			long frame = (minutes * 60 + Long.parseLong(m.group(3))) * 30 + Long.parseLong(m.group(5));
			// Drop frame timecodes skip the numbers 0 and 1 of each minute but every tenth one
			if (m.group(4).equals(";"))
				frame -= 2 * (minutes - minutes / 10);
			// After each pair, at its frame's time, a change of what is shown starts a new caption
			for (int i = 1; i < words.length; show((int) (frame * 1001 / 30)), i++, frame++) {
				// Clears the parity bit of both bytes.
				int code = Integer.parseInt(words[i], 16) & 0x7F7F;
				int b1 = code >> 8, b2 = code & 0x7F;
				if (b1 >= 0x10 && b1 < 0x20) {
					// Control codes are sent twice; the copy right after the first is skipped
					if (code == last) {
						last = 0;
						continue;
					}
					last = code;
					// Bit 0x08 of the first byte marks channel 2.
					channel1 = (b1 & 0x08) == 0;
					if (channel1)
						control(b1, b2);
				} else {
					// A data pair breaks a run, so a later copy of the same control code is taken
					// as new.
					last = 0;
					if (channel1) {
						put(b1);
						put(b2);
					}
				}
			}
		}
		return tto;
	}

	private void control(int b1, int b2) {
		if (b2 >= 0x40) {
			// Preamble address code: 0x14 0x70 gives ROWS[4] + 1 = row 15.
			row = ROWS[b1 & 0x07] + (b2 & 0x20) / 0x20;
		} else if (b1 == 0x11 && b2 >= 0x30) {
			put(SPECIAL.charAt(b2 - 0x30));
		} else if (b1 == 0x11 && b2 >= 0x20) {
			put(' '); // a mid-row style code takes a space
		} else if (b1 == 0x14 && b2 == 0x21) { // backspace
			StringBuilder text = memory().get(row);
			if (text != null && text.length() > 0)
				text.setLength(text.length() - 1);
		} else if (b1 == 0x14 && b2 == 0x20) { // resume caption loading: pop-on
			direct = false;
		} else if (b1 == 0x14 && b2 >= 0x25 && b2 <= 0x27) { // roll-up with two, three or four rows
			direct = true;
			// The codes 0x25, 0x26 and 0x27 give a window of 2, 3 or 4 rows.
			rollRows = b2 - 0x23;
		} else if (b1 == 0x14 && b2 == 0x29) { // resume direct captioning: paint-on
			direct = true;
			rollRows = 0;
		} else if (b1 == 0x14 && b2 == 0x2D && rollRows > 0) { // carriage return in roll-up
			// The rows from row - rollRows + 2 to row move up one; the rest are dropped. With row
			// 15 and 3 rows, 14 and 15 become 13 and 14, and row 15 is left free for new text.
			TreeMap<Integer, StringBuilder> rolled = new TreeMap<Integer, StringBuilder>();
			for (Map.Entry<Integer, StringBuilder> e : shown.entrySet())
				if (e.getKey() >= row - rollRows + 2 && e.getKey() <= row)
					rolled.put(e.getKey() - 1, e.getValue());
			shown = rolled;
		} else if (b1 == 0x14 && b2 == 0x2C) { // erase displayed memory
			shown.clear();
		} else if (b1 == 0x14 && b2 == 0x2E) { // erase non-displayed memory
			loading.clear();
		} else if (b1 == 0x14 && b2 == 0x2F) { // end of caption: swap the memories
			// The memories are swapped, not copied, so the old displayed text becomes the
			// non-displayed memory without being cleared.
			TreeMap<Integer, StringBuilder> swap = shown;
			shown = loading;
			loading = swap;
		}
	}

	/** When what the displayed memory holds has changed, ends the caption on screen at time and starts one */
	private void show(int time) {
		// This is built the same way as caption.content, so an equal string means nothing on
		// screen changed. An empty screen with no caption also counts as unchanged.
		String content = "";
		for (StringBuilder text : shown.values())
			content += TextUtils.htmlEncode(text.toString().trim()) + "<br />";
		if (content.equals(caption == null ? "" : caption.content))
			return;
		if (caption != null)
			caption.end = new Time(time);
		caption = null;
		if (!shown.isEmpty()) {
			caption = new Caption();
			caption.start = new Time(time);
			// The end stays Integer.MAX_VALUE until the next change; a caption still showing at
			// the end of the file keeps it.
			caption.end = new Time(Integer.MAX_VALUE);
			caption.content = content;
			tto.addCaption(caption);
		}
	}

	/** The memory that text goes to: the displayed one in roll-up and paint-on modes */
	private TreeMap<Integer, StringBuilder> memory() {
		return direct ? shown : loading;
	}

	/** Adds a character to the current row of the memory that text goes to; 0 is padding */
	private void put(int c) {
		// This skips 0 padding and any other byte below space.
		if (c < 0x20)
			return;
		int i = BASIC.indexOf(c);
		StringBuilder text = memory().get(row);
		if (text == null)
			memory().put(row, text = new StringBuilder());
		// In BASIC, the codes sit at even indexes and their characters right after them, so '*'
		// becomes á. Characters found at odd indexes, and ones not in BASIC, are kept as they are.
		text.append(i >= 0 && i % 2 == 0 ? BASIC.charAt(i + 1) : (char) c);
	}
}
