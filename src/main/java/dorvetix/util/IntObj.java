package dorvetix.util;

/**
 * Mutable int holder, used as an out-parameter.
 */
public class IntObj
{
	/**
	 * Callers read and write this field directly; it starts at zero.
	 */
	public int i = 0;

	public IntObj()
	{
	}

	public IntObj(int i)
	{
		this.i = i;
	}
}
