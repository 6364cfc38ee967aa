/*
 * Writes responses for WBXML clients. setDataInResponse encodes a DOM document to WBXML under a
 * default namespace and streams the bytes with fixed ActiveSync headers. sendBadResponse sets
 * status 500 with similar headers and an empty body.
 */
package dorvetix.activesync.utils;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

import dorvetix.activesync.wbxml.WBXMLTools;
import dorvetix.util.Util;

/**
 * 适用于Servlet编写的一些工具方法.
 *
 */
public class ServletUtils {
    /**
     * 把传进来的XML文档,转换成WBXML字节数组,并以WBXML二进制形式下载到客户端.
     * @throws IOException
     */
    public static void setDataInResponse(
        final HttpServletResponse response, final Document xmlDoc,
        final String defaultNameSpace) throws IOException {
        final byte[] wbxml;

        // When Util.checkStrIsNullStr reports the namespace as empty, the document is not encoded
        // and the client gets a zero-length body.
        if (Util.checkStrIsNullStr(defaultNameSpace)) {
            wbxml = new byte[0];
        } else {
            wbxml = WBXMLTools.toWbxml(defaultNameSpace, xmlDoc);
        }

        response.setContentType("application/vnd.ms-sync.wbxml");
        // Headers are set before getOutputStream is written to, because once bytes are sent the
        // response is committed and header changes are ignored.
        response.setContentLength(wbxml.length);
        response.setHeader("Connection", "Keep-Alive");
        response.setHeader("MS-Server-ActiveSync", "8.1");
        response.setHeader("Server", "Dorvetix Server");
        response.setHeader("Cache-Control", "private");

        final ServletOutputStream out = response.getOutputStream();
        out.write(wbxml);
    }

    /**
     * Sends no body and no Keep-Alive header; the length is 0 so the client reads nothing after
     * the 500 status.
     */
    public static void sendBadResponse(final HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

        response.setHeader("MS-Server-ActiveSync", "8.1");
        response.setHeader("Server", "Dorvetix Server");
        response.setHeader("Cache-Control", "private");
        response.setContentType("application/vnd.ms-sync.wbxml");
        response.setContentLength(0);
    }
}
