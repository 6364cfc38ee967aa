/*
 * Serves the admin statistics as Ajax JSON, and each entry point first passes check for a
 * signed-in user with an admin type. mainstats_sfqk_Ajax reads the summed counts and sizes per
 * mail type from the statistics database into fixed arrays, one slot per day or month, and emits
 * one item per slot plus totals. stat_Ajax and getQuery_orglist_Ajax let system, security and
 * audit admins see every domain, while domain and enterprise admins see only their own.
 * addDepartments flattens the department tree into the same list as the enterprises, linked by
 * pid.
 */
package dorvetix.web;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.status.MsgDetailLog;
import dorvetix.status.StatisticsDB;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

/**
 * Statistics pages of the admin:
 * mainstats_sfqk_Ajax (type statscase): the mails sent, received, held as spam or virus and
 * failed per day of "year"/"month" ("bymonth" true: per month of the year), from the sums
 * LogStats keeps (daysum, monthsum);
 * stat_Ajax (type maintstatistics): per domain the allowed and used accounts and space;
 * getQuery_orglist_Ajax (type query_orglist): the enterprises and departments to filter by.
 */
public class StatsAdmin
{
	/**
	 * The base set is the system, security and audit admin codes. bDomainAdmin adds the domain and
	 * enterprise admin codes, so mainstats_sfqk_Ajax is refused to those two roles.
	 */
	private static MailSession check(HttpServletRequest request, HttpServletResponse response, boolean bDomainAdmin) throws IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return null;
		}
		String types = UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_SECSJ;
		if (bDomainAdmin)
			types += UserAccount.usertype_DOMAINADMIN + UserAccount.usertype_ORGADMIN;
		if (!ms.userinfo.account.isUserType(types))
		{
			AjaxUtil.ajaxFail(request, response, "info.notright", null);
			return null;
		}
		return ms;
	}

	public static void mainstats_sfqk_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		if (check(request, response, false) == null)
			return;
		Calendar cal = Calendar.getInstance();
		int iYear = Util.getInt4String(request.getParameter("year"));
		int iMonth = Util.getInt4String(request.getParameter("month"));
		// A missing or non-positive year, or a month outside 1 to 12, falls back to the current
		// one.
		if (iYear <= 0)
			iYear = cal.get(Calendar.YEAR);
		if (iMonth <= 0 || iMonth > 12)
			iMonth = cal.get(Calendar.MONTH) + 1;
		boolean bMonth = "true".equals(request.getParameter("bymonth"));
		int iPoints;
		int iBase;
		String sql;
		if (bMonth)
		{
			iPoints = 12;
			// Month keys are compared against year*100. For year Y the query takes keys from
			// Y*100+1 to Y*100+12, and key Y*100+3 lands at index 2.
			iBase = iYear * 100;
			sql = "select month as t,mdtype,i1,i2 from monthsum where month>? and month<=?";
		}
		else
		{
			cal.set(iYear, iMonth - 1, 1);
			// The number of days in the chosen month sets both the number of slots and the upper
			// key bound. For a 30-day month, day keys iBase+1 to iBase+30 fill slots 0 to 29.
			iPoints = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			iBase = iYear * 10000 + iMonth * 100;
			sql = "select day as t,mdtype,i1,i2 from daysum where day>? and day<=?";
		}
		int[] types = { MsgDetailLog.MSGDETAILLOG_TYPE_SEND, MsgDetailLog.MSGDETAILLOG_TYPE_RCPT, MsgDetailLog.MSGDETAILLOG_TYPE_SPAM,
				MsgDetailLog.MSGDETAILLOG_TYPE_VIRUS, MsgDetailLog.MSGDETAILLOG_TYPE_FAIL };
		String[] names = { "send", "rcpt", "spam", "virus", "fail" };
		// Java zero-fills the arrays, so days or months without rows report 0.
		long[][] lNum = new long[types.length][iPoints];
		long[][] lSize = new long[types.length][iPoints];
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
				// Converts the key to a zero-based slot. A key outside 1 to iPoints gives a slot
				// that the range test below rejects.
				int t = rs.getInt("t") - iBase - 1;
				int mdtype = rs.getInt("mdtype");
				for (int k = 0; k < types.length; k++)
				{
					// Rows whose mdtype is not one of the five types are ignored, and several rows
					// for the same slot and type are added together.
					if (types[k] == mdtype && t >= 0 && t < iPoints)
					{
						lNum[k][t] += rs.getLong("i1");
						lSize[k][t] += rs.getLong("i2");
					}
				}
			}
		}
		catch (Exception e)
		{
			// no statistics yet: all zero
		}
		finally
		{
			StatisticsDB.close(rs, ps, conn);
		}
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray ja = new JSONArray();
			// Counts and sizes are interleaved here: the count of type k is at index 2k and its
			// size at 2k+1.
			long[] lTotal = new long[types.length * 2];
			for (int t = 0; t < iPoints; t++)
			{
				JSONObject j = new JSONObject();
				// In monthly mode the label is year and month; otherwise it is year, month and
				// day. The day or month is built from t+1.
				j.put("date", bMonth ? iYear + "-" + Util.formatDateNum(String.valueOf(t + 1)) : iYear + "-"
						+ Util.formatDateNum(String.valueOf(iMonth)) + "-" + Util.formatDateNum(String.valueOf(t + 1)));
				for (int k = 0; k < types.length; k++)
				{
					j.put(names[k], lNum[k][t]);
					j.put(names[k] + "size", lSize[k][t]);
					lTotal[k * 2] += lNum[k][t];
					lTotal[k * 2 + 1] += lSize[k][t];
				}
				ja.put(j);
			}
			JSONObject jt = new JSONObject();
			for (int k = 0; k < types.length; k++)
			{
				jt.put(names[k], lTotal[k * 2]);
				jt.put(names[k] + "size", lTotal[k * 2 + 1]);
			}
			jo.put("items", ja);
			jo.put("total", jt);
			jo.put("year", iYear);
			jo.put("month", iMonth);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	public static void stat_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = check(request, response, true);
		if (ms == null)
			return;
		// Admins without these codes pass check only as domain or enterprise admins and are
		// limited to their own domain below.
		boolean bSys = ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM
				+ UserAccount.usertype_SECSJ);
		DomainList dl = DomainList.getDomainList();
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray ja = new JSONArray();
			long lUsers = 0, lUsed = 0, lSpace = 0;
			for (int i = 0; dl != null && i < dl.alDomain.size(); i++)
			{
				Domain dm = (Domain) dl.alDomain.get(i);
				if (!bSys && !dm.DomainName.equals(ms.userinfo.domain))
					continue;
				int iUsed = dm.getUserNum();
				JSONObject j = new JSONObject();
				j.put("domain", dm.DomainName);
				j.put("users", dm.iUsers);
				j.put("usedUsers", iUsed);
				j.put("allocatedSpace", Util.k2m(dm.total_mailbox_size));
				j.put("maxMailboxSize", Util.k2m(dm.max_mailbox_size));
				j.put("state", dm.iState);
				ja.put(j);
				// Negative account or space values are shown per domain but left out of the
				// totals.
				lUsers += dm.iUsers > 0 ? dm.iUsers : 0;
				lUsed += iUsed;
				lSpace += dm.total_mailbox_size > 0 ? dm.total_mailbox_size : 0;
			}
			jo.put("items", ja);
			jo.put("domains", ja.length());
			jo.put("totalUsers", lUsers);
			jo.put("totalUsedUsers", lUsed);
			jo.put("totalAllocatedSpace", Util.k2m(lSpace));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	public static void getQuery_orglist_Ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException
	{
		MailSession ms = check(request, response, true);
		if (ms == null)
			return;
		boolean bSys = ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM
				+ UserAccount.usertype_SECSJ);
		OrgMain org = OrgMain.getOrgMain();
		JSONObject jo = new JSONObject();
		try
		{
			JSONArray ja = new JSONArray();
			ArrayList al = org == null ? new ArrayList() : org.EnterpriseList;
			for (int i = 0; i < al.size(); i++)
			{
				Enterprise e = (Enterprise) al.get(i);
				// Enterprises with an empty or null domain are shown to every admin; the others
				// are shown only to system-level admins or to admins of the same domain.
				if (!bSys && e.domain != null && !e.domain.equals("") && !e.domain.equals(ms.userinfo.domain))
					continue;
				JSONObject j = new JSONObject();
				j.put("id", e.getFullId());
				j.put("name", e.Name);
				j.put("pid", "");
				j.put("type", "enterprise");
				ja.put(j);
				addDepartments(ja, e.DepartmentList, e.getFullId());
			}
			jo.put("items", ja);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		AjaxUtil.ajaxSuccess(request, response, jo);
	}

	/**
	 * Recurses depth first, so each department comes right after its parent and before its
	 * parent's next sibling, with pid set to the parent's full id. A null list ends that branch.
	 */
	private static void addDepartments(JSONArray ja, ArrayList al, String pid) throws Exception
	{
		for (int i = 0; al != null && i < al.size(); i++)
		{
			Department d = (Department) al.get(i);
			JSONObject j = new JSONObject();
			j.put("id", d.getFullId());
			j.put("name", d.Name);
			j.put("pid", pid);
			j.put("type", "department");
			ja.put(j);
			addDepartments(ja, d.DepartmentList, d.getFullId());
		}
	}
}
