/*
 * Serves the web requests for the mail archive: searching archived mail, viewing one archived
 * message, restoring messages in bulk or by selection, and rebuilding the archive index. Each
 * public handler first gets the MailSession for the request and sends an info page if there is no
 * session or no user. Most handlers then check the account's rights and write a log entry in the
 * configured log language. The real work is handed to ArchiveClient. Results go back as AJAX
 * success or fail replies or as info pages; search and view instead store objects in the session
 * and then redirect or forward to a JSP under the session's style path.
 */
package dorvetix.archive.web;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.archive.ArchiveSearchResultSet;
import dorvetix.archive.aloneserver.client.ArchiveClient;
import dorvetix.info.XInfo;
import dorvetix.mime.Message;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 *归档客户端服务处理模块
 */
public class ArchiveClientService 
{
	/**
	 * Maps archive type "0" to the receive label and "1" to the send label from the session's
	 * resource bundle. Any other value returns null, and archivetype must be non-null because
	 * equals is called on it.
	 */
	public static String getShowArchivtype(MailSession ms,String archivetype)
	{
		String strRet=null;
		if(archivetype.equals("0"))
		{
			strRet=ms.resource.getString("setting.archive.archivetype.rcpt");
		}
		else if(archivetype.equals("1"))
		{
			strRet=ms.resource.getString("setting.archive.archivetype.send");
		}
		return strRet;
	}
	
	/**
	 * Restores archived mail in bulk, filtered by time range, archive type and user. Only system
	 * admins or accounts with the view-archive module enabled get past the rights check. The
	 * success message is sent once ArchiveClient.patchrestore returns without throwing.
	 */
	public static void patchrestore(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return;
		}
				
