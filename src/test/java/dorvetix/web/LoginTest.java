package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

/**
 * Logins of the sample users as the ajax handler answers them.
 */
public class LoginTest extends WebAppTestSupport {

	@Test
	public void loginWithRightAndWrongPassword() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		JSONObject jo = ajax("isLogin", "sessionid", sid);
		assertTrue(jo.toString(), jo.getBoolean("success"));
		assertEquals("alice@example.com", jo.getString("account"));

		// A wrong password gives success false and an infokey, not an error.
		jo = ajax("login", "uid", "bob", "pwd", "wrong", "domain", "example.com");
		assertFalse(jo.getBoolean("success"));
		assertEquals("info.loginfail", jo.getString("infokey"));
	}

	@Test
	public void isLoginAnswersTheSessionId() throws Exception {
		String sid = login("bob", "bob-secret", "example.com");
		// isLogin answers the same id that login returned.
		assertEquals(sid, ajax("isLogin", "sessionid", sid).getString("sessionId"));
	}
}
