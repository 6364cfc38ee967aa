/*
 * Drives the bulletin ajax types: the system admin (logged in on domain root) or a domain admin
 * publishes, and a user lists, reads and counts new bulletins. The publish and items helpers are
 * shared by the tests. Each new-count check is made against a count read before publishing, so
 * bulletins that other tests leave behind do not matter. Stored bodies are checked as files under
 * home, in bulletin/public for the system admin and in bulletin/domain/<domain> for a domain's
 * bulletin. The last test saves pages through BulletinMigrate and reads the bulletin table
 * directly on a BulletinDB connection.
 */
package dorvetix.bulletin;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

/** Bulletins published by the system admin and read by a user, through MailMain's ajax types. */
public class BulletinWebTest extends WebAppTestSupport {

	/**
	 * With isnew set to new the compose creates a bulletin; the answer's text is the assertion
	 * message, so a failure shows why.
	 */
	static void publish(String admin, String subject) throws Exception {
		JSONObject jo = ajax("composeBulletin", "sessionid", admin, "isnew", "new", "subject", subject, "htmlbody",
				"<p>closed friday</p>", "bulletin_type", "0", "publisher", "Admin", "subtitle", "notice");
		assertTrue(jo.toString(), jo.getBoolean("success"));
	}

	static JSONArray items(String sid) throws Exception {
		return ajax("getBulletin", "sessionid", sid).getJSONArray("items");
	}

	@Test
	public void publishListViewTopDelete() throws Exception {
		String admin = login("postmaster", "admin-secret", "root");
		String sid = login("alice", "alice-secret", "example.com");
		// This baseline is taken before publishing, and later counts are compared to it.
		int news = ajax("getNewBulletinNum", "sessionid", sid).getInt("total");
		publish(admin, "Office closed");
		assertEquals(news + 1, ajax("getNewBulletinNum", "sessionid", sid).getInt("total"));
		JSONObject b = items(sid).getJSONObject(0);
		assertEquals("Office closed", b.getString("subject"));
		assertEquals("Admin", b.getString("publisher"));
		assertEquals(0, b.getInt("isread"));
		String id = b.getString("id");
		// A system admin's bulletin keeps its HTML body in a file named by the bulletin id under
		// bulletin/public.
		assertTrue(new File(home, "bulletin/public/" + id).isFile());

		JSONObject detail = ajax("getBulletinDetail", "sessionid", sid, "id", id).getJSONObject("bulletin");
		assertEquals("<p>closed friday</p>", detail.getString("content"));
		// This type answers with raw HTML, not JSON: the stored body wrapped in a padded div.
		assertEquals("<div style=\"padding:0 5%;\"><p>closed friday</p></div>",
				mailmain("intertype", "ajax", "type", "showBulletinContent", "sessionid", sid, "id", id));
		// read now: no longer new for alice
		assertEquals(news, ajax("getNewBulletinNum", "sessionid", sid).getInt("total"));
		assertEquals(1, items(sid).getJSONObject(0).getInt("isread"));

		// istop is sent as the string true and reads back in the list as the number 1.
		assertTrue(ajax("setBulletinTop", "sessionid", admin, "istop", "true", "id", id).getBoolean("success"));
		assertEquals(1, items(sid).getJSONObject(0).getInt("istop"));
		assertEquals("<p>closed friday</p>", ajax("getBulletinForEditor", "sessionid", admin, "id", id).getString("content"));

		assertTrue(ajax("delBulletin", "sessionid", admin, "id", id).getBoolean("success"));
		assertFalse(items(sid).toString().contains(id));
		// Deleting removes the body file as well as the list entry.
		assertFalse(new File(home, "bulletin/public/" + id).exists());
	}

	@Test
	public void readingAnOldBulletinLeavesTheNewCount() throws Exception {
		String admin = login("postmaster", "admin-secret", "root");
		String sid = login("bob", "bob-secret", "example.com");
		int news = ajax("getNewBulletinNum", "sessionid", sid).getInt("total");
		// A publishtime in 2000 lies far outside the keepnewdays window, so this bulletin never
		// counts as new.
		JSONObject jo = ajax("composeBulletin", "sessionid", admin, "isnew", "new", "subject", "Old notice", "htmlbody", "<p>old</p>",
				"bulletin_type", "0", "publishtime", "2000-01-01 00:00:00");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		String old = null;
		for (Object o : items(sid))
			if ("Old notice".equals(((JSONObject) o).getString("subject")))
				old = ((JSONObject) o).getString("id");
		// The answer is ignored; only the read's effect on the new count matters.
		ajax("getBulletinDetail", "sessionid", sid, "id", old);
		publish(admin, "New notice");
		// reading a bulletin that is no longer new takes nothing off the new ones
		assertEquals(news + 1, ajax("getNewBulletinNum", "sessionid", sid).getInt("total"));
	}

