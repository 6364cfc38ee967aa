/*
 * Bridges an ActiveSync-style sync layer to the webmail mail store. It lists visible folders,
 * counts and fetches a folder's messages as JSON entries with decoded bodies, returns attachment
 * byte ranges as Base64, and applies moves, deletes, folder empties and read flags. Message lists
 * come from the DaldaZo index store when IndexGVars.mailIndexStore is that implementation, and
 * from MessageAdmin.getMsgList otherwise. Parsed messages are shared through
 * userinfo.hsFolderMsgidMessage, keyed "mbtype_msgid" and guarded by userinfo.objAjaxMsgLock.
 * getFolderEmails splits the collection's sync key "old-new" into two times and calls
 * getRequestEmails for newer mail first, then older mail, until windowSize is reached.
 */
package dorvetix.activesync.services;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dorvetix.activesync.activesyncDB.ActiveSyncLogManager;
import dorvetix.activesync.formatter.PlainBodyFormatter;
import dorvetix.activesync.pojo.FilterType;
import dorvetix.activesync.pojo.SyncCollection;
import dorvetix.common.util.Base64;
import dorvetix.customfolder.CustomFolder;
import dorvetix.customfolder.CustomFolderAdmin;
import dorvetix.customfolder.CustomFolderList;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexItemComparator;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoApprove;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.util.Folder;
import dorvetix.util.FullMailAddress;
import dorvetix.util.IntObj;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * Holds only static methods and keeps no state of its own; everything shared lives in the
 * MailSession, the UserInfo cache and the SyncCollection passed in.
 */
public class EASSyncMailAdmin {
	/**
	 * 获取邮件文件夹列表，按配置隐藏异常、垃圾和病毒文件夹
	 * 
	 * @param ua
	 * @param ms
	 * @return
	 */
	public static List<Folder> getFolderList(UserAccount ua, MailSession ms) {
		// Missing account or session gives an empty list rather than null, so callers can iterate
		// without a check.
		if (ua ==null || ms == null) {
			return new ArrayList<Folder>();
		}
		// The folder list is read through ms.userinfo, not through ua, so the session's user
		// decides which folders are seen.
		ArrayList<Folder> hsFolders = MessageAdmin.getFolderList(ms, ms.userinfo.domain,
				ms.userinfo.getUid(), 0);
		List<Folder> retList = new ArrayList<Folder>();		
		Folder tempFolder = null;
		for (int k = 0; k < hsFolders.size(); k++) {
			tempFolder = hsFolders.get(k);
			boolean bShowFolder = true;
			// Each hide flag removes one folder by exact, case-sensitive name; with all three
			// flags off every folder is returned.
			if (ServerConf.b_WM_MAILBOX_HIDE_EXCEPTION
					&& "exception".equals(tempFolder.FolderName)) {
				bShowFolder = false;
			}
			if (ServerConf.b_WM_MAILBOX_HIDE_SPAMBOX
					&& "spam".equals(tempFolder.FolderName)) {
				bShowFolder = false;
			}
			if (ServerConf.b_WM_MAILBOX_HIDE_VIRUSBOX
					&& "virus".equals(tempFolder.FolderName)) {
				bShowFolder = false;
			}
			if (bShowFolder) {
				retList.add(tempFolder);
			}
		}
		return retList;
	}
	/**
	 * 获取邮件文件夹中的邮件数量
	 * 
	 * @param ua
	 * @param ms
	 * @param folderId
	 *            邮件文件夹id
	 * @param beginTime
	 *            如果不为0，则只获取比此时间大的邮件
	 * @return
	 */
	public static int getRequestEmailNumInFolder(UserAccount ua, MailSession ms,
			String folderId, long beginTime) {
		// -1 marks bad input or a failure, which keeps it apart from a real count of 0.
		if (ua ==null || ms == null || Util.checkStrIsNullStr(folderId)) {
			return -1;
		}
		// A separate UserInfo is built from ua as "username@domain" and is used for all store
		// lookups below; the session is used only for its cache and logout.
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		String mbtype = folderId;
		String where = "false";

		if (where == null) {
			where = "";
		}
		boolean bWhere = Util.getBool4String(where);

		if (bWhere) {

		} else if (!bWhere && mbtype == null) {
			mbtype = "new";
		}

		String start = "0";
		// If start parses to 0, the arithmetic further down turns it into the index of the last
		// item.
		int iStart = Util.getInt4String(start);

		int iLimit;
		// The large fixed limit makes one listing cover the folder, so the date filter below
		// counts over the whole folder rather than one page.
		String limit = "10000000";
		iLimit = Util.getInt4String(limit);
		// 用于判断刷新文件夹(从cache中读取)
		String subtype = null;
		if (subtype == null) {
			subtype = "";
		}

		String onlynew = "false";
		if (onlynew == null) {
			onlynew = "";
		}
		boolean bOnlynew = Util.getBool4String(onlynew);

		int iTotal = 0;
		int iTotalMsgs = 0;
		int sorttype = 0;

		// With the column fixed to "date", sorttype becomes IndexItemComparator_MESSAGEDATE; the
		// other branches are reached only if orderByCol changes.
		String orderByCol = "date";
		if ("from".equals(orderByCol))
			sorttype = IndexItemComparator.IndexItemComparator_FROM;
		else if ("to".equals(orderByCol))
			sorttype = IndexItemComparator.IndexItemComparator_TO;
		else if ("subject".equals(orderByCol))
			sorttype = IndexItemComparator.IndexItemComparator_SUBJECT;
		else if ("date".equals(orderByCol))
			sorttype = IndexItemComparator.IndexItemComparator_MESSAGEDATE;
		else if ("size".equals(orderByCol))
			sorttype = IndexItemComparator.IndexItemComparator_SIZE;

		String bUpStr = "true";
		boolean bUp = Util.getBool4String(bUpStr);

		// Only the only-new path on DaldaZo gets iTotal from getmsgnum; an exception there is
		// swallowed and leaves iTotal at 0. Every other path sets iTotal and iTotalMsgs to the
		// same getMsgCount value.
		if (bOnlynew) {
			if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
				try {
					iTotal = DaldaZoUtil.getmsgnum(userinfo.getUid(),
							userinfo.domain, mbtype, 0, null, -1, -1);
				} catch (Exception e) {
				}
				iTotalMsgs = MessageAdmin.getMsgCount(userinfo.domain, userinfo
						.getUid(), mbtype);
			} else {
				iTotal = MessageAdmin.getMsgCount(userinfo.domain, userinfo
						.getUid(), mbtype);
				iTotalMsgs = iTotal;
			}

		} else {
			iTotal = MessageAdmin.getMsgCount(userinfo.domain, userinfo
					.getUid(), mbtype);
			iTotalMsgs = iTotal;
		}
		IntObj ioNewmsg = new IntObj();

		// Converts an offset counted from the newest message into an index from the list start,
		// e.g. 25 messages with start 0 give iStart 24.
		iStart = iTotal - 1 - iStart;

		String strHasFolderCache = null;

		// A "refresh" subtype skips the cache lookup, which forces the first-load branch of
		// getMsgList further down.
		if (!subtype.equals("refresh")) {
			strHasFolderCache = (String) ms.m_hsHasFolderCache.get(mbtype);
		}

		ArrayList alMsg = null;

		String flag = "-1";
		if (flag == null)
			flag = "";
		// iFlag is -1 by default, 0 when only new mail is wanted, and otherwise the parsed flag
		// string.
		int iFlag = -1;
		if (bOnlynew)
			iFlag = 0;
		else if (!flag.equals(""))
			iFlag = Util.getInt4String(flag);

