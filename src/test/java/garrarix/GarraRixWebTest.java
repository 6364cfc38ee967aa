/*
 * Tests drive the web app through sessions: login returns a session id, and each ajax call passes
 * it as "sessionid". One test reads an account's rights list. The others set, list and delete
 * shares on netdisk resource ids, and check what the owner, the share target and the root
 * postmaster each see.
 */
package garrarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

/** Rights (getright) and shares of resources (ShareWebAdmin) through MailMain in Jetty. */
public class GarraRixWebTest extends WebAppTestSupport {

	@Test
	public void rightsOfTheAccount() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		// Each entry of rightprincipallist carries a principal and a right, so the loop checks the
		// owner and collects the rights.
		JSONArray ja = ajax("getright", "sessionid", sid).getJSONArray("rightprincipallist");
		Set<String> rights = new HashSet<>();
		for (int i = 0; i < ja.length(); i++) {
			assertEquals("alice@example.com", ja.getJSONObject(i).getString("principal"));
			rights.add(ja.getJSONObject(i).getString("right"));
		}
		// Passing the set as the message shows every right returned when the check fails.
		assertTrue(rights.toString(), rights.contains("account_enable_webaccess") && rights.contains("account_enable_smtp"));
		// alice/account.xml: enable_localdomain false, no enable_sms
		assertFalse(rights.contains("account_enable_localdomain"));
		assertFalse(rights.contains("account_enable_sms"));
		// Without a sessionid the call answers with an infokey instead of data.
		assertEquals("info.nologin", ajax("getright").getString("infokey"));
	}

	@Test
	public void sharesSetListedAndEnded() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		String tguid = "#netdisk#alice@example.com#f1";
		// The share string holds targets separated by ';', each with an optional "|rights" part.
		// The mixed-case address here is checked below to come back lower-cased.
		assertTrue(ajax("setShare", "sessionid", alice, "tguid", tguid, "share", "Bob@Example.com|rw;(team)").getBoolean("success"));
		JSONObject jo = ajax("getallshare_tguid", "sessionid", alice, "tguid", tguid);
		// Two entries, one for the address and one for "(team)", in the order given.
		assertEquals(2, jo.getJSONArray("shareList").length());
		assertTrue(jo.toString(), jo.getString("share").startsWith("bob@example.com|rw;"));
		assertEquals("(team)", jo.getJSONArray("shareList").getJSONObject(1).getString("share"));
		// The share is written to conf/share.xml under the test home, so the file must name the
		// lower-cased target.
		assertTrue(new String(Files.readAllBytes(new File(home, "conf/share.xml").toPath()), "UTF-8").contains("bob@example.com"));

		String bob = login("bob", "bob-secret", "example.com");
		JSONArray toBob = ajax("getsharetome", "sessionid", bob, "res_type", "netdisk").getJSONArray("shareList");
		// Bob sees exactly one netdisk resource shared to him, with alice as owner.
		assertEquals(1, toBob.length());
		assertEquals("alice@example.com", toBob.getJSONObject(0).getString("owner"));
		assertEquals(1, ajax("getAllShareto", "sessionid", alice, "shareTo", "bob@example.com", "resourceType", "netdisk").getInt("total"));

		// setting the list again replaces it; delShare ends one target
		ajax("setShare", "sessionid", alice, "tguid", tguid, "share", "bob@example.com|r;(team)|r;(other)");
		// The replacing setShare left three targets; removing "(team)" leaves two in their
		// original order.
		assertTrue(ajax("delShare", "sessionid", alice, "tguid", tguid, "share", "(team)").getBoolean("success"));
		JSONArray left = ajax("getallshare_tguid", "sessionid", alice, "tguid", tguid).getJSONArray("shareList");
		assertEquals(2, left.length());
		assertEquals("bob@example.com", left.getJSONObject(0).getString("share"));
		assertEquals("(other)", left.getJSONObject(1).getString("share"));
		// Nothing is shared to the root postmaster, so its list is empty.
		assertEquals(0, ajax("getsharetome", "sessionid", login("postmaster", "admin-secret", "root"), "res_type", "netdisk")
				.getJSONArray("shareList").length());
	}

	@Test
	public void sharesOfAnothersResourceStay() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		String bob = login("bob", "bob-secret", "example.com");
		String tguid = "#netdisk#alice@example.com#f2";
		assertTrue(ajax("setShare", "sessionid", alice, "tguid", tguid, "share", "bob@example.com|r").getBoolean("success"));
		// Bob is a target but not the owner, so both deleting and setting return info.notright and
		// the list is unchanged.
		assertEquals("info.notright", ajax("delShare", "sessionid", bob, "tguid", tguid, "share", "bob@example.com").getString("infokey"));
		assertEquals("info.notright", ajax("setShare", "sessionid", bob, "tguid", tguid, "share", "(team)").getString("infokey"));
		JSONArray l = ajax("getallshare_tguid", "sessionid", alice, "tguid", tguid).getJSONArray("shareList");
		assertEquals(1, l.length());
		assertEquals("bob@example.com", l.getJSONObject(0).getString("share"));
		// the system administrator still ends it
		assertTrue(ajax("delShare", "sessionid", login("postmaster", "admin-secret", "root"), "tguid", tguid, "share", "bob@example.com")
				.getBoolean("success"));
		// After the administrator's delete, the owner sees no shares left.
		assertEquals(0, ajax("getallshare_tguid", "sessionid", alice, "tguid", tguid).getJSONArray("shareList").length());
	}
}
