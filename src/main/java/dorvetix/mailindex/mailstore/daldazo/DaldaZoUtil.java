/*
 * Connects to a remote mail index service through a shared session pool. Each request method
 * borrows a Session from m_SessionManager, builds its parameters, runs one named command and hands
 * the session back before it reads the reply. Most commands go through CmdJson.execute with a JSON
 * parameter object and return a JSON reply whose retcode is checked. close, checkindex and reindex
 * instead send typed request objects through the session. Read methods turn reply entries into
 * MSIndexItem objects with content, attachment and header arrays, and the add methods serialise an
 * MSIndexItem back into parameters. init must run before any request method, because it creates
 * the pool they all use; getCc, getBcc and getSuitContent only inspect an item that has already
 * been built.
 */
package dorvetix.mailindex.mailstore.daldazo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import dorvetix.control.ret.RetQueue;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.mailstore.index.MSAttach;
import dorvetix.mailstore.index.MSContent;
import dorvetix.mailstore.index.MSHeader;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.util.Folder;
import dorvetix.util.IntObj;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;

import daldazo.api.CheckIndex;
import daldazo.api.CloseRequest;
import daldazo.api.Reindex;
import daldazo.api.RetObject;
import daldazo.api.Session;
import daldazo.api.SessionManager;
import daldazo.api.cmdjson.CmdJson;

import ixletec.log.ILog;

/*
 * TurboStore管理工具类封装。
 */

public class DaldaZoUtil {
	
	/**
	 * Starting connection settings; init overwrites all six from its arguments, and the
	 * SessionManager it builds takes the arguments directly rather than these fields.
	 */
	private static String ServerIP = "127.0.0.1";
	private static int ServerPort = 9669;
	private static int MaxConn = 16;
	private static int Timeout = 60;
	
	private static String Login_Username = "admin";
	private static String Login_Password = "<password>";

	/**
	 * Shared session pool, null until init runs. Every request method below takes one session with
	 * getSession, runs a single command and gives it back with returnSession.
	 */
	public static SessionManager m_SessionManager = null;
	/**
	 * Optional logger. Each use is guarded by a null check, so a null logger only silences the
	 * session-failure messages; the methods still return their usual failure values.
	 */
	public static ILog m_log = null;
	
	/**
	 * Stores the settings and replaces the pool with a new SessionManager built from the
	 * arguments. A non-positive iMaxConn is replaced by 20 before it is stored and passed on, so 0
	 * or -3 gives a pool of 20 while 5 stays 5. The return value is always 0.
	 */
	public static int init(String ip, int port, int timeout, int iMaxConn, String username, String password, ILog log)
	{
		ServerIP = ip;
		ServerPort = port;
		if (iMaxConn <= 0)
			iMaxConn = 20;
		MaxConn = iMaxConn;
		Timeout = timeout;
		Login_Username = username;
		Login_Password = password;
		m_log = log;
		// Each call builds a new manager and replaces the reference that the request methods read.
		m_SessionManager = new SessionManager(ip, port, timeout, username, password, iMaxConn, log);
		return 0;
	}
	
