package dorvetix.ajax.action;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.i18n.Resource;
import dorvetix.i18n.ResourceManager;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * Ajax type getresource: the texts of the keys named in "keys" (separated by , or ;) in the
 * language of the session, before sign-in of the lang parameter or the browser. The answer has
 * each key with its text, and "lang".
 */
public class GetResource {
	/**
	 * The language is taken from the session's resource first, then from the lang parameter or the
	 * browser's Accept-Language header, then from the default resource. The request fails only
	 * when all three give nothing.
	 */
	public static void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Resource res = null;
		MailSession ms = WebUtil.getms(request, response, false);
		if (ms != null) {
			res = ms.resource;
		}
		if (res == null && MailMain.i18n_resmgr != null) {
			String lang = request.getParameter("lang");
			if (lang == null || lang.length() == 0) {
				lang = request.getHeader("ACCEPT-LANGUAGE");
			}
			res = MailMain.i18n_resmgr.getDefault(lang);
		}
		if (res == null) {
			res = ResourceManager.m_DefResource;
		}
		if (res == null) {
			AjaxUtil.ajaxFail(request, response, null, null);
			return;
		}
		String keys = WebUtil.getParameter(request, true, "keys");
		// An empty "keys" falls back to the single "key" parameter, so both spellings work.
		if (keys.equals("")) {
			keys = WebUtil.getParameter(request, true, "key");
		}
		Hashtable ht = new Hashtable();
		// For example, "a, b;;c" gives a, b and c, because blank pieces are skipped after
		// trimming.
		String[] ks = keys.split("[,;]");
		for (int i = 0; i < ks.length; i++) {
			String k = ks[i].trim();
			if (!k.equals("")) {
				ht.put(k, res.getString(k));
			}
		}
		// This is put after the requested keys, so a key named "lang" is always answered with the
		// resource's key.
		ht.put("lang", res.m_Key);
		AjaxUtil.ajaxSuccess(request, response, null, null, ht);
	}
}
