package dorvetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** account.xml as UserAccount reads and writes it, and the password forms it may hold. */
public class UserAccountFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	UserAccount load(File f) throws Exception {
		// Set before every load. The static value stays false for later code in the same JVM.
		dorvetix.web.ServerConf.SYSTEM_ENABLE_ORGANIZATION = false; // no organization list outside a running server
		UserAccount ua = new UserAccount();
		ua.init(f.getAbsolutePath());
		return ua;
	}

	@Test
	public void accountFileReadWrittenAndPasswordChecked() throws Exception {
		File f = tmp.newFile("account.xml");
		Files.copy(new File("mailhome/accounts/example.com/alice/account.xml").toPath(), f.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		UserAccount ua = load(f);
		assertEquals("alice", ua.username);
		assertEquals("U", ua.usertype);
		assertEquals("true", ua.enable_webaccess);
		assertEquals(-1, ua.max_mailbox_size);
		assertTrue(ua.checkPassword("alice-secret"));
		// The check is case-sensitive.
		assertFalse(ua.checkPassword("alice-secreT"));
		// a client may send the md5 of the password instead
		assertTrue(ua.checkPassword("{md5}" + MD5.getHashString("alice-secret")));

		// The clear text of a password with XML specials must not appear in the written file, yet
		// it must still check after reading back.
		ua.setPassword_sys("new & <pass>");
		ua.enable_smtp = "false";
		ua.max_mailbox_msgs = 300;
		Files.write(f.toPath(), ua.getXML().getBytes("UTF-8"));
		assertFalse(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("new & <pass>"));
		UserAccount back = load(f);
		assertTrue(back.checkPassword("new & <pass>"));
		assertFalse(back.checkPassword("alice-secret"));
		assertEquals("false", back.enable_smtp);
		assertEquals(300, back.max_mailbox_msgs);

		// stored as an md5 hash (imported accounts): the clear password and the same hash pass
		back.setPassword("{md5}" + MD5.getHashString("pw1"));
		assertTrue(back.checkPassword("pw1"));
		assertTrue(back.checkPassword("{md5}" + MD5.getHashString("pw1")));
		assertFalse(back.checkPassword("pw2"));
		// An empty password never passes.
		assertFalse(back.checkPassword(""));
	}
}
