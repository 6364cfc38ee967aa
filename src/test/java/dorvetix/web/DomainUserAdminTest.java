/*
 * Drives the domain and user admin calls over HTTP and checks each answer against the files and
 * XML the server writes under the home. One test takes a domain through create, update, list and
 * delete; others check that quoted enterprise names survive a fresh read of domains.xml, that an
 * uploaded domain icon sets and then clears loginImgPath, and that a user goes through edit, batch
 * settings, paging, space reset and delete. The last tests check the error keys for bad names,
 * duplicates, a missing password and missing rights, and the domain limits on account count and
 * total mailbox size. Every test first logs in as the root postmaster and expects example.com with
 * alice and bob to exist.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;

/** Domains and users as the admin pages handle them (AjaxMain in Jetty), with the rules they rest on. */
public class DomainUserAdminTest extends AdminWebTestSupport {

	@Test
	public void domainCreateEditListDelete() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		// The name given as Test.Org is stored in lower case: the folder accounts/test.org,
		// NAME="test.org" in domains.xml and a match for the key "test".
		JSONObject jo = ajax("addDomain", "sessionid", sid, "name", "Test.Org", "users", "5", "max_mailbox_size", "20");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		assertTrue(new File(home, "accounts/test.org").isDirectory());
		assertTrue(read("conf/domains.xml").contains("NAME=\"test.org\""));
		assertEquals("test.org", names(ajax("getDomainList", "sessionid", sid, "key", "test")));

		// The update leaves fields it does not name alone, so max_mailbox_size keeps the 20 set at
		// creation.
		jo = ajax("updateDomain", "sessionid", sid, "name", "test.org", "users", "7", "enterpriseName", "Test Org");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		JSONObject d = ajax("findDomainByName", "sessionid", sid, "name", "test.org").getJSONObject("domain");
		assertEquals(7, d.getInt("users"));
		assertEquals(20, d.getInt("max_mailbox_size"));
		assertEquals("Test Org", d.getString("enterpriseName"));

