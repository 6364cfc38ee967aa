/*
 * Starts the web app on the sample home with short intervals for log deletion, postmaster-inbox
 * deletion and mail auto-deletion, and a backup period of 1. It then plants stale work: an old
 * webmail log, an old bounce in postmaster's inbox, a delayed-send envelope, and a past domain
 * note. The first sign-in starts JobManager's jobs, and jobsStartedWithTheApp polls until all of
 * them have acted. The other tests call a single job's run() directly and check the files. old()
 * dates the files three days back, and spool() gathers the spooled mails that contain a given
 * text.
 */
package dorvetix.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.util.UserSpace;
import dorvetix.web.AdminWebTestSupport;
import dorvetix.web.UserAccountAdmin;

/** The background jobs that start with the web app, each run once on the sample home as the scheduler runs it. */
public class JobsAdminTest extends AdminWebTestSupport {
	/**
	 * Set once in startWebApp and checked by jobsStartedWithTheApp after the jobs have run.
	 */
	private static File oldLog, sometime, oldInbox;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// The interval settings go into GENERAL and the backup period into BACKUP.
		startWithSettings("GENERAL", "<SYS_LOG_DELETE_INTERVAL>1</SYS_LOG_DELETE_INTERVAL>"
				+ "<SYS_POSTMASTER_INBOX_DELETE_INTERVAL>1</SYS_POSTMASTER_INBOX_DELETE_INTERVAL>"
				+ "<SYS_MAIL_AUTO_DELETE_INTERVAL>24</SYS_MAIL_AUTO_DELETE_INTERVAL>", "BACKUP", "<AUTO_BACKUP_PERIOD>1</AUTO_BACKUP_PERIOD>");
		// work for the jobs that JobManager starts with the app
		oldLog = old("logs/webmail/webmail2020-01-01.log", "old\n");
		oldInbox = old("accounts/root/postmaster/Maildir/new/100_1_bounce", "Subject: bounce\r\n\r\nx\r\n");
		// An envelope in alice's sometime folder. A SOMETIME line comes before MAIL FROM, and
		// SendSomeTime must drop it when it moves the mail to the spool.
		sometime = old("accounts/example.com/alice/sometime/200_1_later", "SOMETIME: 1000\r\nMAIL FROM: <alice@example.com>\r\n"
				+ "RCPT TO: <x@far.net>\r\n\r\nSubject: later\r\n\r\nsent later\r\n");
		File domains = new File(home, "conf/domains.xml");
		String xml = new String(Files.readAllBytes(domains.toPath()), "UTF-8");
		// Gives example.com a past note time, a note address and the disable flag. SendDomainNote
		// should then spool the note, disable the domain and clear NOTETIME.
		Files.write(domains.toPath(), xml.replace("NOTETIME=\"\" NOTEADDRESS=\"\" NOTESETDISABLE=\"FALSE\"",
				"NOTETIME=\"2020-01-01\" NOTEADDRESS=\"postmaster@root\" NOTESETDISABLE=\"TRUE\"").getBytes("UTF-8"));
		login("postmaster", "admin-secret", "root"); // the first request starts the app and JobManager's jobs
	}

	/** The mails in the local spool that contain the text. */
	private static String spool(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (File f : new File(home, "spool/local").listFiles()) {
			// Entries that are not files count as empty text, so only spooled files are matched.
			String mail = f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
			if (mail.contains(text))
				sb.append(mail);
		}
		return sb.toString();
	}

	private static File old(String path, String text) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		// Three days is 3 × 24 × 3600 × 1000 = 259,200,000 ms before now.
		f.setLastModified(System.currentTimeMillis() - 3L * 24 * 3600 * 1000);
		return f;
	}

	@Test
	public void jobsStartedWithTheApp() throws Exception {
		// This tries up to 100 times, 200 ms apart (about 20 seconds), until the three planted
		// files are gone and the domain note is in the spool.
		for (int i = 0; i < 100 && (oldLog.exists() || sometime.exists() || oldInbox.exists() || spool("Domain note").isEmpty()); i++)
			Thread.sleep(200);
		assertFalse(oldLog.exists()); // LogDelete
		// Logs remain in the folder, so only the old one was removed.
		assertTrue(new File(home, "logs/webmail").list().length > 0);
		assertFalse(oldInbox.exists()); // PostmasterInboxDelete
		assertFalse(sometime.exists()); // SendSomeTime: the envelope without the SOMETIME line goes to the spool
		String spool = spool("sent later");
		assertTrue(spool, spool.startsWith("MAIL FROM: <alice@example.com>\r\nRCPT TO: <x@far.net>\r\n\r\nSubject: later"));
		assertTrue(spool("Domain note: example.com").contains("postmaster@root")); // SendDomainNote: the note, the domain disabled
		String xml = new String(Files.readAllBytes(new File(home, "conf/domains.xml").toPath()), "UTF-8");
		assertTrue(xml.contains("NOTETIME=\"\""));
		assertTrue(xml, xml.contains("STATE=\"" + dorvetix.web.Domain.STATE_DISABLE + "\""));
	}

	@Test
	public void cleanMailMsgAndCheckGetPasswordInfo() throws Exception {
		// Bob's inbox gets one mail dated three days back and one current mail. Only the old one
		// should go under the auto-delete interval of 24 set at start.
		File oldMail = old("accounts/example.com/bob/Maildir/new/100_1_old", "Subject: old\r\n\r\nx\r\n");
		File newMail = new File(home, "accounts/example.com/bob/Maildir/new/200_1_new");
		Files.write(newMail.toPath(), "Subject: new\r\n\r\ny\r\n".getBytes());
		// bob's own setting cleans his sent mails after an hour (the server keeps them)
		File oldSent = old("accounts/example.com/bob/Maildir/send/100_1_sent", "Subject: sent\r\n\r\nx\r\n");
		File aliceSent = old("accounts/example.com/alice/Maildir/send/100_1_sent", "Subject: sent\r\n\r\nx\r\n");
		String sid = login("postmaster", "admin-secret", "root");
		assertTrue(ajax("updateUser", "sessionid", sid, "username", "bob", "domain", "example.com", "clean_mail_interval_send", "1")
				.getBoolean("success"));
		// The job runs on the test thread, so the checks below see its full result.
		new CleanMailMsg().run();
		assertFalse(oldMail.exists());
		assertTrue(newMail.exists());
		assertFalse(oldSent.exists());
		assertTrue(aliceSent.exists());

		File code = new File(home, "accounts/example.com/bob/getpassword.info");
		// Bob's file carries the timestamp 1000 ms after the epoch, which is long past, so it is
		// removed. Alice's carries the current time and is kept.
		Files.write(code.toPath(), "1000\tabc".getBytes());
		File fresh = new File(home, "accounts/example.com/alice/getpassword.info");
		Files.write(fresh.toPath(), (System.currentTimeMillis() + "\tabc").getBytes());
		new CheckGetPasswordInfo().run();
		assertFalse(code.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void cleanSpamVirusMsgDeletesOldSpamOnly() throws Exception {
		File oldSpam = old("accounts/example.com/alice/Maildir/spam/100_1_old", "Subject: spam\r\n\r\nx\r\n");
		File newSpam = new File(home, "accounts/example.com/alice/Maildir/spam/200_1_new");
		Files.write(newSpam.toPath(), "Subject: spam\r\n\r\ny\r\n".getBytes());
		new CleanSpamVirusMsg().run();
		assertFalse(oldSpam.exists());
		assertTrue(newSpam.exists());
	}

	@Test
	public void autoBackupSystemWritesAnArchiveOncePerPeriod() throws Exception {
		new AutoBackupSystem().run();
		// The first run in the period writes one zip. The second run in the same period writes
		// none, so the count stays 1.
		assertEquals(1, new File(home, "backup").list((d, n) -> n.endsWith(".zip")).length);
		new AutoBackupSystem().run();
		assertEquals(1, new File(home, "backup").list((d, n) -> n.endsWith(".zip")).length);
	}

	@Test
	public void resetAllUserSpaceCountsTheMail() throws Exception {
		String usedspace = new File(home, "accounts/example.com/bob/usedspace").getAbsolutePath();
		new ResetAllUserSpace().run();
		UserSpace before = UserAccountAdmin.getUserSpace(usedspace);
		Files.write(new File(home, "accounts/example.com/bob/Maildir/new/300_1_a").toPath(), "Subject: a\r\n\r\nhello\r\n".getBytes());
		new ResetAllUserSpace().run();
		UserSpace after = UserAccountAdmin.getUserSpace(usedspace);
		assertEquals(before.iMsgNum + 1, after.iMsgNum);
		// The new mail "Subject: a\r\n\r\nhello\r\n" is 10 + 2 + 2 + 5 + 2 = 21 bytes.
		assertEquals(before.iUsedSize_byte + 21, after.iUsedSize_byte);

		// then UserSpaceLowAlert warns the accounts with less free space than ALARM_MSGBOX_SIZE (50 KB)
		assertTrue(ajax("updateUser", "sessionid", login("postmaster", "admin-secret", "root"), "username", "bob", "domain",
				"example.com", "max_mailbox_size", "1").getBoolean("success"));
		// A file of 1000 × 1024 = 1,024,000 bytes is added on top of bob's limit of 1, so his free
		// space falls below the alert level.
		Files.write(new File(home, "accounts/example.com/bob/Maildir/new/300_1_big").toPath(), new byte[1000 * 1024]);
		new ResetAllUserSpace().run();
		String alerts = spool("User Space Capacity Low Alert");
		assertTrue(alerts, alerts.contains("RCPT TO: <bob@example.com>"));
		assertFalse(alerts.contains("alice@example.com")); // alice has no limit
	}
}
