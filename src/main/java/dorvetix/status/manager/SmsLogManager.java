/*
 * Records one row per SMS sent in the statistics database and reads counts of those rows back,
 * grouped and filtered for paged display. The two read methods share their query building:
 * groupColumns picks the GROUP BY columns, and where builds the filter text while filling a
 * parameter list in placeholder order, which bind then applies to the prepared statement.
 * getSumSmsLogCount gives the number of groups, so a caller can size the pages it then fetches
 * with sumSmsLog. Every method opens its own connection, logs any exception with its own code and
 * returns a default instead of throwing.
 */
package dorvetix.status.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import dorvetix.status.SMSLog;
import dorvetix.status.StatisticsDB;
import dorvetix.util.JdbcUtil;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * The SMS log of the statistics database (table t_sms_log): one row per SMS sent, and the
 * counts of the statistics page grouped by sender ("tfrom"), mobile ("mobile"), year, month or
 * day (the default), filtered by parts of the sender and mobile and by year, month and day
 * (0 means any).
 */
public class SmsLogManager
{
	/**
	 * The one shared instance; the class holds no state of its own, so callers can use it from any
	 * thread.
	 */
	private static SmsLogManager	m_instance	= new SmsLogManager();

	public static SmsLogManager getInstance()
	{
		return m_instance;
	}

	public void addSmsLog(SMSLog sl)
	{
		Connection conn = null;
		PreparedStatement ps = null;
		try
		{
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement("insert into t_sms_log (f_id,f_smsid,f_tfrom,f_mobile,f_logtime,f_year,f_month,f_day) values(?,?,?,?,?,?,?,?)");
			// The new id is stored back into the caller's SMSLog, so after the call sl.id holds
			// the key of the inserted row.
			sl.id = Util.getSNO();
			ps.setString(1, sl.id);
			ps.setString(2, sl.smsid);
			ps.setString(3, sl.tfrom);
			ps.setString(4, sl.mobile);
			// A missing log time is stored as the current time in epoch milliseconds; year, month
			// and day are stored as given and are not derived from it.
			ps.setLong(5, sl.logTime == null ? System.currentTimeMillis() : sl.logTime.getTime());
			ps.setInt(6, sl.year);
			ps.setInt(7, sl.month);
			ps.setInt(8, sl.day);
			ps.execute();
		}
		catch (Exception e)
		{
			// Failures are only logged, never rethrown, so the caller cannot tell whether the row
			// was inserted.
			if (MailMain.s_log != null)
				MailMain.s_log.log("0", 1, 45320, e);
		}
		finally
		{
			StatisticsDB.close(null, ps, conn);
		}
	}

	/**
	 * Returns fixed column names only, so the result can go straight into the SQL text; month and
	 * day groupings include the larger units so that, for example, month 5 of different years
	 * stays separate.
	 */
	private static String groupColumns(String groupBy)
	{
		if ("tfrom".equals(groupBy))
			return "f_tfrom";
		if ("mobile".equals(groupBy))
			return "f_mobile";
		if ("year".equals(groupBy))
			return "f_year";
		if ("month".equals(groupBy))
			return "f_year,f_month";
		// Any other value, null included, groups by day.
		return "f_year,f_month,f_day";
	}

	/**
	 * Builds the WHERE text and appends one value to params for each placeholder, in the same
	 * order. Example: mobile " 138 ", tfrom null, year 0, month 5, day 0 gives " where 1=1 and
	 * f_mobile like ? and f_month=?" with params ["%138%", 5].
	 */
	private static String where(String mobile, String tfrom, int year, int month, int day, List params)
	{
		// The always-true first condition lets every filter start with " and " whether or not an
		// earlier one was added.
		StringBuffer sb = new StringBuffer(" where 1=1");
		if (mobile != null && !mobile.trim().equals(""))
		{
			sb.append(" and f_mobile like ?");
			params.add("%" + mobile.trim() + "%");
		}
		if (tfrom != null && !tfrom.trim().equals(""))
		{
			sb.append(" and f_tfrom like ?");
			params.add("%" + tfrom.trim() + "%");
		}
		if (year != 0)
		{
			sb.append(" and f_year=?");
			params.add(new Integer(year));
		}
		if (month != 0)
		{
			sb.append(" and f_month=?");
			params.add(new Integer(month));
		}
		if (day != 0)
		{
			sb.append(" and f_day=?");
			params.add(new Integer(day));
		}
		return sb.toString();
	}

