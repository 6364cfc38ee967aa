/*
 * Tests the Mongo mail index store against a mongo-java-server running in memory on a free
 * loopback port. The class setup points the Mongo store's static host and port at that server and
 * selects the store through IndexGVars. The tests then add, count, list, flag, move and delete
 * items, using MSIndexItem values built by item. The tests share one store and one server, but
 * each writes under its own user: alice in one test, carol in the other.
 */
package dorvetix.mailindex.mailstore;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.util.TMConfig;

/**
 * The Mongo mail index store (SYS_MAILINDEX Mongo) against an in-process MongoDB wire server
 * (mongo-java-server, which still answers the 2.x driver's OP_QUERY).
 */
public class MongoStoreTest {
	static MongoServer server;
	static MailIndexStoreInterface store;
	static final String U = "alice", D = "example.com";

	@BeforeClass
	public static void start() {
		// The memory backend keeps its data only while the server runs. Binding to port 0 lets the
		// system pick a free port, which is read back from getLocalAddress.
		server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 0);
		// The Mongo store's static host and port are filled in before SYS_MAILINDEX selects the
		// Mongo store. The chosen instance is then kept in store for every test.
		MailIndexStoreInterfaceImpl_Mongo.MONGO_SERVER_URL = "127.0.0.1";
		MailIndexStoreInterfaceImpl_Mongo.MONGO_SERVER_PORT = server.getLocalAddress().getPort();
		TMConfig.SYS_MAILINDEX = "Mongo";
		IndexGVars.setMailIndex(TMConfig.SYS_MAILINDEX);
		store = IndexGVars.mailIndexStore;
	}

	@AfterClass
	public static void stop() {
		// The client is closed only if the store opened one. The wire server is then stopped at
		// once.
		if (MailIndexStoreInterfaceImpl_Mongo.mongo != null)
			MailIndexStoreInterfaceImpl_Mongo.mongo.close();
		server.shutdownNow();
	}

	/**
	 * Builds an item whose numbers all come from date. For date 1000 the size is 1100, the message
	 * date is 1000000 ms and the receive date is 1000005 ms. Flag 1 also marks an attachment.
	 */
	static MSIndexItem item(String mbtype, String msgid, String subject, long date, int flag) {
		MSIndexItem m = new MSIndexItem();
		m.m_sMbtype = mbtype;
		m.m_sMsgid = msgid;
		m.m_sMailFileName = msgid + ".eml";
		m.m_sSubject = subject;
		m.m_sFrom = "bob@example.com";
		m.m_sTo = "alice@example.com";
		m.m_lSize = 100 + date;
		m.m_iMailFlag = flag;
		m.m_bHasAttach = flag == 1;
		m.m_lModifyTime = date;
		m.m_dMessageDate = new Date(date * 1000);
		m.m_dReceviceDate = new Date(date * 1000 + 5);
		return m;
	}

	@Test
	public void addListUpdateDelete() {
		assertTrue(store instanceof MailIndexStoreInterfaceImpl_Mongo);
		assertEquals("c_alice___example_com", MailIndexStoreInterfaceImpl_Mongo.getTableName("alice@example.com"));
		assertEquals(0, store.addIndexItem(U, D, "inbox", item("inbox", "m1", "first", 1000, 0)));
		assertEquals(0, store.addIndexItem(U, D, "inbox", item("inbox", "m2", "second", 2000, 1)));
		assertEquals(0, store.addIndexItem(U, D, "sent", item("sent", "m3", "third", 3000, 1)));
		// same msgid again: kept once
		assertEquals(0, store.addIndexItem(U, D, "inbox", item("inbox", "m1", "dup", 4000, 0)));
		// Inbox holds m1 with flag 0 and m2 with flag 1, giving 2 in total, 1 new and 1 read. m3
		// went to sent, and the duplicate m1 added no row.
		assertEquals(2, store.getTotalmsg(U, D, "inbox"));
		assertEquals(1, store.getNewmsg(U, D, "inbox"));
		assertEquals(1, store.getReadmsg(U, D, "inbox"));

		MSIndexItem m1 = store.getMSIndexItem(U, D, "inbox", "m1");
		assertEquals("first", m1.m_sSubject);
		assertEquals("m1.eml", m1.m_sMailFileName);
		// These values are the first m1's, 100 + 1000 and 1000 * 1000 ms, so the later dup did not
		// replace it.
		assertEquals(1100, m1.m_lSize);
		assertEquals(1000000L, m1.m_dMessageDate.getTime());
		assertNull(store.getMSIndexItem(U, D, "inbox", "nosuch"));

		// bUp: newest first; iFrom -1 / iItems -1: all; iNew 0: unread only; iFrom 0 / iItems 1: the last one
		ArrayList all = store.getItemList(U, D, "inbox", -1, -1, true, 0, null, -1);
		assertEquals(2, all.size());
		assertEquals("second", ((MSIndexItem) all.get(0)).m_sSubject);
		assertEquals("first", ((MSIndexItem) store.getItemList(U, D, "inbox", 0, 1, true, 0, null, -1).get(0)).m_sSubject);
		// Ascending with the unread filter leaves only m1, the one flag-0 item.
		ArrayList unread = store.getItemList(U, D, "inbox", -1, -1, false, 1, null, 0);
		assertEquals(1, unread.size());
		assertEquals("m1.eml", ((MSIndexItem) unread.get(0)).m_sMailFileName);
		assertEquals("m2", store.getNextItemList(U, D, "inbox", "m1", true, 0, true, -1));
		// the folder index as MailIndex reads it from the store (no folder files to check): read and unread mail
		MailIndex mi = MailIndex.getMailIndex(null, U + "@" + D, "inbox", null, null, MailIndex.MailType_NORMAL, false, true);
		assertEquals(2, mi.getItemList(-1, -1, true, 0).size());

		assertEquals(0, store.setRead(U, D, "inbox", new String[] { "m1" }));
		assertEquals(0, store.getNewmsg(U, D, "inbox"));
		// Inbox items were stored with modify times 1000 and 2000, so a larger value shows setRead
		// stamped a newer time.
		assertTrue(store.getLastModifytime(U, D, "inbox") > 2000);
		// An unknown msgid makes setRead return 1 instead of 0.
		assertEquals(1, store.setRead(U, D, "inbox", new String[] { "nosuch" }));
		assertEquals(0, store.setUnread(U, D, "inbox", new String[] { "m2" }));
		// After m1 was read and m2 made unread, the unread-only list holds just m2.
		assertEquals("second", ((MSIndexItem) store.getItemList(U, D, "inbox", -1, -1, true, 0, null, 0).get(0)).m_sSubject);

		assertEquals(0, store.moveMsg(U, D, "inbox", "trash", "m2"));
		// moveMsg rewrites the item's folder, so m2 is found under trash with mbtype trash.
		assertEquals("trash", store.getMSIndexItem(U, D, "trash", "m2").m_sMbtype);
		assertEquals(1, store.getTotalmsg(U, D, "inbox"));
		assertEquals(0, store.delIndexItem(U, D, "inbox", "m1"));
		assertEquals(0, store.getTotalmsg(U, D, "inbox"));
		assertEquals(0, store.clearMsg(U, D, "trash"));
		assertEquals(0, store.getTotalmsg(U, D, "trash"));
		assertEquals(1, store.getTotalmsg(U, D, "sent"));
		// Items are kept per user, so bob's sent folder is empty though alice's holds m3.
		assertEquals(0, store.getTotalmsg("bob", D, "sent"));
	}

	@Test
	public void nextAndPreviousMail() {
		// with bUp the next mail after m2 is the newer m3 and the previous one the older m1, as in MailIndex
		for (int k = 1; k <= 3; k++)
			assertEquals(0, store.addIndexItem("carol", D, "inbox", item("inbox", "m" + k, "s" + k, k * 1000, 1)));
		// carol's m1 to m3 carry dates 1000, 2000 and 3000. The boolean before -1 picks the
		// direction: true gives m3 and false gives m1.
		assertEquals("m3", store.getNextItemList("carol", D, "inbox", "m2", true, 0, true, -1));
		assertEquals("m1", store.getNextItemList("carol", D, "inbox", "m2", true, 0, false, -1));
	}
}
