/*
 * Stores shared events in the t_events_shared table through JDBC. Each call gets its own
 * connection from DB and releases it in its finally block. Writes bind every EventsShared field by
 * position and convert the java.util dates to Timestamp, while reads map each row back by column
 * name. Only addEvents runs in an explicit transaction with rollback; the other methods leave the
 * commit mode as DB returns it.
 */
package dorvetix.scheduler.manager.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import dorvetix.scheduler.manager.EventsManager;
import dorvetix.scheduler.model.EventsShared;
import dorvetix.scheduler.util.DB;

public class EventsManagerImpl implements EventsManager {

	/**
	 * Eagerly built singleton; the private constructor leaves getInstance as the only way to
	 * obtain an instance.
	 */
	private static EventsManager instance = new EventsManagerImpl();
	
	private EventsManagerImpl() {
		
	}
	
	public static EventsManager getInstance() {
	    return instance;
	}
	public void addEvents(EventsShared es) {
		String sql = "insert into t_events_shared(event_id, start_date, end_date, text, details, title, useruid, userdomain) values(?, ?, ?, ?, ?, ?, ?, ?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getConnection();
			// Autocommit is off so that the insert takes effect only at the commit below, and a
			// failure can be undone by rollback.
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, es.getEventid());
			// Start and end dates must be non-null, because getTime is called on each.
			pstmt.setTimestamp(2, new Timestamp(es.getStartDate().getTime()));
			pstmt.setTimestamp(3, new Timestamp(es.getEndDate().getTime()));
			pstmt.setString(4, es.getText());
			pstmt.setString(5, es.getDetails());
			pstmt.setString(6, es.getTitle());
			pstmt.setString(7, es.getUseruid());
			pstmt.setString(8, es.getUserdomain());
			pstmt.executeUpdate();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// After the rollback the SQL error is rethrown unchecked, so callers see insert
			// failures.
			throw new RuntimeException(e);
		}
		finally{
			DB.close(pstmt);
			DB.close(conn);
		}
	}

	public void delEvents(String eventid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "delete from t_events_shared where event_id=?";
		try {
			conn = DB.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, eventid);
			// SQL errors here are only printed, and the method returns normally whether or not a
			// row matched.
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally{
			DB.close(stmt);
			DB.close(conn);
		}
	}

	public void updateEvents(EventsShared es) {
		// The first and last parameters are both set from the same event id, so this rewrites a
		// row in place and cannot change its id; zero matching rows is not reported.
		String sql = "update t_events_shared set event_id=?, start_date=?, end_date=?, text=?, details=?, title=?, useruid=?, userdomain=?  where event_id=?";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, es.getEventid());
			pstmt.setTimestamp(2, new Timestamp(es.getStartDate().getTime()));
			pstmt.setTimestamp(3, new Timestamp(es.getEndDate().getTime()));
			pstmt.setString(4, es.getText());
			pstmt.setString(5, es.getDetails());
			pstmt.setString(6, es.getTitle());
			pstmt.setString(7, es.getUseruid());
			pstmt.setString(8, es.getUserdomain());
			pstmt.setString(9, es.getEventid());
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally{
			DB.close(pstmt);
			DB.close(conn);
		}
	}

	/**
	 * Returns a new list for the given user and domain, which is empty when nothing matches or
	 * when the query fails, since that error is only printed.
	 */
	public List findAllEvents(String useruid, String domain) {
		String sql = "select * from t_events_shared where useruid=? and userdomain=?";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List eventsList = new ArrayList();
		try {
			conn = DB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, useruid);
			pstmt.setString(2, domain);
			rs = pstmt.executeQuery();
			while(rs.next()) {
				EventsShared es = new EventsShared();
				es.setEventid(rs.getString("event_id"));
				es.setStartDate(rs.getTimestamp("start_date"));//设置值时,要从Timestamp中取
				es.setEndDate(rs.getTimestamp("end_date"));
				es.setText(rs.getString("text"));
				es.setDetails(rs.getString("details"));
				es.setTitle(rs.getString("title"));
				es.setUseruid(rs.getString("useruid"));
				es.setUserdomain(rs.getString("userdomain"));
				eventsList.add(es);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally{
			DB.close(rs);
			DB.close(pstmt);
			DB.close(conn);
		}
		return eventsList;
	}

}
