package dorvetix.util;

/**
 * Mutable boolean holder, used as an out-parameter.
 */
public class BooleanObj
{
	/**
	 * The callee sets b, and the caller reads it after the call.
	 */
	public boolean b = false;

	public BooleanObj()
	{
	}

	public BooleanObj(boolean b)
	{
		this.b = b;
	}
}
