package dorvetix.web;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.alarm.SysAlarm;
import dorvetix.control.CtrlSessionAdmin;
import dorvetix.control.ret.RetQueue;
import dorvetix.util.IntObj;

import ixletec.jsonserver.client.CmdJsonHelp;

/**
 * Monitoring and control of the mail server (and the instant messaging server) through their
 * control ports (CtrlSessionAdmin): the sessions of each service, the mail queues, the smart
 * spam ip list, the spam limits, thread traces, the alarms, and the commands that act on them.
 *
 * Every command is one JSON request. A list answers "totallen", "startindex", "curlen" and
 * "retstr" (the rows, one a line, fields separated by tabs), which make the RetQueue; a command
 * answers "retcode" (0 done). Without a configured control server a list is empty and a command
 * returns 1.
 */
public class ControlAdmin
{
	/**
	 * An empty server ip means no control server, so this returns null; a list then comes back
	 * empty and a command returns 1.
	 */
	private static CmdJsonHelp getHelp(boolean bIM)
	{
		if (bIM)
			return CtrlSessionAdmin.m_ServerIP_im.equals("") ? null : CtrlSessionAdmin.m_cjh_im;
		return CtrlSessionAdmin.m_ServerIP.equals("") ? null : CtrlSessionAdmin.m_cjh;
	}

	private static JSONObject call(boolean bIM, String cmd, JSONObject jsonParam)
	{
		CmdJsonHelp cjh = getHelp(bIM);
		if (cjh == null)
			return null;
		IntObj ioRet = new IntObj();
		// A missing parameter object is sent as {}, never null.
		return cjh.execute(cmd, jsonParam == null ? new JSONObject() : jsonParam, ioRet);
	}

	/** A list command; the page as RetQueue (iRet 1 when the server did not answer). */
	private static RetQueue list(boolean bIM, String cmd, JSONObject jsonParam)
	{
		RetQueue rq = new RetQueue();
		JSONObject jsonRet = call(bIM, cmd, jsonParam);
		if (jsonRet == null)
		{
			// iRet is 0 with an empty page when no server is configured, and 1 when a server is
			// configured but gave no answer.
			rq.iRet = getHelp(bIM) == null ? 0 : 1;
			return rq;
		}
		// Absent fields read as 0 or "", so a partial answer gives an empty page rather than an
		// error.
		rq.iRet = jsonRet.optInt("retcode", 0);
		rq.iTotalLen = jsonRet.optInt("totallen", 0);
		rq.iStartIndex = jsonRet.optInt("startindex", 0);
		rq.iCurLen = jsonRet.optInt("curlen", 0);
		rq.sbReturn = jsonRet.optString("retstr", "");
		return rq;
	}

	/** An action command; its return code (1 when the server did not answer). */
	private static int command(boolean bIM, String cmd, JSONObject jsonParam)
	{
		JSONObject jsonRet = call(bIM, cmd, jsonParam);
		if (jsonRet == null)
			return 1;
		// A missing retcode counts as done.
		return jsonRet.optInt("retcode", 0);
	}