	/**
	 * Manual exercise of getmsglist. It is an inner, non-static class, so it needs an enclosing
	 * instance; that is why main constructs DaldaZoUtil. One read of up to 500 items from
	 * offset 0 is followed by a 120-second wait and ten reads with -1 for both offset and count.
	 */
	class TestThread implements Runnable
	{
		public void run() {
			System.out.println("TestThread running ...");
			for (int i = 0;i < 1;++i) {
				try {
					// If getmsglist returns null because no session was free, al.size() throws
					// inside this try, and that exception is printed like any other.
					ArrayList al = getmsglist("spamreport", "reports.example", "new", null, 0, 500, false, 0, null, 0, false);
					System.out.println("aaa:"+al.size());
				}
				catch(Exception e) {
					e.printStackTrace();
				}				
			}
			try {
				// An interrupt during the 120-second pause is swallowed, so the second phase still
				// runs.
				Thread.sleep(1000*120);
			}
			catch(Exception e) {
			}
			
			for (int i = 0;i < 10;++i) {
				try {
					// from, items and whole are always put into the request, so the -1 offset and
					// count reach the server unchanged, together with whole set to 1.
					ArrayList al = getmsglist("aa4", "test.example", "", null, -1, -1, true, 0, null, 0, false);
					System.out.println("aaa:"+al.size());
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
	}	
	
	/**
	 * Starts the exercise on a new thread and returns at once. A thread started from main is
	 * non-daemon like main, so the JVM keeps running until that thread finishes.
	 */
	public void test() {
		new Thread(new TestThread()).start();		
	}
	
	public static void main(String[] args) {
		// Sets up the pool with a 60-second timeout, a pool size of 10 and no logger, then starts
		// one test thread. main returns right after that.
		DaldaZoUtil.init("203.0.113.10", 9668, 60, 10, "admin", "<password>", null);
		
		for (int i = 0;i < 1;++i) {
			DaldaZoUtil tsu = new DaldaZoUtil();
			tsu.test();
		}
	}
	
	/**
	 * Fetches one message by msgid and builds a full MSIndexItem from the reply's msg object,
	 * including content parts, attachments and headers. It returns null without contacting the
	 * server when msgid is null. It also returns null when no session is free, when the call
	 * throws, when retcode is non-zero or when the reply has no msg member.
	 */
	public static MSIndexItem getmsg(String username, String domain, String msgid) throws Exception
	{
		if (msgid == null)
			return null;
		Session ses = m_SessionManager.getSession();
		// Without a session no request is sent; the failure is logged and null returned.
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7800, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return null;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			// A fresh parameter object is built for every call, so nothing carries over between
			// requests.
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			jsonParam.put("msgid", msgid);
			// An exception here is printed and swallowed, which leaves jsonRet null, and execution
			// continues to the line that hands the session back.
			jsonRet = CmdJson.execute(ses, "getmsg", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// The session goes back to the pool before the reply is parsed, so an exception during
		// parsing below does not keep it checked out.
		m_SessionManager.returnSession(ses);
		if (jsonRet == null)
			return null;
		// org.json's getInt throws a JSONException when retcode is missing, and that exception
		// reaches the caller through the throws clause.
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return null;
		if (!jsonRet.has("msg"))
			return null;
		JSONObject jsonMsg = (JSONObject)jsonRet.get("msg");
		MSIndexItem msii = null;
		if (jsonMsg!=null) {
			msii = new MSIndexItem();
			// hasattach from the reply is only the starting value; a non-empty attach array below
			// sets it to true.
			msii.m_bHasAttach = JSONUtil.getBoolValue(jsonMsg, "hasattach");
			int iMessageDate = JSONUtil.getIntValue(jsonMsg, "sendtime");
			// Times arrive as whole seconds and become milliseconds. The 1000L operand makes the
			// product a long, so 1,700,000,000 becomes 1,700,000,000,000 without int overflow.
			msii.m_dMessageDate = new Date(iMessageDate*1000L);						
			int iReceviceDate = JSONUtil.getIntValue(jsonMsg, "rcpttime");
			msii.m_dReceviceDate = new Date(iReceviceDate*1000L);						
			msii.m_hsOhterHeader = new Hashtable();
			msii.m_iMailFlag = JSONUtil.getIntValue(jsonMsg, "flag");
			msii.m_iFlag2 = JSONUtil.getIntValue(jsonMsg, "flag2");
			msii.m_iFlag3 = JSONUtil.getIntValue(jsonMsg, "flag3");
			int iModifytime = JSONUtil.getIntValue(jsonMsg, "modifytime");
			msii.m_lModifyTime = iModifytime*1000L;
			msii.m_lSize = JSONUtil.getIntValue(jsonMsg, "size");
			msii.m_sFrom = JSONUtil.getStringValue(jsonMsg, "from");
			// The reply's msgid fills both the mail file name and m_sMsgid here, but m_sMsgid is
			// overwritten with the requested msgid at the end of the method.
			msii.m_sMailFileName = JSONUtil.getStringValue(jsonMsg, "msgid");
			msii.m_sMsgid = msii.m_sMailFileName;
			msii.m_sMsgDid = JSONUtil.getStringValue_null(jsonMsg, "msgdid");
			msii.m_sMsgTid = JSONUtil.getStringValue_null(jsonMsg, "msgtid");
			msii.m_sThread_Index = JSONUtil.getStringValue_null(jsonMsg, "thread_index");
			msii.m_sMessage_id = JSONUtil.getStringValue(jsonMsg, "message_id");
			msii.m_iSend = JSONUtil.getIntValue(jsonMsg, "send");
			// resendtime is copied only when it is positive, so a zero value leaves m_lResend as
			// MSIndexItem initialises it.
			int iResend = JSONUtil.getIntValue(jsonMsg, "resendtime");
			if (iResend>0)
				msii.m_lResend = iResend*1000L;
			msii.m_sSubject = JSONUtil.getStringValue(jsonMsg, "subject");
			msii.m_sTo = JSONUtil.getStringValue(jsonMsg, "rcpt");
			// Account, username and domain come from the arguments here, not from the reply.
			msii.m_sAccount = username+"@"+domain;
			msii.m_sUsername = username;
			msii.m_sDomain = domain;
			// Each content entry becomes an MSContent at the same index. An absent or empty array
			// leaves m_MSContents unassigned, so callers must allow for null.
			JSONArray jaCotent = JSONUtil.getJSONArray(jsonMsg, "content");
			if (jaCotent!=null) {
				int iSize = jaCotent.length();
				if (iSize>0) {
					msii.m_MSContents = new MSContent[iSize];
					for (int i = 0;i < iSize;++i) {
						MSContent mc = new MSContent();
						JSONObject jsonContent = jaCotent.getJSONObject(i);
						mc.ContentType = JSONUtil.getStringValue(jsonContent, "contenttype");
						mc.ContentSubType = JSONUtil.getStringValue(jsonContent, "contentsubtype");
						mc.Content = JSONUtil.getStringValue(jsonContent, "content");
						msii.m_MSContents[i] = mc;
					}
				}
			}
		
			// Attachments map one to one in the same way; the first entry found sets m_bHasAttach
			// to true.
			JSONArray jaAttach = JSONUtil.getJSONArray(jsonMsg, "attach");
			if (jaAttach!=null) {
				int iSize = jaAttach.length();
				if (iSize>0) {
					msii.m_MSAttachs = new MSAttach[iSize];
					for (int i = 0;i < iSize;++i) {
						MSAttach ma = new MSAttach();
						JSONObject jsonAttach = jaAttach.getJSONObject(i);
						ma.ContentType = JSONUtil.getStringValue(jsonAttach, "contenttype");
						ma.ContentSubType = JSONUtil.getStringValue(jsonAttach, "contentsubtype");
						ma.DispositionType = JSONUtil.getStringValue(jsonAttach, "dispositiontype");
						ma.FileName = JSONUtil.getStringValue(jsonAttach, "filename");
						ma.Size = JSONUtil.getIntValue(jsonAttach, "size");
						msii.m_MSAttachs[i] = ma;
						msii.m_bHasAttach = true;
					}
				}
			}			
			// Each header entry is expected as a one-key object. Only the key the iterator yields
			// first is used, and an entry with no keys leaves its slot in m_MSHeaders null. Each
			// header is also stored in m_hsOhterHeader as ISO-8859-1 bytes, one byte per char.
			// Because a Hashtable holds one value per key, a later header with the same name
			// replaces an earlier one there, while m_MSHeaders keeps both.
			JSONArray jaHeader = JSONUtil.getJSONArray(jsonMsg, "header");
			if (jaHeader!=null) {
				int iSize = jaHeader.length();
				if (iSize>0) {
					msii.m_MSHeaders = new MSHeader[iSize];
					for (int i = 0;i < iSize;++i) {
						MSHeader mh = new MSHeader();
						JSONObject jsonHeader = jaHeader.getJSONObject(i);
						Iterator ito = jsonHeader.keys();
						if (ito.hasNext()) {
							String key = (String)ito.next();
							String value = jsonHeader.getString(key);
							if (value!=null) {
								mh.Key = key;
								mh.Value = value;
								msii.m_MSHeaders[i] = mh;
								if (value!=null) {
									try {
										msii.m_hsOhterHeader.put(key, value.getBytes("iso-8859-1"));
									}
									catch(Exception e) {									
									}
								}								
							}
						}
					}
				}
			}			
			// m_sMsgid is set last so the returned item carries the msgid the caller asked for,
			// whatever the reply said.
			msii.m_sMbtype = JSONUtil.getStringValue(jsonMsg, "mbtype");			
			msii.m_sMsgid = msgid;
		}
		return msii;
	}
	
	/**
	 * Asks the server for the msgid next to msgid in the given mailbox. bUp is sent as up 1 or 0,
	 * iSortType as sorttype and iNew as new. Returns that msgid, or null when no session is free,
	 * the call throws or retcode is non-zero. A null mbtype or msgid is left out of the request.
	 */
	public static String getnextmsgid(String username, String domain, String mbtype, String msgid, boolean bUp, int iSortType, int iNew) throws Exception
	{		
		// The two special mailbox types are redirected to fixed accounts. mbtype "virusbox"
		// becomes account "@@virusbox" with mbtype "new", and likewise for "spambox". domain is
		// cleared so the account is sent without a suffix; for example
		// ("user1","example.org","spambox") sends useraccount "@@spambox" and mbtype "new". Any
		// other mbtype passes through unchanged.
		if (mbtype!=null) {
			if (mbtype.equals("virusbox")) {
				username = "@@virusbox";
				domain = null;
				mbtype = "new";
			}
			else if (mbtype.equals("spambox")) {
				username = "@@spambox";
				domain = null;
				mbtype = "new";
			}
		}		
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7801, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return null;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			if (mbtype!=null)
				jsonParam.put("mbtype", mbtype);
			if (msgid!=null)
				jsonParam.put("msgid", msgid);			
			jsonParam.put("up", bUp?1:0);
			jsonParam.put("sorttype", iSortType);
			jsonParam.put("new", iNew);
			jsonRet = CmdJson.execute(ses, "getnextmsgid", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		if (jsonRet == null)
			return null;
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return null;
		String strNextMsgid = null;
		// getString throws when the reply has retcode 0 but no msgid member.
		strNextMsgid = jsonRet.getString("msgid");
		return strNextMsgid;
	}	

	/**
	 * Short form with no sender, recipient or subject filter and with both receive-time bounds at
	 * -1. The full form sends a bound only when it is above 0, so these filters are left out of
	 * the request entirely.
	 */
	public static ArrayList getmsglist(String username, String domain, String mbtype, String msgid, int iFrom, int iItems, boolean bUp, int iSortType, String key, int iFlag, boolean bWhole) throws Exception
	{
		return getmsglist(username, domain, mbtype, msgid, iFrom, iItems, bUp, iSortType, key, iFlag, null, null, null, -1, -1, bWhole);
	}

	/**
	 * Lists messages of one mailbox, starting at offset iFrom and asking for iItems entries, and
	 * converts each reply entry to an MSIndexItem. Returns null only when no session can be
	 * obtained. A call that throws or a non-zero retcode gives an empty list, so callers must
	 * handle both null and empty.
	 */
	public static ArrayList getmsglist(String username, String domain, String mbtype, String msgid, int iFrom, int iItems, boolean bUp, int iSortType, String key, int iFlag, String mailfrom, String mailto, String subject, int startrcpttime, int endrcpttime, boolean bWhole) throws Exception
	{
		if (mbtype!=null) {
			if (mbtype.equals("virusbox")) {
				username = "@@virusbox";
				domain = null;
				mbtype = "new";
			}
			else if (mbtype.equals("spambox")) {
				username = "@@spambox";
				domain = null;
				mbtype = "new";
			}
		}
		// The list is created before the session is taken, so the failure paths after the call can
		// return it empty.
		ArrayList alRet = new ArrayList();
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7802, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return null;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			if (mbtype!=null)
				jsonParam.put("mbtype", mbtype);
			// A msgid also sets includemsgid to 1; without a msgid neither key is sent.
			if (msgid!=null) {
				jsonParam.put("msgid", msgid);
				jsonParam.put("includemsgid", 1);
			}
			jsonParam.put("from", iFrom);
			jsonParam.put("items", iItems);
			jsonParam.put("whole", bWhole?1:0);
			jsonParam.put("up", bUp?1:0);
			jsonParam.put("sorttype", iSortType);
			if (key!=null)
				jsonParam.put("key", key);
			
			// iFlag travels under the key "new", the same key getnextmsgid uses for iNew.
			jsonParam.put("new", iFlag);

			if (mailfrom!=null)
				jsonParam.put("mailfrom", mailfrom);
			if (mailto!=null)
				jsonParam.put("mailto", mailto);
			if (subject!=null)
				jsonParam.put("subject", subject);
			// A bound is sent only when it is positive, so 0 or -1 omits that side. For example,
			// startrcpttime 0 with endrcpttime 1,700,000,000 sends only endrcpttime.
			if (startrcpttime>0)
				jsonParam.put("startrcpttime", startrcpttime);
			if (endrcpttime>0)
				jsonParam.put("endrcpttime", endrcpttime);
			
			jsonRet = CmdJson.execute(ses, "getmsglist", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		if (jsonRet == null)
			return alRet;		
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return alRet;
		// items only decides whether msglist is read at all; the loop then follows the array's own
		// length. getInt and getJSONArray throw when their key is missing.
		int iRetItems = jsonRet.getInt("items");
		if (iRetItems>0) {
			JSONArray jsonMsglist = jsonRet.getJSONArray("msglist");
			int iSize = jsonMsglist.length();
			for (int i = 0;i < iSize;++i) {
				JSONObject jsonMsg = (JSONObject)jsonMsglist.get(i);
				MSIndexItem msii = new MSIndexItem();
				// m_bHasAttach starts false and becomes true only when the entry lists at least
				// one attachment, unlike getmsg, which first reads hasattach from the reply.
				msii.m_bHasAttach = false;
				int iMessageDate = JSONUtil.getIntValue(jsonMsg, "sendtime");
				msii.m_dMessageDate = new Date(iMessageDate*1000L);						
				int iReceviceDate = JSONUtil.getIntValue(jsonMsg, "rcpttime");
				msii.m_dReceviceDate = new Date(iReceviceDate*1000L);						
				msii.m_hsOhterHeader = new Hashtable();
				msii.m_iMailFlag = JSONUtil.getIntValue(jsonMsg, "flag");
				msii.m_iFlag2 = JSONUtil.getIntValue(jsonMsg, "flag2");
				msii.m_iFlag3 = JSONUtil.getIntValue(jsonMsg, "flag3");
				msii.m_iFlag4 = JSONUtil.getIntValue(jsonMsg, "flag4");
				msii.m_iFlag5 = JSONUtil.getIntValue(jsonMsg, "flag5");
				msii.m_iFlag6 = JSONUtil.getIntValue(jsonMsg, "flag6");
				// Unlike getmsg, list entries also carry flag4 to flag6, msguid and threadnum.
				msii.m_iMsguid = JSONUtil.getIntValue(jsonMsg, "msguid");
				int iModifytime = JSONUtil.getIntValue(jsonMsg, "modifytime");
				msii.m_lModifyTime = iModifytime*1000L;
				msii.m_iSend = JSONUtil.getIntValue(jsonMsg, "send");
				int iResend = JSONUtil.getIntValue(jsonMsg, "resendtime");
				if (iResend>0)
					msii.m_lResend = iResend*1000L;
				msii.m_lSize = JSONUtil.getIntValue(jsonMsg, "size");
				msii.m_sFrom = JSONUtil.getStringValue(jsonMsg, "from");
				msii.m_sMailFileName = JSONUtil.getStringValue(jsonMsg, "msgid");
				msii.m_sMsgid = msii.m_sMailFileName;
				msii.m_sMsgDid = JSONUtil.getStringValue_null(jsonMsg, "msgdid");
				msii.m_sMsgTid = JSONUtil.getStringValue_null(jsonMsg, "msgtid");
				msii.m_sMessage_id = JSONUtil.getStringValue(jsonMsg, "message_id");
				msii.m_sThread_Index = JSONUtil.getStringValue_null(jsonMsg, "thread_index");;
				msii.m_iThreadNum = JSONUtil.getIntValue(jsonMsg, "threadnum");
				msii.m_sSubject = JSONUtil.getStringValue(jsonMsg, "subject");
				msii.m_sTo = JSONUtil.getStringValue(jsonMsg, "rcpt");			
				// m_sAccount always comes from the arguments. username and domain prefer the
				// entry's own fields and fall back to the arguments only when those yield null.
				// After a spambox or virusbox remap the arguments are the shared account name and
				// null, so the entry fields are the only source of anything else.
				msii.m_sAccount = username+"@"+domain;
				msii.m_sUsername = JSONUtil.getStringValue_null(jsonMsg, "username");
				if (msii.m_sUsername==null)
					msii.m_sUsername = username;
				msii.m_sDomain = JSONUtil.getStringValue_null(jsonMsg, "domain");
				if (msii.m_sDomain==null)
					msii.m_sDomain = domain;
				msii.m_sMbtype = JSONUtil.getStringValue(jsonMsg, "mbtype");
				JSONArray jaCotent = JSONUtil.getJSONArray(jsonMsg, "content");
				if (jaCotent!=null) {
					int iLen = jaCotent.length();
					if (iLen>0) {
						msii.m_MSContents = new MSContent[iLen];
						for (int j = 0;j < iLen;++j) {
							MSContent mc = new MSContent();
							JSONObject jsonContent = null;
							// Unlike getmsg and getmsgthreadlist, each content entry is guarded
							// here. If reading one throws, the entry is printed and its slot still
							// gets an MSContent with empty strings, so m_MSContents has no null
							// slots and the rest of the message is still parsed.
							try {
								jsonContent = jaCotent.getJSONObject(j);
								mc.ContentType = JSONUtil.getStringValue(jsonContent, "contenttype");
								mc.ContentSubType = JSONUtil.getStringValue(jsonContent, "contentsubtype");
								mc.Content = JSONUtil.getStringValue(jsonContent, "content");
							}
							catch(Exception e) {
								if (jsonContent!=null)
									System.out.println("error json:"+jsonContent.toString());
								mc.ContentType = "";
								mc.ContentSubType = "";
								mc.Content = "";
							}
							msii.m_MSContents[j] = mc;
						}
					}
				}
				JSONArray jaAttach = JSONUtil.getJSONArray(jsonMsg, "attach");
				if (jaAttach!=null) {
					int iLen = jaAttach.length();
					if (iLen>0) {
						msii.m_MSAttachs = new MSAttach[iLen];
						for (int j = 0;j < iLen;++j) {
							MSAttach ma = new MSAttach();
							JSONObject jsonAttach = jaAttach.getJSONObject(j);
							ma.ContentType = JSONUtil.getStringValue(jsonAttach, "contenttype");
							ma.ContentSubType = JSONUtil.getStringValue(jsonAttach, "contentsubtype");
							ma.DispositionType = JSONUtil.getStringValue(jsonAttach, "dispositiontype");
							ma.FileName = JSONUtil.getStringValue(jsonAttach, "filename");
							ma.Size = JSONUtil.getIntValue(jsonAttach, "size");
							msii.m_MSAttachs[j] = ma;
							msii.m_bHasAttach = true;
						}
					}
				}
				JSONArray jaHeader = JSONUtil.getJSONArray(jsonMsg, "header");
				if (jaHeader!=null) {
					int iLen = jaHeader.length();
					if (iLen>0) {
						msii.m_MSHeaders = new MSHeader[iLen];
						for (int j = 0;j < iLen;++j) {
							MSHeader mh = new MSHeader();
							JSONObject jsonHeader = jaHeader.getJSONObject(j);
							// Headers follow the same first-key rule as getmsg, except that the
							// value is read through JSONUtil.getStringValue rather than getString.
							Iterator ito = jsonHeader.keys();
							if (ito.hasNext()) {
								String key1 = (String)ito.next();
								String value = JSONUtil.getStringValue(jsonHeader, key1);
								if (value!=null) {
									mh.Key = key1;
									mh.Value = value;
									msii.m_MSHeaders[j] = mh;
									if (value!=null) {
										try {
											msii.m_hsOhterHeader.put(key1, value.getBytes("iso-8859-1"));
										}
										catch(Exception e) {
										}
									}
								}
							}
						}
					}
				}
				alRet.add(msii);
			}
			return alRet;
		}
		return alRet;
	}
	
	/**
	 * Returns the message count of a thread identified by msgtid, msgid or both. Null or empty
	 * identifiers are left out of the request. Returns 0 when no session is free or retcode is
	 * non-zero, otherwise the reply's threadnum.
	 */
	public static int getmsgthreadnum(String username, String domain, String msgtid, String msgid) throws Exception
	{
		int iNum = 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7803, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			// Empty strings count as absent here, unlike getmsglist, where only null is left out.
			if (msgtid!=null && !msgtid.equals(""))
				jsonParam.put("msgtid", msgtid);
			if (msgid!=null && !msgid.equals(""))
				jsonParam.put("msgid", msgid);
			jsonRet = CmdJson.execute(ses, "getmsgthreadnum", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return iNum;
		iNum = jsonRet.getInt("threadnum");
		return iNum;
	}
	
	/**
	 * Lists the messages of thread msgtid and converts them like getmsglist, but without the guard
	 * on each content entry and without send, resend or threadnum fields. Returns null when no
	 * session is free, and an empty list when the call throws or retcode is non-zero.
	 */
	public static ArrayList getmsgthreadlist(String username, String domain, String msgtid) throws Exception
	{
		ArrayList alRet = new ArrayList();
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7804, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return null;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			if (msgtid!=null)
				jsonParam.put("msgtid", msgtid);
			jsonRet = CmdJson.execute(ses, "getmsgthreadlist", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		if (jsonRet == null)
			return alRet;		
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return alRet;
		int iRetItems = jsonRet.getInt("items");
		if (iRetItems>0) {
			JSONArray jsonMsglist = jsonRet.getJSONArray("msglist");
			int iSize = jsonMsglist.length();
			for (int i = 0;i < iSize;++i) {
				JSONObject jsonMsg = (JSONObject)jsonMsglist.get(i);
				MSIndexItem msii = new MSIndexItem();
				msii.m_bHasAttach = false;
				int iMessageDate = JSONUtil.getIntValue(jsonMsg, "sendtime");
				msii.m_dMessageDate = new Date(iMessageDate*1000L);						
				int iReceviceDate = JSONUtil.getIntValue(jsonMsg, "rcpttime");
				msii.m_dReceviceDate = new Date(iReceviceDate*1000L);						
				msii.m_hsOhterHeader = new Hashtable();
				msii.m_iMailFlag = JSONUtil.getIntValue(jsonMsg, "flag");
				msii.m_iFlag2 = JSONUtil.getIntValue(jsonMsg, "flag2");
				msii.m_iFlag3 = JSONUtil.getIntValue(jsonMsg, "flag3");
				msii.m_iFlag4 = JSONUtil.getIntValue(jsonMsg, "flag4");
				msii.m_iFlag5 = JSONUtil.getIntValue(jsonMsg, "flag5");
				msii.m_iFlag6 = JSONUtil.getIntValue(jsonMsg, "flag6");
				msii.m_iMsguid = JSONUtil.getIntValue(jsonMsg, "msguid");
				int iModifytime = JSONUtil.getIntValue(jsonMsg, "modifytime");
				msii.m_lModifyTime = iModifytime*1000L;
				msii.m_lSize = JSONUtil.getIntValue(jsonMsg, "size");
				msii.m_sFrom = JSONUtil.getStringValue(jsonMsg, "from");
				msii.m_sMailFileName = JSONUtil.getStringValue(jsonMsg, "msgid");
				msii.m_sMsgid = msii.m_sMailFileName;
				msii.m_sMsgDid = JSONUtil.getStringValue_null(jsonMsg, "msgdid");
				msii.m_sMsgTid = JSONUtil.getStringValue_null(jsonMsg, "msgtid");
				msii.m_sThread_Index = JSONUtil.getStringValue_null(jsonMsg, "thread_index");
				msii.m_sMessage_id = JSONUtil.getStringValue(jsonMsg, "message_id");
				msii.m_sSubject = JSONUtil.getStringValue(jsonMsg, "subject");
				msii.m_sTo = JSONUtil.getStringValue(jsonMsg, "rcpt");			
				msii.m_sAccount = username+"@"+domain;
				msii.m_sUsername = JSONUtil.getStringValue_null(jsonMsg, "username");
				if (msii.m_sUsername==null)
					msii.m_sUsername = username;
				msii.m_sDomain = JSONUtil.getStringValue_null(jsonMsg, "domain");
				if (msii.m_sDomain==null)
					msii.m_sDomain = domain;
				msii.m_sMbtype = JSONUtil.getStringValue(jsonMsg, "mbtype");
				JSONArray jaCotent = JSONUtil.getJSONArray(jsonMsg, "content");
				if (jaCotent!=null) {
					int iLen = jaCotent.length();
					if (iLen>0) {
						msii.m_MSContents = new MSContent[iLen];
						for (int j = 0;j < iLen;++j) {
							MSContent mc = new MSContent();
							JSONObject jsonContent = jaCotent.getJSONObject(j);
							mc.ContentType = JSONUtil.getStringValue(jsonContent, "contenttype");
							mc.ContentSubType = JSONUtil.getStringValue(jsonContent, "contentsubtype");
							mc.Content = JSONUtil.getStringValue(jsonContent, "content");
							msii.m_MSContents[j] = mc;
						}
					}
				}
				JSONArray jaAttach = JSONUtil.getJSONArray(jsonMsg, "attach");
				if (jaAttach!=null) {
					int iLen = jaAttach.length();
					if (iLen>0) {
						msii.m_MSAttachs = new MSAttach[iLen];
						for (int j = 0;j < iLen;++j) {
							MSAttach ma = new MSAttach();
							JSONObject jsonAttach = jaAttach.getJSONObject(j);
							ma.ContentType = JSONUtil.getStringValue(jsonAttach, "contenttype");
							ma.ContentSubType = JSONUtil.getStringValue(jsonAttach, "contentsubtype");
							ma.DispositionType = JSONUtil.getStringValue(jsonAttach, "dispositiontype");
							ma.FileName = JSONUtil.getStringValue(jsonAttach, "filename");
							ma.Size = JSONUtil.getIntValue(jsonAttach, "size");
							msii.m_MSAttachs[j] = ma;
							msii.m_bHasAttach = true;
						}
					}
				}
				JSONArray jaHeader = JSONUtil.getJSONArray(jsonMsg, "header");
				if (jaHeader!=null) {
					int iLen = jaHeader.length();
					if (iLen>0) {
						msii.m_MSHeaders = new MSHeader[iLen];
						for (int j = 0;j < iLen;++j) {
							MSHeader mh = new MSHeader();
							JSONObject jsonHeader = jaHeader.getJSONObject(j);
							Iterator ito = jsonHeader.keys();
							if (ito.hasNext()) {
								String key = (String)ito.next();
								String value = JSONUtil.getStringValue(jsonHeader, key);
								if (value!=null) {
									mh.Key = key;
									mh.Value = value;
									msii.m_MSHeaders[j] = mh;
									if (value!=null) {
										try {
											msii.m_hsOhterHeader.put(key, value.getBytes("iso-8859-1"));
										}
										catch(Exception e) {
										}
									}
								}
							}
						}
					}
				}
				alRet.add(msii);
			}
			return alRet;
		}
		return alRet;
	}	

	/**
	 * Returns the distinct user accounts found under boxUserAccount, which is sent exactly as
	 * given, optionally limited by positive receive-time bounds. Returns null when no session is
	 * free, and an empty list when the call throws or retcode is non-zero.
	 */
	public static ArrayList getdistinctuseraccount_box(String boxUserAccount, int startrcpttime, int endrcpttime) throws Exception
	{
		ArrayList alRet = new ArrayList();
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7805, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return null;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("useraccount", boxUserAccount);
			if (startrcpttime>0)
				jsonParam.put("startrcpttime", startrcpttime);
			if (endrcpttime>0)
				jsonParam.put("endrcpttime", endrcpttime);			
			jsonRet = CmdJson.execute(ses, "getdistinctuseraccount_box", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		if (jsonRet == null)
			return alRet;		
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return alRet;
		int iRetItems = jsonRet.getInt("items");
		if (iRetItems>0) {
			JSONArray jsonMsglist = jsonRet.getJSONArray("useraccountlist");
			int iSize = jsonMsglist.length();
			for (int i = 0;i < iSize;++i) {
				// Each element of useraccountlist is cast to String, so a non-string element
				// throws ClassCastException.
				String strUseraccount = (String)jsonMsglist.get(i);
				alRet.add(strUseraccount);
			}
			return alRet;
		}
		return alRet;
	}

	/**
	 * Retry wrapper around getspamboxmsglist_one, which returns null when no session is free or
	 * retcode is non-zero. Attempts run with iTryTimes 0, 1, 2 and 3. Only after the fourth null
	 * does iTryTimes>2 end the loop, so there are at most four calls and three 3-second pauses, 9
	 * seconds in all. Any exception, such as an interrupted sleep, is printed and the last result
	 * is returned.
	 */
	public static ArrayList getspamboxmsglist(String username, String domain, boolean bUp, int iSortType, int startrcpttime, int endrcpttime, boolean bWhole) throws Exception
	{
		ArrayList alRet = null;
		try {
			int iTryTimes = 0;
			for (;;) {
				alRet = getspamboxmsglist_one(username, domain, bUp, iSortType, startrcpttime, endrcpttime, bWhole);
				if (alRet!=null)
					break;
				if (iTryTimes>2)
					break;
				++iTryTimes;
				Thread.sleep(3000);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return alRet;
	}
	
	/**
	 * Makes a single attempt, sending username and domain as separate fields (each only when
	 * non-null) instead of a useraccount. Returns null when no session is free or retcode is
	 * non-zero, but an empty list when the call itself throws, so the wrapper does not retry that
	 * case. Items carry headers but no content or attachment arrays, so m_bHasAttach stays false.
	 */
	private static ArrayList getspamboxmsglist_one(String username, String domain, boolean bUp, int iSortType, int startrcpttime, int endrcpttime, boolean bWhole) throws Exception
	{
		ArrayList alRet = new ArrayList();
  		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7806, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return null;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (username!=null)
				jsonParam.put("username", username);
			if (domain!=null)
				jsonParam.put("domain", domain);			

			jsonParam.put("whole", bWhole?1:0);
			jsonParam.put("up", bUp?1:0);
			jsonParam.put("sorttype", iSortType);
			if (startrcpttime>0)
				jsonParam.put("startrcpttime", startrcpttime);
			if (endrcpttime>0)
				jsonParam.put("endrcpttime", endrcpttime);
			jsonRet = CmdJson.execute(ses, "getspamboxmsglist", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		if (jsonRet == null)
			return alRet;
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return null;

		int iRetItems = jsonRet.getInt("items");
		if (iRetItems>0) {
			JSONArray jsonMsglist = jsonRet.getJSONArray("msglist");
			int iSize = jsonMsglist.length();
			for (int i = 0;i < iSize;++i) {
				JSONObject jsonMsg = (JSONObject)jsonMsglist.get(i);
				MSIndexItem msii = new MSIndexItem();
				msii.m_bHasAttach = false;
				int iMessageDate = JSONUtil.getIntValue(jsonMsg, "sendtime");
				msii.m_dMessageDate = new Date(iMessageDate*1000L);						
				int iReceviceDate = JSONUtil.getIntValue(jsonMsg, "rcpttime");
				msii.m_dReceviceDate = new Date(iReceviceDate*1000L);						
				msii.m_hsOhterHeader = new Hashtable();
				msii.m_iMailFlag = JSONUtil.getIntValue(jsonMsg, "flag");
				msii.m_iFlag2 = JSONUtil.getIntValue(jsonMsg, "flag2");
				msii.m_iFlag3 = JSONUtil.getIntValue(jsonMsg, "flag3");
				msii.m_iFlag4 = JSONUtil.getIntValue(jsonMsg, "flag4");
				msii.m_iFlag5 = JSONUtil.getIntValue(jsonMsg, "flag5");
				msii.m_iFlag6 = JSONUtil.getIntValue(jsonMsg, "flag6");
				msii.m_iSend = JSONUtil.getIntValue(jsonMsg, "send");
				int iResend = JSONUtil.getIntValue(jsonMsg, "resendtime");
				if (iResend>0)
					msii.m_lResend = iResend*1000L;
				msii.m_iMsguid = JSONUtil.getIntValue(jsonMsg, "msguid");
				int iModifytime = JSONUtil.getIntValue(jsonMsg, "modifytime");
				msii.m_lModifyTime = iModifytime*1000L;
				msii.m_lSize = JSONUtil.getIntValue(jsonMsg, "size");
				msii.m_sFrom = JSONUtil.getStringValue(jsonMsg, "from");
				msii.m_sMailFileName = JSONUtil.getStringValue(jsonMsg, "msgid");
				msii.m_sMsgid = msii.m_sMailFileName;
				msii.m_sMsgDid = JSONUtil.getStringValue_null(jsonMsg, "msgdid");
				msii.m_sMsgTid = JSONUtil.getStringValue_null(jsonMsg, "msgtid");
				msii.m_sThread_Index = JSONUtil.getStringValue_null(jsonMsg, "thread_index");
				msii.m_sMessage_id = JSONUtil.getStringValue(jsonMsg, "message_id");
				msii.m_sSubject = JSONUtil.getStringValue(jsonMsg, "subject");
				msii.m_sTo = JSONUtil.getStringValue(jsonMsg, "rcpt");			
				// Unlike getmsglist, no remap happens here, so m_sAccount is built straight from
				// the arguments as given.
				msii.m_sAccount = username+"@"+domain;
				msii.m_sUsername = JSONUtil.getStringValue_null(jsonMsg, "username");
				if (msii.m_sUsername==null)
					msii.m_sUsername = username;
				msii.m_sDomain = JSONUtil.getStringValue_null(jsonMsg, "domain");
				if (msii.m_sDomain==null)
					msii.m_sDomain = domain;
				JSONArray jaHeader = JSONUtil.getJSONArray(jsonMsg, "header");
				if (jaHeader!=null) {
					int iLen = jaHeader.length();
					if (iLen>0) {
						msii.m_MSHeaders = new MSHeader[iLen];
						for (int j = 0;j < iLen;++j) {
							MSHeader mh = new MSHeader();
							JSONObject jsonHeader = jaHeader.getJSONObject(j);
							Iterator ito = jsonHeader.keys();
							if (ito.hasNext()) {
								String key = (String)ito.next();
								String value = JSONUtil.getStringValue(jsonHeader, key);
								if (value!=null) {
									mh.Key = key;
									mh.Value = value;
									msii.m_MSHeaders[j] = mh;
									if (value!=null) {
										try {
											msii.m_hsOhterHeader.put(key, value.getBytes("iso-8859-1"));
										}
										catch(Exception e) {
										}
									}
								}
							}
						}
					}
				}
				alRet.add(msii);
			}
			return alRet;
		}
		return alRet;
	}	

	/**
	 * Uses the same request shape and item mapping as getspamboxmsglist_one, against the
	 * getvirusboxmsglist command. There is no retry wrapper, and a non-zero retcode gives an empty
	 * list rather than null; only a missing session gives null.
	 */
	public static ArrayList getvirusboxmsglist(String username, String domain, boolean bUp, int iSortType, int startrcpttime, int endrcpttime, boolean bWhole) throws Exception
	{
		ArrayList alRet = new ArrayList();
  		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7807, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return null;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (username!=null)
				jsonParam.put("username", username);
			if (domain!=null)
				jsonParam.put("domain", domain);			
			jsonParam.put("whole", bWhole?1:0);
			jsonParam.put("up", bUp?1:0);
			jsonParam.put("sorttype", iSortType);
			if (startrcpttime>0)
				jsonParam.put("startrcpttime", startrcpttime);
			if (endrcpttime>0)
				jsonParam.put("endrcpttime", endrcpttime);
			jsonRet = CmdJson.execute(ses, "getvirusboxmsglist", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		if (jsonRet == null)
			return alRet;
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return alRet;

		int iRetItems = jsonRet.getInt("items");
		if (iRetItems>0) {
			JSONArray jsonMsglist = jsonRet.getJSONArray("msglist");
			int iSize = jsonMsglist.length();
			for (int i = 0;i < iSize;++i) {
				JSONObject jsonMsg = (JSONObject)jsonMsglist.get(i);
				MSIndexItem msii = new MSIndexItem();
				msii.m_bHasAttach = false;
				int iMessageDate = JSONUtil.getIntValue(jsonMsg, "sendtime");
				msii.m_dMessageDate = new Date(iMessageDate*1000L);						
				int iReceviceDate = JSONUtil.getIntValue(jsonMsg, "rcpttime");
				msii.m_dReceviceDate = new Date(iReceviceDate*1000L);						
				msii.m_hsOhterHeader = new Hashtable();
				msii.m_iMailFlag = JSONUtil.getIntValue(jsonMsg, "flag");
				msii.m_iFlag2 = JSONUtil.getIntValue(jsonMsg, "flag2");
				msii.m_iFlag3 = JSONUtil.getIntValue(jsonMsg, "flag3");
				msii.m_iFlag4 = JSONUtil.getIntValue(jsonMsg, "flag4");
				msii.m_iFlag5 = JSONUtil.getIntValue(jsonMsg, "flag5");
				msii.m_iFlag6 = JSONUtil.getIntValue(jsonMsg, "flag6");
				msii.m_iMsguid = JSONUtil.getIntValue(jsonMsg, "msguid");
				int iModifytime = JSONUtil.getIntValue(jsonMsg, "modifytime");
				msii.m_lModifyTime = iModifytime*1000L;
				msii.m_lSize = JSONUtil.getIntValue(jsonMsg, "size");
				msii.m_sFrom = JSONUtil.getStringValue(jsonMsg, "from");
				msii.m_sMailFileName = JSONUtil.getStringValue(jsonMsg, "msgid");
				msii.m_sMsgid = msii.m_sMailFileName;
				msii.m_sMsgDid = JSONUtil.getStringValue_null(jsonMsg, "msgdid");
				msii.m_sMsgTid = JSONUtil.getStringValue_null(jsonMsg, "msgtid");
				msii.m_sThread_Index = JSONUtil.getStringValue_null(jsonMsg, "thread_index");
				msii.m_sMessage_id = JSONUtil.getStringValue(jsonMsg, "message_id");
				msii.m_sSubject = JSONUtil.getStringValue(jsonMsg, "subject");
				msii.m_sTo = JSONUtil.getStringValue(jsonMsg, "rcpt");			
				msii.m_sAccount = username+"@"+domain;
				msii.m_sUsername = JSONUtil.getStringValue_null(jsonMsg, "username");
				if (msii.m_sUsername==null)
					msii.m_sUsername = username;
				msii.m_sDomain = JSONUtil.getStringValue_null(jsonMsg, "domain");
				if (msii.m_sDomain==null)
					msii.m_sDomain = domain;
				msii.m_iSend = JSONUtil.getIntValue(jsonMsg, "send");
				int iResend = JSONUtil.getIntValue(jsonMsg, "resendtime");
				if (iResend>0)
					msii.m_lResend = iResend*1000L;
				JSONArray jaHeader = JSONUtil.getJSONArray(jsonMsg, "header");
				if (jaHeader!=null) {
					int iLen = jaHeader.length();
					if (iLen>0) {
						msii.m_MSHeaders = new MSHeader[iLen];
						for (int j = 0;j < iLen;++j) {
							MSHeader mh = new MSHeader();
							JSONObject jsonHeader = jaHeader.getJSONObject(j);
							Iterator ito = jsonHeader.keys();
							if (ito.hasNext()) {
								String key = (String)ito.next();
								String value = JSONUtil.getStringValue(jsonHeader, key);
								if (value!=null) {
									mh.Key = key;
									mh.Value = value;
									msii.m_MSHeaders[j] = mh;
									if (value!=null) {
										try {
											msii.m_hsOhterHeader.put(key, value.getBytes("iso-8859-1"));
										}
										catch(Exception e) {
										}
									}
								}
							}
						}
					}
				}				
				alRet.add(msii);
			}
			return alRet;
		}
		return alRet;
	}		
	
	/**
	 * Counts the messages in mbtype that match flag, with an optional key and positive
	 * receive-time bounds, after the same spambox and virusbox remap as getmsglist. Returns 0 when
	 * no session is free or retcode is non-zero, otherwise the reply's num.
	 */
	public static int getmsgnum(String username, String domain, String mbtype, int flag, String key, int startrcpttime, int endrcpttime) throws Exception
	{
		if (mbtype!=null) {
			if (mbtype.equals("virusbox")) {
				username = "@@virusbox";
				domain = null;
				mbtype = "new";
			}
			else if (mbtype.equals("spambox")) {
				username = "@@spambox";
				domain = null;
				mbtype = "new";
			}
		}
		int iNum = 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7808, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			// org.json's put removes the key when given a null value, so a null mbtype sends no
			// mbtype key at all.
			jsonParam.put("mbtype", mbtype);
			jsonParam.put("flag", flag);
			if (key!=null)
				jsonParam.put("key", key);
			if (startrcpttime>0)
				jsonParam.put("startrcpttime", startrcpttime);
			if (endrcpttime>0)
				jsonParam.put("endrcpttime", endrcpttime);			
			jsonRet = CmdJson.execute(ses, "getmsgnum", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return iNum;
		iNum = jsonRet.getInt("num");
		return iNum;
	}	

	/**
	 * Fetches new, read and total counts for the folders in alFoldercodes and returns them in a
	 * Hashtable keyed by each folder's mbtype. A null or empty list returns an empty table without
	 * contacting the server. A missing session returns null, and a non-zero retcode returns an
	 * empty table. When two reply entries share an mbtype, the later one replaces the earlier.
	 */
	public static Hashtable getfolderinfo(String username, String domain, ArrayList alFoldercodes, String key, int startrcpttime, int endrcpttime) throws Exception
	{
		Hashtable hsRet = new Hashtable();
		if (alFoldercodes==null)
			return hsRet;
		if (alFoldercodes.size()==0)
			return hsRet;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7809, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return null;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			int iCount = alFoldercodes.size();
			// append creates folderlist as an array on its first call and adds to it afterwards,
			// so ["inbox","sent"] is sent as the array ["inbox","sent"]. Each element must be a
			// String for the cast.
			for (int i = 0;i < iCount;++i)
				jsonParam.append("folderlist", (String)alFoldercodes.get(i));
			if (key!=null)
			    jsonParam.put("key", key);
			if (startrcpttime>0)
				jsonParam.put("startrcpttime", startrcpttime);
			if (endrcpttime>0)
				jsonParam.put("endrcpttime", endrcpttime);
			jsonRet = CmdJson.execute(ses, "getfoldersinfo", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);		
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return hsRet;
		// getJSONArray throws when a reply with retcode 0 has no folderlist.
		JSONArray jsonFolderlist = jsonRet.getJSONArray("folderlist");
		int iSize = jsonFolderlist.length();
		for (int i = 0;i < iSize;++i) {
			JSONObject jsonFolder = (JSONObject)jsonFolderlist.get(i);
			Folder folder = new Folder();
			folder.FolderName = JSONUtil.getStringValue(jsonFolder, "mbtype");
			folder.iNewMsg = JSONUtil.getIntValue(jsonFolder, "new");
			folder.iReadMsg = JSONUtil.getIntValue(jsonFolder, "read");
			folder.iTotalMsg = JSONUtil.getIntValue(jsonFolder, "total");
			hsRet.put(folder.FolderName, folder);
		}
		return hsRet;
	}

	/**
	 * Sets flag on every listed message in one request and returns the server's retcode. The
	 * msgids are joined with semicolons, so {"m1","m2","m3"} becomes "m1;m2;m3" and an empty array
	 * becomes an empty string. A null msgids or a missing session returns 0 without a server call,
	 * so a 0 result alone does not show that the request was made.
	 */
	public static int setflag(String username, String domain, String[] msgids, int flag) throws Exception
	{
		if (msgids==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x780A, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0;i < msgids.length;++i) {
				if (i>0)
					sb.append(";");
				sb.append(msgids[i]);
			}				
			jsonParam.put("msgids", sb.toString());
			jsonParam.put("flag", flag);
			// This request always carries async 1.
			jsonParam.put("async", 1);
			jsonRet = CmdJson.execute(ses, "setflag", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");
	}	

	/**
	 * Uses the same semicolon-joined msgids as setflag, but sends mbtype instead of a flag and no
	 * async key. Returns the server's retcode, or 0 when msgids is null or no session is free.
	 */
	public static int settag(String username, String domain, String[] msgids, String mbtype) throws Exception
	{
		if (msgids==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x780B, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0;i < msgids.length;++i) {
				if (i>0)
					sb.append(";");
				sb.append(msgids[i]);
			}				
			jsonParam.put("msgids", sb.toString());
			jsonParam.put("mbtype", mbtype);
			jsonRet = CmdJson.execute(ses, "settag", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");
	}

	/**
	 * Adds one message to the index from an MSIndexItem, together with msgfile and messagetype 1,
	 * and returns the server's retcode. Returns 0 when msii is null or no session is free. Unlike
	 * the three-argument form it sends neither msgtid nor async. Optional text fields are left out
	 * when null, and msgdid is also left out when empty.
	 */
	public static int addmsg(String username, String domain, MSIndexItem msii, String msgfile) throws Exception
	{
		if (msii==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x780C, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}			
			// msgid is taken from the mail file name, the field the readers above fill from the
			// reply's msgid.
			jsonParam.put("msgid", msii.m_sMailFileName);
			jsonParam.put("mbtype", msii.m_sMbtype);
			if (msii.m_sMessage_id!=null)
				jsonParam.put("message_id", msii.m_sMessage_id);			
			if (msii.m_sMsgDid!=null && !msii.m_sMsgDid.equals(""))
				jsonParam.put("msgdid", msii.m_sMsgDid);			
			if (msii.m_sFrom!=null)
				jsonParam.put("sender", msii.m_sFrom);
			if (msii.m_sSubject!=null)
				jsonParam.put("subject", msii.m_sSubject);
			if (msii.m_sTo!=null)
				jsonParam.put("to", msii.m_sTo);
			// The size is sent as messagelen, and all six flags and msguid are sent even when
			// zero.
			jsonParam.put("messagelen", msii.m_lSize);
			jsonParam.put("flag", msii.m_iMailFlag);			
			jsonParam.put("flag2", msii.m_iFlag2);
			jsonParam.put("flag3", msii.m_iFlag3);
			jsonParam.put("flag4", msii.m_iFlag4);
			jsonParam.put("flag5", msii.m_iFlag5);
			jsonParam.put("flag6", msii.m_iFlag6);
			jsonParam.put("msguid", msii.m_iMsguid);
			// Dates go back to whole seconds. getTime()/1000L truncates, so 1,700,000,000,999 ms
			// is sent as 1,700,000,000; a null date leaves that key out.
			if (msii.m_dMessageDate!=null)
				jsonParam.put("sendtime", msii.m_dMessageDate.getTime()/1000L);
			if (msii.m_dReceviceDate!=null)
				jsonParam.put("rcpttime", msii.m_dReceviceDate.getTime()/1000L);
			if (msii.m_MSAttachs!=null && msii.m_MSAttachs.length>0) {
				JSONArray jaAttachs = new JSONArray();
				for (int k = 0;k < msii.m_MSAttachs.length;++k) {
					JSONObject jsonAttach = new JSONObject();
					jsonAttach.put("contenttype", msii.m_MSAttachs[k].ContentType);
					jsonAttach.put("contentsubtype", msii.m_MSAttachs[k].ContentSubType);
					jsonAttach.put("dispositiontype", msii.m_MSAttachs[k].DispositionType);
					jsonAttach.put("size", msii.m_MSAttachs[k].Size);
					jsonAttach.put("filename", msii.m_MSAttachs[k].FileName);
					jaAttachs.put(jsonAttach);
				}
				jsonParam.put("attach", jaAttachs);
			}
			if (msii.m_MSContents!=null && msii.m_MSContents.length>0) {
				JSONArray jaContents = new JSONArray();
				for (int k = 0;k < msii.m_MSContents.length;++k) {
					JSONObject jsonContent = new JSONObject();
					jsonContent.put("contenttype", msii.m_MSContents[k].ContentType);
					jsonContent.put("contentsubtype", msii.m_MSContents[k].ContentSubType);
					jsonContent.put("filename", msii.m_MSContents[k].Content);
					jaContents.put(jsonContent);
				}
				jsonParam.put("content", jaContents);
			}
			if (msii.m_MSHeaders!=null && msii.m_MSHeaders.length>0) {
				JSONArray jaHeaders = new JSONArray();
				for (int k = 0;k < msii.m_MSHeaders.length;++k) {
					JSONObject jsonHeader = new JSONObject();
					// Each header becomes a one-key object {Key: Value}, the shape the readers
					// above take apart with keys().
					jsonHeader.put(msii.m_MSHeaders[k].Key, msii.m_MSHeaders[k].Value);
					jaHeaders.put(jsonHeader);
				}
				jsonParam.put("header", jaHeaders);
			}
			jsonParam.put("msgfile", msgfile);
			jsonParam.put("messagetype", 1);			
			jsonRet = CmdJson.execute(ses, "addmsg", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");
	}
	
	/**
	 * Uses the same mapping as the four-argument addmsg without msgfile. It adds msgtid when that
	 * is non-null and always sends async 1. The return value is the server's retcode, or 0 when
	 * msii is null or no session is free.
	 */
	public static int addmsg(String username, String domain, MSIndexItem msii) throws Exception
	{
		if (msii==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x780D, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}			
			jsonParam.put("msgid", msii.m_sMailFileName);
			jsonParam.put("mbtype", msii.m_sMbtype);
			if (msii.m_sMsgDid!=null && !msii.m_sMsgDid.equals(""))
				jsonParam.put("msgdid", msii.m_sMsgDid);						
			jsonParam.put("flag", msii.m_iMailFlag);			
			jsonParam.put("flag2", msii.m_iFlag2);
			jsonParam.put("flag3", msii.m_iFlag3);
			jsonParam.put("flag4", msii.m_iFlag4);
			jsonParam.put("flag5", msii.m_iFlag5);
			jsonParam.put("flag6", msii.m_iFlag6);
			jsonParam.put("msguid", msii.m_iMsguid);
			if (msii.m_sMessage_id!=null)
				jsonParam.put("message_id", msii.m_sMessage_id);			
			if (msii.m_sMsgTid!=null)
				jsonParam.put("msgtid", msii.m_sMsgTid);
			if (msii.m_sFrom!=null)
				jsonParam.put("sender", msii.m_sFrom);
			if (msii.m_sSubject!=null)
				jsonParam.put("subject", msii.m_sSubject);
			if (msii.m_sTo!=null)
				jsonParam.put("to", msii.m_sTo);
			jsonParam.put("messagelen", msii.m_lSize);
			if (msii.m_dMessageDate!=null)
				jsonParam.put("sendtime", msii.m_dMessageDate.getTime()/1000L);
			if (msii.m_dReceviceDate!=null)
				jsonParam.put("rcpttime", msii.m_dReceviceDate.getTime()/1000L);
			if (msii.m_MSAttachs!=null && msii.m_MSAttachs.length>0) {
				JSONArray jaAttachs = new JSONArray();
				for (int k = 0;k < msii.m_MSAttachs.length;++k) {
					JSONObject jsonAttach = new JSONObject();
					jsonAttach.put("contenttype", msii.m_MSAttachs[k].ContentType);
					jsonAttach.put("contentsubtype", msii.m_MSAttachs[k].ContentSubType);
					jsonAttach.put("dispositiontype", msii.m_MSAttachs[k].DispositionType);
					jsonAttach.put("size", msii.m_MSAttachs[k].Size);
					jsonAttach.put("filename", msii.m_MSAttachs[k].FileName);
					jaAttachs.put(jsonAttach);
				}
				jsonParam.put("attach", jaAttachs);
			}
			if (msii.m_MSContents!=null && msii.m_MSContents.length>0) {
				JSONArray jaContents = new JSONArray();
				for (int k = 0;k < msii.m_MSContents.length;++k) {
					JSONObject jsonContent = new JSONObject();
					jsonContent.put("contenttype", msii.m_MSContents[k].ContentType);
					jsonContent.put("contentsubtype", msii.m_MSContents[k].ContentSubType);
					jsonContent.put("filename", msii.m_MSContents[k].Content);
					jaContents.put(jsonContent);
				}
				jsonParam.put("content", jaContents);
			}
			if (msii.m_MSHeaders!=null && msii.m_MSHeaders.length>0) {
				JSONArray jaHeaders = new JSONArray();
				for (int k = 0;k < msii.m_MSHeaders.length;++k) {
					JSONObject jsonHeader = new JSONObject();
					jsonHeader.put(msii.m_MSHeaders[k].Key, msii.m_MSHeaders[k].Value);
					jaHeaders.put(jsonHeader);
				}
				jsonParam.put("header", jaHeaders);
			}
			jsonParam.put("messagetype", 1);
			jsonParam.put("async", 1);
			jsonRet = CmdJson.execute(ses, "addmsg", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");
	}	

	public static int addspamboxmsg(String username, String domain, MSIndexItem msii) throws Exception
	{
		if (msii==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x780F, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("useraccount", "@@spambox");
			jsonParam.put("username", username);
			jsonParam.put("domain", domain);
			jsonParam.put("send", 0);
			jsonParam.put("score", 8.0);
			jsonParam.put("msgid", msii.m_sMailFileName);
			jsonParam.put("mbtype", msii.m_sMbtype);
			if (msii.m_sMsgDid!=null && !msii.m_sMsgDid.equals(""))
				jsonParam.put("msgdid", msii.m_sMsgDid);			
			jsonParam.put("sender", msii.m_sFrom);
			jsonParam.put("subject", msii.m_sSubject);
			jsonParam.put("to", msii.m_sTo);
			jsonParam.put("messagelen", msii.m_lSize);
			jsonParam.put("sendtime", msii.m_dMessageDate.getTime()/1000L);
			jsonParam.put("rcpttime", msii.m_dReceviceDate.getTime()/1000L);
			if (msii.m_MSAttachs!=null && msii.m_MSAttachs.length>0) {
				JSONArray jaAttachs = new JSONArray();
				for (int k = 0;k < msii.m_MSAttachs.length;++k) {
					JSONObject jsonAttach = new JSONObject();
					jsonAttach.put("contenttype", msii.m_MSAttachs[k].ContentType);
					jsonAttach.put("contentsubtype", msii.m_MSAttachs[k].ContentSubType);
					jsonAttach.put("dispositiontype", msii.m_MSAttachs[k].DispositionType);
					jsonAttach.put("size", msii.m_MSAttachs[k].Size);
					jsonAttach.put("filename", msii.m_MSAttachs[k].FileName);
					jaAttachs.put(jsonAttach);
				}
				jsonParam.put("attach", jaAttachs);
			}
			if (msii.m_MSHeaders!=null && msii.m_MSHeaders.length>0) {
				JSONArray jaHeaders = new JSONArray();
				for (int k = 0;k < msii.m_MSHeaders.length;++k) {
					JSONObject jsonHeader = new JSONObject();
					jsonHeader.put(msii.m_MSHeaders[k].Key, msii.m_MSHeaders[k].Value);
					jaHeaders.put(jsonHeader);
				}
				jsonParam.put("header", jaHeaders);
			}
			jsonParam.put("messagetype", 1);
			jsonRet = CmdJson.execute(ses, "addspamboxmsg", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");
	}	

	public static int addvirusboxmsg(String username, String domain, MSIndexItem msii) throws Exception
	{
		if (msii==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x780E, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("useraccount", "@@virusbox");
			jsonParam.put("username", username);
			jsonParam.put("domain", domain);
			jsonParam.put("send", 0);
			if (msii.m_sMsgDid!=null && !msii.m_sMsgDid.equals(""))
				jsonParam.put("msgdid", msii.m_sMsgDid);			
			jsonParam.put("msgid", msii.m_sMailFileName);
			jsonParam.put("mbtype", msii.m_sMbtype);
			jsonParam.put("sender", msii.m_sFrom);
			jsonParam.put("subject", msii.m_sSubject);
			jsonParam.put("to", msii.m_sTo);
			jsonParam.put("messagelen", msii.m_lSize);
			jsonParam.put("sendtime", msii.m_dMessageDate.getTime()/1000L);
			jsonParam.put("rcpttime", msii.m_dReceviceDate.getTime()/1000L);
			if (msii.m_MSAttachs!=null && msii.m_MSAttachs.length>0) {
				JSONArray jaAttachs = new JSONArray();
				for (int k = 0;k < msii.m_MSAttachs.length;++k) {
					JSONObject jsonAttach = new JSONObject();
					jsonAttach.put("contenttype", msii.m_MSAttachs[k].ContentType);
					jsonAttach.put("contentsubtype", msii.m_MSAttachs[k].ContentSubType);
					jsonAttach.put("dispositiontype", msii.m_MSAttachs[k].DispositionType);
					jsonAttach.put("size", msii.m_MSAttachs[k].Size);
					jsonAttach.put("filename", msii.m_MSAttachs[k].FileName);
					jaAttachs.put(jsonAttach);
				}
				jsonParam.put("attach", jaAttachs);
			}
			if (msii.m_MSHeaders!=null && msii.m_MSHeaders.length>0) {
				JSONArray jaHeaders = new JSONArray();
				for (int k = 0;k < msii.m_MSHeaders.length;++k) {
					JSONObject jsonHeader = new JSONObject();
					jsonHeader.put(msii.m_MSHeaders[k].Key, msii.m_MSHeaders[k].Value);
					jaHeaders.put(jsonHeader);
				}
				jsonParam.put("header", jaHeaders);
			}
			jsonParam.put("messagetype", 1);
			jsonRet = CmdJson.execute(ses, "addvirusboxmsg", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");
	}	
		
	/**
	 * Deletes the listed messages in one request, with msgids joined by semicolons as in setflag,
	 * after the spambox and virusbox remap. mbtype is sent only when it is non-null. Returns the
	 * server's retcode, or 0 when msgids is null or no session is free.
	 */
	public static int delmsg(String username, String domain, String[] msgids, String mbtype) throws Exception
	{
		if (msgids==null)
			return 0;
		if (mbtype!=null) {
			if (mbtype.equals("virusbox")) {
				username = "@@virusbox";
				domain = null;
				mbtype = "new";
			}
			else if (mbtype.equals("spambox")) {
				username = "@@spambox";
				domain = null;
				mbtype = "new";
			}
		}		
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7810, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0;i < msgids.length;++i) {
				if (i>0)
					sb.append(";");
				sb.append(msgids[i]);
			}				
			jsonParam.put("msgids", sb.toString());
			if (mbtype != null) {
				jsonParam.put("mbtype", mbtype);
			}
			jsonRet = CmdJson.execute(ses, "delmsg", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");
	}
	
	/**
	 * Deletes all messages of one mailbox type, after the usual spambox and virusbox remap. A null
	 * or empty mbtype returns 0 without sending a request.
	 */
	public static int delfoldermsg(String username, String domain, String mbtype) throws Exception
	{
		if (mbtype==null)
			return 0;
		if (mbtype.equals(""))
			return 0;
		if (mbtype!=null) {
			if (mbtype.equals("virusbox")) {
				username = "@@virusbox";
				domain = null;
				mbtype = "new";
			}
			else if (mbtype.equals("spambox")) {
				username = "@@spambox";
				domain = null;
				mbtype = "new";
			}
		}		
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7812, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			jsonParam.put("mbtype", mbtype);
			jsonRet = CmdJson.execute(ses, "delfoldermsg", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");
	}	

	/**
	 * Deletes messages in a batch. Unlike delmsg, it sends msgids as a JSON array instead of a
	 * semicolon-joined string, and it sends no mbtype. Returns the server's retcode, or 0 when
	 * msgids is null or no session is free.
	 */
	public static int patchdelmsg(String username, String domain, String[] msgids) throws Exception
	{
		if (msgids==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7813, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}			
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			JSONArray jsonaMsgids = new JSONArray();
			for (int i = 0;i < msgids.length;++i)
				jsonaMsgids.put(i, msgids[i]);
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			jsonParam.put("msgids", jsonaMsgids);
			jsonRet = CmdJson.execute(ses, "patchdelmsg", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");	
	}
	
	/**
	 * Sends the listed msgids as a JSON array to the patchsetresendtime command for the given
	 * account. Returns that command's retcode, or 0 when msgids is null or no session is free.
	 */
	public static int patchsetresend(String username, String domain, String[] msgids) throws Exception
	{
		if (msgids==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7814, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}			
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			JSONArray jsonaMsgids = new JSONArray();
			for (int i = 0;i < msgids.length;++i)
				jsonaMsgids.put(i, msgids[i]);
			if (domain == null) {
				jsonParam.put("useraccount", username);
			}
			else {
				jsonParam.put("useraccount", username+"@"+domain);
			}
			jsonParam.put("msgids", jsonaMsgids);
			jsonRet = CmdJson.execute(ses, "patchsetresendtime", jsonParam, ioRet);
		}	
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");
	}	

	public static int delspamboxmsg(String[] msgids) throws Exception
	{
		if (msgids==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7815, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}			
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			JSONArray jsonaMsgids = new JSONArray();
			for (int i = 0;i < msgids.length;++i)
				jsonaMsgids.put(i, msgids[i]);
			jsonParam.put("useraccount", "@@spambox");
			jsonParam.put("msgids", jsonaMsgids);
			jsonRet = CmdJson.execute(ses, "patchdelmsg", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");	
	}
	
	public static int delvirusboxmsg(String[] msgids) throws Exception
	{
		if (msgids==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7816, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}			
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			JSONArray jsonaMsgids = new JSONArray();
			for (int i = 0;i < msgids.length;++i)
				jsonaMsgids.put(i, msgids[i]);
			jsonParam.put("useraccount", "@@virusbox");
			jsonParam.put("msgids", jsonaMsgids);
			jsonRet = CmdJson.execute(ses, "patchdelmsg", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		return jsonRet.getInt("retcode");	
	}	
	
	//获取邮件抄送
	public static String getCc(MSIndexItem msii) 
	{
		// Finds the first header named cc, ignoring case. Its stored text is turned into bytes
		// with SysConts.New_InCharSet and decoded by MailCoder.ext_decode. Returns null when there
		// are no headers or no cc header, or when encoding or decoding throws. The search stops at
		// the first cc header either way, so a later one is never tried.
		MSHeader msheader = null;
		String strRet = null;
		String charset = SysConts.New_InCharSet;
		if (msii.m_MSHeaders != null)
		{
			for (int i = 0; i < msii.m_MSHeaders.length; i++)
			{
				if (msii.m_MSHeaders[i].Key.equalsIgnoreCase("cc"))
				{
					try
					{
						strRet = MailCoder.ext_decode(msii.m_MSHeaders[i].Value.getBytes(charset));
						break;
					}
					catch (Exception e)
					{
						break;
					}
				}
			}
		}
		return strRet;
	}
	    
	//获取邮件密送
	public static String getBcc(MSIndexItem msii) 
	{
	    // Uses the same lookup and decoding as getCc for the bcc header.
	    MSHeader msheader = null;
	    String strRet = null;
	    String charset = SysConts.New_InCharSet;
	    if (msii.m_MSHeaders != null)
	    {
	    	for (int i = 0; i < msii.m_MSHeaders.length; i++)
	    	{
	    		if (msii.m_MSHeaders[i].Key.equalsIgnoreCase("bcc")) 
	    		{
	    			try
	    			{
	    				strRet = MailCoder.ext_decode(msii.m_MSHeaders[i].Value.getBytes(charset));
	    				break;
	    			}
	    			catch (Exception e)
	    			{
	    				break;
	    			}
	    		}
	    	}
	    }
	    return strRet;
	}
	
	  /**
	   * Picks the content part to show: the first non-null part whose subtype is html, ignoring
	   * case, or else the last non-null part. For parts [plain, html, plain] it returns the html
	   * part; for [plain, enriched] it returns enriched. With no parts, or only null slots, it
	   * returns null.
	   */
	  public static MSContent getSuitContent(MSIndexItem msii)
	  {
		MSContent mscontent = null;
		if (msii.m_MSContents != null)
			for (int i = 0; i < msii.m_MSContents.length; ++i)
				if (msii.m_MSContents[i] != null)
				{
					mscontent = msii.m_MSContents[i];
					if (mscontent.ContentSubType.equalsIgnoreCase("html"))
						break;
				}
		return mscontent;
	  }

	/**
	 * Sends a typed CloseRequest for useraccount through the session instead of a CmdJson command,
	 * and returns ses.execute's int result. The RetObject handed to the call is not read
	 * afterwards. Returns 0 when useraccount is null or no session is free.
	 */
	public static int close(String useraccount) throws Exception
	{
		if (useraccount==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7817, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}				
		CloseRequest cr = new CloseRequest();
		cr.m_UserAccount = useraccount;
		RetObject sbReturn = new RetObject();		
		int iRet = ses.execute(cr, sbReturn);
		m_SessionManager.returnSession(ses);
		return iRet;
	}

	/**
	 * Follows the same pattern as close, with a CheckIndex request.
	 */
	public static int checkindex(String useraccount) throws Exception
	{
		if (useraccount==null)
			return 0;
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7818, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}				
		CheckIndex cr = new CheckIndex();
		cr.m_UserAccount = useraccount;
		RetObject sbReturn = new RetObject();		
		int iRet = ses.execute(cr, sbReturn);
		m_SessionManager.returnSession(ses);
		return iRet;
	}

	/**
	 * Follows the same pattern as close, with a Reindex request.
	 */
	public static int reindex(String useraccount) throws Exception
	{
		if (useraccount==null)
			return 0;		
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x7819, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}				
		Reindex ri = new Reindex();
		ri.m_UserAccount = useraccount;
		RetObject sbReturn = new RetObject();
		int iRet = ses.execute(ri, sbReturn);
		m_SessionManager.returnSession(ses);
		return iRet;
	}	

	/**
	 * Fetches a window of thread trace records, starting at iStartIndex with length iLen,
	 * optionally for one named thread, and packs them into a RetQueue. Returns null when no
	 * session is free or retcode is non-zero.
	 */
	public static RetQueue getThreadTrace(String threadname, int iThreadId, int iStartIndex, int iLen) throws Exception
	{
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x781A, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return null;
		}				
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (threadname!=null && !threadname.equals(""))
				jsonParam.put("threadname", threadname);
			jsonParam.put("threadid", iThreadId);
			jsonParam.put("startindex", iStartIndex);
			jsonParam.put("len", iLen);					
			jsonRet = CmdJson.execute(ses, "getthreadtrace", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return null;
		RetQueue retqueue = new RetQueue();
		JSONArray jsonTTlist = jsonRet.getJSONArray("threadtracelist");
		// Each record becomes one line of thread name, thread id and trace count, separated by tab
		// characters. Lines are joined with CRLF and there is no trailing separator, so two
		// records give two lines and one CRLF between them.
		StringBuffer sbTemp = new StringBuffer();
		if (jsonTTlist!=null) {
			int iCount = jsonTTlist.length();
			for (int i = 0;i < iCount;++i) {
				JSONObject jsonTT = (JSONObject)jsonTTlist.get(i);
				if (i!=0)
					sbTemp.append("\r\n");
				sbTemp.append(jsonTT.getString("threadname"));
				sbTemp.append("\t");
				sbTemp.append(jsonTT.getString("threadid"));
				sbTemp.append("\t");
				sbTemp.append(jsonTT.getString("tracenum"));
			}
		}
		// The window figures are copied from the reply rather than from the arguments, so they
		// show what the server reports instead of what was asked.
		retqueue.sbReturn = sbTemp.toString();
		retqueue.iCurLen = jsonRet.getInt("curlen");
		retqueue.iTotalLen = jsonRet.getInt("total");
		retqueue.iStartIndex = jsonRet.getInt("startindex");
		return retqueue;	
	}	

	/**
	 * Runs getruninfo with no parameters and copies the server's counters and version string into
	 * a new DaldaZoRunInfo. Each getInt or getString throws when its key is missing. Returns null
	 * when no session is free or retcode is non-zero.
	 */
	public static DaldaZoRunInfo getRunInfo() throws Exception
	{
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x781B, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return null;
		}				
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			jsonRet = CmdJson.execute(ses, "getruninfo", null, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return null;
		DaldaZoRunInfo tsri = new DaldaZoRunInfo();
		tsri.iMessageTotalStore = jsonRet.getInt("messagetotalstores");
		tsri.iMessageTotalConn = jsonRet.getInt("messagetotalconns");
		tsri.iTraceTotalStore = jsonRet.getInt("tracetotalstores");
		tsri.iRuningthreads = jsonRet.getInt("runingthreads");
		tsri.iIdelthreads = jsonRet.getInt("idelthreads");
		tsri.iFailqueuenum = jsonRet.getInt("failqueuenum");
		tsri.iAsyncqueuenum = jsonRet.getInt("asyncqueuenum");
		tsri.iTotalCacheSize = jsonRet.getInt("totalcachesize");
		tsri.iTotalMsgCacheSize = jsonRet.getInt("totalmsgcachesize");
		tsri.iDBUsedMemory = jsonRet.getInt("dbusedmemory");
		tsri.sVersion = jsonRet.getString("version");
		return tsri;
	}
	
	/**
	 * Asks the server to run dumpmt, passing filename only when it is non-empty. Returns 1 for a
	 * non-zero retcode and 0 otherwise, including when no session is free, so 0 does not confirm
	 * that the dump ran.
	 */
	public static int dumpmt(String filename) throws Exception
	{
		Session ses = m_SessionManager.getSession();
		if (ses==null) {
			if (m_log!=null)
				m_log.log("0", 1, 0x781C, "fail to get DaldaZo JSONSession("+m_SessionManager.getDesc()+")");
			return 0;
		}				
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try {
			JSONObject jsonParam = new JSONObject();
			if (filename!=null && !filename.equals(""))
				jsonParam.put("filename", filename);
			jsonRet = CmdJson.execute(ses, "dumpmt", jsonParam, ioRet);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		m_SessionManager.returnSession(ses);	
		int iRetCode = jsonRet.getInt("retcode");
		if (iRetCode != 0)
			return 1;
		return 0;
	}	
}
