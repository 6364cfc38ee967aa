/*
 * Answers a search request: the request body is parsed as XML, and a "GAL" search is turned into
 * address-book results written as a Search XML reply. handleRequest reads the store name, query
 * and options, then hands them to processGAL. processGAL fills a shared StringBuffer with result
 * markup and returns a status code. That markup is appended only when the status is 0, and the
 * finished string is parsed back into a DOM before it is written to the servlet response.
 */
package dorvetix.activesync.controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import dorvetix.activesync.pojo.EASSearch;
import dorvetix.activesync.services.EASSearchAdmin;
import dorvetix.activesync.utils.DOMUtils;
import dorvetix.activesync.utils.ServletUtils;
import dorvetix.addressbook.Address;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

public class SearchHandler implements IRequestHandler {	
	public void handleRequest(HttpServletRequest request,HttpServletResponse response,UserAccount ua) 
			throws IOException,ServletException {
		
		// The session is keyed by the full address "username@domain" and tagged with the caller's
		// IP before the search runs with it.
		MailSession ms = MailSession.makeSimpleSession(ua.username + "@" + ua.m_domain);
		ms.m_Clientip = WebUtil.getIP(request);
		
		InputStream in = request.getInputStream();
		
		Element root = null; 
				
		try {
			Document document = DOMUtils.getXmlDocuFromStream(in);
			root = document.getDocumentElement();			
		} catch (Exception e) {			
			e.printStackTrace();
			// When the body fails to parse, the method returns without writing anything to the
			// response.
			return;
		}
		
		if(root == null) return;
		
		StringBuffer sb = new StringBuffer();
		
		String name = DOMUtils.getElementText(root, "Name");	
		Element options = DOMUtils.getUniqueElement(root, "Options");
		StringBuffer processSb = new StringBuffer();
		// Starts at 1 so that any name other than "GAL" leaves the result markup out of the reply.
		int status = 1;
		if("GAL".equals(name)) {			
			String queryVal = DOMUtils.getElementText(root, "Query");
			status = processGAL(ua, ms, queryVal, options, processSb);
		}else if("Mailbox".equals(name)) {
			
		}
		
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<Search xmlns=\"Search\" xmlns:GAL=\"GAL\">");
		// The top-level Status is written as 1 whatever processGAL returned; only the presence of
		// the Response block varies.
		sb.append("<Status>1</Status>");
		if(status == 0)	sb.append(processSb);
		sb.append("</Search>");				

		try {			
			// The assembled string is parsed back into a DOM, so every value in it must already be
			// XML-escaped.
			Document xmlDoc = DOMUtils.getDocuFromXmlStr(sb.toString());
			ServletUtils.setDataInResponse(response, xmlDoc, "Search");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 on success, including when there are no matches, and 1 on bad input or any
	 * exception. Markup appended before an exception is ignored because the caller only uses sb
	 * when the result is 0.
	 */
	private static int processGAL(UserAccount ua,MailSession ms,String queryVal,Element options,StringBuffer sb) {
		
		if(ua == null || ms == null || Util.checkStrIsNullStr(queryVal) ||
				options == null || sb == null)return 1;
		
		String storeName = "GAL";
				
		Element range = DOMUtils.getUniqueElement(options, "Range");
		
		// These defaults apply when Options has no Range element.
		int startIndex = 0, endIndex = 99;
		
		if(range != null) {
			String rangeStr = range.getTextContent();
			// A range such as "10-49" is split at the first hyphen, giving startIndex 10 and
			// endIndex 49.
			startIndex = Util.getInt4String(rangeStr.substring(0,rangeStr.indexOf("-")));
			endIndex = Util.getInt4String(rangeStr.substring(rangeStr.indexOf("-")+1));
		}
				
		try {
			EASSearch search = new EASSearch(queryVal,storeName,startIndex,endIndex);
			
			EASSearchAdmin.searchAddress(ua, ms, search);
			
			List<Address> resultList = search.getAddrList();			
						
			// With no matches nothing is appended, so the reply carries only the top-level Status.
			if(resultList.size() > 0) {
				sb.append("<Response>");
					sb.append("<Store>");
						sb.append("<Status>1</Status>");
						for(int i = 0; i < resultList.size(); i++) {
							Address addr = resultList.get(i);
							sb.append("<Result>");
								sb.append("<Properties>");		
									// Each field goes through Util.htmlspecialchars so that
									// characters in address data cannot break the XML that is
									// re-parsed in handleRequest.
									sb.append("<GAL:DisplayName>" + Util.htmlspecialchars(addr.Name,false,false,true) + "</GAL:DisplayName>");
									sb.append("<GAL:Phone>" + Util.htmlspecialchars(addr.Mobile,false,false,true) + "</GAL:Phone>");
									sb.append("<GAL:Office>" + Util.htmlspecialchars(addr.Department,false,false,true) + "</GAL:Office>");
									sb.append("<GAL:Title>" + Util.htmlspecialchars(addr.Employment,false,false,true) + "</GAL:Title>");
									sb.append("<GAL:Company>" + Util.htmlspecialchars(addr.Organization,false,false,true) + "</GAL:Company>");
									sb.append("<GAL:Alias>" + Util.htmlspecialchars(addr.Name,false,false,true) + "</GAL:Alias>");
									sb.append("<GAL:FirstName>" + Util.htmlspecialchars(addr.Last_name,false,false,true) + "</GAL:FirstName> ");
									sb.append("<GAL:LastName>" + Util.htmlspecialchars(addr.First_name,false,false,true) + "</GAL:LastName>");																	
									sb.append("<GAL:EmailAddress>" + Util.htmlspecialchars(addr.EmailAddress,false,false,true) + "</GAL:EmailAddress>");
								sb.append("</Properties>");
							sb.append("</Result>");							
						}
					sb.append("</Store>");
				sb.append("</Response>");
				return 0;
			}
			return 0;			
		} catch (Exception e) {			
			e.printStackTrace();
			return 1;
		}		
	}	
}
