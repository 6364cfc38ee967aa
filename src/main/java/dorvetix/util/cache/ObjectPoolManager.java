package dorvetix.util.cache;

import java.util.ArrayList;

/**
 * A small thread-safe pool of reusable buffers. getObject hands out a pooled object (reset to
 * empty) or a new one when the pool is empty; returnObject gives it back. At most iMaxIdle objects
 * are kept; objects that are not given back are simply collected by the GC.
 */
public abstract class ObjectPoolManager
{
	private final ArrayList m_alIdle = new ArrayList();
	private final int m_iMaxIdle;

	protected ObjectPoolManager(int iMaxIdle)
	{
		m_iMaxIdle = iMaxIdle;
	}

	/** A new pooled object. */
	protected abstract Object create();

	/** Empties an object before it is handed out again; false if it does not belong to this pool. */
	protected abstract boolean reset(Object o);

	public Object getObject()
	{
		Object o = null;
		// Only the list is locked. create runs outside the lock, so callers on an empty pool do
		// not wait on each other.
		synchronized (m_alIdle)
		{
			int n = m_alIdle.size();
			if (n > 0)
				o = m_alIdle.remove(n - 1);
		}
		if (o == null)
			return create();
		return o;
	}

	public void returnObject(Object o)
	{
		// reset runs outside the lock, before pooling. An object it refuses is simply not kept.
		if (o == null || !reset(o))
			return;
		synchronized (m_alIdle)
		{
			// With the pool full, the object is dropped and left to the GC.
			if (m_alIdle.size() >= m_iMaxIdle)
				return;
			// A linear scan over at most m_iMaxIdle entries, by identity, not equals.
			for (int i = 0; i < m_alIdle.size(); i++)
			{
				// the same object given back twice must not be handed out twice
				if (m_alIdle.get(i) == o)
					return;
			}
			m_alIdle.add(o);
		}
	}
}
