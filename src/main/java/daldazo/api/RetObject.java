package daldazo.api;

/**
 * What a request returns besides its code (for the JSON commands, the server's reply object).
 */
public class RetObject
{
	/**
	 * Stays null when a request fails before any reply arrives.
	 */
	public Object m_obj = null;
}
