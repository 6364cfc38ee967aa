package dorvetix.web;

import static org.junit.Assert.*;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mail filters, black and white lists, POP3 agent accounts, message phrases and custom folders, through MailMain. */
public class MailSettingsTest extends MailTestSupport {
	/**
	 * One session of alice serves every test in the class, so each test must leave her filter,
	 * list, agent and phrase state as it found it or check counts that allow for it.
	 */
	static String sid;

	@BeforeClass
	public static void signIn() throws Exception {
		sid = login("alice", "alice-secret", "example.com");
	}

	/**
	 * The list comes back in the order the server keeps, and the move step below relies on that
	 * order.
	 */
	private static JSONArray filters() throws Exception {
		return ajax("getfilterlist", "sessionid", sid, "filtertype", "user").getJSONArray("filterlist");
	}

	@Test
	public void filtersEditListOrderDelete() throws Exception {
		// Two filters are saved: one moves mail from the boss into draft, one deletes newsletters
		// by subject.
		assertTrue(ajax("editfilter", "sessionid", sid, "filtertype", "user", "name", "boss", "from", "boss@example.com",
				"statefrom", "contain", "actionName", "moveto", "actionContent", "draft").getBoolean("success"));
		assertTrue(ajax("editfilter", "sessionid", sid, "filtertype", "user", "name", "news", "subject", "newsletter",
				"actionName", "delete").getBoolean("success"));
		// A name of one space counts as empty, and the refused filter is not stored: the list
		// below still holds exactly two.
		assertEquals("info.filternameempty", ajax("editfilter", "sessionid", sid, "filtertype", "user", "name", " ").getString("infokey"));
		JSONArray l = filters();
		assertEquals(2, l.length());
		// New filters are appended, so the one saved first stays at index 0.
		assertEquals("boss", l.getJSONObject(0).getString("name"));
		String bossId = l.getJSONObject(0).getString("id");
		String newsId = l.getJSONObject(1).getString("id");

		JSONObject f = ajax("findFilterById", "sessionid", sid, "filtertype", "user", "filterid", bossId);
		// Checking the JSON text holds wherever in the reply the address and the target folder
		// appear.
		assertTrue(f.toString(), f.toString().contains("boss@example.com"));
		assertTrue(f.toString().contains("draft"));

		// Moving news up from index 1 puts it at index 0, and the stored filter file must follow
		// the same order.
		ajax("movefilterList", "sessionid", sid, "filtertype", "user", "filterid", newsId, "subtype", "moveup");
		assertEquals("news", filters().getJSONObject(0).getString("name"));
		String xml = new String(java.nio.file.Files.readAllBytes(filterFile().toPath()), "UTF-8");
		assertTrue(xml, xml.indexOf("news") < xml.indexOf("boss"));

		// Deleting news leaves boss with the same id it had before the move, so ids stay fixed
		// across moves and deletes.
		assertTrue(ajax("delfilter", "sessionid", sid, "filtertype", "user", "filterid", newsId).getBoolean("success"));
		l = filters();
		assertEquals(1, l.length());
		assertEquals(bossId, l.getJSONObject(0).getString("id"));
	}

	/**
	 * Returns the first file in alice's account directory whose name contains "filter" in any
	 * case. The directory must exist, or listFiles gives null and the loop throws.
	 */
	private static File filterFile() {
		File[] fs = new File(home, "accounts/example.com/alice").listFiles();
		for (File f : fs)
			if (f.getName().toLowerCase().contains("filter"))
				return f;
		throw new AssertionError("no filter file");
	}

