/*
 * Keeps each user's mail index as rows in an embedded H2 database, reached through a c3p0 pool
 * that is built on first use. Each row is keyed by mail file name and tagged with its folder
 * (Mbtype). The methods that read or write rows each take a pooled connection, create the user's
 * table if it is missing, run one statement and close the connection in finally. Errors are logged
 * and become -1, 0, null or an empty list rather than being thrown. Listing loads a folder's rows,
 * sorts them in memory and cuts out a page. dumpMailIndex fills the tables from the maildir folder
 * indexes, and alterTalbeName renames tables that were made under an earlier mail store id.
 */
package dorvetix.mailindex.mailstore;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexItemComparator;
import dorvetix.maildir.MaildirEntry;
import dorvetix.mailstore.util.ServerInfo;
import dorvetix.util.Folder;
import dorvetix.util.MD5;
import dorvetix.util.SysConts;
import dorvetix.util.db.H2Util;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;
import dorvetix.web.UserInfo;

/**
 * The mail index kept in the local mail store database (an embedded H2 database under
 * &lt;mail server path&gt;/mailstore): one table per user, MS_&lt;mailstore id&gt;_&lt;md5 of the account&gt;,
 * one row per mail of any folder of the user.
 */
public class IndexInMailStore {
	/**
	 * One pool for the whole process. It is null until init succeeds and stays null if init fails,
	 * so the next getConnection runs init again.
	 */
	private static ComboPooledDataSource m_cpds = null;

	/**
	 * The merge in addItem binds its twelve placeholders in exactly this order, so a new column
	 * has to be added here, in addItem and in createTable.
	 */
	private static final String COLUMNS = "MailFileName,Mbtype,Size,ModifyTime,MessageDate,ReceviceDate,MailFlag,HasAttach,Subject,MailFrom,MailTo,OtherHeader";

