/*
 * Handles remote message requests on the server. Each handler parses the request XML into a
 * ConfParam and answers null when it cannot be opened. Folder and msgid values must pass
 * R_FolderAdmin_Server.safeName before they reach MessageAdmin. The three list handlers share
 * list() and appendItem(). doSendMessage parses the sender, opens a MailSession for that sender,
 * builds MIME text with build() and hands it to the spool per recipient. For a kept copy it writes
 * the same kind of text to a temp file and files it into a folder; its finally block deletes the
 * temp file and closes the session.
 */
package dorvetix.api.remote.message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Message.RecipientType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.mailindex.IndexItem;
import dorvetix.mime.Message;
import dorvetix.util.ConfParam;
import dorvetix.util.Folder;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.UserAccountAdmin;

/**
 * Server side of R_MessageAdmin: counts, lists and reads the messages of a user's folder and
 * sends messages for a user. Lists are in the folder's listed order (newest first); a window is
 * start (0-based) up to end (excluded).
 */
public class R_MessageAdmin_Server extends R_MessageAdmin
{
	public static String doGetMessageCount(String strXml)
	{
		ConfParam cp = new ConfParam();
		// An OpenString result of 1 means the XML could not be parsed; the handler then returns
		// null instead of a response document.
		if (cp.OpenString(strXml) == 1) return null;
		String folder = cp.GetParamString("request.property.foldername");
		// The folder name is checked before any lookup; a rejected name gives the general fail
		// reply.
		if (!R_FolderAdmin_Server.safeName(folder)) return RemoteAPIServer.getGeneralFail();
		String domain = cp.GetParamString("request.property.domain").toLowerCase();
		String username = cp.GetParamString("request.property.username").toLowerCase();
		// The account is checked first, so a missing user answers notexist instead of whatever
		// getMsgCount gives for an absent path.
		if (!UserAccountAdmin.existUserPath(domain, username)) return R_FolderAdmin_Server.result("notexist");
		int iCount = MessageAdmin.getMsgCount(domain, username, folder);
		return "<response><result>ok</result><property><count>" + iCount + "</count></property></response>";
	}

	public static String doGetMessageIDList(String strXml)
	{
		// The flags are bOnlyNew and bOnlyId: a windowed list of msgid elements only.
		return list(strXml, false, true);
	}

	public static String doGetRMessageList(String strXml)
	{
		return list(strXml, false, false);
	}

	public static String doGetRMessageNewList(String strXml)
	{
		return list(strXml, true, false);
	}

	public static String doGetRMessage(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String folder = cp.GetParamString("request.property.foldername");
		String msgid = cp.GetParamString("request.property.msgid");
		// msgid must pass the same check as the folder, because it is the mail file name that
		// list() and appendItem() report as msgid.
		if (!R_FolderAdmin_Server.safeName(folder) || !R_FolderAdmin_Server.safeName(msgid)) return RemoteAPIServer.getGeneralFail();
		IndexItem ii = MessageAdmin.getMsgIndexItem(cp.GetParamString("request.property.domain").toLowerCase(), cp.GetParamString("request.property.username").toLowerCase(), folder, msgid);
		if (ii == null) return R_FolderAdmin_Server.result("notexist");
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response><result>ok</result><property>");
		appendItem(sbXml, ii);
		sbXml.append("</property></response>");
		return sbXml.toString();
	}

	public static String doGetRMessageContent(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String folder = cp.GetParamString("request.property.foldername");
		String msgid = cp.GetParamString("request.property.msgid");
		if (!R_FolderAdmin_Server.safeName(folder) || !R_FolderAdmin_Server.safeName(msgid)) return RemoteAPIServer.getGeneralFail();
		Message msg = MessageAdmin.getMsgProfile(cp.GetParamString("request.property.domain").toLowerCase(), cp.GetParamString("request.property.username").toLowerCase(), folder, msgid);
		if (msg == null) return R_FolderAdmin_Server.result("notexist");
		String strContent = null;
		try
		{
			// The finally block closes the message opened by getMsgProfile even when extracting
			// the text throws.
			strContent = msg.GetShowMsg_Text(null, 0, false, new StringBuffer());
		}
		finally
		{
			try { msg.Close(); } catch (Exception e) {}
		}
		// The body text is escaped so markup or ampersands in it cannot break the response XML.
		return "<response><result>ok</result><property><content>" + Util.htmlspecialchars(strContent, false, false) + "</content></property></response>";
	}

