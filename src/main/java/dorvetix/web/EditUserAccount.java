/*
 * Serves the account requests of the admin and user pages and the two steps of the login page's
 * password retrieval. Most entries take bAjax to choose between an AJAX answer and the info page,
 * start with getSession and read parameters through param. They check rights with canManage, or
 * allow the user's own account through bSelf, and write through UserAccount.saveProfile or
 * makeUserAccount. Afterwards they drop the cached account and notify the cluster. Password
 * retrieval keeps its state in GETPASSWORD_FILE in the user folder: getPassword makes it, and
 * restUserPassword reads and deletes it, both while holding the class lock.
 */
package dorvetix.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.defaultset.UserDefaultSettingService;
import dorvetix.defaultset.UserGroupDefaultSettingService;
import dorvetix.info.XInfo;
import dorvetix.mailindex.MailIndex;
import dorvetix.maildir.MaildirEntry;
import dorvetix.mime.Message;
import dorvetix.search.Engine;
import dorvetix.search.aloneserver.client.SearchClient;
import dorvetix.util.CustomMessage;
import dorvetix.util.MD5;
import dorvetix.util.MessagePhrase;
import dorvetix.util.MessagePhraseList;
import dorvetix.util.Password;
import dorvetix.util.Signature;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;
import dorvetix.webcluster.client.ClusterUserNotify;

/**
 * The user account pages: an admin creates and edits accounts (save), changes settings of many
 * accounts at once (savepatch), sets aliases, resets the used space, rebuilds the search and mail
 * indexes; a user reads what the composer needs (space, message phrases, signatures, the unified
 * signature, stationery themes); and the password retrieval of the login page (getPassword sends
 * a one-time code to the second mail address of the profile, restUserPassword sets a new
 * password with it).
 *
 * System admins and security admins may handle every account, domain admins and organization
 * managers the accounts of their own domain.
 */
public class EditUserAccount
{
	/** file in the user folder holding the pending password retrieval: time\tmd5 of the code */
	public static final String	GETPASSWORD_FILE	= "getpassword.info";

	/**
	 * fail and success differ only on the AJAX path. On the form path both show the key on the
	 * info page with no return link, and ms may be null there.
	 */
	private static void fail(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, String info)
			throws IOException
	{
		if (bAjax)
			AjaxUtil.ajaxFail(request, response, info, null);
		else
			XInfo.gotoInfo(ms, request, response, info, null, 0);
	}

	private static void success(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, String info)
			throws IOException
	{
		if (bAjax)
			AjaxUtil.ajaxSuccess(request, response, info, null);
		else
			XInfo.gotoInfo(ms, request, response, info, null, 0);
	}

	/** The session, or null after answering "not logged in". */
	private static MailSession getSession(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		// An account object is required too, because canManage and the handlers read
		// ms.userinfo.account without checking it for null.
		if (ms == null || ms.userinfo == null || ms.userinfo.account == null)
		{
			fail(bAjax, null, request, response, "info.nologin");
			return null;
		}
		return ms;
	}

