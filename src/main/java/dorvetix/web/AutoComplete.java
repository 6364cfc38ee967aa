package dorvetix.web;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.ajax.util.AjaxUtil;

/**
 * Completion of a recipient being typed (MailMain type "ac"): the entries of the address search
 * database matching "key" (name or address), with the system users when the configuration
 * allows. Answers {"items":[{"address":...,...}]}.
 */
public class AutoComplete {
	public static void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		String key = WebUtil.getParameter(request, true, "key");
		if (key == null || key.equals("")) {
			// "q" is taken when "key" is missing or empty.
			key = WebUtil.getParameter(request, true, "q");
		}
		if (key == null) {
			key = "";
		}
		key = key.trim();
		Hashtable ht = new Hashtable();
		// An empty key skips the search.
		if (!key.equals("")) {
			ht = AddressBookSearchDB.search(ms, key, ServerConf.b_WM_ENABLE_USERACCOUNT_AUTOCOMPLETE, true);
		}
		// "items" is always in the answer, even when the search returned nothing.
		if (!ht.containsKey("items")) {
			ht.put("items", new java.util.ArrayList());
		}
		AjaxUtil.ajaxSuccess(request, response, "", "", ht);
	}
}
