/*
 * Both public methods build one shared where clause with its bound parameters in order. They then
 * pass a count query and a data query to query, which runs both on one StatisticsDB connection,
 * adds paging to the data query, and turns each row into a String[] chosen by iKind. A failed
 * query is logged and still returns the paging fields, built from whatever was read.
 */
package dorvetix.status;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import dorvetix.util.JdbcUtil;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;

/**
 * Webmail login statistics of the admin pages, read from the tables LogStats fills:
 * webmail_login_log (logins per user and day) and webmail_login_log_detail (one row per login).
 * Both take a date range ("yyyy-MM-dd"; the end day is included), part of an account, and the
 * page (sStartPos, from 1) of sPerPage rows. A domain admin sees only their own domain. The
 * result holds "values" (Vector of String[]), "total", "totalpage", "startpos", "prvstartpos"
 * and "hasnext" ("1" when a later page exists).
 */
public class Statistics
{
	/** Logins per user (sStatType "byuser", the default) or per domain ("bydomain"). */
	public static Hashtable getWebmailLoginUserStatus(MailSession ms, String sStatType, String sUserAccount, String sStartDate,
			String sEndDate, String sStartPos, String sPerPage, String sPage)
	{
		// Any value other than "bydomain" groups by user.
		boolean bDomain = "bydomain".equals(sStatType);
		List params = new ArrayList();
		String where = where(ms, sUserAccount, sStartDate, sEndDate, params);
		String cols = bDomain ? "domain" : "username,domain";
		// The count wraps the grouped query, so the total counts groups rather than login rows.
		String sqlCount = "select count(*) as c from (select " + cols + " from webmail_login_log" + where + " group by " + cols + ") temp";
		String sql = "select " + cols + ",sum(login_number) as n from webmail_login_log" + where + " group by " + cols
				+ " order by n desc, " + cols;
		// iKind 1 gives [domain, n], 2 gives [user@domain, n], and 3 gives [user@domain, local
		// time].
		return query(sqlCount, sql, params, sStartPos, sPerPage, bDomain ? 1 : 2);
	}

	/** Each login (account and time), newest first. */
	public static Hashtable getWebmailLoginUser(MailSession ms, String sUserAccount, String sStartDate, String sEndDate,
			String sStartPos, String sPerPage, String sPage)
	{
		List params = new ArrayList();
		String where = where(ms, sUserAccount, sStartDate, sEndDate, params);
		String sqlCount = "select count(*) as c from webmail_login_log_detail" + where;
		String sql = "select username,domain,logintime from webmail_login_log_detail" + where + " order by logintime desc";
		return query(sqlCount, sql, params, sStartPos, sPerPage, 3);
	}

	private static String where(MailSession ms, String sUserAccount, String sStartDate, String sEndDate, List params)
	{
		// "1=1" lets every filter be appended with " and", whichever of them apply.
		StringBuffer sb = new StringBuffer(" where 1=1");
		Date dStart = sStartDate == null ? null : Util.getDateFromString(sStartDate.trim());
		Date dEnd = sEndDate == null ? null : Util.getDateFromString(sEndDate.trim());
		if (dStart != null)
		{
			sb.append(" and logintime>=?");
			// The start date is cut to local midnight, and the end becomes midnight of the next
			// day, exclusive. So "2024-03-01" to "2024-03-31" covers every login before April 1,
			// 00:00, and the Date constructor rolls month ends over.
			params.add(new Long(new Date(dStart.getYear(), dStart.getMonth(), dStart.getDate()).getTime()));
		}
		if (dEnd != null)
		{
			sb.append(" and logintime<?");
			params.add(new Long(new Date(dEnd.getYear(), dEnd.getMonth(), dEnd.getDate() + 1).getTime()));
		}
		if (sUserAccount != null && !sUserAccount.trim().equals(""))
		{
			String s = sUserAccount.trim().toLowerCase();
			// Without '@', the text matches any part of the username; "ann@ex" gives username like
			// %ann% and domain like %ex%.
			int iAt = s.indexOf('@');
			if (iAt == -1)
			{
				sb.append(" and username like ?");
				params.add("%" + s + "%");
			}
			else
			{
				sb.append(" and username like ? and domain like ?");
				params.add("%" + s.substring(0, iAt) + "%");
				params.add("%" + s.substring(iAt + 1) + "%");
			}
		}
		// Non-system admins are limited to their own domain. Parameters are added in placeholder
		// order, which bind depends on.
		if (ms != null && ms.userinfo != null && ms.userinfo.account != null
				&& !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM))
		{
			sb.append(" and domain=?");
			params.add(ms.userinfo.domain);
		}
		return sb.toString();
	}

	private static Hashtable query(String sqlCount, String sql, List params, String sStartPos, String sPerPage, int iKind)
	{
		int iPerPage = Util.getInt4String(sPerPage);
		if (iPerPage <= 0)
			iPerPage = 50;
		// sStartPos is a page number from 1, not a row offset; getPagingSql receives it
		// zero-based.
		int iPage = Util.getInt4String(sStartPos);
		if (iPage < 1)
			iPage = 1;
		Hashtable hs = new Hashtable();
		Vector vValues = new Vector();
		int iTotal = 0;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sqlCount);
			bind(ps, params);
			rs = ps.executeQuery();
			if (rs.next())
				iTotal = rs.getInt("c");
			// The count statement is closed before ps is reused, so finally only has to close the
			// data query.
			rs.close();
			ps.close();
			ps = conn.prepareStatement(sql + JdbcUtil.getPagingSql(iPage - 1, iPerPage));
			bind(ps, params);
			rs = ps.executeQuery();
			while (rs.next())
			{
				if (iKind == 1)
					vValues.add(new String[] { rs.getString("domain"), String.valueOf(rs.getLong("n")) });
				else if (iKind == 2)
					vValues.add(new String[] { rs.getString("username") + "@" + rs.getString("domain"), String.valueOf(rs.getLong("n")) });
				else
					vValues.add(new String[] { rs.getString("username") + "@" + rs.getString("domain"),
							Util.toLocalDate(new Date(rs.getLong("logintime"))) });
			}
		}
		catch (Exception e)
		{
			if (MailMain.s_log != null)
				MailMain.s_log.log("0", 1, 45330, e);
		}
		finally
		{
			StatisticsDB.close(rs, ps, conn);
		}
		// Ceiling division: 101 rows at 50 per page gives 3 pages, and hasnext is "1" on page 2
		// and "0" on page 3.
		int iTotalPage = (iTotal + iPerPage - 1) / iPerPage;
		hs.put("values", vValues);
		hs.put("total", String.valueOf(iTotal));
		hs.put("totalpage", String.valueOf(iTotalPage));
		hs.put("startpos", String.valueOf(iPage));
		hs.put("prvstartpos", String.valueOf(iPage > 1 ? iPage - 1 : 1));
		hs.put("hasnext", iPage < iTotalPage ? "1" : "0");
		return hs;
	}

	/**
	 * A Long is bound as long and everything else as String, so params may hold only Long and
	 * String values.
	 */
	private static void bind(PreparedStatement ps, List params) throws Exception
	{
		for (int i = 0; i < params.size(); i++)
		{
			Object o = params.get(i);
			if (o instanceof Long)
				ps.setLong(i + 1, ((Long) o).longValue());
			else
				ps.setString(i + 1, (String) o);
		}
	}
}
