package dorvetix.web;

import static org.junit.Assert.*;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Folders, mail lists, showing, moving and deleting mail of alice's maildir, through MailMain. */
public class MailFolderTest extends MailTestSupport {
	/**
	 * One session for alice, shared by all tests; the sample mail is delivered once.
	 */
	static String sid;

	@BeforeClass
	public static void mail() throws Exception {
		deliverSamples("alice");
		sid = login("alice", "alice-secret", "example.com");
	}

	private static JSONArray folders() throws Exception {
		return ajax("getfolderlist", "sessionid", sid).getJSONArray("folderlist");
	}

	@Test
	public void folderAddRenameCleanDelete() throws Exception {
		// The three sample mails must be in "new" whatever the test order; markMoveAndDelete
		// leaves that count as it found it.
		assertEquals(3, find(folders(), "foldername", "new").getInt("totalmsgs"));
		assertTrue(ajax("addfolder", "sessionid", sid, "foldername", "Projects").getBoolean("success"));
		assertEquals("info.folderexist", ajax("addfolder", "sessionid", sid, "foldername", "Projects").getString("infokey"));
		JSONObject f = find(folders(), "folderdesc", "Projects");
		// "foldername" holds the folder's code, which names the Maildir directory; "folderdesc"
		// holds the name shown.
		String code = f.getString("foldername");
		assertFalse(f.getBoolean("sysfolder"));
		assertTrue(new File(home, "accounts/example.com/alice/Maildir/" + code).isDirectory());

		assertTrue(ajax("renamefolder", "sessionid", sid, "mbtype", code, "foldername", "Projekte").getBoolean("success"));
		// Renaming changes only the shown name; the code and directory stay.
		assertEquals(code, find(folders(), "folderdesc", "Projekte").getString("foldername"));
		// System folders such as "new" and "send" may be neither renamed nor deleted.
		assertEquals("info.bebl", ajax("renamefolder", "sessionid", sid, "mbtype", "new", "foldername", "X").getString("infokey"));
		assertEquals("info.bebl", ajax("delfolder", "sessionid", sid, "mbtype", "send").getString("infokey"));

		deliver("alice", code, "p1", "From: a@example.com\nSubject: in project\n\nx\n");
		assertEquals(1, find(folders(), "foldername", code).getInt("totalmsgs"));
		// Cleaning empties the folder but keeps it.
		assertTrue(ajax("cleanfolder", "sessionid", sid, "mbtype", code).getBoolean("success"));
		assertEquals(0, find(folders(), "foldername", code).getInt("totalmsgs"));

		assertTrue(ajax("delfolder", "sessionid", sid, "mbtype", code).getBoolean("success"));
		assertNull(find(folders(), "foldername", code));
		assertFalse(new File(home, "accounts/example.com/alice/Maildir/" + code).exists());
	}

	@Test
	public void listPagesAndSorts() throws Exception {
		JSONObject counts = ajax("getnewmsgs", "sessionid", sid, "mbtype", "new");
		assertEquals(3, counts.getInt("totalmsgs"));
		// Every mail is either new or read, so the two counts add up to the total.
		assertEquals(3, counts.getInt("newmsgs") + counts.getInt("readmsgs"));
		// the unread mails that arrived since a time, newest first
		JSONArray reach = ajax("getnewreachmsglist", "sessionid", sid, "mbtype", "new", "lasttime", "0").getJSONArray("maillist");
		assertEquals(counts.getInt("newmsgs"), reach.length());
		for (int i = 1; i < reach.length(); i++)
			assertTrue(reach.getJSONObject(i - 1).getLong("date") >= reach.getJSONObject(i).getLong("date"));
		// sorttype 0 = message date; up=true gives the newest first
		JSONObject jo = ajax("getmaillist", "sessionid", sid, "mbtype", "new", "start", "0", "limit", "2", "sorttype", "0", "up", "true");
		assertEquals(3, jo.getInt("total"));
		JSONArray l = jo.getJSONArray("maillist");
		assertEquals(2, l.length());
		// Among the samples m3 is newest and m1 oldest; start is a zero-based offset, so the
		// second page holds only m1.
		assertEquals("m3", l.getJSONObject(0).getString("msgid"));
		assertTrue(l.getJSONObject(0).getBoolean("hasattach"));
		assertEquals("m2", l.getJSONObject(1).getString("msgid"));
		assertEquals("\u4f60\u597d", l.getJSONObject(1).getString("subject"));
		l = ajax("getmaillist", "sessionid", sid, "mbtype", "new", "start", "2", "limit", "2", "sorttype", "0", "up", "true").getJSONArray("maillist");
		assertEquals(1, l.length());
		assertEquals("m1", l.getJSONObject(0).getString("msgid"));
		// sorttype 3 = subject, the other way round
		l = ajax("getmaillist", "sessionid", sid, "mbtype", "new", "start", "0", "limit", "3", "sorttype", "3", "up", "false").getJSONArray("maillist");
		// up=false puts "Plain hello" ahead of "With attachment"; the third mail's place is not
		// checked.
		assertEquals("Plain hello", l.getJSONObject(0).getString("subject"));
		assertEquals("With attachment", l.getJSONObject(1).getString("subject"));
	}

