/*
 * Owns one c3p0 pool over the H2 file database. The pool is created lazily, by the first
 * getConnection or by an explicit initSpamAbstractDB call, and creation also adds the table and
 * its createTime index if they are missing. Every other method takes a pooled connection in
 * autocommit mode and closes it in a finally block. addSpamReport writes rows, deleteByDate and
 * deleteSpamReport remove them, and getItemList pages through them.
 */
package dorvetix.antispam.report;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import dorvetix.util.SysConts;
import dorvetix.util.db.H2Util;
import dorvetix.web.MailMain;

/**
 * The log of the spam report mails sent to users: table t_spamreport of an embedded H2
 * database under &lt;mail server path&gt;/spamreport.
 */
public class SpamAbstractDB {
	/**
	 * Set once and never reset; null means the database has not been opened yet.
	 */
	private static ComboPooledDataSource m_cpds = null;

	public static synchronized void initSpamAbstractDB() throws Exception {
		if (m_cpds != null)
			return;
		String path = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "spamreport";
		File f = new File(path);
		if (!f.exists())
			f.mkdirs();
		path += SysConts.FILE_SEPARATOR + "spamreportdb";
		// The H2 lock file path is handed to H2Util.deleteLockFile before the pool opens the
		// database.
		H2Util.deleteLockFile(path + ".lock.db");
		ComboPooledDataSource cpds = new ComboPooledDataSource();
		cpds.setDriverClass("org.h2.Driver");
		cpds.setJdbcUrl("jdbc:h2:" + path);
		cpds.setMinPoolSize(1);
		cpds.setAcquireIncrement(2);
		cpds.setMaxPoolSize(10);
		cpds.setMaxStatements(0);
		cpds.setMaxIdleTime(60);
		// The pool is assigned before getConnection is called below, so getConnection finds it and
		// does not re-enter initialization.
		m_cpds = cpds;
		Connection conn = getConnection();
		try {
			Statement stm = conn.createStatement();
			stm.executeUpdate("create table if not exists t_spamreport (id int not null primary key,"
					+ " emailAccount varchar(255), createTime bigint, emailSize int, fileName varchar(255))");
			stm.executeUpdate("create index if not exists ix_spamreport_time on t_spamreport (createTime)");
			stm.close();
		} finally {
			conn.close();
		}
	}

	public static Connection getConnection() throws Exception {
		// Initialization is synchronized and rechecks the pool, so concurrent first callers create
		// only one pool.
		if (m_cpds == null)
			initSpamAbstractDB();
		Connection conn = m_cpds.getConnection();
		conn.setAutoCommit(true);
		return conn;
	}

	public static synchronized void addSpamReport(SpamAbstractItem item) throws Exception {
		Connection conn = getConnection();
		try {
			Statement stm = conn.createStatement();
			ResultSet rs = stm.executeQuery("select max(id) from t_spamreport");
			// The new id is one past the largest. On an empty table max(id) is SQL NULL, which
			// getInt reads as 0, so the first row gets 1. The method is synchronized, so two
			// callers in this process cannot read the same maximum.
			int id = rs.next() ? rs.getInt(1) + 1 : 1;
			rs.close();
			stm.close();
			item.setId(id);
			PreparedStatement ps = conn.prepareStatement(
					"insert into t_spamreport(id,emailAccount,createTime,emailSize,fileName) values(?,?,?,?,?)");
			ps.setInt(1, id);
			ps.setString(2, item.getEmailAccount());
			// A missing create time is stored as the current time in milliseconds.
			ps.setLong(3, item.getCreateTime() == null ? System.currentTimeMillis() : item.getCreateTime().getTime());
			ps.setInt(4, item.getEmailSize());
			ps.setString(5, item.getFileName());
			ps.executeUpdate();
			ps.close();
		} finally {
			conn.close();
		}
	}

	/** deletes the reports made before the time (ms) */
	public static void deleteByDate(long lBefore) throws Exception {
		Connection conn = getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement("delete from t_spamreport where createTime<?");
			ps.setLong(1, lBefore);
			ps.executeUpdate();
			ps.close();
		} finally {
			conn.close();
		}
	}

	public static void deleteSpamReport(String[] ids) {
		if (ids == null)
			return;
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement("delete from t_spamreport where id=?");
			for (int i = 0; i < ids.length; i++) {
				try {
					// An id that is not a number is skipped. Any other failure prints a trace and
					// ends the loop, and the deletes already run stay done because autocommit is
					// on.
					ps.setInt(1, Integer.parseInt(ids[i].trim()));
					ps.executeUpdate();
				} catch (NumberFormatException e) {
				}
			}
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A page of the reports, newest first; queryStr limits them to accounts containing it.
	 * @param pageNo 0-based, brought into the range of the pages there are
	 */
	public static PageModel getItemList(int pageNo, int pageSize, String queryStr) {
		if (pageSize <= 0)
			pageSize = 20;
		// A blank query means no filter. The query text is wrapped in % for LIKE, so any % or _
		// inside it also acts as a wildcard.
		boolean bQuery = queryStr != null && queryStr.trim().length() > 0;
		String where = bQuery ? " where emailAccount like ?" : "";
		ArrayList al = new ArrayList();
		int iTotal = 0;
		Connection conn = null;
		try {
			conn = getConnection();
			PreparedStatement ps = conn.prepareStatement("select count(*) from t_spamreport" + where);
			if (bQuery)
				ps.setString(1, "%" + queryStr.trim() + "%");
			ResultSet rs = ps.executeQuery();
			iTotal = rs.next() ? rs.getInt(1) : 0;
			rs.close();
			ps.close();
			// Example: 45 rows with pageSize 20 give 3 pages; pageNo 7 becomes 2, the offset is
			// 40, and 5 rows come back. With no rows there are 0 pages, so pageNo becomes -1 and
			// then 0.
			int iPages = (iTotal + pageSize - 1) / pageSize;
			if (pageNo >= iPages)
				pageNo = iPages - 1;
			if (pageNo < 0)
				pageNo = 0;
			ps = conn.prepareStatement("select * from t_spamreport" + where + " order by createTime desc, id desc limit ? offset ?");
			int i = 1;
			if (bQuery)
				ps.setString(i++, "%" + queryStr.trim() + "%");
			ps.setInt(i++, pageSize);
			ps.setInt(i++, pageNo * pageSize);
			rs = ps.executeQuery();
			while (rs.next()) {
				SpamAbstractItem item = new SpamAbstractItem();
				item.setId(rs.getInt("id"));
				item.setEmailAccount(rs.getString("emailAccount"));
				item.setCreateTime(new Date(rs.getLong("createTime")));
				item.setEmailSize(rs.getInt("emailSize"));
				item.setFileName(rs.getString("fileName"));
				al.add(item);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}
		}
		// After a failure, the page holds the rows read so far and the total as counted, which may
		// be 0.
		return new PageModel(al, pageNo, pageSize, iTotal);
	}
}