		// DaldaZo 索引
		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {

			// A negative limit falls back to the user's page size and then to 50, so getItemList
			// never gets a negative count.
			if (iLimit < 0) {
				iLimit = userinfo.items;
			}
			if (iLimit < 0) {
				iLimit = 50;
			}

			// A custom folder's non-empty Where clause is passed as "where::" plus the clause; an
			// empty clause leaves key null.
			String key = null;
			if (bWhere) {
				CustomFolderList cfl = CustomFolderAdmin.getCustomFolderList();
				if (cfl != null) {
					CustomFolder cf = cfl.findByCode(mbtype);
					if (cf != null) {
						key = cf.Where;
						if (key != null && key.equals("")) {
							key = null;
						} else {
							key = "where::" + cf.Where;
						}
					}

				}
			}
			// 此处mbtype有可能为自定义ID
			alMsg = IndexGVars.mailIndexStore.getItemList(userinfo.getUid(),
					userinfo.domain, mbtype, iStart, iLimit, bUp, sorttype,
					key, iFlag);
			// 取得新邮件数
			int iTotalNewMsgs = IndexGVars.mailIndexStore.getNewmsg(
					userinfo.getUid(), userinfo.domain, mbtype);

			MSIndexItem msii = null;

			JSONObject jsonObj = null;
			JSONObject jsonMsg = null;

			// jsonObj collects totals but is never returned; the method's result is only the
			// number of entries kept in ja.
			try {
				jsonObj = new JSONObject();
				jsonObj.put("ret_code", 0);
				jsonObj.put("total", iTotal);
				jsonObj.put("newmsg", iTotalNewMsgs);
				jsonObj.put("totalmsg", iTotalMsgs);
				// 审批邮件数量特殊处理
				if (mbtype != null && mbtype.equals("approve")) {
					int iNotapproved = IndexGVars.mailIndexStore.getNewmsg(
							userinfo.getUid(), userinfo.domain, mbtype,
							-3);

					jsonObj.put("notapproved", iNotapproved);

				}
				JSONArray ja = new JSONArray();

				msii = null;
				// iTotal is reused here as the list length, so the folder total read earlier is no
				// longer available below this line.
				iTotal = alMsg.size();
				for (int i = 0; i < iTotal; i++) {

					msii = (MSIndexItem) alMsg.get(i);
					// 取得返回邮件项
					jsonMsg = new JSONObject();

					jsonMsg.put("Subject", msii.m_sSubject);
					try {
						// When friendly names are on, From becomes "\"name\" <address>"; if
						// parsing the address fails or anything throws, the raw From value is
						// kept.
						if (ServerConf.b_WM_ENABLE_FROM_FRIENDLY) {

							String abShowName = UserAccountAdmin
									.getFiendlyName(msii.m_sFrom);

							FullMailAddress fma = MailCoder
									.ParseMailFullAddress(msii.m_sFrom);
							// 解析失败时直接使用原From
							if (fma == null) {
								jsonMsg.put("From", msii.m_sFrom);
							} else {
								jsonMsg.put("From", "\"" + abShowName + "\" <"
										+ fma.m_sAddress + ">");
							}
						} else {
							jsonMsg.put("From", msii.m_sFrom);
						}
					} catch (Exception e) {
						jsonMsg.put("From", msii.m_sFrom);
						e.printStackTrace();
					}
					jsonMsg.put("MailFileName", msii.m_sMailFileName);
					jsonMsg.put("HasAttach", msii.m_bHasAttach);
					jsonMsg.put("Mbtype", mbtype);
					jsonMsg.put("To", msii.m_sTo);
					// The optional ids are added only when present, so consumers must treat
					// MsgDid, MsgTid and Message_id as possibly absent.
					if (msii.m_sMsgDid != null) {
						jsonMsg.put("MsgDid", msii.m_sMsgDid);
					}
					if (msii.m_sMsgTid != null) {
						jsonMsg.put("MsgTid", msii.m_sMsgTid);
					}
					if (msii.m_sMessage_id != null) {
						jsonMsg.put("Message_id", msii.m_sMessage_id);
					}
					jsonMsg.put("Size", Util
							.formatbytesString(msii.m_lSize));
					jsonMsg.put("ThreadNum", msii.m_iThreadNum);
					jsonMsg.put("MailFlag", msii.m_iMailFlag);
					jsonMsg.put("Flag2", msii.m_iFlag2);
					jsonMsg.put("Flag3", msii.m_iFlag3);

					jsonMsg.put("MessageDate", Util
							.toLocalDate_s(msii.m_dMessageDate));
					jsonMsg.put("MessageDate_long", msii.m_dMessageDate.getTime());
					jsonMsg.put("ReceviceDate", Util
							.toLocalDate_s(msii.m_dReceviceDate));
					jsonMsg.put("ReceviceDate_long", msii.m_dReceviceDate.getTime());

					// 审批特殊处理
					if ("approve".equals(mbtype)) {
						Date dApprove = DaldaZoApprove
								.getApproveTime(msii.m_sMailFileName);
						if (dApprove != null) {
							jsonMsg.put("ApproveDate_long", dApprove.getTime());
						} else {
							jsonMsg.put("ApproveDate_long", "");
						}
					}
					//判断日期，将较时间大的邮件返回
					if(msii.m_dMessageDate.getTime()>=beginTime){
						ja.put(jsonMsg);
					}
				}
				// The session is logged out on both success and failure of this branch, so ms must
				// not be relied on after this method returns.
				ms.logoutAndRemove();
				return ja.length();
			} catch (Exception e) {
				ms.logoutAndRemove();
				return -1;
			}

		}

		// On a cache miss getMsgList is called with both boolean options true and the folder is
		// then marked as cached in the session; later calls pass false for both.
		if (strHasFolderCache == null) {
			alMsg = MessageAdmin.getMsgList(ms, userinfo.domain, userinfo
					.getUid(), mbtype, iStart, iLimit, sorttype, bUp, true,
					true, ioNewmsg, iFlag);
			if (!subtype.equals("refresh")) {
				// 设置文件夹 cache
				ms.m_hsHasFolderCache.put(mbtype, mbtype);
			}
		} else {
			alMsg = MessageAdmin.getMsgList(ms, userinfo.domain, userinfo
					.getUid(), mbtype, iStart, iLimit, sorttype, bUp, false,
					false, ioNewmsg, iFlag);
		}

		JSONObject jsonObj = null;
		JSONObject jsonMsg = null;

