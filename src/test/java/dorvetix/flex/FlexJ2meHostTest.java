package dorvetix.flex;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import flex.messaging.io.amf.client.AMFConnection;

import dorvetix.api.remote.RemoteApiTest;
import dorvetix.mime.Message;
import dorvetix.test.WebAppTestSupport;
import dorvetix.web.MailMain;

/**
 * The Flex services through BlazeDS's AMF endpoint (/messagebroker/amf) with BlazeDS's own client. No J2ME host is in
 * the build: those services are called inside the running web application as such a host would call them (sign in, then
 * the session id with each call).
 */
public class FlexJ2meHostTest extends WebAppTestSupport {

	@Test
	public void signInAndList() throws Exception {
		mailmain(); // the first request starts the application
		new java.io.File(home, "accounts/example.com/bob/Maildir/new/.gitkeep").delete();
		RemoteApiTest.deliver(home, "bob", "new", "1765500000005.5.wm", "Flex hello");

		AMFConnection amf = new AMFConnection();
		amf.setInstantiateTypes(false); // the answers come as ASObjects, as to a client without these classes
		amf.connect("http://127.0.0.1:" + port + "/tmweb/messagebroker/amf");
		assertNull(amf.call("Login.login", "bob", "example.com", "wrong"));
		String flexSid = (String) ((Map) amf.call("Login.login", "bob", "example.com", "bob-secret")).get("sessionid");
		List items = (List) amf.call("MailAdmin.getMailItemList", flexSid, "new", 0, 10);
		assertEquals("Flex hello", ((Map) items.get(0)).get("Subject"));
		assertEquals(1, ((List) amf.call("MailAdmin.getMailTotal", flexSid)).get(0));
		assertEquals("Flex hello", ((Map) amf.call("MailAdmin.viewMessage", "1765500000005.5.wm", "new", flexSid)).get("subject"));
		amf.close();

		assertNull(dorvetix.j2me.MailAdmin.login("bob", "example.com", "wrong"));
		String sid = dorvetix.j2me.MailAdmin.login("bob", "example.com", "bob-secret");
		ArrayList list = dorvetix.j2me.MailAdmin.getMailItemList(sid, "new", 0, 10);
		assertEquals("1765500000005.5.wm", ((dorvetix.j2me.MailItem) list.get(0)).Id);
		assertEquals("Flex hello", dorvetix.j2me.MailAdmin.viewMessage("1765500000005.5.wm", "new", sid).getSubject());
	}

	@Test
	public void viewMessageWithoutDate() throws Exception {
		mailmain();
		try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(home, "accounts/example.com/bob/Maildir/new/1765500000006.6.wm"))) {
			out.write(new byte[] { Message.FLAG_UNREAD, 0, 0, 0, 0 });
			out.write(("\r\nR\r\n-----\r\n--------\r\n.\r\nFrom: alice@example.com\r\nTo: bob@example.com\r\nSubject: No date"
					+ "\r\nContent-Type: text/plain\r\n\r\nbody\r\n").getBytes("ISO-8859-1"));
		}
		AMFConnection amf = new AMFConnection();
		amf.setInstantiateTypes(false);
		amf.connect("http://127.0.0.1:" + port + "/tmweb/messagebroker/amf");
		String flexSid = (String) ((Map) amf.call("Login.login", "bob", "example.com", "bob-secret")).get("sessionid");
		assertEquals("No date", ((Map) amf.call("MailAdmin.viewMessage", "1765500000006.6.wm", "new", flexSid)).get("subject"));
		amf.close();

		String sid = dorvetix.j2me.MailAdmin.login("bob", "example.com", "bob-secret");
		assertEquals("No date", dorvetix.j2me.MailAdmin.viewMessage("1765500000006.6.wm", "new", sid).getSubject());
	}

	/** A draft that the send call cannot write (here the server's temp folder is missing) is answered as not saved. */
	@Test
	public void saveDraftThatFails() throws Exception {
		mailmain();
		String temp = MailMain.s_config.getServerTempPath();
		MailMain.s_config.setServerTempPath(new java.io.File(home, "no-such-folder").getPath());
		try {
			AMFConnection amf = new AMFConnection();
			amf.setInstantiateTypes(false);
			amf.connect("http://127.0.0.1:" + port + "/tmweb/messagebroker/amf");
			String flexSid = (String) ((Map) amf.call("Login.login", "bob", "example.com", "bob-secret")).get("sessionid");
			assertEquals(1, ((Number) amf.call("MailAdmin.saveDraft", flexSid, "", "alice@example.com", "bob@example.com", "Draft", "body")).intValue());
			amf.close();

			String sid = dorvetix.j2me.MailAdmin.login("bob", "example.com", "bob-secret");
			assertEquals(1, dorvetix.j2me.MailAdmin.saveDraft(sid, "", "alice@example.com", "bob@example.com", "Draft", "body"));
		} finally {
			MailMain.s_config.setServerTempPath(temp);
		}
	}
}
