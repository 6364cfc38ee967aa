/*
 * Drives MailMain's shared jobs over HTTP against the test home: reading and saving the system
 * configuration, with its rights checks and log entry; the browser-script resource answer; the
 * group address book; the common contacts; and the task queue. A class-level setup writes a
 * resource key, a contacts file and a task file into the home before the first request. Each test
 * then logs in through the inherited helper and calls actions with ajax or mailmain. It checks
 * both the JSON answers and the files those actions rewrite under home.
 */
package dorvetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

/** The jobs of the shared classes as MailMain runs them in Jetty. */
public class CoreWebTest extends WebAppTestSupport {

	/**
	 * The text is appended with a leading newline, so the new key starts on its own line whatever
	 * the file ends with. The contacts and tasks written below are what the contact and task tests
	 * count on.
	 */
	@BeforeClass
	public static void addHomeData() throws Exception {
		// before the first request (AppStart.init reads the resources): a browser-script string
		Files.write(new File(home, "conf/resource/en.properties").toPath(), "\njs.confirmdelete=Delete it?\n".getBytes("UTF-8"),
				StandardOpenOption.APPEND);
		// Carol has the higher number (5 against 2) but the older time (1000 against 2000). The
		// expected order, Carol first, therefore shows that the count, not the time, decides the
		// listing.
		write(new File(home, "accounts/example.com/alice/userCommonContacts"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<contacts>"
				+ "<contact email=\"carol@other.org\" name=\"Carol\" number=\"5\" time=\"1000\"/>"
				+ "<contact email=\"dave@other.org\" name=\"Dave\" number=\"2\" time=\"2000\"/></contacts>");
		// Two sign-up tasks, both in state wait, listed in file order. The task test agrees to t1,
		// refuses t2, and expects their STATE elements to become agree and refuse.
		write(new File(home, "conf/tasks.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TASKS>"
				+ "<TASK><ID>t1</ID><TYPE>reg</TYPE><USERACCOUNT>new@example.com</USERACCOUNT><DESC>sign-up</DESC><TIME>1</TIME><STATE>wait</STATE></TASK>"
				+ "<TASK><ID>t2</ID><TYPE>reg</TYPE><USERACCOUNT>x@example.com</USERACCOUNT><DESC>sign-up</DESC><TIME>2</TIME><STATE>wait</STATE></TASK></TASKS>");
	}

	/**
	 * Replaces the whole file, creating it when absent.
	 */
	static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()), "UTF-8");
	}

	@Test
	public void systemConfigIsReadAndSaved() throws Exception {
		// Without a session id the answer carries the infokey info.nologin instead of the
		// configuration.
		assertEquals("info.nologin", ajax("getSysConf", "subtype", "general").getString("infokey"));
		String admin = login("postmaster", "admin-secret", "root");
		JSONObject general = ajax("getSysConf", "sessionid", admin, "subtype", "general").getJSONObject("sysGeneralConf");
		assertEquals("TXT", general.getString("USER_AUTH_TYPE"));
		assertEquals(2000, general.getInt("SYS_LOG_MAXSIZE"));

		// a plain user may neither read (they hold the API and token sign-in passwords) nor save them
		String alice = login("alice", "alice-secret", "example.com");
		// Each of the four calls from here on is refused with info.noright for a plain user,
		// whatever subtype or setting is sent.
		assertEquals("info.noright", ajax("getSysConf", "sessionid", alice, "subtype", "general").getString("infokey"));
		assertEquals("info.noright", ajax("updateSysConf", "sessionid", alice, "subtype", "CommonAccountConf", "commonAccount", "x").getString("infokey"));
		assertEquals("info.noright", ajax("savetmc", "sessionid", alice, "WM_MAX_ATTACHMENT_SIZE", "9").getString("infokey"));
		assertEquals("info.noright", ajax("saveIMtmc", "sessionid", alice, "subtype", "webmail", "WM_WEBMAIL_PORT", "9").getString("infokey"));

		// One savetmc call may carry several settings, and both land in server.xml.
		assertTrue(ajax("savetmc", "sessionid", admin, "WM_MAX_ATTACHMENT_SIZE", "7", "WM_SHOW_BCC", "FALSE").getBoolean("success"));
		JSONObject web = ajax("getSysConf", "sessionid", admin, "subtype", "webmail").getJSONObject("sysWebMailConf");
		assertEquals(7, web.getInt("WM_MAX_ATTACHMENT_SIZE"));
		String xml = read("conf/server.xml");
		assertTrue(xml, xml.contains("<WM_MAX_ATTACHMENT_SIZE>7</WM_MAX_ATTACHMENT_SIZE>"));
		assertTrue(xml, xml.contains("<WM_SHOW_BCC>FALSE</WM_SHOW_BCC>"));
		// A setting that was not sent keeps its value, so the save is expected to merge into the
		// existing file rather than write only the sent keys.
		assertTrue(xml, xml.contains("<USER_AUTH_TYPE>TXT</USER_AUTH_TYPE>"));
		// the save is in the log
		assertTrue(logText().contains("postmaster@root save server config(2)"));
	}

	@Test
	public void jsResourceOfTheLanguage() throws Exception {
		JSONObject jo = ajax("getjsresource", "lang", "en");
		assertEquals("en", jo.getString("lang"));
		assertEquals("Delete it?", jo.getJSONObject("jsresource").getString("js.confirmdelete"));
		// The key appended at setup is present, while info.loginfail is expected to be absent from
		// the map.
		assertFalse(jo.getJSONObject("jsresource").has("info.loginfail"));
	}

	@Test
	public void groupAddressBook() throws Exception {
		// the administrator makes the group team@example.com: two members and one outside address
		String admin = login("postmaster", "admin-secret", "root");
		// Members are separated by semicolons and may include an address with no local account.
		// The password is sent empty.
		JSONObject made = ajax("addUserGroup", "sessionid", admin, "subtype", "new", "username", "team", "domain", "example.com",
				"password", "", "realname", "The Team", "visibletype", "EVERYONE_ALL", "enable", "true",
				"users", "alice@example.com;bob@example.com;friend@other.org");
		assertTrue(made.toString(), made.getBoolean("success"));
		String sid = login("bob", "bob-secret", "example.com");
		JSONArray groups = new JSONObject(mailmain("intertype", "ajax", "type", "getGroupList", "sessionid", sid)).getJSONArray("groups");
		assertEquals(1, groups.length());
		assertEquals("team@example.com", groups.getJSONObject(0).getString("email"));
		assertEquals("The Team", groups.getJSONObject(0).getString("realname"));
		assertFalse(groups.getJSONObject(0).getBoolean("noaction"));

		JSONArray users = ajax("getGroupUserList", "sessionid", sid, "groupname", "team@example.com").getJSONArray("addresslist");
		assertEquals(3, users.length());
		// Members come back in the order they were given. A local member gets the account's real
		// name, while the outside address has its own address as realname.
		assertEquals("alice@example.com", users.getJSONObject(0).getString("email"));
		assertEquals("Alice", users.getJSONObject(0).getString("realname"));
		assertEquals("friend@other.org", users.getJSONObject(2).getString("realname"));

		// An empty groupname asks for the top level, where the team group is flagged as having
		// child nodes.
		JSONArray nodes = ajax("getGroupTreeNodes", "sessionid", sid, "groupname", "").getJSONArray("groups");
		assertEquals("team@example.com", nodes.getJSONObject(0).getString("groupname"));
		assertTrue(nodes.getJSONObject(0).getBoolean("hasChildNodes"));

		JSONObject tree = ajax("getAddressBookTree", "sessionid", sid, "receiveBookType", "personal");
		assertTrue(tree.has("personal"));
		assertFalse(tree.has("domain"));
	}

	@Test
	public void commonContactsListedAndDeleted() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		JSONObject jo = ajax("getUserCommonContacts", "sessionid", sid, "showAll", "true");
		assertEquals(2, jo.getInt("total"));
		// most used first
		assertEquals("carol@other.org", jo.getJSONArray("contacts").getJSONObject(0).getString("email"));
		assertEquals("5", jo.getJSONArray("contacts").getJSONObject(0).getString("number"));

		// The emails parameter names the contact to drop, and the file itself is rewritten without
		// it.
		assertTrue(ajax("deleteUserCommonContacts", "sessionid", sid, "emails", "carol@other.org").getBoolean("success"));
		jo = ajax("getUserCommonContacts", "sessionid", sid, "showAll", "true");
		assertEquals(1, jo.getInt("total"));
		assertEquals("dave@other.org", jo.getJSONArray("contacts").getJSONObject(0).getString("email"));
		assertFalse(read("accounts/example.com/alice/userCommonContacts").contains("carol"));
	}

	@Test
	public void tasksListedAndAgreed() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		assertFalse(ajax("getTaskManageList", "sessionid", alice).getBoolean("success"));

		String admin = login("postmaster", "admin-secret", "root");
		JSONObject jo = ajax("getTaskManageList", "sessionid", admin);
		assertEquals(2, jo.getInt("total"));
		// Items keep the file order, so t1's account comes first.
		assertEquals("new@example.com", jo.getJSONArray("items").getJSONObject(0).getString("useraccount"));

		assertTrue(ajax("agreeTask", "sessionid", admin, "id", "t1").getBoolean("success"));
		// The refusal goes through the plain mailmain type mregtaskagree with agree false. Its
		// answer is not checked; the file state below is.
		mailmain("type", "mregtaskagree", "sessionid", admin, "id", "t2", "agree", "false");
		assertEquals("common.fail", ajax("agreeTask", "sessionid", admin, "id", "nosuch").getString("infokey"));
		String xml = read("conf/tasks.xml");
		assertTrue(xml, xml.contains("<ID>t1</ID><TYPE>reg</TYPE><USERACCOUNT>new@example.com</USERACCOUNT><DESC>sign-up</DESC><TIME>1</TIME><STATE>agree</STATE>"));
		assertTrue(xml, xml.contains("<TIME>2</TIME><STATE>refuse</STATE>"));
	}

	static String logText() throws Exception {
		StringBuilder sb = new StringBuilder();
		// Concatenates every file in the webmail log folder in whatever order listFiles gives,
		// which is enough for a contains check.
		for (File f : new File(home, "logs/webmail").listFiles())
			sb.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		return sb.toString();
	}
}
