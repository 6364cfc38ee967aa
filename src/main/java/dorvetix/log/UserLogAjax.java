/*
 * Serves one page of a user's action log as JSON. It resolves which account to read from the
 * caller's role and the UserAccount parameter, and applies the domain and organization limits. It
 * then reads through UserLogView.getLog and formats the result with LogReader.write.
 */
package dorvetix.log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.organization.Department;
import dorvetix.organization.OrgMain;
import dorvetix.util.UserAccount;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.UserLogView;
import dorvetix.web.WebUtil;

/**
 * AJAX reader of the user action log (type getUserLog). A user sees their own log; admins may
 * name another account in "UserAccount" within what they manage, like ImLogAjax.
 */
public class UserLogAjax
{
	public static void getLog(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		// Every caller starts from their own account. Users with none of the admin types never
		// read the parameter, so they only see their own log.
		String username = userinfo.getUid();
		String domain = userinfo.domain;
		String sUserAccount = "";
		if (userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_DOMAINADMIN
				+ UserAccount.usertype_SECBM + UserAccount.usertype_ORGADMIN + UserAccount.usertype_DEPTADMIN))
			sUserAccount = LogReader.param(request, "UserAccount").trim();
		if (!sUserAccount.equals(""))
		{
			// Splitting at the last "@" puts everything before it into the user name; with no "@"
			// the account is taken as a user of the caller's own domain.
			int iAt = sUserAccount.lastIndexOf("@");
			if (iAt != -1)
			{
				username = sUserAccount.substring(0, iAt);
				domain = sUserAccount.substring(iAt + 1);
			}
			else
			{
				username = sUserAccount;
				domain = userinfo.domain;
			}
			// Only the domain is lowercased, so the later comparisons and the user list lookup use
			// the user name as given.
			domain = domain.toLowerCase();
			// a domain admin stays inside their own domain
			if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM)
					&& userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && !domain.equals(userinfo.domain))
			{
				AjaxUtil.ajaxFail(request, response, "info.noright", null);
				return;
			}
			// organization and department admins only see the users of what they manage
			if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_DOMAINADMIN
					+ UserAccount.usertype_SECBM)
					&& userinfo.account.isUserType(UserAccount.usertype_ORGADMIN + UserAccount.usertype_DEPTADMIN))
			{
				// Builds a semicolon-separated id list of the managed departments. It uses the
				// enterprise id for an enterprise manager and the department's full id otherwise,
				// and skips null entries.
				String orgids = "";
				ArrayList alDepartment = userinfo.account.getManagedOrg_d();
				for (int i = 0; i < alDepartment.size(); i++)
				{
					Department dept = (Department) alDepartment.get(i);
					if (dept == null)
						continue;
					if (userinfo.account.isEnterpriseMananger())
						orgids += dept.m_Enterprise.Id + ";";
					else
						orgids += dept.getFullId() + ";";
				}
				// Drops the trailing separator; with no departments the list stays empty.
				if (orgids.length() > 1)
					orgids = orgids.substring(0, orgids.length() - 1);
				Hashtable hsUserList = OrgMain.getOrgMain().getOrgUserList(orgids, true);
				// The target is allowed only if "user@domain" is a key of the user list for those
				// units; a null list also refuses.
				if (hsUserList == null || !hsUserList.containsKey(username + "@" + domain))
				{
					AjaxUtil.ajaxFail(request, response, "info.noright", null);
					return;
				}
			}
		}
		String sStartPos = LogReader.param(request, "startPos");
		Hashtable hsLog = UserLogView.getLog(username, domain, LogReader.param(request, "logType"),
				LogReader.param(request, "startDate"), LogReader.param(request, "endDate"), sStartPos,
				LogReader.param(request, "perPage"), LogReader.param(request, "content"), LogReader.param(request, "content2"),
				"true".equals(request.getParameter("reverse")));
		LogReader.write(request, response, hsLog, sStartPos.equals("") ? "0" : sStartPos);
	}
}
