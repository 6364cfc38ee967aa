package dorvetix.maildir;

import java.io.File;

import dorvetix.util.MD5;
import dorvetix.util.SysConts;
import dorvetix.web.MailMain;

/**
 * The hashed layout of the user folders (ServerConf.b_SYS_MAILDIR_USEHASH): a domain directory
 * holds two levels of buckets named by the MD5 of the user name, &lt;domain&gt;/ab/cd/&lt;user&gt;, so
 * that no directory gets too many entries.
 */
public class MaildirUtil {

	/** "ab/cd/user" (with the file separator) for a user name */
	public static String getUserHashPath(String username) {
		if (username == null)
			username = "";
		// The name is lower-cased for the hash, so names that differ only in case share a bucket,
		// while the last level keeps the name as given. Example: a hash beginning 3f9a gives
		// 3f/9a/<user>.
		String h = MD5.getHashString(username.toLowerCase()).toLowerCase();
		return h.substring(0, 2) + SysConts.FILE_SEPARATOR + h.substring(2, 4) + SysConts.FILE_SEPARATOR + username;
	}

	private static boolean isBucket(String name) {
		// A bucket made by getUserHashPath is skipped so that it is not taken for a user folder. A
		// user folder named with two hex digits is skipped too.
		return name.length() == 2 && name.matches("[0-9a-f]{2}");
	}

	/**
	 * Moves the user folders that still lie directly in their domain directory (the flat layout)
	 * to their hash path. The "root" domain keeps the flat layout.
	 */
	public static void makeMaildirHash() {
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return;
		for (int u = 0; u < mdes.length; u++) {
			if (mdes[u] == null)
				continue;
			File fRoot = new File(mdes[u].m_Path);
			File[] fDomains = fRoot.listFiles();
			for (int d = 0; fDomains != null && d < fDomains.length; d++) {
				if (!fDomains[d].isDirectory() || fDomains[d].getName().equals("root"))
					continue;
				File[] fUsers = fDomains[d].listFiles();
				for (int i = 0; fUsers != null && i < fUsers.length; i++) {
					if (!fUsers[i].isDirectory() || isBucket(fUsers[i].getName()))
						continue;
					File fTarget = new File(fDomains[d], getUserHashPath(fUsers[i].getName()));
					// An existing target is left alone, and the flat folder then stays where it
					// is.
					if (fTarget.exists())
						continue;
					// renameTo needs both bucket levels to exist first.
					fTarget.getParentFile().mkdirs();
					if (!fUsers[i].renameTo(fTarget))
						MailMain.s_log.log("0", 1, 7301, "fail to move " + fUsers[i].getPath() + " to " + fTarget.getPath());
				}
			}
		}
	}
}
