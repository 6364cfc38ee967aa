/*
 * Converts a document into HTML and writes it to the response; the single method takes the
 * request, the response, the source file and a target format.
 */
package dorvetix.document.preview.model;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文档预览: 把附件或网络硬盘中的文档转换成 html 写到响应中。
 */
public interface DocumentInterface {

	void convert2html(HttpServletRequest request, HttpServletResponse response, File srcFile, String docFormat)
			throws IOException, ServletException;
}
