/*
 * Session-based mail and organization-directory operations that turn the results of MessageAdmin,
 * MailIndex and OrgMain into flat MailItem, MailMessage, HipiAddress and HipiFolder objects. Every
 * method except getTreeOrgFolder first looks up a MailSession by id through the static
 * MailMain.s_sessionadmin, and the user's uid and domain drive all folder and index lookups.
 * Sending and draft saving build a spool-local Message and hand it to SendMsg while holding the
 * session's monitor. Viewing a message prepares per-user temp directories, decodes its headers,
 * then marks it read on the message, in the index and in the cache. The isWithin helper checks the
 * paths built from caller-supplied folder and message ids before they are touched.
 */
package dorvetix.flex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.util.Folder;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * Declares no fields; all shared state lives in MailMain's static session admin and config, so any
 * instance works for the two instance list methods.
 */
public class MailAdmin
{
	/**
	 * 
	 * @param sessionid session id
	 * @param foldername Mail Folder Name
	 * @param iFrom search from 
	 * @param iCount search Count
	 * @return list of MailItem, or null
	 */
	
	public ArrayList getMailItemList(String sessionid,String foldername,int iFrom,int iCount)
	{
		// The result list is created first, but each failed check returns null instead. Callers
		// must tell null (missing argument, unknown session, no list from MessageAdmin) apart from
		// an empty list (no messages in the window).
		ArrayList alRet = new ArrayList();
		if(sessionid == null||foldername == null)
		{
			return null;
		}
		// hasSession is checked before getSession, and the session returned is still tested for
		// null before it is used.
		if( !MailMain.s_sessionadmin.hasSession( sessionid ) )
			return null;
		MailSession ms = MailMain.s_sessionadmin.getSession( sessionid );
		if( ms == null )
			return null;
		
		// iFrom and iCount go straight to MessageAdmin as the window to list; the other arguments
		// are fixed for every call.
		ArrayList hsMsg = MessageAdmin.getMsgList_s(ms.userinfo.domain, ms.userinfo.getUid(), foldername, iFrom, iCount, 0, true, true);
		if(hsMsg == null)
		{
			return null;
		}
		int iSize = hsMsg.size();
		IndexItem ii = null;
		MailItem mi = null;
		for(int k=0;k<iSize;k++)
		{
			ii = (IndexItem)hsMsg.get(k);
			mi = new MailItem();
			mi.Id = ii.m_sMailFileName;
			mi.Subject = ii.m_sSubject;
			// Dates become strings in the JVM's default locale and time zone, so the text format
			// follows server settings.
			mi.MessageDate  = ii.m_dMessageDate.toLocaleString();
			mi.ReceviceDate = ii.m_dReceviceDate.toLocaleString();
			mi.From = ii.m_sFrom;
			mi.To = ii.m_sTo;
			mi.Size = ii.m_lSize;
			mi.Flag = ii.m_iMailFlag;
			// The send and draft folders force Flag to 1, the value getUnreadItemList treats as
			// read, so the user's own messages always show as read whatever flag the index holds.
			if( foldername.equals( "send" ) || foldername.equals( "draft" ) )
				mi.Flag = 1;
			alRet.add(mi);
		}
		return alRet;
	}
	
