/*
 * Grants and revokes admin roles by editing an account's usertype string, where each role is a
 * code that is appended to the string or removed from it. Every entry point first goes through
 * getSession. It demands a signed-in user and, for every entry point except getMyRight, passes the
 * combined system-admin and security-admin codes to isUserType. Replies go through ok or fail, as
 * JSON or as an info page. change saves the profile and then updates the rightprincipals file
 * under m_lock. rightsOf turns any usertype into id/name items by looking for each code in RIGHTS.
 */
package dorvetix.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * Administrative rights. A right is one of the admin roles of an account's user type: system
 * admin (S), domain admin (D), security admin (M), audit admin (J), enterprise admin (O),
 * department admin (P). getRightTempList lists them; setRightPrincipal gives "rightid" to
 * "useraccount", delRightPrincipal takes it away; getRightPrincipals lists the accounts that got
 * rights here (conf/rightprincipals.txt, "account\trights" lines) with their current rights;
 * getMyRight gives the caller's. Only system and security admins give or take rights, and only
 * a system admin gives the system admin right.
 */
public class RightManager
{
	/**
	 * RIGHTS and NAMES are parallel by index: NAMES[i] is the label reported for the code
	 * RIGHTS[i], so the two arrays must stay the same length and in the same order.
	 */
	private static final String[]	RIGHTS		= { UserAccount.usertype_SYSTEMADMIN, UserAccount.usertype_DOMAINADMIN,
			UserAccount.usertype_SECBM, UserAccount.usertype_SECSJ, UserAccount.usertype_ORGADMIN, UserAccount.usertype_DEPTADMIN };
	private static final String[]	NAMES		= { "systemadmin", "domainadmin", "securityadmin", "auditadmin", "enterpriseadmin",
			"departmentadmin"						};

	/**
	 * Serializes the read-modify-write of the rightprincipals file together with the profile
	 * update, so that two concurrent changes cannot overwrite each other's file edits.
	 */
	private static Object			m_lock		= new Object();

	private static File getFile()
	{
		return new File(MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
				+ "rightprincipals.txt");
	}

