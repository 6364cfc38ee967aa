package dorvetix.mailindex;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

import dorvetix.web.MailTestSupport;
import dorvetix.web.UserInfo;

/** The folder index of an Inbox kept in the mail index store (MailIndex2 of the sample home, and MailIndex3): written, read back, updated. */
public class MailIndexTest extends MailTestSupport {

	/**
	 * Shared by reload and scenario, so both address the same account.
	 */
	private static String user;

	private static MailIndex reload() {
		// Drops the cached index, so the next read goes to the store and the folder files again.
		MailIndex.removeCache(user + "@example.com", "new");
		return MailIndex.getMailIndex(user, "example.com", "new", MailIndex.MailType_NORMAL);
	}

	@Test
	public void mailIndex2Store() throws Exception {
		scenario("alice");
		File[] stored = new File(home, "accounts/example.com/alice/mailindex2").listFiles();
		assertTrue(stored != null && stored.length > 0);
	}

	@Test
	public void mailIndex3Store() throws Exception {
		// The finally block restores MailIndex2, so later tests use the default store.
		IndexGVars.setMailIndex("MailIndex3"); // TMConfig.SYS_MAILINDEX MailIndex3: the H2 mail store database
		try {
			scenario("bob");
			assertTrue(new File(home, "mailstore").isDirectory());
		} finally {
			IndexGVars.setMailIndex("MailIndex2");
		}
	}

	private static void scenario(String name) throws Exception {
		user = name;
		deliverSamples(user);
		UserInfo ui = UserInfo.getSimpleUserInfo(user, "example.com");
		// Indexes the three sample files m1, m2 and m3.
		IndexUtil.addMail(ui, "new", new String[] { "m1", "m2", "m3" }, MailIndex.MailType_NORMAL, false);

		MailIndex mi = reload();
		assertEquals(3, mi.getTotalmsg());
		assertEquals(3, mi.getNewmsg());
		assertEquals("\u4f60\u597d", mi.getItem("m2").m_sSubject);
		assertTrue(mi.getItem("m3").m_bHasAttach);
		assertFalse(mi.getItem("m1").m_bHasAttach);

		// the quick search of a folder: subject, sender or recipient contains the words
		MailIndex found = MailIndex.getMailIndex(null, user + "@example.com", "new", dorvetix.util.Folder.getFloderPath("example.com",
				user, "new"), null, MailIndex.MailType_NORMAL, true, "ZHANG@", false, false);
		assertEquals(1, found.getTotalmsg());
		assertNotNull(found.getItem("m2"));

		// the items come from the store: a known file is not parsed again
		File m2 = new File(home, "accounts/example.com/" + user + "/Maildir/new/m2");
		// Only the file changes. The stored subject still comes back, so known files are not
		// parsed again.
		writeMail(user, "new", "m2", "Subject: changed\n\nx\n");
		assertEquals("\u4f60\u597d", reload().getItem("m2").m_sSubject);

		// read flag: first byte of the file and the stored item
		IndexUtil.setReadMail(ui, "new", new String[] { "m1" }, MailIndex.MailType_NORMAL);
		try (RandomAccessFile raf = new RandomAccessFile(new File(m2.getParentFile(), "m1"), "r")) {
			// The first byte of a maildir file is its read flag.
			assertEquals('R', raf.read());
		}
		mi = reload();
		assertEquals(1, mi.getItem("m1").m_iMailFlag);
		// Marking m1 read lowers the unread count from 3 to 2.
		assertEquals(2, mi.getNewmsg());
		assertEquals(2, mi.getNewItemList(true, IndexItemComparator.IndexItemComparator_MESSAGEDATE).size());

		// a file that is gone leaves the index; a file the store does not know is added
		assertTrue(m2.delete());
		writeMail(user, "new", "m4", "Subject: late arrival\nDate: Thu, 10 Dec 2026 10:00:00 +0000\n\nx\n");
		mi = reload();
		assertNull(mi.getItem("m2"));
		assertEquals("late arrival", mi.getItem("m4").m_sSubject);
		// m1, m3 and m4 remain: m2 was dropped and m4 added.
		assertEquals(3, mi.getTotalmsg());
		// newest first from the end of the date order
		assertEquals("m4", ((IndexItem) mi.getItemList(-1, 1, true, IndexItemComparator.IndexItemComparator_MESSAGEDATE).get(0)).m_sMailFileName);

		IndexUtil.delMail(ui, "new", new String[] { "m4" }, MailIndex.MailType_NORMAL, false);
		// The file must go too, or the next reload would add m4 back as an unknown file.
		new File(m2.getParentFile(), "m4").delete();
		assertNull(reload().getItem("m4"));
	}
}