		// Passes if the account is a system admin or if its user module allows viewing the
		// archive; the same test guards service and viewArchive.
		if((!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))&&(!userinfo.account.m_UserModule.enable_view_archive ))
		{
			XInfo.gotoInfo(ms,request,response,"info.notright",null,0);
			return;
		}
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			MailMain.s_log.log("0",3,19030,userinfo.getUid()+"@"+userinfo.domain+" 批量恢复归档邮件");
		}
		else
		{
			MailMain.s_log.log("0",3,19030,userinfo.getUid()+"@"+userinfo.domain+" patchrestore archive");
		}
			
		Hashtable hsParam=new Hashtable();
		
		String intertype=request.getParameter("intertype");		
		if(intertype==null) intertype="";		
		
		String starttime=request.getParameter("starttime");
		if(starttime==null) starttime="";		
		if(!starttime.equals(""))
		{
			hsParam.put("starttime", starttime);
		}
		
		String endtime=request.getParameter("endtime");
		if(endtime==null) endtime="";		
		if(!endtime.equals(""))
		{
			hsParam.put("endtime", endtime);
		}				
		
		String archivetype=request.getParameter("archivetype");
		if(archivetype==null) archivetype="";		
		if(!archivetype.equals(""))
		{
			hsParam.put("archivetype", archivetype);
		}
	
		String user=request.getParameter("user");
		if(user==null) user="";		
		if(!user.equals(""))
		{
			hsParam.put("account", user);
		}
		
		String restoretype=request.getParameter("restoretype");
		String restoredir=request.getParameter("restoredir");
		
		// Missing time, type and user parameters arrive here as empty strings, while restoretype
		// and restoredir are passed as read and may be null.
		ArchiveClient.patchrestore(starttime, endtime, archivetype, user, restoretype,restoredir);
		
		// The intertype value "ajax" selects an AJAX reply; any other value, or none, shows an
		// info page.
		if(intertype.equals("ajax"))
		{
			AjaxUtil.ajaxSuccess(request, response,"info.patchrestoresus",null);			
		}
		else
		{		
			XInfo.gotoInfo(ms,request,response,"info.patchrestoresus",null,0);
		}	
	}
	
	/**
	 * Searches the archive and shows the results page. When bAdvanced is true it builds a map of
	 * field filters; otherwise it uses one free-text query string.
	 */
	public static void service(HttpServletRequest request,HttpServletResponse response,boolean bAdvanced) throws ServletException, IOException 
	{
		String session_id=null;

		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return;
		}
	
		if((!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))&&(!userinfo.account.m_UserModule.enable_view_archive ))
		{
			XInfo.gotoInfo(ms,request,response,"info.notright",null,0);
			return;
		}
							
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			MailMain.s_log.log("0",3,19000,userinfo.getUid()+"@"+userinfo.domain+" 搜索归档邮件");
		}
		else
		{
			MailMain.s_log.log("0",3,19000,userinfo.getUid()+"@"+userinfo.domain+" search archive");
		}
		
		String prefix=ms.temp_path;
		// Builds the per-user folder temp_path/uid@domain, with "search" under it below. Each
		// level is created with a single mkdir, so the outer folder must be made before the inner
		// one.
		String tempBase=prefix+SysConts.FILE_SEPARATOR+userinfo.getUid()+"@"+userinfo.domain;
		File file=new File(tempBase);
		if(!file.exists() || !file.isDirectory())
		{
			file.mkdir();
		}

		tempBase=tempBase+SysConts.FILE_SEPARATOR+"search";
		file=new File(tempBase);
		if(!file.exists() || !file.isDirectory())
		{
			file.mkdir();
		}	

		String subtype=request.getParameter("subtype");
		if(subtype==null) subtype="";		
		
		String strQuery="";
		int iStart=0;	
		Hashtable hsParam=null;		
		if(bAdvanced)
		{
			// Only a "pagesearch" request reads a start offset. Any other request leaves iStart at
			// 0, so a new search starts at the first result.
			if(subtype.equals("pagesearch"))
			{
				String strStart=request.getParameter("start");
				iStart=Util.getInt4String(strStart);
			}

			hsParam=new Hashtable();		
			
			String subject=request.getParameter("subject");
			// Each text filter is passed through Util.formatRequest with the server OS and input
			// charset; a filter whose result is empty is left out of the map.
			subject=Util.formatRequest(subject,MailMain.s_os,SysConts.New_InCharSet);			
			if(!subject.equals(""))
			{
				hsParam.put("subject", subject);
			}
			
			String sender=request.getParameter("sender");
			sender=Util.formatRequest(sender,MailMain.s_os,SysConts.New_InCharSet);
			if(sender==null) sender="";		
			if(!sender.equals(""))
			{
				hsParam.put("sender", sender);
			}	

			String rcpt=request.getParameter("rcpt");
			rcpt=Util.formatRequest(rcpt,MailMain.s_os,SysConts.New_InCharSet);		
			if(!rcpt.equals(""))
			{
				hsParam.put("rcpt", rcpt);
			}	
			
			String realto=request.getParameter("realto");
			realto=Util.formatRequest(realto,MailMain.s_os,SysConts.New_InCharSet);		
			if(!realto.equals(""))
			{
				hsParam.put("realto", realto);
			}	
			
			String realfrom=request.getParameter("realfrom");
			realfrom=Util.formatRequest(realfrom,MailMain.s_os,SysConts.New_InCharSet);		
			if(!realfrom.equals(""))
			{
				hsParam.put("realfrom", realfrom);
			}				

			String content=request.getParameter("content");
			content=Util.formatRequest(content,MailMain.s_os,SysConts.New_InCharSet);		
			if(!content.equals(""))
			{
				hsParam.put("content", content);
			}	
			
			String attname=request.getParameter("attname");		
			attname=Util.formatRequest(attname,MailMain.s_os,SysConts.New_InCharSet);					
			if(!attname.equals(""))
			{
				hsParam.put("attname", attname);
			}

			// Unlike the text fields, hasatt, starttime, endtime and archivetype are used raw, and
			// the request must contain them because equals is called on each one.
			String hasatt=request.getParameter("hasatt");	
			if(!hasatt.equals(""))
			{
				hsParam.put("hasatt", hasatt);
			}				

			String starttime=request.getParameter("starttime");
			if(!starttime.equals(""))
			{
				hsParam.put("starttime", starttime);
			}
			
			String endtime=request.getParameter("endtime");			
			if(!endtime.equals(""))
			{
				hsParam.put("endtime", endtime);
			}			
			
			String archivetype=request.getParameter("archivetype");
			if(!archivetype.equals(""))
			{
				hsParam.put("archivetype", archivetype);
			}				
		}
		else
		{
			// Paging reuses the previous query sent back as curquery, together with the start
			// offset. A fresh search reads the query parameter instead.
			if(subtype.equals("pagesearch"))
			{
				strQuery=request.getParameter("curquery");	
				String strStart=request.getParameter("start");	
				iStart=Util.getInt4String(strStart);		
			}
			else
			{
				strQuery=request.getParameter("query");					
			}
			
			strQuery=Util.formatRequest(strQuery,MailMain.s_os,SysConts.New_InCharSet);
			// Trimming means a query of only spaces counts as empty below.
			strQuery=strQuery.trim();					
		}

		// Rejects a simple search with a blank query and an advanced search with no filters. Both
		// cases show info.searchempty before the archive is contacted.
		if((strQuery.equals("") && (!bAdvanced)) 
			|| bAdvanced && (hsParam.size()==0) )
		{
			XInfo.gotoInfo(ms,request,response,"info.searchempty",null,0);
			return;	
		}
		ArchiveSearchResultSet rs=null;
		try
		{
			// A FileNotFoundException from the search shows info.searchfilenotexist. Any other
			// exception is printed and shows info.searchfail.
			rs=search(userinfo,strQuery,iStart,hsParam);
		}
		catch(FileNotFoundException fe)
		{
			XInfo.gotoInfo(ms,request,response,"info.searchfilenotexist",null,0);
			return;					
		}
		catch(Exception e)
		{
			e.printStackTrace();
			XInfo.gotoInfo(ms,request,response,"info.searchfail",null,0);
			return;						
		}
								
		// Old attributes are removed first so that a result or filter map from an earlier search
		// never reaches the results page. In simple mode hsParam is null, so adparam ends up
		// cleared.
		ms.removeAttribute("searchresult");
		if(rs!=null)
		{
			ms.setAttribute("searchresult",rs);
		}
		
		ms.removeAttribute("adparam");
		if(hsParam!=null)
		{
			ms.setAttribute("adparam",hsParam);
		}
		
		// The results JSP reads the searchresult and adparam session attributes set just above.
		response.sendRedirect(ms.style_path+"archivesearchresult.jsp");
			
	}
	
	
	/**
	 * Passes the query, start offset and filter map to ArchiveClient.search with a fixed last
	 * argument of -1. Exceptions go up to service, which maps them to info pages.
	 */
	private static ArchiveSearchResultSet search(UserInfo userinfo,String strQuery,int iStart,Hashtable hsParam) throws Exception
	{
		return ArchiveClient.search(userinfo,strQuery, iStart, hsParam,-1);							
	}
	
	
	/**
	 * Opens one archived message. The datafile parameter has the form name:start:end, and the byte
	 * range start to end of that archive file is copied into a temporary message file. For
	 * example, "a1:100:500" copies 400 bytes starting at offset 100.
	 */
	public static void viewArchive(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException 
	{
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return;
		}
		
		if((!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))&&(!userinfo.account.m_UserModule.enable_view_archive ))
		{
			XInfo.gotoInfo(ms,request,response,"info.notright",null,0);
			return;
		}
		String datafile=request.getParameter("datafile");
		if(datafile.equals(""))
		{
			XInfo.gotoInfo(ms,request,response,"info.noarchive",null,0);
			return;			
		}
		
		String[] strs=datafile.split(":");
		if(strs==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.noarchive",null,0);
			return;
		}
		if(strs.length<3)
		{
			XInfo.gotoInfo(ms,request,response,"info.noarchive",null,0);
			return;
		}		
		// The name must be one path component before ArchiveClient.findArchiveFile resolves it.
		if(!isPlainFileName(strs[0]))
		{
			XInfo.gotoInfo(ms,request,response,"info.noarchive",null,0);
			return;
		}
		
		String dataFile = ArchiveClient.findArchiveFile(strs[0]);
		File file=new File(dataFile);
		if(!file.exists())
		{
			XInfo.gotoInfo(ms,request,response,"info.noarchive",null,0);
			return;
		}		

		long lStart=Util.getLong4String(strs[1]);
		long lEnd=Util.getLong4String(strs[2]);
		// Requiring end greater than start keeps the copy length lEnd-lStart positive.
		if(lEnd<=lStart)
		{
			XInfo.gotoInfo(ms,request,response,"info.noarchive",null,0);
			return;			
		}		

		// For "a1:100:500" this gives "a1_100_500_archive". getDatafileName turns that id back
		// into "a1:100:500" as long as the archive name itself contains no underscore.
		String tempMessageid=strs[0]+"_"+lStart+"_"+lEnd+"_archive";	
		
		String strTempFile=ms.getTempPath()+SysConts.FILE_SEPARATOR+tempMessageid;

		Util.copyFile(dataFile, strTempFile, lStart, lEnd-lStart);
		
		Message tempMsg=new Message(Message.MSG_MAIL);
		if(ms!=null)
		{
			tempMsg.m_Session_id = ms.session_id;
		}
		tempMsg.m_Mbtype="";
		// The "_tp" directory holds the parts of the opened message. Whatever exists there, file
		// or directory, is removed so that OpenWhole starts from an empty directory.
		String strTempPath=strTempFile+"_tp";
		File fileTempPath=new File(strTempPath);
		if(fileTempPath.exists())
		{
			if(fileTempPath.isFile())
			{
				fileTempPath.delete();
			}
			else
			{
				Util.deleteDir(fileTempPath);
			}
		}
		fileTempPath.mkdir();
		
		try
		{		
			// A return of 0 from OpenWhole means success. The message, the subtype and the id are
			// then stored for msgmain.jsp, and the request is forwarded there with the session id.
			int iRet=tempMsg.OpenWhole(strTempFile, strTempPath);
			if(iRet==0)
			{
				//成功
				ms.setAttribute("showmsg", tempMsg);
				ms.setAttribute("showsubtype", "archivesearch");
				ms.setAttribute("msgid", tempMessageid);
			
				RequestDispatcher rd=request.getRequestDispatcher(ms.style_path+"msgmain.jsp?sessionid="+ms.session_id);
				rd.forward(request,response);
				return;
			}
			else
			{
				//失败
				Util.deleteDir(fileTempPath);
				File fTemp=new File(strTempFile);
				fTemp.delete();
				XInfo.gotoInfo(ms,request,response,"info.noarchive",null,0);
				return;
			}
		}
		catch(Exception e)
		{
			Util.deleteDir(fileTempPath);
			File fTemp=new File(strTempFile);
			fTemp.delete();
			XInfo.gotoInfo(ms,request,response,"info.noarchive",null,0);
			return;
		}
	}
	/**
	 * Default form: non-AJAX reply, and bOnlyrecoverrcpt set to false.
	 */
	public static void recover(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException 
	{
	    recover( false,request,response,false);
	}
	
	/**
	 * Restores the selected archived messages. Every msgid and receiverList value is joined into a
	 * string with a comma after each item, so {"m1","m2"} becomes "m1,m2,". An empty selection
	 * becomes an empty string. A return of 0 from ArchiveClient.recover is reported as success and
	 * any other value as failure.
	 */
	public static void recover(boolean bAjax,HttpServletRequest request,HttpServletResponse response,boolean bOnlyrecoverrcpt) throws ServletException, IOException 
	{
		MailSession ms=WebUtil.getms(request,response);
		if(ms==null)
		{
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
			return;
		}
		UserInfo userinfo=ms.userinfo;
		if(userinfo==null)
		{
			XInfo.gotoInfo(ms,request,response,"info.loginfail",null,0);
			return;
		}
		
		String[] msgids=request.getParameterValues("msgid");
		String[] receiverLists=request.getParameterValues("receiverList");
		
		// The realto value is read through WebUtil.getParameter with the bAjax flag and sent
		// unchanged to ArchiveClient.recover.
		String realto=WebUtil.getParameter(request, bAjax, "realto");
		String[] str_realtolist=realto.split("[,;]");

		if(msgids==null) msgids=new String[0];
		if(msgids==null) msgids=new String[0];
		if(receiverLists==null) receiverLists=new String[0];
		
		
		StringBuffer tmpMsgid=new StringBuffer();
		for(int i=0;i<msgids.length;i++)
		{
			tmpMsgid.append(msgids[i]);
			tmpMsgid.append(",");
		}
		StringBuffer tmpReceiver=new StringBuffer();
		for(int i=0;i<receiverLists.length;i++)
		{
			tmpReceiver.append(receiverLists[i]);
			tmpReceiver.append(",");
		}
		
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			// Logs realto and the joined receiver list; each language has its own log id.
			MailMain.s_log.log("0", 3,  132354, userinfo.getUid()+"@"+userinfo.domain+"恢复归档邮件, 参数:realto ="+realto+" tmpReceiver="+tmpReceiver);
		}
		else
		{
			MailMain.s_log.log("0", 3,  132355, userinfo.getUid()+"@"+userinfo.domain+" recover archive,Params:realto ="+realto+" tmpReceiver="+tmpReceiver);
		}
		
		 
		int iRet=ArchiveClient.recover(userinfo, tmpMsgid.toString(), realto,tmpReceiver.toString(),bOnlyrecoverrcpt);
		if(iRet==0)
		{
			if(bAjax)
		    {
		        AjaxUtil.ajaxSuccess(request, response,"info.archiverecoversuccess",null);
		    }	
		    else
		    {
		          XInfo.gotoInfo(null,request,response,"info.archiverecoversuccess",null,0);
		    }     
		}
		else
		{
			if(bAjax)
		    {
		        AjaxUtil.ajaxFail(request, response,"info.archiverecoverfail",null);
		    }	
		    else
		    {
		          XInfo.gotoInfo(null,request,response,"info.archiverecoverfail",null,0);
		    }	
		}
		
	  
	}	

	
	/**
	 * Accepts only a non-empty name that has no '/', '\\' or NUL character and is not "." or "..",
	 * which keeps it a single file name with no directory part.
	 */
	private static boolean isPlainFileName(String name)
	{
		if(name==null || name.length()==0)
		{
			return false;
		}
		if(name.indexOf('/')>=0 || name.indexOf('\\')>=0 || name.indexOf('\0')>=0)
		{
			return false;
		}
		return !name.equals(".") && !name.equals("..");
	}
	
	/**
	 * msgid=file_start_end, 返回 file:start:end
	 */
	public static String  getDatafileName(String msgid)
	{
		// Splits an id on underscores and joins the first three parts with colons.
		// "a1_100_500_archive" gives "a1:100:500", and any part after the third is dropped. Fewer
		// than three parts returns null.
		String[] strs=msgid.split("_");
		if(strs==null)
		{
			return null;
		}
		if(strs.length<3)
		{
			return null;
		}		
		return strs[0]+":"+strs[1]+":"+strs[2];
	}
	
	
    /**
     * Rebuilds the archive index, for system admins only. The msgid values are passed as the list
     * of data files, and this list is null when the request has none.
     */
    public static void rebuildarchiveindex(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
	    MailSession ms = WebUtil.getms(request, response);
		if(ms == null)
		{
		    XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
		    return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null)
		{
		    XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
		    return;
		}
		if(!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
		    XInfo.gotoInfo(ms, request, response, "info.notright", null, 0);
		    return;
		}
	    

		String intertype = request.getParameter("intertype");
		if(intertype == null) intertype = ""; 
	
		
		
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			MailMain.s_log.log("0", 3,  12590, userinfo.getUseraccount_str() + " 开始重建归档索引");
		}
		else
		{
			MailMain.s_log.log("0", 3, 12590, userinfo.getUseraccount_str() + " start to rebuildarchiveindex");
		}
	    String[] dataFileList=request.getParameterValues("msgid");
	   
	    	
	    try
	    {
	    	// A nonzero return is turned into an exception so that it takes the same failure reply
	    	// as any exception from rebuildIndex.
	    	if(ArchiveClient.rebuildIndex(dataFileList) != 0)
	    		throw new Exception("rebuildindex failed");
	    }
	    catch(Exception e)
	    {
	        if(intertype.equals("ajax"))
	        {
	            AjaxUtil.ajaxFail(request, response, "info.rebuildarchiveindexfail", null);
	        }
	        else
	        {
	            XInfo.gotoInfo(ms, request, response, "info.rebuildarchiveindexfail", null, 0);
	        }
	        return;
	    }
	    
	    // Success uses the same intertype test to choose between an AJAX reply and an info page.
	    if(intertype.equals("ajax"))
	    AjaxUtil.ajaxSuccess(request, response,"info.rebuildarchiveindexsus",null);
	    else
	        XInfo.gotoInfo(ms, request, response, "info.rebuildarchiveindexsus", null, 0);
	}
}
