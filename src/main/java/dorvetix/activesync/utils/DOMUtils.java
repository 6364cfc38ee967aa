/*
 * Turns ActiveSync request bodies into DOM documents and finds elements in them by local name.
 * getXmlDocuFromStream buffers the whole stream. It then parses the body as plain XML when the
 * first non-whitespace byte is '<', and decodes it as WBXML otherwise. The lookup methods walk the
 * tree depth-first in document order and drop everything up to the first colon of each tag name,
 * so prefixed and unprefixed names match alike.
 */
package dorvetix.activesync.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import dorvetix.activesync.wbxml.WBXMLTools;

/**
 * ActiveSync 请求和应答用的 DOM 工具。元素按本地名查找 (不管命名空间和前缀),
 * 所以 "ServerId" 可以找到 "AirSync:ServerId"。
 */
public class DOMUtils {

	/**
	 * 读出请求体并解析: WBXML (ActiveSync 的正常格式) 或以 '&lt;' 开头的 XML 文本。
	 */
	public static Document getXmlDocuFromStream(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// Loops until the stream reports its end, so the call blocks until the whole body has
		// arrived.
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		byte[] bs = bos.toByteArray();
		if (bs.length == 0)
			throw new IOException("empty request body");
		int i = 0;
		// Only space, tab, CR and LF are skipped. A byte-order mark or any other leading byte
		// sends the body to the WBXML decoder. The XML parser still receives the full array,
		// including the leading whitespace.
		while (i < bs.length && (bs[i] == ' ' || bs[i] == '\t' || bs[i] == '\r' || bs[i] == '\n'))
			i++;
		if (i < bs.length && bs[i] == '<') {
			DocumentBuilder db = newBuilder();
			return db.parse(new ByteArrayInputStream(bs));
		}
		return WBXMLTools.toXml(bs);
	}

	/**
	 * 解析 XML 字符串。前缀 (如 "Email:Subject") 可以不声明, 前缀保留在元素名中。
	 */
	public static Document getDocuFromXmlStr(String xml) throws Exception {
		DocumentBuilder db = newBuilder();
		return db.parse(new InputSource(new StringReader(xml)));
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 应答中常用未声明的前缀, 所以不按命名空间解析
		dbf.setNamespaceAware(false);
		dbf.setExpandEntityReferences(false);
		try {
			// When the parser supports this feature, a document that contains a DOCTYPE
			// declaration fails to parse. When it does not, the exception is swallowed and the
			// builder is made without the feature.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (Exception e) {
			// 解析器不支持这个特性
		}
		return dbf.newDocumentBuilder();
	}

	/**
	 * getLocalName is null for elements parsed without namespace support, which is how newBuilder
	 * parses, so the tag name is used instead; "AirSync:ServerId" then becomes "ServerId".
	 */
	private static String localName(Element e) {
		String name = e.getLocalName();
		if (name == null)
			name = e.getTagName();
		int i = name.indexOf(':');
		return i >= 0 ? name.substring(i + 1) : name;
	}

	/**
	 * root 之下(不含 root)按文档顺序第一个名为 name 的元素, 没有时为 null。
	 */
	public static Element getUniqueElement(Element root, String name) {
		if (root == null || name == null)
			return null;
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			if (name.equals(localName(e)))
				return e;
			// The search descends into a child before it looks at that child's later siblings. A
			// match nested deep inside an earlier child therefore wins over a direct child further
			// on.
			Element found = getUniqueElement(e, name);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * root 之下所有名为 name 的元素 (文档顺序), 一个也没有时为 null。
	 */
	public static List<Element> getElements(Element root, String name) {
		if (root == null || name == null)
			return null;
		List<Element> list = new ArrayList<Element>();
		collect(root, name, list);
		// An empty result is returned as null, so callers must test for null rather than for an
		// empty list.
		return list.isEmpty() ? null : list;
	}

	private static void collect(Element root, String name, List<Element> list) {
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element) n;
			if (name.equals(localName(e)))
				list.add(e);
			collect(e, name, list);
		}
	}

	/**
	 * root 之下第一个名为 name 的元素的文本, 没有这个元素时为 null。
	 */
	public static String getElementText(Element root, String name) {
		Element e = getUniqueElement(root, name);
		return e == null ? null : e.getTextContent();
	}
}
