package dorvetix.customfolder;

/**
 * A folder the administrator defines for every user: its code (the directory name under
 * Maildir), the name shown, an optional search condition (Where) that selects its mails, and
 * whether it is created in each mailbox (bCreate).
 */
public class CustomFolder
{
	/**
	 * saveCustomerFolder accepts a code only if it passes Util.dirSafe and Folder.beBL returns
	 * false for it.
	 */
	public String FolderCode = "";
	public String FolderName = "";
	public String Where = "";
	public boolean bCreate = false;
}
