/*
 * Runs the admin calls against a server whose accounts live in an embedded H2 database under the
 * test home instead of in files. The class setup starts the app with that configuration, gives the
 * new postmaster row a password directly through UserAccount, drops its cached copy and logs in,
 * keeping one session for the tests that need it. The tests then add, change, list and delete
 * domains and users over the ajax calls, dump the root domain's users to a text file, store
 * aliases, and add and edit cluster nodes.
 */
package dorvetix.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.util.UserAccount;

/**
 * The DB mode (USER_AUTH_TYPE AUTHCENTER) on an embedded H2 database in the home: the tables and the postmaster row are
 * made at start (DBAdmin), domains, users and cluster nodes live in the database.
 */
public class DbModeAdminTest extends AdminWebTestSupport {
	/**
	 * Session of the postmaster at root, set once in startWebApp; the dump and alias tests call
	 * the classes directly and do not use it.
	 */
	private static String sid;

	@BeforeClass
	public static void startWebApp() throws Exception {
		// The DBAUTH block points at the H2 database maildata/maildata in the home, with user sa,
		// an empty password and at most 5 connections.
		startWithSettings("GENERAL", "<USER_AUTH_TYPE>AUTHCENTER</USER_AUTH_TYPE>", "DBAUTH",
				"<DB_URL>jdbc:h2:@HOME@/maildata/maildata</DB_URL><DB_DRIVER>org.h2.Driver</DB_DRIVER><DB_USER>sa</DB_USER>"
						+ "<DB_PASSWORD></DB_PASSWORD><DB_MAXCONN>5</DB_MAXCONN>");
		// Its answer is not checked: this request only has to start the app, so that
		// UserAccountAdmin can be asked for the postmaster.
		ajax("login", "uid", "postmaster", "pwd", "", "domain", "root"); // starts the app on a new database
		UserAccount pm = UserAccountAdmin.getUserAccount("root", "postmaster");
		pm.setPassword_sys("admin-secret");
		// saveProfile answers 0 when the row is stored.
		assertEquals(0, pm.saveProfile(false, false));
		// Drops the cached account so that the login below reads the saved row with the new
		// password.
		UserAccountAdmin.removeUserAccount_cache("postmaster@root");
		sid = login("postmaster", "admin-secret", "root");
	}

	@Test
	public void domainsAndUsersInTheDatabase() throws Exception {
		assertTrue(ajax("addDomain", "sessionid", sid, "name", "db.org", "users", "5").getBoolean("success"));
		assertTrue(ajax("addDomain", "sessionid", sid, "name", "two.org").getBoolean("success"));
		// root, where the postmaster lives, is not in the list; only the two added domains are.
		assertEquals("db.org two.org", names(ajax("getDomainList", "sessionid", sid)));
		// The limit of 5 users set at creation becomes 9 and is read back through
		// findDomainByName.
		assertTrue(ajax("updateDomain", "sessionid", sid, "name", "db.org", "users", "9").getBoolean("success"));
		assertEquals(9, ajax("findDomainByName", "sessionid", sid, "name", "db.org").getJSONObject("domain").getInt("users"));
		assertTrue(ajax("delDomain", "sessionid", sid, "domain", "two.org").getBoolean("success"));
		assertEquals("db.org", names(ajax("getDomainList", "sessionid", sid)));

		JSONObject jo = ajax("addUser", "sessionid", sid, "username", "dbu", "domain", "db.org", "password", "Dbu-pw123", "first_name", "Db");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		// A login that works shows the password went into the database row.
		login("dbu", "Dbu-pw123", "db.org");
		assertEquals("Db", ajax("findUserByName", "sessionid", sid, "domain", "db.org", "username", "dbu").getJSONObject("user")
				.getString("first_name"));
	}

	@Test
	public void dumpUsersOfTheDatabase() throws Exception {
		java.io.File txt = new java.io.File(home, "dbusers.txt");
		// Dumps the accounts of root as tab-separated text, so each row starts with the domain and
		// then the username; 0 is the success answer.
		assertEquals(0, new dorvetix.dump.DumpUserAccount().dump(txt.getPath(), "root", "UTF-8", dorvetix.dump.DumpUserAccount.TYPE_TXT, ""));
		String rows = new String(java.nio.file.Files.readAllBytes(txt.toPath()), "UTF-8");
		assertTrue(rows, rows.contains("root\tpostmaster\t"));
	}

	@Test
	public void aliasesInTheDatabase() throws Exception {
		AliasList al = AliasList.getAliasList();
		assertEquals(0, al.putAlias("dbalias", "dbu@db.org", Alias.TYPE_ALIAS));
		assertEquals("dbu@db.org", al.getUseraccount("dbalias"));
		// a name longer than the column (255) is not stored, and the answer says so
		StringBuilder sb = new StringBuilder();
		// 30 times the 10 characters of "longalias-" makes 300, over the 255 of the column, so
		// putAlias answers 3 instead of 0.
		for (int i = 0; i < 30; i++)
			sb.append("longalias-");
		assertEquals(3, al.putAlias(sb.toString(), "dbu@db.org", Alias.TYPE_ALIAS));
	}

	@Test
	public void clusterNodes() throws Exception {
		assertTrue(ajax("addNode", "sessionid", sid, "nodeid", "2", "nodename", "n2", "apiurl", "http://127.0.0.1:1/", "subtype", "add")
				.getBoolean("success"));
		// The same nodeid 2 is refused even under another name.
		assertEquals("info.clusterexist", ajax("addNode", "sessionid", sid, "nodeid", "2", "nodename", "n2b", "subtype", "add")
				.getString("infokey"));
		mailmain("type", "msavenode", "sessionid", sid, "nodeid", "2", "nodename", "n2c", "apiurl", "http://127.0.0.1:2/", "subtype", "edit");
		// After the edit through msavenode there is still one node, now named n2c, so the edit
		// changed the row and did not add one.
		JSONArray ja = ajax("getNodeList", "sessionid", sid).getJSONArray("items");
		assertEquals(1, ja.length());
		assertEquals("n2c", ja.getJSONObject(0).getString("nodeName"));
	}
}
