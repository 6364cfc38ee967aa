/*
 * Serves an ActiveSync layer with a user's folders, message listings, message bodies and
 * attachment byte ranges, read through the web-mail MessageAdmin and the global
 * IndexGVars.mailIndexStore. getFolderEmails drives incremental sync. It reads the stored sync
 * key, writes begin and end times onto the SyncCollection, and calls getRequestEmails once or
 * twice. getRequestEmails turns index entries into JSON objects and fills in bodies from
 * getMsgContent. Methods that read messages build a simple MailSession and UserInfo from the
 * UserAccount and call logoutAndRemove on that session on their normal path. Loaded Message
 * objects are cached per user in hsFolderMsgidMessage under a folder_msgid key, guarded by
 * objAjaxMsgLock, and both getMessage and getAttach use that cache.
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
 * Has only static methods and no fields, so all state lives in the sessions, the UserInfo caches
 * and the SyncCollection that callers pass in.
 */
public class EASMailAdmin {

    /**
     * Returns the caller session's folders without the exception, spam and virus folders whose
     * hide switches are on in ServerConf; the order from MessageAdmin is kept.
     */
    public static List<Folder> getFolderList(UserAccount ua, MailSession ms) {
        // A null account or session yields an empty list rather than null, so callers can iterate
        // the result without a check.
        if (ua == null || ms == null) {
            return new ArrayList<Folder>();
        }

        // The raw list is untyped, and the cast in the loop expects every entry to be a Folder.
        ArrayList hsFolders = MessageAdmin.getFolderList(ms,
                ms.userinfo.domain, ms.userinfo.getUid(), 0);

        List<Folder> retList = new ArrayList<Folder>();
        for (int k = 0; k < hsFolders.size(); k++) {
            Folder tempFolder = (Folder) hsFolders.get(k);
            // Each hide switch drops only the folder whose FolderName equals the literal exactly;
            // the comparison is case-sensitive, so a folder named "Spam" is kept.
            if (ServerConf.b_WM_MAILBOX_HIDE_EXCEPTION
                    && "exception".equals(tempFolder.FolderName)) {
                continue;
            } else if (ServerConf.b_WM_MAILBOX_HIDE_SPAMBOX
                    && "spam".equals(tempFolder.FolderName)) {
                continue;
            } else if (ServerConf.b_WM_MAILBOX_HIDE_VIRUSBOX
                    && "virus".equals(tempFolder.FolderName)) {
                continue;
            } else {
                retList.add(tempFolder);
            }
        }
        return retList;
    }

    /**
     * Counts the messages in folderId whose message date is at or after beginTime; returns -1 for
     * a null account, an empty folder id, or any exception while the per-message JSON is built.
     */
    public static int getRequestEmailNumInFolder(UserAccount ua, String folderId,
            long beginTime) {

        // This early exit happens before any session is created, so there is nothing to log out.
        if (ua == null || Util.checkStrIsNullStr(folderId)) {
            return -1;
        }

        // Builds a throwaway user and session from username@domain; the session is removed through
        // logoutAndRemove before each return inside the try blocks below.
        UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
                + ua.m_domain);
        MailSession ms = MailSession.makeSimpleSession(ua.m_domain,
                ua.username);
        String mbtype = folderId;
        // The request options below are fixed: not a custom folder, start 0, limit 10000000,
        // subtype empty, onlynew false, sort by message date, bUp true and flag "-1".
        String where = "false";

        if (where == null) {
            where = "";
        }
        // Because where is "false", bWhere is false, so mbtype keeps the folder id and the
        // custom-folder lookup further down is skipped.
        boolean bWhere = Util.getBool4String(where);
        if (!bWhere) {// 非自定义文件夹
            if (mbtype == null) {
                mbtype = "new";
            }
        }
        String start = "0";
        int iStart = Util.getInt4String(start);
        String limit = "10000000";
        int iLimit = Util.getInt4String(limit);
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
        if ("from".equals(orderByCol)) {
            sorttype = IndexItemComparator.IndexItemComparator_FROM;
        } else if ("to".equals(orderByCol)) {
            sorttype = IndexItemComparator.IndexItemComparator_TO;
        } else if ("subject".equals(orderByCol)) {
            sorttype = IndexItemComparator.IndexItemComparator_SUBJECT;
        } else if ("date".equals(orderByCol)) {
            sorttype = IndexItemComparator.IndexItemComparator_MESSAGEDATE;
        } else if ("size".equals(orderByCol)) {
            sorttype = IndexItemComparator.IndexItemComparator_SIZE;
        }

