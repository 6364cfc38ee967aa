package dorvetix.util.db;

import java.io.File;

/**
 * Helpers for the embedded H2 databases (user util, bulletin, bookmark, spambox ...).
 */
public class H2Util
{
	/**
	 * Removes the lock file that an embedded H2 database left behind when the process died
	 * without closing it (e.g. "<db>.lock.db"), so that the database can be opened again.
	 * Called before the database is opened; a missing file is nothing to do.
	 */
	public static void deleteLockFile(String strLockFile)
	{
		// A null or empty path does nothing.
		if (strLockFile == null || strLockFile.length() == 0)
			return;
		try
		{
			File f = new File(strLockFile);
			// isFile leaves a directory or a missing path untouched. A failed delete is only
			// logged, and the caller goes on opening the database.
			if (f.isFile() && !f.delete())
				System.err.println("H2Util: cannot delete lock file " + strLockFile);
		}
		catch (Exception e)
		{
			System.err.println("H2Util: " + e);
		}
	}
}
