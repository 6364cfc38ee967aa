/*
 * Every entry point first gets the session through session, which sends the info.nologin reply
 * itself. openList then uses listtype and bwtype to choose which BWAddressList to open and whether
 * this session may open it, returning null to refuse. save, del and addFromMailAddress change a
 * list in memory and persist it. list, getUserBWList_ajax and getSysBWList_ajax serialize a list
 * through toJSON and writeList. reply sends each outcome either as an ajax result or as an info
 * page, chosen by bAjax. The two upload methods hand the request to EditFilter.uploadConfFile with
 * a fixed target file.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.util.BWAddress;
import dorvetix.util.BWAddressList;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * Black and white lists of addresses (BWAddressList): a user's own lists, and, for the system
 * administrator, the domain and system lists and the anti-spam lists (spam sources, credible
 * and doubtful receiving domains, RBL scores, ...).
 * Parameters: listtype (blacklist, whitelist, sendblacklist; for the anti-spam lists the list
 * name: spamsource, spamwhitesource, doubtrdomain, crediblerdomain, rblscore, contentrblscore,
 * fdrdmatch), bwtype (personal, domain, system), domain, and the entry: ip, address,
 * domainname, network_ip, network_netmask, score, dnstype, subtest, pcre, contentrbltype, desc;
 * ids to delete: id (one or more).
 */
public class EditBWAddress
{
	/**
	 * Each of these names opens only for a postmaster root and is initialised with no domain and
	 * no user.
	 */
	private static final String[] SPAM_LISTS = { "spamsource", "spamwhitesource", "viruswhitesource", "doubtrdomain",
			"crediblerdomain", "rblscore", "contentrblscore", "fdrdmatch" };

	private static boolean isSpamList(String s)
	{
		for (int i = 0; i < SPAM_LISTS.length; i++)
			if (SPAM_LISTS[i].equals(s)) return true;
		return false;
	}

	/**
	 * Values are decoded and trimmed, so a value made only of spaces becomes "" and callers treat
	 * it as missing.
	 */
	private static String param(HttpServletRequest request, String name)
	{
		String s = request.getParameter(name);
		if (s == null) return null;
		return Util.formatRequest(s, MailMain.s_os, SysConts.New_InCharSet).trim();
	}

	/** the list the request names, or null when the session may not touch it */
	private static BWAddressList openList(MailSession ms, HttpServletRequest request)
	{
		String listtype = param(request, "listtype");
		String bwtype = param(request, "bwtype");
		// A missing listtype means blacklist, and a missing bwtype means personal.
		if (listtype == null || listtype.length() == 0) listtype = "blacklist";
		if (bwtype == null || bwtype.length() == 0) bwtype = "personal";
		if (isSpamList(listtype))
		{
			if (ms.userinfo.isPostmasterRoot() == false) return null;
			BWAddressList bwl = new BWAddressList(listtype);
			bwl.init(listtype, null, null);
			return bwl;
		}
		// Any other listtype is refused, so only these three names reach the personal, domain and
		// system branches.
		if (!listtype.equals("blacklist") && !listtype.equals("whitelist") && !listtype.equals("sendblacklist"))
			return null;
		BWAddressList bwl = new BWAddressList(listtype);
		if (bwtype.equals("personal"))
		{
			// A personal list needs no admin right and is always bound to the session user's own
			// domain and uid, never to a request parameter.
			bwl.init("personal", ms.userinfo.domain, ms.userinfo.getUid());
		}
		else
		{
			if (ms.userinfo.isPostmasterRoot() == false) return null;
			if (bwtype.equals("domain"))
			{
				String domain = param(request, "domain");
				// The domain must be non-empty and pass dirSafe; otherwise the caller reports
				// info.noright.
				if (domain == null || domain.length() == 0 || Util.dirSafe(domain) == false) return null;
				bwl.init("domain", domain, null);
			}
			else
			{
				// Any bwtype other than personal or domain, including an unknown value, opens the
				// system list.
				bwl.init("system", null, null);
			}
		}
		return bwl;
	}

