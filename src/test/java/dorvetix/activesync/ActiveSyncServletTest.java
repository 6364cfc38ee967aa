/*
 * Drives the ActiveSync endpoint of a running web app over HTTP, the way a phone does. eas encodes
 * an XML command as WBXML, posts it with basic auth and the protocol headers, and decodes the
 * reply; lastStatus keeps the HTTP code. startApp must run first: it signs in once, waits for the
 * start thread and starts the log server that holds sync state. The tests cover sign-in, settings,
 * folder lists, mail and contact sync in both directions, sending mail and address search. Results
 * are checked in the replies, in the mail home's files and in the state database.
 */
package dorvetix.activesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import dorvetix.activesync.activesyncDB.ActiveSyncLogManager;
import dorvetix.activesync.pojo.SyncCollection;
import dorvetix.activesync.utils.DOMUtils;
import dorvetix.activesync.wbxml.WBXMLTools;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mime.Message;
import dorvetix.test.WebAppTestSupport;
import dorvetix.web.UserInfo;

/** The ActiveSync servlet as a phone uses it: HTTP POST with basic auth of alice and WBXML bodies. */
public class ActiveSyncServletTest extends WebAppTestSupport {
	/**
	 * Set by every eas call and read right after it, since eas returns only the decoded body.
	 */
	static int lastStatus;

	@BeforeClass
	public static void startApp() throws Exception {
		login("alice", "alice-secret", "example.com");// MailMain's first request sets the web app up
		// Waits up to a minute for each StartThread; join returns at once if that thread has
		// already ended.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals("dorvetix.start.StartThread"))
				t.join(60000);// it opens the DB and the log client
		// The sync keys that stateKey reads back later are held through this server.
		ixletec.logserver.AloneServer.main(new String[] { "-", "-", home.getAbsolutePath() + "/" });// as the README starts it
	}

	/** POSTs one command as a phone does; the answer decoded from WBXML (null for an empty body). */
	static Document eas(String cmd, String page, String xml) throws Exception {
		// Signs in as alice with the right password; tests that need other credentials call the
		// four-argument form.
		return eas(cmd, page, xml, "alice@example.com:alice-secret");
	}

