package dorvetix.util;

/**
 * Mutable long holder, used as an out-parameter (e.g. bytes read by ReadLineInput).
 */
public class LongObj
{
	/**
	 * Callers read and write this field directly; it starts at zero.
	 */
	public long l = 0;

	public LongObj()
	{
	}

	public LongObj(long l)
	{
		this.l = l;
	}
}
