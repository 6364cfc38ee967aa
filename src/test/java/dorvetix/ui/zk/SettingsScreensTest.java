/*
 * Drives the settings screens the way a browser would, through the helpers of ZkTestSupport. open
 * logs in, fetches the page and keeps its desktop id, and every later event is sent under that id,
 * so open has to come first in each test. click and au post events to components found in the HTML
 * answer: uuid takes the last component of a type before a text, after takes the first one
 * following it. ok then dismisses the message box an event raised, and its answer holds the
 * refreshed screen. Each change is finally checked in the files of the user's account.
 */
package dorvetix.ui.zk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The settings entries of the richlet's left menu: folder list and edit (and the folder tree's add), the profile, password, auto-reply and
 * auto-forward dialogs, the black and white lists and the remote gateways, each saved into alice's files.
 */
public class SettingsScreensTest extends ZkTestSupport {

	@Test
	public void folderListAndEdit() throws Exception {
		String page = open("alice", "alice-secret");
		// The page shows message keys as text, so a key such as menu.setfolder serves as the label
		// to search for.
		String list = click(page, "menu.setfolder", "Lit");
		// Both spacings of the folder name are accepted in the rendered list.
		assertTrue(list, list.contains("> Inbox<") || list.contains(">Inbox<"));
		// The add item is searched in the list's answer, because that answer is where the list
		// screen's components are.
		String edit = click(list, "common.add", "Menuit2");
		// One request carries two events: onChange sets the textbox value (j=0), then onClick on
		// save (j=1). Save reads the value sent before it, so the order matters.
		String rs = au("onChange", after(edit, "mailbox.newfolder", "Txbox"), "Projects", "onClick", uuid(edit, "common.save", "Button"), "");
		assertTrue(rs, rs.contains("info.efsuccess.desc"));
		// Clicking OK lets the interrupted save event go on, and that answer carries the redrawn
		// list.
		rs = ok(rs);
		assertTrue(rs, rs.contains("Projects")); // the list shows the new folder
		assertTrue(read(user("alice", "folder.xml")).contains("Projects"));
		// the folder tree's popup adds a folder too, and the tree is shown again with it
		String edit2 = click(page, "mailbox.addfolder", "Menuit2");
		rs = au("onChange", after(edit2, "mailbox.newfolder", "Txbox"), "Archive", "onClick", uuid(edit2, "common.save", "Button"), "");
		rs = ok(rs);
		// The redrawn tree still holds the folder added before.
		assertTrue(rs, rs.contains("Archive") && rs.contains("Projects"));
		assertTrue(read(user("alice", "folder.xml")).contains("Archive"));
	}

	@Test
	public void profilePasswordAutoReplyAndAutoForward() throws Exception {
		String page = open("alice", "alice-secret");
		String dlg = click(page, "menu.profile", "Lit");
		ok(au("onChange", after(dlg, "profile.firstname", "Txbox"), "Alicia", "onClick", uuid(dlg, "common.save", "Button"), ""));
		assertTrue(read(user("alice", "profile.xml")).contains("Alicia"));

		dlg = click(page, "autoreply.title", "Lit");
		// The data "true" ticks the checkbox, so the reply is switched on as well as filled in.
		ok(au("onCheck", after(dlg, "autoreply.action", "Ckbox"), "true", "onChange", after(dlg, "autoreply.content", "Txbox"),
				"Away until Monday", "onClick", uuid(dlg, "common.save", "Button"), ""));
		// found walks every file under the account folder, so the check does not depend on which
		// file stores the setting.
		assertTrue(found(user("alice", ""), "Away until Monday"));

		dlg = click(page, "autoforward.title", "Lit");
		ok(au("onCheck", after(dlg, "autoforward.action", "Ckbox"), "true", "onChange", after(dlg, "autoforward.forward", "Txbox"),
				"bob@example.com", "onClick", uuid(dlg, "common.save", "Button"), ""));
		assertTrue(found(user("alice", ""), "bob@example.com"));

		dlg = click(page, "menu.changepassword", "Lit");
		// Four events in one request (j=0..3): three onChange events fill the fields, then the
		// save click.
		String rs = au("onChange", after(dlg, "changepwd.oldpwd", "Txbox"), "wrong", "onChange", after(dlg, "changepwd.newpwd", "Txbox"),
				"alice-new-1", "onChange", after(dlg, "changepwd.checkpwd", "Txbox"), "alice-new-1", "onClick",
				uuid(dlg, "common.save", "Button"), "");
		assertTrue(rs, rs.contains("The old password is not right")); // a wrong old password is refused
		ok(rs);
		// This second request sends only the old password. The new and repeated passwords typed in
		// the same dialog are still held from the first request.
		ok(au("onChange", after(dlg, "changepwd.oldpwd", "Txbox"), "alice-secret", "onClick", uuid(dlg, "common.save", "Button"), ""));
		assertTrue(ajax("login", "uid", "alice", "pwd", "alice-new-1", "domain", "example.com").optBoolean("success"));
		JSONObject old = ajax("login", "uid", "alice", "pwd", "alice-secret", "domain", "example.com");
		// The refusal is printed with the answer, so a failure shows what came back.
		assertFalse(old.toString(), old.optBoolean("success"));
	}

	@Test
	public void blackWhiteListsAndRemoteGateways() throws Exception {
		String page = open("alice", "alice-secret");
		String list = click(page, "menu.blacklist", "Lit");
		String edit = click(list, "common.add", "Menuit2");
		String rs = au("onChange", after(edit, "blacklist.email", "Txbox"), "spam@junk.example", "onClick", uuid(edit, "common.save", "Button"), "");
		assertTrue(rs, rs.contains("spam@junk.example"));
		assertTrue(found(user("alice", ""), "spam@junk.example"));

		list = click(page, "menu.whitelist", "Lit");
		edit = click(list, "common.add", "Menuit2");
		// The whitelist editor's domain field is found by the same label key the blacklist uses.
		rs = au("onChange", after(edit, "blacklist.domain", "Txbox"), "friends.example", "onClick", uuid(edit, "common.save", "Button"), "");
		assertTrue(rs, rs.contains("friends.example"));
		assertTrue(found(user("alice", ""), "friends.example"));

		list = click(page, "menu.REMOTEGATEWAY", "Lit");
		edit = click(list, "common.add", "Menuit2");
		rs = au("onChange", after(edit, "gateway.condcontent", "Txbox"), "partner.example", "onClick", uuid(edit, "common.save", "Button"), "");
		assertTrue(rs, rs.contains("partner.example"));
		// This searches the whole home, not only the account folder.
		assertTrue(found(home, "partner.example"));
	}
}
