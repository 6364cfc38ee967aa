package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.init.ConvertUtil;
import dorvetix.init.convertor.ConvertResult;

/** The convertors of dorvetix.init.convertor that read exports from files, run from the convert page as a system admin. */
public class ConvertorsTest extends AdminWebTestSupport {

	@BeforeClass
	public static void startWebApp() throws Exception {
		startWithSettings();
		// the first request starts the app, whose start thread registers the convertors a while later
		login("postmaster", "admin-secret", "root");
		for (int i = 0; i < 120 && MailMain.s_config.m_ConvertorAdmin.getConvertor("MailEnable") == null; i++)
			Thread.sleep(250);
	}

	private static File write(String path, String text) throws Exception {
		File f = new File(home, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	private static String mail(String subject) {
		return "From: x@y.z\r\nTo: a@example.com\r\nSubject: " + subject + "\r\n\r\nbody of " + subject + "\r\n";
	}

	/** Mail files in a folder of a user of example.com. */
	private static int mails(String user, String folder) {
		String[] names = new File(home, "accounts/example.com/" + user + "/Maildir/" + folder).list((d, n) -> !n.startsWith("."));
		return names == null ? -1 : names.length;
	}

	/** Runs a conversion of sourcetype from the export at path (relative to the home) and gives the page's answer. */
	private static String convert(String sourcetype, String path, String... more) throws Exception {
		String[] args = { "type", "convertothermail", "sessionid", login("postmaster", "admin-secret", "root"), "sid", sourcetype,
				"sourcetype", sourcetype, "users", "example.com", "defaultdomain", "example.com", "domainspath",
				new File(home, path).getAbsolutePath() };
		String[] all = java.util.Arrays.copyOf(args, args.length + more.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		return mailmain(all);
	}

	@Test
	public void mailTrees() throws Exception {
		// CoreMail2: <user>/<x>####<n>/ system folders (1 = inbox); other folders are made by name
		write("cm2/alice/a####1/1tbiABCDEFGHIJKLMNOPQRS.eml", mail("cm2 inbox"));
		write("cm2/alice/Work/1tbiBBCDEFGHIJKLMNOPQRS.eml", mail("cm2 work"));
		int aliceNew = mails("alice", "new");
		String out = convert("CoreMail2", "cm2");
		assertTrue(out, out.contains("example.com\talice\t2\t"));
		assertEquals(aliceNew + 1, mails("alice", "new"));
		assertTrue(read("accounts/example.com/alice/folder.xml"), read("accounts/example.com/alice/folder.xml").contains("Work"));
		assertTrue(tree("accounts/example.com/alice/Maildir").contains("body of cm2 work"));

		// KerioMail: <user>/INBOX/#msgs into the folder "old", Sent Items/#msgs into send
		write("kerio/bob/INBOX/#msgs/1.eml", mail("kerio in"));
		write("kerio/bob/Sent Items/#msgs/2.eml", mail("kerio sent"));
		int bobSend = mails("bob", "send");
		out = convert("KerioMail", "kerio");
		assertTrue(out, out.contains("example.com\tbob\t2\t"));
		assertEquals(1, mails("bob", "old"));
		assertEquals(bobSend + 1, mails("bob", "send"));

		// MailEnable: <domain>/MAILROOT/<user>/INBOX/*.MAI into "old", other names left; createuser makes the missing accounts
		write("me/example.com/MAILROOT/alice/INBOX/1.MAI", mail("me in"));
		write("me/example.com/MAILROOT/alice/INBOX/2.txt", mail("me skipped"));
		write("me/example.com/MAILROOT/alice/Drafts/3.MAI", mail("me draft"));
		write("me/example.com/MAILROOT/jill/INBOX/4.MAI", mail("me jill"));
		int aliceDraft = mails("alice", "draft");
		out = convert("MailEnable", "me", "createuser", "1", "createuserpassword", "Jill-pw12");
		assertTrue(out, out.contains("example.com\talice\t2\t") && out.contains("example.com\tjill\t1\t"));
		login("jill", "Jill-pw12", "example.com");
		assertEquals(1, mails("alice", "old"));
		assertEquals(aliceDraft + 1, mails("alice", "draft"));

		// MDaemon_add: <domain>/<user>/<name>.IMAP/*.msg adds the user's own folders; INBOX.IMAP is not added again
		write("md/example.com/bob/Project.IMAP/1.msg", mail("md project"));
		write("md/example.com/bob/INBOX.IMAP/2.msg", mail("md inbox"));
		int bobNew = mails("bob", "new");
		out = convert("MDaemon_add", "md");
		assertTrue(out, out.contains("example.com\tbob\t1\t"));
		assertEquals(bobNew, mails("bob", "new"));
		assertTrue(read("accounts/example.com/bob/folder.xml").contains("Project"));
		assertTrue(tree("accounts/example.com/bob/Maildir").contains("body of md project"));

		// cyrusimap (built into ConvertFromOthermail): <user>/ files, but not the cyrus.* ones, into new
		write("cyr/bob/1.", mail("cyrus in"));
		write("cyr/bob/cyrus.header", "header");
		out = convert("cyrusimap", "cyr");
		assertTrue(out, out.contains("example.com\tbob\t1\t"));
		assertEquals(bobNew + 1, mails("bob", "new"));
	}

	@Test
	public void accountsWithMail() throws Exception {
		// HYCYRUSIMAP: users.ldif makes the accounts of the default domain; <first letter>/user/<name>/ holds the mail
		write("hy/users.ldif", "dn: uid=hank\nmailRoutingAddress: hank@example.com\nuserPassword:: "
				+ java.util.Base64.getEncoder().encodeToString("Hank-pw12".getBytes()) + "\n\n"
				+ "mailRoutingAddress: ivy@far.net\nuserPassword:: eA==\n\n");
		write("hy/h/user/hank/1.", mail("hy in"));
		write("hy/h/user/hank/cyrus.index", "index");
		write("hy/h/user/hank/sent-mail/2.", mail("hy sent"));
		String out = convert("HYCYRUSIMAP", "hy");
		assertTrue(out, out.contains("example.com\thank\t2\t"));
		login("hank", "Hank-pw12", "example.com");
		assertEquals(1, mails("hank", "new"));
		assertEquals(1, mails("hank", "send"));
		assertTrue(!new File(home, "accounts/example.com/ivy").exists());
	}

	@Test
	public void lastLdifRecordWithoutBlankLine() throws Exception {
		// HYCYRUSIMAP: the file's last record needs no blank line after it
		write("hy2/users.ldif", "dn: uid=kim\nmailRoutingAddress: kim@example.com\nuserPassword:: "
				+ java.util.Base64.getEncoder().encodeToString("Kim-pw1234".getBytes()) + "\n");
		write("hy2/k/user/kim/1.", mail("hy kim"));
		String out = convert("HYCYRUSIMAP", "hy2");
		assertTrue(out, out.contains("example.com\tkim\t1\t"));
		login("kim", "Kim-pw1234", "example.com");
	}

	@Test
	public void coreMail2StatusAfterLongLine() throws Exception {
		// CoreMail2: mbox.txt gives each id's status as the line's last character, 8 = unread
		write("cm3/bob/mbox.txt", "Messages of the user bob, from 1tbiZZZZ on: 0\nx1tbiCBCDEFGHIJKLMNOPQRS 8\n");
		write("cm3/bob/a####1/1tbiCBCDEFGHIJKLMNOPQRS.eml", mail("cm3 unread"));
		String out = convert("CoreMail2", "cm3");
		assertTrue(out, out.contains("example.com\tbob\t1\t"));
		String flags = ""; // the first byte of the converted mail: N unread, R read
		for (Object p : Files.walk(new File(home, "accounts/example.com/bob/Maildir").toPath()).filter(Files::isRegularFile).toArray()) {
			byte[] bs = Files.readAllBytes((java.nio.file.Path) p);
			if (new String(bs, "UTF-8").contains("body of cm3 unread"))
				flags += (char) bs[0];
		}
		assertEquals("N", flags);
	}

	@Test
	public void coreMail2GoesOnAfterAStrayFile() throws Exception {
		// CoreMail2: a file in a mail folder whose name is too short for a mail id is skipped, and the mails listed after it
		// are converted all the same
		for (int i = 0; i < 6; i++)
			write("cm4/bob/a####1/1tbi" + i + "BCDEFGHIJKLMNOPQRS.eml", mail("cm4 mail " + i));
		write("cm4/bob/a####1/ab", "index");
		write("cm4/bob/a####1/x1", "index");
		String out = convert("CoreMail2", "cm4");
		assertTrue(out, out.contains("example.com\tbob\t6\t"));
	}

	@Test
	public void mailBytesCopiedWhole() throws Exception {
		// a mail handed over as bytes (ConvertUtil.convertRawFileByte): UTF-8 text in which a byte ending in F is followed
		// by one starting with F ("?" before an emoji) is stored whole
		String text = mail("see you?\uD83D\uDE00 bye");
		byte[] data = text.getBytes("UTF-8");
		int aliceNew = mails("alice", "new");
		assertEquals(0, ConvertUtil.convertRawFileByte(UserInfo.getSimpleUserInfo("alice@example.com"), "0", data, 0,
				data.length, "new", true, new ConvertResult()));
		assertEquals(aliceNew + 1, mails("alice", "new"));
		assertTrue(tree("accounts/example.com/alice/Maildir/new").contains(text));
	}

	@Test
	public void ldifUserOnlyInItsOwnDomain() throws Exception {
		// HYCYRUSIMAP: postmaster@example.com's mail does not go to postmaster@root as well
		write("hy3/users.ldif", "dn: uid=postmaster\nmailRoutingAddress: postmaster@example.com\nuserPassword:: "
				+ java.util.Base64.getEncoder().encodeToString("Post-pw123".getBytes()) + "\n\n");
		write("hy3/p/user/postmaster/1.", mail("hy postmaster"));
		String out = convert("HYCYRUSIMAP", "hy3");
		assertTrue(out, out.contains("example.com\tpostmaster\t1\t") && !out.contains("root\tpostmaster"));
	}

	@Test
	public void mailEnableDomainFolderInCapitals() throws Exception {
		// MailEnable: the domain folder's case does not matter
		write("me2/Example.COM/MAILROOT/lena/INBOX/1.MAI", mail("me lena"));
		String out = convert("MailEnable", "me2", "createuser", "1", "createuserpassword", "Lena-pw12");
		assertTrue(out, out.contains("example.com\tlena\t1\t"));
		assertEquals(1, mails("lena", "old"));
	}

	@Test
	public void addressBooks() throws Exception {
		// CoreMail_address: <user>/address.txt, vCard-like lines whose values end at "[L:"; a contact's Grouping is its group's UID
		write("cma/alice/address.txt", "BEGIN:VCARD[L:1]\nN=[WST]:Friends[L:1]\nUID=[WST]:g1[L:1]\nX-TYPE=[WST]:group[L:1]\n"
				+ "EMAIL;PREF=[WST]:carol@far.net[L:1]\nFN=[WST]:Carol[L:1]\nGrouping=[WST]:g1[L:1]\n"
				+ "TEL;CELL;VOICE=[WST]:555-1[L:1]\nUID=[WST]:c1[L:1]\n");
		convert("CoreMail_address", "cma");
		// Extmail: <domain>/<user>/Maildir/abook.cf, a CSV whose first line names the columns
		write("ext/example.com/bob/Maildir/abook.cf", "\"Name\",\"Email\",\"Company\",\"Mobile\"\n\"Dan\",\"dan@far.net\",\"Acme\",\"555-2\"\n"
				+ "\"NoMail\",\"\",\"\",\"\"\n");
		String out = convert("Extmail_addressbook", "ext");
		assertTrue(out, out.contains("example.com\tbob\t1\t"));
		String alice = read("accounts/example.com/alice/address.xml"), bob = read("accounts/example.com/bob/address.xml");
		assertTrue(alice, alice.contains("carol@far.net") && alice.contains("Carol") && alice.contains("555-1")
				&& alice.indexOf("Carol") > alice.indexOf("<folder name=\"Friends\" reffolderid=\"\" id=\"g1\""));
		assertTrue(bob, bob.contains("dan@far.net") && bob.contains("Acme") && bob.contains("555-2") && !bob.contains("NoMail"));
	}

	@Test
	public void netDisks() throws Exception {
		// CoreMail_netdisk: <user>/root/ files and folders
		write("cmn/alice/root/Docs/a.txt", "file a");
		write("cmn/alice/root/b.txt", "file b");
		String out = convert("CoreMail_netdisk", "cmn");
		assertTrue(out, out.contains("example.com\talice\t2\t"));
		// WinWebMail: <user>/attFolders.ini names the folders; *.att go to the root, *.nts<i> to the i-th folder
		write("wwm/bob/attFolders.ini", "Papers\tx\n");
		write("wwm/bob/1.att", "Content-Type: text/plain\nContent-Disposition: attachment; name=\"r.txt\"\n\n\n\n"
				+ java.util.Base64.getEncoder().encodeToString("root file".getBytes()) + "\n");
		write("wwm/bob/2.nts0", "Content-Type: text/plain\nContent-Disposition: attachment; name=\"p.txt\"\n\n\n\n"
				+ java.util.Base64.getEncoder().encodeToString("paper file".getBytes()) + "\n");
		out = convert("WinWebMail_netdisk", "wwm");
		assertTrue(out, out.contains("example.com\tbob\t2\t"));
		String alice = read("accounts/example.com/alice/file/fileset.xml"), bob = read("accounts/example.com/bob/file/fileset.xml");
		assertTrue(alice, alice.contains("Docs") && alice.contains("a.txt") && alice.contains("b.txt"));
		assertTrue(bob, bob.contains("Papers") && bob.contains("r.txt") && bob.contains("p.txt"));
		assertTrue(bob, tree("accounts/example.com/bob/file/root").contains("paper file"));
	}

	@Test
	public void archive() throws Exception {
		// Archive: <user>/ files go into the archive store's data files (the store is there when archiving is set up)
		new File(home, "archive/data").mkdirs();
		write("arc/alice/1.eml", mail("archived one"));
		String out = convert("Archive", "arc");
		assertTrue(out, out.contains("example.com\talice\t1\t"));
		assertTrue(tree("archive").contains("archived one"));
	}

	/** The text of all files under a folder of the home. */
	private static String tree(String path) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object p : Files.walk(new File(home, path).toPath()).filter(Files::isRegularFile).toArray())
			sb.append(new String(Files.readAllBytes((java.nio.file.Path) p), "UTF-8"));
		return sb.toString();
	}
}
