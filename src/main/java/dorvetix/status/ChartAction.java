/*
 * process and process_Ajax share getChart, and only the way they send the JSON differs. getChart
 * checks login and admin rights; on failure it writes the failure itself and returns null, which
 * the callers take as "already answered". It then picks the period, sums the matching rows of the
 * statistics table into per-kind count and size arrays, and builds the JSON.
 */
package dorvetix.status;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * Data of the mail statistics chart (system admin): the sums LogStats keeps in daysum (per day,
 * "charttype=day", the days of "year"/"month") or monthsum (per month, "charttype=month", the
 * months of "year"). For each kind of mail (send, rcpt, imapsend, imaprcpt, pop3, smtp, bl,
 * virus, spam, fail) one series of counts and one of sizes in bytes, with the x labels. The page
 * draws the chart from this JSON.
 */
public class ChartAction
{
	/**
	 * The position of each name is the mdtype value stored in the tables, so the order must match
	 * the stored mdtype numbers.
	 */
	private static final String[]	NAMES	= { "send", "rcpt", "imapsend", "imaprcpt", "pop3", "smtp", "bl", "virus", "spam", "fail" };

	public static void process(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		JSONObject jo = getChart(request, response);
		if (jo == null)
			return;
		WebUtil.setResponseNocache(response);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(jo.toString());
	}

	public static void process_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		JSONObject jo = getChart(request, response);
		if (jo == null)
			return;
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	private static JSONObject getChart(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return null;
		}
		if (!ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM))
		{
			AjaxUtil.ajaxFail(request, response, "info.noright", null);
			return null;
		}
		Calendar cal = Calendar.getInstance();
		int iYear = Util.getInt4String(request.getParameter("year"));
		int iMonth = Util.getInt4String(request.getParameter("month"));
		// A missing or invalid year or month falls back to the current one; the month must be 1 to
		// 12.
		if (iYear <= 0)
			iYear = cal.get(Calendar.YEAR);
		if (iMonth <= 0 || iMonth > 12)
			iMonth = cal.get(Calendar.MONTH) + 1;
		boolean bMonth = "month".equals(request.getParameter("charttype"));
		int iPoints;
		int iBase;
		String sql;
		if (bMonth)
		{
			iPoints = 12;
			// Periods are stored as numbers, month as yyyyMM: for 2024 the query takes 202400 <
			// month <= 202412.
			iBase = iYear * 100;
			sql = "select month as t,mdtype,i1,i2 from monthsum where month>? and month<=?";
		}
		else
		{
			// The calendar is set to day 1 so getActualMaximum gives that month's length: February
			// 2024 has 29 points, base 20240200, and the range is (20240200, 20240229].
			cal.set(iYear, iMonth - 1, 1);
			iPoints = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			iBase = iYear * 10000 + iMonth * 100;
			sql = "select day as t,mdtype,i1,i2 from daysum where day>? and day<=?";
		}
		long[][] lNum = new long[NAMES.length][iPoints];
		long[][] lSize = new long[NAMES.length][iPoints];
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setInt(1, iBase);
			ps.setInt(2, iBase + iPoints);
			rs = ps.executeQuery();
			while (rs.next())
			{
				// The period key becomes a zero-based index: day 20240215 gives 14. Rows outside
				// the range or with an unknown mdtype are skipped, and rows with the same key are
				// added together.
				int t = rs.getInt("t") - iBase - 1;
				int k = rs.getInt("mdtype");
				if (t < 0 || t >= iPoints || k < 0 || k >= NAMES.length)
					continue;
				lNum[k][t] += rs.getLong("i1");
				lSize[k][t] += rs.getLong("i2");
			}
		}
		catch (Exception e)
		{
			// no statistics yet: the chart is empty
		}
		finally
		{
			StatisticsDB.close(rs, ps, conn);
		}
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray jaLabels = new JSONArray();
			// The labels are the day or month numbers, 1 to iPoints.
			for (int t = 0; t < iPoints; t++)
				jaLabels.put(String.valueOf(t + 1));
			JSONObject joNum = new JSONObject();
			JSONObject joSize = new JSONObject();
			for (int k = 0; k < NAMES.length; k++)
			{
				JSONArray jaNum = new JSONArray();
				JSONArray jaSize = new JSONArray();
				for (int t = 0; t < iPoints; t++)
				{
					jaNum.put(lNum[k][t]);
					jaSize.put(lSize[k][t]);
				}
				joNum.put(NAMES[k], jaNum);
				joSize.put(NAMES[k], jaSize);
			}
			// month is echoed for month charts too, although it does not affect them.
			jo.put("charttype", bMonth ? "month" : "day");
			jo.put("year", iYear);
			jo.put("month", iMonth);
			jo.put("labels", jaLabels);
			jo.put("num", joNum);
			jo.put("size", joSize);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jo;
	}
}