	public static synchronized void init() {
		// The null check runs inside the synchronized method, so concurrent first callers build
		// only one pool.
		if (m_cpds != null)
			return;
		try {
			String path = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "mailstore";
			File f = new File(path);
			if (!f.exists())
				f.mkdirs();
			path += SysConts.FILE_SEPARATOR + "indexdb";
			H2Util.deleteLockFile(path + ".lock.db");
			ComboPooledDataSource cpds = new ComboPooledDataSource();
			cpds.setDriverClass("org.h2.Driver");
			cpds.setJdbcUrl("jdbc:h2:" + path);
			cpds.setMinPoolSize(1);
			cpds.setAcquireIncrement(2);
			cpds.setMaxPoolSize(20);
			// 0 turns off c3p0's statement cache, so each prepareStatement in this class goes to
			// the driver.
			cpds.setMaxStatements(0);
			// A connection idle for 60 seconds is dropped, down to the minimum pool size of one.
			cpds.setMaxIdleTime(60);
			m_cpds = cpds;
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 7230, e);
		}
	}

	public static Connection getConnection() throws Exception {
		if (m_cpds == null)
			init();
		Connection conn = m_cpds.getConnection();
		// Forced on because no method here calls commit, so each executeUpdate has to persist on
		// its own, whatever state a reused pooled connection was left in.
		conn.setAutoCommit(true);
		return conn;
	}

	private static void close(Connection conn) {
		try {
			// Closing a pooled connection hands it back to the pool. Errors are swallowed so that
			// the finally blocks calling this never throw.
			if (conn != null)
				conn.close();
		} catch (Exception e) {
		}
	}

	/** the table of a user; only hex digits besides the prefix, so it is safe in SQL text */
	public static String getTableName(int mailstoreid, String useraccount) {
		// Lower-casing gives every spelling of an account, whatever its case, the same table.
		// Math.abs keeps a minus sign out of the name, so ids -5 and 5 share the prefix MS_5_.
		return "MS_" + Math.abs(mailstoreid) + "_" + MD5.getHashString(useraccount.toLowerCase()).toUpperCase();
	}

	private static String getTableName(String useraccount) {
		// Uses the server's current mail store id, so the row methods only see tables under that
		// id (see alterTalbeName).
		return getTableName(ServerInfo.getMailstoreId(), useraccount);
	}

	public static int createIndexTable(int mailstoreid, String username, String domain) {
		Connection conn = null;
		try {
			conn = getConnection();
			createTable(conn, getTableName(mailstoreid, username + "@" + domain));
			return 0;
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 7231, e);
			return -1;
		} finally {
			close(conn);
		}
	}

	private static void createTable(Connection conn, String table) throws Exception {
		Statement stm = conn.createStatement();
		// Both statements use "if not exists", so this is run before every row access. A user who
		// was never set up gets an empty table instead of an SQL error.
		stm.executeUpdate("create table if not exists " + table + " (MailFileName varchar(255) not null primary key,"
				+ " Mbtype varchar(128), Size bigint, ModifyTime bigint, MessageDate bigint, ReceviceDate bigint,"
				+ " MailFlag int, HasAttach int, Subject varchar(1024), MailFrom varchar(1024), MailTo varchar(4096),"
				+ " OtherHeader varchar(8192))");
		// Indexes Mbtype because every query and update below filters on the folder.
		stm.executeUpdate("create index if not exists IX_" + table + " on " + table + " (Mbtype)");
		stm.close();
	}

	public static int deleteIndexTable(int mailstoreid, String username, String domain) {
		Connection conn = null;
		try {
			conn = getConnection();
			Statement stm = conn.createStatement();
			// Drops the whole table, so all folders of the user lose their index at once. The
			// result is 0 also when no table existed.
			stm.executeUpdate("drop table if exists " + getTableName(mailstoreid, username + "@" + domain));
			stm.close();
			return 0;
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 7232, e);
			return -1;
		} finally {
			close(conn);
		}
	}

	private static String cut(String s, int iMax) {
		// Null becomes "" and longer text is cut to iMax characters. The limits used in addItem
		// match the varchar widths in createTable, so a long header cannot make the merge fail.
		if (s == null)
			return "";
		return s.length() > iMax ? s.substring(0, iMax) : s;
	}

	/** adds or replaces the row of a mail */
	public static int addItem(String useraccount, String mbtype, IndexItem ii) {
		Connection conn = null;
		try {
			conn = getConnection();
			String table = getTableName(useraccount);
			createTable(conn, table);
			// H2 MERGE with key (MailFileName) updates the row with that file name or inserts a
			// new one. The key ignores Mbtype, so adding a file name that already has a row under
			// another folder replaces that row instead of adding a second one.
			PreparedStatement ps = conn.prepareStatement("merge into " + table + " (" + COLUMNS
					+ ") key (MailFileName) values (?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setString(1, ii.m_sMailFileName);
			ps.setString(2, mbtype);
			ps.setLong(3, ii.m_lSize);
			ps.setLong(4, ii.m_lModifyTime);
			// A missing date is stored as 0, and readItem turns it back into the epoch Date, not
			// null.
			ps.setLong(5, ii.m_dMessageDate == null ? 0 : ii.m_dMessageDate.getTime());
			ps.setLong(6, ii.m_dReceviceDate == null ? 0 : ii.m_dReceviceDate.getTime());
			ps.setInt(7, ii.m_iMailFlag);
			ps.setInt(8, ii.m_bHasAttach ? 1 : 0);
			ps.setString(9, cut(ii.m_sSubject, 1024));
			ps.setString(10, cut(ii.m_sFrom, 1024));
			ps.setString(11, cut(ii.m_sTo, 4096));
			ps.setString(12, cut(ii.getOtherHeader_String(), 8192));
			ps.executeUpdate();
			ps.close();
			return 0;
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 7233, e);
			return -1;
		} finally {
			close(conn);
		}
	}

	/**
	 * Runs an update with the given values on the user's table; -1 on error, else the rows hit.
	 */
	private static int update(String useraccount, String sqlTail, Object[] values) {
		Connection conn = null;
		try {
			conn = getConnection();
			String table = getTableName(useraccount);
			createTable(conn, table);
			// "$T" in the SQL text is replaced with the user's table name, then the values are
			// bound to the ? marks in order. The result is the number of rows hit, for example 0
			// when nothing matched, and -1 only on error.
			PreparedStatement ps = conn.prepareStatement(sqlTail.replace("$T", table));
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			int iRet = ps.executeUpdate();
			ps.close();
			return iRet;
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 7234, e);
			return -1;
		} finally {
			close(conn);
		}
	}

	public static int delItem(String useraccount, String mbtype, String msgid) {
		return update(useraccount, "delete from $T where MailFileName=? and Mbtype=?", new Object[] { msgid, mbtype });
	}

	public static int clearFolder(String useraccount, String mbtype) {
		return update(useraccount, "delete from $T where Mbtype=?", new Object[] { mbtype });
	}

	public static int moveItem(String useraccount, String old_mbtype, String new_mbtype, String msgid) {
		// MailFlag 0 marks the moved mail as new in its target folder. Only a row that is still in
		// old_mbtype is moved.
		return update(useraccount, "update $T set Mbtype=?, MailFlag=0 where MailFileName=? and Mbtype=?",
				new Object[] { new_mbtype, msgid, old_mbtype });
	}

	public static int setFlag(String useraccount, String mbtype, String msgid, int iFlag) {
		return update(useraccount, "update $T set MailFlag=? where MailFileName=? and Mbtype=?",
				new Object[] { new Integer(iFlag), msgid, mbtype });
	}

	private static IndexItem readItem(ResultSet rs, String useraccount) throws Exception {
		IndexItem ii = new IndexItem();
		ii.UserAccount = useraccount;
		// Splits the account at its last '@': for "u@d", Username is "u" and Domain is "d". With
		// no '@', or with one at position 0, the whole account is the Username and the Domain is
		// empty.
		int iAt = useraccount.lastIndexOf('@');
		ii.Username = iAt > 0 ? useraccount.substring(0, iAt) : useraccount;
		ii.Domain = iAt > 0 ? useraccount.substring(iAt + 1) : "";
		ii.m_sMailFileName = rs.getString("MailFileName");
		ii.m_lSize = rs.getLong("Size");
		ii.m_lModifyTime = rs.getLong("ModifyTime");
		// A stored 0 comes back as the epoch date.
		ii.m_dMessageDate = new Date(rs.getLong("MessageDate"));
		ii.m_dReceviceDate = new Date(rs.getLong("ReceviceDate"));
		ii.m_iMailFlag = rs.getInt("MailFlag");
		ii.m_bHasAttach = rs.getInt("HasAttach") != 0;
		ii.m_sSubject = rs.getString("Subject");
		ii.m_sFrom = rs.getString("MailFrom");
		ii.m_sTo = rs.getString("MailTo");
		ii.parseOtherHeader_String(rs.getString("OtherHeader"));
		return ii;
	}

	/** all rows of a folder (iFlag 0: only new mails), or those with key in subject/from/to */
	private static ArrayList query(String useraccount, String mbtype, String key, int iFlag) {
		ArrayList al = new ArrayList();
		Connection conn = null;
		try {
			conn = getConnection();
			String table = getTableName(useraccount);
			createTable(conn, table);
			// Filtering happens in SQL, and sorting is left to getSortedList.
			StringBuffer sql = new StringBuffer("select * from " + table + " where Mbtype=?");
			if (iFlag == 0)
				sql.append(" and MailFlag=0");
			// A null or blank key adds no text filter. Otherwise the trimmed key is wrapped in %
			// so that it matches anywhere in subject, from or to. Markers 2 to 4 exist only in
			// that case.
			boolean bKey = key != null && key.trim().length() > 0;
			if (bKey)
				sql.append(" and (Subject like ? or MailFrom like ? or MailTo like ?)");
			PreparedStatement ps = conn.prepareStatement(sql.toString());
			ps.setString(1, mbtype);
			if (bKey) {
				String like = "%" + key.trim() + "%";
				ps.setString(2, like);
				ps.setString(3, like);
				ps.setString(4, like);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				al.add(readItem(rs, useraccount));
			rs.close();
			ps.close();
		} catch (Exception e) {
			// On error the rows read so far, often none, are returned, so a failure looks like an
			// empty or short folder.
			MailMain.s_log.log("0", 1, 7235, e);
		} finally {
			close(conn);
		}
		return al;
	}

	public static IndexItem getItem(String useraccount, String mbtype, String msgid) {
		Connection conn = null;
		try {
			conn = getConnection();
			String table = getTableName(useraccount);
			createTable(conn, table);
			PreparedStatement ps = conn.prepareStatement("select * from " + table + " where MailFileName=? and Mbtype=?");
			ps.setString(1, msgid);
			ps.setString(2, mbtype);
			ResultSet rs = ps.executeQuery();
			// MailFileName is the primary key, so at most one row can match. Null means no such
			// mail in this folder, or an error.
			IndexItem ii = rs.next() ? readItem(rs, useraccount) : null;
			rs.close();
			ps.close();
			return ii;
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 7236, e);
			return null;
		} finally {
			close(conn);
		}
	}

	/** number of mails of a folder: iFlag 0 new, 1 read, other all */
	public static int getCount(String useraccount, String mbtype, int iFlag) {
		Connection conn = null;
		try {
			conn = getConnection();
			String table = getTableName(useraccount);
			createTable(conn, table);
			String sql = "select count(*) from " + table + " where Mbtype=?";
			if (iFlag == 0)
				sql += " and MailFlag=0";
			else if (iFlag == 1)
				sql += " and MailFlag<>0";
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setString(1, mbtype);
			ResultSet rs = ps.executeQuery();
			int iRet = rs.next() ? rs.getInt(1) : 0;
			rs.close();
			ps.close();
			return iRet;
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 7237, e);
			// An error gives 0, the same as an empty folder.
			return 0;
		} finally {
			close(conn);
		}
	}

	/** the sorted rows of a folder (iFlag 0: only new mails) */
	public static ArrayList getSortedList(String useraccount, String mbtype, boolean bUp, int iSortType, String key,
			int iFlag) {
		// Every matching row is loaded and sorted in memory by IndexItemComparator, so the cost
		// grows with the size of the folder.
		ArrayList al = query(useraccount, mbtype, key, iFlag);
		Collections.sort(al, new IndexItemComparator(bUp, iSortType));
		return al;
	}

	/**
	 * A page of a folder: from sorted position iFrom back toward the first, iItems items
	 * (iFrom &lt; 0: from the last; iItems &lt; 0: all). iFlag 0 only new mails.
	 */
	public static ArrayList getItemList(String useraccount, String mbtype, int iFrom, int iItems, boolean bUp,
			int iSortType, String key, int iFlag) {
		ArrayList al = getSortedList(useraccount, mbtype, bUp, iSortType, key, iFlag);
		ArrayList alRet = new ArrayList();
		int iLen = al.size();
		if (iLen == 0)
			return alRet;
		// An iFrom that is negative or past the end starts at the last position. For 10 rows, both
		// -1 and 10 become 9.
		if (iFrom < 0 || iFrom >= iLen)
			iFrom = iLen - 1;
		if (iItems < 0)
			iItems = iLen;
		// Walks down from iFrom, so the page is in reverse sort order. For 10 rows with iFrom 3
		// and iItems 2 the page is positions 3 and 2, and iItems -1 goes down to position 0.
		for (int i = iFrom, p = 0; i >= 0 && p < iItems; i--, p++)
			alRet.add(al.get(i));
		return alRet;
	}

	/**
	 * Copies the folder indexes of every user (parsed from the maildir folders) into the mail
	 * store database.
	 */
	public static void dumpMailIndex() {
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return;
		for (int u = 0; u < mdes.length; u++) {
			// The tree walked is maildir root, then domain directories, then user directories.
			// Plain files at either level and null entries are skipped.
			File[] fDomains = mdes[u] == null ? null : new File(mdes[u].m_Path).listFiles();
			for (int i = 0; fDomains != null && i < fDomains.length; i++) {
				if (!fDomains[i].isDirectory())
					continue;
				String domain = fDomains[i].getName();
				File[] fUsers = fDomains[i].listFiles();
				for (int j = 0; fUsers != null && j < fUsers.length; j++) {
					if (!fUsers[j].isDirectory())
						continue;
					String username = fUsers[j].getName();
					try {
						// A user that fails is logged, and the walk goes on with the next user.
						dumpUser(username, domain);
					} catch (Exception e) {
						MailMain.s_log.log("0", 1, 7238, e);
					}
				}
			}
		}
	}

	private static void dumpUser(String username, String domain) {
		UserInfo userinfo = UserInfo.getSimpleUserInfo(username, domain);
		// Directories with no matching user record are skipped.
		if (userinfo == null)
			return;
		createIndexTable(ServerInfo.getMailstoreId(), username, domain);
		ArrayList alFolders = MessageAdmin.getFolderList(domain, username, 0);
		for (int m = 0; alFolders != null && m < alFolders.size(); m++) {
			String mbtype = ((Folder) alFolders.get(m)).FolderName;
			dorvetix.mailindex.MailIndex mi = dorvetix.mailindex.MailIndex.getMailIndex(username, domain, mbtype,
					Folder.getMailIndexType(mbtype));
			java.util.Enumeration enumx = mi.getIndexItemEnum();
			// addItem merges on the file name, so running the dump again replaces rows instead of
			// duplicating them.
			while (enumx.hasMoreElements())
				addItem(username + "@" + domain, mbtype, (IndexItem) enumx.nextElement());
		}
	}

	/**
	 * Gives the tables of an earlier mail store id (MS_&lt;old id&gt;_...) the name of this mail
	 * store id, after the id of the server was changed.
	 */
	public static void alterTalbeName() {
		Connection conn = null;
		try {
			conn = getConnection();
			// The prefix tables should carry under the current id, e.g. "MS_7_".
			String prefix = "MS_" + Math.abs(ServerInfo.getMailstoreId()) + "_";
			DatabaseMetaData md = conn.getMetaData();
			// In a metadata name pattern, _ matches any one character, so it is escaped here to
			// match only the literal underscore after MS.
			ResultSet rs = md.getTables(null, null, "MS\\_%", new String[] { "TABLE" });
			ArrayList alNames = new ArrayList();
			while (rs.next())
				alNames.add(rs.getString("TABLE_NAME"));
			rs.close();
			Statement stm = conn.createStatement();
			for (int i = 0; i < alNames.size(); i++) {
				String name = (String) alNames.get(i);
				// Skips tables already under the current id and any name not of the form
				// MS_<digits>_<32 uppercase hex>.
				if (name.startsWith(prefix) || !name.matches("MS_\\d+_[0-9A-F]{32}"))
					continue;
				// Keeps the hash after the last _: with current id 7, MS_3_<hash> becomes
				// MS_7_<hash>.
				String newName = prefix + name.substring(name.lastIndexOf('_') + 1);
				// When the target name is already taken, the old table is left as it is, so a
				// table under the current id is never replaced.
				if (tableExists(md, newName))
					continue;
				stm.executeUpdate("alter table " + name + " rename to " + newName);
			}
			stm.close();
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 7239, e);
		} finally {
			close(conn);
		}
	}

	private static boolean tableExists(DatabaseMetaData md, String name) throws Exception {
		// True when the metadata lists a table of this name.
		ResultSet rs = md.getTables(null, null, name, new String[] { "TABLE" });
		boolean b = rs.next();
		rs.close();
		return b;
	}
}
