package com.landadex.subtitleparser.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text in the charset that the stream's byte order mark (UTF-8, UTF-16 or UTF-32) names, or else
 * in the given default charset; the mark itself is not read as text
 *
 */
public class UnicodeReader extends Reader {

	/** Byte order marks, longest first, and the charsets they name */
	private static final int[][]	MARKS		= { { 0x00, 0x00, 0xFE, 0xFF }, { 0xFF, 0xFE, 0x00, 0x00 },
			{ 0xEF, 0xBB, 0xBF }, { 0xFE, 0xFF }, { 0xFF, 0xFE } };
	private static final String[]	CHARSETS	= { "UTF-32BE", "UTF-32LE", "UTF-8", "UTF-16BE", "UTF-16LE" };

	private final Reader	reader;
	private int				bomLength	= 0;

	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException {
		// The pushback buffer holds 4 bytes, the length of the longest mark, so every peeked byte
		// can be put back.
		PushbackInputStream pin = new PushbackInputStream(in, 4);
		byte[] head = new byte[4];
		int n = 0, read;
		// A read may return fewer bytes than asked, so keep reading until 4 bytes arrive or the
		// stream ends; n is below 4 only for a shorter stream.
		while (n < head.length && (read = pin.read(head, n, head.length - n)) > 0)
			n += read;
		String encoding = defaultEncoding;
		// Longest marks are tried first, so UTF-32LE's FF FE 00 00 is not taken as UTF-16LE's FF
		// FE; the loop stops at the first match.
		for (int i = 0; i < MARKS.length && bomLength == 0; i++) {
			int length = MARKS[i].length;
			// A mark longer than the bytes read can never match.
			for (int j = 0; j < length && length <= n && (head[j] & 0xFF) == MARKS[i][j]; j++)
				if (j == length - 1) {
					bomLength = length;
					encoding = CHARSETS[i];
				}
		}
		// Bytes after the mark go back for the text reader; with no mark, all n bytes go back.
		if (n > bomLength)
			pin.unread(head, bomLength, n - bomLength);
		reader = new InputStreamReader(pin, encoding);
	}

	/** Returns how many bytes the byte order mark takes, 0 when there is none */
	public int getBOMLength() {
		return bomLength;
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		return reader.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
