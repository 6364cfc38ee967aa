package dorvetix.util;

/**
 * Total size in bytes and number of the files under a directory (see Util.getDirSizeNumber).
 */
public class ReturnFileSizeNum
{
	/**
	 * Both start at zero, and callers add to them.
	 */
	public long lSize = 0;
	public int iNumber = 0;

	public ReturnFileSizeNum()
	{
	}
}
