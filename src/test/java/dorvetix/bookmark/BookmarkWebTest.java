/*
 * Drives the bookmark ajax types as logged-in users and checks each JSON answer, then re-reads the
 * folder tree or bookmark list to see what was stored. Two static helpers wrap those reads, and
 * every call passes the session id that login returned. The tests cover creating, renaming,
 * editing, moving and deleting, and the refusals for duplicate names. They also check that another
 * user's session neither sees nor changes someone else's folders and bookmarks.
 */
package dorvetix.bookmark;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dorvetix.groupware.GroupwareWebTestSupport;

/** Bookmark folders (a tree under the root folder 1) and bookmarks of a user, through MailMain's ajax types. */
public class BookmarkWebTest extends GroupwareWebTestSupport {

	/**
	 * Lists the child folders of a parent through getBookmarkChildNode; the answer's treeNodes
	 * entries carry the name under foldername.
	 */
	static JSONArray folders(String sid, String parent) throws Exception {
		return new JSONObject(mailmain("intertype", "ajax", "type", "getBookmarkChildNode", "sessionid", sid, "folderid", parent))
				.getJSONArray("treeNodes");
	}

	/**
	 * The folder goes in a parameter named id, not folderid as in folders, and the bookmarks come
	 * back under files.
	 */
	static JSONArray bookmarks(String sid, String folder) throws Exception {
		return new JSONObject(mailmain("intertype", "ajax", "type", "getBookmarkList", "sessionid", sid, "id", folder)).getJSONArray("files");
	}

	@Test
	public void foldersAddedRenamedDeleted() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		String work = ajax("addBookmarkNode", "sessionid", sid, "id", "1", "name", "Work").getString("id");
		// A second folder with the same name under the same parent is refused with this infokey
		// instead of being created.
		assertEquals("info.addfileexistpathname", ajax("addBookmarkNode", "sessionid", sid, "id", "1", "name", "Work").getString("infokey"));
		// Index 0 holds Work because, as the empty tree checked at the end of the test shows, it
		// is alice's only folder under 1.
		assertEquals("Work", folders(sid, "1").getJSONObject(0).getString("foldername"));
		// Bob's session reads the same root id 1 but gets only his own folders.
		assertFalse(folders(login("bob", "bob-secret", "example.com"), "1").toString().contains("Work"));

