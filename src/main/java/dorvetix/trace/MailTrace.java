package dorvetix.trace;

import java.io.File;

import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoTrace;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * Writes the trace of a sent mail: what the recipients did with it. One line per event in the
 * sender's trace/trace.log: type TAB message-id TAB time (epoch s) TAB from TAB to TAB subject.
 * MakeTraceDB moves these lines into the sender's trace database. With the DaldaZo index store
 * the event goes to its server instead.
 */
public class MailTrace {
	public static final int SEND = 1;
	public static final int SENDSUSSES = 2;
	public static final int SENDFAIL = 3;
	public static final int READ = 4;
	public static final int REPLY = 5;
	public static final int FORWARD = 6;
	public static final int DELETE = 7;
	public static final int POP3 = 8;

	/**
	 * @param domain, uid the sender, whose trace gets the event
	 */
	public static void traceMsg(String domain, String uid, int iType, String messageID, String from, String to,
			String subject) {
		// Without a message-id the event could not be tied to its mail, so nothing is recorded.
		if (messageID == null || messageID.trim().equals(""))
			return;
		try {
			// With the DaldaZo store nothing is written to the local trace.log.
			if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
				DaldaZoTrace.addtrace(uid, domain, iType, messageID, from, to, subject);
				return;
			}
			String strTracePath = UserAccount.getSuitUserPath(uid, domain) + SysConts.FILE_SEPARATOR + "trace";
			File f = new File(strTracePath);
			if (!f.exists())
				f.mkdirs();
			StringBuffer sb = new StringBuffer();
			// The time is in epoch seconds: 1234567 ms gives 1234. clean keeps tabs and line
			// breaks inside a field from splitting the record.
			sb.append(iType).append('\t').append(clean(messageID)).append('\t')
					.append(System.currentTimeMillis() / 1000L).append('\t').append(clean(from)).append('\t')
					.append(clean(to)).append('\t').append(clean(subject)).append("\r\n");
			Util.lockWrite(strTracePath + SysConts.FILE_SEPARATOR + "trace.log",
					sb.toString().getBytes(SysConts.New_FileCharSet), true);
		} catch (Exception e) {
			// Failures are only printed. A lost trace event never reaches the caller as an error.
			e.printStackTrace();
		}
	}

	/**
	 * null becomes "". Tab, CR and LF each become a space, so "a\tb" is written as "a b".
	 */
	private static String clean(String s) {
		if (s == null)
			return "";
		return s.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ');
	}
}
