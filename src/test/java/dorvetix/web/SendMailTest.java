/*
 * Tests that drive the composer's ajax actions and check the files each one leaves behind: spool
 * files under spool/local, copies in the Maildir's send and draft folders, the sometime folder,
 * and the lists that getmaillist and showmsg return. The session id and Maildir path are set once,
 * before any test, and every test shares them, so spool files and drafts from one test stay
 * visible to the others. Each test therefore picks out its own files by a subject that no other
 * test uses. send and sendTo build the common form fields and one attached file.
 */
package dorvetix.web;

import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sending, drafts, sending later, preview and resend from alice's composer (ajax), through MailMain. */
public class SendMailTest extends MailTestSupport {
	/**
	 * Shared by every test in the class; it is set once in signIn, so any test that signs this
	 * account out would break the others.
	 */
	static String sid;
	static File maildir;

	@BeforeClass
	public static void signIn() throws Exception {
		sid = login("alice", "alice-secret", "example.com");
		maildir = new File(home, "accounts/example.com/alice/Maildir");
	}

	/**
	 * Always sends to the one fixed recipient; type picks the composer action (sendmail,
	 * savedraft, autosavedraft, sendsometime or preview).
	 */
	private static JSONObject send(String type, String subject, String... more) throws Exception {
		return sendTo("bob@example.com", type, subject, more);
	}

	/**
	 * Extra fields follow the eight base entries as name, value pairs, so more needs an even
	 * length. Example: more = {"sendsingle", "true"} gives an array of 10. Every request carries
	 * the file1 attachment plan.txt and savesend=true.
	 */
	private static JSONObject sendTo(String to, String type, String subject, String... more) throws Exception {
		String[] f = new String[8 + more.length];
		String[] base = { "to", to, "subject", subject, "htmlbody", "<p>Body of " + subject + "</p>", "savesend", "true" };
		System.arraycopy(base, 0, f, 0, 8);
		System.arraycopy(more, 0, f, 8, more.length);
		// The action and session id go in the query string; the fields and the file go in the
		// multipart body, and the answer is parsed as JSON.
		return new JSONObject(multipart("intertype=ajax&type=" + type + "&sessionid=" + sid, "file1", "plan.txt",
				"the plan".getBytes("UTF-8"), f));
	}

	@Test
	public void sendWithAttachmentToSpoolAndSent() throws Exception {
		JSONObject jo = send("sendmail", "Plan for Monday");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// The spool file is found by its Subject header, so exactly one match means one message
		// was queued for the single recipient.
		List<File> spooled = filesWith(new File(home, "spool/local"), "Subject: Plan for Monday");
		assertEquals(1, spooled.size());
		// ISO-8859-1 maps each byte to one char, so the envelope lines and the base64 text can be
		// compared as plain strings.
		String s = new String(java.nio.file.Files.readAllBytes(spooled.get(0).toPath()), "ISO-8859-1");
		assertTrue(s, s.startsWith("MAIL FROM: <alice@example.com>\r\nRCPT TO: <bob@example.com>\r\n"));
		assertTrue(s.contains("filename=\"plan.txt\""));
		assertTrue(s.contains("dGhlIHBsYW4=")); // "the plan"
		assertTrue(htmlPart(spooled.get(0)).contains("Body of Plan for Monday"));
		List<File> sent = filesWith(new File(maildir, "send"), "Subject: Plan for Monday");
		assertEquals(1, sent.size());
		// The spool file and the Sent copy share one file name, and that name is the msgid that
		// getmaillist and resend use below.
		assertEquals(spooled.get(0).getName(), sent.get(0).getName());
		JSONObject l = ajax("getmaillist", "sessionid", sid, "mbtype", "send");
		assertEquals("Plan for Monday", find(l.getJSONArray("maillist"), "msgid", sent.get(0).getName()).getString("subject"));

		// resend the copy in Sent: a second spool file
		jo = ajax("resend", "sessionid", sid, "mbtype", "send", "msgid", sent.get(0).getName());
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// The count includes the first spool file, which is still there, so the resend added
		// exactly one.
		assertEquals(2, filesWith(new File(home, "spool/local"), "Subject: Plan for Monday").size());
	}

