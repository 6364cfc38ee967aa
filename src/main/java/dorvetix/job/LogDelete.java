package dorvetix.job;

import java.io.File;
import java.util.Date;

import dorvetix.web.ServerConf;

/**
 * Once an hour deletes the log files under the log path (all log types, user and domain logs
 * included) whose day, from the YYYY-MM-DD in their name or else their modification time, is
 * more than SYS_LOG_DELETE_INTERVAL days ago; 0 or less keeps every log.
 */
public class LogDelete extends Thread
{
	public LogDelete()
	{
		super("LogDelete");
		setDaemon(true);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				if (ServerConf.i_SYS_LOG_DELETE_INTERVAL > 0)
				{
					long lLimit = System.currentTimeMillis() - JobUtil.days(ServerConf.i_SYS_LOG_DELETE_INTERVAL);
					int iNum = clean(new File(ServerConf.getLogPath()), lLimit, 0);
					if (iNum > 0)
						JobUtil.log(2, 1290, "删除过期日志文件:" + iNum, "deleted expired log files: " + iNum);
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

	private int clean(File dir, long lLimit, int iDepth)
	{
		File[] fs = dir.listFiles();
		if (fs == null || iDepth > 4)
			return 0;
		int iNum = 0;
		for (int i = 0; i < fs.length; i++)
		{
			if (fs[i].isDirectory())
			{
				// databases kept beside the logs (statistics) are not logs
				if (fs[i].getName().equals("db"))
					continue;
				iNum += clean(fs[i], lLimit, iDepth + 1);
				continue;
			}
			String sName = fs[i].getName();
			if (!sName.endsWith(".log") && !sName.endsWith(".txt"))
				continue;
			long lTime = fs[i].lastModified();
			Date d = getNameDate(sName);
			if (d != null)
				lTime = d.getTime() + JobUtil.days(1);
			if (lTime < lLimit && fs[i].delete())
				iNum++;
		}
		return iNum;
	}

	private static Date getNameDate(String sName)
	{
		for (int i = 0; i + 10 <= sName.length(); i++)
		{
			if (Character.isDigit(sName.charAt(i)) && sName.charAt(i + 4) == '-' && sName.charAt(i + 7) == '-')
				return dorvetix.util.Util.getDateFromString(sName.substring(i, i + 10));
		}
		return null;
	}
}
