package dorvetix.ui.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import ixletec.ServerHomeSupport;

/**
 * The richlet's main page after a webmail login (left menu, tabs, the Inbox list with the first mail shown),
 * and new mail pushed to the open page (tcpserver addmail -> SessionAdmin -> TMReverseAjaxThread -> ZKPush),
 * which ZK's polling server push hands to the page's next poll.
 */
public class MainPageTest extends ZkTestSupport {
	static int tcp;

	@BeforeClass
	public static void startTcpServer() throws Exception {
		tcp = ServerHomeSupport.freePort();
		setConf("TCPSERVER", "TCPSERVER_ENABLE", "TRUE");
		setConf("TCPSERVER", "TCPSERVER_PORT", "" + tcp);
		restartWebApp();
		ServerHomeSupport.waitPort(tcp);
	}

	@Test
	public void mainPageWithMenuAndTabs() throws Exception {
		cookies(); // no session yet
		assertTrue(get("/tmweb/zk/main").contains("location='../loginfail.html'"));
		deliver("alice", "new", "m1", "Lunch plans", "Meet at noon");
		String page = open("alice", "alice-secret");
		for (String s : new String[] { "menu.mail", "menu.addressbook", "menu.netdisk", "menu.settings", "> Inbox<",
				"> Drafts<", "> Sent<", "> Trash<", "addressbook.personaladdressbook.bookname", "organization.name",
				"menu.profile", "menu.changepassword", "autoreply.title", "autoforward.title", "menu.blacklist",
				"menu.whitelist", "menu.REMOTEGATEWAY", "Lunch plans", "Meet&nbsp;at&nbsp;noon", "zkCpsp.start" })
			assertTrue(s + page.substring(0, Math.min(3000, page.length())), page.contains(s));
		assertTrue(page.contains("bulletin.title")); // the sample home turns bulletins on (WM_ENABLE_BULLETIN)
		// the session timer ticks once a minute while the page is open, not only once at the start
		assertTrue(page, page.contains("z.type=\"zul.timer.Timer\" style=\"display:none;\" z.delay=\"60000\" z.repeats=\"true\""));
		assertTrue(click(page, "menu.compose", "Tbtn").contains("mail.composetitle"));
		String rs = click(page, "menu.inbox", "Tbtn"); // back to the Inbox tab
		assertTrue(rs, rs.contains("z.sel"));
	}

	@Test
	public void newMailPushedToOpenPage() throws Exception {
		String page = open("bob", "bob-secret");
		assertFalse(page.contains("Pushed news"));
		deliver("bob", "new", "p1", "Pushed news", "fresh");
		JSONObject jo = rawCmd(tcp, "addmail", new JSONObject().put("paramstr", "bob@example.com\tnew\tp1"));
		assertEquals(0, jo.getInt("retcode"));
		String rs = "";
		for (int i = 0; i < 80 && !rs.contains("Pushed news"); i++) {
			Thread.sleep(250);
			rs = au("dummy", "", "");
		}
		assertTrue(rs, rs.contains("Pushed news"));
	}
}