	/** May the session's user manage accounts of this domain? */
	static boolean canManage(MailSession ms, String domain)
	{
		UserAccount me = ms.userinfo.account;
		// isUserType receives the sum of the system admin and security admin type constants. A
		// true result allows every domain.
		if (me.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM))
			return true;
		// Domain admins and organization managers pass only for their own domain, compared
		// case-insensitively, and a null domain always fails.
		if (me.isUserType(UserAccount.usertype_DOMAINADMIN) || me.isOrganizationManager())
			return domain != null && domain.equalsIgnoreCase(ms.userinfo.domain);
		return false;
	}

	private static String param(HttpServletRequest request, String name)
	{
		String s = request.getParameter(name);
		if (s == null)
			return null;
		return Util.formatRequest(s, MailMain.s_os, SysConts.New_InCharSet);
	}

	private static String[] splitAccount(String account)
	{
		if (account == null)
			return null;
		account = account.trim().toLowerCase();
		int iAt = account.lastIndexOf('@');
		if (iAt <= 0 || iAt == account.length() - 1)
			return null;
		return new String[] { account.substring(0, iAt), account.substring(iAt + 1) };
	}

	/** The account named by "useraccount", or "username" and "domain" of the request. */
	private static String[] getAccountParam(HttpServletRequest request)
	{
		// useraccount wins over the separate fields. username and domain are used only when both
		// are non-blank, and they are then trimmed and lower-cased the same way.
		String[] ud = splitAccount(param(request, "useraccount"));
		if (ud != null)
			return ud;
		String u = param(request, "username");
		String d = param(request, "domain");
		if (u == null || d == null || u.trim().equals("") || d.trim().equals(""))
			return null;
		return new String[] { u.trim().toLowerCase(), d.trim().toLowerCase() };
	}

	/**
	 * With an auth module, MailMain.s_auth builds the user info. Otherwise a bare UserInfo gets
	 * uid, domain and the account from UserAccountAdmin, which may be null, so callers check
	 * ui.account.
	 */
	private static UserInfo getUserInfo(String user, String domain)
	{
		if (MailMain.s_auth != null)
			return MailMain.s_auth.createUserInfo(user, domain);
		UserInfo ui = new UserInfo();
		ui.setUid(user);
		ui.domain = domain;
		ui.account = UserAccountAdmin.getUserAccount(domain, user);
		return ui;
	}

	private static void log(String sChinese, String sEnglish)
	{
		// Logged under session id 0 with code 12010, using the Chinese or the English text
		// according to the log language setting.
		MailMain.s_log.log("0", 2, 12010, ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ? sChinese : sEnglish);
	}

	/** The checks of the password policy; the message key of the failure, or null. */
	private static String checkPasswordRule(String username, String password)
	{
		// A minimum length of 0 or less turns the length check off. With 8, a 7-character password
		// gets info.passwordlenless before complexity is checked at all.
		if (ServerConf.i_SEC_PASSWORD_MIN_LENGTH > 0 && password.length() < ServerConf.i_SEC_PASSWORD_MIN_LENGTH)
			return "info.passwordlenless";
		// The complexity check runs only when the complex-password switch is on, and the password
		// passes only when Password.checkComplexity returns 0.
		if (ServerConf.b_SEC_NEED_COMPLEX_PASSWORD && Password.checkComplexity(username, password, ServerConf.i_SEC_PASSWORD_MIN_LENGTH) != 0)
			return "info.passwordnotcomplex";
		return null;
	}

	/* ------------------------------------------------------------------ account edit */

	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		save(false, request, response);
	}

	/**
	 * Creates (subtype "new") or updates an account from the user form: the fields that
	 * UserAjax.findByName gives out (username, domain, first_name, password, usertype, limits in MB,
	 * the module settings, the profile fields). A field not sent keeps its value.
	 */
	public static void save(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = getSession(bAjax, request, response);
		if (ms == null)
			return;
		String username = param(request, "username");
		String domain = param(request, "domain");
		if (username == null || domain == null || username.trim().equals("") || domain.trim().equals(""))
		{
			fail(bAjax, ms, request, response, "info.paramerror");
			return;
		}
		// Names are trimmed and lower-cased before the rights check and the lookup, so Bob and bob
		// name the same account.
		username = username.trim().toLowerCase();
		domain = domain.trim().toLowerCase();
		if (!canManage(ms, domain))
		{
			fail(bAjax, ms, request, response, "info.notright");
			return;
		}
		// the form says "subtype=new"; the AJAX page creates through type addUser
		boolean bNew = "new".equals(param(request, "subtype")) || "addUser".equals(request.getParameter("type"));
		UserAccount ua;
		if (bNew)
		{
			// A new name must start with a letter or digit and may then hold only letters, digits,
			// dots, underscores and hyphens. existUser is asked again in the answer to choose
			// between info.userexist and info.paramerror.
			if (!username.matches("[a-z0-9][a-z0-9._\\-]*") || UserAccount.existUser(username, domain))
			{
				fail(bAjax, ms, request, response, UserAccount.existUser(username, domain) ? "info.userexist" : "info.paramerror");
				return;
			}
			// A new account starts as an enabled ordinary user with every protocol switched on.
			// The user default settings are applied over that, and setValue then lets the form
			// values override both.
			ua = new UserAccount();
			ua.username = username;
			ua.m_domain = domain;
			ua.usertype = UserAccount.usertype_USER;
			ua.m_UserProfile = new UserProfile(username, domain);
			ua.m_UserModule = new UserModule(username, domain);
			ua.enable = "true";
			ua.enable_smtp = "true";
			ua.enable_pop3 = "true";
			ua.enable_imap4 = "true";
			ua.enable_webaccess = "true";
			UserDefaultSettingService.setDefaultSetting(ua, UserDefaultSettingService.getUserDefaultSettingService().getAttributes());
		}
		else
		{
			ua = UserAccountAdmin.getUserAccount(domain, username);
			if (ua == null)
			{
				fail(bAjax, ms, request, response, "info.usernotexist");
				return;
			}
		}
		String password = param(request, "password");
		// Only a new account needs a password. On an update, a missing or empty password keeps the
		// old one.
		if (bNew && (password == null || password.equals("")))
		{
			fail(bAjax, ms, request, response, "info.passwordlenless");
			return;
		}
		// On an update the policy is checked only when the password differs from the stored one,
		// so resending the current password passes even if it no longer meets the rules.
		if (password != null && !password.equals("") && (bNew || !ua.isSamePassword(password)))
		{
			String sRule = checkPasswordRule(username, password);
			if (sRule != null)
			{
				fail(bAjax, ms, request, response, sRule);
				return;
			}
			// encodetype is used only together with a new password, and it is set just before
			// setPassword_sys.
			String encodetype = param(request, "encodetype");
			if (encodetype != null && !encodetype.equals(""))
				ua.m_EncodingType = encodetype;
			ua.setPassword_sys(password);
		}
		setValue(request, ms, ua);
		ua.ModifyTime = new Date();

		// The alias goes into the shared AliasList before the account is stored. AliasList.save
		// runs only after a successful save, further down.
		String sAliasInfo = setAlias(ua, bNew);
		if (sAliasInfo != null)
		{
			fail(bAjax, ms, request, response, sAliasInfo);
			return;
		}
		try
		{
			int iRet;
			String errStr;
			if (bNew)
			{
				// makeUserAccount's result indexes this table: 0 is success, and 2 gives
				// info.userexist. A result outside 0 to 8, or an empty entry, is answered as
				// info.sufail.
				String[] errStrAry = { "", "info.moresize", "info.userexist", "info.sufail", "info.moreusers", "info.moregroupusers",
						"info.morefmsize", "info.morefmuploadsize", "info.morewmmaxattachmentsize" };
				iRet = ua.makeUserAccount(ms.resource);
				errStr = iRet >= 0 && iRet < errStrAry.length ? errStrAry[iRet] : "info.sufail";
			}
			else
			{
				// saveProfile uses its own table, where 2 is info.sufail and index 5 is empty.
				// Both are answered as info.sufail.
				String[] errStrAry = { "", "info.moresize", "info.sufail", "info.moreusers", "info.moregroupusers", "",
						"info.morefmsize", "info.morefmuploadsize", "info.morewmmaxattachmentsize" };
				iRet = ua.saveProfile(false, false);
				errStr = iRet >= 0 && iRet < errStrAry.length ? errStrAry[iRet] : "info.sufail";
			}
			if (iRet != 0)
			{
				fail(bAjax, ms, request, response, errStr.equals("") ? "info.sufail" : errStr);
				return;
			}
			AliasList.getAliasList().save();
			// The cached account is dropped so the next read loads the stored one, and the other
			// cluster nodes are told whether it was added or updated.
			UserAccountAdmin.removeUserAccount_cache(username + "@" + domain);
			ClusterUserNotify.notify(username + "@" + domain, bNew ? ClusterUserNotify.ActionType_add : ClusterUserNotify.ActionType_update);
			log((bNew ? "增加用户(" : "修改用户(") + username + "@" + domain + ")", (bNew ? "add user(" : "update user(") + username + "@"
					+ domain + ")");
			success(bAjax, ms, request, response, "info.susuccess");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fail(bAjax, ms, request, response, "info.sufail");
		}
	}

	/** The settings of the form that are sent; only system admins may change the user type. */
	private static void setValue(HttpServletRequest request, MailSession ms, UserAccount ua)
	{
		// hs holds every sent value, trimmed, including empty ones, so profile text fields can be
		// cleared. hsSettings holds only non-empty values, for the group defaults and the on/off
		// switches.
		Hashtable hs = new Hashtable();
		// the settings: an empty field keeps the current value (it would read as 0 or "")
		Hashtable hsSettings = new Hashtable();
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			// These four never reach either table. The password is handled in save, and username
			// and domain pick the account.
			if (name.equals("password") || name.equals("username") || name.equals("domain") || name.equals("type"))
				continue;
			String value = param(request, name);
			if (value == null)
				continue;
			hs.put(name, value.trim());
			if (!value.trim().equals(""))
				hsSettings.put(name, value.trim());
		}
		// Every non-empty sent value, whatever its name, goes to
		// UserGroupDefaultSettingService.setDefaultSetting first. The lines below then set the
		// named fields directly.
		UserGroupDefaultSettingService.setDefaultSetting(ua, hsSettings);
		// usertype stays in hs only when it is non-empty, so the check at the end never sees an
		// empty type.
		hs.remove("usertype");
		if (hsSettings.get("usertype") != null)
			hs.put("usertype", hsSettings.get("usertype"));
		String s;
		if ((s = (String) hs.get("first_name")) != null)
			ua.m_UserProfile.first_name = s;
		if ((s = (String) hs.get("sendmms_freq")) != null)
			ua.m_UserModule.sendmms_freq = s;
		// Number fields skip empty values so they are not read as 0. Text fields such as
		// first_name take an empty value and are cleared by it.
		if ((s = (String) hs.get("clean_mail_interval_send")) != null && !s.equals(""))
			ua.m_UserModule.clean_mail_interval_send = Util.getInt4String(s);
		// The switches are read from hsSettings, so a field sent empty leaves the switch as it
		// was, and Util.getBool4String turns the text into the flag.
		if ((s = (String) hsSettings.get("enable_multipop")) != null)
			ua.m_UserModule.enable_multipop = Util.getBool4String(s);
		if ((s = (String) hsSettings.get("disable_bulletin")) != null)
			ua.m_UserModule.disable_bulletin = Util.getBool4String(s);
		if ((s = (String) hsSettings.get("enable_groupsend")) != null)
			ua.m_UserModule.enable_groupsend = Util.getBool4String(s);
		if ((s = (String) hsSettings.get("composer_disable")) != null)
			ua.m_UserModule.composer_disable = Util.getBool4String(s);
		if ((s = (String) hsSettings.get("disable_fy")) != null)
			ua.m_UserModule.disable_fy = Util.getBool4String(s);
		if ((s = (String) hs.get("only_pop3_days")) != null && !s.equals(""))
			ua.m_UserModule.only_pop3_days = Util.getInt4String(s);
		if ((s = (String) hs.get("pop3_only_rcvfromtime")) != null)
			ua.m_UserModule.pop3_only_rcvfromtime = s;
		if ((s = (String) hs.get("sec_class")) != null)
			ua.m_UserModule.sec_class = s;
		// The alias is stored lower-case, and save then registers it through setAlias.
		if ((s = (String) hs.get("alias")) != null)
			ua.m_UserModule.alias = s.toLowerCase();
		UserProfile p = ua.m_UserProfile;
		if ((s = (String) hs.get("telephone")) != null)
			p.telephone = s;
		if ((s = (String) hs.get("mobile")) != null)
			p.mobile = s;
		if ((s = (String) hs.get("fax")) != null)
			p.fax = s;
		if ((s = (String) hs.get("postalcode")) != null)
			p.postalcode = s;
		if ((s = (String) hs.get("country")) != null)
			p.country = s;
		if ((s = (String) hs.get("state_province")) != null)
			p.state_province = s;
		if ((s = (String) hs.get("city")) != null)
			p.city = s;
		if ((s = (String) hs.get("organization")) != null)
			p.organization = s;
		if ((s = (String) hs.get("department")) != null)
			p.department = s;
		if ((s = (String) hs.get("position")) != null)
			p.position = s;
		if ((s = (String) hs.get("address")) != null)
			p.address = s;
		if ((s = (String) hs.get("sec_email")) != null)
			p.sec_email = s;
		if ((s = (String) hs.get("sortno")) != null && !s.equals(""))
			p.iSortno = Util.getInt4String(s);
		// Only system admins change the user type. For anyone else a sent usertype is ignored
		// without an error.
		if ((s = (String) hs.get("usertype")) != null && !s.equals("") && ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
			ua.usertype = s;
	}

	/** Registers the account's alias; the message key when the alias belongs to another, or null. */
	private static String setAlias(UserAccount ua, boolean bNew)
	{
		AliasList al = AliasList.getAliasList();
		// A blank alias removes the account's TYPE_ALIAS entries and counts as success.
		String alias = ua.m_UserModule.alias == null ? "" : ua.m_UserModule.alias.trim();
		if (alias.equals(""))
		{
			al.clearAliasbyUseraccount(ua.getEmailAddress(), Alias.TYPE_ALIAS);
			return null;
		}
		String owner = al.getUseraccount(alias);
		// An alias owned by another address is refused, and so is one that
		// UserAccount.testExist(alias, true) finds. An account keeping its own alias passes the
		// first check.
		if (owner != null && !owner.equals(ua.getEmailAddress()))
			return "info.aliasexist";
		if (UserAccount.testExist(alias, true))
			return "info.aliasexist";
		// The account's old TYPE_ALIAS entries are cleared before the new one is put, so changing
		// the alias replaces the entry rather than adding a second one.
		al.clearAliasbyUseraccount(ua.getEmailAddress(), Alias.TYPE_ALIAS);
		al.putAlias(alias, ua.getEmailAddress(), Alias.TYPE_ALIAS);
		return null;
	}

	/** Writes {"exist":true|false} for "username" at "domain". */
	public static void CheckUsernameExist(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = getSession(true, request, response);
		if (ms == null)
			return;
		String[] ud = getAccountParam(request);
		// The address counts as taken when the account exists or testExist finds it. A request
		// naming no account answers exist false.
		boolean bExist = ud != null && (UserAccount.existUser(ud[0], ud[1]) || UserAccount.testExist(ud[0] + "@" + ud[1], false));
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("ret_code", 0);
			jo.put("exist", bExist);
		}
		catch (Exception e)
		{
		}
		// Written directly as JSON with ret_code 0 rather than through AjaxUtil.
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(jo.toString());
	}

	/**
	 * The settings sent (non-empty ones) are given to every account of "useraccounts" (separated
	 * by ";" or ","), or to every account of "domain" when "alluser" is true.
	 */
	public static void savepatch(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = getSession(bAjax, request, response);
		if (ms == null)
			return;
		Hashtable hs = new Hashtable();
		Enumeration names = request.getParameterNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			// These parameters choose the accounts or belong to the request itself, so they are
			// never applied as settings. A password or alias therefore cannot be set in bulk.
			if (name.equals("useraccounts") || name.equals("domain") || name.equals("alluser") || name.equals("type")
					|| name.equals("intertype") || name.equals("password") || name.equals("alias"))
				continue;
			String value = param(request, name);
			if (value != null && !value.trim().equals(""))
				hs.put(name, value.trim());
		}
		ArrayList alAccounts = new ArrayList();
		String domain = param(request, "domain");
		// With alluser=true and a domain, the accounts are the subfolders of that domain under the
		// first mail directory only. Otherwise useraccounts is split on ; or , and any entry that
		// splitAccount rejects is dropped.
		if ("true".equals(param(request, "alluser")) && domain != null && !domain.trim().equals(""))
		{
			domain = domain.trim().toLowerCase();
			File[] fs = new File(MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR + domain).listFiles();
			for (int i = 0; fs != null && i < fs.length; i++)
			{
				if (fs[i].isDirectory())
					alAccounts.add(new String[] { fs[i].getName(), domain });
			}
		}
		else
		{
			String s = param(request, "useraccounts");
			String[] ss = s == null ? new String[0] : s.split("[;,]");
			for (int i = 0; i < ss.length; i++)
			{
				String[] ud = splitAccount(ss[i]);
				if (ud != null)
					alAccounts.add(ud);
			}
		}
		int iFail = 0;
		for (int i = 0; i < alAccounts.size(); i++)
		{
			String[] ud = (String[]) alAccounts.get(i);
			// Each account is checked on its own. One outside the admin's domains, or a system
			// user, counts as failed, and the rest are still changed.
			if (!canManage(ms, ud[1]) || UserAccount.isSystemUser(ud[1], ud[0]))
			{
				iFail++;
				continue;
			}
			try
			{
				UserAccount ua = UserAccountAdmin.getUserAccount(ud[1], ud[0]);
				if (ua == null)
				{
					iFail++;
					continue;
				}
				UserGroupDefaultSettingService.setDefaultSetting(ua, hs);
				ua.ModifyTime = new Date();
				// A non-zero saveProfile result counts as a failure. The cache is dropped and the
				// cluster notified in either case.
				if (ua.saveProfile(false, false) != 0)
					iFail++;
				UserAccountAdmin.removeUserAccount_cache(ud[0] + "@" + ud[1]);
				ClusterUserNotify.notify(ud[0] + "@" + ud[1], ClusterUserNotify.ActionType_update);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				iFail++;
			}
		}
		log("批量修改用户设置:" + alAccounts.size() + "个,失败" + iFail, "patch update of " + alAccounts.size() + " users, " + iFail + " failed");
		// A single failure makes the whole request answer info.sufail, even though the other
		// accounts were saved.
		if (iFail > 0)
			fail(bAjax, ms, request, response, "info.sufail");
		else
			success(bAjax, ms, request, response, "info.susuccess");
	}

	/** Sets the alias ("alias") of an account: its admin, or the user when enable_editalias allows it. */
	public static void savealiassetting(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = getSession(bAjax, request, response);
		if (ms == null)
			return;
		String[] ud = getAccountParam(request);
		// Without an account in the request, the user's own account is meant.
		if (ud == null)
			ud = new String[] { ms.userinfo.getUid(), ms.userinfo.domain };
		boolean bSelf = ud[0].equalsIgnoreCase(ms.userinfo.getUid()) && ud[1].equalsIgnoreCase(ms.userinfo.domain);
		// Admins of the domain may always set the alias. A user may set their own alias only when
		// their own enable_editalias is on.
		if (!canManage(ms, ud[1]) && !(bSelf && ms.userinfo.account.m_UserModule.enable_editalias))
		{
			fail(bAjax, ms, request, response, "info.notright");
			return;
		}
		UserAccount ua = UserAccountAdmin.getUserAccount(ud[1], ud[0]);
		if (ua == null)
		{
			fail(bAjax, ms, request, response, "info.usernotexist");
			return;
		}
		String alias = param(request, "alias");
		ua.m_UserModule.alias = alias == null ? "" : alias.trim().toLowerCase();
		// The class lock makes the alias check, the profile save and AliasList.save one step with
		// respect to other alias changes here and to password retrieval, which locks the same
		// class.
		synchronized (EditUserAccount.class)
		{
			String sInfo = setAlias(ua, false);
			if (sInfo != null)
			{
				fail(bAjax, ms, request, response, sInfo);
				return;
			}
			try
			{
				if (ua.saveProfile(false, false) != 0)
				{
					fail(bAjax, ms, request, response, "info.sufail");
					return;
				}
				AliasList.getAliasList().save();
				UserAccountAdmin.removeUserAccount_cache(ud[0] + "@" + ud[1]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				fail(bAjax, ms, request, response, "info.sufail");
				return;
			}
		}
		success(bAjax, ms, request, response, "info.sesuccess");
	}

	/* ------------------------------------------------------------------ space and indexes */

	/** Recounts the used space of the account named in the request (or the user's own). */
	public static void resetuserspace(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = getSession(bAjax, request, response);
		if (ms == null)
			return;
		String[] ud = getAccountParam(request);
		if (ud == null)
			ud = new String[] { ms.userinfo.getUid(), ms.userinfo.domain };
		boolean bSelf = ud[0].equalsIgnoreCase(ms.userinfo.getUid()) && ud[1].equalsIgnoreCase(ms.userinfo.domain);
		// Users may recount their own space without admin rights. bSelf compares user and domain
		// case-insensitively.
		if (!bSelf && !canManage(ms, ud[1]))
		{
			fail(bAjax, ms, request, response, "info.notright");
			return;
		}
		// For the user's own account, the session's user info is reset directly. Any other account
		// is loaded through getUserInfo.
		UserInfo ui = bSelf ? ms.userinfo : getUserInfo(ud[0], ud[1]);
		if (ui == null || ui.account == null)
		{
			fail(bAjax, ms, request, response, "info.usernotexist");
			return;
		}
		ui.resetUserSpace();
		success(bAjax, ms, request, response, "info.resetuserspacesuccess");
	}

	/** Recounts the used space of every account; the accounts that failed. */
	public static List<String> iterateResetAllUserSpace()
	{
		List<String> failList = new ArrayList<String>();
		// Walks every mail directory, then its domain folders, then their user folders. With two
		// mail directories, every user folder of every domain in both is visited.
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		for (int u = 0; mdes != null && u < mdes.length; u++)
		{
			File[] fsDomain = new File(mdes[u].m_Path).listFiles();
			for (int i = 0; fsDomain != null && i < fsDomain.length; i++)
			{
				if (!fsDomain[i].isDirectory())
					continue;
				File[] fsUser = fsDomain[i].listFiles();
				for (int j = 0; fsUser != null && j < fsUser.length; j++)
				{
					if (!fsUser[j].isDirectory())
						continue;
					String account = fsUser[j].getName() + "@" + fsDomain[i].getName();
					try
					{
						UserInfo ui = getUserInfo(fsUser[j].getName(), fsDomain[i].getName());
						// Folders without an account are skipped and do not count as failed. Only
						// an exception puts the address in the returned list.
						if (ui == null || ui.account == null)
							continue;
						ui.resetUserSpace();
					}
					catch (Exception e)
					{
						failList.add(account);
					}
				}
			}
		}
		return failList;
	}

	/** Starts the recount of all accounts in the background (system admins). */
	public static void resetAllUserSpace(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = getSession(true, request, response);
		if (ms == null)
			return;
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			fail(true, ms, request, response, "info.notright");
			return;
		}
		// The recount runs in a daemon thread through dorvetix.job.ResetAllUserSpace, so success
		// is answered at once, before any account is recounted, and the JVM does not wait for the
		// thread on exit.
		Thread t = new Thread("ResetAllUserSpace")
		{
			public void run()
			{
				new dorvetix.job.ResetAllUserSpace().run();
			}
		};
		t.setDaemon(true);
		t.start();
		AjaxUtil.ajaxSuccess(request, response, "info.resetuserspacesuccess", null);
	}

	/** Removes the search index of every account (rebuilt as users search); system admins. */
	public static void cleanAllUserIndex(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = getSession(true, request, response);
		if (ms == null)
			return;
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			fail(true, ms, request, response, "info.notright");
			return;
		}
		int iNum = 0;
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		for (int u = 0; mdes != null && u < mdes.length; u++)
		{
			File[] fsDomain = new File(mdes[u].m_Path).listFiles();
			for (int i = 0; fsDomain != null && i < fsDomain.length; i++)
			{
				File[] fsUser = fsDomain[i].isDirectory() ? fsDomain[i].listFiles() : null;
				for (int j = 0; fsUser != null && j < fsUser.length; j++)
				{
					if (!fsUser[j].isDirectory())
						continue;
					// A bare UserInfo with uid and domain is passed to Engine.cleanIndex, and no
					// account is loaded.
					UserInfo ui = new UserInfo();
					ui.setUid(fsUser[j].getName());
					ui.domain = fsDomain[i].getName();
					try
					{
						Engine.cleanIndex(ui);
						// iNum counts only the folders whose index was cleaned without an
						// exception, and that count is logged.
						iNum++;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		log("清除所有用户的搜索索引:" + iNum, "cleaned the search index of " + iNum + " users");
		AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
	}

	/** Rebuilds the search index of the account named in the request. */
	public static void rebuildusersearchindex(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = getSession(bAjax, request, response);
		if (ms == null)
			return;
		String[] ud = getAccountParam(request);
		if (ud == null)
			ud = new String[] { ms.userinfo.getUid(), ms.userinfo.domain };
		boolean bSelf = ud[0].equalsIgnoreCase(ms.userinfo.getUid()) && ud[1].equalsIgnoreCase(ms.userinfo.domain);
		if (!bSelf && !canManage(ms, ud[1]))
		{
			fail(bAjax, ms, request, response, "info.notright");
			return;
		}
		try
		{
			// With a separate search server the rebuild is asked of SearchClient. Otherwise the
			// index is made here, and that call takes the domain first and the user second.
			if (ServerConf.b_alone_search_server)
				SearchClient.rebuildUserSearchIndex(ud[0], ud[1]);
			else
				Engine.makeUserSearchIndex_User(ud[1], ud[0], true, false, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			fail(bAjax, ms, request, response, "info.rebuildusersearchindexfail");
			return;
		}
		success(bAjax, ms, request, response, "info.rebuildusersearchindexsus");
	}

	/** Checks the mail index of every folder of the account against the mail files. */
	public static void fixindex(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = getSession(bAjax, request, response);
		if (ms == null)
			return;
		String[] ud = getAccountParam(request);
		if (ud == null)
			ud = new String[] { ms.userinfo.getUid(), ms.userinfo.domain };
		boolean bSelf = ud[0].equalsIgnoreCase(ms.userinfo.getUid()) && ud[1].equalsIgnoreCase(ms.userinfo.domain);
		if (!bSelf && !canManage(ms, ud[1]))
		{
			fail(bAjax, ms, request, response, "info.notright");
			return;
		}
		String account = ud[0] + "@" + ud[1];
		// The mail folders are the entries under Maildir in the user path from getSuitUserPath.
		File fMaildir = new File(UserAccount.getSuitUserPath(ud[0], ud[1]) + SysConts.FILE_SEPARATOR + "Maildir");
		File[] fs = fMaildir.listFiles();
		int iNum = 0;
		for (int i = 0; fs != null && i < fs.length; i++)
		{
			String name = fs[i].getName();
			// Every subfolder except cur and tmp is treated as a mail folder, and files are
			// skipped.
			if (!fs[i].isDirectory() || name.equals("cur") || name.equals("tmp"))
				continue;
			try
			{
				// The cached index of the folder is removed before getMailIndex reads it again. A
				// folder that throws is only printed, and the others are still handled.
				MailIndex.removeCache(account, name);
				MailIndex.getMailIndex(ms.resource, account, name, fs[i].getAbsolutePath(), null, MailIndex.MailType_NORMAL, false, null,
						true, true);
				iNum++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		log("修复用户(" + account + ")的邮件索引,文件夹:" + iNum, "fixed the mail index of " + account + ", folders: " + iNum);
		success(bAjax, ms, request, response, "info.sesuccess");
	}

	/* ------------------------------------------------------------------ the user's own data */

	/** The user's space: total and used size (bytes), mails, percent used. */
	public static void getUserSpace_ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = getSession(true, request, response);
		if (ms == null)
			return;
		UserSpace us = ms.userinfo.getUserSpace();
		JSONObject jo = new JSONObject();
		try
		{
			// iTotalSize is in KB and is multiplied by 1024 in long to give bytes. A negative
			// total is sent as -1.
			jo.put("totalsize", us.iTotalSize < 0 ? -1 : us.iTotalSize * 1024L);
			jo.put("usedsize", us.iUsedSize_byte);
			jo.put("totalsize_str", us.iTotalSize < 0 ? "-1" : Util.formatbytesString(us.iTotalSize * 1024L));
			jo.put("usedsize_str", Util.formatbytesString(us.iUsedSize_byte));
			jo.put("totalmsg", us.iTotalMsg);
			jo.put("msgnum", us.iMsgNum);
			// Percent is used bytes over total bytes, capped at 100, and 0 without a positive
			// limit. 512 KB used of a 1024 KB limit gives 524288 × 100 / 1048576 = 50.
			jo.put("percent", us.iTotalSize > 0 ? Math.min(100L, us.iUsedSize_byte * 100L / (us.iTotalSize * 1024L)) : 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	/** The user's SMS message phrases (id, topic, content). */
	public static void getMessagePhrase(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = getSession(true, request, response);
		if (ms == null)
			return;
		MessagePhraseList mpl = MessagePhraseAdmin.getMessagePhraseList(ms.userinfo.domain, ms.userinfo.getUid());
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray ja = new JSONArray();
			// A missing phrase list gives an empty phrases array.
			for (int i = 0; mpl != null && i < mpl.alMessagePhrase.size(); i++)
			{
				MessagePhrase mp = (MessagePhrase) mpl.alMessagePhrase.get(i);
				JSONObject j = new JSONObject();
				j.put("id", mp.id);
				j.put("topic", mp.topic);
				j.put("content", mp.content);
				ja.put(j);
			}
			jo.put("phrases", ja);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	/** The names of the user's signatures and the default one. */
	public static void getStrSignature(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = getSession(true, request, response);
		if (ms == null)
			return;
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray ja = new JSONArray();
			if (ms.userinfo.us_signature != null)
			{
				// The names come in the Hashtable's enumeration order, not the order in which the
				// signatures were made.
				Enumeration e = ms.userinfo.us_signature.h_signature.elements();
				while (e.hasMoreElements())
					ja.put(((Signature) e.nextElement()).name);
			}
			jo.put("signatures", ja);
			jo.put("default_signature", ms.userinfo.account.m_UserModule.default_signature);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	/** One signature ("name", or the default one) with its content. */
	public static void getSignature(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = getSession(true, request, response);
		if (ms == null)
			return;
		String name = param(request, "name");
		// No name means the default signature. An unknown name, or no signature store, answers an
		// empty name and content.
		if (name == null || name.equals(""))
			name = ms.userinfo.account.m_UserModule.default_signature;
		Signature s = ms.userinfo.us_signature == null ? null : ms.userinfo.us_signature.find(name);
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("name", s == null ? "" : s.name);
			jo.put("content", s == null ? "" : s.content);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	/**
	 * The unified signature the admin defined (custom message "unifiedsign"), with ^username,
	 * ^domain, ^name, ^mobile, ^telephone, ^department, ^position of the user put in.
	 */
	public static void getUnifiedSign(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = getSession(true, request, response);
		if (ms == null)
			return;
		CustomMessage cm = CustomMessageAdmin.getCustomMessage("unifiedsign");
		String content = cm == null || cm.content == null ? "" : cm.content;
		UserProfile p = ms.userinfo.account.m_UserProfile;
		if (p != null)
		{
			// Placeholders are replaced only when the profile exists. Otherwise the admin's text
			// is sent unchanged.
			content = Util.replace(content, "^username", ms.userinfo.getUid());
			content = Util.replace(content, "^domain", ms.userinfo.domain);
			content = Util.replace(content, "^name", p.first_name);
			content = Util.replace(content, "^mobile", p.mobile);
			content = Util.replace(content, "^telephone", p.telephone);
			content = Util.replace(content, "^department", p.department);
			content = Util.replace(content, "^position", p.position);
		}
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("content", content);
			// enable is true exactly when the resulting text is non-empty.
			jo.put("enable", !content.equals(""));
		}
		catch (Exception e)
		{
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	/** The stationery themes (folders of enterprise/js/kissy/stationery) when stationery is on. */
	public static void getStationeryTheme_ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = getSession(true, request, response);
		if (ms == null)
			return;
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray ja = new JSONArray();
			// Without the stationery switch or a servlet context, no folder is listed and themes
			// is an empty array.
			String sPath = ServerConf.b_WM_ENABLE_STATIONERY && MailMain.application != null ? MailMain.application
					.getRealPath("enterprise/js/kissy/stationery/") : null;
			File[] fs = sPath == null ? null : new File(sPath).listFiles();
			for (int i = 0; fs != null && i < fs.length; i++)
			{
				if (!fs[i].isDirectory())
					continue;
				JSONObject j = new JSONObject();
				j.put("theme", fs[i].getName());
				File fInfo = new File(fs[i], "info.txt");
				String desc = fs[i].getName();
				if (fInfo.exists())
				{
					java.io.FileInputStream fis = new java.io.FileInputStream(fInfo);
					try
					{
						// A theme's info.txt supplies its description, read whole in the file
						// charset and trimmed. Without that file the folder name is used.
						desc = new String(Util.readAll(fis), SysConts.New_FileCharSet).trim();
					}
					finally
					{
						fis.close();
					}
				}
				j.put("desc", desc);
				ja.put(j);
			}
			jo.put("themes", ja);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	/* ------------------------------------------------------------------ password */

	/** The password rules: minimum length and whether it must be complex. */
	public static void getPassComplexityRule(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		// Needs no session, so the login page can show the rules.
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("minlength", ServerConf.i_SEC_PASSWORD_MIN_LENGTH);
			jo.put("needcomplex", ServerConf.b_SEC_NEED_COMPLEX_PASSWORD);
		}
		catch (Exception e)
		{
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	/**
	 * Password retrieval, step 1 (no login): "useraccount" and "sec_email", which must be the
	 * second mail address of the account's profile. A random code goes to that address (custom
	 * message "getpassword", ^code), valid for SEC_GET_USER_PWD_INTERVAL hours; one request per
	 * interval. The answer does not tell whether the account exists.
	 */
	public static void getPassword(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		String[] ud = splitAccount(param(request, "useraccount"));
		String sec_email = param(request, "sec_email");
		if (ud == null || sec_email == null || sec_email.trim().equals(""))
		{
			fail(bAjax, null, request, response, "info.paramerror");
			return;
		}
		UserAccount ua = UserAccountAdmin.getUserAccount(ud[1], ud[0]);
		// A code is made only when the account exists, sec_email matches the profile's address
		// case-insensitively after trimming, and the account is not a system user.
		if (ua != null && ua.m_UserProfile != null && ua.m_UserProfile.sec_email != null
				&& ua.m_UserProfile.sec_email.trim().equalsIgnoreCase(sec_email.trim()) && !UserAccount.isSystemUser(ud[1], ud[0]))
		{
			synchronized (EditUserAccount.class)
			{
				// The record sits in the account's user folder. Its path depends only on user and
				// domain, so step 2 can find it without loading the account.
				File f = new File(UserAccount.getSuitUserPath(ud[0], ud[1]) + SysConts.FILE_SEPARATOR + GETPASSWORD_FILE);
				long[] info = readCodeTime(f);
				// A new code goes out only when there is no record or the last one is older than
				// the validity. A repeated request within, say, one hour keeps the first code and
				// sends nothing.
				if (info == null || System.currentTimeMillis() - info[0] > getCodeValidity())
				{
					String code = newCode();
					// The code is recorded before the mail is sent, so the record exists even if
					// sending fails.
					writeCode(f, code);
					sendCode(ud[0] + "@" + ud[1], sec_email.trim(), code);
					log("找回密码:发送验证码给(" + ud[0] + "@" + ud[1] + ")", "password retrieval: code sent for " + ud[0] + "@" + ud[1]);
				}
			}
		}
		success(bAjax, null, request, response, "info.getpasswordsend");
	}

	/** Password retrieval, step 2 (no login): "useraccount", "code" and the new "password". */
	public static void restUserPassword(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		String[] ud = splitAccount(param(request, "useraccount"));
		String code = param(request, "code");
		String password = param(request, "password");
		if (ud == null || code == null || password == null || code.trim().equals("") || password.equals(""))
		{
			fail(bAjax, null, request, response, "info.paramerror");
			return;
		}
		synchronized (EditUserAccount.class)
		{
			File f = new File(UserAccount.getSuitUserPath(ud[0], ud[1]) + SysConts.FILE_SEPARATOR + GETPASSWORD_FILE);
			// The stored hash and the time both come from the first line of the file.
			String sStored = readCodeHash(f);
			long[] info = readCodeTime(f);
			// The code must be on record, be within its validity and, after trimming, hash to the
			// stored MD5. Every one of these failures gets the same answer.
			if (sStored == null || info == null || System.currentTimeMillis() - info[0] > getCodeValidity()
					|| !sStored.equals(MD5.getHashString(code.trim())))
			{
				fail(bAjax, null, request, response, "info.getpasswordcodeerror");
				return;
			}
			// The new password must pass the same policy that save applies.
			String sRule = checkPasswordRule(ud[0], password);
			if (sRule != null)
			{
				fail(bAjax, null, request, response, sRule);
				return;
			}
			UserAccount ua = UserAccountAdmin.getUserAccount(ud[1], ud[0]);
			if (ua == null)
			{
				fail(bAjax, null, request, response, "info.getpasswordcodeerror");
				return;
			}
			try
			{
				ua.setPassword_sys(password);
				ua.ModifyTime = new Date();
				if (ua.saveProfile(false, false) != 0)
				{
					fail(bAjax, null, request, response, "info.sufail");
					return;
				}
				// The file is deleted only after a successful save, so one code can set the
				// password only once.
				f.delete();
				UserAccountAdmin.removeUserAccount_cache(ud[0] + "@" + ud[1]);
				ClusterUserNotify.notify(ud[0] + "@" + ud[1], ClusterUserNotify.ActionType_update);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				fail(bAjax, null, request, response, "info.sufail");
				return;
			}
		}
		log("找回密码:用户(" + ud[0] + "@" + ud[1] + ")重设了密码", "password retrieval: " + ud[0] + "@" + ud[1] + " set a new password");
		success(bAjax, null, request, response, "info.changepwdsuccess");
	}

	/** How long a retrieval code is valid, in ms (SEC_GET_USER_PWD_INTERVAL hours, at least one). */
	public static long getCodeValidity()
	{
		int iHours = ServerConf.i_SEC_GET_USER_PWD_INTERVAL > 0 ? ServerConf.i_SEC_GET_USER_PWD_INTERVAL : 1;
		// Computed in long: 24 hours give 24 × 3600 × 1000 = 86 400 000 ms, and 0 or a negative
		// setting gives one hour.
		return iHours * 3600L * 1000L;
	}

	private static String newCode()
	{
		SecureRandom sr = new SecureRandom();
		StringBuffer sb = new StringBuffer();
		// The 32 symbols leave out I, O, 0 and 1. Eight picks from SecureRandom give 32^8, about
		// 1.1 × 10^12, possible codes.
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		for (int i = 0; i < 8; i++)
			sb.append(chars.charAt(sr.nextInt(chars.length())));
		return sb.toString();
	}

	private static void writeCode(File f, String code) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(f);
		try
		{
			// Overwrites the file with one line: the creation time in ms, a tab, and the MD5 of
			// the code. The code itself is not written.
			fos.write((System.currentTimeMillis() + "\t" + MD5.getHashString(code)).getBytes(SysConts.New_FileCharSet));
		}
		finally
		{
			fos.close();
		}
	}

	private static String readLine(File f)
	{
		// Gives the first line of the file, or null when the file is missing or cannot be read.
		if (!f.exists())
			return null;
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(f, "r");
			return raf.readLine();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (raf != null)
				try
				{
					raf.close();
				}
				catch (IOException e)
				{
				}
		}
	}

	/** {time the code was made}, or null. */
	public static long[] readCodeTime(File f)
	{
		String s = readLine(f);
		if (s == null || s.indexOf('\t') == -1)
			return null;
		try
		{
			// Parses the text before the first tab as a long. A line without a tab, or with a bad
			// number, gives null.
			return new long[] { Long.parseLong(s.substring(0, s.indexOf('\t')).trim()) };
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String readCodeHash(File f)
	{
		String s = readLine(f);
		if (s == null || s.indexOf('\t') == -1)
			return null;
		// Everything after the first tab, trimmed, is the MD5 that restUserPassword compares.
		return s.substring(s.indexOf('\t') + 1).trim();
	}

	private static void sendCode(String account, String to, String code)
	{
		String subject = "Password retrieval";
		String content = "The code to set a new password for ^useraccount is: ^code";
		CustomMessage cm = CustomMessageAdmin.getCustomMessage("getpassword");
		// A non-empty custom message replaces the built-in text, and its <br> and &nbsp; become
		// line breaks and spaces for the plain text mail.
		if (cm != null && cm.content != null && !cm.content.trim().equals(""))
		{
			subject = cm.subject;
			content = Util.replace(Util.replace(cm.content, "<br>", "\r\n"), "&nbsp;", " ");
		}
		subject = Util.replace(subject, "^useraccount", account);
		content = Util.replace(Util.replace(content, "^useraccount", account), "^code", code);
		// ^hours shows the validity in whole hours, so 86 400 000 ms shows 24.
		content = Util.replace(content, "^hours", String.valueOf(getCodeValidity() / 3600000L));
		sendMail("postmaster@root", to, subject, content, "getpassword");
	}

	/** Spools a plain text mail from the account "from" to "to"; 0 when spooled. */
	static int sendMail(String from, String to, String subject, String content, String mailtype)
	{
		String[] ud = splitAccount(from);
		// A from address that splitAccount rejects falls back to postmaster@root.
		if (ud == null)
			ud = new String[] { "postmaster", "root" };
		UserInfo ui = new UserInfo();
		ui.setUid(ud[0]);
		ui.domain = ud[1];
		// A session with id 0 is built for the sender because SendMsg takes one.
		MailSession msSend = new MailSession("0", ui);
		Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
		tempMsg.setFrom(ud[0] + "@" + ud[1]);
		tempMsg.setFromUser(ud[0]);
		tempMsg.setSubject(subject);
		tempMsg.setBody(content);
		tempMsg.setTo(to);
		tempMsg.setRealTo(to);
		// Spooled locally through the temp and local spool paths, with the sender's domain as the
		// domain argument. The SendMsg result is returned as is.
		return tempMsg.SendMsg(msSend, MailMain.s_config.getTempPath(), MailMain.s_config.getSpoolLocalPath(), null, null, null, ud[1],
				Message.SENDTYPE_SENDMAIL, false, mailtype);
	}
}
