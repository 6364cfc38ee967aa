/*
 * Lets the system administrator, the postmaster root or a domain administrator search every user's
 * mail and delete hits. service and service_Ajax read the search criteria from the request, or on
 * refresh and delete from the session. They then walk each configured maildir root, each domain
 * directory and each user directory, and call Engine.search for each user until the requested hit
 * count is reached. The list of per-user result sets is stored in the session under
 * "searchusermailresult". getsearchUserMailList_Ajax runs the same walk, or DaldaZoUtil.getmsglist
 * when the index store is the DaldaZo implementation, and pages the flattened hits into JSON. Each
 * JSON row carries a delId of the form user@@domain@@folder@@msgid, which
 * delItem(MailSession,String) parses back to delete that message.
 */
package dorvetix.search;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.maildir.MaildirEntry;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * Static methods only and no fields; every value carried between requests lives in MailSession
 * attributes ("searchusermailparams" and "searchusermailresult").
 */
public class SearchUserMail 
{
	
	/** the search of users' mail is for the system administrator and domain administrators */
	private static boolean isAdmin(UserInfo userinfo)
	{
		// Domain administrators pass this gate, but each search method then forces their domain
		// filter to their own domain, and delItem by id checks the domain again.
		return userinfo.isPostmasterRoot() || userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
				|| userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN);
	}

	/**
	 *	删除邮件<br>
	 *	<br>
	 *	Delete Mail<br>
	 *  <br>
	 *  @param ms MailSession 对象
	 *  @param sumi 已经设置了要删除的用户，folder，msgid
	 *
	 */
	public static void delItem(MailSession ms,SearchUserMailItem sumi)
	{
		String[] msgnums = new String[1];
		
		// The index item's mail file name is the single message number handed to
		// MessageAdmin.deleteMsg; unlike the id overload, this one writes no log entry.
		msgnums[0] = sumi.ii.m_sMailFileName;
		
		// Arguments go in the order domain, user, session, "0", folder, message numbers, which is
		// the same order the id overload uses.
		MessageAdmin.deleteMsg(sumi.domain,sumi.uid,ms, "0", sumi.foldername, msgnums);
	}
	
	
	/**
	 *	删除邮件<br>
	 *	<br>
	 *	Delete Mail<br>
	 *  <br>
	 *  @param ms MailSession 对象
	 *  @param id 要删除的id，格式为 用户@@域名@@文件夹@@邮件
	 *
	 */
	public static void delItem(MailSession ms,String id)
	{
		String[] msgnums = new String[1];
		
		// For example, "user1@@example.com@@inbox@@123" splits into user, domain, folder and
		// message id; String.split drops trailing empty strings, so "user1@@example.com@@inbox@@"
		// gives three parts.
		String[] ids = id.split("@@");
		
		if (ids == null)
		{
			return;
		}
		
		// Any id that does not split into exactly four parts is ignored without a log entry.
		if (ids.length != 4)
		{
			return;
		}
		
		// The message id is the fourth part of the id.
		msgnums[0] = ids[3];
		// a domain administrator only in his domain
		if (!ms.userinfo.isPostmasterRoot() && !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
				&& !ids[1].equals(ms.userinfo.domain))
		{
			// A rejected id is dropped silently, and a caller looping over several ids goes on
			// with the next one.
			return;
		}
		
		// The id stores the user first and the domain second, so the two are swapped here to match
		// deleteMsg's domain-first order.
		MessageAdmin.deleteMsg(ids[1],ids[0],ms, "0", ids[2], msgnums);
		
		// The log entry is written only after deleteMsg returns and only for ids that passed both
		// checks; the language setting only picks the wording.
		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ){
			MailMain.s_log.log("0", 3, 1260, "搜索已删除邮件 " +  ids[0] + "@" + ids[1] + " 文件夹:" + ids[2] + " 数目:" + msgnums[0]);
		}else{//ENGLISH
			MailMain.s_log.log("0", 3, 1260, "search del mail " + ids[0] + "@" + ids[1] + " folder:" + ids[2] + " num:" + msgnums[0]);
		}
	}
	
	/**
	 *	对所有用户进行搜索<br>
	 *	<br>
	 *	search user's mail<br>
	 *  <br>
	 *  
	 */
	public static void service(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException 
	{
	    String session_id = null;
	    
	    // A null session means the request is not logged in, and the info page is shown with a
	    // null session.
	    MailSession ms = WebUtil.getms(request,response);
	    
	    if (ms == null)
	    {
	        XInfo.gotoInfo(ms,request,response,"info.nologin",null,0);
	        return;
	    }

	    UserInfo userinfo = ms.userinfo;
	    
	    if (userinfo == null)
	    {
	        XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
	        return;
	    }
	    // The admin check comes before the log entry, so only permitted searches are logged.
	    if (!isAdmin(userinfo))
	    {
	        XInfo.gotoInfo(ms,request,response,"info.noright",null,0);
	        return;
	    }
		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ){
			MailMain.s_log.log("0", 3, 1260, String.valueOf(userinfo.getUid()) + "@" +userinfo.domain+" 搜索用户邮件");
		}else{//ENGLISH
			MailMain.s_log.log("0", 3, 1260, String.valueOf(userinfo.getUid()) + "@" +userinfo.domain+" search user mail");
		}
		
		SearchResultSet searchResultSet = null;
		
		// "refresh" reuses the saved criteria; "delete" deletes the given ids and then acts as a
		// refresh; any other value, or none, is a new search built from the request parameters.
		String subtype = request.getParameter("subtype");
		if (subtype == null)
		{
			subtype = "";
		}
		boolean bRefresh = false;
		
		if(subtype.equals("refresh"))
		{
			//refresh
			bRefresh = true;
		}
		//删除特定邮件
		else if (subtype.equals("delete"))
		{
			// After a delete, the same search is run again so the list page no longer shows the
			// removed mail.
			bRefresh = true;
			
			String deltype = request.getParameter("deltype");
			if (deltype == null)
			{
				deltype = "";
			}
			
			try
			{
				// With no "id" parameter, getParameterValues returns null; the loop then throws
				// into the catch below, so the sleep is skipped and the refresh still runs.
				String[] ids = request.getParameterValues("id");
				String strUserAccount = "";
				
				for (int k = 0;k < ids.length;k++)
				{
					delItem(ms,ids[k]);
				}
				
				// The three-second pause comes before the refreshed search re-reads the mail, so
				// that the deletions are in place. An interrupt lands in the catch and is ignored.
				Thread.sleep(3000);//延迟等待删除
			}
			catch (Exception e)
			{
				//异常忽略
			}
		}
		
		
		//刷新时使用session中保存的搜索参数
		Hashtable hsParam = null;
		if (bRefresh)
		{
			// A refresh reuses the table object saved by the last new search; it is handed to
			// Engine.search as is and is not saved again.
			hsParam = (Hashtable) ms.getAttribute("searchusermailparams");
		}
		else
		{
			// A new search starts from an empty table and adds only non-empty values, so a missing
			// key means no condition of that kind.
			hsParam = new Hashtable();		
		}
		
		
		String num = null;
		if (bRefresh)
		{
			num = (String)hsParam.get("num");
		}
		else 
		{
			num = request.getParameter("num");
			// Each criterion is passed through Util.formatRequest before being stored, so the
			// saved table holds converted strings that a refresh can use without converting them
			// again.
			num = Util.formatRequest(num, MailMain.s_os, SysConts.New_InCharSet);		
			if ((num != null) && (!"".equals(num))) 
			{
				hsParam.put("num",num);
			}
		}
		if (num == null) 
		{
			num = "";
		}
		
		// The hit limit covers all users together. For example "25" gives 25, while "abc", "0" or
		// "-5" all fall back to 100.
		int iNum = 100;
		try
		{
			iNum = Integer.parseInt(num);
		}
		catch (Exception e)
		{
			iNum = 100;
		}
		if (iNum <= 0)
		{
			iNum = 100;
		}

		String account = null;
		if (bRefresh)
		{
			account = (String)hsParam.get("account");
		}
		else 
		{
			account = request.getParameter("account");
			account = Util.formatRequest(account, MailMain.s_os, SysConts.New_InCharSet);		
			if ((account != null) && (!"".equals(account))) 
			{
				hsParam.put("account",account);
			}
		}
		if (account == null) 
		{
			account = "";
		}
		
		// An empty account means no user or domain filter, written as null so the directory checks
		// below can test for null.
		if (account.equals(""))
		{
			account = null;
		}
		
		//分离成用户，域
		int iIndex = -1;		
		String username = null;
		String domain = null;
		
		if (account != null)
		{
			iIndex = account.indexOf("@");
			if (iIndex == -1)
			{
				//找不到@
				//认为这是一个用户帐号
				username = account;
			}
			else
			{
				//能找到@，形式为user@domain
				username = account.substring(0,iIndex);
				
				if (username.equals(""))
				{
					username = null;
				}
				
				//取domain
				try
				{
					domain = account.substring(iIndex+1);
					if (domain.equals(""))
					{
						domain = null;
					}
				}
				catch (Exception e)
				{
					domain = null;
				}
			}
		}
		
		if (ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
		{
			domain = ms.userinfo.domain;
		}
		
		
		// Subject, sender, recipient, attachment name, start time and end time each follow the
		// same read, store and normalise pattern as account.
		String subject = null;
		if (bRefresh)
		{
			subject = (String)hsParam.get("subject");
		}
		else 
		{
			subject = request.getParameter("subject");
			subject = Util.formatRequest(subject, MailMain.s_os, SysConts.New_InCharSet);		
			if ((subject != null) && (!"".equals(subject))) 
			{
				hsParam.put("subject",subject);
			}
		}
		if (subject == null) 
		{
			subject = "";
		}
		
		if (subject.equals(""))
		{
			subject = null;
		}
		
		String sender = null;
		if (bRefresh)
		{
			sender = (String)hsParam.get("sender");
		}
		else 
		{
			sender = request.getParameter("sender");
			sender = Util.formatRequest(sender, MailMain.s_os, SysConts.New_InCharSet);		
			if ((sender != null) && (!"".equals(sender))) 
			{
				hsParam.put("sender",sender);
			}
		}
		if (sender == null) 
		{
			sender = "";
		}
		
		if (sender.equals(""))
		{
			sender = null;
		}		

		String rcpt = null;
		if (bRefresh)
		{
			rcpt = (String)hsParam.get("rcpt");
		}
		else 
		{
			rcpt = request.getParameter("rcpt");
			rcpt = Util.formatRequest(rcpt, MailMain.s_os, SysConts.New_InCharSet);		
			if ((rcpt != null) && (!"".equals(rcpt))) 
			{
				hsParam.put("rcpt",rcpt);
			}
		}
		if (rcpt == null) 
		{
			rcpt = "";
		}
		
		if (rcpt.equals(""))
		{
			rcpt = null;
		}		
		
		String attname = null;
		if (bRefresh)
		{
			attname = (String)hsParam.get("attname");
		}
		else 
		{
			attname = request.getParameter("attname");
			attname = Util.formatRequest(attname, MailMain.s_os, SysConts.New_InCharSet);		
			if ((attname != null) && (!"".equals(attname))) 
			{
				hsParam.put("attname",attname);
			}
		}
		if (attname == null) 
		{
			attname = "";
		}
		
		if (attname.equals(""))
		{
			attname = null;
		}		

		String starttime = null;
		if (bRefresh)
		{
			starttime = (String)hsParam.get("starttime");
		}
		else 
		{
			starttime = request.getParameter("starttime");
			starttime = Util.formatRequest(starttime, MailMain.s_os, SysConts.New_InCharSet);		
			if ((starttime != null) && (!"".equals(starttime))) 
			{
				hsParam.put("starttime",starttime);
			}
		}
		if (starttime == null) 
		{
			starttime = "";
		}
		
		if (starttime.equals(""))
		{
			starttime = null;
		}		

		String endtime = null;
		if (bRefresh)
		{
			endtime = (String)hsParam.get("endtime");
		}
		else 
		{
			endtime = request.getParameter("endtime");
			endtime = Util.formatRequest(endtime, MailMain.s_os, SysConts.New_InCharSet);		
			if ((endtime != null) && (!"".equals(endtime))) 
			{
				hsParam.put("endtime",endtime);
			}
		}
		if (endtime == null) 
		{
			endtime = "";
		}
		
		if (endtime.equals(""))
		{
			endtime = null;
		}		
		
		
		
		
		
		// Holds one SearchResultSet per user that had hits, in the order the directories are
		// listed.
		ArrayList alRet = new ArrayList(); //存放搜索结果
		File dfAccounts = null;
				
		File[] fsDomain = null;
				
		String strAccountsPath = null;//主域目录
		
		//域名目录不含根目录
		String tempDomain = "";
		
		
		UserAccount ua = null;

		
		
		// Each entry's m_Path is a root directory that holds one directory per domain, each of
		// which holds one directory per user.
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		
		// With no maildir entries configured, the method returns without redirecting and without
		// changing the session.
		if (mdes == null)
		{
			return;
		}
		
		int iCurNum = 0;//当前搜索到的结果数
		// The iCurNum < iNum test appears in all three loops, so the walk stops at every level
		// once the limit is reached.
		for (int u = 0;u < mdes.length && iCurNum < iNum;u++)
		{
			strAccountsPath = mdes[u].m_Path;
			
			File fMaildir = new File(strAccountsPath);
			
			if (fMaildir.exists() && fMaildir.isDirectory())
			{
				fsDomain = fMaildir.listFiles();
				
				for (int ii = 0;ii < fsDomain.length&& iCurNum < iNum;ii++)
				{
					// A domain directory is searched when no domain filter is set or its name
					// equals the filter; a directory named "root" is always skipped.
					tempDomain = fsDomain[ii].getName();
					
					//域名等于某要求的域名，或者搜索所有域名，并且域名不等于root
					if ( ( (domain==null) || (domain.equals(tempDomain)) ) &&
						( (tempDomain == null) || (!tempDomain.equals("root"))))
					{
						// Only directories are searched; plain files at this level, or a domain
						// filter with no matching directory, yield nothing.
						String strDomainsPath = strAccountsPath + SysConts.FILE_SEPARATOR + tempDomain;
						
						File df =  new File(strDomainsPath);
						//先判断用户所在域名的目录是否存在,然后再继续取用户清单
						if(df.exists() && df.isDirectory())
						{
							int iRet = df.list().length;
							File[] fList = df.listFiles();
							for (int i = 0;i < iRet && iCurNum < iNum;i++)
							{
								if (fList[i].isDirectory())//如果是目录
								{						
									String strUserName = fList[i].getName(); //用户名
									
									//跳过.和..
									if(!strUserName.equals(".") && !strUserName.equals("..") )
									{										
										//在已经知道了tempDomain的情况下，如果输入的username不为空
										//除非username 为null
										if ( (username == null) || (strUserName.equals(username)))
										{
											// The search runs with a simple UserInfo built for the
											// mailbox owner, not for the administrator, so it
											// reads that user's mail.
											UserInfo tempUserInfo = UserInfo.getSimpleUserInfo(strUserName,tempDomain);
											
											SearchResultSet rs = null;
											
											try
											{
												// The limit passed to Engine.search is what remains
												// of the quota. For example, with iNum 100 and 70
												// hits so far, the next user is searched for at most
												// 30.
												rs = Engine.search(tempUserInfo, "", 0, hsParam,null,iNum - iCurNum,false);
												
												if (rs != null && rs.reLists.size() > 0)
												{
													// The result set is tagged with its owner so the
													// list page can tell users apart.
													rs.username = strUserName;
													rs.domain = tempDomain;
													
													alRet.add( rs);
													
													iCurNum += rs.length();
													
													// This break only leaves the user loop; the domain
													// and root loops then stop through their own iCurNum
													// < iNum conditions.
													if (iCurNum >= iNum)
													{
														//超出最大值
														break; 
													}
												}
											}
											catch (FileNotFoundException fe)
											{
									            // One user's failure ends the whole search with an
									            // info page, and the session keeps its previous
									            // results and criteria.
									            XInfo.gotoInfo(ms,request,response,"info.searchfilenotexist",null,0);
										        return;
											}
											catch (Exception e)
								            {
											    e.printStackTrace();
									            XInfo.gotoInfo(ms,request,response,"info.searchfail",null,0);
										        return;
											}
										}
									}
								}			  
							}
						}
					}					
				}
			}
		}
		
		// The previous result list is replaced even when the new one is empty.
		ms.removeAttribute("searchusermailresult");
		ms.setAttribute("searchusermailresult",alRet);
		
		//如果不是刷新，则更新session
		if (!bRefresh)
		{
			// Only a new search saves its criteria, so refresh and delete keep reusing the
			// original ones.
			ms.removeAttribute("searchusermailparams");
			ms.setAttribute("searchusermailparams",hsParam);
		}
		
		// The list page path depends on the session's style path and reads its data from the
		// session attributes set above.
		String returnUrl = ms.style_path + "searchusermaillist.jsp";
		response.sendRedirect(returnUrl);
		
		return;
	}
	
	
	/**
	 *	对所有用户进行搜索-Ajax<br>
	 *	<br>
	 *	search user's mail<br>
	 *  
	 */
	public static void service_Ajax(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException 
	{
	    String session_id = null;
	    
	    MailSession ms = WebUtil.getms(request,response);
	    
	    if (ms == null)
	    {
	    	// Same flow as service, but each failure is answered through AjaxUtil.ajaxFail instead
	    	// of an info page.
	    	AjaxUtil.ajaxFail(request, response, "info.nologin", null);
	        return;
	    }

	    UserInfo userinfo = ms.userinfo;
	    
	    if (userinfo == null)
	    {
	    	AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
	        return;
	    }
	    if (!isAdmin(userinfo))
	    {
	    	AjaxUtil.ajaxFail(request, response, "info.noright", null);
	        return;
	    }
		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ){
			MailMain.s_log.log("0", 3, 1260, String.valueOf(userinfo.getUid()) + "@" +userinfo.domain+" 搜索用户邮件");
		}else{//ENGLISH
			MailMain.s_log.log("0", 3, 1260, String.valueOf(userinfo.getUid()) + "@" +userinfo.domain+" search user mail");
		}
		
		SearchResultSet searchResultSet = null;
		
		String subtype = request.getParameter("subtype");
		if (subtype == null)
		{
			subtype = "";
		}
		boolean bRefresh = false;
		
		if(subtype.equals("refresh"))
		{
			//refresh
			bRefresh = true;
		}
		//删除特定邮件
		else if (subtype.equals("delete"))
		{
			// Marked as a refresh, but the delete branch returns early below and never searches
			// again.
			bRefresh = true;
			
			String deltype = request.getParameter("deltype");
			if (deltype == null)
			{
				deltype = "";
			}
			
			try
			{
				String[] ids = request.getParameterValues("id");
				String strUserAccount = "";
				
				for (int k = 0;k < ids.length;k++)
				{
					delItem(ms,ids[k]);
				}
				
				Thread.sleep(3000);//延迟等待删除
			}
			catch (Exception e)
			{
				//异常忽略
			}
			// Success is reported after the loop, even when ids were rejected by delItem or an
			// exception was swallowed; the client must ask for a refresh itself.
			AjaxUtil.ajaxSuccess(request, response, "", null);
			return;
		}
		
		
		//刷新时使用session中保存的搜索参数
		Hashtable hsParam = null;
		if (bRefresh)
		{
			hsParam = (Hashtable) ms.getAttribute("searchusermailparams");
		}
		else
		{
			hsParam = new Hashtable();		
		}
		
		
		String num = null;
		if (bRefresh)
		{
			num = (String)hsParam.get("num");
		}
		else 
		{
			num = request.getParameter("num");
			num = Util.formatRequest(num, MailMain.s_os, SysConts.New_InCharSet);		
			if ((num != null) && (!"".equals(num))) 
			{
				hsParam.put("num",num);
			}
		}
		if (num == null) 
		{
			num = "";
		}
		
		int iNum = 100;
		try
		{
			iNum = Integer.parseInt(num);
		}
		catch (Exception e)
		{
			iNum = 100;
		}
		if (iNum <= 0)
		{
			iNum = 100;
		}

		String account = null;
		if (bRefresh)
		{
			account = (String)hsParam.get("account");
		}
		else 
		{
			account = request.getParameter("account");
			account = Util.formatRequest(account, MailMain.s_os, SysConts.New_InCharSet);		
			if ((account != null) && (!"".equals(account))) 
			{
				hsParam.put("account",account);
			}
		}
		if (account == null) 
		{
			account = "";
		}
		
		if (account.equals(""))
		{
			account = null;
		}
		
		//分离成用户，域
		int iIndex = -1;		
		String username = null;
		String domain = null;
		
		if (account != null)
		{
			iIndex = account.indexOf("@");
			if (iIndex == -1)
			{
				//找不到@
				//认为这是一个用户帐号
				username = account;
			}
			else
			{
				//能找到@，形式为user@domain
				username = account.substring(0,iIndex);
				
				if (username.equals(""))
				{
					username = null;
				}
				
				//取domain
				try
				{
					domain = account.substring(iIndex+1);
					if (domain.equals(""))
					{
						domain = null;
					}
				}
				catch (Exception e)
				{
					domain = null;
				}
			}
		}
		
		if (ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
		{
			domain = ms.userinfo.domain;
		}
		
		
		String subject = null;
		if (bRefresh)
		{
			subject = (String)hsParam.get("subject");
		}
		else 
		{
			subject = request.getParameter("subject");
			subject = Util.formatRequest(subject, MailMain.s_os, SysConts.New_InCharSet);		
			if ((subject != null) && (!"".equals(subject))) 
			{
				hsParam.put("subject",subject);
			}
		}
		if (subject == null) 
		{
			subject = "";
		}
		
		if (subject.equals(""))
		{
			subject = null;
		}
		
		String sender = null;
		if (bRefresh)
		{
			sender = (String)hsParam.get("sender");
		}
		else 
		{
			sender = request.getParameter("sender");
			sender = Util.formatRequest(sender, MailMain.s_os, SysConts.New_InCharSet);		
			if ((sender != null) && (!"".equals(sender))) 
			{
				hsParam.put("sender",sender);
			}
		}
		if (sender == null) 
		{
			sender = "";
		}
		
		if (sender.equals(""))
		{
			sender = null;
		}		

		String rcpt = null;
		if (bRefresh)
		{
			rcpt = (String)hsParam.get("rcpt");
		}
		else 
		{
			rcpt = request.getParameter("rcpt");
			rcpt = Util.formatRequest(rcpt, MailMain.s_os, SysConts.New_InCharSet);		
			if ((rcpt != null) && (!"".equals(rcpt))) 
			{
				hsParam.put("rcpt",rcpt);
			}
		}
		if (rcpt == null) 
		{
			rcpt = "";
		}
		
		if (rcpt.equals(""))
		{
			rcpt = null;
		}		
		
		String attname = null;
		if (bRefresh)
		{
			attname = (String)hsParam.get("attname");
		}
		else 
		{
			attname = request.getParameter("attname");
			attname = Util.formatRequest(attname, MailMain.s_os, SysConts.New_InCharSet);		
			if ((attname != null) && (!"".equals(attname))) 
			{
				hsParam.put("attname",attname);
			}
		}
		if (attname == null) 
		{
			attname = "";
		}
		
		if (attname.equals(""))
		{
			attname = null;
		}		

		String starttime = null;
		if (bRefresh)
		{
			starttime = (String)hsParam.get("starttime");
		}
		else 
		{
			starttime = request.getParameter("starttime");
			starttime = Util.formatRequest(starttime, MailMain.s_os, SysConts.New_InCharSet);		
			if ((starttime != null) && (!"".equals(starttime))) 
			{
				hsParam.put("starttime",starttime);
			}
		}
		if (starttime == null) 
		{
			starttime = "";
		}
		
		if (starttime.equals(""))
		{
			starttime = null;
		}		

		String endtime = null;
		if (bRefresh)
		{
			endtime = (String)hsParam.get("endtime");
		}
		else 
		{
			endtime = request.getParameter("endtime");
			endtime = Util.formatRequest(endtime, MailMain.s_os, SysConts.New_InCharSet);		
			if ((endtime != null) && (!"".equals(endtime))) 
			{
				hsParam.put("endtime",endtime);
			}
		}
		if (endtime == null) 
		{
			endtime = "";
		}
		
		if (endtime.equals(""))
		{
			endtime = null;
		}		
		
		
		
		
		
		ArrayList alRet = new ArrayList(); //存放搜索结果
		File dfAccounts = null;
				
		File[] fsDomain = null;
				
		String strAccountsPath = null;//主域目录
		
		//域名目录不含根目录
		String tempDomain = "";
		
		
		UserAccount ua = null;

		
		
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		
		if (mdes == null)
		{
			return;
		}
		
		int iCurNum = 0;//当前搜索到的结果数
		for (int u = 0;u < mdes.length && iCurNum < iNum;u++)
		{
			strAccountsPath = mdes[u].m_Path;
			
			File fMaildir = new File(strAccountsPath);
			
			if (fMaildir.exists() && fMaildir.isDirectory())
			{
				fsDomain = fMaildir.listFiles();
				
				for (int ii = 0;ii < fsDomain.length&& iCurNum < iNum;ii++)
				{
					tempDomain = fsDomain[ii].getName();
					
					//域名等于某要求的域名，或者搜索所有域名，并且域名不等于root
					if ( ( (domain==null) || (domain.equals(tempDomain)) ) &&
						( (tempDomain == null) || (!tempDomain.equals("root"))))
					{
						String strDomainsPath = strAccountsPath + SysConts.FILE_SEPARATOR + tempDomain;
						
						File df =  new File(strDomainsPath);
						//先判断用户所在域名的目录是否存在,然后再继续取用户清单
						if(df.exists() && df.isDirectory())
						{
							int iRet = df.list().length;
							File[] fList = df.listFiles();
							for (int i = 0;i < iRet && iCurNum < iNum;i++)
							{
								if (fList[i].isDirectory())//如果是目录
								{						
									String strUserName = fList[i].getName(); //用户名
									
									//跳过.和..
									if(!strUserName.equals(".") && !strUserName.equals("..") )
									{										
										//在已经知道了tempDomain的情况下，如果输入的username不为空
										//除非username 为null
										if ( (username == null) || (strUserName.equals(username)))
										{
											UserInfo tempUserInfo = UserInfo.getSimpleUserInfo(strUserName,tempDomain);
											
											SearchResultSet rs = null;
											
											try
											{
												rs = Engine.search(tempUserInfo, "", 0, hsParam,null,iNum - iCurNum,false);
												
												if (rs != null && rs.reLists.size() > 0)
												{
													rs.username = strUserName;
													rs.domain = tempDomain;
													
													alRet.add( rs);
													
													iCurNum += rs.length();
													
													if (iCurNum >= iNum)
													{
														//超出最大值
														break; 
													}
												}
											}
											catch (FileNotFoundException fe)
											{
												AjaxUtil.ajaxFail(request, response, "info.searchfilenotexist", null);
										        return;
											}
											catch (Exception e)
								            {
											    e.printStackTrace();
									            AjaxUtil.ajaxFail(request, response, "info.searchfail", null);
										        return;
											}
										}
									}
								}			  
							}
						}
					}					
				}
			}
		}
		
		// As in service, the results go into the session and the response ends in a redirect to
		// the list page rather than a JSON body.
		ms.removeAttribute("searchusermailresult");
		ms.setAttribute("searchusermailresult",alRet);
		
		//如果不是刷新，则更新session
		if (!bRefresh)
		{
			ms.removeAttribute("searchusermailparams");
			ms.setAttribute("searchusermailparams",hsParam);
		}
		
		String returnUrl = ms.style_path + "searchusermaillist.jsp";
		response.sendRedirect(returnUrl);
		return;
	}
	
	/**
	 *	获取搜索用户邮件JSON格式数据<br>
	 *  @param request
	 *  @param response
	 *  @throws ServletException
	 *  @throws IOException
	 */
	public static void getsearchUserMailList_Ajax(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException 
	{
		// Same session and admin checks as the other entry points; after them no further request
		// reads or writes the saved criteria.
		MailSession ms = WebUtil.getms(request,response);
		    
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
		if (!isAdmin(userinfo))
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
		    return;
		}
				
		String mbid = WebUtil.getParameter(request,true,"mbid");
		mbid = (mbid != null && !"".equals(mbid)) ? mbid : "0";
		
		// Folder type filter used only by the DaldaZo path; an empty string when the parameter is
		// missing.
		String mbtype = WebUtil.getParameter(request, true, "mbtype");
		
		mbtype = (mbtype != null && !"".equals(mbtype)) ? mbtype : "";
		
		boolean bSearch = false; //表示按查找方式进入该页面
		String strSearch = WebUtil.getParameter(request, true, "search");
		if(strSearch != null && strSearch.equals("true")) {
			bSearch = true;
		}
		
		String strQuery = WebUtil.getParameter(request, true, "query");//查询关键字
		
		if (!bSearch) {//如果不是按搜索方式进入
			strQuery = "";
		}
		
		//下面为搜索用户或者邮件
		String account = WebUtil.getParameter(request, true, "account");
		account = (account != null && !"".equals(account)) ? account : "";
		// Here username and domain are empty strings rather than null when absent, which is why
		// the checks below use "".equals.
		String username = Util.getUsername(account);
		String domain = Util.getDomain(account);
		// A bare user name such as "bob" is looked up in the default domain, not across all
		// domains as in service.
		if(!"".equals(username) && "".equals(domain)) {//use default domain
			Domain tmpDomain = DomainAdmin.getDefaultDomain();
			domain = tmpDomain.DomainName;//默认的域名
		}
		//如果是域管理员的话则只可以查自己域名下的用户
		if(ms.userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) {
			// Domain administrators are again held to their own domain, whatever the account
			// parameter said.
			domain = ms.userinfo.domain;
		}
		
		// Both values come through Util.getInt4String; the paging below depends on them being
		// positive.
		int perpage	=  Util.getInt4String(WebUtil.getParameter(request, true, "perpage"));//每页显示的邮件数
		int page	= Util.getInt4String(WebUtil.getParameter(request, true, "page"));//当前页码
		
		// Example: page 3 with perpage 20 gives start_item 40 and max_num 60; page 1 or 0 gives
		// start_item 0.
		int start_item = 0;
		if(page > 1) {
			start_item = (page - 1) * perpage;
		}
		if(start_item <= 0) {
			start_item = 0;
		}
		// max_num is the number of hits needed to fill every page up to the requested one, and the
		// Engine path uses it as its search quota.
		int max_num = page * perpage;
		
		String key	 	= WebUtil.getParameter(request, true, "key");//查询关键字
		
		//高级查询条件
		String subject = WebUtil.getParameter(request, true, "subject");
		String mailfrom = WebUtil.getParameter(request, true, "sender");
		String mailto = WebUtil.getParameter(request, true, "rcpt");
		String starttime = WebUtil.getParameter(request, true, "starttime");
		String endtime = WebUtil.getParameter(request, true, "endtime");
		
		
		// Non-empty dates become seconds since the epoch (milliseconds / 1000) for the DaldaZo
		// query; an empty date stays 0.
		int startrcpttime = 0;
		int endrcpttime = 0;
		if(!"".equals(starttime)) {
			startrcpttime = Util.getInt4String(Util.getDateFromString(starttime).getTime()/1000+"");
		}
		if(!"".equals(endtime)) {
			endrcpttime = Util.getInt4String(Util.getDateFromString(endtime).getTime()/1000+"");
		}
		
		Hashtable hsParam = null;
		// A new table built on each call and never saved to the session, so service's refresh
		// cannot reuse these criteria.
		hsParam = new Hashtable();
		
		hsParam.put("num",String.valueOf(perpage));
		if(!"".equals(account)) {
			hsParam.put("account",account);
		}
		if(!"".equals(subject)) {
			hsParam.put("subject",subject);
		}
		if(!"".equals(mailfrom)) {
			hsParam.put("sender",mailfrom);
		}
		if(!"".equals(mailto)) {
			hsParam.put("rcpt",mailto);
		}
		if(!"".equals(starttime)) {
			hsParam.put("starttime",starttime);
		}
		if(!"".equals(endtime)) {
			hsParam.put("endtime",endtime);
		}
		
		long total = 0;
		
		File dfAccounts = null;
		File[] fsDomain = null;
		
		String strAccountsPath = null;//主域目录
		
		//域名目录不含根目录
		String tempDomain = "";
		
		
		UserAccount ua = null;
		ArrayList alRet = new ArrayList(); //存放搜索结果
		
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		
		if (mdes == null)
		{
			return;
		}
		
		int iCurNum = 0;//当前搜索到的结果数
		// Unlike service, these loops have no quota condition: every matching user is visited, so
		// total counts hits across all of them.
		for (int u = 0;u < mdes.length;u++)
		{
			strAccountsPath = mdes[u].m_Path;
			
			File fMaildir = new File(strAccountsPath);
			
			if (fMaildir.exists() && fMaildir.isDirectory())
			{
				fsDomain = fMaildir.listFiles();
				
				for (int ii = 0;ii < fsDomain.length;ii++)
				{
					tempDomain = fsDomain[ii].getName();
					
					//域名等于某要求的域名，或者搜索所有域名，并且域名不等于root
					if ( ("".equals(domain) || domain.equals(tempDomain)) &&
							(tempDomain == null || (!tempDomain.equals("root"))))
					{
						String strDomainsPath = strAccountsPath + SysConts.FILE_SEPARATOR + tempDomain;
						File df =  new File(strDomainsPath);
						//先判断用户所在域名的目录是否存在,然后再继续取用户清单
						if(df.exists() && df.isDirectory())
						{
							int iRet = df.list().length;
							File[] fList = df.listFiles();
							for (int i = 0;i < iRet;i++)
							{
								if (fList[i].isDirectory())//如果是目录
								{						
									String strUserName = fList[i].getName(); //用户名
									
									//跳过.和..
									if(!strUserName.equals(".") && !strUserName.equals("..") ) {										
										//在已经知道了tempDomain的情况下，如果输入的username不为空
										//除非username 为空
										if ("".equals(username) || strUserName.equals(username)) {
											UserInfo tempUserInfo = UserInfo.getSimpleUserInfo(strUserName,tempDomain);
											SearchResultSet rs = null;
											try {
												// The store type is checked on every iteration, and
												// it decides what kind of element goes into alRet.
												if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo){
													//增加返回该用户的邮件列表
													ArrayList alMsg = DaldaZoUtil.getmsglist( strUserName,tempDomain, mbtype, "", 0, 100000, false, 0,key ,-1, mailfrom, mailto, subject, startrcpttime, endrcpttime,true);
													// Each user's list is added even when empty; total
													// grows by its size.
													alRet.add(alMsg);
													total += alMsg.size();
												}else{
													// Only the Engine path uses the remaining quota,
													// max_num minus the hits gathered so far.
													rs = Engine.search(tempUserInfo, "", 0, hsParam,null,max_num - iCurNum,false);												
													if (rs != null && rs.reLists.size() > 0) {
														rs.username = strUserName;
														rs.domain = tempDomain;
														alRet.add(rs);
														iCurNum += rs.length();
														// total counts reLists entries, while iCurNum, which
														// drives the quota, counts rs.length().
														total += rs.reLists.size();
													}
												}
											} catch (FileNotFoundException fe) {
												AjaxUtil.ajaxFail(request, response, "info.searchfilenotexist", null);
										        return;
											} catch (Exception e) {
									            // Unlike service, the exception is not printed
									            // before the failure reply.
									            AjaxUtil.ajaxFail(request, response, "info.searchfail", null);
										        return;
											}
										}
									}
								}			  
							}
						}
					}					
				}
			}
		}
		
		
		
		// Each element is an ArrayList of MSIndexItem for DaldaZo, or a SearchResultSet otherwise.
		// The list is read straight back below.
		ms.removeAttribute("searchusermailresult");//先删除之前的搜索结果
		ms.setAttribute("searchusermailresult",alRet);
		
		String subtype = WebUtil.getParameter(request, true,"subtype");
		
		String[] str_values = null; //存放邮件信息
		
		// This read returns the list just stored, so the null fallback only matters if the session
		// drops the attribute.
		ArrayList searchResultSetList = (ArrayList)ms.getAttribute("searchusermailresult");//获取的搜索结果
		if(searchResultSetList == null) {
			searchResultSetList = new ArrayList();
		}

		ArrayList alResult = new ArrayList();
		
		// Folder names are looked up in the logged-in administrator's own folder list, not the
		// mailbox owner's.
		ArrayList al = MessageAdmin.getFolderList(ms,userinfo.domain, userinfo.getUid(), 0);//得到文件夹列表
		
		// Flattens the per-user groups into one list of hits; the same store-type test decides the
		// element type here and in the row loop below.
		if(searchResultSetList != null && searchResultSetList.size() > 0) {//有搜索了
			for (int i = 0;i < searchResultSetList.size();i++) {
				if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo){
					ArrayList msgAl = (ArrayList)searchResultSetList.get(i);
					for(int j = 0; j < msgAl.size(); j++){
						MSIndexItem msii = (MSIndexItem)msgAl.get(j);
						alResult.add(msii);
					}
				}else{
					SearchResultSet rs = (SearchResultSet) searchResultSetList.get(i);		
					for (int j = 0;j < rs.reLists.size();j++) {
						
						SearchEntity searchEntity = (SearchEntity)rs.reLists.get(j);			
						alResult.add(searchEntity);
					}
				}
			}
		}

		JSONArray ja = new JSONArray();
		JSONObject jsonObj = new JSONObject();
		try{
			Folder tempFolder = null;
			SearchEntity tempEntity = null;
			
			int number = 0;
			// Only the requested page is turned into rows. For example, with 45 hits, perpage 20
			// and page 3, rows 40 to 44 are sent (five rows); a perpage of 0 sends none.
			for (int i=start_item; i < alResult.size() && number < perpage; i++)
			{
				number++;
				JSONObject jso = new JSONObject();
				
				if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo){
					MSIndexItem msii = (MSIndexItem)alResult.get(i);
					tempFolder = MessageAdmin.findFolder(al,msii.m_sMbtype);
					
					// The delId has the four-part form that delItem(MailSession,String) splits on
					// "@@".
					String id = msii.m_sUsername + "@@" + msii.m_sDomain + "@@" + msii.m_sMbtype + "@@" + msii.m_sMsgid;
					
					String userAccount = msii.m_sUsername + "@" + msii.m_sDomain;
					
					String strUserName = msii.m_sUsername;
					String strDomain = msii.m_sDomain;
					
					String foldername = "";
					if (tempFolder != null) {
						foldername = tempFolder.FolderDesc;
					}
					String attachment = "";
					// attachment is an HTML image fragment for the client to insert as is, or
					// empty when the item has no attachment.
					if (msii.m_bHasAttach) {
						//有附件
						attachment = "<img  src=\"../Images/icon_attach.gif\"/>";
					}
					jso.put("delId", id);
					jso.put("attachment", attachment);
					jso.put("userAccount", userAccount);
					jso.put("username", strUserName);
					jso.put("domain", strDomain);
					// If no folder description is found, the raw folder code is shown as the name.
					if(foldername == null || "".equals(foldername))jso.put("foldername", msii.m_sMbtype);
					else jso.put("foldername", foldername);
					jso.put("foldercode", msii.m_sMbtype);
					jso.put("msgid", msii.m_sMsgid);
					jso.put("sFrom", msii.m_sFrom);
					jso.put("sTo", msii.m_sTo);
					jso.put("subject", msii.m_sSubject);
					jso.put("showtype", ServerConf.s_WM_WINDOW_SHOWTYPE);
					jso.put("sDate", msii.m_dMessageDate);
					jso.put("byteSize", msii.m_lSize);//邮件字节数
					
					ja.put(jso);
				}else{
					SearchEntity searchEntity = (SearchEntity)alResult.get(i);
					
					tempFolder = MessageAdmin.findFolder(al,searchEntity.sFolderCode);
					
					String id = searchEntity.sUsername + "@@" + searchEntity.sDomain + "@@" + searchEntity.sFolderCode + "@@" + searchEntity.sMsgid;
					
					String userAccount = searchEntity.sUsername + "@" + searchEntity.sDomain;
					
					String strUserName = searchEntity.sUsername;
					String strDomain = searchEntity.sDomain;
					
					String foldername = "";
					if (tempFolder != null) {
						foldername = tempFolder.FolderDesc;
					}
					
					String attachment = "";
					if(searchEntity.sAttachment != null && searchEntity.sAttachment.trim().length() > 0){
						//有附件
						attachment = "<img  src=\"../Images/icon_attach.gif\"/>";
					}
					jso.put("delId", id);
					jso.put("attachment", attachment);
					
					jso.put("userAccount", userAccount);
					jso.put("username", strUserName);
					jso.put("domain", strDomain);
					if(foldername == null || "".equals(foldername))jso.put("foldername", searchEntity.sFolderCode);
					else jso.put("foldername", foldername);
					jso.put("foldercode", searchEntity.sFolderCode);
					jso.put("msgid", searchEntity.sMsgid);
					jso.put("sFrom", searchEntity.sFrom);
					jso.put("sTo", searchEntity.sTo);
					jso.put("subject", searchEntity.sSubject);
					jso.put("showtype", ServerConf.s_WM_WINDOW_SHOWTYPE);
					jso.put("sDate", searchEntity.sDate);
					// A missing size is sent as an empty string rather than null.
					jso.put("byteSize", searchEntity.sSize != null ? searchEntity.sSize : "");//邮件字节数
					
					ja.put(jso);
				}
			}
			
			// total covers every hit gathered across all users, not just this page; start_index
			// lets the client number the rows.
			jsonObj.put("total", String.valueOf(total));
			jsonObj.put("start_index", String.valueOf(start_item)); //返回开始记录数
			jsonObj.put("items", ja);
			
		}catch(Exception e){
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.ajax.fail",null);
		}
		// The success reply carries the object holding total, start_index and the items for the
		// page.
		AjaxUtil.ajaxSuccess(request, response, "info.ajax.success",null,jsonObj);
	}
}
