/*
 * Tests of AuditLogManager against an in-memory H2 database in MySQL mode. Records are added, then
 * found by account, type and time range with paging, then removed by a time cutoff. The log writes
 * into a temporary folder that the rule provides for each test.
 */
package ixletec.audit;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import dorvetix.log.Log;

/** Audit records: AuditLogManager writes them to the audit database, finds and cleans them (H2 here). */
public class AuditLogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The id is built from the time, so records made with different times get different ids.
	 */
	static Audit audit(String account, long time, String type, String content) {
		Audit a = new Audit();
		a.setF_account(account);
		a.setF_time(time);
		a.setF_loginip("127.0.0.1");
		a.setF_type(type);
		a.setF_id("id" + time);
		a.setF_sessionid("s1");
		a.setF_content(content);
		return a;
	}

	@Test
	public void recordsWrittenFoundAndCleaned() throws Exception {
		Log log = new Log("audit");
		log.init(tmp.getRoot().getAbsolutePath() + File.separator);
		AuditDB.init("org.h2.Driver", "jdbc:h2:mem:audit;MODE=MySQL;DB_CLOSE_DELAY=-1", "sa", "", log);
		AuditLogManager alm = AuditLogManager.getInstance(log);
		long t0 = 1700000000000L;
		// addAudit answers 0 when the record is stored and 1 for null.
		assertEquals(0, alm.addAudit(audit("alice@example.com", t0, "[mail][send]", "sent <b>x</b>")));
		assertEquals(0, alm.addAudit(audit("alice@example.com", t0 + 1000, "[mail][delete]", "deleted")));
		assertEquals(0, alm.addAudit(audit("bob@example.com", t0 + 2000, "[mail][send]", "sent y")));
		assertEquals(1, alm.addAudit(null));

		Date from = new Date(t0 - 60000), to = new Date(t0 + 60000);
		// the found rows, then one entry with the total
		List<Map<String, String>> l = AuditLogManager.getAudit("alice@example.com", "[mail][send]", from, to, 10, 0, false);
		assertEquals(2, l.size());
		assertEquals("sent &lt;b&gt;x&lt;/b&gt;", l.get(0).get("content"));
		assertEquals("1", l.get(1).get("total"));

		// Accounts are separated by ";" and [mail][all] matches every mail type. With true, the
		// newest row comes first: bob's row at t0+2000, then the delete at t0+1000.
		l = AuditLogManager.getAudit("alice@example.com;bob@example.com", "[mail][all]", from, to, 10, 0, true);
		assertEquals(4, l.size());
		assertEquals("bob@example.com", l.get(0).get("account"));
		assertEquals("[mail][delete]", l.get(1).get("type"));
		assertEquals("3", l.get(3).get("total"));

		// With the cutoff t0+1000, only bob's row at t0+2000 is left, so rows at or before the
		// cutoff are removed. An empty account string with limit -1 still finds that row.
		assertEquals(0, AuditLogManager.cleanExprAuditByLong(t0 + 1000));
		l = AuditLogManager.getAudit("", "[mail][all]", from, to, -1, 0, false);
		assertEquals(2, l.size());
		assertEquals("bob@example.com", l.get(0).get("account"));
	}
}
