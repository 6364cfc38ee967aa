/*
 * Mails a quota warning from postmaster to each user under the configured maildir roots whose free
 * space is positive but no more than the configured threshold. run gates on the threshold and
 * calls checkAndSendAllUser, which walks root/domain/user directories, builds a UserInfo per user
 * and passes it to checkSendOneUser. That method compares free space with alertSize, fills the
 * quotaalert template or a default text, and sends the message. Failed accounts are logged
 * together at the end, and runWork triggers one immediate check.
 */
package dorvetix.job;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.tribes.util.Arrays;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.maildir.MaildirEntry;
import dorvetix.mime.Message;
import dorvetix.util.CustomMessage;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;
import dorvetix.web.CustomMessageAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

public class UserSpaceLowAlert extends TrigerAction {
	
	/**
	 * Warning threshold for remaining space. It is compared directly with iTotalSize minus
	 * iUsedSize, so it must use the same unit as those fields.
	 */
	private int alertSize;
	
	public UserSpaceLowAlert() {
		this.alertSize = TMConfig.getTMConfig().ALARM_MSGBOX_SIZE;
	}
	
	/** 直接执行一次容量警告检查 */
	public static void runWork() {
		// Each call uses a fresh instance, so the threshold is reread from configuration and
		// nothing is shared with the scheduled instance.
		new UserSpaceLowAlert().run();
	}
	
	public void run() {
		// A zero or negative threshold disables the check entirely, and nothing is logged.
		if( this.alertSize <= 0)	// -1跳过不处理
			return;
		boolean isChinese = (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE );
		if( isChinese )
			MailMain.s_log.log("0", 2, 15400, "开始检查用户容量警告提醒。。。");
		else
			MailMain.s_log.log("0", 2, 15400, "starting check all user space alert...");
		
		List<String> failList = this.checkAndSendAllUser();
		// null means the maildir layout was invalid; no user list is logged in that case.
		if( failList == null || !failList.isEmpty() ){
			if( isChinese )
				MailMain.s_log.log("0", 2, 15402, "以下用户检查发送容量警告提醒失败!" + (failList == null ? "" : Arrays.toString(failList.toArray())));
			else
				MailMain.s_log.log("0", 2, 15402, "check and send all user space alert fail by below user" + (failList == null ? "" : Arrays.toString(failList.toArray())));
		}else{
			if( isChinese )
				MailMain.s_log.log("0", 2, 15401, "成功检查发送容量警告提醒!" );
			else
				MailMain.s_log.log("0", 2, 15401, "check and send all user space alert success!" );
		}
		if( isChinese )
			MailMain.s_log.log("0", 2, 15403, "完成检查发送容量警告提醒!");
		else
			MailMain.s_log.log("0", 2, 15403, "check and send all user space alert finished!");
		
	}

	/**
	 * 检查并发送所有用户警告提醒
	 * @return 失败用户列表，格式userAccount；邮件目录无效时返回null
	 */
	private List<String> checkAndSendAllUser() {
        String username = ""; //用户名                                                                                                     
        String domain = ""; //域                                                                                                         
        List<String> failList = new ArrayList<String>();

        MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
 
        // With no configured maildir roots, the caller gets null and logs a failure without a user
        // list.
        if (mdes == null) {
            return null;
        }

        for ( int u=0; u<mdes.length; u++) {
	        String pathMaildir = mdes[u].m_Path; //获取路径  

            File fMaildir = new File(pathMaildir); //新建路径对象

            // An invalid root stops the whole scan with null, even if earlier roots were already
            // processed and their alerts sent.
            if( !fMaildir.exists() || !fMaildir.isDirectory() ) //路径不存在或不是目录                                                                                    
                return null;

            File[] fsTemp = fMaildir.listFiles(); //获取下一级目录下所有文件                                                                                                        

            // listFiles returns null on an I/O error or for a non-directory; that root is then
            // skipped.
            if( fsTemp==null )
                continue;

            for(int i=0; i<fsTemp.length; i++)
            {
                domain = fsTemp[i].getName(); //获取域名                                              

                if( domain.equals(".") || domain.equals("..") )
                    continue;

                // Each entry under a root is taken as a domain, and each entry under a domain as a
                // user name, whether it is a file or a directory.
                String sDomainPath = pathMaildir + SysConts.FILE_SEPARATOR + domain;

                File fDomain = new File(sDomainPath); //新建路径对象                                             

                File[] fsUsers = fDomain.listFiles(); //获取下一级目录下所有文件                                                                                                        

                if( fsUsers==null )
                    continue;

                for(int j=0; j<fsUsers.length; j++)
                {
                    username = fsUsers[j].getName();

                    if( username.equals(".") || username.equals("..") )
                        continue;
                    //执行发送Quota提示的操作                                                                    
                    try {
	                    UserInfo tempuserinfo = null;
	                    // Without an authenticator, the UserInfo is built by hand from the account
	                    // lookup of user@domain; otherwise the authenticator builds it.
	                    if (MailMain.s_auth == null) { //创建用户                                      
	                        tempuserinfo = new UserInfo();
	                        tempuserinfo.setUid(username);
	                        tempuserinfo.domain = domain;
	                        tempuserinfo.account = UserAccountAdmin.getUserAccount(username+"@"+domain);
	                    } else
	                        tempuserinfo = MailMain.s_auth.createUserInfo(username, domain);
	                    // A result of 1 and any exception both record user@domain and move on, so
	                    // one bad mailbox does not stop the scan. Other non-zero results are not
	                    // recorded.
	                    int iRt = this.checkSendOneUser(tempuserinfo);
	                    if( iRt == 1 ){	// 失败
	                        failList.add(username+"@"+domain);
	                    }
                    }catch (Exception e) {
						failList.add(username+"@"+domain);
                    }
                }
            }
        }
        return failList;
	}

