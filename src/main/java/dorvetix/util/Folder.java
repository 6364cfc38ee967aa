package dorvetix.util;

import dorvetix.mailindex.MailIndex;

/**
 * A mail folder of a user. The system folders and user folders live under
 * &lt;user path&gt;/Maildir/&lt;name&gt;; the shared boxes (spambox, virusbox of postmaster@root),
 * the delayed-send box and the approval box live directly under &lt;user path&gt;/&lt;name&gt;.
 */
public class Folder
{
	public static final String NEW = "new";
	public static final String DRAFT = "draft";
	public static final String SEND = "send";
	public static final String DEL = "del";
	public static final String EXCEPTION = "exception";
	public static final String VIRUS = "virus";
	public static final String SPAM = "spam";

	/** Mails waiting for a delayed send. */
	public static final String SOMETIME_BOX = "sometime";
	/** Mails waiting for an approval. */
	public static final String APPROVE_BOX = "approve";
	/** Shared box of the mails taken as spam. */
	public static final String SPAM_BOX = "spambox";
	/** Shared box of the mails holding a virus. */
	public static final String VIRUS_BOX = "virusbox";

	/**
	 * "cur" and "tmp" are the Maildir layout's own subdirectories, so no folder may take those
	 * names.
	 */
	private static final String[] RESERVED = { NEW, DRAFT, SEND, DEL, EXCEPTION, VIRUS, SPAM,
		SOMETIME_BOX, APPROVE_BOX, SPAM_BOX, VIRUS_BOX, "cur", "tmp" };

	public int FolderIndex = 0;
	public String FolderName = "";
	public String FolderDesc = "";
	public String ImapName = "";
	public boolean Sub = false;
	public int iNewMsg = 0;
	public int iReadMsg = 0;
	public int iTotalMsg = 0;

	/** True for the shared boxes (spambox, virusbox) that are kept outside Maildir. */
	public static boolean beBox(String strFolder)
	{
		if (strFolder == null)
			return false;
		// An exact, case-sensitive match, unlike beBL.
		return strFolder.equals(SPAM_BOX) || strFolder.equals(VIRUS_BOX);
	}

	public static boolean beSpamBox(String strFolder)
	{
		return SPAM_BOX.equals(strFolder);
	}

	/** True for a reserved (system) folder name, which cannot be renamed or deleted. */
	public static boolean beBL(String strFolder)
	{
		if (strFolder == null)
			return false;
		for (int i = 0; i < RESERVED.length; i++)
		{
			// The name is trimmed and compared ignoring case, so " Draft " is reserved too.
			if (RESERVED[i].equalsIgnoreCase(strFolder.trim()))
				return true;
		}
		return false;
	}

	/** Index type of a folder: the shared boxes have their own. */
	public static int getMailIndexType(String strFolder)
	{
		if (SPAM_BOX.equals(strFolder))
			return MailIndex.MailType_SPAMBOX;
		if (VIRUS_BOX.equals(strFolder))
			return MailIndex.MailType_VIRUSBOX;
		return MailIndex.MailType_NORMAL;
	}

	/**
	 * Directory of a folder of the user, ending with the file separator, or null when the user
	 * path cannot be found.
	 */
	public static String getFloderPath(String domain, String uid, String strFolder)
	{
		String userPath = UserAccount.getSuitUserPath(uid, domain);
		if (userPath == null)
			return null;
		StringBuffer sb = new StringBuffer();
		sb.append(userPath);
		sb.append(SysConts.FILE_SEPARATOR);
		// The sometime and approve boxes also live outside Maildir, although beBox is false for
		// them. Example: <user path>/Maildir/draft/ but <user path>/spambox/.
		if (!beBox(strFolder) && !SOMETIME_BOX.equals(strFolder) && !APPROVE_BOX.equals(strFolder))
		{
			sb.append("Maildir");
			sb.append(SysConts.FILE_SEPARATOR);
		}
		sb.append(strFolder);
		sb.append(SysConts.FILE_SEPARATOR);
		return sb.toString();
	}
}
