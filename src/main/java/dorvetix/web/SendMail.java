/*
 * Handles submission of the web compose form. It reads every field from either a parsed multipart
 * upload or the plain servlet request, checks recipients and sending limits, and builds a Message
 * with headers, body and attachments. It then acts on the action code: it spools the message,
 * saves a draft, renders a preview, schedules it, or sends a receipt, sign-for or reject reply.
 * All public doPost and doPost_Ajax overloads resolve the MailSession and end in the six-argument
 * doPost. Ajax callers are answered through AjaxUtil, page callers through XInfo info pages or
 * redirects. The session carries state between calls: its attach temp directory, the "showmsg"
 * message, the send-result attributes and the last auto-saved draft id.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.html.dom.HTMLDocumentImpl;
import org.cyberneko.html.parsers.DOMFragmentParser;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.html.HTMLDocument;
import org.xml.sax.InputSource;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.listaddress.mail.ProcessMail;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.log.UserLog;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.monitor.KPIMonitor;
import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.organization.OrgUser;
import dorvetix.security.SecAdmin;
import dorvetix.util.BooleanObj;
import dorvetix.util.Folder;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MD5;
import dorvetix.util.MailCoder;
import dorvetix.util.MessagePhrase;
import dorvetix.util.MessagePhraseList;
import dorvetix.util.NotificationUtil;
import dorvetix.util.Signature;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.UserHelp;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;

import ixletec.asyncexe.AsyncExe;

/**
 * Only static entry points and helpers; no instance state is kept, so the empty constructor has
 * nothing to set up.
 */
public class SendMail
{
	/**
	 * Action codes passed as iSendType. doPost compares them with == to pick validation, storage
	 * location, log text and reply. Each of the seven values from 0 to 6 is distinct.
	 */
	public static int ACTION_SENDMAIL			=0;
	public static int ACTION_SAVEDRAFT			=1;
	public static int ACTION_PREVIEW			=2;
	public static int ACTION_SENDSOMETIME		=3;
	public static int ACTION_NOTIFICATION		=4;
	public static int ACTION_SIGNFOR			=5;
	public static int ACTION_REJECT				=6;

	public SendMail()
	{
	}
	
	/**
	 * Ajax entry point for the compose form. When alias-only sending is configured, a real send
	 * (ACTION_SENDMAIL only) is refused with info.notsetalias if the account alias is null or
	 * empty. This happens before any request parsing. Drafts, previews and the other actions pass
	 * through unchecked.
	 */
	public static void doPost_Ajax(HttpServletRequest req , HttpServletResponse response, int iSendType)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(req,response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(req, response, "info.nologin", null);
			return;
		}
		
		if (ServerConf.b_Customer_230 || ServerConf.b_SYS_ONLYUSEALIAS){
			if (iSendType == ACTION_SENDMAIL){
				boolean bNoAlias = false;
				if (ms.userinfo.account.m_UserModule.alias == null){
					bNoAlias = true;
				}
				else{
					if (ms.userinfo.account.m_UserModule.alias.equals("")){
						bNoAlias = true;
					}
				}
				if (bNoAlias){
					AjaxUtil.ajaxFail(req, response, "info.notsetalias", null);
					return;
				}
			}
		}
	
		doPost(true,ms,req,response,iSendType);
	}
	
	/**
	 * Ajax entry that forwards bAuto but skips the alias check of the three-argument form. For a
	 * draft save, bAuto makes doPost remember the saved message id as the session's last
	 * auto-saved draft.
	 */
	public static void doPost_Ajax(HttpServletRequest req , HttpServletResponse response, int iSendType,boolean bAuto)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(req,response);
		if (ms == null)
		{
			AjaxUtil.ajaxFail(req, response, "info.nologin", null);
			return;
		}
		doPost(true,ms,req,response,iSendType,bAuto);
	}
	
	
	
	/**
	 * Page (non-Ajax) entry with bAuto false.
	 */
	public static void doPost(HttpServletRequest req , HttpServletResponse response, int iSendType)
			throws ServletException, IOException
	{
		doPost(req,response,iSendType,false);
	}

	/**
	 * Page entry. A missing session shows the info.nologin page with a null session, because no
	 * MailSession exists to render it.
	 */
	public static void doPost(HttpServletRequest req , HttpServletResponse response, int iSendType,boolean bAuto)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(req,response);
		if (ms == null)
		{
			XInfo.gotoInfo(null,req,response , "info.nologin", null,0);
			return;
		}
		
		doPost(false,ms,req,response,iSendType,bAuto);
	}

	/**
	 * Convenience overload for callers that already hold the session; bAuto defaults to false.
	 */
	public static void doPost(boolean bAjax,
							                       MailSession ms,
		HttpServletRequest req , HttpServletResponse response, int iSendType)
			throws ServletException, IOException
	{
		doPost(bAjax,ms,req,response,iSendType,false);
	}
	

/**
 * Runs the whole compose pipeline. It parses fields, validates and rate-limits real sends, and
 * resolves recipients through UserHelp. It then builds tempMsg, collects attachments from one of
 * two branches (flash or upload-all), and stores or sends by action code. Finally it records
 * session attributes and writes the reply. Each failure writes exactly one reply (Ajax fail or
 * info page) and returns at once, so no later step runs.
 */
