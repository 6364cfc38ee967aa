package dorvetix.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import dorvetix.util.SysConts;
import dorvetix.web.MailMain;

/**
 * When the last automatic backup was made, kept in the file "lastautobackup" of the backup path
 * (time in ms). AutoBackupSystem reads it to keep the backup period.
 */
public class LastAutoBackup
{
	private static String getFile()
	{
		return MailMain.s_config.getBackupPath() + SysConts.FILE_SEPARATOR + "lastautobackup";
	}

	/** The time of the last automatic backup in ms, 0 when there was none. */
	public static synchronized long getLastAutoBackup()
	{
		File f = new File(getFile());
		// A missing file means no automatic backup was made yet.
		if (!f.exists())
			return 0;
		RandomAccessFile raf = null;
		try
		{
			raf = new RandomAccessFile(f, "r");
			// Only the first line is read. The writer puts the time there with no newline.
			String s = raf.readLine();
			return s == null ? 0 : Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			// An empty or non-numeric file also reads as 0.
			return 0;
		}
		finally
		{
			if (raf != null)
				try
				{
					raf.close();
				}
				catch (Exception e)
				{
				}
		}
	}

	/** Records now as the time of the last automatic backup. */
	public static synchronized void LastAutoBackup()
	{
		FileOutputStream fos = null;
		try
		{
			File f = new File(getFile());
			// Creates the backup path on first use so the write can succeed.
			if (!f.getParentFile().exists())
				f.getParentFile().mkdirs();
			// Overwrites the file, so only the latest time is kept.
			fos = new FileOutputStream(f);
			fos.write(String.valueOf(System.currentTimeMillis()).getBytes());
		}
		catch (Exception e)
		{
			// A failed write is only printed and not passed on.
			e.printStackTrace();
		}
		finally
		{
			if (fos != null)
				try
				{
					fos.close();
				}
				catch (Exception e)
				{
				}
		}
	}
}
