/*
 * Turns on the web-cluster server of the test node by adding WM_CLUSTER_IPS and WM_CLUSTER_PORT to
 * conf/server.xml before any request is made. The tests then act as a peer node through a
 * CmdJsonHelp client. One test hands over a sign-in id with loginsid and logs in with it through
 * the ajax login. The other sends an address-book update and then a delete with
 * addressbooksearchdb, and checks the auto-complete answer after each. peer() is called before
 * each peer command, since it makes the request that starts the node and then waits for the
 * cluster port.
 */
package dorvetix.webcluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.log.Log;
import dorvetix.test.WebAppTestSupport;
import dorvetix.util.IntObj;
import ixletec.jsonserver.client.CmdJsonHelp;

/**
 * The web-cluster server of a node (WM_CLUSTER_IPS/WM_CLUSTER_PORT set): another node hands it
 * a sign-in ticket ("loginsid") and the browser then signs in on this node with it.
 */
public class ClusterServerWebTest extends WebAppTestSupport {
	/**
	 * This port was found free at class setup; the node is told to listen on it.
	 */
	static int clusterPort;

	@BeforeClass
	public static void clusterConfig() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed at once so that
		// the cluster server can bind the port.
		try (ServerSocket s = new ServerSocket(0)) {
			clusterPort = s.getLocalPort();
		}
		File conf = new File(home, "conf/server.xml");
		String xml = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
		// The settings are inserted just before the closing WEBMAIL tag; if the file has no such
		// tag, replace leaves it unchanged.
		xml = xml.replace("</WEBMAIL>", "<WM_CLUSTER_IPS>127.0.0.1</WM_CLUSTER_IPS><WM_CLUSTER_PORT>" + clusterPort + "</WM_CLUSTER_PORT></WEBMAIL>");
		Files.write(conf.toPath(), xml.getBytes("UTF-8"));
	}

	/** A peer node's client, once this node's cluster server listens. */
	static CmdJsonHelp peer() throws Exception {
		mailmain("type", "ver"); // the first request starts the node
		// Polls every 200 ms by opening a plain socket to the port. The first successful connect
		// ends the loop, and a failed try after 20 seconds fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", clusterPort)) {
				break;
			} catch (Exception e) {
				assertTrue("cluster server not listening", System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
		}
		CmdJsonHelp peer = new CmdJsonHelp("peer");
		Log log = new Log("peer");
		// The client's log is written under the logs folder of the test home.
		log.init(home.getAbsolutePath() + File.separator + "logs" + File.separator);
		// The peer signs in with ClusterServer's static user name and password, so it passes the
		// same check as a real node.
		peer.setEnv("127.0.0.1", clusterPort, ClusterServer.m_username, ClusterServer.m_password, 2, log);
		return peer;
	}

	@Test
	public void peerHandsASignInTicket() throws Exception {
		CmdJsonHelp peer = peer();
		// timeout is an absolute time in milliseconds, one minute ahead. serverrunid names a node
		// other than this one.
		JSONObject p = new JSONObject().put("action", "set").put("username", "bob").put("domain", "example.com").put("sid", "ticket-1")
				.put("timeout", System.currentTimeMillis() + 60000).put("serverrunid", "another-node");
		JSONObject ret = peer.execute("loginsid", p, new IntObj());
		assertNotNull(ret);
		// retcode 0 means that the node took the sign-in id.
		assertEquals(0, ret.getInt("retcode"));

		JSONObject jo = ajax("login", "sid", "ticket-1", "uid", "x", "domain", "x");
		assertTrue(jo.toString(), jo.getBoolean("success"));
		assertEquals("bob@example.com", ajax("isLogin", "sessionid", jo.getString("sessionid")).getString("account"));
		// a ticket is used once; one sent by this node itself is ignored
		assertFalse(ajax("login", "sid", "ticket-1", "uid", "x", "domain", "x").getBoolean("success"));
		// p is reused with a new sid and this node's own run id, so the node treats the message as
		// its own and stores nothing.
		peer.execute("loginsid", p.put("sid", "ticket-2").put("serverrunid", ClusterServer.m_runid), new IntObj());
		assertFalse(ajax("login", "sid", "ticket-2", "uid", "x", "domain", "x").getBoolean("success"));
	}

	/** An address book entry that a peer sends in the bean form reaches this node's auto-complete; the peer's delete notice removes it. */
	@Test
	public void peerUpdatesAddressBookEntry() throws Exception {
		// The sbb.-prefixed keys carry the fields of the entry's bean form, with paramtype abb.
		JSONObject p = new JSONObject().put("action", "update").put("useraccount", "alice@example.com").put("serverrunid", "another-node")
				.put("paramtype", "abb").put("sbb.userAccount", "dora@far.org").put("sbb.account", "alice@example.com").put("sbb.name", "Dora")
				.put("sbb.address", "dora@far.org").put("sbb.bSysAccount", false).put("sbb.sortno", 0).put("sbb.type", 0);
		assertEquals(0, peer().execute("addressbooksearchdb", p, new IntObj()).getInt("retcode"));
		String sid = login("alice", "alice-secret", "example.com");
		// type ac is the auto-complete request; the items for the key dora must include the new
		// address.
		JSONObject jo = new JSONObject(mailmain("type", "ac", "sessionid", sid, "key", "dora"));
		assertTrue(jo.toString(), jo.getJSONArray("items").toString().contains("dora@far.org"));

		// The delete notice names the entry by addr_useraccount and addr_type instead of the bean
		// fields.
		p = new JSONObject().put("action", "delete").put("useraccount", "dora@far.org").put("serverrunid", "another-node")
				.put("addr_useraccount", "dora@far.org").put("addr_type", 0);
		assertEquals(0, peer().execute("addressbooksearchdb", p, new IntObj()).getInt("retcode"));
		jo = new JSONObject(mailmain("type", "ac", "sessionid", sid, "key", "dora"));
		// Here the whole answer is searched, not only items, so the address must be absent
		// everywhere in it.
		assertFalse(jo.toString(), jo.toString().contains("dora@far.org"));
	}
}
