package dorvetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

/** MailMain's dumpdb2txt and changeallpwdx (UserUtil) in Jetty. */
public class UserUtilWebTest extends WebAppTestSupport {

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()), "UTF-8");
	}

	@Test
	public void dumpAccountsToFilesThenResetAllPasswords() throws Exception {
		String admin = login("postmaster", "admin-secret", "root");
		// With the time set to 0, a rewrite of bob's file shows as a later modification time.
		new File(home, "accounts/example.com/bob/account.xml").setLastModified(0);
		// The fixture's comment is present beforehand, so its absence afterwards shows the file
		// was written anew.
		assertTrue(read("conf/domains.xml").contains("<!--"));

		assertEquals("dump success", mailmain("type", "dumpdb2txt", "sessionid", admin));
		// the domain list and every account are written anew from what the server holds
		String domains = read("conf/domains.xml");
		assertFalse(domains, domains.contains("<!--"));
		assertTrue(domains, domains.contains("NAME=\"example.com\""));
		assertTrue(new File(home, "accounts/example.com/bob/account.xml").lastModified() > 0);
		String bob = read("accounts/example.com/bob/account.xml");
		assertTrue(bob, bob.contains("<username>bob</username>") && bob.contains("{inner}"));
		// bob still logs in with his old password after the rewrite.
		login("bob", "bob-secret", "example.com");

		// every user of the listed domains gets the password 123456*; the system admin keeps his
		assertTrue(mailmain("type", "changeallpwdx", "sessionid", admin).endsWith("doChangeAllPwd success"));
		// alice's old password is refused after the reset.
		assertFalse(ajax("login", "uid", "alice", "pwd", "alice-secret", "domain", "example.com").getBoolean("success"));
		login("alice", "123456*", "example.com");
		login("bob", "123456*", "example.com");
		// The root postmaster keeps admin-secret.
		login("postmaster", "admin-secret", "root");
	}
}
