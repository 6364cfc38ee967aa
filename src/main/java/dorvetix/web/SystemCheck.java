/*
 * Each public check hands a Check callback to run. run first passes the caller through checkAdmin,
 * then walks every user folder of the domain folders chosen by getDomainDirs and gathers the
 * non-null reasons into one JSON answer. The answer holds checked (the user folders visited),
 * total (the failures found) and items (useraccount and reason pairs). Once the caller passes
 * checkAdmin, the answer goes out through ajaxSuccess whatever bAjax is.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;

/**
 * Checks of the accounts for the admin (all domains, or "domain"; a domain admin checks the
 * own domain):
 * accountCheck lists the mailboxes whose folders are incomplete or whose account data is
 * missing; passwordCheck lists the accounts with a weak password (the user name, the user name
 * with digits, or a well-known one); userGroupMemberCheck lists the user group members that are
 * no account any more, and removes them when "fix" is true.
 */
public class SystemCheck
{
	/**
	 * Plain passwords that passwordCheck tries against each account; a match is reported as
	 * "weak".
	 */
	private static final String[]	WEAK	= { "123456", "12345678", "123456789", "111111", "000000", "888888", "666666", "password",
			"password1", "qwerty", "abc123", "abcd1234", "a123456", "123123", "admin", "admin123", "1qaz2wsx" };

	private interface Check
	{
		/** a reason when the account fails, else null */
		String check(String user, String domain, File fUser) throws Exception;
	}

	/**
	 * Returns the session only when isUserType accepts the combined admin types. Otherwise it has
	 * already sent nologin or notright and returns null, so callers just stop.
	 */
	private static MailSession checkAdmin(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, XInfo.TARGET_TOP);
			return null;
		}
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM
				+ UserAccount.usertype_DOMAINADMIN))
		{
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.notright", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.notright", null, 0);
			return null;
		}
		return ms;
	}

	/** The domain folders to check. */
	private static ArrayList getDomainDirs(MailSession ms, String domain)
	{
		ArrayList al = new ArrayList();
		// Only a system admin or secbm user may pick the domain; anyone else is held to the own
		// domain, whatever the request asked.
		boolean bSys = ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM);
		if (!bSys)
			domain = ms.userinfo.domain;
		// Domain folders are gathered from every maildir root, so a domain found under more than
		// one root appears once per root.
		dorvetix.maildir.MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		for (int u = 0; mdes != null && u < mdes.length; u++)
		{
			File[] fs = new File(mdes[u].m_Path).listFiles();
			for (int i = 0; fs != null && i < fs.length; i++)
			{
				if (!fs[i].isDirectory())
					continue;
				// A blank domain keeps all domain folders; otherwise names are compared ignoring
				// case, so "Example.com" matches "example.com".
				if (domain != null && !domain.trim().equals("") && !fs[i].getName().equalsIgnoreCase(domain.trim()))
					continue;
				al.add(fs[i]);
			}
		}
		return al;
	}

	private static void run(boolean bAjax, HttpServletRequest request, HttpServletResponse response, Check c) throws IOException
	{
		MailSession ms = checkAdmin(bAjax, request, response);
		if (ms == null)
			return;
		ArrayList alDomain = getDomainDirs(ms, request.getParameter("domain"));
		JSONObject jo = new JSONObject();
		int iChecked = 0;
		try
		{
			JSONArray ja = new JSONArray();
			for (int d = 0; d < alDomain.size(); d++)
			{
				File fDomain = (File) alDomain.get(d);
				File[] fsUser = fDomain.listFiles();
				for (int i = 0; fsUser != null && i < fsUser.length; i++)
				{
					if (!fsUser[i].isDirectory())
						continue;
					// The counter goes up before the check, so checked includes folders that
					// passed, failed or threw.
					iChecked++;
					String reason;
					try
					{
						reason = c.check(fsUser[i].getName(), fDomain.getName(), fsUser[i]);
					}
					catch (Exception e)
					{
						// A throwing check does not stop the walk; its message becomes that
						// folder's reason.
						reason = "error: " + e.getMessage();
					}
					if (reason == null)
						continue;
					JSONObject j = new JSONObject();
					j.put("useraccount", fsUser[i].getName() + "@" + fDomain.getName());
					j.put("reason", reason);
					ja.put(j);
				}
			}
			jo.put("checked", iChecked);
			jo.put("total", ja.length());
			jo.put("items", ja);
		}
		catch (Exception e)
		{
			// Only JSON-building errors reach this point; the answer is still sent with whatever
			// keys were already put.
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	public static void accountCheck(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		run(bAjax, request, response, new Check()
		{
			public String check(String user, String domain, File fUser)
			{
				// hash folders of the maildir layout are not mailboxes
				if (ServerConf.b_SYS_MAILDIR_USEHASH && user.matches("[0-9]{1,2}"))
					return null;
				// A folder without account data is "noaccount"; completeness is only checked when
				// the account exists.
				if (UserAccountAdmin.getUserAccount(domain, user) == null)
					return "noaccount";
				if (!UserAccountAdmin.checkIntegrality(fUser.getAbsolutePath()))
					return "incomplete";
				return null;
			}
		});
	}

	public static void passwordCheck(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		run(bAjax, request, response, new Check()
		{
			public String check(String user, String domain, File fUser)
			{
				UserAccount ua = UserAccountAdmin.getUserAccount(domain, user);
				// Folders with no account, system users and accounts without a password are
				// skipped here.
				if (ua == null || UserAccount.isSystemUser(domain, user) || ua.getPassword() == null || ua.getPassword().equals(""))
					return null;
				// Name-based guesses are tried before WEAK, so user "admin" with password "admin"
				// is reported "likeusername", not "weak".
				if (ua.checkPassword(user) || ua.checkPassword(user + "@" + domain) || ua.checkPassword(user + "123")
						|| ua.checkPassword(user + "1234") || ua.checkPassword(user + "123456"))
					return "likeusername";
				for (int i = 0; i < WEAK.length; i++)
				{
					if (ua.checkPassword(WEAK[i]))
						return "weak";
				}
				return null;
			}
		});
	}

	public static void userGroupMemberCheck(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		// Read once outside the callback, so every group in this request is either only reported
		// or also repaired.
		final boolean bFix = "true".equals(request.getParameter("fix"));
		run(bAjax, request, response, new Check()
		{
			public String check(String user, String domain, File fUser) throws Exception
			{
				UserAccount ua = UserAccountAdmin.getUserAccount(domain, user);
				if (ua == null || !ua.isUserType(UserAccount.usertype_GROUP) || ua.m_Group == null)
					return null;
				ArrayList al = ua.m_Group.getUserAccountList();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < al.size(); i++)
				{
					Object o = al.get(i);
					// Entries of the member list that are not strings are ignored.
					if (!(o instanceof String))
						continue;
					String member = (String) o;
					// a member may also be an alias or a list; only an unknown address is reported
					if (UserAccount.testExist(member, false))
						continue;
					if (sb.length() > 0)
						sb.append(";");
					sb.append(member);
					if (bFix)
						ua.m_Group.deleteUser(member);
				}
				if (sb.length() == 0)
					return null;
				// Saved once per group, after all deletions, and only when something was removed.
				if (bFix)
					ua.m_Group.saveExtendUsers();
				// For example, two unknown members m1 and m2 give "notexist:m1;m2", or
				// "removed:m1;m2" when fix is true.
				return (bFix ? "removed:" : "notexist:") + sb.toString();
			}
		});
	}
}
