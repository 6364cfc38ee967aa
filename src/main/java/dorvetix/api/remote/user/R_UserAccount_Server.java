/*
 * Handles remote API calls that read, create, change, rename and delete mail user accounts, manage
 * group member lists, report mailbox counts, check logins and place users in organisation
 * departments. Every public method takes either a request string, which is parsed into a ConfParam
 * and answered in XML, or an HttpServletRequest, which is mostly answered with a short result
 * word. Each reads its inputs under "request.property.*" through RemoteApiUtil and hands the work
 * to UserAccountAdmin, UserAccount, OrgUserList, OrgMain and the address-book classes. The class
 * declares no fields, so all state lives in those objects. Renaming is the longest path:
 * makeChangeUserAccount checks paths with isDirectChild, renames the mailbox directory, then
 * updates the profile, organisation entry, address books and group lists through replaceMember.
 */
package dorvetix.api.remote.user;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import dorvetix.address.manager.impl.AddressFolderManagerImpl;
import dorvetix.address.manager.impl.OrgUserManagerImpl;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.api.remote.RemoteApiUtil;
import dorvetix.i18n.ResourceManager;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.organization.OrgUtil;
import dorvetix.util.ConfParam;
import dorvetix.util.Folder;
import dorvetix.util.Group;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * A. 显示用户信息 func: getuseraccount b. 创建用户 func: createuseraccount c.
 * 修改用户信息 func: changeprofile d. 改变用户名 f. 改变密码 g. 删除用户 h. 显示域中所有用户信息列表 i. 设置用户所在组织部门
 */

public class R_UserAccount_Server extends R_UserAccount {

