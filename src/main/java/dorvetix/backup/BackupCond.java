package dorvetix.backup;

/**
 * What to back up for one domain: its mails, address books and net disk files. bFileSize,
 * bFilePreFix and bSeqNo drive divBackup, which starts a new archive <prefix><seq>.zip whenever
 * the current one would pass bFileSize bytes.
 */
public class BackupCond
{
	public String	domain			= "";
	public boolean	bEmail			= true;
	public boolean	bAddressBook	= true;
	public boolean	bNetDisk		= true;
	/**
	 * Long.MAX_VALUE means no size limit, so everything goes into one archive.
	 */
	public long		bFileSize		= Long.MAX_VALUE;
	public String	bFilePreFix		= "";
	/**
	 * Sequence number used in the name of the next archive, starting at 1.
	 */
	public int		bSeqNo			= 1;
}