	/**
	 * Returns null after the reply has been sent, so callers only need to return.
	 */
	private static MailSession session(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			reply(bAjax, null, request, response, false, "info.nologin");
			return null;
		}
		return ms;
	}

	private static void reply(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response,
			boolean bOk, String info) throws ServletException, IOException
	{
		if (bAjax)
		{
			if (bOk)
				AjaxUtil.ajaxSuccess(request, response, info, null);
			else
				AjaxUtil.ajaxFail(request, response, info, null);
		}
		else
		{
			// On the page path ms may be null when called from session, and gotoInfo receives it
			// as is.
			XInfo.gotoInfo(ms, request, response, info, null, 0);
		}
	}

	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The form post uses the page reply path.
		save(false, request, response);
	}

	/** adds an entry (or changes the entry of that id) */
	public static void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = session(bAjax, request, response);
		if (ms == null) return;
		BWAddressList bwl = openList(ms, request);
		if (bwl == null)
		{
			reply(bAjax, ms, request, response, false, "info.noright");
			return;
		}
		// Each pair is an addrtype and the request parameter that carries its value. The domain
		// value is read from "domainname", because "domain" already names the list's domain in
		// openList.
		String[][] kinds = { { "ip", "ip" }, { "address", "address" }, { "domain", "domainname" }, { "network", "network_ip" } };
		String id = param(request, "id");
		// With an id, that entry is edited. An unknown id leaves old null, so the request behaves
		// like an add.
		BWAddress old = (id == null || id.length() == 0) ? null : bwl.findAddress(id, "id");
		boolean bAdded = false;
		for (int i = 0; i < kinds.length; i++)
		{
			String value = param(request, kinds[i][1]);
			if (value == null || value.length() == 0) continue;
			BWAddress addr = old;
			// Without an id, an existing entry of the same type and value is reused, so re-adding
			// an ip, address or domain updates it. Network entries are never looked up and are
			// always added as new.
			if (addr == null) addr = kinds[i][0].equals("network") ? null : bwl.findAddress(value, kinds[i][0]);
			if (addr == null)
			{
				addr = new BWAddress();
				addr.id = Util.getSNO();
				bwl.alBWList.add(addr);
			}
			// When editing by id, addrtype is set from the first non-empty kind, so an entry can
			// change its type.
			addr.addrtype = kinds[i][0];
			if (kinds[i][0].equals("ip")) addr.ip = value;
			else if (kinds[i][0].equals("address")) addr.address = value;
			else if (kinds[i][0].equals("domain")) addr.domain = value;
			else
			{
				addr.network_ip = value;
				addr.network_netmask = param(request, "network_netmask");
			}
			// These optional fields apply to each touched entry. An absent parameter keeps the old
			// value, while a present one overwrites it; score is converted through
			// getFloat4String.
			String s = param(request, "score");
			if (s != null) addr.score = Util.getFloat4String(s);
			s = param(request, "dnstype");
			if (s != null) addr.dnstype = s;
			s = param(request, "subtest");
			if (s != null) addr.subtest = s;
			s = param(request, "pcre");
			if (s != null) addr.pcre = s;
			s = param(request, "contentrbltype");
			if (s != null) addr.contentrbltype = s;
			s = param(request, "desc");
			if (s != null) addr.desc = s;
			bAdded = true;
			// An edit by id stops after the first kind. In add mode, every non-empty kind adds or
			// updates its own entry, so giving both ip and address yields two entries.
			if (old != null) break;
		}
		// When no value was given at all, the list is not saved and info.sefail is sent.
		if (!bAdded)
		{
			reply(bAjax, ms, request, response, false, "info.sefail");
			return;
		}
		bwl.save();
		reply(bAjax, ms, request, response, true, "info.sesuccess");
	}

	/** removes the entries of the given ids (id, one or more) or, with all=true, every entry */
	public static void del(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = session(bAjax, request, response);
		if (ms == null) return;
		BWAddressList bwl = openList(ms, request);
		if (bwl == null)
		{
			reply(bAjax, ms, request, response, false, "info.noright");
			return;
		}
		// "all" is read without decoding. Otherwise the raw id values are passed on, and success
		// is reported whatever they matched.
		if (Util.getBool4String(request.getParameter("all")))
			bwl.deleteAll();
		else
			bwl.deleteIds(request.getParameterValues("id"));
		reply(bAjax, ms, request, response, true, "info.sesuccess");
	}

	/** the senders of the chosen mails (mbtype, msgid...) go to the user's black list (bBlack) or white list */
	public static void addFromMailAddress(HttpServletRequest request, HttpServletResponse response, boolean bBlack)
			throws ServletException, IOException
	{
		MailSession ms = session(false, request, response);
		if (ms == null) return;
		String mbtype = request.getParameter("mbtype");
		String[] msgnums = request.getParameterValues("msgid");
		// mbtype must pass dirSafe, and at least one msgid must be given.
		if (mbtype == null || Util.dirSafe(mbtype) == false || msgnums == null || msgnums.length == 0)
		{
			reply(false, ms, request, response, false, "info.sefail");
			return;
		}
		MailIndex mi = IndexUtil.getMailIndex(ms.userinfo, mbtype, MailIndex.MailType_NORMAL);
		if (mi == null)
		{
			reply(false, ms, request, response, false, "info.sefail");
			return;
		}
		BWAddressList bwl = new BWAddressList(bBlack ? "blacklist" : "whitelist");
		bwl.init("personal", ms.userinfo.domain, ms.userinfo.getUid());
		for (int i = 0; i < msgnums.length; i++)
		{
			// Unknown ids and senders that cannot be parsed are skipped without notice.
			IndexItem ii = mi.getItem(msgnums[i]);
			if (ii == null) continue;
			FullMailAddress fma = MailCoder.ParseMailFullAddress(ii.m_sFrom);
			if (fma == null || fma.m_sAddress == null) continue;
			// A sender already on the list is not added again. This also holds within one request,
			// because each new entry is added before the next lookup.
			if (bwl.findAddress(fma.m_sAddress, "address") != null) continue;
			BWAddress addr = new BWAddress();
			addr.addrtype = "address";
			addr.address = fma.m_sAddress;
			addr.id = Util.getSNO();
			bwl.alBWList.add(addr);
		}
		// The list is saved and success is reported even when no sender was added.
		bwl.save();
		reply(false, ms, request, response, true, "info.sesuccess");
	}

	private static JSONArray toJSON(BWAddressList bwl) throws Exception
	{
		JSONArray ja = new JSONArray();
		for (int i = 0; i < bwl.alBWList.size(); i++)
		{
			BWAddress a = (BWAddress) bwl.alBWList.get(i);
			JSONObject jo = new JSONObject();
			jo.put("id", a.id);
			jo.put("addrtype", a.addrtype);
			String v = a.addrtype.equals("ip") ? a.ip : a.addrtype.equals("address") ? a.address
					: a.addrtype.equals("domain") ? a.domain : a.network_ip + "/" + a.network_netmask;
			jo.put("value", v);
			jo.put("score", a.score);
			jo.put("desc", a.desc == null ? "" : a.desc);
			ja.put(jo);
		}
		return ja;
	}

	private static void writeList(HttpServletRequest request, HttpServletResponse response, BWAddressList bwl)
			throws ServletException, IOException
	{
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("ret_code", 0);
			JSONArray ja = toJSON(bwl);
			// total is the count of every entry, since the whole list is sent with no paging.
			jo.put("total", ja.length());
			jo.put("bwlist", ja);
			response.getWriter().write(jo.toString());
		}
		catch (Exception e)
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
		}
	}

	/** the user's own list (listtype) */
	public static void getUserBWList_ajax(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = session(true, request, response);
		if (ms == null) return;
		String listtype = param(request, "listtype");
		// Any other listtype, including a missing one, falls back to blacklist. Unlike openList,
		// this path never reaches a domain or system list.
		if (!"whitelist".equals(listtype) && !"sendblacklist".equals(listtype)) listtype = "blacklist";
		BWAddressList bwl = new BWAddressList(listtype);
		bwl.init("personal", ms.userinfo.domain, ms.userinfo.getUid());
		writeList(request, response, bwl);
	}

	/** a system or domain list (listtype, bwtype, domain), for the administrator */
	public static void getSysBWList_ajax(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// Goes through openList, so the same rights rules apply, and a personal list can be read
		// here too.
		list(request, response);
	}

	/** any list the session may see (listtype, bwtype, domain) */
	public static void list(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = session(true, request, response);
		if (ms == null) return;
		BWAddressList bwl = openList(ms, request);
		if (bwl == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return;
		}
		writeList(request, response, bwl);
	}

	public static void uploadFdrdmatchList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// The target file comes from the configured fdrdmatch list path.
		EditFilter.uploadConfFile(request, response, MailMain.s_config.getFdrdmatchListFile());
	}

	public static void uploadWhSourceList(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		EditFilter.uploadConfFile(request, response, MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR
				+ "conf" + SysConts.FILE_SEPARATOR + "spamwhitesourcelist.xml");
	}
}
