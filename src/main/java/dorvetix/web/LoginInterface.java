package dorvetix.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A class named by the "loginclass" parameter of a web sign-in; it runs after the session is
 * made (request attribute "sessionid"). Returning 0 lets the normal page follow; any other
 * value means it answered the request itself.
 */
public interface LoginInterface {
	/**
	 * Any value but 0 means the response has already been written here.
	 */
	public int login(HttpServletRequest request, HttpServletResponse response);
}
