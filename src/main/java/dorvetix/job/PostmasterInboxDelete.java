package dorvetix.job;

import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * postmaster@root receives the system's bounces, reports and alarms. Once an hour this deletes
 * the mails of its inbox older than SYS_POSTMASTER_INBOX_DELETE_INTERVAL days; 0 or less keeps
 * them.
 */
public class PostmasterInboxDelete extends Thread
{
	public PostmasterInboxDelete()
	{
		super("PostmasterInboxDelete");
		setDaemon(true);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				if (ServerConf.i_SYS_POSTMASTER_INBOX_DELETE_INTERVAL > 0)
				{
					UserInfo userinfo = new UserInfo();
					userinfo.domain = "root";
					userinfo.setUid("postmaster");
					userinfo.account = new UserAccount();
					userinfo.profile = new UserProfile("postmaster", "root");
					JobUtil.log(2, 1291, "清除postmaster收件箱中的过期邮件", "cleaning old mails of the postmaster inbox");
					MessageAdmin.deleteMsg_Folder("root", "postmaster", userinfo, "", "new",
							JobUtil.days(ServerConf.i_SYS_POSTMASTER_INBOX_DELETE_INTERVAL));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				sleep(3600L * 1000L);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
