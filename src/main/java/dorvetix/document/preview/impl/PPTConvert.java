/*
 * Renders a presentation as a slider page of slide images. Like the spreadsheet path, it checks
 * the session, decodes the filename and tries the inherited convert, falling back to escaped text
 * on failure. On success it reads the generated index HTML as GB2312 and collects every link
 * target. It takes the last slide index from the second target and emits a page of img tags. The
 * img URLs carry the message id and mailbox type read from the HTML file's directory names, plus
 * the session id, and the HTML file is deleted afterwards.
 */
package dorvetix.document.preview.impl;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.document.preview.model.DocumentConvert;
import dorvetix.document.preview.model.DocumentInterface;
import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.util.text.POIUtil;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * 将PPT或者PPTX文件转换成Html形式
 * 
 */
public class PPTConvert extends DocumentConvert implements DocumentInterface {

	/**
	 * Always returns null; neither argument is read.
	 */
	public static String clearFormat(String htmlStr, String filepath) {
		return null;
	}
	/**
	 * 转换
	 */
	public void convert2html(HttpServletRequest request, HttpServletResponse response, File srcFile, String docFormat)throws IOException, ServletException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		// The session id goes into every slide image URL built below.
		String sessionid = ms.session_id;
		/* 文件名 */
		String filename = request.getParameter("filename");
		if ("enterprise2".equals(ms.style)) {
			filename = Util.formatRequest(filename, MailMain.s_os,
					SysConts.New_InCharSet);
		} else {
			filename = Util.formatRequest(filename, MailMain.s_os, ms.encoding);
		}

		File htmlFile = null;
		try {
			htmlFile = convert(srcFile, docFormat);
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 123813, e);
		}
		// 如果没有转换成功,直接获取内容
		if (htmlFile == null) {
			String filepath = srcFile.getAbsolutePath();
			String sContent = "";
			// Only names ending in .ppt use getTextFromPowerPoint; every other name goes to the
			// OOXML reader.
			if (filename.endsWith(".ppt")) {
				sContent = POIUtil.getTextFromPowerPoint(filepath);
			} else {
				sContent = POIUtil.getTextFromPOIOOXML_pptx(filepath);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
			sb.append("\n");
			sb
					.append("<HTML><HEAD><TITLE>" + ms.resource.getString("wap.viewfile") + ":" + escapeHtml(filename) + "</TITLE></TITLE>");
			sb.append("\n");
			sb.append("<body>");
			sb.append(escapeHtml(sContent));
			sb.append("\n");
			sb.append("</body>");
			sb.append("\n");
			sb.append("</HTML>");
			request.setCharacterEncoding(SysConts.New_InCharSet);
			response.getWriter().print(sb.toString());
			return;
		}

		// These come from the directory layout. For a file at .../inbox/42/index.html, msgid is
		// "42" and mbtype is "inbox".
		String msgid = htmlFile.getParentFile().getName();
		String mbtype = htmlFile.getParentFile().getParentFile().getName();

		StringBuffer htmlSb = new StringBuffer();
		String indexHtmlStr = Util.readToString(htmlFile, "GB2312");

		// Group 1 captures each anchor's href value. The values are joined with ";" and split
		// again, so a target containing ";" would become two entries.
		String regex = "<a\\s.*?href=\"([^\"]+)\"[^>]*>(.*?)</a>";
		Pattern pt = Pattern.compile(regex);
		Matcher mt = pt.matcher(indexHtmlStr);
		String hrefStr = "";
		while (mt.find()) {
			hrefStr += mt.group(1) + ";";
		}

		String[] hrefArr = hrefStr.split(";");
		// The slide count is read from the second target, from index 3 up to its first dot. For
		// example, "img12.html" gives 12.
		int total = Util.getInt4String(hrefArr[1].substring(3, hrefArr[1]
				.indexOf(".")));

		htmlSb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
		htmlSb.append("\n");
		htmlSb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		htmlSb.append("\n");
		htmlSb
				.append("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset="
						+ SysConts.New_FileCharSet + "\">");
		htmlSb.append("\n");
		htmlSb.append("<title>" + ms.resource.getString("wap.viewfile") + ":" + escapeHtml(filename) + "</title>");
		htmlSb.append("\n");
		htmlSb
				.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/document.css\" />");
		htmlSb.append("\n");
		// The enterprise2 style loads its scripts from js/others/; all other styles load them from
		// js/.
		if ("enterprise2".equals(ms.style)) {
			htmlSb
					.append("<script src=\"js/others/jquery-1.4.4.min.js\" type=\"text/javascript\"></script>");
			htmlSb.append("\n");
			htmlSb
					.append("<script src=\"js/others/document.js\" type=\"text/javascript\"></script>");
		} else {
			htmlSb
					.append("<script src=\"js/jquery.js\" type=\"text/javascript\"></script>");
			htmlSb.append("\n");
			htmlSb
					.append("<script src=\"js/document.js\" type=\"text/javascript\"></script>");
		}
		htmlSb.append("\n");
		htmlSb.append("<script type=\"text/javascript\">");
		htmlSb.append("\n");
		// The slider is started on window load with an 800 ms animation and a 6000 ms pause.
		htmlSb.append("$(window).load(function() {");
		htmlSb.append("\n");
		htmlSb.append("$('#slider').nivoSlider({");
		htmlSb.append("\n");
		htmlSb.append("animSpeed:800,");
		htmlSb.append("\n");
		htmlSb.append("pauseTime:6000");
		htmlSb.append("\n");
		htmlSb.append("});");
		htmlSb.append("\n");
		htmlSb.append("});");
		htmlSb.append("\n");
		htmlSb.append("</script>");
		htmlSb.append("\n");
		htmlSb.append("</head>");
		htmlSb.append("\n");
		htmlSb.append("<body>");
		htmlSb.append("\n");
		htmlSb.append("<div class=\"indexCol_banner\">");
		htmlSb.append("\n");
		htmlSb.append("<div id=\"slider\" class=\"slider\">");
		htmlSb.append("\n");
		// The bound is inclusive, so total 12 yields img0 to img12, thirteen images.
		for (int i = 0; i <= total; i++) {
			htmlSb
					.append("<img width=\"640\" height=\"480\" src=\"../viewfile/img"
							+ i
							+ ".jpg?type=previewatt&msgid="
							+ msgid
							+ "&mbtype="
							+ mbtype
							+ "&sessionid="
							+ sessionid
							+ "\" width=\"640\" height=\"480\"/>");
			htmlSb.append("\n");
		}
		htmlSb.append("</div>");
		htmlSb.append("\n");
		htmlSb.append("</div>");
		htmlSb.append("\n");
		htmlSb.append("</body>");
		htmlSb.append("\n");
		htmlSb.append("</html>");
		htmlSb.append("\n");

		// The generated HTML file is removed once its links have been read into htmlSb.
		htmlFile.delete();
		request.setCharacterEncoding(SysConts.New_InCharSet);
		response.getWriter().print(htmlSb.toString());

	}

	/**
	 * 转义HTML特殊字符
	 */
	private static String escapeHtml(String s) {
		// A null input returns null instead of an escaped string.
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
