package dorvetix.job;

import java.io.File;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.web.EditUserAccount;

/**
 * Password retrieval leaves a one-time code in the user folder (EditUserAccount.GETPASSWORD_FILE)
 * until it is used. Every hour at minute 11 this removes the codes that outlived their validity
 * (SEC_GET_USER_PWD_INTERVAL hours).
 */
public class CheckGetPasswordInfo extends TrigerAction
{
	public CheckGetPasswordInfo()
	{
		super("CheckGetPasswordInfo", -1, -1, -1, -1, 11);
	}

	public void run()
	{
		// Read once per run, in milliseconds.
		final long lValid = EditUserAccount.getCodeValidity();
		JobUtil.forEachUser(new JobUtil.UserVisitor()
		{
			public void visit(String domain, String user) throws Exception
			{
				File f = new File(JobUtil.userPath(user, domain) + EditUserAccount.GETPASSWORD_FILE);
				if (!f.exists())
					return;
				long[] info = EditUserAccount.readCodeTime(f);
				// info[0] is compared as a time in milliseconds. An unreadable code file (null) is
				// deleted too.
				if (info == null || System.currentTimeMillis() - info[0] > lValid)
				{
					f.delete();
					JobUtil.log(2, 1297, "删除过期的找回密码验证码(" + user + "@" + domain + ")", "removed the expired password retrieval code of "
							+ user + "@" + domain);
				}
			}
		});
	}
}
