package ixletec.logserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import brataren.log.LogDB;
import dorvetix.status.StatisticsDB;
import dorvetix.util.IntObj;
import dorvetix.util.Util;
import ixletec.ServerHomeSupport;
import ixletec.jsonserver.client.CmdJsonHelp;

/**
 * The log server started as its main starts it on the sample home's logserver.xml; a client sends it
 * records of the command log as the mail transfer agent and the IM server do.
 */
public class LogServerTest {

	@Test
	public void registeredLogTypesAreStoredOthersDropped() throws Exception {
		File home = ServerHomeSupport.copyHome();
		// what servers run by hand left in mailhome/ (the H2 database, the log) is no part of the shipped home
		Util.cleanDir(new File(home, "activesync"));
		Util.cleanDir(new File(home, "logserver/logs"));
		// The shipped conf must contain exactly "<PORT>9677</PORT>". Otherwise the replace does
		// nothing and waitPort waits on the wrong port.
		int port = ServerHomeSupport.freePort();
		// the shipped conf as it is, but on a free port and with its databases in the home's copy
		File conf = new File(home, "logserver/conf/logserver.xml");
		String xml = new String(Files.readAllBytes(conf.toPath()), "UTF-8");
		ServerHomeSupport.write(conf, xml.replace("<PORT>9677</PORT>", "<PORT>" + port + "</PORT>"));
		AloneServer.main(new String[] { "-", "-", home.getPath() });
		ServerHomeSupport.waitPort(port);
		// as on a new day: the first record of the day makes the day's table
		String table = StatisticsDB.getMsgDetailTableName(null);
		try (Connection c = StatisticsDB.getConnection()) {
			c.createStatement().execute("drop table " + table);
		}

		CmdJsonHelp client = new CmdJsonHelp("LogServerTest");
		// This login must match the shipped logserver.xml.
		client.setEnv("127.0.0.1", port, "tmweb", "logserver-secret", 2, null);
		JSONObject md = new JSONObject().put("logtype", "msgdetail").put("type", 9).put("messageid", "m-42").put("msgdid", "d-42")
				.put("message_id", "<m42@example.com>").put("from", "alice@example.com").put("headerfrom", "alice@example.com")
				.put("fromusername", "alice").put("fromdomain", "example.com").put("orgsender", "alice@example.com")
				.put("orgsenderusername", "alice").put("orgsenderdomain", "example.com").put("to", "bob@far.net")
				.put("tousername", "bob").put("todomain", "far.net").put("clientip", "127.0.0.1").put("serverip", "127.0.0.1")
				.put("result", 1).put("srtype", "smtp").put("msgsize", 1234).put("subject", "quarterly")
				.put("faildesc", "550 no such user").put("failtype", 1)
				.put("x-tm-log", new JSONArray().put(new JSONObject().put("relay", "mx1")));
		JSONObject xm = new JSONObject().put("logtype", "xmpp").put("username", "alice").put("domain", "example.com")
				.put("fromorto", "bob@example.com").put("sessionid", "s1").put("type", 1).put("bugnum", 0).put("time", 1700000000)
				.put("text", "hello").put("body", "<body>hello</body>");
		// Even the unknown logtype answers retcode 0, because it is queued before any handler is
		// looked up.
		for (JSONObject rec : new JSONObject[] { md, xm, new JSONObject().put("logtype", "nosuch").put("messageid", "m-43") })
			assertEquals(0, client.execute("log", rec, new IntObj()).getInt("retcode"));

		String[] rows = new String[2];
		// Records are stored asynchronously, so this polls until both rows exist. query gives null
		// until then.
		ServerHomeSupport.waitFor(() -> (rows[0] = query(StatisticsDB.getConnection(), "select f_type,f_from,f_to,f_subject,f_msgsize,"
				+ "f_faildesc,f_xtmlog,msgdid from " + table)) != null
				&& (rows[1] = query(LogDB.getConnection(), "select f_username,f_domain,f_fromorto,f_time,f_text from t_xmppmsg")) != null);
		// The x-tm-log array [{"relay":"mx1"}] is stored as "relay:mx1".
		assertEquals("9|alice@example.com|bob@far.net|quarterly|1234|550 no such user|relay:mx1|d-42", rows[0]);
		assertEquals("alice|example.com|bob@example.com|1700000000|hello", rows[1]);
		// the record of an unknown logtype is taken (queued) but stored nowhere: the server logs that
		File log = new File(home, "logserver/logs/logserver/logserver" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		ServerHomeSupport.waitFor(() -> new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("logtype:nosuch"));
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("can't find ILogServer for logtype:nosuch"));
	}

	/** The rows of the query, columns joined by |, rows by newline; null when it finds none or fails. */
	private static String query(Connection c, String sql) {
		// The connection passed in is closed here too, so each call needs a fresh one.
		try (Connection cc = c; ResultSet rs = cc.createStatement().executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			while (rs.next()) {
				sb.append(sb.length() == 0 ? "" : "\n");
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i == 1 ? "" : "|").append(rs.getString(i));
			}
			// No rows gives null, the same as failure, so waitFor keeps polling.
			return sb.length() == 0 ? null : sb.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
