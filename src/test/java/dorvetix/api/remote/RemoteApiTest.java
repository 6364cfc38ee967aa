/*
 * Tests the remote API end to end. Before the web application starts, it writes an API account
 * into the sample home's server.xml. Then each R_* client is driven through one shared Env against
 * the running server, checking return codes, values read back and the files the server writes
 * under home: account files, the address book, domains.xml and the local spool. The tests run in
 * name order so that addressBook runs before any other address book is opened in this JVM. Several
 * tests rely on the sample accounts in example.com. Helpers write messages in maildir form and
 * build minimal R_UserAccount objects.
 */
package dorvetix.api.remote;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.api.remote.action.R_Action;
import dorvetix.api.remote.action.R_Admin;
import dorvetix.api.remote.addressbook.R_Addressbook;
import dorvetix.api.remote.domain.R_Domain;
import dorvetix.api.remote.message.R_FolderAdmin;
import dorvetix.api.remote.message.R_Message;
import dorvetix.api.remote.message.R_MessageAdmin;
import dorvetix.api.remote.organization.R_Organization;
import dorvetix.api.remote.sms.R_SMS;
import dorvetix.api.remote.user.R_UserAccount;
import dorvetix.mime.Message;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.test.WebAppTestSupport;
import dorvetix.util.ByteBuffer;
import dorvetix.util.Folder;
import dorvetix.util.Group;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.web.Domain;
import dorvetix.web.UserAccountAdmin;

