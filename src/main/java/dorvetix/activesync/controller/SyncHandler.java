/*
 * Handles the ActiveSync Sync command. Each Collection element of the request is copied into a
 * document of its own and passed, with a SyncCollection holding its id, account and device, to the
 * contact or email processor. Each processor's returned XML fragment is appended inside
 * Sync/Collections, and the whole reply is reparsed and written as AirSync. A temporary mail
 * session is opened per request and logged out in every case. An exception in any collection drops
 * the whole reply for a bad response.
 */
package dorvetix.activesync.controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import dorvetix.activesync.pojo.SyncCollection;
import dorvetix.activesync.utils.DOMUtils;
import dorvetix.activesync.utils.ServletUtils;
import dorvetix.util.UserAccount;
import dorvetix.web.MailSession;

/**
 * Sync 命令: 请求中的每个 Collection 单独成一个文档交给 SyncEmailHandler (邮件文件夹) 或
 * SyncContactHandler (ServerId 为 mailContact 的通讯录), 各自生成的 Collection 元素合成应答。
 * 没有请求体时 (客户端要求重复上次的请求) 只回应 200。
 */
public class SyncHandler implements IRequestHandler {

	/**
	 * Compared with the trimmed CollectionId; every other id is handled as a mail folder.
	 */
	private static final String CONTACT_COLLECTION = "mailContact";

	SyncHandler() {
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response, UserAccount ua)
			throws IOException, ServletException {
		// Only an exact length of 0 short-cuts; an unknown length (-1) goes on to parsing.
		if (request.getContentLength() == 0) {
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentLength(0);
			return;
		}
		InputStream in = request.getInputStream();
		Document doc;
		try {
			doc = DOMUtils.getXmlDocuFromStream(in);
		} catch (Exception e) {
			e.printStackTrace();
			ServletUtils.sendBadResponse(response);
			return;
		}
		List<Element> collections = DOMUtils.getElements(doc.getDocumentElement(), "Collection");
		if (collections == null) {
			ServletUtils.sendBadResponse(response);
			return;
		}
		String deviceId = request.getParameter("DeviceId");
		String account = ua.username + "@" + ua.m_domain;
		MailSession ms = MailSession.makeSimpleSession(ua.m_domain, ua.username);
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<Sync>");
		sb.append("<Collections>");
		try {
			for (int i = 0; i < collections.size(); i++) {
				Element collection = collections.get(i);
				String collectionId = DOMUtils.getElementText(collection, "CollectionId");
				// A Collection without a CollectionId is skipped and leaves nothing in the reply.
				if (collectionId == null || collectionId.trim().length() == 0)
					continue;
				collectionId = collectionId.trim();

				// A deep import gives the processor a standalone document whose root is this
				// Collection.
				Document collDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				collDoc.appendChild(collDoc.importNode(collection, true));

				SyncCollection collctn = new SyncCollection();
				collctn.setCollectionId(collectionId);
				collctn.setUserAccount(account);
				collctn.setDeviceId(deviceId);

				StringBuffer collSb = new StringBuffer();
				StringBuffer ret;
				if (CONTACT_COLLECTION.equals(collectionId))
					ret = SyncContactHandler.processContact(collSb, collDoc, ua, ms, collctn);
				else
					ret = SyncEmailHandler.processEmail(collSb, collDoc, ua, ms, collctn);
				// A null result adds nothing for that collection.
				if (ret != null)
					sb.append(ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ServletUtils.sendBadResponse(response);
			return;
		} finally {
			// Runs on the early bad-response return as well.
			ms.logoutAndRemove();
		}
		sb.append("</Collections>");
		sb.append("</Sync>");
		try {
			// Reparsing the assembled string means a malformed fragment ends in a bad response
			// instead of broken XML.
			Document xmlDoc = DOMUtils.getDocuFromXmlStr(sb.toString());
			ServletUtils.setDataInResponse(response, xmlDoc, "AirSync");
		} catch (Exception e) {
			e.printStackTrace();
			ServletUtils.sendBadResponse(response);
		}
	}
}
