/*
 * Before the web app starts, switches the config to AUTHCENTER and adds a DBAUTH section pointing
 * at an H2 file database under the home. It then drives the node calls as postmaster: add a node,
 * refuse a duplicate id, list, add, list and delete a node detail, and delete the node. The
 * started database has no administrator password, so the test sets one over plain JDBC before
 * signing in. url is shared by the setup and the test.
 */
package dorvetix.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.test.WebAppTestSupport;

/**
 * The cluster node calls (NodeManager) through MailMain in Jetty, in the database mode they need
 * (USER_AUTH_TYPE AUTHCENTER, here on H2 in MySQL mode; the tables are made at start).
 */
public class NodeManagerWebTest extends WebAppTestSupport {
	static String url;

	@BeforeClass
	public static void databaseMode() throws Exception {
		// This is a file database under the home. MODE=MySQL makes H2 accept MySQL's SQL dialect.
		url = "jdbc:h2:" + new File(home, "maindb/main").getAbsolutePath() + ";MODE=MySQL";
		File conf = new File(home, "conf/server.xml");
		String xml = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
		// The mode switch needs the sample config's exact TXT element to match. The DBAUTH section
		// is added as the root's last child.
		xml = xml.replace("<USER_AUTH_TYPE>TXT</USER_AUTH_TYPE>", "<USER_AUTH_TYPE>AUTHCENTER</USER_AUTH_TYPE>").replace("</DORVETIX>",
				"<DBAUTH><DB_URL>" + url + "</DB_URL><DB_DRIVER>org.h2.Driver</DB_DRIVER><DB_USER>sa</DB_USER></DBAUTH></DORVETIX>");
		Files.write(conf.toPath(), xml.getBytes("UTF-8"));
	}

	@Test
	public void nodesAddedListedAndDeleted() throws Exception {
		// This first request starts the app, which creates the tables. getnodeid answers "0" for
		// alice here.
		assertEquals("0", mailmain("intertype", "ajax", "type", "getnodeid", "uid", "alice", "domain", "example.com"));
		// the start made the tables and the system accounts; give the administrator a password
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			// Exactly one row must change: postmaster of the root domain. The JDBC connection uses
			// user sa with an empty password.
			assertEquals(1, c.createStatement().executeUpdate("update account set tpassword='admin-secret' where domain='root' and username='postmaster'"));
		}
		String sid = login("postmaster", "admin-secret", "root");
		assertTrue(ajax("addNode", "sessionid", sid, "subtype", "add", "nodeid", "2", "nodename", "node two",
				"apiurl", "http://127.0.0.1:1/api", "apiUserName", "api", "apiPassword", "pw").getBoolean("success"));
		// A second add with the same nodeid is refused with info.clusterexist, and the list below
		// still holds one node.
		assertEquals("info.clusterexist", ajax("addNode", "sessionid", sid, "subtype", "add", "nodeid", "2", "nodename", "again").getString("infokey"));
		JSONObject jo = ajax("getNodeList", "sessionid", sid);
		assertEquals(1, jo.getInt("total"));
		assertEquals("node two", jo.getJSONArray("items").getJSONObject(0).getString("nodeName"));
		assertEquals("http://127.0.0.1:1/api", jo.getJSONArray("items").getJSONObject(0).getString("apiUrl"));

		assertTrue(ajax("addNodeDetail", "sessionid", sid, "subtype", "add", "nodeId", "2", "serverIp", "127.0.0.1", "service", "smtp",
				"port", "25").getBoolean("success"));
		jo = ajax("getNodeDetailList", "sessionid", sid, "nodeId", "2");
		assertEquals(1, jo.getInt("total"));
		assertEquals(25, jo.getJSONArray("items").getJSONObject(0).getInt("port"));
		// The detail to delete is named as "ip,port" in the serverIp parameter.
		assertTrue(ajax("delNodeDetail", "sessionid", sid, "nodeId", "2", "serverIp", "127.0.0.1,25").getBoolean("success"));
		assertEquals(0, ajax("getNodeDetailList", "sessionid", sid, "nodeId", "2").getInt("total"));

		assertTrue(ajax("delNode", "sessionid", sid, "nodeId", "2").getBoolean("success"));
		assertEquals(0, ajax("getNodeList", "sessionid", sid).getInt("total"));
		// Without a session id the call reports failure.
		assertFalse(ajax("getNodeList").getBoolean("success"));
	}
}
