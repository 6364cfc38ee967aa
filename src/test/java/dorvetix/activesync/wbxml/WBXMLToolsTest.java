/*
 * Checks the WBXML encoder and decoder. An XML document with prefixed tags from several code pages
 * is encoded, its header bytes are checked, and it is decoded back to a namespaced DOM and encoded
 * again to the same bytes. A hand-built byte array with a string table reference and opaque data
 * is decoded, and malformed byte arrays and an unknown tag must throw IOException.
 */
package dorvetix.activesync.wbxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import dorvetix.activesync.utils.DOMUtils;

public class WBXMLToolsTest {

	@Test
	public void roundTripAcrossCodePages() throws Exception {
		String xml = "<Sync><Collections><Collection><SyncKey>1</SyncKey><Commands><Add><ApplicationData>"
				+ "<Email:Subject>Grüße 你好 &amp; &lt;x&gt;</Email:Subject><AirSyncBase:Body><AirSyncBase:Type>1</AirSyncBase:Type>"
				+ "</AirSyncBase:Body><Email:Read/></ApplicationData></Add></Commands></Collection></Collections></Sync>";
		// Unprefixed tags take the namespace given as the first argument, while the Email: and
		// AirSyncBase: prefixes move to other code pages within the same document.
		byte[] wbxml = WBXMLTools.toWbxml("AirSync", DOMUtils.getDocuFromXmlStr(xml));
		// version 1.3, public id 1, UTF-8, empty string table, then Sync (0x05) with content
		assertArrayEquals(new byte[] { 3, 1, 0x6A, 0, 0x45 }, java.util.Arrays.copyOf(wbxml, 5));
		Document d = WBXMLTools.toXml(wbxml);
		Element root = d.getDocumentElement();
		assertEquals("AirSync", root.getNamespaceURI());
		assertEquals("Sync", root.getLocalName());
		Element subject = (Element) d.getElementsByTagNameNS("Email", "Subject").item(0);
		// The XML parser decodes the entities once, so the escaped ampersand and angle brackets
		// come back as literal characters, and the non-ASCII text survives the UTF-8 round trip.
		assertEquals("Grüße 你好 & <x>", subject.getTextContent());
		assertEquals("1", d.getElementsByTagNameNS("AirSyncBase", "Type").item(0).getTextContent());
		// An empty tag must decode with no child nodes at all.
		assertEquals(0, d.getElementsByTagNameNS("Email", "Read").item(0).getChildNodes().getLength());
		// decoding and encoding again gives the same bytes
		assertArrayEquals(wbxml, WBXMLTools.toWbxml("AirSync", d));
	}

	@Test
	public void decodesStringTableOpaqueAndRejectsBadInput() throws Exception {
		// FolderSync (page 7) with SyncKey from the string table and Status as opaque data
		byte[] b = { 3, 1, 0x6A, 3, 'a', 'b', 0, 0, 7, 0x56, 0x52, (byte) 0x83, 0, 1, 0x4C, (byte) 0xC3, 1, '1', 1, 1 };
		Document d = WBXMLTools.toXml(b);
		assertEquals("FolderSync", d.getDocumentElement().getLocalName());
		assertEquals("ab", d.getElementsByTagNameNS("*", "SyncKey").item(0).getTextContent());
		assertEquals("1", d.getElementsByTagNameNS("*", "Status").item(0).getTextContent());

		// Each of these four arrays must be refused with IOException, and a normal return fails
		// the test.
		for (byte[] bad : new byte[][] { {}, { 3, 1, 0x6A, 0, 1 }, { 3, 1, 0x6A, 0, 0x45, 1, 0x45, 1 }, { 3, 1, 0x6A, 0, (byte) 0xC5 } }) {
			try {
				WBXMLTools.toXml(bad);
				fail("accepted " + java.util.Arrays.toString(bad));
			} catch (IOException expected) {
			}
		}
		try {
			// Encoding throws rather than skipping a tag name that has no code page entry.
			WBXMLTools.toWbxml("AirSync", DOMUtils.getDocuFromXmlStr("<Sync><NoSuchTag/></Sync>"));
			fail("unknown tag encoded");
		} catch (IOException expected) {
		}
	}
}
