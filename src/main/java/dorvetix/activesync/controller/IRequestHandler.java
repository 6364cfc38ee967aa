/*
 * Single contract each ActiveSync command handler implements: read the request, write the
 * response, acting for the given user account.
 */
package dorvetix.activesync.controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.util.UserAccount;

public interface IRequestHandler {
	void handleRequest(HttpServletRequest request, HttpServletResponse response, UserAccount ua)
			throws IOException, ServletException;
}
