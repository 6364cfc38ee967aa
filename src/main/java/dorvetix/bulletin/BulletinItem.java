/*
 * Holds one bulletin's metadata and opens its stored message file for a user's mail session.
 * getMsgPath locates the file under a public or per-domain folder, getMsgTempPath prepares a
 * per-session directory for extracted parts, and getHrefPath gives the matching URL prefix. getMsg
 * combines these into a Message. getMsgBody, getMsgForEdit and getAttachJson each build on getMsg.
 */
package dorvetix.bulletin;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * 
 * @描述 message的处理
 */
public class BulletinItem {
	public String id = "";
	public String sender = "";//发送者
	public String domain = "";//发送域
	/**
	 * Values for iType. A bulletin is either public or limited to a domain.
	 */
	public static int Type_Public = 0;
	public static int Type_Domain = 1;
	public int iType = Type_Public;
	public Date sendtime = null;	//公告发送时间 页面上的日期
	public int subtype = 0;		
	public String subtypename = "";
	public String subject = "";		//邮件主题标题
	public String msgid = "";		//邮件文件名
	public int attach=0;			//是否有附件0无附件1有附件
	public int readnum=0;
	public int isNew=0;				//判断是否新邮件0非新邮件1新邮件
	public Date publishtime = null;	//发布时间 实际创建时间  
	public String publisher = "";	//发布人
	public String context = ""; //正文
	/**
	 * Zero means not yet measured. getFileSize fills this in lazily.
	 */
	public long filesize=0;
	public String subtitle;
	//下面是针对个人用户的
	public Date toptime=null;//添加时间
	public int isRead = 0;//是否已读		
	public int isTop = 0;//是否置顶	
	public Date modifytime = null;
	
	public Message getMsg(MailSession ms)
	{
		// Passing a null view path lets getMsg choose one from the session's ajax flag.
		return getMsg(ms,null);
	}
	
