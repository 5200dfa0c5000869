/*
 * Tests the SubtitleParser singleton. open writes the text in the given charset to a temporary
 * file and opens it by path, with the format chosen by the file extension. check then asserts the
 * caption text at each time in milliseconds. The expected texts show that markup is removed and
 * lines are joined with "\r\n". The parser is shared, so each open replaces the subtitle opened
 * before it.
 */
package com.landadex.subtitleparser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final SubtitleParser parser = SubtitleParser.instance();

	private boolean open(String name, String text, String charset) throws Exception {
		File file = tmp.newFile(name);
		// The text is encoded in the charset under test, so the parser has to detect or decode
		// that encoding itself.
		Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
		return parser.openSubtitle(file.getPath());
	}

	private void check(String text, int... times) {
		for (int time : times)
			assertEquals("at " + time, text, parser.querySubtitle(time));
	}

	@Test
	public void srtCaptionShownAtItsTimeUntilClosed() throws Exception {
		assertTrue(open("a.srt", "1\n00:00:01,000 --> 00:00:02,500\n<i>Caf\u00e9</i> <b>au</b>\nlait\n\n"
				+ "2\r\n01:00:03,000 --> 01:00:04,000 X1:0\r\nNext\r\n", "UTF-8"));
		// Nothing at 999 ms, before the caption, or at 2501 ms, after it. Both ends count as
		// shown: 1000 and 2500.
		check("", 999, 2501);
		check("Caf\u00e9 au\r\nlait", 1000, 2500);
		// 01:00:03,000 is 3603000 ms, so 3603500 falls inside the second caption. CRLF endings and
		// the trailing X1:0 are accepted.
		check("Next", 3603500);
		parser.closeSubtitle();
		check("", 3603500);
	}

	@Test
	public void assAndSsaEvents() throws Exception {
		// The Comment event must be ignored. Override tags in braces are removed, \N becomes a
		// line break, \h a no-break space, and <a> is kept as written.
		assertTrue(open("a.ass", "[Script Info]\nTitle: t\n[V4+ Styles]\nFormat: Name, Fontname\nStyle: Default,Arial\n"
				+ "[Events]\nFormat: Layer, Start, End, Style, Text\n"
				+ "Comment: 0,0:00:00.00,0:00:09.00,Default,no\n"
				+ "Dialogue: 0,0:00:01.50,0:00:03.00,Default,{\\i1}Hi, you{\\i0}\\NThere\\h<a>\n", "UTF-8"));
		check("", 1499);
		check("Hi, you\r\nThere\u00a0<a>", 1500, 3000);
		// Opening this file replaces the ASS file. The Marked=0 field and the extra Name column
		// must be handled.
		assertTrue(open("b.ssa", "[Events]\nFormat: Marked, Start, End, Style, Name, Text\n"
				+ "Dialogue: Marked=0,1:01:00.00,1:01:02.25,Default,,Two\\nlines\n", "UTF-8"));
		// 1:01:02.25 is 3662250 ms, shown through its end and gone by 3662260.
		check("Two\r\nlines", 3662250);
		check("", 3662260);
		parser.closeSubtitle();
	}

	@Test
	public void sccPopOnCaptions() throws Exception {
		// RCL, ENM, PAC row 15, "caf\u00e9", channel 2 "xx", PAC row 14, note, " A&B", EOC; EDM; drop frame
		assertTrue(open("a.scc", "Scenarist_SCC V1.0\n\n00:00:01:00\t9420 9420 94ae 94ae 9470 9470 e361 e6dc "
				+ "1c20 1c20 f8f8 94d0 94d0 9137 9137 20c1 26c2 942f 942f\n\n00:00:04:00\t942c 942c\n\n"
				+ "00:01:00;02\t94ae 94ae 9420 9420 9470 9470 c279 e580 942f 942f\n", "UTF-8"));
		// Expected: nothing before 1600 ms, the caption from 1600 to 4000, cleared by 4100, then
		// "Bye" from 60330 to the end of the file.
		check("", 1500, 4100, 60300);
		check("\u266a A&B\r\ncaf\u00e9", 1600, 4000);
		check("Bye", 60330, 99999);
		// A file without the header line is rejected.
		assertFalse(open("b.scc", "00:00:01:00\t9420\n", "UTF-8"));
		parser.closeSubtitle();
	}

	@Test
	public void sccRollUpAndPaintOnCaptions() throws Exception {
		// RU2, CR, PAC row 15, "Roll one"; CR, "Roll two"; EDM; RDC, PAC row 14, "Paint"; EDM
		assertTrue(open("c.scc", "Scenarist_SCC V1.0\n\n00:00:01:00\t9425 9425 94ad 94ad 9470 9470 52ef ecec 20ef 6ee5\n\n"
				+ "00:00:03:00\t94ad 94ad 9470 9470 52ef ecec 20f4 f7ef\n\n00:00:05:00\t942c 942c\n\n"
				+ "00:00:06:00\t9429 9429 9452 9452 d061 e96e f480\n\n00:00:08:00\t942c 942c\n", "UTF-8"));
		// Nothing before the first caption, after the erase at 5 s, or after the erase at 8 s.
		check("", 500, 5500, 9000);
		check("Roll one", 2000);
		// Roll-up keeps the earlier row above the new one.
		check("Roll one\r\nRoll two", 4000);
		check("Paint", 7000);
		parser.closeSubtitle();
	}

	@Test
	public void stlEntries() throws Exception {
		assertTrue(open("a.stl", "$FontName = Arial\n//00:00:00:00 , 00:00:09:00 , comment\n"
				+ "00:00:01:00 , 00:00:02:15 , ^IHello^I|World & co\n00:00:03:00,00:00:04:00,Two\n", "UTF-8"));
		// The frames field 15 in 00:00:02:15 must put the end between 2500 and 2600 ms.
		check("Hello\r\nWorld & co", 1000, 2500);
		check("", 500, 2600);
		check("Two", 3000);
		parser.closeSubtitle();
	}

	@Test
	public void ttmlParagraphs() throws Exception {
		// The declaration says ISO-8859-1 while the bytes are UTF-8, and the é is still expected
		// to decode correctly.
		assertTrue(open("a.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
				+ "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\" "
				+ "ttp:tickRate=\"10\"><body><div>\n<p begin=\"00:00:01.000\" end=\"00:00:02.000\">H\u00e9llo<br/>\n"
				+ "  <span>big</span>   world</p>\n<p begin=\"30t\" dur=\"1s\">Tick &amp; dur</p>\n"
				+ "<p begin=\"5s\" end=\"00:00:06:15\">Offset</p><p>untimed</p></div></body></tt>", "UTF-8"));
		// <br/> breaks the line. Runs of whitespace and newlines inside the paragraph collapse to
		// single spaces.
		check("H\u00e9llo\r\nbig world", 1000, 2000);
		// At a tickRate of 10, "30t" is 3 s. dur 1s puts the end at 4 s. &amp; becomes &.
		check("Tick & dur", 3000, 4000);
		// A paragraph without timing is never shown.
		check("", 4100, 6600);
		check("Offset", 6500);
		parser.closeSubtitle();
	}

	@Test
	public void otherCharsetsConvertedToUtf8() throws Exception {
		String srt = "1\n00:00:01,000 --> 00:00:02,000\n";
		// Uses curly quotes and the euro sign, which sit at different byte values in windows-1252
		// than in Latin-1.
		String latin = "\u201cC\u2019est l\u00e0 que nous \u00e9tions, pr\u00e8s de la fen\u00eatre\u201d: 5 \u20ac";
		assertTrue(open("a.srt", srt + latin + "\n", "windows-1252"));
		check(latin, 1500);
		String chinese = "\u6211\u5011\u4eca\u5929\u53bb\u770b\u96fb\u5f71\uff0c\u4f60\u8981\u4e0d\u8981\u4e00\u8d77\u4f86\uff1f"
				+ "\u9019\u662f\u4e00\u500b\u5f88\u597d\u7684\u6545\u4e8b\u3002";
		assertTrue(open("b.srt", srt + chinese + "\n", "Big5"));
		check(chinese, 1500);
		String hebrew = "\u05e9\u05dc\u05d5\u05dd \u05dc\u05db\u05d5\u05dc\u05dd, \u05de\u05d4 \u05e9\u05dc\u05d5\u05de\u05db\u05dd "
				+ "\u05d4\u05d9\u05d5\u05dd? \u05d0\u05e0\u05d9 \u05de\u05e7\u05d5\u05d5\u05d4 \u05e9\u05d4\u05db\u05dc "
				+ "\u05d1\u05e1\u05d3\u05e8";
		assertTrue(open("h.srt", srt + hebrew + "\n", "ISO-8859-8"));
		check(hebrew, 1500);
		// The UTF-16LE file starts with a byte order mark, which must not end up in the text.
		assertTrue(open("c.srt", "\ufeff" + srt + "Gr\u00fc\u00dfe\n", "UTF-16LE"));
		check("Gr\u00fc\u00dfe", 1500);
		parser.closeSubtitle();
	}

	@Test
	public void byteOrderMarkSkipped() throws Exception {
		// With a byte order mark, the STL file must read the same in UTF-8 and UTF-32LE.
		String stl = "\ufeff00:00:01:00 , 00:00:02:00 , Gr\u00fc\u00dfe\n";
		assertTrue(open("a.stl", stl, "UTF-8"));
		check("Gr\u00fc\u00dfe", 1500);
		assertTrue(open("b.stl", stl, "UTF-32LE"));
		check("Gr\u00fc\u00dfe", 1500);
		parser.closeSubtitle();
	}

	@Test
	public void unknownExtensionOrMissingFileFails() throws Exception {
		// The .txt extension is refused even though the content is valid SRT. A missing file is
		// refused too.
		assertFalse(open("a.txt", "1\n00:00:01,000 --> 00:00:02,000\nHi\n", "UTF-8"));
		assertFalse(parser.openSubtitle(new File(tmp.getRoot(), "none.srt").getPath()));
	}

	@Test
	public void bidiRuns() {
		String hebrew = "\u05e9\u05dc\u05d5\u05dd";
		// Expected counts: -1 for text with no right-to-left characters, 0 for purely
		// right-to-left text, and 3 runs for the mixed text.
		assertEquals(-1, parser.CheckBidiNeedCount("Hello"));
		assertEquals(0, parser.CheckBidiNeedCount(hebrew));
		String mixed = "abc " + hebrew + " def";
		assertEquals(3, parser.CheckBidiNeedCount(mixed));
		// Runs are read by index, each as its text and its direction.
		assertArrayEquals(new String[] { "abc ", "LTR" }, parser.GetBidiRunTypeString(mixed, 0));
		assertArrayEquals(new String[] { hebrew, "RTL" }, parser.GetBidiRunTypeString(mixed, 1));
		assertArrayEquals(new String[] { " def", "LTR" }, parser.GetBidiRunTypeString(mixed, 2));
	}
}
