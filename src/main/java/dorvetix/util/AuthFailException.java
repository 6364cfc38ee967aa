package dorvetix.util;

/**
 * Thrown when an account cannot be read (account.xml missing or broken, no database row), so
 * that the user cannot be authenticated.
 */
public class AuthFailException extends Exception
{
	/**
	 * This is a fixed serial version for this serializable exception.
	 */
	private static final long serialVersionUID = 1L;

	public AuthFailException(String message)
	{
		super(message);
	}
}
