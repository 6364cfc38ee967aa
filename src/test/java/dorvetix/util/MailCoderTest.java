/*
 * Checks MailCoder's parsing of address lists into FullMailAddress entries, and its RFC 2047
 * encoding and decoding of header text. That includes folding long encoded text and encoding
 * address lists for a header.
 */
package dorvetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/** Address lists and RFC 2047 header words (MailCoder). */
public class MailCoderTest {

	@Test
	public void addressListsParsed() {
		ArrayList al = MailCoder.ParseMailFullAddressString(
				"\"Doe, John\" <john@example.com>; bob@example.com (Bob),=?UTF-8?B?5byg5LiJ?= <zhang@example.com>, plain@example.com,,");
		// The comma inside the quoted name does not split, and the trailing commas give empty
		// items that are dropped, leaving four addresses.
		assertEquals(4, al.size());
		FullMailAddress a = (FullMailAddress) al.get(0);
		assertEquals("Doe, John", a.m_sName);
		assertEquals("john@example.com", a.m_sAddress);
		assertEquals("Bob", ((FullMailAddress) al.get(1)).m_sName);
		assertEquals("bob@example.com", ((FullMailAddress) al.get(1)).m_sAddress);
		assertEquals("\u5f20\u4e09", ((FullMailAddress) al.get(2)).m_sName);
		// A bare address gets an empty name, not null.
		assertEquals("", ((FullMailAddress) al.get(3)).m_sName);
		assertEquals("plain@example.com", MailCoder.getAddressAddr(" plain@example.com "));
	}

	@Test
	public void headerWordsEncodedAndDecoded() throws Exception {
		assertEquals("plain subject", MailCoder.ext_encode("plain subject"));
		String text = "\u5f20\u4e09 report";
		String enc = MailCoder.ext_encode(text);
		assertTrue(enc, enc.startsWith("=?UTF-8?B?") && enc.endsWith("?="));
		assertEquals(text, MailCoder.ext_decode_str(enc));

		// a long text is folded into words of at most 75 characters, no character split
		StringBuilder sb = new StringBuilder();
		// Sixty characters from U+4E00 take three UTF-8 bytes each: 180 bytes, or 240 base64
		// characters. That is far more than fits in one 75-character word after the 12 characters
		// of =?UTF-8?B? and ?=.
		for (int i = 0; i < 60; i++)
			sb.append((char) (0x4e00 + i));
		String longEnc = new String(MailCoder.ext_encode(sb.toString().getBytes("UTF-8"), "UTF-8"), "ISO-8859-1");
		String[] words = longEnc.split("\r\n\t");
		assertTrue(words.length > 1);
		for (String w : words)
			assertTrue(w, w.length() <= 75);
		assertEquals(sb.toString(), MailCoder.ext_decode_str(longEnc));

		// Q words, blanks between adjacent words dropped, text around kept, a broken word (unknown encoding, illegal charset name) left as is
		assertEquals("Andr\u00e9 Pirard", MailCoder.ext_decode_str("=?ISO-8859-1?Q?Andr=E9_Pirard?="));
		// The blank between the two adjacent encoded words is removed, while the plain text before
		// and after them is kept.
		assertEquals("Re: \u5f20\u4e09!", MailCoder.ext_decode_str("Re: =?UTF-8?B?5byg?= =?UTF-8?B?5LiJ?=!"));
		assertEquals("=?UTF-8?X?abc?=", MailCoder.ext_decode_str("=?UTF-8?X?abc?="));
		assertEquals("=?utf 8?B?5byg?= report", MailCoder.ext_decode_str("=?utf 8?B?5byg?= report"));
		// gb2312 is read as GBK; raw header bytes in UTF-8 are recognised
		assertEquals("\u5f20", MailCoder.ext_decode_str("=?gb2312?B?1cU=?="));
		// The byte overload takes raw header bytes, here plain UTF-8 with no encoded word.
		assertEquals("\u5f20 <z@example.com>", MailCoder.ext_decode("\u5f20 <z@example.com>".getBytes("UTF-8")));
	}

	@Test
	public void addressListEncodedForHeader() {
		String h = MailCoder.ext_encode("\u5f20\u4e09 <zhang@example.com>, \"Bob\" <bob@example.com>, c@example.com", "UTF-8", "\r\n");
		String[] items = h.split(",\r\n\t");
		assertEquals(3, items.length);
		// Only the non-ASCII name is encoded. The quoted ASCII name and the bare address pass
		// unchanged, and the items are joined by a comma and a folded line.
		assertEquals("=?UTF-8?B?5byg5LiJ?= <zhang@example.com>", items[0]);
		assertEquals("\"Bob\" <bob@example.com>", items[1]);
		assertEquals("c@example.com", items[2]);
	}
}
