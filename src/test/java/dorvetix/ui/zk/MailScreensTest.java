package dorvetix.ui.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;

import org.junit.Test;
import org.zkoss.zk.ui.Executions;

import dorvetix.web.MailMain;
import dorvetix.web.MailSession;

/**
 * The mail screens of the richlet: the Inbox list (click shows the message, double-click opens it in a tab,
 * select + move to), the folder tree, and the composer sending to an address picked in the address selector.
 */
public class MailScreensTest extends ZkTestSupport {

	@Test
	public void mailListMessageContentAndFolderTree() throws Exception {
		deliver("alice", "new", "m1", "First note", "one body");
		deliver("alice", "new", "m2", "Second note", "two body");
		String page = open("alice", "alice-secret");
		String row = uuid(page, "First note", "Lit");
		String rs = au("onClick", row, "");
		assertTrue(rs, rs.contains("one&nbsp;body")); // the content pane shows the clicked mail
		rs = au("onDoubleClick", row, "");
		assertTrue(rs, rs.contains("menu.mail:First note") && rs.contains("one&nbsp;body"));
		rs = click(rs, "mail.reply&nbsp;", "Menuit2"); // reply from the message tab: a composer tab
		assertTrue(rs, rs.contains("mail.reply:First note") && rs.contains("mail.sendnow"));
		rs = click(page, "mail.forward&nbsp;", "Menuit2"); // forward from the preview pane (the clicked mail)
		assertTrue(rs, rs.contains("mail.forward:First note") && rs.contains("mail.sendnow"));
		// select the row and move it to Trash (Maildir/del)
		String trash = uuid(page.substring(page.indexOf("mail.moveto")), "Trash<", "Menuit2");
		rs = au("onSelect", uuid(page, "First note", "Libox"), row, "onClick", trash, "");
		assertTrue(user("alice", "Maildir/del/m1").exists());
		assertTrue(!user("alice", "Maildir/new/m1").exists() && user("alice", "Maildir/new/m2").exists());
		// the folder tree opens Trash in a tab of its own, listing the moved mail
		rs = click(page, "> Trash<", "Lic");
		assertTrue(rs, rs.contains("First note") && !rs.contains("Second note"));
	}

	@Test
	public void repeatedListingKeepsOneListener() throws Exception {
		deliver("bob", "new", "b1", "Relist note", "four body");
		assertTrue(open("bob", "bob-secret").contains("Relist note"));
		ZKPush push = null;
		for (Iterator it = MailMain.s_sessionadmin.getSessions().values().iterator(); it.hasNext();) {
			MailSession ms = (MailSession) it.next();
			if (ms.m_ZKPush != null && ms.userinfo.getUseraccount_str().equals("bob@example.com"))
				push = (ZKPush) ms.m_ZKPush;
		}
		MailListBox mlb = ((MailList) push.mtb.m_hsMaillist.get("new")).mlb;
		ZKPush p = push;
		boolean[] done = { false };
		Thread t = new Thread(() -> { // relists twice from outside a request, as ZKPush changes the page
			try {
				if (Executions.activate(p.desktop, 20000)) {
					mlb.doAction();
					mlb.doAction();
					done[0] = true;
					Executions.deactivate(p.desktop);
				}
			} catch (InterruptedException e) {
			}
		});
		t.start();
		for (int i = 0; i < 80 && t.isAlive(); i++) {
			Thread.sleep(250);
			au("dummy", "", ""); // the page's poll, which lets the activation in
		}
		t.join();
		assertTrue(done[0]);
		int n = 0;
		for (Iterator it = mlb.getListenerIterator("onMaillist"); it.hasNext(); it.next())
			n++;
		assertEquals(1, n);
	}

	@Test
	public void replyAllAddressesTheOtherRecipients() throws Exception {
		deliver("alice", "new", "m3", "Team note", "three body");
		String page = open("alice", "alice-secret");
		au("onClick", uuid(page, "Team note", "Lit"), "");
		String rs = click(page, "mail.replyall&nbsp;", "Menuit2");
		assertTrue(rs, rs.contains("mail.reply:Team note") && rs.contains("bob@example.com>;alice@example.com"));
	}

	@Test
	public void composerSendsToPickedAddress() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		assertTrue(ajax("saveaddress", "sessionid", sid, "name", "Bob Builder", "users", "bob@example.com", "folderid", "/")
				.getBoolean("success"));
		String page = open("alice", "alice-secret");
		String comp = click(page, "menu.compose", "Tbtn");
		String dlg = click(comp, "mail.addressbook", "Menuit2");
		String list = click(dlg, "addressbook.personaladdressbook.bookname", "Lic");
		assertTrue(list, list.contains("Bob Builder"));
		au("onClick", uuid(list, "Bob Builder", "Lit"), ""); // picked into the "To" list
		String rs = click(dlg, "common.ok", "Menuit2");
		assertTrue(rs, rs.contains("bob@example.com"));
		rs = au("onChange", after(comp, "mail.subject", "Txbox"), "Zk hello", "onChange", uuid(comp, "mail.signature", "FCKed"),
				"<p>sent from zk</p>", "onClick", uuid(comp, "mail.sendnow", "Menuit2"), "");
		assertTrue(rs, rs.contains("info.success.desc"));
		ok(rs);
		File[] spooled = new File(home, "spool/local").listFiles((d, n) -> !n.startsWith("."));
		assertEquals(1, spooled.length);
		String mail = read(spooled[0]);
		assertTrue(mail, mail.contains("RCPT TO: <bob@example.com>") && mail.contains("To: bob@example.com") && mail.contains("Subject: Zk hello"));
		assertEquals(1, user("alice", "Maildir/send").list((d, n) -> !n.startsWith(".")).length); // the copy in Sent
	}
}
