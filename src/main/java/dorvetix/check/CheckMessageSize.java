/*
 * Scans the mail store on disk and prints to standard output any message file, or any per-folder
 * mail index file, whose size is at least a given byte threshold. Each public entry point walks
 * every configured maildir root and treats each child name as a domain. It looks that domain up
 * under every root, and for each user entry found there asks MessageAdmin for the user's folder
 * list. check measures the message files inside each folder directory, while checkMailIndex
 * measures the single index file that UserAccount reports for each folder. Nothing on disk is
 * changed; findings are only printed.
 */
package dorvetix.check;

import java.io.File;
import java.util.ArrayList;

import dorvetix.maildir.MaildirEntry;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;

public class CheckMessageSize {
	public CheckMessageSize() {
	}

	/**
	 * lMoreSize is an inclusive byte limit: with 1048576, a file of exactly 1048576 bytes is
	 * reported. A root that is missing or not a directory makes the method return at once, so
	 * roots listed after it are not scanned and the end banner is not printed.
	 */
	public static void check(long lMoreSize) {
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return;

		System.out.println("Start check mailsize.................##############");

		for (int u = 0; u < mdes.length; u++) {
			String pathMaildir = mdes[u].m_Path;
			File fMaildir = new File(pathMaildir);
			if (!fMaildir.exists() || !fMaildir.isDirectory())
				return;

			File[] fsTemp = fMaildir.listFiles();
			if (fsTemp != null) {
				for (int i = 0; i < fsTemp.length; i++)
					checkMail_Domain(fsTemp[i].getName(), lMoreSize);
			}
		}

		System.out.println("End check mailsize.................##############");
	}

	/**
	 * The domain name came from one root but is joined to every root here, so a domain present
	 * under two roots is scanned under both. An exception from one user is swallowed so the
	 * remaining users of the domain are still checked.
	 */
	private static void checkMail_Domain(String domainName, long lMoreSize) {
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return;

		for (int u = 0; u < mdes.length; u++) {
			String pathDomain = mdes[u].m_Path + SysConts.FILE_SEPARATOR + domainName;
			File fDomain = new File(pathDomain);
			if (fDomain.exists() && fDomain.isDirectory()) {
				File[] fsTemp = fDomain.listFiles();
				if (fsTemp != null) {
					for (int i = 0; i < fsTemp.length; i++)
						try {
							checkMail_User(domainName, fsTemp[i].getName(), lMoreSize);
						} catch (Exception e) {
						}
				}
			}
		}
	}

	private static void checkMail_User(String domainName, String userName, long lMoreSize) {
		ArrayList al = MessageAdmin.getFolderList(domainName, userName, 0);

		for (int k = 0; k < al.size(); k++) {
			Folder f = (dorvetix.util.Folder) al.get(k);

			String userPath = UserAccount.getSuitUserPath(userName, domainName);
			if (userPath != null) {
				// Message files are looked for in the user path, then Maildir, then the folder
				// name; a null user path skips that folder.
				String msgPath = userPath + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + f.FolderName
						+ SysConts.FILE_SEPARATOR;

				File fFolder = new File(msgPath);
				if (fFolder.exists() && fFolder.isDirectory()) {
					File[] fl = fFolder.listFiles();

					String[] msgnums = new String[fl.length];

					try {
						for (int j = 0; j < fl.length; j++) {
							File fMsg = fl[j];
							// Subdirectories inside a folder are skipped; only the lengths of
							// non-directory entries are compared with the limit.
							if (fMsg.isDirectory())
								continue;

							if (fMsg.length() >= lMoreSize)
								System.out.println("+++++++++++++++++++" + fMsg.getAbsolutePath() + " size("
										+ fMsg.length() + ") too bigger");
						}
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Same root walk and early return as check, but only the per-folder index file is measured, so
	 * a large folder made of many small messages still passes unless its index reaches the limit.
	 */
	public static void checkMailIndex(long lMoreSize) {
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return;

		System.out.println("Start check mailindexsize.................##############");

		for (int u = 0; u < mdes.length; u++) {
			String pathMaildir = mdes[u].m_Path;
			File fMaildir = new File(pathMaildir);
			if (!fMaildir.exists() || !fMaildir.isDirectory())
				return;

			File[] fsTemp = fMaildir.listFiles();
			if (fsTemp != null) {
				for (int i = 0; i < fsTemp.length; i++)
					checkMailIndex_Domain(fsTemp[i].getName(), lMoreSize);
			}
		}

		System.out.println("End check mailindexsize.................##############");
	}

	private static void checkMailIndex_Domain(String domainName, long lMoreSize) {
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return;

		for (int u = 0; u < mdes.length; u++) {
			String pathDomain = mdes[u].m_Path + SysConts.FILE_SEPARATOR + domainName;
			File fDomain = new File(pathDomain);
			if (fDomain.exists() && fDomain.isDirectory()) {
				File[] fsTemp = fDomain.listFiles();
				if (fsTemp != null) {
					for (int i = 0; i < fsTemp.length; i++)
						try {
							checkMailIndex_User(domainName, fsTemp[i].getName(), lMoreSize);
						} catch (Exception e) {
						}
				}
			}
		}
	}

	private static void checkMailIndex_User(String domainName, String userName, long lMoreSize) {
		ArrayList al = MessageAdmin.getFolderList(domainName, userName, 0);

		for (int k = 0; k < al.size(); k++) {
			Folder f = (dorvetix.util.Folder) al.get(k);

			String msgFolderPath = UserAccount.getMailIndexFile(userName, domainName, f.FolderName);
			File fFolder = new File(msgFolderPath);
			// Only an existing regular file is measured, so a folder without an index file prints
			// nothing.
			if (fFolder.exists() && fFolder.isFile()) {
				if (fFolder.length() >= lMoreSize)
					System.out.println("&&&&&&&&&&&&" + fFolder.getAbsolutePath() + " size(" + fFolder.length()
							+ ") too bigger");
			}
		}
	}
}
