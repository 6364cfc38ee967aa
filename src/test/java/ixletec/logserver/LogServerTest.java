package ixletec.logserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dorvetix.status.StatisticsDB;
import ixletec.ServerHomeSupport;

/** The log server started as its main starts it; a client sends message-detail records over its socket. */
public class LogServerTest {

	@Test
	public void logRecordIsStoredInStatisticsDB() throws Exception {
		File home = ServerHomeSupport.copyHome();
		int port = ServerHomeSupport.freePort();
		ServerHomeSupport.writeServerConf(home, "logserver/conf/logserver.xml", "LOGSERVER", port,
				"<DB_DRIVER>org.h2.Driver</DB_DRIVER><DB_URL>jdbc:h2:" + new File(home, "logserver/statdb").getPath()
						+ "</DB_URL><DB_USER>sa</DB_USER><DB_PASSWORD></DB_PASSWORD>"
						+ "<LOGS><LOG type=\"msgdetail\">ixletec.logserver.cmd.example.LogMsgDetail</LOG></LOGS>");
		AloneServer.main(new String[] { "-", "-", home.getPath() });
		ServerHomeSupport.waitPort(port);

		JSONObject rec = new JSONObject().put("logtype", "msgdetail").put("type", 2).put("messageid", "m-42")
				.put("from", "alice@example.com").put("to", "bob@example.com").put("subject", "quarterly")
				.put("result", 1).put("msgsize", 1234)
				.put("x-tm-log", new JSONArray().put(new JSONObject().put("relay", "mx1")));
		assertEquals(0, ServerHomeSupport.call(port, "log", rec).getInt("retcode"));
		// an unknown log type is taken (queued) but stored nowhere
		assertEquals(0, ServerHomeSupport.call(port, "log", new JSONObject().put("logtype", "nosuch")).getInt("retcode"));

		String table = StatisticsDB.getMsgDetailTableName(null);
		String[] row = new String[1];
		ServerHomeSupport.waitFor(() -> (row[0] = read(table)) != null);
		assertEquals("alice@example.com|bob@example.com|quarterly|1234|1|relay:mx1", row[0]);
	}

	private static String read(String table) {
		try (Connection c = StatisticsDB.getConnection();
				ResultSet rs = c.createStatement().executeQuery("select f_from,f_to,f_subject,f_msgsize,f_result,f_xtmlog from "
						+ table + " where f_messageid='m-42'")) {
			if (!rs.next())
				return null;
			return rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getInt(4) + "|" + rs.getInt(5) + "|"
					+ rs.getString(6);
		} catch (Exception e) {
			return null;
		}
	}
}
