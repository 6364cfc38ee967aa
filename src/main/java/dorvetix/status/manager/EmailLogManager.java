/*
 * Stores per-message mail log records in one detail table per day and rolls them up into per-user
 * daily counters in a single user-stat table, then answers paged, counted and grouped queries over
 * both. Detail records arrive one at a time through addMsgDetail, through a 50-record buffer in
 * addMsgDetailDelay, or as a list written in one transaction by addMsgDetailList; each stored
 * record gets a fresh id from Util.getSNO. sumByDay runs the roll-up: it deletes the day's
 * user-stat rows, groups the day's detail table by user and type through sumMsgDetail, merges the
 * groups into one UserStatLog per user, and batch-inserts them with addUserStatList. Connections
 * come from StatisticsDB.getConnection and are handed back through StatisticsDB.close. The logger
 * is static state shared by every method and is set by the first getInstance call. On SQL errors
 * the methods log and return what they have built so far, usually an empty list or 0.
 */
package dorvetix.status.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import dorvetix.status.MsgDetailLog;
import dorvetix.status.StatisticsDB;
import dorvetix.status.UserStatLog;
import dorvetix.util.DateUtil;
import dorvetix.util.JdbcUtil;
import dorvetix.util.Util;

import ixletec.log.ILog;

/**
 * db mysql operation to process email status db connection
 */
public class EmailLogManager {

	/**
	 * The literal word tableName is a placeholder that String.replace swaps for the day's table
	 * name before the statement is prepared. Its 26 markers are bound by position in addMsgDetail
	 * and addMsgDetailList, so the column order here must match those setter indexes; for example
	 * index 17 is f_id and index 26 is msgdid.
	 */
	public static final String MD_INSERT_SQL = "insert into "
			+ " tableName (f_messageid ,f_message_id,f_type,f_logtime,f_from,f_to,f_fromusername"
			+ ",f_tousername,f_fromdomain,f_todomain,f_clientip,f_serverip,f_result,f_srtype,f_msgsize"
			+ ",f_subject,f_id,f_customerid,f_xtmlog,f_faildesc,f_orgsender,f_orgsenderusername,f_orgsenderdomain,f_failtype,f_headerfrom,msgdid)"
			+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Insert with 27 markers, bound in order by addUserStatList: index 1 is f_id, 2 is f_logtime,
	 * 3 to 5 are year, month and day, 6 and 7 are username and domain, and 8 to 27 are the ten
	 * counter and size pairs.
	 */
	public static final String USERSTART_INSERT_SQL = "insert into "
			+ StatisticsDB.TABLE_NAME_USERSTAT
			+ " ("
			+ "f_id,"
			+ "f_logtime,"
			+ "f_year,"
			+ "F_month,"
			+ "F_day,"
			+ "f_username,"
			+ "f_domain,"
			+ "f_send,"
			+ "f_sendsize,"
			+ "f_rcpt,"
			+ "f_rcptsize,"
			+ "f_imap_send,"
			+ "f_imap_sendsize,"
			+ "f_imap_rcpt,"
			+ "f_imap_rcptsize,"
			+ "f_pop3,"
			+ "f_pop3size,"
			+ "f_smtp,"
			+ "f_smtpsize,"
			+ "f_bl,"
			+ "f_blsize,"
			+ "f_virus,"
			+ "f_virussize,"
			+ "f_spam,"
			+ "f_spamsize," + "f_fail," + "f_failsize"
			+ ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * Overwrites every column of one row. The 26 set markers come first and f_id is the 27th
	 * marker, which is the order updateUserStatList binds them in.
	 */
	public static final String USERSTART_UPDATE_SQL = "update "
			+ StatisticsDB.TABLE_NAME_USERSTAT + " set " + "f_logtime=?,"
			+ "f_year=?," + "f_month=?," + "f_day=?," + "f_username=?,"
			+ "f_domain=?," + "f_send=?," + "f_sendsize=?," + "f_rcpt=?,"
			+ "f_rcptsize=?," + "f_imap_send=?," + "f_imap_sendsize=?,"
			+ "f_imap_rcpt=?," + "f_imap_rcptsize=?," + "f_pop3=?,"
			+ "f_pop3size=?," + "f_smtp=?," + "f_smtpsize=?," + "f_bl=?,"
			+ "f_blsize=?," + "f_virus=?," + "f_virussize=?," + "f_spam=?,"
			+ "f_spamsize=?," + "f_fail=?," + "f_failsize=?" + " where f_id=?";

	/**
	 * Additive form of the update: each counter becomes the bound value plus the stored value. For
	 * example, binding 3 for f_send on a row holding 5 leaves 8, and running the same update again
	 * leaves 11. The descriptive columns are replaced, not added.
	 */
	public static final String USERSTART_UPDATE_SQL_ADD = "update "
			+ StatisticsDB.TABLE_NAME_USERSTAT + " set " + "f_logtime=?,"
			+ "f_year=?," + "f_month=?," + "f_day=?," + "f_username=?,"
			+ "f_domain=?," + "f_send=?+f_send," + "f_sendsize=?+f_sendsize,"
			+ "f_rcpt=?+f_rcpt," + "f_rcptsize=?+f_rcptsize,"
			+ "f_imap_send=?+f_imap_send,"
			+ "f_imap_sendsize=?+f_imap_sendsize,"
			+ "f_imap_rcpt=?+f_imap_rcpt," + "f_imap_rcptsize=?+f_imap_rcptsize,"
			+ "f_pop3=?+f_pop3," + "f_pop3size=?+f_pop3size," + "f_smtp=?+f_smtp,"
			+ "f_smtpsize=?+f_smtpsize," + "f_bl=?+f_bl," + "f_blsize=?+f_blsize,"
			+ "f_virus=?+f_virus," + "f_virussize=?+f_virussize,"
			+ "f_spam=?+f_spam," + "f_spamsize=?+f_spamsize," + "f_fail=?+f_fail,"
			+ "f_failsize=?+f_failsize" + " where f_id=?";

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static EmailLogManager elm = null;

	private EmailLogManager() {
	}

	/**
	 * Static so the static methods getUnionTableName and getLastSumTime can log as well. It stays
	 * null until getInstance runs, and it is assigned only when the instance is first created, so
	 * a later getInstance call with another logger does not replace it.
	 */
	private static ILog m_log = null;

	/**
	 * The first call creates the instance and records its logger. Every later call returns that
	 * same instance and ignores its argument.
	 */
	public static EmailLogManager getInstance(ILog log) {
		if (elm == null) {
			elm = new EmailLogManager();
			m_log = log;

		}
		return elm;
	}

	/**
	 * Buffer of pending detail records for addMsgDetailDelay. It is replaced with a new list after
	 * each flush, not cleared.
	 */
	private List msgDetailList = new ArrayList();

	/**
	 * 缓存日志详细记录,满50条时批量写入
	 */
	public void addMsgDetailDelay(MsgDetailLog md) {
		// A null record is ignored. A record is appended only while the buffer exists.
		if (md != null && msgDetailList != null) {
			msgDetailList.add(md);
			// The flush happens exactly when the 50th record is added. Fewer than 50 records stay
			// in memory, and no other method here writes them out. The flush goes through
			// addMsgDetailList(List), which uses the current date, so buffered records land in the
			// table of the flush day, not necessarily the day of their logtime.
			if (msgDetailList.size() == 50) {
				addMsgDetailList(this.msgDetailList);
				msgDetailList = new ArrayList();
			}
		}

	}