		jo = ajax("delDomain", "sessionid", sid, "domain", "test.org");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// After the delete the search for "test" finds nothing, and names gives the empty string.
		assertEquals("", names(ajax("getDomainList", "sessionid", sid, "key", "test")));
		assertFalse(read("conf/domains.xml").contains("test.org"));
	}

	@Test
	public void enterpriseNameAndAddressWithQuotesAreReadBack() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		assertTrue(ajax("addDomain", "sessionid", sid, "name", "quote.org").getBoolean("success"));
		JSONObject jo = ajax("updateDomain", "sessionid", sid, "name", "quote.org", "enterpriseName", "Smith \"Tools\" & Sons",
				"enterpriseAddress", "Unit 5 \"B\", High St");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// domains.xml read again, as at the next start
		DomainList dl = new DomainList();
		// A new DomainList parses the file the update wrote, so the quotes and the & must come
		// back unescaped; finding example.com as well shows the rest of the file still parses.
		dl.init(new File(home, "conf/domains.xml").getAbsolutePath(), "");
		assertEquals("Smith \"Tools\" & Sons", dl.find("quote.org").enterpriseName);
		assertEquals("Unit 5 \"B\", High St", dl.find("quote.org").enterpriseAddress);
		assertTrue(dl.find("example.com") != null);
	}

	@Test
	public void domainInfoAndIcon() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		// The icon folder lies under the web application's real path, not the home, so the finally
		// block removes the file and the folders above it.
		File dir = new File(MailMain.application.getRealPath("enterprise/domainicon/example.com/"));
		try {
			// The part named login carries a four-byte body; it is saved as login.png in the
			// domain's icon folder, and the same name is used as icontype when deleting.
			multipart("login", "logo.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' }, "type", "msavedomaininfo", "sessionid", sid,
					"domain", "example.com", "enterpriseName", "Example Ltd");
			JSONObject d = ajax("findDomainByName", "sessionid", sid, "name", "example.com").getJSONObject("domain");
			assertEquals("Example Ltd", d.getString("enterpriseName"));
			assertTrue(read("conf/domains.xml").contains("loginImgPath=\"enterprise/domainicon/example.com/login.png\""));
			assertTrue(new File(dir, "login.png").exists());

			mailmain("type", "delDomainIcon", "sessionid", sid, "domain", "example.com", "icontype", "login");
			assertFalse(new File(dir, "login.png").exists());
			assertTrue(read("conf/domains.xml").contains("loginImgPath=\"\""));
		} finally {
			// File.delete only removes empty folders, so any of these folders still holding other
			// files stays.
			new File(dir, "login.png").delete();
			dir.delete();
			dir.getParentFile().delete();
			dir.getParentFile().getParentFile().delete();
		}
	}

	@Test
	public void userCreateEditListResetSpaceDelete() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		JSONObject jo = ajax("addUser", "sessionid", sid, "username", "carol", "domain", "example.com", "password", "Carol-pw1",
				"first_name", "Carol", "max_mailbox_size", "10");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// A working login shows the password given at creation was stored.
		login("carol", "Carol-pw1", "example.com");

		jo = ajax("updateUser", "sessionid", sid, "username", "carol", "domain", "example.com", "first_name", "Caroline");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		JSONObject u = ajax("findUserByName", "sessionid", sid, "domain", "example.com", "username", "carol").getJSONObject("user");
		assertEquals("Caroline", u.getString("first_name"));
		assertEquals(10, u.getInt("max_mailbox_size"));
		// the stored password is not given out; the form's empty one keeps it
		assertEquals("", u.getString("password"));
		assertTrue(ajax("updateUser", "sessionid", sid, "username", "carol", "domain", "example.com", "password", u.getString("password"),
				"encodetype", u.getString("encodetype")).getBoolean("success"));
		login("carol", "Carol-pw1", "example.com");

		// batch settings for two accounts
		jo = ajax("msavepatchuser", "sessionid", sid, "useraccounts", "alice@example.com;carol@example.com", "max_mailbox_msgs", "99");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// alice gets the new limit of 99 here; carol's shows up below as the 99 in "99(1)".
		assertEquals(99, ajax("findUserByName", "sessionid", sid, "domain", "example.com", "username", "alice").getJSONObject("user")
				.getInt("max_mailbox_msgs"));

		// list: sorted by name, paged two per page
		assertEquals("alice bob", names(ajax("getUserList", "sessionid", sid, "domain", "example.com", "sort", "1", "usersperpage", "2")));
		// With two per page, startindex 2 gives the third name, carol, while total still counts
		// all 3 accounts.
		jo = ajax("getUserList", "sessionid", sid, "domain", "example.com", "sort", "1", "usersperpage", "2", "startindex", "2");
		assertEquals("carol", names(jo));
		assertEquals(3, jo.getInt("total"));
		// the list by modification time: the newest (carol, just made) first
		UserAccountList ual = new UserAccountList();
		ual.init("example.com", UserAccountList.INITTYPE_USER_DOMAINADMIN, "", -1, 0, UserAccountList.SORTTYPE_MODTIME);
		assertEquals("carol", ((UserAccount) ual.alUserAccount.get(0)).username);

		// reset space: the used space is counted again from the mail in the Maildir
		Files.write(new File(home, "accounts/example.com/carol/Maildir/new/1.eml").toPath(), "Subject: x\r\n\r\nhello\r\n".getBytes());
		// The mail file was written straight into Maildir/new, behind the server's back, so only a
		// recount can see it.
		jo = ajax("mresetuserspace", "sessionid", sid, "useraccount", "carol@example.com");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		jo = ajax("getUserList", "sessionid", sid, "domain", "example.com", "key", "carol");
		// 99 is the message limit from the batch setting and 1 the recounted mail file.
		assertEquals("99(1)", jo.getJSONArray("items").getJSONObject(0).getString("allocatedUsedMsgs"));

		// The username is passed as the full address, with the domain given as well; the account
		// folder goes with it.
		jo = ajax("delUser", "sessionid", sid, "domain", "example.com", "username", "carol@example.com");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		assertFalse(new File(home, "accounts/example.com/carol").exists());
		assertEquals("alice bob", names(ajax("getUserList", "sessionid", sid, "domain", "example.com", "sort", "1")));
	}

	@Test
	public void domainAdminFormsOfferItsOwnDomain() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		assertTrue(ajax("addDomain", "sessionid", sid, "name", "adm.org", "users", "5").getBoolean("success"));
		// A user of type D in adm.org; logged in, its new-user and edit forms offer only adm.org
		// as domain.
		assertTrue(ajax("addUser", "sessionid", sid, "username", "dadmin", "domain", "adm.org", "password", "Dadmin-pw1", "usertype", "D")
				.getBoolean("success"));
		String dsid = login("dadmin", "Dadmin-pw1", "adm.org");
		assertEquals("[{\"domain\":\"adm.org\"}]", ajax("newUser", "sessionid", dsid).getJSONArray("domainArr").toString());
		assertEquals("[{\"domain\":\"adm.org\"}]", ajax("findUserByName", "sessionid", dsid, "domain", "adm.org", "username", "dadmin")
				.getJSONArray("domainArr").toString());
	}

	@Test
	public void domainAndUserRulesAndQuota() throws Exception {
		String sid = login("postmaster", "admin-secret", "root");
		// A name without a dot is refused, as is an existing domain.
		assertEquals("info.domainnameerror", ajax("addDomain", "sessionid", sid, "name", "nodot").getString("infokey"));
		assertEquals("info.domainexist", ajax("addDomain", "sessionid", sid, "name", "example.com").getString("infokey"));
		assertEquals("info.paramerror", ajax("addUser", "sessionid", sid, "username", "bad name", "domain", "example.com",
				"password", "x").getString("infokey"));
		assertEquals("info.userexist", ajax("addUser", "sessionid", sid, "username", "alice", "domain", "example.com",
				"password", "x").getString("infokey"));
		assertEquals("info.passwordlenless", ajax("addUser", "sessionid", sid, "username", "nopw", "domain", "example.com")
				.getString("infokey"));

		// a plain user may not create domains or users
		String asid = login("alice", "alice-secret", "example.com");
		// A plain user gets info.notright before any check of the name or password.
		assertEquals("info.notright", ajax("addUser", "sessionid", asid, "username", "zed", "domain", "example.com", "password", "x")
				.getString("infokey"));
		assertEquals("info.notright", ajax("addDomain", "sessionid", asid, "name", "z.org").getString("infokey"));

		// domain limits: 2 accounts, 30 MB in all
		assertTrue(ajax("addDomain", "sessionid", sid, "name", "q.org", "users", "2", "total_mailbox_size", "30").getBoolean("success"));
		// With 30 MB in all: u1 takes 20, a second 20 would make 40 and is refused, 10 makes
		// exactly 30 and is accepted; u3 then fails on the account count of 2, even with size 0,
		// and raising u2 to 11 would make 31.
		assertTrue(ajax("addUser", "sessionid", sid, "username", "u1", "domain", "q.org", "password", "Pw-12345", "max_mailbox_size",
				"20").getBoolean("success"));
		assertEquals("info.moresize", ajax("addUser", "sessionid", sid, "username", "u2", "domain", "q.org", "password", "Pw-12345",
				"max_mailbox_size", "20").getString("infokey"));
		assertTrue(ajax("addUser", "sessionid", sid, "username", "u2", "domain", "q.org", "password", "Pw-12345", "max_mailbox_size",
				"10").getBoolean("success"));
		assertEquals("info.moreusers", ajax("addUser", "sessionid", sid, "username", "u3", "domain", "q.org", "password", "Pw-12345",
				"max_mailbox_size", "0").getString("infokey"));
		// an existing account may not grow past the domain's space either
		assertEquals("info.moresize", ajax("updateUser", "sessionid", sid, "username", "u2", "domain", "q.org", "max_mailbox_size",
				"11").getString("infokey"));
	}
}
