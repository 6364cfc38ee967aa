/*
 * Delivers the sample mail plus one extra message to alice and waits for the index threads to
 * index all four. It then exercises searchMail in its plain and advanced forms, the answer to an
 * empty query, and the admin's listing and deleting of a user's mail. The static session from the
 * class setup is shared by every test, so each test runs as alice unless it logs in as someone
 * else.
 */
package dorvetix.web;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Full-text and advanced search of alice's mail (Lucene, inner search server) and the admin's search of users' mail. */
public class MailSearchTest extends MailTestSupport {
	/**
	 * This is alice's session, set once in mailAndIndex and reused by all three tests.
	 */
	static String sid;

	@BeforeClass
	public static void mailAndIndex() throws Exception {
		deliverSamples("alice");
		// m4 is the message that adminSearchesUserMail later finds by the word "note" in its
		// subject and deletes from disk.
		deliver("alice", "new", "m4", "From: dave@example.com\nTo: alice@example.com\nSubject: Old note\n\nto be removed\n");
		// The polling loop below needs this session. It asks at most 60 times with half a second
		// between tries, about 30 seconds in all, and does not fail by itself when fewer than four
		// mails are found; the later assertions do.
		sid = login("alice", "alice-secret", "example.com");
		// the index is written by the index threads: wait until the four mails are found
		for (int i = 0; i < 60 && ajax("searchMail", "sessionid", sid, "query", "example").optInt("total") < 4; i++)
			Thread.sleep(500);
	}

	@Test
	public void fullTextAndAdvancedSearch() throws Exception {
		JSONObject jo = ajax("searchMail", "sessionid", sid, "query", "plain");
		assertEquals(jo.toString(), 1, jo.getInt("total"));
		// msgid joins the folder and the file name with @@, as in new@@m1, while realmsgid,
		// checked below, is the file name alone.
		assertEquals("new@@m1", jo.getJSONArray("msg").getJSONObject(0).getString("msgid"));
		// the body of the GB2312 mail
		jo = ajax("searchMail", "sessionid", sid, "query", "\u4e2d\u6587");
		assertEquals(jo.toString(), "m2", jo.getJSONArray("msg").getJSONObject(0).getString("realmsgid"));

		// With advanced=true the fields are sent one by one instead of a query string; here only
		// the sender is set.
		jo = ajax("searchMail", "sessionid", sid, "advanced", "true", "sender", "carol@example.com");
		JSONArray l = jo.getJSONArray("msg");
		assertEquals(jo.toString(), 1, l.length());
		assertEquals("With attachment", l.getJSONObject(0).getString("subject"));
		// a subject that the query syntax refuses is not left out of the search
		assertEquals(0, ajax("searchMail", "sessionid", sid, "advanced", "true", "sender", "carol@example.com", "subject", "\"old note").getInt("total"));
		// attname matches the names of attachments, so m3 is found by its attachment and not by
		// its body.
		jo = ajax("searchMail", "sessionid", sid, "advanced", "true", "attname", "notes");
		assertEquals(jo.toString(), "m3", jo.getJSONArray("msg").getJSONObject(0).getString("realmsgid"));
		assertEquals(0, ajax("searchMail", "sessionid", sid, "query", "nowherefound").getInt("total"));
	}

	@Test
	public void emptyQueryGetsOneAnswer() throws Exception {
		// mailmain is used instead of ajax so that the raw body can be checked, not only the
		// parsed object.
		String body = mailmain("intertype", "ajax", "type", "searchMail", "sessionid", sid, "query", " ");
		assertEquals("info.searchempty", new JSONObject(body).getString("infokey"));
		// If a second JSON object followed the first, the last '{' would lie past index 0.
		assertEquals(body, 0, body.lastIndexOf('{'));// one JSON object
	}

	@Test
	public void adminSearchesUserMail() throws Exception {
		// Alice has no admin right, so listing another user's mail is refused before any search is
		// made.
		assertEquals("info.noright", ajax("getsearchUserMailList", "sessionid", sid, "account", "bob@example.com").getString("infokey"));
		for (String type : new String[] { "searchusermailshowmsg", "printview" })
			assertTrue(type, mailmain("type", type, "sessionid", sid, "uid", "bob", "domain", "example.com", "mbtype", "new",
					"msgid", "m1").contains("You have no right to do this."));
		// postmaster of the root domain is the session that is allowed to search and delete users'
		// mail.
		String admin = login("postmaster", "admin-secret", "root");
		JSONObject jo = ajax("getsearchUserMailList", "sessionid", admin, "account", "alice@example.com", "subject", "note",
				"perpage", "10", "page", "1");
		JSONArray items = jo.getJSONArray("items");
		assertEquals(jo.toString(), 1, items.length());
		assertEquals("m4", items.getJSONObject(0).getString("msgid"));
		assertEquals("alice@example.com", items.getJSONObject(0).getString("userAccount"));

		// delId is the handle of the found entry that delUserMail takes. It is tried first with
		// alice's session to show that the right check is made before the delete.
		String delId = items.getJSONObject(0).getString("delId");
		assertEquals("info.noright", ajax("delUserMail", "sessionid", sid, "subtype", "delete", "id", delId).getString("infokey"));
		assertTrue(ajax("delUserMail", "sessionid", admin, "subtype", "delete", "id", delId).getBoolean("success"));
		// The delete is checked on disk: the file of m4 must be gone from alice's Maildir.
		assertFalse(new java.io.File(home, "accounts/example.com/alice/Maildir/new/m4").exists());
	}
}
