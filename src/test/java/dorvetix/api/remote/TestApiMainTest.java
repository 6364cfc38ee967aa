package dorvetix.api.remote;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.Assume;
import org.junit.Test;

import dorvetix.api.remote.domain.R_Domain;
import dorvetix.api.remote.user.R_UserAccount;
import dorvetix.mime.Message;
import dorvetix.test.WebAppTestSupport;
import dorvetix.util.UserAccount;
import dorvetix.web.Domain;

/**
 * TestApi.main: it calls the web app at 127.0.0.1:8899 as API account admin/admin with tracing on and lists
 * the new mail of aa4@a.com. The test web app also listens on 8899, has that API account, the domain a.com and the
 * user aa4 (made through the API) with one new message.
 */
public class TestApiMainTest extends WebAppTestSupport {

	@Test
	public void mainListsNewMail() throws Exception {
		// TestApi.main uses fixed admin/admin credentials, so they are written before the first
		// request.
		RemoteApiTest.setApiAccount(home, "admin", "admin");
		// TestApi.main calls the fixed port 8899, so the running server gets a second connector
		// there. It is stopped in the finally below.
		ServerConnector c = new ServerConnector(server);
		c.setHost("127.0.0.1");
		c.setPort(8899);
		server.addConnector(c);
		try {
			c.start();
		} catch (Exception e) {
			// A busy port skips the test instead of failing it.
			Assume.assumeNoException("port 8899 is taken", e);
		}
		// Setup goes through the regular test port; only TestApi.main uses 8899.
		Env env = Env.getEnv("http://127.0.0.1:" + port + "/tmweb/mailmain", "admin", "admin", false);
		R_Domain rd = new R_Domain();
		rd.m_domain = new Domain();
		rd.m_domain.DomainName = "a.com";
		rd.m_domain.iUsers = -1; // no limits (a new Domain allows 0 users)
		rd.m_domain.total_mailbox_size = -1;
		assertEquals(0, R_Domain.createDomain(env, rd));
		R_UserAccount rua = new R_UserAccount();
		rua.m_useraccount = new UserAccount();
		rua.m_useraccount.username = "aa4";
		rua.m_useraccount.m_domain = "a.com";
		rua.m_useraccount.setPassword("aa4-secret");
		rua.m_useraccount.enable = "true";
		assertEquals(0, R_UserAccount.createUserAccount(env, rua));
		// Maildir/new exists once createUserAccount has answered 0.
		File f = new File(home, "accounts/a.com/aa4/Maildir/new/1765500000009.9.wm");
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] { Message.FLAG_UNREAD, 0, 0, 0, 0 });
			out.write(("\r\nR\r\n-----\r\n--------\r\n.\r\nFrom: a2@a.com\r\nTo: aa4@a.com\r\nSubject: For aa4\r\n"
					+ "Date: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nhello\r\n").getBytes("ISO-8859-1"));
		}

		PrintStream old = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Tracing prints to System.out. The output is captured as UTF-8 and restored in finally,
		// even when main throws.
		System.setOut(new PrintStream(bo, true, "UTF-8"));
		try {
			TestApi.main(new String[0]);
		} finally {
			System.setOut(old);
			c.stop();
		}
		String trace = bo.toString("UTF-8");
		assertTrue(trace, trace.contains("api request R_MessageAdmin.GetRMessageNewList") && trace.contains("api reply 200")
				&& trace.contains("<msgid>1765500000009.9.wm</msgid>") && trace.contains("<subject>For aa4</subject>"));
	}
}