		try {
			jsonObj = new JSONObject();
			jsonObj.put("ret_code", 0);
			jsonObj.put("total", iTotal);
			jsonObj.put("onlyNew", onlynew);
			jsonObj.put("sortType", sorttype);
			jsonObj.put("newmsg", ioNewmsg.i);
			jsonObj.put("totalmsg", iTotalMsgs);

			JSONArray ja = new JSONArray();

			IndexItem ii = null;

			iTotal = alMsg.size();
			for (int i = 0; i < iTotal; i++) {
				ii = (IndexItem) alMsg.get(i);
				jsonMsg = new JSONObject();

				jsonMsg.put("Subject", ii.m_sSubject);
				try {
					if (ServerConf.b_WM_ENABLE_FROM_FRIENDLY) {

						String abShowName = UserAccountAdmin
								.getFiendlyName(ii.m_sFrom);

						FullMailAddress fma = MailCoder
								.ParseMailFullAddress(ii.m_sFrom);
						// 解析失败时直接使用原From
						if (fma == null) {
							jsonMsg.put("From", ii.m_sFrom);
						} else {
							jsonMsg.put("From", "\"" + abShowName + "\" <"
									+ fma.m_sAddress + ">");
						}
					} else {
						jsonMsg.put("From", ii.m_sFrom);
					}

				} catch (Exception e) {
					jsonMsg.put("From", ii.m_sFrom);
					e.printStackTrace();
				}
				jsonMsg.put("MailFileName", ii.m_sMailFileName);
				jsonMsg.put("HasAttach", ii.m_bHasAttach);
				jsonMsg.put("Mbtype", mbtype);
				jsonMsg.put("To", ii.m_sTo);

				// Header bytes are turned into strings with the platform default charset, since
				// new String(byte[]) uses it.
				byte[] bsTemp = null;
				bsTemp = ii.getOtherHeader("X-TM-DID");
				if (bsTemp != null)
					jsonMsg.put("MsgDid", new String(bsTemp));
				bsTemp = ii.getOtherHeader("X-TX-TID");
				if (bsTemp != null)
					jsonMsg.put("MsgTid", new String(bsTemp));
				bsTemp = ii.getOtherHeader("Message-ID");
				if (bsTemp != null)
					jsonMsg.put("Message_id", new String(bsTemp));

				jsonMsg.put("Size", Util.formatbytesString(ii.m_lSize));
				// This path has no thread data and always reports ThreadNum as the string "1",
				// while the DaldaZo path puts the item's integer.
				jsonMsg.put("ThreadNum", "1");
				jsonMsg.put("MailFlag", ii.m_iMailFlag);

				jsonMsg.put("MessageDate",
						Util.toLocalDate_s(ii.m_dMessageDate));
				jsonMsg.put("MessageDate_long", ii.m_dMessageDate.getTime());
				jsonMsg.put("ReceviceDate", Util
						.toLocalDate_s(ii.m_dReceviceDate));
				jsonMsg.put("ReceviceDate_long", ii.m_dReceviceDate.getTime());

				// 审批特殊处理
				if ("approve".equals(mbtype)) {
					Date dApprove = IndexUtil.getApproveTime(ii);
					if (dApprove != null) {
						jsonMsg.put("ApproveDate_long", dApprove.getTime());
					} else {
						jsonMsg.put("ApproveDate_long", "");
					}
				}
				//判断日期，将较时间大的邮件返回
				if(ii.m_dMessageDate.getTime()>=beginTime){
					ja.put(jsonMsg);
				}
			}

			// As in the DaldaZo branch, only the length of the date-filtered array is returned and
			// the session is logged out first.
			ms.logoutAndRemove();
			return ja.length();
		} catch (Exception e) {
			e.printStackTrace();
			ms.logoutAndRemove();
			return -1;
		}
	}
	/**
	 * 获取文件夹中待同步的邮件
	 * 
	 * @param ua
	 * @param ms
	 * @param collctn
	 *            同步的文件夹信息
	 * @return
	 */
	public static JSONArray getFolderEmails(UserAccount ua, MailSession ms,
			SyncCollection collctn) {
		// A missing collection or a non-positive windowSize yields an empty array, since nothing
		// could be returned anyway.
		if (collctn==null || (collctn.getWindowSize()<=0)) {
			return new JSONArray();
		}
		// 获取上次同步到的时间
		List<SyncCollection> syncCollections=ActiveSyncLogManager.getSyncState(collctn);
		// Without a stored sync state there is no sync key to split, so an empty array is
		// returned.
		if (syncCollections == null || syncCollections.size() == 0) {
			return new JSONArray();
		}
		String lastSyncMsgTime = syncCollections.get(0).getSyncKey();
		// The stored key is copied back onto the collection before any fetch, so the protocol
		// layer sends it to the device even when the fetch returns nothing.
		collctn.setSyncKey(lastSyncMsgTime);//返回给协议，让其推送到手机
		// 如果是第一次同步
		if ("1".equals(lastSyncMsgTime)) {
			JSONArray firstja = getRequestEmails(ua, ms, collctn);
			if (ua != null && ms != null) {
				ms.logoutAndRemove();
			}
			return firstja;
		}
		JSONArray newja = new JSONArray();
		JSONArray oldja = new JSONArray();
		JSONArray ret = new JSONArray();
		long filterTime = collctn.getBeginTime();//按照选择的日期筛选，如全部或过去一周
		// The key is "oldTime-newTime"; the part after the first '-' is the newest synced time,
		// e.g. "100-500" gives 500. A value that parses to 0 stops the sync with an empty array.
		long lastNewTime = Util.getLong4String(lastSyncMsgTime.substring(lastSyncMsgTime.indexOf("-")+1));
		if (lastNewTime==0) {
			return new JSONArray();
		}
		//先将同步之后收到的邮件同步完
		collctn.setBeginTime(lastNewTime);
		newja = getRequestEmails(ua, ms, collctn);
		if (newja == null) {
			newja = new JSONArray();
		}
		// 新邮件少于最大同步数时，再取旧邮件
		if (newja.length() < collctn.getWindowSize()) {
			long lastOldTime = Util.getLong4String(lastSyncMsgTime.substring(0, lastSyncMsgTime.indexOf("-")));
			// 再找开始时间到同步到的时间之间的邮件
			collctn.setBeginTime(filterTime);
			collctn.setEndTime(lastOldTime);
			oldja = getRequestEmails(ua, ms, collctn);
			if (oldja == null) {
				oldja = new JSONArray();
			}
		}
		// New mail goes first and old mail fills what is left, e.g. window 10 with 7 new and 5 old
		// returns 7 new and the first 3 old. The collection's begin and end times stay changed
		// after this method.
		try {
			for (int i = 0; i < newja.length(); i++) {
				ret.put(newja.getJSONObject(i));
			}
			for (int i = 0; i < oldja.length(); i++) {
				if(ret.length()>=collctn.getWindowSize()){
					break;//如果已经达到同步最大邮封数，结束循环
				}
				ret.put(oldja.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (ua != null && ms != null) {
			ms.logoutAndRemove();
		}
		return ret;
	}
	/**
	 * 根据邮件文件名请求邮件
	 * @param ua
	 * @param ms
	 * @param collctn 邮件文件夹
	 * @param fileNames 邮件文件名
	 * @return
	 */
	public static List<Message> getMessagesByFileName(UserAccount ua, MailSession ms,SyncCollection collctn,String[] fileNames){
		String mbtype =collctn.getCollectionId();
		// Invalid input or an empty name array yields null rather than an empty list.
		if (ua ==null || ms == null||Util.checkStrIsNullStr(mbtype)){
			return null;
		}
		if(fileNames.length==0){
			return null;
		}
		List<Message> retList = new ArrayList<Message>();
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@" + ua.m_domain);
		for(int i=0;i<fileNames.length;i++){
			// 获取邮件
			if (!Util.dirSafe(fileNames[i]) || !Util.dirSafe(mbtype)) {
				continue;
			}
			// getMessage caches the parsed message, so the getMessage call inside getMsgContent
			// then finds it in the cache; hasAttach false keeps the attachment list empty.
			Message msg=getMessage(fileNames[i], ms, userinfo, mbtype);
			Map<String, String> map=getMsgContent(ua, ms, fileNames[i], collctn, false);
			if(map==null||map.size()<=0){
				continue;//没有获取到邮件信息，跳过该邮件
			}
			// The message body is replaced by the decoded content string; messages whose content
			// cannot be read are left out of the result.
			msg.m_cBody=map.get("content");
			retList.add(msg);
		}
		ms.logoutAndRemove();
		return retList;
	}
	
	/**
	 * 判断是否还有待同步的邮件，大于0则有
	 * @param ua
	 * @param ms
	 * @param collctn
	 * @return
	 */
	public static int isMoreAvailable(UserAccount ua, MailSession ms,SyncCollection collctn,long beginTime) {
		// Counts messages dated on or after beginTime, then those dated on or after the time
		// derived from the filter type; the difference is what is still left to sync, e.g. 30 and
		// 12 give 18.
		int syncedMsgCount=getRequestEmailNumInFolder(ua, ms, collctn.getCollectionId(),beginTime );
		int allMsgCount=getRequestEmailNumInFolder(ua, ms, collctn.getCollectionId(),FilterType.getFilterType(collctn.getFilterType()) );
		return allMsgCount-syncedMsgCount;
	}
	/**
	 * 获取文件夹中的邮件
	 * 
	 * @param ua
	 * @param ms
	 * @param collctn
	 *            同步的文件夹信息
	 * @return
	 */
	private static JSONArray getRequestEmails(UserAccount ua, MailSession ms,
			SyncCollection collctn) {
		// Returns null rather than an empty array on bad input; getFolderEmails turns a null
		// result into an empty array on its later fetches.
		if (ua ==null || ms == null||collctn==null) {
			return null;
		}
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		String mbtype = collctn.getCollectionId();
		String where = "false";

		boolean bWhere = Util.getBool4String(where);

		if (bWhere) {

		} else if (!bWhere && mbtype == null) {
			mbtype = "new";
		}

		String start = "0";
		int iStart = Util.getInt4String(start);

		int iLimit;
		// This listing is capped at 10000 items, unlike the count method's larger limit.
		String limit = "10000";
		iLimit = Util.getInt4String(limit);
		// 用于判断刷新文件夹(从cache中读取)
		String subtype = null;
		if (subtype == null) {
			subtype = "";
		}

		String onlynew = "false";
		if (onlynew == null) {
			onlynew = "";
		}
		boolean bOnlynew = Util.getBool4String(onlynew);

		int iTotal = 0;
		int iTotalMsgs = 0;
		int sorttype = 0;

		String orderByCol = "date";
		if ("from".equals(orderByCol))
			sorttype = IndexItemComparator.IndexItemComparator_FROM;
		else if ("to".equals(orderByCol))
			sorttype = IndexItemComparator.IndexItemComparator_TO;
		else if ("subject".equals(orderByCol))
			sorttype = IndexItemComparator.IndexItemComparator_SUBJECT;
		else if ("date".equals(orderByCol))
			sorttype = IndexItemComparator.IndexItemComparator_MESSAGEDATE;
		else if ("size".equals(orderByCol))
			sorttype = IndexItemComparator.IndexItemComparator_SIZE;

		String bUpStr = "true";
		boolean bUp = Util.getBool4String(bUpStr);

		if (bOnlynew) {
			if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
				try {
					iTotal = DaldaZoUtil.getmsgnum(userinfo.getUid(),
							userinfo.domain, mbtype, 0, null, -1, -1);
				} catch (Exception e) {
				}
				iTotalMsgs = MessageAdmin.getMsgCount(userinfo.domain, userinfo
						.getUid(), mbtype);
			} else {
				iTotal = MessageAdmin.getMsgCount(userinfo.domain, userinfo
						.getUid(), mbtype);
				iTotalMsgs = iTotal;
			}

		} else {
			iTotal = MessageAdmin.getMsgCount(userinfo.domain, userinfo
					.getUid(), mbtype);
			iTotalMsgs = iTotal;
		}
		IntObj ioNewmsg = new IntObj();

		// Same conversion as in the count method: with start 0 the first index is iTotal - 1.
		iStart = iTotal - 1 - iStart;

		String strHasFolderCache = null;

		if (!subtype.equals("refresh")) {
			strHasFolderCache = (String) ms.m_hsHasFolderCache.get(mbtype);
		}

		ArrayList alMsg = null;

		String flag = "-1";
		if (flag == null)
			flag = "";
		int iFlag = -1;
		if (bOnlynew)
			iFlag = 0;
		else if (!flag.equals(""))
			iFlag = Util.getInt4String(flag);

		// DaldaZo 索引
		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {

			if (iLimit < 0) {
				iLimit = userinfo.items;
			}
			if (iLimit < 0) {
				iLimit = 50;
			}

			String key = null;
			if (bWhere) {
				CustomFolderList cfl = CustomFolderAdmin.getCustomFolderList();
				if (cfl != null) {
					CustomFolder cf = cfl.findByCode(mbtype);
					if (cf != null) {
						key = cf.Where;
						if (key != null && key.equals("")) {
							key = null;
						} else {
							key = "where::" + cf.Where;
						}
					}

				}
			}
			// 此处mbtype有可能为自定义ID
			alMsg = IndexGVars.mailIndexStore.getItemList(userinfo.getUid(),
					userinfo.domain, mbtype, iStart, iLimit, bUp, sorttype,
					key, iFlag);
			// 取得新邮件数
			int iTotalNewMsgs = IndexGVars.mailIndexStore.getNewmsg(
					userinfo.getUid(), userinfo.domain, mbtype);

			MSIndexItem msii = null;

			JSONObject jsonObj = null;
			JSONObject jsonMsg = null;
			// jsonObj is built but not returned; only the array of message entries leaves this
			// method.
			try {
				jsonObj = new JSONObject();
				jsonObj.put("ret_code", 0);
				jsonObj.put("total", iTotal);
				jsonObj.put("newmsg", iTotalNewMsgs);
				jsonObj.put("totalmsg", iTotalMsgs);
				// 审批邮件数量特殊处理
				if (mbtype != null && mbtype.equals("approve")) {
					int iNotapproved = IndexGVars.mailIndexStore.getNewmsg(
							userinfo.getUid(), userinfo.domain, mbtype,
							-3);

					jsonObj.put("notapproved", iNotapproved);

				}
				JSONArray ja = new JSONArray();

				msii = null;
				iTotal = alMsg.size();
				for (int i = 0; i < iTotal; i++) {
					// 每次最多返回 windowSize 封邮件
					if(ja.length()>=collctn.getWindowSize()){
						return ja;
					}
					msii = (MSIndexItem) alMsg.get(i);
					// 取得返回邮件项
					jsonMsg = new JSONObject();

					jsonMsg.put("Subject", msii.m_sSubject);
					try {
						if (ServerConf.b_WM_ENABLE_FROM_FRIENDLY) {

							String abShowName = UserAccountAdmin
									.getFiendlyName(msii.m_sFrom);

							FullMailAddress fma = MailCoder
									.ParseMailFullAddress(msii.m_sFrom);
							// 解析失败时直接使用原From
							if (fma == null) {
								jsonMsg.put("From", msii.m_sFrom);
							} else {
								jsonMsg.put("From", "\"" + abShowName + "\" <"
										+ fma.m_sAddress + ">");
							}
						} else {
							jsonMsg.put("From", msii.m_sFrom);
						}
					} catch (Exception e) {
						jsonMsg.put("From", msii.m_sFrom);
						e.printStackTrace();
					}
					jsonMsg.put("MailFileName", msii.m_sMailFileName);
					jsonMsg.put("HasAttach", msii.m_bHasAttach);
					jsonMsg.put("Mbtype", mbtype);
					jsonMsg.put("To", msii.m_sTo);
					if (msii.m_sMsgDid != null) {
						jsonMsg.put("MsgDid", msii.m_sMsgDid);
					}
					if (msii.m_sMsgTid != null) {
						jsonMsg.put("MsgTid", msii.m_sMsgTid);
					}
					if (msii.m_sMessage_id != null) {
						jsonMsg.put("Message_id", msii.m_sMessage_id);
					}
					jsonMsg.put("Size", Util
							.formatbytesString(msii.m_lSize));
					jsonMsg.put("ThreadNum", msii.m_iThreadNum);
					jsonMsg.put("MailFlag", msii.m_iMailFlag);
					jsonMsg.put("Flag2", msii.m_iFlag2);
					jsonMsg.put("Flag3", msii.m_iFlag3);

					jsonMsg.put("MessageDate", Util
							.toLocalDate_s(msii.m_dMessageDate));
					jsonMsg.put("MessageDate_long", msii.m_dMessageDate.getTime());
					// The received date goes out in the protocol date format, and its millis value
					// as a string rather than a number.
					jsonMsg.put("ReceviceDate", toEASDateStr(msii.m_dReceviceDate));
					jsonMsg.put("ReceviceDate_long", Long.toString(msii.m_dReceviceDate.getTime()));
					// 审批特殊处理
					if ("approve".equals(mbtype)) {
						Date dApprove = DaldaZoApprove
								.getApproveTime(msii.m_sMailFileName);
						if (dApprove != null) {
							jsonMsg.put("ApproveDate_long", dApprove.getTime());
						} else {
							jsonMsg.put("ApproveDate_long", "");
						}
					}
					//只返回起止时间之间收到的邮件
					if(isInInterval(msii.m_dReceviceDate.getTime(),collctn.getBeginTime(),collctn.getEndTime())){
						Map<String,String> map=getMsgContent(ua, ms,msii.m_sMailFileName,collctn,msii.m_bHasAttach);
						if(map!=null&&map.size()!=0){
							jsonMsg.put("charset",map.get("charset"));
							String content=map.get("content");
							jsonMsg.put("attachs",map.get("attachs"));
							// contentAbstractSize is the content's byte length in the platform
							// default charset, not in the charset reported in "charset".
							jsonMsg.put("contentAbstractSize",String.valueOf(content.getBytes().length));
							jsonMsg.put("content",content);
							// Priority comes back from getMsgContent as a string and is parsed
							// back to an int here.
							jsonMsg.put("priority", Util.getInt4String(map.get("priority")));
						}
						ja.put(jsonMsg);
					}
				}
				return ja;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

		}

		if (strHasFolderCache == null) {
			alMsg = MessageAdmin.getMsgList(ms, userinfo.domain, userinfo
					.getUid(), mbtype, iStart, iLimit, sorttype, bUp, true,
					true, ioNewmsg, iFlag);
			if (!subtype.equals("refresh")) {
				// 设置文件夹 cache
				ms.m_hsHasFolderCache.put(mbtype, mbtype);
			}
		} else {
			alMsg = MessageAdmin.getMsgList(ms, userinfo.domain, userinfo
					.getUid(), mbtype, iStart, iLimit, sorttype, bUp, false,
					false, ioNewmsg, iFlag);
		}

		JSONObject jsonObj = null;
		JSONObject jsonMsg = null;

		try {
			jsonObj = new JSONObject();
			jsonObj.put("ret_code", 0);
			jsonObj.put("total", iTotal);
			jsonObj.put("onlyNew", onlynew);
			jsonObj.put("sortType", sorttype);
			jsonObj.put("newmsg", ioNewmsg.i);
			jsonObj.put("totalmsg", iTotalMsgs);

			JSONArray ja = new JSONArray();

			IndexItem ii = null;

			iTotal = alMsg.size();
			// Unlike the DaldaZo path, this one caps the scanned items rather than the kept ones,
			// e.g. window 10 where 3 of the first 10 fall outside the interval returns 7 entries.
			if(alMsg.size()>collctn.getWindowSize()){
				iTotal=collctn.getWindowSize();
			}
			for (int i = 0; i < iTotal; i++) {
				ii = (IndexItem) alMsg.get(i);
				jsonMsg = new JSONObject();

				jsonMsg.put("Subject", ii.m_sSubject);
				try {
					if (ServerConf.b_WM_ENABLE_FROM_FRIENDLY) {

						String abShowName = UserAccountAdmin
								.getFiendlyName(ii.m_sFrom);

						FullMailAddress fma = MailCoder
								.ParseMailFullAddress(ii.m_sFrom);
						// 解析失败时直接使用原From
						if (fma == null) {
							jsonMsg.put("From", ii.m_sFrom);
						} else {
							jsonMsg.put("From", "\"" + abShowName + "\" <"
									+ fma.m_sAddress + ">");
						}
					} else {
						jsonMsg.put("From", ii.m_sFrom);
					}

				} catch (Exception e) {
					jsonMsg.put("From", ii.m_sFrom);
					e.printStackTrace();
				}
				jsonMsg.put("MailFileName", ii.m_sMailFileName);
				jsonMsg.put("HasAttach", ii.m_bHasAttach);
				jsonMsg.put("Mbtype", mbtype);
				jsonMsg.put("To", ii.m_sTo);

				byte[] bsTemp = null;
				bsTemp = ii.getOtherHeader("X-TM-DID");
				if (bsTemp != null)
					jsonMsg.put("MsgDid", new String(bsTemp));
				bsTemp = ii.getOtherHeader("X-TX-TID");
				if (bsTemp != null)
					jsonMsg.put("MsgTid", new String(bsTemp));
				bsTemp = ii.getOtherHeader("Message-ID");
				if (bsTemp != null)
					jsonMsg.put("Message_id", new String(bsTemp));

				jsonMsg.put("Size", Util.formatbytesString(ii.m_lSize));
				jsonMsg.put("ThreadNum", "1");
				jsonMsg.put("MailFlag", ii.m_iMailFlag);

				jsonMsg.put("MessageDate",
						Util.toLocalDate_s(ii.m_dMessageDate));
				jsonMsg.put("MessageDate_long", ii.m_dMessageDate.getTime());
				jsonMsg.put("ReceviceDate", toEASDateStr(ii.m_dReceviceDate));
				jsonMsg.put("ReceviceDate_long", 
						Long.toString(ii.m_dReceviceDate.getTime()));

				// 审批特殊处理
				if ("approve".equals(mbtype)) {
					Date dApprove = IndexUtil.getApproveTime(ii);
					if (dApprove != null) {
						jsonMsg.put("ApproveDate_long", dApprove.getTime());
					} else {
						jsonMsg.put("ApproveDate_long", "");
					}
				}
				//只返回起止时间之间收到的邮件
				if(isInInterval(ii.m_dReceviceDate.getTime(),collctn.getBeginTime(),collctn.getEndTime())){
					Map<String,String> map=getMsgContent(ua, ms, ii.m_sMailFileName, collctn,ii.m_bHasAttach);
					if(map!=null&&map.size()!=0){
						jsonMsg.put("charset",map.get("charset"));
						String content=map.get("content");
						jsonMsg.put("attachs",map.get("attachs"));
						jsonMsg.put("contentAbstractSize",String.valueOf(content.getBytes().length));
						jsonMsg.put("content",content);
						jsonMsg.put("priority", Util.getInt4String(map.get("priority")));
					}
					ja.put(jsonMsg);
				}
			}

			return ja;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * 获取邮件内容
	 * @param ua
	 * @param ms
	 * @param strMsgid 客户端，邮件id
	 * @param collctn 文件夹
	 * @param hasAttach 是否有附件
	 * @return
	 */
	private static Map<String,String> getMsgContent(UserAccount ua, MailSession ms,
			String strMsgid,SyncCollection collctn,boolean hasAttach){
		UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
				+ ua.m_domain);
		String mbtype = collctn.getCollectionId();
		// The folder id comes from the collection and is required, because both the cache key and
		// the temp path are built from it.
		if (Util.checkStrIsNullStr(mbtype)) {
			return null;
		}
		//取得邮件ID
        if (strMsgid == null) {
            return null;
        }
        // The id is re-encoded for the host OS first, and both the id and the folder must then
        // pass dirSafe because they become path segments.
        strMsgid = Util.formatRequest(strMsgid, MailMain.s_os, SysConts.New_InCharSet);
        if (!Util.dirSafe(strMsgid)) {
        	return null;
        }

        if (!Util.dirSafe(mbtype)) {
            return null;
        }
        if (strMsgid == null) {
            strMsgid = "0";
        }

        String mbid = null;
        if (mbid == null) {
            mbid = (String) ms.getAttribute("mbid");
        }
        if (mbtype == null) {
            mbtype = "0";
        }

       
        // Fetches the parsed message through the shared cache; without it there is no content to
        // return.
        Message msg = getMessage(strMsgid, ms, userinfo, mbtype);
        if (msg == null) {
            return null;
        }

        // The temp URL prefix lets GetShowMsgbs rewrite inline links; it also fills sbEncode and
        // sbContentType, which every step below relies on.
        String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid()
                + "@" + userinfo.domain + "/" + 
                Util.GBToISO(mbtype, ms.encoding, MailMain.s_os) + "/" + strMsgid
                + "/";

        StringBuffer sbEncode = new StringBuffer();
        StringBuffer sbContentType = new StringBuffer();
        byte[] bsContent = msg.GetShowMsgbs(href_prefix, 0,
                sbEncode, sbContentType);
        if (bsContent == null) {
            bsContent = new byte[0];
        }
        try {
            // An empty reported charset falls back to the server default before Util.getCharset
            // normalizes it; hz-gb-2312 is then read as utf-8.
            String sEncoding = sbEncode.toString();
            if (sEncoding == null) {
                sEncoding = ServerConf.s_Default_Encoding;
            } else if (sEncoding.equals("")) {
                sEncoding = ServerConf.s_Default_Encoding;
            }
            sEncoding = Util.getCharset(sEncoding);
            // hz-gb-2312 按 utf-8 处理
            if (sEncoding.toLowerCase().equals("hz-gb-2312")) {
                sEncoding = "utf-8";
            }
            boolean bTextPlain = true;
            if (sbContentType != null && sbContentType.length() > 0
                    && sbContentType.toString().toLowerCase().indexOf("text/plain") != -1) {
                bTextPlain = true;
            } else {
                bTextPlain = false;
            }


            // Bodies over 10240 bytes count as direct output; bHtml is false only for a direct
            // output whose type is exactly "text/plain", e.g. a 5 KB plain body still gets bHtml
            // true.
            boolean bOutputDirect = false;

            // 超过10K的内容直接输出
            if (bsContent.length > 10240) {
                bOutputDirect = true;
            }

            boolean bHtml = false;
            if (!bOutputDirect || !sbContentType.toString().toLowerCase().equals("text/plain")) {
                bHtml = true;
            }
            // Decoding uses the reported charset and falls back to New_InCharSet when that name is
            // empty or the decode throws.
            String strEncode = SysConts.New_InCharSet;
            if (sbEncode != null && sbEncode.length() > 0) {
                strEncode = sbEncode.toString();
            }
            if (strEncode.equals("")) {
                strEncode = SysConts.New_InCharSet;
            }

            String strContent = "";
            try {
                strContent = Util.newString(bsContent, strEncode);
            } catch (Exception e) {
                try {
                    strContent = new String(bsContent, SysConts.New_InCharSet);
                } catch (Exception e2) {
                }
            }
            // Only an exact "text/plain" content type is run through formatTextPlain; types with
            // parameters skip it.
            if(sbContentType.toString().toLowerCase().equals("text/plain"))
                strContent=(Util.formatTextPlain(strContent, false));
            bsContent = null;        
            //针对内置邮箱的客户端的特殊字符过滤
            strContent = Util.specialFilter(strContent);
            
            //过滤掉js脚本
            if(bHtml && !ServerConf.b_RUN_JS_ENABLE){
                strContent=Util.javaScriptFilter(strContent);
                
            }
            
            // The filtered text is re-encoded with the reported charset; an empty or unknown name
            // makes getBytes throw, and the catch falls back to New_InCharSet. The bytes are then
            // decoded with the normalized sEncoding.
            try {
				bsContent = strContent.getBytes(sbEncode.toString());
			} catch (Exception e) {
				bsContent = strContent.getBytes(SysConts.New_InCharSet);
			}
			// Content type "1" converts the body to plain text, "2" keeps it, "4" replaces it with
			// the raw stored message decoded with the platform default charset; any other value
			// keeps the filtered body.
			String contentType=collctn.getContentType().trim();
			String retContent = new String(bsContent,sEncoding);
			//纯文本邮件
			if("1".equals(contentType)){
				PlainBodyFormatter formatter = new PlainBodyFormatter();
				retContent =formatter.convert(retContent);
			}else if("2".equals(contentType)){
				// HTML 内容保持不变
			}else if("4".equals(contentType)){
				retContent=new String(MessageAdmin.getMsgOrg(userinfo.domain,
			            userinfo.getUid(), mbtype, strMsgid));
			}
			//获取附件的信息，如果有附件，jsonarray不会为空，数量与附件个数相等
			JSONArray ja=new JSONArray();
			// Attachment entries are built only when the caller says the message has attachments,
			// and only for MIME parts flagged IsAttachment, so inline parts are not listed.
			if (hasAttach) {
				Enumeration xenum = msg.m_hsMimeAttach.elements();
				MimeAttach tempMa = null;
				int i=0;
				while (xenum.hasMoreElements()) {
					tempMa = (MimeAttach) xenum.nextElement();
					if (tempMa.IsAttachment) {
						JSONObject jsonAttach = new JSONObject();
						jsonAttach.put("realFileName", tempMa.RealFileName) ;
						jsonAttach.put("fileName", tempMa.FileName);
						jsonAttach.put("fileExt", tempMa.FileExt);
						jsonAttach.put("attSize", String.valueOf(tempMa.Size));
						ja.put(i, jsonAttach);
						++i;
					}
				}
				
			}
			// Every value is a string: "attachs" holds JSON array text, "[]" when there are no
			// attachments, and "priority" holds the number as text.
			Map<String,String> map=new HashMap<String,String>();
			map.put("content", retContent);
			map.put("charset",sEncoding);
			map.put("attachs", ja.toString());
			map.put("priority", String.valueOf(msg.getPriority()));
	        return map;
        } catch (Exception e) {
            // Any failure while decoding or formatting yields null, which callers treat as "no
            // content" and skip.
            return null;
        }
	}
	/**
	 * 在指定的缓存文件夹地址下取得邮件信息并解析缓存
	 * @param strMsgid 邮件id，客户端
	 * @param ms 会话
	 * @param userinfo 用户信息对象
	 * @param mbtype 邮件文件夹
	 * @return
	 */
	private static Message getMessage(String strMsgid, MailSession ms,
			UserInfo userinfo, String mbtype) {

		// 生成tempPath
		String prefix = ms.temp_path;
		// The per-message temp directory is created before parsing so getMsgWhole has a place to
		// write extracted parts; the folder segment is converted with GBToISO.
		String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid()
				+ "@" + userinfo.domain;
		path += SysConts.FILE_SEPARATOR
				+ Util.GBToISO(mbtype, ms.encoding, MailMain.s_os);
		path += SysConts.FILE_SEPARATOR + strMsgid;
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}

		Message msg = null;
		// Lookup and load happen under the user's lock so two requests for the same message do not
		// parse it twice. If the cache misses, the session's "showmsg" attribute is used when set;
		// only when that is also null is the message loaded and cached.
		String strKey = mbtype + "_" + strMsgid;
		synchronized (userinfo.objAjaxMsgLock) {
			msg = (Message) userinfo.hsFolderMsgidMessage.get(strKey);
			if (msg == null) {
				msg = (Message) ms.getAttribute("showmsg");
				if (msg == null) {
					String href_prefix = "temp/" + ms.session_id + "/"
							+ userinfo.getUid() + "@" + userinfo.domain + "/"
							+ mbtype + "/" + strMsgid + "/";
					msg = MessageAdmin.getMsgWhole(userinfo.domain, userinfo
							.getUid(), mbtype, strMsgid, path, href_prefix, ms);
					if (msg != null) {
						userinfo.hsFolderMsgidMessage.put(strKey, msg);
					}

				}
			}
		}

		return msg;

	}
	/**
	 * 转成協議标准的Date字符
	 * 
	 * @param date
	 * @return
	 */
	public static String toEASDateStr(Date date) {
		// 减8个小时
		Calendar c = Calendar.getInstance();
		// Eight hours are subtracted and ".000Z" appended, with formatting in the default time
		// zone; a local time of 14:30:05 becomes "...T06:30:05.000Z". The output equals UTC only
		// when the default zone is eight hours ahead of UTC.
		c.setTime(date);
		c.add(Calendar.HOUR_OF_DAY, -8);
		date = c.getTime();
		String ret="";
		if (date!=null){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			ret= sdf.format(date)+".000Z";
		}
		return ret;
	}
	/**
	 * 判断對象是否在起止時間之間
	 * 
	 * @param objLong
	 * @param beginLong
	 * @param endLong
	 * @return
	 */
	private static boolean isInInterval(long objLong, long beginLong,
			long endLong) {
		// Both ends are exclusive: with begin 100 and end 500, 100 and 500 are rejected and 101
		// and 499 are accepted.
		if (objLong <= beginLong) {
			return false;
		}
		if (objLong >= endLong) {
			return false;
		}
		return true;
	}
	/**
	 * 获取特定附件，以base64编码返回
	 * @param ua
	 * @param ms
	 * @param mbtype 文件夹名
	 * @param msgid 邮件id
	 * @param realFileName 附件文件名称
	 * @param start 开始位置
	 * @param end 结束位置
	 * @return
	 */
	 public static String getAttach(UserAccount ua, MailSession ms,String mbtype,
			 			String msgid,String realFileName,int start,int end) {
		 // Every rejection returns an empty string rather than null.
		 String retContent = "";
			String type = "gf";
			UserInfo userinfo = ms.userinfo;

	        // With type fixed to "gf", every clause except the last is true, so the guard rejects
	        // only a missing userinfo.
	        if (!type.equals("file_gf_share")
	                && !type.equals("file_openpath_gf")
	                && !type.equals("largefile_gf")
	                && !type.equals("file_gf_public")
	                && !type.equals("cardpic")
	                && (!ServerConf.b_WM_MSGVIEW_URL_ENABLE || (!type.equals("nl_downmail") && !type.equals("nl_dlatt")))
	                && userinfo == null) {
	            return retContent;
	        }

	        String mbid = null;
	        if (mbid == null) {
	            mbid = "0";
	        }
	        String strMsgid = msgid;
	        if (strMsgid == null) {
	            strMsgid = "0";
	        }
	        // The message id is re-encoded for the host OS, and it and the folder must pass
	        // dirSafe because both become path segments.
	        strMsgid = Util.formatRequest(strMsgid, MailMain.s_os, SysConts.New_InCharSet);

	        if (mbtype == null) {
	            mbtype = "";
	        }
	        String logtype = null;
	        if (logtype == null) {
	            logtype = "";
	        }
	        
	        if (!Util.dirSafe(logtype) || !Util.dirSafe(mbtype)
	                || !Util.dirSafe(strMsgid)) {
	            return retContent;
	        }

	        String view = null;
	        if (view == null) {
	            view = "false";
	        }
	        boolean bView = Util.getBool4String(view);
	        // The attachment name is the last path segment, so it must also pass dirSafe.
	        if (!Util.dirSafe(realFileName)) {
	        	return "";
	        }

	        String prefix = "";
	        String path = "";
	        String AllFileName;
	        String ContenttypeName = realFileName;
	        boolean bDeleteFile = false;
	        String domain = ua.m_domain;
	        domain = Util.formatRequest(domain, MailMain.s_os, SysConts.New_InCharSet);
            String needToCleanPath = null;
            prefix = ms.temp_path;
            String uid=ua.username;
            // The temp path uses ua.username and the formatted domain when the username is
            // non-empty, and the session user otherwise.
            if (uid.equals("")) {
                path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid()
                        + "@" + userinfo.domain;
            } else {
                path = prefix + SysConts.FILE_SEPARATOR + uid + "@"
                        + domain;
            }
            String userpath = path;
            path += SysConts.FILE_SEPARATOR + Util.GBToISO(mbtype, ms.encoding, MailMain.s_os);
            String mbtypepath = path;
            path += SysConts.FILE_SEPARATOR + strMsgid;

	        // The message is loaded with this directory as its temp path before GetFile reads
	        // AllFileName from the same directory, under the same cache and lock as getMessage.
	        File fileMsgtempPath = new java.io.File(path);
	        fileMsgtempPath.mkdirs();
	        AllFileName = path + SysConts.FILE_SEPARATOR + realFileName;
	        String href_prefix = "temp/" + ms.session_id + "/" + uid
	                + "@" + domain + "/" + mbtype
	                + "/" + strMsgid + "/";
	        Message msg = null;
	        String strKey = mbtype + "_" + strMsgid;
	        synchronized (userinfo.objAjaxMsgLock) {
	            msg = (Message) userinfo.hsFolderMsgidMessage.get(strKey);
	            if (msg == null) {
	                msg = MessageAdmin.getMsgWhole(domain, uid, mbtype,
	                        strMsgid, path, href_prefix, ms);
	                if (msg != null) {
	                    userinfo.hsFolderMsgidMessage.put(strKey, msg);
	                }
	            }
	        }

	        ByteArrayOutputStream output = new ByteArrayOutputStream();
	        try {
	            // The length is end - start, e.g. start 4096 and end 8192 read 4096 bytes; end at
	            // or below start gives a non-positive length, which reads to the end of the file.
	            GetFile(AllFileName, output,start,end-start);

	        } catch (java.lang.Exception e) {
	        	e.printStackTrace();
	        	return retContent;
	        }
	        // The session is logged out before encoding, which needs only the in-memory bytes.
	        ms.logoutAndRemove();
	       
	        // An empty read, such as a start offset past the end of the file, returns an empty
	        // string.
	        if(output.size()>0){
	        	retContent=new String(Base64.encode(output.toByteArray()));
	        }
	        if(output != null)
        	{
        		try
        		{
        			output.close();
        		}
        		catch (IOException e)
        		{
        		}
        	}
	        return retContent;
    }
	 private  static void GetFile(String filefullname, OutputStream outputStream,long lStartPos,long lLen)
     throws IOException{
    	 int i = filefullname.lastIndexOf(".");
	        String extension = "";
	        String baseName;
	        boolean flag = false;

	        // The extension is taken only when the last dot is neither the first nor the last
	        // character, e.g. ".../b.pdf" gives "pdf".
	        if (i > 0 && i != filefullname.length() - 1) {
	            extension = filefullname.substring(i + 1);
	        }

	        flag = false;

	        int j = filefullname.lastIndexOf(SysConts.FILE_SEPARATOR);
	        if (j > 0 && j != filefullname.length() - 1) {
	            baseName = filefullname.substring(j + 1);
	            
	        }
	        else{
	        	baseName=filefullname;
	        }	        
	        File f = new File(filefullname);
	        
	        long lLenx=lLen;
	        // A non-positive length becomes file size minus start, e.g. a 10000-byte file with
	        // start 4096 gives 5904.
	        if(lLenx<=0){
	        	lLenx=f.length();	        
	        
	        	lLenx-=lStartPos;
	        }
			
	        // dumpFile receives the original lLen, so a non-positive value means copying from
	        // lStartPos to the end of the file.
	        dumpFile( filefullname, outputStream, lStartPos,lLen);
     }
	 private static boolean dumpFile(String filePath, OutputStream outputstream,long lStartPos,long lLen) {
	        // Reads in 4096-byte chunks; when lLen is positive each read is shrunk to the bytes
	        // still due, e.g. lLen 5000 reads 4096 then 904 and stops.
	        byte buffer[] = new byte[4096];
	        int iBufLen=buffer.length;
	        boolean flag = true;

	        try {
	            FileInputStream fileinputstream = new FileInputStream(filePath);
	            if(lStartPos>0)
	            	fileinputstream.skip(lStartPos);
	            int i = 0;
	            long lRead=0;
	            int iCurRead=iBufLen;
	            while ((i = fileinputstream.read(buffer, 0, iCurRead)) != -1) {
	                outputstream.write(buffer, 0, i);
	                if(lLen>0){
		                lRead+=i;
		                if(lRead==lLen)
		                	break;
		                iCurRead=(int)(lLen-lRead);
		                if(iCurRead>iBufLen)
		                	iCurRead=iBufLen;
	                }
	            }
	            fileinputstream.close();
	        } catch (Exception ex) {
	            // Any I/O error returns false; output already written stays in the stream.
	            flag = false;
	        }
	        return flag;
	    }
	 /**
	  * 移动邮件到的指定位置
	  * @param ua
	  * @param ms
	  * @param sourceMap 例如  同步原collectionid为101，回收站，同步到了102文件夹，需要传递服务器：key:"102_101"
	  * 							def中ServerId需要拆开105:1023
	  * @return 1表示失败，0表示成功
	  */
	 public static int moveMail(UserAccount ua, MailSession ms,Map<String,List<String>> sourceMap){
		// Returns 1 for failure and 0 for success, matching the protocol status the caller
		// reports.
		if(ua ==null || ms == null){
			return 1;
		}
		try{
			Iterator<Map.Entry<String, List<String>>> it = sourceMap.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, List<String>> entry = it.next();
				String org_new = entry.getKey();
				String[] msgids = entry.getValue().toArray(new String[0]);
				// The key splits at its first '_': "101_102" moves from "101" to "102". A key
				// without '_' throws and the method returns 1, but moves for earlier entries are
				// kept.
				String orgMbtype = org_new.substring(0, org_new.indexOf("_"));
				String newMbtype = org_new.substring(org_new.indexOf("_")+1);
				// Mailbox id "0" is passed, and the message ids are moved as one batch per source
				// and target pair.
				MessageAdmin.moveMsg(ua.m_domain, ua
                       .username, ms, 
                       "0",orgMbtype,newMbtype,msgids);			
			}
			return 0;
		}catch(Exception e){
			e.printStackTrace();
			return 1;
		}
	 }
	 /**
	  * 1：不允许 从文件夹中删除邮件到回收站，则该方法下的文件夹同步协议必须返回 1
	  * 2：删除邮件到回收站，包含真删除，则需要执行增加删除日志方法
	  * @param ua
	  * @param ms
	  * @param collctn
	  * @param msgids
	  * @return
	  */
	 public static int deleteMailTruly(UserAccount ua, MailSession ms,SyncCollection collctn,List<String> msgids){
		 // Returns 1 (refused) for missing input, so an empty id list is reported as a refusal,
		 // not a no-op.
		 if(ua ==null || ms == null || collctn==null||msgids==null||msgids.size()<=0){
			 return 1;
		 }
		 // Deletes are refused when the collection asks for deletes as moves or the user's module
		 // disables webmail deletion, leaving the mail on the server.
		 if(collctn.isDeletesAsMoves()||ua.m_UserModule.disable_webmail_delete){
			 return 1;
		 }
		 try{
			 // All ids are deleted from the collection's folder in one call, with mailbox id "0".
			 MessageAdmin.deleteMsg(ua.m_domain, ua.username, 
	                  ms, "0",collctn.getCollectionId(),msgids.toArray(new String[0]));
			 return 0;
		 }catch(Exception e){
			 e.printStackTrace();
			 return 1;
		 }
	 }
	 /**
	  * 1：不允许清空文件夹，则改方法不从服务器中删除清空的邮件，但是该方法下协议同步返回0
	  * 2：可以清空邮件文件夹，则需建立增加删除邮件日志，然后返回0
	  * @param ua
	  * @param ms
	  * @param mbtypes 
	  * @return
	  */
	 public static int emptyMailFolder(UserAccount ua, MailSession ms,List<String>mbtypes){
		 // Missing input or an empty folder list is reported as failure (1).
		 if(ua ==null || ms == null || mbtypes==null||mbtypes.size()<=0){
			 return 1;
		 }
		 // A user barred from webmail deletion cannot empty folders either.
		 if(ua.m_UserModule.disable_webmail_delete){
			 return 1;
		 }
		 try{
			 // Folders are emptied in list order; an exception stops the loop and returns 1, and
			 // folders already emptied stay empty.
			 for(int i=0;i<mbtypes.size();i++){
				 MessageAdmin.deleteMsg_Folder(ua.m_domain, ua.username, ms.userinfo,
	                      "0",mbtypes.get(i),
	                      ms.session_id); 
			 }
			 
			 return 0;
		 }catch(Exception e){
			 e.printStackTrace();
			 return 1;
		 }
	 }
	 /**
	  * 设置邮件标记上的标志
	  * @param ms
	  * @param mbtype
	  * @param setReadMsgids 设置已读的邮件id列表
	  * @param setUnreadMsgids 设置为未读的邮件id列表
	  * @return 1表示失败，0表示成功
	  */
	 public static int setMailFlag(MailSession ms,String mbtype,
				List<String>setReadMsgids,List<String>setUnreadMsgids){
		 // Returns 0 even when both lists are empty or null, since there is nothing to change.
		 if(ms==null||Util.checkStrIsNullStr(mbtype)){
			 return 1;
		 }
		 try{
		 	 String mbid=null;
			 byte bFlag=0;
			 // Read flags are set before unread flags, so an id in both lists ends up unread; mbid
			 // is passed as null.
			 if(setReadMsgids!=null&&setReadMsgids.size()>0){
				 bFlag=Message.FLAG_READ;
				 MessageAdmin.setMailFlag(ms, mbid, mbtype, setReadMsgids.toArray(new String[0]), bFlag);
			 }
			 if(setUnreadMsgids!=null&&setUnreadMsgids.size()>0){
				 bFlag=Message.FLAG_UNREAD;
				 MessageAdmin.setMailFlag(ms, mbid, mbtype, setUnreadMsgids.toArray(new String[0]), bFlag);
			 }
			 return 0;
		 }catch(Exception e){
			 e.printStackTrace();
			 return 1;
		 }		 
	 }
}
