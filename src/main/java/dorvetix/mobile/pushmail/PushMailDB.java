/*
 * Stores each account's phone device tokens in an embedded H2 database under the mail server
 * folder. initDB creates the folder, clears a lock file, loads the H2 driver, sets the URL and
 * creates the devicetoken table if it is missing. getConnection calls initDB lazily while the URL
 * is still null. Each public method opens its own connection, runs one statement and closes
 * everything in a finally block through close. Accounts are lowercased on both write and read, so
 * lookups ignore case.
 */
package dorvetix.mobile.pushmail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import dorvetix.util.SysConts;
import dorvetix.util.db.H2Util;
import dorvetix.web.MailMain;

/**
 * The device tokens of the phones that asked for push mail, in an embedded H2 database under
 * &lt;mail-server home&gt;/pushmail/db.
 */
public class PushMailDB
{
	/**
	 * Stays null until initDB sets it; getConnection uses that to tell whether setup has run.
	 */
	private static String DB_URL = null;
	private static final String DB_USER = "sa";
	private static final String DB_PASSWORD = "tm";

	public static synchronized void initDB() throws Exception
	{
		String dir = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "pushmail"
				+ SysConts.FILE_SEPARATOR + "db";
		new File(dir).mkdirs();
		H2Util.deleteLockFile(dir + SysConts.FILE_SEPARATOR + "pushmail.lock.db");
		Class.forName("org.h2.Driver");
		DB_URL = "jdbc:h2:" + dir + SysConts.FILE_SEPARATOR + "pushmail";
		Connection conn = getConnection();
		Statement st = null;
		try
		{
			st = conn.createStatement();
			st.execute("CREATE TABLE IF NOT EXISTS devicetoken (useraccount VARCHAR(255) NOT NULL, "
					+ "token VARCHAR(255) NOT NULL, updatetime BIGINT, PRIMARY KEY (useraccount, token))");
		}
		finally
		{
			close(null, st, conn);
		}
	}

	private static Connection getConnection() throws Exception
	{
		// getConnection is not synchronized, so two first callers may both run initDB; the table
		// statement uses IF NOT EXISTS, so a repeated run creates nothing new.
		if (DB_URL == null) initDB();
		return DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);
	}

	/** records (or refreshes) a token of the account */
	public static void saveToken(String useraccount, String token) throws Exception
	{
		Connection conn = getConnection();
		PreparedStatement ps = null;
		try
		{
			// MERGE keyed on (useraccount, token) refreshes updatetime on an existing pair instead
			// of adding a second row, so registering the same token again moves it to the front of
			// getTokens.
			ps = conn.prepareStatement("MERGE INTO devicetoken (useraccount, token, updatetime) KEY (useraccount, token) VALUES (?, ?, ?)");
			// A null account throws NullPointerException here, and the finally block still closes
			// the connection.
			ps.setString(1, useraccount.toLowerCase());
			ps.setString(2, token);
			ps.setLong(3, System.currentTimeMillis());
			ps.executeUpdate();
		}
		finally
		{
			close(null, ps, conn);
		}
	}

	/** the tokens of the account, newest first */
	public static ArrayList getTokens(String useraccount) throws Exception
	{
		ArrayList al = new ArrayList();
		Connection conn = getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			// Rows are ordered by updatetime, newest first; an account with no tokens gives an
			// empty list.
			ps = conn.prepareStatement("SELECT token FROM devicetoken WHERE useraccount = ? ORDER BY updatetime DESC");
			ps.setString(1, useraccount.toLowerCase());
			rs = ps.executeQuery();
			while (rs.next())
				al.add(rs.getString(1));
		}
		finally
		{
			close(rs, ps, conn);
		}
		return al;
	}

	private static void close(ResultSet rs, Statement st, Connection conn)
	{
		// Each close has its own try, so a failure closing one resource does not skip closing the
		// others.
		try { if (rs != null) rs.close(); } catch (Exception e) {}
		try { if (st != null) st.close(); } catch (Exception e) {}
		try { if (conn != null) conn.close(); } catch (Exception e) {}
	}
}
