/*
 * Tests of the postmaster's spam and virus boxes and of a user's spam report. quarantine writes a
 * mail file straight into a box folder of postmaster@root and then sends an addmail notice for it,
 * as the transfer agent would. The tests then list, delete and pass these mails through ajax or
 * mailmain calls. They check the spool files and the system white list that result. The admin
 * session is opened once and shared by all tests.
 */
package dorvetix.web;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.mime.Message;
import dorvetix.tcpserver.command.AddMail;

/** The system spam and virus boxes, and a user's spam report, through MailMain. */
public class SpamVirusTest extends MailTestSupport {
	static String admin;

	@BeforeClass
	public static void signIn() throws Exception {
		admin = login("postmaster", "admin-secret", "root");
	}

	/** A mail the transfer agent put into a box of postmaster@root (spambox, virusbox), with its addmail notice. */
	private static void quarantine(String box, String msgid, String subject) throws Exception {
		quarantine(box, msgid, subject, "");
	}

	private static void quarantine(String box, String msgid, String subject, String headers) throws Exception {
		File dir = new File(home, "accounts/root/postmaster/" + box);
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, msgid))) {
			// The file starts with the unread flag byte and four zero bytes, then fixed header
			// lines, then the mail. The mail's Subject and X-TM-Spam-Score are what the box list
			// reads back.
			out.write(new byte[] { Message.FLAG_UNREAD, 0, 0, 0, 0 });
			// Extra headers go just before the blank line that starts the body; ISO-8859-1 writes
			// each char as one byte.
			out.write(("\r\nR\r\n-----\r\n--------\r\n.\r\nFrom: promo@bad.example\r\nTo: alice@example.com\r\nSubject: " + subject
					+ "\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\nX-TM-Spam-Score: 9.5\r\n" + headers + "\r\nBuy now\r\n")
					.getBytes("ISO-8859-1"));
		}
		// The notice is tab-separated: account, box, then msgid.
		AddMail.addMail("postmaster@root\t" + box + "\t" + msgid);
	}

	@Test
	public void spamAndVirusBoxes() throws Exception {
		quarantine("spambox", "s1", "Cheap pills");
		JSONObject jo = ajax("spamboxlist", "sessionid", admin);

		JSONObject s1 = find(jo.getJSONArray("items"), "msgid", "s1");
		assertEquals(jo.toString(), "Cheap pills", s1.getString("subject"));
		assertEquals("9.5", s1.getString("score"));
		assertEquals("alice@example.com", s1.getString("to"));

		// the boxes hold every user's mail: not for a user
		String alice = login("alice", "alice-secret", "example.com");
		// The boxes are only for the admin: both lists answer a user's session with info.noright.
		assertEquals("info.noright", ajax("spamboxlist", "sessionid", alice).getString("infokey"));
		assertEquals("info.noright", ajax("virusBoxList", "sessionid", alice).getString("infokey"));

		quarantine("virusbox", "v1", "Invoice attached");
		jo = ajax("virusBoxList", "sessionid", admin);
		assertEquals("Invoice attached", jo.getJSONArray("items").getJSONObject(0).getString("subject"));

		// subtype del with delid removes the file, and the list returned with it no longer holds
		// that msgid.
		jo = ajax("spamboxlist", "sessionid", admin, "mbtype", "spambox", "subtype", "del", "delid", "s1");
		assertNull(find(jo.getJSONArray("items"), "msgid", "s1"));
		assertFalse(new File(home, "accounts/root/postmaster/spambox/s1").exists());
	}

	@Test
	public void passSpamFromTheAbstractLink() throws Exception {
		// These extra headers carry the envelope details that the passspam case uses.
		quarantine("spambox", "s2", "Not spam really", "X-TM: 10.0.0.9;bad.example;127.0.0.1;example.com;promo@bad.example;"
				+ "alice@example.com;smtp\r\nX-tm-spam-orgto: alice@example.com\r\n");
		// the link in the spam abstract mail: no session
		mailmain("type", "passspam", "msgid", "s2", "receiveaccount", "alice@example.com");
		// The passed mail is queued with a SEND TYPE: PASSSPAM line, from the original sender to
		// the account.
		List<File> passed = filesWith(new File(home, "spool/local"), "SEND TYPE: PASSSPAM");
		assertEquals(1, passed.size());
		String s = new String(Files.readAllBytes(passed.get(0).toPath()), "ISO-8859-1");
		assertTrue(s, s.contains("MAIL FROM: <promo@bad.example>\r\nRCPT TO: <alice@example.com>\r\n"));
		assertTrue(s, s.contains("Subject: Not spam really"));
		// the sender goes on the system white list
		JSONArray white = ajax("listBWAddress", "sessionid", admin, "listtype", "whitelist", "bwtype", "system").getJSONArray("bwlist");
		assertNotNull(find(white, "value", "promo@bad.example"));
	}

	@Test
	public void userReportsSpam() throws Exception {
		deliver("alice", "new", "r1", "From: promo@bad.example\nTo: alice@example.com\nSubject: Win a prize\n\nClick\n");
		String sid = login("alice", "alice-secret", "example.com");
		// reportspam moves the mail from new to the spam folder and queues a report.
		assertTrue(ajax("reportspam", "sessionid", sid, "mbtype", "new", "msgid", "r1").getBoolean("success"));
		File maildir = new File(home, "accounts/example.com/alice/Maildir");
		assertFalse(new File(maildir, "new/r1").exists());
		assertTrue(new File(maildir, "spam/r1").isFile());
		// This marker has no space after the colon, unlike PASSSPAM, so the search string must
		// match it exactly.
		java.util.List<File> reports = filesWith(new File(home, "spool/local"), "SEND TYPE:REPORTSPAM");
		assertEquals(1, reports.size());
		String s = new String(java.nio.file.Files.readAllBytes(reports.get(0).toPath()), "ISO-8859-1");
		assertTrue(s, s.contains("MAIL FROM: <alice@example.com>"));
		assertTrue(s.contains("Subject: Win a prize"));
	}
}