        String bUpStr = "true";
        boolean bUp = Util.getBool4String(bUpStr);
        // With onlynew false the else branch runs, so iTotal and iTotalMsgs both come from
        // MessageAdmin.getMsgCount for this folder.
        if (bOnlynew) {
            if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
                try {
                    iTotal = DaldaZoUtil.getmsgnum(userinfo.getUid(),
                            userinfo.domain, mbtype, 0, null, -1, -1);
                } catch (Exception e) {
                }
                iTotalMsgs = MessageAdmin.getMsgCount(userinfo.domain,
                        userinfo.getUid(), mbtype);
            } else {
                iTotal = MessageAdmin.getMsgCount(userinfo.domain,
                        userinfo.getUid(), mbtype);
                iTotalMsgs = iTotal;
            }
        } else {
            iTotal = MessageAdmin.getMsgCount(userinfo.domain,
                    userinfo.getUid(), mbtype);
            iTotalMsgs = iTotal;
        }

        IntObj ioNewmsg = new IntObj();

        // The start offset is counted back from the last message: with 25 messages in the folder
        // and start 0, the index passed on is 24.
        iStart = iTotal - 1 - iStart;
        String strHasFolderCache = null;
        if (!subtype.equals("refresh")) {
            // The folder cache held on the session decides which flags the plain-index branch
            // passes to getMsgList; a "refresh" subtype would bypass it.
            strHasFolderCache = (String) ms.m_hsHasFolderCache.get(mbtype);
        }
        ArrayList alMsg = null;
        String flag = "-1";
        if (flag == null) {
            flag = "";
        }
        // onlynew would force flag 0; otherwise the "-1" string is parsed, so the flag passed to
        // the store comes from Util.getInt4String.
        int iFlag = -1;
        if (bOnlynew) {
            iFlag = 0;
        } else if (!flag.equals("")) {
            iFlag = Util.getInt4String(flag);
        }

        // The DaldaZo store is queried through getItemList and returns MSIndexItem entries; the
        // other store goes through MessageAdmin.getMsgList and returns IndexItem entries, so the
        // casts in each loop depend on this branch.
        if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
            // The fallback to the user's item count and then to 50 only applies to a negative
            // limit; the fixed limit of 10000000 is kept.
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
            // The key stays null here because bWhere is false, so no custom-folder where clause is
            // passed to the store.
            alMsg = IndexGVars.mailIndexStore.getItemList(userinfo.getUid(),
                    userinfo.domain, mbtype, iStart, iLimit, bUp, sorttype,
                    key, iFlag);
            int iTotalNewMsgs = IndexGVars.mailIndexStore.getNewmsg(
                    userinfo.getUid(), userinfo.domain, mbtype);
            MSIndexItem msii = null;
            // 将数据转成json格式返回
            JSONObject jsonObj = null;
            JSONObject jsonMsg = null;
            try {
                jsonObj = new JSONObject();
                jsonObj.put("ret_code", 0);
                jsonObj.put("total", iTotal);
                jsonObj.put("newmsg", iTotalNewMsgs);
                jsonObj.put("totalmsg", iTotalMsgs);
                // Only the "approve" folder reports a not-approved count, read with flag -3.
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
                    msii = (MSIndexItem) alMsg.get(i);
                    jsonMsg = new JSONObject();
                    jsonMsg.put("Subject", msii.m_sSubject);
                    try {
                        // With friendly names on, From becomes "\"name\" <address>" from the
                        // address book name and the parsed address; a parse failure (null) or any
                        // exception falls back to the raw From header.
                        if (ServerConf.b_WM_ENABLE_FROM_FRIENDLY) {
                            String abShowName = UserAccountAdmin
                                    .getFiendlyName(msii.m_sFrom);
                            FullMailAddress fma = MailCoder
                                    .ParseMailFullAddress(msii.m_sFrom);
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
                    jsonMsg.put("Size", Util.formatbytesString(msii.m_lSize));
                    jsonMsg.put("ThreadNum", msii.m_iThreadNum);
                    jsonMsg.put("MailFlag", msii.m_iMailFlag);
                    jsonMsg.put("Flag2", msii.m_iFlag2);
                    jsonMsg.put("Flag3", msii.m_iFlag3);
                    jsonMsg.put("MessageDate",
                            Util.toLocalDate_s(msii.m_dMessageDate));
                    jsonMsg.put("MessageDate_long", msii.m_dMessageDate.getTime());
                    jsonMsg.put("ReceviceDate",
                            Util.toLocalDate_s(msii.m_dReceviceDate));
                    jsonMsg.put("ReceviceDate_long", msii.m_dReceviceDate.getTime());
                    // For the approve folder each message carries its approval time in ms, or an
                    // empty string when DaldaZoApprove has none.
                    if ("approve".equals(mbtype)) {
                        Date dApprove = DaldaZoApprove.getApproveTime(msii.m_sMailFileName);
                        if (dApprove != null) {
                            jsonMsg.put("ApproveDate_long", dApprove.getTime());
                        } else {
                            jsonMsg.put("ApproveDate_long", "");
                        }
                    }

                    // Only messages dated at or after beginTime are appended to the array, so
                    // ja.length() is the number kept.
                    if (msii.m_dMessageDate.getTime() >= beginTime) {
                        ja.put(jsonMsg);
                    }
                }
                // The session is removed before returning the count, and also in the catch below.
                ms.logoutAndRemove();
                return ja.length();
            } catch (Exception e) {
                // Any exception while building entries, such as a null message date, makes the
                // whole count -1 rather than a partial number.
                ms.logoutAndRemove();
                return -1;
            }
        } else {
            // The first listing of a folder in this session passes true,true to getMsgList and
            // records the folder in m_hsHasFolderCache; later listings pass false,false.
            if (strHasFolderCache == null) {
                alMsg = MessageAdmin.getMsgList(ms, userinfo.domain,
                        userinfo.getUid(), mbtype, iStart, iLimit, sorttype,
                        bUp, true, true, ioNewmsg, iFlag);// 新邮件标记无记忆
                if (!subtype.equals("refresh")) {
                    ms.m_hsHasFolderCache.put(mbtype, mbtype);
                }
            } else {
                alMsg = MessageAdmin.getMsgList(ms, userinfo.domain,
                        userinfo.getUid(), mbtype, iStart, iLimit, sorttype,
                        bUp, false, false, ioNewmsg, iFlag);// 新邮件标记有记忆
            }

            // 将数据封装成json格式返回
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
                    if (bsTemp != null) {
                        jsonMsg.put("MsgDid", new String(bsTemp));
                    }
                    bsTemp = ii.getOtherHeader("X-TX-TID");
                    if (bsTemp != null) {
                        jsonMsg.put("MsgTid", new String(bsTemp));
                    }
                    bsTemp = ii.getOtherHeader("Message-ID");
                    if (bsTemp != null) {
                        jsonMsg.put("Message_id", new String(bsTemp));
                    }

                    jsonMsg.put("Size", Util.formatbytesString(ii.m_lSize));
                    jsonMsg.put("ThreadNum", "1");
                    jsonMsg.put("MailFlag", ii.m_iMailFlag);
                    jsonMsg.put("MessageDate",
                            Util.toLocalDate_s(ii.m_dMessageDate));
                    jsonMsg.put("MessageDate_long", ii.m_dMessageDate.getTime());
                    jsonMsg.put("ReceviceDate",
                            Util.toLocalDate_s(ii.m_dReceviceDate));
                    jsonMsg.put("ReceviceDate_long", ii.m_dReceviceDate.getTime());

                    if ("approve".equals(mbtype)) {
                        Date dApprove = IndexUtil.getApproveTime(ii);
                        if (dApprove != null) {
                            jsonMsg.put("ApproveDate_long", dApprove.getTime());
                        } else {
                            jsonMsg.put("ApproveDate_long", "");
                        }
                    }
                    // Same filter as the DaldaZo branch: a message counts only when its message
                    // date in ms is at or after beginTime, so a date exactly equal to beginTime is
                    // included.
                    if (ii.m_dMessageDate.getTime() >= beginTime) {
                        ja.put(jsonMsg);
                    }
                }
                ms.logoutAndRemove();
                return ja.length();
            } catch (Exception e) {
                e.printStackTrace();
                ms.logoutAndRemove();
                return -1;
            }
        }
    }

    /**
     * Returns the next batch of up to the window size of message JSON objects for one ActiveSync
     * collection, using the sync key stored by ActiveSyncLogManager to tell new mail from older
     * mail.
     */
    public static JSONArray getFolderEmails(UserAccount ua, SyncCollection collctn) {
        List<SyncCollection> syncCollections = ActiveSyncLogManager.getSyncState(collctn);
        // With no stored sync state the client gets an empty array, not a first full sync.
        if (syncCollections == null || syncCollections.size() == 0) {
            return new JSONArray();
        }
        // Only the first stored entry is used; its sync key is either "1" or two millisecond times
        // joined as "old-new".
        String lastSyncMsgTime = syncCollections.get(0).getSyncKey();
        //将同步key设置到请求中，相应时直接获取使用
        collctn.setSyncKey(lastSyncMsgTime);
        // Key "1" marks a first sync: one getRequestEmails call with the collection's own begin
        // and end times, still limited to the window size.
        if ("1".equals(lastSyncMsgTime)) {
            //第一次同步，需要同步全部
            return getRequestEmails(ua, collctn);
        }

        JSONArray newja = new JSONArray();
        JSONArray oldja = new JSONArray();
        JSONArray ret = new JSONArray();

        //保存筛选时间
        long filterTime = collctn.getBeginTime();

        // Reads the part after the first '-': for key "1000-5000" lastNewTime is 5000; a key
        // without '-' is read whole, because indexOf returns -1 and substring starts at 0.
        long lastNewTime = Util.getLong4String(lastSyncMsgTime.substring(lastSyncMsgTime.indexOf("-") + 1));
        // A zero new time, including one that Util.getLong4String gives back for a part it could
        // not read, returns an empty array.
        if (lastNewTime != 0) {
            //1、先获取上次同步之后的邮件
            collctn.setBeginTime(lastNewTime);
            newja = getRequestEmails(ua, collctn);
            if (newja == null) {
                newja = new JSONArray();
            }
            //2、如果不足则从后取同步key之前的邮件，否则完成
            if (newja.length() < collctn.getWindowSize()) {
                // The part before the '-' is the oldest time already sent: for key "1000-5000" it
                // is 1000.
                long lastOldTime = Util.getLong4String(lastSyncMsgTime.substring(0, lastSyncMsgTime.indexOf("-")));
                //取大于过滤标准，小于上次同步邮件
                collctn.setBeginTime(filterTime);
                // The collection keeps these changed begin and end times after this method
                // returns.
                collctn.setEndTime(lastOldTime);

                oldja = getRequestEmails(ua, collctn);
                if (oldja == null) {
                    oldja = new JSONArray();
                }
            }
            try {
                for (int i = 0; i < newja.length(); i++) {
                    ret.put(newja.getJSONObject(i));
                }
                // New mail goes first, and older mail only fills the rest of the window.
                for (int i = 0; i < oldja.length() && ret.length() < collctn.getWindowSize(); i++) {
                    ret.put(oldja.getJSONObject(i));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // A JSON error while merging is printed, and whatever was merged up to that point is
            // returned.
            return ret;
        }
        return new JSONArray();
    }

    /**
     * Loads whole Message objects for the given file names in the collection's folder, with
     * m_cBody replaced by the converted body text; returns null when the account or folder id is
     * missing or the name array is empty.
     */
    public static List<Message> getMessagesByFileName(UserAccount ua,
            SyncCollection collctn, String[] fileNames) {
        String mbtype = collctn.getCollectionId();
        if (ua == null || Util.checkStrIsNullStr(mbtype) || fileNames.length == 0) {
            return null;
        }

        List<Message> retList = new ArrayList<Message>();
        UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
                + ua.m_domain);
        MailSession ms = MailSession.makeSimpleSession(ua.m_domain,
                ua.username);
        for (int i = 0; i < fileNames.length; i++) {
            // A name that fails Util.dirSafe, or a folder id that fails it, is skipped, because
            // both become directory parts of the temp path.
            if (!Util.dirSafe(fileNames[i]) || !Util.dirSafe(mbtype)) {
                continue;
            }
            Message msg = getMessage(fileNames[i], ms, userinfo, mbtype);
            // hasAttach is false here, so the content map carries an empty attachment list and
            // only the body is used.
            Map<String, String> map = getMsgContent(ua, fileNames[i],
                    collctn, false);
            // Messages whose content could not be read are left out, so the result can be shorter
            // than fileNames.
            if (map != null && map.size() > 0) {//可以获取到邮件内容
                msg.m_cBody = map.get("content");
                retList.add(msg);
            }
        }
        // This session is only used for getMessage; getMsgContent makes and removes its own
        // session.
        ms.logoutAndRemove();
        return retList;
    }

    /**
     * Returns how many messages fall between the filter cutoff and beginTime: with 50 messages
     * dated at or after the filter cutoff and 20 dated at or after beginTime, the result is 30.
     */
    public static int isMoreAvailable(UserAccount ua, SyncCollection collctn, long beginTime) {
        int syncedMsgCount = getRequestEmailNumInFolder(ua, collctn.getCollectionId(), beginTime);
        // Each count is a full folder pass; either call returning -1 changes the difference by one
        // instead of signalling an error.
        int allMsgCount = getRequestEmailNumInFolder(ua, collctn.getCollectionId(),
                FilterType.getFilterType(collctn.getFilterType()));
        return allMsgCount - syncedMsgCount;
    }

    /**
     * Builds the JSON entries for one folder and fills in the body, charset and attachments. Only
     * messages received strictly between the collection's begin and end times are kept, and there
     * are at most the window size of them. Returns null on a null argument or any exception.
     */
    private static JSONArray getRequestEmails(UserAccount ua, SyncCollection collctn) {

        if (ua == null || collctn == null) {
            return null;
        }

        UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
                + ua.m_domain);
        MailSession ms = MailSession.makeSimpleSession(ua.m_domain,
                ua.username);
        String mbtype = collctn.getCollectionId();
        String where = "false";

        // Fixed options as in getRequestEmailNumInFolder, except the limit is 10000 items.
        boolean bWhere = Util.getBool4String(where);

        if (!bWhere) {// 非自定义文件夹
            if (mbtype == null) {
                mbtype = "new";
            }
        }
        String start = "0";
        int iStart = Util.getInt4String(start);
        String limit = "10000";
        int iLimit = Util.getInt4String(limit);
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
        if ("from".equals(orderByCol)) {
            sorttype = IndexItemComparator.IndexItemComparator_FROM;
        } else if ("to".equals(orderByCol)) {
            sorttype = IndexItemComparator.IndexItemComparator_TO;
        } else if ("subject".equals(orderByCol)) {
            sorttype = IndexItemComparator.IndexItemComparator_SUBJECT;
        } else if ("date".equals(orderByCol)) {
            sorttype = IndexItemComparator.IndexItemComparator_MESSAGEDATE;
        } else if ("size".equals(orderByCol)) {
            sorttype = IndexItemComparator.IndexItemComparator_SIZE;
        }

        String bUpStr = "true";
        boolean bUp = Util.getBool4String(bUpStr);
        if (bOnlynew) {
            if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
                try {
                    iTotal = DaldaZoUtil.getmsgnum(userinfo.getUid(),
                            userinfo.domain, mbtype, 0, null, -1, -1);
                } catch (Exception e) {
                }
                iTotalMsgs = MessageAdmin.getMsgCount(userinfo.domain,
                        userinfo.getUid(), mbtype);
            } else {
                iTotal = MessageAdmin.getMsgCount(userinfo.domain,
                        userinfo.getUid(), mbtype);
                iTotalMsgs = iTotal;
            }
        } else {
            iTotal = MessageAdmin.getMsgCount(userinfo.domain,
                    userinfo.getUid(), mbtype);
            iTotalMsgs = iTotal;
        }

        IntObj ioNewmsg = new IntObj();

        // As in the count method, the start index becomes the last message's index: 25 messages
        // and start 0 give 24.
        iStart = iTotal - 1 - iStart;
        String strHasFolderCache = null;
        if (!subtype.equals("refresh")) {
            strHasFolderCache = (String) ms.m_hsHasFolderCache.get(mbtype);
        }
        ArrayList alMsg = null;
        String flag = "-1";
        if (flag == null) {
            flag = "";
        }
        int iFlag = -1;
        if (bOnlynew) {
            iFlag = 0;
        } else if (!flag.equals("")) {
            iFlag = Util.getInt4String(flag);
        }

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
            alMsg = IndexGVars.mailIndexStore.getItemList(userinfo.getUid(),
                    userinfo.domain, mbtype, iStart, iLimit, bUp, sorttype,
                    key, iFlag);
            int iTotalNewMsgs = IndexGVars.mailIndexStore.getNewmsg(
                    userinfo.getUid(), userinfo.domain, mbtype);
            MSIndexItem msii = null;
            // 将数据转成json格式返回
            JSONObject jsonObj = null;
            JSONObject jsonMsg = null;
            try {
                jsonObj = new JSONObject();
                jsonObj.put("ret_code", 0);
                jsonObj.put("total", iTotal);
                jsonObj.put("newmsg", iTotalNewMsgs);
                jsonObj.put("totalmsg", iTotalMsgs);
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
                    // Stops once the window size is reached, closing the session first.
                    if (ja.length() >= collctn.getWindowSize()) {
                        // 达到限制数，直接返回
                        ms.logoutAndRemove();
                        return ja;
                    }
                    msii = (MSIndexItem) alMsg.get(i);
                    jsonMsg = new JSONObject();
                    jsonMsg.put("Subject", msii.m_sSubject);
                    try {
                        if (ServerConf.b_WM_ENABLE_FROM_FRIENDLY) {
                            String abShowName = UserAccountAdmin
                                    .getFiendlyName(msii.m_sFrom);
                            FullMailAddress fma = MailCoder
                                    .ParseMailFullAddress(msii.m_sFrom);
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
                    jsonMsg.put("Size", Util.formatbytesString(msii.m_lSize));
                    jsonMsg.put("ThreadNum", msii.m_iThreadNum);
                    jsonMsg.put("MailFlag", msii.m_iMailFlag);
                    jsonMsg.put("Flag2", msii.m_iFlag2);
                    jsonMsg.put("Flag3", msii.m_iFlag3);
                    jsonMsg.put("MessageDate",
                            Util.toLocalDate_s(msii.m_dMessageDate));
                    jsonMsg.put("MessageDate_long", msii.m_dMessageDate.getTime());

                    // The receive date is sent in the EAS text form from toEASDateStr, and its
                    // millisecond value is sent as a string, unlike the counting method.
                    jsonMsg.put("ReceviceDate", toEASDateStr(msii.m_dReceviceDate));
                    jsonMsg.put("ReceviceDate_long",
                            String.valueOf(msii.m_dReceviceDate.getTime()));
                    if ("approve".equals(mbtype)) {
                        Date dApprove = DaldaZoApprove.getApproveTime(msii.m_sMailFileName);
                        if (dApprove != null) {
                            jsonMsg.put("ApproveDate_long", dApprove.getTime());
                        } else {
                            jsonMsg.put("ApproveDate_long", "");
                        }
                    }
                    //如果在接收时间段内则获取内容
                    if (isInInterval(msii.m_dReceviceDate.getTime(),
                            collctn.getBeginTime(), collctn.getEndTime())) {
                        // The index's attachment flag decides whether getMsgContent lists
                        // attachments.
                        Map<String, String> map = getMsgContent(ua, msii.m_sMailFileName,
                                collctn, msii.m_bHasAttach);
                        // When the content cannot be read, the entry is still sent, just without
                        // charset, attachs or content fields.
                        if (map != null && map.size() != 0) {
                            jsonMsg.put("charset", map.get("charset"));
                            String content = map.get("content");
                            jsonMsg.put("attachs", map.get("attachs"));
                            // The size is the content's byte count in the platform default
                            // charset, not in the mail's charset.
                            jsonMsg.put("contentAbstractSize",
                                    String.valueOf(content.getBytes().length));//邮件摘要
                            jsonMsg.put("content", content);
                        }
                        ja.put(jsonMsg);
                    }


                }
                ms.logoutAndRemove();
                return ja;
            } catch (Exception e) {
                e.printStackTrace();
                ms.logoutAndRemove();
                // Exceptions give null, which getFolderEmails turns into an empty array.
                return null;
            }
        } else {
            // Same folder-cache flag choice as in the counting method.
            if (strHasFolderCache == null) {
                alMsg = MessageAdmin.getMsgList(ms, userinfo.domain,
                        userinfo.getUid(), mbtype, iStart, iLimit, sorttype,
                        bUp, true, true, ioNewmsg, iFlag);// 新邮件标记无记忆
                if (!subtype.equals("refresh")) {
                    ms.m_hsHasFolderCache.put(mbtype, mbtype);
                }
            } else {
                alMsg = MessageAdmin.getMsgList(ms, userinfo.domain,
                        userinfo.getUid(), mbtype, iStart, iLimit, sorttype,
                        bUp, false, false, ioNewmsg, iFlag);// 新邮件标记有记忆
            }

            // 将数据封装成json格式返回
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
                // 最多处理限制封数的邮件
                iTotal = alMsg.size();
                // The window caps how many list items are examined, not how many are returned, so
                // items outside the interval still use up places: 15 items, window 10 and 3 out of
                // range give 7 entries.
                if (alMsg.size() > collctn.getWindowSize()) {
                    iTotal = collctn.getWindowSize();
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
                    if (bsTemp != null) {
                        jsonMsg.put("MsgDid", new String(bsTemp));
                    }
                    bsTemp = ii.getOtherHeader("X-TX-TID");
                    if (bsTemp != null) {
                        jsonMsg.put("MsgTid", new String(bsTemp));
                    }
                    bsTemp = ii.getOtherHeader("Message-ID");
                    if (bsTemp != null) {
                        jsonMsg.put("Message_id", new String(bsTemp));
                    }

                    jsonMsg.put("Size", Util.formatbytesString(ii.m_lSize));
                    jsonMsg.put("ThreadNum", "1");
                    jsonMsg.put("MailFlag", ii.m_iMailFlag);
                    jsonMsg.put("MessageDate",
                            Util.toLocalDate_s(ii.m_dMessageDate));
                    jsonMsg.put("MessageDate_long", ii.m_dMessageDate.getTime());

                    jsonMsg.put("ReceviceDate", toEASDateStr(ii.m_dReceviceDate));
                    jsonMsg.put("ReceviceDate_long",
                            String.valueOf(ii.m_dReceviceDate.getTime()));

                    if ("approve".equals(mbtype)) {
                        Date dApprove = IndexUtil.getApproveTime(ii);
                        if (dApprove != null) {
                            jsonMsg.put("ApproveDate_long", dApprove.getTime());
                        } else {
                            jsonMsg.put("ApproveDate_long", "");
                        }
                    }
                    // Same exclusive interval on the receive date as the DaldaZo branch.
                    if (isInInterval(ii.m_dReceviceDate.getTime(),
                            collctn.getBeginTime(), collctn.getEndTime())) {
                        Map<String, String> map = getMsgContent(ua, ii.m_sMailFileName,
                                collctn, ii.m_bHasAttach);
                        if (map != null && map.size() != 0) {
                            jsonMsg.put("charset", map.get("charset"));
                            String content = map.get("content");
                            // The plain index branch keeps at most 100 characters of content. The
                            // DaldaZo branch above sends the full content.
                            if (content.length() > 100) { // 取内容1OO字符以内
                                content = content.substring(0, 100);
                            }
                            jsonMsg.put("attachs", map.get("attachs"));
                            jsonMsg.put("contentAbstractSize",
                                    String.valueOf(content.getBytes().length));//邮件摘要
                            jsonMsg.put("content", content);
                        }
                        ja.put(jsonMsg);
                    }
                }
                ms.logoutAndRemove();
                return ja;
            } catch (Exception e) {
                e.printStackTrace();
                ms.logoutAndRemove();
                return null;
            }
        }
    }

    /**
     * <p>Title: getMsgContent </p>
     *
     * <p>Description:
     * 获取邮件内容
     * </p>
     * @param ua
     * @param strMsgid
     * @param collctn
     * @param hasAttach
     * @return
     */
    private static Map<String, String> getMsgContent(UserAccount ua, String strMsgid,
            SyncCollection collctn, boolean hasAttach) {
        // Loads one message and returns a map with "content", "charset" and "attachs" (a JSON
        // array string), or null when an id is missing or unsafe, the message cannot be loaded, or
        // anything throws. The body is shaped to the collection's content type: 1 gives plain
        // text, 2 keeps HTML, 4 gives the raw MIME message.
        MailSession ms = MailSession.makeSimpleSession(ua.m_domain,
                ua.username);
        UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
                + ua.m_domain);
        // The outer try has only a finally, so every return below, including the early null
        // returns, removes this method's own session.
        try {
        String mbtype = collctn.getCollectionId();
        if (Util.checkStrIsNullStr(mbtype)) {
            return null;
        }
        if (strMsgid == null) {
            return null;
        }
        // The id is re-encoded for the server OS before the safety check, because it becomes a
        // directory name.
        strMsgid = Util.formatRequest(strMsgid, MailMain.s_os,
                SysConts.New_InCharSet);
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
        // getMessage also creates the temp directories for this folder and message.
        Message msg = getMessage(strMsgid, ms, userinfo, mbtype);

        if (msg == null) {
            return null;
        }
        // The same href prefix shape getMessage uses, but with the folder name converted by
        // GBToISO, is handed to GetShowMsgbs for links inside the rendered body.
        String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid()
                + "@" + userinfo.domain + "/"
                + Util.GBToISO(mbtype, ms.encoding, MailMain.s_os) + "/"
                + strMsgid + "/";
        StringBuffer sbEncode = new StringBuffer();
        StringBuffer sbContentType = new StringBuffer();
        // GetShowMsgbs returns the displayable body bytes and writes the body's charset into
        // sbEncode and its content type into sbContentType.
        byte[] bsContent = msg.GetShowMsgbs(href_prefix, 0, sbEncode,
                sbContentType);

        if (bsContent == null) {
            bsContent = new byte[0];
        }
        try {
            // An empty charset falls back to the server default before Util.getCharset normalises
            // it; hz-gb-2312 is then replaced by utf-8 as the charset used to decode the final
            // bytes.
            String sEncoding = sbEncode.toString();
            if (sEncoding == null) {
                sEncoding = ServerConf.s_Default_Encoding;
            } else if (sEncoding.equals("")) {
                sEncoding = ServerConf.s_Default_Encoding;
            }
            sEncoding = Util.getCharset(sEncoding);
            if (sEncoding.toLowerCase().equals("hz-gb-2312")) {
                sEncoding = "utf-8";
            }

            // Plain text is detected by a substring match, so "text/plain; charset=..." also
            // counts here.
            boolean bTextPlain = true;
            if (sbContentType != null && sbContentType.length() > 0
                    && sbContentType.toString().toLowerCase().indexOf("text/plain") != -1) {
                bTextPlain = true;
            } else {
                bTextPlain = false;
            }
            {
                boolean bOutputDirect = false;
                // Bodies over 10240 bytes count as direct output.
                if (bsContent.length > 10240) {
                    bOutputDirect = true;
                }
                boolean bHtml = false;
                // Only a body over 10240 bytes whose content type is exactly "text/plain" is
                // treated as non-HTML; a 2000-byte text/plain body still goes through the HTML
                // script filter.
                if (!bOutputDirect
                        || !sbContentType.toString().toLowerCase().equals("text/plain")) {
                    bHtml = true;
                }
                // Decoding uses the body's reported charset, or SysConts.New_InCharSet when none
                // was reported.
                String strEncode = SysConts.New_InCharSet;
                if (sbEncode != null && sbEncode.length() > 0) {
                    strEncode = sbEncode.toString();
                }
                if (strEncode.equals("")) {
                    strEncode = SysConts.New_InCharSet;
                }
                String strContent = "";
                // If Util.newString fails, the bytes are decoded with New_InCharSet; if that also
                // fails, the content stays empty.
                try {
                    strContent = Util.newString(bsContent, strEncode);
                } catch (Exception e) {
                    try {
                        strContent = new String(bsContent,
                                SysConts.New_InCharSet);
                    } catch (Exception fallbackEx) {
                    }
                }

                // Plain-text formatting applies only when the content type is exactly
                // "text/plain", unlike the substring test above.
                if (sbContentType.toString().toLowerCase().equals("text/plain")) {
                    strContent = Util.formatTextPlain(strContent, false);
                }

                bsContent = null;
                strContent = Util.specialFilter(strContent);


                // Script filtering runs for HTML bodies unless ServerConf allows JavaScript.
                if (bHtml) {
                    // 过滤javascript
                    if (!ServerConf.b_RUN_JS_ENABLE) {
                        strContent = Util.javaScriptFilter(strContent);
                    }
                }

                try {
                    // With no reported charset, getBytes("") throws, so the text is re-encoded
                    // with New_InCharSet instead.
                    bsContent = strContent.getBytes(sbEncode.toString());
                } catch (Exception e) {
                    bsContent = strContent.getBytes(SysConts.New_InCharSet);
                }
            }

            //对邮件内容进行处理
            String contentType = collctn.getContentType().trim();
            String retContent = new String(bsContent, sEncoding);
            // Type 1 converts a non-plain body to plain text with PlainBodyFormatter; a body
            // already plain is left as is.
            if ("1".equals(contentType)) {// 文本格式
                if (!bTextPlain) {
                    PlainBodyFormatter formatter = new PlainBodyFormatter();
                    retContent = formatter.convert(retContent);
                }
            } else if ("2".equals(contentType)) {// HTML格式
            } else if ("4".equals(contentType)) {// MIME格式
                // Type 4 replaces the processed body with the original message from the store,
                // decoded in the platform default charset; other type values keep the processed
                // body.
                retContent = new String(MessageAdmin.getMsgOrg(
                        userinfo.domain, userinfo.getUid(), mbtype, strMsgid));
            }

            // 处理附件
            JSONArray ja = new JSONArray();
            // Only parts flagged IsAttachment are listed, each with real name, stored name,
            // extension and size as a string.
            if (hasAttach) {
                Enumeration attachEnum = msg.m_hsMimeAttach.elements();
                MimeAttach tempMa = null;
                int i = 0;
                while (attachEnum.hasMoreElements()) {
                    tempMa = (MimeAttach) attachEnum.nextElement();
                    if (tempMa.IsAttachment) {
                        JSONObject jsonAttach = new JSONObject();
                        jsonAttach.put("realFileName", tempMa.RealFileName);
                        jsonAttach.put("fileName", tempMa.FileName);
                        jsonAttach.put("fileExt", tempMa.FileExt);
                        jsonAttach.put("attSize", String.valueOf(tempMa.Size));
                        // The counter only advances for real attachments, so the array indexes
                        // stay contiguous from 0.
                        ja.put(i, jsonAttach);
                        i++;
                    }
                }
            }
            Map<String, String> map = new HashMap<String, String>();
            map.put("content", retContent);
            map.put("charset", sEncoding);
            map.put("attachs", ja.toString());
            return map;
        } catch (Exception e) {
            // Any failure while shaping the body, such as an unsupported charset name, returns
            // null, and the finally still removes the session.
            return null;
        }
        } finally {
            ms.logoutAndRemove();
        }
    }

    /**
     * Returns the parsed message for a folder and id, or null, after making sure the per-message
     * temp directory under the session's temp_path exists.
     */
    private static Message getMessage(String strMsgid, MailSession ms,
            UserInfo userinfo, String mbtype) {
        String prefix = ms.temp_path;
        String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid()
                + "@" + userinfo.domain;
        File file = new File(path);
        // mkdir creates only the last level, so the user, folder and message directories are made
        // one after another.
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }
        path = path + SysConts.FILE_SEPARATOR
                + Util.GBToISO(mbtype, ms.encoding, MailMain.s_os);
        file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }
        path = path + SysConts.FILE_SEPARATOR + strMsgid;
        file = new File(path);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }
        Message msg = null;

        // The cache key joins folder and id, so folder "new" and id "m1" give "new_m1"; the same
        // key is used in getAttach.
        String strKey = mbtype + "_" + strMsgid;
        // The per-user lock makes the lookup and the store a single step, so two requests for the
        // same message do not both call getMsgWhole.
        synchronized (userinfo.objAjaxMsgLock) {
            msg = (Message) userinfo.hsFolderMsgidMessage.get(strKey);
            if (msg == null) {
                // A message held in the session's "showmsg" attribute is returned as is and is not
                // added to the per-user cache.
                msg = (Message) ms.getAttribute("showmsg");// 没有缓存对象
                if (msg == null) {
                    String href_prefix = "temp/" + ms.session_id + "/"
                            + userinfo.getUid() + "@" + userinfo.domain + "/"
                            + mbtype + "/" + strMsgid + "/";
                    // getMsgWhole gets the temp path and href prefix for the message; the href
                    // prefix here uses the unconverted folder name.
                    msg = MessageAdmin.getMsgWhole(userinfo.domain,
                            userinfo.getUid(), mbtype, strMsgid, path,
                            href_prefix, ms);
                    // Only successful loads are cached, so a failed load is tried again on the
                    // next call.
                    if (msg != null) {
                        userinfo.hsFolderMsgidMessage.put(strKey, msg);
                    }
                }
            }
        }
        return msg;
    }

    /**
     * Formats a date as "yyyy-MM-ddTHH:mm:ss.000Z" after moving it back 8 hours in the local
     * calendar. A local time of 10:30:15 comes out as T02:30:15.000Z, and milliseconds are always
     * written as .000.
     */
    public static String toEASDateStr(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The 8-hour shift is fixed and does not read the JVM's time zone offset.
        c.add(Calendar.HOUR_OF_DAY, -8);
        date = c.getTime();
        String ret = "";
        if (date != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            ret = sdf.format(date) + ".000Z";
        }
        return ret;
    }

    /**
     * Tests whether objLong lies strictly between the two bounds: with begin 1000 and end 2000,
     * 1000 and 2000 are false and 1500 is true.
     */
    private static boolean isInInterval(long objLong, long beginLong,
            long endLong) {
        // beginLong < objLong < endLong
        if (objLong <= beginLong) {
            return false;
        }
        if (objLong >= endLong) {
            return false;
        }
        return true;
    }

    /**
     *
     * @param ua - 用户
     * @param mbtype - folderId 文件夹ID
     * @param msgid - message id 消息ID
     * @param realFileName - 文件名称
     * @param start - 开始位置
     * @param end - 结束位置
     * @return 下载的文件片段信息
     */
    public static String getAttach(UserAccount ua, String mbtype,
            String msgid, String realFileName, int start, int end) {

        String retContent = "";

        // type is fixed to "gf", so neither special branch below matches and only a missing
        // userinfo ends the call early.
        String mbid = null;
        String type = "gf";
        String domain = null;
        String strMsgid;
        String path = "";
        String prefix = "";
        boolean bDeleteFile = false;
        String userpath = null;
        String mbtypepath = null;
        String ContenttypeName = "";
        if (mbid == null) {
            mbid = "0";
        }

        // The session is made from the full address, and its userinfo supplies the lock and
        // message cache used below.
        MailSession ms = MailSession.makeSimpleSession(ua.username + "@"
                + ua.m_domain);
        UserInfo userinfo = ms.userinfo;

        if (type.equals("file_gf_share") || type.equals("file_openpath_gf")
                || type.equals("largefile_gf") || type.equals("file_gf_public")
                || type.equals("cardpic")) {
        } else if (ServerConf.b_WM_MSGVIEW_URL_ENABLE
                && (type.equals("nl_downmail") || type.equals("nl_dlatt"))) {
        } else if (userinfo == null) {
            // 直接返回空串
            return retContent;
        }

        // A null message id becomes "0", and the id is then re-encoded for the server OS.
        strMsgid = msgid;
        if (strMsgid == null) {
            strMsgid = "0";
        }
        String AllFileName = null;

        strMsgid = Util.formatRequest(strMsgid, MailMain.s_os,
                SysConts.New_InCharSet);

        if (mbtype == null) {
            mbtype = "";
        }

        String logtype = null;
        if (logtype == null) {
            logtype = "";
        }
        // The folder and message id become directory names, so an unsafe value returns an empty
        // string before any path is built.
        if (!(Util.dirSafe(logtype) && Util.dirSafe(mbtype) && Util.dirSafe(strMsgid))) {
            return "";
        }

        String view = null;
        if (view == null) {
            view = "false";
        }
        Util.getBool4String(view);

        // The attachment name becomes the last path part, so it is checked the same way.
        if (!Util.dirSafe(realFileName)) {
            return "";
        }
        ContenttypeName = realFileName;
        AllFileName = null;

        domain = ua.m_domain;
        domain = Util.formatRequest(domain, MailMain.s_os,
                SysConts.New_InCharSet);
        String needToCleanPath = null;

        prefix = ms.temp_path;
        String uid = ua.username;
        // An empty username takes the uid and domain from the session's userinfo for the directory
        // path; the href prefix and getMsgWhole still use the empty uid.
        if (uid.equals("")) {
            path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@"
                    + userinfo.domain;
        } else {
            path = prefix + SysConts.FILE_SEPARATOR + uid + "@" + domain;
        }
        userpath = path;

        path = path + SysConts.FILE_SEPARATOR
                + Util.GBToISO(mbtype, ms.encoding, MailMain.s_os);

        mbtypepath = path;
        // The attachment file is read from temp_path/user@domain/folder/msgid/realFileName.
        path += SysConts.FILE_SEPARATOR + strMsgid;
        File fileMsgtempPath = new File(path);
        // mkdirs creates every missing level at once.
        fileMsgtempPath.mkdirs();
        AllFileName = path + SysConts.FILE_SEPARATOR + realFileName;
        String href_prefix = "temp/" + ms.session_id + "/" + uid + "@" + domain
                + "/" + mbtype + "/" + strMsgid + "/";

        Message msg = null;

        String strKey = mbtype + "_" + strMsgid;

        // Same cache and lock as getMessage, but without the session "showmsg" fallback; the
        // message is loaded only so the per-message directory is filled, and it is not used after
        // this.
        synchronized (userinfo.objAjaxMsgLock) {
            msg = (Message) userinfo.hsFolderMsgidMessage.get(strKey);
            if (msg == null) {
                msg = MessageAdmin.getMsgWhole(domain, uid, mbtype, strMsgid,
                        path, href_prefix, ms);
                if (msg != null) {
                    userinfo.hsFolderMsgidMessage.put(strKey, msg);
                }
            }
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            // Reads bytes from start up to but not including end: start 0 and end 4096 read at
            // most 4096 bytes, and end at or before start reads to the end of the file.
            GetFile(AllFileName, output, start, end - start);
        } catch (Exception e) {
            e.printStackTrace();
            // A read error returns the empty string without calling logoutAndRemove.
            return retContent;
        }

        ms.logoutAndRemove();
        if (output.size() > 0) {
            // The byte range is returned as Base64 text, and an empty read returns the empty
            // string.
            retContent = new String(Base64.encode(output.toByteArray()));
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException logOrIgnore) {
            }
        }
        return retContent;
    }

    /**
     * Copies lLen bytes from lStartPos of the named file to outputStream by calling dumpFile; a
     * length of zero or less means up to the end of the file.
     */
    private static void GetFile(String filefullname,
            OutputStream outputStream, long lStartPos, long lLen)
            throws IOException {
        int iPos = filefullname.lastIndexOf(".");
        String fileExt = "";
        boolean flag = false;
        if (iPos > 0 && iPos != filefullname.length() - 1) {
            fileExt = filefullname.substring(iPos + 1);
        }
        flag = false;
        String baseName = filefullname;
        iPos = filefullname.lastIndexOf(SysConts.FILE_SEPARATOR);

        if (iPos > 0 && iPos != filefullname.length() - 1) {
            baseName = filefullname.substring(iPos + 1);
        } else {
            baseName = filefullname;
        }
        File file = new File(filefullname);
        long len = lLen;
        if (len <= 0) {
            len = file.length();
            len -= lStartPos;
        }
        // The original start and length are passed on unchanged.
        dumpFile(filefullname, outputStream, lStartPos, lLen);
    }

    /**
     * Copies file bytes through a 4096-byte buffer, starting after lStartPos skipped bytes and
     * stopping after lLen bytes or at end of file. Returns true, or false when opening, reading or
     * writing throws.
     */
    private static boolean dumpFile(String filePath,
            OutputStream outputStream, long lStartPos, long lLen) {
        byte[] buffer = new byte[4096];
        int bufLen = 4096;
        boolean flag = true;
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            // Positions are byte offsets; a start of 0 or less reads from the beginning.
            if (lStartPos > 0) {
                fileInputStream.skip(lStartPos);
            }
            int i = 0;
            long lRead = 0;
            int iCurRead = bufLen;
            while ((i = fileInputStream.read(buffer, 0, iCurRead)) != -1) {
                outputStream.write(buffer, 0, i);
                // A length of 0 or less copies the whole rest of the file without counting.
                if (lLen <= 0) {
                    continue;
                }
                lRead += i;
                // The read size is reduced below to what is left, so the running total reaches
                // lLen exactly instead of going past it.
                if (lRead == lLen) {
                    break;
                }

                // For lLen 10000 the reads ask for 4096, 4096 and then 1808 bytes; a short read
                // just makes the next request larger, up to 4096.
                iCurRead = (int) (lLen - lRead);
                if (iCurRead > bufLen) {
                    iCurRead = bufLen;
                }
            }
            fileInputStream.close();
            return flag;
        } catch (Exception ex) {
            // Errors are not rethrown, so GetFile's caller only sees a short or empty output.
            flag = false;
        }
        return flag;
    }
}
