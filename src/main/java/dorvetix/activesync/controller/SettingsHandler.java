/*
 * Answers a settings request with a fixed Settings XML reply whose only user data is the account's
 * SMTP address, built as "username@domain". The string is parsed into a DOM and written to the
 * response.
 */
package dorvetix.activesync.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

import dorvetix.activesync.utils.DOMUtils;
import dorvetix.activesync.utils.ServletUtils;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

public class SettingsHandler implements IRequestHandler {	
	/**
	 * The constructor is package-private, so only code in this package can create the handler.
	 */
	SettingsHandler(){
		
	}
	
	public void handleRequest(HttpServletRequest request,HttpServletResponse response,UserAccount ua) {

		StringBuffer sb = new StringBuffer();
		
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<Settings>");
			sb.append("<Status>1</Status>");
		
			sb.append("<UserInformation>");
				sb.append("<Status>1</Status>");
				sb.append("<Get>");
					sb.append("<EmailAddresses>");
						// The address is escaped because the string is parsed as XML at the next
						// step.
						sb.append("<SmtpAddress>" + Util.htmlspecialchars(ua.username + "@" + ua.m_domain,false,false,true) + "</SmtpAddress>");					
					sb.append("</EmailAddresses>");
				sb.append("</Get>");
			sb.append("</UserInformation>");
		sb.append("</Settings>");
	 	
		try {			
			Document xmlDoc = DOMUtils.getDocuFromXmlStr(sb.toString());
			ServletUtils.setDataInResponse(response, xmlDoc, "Settings");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
