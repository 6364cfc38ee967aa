package dorvetix.job;

import dorvetix.backup.LastAutoBackup;
import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.web.BackupAdmin;
import dorvetix.web.ServerConf;

/**
 * Runs the automatic backup (BackupAdmin.autoBackup) at 03:31 when AUTO_BACKUP_PERIOD days have
 * passed since the last one (LastAutoBackup); a period of 0 or less turns it off.
 */
public class AutoBackupSystem extends TrigerAction
{
	public AutoBackupSystem()
	{
		// Hour 3, minute 31; -1 leaves the earlier fields open.
		super("AutoBackupSystem", -1, -1, -1, 3, 31);
	}

	public void run()
	{
		// With a period of 7 and the last backup at 03:35 seven days ago, 6 days 23 h 56 min have
		// passed. That is more than 7 days minus an hour, so the backup runs.
		int iPeriod = ServerConf.i_AUTO_BACKUP_PERIOD;
		if (iPeriod <= 0)
			return;
		// an hour of slack, so a backup that ran a little late does not shift to the next day
		if (System.currentTimeMillis() - LastAutoBackup.getLastAutoBackup() < JobUtil.days(iPeriod) - 3600L * 1000L)
			return;
		JobUtil.log(2, 1320, "开始自动备份", "starting the automatic backup");
		try
		{
			BackupAdmin.autoBackup();
			JobUtil.log(2, 1321, "自动备份完成", "automatic backup finished");
		}
		catch (Exception e)
		{
			// A failure is only logged; the next try is the next run at 03:31 if the period check
			// still passes.
			JobUtil.log(1, 1322, "自动备份失败:" + e, "automatic backup failed: " + e);
		}
	}
}
