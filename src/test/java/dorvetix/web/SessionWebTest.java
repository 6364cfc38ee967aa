/*
 * Tests of sign-in sessions and account settings over HTTP: finding a session by parameter and by
 * path, logout by ajax and by a plain form, password changes through changepwd, updateSettings and
 * the first-login page, profile and signature files, and a challenge-and-answer sign-in. Most
 * requests go through the base class's ajax helpers. redirect posts a form itself so that a test
 * can read the Location of the redirect. changePasswordOnFirstLogin turns a system setting on and
 * resets it in a finally block, so the setting is off again for later tests whether or not the
 * test passes.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;
import dorvetix.util.MD5;

/** Sessions, logout, password changes, profile and md5sid sign-in through MailMain in Jetty. */
public class SessionWebTest extends WebAppTestSupport {

	/** POSTs form fields to /tmweb/<path> and returns the Location of the redirect ("" if none). */
	static String redirect(String path, String... fields) throws Exception {
		// Fields are read in pairs; the i + 1 bound drops a trailing field that has no value. Only
		// values are URL-encoded, as UTF-8, and names are sent as given.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2)
			sb.append(sb.length() > 0 ? "&" : "").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/tmweb/" + path).openConnection();
		// Redirects are not followed, so the 3xx response and its Location header stay readable.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(sb.toString().getBytes("UTF-8"));
		}
		String loc = c.getHeaderField("Location");
		body(c);
		// No redirect gives "" instead of null, so callers can use endsWith or contains directly.
		return loc == null ? "" : loc;
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(home, path).toPath()), "UTF-8");
	}

	@Test
	public void sessionFoundByIdUntilLogout() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		// by the sessionid parameter and by the path tmw/<sessionid>/...
		assertTrue(ajax("getProfile", "sessionid", sid).getBoolean("success"));
		// Here the session id is in the path tmw/<sid>/mailmain instead of the sessionid
		// parameter.
		JSONObject jo = new JSONObject(post("/tmweb/tmw/" + sid + "/mailmain", "intertype", "ajax", "type", "isLogin"));
		assertEquals("alice@example.com", jo.getString("account"));
		// An unknown session id is answered with info.nologin, the same as a session that has
		// ended.
		assertEquals("info.nologin", ajax("getProfile", "sessionid", "nosuchsession").getString("infokey"));

		assertTrue(ajax("logout", "sessionid", sid).getBoolean("success"));
		assertEquals("info.nologin", ajax("getProfile", "sessionid", sid).getString("infokey"));
		assertFalse(ajax("isLogin", "sessionid", sid).getBoolean("success"));
		// a plain (non-ajax) logout goes back to the sign-in page
		String sid2 = login("alice", "alice-secret", "example.com");
		// A non-ajax logout is answered with a redirect to login.jsp.
		assertTrue(redirect("mailmain", "type", "logout", "sessionid", sid2).endsWith("login.jsp"));
		assertFalse(ajax("isLogin", "sessionid", sid2).getBoolean("success"));
	}

	@Test
	public void changePassword() throws Exception {
		String sid = login("bob", "bob-secret", "example.com");
		// A wrong old password gives oldpwdnr; two new passwords that differ, or are both empty,
		// give newpwdnr.
		assertEquals("info.oldpwdnr.desc", ajax("changepwd", "sessionid", sid, "oldpassword", "wrong",
				"newpassword1", "n1", "newpassword2", "n1").getString("infokey"));
		assertEquals("info.newpwdnr.desc", ajax("changepwd", "sessionid", sid, "oldpassword", "bob-secret",
				"newpassword1", "n1", "newpassword2", "n2").getString("infokey"));
		assertEquals("info.newpwdnr.desc", ajax("changepwd", "sessionid", sid, "oldpassword", "bob-secret",
				"newpassword1", "", "newpassword2", "").getString("infokey"));
		assertTrue(ajax("changepwd", "sessionid", sid, "oldpassword", "bob-secret",
				"newpassword1", "bob-new", "newpassword2", "bob-new").getBoolean("success"));
		// stored coded, not in clear
		assertFalse(read("accounts/example.com/bob/account.xml").contains("bob-new"));
		// After the change the old password is refused and the new one signs in.
		assertFalse(ajax("login", "uid", "bob", "pwd", "bob-secret", "domain", "example.com").getBoolean("success"));
		login("bob", "bob-new", "example.com");
	}

	@Test
	public void settingsChangePasswordOnlyWithTheCurrentOne() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		// settings saved without a password keep it
		assertTrue(ajax("updateSettings", "sessionid", sid).getBoolean("success"));
		login("alice", "alice-secret", "example.com");
		// Changing the password here needs the current one as oldpassword. The next call sets it
		// back, so later tests can still sign in with alice-secret.
		assertTrue(ajax("updateSettings", "sessionid", sid, "oldpassword", "alice-secret", "password", "alice-new").getBoolean("success"));
		login("alice", "alice-new", "example.com");
		ajax("updateSettings", "sessionid", sid, "oldpassword", "alice-new", "password", "alice-secret");
		login("alice", "alice-secret", "example.com");
	}

	@Test
	public void changePasswordOnFirstLogin() throws Exception {
		String admin = login("postmaster", "admin-secret", "root");
		// Switches on the system setting that forces a password change at first login; the finally
		// block switches it off again.
		assertTrue(ajax("savetmc", "sessionid", admin, "SEC_CLOGIN_FIRST_CHANGE_PASSWORD", "TRUE").getBoolean("success"));
		File module = new File(home, "accounts/example.com/carl/module.xml");
		new File(home, "accounts/example.com/carl/Maildir/new").mkdirs();
		// carl: alice's account file (password alice-secret) under his name, marked for a first login
		Files.write(new File(home, "accounts/example.com/carl/account.xml").toPath(),
				read("accounts/example.com/alice/account.xml").replace("<username>alice</username>", "<username>carl</username>").getBytes("UTF-8"));
		Files.write(module.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<module><isfirstlogin>true</isfirstlogin></module>".getBytes("UTF-8"));
		try {
			// Because of the first-login mark, the login redirects to
			// tmw/<sid>/changepwdfirst.jsp; the session id is then taken out of that path.
			String loc = redirect("mailmain", "type", "login", "uid", "carl", "pwd", "alice-secret", "domain", "example.com", "style", "enterprise");
			assertTrue(loc, loc.matches(".*tmw/[^/]+/changepwdfirst.jsp"));
			String sid = loc.replaceAll(".*tmw/([^/]+)/changepwdfirst.jsp", "$1");
			// the two new passwords must agree
			assertTrue(mailmain("type", "changepwdfirst", "sessionid", sid, "newpassword1", "a", "newpassword2", "b").contains("changepwdfirst.jsp"));
			loc = redirect("mailmain", "type", "changepwdfirst", "sessionid", sid, "newpassword1", "carl-new", "newpassword2", "carl-new");
			// A successful change redirects to main.jsp of the style given at login (enterprise)
			// and sets isfirstlogin to false.
			assertTrue(loc, loc.contains("tmw/" + sid + "/enterprise/main.jsp"));
			assertTrue(read("accounts/example.com/carl/module.xml").contains("<isfirstlogin>false</isfirstlogin>"));
			login("carl", "carl-new", "example.com");
			// no first-login page any more
			loc = redirect("mailmain", "type", "login", "uid", "carl", "pwd", "carl-new", "domain", "example.com", "style", "enterprise");
			assertFalse(loc, loc.contains("changepwdfirst"));
		} finally {
			ajax("savetmc", "sessionid", admin, "SEC_CLOGIN_FIRST_CHANGE_PASSWORD", "FALSE");
		}
	}

	@Test
	public void profileAndSignatures() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		// onlyprofile stores the fields in profile.xml, and getProfile reads them back.
		assertTrue(ajax("onlyprofile", "sessionid", sid, "first_name", "Alicia", "mobile", "555-0100").getBoolean("success"));
		JSONObject p = ajax("getProfile", "sessionid", sid).getJSONObject("profile");
		assertEquals("Alicia", p.getString("first_name"));
		assertEquals("555-0100", p.getString("mobile"));
		String xml = read("accounts/example.com/alice/profile.xml");
		assertTrue(xml, xml.contains("Alicia") && xml.contains("555-0100"));

		assertTrue(ajax("onlysign", "sessionid", sid, "signTitle", "work", "signContent", "Alice, Example Inc.", "subtype", "ret_json").getBoolean("success"));
		assertTrue(ajax("onlysign", "sessionid", sid, "signTitle", "home", "signContent", "Ali", "subtype", "ret_json").getBoolean("success"));
		// setDefaultSign stores the chosen title as default_signature in module.xml, not in
		// signature.xml.
		assertTrue(ajax("setDefaultSign", "sessionid", sid, "signTitle", "work", "subtype", "ret_json").getBoolean("success"));
		String sign = read("accounts/example.com/alice/signature.xml");
		assertTrue(sign, sign.contains("Alice, Example Inc.") && sign.contains("home"));
		assertTrue(read("accounts/example.com/alice/module.xml").contains("<default_signature>work</default_signature>"));
		assertTrue(ajax("delSign", "sessionid", sid, "signTitle", "home", "subtype", "ret_json").getBoolean("success"));
		sign = read("accounts/example.com/alice/signature.xml");
		// After delSign the quoted title is gone from the file, while the other signature's
		// content stays.
		assertFalse(sign, sign.contains("\"home\""));
		assertTrue(sign, sign.contains("Alice, Example Inc."));
	}

	@Test
	public void md5SidLogin() throws Exception {
		// getmd5sid1 returns a 32-character challenge; the answer is the MD5 of the challenge
		// followed by the password.
		String sid1 = mailmain("type", "getmd5sid1", "uid", "alice", "domain", "example.com");
		assertEquals(32, sid1.length());
		String md5sid = MD5.getHashString(sid1 + "alice-secret");
		JSONObject jo = ajax("login", "uid", "alice", "domain", "example.com", "md5sid", md5sid);
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// the challenge is used once
		assertFalse(ajax("login", "uid", "alice", "domain", "example.com", "md5sid", md5sid).getBoolean("success"));
		sid1 = mailmain("type", "getmd5sid1", "uid", "alice", "domain", "example.com");
		// A fresh challenge answered with a wrong password is refused.
		assertFalse(ajax("login", "uid", "alice", "domain", "example.com", "md5sid", MD5.getHashString(sid1 + "wrong")).getBoolean("success"));
	}
}