	@Test
	public void systemAdminEditKeepsTheDomainOfABulletin() throws Exception {
		String admin = login("postmaster", "admin-secret", "root");
		// a domain admin's bulletin, edited by the system admin, stays the domain's
		assertTrue(ajax("addUser", "sessionid", admin, "username", "dadm", "domain", "example.com", "password", "Dadm-pw12", "usertype", "D")
				.getBoolean("success"));
		String dadm = login("dadm", "Dadm-pw12", "example.com");
		publish(dadm, "Domain notice");
		String id = items(dadm).getJSONObject(0).getString("id");
		// An id without isnew makes this an edit of the existing bulletin rather than a new one.
		JSONObject jo = ajax("composeBulletin", "sessionid", admin, "id", id, "subject", "Domain notice", "htmlbody", "<p>edited</p>",
				"bulletin_type", "0", "publisher", "Admin", "subtitle", "notice");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// The bulletin keeps the domain of the domain admin who published it, not the system
		// admin's root.
		assertEquals("example.com", BulletinUtil.getBulletinItem(id).domain);
		assertTrue(new File(home, "bulletin/domain/example.com/" + id).isFile());
		assertFalse(new File(home, "bulletin/public/" + id).exists());
		assertEquals("<p>edited</p>", ajax("getBulletinForEditor", "sessionid", dadm, "id", id).getString("content"));
	}

	@Test
	public void detailOfNoSuchBulletinFails() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		// An unknown id is answered with info.ajax.fail.
		assertEquals("info.ajax.fail", ajax("getBulletinDetail", "sessionid", sid, "id", "nosuch").getString("infokey"));
	}

	@Test
	public void confTypesAndCleanOfOldTops() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		// A plain user may not change the configuration.
		assertEquals("info.noright", ajax("setBulletinConf", "sessionid", sid, "keeptopdays", "0").getString("infokey"));
		// An unknown session id is answered with info.nologin before the type itself runs.
		assertEquals("info.nologin", ajax("getBulletin", "sessionid", "nosuchsession").getString("infokey"));

		String admin = login("postmaster", "admin-secret", "root");
		publish(admin, "Top for now");
		String id = items(sid).getJSONObject(0).getString("id");
		ajax("setBulletinTop", "sessionid", admin, "istop", "true", "id", id);
		assertEquals(1, items(sid).getJSONObject(0).getInt("istop"));

		// Types are id:name pairs split by semicolons; as the read-back shows, x (no colon) and 2:
		// (empty name) are dropped.
		assertTrue(ajax("setBulletinConf", "sessionid", admin, "keeptopdays", "0", "types", "0:Notice;1:News;x;2:").getBoolean("success"));
		JSONObject conf = ajax("getBulletinConf", "sessionid", admin);
		assertEquals(0, conf.getInt("keeptopdays"));
		// keepnewdays was not sent and reads back as 7.
		assertEquals(7, conf.getInt("keepnewdays"));
		assertEquals("[{\"name\":\"Notice\",\"id\":0},{\"name\":\"News\",\"id\":1}]", conf.getJSONArray("types").toString());
		// With keeptopdays at 0, even the top that was just set counts as old enough to end.
		BulletinUtil.clearBulletinTop();// what the CleanBulletinTop job runs: tops older than keeptopdays end
		// keeptopdays goes back to 7 after the clean has run, so the top it cleared stays cleared.
		ajax("setBulletinConf", "sessionid", admin, "keeptopdays", "7");
		assertEquals(0, items(sid).getJSONObject(0).getInt("istop"));
	}

	@Test
	public void migratedPagesGiveTheirConnectionsBack() throws Exception {
		login("postmaster", "admin-secret", "root");// the app's start opens the bulletin database
		// BulletinMigrate.save stores each page on a connection of the pool; more pages than the pool holds all get saved
		Thread pages = new Thread(() -> {
			// The loop runs from 0 to DB_MAXCONNS inclusive, one save more than the pool holds:
			// with 10 connections, 11 pages.
			for (int i = 0; i <= BulletinDB.DB_MAXCONNS; i++) {
				BulletinItem bi = new BulletinItem();
				bi.id = "migrated" + i;
				bi.domain = "root";
				bi.subject = "Migrated " + i;
				bi.sendtime = new Date(0);
				bi.publishtime = new Date(0);
				new BulletinMigrate().save(Collections.singletonList(bi), null);
			}
		});
		// As a daemon, a save stuck waiting for a connection cannot keep the JVM alive; join waits
		// at most 60 seconds, then isAlive tells whether it finished.
		pages.setDaemon(true);
		pages.start();
		pages.join(60000);
		assertFalse("a page's save still waits for a connection", pages.isAlive());
		Connection conn = BulletinDB.getConnection();
		try {
			// Only rows whose id starts with migrated are counted, which are the pages this test
			// saved.
			PreparedStatement ps = conn.prepareStatement("select count(*) from bulletin where id like ?");
			ps.setString(1, "migrated%");
			ResultSet rs = ps.executeQuery();
			rs.next();
			assertEquals(BulletinDB.DB_MAXCONNS + 1, rs.getInt(1));
			// The migrated rows are deleted again so they do not stay in the bulletin table.
			ps = conn.prepareStatement("delete from bulletin where id like ?");
			ps.setString(1, "migrated%");
			ps.executeUpdate();
		} finally {
			// Closing in finally gives this connection back even when an assertion fails.
			conn.close();
		}
	}
}
