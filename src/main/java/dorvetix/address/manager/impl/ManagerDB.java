/*
 * Hands out pooled connections from DBUtil and, on the first successful request, creates the four
 * tables used by the address and organization managers. The static flag s_bTables is guarded by
 * the class lock, so concurrent first calls run the create statements only once. lastId turns a
 * slash-separated full id into its last segment.
 */
package dorvetix.address.manager.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import dorvetix.dbpool.DBUtil;

/**
 * The connection of the database-kept address books and organization (DBUtil's pool) and their
 * tables, created when first needed.
 */
class ManagerDB {
	/**
	 * Set only after every create statement has succeeded, so a failure leaves it false and the
	 * next getConnection tries again.
	 */
	private static boolean s_bTables = false;

	private static final String[] TABLES = {
		"create table if not exists tm_addressfolder(id varchar(64) not null, pid varchar(64), name varchar(255), "
			+ "username varchar(128), domain varchar(128), foldertype varchar(32), mailaddress varchar(255), "
			+ "receivecond varchar(64), sortno int)",
		"create table if not exists tm_address(id varchar(64) not null, folderid varchar(64), username varchar(128), "
			+ "domain varchar(128), foldertype varchar(32), name varchar(255), email varchar(1024), first_name varchar(128), "
			+ "last_name varchar(128), jid varchar(255), organization varchar(255), department varchar(255), "
			+ "address varchar(255), city varchar(128), postalcode varchar(32), telephone varchar(64), mobile varchar(64), "
			+ "state_province varchar(128), country varchar(128), employment varchar(128), fax varchar(64), islist int, "
			+ "sortno int)",
		"create table if not exists tm_org(id varchar(128) not null, pid varchar(128), orgtype varchar(32), "
			+ "name varchar(255), descr varchar(255), sortno int, maxusers int, maxmailboxsize int, mailaddress varchar(255), "
			+ "receivecond varchar(64), receivecond_xmpp varchar(64), notshowxmpp int, binddomain varchar(128), "
			+ "domain varchar(128), movenum int)",
		"create table if not exists tm_orguser(useraccount varchar(255) not null, departmentfullid varchar(1024) not null, "
			+ "manageright int, sortno int, showflag int)"
	};

	static Connection getConnection() throws SQLException {
		Connection conn = DBUtil.getConnection();
		if (conn == null) {
			throw new SQLException("no database connection");
		}
		// Every create statement uses "if not exists", so a rerun against tables that already
		// exist changes nothing.
		synchronized (ManagerDB.class) {
			if (!s_bTables) {
				Statement stm = conn.createStatement();
				try {
					for (int i = 0; i < TABLES.length; i++) {
						stm.executeUpdate(TABLES[i]);
					}
				}
				finally {
					stm.close();
				}
				s_bTables = true;
			}
		}
		return conn;
	}

	static void close(Connection conn) {
		DBUtil.close(null, null, conn);
	}

	/** the last part of a full id: "/12/34" gives "34", "/" gives "/" */
	static String lastId(String id) {
		if (id == null || id.equals("") || id.equals("/")) {
			return "/";
		}
		// An id without any slash comes back whole: "34" gives "34".
		int i = id.lastIndexOf("/");
		return i >= 0 ? id.substring(i + 1) : id;
	}
}
