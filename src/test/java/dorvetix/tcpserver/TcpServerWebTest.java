package dorvetix.tcpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.api.customaction.SyncUserPassword;
import dorvetix.mime.Message;
import dorvetix.monitor.KPIMonitor;
import ixletec.ServerHomeSupport;
import ixletec.ServerWebTestSupport;

/**
 * The web app's tcpserver (MainServer), started by AppStart with TCPSERVER_ENABLE set, told of mail
 * added, read, deleted and sent, and asked to sync a password. It takes no login (TCPSERVER has no
 * login setting; MainServer gives none), so its peer sends the JSON server's cmdjson frames directly.
 */
public class TcpServerWebTest extends ServerWebTestSupport {
	static int tcp;
	static String sid;

	/** the SYS_CUSTOMACTION_SYNCPASSWORD handler of this test: records whom it was asked to sync */
	public static class RecordingSync implements SyncUserPassword {
		/**
		 * A Vector, because the handler is called on the server's threads while the test reads the
		 * list.
		 */
		static final List<String> SYNCED = new Vector<String>();

		public int sync(String username, String domain) {
			SYNCED.add(username + "@" + domain);
			return 0;
		}
	}

	@BeforeClass
	public static void startTcpServer() throws Exception {
		// The port is picked first because it has to be written into the conf before the restart.
		tcp = ServerHomeSupport.freePort();
		setConf("TCPSERVER", "TCPSERVER_ENABLE", "TRUE");
		setConf("TCPSERVER", "TCPSERVER_PORT", "" + tcp);
		setConf("GENERAL", "SYS_CUSTOMACTION_SYNCPASSWORD", RecordingSync.class.getName());
		// Restart so the web app reads the TCPSERVER and custom action settings.
		restartWebApp();
		ServerHomeSupport.waitPort(tcp);
		sid = login("alice", "alice-secret", "example.com");
	}

	private static JSONObject cmd(String cmd, String paramstr) throws Exception {
		return rawCmd(tcp, cmd, new JSONObject().put("paramstr", paramstr));
	}

	private static int found(String word) throws Exception {
		// -1 when the answer has no total, so a failed request is not taken for zero hits.
		return ajax("searchMail", "sessionid", sid, "query", word).optInt("total", -1);
	}

	@Test
	public void addReadAndDeleteMail() throws Exception {
		File f = new File(home, "accounts/example.com/alice/Maildir/new/t1");
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] { Message.FLAG_UNREAD, 0, 0, 0, 0 });
			out.write(("\r\nR\r\n-----\r\n--------\r\n.\r\nFrom: bob@example.com\r\nTo: alice@example.com\r\n"
					+ "Subject: zebra crossing\r\nDate: Mon, 7 Dec 2026 10:00:00 +0000\r\n\r\nstripes\r\n").getBytes("ISO-8859-1"));
		}
		// Not found before addmail, so the later hit comes from the notification.
		assertEquals(0, found("zebra"));
		// paramstr is account, folder and msgid separated by tabs.
		assertEquals(0, cmd("addmail", "alice@example.com\tnew\tt1").getInt("retcode"));
		ServerHomeSupport.waitFor(() -> found("zebra") == 1);
		assertEquals(1, found("zebra"));

		assertEquals(0, cmd("readmail", "alice@example.com\tnew\tt1").getInt("retcode"));
		// readmail rewrites the file's first header byte asynchronously; wait for the read flag.
		ServerHomeSupport.waitFor(() -> Files.readAllBytes(f.toPath())[0] == Message.FLAG_READ);
		assertEquals(Message.FLAG_READ, Files.readAllBytes(f.toPath())[0]);

		// The file is removed before delmail, as it would be when the delivery side deletes the
		// mail.
		f.delete(); // the delivery side removed it and tells the web app
		assertEquals(0, cmd("delmail", "alice@example.com\tnew\tt1").getInt("retcode"));
		ServerHomeSupport.waitFor(() -> found("zebra") == 0);
		assertEquals(0, found("zebra"));
	}

	@Test
	public void sentMailIsCountedAndPasswordSynced() throws Exception {
		// The counter is daily and shared with the web app, so compare against a baseline.
		long sent = KPIMonitor.getTodaySendMailNum();
		assertEquals(0, cmd("sendmail", "alice@example.com\tm9").getInt("retcode"));
		cmd("sendmail", "no-at-sign\tm9"); // not an account: not counted
		// Wait for the first increment, then sleep so a late count for the bad address would also
		// show before asserting exactly one more.
		ServerHomeSupport.waitFor(() -> KPIMonitor.getTodaySendMailNum() > sent);
		Thread.sleep(300);
		assertEquals(sent + 1, KPIMonitor.getTodaySendMailNum());

		// Both answer 0; only an existing account reaches the handler, so only bob is recorded.
		assertEquals(0, cmd("syncpassword", "ghost@example.com").getInt("retcode"));
		assertEquals(0, cmd("syncpassword", "bob@example.com").getInt("retcode"));
		ServerHomeSupport.waitFor(() -> !RecordingSync.SYNCED.isEmpty());
		Thread.sleep(300);
		assertEquals("[bob@example.com]", RecordingSync.SYNCED.toString());
	}
}
