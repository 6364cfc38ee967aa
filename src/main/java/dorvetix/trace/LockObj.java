package dorvetix.trace;

/**
 * A lock object for one address with the number of threads using it (MakeTraceDB).
 */
public class LockObj {
	/**
	 * This is a plain public field. Nothing in this class synchronizes changes to it.
	 */
	public int i = 0;
}
