/*
 * Tests a user's notes through MailMain's ajax types, logging in as alice and bob. Plain notes are
 * created, edited, searched, listed by type and deleted. Notes bound to a mail are keyed by its
 * folder/msgid string. Rights are checked between users and for a session that is not logged in.
 * Counts are compared with a total taken at the start of each test, not with fixed numbers.
 */
package dorvetix.note;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dorvetix.groupware.GroupwareWebTestSupport;

/** Notes of a user through MailMain's ajax types (savenote, getNote, noteSearch, noteDel ...). */
public class NoteWebTest extends GroupwareWebTestSupport {

	/**
	 * Sends one ajax request and returns its notes array; the fields are name, value pairs.
	 */
	static JSONArray notes(String type, String... fields) throws Exception {
		return ajax(type, fields).getJSONArray("notes");
	}

	@Test
	public void addListEditSearchDelete() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		// The count is taken first so notes left by the other test do not change the expected
		// totals.
		int before = notes("getNote", "sessionid", sid).length();
		JSONObject n = ajax("savenote", "sessionid", sid, "content", "buy milk", "notetype", "home").getJSONObject("note");
		String id = n.getString("id");
		ajax("savenote", "sessionid", sid, "content", "call bob", "notetype", "work");
		assertEquals(before + 2, notes("getNote", "sessionid", sid).length());

		// Saving with an existing id edits that note in place and returns its new content.
		assertEquals("buy oat milk", ajax("savenote", "sessionid", sid, "id", id, "content", "buy oat milk", "notetype", "home")
				.getJSONObject("note").getString("content"));
		JSONArray found = notes("noteSearch", "sessionid", sid, "searchWord", "oat");
		assertEquals(1, found.length());
		assertEquals(id, found.getJSONObject(0).getString("id"));
		assertEquals("call bob", notes("getNoteByType", "sessionid", sid, "notetype", "work").getJSONObject(0).getString("content"));
		String types = ajax("listNoteType", "sessionid", sid).getJSONArray("types").toString();
		assertTrue(types, types.contains("\"home\"") && types.contains("\"work\""));

		// A ret_code of 0 marks a successful delete; the note then drops from both the list and
		// the search.
		assertEquals(0, ajax("noteDel", "sessionid", sid, "id", id).getInt("ret_code"));
		assertEquals(before + 1, notes("getNote", "sessionid", sid).length());
		assertEquals(0, notes("noteSearch", "sessionid", sid, "searchWord", "oat").length());
	}

	@Test
	public void notesOfAMailAndOfOtherUsers() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		String bob = login("bob", "bob-secret", "example.com");
		int before = notes("getNote", "sessionid", alice).length();
		// a note on a mail: found by the mail, changed in place, unlinked when emptied
		ajax("savenote2", "sessionid", alice, "emailInformation", "new/m1", "content", "reply today");
		// A second save for the same mail returns the same note, so the total rises by one only.
		JSONObject n = ajax("savenote2", "sessionid", alice, "emailInformation", "new/m1", "content", "replied").getJSONObject("note");
		String id = n.getString("id");
		assertEquals(id, ajax("getNoteForEmail", "sessionid", alice, "emailInformation", "new/m1").getJSONObject("note").getString("id"));
		assertEquals(before + 1, notes("getNote", "sessionid", alice).length());
		// Empty content unlinks the note from the mail, but the note itself stays in the count.
		ajax("savenote2", "sessionid", alice, "emailInformation", "new/m1", "content", "");
		assertFalse(ajax("getNoteForEmail", "sessionid", alice, "emailInformation", "new/m1").has("note"));
		assertEquals(before + 1, notes("getNote", "sessionid", alice).length());
		// Without emailInformation the request fails with info.ajax.fail.
		assertEquals("info.ajax.fail", ajax("savenote2", "sessionid", alice, "content", "x").getString("infokey"));

		// bob neither sees, edits nor deletes alice's note
		assertEquals(0, notes("getNote", "sessionid", bob).length());
		assertEquals("info.noright", ajax("savenote", "sessionid", bob, "id", id, "content", "mine").getString("infokey"));
		// Bob's delete is sent without checking its result; the search below shows alice's note
		// unchanged.
		ajax("noteDel", "sessionid", bob, "id", id);
		assertEquals("replied", notes("noteSearch", "sessionid", alice, "searchWord", "replied").getJSONObject(0).getString("content"));
		// An unknown session id gets info.nologin.
		assertEquals("info.nologin", ajax("getNote", "sessionid", "none").getString("infokey"));
	}
}
