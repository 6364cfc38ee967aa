/*
 * Starts a standalone archive server on a copied server home, writes two messages into one archive
 * file with ArchiveMail, and waits until both can be found before any test runs. The tests share
 * that server and its index through ArchiveClient. They cover word and field searches, locating
 * and listing archive files, rebuilding an index, recovering into a mailbox, bulk restore into a
 * mailbox or a directory, and the text console. The static fields set in start are read by every
 * helper and test.
 */
package dorvetix.archive.aloneserver;

import static ixletec.ServerHomeSupport.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.runners.MethodSorters;
import org.junit.Test;

import dorvetix.archive.ArchiveItem;
import dorvetix.archive.ArchiveMail;
import dorvetix.archive.IndexBuild;
import dorvetix.archive.IndexBuildItem;
import dorvetix.archive.aloneserver.client.ArchiveClient;
import dorvetix.archive.ArchiveSearchEntity;
import dorvetix.archive.ArchiveSearchResultSet;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import ixletec.ServerHomeSupport;
import ixletec.ServerLines;

/**
 * The archive server started as its main starts it, mail archived by the archive writer
 * (ArchiveMail, as the converter and the delivery side write it), and every command through ArchiveClient.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the console test drops and rebuilds the index last
public class ArchiveServerTest {
	/**
	 * Set once in start and shared by all tests; alice is the user every search runs as.
	 */
	static File home;
	static int port;
	static UserInfo alice;

	@BeforeClass
	public static void start() throws Exception {
		home = ServerHomeSupport.copyHome();
		ArchiveAloneServer.main(new String[] { "-", "-", home.getPath() }); // on the shipped archiveserver/conf/archiveserver.xml
		// The port is read from the configuration the server loaded, so the client settings below
		// follow it.
		port = ArchiveAloneServer.m_config.PORT;
		ServerHomeSupport.waitPort(port);
		// ArchiveClient reads these static settings, so they are assigned before
		// ArchiveClient.init, and the console login uses the same credentials.
		ServerConf.s_ARCHIVECLIENT_SERVER_IP = "127.0.0.1";
		ServerConf.i_ARCHIVECLIENT_SERVER_PORT = port;
		ServerConf.s_ARCHIVECLIENT_USERNAME = "tmweb";
		ServerConf.s_ARCHIVECLIENT_PASSWORD = "archiveserver-secret";
		ServerLines.login = "tmweb\tarchiveserver-secret";
		ServerConf.i_ARCHIVECLIENT_THREAD_NUM = 2;
		ArchiveClient.init();
		alice = UserInfo.getSimpleUserInfo("alice", "example.com");

		File m1 = mail("a1.eml", "bob@example.com", "alice@example.com", "Zebra report", "the stripes are counted");
		File m2 = mail("a2.eml", "alice@example.com", "carol@example.com", "Lunch plan", "noodles at noon");
		ArchiveMail am = new ArchiveMail("old");
		am.openArchiveFile(true);
		am.archiveMail("alice@example.com", "bob@example.com", m1.getPath(), "a1", 0); // received by alice
		am.archiveMail("carol@example.com", "alice@example.com", m2.getPath(), "a2", 1); // sent by alice
		am.close(); // indexes the finished archive file
		// start blocks until a search over both archive types returns two ids; before that, ids
		// returns an empty string, whose split gives length 1, so polling continues.
		ServerHomeSupport.waitFor(() -> ids(search("", params("archivetype", "-1"))).split(",").length == 2);
	}

	/**
	 * Writes a minimal message under webtemp whose Message-ID is built from the file name.
	 */
	static File mail(String name, String from, String to, String subject, String body) throws Exception {
		File f = new File(home, "webtemp/" + name);
		ServerHomeSupport.write(f, "From: " + from + "\r\nTo: " + to + "\r\nSubject: " + subject
				+ "\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\nMessage-ID: <" + name + "@example.com>\r\n\r\n" + body + "\r\n");
		return f;
	}

	/**
	 * Every search runs as alice, passing the query and the params table through unchanged.
	 */
	static ArchiveSearchResultSet search(String query, Hashtable params) {
		return ArchiveClient.search(alice, query, 0, params, 20);
	}

	/**
	 * Joins the message ids with commas; a null result set gives an empty string instead of
	 * failing.
	 */
	static String ids(ArchiveSearchResultSet rs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; rs != null && i < rs.reLists.size(); i++)
			sb.append(sb.length() > 0 ? "," : "").append(((ArchiveSearchEntity) rs.reLists.get(i)).sMsgid);
		return sb.toString();
	}

	/**
	 * Asserts exactly one hit before returning it, so a wrong count fails here with a clear
	 * message.
	 */
	static ArchiveSearchEntity one(ArchiveSearchResultSet rs) {
		assertEquals(1, rs.reLists.size());
		return (ArchiveSearchEntity) rs.reLists.get(0);
	}

	@Test
	public void archivedMailIsSearchedAndItsFileFound() throws Exception {
		ArchiveSearchEntity e = one(search("zebra", null));
		assertEquals("Zebra report", e.sSubject);
		assertEquals(ArchiveSearchEntity.ArchiveType_RCPT, e.sArchivetype);
		assertEquals("old00001_" + e.sDatafile.split(":")[1], e.sMsgid); // <dig name>_<start offset>
		assertEquals(0, search("nothere", null).reLists.size());
		// advanced: each given field must match, with either archive type unless one is given (1 = sent)
		assertEquals("Lunch plan", one(search(null, params("subject", "lunch"))).sSubject);
		assertEquals("Lunch plan", one(search(null, params("query", "noodles", "archivetype", "-1"))).sSubject);
		assertEquals("Zebra report", one(search(null, params("sender", "bob@example.com"))).sSubject);
		assertEquals("Lunch plan", one(search(null, params("archivetype", "1"))).sSubject);
		// Subject lunch matches only the sent mail, so restricting to archive type 0 leaves
		// nothing.
		assertEquals(0, search(null, params("subject", "lunch", "archivetype", "0")).reLists.size());

		// The server resolves a bare archive file name to its path under archive/data, and the
		// paths are compared in canonical form.
		String file = ArchiveClient.findArchiveFile("old00001.arcdata");
		assertEquals(new File(home, "archive/data/old00001.arcdata").getCanonicalPath(), new File(file).getCanonicalPath());
		dorvetix.util.IntObj count = new dorvetix.util.IntObj();
		// count receives the total number of archive files, here the single file written in start.
		java.util.List files = ArchiveClient.getFileList("0", "10", "", "", count);
		assertEquals(1, count.i);
		assertEquals("old00001.arcdata", ((dorvetix.archive.ArchiveFile) files.get(0)).fileName);
		assertEquals(0, ArchiveClient.rebuildIndex(new String[] { "old00001.arcdata" }));
		assertEquals(2, search("", params("archivetype", "-1")).reLists.size()); // rebuilt, not doubled
	}

	@Test
	public void recoverAndPatchRestore() throws Exception {
		ArchiveSearchEntity e = one(search("zebra", null));
		// The data file reference with its colon turned into an underscore serves as the recover
		// id, and with empty receivers the mail lands in alice's inbox.
		assertEquals(0, ArchiveClient.recover(alice, e.sDatafile.replace(':', '_'), "", "", false));
		File inbox = new File(home, "accounts/example.com/alice/Maildir/new");
		assertEquals(1, withText(inbox, "the stripes are counted"));

		// patch restore of alice's sent mail into her mailbox, then into a folder of files
		assertEquals(0, ArchiveClient.patchrestore("", "", "1", "alice@example.com", "", ""));
		assertEquals(1, withText(new File(home, "accounts/example.com/alice/Maildir/send"), "noodles at noon"));
		File dir = new File(home, "restored");
		dir.mkdirs();
		// With otherdir and a directory, files go under domain/user/send there and are named from
		// the subject.
		assertEquals(0, ArchiveClient.patchrestore("", "", "1", "alice@example.com", "otherdir", dir.getPath()));
		File[] sent = new File(dir, "example.com/alice/send").listFiles();
		assertEquals(1, sent.length);
		assertTrue(sent[0].getName(), sent[0].getName().startsWith("Lunch plan_"));
		assertEquals(3, ArchiveClient.patchrestore("", "", "1", "ghost@example.com", "otherdir", dir.getPath())); // no such user
	}

	@Test
	public void recoverSeveralWithOneReceiverList() throws Exception {
		// two mails, receivers named for the first only: the second is recovered to its own people
		String ids = one(search("zebra", null)).sDatafile.replace(':', '_') + "," + one(search(null, params("subject", "lunch"))).sDatafile.replace(':', '_');
		assertEquals(0, ArchiveClient.recover(alice, ids, "", "alice@example.com", false));
	}

	@Test
	public void indexBuildKeepsEveryMailboxOnReload() throws Exception {
		// Works in its own ib directory under the home rather than in the server's archive item.
		ArchiveItem ai = new ArchiveItem();
		ai.m_Path = new File(home, "ib").getPath();
		new File(ai.m_Path).mkdirs();
		IndexBuild ib = IndexBuild.getIndexBuild(ai);
		for (String name : new String[] { "a.arcdig", "b.arcdig" }) {
			IndexBuildItem ibi = new IndexBuildItem();
			ibi.m_digFileName = name;
			ibi.m_lReadPos = 2048;
			ib.addIndexBuildItem(ibi);
		}
		// Reading back b.arcdig, the second of the two items, after save shows that the reload
		// keeps every entry, not only the first.
		ib.save();
		assertEquals(2048, IndexBuild.getIndexBuild(ai).getIndexBuildItem("b.arcdig").m_lReadPos);
	}

	@Test
	public void theConsoleDropsAndChecksAFilesIndex() throws Exception {
		// sumdoc reports both of alice's archived mails.
		assertEquals("200 total : 2\n", ServerLines.run(port, "sumdoc alice@example.com", "200", "201", "5"));
		assertEquals("200 success to delfileindex(old00001)\n", ServerLines.run(port, "delfileindex old00001", "200", "5"));
		// The drop takes effect later, so the test polls until searches come back empty.
		ServerHomeSupport.waitFor(() -> search("", params("archivetype", "-1")).reLists.isEmpty());
		assertEquals(0, search("", params("archivetype", "-1")).reLists.size());
		String s = ServerLines.run(port, "checkindex old00001", "200", "5");
		// checkindex re-adds the archive file, reporting it on a 300 line before the final 200
		// line, and the reindex is again polled for.
		assertTrue(s, s.endsWith("200 success to checkindex(old00001)\n") && s.contains("300 add archive file(old00001.arcdata:20:"));
		ServerHomeSupport.waitFor(() -> search("", params("archivetype", "-1")).reLists.size() == 2);
		assertEquals("Zebra report", one(search("zebra", null)).sSubject);
		// A path given instead of a file name is refused with 501.
		assertEquals("501 params error\n", ServerLines.run(port, "checkindex ../../conf/server", "200", "5"));
	}

	/**
	 * Counts the files in dir whose bytes, read as ISO-8859-1, contain the text.
	 */
	static int withText(File dir, String text) throws Exception {
		int n = 0;
		for (File f : dir.listFiles())
			if (new String(java.nio.file.Files.readAllBytes(f.toPath()), "ISO-8859-1").contains(text))
				n++;
		return n;
	}
}
