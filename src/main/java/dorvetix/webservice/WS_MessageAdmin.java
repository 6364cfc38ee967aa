/*
 * Serves a web-service request for one stored mail. getMessage first checks that the mailbox and
 * message id are single path names, then logs the user in through getSessionId, which checks the
 * domain, authenticates, and registers a new FLEX session. Using that session it builds a per-user
 * temp directory tree, loads the whole message into it, and copies the decoded From, To, Subject
 * and the raw Date into a MailMessage with the display text. It finally marks the mail read on the
 * message, in the index database and in the mail cache.
 */
package dorvetix.webservice;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import dorvetix.log.UserLog;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.util.LastAccess;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;
import dorvetix.web.UserInfo;

public class WS_MessageAdmin {
	
	public MailMessage getMessage(String userName, String password,
			String domain, String messageId, String mbtype){
		// Both values become directory names below, so they must be single path components before
		// anything touches the file system.
		if (!isPathComponent(mbtype) || !isPathComponent(messageId))
			throw new IllegalArgumentException("invalid mailbox or message id");
		// A fresh session is registered on every call; null means the domain, credentials or
		// account state was rejected.
		String session_id = getSessionId(userName,domain, password);
		if (session_id == null)
			return null;
		MailMessage mailMessage = new MailMessage();
		
		MailSession ms = MailMain.s_sessionadmin.getSession(session_id);
		String prefix = ms.temp_path;
        //临时文件路径
		String path = prefix + SysConts.FILE_SEPARATOR + ms.userinfo.getUid()
		+ "@" + ms.userinfo.domain;
		java.io.File file = new File(path);
		// mkdir creates only one level, so the user, mailbox and message directories are made in
		// this order, each parent before its child.
		if (!file.exists() || !file.isDirectory())
			file.mkdir();
		//邮箱路径
		path += (SysConts.FILE_SEPARATOR + mbtype);
		file = new File(path);
		if (!file.exists() || !file.isDirectory())
			file.mkdir();

		//具体邮件的路径
		path += (SysConts.FILE_SEPARATOR + messageId);
		file = new File(path);
		if (!file.exists() || !file.isDirectory())
			file.mkdir();
		// Web-relative prefix for links in the rendered message, built from the same user, mailbox
		// and message names as the directory path.
		String href_prefix = "temp" + "/" + ms.session_id + "/" + ms.userinfo.getUid()
		+ "@" + ms.userinfo.domain + "/" + mbtype + "/" + messageId + "/";

		Message msg = null;
			msg = MessageAdmin.getMsgWhole(ms.userinfo.domain, ms.userinfo
					.getUid(), mbtype, messageId, path, href_prefix, ms);
		if (msg == null)
			return null;
		
		HeaderPair pHP = null;
		byte[] bsTemp = null;

		String strFrom = "";
		String strTo ="";
		String strDate = "";
		String strSubject = "";
		
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
		// From, To and Subject may be MIME-encoded and go through MailCoder.ext_decode; Date is
		// copied as-is, and any missing or empty header stays "".
		if(pHP!=null&&!pHP.m_pValue.equals("")){
			bsTemp = pHP.m_pValue.getBytes();
			strFrom = MailCoder.ext_decode(bsTemp);
		}
		
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
		if(pHP!=null&&!pHP.m_pValue.equals("")){
			bsTemp = pHP.m_pValue.getBytes();
			strTo = MailCoder.ext_decode(bsTemp);
		}
		
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
		if(pHP!=null&&!pHP.m_pValue.equals("")){
			bsTemp = pHP.m_pValue.getBytes();
			strDate = new String(bsTemp);
		}
		pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
		if(pHP!=null&&!pHP.m_pValue.equals("")){
			bsTemp = pHP.m_pValue.getBytes();
			strSubject = MailCoder.ext_decode(bsTemp);
		}
		
		StringBuffer sbEncode = new StringBuffer();
		String strText = msg.GetShowMsg(null, 0, false, sbEncode,null);
		System.out.println("strText length:"+(strText == null ? 0 : strText.length()));
		Logger.getLogger("MailAdmin").log(Level.INFO,"Logger邮件内容长度："+(strText == null ? 0 : strText.length()));
		mailMessage.setFrom(strFrom);
		mailMessage.setTo(strTo);
		// An empty Date header leaves the date unset; otherwise the text is parsed by the
		// Date(String) constructor.
		if (!strDate.equals(""))
			mailMessage.setDate(new Date(strDate));
		mailMessage.setSubject(strSubject);
		mailMessage.setContent(strText);
		msg.setRead();
		
		String[] msgids = new String[1];
		msgids[0] =  messageId;
		//数据库和缓存中都设置为已读
		IndexUtil.setReadMail(ms.userinfo, mbtype, msgids, 0);
		for (int j = 0; j < msgids.length; j++) {
			MailIndex.setRead_CacheMailItem(ms.userinfo.getUid() + "@" + ms.userinfo.domain, mbtype, msgids[j]);
		}
		
		return mailMessage;
	}
	
	
	
	
	/**
	 * Accepts one plain file name: for example "inbox" passes, while "", "..", "a/b", "a\\b" or a
	 * name with a NUL byte fails, and the getName check rejects anything java.io.File would split
	 * differently.
	 */
	private static boolean isPathComponent(String name) {
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && name.indexOf('/') < 0
				&& name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& new File(name).getName().equals(name);
	}