	public static String doGetMessage(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String folder = cp.GetParamString("request.property.foldername");
		String msgid = cp.GetParamString("request.property.msgid");
		if (!R_FolderAdmin_Server.safeName(folder) || !R_FolderAdmin_Server.safeName(msgid)) return RemoteAPIServer.getGeneralFail();
		byte[] bs = MessageAdmin.getMsgOrg(cp.GetParamString("request.property.domain").toLowerCase(), cp.GetParamString("request.property.username").toLowerCase(), folder, msgid);
		if (bs == null) return R_FolderAdmin_Server.result("notexist");
		// The MIME encoder breaks the base64 into lines; the client decodes with the MIME decoder,
		// which ignores those line breaks.
		return "<response><result>ok</result><property><source>" + Base64.getMimeEncoder().encodeToString(bs) + "</source></property></response>";
	}

	/**
	 * Builds the message and puts it in the spool for each recipient (to, cc, bcc), and/or keeps a
	 * copy in a folder of the sender, who must be an account of this server.
	 */
	public static String doSendMessage(String strXml)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		InternetAddress iaFrom = null;
		try
		{
			// from may carry a display name, as in "Name" <user@domain>; unparsable input gives
			// the general fail reply.
			iaFrom = new InternetAddress(cp.GetParamString("request.property.from"));
		}
		catch (Exception e)
		{
			return RemoteAPIServer.getGeneralFail();
		}
		// Only the bare address is used for the session and the envelope; a null session means the
		// sender is not an account here.
		String sender = iaFrom.getAddress();
		MailSession ms = MailSession.makeSimpleSession(sender);
		if (ms == null) return R_FolderAdmin_Server.result("notexist");
		File fTemp = null;
		try
		{
			String[] tos = values(cp, "to");
			String[] ccs = values(cp, "cc");
			String[] bccs = values(cp, "bcc");
			int iSaveType = Util.getInt4String(cp.GetParamString("request.property.savetype"));
			boolean bSeparate = Util.getBool4String(cp.GetParamString("request.property.separate"));
			String savefolder = cp.GetParamString("request.property.savefolder");
			// With no savefolder, save-only defaults to the draft folder and every other type to
			// the sent folder.
			if (savefolder.equals(""))
				savefolder = iSaveType == SAVETYPE_SAVE ? Folder.DRAFT : Folder.SEND;
			if (!R_FolderAdmin_Server.safeName(savefolder)) return RemoteAPIServer.getGeneralFail();
			// Sending needs at least one recipient in to, cc or bcc; save-only may have none.
			if (iSaveType != SAVETYPE_SAVE && tos.length + ccs.length + bccs.length == 0) return RemoteAPIServer.getGeneralFail();

			if (iSaveType != SAVETYPE_SAVE)
			{
				if (bSeparate)
				{
					// Each recipient gets a message built with only that address as To and no Cc.
					// With to {a}, cc {b} and bcc {c}, three messages are built, each showing one
					// To.
					String[][] rcpts = { tos, ccs, bccs };
					for (int k = 0; k < rcpts.length; k++)
						for (int i = 0; i < rcpts[k].length; i++)
						{
							String strMail = build(cp, iaFrom, new String[] { rcpts[k][i] }, new String[0]);
							// The envelope recipient is the bare address parsed from the entry;
							// the text is passed as ISO-8859-1 because build() stores one byte per
							// char.
							MessageAdmin.sendOrginalMail(sender, new InternetAddress(rcpts[k][i]).getAddress(), strMail, "ISO-8859-1");
						}
				}
				else
				{
					// A single message is built with To and Cc headers; bcc addresses never appear
					// in headers, only in the delivery loop below.
					String strMail = build(cp, iaFrom, tos, ccs);
					String[][] rcpts = { tos, ccs, bccs };
					for (int k = 0; k < rcpts.length; k++)
						for (int i = 0; i < rcpts[k].length; i++)
							MessageAdmin.sendOrginalMail(sender, new InternetAddress(rcpts[k][i]).getAddress(), strMail, "ISO-8859-1");
				}
				// The log entry is written only after every recipient was handed to the spool.
				MailMain.s_ApiLog.log("0", 4, 2010, sender + " send mail by api");
			}
			if (iSaveType == SAVETYPE_SENDSAVE || iSaveType == SAVETYPE_SAVE)
			{
				// The copy is built again, so it carries To and Cc but no Bcc, and its own sent
				// date.
				String strMail = build(cp, iaFrom, tos, ccs);
				// The id is the current time in milliseconds, a number from Util.getSNO and ".wm";
				// it serves as both the temp file name and the stored message id.
				String msgid = new Date().getTime() + "." + Util.getSNO() + ".wm";
				fTemp = new File(MailMain.s_config.getTempPath() + SysConts.FILE_SEPARATOR + msgid);
				RandomAccessFile raf = new RandomAccessFile(fTemp, "rw");
				try
				{
					// Encoding as ISO-8859-1 turns each char back into the exact byte that writeTo
					// produced.
					raf.write(strMail.getBytes("ISO-8859-1"));
				}
				finally
				{
					raf.close();
				}
				// Any nonzero result from writeMailFile is reported as moresize.
				if (MessageAdmin.writeMailFile(ms.userinfo, fTemp.getPath(), msgid, savefolder) != 0)
					return R_FolderAdmin_Server.result("moresize");
			}
			return RemoteAPIServer.getGeneralOk();
		}
		catch (Exception e)
		{
			// Any exception, including a bad recipient address, is logged and gives the general
			// fail reply; copies already handed to the spool stay sent.
			MailMain.s_ApiLog.log("0", 1, 2010, "api send mail failed: " + e);
			return RemoteAPIServer.getGeneralFail();
		}
		finally
		{
			// The temp file is removed whether the save succeeded or failed.
			if (fTemp != null)
				fTemp.delete();
			R_FolderAdmin_Server.close(ms);
		}
	}

	/** The RFC 822 text (bytes as ISO-8859-1 chars) of the message described by the request. */
	private static String build(ConfParam cp, InternetAddress iaFrom, String[] tos, String[] ccs) throws Exception
	{
		// The mail session exists only to build the message; nothing is sent through it.
		MimeMessage mm = new MimeMessage(javax.mail.Session.getInstance(new Properties()));
		mm.setFrom(iaFrom);
		for (int i = 0; i < tos.length; i++)
			mm.addRecipient(RecipientType.TO, new InternetAddress(tos[i]));
		for (int i = 0; i < ccs.length; i++)
			mm.addRecipient(RecipientType.CC, new InternetAddress(ccs[i]));
		mm.setSubject(cp.GetParamString("request.property.subject"), "utf-8");
		mm.setSentDate(new Date());
		String priority = cp.GetParamString("request.property.priority");
		// X-Priority is set only when the request carries a value; the client sends "3" unless
		// told otherwise.
		if (!priority.equals(""))
			mm.setHeader("X-Priority", priority);
		if (Util.getBool4String(cp.GetParamString("request.property.readreceipt")))
			mm.setHeader("Disposition-Notification-To", iaFrom.getAddress());
		String subtype = Util.getBool4String(cp.GetParamString("request.property.html")) ? "html" : "plain";
		String content = cp.GetParamString("request.property.content");
		Vector vAttach = cp.GetParamVt("request.property.attachment");
		// Without attachments the body is a single text part; with them the text part comes first,
		// then the attachments in request order.
		if (vAttach.size() == 0)
		{
			mm.setText(content, "utf-8", subtype);
		}
		else
		{
			MimeMultipart mp = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(content, "utf-8", subtype);
			mp.addBodyPart(text);
			for (int i = 0; i < vAttach.size(); i++)
			{
				Param p = (Param) vAttach.get(i);
				// A missing data element yields an empty attachment; the client's plain base64 is
				// accepted by the MIME decoder.
				byte[] bs = Base64.getMimeDecoder().decode(Util.nullToEmpty(p.getSubParamString("data")));
				MimeBodyPart att = new MimeBodyPart();
				att.setDataHandler(new DataHandler(new ByteArrayDataSource(bs, "application/octet-stream")));
				// The file name is wrapped as a UTF-8 B-encoded word when it needs encoding, so
				// non-ASCII names survive in the header.
				att.setFileName(MimeUtility.encodeText(Util.nullToEmpty(p.getSubParamString("name")), "utf-8", "B"));
				mp.addBodyPart(att);
			}
			mm.setContent(mp);
		}
		// saveChanges fills in the derived headers, such as Content-Type, before the message is
		// written out.
		mm.saveChanges();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mm.writeTo(baos);
		// ISO-8859-1 maps every byte to one char, so the callers can turn the string back into the
		// same bytes.
		return new String(baos.toByteArray(), "ISO-8859-1");
	}

	private static String list(String strXml, boolean bOnlyNew, boolean bOnlyId)
	{
		ConfParam cp = new ConfParam();
		if (cp.OpenString(strXml) == 1) return null;
		String domain = cp.GetParamString("request.property.domain").toLowerCase();
		String username = cp.GetParamString("request.property.username").toLowerCase();
		String folder = cp.GetParamString("request.property.foldername");
		if (!R_FolderAdmin_Server.safeName(folder)) return RemoteAPIServer.getGeneralFail();
		ArrayList al = MessageAdmin.getMsgList(domain, username, folder, -1, -1, 0, true);
		// A null list from getMsgList is reported as notexist.
		if (al == null) return R_FolderAdmin_Server.result("notexist");
		int iStart = 0;
		int iEnd = al.size();
		// The unread list ignores start and end and scans the whole folder.
		if (!bOnlyNew)
		{
			// The window is clamped. With 25 messages, start 20 and end 30 give items 20 to 24;
			// when end is not above start, the reply is an empty ok list.
			iStart = Math.max(0, Util.getInt4String(cp.GetParamString("request.property.start")));
			iEnd = Math.min(al.size(), Util.getInt4String(cp.GetParamString("request.property.end")));
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response><result>ok</result><property>");
		for (int i = iStart; i < iEnd; i++)
		{
			IndexItem ii = (IndexItem) al.get(i);
			// Only items whose m_iMailFlag is 0 are returned as new; any other flag value is
			// skipped.
			if (bOnlyNew && ii.m_iMailFlag != 0)
				continue;
			if (bOnlyId)
				sbXml.append("<msgid>").append(Util.htmlspecialchars(ii.m_sMailFileName, false, false)).append("</msgid>");
			else
				appendItem(sbXml, ii);
		}
		sbXml.append("</property></response>");
		return sbXml.toString();
	}

	private static void appendItem(StringBuffer sbXml, IndexItem ii)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sbXml.append("<message>");
		sbXml.append("<msgid>").append(Util.htmlspecialchars(ii.m_sMailFileName, false, false)).append("</msgid>");
		sbXml.append("<from>").append(Util.htmlspecialchars(ii.m_sFrom, false, false)).append("</from>");
		sbXml.append("<to>").append(Util.htmlspecialchars(ii.m_sTo, false, false)).append("</to>");
		sbXml.append("<subject>").append(Util.htmlspecialchars(ii.m_sSubject, false, false)).append("</subject>");
		// A null message date is sent as an empty string, which the client keeps as its empty
		// Date.
		sbXml.append("<date>").append(ii.m_dMessageDate == null ? "" : sdf.format(ii.m_dMessageDate)).append("</date>");
		// The size is written as a bare number, which the client parses with Long.parseLong after
		// trimming.
		sbXml.append("<size>").append(ii.m_lSize).append("</size>");
		sbXml.append("</message>");
	}

	private static String[] values(ConfParam cp, String name)
	{
		// Each repeated element is collected in request order; when none are present, the array is
		// empty, so the length checks in doSendMessage never meet null.
		Vector v = cp.GetParamVt("request.property." + name);
		String[] strs = new String[v.size()];
		for (int i = 0; i < strs.length; i++)
			strs[i] = ((Param) v.get(i)).ParamValue;
		return strs;
	}
}
