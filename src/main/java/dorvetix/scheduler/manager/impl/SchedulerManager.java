/*
 * Stores and queries calendar entries (t_scheduler), reminder events (t_event) and their trigger
 * logs (t_event_log) through JDBC. Each call takes a fresh connection from SchedulerDB and closes
 * it in a finally block. Apart from the migrate methods, every read or write catches its database
 * errors, prints them and returns normally, so callers see a failure only as null, an empty list
 * or an unchanged row. Times are kept as epoch milliseconds in long columns. Each event carries a
 * precomputed next trigger time: addEvent and refreshOmittedEvents compute it with no log, while
 * afterEventExecute writes a log and then recomputes it for the next period, relying on
 * java.util.Date normalising out-of-range fields in local time.
 */
package dorvetix.scheduler.manager.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import dorvetix.scheduler.model.Event;
import dorvetix.scheduler.model.EventLog;
import dorvetix.scheduler.model.Scheduler;
import dorvetix.scheduler.util.SchedulerDB;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * 功能描述 : 电子邮件日程管理器 技术描述 : 增加，查找等功能
 */
public class SchedulerManager {
	
	/**
	 * The single shared instance is created when the class loads; the class has no other fields,
	 * so concurrent callers share nothing but the database.
	 */
	private static SchedulerManager instance = new SchedulerManager();

	private SchedulerManager() {
	}

	/**
	 * Returns the instance built at class load, creating one only if the field is null.
	 */
	public static SchedulerManager getInstance() {
		if (instance == null) {
			instance = new SchedulerManager();
		}
		return instance;
	}

	/**
	 * 功能描述 : 增加一个日程
	 * 
	 */
	public void add(Scheduler sche) {
		// A null entry is ignored without touching the database.
		if (sche == null)
			return;
		String sql = "insert into t_scheduler(f_id, f_start_time, f_end_time, f_subject, f_location,"
				+ "f_content, f_share,f_creator_id,f_create_time,f_owner,f_owner_domain)" + " values(?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			// The generated id is written back into the passed object, so the caller can read the
			// new key after the call returns.
			if (sche.id == null) {
				sche.id = Util.getSNO();
			}
			pstmt.setString(1, sche.id);
			// A null start or end time is stored as 0 rather than SQL NULL, and find later turns
			// that 0 into a Date at the epoch.
			long lStartTime = 0;
			if (sche.startTime != null) {
				lStartTime = sche.startTime.getTime();
			}
			pstmt.setLong(2, lStartTime);
			long lendTime = 0;
			if (sche.endTime != null) {
				lendTime = sche.endTime.getTime();
			}
			pstmt.setLong(3, lendTime);
			pstmt.setString(4, sche.subject);
			pstmt.setString(5, sche.location);
			pstmt.setString(6, sche.content);
			pstmt.setString(7, sche.share);
			pstmt.setString(8, sche.creatorId);
			// createTime must be set: a null here throws a NullPointerException, which the
			// SQLException handler does not catch, so it reaches the caller after the finally
			// block has closed the statement and connection.
			pstmt.setLong(9, sche.createTime.getTime());
			pstmt.setString(10, sche.owner);
			pstmt.setString(11, sche.ownerDomain);
			// Placeholder order follows the column list above, which differs from the column order
			// used by migrateSecheduler.
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
	}

