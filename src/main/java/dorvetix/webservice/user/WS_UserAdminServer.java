/*
 * Exposes user-account administration as web-service calls that other systems reach with an API
 * name and password. Each public instance method rejects null or empty required parameters, checks
 * the API credentials through RemoteAPIServer.auth, and logs the call in Chinese or English
 * depending on ServerConf.i_LOG_LANGUAGE. It then reads or changes data through UserAccountAdmin,
 * UserAccount, group.xml files, OrgUserList, the address lists and the folder list. Results go
 * into a fresh HashMap that ResultUtil.getResult turns into the response string along with
 * resultType and a numeric code. Renaming is the longest path: makeChangeUserAccount moves the
 * mailbox directory, then patches the profile, organisation entries, address books, search index
 * and group member lists.
 */
package dorvetix.webservice.user;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvetix.address.manager.impl.AddressFolderManagerImpl;
import dorvetix.address.manager.impl.OrgUserManagerImpl;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.auth.SidLogin;
import dorvetix.auth.SidLoginAdmin;
import dorvetix.i18n.ResourceManager;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.organization.OrgUtil;
import dorvetix.util.Folder;
import dorvetix.util.Group;
import dorvetix.util.MD5;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.webcluster.client.ClusterLoginSid;
import dorvetix.webservice.util.ResultUtil;

/**
 * Holds no instance state; each call builds its own map and code, and shared data lives only in
 * the static managers and lists it calls.
 */
public class WS_UserAdminServer {

