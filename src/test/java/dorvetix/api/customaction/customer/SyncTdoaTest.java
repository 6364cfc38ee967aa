package dorvetix.api.customaction.customer;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

import dorvetix.test.WebAppTestSupport;
import dorvetix.web.MailMain;

/**
 * SyncOrgUserAccount_TDOA.main inside the running web application (it reads its database settings from MailMain's
 * init-params tdoa.db.* and tdoa.domain), against a MariaDB database with the TDOA tables user and user_ext.
 * The database: system properties tdoa.test.url / tdoa.test.user / tdoa.test.password, by default
 * jdbc:mariadb://127.0.0.1:3306/tdoa as tmtest/tmtest (the README says how to set it up); the test fails when it cannot be reached.
 */
public class SyncTdoaTest extends WebAppTestSupport {

	@Test
	public void syncUsersFromMain() throws Exception {
		String url = System.getProperty("tdoa.test.url", "jdbc:mariadb://127.0.0.1:3306/tdoa");
		String user = System.getProperty("tdoa.test.user", "tmtest");
		String pwd = System.getProperty("tdoa.test.password", "tmtest");
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(url, user, pwd);
		} catch (Exception e) {
			// An unreachable database fails the test instead of skipping it.
			throw new AssertionError("no TDOA database at " + url + ": " + e);
		}
		try (Statement st = conn.createStatement()) {
			// Dropped and made again, so every run starts from the same two users.
			st.execute("DROP TABLE IF EXISTS user, user_ext");
			st.execute("CREATE TABLE user (user_id VARCHAR(64), user_name VARCHAR(64), password VARCHAR(64), dept_id VARCHAR(32),"
					+ " tel_no_dept VARCHAR(32), mobil_no VARCHAR(32), user_no VARCHAR(16))");
			st.execute("CREATE TABLE user_ext (user_id VARCHAR(64), WEBMAIL_CAPACITY VARCHAR(16), WEBMAIL_num VARCHAR(16))");
			// dave is new (md5crypt of dave-secret), bob exists and has no webmail any more (WEBMAIL_num < 0)
			st.execute("INSERT INTO user VALUES ('Dave', 'Dave D', '$1$abcdefgh$BxrlJ5BrGQFVAzckU0ORV0', '', '010-1', '13800000000', '3'),"
					+ " ('bob', 'Bob', '', '', '', '', '1')");
			// Each user_ext row matches a user row by user_id.
			st.execute("INSERT INTO user_ext VALUES ('Dave', '100', '1'), ('bob', '0', '-1')");
		}
		conn.close();

		mailmain(); // the first request starts the application
		// Put into the running configuration after start, because main reads its settings from
		// there when it runs.
		MailMain.s_config.conf.put("tdoa.db.url", url);
		MailMain.s_config.conf.put("tdoa.db.user", user);
		MailMain.s_config.conf.put("tdoa.db.password", pwd);
		MailMain.s_config.conf.put("tdoa.db.driver", "org.mariadb.jdbc.Driver");
		MailMain.s_config.conf.put("tdoa.domain", "example.com");
		SyncOrgUserAccount_TDOA.main(new String[0]);

		// The user_id Dave becomes the lower-case account folder dave.
		String profile = new String(Files.readAllBytes(new File(home, "accounts/example.com/dave/profile.xml").toPath()), "UTF-8");
		assertTrue(profile, profile.contains("Dave D") && profile.contains("13800000000"));
		// Signing in with the plain password shows that the stored hash was taken over unchanged.
		login("dave", "dave-secret", "example.com");
		String bob = new String(Files.readAllBytes(new File(home, "accounts/example.com/bob/account.xml").toPath()), "UTF-8");
		// bob's existing account is disabled, not removed.
		assertTrue(bob, bob.contains("<enable>false</enable>"));
	}
}