	/**
	 * 检测一个用户容量是否低于警告阈值，发送告警邮件
	 * @param userInfo
	 * @return 0 成功(目标用户不再范围或者容量充足) 1 失败
	 */
	private int checkSendOneUser(UserInfo userInfo) {
		// 无效用户或者root域
        if (userInfo == null || "root".equals(userInfo.domain) )
            return 0;

        UserSpace spaces = userInfo.getUserSpace(); //获取容量

        // A user with no quota (total 0 or less), or one already at or over quota, gets 0 and no
        // mail.
        if (spaces.iTotalSize <= 0 || spaces.iTotalSize<=spaces.iUsedSize ) {
        	return 0;
        }
        
        // Example with alertSize 10: total 100 and used 95 leave 5, which is not above 10, so an
        // alert is sent. Used 80 leaves 20, and that user is skipped.
        if( (spaces.iTotalSize - spaces.iUsedSize) >  alertSize ){ // 充足则跳过
        	return 0;
        }
        
        
        //初始化邮件模板内容
        CustomMessage cm = CustomMessageAdmin.getCustomMessage("quotaalert");
        
        // Fallback subject and body, used when no quotaalert template exists. The body embeds the
        // account object's string form.
        String subject = "User Space Capacity Low Alert";
        String content = "Dear "+userInfo.account+", your user space has aleady reached the warning line "
                         +"set by Administrator, for receive and send normally, please clean your space!";
        
        if( cm != null ) {
            subject = cm.subject;
            // Template placeholders are replaced by plain text substitution. Sizes are filled from
            // the byte-valued fields, not from the fields compared above.
            subject = Util.replace(subject, "^username", userInfo.account.username);
            subject = Util.replace(subject, "^domain", userInfo.domain);

            content = cm.content;
            content = Util.replace(content, "^username", userInfo.account.username);
            content = Util.replace(content, "^domain", userInfo.domain);
            content = Util.replace(content, "^maxsize", ""+spaces.iTotalSize_byte); //最大容量
            content = Util.replace(content, "^maxnum", ""+spaces.iTotalMsg); //最大邮件数
            content = Util.replace(content, "^nowsize", ""+spaces.iUsedSize_byte); //当前容量
            content = Util.replace(content, "^nownum", ""+spaces.iMsgNum); //当前邮件数

				    //HTML转换TEXT
				    content = Util.replace(content, "<br>", "\r\n");
				    content = Util.replace(content, "<br>", "\n");
				    content = Util.replace(content, "&nbsp;", " ");
				}

        //初始化postmaster
        UserInfo userinfo_send = new UserInfo();
        // The sender is postmaster in the root domain, matching the From address set below, and
        // its session is the one passed to SendMsg.
        userinfo_send.domain = "root";
        userinfo_send.setUid("postmaster");
        MailSession ms = new MailSession("0", userinfo_send);

        //创建要发送的Message对象
        Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);

        tempMsg.setFrom("postmaster@root");
        tempMsg.setFromUser("postmaster");
        tempMsg.setSubject(subject);
        tempMsg.setBody(content);
        tempMsg.setTo(userInfo.getUseraccount_str());
        tempMsg.setRealTo(userInfo.getUseraccount_str());

        String temppath = MailMain.s_config.getTempPath(); //获取临时目录   
        String temp_path = MailMain.s_config.getSpoolLocalPath(); //获取本地Spool目录

        // SendMsg's result is returned unchanged; checkAndSendAllUser treats only 1 as a failure.
        return tempMsg.SendMsg(ms, temppath, temp_path, null, null, null, ms.userinfo.domain, Message.SENDTYPE_SENDMAIL, false, "quotaalert");
	}
}
