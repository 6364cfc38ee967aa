package dorvetix.info;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.i18n.Resource;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;

/**
 * Shows a message page: the string of the resource key infoRes in the user's language, with a
 * link to returnPage (or back in the browser history when there is none). An Ajax request
 * (intertype=ajax) gets the failure answer of AjaxUtil instead.
 */
public class XInfo {
	/** The link opens in the page's own frame. */
	public static final int TARGET_SELF = 0;

	/** The link opens in the top window (the page sits in a frame, e.g. after a lost login). */
	public static final int TARGET_TOP = 1;

	/**
	 * Same as the full form, with a return button, no path prefix.
	 */
	public static void gotoInfo(MailSession ms, HttpServletRequest request, HttpServletResponse response, String infoRes,
		String returnPage, int iTarget) {
		gotoInfo(ms, request, response, infoRes, returnPage, iTarget, false, "");
	}

	/**
	 * bClose: the button closes the window instead of going back. sPathPrefix is put before a
	 * relative returnPage (e.g. "../" for handlers one folder below the web root).
	 */
	public static void gotoInfo(MailSession ms, HttpServletRequest request, HttpServletResponse response, String infoRes,
		String returnPage, int iTarget, boolean bClose, String sPathPrefix) {
		try {
			// Ajax callers get infoRes and returnPage untranslated from AjaxUtil, and no page is
			// written.
			if ("ajax".equals(request.getParameter("intertype"))) {
				AjaxUtil.ajaxFail(request, response, infoRes, returnPage);
				return;
			}
			Resource res = null;
			if (ms != null) {
				res = ms.resource;
			}
			// Before login only the browser language is used; no lang parameter is read here.
			if (res == null && MailMain.i18n_resmgr != null) {
				res = MailMain.i18n_resmgr.getDefault(request.getHeader("ACCEPT-LANGUAGE"));
			}
			// Without resources the key itself is shown; a null infoRes shows nothing.
			String sInfo = infoRes == null ? "" : (res == null ? infoRes : res.getString(infoRes));
			String sTitle = res == null ? "" : res.getString("info.title");
			String sButton = res == null ? "" : res.getString(bClose ? "common.close" : "common.return");

			// Any value other than TARGET_TOP opens in self.
			String sTarget = iTarget == TARGET_TOP ? "top" : "self";
			String sAction;
			if (bClose) {
				sAction = "window.close();";
			} else if (returnPage != null && returnPage.length() > 0) {
				String sUrl = returnPage;
				// Only relative URLs get the prefix: "../" + "main.jsp" gives "../main.jsp". URLs
				// with "://" or a leading "/" are left alone.
				if (sPathPrefix != null && sUrl.indexOf("://") < 0 && !sUrl.startsWith("/")) {
					sUrl = sPathPrefix + sUrl;
				}
				// JS-escaped for the single-quoted string here, then HTML-escaped for the onclick
				// attribute. The browser decodes the attribute first, so this order is required.
				sAction = sTarget + ".location.href='" + jsEscape(sUrl) + "';";
			} else {
				sAction = "history.back();";
			}

			// The charset must be set before getWriter for the writer to encode as UTF-8.
			response.setContentType("text/html; charset=UTF-8");
			response.setHeader("Cache-Control", "no-cache");
			PrintWriter out = response.getWriter();
			out.println("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
			out.println("<title>" + htmlEscape(sTitle) + "</title></head><body>");
			out.println("<table align=\"center\" style=\"margin-top:80px\"><tr><td align=\"center\">");
			out.println("<p class=\"info\">" + sInfo + "</p>");
			out.println("<input type=\"button\" value=\"" + htmlEscape(sButton) + "\" onclick=\"" + htmlEscape(sAction) + "\">");
			out.println("</td></tr></table></body></html>");
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Covers < > & and ", which is enough for text and for the double-quoted attributes written
	 * above. The argument must not be null.
	 */
	private static String htmlEscape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '&') {
				sb.append("&amp;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Backslash and single quote get a backslash, so it's becomes it\'s. CR and LF are dropped
	 * because a JS string literal cannot span lines.
	 */
	private static String jsEscape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'') {
				sb.append('\\');
			}
			if (c != '\r' && c != '\n') {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
