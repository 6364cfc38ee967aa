package dorvetix.util.cache;

import dorvetix.util.ByteBuffer;

/**
 * Pool of growable dorvetix.util.ByteBuffer objects used to build mail contents (mime.Message).
 * Handed out cleared; a buffer that grew very large is not kept, so the pool does not hold on to
 * the memory of one big mail.
 */
public class ByteBufferPoolManager extends ObjectPoolManager
{
	private static final int MAX_KEEP = 1024 * 1024;
	public static final ByteBufferPoolManager SINGLETON = new ByteBufferPoolManager();

	private ByteBufferPoolManager()
	{
		super(64);
	}

	protected Object create()
	{
		return new ByteBuffer();
	}

	protected boolean reset(Object o)
	{
		if (!(o instanceof ByteBuffer))
			return false;
		ByteBuffer bb = (ByteBuffer) o;
		// A buffer holding more than MAX_KEEP (1 MB) of content is dropped rather than cleared, so
		// its memory goes to the GC.
		if (bb.getLength() > MAX_KEEP)
			return false;
		// Cleared only after the size check, so a kept buffer always comes back empty.
		bb.clear();
		return true;
	}
}
