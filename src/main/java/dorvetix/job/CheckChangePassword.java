/*
 * Sends change-password reminder mail and locks users whose password has gone unchanged. run walks
 * every maildir root and passes each domain folder to sendMail_Domain, which finds that domain
 * under each root and calls sendMail_User for every user entry. sendMail_User finds the root that
 * holds the user, builds the reminder from the "awokechangepwd" template or a built-in text, and
 * delivers it into the user's Maildir/new. It then records the notice. Separately, it locks the
 * account when the period-lock option is on and LastChangePassword reports the period check true.
 */
package dorvetix.job;

import java.io.File;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.maildir.MaildirEntry;
import dorvetix.mime.Message;
import dorvetix.util.CustomMessage;
import dorvetix.util.CustomMessageList;
import dorvetix.util.LastChangePassword;
import dorvetix.util.LastSendPasswordNotify;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.AuthFailControl;
import dorvetix.web.CustomMessageAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * <p>Description: 自动检查用户密码</p> 
 */
public class CheckChangePassword extends TrigerAction {
    /**
     * 构造函数
     */
    public CheckChangePassword() {
	super("CheckChangePassword", -1, -1, -1, 1, 1);
    }

    /** 
     * 运行触发的事件
     */
    public void run() {
		// Everything in run is inside this try; an exception is printed and ends the pass without
		// reaching the trigger framework.
		try {
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			    MailMain.s_log.log("0", 2, 1268,"开始检查用户密码。。。");
			} else {
				MailMain.s_log.log("0", 2, 1268,"starting to check user's password");
			}
			
			// When reminders are switched off, nothing is scanned and only the start and end
			// messages are logged.
			if(ServerConf.b_SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD)
			{
		        //遍历所有message目录的用户
				MaildirEntry [] mdes=MailMain.s_config.getMaildirEntrys();
				if(mdes==null)
					return;
				for(int u=0;u<mdes.length;++u)
				{
					String pathMaildir = mdes[u].m_Path;
					File fMaildir = new File(pathMaildir);
					if (!fMaildir.exists() || !fMaildir.isDirectory()) {
						return;
					}
					File[] fsTemp = fMaildir.listFiles();
					if ( fsTemp != null ) {
					    for (int i = 0; i < fsTemp.length; ++i) {
					    	// The folder named root, in any letter case, is skipped, as is any
					    	// entry that is not a directory.
					    	if(!fsTemp[i].getName().equalsIgnoreCase("root") && fsTemp[i].isDirectory() && !fsTemp[i].isFile())
					    	{	
					    		sendMail_Domain(fsTemp[i].getName());
					    	}
					    }
					}
				}
			}
			
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			    MailMain.s_log.log("0", 2, 1269,"成功检查用户密码");
			} else {
				MailMain.s_log.log("0", 2, 1269,"success to check user's password");
			} 
	    }
		catch(Exception e) {
			e.printStackTrace();
		}
    }  
    
    private void sendMail_Domain(String domainName) 
	{
		MaildirEntry [] mdes=MailMain.s_config.getMaildirEntrys();
		if(mdes==null)
			return;
		for(int u=0;u<mdes.length;++u)
		{
		    String pathDomain = mdes[u].m_Path + SysConts.FILE_SEPARATOR + domainName;
		    File fDomain = new File(pathDomain);
		    // A root without this domain is skipped and the remaining roots are still checked.
		    if (!fDomain.exists() || !fDomain.isDirectory()) {
		        continue;
		    }
		    File[] fsTemp = fDomain.listFiles();
		    if ( fsTemp != null ) {
		        for (int i = 0; i < fsTemp.length; ++i) {
		        	try
		        	{
		        		// Exceptions are swallowed per user so one failure does not stop the rest
		        		// of the domain.
		        		sendMail_User(domainName, fsTemp[i].getName());
		        	}
		        	catch(Exception e){        		
		        	}	
		        }
		    }
		}
	}
    
    private void sendMail_User(String m_domain,String username)
	{
		
		// Notices are delivered into the user's Maildir/new under the maildir holding the user.
		String mailRoot = MailMain.s_config.getFirstMaildir();
		// The first root containing domain/username as a directory wins, e.g. roots /m1 and /m2
		// with bob only under /m2 give /m2; if none match, getFirstMaildir is kept.
		MaildirEntry [] userMdes = MailMain.s_config.getMaildirEntrys();
		if (userMdes != null) {
			for (int u = 0; u < userMdes.length; ++u) {
				File fUser = new File(userMdes[u].m_Path + System.getProperty("file.separator")
						+ m_domain + System.getProperty("file.separator") + username);
				if (fUser.isDirectory()) {
					mailRoot = userMdes[u].m_Path;
					break;
				}
			}
		}
		// For bob in ex.com under /m2 this is /m2/ex.com/bob/Maildir/new.
		String mailSpool = mailRoot
							+ System.getProperty("file.separator")
							+ m_domain
							+ System.getProperty("file.separator") + username
							+ System.getProperty("file.separator") + "Maildir"
							+ System.getProperty("file.separator") + "new";
		
		// Zero or a negative value disables the reminder through the days > 0 test below.
		int days = ServerConf.i_SEC_AHEAD_AWOKE_CHANGEPWD_DAYS;
		//   获得所有自定义信息模板
		CustomMessageList cml=CustomMessageAdmin.getCustomMessageList();
		// A null result makes the built-in subject and text below be used.
		CustomMessage cm=cml.find("awokechangepwd");
		
		UserInfo userinfo=new UserInfo();
		userinfo.domain=m_domain;
		userinfo.setUid(username);
		String useraccount=username+"@"+m_domain;

		UserAccount ua = UserAccountAdmin.getUserAccount(useraccount);
		// All four conditions must hold; a missing account short-circuits before either history
		// check is made.
		if(ua !=null && days > 0 && LastChangePassword.isChangepwd(userinfo, days)
			&& LastSendPasswordNotify.isSendPasswordNotify(userinfo))
		{
			MailSession ms=new MailSession("0",userinfo);
			Message tempMsg=new Message(Message.MSG_SPOOLLOCAL);
			String tempSubject="";
			String tempContent="";
			if(cm!=null){
				tempSubject=cm.subject;
				tempSubject=Util.replace(tempSubject,"^username",username);
				tempSubject=Util.replace(tempSubject,"^domain",m_domain);
				tempContent=cm.content;
				tempContent=Util.replace(tempContent,"^username",username);
				tempContent=Util.replace(tempContent,"^domain",m_domain);
			}
			else
			{
				tempSubject  = "修改密码提醒";
				tempContent = "您应该修改密码了，系统为了安全稳定运行，如果用户长期不修改密码，系统会自动锁定用户!";
			}
			tempMsg.setBody(tempContent);
			// The sender is fixed as postmaster@root.
			tempMsg.setFrom("postmaster@root");
			tempMsg.setFromUser("postmaster");
			tempMsg.setSubject(tempSubject);
			tempMsg.setTo(username + '@' + m_domain);
			tempMsg.setRealTo(username + '@' + m_domain);
			// The user name plus the current milliseconds keeps each notice in its own temp
			// folder, e.g. changepwd_bob_ followed by the time.
			String temppath = MailMain.s_config.getTempPath() + System.getProperty("file.separator")
					+ "changepwd_" + username + "_" + System.currentTimeMillis();
			new File(temppath).mkdirs();
			tempMsg.SendMsg(ms, temppath, null, mailSpool, "new", null, m_domain, Message.SENDTYPE_SENDMAIL, true,"changepwdnotes");
			// The notice is recorded only after SendMsg returns, through the same class whose
			// check gates the send above.
			LastSendPasswordNotify.LastSendPasswordNotify(userinfo);
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log("0", 2, 1269,
								"成功发送修改密码提醒邮件给用户:"
										+ userinfo.getUseraccount_str());
							} else {
								MailMain.s_log.log("0", 2,
										1269,
										"success to send change passwordnotify to:"
												+ userinfo.getUseraccount_str());
							}
			
			// The temp folder used for this notice is removed after it is sent. A failure while
			// removing it is ignored.
			try{
				Util.deleteDir(new File(temppath));
			} catch(Exception fe){}
		}		
		//判断已过n天未修改密码，锁定用户
		if(ServerConf.b_SEC_PASSWORD_CHANGE_PERIOD_LOCK) 
		{
			if(LastChangePassword.isChangePwdInPeriod(userinfo))
			{
				// The lock is keyed by the full user@domain string.
				AuthFailControl.addLock(useraccount);
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_log.log("0", 2, 1269,
									"成功锁定用户:"
											+ useraccount);
								} else {
									MailMain.s_log.log("0", 2,
											1269,
											"success to lock user:"
													+ useraccount);
								}	
			}
		}
	}
}
