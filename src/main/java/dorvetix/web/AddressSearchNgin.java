/*
 * Answers an address search from the composer. After checking the session, it reads the search
 * text, folder and limit. It collects matches from the user's address books first and then from
 * the organization, drops repeated addresses across both sources, and stops adding once the limit
 * is reached. The items and their count go back through AjaxUtil.ajaxSuccess; any exception while
 * building them gives info.ajax.fail.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.addressbook.Address;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;

/**
 * Search of the user's address books and of the organization (AjaxMain type "searchAddress").
 * Parameters: search (the text), fullid (a folder to search in, all books when empty),
 * limit (most answers, 50 by default). Answers {"items":[{"name","email","mobile","fullid","type"}]}
 * with type "addressbook" or "organization".
 */
public class AddressSearchNgin {
	public static void search(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		String search = WebUtil.getParameter(request, true, "search");
		if (search == null || search.equals("")) {
			// Callers may send the text as key instead of search.
			search = WebUtil.getParameter(request, true, "key");
		}
		search = search == null ? "" : search.trim();
		String fullid = WebUtil.getParameter(request, true, "fullid");
		if (fullid == null) {
			fullid = "";
		}
		int iLimit = Util.getInt4String(WebUtil.getParameter(request, true, "limit"));
		if (iLimit <= 0) {
			iLimit = 50;
		}
		JSONArray ja = new JSONArray();
		ArrayList alEmails = new ArrayList();
		try {
			// An empty search still succeeds, with no items and a total of 0.
			if (!search.equals("")) {
				UserAddrBook uab = ms.userinfo.getAddrBook();
				ArrayList al = uab == null ? new ArrayList() : uab.findAddr(search, fullid);
				// ja.length() counts both sources, so with the default limit of 50 and 30 address
				// book matches, at most 20 organization users follow.
				for (int i = 0; i < al.size() && ja.length() < iLimit; i++) {
					Address addr = (Address) al.get(i);
					// Addresses are compared lowercased, so the same mailbox in another case, or
					// in both sources, appears only once.
					String strKey = Util.getCleanAddress(addr.EmailAddress).toLowerCase();
					if (alEmails.contains(strKey)) {
						continue;
					}
					alEmails.add(strKey);
					JSONObject jo = new JSONObject();
					jo.put("name", addr.Name);
					jo.put("email", addr.EmailAddress);
					jo.put("mobile", addr.Mobile);
					jo.put("fullid", addr.getFullId());
					jo.put("type", "addressbook");
					ja.put(jo);
				}
				// The organization is searched only when all books are searched, never when a
				// folder was chosen.
				if (ServerConf.SYSTEM_ENABLE_ORGANIZATION && fullid.equals("")) {
					List lOrg = OrgUserList.getOrgUserList().getSearchUser(search, "");
					for (int i = 0; i < lOrg.size() && ja.length() < iLimit; i++) {
						OrgUser ou = (OrgUser) lOrg.get(i);
						// Users with showFlag off are skipped; the account is lowercased to match
						// the keys taken from the address books.
						if (!ou.showFlag || alEmails.contains(ou.UserAccount.toLowerCase())) {
							continue;
						}
						alEmails.add(ou.UserAccount.toLowerCase());
						UserAccount ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
						JSONObject jo = new JSONObject();
						// The name is the profile's first name when it is set, otherwise the
						// account itself; mobile stays empty without a profile.
						String name = ou.UserAccount;
						String mobile = "";
						if (ua != null && ua.m_UserProfile != null) {
							if (ua.m_UserProfile.first_name != null && !ua.m_UserProfile.first_name.equals("")) {
								name = ua.m_UserProfile.first_name;
							}
							mobile = ua.m_UserProfile.mobile == null ? "" : ua.m_UserProfile.mobile;
						}
						jo.put("name", name);
						jo.put("email", ou.UserAccount);
						jo.put("mobile", mobile);
						jo.put("fullid", ou.DepartmentFullId);
						jo.put("type", "organization");
						ja.put(jo);
					}
				}
			}
			Hashtable hsValues = new Hashtable();
			hsValues.put("items", ja);
			// total is the count after de-duplication and the limit, not the number of matches
			// found.
			hsValues.put("total", new Integer(ja.length()));
			AjaxUtil.ajaxSuccess(request, response, "", "", hsValues);
		}
		catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null);
		}
	}
}