	/**
	 * 增加日志日志详细记录,不存在的表自动创建
	 * 
	 * @param md
	 *          日志详细记录
	 */
	public void addMsgDetail(MsgDetailLog md) {
		// A null record writes nothing and does not resolve or create any table.
		if (md == null) {
			return;
		}
		// Passing null, unlike the list path which passes an explicit Date, leaves the choice of
		// day to StatisticsDB.checkAndCreateMsgDetail.
		String tableName =
				StatisticsDB.checkAndCreateMsgDetail(null); // 日志详细记录的表名

		String sql = MD_INSERT_SQL.replace("tableName", tableName);

		Connection conn = null;
		PreparedStatement ps = null;

		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);

			// Each setter index matches a column position in MD_INSERT_SQL. Adding a column means
			// updating the SQL text, this block and the identical block in addMsgDetailList
			// together.
			ps.setString(1, md.messageid);
			ps.setString(2, md.message_id);
			ps.setInt(3, md.type);
			ps.setLong(4, md.logtime);
			ps.setString(5, md.from);
			ps.setString(6, md.to);
			ps.setString(7, md.fromusername);
			ps.setString(8, md.tousername);
			ps.setString(9, md.fromdomain);
			ps.setString(10, md.todomain);
			ps.setString(11, md.clientip);
			ps.setString(12, md.serverip);
			ps.setInt(13, md.result);
			ps.setString(14, md.srtype);
			ps.setInt(15, md.msgsize);
			ps.setString(16, md.subject);
			// The id is generated here and written back into the caller's record, so after the
			// call md.id holds the key of the stored row.
			md.id = Util.getSNO();
			ps.setString(17, md.id);
			ps.setString(18, md.customerid);
			ps.setString(19, md.xtmlog);
			ps.setString(20, md.faildesc);
			ps.setString(21, md.orgsender);
			ps.setString(22, md.orgsenderusername);
			ps.setString(23, md.orgsenderdomain);
			ps.setInt(24, md.failtype);
			ps.setString(25, md.headerfrom);
			ps.setString(26, md.msgdid);
			ps.execute();
		} catch (SQLException e) {
			// On failure the record is not stored. The stack trace is printed, a log entry is
			// written only if a logger exists, and nothing is thrown to the caller.
			e.printStackTrace();
			if (m_log != null) {
				m_log.log("0", 2, 45301, e);
			}

			return;
		} finally {
			// Runs on both success and failure. A null ResultSet is passed because an insert
			// produces none.
			StatisticsDB.close(null, ps, conn);
		}
	}

	/**
	 * 批量增加日志日志详细记录,不存在的表自动创建
	 * 
	 * 每天记录一表
	 * 
	 * @param mdList
	 *          日志详细记录列表
	 */
	public void addMsgDetailList(List mdList) {
		// Uses the current time, so the records go into today's table whatever their own logtime
		// is.
		Date today = new Date();
		addMsgDetailList(today, mdList);
	}

	/**
	 * 批量增加日志日志详细记录,不存在的表自动创建
	 * 
	 * 每天记录一表
	 * 
	 * @param date
	 *          表的日期
	 * @param mdList
	 *          日志详细记录列表
	 */
	public void addMsgDetailList(Date date, List mdList) {
		// The table is resolved, and possibly created, before the null check, so even a null list
		// reaches StatisticsDB.checkAndCreateMsgDetail.
		String tableName =
				StatisticsDB.checkAndCreateMsgDetail(date); // 日志详细记录的表名
		String sql = MD_INSERT_SQL.replace("tableName", tableName);
		if (mdList != null) {
			Connection conn = null;
			PreparedStatement ps = null;

			try {
				conn = StatisticsDB.getConnection();
				// With autocommit off, none of the batched inserts is committed until conn.commit,
				// which runs only after the loop and the final executeBatch complete without a
				// SQLException.
				conn.setAutoCommit(false);
				ps = conn.prepareStatement(sql);

				long sTime = System.currentTimeMillis();
				long eTime2 = sTime;
				long bTime2 = sTime;

				// Each element has its own try block. A null element, an element of the wrong
				// class, or a failing mid-loop executeBatch is logged and the loop goes on with
				// the next index.
				for (int i = 0; i < mdList.size(); i++) {
					try {
						MsgDetailLog md = (MsgDetailLog) mdList.get(i);

						ps.setString(1, md.messageid);
						ps.setString(2, md.message_id);
						ps.setInt(3, md.type);
						ps.setLong(4, md.logtime);
						ps.setString(5, md.from);
						ps.setString(6, md.to);
						ps.setString(7, md.fromusername);
						ps.setString(8, md.tousername);
						ps.setString(9, md.fromdomain);
						ps.setString(10, md.todomain);
						ps.setString(11, md.clientip);
						ps.setString(12, md.serverip);
						ps.setInt(13, md.result);
						ps.setString(14, md.srtype);
						ps.setInt(15, md.msgsize);
						ps.setString(16, md.subject);
						// As in addMsgDetail, every record in the list gets a new id written back
						// into it before it is batched.
						md.id = Util.getSNO();
						ps.setString(17, md.id);
						ps.setString(18, md.customerid);
						ps.setString(19, md.xtmlog);
						ps.setString(20, md.faildesc);
						ps.setString(21, md.orgsender);
						ps.setString(22, md.orgsenderusername);
						ps.setString(23, md.orgsenderdomain);
						ps.setInt(24, md.failtype);
						ps.setString(25, md.headerfrom);
						ps.setString(26, md.msgdid);

						ps.addBatch();
						// The check runs after addBatch, so the first flush at i = 500 sends 501
						// rows (indices 0 to 500), and later flushes at 1000, 1500 and so on send
						// 500 rows each. A 50-record list from addMsgDetailDelay never reaches
						// this branch and is sent entirely at the final executeBatch.
						if (i != 0 && i % 500 == 0) {
							eTime2 = System.currentTimeMillis();
							ps.executeBatch();
							ps.clearBatch();
							bTime2 = System.currentTimeMillis();
						}
					} catch (Exception e) {
						m_log.log("0", 2, 45302, e);
					}
				}

				// Sends whatever the last partial group holds, then commits all batches as one
				// unit.
				ps.executeBatch();
				ps.clearBatch();
				conn.commit();
				eTime2 = System.currentTimeMillis();
			} catch (SQLException e) {
				// A SQLException thrown here, from the connection, prepare, final batch or commit,
				// is printed but not logged, and the commit is skipped.
				e.printStackTrace();
				return;
			} finally {
				StatisticsDB.close(null, ps, conn);
			}
		}
	}

	/**
	 * 统计一天的日志详细记录
	 * 
	 * @param date
	 *          日期
	 */
	public int getTotalSumMsgDetail(Date date) {
		int total = 0;
		// Resolves the table through the same StatisticsDB call the insert paths use, so the count
		// reads the table those paths write for that date.
		String tableName = StatisticsDB.checkAndCreateMsgDetail(date); // 日志详细记录的表名
		// This counts the distinct groups of the union, not the detail rows. Types (0,2,5,9) are
		// grouped on the from side and (1,3,4,6,7,8) on the to side.
		String sql =
				"select count(*) as c from "
						+ "((SELECT f_fromdomain as f_domain ,f_fromusername,f_type " + "\tfrom "
						+ tableName + " " + "\twhere f_type in (0,2,5,9) "
						+ "\tGROUP BY f_fromdomain,f_fromusername,f_type )" + " union "
						+ "(SELECT f_todomain as f_domain ,f_tousername,f_type " + "\tfrom "
						+ tableName + " " + "\twhere f_type in (1,3,4,6,7,8) "
						+ "\tGROUP BY f_todomain,f_tousername,f_type )" + ") as temp ";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			// The outer count returns a single row. The loop keeps the last value read, and 0
			// remains if no row comes back.
			while (rs.next()) {
				total = rs.getInt("c");
			}

			return total;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 45303, e);
			}
			return total;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * 统计一天的日志详细记录
	 * 
	 * @param date
	 *          日期
	 */
	public List sumMsgDetail(Date date, int iStartPage, int iPerPage) {
		// Returns one MsgDetailLog per (domain, username, type) group, with num set to the row
		// count and msgsize to the summed size. Username and domain come from the sender columns
		// for types 0,2,5,9 and from the recipient columns for the other listed types. The two
		// type sets do not overlap and f_type is selected in both branches, so UNION cannot merge
		// a row from one branch with a row from the other.
		List mdlist = new ArrayList();
		String tableName = StatisticsDB.checkAndCreateMsgDetail(date); // 日志详细记录的表名
		String sql =
				"select * from "
						+ "((SELECT f_fromdomain as f_domain,f_fromusername as f_username,f_type " + ",count(f_id) as f_num " + ",sum(f_msgsize) as f_msgsize"
						+ "\tfrom " + tableName + " " + "\twhere f_type in (0,2,5,9) "
						+ "\tGROUP BY f_fromdomain,f_fromusername,f_type )" + " union "
						+ "(SELECT f_todomain as f_domain,f_tousername as f_username,f_type "
						+ ",count(f_id) as f_num " + ",sum(f_msgsize) as f_msgsize" + "\tfrom "
						+ tableName + " " + "\twhere f_type in (1,3,4,6,7,8) "
						+ "\tGROUP BY f_todomain,f_tousername,f_type )" + ") as temp ";
		// Sorting by domain and then username keeps all groups of one user next to each other and
		// gives the paging clause a defined order.
		sql = sql + " ORDER BY f_domain,f_username ";
		// The paging text from JdbcUtil.getPagingSql is appended after ORDER BY, so each page is a
		// slice of the sorted result.
		sql = sql + JdbcUtil.getPagingSql(iStartPage, iPerPage);

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			MsgDetailLog md = null;
			while (rs.next()) {
				md = new MsgDetailLog();
				md.type = rs.getInt("f_type");
				// The summed size is read as an int, as are the count and the type.
				md.msgsize = rs.getInt("f_msgsize");
				md.username = rs.getString("f_username");
				md.domain = rs.getString("f_domain");
				md.num = rs.getInt("f_num");
				mdlist.add(md);
			}

			return mdlist;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 45304, e);
			}
			return mdlist;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * 统计一天的日志详细记录
	 * 
	 * @param date
	 *          日期
	 */
	public List sumMsgDetail(Date date) {
		// Same grouping as the paged overload, but it returns every group of the day. sumByDay
		// uses this form so that no user is left out of the roll-up.
		List mdlist = new ArrayList();
		String tableName = StatisticsDB.checkAndCreateMsgDetail(date); // 日志详细记录的表名
		String sql =
				"select * from "
						+ "((SELECT f_fromdomain as f_domain,f_fromusername as f_username,f_type " + ",count(f_id) as f_num " + ",sum(f_msgsize) as f_msgsize"
						+ "\tfrom " + tableName + " " + "\twhere f_type in (0,2,5,9) "
						+ "\tGROUP BY f_fromdomain,f_fromusername,f_type )" + " union "
						+ "(SELECT f_todomain as f_domain,f_tousername as f_username,f_type "
						+ ",count(f_id) as f_num " + ",sum(f_msgsize) as f_msgsize" + "\tfrom "
						+ tableName + " " + "\twhere f_type in (1,3,4,6,7,8) "
						+ "\tGROUP BY f_todomain,f_tousername,f_type )" + ") as temp ";
		sql = sql + " ORDER BY f_domain,f_username ";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			MsgDetailLog md = null;
			while (rs.next()) {
				md = new MsgDetailLog();
				md.type = rs.getInt("f_type");
				md.msgsize = rs.getInt("f_msgsize");
				md.username = rs.getString("f_username");
				md.domain = rs.getString("f_domain");
				md.num = rs.getInt("f_num");
				mdlist.add(md);
			}

			return mdlist;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 45304, e);
			}
			return mdlist;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * 查询一天的日志详细记录
	 * 
	 * @param date
	 *          日期
	 * @param iStartPage
	 * @param iPerPage
	 */
	public List findMsgDetailList(Date date, int iStartPage, int iPerPage) {
		// Returns raw detail rows of one day, one page at a time. The query has no ORDER BY, so
		// the row order within a page depends on the database.
		List mdlist = new ArrayList();
		String tableName = StatisticsDB.checkAndCreateMsgDetail(date); // 日志详细记录的表名
		String sLimit = JdbcUtil.getPagingSql(iStartPage, iPerPage);
		String sql = "select * from " + tableName + sLimit;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			MsgDetailLog md = null;

			while (rs.next()) {
				md = new MsgDetailLog();
				md.messageid = rs.getString("f_messageid");
				md.message_id = rs.getString("f_message_id");
				md.from = rs.getString("f_from");
				md.to = rs.getString("f_to");
				md.fromusername = rs.getString("f_fromusername");
				md.tousername = rs.getString("f_tousername");
				md.fromdomain = rs.getString("f_fromdomain");
				md.todomain = rs.getString("f_todomain");
				md.clientip = rs.getString("f_clientip");
				md.serverip = rs.getString("f_serverip");
				md.srtype = rs.getString("f_srtype");
				md.subject = rs.getString("f_subject");
				md.result = rs.getInt("f_result");
				md.type = rs.getInt("f_type");
				md.msgsize = rs.getInt("f_msgsize");
				// The stored value is multiplied by 1000 before it is returned; for example, a
				// stored 5 becomes 5000.
				md.logtime = rs.getLong("f_logtime") * 1000;
				md.id = rs.getString("f_id");
				md.customerid = rs.getString("f_customerid");
				md.xtmlog = rs.getString("f_xtmlog");
				md.faildesc = rs.getString("f_faildesc");
				// f_orgsender, f_orgsenderusername, f_orgsenderdomain, f_failtype and f_headerfrom
				// are not copied, so those fields keep whatever MsgDetailLog sets by default.
				md.msgdid = rs.getString("msgdid");

				mdlist.add(md);
			}

			return mdlist;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 45305, e);
			}
			return mdlist;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * 查询一天的日志详细记录总数
	 */
	public int getTotalMsgDetail(Date date) {
		int total = 0;

		String tableName = StatisticsDB.checkAndCreateMsgDetail(date); // 日志详细记录的表名
		// count(f_id) counts the rows whose f_id is not null. Both insert paths always set f_id
		// from Util.getSNO.
		String sql = "select count(f_id) as c from " + tableName;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				total = rs.getInt("c");
			}

			return total;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 45306, e);
			}

			return total;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * 增加用户逐日统计列表
	 * 
	 * @param usList
	 *          用户逐日统计列表
	 */
	public void addUserStatList(List usList) {
		// Inserts every non-null UserStatLog in one transaction, giving each a new id first. Null
		// elements are skipped without logging.
		String sql = USERSTART_INSERT_SQL;
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			long startBatch = 0;
			long endBatch = 0;
			long startTime = System.currentTimeMillis();
			conn = StatisticsDB.getConnection();
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			long s = System.currentTimeMillis();
			for (int i = 0; i < usList.size(); i++) {

				try {
					UserStatLog us = (UserStatLog) usList.get(i);
					if (us != null) {
						us.id = Util.getSNO();
						// A missing logtime is stored as 0. Otherwise the Date's millisecond value
						// is stored.
						long l_logtime = (us.logtime == null ? 0 : us.logtime.getTime());
						ps.setString(1, us.id);
						ps.setLong(2, l_logtime);
						ps.setInt(3, us.year);
						ps.setInt(4, us.month);
						ps.setInt(5, us.day);
						ps.setString(6, us.username);
						ps.setString(7, us.domain);
						ps.setInt(8, us.send);
						ps.setInt(9, us.sendsize);
						ps.setInt(10, us.rcpt);
						ps.setInt(11, us.rcptsize);
						ps.setInt(12, us.imapsend);
						ps.setInt(13, us.imapsendsize);
						ps.setInt(14, us.imaprcpt);
						ps.setInt(15, us.imaprcptsize);
						ps.setInt(16, us.pop3);
						ps.setInt(17, us.pop3size);
						ps.setInt(18, us.smtp);
						ps.setInt(19, us.smtpsize);
						ps.setInt(20, us.bl);
						ps.setInt(21, us.blsize);
						ps.setInt(22, us.virus);
						ps.setInt(23, us.virussize);
						ps.setInt(24, us.spam);
						ps.setInt(25, us.spamsize);
						ps.setInt(26, us.fail);
						ps.setInt(27, us.failsize);
						ps.addBatch();
						// Because the check uses i % 2, a batch is executed at i = 2, 4, 6 and so
						// on: the first holds elements 0 to 2, later ones hold pairs. If the
						// element at such an index is null, that flush is skipped and the pending
						// rows wait for the next one.
						if (i != 0 && i % 2 == 0) {
							startBatch = System.currentTimeMillis();
							ps.executeBatch();
							ps.clearBatch();
							endBatch = System.currentTimeMillis();
						}
					}
				} catch (Exception e) {
					m_log.log("0", 2, 45307, e);
				}
			}
			ps.executeBatch();
			ps.clearBatch();
			long endTime = System.currentTimeMillis();
			long useTime = startTime - endTime;
			// The commit comes after the final executeBatch, so rows sent in earlier batches stay
			// uncommitted until the whole list has been processed.
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Called after the try rather than in a finally block. It is reached after a commit or
		// after a caught SQLException.
		StatisticsDB.close(null, ps, conn);
	}

	/**
	 * 批量更新用户逐日统计列表
	 * 
	 * @param usList
	 *          用户逐日统计列表
	 */
	public void updateUserStatList(List usList) {
		// Overwrites existing user-stat rows by f_id, using USERSTART_UPDATE_SQL's bind order.
		// Every updated row gets the same logtime, taken once from the call time.
		String sql = USERSTART_UPDATE_SQL;
		Connection conn = null;
		PreparedStatement ps = null;

		Date date = new Date();

		try {
			long startBatch = 0;
			long endBatch = 0;
			long startTime = System.currentTimeMillis();
			conn = StatisticsDB.getConnection();
			conn.setAutoCommit(false);

			ps = conn.prepareStatement(sql);
			long s = System.currentTimeMillis();
			long l_logtime = date.getTime();
			for (int i = 0; i < usList.size(); i++) {
				try {
					UserStatLog us = (UserStatLog) usList.get(i);

					// Rows are matched by f_id, so a record without an id cannot be updated and is
					// skipped. A null element here throws, and the per-element catch logs it.
					if (us.id != null) {
						ps.setLong(1, l_logtime);
						ps.setInt(2, us.year);
						ps.setInt(3, us.month);
						ps.setInt(4, us.day);
						ps.setString(5, us.username);
						ps.setString(6, us.domain);
						ps.setInt(7, us.send);
						ps.setInt(8, us.sendsize);
						ps.setInt(9, us.rcpt);
						ps.setInt(10, us.rcptsize);
						ps.setInt(11, us.imapsend);
						ps.setInt(12, us.imapsendsize);
						ps.setInt(13, us.imaprcpt);
						ps.setInt(14, us.imaprcptsize);
						ps.setInt(15, us.pop3);
						ps.setInt(16, us.pop3size);
						ps.setInt(17, us.smtp);
						ps.setInt(18, us.smtpsize);
						ps.setInt(19, us.bl);
						ps.setInt(20, us.blsize);
						ps.setInt(21, us.virus);
						ps.setInt(22, us.virussize);
						ps.setInt(23, us.spam);
						ps.setInt(24, us.spamsize);
						ps.setInt(25, us.fail);
						ps.setInt(26, us.failsize);
						ps.setString(27, us.id);

						ps.addBatch();

						// The index counts every element, including skipped ones. As in
						// addMsgDetailList, the first flush at i = 500 can hold up to 501 rows.
						if (i != 0 && i % 500 == 0) {
							startBatch = System.currentTimeMillis();
							ps.executeBatch();
							ps.clearBatch();
							endBatch = System.currentTimeMillis();
						}
					}
				} catch (Exception e) {
					m_log.log("0", 2, 45308, e);
				}
			}
			ps.executeBatch();
			ps.clearBatch();
			long endTime = System.currentTimeMillis();
			long useTime = startTime - endTime;
			conn.commit();

			return;
		} catch (SQLException e) {
			if (m_log != null) {
				// Only the exception message is logged here, not the exception itself.
				m_log.log("0", 2, 45309, "statistic:updateUserStatList exception:" + e.getMessage());
			}
			return;
		} finally {
			StatisticsDB.close(null, ps, conn);
		}
	}

	/**
	 * 按照日期查询用户逐日统计列表
	 * 
	 * @param month
	 *          月
	 * @param day
	 *          日
	 * @param iStartPage
	 *          开始页
	 * @param iPerPage
	 *          每页多少条记录
	 * @return 用户逐日统计列表
	 */
	public List findUserStatList(int month, int day, int iStartPage,
			int iPerPage) {
		// A month or day of 0 drops that filter. The constant 1=1 lets every optional filter start
		// with "and". Month and day are ints, so they are joined into the text directly.
		List usL = new ArrayList();
		String sql = "select * from " + StatisticsDB.TABLE_NAME_USERSTAT
				+ " where 1=1 ";
		if (month != 0) {
			sql += " and f_month=" + month;
		}
		if (day != 0) {
			sql += " and f_day=" + day;
		}
		String sLimit = JdbcUtil.getPagingSql(iStartPage, iPerPage);
		sql += sLimit;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			UserStatLog us = null;
			while (rs.next()) {
				us = new UserStatLog();
				us.id = rs.getString("f_id");
				us.username = rs.getString("f_username");
				us.domain = rs.getString("f_domain");
				// Unlike findMsgDetailList, f_logtime is used as milliseconds without scaling.
				us.logtime = new Date(rs.getLong("f_logtime"));
				us.send = rs.getInt("f_send");
				us.sendsize = rs.getInt("f_sendsize");
				us.rcpt = rs.getInt("f_rcpt");
				us.rcptsize = rs.getInt("f_rcptsize");
				us.imapsend = rs.getInt("f_imap_send");
				us.imapsendsize = rs.getInt("f_imap_sendsize");
				us.imaprcpt = rs.getInt("f_imap_rcpt");
				us.imaprcptsize = rs.getInt("f_imap_rcptsize");
				us.pop3 = rs.getInt("f_pop3");
				us.pop3size = rs.getInt("f_pop3size");
				us.smtp = rs.getInt("f_smtp");
				us.smtpsize = rs.getInt("f_smtpsize");
				us.bl = rs.getInt("f_bl");
				us.blsize = rs.getInt("f_blsize");
				us.virus = rs.getInt("f_virus");
				us.virussize = rs.getInt("f_virussize");
				us.spam = rs.getInt("f_spam");
				us.spamsize = rs.getInt("f_spamsize");
				us.fail = rs.getInt("f_fail");
				us.failsize = rs.getInt("f_failsize");
				us.year = rs.getInt("f_year");
				us.month = rs.getInt("f_month");
				us.day = rs.getInt("f_day");

				usL.add(us);
			}

			return usL;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 453010, e);
			}
			return usL;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * 按照日期查询用户逐日统计记录个数
	 * 
	 * @param month
	 *          月
	 * @param day
	 *          日
	 * @return 用户逐日统计记录个数
	 */
	private int getUserStatTotal(int month, int day) {
		// Applies the same month and day filters as findUserStatList(int, int, int, int) but
		// without paging, so it gives the total behind those pages.
		int total = 0;
		String sql = "select count(*) as c from " + StatisticsDB.TABLE_NAME_USERSTAT + " where 1=1 ";
		if (month != 0) {
			sql += " and f_month=" + month;
		}
		if (day != 0) {
			sql += " and f_day=" + day;
		}

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				total = rs.getInt("c");
			}

			return total;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 453021, e);
			}

			return total;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}
	/**
	 * Chooses a grouping from the arguments. Year and month give one row per day, year alone gives
	 * one row per month, and no year leaves groupBy empty, so the full method returns a single
	 * total row. A page size of 32 leaves room for every day of a month, at most 31 groups.
	 */
	public List sumUserStat(int year, int month, String domain, String username)
	{
		String groupby = "";
		if (year != 0)
		{
			if (month != 0)
				groupby="day";//按天
			else
				groupby= "month";//按月
		}
		return sumUserStat(null, null, year, month, domain, username, false, groupby, null, 0, 32);
	}
	// 获取日志的开始日期和结束日期之间的每天的union查询
	public static String getUnionTableName(String start_date,String end_date){
		StringBuffer sb=new StringBuffer();
		SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Reformats both dates as yyyy-MM-dd. If either parse throws, the exception is
			// swallowed and the strings go on to DateUtil.getEveryday as they stand; in that case
			// the start date may already have been rewritten.
			start_date= format.format(Date.parse(start_date));
			end_date=format.format(Date.parse(end_date));
		} catch (Exception e) {
			
		}
		
		List<String> list= DateUtil.getEveryday(start_date, end_date);
		if(list!=null&&list.size()>0){
			for(int i=0;i<list.size();i++){
				String result=list.get(i);
				String tableName=StatisticsDB.checkAndCreateMsgDetail(Util.getDateFromString(result));
				// A day whose table name is empty is skipped. Only the last list element omits the
				// trailing " union all ".
				if(!"".equals(tableName)){
					if((i+1)==list.size()){
						sb.append("select * from "+tableName);
					}else{
						sb.append("select * from "+tableName+" union all ");
					}
				}
			}
		}
		// Returns an empty string when DateUtil.getEveryday yields null or no days.
		return sb.toString();
		
	}
	/**
	 * Runs getUnionTableName on a fixed range and discards the result.
	 */
	public static void main(String[] args) {
		getUnionTableName("2013-6-28", "2013-07-17");
		
	}
	/**
	 * 取得邮件统计
	 * 
	 * @param bDate
	 *          起始日期
	 * @param eDate
	 *          终止日期
	 * @param year
	 *          年
	 * @param month
	 *          月
	 * @param domain
	 *          域名
	 * @param username
	 *          用户名
	 * @param isFuzzy
	 *          是否模糊查询
	 * @param groupBy
	 *          分组方式
	 * @return 邮件统计记录总数
	 */
	public int getSumUserStatTotal(Date bDate, Date eDate, int year, int month, String domain,
			String username, boolean isFuzzy, String groupBy) {
		// Counts the rows that the grouped query of sumUserStat would return for the same filters,
		// without ORDER BY or paging. The WHERE filters use f_year, f_month and f_day here, while
		// sumUserStat filters by f_logtime.
		int total = 0;
		String selectSql = "select"
				+ " sum(f_send) as f_send,sum(f_rcpt) as f_rcpt,sum(f_spam) as f_spam" 
				+ ",sum(f_virus) as f_virus,sum(f_fail) as f_fail"
				+ ",";
		String whereSql = " where 1=1 ";
		String groupBySql = " group by ";
		// Drops groups whose five summed counters are all zero. The HAVING clause refers to the
		// sum aliases, not the raw columns.
		String havingSql = " having !(f_send=0 and f_rcpt=0 and f_virus=0 and "
				+ "f_fail=0 and f_spam=0) ";
		List<String> whereParams = new ArrayList<>();
		List<String> havingParams = new ArrayList<>();
		if (bDate != null) {
			
			// The deprecated Date getters return the year minus 1900 and a zero-based month, so
			// both are corrected before the yyyymmdd integer is built. For example, month 3 and
			// day 7 add 307, so the comparison orders rows by year, then month, then day.
			int iYear = bDate.getYear() + 1900;
			int iMonth = bDate.getMonth() + 1;
			int iDay = bDate.getDate();
			// 按年月日组合比较,跨月跨年时也能正确过滤
			whereSql = whereSql +" and (f_year*10000+f_month*100+f_day>="+(iYear*10000+iMonth*100+iDay)+")" ;
		}
		if (eDate != null) {
			int iYear = eDate.getYear() + 1900;
			int iMonth = eDate.getMonth() + 1;
			int iDay = eDate.getDate();
			whereSql = whereSql +" and (f_year*10000+f_month*100+f_day<="+(iYear*10000+iMonth*100+iDay)+")" ;
		}
		// Year and month are ints, so they are joined into the SQL text directly, and 0 means no
		// filter.
		if (year != 0) {
			whereSql = whereSql + " and f_year=" + year + " ";
		}
		if (month != 0) {
			whereSql = whereSql + " and f_month=" + month + " ";
		}
		// The domain filter moves to HAVING only when groupBy is exactly "domian". Any other
		// value, including "domain", filters in WHERE, and the value is always bound as a
		// parameter.
		if (!StringUtils.isEmpty(domain)) {
			if ("domian".equals(groupBy)) {
				havingSql = havingSql + " and  f_domain=?";
				havingParams.add(domain);
			} else {
				whereSql = whereSql + " and  f_domain=?";
				whereParams.add(domain);
			}
		}
		// When grouping by username, the username filter goes into HAVING against the selected
		// alias; otherwise it goes into WHERE. In fuzzy mode the value is wrapped in % for a
		// substring match.
		if (!StringUtils.isEmpty(username)) {
			if ("username".equals(groupBy)) {
				if (isFuzzy){
					havingSql = havingSql + " and  f_username like ?";
					havingParams.add("%" + username + "%");
				}else{
					havingSql = havingSql + " and  f_username=?";
					havingParams.add(username);
				}
			} else {
				if (isFuzzy){
					whereSql = whereSql + " and  f_username like ?";
					whereParams.add("%" + username + "%");
				}else{
					whereSql = whereSql + " and  f_username=?";
					whereParams.add(username);
				}
			}
		}
		// Each grouping adds its key column to both the select list and the group-by list with a
		// trailing comma. The comma is trimmed below.
		if ("domain".equals(groupBy)) {
			selectSql = selectSql + "f_domain as f_domain,";
			groupBySql = groupBySql + " f_domain,";
		} else if ("username".equals(groupBy)) {
			selectSql = selectSql + "f_domain as f_domain" + ",f_username as f_username,";
			groupBySql = groupBySql + " f_domain,f_username,";
		} else if ("month".equals(groupBy)) {
			selectSql = selectSql + "f_month as f_month,";
			groupBySql = groupBySql + " f_month,";
		} else if ("day".equals(groupBy)) {
			selectSql = selectSql + "f_day as f_day,";
			groupBySql = groupBySql + " f_day,";
		} else {
			// An empty or unknown groupBy drops GROUP BY entirely, so the filtered rows are summed
			// into a single row.
			groupBySql = " ";
		}
		if (havingSql.trim().endsWith("1=1")) {
			havingSql = " ";
		}
		// With no grouping, the select list still ends with the comma after sum(f_fail) as f_fail.
		// Removing it keeps the SQL valid.
		if (selectSql.trim().endsWith(",")) {
			selectSql = selectSql.substring(0, selectSql.length() - 1);
		}
		if (groupBySql.trim().endsWith(",")) {
			groupBySql = groupBySql.substring(0, groupBySql.length() - 1);
		}
		String sql = selectSql + " from "
				+ StatisticsDB.TABLE_NAME_USERSTAT + whereSql + groupBySql + havingSql;
		// Wrapping the grouped query in a derived table makes count(*) count groups, not user-stat
		// rows.
		String countSql = "select count(*) as c from (" + sql + ") as tmep";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(countSql);
			// WHERE parameters are bound before HAVING parameters because WHERE comes first in the
			// SQL text. Changing the order in which they are added would shift the bindings.
			int index = 1;
			for (String param : whereParams) {
				ps.setString(index++, param);
			}
			for (String param : havingParams) {
				ps.setString(index++, param);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				total = rs.getInt("c"); 
			}

			return total;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 45311, e);
			}
			return total;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * 取得邮件统计
	 * 
	 * @param bDate
	 * @param eDate
	 * @param year
	 *          年
	 * @param month
	 *          月
	 * @param domain
	 *          域名
	 * @param username
	 *          用户名
	 * @param isFuzzy
	 *          是否模糊查询
	 * @param groupBy
	 *          分组方式
	 * @param orderby
	 *          排序关键字
	 * @param iStartPage
	 *          起始页
	 * @param iPerPage
	 *          每页显示记录数
	 * @return 邮件统计记录列表
	 */
	public List sumUserStat(Date bDate, Date eDate, int year, int month, String domain,
			String username, boolean isFuzzy, String groupBy, String orderby, int iStartPage,
			int iPerPage) {
		// Runs the grouped aggregate over the user-stat table and maps each group to a
		// UserStatLog. Its filter and grouping rules match getSumUserStatTotal, except that dates
		// are compared against f_logtime.
		List usList = new ArrayList();

		String selectSql = "select  sum(f_send) as f_send,sum(f_sendsize) as f_sendsize, "
				+ "sum(f_rcpt) as f_rcpt,sum(f_rcptsize) as f_rcptsize, "
				+ "sum(f_imap_send) as f_imap_send,sum(f_imap_sendsize) as f_imap_sendsize, "
				+ "sum(f_imap_rcpt) as f_imap_rcpt,sum(f_imap_rcptsize) as f_imap_rcptsize, "
				+ "sum(f_pop3) as f_pop3,sum(f_pop3size) as f_pop3size, "
				+ "sum(f_smtp) as f_smtp,sum(f_smtpsize) as f_smtpsize, "
				+ "sum(f_bl) as f_bl,sum(f_blsize) as f_blsize, "
				+ "sum(f_virus) as f_virus,sum(f_virussize) as f_virussize, "
				+ "sum(f_spam) as f_spam,sum(f_spamsize) as f_spamsize, "
				+ "sum(f_fail) as f_fail,sum(f_failsize) as f_failsize,";
		String whereSql = " where 1=1 ";
		String groupBySql = " group by ";
		String havingSql = " having !(f_send=0 and f_rcpt=0 and f_virus=0 and "
				+ "f_fail=0 and f_spam=0) ";
		List<String> whereParams = new ArrayList<>();
		List<String> havingParams = new ArrayList<>();
		if (bDate != null) {
			// setMinutes and setSeconds change the caller's Date object itself, leaving
			// milliseconds unchanged. The start bound is inclusive and the end bound is exclusive.
			bDate.setMinutes(0);
			bDate.setSeconds(0);
			whereSql = whereSql + " and f_logtime>=" + bDate.getTime() + " ";
		}
		if (eDate != null) {
			eDate.setMinutes(0);
			eDate.setSeconds(0);
			whereSql = whereSql + " and f_logtime<" + eDate.getTime() + " ";
		}
		if (year != 0) {
			whereSql = whereSql + " and f_year=" + year + " ";
		}
		if (month != 0) {
			whereSql = whereSql + " and f_month=" + month + " ";
		}
		if (!StringUtils.isEmpty(domain)) {
			if ("domian".equals(groupBy)) {
				havingSql = havingSql + " and  f_domain=?";
				havingParams.add(domain);
			} else {
				whereSql = whereSql + " and  f_domain=?";
				whereParams.add(domain);
			}
		}
		if (!StringUtils.isEmpty(username)) {
			if ("username".equals(groupBy)) {
				if (isFuzzy){
					havingSql = havingSql + " and  f_username like ?";
					havingParams.add("%" + username + "%");
				}else{
					havingSql = havingSql + " and  f_username=?";
					havingParams.add(username);
				}
			} else {
				if (isFuzzy){
					whereSql = whereSql + " and  f_username like ?";
					whereParams.add("%" + username + "%");
				}else{
					whereSql = whereSql + " and  f_username=?";
					whereParams.add(username);
				}
			}
		}

		if ("domain".equals(groupBy)) {
			selectSql = selectSql + "f_domain as f_domain,";
			groupBySql = groupBySql + " f_domain,";
		} else if ("username".equals(groupBy)) {
			selectSql = selectSql + "f_domain as f_domain" + ",f_username as f_username,";
			groupBySql = groupBySql + " f_domain,f_username,";
		} else if ("month".equals(groupBy)) {
			selectSql = selectSql + "f_month as f_month,";
			groupBySql = groupBySql + " f_month,";
		} else if ("day".equals(groupBy)) {
			selectSql = selectSql + "f_day as f_day,";
			groupBySql = groupBySql + " f_day,";
		} else {
			groupBySql = " ";
		}

		if (havingSql.trim().endsWith("1=1")) {
			havingSql = " ";
		}

		if (selectSql.trim().endsWith(",")) {
			selectSql = selectSql.substring(0, selectSql.length() - 1);
		}
		if (groupBySql.trim().endsWith(",")) {
			groupBySql = groupBySql.substring(0, groupBySql.length() - 1);
		}

		String sql = selectSql + " from "
				+ StatisticsDB.TABLE_NAME_USERSTAT + whereSql + groupBySql + havingSql;
		// 排序字段只接受列名字符
		if (!StringUtils.isEmpty(orderby) && orderby.matches("\\w+")) {
			// Only word characters are accepted, and the value gets an f_ prefix; for example
			// "send" becomes "order by f_send desc". Any other value leaves the result unsorted.
			sql = sql + " order by f_" + orderby + " desc";
		}
		// A page size of -1 or less returns every group with no paging text.
		if(iPerPage>-1){
			sql = sql + JdbcUtil.getPagingSql(iStartPage, iPerPage);
		}
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			int index = 1;
			for (String param : whereParams) {
				ps.setString(index++, param);
			}
			for (String param : havingParams) {
				ps.setString(index++, param);
			}
			rs = ps.executeQuery();
			UserStatLog us = null;
			while (rs.next()) {
				us = new UserStatLog();

				us.send = rs.getInt("f_send");
				us.sendsize = rs.getInt("f_sendsize");
				us.rcpt = rs.getInt("f_rcpt");
				us.rcptsize = rs.getInt("f_rcptsize");
				us.imapsend = rs.getInt("f_imap_send");
				us.imapsendsize = rs.getInt("f_imap_sendsize");
				us.imaprcpt = rs.getInt("f_imap_rcpt");
				us.imaprcptsize = rs.getInt("f_imap_rcptsize");
				us.pop3 = rs.getInt("f_pop3");
				us.pop3size = rs.getInt("f_pop3size");
				us.smtp = rs.getInt("f_smtp");
				us.smtpsize = rs.getInt("f_smtpsize");
				us.bl = rs.getInt("f_bl");
				us.blsize = rs.getInt("f_blsize");
				us.virus = rs.getInt("f_virus");
				us.virussize = rs.getInt("f_virussize");
				us.spam = rs.getInt("f_spam");
				us.spamsize = rs.getInt("f_spamsize");
				us.fail = rs.getInt("f_fail");
				us.failsize = rs.getInt("f_failsize");
				// f_year, f_month, f_day, f_domain and f_username exist only for certain
				// groupings. A missing column throws, the throw is caught, and the field keeps its
				// default.
				try {
					us.year = rs.getInt("f_year");
				} catch (Exception e) {
				}
				try {
					us.month = rs.getInt("f_month");
				} catch (Exception e) {
				}
				try {
					us.day = rs.getInt("f_day");
				} catch (Exception e) {
				}
				try {
					us.domain = rs.getString("f_domain");
				} catch (Exception e) {
				}
				try {
					us.username = rs.getString("f_username");
				} catch (Exception e) {
				}
				usList.add(us);
			}

			return usList;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 45312, e);
			}
			return usList;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * 分类别统计用户信息.
	 * 
	 * @param md
	 *          日志明细
	 * @param ht_userstat
	 *          用户信息Hashtable
	 */
	private void sumMsgdetail(MsgDetailLog md, Hashtable ht_userstat) {
		// Adds one detail record to the per-user totals in ht_userstat, keyed by
		// md.getStatisticsEmail(). It increments the counter and adds the size for the record's
		// type. A type that matches none of the listed constants changes no counter, but the entry
		// is still stored.
		UserStatLog ul = null;
		String email = null;

		if (md == null || ht_userstat == null)
			return;

		email = md.getStatisticsEmail();
		Object temp = ht_userstat.get(email);
		if (temp != null) {
			ul = (UserStatLog) temp;
		} else {
			ul = new UserStatLog();
			// A new entry takes its username and domain from Util.getUsernameDomain. If that
			// returns null, both stay unset.
			String[] strsUsernameDomain = Util.getUsernameDomain(email);
			if (strsUsernameDomain != null) {
				ul.username = strsUsernameDomain[0];
				ul.domain = strsUsernameDomain[1];
			}
		}
		if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_BL) {
			ul.bl++;
			ul.blsize += md.msgsize;
		} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_FAIL) {
			ul.fail++;
			ul.failsize += md.msgsize;
		} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_IMAP_RCPT) {
			ul.imaprcpt++;
			ul.imaprcptsize += md.msgsize;
		} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_IMAP_SENT) {
			ul.imapsend++;
			ul.imapsendsize += md.msgsize;
		} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_POP3) {
			ul.pop3++;
			ul.pop3size += md.msgsize;
		} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_RCPT) {
			ul.rcpt++;
			ul.rcptsize += md.msgsize;
		} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_SEND) {
			ul.send++;
			ul.sendsize += md.msgsize;
		} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_SMTP) {
			ul.smtp++;
			ul.smtpsize += md.msgsize;
		} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_SPAM) {
			ul.spam++;
			ul.spamsize += md.msgsize;
		} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_VIRUS) {
			ul.virus++;
			ul.virussize += md.msgsize;
		}
		// A logtime of 0 leaves year, month and day as they were. Otherwise the value is read as
		// milliseconds, with the same 1900 and zero-based month corrections as elsewhere.
		if (md.logtime != 0) {
			Date date = new Date(md.logtime);

			ul.year = date.getYear() + 1900;
			ul.month = date.getMonth() + 1;
			ul.day = date.getDate();
		}
		ht_userstat.put(email, ul);
	}

	/**
	 * 根据日期删除用户信息
	 * 
	 * @param date
	 *          日期
	 */
	public void delUserStatByDay(Date date) {
		// A null date means today. Every user-stat row with the matching year, month and day is
		// deleted in one committed statement.
		if (date == null) {
			date = new Date();
		}
		int year = date.getYear() + 1900;
		int month = date.getMonth() + 1;
		int day = date.getDate();

		String sql = "delete from " + StatisticsDB.TABLE_NAME_USERSTAT
				+ " where f_year=" + year + " and f_month=" + month + " and f_day="
				+ day;

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			conn = StatisticsDB.getConnection();
			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql);
			ps.execute();
			conn.commit();

			return;
		} catch (Exception e) {
			if (m_log != null) {
				m_log.log("0", 2, 45313, e);
			}
			return;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * 逐日统计:统计前一天的所有记录
	 */
	public void sumYesterday() {
		// Date.setDate is lenient, so on the first of a month the day becomes 0 and rolls back to
		// the last day of the previous month. The time of day is kept.
		Date date = new Date();
		date.setDate(date.getDate() - 1);
		sumByDay(date);
	}

	/**
	 * 逐日统计
	 * 
	 * @param date
	 *          统计的日期,默认为今天
	 */
	public void sumByDay(Date date) {
		// Rebuilds one day's user-stat rows from that day's detail table. The order matters:
		// deleting first means running the same day twice replaces its rows instead of duplicating
		// them.
		long bTime = System.currentTimeMillis();
		// 未指定日期时取今天
		if (date == null) {
			date = new Date();
		}
		m_log.log("0", 2, 45314, "statistic:sumByDay " + date + " start.");

		// 删除原有统计结果
		delUserStatByDay(date);
		m_log.log("0", 2, 45315, "statistic:delete from f_user_daysum end.");

		int year = date.getYear() + 1900;
		int month = date.getMonth() + 1;
		int day = date.getDate();

		// 统计msgdetail
		UserStatLog ul = null;
		Hashtable ht_userstat = new Hashtable();

		long bTime2 = System.currentTimeMillis();
		m_log.log("0", 2, 45316, "statistic:sum msgdetail start.");
		// Loads every (domain, username, type) group of the day, with its count and summed size.
		List usList = sumMsgDetail(date); // 统计全天度量值
		if (usList != null) {
			for (int j = 0; j < usList.size(); j++) {
				MsgDetailLog md = (MsgDetailLog) usList.get(j);

				// The key is username@domain, so a user's sender-side and recipient-side groups
				// merge into one record. Every new record gets the roll-up day's year, month, day
				// and Date.
				Object temp = ht_userstat.get(md.username + "@" + md.domain);
				if (temp != null) {
					ul = (UserStatLog) temp;
				} else {
					ul = new UserStatLog();
					ul.username = md.username;
					ul.domain = md.domain;
					ul.year = year;
					ul.month = month;
					ul.day = day;
					ul.logtime = date;
					ht_userstat.put(md.username + "@" + md.domain, ul);
				}
				// The values are assigned, not added. This works because sumMsgDetail returns each
				// (domain, username, type) at most once: each branch groups by all three, and the
				// type sets of the two branches do not overlap.
				if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_BL) {
					ul.bl = md.num;
					ul.blsize = md.msgsize;
				} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_FAIL) {
					ul.fail = md.num;
					ul.failsize = md.msgsize;
				} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_IMAP_RCPT) {
					ul.imaprcpt = md.num;
					ul.imaprcptsize = md.msgsize;
				} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_IMAP_SENT) {
					ul.imapsend = md.num;
					ul.imapsendsize = md.msgsize;
				} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_POP3) {
					ul.pop3 = md.num;
					ul.pop3size = md.msgsize;
				} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_RCPT) {
					ul.rcpt = md.num;
					ul.rcptsize = md.msgsize;
				} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_SEND) {
					ul.send = md.num;
					ul.sendsize = md.msgsize;
				} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_SMTP) {
					ul.smtp = md.num;
					ul.smtpsize = md.msgsize;
				} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_SPAM) {
					ul.spam = md.num;
					ul.spamsize = md.msgsize;
				} else if (md.type == MsgDetailLog.MSGDETAILLOG_TYPE_VIRUS) {
					ul.virus = md.num;
					ul.virussize = md.msgsize;
				}
			}
		}
		List sumUsList = new ArrayList();
		// Hashtable iteration order is unspecified, so the insert order of the rows is not fixed.
		Iterator ite = ht_userstat.keySet().iterator();
		while (ite.hasNext()) {
			sumUsList.add(ht_userstat.get(ite.next()));
		}
		long eTime2 = System.currentTimeMillis();
		m_log.log("0", 2, 45317, "statistic:sum msgdetail end, number of records is :"
				+ sumUsList.size() + ",time is " + (eTime2 - bTime2) + "ms");

		m_log.log("0", 2, 45318, "statistic:add f_user_daysum start.");
		long bTime3 = System.currentTimeMillis();
		// An empty day inserts nothing, but the earlier delete has still cleared that day.
		if (sumUsList.size() > 0) {
			addUserStatList(sumUsList);
		}
		long eTime3 = System.currentTimeMillis();
		m_log.log("0", 2, 45319, "statistic:add f_user_daysum end,number of records is :"
				+ sumUsList.size() + ",time is " + (eTime3 - bTime3) + "ms");

		long eTime = System.currentTimeMillis();
		m_log.log("0", 2, 45320, "statistic:sumByDay finish,time is " + (eTime - bTime) + "ms");
	}

	/**
	 * 按照日期查询用户逐日统计列表
	 * 
	 * @param month
	 *          月
	 * @param day
	 *          日
	 * @param domain
	 *          域名
	 * @param username
	 *          用户名
	 * @param fuzzy
	 *          是否模糊查询
	 * @param iStartPage
	 *          开始页
	 * @param iPerPage
	 *          每页多少条记录
	 * @return 用户逐日统计列表
	 */
	public List findUserStatList(int month, int day, String domain,
			String username, boolean fuzzy, int iStartPage, int iPerPage) {
		// Same result mapping as the other findUserStatList overload, plus optional domain and
		// username filters bound as parameters. A month or day of 0 drops that filter.
		List usList = new ArrayList();
		String tableName = "";
		Date date = new Date();
		if (month > 0) {
			date.setMonth(month - 1);
		}
		List<String> params = new ArrayList<>();
		String sql = "select * from " + StatisticsDB.TABLE_NAME_USERSTAT + " where 1=1 ";
		if (day != 0) {
			sql += " and f_day=" + day;
		}
		if (month != 0) {
			sql += " and f_month=" + month;
		}
		if (!StringUtils.isEmpty(domain)) {
			sql += " and f_domain=?";
			params.add(domain);
		}
		if (!StringUtils.isEmpty(username)) {
			if (fuzzy) {
				sql += " and f_username like ?";
				// Fuzzy mode trims the username and matches it as a substring. Exact mode compares
				// the value as given, without trimming.
				params.add("%" + username.trim() + "%");
			} else {
				sql += " and f_username = ?";
				params.add(username);
			}
		}
		sql += JdbcUtil.getPagingSql(iStartPage, iPerPage);

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			// Parameters are bound in the order they were added, which is the order their markers
			// appear in the SQL: domain first, then username.
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			rs = ps.executeQuery();
			UserStatLog us = null;
			while (rs.next()) {
				us = new UserStatLog();
				us.id = rs.getString("f_id");
				us.username = rs.getString("f_username");
				us.domain = rs.getString("f_domain");
				us.logtime = new Date(rs.getLong("f_logtime"));
				us.send = rs.getInt("f_send");
				us.sendsize = rs.getInt("f_sendsize");
				us.rcpt = rs.getInt("f_rcpt");
				us.rcptsize = rs.getInt("f_rcptsize");
				us.imapsend = rs.getInt("f_imap_send");
				us.imapsendsize = rs.getInt("f_imap_sendsize");
				us.imaprcpt = rs.getInt("f_imap_rcpt");
				us.imaprcptsize = rs.getInt("f_imap_rcptsize");
				us.pop3 = rs.getInt("f_pop3");
				us.pop3size = rs.getInt("f_pop3size");
				us.smtp = rs.getInt("f_smtp");
				us.smtpsize = rs.getInt("f_smtpsize");
				us.bl = rs.getInt("f_bl");
				us.blsize = rs.getInt("f_blsize");
				us.virus = rs.getInt("f_virus");
				us.virussize = rs.getInt("f_virussize");
				us.spam = rs.getInt("f_spam");
				us.spamsize = rs.getInt("f_spamsize");
				us.fail = rs.getInt("f_fail");
				us.failsize = rs.getInt("f_failsize");
				us.year = rs.getInt("f_year");
				us.month = rs.getInt("f_month");
				us.day = rs.getInt("f_day");
				usList.add(us);
			}
			return usList;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 45321, e);
			}
			return usList;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * 按照日期查询用户逐日统计记录个数
	 * 
	 * @param month
	 * @param day
	 * @param domain
	 * @param username
	 */
	public int getUserStatTotal(int month, int day, String domain, String username) {

		Date date = new Date();
		if (month > 0) {
			date.setMonth(month - 1);
		}
		int total = 0;
		List<String> params = new ArrayList<>();
		// Uses the same month and day filters as findUserStatList, but the username is always
		// matched as a substring without trimming, which corresponds to that method's fuzzy mode.
		String sql = "select count(*) c from "
				+ StatisticsDB.TABLE_NAME_USERSTAT + " where 1=1 ";
		if (day != 0) {
			sql += " and f_day=" + day;
		}
		if (month != 0) {
			sql += " and f_month=" + month;
		}
		if (domain != null && !"".equals(domain)) {
			sql += " and f_domain=?";
			params.add(domain);
		}
		if (username != null && !"".equals(username)) {
			sql += " and f_username like ?";
			params.add("%" + username + "%");
		}

		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setString(i + 1, params.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				total = rs.getInt("c");
			}

			return total;
		} catch (SQLException e) {
			if (m_log != null) {
				m_log.log("0", 2, 45322, e);
			}
			return total;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

	/**
	 * Returns the most recent f_logtime in the table. Returns 0 when
	 * the table is empty or the query fails.
	 */
	public static long getLastSumTime() {
		long modifyTime = 0;
		// Sorting by f_logtime descending with limit 1 picks the largest value. That value comes
		// from addUserStatList, which stores the roll-up day's Date, or from updateUserStatList,
		// which stores the time of the update call.
		String sql = "select f_logtime as c  from "
				+ StatisticsDB.TABLE_NAME_USERSTAT + " order by f_logtime desc limit 1 ";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				modifyTime = rs.getLong("c");
			}

			return modifyTime;
		} catch (SQLException e) {
			// The method is static and can run before getInstance, so it checks the logger for
			// null before logging.
			if (m_log != null) {
				m_log.log("0", 2, 45323, e);
			}
			return modifyTime;
		} finally {
			StatisticsDB.close(rs, ps, conn);
		}
	}

}