	/**
	 * Same mapping as getMailItemList, but only for the "new" folder and keeping only unread
	 * items. The filter runs after paging, so a window can return fewer than iCount items, e.g.
	 * iCount 20 with 5 read entries yields 15.
	 */
	public ArrayList getUnreadItemList(String sessionid,int iFrom,int iCount)
	{
		ArrayList alRet = new ArrayList();
		if(sessionid == null )
		{
			return null;
		}
		if( !MailMain.s_sessionadmin.hasSession( sessionid ) )
			return null;
		MailSession ms = MailMain.s_sessionadmin.getSession( sessionid );
		if( ms == null )
			return null;
		
		ArrayList hsMsg = MessageAdmin.getMsgList_s(ms.userinfo.domain, ms.userinfo.getUid(), "new", iFrom, iCount, 0, true, true);
		if(hsMsg == null)
		{
			return null;
		}
		int iSize = hsMsg.size();
		IndexItem ii = null;
		MailItem mi = null;
		for(int k=0;k<iSize;k++)
		{
			ii = (IndexItem)hsMsg.get(k);
			// Only flag 1 counts as read; every other flag value is listed as unread.
			if(ii.m_iMailFlag!=1)
			{
				mi = new MailItem();
				mi.Id = ii.m_sMailFileName;
				mi.Subject = ii.m_sSubject;
				mi.MessageDate  = ii.m_dMessageDate.toLocaleString();
				mi.ReceviceDate = ii.m_dReceviceDate.toLocaleString();
				mi.From = ii.m_sFrom;
				mi.To = ii.m_sTo;
				mi.Size = ii.m_lSize;
				mi.Flag = ii.m_iMailFlag;
				alRet.add(mi);
			}
		}
		return alRet;
	}
	
