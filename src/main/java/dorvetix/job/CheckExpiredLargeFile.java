/*
 * For each user folder, loads the large file set only when largefile.xml exists. It gathers the
 * files that LargeFileAdmin finds due for a reminder and that have not expired yet. It stamps each
 * one's reminder time and sends one notice listing them all. The stamps are written with save only
 * when the notice was spooled.
 */
package dorvetix.job;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.oa.file.largefile.LargeFile;
import dorvetix.oa.file.largefile.LargeFileAdmin;
import dorvetix.oa.file.largefile.LargeFileImpl;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

/**
 * Every morning at 08:01, when WM_LARGEFILE_AUTO_SENDMAIL_AWOKE is on, mails each owner of a
 * large attachment that expires within WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS days (custom
 * message "awokeexpiredlargefile"), at most once per reminder period.
 */
public class CheckExpiredLargeFile extends TrigerAction
{
	public CheckExpiredLargeFile()
	{
		super("CheckExpiredLargeFile", -1, -1, -1, 8, 1);
	}

	public void run()
	{
		// The reminder switch must be on and the day count positive; otherwise no user is visited.
		if (!ServerConf.b_WM_LARGEFILE_AUTO_SENDMAIL_AWOKE || ServerConf.I_WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS <= 0)
			return;
		final int iDays = ServerConf.I_WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS;
		JobUtil.log(2, 13882, "开始检查将要过期的超大附件", "starting to check large files that expire soon");
		JobUtil.forEachUser(new JobUtil.UserVisitor()
		{
			public void visit(String domain, String user) throws Exception
			{
				String sBase = JobUtil.userPath(user, domain) + "largefile" + SysConts.FILE_SEPARATOR;
				// A user without an index file has never stored a large file, so loading the user
				// info is skipped.
				if (!new File(sBase + "largefile.xml").exists())
					return;
				UserInfo userinfo = JobUtil.getUserInfo(user, domain);
				if (userinfo == null)
					return;
				LargeFileImpl fs = LargeFileAdmin.getLargeFileSet(userinfo);
				Hashtable hs = fs.h_file;
				// Iterating over a copy of the keys keeps the loop independent of the table while
				// entries are changed.
				Object[] keys = hs.keySet().toArray();
				StringBuffer sbFiles = new StringBuffer();
				for (int i = 0; i < keys.length; i++)
				{
					LargeFile lf = (LargeFile) hs.get(keys[i]);
					// LargeFileAdmin decides, for this day count, whether the file is close enough
					// to expiry and whether another reminder is due.
					if (lf == null || !LargeFileAdmin.isExpired(lf, iDays) || !LargeFileAdmin.isSendExpiredLargeFileNotify(lf, iDays))
						continue;
					// A file whose validity date has already passed gets no reminder.
					if (lf.validitydate < System.currentTimeMillis())
						continue;
					// Each file adds one line such as "report.zip (local date)", and the lines
					// together replace ^files.
					sbFiles.append(lf.name).append(" (").append(Util.toLocalDate(new Date(lf.validitydate))).append(")\r\n");
					lf.lastSendExpiredAwoke = System.currentTimeMillis();
				}
				// With no file listed, no mail is sent and nothing is saved.
				if (sbFiles.length() == 0)
					return;
				String sAccount = user + "@" + domain;
				int iRet = JobUtil.sendNotice(sAccount, "awokeexpiredlargefile", "Large files expire soon",
						"Dear ^username, these large files expire soon:\r\n^files", new String[] { "^username", user, "^domain",
								domain, "^files", sbFiles.toString(), "^days", String.valueOf(iDays) });
				// If sending fails, the reminder stamps set above are not saved.
				if (iRet == 0)
					fs.save();
			}
		});
	}
}
