package com.landadex.subtitleparser.utils;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses Timed Text Markup Language (.xml) files: each <p> with begin and end or dur, in clock time
 * (HH:MM:SS, HH:MM:SS.fff or HH:MM:SS:FF) or offset time (a number then h, m, s, ms, f or t, frames and
 * ticks at the root's ttp:frameRate, 30 if unset, and ttp:tickRate, 1 if unset). <br/> becomes a line
 * break, spans their text
 *
 */
public class FormatTTML {

	private static final String		TTP		= "http://www.w3.org/ns/ttml#parameter";
	private static final Pattern	CLOCK	= Pattern.compile("(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)(?::(\\d+))?");
	private static final Pattern	OFFSET	= Pattern.compile("(\\d+(?:\\.\\d+)?)(h|m|s|ms|f|t)");

	private double	frameRate;
	private double	tickRate;

	public TimedTextObject parseFile(String fileName, InputStream is) throws IOException, FatalParsingException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getAttributeNS and for matching elements by local
			// name.
			factory.setNamespaceAware(true);
			// The stream is UTF-8 whatever the XML declaration says, so it is read as characters
			root = factory.newDocumentBuilder()
					.parse(new InputSource(new InputStreamReader(is, StandardCharsets.UTF_8))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new FatalParsingException(e.getMessage());
		}
		// The rates are per file and must be set before any time() call below.
		frameRate = root.hasAttributeNS(TTP, "frameRate") ? Double.parseDouble(root.getAttributeNS(TTP, "frameRate")) : 30;
		tickRate = root.hasAttributeNS(TTP, "tickRate") ? Double.parseDouble(root.getAttributeNS(TTP, "tickRate")) : 1;
		TimedTextObject tto = new TimedTextObject();
		// "*" matches <p> in any namespace, in document order, nested ones included.
		NodeList ps = root.getElementsByTagNameNS("*", "p");
		for (int i = 0; i < ps.getLength(); i++) {
			Element p = (Element) ps.item(i);
			// begin is required. end wins over dur when both are present.
			if (!p.hasAttribute("begin") || !p.hasAttribute("end") && !p.hasAttribute("dur"))
				continue;
			Caption caption = new Caption();
			caption.start = new Time(time(p.getAttribute("begin")));
			caption.end = new Time(p.hasAttribute("end") ? time(p.getAttribute("end"))
					: caption.start.mseconds + time(p.getAttribute("dur")));
			StringBuilder text = new StringBuilder();
			text(p, text);
			// Only <br/> breaks lines, because text() collapses source newlines to spaces. Each
			// line is trimmed.
			for (String line : text.toString().split("\n"))
				caption.content += line.trim() + "<br />";
			tto.addCaption(caption);
		}
		return tto;
	}

	/** Appends the text of node's children, whitespace collapsed and HTML-escaped, \n for each <br/> */
	private static void text(Node node, StringBuilder text) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(TextUtils.htmlEncode(child.getNodeValue().replaceAll("\\s+", " ")));
			else if (child.getNodeType() == Node.ELEMENT_NODE && "br".equals(child.getLocalName()))
				text.append('\n');
			else if (child.getNodeType() == Node.ELEMENT_NODE)
				text(child, text);
		}
	}

	/** Milliseconds of a clock time or offset time expression */
	private int time(String value) throws FatalParsingException {
		Matcher m = CLOCK.matcher(value.trim());
		if (m.matches()) {
			// "00:01:02.5" gives 62500. "00:00:01:15" at 30 frames gives 1500.
			double seconds = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 60
					+ Double.parseDouble(m.group(3));
			if (m.group(4) != null)
				seconds += Integer.parseInt(m.group(4)) / frameRate;
			return (int) Math.round(seconds * 1000);
		}
		m = OFFSET.matcher(value.trim());
		if (!m.matches())
			throw new FatalParsingException("bad time expression: " + value);
		String unit = m.group(2);
		// "1.5s" gives 1500. "45f" at 30 frames gives 1500. "10t" at a tick rate of 10 gives 1000;
		// with the default rate of 1, a tick is a second.
		double scale = unit.equals("h") ? 3600 : unit.equals("m") ? 60 : unit.equals("s") ? 1
				: unit.equals("ms") ? 0.001 : unit.equals("f") ? 1 / frameRate : 1 / tickRate;
		return (int) Math.round(Double.parseDouble(m.group(1)) * scale * 1000);
	}
}
