/*
 * Handles an ActiveSync SendMail request. It parses the XML body, takes the Mime text and whether
 * SaveInSentItems is present, and hands them with the user account to
 * EASSendMailAdmin.composeMail. The returned status is then mapped to an HTTP status. A body that
 * fails to parse ends the request before anything is written.
 */
package dorvetix.activesync.controller;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import dorvetix.activesync.services.EASSendMailAdmin;
import dorvetix.activesync.utils.DOMUtils;
import dorvetix.common.util.Util;
import dorvetix.util.UserAccount;

/*
* 发送邮件
* */
public class ComposeMailHandler implements IRequestHandler {
	/**
	 * Package-private, so only classes in this package can create the handler.
	 */
	ComposeMailHandler() {
    }
	public void handleRequest(HttpServletRequest request, HttpServletResponse response, UserAccount ua) throws IOException, ServletException {
		final InputStream in = request.getInputStream();
        Element root = null;
        try{
          Document document = DOMUtils.getXmlDocuFromStream(in);
          root = document.getDocumentElement();
        }catch(Exception e) {
          e.printStackTrace();
          return;
        }
        
        if(root == null) { // failed, abort
        	return;
        }
      
      	@SuppressWarnings("unused")
      	String clientId = DOMUtils.getElementText(root, "ClientId");
      	// Only whether getElements returns non-null is tested; the element's text is not read.
      	boolean isSaveInSentItems = DOMUtils.getElements(root, "SaveInSentItems") != null;
      	// Every literal "&#xd;" in the Mime text becomes CRLF before the message is passed on.
      	String mime = Util.replace(DOMUtils.getElementText(root, "Mime"), "&#xd;", "\r\n");
      	
      	final String cmd = request.getParameter("Cmd");
		int status = 1;
		if("SendMail".equals(cmd)) {
			status = EASSendMailAdmin.composeMail(ua, mime, isSaveInSentItems);
		}
		// Status 0 sets 200 with an empty body; a failed SendMail sets 500; otherwise nothing is
		// set on the response here.
		if(status == 0) {
			response.setStatus(HttpServletResponse.SC_OK); // 200
			response.setContentLength(0);
		} else if("SendMail".equals(cmd)) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // 500
		}
	}
}
