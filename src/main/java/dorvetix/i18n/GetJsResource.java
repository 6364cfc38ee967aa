/*
 * Answers the browser scripts' request for their strings. It picks one language resource, copies
 * every key beginning with "js." into a JSON object, and sends that object with the chosen
 * language key. The session's resource is used first. Without it, the lang parameter is used, or
 * failing that the Accept-Language header, resolved through ResourceManager.getDefault.
 */
package dorvetix.i18n;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * Ajax type getjsresource: sends the strings the browser scripts use (the keys starting with
 * "js.") of the session's language, or before login of the lang parameter / browser language,
 * under "jsresource".
 */
public class GetJsResource {
	public static void get(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Resource res = null;
		MailSession ms = WebUtil.getms(request, response);
		if (ms != null) {
			res = ms.resource;
		}
		// This branch also covers a session whose resource is null.
		if (res == null && MailMain.i18n_resmgr != null) {
			String lang = request.getParameter("lang");
			if (lang == null || lang.length() == 0) {
				lang = request.getHeader("ACCEPT-LANGUAGE");
			}
			// getDefault falls back to the default language for any unknown or empty lang, so res
			// stays null only when no manager is loaded.
			res = MailMain.i18n_resmgr.getDefault(lang);
		}
		if (res == null) {
			AjaxUtil.ajaxFail(request, response, null, null);
			return;
		}
		try {
			JSONObject jo = new JSONObject();
			for (Enumeration en = res.keys(); en.hasMoreElements();) {
				String key = (String) en.nextElement();
				// Only script keys are sent. For example, js.confirm would go out, while
				// info.nologin stays on the server.
				if (key.startsWith("js.")) {
					jo.put(key, res.getString(key));
				}
			}
			Hashtable hsValues = new Hashtable();
			// lang tells the script which language was actually chosen. For example, it is en when
			// the browser asked for en-US and only en exists.
			hsValues.put("lang", res.m_Key);
			hsValues.put("jsresource", jo);
			AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		} catch (JSONException e) {
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
}
