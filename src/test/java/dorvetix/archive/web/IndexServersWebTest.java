/*
 * Checks that the web app's searchMail, searchArchiveMail and showArchiveMail calls are answered
 * by the standalone search server and archive server. startServers boots both servers on the
 * shared home and waits for their ports. It then archives one mail into the "old" archive, sets
 * SYS_SEARCHSERVER_TYPE to 1 and restarts the web app so it reads that setting, and signs alice
 * in. Both tests use her session id, and the archive test also signs in postmaster.
 */
package dorvetix.archive.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.archive.ArchiveMail;
import dorvetix.archive.aloneserver.ArchiveAloneServer;
import dorvetix.mime.Message;
import dorvetix.search.aloneserver.AloneServer;
import dorvetix.tcpserver.command.AddMail;
import ixletec.ServerHomeSupport;
import ixletec.ServerWebTestSupport;

/**
 * The web app's search and archive routes reaching the standalone search index server
 * (SYS_SEARCHSERVER_TYPE 1, SEARCHCLIENT) and archive server (ARCHIVECLIENT), both started on the
 * web app's home as their mains start them.
 */
public class IndexServersWebTest extends ServerWebTestSupport {
	/**
	 * Alice's session id. It is set once in startServers and read by both tests.
	 */
	static String sid;

	@BeforeClass
	public static void startServers() throws Exception {
		AloneServer.main(new String[] { "-", "-", home.getPath() });
		ArchiveAloneServer.main(new String[] { "-", "-", home.getPath() });
		// Waiting on both ports keeps the archive write and the web app's first calls from running
		// before the servers accept connections.
		ServerHomeSupport.waitPort(AloneServer.m_config.PORT);
		ServerHomeSupport.waitPort(ArchiveAloneServer.m_config.PORT);

		File eml = new File(home, "webtemp/a1.eml");
		ServerHomeSupport.write(eml, "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Zebra report\r\n"
				+ "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nthe stripes are counted\r\n");
		ArchiveMail am = new ArchiveMail("old");
		am.openArchiveFile(true);
		am.archiveMail("alice@example.com", "bob@example.com", eml.getPath(), "a1", 0);
		am.close();

		setConf("GENERAL", "SYS_SEARCHSERVER_TYPE", "1"); // the shipped SEARCHCLIENT and ARCHIVECLIENT settings reach the shipped servers
		// The setting was changed after the web app started, so it is restarted to read it.
		restartWebApp();
		sid = login("alice", "alice-secret", "example.com");
	}

	@Test
	public void webSearchReachesTheSearchServer() throws Exception {
		File f = new File(home, "accounts/example.com/alice/Maildir/new/w1");
		try (OutputStream out = new FileOutputStream(f)) {
			// The file begins the way the mailbox stores a message: Message.FLAG_UNREAD and four
			// zero bytes, then the lines before the headers, then the mail itself.
			out.write(new byte[] { Message.FLAG_UNREAD, 0, 0, 0, 0 });
			out.write(("\r\nR\r\n-----\r\n--------\r\n.\r\nFrom: bob@example.com\r\nTo: alice@example.com\r\nSubject: Walrus tusk\r\n"
					+ "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nice floe\r\n").getBytes("ISO-8859-1"));
		}
		AddMail.addMail("alice@example.com\tnew\tw1"); // the delivery's notice: IndexUtil sends adddoc to the search server
		// The search server indexes the new mail in the background, so this polls until "walrus"
		// finds it. The query is then repeated to get the answer the assertions check.
		ServerHomeSupport.waitFor(() -> ajax("searchMail", "sessionid", sid, "query", "walrus").optInt("total") == 1);
		JSONObject jo = ajax("searchMail", "sessionid", sid, "query", "walrus");
		assertEquals(jo.toString(), 1, jo.getInt("total"));
		assertEquals("w1", jo.getJSONArray("msg").getJSONObject(0).getString("realmsgid"));
		assertTrue(new File(home, "accounts/example.com/alice/index").isDirectory()); // written by the search server
	}

	@Test
	public void webArchiveSearchAndShowReachTheArchiveServer() throws Exception {
		String admin = login("postmaster", "admin-secret", "root");
		// Alice's ordinary session is refused with info.notright, so the archive search below uses
		// the administrator's session.
		assertEquals("info.notright", ajax("searchArchiveMail", "sessionid", sid, "query", "zebra").optString("infokey"));
		JSONObject jo = null;
		// This tries up to 50 times, 200 ms apart (about 10 seconds), until the archive server
		// reports at least one hit for the mail archived at start.
		for (int i = 0; i < 50 && (jo == null || jo.optInt("total") < 1); i++, Thread.sleep(200))
			jo = ajax("searchArchiveMail", "sessionid", admin, "query", "zebra");
		JSONArray msgs = jo.getJSONArray("msg");
		assertEquals(jo.toString(), 1, msgs.length());
		assertEquals("Zebra report", msgs.getJSONObject(0).getString("subject"));
		// The ':' separators of sDatafile become '_' to make the msgid that showArchiveMail takes.
		String msgid = msgs.getJSONObject(0).getString("sDatafile").replace(':', '_');
		jo = ajax("showArchiveMail", "sessionid", admin, "msgid", msgid);
		JSONObject m = jo.getJSONObject("message");
		assertEquals("Zebra&nbsp;report", m.getString("subject")); // as the mail pages show a subject
		assertEquals("bob@example.com", m.getString("from"));
		// An id of the same form that names no archived mail is answered with info.noarchive.
		assertEquals("info.noarchive", ajax("showArchiveMail", "sessionid", admin, "msgid", "old00001.arcdata_9_3").optString("infokey"));
	}
}
