/*
 * Calls the four SOAP services of the running web app over HTTP through Axis2 and checks their
 * JSON or XML answers and the files they change under the test home. call builds each request by
 * hand. json adds resultType json and parses the answer, ok also asserts success, and cat joins
 * argument arrays. The API account is written once per class, and MailMain is requested before
 * each test so the services have their configuration. The tests cover users and groups, messages
 * and sending, organization changes and moves, argument errors, and address book folders.
 */
package dorvetix.webservice;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.AxisFault;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.api.remote.RemoteApiTest;
import dorvetix.test.WebAppTestSupport;

/** The four SOAP services under Axis2's servlet, called as the clients of dorvetix.webservice.test call them. */
public class SoapServicesTest extends WebAppTestSupport {

	@BeforeClass
	public static void setApiAccount() throws Exception {
		// Every call() sends apiName admin and json() sends this password, so the account must
		// exist before any test. A call with another password is answered with auth error.
		RemoteApiTest.setApiAccount(home, "admin", "123456");
	}

	/** The web services use the configuration that the first MailMain request loads. */
	@Before
	public void startApp() throws Exception {
		mailmain();
	}

	/**
	 * One operation as TestUser &amp; co. send it: SOAPAction urn:&lt;op&gt;, the element &lt;op&gt; with one element per
	 * argument in the service's namespace (Axis2 takes them by name in the order of the Java parameters), apiName and
	 * apiPassword first; the text of the reply's "return".
	 */
	static String call(String service, String op, String apiPassword, String... args) throws Exception {
		String ns = "http://" + (service.equals("TM_MESSAGE") ? "message" : service.equals("TM_User") ? "user"
				: service.equals("TM_Organization") ? "organization" : "addressbook") + ".webservice.dorvetix";
		Options o = new Options();
		o.setTo(new EndpointReference("http://127.0.0.1:" + port + "/tmweb/services/" + service));
		o.setAction("urn:" + op);
		ServiceClient client = new ServiceClient();
		try {
			client.setOptions(o);
			OMFactory fac = OMAbstractFactory.getOMFactory();
			// The empty prefix makes ns the default namespace, so the operation element and each
			// argument element are in the service's namespace.
			OMNamespace ona = fac.createOMNamespace(ns, "");
			OMElement method = fac.createOMElement(op, ona);
			// apiName and apiPassword go ahead of the caller's pairs. For example, args
			// {"userName", "carol"} gives six strings and so three child elements, the first two
			// being the API account's.
			String[] all = cat(new String[] { "apiName", "admin", "apiPassword", apiPassword }, args);
			// Elements are built from pairs of name and text. With an odd count the last name has
			// no value, fails i + 1 < length and is dropped.
			for (int i = 0; i + 1 < all.length; i += 2) {
				OMElement e = fac.createOMElement(all[i], ona);
				e.setText(all[i + 1]);
				method.addChild(e);
			}
			// The reply's return element holds the service's JSON or XML answer as text.
			return client.sendReceive(method).getFirstChildWithName(new QName(ns, "return")).getText();
		} finally {
			// The HTTP connection is released even when sendReceive throws, as the errors test
			// expects AxisFault on purpose.
			client.cleanupTransport();
		}
	}

	/** The operation with resultType json (appended unless the arguments place it), the answer parsed. */
	static JSONObject json(String service, String op, String... args) throws Exception {
		// When resultType is already among the pairs, as in messageService's bob array, no second
		// one is added.
		if (!Arrays.asList(args).contains("resultType"))
			args = cat(args, "resultType", "json");
		// json() always sends the right API password; errors() calls call() directly to send a
		// wrong one.
		return new JSONObject(call(service, op, "123456", args));
	}

	/** json() that must answer success. */
	static JSONObject ok(String service, String op, String... args) throws Exception {
		JSONObject jo = json(service, op, args);
		// The failure message carries the operation and the whole answer.
		assertTrue(op + ": " + jo, jo.getBoolean("success"));
		return jo;
	}