	/** account to the rights given here */
	private static Hashtable load()
	{
		Hashtable hs = new Hashtable();
		File f = getFile();
		// A missing file simply means no rights were given here yet, so the result is an empty
		// table.
		if (!f.exists())
			return hs;
		try
		{
			FileInputStream fis = new FileInputStream(f);
			String s;
			try
			{
				s = new String(Util.readAll(fis), SysConts.New_FileCharSet);
			}
			finally
			{
				fis.close();
			}
			// Splitting on runs of CR and LF accepts both line-ending styles and skips blank
			// lines.
			String[] lines = s.split("[\r\n]+");
			for (int i = 0; i < lines.length; i++)
			{
				int iTab = lines[i].indexOf('\t');
				// Requiring iTab > 0 drops lines that have no tab or that have an empty account
				// before the tab.
				if (iTab > 0)
					hs.put(lines[i].substring(0, iTab), lines[i].substring(iTab + 1).trim());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return hs;
	}

	private static void store(Hashtable hs) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		Enumeration e = hs.keys();
		while (e.hasMoreElements())
		{
			String k = (String) e.nextElement();
			String v = (String) hs.get(k);
			// Accounts whose given rights are empty are not written. Because the whole file is
			// rewritten, taking an account's last right removes its line.
			if (v != null && !v.equals(""))
				sb.append(k).append('\t').append(v).append("\r\n");
		}
		FileOutputStream fos = new FileOutputStream(getFile());
		try
		{
			fos.write(sb.toString().getBytes(SysConts.New_FileCharSet));
		}
		finally
		{
			fos.close();
		}
	}

	private static int indexOf(String right)
	{
		for (int i = 0; i < RIGHTS.length; i++)
		{
			if (RIGHTS[i].equals(right))
				return i;
		}
		return -1;
	}

	/**
	 * Matches each code in RIGHTS order as a substring of usertype. A usertype holding the
	 * domain-admin and department-admin codes yields two items in that order. A null usertype
	 * yields an empty array.
	 */
	private static JSONArray rightsOf(String usertype) throws Exception
	{
		JSONArray ja = new JSONArray();
		for (int i = 0; usertype != null && i < RIGHTS.length; i++)
		{
			if (usertype.indexOf(RIGHTS[i]) != -1)
			{
				JSONObject j = new JSONObject();
				j.put("id", RIGHTS[i]);
				j.put("name", NAMES[i]);
				ja.put(j);
			}
		}
		return ja;
	}

	private static MailSession getSession(boolean bAjax, HttpServletRequest request, HttpServletResponse response, boolean bManager)
			throws IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			fail(bAjax, null, request, response, "info.nologin");
			return null;
		}
		if (bManager && !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM))
		{
			fail(bAjax, ms, request, response, "info.notright");
			return null;
		}
		return ms;
	}

	private static void fail(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, String info)
			throws IOException
	{
		if (bAjax)
			AjaxUtil.ajaxFail(request, response, info, null);
		else
			XInfo.gotoInfo(ms, request, response, info, null, 0);
	}

	private static void ok(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response, JSONObject jo)
			throws IOException
	{
		// Outside Ajax the payload is ignored and only the success info page is shown.
		if (!bAjax)
			XInfo.gotoInfo(ms, request, response, "info.sesuccess", null, 0);
		else if (jo != null)
			AjaxUtil.ajaxSuccess(request, response, jo);
		else
			AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
	}

	public static void getRightTempList(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = getSession(bAjax, request, response, true);
		if (ms == null)
			return;
		JSONObject jo = new JSONObject();
		try
		{
			// Joining every code makes rightsOf report the full role list.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < RIGHTS.length; i++)
				sb.append(RIGHTS[i]);
			jo.put("items", rightsOf(sb.toString()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ok(bAjax, ms, request, response, jo);
	}

	public static void setRightPrincipal(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		change(bAjax, request, response, true);
	}

	public static void delRightPrincipal(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		change(bAjax, request, response, false);
	}

	private static void change(boolean bAjax, HttpServletRequest request, HttpServletResponse response, boolean bAdd)
			throws IOException
	{
		MailSession ms = getSession(bAjax, request, response, true);
		if (ms == null)
			return;
		// The account is lower-cased so that the file keys and the cache removal below use one
		// spelling.
		String account = WebUtil.getParameter(request, bAjax, "useraccount").trim().toLowerCase();
		String rightid = WebUtil.getParameter(request, bAjax, "rightid").trim();
		int iAt = account.lastIndexOf('@');
		int iRight = indexOf(rightid);
		// iAt <= 0 rejects an account with no '@' or with an empty user part. rightid must equal
		// one of the codes in RIGHTS exactly.
		if (iAt <= 0 || iRight == -1)
		{
			fail(bAjax, ms, request, response, "info.paramerror");
			return;
		}
		String user = account.substring(0, iAt);
		String domain = account.substring(iAt + 1);
		boolean bSysRight = RIGHTS[iRight].equals(UserAccount.usertype_SYSTEMADMIN);
		// Only a system admin may give or take the system-admin right, and nobody can take it from
		// an account that isSystemUser reports as a system user.
		if ((bSysRight && !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
				|| (!bAdd && bSysRight && UserAccount.isSystemUser(domain, user)))
		{
			fail(bAjax, ms, request, response, "info.notright");
			return;
		}
		synchronized (m_lock)
		{
			UserAccount ua = UserAccountAdmin.getUserAccount(domain, user);
			if (ua == null)
			{
				fail(bAjax, ms, request, response, "info.usernotexist");
				return;
			}
			String type = ua.usertype == null ? "" : ua.usertype;
			// The code is appended only when it is absent, so the same right is never added twice.
			// A removal strips the code with Util.replace.
			if (bAdd && type.indexOf(RIGHTS[iRight]) == -1)
				type = type + RIGHTS[iRight];
			else if (!bAdd)
				type = Util.replace(type, RIGHTS[iRight], "");
			// Removing the only code would leave an empty type, so the account falls back to the
			// plain user type.
			if (type.equals(""))
				type = UserAccount.usertype_USER;
			ua.usertype = type;
			try
			{
				// If the profile cannot be saved, the method stops before touching the cache or
				// the file.
				if (ua.saveProfile(false, false) != 0)
				{
					fail(bAjax, ms, request, response, "info.sefail");
					return;
				}
				// The cached account is dropped so that later lookups see the new usertype.
				UserAccountAdmin.removeUserAccount_cache(account);
				Hashtable hs = load();
				// The file tracks only the rights given through this class, separately from
				// usertype. It is updated with the same add and remove rules as the account.
				String given = (String) hs.get(account);
				if (given == null)
					given = "";
				if (bAdd && given.indexOf(RIGHTS[iRight]) == -1)
					given = given + RIGHTS[iRight];
				else if (!bAdd)
					given = Util.replace(given, RIGHTS[iRight], "");
				hs.put(account, given);
				store(hs);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				fail(bAjax, ms, request, response, "info.sefail");
				return;
			}
		}
		MailMain.s_log.log("0", 2, 12040, ms.userinfo.getUseraccount_str() + (bAdd ? " gave right " : " took right ") + rightid + " "
				+ (bAdd ? "to " : "from ") + account);
		ok(bAjax, ms, request, response, null);
	}

	public static void getMyRight(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = getSession(bAjax, request, response, false);
		if (ms == null)
			return;
		JSONObject jo = new JSONObject();
		try
		{
			// Needs no admin right: any signed-in user may read the own type and roles.
			jo.put("usertype", ms.userinfo.account.getUserType());
			jo.put("items", rightsOf(ms.userinfo.account.getUserType()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ok(bAjax, ms, request, response, jo);
	}

	public static void getRightPrincipals(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = getSession(bAjax, request, response, true);
		if (ms == null)
			return;
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray ja = new JSONArray();
			Hashtable hs;
			synchronized (m_lock)
			{
				// Only the file read is locked; the account lookups below run outside the lock.
				hs = load();
			}
			Enumeration e = hs.keys();
			while (e.hasMoreElements())
			{
				String account = (String) e.nextElement();
				// Accounts that no longer exist are skipped in the reply but stay in the file.
				UserAccount ua = UserAccountAdmin.getUserAccount(account);
				if (ua == null)
					continue;
				JSONObject j = new JSONObject();
				j.put("useraccount", account);
				j.put("name", ua.m_UserProfile == null ? "" : ua.m_UserProfile.first_name);
				// The items come from the account's current usertype, not from the file, so they
				// also show roles that were given some other way.
				j.put("items", rightsOf(ua.getUserType()));
				ja.put(j);
			}
			jo.put("principals", ja);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		ok(bAjax, ms, request, response, jo);
	}
}