	static Document eas(String cmd, String page, String xml, String userPwd) throws Exception {
		// DeviceId dev1 must match the device that stateKey queries, or no sync state would be
		// found.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/tmweb/Microsoft-Server-ActiveSync?Cmd="
				+ cmd + "&User=alice&DeviceId=dev1&DeviceType=iPhone").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userPwd.getBytes("UTF-8")));
		// Without this header the servlet refuses the request, as the 403 check in
		// authSettingsAndFolderSync shows.
		c.setRequestProperty("X-SSL-Secure", "true");
		c.setRequestProperty("MS-ASProtocolVersion", "12.1");
		c.setRequestProperty("Content-Type", "application/vnd.ms-sync.wbxml");
		try (OutputStream out = c.getOutputStream()) {
			// page is the WBXML code page of the root element, for example AirSync for Sync or
			// FolderHierarchy for FolderSync.
			out.write(WBXMLTools.toWbxml(page, DOMUtils.getDocuFromXmlStr(xml)));
		}
		lastStatus = c.getResponseCode();
		// Codes of 400 and above are read from the error stream, because
		// HttpURLConnection.getInputStream throws for them.
		InputStream in = lastStatus >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// The error stream can be null when the reply has no body.
		if (in != null) {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				bo.write(b, 0, n);
			in.close();
		}
		// An empty body gives null, as with a 401 or a successful SendMail.
		return bo.size() == 0 ? null : WBXMLTools.toXml(bo.toByteArray());
	}

	static String text(Document d, String name) {
		// The * namespace matches the tag in whatever code page namespace the decoder gave it;
		// only the first match's text is returned.
		NodeList l = d.getElementsByTagNameNS("*", name);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	static Document sync(String collection, String key, String commands) throws Exception {
		// Asks for all changes of one collection, at most 10 per reply, with FilterType 0. Any
		// commands go inside the Collection, after Options.
		return eas("Sync", "AirSync", "<Sync><Collections><Collection><SyncKey>" + key + "</SyncKey><CollectionId>" + collection
				+ "</CollectionId><GetChanges>1</GetChanges><WindowSize>10</WindowSize><Options><FilterType>0</FilterType></Options>"
				+ commands + "</Collection></Collections></Sync>");
	}

	/** The sync key that the state DB holds for alice's phone and the collection. */
	static String stateKey(String collection) {
		SyncCollection q = new SyncCollection();
		q.setUserAccount("alice@example.com");
		q.setCollectionId(collection);
		q.setDeviceId("dev1");
		List<SyncCollection> l = ActiveSyncLogManager.getSyncState(q);
		// Takes the key of the first matching row, or null before any sync of that collection.
		return l.isEmpty() ? null : l.get(0).getSyncKey();
	}

	/** Writes the message into the inbox as the delivery code does (maildir prefix, then MIME) and indexes it. */
	static void deliver(String msgid, String subject, long date) throws Exception {
		// Assumes alice's Maildir/new folder already exists under the test home; the file is named
		// by msgid, which becomes the ServerId seen in Sync.
		File f = new File(home, "accounts/example.com/alice/Maildir/new/" + msgid);
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] { Message.FLAG_UNREAD, 0, 0, 0, 0 });
			// The date is formatted with Locale.US so day and month names stay English whatever
			// the default locale is.
			out.write(("\r\nR\r\n-----\r\n--------\r\n.\r\nFrom: bob@example.com\r\nTo: alice@example.com\r\nSubject: " + subject
					+ "\r\nDate: " + new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(date))
					+ "\r\nContent-Type: text/plain\r\n\r\nhello " + subject + "\r\n").getBytes("ISO-8859-1"));
		}
		// Also adds the mail to alice's index for folder new, so both the file and the index hold
		// it.
		IndexUtil.addMail(UserInfo.getSimpleUserInfo("alice@example.com"), "new", new String[] { msgid }, MailIndex.MailType_NORMAL, true);
	}

	@Test
	public void authSettingsAndFolderSync() throws Exception {
		// what the phone asks first; plain http without the SSL front end's header is refused
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/tmweb/Microsoft-Server-ActiveSync").openConnection();
		// OPTIONS is answered with the supported protocol versions in a header.
		c.setRequestMethod("OPTIONS");
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice@example.com:alice-secret".getBytes("UTF-8")));
		c.setRequestProperty("X-SSL-Secure", "true");
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getHeaderField("MS-ASProtocolVersions").contains("12.1"));
		// This second request carries neither auth nor the SSL header.
		c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/tmweb/Microsoft-Server-ActiveSync?Cmd=Settings").openConnection();
		c.setRequestMethod("POST");
		assertEquals(403, c.getResponseCode());

		// A wrong password gives 401 with an empty body, so eas returns null.
		assertNull(eas("Settings", "Settings", "<Settings><UserInformation><Get/></UserInformation></Settings>", "alice@example.com:wrong"));
		assertEquals(401, lastStatus);

		Document d = eas("Settings", "Settings", "<Settings><UserInformation><Get/></UserInformation></Settings>", "example.com\\alice:alice-secret");
		assertEquals("alice@example.com", text(d, "SmtpAddress"));

		// Key 0 asks for the whole folder list and gets key 1 back.
		d = eas("FolderSync", "FolderHierarchy", "<FolderSync><SyncKey>0</SyncKey></FolderSync>");
		assertEquals("1", text(d, "SyncKey"));
		NodeList adds = d.getElementsByTagNameNS("*", "Add");
		// Count must equal the number of Add elements actually sent.
		assertEquals(Integer.parseInt(text(d, "Count")), adds.getLength());
		String ids = "";
		for (int i = 0; i < adds.getLength(); i++)
			ids += DOMUtils.getElementText((org.w3c.dom.Element) adds.item(i), "ServerId") + ":"
					+ DOMUtils.getElementText((org.w3c.dom.Element) adds.item(i), "Type") + " ";
		// These are the ActiveSync folder types: inbox 2, deleted items 4, sent items 5, contacts
		// 9. The trailing space keeps "new:2" from matching a longer type such as "new:20".
		assertTrue(ids, ids.contains("mailContact:9 ") && ids.contains("new:2 ") && ids.contains("send:5 ") && ids.contains("del:4 "));
		// a later key is echoed with no changes
		d = eas("FolderSync", "FolderHierarchy", "<FolderSync><SyncKey>1</SyncKey></FolderSync>");
		assertEquals("1", text(d, "SyncKey"));
		assertEquals("0", text(d, "Count"));
	}

	@Test
	public void folderSyncOfFolderNamedWithAmpersand() throws Exception {
		// An ampersand must be escaped when the reply is built; a 200 with the folder listed shows
		// it was.
		File dir = new File(home, "accounts/example.com/alice/Maildir/R&D");
		assertTrue(dir.mkdir());
		try {
			Document d = eas("FolderSync", "FolderHierarchy", "<FolderSync><SyncKey>0</SyncKey></FolderSync>");
			assertEquals(200, lastStatus);
			String names = "";
			NodeList adds = d.getElementsByTagNameNS("*", "Add");
			for (int i = 0; i < adds.getLength(); i++)
				names += DOMUtils.getElementText((org.w3c.dom.Element) adds.item(i), "ServerId") + "="
						+ DOMUtils.getElementText((org.w3c.dom.Element) adds.item(i), "DisplayName") + " ";
			// Both ServerId and DisplayName must come back as R&D.
			assertTrue(names, names.contains("R&D=R&D ") && names.contains("new="));
		} finally {
			// Removed afterwards so other tests' folder lists stay as they were; delete works only
			// while the folder is empty.
			dir.delete();
		}
	}

	@Test
	public void inboxEstimateSyncAndDelete() throws Exception {
		// Two mails, two minutes and one minute old.
		deliver("m1", "first", System.currentTimeMillis() - 120000);
		deliver("m2", "second", System.currentTimeMillis() - 60000);
		// FilterType 0 sets no date limit, so both delivered mails are counted.
		Document d = eas("GetItemEstimate", "GetItemEstimate", "<GetItemEstimate><Collections><Collection><AirSync:FilterType>0"
				+ "</AirSync:FilterType><AirSync:SyncKey>1</AirSync:SyncKey><CollectionId>new</CollectionId></Collection></Collections></GetItemEstimate>");
		assertEquals("2", text(d, "Estimate"));

		// key 0 starts the sync: key 1 comes back and the log server keeps it in the state DB
		d = sync("new", "0", "");
		assertEquals("1", text(d, "SyncKey"));
		// The reply to key 0 carries no items.
		assertNull(text(d, "ServerId"));
		assertEquals("1", stateKey("new"));

		d = sync("new", "1", "");
		NodeList adds = d.getElementsByTagNameNS("*", "Add");
		// Both mails come in one reply, since the window is 10.
		assertEquals(2, adds.getLength());
		// An Add's text includes its ServerId and the body, so the ids and the text "hello first"
		// can be searched together.
		String ids = adds.item(0).getTextContent() + adds.item(1).getTextContent();
		assertTrue(ids, ids.contains("m1") && ids.contains("m2") && ids.contains("hello first"));
		String state = stateKey("new");
		assertTrue(state, state.matches("\\d+-\\d+"));// <oldest>-<newest> receive time synced

		// what was sent is not sent again
		String key = text(d, "SyncKey");
		// Repeating the reply's key brings no Add.
		assertEquals(0, sync("new", key, "").getElementsByTagNameNS("*", "Add").getLength());

		// the phone deletes m1: it goes from the inbox to the deleted-items folder
		sync("new", key, "<Commands><Delete><ServerId>m1</ServerId></Delete></Commands>");
		assertFalse(new File(home, "accounts/example.com/alice/Maildir/new/m1").exists());
		assertTrue(new File(home, "accounts/example.com/alice/Maildir/del/m1").exists());
	}

	@Test
	public void contactsBothWays() throws Exception {
		// A web session is needed to add a contact through the ajax interface.
		String sid = login("alice", "alice-secret", "example.com");
		assertTrue(ajax("saveaddress", "sessionid", sid, "name", "Dave Web", "users", "dave@other.org", "folderid", "/").getBoolean("success"));
		// Key 0 only starts the contact sync; the contact comes with key 1.
		Document d = sync("mailContact", "0", "");
		assertEquals("1", text(d, "SyncKey"));
		// the server's contact goes to the phone once: the next Sync with the new key sends none
		d = sync("mailContact", "1", "");
		// Exactly one contact, the one just saved, reaches the phone.
		assertEquals(1, d.getElementsByTagNameNS("*", "Email1Address").getLength());
		assertEquals("dave@other.org", text(d, "Email1Address"));
		d = sync("mailContact", text(d, "SyncKey"), "");
		assertNull(text(d, "Email1Address"));
		// the phone's contact is taken with a server id
		d = sync("mailContact", text(d, "SyncKey"), "<Commands><Add><ClientId>c1</ClientId><ApplicationData><Contacts:FirstName>Erin"
				+ "</Contacts:FirstName><Contacts:Email1Address>erin@other.org</Contacts:Email1Address></ApplicationData></Add></Commands>");
		// The phone's ClientId is echoed back with Status 1, meaning the add succeeded.
		assertEquals("c1", text(d, "ClientId"));
		assertEquals("1", text(d, "Status"));

		ajax("logout", "sessionid", sid);// the web session keeps the address book it read at login
		sid = login("alice", "alice-secret", "example.com");
		// Both the contact added on the web and the one added from the phone are in the personal
		// address book.
		String list = ajax("getaddresslist", "sessionid", sid, "foldertype", "personal", "folderid", "/", "showsuball", "true").toString();
		assertTrue(list, list.contains("erin@other.org") && list.contains("dave@other.org"));
	}

	@Test
	public void contactsOfEmptyAddressBookEndFirstPass() throws Exception {
		// bob's personal address book is empty: the first pass ends at once, nothing more is waiting
		String bob = "bob@example.com:bob-secret";
		String head = "<Sync><Collections><Collection><SyncKey>";
		// Unlike sync, the request carries no Options element.
		String tail = "</SyncKey><CollectionId>mailContact</CollectionId><GetChanges>1</GetChanges><WindowSize>10</WindowSize>"
				+ "</Collection></Collections></Sync>";
		Document d = eas("Sync", "AirSync", head + "0" + tail, bob);
		assertEquals("1", text(d, "SyncKey"));
		d = eas("Sync", "AirSync", head + "1" + tail, bob);
		assertEquals(200, lastStatus);
		// Either an empty body, for which eas gives null, or a reply without MoreAvailable passes.
		assertTrue(d == null || text(d, "MoreAvailable") == null);
	}

	@Test
	public void sendMailAndSearch() throws Exception {
		// To, Cc and Bcc all go to the envelope; the text and the attachment go as the phone sent them, nothing after
		assertNull(eas("SendMail", "ComposeMail", "<SendMail><ClientId>c1</ClientId><SaveInSentItems/><Mime>From: alice@example.com\r\n"
				+ "To: bob@example.com\r\nCc: carol@example.com\r\nBcc: dave@example.com\r\nSubject: from phone\r\n"
				+ "Date: Sat, 12 Dec 2026 10:00:00 +0000\r\nX-Mailer: phone mail 1.0\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nhi all\r\n"
				+ "--b1\r\nContent-Type: text/plain; name=\"a.txt\"\r\nContent-Disposition: attachment; filename=\"a.txt\"\r\n"
				+ "Content-Transfer-Encoding: base64\r\n\r\nYXR0YWNoZWQ=\r\n--b1--\r\n</Mime></SendMail>"));
		// A successful SendMail answers with an empty body, so eas returned null above and only
		// the status is checked.
		assertEquals(200, lastStatus);
		// Names starting with a dot are skipped, and exactly one file is expected, so the spool
		// must hold no other mail.
		String[] spooled = new File(home, "spool/local").list((dir, n) -> !n.startsWith("."));
		assertEquals(1, spooled.length);
		String mail = new String(Files.readAllBytes(new File(home, "spool/local/" + spooled[0]).toPath()), "UTF-8");
		// Counts recipients by splitting: three "RCPT TO: " lines give four parts, minus 1 is 3.
		assertEquals(mail, 3, mail.split("RCPT TO: ").length - 1);
		// The Bcc address reaches the envelope, but the Bcc header is gone from the message.
		assertTrue(mail, mail.contains("RCPT TO: <bob@example.com>") && mail.contains("RCPT TO: <carol@example.com>")
				&& mail.contains("RCPT TO: <dave@example.com>") && !mail.contains("Bcc:") && mail.contains("Subject: from phone"));
		assertTrue(mail, mail.contains("\r\n\r\nhi all\r\n") && mail.contains("filename=\"a.txt\"\r\nContent-Transfer-Encoding: base64\r\n\r\nYXR0YWNoZWQ="));
		// The message must end exactly at the closing boundary, with nothing added after it.
		assertTrue(mail, mail.endsWith("YXR0YWNoZWQ=\r\n--b1--\r\n"));
		// The sent copy is saved in the send folder under the same name as the spooled file.
		assertTrue(new String(Files.readAllBytes(new File(home, "accounts/example.com/alice/Maildir/send/" + spooled[0]).toPath()),
				"UTF-8").endsWith("YXR0YWNoZWQ=\r\n--b1--\r\n"));

		String sid = login("alice", "alice-secret", "example.com");
		JSONObject jo = ajax("saveaddress", "sessionid", sid, "name", "Carol King", "users", "carol@other.org", "folderid", "/");
		assertTrue(jo.getBoolean("success"));
		// A GAL search for "carol" with range 0-9 finds the contact just saved in alice's address
		// book.
		Document d = eas("Search", "Search", "<Search><Store><Name>GAL</Name><Query>carol</Query><Options><Range>0-9</Range></Options>"
				+ "</Store></Search>");
		// Only the first match's address and name are checked.
		assertEquals("carol@other.org", text(d, "EmailAddress"));
		assertEquals("Carol King", text(d, "DisplayName"));
	}
}