	/**
	 * Placeholders are numbered from 1, so list index i binds to position i + 1; only Integer and
	 * String values are expected, because anything else is cast to String.
	 */
	private static void bind(PreparedStatement ps, List params) throws Exception
	{
		for (int i = 0; i < params.size(); i++)
		{
			Object o = params.get(i);
			if (o instanceof Integer)
				ps.setInt(i + 1, ((Integer) o).intValue());
			else
				ps.setString(i + 1, (String) o);
		}
	}

	/** The number of groups that sumSmsLog would list. */
	public int getSumSmsLogCount(String groupBy, String mobile, String tfrom, int year, int month, int day)
	{
		// A fresh list per call, filled by where while the SQL is built and read by bind
		// afterwards.
		List params = new ArrayList();
		String cols = groupColumns(groupBy);
		// Counts the rows of the grouped subquery, which gives the number of groups rather than
		// the number of SMS rows; the derived table needs the alias "temp".
		String sql = "select count(*) as c from (select " + cols + " from t_sms_log" + where(mobile, tfrom, year, month, day, params)
				+ " group by " + cols + ") temp";
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			bind(ps, params);
			rs = ps.executeQuery();
			if (rs.next())
				return rs.getInt("c");
		}
		catch (Exception e)
		{
			if (MailMain.s_log != null)
				MailMain.s_log.log("0", 1, 45321, e);
		}
		finally
		{
			StatisticsDB.close(rs, ps, conn);
		}
		// Reached on error or when no row comes back, so 0 also stands for a failed query.
		return 0;
	}

	/** One page (iStartPage from 0) of the SMS counts per group. */
	public List<SMSLog> sumSmsLog(String groupBy, String mobile, String tfrom, int year, int month, int day, int iStartPage,
			int iPerPage)
	{
		List<SMSLog> list = new ArrayList<SMSLog>();
		List params = new ArrayList();
		String cols = groupColumns(groupBy);
		// Rows are ordered by the group columns before the paging clause is appended, so each page
		// is a stable slice of the same order.
		String sql = "select " + cols + ",count(*) as f_num from t_sms_log" + where(mobile, tfrom, year, month, day, params) + " group by "
				+ cols + " order by " + cols + JdbcUtil.getPagingSql(iStartPage, iPerPage);
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			bind(ps, params);
			rs = ps.executeQuery();
			while (rs.next())
			{
				SMSLog sl = new SMSLog();
				// Only the columns of the chosen grouping are read; the other fields of each
				// SMSLog keep their defaults, so day grouping fills year, month and day but leaves
				// tfrom and mobile untouched.
				if (cols.indexOf("f_tfrom") != -1)
					sl.tfrom = rs.getString("f_tfrom");
				if (cols.indexOf("f_mobile") != -1)
					sl.mobile = rs.getString("f_mobile");
				if (cols.indexOf("f_year") != -1)
					sl.year = rs.getInt("f_year");
				if (cols.indexOf("f_month") != -1)
					sl.month = rs.getInt("f_month");
				if (cols.indexOf("f_day") != -1)
					sl.day = rs.getInt("f_day");
				// f_num is the number of SMS rows in the group.
				sl.num = rs.getInt("f_num");
				list.add(sl);
			}
		}
		catch (Exception e)
		{
			if (MailMain.s_log != null)
				MailMain.s_log.log("0", 1, 45322, e);
		}
		finally
		{
			StatisticsDB.close(rs, ps, conn);
		}
		return list;
	}
}
