package dorvetix.api.remote.message;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;

import dorvetix.api.remote.Env;
import dorvetix.api.remote.RemoteApiUtil;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Util;

/**
 * Remote API client for a user's messages. Lists are windows of a folder in its listed order,
 * from index start (0-based) up to index end (excluded). Counting calls return the count, or
 * -1 when the server gave no reply and -3 when it answered another result than ok. Sending calls
 * return 0 ok, -1 no reply, 1 the sender does not exist, 3 fail.
 * Message sources and attachments travel base64-encoded inside the XML.
 */
public class R_MessageAdmin
{
	public static String m_classname = "R_MessageAdmin";

	public static String ACTION_GetMessageCount		= "GetMessageCount";
	public static String ACTION_GetMessageIDList	= "GetMessageIDList";
	public static String ACTION_GetRMessageList		= "GetRMessageList";
	public static String ACTION_GetRMessageNewList	= "GetRMessageNewList";
	public static String ACTION_GetRMessage			= "GetRMessage";
	public static String ACTION_GetRMessageContent	= "GetRMessageContent";
	public static String ACTION_GetMessage			= "GetMessage";
	public static String ACTION_SendMessage			= "SendMessage";

	/** iSaveType of ADSendMessage: send only, send and keep a copy in the folder, only save it. */
	public static final int SAVETYPE_SEND		= 0;
	public static final int SAVETYPE_SENDSAVE	= 1;
	public static final int SAVETYPE_SAVE		= 2;

	public static int getMessageCount(Env env, String username, String domain, String foldername)
	{
		ConfParam cp = call(env, ACTION_GetMessageCount, new String[] { "username", username, "domain", domain, "foldername", foldername });
		int iRet = RemoteApiUtil.getResultCode(cp);
		if (iRet != 0)
			return iRet < 0 ? -1 : -3;
		return Util.getInt4String(cp.GetParamString("response.property.count").trim());
	}

	public static int getMessageIDList(Env env, String username, String domain, String foldername, int start, int end, ArrayList<String> alRet)
	{
		ConfParam cp = call(env, ACTION_GetMessageIDList, window(username, domain, foldername, start, end));
		int iRet = RemoteApiUtil.getResultCode(cp);
		if (iRet != 0)
			return iRet < 0 ? -1 : -3;
		int iCount = 0;
		// Each msgid element is appended in reply order. alRet is added to, not cleared, and the
		// return value counts only what this call added.
		for (Enumeration en = cp.GetParamVt("response.property.msgid").elements(); en.hasMoreElements();)
		{
			alRet.add(((Param) en.nextElement()).ParamValue);
			iCount++;
		}
		return iCount;
	}

	public static int getRMessageList(Env env, String username, String domain, String foldername, int start, int end, ArrayList<R_Message> alRet)
	{
		return decodeList(call(env, ACTION_GetRMessageList, window(username, domain, foldername, start, end)), alRet);
	}

	/** The unread messages of the folder. */
	public static int getRMessageNewList(Env env, String username, String domain, String foldername, ArrayList<R_Message> alRet)
	{
		return decodeList(call(env, ACTION_GetRMessageNewList, new String[] { "username", username, "domain", domain, "foldername", foldername }), alRet);
	}

	public static R_Message getRMessage(Env env, String username, String domain, String foldername, String msgid)
	{
		ConfParam cp = call(env, ACTION_GetRMessage, msgValues(username, domain, foldername, msgid));
		if (RemoteApiUtil.getResultCode(cp) != 0)
			return null;
		Param p = cp.GetParam("response.property.message");
		if (p == null)
			return null;
		return R_Message.decode(p);
	}

	/** The text of the message body (the plain text part, else the HTML part). */
	public static String getRMessageContent(Env env, String username, String domain, String foldername, String msgid)
	{
		ConfParam cp = call(env, ACTION_GetRMessageContent, msgValues(username, domain, foldername, msgid));
		if (RemoteApiUtil.getResultCode(cp) != 0)
			return null;
		return cp.GetParamString("response.property.content");
	}