	/**
	 * 
	 * @获取message
	 * @param ms
	 * @param viewFilePath
	 * @return
	 */
	public Message getMsg(MailSession ms,String viewFilePath)
	{
		Message msg = null;
		// Returns null without a session. The session's userinfo must also be non-null, since the
		// prefix below reads it.
		if(ms==null)
		{
			return msg;
		}
		UserInfo userinfo = ms.userinfo;
		// Same layout as getHrefPath, but joined with SysConts.FILE_SEPARATOR instead of '/'.
		String href_prefix = "temp"+SysConts.FILE_SEPARATOR+ms.session_id+SysConts.FILE_SEPARATOR+
									userinfo.getUid()+"@"+userinfo.domain+SysConts.FILE_SEPARATOR+"bulletin"+SysConts.FILE_SEPARATOR+id+SysConts.FILE_SEPARATOR;
		// Creates the temp directory as a side effect.
		String path = this.getMsgTempPath(ms);
		String msgPath = this.getMsgPath();
		
		int msgType = Message.MSG_MAILDIR;
		msg = new Message(msgType);
		if(ms!=null)
		{
			msg.m_Session_id = ms.session_id;
		}
		msg.m_iMsgid = this.id;
		msg.m_Mbtype = "bulletin";
		// A null path with an ajax session gets a prefix two levels up to the session mid ID. A
		// null path without ajax keeps the Message default. A given path is used as it is.
		if(viewFilePath==null)
		{
			if(ms!=null && ms.bAjax)
			{
				msg.m_ViewfilePath="../../"+ServerConf.m_SessionMidID+"/";
				msg.m_Session_id = ms.session_id;
			}
		}else
		{
			msg.m_ViewfilePath = viewFilePath;
			msg.m_Session_id = ms.session_id;
		}
		// On failure the error is logged in the configured language, and the Message is still
		// returned, possibly only partly loaded.
		try{				
			msg.OpenWholeHref(msgPath,path,href_prefix);
		}catch(Exception e)
		{
			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1, 1901,"打开邮件失败("+msgPath+")",e);
			else
				MailMain.s_log.log("0", 1, 1901,"fail to open mail("+msgPath+")",e);
			e.printStackTrace();
			
		}
		return msg;
	}
	
	/**
	 * 
	 * @description    获取邮件内容部分
	 * @param ms
	 * @param sbEncode 邮件字符串
	 * @return
	 */
	public String getMsgBody(MailSession ms,StringBuffer sbEncode)
	{
		String retContent = "";
		if(ms==null)
		{
			return retContent;
		}
		UserInfo userinfo = ms.userinfo;
		String href_prefix = getHrefPath(ms);
		// With a fresh buffer the caller cannot see the encoding output. Pass a buffer to receive
		// it.
		if(sbEncode==null)
		{
			sbEncode = new StringBuffer();
		}
		Message msg = null;
		msg = getMsg(ms);
		if(msg!=null)
		{
			retContent = msg.GetShowMsg(href_prefix,0,true,sbEncode,null);
		}
		return retContent;
	}
	
	public Message getMsgForEdit(MailSession ms)
	{
		Message msg = getMsg(ms);
		if(msg==null||msg.m_hsRetEditorPath==null)
		{
			return msg;
		}
		// Copies each editor URL to file-name pair into the session's upload table so the editor
		// can resolve them. Existing keys are overwritten.
		Enumeration enumx = msg.m_hsRetEditorPath.keys();
		String strUrl = null;
		String strFileName = null;
		while(enumx.hasMoreElements())
		{
			strUrl = (String)enumx.nextElement();
			strFileName = (String)msg.m_hsRetEditorPath.get(strUrl);
			ms.m_hsEditorUpload.put(strUrl,strFileName);
		}
		return msg;
	}
	
	/**
	 * 
	 * @获取附件部分真实名字
	 * @return
	 */
	public JSONArray getAttachJson(MailSession ms)
	{
		JSONArray ja = new JSONArray();
		Message msg = this.getMsg(ms);
		if(msg==null)
		{
			return ja;
		}
		Enumeration xenum = msg.m_hsMimeAttach.elements();
		MimeAttach tempMa = null;
		try{
		  int i =0;
		  while(xenum.hasMoreElements()){
			tempMa = (MimeAttach)xenum.nextElement();
			// Only parts flagged as attachments are listed, indexed from 0 with no gaps.
			if(tempMa.IsAttachment){
				JSONObject jsonAttach = new JSONObject();
				jsonAttach.put("RealFileName", tempMa.RealFileName);  
				jsonAttach.put("RealFileName_encode", MailCoder.ext_encode(tempMa.FileName));
				jsonAttach.put("FileName", tempMa.FileName);
				jsonAttach.put("FileName_encode", Util.formatBGHref(tempMa.FileName,ms.encoding));	
				jsonAttach.put("FileExt", tempMa.FileExt);
				jsonAttach.put("Size", Util.formatbytesString(tempMa.Size));
				ja.put(i,jsonAttach);
				i++;				
			}
		  }
		 
		}catch(Exception e){}	
		return ja;
	}
	
	/**
	 * 
	 * @获取公告路径
	 * @return
	 */
	private String getMsgPath()
	{
		StringBuffer sb = new StringBuffer();
		String bulletinpath = BulletinUtil.getBulletinPath();
		sb.append(bulletinpath);
		String domain = this.domain;
		// An empty or "root" domain maps to the public folder. For example, domain "d" with msgid
		// "m1" gives <bulletinPath>/domain/d/m1, returned as an absolute path.
		if(domain.equals("")||domain.equals("root"))
		{
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("public");
		}else
		{
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("domain");
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(domain);
		}
		sb.append(SysConts.FILE_SEPARATOR);
		sb.append(msgid);
		String strMailFolderPath = sb.toString();
		File flMsg = new File(strMailFolderPath);
		return flMsg.getAbsolutePath();
	}
	
	/**
	 * 
	 * @获取邮件的大小
	 * @return
	 */
	public long getFileSize()
	{
		// A missing file leaves the size at 0, so the next call checks again. Errors are ignored.
		if(this.filesize==0)
		{
			try{
				File file = new File(this.getMsgPath());
				if(file.exists())
				{
					this.filesize = file.length();
				}
			}catch(Exception e)
			{
				
			}
		}
		return this.filesize;
	}
	
	/**
	 * 
	 * @获取临时路径
	 * @return
	 */
	private String getMsgTempPath(MailSession ms)
	{
		if(ms==null || ms.userinfo==null)
		{
			return null;
		}
		UserInfo userinfo = ms.userinfo;
    	// Gives <temp_path>/<uid>@<domain>/bulletin/<id>, created if it is not already a
    	// directory.
    	String path = ms.temp_path+SysConts.FILE_SEPARATOR+
						userinfo.getUid()+"@"+userinfo.domain+SysConts.FILE_SEPARATOR+"bulletin"+SysConts.FILE_SEPARATOR+id;
		File file = new File(path);
		file = new File(path);
		if(!file.exists()||!file.isDirectory())
		{
			file.mkdirs();
		}
		return path;
	}
	
	/**
	 * 
	 * @获取href路径
	 * @param ms
	 * @return
	 */
	public String getHrefPath(MailSession ms)
	{
		// Empty without a session or userinfo. For example, session "s1", uid "u", domain "d" and
		// id "7" give temp/s1/u@d/bulletin/7/.
		String href_prefix = "";
		if(ms!=null && ms.userinfo!=null)
		{
			href_prefix = "temp/"+ms.session_id+"/"+
					ms.userinfo.getUid()+"@"+ms.userinfo.domain+"/bulletin/"+id+"/";
		}
		return href_prefix;
	}
}
