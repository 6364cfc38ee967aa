package dorvetix.mailindex.mailstore.daldazo;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import daldazo.standin.IndexStoreStandIn;
import dorvetix.init.ConvertUtil;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.web.UserInfo;

/**
 * The web app with SYS_MAILINDEX DaldaZo: the mail index lives on the DaldaZo index-store server (its stand-in on
 * a loopback port): mail imported as the program imports it is indexed there, and MailMain's folder counts, show,
 * read mark, move and delete go through it (its mail list itself is read from the maildir: MailIndex skips DaldaZo).
 */
public class DaldaZoStoreTest extends ixletec.ServerWebTestSupport {
	/**
	 * Kept static so it runs for all tests of the class.
	 */
	static IndexStoreStandIn standin;

	@BeforeClass
	public static void startStandIn() throws Exception {
		int p;
		// Binding port 0 on loopback yields a free port number; the socket is closed before the
		// port is handed on.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			p = ss.getLocalPort();
		}
		standin = new IndexStoreStandIn(p, "idx", "idx-secret");
		// The settings go into the configuration before restartWebApp, which reads them on start.
		setConf("GENERAL", "SYS_MAILINDEX", "DaldaZo");
		setConf("TSCLIENT", "TSCLIENT_SERVER_IP", "127.0.0.1");
		setConf("TSCLIENT", "TSCLIENT_SERVER_PORT", "" + p);
		setConf("TSCLIENT", "TSCLIENT_USERNAME", "idx");
		setConf("TSCLIENT", "TSCLIENT_PASSWORD", "idx-secret");
		restartWebApp();
	}

	@AfterClass
	public static void plainIndex() {
		// Later test classes in the same JVM expect the default index.
		IndexGVars.setMailIndex("MailIndex2");
	}

	/**
	 * Delivers into alice's maildir as the program imports mail under the DaldaZo index (ConvertUtil.convertRaw:
	 * the maildir file, then addmsg with that file to the index server); returns the new msgid.
	 */
	static String deliver(String folder, String mime) throws Exception {
		File src = new File(home, "in.eml");
		// CRLF line ends; ISO-8859-1 writes one byte per character.
		Files.write(src.toPath(), mime.replace("\n", "\r\n").getBytes("ISO-8859-1"));
		UserInfo ui = UserInfo.getSimpleUserInfo("alice@example.com");
		File dir = new File(home, "accounts/example.com/alice/Maildir/" + folder);
		// The names before the import let the new file be found; the folder must already exist.
		java.util.List<String> before = Arrays.asList(dir.list());
		assertEquals(0, ConvertUtil.convertRaw(ui, src, true, folder));
		for (String n : dir.list())
			if (!before.contains(n))
				return n;
		throw new AssertionError("no mail file written");
	}

	@Test
	public void listShowMoveDelete() throws Exception {
		assertTrue(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo);
		String z1 = deliver("new", "From: Bob <bob@example.com>\nTo: alice@example.com\nSubject: Older\n"
				+ "Date: Mon, 7 Dec 2026 10:00:00 +0000\n\nfirst body\n");
		String z2 = deliver("new", "From: carol@example.com\nTo: alice@example.com\nSubject: Newer\n"
				+ "Date: Tue, 8 Dec 2026 10:00:00 +0000\n\nsecond body\n");
		// the index server read the mail files; the store pages as the other stores do (newest first here)
		java.util.ArrayList<?> al = IndexGVars.mailIndexStore.getItemList("alice", "example.com", "new", -1, -1, true, 0, null, -1);
		assertEquals(2, al.size());
		// z2 is dated 8 Dec, after z1 on 7 Dec, so it comes first.
		assertEquals(z2, ((MSIndexItem) al.get(0)).m_sMsgid);
		assertEquals("Newer", ((MSIndexItem) al.get(0)).m_sSubject);
		assertEquals("carol@example.com", ((MSIndexItem) al.get(0)).m_sFrom);
		String sid = login("alice", "alice-secret", "example.com");

		JSONObject jo = ajax("getmaillist", "sessionid", sid, "mbtype", "new", "start", "0", "limit", "10", "sorttype", "0", "up", "true");
		assertEquals(jo.toString(), 2, jo.getInt("total"));
		JSONArray l = jo.getJSONArray("maillist");
		assertEquals(z2, l.getJSONObject(0).getString("msgid"));
		assertEquals("Newer", l.getJSONObject(0).getString("subject"));
		assertEquals(z1, l.getJSONObject(1).getString("msgid"));
		assertEquals(2, ajax("getnewmsgs", "sessionid", sid, "mbtype", "new").getInt("newmsgs"));

		JSONObject m = ajax("showmsg", "sessionid", sid, "mbtype", "new", "msgid", z1).getJSONObject("message");
		assertEquals("Older", m.getString("subject"));
		assertEquals(0, m.getInt("mailFlag")); // the flag the index server kept (unread); showing it marks it read there
		jo = ajax("getnewmsgs", "sessionid", sid, "mbtype", "new");
		assertEquals(1, jo.getInt("newmsgs"));
		// Showing only changes the read flag; the total stays 2.
		assertEquals(2, jo.getInt("totalmsgs"));

		assertTrue(ajax("movemsg", "sessionid", sid, "mbtype", "new", "moveto", "draft", "msgids", z1).getBoolean("success"));
		l = ajax("getwholemaillist", "sessionid", sid, "mbtype", "draft").getJSONArray("maillist");
		assertEquals(1, l.length());
		assertEquals(z1, l.getJSONObject(0).getString("msgid"));

		jo = ajax("delmsg", "sessionid", sid, "mbtype", "new", "msgids", z2);
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// z1 was moved and z2 deleted, so new is empty.
		assertEquals(0, ajax("getmaillist", "sessionid", sid, "mbtype", "new", "start", "0", "limit", "10").getInt("total"));
		// The index server agrees: no messages left and z2 gone.
		assertEquals(0, DaldaZoUtil.getmsgnum("alice", "example.com", "new", -1, null, 0, 0));
		assertNull(DaldaZoUtil.getmsg("alice", "example.com", z2));
	}
}
