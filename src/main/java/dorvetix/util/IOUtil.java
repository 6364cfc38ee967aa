package dorvetix.util;

import java.io.File;

/**
 * File system helpers.
 */
public class IOUtil
{
	/**
	 * Free space, in MB, that this process can use on the disk holding path (the nearest existing
	 * folder of it is asked); -1 when it cannot be read.
	 */
	public static long getFreeSpaceMB(String path)
	{
		if (path == null || path.length() == 0)
			return -1;
		try
		{
			File f = new File(path).getAbsoluteFile();
			// A path not created yet is walked up to its nearest existing folder, which has a disk
			// to ask.
			while (f != null && !f.exists())
				f = f.getParentFile();
			if (f == null)
				return -1;
			long lTotal = f.getTotalSpace();
			// A total of zero means the space could not be read; it does not mean a full disk.
			if (lTotal <= 0)
				return -1;
			return f.getUsableSpace() / (1024L * 1024L);
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
