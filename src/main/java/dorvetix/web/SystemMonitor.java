/*
 * Servlet-side handlers for an administration console: they read monitoring data and run a few
 * maintenance actions, then answer the browser through AjaxUtil. Each public method first resolves
 * the caller's MailSession and its UserInfo and stops with an "info.nologin" or "info.loginfail"
 * reply if either is missing; four of them also require a system administrator account. Most
 * handlers ask ControlAdmin for a RetQueue whose sbReturn holds rows split by CRLF and columns
 * split by tab. They parse that text into a list of Hashtable rows under "items", often with a
 * "pager" Hashtable beside it, and pass the result to AjaxUtil.ajaxSuccess. Handlers that delete,
 * add, unlock or unfreeze entries do so before reading the list, so the reply already shows the
 * change. The class holds no fields of its own; it reads shared static state such as
 * SysAlarm.Singleton, MailMain's session table and the CmdJsonHelp registry.
 */
package dorvetix.web;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alarm.AlarmEvent;
import dorvetix.alarm.SysAlarm;
import dorvetix.control.ret.RetQueue;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoRunInfo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.monitor.KPIMonitor;
import dorvetix.util.MailCoder;
import dorvetix.util.MailServerInfo;
import dorvetix.util.ServerInfo;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

import ixletec.jsonserver.client.CmdJsonHelp;

/**
 * Stateless collection of static request handlers. Every public method has the same signature,
 * where bAjax chooses between an Ajax failure reply and an XInfo info page for the login checks,
 * so a dispatcher can call any of them the same way.
 */
