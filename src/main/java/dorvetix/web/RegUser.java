/*
 * Creates a mailbox from the public registration form. save first runs its checks in order: the
 * registration page is on, and the domain exists, allows registration and is not disabled. It then
 * checks the user name format and system users, the password match, the minimum length and, if
 * configured, complexity. Under a class-wide lock it confirms the name is free, then builds and
 * stores the account, mapping the store's return code to an info page. Success is logged and shown
 * either as done or as awaiting approval.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.defaultset.UserDefaultSettingService;
import dorvetix.i18n.ResourceManager;
import dorvetix.info.XInfo;
import dorvetix.util.Password;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;

/**
 * Self registration of a mailbox (type reguser, no login): "username", "domain", "password",
 * "password2", "first_name", "sec_email", "mobile". Only in a domain that allows registration
 * (bEnableReg) and while the registration page is on. The account gets the default settings;
 * it is usable at once when WM_REGUSER_DIRECT is on, else it waits disabled for an admin.
 */
public class RegUser
{
	public static void save(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String username = WebUtil.getParameter(request, false, "username").trim().toLowerCase();
		String domain = WebUtil.getParameter(request, false, "domain").trim().toLowerCase();
		String password = WebUtil.getParameter(request, false, "password");
		String password2 = request.getParameter("password2");
		if (!ServerConf.b_WM_ENABLE_SHOW_REGUSER)
		{
			XInfo.gotoInfo(null, request, response, "info.notright", null, 0);
			return;
		}
		Domain dm = DomainList.getDomainList().find(domain);
		if (dm == null || !dm.bEnableReg || dm.iState == Domain.STATE_DISABLE)
		{
			XInfo.gotoInfo(null, request, response, "info.regnotallow", null, 0);
			return;
		}
		// Input was lower-cased above, so "JDoe" is checked as "jdoe". For example, "j.doe-2"
		// passes, while ".jdoe" fails because the first character must be a letter or digit. Names
		// may be at most 64 characters.
		if (!username.matches("[a-z0-9][a-z0-9._\\-]{0,63}") || UserAccount.isSystemUser(domain, username))
		{
			XInfo.gotoInfo(null, request, response, "info.usernameerror", null, 0);
			return;
		}
		// A missing password2 skips the match check.
		if (password2 != null && !password2.equals(password))
		{
			XInfo.gotoInfo(null, request, response, "info.passwordnotsame", null, 0);
			return;
		}
		// Uses the configured minimum when it is positive, else 6. For complexity, any non-zero
		// result from checkComplexity rejects the password.
		int iMin = ServerConf.i_SEC_PASSWORD_MIN_LENGTH > 0 ? ServerConf.i_SEC_PASSWORD_MIN_LENGTH : 6;
		if (password.length() < iMin)
		{
			XInfo.gotoInfo(null, request, response, "info.passwordlenless", null, 0);
			return;
		}
		if (ServerConf.b_SEC_NEED_COMPLEX_PASSWORD && Password.checkComplexity(username, password, iMin) != 0)
		{
			XInfo.gotoInfo(null, request, response, "info.passwordnotcomplex", null, 0);
			return;
		}
		int iRet;
		// The existence check and the creation share one lock, so two registrations of the same
		// name through this method cannot both pass the check.
		synchronized (RegUser.class)
		{
			if (UserAccount.existUser(username, domain) || UserAccount.testExist(username + "@" + domain, false))
			{
				XInfo.gotoInfo(null, request, response, "info.userexist", null, 0);
				return;
			}
			UserAccount ua = new UserAccount();
			ua.username = username;
			ua.m_domain = domain;
			ua.usertype = UserAccount.usertype_USER;
			ua.setPassword_sys(password);
			ua.m_UserProfile = new UserProfile(username, domain);
			ua.m_UserModule = new UserModule(username, domain);
			ua.m_UserProfile.first_name = WebUtil.getParameter(request, false, "first_name").trim();
			if (ua.m_UserProfile.first_name.equals(""))
				ua.m_UserProfile.first_name = username;
			ua.m_UserProfile.sec_email = WebUtil.getParameter(request, false, "sec_email").trim();
			ua.m_UserProfile.mobile = WebUtil.getParameter(request, false, "mobile").trim();
			ua.max_mailbox_size = dm.max_mailbox_size;
			ua.max_mailbox_msgs = dm.max_mailbox_msgs;
			ua.enable_smtp = "true";
			ua.enable_pop3 = "true";
			ua.enable_imap4 = "true";
			ua.enable_webaccess = "true";
			try
			{
				// Defaults are applied after the fields above. A failure here is printed and
				// registration goes on without them.
				Hashtable hs = UserDefaultSettingService.getUserDefaultSettingService().getAttributes();
				if (hs != null && hs.size() > 0)
					UserDefaultSettingService.setDefaultSetting(ua, hs);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// userfrom and enable are set after the defaults, so the defaults never decide them.
			ua.userfrom = "reg";
			ua.enable = ServerConf.b_WM_REGUSER_DIRECT ? "true" : "false";
			try
			{
				iRet = ua.makeUserAccount(ResourceManager.m_DefResource);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// An exception counts as code 3, which shows the sufail message.
				iRet = 3;
			}
		}
		if (iRet != 0)
		{
			// Return codes index this table: 1 gives info.moresize, 2 info.userexist, 3
			// info.sufail and 4 info.moreusers. Codes past 4 fall back to info.sufail.
			String[] errStrAry = { "", "info.moresize", "info.userexist", "info.sufail", "info.moreusers" };
			XInfo.gotoInfo(null, request, response, iRet < errStrAry.length ? errStrAry[iRet] : "info.sufail", null, 0);
			return;
		}
		// The log text follows the configured log language.
		MailMain.s_log.log("0", 2, 12031, (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ? "用户注册(" : "user registered(")
				+ username + "@" + domain + ")");
		XInfo.gotoInfo(null, request, response, ServerConf.b_WM_REGUSER_DIRECT ? "info.regsuccess" : "info.regwaitapprove", null, 0);
	}
}
