package dorvetix.flex;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

import dorvetix.api.remote.RemoteApiTest;
import dorvetix.test.WebAppTestSupport;

/**
 * No Flex remoting or J2ME host is in the build: the services are called inside the running web application as such a
 * host would call them (sign in, then the session id with each call).
 */
public class FlexJ2meHostTest extends WebAppTestSupport {

	@Test
	public void signInAndList() throws Exception {
		mailmain(); // the first request starts the application
		new java.io.File(home, "accounts/example.com/bob/Maildir/new/.gitkeep").delete();
		RemoteApiTest.deliver(home, "bob", "new", "1765500000005.5.wm", "Flex hello");

		assertNull(new Login().login("bob", "example.com", "wrong"));
		FlexSession fs = new Login().login("bob", "example.com", "bob-secret");
		ArrayList items = new MailAdmin().getMailItemList(fs.sessionid, "new", 0, 10);
		assertEquals("Flex hello", ((MailItem) items.get(0)).Subject);
		assertEquals(1, MailAdmin.getMailTotal(fs.sessionid)[0]);

		assertNull(dorvetix.j2me.MailAdmin.login("bob", "example.com", "wrong"));
		String sid = dorvetix.j2me.MailAdmin.login("bob", "example.com", "bob-secret");
		ArrayList list = dorvetix.j2me.MailAdmin.getMailItemList(sid, "new", 0, 10);
		assertEquals("1765500000005.5.wm", ((dorvetix.j2me.MailItem) list.get(0)).Id);
		assertEquals("Flex hello", dorvetix.j2me.MailAdmin.viewMessage("1765500000005.5.wm", "new", sid).getSubject());
	}
}
