/*
 * Round-trips a sample ItemOperations fetch response through WBXMLTools. getXmlStr builds the XML
 * as one string and xmlStr2Doc parses it into a namespace-aware DOM. The DOM is encoded with
 * toWbxml under the ItemOperations namespace, the bytes are printed as hex, and toXml decodes them
 * back for docToString to print indented. The test asserts nothing; it only prints output, and an
 * IOException is printed rather than failing the run.
 */
package dorvetix.activesync.wbxml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class WbxmlTest {

	@Test
	public void xml2wbxml() {
		String xmlStr = getXmlStr();
		Document doc = xmlStr2Doc(xmlStr);
		// Starts empty so that, if encoding throws, the hex loop prints nothing and decoding is
		// still tried on zero bytes.
		byte[] wbxml = new byte[0];
		try {
			// 需要xml支持的namespace,传进去
			wbxml = WBXMLTools.toWbxml("ItemOperations", doc);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < wbxml.length; i++) {
			System.out.print(WBXMLTools.byteToHexStr(wbxml[i]));
			// Breaks the line after every fifteenth byte: (i + 1) % 15 is 0 at indices 14, 29, 44
			// and so on.
			if (i != 0 && (i + 1) % 15 == 0) {
				System.out.println();
			}
		}

		System.out.println();
		Document xmlDoc;
		try {
			// Decodes the same bytes back into a DOM, so the printed XML can be compared by eye
			// with the sample.
			xmlDoc = WBXMLTools.toXml(wbxml);
			docToString(xmlDoc);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 格式化之后，打印Document
	 * 
	 * @param doc
	 * @throws IOException
	 */
	private void docToString(Document doc) throws IOException {
		// 格式化
		OutputFormat format = new OutputFormat(doc);
		// 行宽
		format.setLineWidth(65);
		// 缩进
		format.setIndenting(true);
		// Nested elements are indented by two spaces, and lines wrap near 65 characters.
		format.setIndent(2);

		// Serializes into an in-memory writer, then prints the whole text at once.
		Writer out = new StringWriter();
		XMLSerializer serializer = new XMLSerializer(out, format);
		serializer.serialize(doc);
		System.out.println(out.toString());
	}

	/**
	 * 根据xml字符串，反解析出xml的Document形式
	 * 
	 * @param xmlStr
	 * @return
	 */
	private Document xmlStr2Doc(String xmlStr) {
		// Null or empty input returns null without parsing. A parse failure also returns null,
		// after its stack trace is printed.
		if (xmlStr == null || xmlStr.length() == 0) {
			return null;
		}
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With namespace awareness on, prefixed elements such as AirSync:ServerId carry the
			// namespace URI from the xmlns declarations on the root.
			dbf.setNamespaceAware(true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(
					new ByteArrayInputStream(xmlStr.getBytes()));
			doc = db.parse(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * The default namespace on the root is the same ItemOperations string that xml2wbxml passes to
	 * toWbxml. The spaces between tags become whitespace text nodes in the parsed DOM.
	 */
	private String getXmlStr() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<ItemOperations xmlns=\"ItemOperations\" xmlns:AirSync=\"AirSync\" xmlns:AirSyncBase=\"AirSyncBase\" xmlns:Email=\"Email\" >");
		sb.append("  <Status>1</Status>");
		sb.append("  <Response>");
		sb.append("    <Fetch>");
		sb.append("      <AirSync:ServerId>ZC0526-rk63kg0FKLYr_nouhOw9C4c</AirSync:ServerId>");
		sb.append("      <Status>1</Status>");
		sb.append("      <Properties>");
		sb.append("        <Email:To>\"testuser\" &lt;testuser@mail.example&gt;,</Email:To>");
		sb.append("        <Email:From>\"测试用户\" &lt;testuser@mail.example&gt;</Email:From>");
		sb.append("        <Email:Subject>test</Email:Subject>");
		sb.append("        <Email:DateReceived>2014-12-26T07:06:32.000Z</Email:DateReceived>");
		sb.append("        <Email:Importance>0</Email:Importance>");
		sb.append("        <Email:Read>0</Email:Read>");
		sb.append("        <Email:MessageClass>IPM.Note</Email:MessageClass>");
		sb.append("		   <AirSyncBase:Attachments>");
		sb.append("		     <AirSyncBase:Attachment>");
		sb.append("		       <AirSyncBase:DisplayName>520升级20140818fixtest.txt</AirSyncBase:DisplayName>");
		sb.append("		       <AirSyncBase:FileReference>ZL0109-kHAR_GMzLrAfgQVR6xghN51%3A%24a8273a4f737381af1093a363c9c7bd6c</AirSyncBase:FileReference>");
		sb.append("		       <AirSyncBase:Method>1</AirSyncBase:Method>");
		sb.append("		       <AirSyncBase:EstimatedDataSize>1134</AirSyncBase:EstimatedDataSize>");
		sb.append("		       <AirSyncBase:IsInline>0</AirSyncBase:IsInline>");
		sb.append("		     </AirSyncBase:Attachment>");
		sb.append("		   </AirSyncBase:Attachments>");
		sb.append("        <AirSyncBase:Body>");
		sb.append("          <AirSyncBase:Type>2</AirSyncBase:Type>");
		sb.append("          <AirSyncBase:Data>");
		// The body markup is entity-escaped, so it parses as character data and not as child
		// elements.
		sb.append("&lt;div&gt;this is a test email content&lt;/div&gt;");
		sb.append("          </AirSyncBase:Data>");
		sb.append("        </AirSyncBase:Body>");
		sb.append("      </Properties>");
		sb.append("    </Fetch>");
		sb.append("  </Response>");
		sb.append("</ItemOperations>");
		return sb.toString();
	}
}
