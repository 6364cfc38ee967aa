/*
 * Serves an AJAX request for a user's chat log and returns it as JSON. It first requires a
 * logged-in session with user info. Only when an "edittype" parameter is present does it pick the
 * target account, limit what each admin type may see, and call XMPPLogView.getLog with the
 * request's date, content and paging filters. The returned log files and record lines are then
 * packed into JSON together with the paging positions that getLog sends back. Without "edittype",
 * or when access is refused, the reply still has ret_code 0, with empty arrays and paging values
 * of "0".
 */
package dorvetix.log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.organization.Department;
import dorvetix.organization.OrgMain;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.EditTMConfig;
import dorvetix.web.LogFile;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;
import dorvetix.xmpp.web.XMPPLogView;

public class ImLogAjax  
  {
	@SuppressWarnings("unchecked")
	public static void getLog(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// A missing session or missing user info ends the request through AjaxUtil.ajaxFail, and
		// nothing else is written.
		MailSession ms=WebUtil.getms(request, response);
		if(ms==null)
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
		EditTMConfig.getTMConfig();
	    
		String sStartDate="";
		String sEndDate="";
		String sLogType="";
		String sContent="";
		String sStartPos="0";
		String sPerPage="50";
		String sHasNext="0";
		String sPrvStartPos="0";
		String sUserAccount = "";
		String username = ms.userinfo.getUid(); 
		String domain = ms.userinfo.domain; 
		Hashtable hsLog=null;
		String viewtype=request.getParameter("viewtype");
		if (viewtype==null) viewtype="";
		String sEdittype=request.getParameter("edittype");
		if (sEdittype!=null)
		{
			// Only these admin types may name another account. For every other caller the name
			// stays empty, so the name part of the account resolved below is empty too.
			if (userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN+UserAccount.usertype_DOMAINADMIN+UserAccount.usertype_SECBM+UserAccount.usertype_ORGADMIN+UserAccount.usertype_DEPTADMIN))
				sUserAccount = request.getParameter("UserAccount");
			if(sUserAccount==null) sUserAccount="";
			int iAt = sUserAccount.lastIndexOf("@");
			if(iAt != -1)
			{
				username = sUserAccount.substring(0,iAt);
				try
				{
					domain = sUserAccount.substring(iAt+1);
				}
				catch(Exception e)
				{
					domain="";
				}
			}
			else
			{
				username = sUserAccount;
				domain = userinfo.domain;
			}
			Hashtable hsUserList = null;
			// The domain is lowercased so it matches the lowercase key checked against hsUserList
			// below.
			domain = domain.toLowerCase();
			
			// organization and department admins may only view users of the organizations they manage
			if (userinfo.account.isUserType(UserAccount.usertype_ORGADMIN + UserAccount.usertype_DEPTADMIN))
			{
				OrgMain org = OrgMain.getOrgMain();
				String orgids = "";
				ArrayList alDepartment = userinfo.account.getManagedOrg_d();
				Department dept = null;
				for (int i = 0; i < alDepartment.size(); i++)
				{
					dept = (Department) alDepartment.get(i);
					if (dept != null)
					{
						if (userinfo.account.isEnterpriseMananger())
							orgids += dept.m_Enterprise.Id + ";";
						else
						{
							orgids += dept.getFullId() + ";";
						}
					}
				}
				// Drops the trailing separator, so "10;20;" becomes "10;20". An empty string is
				// left as it is.
				if (orgids.length() > 1)
					orgids = orgids.substring(0, orgids.length() - 1);
				hsUserList = org.getOrgUserList(orgids, true);
			}
			
			// A domain admin who asks for another domain gets an empty domain passed on instead of
			// the one requested.
			if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)&&!domain.equals(ms.userinfo.domain))
				domain="";
			
		
			sLogType = request.getParameter("logType"); 
			sStartDate = request.getParameter("startDate");
			sEndDate = request.getParameter("endDate");
			sContent = request.getParameter("content");
			sContent = Util.formatRequest(sContent, MailMain.s_os, SysConts.New_InCharSet);
			sStartPos = request.getParameter("startPos");
			sPerPage = request.getParameter("perPage");
			// hsUserList is only set for organization and department admins. For everyone else
			// there is no membership check, and the log is fetched directly.
			if(hsUserList==null || (hsUserList!=null && hsUserList.containsKey(username+"@"+domain)))
				hsLog = XMPPLogView.getLog(username, domain, sStartDate, sEndDate, sStartPos, sPerPage, sContent);
			if (hsLog!=null)
			{
				// The paging values come from getLog's result, not from the request, so the client
				// always gets back the positions that were actually used.
				sStartPos = (String)hsLog.get("StartPos");
				sHasNext = (String)hsLog.get("HasNext");
			    sPrvStartPos = (String)hsLog.get("PrvStartPos");
			}
		}
		
		JSONObject jsonObj = new JSONObject();
		JSONArray ja_1 = new JSONArray();
		JSONArray ja_2 = new JSONArray();
		String strTemp="";
		String showTemp = "";
		
		 try
		 {
			 if (hsLog!=null)
		     {
					File tempFile=null;
				    // The result holds "LogFile" as a list of LogFile entries and "LogRecord" as a
				    // Vector of strings, one per record line.
				    ArrayList alFile=(ArrayList)hsLog.get("LogFile");
				    int iFileNum=alFile.size();
				    LogFile lfTemp=null;
				    for (int k=0;k<iFileNum;k++)
				    {
				    	JSONObject jso = new JSONObject();
					    lfTemp=(LogFile)alFile.get(k);
					    tempFile=lfTemp.m_LogFile;
					    strTemp=tempFile.getName();
					    // The display name adds the size formatted by Util.formatbytesString in
					    // brackets after the file name.
					    showTemp = tempFile.getName()+"("+Util.formatbytesString(lfTemp.m_lSize)+")";
				    	
				        jso.put("fileName", strTemp);
				        jso.put("showName", showTemp);
				        jso.put("userAccount", lfTemp.m_Useraccount);
				        ja_1.put(jso);
				    }
				    Vector vLogRecord=(Vector)hsLog.get("LogRecord");
				    Enumeration xenum=vLogRecord.elements();
				    while (xenum.hasMoreElements())
				    {
				       strTemp=(String)xenum.nextElement();
				       ja_2.put(strTemp);
				    }
			}
			jsonObj.put("ret_code",0);
			jsonObj.put("logFile",ja_1);
			jsonObj.put("logRecord",ja_2);
			jsonObj.put("startPos",sStartPos);
			jsonObj.put("hasNext",sHasNext);
			jsonObj.put("prvStartPos",sPrvStartPos);
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		 // The JSON is written even after an exception in the block above. In that case it holds
		 // only the fields put before the failure.
		 response.getWriter().write(jsonObj.toString());
		
	}
}