	/**
	 * Returns one account's settings. retCde starts at -1 and becomes 0 only after every field has
	 * been copied, so bad parameters, failed API authentication, an unknown user or an exception
	 * all come back with -1.
	 */
	public String getUserAccount(String apiName, String apiPassword,
			String userName, String domain, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		// The API name, API password, user name and domain must each be non-null and non-empty;
		// resultType is not checked and is handed to ResultUtil unchanged, even on this early
		// return.
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		UserAccount ua = null;
		String strReturn = null;
		try {
			// Only the log text changes with the configured log language; both branches record the
			// same event with the same arguments.
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301423,
						"通过webService 获取用户信息 =" + userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301423,
						"getUserAccount by webService user=" + userName + "@"
								+ domain);

			// Lookup takes the domain first and the user name second; a null result means no
			// account exists and produces an error naming the full user@domain address.
			ua = UserAccountAdmin.getUserAccount(domain, userName);
			if (ua == null) {
				values.put("error", "user " + userName + "@" + domain
						+ " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			// A non-empty stored password without the {md5} prefix is hashed with
			// MD5.getHashString and given the prefix, so plain text is not returned; a value
			// already starting with {md5}, an empty one or null passes through as stored.
			String spwd = ua.getOrgPassword();

			if (spwd != null && !"".equals(spwd) && !spwd.startsWith("{md5}")) {
				spwd = MD5.getHashString(spwd);
				spwd = "{md5}" + spwd;
			}

			// Free-text values go through Util.htmlspecialchars with both flags false before
			// entering the map, while flags, limits and counts are stored as their raw values.
			values.put("username", Util.htmlspecialchars(ua.username, false,
					false));
			values.put("domain", ua.m_domain);
			values.put("password", Util.htmlspecialchars(spwd, false, false));
			values.put("usertype", ua.usertype);
			values.put("enable", ua.enable);
			values.put("enableSmtp", ua.enable_smtp);
			values.put("enablePop3", ua.enable_pop3);
			values.put("enableImap4", ua.enable_imap4);
			values.put("enableWebaccess", ua.enable_webaccess);
			values.put("enableLocaldomain", ua.enable_localdomain);
			values.put("maxMailboxSize", ua.max_mailbox_size);
			values.put("maxMailboxMsgs", ua.max_mailbox_msgs);
			// The profile and module blocks are optional: when either object is null its keys are
			// simply absent from the result instead of being present with empty values.
			if (ua.m_UserProfile != null) {
				values.put("firstName", Util.htmlspecialchars(
						ua.m_UserProfile.first_name, false, false));
				values.put("lastName", Util.htmlspecialchars(
						ua.m_UserProfile.last_name, false, false));
				values.put("organization", Util.htmlspecialchars(
						ua.m_UserProfile.organization, false, false));
				values.put("department", Util.htmlspecialchars(
						ua.m_UserProfile.department, false, false));
				values.put("address", Util.htmlspecialchars(
						ua.m_UserProfile.address, false, false));
				values.put("city", Util.htmlspecialchars(ua.m_UserProfile.city,
						false, false));
				values.put(
						"postalcode",
						Util.htmlspecialchars(ua.m_UserProfile.postalcode,
								false, false));
				values.put("position", Util.htmlspecialchars(
						ua.m_UserProfile.position, false, false));
				values.put("fax", Util.htmlspecialchars(ua.m_UserProfile.fax,
						false, false));
				values.put("telephone", Util.htmlspecialchars(
						ua.m_UserProfile.telephone, false, false));
				values.put("stateProvince", Util.htmlspecialchars(
						ua.m_UserProfile.state_province, false, false));
				values.put("country", Util.htmlspecialchars(
						ua.m_UserProfile.country, false, false));
				values.put("sortno", ua.m_UserProfile.iSortno);
				values.put("items", ua.m_UserProfile.items);
				values.put("mobile", Util.htmlspecialchars(
						ua.m_UserProfile.mobile, false, false));

			}
			// Module keys use the camel-case spelling of the matching createUserAccount
			// parameters, for example max_sendmail_size becomes maxsendmailSize, while DN and OU
			// keep their upper case.
			if (ua.m_UserModule != null) {
				values.put("enableMms", ua.m_UserModule.enable_mms);
				values.put("enableXmpp", ua.m_UserModule.enable_xmpp);
				values.put("enableRcptLocaldomain",
						ua.m_UserModule.enable_rcpt_localdomain);
				values.put("disablePop3Delete",
						ua.m_UserModule.disable_pop3_delete);
				values.put("saveClientSentmail",
						ua.m_UserModule.save_client_sentmail);
				values.put("alias", ua.m_UserModule.alias);
				values.put("expiredtime", ua.m_UserModule.expiredtime);
				values.put("fmEnable", ua.m_UserModule.fm_enable);
				values.put("fmSize", ua.m_UserModule.fm_size);
				values.put("fmUploadSize", ua.m_UserModule.fm_upload_size);
				values.put("wmViewsrc", ua.m_UserModule.wm_viewsrc);
				values.put("sendmailFreq", ua.m_UserModule.sendmail_freq);
				values.put("sendsmsFreq", ua.m_UserModule.sendsms_freq);
				values.put("maxsendmailSize",
						ua.m_UserModule.max_sendmail_size);
				values.put("wmMaxAttachmentSize",
						ua.m_UserModule.wm_max_attachment_size);
				values.put("defaultLanguage", ua.m_UserModule.default_language);
				values.put("disableChangepwd",
						ua.m_UserModule.disable_changepwd);
				values.put("disableProfile", ua.m_UserModule.disable_profile);
				values.put("disablePop3agent",
						ua.m_UserModule.disable_pop3agent);
				values.put("disableAutoforward",
						ua.m_UserModule.disable_autoforward);
				values.put("disableAutoreply",
						ua.m_UserModule.disable_autoreply);
				values.put("disablePublicaddressbook",
						ua.m_UserModule.disable_publicaddressbook);
				values.put("disablePersonaladdressbook",
						ua.m_UserModule.disable_personaladdressbook);
				values.put("disableNote", ua.m_UserModule.disable_note);
				values.put("disableWebmailDelete",
						ua.m_UserModule.disable_webmail_delete);
				values.put("defaultSavedraft",
						ua.m_UserModule.default_savedraft);
				values.put("pop3ForceDelete", ua.m_UserModule.pop3_force_delete);
				values.put("cleanMailInterval",
						ua.m_UserModule.clean_mail_interval);
				values.put("cleanMailIntervalSend",
						ua.m_UserModule.clean_mail_interval_send);
				values.put("DN", ua.m_UserModule.DN);
				values.put("OU", ua.m_UserModule.OU);
				values.put("withdrawFlag", ua.m_UserModule.withdraw_flag);
				values.put("disableSendmailBysmtp",
						ua.m_UserModule.disable_sendmail_bysmtp);
				values.put("onlyPop3Days", ua.m_UserModule.only_pop3_days);
				values.put("disableBulletin", ua.m_UserModule.disable_bulletin);
				values.put("enableGroupsend", ua.m_UserModule.enable_groupsend);
				values.put("lfUploadSize", ua.m_UserModule.lf_upload_size);
				values.put("lfExpiredAheadAwokeDays",
						ua.m_UserModule.lf_expired_ahead_awoke_days);
				values.put("oid", ua.m_UserModule.oid);
			}
			// Success is recorded only after the last put; an exception part way through still
			// returns the partly filled map, but with code -1.
			retCde = 0;
		} catch (Exception e) {
			retCde = -1;
			e.printStackTrace();
		}

		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Resolves an alias address to the account it points to and returns that account's user name
	 * and domain as separate values. Only the alias record is consulted; the target account itself
	 * is not loaded.
	 */
	public String getUserAccountbyAlias(String apiName, String apiPassword,
			String aliasName, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		// Here only three values are required, since the alias carries its own domain or falls
		// back to the default one.
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || aliasName == null
				|| "".equals(aliasName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301426, "通过webService 根据别名获取用户信息 ="
						+ aliasName);
			} else
				MailMain.s_log.log(null, 2, 1307301426,
						"getUserAccountbyAlias by webService user=" + aliasName);

			// 别名不带域时使用默认域
			String userAccount = aliasName;
			// Both start empty so that an alias record without a target, or a target without an @,
			// still produces both keys in the result.
			String username = "";
			String domain = "";

			// For example an alias of sales becomes sales@ followed by
			// DomainAdmin.getDefaultDomain() before the lookup; a value that already contains @ is
			// used as given.
			if (aliasName.indexOf("@") < 0) {
				userAccount = aliasName + "@" + DomainAdmin.getDefaultDomain();
			}

			// 查找别名对应的用户
			AliasList al = AliasList.getAliasList();
			// The whole address, domain included, is lower-cased for the lookup, while the error
			// text keeps the caller's original spelling.
			Alias alias = al.getAlias(userAccount.toLowerCase());
			if (alias == null) {
				values.put("error", "alias " + aliasName + " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			// The target is stored as user@domain; splitting on @ gives the two parts, so u@d
			// yields u and d. Without an @ the whole value becomes username and domain stays
			// empty; beyond the second piece further parts are ignored.
			userAccount = alias.useraccount;
			String[] strsUsernameDomain = null;
			if (userAccount != null) {
				strsUsernameDomain = userAccount.split("@");
				username = strsUsernameDomain[0];
				if (strsUsernameDomain.length > 1) {
					domain = strsUsernameDomain[1];
				}
			}

			// Code 0 is set even when the alias had no target account, in which case both returned
			// values are empty strings.
			retCde = 0;
			values.put("username", username);
			values.put("domain", domain);
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
		}

		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Lists every account of one domain with the same keys as getUserAccount, one map per account
	 * in items, plus total. Accounts come from a UserAccountList initialised for that domain.
	 */
	public String getUserAccountList(String apiName, String apiPassword,
			String domain, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || domain == null
				|| "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301427, "通过webService 根据domain获取用户列表 ="
						+ domain);
			} else
				MailMain.s_log.log(null, 2, 1307301427,
						"getUserAccountList by webService domain=" + domain);

			UserAccount ua = null;
			UserAccountList ual = new UserAccountList();
			try {
				// If init throws, the exception is discarded and the loop works on whatever
				// alUserAccount then holds.
				ual.init(domain, 0, null, -1, 0, 0, "");
			} catch (Exception e) {
			}
			List items = new ArrayList();
			Map item = null;

			String spwd = "";
			// The size is read once and reused as total, so on success total equals the number of
			// maps placed in items.
			int iSize = ual.alUserAccount.size();
			for (int i = 0; i < iSize; i++) {
				ua = (UserAccount) ual.alUserAccount.get(i);

				item = new HashMap();

				// Each account's password follows the same {md5} rule as getUserAccount: non-empty
				// plain values are hashed and prefixed, prefixed ones are passed through.
				spwd = ua.getOrgPassword();

				if (spwd != null && !"".equals(spwd)
						&& !spwd.startsWith("{md5}")) {
					spwd = MD5.getHashString(spwd);
					spwd = "{md5}" + spwd;
				}

				item.put("username", Util.htmlspecialchars(ua.username, false,
						false));
				item.put("domain", ua.m_domain);
				item.put("password",
						Util.htmlspecialchars(spwd, false, false));
				item.put("usertype", ua.usertype);
				item.put("enable", ua.enable);
				item.put("enableSmtp", ua.enable_smtp);
				item.put("enablePop3", ua.enable_pop3);
				item.put("enableImap4", ua.enable_imap4);
				item.put("enableWebaccess", ua.enable_webaccess);
				item.put("enableLocaldomain", ua.enable_localdomain);
				item.put("maxMailboxSize", ua.max_mailbox_size);
				item.put("maxMailboxMsgs", ua.max_mailbox_msgs);

				// Unlike getUserAccount, profile text is copied here without htmlspecialchars;
				// only username and password are escaped in the list output.
				if (ua.m_UserProfile != null) {
					item.put("firstName", ua.m_UserProfile.first_name);
					item.put("lastName", ua.m_UserProfile.last_name);
					item.put("organization", ua.m_UserProfile.organization);
					item.put("department", ua.m_UserProfile.department);
					item.put("address", ua.m_UserProfile.address);
					item.put("city", ua.m_UserProfile.city);
					item.put("postalcode", ua.m_UserProfile.postalcode);
					item.put("position", ua.m_UserProfile.position);
					item.put("fax", ua.m_UserProfile.fax);
					item.put("telephone", ua.m_UserProfile.telephone);
					item.put("stateProvince", ua.m_UserProfile.state_province);
					item.put("country", ua.m_UserProfile.country);
					item.put("sortno", ua.m_UserProfile.iSortno);
					item.put("items", ua.m_UserProfile.items);
					item.put("mobile", ua.m_UserProfile.mobile);

				}
				if (ua.m_UserModule != null) {
					item.put("enableMms", ua.m_UserModule.enable_mms);
					item.put("enableXmpp", ua.m_UserModule.enable_xmpp);
					item.put("enableRcptLocaldomain",
							ua.m_UserModule.enable_rcpt_localdomain);
					item.put("disablePop3Delete",
							ua.m_UserModule.disable_pop3_delete);
					item.put("saveClientSentmail",
							ua.m_UserModule.save_client_sentmail);
					item.put("alias", ua.m_UserModule.alias);
					item.put("expiredtime", ua.m_UserModule.expiredtime);
					item.put("fmEnable", ua.m_UserModule.fm_enable);
					item.put("fmSize", ua.m_UserModule.fm_size);
					item.put("fmUploadSize", ua.m_UserModule.fm_upload_size);
					item.put("wmViewsrc", ua.m_UserModule.wm_viewsrc);
					item.put("sendmailFreq", ua.m_UserModule.sendmail_freq);
					item.put("sendsmsFreq", ua.m_UserModule.sendsms_freq);
					item.put("maxsendmailSize",
							ua.m_UserModule.max_sendmail_size);
					item.put("wmMaxAttachmentSize",
							ua.m_UserModule.wm_max_attachment_size);
					item.put("defaultLanguage",
							ua.m_UserModule.default_language);
					item.put("disableChangepwd",
							ua.m_UserModule.disable_changepwd);
					item.put("disableProfile", ua.m_UserModule.disable_profile);
					item.put("disablePop3agent",
							ua.m_UserModule.disable_pop3agent);
					item.put("disableAutoforward",
							ua.m_UserModule.disable_autoforward);
					item.put("disableAutoreply",
							ua.m_UserModule.disable_autoreply);
					item.put("disablePublicaddressbook",
							ua.m_UserModule.disable_publicaddressbook);
					item.put("disablePersonaladdressbook",
							ua.m_UserModule.disable_personaladdressbook);
					item.put("disableNote", ua.m_UserModule.disable_note);
					item.put("disableWebmailDelete",
							ua.m_UserModule.disable_webmail_delete);
					item.put("defaultSavedraft",
							ua.m_UserModule.default_savedraft);
					item.put("pop3ForceDelete",
							ua.m_UserModule.pop3_force_delete);
					item.put("cleanMailInterval",
							ua.m_UserModule.clean_mail_interval);
					item.put("cleanMailIntervalSend",
							ua.m_UserModule.clean_mail_interval_send);
					item.put("DN", ua.m_UserModule.DN);
					item.put("OU", ua.m_UserModule.OU);
					item.put("withdrawFlag", ua.m_UserModule.withdraw_flag);
					item.put("disableSendmailBysmtp",
							ua.m_UserModule.disable_sendmail_bysmtp);
					item.put("onlyPop3Days", ua.m_UserModule.only_pop3_days);
					item.put("disableBulletin",
							ua.m_UserModule.disable_bulletin);
					item.put("enableGroupsend",
							ua.m_UserModule.enable_groupsend);
					item.put("lfUploadSize", ua.m_UserModule.lf_upload_size);
					item.put("lfExpiredAheadAwokeDays",
							ua.m_UserModule.lf_expired_ahead_awoke_days);
					item.put("oid", ua.m_UserModule.oid);
				}

				// The item is added only after all its keys are set, so an exception inside the
				// loop leaves the earlier items but sends code -1 without items or total.
				items.add(item);
			}
			values.put("items", items);
			values.put("total", iSize);
			retCde = 0;
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
		}

		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Builds a new UserAccount from the request and creates it through makeUserAccount. The
	 * returned code is makeUserAccount's result, 0 for created and 1 to 8 for the error words
	 * below; -1 comes from parameter, API-auth or name checks, or from an exception while building
	 * the account.
	 */
	public String createUserAccount(String apiName, String apiPassword,
			String userName, String password, String usertype, String domain,
			String firstName, String lastName, String organization,
			String department, String address, String city,
			String postalcode, String position, String fax, String telephone,
			String stateProvince, String country, String secEmail,
			String Sortno, String mobile, String items, String enable,
			String enableSmtp, String enablePop3, String enableSms,
			String enableImap4, String enableWebaccess,
			String enableLocaldomain, String maxMailboxSize,
			String maxMailboxMsgs, String enableMms, String enableXmpp,
			String enableRcptLocaldomain, String disablePop3Delete,
			String saveClientSentmail, String alias, String expiredtime,
			String fmEnable, String fmSize, String fmUploadSize,
			String wmViewsrc, String sendmailFreq, String sendsmsFreq,
			String maxsendmailSize, String wmMaxAttachmentSize,
			String defaultLanguage, String disableChangepwd,
			String disableProfile, String disablePop3agent,
			String disableAutoforward, String disableAutoreply,
			String disablePublicaddressbook,
			String disablePersonaladdressbook, String disableNote,
			String disableWebmailDelete, String defaultSavedraft,
			String pop3ForceDelete, String cleanMailInterval,
			String cleanMailIntervalSend, String DN, String OU,
			String withdrawFlag, String disableSendmailBysmtp,
			String onlyPop3Days, String disableBulletin, String enableGroupsend,
			String lfUploadSize, String lfExpiredAheadAwokeDays,
			String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		int iRet = 0;
		// Only the API credentials, user name and domain are required; every other parameter may
		// be null and then falls back to a default or is left unset.
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301428, "通过webService 创建新用户 ="
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301428,
						"createUserAccount by webService domain=" + userName
								+ "@" + domain);

			UserAccount ua = new UserAccount();
			ua.username = userName;
			// Surrounding whitespace is removed before validation, so " bob " is checked and
			// stored as bob.
			ua.username = ua.username.trim();

			// Both the trimmed user name and the domain must pass Util.checkNameVaild; each
			// failure returns -1 with its own error word.
			if (!Util.checkNameVaild(ua.username)) {
				values.put("error", "usernameinvaild .");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			if (!Util.checkNameVaild(domain)) {
				values.put("error", "domainnameinvaild .");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			// Lower-casing happens after validation, so Bob is stored as bob, and the UserProfile
			// and UserModule below are created for this lower-case name.
			ua.username = ua.username.toLowerCase();

			// A value already carrying the {md5} prefix goes through setPassword, anything else
			// through setPassword_sys; what each one stores is decided inside UserAccount. The
			// same split is used by changeUserPassword.
			if (password.startsWith("{md5}")) {
				ua.setPassword(password);
			} else
				ua.setPassword_sys(password);
			// A null or empty usertype falls back to UserAccount.usertype_USER.
			ua.usertype = usertype;
			if (ua.usertype == null)
				ua.usertype = UserAccount.usertype_USER;
			else if (ua.usertype.equals(""))
				ua.usertype = UserAccount.usertype_USER;

			ua.m_domain = domain;
			// The profile is keyed by the normalised name and domain. first_name defaults to the
			// user name only when the parameter is null; an empty string is kept as empty.
			ua.m_UserProfile = new UserProfile(ua.username, ua.m_domain);
			ua.m_UserProfile.first_name = firstName;
			if (ua.m_UserProfile.first_name == null)
				ua.m_UserProfile.first_name = ua.username;
			ua.m_UserProfile.last_name = lastName;
			ua.m_UserProfile.organization = organization;
			ua.m_UserProfile.department = department;
			ua.m_UserProfile.address = address;
			ua.m_UserProfile.city = city;
			ua.m_UserProfile.postalcode = postalcode;
			ua.m_UserProfile.position = position;
			ua.m_UserProfile.fax = fax;
			ua.m_UserProfile.telephone = telephone;
			ua.m_UserProfile.state_province = stateProvince;
			ua.m_UserProfile.country = country;
			ua.m_UserProfile.sec_email = secEmail;

			// A sort number that Util.getInt4String cannot convert becomes 0, and an unconvertible
			// items value becomes 50.
			try {
				ua.m_UserProfile.iSortno = Util.getInt4String(Sortno);// 排序号
			} catch (Exception ie) {
				ua.m_UserProfile.iSortno = 0;
			}
			ua.m_UserProfile.mobile = mobile;
			try {
				ua.m_UserProfile.items = Util.getInt4String(items);
				// 每页显示的邮件数
			} catch (Exception ie) {
				ua.m_UserProfile.items = 50;
			}

			// Account-level enable flags are stored as the raw strings received, while the module
			// flags below are converted with Util.getBool4String.
			ua.enable = enable;
			ua.enable_smtp = enableSmtp;
			ua.enable_pop3 = enablePop3;
			ua.enable_sms = enableSms;
			ua.enable_imap4 = enableImap4;
			ua.enable_webaccess = enableWebaccess;
			ua.enable_localdomain = enableLocaldomain;
			// A failed conversion of either mailbox limit is silently ignored, leaving the value
			// the new UserAccount already had.
			try {
				ua.max_mailbox_size = Util.getInt4String(maxMailboxSize);
			} catch (Exception e) {
			}
			try {
				ua.max_mailbox_msgs = Util.getInt4String(maxMailboxMsgs);
			} catch (Exception e) {
			}

			// Each module field is set only when its parameter is non-null; otherwise it keeps
			// what the UserModule constructor set. Conversions in this block are not wrapped one
			// by one, so one that throws skips makeUserAccount and the outer catch returns -1
			// without creating the account.
			ua.m_UserModule = new UserModule(ua.username, ua.m_domain);
			if (enableMms != null) {
				ua.m_UserModule.enable_mms = Util.getBool4String(enableMms);
				// 是否启用彩信
			}
			if (enableXmpp != null) {
				ua.m_UserModule.enable_xmpp = Util.getBool4String(enableXmpp);
			}
			if (enableRcptLocaldomain != null) {
				ua.m_UserModule.enable_rcpt_localdomain = Util
						.getBool4String(enableRcptLocaldomain);
			}
			if (disablePop3Delete != null) {
				ua.m_UserModule.disable_pop3_delete = Util
						.getBool4String(disablePop3Delete);

			}
			if (saveClientSentmail != null) {
				ua.m_UserModule.save_client_sentmail = Util
						.getBool4String(saveClientSentmail);

			}
			if (alias != null) {
				ua.m_UserModule.alias = alias;// 用户别名
			}
			if (expiredtime != null) {
				ua.m_UserModule.expiredtime = expiredtime;// 用户有效期
			}

			if (fmEnable != null) {
				ua.m_UserModule.fm_enable = Util.getBool4String(fmEnable);// 是否启用网络硬盘
			}
			if (fmSize != null) {
				ua.m_UserModule.fm_size = Util.getInt4String(fmSize);// 网络硬盘空间
			}
			if (fmUploadSize != null) {
				ua.m_UserModule.fm_upload_size = Util
						.getInt4String(fmUploadSize);// 网络硬盘上传限制
			}
			if (wmViewsrc != null) {
				ua.m_UserModule.wm_viewsrc = Util.getBool4String(wmViewsrc);// 是否支持邮件HTML源码查看
			}
			if (sendmailFreq != null) {
				ua.m_UserModule.sendmail_freq = sendmailFreq;// 发送邮件时间间隔
			}
			if (sendsmsFreq != null) {
				ua.m_UserModule.sendsms_freq = sendsmsFreq;// 发送短信时间间隔
			}
			if (maxsendmailSize != null) {
				ua.m_UserModule.max_sendmail_size = Util
						.getInt4String(maxsendmailSize);// 发送邮件的最大长度
			}
			if (wmMaxAttachmentSize != null) {
				ua.m_UserModule.wm_max_attachment_size = Util
						.getInt4String(wmMaxAttachmentSize);// 邮件支持的最大附件量
			}
			if (defaultLanguage != null) {
				ua.m_UserModule.default_language = defaultLanguage;// 默认使用的语言
			}
			if (disableChangepwd != null) {
				ua.m_UserModule.disable_changepwd = Util
						.getBool4String(disableChangepwd);// 禁止修改口令
			}
			if (disableProfile != null) {
				ua.m_UserModule.disable_profile = Util
						.getBool4String(disableProfile);// 禁止修改用户个人信息
			}
			if (disablePop3agent != null) {
				ua.m_UserModule.disable_pop3agent = Util
						.getBool4String(disablePop3agent);// 禁止使用POP3模块
			}
			if (disableAutoforward != null) {
				ua.m_UserModule.disable_autoforward = Util
						.getBool4String(disableAutoforward);// 禁止使用自动转发功能
			}
			if (disableAutoreply != null) {
				ua.m_UserModule.disable_autoreply = Util
						.getBool4String(disableAutoreply);// 禁止使用自动回复功能
			}
			if (disablePublicaddressbook != null) {
				ua.m_UserModule.disable_publicaddressbook = Util
						.getBool4String(disablePublicaddressbook);// 禁止使用公用通讯录
			}
			if (disablePersonaladdressbook != null) {
				ua.m_UserModule.disable_personaladdressbook = Util
						.getBool4String(disablePersonaladdressbook);// 禁止使用私人通讯录
			}
			if (disableNote != null) {
				ua.m_UserModule.disable_note = Util
						.getBool4String(disableNote);// 禁止使用便签
			}
			if (disableWebmailDelete != null) {
				ua.m_UserModule.disable_webmail_delete = Util
						.getBool4String(disableWebmailDelete);// 禁止webmail删除功能邮件删除功能
			}
			if (defaultSavedraft != null) {
				ua.m_UserModule.default_savedraft = Util
						.getBool4String(defaultSavedraft);// 是否默认保存到草稿箱
			}
			if (pop3ForceDelete != null) {
				ua.m_UserModule.pop3_force_delete = Util
						.getBool4String(pop3ForceDelete);

			}
			if (cleanMailInterval != null) {
				ua.m_UserModule.clean_mail_interval = Util
						.getInt4String(cleanMailInterval);
				// 多久以前邮件删除
			}
			if (cleanMailIntervalSend != null) {
				ua.m_UserModule.clean_mail_interval_send = Util
						.getInt4String(cleanMailIntervalSend);
				// 多久以前发送邮件删除
			}
			if (DN != null) {
				ua.m_UserModule.DN = DN;

			}
			if (OU != null) {
				ua.m_UserModule.OU = OU;

			}
			if (withdrawFlag != null) {
				ua.m_UserModule.withdraw_flag = Util.getBool4String(withdrawFlag);// 是否开启消息撤回
			}
			if (disableSendmailBysmtp != null) {
				ua.m_UserModule.disable_sendmail_bysmtp = Util
						.getBool4String(disableSendmailBysmtp);// 禁止使用SMTP发送邮件
			}
			if (onlyPop3Days != null) {
				ua.m_UserModule.only_pop3_days = Util
						.getInt4String(onlyPop3Days);// POP3拉取指定天数范围内的邮件
			}
			if (disableBulletin != null) {
				ua.m_UserModule.disable_bulletin = Util
						.getBool4String(disableBulletin);// 禁止使用公告
			}
			if (enableGroupsend != null) {
				ua.m_UserModule.enable_groupsend = Util
						.getBool4String(enableGroupsend);// 是否允许群发
			}
			// Unlike the other module fields, the two large-attachment values get -2 when their
			// parameter is absent instead of keeping the constructor default.
			if (lfUploadSize != null) {
				ua.m_UserModule.lf_upload_size = Util
						.getInt4String(lfUploadSize);// 大附件上传大小
			} else {
				ua.m_UserModule.lf_upload_size = -2;// 大附件上传大小
			}
			if (lfExpiredAheadAwokeDays != null) {
				ua.m_UserModule.lf_expired_ahead_awoke_days = Util
						.getInt4String(lfExpiredAheadAwokeDays);// 大附件到期前提醒天数
			} else {
				ua.m_UserModule.lf_expired_ahead_awoke_days = -2;// 大附件到期前提醒天数
			}

			try {
				// makeUserAccount runs with ResourceManager.m_DefResource; if it throws, the
				// exception text is reported under error and iRet stays at its initial 0.
				iRet = ua.makeUserAccount(ResourceManager.m_DefResource);
			} catch (Exception e) {
				e.printStackTrace();
				values.put("error", "create user error " + e.getMessage());
			}
			// For example a result of 2 yields error=exist and code 2, and 4 yields moreusers; any
			// value outside 1 to 8, 0 included, adds the success message naming the user.
			if (iRet == 1)
				values.put("error", "moresize");
			else if (iRet == 2)
				values.put("error", "exist");
			else if (iRet == 3)
				values.put("error", "fail");
			else if (iRet == 4)
				values.put("error", "moreusers");
			else if (iRet == 5)
				values.put("error", "moredomaingroups");
			else if (iRet == 6)
				values.put("error", "moredomainnetdisk");
			else if (iRet == 7)
				values.put("error", "moredomainnetdiskupload");
			else if (iRet == 8)
				values.put("error", "moredomainupload");
			else
				values.put("result", "create user =" + userName
						+ "successfully.");

			retCde = iRet;
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
		}

		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * Deletes one account. UserAccountAdmin.deleteUser takes the domain and an array of full
	 * addresses, here a single user@domain entry. Its code is returned unchanged: 0 reports
	 * success, 1 notexist and any other value fail.
	 */
	public String deleteUserAccount(String apiName, String apiPassword,
			String userName, String domain, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);

		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			String[] users = new String[1];
			users[0] = userName + "@" + domain;
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301429, "通过webService 删除用户="
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301429,
						"deleteUserAccount by webService domain=" + userName
								+ "@" + domain);
			int iRet = UserAccountAdmin.deleteUser(domain, users);
			if (iRet == 0) {
				values.put("result", "deleteUserAccount successfully");
			} else if (iRet == 1) {
				values.put("result", "notexist");

			} else
				values.put("result", "fail");

			retCde = iRet;
		} catch (Exception e) {
			// An exception keeps retCde at -1 and reports fail under the result key.
			e.printStackTrace();
			values.put("result", "fail");
		}

		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * Renames an account within its domain; newName is required in addition to the usual
	 * parameters. The work is done by makeChangeUserAccount and its code is returned unchanged.
	 */
	public String changeUserName(String apiName, String apiPassword,
			String userName, String domain, String newName, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)
				|| newName == null || "".equals(newName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);

		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301432, "通过webService 更改用户名 oldName="
						+ userName + "newName=" + newName);
			} else
				MailMain.s_log.log(null, 2, 1307301432,
						"changeUserName by webService  oldName=" + userName
								+ "newName=" + newName);
			// Mapping: 0 success, 1 invalid new name, 2 old account missing, 3 new name already
			// used, 4 and above failure; for example a directory that could not be moved gives 5
			// and change userName fail.
			int iRet = makeChangeUserAccount(userName, domain, newName);
			if (iRet == 0) {
				values.put("result", "change userName successfully");
			} else if (iRet == 1) {
				values.put("result", "newusernameinvaild");
			} else if (iRet == 2) {
				values.put("result", "usernamenotexist");
			} else if (iRet == 3) {
				values.put("result", "newusernameexist");
			} else if (iRet >= 4) {
				values.put("result", "change userName fail");
			}

			retCde = iRet;
		} catch (Exception e) {
			// Exceptions escaping makeChangeUserAccount, including those from its later org,
			// address-book and group steps, end here with result fail and code -1.
			e.printStackTrace();
			values.put("result", "fail");
		}

		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * Accepts a name only if it can stand as one directory entry: non-null, non-empty, not . or
	 * .., and free of forward slash, backslash and NUL. For example bob passes while ../bob and
	 * a\b fail. makeChangeUserAccount applies it to every name it joins into a mailbox path.
	 */
	public static boolean isPathSegment(String name) {
		return name != null && name.length() > 0 && !".".equals(name)
				&& !"..".equals(name) && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	/**
	 * Carries out a rename in a fixed order: validate the names, check both directories, move the
	 * mailbox directory, reload and save the account, then rewrite references in the organisation
	 * list, address books, search index and group member lists. The returned code comes from the
	 * checks, the move, or saveProfile; steps after the save leave it unchanged.
	 */
	private static int makeChangeUserAccount(String username, String domain,
			String newusername) {
		String strReturn = null;
		int iRet = 0;

		// check the newusername valid
		if (!Util.checkNameVaild(newusername)) {
			iRet = 1;// new name invaild
			return iRet;
		}

		if (!isPathSegment(newusername)) {
			iRet = 1;// new name invaild
			return iRet;
		}

		// An unusable old name or domain is reported as 2, the same code as an account whose
		// directory is missing.
		if (!isPathSegment(domain) || !isPathSegment(username)) {
			iRet = 2;// old name doesn't exist
			return iRet;
		}

		// existUserPath is asked about the old and the new name in turn; the old directory must
		// exist and the new one must not, so the move always targets a free name.
		if (!UserAccountAdmin.existUserPath(domain, username)) {
			iRet = 2;// old name doesn't exist
			return iRet;
		}
		if (UserAccountAdmin.existUserPath(domain, newusername)) {
			iRet = 3;// new name exist
			return iRet;
		}
		// Paths are the mail directory, the separator, the domain, the separator and the name;
		// with mail directory /data, domain d and names old and new, /data/d/old is moved to
		// /data/d/new.
		String userDir = MailMain.s_config.getMailDirPath()
				+ System.getProperty("file.separator") + domain;
		File file = new File(userDir + System.getProperty("file.separator")
				+ username);
		File userFile = new File(userDir + System.getProperty("file.separator")
				+ newusername);
		try {
			// File.renameTo signals failure by returning false, so the result is tested; iRet is
			// set to 5 first so that it stays 5 if every further attempt fails too.
			if (!file.renameTo(userFile)) {
				iRet = 5;
				// retry the rename up to 3 times, 2 seconds apart
				final int delayTime = 2000;
				int num = 3;
				String lock = new String();
				synchronized(lock){
					// Each pass sleeps 2000 ms, decrements num and tries again; success sets 0 and
					// reaches the break, failure goes round again. With num starting at 3, a move
					// that keeps failing takes about six seconds and leaves 5.
					while(num > 0){
						try{
							Thread.sleep(delayTime);
							num --;
							if (file.renameTo(userFile))
								iRet = 0;
							else
								continue;
						}catch(Exception el){
							el.printStackTrace();
							continue;
						}
						break;
					}
				}
			}else{
				iRet = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			iRet = 5;
			return iRet;
		}

		// A directory that could not be moved ends the rename here with 5, before any profile,
		// organisation or address data is changed.
		if (iRet == 5)
			return iRet;

		UserAccount ua = null;
		// With i_AUTHTYPE 0 the account is loaded under the old name and only newusername is set;
		// in any other mode it is loaded under the new name and both username and newusername are
		// set. Either way a failed load tries to move the directory back and returns 5.
		if (ServerConf.i_AUTHTYPE == 0) {
			ua = UserAccountAdmin.getUserAccount(domain, username);
			if (ua == null) {
				userFile.renameTo(file);
				return 5;
			}
			ua.newusername = newusername;
		} else {
			ua = UserAccountAdmin.getUserAccount(domain, newusername);
			if (ua == null) {
				userFile.renameTo(file);
				return 5;
			}
			ua.newusername = newusername;
			ua.username = newusername;
		}

		// The saveProfile(true, true) result becomes the value this method returns, and an
		// exception turns it into 4; the reference updates below run whatever that value is.
		try {
			if (ua != null)
				iRet = ua.saveProfile(true, true);
		} catch (Exception e) {
			e.printStackTrace();
			iRet = 4;
		}

		// modify the org user
		OrgUserList oul = OrgUserList.getOrgUserList();
		// The organisation entry is found by the account's department ids and its old address;
		// without department data ou is null and no entry is changed.
		OrgUser ou = ua.m_UserDepartments != null ? oul.findOrgUser(
				ua.m_UserDepartments.getDepartmentIds(), username + "@" + domain)
				: null;
		if (ou != null)
			ou.UserAccount = newusername + "@" + domain;
		// Persistence depends on AddressList.dataType: in database mode only the changed OrgUser
		// is written through OrgUserManagerImpl, otherwise the whole OrgUserList is saved even
		// when nothing in it changed.
		if (AddressList.dataType != null && !"".equals(AddressList.dataType)
				&& "database".equals(AddressList.dataType)) {
			if (ou != null)
				OrgUserManagerImpl.getInstance().updataOrgUser(ou);
		} else {
			oul.save();
		}

		// modify the system address/////////////
		AddressBookSearchDB
				.delete(username + "@" + domain, AddressBookBean.ADDRESS_TYPE_SYS);

		Address addr = null;
		String dataType = AddressList.dataType;
		// The public address list is searched by the old address; a matching entry gets the new
		// address below, and an address-book-type search entry keyed by the contact's m_id is
		// refreshed before the page cache is cleared.
		AddressList addrlist = new AddressList();
		addrlist.init(null, null, "public");
		addr = addrlist.findAddress_email(username + "@" + domain);

		// The display name is the profile's first name, or the new user name when that is null or
		// empty; for new name rob in domain d with no first name, the entry gets name rob and
		// address "rob" <rob@d>.
		String firstname = "";
		if (ua != null && ua.m_UserProfile != null) {
			firstname = ua.m_UserProfile.first_name;
		}
		if (firstname == null || "".equals(firstname))
			firstname = newusername;
		AddressBookBean abb = new AddressBookBean();
		abb.type = AddressBookBean.ADDRESS_TYPE_SYS;
		abb.setUserAccount(newusername + "@" + domain);
		abb.setAccount(domain);
		abb.setName(firstname);
		abb.setAddress("\"" + firstname + "\" <" + newusername + "@" + domain
				+ ">");
		if (ua != null && ua.m_UserProfile != null) {
			abb.setSortno(ua.m_UserProfile.iSortno);
		}
		if (ua != null && ua.m_UserDepartments != null) {
			abb.setOrgname(ua.m_UserDepartments.getDepartmentNames());

		}
		AddressBookSearchDB.update(abb);

		if (addr != null) {
			addr.EmailAddress = newusername + "@" + domain;
			// Database mode writes just the changed address through AddressFolderManagerImpl,
			// while file mode saves the whole list object.
			if (dataType.equals("database")) {
				AddressFolderManagerImpl.getInstance().updateAddress(addr);
			} else {
				addrlist.save();
			}
			abb = new AddressBookBean();
			abb.type = AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK;
			abb.setUserAccount(addr.m_id);
			abb.setAccount(username + "@" + domain);
			abb.setName(addr.Name);
			abb.setAddress(addr.EmailAddress);
			if (ua != null && ua.m_UserProfile != null) {
				abb.setSortno(ua.m_UserProfile.iSortno);
			}
			if (ua != null && ua.m_UserDepartments != null) {
				abb.setOrgname(ua.m_UserDepartments.getFirstDepartmentName());

			}
			AddressBookSearchDB.update(abb);
			addrlist.cleanCachePage();
		}

		// modify domain address/////////////

		addrlist = new AddressList();
		addrlist.init(domain, null, "domain");
		addr = addrlist.findAddress_email(username + "@" + domain);
		if (addr != null) {
			addr.EmailAddress = newusername + "@" + domain;
			if (dataType.equals("database")) {
				AddressFolderManagerImpl.getInstance().updateAddress(addr);
			} else {
				addrlist.save();
			}
		}

		UserAccountList ual = new UserAccountList();
		// The scope depends on the renamed account: for a domain administrator only that domain's
		// accounts are listed, otherwise init receives an empty domain string.
		if (ua.isUserType(UserAccount.usertype_DOMAINADMIN)) {
			try {
				ual.init(domain, 1, "", 0, 100000, 0, null, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				ual.init("", 1, "", 0, 100000, 0, null, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		UserAccount gua = null;
		// Each listed account is reloaded through UserAccountAdmin; those carrying a group get
		// their member string rewritten and saved through saveExtendUsers, even when nothing in it
		// matched.
		for (int i = 0; i < ual.alUserAccount.size(); i++) {
			UserAccount uaGroup = (UserAccount) ual.alUserAccount.get(i);
			gua = UserAccountAdmin.getUserAccount(uaGroup.m_domain, uaGroup.username);
			if (gua != null && gua.m_Group != null) {
				Group group = new Group();
				// Only whole entries match: the old address must sit at the start or right after ;
				// or , and be followed by ; or , or the end, with surrounding spaces absorbed. For
				// example with bob renamed to rob in domain d, "a@d; bob@d,c@d" becomes
				// "a@d;rob@d,c@d", while xbob@d stays untouched. Pattern.quote keeps dots in the
				// address literal.
				group.users = gua.m_Group.users.replaceAll("(?<=^|[;,])\\s*" + java.util.regex.Pattern.quote(username + "@"
						+ domain) + "\\s*(?=[;,]|$)", newusername + "@" + domain);
				group.username = gua.username;
				group.domain = gua.m_domain;
				group.saveExtendUsers();
			}
		}

		// Returns the saveProfile result, or 4 if it threw; failures in the later steps surface
		// only as exceptions to the caller.
		return iRet;
	}

	/**
	 * Updates an existing account in place and persists every change with one saveProfile(true,
	 * true) call, whose result is returned: 0 reports success and any other value fail. Each field
	 * parameter that is not exactly "-" overwrites the stored value, and null counts as a value,
	 * so a null parameter replaces the field with null.
	 */
	public String changeProfile(String apiName, String apiPassword,
			String userName, String domain, String first_name,
			String last_name, String organization, String department,
			String address, String city, String postalcode, String position,
			String fax, String telephone, String state_province, String country,
			String items, String mobile, String sortno, String sec_email,
			String enable, String enable_smtp, String enable_pop3,
			String enable_imap4, String enable_xmpp, String enable_webaccess,
			String enable_localdomain, String enable_rcpt_localdomain,
			String default_savedraft, String pop3_force_delete,
			String enable_multipop, String clean_mail_interval,
			String clean_mail_interval_send, String disable_pop3_delete,
			String save_client_sentmail, String enable_sms, String enable_mms,
			String alias, String expiredtime, String max_mailbox_size,
			String max_mailbox_msgs, String fm_enable, String fm_size,
			String fm_upload_size, String wm_viewsrc, String sendmail_freq,
			String sendsms_freq, String sendmms_freq, String max_sendmail_size,
			String wm_max_attachment_size, String default_language,
			String disable_changepwd, String disable_profile,
			String disable_pop3agent, String disable_autoforward,
			String disable_autoreply, String disable_publicaddressbook,
			String disable_personaladdressbook, String disable_note,
			String disable_webmail_delete, String DN,
			String OU, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		int iRet = 0;
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301433, "通过webService 更新用户配置 user="
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301433,
						"changeProfile by webService  user=" + userName + "@"
								+ domain);

			UserAccount ua = null;
			ua = UserAccountAdmin.getUserAccount(domain, userName);
			if (ua == null) {
				values.put("error", "user not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			// The domain on the loaded account is replaced with a new String copy of the request
			// value before the fields are applied.
			ua.m_domain = new String(domain);

			// a value of "-" leaves the field unchanged
			if (!"-".equals(first_name))
				ua.m_UserProfile.first_name = first_name;
			if (!"-".equals(last_name))
				ua.m_UserProfile.last_name = last_name;
			if (!"-".equals(organization))
				ua.m_UserProfile.organization = organization;
			if (!"-".equals(department))
				ua.m_UserProfile.department = department;
			if (!"-".equals(address))
				ua.m_UserProfile.address = address;
			if (!"-".equals(city))
				ua.m_UserProfile.city = city;
			if (!"-".equals(postalcode))
				ua.m_UserProfile.postalcode = postalcode;
			if (!"-".equals(position))
				ua.m_UserProfile.position = position;
			if (!"-".equals(fax))
				ua.m_UserProfile.fax = fax;
			if (!"-".equals(telephone))
				ua.m_UserProfile.telephone = telephone;
			if (!"-".equals(state_province))
				ua.m_UserProfile.state_province = state_province;
			if (!"-".equals(country))
				ua.m_UserProfile.country = country;
			// Numbers go through Util.getInt4String and module flags through Util.getBool4String;
			// a conversion that throws skips saveProfile entirely, so nothing changed here is
			// saved and the outer catch reports fail with -1.
			if (!"-".equals(items))
				ua.m_UserProfile.items = Util.getInt4String(items);
			if (!"-".equals(mobile))
				ua.m_UserProfile.mobile = mobile;

			if (!"-".equals(sortno))
				ua.m_UserProfile.iSortno = Util.getInt4String(sortno);
			if (!"-".equals(sec_email))
				ua.m_UserProfile.sec_email = sec_email;
			// Account-level enable flags stay strings, while the settings kept on m_UserModule
			// become booleans or ints, mirroring createUserAccount.
			if (!"-".equals(enable))
				ua.enable = enable;
			if (!"-".equals(enable_smtp))
				ua.enable_smtp = enable_smtp;
			if (!"-".equals(enable_pop3))
				ua.enable_pop3 = enable_pop3;
			if (!"-".equals(enable_imap4))
				ua.enable_imap4 = enable_imap4;
			if (!"-".equals(enable_xmpp))
				ua.m_UserModule.enable_xmpp = Util.getBool4String(enable_xmpp);
			if (!"-".equals(enable_webaccess))
				ua.enable_webaccess = enable_webaccess;
			if (!"-".equals(enable_localdomain))
				ua.enable_localdomain = enable_localdomain;
			if (!"-".equals(enable_rcpt_localdomain)) {
				ua.m_UserModule.enable_rcpt_localdomain = Util
						.getBool4String(enable_rcpt_localdomain);
			}
			if (!"-".equals(default_savedraft))
				ua.m_UserModule.default_savedraft = Util
						.getBool4String(default_savedraft);
			if (!"-".equals(pop3_force_delete))
				ua.m_UserModule.pop3_force_delete = Util
						.getBool4String(pop3_force_delete);
			// enable_multipop and sendmms_freq can be set here although createUserAccount takes no
			// parameters for them.
			if (!"-".equals(enable_multipop))
				ua.m_UserModule.enable_multipop = Util
						.getBool4String(enable_multipop);
			if (!"-".equals(clean_mail_interval))
				ua.m_UserModule.clean_mail_interval = Util
						.getInt4String(clean_mail_interval);
			if (!"-".equals(clean_mail_interval_send))
				ua.m_UserModule.clean_mail_interval_send = Util
						.getInt4String(clean_mail_interval_send);
			if (!"-".equals(disable_pop3_delete))
				ua.m_UserModule.disable_pop3_delete = Util
						.getBool4String(disable_pop3_delete);

			if (!"-".equals(save_client_sentmail))
				ua.m_UserModule.save_client_sentmail = Util
						.getBool4String(save_client_sentmail);
			if (!"-".equals(enable_sms))
				ua.enable_sms = enable_sms;
			if (!"-".equals(enable_mms)) {
				ua.m_UserModule.enable_mms = Util.getBool4String(enable_mms);
			}
			if (!"-".equals(alias))
				ua.m_UserModule.alias = alias;

			if (!"-".equals(expiredtime)) {
				ua.m_UserModule.expiredtime = expiredtime;

			}
			if (!"-".equals(max_mailbox_size))
				ua.max_mailbox_size = Util.getInt4String(max_mailbox_size);
			if (!"-".equals(max_mailbox_msgs))
				ua.max_mailbox_msgs = Util.getInt4String(max_mailbox_msgs);
			if (!"-".equals(fm_enable))
				ua.m_UserModule.fm_enable = Util.getBool4String(fm_enable);

			if (!"-".equals(fm_size))
				ua.m_UserModule.fm_size = Util.getInt4String(fm_size);

			if (!"-".equals(fm_upload_size))
				ua.m_UserModule.fm_upload_size = Util
						.getInt4String(fm_upload_size);

			if (!"-".equals(wm_viewsrc))
				ua.m_UserModule.wm_viewsrc = Util.getBool4String(wm_viewsrc);
			if (!"-".equals(sendmail_freq)) {
				ua.m_UserModule.sendmail_freq = sendmail_freq;

			}
			if (!"-".equals(sendsms_freq))
				ua.m_UserModule.sendsms_freq = sendsms_freq;
			if (!"-".equals(sendmms_freq))
				ua.m_UserModule.sendmms_freq = sendmms_freq;

			if (!"-".equals(max_sendmail_size))
				ua.m_UserModule.max_sendmail_size = Util
						.getInt4String(max_sendmail_size);

			if (!"-".equals(wm_max_attachment_size))
				ua.m_UserModule.wm_max_attachment_size = Util
						.getInt4String(wm_max_attachment_size);

			if (!"-".equals(default_language)) {
				ua.m_UserModule.default_language = default_language;

			}
			if (!"-".equals(disable_changepwd))
				ua.m_UserModule.disable_changepwd = Util
						.getBool4String(disable_changepwd);

			if (!"-".equals(disable_profile)) {
				ua.m_UserModule.disable_profile = Util
						.getBool4String(disable_profile);

			}
			if (!"-".equals(disable_pop3agent))
				ua.m_UserModule.disable_pop3agent = Util
						.getBool4String(disable_pop3agent);

			if (!"-".equals(disable_autoforward))
				ua.m_UserModule.disable_autoforward = Util
						.getBool4String(disable_autoforward);

			if (!"-".equals(disable_autoreply)) {
				ua.m_UserModule.disable_autoreply = Util
						.getBool4String(disable_autoreply);

			}
			if (!"-".equals(disable_publicaddressbook)) {
				ua.m_UserModule.disable_publicaddressbook = Util
						.getBool4String(disable_publicaddressbook);

			}
			if (!"-".equals(disable_personaladdressbook)) {
				ua.m_UserModule.disable_personaladdressbook = Util
						.getBool4String(disable_personaladdressbook);

			}
			if (!"-".equals(disable_note)) {
				ua.m_UserModule.disable_note = Util
						.getBool4String(disable_note);
			}
			if (!"-".equals(disable_webmail_delete)) {
				ua.m_UserModule.disable_webmail_delete = Util
						.getBool4String(disable_webmail_delete);
			}
			if (!"-".equals(DN)) {
				ua.m_UserModule.DN = DN;
			}
			if (!"-".equals(OU)) {
				ua.m_UserModule.OU = OU;
			}

			try {
				// An exception from saveProfile maps to 1, so every non-zero code, including
				// values saveProfile returns itself, is reported as fail.
				iRet = ua.saveProfile(true, true);
			} catch (Exception e) {
				iRet = 1;
			}

			if (iRet == 0) {
				values.put("result", "changeProfile successfully.");
			} else {
				values.put("result", "fail");

			}

			retCde = iRet;
		} catch (Exception e) {
			e.printStackTrace();
			values.put("result", "fail");
		}

		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * Appends one member to the member list stored for a group account. Codes: 0 added, 1 the
	 * member's account path is missing, 2 the target account is not a group, 3 no such group
	 * account, and -1 when reading or saving the group file throws.
	 */
	public String addUserGroupMember(String apiName, String apiPassword,
			String groupName, String groupDomain, String userGroupMember,
			String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		int iRet = 0;
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || groupName == null
				|| "".equals(groupName) || groupDomain == null
				|| "".equals(groupDomain) || userGroupMember == null
				|| "".equals(userGroupMember)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301434, "通过webService 添加组成员 user="
						+ userGroupMember + "add to group=" + groupName + "@"
						+ groupDomain);
			} else
				MailMain.s_log.log(null, 2, 1307301434,
						"addUserGroupMember by webService  user="
								+ userGroupMember + "add to group=" + groupName
								+ "@" + groupDomain);

			iRet = 0;
			// existUserPath receives the member string exactly as given; a miss sets 1 and all
			// group changes are skipped.
			if (!UserAccountAdmin.existUserPath(userGroupMember)) {
				iRet = 1;// 添加的用户名不存在
			}
			UserAccount ua = UserAccountAdmin.getUserAccount(groupDomain,
					groupName);
			if (iRet != 1 && ua != null) {
				// A non-null m_Group marks the account as a group. The cached object is replaced
				// by a fresh Group read from group.xml under the account's user path, so the
				// append works on the file's current member list.
				if (ua.m_Group != null) {
					try {
						ua.m_Group = new Group();
						ua.m_Group.username = groupName;
						ua.m_Group.domain = groupDomain;
						ua.m_Group.init(ua.getUserPath() + "group.xml");
						// Members are separated by semicolons: a blank list becomes just the new
						// member, so empty plus carl gives carl, while a list of amy gives
						// amy;carl.
						if ("".equals(ua.m_Group.users.trim())) {
							ua.m_Group.users = userGroupMember;
						} else {
							ua.m_Group.users += ";" + userGroupMember;
						}

						ua.m_Group.saveExtendUsers();
					} catch (Exception e) {
						e.printStackTrace();
						iRet = -1;
						values.put("result", "fail");
					}

				} else
					iRet = 2;// 并非是组
			}

			// A missing group account overrides any earlier code with 3, including the 1 set for a
			// missing member.
			if (ua == null)
				iRet = 3; // 组名不存在
			if (iRet == 0) {
				values.put("result", "add group successfully");
			} else if (iRet == 1) {
				values.put("error", "usermemberinvaild");
			} else if (iRet == 2) {
				values.put("error", "notusergroup");
			} else if (iRet == 3) {
				values.put("error", "usernamenotexist");
			}

			retCde = iRet;
		} catch (Exception e) {
			e.printStackTrace();
			values.put("result", "fail");
		}

		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * Removes one member from a group account's member file. Codes: 0 removed, 1 Group.deleteUser
	 * found nothing to remove, 2 the account is not a group, 3 no such group account. Unlike
	 * addUserGroupMember, the member's own account is not looked up, and the outcome is reported
	 * under result rather than error.
	 */
	public String delUserGroupMember(String apiName, String apiPassword,
			String groupName, String groupDomain, String userGroupMember,
			String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		int iRet = 0;
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || groupName == null
				|| "".equals(groupName) || groupDomain == null
				|| "".equals(groupDomain) || userGroupMember == null
				|| "".equals(userGroupMember)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301435, "通过webService 删除组成员 user="
						+ userGroupMember + "del from group=" + groupName + "@"
						+ groupDomain);
			} else
				MailMain.s_log.log(null, 2, 1307301435,
						"delUserGroupMember by webService  user="
								+ userGroupMember + "del from group="
								+ groupName + "@" + groupDomain);

			iRet = 0;
			UserAccount ua = UserAccountAdmin.getUserAccount(groupDomain,
					groupName);
			if (iRet != 1 && ua != null) {
				if (ua.m_Group != null) {
					try {
						// As in addUserGroupMember, the group is read again from group.xml before
						// it is changed, so the removal applies to the file's current list.
						ua.m_Group = new Group();
						ua.m_Group.username = groupName;
						ua.m_Group.domain = groupDomain;
						ua.m_Group.init(ua.getUserPath() + "group.xml");
						// When deleteUser returns false the code becomes 1, and the member file is
						// still saved afterwards.
						if (!ua.m_Group.deleteUser(userGroupMember)) {
							iRet = 1;
						}
						ua.m_Group.saveExtendUsers();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else
					iRet = 2;// 并非是组
			}

			if (ua == null)
				iRet = 3; // 组名不存在
			if (iRet == 0) {
				values.put("result", "del group successfully");
			} else if (iRet == 1) {
				values.put("result", "usermemberinvaild");
			} else if (iRet == 2) {
				values.put("result", "notusergroup");
			} else if (iRet == 3) {
				values.put("result", "usernamenotexist");
			}

			retCde = iRet;
		} catch (Exception e) {
			e.printStackTrace();
			values.put("result", "fail");
		}

		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * Returns a group's member string as read from its group.xml. Codes: 0 found, 1 the account is
	 * not a group, 2 no such group account; only code 0 adds the userGroupMember key.
	 */
	public String getUserGroupMember(String apiName, String apiPassword,
			String groupName, String groupDomain, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		int iRet = 0;
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || groupName == null
				|| "".equals(groupName) || groupDomain == null
				|| "".equals(groupDomain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301436, "通过webService 获取用户组成员列表 "
						+ groupName + "@" + groupDomain);
			} else
				MailMain.s_log.log(null, 2, 1307301436,
						"getUserGroupMember by webService  " + groupName + "@"
								+ groupDomain);

			String userGroupMember = "";
			iRet = 0;
			UserAccount ua = UserAccountAdmin.getUserAccount(groupDomain,
					groupName);
			if (ua != null) {
				if (ua.m_Group != null) {
					try {
						ua.m_Group = new Group();
						ua.m_Group.username = groupName;
						ua.m_Group.domain = groupDomain;
						ua.m_Group.init(ua.getUserPath() + "group.xml");

						// The string is returned as stored, separators included, for example
						// amy;carl; no splitting or escaping is done here.
						userGroupMember = ua.m_Group.users;

					} catch (Exception e) {
						e.printStackTrace();
					}

				} else
					iRet = 1;// 并非是组
			} else
				iRet = 2; // 组名不存在
			if (iRet == 0) {
				values.put("userGroupMember", userGroupMember);
			} else if (iRet == 1) {
				values.put("result", "notusergroup");
			} else if (iRet == 2) {
				values.put("result", "usernamenotexist");
			}

			retCde = iRet;
		} catch (Exception e) {
			e.printStackTrace();
			values.put("result", "fail");
		}

		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * Sets a new password on an existing account and saves the profile. A null password becomes an
	 * empty string first so the prefix test has a value; {md5}-prefixed input goes through
	 * setPassword and anything else through setPassword_sys, as in createUserAccount.
	 * saveProfile's code is returned, with an exception mapped to 1.
	 */
	public String changeUserPassword(String apiName, String apiPassword,
			String userName, String domain, String password, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301437, "通过webService 更改用户密码 user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301437,
						"changeUserPassword by webService  user= " + userName
								+ "@" + domain);

			UserAccount ua = null;
			ua = UserAccountAdmin.getUserAccount(domain, userName);
			if (ua == null) {
				values.put("error", "user not exists .");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			ua.m_domain = new String(domain);
			if (password == null)
				password = "";
			if (password.startsWith("{md5}"))
				ua.setPassword(password);
			else
				ua.setPassword_sys(password);

			int iRet = 0;
			try {
				iRet = ua.saveProfile(true, true);
			} catch (Exception e) {
				iRet = 1;
			}

			if (iRet == 0) {
				values.put("result", "change password successfully.");
			} else {
				values.put("result", "fail .");
			}

			retCde = iRet;

		} catch (Exception e) {
			e.printStackTrace();
			values.put("result", "fail");
		}

		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * Lists the departments an account belongs to, each as a map holding the HTML-escaped full id
	 * and the full name.
	 */
	public String getUserOrgList(String apiName, String apiPassword,
			String userName, String domain, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301438, "通过webService 获取用户所属部门资料 user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301438,
						"getUserOrgList by webService  user= " + userName + "@"
								+ domain);

			UserAccount ua = null;
			ua = UserAccountAdmin.getUserAccount(domain, userName);
			// the cached account keeps the departments it was loaded with
			if (ua != null && OrgUserList.getOrgUserList() != null)
				ua.m_UserDepartments = OrgUserList.getOrgUserList().getUserDepartments(ua.getEmailAddress());

			ArrayList alBlongto = null;
			List items = new ArrayList();
			Map item = null;
			// retCde becomes 0 on both branches, so a missing account or one without department
			// data is told apart from success only by result=fail instead of items.
			if (ua != null && ua.m_UserDepartments != null) {
				alBlongto = ua.m_UserDepartments.getDepartmentList();
				for (int i = 0; i < alBlongto.size(); i++) {
					item = new HashMap();
					Department dept = (Department) alBlongto.get(i);
					item.put("orgFullId", Util.htmlspecialchars(dept
							.getFullId(), false, false));
					item.put("orgFullName", dept.getFullName());
					items.add(item);
				}
				values.put("items", items);
			} else {
				values.put("result", "fail");
			}

			retCde = 0;
		} catch (Exception e) {
			e.printStackTrace();
			values.put("result", "fail");
		}

		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * Returns only user name, domain and password, using getUserAccount's rule: a non-empty stored
	 * password without {md5} comes back as {md5} plus its MD5 hash, otherwise as stored; username
	 * and password are HTML-escaped.
	 */
	public String getUserPassword(String apiName, String apiPassword,
			String userName, String domain, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		UserAccount ua = null;
		String strReturn = null;
		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301438, "通过webService 获取用户密码 user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301438,
						"getUserPassword by webService  user= " + userName + "@"
								+ domain);

			ua = UserAccountAdmin.getUserAccount(domain, userName);
			if (ua == null) {
				values.put("error", "user " + userName + "@" + domain
						+ " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			String spwd = ua.getOrgPassword();

			if (spwd != null && !"".equals(spwd) && !spwd.startsWith("{md5}")) {
				spwd = MD5.getHashString(spwd);
				spwd = "{md5}" + spwd;
			}

			values.put("username", Util.htmlspecialchars(ua.username, false,
					false));
			values.put("domain", ua.m_domain);
			values.put("password", Util.htmlspecialchars(spwd, false, false));
			retCde = 0;
		} catch (Exception e) {
			retCde = -1;
			e.printStackTrace();
		}

		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Counts all messages in one folder of the account. The folders come from
	 * MessageAdmin.getFolderListSimple with 1 as its last argument, and the folder is picked by
	 * matching mbtype through MessageAdmin.findFolder.
	 */
	public String getUserTotalMsgNum(String apiName, String apiPassword,
			String userName, String domain, String mbtype, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		UserAccount ua = null;
		String strReturn = null;
		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301439, "通过webService 获取用户邮件数 user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301439,
						"getUserTotalMsgNum by webService  user= " + userName
								+ "@" + domain);

			ua = UserAccountAdmin.getUserAccount(domain, userName);
			if (ua == null) {
				values.put("error", "user " + userName + "@" + domain
						+ " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			ArrayList hsFolders = MessageAdmin.getFolderListSimple(domain,
					userName, 1);
			Folder tempFolder = null;

			// A null or empty mbtype means the folder named new, and the resolved name is echoed
			// back under mbtype.
			if (mbtype == null || "".equals(mbtype))
				mbtype = "new";
			tempFolder = MessageAdmin.findFolder(hsFolders, mbtype);
			int iTotalMsg = tempFolder.iTotalMsg;
			values.put("username", Util.htmlspecialchars(ua.username, false,
					false));
			values.put("domain", ua.m_domain);
			values.put("mbtype", mbtype);
			values.put("totalMsgNumber", iTotalMsg);

			retCde = 0;
		} catch (Exception e) {
			retCde = -1;
			e.printStackTrace();
		}

		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Uses the same folder lookup as getUserTotalMsgNum but reports iNewMsg; when findFolder
	 * returns null the count is 0 and the call still succeeds.
	 */
	public String getUserNewMsgNum(String apiName, String apiPassword,
			String userName, String domain, String mbtype, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		UserAccount ua = null;
		String strReturn = null;
		try {

			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301440, "通过webService 获取用户新邮件数 user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301440,
						"getUserNewMsgNum by webService  user= " + userName
								+ "@" + domain);

			ua = UserAccountAdmin.getUserAccount(domain, userName);
			if (ua == null) {
				values.put("error", "user " + userName + "@" + domain
						+ " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			ArrayList hsFolders = MessageAdmin.getFolderListSimple(domain,
					userName, 1);
			Folder tempFolder = null;

			if (mbtype == null || "".equals(mbtype))
				mbtype = "new";
			tempFolder = MessageAdmin.findFolder(hsFolders, mbtype);
			int iNewMsg = 0;
			if (tempFolder != null)
				iNewMsg = tempFolder.iNewMsg;

			values.put("username", Util.htmlspecialchars(ua.username, false,
					false));
			values.put("domain", ua.m_domain);
			values.put("mbtype", mbtype);
			values.put("newMsgNumber", iNewMsg);

			retCde = 0;
		} catch (Exception e) {
			retCde = -1;
			e.printStackTrace();
		}

		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Checks a user's own password through MailMain.s_auth.auth once the account is known to
	 * exist. A wrong password is not an error: the code is still 0 and result is fail, while
	 * success means s_auth returned a UserInfo.
	 */
	public String auth(String apiName, String apiPassword, String userName,
			String domain, String password, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		UserAccount ua = null;
		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301441, "通过webService 认证用户 user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301441, "auth by webService  user= "
						+ userName + "@" + domain);

			ua = UserAccountAdmin.getUserAccount(domain, userName);

			// The existence check comes first, so an unknown user gives an error with code -1
			// rather than result fail with code 0.
			if (ua == null) {
				values.put("error", "user " + userName + "@" + domain
						+ " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			UserInfo userinfo = MailMain.s_auth.auth(userName, password,
					domain);
			if (userinfo == null) {
				values.put("result", "fail");
			} else {
				values.put("result", "success");
			}
			// The response also carries the stored password in getUserAccount's {md5} form, here
			// without HTML escaping.
			String spwd = ua.getOrgPassword();

			if (spwd != null && !"".equals(spwd) && !spwd.startsWith("{md5}")) {
				spwd = MD5.getHashString(spwd);
				spwd = "{md5}" + spwd;
			}

			values.put("username", Util.htmlspecialchars(ua.username, false,
					false));
			values.put("domain", ua.m_domain);
			values.put("password", spwd);
			retCde = 0;
		} catch (Exception e) {
			retCde = -1;
			e.printStackTrace();
		}

		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Places an account in a department, optionally clearing its other memberships first, and sets
	 * its sort number there. The department is resolved from org_identify according to type, and
	 * the membership is written through the shared OrgUserList.
	 */
	public String setUserOrganization(String apiName, String apiPassword,
			String userName, String domain, String type, String org_identify,
			String sortno, String clearUserOrg, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		// org_identify is validated before the API credentials are checked, so a missing
		// identifier answers with Parameter error regardless of the credentials.
		if (org_identify == null || "".equals(org_identify)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		UserAccount ua = null;
		String strReturn = null;
		String useraccount = userName + "@" + domain;
		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301441, "通过webService 设置用户所在组织部门 user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301441,
						"setUserOrganization by webService  user= " + userName
								+ "@" + domain);

			ua = UserAccountAdmin.getUserAccount(domain, userName);
			if (ua == null) {
				values.put("error", "user " + userName + "@" + domain
						+ " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			// check org_identify
			int iType = Util.getInt4String(type);
			boolean bclearUserOrg = Util.getBool4String(clearUserOrg);
			int isortno = Util.getInt4String(sortno);
			OrgMain org = OrgMain.getOrgMain();
			Department dept = null;
			// type 1 looks the department up by uid and 2 by name; any other value, including one
			// that converts to 0, goes through findDepartment.
			if (iType == 1)
				dept = org.findDepartment_uid(org_identify);
			else if (iType == 2)
				dept = org.findDepartment_byName(org_identify);
			else
				dept = org.findDepartment(org_identify);

			if (dept == null) {
				values.put("error", "dept " + org_identify
						+ " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			OrgUserList oul = OrgUserList.getOrgUserList();
			String orgid = dept.getFullId();
			// check user allow
			int iCheckRet = OrgUtil.checkOrgAllowedUser(orgid, useraccount);
			if (iCheckRet != 0) {
				values.put("error", "dept " + org_identify
						+ " no more space.");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			// findOrgUser checks whether the address already sits in this department. With
			// clearUserOrg true, clearUser is called with true when such an entry exists and with
			// false otherwise; what that flag changes is decided inside OrgUserList.
			OrgUser ou = oul.findOrgUser(orgid, useraccount);

			if (bclearUserOrg) {
				if (ou != null)
					oul.clearUser(useraccount, true);
				else
					oul.clearUser(useraccount, false);
			}

			// An existing entry is updated in place and the whole list saved; otherwise addUsers
			// creates the entry with the given sort number. For example sortno 5 on an existing
			// member rewrites its SortNo to 5.
			if (ou != null) {
				ou.SortNo = isortno;
				ou.DepartmentFullId = orgid;
				oul.save();
			} else
				oul.addUsers(orgid, useraccount, true, isortno);

			// The request values are echoed back with result=success so the caller can match the
			// response to its request.
			values.put("username", Util.htmlspecialchars(ua.username, false,
					false));
			values.put("domain", ua.m_domain);
			values.put("type", type);
			values.put("org_identify", org_identify);
			values.put("sortno", sortno);
			values.put("clearUserOrg", clearUserOrg);
			values.put("result", "success");

			retCde = 0;
		} catch (Exception e) {
			retCde = -1;
			e.printStackTrace();
		}

		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Removes an account from one department, found as in setUserOrganization (type 1 by uid, 2 by
	 * name, else findDepartment); delUsers receives the department's full id and a one-element
	 * array holding user@domain.
	 */
	public String reSetUserOrganization(String apiName, String apiPassword,
			String userName, String domain, String type, String org_identify,
			String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		if (org_identify == null || "".equals(org_identify)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		UserAccount ua = null;
		String strReturn = null;
		String useraccount = userName + "@" + domain;
		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301442, "通过webService 解除用户所在组织部门 user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301442,
						"reSetUserOrganization by webService  user= " + userName
								+ "@" + domain);

			ua = UserAccountAdmin.getUserAccount(domain, userName);
			if (ua == null) {
				values.put("error", "user " + userName + "@" + domain
						+ " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			OrgMain org = OrgMain.getOrgMain();
			Department dept = null;
			int iType = Util.getInt4String(type);
			if (iType == 1)
				dept = org.findDepartment_uid(org_identify);
			else if (iType == 2)
				dept = org.findDepartment_byName(org_identify);
			else
				dept = org.findDepartment(org_identify);
			if (dept == null) {
				values.put("error", "dept " + org_identify
						+ " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			OrgUserList oul = OrgUserList.getOrgUserList();
			String orgid = dept.getFullId();

			String[] strUsers = new String[1];
			strUsers[0] = useraccount;
			oul.delUsers(orgid, strUsers);

			values.put("username", Util.htmlspecialchars(ua.username, false,
					false));
			values.put("domain", ua.m_domain);
			values.put("type", type);
			values.put("org_identify", org_identify);
			values.put("result", "success");

			retCde = 0;
		} catch (Exception e) {
			retCde = -1;
			e.printStackTrace();
		}

		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Clears an account's organisation memberships either within one enterprise or everywhere.
	 * type 1 looks the enterprise up with findEnterprise and any other type by name.
	 */
	public String reSetAllUserOrganization(String apiName, String apiPassword,
			String userName, String domain, String type, String org_identify,
			String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		if (org_identify == null || "".equals(org_identify)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		UserAccount ua = null;
		String strReturn = null;
		String useraccount = userName + "@" + domain;
		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1307301443, "通过webService 重置用户所在的所有组织部门 user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1307301443,
						"reSetAllUserOrganization by webService  user= "
								+ userName + "@" + domain);

			ua = UserAccountAdmin.getUserAccount(domain, userName);
			if (ua == null) {
				values.put("error", "user " + userName + "@" + domain
						+ " not exists.");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			// check org_identify
			OrgMain org = OrgMain.getOrgMain();
			Enterprise e = null;
			int iType = Util.getInt4String(type);
			if (iType == 1) {
				e = org.findEnterprise(org_identify);
			} else {
				e = org.findEnterprise_byName(org_identify);
			}

			OrgUserList oul = OrgUserList.getOrgUserList();
			// With an enterprise, only memberships under its numeric Id, passed as a string, are
			// cleared; when no enterprise matches, clearUser removes the address from the whole
			// list, so an unknown identifier still succeeds.
			if (e != null)
				oul.clearOrgUser(String.valueOf(e.Id), useraccount, true);
			else
				oul.clearUser(useraccount, true);

			values.put("username", Util.htmlspecialchars(ua.username, false,
					false));
			values.put("domain", ua.m_domain);
			values.put("type", type);
			values.put("org_identify", org_identify);
			values.put("result", "success");

			retCde = 0;
		} catch (Exception e) {
			retCde = -1;
			e.printStackTrace();
		}

		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Issues a new session id for an account and registers it with an absolute expiry time, both
	 * in the local SidLoginAdmin table and through ClusterLoginSid. The sid is returned under the
	 * sid key.
	 */
	public String getLoginSid(String apiName, String apiPassword,
			String userName, String domain, String timeout, String resultType) {
		int retCde = -1;

		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1309271050, "通过webService 获取sid user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1309271050,
						"getSid  by webService  user= " + userName + "@"
								+ domain);

			// timeout is read as seconds; the expiry is the current time in milliseconds plus
			// timeout times 1000, so timeout 300 gives now plus 300000 ms.
			int iTimeout = Util.getInt4String(timeout);
			UserInfo userinfo = null;
			// createUserInfo takes only name and domain, no password; a null result means no sid
			// is created and the call reports fail with -1.
			userinfo = MailMain.s_auth.createUserInfo(userName, domain);
			String sid = null;
			if (userinfo != null) {

				SidLogin sl = new SidLogin();
				sl.domain = domain;
				sl.username = userName;
				// The sid comes from SessionAdmin.getXSessionID and is used as the key in the
				// local table.
				sl.sid = SessionAdmin.getXSessionID();
				sid = sl.sid;
				long lCur = System.currentTimeMillis();
				lCur += iTimeout * 1000;// seconds
				sl.ltimeout = lCur;
				SidLoginAdmin.putSidLogin(sl.sid, sl);
				// The cluster copy gets the same sid and the same absolute expiry, so both
				// registrations lapse together.
				ClusterLoginSid.setSid_s(userName, domain, sid, lCur);
			}
			if (sid != null) {
				values.put("result", "success");
				retCde = 0;
			} else {
				values.put("result", "fail");
				retCde = -1;
			}
			// sid is put even when null, so the key appears in both outcomes.
			values.put("sid", sid);

		} catch (Exception e) {
			// Unlike most methods, a failure here is logged with the exception message as well as
			// being reported under error.
			retCde = -1;
			values.put("error", "webService getSid with error = "
					+ e.getMessage());
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 1, 1309271051, "通过webService 获取sid user= "
						+ userName + "@" + domain + " error " + e.getMessage());
			} else
				MailMain.s_log.log(null, 1, 1309271051,
						"getSid  by webService  user= " + userName + "@"
								+ domain + " error " + e.getMessage());
			e.printStackTrace();
		}
		return ResultUtil.getResult(values, resultType, retCde);

	}

	/**
	 * Lists every folder of the account with name, description and IMAP name HTML-escaped, the Sub
	 * flag turned into text by Util.getStr4Bool, and the total, new and read counts. It uses the
	 * same getFolderListSimple call as the message-count methods but does not load the account
	 * first.
	 */
	public String getFolderList(String apiName, String apiPassword,
			String userName, String domain, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// check auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {

			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 2, 1309300937, "通过webService 获取文件夹列表 user= "
						+ userName + "@" + domain);
			} else
				MailMain.s_log.log(null, 2, 1309300937,
						"getFolderList  by webService  user= " + userName + "@"
								+ domain);

			ArrayList hsFolders = MessageAdmin.getFolderListSimple(domain,
					userName, 1);
			List items = new ArrayList();
			Map item = null;
			int iSize = hsFolders.size();
			Folder tempFolder = null;
			// Items keep the order of the list returned by getFolderListSimple.
			for (int k = 0; k < iSize; k++) {
				tempFolder = (Folder) hsFolders.get(k);

				item = new HashMap();
				item.put("foldername", Util.htmlspecialchars(
						tempFolder.FolderName, false, false));
				item.put("foldedesc", Util.htmlspecialchars(
						tempFolder.FolderDesc, false, false));
				item.put("imapname", Util.htmlspecialchars(
						tempFolder.ImapName, false, false));
				item.put("sub", Util.getStr4Bool(tempFolder.Sub));
				item.put("totalmsg", tempFolder.iTotalMsg);
				item.put("newmsg", tempFolder.iNewMsg);
				item.put("readmsg", tempFolder.iReadMsg);

				items.add(item);

			}
			retCde = 0;
			values.put("folders", items);
		} catch (Exception e) {
			// Any exception replaces success with -1, puts the exception message under error and
			// logs the user address with it.
			retCde = -1;
			values.put("error", "webService getSid with error = "
					+ e.getMessage());
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log(null, 1, 1309300938, "通过webService 获取文件夹列表 "
						+  " user= " + userName + "@" + domain
						+ " error " + e.getMessage());
			} else
				MailMain.s_log.log(null, 1, 1309300938,
						"getFolderList  by webService  user= " + userName
								+ "@" + domain + " error " + e.getMessage());
			e.printStackTrace();
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}
}
