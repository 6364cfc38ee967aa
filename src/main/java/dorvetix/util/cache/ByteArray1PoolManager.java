package dorvetix.util.cache;

/**
 * Pool of one-byte arrays (byte[1]), the read buffer of the byte-by-byte line readers of Util.
 */
public class ByteArray1PoolManager extends ObjectPoolManager
{
	public static final ByteArray1PoolManager SINGLETON = new ByteArray1PoolManager();

	private ByteArray1PoolManager()
	{
		// At most 256 idle arrays are kept.
		super(256);
	}

	protected Object create()
	{
		return new byte[1];
	}

	protected boolean reset(Object o)
	{
		// Anything but a one-byte array is refused, so returnObject drops it instead of pooling
		// it.
		if (!(o instanceof byte[]) || ((byte[]) o).length != 1)
			return false;
		((byte[]) o)[0] = 0;
		return true;
	}
}
