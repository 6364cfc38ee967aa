package dorvetix.job;

import java.io.File;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;

/**
 * Every day at 07:01, when the inbox is cleaned automatically (SYS_MAIL_AUTO_DELETE_INTERVAL,
 * hours, or the user's own setting) and SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL (days) is set, tells
 * each user how many inbox mails the cleaning will delete within that many days, so they can
 * keep what they need (custom message "notcleanmailnotice").
 */
public class NotCleanMailNotice extends TrigerAction
{
	public NotCleanMailNotice()
	{
		super("NotCleanMailNotice", -1, -1, -1, 7, 1);
	}

	public void run()
	{
		final int iNoticeDays = ServerConf.i_SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL;
		if (iNoticeDays <= 0)
			return;
		JobUtil.log(2, 1268, "开始发送邮件清理提醒", "starting to send the mail cleaning notices");
		JobUtil.forEachUser(new JobUtil.UserVisitor()
		{
			public void visit(String domain, String user) throws Exception
			{
				if ("root".equals(domain))
					return;
				long lInterval = ServerConf.i_SYS_MAIL_AUTO_DELETE_INTERVAL * 3600000L;
				UserAccount ua = UserAccountAdmin.getUserAccount(domain, user);
				if (ua == null)
					return;
				if (ua.m_UserModule != null && ua.m_UserModule.clean_mail_interval != -2)
					lInterval = ua.m_UserModule.clean_mail_interval < 0 ? -1 : ua.m_UserModule.clean_mail_interval * 3600000L;
				if (lInterval <= 0)
					return;
				// mails older than this are deleted within the notice period
				long lLimit = System.currentTimeMillis() - lInterval + JobUtil.days(iNoticeDays);
				File[] fs = new File(JobUtil.userPath(user, domain) + "Maildir" + SysConts.FILE_SEPARATOR + "new").listFiles();
				if (fs == null)
					return;
				int iNum = 0;
				for (int i = 0; i < fs.length; i++)
				{
					if (fs[i].isFile() && fs[i].lastModified() < lLimit)
						iNum++;
				}
				if (iNum == 0)
					return;
				JobUtil.sendNotice(user + "@" + domain, "notcleanmailnotice", "Mails will be cleaned",
						"Dear ^username, ^num mails of your inbox will be deleted by the automatic cleaning within ^days days.",
						new String[] { "^username", user, "^domain", domain, "^num", String.valueOf(iNum), "^days",
								String.valueOf(iNoticeDays) });
			}
		});
	}
}
