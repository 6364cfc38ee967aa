/*
 * Scheduled job that deletes aged mail from each user's "new" and "send" folders. run walks every
 * configured maildir root and treats each child directory as a domain. It hands each domain to
 * cleanUserNew_Domain, which looks that domain up under every root and passes each user directory
 * to cleanUserNew_User. There the server-wide hour settings from ServerConf are turned into
 * milliseconds and replaced by the account's own settings. MessageAdmin.deleteMsg_Folder is then
 * called once for each folder whose interval is positive, and a failure for one user is logged
 * without stopping the walk.
 */
package dorvetix.job;

import java.io.File;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.maildir.MaildirEntry;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

public class CleanMailMsg extends TrigerAction
{
	public CleanMailMsg()
	{
		super("CleanMailMsg", -1, -1, -1, 1, 1);
	}

	/**
	 * Debug logging switch. The else branches bind to the inner language check, so when bDebug is
	 * false no debug line is logged in either language.
	 */
	static boolean	bDebug	= false;

	public void run()
	{
		// Returns only when both intervals are negative. If just one is disabled the walk still
		// runs and cleanUserNew_User skips that folder. A per-user setting cannot turn cleaning on
		// when both server values are negative.
		if (ServerConf.i_SYS_MAIL_AUTO_DELETE_INTERVAL < 0 && ServerConf.i_SYS_MAIL_AUTO_DELETE_INTERVAL_SEND < 0) return; // 不设删除定时
		try
		{
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 2, 1265, "开始清除用户邮件");
			else
				MailMain.s_log.log("0", 2, 1266, "success to clean user's new message");

			cleanUserNew(); // 1 清除全部用户(用户邮箱)新邮件
		} catch (Exception e1)
		{
			// An exception that escapes here ends this run; per-user failures are caught further
			// down, in cleanUserNew_Domain.
			e1.printStackTrace();
		}
	}

	/**
	 * 清除全部用户(用户邮箱)新邮件
	 */
	private void cleanUserNew()
	{
		// Each maildir root is a directory whose child directories are domain names; plain files
		// are skipped.
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) return;

		if (bDebug) if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0", 1, 12660, "清除用户邮件 1");
		else
			MailMain.s_log.log("0", 1, 12660, "clean user's mail 1");
		for (int u = 0; u < mdes.length; u++)
		{
			String pathMaildir = mdes[u].m_Path; // Maildir路径
			if (bDebug) MailMain.s_log.log("0", 1, 12660, "cleanUserNew 2 " + pathMaildir);
			File fMaildir = new File(pathMaildir);
			// A root that is missing or is not a directory is skipped rather than failing the run.
			if (!fMaildir.exists() || !fMaildir.isDirectory()) continue;

			if (bDebug) if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1, 12660, "清除用户邮件 2" + pathMaildir);
			else
				MailMain.s_log.log("0", 1, 12660, "clean user's mail 2" + pathMaildir);
			File[] fsTemp = fMaildir.listFiles();// 打开path路径
			// listFiles returns null on an I/O error, so that root is skipped.
			if (fsTemp == null) continue;
			for (int i = 0; i < fsTemp.length; i++)
			{
				String domainName = fsTemp[i].getName();
				if (!fsTemp[i].isDirectory()) continue;
				if (domainName.equals(".") || domainName.equals("..")) continue;

				if (bDebug) if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
					MailMain.s_log.log("0", 1, 12660, "清除用户邮件 3" + domainName);
				else
					MailMain.s_log.log("0", 1, 12660, "clean user's mail 3" + domainName);
				// Only the domain name is passed; the domain method rebuilds the path itself under
				// every root.
				cleanUserNew_Domain(domainName);
			}
		}
	}

	/**
	 * 清除域名(邮箱)新邮件
	 * 
	 * @param domainName
	 */
	private void cleanUserNew_Domain(String domainName)
	{
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) return;

		if (bDebug) if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0", 1, 12660, "清除域邮件 1");
		else
			MailMain.s_log.log("0", 1, 12660, "clean domain's mail 1");
		for (int u = 0; u < mdes.length; u++)
		{
			// Example: root /var/mail and domain example.com give /var/mail + separator +
			// example.com; a root without that domain directory is skipped below.
			String pathDomain = mdes[u].m_Path + SysConts.FILE_SEPARATOR + domainName;
			if (bDebug) if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1, 12660, "清除域邮件 2 " + pathDomain);
			else
				MailMain.s_log.log("0", 1, 12660, "clean domain's mail 2 " + pathDomain);
			File fDomain = new File(pathDomain);
			if (!fDomain.exists() || !fDomain.isDirectory()) continue;

			if (bDebug) if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 1, 12660, "清除域邮件 3 " + pathDomain);
			else
				MailMain.s_log.log("0", 1, 12660, "clean domain's mail 3 " + pathDomain);
			File[] fsTemp = fDomain.listFiles();// 打开path路径
			if (fsTemp == null) continue;
			for (int i = 0; i < fsTemp.length; i++)
			{
				// The try sits inside the user loop, so one user's failure is logged and the loop
				// goes on to the next user.
				try
				{
					String userName = fsTemp[i].getName();
					if (!fsTemp[i].isDirectory()) continue;
					if (userName.equals(".") || userName.equals("..")) continue;

					if (bDebug) if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log("0", 1, 12660, "清除域邮件 4 " + pathDomain);
					else
						MailMain.s_log.log("0", 1, 12660, "clean domain's mail 4 " + pathDomain);
					cleanUserNew_User(domainName, userName);
				} catch (Exception e1)
				{
					MailMain.s_log.log("0", 1, 12660, e1);
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 清除用户(邮箱)新邮件
	 * 
	 * @param domainName
	 * @param userName
	 */
	private void cleanUserNew_User(String domainName, String userName)
	{
		// Settings are in hours, and multiplying by the long 3600000L (ms per hour) keeps the
		// product in long range. Example: 72 hours gives 259,200,000 ms, and a negative setting
		// stays negative.
		long lInterval_new = ServerConf.i_SYS_MAIL_AUTO_DELETE_INTERVAL * 3600000L;
		long lInterval_send = ServerConf.i_SYS_MAIL_AUTO_DELETE_INTERVAL_SEND * 3600000L;
		if (bDebug) if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0", 1, 12660, "清除用户邮件  " + userName + "@" + domainName);
		else
			MailMain.s_log.log("0", 1, 12660, "clean user's mail  " + userName + "@" + domainName);

		// A user directory with no matching account is left untouched.
		UserAccount ua = UserAccountAdmin.getUserAccount(domainName, userName);
		if (ua == null) return;
		// A value of -2 keeps the server interval, any other negative value disables inbox
		// cleaning, and a value of 0 or more sets the user's own hours. The same holds for the
		// send interval with clean_mail_interval_send.
		if (ua.m_UserModule.clean_mail_interval != -2) // 个人设置使用个人配置
		{
			if (ua.m_UserModule.clean_mail_interval < 0) // 不清除
			{
				lInterval_new = -1;
			} else
			{
				lInterval_new = ua.m_UserModule.clean_mail_interval * 3600000L;
			}
		}

		if (ua.m_UserModule.clean_mail_interval_send != -2) // 个人设置使用个人配置
		{
			if (ua.m_UserModule.clean_mail_interval_send < 0) // 不清除
			{
				lInterval_send = -1;
			} else
			{
				lInterval_send = ua.m_UserModule.clean_mail_interval_send * 3600000L;
			}
		}

		if (bDebug) if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_log.log("0", 1, 12660, "清除用户邮件  " + userName + "@" + domainName + "  " + lInterval_new);
		else
			MailMain.s_log.log("0", 1, 12660, "clean user's mail  " + userName + "@" + domainName + "  " + lInterval_new);
		// deleteMsg_Folder gets a minimal UserInfo for this mailbox; its account is a fresh, empty
		// UserAccount, not ua.
		UserInfo userinfo = new UserInfo();
		userinfo.domain = domainName;
		userinfo.setUid(userName);
		userinfo.account = new UserAccount();
		userinfo.profile = new UserProfile(userName, domainName);

		// Only a positive interval deletes anything. A disabled interval (-1) or a personal
		// setting of 0 hours (0 ms) leaves the folder as it is.
		if (lInterval_new > 0)
		{
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 2,
						1267, "清除用户(" + userName + "@" + domainName + ")'的收件箱邮件夹");
			else
				MailMain.s_log.log("0", 2,
						1267, "clean user(" + userName + "@" + domainName + ")'s new message");
			MessageAdmin.deleteMsg_Folder(domainName, userName, userinfo, "", "new", lInterval_new);
		}

		if (lInterval_send > 0)
		{
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 2,
						1267, "清除用户(" + userName + "@" + domainName + ")'的发件箱邮件夹");
			else
				MailMain.s_log.log("0", 2,
						1267, "clean user(" + userName + "@" + domainName + ")'s send message");
			// The send folder is checked independently of new, so either folder can be cleaned on
			// its own.
			MessageAdmin.deleteMsg_Folder(domainName, userName, userinfo, "", "send", lInterval_send);
		}
	}
}