	/**
	 * 显示用户信息
	 */
	public static String doGetUserAccount(Object objRequest) {
		// Each handler accepts its request in one of two forms. A String is parsed into a
		// ConfParam; an OpenString result of 1 makes the method return null at once, and otherwise
		// the parsed ConfParam answers the key lookups and replies are XML. An HttpServletRequest
		// is read directly and bXml turns false, so plain result words are returned instead. Any
		// other object leaves objSource null with bXml still true. The same preamble opens every
		// public method below.
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			// A fresh ConfParam is created for each call, so nothing parsed for an earlier request
			// is reused.
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		// RemoteApiUtil.getValue resolves the dotted key against whichever source was chosen
		// above, so the same key names serve both request forms.
		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");

		UserAccount ua = null;
		String strReturn = null;
		// The account is fetched by domain and username. A null result is the only case where the
		// two reply forms differ; a found account is reported as XML whatever form the request
		// came in.
		ua = UserAccountAdmin.getUserAccount(domain, username);

		if (ua == null) {
			if (bXml) {
				strReturn = "<response><result>nouser</result></response>";
			} else {
				strReturn = "nouser";
			}
			return strReturn;
		}

		// The reply lists account fields first, then profile fields. Free-text values pass through
		// Util.htmlspecialchars before going into their element, while the domain, usertype and
		// enable_* values are appended unchanged.
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("<property>");
		sbXml.append("<username>");
		sbXml.append(Util.htmlspecialchars(ua.username, false, false));
		sbXml.append("</username>");
		sbXml.append("<domain>");
		sbXml.append(ua.m_domain);
		sbXml.append("</domain>");
		sbXml.append("<password>");
		// The password element carries whatever getOrgPassword returns, escaped like the other
		// text fields.
		sbXml.append(Util.htmlspecialchars(ua.getOrgPassword(), false, false));
		sbXml.append("</password>");
		sbXml.append("<usertype>");
		sbXml.append(ua.usertype);
		sbXml.append("</usertype>");
		sbXml.append("<enable>");
		sbXml.append(ua.enable);
		sbXml.append("</enable>");
		sbXml.append("<enable_smtp>");
		sbXml.append(ua.enable_smtp);
		sbXml.append("</enable_smtp>");
		sbXml.append("<enable_pop3>");
		sbXml.append(ua.enable_pop3);
		sbXml.append("</enable_pop3>");
		sbXml.append("<enable_imap4>");
		sbXml.append(ua.enable_imap4);
		sbXml.append("</enable_imap4>");
		sbXml.append("<enable_webaccess>");
		sbXml.append(ua.enable_webaccess);
		sbXml.append("</enable_webaccess>");
		sbXml.append("<enable_localdomain>");
		sbXml.append(ua.enable_localdomain);
		sbXml.append("</enable_localdomain>");
		sbXml.append("<max_mailbox_size>");
		// Appending an empty string turns the numeric limit into its decimal text, so a limit of
		// 100 becomes the element text 100.
		sbXml.append(ua.max_mailbox_size + "");
		sbXml.append("</max_mailbox_size>");
		sbXml.append("<max_mailbox_msgs>");
		sbXml.append(ua.max_mailbox_msgs + "");
		sbXml.append("</max_mailbox_msgs>");
		// Profile elements appear only when the account carries a UserProfile. Without one, the
		// property element ends right after max_mailbox_msgs.
		if (ua.m_UserProfile != null) {
			sbXml.append("<first_name>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.first_name, false, false));
			sbXml.append("</first_name>");
			sbXml.append("<last_name>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.last_name, false, false));
			sbXml.append("</last_name>");
			sbXml.append("<organization>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.organization, false, false));
			sbXml.append("</organization>");
			sbXml.append("<department>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.department, false, false));
			sbXml.append("</department>");
			sbXml.append("<address>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.address, false, false));
			sbXml.append("</address>");
			sbXml.append("<city>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.city, false, false));
			sbXml.append("</city>");
			sbXml.append("<postalcode>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.postalcode, false, false));
			sbXml.append("</postalcode>");
			sbXml.append("<position>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.position, false, false));
			sbXml.append("</position>");
			sbXml.append("<fax>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.fax, false, false));
			sbXml.append("</fax>");
			sbXml.append("<telephone>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.telephone, false, false));
			sbXml.append("</telephone>");
			sbXml.append("<state_province>");
			sbXml
					.append(Util
							.htmlspecialchars(ua.m_UserProfile.state_province, false, false));
			sbXml.append("</state_province>");
			sbXml.append("<country>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.country, false, false));
			sbXml.append("</country>");
			sbXml.append("<sortno>");
			// iSortno is numeric and is written through String.valueOf rather than escaped.
			sbXml.append(String.valueOf(ua.m_UserProfile.iSortno));
			sbXml.append("</sortno>");
			sbXml.append("<items>");
			sbXml.append(ua.m_UserProfile.items + "");
			sbXml.append("</items>");
			sbXml.append("<mobile>");
			sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.mobile, false, false));
			sbXml.append("</mobile>");
		}
		sbXml.append("</property>");
		sbXml.append("</response>");
		return sbXml.toString();
	}
	
	/**
	 * 根据用户的别名以及域获取用户的用户名信息
	 */
	public static String doGetUserInfo(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String aliasName = RemoteApiUtil
				.getValue(objSource, "request.property.alias");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String userAccount = aliasName+"@"+domain;
		
		// AliasList.getAliasList supplies the alias table, and this method only reads from it.
		AliasList al = AliasList.getAliasList();
		Alias alias = al.getAlias(userAccount.toLowerCase());//若没有该用户，则alias为null
		System.out.println("doGetUserInfo aliasName = " + aliasName + " domain="+ domain + " return ="  + alias );
		String strReturn = null;
		
		if (alias == null) {//如果用户不存在，则返回“nouser”or"<response><result>nouser</result></response>"
			if (bXml) {
				strReturn = "<response><result>nouser</result></response>";
			} else {
				strReturn = "nouser";
			}
			return strReturn;
		}
		String username = "";
		userAccount = alias.useraccount;
		String[] strsUsernameDomain = null;
		if(userAccount != null){
			strsUsernameDomain = userAccount.split("@");
			username = strsUsernameDomain[0];
			if(strsUsernameDomain.length>1) 
				domain = strsUsernameDomain[1];
		}
		
		//XML形式
		StringBuffer sbXml = new StringBuffer();
		// A resolved alias is always answered in XML, even for servlet callers.
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("<property>");
		sbXml.append("<username>");
		sbXml.append(username);
		sbXml.append("</username>");
		sbXml.append("</property>");
		sbXml.append("</response>");
		return sbXml.toString();
	}

	/**
	 * 显示域内用户信息
	 */
	public static String doGetUserAccountList(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		// Only the domain is read. The accounts come from UserAccountList.init rather than from
		// separate lookups.
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");

		UserAccount ua = null;
		String strReturn = null;
		UserAccountList ual = new UserAccountList();
		try {
			// Any exception thrown by init is caught and ignored, and the reply is still built
			// with result ok from whatever alUserAccount then holds.
			ual.init(domain, 0, null, -1, 0, 0, "");
		} catch (Exception e) {
		}

		// Each account gets its own useraccount element carrying the same fields doGetUserAccount
		// writes for a single account. An empty list yields an empty property element.
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("<property>");

		int iSize = ual.alUserAccount.size();
		for (int i = 0; i < iSize; i++) {
			// The list is untyped, so each entry is cast to UserAccount.
			ua = (UserAccount) ual.alUserAccount.get(i);
			sbXml.append("<useraccount>");
			sbXml.append("<username>");
			sbXml.append(Util.htmlspecialchars(ua.username, false, false));
			sbXml.append("</username>");
			sbXml.append("<domain>");
			sbXml.append(ua.m_domain);
			sbXml.append("</domain>");
			sbXml.append("<password>");
			sbXml.append(Util.htmlspecialchars(ua.getOrgPassword(), false, false));
			sbXml.append("</password>");
			sbXml.append("<usertype>");
			sbXml.append(ua.usertype);
			sbXml.append("</usertype>");
			sbXml.append("<enable>");
			sbXml.append(ua.enable);
			sbXml.append("</enable>");
			sbXml.append("<enable_smtp>");
			sbXml.append(ua.enable_smtp);
			sbXml.append("</enable_smtp>");
			sbXml.append("<enable_pop3>");
			sbXml.append(ua.enable_pop3);
			sbXml.append("</enable_pop3>");
			sbXml.append("<enable_imap4>");
			sbXml.append(ua.enable_imap4);
			sbXml.append("</enable_imap4>");
			sbXml.append("<enable_webaccess>");
			sbXml.append(ua.enable_webaccess);
			sbXml.append("</enable_webaccess>");
			sbXml.append("<enable_localdomain>");
			sbXml.append(ua.enable_localdomain);
			sbXml.append("</enable_localdomain>");
			sbXml.append("<max_mailbox_size>");
			sbXml.append(ua.max_mailbox_size + "");
			sbXml.append("</max_mailbox_size>");
			sbXml.append("<max_mailbox_msgs>");
			sbXml.append(ua.max_mailbox_msgs + "");
			sbXml.append("</max_mailbox_msgs>");
			// As in the single-account reply, an account without a UserProfile gets no profile
			// elements, so entries in one reply can differ in shape.
			if (ua.m_UserProfile != null) {
				sbXml.append("<first_name>");
				sbXml.append(Util
						.htmlspecialchars(ua.m_UserProfile.first_name, false, false));
				sbXml.append("</first_name>");
				sbXml.append("<last_name>");
				sbXml
						.append(Util.htmlspecialchars(ua.m_UserProfile.last_name, false, false));
				sbXml.append("</last_name>");
				sbXml.append("<organization>");
				sbXml.append(Util
						.htmlspecialchars(ua.m_UserProfile.organization, false, false));
				sbXml.append("</organization>");
				sbXml.append("<department>");
				sbXml
						.append(Util.htmlspecialchars(ua.m_UserProfile.department, false, false));
				sbXml.append("</department>");
				sbXml.append("<address>");
				sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.address, false, false));
				sbXml.append("</address>");
				sbXml.append("<city>");
				sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.city, false, false));
				sbXml.append("</city>");
				sbXml.append("<postalcode>");
				sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.postalcode, false, false));
				sbXml.append("</postalcode>");
				sbXml.append("<position>");
				sbXml
						.append(Util.htmlspecialchars(ua.m_UserProfile.position, false, false));
				sbXml.append("</position>");
				sbXml.append("<fax>");
				sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.fax, false, false));
				sbXml.append("</fax>");
				sbXml.append("<telephone>");
				sbXml
						.append(Util.htmlspecialchars(ua.m_UserProfile.telephone, false, false));
				sbXml.append("</telephone>");
				sbXml.append("<state_province>");
				sbXml.append(Util
						.htmlspecialchars(ua.m_UserProfile.state_province, false, false));
				sbXml.append("</state_province>");
				sbXml.append("<country>");
				sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.country, false, false));
				sbXml.append("</country>");
				sbXml.append("<sortno>");
				sbXml.append(String.valueOf(ua.m_UserProfile.iSortno));
				sbXml.append("</sortno>");
				sbXml.append("<items>");
				sbXml.append(ua.m_UserProfile.items + "");
				sbXml.append("</items>");
				sbXml.append("<mobile>");
				sbXml.append(Util.htmlspecialchars(ua.m_UserProfile.mobile, false, false));
				sbXml.append("</mobile>");
			}
			sbXml.append("</useraccount>");
		}
		sbXml.append("</property>");
		sbXml.append("</response>");
		return sbXml.toString();
	}

	/**
	 * 创建用户
	 */
	public static String doCreateUserAccount(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		// A new account object is filled from the request field by field and is persisted only by
		// makeUserAccount at the end. Every early return below happens before that call runs.
		UserAccount ua = new UserAccount();
		ua.username = RemoteApiUtil.getValue(objSource,
				"request.property.username");
		// The name is trimmed before validation, so " Bob " is checked as "Bob". A name that fails
		// Util.checkNameVaild stops the request with usernameinvaild.
		ua.username = ua.username.trim();
		if (!Util.checkNameVaild(ua.username)) {
			String strReturn = null;
			if (bXml) {
				strReturn = "<response><result>usernameinvaild</result></response>";
			} else {
				strReturn = "usernameinvaild";
			}
			return strReturn;
		}
		// Lowercasing comes after the check, so "Bob" is validated as typed and stored as "bob".
		// The profile and module created below use the lowercased name.
		ua.username = ua.username.toLowerCase();
		String password = RemoteApiUtil.getValue(objSource,
				"request.property.password");

		// A value beginning with "{md5}" goes to setPassword and anything else goes to
		// setPassword_sys. For example, "{md5}..." takes the first path and "secret" takes the
		// second.
		if (password.startsWith("{md5}")) {
			ua.setPassword(password);
		} else {
			ua.setPassword_sys(password);
		}

		// A missing or empty usertype falls back to UserAccount.usertype_USER. Any other value is
		// kept exactly as sent.
		ua.usertype = RemoteApiUtil.getValue(objSource,
				"request.property.usertype");
		if (ua.usertype == null) {
			ua.usertype = UserAccount.usertype_USER;
		} else if (ua.usertype.equals("")) {
			ua.usertype = UserAccount.usertype_USER;
		}

		ua.m_domain = RemoteApiUtil
				.getValue(objSource, "request.property.domain");
		// The domain is checked with the same name rule as the username but is neither trimmed nor
		// lowercased. A failure returns domainnameinvaild before the profile is built.
		if (!Util.checkNameVaild(ua.m_domain)) {
			String strReturn = null;
			if (bXml) {
				strReturn = "<response><result>domainnameinvaild</result></response>";
			} else {
				strReturn = "domainnameinvaild";
			}
			return strReturn;
		}

		// The profile is created for the lowercased username and the validated domain before its
		// fields are copied from the request.
		ua.m_UserProfile = new UserProfile(ua.username, ua.m_domain);
		ua.m_UserProfile.first_name = RemoteApiUtil.getValue(objSource,
				"request.property.first_name");
		// Only a null first_name falls back to the username; an empty string sent by the client is
		// kept.
		if (ua.m_UserProfile.first_name == null)
			ua.m_UserProfile.first_name = ua.username;
		ua.m_UserProfile.last_name = RemoteApiUtil.getValue(objSource,
				"request.property.last_name");
		ua.m_UserProfile.organization = RemoteApiUtil.getValue(objSource,
				"request.property.organization");
		ua.m_UserProfile.department = RemoteApiUtil.getValue(objSource,
				"request.property.department");
		ua.m_UserProfile.address = RemoteApiUtil.getValue(objSource,
				"request.property.address");
		ua.m_UserProfile.city = RemoteApiUtil.getValue(objSource,
				"request.property.city");
		ua.m_UserProfile.postalcode = RemoteApiUtil.getValue(objSource,
				"request.property.postalcode");
		ua.m_UserProfile.position = RemoteApiUtil.getValue(objSource,
				"request.property.position");
		ua.m_UserProfile.fax = RemoteApiUtil.getValue(objSource,
				"request.property.fax");
		ua.m_UserProfile.telephone = RemoteApiUtil.getValue(objSource,
				"request.property.telephone");
		ua.m_UserProfile.state_province = RemoteApiUtil.getValue(objSource,
				"request.property.state_province");
		ua.m_UserProfile.country = RemoteApiUtil.getValue(objSource,
				"request.property.country");
		ua.m_UserProfile.sec_email = RemoteApiUtil.getValue(objSource,
				"request.property.sec_email");
		// A missing or non-numeric sortno makes parseInt throw, and the catch leaves 0. For
		// example, "7" gives 7 and "x" gives 0.
		try {
			ua.m_UserProfile.iSortno = Integer.parseInt(RemoteApiUtil
					.getValue(objSource, "request.property.sortno"));
		} catch (Exception ie) {
			ua.m_UserProfile.iSortno = 0;
		}
		ua.m_UserProfile.mobile = RemoteApiUtil.getValue(objSource,
				"request.property.mobile");
		// items follows the same pattern with 50 as the fallback, so an absent or unparsable value
		// yields 50.
		try {
			ua.m_UserProfile.items = Integer.parseInt(RemoteApiUtil
					.getValue(objSource, "request.property.items"));
		} catch (Exception ie) {
			ua.m_UserProfile.items = 50;
		}

		// These service switches are copied as strings, with no conversion and no default.
		ua.enable = RemoteApiUtil.getValue(objSource,
				"request.property.enable");
		ua.enable_smtp = RemoteApiUtil.getValue(objSource,
				"request.property.enable_smtp");
		ua.enable_pop3 = RemoteApiUtil.getValue(objSource,
				"request.property.enable_pop3");
		ua.enable_sms = RemoteApiUtil.getValue(objSource,
				"request.property.enable_sms");
		ua.enable_imap4 = RemoteApiUtil.getValue(objSource,
				"request.property.enable_imap4");
		ua.enable_webaccess = RemoteApiUtil.getValue(objSource,
				"request.property.enable_webaccess");
		ua.enable_localdomain = RemoteApiUtil.getValue(objSource,
				"request.property.enable_localdomain");

		ua.enable_sms = RemoteApiUtil.getValue(objSource,
				"request.property.enable_sms");
		// A size or message limit that fails to parse is ignored, so the field keeps the value the
		// new UserAccount started with.
		try {
			ua.max_mailbox_size = Integer
					.parseInt(RemoteApiUtil.getValue(objSource,
							"request.property.max_mailbox_size"));
		} catch (Exception e) {
		}
		try {
			ua.max_mailbox_msgs = Integer
					.parseInt(RemoteApiUtil.getValue(objSource,
							"request.property.max_mailbox_msgs"));
		} catch (Exception e) {
		}

		// Module settings are read with getValue_null and applied only when it returns non-null. A
		// key absent from the request therefore leaves the value UserModule was constructed with.
		ua.m_UserModule = new UserModule(ua.username, ua.m_domain);

		String strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.enable_mms");
		
		// Boolean settings go through Util.getBool4String and numeric ones through
		// Util.getInt4String. Text settings such as alias, expiredtime or the frequency values are
		// stored as received.
		if (strValue != null)
			ua.m_UserModule.enable_mms = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.enable_xmpp");
		if(strValue != null)
			ua.m_UserModule.enable_xmpp = Util.getBool4String(strValue);
		
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.enable_rcpt_localdomain");
		if (strValue != null)
			ua.m_UserModule.enable_rcpt_localdomain = Util
					.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_pop3_delete");
		if (strValue != null)
			ua.m_UserModule.disable_pop3_delete = Util
					.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.save_client_sentmail");
		if (strValue != null)
			ua.m_UserModule.save_client_sentmail = Util
					.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.enable_mms");
		if (strValue != null)
			ua.m_UserModule.enable_mms = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.alias");
		if (strValue != null)
			ua.m_UserModule.alias = strValue;
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.expiredtime");
		if (strValue != null)
			ua.m_UserModule.expiredtime = strValue;
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.fm_enable");
		if (strValue != null)
			ua.m_UserModule.fm_enable = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.fm_size");
		if (strValue != null)
			ua.m_UserModule.fm_size = Util.getInt4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.fm_upload_size");
		if (strValue != null)
			ua.m_UserModule.fm_upload_size = Util.getInt4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.wm_viewsrc");
		if (strValue != null)
			ua.m_UserModule.wm_viewsrc = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.sendmail_freq");
		if (strValue != null)
			ua.m_UserModule.sendmail_freq = strValue;
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.sendsms_freq");
		if (strValue != null)
			ua.m_UserModule.sendsms_freq = strValue;
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.sendmms_freq");
		if (strValue != null)
			ua.m_UserModule.sendmms_freq = strValue;
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.max_sendmail_size");
		if (strValue != null)
			ua.m_UserModule.max_sendmail_size = Util.getInt4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.wm_max_attachment_size");
		if (strValue != null)
			ua.m_UserModule.wm_max_attachment_size = Util
					.getInt4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.default_language");
		if (strValue != null)
			ua.m_UserModule.default_language = strValue;
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_changepwd");
		if (strValue != null)
			ua.m_UserModule.disable_changepwd = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_profile");
		if (strValue != null)
			ua.m_UserModule.disable_profile = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_pop3agent");
		if (strValue != null)
			ua.m_UserModule.disable_pop3agent = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_autoforward");
		if (strValue != null)
			ua.m_UserModule.disable_autoforward = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_autoreply");
		if (strValue != null)
			ua.m_UserModule.disable_autoreply = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_publicaddressbook");
		if (strValue != null)
			ua.m_UserModule.disable_publicaddressbook = Util
					.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_personaladdressbook");
		if (strValue != null)
			ua.m_UserModule.disable_personaladdressbook = Util
					.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_note");
		if (strValue != null)
			ua.m_UserModule.disable_note = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_webmail_delete");
		if (strValue != null)
			ua.m_UserModule.disable_webmail_delete = Util
					.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.default_savedraft");
		if (strValue != null)
			ua.m_UserModule.default_savedraft = Util.getBool4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.pop3_force_delete");
		if (strValue != null)
			ua.m_UserModule.pop3_force_delete = Util.getBool4String(strValue);

		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.clean_mail_interval");
		if (strValue != null)
			ua.m_UserModule.clean_mail_interval = Util.getInt4String(strValue);
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.clean_mail_interval_send");
		if (strValue != null)
			ua.m_UserModule.clean_mail_interval_send = Util
					.getInt4String(strValue);  

		// DN, OU and ldap_dn are taken verbatim, each only when present in the request.
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.DN");
		if (strValue != null)
			ua.m_UserModule.DN = strValue;
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.OU");
		if (strValue != null)
			ua.m_UserModule.OU = strValue;
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.ldap_dn");
		if (strValue != null)
			ua.m_UserModule.ldap_dn = strValue;

		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.withdraw_flag");
		if (strValue != null)
			ua.m_UserModule.withdraw_flag = Util.getBool4String(strValue);

		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_sendmail_bysmtp");
		if (strValue != null)
			ua.m_UserModule.disable_sendmail_bysmtp = Util
					.getBool4String(strValue);

		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.only_pop3_days");
		if (strValue != null)
			ua.m_UserModule.only_pop3_days = Util.getInt4String(strValue);

		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.disable_bulletin");
		if (strValue != null)
			ua.m_UserModule.disable_bulletin = Util.getBool4String(strValue);

		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.enable_groupsend");
		if (strValue != null)
			ua.m_UserModule.enable_groupsend = Util.getBool4String(strValue);

		// -2 when the request does not set the value
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.lf_upload_size");
		if (strValue != null)
			ua.m_UserModule.lf_upload_size = Util.getInt4String(strValue);
		else
			ua.m_UserModule.lf_upload_size = -2;
		// The expiry reminder setting uses the same -2 marker as lf_upload_size when the request
		// leaves it out.
		strValue = RemoteApiUtil.getValue_null(
				objSource, "request.property.lf_expired_ahead_awoke_days");
		if (strValue != null)
			ua.m_UserModule.lf_expired_ahead_awoke_days = Util
					.getInt4String(strValue);
		else
			ua.m_UserModule.lf_expired_ahead_awoke_days = -2;

		int iRet = 0;
		try {
			// makeUserAccount receives the default resource bundle and reports its outcome as an
			// integer. An exception makes the method return null without writing the API log entry
			// below.
			iRet = ua.makeUserAccount(ResourceManager.m_DefResource);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		String strReturn = null;
		// Each known code maps to one result: 0 gives getGeneralOk or ok, then 1 moresize, 2
		// exist, 3 fail, 4 moreusers, 5 moredomaingroups, 6 moredomainnetdisk, 7
		// moredomainnetdiskupload and 8 moredomainupload. The same word is used in both reply
		// forms. Any other code leaves strReturn null. For example, a result of 2 answers exist,
		// or its XML form.
		if (iRet == 0) {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralOk();
			} else {
				strReturn = "ok";
			}
		} else if (iRet == 1) {
			if (bXml) {
				strReturn = "<response><result>moresize</result></response>";
			} else {
				strReturn = "moresize";
			}
		} else if (iRet == 2) {
			if (bXml) {
				strReturn = "<response><result>exist</result></response>";
			} else {
				strReturn = "exist";
			}
		} else if (iRet == 3) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
		} else if (iRet == 4) {
			if (bXml) {
				strReturn = "<response><result>moreusers</result></response>";
			} else {
				strReturn = "moreusers";
			}
		} else if (iRet == 5) {
			if (bXml) {
				strReturn = "<response><result>moredomaingroups</result></response>";
			} else {
				strReturn = "moredomaingroups";
			}
		} else if (iRet == 6) {
			if (bXml) {
				strReturn = "<response><result>moredomainnetdisk</result></response>";
			} else {
				strReturn = "moredomainnetdisk";
			}
		} else if (iRet == 7) {
			if (bXml) {
				strReturn = "<response><result>moredomainnetdiskupload</result></response>";
			} else {
				strReturn = "moredomainnetdiskupload";
			}
		} else if (iRet == 8) {
			if (bXml) {
				strReturn = "<response><result>moredomainupload</result></response>";
			} else {
				strReturn = "moredomainupload";
			}
		}

		// The creation is logged whatever code makeUserAccount returned. The message language is
		// picked by ServerConf.i_LOG_LANGUAGE.
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010,
					"远程API接口创建用户 :" + ua.username + "@" + ua.m_domain);
		else
			MailMain.s_ApiLog.log("0",
					4, 2010,
					"API doCreateUserAccount :" + ua.username + "@"
							+ ua.m_domain);

		return strReturn;

	}

	/**
	 * 删除用户
	 */
	public static String doDeleteUserAccount(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");

		// deleteUser takes an array of addresses, so the single account is wrapped in a
		// one-element array holding "username@domain".
		String users[] = new String[1];
		users[0] = username + "@" + domain;

		// The log entry is written before deleteUser runs, so it records the attempt, not its
		// outcome.
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2011,
					"远程API接口删除用户(" + username + "@" + domain + ")");
		else
			MailMain.s_ApiLog.log("0",
					4, 2011,
					"API delete useraccount(" + username + "@" + domain + ")");

		// deleteUser's code decides the reply: 0 means deleted, 1 answers notexist, and any other
		// value answers fail.
		int iRet = UserAccountAdmin.deleteUser(domain, users);

		String strReturn = null;

		if (bXml) {
			if (iRet == 0) {
				strReturn = RemoteAPIServer.getGeneralOk();
			} else if (iRet == 1) {
				strReturn = "<response><result>notexist</result></response>";
			} else {
				strReturn = RemoteAPIServer.getGeneralFail();
			}
		} else if (iRet == 0) {
			strReturn = "ok";
		} else if (iRet == 1) {
			strReturn = "notexist";
		} else {
			strReturn = "fail";
		}
		return strReturn;
	}

	/**
	 * 修改用户信息
	 */
	public static String doChangeProfile(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");

		UserAccount ua = null;
		// An unknown account returns the generic XML fail for both request forms, before anything
		// is logged.
		ua = UserAccountAdmin.getUserAccount(domain, username);
		if (ua == null)
			return RemoteAPIServer.getGeneralFail();
		// m_domain is replaced with the domain from the request before the edits and the final
		// save.
		ua.m_domain = new String(domain);

		// actiontype names the fields to change. Every block below tests it with indexOf, so one
		// request can change any number of fields, and the order of markers inside actiontype does
		// not matter. Because the test is a substring match, the text of the R_UserAccount
		// constants decides which blocks fire.
		String actiontype = RemoteApiUtil.getValue(objSource,
				"request.actiontype");
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010,
					"远程AIP接口修改用户(" + username + "@" + domain + ")");
		else
			MailMain.s_ApiLog.log("0",
					4, 2010,
					"change useraccount(" + username + "@" + domain + ")");
		// Each block overwrites its field with whatever getValue returns for the matching key,
		// then writes one log line. Fields whose marker is absent keep the values loaded with the
		// account.
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_FIRSTNAME) != -1) {
			ua.m_UserProfile.first_name = RemoteApiUtil.getValue(objSource,
					"request.property.first_name");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 昵称)" + ua.m_UserProfile.first_name);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " first_name)" + ua.m_UserProfile.first_name);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_LASTNAME) != -1) {
			ua.m_UserProfile.last_name = RemoteApiUtil.getValue(objSource,
					"request.property.last_name");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 名)" + ua.m_UserProfile.last_name);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " last_name)" + ua.m_UserProfile.last_name);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ORGANIZATION) != -1) {
			ua.m_UserProfile.organization = RemoteApiUtil.getValue(objSource,
					"request.property.organization");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 组织单位)" + ua.m_UserProfile.organization);
			else
				MailMain.s_ApiLog
						.log("0", 4, 2010,
								"change useraccount profile(" + username + "@"
										+ domain + " organization)"
										+ ua.m_UserProfile.organization);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_DEPARTMENT) != -1) {
			ua.m_UserProfile.department = RemoteApiUtil.getValue(objSource,
					"request.property.department");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 部门)" + ua.m_UserProfile.department);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " department)" + ua.m_UserProfile.department);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ADDRESS) != -1) {
			ua.m_UserProfile.address = RemoteApiUtil.getValue(objSource,
					"request.property.address");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 地址)" + ua.m_UserProfile.address);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " address)" + ua.m_UserProfile.address);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_CITY) != -1) {
			ua.m_UserProfile.city = RemoteApiUtil.getValue(objSource,
					"request.property.city");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 城市)" + ua.m_UserProfile.city);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " city)" + ua.m_UserProfile.city);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_POSTALCODE) != -1) {
			ua.m_UserProfile.postalcode = RemoteApiUtil.getValue(objSource,
					"request.property.postalcode");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 邮政编码)" + ua.m_UserProfile.postalcode);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " postalcode)" + ua.m_UserProfile.postalcode);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_POSITION) != -1) {
			ua.m_UserProfile.position = RemoteApiUtil.getValue(objSource,
					"request.property.position");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 职位)" + ua.m_UserProfile.position);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " position)" + ua.m_UserProfile.position);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_FAX) != -1) {
			ua.m_UserProfile.fax = RemoteApiUtil.getValue(objSource,
					"request.property.fax");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 传真)" + ua.m_UserProfile.fax);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " fax)" + ua.m_UserProfile.fax);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_TELEPHONE) != -1) {
			ua.m_UserProfile.telephone = RemoteApiUtil.getValue(objSource,
					"request.property.telephone");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 电话)" + ua.m_UserProfile.telephone);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " telephone)" + ua.m_UserProfile.telephone);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_PROVINCE) != -1) {
			ua.m_UserProfile.state_province = RemoteApiUtil.getValue(objSource,
					"request.property.state_province");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 省)" + ua.m_UserProfile.state_province);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " state_province)"
								+ ua.m_UserProfile.state_province);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_COUNTRY) != -1) {
			ua.m_UserProfile.country = RemoteApiUtil.getValue(objSource,
					"request.property.country");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 国家)" + ua.m_UserProfile.country);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " country)" + ua.m_UserProfile.country);
		}
		// Numeric fields such as items, sortno and the size limits are converted with
		// Util.getInt4String before assignment.
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ITEMS) != -1) {
			ua.m_UserProfile.items = Util.getInt4String(RemoteApiUtil
					.getValue(objSource, "request.property.items"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 每页显示记录数)" + ua.m_UserProfile.items);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " items)" + ua.m_UserProfile.items);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_MOBILE) != -1) {
			ua.m_UserProfile.mobile = RemoteApiUtil.getValue(objSource,
					"request.property.mobile");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 手机号码)" + ua.m_UserProfile.mobile);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " mobile)" + ua.m_UserProfile.mobile);
		}
		if (actiontype.indexOf(R_UserAccount.Action_PROFILE_SORTNO) != -1) {
			ua.m_UserProfile.iSortno = Util.getInt4String(RemoteApiUtil
					.getValue(objSource, "request.property.sortno"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 排序号)" + ua.m_UserProfile.iSortno);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " srotno)" + ua.m_UserProfile.iSortno);

		}
		if (actiontype.indexOf(R_UserAccount.ACTION_SEC_MAIL) != -1) {
			ua.m_UserProfile.sec_email = RemoteApiUtil.getValue(objSource,
					"request.property.sec_email");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 保密邮箱)" + ua.m_UserProfile.sec_email);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " sec_email)" + ua.m_UserProfile.sec_email);
		}
		// Account-level switches such as enable and enable_smtp are stored as the received
		// strings. The UserModule switches further down are converted to booleans with
		// Util.getBool4String.
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ENABLE) != -1) {
			ua.enable = RemoteApiUtil.getValue(objSource,
					"request.property.enable");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 启动服务项)" + ua.enable);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable)" + ua.enable);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ENABLE_SMTP) != -1) {
			ua.enable_smtp = RemoteApiUtil.getValue(objSource,
					"request.property.enable_smtp");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 启动SMTP服务项)" + ua.enable_smtp);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable_smtp)" + ua.enable_smtp);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ENABLE_POP3) != -1) {
			ua.enable_pop3 = RemoteApiUtil.getValue(objSource,
					"request.property.enable_pop3");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 启动POP3服务项)" + ua.enable_pop3);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable_pop3)" + ua.enable_pop3);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ENABLE_IMAP4) != -1) {
			ua.enable_imap4 = RemoteApiUtil.getValue(objSource,
					"request.property.enable_imap4");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 启动IMAP4服务项)" + ua.enable_imap4);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable_imap4)" + ua.enable_imap4);
		}
		// The XMPP switch is kept on m_UserModule rather than on the account fields themselves.
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ENABLE_XMPP) != -1) {
			ua.m_UserModule.enable_xmpp = Util.getBool4String(RemoteApiUtil
					.getValue(objSource, "request.property.enable_xmpp"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 启动XMPP服务项)" + ua.m_UserModule.enable_xmpp);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable_xmpp)" + ua.m_UserModule.enable_xmpp);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ENABLE_WEBACCESS) != -1) {
			ua.enable_webaccess = RemoteApiUtil.getValue(objSource,
					"request.property.enable_webaccess");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 启动WEB服务项)" + ua.enable_webaccess);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable_webaccess)" + ua.enable_webaccess);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ENABLE_LOCALMAIL) != -1) {
			ua.enable_localdomain = RemoteApiUtil.getValue(objSource,
					"request.property.enable_localdomain");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 只能发邮件到本域)" + ua.enable_localdomain);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable_localdomain)" + ua.enable_localdomain);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_ENABLE_RCPT_LOCALDOMAIN) != -1) {
			ua.m_UserModule.enable_rcpt_localdomain = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.enable_rcpt_localdomain"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 只能接收本域邮件)"
								+ ua.m_UserModule.enable_rcpt_localdomain);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable_rcpt_localdomain)"
								+ ua.m_UserModule.enable_rcpt_localdomain);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DEFAULT_SAVEDRAFT) != -1) {
			ua.m_UserModule.default_savedraft = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.default_savedraft"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 保存到草稿箱)"
								+ ua.m_UserModule.default_savedraft);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " default_savedraft)"
								+ ua.m_UserModule.default_savedraft);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_POP3_FORCE_DELETE) != -1) {
			ua.m_UserModule.pop3_force_delete = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.pop3_force_delete"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " POP3接收完邮件后强制删除)"
								+ ua.m_UserModule.pop3_force_delete);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " pop3_force_delete)"
								+ ua.m_UserModule.pop3_force_delete);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_ENABLE_MULTIPOP) != -1) {
			ua.m_UserModule.enable_multipop = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.enable_multipop"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 允许多POP客户端)"
								+ ua.m_UserModule.enable_multipop);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable_multipop)"
								+ ua.m_UserModule.enable_multipop);
		}
		// One marker updates two fields: both clean_mail_interval and clean_mail_interval_send are
		// read, while the log line reports only the first.
		if (actiontype.indexOf(R_UserAccount.ACTION_CLEAN_MAIL_INTERVAL) != -1) {
			ua.m_UserModule.clean_mail_interval = Util
					.getInt4String(RemoteApiUtil.getValue(objSource,
							"request.property.clean_mail_interval"));
			ua.m_UserModule.clean_mail_interval_send = Util
					.getInt4String(RemoteApiUtil.getValue(objSource,
							"request.property.clean_mail_interval_send"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 自动清理邮件时间间隔)"
								+ ua.m_UserModule.clean_mail_interval);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " clean_mail_interval)"
								+ ua.m_UserModule.clean_mail_interval);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DISABLE_POP3_DELETE) != -1) {
			ua.m_UserModule.disable_pop3_delete = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.disable_pop3_delete"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 不允许通过POP3方式删除邮件)"
								+ ua.m_UserModule.disable_pop3_delete);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " disable_pop3_delete)"
								+ ua.m_UserModule.disable_pop3_delete);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_SAVE_CLIENT_SENTMAIL) != -1) {
			ua.m_UserModule.save_client_sentmail = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.save_client_sentmail"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 保存客户端发送的邮件)"
								+ ua.m_UserModule.save_client_sentmail);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " save_client_sentmail)"
								+ ua.m_UserModule.save_client_sentmail);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ENABLE_SMS) != -1) {
			ua.enable_sms = RemoteApiUtil.getValue(objSource,
					"request.property.enable_sms");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 启用短信服务)" + ua.enable_sms);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable_sms)" + ua.enable_sms);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ENABLE_MMS) != -1) {
			ua.m_UserModule.enable_mms = Util.getBool4String(RemoteApiUtil
					.getValue(objSource, "request.property.enable_mms"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 启用彩信服务)" + ua.m_UserModule.enable_mms);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " enable_mms)" + ua.m_UserModule.enable_mms);
		}
		// The alias here is the UserModule alias string, and it is assigned as received.
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_ALIAS) != -1) {
			ua.m_UserModule.alias = RemoteApiUtil.getValue(objSource,
					"request.property.alias");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 别名)" + ua.m_UserModule.alias);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " alias)" + ua.m_UserModule.alias);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_EXPIREDTIME) != -1) {
			ua.m_UserModule.expiredtime = RemoteApiUtil.getValue(objSource,
					"request.property.expiredtime");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 有效期)" + ua.m_UserModule.expiredtime);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " expiredtime)"
								+ ua.m_UserModule.expiredtime);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_MAX_MAILBOX_SIZE) != -1) {
			ua.max_mailbox_size = Util.getInt4String(RemoteApiUtil.getValue(
					objSource, "request.property.max_mailbox_size"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 最大空间)" + ua.max_mailbox_size);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " max_mailbox_size)"
								+ ua.max_mailbox_size);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_MAX_MAILBOX_MSGS) != -1) {
			ua.max_mailbox_msgs = Util.getInt4String(RemoteApiUtil.getValue(
					objSource, "request.property.max_mailbox_msgs"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 最多邮件数)" + ua.max_mailbox_msgs);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " max_mailbox_msgs)"
								+ ua.max_mailbox_msgs);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_FM_ENABLE) != -1) {
			ua.m_UserModule.fm_enable = Util.getBool4String(RemoteApiUtil
					.getValue(objSource, "request.property.fm_enable"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 启用网络硬盘)" + ua.m_UserModule.fm_enable);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " fm_enable)" + ua.m_UserModule.fm_enable);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_FM_SIZE) != -1) {
			ua.m_UserModule.fm_size = Util.getInt4String(RemoteApiUtil
					.getValue(objSource, "request.property.fm_size"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 最大分配网络硬盘空间)" + ua.m_UserModule.fm_size);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " fm_size)" + ua.m_UserModule.fm_size);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_FM_UPLOAD_SIZE) != -1) {
			ua.m_UserModule.fm_upload_size = Util.getInt4String(RemoteApiUtil
					.getValue(objSource, "request.property.fm_upload_size"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 网络硬盘允许上传最大的文件大小)"
								+ ua.m_UserModule.fm_upload_size);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " fm_upload_size)"
								+ ua.m_UserModule.fm_upload_size);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_WM_VIEWSRC) != -1) {
			ua.m_UserModule.wm_viewsrc = Util.getBool4String(RemoteApiUtil
					.getValue(objSource, "request.property.wm_viewsrc"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 允许用户查看邮件原文)"
								+ ua.m_UserModule.wm_viewsrc);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " wm_viewsrc)" + ua.m_UserModule.wm_viewsrc);
		}
		// The send frequency values are kept as the received strings, and their format is not
		// checked here.
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_SENDMAIL_FREQ) != -1) {
			ua.m_UserModule.sendmail_freq = RemoteApiUtil.getValue(objSource,
					"request.property.sendmail_freq");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 发送邮件频率)" + ua.m_UserModule.sendmail_freq);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " sendmail_freq)"
								+ ua.m_UserModule.sendmail_freq);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_SENDSMS_FREQ) != -1) {
			ua.m_UserModule.sendsms_freq = RemoteApiUtil.getValue(objSource,
					"request.property.sendsms_freq");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 发送短信频率)" + ua.m_UserModule.sendsms_freq);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " sendsms_freq)"
								+ ua.m_UserModule.sendsms_freq);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_SENDMMS_FREQ) != -1) {
			ua.m_UserModule.sendmms_freq = RemoteApiUtil.getValue(objSource,
					"request.property.sendmms_freq");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 发送彩信频率)" + ua.m_UserModule.sendmms_freq);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " sendmms_freq)"
								+ ua.m_UserModule.sendmms_freq);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_MAX_SENDMAIL_SIZE) != -1) {
			ua.m_UserModule.max_sendmail_size = Util.getInt4String(RemoteApiUtil
					.getValue(objSource, "request.property.max_sendmail_size"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 允许发送最大邮件)"
								+ ua.m_UserModule.max_sendmail_size);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " max_sendmail_size)"
								+ ua.m_UserModule.max_sendmail_size);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_WM_MAX_ATTACHMENT_SIZE) != -1) {
			ua.m_UserModule.wm_max_attachment_size = Util
					.getInt4String(RemoteApiUtil.getValue(objSource,
							"request.property.wm_max_attachment_size"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog
						.log("0", 4, 2010,
								"远程AIP接口修改用户的(" + username + "@" + domain
										+ " 允许Web上传最大的附件大小)"
										+ ua.m_UserModule.wm_max_attachment_size);
			else
				MailMain.s_ApiLog
						.log("0", 4, 2010,
								"change useraccount profile(" + username + "@"
										+ domain + " wm_max_attachment_size)"
										+ ua.m_UserModule.wm_max_attachment_size);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DEFAULT_LANGUAGE) != -1) {
			ua.m_UserModule.default_language = RemoteApiUtil.getValue(
					objSource, "request.property.default_language");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 默认语言)" + ua.m_UserModule.default_language);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " default_language)"
								+ ua.m_UserModule.default_language);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DISABLE_CHANGEPWD) != -1) {
			ua.m_UserModule.disable_changepwd = Util.getBool4String(RemoteApiUtil
					.getValue(objSource, "request.property.disable_changepwd"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 禁用修改个人密码)"
								+ ua.m_UserModule.disable_changepwd);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " disable_changepwd)"
								+ ua.m_UserModule.disable_changepwd);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DISABLE_PROFILE) != -1) {
			ua.m_UserModule.disable_profile = Util.getBool4String(RemoteApiUtil
					.getValue(objSource, "request.property.disable_profile"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 禁用修改个人信息)" + ua.m_UserModule.disable_profile);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " disable_profile)"
								+ ua.m_UserModule.disable_profile);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DISABLE_POP3AGENT) != -1) {
			ua.m_UserModule.disable_pop3agent = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.disable_pop3agent"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 禁用外部 POP3 邮箱)"
								+ ua.m_UserModule.disable_pop3agent);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " disable_pop3agent)"
								+ ua.m_UserModule.disable_pop3agent);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DISABLE_AUTOFORWARD) != -1) {
			ua.m_UserModule.disable_autoforward = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.disable_autoforward"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 禁用自动转发)"
								+ ua.m_UserModule.disable_autoforward);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " disable_autoforward)"
								+ ua.m_UserModule.disable_autoforward);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DISABLE_AUTOREPLY) != -1) {
			ua.m_UserModule.disable_autoreply = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.disable_autoreply"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 禁用自动回复)" + ua.m_UserModule.disable_autoreply);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " disable_autoreply)"
								+ ua.m_UserModule.disable_autoreply);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DISABLE_PUBLICADDRESSBOOK) != -1) {
			ua.m_UserModule.disable_publicaddressbook = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.disable_publicaddressbook"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 禁用公共地址簿)"
								+ ua.m_UserModule.disable_publicaddressbook);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " disable_publicaddressbook)"
								+ ua.m_UserModule.disable_publicaddressbook);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DISABLE_PERSONALADDRESSBOOK) != -1) {
			ua.m_UserModule.disable_personaladdressbook = Util
					.getBool4String(RemoteApiUtil.getValue(objSource,
							"request.property.disable_personaladdressbook"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 禁用个人通讯录)"
								+ ua.m_UserModule.disable_personaladdressbook);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " disable_personaladdressbook)"
								+ ua.m_UserModule.disable_personaladdressbook);
		}
		if (actiontype.indexOf(R_UserAccount.ACTION_PROFILE_DISABLE_NOTE) != -1) {
			ua.m_UserModule.disable_note = Util.getBool4String(RemoteApiUtil
					.getValue(objSource, "request.property.disable_note"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 禁用记事本)" + ua.m_UserModule.disable_note);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " disable_note)" + ua.m_UserModule.disable_note);
		}
		if (actiontype
				.indexOf(R_UserAccount.ACTION_PROFILE_DISABLE_WEBMAIL_DELETE) != -1) {
			ua.m_UserModule.disable_webmail_delete = Util
					.getBool4String(RemoteApiUtil
							.getValue(objSource,
									"request.property.disable_webmail_delete"));
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " 禁止通过webmail删除邮件)"
								+ ua.m_UserModule.disable_webmail_delete);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " disable_webmail_delete)"
								+ ua.m_UserModule.disable_webmail_delete);
		}
		// The DN marker sets DN, OU and ldap_dn together, so all three are overwritten even when
		// the request sends only one of them.
		if (actiontype.indexOf(R_UserAccount.ACTION_DN) != -1) {
			ua.m_UserModule.DN = RemoteApiUtil.getValue(objSource,
					"request.property.DN");
			ua.m_UserModule.OU = RemoteApiUtil.getValue(objSource,
					"request.property.OU");
			ua.m_UserModule.ldap_dn = RemoteApiUtil.getValue(objSource,
					"request.property.ldap_dn");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"远程AIP接口修改用户的(" + username + "@" + domain
								+ " DN)" + ua.m_UserModule.DN);
			else
				MailMain.s_ApiLog.log("0",
						4, 2010,
						"change useraccount profile(" + username + "@" + domain
								+ " DN)" + ua.m_UserModule.DN);
		}

		int iRet = 0;
		try {
			// Nothing is persisted until this single saveProfile call; every edit above lives only
			// on the loaded object until then. A thrown exception is treated as code 1.
			iRet = ua.saveProfile(true, true);
		} catch (Exception e) {
			iRet = 1;
		}

		String strReturn = null;
		// Only 0 counts as success. Every other code, including the 1 set on an exception, answers
		// fail.
		if (iRet == 0) {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralOk();
			} else {
				strReturn = "ok";
			}
		} else {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralFail();
			} else {
				strReturn = "fail";
			}
		}

		return strReturn;
	}

	public static String doChangeUserName(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String newusername = RemoteApiUtil.getValue(objSource,
				"request.property.newusername");

		// The rename itself happens in makeChangeUserAccount; this method only logs the request
		// and maps the returned code.
		int iRet = makeChangeUserAccount(username, domain, newusername);

		// The log line is written for every outcome and names only the old address.
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010,
					"修改用户名(" + username + "@" + domain + ")");
		else
			MailMain.s_ApiLog.log("0",
					4, 2010,
					"change useraccount username(" + username + "@" + domain
							+ ")");

		String strReturn = "";
		// Codes map as follows: 0 ok, 1 newusernameinvaild, 2 usernamenotexist, 3
		// newusernameexist, and 4 or higher fail. For example, a directory rename that keeps
		// failing returns 5 and answers fail. A negative code leaves the empty string.
		if (iRet == 0) {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralOk();
			} else {
				strReturn = "ok";
			}
		} else if (iRet == 1) {
			if (bXml) {
				strReturn = "<response><result>newusernameinvaild</result></response>";
			} else {
				strReturn = "newusernameinvaild";
			}
		} else if (iRet == 2) {
			if (bXml) {
				strReturn = "<response><result>usernamenotexist</result></response>";
			} else {
				strReturn = "usernamenotexist";
			}
		} else if (iRet == 3) {
			if (bXml) {
				strReturn = "<response><result>newusernameexist</result></response>";
			} else {
				strReturn = "newusernameexist";
			}
		} else if (iRet >= 4) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
		}
		return strReturn;
	}

	/**
	 * Renames an account across several stores in a fixed order. It validates the names, renames
	 * the mailbox directory, then updates the account profile, the organisation entry, the
	 * address-book search index, the public and domain address lists, and finally every group
	 * member list. Failures before the directory rename return codes 1 to 3 with nothing changed.
	 * After the rename, the return value is the saveProfile result or 0, and the later steps run
	 * regardless of it.
	 */
	private static int makeChangeUserAccount(String username, String domain,
			String newusername) {
		String strReturn = null;
		int iRet = 0;

		// The new name must pass Util.checkNameVaild. It is neither trimmed nor lowercased here.
		if (!Util.checkNameVaild(newusername)) {
			iRet = 1;
			return iRet;
		}

		File mailDir = new File(MailMain.s_config.getMailDirPath());
		// isDirectChild confirms that the domain is a single entry directly under the mail
		// directory, and that both names are single entries directly under the domain directory. A
		// name such as "../other" or "a/b" resolves elsewhere, so the request stops with code 2
		// before any path on disk is used.
		if (!isDirectChild(mailDir, domain)
				|| !isDirectChild(new File(mailDir, domain), username)
				|| !isDirectChild(new File(mailDir, domain), newusername)) {
			iRet = 2;
			return iRet;
		}

		// The old user directory must exist, otherwise the code is 2. The new one must not exist,
		// otherwise the code is 3, so a rename onto a name already on disk stops before the move.
		if (!UserAccountAdmin.existUserPath(domain, username)) {
			iRet = 2;
			return iRet;
		}

		if (UserAccountAdmin.existUserPath(domain, newusername)) {
			iRet = 3;
			return iRet;
		}

		// The paths are built with the platform file separator, giving for example
		// <maildir>/corp.test/bob and <maildir>/corp.test/robert.
		String userDir = MailMain.s_config.getMailDirPath()
				+ System.getProperty("file.separator") + domain;
		File file = new File(userDir + System.getProperty("file.separator")
				+ username);

		File userFile = new File(userDir + System.getProperty("file.separator")
				+ newusername);

		try {
			if (!file.renameTo(userFile)) {
				// iRet is set to 5 before the retries, so it stays 5 unless a retry succeeds and
				// resets it to 0.
				iRet = 5;
				int num = 3;
				String str = new String();
				// retry the rename up to three times, two seconds apart
				synchronized (str) {
					while (num > 0) {
						try {
							Thread.sleep(2000);
							num--;
							if (file.renameTo(userFile)) {
								iRet = 0;
								break;
							}
							continue;
						} catch (Exception el) {
							el.printStackTrace();
						}
					}
				}
			} else {
				iRet = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			iRet = 5;
			return iRet;
		}
		// A failed rename returns 5 here, before the account, organisation or address records are
		// touched.
		if (iRet == 5)
			return iRet;

		UserAccount ua = null;
		// With i_AUTHTYPE 0, the account is loaded under the old name and only newusername is set.
		// Otherwise it is loaded under the new name, and both username and newusername are set to
		// it.
		if (ServerConf.i_AUTHTYPE == 0) {
			ua = UserAccountAdmin.getUserAccount(domain, username);
			if (ua != null)
				ua.newusername = newusername;
		} else {
			ua = UserAccountAdmin.getUserAccount(domain, newusername);
			if (ua != null) {
				ua.newusername = newusername;
				ua.username = newusername;
			}
		}
		try {
			// saveProfile's code replaces the 0 left by the rename and becomes the method's
			// result. An exception is printed and leaves 0. The steps below run either way.
			if (ua != null)
				iRet = ua.saveProfile(true, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The organisation entry is looked up under the old address among the departments the
		// account belongs to, and is switched to the new address.
		OrgUserList oul = OrgUserList.getOrgUserList();
		OrgUser ou = null;
		if (ua != null && ua.m_UserDepartments != null)
			ou = oul.findOrgUser(ua.m_UserDepartments.getDepartmentIds(), username + "@" + domain);
		if (ou != null)
			ou.UserAccount = (newusername + "@" + domain);
		// When AddressList.dataType is "database", the change goes through OrgUserManagerImpl; any
		// other value saves the OrgUserList instead.
		if(AddressList.dataType != null && !"".equals(AddressList.dataType)
				&& "database".equals(AddressList.dataType))
			OrgUserManagerImpl.getInstance().updataOrgUser(ou);
		else
			oul.save();	
		
		// The system entry for the old address is removed from the search index, and a fresh entry
		// for the new address is built and stored below.
		AddressBookSearchDB.delete(username + "@" + domain,
				AddressBookBean.ADDRESS_TYPE_SYS);

		Address addr = null;

		String dataType = AddressList.dataType;
		
		// The public address list is loaded and searched by the old address. A found entry is
		// rewritten further down.
		AddressList addrlist = new AddressList();
		addrlist.init(null, null, "public");
		addr = addrlist.findAddress_email(username + "@" + domain);
			
		String firstname = "";
		if(ua != null && ua.m_UserProfile != null) 
			firstname = ua.m_UserProfile.first_name;
		if (firstname == null || "".equals(firstname))
			firstname = newusername;
		
		AddressBookBean abb = new AddressBookBean();
		abb.type = AddressBookBean.ADDRESS_TYPE_SYS;
		abb.setUserAccount(newusername + "@" + domain);
		abb.setAccount(domain);
		abb.setName(firstname);
		abb
				.setAddress("\"" + firstname + "\" <" + newusername + "@"
						+ domain + ">");
		// The sort number and department names are copied only when the account and its profile or
		// departments are present; otherwise the bean keeps its defaults.
		if(ua != null && ua.m_UserProfile != null) 
			abb.setSortno(ua.m_UserProfile.iSortno);
		if (ua != null && ua.m_UserDepartments != null)
			abb.setOrgname(ua.m_UserDepartments.getDepartmentNames());
		AddressBookSearchDB.update(abb);
		
		// A public address-book entry for the old address gets the new email and is saved the same
		// way as the organisation entry, through the database manager or a list save. Its
		// search-index record is then rebuilt with type ADDRESSBOOK and keyed by the entry id, and
		// the cached pages are cleared.
		if(addr != null) {
			addr.EmailAddress = newusername + "@" + domain;
			
			if(dataType.equals("database")){
				AddressFolderManagerImpl.getInstance().updateAddress(addr);
			} else {
				addrlist.save();
			}
			
			abb = new AddressBookBean();
			abb.type = AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK;
			abb.setUserAccount(addr.m_id);
			// The account field of this index record is set to the old address.
			abb.setAccount(username + "@" + domain);
			abb.setName(addr.Name);
			abb.setAddress(addr.EmailAddress);
			if(ua != null && ua.m_UserProfile != null) 
				abb.setSortno(ua.m_UserProfile.iSortno);
			if (ua != null && ua.m_UserDepartments != null)
				abb.setOrgname(ua.m_UserDepartments.getFirstDepartmentName());
			AddressBookSearchDB.update(abb);
			addrlist.cleanCachePage();
		}

		// The domain address list gets the same email rewrite and save, but no search-index
		// record.
		addrlist = new AddressList();
		addrlist.init(domain, null, "domain");
		addr = addrlist.findAddress_email(username + "@" + domain);
		if(addr != null) {
			addr.EmailAddress = newusername + "@" + domain;
			if(dataType.equals("database")){
				AddressFolderManagerImpl.getInstance().updateAddress(addr);
			} else {
				addrlist.save();
			}
		}

		UserAccountList ual = new UserAccountList();

		// A domain administrator's scan is limited to its own domain; for any other account, init
		// is given an empty domain.
		if (ua != null && ua.isUserType(UserAccount.usertype_DOMAINADMIN)) {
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
		UserAccount uaGroup = null;
		UserAccount gua=null;
		Group group = null;

		// rename the member in every group's member list
		for (int i = 0; i < ual.alUserAccount.size(); i++) {
			// Each listed account is reloaded through UserAccountAdmin. Only accounts that have an
			// m_Group get their member list rewritten.
			uaGroup = (UserAccount) ual.alUserAccount.get(i);
			gua = UserAccountAdmin.getUserAccount(uaGroup.m_domain, uaGroup.username);
			if (gua == null || gua.m_Group == null)
				continue;

			// saveExtendUsers writes a new Group that carries only the rewritten member string,
			// the username and the domain.
			group = new Group();

			// replaceMember swaps the old address for the new one and rejoins the list with ";". A
			// group that never listed the old address still gets its list rewritten this way.
			group.users = replaceMember(gua.m_Group.users, username + "@"
					+ domain, newusername + "@" + domain);
			group.username = gua.username;
			group.domain = gua.m_domain;
			group.saveExtendUsers();
		}
		return iRet;
	}

	/**
	 * Returns true only when name is non-empty and, after both paths are made absolute and "." and
	 * ".." are resolved, the child's parent is exactly the parent directory. For parent /mail,
	 * "corp" gives true. "a/b" has the parent /mail/a, and ".." resolves to /, so both give false.
	 */
	private static boolean isDirectChild(File parent, String name) {
		if (name == null || name.length() == 0)
			return false;
		Path parentPath = parent.toPath().toAbsolutePath().normalize();
		Path childPath = new File(parent, name).toPath().toAbsolutePath()
				.normalize();
		return parentPath.equals(childPath.getParent());
	}

	/**
	 * Splits the list on ";" or "," and rejoins it with ";", so commas become semicolons. A part
	 * whose trimmed text equals member becomes newMember, and unmatched parts keep their spacing.
	 * The -1 limit keeps trailing empty parts; they survive a replacement but are dropped, along
	 * with the matched part, when newMember is null. For users "a@x, b@x;" and member "b@x",
	 * replacing with "c@x" gives "a@x;c@x;" and removing gives "a@x". A null list returns null.
	 */
	private static String replaceMember(String users, String member,
			String newMember) {
		if (users == null)
			return null;
		String[] parts = users.split("[;,]", -1);
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			if (part.trim().equals(member)) {
				if (newMember == null)
					continue;
				part = newMember;
			} else if (newMember == null && part.trim().length() == 0) {
				continue;
			}
			if (!first)
				sb.append(";");
			sb.append(part);
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Uses the same separators and trimmed comparison as replaceMember, so " b@x" in the list
	 * matches "b@x". A null list contains nothing.
	 */
	private static boolean containsMember(String users, String member) {
		if (users == null)
			return false;
		String[] parts = users.split("[;,]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().equals(member))
				return true;
		}
		return false;
	}

	public static String doAddUserGroupMember(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1)
				return null;
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}
		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String userGroupMember = RemoteApiUtil.getValue(objSource,
				"request.property.usermember");

		int iRet = 0;

		// The member is checked with the one-argument existUserPath. A missing member sets 1,
		// which skips the group update.
		if (!UserAccountAdmin.existUserPath(userGroupMember)) {
			iRet = 1;
		}

		UserAccount ua = UserAccountAdmin.getUserAccount(domain, username);
		if (iRet != 1 && ua != null) {
			// Only an account that already has an m_Group is treated as a group. Its Group is
			// rebuilt from group.xml in the user path, so the new member is appended to the list
			// as stored on disk.
			if (ua.m_Group != null) {
				try {
					ua.m_Group = new Group();
					ua.m_Group.username = username;
					ua.m_Group.domain = domain;
					ua.m_Group.init(ua.getUserPath() + "group.xml");

					// An empty list gets the member alone; otherwise the member is added after a
					// ";". For example, "a@x" plus "b@x" becomes "a@x;b@x".
					if ("".equals(ua.m_Group.users.trim())) {
						ua.m_Group.users = userGroupMember;
					} else {
						ua.m_Group.users = ua.m_Group.users + ";"
								+ userGroupMember;
					}
					ua.m_Group.saveExtendUsers();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				iRet = 2;
			}
		}
		// A missing account sets 3 even when the member check already set 1, so usernamenotexist
		// takes precedence.
		if (ua == null)
			iRet = 3;

		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010, " 增加用户组("+userGroupMember+")");
		else
			MailMain.s_ApiLog.log("0",
					4, 2010, " usergroupaccount add("+userGroupMember+")");

		String strReturn = "";
		// Codes 0 to 3 map to ok, usermemberinvaild, notusergroup and usernamenotexist. Anything
		// else answers fail.
		if (iRet == 0) {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralOk();
			} else {
				strReturn = "ok";
			}
		} else if (iRet == 1) {
			if (bXml) {
				strReturn = "<response><result>usermemberinvaild</result></response>";
			} else {
				strReturn = "usermemberinvaild";
			}
		} else if (iRet == 2) {
			if (bXml) {
				strReturn = "<response><result>notusergroup</result></response>";
			} else {
				strReturn = "notusergroup";
			}
		} else if (iRet == 3) {
			if (bXml) {
				strReturn = "<response><result>usernamenotexist</result></response>";
			} else {
				strReturn = "usernamenotexist";
			}
		} else {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
		}

		return strReturn;
	}

	public static String doDelUserGroupMember(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1)
				return null;
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}
		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String userGroupMember = RemoteApiUtil.getValue(objSource,
				"request.property.usermember");

		int iRet = 0;

		UserAccount ua = UserAccountAdmin.getUserAccount(domain, username);
		if (iRet != 1 && ua != null) {
			if (ua.m_Group != null) {
				try {
					ua.m_Group = new Group();
					ua.m_Group.username = username;
					ua.m_Group.domain = domain;
					// The member list is reloaded from group.xml before it is searched and
					// rewritten.
					ua.m_Group.init(ua.getUserPath() + "group.xml");
					// A member not in the list sets 1, yet the list is still rewritten.
					// replaceMember with null drops the member and any blank parts and rejoins
					// with ";", so "a@x,,b@x" is saved as "a@x;b@x" either way.
					if (!containsMember(ua.m_Group.users, userGroupMember.trim()))
						iRet = 1;
					ua.m_Group.users = replaceMember(ua.m_Group.users,
							userGroupMember.trim(), null);
					ua.m_Group.saveExtendUsers();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				iRet = 2;
			}
		}
		// As in doAddUserGroupMember, a missing account reports 3.
		if (ua == null)
			iRet = 3;

		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010, " 删除用户组 ("+userGroupMember+")");
		else
			MailMain.s_ApiLog.log("0",
					4, 2010, " del usergroupaccount ("+userGroupMember+")");

		String strReturn = "";
		if (iRet == 0) {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralOk();
			} else {
				strReturn = "ok";
			}
		} else if (iRet == 1) {
			if (bXml) {
				strReturn = "<response><result>usermemberinvaild</result></response>";
			} else {
				strReturn = "usermemberinvaild";
			}
		} else if (iRet == 2) {
			if (bXml) {
				strReturn = "<response><result>notusergroup</result></response>";
			} else {
				strReturn = "notusergroup";
			}
		} else if (iRet == 3) {
			if (bXml) {
				strReturn = "<response><result>usernamenotexist</result></response>";
			} else {
				strReturn = "usernamenotexist";
			}
		} else {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
		}
		return strReturn;
	}
	/**
	 * 根据用户名获取用户组成员
	 */
	public static String doGetUserGroupMember(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1)
				return null;
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}
		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String userGroupMember = "";
		int iRet = 0;		
		UserAccount ua = UserAccountAdmin.getUserAccount(domain, username);
		if (ua != null) {
			if (ua.m_Group != null) {
				try {
					ua.m_Group = new Group();
					ua.m_Group.username = username;
					ua.m_Group.domain = domain;
					// The member list is read fresh from group.xml rather than taken from the
					// cached Group.
					ua.m_Group.init(ua.getUserPath() + "group.xml");
					userGroupMember = ua.m_Group.users;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				iRet = 1;
			}
		} else {
			iRet = 2;
		}

		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010, " 获取用户组成员("+username+"@"+domain+")");
		else
			MailMain.s_ApiLog.log("0",
					4, 2010, " get usergroupaccount usermember("+username+"@"+domain+")");

		String strReturn = "";
		if (iRet == 0) {
			if (bXml) {
				// On success, the raw member string is the result text in both forms, for example
				// <result>a@x;b@x</result> or just a@x;b@x.
				strReturn = "<response><result>"+userGroupMember+"</result></response>";
			} else {
				strReturn = userGroupMember;
			}
		} else if (iRet == 1) {
			if (bXml) {
				strReturn = "<response><result>notusergroup</result></response>";
			} else {
				strReturn = "notusergroup";
			}
		} else if (iRet == 2) {
			if (bXml) {
				strReturn = "<response><result>usernamenotexist</result></response>";
			} else {
				strReturn = "usernamenotexist";
			}
		}
		return strReturn;
	}

	public static String doChangeUserPassword(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String password = RemoteApiUtil.getValue(objSource,
				"request.property.password");

		UserAccount ua = null;
		ua = UserAccountAdmin.getUserAccount(domain, username);
		String strReturn = null;

		// An unknown account answers fail in either form without changing anything.
		if (ua == null) {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralFail();
			} else {
				strReturn = "fail";
			}
			return strReturn;
		}

		ua.m_domain = new String(domain);

		// A missing password becomes an empty string, which then takes the setPassword_sys path.
		if (password == null)
			password = "";

		// As in account creation, the "{md5}" prefix selects setPassword, and any other value goes
		// to setPassword_sys.
		if (password.startsWith("{md5}")) {
			ua.setPassword(password);
		} else {
			ua.setPassword_sys(password);
		}

		int iRet = 0;
		try {
			// saveProfile persists the change. An exception counts as code 1, and only 0 answers
			// ok.
			iRet = ua.saveProfile(true, true);
		} catch (Exception e) {
			iRet = 1;
		}
		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010, "修改用户密码(" + username + "@" + domain + ")");
		else
			MailMain.s_ApiLog.log("0",
					4, 2010, "change useraccount password(" + username + "@" + domain + ")");
			

		if (iRet == 0) {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralOk();
			} else {
				strReturn = "ok";
			}
		} else {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralFail();
			} else {
				strReturn = "fail";
			}
		}

		return strReturn;
	}

	/**
	 * 获取用户密码
	 */
	public static String doGetPassword(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		UserAccount ua = UserAccountAdmin.getUserAccount(domain, username);
		String strReturn = null;
		if (ua == null) {
			if (bXml) {
				strReturn = "<response><result>fail</result><property></property></response>";
			} else {
				strReturn = "fail";
			}
		} else {
			// A found account answers result success in XML. The text form is "ok:" followed by
			// the getOrgPassword value.
			if (bXml) {
				strReturn = "<response><result>success</result><property><password>"
						+ ua.getOrgPassword()
						+ "</password></property></response>";
			} else {
				strReturn = "ok:" + ua.getOrgPassword();
			}
		}
		return strReturn;
	}

	public static String doGetTotalMsgNum(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String mbtype = RemoteApiUtil.getValue(objSource,
				"request.property.mbtype");
		// getFolderListSimple loads the user's folders with the flag 1, and findFolder picks the
		// one named by mbtype. An unknown folder type reports 0.
		ArrayList hsFolders = MessageAdmin.getFolderListSimple(domain, username,
				1);

		Folder tempFolder = null;
		tempFolder = MessageAdmin.findFolder(hsFolders, mbtype);
		int iTotalMsg = 0;
		if (tempFolder != null)
			iTotalMsg = tempFolder.iTotalMsg;

		String strReturn = null;
		if (bXml) {
			strReturn = "<response><result>moreusers</result><property><num>"
					+ iTotalMsg + "</num></property></response>";
		} else {
			// The text form is "ok:" plus the count, for example "ok:12" for a folder holding
			// twelve messages.
			strReturn = "ok:" + iTotalMsg;
		}
		return strReturn;
	}

	public static String doGetNewMsgNum(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");

		// A user that does not exist is reported with the count -2, which keeps it apart from a
		// real count of 0 new messages.
		if (!UserAccount.existUser(username, domain)) {
			String strReturn = null;
			if (bXml) {
				strReturn = "<response><result>moreusers</result><property><num>-2</num></property></response>";
			} else {
				strReturn = "ok:-2";
			}
			return strReturn;
		}

		ArrayList hsFolders = MessageAdmin.getFolderListSimple(domain, username,
				1);
		Folder tempFolder = null;
		// The new-message count comes from the folder named "new" and its iNewMsg field. If that
		// folder is not found, the count is 0.
		tempFolder = MessageAdmin.findFolder(hsFolders, "new");
		int iNewMsg = 0;
		if (tempFolder != null)
			iNewMsg = tempFolder.iNewMsg;
		String strReturn = null;
		if (bXml) {
			strReturn = "<response><result>moreusers</result><property><num>"
					+ iNewMsg + "</num></property></response>";
		} else {
			strReturn = "ok:" + iNewMsg;
		}
		return strReturn;
	}

	public static String doAuth(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String password = RemoteApiUtil.getValue(objSource,
				"request.property.password");

		// Authentication is handed to MailMain.s_auth. A null UserInfo means failure and any
		// non-null one means success; nothing about the user is returned.
		UserInfo userinfo = MailMain.s_auth.auth(username, password, domain);

		String strReturn = "";
		if (userinfo == null) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
		} else {
			if (bXml) {
				strReturn = "<response><result>ok</result></response>";
			} else {
				strReturn = "ok";
			}
		}

		return strReturn;
	}

	/**
	 * 设置用户所在组织部门(名称)
	 */
	public static String doSetUserOrganization_name(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String sortno = RemoteApiUtil.getValue(objSource,
				"request.property.sortno");
		// sortno is converted with Util.getInt4String. It is used both when updating an existing
		// membership and when adding a new one.
		int iSortno = Util.getInt4String(sortno);
		String useraccount = username + "@" + domain;

		String orgname = RemoteApiUtil.getValue(objSource,
				"request.property.orgname");
		String strReturn = "";
		int iRet = 0;
		OrgMain org = OrgMain.getOrgMain();
		// The department is resolved by name. An unknown name answers fail without logging.
		Department d = org.findDepartment_byName(orgname);
		if (d == null) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			return strReturn;
		}

		// OrgUtil.checkOrgAllowedUser must return 0 for the department's full id and the account;
		// otherwise the request fails before any membership changes.
		int iCheckRet = OrgUtil.checkOrgAllowedUser(d.getFullId(), useraccount);
		if (iCheckRet != 0) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			return strReturn;
		}

		OrgUserList oul = OrgUserList.getOrgUserList();
		// The lookup for an existing membership runs before any clearing, so ou reflects the state
		// before clearuserorg is applied.
		OrgUser ou = oul.findOrgUser(d.getFullId(), useraccount);

		boolean bClearUserOrg = Util.getBool4String(RemoteApiUtil.getValue(
				objSource, "request.property.clearuserorg")); // 在设置用户所在组织部门时是否先清除已有的部门关系
		// With clearuserorg set, clearUser runs before the update. It is passed true when the user
		// is already in this department and false otherwise.
		if (bClearUserOrg) {
			if (ou != null)
				oul.clearUser(useraccount, true);
			else
				oul.clearUser(useraccount, false);
		}

		// An existing membership is updated in place with the new sort number and department id,
		// then saved. The method returns ok without writing the log entry below.
		if (ou != null) {
			ou.SortNo = iSortno;
			ou.DepartmentFullId = d.getFullId();
			oul.save();
			if (bXml) {
				strReturn = "<response><result>ok</result></response>";
			} else {
				strReturn = "ok";
			}
			return strReturn;
		}

		if (ou == null) {
			// A new membership is added through addUsers. A nonzero return answers fail and writes
			// a second log entry.
			iRet = oul.addUsers(d.getFullId(), useraccount, true, iSortno);
		}

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010, "通过组织部门名称设置用户所在组织部门("
							+ username + "@" + domain + "),组织部门名称:" + orgname);
		else
			MailMain.s_ApiLog.log("0", 4,
					2010, "set UserOrganization by name(" + username + "@"
							+ domain + "),orgname:" + orgname);
		if (iRet != 0) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0", 4, 2010,
						"通过组织部门名称解除用户所在组织部门失败(" + username + "@"
								+ domain + "),组织部门名称:" + orgname);
			else
				MailMain.s_ApiLog.log("0", 4,
						2010, "Fail to set UserOrganization by name(" + username
								+ "@" + domain + "),orgname:" + orgname);

			return strReturn;
		}

		if (bXml) {
			strReturn = "<response><result>ok</result></response>";
		} else {
			strReturn = "ok";
		}
		return strReturn;
	}

	/**
	 * 删除用户所在组织部门
	 */
	public static String doUnsetUserOrganization_name(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String useraccount = username + "@" + domain;

		String orgname = RemoteApiUtil.getValue(objSource,
				"request.property.orgname");

		OrgUserList oul = OrgUserList.getOrgUserList();

		OrgMain org = OrgMain.getOrgMain();
		Department d = org.findDepartment_byName(orgname);

		String strReturn = "";

		// The log entry is written before the department lookup, so it records failed attempts
		// too.
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010, "通过组织部门名称解除用户所在组织部门(" + username
							+ "@" + domain + "),组织部门名称:" + orgname);
		else
			MailMain.s_ApiLog.log("0", 4,
					2010, "unset UserOrganization by name(" + username + "@"
							+ domain + "),orgname:" + orgname);

		if (d == null) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0", 4, 2010,
						"通过组织部门名称解除用户所在组织部门失败(" + username + "@" + domain
								+ "),组织部门名称:" + orgname);
			else
				MailMain.s_ApiLog.log("0", 4,
						2010, "fail to unset UserOrganization by name("
								+ username + "@" + domain + "),orgname:"
								+ orgname);

			return strReturn;
		}

		String[] strUsers = new String[1];
		strUsers[0] = useraccount;
		String orgid = d.getFullId();
		// The result of delUsers is not read; once the department is found, the reply is always
		// ok.
		oul.delUsers(orgid, strUsers);

		if (bXml) {
			strReturn = "<response><result>ok</result></response>";
		} else {
			strReturn = "ok";
		}
		return strReturn;
	}

	/**
	 * 设置用户所在组织部门(id)
	 */
	public static String doSetUserOrganization_id(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String sortno = RemoteApiUtil.getValue(objSource,
				"request.property.sortno");
		int iSortno = Util.getInt4String(sortno);
		String useraccount = username + "@" + domain;

		String orgid = RemoteApiUtil.getValue(objSource,
				"request.property.orgid");
		boolean bClearUserOrg = Util.getBool4String(RemoteApiUtil.getValue(
				objSource, "request.property.clearuserorg")); // 在设置用户所在组织部门时是否先清除已有的部门关系

		String strReturn = "";
		// The permission check uses the orgid exactly as sent, before the empty-value check below.
		int iCheckRet = OrgUtil.checkOrgAllowedUser(orgid, useraccount);
		if (iCheckRet != 0) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			return strReturn;
		}

		OrgUserList oul = OrgUserList.getOrgUserList();
		OrgUser ou = oul.findOrgUser(orgid, useraccount);
		if (bClearUserOrg) {
			if (ou != null)
				oul.clearUser(useraccount, true);
			else
				oul.clearUser(useraccount, false);
		}
		// An existing membership is updated in place and saved. The method returns ok before the
		// empty-field check and the log entry.
		if (ou != null) {
			ou.SortNo = iSortno;
			ou.DepartmentFullId = orgid;
			oul.save();
			if (bXml) {
				strReturn = "<response><result>ok</result></response>";
			} else {
				strReturn = "ok";
			}
			return strReturn;
		}
		// A new membership needs non-empty orgid, username and domain; any empty one answers fail.
		if ("".equals(orgid) || "".equals(username) || "".equals(domain)) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0", 4, 2010,
						"fail to set UserOrganization by id(" + username + "@"
								+ domain + "),orgid:" + orgid);
			else
				MailMain.s_ApiLog.log("0", 4,
						2010, "通过组织部门编号设置用户所在组织部门失败(" + username
								+ "@" + domain + "),组织部门编号:" + orgid);
			return strReturn;
		}

		int iRet = 0;

		if (ou == null) {
			// addUsers receives the orgid as sent and the converted sort number. A nonzero return
			// answers fail.
			iRet = oul.addUsers(orgid, useraccount, true, iSortno);
		}

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010, "通过组织部门编号设置用户所在组织部门失败("
							+ username + "@" + domain + "),组织部门编号:" + orgid);
		else
			MailMain.s_ApiLog.log("0", 4, 2010,
					"set UserOrganization by id(" + username + "@" + domain
							+ "),orgid:" + orgid);
		if (iRet != 0) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0", 4, 2010,
						"fail to set UserOrganization by id(" + username + "@"
								+ domain + "),orgid:" + orgid);
			else
				MailMain.s_ApiLog.log("0", 4,
						2010, "通过组织部门编号设置用户所在组织部门失败(" + username
								+ "@" + domain + "),组织部门编号:" + orgid);

			return strReturn;
		}

		if (bXml) {
			strReturn = "<response><result>ok</result></response>";
		} else {
			strReturn = "ok";
		}
		return strReturn;
	}

	/**
	 * 设置用户组织部门在组织部门中的排序号
	 */
	public static String doSetUserOrganization_sort(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String sortno = RemoteApiUtil.getValue(objSource,
				"request.property.sortno");
		int iSortno = Util.getInt4String(sortno);
		String useraccount = username + "@" + domain;

		String type = RemoteApiUtil.getValue(objSource,
				"request.property.type");
		// A missing type becomes "", which matches none of the three branches below and leaves
		// orgid empty.
		if (type == null)
			type = "";
		String orgid = "";
		Enterprise e = null;
		OrgMain org = OrgMain.getOrgMain();

		String enterprisename = RemoteApiUtil.getValue(objSource,
				"request.property.enterprisename");
		// Every type except "0" requires enterprisename to resolve to an enterprise; otherwise the
		// request fails at once.
		if (!"0".equals(type)) {
			e = org.findEnterprise_byName(enterprisename);
			if (e == null) {
				String strReturn = null;
				if (bXml) {
					strReturn = "<response><result>fail</result></response>";
				} else {
					strReturn = "fail";
				}
				return strReturn;
			}
		}

		if ("0".equals(type)) { // 使用企业编号+用户全id排序号设置用户在部门中的排序号。
			// type "0" takes orgid as sent, "1" looks up a department by uid, and "2" looks one up
			// by full name, each taking that department's full id. When a lookup finds nothing,
			// orgid stays empty, and the empty value is what checkOrgAllowedUser receives.
			orgid = RemoteApiUtil.getValue(objSource,
					"request.property.orgid");

		} else if ("1".equals(type)) {
			String uid = RemoteApiUtil.getValue(objSource,
					"request.property.uid");
			Department d = org.findDepartment_uid(uid);
			if (d != null)
				orgid = d.getFullId();
		} else if ("2".equals(type)) {
			String fullname = RemoteApiUtil.getValue(objSource,
					"request.property.fullname");
			Department d = org.findDepartment_byName(fullname);
			if (d != null)
				orgid = d.getFullId();
		}

		String strReturn = "";

		int iCheckRet = OrgUtil.checkOrgAllowedUser(orgid, useraccount);
		if (iCheckRet != 0) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			return strReturn;
		}

		OrgUserList oul = OrgUserList.getOrgUserList();
		// From here the flow matches doSetUserOrganization_id: optional clearing, then either an
		// in-place update of an existing membership or addUsers for a new one.
		OrgUser ou = oul.findOrgUser(orgid, useraccount);

		boolean bClearUserOrg = Util.getBool4String(RemoteApiUtil.getValue(
				objSource, "request.property.clearuserorg")); // 在设置用户所在组织部门时是否先清除已有的部门关系
		if (bClearUserOrg) {
			if (ou != null)
				oul.clearUser(useraccount, true);
			else
				oul.clearUser(useraccount, false);
		}
		if (ou != null) {
			ou.SortNo = iSortno;
			ou.DepartmentFullId = orgid;
			oul.save();
			if (bXml) {
				strReturn = "<response><result>ok</result></response>";
			} else {
				strReturn = "ok";
			}
			return strReturn;
		}
		int iRet = 0;
		if (ou == null) {
			iRet = oul.addUsers(orgid, useraccount, true, iSortno);
		}

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010, "通过组织部门编号设置用户排序号("
							+ username + "@" + domain + "),组织部门编号:" + orgid);
		else
			MailMain.s_ApiLog.log("0", 4, 2010,
					"set UserOrganization_sort by id(" + username + "@" + domain
							+ "),orgid:" + orgid);
		if (iRet != 0) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_ApiLog.log("0", 4, 2010,
						"通过组织部门编号设置用户排序号失败(" + username + "@" + domain
								+ "),组织部门编号:" + orgid);
			else
				MailMain.s_ApiLog.log("0", 4,
						2010, "fail to set UserOrganization_sort by id("
								+ username + "@" + domain + "),orgid:" + orgid);

			return strReturn;
		}

		if (bXml) {
			strReturn = "<response><result>ok</result></response>";
		} else {
			strReturn = "ok";
		}
		return strReturn;
	}

	/**
	 * 删除用户所在组织部门(id)
	 */
	public static String doUnsetUserOrganization_id(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String useraccount = username + "@" + domain;

		String orgid = RemoteApiUtil.getValue(objSource,
				"request.property.orgid");
		OrgUserList oul = OrgUserList.getOrgUserList();
		// A user who is not in the given department gets ok with no change and no log entry, so
		// repeating the request has no further effect.
		OrgUser ou = oul.findOrgUser(orgid, useraccount);

		String strReturn = "";
		if (ou == null) {
			if (bXml) {
				strReturn = "<response><result>ok</result></response>";
			} else {
				strReturn = "ok";
			}
			return strReturn;
		}

		String[] strUsers = new String[1];
		strUsers[0] = useraccount;
		// delUsers removes the single address, and its result is not read.
		oul.delUsers(orgid, strUsers);

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0", 4, 2010,
					"通过部门唯一编号解除用户所在组织部门(" + username + "@" + domain
							+ "),组织部门编码:" + orgid);
		else
			MailMain.s_ApiLog.log("0", 4, 2010,
					"unset UserOrganization by id(" + username + "@" + domain
							+ "),orgid:" + orgid);
		if (bXml) {
			strReturn = "<response><result>ok</result></response>";
		} else {
			strReturn = "ok";
		}
		return strReturn;
	}

	/**
	 * 设置用户所在组织部门(departmentid)
	 */
	public static String doSetUserOrganization_departmentid(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String sortno = RemoteApiUtil.getValue(objSource,
				"request.property.sortno");
		int iSortno = Util.getInt4String(sortno);
		String useraccount = username + "@" + domain;

		String entprisename = RemoteApiUtil.getValue(objSource,
				"request.property.entprisename");

		String departmentid = RemoteApiUtil.getValue(objSource,
				"request.property.departmentid");

		OrgMain org = OrgMain.getOrgMain();
		// An unknown enterprise name answers fail before any department is resolved.
		Enterprise e = org.findEnterprise_byName(entprisename);
		String strReturn = "";

		if (e == null) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			return strReturn;
		}
		OrgUserList oul = OrgUserList.getOrgUserList();

		String orgid = null;
		// The enterprise id and departmentid resolve to a department full id. That id is then used
		// for the permission check, the update and addUsers.
		orgid = org.getFirstDepartmentFullId(e.Id, departmentid);

		int iCheckRet = OrgUtil.checkOrgAllowedUser(orgid, useraccount);
		if (iCheckRet != 0) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			return strReturn;
		}

		// The existing-membership lookup uses the enterprise id and departmentid rather than the
		// resolved full id.
		OrgUser ou = oul.findOrgUser(e.Id, departmentid, useraccount);
		boolean bClearUserOrg = Util.getBool4String(RemoteApiUtil.getValue(
				objSource, "request.property.clearuserorg")); // 在设置用户所在组织部门时是否先清除已有的部门关系
		if (bClearUserOrg) {
			if (ou != null)
				oul.clearUser(useraccount, true);
			else
				oul.clearUser(useraccount, false);
		}
		if (ou != null) {
			ou.SortNo = iSortno;
			ou.DepartmentFullId = orgid;
			oul.save();
			if (bXml) {
				strReturn = "<response><result>ok</result></response>";
			} else {
				strReturn = "ok";
			}
			return strReturn;
		}

		int iRet = 0;
		if (ou == null) {
			// A nonzero addUsers result answers fail, here without a second log entry.
			iRet = oul.addUsers(orgid, useraccount, true, iSortno);
		}

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010, "通过部门编码设置用户所在组织部门("
							+ username + "@" + domain + "),部门编码:" + departmentid);
		else
			MailMain.s_ApiLog.log("0", 4, 2010,
					"set UserOrganization by departmentid(" + username + "@"
							+ domain + "),departmentid:" + departmentid);

		if (iRet != 0) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			return strReturn;
		}

		if (bXml) {
			strReturn = "<response><result>ok</result></response>";
		} else {
			strReturn = "ok";
		}
		return strReturn;
	}

	/**
	 * 删除用户所在组织部门(departmentid)
	 */
	public static String doUnsetUserOrganization_departmentid(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String useraccount = username + "@" + domain;

		String entprisename = RemoteApiUtil.getValue(objSource,
				"request.property.entprisename");

		String departmentid = RemoteApiUtil.getValue(objSource,
				"request.property.departmentid");

		OrgMain org = OrgMain.getOrgMain();
		Enterprise e = org.findEnterprise_byName(entprisename);

		String strReturn = "";

		if (e == null) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "fail";
			}
			return strReturn;
		}
		OrgUserList oul = OrgUserList.getOrgUserList();

		String orgid = null;
		// The department is resolved the same way as in the set method, and the user is removed
		// from it without first checking membership. The reply is ok once the enterprise exists.
		orgid = org.getFirstDepartmentFullId(e.Id, departmentid);

		String[] strUsers = new String[1];
		strUsers[0] = useraccount;
		oul.delUsers(orgid, strUsers);

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0", 4, 2010,
					"通过部门编码解除用户所在组织部门(" + username + "@" + domain
							+ "),部门编码:" + departmentid);
		else
			MailMain.s_ApiLog.log("0", 4, 2010,
					"unset UserOrganization by departmentid(" + username + "@"
							+ domain + "),departmentid:" + departmentid);

		if (bXml) {
			strReturn = "<response><result>ok</result></response>";
		} else {
			strReturn = "ok";
		}
		return strReturn;
	}

	public static String doGetUserOrgList(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");

		UserAccount ua = null;
		// The account is loaded, and its department list is then replaced with the one OrgUserList
		// holds for its email address.
		ua = UserAccountAdmin.getUserAccount(domain, username);
		// the cached account keeps the departments it was loaded with
		if (ua != null && OrgUserList.getOrgUserList() != null)
			ua.m_UserDepartments = OrgUserList.getOrgUserList().getUserDepartments(ua.getEmailAddress());

		ArrayList alBlongto = null;
		String strReturn = null;
		StringBuffer sbXml = new StringBuffer();

		// A missing account, or one with no department list, gives result fail with an empty
		// property element. The reply is XML for both request forms.
		if (ua == null || ua.m_UserDepartments == null) {
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("<property>");
		} else {
			alBlongto = ua.m_UserDepartments.getDepartmentList();

			sbXml.append("<response>");
			sbXml.append("<result>ok</result>");
			sbXml.append("<property>");

			// Each department gives one userorglist element holding its full id, escaped, and its
			// full name, written as is.
			for (int i = 0; i < alBlongto.size(); i++) {
				Department dept = (Department) alBlongto.get(i);
				sbXml.append("<userorglist>");
				sbXml.append("<org_full_id>");
				sbXml
						.append(Util.htmlspecialchars(dept.getFullId(), false, false));
				sbXml.append("</org_full_id>");
				sbXml.append("<org_full_name>");
				sbXml.append(dept.getFullName());
				sbXml.append("</org_full_name>");
				sbXml.append("</userorglist>");
			}
		}
		sbXml.append("</property>");
		sbXml.append("</response>");
		return sbXml.toString();
	}

	/**
	 * 解除用户所在组织部门
	 */
	public static String doResetUserOrganization(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String username = RemoteApiUtil
				.getValue(objSource, "request.property.username");
		String domain = RemoteApiUtil.getValue(objSource,
				"request.property.domain");
		String orgNameOrId = RemoteApiUtil.getValue(objSource,
				"request.property.orgNameOrId");
		String useraccount = username + "@" + domain;
		OrgMain org = OrgMain.getOrgMain();
		String strReturn = "";
		OrgUserList oul = OrgUserList.getOrgUserList();
		// The account is looked up by the full address with the one-argument getUserAccount. A
		// missing account answers usernotexist.
		UserAccount ua = UserAccountAdmin.getUserAccount(useraccount);
		if (ua == null) {
			if (bXml) {
				strReturn = "<response><result>usernotexist</result></response>";
			} else {
				strReturn = "usernotexist";
			}
			return strReturn;
		}
		
		// A non-empty orgNameOrId is tried first as an enterprise name and then as an enterprise
		// id. An enterprise with a null DepartmentList answers nodepartment; otherwise
		// clearOrgUser is called with the enterprise id as text, the address and true. An empty
		// value skips the lookup and calls clearUser for the account instead.
		if (!"".equals(orgNameOrId)) {
			Enterprise e = org.findEnterprise_byName(orgNameOrId);
			if (e == null)
				e = org.findEnterprise(orgNameOrId);
			if (e == null) {
				if (bXml) {
					strReturn = "<response><result>fail</result></response>";
				} else {
					strReturn = "fail";
				}
				return strReturn;
			}
			ArrayList deptList = e.DepartmentList;
			if(deptList == null){
				if (bXml) {
					strReturn = "<response><result>nodepartment</result></response>";
				} else {
					strReturn = "nodepartment";
				}
				return strReturn;
			} else {
				oul.clearOrgUser(String.valueOf(e.Id), useraccount, true);
			}
		} else {
			oul.clearUser(useraccount, true);
		}

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0",
					4, 2010, "解除用户所在组织部门(" + username
							+ "@" + domain + "),组织编码/名称:" + orgNameOrId);
		else
			MailMain.s_ApiLog.log("0", 4,
					2010, "unset UserOrganization(" + username + "@" + domain
							+ "),orgNameOrId:" + orgNameOrId);
		if (bXml) {
			strReturn = "<response><result>ok</result></response>";
		} else {
			strReturn = "ok";
		}
		return strReturn;
	}

}
