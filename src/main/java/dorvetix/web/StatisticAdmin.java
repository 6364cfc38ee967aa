package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;

import dorvetix.ajax.util.AjaxUtil;
import org.json.JSONObject;
import dorvetix.status.SMSLog;
import dorvetix.status.StatisticsDB;
import dorvetix.status.UserStatLog;
import dorvetix.status.manager.EmailLogManager;
import dorvetix.status.manager.SmsLogManager;
import dorvetix.util.JdbcUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;

/**
 * Static request handlers for the admin statistics screens: each one checks the mail session and
 * the caller's account type, reads its filters from request parameters, fetches rows through
 * EmailLogManager, SmsLogManager, a direct StatisticsDB query or UserAccountList, and then either
 * answers through AjaxUtil with a list of Hashtables plus a pager, or writes an Excel sheet with
 * jxl into a file path given by the caller.
 */
public class StatisticAdmin {
	/**
	 * Answers with one page of per-user statistic rows filtered by a day, domain, user name and an
	 * optional fuzzy match, with every size reported in kilobytes through Util.formatKSize.
	 */
	public static void getUserStatistics(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(req, res);

		// Every handler here runs the same three gates in this order (no session gives
		// info.nologin, no user info gives info.loginfail, the wrong account type gives
		// info.notright), and each gate answers and returns before any parameter is read.
		if (ms == null) {
			AjaxUtil.ajaxFail(req, res, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, res, "info.loginfail", null);
			return;
		}
		// the statistics of every account are for the system and security admins
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_SECSJ)) {
			AjaxUtil.ajaxFail(req, res, "info.notright", null);
			return;
		}

		EmailLogManager elm = EmailLogManager.getInstance(MailMain.s_log);

		int istartindex = Util.getInt4String(WebUtil.getParameter(req, true,
				"startindex"));
		int imsgsperpage = Util.getInt4String(WebUtil.getParameter(req, true,
				"msgsperpage"));
		int iYear = 0;
		int iMonth = 0;
		int iDay = 0;

		int iPage = 0;
		// The page index is the start offset divided by the page size, e.g. startindex 40 with 20
		// per page gives page 2; a page size of 0 throws ArithmeticException, which the catch
		// turns into page 0.
		try {
			iPage = istartindex / imsgsperpage;

			if (iPage == 0) {
				iPage = 0;
			}
		} catch (Exception e) {
			iPage = 0;
		}
		Date date = null;
		String dateStr = WebUtil.getParameter(req, true, "date");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// A missing or malformed date is swallowed here, leaving month and day at 0; Date counts
		// months from 0 and years from 1900, hence the +1 and +1900 offsets, so a parsed January
		// gives iMonth 1.
		try {
			date = sdf.parse(dateStr);
			iYear = date.getYear() + 1900;
			iMonth = date.getMonth() + 1;
			iDay = date.getDate();
		} catch (Exception e) {
		}
		String domain = WebUtil.getParameter(req, true, "domain");
		String username = WebUtil.getParameter(req, true, "username");
		boolean bFuzzy = false;

		String fuzzy = WebUtil.getParameter(req, true, "fuzzy");
		if ("true".equals(fuzzy)) {
			bFuzzy = true;
		}

		// The total only feeds the pager, while the list below asks for a single page using the
		// same start/per-page division as above.
		int total = elm.getUserStatTotal(iMonth, iDay, domain, username);

		List<UserStatLog> usList = elm.findUserStatList(iMonth, iDay, domain,
				username, bFuzzy, istartindex / imsgsperpage, imsgsperpage);

		Hashtable ht = new Hashtable();
		List<Hashtable> usArrList = new ArrayList();
		Hashtable usObj = null;
		UserStatLog us = null;
		try {
			if (usList != null) {
				for (int i = 0; i < usList.size(); i++) {
					us = usList.get(i);
					if (us != null) {

						// Null user names and domains become empty strings so that Hashtable.put,
						// which rejects null values, never throws on them.
						String userName = us.username == null ? ""
								: us.username;
						String tempDomain = us.domain == null ? ""
								: us.domain;

						usObj = new Hashtable();
						usObj.put("id", us.id);
						usObj.put("username", userName);
						usObj.put("domain", tempDomain);
						// The log time goes out as epoch milliseconds and is left for the client
						// to format.
						usObj.put("logtime", us.logtime.getTime());
						usObj.put("year", us.year);
						usObj.put("month", us.month);
						usObj.put("day", us.day);
						usObj.put("send", us.send);
						// Each byte size is divided by 1024 before formatKSize, so the formatter
						// receives kilobytes rather than bytes.
						usObj.put("sendsize", Util.formatKSize(us.sendsize/1024));
						usObj.put("rcpt", us.rcpt);
						usObj.put("rcptsize", Util.formatKSize(us.rcptsize/1024));
						usObj.put("imapsend", us.imapsend);
						usObj.put("imapsendsize", Util
								.formatKSize(us.imapsendsize/1024));
						usObj.put("imaprcpt", us.imaprcpt);
						usObj.put("imaprcptsize", Util
								.formatKSize(us.imaprcptsize/1024));
						usObj.put("pop3", us.pop3);
						usObj.put("pop3size", Util.formatKSize(us.pop3size/1024));
						usObj.put("smtp", us.smtp);
						usObj.put("smtpsize", Util.formatKSize(us.smtpsize/1024));
						usObj.put("bl", us.bl);
						usObj.put("blsize", Util.formatKSize(us.blsize/1024));
						usObj.put("virus", us.virus);
						usObj.put("virussize", Util.formatKSize(us.virussize/1024));
						usObj.put("spam", us.spam);
						usObj.put("spamsize", Util.formatKSize(us.spamsize/1024));
						usObj.put("fail", us.fail);
						usObj.put("failsize", Util.formatKSize(us.failsize/1024));

						usArrList.add(usObj);
					}
				}
			}
			// The pager is filled in its own try: with a page size of 0 the totalPages division
			// throws after "total" has been stored, the remaining keys are skipped and the
			// response still goes out; totalPages is integer division, so 45 rows at 20 per page
			// give 2.
			Hashtable pager = new Hashtable();
			try {
				pager.put("total", total);
				pager.put("totalPages", total / imsgsperpage);
				pager.put("startindex", istartindex);
				pager.put("msgsperpage", imsgsperpage);
			} catch (Exception e) {
			}
			ht.put("pager", pager);
			ht.put("usList", usArrList);
			AjaxUtil.ajaxSuccess(req, res, "", "", ht);
			return;
		} catch (Exception e) {
			// Any exception while the rows are built is printed and reported as
			// info.serverinfofail, and no partial list is sent.
			e.printStackTrace();
			AjaxUtil.ajaxFail(req, res, "info.serverinfofail", null);
			return;
		}

	}

	/**
	 * 用户统计分页
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void sumUserStatistics(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		// Sums user statistics in one of two modes: monthly totals when a year is given, or a
		// counted and paged summary over a start/end date range grouped by the groupby parameter,
		// with grand totals added over the rows that are returned.
		MailSession ms = WebUtil.getms(req, res);

		if (ms == null) {
			AjaxUtil.ajaxFail(req, res, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, res, "info.loginfail", null);
			return;
		}
		// the statistics of every account are for the system and security admins
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_SECSJ)) {
			AjaxUtil.ajaxFail(req, res, "info.notright", null);
			return;
		}

		//分页用到的参数
		int istartindex = Util.getInt4String(WebUtil.getParameter(req, true,
				"startindex"));
		int imsgsperpage = Util.getInt4String(WebUtil.getParameter(req, true,
				"msgsperpage"));
		
		//查询用到的条件
		int iYear = Util.getInt4String(WebUtil.getParameter(req, true, "year"));
		int iMonth = Util
				.getInt4String(WebUtil.getParameter(req, true, "month"));
		int iDay = Util.getInt4String(WebUtil.getParameter(req, true, "day"));
		String orderby = WebUtil.getParameter(req, true, "orderby");

		// The default of 1 survives only when the division throws; otherwise the first page comes
		// out as 0, e.g. startindex 0 with 20 per page.
		int ipage = 1;//从第1页开始

		try {
			ipage = istartindex / imsgsperpage;
		} catch (Exception e) {
			ipage = 1;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String domain = WebUtil.getParameter(req, true, "domain");
		String username = WebUtil.getParameter(req, true, "username");
		String fuzzy = WebUtil.getParameter(req, true, "fuzzy");
		boolean bFuzzy = false;
		if ("true".equals(fuzzy)) {
			bFuzzy = true;
		}
		String groupby = WebUtil.getParameter(req, true, "groupby");

		int total = 0;
		Date sDate1 = null;
		Date eDate1 = null;
		// An unparsable start date leaves sDate1 null, and null is what gets passed on to
		// EmailLogManager.
		try {
			sDate1 = sdf
					.parse(WebUtil.getParameter(req, true, "startDate"));
		} catch (ParseException e) {
		}
		try {
			eDate1 = sdf.parse(WebUtil.getParameter(req, true, "endDate"));
			// The parsed end date is midnight at the start of that day, so adding one day moves
			// the bound to the start of the next day and the whole chosen day falls inside the
			// range; Date rolls day 32 over into the following month.
			eDate1.setDate(eDate1.getDate() + 1);
		} catch (ParseException e) {
		}

		EmailLogManager elm = EmailLogManager.getInstance(MailMain.s_log);
		List<UserStatLog> usList = null;

		// In monthly mode no count query is made, so total stays 0 and the pager reports 0 rows
		// and 0 pages whatever the list holds.
		if (iYear != 0) { //按月份统计
			usList = elm.sumUserStat(iYear, iMonth, domain, username);
		} else { //按时间区间统计
			total = elm.getSumUserStatTotal(sDate1, eDate1, 0, 0, domain,
					username, bFuzzy, groupby);
			usList = elm.sumUserStat(sDate1, eDate1, 0, 0, domain, username,
					bFuzzy, groupby, orderby, ipage, imsgsperpage);
		}

		Hashtable ht = new Hashtable();
		List<Hashtable> usArrList = new ArrayList();
		Hashtable usObj = null;

		//各种邮件的总数和大小
		int totalSendMailNum = 0;
		long totalSendMailSize = 0;
		int totalRecMailNum = 0;
		long totalRecMailSize = 0;
		int totalFailMailNum = 0;
		long totalFailMailSize = 0;
		int totalSpamMailNum = 0;
		long totalSpamMailSize = 0;
		int totalVirusMailNum = 0;
		long totalVirusMailSize = 0;

		UserStatLog us = null;
		try {
			if (usList != null) {
				for (int i = 0; i < usList.size(); i++) {
					us = usList.get(i);
					if (us != null) {

						String userName = us.username == null ? ""
								: us.username;
						String tempDomain = us.domain == null ? ""
								: us.domain;

						usObj = new Hashtable();
						// The id is the row's position in this response, not a database key.
						usObj.put("id", i);
						usObj.put("username", userName);
						usObj.put("domain", tempDomain);
						// Builds a compact digit stamp from whichever parts are non-zero,
						// zero-padding month and day: month 3 and day 7 append "03" and "07", and
						// a row with day 0 yields just year and month.
						String logtime = "";
						if (us.year != 0) {
							logtime += us.year;
						}
						if (us.month != 0) {

							if (us.month < 10) {
								// Adding the int 0 to a String appends the character "0".
								logtime += 0;
							}
							logtime += us.month;
						}
						if (us.day != 0) {
							if (us.day < 10) {
								logtime += 0;
							}
							logtime += us.day;
						}

						usObj.put("logtime", logtime);
						usObj.put("send", us.send);
						usObj.put("sendsize", Util
								.formatbytesString(us.sendsize));
						usObj.put("rcpt", us.rcpt);
						usObj.put("rcptsize", Util.formatbytesString(us.rcptsize));
						usObj.put("imapsend", us.imapsend);
						usObj.put("imapsendsize", Util
								.formatbytesString(us.imapsendsize));
						usObj.put("imaprcpt", us.imaprcpt);
						usObj.put("imaprcptsize", Util
								.formatbytesString(us.imaprcptsize));
						usObj.put("pop3", us.pop3);
						usObj.put("pop3size", Util
								.formatbytesString(us.pop3size));
						usObj.put("smtp", us.smtp);
						usObj.put("smtpsize", Util
								.formatbytesString(us.smtpsize));
						usObj.put("bl", us.bl);
						usObj.put("blsize", Util
								.formatbytesString(us.blsize));
						usObj.put("virus", us.virus);
						usObj.put("virussize", Util
								.formatbytesString(us.virussize));
						usObj.put("spam", us.spam);
						usObj.put("spamsize", Util
								.formatbytesString(us.spamsize));
						usObj.put("fail", us.fail);
						usObj.put("failsize", Util
								.formatbytesString(us.failsize));

						usArrList.add(usObj);
						
						
						// These running totals cover only the rows in this response, so in range
						// mode they are totals for the current page, not for the whole range.
						totalSendMailNum += us.send;
						totalSendMailSize += us.sendsize;
						totalRecMailNum += us.rcpt;
						totalRecMailSize += us.rcptsize;
						
						totalFailMailNum += us.fail;
						totalFailMailSize += us.failsize;
						
						totalSpamMailNum += us.spam;
						totalSpamMailSize += us.spamsize;
						
						totalVirusMailNum += us.virus;
						totalVirusMailSize += us.virussize;
					}
				}
			}
			Hashtable pager = new Hashtable();
			try {
				pager.put("total", total);
				pager.put("totalPages", total / imsgsperpage);
				pager.put("startindex", istartindex);
				pager.put("msgsperpage", imsgsperpage);
			} catch (Exception e) {
			}
			ht.put("pager", pager);
			ht.put("usList", usArrList);
			
			// Counts go out as plain numbers while the summed sizes are turned into readable
			// strings by formatbytesString.
			ht.put("totalSendMailNum", totalSendMailNum);
			ht.put("totalSendMailSize", Util.formatbytesString(totalSendMailSize));
			ht.put("totalRecMailNum", totalRecMailNum);
			ht.put("totalRecMailSize", Util.formatbytesString(totalRecMailSize));
			
			ht.put("totalFailMailNum", totalFailMailNum);
			ht.put("totalFailMailSize", Util.formatbytesString(totalFailMailSize));
			
			ht.put("totalSpamMailNum", totalSpamMailNum);
			ht.put("totalSpamMailSize", Util.formatbytesString(totalSpamMailSize));
			
			ht.put("totalVirusMailNum", totalVirusMailNum);
			ht.put("totalVirusMailSize", Util.formatbytesString(totalVirusMailSize));
			

			AjaxUtil.ajaxSuccess(req, res, "", "", ht);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(req, res, "info.serverinfofail", null);
			return;
		}

	}
	
	/**
	 * Lists failed-delivery log rows with f_type 9 by querying StatisticsDB directly over the
	 * tables that cover the date range, running a count query and then a paged, ordered select
	 * that share one set of bound parameters.
	 */
	public static void sendFailMailStatistics(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(req, res);

		if (ms == null) {
			AjaxUtil.ajaxFail(req, res, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, res, "info.loginfail", null);
			return;
		}
		// the statistics of every account are for the system and security admins
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_SECSJ)) {
			AjaxUtil.ajaxFail(req, res, "info.notright", null);
			return;
		}

		//分页用到的参数
		int istartindex = Util.getInt4String(WebUtil.getParameter(req, true,
				"startindex"));
		int imsgsperpage = Util.getInt4String(WebUtil.getParameter(req, true,
				"msgsperpage"));

		String orderby = WebUtil.getParameter(req, true, "orderby");

		String orderBy = "";

		int ipage = 0;//从第0页开始

		try {
			ipage = istartindex / imsgsperpage;
		} catch (Exception e) {
			ipage = 0;
		}

		
		String sender = WebUtil.getParameter(req, true, "sender");
		String receiver = WebUtil.getParameter(req, true, "receiver");
		
		String fuzzy = WebUtil.getParameter(req, true, "fuzzy");
		boolean bFuzzy = false;
		if ("true".equals(fuzzy)) {
			bFuzzy = true;
		}

		int total = 0;
		String sDate1 = WebUtil.getParameter(req, true, "startDate");
		// An empty start date falls back to Util.getOrderDate(-1) and an empty end date to the
		// current time in the JVM's locale format, and both strings go only to getUnionTableName.
		sDate1 = "".equals(sDate1) ? Util.getOrderDate(-1) : sDate1;
		String eDate1 = WebUtil.getParameter(req, true, "endDate");
		eDate1 = "".equals(eDate1) ? (new Date()).toLocaleString() : eDate1;
		
		EmailLogManager elm = EmailLogManager.getInstance(MailMain.s_log);
		
		// The returned SQL is wrapped as the derived table "t", so every condition below refers to
		// its columns.
		String tableName = elm.getUnionTableName(sDate1,eDate1);
		
		// The "1=1" lets each optional filter be appended as "and ..." without checking whether it
		// is the first one.
		String querySql = " 1=1 and f_type = 9 ";
		//查询条件的值，按顺序绑定到语句中的 ?
		List<String> queryParams = new ArrayList<String>();
		// Fuzzy mode wraps the value in % for a LIKE contains-match, while the exact mode compares
		// with =.
		if(bFuzzy){
			if(!StringUtils.isEmpty(sender)){
				querySql += " and f_from like ? ";
				queryParams.add("%" + sender + "%");
			}
			if(!StringUtils.isEmpty(receiver)){
				// This fragment has no leading space, which works because every earlier fragment
				// ends in a space.
				querySql += "and f_to like ?";
				queryParams.add("%" + receiver + "%");
			}
			
		}else{
			if(!StringUtils.isEmpty(sender)){
				querySql += " and f_from = ? ";
				queryParams.add(sender);
			}
			if(!StringUtils.isEmpty(receiver)){
				querySql += "and f_to = ?";
				queryParams.add(receiver);
			}
		}
		
		// Count and page select share querySql, so the same parameter list binds both statements.
		String countSql = "select count(1) from (" + tableName + ") t where " + querySql;
		String sql = "select f_from,f_to,f_logtime,f_subject,f_faildesc from (" + tableName + ") t where " + querySql;
		//排序字段只接受列名
		if(!StringUtils.isEmpty(orderby) && orderby.matches("[\\w.]+")){
			sql += " order by " + orderby + " desc";
		}else{
			sql += " order by f_logtime desc";
		}
		
		// Paging is appended for any page size of 0 or more, and a negative size returns every
		// matching row.
		if(imsgsperpage > -1 ){
			sql += JdbcUtil.getPagingSql(ipage, imsgsperpage);
		}
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(countSql);
			// Parameters are bound from index 1 in the order their ? marks were appended to
			// querySql.
			for (int p = 0; p < queryParams.size(); p++) {
				ps.setString(p + 1, queryParams.get(p));
			}
			rs = ps.executeQuery();
			
			// A count query returns a single row, and its one column is the total used by the
			// pager.
			while (rs.next()) {
				total = rs.getInt(1);
			}
			
			// The count statement is closed before ps is reused, because finally only closes the
			// statement ps holds at the end.
			ps.close();
			
			ps = conn.prepareStatement(sql);
			for (int p = 0; p < queryParams.size(); p++) {
				ps.setString(p + 1, queryParams.get(p));
			}
			rs = ps.executeQuery();
			
			// seq restarts at 1 on every page, so it numbers rows within the page, not across the
			// whole result.
			int seq = 1;
			Hashtable ht = new Hashtable();
			List<Hashtable> usArrList = new ArrayList();
			Hashtable usObj = null;
			UserStatLog us = null;

			try {
				while (rs.next()) {
					usObj = new Hashtable();
					
					usObj.put("seq", String.valueOf(seq));
					usObj.put("sender", rs.getString(1)==null?"":rs.getString(1));
					usObj.put("receiver", rs.getString(2)==null?"":rs.getString(2));
					// f_logtime is multiplied by 1000 before formatting, so the stored value is
					// handled as seconds and passed on as milliseconds, e.g. 1,000 becomes
					// 1,000,000.
					usObj.put("time", Util.toLocalDate(rs.getLong(3)*1000));
					usObj.put("subject", rs.getString(4)==null?"":rs.getString(4));
					usObj.put("reason", rs.getString(5)==null?"":rs.getString(5));

					usArrList.add(usObj);
	
					seq ++;
				}

				Hashtable pager = new Hashtable();
				try {
					pager.put("total", total);
					pager.put("totalPages", total / imsgsperpage);
					pager.put("startindex", istartindex);
					pager.put("msgsperpage", imsgsperpage);
				} catch (Exception e) {
				}
				ht.put("pager", pager);
				ht.put("usList", usArrList);				
				AjaxUtil.ajaxSuccess(req, res, "", "", ht);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				AjaxUtil.ajaxFail(req, res, "info.serverinfofail", null);
				return;
			}
		}catch(SQLException e){
			// SQL failures are written to the server log as well as printed before the failure
			// answer is sent.
			MailMain.s_log.log("0", 2, 45311, e);
			e.printStackTrace();
			AjaxUtil.ajaxFail(req, res, "info.serverinfofail", null);
			return;
		}finally{
        	// finally also runs after the return statements inside try, so the result set,
        	// statement and connection are released on every path.
        	StatisticsDB.close(rs, ps, conn);
        }
		

	}

	/**
	 * 开始进行统计
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void startStatistics(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		// Either runs the daily mail summation for the given date inside this request, timing it
		// and leaving the outcome in the session, or, when subtype is getStatisticProgress,
		// reports and clears that stored outcome.
		MailSession ms = WebUtil.getms(req, res);

		if (ms == null) {
			AjaxUtil.ajaxFail(req, res, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, res, "info.loginfail", null);
			return;
		}
		// the statistics of every account are for the system and security admins
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_SECSJ)) {
			AjaxUtil.ajaxFail(req, res, "info.notright", null);
			return;
		}

		String sumDayStr = WebUtil.getParameter(req, true,
				"date");
		String subtype = WebUtil.getParameter(req, true, "subtype");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		EmailLogManager elm = EmailLogManager.getInstance(MailMain.s_log);
		Date sumDay = null;
		try{
			sumDay = sdf.parse(sumDayStr);
		}catch(ParseException e){
			
		}
		// A missing or invalid date falls back to today, and sumDayStr is reformatted so that the
		// log line names the day actually summed.
		if(sumDay==null){
			sumDay = new Date();
			sumDayStr = sdf.format(sumDay);
		}
		
		// The log language follows ServerConf.i_LOG_LANGUAGE; this start line is written before
		// the branch, so progress polls log it too.
		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
			MailMain.s_log.log("0", 2, 17300, ms.userinfo.getUseraccount_str() + "开始 " + sumDayStr + " 的邮件收发统计任务");
		}else{
			MailMain.s_log.log("0", 2, 17300, ms.userinfo.getUseraccount_str() + "start " + sumDayStr + " email Statistics");
		}
		
		
		Hashtable hsValues = new Hashtable();
		
		if (subtype != null && subtype.equals("getStatisticProgress")) {
			
			String isStatisticsFinishedStr = (String) ms.getAttribute("isStatisticsFinished");
			String statisticsTimeStr = (String) ms.getAttribute("statisticsTime");
			
			long statisticsTime = Util.getLong4String(statisticsTimeStr);
			// Once read, both attributes are removed, so a second poll reports not finished until
			// another run sets them again.
			if ("true".equals(isStatisticsFinishedStr)){ //已完成
				hsValues.put("is_finish", true);
				hsValues.put("used_time", statisticsTime);
			}else{ //未完成
				hsValues.put("is_finish", false); 
			} 
			
			ms.removeAttribute("statisticsTime");
			ms.removeAttribute("isStatisticsFinished");
		} else {
			// sumByDay runs on this request thread, so the elapsed milliseconds and the finished
			// flag are stored before the response is sent; a later progress poll reads them back.
			long bTime = System.currentTimeMillis();
			elm.sumByDay(sumDay);
			long eTime = System.currentTimeMillis();
			long useTime = eTime - bTime;
			ms.setAttribute("isStatisticsFinished", "true");
			ms.setAttribute("statisticsTime", String.valueOf(useTime));
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log("0", 2, 17301,
						"邮件收发统计任务结束,总用时："+useTime+"毫秒");
			}else{
				MailMain.s_log.log("0", 2, 17301,
						"Statistics finished,total time："+useTime+"ms");
			}
			hsValues.put("is_finish", true); 
			hsValues.put("used_time", useTime); 
		}		
		
		AjaxUtil.ajaxSuccess(req, res, "info.ajax.success", null,hsValues);
	}

	/**
	 * 短信方式
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void sumSmsStat(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		// Answers with one page of SMS log totals grouped by the groupby parameter and filtered by
		// sender, mobile number and year, month and day.
		MailSession ms = WebUtil.getms(req, res);

		if (ms == null) {
			AjaxUtil.ajaxFail(req, res, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, res, "info.loginfail", null);
			return;
		}
		// the statistics of every account are for the system and security admins
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_SECSJ)) {
			AjaxUtil.ajaxFail(req, res, "info.notright", null);
			return;
		}
		//分页用到的参数
		int istartindex = Util.getInt4String(WebUtil.getParameter(req, true,
				"startindex"));
		int imsgsperpage = Util.getInt4String(WebUtil.getParameter(req, true,
				"msgsperpage"));

		int iYear = Util.getInt4String(WebUtil.getParameter(req, true, "year"));
		int iMonth = Util
				.getInt4String(WebUtil.getParameter(req, true, "month"));
		int iDay = Util.getInt4String(WebUtil.getParameter(req, true, "day"));

		String tfrom = WebUtil.getParameter(req, true, "tfrom");
		String mobile = WebUtil.getParameter(req, true, "mobile");
		String groupBy = WebUtil.getParameter(req, true, "groupby");

		SmsLogManager slm = SmsLogManager.getInstance();

		// The count and the page use the same filters, and the page index is start divided by page
		// size as in the other handlers.
		int total = slm.getSumSmsLogCount(groupBy, mobile, tfrom, iYear,
				iMonth, iDay);

		List<SMSLog> usList = slm.sumSmsLog(groupBy, mobile, tfrom, iYear,
				iMonth, iDay, istartindex / imsgsperpage, imsgsperpage);
		Hashtable ht = new Hashtable();
		List<Hashtable> slArrList = new ArrayList();
		Hashtable slObj = null;

		SMSLog sl = null;
		try {
			if (usList != null) {
				for (int i = 0; i < usList.size(); i++) {
					sl = usList.get(i);
					if (sl != null) {

						slObj = new Hashtable();
						slObj.put("id", i);
						// Joins the non-zero date parts with dashes and zero-pads month and day,
						// e.g. month 3 and day 7 append "-03-07"; a row with day 0 gets only year
						// and month.
						String dateStr = "";
						if (sl.year != 0) {
							dateStr += sl.year;
						}
						if (sl.month != 0) {
							dateStr += "-";
							if (sl.month < 10) {
								dateStr += 0;
							}
							dateStr += sl.month;
						}
						if (sl.day != 0) {
							dateStr += "-";
							if (sl.day < 10) {
								dateStr += 0;
							}
							dateStr += sl.day;
						}

						slObj.put("date", dateStr);
						slObj.put("tfrom", sl.tfrom == null ? "" : sl.tfrom);
						slObj.put("mobile",
								sl.mobile == null ? "" : sl.mobile);
						slObj.put("num", sl.num);
						slArrList.add(slObj);
					}
				}
			}
			ht.put("slList", slArrList);

			Hashtable pager = new Hashtable();
			try {
				pager.put("total", total);
				pager.put("totalPages", total / imsgsperpage);
				pager.put("startindex", istartindex);
				pager.put("msgsperpage", imsgsperpage);
			} catch (Exception e) {

			}
			ht.put("pager", pager);
			AjaxUtil.ajaxSuccess(req, res, "", "", ht);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			AjaxUtil.ajaxFail(req, res, "info.serverinfofail", null);
			return;
		}
	}

	/**
	 * 将系统统计信息导出到Excel
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void dumpstat(HttpServletRequest req,
			HttpServletResponse res,String strTempFile) throws ServletException, IOException {
		// Writes the date-range user summary into a single "stat" sheet of an Excel file at
		// strTempFile; the request is answered only when a gate fails, and no file is created when
		// the query yields no rows.
		MailSession ms = WebUtil.getms(req, res);

		if (ms == null) {
			AjaxUtil.ajaxFail(req, res, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, res, "info.loginfail", null);
			return;
		}
		// the statistics of every account are for the system and security admins
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_SECSJ)) {
			AjaxUtil.ajaxFail(req, res, "info.notright", null);
			return;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String domain = WebUtil.getParameter(req, true, "domain");
		String username = WebUtil.getParameter(req, true, "username");
		String fuzzy = WebUtil.getParameter(req, true, "fuzzy");
		boolean bFuzzy = false;
		if ("true".equals(fuzzy)) {
			bFuzzy = true;
		}
		Date sDate1 = null;
		Date eDate1 = null;
		try {
			sDate1 = sdf
					.parse(WebUtil.getParameter(req, true, "startDate"));
		} catch (ParseException e) {
		}
		try {
			eDate1 = sdf.parse(WebUtil.getParameter(req, true, "endDate"));
			// As in sumUserStatistics, the end bound moves to the start of the following day so
			// that the whole end date is covered.
			eDate1.setDate(eDate1.getDate() + 1);
		} catch (ParseException e) {
		}
		String groupby = WebUtil.getParameter(req, true, "groupby");


		EmailLogManager elm = EmailLogManager.getInstance(MailMain.s_log);

		int total = elm.getSumUserStatTotal(sDate1, eDate1, 0, 0, domain,
				username, bFuzzy, groupby);
		
		//分页用到的参数
		int istartindex = Util.getInt4String(WebUtil.getParameter(req, true,
				"startindex"));
		int imsgsperpage = Util.getInt4String(WebUtil.getParameter(req, true,
				"msgsperpage"));

		String orderby = WebUtil.getParameter(req, true, "orderby");


		int ipage = 1;//从第1页开始
		try {
			ipage = istartindex / imsgsperpage;
		} catch (Exception e) {
			ipage = 1;
		}
		
		List<UserStatLog> usList = null;
		

		//按时间区间统计
		usList = elm.sumUserStat(sDate1, eDate1, 0, 0, domain,
				username, bFuzzy, groupby, orderby, ipage, -1);
				
				
			
		if (usList != null && usList.size() > 0) {
			WritableWorkbook m_WWB = null;
			WritableSheet m_WS = null;
			// Row 0 holds fixed Chinese headers for columns 0 to 10, and setColumnView sets each
			// column's width in characters.
			m_WWB = Workbook.createWorkbook(new java.io.File(strTempFile));
			m_WS = m_WWB.createSheet("stat", 0);
			try {
				Label label = null;
				label = new Label(0, 0, "域");
				m_WS.addCell(label);
				label = new Label(1, 0, "用户名");
				m_WS.addCell(label);
				label = new Label(2, 0, "发送邮件");
				m_WS.addCell(label);
				label = new Label(3, 0, "发送邮件大小");
				m_WS.addCell(label);
				label = new Label(4, 0, "发送邮件大小(byte)");
				m_WS.addCell(label);
				label = new Label(5, 0, "接收邮件");
				m_WS.addCell(label);
				label = new Label(6, 0, "接收邮件大小");
				m_WS.addCell(label);
				label = new Label(7, 0, "接收邮件大小(byte)");
				m_WS.addCell(label);
				label = new Label(8, 0, "发送失败");
				m_WS.addCell(label);
				label = new Label(9, 0, "垃圾邮件");
				m_WS.addCell(label);
				label = new Label(10, 0, "病毒邮件");
				m_WS.addCell(label);
				
				m_WS.setColumnView(0, 15);
				m_WS.setColumnView(1, 20);
				m_WS.setColumnView(2, 20);
				m_WS.setColumnView(3, 20);
				m_WS.setColumnView(4, 20);
				m_WS.setColumnView(5, 20);
				m_WS.setColumnView(6, 20);
				m_WS.setColumnView(7, 20);
				m_WS.setColumnView(8, 15);
				m_WS.setColumnView(9, 15);
				m_WS.setColumnView(10, 15);

			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
			
			// Data rows start at row 1 below the header; write exceptions are caught per row, so
			// one failing row doesn't stop the rest from being written.
			for (int i = 0; i < usList.size(); i++) {
				UserStatLog usl = usList.get(i);
				try {
					domain = usl.domain == null ? "" : usl.domain;
					username = usl.username == null ? "" : usl.username;
					int rowNum = i + 1;

					Label label = null;
					jxl.write.Number number = null;

					label = new Label(0, rowNum, domain);
					m_WS.addCell(label);

					label = new Label(1, rowNum, username);
					m_WS.addCell(label);

					number = new jxl.write.Number(2, rowNum, usl.send);
					m_WS.addCell(number);

					// Columns 3 and 4 carry the same size twice: a readable string for display and
					// the raw byte count as a number cell that the spreadsheet can sort and sum.
					label = new Label(3, rowNum, Util
							.formatbytesString(usl.sendsize));
					m_WS.addCell(label);

					number = new jxl.write.Number(4, rowNum, usl.sendsize);
					m_WS.addCell(number);

					number = new jxl.write.Number(5, rowNum, usl.rcpt);
					m_WS.addCell(number);

					label = new Label(6, rowNum, Util
							.formatbytesString(usl.rcptsize));
					m_WS.addCell(label);

					number = new jxl.write.Number(7, rowNum, usl.rcptsize);
					m_WS.addCell(number);

					number = new jxl.write.Number(8, rowNum, usl.fail);
					m_WS.addCell(number);
					
					number = new jxl.write.Number(9, rowNum, usl.spam);
					m_WS.addCell(number);
					
					number = new jxl.write.Number(10, rowNum, usl.virus);
					m_WS.addCell(number);

				} catch (RowsExceededException e) {
					e.printStackTrace();
				} catch (WriteException e) {
					e.printStackTrace();
				}
			}

			// write() flushes the cells to the file and close() releases it; only WriteException
			// is caught here, so an IOException from either call reaches the caller.
			try {
				m_WWB.write();
				m_WWB.close();
			} catch (WriteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将统计信息导出到Excel
	 * 
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void dumpFailMailStat(HttpServletRequest req,
			HttpServletResponse res,String strTempFile) throws ServletException, IOException {
		// Exports every log row with a non-zero f_result in the date range, filtered by sender and
		// receiver and without paging, to a localized Excel sheet at strTempFile.
		MailSession ms = WebUtil.getms(req, res);

		if (ms == null) {
			AjaxUtil.ajaxFail(req, res, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, res, "info.loginfail", null);
			return;
		}
		// the statistics of every account are for the system and security admins
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_SECSJ)) {
			AjaxUtil.ajaxFail(req, res, "info.notright", null);
			return;
		}
		
		//分页用到的参数
		int istartindex = Util.getInt4String(WebUtil.getParameter(req, true,
				"startindex"));
		int imsgsperpage = Util.getInt4String(WebUtil.getParameter(req, true,
				"msgsperpage"));

		String orderby = WebUtil.getParameter(req, true, "orderby");
		// An empty value takes the default clause; a null value skips this line and is then caught
		// by the null check below.
		orderby = "".equals(orderby)?" order by f_logtime desc":orderby;
		//排序子句只接受 order by 加列名
		if (orderby == null || !orderby.matches("(?i)\\s*order\\s+by\\s+[\\w.,\\s]+")) {
			orderby = " order by f_logtime desc";
		}
		int ipage = 1;//从第1页开始
		try {
			ipage = istartindex / imsgsperpage;
		} catch (Exception e) {
			ipage = 1;
		}
				
		
		String fuzzy = WebUtil.getParameter(req, true, "fuzzy");
		boolean bFuzzy = false;
		if ("true".equals(fuzzy)) {
			bFuzzy = true;
		}
		
		String sender = WebUtil.getParameter(req, true, "sender");
		String receiver = WebUtil.getParameter(req, true, "receiver");
		
		String sDate1 = WebUtil.getParameter(req, true, "startDate");
		sDate1 = "".equals(sDate1) ? Util.getOrderDate(-1) : sDate1;
		String eDate1 = WebUtil.getParameter(req, true, "endDate");
		eDate1 = "".equals(eDate1) ? (new Date()).toLocaleString() : eDate1;		
		
		EmailLogManager elm = EmailLogManager.getInstance(MailMain.s_log);
		
		String tableName = elm.getUnionTableName(sDate1,eDate1);
		
		// Here the filter selects rows whose f_result is non-zero instead of the f_type used by
		// sendFailMailStatistics, while the sender and receiver filters are built the same way.
		String querySql = " 1=1 and f_result !=0 ";
		//查询条件的值，按顺序绑定到语句中的 ?
		List<String> queryParams = new ArrayList<String>();
		if(bFuzzy){
			if(!StringUtils.isEmpty(sender)){
				querySql += " and f_from like ? ";
				queryParams.add("%" + sender + "%");
			}
			if(!StringUtils.isEmpty(receiver)){
				querySql += "and f_to like ?";
				queryParams.add("%" + receiver + "%");
			}
			
		}else{
			if(!StringUtils.isEmpty(sender)){
				querySql += " and f_from = ? ";
				queryParams.add(sender);
			}
			if(!StringUtils.isEmpty(receiver)){
				querySql += "and f_to = ?";
				queryParams.add(receiver);
			}
		}
		
		// The order clause is appended right after querySql, which is why the default clause
		// begins with a space.
		String sql = "select f_from,f_to,f_logtime,f_subject,f_faildesc from (" + tableName + ") t where " + querySql + orderby;
				
		
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		int total = 0;
		WritableWorkbook m_WWB = null;
		
		try{
			conn = StatisticsDB.getConnection();
			ps = conn.prepareStatement(sql);
			for (int p = 0; p < queryParams.size(); p++) {
				ps.setString(p + 1, queryParams.get(p));
			}
			rs = ps.executeQuery();
			

			WritableSheet m_WS = null;
			// The workbook is created only after the query has run, so a failed query leaves no
			// file behind.
			m_WWB = Workbook.createWorkbook(new java.io.File(strTempFile));
			m_WS = m_WWB.createSheet("stat", 0);
			try {
				Label label = null;
				// Header texts come from the session's resource bundle, so the sheet follows the
				// user's language, unlike the fixed headers in dumpstat.
				label = new Label(0, 0, ms.resource.getString("common.sno"));
				m_WS.addCell(label);
				
				label = new Label(1, 0, ms.resource.getString("mail.from"));
				m_WS.addCell(label);
				
				label = new Label(2, 0, ms.resource.getString("mail.to"));
				m_WS.addCell(label);
				
				label = new Label(3, 0, ms.resource.getString("common.time"));
				m_WS.addCell(label);
				
				label = new Label(4, 0, ms.resource.getString("mail.subject"));
				m_WS.addCell(label);
				
				label = new Label(5, 0, ms.resource.getString("mail.failReason"));
				m_WS.addCell(label);
				
				m_WS.setColumnView(0, 15);
				m_WS.setColumnView(1, 20);
				m_WS.setColumnView(2, 20);
				m_WS.setColumnView(3, 20);
				m_WS.setColumnView(4, 30);
				m_WS.setColumnView(5, 40);

			} catch (RowsExceededException e) {
				e.printStackTrace();
			} catch (WriteException e) {
				e.printStackTrace();
			}
			
			int seq = 0;
			while (rs.next()) {  		
		
					
					// Each result row goes to sheet row seq + 1, and column 0 holds that same
					// number as a text serial.
					int rowNum = seq + 1;
					Label label = null;
					jxl.write.Number number = null;

					label = new Label(0, rowNum, String.valueOf(rowNum));
					m_WS.addCell(label);
					
					// i runs from 2 to 6 and writes sheet column i-1 from result column i-1 (from,
					// to, log time, subject, fail reason); i == 4 picks result column 3, the log
					// time, which is converted like in sendFailMailStatistics.
					for(int i=2;i<=6;i++){
						number = null;
						if(i == 4){
							label = new Label(i-1, rowNum, Util.toLocalDate(rs.getLong(i-1)*1000));
						}else{
							label = new Label(i-1, rowNum, rs.getString(i-1)==null?"":rs.getString(i-1));
						}
						
						m_WS.addCell(label);
					}
					seq ++;
				}
			

			try {
				m_WWB.write();
				m_WWB.close();
				// Clearing the reference after a successful close keeps the finally block from
				// closing the workbook a second time.
				m_WWB = null;
			} catch (WriteException e) {
				e.printStackTrace();
			}
		}catch(Exception e){
			
		}finally{
			// Reached on success and after any exception, which the empty catch above absorbs
			// without answering the request; resources are released and a workbook still open is
			// closed quietly.
			StatisticsDB.close(rs, ps, conn);
			if (m_WWB != null) {
				try {
					m_WWB.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 通过取得每个用户的空间使用情况
	 * @param req
	 * @param res
	 * @throws ServletException
	 * @throws IOException
	 */
	public static void spaceStat(HttpServletRequest req,
			HttpServletResponse res) throws ServletException, IOException {
		// Lists accounts of a domain with their quota, used and unused mailbox space, filters them
		// by an unused-space threshold in megabytes, and returns one slice of the filtered list
		// together with the filtered total.
		MailSession ms = WebUtil.getms(req, res);

		if (ms == null) {
			AjaxUtil.ajaxFail(req, res, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(req, res, "info.loginfail", null);
			return;
		}
		// the statistics of every account are for the system and security admins
		if (!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_SECBM + UserAccount.usertype_SECSJ)) {
			AjaxUtil.ajaxFail(req, res, "info.notright", null);
			return;
		}


		String strDomain = WebUtil.getParameter(req, true,"domain");
		
		// startpos and perpage slice the filtered list, unused is the threshold in MB, sort is
		// passed to the account query, and exp selects the comparison applied to the threshold.
		String strStartIndex = WebUtil.getParameter(req, true,"startpos");
		int i_StartIndex = Util.getInt4String(strStartIndex);
		String strunUsed = WebUtil.getParameter(req, true,"unused");
		int iunUsed = Util.getInt4String(strunUsed);
		String strSort = WebUtil.getParameter(req, true,"sort");
		int i_Sort = Util.getInt4String(strSort);
		String strlimit = WebUtil.getParameter(req, true,"perpage");
		int ilimit = Util.getInt4String(strlimit);
		String strkey = WebUtil.getParameter(req, true,"exp");
		int ikey = Util.getInt4String(strkey);


		//根据条件取出用户列表
		UserAccountList ual = new UserAccountList();

		Hashtable hsValues = new Hashtable();
		UserAccount ua = null;
		long ltunused = 0;
		int iSize = 0;
		JSONObject jso = null;

		JSONArray jsa = new JSONArray();
		JSONObject jsos = new JSONObject();

		List<JSONObject> tempList = new ArrayList();
		try{
			//有可能域所属的用户数过多，效率太低
			ual.init(strDomain, 0, null,
					- 1, 0, i_Sort, null,null,null,null);	
		}
		catch (Exception e){
			e.printStackTrace();
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(ms.session_id,1, 1306261410,
						"获取用户剩余空间失败！" + e.getMessage());
			}else{
				MailMain.s_log.log(ms.session_id,1, 1306261410,
						"Failed to get user space" + e.getMessage());
			}
			// If the account list can't be loaded, the failure is logged in the configured
			// language and the answer goes out with an empty value table.
			AjaxUtil.ajaxFail(req, res, "info.ajax.fail", null,hsValues);
			return;
		}
		try{
			iSize = ual.alUserAccount.size();
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(ms.session_id,2,1306261412,
						"获取用户剩余空间！domain="+strDomain+" 用户数="+iSize+"ikey ="+ikey+" unusedSize ="+iunUsed);
			}else{
				MailMain.s_log.log(ms.session_id,2,1306261412,
						"Get user space. domain="+strDomain+" with user size="+iSize+"ikey ="+ikey+" unusedSize ="+iunUsed);
			}
			for(int i=0;i<iSize;i++){
				ua = (UserAccount)ual.alUserAccount.get(i);
				jso = new JSONObject();
				
				// Used space is read from the "usedspace" entry under the account's storage path
				// that getSuitUserPath returns.
				String strUserPath = UserAccount.getSuitUserPath(ua.username,ua.m_domain)+ SysConts.FILE_SEPARATOR+"usedspace";
				UserSpace userSpace= UserAccountAdmin.getUserSpace(strUserPath);
				// The quota is taken as kilobytes and scaled to bytes before the used bytes are
				// subtracted, e.g. 102,400 KB is 104,857,600 bytes, and with 4,857,600 used that
				// leaves 100,000,000 unused.
				ltunused = ua.max_mailbox_size * 1024 -  userSpace.iUsedSize_byte;

				jso.put("name",ua.username);
				jso.put("domain",ua.m_domain);
				jso.put("firstName",ua.m_UserProfile.first_name);
				if(ua.m_UserDepartments!=null){
					jso.put("department",ua.m_UserDepartments.getDepartmentNames());
				}
				jso.put("allocatedUsedSpace",Util.k2m(ua.max_mailbox_size)+ms.resource.getString("common.m")+"("+Util.formatbytesString(userSpace.iUsedSize_byte)+")");
				jso.put("modifyTime", ua.ModifyTime.toLocaleString());
				jso.put("createTime", Util.getDateFromLong_str(ua.m_UserModule.createtime));
				jso.put("isExpired", ua.m_UserModule.isExpired());
				
				// A negative result, which includes every account whose quota is -1, is shown as
				// "-1M" rather than as a formatted size.
				if(ltunused<0){
					jso.put("unused","-1M");
				}
				else{
					jso.put("unused",Util.formatbytesString(ltunused));
				}
				// Integer division truncates to whole megabytes: 100,000,000 bytes become 97,656
				// KB and then 95 MB.
				int iunuseM = (int)(ltunused/1024/1024);
				// exp 1 keeps accounts above the threshold and always keeps those with quota -1,
				// exp 2 keeps an exact match, exp 3 keeps accounts below it, both excluding quota
				// -1, and any other value keeps every account.
				switch(ikey){
				case 1:{
					if(ua.max_mailbox_size==-1||iunuseM>iunUsed){
						tempList.add(jso);
					}
				}break;
				case 2:{
					if(ua.max_mailbox_size!=-1&&iunuseM==iunUsed){
						tempList.add(jso);
					}	
				}break;
				case 3:{
					if(ua.max_mailbox_size!=-1&&iunuseM<iunUsed){
						tempList.add(jso);
					}	
				}break;
				default:{
					tempList.add(jso);
				}
				}
			}

			
			

			int total = tempList.size();
			
			// Clamping the start to the total keeps subList in range: with 25 rows, start 20 and
			// 10 per page the slice is 20 to 25, and start 40 becomes 25 and gives an empty slice.
			i_StartIndex = Math.min(i_StartIndex, total);
			if(total>=i_StartIndex+ilimit){
				tempList = tempList.subList(i_StartIndex,i_StartIndex +ilimit);
			}
			else{
				tempList = tempList.subList(i_StartIndex,total);
			}
			
			// The total is counted after filtering and before slicing, so the client can page
			// through the filtered list.
			hsValues.put("total",total);
			hsValues.put("items",tempList);
		}
		catch (Exception e){
			e.printStackTrace();
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(ms.session_id,1, 1306261417,
						"获取用户剩余空间失败！" + e.getMessage());
			}else{
				MailMain.s_log.log(ms.session_id,1, 1306261417,
						"Failed to get user space" + e.getMessage());
			}
			AjaxUtil.ajaxFail(req, res, "info.ajax.fail", null,hsValues);
			return;
		}
		
		
		AjaxUtil.ajaxSuccess(req, res, "info.ajax.success", null,hsValues);
	}
}