	/**
	 * 功能描述: 删除日程
	 */
	public void del(String scheduleid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// A null or unknown id matches no row, so nothing is deleted and no error is raised.
		String sql = "delete from t_scheduler where f_id=?";
		try {
			conn = SchedulerDB.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, scheduleid);
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(stmt);
			SchedulerDB.close(conn);
		}
	}

	/**
	 * 功能:修改日程
	 * 
	 */
	public void update(Scheduler sche) {
		// Only times, subject, location, content and share are rewritten; creator, owner, owner
		// domain and create time keep their stored values, and an unknown id updates no row.
		String sql = "update t_scheduler ";
		sql += " set f_start_time=?, f_end_time=?, f_subject=?, f_location=?, f_content=?, f_share=? ";
		sql += " where f_id=?";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			// Auto-commit is off, so the update takes effect only at the commit below; any
			// failure, including a null entry, is caught by the broad handler and only printed.
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			long lStartTime = 0;
			if (sche.startTime != null) {
				lStartTime = sche.startTime.getTime();
			}
			pstmt.setLong(1, lStartTime);
			long lendTime = 0;
			if (sche.endTime != null) {
				lendTime = sche.endTime.getTime();
			}
			pstmt.setLong(2, lendTime);
			pstmt.setString(3, sche.subject);
			pstmt.setString(4, sche.location);
			pstmt.setString(5, sche.content);
			pstmt.setString(6, sche.share);
			pstmt.setString(7, sche.id);
			pstmt.executeUpdate();
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
	}

	/**
	 * 功能描述 : 查找指定日程
	 * @param scheduleid 日程ID
	 * @return
	 */
	public Scheduler find(String scheduleid) {
		// Returns null for a null id, for no match and for any database error, since both handlers
		// swallow exceptions without printing them.
		if (scheduleid == null)
			return null;
		String sql = "select * from t_scheduler where f_id=? ";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Scheduler sche = null;
		try {
			conn = SchedulerDB.getConnection();
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, scheduleid);
			rs = pstmt.executeQuery();
			// If several rows matched, each one overwrites sche and the last row read is returned.
			while (rs.next()) {
				try {
					sche = new Scheduler();
					sche.id = rs.getString("f_id");
					// A stored 0 from a null time in add comes back as a Date at the epoch, not as
					// null.
					sche.startTime = new Date(rs.getLong("f_start_time"));
					sche.endTime = new Date(rs.getLong("f_end_time"));
					sche.createTime = new Date(rs.getLong("f_create_time"));
					sche.creatorId = rs.getString("f_creator_id");
					sche.content = rs.getString("f_content");
					sche.subject = rs.getString("f_subject");
					sche.location = rs.getString("f_location");
					sche.share = rs.getString("f_share");
					sche.owner = rs.getString("f_owner");
					sche.ownerDomain = rs.getString("f_owner_domain");
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		} finally {
			SchedulerDB.close(rs);
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
		return sche;
	}

	/**
	 * 查找指定时间范围的日程列表
	 * 
	 * @param useruid
	 * @param domain
	 * @param beginDate
	 * @param endDate
	 * @return
	 */
	public List find(String useruid, String domain, Date beginDate, Date endDate) {
		// Passes no shared ids and no edit-permission owners, so only entries the user created or
		// owns are returned.
		return find(useruid, domain, beginDate, endDate, null, null);
	}

	/**
	 * 
	 * 查找指定时间范围的日程列表
	 * 
	 * @param useruid
	 * @param domain
	 * @param beginDate
	 * @param endDate
	 * @param scheIds
	 *            共享的日程ID列表
	 * @param shareEdits
	 *            有编辑权限的日程所有者地址列表
	 * @return
	 */
	public List find(String useruid, String domain, Date beginDate, Date endDate, Set scheIds, Set shareEdits) {
		// Returns null only when both the user id and the domain are null or empty; if just one of
		// them is given, the query still runs.
		if ((useruid == null || "".equals(useruid)) && (domain == null || "".equals(domain))) {
			return null;
		}
		// f_creator_id is compared with the joined address, while the owner columns are compared
		// with its two halves; user U in domain D binds "U@D", "U" and "D" as the first three
		// parameters.
		String emailAddress = useruid + "@" + domain;
		// 查询参数，按占位符顺序绑定
		List params = new ArrayList();
		String sql = "select * from t_scheduler";
		sql += " where  ( f_creator_id=? ";
		sql += " or (f_owner=? and f_owner_domain=? )";
		params.add(emailAddress);
		params.add(useruid);
		params.add(domain);
		// Each shared id adds one placeholder and one bound value in the same iteration, which
		// keeps params aligned with the question marks; two ids give "or f_id in (?,?)" bound as
		// parameters 4 and 5.
		if (scheIds != null && scheIds.size() > 0) {
			Iterator ite = scheIds.iterator();
			String inSql = "";
			while (ite.hasNext()) {
				if (!inSql.equals("")) {
					inSql += ",";
				}
				inSql += "?";
				params.add(String.valueOf(ite.next()));
			}
			sql += " or f_id in (" + inSql + ")";
		}
		// 有编辑权限的日程列表
		if (shareEdits != null && shareEdits.size() > 0) {
			Iterator ite = shareEdits.iterator();
			String inSql = "";
			while (ite.hasNext()) {
				if (!inSql.equals("")) {
					inSql += ",";
				}
				inSql += "?";
				params.add(String.valueOf(ite.next()));
			}
			sql += " or concat(f_owner,'@',f_owner_domain) in (" + inSql + ")";
		}
		// Closes the parenthesis opened after where, so the date bounds below apply to every
		// alternative joined by or.
		sql += " )";
		// The caller's Date is changed in place. It is set to local midnight, and dividing then
		// multiplying by 1000 drops leftover milliseconds, so 15:42:07.350 becomes 00:00:00.000 of
		// the same day. The long result is written into the SQL text rather than bound.
		if (beginDate != null) {
			beginDate.setHours(0);
			beginDate.setMinutes(0);
			beginDate.setSeconds(0);
			beginDate.setTime(beginDate.getTime() / 1000 * 1000);
			long dateBefore = beginDate.getTime();
			sql += " and f_start_time>=" + dateBefore;
		}
		// The upper bound is likewise midnight at the start of endDate's day, and endDate is also
		// modified in place; both bounds test f_start_time only.
		if (endDate != null) {
			endDate.setHours(0);
			endDate.setMinutes(0);
			endDate.setSeconds(0);
			endDate.setTime(endDate.getTime() / 1000 * 1000);
			long dateAfter = endDate.getTime();
			sql += " and f_start_time<=" + dateAfter;
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try {
			conn = SchedulerDB.getConnection();
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			// All values, including shared ids converted with String.valueOf, are bound as strings
			// in the order they were collected.
			for (int i = 0; i < params.size(); i++) {
				pstmt.setString(i + 1, (String) params.get(i));
			}
			rs = pstmt.executeQuery();
			// A row that fails to map is printed and skipped while the others are kept; on a query
			// error the rows collected so far are returned, so the result is never null here.
			while (rs.next()) {
				try {
					Scheduler sche = new Scheduler();
					sche.id = rs.getString("f_id");
					sche.startTime = new Date(rs.getLong("f_start_time"));
					sche.endTime = new Date(rs.getLong("f_end_time"));
					sche.createTime = new Date(rs.getLong("f_create_time"));
					sche.creatorId = rs.getString("f_creator_id");
					sche.content = rs.getString("f_content");
					sche.subject = rs.getString("f_subject");
					sche.location = rs.getString("f_location");
					sche.share = rs.getString("f_share");
					sche.owner = rs.getString("f_owner");
					sche.ownerDomain = rs.getString("f_owner_domain");
					list.add(sche);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(rs);
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
		return list;
	}

	/**
	 * 功能描述: 查找指定月日程，日，周的查询 技术描述:
	 * @param month 查找月
	 * @return
	 */
	public List find(String useruid, String domain, int month) {
		// month is zero-based as in Date.setMonth, and the year is the current one. The day is set
		// to 1 before the month so that a later day of today cannot roll over: on the 31st,
		// setting month 1 (February) would otherwise land in March.
		Date beginDate = new Date();
		beginDate.setDate(1);
		beginDate.setMonth(month);
		beginDate.setHours(0);
		beginDate.setMinutes(0);
		beginDate.setSeconds(0);
		Date endDate = new Date();
		endDate.setDate(1);
		// A month + 1 of 12 normalises to January of the next year, so month 11 covers December 1
		// up to January 1, both at midnight.
		endDate.setMonth(month + 1);
		endDate.setHours(0);
		endDate.setMinutes(0);
		endDate.setSeconds(0);
		return find(useruid, domain, beginDate, endDate);
	}

	/**
	 * 功能描述: 查找指定日期的日程，日的查询 技术描述:
	 * 
	 * @param date
	 *            查找日期
	 * @param intergral
	 *            查找时间点前后的范围
	 * @return
	 */
	public List find(String useruid, String domain, Date date, int intergral) {
		// A null date means now. A given date is changed in place because it becomes the end
		// bound.
		if (date == null) {
			date = new Date();
		}
		Date beginDate = new Date();
		beginDate.setTime(date.getTime());
		// Date normalises days out of range: with date on the 10th and intergral 3 the range runs
		// from the 7th to the 13th, and from the 2nd it reaches back into the previous month.
		beginDate.setDate(beginDate.getDate() - intergral);
		beginDate.setHours(0);
		beginDate.setMinutes(0);
		beginDate.setSeconds(0);
		// endDate is the caller's object, not a copy, so after the call it holds the end of the
		// range.
		Date endDate = date;
		endDate.setDate(endDate.getDate() + intergral);
		endDate.setHours(0);
		endDate.setMinutes(0);
		endDate.setSeconds(0);
		return find(useruid, domain, beginDate, endDate);
	}

	/**
	 * 查找指定周日程
	 * 
	 * @param useruid
	 * @param domain
	 * @param timestamp
	 *            当前用户时间
	 * @param intergral
	 *            查找时间点前后的范围
	 * @return
	 */
	public List find(String useruid, String domain, String timestamp, int intergral) {
		Date date = new Date();
		// An empty or missing timestamp, or one that Util.getLong4String converts to 0, falls back
		// to the current time. Only hours and minutes are cleared here; the range query clears
		// seconds and milliseconds.
		if (timestamp != null && !"".equals(timestamp)) {
			long sDateL = Util.getLong4String(timestamp);
			if (sDateL != 0) {
				date.setTime(sDateL);
				date.setHours(0);
				date.setMinutes(0);
			}
		}
		return find(useruid, domain, date, intergral);
	}

	public void addEvent(Event event) {
		if (event == null)
			return;
		// happenTime must be computed before binding because the insert stores event.happenTime;
		// the null log selects first-time scheduling. If startTime is null or repeatType is
		// outside 0 to 5, happenTime keeps whatever value the event already had.
		calculateEventNextHappenTime(event, null);
		String sql = "insert into t_event(f_id, f_starttime, f_endtime, f_repeattype, f_time,f_notifytype, "
				+ "f_happentime,f_guid,f_rcpt) values(?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			// The generated id is written back into the event, so callers can later pass it to
			// delEvent or getEvent.
			if (event.id == null) {
				event.id = Util.getSNO();
			}
			pstmt.setString(1, event.id);
			long lStartTime = 0;
			if (event.startTime != null) {
				lStartTime = event.startTime.getTime();
			}
			pstmt.setLong(2, lStartTime);
			long lEndTime = 0;
			if (event.endTime != null) {
				lEndTime = event.endTime.getTime();
			}
			pstmt.setLong(3, lEndTime);
			pstmt.setInt(4, event.repeatType);
			pstmt.setInt(5, event.time);
			pstmt.setString(6, event.notifyType);
			pstmt.setLong(7, event.happenTime);
			pstmt.setString(8, event.guid);
			pstmt.setString(9, event.rcpt);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
	}

	public void delEvent(String eventId) {
		// Null or empty ids are ignored without a query.
		if (eventId == null || "".equals(eventId)) {
			return;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "delete from t_event where f_id=?";
		try {
			conn = SchedulerDB.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, eventId);
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(stmt);
			SchedulerDB.close(conn);
		}
	}

	/**
	 * 功能描述 : 修改周期性触发事件 ，这里有计算下次触发时间 技术描述 :
	 * 
	 */
	public void updateEvent(Event event, EventLog el) {
		// A non-null log makes the repeat calculators advance to the following period instead of
		// looking for the first future slot; the result is then written back with every other
		// column.
		calculateEventNextHappenTime(event, el);
		updateEvent(event);
	}

	/**
	 * 功能描述 : 修改周期性触发事件，直接修改 技术描述 :
	 * 
	 */
	private void updateEvent(Event event) {
		// Rewrites every column of the row with event.id. A null startTime throws inside the try
		// and is only printed, leaving the row unchanged; a null endTime is stored as 0.
		String sql = "update t_event ";
		sql += " set f_starttime=?, f_endtime=?, f_repeattype=?, f_time=?, f_notifytype=?, f_happentime=?,f_guid=?, f_rcpt=? ";
		sql += " where f_id=?";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, event.startTime.getTime());
			pstmt.setLong(2, event.endTime == null ? 0 : event.endTime.getTime());
			pstmt.setInt(3, event.repeatType);
			pstmt.setInt(4, event.time);
			pstmt.setString(5, event.notifyType);
			pstmt.setLong(6, event.happenTime);
			pstmt.setString(7, event.guid);
			pstmt.setString(8, event.rcpt);
			pstmt.setString(9, event.id);
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
	}

	/**
	 * 功能描述 : 枚举全部事件 技术描述 :
	 * 
	 */
	public static void listAllEvents() {
		// Prints one line per event to standard output, ordered by trigger time, with times in the
		// local format of toLocaleString.
		String sql = "select * from t_event";
		sql += " order by f_happentime ";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Event event = new Event();
				event.id = rs.getString("f_id");
				event.startTime = new Date(rs.getLong("f_starttime"));
				event.endTime = new Date(rs.getLong("f_endtime"));
				event.time = rs.getInt("f_time");
				event.repeatType = rs.getInt("f_repeattype");
				event.notifyType = rs.getString("f_notifytype");
				event.happenTime = rs.getLong("f_happentime");
				event.guid = rs.getString("f_guid");
				event.rcpt = rs.getString("f_rcpt");
				System.out.println("event id:" + event.id + " starttime:"
						+ event.startTime.toLocaleString() + " endtime:"
						+ event.endTime.toLocaleString() + " time:" + event.time
						+ " repeatType:" + event.repeatType + " notifyType:"
						+ event.notifyType + " happenTime:"
						+ new Date(event.happenTime).toLocaleString() + " guid:"
						+ event.guid + " rcpt:" + event.rcpt);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(rs);
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
	}

	/**
	 * 功能描述 : 在指定的时间范围内，寻找要被触发的事件的列表 技术描述 :
	 * @param startTime 开始时间
	 * @param duration 持续分钟数
	 * @return
	 */
	public List findEvents(Date startTime, int duration, String guid) {
		// The caller's startTime is changed in place: seconds are cleared, then minutes advance by
		// duration, so afterwards it holds the end of the window.
		if (startTime == null) {
			return null;
		}
		startTime.setSeconds(0);
		// With startTime 10:05:30 and duration 5, the window runs from 10:05:00 to 10:10:00 with
		// both ends inclusive; milliseconds are left as they were.
		long begintTime = startTime.getTime();
		startTime.setMinutes(startTime.getMinutes() + duration);
		long endTime = startTime.getTime();
		List list = new ArrayList();
		String sql = "select * from t_event " + "where f_happentime>=" + begintTime + " and f_happentime<=" + endTime
				+ " ";
		// guid is matched as a substring through LIKE, so one value can select several events; it
		// is trimmed only when it is bound.
		if (guid != null && !"".equals(guid)) {
			sql += " and f_guid like ?";
		}
		sql += " order by f_happentime ";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			if (guid != null && !"".equals(guid)) {
				pstmt.setString(1, "%" + guid.trim() + "%");
			}
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Event event = new Event();
				event.id = rs.getString("f_id");
				event.startTime = new Date(rs.getLong("f_starttime"));
				event.endTime = new Date(rs.getLong("f_endtime"));
				event.time = rs.getInt("f_time");
				event.repeatType = rs.getInt("f_repeattype");
				event.notifyType = rs.getString("f_notifytype");
				event.happenTime = rs.getLong("f_happentime");
				event.guid = rs.getString("f_guid");
				event.rcpt = rs.getString("f_rcpt");
				list.add(event);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(rs);
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
		return list;
	}

	/**
	 * 功能描述: 查找某一个事件
	 * 
	 * @param id
	 * @param guid
	 * @return
	 */
	public Event getEvent(String id, String guid) {
		// At least one of id and guid must be non-empty; otherwise null is returned without a
		// query.
		if ((id == null || "".equals(id))
				&& (guid == null || "".equals(guid))) {
			return null;
		}
		// "where 1=1" lets each optional filter be appended with "and", whichever of them are
		// present.
		String sql = "select * from t_event where 1=1 ";
		if (id != null && !"".equals(id)) {
			sql += " and f_id=? ";
		}
		if (guid != null && !"".equals(guid)) {
			sql += " and f_guid like ? ";
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			// index advances only for filters that were appended, so placeholders and values stay
			// aligned whether one or both are used.
			int index = 1;
			if (id != null && !"".equals(id)) {
				pstmt.setString(index++, id.trim());
			}
			if (guid != null && !"".equals(guid)) {
				pstmt.setString(index++, "%" + guid.trim() + "%");
			}
			rs = pstmt.executeQuery();
			// Only the first mapped row is returned, and the finally block still closes resources
			// on that early return. A substring guid can match several events, and the query sets
			// no order.
			while (rs.next()) {
				try {
					Event event = new Event();
					event.id = rs.getString("f_id");
					event.startTime = new Date(rs.getLong("f_starttime"));
					event.endTime = new Date(rs.getLong("f_endtime"));
					event.repeatType = rs.getInt("f_repeattype");
					event.time = rs.getInt("f_time");
					event.notifyType = rs.getString("f_notifytype");
					event.happenTime = rs.getLong("f_happentime");
					event.guid = rs.getString("f_guid");
					event.rcpt = rs.getString("f_rcpt");
					return event;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(rs);
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
		// Reached when no row matched, when every row failed to map, or when the query failed.
		return null;
	}

	/**
	 * 根据guid删除事件
	 * 
	 * @param guid
	 */
	public void delEventByGuid(String guid) {
		// Deletes every event whose guid contains the given text, not only an exact match; unlike
		// getEvent and findEvents, the value is not trimmed.
		if (guid == null || "".equals(guid)) {
			return;
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "delete from t_event where f_guid like ?";
		try {
			conn = SchedulerDB.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, "%" + guid + "%");
			stmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(stmt);
			SchedulerDB.close(conn);
		}
	}

	/**
	 * 找到事件的的EventLog
	 * 
	 * @param eventId
	 * @return
	 */
	public EventLog findLastEventLog(String eventId) {
		// Returns the first log in the list, or null if there are none. findEventLogByEventId sets
		// no order, and with a null or empty id it returns logs of every event.
		EventLog el = null;
		List eventLogList = findEventLogByEventId(eventId);
		if (eventLogList != null && eventLogList.size() >= 1) {
			el = (EventLog) eventLogList.get(0);
		}
		return el;
	}

	/**
	 * 得到事件的eventlog
	 * 
	 * @param eventId
	 * @return
	 */
	public List findEventLogByEventId(String eventId) {
		List<EventLog> eventLogList = new ArrayList<EventLog>();
		// With a null or empty eventId no filter is added, and every log in the table is returned.
		String sql = "select * from t_event_log  where 1=1 ";
		if (eventId != null && !"".equals(eventId)) {
			sql += " and f_event_id=?";
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			if (eventId != null && !"".equals(eventId)) {
				pstmt.setString(1, eventId.trim());
			}
			rs = pstmt.executeQuery();
			// A row that fails to map is printed and skipped; on a query error the logs read so
			// far are returned, so the result is never null.
			while (rs.next()) {
				try {
					EventLog el = new EventLog();
					el.id = rs.getString("f_id");
					el.triggerTime = new Date(rs.getLong("f_trigger_time"));
					el.eventId = rs.getString("f_event_id");
					eventLogList.add(el);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(rs);
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
		return eventLogList;
	}

	/**
	 * 功能描述 : 新增一个事件日志 技术描述 :
	 * 
	 */
	public void addEventLog(EventLog el) {
		// triggerTime must be non-null: a null throws a NullPointerException that the SQLException
		// handler does not catch. When the log has no id, a generated one is written back into it.
		String sql = "insert into t_event_log(f_id, f_event_id, f_trigger_time) values(?, ?, ?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			if (el.id == null) {
				el.id = Util.getSNO();
			}
			pstmt.setString(1, el.id);
			pstmt.setString(2, el.eventId);
			pstmt.setLong(3, el.triggerTime.getTime());
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
	}

	/**
	 * 功能描述 : 事件执行之后的处理 技术描述 :
	 * 
	 */
	public void afterEventExecute(Event event) {
		// The log is stored first with the current time and then passed on, so the calculators
		// treat the event as already run and move it to its next period. A non-repeating event
		// again gets start plus offset. Any failure is printed and not rethrown.
		try {
			EventLog el = new EventLog();
			el.id = Util.getSNO();
			el.eventId = event.id;
			el.triggerTime = new Date();
			addEventLog(el);
			updateEvent(event, el);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 功能描述: 计算事件的下次触发时间
	 * 
	 * @param event
	 * @param el
	 *            事件日志
	 * @return
	 */
	private long calculateEventNextHappenTime(Event event, EventLog el) {
		// Dispatches on repeatType 0 to 5, and each calculator both writes event.happenTime and
		// returns it. A null event or startTime, or any other repeatType, returns 0 and leaves
		// happenTime untouched.
		if (event == null) {
			return 0;
		}
		long happenTime = 0;
		if (event.startTime == null) {
			return 0;
		}
		int repeatType = event.repeatType;
		if (event.repeatType == 0) { // 无循环
			happenTime = repeatNone(event, el);
		} else if (event.repeatType == 1) { // 每天
			happenTime = repeatEveryDay(event, el);
		} else if (event.repeatType == 2) { // 每个工作日
			happenTime = repeatWorkingDay(event, el);
		} else if (event.repeatType == 3) { // 每周
			happenTime = repeatEveryWeek(event, el);
		} else if (event.repeatType == 4) { // 每月
			happenTime = repeatEveryMonth(event, el);
		} else if (event.repeatType == 5) { // 每年
			happenTime = repeatEveryYear(event, el);
		}
		return happenTime;
	}

	/**
	 * 功能描述: 计算不重复循环的执行时间
	 * 
	 * @param event
	 * @param el
	 * @return
	 */
	private long repeatNone(Event event, EventLog el) {
		// Ignores the log and the clock: the trigger is startTime shifted by event.time minutes
		// with seconds cleared, so a 09:00 start with time 30 gives 09:30 on the same date.
		if (event == null) {
			return 0;
		}
		long happenTime = 0;
		// Works on a clone, so event.startTime itself is not shifted.
		Date date = (Date) event.startTime.clone();
		date.setMinutes(event.startTime.getMinutes() + event.time);
		date.setSeconds(0);
		happenTime = date.getTime();
		event.happenTime = happenTime;
		return happenTime;
	}

	/**
	 * 功能描述: 计算每天重复的执行时间 每天重复计算 计算的时候分为刚初始化用户数据的计算，和事件正常执行之后的计算
	 * 一是将事件起始时间即事件星期之前的日期是为无效的，需要将已经过去的日子往后延迟一天， 但事件正常执行之后就无需 重新计算日期了
	 * 
	 * @param event
	 * @param el
	 * @return
	 */
	private long repeatEveryDay(Event event, EventLog el) {
		if (event == null) {
			return 0;
		}
		long happenTime = 0;

		boolean isFirst = false;
		if (el == null) {
			isFirst = true;
		}
		// date starts from now, so it keeps today's date; only the hour and minute come from
		// startTime. event.time is added in minutes, with overflow carried into the hour, so a
		// 09:50 start with time 20 gives 10:10.
		Date date = new Date();
		Date now = new Date();
		date.setHours(event.startTime.getHours());// 设定时间为事件起始时间的时分
		date.setMinutes(event.startTime.getMinutes() + event.time);
		// On first scheduling, today's slot is kept unless it has passed; at 14:00 with a 09:00
		// slot the result is 09:00 tomorrow. After a run the slot always moves to the day after
		// now.
		if (isFirst) {
			if (date.compareTo(now) < 0) { // 时间已经过去,将其设定为明天
				date.setDate(now.getDate() + 1);
			}
		} else {
			date.setDate(now.getDate() + 1);
		}
		date.setSeconds(0);
		happenTime = date.getTime();
		event.happenTime = happenTime;
		return happenTime;

	}

	/**
	 * 功能描述: 计算每周工作日重复的执行时间 每周工作日重复计算 与每天重复一样，计算的时候分为刚初始化用户数据的计算，和事件正常执行之后的计算
	 * 
	 * @param event
	 * @param el
	 * @return
	 */
	private long repeatWorkingDay(Event event, EventLog el) {
		if (event == null) {
			return 0;
		}
		long happenTime = 0;
		Date date = new Date();
		Date now = new Date();
		// getDay counts 0 for Sunday through 6 for Saturday; the slot starts as today at the
		// start's hour and minute plus event.time.
		date.setHours(event.startTime.getHours());// 设定时间为事件起始时间的时分
		date.setMinutes(event.startTime.getMinutes() + event.time);
		boolean isFirst = false;
		if (el == null) { // 刚初始化的事件
			isFirst = true;
		}
		// First scheduling with the slot already past: Friday moves 3 days and Saturday 2 days,
		// both to Monday, and any other day moves one day. If the slot is still ahead, Saturday
		// and Sunday move to Monday and a weekday keeps today.
		if (isFirst) { // 刚初始化的事件,今天的触发时刻已过或今天是周末才推到下一个工作日
			if (date.compareTo(now) < 0) {
				if (date.getDay() == 5) { // 星期五，跳过2天,到星期一
					date.setDate(date.getDate() + 3);
				} else if (date.getDay() == 6) {// 星期六，跳过1天,到星期一
					date.setDate(date.getDate() + 2);
				} else {
					date.setDate(date.getDate() + 1);
				}
			} else if (date.getDay() == 6) { // 星期六，跳过1天,到星期一
				date.setDate(date.getDate() + 2);
			} else if (date.getDay() == 0) { // 星期日，到星期一
				date.setDate(date.getDate() + 1);
			}
		} else { // 已经执行完的事件,到下一天
			if (date.getDay() == 5) { // 星期五，跳过2天,到星期一
				date.setDate(date.getDate() + 3);
			} else if (date.getDay() == 6) { // 星期六，跳过1天,到星期一
				date.setDate(date.getDate() + 2);
			} else {
				date.setDate(date.getDate() + 1);
			}
		}
		date.setSeconds(0);
		happenTime = date.getTime();
		event.happenTime = happenTime;
		return happenTime;
	}

	/**
	 * 功能描述: 计算每周重复的执行时间
	 * 
	 * @param event
	 * @param el
	 * @return
	 */
	private long repeatEveryWeek(Event event, EventLog el) {
		if (event == null) {
			return 0;
		}
		long happenTime = 0;
		Date date = new Date();
		date.setHours(event.startTime.getHours());// 设定时间为事件起始时间的时分
		date.setMinutes(event.startTime.getMinutes() + event.time);
		Date now = new Date();
		int todayDayOfWeek = date.getDay(); // 获得当前时间是一周中的哪一天
		int dayOfWeek = event.startTime.getDay(); // 获得初始时间是一周中的那一天
		// tempDay is how many days ahead the start's weekday falls, wrapped into 0 to 6: today
		// Tuesday (2) with a Friday start (5) gives 3, today Friday with a Tuesday start gives -3
		// + 7 = 4, and the same weekday gives 0.
		int tempDay = dayOfWeek - todayDayOfWeek;
		if (tempDay < 0) {
			tempDay = tempDay + 7;
		}
		date.setDate(date.getDate() + tempDay);// 将当前的时间往后推
		boolean isFirst = false;
		if (el == null) { // 新创建的事件
			isFirst = true;
		}
		// On first scheduling, a slot that has already passed this week moves 7 days on. After a
		// run it always moves 7 days past the computed weekday, so an event run on its own weekday
		// is next due one week later.
		if (isFirst) { // 新创建的，就得紧紧往下
			if (date.compareTo(now) < 0) { // 时间已经过去
				date.setDate(date.getDate() + 7);
			}
		} else
			date.setDate(date.getDate() + 7); // 已经执行过的事件日志
		date.setSeconds(0);
		happenTime = date.getTime();
		event.happenTime = happenTime;
		return happenTime;
	}

	/**
	 * 功能描述: 计算每月重复的执行时间 计算方式 与上边的计算方式雷同 当系统计算的月结算大于12的时候，以明年同月计算
	 * 
	 * @param event
	 * @param el
	 * @return
	 */
	private long repeatEveryMonth(Event event, EventLog el) {
		if (event == null) {
			return 0;
		}
		long happenTime = 0;
		Date now = new Date();
		boolean isFirst = false;
		if (el == null) {
			isFirst = true;
		}
		Date date = new Date();
		date.setHours(event.startTime.getHours());
		date.setMinutes(event.startTime.getMinutes() + event.time);
		// The day of month comes from startTime but is capped at the current month's length, so a
		// start on the 31st becomes the 30th in April.
		setDayOfMonthClamped(date, event.startTime.getDate()); // 设定日期为初始时间的日期
		if (isFirst) { // 新创建的事件
			if (date.compareTo(now) < 0) { // 时间已经过去
				// Date normalises months past 11. If now is in December, month 12 becomes January
				// of the following year. The time of day set above is kept, and the day of month
				// is capped at the last day of that month.
				date.setDate(1);
				date.setMonth(now.getMonth() + 1);
				setDayOfMonthClamped(date, event.startTime.getDate());
			}
		} else {
			// After a run the target is always the month after now. The day is set to 1 before the
			// month changes so that today's day cannot overflow the new month; the clamp then
			// restores the start's day, so day 31 after a January run lands on the last day of
			// February.
			date.setDate(1);
			date.setMonth(now.getMonth() + 1); // 如果已经进行过的event，就直接跳到下个月
			setDayOfMonthClamped(date, event.startTime.getDate());
		}
		date.setSeconds(0);
		happenTime = date.getTime();
		event.happenTime = happenTime;
		return happenTime;
	}

	/**
	 * If day overflows the month, Date rolls into the next month, and setting day 0 steps back to
	 * the last day of the intended month: in a non-leap February, day 30 first gives March 2, the
	 * month differs, and setDate(0) yields February 28. Days come from getDate, so they lie in 1
	 * to 31 and one step back is enough. The time of day is untouched.
	 */
	private static void setDayOfMonthClamped(Date date, int day) {
		int month = date.getMonth();
		date.setDate(day);
		if (date.getMonth() != month) {
			date.setDate(0);
		}
	}

	/**
	 * 功能描述: 计算每年循环的执行时间 计算方式 与上边的计算方式雷同
	 * 
	 * @param event
	 * @param el
	 * @return
	 */
	private long repeatEveryYear(Event event, EventLog el) {
		if (event == null) {
			return 0;
		}
		long happenTime = 0;
		Date now = new Date();
		boolean isFirst = false;
		if (el == null) {
			isFirst = true;
		}
		// Keeps startTime's month, day and time plus event.time minutes and moves only the year:
		// to this year unless that moment has passed on first scheduling, and to next year after a
		// run. Seconds are not cleared here. Date normalises a February 29 start to March 1 in a
		// year without that day.
		Date date = (Date) event.startTime.clone();
		date.setMinutes(event.startTime.getMinutes() + event.time);
		date.setYear(now.getYear());
		if (isFirst) {
			if (date.compareTo(now) < 0) { // 时间已经过去
				date.setYear(now.getYear() + 1);
			}
		} else {
			date.setYear(now.getYear() + 1); // 如果已经进行过的event，就直接跳到下年
		}
		happenTime = date.getTime();
		event.happenTime = happenTime;
		return happenTime;
	}

	/**
	 * 功能描述 : 刷新已经遗漏的事件 技术描述 :
	 * 
	 * @param lEndTime
	 */
	public void refreshOmittedEvents(long lEndTime) {
		// Repeating events whose trigger time is before lEndTime are rescheduled as new events
		// with a null log, so each gets its next slot not before now; non-repeating events are
		// left as they are. lEndTime is written into the SQL text.
		List eventList = new ArrayList();
		String sql = "select * from t_event where f_repeattype!=0 and f_happentime<" + lEndTime;
		String updateSql = "update t_event ";
		updateSql += " set f_starttime=?, f_endtime=?, f_repeattype=?, f_time=?, f_notifytype=?, f_happentime=?,f_guid=?, f_rcpt=? ";
		updateSql += " where f_id=?";

		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Scheduler sche = null;
		int eventSize = 0;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			// Rows that fail to read are skipped silently and are not counted in eventSize.
			while (rs.next()) {
				try {
					Event event = new Event();
					event.id = rs.getString("f_id");
					event.startTime = new Date(rs.getLong("f_starttime"));
					event.endTime = new Date(rs.getLong("f_endtime"));
					event.time = rs.getInt("f_time");
					event.repeatType = rs.getInt("f_repeattype");
					event.notifyType = rs.getString("f_notifytype");
					event.happenTime = rs.getLong("f_happentime");
					event.guid = rs.getString("f_guid");
					event.rcpt = rs.getString("f_rcpt");
					calculateEventNextHappenTime(event, null);
					eventList.add(event);
					eventSize++;
				} catch (Exception e) {
				}
			}
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log("0", 2, 13298, "共有：" + eventSize + "个遗漏事件.");
			} else {
				MailMain.s_log.log("0", 2, 13298, "Omitted event size:" + eventSize);
			}

			// The read statement is closed before the same connection prepares the batched update.
			// Every column is written back with the values just read, so only happenTime changes.
			SchedulerDB.close(rs);
			SchedulerDB.close(pstmt);

			pstmt = conn.prepareStatement(updateSql);
			int i = 0;
			for (i = 0; i < eventList.size(); i++) {
				Event event = (Event) eventList.get(i);
				pstmt.setLong(1, event.startTime.getTime());
				pstmt.setLong(2, event.endTime.getTime());
				pstmt.setInt(3, event.repeatType);
				pstmt.setInt(4, event.time);
				pstmt.setString(5, event.notifyType);
				pstmt.setLong(6, event.happenTime);
				pstmt.setString(7, event.guid);
				pstmt.setString(8, event.rcpt);
				pstmt.setString(9, event.id);
				pstmt.addBatch(); // 使用addBatch方法加入修改语句
				// The batch is flushed when i reaches 200, 400 and so on, so the first flush sends
				// 201 statements (indices 0 to 200) and later flushes send 200; the call after the
				// loop sends the remainder.
				if (i != 0 && i % 200 == 0) { // 执行executeBatch方法
					pstmt.executeBatch();
					pstmt.clearBatch();
				}
			}
			pstmt.executeBatch();
			pstmt.clearBatch();
			// After the loop i equals the list size, so the logged count is the number of events
			// queued for update.
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log("0", 2, 13299, "共激活：" + i + "个遗漏事件.");
			} else {
				MailMain.s_log.log("0", 2, 13299, "total refresh " + i + " event");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(rs);
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
	}

	/**
	 * Rewrites all event columns for event.id on its own connection; a null startTime throws
	 * inside the try and is only printed.
	 */
	private void updateEvents(Event event) {
		String sql = "update t_event ";
		sql += " set f_starttime=?, f_endtime=?, f_repeattype=?, f_time=?, f_notifytype=?, f_happentime=?,f_guid=?, f_rcpt=? ";
		sql += " where f_id=?";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, event.startTime.getTime());
			pstmt.setLong(2, event.startTime.getTime());
			pstmt.setInt(3, event.repeatType);
			pstmt.setInt(4, event.time);
			pstmt.setString(5, event.notifyType);
			pstmt.setLong(6, event.happenTime);
			pstmt.setString(7, event.guid);
			pstmt.setString(8, event.rcpt);
			pstmt.setString(9, event.id);
			pstmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(pstmt);
			SchedulerDB.close(conn);
		}
	}

	/**
	 * 将List中的event批量insert到t_event
	 * 
	 * @param events
	 */
	public void migrateEvent(List events) throws Exception {
		// Inserts the events as given, ids and happenTime included, without generating ids or
		// recomputing trigger times as addEvent does; null start and end times become 0.
		String sql = "insert into t_event(f_id,f_starttime,f_endtime,f_repeattype,f_time,f_notifytype,"
				+ "f_happentime,f_guid,f_rcpt) values(?, ?, ?,?, ?, ?,?, ?, ?)";

		Connection conn = null;
		PreparedStatement pstmt = null;

		// A null list returns at once; an empty list still runs an empty batch and commits.
		if (events == null) {
			return;
		}
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			// With auto-commit off, all batches belong to one transaction that is committed at the
			// end, so an SQLException rolls back every row inserted by this call and is rethrown
			// to the caller.
			conn.setAutoCommit(false);
			for (int i = 0; i < events.size(); i++) {
				Event event = (Event) events.get(i);
				long stime = 0;
				long etime = 0;
				if (event.startTime != null) {
					stime = event.startTime.getTime();
				}
				if (event.endTime != null) {
					etime = event.endTime.getTime();
				}
				pstmt.setString(1, event.id);
				pstmt.setLong(2, stime);
				pstmt.setLong(3, etime);
				pstmt.setInt(4, event.repeatType);
				pstmt.setInt(5, event.time);
				pstmt.setString(6, event.notifyType);
				pstmt.setLong(7, event.happenTime);
				pstmt.setString(8, event.guid);
				pstmt.setString(9, event.rcpt);

				pstmt.addBatch(); // 使用addBatch方法加入修改语句
				// Flushes at i = 500, 1000 and so on, which bounds the pending batch; the first
				// flush carries 501 statements.
				if (i != 0 && i % 500 == 0) { // 执行executeBatch方法
					pstmt.executeBatch();
					pstmt.clearBatch();
				}
			}

			pstmt.executeBatch();
			pstmt.clearBatch();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			SchedulerDB.close(null, pstmt, conn);
			throw e;
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
	}

	/**
	 * 将List中的eventlog批量insert到t_event_log
	 * 
	 * @param eventLogs
	 */
	public void migrateEventLog(List eventLogs) throws Exception {
		// Unlike migrateEvent, auto-commit is left as the connection provides it and no commit is
		// issued here. An SQLException is printed, a rollback is attempted and the exception is
		// rethrown. Ids and trigger times are inserted as given, with a null time stored as 0.
		String sql = "insert into t_event_log(f_id,f_event_id,f_trigger_time)"
				+ " values(?, ?, ?)";

		Connection conn = null;
		PreparedStatement pstmt = null;

		if (eventLogs == null) {
			return;
		}
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < eventLogs.size(); i++) {
				EventLog eventLog = (EventLog) eventLogs.get(i);
				long ltime = 0;
				if (eventLog.triggerTime != null) {
					ltime = eventLog.triggerTime.getTime();
				}
				pstmt.setString(1, eventLog.id);
				pstmt.setString(2, eventLog.eventId);
				pstmt.setLong(3, ltime);

				pstmt.addBatch(); // 使用addBatch方法加入修改语句
				if (i != 0 && i % 500 == 0) { // 执行executeBatch方法
					pstmt.executeBatch();
					pstmt.clearBatch();
				}
			}

			pstmt.executeBatch();
			pstmt.clearBatch();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			SchedulerDB.close(null, pstmt, conn);
			throw e;
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
	}

	/**
	 * 将List中的Schedulet批量insert到t_scheduler
	 * 
	 * @param sches
	 */
	public void migrateSecheduler(List sches) throws Exception {
		// This column list puts owner and owner domain before create time, so parameters 9 to 11
		// differ from add. Null times, createTime included, are stored as 0, and as in
		// migrateEventLog no commit is issued and an SQLException is rethrown.
		String sql = "insert into t_scheduler(f_id,f_start_time,f_end_time,f_subject,f_location,f_content,f_share,f_creator_id,f_owner,f_owner_domain,f_create_time) values(?, ?, ?,?, ?, ?,?, ?, ?,?, ?)";

		Connection conn = null;
		PreparedStatement pstmt = null;

		if (sches == null) {
			return;
		}
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < sches.size(); i++) {
				Scheduler sche = (Scheduler) sches.get(i);
				long stime = 0;
				long etime = 0;
				long ctime = 0;
				if (sche.startTime != null) {
					stime = sche.startTime.getTime();
				}
				if (sche.endTime != null) {
					etime = sche.endTime.getTime();
				}
				if (sche.createTime != null) {
					ctime = sche.createTime.getTime();
				}
				pstmt.setString(1, sche.id);
				pstmt.setLong(2, stime); // f_start_time
				pstmt.setLong(3, etime); // f_end_time
				pstmt.setString(4, sche.subject);
				pstmt.setString(5, sche.location);
				pstmt.setString(6, sche.content);
				pstmt.setString(7, sche.share);
				pstmt.setString(8, sche.creatorId);
				pstmt.setString(9, sche.owner);
				pstmt.setString(10, sche.ownerDomain);
				pstmt.setLong(11, ctime); // f_create_time

				pstmt.addBatch(); // 使用addBatch方法加入修改语句
				if (i != 0 && i % 500 == 0) { // 执行executeBatch方法
					pstmt.executeBatch();
					pstmt.clearBatch();
				}
			}

			pstmt.executeBatch();
			pstmt.clearBatch();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			SchedulerDB.close(null, pstmt, conn);
			throw e;
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
	}
}
