package lantatia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javapns.back.PushNotificationManager;

import org.json.JSONObject;
import org.junit.Test;

import ixletec.ServerHomeSupport;
import ixletec.jsonserver.JSONServer;
import lantatia.client2server.PushCmd_client2server;
import lantatia.client2.IOSToken;

/**
 * The push server started as its main starts it, with the iOS push client (CLIENT2 iospush) and a JSON
 * client (CLIENT2 jsonclient). Apple's gateway can't be had: the javapns stand-in (stubs/) records
 * the notifications it is handed.
 */
public class PushServerTest {

	@Test
	public void pushReachesTheIosClientWithTheUsersToken() throws Exception {
		File home = ServerHomeSupport.copyHome();
		// a second client: the JSON client2 forwarding "note" messages to a program that takes them
		// through PushCmd_client2server
		int peer = ServerHomeSupport.freePort();
		// A Vector because the server's threads add to it while the test reads it.
		List<String> forwarded = new Vector<String>();
		JSONServer peerServer = new JSONServer("push peer");
		peerServer.addJSONCmd("push", new PushCmd_client2server(pm -> {
			forwarded.add(pm.m_From + ">" + pm.m_To + " " + pm.m_MsgType + " " + pm.m_jsonMessage.getString("content"));
			return 0;
		}));
		peerServer.init(peer, 4, null, 5, null, "peer", "peer-secret");
		// The test expects type "mail" to reach this client, which accepts "Mail;calendar". Only
		// "note" goes to the JSON client.
		ServerHomeSupport.addToConf(home, "pushserver/conf/pushserver.xml", "<CLIENT2S><CLIENT2 type=\"iospush\"><KEYFILE>push.p12</KEYFILE>"
				+ "<TTYPE>mail</TTYPE><ACCEPT_TYPE>Mail;calendar</ACCEPT_TYPE></CLIENT2><CLIENT2 type=\"jsonclient\"><SERVERIP>127.0.0.1</SERVERIP><PORT>"
				+ peer + "</PORT><USERNAME>peer</USERNAME><PASSWORD>peer-secret</PASSWORD><ACCEPT_TYPE>note</ACCEPT_TYPE></CLIENT2></CLIENT2S>");
		// The token database is an H2 file inside the home copy.
		ServerHomeSupport.write(new File(home, "conf/dbconf.xml"), "<db><isotoken><driver>org.h2.Driver</driver><url>jdbc:h2:"
				+ new File(home, "pushserver/isotoken").getPath() + "</url><username>sa</username><password></password></isotoken></db>");
		PushServer.main(new String[] { "-", "-", home.getPath() });
		int port = PushServer.m_config.PORT;
		ServerHomeSupport.waitPort(port);
		// Only alice has a token, so carol's push yields no notification.
		IOSToken.addToken("alice", "example.com", "mail", "tok-alice");

		JSONObject msg = new JSONObject().put("content", "Quarterly figures for the board").put("msgid", "m1");
		push(port, "bob@example.com", "alice@example.com", "mail", msg);
		push(port, "bob@example.com", "alice@example.com", "note", msg); // a type only the JSON client takes
		push(port, "bob@example.com", "carol@example.com", "mail", msg); // no token for carol
		ServerHomeSupport.waitFor(() -> !PushNotificationManager.SENT.isEmpty());
		// Gives any extra notifications time to arrive before they are counted.
		Thread.sleep(500);
		List<String> sent = new ArrayList<String>(PushNotificationManager.SENT);
		assertEquals(sent.toString(), 1, sent.size());
		// Each SENT entry is the token and the payload, split at the first space.
		String[] tokenPayload = sent.get(0).split(" ", 2);
		assertEquals("tok-alice", tokenPayload[0]);
		JSONObject aps = new JSONObject(tokenPayload[1]).getJSONObject("aps");
		// The 31-character content is cut to its first 20 characters ("Quarterly figures fo")
		// followed by "...".
		assertEquals("\u65b0\u90ae\u4ef6:Quarterly figures fo...", aps.getString("alert"));
		assertEquals(1, aps.getInt("badge"));
		ServerHomeSupport.waitFor(() -> !forwarded.isEmpty());
		assertEquals("[bob@example.com>alice@example.com note Quarterly figures for the board]", forwarded.toString());
	}

	private static void push(int port, String from, String to, String type, JSONObject msg) {
		JSONObject ret = ServerHomeSupport.call(port, "tmweb", "pushserver-secret", "push", new JSONObject().put("from", from).put("to", to).put("type", type).put("message", msg));
		assertEquals(0, ret.getInt("retcode"));
	}
}
