package dorvetix.web;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * Request helpers of the web side: the session of a request, parameters decoded to the right
 * text, cookies and no-cache headers.
 */
public class WebUtil {

	/** called from MailMain.init so that the class is loaded early */
	public static void noop() {
	}

	/** HttpSession attribute: the session id last used by this browser (for pages such as the ZK richlet) */
	public static final String HTTPSESSION_KEY = "dorvetix.sessionid";

	/**
	 * The session id of a request: the "sessionid" parameter, else the path segment after
	 * "/tmw/" (tmw/<sessionid>/page), else the "sessionid" request attribute set at sign-in,
	 * else the id the browser's HttpSession last used.
	 */
	public static String getSessionId(HttpServletRequest request) {
		// Order matters: the parameter wins over the URL, the URL over the sign-in attribute, and
		// the HttpSession is the last fallback.
		String sid = request.getParameter("sessionid");
		if (sid != null && !sid.trim().equals("")) {
			return sid.trim();
		}
		String uri = request.getRequestURI();
		if (uri != null) {
			int iIndex = uri.indexOf("/tmw/");
			if (iIndex != -1) {
				String rest = uri.substring(iIndex + 5);
				int iEnd = rest.indexOf("/");
				// iEnd > 0 needs a non-empty segment followed by '/'; e.g. /tmw/abc/main.jsp gives
				// abc.
				if (iEnd > 0) {
					rest = rest.substring(0, iEnd);
					// The node id (see getTMW) also stands in this position, so it is never taken
					// as a session id.
					if (!rest.equals(ServerConf.m_SessionMidID)) {
						return rest;
					}
				}
			}
		}
		Object obj = request.getAttribute("sessionid");
		if (obj instanceof String) {
			return (String) obj;
		}
		HttpSession hs = request.getSession(false);
		if (hs != null) {
			obj = hs.getAttribute(HTTPSESSION_KEY);
			if (obj instanceof String) {
				return (String) obj;
			}
		}
		return null;
	}

	public static MailSession getms(HttpServletRequest request, HttpServletResponse response) {
		return getms(request, response, true);
	}

	/**
	 * The signed-in session of the request or null. bUpdate: count the request as activity of
	 * the session (it keeps the session from timing out). A session signed in with "safelogin"
	 * is only given to requests that carry its cookie tm<sessionid>.
	 */
	public static MailSession getms(HttpServletRequest request, HttpServletResponse response, boolean bUpdate) {
		if (MailMain.s_sessionadmin == null) {
			return null;
		}
		String sid = getSessionId(request);
		if (sid == null) {
			return null;
		}
		MailSession ms = MailMain.s_sessionadmin.getSession(sid);
		if (ms == null || ms.userinfo == null) {
			return null;
		}
		// For safelogin the cookie tm<sessionid> must carry the session id as its value; the id
		// from the URL alone is not enough.
		if (ms.bSafeLogin) {
			boolean bFound = false;
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					if (("tm" + sid).equals(cookies[i].getName()) && sid.equals(cookies[i].getValue())) {
						bFound = true;
						break;
					}
				}
			}
			if (!bFound) {
				return null;
			}
		}
		if (bUpdate) {
			ms.update();
		}
		// The id is kept in the HttpSession, so later requests without it in the URL still find
		// the session through getSessionId's last fallback.
		try {
			HttpSession hs = request.getSession(true);
			if (!sid.equals(hs.getAttribute(HTTPSESSION_KEY))) {
				hs.setAttribute(HTTPSESSION_KEY, sid);
			}
		} catch (Exception e) {
			// the response is already committed: no HttpSession can be made now
		}
		return ms;
	}

	/**
	 * A value as the container decoded it, made right and trimmed: when the request named its
	 * charset (e.g. an ajax post with charset=UTF-8) the container has decoded it already;
	 * otherwise it was decoded as MailMain.s_os (the server.lang init-param, ISO-8859-1 for
	 * servlet containers) and is re-decoded to UTF-8, as Util.formatRequest does.
	 */
	private static String decode(HttpServletRequest request, String value) {
		if (request.getCharacterEncoding() != null) {
			return value == null ? "" : value.trim();
		}
		return Util.formatRequest(value, MailMain.s_os, SysConts.New_InCharSet);
	}

	/** a parameter decoded to the right text and trimmed; "" when absent */
	public static String getParameter(HttpServletRequest request, boolean bAjax, String name) {
		return decode(request, request.getParameter(name));
	}

	/** as getParameter, but null when the parameter is absent */
	public static String getParameter_null(HttpServletRequest request, boolean bAjax, String name) {
		String value = request.getParameter(name);
		if (value == null) {
			return null;
		}
		return decode(request, value);
	}

	/** every value of a parameter, re-decoded; null when absent */
	public static String[] getParameters(HttpServletRequest request, boolean bAjax, String name) {
		String[] values = request.getParameterValues(name);
		if (values == null) {
			return null;
		}
		String[] ret = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			ret[i] = decode(request, values[i]);
		}
		return ret;
	}

	public static String getParameter_M(MultipartRequest mreq, boolean bAjax, String name) {
		return getRightCharsetValue_M(mreq, bAjax, mreq.getParameter(name));
	}

	public static String getParameter_M_null(MultipartRequest mreq, boolean bAjax, String name) {
		String value = mreq.getParameter(name);
		if (value == null) {
			return null;
		}
		return getRightCharsetValue_M(mreq, bAjax, value);
	}

	/** a value read from a multipart request, re-decoded like a plain parameter */
	public static String getRightCharsetValue_M(MultipartRequest mreq, boolean bAjax, String value) {
		return Util.formatRequest(value, MailMain.s_os, SysConts.New_InCharSet);
	}

	/** the path prefix of the pages of this node: tmw/<node>/ */
	public static String getTMW(HttpServletRequest request) {
		return "tmw/" + ServerConf.m_SessionMidID + "/";
	}

	/** the client address; the first X-Forwarded-For entry when a proxy is in front */
	public static String getIP(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (ip != null && !ip.trim().equals("") && !"unknown".equalsIgnoreCase(ip.trim())) {
			int iComma = ip.indexOf(",");
			if (iComma != -1) {
				ip = ip.substring(0, iComma);
			}
			return ip.trim();
		}
		return request.getRemoteAddr();
	}

	/** a cookie kept 30 days; a null value deletes it */
	public static void setCookie(HttpServletResponse response, String name, String value) {
		Cookie cookie = new Cookie(name, value == null ? "" : value);
		// Max age 0 makes the browser delete the cookie; 60*60*24*30 = 2592000 seconds is 30 days.
		cookie.setMaxAge(value == null ? 0 : 60 * 60 * 24 * 30);
		response.addCookie(cookie);
	}

	public static void setResponseNocache(HttpServletResponse response) {
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache, no-store");
		// Expires 0 is the epoch, a date in the past, so caches treat the response as stale.
		response.setDateHeader("Expires", 0);
	}

	/** redirects to a page of the request's session (tmw/<sessionid>/page), or to page itself */
	public static void redirectPage(HttpServletRequest request, HttpServletResponse response, String page) throws IOException {
		// getms counts this redirect as session activity.
		MailSession ms = getms(request, response);
		if (ms != null) {
			response.sendRedirect("tmw/" + ms.session_id + "/" + page);
		} else {
			response.sendRedirect(page);
		}
	}
}
