/*
 * Exposes mailbox operations as web-service calls: reading counts, ID lists, headers, raw source
 * and text of messages, sending plain, attachment-bearing and scheduled mail, deleting, tracing,
 * withdrawing and searching. Every public method follows the same path: reject missing parameters,
 * authenticate the API caller with RemoteAPIServer.auth, write a log line in the configured log
 * language, delegate to the mail store helpers (MessageAdmin, MailIndex, IndexUtil, DaldaZo
 * trace/util, the search Engine), and collect output keys in a fresh HashMap. The map and a return
 * code are then rendered by ResultUtil.getResult in the format named by resultType. The code is 0
 * only on success and -1 otherwise, except that withdraw passes through whatever code the trace
 * layer returns. The class keeps no state between calls.
 */
package dorvetix.webservice.message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;

import org.apache.axiom.attachments.Attachments;
import org.apache.axis2.context.MessageContext;

import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.log.UserLog;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexItemComparator;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoTrace;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.search.Engine;
import dorvetix.search.SearchEntity;
import dorvetix.search.SearchResultSet;
import dorvetix.trace.MakeTraceDB;
import dorvetix.trace.TraceDetail;
import dorvetix.util.Folder;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.webservice.util.ResultUtil;

/**
 * Has no fields, so each call works only on its arguments and on static server configuration and
 * helpers; concurrent calls share nothing through this object.
 */
public class WS_MessageAdminServer {