/** The remote API (MailMain type=api) called through Env and the R_* clients on the sample home. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // addressBook first: see there
public class RemoteApiTest extends WebAppTestSupport {
	/**
	 * Shared by every test and created once in setApiAccount with the account written there, so
	 * every request authenticates as that API user.
	 */
	static Env env;

	/** Sets an API account in the home copy before the first request starts the application. */
	@BeforeClass
	public static void setApiAccount() throws Exception {
		setApiAccount(home, "apiuser", "api-secret");
		// The URL points at the mailmain servlet on the test server's port.
		env = Env.getEnv("http://127.0.0.1:" + port + "/tmweb/mailmain", "apiuser", "api-secret", false);
	}

	/**
	 * Removes any existing SYS_API_USERNAME or SYS_API_PASSWORD elements so repeated calls leave
	 * one pair, then inserts the new pair right after the opening GENERAL tag; without a literal
	 * "<GENERAL>" in the file nothing is inserted.
	 */
	public static void setApiAccount(File home, String name, String pwd) throws Exception {
		File f = new File(home, "conf/server.xml");
		String s = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		s = s.replaceAll("<SYS_API_(USERNAME|PASSWORD)>[^<]*</SYS_API_(USERNAME|PASSWORD)>", "");
		s = s.replace("<GENERAL>", "<GENERAL><SYS_API_USERNAME>" + name + "</SYS_API_USERNAME><SYS_API_PASSWORD>" + pwd + "</SYS_API_PASSWORD>");
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	/** A message in the user's maildir folder as the delivery code writes it (maildir prefix, then the MIME text). */
	public static void deliver(File home, String user, String folder, String msgid, String subject) throws Exception {
		// The file goes to accounts/example.com/<user>/Maildir/<folder>/<msgid>, and the file name
		// is the message id the API calls use.
		try (OutputStream out = new FileOutputStream(new File(home, "accounts/example.com/" + user + "/Maildir/" + folder + "/" + msgid))) {
			// The first prefix byte is the unread flag, which is why getNewMsgNum later counts
			// both delivered messages.
			out.write(new byte[] { Message.FLAG_UNREAD, 0, 0, 0, 0 });
			// The lines up to "." come before the headers; ISO-8859-1 keeps every character as one
			// byte.
			out.write(("\r\nR\r\n-----\r\n--------\r\n.\r\nFrom: alice@example.com\r\nTo: " + user + "@example.com\r\nSubject: " + subject
					+ "\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\nContent-Type: text/plain\r\n\r\nbody of " + subject + "\r\n").getBytes("ISO-8859-1"));
		}
	}

	/**
	 * Fills in only name, domain and a fresh profile and module; each test then sets the fields
	 * its call needs.
	 */
	static R_UserAccount rua(String user, String domain) {
		R_UserAccount rua = new R_UserAccount();
		rua.m_useraccount = new UserAccount();
		rua.m_useraccount.username = user;
		rua.m_useraccount.m_domain = domain;
		rua.m_useraccount.m_UserProfile = new UserProfile(user, domain);
		rua.m_useraccount.m_UserModule = new UserModule(user, domain);
		return rua;
	}

	@Test
	public void userAccounts() throws Exception {
		// auth returns 0 for a correct password and a non-zero code otherwise.
		assertEquals(0, R_UserAccount.auth(env, "alice", "example.com", "alice-secret"));
		assertNotEquals(0, R_UserAccount.auth(env, "alice", "example.com", "wrong"));
		assertEquals("alice", R_UserAccount.getUserAccount(env, "alice", "example.com").username);
		assertEquals(2, R_UserAccount.getUserAccountList(env, "example.com").size());

		R_UserAccount carol = rua("carol", "example.com");
		carol.m_useraccount.setPassword("carol-1");
		carol.m_useraccount.m_UserProfile.first_name = "Carol";
		carol.m_useraccount.enable = "true";
		carol.m_useraccount.enable_webaccess = "true";
		// Success is checked through the account.xml file the server creates for the new account.
		assertEquals(0, R_UserAccount.createUserAccount(env, carol));
		assertTrue(new File(home, "accounts/example.com/carol/account.xml").isFile());
		// Creating the same account again returns -2.
		assertEquals(-2, R_UserAccount.createUserAccount(env, carol));
		assertEquals("Carol", R_UserAccount.getUserAccount(env, "carol", "example.com").m_UserProfile.first_name);

		carol.m_useraccount.setPassword("carol-2");
		// The new password set on the object above is what gets sent, and the auth call then
		// proves it took effect.
		assertEquals(0, R_UserAccount.changeUserPassword(env, carol));
		assertEquals(0, R_UserAccount.auth(env, "carol", "example.com", "carol-2"));
		carol.m_useraccount.m_UserProfile.mobile = "13900000001";
		// The action constant selects which profile field is changed, here only the mobile number.
		assertEquals(0, R_UserAccount.changeProfile(env, carol, R_UserAccount.ACTION_PROFILE_MOBILE));
		assertEquals("13900000001", R_UserAccount.getUserAccount(env, "carol", "example.com").m_UserProfile.mobile);

		carol.m_useraccount.newusername = "carla";
		// The rename is driven by newusername; afterwards the old password authenticates under the
		// new name.
		assertEquals(0, R_UserAccount.changeUserName(env, carol, R_UserAccount.ACTION_ChangeUserName));
		assertEquals(0, R_UserAccount.auth(env, "carla", "example.com", "carol-2"));
		// Deletion uses the new name, and reading that account afterwards gives null.
		assertEquals(0, R_UserAccount.deleteUserAccount(env, rua("carla", "example.com")));
		assertNull(R_UserAccount.getUserAccount(env, "carla", "example.com"));

		R_UserAccount team = rua("team", "example.com");
		// A group account; its member list is managed through the group member actions below.
		team.m_useraccount.usertype = UserAccount.usertype_GROUP;
		team.m_useraccount.setPassword("team-1");
		team.m_useraccount.enable = "true";
		assertEquals(0, R_UserAccount.createUserAccount(env, team));
		// the group settings the admin's group screen writes (see SoapServicesTest)
		Files.write(new File(home, "accounts/example.com/team/group.xml").toPath(), "<group><users></users></group>".getBytes("UTF-8"));
		team.m_useraccount.m_Group = new Group();
		// The member to add is given as an address in the group's users field.
		team.m_useraccount.m_Group.users = "bob@example.com";
		assertEquals(0, R_UserAccount.addUserGroupMember(env, team, R_UserAccount.ACTION_AddUserGroupMember));
		assertEquals("bob@example.com", R_UserAccount.getUserGroupMember(env, team, R_UserAccount.ACTION_GetUserGroupMember));
		// Removal reuses the same users value, so the member list is left empty.
		assertEquals(0, R_UserAccount.delUserGroupMember(env, team, R_UserAccount.ACTION_DelUserGroupMember));
		assertEquals("", R_UserAccount.getUserGroupMember(env, team, R_UserAccount.ACTION_GetUserGroupMember));
		// A plain user object has no m_Group, and the server answers -3.
		assertEquals(-3, R_UserAccount.addUserGroupMember(env, rua("alice", "example.com"), R_UserAccount.ACTION_AddUserGroupMember)); // no member given
	}

	@Test
	public void messagesAndFolders() throws Exception {
		new File(home, "accounts/example.com/bob/Maildir/new/.gitkeep").delete(); // the repo's placeholder would count as a message
		// Two deliveries to "new" give a count of 2 through three different calls below.
		deliver(home, "bob", "new", "1765500000000.1.wm", "First");
		deliver(home, "bob", "new", "1765500000001.2.wm", "Second");
		assertEquals(2, R_MessageAdmin.getMessageCount(env, "bob", "example.com", "new"));
		assertEquals(2, R_UserAccount.getTotalMsgNum(env, rua("bob", "example.com"), "new"));
		assertEquals(2, R_UserAccount.getNewMsgNum(env, rua("bob", "example.com")));
		ArrayList<R_Message> list = new ArrayList<R_Message>();
		// The return value is the number of entries added to list, here both delivered messages.
		assertEquals(2, R_MessageAdmin.getRMessageList(env, "bob", "example.com", "new", 0, 10, list));
		R_Message rm = R_MessageAdmin.getRMessage(env, "bob", "example.com", "new", "1765500000000.1.wm");
		assertEquals("First", rm.Subject);
		assertTrue(R_MessageAdmin.getRMessageContent(env, "bob", "example.com", "new", "1765500000000.1.wm").contains("body of First"));
		// getMessage returns the raw message bytes, so the header line can be found as text.
		assertTrue(new String(R_MessageAdmin.getMessage(env, "bob", "example.com", "new", "1765500000001.2.wm"), "ISO-8859-1").contains("Subject: Second"));

		assertEquals(0, R_FolderAdmin.addFolder(env, "bob", "example.com", "Projects"));
		ArrayList<Folder> folders = new ArrayList<Folder>();
		assertEquals(0, R_FolderAdmin.getFolderList(env, "bob", "example.com", folders));
		String id = null;
		// The API names a folder by FolderName, an id; the display name given to addFolder comes
		// back in FolderDesc.
		for (Folder f : folders)
			if ("Projects".equals(f.FolderDesc))
				id = f.FolderName;
		assertNotNull(id);
		// After moving the first message, the new folder holds 1; deleting the second then leaves
		// "new" with 0.
		assertEquals(0, R_FolderAdmin.moveMessage(env, "bob", "example.com", "new", id, new String[] { "1765500000000.1.wm" }));
		assertEquals(1, R_MessageAdmin.getMessageCount(env, "bob", "example.com", id));
		assertEquals(0, R_FolderAdmin.deleteMessage(env, "bob", "example.com", "new", new String[] { "1765500000001.2.wm" }));
		assertEquals(0, R_MessageAdmin.getMessageCount(env, "bob", "example.com", "new"));
		// The test expects the folder id to stay valid after a rename, since the same id then
		// deletes the folder.
		assertEquals(0, R_FolderAdmin.renameFolder(env, "bob", "example.com", id, "Work"));
		assertEquals(0, R_FolderAdmin.delFolder(env, "bob", "example.com", id));

		assertEquals(0, R_MessageAdmin.sendMessage(env, "alice", "example.com", "bob@example.com", "Via API", "api body"));
		// Sending is checked by finding the subject in a spooled file, not in a mailbox.
		assertTrue(spoolContains("Via API"));
	}

	/** The sort number and the save-draft default are separate profile changes: the sort number leaves the default as it was. */
	@Test
	public void sortNumberAndSaveDraftChangeApart() throws Exception {
		R_UserAccount bob = rua("bob", "example.com");
		bob.m_useraccount.m_UserProfile.iSortno = 7;
		// This false value is on the object sent with the sort-number action, and must not be
		// stored by it.
		bob.m_useraccount.m_UserModule.default_savedraft = false;
		// Read straight from UserAccountAdmin in this JVM; the sample account starts with the
		// default true.
		assertTrue(UserAccountAdmin.getUserAccount("example.com", "bob").m_UserModule.default_savedraft);
		assertEquals(0, R_UserAccount.changeProfile(env, bob, R_UserAccount.Action_PROFILE_SORTNO));
		assertTrue(UserAccountAdmin.getUserAccount("example.com", "bob").m_UserModule.default_savedraft);
		// Only this action applies the false value, and the value read back then changes.
		assertEquals(0, R_UserAccount.changeProfile(env, bob, R_UserAccount.ACTION_PROFILE_DEFAULT_SAVEDRAFT));
		assertFalse(UserAccountAdmin.getUserAccount("example.com", "bob").m_UserModule.default_savedraft);
	}

	/** A member removed from a group leaves the other members whole, also one whose address ends with the removed one. */
	@Test
	public void groupMemberRemovalKeepsOtherMembers() throws Exception {
		R_UserAccount crew = rua("crew", "example.com");
		crew.m_useraccount.usertype = UserAccount.usertype_GROUP;
		crew.m_useraccount.setPassword("crew-1");
		crew.m_useraccount.enable = "true";
		assertEquals(0, R_UserAccount.createUserAccount(env, crew));
		Files.write(new File(home, "accounts/example.com/crew/group.xml").toPath(), "<group><users></users></group>".getBytes("UTF-8"));
		Files.write(new File(home, "accounts/example.com/crew/groupusers").toPath(), "jbob@example.com\r\n".getBytes("UTF-8"));
		crew.m_useraccount.m_Group = new Group();
		crew.m_useraccount.m_Group.users = "bob@example.com";
		assertEquals(0, R_UserAccount.addUserGroupMember(env, crew, R_UserAccount.ACTION_AddUserGroupMember));
		assertEquals(0, R_UserAccount.delUserGroupMember(env, crew, R_UserAccount.ACTION_DelUserGroupMember));
		assertEquals("jbob@example.com", R_UserAccount.getUserGroupMember(env, crew, R_UserAccount.ACTION_GetUserGroupMember));
	}

	/** Sent one by one (separate), the cc and bcc recipients get their messages too. */
	@Test
	public void separateSendReachesCcAndBcc() throws Exception {
		// One To, one Cc and one Bcc address are sent separately, and the test expects each to get
		// its own spooled copy.
		assertEquals(0, R_MessageAdmin.ADSendMessage(env, "alice@example.com", new String[] { "bob@example.com" }, new String[] { "alice@example.com" },
				new String[] { "postmaster@example.com" }, "Separate copies", "body", "3", false, false, null, true, R_MessageAdmin.SAVETYPE_SEND, null));
		// Only files containing this subject are counted, so messages spooled by other tests do
		// not change n; a missing spool directory gives 0.
		int n = 0;
		File[] fs = new File(home, "spool/local").listFiles();
		for (int i = 0; fs != null && i < fs.length; i++)
			if (fs[i].isFile() && new String(Files.readAllBytes(fs[i].toPath()), "ISO-8859-1").contains("Separate copies"))
				n++;
		assertEquals(3, n);
	}

	static boolean spoolContains(String text) throws Exception {
		// Reads each spool file as ISO-8859-1 text; listFiles returns null when the directory is
		// missing, and the result is then false.
		File[] fs = new File(home, "spool/local").listFiles();
		for (int i = 0; fs != null && i < fs.length; i++)
			if (fs[i].isFile() && new String(Files.readAllBytes(fs[i].toPath()), "ISO-8859-1").contains(text))
				return true;
		return false;
	}

	/**
	 * The personal address book, checked in the file the server writes. (UserAddrBook shares one cached list between
	 * all books and reloads it in a background thread while the next change is saved, so a longer sequence of changes
	 * or the public book after a personal one does not give stable results. And once another book was opened in this JVM,
	 * a personal book without a file yet cannot be opened (getAddresslist answers null): so this runs first.)
	 */
	@Test
	public void addressBook() throws Exception {
		AddressFolder af = new AddressFolder();
		af.m_id = "f1";
		af.m_FolderName = "Friends";
		af.m_foldertype = "personal";
		af.username = "alice";
		af.domain = "example.com";
		// The folder id "f1" set above is what addAddress_sid then names as the target folder.
		assertEquals(0, R_Addressbook.addFolder_sid(env, "", af));
		Address a = new Address();
		a.m_id = "a1";
		a.Name = "Dora";
		a.EmailAddress = "dora@example.org";
		a.m_foldertype = "personal";
		a.username = "alice";
		a.domain = "example.com";
		assertEquals(0, R_Addressbook.addAddress_sid(env, "f1", a));
		// The result is checked in the file the server writes rather than read back through the
		// API.
		String xml = new String(Files.readAllBytes(new File(home, "accounts/example.com/alice/address.xml").toPath()), "UTF-8");
		// (?s) lets "." cross line breaks. The pattern needs a Friends folder with id f1, followed
		// by the address's id, name and email, with only whitespace between them.
		assertTrue(xml, xml.matches("(?s).*<folder name=\"Friends\"[^>]*id=\"f1\".*<id>a1</id>\\s*<name>Dora</name>\\s*<email>dora@example.org</email>.*"));
	}

	@Test
	public void domains() throws Exception {
		R_Domain rd = new R_Domain();
		rd.m_domain = new Domain();
		rd.m_domain.DomainName = "other.example";
		assertEquals(0, R_Domain.createDomain(env, rd));
		// A second create of the same domain returns 2.
		assertEquals(2, R_Domain.createDomain(env, rd));
		rd.m_domain.HeloDomain = "smtp.other.example";
		assertEquals(0, R_Domain.updateDomain(env, rd, R_Domain.ACTION_UPDATE_HeloDomain));
		String xml = new String(Files.readAllBytes(new File(home, "conf/domains.xml").toPath()), "UTF-8");
		// The HELO change shows up as the HELODOMAIN attribute in domains.xml.
		assertTrue(xml, xml.contains("HELODOMAIN=\"smtp.other.example\""));
		assertEquals(0, R_Domain.deleteDomain(env, "other.example"));
		// After deleting, no mention of the domain is left anywhere in domains.xml.
		assertFalse(new String(Files.readAllBytes(new File(home, "conf/domains.xml").toPath()), "UTF-8").contains("other.example"));
		rd.m_domain.DomainName = "bad domain";
		// A domain name containing a space is refused with 3.
		assertEquals(3, R_Domain.createDomain(env, rd));
	}

	@Test
	public void organization() throws Exception {
		Enterprise e = new Enterprise();
		e.Id = "acme";
		e.Name = "Acme";
		assertEquals(0, R_Organization.addEnterprise(env, e));
		Department d = new Department();
		d.Id = "sales";
		d.Name = "Sales";
		// The department is placed under the enterprise, which is named here by its name "Acme",
		// not its id.
		assertEquals(0, R_Organization.addDepartment_byParentUid(env, "Acme", "", d));
		assertEquals(0, R_UserAccount.setUserOrganization_departmentid(env, "example.com", "alice", "Acme", "sales"));
		ArrayList orgs = R_UserAccount.getUserOrgList(env, rua("alice", "example.com"), R_UserAccount.ACTION_GetUserOrgList);
		assertEquals(1, orgs.size());
		// The department is reported by its id chain, enterprise id then department id, with the
		// name contained in Desc.
		assertEquals("/acme/sales", ((Department) orgs.get(0)).Id);
		assertTrue(((Department) orgs.get(0)).Desc.contains("Sales"));
		assertEquals(0, R_Organization.updateDepartment_byUid(env, "Acme", "sales", "Sales EU"));
		// After unsetting, the user's organisation list is empty.
		assertEquals(0, R_UserAccount.unsetUserOrganization_departmentid(env, "example.com", "alice", "Acme", "sales"));
		assertEquals(0, R_UserAccount.getUserOrgList(env, rua("alice", "example.com"), R_UserAccount.ACTION_GetUserOrgList).size());
		assertEquals(0, R_Organization.delDepartment_byUid(env, "Acme", "sales"));
		assertEquals(0, R_Organization.updateEnterprise(env, "Acme", "Acme Ltd"));
		// The object's Name is set to the renamed value before delEnterprise is called with that
		// object.
		e.Name = "Acme Ltd";
		assertEquals(0, R_Organization.delEnterprise(env, e));
	}

	@Test
	public void signIn() throws Exception {
		StringBuffer sid = new StringBuffer();
		// A successful login returns 0 and fills sid; a wrong password returns 3.
		assertEquals(0, R_Action.login(env, "alice", "example.com", "alice-secret", 600, sid));
		assertTrue(sid.length() > 0);
		assertEquals(3, R_Action.login(env, "alice", "example.com", "wrong", 600, new StringBuffer()));
		StringBuffer sessionid = new StringBuffer();
		assertEquals(0, R_Action.login_Session(env, "bob", "example.com", "bob-secret", sessionid));
		assertTrue(sessionid.length() > 0);
		// This call only has to succeed; the sid it fills is not checked.
		assertEquals(0, R_Action.getLoginSid(env, "bob", "example.com", 600, new StringBuffer()));
		assertEquals(0, R_Action.Logout(env, "bob", "example.com"));
	}

	/** The refused API account, an unknown class or action, and the clients that have no handler on the server (R_Admin, R_SMS). */
	@Test
	public void errorCodes() throws Exception {
		// Same URL but a wrong API password: executeRequest returns 2 with the body "noauth", and
		// the client method maps this to -1.
		Env bad = Env.getEnv(env.m_url, "apiuser", "wrong", false);
		ByteBuffer bb = new ByteBuffer();
		assertEquals(2, bad.executeRequest("<request/>", "R_UserAccount", "GetUserAccount", bb));
		assertEquals("noauth", Env.parseGeneralResponse(bb.toString("utf-8")));
		assertEquals(-1, R_FolderAdmin.addFolder(bad, "bob", "example.com", "X"));
		bb = new ByteBuffer();
		// An unknown action still returns 0 from executeRequest; the refusal is only in the body,
		// "noaction".
		assertEquals(0, env.executeRequest("<request/>", "R_UserAccount", "NoSuchAction", bb));
		assertEquals("noaction", Env.parseGeneralResponse(bb.toString("utf-8")));
		// Per the class comment these clients have no server handler; R_Admin reports 3 and R_SMS
		// reports -3.
		assertEquals(3, R_Admin.addMailmonitor(env, null, R_Admin.MONITOR_TYPE_SEND, "m1", "alice@example.com", "bob@example.com"));
		assertEquals(-3, R_SMS.getSMS(env, new ArrayList()));
		// An unknown class gets the same "noaction" reply as an unknown action.
		assertEquals("noaction", post("/tmweb/mailmain?type=api", "request.apiname", "apiuser", "request.apipassword", "api-secret",
				"request.class", "R_Nothing", "request.action", "Auth"));
		// a plain HTTP call: the values are request.property.* parameters, the reply a bare word
		String[] plain = { "request.apiname", "apiuser", "request.apipassword", "api-secret", "request.class", "R_UserAccount", "request.action", "Auth",
				"request.property.username", "alice", "request.property.domain", "example.com", "request.property.password", "" };
		// The password is the last array element, so one array serves both the right and the wrong
		// attempt.
		plain[plain.length - 1] = "alice-secret";
		assertEquals("ok", post("/tmweb/mailmain?type=api", plain));
		plain[plain.length - 1] = "wrong";
		assertEquals("fail", post("/tmweb/mailmain?type=api", plain));
		// a delete without a user name deletes nothing
		assertEquals("notexist", post("/tmweb/mailmain?type=api", "request.apiname", "apiuser", "request.apipassword", "api-secret", "request.class",
				"R_UserAccount", "request.action", "DeleteUserAccount", "request.property.username", "", "request.property.domain", "example.com"));
		// Nothing is expected to listen on port 1 of the loopback address, so the request fails to
		// connect and executeRequest returns 1.
		assertEquals(1, Env.getEnv("http://127.0.0.1:1/tmweb/mailmain", "apiuser", "api-secret", false).executeRequest("<request/>", "R_Action", "Login", new ByteBuffer()));
	}
}
