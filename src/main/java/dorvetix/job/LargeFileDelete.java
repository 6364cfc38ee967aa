/*
 * Visits every user folder that holds largefile.xml and loads that user's large file set. It
 * removes each file that LargeFileAdmin reports as expired with zero days ahead and whose validity
 * date is not in the future. Then it saves the set and logs the count once per user. Users with
 * nothing removed are neither saved nor logged.
 */
package dorvetix.job;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.oa.file.largefile.LargeFile;
import dorvetix.oa.file.largefile.LargeFileAdmin;
import dorvetix.oa.file.largefile.LargeFileImpl;
import dorvetix.util.SysConts;
import dorvetix.web.UserInfo;

/**
 * Every night at 02:31 deletes the large attachments (largefile/files of each user) whose
 * validity has run out.
 */
public class LargeFileDelete extends TrigerAction
{
	public LargeFileDelete()
	{
		super("LargeFileDelete", -1, -1, -1, 2, 31);
	}

	public void run()
	{
		JobUtil.log(2, 13880, "开始删除过期的超大附件", "starting to delete expired large files");
		JobUtil.forEachUser(new JobUtil.UserVisitor()
		{
			public void visit(String domain, String user) throws Exception
			{
				String sBase = JobUtil.userPath(user, domain) + "largefile" + SysConts.FILE_SEPARATOR;
				if (!new File(sBase + "largefile.xml").exists())
					return;
				UserInfo userinfo = JobUtil.getUserInfo(user, domain);
				if (userinfo == null)
					return;
				LargeFileImpl fs = LargeFileAdmin.getLargeFileSet(userinfo);
				long lNow = System.currentTimeMillis();
				Hashtable hs = fs.h_file;
				Object[] keys = hs.keySet().toArray();
				int iNum = 0;
				for (int i = 0; i < keys.length; i++)
				{
					LargeFile lf = (LargeFile) hs.get(keys[i]);
					// A look-ahead of 0 days asks only about expiry as of now, not about files
					// expiring soon.
					if (lf == null || !LargeFileAdmin.isExpired(lf, 0))
						continue;
					// As a second check, a file whose validity date is still later than the time
					// taken at the start of this visit is kept; a date equal to that time counts
					// as expired.
					if (lf.validitydate > lNow)
						continue;
					// The stored file sits at largefile/files/<id>, and delFile gets both that
					// path and the id.
					fs.delFile(sBase + "files" + SysConts.FILE_SEPARATOR + lf.id, lf.id);
					iNum++;
				}
				if (iNum > 0)
				{
					fs.save();
					JobUtil.log(2, 13881, "删除用户(" + user + "@" + domain + ")过期的超大附件:" + iNum, "deleted " + iNum
							+ " expired large files of " + user + "@" + domain);
				}
			}
		});
	}
}
