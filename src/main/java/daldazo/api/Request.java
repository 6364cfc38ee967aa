package daldazo.api;

/**
 * A request executed on a Session of the DaldaZo index-store server.
 */
public abstract class Request
{
	/**
	 * @return 0 on success, nonzero on failure
	 */
	public abstract int execute(Session session, RetObject objReturn);
}