	private static JSONObject page(int iStartIndex, int iLen)
	{
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("startindex", iStartIndex);
			jo.put("curlen", iLen);
		}
		catch (Exception e)
		{
		}
		return jo;
	}

	/**
	 * A String[] goes out as a JSON array; a null value leaves the key out, so unset filters are
	 * not sent at all. Returns jo so calls can be chained.
	 */
	private static JSONObject put(JSONObject jo, String key, Object value)
	{
		try
		{
			if (value instanceof String[])
			{
				JSONArray ja = new JSONArray();
				String[] ss = (String[]) value;
				for (int i = 0; i < ss.length; i++)
					ja.put(ss[i]);
				jo.put(key, ja);
			}
			else if (value != null)
				jo.put(key, value);
		}
		catch (Exception e)
		{
		}
		return jo;
	}

	/**
	 * Any null argument here is simply not sent.
	 */
	private static JSONObject queueParam(String queuepath, int iQueueType, String[] msgids, String to, String from)
	{
		JSONObject jo = new JSONObject();
		put(jo, "queuepath", queuepath);
		put(jo, "queuetype", new Integer(iQueueType));
		put(jo, "msgids", msgids);
		put(jo, "to", to);
		put(jo, "from", from);
		return jo;
	}

	/* sessions */

	public static RetQueue getIMAP4SessionQueue(int iStartIndex, int iLen)
	{
		return list(false, "getimap4session", page(iStartIndex, iLen));
	}

	public static RetQueue getPOP3SessionQueue(int iStartIndex, int iLen)
	{
		return list(false, "getpop3session", page(iStartIndex, iLen));
	}

	public static RetQueue getSMTPSessionQueue(int iStartIndex, int iLen)
	{
		return list(false, "getsmtpsession", page(iStartIndex, iLen));
	}

	public static RetQueue getSendMailSessionQueue(int iStartIndex, int iLen)
	{
		return list(false, "getsendmailsession", page(iStartIndex, iLen));
	}

	public static RetQueue getTransproxySession(int iStartIndex, int iLen, String sid, String useraccount)
	{
		JSONObject jo = page(iStartIndex, iLen);
		put(jo, "sid", sid);
		put(jo, "useraccount", useraccount);
		return list(false, "gettransproxysession", jo);
	}

	public static RetQueue getXMPPC2SSession(int iStartIndex, int iLen)
	{
		return list(true, "getxmppc2ssession", page(iStartIndex, iLen));
	}

	public static RetQueue getXMPPC2SChatGroupSession(int iStartIndex, int iLen)
	{
		return list(true, "getxmppc2schatgroupsession", page(iStartIndex, iLen));
	}

	public static RetQueue getXMPPC2S_SLMG_MONI()
	{
		return list(true, "getxmppc2s_slmg_moni", null);
	}

	/* spam control */

	public static RetQueue getSmartSpamIP(int iStartIndex, int iLen)
	{
		return list(false, "getsmartspamip", page(iStartIndex, iLen));
	}

	public static int addSmartSpamIP(String[] ips)
	{
		// A null list is refused here without calling the server.
		if (ips == null)
			return 1;
		return command(false, "addsmartspamip", put(new JSONObject(), "ips", ips));
	}

	public static int delSmartSpamIP(String[] ips)
	{
		if (ips == null)
			return 1;
		return command(false, "delsmartspamip", put(new JSONObject(), "ips", ips));
	}

	public static RetQueue getSMTPMoreSpamControl()
	{
		return list(false, "getsmtpmorespamcontrol", null);
	}

	public static int unlockSMTPMoreSpamControl(String[] useraccounts)
	{
		// A null list still sends the command, just without "useraccounts".
		return command(false, "unlocksmtpmorespamcontrol", put(new JSONObject(), "useraccounts", useraccounts));
	}

	public static RetQueue getSMTPFlow(String useraccount, int iStartIndex, int iLen)
	{
		return list(false, "getsmtpflow", put(page(iStartIndex, iLen), "useraccount", useraccount));
	}

	public static RetQueue getSMTPFlowAlert(String useraccount, int iStartIndex, int iLen)
	{
		return list(false, "getsmtpflowalert", put(page(iStartIndex, iLen), "useraccount", useraccount));
	}

	/** Lifts the login lock that failed passwords put on these accounts in the mail server. */
	public static int clearAuthFailLock_thread(String[] useraccounts)
	{
		// Checked before the thread starts because the thread's answer is discarded. A return of 0
		// means the call was started, not that the lock was lifted.
		if (useraccounts == null || getHelp(false) == null)
			return 1;
		final JSONObject jo = put(new JSONObject(), "useraccounts", useraccounts);
		// the login does not wait for the mail server
		Thread t = new Thread("clearAuthFailLock")
		{
			public void run()
			{
				command(false, "clearauthfaillock", jo);
			}
		};
		// Daemon, so a hanging call never keeps the JVM from exiting.
		t.setDaemon(true);
		t.start();
		return 0;
	}

	/** Tells the mail server to read the accounts again (after accounts were changed in bulk). */
	public static int Setallusersneedrefresh()
	{
		return command(false, "setallusersneedrefresh", null);
	}

	/* queues */

	public static RetQueue getGeneralQueue()
	{
		return list(false, "getgeneralqueue", null);
	}

	public static RetQueue getDistributeQueue(int iStartIndex, int iLen, String to, String from)
	{
		JSONObject jo = page(iStartIndex, iLen);
		put(jo, "to", to);
		put(jo, "from", from);
		return list(false, "getdistributequeue", jo);
	}

	public static RetQueue getQueue(int iQueueType, int iStartIndex, int iLen, String to, String from)
	{
		JSONObject jo = queueParam(null, iQueueType, null, to, from);
		// These are the same keys page() builds, put after the queue filters.
		put(jo, "startindex", new Integer(iStartIndex));
		put(jo, "curlen", new Integer(iLen));
		return list(false, "getqueue", jo);
	}

	public static RetQueue getFixQueue(String queuepath, int iQueueType, int iStartIndex, int iLen, String to, String from)
	{
		JSONObject jo = queueParam(queuepath, iQueueType, null, to, from);
		put(jo, "startindex", new Integer(iStartIndex));
		put(jo, "curlen", new Integer(iLen));
		return list(false, "getfixqueue", jo);
	}

	/** Deletes queued mails by id, or all matching to/from when no ids are given. */
	public static int deleteQueue_msgid(String queuepath, int iQueueType, String[] msgids, String to, String from)
	{
		return command(false, "deletequeue", queueParam(queuepath, iQueueType, msgids, to, from));
	}

	/** Releases frozen mails (by id, by to/from, or all when nothing is given) for delivery. */
	public static int unfrozQueue(int iQueueType, String queuepath, String[] msgids, String to, String from)
	{
		return command(false, "unfrozqueue", queueParam(queuepath, iQueueType, msgids, to, from));
	}

	/* threads and alarms */

	public static RetQueue getThreadTrace(String threadname, int iThreadId, int iStartIndex, int iLen)
	{
		JSONObject jo = page(iStartIndex, iLen);
		// An empty thread name is left out; threadid is always sent.
		if (threadname != null && !threadname.equals(""))
			put(jo, "threadname", threadname);
		put(jo, "threadid", new Integer(iThreadId));
		return list(false, "getthreadtrace", jo);
	}

	/** Makes the mail server write its thread dump to the named file; 0 when done. */
	public static int dumpMT(String filename)
	{
		// Names containing ".." are refused before anything is sent.
		if (filename == null || filename.indexOf("..") != -1)
			return 1;
		return command(false, "dumpmt", put(new JSONObject(), "filename", filename));
	}

	/** Fetches the alarms the mail server raised since the last call into SysAlarm. */
	public static void getAlarm()
	{
		JSONObject jsonRet = call(false, "getalarm", null);
		if (jsonRet == null)
			return;
		String s = jsonRet.optString("retstr", "");
		// retstr holds one alarm per line, ending in LF or CRLF. Blank lines are skipped, and with
		// no server nothing is added.
		String[] lines = s.split("\r?\n");
		for (int i = 0; i < lines.length; i++)
		{
			if (!lines[i].trim().equals(""))
				SysAlarm.Singleton.addAlarmEvent(lines[i]);
		}
	}
}
