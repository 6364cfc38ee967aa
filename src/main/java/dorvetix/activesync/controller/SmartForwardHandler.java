/*
 * Handler whose handleRequest has an empty body, so it reads nothing from the request and writes
 * nothing to the response.
 */
package dorvetix.activesync.controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.util.UserAccount;

public class SmartForwardHandler implements IRequestHandler {	
	public void handleRequest(HttpServletRequest request,HttpServletResponse response,UserAccount ua) 
			throws IOException,ServletException {
			
	}
}