public class SystemMonitor {

	
	/**
	 * Lists one page of live sessions for the protocol named by the protocolType parameter. The
	 * protocol picks both the ControlAdmin query and the private parser that turns the reply text
	 * into rows. The two if-chains must name the same protocol strings in step, because rows are
	 * parsed with the layout that belongs to the query that produced them.
	 */
	public static void getSessionqueue(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// A null MailSession means no login at all; a session without userinfo means the login did
		// not finish. The bAjax flag only decides how the failure is shown: an Ajax error for
		// script calls, an info page for normal page loads.
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		String protocolType = WebUtil.getParameter(request, true, "protocolType"); // 记录协议类型(smtp pop3 imap...)
		@SuppressWarnings("unused")
		String type = WebUtil.getParameter(request, true, "type");
		String sid = WebUtil.getParameter(request, true, "sid");
		String useraccount = WebUtil.getParameter(request, true,"useraccount");
		
		// A missing, non-numeric or zero page size falls back to 30 rows. A parse failure leaves
		// imsgsperpage at 0, and the check below then replaces it.
		String msgsperpage = WebUtil.getParameter(request, true, "msgsperpage");
		int imsgsperpage = 0;
		try {
			imsgsperpage = Integer.parseInt(msgsperpage);
		} catch (Exception e) {
		}
		if (imsgsperpage == 0) {
			imsgsperpage = 30;
		}

		String startindex = WebUtil.getParameter(request, true, "startindex");
		// An unparsable startindex stays 0, so the first page is shown. It is handed to the server
		// query unchanged, except in the SendMail branch.
		int istartindex = 0;
		try {
			istartindex = Integer.parseInt(startindex);
		} catch (Exception e) {
		}

		Hashtable ht = null;
		try {

			RetQueue rq = null;

			// The protocol names are compared without regard to case, so "imap4" and "IMAP4" pick
			// the same query. Any other value leaves rq null.
			if ("IMAP4".equalsIgnoreCase(protocolType)) {
				rq = ControlAdmin.getIMAP4SessionQueue(istartindex,
						imsgsperpage);
			} else if ("POP3".equalsIgnoreCase(protocolType)) {
				rq = ControlAdmin.getPOP3SessionQueue(istartindex,
						imsgsperpage);
			}else if ("SMTP".equalsIgnoreCase(protocolType)) {
				rq = ControlAdmin.getSMTPSessionQueue(istartindex,
						imsgsperpage);
			}else if ("SendMail".equalsIgnoreCase(protocolType)) {
				// SendMail is the only branch that multiplies the start by the page size, so here
				// startindex counts pages rather than rows. With startindex 2 and 30 per page, the
				// server is asked for rows starting at offset 60.
				rq = ControlAdmin.getSendMailSessionQueue(istartindex*imsgsperpage,imsgsperpage);
			}else if ("XmppC2S".equalsIgnoreCase(protocolType)) {
				rq = ControlAdmin.getXMPPC2SSession(istartindex,imsgsperpage);
			}else if ("XmppC2SChatGroup".equalsIgnoreCase(protocolType)) {
				rq = ControlAdmin.getXMPPC2SChatGroupSession(istartindex,imsgsperpage);
			}else if("TransproxySession".equalsIgnoreCase(protocolType)){
				// Only the transfer-proxy query takes the extra sid and useraccount request
				// parameters, which are passed through to the server as filters.
				rq = ControlAdmin.getTransproxySession(istartindex,imsgsperpage,sid,useraccount);
			}

			// With no reply the parsers get an empty string and return an empty items list, so the
			// page still renders.
			String strQueue = "";
			if (rq != null) {
				strQueue = rq.sbReturn;
			}

			int total = rq == null ? 0 : rq.iTotalLen;
			// Integer division rounds down. For example, 65 sessions at 30 per page gives
			// totalPages 2.
			int totalPages = rq == null ? 0 : rq.iTotalLen / imsgsperpage;

			// An unrecognised protocolType leaves ht null. The ht.put of the pager below then
			// throws, and the catch answers "info.serverinfofail".
			if ("IMAP4".equalsIgnoreCase(protocolType)) {
				ht = getIMAP4SessionQueueFields(strQueue);
			} else if ("POP3".equalsIgnoreCase(protocolType)) {
				ht = getPOP3SessionQueueFields(strQueue);
			}else if ("SMTP".equalsIgnoreCase(protocolType)) {
				ht = getSmtpSessionQueueFields(strQueue);
			}else if ("SendMail".equalsIgnoreCase(protocolType)) {
				ht = getSendMailSessionQueueFields(strQueue);
			}else if ("XmppC2S".equalsIgnoreCase(protocolType)) {
				ht = getXmppC2SSessionQueueFields(ms, strQueue);
			}else if ("XmppC2SChatGroup".equalsIgnoreCase(protocolType)) {
				ht = getXmppC2SChatGroupSessionQueueFields(ms, strQueue);
			}else if("TransproxySession".equalsIgnoreCase(protocolType)){
				ht = getTransproxySessionQueueFields(ms, strQueue);
			}
			
			// The pager echoes the values actually used, including any defaults that were applied,
			// so the client can page from them.
			Hashtable pager = new Hashtable();
			pager.put("total", total);
			pager.put("totalPages", totalPages);
			pager.put("startindex", istartindex);
			pager.put("msgsperpage", imsgsperpage);
			
			ht.put("pager", pager);
			
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);

		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}

	}
	
	/**
	 * Turns the IMAP4 reply into rows. Lines with fewer than four tab-separated fields are
	 * skipped. filterid is the 1-based line position in the reply, so a skipped line still uses up
	 * its number. The columns this protocol lacks are filled with a single space, so every session
	 * row carries the same keys and one table can show any protocol.
	 */
	private static Hashtable getIMAP4SessionQueueFields(String strQueue) {
		Hashtable map = new Hashtable();
		List sessions = new ArrayList();
		Map session = null;
		if (!strQueue.equals("")) {
			String[] strMsgs = strQueue.split("\r\n");
			for (int i = 0; i < strMsgs.length; i++) {
				// get queue cmd's detail info
				String strFields[];
				strFields = strMsgs[i].split("\t");
				if (strFields.length >= 4) {
					session = new Hashtable();
					int temp = i + 1;
					session.put("filterid", temp);
					// Column layout for IMAP4: 0 session id, 1 client IP, 2 user name, 3 status.
					session.put("sessionId", strFields[0]);
					session.put("clientIP", strFields[1]);
					session.put("helo", " ");
					session.put("sender", " ");
					session.put("recipient", " ");
					session.put("username", strFields[2]);
					session.put("status", strFields[3]);
					session.put("resource", " ");
					sessions.add(session);
				}
			}
		}
		map.put("items", sessions);
		return map;
	}

	/**
	 * Parses the SMTP reply. It shares the row keys with the other mail parsers, but here helo,
	 * sender and recipient come from the reply and username is blank.
	 */
	private static Hashtable getSmtpSessionQueueFields(String strQueue) {
		Hashtable map = new Hashtable();
		List sessions = new ArrayList();
		Map session = null;
		if (!strQueue.equals("")) {
			String[] strMsgs = strQueue.split("\r\n");
			for (int i = 0; i < strMsgs.length; i++) {
				// get queue cmd's detail info
				String strFields[];
				strFields = strMsgs[i].split("\t");
				if (strFields.length >= 4) {
					session = new Hashtable();
					int temp = i + 1;
					session.put("filterid", temp);
					// Column layout for SMTP: 0 session id, 1 client IP, 2 HELO name, 3 sender, 4
					// recipient, 5 status.
					session.put("sessionId", strFields[0]);
					session.put("clientIP", strFields[1]);
					session.put("helo", strFields[2]);
					session.put("sender", strFields[3]);
					session.put("recipient", strFields[4]);
					session.put("username", " ");
					session.put("status", strFields[5]);
					session.put("resource", " ");
					sessions.add(session);
				}
			}
		}
		map.put("items", sessions);
		return map;
	}
	
	/**
	 * Parses the POP3 reply. It uses the same column layout and blank-filled keys as the IMAP4
	 * parser: id, IP, user, status.
	 */
	private static Hashtable getPOP3SessionQueueFields(String strQueue) {
		Hashtable map = new Hashtable();
		List sessions = new ArrayList();
		Map session = null;
		if (!strQueue.equals("")) {
			String[] strMsgs = strQueue.split("\r\n");
			for (int i = 0; i < strMsgs.length; i++) {
				// get queue cmd's detail info
				String strFields[];
				strFields = strMsgs[i].split("\t");
				if (strFields.length >= 4) {
					session = new Hashtable();
					int temp = i + 1;
					session.put("filterid", temp);
					session.put("sessionId", strFields[0]);
					session.put("clientIP", strFields[1]);
					session.put("helo", " ");
					session.put("sender", " ");
					session.put("recipient", " ");
					session.put("username", strFields[2]);
					session.put("status", strFields[3]);
					session.put("resource", " ");
					sessions.add(session);
				}
			}
		}
		map.put("items", sessions);
		return map;
	}
	
	/**
	 * Parses the SendMail reply with the SMTP six-column layout. It fills the same keys, so the
	 * client renders both outgoing and incoming SMTP sessions alike.
	 */
	private static Hashtable getSendMailSessionQueueFields(String strQueue) {
		Hashtable map = new Hashtable();
		List sessions = new ArrayList();
		Map session = null;
		if (!strQueue.equals("")) {
			String[] strMsgs = strQueue.split("\r\n");
			for (int i = 0; i < strMsgs.length; i++) {
				// get queue cmd's detail info
				String strFields[];
				strFields = strMsgs[i].split("\t");
				if (strFields.length >= 4) {
					session = new Hashtable();
					int temp = i + 1;
					session.put("filterid", temp);
					session.put("sessionId", strFields[0]);
					session.put("clientIP", strFields[1]);
					session.put("helo", strFields[2]);
					session.put("sender", strFields[3]);
					session.put("recipient", strFields[4]);
					session.put("username", " ");
					session.put("status", strFields[5]);
					session.put("resource", " ");
					sessions.add(session);
				}
			}
		}
		map.put("items", sessions);
		return map;
	}
	
	
	/**
	 * Parses the XMPP client-to-server session list. Unlike the mail parsers, the client IP is in
	 * column 0 and the session id in column 1. Column 2 holds the user, column 3 the resource and
	 * column 4 the state code. Later columns are read only when the line is long enough.
	 */
	private static Hashtable getXmppC2SSessionQueueFields(MailSession ms,String strQueue) {
		Hashtable map = new Hashtable();
		List sessions = new ArrayList();
		Map session = null;
		if (!strQueue.equals("")) {
			String[] strMsgs = strQueue.split("\r\n");
			for (int i = 0; i < strMsgs.length; i++) {
				// get queue cmd's detail info
				String strFields[];
				strFields = strMsgs[i].split("\t");
				if (strFields.length >= 4) {
					session = new Hashtable();
					int temp = i + 1;
					session.put("filterid", temp);
					session.put("sessionId", strFields[1]);
					session.put("clientIP", strFields[0]);
					session.put("helo", " ");
					session.put("sender", " ");
					session.put("recipient", " ");
					session.put("username", strFields[2]);
					// With a session, the raw state code is turned into a localized label by
					// appending it to a resource key prefix; a state of "2" looks up
					// ...sessionstate.2. Without a session the raw code is shown.
					if(ms != null){
						session.put("status", ms.resource.getString("sysmonitor.getxmppc2ssession.sessionstate."+strFields[4]));
					}else{
						session.put("status", strFields[4]);
					}
					
					session.put("resource", strFields[3]);
					// Column 5, the client version, is optional. Lines with six or more fields
					// carry it.
					if(strFields.length >5){
						session.put("clientversion",strFields[5]);
					}
					// Lines longer than seven fields are read as the extended layout: creation
					// time, then sent and received counts for presence, iq and message stanzas.
					if(strFields.length >6){
						session.put("createtime",strFields[6]);
						session.put("presence_send",strFields[7]);
						session.put("presence_recv",strFields[8]);
						session.put("iq_send",strFields[9]);
						session.put("iq_recv",strFields[10]);
						session.put("message_send",strFields[11]);
						session.put("message_recv",strFields[12]);
						
					}
					sessions.add(session);
				}
			}
		}
		map.put("items", sessions);
		return map;
	}
	
	/**
	 * Parses the XMPP chat group list. The row keys are different from the session parsers: sid is
	 * the 1-based line position, and columns 0 to 2 are room JID, owner JID and room name.
	 */
	private static Hashtable getXmppC2SChatGroupSessionQueueFields(MailSession ms,String strQueue) {
		Hashtable map = new Hashtable();
		List sessions = new ArrayList();
		Map session = null;
		if (!strQueue.equals("")) {
			String[] strMsgs = strQueue.split("\r\n");
			for (int i = 0; i < strMsgs.length; i++) {
				// get queue cmd's detail info
				String strFields[];
				strFields = strMsgs[i].split("\t");
				if (strFields.length >= 4) {
					session = new Hashtable();
					int temp = i + 1;
					session.put("sid", temp);
					session.put("roomjid", strFields[0]);
					session.put("ownerjid", strFields[1]);
					session.put("roomname", strFields[2]);
					// Group type code "0" maps to "tempcreate" and "1" to "usergroup". Any other
					// code is passed through unchanged, so new codes still show up rather than
					// being lost.
					if(strFields[3].equals("0")){
						session.put("grouptype", "tempcreate");
					}else if(strFields[3].equals("1")){
						session.put("grouptype", "usergroup");
					}else {
						session.put("grouptype", strFields[3]);
					}
					// Lines with more than four fields also supply member list, creation time and
					// sent-message count, in columns 4 to 6.
					if(strFields.length >4){
						session.put("users",strFields[4]);
						session.put("createtime",strFields[5]);
						session.put("sendmessages",strFields[6]);
					}
					
					sessions.add(session);
				}
			}
		}
		map.put("items", sessions);
		return map;
	}
	
	
	/**
	 * Parses the transfer-proxy session list into its own key set. id is the 1-based line
	 * position. Columns 0 to 7 are session id, account, sid, creation time, port count, current
	 * port count, sent length and current sent length.
	 */
	private static Hashtable getTransproxySessionQueueFields(MailSession ms,String strQueue) {
		Hashtable map = new Hashtable();
		List sessions = new ArrayList();
		Map session = null;
		if (!strQueue.equals("")) {
			String[] strMsgs = strQueue.split("\r\n");
			for (int i = 0; i < strMsgs.length; i++) {
				// get queue cmd's detail info
				String strFields[];
				strFields = strMsgs[i].split("\t");
				if (strFields.length >= 4) {
					session = new Hashtable();
					int temp = i + 1;
					session.put("id", temp);
					session.put("sessionid", strFields[0]);
					session.put("useraccount", strFields[1]);
					session.put("sid", strFields[2]);
					session.put("createtime", strFields[3]);
					session.put("portnum", strFields[4]);
					session.put("curportnum", strFields[5]);
					session.put("sendlen",strFields[6]);
					session.put("cursendlen", strFields[7]);
					
					sessions.add(session);
				}
			}
		}
		map.put("items", sessions);
		return map;
	}
	
	
	
	/**
	 * Builds a fixed list of key performance indicators as property/description pairs. The
	 * property is a label from the session's resource bundle and the description is the value from
	 * KPIMonitor. Rows appear in the order they are added here.
	 */
	public static void getPki(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		
		try
		{
			
			map = new Hashtable();
			// Labels come from ms.resource, so they follow the language of the logged-in session.
			// A missing key raises an exception, which the catch turns into a failure reply.
			map.put("property", ms.resource.getString("sysmonitor.KPI.WebResponseTime"));
			map.put("description", KPIMonitor.getWebResponseTime()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.WebRunningTime"));
			map.put("description", KPIMonitor.getWebRunningTime()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.UserRegNum"));
			map.put("description", KPIMonitor.getUserRegNum()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.WebDayLoginNum"));
			map.put("description", KPIMonitor.getWebDayLoginNum()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.SystemDBTime"));
			map.put("description", KPIMonitor.getSystemDBTime()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.WebResponseTime"));
			map.put("description", KPIMonitor.getWebResponseTime()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.RecvMailNum"));
			map.put("description", KPIMonitor.getRecvMailNum()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.SendMailNum"));
			map.put("description", KPIMonitor.getSendMailNum()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.RecvMailDataMByte"));
			map.put("description", KPIMonitor.getRecvMailDataMByte()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.SendMailDataMByte"));
			map.put("description", KPIMonitor.getSendMailDataMByte()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.HoldupVirusmailNum"));
			map.put("description", KPIMonitor.getHoldupVirusmailNum()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.HoldupSensitivemailNum"));
			map.put("description", KPIMonitor.getHoldupSensitivemailNum()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.TodayRecvMailNum"));
			map.put("description", KPIMonitor.getTodayRecvMailNum()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.TodaySendMailNum"));
			map.put("description", KPIMonitor.getTodaySendMailNum()); 
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.KPI.AvailableStorageSpace"));
			map.put("description", KPIMonitor.getAvailableStorageSpace()); 
			li.add(map);
			map = null;
			
			// The list is attached only after every KPI was read. A failure part-way therefore
			// sends no partial list.
			ht.put("items", li);
		}
		catch (Exception e)
		{
			// The early return keeps the success reply below from being sent after a failure has
			// already been written.
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
			return;
		}
		AjaxUtil.ajaxSuccess(request, response, "", "", ht);
	}
	
	/**
	 * Reports mail server paths, free space and versions as property/description rows. A fresh
	 * MailServerInfo is filled by init() before any of its values are read.
	 */
	public static void getServerinfo(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		Hashtable ht = new Hashtable();
		try
		{
			MailServerInfo msi = new MailServerInfo();
			// init() must run first: the m_ fields and getters read below are only filled in by
			// it.
			msi.init();
			
			List li = new ArrayList();
			Map map = null;
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.serverinfo.mailserver.logpathfreespace"));
			// Log-path free space gets an "M" suffix here, while the mail-directory free space
			// below is sent as the value itself with no suffix.
			map.put("description", msi.m_logPathFree + "M");
			li.add(map);
			map = null;
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.serverinfo.mailserver.maildirfreespace"));
			map.put("description", msi.m_maildirFree);
			li.add(map);
			map = null;
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.serverinfo.webmail.version"));
			// The web module version is shown with its build time in parentheses, for example
			// "X(Y)" for version X built at Y.
			map.put("description", ServerConf.version + "(" + ServerConf.buildtime + ")");
			li.add(map);
			map = null;
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.serverinfo.mailserver.version"));
			map.put("description", msi.getMailServerVersion());
			li.add(map);
			map = null;
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.serverinfo.mailserver.mailpath"));
			map.put("description", msi.getMailpath());
			li.add(map);
			map = null;
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.serverinfo.mailserver.maildir"));
			map.put("description", msi.getMaildir());
			li.add(map);
			map = null;
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.serverinfo.mailserver.logpath"));
			map.put("description", msi.m_logPath);
			li.add(map);
			map = null;
			
			ht.put("items", li);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
			return;
		}
		AjaxUtil.ajaxSuccess(request, response, "", "", ht);
	}
	
	/**
	 * Reports JVM, operating system, memory, host and thread figures as property/description rows.
	 * Most values come from the shared MailMain.m_serverinfo object and the memory figures from
	 * ServerInfo's static methods.
	 */
	public static void getWebserverinfo(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		MailServerInfo msi = new MailServerInfo();
		msi.init();
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		
		try
		{
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.java.version"));
			// MailMain.m_serverinfo is a static instance shared by the whole web application;
			// these calls only read it.
			map.put("description", MailMain.m_serverinfo.getJavaVersion());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.java.vendor"));
			map.put("description", MailMain.m_serverinfo.getJavaVendor());
			li.add(map);
			map = null;
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.java.vm.name"));
			map.put("description", MailMain.m_serverinfo.getJavaVMName());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.java.vm.version"));
			map.put("description", MailMain.m_serverinfo.getJavaVMVersion());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.java.vm.vendor"));
			map.put("description", MailMain.m_serverinfo.getJavaVMVendor());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.os.name"));
			map.put("description", MailMain.m_serverinfo.getOSName());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.os.arch"));
			map.put("description", MailMain.m_serverinfo.getOSArch());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.totalmemory"));
			// The three memory rows come from ServerInfo statics rather than from the shared
			// instance used by the rows around them.
			map.put("description", ServerInfo.getTotalMemory());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.freememory"));
			map.put("description", ServerInfo.getFreeMemory());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.maxmemory"));
			map.put("description", ServerInfo.getMaxMemory());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.heapsize"));
			map.put("description", MailMain.m_serverinfo.getHeapSize());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.uptime"));
			map.put("description", MailMain.m_serverinfo.getUpTime());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.availableprocessors"));
			map.put("description", MailMain.m_serverinfo.getAvailableProcessors());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.hostname"));
			map.put("description", MailMain.m_serverinfo.getHostName());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.hostaddress"));
			map.put("description", MailMain.m_serverinfo.getHostAddress());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.activethreadcount"));
			map.put("description", MailMain.m_serverinfo.getActiveThreadCount());
			li.add(map);
			map = null;
			
			
			map = new Hashtable();
			map.put("property", ms.resource.getString("sysmonitor.webserverinfo.activethreadgroupcount"));
			map.put("description", MailMain.m_serverinfo.getActiveThreadGroupCount());
			li.add(map);
			map = null;
			
			map = new Hashtable();
			// This row uses a fixed English label and the JVM's default file encoding, without a
			// resource lookup.
			map.put("property", "file.encoding");
			map.put("description", System.getProperty("file.encoding"));
			li.add(map);
			map = null;
			
			map = new Hashtable();
			map.put("property", "Index");
			// Shows the class name of the active mail index store, or the literal "MailIndex" when
			// no store is set.
			if(IndexGVars.mailIndexStore != null){
				map.put("description", IndexGVars.mailIndexStore.getClass().getCanonicalName());
			}else{
				map.put("description", "MailIndex");
			}
			li.add(map);
			map = null;
			
			ht.put("items", li);
			// Here the success reply is sent inside the try, so an exception while sending it also
			// reaches the failure path.
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}


	/**
	 * Manages and lists the smart-spam IP table. An optional delete or add runs first, then one
	 * page of IPs is read from ControlAdmin and returned with a pager.
	 */
	public static void getSmartSpamIp(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		
		String operationType = WebUtil.getParameter(request, true, "operationType");
		if ("delete".equals(operationType)) {
			// Delete takes every "ip" value in the request, so several IPs can be removed in one
			// call. Add below takes only the first "ip" value.
			String[] ssIPs = request.getParameterValues("ip");
			ControlAdmin.delSmartSpamIP(ssIPs);
		}
		if ("add".equals(operationType)) {
			String ip = request.getParameter("ip");
			String[] ssIPs = new String[1];
			ssIPs[0] = ip;
			ControlAdmin.addSmartSpamIP(ssIPs);
		}
		
		String msgsperpage = WebUtil.getParameter(request, true, "msgsperpage");
		int imsgsperpage = 0;
		try
		{
			imsgsperpage = Integer.parseInt(msgsperpage);
		}
		catch (Exception e)
		{
		}
		if (imsgsperpage == 0)
		{
			// The default page size here is 50, unlike the 30 used by the queue handlers.
			imsgsperpage = 50;
		}

		String startindex = WebUtil.getParameter(request, true, "startindex");
		int istartindex = 0;
		try
		{
			istartindex = Integer.parseInt(startindex);
		}
		catch (Exception e)
		{
		}

		
		// The query runs after any add or delete, so the list returned already reflects that
		// change.
		RetQueue rq = ControlAdmin.getSmartSpamIP(istartindex, imsgsperpage);
		String strQueue = "";
		int total = 0;
		if (rq != null)
		{
			strQueue = rq.sbReturn;
			total = rq.iTotalLen;
		}
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		
		
		try
		{
			
			if (! strQueue.equals(""))
			{
				// Each reply line is a single IP with no tab columns. filterid is its 1-based
				// position within this page, sent as a string.
				String[] strMsgs = strQueue.split("\r\n");
				for (int i = 0; i < strMsgs.length; i++)
				{
					map = new Hashtable();
					String filterid = String.valueOf(i + 1);
					String ip = strMsgs[i];
					map.put("filterid", filterid);
					map.put("ip", ip);
					li.add(map);
					map = null;
				}
			}
			
			Hashtable pager = new Hashtable();
			// The pager's own try keeps a pager problem from blocking the item list; the pager
			// then holds whatever keys were set before the failure.
			try
			{
				pager.put("total", total);
				// The page count rounds down, for example 120 IPs at 50 per page gives 2.
				pager.put("totalPages", total/imsgsperpage);
				pager.put("startindex", istartindex);
				pager.put("msgsperpage", imsgsperpage);
			}catch(Exception ex){}
			
			ht.put("pager", pager);
			ht.put("items", li);
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	
	/**
	 * Deletes selected alarms if asked, refreshes alarm state through ControlAdmin.getAlarm, then
	 * pages through SysAlarm.Singleton.alAlarmEvent. The page is cut out locally with subList, and
	 * the full count is returned as "total".
	 */
	public static void getSysAlarm(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		@SuppressWarnings("unused")
		String type = WebUtil.getParameter(request, true, "type");
		// These two parameters are read with the caller's bAjax flag, while the other parameters
		// in this file pass true.
		String startIndex = WebUtil.getParameter(request, bAjax, "startIndex");
		String sPerPage = WebUtil.getParameter(request, bAjax, "perPage");

		int startPage = Util.getInt4String(startIndex);
		int perPage = Util.getInt4String(sPerPage);

		String operationType = WebUtil.getParameter(request, true, "operationType");
		
		// The ids come from every "id" parameter. Deletion happens before the refresh and read, so
		// removed alarms do not show up in the returned page.
		if ("delete".equals(operationType)) {
			String[] ssids = request.getParameterValues("id");
			SysAlarm.Singleton.deleteAlarmEvents(ssids);
		}

		
		// Runs before the shared list is read, so the page is built from the state after this
		// refresh.
		ControlAdmin.getAlarm();
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		
		// This is the singleton's own list. subList below returns a view of it, not a copy, and
		// the rows are built from that view.
		List tempList = SysAlarm.Singleton.alAlarmEvent;
		
		try
		{
			AlarmEvent ae = null;
			int iSize = 0;
			int total = 0;
			if (tempList != null)
			{
				total = tempList.size();
				// Clamping the start to the list size keeps subList from failing on a start past
				// the end. With 5 alarms, start 10 and 20 per page, the start becomes 5, 5 >= 25
				// is false, and subList(5, 5) gives an empty page.
				startPage = Math.min(startPage, total);
				// A full page is cut when enough alarms remain; otherwise the page runs to the
				// end. With 12 alarms, start 10 and 5 per page, 12 >= 15 fails and subList(10, 12)
				// returns 2 alarms.
				if (total >= startPage + perPage)
				{
					tempList = tempList.subList(startPage, startPage + perPage);
				}else
				{
					tempList = tempList.subList(startPage, total);
				}
				iSize = tempList.size();
			}
			for (int i = 0; i < iSize; i ++)
			{
				ae = (AlarmEvent)tempList.get(i);
				map = new Hashtable();
				// filterid counts from 1 within the page, while id is the alarm's own identifier,
				// which the delete action expects.
				map.put("filterid",i+1);
				map.put("id", ae.id);
				map.put("alarmType", ae.getShowAlarmType());
				map.put("showTime",  ae.getShowTime());
				map.put("showDesc",  ae.getShowDesc());
				li.add(map);
				map = null;
			}
			ht.put("items", li);
			ht.put("total", total);
			
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	
	/**
	 * Collects the count of current alarms for each server registered in CmdJsonHelp, plus one
	 * entry keyed "webmail" for this web module. The result is sent as a JSON array
	 * "realalarmlist" of key/num objects.
	 */
	public static void getAllRealAlarm(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		JSONObject jsObj = new JSONObject();
		try {
			Enumeration enumx = CmdJsonHelp.m_ghsAllCmdJsonHelp.elements();
			JSONArray ja = new JSONArray();
			while (enumx.hasMoreElements()) 
			{
				CmdJsonHelp cjh = (CmdJsonHelp) enumx.nextElement();
				int iNum = 0;
				// A server that fails to answer is logged and listed with num 0, so one failure
				// does not drop the other servers.
				try {
					iNum = cjh.getServerRealAlarmNum();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				JSONObject jsObjTemp = new JSONObject();
				jsObjTemp.put("key", cjh.s_key);
				jsObjTemp.put("num", iNum);
				ja.put(jsObjTemp);
			}
			
			// The webmail entry is appended after the registry loop, so it is the last element of
			// the array.
			JSONObject jsObjTemp = new JSONObject();
			jsObjTemp.put("key", "webmail");
			jsObjTemp.put("num", SysAlarm.Singleton.getRealAlarmEventNum());

			ja.put(jsObjTemp);
			jsObj.put("realalarmlist", ja);
		} catch (Exception e) {
		}
		
		// Failures inside the try above are swallowed, so this success reply is sent even when the
		// array is missing or incomplete.
		AjaxUtil.ajaxSuccess(request, response,jsObj);
	}
	
	
	/**
	 * Lists one page of the web application's own logged-in sessions from MailMain's session
	 * table. Sessions are filtered by login type and, optionally, by exact account and client IP.
	 * total counts every match, while only matches inside the requested window become rows.
	 */
	public static void getWebOnLine(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		int total = 0;
		int totalPages = 0;
		int istartindex = 0;
		int imsgsperpage = 0;
		int iendindex = 0;
		
		String msgsperpage = WebUtil.getParameter(request, true, "msgsperpage");
		
		try {
			imsgsperpage = Integer.parseInt(msgsperpage);
			// A parsed page size of 0 becomes 2 here.
			if (imsgsperpage == 0) {
				imsgsperpage = 2;
			}
		} catch (Exception e) {
		}
		

		String startindex = WebUtil.getParameter(request, true, "startindex");
		
		try {
			istartindex = Integer.parseInt(startindex);
		} catch (Exception e) {
		}
		String logintype = WebUtil.getParameter(request, true, "logintype");
		String account = WebUtil.getParameter(request, true, "account");
		String clientip = WebUtil.getParameter(request, true, "clientip");
		
		// iendindex is exclusive. With startindex 10 and 20 per page, matches numbered 10 to 29
		// are returned.
		iendindex = istartindex + imsgsperpage;
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		
		try {
			Enumeration xenum = MailMain.s_sessionadmin.getSessions().elements();
			MailSession temp_ses = null;
			int i = 0;
			while( xenum.hasMoreElements() ){
				temp_ses = (MailSession)xenum.nextElement();
				// Sessions with no userinfo are not logged in, so they are skipped and not
				// counted.
				if( temp_ses == null || temp_ses.userinfo == null )
					continue;
				// "all" accepts every login type. "web" accepts the WEB, WAP and FLEX types, and
				// "long" only LoginType_LONG. Any other value matches no session.
				if( logintype.equals("all") || 
					( logintype.equals("web") && (temp_ses.m_iLoginType == MailSession.LoginType_WEB || temp_ses.m_iLoginType == MailSession.LoginType_WAP || temp_ses.m_iLoginType == MailSession.LoginType_FLEX )) || 
					( logintype.equals("long") && (temp_ses.m_iLoginType == MailSession.LoginType_LONG) ) ){
					boolean bFit = true;
					// An empty filter matches everything. A non-empty account or client IP must
					// match exactly, so these are not substring searches.
					if( account.equals("") == false && temp_ses.userinfo != null && temp_ses.userinfo.getUseraccount_str().equals(account) == false )
						bFit = false;
					if( clientip.equals("") == false && temp_ses.m_Clientip != null && temp_ses.m_Clientip.equals(clientip) == false )
						bFit = false;
					if( bFit == false )
						continue;
					
					total ++;
					// i counts only sessions that passed the filters, so the window is measured
					// among matches and filterid is the 1-based position among them.
					if( i >= istartindex && i < iendindex ){
						map = new Hashtable();
						map.put("filterid", i+1);
						map.put("domain", temp_ses.userinfo.domain);
						map.put("username", temp_ses.userinfo.getUid());
						map.put("ip", temp_ses.Remote_addr);
						map.put("logintime", Util.toLocalDate(temp_ses.lLoginTime));
						map.put("lastupdate", Util.toLocalDate(temp_ses.last_update));
						map.put("sessionid", temp_ses.session_id);
						String strLoginType = temp_ses.m_LoginType;
						// Long-lived sessions get "/Long" appended to their login type, for
						// example "web/Long", so the client can tell them apart.
						if (temp_ses.bLongSession) {
							strLoginType = temp_ses.m_LoginType + "/Long";
						}
						
						map.put("logintype", strLoginType);
						li.add(map);
						map = null;
					}
					
					i ++;
				}
			}
			
			Hashtable pager = new Hashtable();
			pager.put("total", total);
			pager.put("totalPages", totalPages);
			pager.put("startindex", istartindex);
			pager.put("msgsperpage", imsgsperpage);
			
			ht.put("pager", pager);
			ht.put("items", li);
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	
	/**
	 * Lists accounts locked by the SMTP sending limit and can unlock selected accounts first. The
	 * server returns the whole list, and this method cuts the requested page out itself, while
	 * total counts every line.
	 */
	public static void getSmtpMoreSpamControl(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		
		try
		{
			
			String operatorType = WebUtil.getParameter(request, true, "operatorType");
			if ("unlock".equals(operatorType))
			{
				String[] ssUseraccounts = request.getParameterValues("useraccount");
				// Unlock runs only when at least one useraccount value was sent, which avoids a
				// ControlAdmin call with no accounts.
				if (ssUseraccounts != null)
				{
					ControlAdmin.unlockSMTPMoreSpamControl(ssUseraccounts);
				}
			}
			
			RetQueue rq = null;
			
			rq = ControlAdmin.getSMTPMoreSpamControl();
			
			int total = 0;
			String startindex = WebUtil.getParameter(request, true, "startindex");
			int istartindex = Util.getInt4String(startindex);
			String msgsperpage = WebUtil.getParameter(request, true, "msgsperpage");
			int imsgsperpage = Util.getInt4String(msgsperpage);
			
			// SimpleDateFormat is not safe to share between threads, and a new one is made for
			// each request here. Its "hh" pattern gives a 12-hour clock with no AM/PM marker.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm");
			String strQueue = "";
			// Only a reply with iRet 0 is read; otherwise the list stays empty and total stays 0.
			if (rq != null && rq.iRet == 0)
			{
				strQueue = rq.sbReturn;
			}
			
			if (! strQueue.equals(""))
			{
				String[] strMsgs = strQueue.split("\r\n");
				for (int i = 0; i < strMsgs.length; i++)
				{
					if (i >= istartindex && i < istartindex + imsgsperpage)
					{
						try
						{
							String[] strFields = strMsgs[i].split("\t");
							if (strFields.length < 3)
							{
								continue;
							}
							map = new Hashtable();
							String useraccount = strFields[0] == null ? "" : strFields[0];
							String requestNum = strFields[1] == null ? "" : strFields[1];
							String lockType = strFields[3] == null ? "" : strFields[3];
							// Column 2 holds seconds, which are scaled to milliseconds for Date.
							// For example, 60 becomes 60000 ms, one minute after the epoch.
							String happenTime = sdf.format(new Date(Util.getLong4String(strFields[2]) * 1000));
							
							map.put("filterid", i+1);
							map.put("useraccount", useraccount);
							map.put("requestNum", requestNum);
							map.put("happenTime", happenTime);
							map.put("lockType", lockType);
							li.add(map);
							map = null;
						}
						catch(Exception e)
						{
							
						}
					}
					// total counts every line, including ones outside the page and ones skipped
					// for short or bad fields, so it matches the number of reply lines.
					total ++;
				}
			}
			
			Hashtable pager = new Hashtable();
			pager.put("total", total);
			pager.put("startindex", istartindex);
			pager.put("msgsperpage", imsgsperpage);
			
			ht.put("pager", pager);
			ht.put("items", li);
			
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}

	
	/**
	 * Shows the XMPP server's socket and request-backlog figures. Each reply line needs at least
	 * two tab-separated fields; shorter lines are skipped, and filterid still keeps the line's
	 * position.
	 */
	public static void getXmppc2sSlmgMoni(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		
		RetQueue rq = null;
		try
		{
			rq = ControlAdmin.getXMPPC2S_SLMG_MONI();
			String strQueue = "";
			if (rq != null)
			{
				strQueue = rq.sbReturn;
			}
			
			if (! strQueue.equals(""))
			{
				String[] strMsgs = strQueue.split("\r\n");
				for (int i = 0; i < strMsgs.length; i++)
				{
					String[] strFields = strMsgs[i].split("\t");
					if (strFields.length < 2)
					{
						continue;
					}
					
					map = new Hashtable();
					map.put("filterid", i + 1);
					map.put("SocketLinedNum", strFields[0]);
					map.put("requestSqueeze", strFields[1]);
					
					li.add(map);
					map = null;
				}
			}
			
			ht.put("items", li);
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}

	
	/**
	 * Lists the general mail queues as name/count pairs with no paging. Lines with fewer than two
	 * fields are skipped.
	 */
	public static void getGeneralQueue(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		try
		{
			RetQueue rq = null;
			String strQueue = "";
			
			rq = ControlAdmin.getGeneralQueue();
			
			if (rq != null && rq.iRet == 0)
			{
				strQueue = rq.sbReturn;
			}
			
			// This second check takes the reply text whenever a reply exists, so the assignment
			// above has no further effect on strQueue.
			if (rq != null)
			{
				strQueue = rq.sbReturn;
			}
			
			Hashtable ht = new Hashtable();
			List li = new ArrayList();
			Map map = null;
			
			if (! strQueue.equals(""))
			{
				String[] strMsgs = strQueue.split("\r\n");
				for (int i = 0; i < strMsgs.length; i++)
				{
					String[] strFields = strMsgs[i].split("\t");
					String strTempFrom = null;
					if (strFields.length < 2)
					{
						continue;
					}
					map = new Hashtable();
					map.put("queuename", strFields[0]);
					map.put("queuenum", strFields[1]);
					li.add(map);
					map = null;
				}
			}
			ht.put("items", li);
			AjaxUtil.ajaxSuccess(request, response, "", null, ht);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	
	/**
	 * Lists one page of the distribution queue, filtered by the "to" and "from" parameters. Each
	 * row needs at least eight columns. The address columns are decoded and HTML-escaped before
	 * they are sent.
	 */
	public static void getDistributeQueue(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		String from = WebUtil.getParameter(request, true, "from");
		String to = WebUtil.getParameter(request, true, "to");
		String msgsperpage = WebUtil.getParameter(request, true, "msgsperpage");
		int imsgsperpage = 0;
		try
		{
			imsgsperpage = Integer.parseInt(msgsperpage);
		}
		catch (Exception e)
		{
		}
		if (imsgsperpage == 0)
		{
			imsgsperpage = 30;
		}
		
		String startindex = WebUtil.getParameter(request, true, "startindex");
		int istartindex = 0;
		try
		{
			istartindex = Integer.parseInt(startindex);
		}
		catch (Exception e)
		{
		}
		
		RetQueue rq = null;
		String strQueue = null;
		
		// ControlAdmin takes the "to" filter before "from", the reverse of the order in which they
		// are read above.
		rq = ControlAdmin.getDistributeQueue(istartindex, imsgsperpage, to, from);
		if (rq != null && rq.iRet == 0)
		{
			strQueue = rq.sbReturn;
		}
		
		if (rq != null)
		{
			strQueue = rq.sbReturn;
		}
		int total = rq == null ? 0 : rq.iTotalLen;
		// The page count rounds down, for example 95 entries at 30 per page gives 3.
		int totalPages = rq == null ? 0 : rq.iTotalLen / imsgsperpage;

		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		
		try
		{
			if (! strQueue.equals(""))
			{
				String[] strMsgs = strQueue.split("\r\n");
				for (int i = 0; i < strMsgs.length; i++)
				{
					String[] strFields = strMsgs[i].split("\t");
					String strTempFrom = null;
					if (strFields.length < 8)
					{
						continue;
					}
					
					map = new Hashtable();
					map.put("queuefile", strFields[0]);
					map.put("destip", strFields[1]);
					
					map.put("retrytimes", strFields[2]);
					try
					{
						// Column 3 is the last try time in seconds, scaled to milliseconds and
						// shown in the server's locale format. If it cannot be converted, the
						// value becomes "0".
						long lTemp = Util.getLong4String(strFields[3]);
						lTemp = lTemp * 1000;
						map.put("lasttry",  Util.getDateFromLong(lTemp).toLocaleString());
					}
					catch (Exception e)
					{
						map.put("lasttry",  "0");
					}
					
					map.put("errortimes", strFields[4]);
					
					
					String strTempTo = "";
					try
					{
						strTempTo = strFields[5];
						// The address is decoded first and then HTML-escaped, so characters such
						// as < or > appear as text in the page instead of being read as markup.
						// Any failure empties the field rather than dropping the row.
						strTempTo = MailCoder.ext_decode_str(strTempTo);
						strTempTo = Util.htmlspecialchars(strTempTo, false, false);
					}
					catch (Exception e)
					{
						strTempTo = "";
						e.printStackTrace();
					}
					// The null check covers a decoder or escaper that returns null without
					// throwing, so the row never carries a null address.
					if (strTempTo == null)
					{
						strTempTo = "";
					}
					map.put("to", strTempTo);
					
					strTempFrom = "";
					try
					{
						strTempFrom = strFields[6];
						strTempFrom = MailCoder.ext_decode_str(strTempFrom);
						strTempFrom = Util.htmlspecialchars(strTempFrom, false, false);
					}
					catch (Exception e)
					{
						strTempFrom = "";
						e.printStackTrace();
					}
					if (strTempFrom == null)
					{
						strTempFrom = "";
					}
					map.put("from", strTempFrom);
					map.put("messageid", strFields[7]);
					li.add(map);
					map = null;
				}
			}
			
			Hashtable pager = new Hashtable();
			pager.put("total", total);
			pager.put("totalPages", totalPages);
			pager.put("startindex", istartindex);
			pager.put("msgsperpage", imsgsperpage);
			
			ht.put("pager", pager);
			ht.put("items", li);
			AjaxUtil.ajaxSuccess(request, response, "", null, ht);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	
	/**
	 * Works on a mail queue chosen by queuetype, which defaults to 1. It first performs an
	 * optional delete, unfroz or unfrozall action, then lists one page filtered by to/from. The
	 * success message key reports which action ran.
	 */
	public static void getQueue(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		String queuetype = WebUtil.getParameter(request, true, "queuetype");
		// A missing or non-numeric queuetype keeps the default of 1.
		int iQueueType = 1;
		try
		{
			iQueueType = Integer.parseInt(queuetype);
		}
		catch (Exception e)
		{
		}
		
		String operatorType = WebUtil.getParameter(request, true, "operatorType");
		@SuppressWarnings("unused")
		String subtype = WebUtil.getParameter(request, true, "subtype");
		
		String from = WebUtil.getParameter(request, true, "from");
		String to = WebUtil.getParameter(request, true, "to");
		String msgsperpage = WebUtil.getParameter(request, true, "msgsperpage");
		int imsgsperpage = 0;
		try
		{
			imsgsperpage = Integer.parseInt(msgsperpage);
		}
		catch (Exception e)
		{
		}
		if (imsgsperpage == 0)
		{
			imsgsperpage = 30;
		}
		
		String startindex = WebUtil.getParameter(request, true, "startindex");
		int istartindex = 0;
		try
		{
			istartindex = Integer.parseInt(startindex);
		}
		catch (Exception e)
		{
		}
		
		
		RetQueue rq = null;
		String strQueue = "";
		
		try
		{

			// A delete needs at least one criterion: one or more msgid values, a to filter or a
			// from filter. Without any, it fails early, and ControlAdmin is not called.
			if ("delete".equals(operatorType))
			{
				String[] ssMsgids = request.getParameterValues("msgid");
				// add msg_id 的条件
				if ((ssMsgids == null) && Util.strIsEmpty(to) && Util.strIsEmpty(from))
				{
					AjaxUtil.ajaxFail(request, response, "info.delqueuefail", null);
					return;
				}
				
				// The null queue path means the regular queue; getFixQueue passes an explicit path
				// in this slot.
				ControlAdmin.deleteQueue_msgid(null, iQueueType, ssMsgids, to, from);
			}
			
			// Unfreezing selected entries uses the same rule of at least one criterion as delete,
			// but reports the "info.unfrozfail" key.
			if ("unfroz".equals(operatorType))
			{
				String[] ssMsgids = request.getParameterValues("msgid");
				// add msg_id 的条件
				if ((ssMsgids == null) && Util.strIsEmpty(to) && Util.strIsEmpty(from))
				{
					AjaxUtil.ajaxFail(request, response, "info.unfrozfail", null);
					return;
				}
				
				ControlAdmin.unfrozQueue(iQueueType, null, ssMsgids, to, from);
			}
			// unfroz all
			if ("unfrozall".equals(operatorType))
			{
				// unfrozall passes null for every filter, so no msgid, to or from limits the
				// action within the chosen queue type.
				ControlAdmin.unfrozQueue(iQueueType, null, null,
						null, null);
			}
			
			// The list is read after any action, so the page returned already reflects the delete
			// or unfreeze.
			rq = ControlAdmin.getQueue(iQueueType, istartindex, imsgsperpage, to, from);
			if (rq != null && rq.iRet == 0)
			{
				strQueue = rq.sbReturn;
			}
			
			if (rq != null)
			{
				strQueue = rq.sbReturn;
			}
			
			int total = rq == null ? 0 : rq.iTotalLen;
			int totalPages = rq == null ? 0 : rq.iTotalLen / imsgsperpage;
			
			Hashtable ht = new Hashtable();
			List li = new ArrayList();
			Map map = null;
			
			if (! strQueue.equals(""))
			{
				String[] strMsgs = strQueue.split("\r\n");
				for (int i = 0; i < strMsgs.length; i++)
				{
					String[] strFields = strMsgs[i].split("\t");
					String strTempFrom = null;
					// Rows need at least ten columns. The keys are filled from columns 0 to 9 out
					// of order; for example, sendip is column 7 and mailfrom is column 2.
					if (strFields.length < 10)
					{
						continue;
					}
					map = new Hashtable();
					map.put("filterid", i+1);
					map.put("msgid", strFields[0] == null ? "" : strFields[0]);
					map.put("smtpdomain", strFields[1] == null ? "" : strFields[1]);
					map.put("sendip", strFields[7] == null ? "" : strFields[7]);
					map.put("sendtime", strFields[8] == null ? "" : strFields[8]);
					map.put("mailfrom", strFields[2] == null ? "" : strFields[2]);
					map.put("rcptto", strFields[3] == null ? "" : strFields[3]);
					try
					{
						// Columns 4 and 5 are the encoded sender and recipient. They are decoded
						// and HTML-escaped, and a failure empties the field so the row is still
						// listed.
						strTempFrom = strFields[4];
						strTempFrom = MailCoder.ext_decode_str(strTempFrom);
						strTempFrom = Util.htmlspecialchars(strTempFrom, false, false);
					}
					catch (Exception e)
					{
						strTempFrom = "";
						e.printStackTrace();
					}
					if (strTempFrom == null)
					{
						strTempFrom = "";
					}
					map.put("sendmailfrom", strTempFrom);
					String strTempTo = "";
					try
					{
						strTempTo = strFields[5];
						strTempTo = MailCoder.ext_decode_str(strTempTo);
						strTempTo = Util.htmlspecialchars(strTempTo, false, false);
					}
					catch (Exception e)
					{
						strTempTo = "";
						e.printStackTrace();
					}
					if (strTempTo == null)
					{
						strTempTo = "";
					}
					map.put("sendrcptto", strTempTo);
					map.put("mailnotes", strFields[9] == null ? "" : strFields[9]);
					map.put("messfile", strFields[6] == null ? "" : strFields[6]);

					// An eleventh column carries the size in bytes, which is formatted for
					// display; without it the size is the number 0.
					if (strFields.length > 10)
					{
						map.put("mailsize",  Util.formatbytesString(Util.getLong4String(strFields[10])));
					}else
					{
						map.put("mailsize", 0);
					}
					li.add(map);
					map = null;
				}
			}
			
			Hashtable pager = new Hashtable();
			pager.put("total", total);
			pager.put("totalPages", totalPages);
			pager.put("startindex", istartindex);
			pager.put("msgsperpage", imsgsperpage);
			
			ht.put("pager", pager);
			ht.put("items", li);
			
			// The message key follows the action: both unfreeze variants share
			// "info.unfrozsuccess", delete reports "info.delqueuesuccess", and a plain listing
			// reports "info.getqueuesuccess".
			if ("unfrozall".equals(operatorType) || "unfroz".equals(operatorType))
			{
				AjaxUtil.ajaxSuccess(request, response, "info.unfrozsuccess", null, ht);
			}else if("delete".equals(operatorType))
			{
				AjaxUtil.ajaxSuccess(request, response, "info.delqueuesuccess", null, ht);
			}else
			{
				AjaxUtil.ajaxSuccess(request, response, "info.getqueuesuccess", null, ht);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	
	/**
	 * Does the same as getQueue for a queue at an explicit path. A non-empty queuepath is
	 * required, and it is passed to every delete, unfreeze and listing call.
	 */
	public static void getFixQueue(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		String queuetype = WebUtil.getParameter(request, true, "queuetype");
		int iQueueType = 1;
		try
		{
			iQueueType = Integer.parseInt(queuetype);
		}
		catch (Exception e)
		{
		}
		
		String operatorType = WebUtil.getParameter(request, true, "operatorType");
		@SuppressWarnings("unused")
		String subtype = WebUtil.getParameter(request, true, "subtype");
		
		String queuepath = WebUtil.getParameter(request, true, "queuepath");
		if (queuepath == null)
		{
			queuepath = "";
		}
		// A missing or empty path fails before any action runs, so no queue operation runs without
		// a path.
		if (queuepath.equals(""))
		{
			AjaxUtil.ajaxFail(request, response, "info.setqueuepath", null);
			return;
		}
		
		String from = WebUtil.getParameter(request, true, "from");
		String to = WebUtil.getParameter(request, true, "to");
		String msgsperpage = WebUtil.getParameter(request, true, "msgsperpage");
		int imsgsperpage = 0;
		try
		{
			imsgsperpage = Integer.parseInt(msgsperpage);
		}
		catch (Exception e)
		{
		}
		if (imsgsperpage == 0)
		{
			imsgsperpage = 30;
		}
		
		String startindex = WebUtil.getParameter(request, true, "startindex");
		int istartindex = 0;
		try
		{
			istartindex = Integer.parseInt(startindex);
		}
		catch (Exception e)
		{
		}
		
		RetQueue rq = null;
		String strQueue = "";
		try
		{

			if ("delete".equals(operatorType))
			{
				String[] ssMsgids = request.getParameterValues("msgid");
				// add msg_id 的条件
				if ((ssMsgids == null) && Util.strIsEmpty(to) && Util.strIsEmpty(from))
				{
					AjaxUtil.ajaxFail(request, response, "info.delqueuefail", null);
					return;
				}

				ControlAdmin.deleteQueue_msgid(queuepath, iQueueType, ssMsgids, to, from);
			}
			
			if ("unfroz".equals(operatorType))
			{
				String[] ssMsgids = request.getParameterValues("msgid");
				// add msg_id 的条件
				if ((ssMsgids == null) && Util.strIsEmpty(to) && Util.strIsEmpty(from))
				{
					AjaxUtil.ajaxFail(request, response, "info.unfrozfail", null);
					return;
				}
				
				ControlAdmin.unfrozQueue(iQueueType, queuepath, ssMsgids, to, from);
			}
			// unfroz all
			if ("unfrozall".equals(operatorType))
			{
				// unfrozall sends null filters, so it covers the whole queue at this path and
				// type.
				ControlAdmin.unfrozQueue(iQueueType, queuepath, null,
						null, null);
			}
			
			// The path comes first here, where getQueue has no path argument at all.
			rq = ControlAdmin.getFixQueue(queuepath, iQueueType, istartindex, imsgsperpage, to, from);
			if (rq != null && rq.iRet == 0)
			{
				strQueue = rq.sbReturn;
			}
			
			if (rq != null)
			{
				strQueue = rq.sbReturn;
			}
			
			int total = rq == null ? 0 : rq.iTotalLen;
			int totalPages = rq == null ? 0 : rq.iTotalLen / imsgsperpage;
			
			Hashtable ht = new Hashtable();
			List li = new ArrayList();
			Map map = null;
			
			if (! strQueue.equals(""))
			{
				String[] strMsgs = strQueue.split("\r\n");
				for (int i = 0; i < strMsgs.length; i++)
				{
					String[] strFields = strMsgs[i].split("\t");
					String strTempFrom = null;
					// Row parsing matches getQueue: at least ten columns, an optional eleventh for
					// size, and decoded, escaped address columns.
					if (strFields.length < 10)
					{
						continue;
					}
					map = new Hashtable();
					map.put("filterid", i+1);
					map.put("msgid", strFields[0] == null ? "" : strFields[0]);
					map.put("smtpdomain", strFields[1] == null ? "" : strFields[1]);
					map.put("sendip", strFields[7] == null ? "" : strFields[7]);
					map.put("sendtime", strFields[8] == null ? "" : strFields[8]);
					map.put("mailfrom", strFields[2] == null ? "" : strFields[2]);
					map.put("rcptto", strFields[3] == null ? "" : strFields[3]);
					try
					{
						strTempFrom = strFields[4];
						strTempFrom = MailCoder.ext_decode_str(strTempFrom);
						strTempFrom = Util.htmlspecialchars(strTempFrom, false, false);
					}
					catch (Exception e)
					{
						strTempFrom = "";
						e.printStackTrace();
					}
					if (strTempFrom == null)
					{
						strTempFrom = "";
					}
					map.put("sendmailfrom", strTempFrom);
					String strTempTo = "";
					try
					{
						strTempTo = strFields[5];
						strTempTo = MailCoder.ext_decode_str(strTempTo);
						strTempTo = Util.htmlspecialchars(strTempTo, false, false);
					}
					catch (Exception e)
					{
						strTempTo = "";
						e.printStackTrace();
					}
					if (strTempTo == null)
					{
						strTempTo = "";
					}
					map.put("sendrcptto", strTempTo);
					map.put("mailnotes", strFields[9] == null ? "" : strFields[9]);
					map.put("messfile", strFields[6] == null ? "" : strFields[6]);

					if (strFields.length > 10)
					{
						map.put("mailsize",  Util.formatbytesString(Util.getLong4String(strFields[10])));
					}else
					{
						map.put("mailsize", 0);
					}
					li.add(map);
					map = null;
					
				}
			}
			
			Hashtable pager = new Hashtable();
			pager.put("total", total);
			pager.put("totalPages", totalPages);
			pager.put("startindex", istartindex);
			pager.put("msgsperpage", imsgsperpage);
			
			ht.put("pager", pager);
			ht.put("items", li);
			
			if ("unfrozall".equals(operatorType) || "unfroz".equals(operatorType))
			{
				AjaxUtil.ajaxSuccess(request, response, "info.unfrozsuccess", null, ht);
			}else if("delete".equals(operatorType))
			{
				AjaxUtil.ajaxSuccess(request, response, "info.delqueuesuccess", null, ht);
			}else
			{
				AjaxUtil.ajaxSuccess(request, response, "info.getqueuesuccess", null, ht);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	
	/**
	 * Lists per-thread trace counts for system administrators. Failures here always go to an XInfo
	 * info page, even for Ajax calls. The thread name "TSServer" is answered by DaldaZoUtil; every
	 * other name goes to ControlAdmin.
	 */
	public static void getThreadTrace(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		
		// A logged-in user who is not a system administrator gets the same "info.nologin" page as
		// an anonymous caller.
		if (! userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			XInfo.gotoInfo(ms, request, response, "info.nologin", null, 0);
			return;
		}
		
		String threadname = WebUtil.getParameter(request, bAjax, "threadname");
		int threadid = Util.getInt4String(WebUtil.getParameter(request, bAjax, "threadid"));
		
		// This handler reads its page size from "perpage", not "msgsperpage", while "startindex"
		// keeps its usual name.
		String msgsperpage = WebUtil.getParameter(request, true, "perpage");
		int imsgsperpage = 0;
		try
		{
			imsgsperpage = Integer.parseInt(msgsperpage);
		}
		catch (Exception e)
		{
		}
		if (imsgsperpage == 0)
		{
			imsgsperpage = 30;
		}

		String startindex = WebUtil.getParameter(request, true, "startindex");
		int total = 0;
		int istartindex = 0;
		try
		{
			istartindex = Integer.parseInt(startindex);
		}
		catch (Exception e)
		{
		}


		RetQueue rq = null;
		
		// If the DaldaZoUtil call throws, an empty RetQueue is used, so the handler still answers
		// with an empty list instead of failing.
		if (threadname != null && threadname.equals("TSServer"))
		{
			try {
				rq = DaldaZoUtil.getThreadTrace(threadname, threadid, istartindex, imsgsperpage);
			} catch (Exception e) {
				rq = new RetQueue();
			}
		}else
		{
			rq = ControlAdmin.getThreadTrace(threadname, threadid, istartindex, imsgsperpage);
		}

		String strQueue = "";
		// Only a reply with iRet 0 is parsed; total below is still taken from the reply whatever
		// iRet holds.
		if (rq != null && rq.iRet == 0)
		{
			strQueue = rq.sbReturn;
		}
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		
		try
		{
			total = rq == null ? 0 : rq.iTotalLen;
			
			if (! strQueue.equals(""))
			{
				String[] strMsgs = strQueue.split("\r\n");
				for (int i = 0; i < strMsgs.length; i++)
				{
					
					String[] strFields = strMsgs[i].split("\t");
					if (strFields.length < 3)
					{
						continue;
					}
					
					// Only the thread name is HTML-escaped; the id and count columns are sent as
					// received.
					String str0 = Util.htmlspecialchars(strFields[0], false, false);
					String str1 = strFields[1];
					String str2 = strFields[2];
					
					map = new Hashtable();
					map.put("sno", i+1);
					map.put("threadname", str0);
					map.put("threadid", str1);
					map.put("tracenum", str2);
					li.add(map);
					map = null;
				}
			}
			
			Hashtable pager = new Hashtable();
			pager.put("total", total);
			pager.put("startindex", istartindex);
			pager.put("msgsperpage", imsgsperpage);
			
			
			ht.put("pager", pager);
			ht.put("items", li);
			
			// The requested thread name is echoed back only when one was given, so the client can
			// show which thread was filtered.
			if (! threadname.equals(""))
			{
				ht.put("threadname", threadname);
			}
			
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
	
	
	/**
	 * Lists SMTP sending volume per account for system administrators, optionally filtered by
	 * useraccount. Paging is done by the server and the "perpage" parameter sets the page size.
	 */
	public static void getSMTPFolw(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		
		if (! userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			XInfo.gotoInfo(ms, request, response, "info.nologin", null, 0);
			return;
		}
		
		String useraccount = WebUtil.getParameter(request, true, "useraccount");
		
		String msgsperpage = WebUtil.getParameter(request, true, "perpage");
		int imsgsperpage = 0;
		try
		{
			imsgsperpage = Integer.parseInt(msgsperpage);
		}
		catch (Exception e)
		{
		}
		if (imsgsperpage == 0)
		{
			imsgsperpage = 30;
		}
		
		String startindex = WebUtil.getParameter(request, true, "startindex");
		int total = 0;
		int istartindex = 0;
		try
		{
			istartindex = Integer.parseInt(startindex);
		}
		catch (Exception e)
		{
		}
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		

		RetQueue rq = null;
		rq = ControlAdmin.getSMTPFlow(useraccount, istartindex, imsgsperpage);
		
		String strQueue = "";
		if (rq != null && rq.iRet == 0)
		{
			strQueue = rq.sbReturn;
		}
		
		try
		{
			total = rq == null ? 0 : rq.iTotalLen;
			
			if (! strQueue.equals(""))
			{
				String[] strMsgs = strQueue.split("\r\n");
				for (int i = 0; i < strMsgs.length; i++)
				{
					
					String[] strFields = strMsgs[i].split("\t");
					if (strFields.length < 3)
					{
						continue;
					}
					
					// The account name is HTML-escaped. Column 1 is the send count, passed as is,
					// and column 2 is a byte total formatted for display.
					String str0 = Util.htmlspecialchars(strFields[0], false, false);
					String str1 = strFields[1];
					String str2 = Util.formatbytesString(Util.getInt4String(strFields[2]));
					
					map = new Hashtable();
					map.put("filterid", i+1);
					map.put("acount", str0);
					map.put("sendnumber", str1);
					map.put("sendsize", str2);
					li.add(map);
					map = null;
				}
			}
			
			Hashtable pager = new Hashtable();
			pager.put("total", total);
			pager.put("startindex", istartindex);
			pager.put("msgsperpage", imsgsperpage);
			
			ht.put("pager", pager);
			ht.put("items", li);
			
			
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}

	
	/**
	 * Lists SMTP flow warnings per account for system administrators. Each row has an account, a
	 * warning count and a warning time.
	 */
	public static void getSMTPFlowAlert(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		
		if (! userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			XInfo.gotoInfo(ms, request, response, "info.nologin", null, 0);
			return;
		}
		
		String useraccount = WebUtil.getParameter(request, true, "useraccount");
		
		String msgsperpage = WebUtil.getParameter(request, true, "perpage");
		int imsgsperpage = 0;
		try
		{
			imsgsperpage = Integer.parseInt(msgsperpage);
		}
		catch (Exception e)
		{
		}
		if (imsgsperpage == 0)
		{
			imsgsperpage = 30;
		}
		
		String startindex = WebUtil.getParameter(request, true, "startindex");
		int total = 0;
		int istartindex = 0;
		try
		{
			istartindex = Integer.parseInt(startindex);
		}
		catch (Exception e)
		{
		}
		RetQueue rq = null;
		rq = ControlAdmin.getSMTPFlowAlert(useraccount, istartindex, imsgsperpage);
		String strQueue = "";
		if (rq != null && rq.iRet == 0)
		{
			strQueue = rq.sbReturn;
		}
		
		// total is taken from the reply even when iRet is nonzero, while the rows below are parsed
		// only when iRet is 0.
		total    = rq == null ? 0 : rq.iTotalLen;
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;

		
		try
		{
			if (rq != null && rq.iRet == 0)
			{
				if (! strQueue.equals(""))
				{
					String[] strMsgs = strQueue.split("\r\n");
					for (int i = 0; i < strMsgs.length; i++)
					{
						
						String[] strFields = strMsgs[i].split("\t");
						if (strFields.length < 3)
						{
							continue;
						}
						
						String str0 = Util.htmlspecialchars(strFields[0], false, false);
						String str1 = strFields[1];
						// the field holds seconds; multiply as long to avoid int overflow
						Date date = Util.getDateFromLong(Util.getLong4String(strFields[2]) * 1000L);
						// The time is shown in the server's locale format, not the client's.
						String str2 = date.toLocaleString();
						
						map = new Hashtable();
						map.put("filterid", i+1);
						map.put("acount", str0);
						map.put("warningNumber", str1);
						map.put("warnTime", str2);
						li.add(map);
						map = null;
					}
				}
			}
			
			Hashtable pager = new Hashtable();
			pager.put("total", total);
			pager.put("startindex", istartindex);
			pager.put("msgsperpage", imsgsperpage);
			
			ht.put("pager", pager);
			ht.put("items", li);
			
			
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
		
	}
	
	/**
	 * Shows DaldaZo store run figures for system administrators as property/description rows. If
	 * the run information cannot be fetched or any step fails, control falls through to the
	 * failure reply at the end.
	 */
	public static void getDaldaZoInfo(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		
		if (! userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			XInfo.gotoInfo(ms, request, response, "info.nologin", null, 0);
			return;
		}
		
		DaldaZoRunInfo info = null;
		try {
			// An exception is logged and leaves info null, which the null check below turns into a
			// failure reply.
			info = DaldaZoUtil.getRunInfo();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Map map = null;
		
		
		try
		{
			if (info != null)
			{
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.messagetotalstore"));
				map.put("description", info.iMessageTotalStore);
				li.add(map);
				map = null;
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.messagetotalconn"));
				map.put("description", info.iMessageTotalConn);
				li.add(map);
				map = null;
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.tracetotalstore"));
				map.put("description", info.iTraceTotalStore);
				li.add(map);
				map = null;
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.runingthreads"));
				map.put("description", info.iRuningthreads);
				li.add(map);
				map = null;
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.idelthreads"));
				map.put("description", info.iIdelthreads);
				li.add(map);
				map = null;
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.failqueuenum"));
				map.put("description", info.iFailqueuenum);
				li.add(map);
				map = null;
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.asyncqueuenum"));
				map.put("description", info.iAsyncqueuenum);
				li.add(map);
				map = null;
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.totalcachesize"));
				map.put("description", info.iTotalCacheSize);
				li.add(map);
				map = null;
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.totalmsgcachesize"));
				map.put("description", info.iTotalMsgCacheSize);
				li.add(map);
				map = null;
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.dbusedmemory"));
				map.put("description", info.iDBUsedMemory);
				li.add(map);
				map = null;
				
				map = new Hashtable();
				map.put("property", ms.resource.getString("sysmonitor.turbostoreinfo.version"));
				map.put("description", info.sVersion);
				li.add(map);
				map = null;
				
				ht.put("items", li);
				
				AjaxUtil.ajaxSuccess(request, response, "", "", ht);
				// This return keeps the failure reply at the end from also being sent after a
				// success.
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		
	}
	
	
	/**
	 * Asks a component to write a dump to the given file name. A name starting with "ts:" is sent
	 * to DaldaZoUtil with the prefix removed; any other name goes to ControlAdmin. A result of 0
	 * means success.
	 */
	public static void dumpMt(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			}
			return;
		}
		
		String dumpfilename = WebUtil.getParameter(request, true, "dumpfilename");
		// res starts at 1, so a missing or empty file name, or a DaldaZoUtil call that throws,
		// ends in the "common.failure" reply.
		int res = 1;
		if (dumpfilename != null && (! "".equals(dumpfilename)))
		{
			if (dumpfilename.startsWith("ts:"))
			{
				try {
					// The first three characters are removed, so "ts:run1" is passed on as "run1".
					res = DaldaZoUtil.dumpmt(dumpfilename.substring(3));
				} catch (Exception e) {
				}
			}else
			{
				res = ControlAdmin.dumpMT(dumpfilename);
			}
		}
		
		Hashtable ht = new Hashtable();
		try
		{
			if (res == 0)
			{
				AjaxUtil.ajaxSuccess(request, response, "", "", ht);
			}else
			{
				AjaxUtil.ajaxFail(request, response, "common.failure", null);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "info.serverinfofail", null);
		}
	}
}
