/*
 * The tests share one JSONServer, started once for the class on a free port with a single
 * registered "echo" command and the login admin/secret. They drive it through CmdJsonHelp_single,
 * through a raw socket that speaks the line protocol, and through a fake peer that drops the
 * connection. The static port and the process-wide SysAlarm singleton are the only state the tests
 * share, so alarms raised by one test stay visible in the others.
 */
package ixletec.jsonserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.alarm.SysAlarm;
import dorvetix.util.IntObj;
import ixletec.jsonserver.client.CmdJsonHelp;
import ixletec.jsonserver.client.CmdJsonHelp_single;

/**
 * The JSON-over-TCP server as the standalone servers start it, called through the project's client
 * and over a raw socket for the framing and login rules.
 */
public class JSONServerTest {
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 makes the OS pick a free port. The socket is closed right away so that
		// JSONServer can bind the same number.
		ServerSocket ss = new ServerSocket(0);
		port = ss.getLocalPort();
		ss.close();
		JSONServer server = new JSONServer("test JSONServer");
		server.addJSONCmd("echo", new JSONCommand() {
			public JSONObject process(JSONObject jsonParam) {
				return new JSONObject().put("retcode", 0).put("echo", jsonParam.getString("text"));
			}
		});
		// The last two arguments are the login that every client below uses, and the
		// wrong-password checks count on them.
		server.init(port, 4, null, 5, null, "admin", "secret");
		// This polls up to 50 times at 100 ms, about 5 s, until a connect succeeds. If it never
		// succeeds, start returns without failing, and the tests fail later on their own connects.
		for (int i = 0; i < 50; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void clientRunsJsonAndDefaultCommands() throws Exception {
		CmdJsonHelp_single client = new CmdJsonHelp_single("test");
		client.setEnv("127.0.0.1", port, "admin", "secret", null);
		IntObj ioRet = new IntObj();
		// The non-ASCII text checks that the command and its answer pass through UTF-8 unchanged.
		JSONObject ret = client.execute("echo", new JSONObject().put("text", "héllo"), ioRet);
		assertEquals("héllo", ret.getString("echo"));

		// The test registered only echo, so getrealalarmnum must be a command the server provides
		// by default. The check is ">= 1" because the alarm singleton is shared, and other tests
		// may already have added events.
		SysAlarm.Singleton.addRealAlarmEvent("test_node", 201, "down");
		ret = client.execute("getrealalarmnum", new JSONObject(), ioRet);
		assertEquals(0, ret.getInt("retcode"));
		assertTrue(ret.getInt("realalarmnum") >= 1);

		client.setEnv("127.0.0.1", port, "admin", "wrong", null);
		// On a failed login, execute returns null rather than throwing.
		assertNull(client.execute("echo", new JSONObject().put("text", "x"), ioRet));
	}

	@Test
	public void framingAndLoginRules() throws Exception {
		Socket s = new Socket("127.0.0.1", port);
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		OutputStream out = s.getOutputStream();
		// The first line the server sends is the name given to its constructor.
		assertEquals("test JSONServer", in.readLine());
		out.write("noop\r\n".getBytes());
		assertEquals("200 ok", in.readLine());
		out.write("javainfo\r\n".getBytes());
		// javainfo is refused until login, while noop above is answered without one.
		assertEquals("526 login required", in.readLine());
		out.write("login admin\tsecret\r\n".getBytes());
		assertEquals("200 login successfully", in.readLine());
		out.write("javainfo\r\n".getBytes());
		String line;
		boolean version = false;
		// javainfo answers with several lines and ends them with "200 ok". If the connection
		// closes first, readLine gives null, and the test errors here.
		while (!(line = in.readLine()).equals("200 ok"))
			version |= line.startsWith("java.version:");
		assertTrue(version);
		byte[] json = "{\"cmd\":\"nosuchcmd\"}".getBytes("UTF-8");
		// The header carries the body's length in UTF-8 bytes. The JSON itself follows with no
		// line end.
		out.write(("cmdjson " + json.length + "\r\n").getBytes());
		out.write(json);
		assertEquals("524 fail to process cmd", in.readLine());
		json = "{\"cmd\":\"echo\",\"param\":{\"text\":\"ok\"}}".getBytes("UTF-8");
		out.write(("cmdjson " + json.length + "\r\n").getBytes());
		out.write(json);
		String head = in.readLine();
		assertTrue(head, head.startsWith("200 resultjson "));
		// The body length is the number after the prefix. The reply here is ASCII, so its byte
		// count and char count are the same.
		char[] body = new char[Integer.parseInt(head.substring("200 resultjson ".length()))];
		in.read(body);
		assertEquals("ok", new JSONObject(new String(body)).getString("echo"));
		s.close();

		s = new Socket("127.0.0.1", port);
		in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		// This discards the greeting line.
		in.readLine();
		s.getOutputStream().write("login admin\tbad\r\n".getBytes());
		assertEquals("522 fail to auth login", in.readLine());
		s.close();
	}

	@Test
	public void droppedCommandRaisesAlarm() throws Exception {
		// The fake peer takes one connection, greets, accepts any login, reads the cmdjson line
		// and then closes without an answer.
		final ServerSocket ss = new ServerSocket(0);
		new Thread() {
			public void run() {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					s.getOutputStream().write("welcome\r\n".getBytes());
					in.readLine();
					s.getOutputStream().write("200 login successfully\r\n".getBytes());
					in.readLine(); // the cmdjson line; the connection then drops
				} catch (Exception e) {
				}
			}
		}.start();
		CmdJsonHelp client = new CmdJsonHelp("dropping");
		client.setEnv("127.0.0.1", ss.getLocalPort(), "admin", "secret", 1, null);
		assertNull(client.execute("echo", new JSONObject().put("text", "x"), new IntObj()));
		// The alarm is keyed by the client's name, host and port joined by underscores, as the
		// check spells out.
		assertTrue(SysAlarm.Singleton.getRealAlarmEvent_json().toString().contains("dropping_127.0.0.1_" + ss.getLocalPort()));
		ss.close();
	}
}
