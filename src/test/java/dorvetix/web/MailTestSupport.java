package dorvetix.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.mime.Message;
import dorvetix.test.WebAppTestSupport;

/** Mail delivered into a user's maildir as the delivery code writes it, and a few lookups. */
public abstract class MailTestSupport extends WebAppTestSupport {

	/** Waits for MailMain's start thread (it opens the spam box, trace and search stores after the web app is up). */
	@org.junit.BeforeClass
	public static void awaitStartThread() throws Exception {
		// A request with no session is enough to start MailMain.
		ajax("isLogin"); // MailMain starts on its first request
		// Waits up to 60 s for each start thread. A thread that has already ended returns at once,
		// and if none is found there is no wait.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals("dorvetix.start.StartThread"))
				t.join(60000);
	}

	/** Delivers as the transfer agent does: the message file (see writeMail), then its addmail notice (AddMail). */
	protected static File deliver(String user, String folder, String msgid, String mime) throws IOException {
		// The file is written before the notice, so the notice never names a message that is not
		// yet on disk.
		File f = writeMail(user, folder, msgid, mime);
		dorvetix.tcpserver.command.AddMail.addMail(user + "@example.com\t" + folder + "\t" + msgid);
		return f;
	}

	/** Writes the message as Maildir/&lt;folder&gt;/&lt;msgid&gt; (unread, with the maildir prefix of Message.writeMaildirHeader). */
	protected static File writeMail(String user, String folder, String msgid, String mime) throws IOException {
		// The folder directory must already exist. FileOutputStream does not create parent
		// directories and throws FileNotFoundException.
		File f = new File(home, "accounts/example.com/" + user + "/Maildir/" + folder + "/" + msgid);
		try (OutputStream out = new FileOutputStream(f)) {
			// Only the first byte carries a flag; the other four stay zero.
			out.write(new byte[] { Message.FLAG_UNREAD, 0, 0, 0, 0 });
			out.write("\r\nR\r\n-----\r\n--------\r\n.\r\n".getBytes("ISO-8859-1"));
			// The input must use bare \n line ends; a \r\n already present would become \r\r\n.
			// ISO-8859-1 writes each char as one byte, so the text must stay ASCII or Latin-1.
			out.write(mime.replace("\n", "\r\n").getBytes("ISO-8859-1"));
		}
		return f;
	}

	/** A plain message, one in GB2312 and one with an attachment, delivered to the user's Inbox as m1, m2, m3. */
	protected static void deliverSamples(String user) throws IOException {
		// The dates rise from m1 to m3, so sorting by date gives a fixed order.
		deliver(user, "new", "m1", "From: Bob <bob@example.com>\nTo: " + user + "@example.com\nSubject: Plain hello\n"
				+ "Date: Mon, 7 Dec 2026 10:00:00 +0000\nContent-Type: text/plain; charset=us-ascii\n\nHello plain body\n");
		// The GB2312 text is carried as encoded words and a base64 body, so the file itself stays
		// ASCII.
		deliver(user, "new", "m2", "From: =?GB2312?B?1cXI/Q==?= <zhang@example.com>\nTo: " + user + "@example.com\n"
				+ "Subject: =?GB2312?B?xOO6ww==?=\nDate: Tue, 8 Dec 2026 10:00:00 +0000\n"
				+ "Content-Type: text/plain; charset=GB2312\nContent-Transfer-Encoding: base64\n\n1tDOxMTayN0=\n");
		// multipart/mixed with boundary XX: a plain text part, then notes.txt as a base64
		// attachment.
		deliver(user, "new", "m3", "From: carol@example.com\nTo: " + user + "@example.com\nSubject: With attachment\n"
				+ "Date: Wed, 9 Dec 2026 10:00:00 +0000\nMIME-Version: 1.0\n"
				+ "Content-Type: multipart/mixed; boundary=\"XX\"\n\n--XX\nContent-Type: text/plain\n\nSee the file\n"
				+ "--XX\nContent-Type: text/plain; name=\"notes.txt\"\nContent-Disposition: attachment; filename=\"notes.txt\"\n"
				+ "Content-Transfer-Encoding: base64\n\nYXR0YWNoZWQgdGV4dA==\n--XX--\n");
	}

	/** The files below dir (recursively) whose content contains the text. */
	protected static java.util.List<File> filesWith(File dir, String text) throws IOException {
		// A missing directory, or a path that is not a directory, gives null from listFiles and so
		// an empty list.
		java.util.List<File> l = new java.util.ArrayList<File>();
		File[] fs = dir.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			if (fs[i].isDirectory())
				l.addAll(filesWith(fs[i], text));
			else if (new String(java.nio.file.Files.readAllBytes(fs[i].toPath()), "ISO-8859-1").contains(text))
				l.add(fs[i]);
		}
		return l;
	}

	/** The decoded text/html part (base64) of a message the web side wrote. */
	protected static String htmlPart(File f) throws IOException {
		String mail = new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1");
		// The greedy leading .* picks the last text/html part. The header must have ";" after
		// text/html, and the base64 block runs from the blank line after it to the next blank
		// line.
		String b64 = mail.replaceAll("(?s).*Content-Type: text/html;.*?\r\n\r\n([A-Za-z0-9+/=\r\n]+?)\r\n\r\n.*", "$1");
		// The MIME decoder skips the CRLFs between base64 lines.
		return new String(java.util.Base64.getMimeDecoder().decode(b64), "UTF-8");
	}

	/**
	 * Returns the first element whose value under key equals value, or null if none does. Elements
	 * without the key are skipped. value must not be null, and types must match: the String "1"
	 * does not equal the Integer 1.
	 */
	protected static JSONObject find(JSONArray ja, String key, Object value) {
		for (int i = 0; i < ja.length(); i++)
			if (value.equals(ja.getJSONObject(i).opt(key)))
				return ja.getJSONObject(i);
		return null;
	}
}
