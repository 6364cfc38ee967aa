package dorvetix.groupware;

import java.sql.Connection;

import org.junit.BeforeClass;

import dorvetix.test.WebAppTestSupport;

/** The web app after MailMain's first request, once its StartThread has opened the groupware databases. */
public abstract class GroupwareWebTestSupport extends WebAppTestSupport {

	@BeforeClass
	public static void startApp() throws Exception {
		login("alice", "alice-secret", "example.com");
		// StartThread opens the scheduler, bookmark-tree, note and bookmark DBs in this order
		for (int i = 0; i < 300; i++) {
			try (Connection c = dorvetix.bookmark.util.DB.getConnection()) {
				if (c != null)
					return;
			} catch (Exception e) {
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the groupware databases were not opened");
	}
}