	/**
	 * message count
	 * 
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param folderName
	 * @param resultType
	 * @return String
	 */
	public String getMessageCount(String apiName, String apiPassword, String userName, String domain, String folderName,
			String resultType) {
		int iCount = 0;
		// Starts at -1 so every early return and every failure path reports -1; only the success
		// branch sets 0.
		int retCde = -1;
		HashMap values = new HashMap();

		// Missing or empty credentials, user, domain or folder are rejected before any
		// authentication or store access; "".endsWith(domain) is true only when domain is empty,
		// so it rejects the same values an equals test would.
		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".endsWith(domain) || folderName == null || "".equals(folderName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			// An authentication failure is reported under the key "auth" rather than "error",
			// still with code -1, so clients must check both keys.
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		
		// The log text language follows ServerConf.i_LOG_LANGUAGE; both branches write the same
		// event code at the same level, so only the message text differs.
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			// 1306211049
			MailMain.s_log.log(null, 2, 1306211049, "用户："+userName+"通过webService "
					+ "获取邮件数  ");
		} else {
			MailMain.s_log.log(null, 2, 1306211049, "user :"+userName+"getMessageCount by webService ");
		}
		try {
			
			// The count comes straight from MessageAdmin.getMsgCount; if it throws, "messageCount"
			// is absent and "error" carries the exception text instead.
			iCount = MessageAdmin.getMsgCount(domain, userName, folderName);
			retCde = 0;
			values.put("messageCount", iCount);
		} catch (Exception e) {
			retCde = -1;
			values.put("error", "getMessageCount error with " + e.getMessage());
			e.printStackTrace();
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306211052
				MailMain.s_log.log(null, 1, 1306211052, "用户："+userName+"通过webService "
						+ "获取邮件数 "+"错误= "+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1306211052, "user :"+userName
						+"getMessageCount by webService with error="+e.getMessage());
			}
		}
		// ResultUtil.getResult serializes the map together with the code; a caller sees only this
		// string, never an exception.
		return ResultUtil.getResult(values, resultType, retCde);
	} 

	/**
	 * getMessageIDList
	 * 
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param folderName
	 * @param resultType
	 * @param sFrom
	 * @param sCount
	 * @return
	 */
	public String getMessageIDList(String apiName, String apiPassword, String userName, String domain, String folderName, String resultType,
			String sFrom, String sCount) {
		int retCde = -1;
		HashMap values = new HashMap();
		ArrayList hsMsg = null;
		int iSize = 0;
		IndexItem ii = null;
		List items = new ArrayList();
		Map obj = null;
		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".endsWith(domain) || folderName == null || "".equals(folderName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			// 1306211100
			MailMain.s_log.log(null, 2, 1306211100, "用户："+userName+"通过webService "
					+ "获取邮件id列表  ");
		} else {
			MailMain.s_log.log(null, 2, 1306211100, "user :"+userName
					+"getMessageIDList by webService ");
		}
		try {
			// Both paging values are converted with Util.getInt4String and passed to getMsgList_s
			// as the start offset and the number of items to return.
			int iFrom = Util.getInt4String(sFrom);
			int iCount = Util.getInt4String(sCount);

			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201801
				MailMain.s_log.log(null, 2, 1306201801, "用户："+userName+"通过webService "
						+ "获取邮件id  ");
			} else {
				MailMain.s_log.log(null, 2, 1306201801, "user :"+userName
						+"getMessageIDList by webService ");
			}
			// the total size
			hsMsg = MessageAdmin.getMsgList_s(domain, userName, folderName, iFrom, iCount, 0, true);

			// A null list means the store found nothing to return; a non-null list is the
			// requested page, so "total" below is the size of this page, not of the whole folder.
			if (hsMsg != null) {
				iSize = hsMsg.size();
				for (int k = 0; k < iSize; k++) {
					obj = new HashMap();
					ii = (IndexItem) hsMsg.get(k);
					// Each entry exposes only the mail file name of the index item, which is the
					// identifier the other read and delete calls expect as messageID.
					obj.put("messageId", ii.m_sMailFileName);
					items.add(obj);
				}
				retCde = 0;
				values.put("messageIds", items);
				values.put("total", Integer.valueOf(iSize));
			} else {
				// A null list is reported under "result", not "error", with code -1.
				values.put("result", "message id not found .");
				retCde = -1;
			}

		} catch (Exception e) {
			retCde = -1;
			values.put("error", "getMessageIDList error with " + e.getMessage());
			e.printStackTrace();
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201805
				MailMain.s_log.log(null, 1, 1306201805, "用户："+userName+"通过webService "
						+ "获取邮件id列表  "+"错误="+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1306201805, "user :"+userName
						+"getMessageIDList by webService with error="+e.getMessage());
			}
		}

		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * getMessage
	 * 
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param folderName
	 * @param resultType
	 * @param messageID
	 * @return
	 */
	public String getMessage(String apiName, String apiPassword, String userName, String domain,
			String folderName, String resultType, String messageID) {
		int retCde = -1;
		HashMap values = new HashMap();
		byte[] bsTemp = null;

		// Unlike the list calls, a message ID is also required here.
		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".endsWith(domain) || folderName == null || "".equals(folderName)
				|| messageID == null || "".equals(messageID)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {

			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201645
				MailMain.s_log.log(null, 2, 1306201645, "用户："+userName+"通过webService "
						+ "获取邮件原文  ");
			} else {
				MailMain.s_log.log(null, 2, 1306201645, "user :"+userName
						+"getMessage by webService ");
			}

			// getMsgOrg returns the stored message bytes; they are decoded as UTF-8, so byte
			// sequences that are not valid UTF-8 come back as replacement characters in
			// "messageBody".
			bsTemp = MessageAdmin.getMsgOrg(domain, userName, folderName, messageID);
			if (bsTemp != null) {
				values.put("messageBody", new String(bsTemp, "UTF-8"));
				retCde = 0;
			} else {
				// A null byte array means the message does not exist in that folder; it is
				// reported under "result" with code -1.
				values.put("result", "message not found .");
				retCde = -1;
			}
		} catch (Exception e) {
			retCde = -1;
			values.put("error", "getMessage error with " + e.getMessage());
			e.printStackTrace();
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201758
				MailMain.s_log.log(null, 1, 1306201758, "用户："+userName+"通过webService "
						+ "获取邮件原文 "+"错误= "+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1306201758, "user :"+userName
						+"getMessage by webService with error="+e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * getRMessageNewList
	 * 
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param folderName
	 * @param resultType
	 * @return
	 */
	public String getRMessageNewList(String apiName, String apiPassword, String userName, String domain,
			String folderName, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();
		MailIndex mi = null;
		ArrayList alRet = null;
		List result = new ArrayList();
		IndexItem ii = null;
		HashMap item = null;

		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".endsWith(domain) || folderName == null || "".equals(folderName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201518
				MailMain.s_log.log(null, 2, 1306201518, "用户："+userName+"通过webService "
						+ "获取新邮件列表  ");
			} else {
				MailMain.s_log.log(null, 2, 1306201518, "user :"+userName
						+"getRMessageNewList by webService ");
			}

			// Opens the folder index for this user and folder, then asks it for the new items
			// sorted by message date; the true flag is passed as given.
			mi = MailIndex.getMailIndex(userName, domain, folderName, 0);
			alRet = mi.getNewItemList(true, IndexItemComparator.IndexItemComparator_MESSAGEDATE);
			if (alRet != null) {
				// Each index item becomes one map; "total" is the number of new items returned.
				int iSize = alRet.size();
				for (int i = 0; i < iSize; i++) {
					ii = (IndexItem) alRet.get(i);
					item = new HashMap();
					item.put("id", ii.m_sMailFileName);
					// Subject, sender and recipients are escaped with Util.htmlspecialchars before
					// output, so markup characters in headers reach the client as entities.
					item.put("subject", Util.htmlspecialchars(ii.m_sSubject, false, false));
					// Both dates are rendered with Date.toLocaleString, so their text depends on
					// the server's default locale and time zone; the key "receviceDate" is spelled
					// as clients receive it.
					item.put("messageDate", ii.m_dMessageDate.toLocaleString());
					item.put("receviceDate", ii.m_dReceviceDate.toLocaleString());
					item.put("from", Util.htmlspecialchars(ii.m_sFrom, false, false));
					item.put("to", Util.htmlspecialchars(ii.m_sTo, false, false));
					item.put("size", ii.m_lSize);
					item.put("flag", ii.m_iMailFlag);
					// hasAttach is turned into its string form by Util.getStr4Bool rather than
					// sent as a boolean.
					item.put("hasAttach", Util.getStr4Bool(ii.m_bHasAttach));
					result.add(item);
				}
				values.put("messages", result);
				values.put("total", Integer.valueOf(iSize));
				retCde = 0;

			} else {
				// A null list from the index is reported as "no new mail" under "result" with code
				// -1.
				values.put("result", "no new mail found  .");
				retCde = -1;
			}
		} catch (Exception e) {
			retCde = -1;
			values.put("error", "getRMessageNewList error with " + e.getMessage());
			e.printStackTrace();
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201519
				MailMain.s_log.log(null, 1, 1306201519, "用户："+userName+"通过webService "
						+ "获取新邮件列表"+"错误 = " + e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1306201519, "user :"+userName
						+"getRMessageNewList by webService with error="+e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * getRMessageList
	 * 
	 * @param userName
	 * @param domain
	 * @param folderName
	 * @param resultType
	 * @return
	 */
	public String getRMessageList(String apiName, String apiPassword, String userName, String domain,
			String folderName, String resultType, String sFrom, String sCount) {
		int retCde = -1;
		HashMap values = new HashMap();
		MailIndex mi = null;
		ArrayList alRet = null;
		List result = new ArrayList();
		IndexItem ii = null;
		HashMap item = null;

		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".endsWith(domain) || folderName == null || "".equals(folderName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201511
				MailMain.s_log.log(null, 2, 1306201511, "用户："+userName+"通过webService "
						+ "获取邮件列表  ");
			} else {
				MailMain.s_log.log(null, 2, 1306201511, "user :"+userName
						+"getRMessageList by webService ");
			}

			// Same paging conversion as the ID list call; the page comes from getMsgList_s rather
			// than from the folder index, but each item is mapped with the same keys as the
			// new-mail list.
			int iFrom = Util.getInt4String(sFrom);
			int iCount = Util.getInt4String(sCount);
			alRet = MessageAdmin.getMsgList_s(domain, userName, folderName, iFrom, iCount, 0, true);
			
			if (alRet != null) {
				int iSize = alRet.size();
				for (int i = 0; i < iSize; i++) {
					ii = (IndexItem) alRet.get(i);
					item = new HashMap();
					item.put("id", ii.m_sMailFileName);
					item.put("subject", Util.htmlspecialchars(ii.m_sSubject, false, false));
					item.put("messageDate", ii.m_dMessageDate.toLocaleString());
					item.put("receviceDate", ii.m_dReceviceDate.toLocaleString());
					item.put("from", Util.htmlspecialchars(ii.m_sFrom, false, false));
					item.put("to", Util.htmlspecialchars(ii.m_sTo, false, false));
					item.put("size", ii.m_lSize);
					item.put("flag", ii.m_iMailFlag);
					item.put("hasAttach", Util.getStr4Bool(ii.m_bHasAttach));
					result.add(item);
				}
				values.put("messages", result);
				values.put("total", Integer.valueOf(iSize));
				retCde = 0;

			} else {
				// A null page is reported under "result" with code -1.
				values.put("result", "getRMessageList no  mail found  .");
				retCde = -1;
			}
		} catch (Exception e) {
			retCde = -1;
			values.put("error", "getRMessageList error with " + e.getMessage());
			e.printStackTrace();
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201511
				MailMain.s_log.log(null, 1, 1306201511, "用户："+userName+"通过webService "
						+ "获取邮件列表 "+"错误= "+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1306201511, "user :"+userName
						+"getRMessageList by webService with error"+e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * getRMessage
	 * 
	 * @param userName
	 * @param domain
	 * @param folderName
	 * @param resultType
	 * @param messageID
	 * @return
	 */
	public String getRMessage(String apiName, String apiPassword, String userName, String domain, String folderName,
			String resultType, String messageID) {
		int retCde = -1;
		HashMap values = new HashMap();
		Message msg = null;
		File file = null;
		String path = "";
		String needDel = "";
		String prefix = "";

		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".endsWith(domain) || folderName == null || "".equals(folderName)
				|| messageID == null || "".equals(messageID)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201509
				MailMain.s_log.log(null, 2, 1306201509, "通过webService 获取邮件 ");
			} else {
				MailMain.s_log.log(null, 2, 1306201509, "getRMessage by webService ");
			}

			// All four values become directory names under the temp area below, so any that fails
			// Util.dirSafe ends the call with "nosafe" before anything is created on disk.
			if (!Util.dirSafe(userName) || !Util.dirSafe(domain) || !Util.dirSafe(folderName) || !Util.dirSafe(messageID)) {
				values.put("error", "nosafe");
				return ResultUtil.getResult(values, resultType, retCde);
			}

			// make temp dir
			prefix = MailMain.s_config.getTempPath() + SysConts.FILE_SEPARATOR + Util.getSNO();
			needDel = prefix;
			file = new File(prefix);
			// Each level is made with mkdir rather than mkdirs, so the levels must be created in
			// this order, parent before child.
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
			path = prefix + SysConts.FILE_SEPARATOR + userName + "@" + domain;
			file = new File(path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
			path = path + SysConts.FILE_SEPARATOR + folderName;
			file = new File(path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
			path = path + SysConts.FILE_SEPARATOR + messageID;
			file = new File(path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}

			// getMsgWhole reads the stored message into memory and is given the temp path as its
			// working directory for the extracted parts.
			msg = MessageAdmin.getMsgWhole(domain, userName, folderName, messageID, path);
			try {
				// The temp tree is removed straight after parsing, so only the in-memory Message
				// is used from here on; a failed delete is ignored and does not affect the
				// response.
				Util.deleteDir(new File(needDel));
			} catch (Exception e) {

			}

			if (msg != null) {
				// The Date header is optional: if it is missing or empty, "messageDate" is an
				// empty string.
				HeaderPair pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
				String strTemp6 = "";
				if (pHP != null) {
					if (pHP.m_pValue.equals("")) {
						strTemp6 = "";
					} else {
						strTemp6 = pHP.m_pValue;
						try {
							// The deprecated Date(String) parser is tried; if it throws, strTemp6
							// keeps the raw header text, so "messageDate" is either a
							// locale-formatted date or the header exactly as received.
							Date tempDate = new Date(strTemp6);
							strTemp6 = tempDate.toLocaleString();
						} catch (Exception e) {

						}
					}
				}
				// Header values are decoded from their raw bytes by getDecodeString and then
				// HTML-escaped; a missing header yields an empty string.
				String strTemp = getDecodeString(msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject"));

				retCde = 0;
				// The id reported is the message's own m_iMsgid, not the messageID argument.
				values.put("id", msg.m_iMsgid);
				values.put("subject", Util.htmlspecialchars(strTemp, false, false));
				values.put("messageDate", strTemp6);
				values.put("receviceDate", msg.m_ReceviceDate.toLocaleString());
				strTemp = getDecodeString(msg.m_MimePart.m_MimeHeader.FindHeaderPair("from"));
				values.put("from", Util.htmlspecialchars(strTemp, false, false));
				strTemp = getDecodeString(msg.m_MimePart.m_MimeHeader.FindHeaderPair("to"));
				values.put("to", Util.htmlspecialchars(strTemp, false, false));

				values.put("size", msg.m_lMsgSize);
				values.put("flag", msg.m_iMailFlag);

				// Attachments are listed from the message's attachment Hashtable, whose
				// enumeration order is not defined, so clients should not rely on the order of
				// "attachfiles".
				Enumeration enumx = msg.m_hsMimeAttach.elements();
				MimeAttach ma = null;
				// att
				boolean bHasAttach = false;
				List attachfiles = new ArrayList();
				Map item = null;
				while (enumx.hasMoreElements()) {
					ma = (MimeAttach) enumx.nextElement();
					if (ma != null) {
						// hasattach becomes true as soon as one non-null attachment is seen;
						// filesid is Util.hash of the file name, so two attachments with the same
						// name get the same filesid.
						bHasAttach = true;
						item = new HashMap();
						item.put("filename", ma.FileName);
						item.put("filelen", ma.Size);
						item.put("filesid", Util.hash(ma.FileName));
						attachfiles.add(item);
					}
				}
				values.put("attachfiles", attachfiles);
				values.put("hasattach", Util.getStr4Bool(bHasAttach));

			} else {
				// A null Message is reported as not found under "result" with code -1.
				values.put("result", "message not found .");
				retCde = -1;
			}

		} catch (Exception e) {
			retCde = -1;
			values.put("error", "getRMessage error with " + e.getMessage());
			e.printStackTrace();
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201510
				MailMain.s_log.log(null, 1, 1306201510, "通过webService 获取邮件错误= "+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1306201510, "getRMessage by webService with error"+e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * getRMessageContent
	 * 
	 * @param userName
	 * @param domain
	 * @param folderName
	 * @param resultType
	 * @param messageID
	 * @return
	 */
	public String getRMessageContent(String apiName, String apiPassword, String userName, String domain, String folderName,
			String resultType, String messageID) {
		int retCde = -1;
		HashMap values = new HashMap();
		Message msg = null;

		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".endsWith(domain) || folderName == null || "".equals(folderName)
				|| messageID == null || "".equals(messageID)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201503
				MailMain.s_log.log(null, 2, 1306201503, "通过webService 获取邮件内容 ");
			} else {
				MailMain.s_log.log(null, 2, 1306201503, "getRMessageContent by webService ");
			}

			// The message must both be found and open successfully, meaning Open returns 0; the &&
			// means Open is called only when getMsg returned an object.
			msg = MessageAdmin.getMsg(domain, userName, folderName, messageID);
			if (msg != null && msg.Open(msg.m_MsgFileName) == 0) {
				retCde = 0;

				// content
				StringBuffer sbEncode = new StringBuffer();

				// GetShowMsg_Text renders the displayable text of the message with the arguments
				// given; the result is HTML-escaped before it is returned as "messageContent".
				String strContent = msg.GetShowMsg_Text("", 0, false, sbEncode);
				values.put("messageContent", Util.htmlspecialchars(strContent, false, false));
			} else {
				// A missing message and one that fails to open are reported the same way, under
				// "result" with code -1.
				values.put("result", "message not found .");
				retCde = -1;
			}

		} catch (Exception e) {
			retCde = -1;
			values.put("error", "getRMessageContent error with " + e.getMessage());
			e.printStackTrace();
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201504
				MailMain.s_log.log(null, 1, 1306201504, "通过webService 获取邮件内容  错误 ="+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1306201504, "getRMessageContent by webService with error"+e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * sendMessage
	 * 
	 * @param userName
	 * @param domain
	 * @param to
	 * @param subject
	 * @param body
	 * @param sUseHtml
	 * @param resultType
	 * @return
	 */
	public String sendMessage(String apiName, String apiPassword, String userName, String domain, String to,
			String subject, String body, String sUseHtml, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();
		Message msg = null;

		// Only credentials, user, domain and subject are required; to and body may be null and are
		// passed to the Message unchecked.
		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".endsWith(domain) || subject == null || "".equals(subject)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201501
				MailMain.s_log.log(null, 2, 1306201501, "通过webService发送普通邮件 ");
			} else {
				MailMain.s_log.log(null, 2, 1306201501, "sendMessage by webService ");
			}

			boolean bUseHtml = Util.getBool4String(sUseHtml);
			// The message is built as a local spool message using the server's file charset; the
			// extra-header table is created if the constructor left it null.
			msg = new Message(Message.MSG_SPOOLLOCAL);
			msg.m_SendCharset = SysConts.New_FileCharSet;
			if (msg.m_hsOtherHeader == null) {
				msg.m_hsOtherHeader = new Hashtable();
			}

			msg.setBody(body);
			// Sender and sending user are both the bare address user@domain; To and RealTo are
			// both the to argument, so this call has no Cc or Bcc.
			msg.setFrom(userName + "@" + domain);
			msg.setFromUser(userName + "@" + domain);
			msg.setTo(to);
			msg.setRealTo(to);
			msg.setSubject(subject);

			// Two working paths are read from configuration: the local spool path and the server
			// temp path, passed to SendMsg as its third and second arguments.
			String tempPath = MailMain.s_config.getSpoolLocalPath();
			String serverPath = MailMain.s_config.getServerTempPath();
			// Builds a lightweight session for the sender; a failing account lookup is ignored,
			// leaving whatever account the session already had.
			MailSession ms = MailSession.makeSimpleSession(domain, userName);
			try {
				ms.userinfo.account = UserAccountAdmin.getUserAccount(domain, userName);
			} catch (Exception E) {

			}
			String savePath = null;
			// The saved copy always goes to the "send" folder; it is still passed through
			// Util.dirSafe before becoming part of a path.
			String folderName = "send";
			if (ms != null) {
				// save
				if (!Util.dirSafe(folderName)) {
					values.put("error", "nosafe");
					return ResultUtil.getResult(values, resultType, retCde);
				}

				savePath = null;
				int iMsgSendType = 0;
				long iFutureSize = 0;
				long iFutureNum = 0;

				// Quota check: the projected size is current used bytes plus the message's future
				// size, and the projected count is the current count plus one; for example 900
				// used bytes and a 200-byte message give 1100. Any nonzero result from judgeMore
				// stops the call with "notenoughspace" before anything is sent.
				UserSpace us = ms.userinfo.getUserSpace();
				iFutureSize = us.iUsedSize_byte + msg.getFutureSize();
				iFutureNum = us.iMsgNum + 1;
				int flag = us.judgeMore(iFutureSize, iFutureNum);
				if (flag != 0) {
					values.put("error", "notenoughspace");
					return ResultUtil.getResult(values, resultType, retCde);
				}

				// iSendType is fixed at 1 here, so the mode is always send-and-save and the folder
				// stays "send"; the save-only branch is never taken.
				int iSendType = 1;
				if (iSendType == 1) {
					iMsgSendType = Message.SENDTYPE_SENDMAIL_SAVEMAIL;
				} else {
					iMsgSendType = Message.SENDTYPE_SAVEMAIL;
				}

				if (iMsgSendType == Message.SENDTYPE_SENDMAIL_SAVEMAIL) {
					if (folderName == null) {
						folderName = "";
					}
					if (folderName.equals("")) {
						folderName = "send";
					}
				} else {
					if (folderName.equals("")) {
						folderName = null;
					}
				}
				if (folderName != null && !folderName.equals("")) {
					// The save directory is the user's Maildir/send; if it does not already exist
					// as a directory, the call ends with "nosafe" and nothing is sent.
					savePath = UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain) + SysConts.FILE_SEPARATOR
							+ "Maildir" + SysConts.FILE_SEPARATOR + folderName;
					File fDir = new File(savePath);
					if (!fDir.isDirectory() || !fDir.exists()) {
						values.put("error", "nosafe");
						return ResultUtil.getResult(values, resultType, retCde);
					}
				}
				// SendMsg both sends the message and stores a copy in the save folder; the tag
				// "webService" is passed as given.
				msg.SendMsg(ms, serverPath, tempPath, savePath, null, folderName, ms.userinfo.domain, iMsgSendType, bUseHtml,
						"webService");
				if (iMsgSendType == Message.SENDTYPE_SENDMAIL_SAVEMAIL) {
					// Used space is increased in this code only when the index store is not the
					// DaldaZo implementation; with DaldaZo no user-space update is made here.
					if (!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)) {
						ms.userinfo.WriteUserSpace_mod((int) msg.m_lMsgSize, 1L);
					}
					// The new message ID is added to the "send" index; an indexing failure is
					// ignored because the message has already been sent and saved.
					String[] strMsgids = new String[1];
					strMsgids[0] = msg.m_iMsgid;
					try {
						IndexUtil.addMail(ms.userinfo, "send", strMsgids, MailIndex.MailType_NORMAL, true);
					} catch (Exception e) {

					}
				}
			}
			// The new message ID is printed to standard output and not returned to the caller.
			System.out.println(msg.m_iMsgid);
			values.put("result", "email send successfully.");
			retCde = 0;
		} catch (Exception e) {
			retCde = -1;
			values.put("error", "sendMessage error with " + e.getMessage());
			e.printStackTrace();

			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201502
				MailMain.s_log.log(null, 1, 1306201502, "通过webService发送普通邮件错误= "+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1306201502, "sendMessage by webService with error="+e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * ADSendMessage Attachment Delivery Support
	 * 
	 * @param apiName
	 * @param apiPassword
	 * @param from
	 * @param tos
	 * @param subject
	 * @param body
	 * @param sHtml
	 * @param sSendType
	 * @param folderName
	 * @param resultType
	 * @param cc
	 * @param bcc
	 * @return String
	 */
	public String ADSendMessage(String apiName, String apiPassword, String from, String tos,
			String subject, String body, String sHtml, String sSendType, String folderName, String resultType,
			String cc, String bcc) {
		int retCde = -1;
		HashMap values = new HashMap();
		Message msg = null;

		// tos must not be null but may be empty; cc and bcc are optional, and folderName is
		// checked only when the message is saved.
		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || from == null
				|| "".equals(from) || tos == null || subject == null || "".equals(subject)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// send type
		int iSendType = Util.getInt4String(sSendType);
		// is it html or not
		boolean bHtml = Util.getBool4String(sHtml);
		// Only IOException is caught below, so any other exception thrown inside this block leaves
		// the method instead of becoming a -1 response.
		try {
			// Attachments come from the current Axis2 message context, so this method only works
			// while handling a web-service request that carries MIME attachment parts.
			MessageContext msgCtx = MessageContext.getCurrentMessageContext();
			Attachments attachment = msgCtx.getAttachmentMap();
			Set key = attachment.getContentIDSet();
			Iterator it = null;
			DataHandler data = null;
			String tempPath = null;
			File uploadFile = null;
			FileOutputStream os = null;
			Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
			String domain = null;
			String username = null;
			File fileDir = null;
			if (key != null) {
				it = key.iterator();
			}
			int i = 1;
			// skip the first content id
			if (it != null && it.hasNext()) {
				it.next();
			}
			while (it != null && it.hasNext()) {
				// The content ID is used as the attachment file name after URL decoding as UTF-8;
				// parts with no data or no data source are skipped without a log line.
				String fileName = (String) it.next();
				data = msgCtx.getAttachment(fileName);
				if (data == null || data.getDataSource() == null) {
					continue;
				}
				fileName = URLDecoder.decode(fileName, "UTF-8");
				System.out.println("webService start upload file ="+fileName);
				// define a temp path
				tempPath = MailMain.s_config.getTempPath() + SysConts.FILE_SEPARATOR + "attach";
				// All uploads share the temp/attach directory; if it is missing and cannot be
				// created, the loop stops, remaining attachments are dropped and the message is
				// still sent.
				fileDir = new File(tempPath);

				if (!fileDir.exists() && !fileDir.mkdir()) {
					break;
				}
				// make a file
				uploadFile = File.createTempFile("att", null, fileDir);
				// File.createTempFile gives each upload a unique "att" name, so concurrent calls
				// do not overwrite each other; the decoded content ID is kept only as the display
				// name passed to addAttachFile.
				os = new FileOutputStream(uploadFile);
				data.writeTo(os);
				tempMsg.addAttachFile(uploadFile.getAbsolutePath(), fileName);
				// The stream is closed after the file is registered; if writeTo throws first, the
				// IOException goes to the outer handler.
				if (os != null) {
					os.close();
					os = null;
				}
				// log
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					// 1306191040
					MailMain.s_log.log(null, 2, 1306191040, from+
							"通过webService 发送邮件 添加第"+(i++)+"附件 ="+fileName);
				} else {
					// The counter i advances only inside the log text, once per saved attachment,
					// so it numbers the attachments from 1 in the log.
					MailMain.s_log.log(null, 2, 1306191040, from+
							" send mail by webService with the i="+(i++)+" att = "+fileName);
				}
			}
			// When the sender cannot be parsed as a full address, the raw string is used as From;
			// in both cases user and domain are split at the first '@', and both stay null if
			// there is none.
			FullMailAddress fma = MailCoder.ParseMailFullAddress(from);
			if (fma == null) {
				tempMsg.setFrom(from);
				int iAt = from.indexOf("@");
				if(iAt != -1){
					domain = from.substring(iAt+1);
					username = from.substring(0,iAt);
				}
			} else {
				tempMsg.setFrom(fma.m_sAddress);
				tempMsg.setFromUser(fma.m_sName);
				int iAt = fma.m_sAddress.indexOf("@");
				if(iAt != -1){
					domain = fma.m_sAddress.substring(iAt+1);
					username = fma.m_sAddress.substring(0,iAt);
				}
			}
			
			// RealTo is the envelope recipient list: tos, then cc, then bcc, joined with ';' when
			// the preceding text does not already end in one; for example "a@x", "b@x" and "c@x"
			// give "a@x;b@x;c@x".
			StringBuffer strRealto = new StringBuffer();
			strRealto.append(tos);
			if (cc != null && !"".equals(cc)) {
				if (!tos.endsWith(";")) {
					strRealto.append(";");
				}
				strRealto.append(cc);
			}
			if (bcc != null && !"".equals(bcc)) {
				if (!strRealto.toString().endsWith(";")) {
					strRealto.append(";");
				}
				strRealto.append(bcc);
			}
			// To, Cc and Bcc are set separately for the headers, while RealTo carries every
			// recipient for delivery.
			tempMsg.setTo(tos);
			tempMsg.setCc(cc);
			tempMsg.setBCc(bcc);
			tempMsg.setRealTo(strRealto.toString());
			tempMsg.setBody(body);
			tempMsg.setSubject(subject);
			// temp_path is the local spool path and temppath the server temp path; SendMsg takes
			// them in the order temppath, temp_path.
			String temp_path = MailMain.s_config.getSpoolLocalPath();
			String temppath = MailMain.s_config.getServerTempPath();
			
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306191040
				MailMain.s_log.log(null, 2, 1306191040, from+
						"通过webService 发送邮件 带附件"+"from ="+from+"to ="+tos+"suject = "+subject+" iSendType =" + iSendType);
			} else {
				MailMain.s_log.log(null, 2, 1306191040, from+
						" send mail by webService with att "+"from ="+from+"to ="+tos+"suject = "+subject+" iSendType =" + iSendType);
			}
			//send directly.
			if(iSendType == 0){
				// Send type 0 sends through the server's default session with SENDTYPE_SENDMAIL:
				// no quota check, no saved copy and no index update.
				tempMsg.SendMsg(MailMain.m_defaultMs, temppath, temp_path, null, null, null,
						domain, Message.SENDTYPE_SENDMAIL, bHtml, "webservice");
			}else{
				String savePath = null;
				// Any other send type works in the sender's own session, whose user and domain
				// come from the From address parsed above.
				MailSession ms = MailSession.makeSimpleSession(domain, username);
				try {
					ms.userinfo.account = UserAccountAdmin.getUserAccount(domain, username);
				} catch (Exception E) {

				}
				if (ms != null) {
					// save
					if (!Util.dirSafe(folderName)) {
						values.put("error", "nosafe");
						return ResultUtil.getResult(values, resultType, retCde);
					}

					savePath = null;
					int iMsgSendType = 0;
					long iFutureSize = 0;
					long iFutureNum = 0;

					// Same quota projection as the plain send: used bytes plus future size,
					// message count plus one; a nonzero judgeMore result ends the call with
					// "notenoughspace".
					UserSpace us = ms.userinfo.getUserSpace();
					iFutureSize = us.iUsedSize_byte + tempMsg.getFutureSize();
					iFutureNum = us.iMsgNum + 1;
					int flag = us.judgeMore(iFutureSize, iFutureNum);
					if (flag != 0) {
						values.put("error", "notenoughspace");
						return ResultUtil.getResult(values, resultType, retCde);
					}
					
					// Send type 1 sends and saves; every other nonzero value only saves the
					// message.
					if (iSendType == 1) {
						iMsgSendType = Message.SENDTYPE_SENDMAIL_SAVEMAIL;
					} else {
						iMsgSendType = Message.SENDTYPE_SAVEMAIL;
					}

					// For send-and-save an empty or null folder defaults to "send"; for save-only
					// an empty folder becomes null, which leaves savePath null.
					if (iMsgSendType == Message.SENDTYPE_SENDMAIL_SAVEMAIL) {
						if (folderName == null) {
							folderName = "";
						}
						if (folderName.equals("")) {
							folderName = "send";
						}
					} else {
						if (folderName.equals("")) {
							folderName = null;
						}
					}
					if (folderName != null && !folderName.equals("")) {
						// The save folder must already exist under the user's Maildir, otherwise
						// the call ends with "nosafe" before sending.
						savePath = UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain) + SysConts.FILE_SEPARATOR
								+ "Maildir" + SysConts.FILE_SEPARATOR + folderName;
						File fDir = new File(savePath);
						if (!fDir.isDirectory() || !fDir.exists()) {
							values.put("error", "nosafe");
							return ResultUtil.getResult(values, resultType, retCde);
						}
					}
					tempMsg.SendMsg(ms, temppath, temp_path, savePath, null, folderName, ms.userinfo.domain, iMsgSendType,
							bHtml, "webService");
					// Only the send-and-save mode updates used space (non-DaldaZo stores) and the
					// index, and it always indexes the new ID under "send", whatever folderName
					// was used to save the copy.
					if (iMsgSendType == Message.SENDTYPE_SENDMAIL_SAVEMAIL) {
						if (!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)) {
							ms.userinfo.WriteUserSpace_mod((int) tempMsg.m_lMsgSize, 1L);
						}
						String[] strMsgids = new String[1];
						strMsgids[0] = tempMsg.m_iMsgid;
						try {
							IndexUtil.addMail(ms.userinfo, "send", strMsgids, MailIndex.MailType_NORMAL, true);
						} catch (Exception e) {

						}
					}
				}
			}
			retCde = 0;
			// The success text is returned exactly as written; clients may match on it.
			values.put("result", "email send width att successfully.");
		} catch (IOException e) {
			retCde = -1;
			values.put("error", "ADSendMessage error with " + e.getMessage());
			e.printStackTrace();
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306191044
				MailMain.s_log.log(null, 1, 1306191044, from+
						"通过webService 发送邮件带附件  error ="+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1306191044, from+
						" send mail by webService with att error"+e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * deleteMsg
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param mbtype
	 * @param msgIds
	 * @param resultType
	 * @return
	 */
	public String deleteMsg(String apiName, String apiPassword, String userName,String domain,String mbtype,String msgIds, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();
		Message msg = null;

		// Every argument except resultType is required, including the folder type mbtype and at
		// least one message ID.
		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword)  || domain == null || "".equals(domain) || 
				userName == null
				|| "".equals(userName) || msgIds == null || "".equals(msgIds)|| mbtype == null || "".equals(mbtype)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		
		try {
			
			// mbtype becomes a directory name in the delete path, so it must pass Util.dirSafe.
			if(!Util.dirSafe(mbtype)){
				values.put("error", "mail dir not safe .");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			// IDs are comma-separated; for example "m1,m2" deletes two files in the same folder.
			String[] msgnums = msgIds.split(",");
			//delete from disk
			String msgPath = null;
			boolean bSomeTime = false;
			boolean bApprove = false;

			// Folders that Folder.beBox accepts sit directly under the user path, as do the
			// scheduled and approval boxes, which also set flags for later checks; every other
			// folder lives under Maildir.
			String userPath = UserAccount.getSuitUserPath(userName, domain);
			if (Folder.beBox(mbtype)) {
				msgPath = userPath + SysConts.FILE_SEPARATOR + mbtype + SysConts.FILE_SEPARATOR;
			} else if (mbtype.equals(Folder.SOMETIME_BOX)) {
				msgPath = userPath + SysConts.FILE_SEPARATOR + Folder.SOMETIME_BOX + SysConts.FILE_SEPARATOR;
				bSomeTime = true;
			} else if (mbtype.equals(Folder.APPROVE_BOX)) {
				msgPath = userPath + SysConts.FILE_SEPARATOR + Folder.APPROVE_BOX + SysConts.FILE_SEPARATOR;
				bApprove = true;
			} else {
				msgPath = userPath + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + mbtype + SysConts.FILE_SEPARATOR;
			}
			String msgFile = "";
			String str_num = "";
			File tempFile = null;
			int iLen = msgnums.length;
			String userAccount = userName+"@"+domain;
			//log
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201440
				MailMain.s_log.log(null, 2, 1306201440, userAccount+
						"通过webService"+" 删除邮件 ("+Util.strsToStr(msgnums)+")");
			} else {
				MailMain.s_log.log(null, 2, 1306201440, userAccount+
						" delete mail ("+Util.strsToStr(msgnums)+")  by webService");
			}
			// A per-user action log entry is written only when ServerConf.b_SYS_LOG_USERACTION is
			// on; the server log line above is written in every case.
			if (ServerConf.b_SYS_LOG_USERACTION) {
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					//log
					UserLog.log(userName,domain,userAccount+
							"通过webService"+"删除邮件 ("+Util.strsToStr(msgnums)+") ");
				} else {
					//log
					UserLog.log(userName,domain,userAccount+
							" delete mail ("+Util.strsToStr(msgnums)+")  by webService");
				}
			}
			
			// Each ID is handled on its own: an exception is printed and the loop moves to the
			// next ID, so one bad ID does not stop the others.
			for (int j = 0; j < iLen; j++) {
				try {
					str_num = msgnums[j];
					// Each ID is converted with Util.formatRequest using the server OS and input
					// charset, then checked with dirSafe; an ID that fails is skipped without any
					// report.
					str_num = Util.formatRequest(str_num, MailMain.s_os, SysConts.New_InCharSet);
					if (!Util.dirSafe(str_num)) {
						continue;
					}
					msgFile = msgPath + str_num;
					tempFile = new File(msgFile);
					if (!Folder.beBox(mbtype) && !bSomeTime && !bApprove) {
						try {
							boolean bMailTrace = ServerConf.b_SYS_ENABLE_MAIL_TRACE;
						} catch (Exception e) {
						}
					}
					// The result of File.delete is not checked, and the cached index item is
					// removed whether or not the file existed.
					tempFile.delete();
					MailIndex.delete_CacheMailItem(userAccount, mbtype, str_num);
				}catch (Exception e3) {
					e3.printStackTrace();
				}
			}//for end

			// The index removal gets the original split array, not the converted and filtered IDs;
			// an indexing failure is ignored.
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			try {
				IndexUtil.delMail(userinfo, mbtype, msgnums, MailIndex.MailType_NORMAL, true);
			} catch (Exception e) {

			}
			if (!Folder.beBox(mbtype) && !bSomeTime && !bApprove) {
				boolean bDaldaZo = IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo;
			}
			//return result
			retCde = 0;
			values.put("result", "email del successfully.");
		}catch (Exception ee) {
			ee.printStackTrace();
			retCde = -1;
			values.put("error", " webService delMsg error="+ee.getMessage());
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1306201444
				MailMain.s_log.log(null, 1, 1306201444, "通过webService "
						+ "删除邮件错误 ="+ee.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1306201444, " delete mail  by webService with error="
						+ee.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * getMailTraceDetail
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param msgId
	 * @param start
	 * @param limit
	 * @param resultType
	 * @return
	 */
	public String getMailTraceDetail(String apiName, String apiPassword, String userName, String domain, String msgId, String start,
			String limit, String resultType) {

		int retCde = -1;
		HashMap values = new HashMap();
		Message msg = null;

		// start and limit are not checked here; they are parsed later inside the try.
		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || domain == null
				|| "".equals(domain) || userName == null || "".equals(userName) || msgId == null || "".equals(msgId) ) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1307301353
				MailMain.s_log.log(null, 2, 1307301353, "用户："+userName+domain+"通过webService "
						+ "搜索邮件 msg="+msgId+"状态  ");
			} else {
				MailMain.s_log.log(null, 2, 1307301353, "user :"+userName+domain+"getMailTraceDetail msg="+msgId+" by webService ");
			}
			// The session supplies the user's UID and domain for the trace lookup and is passed to
			// the MakeTraceDB string helpers below.
			MailSession ms = MailSession.makeSimpleSession(domain, userName);
			List al = null;
			ArrayList alTD = null;
			// With the DaldaZo index store the stored item is looked up to get its Message-ID
			// value, which is then used for the trace lookup; any failure here leaves the list
			// null, which becomes an empty result rather than an error.
			if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
				try {
					MSIndexItem msii = DaldaZoUtil.getmsg(userName, domain, msgId);
					String message_id = "";
					if (msii != null && msii.m_sMessage_id != null)
						message_id = msii.m_sMessage_id;
					//msg trace
					alTD = DaldaZoTrace.getTraceDetailList(ms.userinfo.getUid(), ms.userinfo.domain, message_id);
				} catch (Exception ee) {

				}
			} else {
				String messageid = msgId.split("_")[0]+"@"+domain;
				alTD = MakeTraceDB.getTraceDetail(ms, messageid);
			}
			if (alTD == null)
				alTD = new ArrayList();
			int total = alTD.size();

			// Integer.valueOf throws NumberFormatException for a null or non-numeric start or
			// limit; the handler below then returns -1 with the message.
			int startInt = Integer.valueOf(start).intValue();
			int limitInt = Integer.valueOf(limit).intValue();

			// Util.pageList cuts the requested page out of the full trace list; total still counts
			// every entry.
			al = Util.pageList(alTD, Integer.valueOf(startInt), Integer.valueOf(limitInt));

			int iSize = al.size();
			
			Map value = null;
			List items = new ArrayList();
			// sno numbers the rows of this page from 1, so it is not the absolute position in the
			// full list.
			int iSno = 1;
			
			for (int i = 0; i < iSize; i++) {
				value = new HashMap();
				TraceDetail td = (TraceDetail) al.get(i);
				// The recipient is looked up as a local account to add department names and first
				// name; an unparseable address or unknown account leaves both as empty strings.
				FullMailAddress fma = MailCoder.ParseMailFullAddress(td.To);
				String department = "";
				String first_name = "";
				if (fma != null) {
					UserAccount ua = UserAccountAdmin.getUserAccount(fma.m_sAddress);
					if (ua != null && ua.m_UserDepartments != null) {
                        department = ua.m_UserDepartments.getDepartmentNames();
                    }
					if (ua != null && ua.m_UserProfile != null)
						first_name = ua.m_UserProfile.first_name;
				}
				value.put("sno", Integer.valueOf(iSno));
				value.put("time", td.Time);
				value.put("subject", td.Subject);
				value.put("to", td.To);
				value.put("first_name", first_name);
				value.put("toDepartment", department);
				// The numeric read, delete and send states are turned into display text by
				// MakeTraceDB, using the session.
				value.put("read", MakeTraceDB.getReadString(ms, td.iRead));
				value.put("delete", MakeTraceDB.getDeleteString(ms, td.iDelete));
				value.put("detail", MakeTraceDB.getSendString(ms, td.iSend));
				value.put("type", Integer.valueOf(td.iType));
				// A null failure text is sent as an empty string so the key is always present.
				if (td.Fail != null) {
					value.put("fail", td.Fail);
				} else {
					value.put("fail", "");
				}
				items.add(value);
				iSno++;
			}
			
			boolean isFail = false;
			int state = -1;
			// This pass covers the full list, not just the page: isFail is true if any entry has
			// iType 2, and state is the iType of the last entry; an empty list gives false and -1.
			for (int i = 0; i < total; i++) {
				TraceDetail td = (TraceDetail) alTD.get(i);
				if (td.iType == 2)
					isFail = true;
				if (i == total - 1) {
					state = td.iType;
				}
			}
			values.put("items", items);
			values.put("total", Integer.valueOf(total));
			values.put("isFail", Boolean.valueOf(isFail));
			values.put("state", Integer.valueOf(state));
			retCde = 0;

		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "getMailTraceDetail error with " + e.getMessage());
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1307301355
				MailMain.s_log.log(null, 1, 1307301355, "用户："+userName+domain+"通过webService "
						+ "搜索邮件 msg="+msgId+"状态  "+ e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1307301355, "user :"+userName+domain+"getMailTraceDetail msg="+msgId+" by webService "+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);

	}
	
	/**
	 * withdraw
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param msgId
	 * @param resultType
	 * @return
	 */
	public String withdraw(String apiName, String apiPassword, String userName, String domain, String msgId ,String resultType) {
		
		int retCde = -1;
		HashMap values = new HashMap();

		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || domain == null
				|| "".equals(domain) || userName == null || "".equals(userName) || msgId == null || "".equals(msgId) ) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}

		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1307301358
				MailMain.s_log.log(null, 2, 1307301358, "用户："+userName+domain+"通过webService "
						+ "撤销邮件 msg="+msgId);
			} else {
				MailMain.s_log.log(null, 2, 1307301358, "user :"+userName+domain+"withdraw msg="+msgId+" by webService ");
			}
			String message_id = "";
			String msgdid="";
			String msgtid = "";
			String msgid = "";
			String to = "";
			// The stored item is looked up through DaldaZoUtil whatever index store is configured;
			// if it is not found, every identifier passed to withdraw is an empty string.
			MSIndexItem msii = DaldaZoUtil.getmsg(userName, domain, msgId);
			if (msii != null) {
				if (msii.m_sMsgDid != null) msgdid = msii.m_sMsgDid;
				if (msii.m_sMsgTid != null) msgtid = msii.m_sMsgTid;
				if (msii.m_sMessage_id != null)message_id = msii.m_sMessage_id;
				if (msii.m_sTo != null) to = msii.m_sTo;
				if (msii.m_sMsgid != null) msgid = msii.m_sMsgid;
			}
			StringBuffer sbRealWithdrawRcpts = new StringBuffer();
			// retCde is whatever DaldaZoTrace.withdraw returns; only 0 adds a result text, and any
			// other code is returned with an empty map.
			retCde = DaldaZoTrace.withdraw(userName, domain, message_id, msgid, msgdid, msgtid, to, sbRealWithdrawRcpts);
			if(retCde == 0)	values.put("result", "email withdraw successfully.");
		}catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			// Failures are reported under "result" rather than "error", unlike the other calls.
			values.put("result", "email withdraw error."+e.getMessage());
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1307301359
				MailMain.s_log.log(null, 1, 1307301359, "用户："+userName+domain+"通过webService "
						+ "撤销邮件 msg="+msgId+"error ="+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1307301359, "user :"+userName+domain+"withdraw msg="+msgId+" by webService "+ e.getMessage());
			}
		}
		
		return ResultUtil.getResult(values, resultType, retCde);
		
	}
	
	/**
	 * sendMessage Sometime
	 * 
	 * @param apiName
	 * @param apiPassword
	 * @param from
	 * @param tos
	 * @param subject
	 * @param body
	 * @param sHtml
	 * @param sometime
	 *            yyyyMMddHHmm
	 * @param resultType
	 * @return String
	 */
	public String sendMessageSometime(String apiName, String apiPassword, String from, String tos,
			String subject, String body, String sHtml, String sometime, String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();
		Message msg = null;

		// Same required fields as the attachment send: credentials, sender, subject and a non-null
		// tos.
		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || from == null
				|| "".equals(from) || tos == null || subject == null || "".equals(subject)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		
		try {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1307301400
				MailMain.s_log.log(null, 2, 1307301400, "通过webService 发送定时邮件 from="+from+" to ="+tos+" sometime="+sometime);
			} else {
				MailMain.s_log.log(null, 2, 1307301400, "sendMessageSometime by webService from="+from+" to ="+tos+" sometime="+sometime);
			}
			// is it html or not
			boolean bHtml = Util.getBool4String(sHtml);
			MessageContext msgCtx = MessageContext.getCurrentMessageContext();
			Attachments attachment = msgCtx.getAttachmentMap();
			Set key = attachment.getContentIDSet();
			Iterator it = null;
			DataHandler data = null;
			String tempPath = null;
			File uploadFile = null;
			FileOutputStream os = null;
			Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
			String domain = null;
			String username = null;
			File fileDir = null;
			// The mode is fixed to scheduled send with a saved copy, so the index branch further
			// down always runs.
			int iMsgSendType = Message.SENDTYPE_SENDSOMETIME_SAVEMAIL;
			if (key != null) {
				it = key.iterator();
			}
			// skip the first content id
			if (it != null && it.hasNext()) {
				it.next();
			}
			int i = 1;
			// Attachments are read from the current Axis2 context exactly as in the attachment
			// send: the first content ID is passed over, each remaining part is written to a
			// unique temp file, and the loop stops if the temp directory cannot be created.
			while (it != null && it.hasNext()) {
				String fileName = (String) it.next();
				data = msgCtx.getAttachment(fileName);
				if (data == null || data.getDataSource() == null) {
					continue;
				}
				fileName = URLDecoder.decode(fileName, "UTF-8");
				System.out.println("webService start upload file ="+fileName);
				// define a temp path
				tempPath = MailMain.s_config.getTempPath() + SysConts.FILE_SEPARATOR + "attach";
				fileDir = new File(tempPath);

				if (!fileDir.exists() && !fileDir.mkdir()) {
					break;
				}
				// make a file
				uploadFile = File.createTempFile("att", null, fileDir);
				os = new FileOutputStream(uploadFile);
				data.writeTo(os);
				tempMsg.addAttachFile(uploadFile.getAbsolutePath(), fileName);
				if (os != null) {
					os.close();
					os = null;
				}
				// log
				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					// 1307301404
					MailMain.s_log.log(null, 2, 1307301404, from+
							"通过webService 发送邮件 添加第"+(i++)+"附件 ="+fileName);
				} else {
					MailMain.s_log.log(null, 2, 1307301404, from+
							" send mail by webService with the i="+(i++)+" att = "+fileName);
				}
			}
			// The sender is parsed as in the attachment send, giving the user and domain used to
			// build the session; both stay null if the address has no '@'.
			FullMailAddress fma = MailCoder.ParseMailFullAddress(from);
			if (fma == null) {
				tempMsg.setFrom(from);
				int iAt = from.indexOf("@");
				if(iAt != -1){
					domain = from.substring(iAt+1);
					username = from.substring(0,iAt);
				}
			} else {
				tempMsg.setFrom(fma.m_sAddress);
				tempMsg.setFromUser(fma.m_sName);
				int iAt = fma.m_sAddress.indexOf("@");
				if(iAt != -1){
					domain = fma.m_sAddress.substring(iAt+1);
					username = fma.m_sAddress.substring(0,iAt);
				}
			}
			MailSession ms = MailSession.makeSimpleSession(domain, username);
			// sometime is parsed with the pattern yyyyMMddHHmm, twelve digits from year to minute;
			// a parse failure is ignored, leaving m_SendSomeTimeDate as the Message constructor
			// set it.
			if (sometime != null) {
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
					System.out.println(sometime);
					Date sendDate = sdf.parse(sometime);
					tempMsg.m_SendSomeTimeDate = sendDate;
				} catch (Exception e) {
				}
			}

			// To and RealTo are both tos, so a scheduled message has no Cc or Bcc.
			tempMsg.setTo(tos);
			tempMsg.setRealTo(tos);
			tempMsg.setBody(body);
			tempMsg.setSubject(subject);
			String temp_path = "";
			if(ms != null){
				// The scheduled box under the user's directory is used as the spool directory and
				// is created if it does not exist.
				temp_path = UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain) + SysConts.FILE_SEPARATOR
				 + Folder.SOMETIME_BOX;
			}
			
			File fSometime = new File(temp_path);
			if (!fSometime.exists()) {
				fSometime.mkdir();
			}
			String temppath = MailMain.s_config.getServerTempPath();
			String save_mbtype = null;
			String spool_mbtype = null;
			
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1307301403
				MailMain.s_log.log(null, 2, 1307301403, from+
						"通过webService 发送定时邮件 带附件"+"from ="+from+"to ="+tos+"suject = "+subject+" iSendType =" + iMsgSendType);
			} else {
				MailMain.s_log.log(null, 2, 1307301403, from+
						" send mail sometime by webService with att "+"from ="+from+"to ="+tos+"suject = "+subject+" iSendType =" + iMsgSendType);
			}
			String savePath = null;
			try {
				ms.userinfo.account = UserAccountAdmin.getUserAccount(domain, username);
			} catch (Exception E) {

			}
			if (ms != null) {
				savePath = null;
				UserSpace us = ms.userinfo.getUserSpace();
				long iFutureSize = us.iUsedSize_byte + tempMsg.getFutureSize();
				long iFutureNum = us.iMsgNum + 1;
				// The copy is saved to Maildir/send while the message waits in the scheduled box;
				// SendMsg is given both folder names and the tag "sometime".
				savePath = UserAccount.getSuitUserPath(ms.userinfo.getUid(), ms.userinfo.domain) + SysConts.FILE_SEPARATOR
						+ "Maildir" + SysConts.FILE_SEPARATOR + "send";
				save_mbtype = Folder.SEND;
				spool_mbtype = Folder.SOMETIME_BOX;
				tempMsg.SendMsg(ms, temppath, temp_path, savePath, spool_mbtype, save_mbtype, ms.userinfo.domain, iMsgSendType,
						bHtml, "sometime");

				// Used space is raised for non-DaldaZo stores, the new ID is added to the "send"
				// index, and the session is marked as changed; indexing failures are ignored.
				if (iMsgSendType == Message.SENDTYPE_SENDSOMETIME_SAVEMAIL) {
					if (!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)) {
						ms.userinfo.WriteUserSpace_mod((int) tempMsg.m_lMsgSize, 1L);
					}
					String[] strMsgids = new String[1];
					strMsgids[0] = tempMsg.m_iMsgid;
					try {
						IndexUtil.addMail(ms.userinfo, "send", strMsgids, MailIndex.MailType_NORMAL, true);
						ms.setMsgsChange(true);
					} catch (Exception e) {
					}
				}
			}
			retCde = 0;
			values.put("result", "email send width att successfully.");
		} catch (IOException e) {
			retCde = -1;
			values.put("error", "ADSendMessage error with " + e.getMessage());
			e.printStackTrace();
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1307301405
				MailMain.s_log.log(null, 1, 1307301405, from+
						"通过webService 发送邮件带附件  error ="+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1307301405, from+
						" send mail sometime by webService with att error"+e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	/**
	 * searchMail
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param subject
	 * @param sender
	 * @param rcpt
	 * @param content
	 * @param attname
	 * @param folder
	 * @param starttime
	 * @param endtime
	 * @param strQuery
	 * @param startIndex
	 * @param limit
	 * @param resultType
	 * @return
	 */
	public String searchMail(String apiName, String apiPassword, String userName, String domain, String subject,
			String sender, String rcpt, String content, String attname, String folder, String starttime, String endtime,
			String strQuery, String startIndex, String limit, String resultType) {
		
		int retCde = -1;
		HashMap values = new HashMap();
		// Only credentials, user and domain are required; every search filter is optional.
		if (apiName == null || "".equals(apiName) || apiPassword == null || "".equals(apiPassword) || userName == null
				|| "".equals(userName) || domain == null || "".equals(domain) ) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// auth
		if (!RemoteAPIServer.auth(apiName, apiPassword)) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		
		SearchResultSet rs = null;
		// The session, the paging values and the folder list are set up before the try, so a
		// non-numeric startIndex or limit, or a failure here, is not turned into a -1 response by
		// the handler below.
		MailSession ms = MailSession.makeSimpleSession(domain, userName);
		int iTotal = 0;
		int iEnd = 0;
		int iStart = Integer.valueOf(startIndex).intValue();
		int iPageSize = Integer.valueOf(limit).intValue();
		Hashtable hsParam = new Hashtable();
		Folder tempFolder = null;
		SearchEntity tempEntity = null;
		String foldername = "";
		// The folder list is used only to turn each hit's folder code into its description.
		ArrayList al = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(), 0);
		
		try{
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1307301341
				MailMain.s_log.log(null, 2, 1307301341, "用户："+userName+"通过webService "
						+ "搜索邮件  ");
			} else {
				MailMain.s_log.log(null, 2, 1307301341, "user :"+userName+"search email by webService ");
			}
			
			// Each filter is added to the parameter table only when non-empty; sender and
			// recipient are reduced to the bare address when they parse as full addresses.
			if (subject == null) subject = "";
			if (!subject.equals("")) {
				hsParam.put("subject", subject);
			}
			FullMailAddress fma = MailCoder.ParseMailFullAddress(sender);
			if (fma != null) {
				hsParam.put("sender", fma.m_sAddress);
			} else {
				if (!"".equals(sender))
					hsParam.put("sender", sender);
			}
			fma = MailCoder.ParseMailFullAddress(rcpt);
			if (fma != null) {
				hsParam.put("rcpt", fma.m_sAddress);
			} else {
				if (!"".equals(rcpt))
					hsParam.put("rcpt", rcpt);
			}
			if (content == null) content = "";
			if (!content.equals(""))
				hsParam.put("content", content);
			if (attname == null) attname = "";
			if (!attname.equals(""))
				hsParam.put("attname", attname);
			if (starttime == null) starttime = "";
			if (!starttime.equals(""))
				hsParam.put("starttime", starttime);
			if (endtime == null) endtime = "";
			if (!endtime.equals(""))
				hsParam.put("endtime", endtime);
			if (folder == null) folder = "";
			if (!folder.equals(""))
				hsParam.put("folder", folder);

			// Engine.search runs the free-text query together with the filter table, starting at
			// iStart and returning at most iPageSize hits.
			rs = Engine.search(ms.userinfo, strQuery, iStart, hsParam, null, iPageSize, true);

			if (rs != null) {
				iTotal = rs.length();
				// When more hits exist beyond this page, a start below 1 is raised by one and the
				// end is start plus page size minus one; otherwise the end is the total. For
				// example total 50, start 0, page 10 gives start 1 and end 10, while total 8,
				// start 0, page 10 gives start 0 and end 8.
				if (iTotal > iStart + iPageSize) {
					if (iStart < 1)
						iStart++;
					iEnd = iStart + iPageSize - 1;
				} else {
					iEnd = iTotal;
				}
				int iSize = rs.reLists.size();
				iPageSize = iSize < iPageSize ? iSize : iPageSize;
				List items = new ArrayList();
				Map tempValue = null;
				for(int k=0; k<iSize; k++) {
					tempValue = new HashMap();
					tempEntity = (SearchEntity) rs.reLists.get(k);
					// A folder code not found in the user's folder list yields an empty folder
					// name.
					tempFolder = MessageAdmin.findFolder(al, tempEntity.sFolderCode);
					foldername="";
					if(tempFolder!=null){
						foldername=tempFolder.FolderDesc;
					}
					tempValue.put("foldername", foldername);
					// msgid joins folder code and message ID with "@@" so a single value
					// identifies the hit; realmsgid and folderCode carry the two parts separately.
					tempValue.put("msgid", tempEntity.sFolderCode+"@@"+tempEntity.sMsgid);
					tempValue.put("realmsgid", tempEntity.sMsgid);
					tempValue.put("folderCode", tempEntity.sFolderCode);
					tempValue.put("from", tempEntity.sFrom);
					tempValue.put("to", tempEntity.sTo);
					tempValue.put("date", tempEntity.sDate);
					tempValue.put("subject", tempEntity.sSubject);
					tempValue.put("sAttachment", tempEntity.sAttachment);
					tempValue.put("content", tempEntity.sContent);
					tempValue.put("size", tempEntity.sSize);
					tempValue.put("mail_flag", tempEntity.mail_flag);
					items.add(tempValue);
				}
				values.put("items", items);
				values.put("total", Integer.valueOf(iTotal));
				values.put("start", Integer.valueOf(iStart));
				values.put("end", Integer.valueOf(iEnd));
				values.put("usedtime", rs.usedtime);
				retCde = 0;
			} else {
				retCde = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "searchMail error with " + e.getMessage());
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				// 1307301342
				MailMain.s_log.log(null, 1, 1307301342, "用户："+userName+"通过webService "
						+ "搜索邮件  "+"错误"+e.getMessage());
			} else {
				MailMain.s_log.log(null, 1, 1307301342, "user :"+userName+"search email by webService "+"error"+e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
		
	}
	
	/**
	 * decodeString
	 * 
	 * @param pHP
	 * @return String
	 */
	private String getDecodeString(HeaderPair pHP) {
		// A missing header or one whose value is empty decodes to an empty string.
		if (pHP == null)
			return "";
		if (pHP.m_pValue.equals("")) {
			return "";
		}
		// Decoding works on the header's raw bytes rather than its string value, so
		// MailCoder.ext_decode sees the text exactly as stored.
		byte[] bsTemp = pHP.m_bsValue;
		return MailCoder.ext_decode(bsTemp);
	}

}