	static String[] cat(String[] a, String... b) {
		// copyOf pads a with nulls up to the joint length, then b fills that tail; cat({"x", "y"},
		// "z") gives {"x", "y", "z"}.
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * These are the changeProfile parameters after userName and domain, in the order Axis2 needs.
	 * userService sends "-" for every one of them except mobile.
	 */
	static final String PROFILE = "first_name last_name organization department address city postalcode position fax telephone state_province country items mobile sortno sec_email enable enable_smtp enable_pop3 enable_imap4 enable_xmpp enable_webaccess enable_localdomain enable_rcpt_localdomain default_savedraft pop3_force_delete enable_multipop clean_mail_interval clean_mail_interval_send disable_pop3_delete save_client_sentmail enable_sms enable_mms alias expiredtime max_mailbox_size max_mailbox_msgs fm_enable fm_size fm_upload_size wm_viewsrc sendmail_freq sendsms_freq sendmms_freq max_sendmail_size wm_max_attachment_size default_language disable_changepwd disable_profile disable_pop3agent disable_autoforward disable_autoreply disable_publicaddressbook disable_personaladdressbook disable_note disable_webmail_delete DN OU";

	@Test
	public void userService() throws Exception {
		String U = "TM_User";
		String[] carol = { "userName", "carol", "domain", "example.com" };
		assertEquals("alice", ok(U, "getUserAccount", "userName", "alice", "domain", "example.com").getString("username"));
		// At the start the domain holds two accounts, alice and bob.
		assertEquals(2, ok(U, "getUserAccountList", "domain", "example.com").getInt("total"));
		ok(U, "createUserAccount", "userName", "carol", "password", "carol-1", "usertype", "U", "domain", "example.com", "firstName", "Carol",
				"enable", "true", "enableWebaccess", "true");
		assertEquals("success", ok(U, "auth", cat(carol, "password", "carol-1")).getString("result"));
		assertEquals("fail", ok(U, "auth", cat(carol, "password", "wrong")).getString("result"));
		ok(U, "changeUserPassword", cat(carol, "password", "carol-2"));
		JSONObject auth = ok(U, "auth", cat(carol, "password", "carol-2"));
		assertEquals("success", auth.getString("result"));
		// The password that auth answers must equal the one getUserPassword gives for the same
		// user.
		String md5 = auth.getString("password");
		assertEquals(md5, ok(U, "getUserPassword", carol).getString("password"));
		List<String> profile = new ArrayList<String>(Arrays.asList(carol));
		for (String n : PROFILE.split(" ")) // "-" leaves a field as it is
			profile.addAll(Arrays.asList(n, n.equals("mobile") ? "13900000001" : "-"));
		ok(U, "changeProfile", profile.toArray(new String[0]));
		assertEquals("13900000001", ok(U, "getUserAccount", carol).getString("mobile"));
		// After the rename, auth under the new name with the same password still succeeds.
		ok(U, "changeUserName", cat(carol, "newName", "carla"));
		assertEquals("success", ok(U, "auth", "userName", "carla", "domain", "example.com", "password", "carol-2").getString("result"));
		ok(U, "deleteUserAccount", "userName", "carla", "domain", "example.com");
		// Deleting the account removes its folder under accounts.
		assertFalse(new File(home, "accounts/example.com/carla").exists());
		// An alias that no account has answers success false, so json is used here instead of ok.
		assertFalse(json(U, "getUserAccountbyAlias", "aliasName", "nobody@example.com").getBoolean("success"));

		// usertype G makes a group account.
		ok(U, "createUserAccount", "userName", "team", "password", "team-1", "usertype", "G", "domain", "example.com", "enable", "true");
		// the group settings the admin's group screen writes (createUserAccount writes none; without the file, Group.init
		// never reads the member list and UserAccountAdmin.getUserAccount reloads the group without end)
		Files.write(new File(home, "accounts/example.com/team/group.xml").toPath(), "<group><users></users></group>".getBytes("UTF-8"));
		String[] team = { "groupName", "team", "groupDomain", "example.com" };
		ok(U, "addUserGroupMember", cat(team, "userGroupMember", "bob@example.com"));
		assertEquals("bob@example.com", ok(U, "getUserGroupMember", team).getString("userGroupMember"));
		ok(U, "delUserGroupMember", cat(team, "userGroupMember", "bob@example.com"));
		// With its only member removed, the group answers an empty or missing userGroupMember, and
		// optString turns a missing one into "".
		assertEquals("", ok(U, "getUserGroupMember", team).optString("userGroupMember"));

		new File(home, "accounts/example.com/alice/Maildir/new/.gitkeep").delete(); // the repo's placeholder would count as a message
		RemoteApiTest.deliver(home, "alice", "new", "1765500000002.3.wm", "Hello");
		String[] alice = { "userName", "alice", "domain", "example.com" };
		assertEquals(1, ok(U, "getUserTotalMsgNum", cat(alice, "mbtype", "new")).getInt("totalMsgNumber"));
		assertEquals(1, ok(U, "getUserNewMsgNum", cat(alice, "mbtype", "new")).getInt("newMsgNumber"));
		// The first folder of the list is the inbox, named new, holding the one message just
		// delivered.
		JSONObject inbox = ok(U, "getFolderList", alice).getJSONArray("folders").getJSONObject(0);
		assertEquals("new", inbox.getString("foldername"));
		assertEquals(1, inbox.getInt("totalmsg"));
		// getLoginSid answers a non-empty sid for the given timeout.
		assertTrue(ok(U, "getLoginSid", cat(alice, "timeout", "600")).getString("sid").length() > 0);

		ok("TM_Organization", "addEnterprise", "enperisenameId", "beta", "enperiseName", "Beta");
		ok("TM_Organization", "addDepartment", "enperiseName", "Beta", "addtype", "1", "name", "Ops", "id", "ops");
		// type 1 with org_identify names the department by its id ops, which sits under the
		// enterprise beta, hence /beta/ops.
		ok(U, "setUserOrganization", cat(alice, "type", "1", "org_identify", "ops"));
		assertEquals("/beta/ops", ok(U, "getUserOrgList", alice).getJSONArray("items").getJSONObject(0).getString("orgFullId"));
		ok(U, "reSetUserOrganization", cat(alice, "type", "1", "org_identify", "ops"));
		// reSetUserOrganization removed alice's only entry; reSetAllUserOrganization is then
		// checked the same way.
		assertEquals(0, ok(U, "getUserOrgList", alice).getJSONArray("items").length());
		ok(U, "setUserOrganization", cat(alice, "type", "1", "org_identify", "ops"));
		ok(U, "reSetAllUserOrganization", cat(alice, "type", "1", "org_identify", "ops"));
		assertEquals(0, ok(U, "getUserOrgList", alice).getJSONArray("items").length());
	}

	@Test
	public void messageService() throws Exception {
		String M = "TM_MESSAGE";
		new File(home, "accounts/example.com/bob/Maildir/new/.gitkeep").delete();
		RemoteApiTest.deliver(home, "bob", "new", "1765500000000.1.wm", "First");
		RemoteApiTest.deliver(home, "bob", "new", "1765500000001.2.wm", "Second");
		// The bob array already carries resultType json, so json() adds none.
		String[] bob = { "userName", "bob", "domain", "example.com", "folderName", "new", "resultType", "json" };
		assertEquals(2, ok(M, "getMessageCount", bob).getInt("messageCount"));
		assertEquals(2, ok(M, "getMessageIDList", cat(bob, "sFrom", "0", "sCount", "10")).getJSONArray("messageIds").length());
		assertEquals(2, ok(M, "getRMessageNewList", bob).getInt("total"));
		// Starting at 1 leaves one of the two messages, so sFrom skips that many messages from the
		// start.
		assertEquals(1, ok(M, "getRMessageList", cat(bob, "sFrom", "1", "sCount", "10")).getJSONArray("messages").length());
		assertEquals("First", ok(M, "getRMessage", cat(bob, "messageID", "1765500000000.1.wm")).getString("subject"));
		// The content is the delivered body with its CRLF line end.
		assertEquals("body of First\r\n", ok(M, "getRMessageContent", cat(bob, "messageID", "1765500000000.1.wm")).getString("messageContent"));
		assertTrue(ok(M, "getMessage", cat(bob, "messageID", "1765500000001.2.wm")).getString("messageBody").contains("Subject: Second"));
		// Only the success of the search is checked, not what it finds.
		ok(M, "searchMail", "userName", "bob", "domain", "example.com", "subject", "Second", "folder", "new", "startIndex", "0", "limit", "10");
		ok(M, "deleteMsg", "userName", "bob", "domain", "example.com", "mbtype", "new", "msgIds", "1765500000001.2.wm");
		// After one of the two messages is deleted, the count drops to 1.
		assertEquals(1, ok(M, "getMessageCount", bob).getInt("messageCount"));

		ok(M, "sendMessage", "userName", "alice", "domain", "example.com", "to", "bob@example.com", "subject", "Soap one", "body", "b1", "sUseHtml", "false");
		ok(M, "ADSendMessage", "from", "alice@example.com", "tos", "bob@example.com;", "subject", "Soap two", "body", "b2", "sHtml", "false", "sSendType", "1",
				"folderName", "send", "resultType", "json", "cc", "", "bcc", "");
		// Both immediate sends must leave a file in spool/local holding their subject.
		assertTrue(spoolHas("Subject: Soap one") && spoolHas("Subject: Soap two"));
		// The sometime value holds this mail back, so it is stored under alice's sometime folder
		// instead of the spool.
		ok(M, "sendMessageSometime", "from", "alice@example.com", "tos", "bob@example.com", "subject", "Soap three", "body", "b3", "sHtml", "false", "sometime", "209912312359");
		File[] later = new File(home, "accounts/example.com/alice/sometime").listFiles();
		assertEquals(1, later.length);
		// ISO-8859-1 maps every byte to a character, so the ASCII subject is found whatever the
		// file's encoding.
		assertTrue(new String(Files.readAllBytes(later[0].toPath()), "ISO-8859-1").contains("Soap three"));
		// An unknown msgId gives a trace total of 0.
		assertEquals(0, ok(M, "getMailTraceDetail", "userName", "alice", "domain", "example.com", "msgId", "x", "start", "0", "limit", "10").getInt("total"));
		// withdraw works on the DaldaZo index store only, which is not there
		assertFalse(json(M, "withdraw", "userName", "alice", "domain", "example.com", "msgId", "x").getBoolean("success"));
	}

	/** WS_MessageAdmin.getMessage signs the user in with the password: a wrong one, or a message that is not there, answers null. */
	@Test
	public void messageAdminGetMessage() throws Exception {
		RemoteApiTest.deliver(home, "bob", "cur", "1765500000003.4.wm", "Fourth");
		// WS_MessageAdmin is called directly in the test JVM, not through SOAP.
		WS_MessageAdmin wma = new WS_MessageAdmin();
		assertEquals("Fourth", wma.getMessage("bob", "bob-secret", "example.com", "1765500000003.4.wm", "cur").getSubject());
		assertNull(wma.getMessage("bob", "wrong", "example.com", "1765500000003.4.wm", "cur"));
		assertNull(wma.getMessage("bob", "bob-secret", "example.com", "1765500000009.9.wm", "cur"));
	}

	static boolean spoolHas(String text) throws Exception {
		// A folder that listFiles cannot read gives null here, and the loop then throws.
		for (File f : new File(home, "spool/local").listFiles())
			if (new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").contains(text))
				return true;
		return false;
	}

	@Test
	public void organizationService() throws Exception {
		String O = "TM_Organization";
		// These limit pairs are appended to both the add and the update of the enterprise.
		String[] limits = { "receivecond", "", "receivecond_xmpp", "", "maxMailboxSize", "-1", "maxUsers", "-1" };
		ok(O, "addEnterprise", cat(new String[] { "enperisenameId", "acme", "enperiseName", "Acme", "desc", "", "SortNo", "1", "mailAddress", "", "binddomain", "" }, limits));
		// A second add with the same enterprise id is refused.
		assertFalse(json(O, "addEnterprise", "enperisenameId", "acme", "enperiseName", "Acme").getBoolean("success"));
		ok(O, "updateEnterprise", cat(new String[] { "enperisenameId", "acme", "enperiseName", "Acme Ltd", "desc", "d", "SortNo", "1", "mailAddress", "", "binddomain", "" }, limits));
		ok(O, "addDepartment", "enperiseName", "Acme Ltd", "parentdepartmentname", "", "parentdepartmentid", "", "addtype", "1", "parentDepartmentNameOrId", "",
				"name", "Sales", "id", "sales", "desc", "", "sortno", "1", "mailAddress", "", "binddomain", "", "notshowxmpp", "", "receivecond", "",
				"receivecond_xmpp", "", "maxUsers", "-1", "maxMailboxSize", "-1");
		ok(O, "updateDepartment", "enterpriseNameOrId", "acme", "parentDepartmentNameOrId", "", "name", "Sales EU", "id", "/acme/sales", "desc", "", "sortno", "1",
				"mailAddress", "", "binddomain", "", "notshowxmpp", "", "receivecond", "", "receivecond_xmpp", "", "maxUsers", "-1", "maxMailboxSize", "-1");
		// (?s) lets .* cross line ends. The enterprise and the department are renamed, and both
		// keep their short ids.
		assertTrue(org().matches("(?s).*<enterprise name=\"Acme Ltd\" id=\"acme\".*<department name=\"Sales EU\" id=\"sales\".*"));
		ok(O, "delDepartment", "enterprisename", "Acme Ltd", "name", "", "id", "sales", "deltype", "2");
		assertFalse(org().contains("Sales"));
		ok(O, "delEnterprise", "enperiseNameOrId", "Acme Ltd", "type", "1");
		// Deleting the enterprise leaves no trace of Acme in organization.xml.
		assertFalse(org().contains("Acme"));
	}

	@Test
	public void departmentWithSubdepartmentMovesWithItsUsers() throws Exception {
		String O = "TM_Organization";
		// Builds Gamma with A and B at the top, P under B and C under P.
		ok(O, "addEnterprise", "enperisenameId", "gamma", "enperiseName", "Gamma");
		ok(O, "addDepartment", "enperiseName", "Gamma", "addtype", "1", "name", "A", "id", "a");
		ok(O, "addDepartment", "enperiseName", "Gamma", "addtype", "1", "name", "B", "id", "b");
		// the default add type finds the parent by its full name; no parent id is sent
		ok(O, "addDepartment", "enperiseName", "Gamma", "parentdepartmentname", "/Gamma/B", "name", "P", "id", "p");
		ok(O, "addDepartment", "enperiseName", "Gamma", "parentdepartmentname", "/Gamma/B/P", "name", "C", "id", "c");
		String[] bob = { "userName", "bob", "domain", "example.com" };
		ok("TM_User", "setUserOrganization", cat(bob, "type", "1", "org_identify", "c"));
		// The user's entry gives the full id path down to c.
		assertEquals("/gamma/b/p/c", ok("TM_User", "getUserOrgList", bob).getJSONArray("items").getJSONObject(0).getString("orgFullId"));
		// P, named by its full id, moves from B to A, and C and bob's membership come along with
		// it.
		ok(O, "updateDepartment", "enterpriseNameOrId", "gamma", "parentDepartmentNameOrId", "/gamma/a", "name", "P", "id", "/gamma/b/p");
		// the stored entry (the tree in memory keeps the old parent until the next start)
		String users = new String(Files.readAllBytes(new File(home, "accounts/orguserlist.xml").toPath()), "UTF-8");
		assertTrue(users, users.contains("useraccount=\"bob@example.com\" departmentfullid=\"/gamma/a/p/c\""));
	}

	/**
	 * Reads the stored organization tree for the checks on renames and deletes.
	 */
	static String org() throws Exception {
		return new String(Files.readAllBytes(new File(home, "accounts/organization.xml").toPath()), "UTF-8");
	}

	/** The argument and API-account checks, and what the services make of element names other than their parameters'. */
	@Test
	public void errors() throws Exception {
		// With a wrong API password the answer carries the auth key instead of a result.
		assertEquals("auth error.", new JSONObject(call("TM_User", "getUserAccount", "wrong", "userName", "alice", "domain", "example.com", "resultType", "json")).getString("auth"));
		// Without domain the service answers Parameter error.
		assertEquals("Parameter error.", json("TM_User", "getUserAccount", "userName", "alice").getString("error"));
		// A domain with a space in it is refused by the name check.
		assertEquals("domainnameinvaild .", json("TM_User", "createUserAccount", "userName", "dave", "password", "dave-1", "usertype", "U",
				"domain", "example com", "enable", "true").getString("error"));
		assertEquals("Parameter error.", json("TM_Organization", "addDepartment", "enperiseName", "Acme", "name", "Sales").getString("error"));
		assertEquals("enterprise not  exists.", json("TM_Organization", "addDepartment", "enperiseName", "Nowhere", "name", "a", "id", "x").getString("error"));
		// With resultType xml an unknown user gives retCde -1 and a text saying it does not exist.
		String xml = call("TM_User", "getUserAccount", "123456", "userName", "nobody", "domain", "example.com", "resultType", "xml");
		assertTrue(xml, xml.contains("<retCde>-1</retCde>") && xml.contains("not exists"));
		// Axis2 takes the arguments by name, in the order of the Java parameters: an unknown name is refused
		for (String[] bad : new String[][] { { "TM_MESSAGE", "getMessageIDList", "userName", "bob", "domain", "example.com", "folderName", "new", "resultType", "json", "iFrom", "0" },
				{ "TM_User", "getUserAccount", "domain", "example.com", "userName", "alice", "resultType", "json" }, { "TM_User", "noSuchOperation" } })
			try {
				// Each bad case must throw AxisFault. fail() throws an AssertionError, which the
				// catch does not take, so an accepted call fails the test.
				call(bad[0], bad[1], "123456", Arrays.copyOfRange(bad, 2, bad.length));
				fail(bad[1]);
			} catch (AxisFault e) {
			}
	}

	@Test
	public void addressbookService() throws Exception {
		String A = "TM_AddressBook";
		String[] alice = { "userName", "alice", "domain", "example.com" };
		String[] folder = { "mailAddress", "", "receivecond", "", "folderType", "" };
		// The pairs are alice's, then the folder fields, then the empty mail address, receive
		// condition and folder type.
		ok(A, "addFolder", cat(cat(alice, "parentfolderId", "", "folderId", "", "addressType", "personal", "folderName", "Friends"), folder));
		ok(A, "addFolderBySid", cat(cat(alice, "parentfolderId", "", "folderId", "f2", "addressType", "personal", "folderName", "Work"), folder));
		// Dora is added with id a1 into folder f2, which the update and the delete below use.
		ok(A, "addAddressbookBySid", cat(alice, "folderId", "f2", "addressType", "personal", "addressName", "Dora", "addressEmail", "dora@example.org", "addressId", "a1"));
		// Eve is added with no folder id; the XML check below finds her before the folders.
		ok(A, "addAddressbook", cat(alice, "folderId", "", "addressType", "personal", "addressName", "Eve", "addressEmail", "eve@example.org"));
		ok(A, "updateAddressbookBySid", cat(alice, "addressId", "a1", "addressType", "personal", "addressName", "Dora B", "addressEmail", "dora@example.org"));
		ok(A, "updateFolderBySid", cat(alice, "folderId", "f2", "addressType", "personal", "folderName", "Office"));
		// with resultType json the book's XML is pasted into the JSON text as it is, so it is read as XML
		String xml = call(A, "getAddressFolder", "123456", cat(alice, "addressType", "personal", "resultType", "xml"));
		// After the updates, folder f2 is named Office and a1 is named Dora B.
		assertTrue(xml, xml.matches("(?s).*<name>Eve</name>.*<folder name=\"Friends\".*<folder name=\"Office\"[^>]*id=\"f2\".*<id>a1</id>\\s*<name>Dora B</name>.*"));
		// The pairs start with domain here, unlike the alice array, to match this operation's
		// parameter order.
		ok(A, "deleteAddressBySid", "domain", "example.com", "userName", "alice", "addressId", "a1", "addressType", "personal");
		ok(A, "deleteFolderBySid", cat(alice, "folderId", "f2", "addressType", "personal"));
		// a folder's mail address and receive condition are stored with it
		String[] club = { "mailAddress", "club@example.com", "receivecond", "group", "folderType", "personal" };
		ok(A, "addFolder", cat(cat(alice, "parentfolderId", "", "folderId", "", "addressType", "personal", "folderName", "Club"), club));
		ok(A, "addFolderBySid", cat(cat(alice, "parentfolderId", "", "folderId", "f3", "addressType", "personal", "folderName", "Team"), club));
		// After the deletes the file keeps Friends and Eve, while Office and Dora are gone.
		String file = new String(Files.readAllBytes(new File(home, "accounts/example.com/alice/address.xml").toPath()), "UTF-8");
		assertTrue(file.contains("Friends") && file.contains("Eve") && !file.contains("Office") && !file.contains("Dora"));
		// Both the add without an id and the add with id f3 store the mail address and the receive
		// condition as attributes.
		assertTrue(file, file.matches("(?s).*<folder name=\"Club\"[^>]*mailaddress=\"club@example.com\" receivecond=\"group\".*"
				+ "<folder name=\"Team\"[^>]*id=\"f3\" mailaddress=\"club@example.com\" receivecond=\"group\".*"));
	}
}
