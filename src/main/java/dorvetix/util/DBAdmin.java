/*
 * Works out the database kind from a JDBC url and creates missing tables from the statement
 * strings held in static String fields of the matching SQL_* class. checkDBUpdate sorts those
 * strings by regex into create-table statements and statements tied to one table (alter, insert,
 * create index). It then opens one connection, and for each create whose table the metadata does
 * not list, it runs the create and then each tied statement naming that table.
 */
package dorvetix.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorvetix.dbpool.DBUtil;
import dorvetix.log.Log;
import dorvetix.util.db.SQL_KingBase;
import dorvetix.util.db.SQL_Mysql;
import dorvetix.util.db.SQL_OSCAR;
import dorvetix.util.db.SQL_Oracle;
import dorvetix.util.db.SQL_SqlServer;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * The main database of the accounts (authentication type 0): which kind of database it is,
 * and creating the tables that are not there yet from the statements of dorvetix.util.db.SQL_*.
 */
public class DBAdmin
{
	public static final int DBTYPE_MYSQL = 0;
	public static final int DBTYPE_ORACLE = 1;
	public static final int DBTYPE_SQLSERVER = 2;
	public static final int DBTYPE_KINGBASE = 3;
	public static final int DBTYPE_OSCAR = 4;

	/**
	 * Captures the table name of a create-table statement; e.g. "CREATE TABLE users (" gives
	 * "users".
	 */
	private static final Pattern P_CREATE = Pattern.compile("^\\s*create\\s+table\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
	/**
	 * Exactly one group is set: alter table fills group 1, insert into group 2, and create
	 * [unique] index ... on group 3; e.g. "create unique index i1 on users(id)" sets group 3 to
	 * "users".
	 */
	private static final Pattern P_OTHER = Pattern.compile(
			"^\\s*(?:alter\\s+table\\s+(\\w+)|insert\\s+into\\s+(\\w+)|create\\s+(?:unique\\s+)?index\\s+\\w+\\s+on\\s+(\\w+))",
			Pattern.CASE_INSENSITIVE);

	/** The kind of database of a JDBC url; MySQL (also MariaDB, H2) when it is not known. */
	public static int getDBType(String strUrl)
	{
		String s = strUrl == null ? "" : strUrl.toLowerCase();
		if (s.startsWith("jdbc:oracle"))
			return DBTYPE_ORACLE;
		if (s.startsWith("jdbc:sqlserver") || s.startsWith("jdbc:microsoft") || s.startsWith("jdbc:jtds"))
			return DBTYPE_SQLSERVER;
		if (s.startsWith("jdbc:kingbase"))
			return DBTYPE_KINGBASE;
		if (s.startsWith("jdbc:oscar"))
			return DBTYPE_OSCAR;
		return DBTYPE_MYSQL;
	}

	private static Class getSQLClass(int iDBType)
	{
		switch (iDBType)
		{
		case DBTYPE_ORACLE:
			return SQL_Oracle.class;
		case DBTYPE_SQLSERVER:
			return SQL_SqlServer.class;
		case DBTYPE_KINGBASE:
			return SQL_KingBase.class;
		case DBTYPE_OSCAR:
			return SQL_OSCAR.class;
		default:
			return SQL_Mysql.class;
		}
	}

	/**
	 * Creates every table of the SQL_* class of the current database type (ServerConf.i_DBType)
	 * that the database does not have yet, with its indexes and first rows. Tables that exist
	 * are left as they are. Failures are logged.
	 */
	public static void checkDBUpdate()
	{
		ArrayList alCreate = new ArrayList();
		ArrayList alOther = new ArrayList();
		Field[] fs = getSQLClass(ServerConf.i_DBType).getDeclaredFields();
		for (int i = 0; i < fs.length; i++)
		{
			// Only static String fields are taken; a field whose read throws is skipped by the
			// catch, and a statement matching neither pattern is ignored.
			if (!Modifier.isStatic(fs[i].getModifiers()) || fs[i].getType() != String.class)
				continue;
			try
			{
				String sql = (String) fs[i].get(null);
				if (sql == null)
					continue;
				if (P_CREATE.matcher(sql).find())
					alCreate.add(sql);
				else if (P_OTHER.matcher(sql).find())
					alOther.add(sql);
			}
			catch (Exception e)
			{
			}
		}
		Connection conn = null;
		try
		{
			conn = DBUtil.getConnection();
			DatabaseMetaData md = conn.getMetaData();
			for (int i = 0; i < alCreate.size(); i++)
			{
				String sql = (String) alCreate.get(i);
				Matcher m = P_CREATE.matcher(sql);
				// This find succeeds because the statement entered alCreate only after the same
				// pattern found it.
				m.find();
				String table = m.group(1);
				if (tableExists(md, table))
					continue;
				// A failed create is already logged by execute, and its tied statements are then
				// not run.
				if (!execute(conn, sql))
					continue;
				log("create table " + table);
				for (int j = 0; j < alOther.size(); j++)
				{
					String sqlOther = (String) alOther.get(j);
					Matcher mo = P_OTHER.matcher(sqlOther);
					mo.find();
					// The name comes from whichever group matched; comparing without case lets
					// "USERS" in an index statement go with "users" in the create.
					String otherTable = mo.group(1) != null ? mo.group(1) : (mo.group(2) != null ? mo.group(2) : mo.group(3));
					if (table.equalsIgnoreCase(otherTable))
						execute(conn, sqlOther);
				}
			}
		}
		catch (Exception e)
		{
			log("check database: " + e);
		}
		finally
		{
			try
			{
				if (conn != null)
					conn.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private static boolean tableExists(DatabaseMetaData md, String table) throws Exception
	{
		// Databases keep unquoted names in different cases and getTables matches the name as
		// given, so it is tried as written, upper-cased and lower-cased.
		String[] names = { table, table.toUpperCase(), table.toLowerCase() };
		for (int i = 0; i < names.length; i++)
		{
			ResultSet rs = md.getTables(null, null, names[i], new String[] { "TABLE" });
			boolean b = rs.next();
			rs.close();
			if (b)
				return true;
		}
		return false;
	}

	private static boolean execute(Connection conn, String sql)
	{
		Statement stm = null;
		try
		{
			stm = conn.createStatement();
			stm.execute(sql);
			return true;
		}
		catch (Exception e)
		{
			// Errors are logged with the statement and reported only as false, so one bad
			// statement does not stop the rest.
			log(sql + ": " + e);
			return false;
		}
		finally
		{
			try
			{
				if (stm != null)
					stm.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	private static void log(String str)
	{
		// Before the mail log exists, messages go to standard output instead.
		if (MailMain.s_log != null)
			MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1200, "DBAdmin: " + str);
		else
			System.out.println("DBAdmin: " + str);
	}
}
