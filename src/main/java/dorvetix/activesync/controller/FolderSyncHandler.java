/*
 * Answers an ActiveSync FolderSync request. The reply depends only on the SyncKey in the body. Key
 * "0" is treated as an initial sync: every folder is listed and the new key 1 is returned. Any
 * other key is echoed back with zero changes. The reply is built as an XML string, parsed back
 * into a DOM, and written through ServletUtils under "FolderHierarchy". setFolders appends its Add
 * elements straight into the same buffer and returns how many it wrote.
 */
package dorvetix.activesync.controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

import dorvetix.activesync.services.EASSyncMailAdmin;
import dorvetix.activesync.utils.DOMUtils;
import dorvetix.activesync.utils.ServletUtils;
import dorvetix.util.Folder;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

public class FolderSyncHandler implements IRequestHandler {
    FolderSyncHandler() {}
	public void handleRequest(HttpServletRequest request, HttpServletResponse response, UserAccount ua) throws java.io.IOException {
		final InputStream in = request.getInputStream();
		String SyncKey = null;
		
		try{
			Document docu = DOMUtils.getXmlDocuFromStream(in);
			// Any exception while parsing the body or reading SyncKey ends the request without a
			// response body.
			SyncKey = DOMUtils.getUniqueElement(docu.getDocumentElement(), "SyncKey").getTextContent();
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		
		
		if("0".equals(SyncKey)) { 
			sb.append("<FolderSync>");
			sb.append("  <Status>1</Status>");
			sb.append("  <SyncKey>1</SyncKey>");
			sb.append("  <Changes>");			
			// setFolders runs while this string is being formed, so its Add elements are appended
			// to sb before the Count text. They land inside Changes ahead of Count.
			sb.append("    <Count>"+setFolders(ua, sb)+"</Count>");
			sb.append("  </Changes>");
			sb.append("</FolderSync>");
		} else {
			sb.append("<FolderSync>");
			sb.append("  <Status>1</Status>");
			// The client's key is echoed into XML, so it is escaped first.
			sb.append("  <SyncKey>"+escapeXmlText(SyncKey)+"</SyncKey>");			
			sb.append("  <Changes>");
			sb.append("    <Count>0</Count>");
			sb.append("  </Changes>");
			sb.append("</FolderSync>");
		}
		
		try {
			// Re-parsing fails if any appended fragment is not well-formed XML. The error is
			// printed and no body is set.
			Document xmlDoc = DOMUtils.getDocuFromXmlStr(sb.toString());
			ServletUtils.setDataInResponse(response, xmlDoc, "FolderHierarchy");
		} catch(Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Replaces the five XML special characters; null stays null. For example, a<b&c becomes
	 * a&lt;b&amp;c.
	 */
	private static String escapeXmlText(String s) {
		if(s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Writes one contacts folder (when allowed) plus one Add per mail folder into sb and returns
	 * the total. For example, contacts enabled and four mail folders gives 5.
	 */
	private int setFolders(UserAccount ua, StringBuffer sb) {
		final UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@" + ua.m_domain);
		int folderCount = 0;
		// The contacts folder (Type 9) is offered unless the personal address book is disabled and
		// organisation contacts are also off.
		if(!userinfo.account.m_UserModule.disable_personaladdressbook || ServerConf.b_WM_ENABLE_ORG) {
			sb.append("<Add>");
			sb.append("<ServerId>mailContact</ServerId>");
			sb.append("<ParentId>0</ParentId>");
			sb.append("<DisplayName>\u90ae\u7bb1\u7cfb\u7edf\u901a\u8baf\u5f55</DisplayName>");
			sb.append("<Type>9</Type>");
			sb.append("</Add>");
			++folderCount;
		}
		
		// start mail
		final MailSession ms = MailSession.makeSimpleSession(ua.m_domain, ua.username);      			
		final List<Folder> mailFolderList = EASSyncMailAdmin.getFolderList(ua, ms);

		for (int i = 0; i < mailFolderList.size(); i++) {
			final Folder f = mailFolderList.get(i);
			sb.append("    <Add>");
			// The raw folder name is the ServerId, so it is escaped; the display name comes from
			// getTranslateFileName with its last argument true.
			sb.append("      <ServerId>" + escapeXmlText(f.FolderName) + "</ServerId>");
			sb.append("      <ParentId>0</ParentId>");// Root
			sb.append("      <DisplayName>" + dorvetix.util.Util.getTranslateFileName(ms, f.FolderName, true) + "</DisplayName>");// already escaped
			sb.append("      <Type>" + getMailFolderType(f) + "</Type>");
			sb.append("    </Add>");
			++folderCount;
		}
					
		// The mail session made for the listing is logged out and removed before the count is
		// returned.
		ms.logoutAndRemove();		
		return folderCount;		
	}
	
	/**
	 * Maps the fixed names new, send, draft and del to types 2, 5, 3 and 4. Any other name gives
	 * 12 (user-created mail folder), and a null folder gives an empty string.
	 */
	private static String getMailFolderType(Folder f) {
		if(f == null) {
			return "";
		}
		if("new".equals(f.FolderName)) {
			return "2";
		} else if("send".equals(f.FolderName)) {
			return "5";
		} else if ("draft".equals(f.FolderName)){
			return "3";
		} else if ("del".equals(f.FolderName)){
			return "4";
		} else {
			return "12";
		}
		// ActiveSync folder types:
//		1 User-created folder (generic)
//		2 Default Inbox folder
//		3 Default Drafts folder
//		4 Default Deleted Items folder
//		5 Default Sent Items folder
//		6 Default Outbox folder
//		7 Default Tasks folder
//		8 Default Calendar folder
//		9 Default Contacts folder
//		10 Default Notes folder
//		11 Default Journal folder
//		12 User-created Mail folder
//		13 User-created Calendar folder
//		14 User-created Contacts folder
//		15 User-created Tasks folder
//		16 User-created Journal folder
//		17 User-created Notes folder
//		18 Unknown folder type


	}

}
