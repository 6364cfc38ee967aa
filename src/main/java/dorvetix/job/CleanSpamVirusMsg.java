/*
 * Scheduled job that deletes aged messages from spam and virus folders. run converts the server
 * interval from hours to milliseconds and first cleans the spambox and virusbox folders of
 * postmaster in the root domain. It then walks every maildir root, domain directory and user
 * directory and cleans each user's spam and virus folders. A user's own clean_spamvirus_interval
 * can replace the server value or turn cleaning off for that user. It cannot turn cleaning on when
 * the server value is zero or below, because run returns first.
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

/**
 * 清除全部用户(邮箱)/服务器的"spam/virus/spambox/virusbox"要删除的邮件
 * 
 */
public class CleanSpamVirusMsg extends TrigerAction
{
	public CleanSpamVirusMsg()
	{
		super("CleanSpamVirusMsg", -1, -1, -1, 1, 1);
	}

	public void run()
	{
		long lInterval;
		// Example: 48 hours gives 172,800,000 ms; the long literal keeps the multiplication in
		// long.
		lInterval = ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL * 3600000L; // 毫秒
		// Zero or a negative value disables the whole job, including the postmaster folders.
		if (ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL <= 0) return; // 不删除

		try
		{
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 2, 1101, "开始清除垃圾/病毒邮件");
			else
				MailMain.s_log.log("0", 2, 1101, "start to clean system's spam/virus message");
			// System folders are cleaned before user folders. Both calls share one try, so an
			// exception here skips the user walk for this run.
			cleanServerSpamVirus(lInterval);

			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 2,
						1102, "成功清除用户垃圾/病毒邮件");
			else
				MailMain.s_log.log("0", 2,
						1102, "success to clean user's spam/virus message");
			cleanUserSpamVirus(lInterval); // 1 清除用户垃圾邮件、病毒邮件文件夹

			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
				MailMain.s_log.log("0", 2,
						1104, "成功清除系统垃圾/病毒邮件");
			else
				MailMain.s_log.log("0", 2,
						1104, "success to clean system's spam/virus message");
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * 清除用户(邮箱)的"spam/virus"要删除的邮件
	 */
	private void cleanUserSpamVirus(long lInterval)
	{
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) return;

		for (int u = 0; u < mdes.length; u++)
		{
			String pathMaildir = mdes[u].m_Path; // Maildir路径
			File fMaildir = new File(pathMaildir);
			if (!fMaildir.exists() || !fMaildir.isDirectory()) continue;

			File[] fsTemp = fMaildir.listFiles();// 打开path路径
			if (fsTemp == null) continue;
			// Same directory walk as CleanMailMsg: child directories of a root are domains, and
			// plain files are skipped.
			for (int i = 0; i < fsTemp.length; i++)
			{
				String domainName = fsTemp[i].getName();
				if (!fsTemp[i].isDirectory()) continue;
				if (domainName.equals(".") || domainName.equals("..")) continue;

				// The server interval is passed down unchanged, so every user starts from the same
				// value.
				cleanUserSpamVirus_Domain(domainName, lInterval);
			}
		}
	}

	/**
	 * 清除域名(邮箱)的"spam/virus"要删除的邮件
	 * 
	 * @param domainName
	 */
	private void cleanUserSpamVirus_Domain(String domainName, long lInterval)
	{
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) return;

		for (int u = 0; u < mdes.length; u++)
		{
			String pathDomain = mdes[u].m_Path + SysConts.FILE_SEPARATOR + domainName;
			File fDomain = new File(pathDomain);
			if (!fDomain.exists() || !fDomain.isDirectory()) continue;

			File[] fsTemp = fDomain.listFiles();// 打开path路径
			if (fsTemp == null) continue;
			for (int i = 0; i < fsTemp.length; i++)
			{
				// The per-user try lets the loop continue after one user's failure; the error is
				// only printed, not logged.
				try
				{
					String userName = fsTemp[i].getName();
					if (!fsTemp[i].isDirectory()) continue;
					if (userName.equals(".") || userName.equals("..")) continue;
					cleanUserSpamVirus_User(domainName, userName, lInterval);
				} catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 清除用户(邮箱)的"spam/virus"要删除的邮件
	 * 
	 * @param domainName
	 * @param userName
	 */
	private void cleanUserSpamVirus_User(String domainName, String userName, long lInterval)
	{
		UserAccount ua = UserAccountAdmin.getUserAccount(domainName, userName);
		if (ua == null) return;
		// lInterval is a copy of the argument, so replacing it affects only this user. A value of
		// -2 keeps the server interval, other negatives disable cleaning, and 0 or more sets
		// hours. Example: 24 gives 86,400,000 ms, while 0 gives 0, which the next check treats as
		// off.
		if (ua.m_UserModule.clean_spamvirus_interval != -2) // 个人设置使用个人配置
		{
			if (ua.m_UserModule.clean_spamvirus_interval < 0) // 不清除
			{
				lInterval = -1;
			} else
			{
				lInterval = ua.m_UserModule.clean_spamvirus_interval * 3600000L;
			}
		}
		if (lInterval <= 0) return; // 不删除

		// A minimal UserInfo is built for deleteMsg_Folder; its account is a new, empty
		// UserAccount, not ua.
		UserInfo userinfo = new UserInfo();
		userinfo.domain = domainName;
		userinfo.setUid(userName);
		userinfo.account = new UserAccount();
		userinfo.profile = new UserProfile(userName, domainName);

		// 清除系统用户(spam, virus)文件夹下的邮件
		MessageAdmin.deleteMsg_Folder(domainName, userName, userinfo, "", "spam", lInterval);
		// Both folders are cleaned with the same interval.
		MessageAdmin.deleteMsg_Folder(domainName, userName, userinfo, "", "virus", lInterval);
	}

	/**
	 * 清除系统用户(spambox, virusbox)的邮件
	 */
	private void cleanServerSpamVirus(long lInterval)
	{
		// The server folders always use the server interval; no account lookup or per-user setting
		// applies.
		UserInfo userinfo = new UserInfo();
		userinfo.domain = "root";
		userinfo.setUid("postmaster");
		userinfo.account = new UserAccount();
		userinfo.profile = new UserProfile(userinfo.getUid(), userinfo.domain);

		// 清除系统用户(spambox, virusbox)文件夹下的邮件
		MessageAdmin.deleteMsg_Folder("root", "postmaster", userinfo, "", "spambox", lInterval);
		MessageAdmin.deleteMsg_Folder("root", "postmaster", userinfo, "", "virusbox", lInterval);
	}
}
