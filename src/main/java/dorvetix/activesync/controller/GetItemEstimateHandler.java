/*
 * Answers an ActiveSync GetItemEstimate request. It opens a mail session carrying the client IP
 * and parses the body. For each Collection element it asks EASSyncMailAdmin how many messages the
 * folder holds since the start time derived from FilterType. One Status, plus a Collection block
 * when the count is not -1, is appended per collection inside a single Response. No Collection
 * elements leads to a bad response.
 */
package dorvetix.activesync.controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import dorvetix.activesync.pojo.FilterType;
import dorvetix.activesync.services.EASSyncMailAdmin;
import dorvetix.activesync.utils.DOMUtils;
import dorvetix.activesync.utils.ServletUtils;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

public class GetItemEstimateHandler implements IRequestHandler {

    GetItemEstimateHandler() {
    }
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, UserAccount ua) throws IOException {

        MailSession ms = MailSession.makeSimpleSession(ua.m_domain, ua.username);
        ms.m_Clientip = WebUtil.getIP(request);
        
        final InputStream in = request.getInputStream();
        Document docu = null;
        try{
        	docu = DOMUtils.getXmlDocuFromStream(in);
        } catch(Exception e){
            e.printStackTrace();
            return;
        }

        StringBuffer sb = new StringBuffer();
        try {
            sb = procesXml(ua, ms, docu, sb);
            // procesXml returns null for a null account or document, or when the body has no
            // Collection elements.
            if (null == sb) {
                ServletUtils.sendBadResponse(response);
                return;
            }
            Document xmlDoc = DOMUtils.getDocuFromXmlStr(sb.toString());
            ServletUtils.setDataInResponse(response, xmlDoc, "GetItemEstimate");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends into the given buffer and returns that same buffer, or null without appending
     * anything.
     */
    private StringBuffer procesXml(UserAccount ua, MailSession ms,
            Document docu, StringBuffer sb) {
        if(ua == null || docu == null) {
            return null;
        }

        List<Element> collections = DOMUtils.getElements(docu.getDocumentElement(), "Collection");
        if (collections != null && collections.size() > 0) {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            sb.append("<GetItemEstimate>");
            sb.append("<Response>");
            for (int i = 0; i < collections.size(); i++) {
            	// Each collection appends its own Status (and Collection on success) in turn under
            	// the one Response element.
            	getOneFolderNum(ua, ms, collections.get(i), sb);
            }
            sb.append("</Response>");
            sb.append("</GetItemEstimate>");
        } else {
            return null;
        }
        return sb;
    }

    /**
     * Replaces the five XML special characters; null stays null. For example, O'Neil becomes
     * O&apos;Neil.
     */
    private static String escapeXmlText(String s) {
        if (s == null) {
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

    @SuppressWarnings("deprecation")
	private void getOneFolderNum(UserAccount ua, MailSession ms, Element collection,  StringBuffer sb) {

        // Nothing between here and handleRequest catches a failure to read CollectionId, so it
        // ends in handleRequest's catch and no body is set.
        final String collectionId = DOMUtils.getUniqueElement(collection, "CollectionId").getTextContent();
        int mailFilterType ;
        try {
        	Element filterTypeElement = DOMUtils.getUniqueElement(collection, "FilterType");
        	// A missing FilterType element, or a DOMException while reading it, falls back to
        	// filter 0.
        	mailFilterType = filterTypeElement == null ? 0 : Util.getInt4String(filterTypeElement.getTextContent());
        } catch (DOMException e) {
        	mailFilterType = 0;
		}

        long beginTime = FilterType.getFilterType(mailFilterType);
        int totalMsg = 0;
        try{
        	// If this throws, totalMsg stays 0 and the folder is reported as status 1 with
        	// estimate 0; only an explicit -1 yields status 2.
        	totalMsg = EASSyncMailAdmin.getRequestEmailNumInFolder(ua, ms, collectionId, beginTime);
        }catch(Exception e){
            e.printStackTrace();
        }
        
        if(totalMsg != -1) {
            sb.append("<Status>1</Status>");// 1 is ok
            sb.append("<Collection>");
            sb.append("\t <CollectionId>"+escapeXmlText(collectionId)+"</CollectionId>");
            sb.append("\t <Estimate>"+totalMsg+"</Estimate>");
            sb.append("</Collection>");
        } else {
            // On failure only the status is written, with no Collection block naming the folder.
            sb.append("<Status>2</Status>");
        }
    }

}
