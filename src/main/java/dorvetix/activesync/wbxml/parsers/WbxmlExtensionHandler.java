/*
 * Callback interface that a WBXML parser calls for extension tokens and opaque byte data that it
 * cannot map to elements or text.
 */
package dorvetix.activesync.wbxml.parsers;

import org.xml.sax.SAXException;

/**
 * 当WbxmlParser对象碰到WBXML Tokens Document中无法识别的token时,
 * 就会调用这些方法. 这些方法来自Wbxml Document的Extension Tokens定义.
 *
 */
public interface WbxmlExtensionHandler {
    void ext_i(final int id, final String data) throws SAXException;

    void ext_t(final int id, final int i) throws SAXException;

    void ext(final int id) throws SAXException;

    void opaque(final byte[] bs) throws SAXException;
}