	/** The source of the message (RFC 822 bytes). */
	public static byte[] getMessage(Env env, String username, String domain, String foldername, String msgid)
	{
		ConfParam cp = call(env, ACTION_GetMessage, msgValues(username, domain, foldername, msgid));
		if (RemoteApiUtil.getResultCode(cp) != 0)
			return null;
		try
		{
			return Base64.getMimeDecoder().decode(cp.GetParamString("response.property.source"));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Sends a plain text message from username@domain to the addresses in to. */
	public static int sendMessage(Env env, String username, String domain, String to, String subject, String content)
	{
		String[] tos = { to };
		// to is sent as one to element. The message gets normal priority "3" and plain text, with
		// no read receipt, no attachments and one shared copy, and nothing is kept in a folder.
		return ADSendMessage(env, username + "@" + domain, tos, null, null, subject, content, "3", false, false, null, false, SAVETYPE_SEND, null);
	}

	public static int ADSendMessage(Env env, String from, String[] tos, String subject, String content, boolean bHtml, File[] files, boolean bReadReceipt)
	{
		return ADSendMessage(env, from, tos, null, null, subject, content, "3", bHtml, bReadReceipt, files, false, SAVETYPE_SEND, null);
	}

	public static int ADSendMessage(Env env, String from, String[] tos, String subject, String content, boolean bHtml, File[] files, boolean bReadReceipt, int iSaveType, String savefolder)
	{
		return ADSendMessage(env, from, tos, null, null, subject, content, "3", bHtml, bReadReceipt, files, false, iSaveType, savefolder);
	}

	/**
	 * from is the sender address, optionally with a name ("Name" &lt;user@domain&gt;); it must be an
	 * account of the server. priority is the X-Priority value ("1" highest, "3" normal).
	 * bSeparate sends one message to each recipient of tos. iSaveType is one of SAVETYPE_*;
	 * savefolder is the folder of the copy (null: send for a sent copy, draft for a saved one).
	 */
	public static int ADSendMessage(Env env, String from, String[] tos, String[] ccs, String[] bccs, String subject, String content,
		String priority, boolean bHtml, boolean bReadReceipt, File[] files, boolean bSeparate, int iSaveType, String savefolder)
	{
		// add drops null values, so null ccs, bccs, subject, content or savefolder are left out of
		// the request instead of being sent as values.
		ArrayList al = new ArrayList();
		add(al, "from", from);
		addAll(al, "to", tos);
		addAll(al, "cc", ccs);
		addAll(al, "bcc", bccs);
		add(al, "subject", subject);
		add(al, "content", content);
		add(al, "priority", priority);
		add(al, "html", String.valueOf(bHtml));
		add(al, "readreceipt", String.valueOf(bReadReceipt));
		add(al, "separate", String.valueOf(bSeparate));
		add(al, "savetype", String.valueOf(iSaveType));
		add(al, "savefolder", savefolder);
		// Attachments are nested elements, so they are spliced into the encoded text instead of
		// going through the name/value array.
		String strXml = RemoteApiUtil.encodeRequest(m_classname, ACTION_SendMessage, null, (String[]) al.toArray(new String[al.size()]));
		// Attachments: <attachment><name/><data>base64</data></attachment> inside property.
		StringBuffer sbAttach = new StringBuffer();
		// Null entries are skipped. A file that cannot be read aborts the whole call with 3 before
		// any request is sent.
		for (int i = 0; files != null && i < files.length; i++)
		{
			if (files[i] == null)
				continue;
			byte[] bs = null;
			RandomAccessFile raf = null;
			try
			{
				raf = new RandomAccessFile(files[i], "r");
				bs = new byte[(int) raf.length()];
				raf.readFully(bs);
			}
			catch (Exception e)
			{
				return 3;
			}
			finally
			{
				try { if (raf != null) raf.close(); } catch (Exception e) {}
			}
			// Only the file's base name travels, XML-escaped.
			sbAttach.append("<attachment><name>").append(Util.htmlspecialchars(files[i].getName(), false, false)).append("</name>");
			sbAttach.append("<data>").append(Base64.getEncoder().encodeToString(bs)).append("</data></attachment>");
		}
		// Attachments go just before the last </property>, after every other value. This needs the
		// encoded request to contain that tag.
		int iEnd = strXml.lastIndexOf("</property>");
		strXml = strXml.substring(0, iEnd) + sbAttach + strXml.substring(iEnd);
		// The raw result code is returned: 0 ok, -1 no reply, 1 no such sender, 3 fail.
		return RemoteApiUtil.getResultCode(RemoteApiUtil.executeRequest(env, m_classname, ACTION_SendMessage, strXml));
	}

	/**
	 * Folds result codes the same way as the counting calls. Appends one R_Message per message
	 * element to alRet and returns how many were added.
	 */
	private static int decodeList(ConfParam cp, ArrayList<R_Message> alRet)
	{
		int iRet = RemoteApiUtil.getResultCode(cp);
		if (iRet != 0)
			return iRet < 0 ? -1 : -3;
		int iCount = 0;
		for (Enumeration en = cp.GetParamVt("response.property.message").elements(); en.hasMoreElements();)
		{
			alRet.add(R_Message.decode((Param) en.nextElement()));
			iCount++;
		}
		return iCount;
	}

	/**
	 * start and end go as decimal strings, and the server clamps them to the folder size.
	 */
	private static String[] window(String username, String domain, String foldername, int start, int end)
	{
		return new String[] { "username", username, "domain", domain, "foldername", foldername,
			"start", String.valueOf(start), "end", String.valueOf(end) };
	}

	private static String[] msgValues(String username, String domain, String foldername, String msgid)
	{
		return new String[] { "username", username, "domain", domain, "foldername", foldername, "msgid", msgid };
	}

	/**
	 * A null value drops its name too, so the array stays in name/value pairs.
	 */
	private static void add(ArrayList al, String name, String value)
	{
		if (value == null)
			return;
		al.add(name);
		al.add(value);
	}

	/**
	 * Sends one element with the same name per value, e.g. tos {"a@x", "b@x"} gives to, a@x, to,
	 * b@x. A null array adds nothing.
	 */
	private static void addAll(ArrayList al, String name, String[] values)
	{
		for (int i = 0; values != null && i < values.length; i++)
			add(al, name, values[i]);
	}

	private static ConfParam call(Env env, String action, String[] nameValues)
	{
		String strXml = RemoteApiUtil.encodeRequest(m_classname, action, null, nameValues);
		return RemoteApiUtil.executeRequest(env, m_classname, action, strXml);
	}
}