	@Test
	public void blackAndWhiteLists() throws Exception {
		// One blacklist address and one whitelist domain. The domain entry is reported with
		// addrtype "domain".
		assertTrue(ajax("msavebwlist", "sessionid", sid, "listtype", "blacklist", "address", "spammer@bad.example").getBoolean("success"));
		assertTrue(ajax("msavebwlist", "sessionid", sid, "listtype", "whitelist", "domainname", "good.example").getBoolean("success"));
		JSONArray black = ajax("getuserbwlist", "sessionid", sid, "listtype", "blacklist").getJSONArray("bwlist");
		// Exactly one entry, so the whitelist save did not land in the blacklist.
		assertEquals(1, black.length());
		assertEquals("spammer@bad.example", black.getJSONObject(0).getString("value"));
		JSONArray white = ajax("getuserbwlist", "sessionid", sid, "listtype", "whitelist").getJSONArray("bwlist");
		assertEquals("domain", white.getJSONObject(0).getString("addrtype"));
		assertEquals("good.example", white.getJSONObject(0).getString("value"));
		// a user may not touch the system list
		assertEquals("info.noright", ajax("msavebwlist", "sessionid", sid, "listtype", "blacklist", "bwtype", "system",
				"address", "x@y.example").getString("infokey"));
		// Deleting by the id just read empties the user blacklist again.
		assertTrue(ajax("delbwlist", "sessionid", sid, "listtype", "blacklist", "id", black.getJSONObject(0).getString("id"))
				.getBoolean("success"));
		assertEquals(0, ajax("getuserbwlist", "sessionid", sid, "listtype", "blacklist").getJSONArray("bwlist").length());
	}

	@Test
	public void pop3AgentsAndPhrases() throws Exception {
		// The port is sent as text.
		assertTrue(ajax("savepop3agent", "sessionid", sid, "server", "pop.other.example", "username", "al", "password", "pw",
				"port", "110", "moveto", "new").getBoolean("success"));
		JSONArray l = ajax("getpop3agentlist", "sessionid", sid).getJSONArray("pop3agentlist");
		assertEquals(1, l.length());
		assertEquals("pop.other.example", l.getJSONObject(0).getString("server"));
		// Deleting by the id the server gave leaves no agent behind for later tests.
		assertTrue(ajax("deletepop3agent", "sessionid", sid, "id", l.getJSONObject(0).getString("id")).getBoolean("success"));
		assertEquals(0, ajax("getpop3agentlist", "sessionid", sid).getJSONArray("pop3agentlist").length());

		// Phrases follow the same save, list, delete cycle, ending with an empty list.
		assertTrue(ajax("savemessagephrase", "sessionid", sid, "topic", "thanks", "content", "Thank you!").getBoolean("success"));
		JSONArray p = ajax("getMessagePhrase", "sessionid", sid).getJSONArray("phrases");
		assertEquals("Thank you!", p.getJSONObject(0).getString("content"));
		assertTrue(ajax("delmessagephrase", "sessionid", sid, "id", p.getJSONObject(0).getString("id")).getBoolean("success"));
		assertEquals(0, ajax("getMessagePhrase", "sessionid", sid).getJSONArray("phrases").length());
	}

	@Test
	public void customFoldersByTheAdmin() throws Exception {
		// Alice is an ordinary user, so saving a custom folder is refused. Only the root
		// administrator below may do it.
		assertEquals("info.noright", ajax("saveCustomerFolder", "sessionid", sid, "foldercode", "invoices").getString("infokey"));
		String admin = login("postmaster", "admin-secret", "root");
		assertTrue(ajax("saveCustomerFolder", "sessionid", admin, "foldercode", "invoices", "foldername", "Invoices",
				"create", "true").getBoolean("success"));
		// A folder code with a step up the path is refused with info.sefail.
		assertEquals("info.sefail", ajax("saveCustomerFolder", "sessionid", admin, "foldercode", "../x").getString("infokey"));
		JSONArray l = ajax("getCustomerFolderList", "sessionid", admin).getJSONArray("customfolderlist");
		assertEquals("Invoices", find(l, "foldercode", "invoices").getString("foldername"));
		// The folder is made in more than one account. Bob's directory is checked next, and
		// alice's folder list after that.
		JSONObject jo = ajax("createCustomerFolder", "sessionid", admin, "foldercode", "invoices");
		assertTrue(jo.toString(), jo.getInt("count") >= 2);
		assertTrue(new File(home, "accounts/example.com/bob/Maildir/invoices").isDirectory());
		// Alice sees the folder under its code as name, with the administrator's display name as
		// folderdesc.
		JSONObject f = find(ajax("getfolderlist", "sessionid", sid).getJSONArray("folderlist"), "foldername", "invoices");
		assertEquals("Invoices", f.getString("folderdesc"));
	}
}
