package dorvetix.util.cache;

/**
 * Pool of java.nio.ByteBuffer line buffers (BUFFER_SIZE bytes, enough for the longest line the
 * line readers of Util take: 8192 bytes). Handed out cleared (position 0).
 */
public class NioByteBufferPoolManager extends ObjectPoolManager
{
	/**
	 * The line limit of 8192 bytes plus 16 spare bytes.
	 */
	public static final int BUFFER_SIZE = 8192 + 16;
	public static final NioByteBufferPoolManager SINGLETON = new NioByteBufferPoolManager();

	private NioByteBufferPoolManager()
	{
		super(128);
	}

	protected Object create()
	{
		return java.nio.ByteBuffer.allocate(BUFFER_SIZE);
	}

	protected boolean reset(Object o)
	{
		// A buffer of any other capacity is refused, so every buffer handed out has exactly
		// BUFFER_SIZE bytes.
		if (!(o instanceof java.nio.ByteBuffer) || ((java.nio.ByteBuffer) o).capacity() != BUFFER_SIZE)
			return false;
		((java.nio.ByteBuffer) o).clear();
		return true;
	}
}
