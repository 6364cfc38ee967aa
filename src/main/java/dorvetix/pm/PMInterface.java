package dorvetix.pm;

/**
 * A part of the server that reports its inner state (queue sizes and the like) to PMAdmin.
 */
public interface PMInterface {
	/**
	 * Called without PMAdmin's lock; the result becomes one line ended by "\r\n".
	 */
	public String PM();
}