	@Test
	public void sendSinglyToEachRecipient() throws Exception {
		// group sending: one mail for each recipient
		JSONObject jo = sendTo("bob@example.com; carol@other.example", "sendmail", "One each", "sendsingle", "true");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		List<File> spooled = filesWith(new File(home, "spool/local"), "Subject: One each");
		assertEquals(2, spooled.size());
		java.util.Set<String> rcpts = new java.util.TreeSet<String>();
		for (File f : spooled)
			rcpts.add(new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1").split("\r\n")[1]);
		assertEquals("[RCPT TO: <bob@example.com>, RCPT TO: <carol@other.example>]", rcpts.toString());
	}

	@Test
	public void draftsSendLaterAndPreview() throws Exception {
		assertTrue(send("savedraft", "Draft one").getBoolean("success"));
		assertEquals(1, filesWith(new File(maildir, "draft"), "Subject: Draft one").size());
		// auto-save: saved again under its msgid it replaces itself; the mail sent at last takes it away
		String auto = send("autosavedraft", "Draft two").getString("msgid");
		assertTrue(new File(maildir, "draft/" + auto).isFile());
		send("autosavedraft", "Draft two v2", "msgid", auto);
		List<File> drafts = filesWith(new File(maildir, "draft"), "Subject: Draft two");
		// "Subject: Draft two" also matches the v2 subject, so a single match shows that the first
		// version was replaced.
		assertEquals(1, drafts.size());
		assertTrue(filesWith(new File(maildir, "draft"), "Subject: Draft two v2").size() == 1);
		// No draft action may put anything into the spool.
		assertTrue(filesWith(new File(home, "spool/local"), "Subject: Draft").isEmpty());
		String last = drafts.get(0).getName();
		assertTrue(send("sendmail", "Draft two final").getBoolean("success"));
		// After the final send the auto-saved draft file is gone, while the draft saved with
		// savedraft stays.
		assertFalse(new File(maildir, "draft/" + last).exists());
		assertEquals(1, filesWith(new File(maildir, "draft"), "Subject: Draft one").size());

		// With sendsometime and the year, month, datex, hour and minute fields, the mail goes to
		// the account's sometime folder rather than the spool.
		JSONObject jo = send("sendsometime", "Later", "year", "2030", "month", "5", "datex", "6", "hour", "7", "minute", "8");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		List<File> later = filesWith(new File(home, "accounts/example.com/alice/sometime"), "Subject: Later");
		assertEquals(1, later.size());
		assertTrue(filesWith(new File(home, "spool/local"), "Subject: Later").isEmpty());
		JSONObject l = ajax("getmaillist", "sessionid", sid, "mbtype", "sometime");
		assertEquals(later.get(0).getName(), l.getJSONArray("maillist").getJSONObject(0).getString("msgid"));

		jo = send("preview", "Look first");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// The regex keeps the text between "&msgid=" and the next "&", so it only works if msgid
		// is not the last parameter of the url.
		String msgid = jo.getString("url").replaceAll(".*&msgid=([^&]*)&.*", "$1");
		JSONObject m = ajax("showmsg", "sessionid", sid, "mbtype", "tmp", "msgid", msgid).getJSONObject("message");
		// The preview's subject comes back HTML-escaped, with &nbsp; in place of the space.
		assertEquals("Look&nbsp;first", m.getString("subject"));
		assertEquals("plan.txt", m.getJSONArray("attach").getJSONObject(0).getString("FileName"));
		assertTrue(filesWith(new File(home, "spool/local"), "Subject: Look first").isEmpty());
	}

	@Test
	public void sendWithAPublicNetdiskFile() throws Exception {
		// The file is uploaded to the root of the public netdisk; its id is then taken from the
		// first entry of the listing.
		multipart("intertype=ajax&type=file_upload&netdisktype=public&sessionid=" + sid, "file1", "rules.txt",
				"house rules".getBytes("UTF-8"), "curpath", "/");
		String id = ajax("getfilelist", "sessionid", sid, "curpath", "/", "netdisktype", "public").getJSONArray("files")
				.getJSONObject(0).getString("id");
		// netdisk_num says how many netdisk_idN / netdisk_nameN pairs follow, counting from 0; the
		// id is given with the "public/" prefix.
		JSONObject jo = send("sendmail", "House rules", "netdisk_num", "1", "netdisk_id0", "public/" + id, "netdisk_name0", "rules.txt");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		List<File> spooled = filesWith(new File(home, "spool/local"), "Subject: House rules");
		assertEquals(1, spooled.size());
		String s = new String(java.nio.file.Files.readAllBytes(spooled.get(0).toPath()), "ISO-8859-1");
		assertTrue(s, s.contains("filename=\"plan.txt\"") && s.contains("filename=\"rules.txt\""));
	}

	@Test
	public void domainSendRateCountsTheRecipientsOfTheFirstSend() throws Exception {
		// a domain of its own, so alice's sends are not limited
		String admin = login("postmaster", "admin-secret", "root");
		// The new domain gets the setting sendmail_freq 3/3600, and a first send to four
		// recipients must be refused with info.morefreq, so each recipient counts toward the
		// limit, not each send.
		assertTrue(ajax("addDomain", "sessionid", admin, "name", "rate.org", "users", "5", "sendmail_freq", "3/3600").getBoolean("success"));
		JSONObject jo = ajax("addUser", "sessionid", admin, "username", "fred", "domain", "rate.org", "password", "Fred-pw12");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		String fsid = login("fred", "Fred-pw12", "rate.org");
		jo = new JSONObject(multipart("intertype=ajax&type=sendmail&sessionid=" + fsid, "file1", "plan.txt",
				"the plan".getBytes("UTF-8"), "to", "a@other.example; b@other.example; c@other.example; d@other.example",
				"subject", "Four at once", "htmlbody", "<p>hi</p>", "savesend", "true"));
		assertEquals(jo.toString(), "info.morefreq", jo.optString("infokey"));
		// Once refused, nothing of the mail reaches the spool.
		assertTrue(filesWith(new File(home, "spool/local"), "Subject: Four at once").isEmpty());
	}
}
