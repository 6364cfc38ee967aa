/*
 * Logs in through the running web app's ajax interface and checks the answers. A right password
 * gives a session that isLogin reports with its account and id, and a wrong one gives the
 * info.loginfail key. The remembered-password cookie logs in as pwd2 without holding the clear
 * password. The last test moves the POP3 lock folder aside, checks that the unlock still returns,
 * and puts the folder back in a finally block.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

public class LoginTest extends WebAppTestSupport {

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		// The returned session id is what the following ajax calls pass as sessionid.
		String sid = login("alice", "alice-secret", "example.com");
		JSONObject jo = ajax("isLogin", "sessionid", sid);
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// The account is the uid and the domain joined with '@'.
		assertEquals("alice@example.com", jo.getString("account"));

		jo = ajax("login", "uid", "bob", "pwd", "wrong", "domain", "example.com");
		assertFalse(jo.getBoolean("success"));
		assertEquals("info.loginfail", jo.getString("infokey"));
	}

	/** The remembered password is kept in the pwd cookie in its inner form, which logs in as pwd2. */
	@Test
	public void rememberedPasswordCookie() throws Exception {
		// A raw POST is used here instead of ajax() because the test needs the Set-Cookie headers
		// of the answer, not only its JSON body.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/tmweb/mailmain").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("intertype=ajax&type=login&uid=alice&pwd=alice-secret&domain=example.com&rememberuid=1&rememberpwd=1".getBytes("UTF-8"));
		}
		String pwd = null;
		// Each Set-Cookie header is parsed on its own, and the last one named pwd sets the value.
		for (String h : c.getHeaderFields().get("Set-Cookie"))
			if (HttpCookie.parse(h).get(0).getName().equals("pwd"))
				pwd = HttpCookie.parse(h).get(0).getValue();
		assertTrue(new JSONObject(body(c)).getBoolean("success"));
		assertFalse(pwd, pwd.contains("alice-secret"));
		// The cookie value is sent as pwd2, so the server must accept its stored form in place of
		// the clear password.
		assertTrue(ajax("login", "uid", "alice", "pwd2", pwd, "domain", "example.com").getBoolean("success"));
	}

	@Test
	public void isLoginAnswersTheSessionId() throws Exception {
		String sid = login("bob", "bob-secret", "example.com");
		assertEquals(sid, ajax("isLogin", "sessionid", sid).getString("sessionId"));
	}

	/** Without a locks/pop3 folder the POP3 lock goes on without its file; the unlock then returns. */
	@Test
	public void pop3UnlockAfterALockWithoutItsFile() throws Exception {
		login("alice", "alice-secret", "example.com");
		UserInfo ui = UserInfo.getSimpleUserInfo("alice", "example.com");
		File dir = new File(home, "locks/pop3");
		File off = new File(home, "locks/pop3.off");
		// renameTo returns false, and the test stops here, unless locks/pop3 exists under home.
		assertTrue(dir.renameTo(off));
		try {
			assertTrue(ui.LockUserPop3());
			// The unlock runs on a daemon thread, so if it blocks, the join gives up after five
			// seconds and the JVM can still exit.
			Thread t = new Thread(ui::UnLockUserPop3);
			t.setDaemon(true);
			t.start();
			t.join(5000);
			assertFalse("the unlock still waits", t.isAlive());
		} finally {
			// The folder is put back even when an assertion fails, so later tests see the lock
			// folder again.
			off.renameTo(dir);
		}
	}
}