	/**
	 * 发送邮件
	 * @param session_id session id 
	 * @param from 发件人
	 * @param to 收件人
	 * @param subject 邮件主题
	 * @param content 邮件内容
	 * @param isSave 是否保存至已发邮件 
	 * @return int
	 */
	public static int sendMail( String session_id,
      		String from,
      		String to,String subject,String content,
      		boolean isSave )
	{
			// sendState starts at 1, and an exception anywhere in the try block is only printed,
			// so in that case the method returns 1 unchanged.
			int sendState = 1;
			MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
			String savePath = null;
	        // Without isSave, savePath stays null for SendMsg; with it, the copy goes to the
	        // user's Maildir/send directory.
	        if (isSave) savePath = UserAccount.getSuitUserPath(ms.userinfo.getUid(),ms.userinfo.domain) + SysConts.FILE_SEPARATOR+"Maildir"+SysConts.FILE_SEPARATOR+"send";
	         
	        try {
	            // The subject is HTML-escaped before use; the sender address below is built from
	            // the session's uid and domain.
	            subject = Util.htmlspecialchars( subject, false, false );
	            Message tempMsg = new Message( Message.MSG_SPOOLLOCAL ); //发送保存的mail放入spool_local
	            tempMsg.setBody( content );
	            tempMsg.setFrom(ms.userinfo.getUid()+"@"+ms.userinfo.domain);
	            // The display name is set only when both the account and its profile exist;
	            // otherwise the message goes out with just the address.
	            if(ms.userinfo.account != null && ms.userinfo.account.m_UserProfile != null )
	            {
	            	tempMsg.setFromUser( ms.userinfo.account.m_UserProfile.first_name );
	            }
	            tempMsg.setSubject( subject );
	            // The trimmed recipient string becomes both the To header and the real delivery
	            // target.
	            tempMsg.setTo(to.trim());
	            tempMsg.setRealTo(to.trim());
	            String temp_path = MailMain.s_config.getSpoolLocalPath();
	            String temppath = MailMain.s_config.getTempPath();

	            // Locking on the session serializes sends and draft saves for one session, since
	            // saveDraft locks the same object.
	            synchronized (ms) {
	                sendState = tempMsg.SendMsg(ms , temppath,temp_path,
	                		savePath, null,null,ms.userinfo.domain,Message.SENDTYPE_SENDMAIL,true,"webmail");//发送邮件
	           }

	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return sendState;
	}
     
    /**
     * 查看Email
     * @param strMsgid Email ID
     * @param mbtype 邮件所在文件夹
     * @param session_id session id
     * @return MailMessage
     */
    public static MailMessage viewMessage(String strMsgid,String mbtype,String session_id)
    {
       MailMessage mailMessage = new MailMessage();
       MailSession ms = MailMain.s_sessionadmin.getSession( session_id );
       String prefix = ms.temp_path;//临时目录
       String path = prefix + SysConts.FILE_SEPARATOR+ms.userinfo.getUid()+"@"+ms.userinfo.domain;
       String folderPath = path + SysConts.FILE_SEPARATOR + mbtype;
       // Both checks use canonical paths, so a mbtype such as "../other" resolves to a sibling of
       // the user's temp directory, fails the prefix test, and the method returns null before any
       // directory is created.
       if(!isWithin(path, folderPath) || !isWithin(folderPath, folderPath + SysConts.FILE_SEPARATOR + strMsgid))
       {
           return null;
       }
       // The three directories (user, folder, message) are made one level at a time because mkdir
       // needs its parent to exist; the innermost one is handed to getMsgWhole as the place for
       // attachment files.
       File file = new File(path);
       if(!file.exists()||!file.isDirectory())
       {
           file.mkdir();//生成临时目录
       }
       path+=SysConts.FILE_SEPARATOR+mbtype;
       file = new File(path);
       if(!file.exists()||!file.isDirectory())
       {
           file.mkdir();//生成邮件文件夹目录
       }
       path+=SysConts.FILE_SEPARATOR+strMsgid;
       file = new File(path);
       if(!file.exists()||!file.isDirectory())
       {
           file.mkdir();//生成附件目录
       }
       String href_prefix = "temp/" + ms.session_id + "/" + ms.userinfo.getUid() +"@"+ms.userinfo.domain+"/"+mbtype+"/"+strMsgid+"/"; //生成附件信息链接前置
       //调用取Mail方法
       Message msg = MessageAdmin.getMsgWhole(ms.userinfo.domain, ms.userinfo.getUid(), mbtype, strMsgid, path, href_prefix, ms );
       // Header fields default to empty strings so a missing or empty header leaves that
       // MailMessage field blank.
       HeaderPair pHP = null;
       byte[] bsTemp = null;
       String strFrom = "";    
       String strTo = "";
       String strDate = "";
       String strSubject = "";

       //Read from字段
       pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("from"); 
       if(pHP != null && !pHP.m_pValue.equals("")){      
           bsTemp = pHP.m_pValue.getBytes();
           strFrom = MailCoder.ext_decode(bsTemp);
       }
       //Read to字段
       pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to"); 
       if(pHP != null && !pHP.m_pValue.equals(""))
       {
           bsTemp = pHP.m_pValue.getBytes();
           strTo = MailCoder.ext_decode(bsTemp);
       }
       //Read date字段
       pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
       if(pHP != null && !pHP.m_pValue.equals(""))
       {      
           bsTemp = pHP.m_pValue.getBytes();
           strDate = new String(bsTemp);
       }
       //Read subject字段
       pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
       if(pHP != null && !pHP.m_pValue.equals(""))
       {          
           bsTemp = pHP.m_pValue.getBytes();
           strSubject = MailCoder.ext_decode(bsTemp);
       }
   
       	StringBuffer sbEncode = new StringBuffer();
       	// The rendered body text from GetShowMsg becomes the message content.
       	String strText = msg.GetShowMsg(null, 0, false, sbEncode, null);
       
       	mailMessage.setFrom( strFrom );
       	mailMessage.setTo( strTo );
       	try {
       		// Date(String) throws IllegalArgumentException on text it cannot parse, including the
       		// empty string left when the header is missing, so in that case the date simply stays
       		// unset.
       		mailMessage.setDate( new Date( strDate ) );
       	} catch (IllegalArgumentException e) {
       		//日期无法解析时不设置日期
       	}
       	mailMessage.setSubject( strSubject );
       	mailMessage.setContent( strText );
       
       	// Read state is set in three places in turn (message, index file, cache) so later listings
       	// and counts agree; the single id is wrapped in an array because both index calls take
       	// lists.
       	msg.setRead();
       
       	//设置邮件已读
       	String[] msgids = new String[1];
       	msgids[0] = strMsgid;
       	IndexUtil.setReadMail( ms.userinfo, mbtype, msgids, 0 );
       	//在缓存中设置邮件为已读
       	for(int j = 0; j < msgids.length; j++)
       	{
       		MailIndex.setRead_CacheMailItem( ms.userinfo.getUid()+"@"+ms.userinfo.domain, mbtype,msgids[j]);
       	}

       return mailMessage;
    }
    
    /**
     * save Draft Email
     * @param session_id session id
     * @param str_msgid
     * @param to
     * @param from
     * @param subject
     * @param content
     * @return int
     */
    public static int saveDraft(String session_id,String str_msgid,String to,String from,String subject,String content)
    {
            // A null id after formatRequest becomes "", which means there is no earlier draft to
            // remove.
            MailSession ms = MailMain.s_sessionadmin.getSession( session_id );    

            str_msgid = Util.formatRequest(str_msgid, MailMain.s_os, SysConts.New_InCharSet);            
            if(str_msgid == null) str_msgid = "";  
            // Drafts live in the user's Maildir/draft directory, which is both where the old file
            // is looked for and where the new one is saved.
            String temp_path = UserAccount.getSuitUserPath(ms.userinfo.getUid(),ms.userinfo.domain) + SysConts.FILE_SEPARATOR+"Maildir"+SysConts.FILE_SEPARATOR+"draft";
            Message tempMsg = new Message( Message.MSG_SPOOLLOCAL );
            tempMsg.setBody( content );
            // The sender is the user's default address; the display name falls back to the uid
            // when the profile first name is null or empty.
            tempMsg.setFrom( ms.userinfo.getDefaultMailAddress() );
            if(ms.userinfo.profile.first_name != null && !ms.userinfo.profile.first_name.equals("") )
                tempMsg.setFromUser( ms.userinfo.profile.first_name );
            else
                tempMsg.setFromUser( ms.userinfo.getUid() );
            tempMsg.setSubject( subject );
            tempMsg.setTo( to );
            tempMsg.setRealTo(to);
            // The previous draft file is deleted only when an id was given and its path resolves
            // strictly inside the draft directory, so saving replaces the old draft with the new
            // copy.
            String oldMsgFile = temp_path + SysConts.FILE_SEPARATOR + str_msgid;
            File file =null;
            if(!str_msgid.equals("") && isWithin(temp_path, oldMsgFile))
            	file = new File(oldMsgFile);
    
           if(file!=null&&file.exists()&&file.isFile())
           {
            file.delete();
           }

            // Drafts use the server temp path and pass a null spool path, with the draft directory
            // as the save location and SENDTYPE_SAVEMAIL as the send type.
            String temppath = MailMain.s_config.getServerTempPath();

            synchronized (ms) {
                // Returning from inside the synchronized block releases the session lock as the
                // value is returned.
                return tempMsg.SendMsg(ms , temppath,null,temp_path,"draft", null,ms.userinfo.domain, Message.SENDTYPE_SAVEMAIL,true,"draft");
            }
    }
    
    /**
     * 删除Email
     * @param session_id session id
     * @param folder 邮件所在文件夹
     * @param msgId 邮件ID
     * @param deleteType 删除类型  彻底删除或移至删除文件夹
     * @return int
     */
    public static int deleteEmail(String session_id,String folder,String []msgId,int deleteType)
    {
            // A deleteType of 1 removes the messages outright; any other value moves them to the
            // "del" folder. The method returns 1 in both cases.
            MailSession ms = MailMain.s_sessionadmin.getSession( session_id ); 
            if (deleteType == 1) {
               MessageAdmin.deleteMsg( ms.userinfo.domain, ms.userinfo.getUid(), ms, "0", folder, msgId );                	
            }
            else //逻辑删除 
            {
                MessageAdmin.moveMsg( ms.userinfo.domain, ms.userinfo.getUid(), ms, "0", folder, "del", msgId );
            }
    		return 1;
    }
    
    
    /**
     * Canonical paths resolve ".." and links before comparing. Adding the trailing separator stops
     * a sibling from matching, e.g. base /t/a and child /t/ab gives prefix /t/a/ and false, and
     * the length test rejects the base itself.
     */
    private static boolean isWithin(String basePath, String childPath)
    {
    	try {
    		String base = new File(basePath).getCanonicalPath();
    		String child = new File(childPath).getCanonicalPath();
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		return child.startsWith(prefix) && child.length() > prefix.length();
    	} catch (IOException e) {
    		// A path that cannot be canonicalized is treated as outside the base.
    		return false;
    	}
    }
    
    public static int[] getMailTotal(String sessionId)
    {
    	// Slots: [0] unread count from the "new" folder's index, [1] total in "new", [2] draft,
    	// [3] send, [4] del. A folder missing from the list leaves its slot at 0, as does a failed
    	// index load for slot 0.
    	int[] total = new int[5];
    	MailSession ms = MailMain.s_sessionadmin.getSession( sessionId );
    	ArrayList hsFolders = MessageAdmin.getFolderList( ms, ms.userinfo.domain, ms.userinfo.getUid(), 1);
    	Folder tempFolder = null;
    	Iterator iterator = hsFolders.iterator();
    	String folderPath = Folder.getFloderPath( ms.userinfo.domain, ms.userinfo.getUid(), "new" );
    	String indexFile = ms.userinfo.account.getMailIndexFile( "new" );
    	try {
    		// The index is loaded for the "new" folder only; its load errors are printed and the
    		// remaining counts are still filled in.
    		MailIndex mailindex = MailIndex.getMailIndex( ms.resource, ms.userinfo.getUseraccount_str(), "new", folderPath, indexFile, MailIndex.MailType_NORMAL, false, "", false, false);
    		total[0] = mailindex.getNewmsg();
		} catch (Exception e) {
			e.printStackTrace();
		}
        while( iterator.hasNext() )
        {
        	tempFolder = (Folder)iterator.next();
                if( tempFolder.FolderName.equals( "new" ) )
                	total[1] = tempFolder.iTotalMsg;
                if( tempFolder.FolderName.equals( "draft" ) )
                	total[2] = tempFolder.iTotalMsg;
                if( tempFolder.FolderName.equals( "send" ) )
                	total[3] = tempFolder.iTotalMsg;
                if( tempFolder.FolderName.equals( "del" ) )
                	total[4] = tempFolder.iTotalMsg;
        }
		return total;
    }
    
    /**
     * get Organization Users of Directory
     * @param sessionId
     * @param departmentid
     * @param enterpriseid
     * @return list of HipiAddress
     */
    public static ArrayList getUserOfDirectory(String sessionId,String departmentid,String enterpriseid)
    {
		// The session is used here only for the resource strings of the first three management
		// rights.
		MailSession ms = MailMain.s_sessionadmin.getSession( sessionId );
		
		ArrayList users = new ArrayList();
		
		// Both ids are normalized through formatRequest and null becomes "", so the later equals
		// checks never see null.
		departmentid = Util.formatRequest(departmentid, MailMain.s_os, SysConts.New_InCharSet);
    	if(departmentid == null) departmentid = "";
    	
    	enterpriseid = Util.formatRequest(enterpriseid, MailMain.s_os, SysConts.New_InCharSet);
    	if(enterpriseid == null) enterpriseid = "";
    	

    	
    	OrgMain org = OrgMain.getOrgMain();
    
    	Department currentDepartment = null;
    	String strFullId = "";
    	// An unknown or empty department id leaves strFullId as "", which is then passed as is to
    	// getDepartmentUser.
    	if(!departmentid.equals(""))
    	{
    		currentDepartment = org.findDepartment(departmentid);  
    		if(currentDepartment != null)
    			strFullId = currentDepartment.getFullId();
    	}
    	
    	Enterprise e = null;
    	String strEnterpriseId = "";
    	if(!enterpriseid.equals(""))
    	{
    		 e = org.findEnterprise(enterpriseid);
    		 if(e != null)
    			 strEnterpriseId = enterpriseid;
    	}
    	
    	// When no enterprise was found from the given id, the department's enterprise is used
    	// instead; note the found case keeps the id as passed, while this fallback uses getFullId.
    	if(e == null)
    	{
    		if(currentDepartment != null)
    		{
    			e = currentDepartment.m_Enterprise;
    			if(e != null)
    			{
    				strEnterpriseId = e.getFullId();
    			}
    		}
    	}
    	
    	OrgUserList oul = OrgUserList.getOrgUserList();
    	// Users are chosen by department full id only; the enterprise only fills each entry's
    	// enterpriseid field.
    	ArrayList al = oul.getDepartmentUser(strFullId);
    	
    	OrgUser ou = null;
    	
    	UserAccount ua = null;
    	String strUserName = "";
    	for(int i=0;i<al.size();i++)
    	{
    		ou = (OrgUser)al.get(i);
    		
    		ua = UserAccountAdmin.getUserAccount(ou.UserAccount);
    		
    		// The name is the profile first name, else the account username, else "" when no
    		// account exists for the user.
    		if(ua != null)
    		{
    			if(ua.m_UserProfile != null )
    				strUserName = ua.m_UserProfile.first_name;
    			else
    				strUserName = ua.username;
    		}
    		else
    			strUserName = "";
    		HipiAddress hipiUser = new HipiAddress();
    		hipiUser.setName(strUserName);
    		hipiUser.setEmail(ou.UserAccount);
    		if(ua!=null&&ua.m_UserProfile!=null)
    		{
    			hipiUser.setMobile(ua.m_UserProfile.mobile);
    		}else
    		{
    			hipiUser.setMobile("");
    		}
    		// The first three rights are looked up in the session's resource bundle, the rest use
    		// fixed literal labels, and any other value leaves the right as "".
    		String manageRight = "";
    		//管理权限
			if(ou.ManageRight==OrgUser.ManageRight_USER)
			{
				manageRight = ms.resource.getString("organization.manageright.USER");
			}else if(ou.ManageRight==OrgUser.ManageRight_ENTERPRISE)
			{
				manageRight = ms.resource.getString("organization.manageright.ENTERPRISE");
			}else if(ou.ManageRight==OrgUser.ManageRight_DEPARTMENT)
			{
				manageRight = ms.resource.getString("organization.manageright.DEPARTMENT");
			}else if(ou.ManageRight==OrgUser.ManageRight_PRINCIPAL)
			{
				manageRight = "校长";
			}else if(ou.ManageRight==OrgUser.ManageRight_DIRECTOR)
			{
				manageRight = "教导主任";
			}else if(ou.ManageRight==OrgUser.ManageRight_GRADEDIRECTOR)
			{
				manageRight = "年级组长";
			}else if(ou.ManageRight==OrgUser.ManageRight_TEACHER)
			{
				manageRight = "老师";
			}else if(ou.ManageRight==OrgUser.ManageRight_CLASSTEACHER)
			{
				manageRight = "班主任";
			}else if(ou.ManageRight==OrgUser.ManageRight_STUDENTLEADER)
			{
				manageRight = "学生组长";
			}else if(ou.ManageRight==OrgUser.ManageRight_STUDENT)
			{
				manageRight = "学生";
			}
    		hipiUser.setDepartmentid(ou.DepartmentFullId);
    		hipiUser.setManageRight(manageRight);
    		hipiUser.setEnterpriseid(strEnterpriseId);
    		users.add(hipiUser);
    	}
    	
    	return users;
    }
    
    /**
     * Returns one HipiFolder per visible enterprise. System admins see all of them; organization
     * managers see only enterprises holding a managed department; other users are limited to their
     * own departments when b_WM_ONLY_SHOW_SUB_ORGLIST is set, and otherwise see all.
     */
    public static ArrayList getRootDirectory(String session_id)
    {
    	ArrayList directorys = new ArrayList();
    	
    	MailSession ms = MailMain.s_sessionadmin.getSession( session_id ); 
    	
    	UserInfo userinfo = ms.userinfo;
      	OrgMain  org = OrgMain.getOrgMain();
      	ArrayList alE = org.EnterpriseList;
      	
      	int iSize = alE.size();
        Enterprise e = null;
        int iNodeIndex = 0;
        
        ArrayList alDs = null;
        if(!userinfo.account.isUserType( UserAccount.usertype_SYSTEMADMIN ))
        {
        	if(userinfo.account.isOrganizationManager())
        		alDs = userinfo.account.getManagedOrg_d();
        	else if(ServerConf.b_WM_ONLY_SHOW_SUB_ORGLIST && userinfo != null && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
        		alDs = userinfo.account.m_UserDepartments.getDepartmentList();//email用户只管理自己的组织结构
        }
        // The loop counter is 1-based, so the list is read at i-1.
        for(int i=1;i<=iSize;i++)
        {
        	e = (Enterprise)alE.get(i-1);
        	
        	// An enterprise is marked expandable when it has at least one department.
        	boolean hasChildNode = (e.DepartmentList.size()>0)?true:false;
        	
        	// With a department list in force, an enterprise is skipped unless one of those
        	// departments belongs to it, matched by enterprise Id.
        	if( alDs != null )
            {
        		Department dd = null;
        		boolean bBelongto = false;
        		for(int h=0;h<alDs.size();h++)
        		{
        			dd = (Department)alDs.get(h);
        			if(dd.m_Enterprise.Id.equals(e.Id))
        			{
        				bBelongto = true;
        				break;
        			}
        		}
        		if(!bBelongto)
        			continue;
            }
        	
        	HipiFolder directory = new HipiFolder();
        	directory.setName(e.Name);
        	directory.setHasChildNode(hasChildNode);
        	directory.setEnterpriseid(Util.htmlspecialchars(e.Id,false,false));
        	// System admins get the enterprise's full id as departmentid. Others get "/", but an
        	// enterprise bound to a different domain is skipped entirely, while an unbound one is
        	// still shown.
        	if(userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
        	{
        		directory.setDepartmentid(Util.htmlspecialchars(e.getFullId(),false,false));
        	}else
        	{
        		if(e.binddomain != null && !e.binddomain.equals(""))
        		{
        			if(e.binddomain.equals(userinfo.domain))
        			{
        				directory.setDepartmentid("/");
        			}else
        				continue;
        		}
        		else
        		{
        			directory.setDepartmentid("/");
        		}
        	}
        	directorys.add(directory);
        }
        
    	return directorys;
    }
    
    
    /**
     * Returns the direct child departments for one tree node; the session id is not consulted.
     */
    public static ArrayList getTreeOrgFolder(String sessionId,String departmentid,String enterpriseid)
    {
    	ArrayList directorys = new ArrayList();
    	departmentid = Util.formatRequest(departmentid, MailMain.s_os, SysConts.New_InCharSet);
    	if(departmentid == null) departmentid = "";
    	
    	enterpriseid = Util.formatRequest(enterpriseid, MailMain.s_os, SysConts.New_InCharSet);
    	if(enterpriseid == null) enterpriseid = "";
    	
    	OrgMain org = OrgMain.getOrgMain();
    	Enterprise e = null;
    	Department curD = null;
    	if( !enterpriseid.equals( "" ) )
    		e = org.findEnterprise(enterpriseid);
    	
    	if( !departmentid.equals( "" ) )
    		curD = org.findDepartment(departmentid);
    	
    	// The && pairs bind before ||. A found department with children lists those children; no
    	// department found but an enterprise found lists the enterprise's top departments. A found
    	// department without children gives an empty list even when an enterprise id is given.
    	if(curD != null && curD.DepartmentList.size() > 0 || curD == null && e != null)
        {
            ArrayList DepartmentList = null;
            
            if( curD != null )
            	DepartmentList = curD.DepartmentList;
            else
            	DepartmentList = e.DepartmentList;
                
            for( int i = 0; i < DepartmentList.size(); i++ )
            {
            	Department tempD = (Department)DepartmentList.get( i );
            	HipiFolder directory = new HipiFolder();
            	directory.setName(tempD.Name);
            	// Each child carries the enterprise id as passed in and its own full id, which a
            	// later call can pass back as departmentid to expand that node.
            	directory.setEnterpriseid(enterpriseid);
            	directory.setDepartmentid(tempD.getFullId());
            
            	boolean hasChildNodes = false;
            	
            	// A child is marked expandable only when it has subdepartments of its own.
            	if( tempD.DepartmentList.size() > 0 )
            		hasChildNodes = true;
            	
            	directory.setHasChildNode(hasChildNodes);
            	directorys.add(directory);
            }
        }
    	
    	return directorys;
    }
}
