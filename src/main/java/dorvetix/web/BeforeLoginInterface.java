package dorvetix.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A class named by the "beforeloginclass" parameter of a sign-in; it runs before the sign-in.
 * Returning 1 means it answered the request itself and the normal sign-in is skipped.
 */
public interface BeforeLoginInterface {
	/**
	 * Gets the live request and response, so it may write the whole answer itself.
	 */
	public int login(HttpServletRequest request, HttpServletResponse response);
}
