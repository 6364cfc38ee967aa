/*
 * Builds and sends the JSON answer of the ajax handlers. Every ajaxSuccess and ajaxFail overload
 * funnels into write, which copies the caller's values first and then sets success, infokey, info
 * and url, so a caller value with one of those four names is replaced. The info text comes from
 * getInfo, which picks a language resource the same way GetResource does but reads only the
 * Accept-Language header, never a lang parameter.
 */
package dorvetix.ajax.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import dorvetix.i18n.Resource;
import dorvetix.i18n.ResourceManager;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * The answer of an ajax request (intertype=ajax), one JSON object:
 * {"success":true|false, "infokey":key, "info":text of key in the user's language, "url":url,
 * ...the given values}. The values (a Hashtable or a JSONObject) are put at the top level.
 */
public class AjaxUtil {

	public static void ajaxSuccess(HttpServletRequest request, HttpServletResponse response, JSONObject jsonValues) throws IOException {
		write(request, response, true, null, null, jsonValues);
	}

	public static void ajaxSuccess(HttpServletRequest request, HttpServletResponse response, String info, String url) throws IOException {
		write(request, response, true, info, url, null);
	}

	/**
	 * A Map is wrapped in a JSONObject so that write deals with only one value type; a null map
	 * stays null and adds no fields.
	 */
	public static void ajaxSuccess(HttpServletRequest request, HttpServletResponse response, String info, String url, Map values) throws IOException {
		write(request, response, true, info, url, values == null ? null : new JSONObject(values));
	}

	public static void ajaxSuccess(HttpServletRequest request, HttpServletResponse response, String info, String url, JSONObject jsonValues) throws IOException {
		write(request, response, true, info, url, jsonValues);
	}

	public static void ajaxFail(HttpServletRequest request, HttpServletResponse response) throws IOException {
		write(request, response, false, null, null, null);
	}

	public static void ajaxFail(HttpServletRequest request, HttpServletResponse response, String info, String url) throws IOException {
		write(request, response, false, info, url, null);
	}

	public static void ajaxFail(HttpServletRequest request, HttpServletResponse response, String info, String url, Map values) throws IOException {
		write(request, response, false, info, url, values == null ? null : new JSONObject(values));
	}

	/** the text of an info key in the language of the request's session (or of the browser) */
	public static String getInfo(HttpServletRequest request, HttpServletResponse response, String info) {
		// An absent or empty key gives an empty info text without looking up the session at all.
		if (info == null || info.equals("")) {
			return "";
		}
		Resource res = null;
		MailSession ms = WebUtil.getms(request, response, false);
		if (ms != null) {
			res = ms.resource;
		}
		if (res == null && MailMain.i18n_resmgr != null) {
			res = MailMain.i18n_resmgr.getDefault(request.getHeader("ACCEPT-LANGUAGE"));
		}
		if (res == null) {
			res = ResourceManager.m_DefResource;
		}
		String text = null;
		try {
			if (res != null) {
				text = res.getString(info);
			}
		} catch (Exception e) {
			text = null;
		}
		// A key with no text, or whose lookup threw, is sent back as the key itself, e.g.
		// "info.uploadfail" when no resource has a text for it.
		return (text == null || text.equals("")) ? info : text;
	}

	/**
	 * The whole answer goes out as one block of UTF-8 bytes; the output stream is not closed here.
	 */
	private static void write(HttpServletRequest request, HttpServletResponse response, boolean bSuccess, String info, String url,
			JSONObject jsonValues) throws IOException {
		JSONObject json = new JSONObject();
		// If a put fails, the stack trace is printed and the object is still written with whatever
		// fields were put before the failure.
		try {
			if (jsonValues != null) {
				Iterator it = jsonValues.keys();
				while (it.hasNext()) {
					String key = (String) it.next();
					json.put(key, jsonValues.get(key));
				}
			}
			json.put("success", bSuccess);
			json.put("infokey", info == null ? "" : info);
			json.put("info", getInfo(request, response, info));
			json.put("url", url == null ? "" : url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		WebUtil.setResponseNocache(response);
		response.setContentType("application/json;charset=UTF-8");
		response.getOutputStream().write(json.toString().getBytes("UTF-8"));
	}
}