		// Renaming keeps the folder id, so the same id then serves the delete.
		assertTrue(ajax("updateBookmarkNode", "sessionid", sid, "id", work, "name", "Papers").getBoolean("success"));
		assertEquals("Papers", folders(sid, "1").getJSONObject(0).getString("foldername"));
		assertTrue(ajax("deleteBookmarkNode", "sessionid", sid, "id", work).getBoolean("success"));
		assertEquals(0, folders(sid, "1").length());
	}

	@Test
	public void bookmarksAddedEditedMovedDeleted() throws Exception {
		String sid = login("bob", "bob-secret", "example.com");
		String news = ajax("addBookmarkNode", "sessionid", sid, "id", "1", "name", "News").getString("id");
		// The URL is sent with spaces around it; the content read back below has them trimmed.
		assertTrue(ajax("addBookmark", "sessionid", sid, "ajax", "1", "bookmarkname", "Example", "bookmarkcontent", " http://example.com/ ",
				"bookmarktreeid", "1").getBoolean("success"));
		// The clash is on the name alone: a different URL under the same name in the same folder
		// is still refused.
		assertEquals("bookmark.exist", ajax("addBookmark", "sessionid", sid, "ajax", "1", "bookmarkname", "Example", "bookmarkcontent", "x",
				"bookmarktreeid", "1").getString("infokey"));
		JSONObject b = bookmarks(sid, "1").getJSONObject(0);
		assertEquals("http://example.com/", b.getString("content"));
		String id = b.getString("id");

		assertTrue(ajax("editBookmark", "sessionid", sid, "ajax", "1", "id", id, "bookmarkname", "Example site", "bookmarkcontent",
				"http://example.org/", "bookmarktreeid", "1").getBoolean("success"));
		assertEquals("http://example.org/", bookmarks(sid, "1").getJSONObject(0).getString("content"));

		// The target folder goes in bookmarktreeid, and the bookmark's name is sent along with its
		// id.
		assertTrue(ajax("moveBookmark", "sessionid", sid, "bookmarktreeid", news, "bookmarkid", id, "bookmarkname", "Example site").getBoolean("success"));
		assertEquals(0, bookmarks(sid, "1").length());
		assertEquals("Example site", bookmarks(sid, news).getJSONObject(0).getString("name"));
		// Alice passes bob's folder id but gets an empty list, since the listing is per user.
		assertEquals(0, bookmarks(login("alice", "alice-secret", "example.com"), news).length());

		// The delete type takes its bookmark ids in a parameter named ids.
		assertTrue(ajax("deleteBookmark", "sessionid", sid, "ids", id).getBoolean("success"));
		assertEquals(0, bookmarks(sid, news).length());
	}

	@Test
	public void othersLeaveTheBookmarkAsItIs() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		String bob = login("bob", "bob-secret", "example.com");
		ajax("addBookmark", "sessionid", alice, "ajax", "1", "bookmarkname", "Mine", "bookmarkcontent", "http://mine/", "bookmarktreeid", "1");
		// The id is found by name, not by index 0, because alice's root may already hold other
		// bookmarks.
		String id = null;
		for (Object o : bookmarks(alice, "1"))
			if ("Mine".equals(((JSONObject) o).getString("name")))
				id = ((JSONObject) o).getString("id");
		// Bob's edit, move into his own folder and delete all target alice's id; their answers are
		// ignored and only alice's list afterwards is checked.
		ajax("editBookmark", "sessionid", bob, "ajax", "1", "id", id, "bookmarkname", "Mine", "bookmarkcontent", "http://bob/", "bookmarktreeid", "1");
		String bobs = ajax("addBookmarkNode", "sessionid", bob, "id", "1", "name", "Taken").getString("id");
		ajax("moveBookmark", "sessionid", bob, "bookmarktreeid", bobs, "bookmarkid", id, "bookmarkname", "Mine");
		ajax("deleteBookmark", "sessionid", bob, "ids", id);
		assertTrue(bookmarks(alice, "1").toString().contains("http://mine/"));
		// The owner's delete of the same id succeeds where bob's did not.
		assertTrue(ajax("deleteBookmark", "sessionid", alice, "ids", id).getBoolean("success"));
		assertFalse(bookmarks(alice, "1").toString().contains("http://mine/"));
	}

	@Test
	public void editKeepingTheNameSavesTheUrlRenameOntoAnotherIsRefused() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		ajax("addBookmark", "sessionid", sid, "ajax", "1", "bookmarkname", "Docs", "bookmarkcontent", "http://docs/", "bookmarktreeid", "1");
		String id = bookmarks(sid, "1").getJSONObject(0).getString("id");
		// Saving with the bookmark's own unchanged name is not a clash with itself, so the new URL
		// is stored.
		assertTrue(ajax("editBookmark", "sessionid", sid, "ajax", "1", "id", id, "bookmarkname", "Docs", "bookmarkcontent", "http://docs2/",
				"bookmarktreeid", "1").getBoolean("success"));
		assertEquals("http://docs2/", bookmarks(sid, "1").getJSONObject(0).getString("content"));
		ajax("addBookmark", "sessionid", sid, "ajax", "1", "bookmarkname", "Wiki", "bookmarkcontent", "http://wiki/", "bookmarktreeid", "1");
		// Renaming onto Wiki, which another bookmark in the folder already has, is refused with
		// bookmark.exist.
		assertEquals("bookmark.exist", ajax("editBookmark", "sessionid", sid, "ajax", "1", "id", id, "bookmarkname", "Wiki",
				"bookmarkcontent", "http://docs2/", "bookmarktreeid", "1").getString("infokey"));
	}
}