	@Test
	public void showMessageAndSource() throws Exception {
		JSONObject m = ajax("showmsg", "sessionid", sid, "mbtype", "new", "msgid", "m2").getJSONObject("message");
		assertEquals("\u4f60\u597d", m.getString("subject"));
		assertEquals("\u5f20\u4e09", m.getJSONArray("fromList").getJSONObject(0).getString("nickName"));
		m = ajax("showmsg", "sessionid", sid, "mbtype", "new", "msgid", "m3").getJSONObject("message");
		JSONObject att = m.getJSONArray("attach").getJSONObject(0);
		assertEquals("notes.txt", att.getString("FileName"));
		// Size comes as a string: "attached text" is 13 characters.
		assertEquals("13", att.getString("Size"));
		// Showing a mail saves its attachments under
		// webtemp/<session>/<account>/<folder>/<msgid>/, named by RealFileName, which gf then
		// fetches.
		File saved = new File(home, "webtemp/" + sid + "/alice@example.com/new/m3/" + att.getString("RealFileName"));
		assertTrue(saved.getPath(), saved.isFile());
		assertEquals("attached text", mailmain("type", "gf", "sessionid", sid, "mbtype", "new", "msgid", "m3", "filename",
				att.getString("RealFileName")));
		// An unknown msgid answers an infokey rather than failing.
		assertEquals("info.notfindmsg", ajax("showmsg", "sessionid", sid, "mbtype", "new", "msgid", "nosuch").getString("infokey"));

		JSONObject ed = ajax("getMessageForEditor", "sessionid", sid, "mbtype", "new", "msgid", "m2");
		assertTrue(ed.toString(), ed.getJSONObject("message").getString("content").contains("\u4e2d\u6587\u5185\u5bb9"));

		String src = mailmain("type", "vieworg", "sessionid", sid, "mbtype", "new", "msgid", "m2");
		// vieworg returns the source as stored; the encoded header and body are not decoded.
		assertTrue(src, src.startsWith("From: =?GB2312?B?1cXI/Q==?= <zhang@example.com>"));
		assertTrue(src.contains("1tDOxMTayN0="));
	}

	@Test
	public void markMoveAndDelete() throws Exception {
		deliver("alice", "new", "d1", "From: x@example.com\nSubject: to move\n\nx\n");
		deliver("alice", "new", "d2", "From: x@example.com\nSubject: to delete\n\nx\n");
		assertTrue(ajax("setMailItemStatus", "sessionid", sid, "mbtype", "new", "msgids", "d1;d2", "flag", "FLAG_READ").getBoolean("success"));
		JSONArray l = ajax("getwholemaillist", "sessionid", sid, "mbtype", "new").getJSONArray("maillist");
		// flag is 1 for read and 0 for unread.
		assertEquals(1, find(l, "msgid", "d1").getInt("flag"));
		// The answer is not checked here; the next line reads the flag back.
		ajax("setMailItemStatus", "sessionid", sid, "mbtype", "new", "msgids", "d2", "flag", "FLAG_UNREAD");
		assertEquals(0, find(ajax("getwholemaillist", "sessionid", sid, "mbtype", "new").getJSONArray("maillist"), "msgid", "d2").getInt("flag"));

		JSONObject jo = ajax("movemsg", "sessionid", sid, "mbtype", "new", "moveto", "draft", "msgids", "d1");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		File maildir = new File(home, "accounts/example.com/alice/Maildir");
		assertTrue(new File(maildir, "draft/d1").isFile());
		assertFalse(new File(maildir, "new/d1").exists());
		assertEquals(1, find(folders(), "foldername", "draft").getInt("totalmsgs"));

		// another user may not delete alice's mail
		String bob = login("bob", "bob-secret", "example.com");
		// bob names alice's account through uid and domain; he is refused and the file stays.
		jo = ajax("delmsg", "sessionid", bob, "mbtype", "new", "msgids", "d2", "uid", "alice", "domain", "example.com");
		assertEquals("info.noright", jo.getString("infokey"));
		assertTrue(new File(maildir, "new/d2").isFile());

		jo = ajax("delmsg", "sessionid", sid, "mbtype", "new", "msgids", "d2");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		assertFalse(new File(maildir, "new/d2").exists());
		// Deleting from "new" removes the file outright; nothing is moved to "del".
		assertFalse(new File(maildir, "del/d2").exists());
		// d1 moved and d2 deleted leave "new" at its three sample mails, as the other tests
		// expect.
		assertEquals(3, find(folders(), "foldername", "new").getInt("totalmsgs"));
	}

	@Test
	public void anotherUserMayNotReadAlicesMail() throws Exception {
		deliver("alice", "send", "o1", "From: alice@example.com\nTo: x@example.com\nSubject: for alice only\n\nx\n");
		String bob = login("bob", "bob-secret", "example.com");
		JSONObject jo = ajax("showmsg", "sessionid", bob, "mbtype", "send", "msgid", "o1", "uid", "alice", "domain", "example.com");
		assertEquals(jo.toString(), "info.noright", jo.optString("infokey"));
		// bob's refused read must not mark alice's mail as read.
		assertEquals(0, find(ajax("getwholemaillist", "sessionid", sid, "mbtype", "send").getJSONArray("maillist"), "msgid", "o1").getInt("flag"));
	}

	@Test
	public void anotherUserMayNotDeleteAlicesMailFromSearch() throws Exception {
		File f = deliver("alice", "send", "o2", "From: alice@example.com\nTo: x@example.com\nSubject: kept\n\nx\n");
		String bob = login("bob", "bob-secret", "example.com");
		// Search results name a mail as "<folder>@@<id>".
		JSONObject jo = ajax("delmsg_search", "sessionid", bob, "msgid", "send@@o2", "uid", "alice", "domain", "example.com");
		assertEquals("info.noright", jo.getString("infokey"));
		assertTrue(f.isFile());
	}
}
