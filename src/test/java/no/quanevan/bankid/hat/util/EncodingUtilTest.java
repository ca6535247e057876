/*
 * Pins the coding helpers: Base64Utility decoding byte by byte and from whole buffers with
 * whitespace, URLEncodedNamedValues encoding from a map and lookup by name, and a FormatUtil round
 * trip of a map holding a null value.
 */
package no.quanevan.bankid.hat.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The form and Base64 coding that the jobs' requests and responses go through.
 */
public class EncodingUtilTest {

	@Test
	public void base64DecodesUpdatesOfFewerThanFourCharacters() throws Exception {
		Base64Utility decoder = new Base64Utility();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each call gets one character, so the decoder must carry partial four-character groups
		// between calls; the pieces joined give "ABCD".
		for (byte b : "QUJDRA==".getBytes("ISO-8859-1"))
			out.write(decoder.fromBase64Update(b));
		assertArrayEquals("ABCD".getBytes("ISO-8859-1"), out.toByteArray());
		// Line breaks inside and after the padding are skipped; "QQ==" decodes to the one byte
		// "A".
		assertArrayEquals("A".getBytes("ISO-8859-1"), Base64Utility.decode("QQ\n==\n".getBytes("ISO-8859-1")));
		assertArrayEquals("ABC".getBytes("ISO-8859-1"), Base64Utility.decode("QUJD \n".getBytes("ISO-8859-1")));
	}

	@Test
	public void namedValuesFromMapAndLookupByWholeName() throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("a/b", "\u00e9");
		URLEncodedNamedValues fromMap = new URLEncodedNamedValues(map);
		// '/' becomes %2F and é becomes the single byte %E9, so the map constructor encodes in
		// ISO-8859-1, not UTF-8 (which would give %C3%A9).
		assertEquals("a%2Fb=%E9", fromMap.getFormURLEncoding());
		assertEquals("\u00e9", fromMap.getNamedValue("a/b"));

		URLEncodedNamedValues values = new URLEncodedNamedValues("ISO-8859-1");
		values.addNamedValue("ba", "1");
		// "a" does not match the stored "ba", so names are matched whole, not by suffix.
		assertNull(values.getNamedValue("a"));
		values.addNamedValue("a", "2");
		assertEquals("2", values.getNamedValue("a"));
	}

	@Test
	public void httpFormatReadsPairWithoutValue() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("a", null);
		map.put("b", "2");
		// Only the presence of "a" is checked after the round trip, not what value a null turns
		// into.
		HashMap parsed = FormatUtil.fromHttpFormat(FormatUtil.toHttpFormat(map));
		assertTrue(parsed.containsKey("a"));
		assertEquals("2", parsed.get("b"));
	}
}