@SuppressWarnings("unchecked")
public static void doPost(boolean bAjax,
		                                   MailSession ms,
		HttpServletRequest req , HttpServletResponse response, int iSendType,
		boolean bAuto)
		throws ServletException, IOException
{
	// A session can exist without a user; in that case the reply is a failure and nothing is
	// parsed.
	UserInfo userinfo = ms.userinfo;
	if(userinfo == null)
	{
		if(bAjax)
		{
			AjaxUtil.ajaxFail(req, response, "info.nologin", null);
		}
		else
		{
			XInfo.gotoInfo(ms,req,response , "info.loginfail", null,0);
		}
		return;
	}

	// Serial prefix for renaming uploaded files in this request. It is combined with the running
	// counter iTempSid, so the uploads get distinct names: prefix+"0", prefix+"1", and so on.
	String sTempSid = Util.getSNO();
	// Per-session attachment directory. Uploaded files are moved here, and non-netdisk aliases in
	// the attachment loop are resolved against it.
	String temp_path = ms.getTempPath() + SysConts.FILE_SEPARATOR + "attach";
	String spool_mbtype=null;
	String save_mbtype=null;
	try
	{
		File file = new File(temp_path);
		// File.mkdir creates only the last path element, so the session temp directory itself must
		// already exist for this to succeed. Failures are only printed.
		if (!file.exists()||file.isDirectory())
			file.mkdir();
	}
	catch (Exception ef)
	{
		ef.printStackTrace();
	}

	// Per-user attachment limit in bytes. The size checks below treat a negative value as no
	// limit.
	int maxsize = (int)ms.userinfo.getMaxAttachSize();
	
	//获取当前用户可以发送邮件的限制大小， 如果为0 则取消该用户的发送大小限制
	int maxsendsize = 0;
	// The module setting is multiplied by 1024, so a setting of 2048 gives maxsendsize 2097152. It
	// is compared later with the message's getFutureSize; zero or below leaves maxsendsize 0,
	// which disables that check.
	if(ms.userinfo.account.m_UserModule.max_sendmail_size > 0){
		maxsendsize = 1024*ms.userinfo.account.m_UserModule.max_sendmail_size;
	}

	String temp_attpath = temp_path+SysConts.FILE_SEPARATOR;

	boolean bMultipart =false;
	Object  request= req;
	try 
	{
		File fAttpath = new File(temp_attpath);
		if(!fAttpath.exists()){
			fAttpath.mkdir();
		}
		// MultipartRequest parses the upload into temp_attpath, capped by maxsize. Any other
		// exception (for example a form that is not multipart) falls back to the raw request with
		// bMultipart false. From then on every field read uses the HttpServletRequest path.
		// request is typed Object so that it can hold either kind.
		request = new MultipartRequest(req, temp_attpath, maxsize);
		bMultipart =true;
		if(bAjax)
		{
			// The content type is set only for multipart Ajax submissions; the plain Ajax reply
			// path sets its own.
			response.setContentType ("text/html;charset=UTF-8");
		}
	}
	catch (Exception e)
	{
		// An oversize upload stops with the info.uploadmore page even for Ajax callers.
		if (e instanceof UploadMoreException)
		{
			XInfo.gotoInfo(ms,req,response , "info.uploadmore", null,0);
			return;
		}
		request = req;
	}

	
@SuppressWarnings("unused")
	String strIcomposer =null;

	// Every field below follows one pattern: getParameter_M on the multipart object, otherwise
	// getParameter on the servlet request. Null results are replaced with "" where the code needs
	// a value.
	if(bMultipart)
		strIcomposer = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"icomposer");
	else
		strIcomposer = WebUtil.getParameter((HttpServletRequest)request,bAjax,"icomposer");
	if (strIcomposer==null)
		strIcomposer = "";
	
	String sendsubtype =null;
	if(bMultipart)
		sendsubtype = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"sendsubtype");
	else
		sendsubtype = WebUtil.getParameter((HttpServletRequest)request,bAjax,"sendsubtype");
	if (sendsubtype==null)
		sendsubtype = "";
		
	String str_sender =null;
	if(bMultipart)
		str_sender = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"sender");
	else
		if (ms.m_iLoginType==MailSession.LoginType_WAP)
			str_sender = WebUtil.getParameter((HttpServletRequest)request,true,"sender");
		else
		{
			str_sender = WebUtil.getParameter((HttpServletRequest)request,bAjax,"sender");
			// Only the plain, non-WAP path runs the sender through formatRequest with the server
			// OS and the input charset.
			str_sender = Util.formatRequest(str_sender,MailMain.s_os,SysConts.New_InCharSet);
		}
	if (str_sender==null)
		str_sender = "";

	String str_attachfilealias =null;
	if(bMultipart)
		str_attachfilealias = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"attachfilealias");
	else
	{
		str_attachfilealias = WebUtil.getParameter((HttpServletRequest)request,bAjax,"attachfilealias");
		str_attachfilealias = Util.formatRequest(str_attachfilealias,MailMain.s_os,SysConts.New_InCharSet);
	}
	if (str_attachfilealias==null)
		str_attachfilealias = "";

	String str_attachfilename =null;
	if(bMultipart)
		str_attachfilename = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"attachfilename");
	else
	{
		str_attachfilename = WebUtil.getParameter((HttpServletRequest)request,bAjax,"attachfilename");
		str_attachfilename = Util.formatRequest(str_attachfilename,MailMain.s_os,SysConts.New_InCharSet);
	}
	if (str_attachfilename==null)
		str_attachfilename = "";
	
	// Aliases are split on commas and names on CRLF, so the two lists pair up by index. The flash
	// or upload-all branch below replaces both arrays; these values survive only when neither
	// branch runs.
	String attachFileAlias[] = Util.split(str_attachfilealias,",");
	String attachFileName[] = Util.split(str_attachfilename,"\r\n");

	// Stays null unless an attachment branch fills it. The attachment loop reads it inside
	// try/catch, so null or a short array just leaves the security class empty.
	String attachAttsecclass[] = null;
	

	//获取对象的MAC地址
	String str_mac = null;
	// The MAC is read only when recording is configured. An empty value becomes null, so no
	// X-TM-MAC header is added.
	if(ServerConf.b_WM_IE_RECORD_MAC)
	{
		if(bMultipart)
			str_mac = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"mac");
		else
			str_mac = WebUtil.getParameter((HttpServletRequest)request,bAjax,"mac");
		
		if (str_mac!=null && str_mac.equals("")) str_mac = null;
	}
	String charset =null;
	if(bMultipart)
		charset = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"charset");
	else
		charset = WebUtil.getParameter((HttpServletRequest)request,bAjax,"charset");
	
	// Null or empty charset falls back to UTF-8; the value becomes the message's m_SendCharset.
	if (charset==null) 
		charset = "UTF-8";
	if (charset.equals("")) 
		charset = "UTF-8";

	String str_notification =null;
	if(bMultipart)
		str_notification = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"notification");
	else
		if (ms.m_iLoginType==MailSession.LoginType_WAP)
			str_notification = WebUtil.getParameter((HttpServletRequest)request,true,"notification");
		else
			str_notification = WebUtil.getParameter((HttpServletRequest)request,bAjax,"notification");

	if (str_notification==null)
		str_notification = "";
	
	boolean bSendSingle = false;
	String str_sendsingle=null;
	if(bMultipart)
		str_sendsingle = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"sendsingle");
	else
		if (ms.m_iLoginType==MailSession.LoginType_WAP)
			str_sendsingle = WebUtil.getParameter((HttpServletRequest)request,true,"sendsingle");
		else
			str_sendsingle = WebUtil.getParameter((HttpServletRequest)request,bAjax,"sendsingle");
	
	// Parsed with getBool4String and passed to SendMsg only on the synchronous ordinary-send path.
	bSendSingle = Util.getBool4String(str_sendsingle);

	String msgdid =null;
	if(bMultipart)
		msgdid = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"msgdid");
	else
		if (ms.m_iLoginType==MailSession.LoginType_WAP)
			msgdid = WebUtil.getParameter((HttpServletRequest)request,true,"msgdid");
		else
			msgdid = WebUtil.getParameter((HttpServletRequest)request,bAjax,"msgdid");

	
	String to =null;
	StringBuffer toSuccess = new StringBuffer();
	if(bMultipart)
		to = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"to");
	else
		if (ms.m_iLoginType==MailSession.LoginType_WAP)
			to = WebUtil.getParameter((HttpServletRequest)request,true,"to");
		else
			to = WebUtil.getParameter((HttpServletRequest)request,bAjax,"to");
	// Recipients are trimmed and non-breaking spaces replaced. Line breaks are removed and
	// supertrim is applied with both the ASCII and the full-width separators. An empty To is fatal
	// only for WAP logins; other callers are rejected later if no real recipient remains.
	if (to==null) to = "";
	else to = to.trim();
	to = Util.replaceNonbreakingSpace(to);
	if (to.equals("") && ms.m_iLoginType==MailSession.LoginType_WAP)
	{
		XInfo.gotoInfo(ms,req,response, "info.rcptisempty", null,0);
		return;
	}
	to = to.replaceAll("\r\n", "");
	to = to.replaceAll("\n", "");
	to = StringUtil.supertrim(to,";,，；");
	// toSuccess joins to, cc and bcc with ';'. It is stored in the session as "sendto" and fed to
	// saveUserCommonContacts after a real send.
	toSuccess.append(to);
	

	String cc =null;
	if(bMultipart)
		cc = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"cc");
	else
		if (ms.m_iLoginType==MailSession.LoginType_WAP)
			cc = WebUtil.getParameter((HttpServletRequest)request,true,"cc");
		else
			cc = WebUtil.getParameter((HttpServletRequest)request,bAjax,"cc");
	if (cc==null) cc = "";
	else cc = cc.trim();
	cc = Util.replaceNonbreakingSpace(cc);
	cc = StringUtil.supertrim(cc,";,，；");
	if(!cc.equals(""))
	{
		toSuccess.append(";");
		toSuccess.append(cc);
	}
	
	String bcc =null;
	if(bMultipart)
		bcc = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"bcc");
	else
		if (ms.m_iLoginType==MailSession.LoginType_WAP)
			bcc = WebUtil.getParameter((HttpServletRequest)request,true,"bcc");
		else
			bcc = WebUtil.getParameter((HttpServletRequest)request,bAjax,"bcc");
	if (bcc==null) bcc = "";
	else bcc = bcc.trim();
	bcc = Util.replaceNonbreakingSpace(bcc);
	bcc = StringUtil.supertrim(bcc,";,，；");
	if(!bcc.equals(""))
	{
		toSuccess.append(";");
		toSuccess.append(bcc);
	}
	String strtoSuccess = Util.replace(toSuccess.toString(),"；", ";");
	strtoSuccess = Util.replace(strtoSuccess,"，", ";");
	strtoSuccess = Util.replace(strtoSuccess,",", ";");
	toSuccess = new  StringBuffer();
	toSuccess.append(strtoSuccess);
	
	String str_subject =null;
	if(bMultipart)
		str_subject = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"subject");
	else
		if (ms.m_iLoginType==MailSession.LoginType_WAP)
			str_subject = WebUtil.getParameter((HttpServletRequest)request,true,"subject");
		else
			str_subject = WebUtil.getParameter((HttpServletRequest)request,bAjax,"subject");
	if (str_subject==null)
		str_subject = "";
	str_subject = Util.replaceNonbreakingSpace(str_subject);
	if (str_subject.equals("") && ms.m_iLoginType==MailSession.LoginType_WAP)
	{
		XInfo.gotoInfo(ms,req,response, "info.subjectisempty", null,0);
		return;
	}
	
	// If the client gave no msgdid, one is made as an MD5 of to+cc+bcc+subject plus the current
	// milliseconds. Two identical submissions therefore still get different ids. The id appears in
	// logs and is passed to SendMsg.
	if(msgdid == null){
		msgdid = "";
	}
	
	if(msgdid.equals("")){
		String strDid = to +cc +bcc +str_subject +System.currentTimeMillis();
		msgdid = MD5.getHashString(strDid);
	}
	
	if (cc==null) cc = "";
	if (bcc==null) bcc = "";
	// Full-width separators are turned into ASCII ones before the split on [;,]. For example,
	// "a@x；b@y,c@z" yields three entries. String.split drops trailing empty strings, and an empty
	// field yields a single "" element.
	to = to.replaceAll("，", ",");
	to = to.replaceAll("；", ";");

	cc = cc.replaceAll("，", ",");
	cc = cc.replaceAll("；", ";");

	bcc = bcc.replaceAll("，", ",");
	bcc = bcc.replaceAll("；", ";");
	String[] strTos = to.split("[;,]");
	String[] strCcs = cc.split("[;,]");
	String[] strBccs = bcc.split("[;,]");
	
	// Format validation, rate limiting and the recipient cap apply only to an immediate or
	// scheduled send.
	if(iSendType == ACTION_SENDMAIL || iSendType == ACTION_SENDSOMETIME)
	{

		try
		{
			if(ServerConf.b_WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME){
				//启用别名发送时，不需要对地址进行格式判断
			}
			else{			
			// 判断所填写的地址的格式是否为正确的 mail address
			if(strTos!=null)
			{
				String tmpTo="";
				boolean bNormal = false;
				for(int i=0;i<strTos.length;i++){
					bNormal = false;
					tmpTo = strTos[i];
					bNormal = checkMailAddr(tmpTo);
					if(bNormal==false) {
						if(bAjax)
						{
							AjaxUtil.ajaxFail(req, response, "info.rcpterror", null);
						}
						else
						{
							XInfo.gotoInfo(ms,req,response, "info.rcpterror", null,0);
						}
						return;
					}
				}
			}
			// For Cc and Bcc the first empty entry ends the check through break, so entries after
			// it are not validated here.
			if(strCcs!=null&&strCcs.length>0)
			{
				String tmpCc="";
				boolean bNormal = false;
				for(int i=0;i<strCcs.length;i++){
					bNormal = false;
					tmpCc = strCcs[i];
					if("".equals(tmpCc)){
						break;
					}
					bNormal = checkMailAddr(tmpCc);
					if(!bNormal) {
						if(bAjax)
						{
							AjaxUtil.ajaxFail(req, response, "info.rcpterror", null);
						}
						else
						{
							XInfo.gotoInfo(ms,req,response, "info.rcpterror", null,0);
						}
						return;
					}
				}
			}
			if(strBccs!=null&&strBccs.length>0)
			{
				String tmpBcc="";
				boolean bNormal = false;
				for(int i=0;i<strBccs.length;i++){
					bNormal = false;
					tmpBcc = strBccs[i];
					if("".equals(tmpBcc)){
						break;
					}
					bNormal = checkMailAddr(tmpBcc);
					if(bNormal==false) {
						if(bAjax)
						{
							AjaxUtil.ajaxFail(req, response, "info.rcpterror", null);
						}
						else
						{
							XInfo.gotoInfo(ms,req,response, "info.rcpterror", null,0);
						}
						return;
					}
				}
			}
			}
		}
		catch(Exception e)
		{
			// A failure during validation is only printed; processing continues to the rate
			// checks.
			e.printStackTrace();
		}
		
		//用户发送频率检测
		int iSendTimes  = 0;
		int iRcpts = 0;
		String strCurDomain = "@" + userinfo.domain;
		for(int y=0;y<strTos.length;y++)
		{
			strTos[y] = strTos[y].trim();
			if(!strTos[y].equals(""))
			{
				if(strTos[y].indexOf(strCurDomain)==-1)
					iSendTimes += 1;

				iRcpts += 1;
			}
		}
		for(int y=0;y< strCcs.length;y++)
		{
			strCcs[y] = strCcs[y].trim();
			if(!strCcs[y].equals(""))
			{
				if(strCcs[y].indexOf(strCurDomain)==-1)
					iSendTimes += 1;

				iRcpts += 1;
			}
		}
		for( int y=0;y< strBccs.length;y++)
		{
			strBccs[y] = strBccs[y].trim();
			if(!strBccs[y].equals(""))
			{
				if(strBccs[y].indexOf(strCurDomain)==-1)
					iSendTimes += 1;

				iRcpts += 1;
			}
		}
		// An all-internal message still counts once against the frequency counters.
		if(iSendTimes==0)
			iSendTimes = 1;
		
		// The checks run in a fixed order: user frequency, recipient cap, domain daily volume,
		// domain frequency. A positive RefreshFreq or refresh result rejects as over the limit, a
		// negative one as a counter failure, and zero lets the send go on. Each rejection returns
		// before the later counters are called.
		int iRetTimes = userinfo.RefreshFreq(0,iSendTimes);
		if(iRetTimes>0)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, "info.morefreq", null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response, "info.morefreq", null,0);
			}
			return;
		}
		else if(iRetTimes<0)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, "info.morefreqfail", null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response, "info.morefreqfail", null,0);
			}
			return;
		}
		//收件人个数检测
		if(userinfo.account.m_UserModule.max_rcpts>0&&iRcpts>userinfo.account.m_UserModule.max_rcpts)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, "info.more_max_rcpts", null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response, "info.more_max_rcpts", null,0);
			}
			return;
		}

		// With no Domain object, both domain checks reuse iRetTimes. That value is 0 here, because
		// a nonzero user result has already returned, so the send continues.
		Domain domain = DomainAdmin.getDomain(userinfo.domain);
		if(domain!=null)
		{
			iRetTimes = domain.refreshDaymails(0,iSendTimes);
		}
   	 	if(iRetTimes>0)
   	 	{
   	 		if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, "info.moredaymails", null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response, "info.moredaymails", null,0);
			}
    		return;
   	 	}
   	 	else if(iRetTimes<0)
   	 	{
   	 		if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, "info.moredaymailsfail", null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response, "info.moredaymailsfail", null,0);
			}
    		return;
   	 	}
   	 	if(domain!=null)
   	 	{
   	   	 	iRetTimes = domain.RefreshFreq(0,iSendTimes); //维护域用户发送频率
   	 	}
   	 	if(iRetTimes>0)
   	 	{
   	 		if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, "info.morefreq", null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response, "info.morefreq", null,0);
			}
   	 		return;
   	 	}
   	 	else if(iRetTimes<0)
   	 	{
   	 		if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, "info.morefreqfail", null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response, "info.morefreqfail", null,0);
			}
   	 		return;
   	 	}
	}

	// Names the existing draft replaced by a draft save, and the message key used by an Ajax
	// notification reply.
	String str_msgid=null;
	if(bMultipart)
		str_msgid = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"msgid");
	else
		str_msgid = WebUtil.getParameter((HttpServletRequest)request,bAjax,"msgid");
	str_msgid = Util.formatRequest(str_msgid,MailMain.s_os,SysConts.New_InCharSet);
	if (str_msgid==null)
		str_msgid = "";
	
	String str_msgtid=null;
	if(bMultipart)
		str_msgtid = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"msgtid");
	else
		str_msgtid = WebUtil.getParameter((HttpServletRequest)request,bAjax,"msgtid");
	
	String msgid_org =null;
	if(bMultipart)
		msgid_org = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"msgid_org");
	else
		msgid_org = WebUtil.getParameter((HttpServletRequest)request,bAjax,"msgid_org");
	
	String message_id_org =null;
	if(bMultipart)
		message_id_org = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"message_id_org");
	else
		message_id_org = WebUtil.getParameter((HttpServletRequest)request,bAjax,"message_id_org");
	

	String sendtype =null;
	if(bMultipart)
		sendtype = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"sendtype");
	else
		sendtype = WebUtil.getParameter((HttpServletRequest)request,bAjax,"sendtype");
	// Reject always gets "reject". An empty value becomes null, and anything else gets the prefix
	// "webmail_", so "reply" becomes "webmail_reply".
	if(iSendType==ACTION_REJECT)
		sendtype = "reject";
	else if(Util.strIsEmpty(sendtype))
		sendtype = null;
	else
		sendtype = "webmail_" + sendtype;
	
	String str_cb1 =null;
	if(bMultipart)
		str_cb1 = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"cb1");
	else
		str_cb1 = WebUtil.getParameter((HttpServletRequest)request,bAjax,"cb1");
	if (str_cb1==null)
		str_cb1 = "";
	String theme = "";
	if(bMultipart)
		theme = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"theme");
	else
		theme = WebUtil.getParameter((HttpServletRequest)request,bAjax,"theme");
	//判断当前mail是否有选择模板
	if(!theme.equals("") && theme.indexOf("..")==-1){
		String themePath = MailMain.application.getRealPath("enterprise/js/kissy/stationery/" + theme+"/");
		File fThemeDir = new File(themePath);
		if(fThemeDir.exists()){
			File[] themes = fThemeDir.listFiles();
			if(themes!=null){
				for(int i=0; i<themes.length; i++){
					File fTheme = themes[i];
					if(!fTheme.isDirectory()){
						String strName = fTheme.getName();
						if(!strName.equals("info.txt")){
							String imageUrl = "enterprise/js/kissy/stationery/" + theme +"/"+strName;
							ms.m_hsEditorUpload.put(imageUrl, fTheme.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	String str_body = "";
	boolean bUseHtml=false;

	// Ajax always reads htmlbody and treats the body as HTML unless cb1 is "text". Page callers
	// prefer htmlbody and fall back to body; WAP logins read body on the plain path.
	if(bAjax)
	{
		if(bMultipart)
			str_body = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"htmlbody");
		else
			str_body = WebUtil.getParameter((HttpServletRequest)request,bAjax,"htmlbody");
		
		if (str_cb1.equals("text"))
			bUseHtml=false;
		else
			bUseHtml=true;
	}
	else
	{
		if (str_cb1.equals("html"))
		{
			bUseHtml=true;
			if(bMultipart)
			{
				str_body = WebUtil.getParameter_M_null((MultipartRequest)request,bAjax,"htmlbody");
				if (str_body==null)
					str_body = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"body");
			}
			else
			{
				String tempbody = WebUtil.getParameter_null((HttpServletRequest)request,bAjax,"htmlbody");
				if (tempbody==null)
				{
					if (ms.m_iLoginType==MailSession.LoginType_WAP)
						str_body = WebUtil.getParameter((HttpServletRequest)request,true,"body");
					else
						str_body = WebUtil.getParameter((HttpServletRequest)request,bAjax,"body");
				}
				else
				{
					if (ms.m_iLoginType==MailSession.LoginType_WAP)
						str_body = WebUtil.getParameter((HttpServletRequest)request,true,"body");
					else
						str_body = WebUtil.getParameter((HttpServletRequest)request,bAjax,"htmlbody");
				}
			}
		}
		else
		{
			if(bMultipart)
			{
				str_body = WebUtil.getParameter_M_null((MultipartRequest)request,bAjax,"htmlbody");
				if (str_body==null)
					str_body = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"body");
			}
			else
			{
				String tempbody = WebUtil.getParameter_null((HttpServletRequest)request,bAjax,"htmlbody");
				if (tempbody==null)
				{
					if (ms.m_iLoginType==MailSession.LoginType_WAP)
						str_body = WebUtil.getParameter((HttpServletRequest)request,true,"body");
					else
						str_body = WebUtil.getParameter((HttpServletRequest)request,bAjax,"body");
				}
				else
				{
					if (ms.m_iLoginType==MailSession.LoginType_WAP)
						str_body = WebUtil.getParameter((HttpServletRequest)request,true,"body");
					else
						str_body = WebUtil.getParameter((HttpServletRequest)request,bAjax,"htmlbody");
				}
			}
		}
	}
	if (str_body==null)
		str_body = "";
	// An empty body is fatal only for WAP logins.
	if (str_body.equals("") && ms.m_iLoginType==MailSession.LoginType_WAP)
	{
		XInfo.gotoInfo(ms,req,response, "info.bodyisempty", null,0);
		return;
	}

	String str_signature =null;
	if(bMultipart)
		str_signature = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"signature");
	else
		str_signature = WebUtil.getParameter((HttpServletRequest)request,bAjax,"signature");
	if (str_signature==null)
		str_signature = "";
	
	// A signature found by name in the user's list is added after two CRLFs. This happens before
	// text extraction, so both the HTML and the text bodies carry it.
	Signature s = userinfo.us_signature.find(str_signature);
	
	if (s!=null)
	{
		str_body=str_body+"\r\n\r\n"+s.content;
	}
	
	String str_body_txt=null;
	// The HTML body is parsed as a fragment with the CyberNeko parser into a Xerces HTML document,
	// and its text is collected by Util.getHtmlText. A parse error leaves str_body_txt null, so
	// only the HTML body is set on the message.
	if (bUseHtml)
	{
		// 从HTML正文中提取纯文本
		DOMFragmentParser parser = new DOMFragmentParser();
		HTMLDocument document = new HTMLDocumentImpl();
        DocumentFragment fragment = document.createDocumentFragment();
        try
        {
            parser.parse(new InputSource( new StringReader( str_body)),fragment);
            StringBuffer sb = new StringBuffer();
            sb.setLength(0);
            Util.getHtmlText(sb, fragment);
            str_body_txt = sb.toString();
        }
        catch(Exception e)
        {
        }
	}

	// Defaults to "3". A null read or an exception just leaves the value that was there, and later
	// X-Priority is added only when the value is present and not "3".
	String strPriority = "3";
	int iUserHelpRet = 0;	
	try
	{
		if(bMultipart)
				strPriority = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"priority");
		else
			strPriority = WebUtil.getParameter((HttpServletRequest)request,bAjax,"priority");
	}
	catch(Exception ex)
	{
	}

	String sRcptTo = "";
	String sCc = "";
	String sBcc = "";
	String strTemp="";
	StringBuffer sbRealTo = new StringBuffer();

	FullMailAddress fma = null;

	StringBuffer sbAddr_1 = new StringBuffer();
	StringBuffer sbAddr_2 = new StringBuffer();
	String strAddr_1 = null;
	String strAddr_2 = null;
	
	BooleanObj boHasListAddress = new BooleanObj();

	ArrayList alAddressFolder_fullname = new ArrayList();
	
	ArrayList alDepartment_fullname = new ArrayList();
	
	// 返回真正需要发送的收件人
	StringBuffer sbHelpRet_NotRight = new StringBuffer();
	// processAddress fills two buffers from each field. The first is added to sbRealTo, the real
	// recipient list used for sending and for the security-class check. The folder and department
	// lists and boHasListAddress accumulate over the To, Cc and Bcc calls. A return of 1 means a
	// recipient is not permitted, and the names collected in sbHelpRet_NotRight replace $rcpt in
	// the message.
	iUserHelpRet = UserHelp.processAddress(userinfo,to,sbAddr_1,sbAddr_2,alAddressFolder_fullname,alDepartment_fullname,boHasListAddress,sbHelpRet_NotRight);
	if(iUserHelpRet==1)
	{
		String infomsg = ms.resource.getString("info.notsendright.desc")
								.replace("$rcpt",sbHelpRet_NotRight.toString());
		if(bAjax)
		{
			AjaxUtil.ajaxFail(req, response, infomsg, null);
		}
		else
		{
			XInfo.gotoInfo(ms,req,response , "info.nosendright", null,0);
		}
		return;
	}
	strAddr_1 = sbAddr_1.toString();
	strAddr_2 = sbAddr_2.toString();
	
	sbRealTo.append(strAddr_1);
	sRcptTo = strAddr_2;
	// Cc and Bcc are processed only when non-empty, and each is added to sbRealTo after a leading
	// ';'.
	if(!cc.equals(""))
	{
		sbAddr_1 = new StringBuffer();
		sbAddr_2 = new StringBuffer();
		strAddr_1 = null;
		strAddr_2 = null;
		iUserHelpRet = UserHelp.processAddress(userinfo,cc,sbAddr_1,sbAddr_2,alAddressFolder_fullname,alDepartment_fullname,boHasListAddress,sbHelpRet_NotRight);
		if(iUserHelpRet==1)
		{
			String infomsg = ms.resource.getString("info.notsendright.desc")
								.replace("$rcpt",sbHelpRet_NotRight.toString());
			if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, infomsg, null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response , "info.nosendright", null,0);
			}
			return;
		}
		strAddr_1 = sbAddr_1.toString();
		strAddr_2 = sbAddr_2.toString();
		
		sbRealTo.append(";" + strAddr_1);
		sCc = strAddr_2;
	}
	if(!bcc.equals(""))
	{
		sbAddr_1 = new StringBuffer();
		sbAddr_2 = new StringBuffer();
		strAddr_1 = null;
		strAddr_2 = null;
		iUserHelpRet = UserHelp.processAddress(userinfo,bcc,sbAddr_1,sbAddr_2,alAddressFolder_fullname,alDepartment_fullname,boHasListAddress,sbHelpRet_NotRight);
		if(iUserHelpRet==1)
		{
			String infomsg = ms.resource.getString("info.notsendright.desc")
								.replace("$rcpt",sbHelpRet_NotRight.toString());
			if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, infomsg, null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response , "info.nosendright", null,0);
			}
			return;
		}
		strAddr_1 = sbAddr_1.toString();
		strAddr_2 = sbAddr_2.toString();
		
		sbRealTo.append(";" + strAddr_1);
		sBcc = strAddr_2;
	}
	if(iSendType == ACTION_SENDMAIL || iSendType == ACTION_SENDSOMETIME)
	{
		// A real send with no real recipients left after processing is rejected.
		if(sbRealTo.length()==0)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, "info.rcpterror", null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response, "info.rcpterror", null,0);
			}
			return;
		}
	}
	
	
	String str_savesend="";
	// WAP logins keep a sent copy according to the account's default_savedraft flag; other logins
	// use the savesend field. Only the exact string "true" enables saving.
	if (ms.m_iLoginType==MailSession.LoginType_WAP) // wap 发信也要记录到已发件中
	{
		if (ms.userinfo!=null && ms.userinfo.account!=null && ms.userinfo.account.m_UserModule!=null)
		{
			if (ms.userinfo.account.m_UserModule.default_savedraft==true)
				str_savesend="true";
		}
	}
	else
	{
		if(bMultipart)
			str_savesend = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"savesend");
		else
			str_savesend = WebUtil.getParameter((HttpServletRequest)request,bAjax,"savesend");
		if (str_savesend==null)
			str_savesend = "";
	}
	
	boolean bHiPiMail = false;
	boolean bNeedApproved = false;
	OrgUser ouApprover = null;
	Message tempMsg = null;

	if(bNeedApproved&&ouApprover!=null)
	{
		tempMsg = new Message(Message.MSG_APPROVE);
	}
	else
	{
		tempMsg = new Message(Message.MSG_SPOOLLOCAL);
	}
	
	// The session id is attached to the message.
	if(ms!=null)
		tempMsg.m_Session_id=ms.session_id;
	
	Date dtNow = new Date();
	
	tempMsg.m_SendCharset = charset;
	
	if (tempMsg.m_hsOtherHeader==null)
		tempMsg.m_hsOtherHeader = new Hashtable();
	String sendSendID = null;
	if (str_savesend.equals("true") && iSendType!=ACTION_SENDMAIL)
	{
	}
	// A read-receipt request adds Disposition-Notification-To with the user's default address.
	if (str_notification.equals("true"))
		tempMsg.m_hsOtherHeader.put("Disposition-Notification-To", ms.userinfo.getDefaultMailAddress());
	
	tempMsg.m_hsOtherHeader.put("X-TM-Originating-IP", ms.Remote_addr);
	// The priority header is removed first, so it is present only for a non-default priority such
	// as "1" or "5".
	tempMsg.m_hsOtherHeader.remove("X-Priority");
	if (strPriority!=null && !strPriority.equals("3"))
		tempMsg.m_hsOtherHeader.put("X-Priority",strPriority);
	
	// When security classes are enabled, a non-empty sec_class becomes the X-Sec-Class header. A
	// read exception leaves sec_class at "".
	if(SecAdmin.m_Sec.bEnable)
	{
		String sec_class="";
		try
		{
			if(bMultipart)
				sec_class = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"sec_class");
			else
				sec_class = WebUtil.getParameter((HttpServletRequest)request,bAjax,"sec_class");
		}
		catch(Exception e){}
		
		if(!sec_class.equals(""))
			tempMsg.m_hsOtherHeader.put("X-Sec-Class",sec_class);
		
		// Of the seven action codes, only immediate and scheduled send reach checkSec_lower. A
		// true result for the real recipient list against sec_class rejects the message.
		if(iSendType!=ACTION_REJECT && iSendType!=ACTION_SAVEDRAFT && iSendType!=ACTION_PREVIEW && iSendType!=ACTION_NOTIFICATION && iSendType!=ACTION_SIGNFOR)
			if(SecAdmin.checkSec_lower(sbRealTo.toString(), sec_class))
			{
				if(bAjax)
				{
					AjaxUtil.ajaxFail(req, response, "info.notallowsendtolowsec", null);
				}
				else
				{
					XInfo.gotoInfo(ms,req,response, "info.notallowsendtolowsec", null,0);
				}
				return;
			}
	}
		
	if(str_mac!=null)
		tempMsg.m_hsOtherHeader.put("X-TM-MAC", str_mac);
	// The commit type header tells notification, sign-for and reject messages apart; ordinary
	// sends carry none.
	if (iSendType==ACTION_NOTIFICATION)
	{
		tempMsg.m_hsOtherHeader.put("X-TM-CommitType",	"NOTIFICATION");
	}
	if (iSendType==ACTION_SIGNFOR)
	{
		tempMsg.m_hsOtherHeader.put("X-TM-CommitType",	"SIGNFOR");
	}
	if (iSendType==ACTION_REJECT)
	{
		tempMsg.m_hsOtherHeader.put("X-TM-CommitType",	"REJECT");
	}
		
	
	tempMsg.setBody(str_body);
	if(str_body_txt!=null)
		tempMsg.setTxtBody(str_body_txt);
	
	// In alias-only mode, From is the account alias with no display name. Otherwise it is the
	// default address, shown as first_name, or the uid when that is empty.
	if (ServerConf.b_Customer_230 || ServerConf.b_SYS_ONLYUSEALIAS){
		//只允许使用别名发件。
		if (ms.userinfo.account!=null && ms.userinfo.account.m_UserModule!=null)
			tempMsg.setFrom(ms.userinfo.account.m_UserModule.alias);
	}
	else{
		tempMsg.setFrom(ms.userinfo.getDefaultMailAddress());
		if(ms.userinfo.profile.first_name!=null && !ms.userinfo.profile.first_name.equals(""))
			tempMsg.setFromUser(ms.userinfo.profile.first_name);
		else
			tempMsg.setFromUser(ms.userinfo.getUid());
	}
	
	tempMsg.setSubject(str_subject);
	tempMsg.setTo(to);
	tempMsg.setCc(cc);
	// No Bcc setter is called; Bcc addresses reach the message only through the real recipient
	// list.
	tempMsg.setRealTo(sbRealTo.toString());
	
	String sFileAlias = "";
	String sFileName  = "";
	TFileSet fs = null;

	String tempVideoFile = null; //临时的flv视频文件
	
	String sUploadall = null;
	boolean bUploadall = false;
	// Ajax submissions always use the upload-all branch unless supportflash is set; page forms
	// need a non-empty uploadall field.
	if(bAjax)
	{
		bUploadall = true;
	}
	else
	{
		if(bMultipart)
			sUploadall = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"uploadall");
		else
			sUploadall = WebUtil.getParameter((HttpServletRequest)request,bAjax,"uploadall");
		
		if(sUploadall!=null&&!sUploadall.equals(""))
			bUploadall = true;
	}
	
	int iTempSid = 0;
	boolean bSupportFlash = false;
	if(bMultipart)
		bSupportFlash = Util.getBool4String(WebUtil.getParameter_M((MultipartRequest)request,bAjax,"supportflash"));
	else
		bSupportFlash = Util.getBool4String(((HttpServletRequest)request).getParameter("supportflash"));
	
	// Flash branch. Files were uploaded earlier and stored under the session attach directory with
	// the name Util.hash(trimmed file name). Only names whose file exists are kept, and their
	// sizes add up in cursize, which then limits the netdisk files that follow.
	if(bSupportFlash)
	{
		String[] swfSelectFileNames = null;
		String[] selectFileSecClass = null;
		if(bMultipart)
		{	swfSelectFileNames = ((MultipartRequest)request).getParameterValues("selectFileName");
			selectFileSecClass = ((MultipartRequest)request).getParameterValues("selectFileSecClass");
			if(swfSelectFileNames!=null)
			{
				for(int i=0;i<swfSelectFileNames.length;i++)
				{
					// Multipart names are re-read with getRightCharsetValue_M before
					// htmlspecialchars_r; each name is logged.
					swfSelectFileNames[i] = WebUtil.getRightCharsetValue_M((MultipartRequest)request,bAjax,swfSelectFileNames[i]);
					swfSelectFileNames[i] = Util.htmlspecialchars_r(swfSelectFileNames[i]);
					if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log(ms.session_id,4,1883,ms.userinfo.getUseraccount_str() + " 发送多个附件(" + swfSelectFileNames[i] + ") ");
					else
						MailMain.s_log.log(ms.session_id,4,1883,ms.userinfo.getUseraccount_str() + " send attachment(" + swfSelectFileNames[i] + ") by MultipartRequest");
				}
			}
		}
		else
		{
			swfSelectFileNames = WebUtil.getParameters((HttpServletRequest)request,bAjax,"selectFileName");
			selectFileSecClass = WebUtil.getParameters((HttpServletRequest)request,bAjax,"selectFileSecClass");
			if(swfSelectFileNames!=null)
			{
				for(int i=0;i<swfSelectFileNames.length;i++)
				{
					swfSelectFileNames[i] = Util.htmlspecialchars_r(swfSelectFileNames[i]);
					if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log(ms.session_id,4,1881,ms.userinfo.getUseraccount_str() + "使用flash发送附件(" + swfSelectFileNames[i] + ")");
					else
						MailMain.s_log.log(ms.session_id,4,1881,ms.userinfo.getUseraccount_str() + " send attachment(" + swfSelectFileNames[i] + ") by flash");
				}
			}
		}
		
		ArrayList alFileAlias = new ArrayList();
		ArrayList alFileName = new ArrayList();
		ArrayList alSecClass = new ArrayList();
		long cursize = 0 ;
		if (swfSelectFileNames!=null)
		{
			for(int i=0;i<swfSelectFileNames.length;i++)
			{
				String alias = Util.hash(swfSelectFileNames[i].trim());
				String tempAttachFile = ms.getTempPath() + SysConts.FILE_SEPARATOR + "attach" + SysConts.FILE_SEPARATOR + alias;
				File fileAttachFile = new File(tempAttachFile);
				if(fileAttachFile.exists())
				{
					cursize += fileAttachFile.length();
					alFileName.add(swfSelectFileNames[i]);
					alFileAlias.add(alias);
					// A class is added only when non-empty, so alSecClass can end up shorter than
					// the file list. In that case no class is copied at all: with 3 files and 2
					// classes, all three get none.
					if(selectFileSecClass!=null&&selectFileSecClass[i]!=null&&!selectFileSecClass[i].equals(""))
					{
						alSecClass.add(selectFileSecClass[i]);
					}
				}
			}
		}

		// Netdisk entries netdisk_id0 to netdisk_id(n-1) look like "account/.../fileId"; only the
		// first and last segments are used. "public" and "domain" select the shared stores. Any
		// other first segment searches the user's own store; an empty one is replaced by the
		// user's account. For example, "public/x/123" looks up file 123 in the public store, and
		// an id without '/' looks up an empty file id.
		String strNetdisk_num = "";
		if(bMultipart)
			strNetdisk_num = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"netdisk_num");
		else
			strNetdisk_num = WebUtil.getParameter((HttpServletRequest)request,bAjax,"netdisk_num");

		int netdisk_num = 0;
		netdisk_num = Util.getInt4String(strNetdisk_num);
		for(int i=0;i<netdisk_num;i++)
		{
			String netdisk_id = null;
			String netdisk_secClass = null;
			if(bMultipart)
			{
				netdisk_id = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"netdisk_id"+i);
				netdisk_secClass = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"netdisk_secClass"+i);
			}
			else
			{
				netdisk_id = WebUtil.getParameter((HttpServletRequest)request,bAjax,"netdisk_id"+i);
				netdisk_secClass = WebUtil.getParameter((HttpServletRequest)request,bAjax,"netdisk_secClass"+i);
			}
			
			//解析附件信息
			String tempAccount ="";
			String tempFileId = "";
			if(netdisk_id!=null&&netdisk_id.contains("/")){
				String[] tempNetdisFile = netdisk_id.split("/");
				if(tempNetdisFile.length > 1){					
					try {
					tempAccount = tempNetdisFile[0];
					if (tempAccount.trim().length()==0)
						tempAccount = userinfo.getUseraccount_str();
					tempFileId = tempNetdisFile[tempNetdisFile.length-1];
					} catch(Exception e){}
				}
			}
			TFile tf = null;
			if (tempAccount.equals("public"))
			{
				tf = TFileAdmin.findTFile("public","",tempFileId);
			}
			else if (tempAccount.equals("domain"))
			{
				tf = TFileAdmin.findTFile("domain",ms.userinfo.domain,tempFileId);
			}
			else
				tf = TFileAdmin.findTFile("", userinfo.getUseraccount_str(),tempFileId);
			if(tf!=null)
			{
				// A netdisk file is added only if it fits: tf.length + cursize must be at most
				// maxsize, or maxsize is negative. Files that do not fit are skipped without a
				// message. The alias gets the prefix "n" to mark it as netdisk, and the name is
				// stored as "id|desc" so the attachment loop can recover the id before '|'.
				if(tf.length+cursize<=maxsize || maxsize<0)
				{
					String newfilename = "n" + Util.getSNO();
				
					alFileAlias.add(newfilename);
					alFileName.add(netdisk_id + "|" + tf.desc);
					if(netdisk_secClass!=null&&!netdisk_secClass.equals(""))
					{
						alSecClass.add(netdisk_secClass);
					}
					cursize += tf.length;
				}
			}
		}
		//video mail支持
		if(ServerConf.b_WM_ENABLE_VIDEOMAIL)
		{
			String strVideofilename = "";
			if(bMultipart)
				strVideofilename = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"videofilename");
			else
				strVideofilename = WebUtil.getParameter((HttpServletRequest)request,bAjax,"videofilename");
			
			if (strVideofilename==null) strVideofilename = "";
			String[] strVideofilenames = strVideofilename.split(",");
			for(int i=0;i<strVideofilenames.length;i++)
			{
				String svfn = strVideofilenames[i];
				if(!svfn.equals(""))
				{
					svfn = svfn + ".flv";
					tempVideoFile = ServerConf.s_WM_VIDEOMAIL_TEMPPATH+SysConts.FILE_SEPARATOR+svfn;
					File fileVideoFile = new File(tempVideoFile);
					if(fileVideoFile.exists())
					{
						tempMsg.addAttachFile(tempVideoFile,svfn);
					}
				}
			}
		}

		String strAl_num = "";
		if(bMultipart)
			strAl_num = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"al_num");
		else
			strAl_num = WebUtil.getParameter((HttpServletRequest)request,bAjax,"al_num");

		int al_num = 0;
		al_num = Util.getInt4String(strAl_num);
		// Numbered pairs al_filename1..al_filenameN with al_filealias1..N are added as-is when
		// both parts are non-empty. No size check applies to them.
		for(int i=1;i<=al_num;i++)
		{
			String al_filename = null;
			if(bMultipart)
				al_filename = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"al_filename"+i);
			else
				al_filename = WebUtil.getParameter((HttpServletRequest)request,bAjax,"al_filename"+i);
			
			String al_filealias = null;
			if(bMultipart)
				al_filealias = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"al_filealias"+i);
			else
				al_filealias = WebUtil.getParameter((HttpServletRequest)request,bAjax,"al_filealias"+i);
			
			if(al_filename!=null&&al_filealias!=null)
			{
				if(al_filename==null) al_filename="";
				if(al_filealias.equals("")) al_filealias="";
				
				if (al_filealias.equals("") || al_filename.equals("")) continue;

				alFileAlias.add(al_filealias);
				alFileName.add(al_filename);
			}
		}
		
		// The alias and name arrays are rebuilt from the lists in step. Classes are copied only
		// when every file had one.
		int iTotalFile = alFileAlias.size();
		attachFileAlias = new String[iTotalFile];
		attachFileName = new String[iTotalFile];
		attachAttsecclass = new String[iTotalFile];
		for(int i=0;i<iTotalFile;i++)
		{
			attachFileAlias[i] = (String)alFileAlias.get(i);
			attachFileName[i] = (String)alFileName.get(i);
			if(alSecClass.size()==iTotalFile)
			{
				attachAttsecclass[i] = (String)alSecClass.get(i);
			}
		}
	}
	else if(bUploadall)
	{
		// Upload-all branch. Each uploaded file gets the next sTempSid+counter name and is moved
		// from temp_attpath into temp_path. iFileNum is accumulated but not read afterwards.
		Enumeration files=null;
		if(bMultipart)
			files = ((MultipartRequest)request).getFileNames();
		int iFileNum =0;
		if(bMultipart)
			iFileNum = ((MultipartRequest)request).getFileNum();
		
		String strNetdisk_num = "";
		if(bMultipart)
			strNetdisk_num = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"netdisk_num");

		int netdisk_num = 0;
		netdisk_num = Util.getInt4String(strNetdisk_num);
		iFileNum += netdisk_num;
		
		ArrayList alFileAlias = new ArrayList();
		ArrayList alFileName = new ArrayList();
		ArrayList alAttsecclass = new ArrayList();
		long cursize = 0 ;
		if (files!=null)
		{
			while (files.hasMoreElements())
			{
				String name = (String)files.nextElement();
				String filename = null;
				if(bMultipart)
					filename = ((MultipartRequest)request).getOrgFileFullPathName(name);
				File file = null;
				if(bMultipart)
					file = ((MultipartRequest)request).getFile(name);

				if (file!=null)
				{
					
					String newfilename = sTempSid + iTempSid;
					iTempSid ++;

					// A file that would push the total past a non-negative maxsize is deleted and
					// skipped. For example, with a limit of 10 MB and 8 MB already accepted, a 3
					// MB file is dropped and later smaller files can still fit.
					if (file.length()+cursize > maxsize  && maxsize>=0)
					{
						file.delete();
					} else
					{
						alFileAlias.add(newfilename);
						alFileName.add(filename);
						String att_index = "";
						// The class field is picked by the last character of the upload field
						// name, so field "attach3" reads "attsecclass3".
						if(name.length()>1)
						{
							att_index = name.trim().substring((name.length()-1));
						}
						String attsecclass = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"attsecclass"+att_index);
						alAttsecclass.add(attsecclass);
						cursize += file.length();

						File newTempFile = new File(temp_path,newfilename);
						// The move puts the file where the attachment loop looks it up, under
						// temp_path and its new name. When renameTo fails, a copy and then a
						// delete produce the same result.
						if(!file.renameTo(newTempFile))//如果renamTo失败，通过复制文件
						{
							Util.copyFile(file, newTempFile);
							file.delete();
						}
					}
					// With a positive maxsize the running total is checked again after every file.
					// Going over ends the request with info.uploadmore and removes the temporary
					// video file.
					if (maxsize>0 && cursize>maxsize)
					{
						if(bAjax)
						{
							AjaxUtil.ajaxFail(req, response, "info.uploadmore", null);
						}
						else
						{
							XInfo.gotoInfo(ms,req,response, "info.uploadmore", null,0);
						}
						if(tempVideoFile!=null)
						{
							File fTempVideo = new File(tempVideoFile);
							fTempVideo.delete();
						}
						return;
					}
				}
			}
		}
		
		// Netdisk files here take their display name from netdisk_name{i}. Their class is added
		// even when null, so the class list stays aligned with uploads and netdisk entries.
		for(int i=0;i<netdisk_num;i++)
		{
			String netdisk_id = null;
			String netdisk_secClass = null;
			if(bMultipart)
			{
				netdisk_id = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"netdisk_id"+i);
				netdisk_secClass = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"netdisk_secClass"+i);
			}
			else
			{
				netdisk_id = WebUtil.getParameter((HttpServletRequest)request,bAjax,"netdisk_id"+i);
				netdisk_secClass = WebUtil.getParameter((HttpServletRequest)request,bAjax,"netdisk_secClass"+i);
			}
			
			String netdisk_name = null;
			if(bMultipart)
				netdisk_name = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"netdisk_name"+i);
			else
				netdisk_name = WebUtil.getParameter((HttpServletRequest)request,bAjax,"netdisk_name"+i);
			
			String tempAccount = "";
			String tempFileId = "";
			if(netdisk_id!=null&&netdisk_id.contains("/")){
				String[] tempNetdisFile = netdisk_id.split("/");
				if(tempNetdisFile.length > 1){
					
					try {
					tempAccount = tempNetdisFile[0];
					if (tempAccount.trim().length()==0)
						tempAccount = userinfo.getUseraccount_str();
					tempFileId = tempNetdisFile[tempNetdisFile.length-1];
					} catch(Exception e){}
				}
			}
			
			// The same account rule as the flash branch: "public" and "domain" select the shared
			// stores, and everything else searches the user's own account.
			String netdiskAccount = (tempAccount.equals("public") || tempAccount.equals("domain")) ? tempAccount : userinfo.getUseraccount_str();
			TFile tf = tempAccount.equals("public") ? TFileAdmin.findTFile("public","",tempFileId) : (tempAccount.equals("domain") ? TFileAdmin.findTFile("domain",ms.userinfo.domain,tempFileId) : TFileAdmin.findTFile("", netdiskAccount,tempFileId));
			if(tf!=null)
			{
				if(tf.length+cursize<=maxsize || maxsize<0)
				{
					String newfilename = "n" + Util.getSNO();
					
					alFileAlias.add(newfilename);
					alFileName.add(netdisk_id + "|" + netdisk_name);
					
					alAttsecclass.add(netdisk_secClass);
					cursize += tf.length;
				}
			}
		}
		
		String strAl_num = "";
		if(bMultipart)
			strAl_num = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"al_num");
		else
			strAl_num = WebUtil.getParameter((HttpServletRequest)request,bAjax,"al_num");

		int al_num = 0;
		al_num = Util.getInt4String(strAl_num);
		for(int i=1;i<=al_num;i++)
		{
			String al_filename = null;
			if(bMultipart)
				al_filename = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"al_filename"+i);
			else
				al_filename = WebUtil.getParameter((HttpServletRequest)request,bAjax,"al_filename"+i);
			
			String al_filealias = null;
			if(bMultipart)
				al_filealias = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"al_filealias"+i);
			else
				al_filealias = WebUtil.getParameter((HttpServletRequest)request,bAjax,"al_filealias"+i);
			
			if(al_filename!=null&&al_filealias!=null)
			{
				if(al_filename==null) al_filename="";
				if(al_filealias.equals("")) al_filealias="";
				
				if (al_filealias.equals("") || al_filename.equals("")) continue;

				alFileAlias.add(al_filealias);
				alFileName.add(al_filename);
			}
		}
		
			// The three arrays are copied separately and may differ in length, because the
			// numbered al_ pairs add no class; the attachment loop catches the missing index.
			int iTemp = alFileAlias.size();
			attachFileAlias = new String[iTemp];
			for(int i=0;i<iTemp;i++)
			{
				attachFileAlias[i] = (String)alFileAlias.get(i);
			}
			iTemp = alFileName.size();
			attachFileName = new String[iTemp];
			for(int i=0;i<iTemp;i++)
			{
				attachFileName[i] = (String)alFileName.get(i);
			}
			iTemp = alAttsecclass.size();
			attachAttsecclass = new String[iTemp];
			for(int i=0;i<iTemp;i++)
			{
				attachAttsecclass[i] = (String)alAttsecclass.get(i);
			}
	}

	//对mobile协议的用户
	if (iSendType==ACTION_SENDMAIL && ms.m_iLoginType==MailSession.LoginType_WAP)
	{
		// A WAP forward re-attaches every MIME attachment of the message stored in the session as
		// "showmsg", by its full stored path and file name.
		if (ms.m_iLoginType==MailSession.LoginType_WAP) //MOBILE的方式
		{
			String orgMsgid = WebUtil.getParameter((HttpServletRequest)request,true,"msgid");
			String subtype = WebUtil.getParameter((HttpServletRequest)request,true,"subtype");
			if ((subtype.equals("forward") || subtype.equals("forwardattch")) && !orgMsgid.equals(""))
			{
				Message msgShow = (Message) ms.getAttribute("showmsg");
				if (msgShow!=null)
				{
					Enumeration xenum = msgShow.m_hsMimeAttach.elements();
					MimeAttach tempMa = null;
					while (xenum.hasMoreElements())
					{
						tempMa = (MimeAttach)xenum.nextElement();
						tempMsg.addAttachFile(tempMa.WholeFileName,tempMa.FileName);
					}
				}
			}
		}
	}

	String strLogAttachment="";
	String tempAttachPath=temp_path;

	//处理上传过来的文件
	for (int i=0;i<attachFileAlias.length;i++)
	{
		// Empty aliases are skipped. An alias starting with "n" is a netdisk reference; any other
		// is a file in temp_path. The netdisk path reads the id from the stored name before '|'.
		if (attachFileAlias[i].equals("")) continue;
		sFileAlias = attachFileAlias[i];
		sFileName = attachFileName[i];
		String attsecclass = "";
		try
		{
			// A class array that is shorter or null throws here and leaves the class empty; an
			// empty class becomes null before addAttachFile.
			attsecclass = attachAttsecclass[i];
		}catch(Exception attsecclasse)
		{
			attsecclass = "";
		}
		if(attsecclass==null) attsecclass = "";
		if (attsecclass.equals("")) attsecclass = null;
		
		//不是网络硬盘的附件
		if(!sFileAlias.startsWith("n"))
		{
			// An alias with ".." is skipped so the lookup stays inside temp_path. The display name
			// keeps only the text after the last '/' or '\', so "C:\docs\a.pdf" becomes "a.pdf";
			// an empty result becomes "UNKNOWN". The log records "name[size]" entries joined by
			// ';'.
			if (sFileAlias.indexOf("..")>-1) continue;
			sFileAlias = temp_path + SysConts.FILE_SEPARATOR + sFileAlias;
			int slash=Math.max( sFileName.lastIndexOf('/'), sFileName.lastIndexOf('\\') );
			if( slash>-1 )
				sFileName=sFileName.substring( slash+1 );		
			if (sFileName.equals(""))
				sFileName = "UNKNOWN";
			tempMsg.addAttachFile(sFileAlias,sFileName,attsecclass);
			File fAttach = new File(sFileAlias);
			long lfAttachSize = 0;
			if(fAttach.exists())
			{
				lfAttachSize = fAttach.length();
			}
			if(strLogAttachment.equals(""))
				strLogAttachment = sFileName + "[" + lfAttachSize +"]";
			else
				strLogAttachment +=  ";" + sFileName + "[" + lfAttachSize +"]";
		}
		else // 处理网络硬盘的附件
		{
			String realAlias = "";
			String realName = "";
			int iTemp_99 = sFileName.indexOf("|");
			realAlias = sFileName.substring(0,iTemp_99);
			
			String tempAccount ="";
			String tempFileId = "";
			if(realAlias!=null&&realAlias.contains("/")){
				String[] tempNetdisFile = realAlias.split("/");
				if(tempNetdisFile.length > 1){
					
					try {
					tempAccount = tempNetdisFile[0];
					if (tempAccount.trim().length()==0)
						tempAccount = userinfo.getUseraccount_str();
					tempFileId = tempNetdisFile[tempNetdisFile.length-1];
					} catch(Exception e){}
				}
			}
			
			// The file is resolved again from the store and attached by its real path and stored
			// name. If it is no longer found, it is left out without error.
			TFile tf = null;
			if (tempAccount.equals("public"))
			{
				tf = TFileAdmin.findTFile("public","",tempFileId);
			}
			else if (tempAccount.equals("domain"))
			{
				tf = TFileAdmin.findTFile("domain",ms.userinfo.domain,tempFileId);
			}
			else
				tf = TFileAdmin.findTFile("", userinfo.getUseraccount_str(), tempFileId);
			if(tf!=null)
			{
				realAlias = tf.getRealPath();
				realName = tf.name;
				tempMsg.addAttachFile(realAlias, realName, attsecclass);

				if(strLogAttachment.equals(""))
					strLogAttachment = realName + "[netdisk][" + tf.length +"]";
				else
					strLogAttachment +=  ";" + realName + "[netdisk][" + tf.length +"]";
			}
		
		}

	}
		
	// The log line is built for the action code in the configured log language; the outcome is
	// appended later by the branch that stores or sends.
	StringBuffer sbLog = new StringBuffer();
	if(iSendType==ACTION_SAVEDRAFT)
	{
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " 保存草稿 msgdid(" + msgdid + ") 收件人 (");
			sbLog.append(to);
			sbLog.append(") 抄送 (");
			sbLog.append(cc);
			sbLog.append(") 密送 (");
			sbLog.append(bcc);
			sbLog.append(") 主题(" + str_subject + ") 附件(" + strLogAttachment + ")");
		}
		else
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " save draft mail msgdid(" + msgdid + ") to (");
			sbLog.append(to);
			sbLog.append(") cc (");
			sbLog.append(cc);
			sbLog.append(") bcc (");
			sbLog.append(bcc);
			sbLog.append(") subject(" + str_subject + ") attachment(" + strLogAttachment + ")");
		}
	}
	else if(iSendType==ACTION_PREVIEW)
	{
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " 预览邮件 msgdid(" + msgdid + ") 收件人(");
			sbLog.append(to);
			sbLog.append(") 抄送 (");
			sbLog.append(cc);
			sbLog.append(") 密送 (");
			sbLog.append(bcc);
			sbLog.append(") 主题(" + str_subject + ") 附件(" + strLogAttachment + ")");
		}
		else
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " preview mail msgdid(" + msgdid + ") to (");
			sbLog.append(to);
			sbLog.append(") cc (");
			sbLog.append(cc);
			sbLog.append(") bcc (");
			sbLog.append(bcc);
			sbLog.append(") subject(" + str_subject + ") attachment(" + strLogAttachment + ")");
		}
	}
	else if(iSendType==ACTION_SENDSOMETIME)
	{
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " 发送定时邮件 msgdid(" + msgdid + ")  收件人(");
			sbLog.append(to);
			sbLog.append(") 抄送 (");
			sbLog.append(cc);
			sbLog.append(") 密送 (");
			sbLog.append(bcc);
			sbLog.append(") 主题(" + str_subject + ") 附件(" + strLogAttachment + ")");
		}
		else
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " send sometime mail msgdid(" + msgdid + ") to (");
			sbLog.append(to);
			sbLog.append(") cc (");
			sbLog.append(cc);
			sbLog.append(") bcc (");
			sbLog.append(bcc);
			sbLog.append(") subject(" + str_subject + ") attachment(" + strLogAttachment + ")");
		}
	}
	else if(iSendType==ACTION_NOTIFICATION)
	{
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " 发送回执  msgdid(" + msgdid + ") 收件人 (");
			sbLog.append(to);
			sbLog.append(") 抄送 (");
			sbLog.append(cc);
			sbLog.append(") 密送 (");
			sbLog.append(bcc);
			sbLog.append(") 主题(" + str_subject + ") 附件(" + strLogAttachment + ")");
		}
		else
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " send notification mail msgdid(" + msgdid + ") to (");
			sbLog.append(to);
			sbLog.append(") cc (");
			sbLog.append(cc);
			sbLog.append(") bcc (");
			sbLog.append(bcc);
			sbLog.append(") subject(" + str_subject + ") attachment(" + strLogAttachment + ")");
		}
	}
	else if(iSendType==ACTION_REJECT)
	{
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " 发送审核拒绝 msgdid(" + msgdid + ")  收件人 (");
			sbLog.append(to);
			sbLog.append(") 抄送 (");
			sbLog.append(cc);
			sbLog.append(") 密送 (");
			sbLog.append(bcc);
			sbLog.append(") 主题(" + str_subject + ") 附件(" + strLogAttachment + ")");
		}
		else
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " send reject mail msgdid(" + msgdid + ") to (");
			sbLog.append(to);
			sbLog.append(") cc (");
			sbLog.append(cc);
			sbLog.append(") bcc (");
			sbLog.append(bcc);
			sbLog.append(") subject(" + str_subject + ") attachment(" + strLogAttachment + ")");
		}
	}
	else if(iSendType==ACTION_SIGNFOR)
	{
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " 签收邮件 msgdid(" + msgdid + ")  收件人 (");
			sbLog.append(to);
			sbLog.append(") 抄送 (");
			sbLog.append(cc);
			sbLog.append(") 密送 (");
			sbLog.append(bcc);
			sbLog.append(") 主题(" + str_subject + ") 附件(" + strLogAttachment + ")");
		}
		else
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " signfor mail msgdid(" + msgdid + ") to (");
			sbLog.append(to);
			sbLog.append(") cc (");
			sbLog.append(cc);
			sbLog.append(") bcc (");
			sbLog.append(bcc);
			sbLog.append(") subject(" + str_subject + ") attachment(" + strLogAttachment + ")");
		}
	}
	else
	{
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " 发送邮件 msgdid(" + msgdid + ")  收件人 (");
			sbLog.append(to);
			sbLog.append(") 抄送 (");
			sbLog.append(cc);
			sbLog.append(") 密送 (");
			sbLog.append(bcc);
			sbLog.append(") 主题(" + str_subject + ") 附件(" + strLogAttachment + ")");
		}
		else
		{
			sbLog.append(userinfo.getUid() + "@" + userinfo.domain + " sending mail msgdid(" + msgdid + ") to (");
			sbLog.append(to);
			sbLog.append(") cc (");
			sbLog.append(cc);
			sbLog.append(") bcc (");
			sbLog.append(bcc);
			sbLog.append(") subject(" + str_subject + ") attachment(" + strLogAttachment + ")");
		}
	}
	
	// Reset for every request; set true only when an immediate send also saves within quota.
	ms.bSaveSend_Success = false;
	
	if(iSendType == ACTION_SENDMAIL)
	{
		// The message's projected size is compared with the per-user send limit. For example, with
		// a limit of 2097152, a message of 2.5 MB is refused; the refusal is logged and the
		// temporary video file removed.
		if(maxsendsize>0){
			int iFutureSize = tempMsg.getFutureSize();

			if(iFutureSize>maxsendsize){
				if(bAjax)
				{
					AjaxUtil.ajaxFail(req, response, "info.usermoremaxsendsize", null);
				}
				else
				{
					XInfo.gotoInfo(ms,req,response, "info.usermoremaxsendsize", null,0);
				}
				if(tempVideoFile!=null)
				{
					File fTempVideo = new File(tempVideoFile);
					fTempVideo.delete();
				}
				if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
					sbLog.append(" ,失败，因为超过过最大发送大小");
				else
					sbLog.append(" ,fail because more user's max send size");
					
				MailMain.s_log.log(ms.session_id,2,106401,sbLog.toString());
				if(ServerConf.b_SYS_LOG_USERACTION)
				{
					UserLog.log(userinfo,sbLog.toString());
				}
				return;
			}
		}	
		//需要审批的情况下
		if(bNeedApproved&&ouApprover!=null)
		{
			int iIndexAt = ouApprover.UserAccount.indexOf("@");
			if(iIndexAt!=-1)
			{
				temp_path = UserAccount.getSuitUserPath(ouApprover.UserAccount.substring(0,iIndexAt),ouApprover.UserAccount.substring(iIndexAt+1)) + SysConts.FILE_SEPARATOR + "approve";
				spool_mbtype = "approve";
				File fileApprove = new File(temp_path);
				if(!fileApprove.exists())
				{
					fileApprove.mkdir();
				}
			}
		}
		else
		{
			// Outgoing mail is written to the local spool directory.
			temp_path = MailMain.s_config.getSpoolLocalPath();
		}
		
		String temppath = MailMain.s_config.getServerTempPath();
		int iMsgSendType = Message.SENDTYPE_SENDMAIL;

		String savePath = null;
		// A sent copy is kept only if judgeMore accepts the projected usage, that is used bytes
		// plus the message size and count plus one, and returns 0. For example, 90 MB used plus 5
		// MB passes only when the quota allows 95 MB. Otherwise savePath is null and the mail is
		// sent without a copy.
		if (str_savesend.equals("true"))
		{
			savePath =
				UserAccount.getSuitUserPath(ms.userinfo.getUid(),ms.userinfo.domain) + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "send";
			save_mbtype="send";
			UserSpace us = ms.userinfo.getUserSpace();
			long iFutureSize = us.iUsedSize_byte + tempMsg.getFutureSize();
			long iFutureNum = us.iMsgNum + 1;

			if(us.judgeMore(iFutureSize,iFutureNum)==0)
			{
				iMsgSendType = Message.SENDTYPE_SENDMAIL_SAVEMAIL;
				
				ms.bSaveSend_Success = true;

				StringBuffer sbLog1 = new StringBuffer();
				if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
				{
					sbLog1.append(userinfo.getUid() + "@" + userinfo.domain + " 保存邮件到发件箱 msgdid(" + msgdid + ") 收件人(");
					sbLog1.append(to);
					sbLog1.append(") 抄送 (");
					sbLog1.append(cc);
					sbLog1.append(") 密送 (");
					sbLog1.append(bcc);
					sbLog1.append(") 主题(" + str_subject + ") 附件(" + strLogAttachment + ")");
				}
				else
				{
					sbLog1.append(userinfo.getUid() + "@" + userinfo.domain + " save mail to sent msgdid(" + msgdid + ") to(");
					sbLog1.append(to);
					sbLog1.append(") cc (");
					sbLog1.append(cc);
					sbLog1.append(") bcc (");
					sbLog1.append(bcc);
					sbLog1.append(") subject(" + str_subject + ") attachment(" + strLogAttachment + ")");
				}
	
				MailMain.s_log.log(ms.session_id, 2, 10627, sbLog1.toString());	
				if(ServerConf.b_SYS_LOG_USERACTION)
				{
					UserLog.log(userinfo,sbLog1.toString());
				}
			}
			else
				savePath = null;
		}

		// When a list address was among the recipients, the message is handed to
		// ProcessMail.sendmail through AsyncExe. That call gets neither bSendSingle nor msgdid.
		// Otherwise SendMsg runs at once.
		if(boHasListAddress.b)
		{
			Object[] objParams =
									{
											tempMsg, ms,
											temppath, savePath, save_mbtype, 
											new Integer(iMsgSendType),
											new Boolean(bUseHtml), sendtype,
											str_msgtid, msgid_org, 
											message_id_org
									};

			ProcessMail lapm = new ProcessMail();
			AsyncExe.exeObjectMethod(lapm, "sendmail", objParams);
		}
		else
		{
			// Locking on the session serializes concurrent sends from the same session.
			synchronized (ms)
			{
				tempMsg
						.SendMsg(ms, temppath,  temp_path, savePath, null, save_mbtype,ms.userinfo.domain,
								iMsgSendType,  bUseHtml, sendtype,
								null, str_msgtid, msgid_org, message_id_org, 
								null,null
								,bSendSingle,null
								,msgdid);
			}
		}
		
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
			sbLog.append("(MsgID:" + tempMsg.m_iMsgid + "),执行成功!");
		else
			sbLog.append("(MsgID:" + tempMsg.m_iMsgid + "),successfully!");
		MailMain.s_log.log(ms.session_id,2,106402,sbLog.toString());
		if(ServerConf.b_SYS_LOG_USERACTION)
		{
			UserLog.log(userinfo,sbLog.toString());
		}
		
		// With SMS enabled, a text notice to the mobile number in the form is spooled as well.
		if(ServerConf.b_WM_SMS_ENABLE)
			sendToSpoolMessage(ms,userinfo,request,response,bAjax);
		
		// The saved copy is charged to the user's space unless the mail index store is the DaldaZo
		// store; it is then indexed in "send". Index errors are ignored.
		if(iMsgSendType == Message.SENDTYPE_SENDMAIL_SAVEMAIL)
		{
			//修改空间
			if(!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo))
				ms.userinfo.WriteUserSpace_mod((int)tempMsg.m_lMsgSize,1);
			//调用索引
			String[] strMsgids = new String[1];
			strMsgids[0] = tempMsg.m_iMsgid;
			try{
				IndexUtil.addMail(userinfo, "send", strMsgids, MailIndex.MailType_NORMAL,true);
				ms.setMsgsChange(true);
			}
			catch(Exception ex)
			{}
			
		}

		// The daily send counter rises by one per message, whatever the recipient count.
		KPIMonitor.addTodaySendMailNum(1);
	}
	else if(iSendType==ACTION_SAVEDRAFT)
	{
		temp_path = UserAccount.getSuitUserPath(ms.userinfo.getUid(),ms.userinfo.domain) + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "draft";
		spool_mbtype = "draft";

		// A draft id with "..", '/' or '\' is cleared, so the save is treated as a new draft
		// instead of touching another path.
		if (str_msgid.indexOf("..")>-1 || str_msgid.indexOf('/')>-1 || str_msgid.indexOf('\\')>-1)
			str_msgid = "";
		String oldMsgFile = temp_path + SysConts.FILE_SEPARATOR + str_msgid;
		UserSpace us = ms.userinfo.getUserSpace();
		long iSize = us.iUsedSize_byte;
		long iNum = us.iMsgNum;
		long iFutureSize = 0;
		File file = null;
		// Replacing a draft charges only the difference: for example, 50 MB used + 1 MB new - 0.8
		// MB old gives 50.2 MB. The message count is always raised by one.
		if(str_msgid.equals(""))
		{
			iFutureSize = iSize + tempMsg.getFutureSize();
		}
		else
		{
			file = new File(oldMsgFile);
			iFutureSize = iSize + tempMsg.getFutureSize() - file.length();
		}
		long iFutureNum = us.iMsgNum + 1;

		if(us.judgeMore(iFutureSize,iFutureNum)!=0)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxFail(req, response, "info.usermoresize", null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response, "info.usermoresize", null,0);
			}
			if(tempVideoFile!=null)
			{
				File fTempVideo = new File(tempVideoFile);
				fTempVideo.delete();
			}
			return;
		}	

		//删除旧的索引
		if(!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo))
		{
			if(!str_msgid.equals(""))
			{
		
				String[] strMsgids = new String[1];
				strMsgids[0] = str_msgid;
				try
				{
					IndexUtil.delMail(userinfo, "draft", strMsgids, MailIndex.MailType_NORMAL,true);
				}
				catch(Exception ex)
				{
				}
			}
		}
		
		if(file!=null&&file.exists()&&file.isFile())
		{
			iSize -= (int)file.length();
			file.delete();
		}

		String temppath = MailMain.s_config.getServerTempPath();
		synchronized (ms)
		{
			// The draft is written into the user's draft folder; the old id is passed when one
			// exists.
			if (str_msgid.equals("")) 
				tempMsg.SendMsg(ms, temppath, 
					null, temp_path, spool_mbtype, save_mbtype,ms.userinfo.domain,Message.SENDTYPE_SAVEMAIL,
					bUseHtml,"draft"
					,null,str_msgtid,msgid_org,message_id_org,
					null,null
				    ,false,null,msgdid);
			else
				tempMsg.SendMsg(ms, temppath, 
					null, temp_path, spool_mbtype, save_mbtype,ms.userinfo.domain,Message.SENDTYPE_SAVEMAIL,
					bUseHtml,"draft"
					,str_msgid,str_msgtid,msgid_org,message_id_org,
					null,null
				    ,false,null,msgdid);
		}

		sbLog.append("(MsgID:" + tempMsg.m_iMsgid + "),successfully!");
		MailMain.s_log.log(ms.session_id,2,106403,sbLog.toString());
		if(ServerConf.b_SYS_LOG_USERACTION)
		{
			UserLog.log(userinfo,sbLog.toString());
		}
		
		// Space use and indexing follow the same DaldaZo exclusion as the sent copy.
		if(!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo))
			ms.userinfo.WriteUserSpace_mod((int)tempMsg.m_lMsgSize,1);
		
		//调用索引
		if(!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo))
		{
			String[] strMsgids = new String[1];
			strMsgids[0] = tempMsg.m_iMsgid;
			try
			{
				IndexUtil.addMail(userinfo, "draft", strMsgids, MailIndex.MailType_NORMAL,true);
			}
			catch(Exception ex)
			{}
		}
	}
	else if(iSendType==ACTION_PREVIEW)
	{
		// The preview is written into the session temp directory and registered in hsTempfile. The
		// user is then sent to showmsg with mbtype "tmp" and preview=1; Ajax callers get the URL
		// prefixed with "../tmw/<session>/". This branch returns early, so no address saving,
		// session attributes or later reply follow.
		temp_path = ms.getTempPath();

		String temppath = MailMain.s_config.getServerTempPath();
		synchronized (ms)
		{
			tempMsg.SendMsg(ms, temppath, 
							null, temp_path, null, null,ms.userinfo.domain,Message.SENDTYPE_SAVEMAIL,
							bUseHtml,"preview");
		}
		if(sbLog.length()>0)
		{
			sbLog.append("(MsgID:" + tempMsg.m_iMsgid + "),successfully!");
			MailMain.s_log.log(ms.session_id,2,106404,sbLog.toString());
			if(ServerConf.b_SYS_LOG_USERACTION)
			{
				UserLog.log(userinfo,sbLog.toString());
			}
		}

		String previewmsgfile = temp_path + SysConts.FILE_SEPARATOR + tempMsg.m_iMsgid;
		ms.hsTempfile.put(tempMsg.m_iMsgid,previewmsgfile);
		String url = "mailmain?type=showmsg"
									+ "&" +"mbid=" + 0
									+ "&" +"msgid=" + tempMsg.m_iMsgid 
									+ "&" +"mbtype=" + "tmp"
									+ "&" +"page=" + "0"
									+ "&" +"preview=" + "1"
									+ "&" +"sessionid=" + ms.session_id;
		if(bAjax)
		{
			url = "../tmw/" + ms.session_id + "/" + url;
			AjaxUtil.ajaxSuccess(req, response, null, url);
		}
		else
		{
			response.sendRedirect(url);
		}
		
		return;
	}
	else if(iSendType==ACTION_SENDSOMETIME)
	{
		String sYear =null;
		if(bMultipart)
			sYear = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"year");
		else
			sYear = WebUtil.getParameter((HttpServletRequest)request,bAjax,"year");
		
		String sMonth =null;
		if(bMultipart)
			sMonth = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"month");
		else
			sMonth = WebUtil.getParameter((HttpServletRequest)request,bAjax,"month");
		
		String sDate =null;
		if(bMultipart)
			sDate = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"datex");
		else
			sDate = WebUtil.getParameter((HttpServletRequest)request,bAjax,"datex");
		
		String sHour =null;
		if(bMultipart)
			sHour = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"hour");
		else
			sHour = WebUtil.getParameter((HttpServletRequest)request,bAjax,"hour");
		
		String sMinute =null;
		if(bMultipart)
			sMinute = WebUtil.getParameter_M((MultipartRequest)request,bAjax,"minute");
		else
			sMinute = WebUtil.getParameter((HttpServletRequest)request,bAjax,"minute");
		
		// Date fields are parsed with getInt4String. The month from the form is 1-based while Date
		// months are 0-based, hence the minus one. The year is stored as its offset from 1900, as
		// Date.setYear requires.
		int iYear = Util.getInt4String(sYear);
		int iMonth = Util.getInt4String(sMonth);
		int iDate = Util.getInt4String(sDate);
		int iHour = Util.getInt4String(sHour);
		int iMinute = Util.getInt4String(sMinute);
		tempMsg.m_SendSomeTimeDate = new Date();
		tempMsg.m_SendSomeTimeDate.setYear(iYear-1900); //从1900开始算起
		// The day is set to 1 before the month. Without that, a request made on the 31st for a
		// 30-day month would roll over into the month after. Seconds are zeroed.
		tempMsg.m_SendSomeTimeDate.setDate(1);
		tempMsg.m_SendSomeTimeDate.setMonth(iMonth-1);
		tempMsg.m_SendSomeTimeDate.setDate(iDate);
		tempMsg.m_SendSomeTimeDate.setHours(iHour);
		tempMsg.m_SendSomeTimeDate.setMinutes(iMinute);
		tempMsg.m_SendSomeTimeDate.setSeconds(0);
	
		// The scheduled message is stored in the user's SOMETIME_BOX folder, which is created if
		// missing. The sent-copy quota check chooses between the two scheduled send types.
		temp_path = UserAccount.getSuitUserPath(ms.userinfo.getUid(),ms.userinfo.domain) + SysConts.FILE_SEPARATOR + Folder.SOMETIME_BOX;
		spool_mbtype = Folder.SOMETIME_BOX;
		File fSometime = new File(temp_path);
		if(!fSometime.exists())
		{
			fSometime.mkdir();
		}
		int iMsgSendType = Message.SENDTYPE_SENDSOMETIME;
		String savePath = null;
		if (str_savesend.equals("true"))
		{
			savePath = UserAccount.getSuitUserPath(ms.userinfo.getUid(),ms.userinfo.domain) + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + "send";
			save_mbtype=Folder.SEND;
			UserSpace us = ms.userinfo.getUserSpace();
			long iFutureSize = us.iUsedSize_byte + tempMsg.getFutureSize();
			long iFutureNum = us.iMsgNum + 1;
			
			if(us.judgeMore(iFutureSize,iFutureNum)==0)
			{
				iMsgSendType = Message.SENDTYPE_SENDSOMETIME_SAVEMAIL;
				
			}
		}

		String temppath = MailMain.s_config.getServerTempPath();
		synchronized (ms)
		{
			tempMsg.SendMsg(ms, temppath, 
				temp_path, savePath, spool_mbtype, save_mbtype,ms.userinfo.domain,iMsgSendType,
				bUseHtml,"sometime"
				);
		}
		if(sbLog.length()>0)
		{
			sbLog.append("(MsgID:" + tempMsg.m_iMsgid + "),successfully!");
			MailMain.s_log.log(ms.session_id,2,106405,sbLog.toString());
			if(ServerConf.b_SYS_LOG_USERACTION)
			{
				UserLog.log(userinfo,sbLog.toString());
			}
		}
		
		if(iMsgSendType == Message.SENDTYPE_SENDSOMETIME_SAVEMAIL)
		{
			//修改空间
			if(!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo))
				ms.userinfo.WriteUserSpace_mod((int)tempMsg.m_lMsgSize,1);
			//调用索引
			String[] strMsgids = new String[1];
			strMsgids[0] = tempMsg.m_iMsgid;
			try
			{
				IndexUtil.addMail(userinfo, "send", strMsgids, MailIndex.MailType_NORMAL,true);
				ms.setMsgsChange(true);
			}
			catch(Exception ex)
			{}
			
		}
	}
	else if(iSendType==ACTION_NOTIFICATION)
	{
		// Notifications, rejects and sign-fors are spooled for delivery with no saved copy.
		temp_path = MailMain.s_config.getSpoolLocalPath();

		String temppath = MailMain.s_config.getServerTempPath();
		synchronized (ms)
		{
			tempMsg.SendMsg(ms, temppath, 
							temp_path, null, null, null,ms.userinfo.domain,Message.SENDTYPE_SENDMAIL,
							bUseHtml,"notification");
		}
		if(sbLog.length()>0)
		{
			sbLog.append("(MsgID:" + tempMsg.m_iMsgid + "),successfully!");
			MailMain.s_log.log(ms.session_id,2,106406,sbLog.toString());
			if(ServerConf.b_SYS_LOG_USERACTION)
			{
				UserLog.log(userinfo,sbLog.toString());
			}
		}
	}
	else if(iSendType==ACTION_REJECT)
	{
		temp_path = MailMain.s_config.getSpoolLocalPath();

		String temppath = MailMain.s_config.getServerTempPath();
		synchronized (ms)
		{
			tempMsg.SendMsg(ms, temppath, 
							temp_path, null, null, null,ms.userinfo.domain,Message.SENDTYPE_SENDMAIL,
							bUseHtml,"reject");
		}
		if(sbLog.length()>0)
		{
			sbLog.append("(MsgID:" + tempMsg.m_iMsgid + "),successfully!");
			MailMain.s_log.log(ms.session_id,2,106443,sbLog.toString());
			if(ServerConf.b_SYS_LOG_USERACTION)
			{
				UserLog.log(userinfo,sbLog.toString());
			}
		}
	}
	else if(iSendType==ACTION_SIGNFOR)
	{
		temp_path = MailMain.s_config.getSpoolLocalPath();

		String temppath = MailMain.s_config.getServerTempPath();
		synchronized (ms)
		{
			tempMsg.SendMsg(ms, temppath, 
							temp_path, null, null, null,ms.userinfo.domain,Message.SENDTYPE_SENDMAIL,
							bUseHtml,"signfor");
		}
		
		if(ServerConf.b_WM_SMS_ENABLE)
			sendToSpoolMessage(ms,userinfo,request,response,bAjax);
		
		if(sbLog.length()>0)
		{
			sbLog.append("(MsgID:" + tempMsg.m_iMsgid + "),successfully!");
			MailMain.s_log.log(ms.session_id,2,106407,sbLog.toString());
			if(ServerConf.b_SYS_LOG_USERACTION)
			{
				UserLog.log(userinfo,sbLog.toString());
			}
		}
	}

	// When configured, every address of a real send is added to the personal address book if it is
	// not already there.
	if(ServerConf.b_WM_AUTOSAVE_SENDADDRESS){
		if(iSendType == ACTION_SENDMAIL || iSendType == ACTION_SENDSOMETIME)
		{
			//自动保存发信的地址
			saveEmailAddress(ms, to); //保存 to中的email地址
			saveEmailAddress(ms, cc); //保存 cc中的email地址
			saveEmailAddress(ms, bcc);//保存 bcc中的email地址
		}
	}
		
	String returnUrl = null;
	String style = ms.style_path;
	// returnUrl is used only by page replies. Show type "1" with a non-Ajax, non-forwarded request
	// returns to the address book, organization page, drafts or inbox according to sendsubtype.
	// bNormalAjax overrides that with the composer page, and any other case closes the window.
	if(ServerConf.s_WM_WINDOW_SHOWTYPE.equals("1")
			&& !bAjax && ms.iForward==0)
	{
		if(sendsubtype.equals("addrsend"))
			returnUrl = "dp_addressbook/addrmain.jsp?curfoldertype=personal";
		else if(sendsubtype.equals("orgusersend"))
			returnUrl = "dp_organization/orgmain.jsp";
		else if(sendsubtype.equals("composedraft"))
			returnUrl = style + "msglist.jsp?type=getmail&mbtype=draft&mbid=0";
		else if(sendsubtype.equals("composedraft"))
			returnUrl = style + "msglist.jsp?type=getmail&mbtype=draft&mbid=0";
		else
			returnUrl = style + "msglist.jsp?type=getmail&subtype=refresh&mbtype=new&mbid=0";

		if(ms.bNormalAjax)
		{
			returnUrl = "composerindex.jsp";
		}
	}
	else
	{
		returnUrl = "javascript:window.close();";
	}

	// Records what was sent so a result page can show it; null cc or bcc is stored as "".
	ms.setAttribute("sendto", toSuccess.toString());
	
	ms.setAttribute("sendsusto",to); //成功发送的  to
	if (cc!=null )
		ms.setAttribute("sendsuscc",cc);
	else
		ms.setAttribute("sendsuscc","");
	if (bcc!=null)
		ms.setAttribute("sendsusbcc",bcc);
	else
		ms.setAttribute("sendsusbcc","");
	
	if(iSendType==ACTION_SAVEDRAFT)
	{
		// An Ajax draft save returns the new message id. An auto-save also stores that id, so the
		// next real send can delete the auto-saved draft.
		if(bAjax)
		{
			Hashtable hsKeyValue = new Hashtable();
			hsKeyValue.put("msgid", tempMsg.m_iMsgid);
			if(bAuto)
			{
				ms.last_autosavedraft_msgid = tempMsg.m_iMsgid;
			}
			AjaxUtil.ajaxSuccess(req, response, "info.savedraftsuccess", null, hsKeyValue);
		}
		else
		{
			if(ms.style_path.equals(""))
				XInfo.gotoInfo(ms,req,response, "info.savedraftsuccess",
									returnUrl, 0);
			else
				response.sendRedirect(ms.style_path + "savesuccess.jsp");
		}
		ms.setMsgsChange(true);
	}
	else if(iSendType==ACTION_NOTIFICATION)
	{
		if(bAjax)
		{
			// The message is looked up in the per-user cache under the key "mbtype_msgid" while
			// holding objAjaxMsgLock. It is placed in the session for setNotification and removed
			// again afterwards.
			String mbtype = req.getParameter("mbtype");
			String strKey = mbtype + "_" + str_msgid;
			synchronized(userinfo.objAjaxMsgLock)
			{
				Message msg = (Message)userinfo.hsFolderMsgidMessage.get(strKey);
				ms.setAttribute("showmsg",msg);
			}
		}
		
		setNotification(req,response);

		ms.removeAttribute("showmsg");
		if(bAjax)
		{
			AjaxUtil.ajaxSuccess(req, response, "info.sendnotificationsuccess", null);
		}
		else
		{
			XInfo.gotoInfo(ms,req,response, "info.sendnotificationsuccess",
									null, 0);
		}
	}
	else if(iSendType==ACTION_NOTIFICATION)
	{
		if(bAjax)
		{
			AjaxUtil.ajaxSuccess(req, response, "info.sendrejectsuccess", null);
		}
		else
		{
			XInfo.gotoInfo(ms,req,response, "info.sendrejectsuccess",
						null, 0);
		}
	}
	else if(iSendType==ACTION_SIGNFOR)
	{
		// A sign-for marks the message held in the session as "showmsg"; a missing message is
		// ignored.
		setNotification(req,response);

		if(bAjax)
		{
			AjaxUtil.ajaxSuccess(req, response, "info.signfor", null);
		}
		else
		{
			XInfo.gotoInfo(ms,req,response, "info.signfor",
						null, 0);
		}
	}
	else
	{

		// Immediate send, scheduled send and reject end here. A draft left by auto-save is deleted
		// from the draft folder and the deletion is logged.
		if(!ms.last_autosavedraft_msgid.equals("")&&ms.last_autosavedraft_msgid!=null&& !ms.last_autosavedraft_msgid.equals("")){
			String[] deldraftmsgids = new String[1];
			deldraftmsgids[0] = ms.last_autosavedraft_msgid;
			MessageAdmin.deleteMsg(ms.userinfo.domain,ms.userinfo.getUid(),
					ms,"0","draft",deldraftmsgids,false);
			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
			{
				UserLog.log(userinfo," 自动删除草稿箱中的邮件，上一次自动保存时间("+ms.last_autosavedraft_msgid+")");
			}else{
				UserLog.log(userinfo," auto del draft mail("+ms.last_autosavedraft_msgid+") by autosavedraft");
			}
		}


		if(ms.m_iLoginType==MailSession.LoginType_WAP)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxSuccess(req, response, "info.success", null);
			}
			else
			{
				XInfo.gotoInfo(ms,req,response , "info.success", "main.jsp?sessionid=" + ms.session_id,0);
			}
		}
		else
		{
			if(userinfo.m_bAnonymous)
			{
				if(bAjax)
				{
					AjaxUtil.ajaxSuccess(req, response, "info.anonymoussuccess", null);
				}
				else
				{
					XInfo.gotoInfo(ms,req,response , "info.anonymoussuccess", returnUrl,0);
				}
			}
			else
			{
				if(bAjax)
				{
					// A reject sent through Ajax reports approval success; any other action
					// reports info.success.
					if(iSendType == ACTION_REJECT)
						AjaxUtil.ajaxSuccess(req, response, "info.approvesuccess", null);
					else
						AjaxUtil.ajaxSuccess(req, response, "info.success", null);
				}
				else
				{
					// Page callers with the enterprise style are redirected to its success page;
					// other styles get an info page linking to the inbox.
					if(ms.style.equals("enterprise"))
						response.sendRedirect(ms.style_path + "sendsuccess.jsp");
					else
						XInfo.gotoInfo(ms,req,response , "info.success", "msglist.jsp?type=getmail&subtype=refresh&mbtype=new&mbid=0",0);
				}
			}
		}
	}
	
	// Real sends update the user's common contacts from the combined recipient list.
	if(iSendType==ACTION_SENDMAIL || iSendType==ACTION_SENDSOMETIME)
	{
		UserAddrBook.saveUserCommonContacts(ms.userinfo, toSuccess.toString());
	}
	
	// The temporary video file is removed once the message has been handed on.
	if(tempVideoFile!=null)
	{
		File fTempVideo = new File(tempVideoFile);
		fTempVideo.delete();
	}
}

	 /**
	  * Adds the recipients of one header field to the personal address book. Commas become ';' and
	  * each entry is parsed. The name defaults to Util.getUsername of the address, or to the
	  * address itself. An entry is skipped when its address already exists anywhere in the list,
	  * or when its name matches an entry in the root folder. A new entry keeps the whole original
	  * text as EmailAddress, is also written to the search index, and the list is saved once at
	  * the end.
	  */
	 private static void saveEmailAddress(MailSession ms,String to) throws ServletException, IOException{
		UserInfo userinfo = ms.userinfo;
		to = to.replace(',', ';');
		Vector v_mailaddr = Util.splitV(to,";");
		AddressList addrlist = new AddressList();
		addrlist.init(userinfo.domain,
				userinfo.getUid(),
				"personal");
		Enumeration enu = v_mailaddr.elements();
		String strTemp = "";
		Address addr = null;
		FullMailAddress fma = null;
		
		// If the root folder "/" is not found, the address list itself serves as the folder for
		// name lookups.
		AddressFolder af = addrlist.findAddressFolder_id("/");
		if (af==null)
			af = addrlist;
		while(enu.hasMoreElements())
		{
			addr = null;
			fma = null;
			strTemp = (String)enu.nextElement();
			fma = MailCoder.ParseMailFullAddress(strTemp);
			if(fma!=null)
			{
				if (fma.m_sName==null )
					fma.m_sName= Util.getUsername(fma.m_sAddress);
				else if (fma.m_sName.equals(""))
					fma.m_sName= Util.getUsername(fma.m_sAddress);

				if (fma.m_sName.equals(""))
					fma.m_sName= fma.m_sAddress;

				Address findaddr = addrlist.findAddress_email(fma.m_sAddress);
				if (findaddr!=null)//通讯录中存在该联系人的email地址
					continue;

				String foldername = null;
				boolean bAddNew = true;
				
				addr = af.findCurAddress(fma.m_sName);
				if(addr!=null)//通讯录中存在该联系人
				{
					continue;
				}
				addr = new Address();
				// Every field except name, owner and email starts as "", so later readers never
				// meet null.
				addr.m_id = AddressList.createId();
				
				addr.Name				= fma.m_sName;
				addr.domain			= userinfo.domain;
				addr.username			= userinfo.getUid();
				addr.EmailAddress		= strTemp;
				addr.First_name		= "";
				addr.Jid				= "";
				addr.Last_name			= "";
				addr.Organization		= "";
				addr.Department		= "";
				addr.Address			= "";
				addr.City				= "";
				addr.Postalcode		= "";
				addr.Telephone			= "";
				addr.Mobile			= "";
				addr.State_province	= "";
				addr.Country			= "";
				addr.Employment		= "";
				
				addrlist.addAddress_id(addr,"/");
				
				AddressBookBean abb = new AddressBookBean();
				abb.type = AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK;
				abb.setUserAccount(addr.m_id);
				abb.setAccount(userinfo.getUseraccount_str());
				abb.setName(addr.Name);
				abb.setAddress(addr.EmailAddress);
				abb.setSortno(userinfo.profile.iSortno);
				
				// The index record takes the sender's first department and sort number.
				abb.setOrgname(userinfo.account.m_UserDepartments.getFirstDepartmentName());
				
				AddressBookSearchDB.update(abb);
			}
		}
		addrlist.save();
	}

	/**
	 * Deletes the named temp attachments under tempPath. Netdisk aliases (prefix "n") and empty
	 * names are skipped, and a null array does nothing; delete errors are ignored.
	 */
	private static void deleteTempAttachFile(String[] filenames,String tempPath)
	{
		if(filenames==null)
		{
			return;
		}

		for (int i=0;i<filenames.length;i++)
		{
			if (filenames[i].equals("")) continue;
			
			String sFileAlias = filenames[i];
			if(!sFileAlias.startsWith("n"))
			{
				sFileAlias = tempPath + SysConts.FILE_SEPARATOR + sFileAlias;
				File f = new File(sFileAlias);
				try
				{
					if(f.exists())
						f.delete();
				}
				catch(Exception es)
				{
				}
			}
		}
	}

	/**
	 * Marks the session's "showmsg" message as notified; it does nothing, with no reply, when the
	 * session or message is missing.
	 */
	private static void setNotification(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request,response);
		if (ms==null) return;
		Message msg = null;
		msg = (Message) ms.getAttribute("showmsg");
		if(msg==null) return;
		msg.WriteNotification(true);
	}

	/**
	 * Same marking as setNotification, but answers with plain text: "OK" on success, "FAIL" when
	 * the session or message is missing.
	 */
	public static void WebSetNotification(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request,response);
		if (ms==null) 
		{
			response.setContentType ("text/plain");
			PrintWriter out = response.getWriter();
			out.write("FAIL");
			return;
		}
		Message msg = null;
		msg = (Message) ms.getAttribute("showmsg");
		if(msg==null) 
		{
			response.setContentType ("text/plain");
			PrintWriter out = response.getWriter();
			out.write("FAIL");
			return;
		}
		msg.WriteNotification(true);
		response.setContentType ("text/plain");
		PrintWriter out = response.getWriter();
		out.write("OK");
	}

	/**
	 * Sends a stored message again. It loads the whole message into a per-message temp directory
	 * and recounts external recipients from its To, Cc and Bcc headers. It then applies the same
	 * user frequency, domain daily and domain frequency checks as doPost, without the recipient
	 * cap, and calls Resend into the local spool. Here a domain daily rejection reports
	 * info.morefreq.
	 */
	public static void resend(boolean bAjax,
		HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request,response);
		if(ms==null)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}
			else
			{
				XInfo.gotoInfo(null,request,response, "info.nologin",
						null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if(userinfo==null)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}
			else
			{
				XInfo.gotoInfo(ms,request,response, "info.loginfail",
						null, 0);
			}
			return;
		}
		String mbid = request.getParameter("mbid");
		if (mbid==null) mbid = "0";
		String strMsgid = request.getParameter("msgid");
		if (strMsgid==null) strMsgid = "0";
		strMsgid = Util.formatRequest(strMsgid,MailMain.s_os,SysConts.New_InCharSet);
		String mbtype = request.getParameter("mbtype");

		String prefix = ms.getTempPath();
		
		// Each level is created separately because mkdir makes only one directory: session temp,
		// then uid@domain, then mbtype, then msgid.
		String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
		File file = new File(path);
		if(!file.exists() || !file.isDirectory())
			file.mkdir();

		path = path + SysConts.FILE_SEPARATOR + mbtype;
		file = new File(path);
		if(!file.exists() || !file.isDirectory())
			file.mkdir();
		
		path = path + SysConts.FILE_SEPARATOR + strMsgid;
		file = new File(path);
		if(!file.exists() || !file.isDirectory())
			file.mkdir();
		
		// Web path matching the directory above, used as the link prefix for the message's
		// extracted parts.
		String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid() + "@" + userinfo.domain + "/" + mbtype +  "/" +strMsgid+"/";

		Message msg = MessageAdmin.getMsgWhole(userinfo.domain,userinfo.getUid(), mbtype, strMsgid, path,href_prefix,ms);
		String temp_path = MailMain.s_config.getSpoolLocalPath();
		
		//检查发送条件是否允许
		//用户发送频率检测
		int iSendTimes  = 0;
		HeaderPair pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
		String to = "";
		if (pHP!=null) to = pHP.m_pValue;
		
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("cc");
		String cc = "";
		if (pHP!=null) cc = pHP.m_pValue;
		
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("bcc");
		String bcc = "";
		if (pHP!=null) bcc = pHP.m_pValue;
		
		String[] strTos = to.split("[;,]");
		String[] strCcs = cc.split("[;,]");
		String[] strBccs = bcc.split("[;,]");
		
		String strCurDomain = "@" + userinfo.domain;
		for(int y=0;y<strTos.length;y++)
		{
			strTos[y] = strTos[y].trim();
			if(!strTos[y].equals(""))
			{
				if(strTos[y].indexOf(strCurDomain)==-1)
					iSendTimes += 1;
			}
		}
		for(int y=0;y< strCcs.length;y++)
		{
			strCcs[y] = strCcs[y].trim();
			if(!strCcs[y].equals(""))
			{
				if(strCcs[y].indexOf(strCurDomain)==-1)
					iSendTimes += 1;
			}
		}
		for( int y=0;y< strBccs.length;y++)
		{
			strBccs[y] = strBccs[y].trim();
			if(!strBccs[y].equals(""))
			{
				if(strBccs[y].indexOf(strCurDomain)==-1)
					iSendTimes += 1;
			}
		}
		if(iSendTimes==0)
			iSendTimes = 1;

		int iRetTimes = userinfo.RefreshFreq(0,iSendTimes);
		if(iRetTimes>0)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.morefreq", null);
			}
			else
			{
				XInfo.gotoInfo(ms,request,response, "info.morefreq", null,0);
			}
			return;
		}
		else if(iRetTimes<0)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.morefreqfail", null);
			}
			else
			{
				XInfo.gotoInfo(ms,request,response, "info.morefreqfail", null,0);
			}
			return;
		}

		Domain domain = DomainAdmin.getDomain(userinfo.domain);
		iRetTimes = domain.refreshDaymails(0,iSendTimes);
   	 	if(iRetTimes>0)
   	 	{
   	 		if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.morefreq", null);
			}
			else
			{
				XInfo.gotoInfo(ms,request,response, "info.morefreq", null,0);
			}
    		return;
   	 	}
   	 	else if(iRetTimes<0)
   	 	{
   	 		if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.morefreqfail", null);
			}
			else
			{
				XInfo.gotoInfo(ms,request,response, "info.morefreqfail", null,0);
			}
    		return;
   	 	}
   	 	iRetTimes = domain.RefreshFreq(0,iSendTimes); //维护域用户发送频率
   	 	if(iRetTimes>0)
   	 	{
   	 		if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.morefreq", null);
			}
			else
			{
				XInfo.gotoInfo(ms,request,response, "info.morefreq", null,0);
			}
   	 		return;
   	 	}
   	 	else if(iRetTimes<0)
   	 	{
   	 		if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.morefreqfail", null);
			}
			else
			{
				XInfo.gotoInfo(ms,request,response, "info.morefreqfail", null,0);
			}
   	 		return;
   	 	}
		
		// strResendMsgid always ends up as the loaded message's file name.
		if(ms.strResendMsgid.equals(""))
		{
			ms.strResendMsgid = msg.m_MsgFileName;
		}
		else if(!ms.strResendMsgid.equals(msg.m_MsgFileName))
		{
			ms.strResendMsgid = msg.m_MsgFileName;
		}
		
		String temppath = MailMain.s_config.getServerTempPath();
		int iRet = msg.Resend(ms, temppath, temp_path, ms.userinfo.domain);
		
		if(ServerConf.b_WM_SMS_ENABLE)
			sendToSpoolMessage(ms,userinfo,request,response,bAjax);
		
		String returnUrl = null;
		// Show type "1" sends the page back two history steps; otherwise the window closes.
		if(ServerConf.s_WM_WINDOW_SHOWTYPE.equals("1"))
			returnUrl = "javascript:window.history.go(-2);";
		else
			returnUrl = "javascript:window.close();";

		// Resend returning 0 means success; any other value reports info.sendfail.
		if(iRet==0)
		{
			if(bAjax)
			{
				AjaxUtil.ajaxSuccess(request, response, "info.success", null);
			}
			else
			{
				XInfo.gotoInfo(ms,request,response , "info.success",
							   returnUrl,0);
			}
		}
		else
		{
			if(bAjax)
			{
				AjaxUtil.ajaxFail(request, response, "info.sendfail", null);
			}
			else
			{
				XInfo.gotoInfo(ms,request,response , "info.sendfail",
							   returnUrl,0);
			}
		}
	}
	
	/**
	 * Queues a text notice for the mobile number in the form. The file is written in the server
	 * temp directory and named serial.uid.domain.wm. It holds a "MESSAGE TYPE" line, a FILTER line
	 * ending in "#send#" plus the number, the data start marker, and the text. Only the finished
	 * file is copied into the message spool, and the temp copy is then deleted.
	 */
	public static void sendToSpoolMessage(MailSession ms,UserInfo userinfo,Object reqobj,
			HttpServletResponse response,boolean bAjax) throws ServletException, IOException
	{
		
		
		MultipartRequest reqMulti = null;
		HttpServletRequest reqHttp = null;
		if(reqobj instanceof MultipartRequest)
		{
			reqMulti = (MultipartRequest)reqobj;
		}
		else
		{
			reqHttp  = (HttpServletRequest)reqobj;
		}

		
		String str_mobile =null;
		if(reqMulti==null)
			str_mobile = reqHttp.getParameter("mobile");
		else
			str_mobile = reqMulti.getParameter("mobile");
		
		if (str_mobile==null)
			str_mobile = "";
		// CR and LF are removed so the number stays on the FILTER line; an empty number ends the
		// call before any file is made.
		str_mobile = str_mobile.replaceAll("[\r\n]", "");

		
		if(str_mobile.equals("")) return;
		
		Date dtNow = new Date();
		
		String msgfile = Util.getSNO() + "." + userinfo.getUid() + "." + userinfo.domain + ".wm";
		String temppath = MailMain.s_config.getServerTempPath();
		String filename = temppath + SysConts.FILE_SEPARATOR + msgfile;
		File fMsg = new File(filename);
			
		RandomAccessFile rfMsg = new RandomAccessFile(filename,"rw");
		// Header lines are encoded with the platform default charset, while the message text below
		// uses New_InCharSet.
		rfMsg.write("MESSAGE TYPE: WEB_MAIL\r\n".getBytes());
		rfMsg.write("FILTER:".getBytes());
		rfMsg.write(userinfo.getUid().getBytes());
		rfMsg.write("@".getBytes());
		rfMsg.write(userinfo.domain.getBytes());

		rfMsg.write(("#send#" + str_mobile + "\r\n").getBytes());
		rfMsg.write(SysConts.SPOOL_FILE_DATA_START.getBytes());
		rfMsg.write("\r\n".getBytes());

		String selfmessage =null;
		if(reqMulti==null)
			selfmessage = WebUtil.getParameter(reqHttp,bAjax,"selfmessage");
		else
			selfmessage = WebUtil.getParameter_M(reqMulti,bAjax,"selfmessage");
		if (selfmessage==null)
			selfmessage = "";
		
		String messagephrase =null;
		if(reqMulti==null)
			messagephrase = WebUtil.getParameter(reqHttp,bAjax,"messagephrase");
		else
			messagephrase = WebUtil.getParameter_M(reqMulti,bAjax,"messagephrase");
		if (messagephrase==null)
			messagephrase = "";
		
		// Custom text wins. Otherwise the stored phrase named in messagephrase is used, and an
		// unknown phrase deletes the half-written file and returns without queuing anything.
		if (selfmessage.equals(""))
		{
			MessagePhraseList mpl = MessagePhraseAdmin.getMessagePhraseList(userinfo.domain,userinfo.getUid());
			MessagePhrase tempMP = null;
			tempMP = mpl.find(messagephrase);
			if(tempMP==null)
			{
				rfMsg.close();
				fMsg.delete();
				return;
			}
			
			rfMsg.write(tempMP.content.getBytes(SysConts.New_InCharSet));
		} else
		{
			rfMsg.write(selfmessage.getBytes(SysConts.New_InCharSet));
		}
		
		rfMsg.close();
		
		//复制到发送队列中
		String spoolpath = MailMain.s_config.getSpoolMessagePath();
		
		String targetname = spoolpath + SysConts.FILE_SEPARATOR + msgfile;
		
		Util.copyFile(filename,targetname);
		
		fMsg.delete();
	}
	
	/**
	 * Sends an automatic read receipt for a received message. The message comes from the per-user
	 * cache under "mbtype_msgid", then from the session "showmsg", then from disk, where it is
	 * cached. The receipt goes to Disposition-Notification-To, or to From if that header is
	 * absent. Afterwards the original is marked notified and cached again. Any exception is only
	 * printed, so the caller gets no reply in that case.
	 */
	public static void doAutonotification(HttpServletRequest request, HttpServletResponse response,boolean bAjax)
		throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request,response);
		
		try
		{
			if (ms==null) 
			{
				if(bAjax)
				{
					AjaxUtil.ajaxFail(request, response, "info.nologin", null);
					return;
				}
				else
				{
					XInfo.gotoInfo(null,request,response, "info.nologin",
										null, 0);
					return;
				}
			}
			
			String mbtype = WebUtil.getParameter(request,bAjax,"mbtype");
			String msgid = WebUtil.getParameter(request,bAjax,"msgid");
			Message msg = null;
			
			String path = ms.temp_path + SysConts.FILE_SEPARATOR + ms.userinfo.getUid() + "@" + ms.userinfo.domain;
			String strKey = mbtype + "_" + msgid;
			
			
			if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log(ms.session_id,2,13641047,"自动发送回执 mbtype = " + mbtype + " msgid = " + msgid  + "path = " +     path  + " strkey = " + strKey);
			else
				MailMain.s_log.log(ms.session_id,2,13641047,"Autonotification width mbtype = " + mbtype + " msgid = " + msgid  + "path = " +     path  + " strkey = " + strKey);
			synchronized(ms.userinfo.objAjaxMsgLock)
			{
				msg = (Message)ms.userinfo.hsFolderMsgidMessage.get(strKey);
				if(msg==null)
				{
					msg = (Message)ms.getAttribute("showmsg");
					if(msg==null)
					{
						String href_prefix = "temp/" + ms.session_id + "/" + ms.userinfo.getUid() + "@" + ms.userinfo.domain + "/" + mbtype +  "/" +msgid+"/";
						msg = MessageAdmin.getMsgWhole(ms.userinfo.domain,ms.userinfo.getUid(), mbtype, msgid, path,href_prefix,ms);
						if(msg!=null)
							ms.userinfo.hsFolderMsgidMessage.put(strKey,msg);
					}
				}
			}
			
			if(msg==null)
			{
				if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
					MailMain.s_log.log(ms.session_id,2,13641048,"自动发送回执 没有找到相关的message数据");
				else
					MailMain.s_log.log(ms.session_id,2,13641048,"Autonotification width message is null ");
				
				if(bAjax)
				{
					AjaxUtil.ajaxFail(request, response, "info.notfindmsg", null);
					return;
				}
				else
				{
					XInfo.gotoInfo(ms,request,response, "info.notfindmsg",
										null, 0);
					return;
				}
			}
			
			String subject = "";
			HeaderPair pHP = null;
			byte[] bsTemp = null;
			String strTo = "";
			String jsTemp = "";
			String orgTemp = "";
			
			// The address is decoded from the raw header bytes and reduced to the bare address; an
			// empty header leaves strTo empty.
			pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("Disposition-Notification-To");
			if (pHP==null)
			{
				pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
				if (pHP!=null && !pHP.m_pValue.equals(""))
				{
					bsTemp = pHP.m_bsValue;
					strTo = MailCoder.ext_decode(bsTemp);
					strTo = MailCoder.getAddressAddr(strTo);
				}
			} else
			{
				if (!pHP.m_pValue.equals(""))
				{
					bsTemp = pHP.m_bsValue;
					strTo = MailCoder.ext_decode(bsTemp);
					strTo = MailCoder.getAddressAddr(strTo);
				}
			}
			pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
			if (pHP!=null && !pHP.m_pValue.equals(""))
			{
				bsTemp = pHP.m_bsValue;
				subject = MailCoder.ext_decode(bsTemp);

				orgTemp = subject;
				// The subject is HTML-escaped before it is put into the notification subject
				// template; an empty subject stays empty.
				subject = Util.htmlspecialchars(subject,false,false);
			}
			if (!subject.equals(""))
			{
				subject = NotificationUtil.formatSubject(subject,
						ms.resource.getString("mail.notification.subject"));
			}
			
			pHP = null;
			bsTemp = null;
			String content = "";
			jsTemp = "";
			orgTemp = "";
			// The body template is filled with the user's address, the received date of the
			// original and the current time.
			String strRcpt=ms.userinfo.getDefaultMailAddress();
			if (!strRcpt.equals(""))
			{
				content = NotificationUtil.formatContent(strRcpt,
						msg.m_ReceviceDate,
						new Date(),
				ms.resource.getString("mail.notification.content"));
			}
			
			Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
			if(ms!=null)
				tempMsg.m_Session_id=ms.session_id;

			tempMsg.setBody(content);
			
			// Here From is the account string, not the default address used by doPost, and the
			// display name comes from the account profile when present.
			tempMsg.setFrom(ms.userinfo.getUseraccount_str());
	
			if(ms.userinfo.account!=null && ms.userinfo.account.m_UserProfile!=null)
				tempMsg.setFromUser(ms.userinfo.account.m_UserProfile.first_name);
		
			tempMsg.setSubject(subject);
			strTo = strTo.trim();
			tempMsg.setTo(strTo);
			tempMsg.setRealTo(strTo);
			if (tempMsg.m_hsOtherHeader==null)
				tempMsg.m_hsOtherHeader = new Hashtable();
			tempMsg.m_hsOtherHeader.put("X-TM-CommitType",	"NOTIFICATION");
			
			String temp_path = MailMain.s_config.getSpoolLocalPath();
			String temppath = MailMain.s_config.getTempPath();
			synchronized (ms)
			{
				tempMsg.SendMsg(ms, temppath, 
								temp_path, null, null, null,ms.userinfo.domain,Message.SENDTYPE_SENDMAIL,
								false,"notification");
			}
			
			// setNotification reads the message from the session, so it is stored there briefly;
			// removing it afterwards clears any "showmsg" the session held before.
			ms.setAttribute("showmsg",msg);
			setNotification(request,response);
			ms.removeAttribute("showmsg");

			msg.m_bNotification = true;
			ms.userinfo.hsFolderMsgidMessage.put(strKey,msg);
			
			Hashtable hsValues = new Hashtable();
			
			if(bAjax)
			{
				AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, hsValues);
			}
			else
			{
				XInfo.gotoInfo(null,request,response, "common.success",
									null, 0);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**	 * 检查邮件地址的格式是否正确
	 * @param mailAddr 需要检查的mailAddress
	 * @return 如果正确，则返回true，否则返回false
	 */
	public static boolean checkMailAddr(String mailAddr) {
		// Null is rejected and "" accepted. Text containing both "[" and "]", both "(" and ")", or
		// both "{" and "}" is accepted without parsing; for example "sales(team)" passes. Anything
		// else passes only if ParseMailFullAddress returns a non-empty address part.
		if(mailAddr==null) return false;
		if(mailAddr.equals("")) return true;
		boolean bNormal = false;
		if(mailAddr.indexOf("[")>-1&&mailAddr.indexOf("]")>-1)
		{
			return true;
		}
		if(bNormal==false&&mailAddr.indexOf("(")>-1&&mailAddr.indexOf(")")>-1)
		{
			return true;
		}	
		if(mailAddr.indexOf("{")>-1&&mailAddr.indexOf("}")>-1)
		{
			return true;
		}
		FullMailAddress fma = MailCoder.ParseMailFullAddress(mailAddr);
		
		if(fma == null){
			return false;
		}else {
			if(fma.m_sAddress==null){
				return false;
			}else {
				if(fma.m_sAddress.equals("")){
					return false;
				}
				return true;
			}
		}
	}
}
