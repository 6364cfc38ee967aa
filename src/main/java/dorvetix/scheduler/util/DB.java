/*
 * Passes connection handling for shared-calendar code straight to SchedulerDB and adds no logic of
 * its own. The private constructor leaves only static use.
 */
package dorvetix.scheduler.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 共享日历(t_events_shared)用的连接, 与日程数据库 SchedulerDB 是同一个数据库。
 */
public class DB {

	private DB() {
	}

	public static Connection getConnection() throws SQLException {
		return SchedulerDB.getConnection();
	}

	public static void close(Statement stmt) {
		SchedulerDB.close(stmt);
	}

	public static void close(Connection conn) {
		SchedulerDB.close(conn);
	}

	public static void close(ResultSet rs) {
		SchedulerDB.close(rs);
	}
}
