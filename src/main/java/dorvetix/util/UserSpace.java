package dorvetix.util;

/**
 * Quota view of a mailbox: the limits from the account (total size in KB, total number of
 * messages) and what is used (in KB and in bytes, message count, percentages).
 * A limit of -1 means unlimited. Filled by UserInfo.getUserSpace and UserAccountAdmin.getUserSpace.
 */
public class UserSpace
{
	/** Limit of the mailbox size in KB, -1 = unlimited. */
	public long iTotalSize = 0;
	/** Limit of the mailbox size in bytes, -1 = unlimited. */
	public long iTotalSize_byte = 0;
	/** Limit of the number of messages, -1 = unlimited. */
	public long iTotalMsg = 0;
	public long iUsedSize = 0;
	public long iUsedSize_byte = 0;
	public long iUnusedSize = 0;
	public long iUnusedSize_byte = 0;
	public long iPrecUsedSize = 0;
	public long iPrecUnusedSize = 100;
	/** Number of messages in the mailbox. */
	public long iMsgNum = 0;

	public UserSpace()
	{
	}

	/**
	 * Checks a future state of the mailbox against the limits:
	 * 0 = within the quota, 1 = the size (bytes) would pass the limit,
	 * 2 = the number of messages would pass the limit.
	 */
	public int judgeMore(long iFutureSize, long iFutureNum)
	{
		// A negative limit (-1) skips the size check; a limit of 0 lets no content in. The size is
		// checked before the count, so when both limits are passed the result is 1.
		if (iTotalSize >= 0)
		{
			// The byte limit wins when it is set. Otherwise the KB limit is scaled, e.g. 10 KB
			// gives 10240 bytes.
			long lLimit = iTotalSize_byte > 0 ? iTotalSize_byte : iTotalSize * 1024L;
			if (iFutureSize > lLimit)
				return 1;
		}
		// A count equal to the limit still fits: 100 messages against a limit of 100 gives 0.
		if (iTotalMsg >= 0 && iFutureNum > iTotalMsg)
			return 2;
		return 0;
	}
}
