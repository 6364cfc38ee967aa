package dorvetix.monitor;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;

import dorvetix.util.db.UserUtilDB;
import dorvetix.web.MailMain;

/**
 * Key performance figures of this web server, shown on the system monitor page: web response and
 * running times, logins of the day, mail counts and sizes (totals from the log statistics, and
 * today's counts from the sending and delivering code), held-up mails, database time, users and
 * free storage.
 */
public class KPIMonitor {
	/**
	 * This holds the class load time until setWebStartTime is called.
	 */
	private static long s_lWebStartTime = System.currentTimeMillis();

	private static long s_lResponseNum = 0;

	private static long s_lResponseTotal = 0;

	private static int s_iSystemDBTime = 0;

	/**
	 * Starting empty makes the first checkDay always take the date and reset the day counters.
	 */
	private static String s_sToday = "";

	private static HashSet s_hsDayLogin = new HashSet();

	private static long s_lTodaySendMailNum = 0;

	private static long s_lTodayRecvMailNum = 0;

	private static long s_lSendMailNum = 0;

	private static long s_lRecvMailNum = 0;

	private static long s_lSendMailDataMByte = 0;

	private static long s_lRecvMailDataMByte = 0;

	private static long s_lHoldupVirusmailNum = 0;

	private static long s_lHoldupJunkmailNum = 0;

	/** Clears the counters of the day when the date has changed. */
	private static void checkDay() {
		// checkDay is not synchronized itself. It is only called from synchronized methods, which
		// hold the class lock. "Today" is the server's local date.
		String sToday = new SimpleDateFormat("yyyyMMdd").format(new Date());
		if (!sToday.equals(s_sToday)) {
			s_sToday = sToday;
			s_hsDayLogin.clear();
			s_lTodaySendMailNum = 0;
			s_lTodayRecvMailNum = 0;
		}
	}

	/** Sets the counters of the day back to zero (run at midnight). */
	public static synchronized void clearToday() {
		// Setting the date here keeps the next checkDay from clearing the counters a second time.
		s_sToday = new SimpleDateFormat("yyyyMMdd").format(new Date());
		s_hsDayLogin.clear();
		s_lTodaySendMailNum = 0;
		s_lTodayRecvMailNum = 0;
	}

	public static synchronized void setWebStartTime(long lTime) {
		s_lWebStartTime = lTime;
	}

	/** Running time since the start, as "days hh:mm:ss". */
	public static synchronized String getWebRunningTime() {
		// For example, 90061 seconds is 1 day and 3661 seconds, shown as "1 01:01:01".
		long lSec = (System.currentTimeMillis() - s_lWebStartTime) / 1000;
		long lDays = lSec / 86400;
		lSec %= 86400;
		return lDays + " " + twoDigits(lSec / 3600) + ":" + twoDigits(lSec % 3600 / 60) + ":" + twoDigits(lSec % 60);
	}

	private static String twoDigits(long l) {
		return l < 10 ? "0" + l : String.valueOf(l);
	}

	/** Records the milliseconds one request of the given type took. */
	public static synchronized void setWebResponseTime(String type, String uid, String domain, int iMillis) {
		// Negative times are ignored and do not count as a request.
		if (iMillis < 0) {
			return;
		}
		s_lResponseNum++;
		s_lResponseTotal += iMillis;
	}

	/** The mean response time in milliseconds of the requests since the start. */
	public static synchronized long getWebResponseTime() {
		// The division truncates, and the result is 0 before the first request.
		return s_lResponseNum == 0 ? 0 : s_lResponseTotal / s_lResponseNum;
	}

	public static synchronized void setSystemDBTime(int iMillis) {
		s_iSystemDBTime = iMillis;
	}

	/** Milliseconds the last full read of the account list took. */
	public static synchronized int getSystemDBTime() {
		return s_iSystemDBTime;
	}

	public static synchronized void addWebDayLogin(String useraccount) {
		checkDay();
		if (useraccount != null) {
			// The name is lower-cased, so logins that differ only in case count once.
			s_hsDayLogin.add(useraccount.toLowerCase());
		}
	}

	/** Distinct accounts logged in today. */
	public static synchronized int getWebDayLoginNum() {
		checkDay();
		return s_hsDayLogin.size();
	}

	public static synchronized void addTodaySendMailNum(int i) {
		checkDay();
		s_lTodaySendMailNum += i;
	}

	public static synchronized long getTodaySendMailNum() {
		checkDay();
		return s_lTodaySendMailNum;
	}

	public static synchronized void addTodayRecvMailNum(int i) {
		checkDay();
		s_lTodayRecvMailNum += i;
	}

	public static synchronized long getTodayRecvMailNum() {
		checkDay();
		return s_lTodayRecvMailNum;
	}

	public static synchronized void addSendMailNum(int i) {
		// The totals below are kept since the start and are never cleared at the change of day.
		s_lSendMailNum += i;
	}

	public static synchronized long getSendMailNum() {
		return s_lSendMailNum;
	}

	public static synchronized void addRecvMailNum(int i) {
		s_lRecvMailNum += i;
	}

	public static synchronized long getRecvMailNum() {
		return s_lRecvMailNum;
	}

	public static synchronized void addSendMailDataMByte(int i) {
		s_lSendMailDataMByte += i;
	}

	public static synchronized long getSendMailDataMByte() {
		return s_lSendMailDataMByte;
	}

	public static synchronized void addRecvMailDataMByte(int i) {
		s_lRecvMailDataMByte += i;
	}

	public static synchronized long getRecvMailDataMByte() {
		return s_lRecvMailDataMByte;
	}

	public static synchronized void addHoldupVirusmailNum(int i) {
		s_lHoldupVirusmailNum += i;
	}

	public static synchronized long getHoldupVirusmailNum() {
		return s_lHoldupVirusmailNum;
	}

	public static synchronized void addHoldupJunkmailNum(int i) {
		s_lHoldupJunkmailNum += i;
	}

	/** Mails held up for their content (junk, sensitive words). */
	public static synchronized long getHoldupSensitivemailNum() {
		return s_lHoldupJunkmailNum;
	}

	/** Number of accounts in the account index. */
	public static int getUserRegNum() {
		Connection conn = null;
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			conn = UserUtilDB.getUserUtilDBConn();
			stm = conn.prepareStatement("select count(username) as s from accountutil");
			rs = stm.executeQuery();
			// With no row the result is 0, and any error also gives 0, so 0 does not prove there
			// are no accounts.
			return rs.next() ? rs.getInt("s") : 0;
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stm != null)
					stm.close();
				if (conn != null)
					conn.close();
			} catch (Exception e) {
			}
		}
	}

	/** Free megabytes on the mail storage folders. */
	public static long getAvailableStorageSpace() {
		long lFree = 0;
		try {
			dorvetix.maildir.MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
			for (int i = 0; mdes != null && i < mdes.length; i++) {
				// Each folder is rounded down to whole megabytes, so 1.5 GB free counts as 1536.
				// An error stops the sum and returns what was added so far.
				lFree += new File(mdes[i].m_Path).getUsableSpace() / (1024 * 1024);
			}
		} catch (Exception e) {
		}
		return lFree;
	}
}
