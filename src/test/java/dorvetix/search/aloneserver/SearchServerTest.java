/*
 * Starts the standalone search server in-process on a copied server home and points the web side's
 * SearchClient at it. Before the server starts, mail is written into alice's and bob's Maildir.
 * The static port, home and alice are set once in start and shared by every test. The client test
 * indexes, queries through found and deletes, waiting for each change to appear. The console test
 * sends text commands over the port and checks status lines. The pool test builds its own
 * LIndexServer in a temporary directory, apart from the running server.
 */
package dorvetix.search.aloneserver;

import static ixletec.ServerHomeSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

import dorvetix.mime.Message;
import dorvetix.search.SearchEntity;
import dorvetix.search.SearchResultSet;
import dorvetix.search.aloneserver.client.SearchClient;
import dorvetix.web.MailMain;
import dorvetix.web.UserInfo;
import dorvetix.web.ServerConf;
import ixletec.ServerHomeSupport;
import ixletec.ServerLines;
import ixletec.lucene.IndexDoc;
import ixletec.lucene.IndexField;
import ixletec.lucene.LIndexServer;
import ixletec.lucene.pool.TMIndexWriter;
import ixletec.lucene.pool.TMIndexWriterPool;

/**
 * The search index server started as its main starts it; SearchClient (as the web app configures it
 * for SYS_SEARCHSERVER_TYPE 1) indexes, searches and deletes; the console commands over its socket.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // rebuildall of the console test reindexes alice too
public class SearchServerTest {
	/**
	 * Read from the server's loaded config after main, then used both for the client settings and
	 * for every console command.
	 */
	static int port;
	static File home;
	static UserInfo alice;

	@BeforeClass
	public static void start() throws Exception {
		// Must come first: deliver writes under home, and the mail has to exist before the server
		// starts so that the rebuild commands find it.
		home = ServerHomeSupport.copyHome();
		// Only alice gets m3, an encoded-word UTF-8 subject of CJK text, so bob's index holds
		// exactly two mails (total:2).
		deliver("alice", "m3", "dan@example.com", "=?UTF-8?B?" + java.util.Base64.getEncoder().encodeToString("\u5f52\u6863\u90ae\u4ef6".getBytes("UTF-8")) + "?=", "x");
		for (String user : new String[] { "alice", "bob" }) {
			deliver(user, "m1", "bob@example.com", "Plain hello", "first body");
			deliver(user, "m2", "carol@example.com", "Budget zebra", "second body about stripes");
		}
		AloneServer.main(new String[] { "-", "-", home.getPath() }); // on the shipped searchserver/conf/searchserver.xml
		port = AloneServer.m_config.PORT;
		// Blocks until the port accepts connections, so SearchClient.init never connects before
		// the server listens.
		ServerHomeSupport.waitPort(port);
		// These client settings are all assigned before SearchClient.init() so the client is built
		// against this server; ServerLines.login carries the same account for console sessions.
		ServerConf.b_alone_search_server = true;
		ServerConf.s_SEARCHCLIENT_SERVER_IP = "127.0.0.1";
		ServerConf.i_SEARCHCLIENT_SERVER_PORT = port;
		ServerConf.s_SEARCHCLIENT_USERNAME = "tmweb";
		ServerConf.s_SEARCHCLIENT_PASSWORD = "searchserver-secret";
		ServerLines.login = "tmweb\tsearchserver-secret";
		ServerConf.i_SEARCHCLIENT_THREAD_NUM = 2;
		SearchClient.init();
		alice = UserInfo.getSimpleUserInfo("alice", "example.com");
	}

	/**
	 * Names the file msgid in Maildir/new. The unread flag byte and four zero bytes come before a
	 * header block and the RFC 822 headers. Encoding as ISO-8859-1 keeps the encoded-word subject
	 * as plain ASCII.
	 */
	static void deliver(String user, String msgid, String from, String subject, String body) throws Exception {
		File f = new File(home, "accounts/example.com/" + user + "/Maildir/new/" + msgid);
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] { Message.FLAG_UNREAD, 0, 0, 0, 0 });
			out.write(("\r\nR\r\n-----\r\n--------\r\n.\r\nFrom: " + from + "\r\nTo: " + user + "@example.com\r\nSubject: " + subject
					+ "\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\n" + body + "\r\n").getBytes("ISO-8859-1"));
		}
	}

	/**
	 * Gives null when the search returns null, "" when nothing matches, and otherwise the msgids
	 * comma-joined in result order. Two hits give "m1,m2", which splits to length 2. It asks for
	 * at most 20 hits from offset 0.
	 */
	static String found(String query, Hashtable params) throws Exception {
		SearchResultSet srs = SearchClient.search(alice, query, 0, params, null, 20, false);
		if (srs == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (Object o : srs.reLists)
			sb.append(sb.length() > 0 ? "," : "").append(((SearchEntity) o).sMsgid);
		return sb.toString();
	}

	@Test
	public void clientIndexesSearchesAndDeletes() throws Exception {
		assertEquals(0, SearchClient.addDoc("alice", "example.com", "new", "m1"));
		assertEquals(0, SearchClient.addDoc("alice", "example.com", "new", "m2"));
		// addDoc returns before the document is searchable, so this polls until the hit appears.
		ServerHomeSupport.waitFor(() -> "m2".equals(found("zebra", null)));
		assertEquals("m2", found("zebra", null));
		assertEquals("m2", found("stripes", null)); // the body
		// advanced search: the query built from the params (sender address or @domain, subject; all must match)
		assertEquals("m1", found("", params("sender", "Bob <bob@example.com>")));
		// The @domain form matches both bob's and carol's mail, giving two ids.
		assertEquals(2, found("", params("sender", "@example.com")).split(",").length);
		assertEquals("m2", found("", params("subject", "budget", "sender", "carol@example.com")));
		// Every param must match: budget is only in carol's mail, so asking for it from bob finds
		// nothing.
		assertEquals("", found("", params("subject", "budget", "sender", "bob@example.com")));
		assertEquals("", found("nowhere", null));
		// the words of a query must all be in one field (AND); Chinese text is found by a part of it (CJK bigrams)
		assertEquals("m2", found("stripes second", null));
		// stripes is in m2's body and first is in m1's, so requiring both words matches no mail.
		assertEquals("", found("stripes first", null));
		assertEquals(0, SearchClient.addDoc("alice", "example.com", "new", "m3"));
		// Searching the first two of the subject's four characters shows that a part of the text
		// is enough.
		ServerHomeSupport.waitFor(() -> "m3".equals(found("\u5f52\u6863", null)));
		assertEquals("m3", found("\u5f52\u6863", null));

		assertEquals(0, SearchClient.deleteDoc("alice", "example.com", "new", "m2"));
		ServerHomeSupport.waitFor(() -> "".equals(found("zebra", null)));
		assertEquals("", found("zebra", null));
		assertEquals("m1", found("hello", null));
		// not indexed again: a mail notified twice within five minutes, a msgid that is a path
		assertEquals(0, SearchClient.addDoc("alice", "example.com", "new", "m2"));
		assertEquals(0, SearchClient.addDoc("alice", "example.com", "new", "../new/m2"));
		// Both calls return 0 yet queue nothing, so this waits a second before checking that zebra
		// is still absent.
		Thread.sleep(1000);
		assertEquals("", found("zebra", null));
	}

	@Test
	public void consoleCommands() throws Exception {
		SearchClient.rebuildUserSearchIndex("bob", "example.com"); // the rebuildusersearchindex command
		// The rebuild runs in the background; sumdoc is polled until both of bob's mails are back.
		ServerHomeSupport.waitFor(() -> ServerLines.run(port, "sumdoc bob@example.com", "200", "5").contains("200 total:2"));
		assertEquals("300 searching ... \n200 total:2\n", ServerLines.run(port, "sumdoc bob@example.com", "200", "5"));
		String s = ServerLines.run(port, "finddoc bob@example.com m2", "200 end", "5");
		assertTrue(s, s.contains("subject:Budget zebra"));
		s = ServerLines.run(port, "listdoc bob@example.com", "200 end", "5");
		assertTrue(s, s.contains("msgid:m1 subject:Plain hello") && s.contains("total = 2"));
		s = ServerLines.run(port, "listwriter", "200 end", "500 error");
		assertTrue(s, s.contains("200 wirter pool size="));
		s = ServerLines.run(port, "rebuild bob@example.com", "200 end", "500");
		assertTrue(s, s.startsWith("200 start to rebuild bob@example.com"));
		s = ServerLines.run(port, "checkindex bob@example.com", "200 end", "504");
		assertTrue(s, s.contains("200 end to checkindex(bob@example.com)"));
		s = ServerLines.run(port, "rebuildall", "200 success to rebuildall\n", "506");
		assertTrue(s, s.contains("200 start to rebuildall domain(example.com)") && s.endsWith("200 success to rebuildall\n"));
		// After rebuild and rebuildall the count is still 2, so rebuilding does not duplicate
		// documents.
		assertEquals("300 searching ... \n200 total:2\n", ServerLines.run(port, "sumdoc bob@example.com", "200", "5"));

		// the account rules of the console commands
		assertEquals("501 email error \n", ServerLines.run(port, "finddoc bob m1", "5", "200"));
		assertEquals("502 email error \n", ServerLines.run(port, "sumdoc ../x@example.com", "5", "200"));
		assertEquals("503 index dir not exist \n", ServerLines.run(port, "listdoc nobody@example.com", "5", "200"));
		assertEquals("501 params error\n", ServerLines.run(port, "sumdoc", "5", "200"));
	}

	@Test
	public void fullWriterPoolClosesOnlyWritersNotInUse() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory(new File("target").toPath(), "index").toFile();
		// Each key's index lives in a subdirectory of dir named after the key.
		LIndexServer server = new LIndexServer("test", 1, 3600000, 3600000, key -> new File(dir, key).getPath(), MailMain.s_log);
		TMIndexWriterPool pool = server.getM_TMIndexWriterPool();
		IndexDoc doc = new IndexDoc();
		doc.addField("msgid", "m1", IndexField.STORETYPE_YES, IndexField.IndexType_NOT_ANALYZED);
		// Opens a writer for a; after the commit below it is idle, so it is the one the pool may
		// close.
		server.deleteDoc("a", new IndexField[] { new IndexField("msgid", "m1") });
		server.commitIndex("a"); // as every search does
		TMIndexWriter b = pool.getTMIndexWriter("b"); // the pool of one is full: the idle writer of a makes room
		assertTrue(pool.writerTable.containsKey("b"));
		// Needs room in the pool while b is still checked out, so b must not be the writer closed.
		server.addDoc("c", doc); // b is in use and stays open
		b.getIndexWriter().addDocument(doc.toLuceneDoc());
		b.releaseWriter();
		// Even after release, b stays in the table; only idle writers were evicted.
		assertTrue(pool.writerTable.containsKey("b"));
	}
}