	private String getSessionId(String username, String domainname, String password){
		// A name not found as a real domain is looked up as a virtual domain, and on a match login
		// continues under the real domain's name.
		Domain domain = DomainAdmin.getDomain(domainname);
		VirtualDomain vd = null;
		if (domain == null) {
			VirtualDomains vds = VirtualDomains.getVirtualDomains();
			vd = vds.findDomain(domainname);
			if (vd != null)
				domain = DomainAdmin.getDomain(vd.realname);
			if (domain != null)
				domainname = vd.realname;
		}

		// A domain that was found must have iState 1; when no domain is found at all,
		// authentication still runs with the given name.
		if (domain != null && domain.iState != 1)
			return null;

		UserInfo userinfo = null;
		userinfo = MailMain.s_auth.auth(username, password, domainname);

		if (userinfo == null)
			return null;

		// An account whose user module reports it expired is refused even with a correct password.
		if (userinfo.account != null && userinfo.account.m_UserModule != null
				&& userinfo.account.m_UserModule.isExpired()) {
			return null;
		}

		userinfo.m_VirtualDomain = vd;

		String cn = username + "@" + domainname;
		long l_time = System.currentTimeMillis();
		MailMain.s_auth.log(cn, l_time, "flex");
		String session_id = SessionAdmin.getXSessionID();

		// Any session already registered under the new id is removed first, so the new MailSession
		// replaces it.
		if (MailMain.s_sessionadmin.hasSession(session_id)) {
			MailMain.s_sessionadmin.removeSession(session_id);
		}
		MailSession ms = new MailSession(session_id, userinfo);
		ms.bAjax = false;
		ms.m_iLoginType = MailSession.LoginType_FLEX;
		ms.Remote_addr = "";
		ms.Header_user_agent = "FLEX";
		ms.checkAgentType();
		// The session is fixed to FLEX login type, no client address and GBK encoding, whatever
		// the caller is.
		ms.encoding = "GBK";
		MailMain.s_sessionadmin.register(session_id, ms);

		MailMain.s_log.log(session_id, 2, 7001, username + "@" + domainname
				+ "(flex) login success");
		if (ServerConf.b_SYS_LOG_USERACTION) {
			UserLog.log(userinfo, username + "@" + domainname
					+ "(flex) login success");
		}
		userinfo.ip = "";
		ms.m_Clientip = "";

		LastAccess.lastAccess(userinfo);
		ms.lLoginTime = System.currentTimeMillis();

		return ms.session_id;
	}
}
