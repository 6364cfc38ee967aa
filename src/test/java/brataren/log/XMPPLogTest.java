/*
 * Checks that XMPPLogAdmin.addXMPPMsg stores each message as its own row of t_xmppmsg in an
 * in-memory H2 database set up by LogDB.init. It also checks that the file log records the table's
 * creation. The same message object is stored twice with only its text changed, so sorting on
 * f_text tells the rows apart.
 */
package brataren.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorvetix.log.Log;

/** The instant-message log: LogDB makes its table, XMPPLogAdmin stores each message (H2 here). */
public class XMPPLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void messagesStoredInTheLogTable() throws Exception {
		Log log = new Log("logserver");
		log.init(tmp.getRoot().getAbsolutePath() + File.separator);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so the
		// rows are still there when the query opens a new connection.
		LogDB.init("org.h2.Driver", "jdbc:h2:mem:xmpplog;DB_CLOSE_DELAY=-1", "sa", "", log);

		XMPPMsg m = new XMPPMsg();
		m.m_username = "alice";
		m.m_domain = "example.com";
		m.m_fromorto = "bob@example.com";
		m.m_sessionid = "s1";
		m.m_type = 1;
		m.m_bugnum = 7;
		m.m_dtime = new Date(1700000000123L);
		m.m_text = "hello";
		m.m_body = "<message><body>hello</body></message>";
		assertEquals(0, XMPPLogAdmin.addXMPPMsg(m));
		m.m_text = "second";
		XMPPLogAdmin.addXMPPMsg(m);

		try (Connection c = LogDB.getConnection();
				ResultSet rs = c.createStatement().executeQuery("select f_id,f_username,f_domain,f_fromorto,f_type,f_bugnum,f_time,f_text,f_body from t_xmppmsg order by f_text")) {
			assertTrue(rs.next());
			assertEquals("alice", rs.getString(2));
			assertEquals("example.com", rs.getString(3));
			assertEquals("bob@example.com", rs.getString(4));
			assertEquals(7, rs.getInt(6));
			// The time is stored in whole seconds: 1700000000123 ms becomes 1700000000, with the
			// milliseconds dropped.
			assertEquals(1700000000, rs.getInt(7));
			assertEquals("hello", rs.getString(8));
			assertEquals("<message><body>hello</body></message>", rs.getString(9));
			String id = rs.getString(1);
			assertTrue(rs.next());
			// The two rows differ only in their text, yet each gets its own f_id.
			assertFalse(id.equals(rs.getString(1)));
			assertFalse(rs.next());
		}
		// the server log tells that the table was made
		StringBuilder sb = new StringBuilder();
		// Reads and joins every file the log wrote under its logserver folder, so the check does
		// not depend on the file name.
		for (File f : new File(tmp.getRoot(), "logserver").listFiles())
			sb.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		assertTrue(sb.toString(), sb.toString().contains("t_xmppmsg has created"));
	}
}
