package dorvetix.util;

import java.util.Date;

/**
 * Builds the read receipt (disposition notification) that is sent back when a mail asking for
 * one is read. The texts come from the language resources and hold placeholders:
 * subject: $subject; content: $rcpt (who read it), $sendtime (when the mail was received)
 * and $readtime. A template without a placeholder gets the values appended.
 */
public class NotificationUtil
{
	/** The receipt subject for the subject of the mail read. */
	public static String formatSubject(String strSubject, String strTemplate)
	{
		if (strTemplate == null || strTemplate.length() == 0)
			return strSubject;
		// Every "$subject" is replaced; a template without it is used as a prefix.
		if (strTemplate.indexOf("$subject") >= 0)
			return Util.replace(strTemplate, "$subject", strSubject);
		return strTemplate + strSubject;
	}

	/** The receipt text: who read the mail, when it was received and when it was read. */
	public static String formatContent(String strRcpt, Date dSend, Date dRead, String strTemplate)
	{
		// A missing date becomes an empty string, not "null".
		String strSend = dSend == null ? "" : Util.getString4DateTime(dSend);
		String strRead = dRead == null ? "" : Util.getString4DateTime(dRead);
		if (strTemplate == null)
			strTemplate = "";
		// Values are appended on their own lines only when none of the three placeholders appears.
		// If any one appears, only the placeholders present are filled in.
		if (strTemplate.indexOf("$rcpt") < 0 && strTemplate.indexOf("$sendtime") < 0
				&& strTemplate.indexOf("$readtime") < 0)
			return strTemplate + "\r\n" + strRcpt + "\r\n" + strSend + "\r\n" + strRead + "\r\n";
		String str = Util.replace(strTemplate, "$rcpt", strRcpt);
		str = Util.replace(str, "$sendtime", strSend);
		str = Util.replace(str, "$readtime", strRead);
		return str;
	}
}
