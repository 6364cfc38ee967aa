/*
 * Stores and reads four kinds of scheduler records through static JDBC helpers: devices, meeting
 * rooms, device reservations with their participant email rows, and meetings. Each method gets its
 * own connection from SchedulerDB, runs one or a few statements, and releases the result set,
 * statement and connection in a finally block through SchedulerDB.close. The class has no fields,
 * so nothing is kept between calls. SQL errors are printed and swallowed: writes return normally,
 * and reads return what was collected (an empty list, 0 or null). Each paged finder pairs with a
 * total counter, and findDeviceReserves uses findAllDevicesAsMap to fill in device names.
 */
package dorvetix.scheduler.manager.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import dorvetix.scheduler.model.meeting.Device;
import dorvetix.scheduler.model.meeting.DeviceReserve;
import dorvetix.scheduler.model.meeting.Meeting;
import dorvetix.scheduler.model.meeting.MeetingRoom;
import dorvetix.scheduler.util.SchedulerDB;
import dorvetix.util.Util;

/**
 *    全部在scheduler数据库操作
 * 
 */
public class DevMeetingMamager {
	
	/**
	 * Device 表相关操作====================================================================
	 */
	/**
	 * 新增设备
	 * @param dev
	 */
	public static void addDevice(Device dev){
		// A null device is ignored: nothing is written and no error is raised.
		if (dev == null) {
			return;
		}
		String sql = "insert into t_device(f_id,f_code,f_name,f_remark,f_modify_time,f_modifier) values(?, ?, ?, ?, ?, ?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			// The primary key comes from Util.getSNO, and any dev.id is ignored. The new id is not
			// written back to dev, so the caller cannot learn it from this call.
			pstmt.setString(1, Util.getSNO());
			pstmt.setString(2, dev.code);
			pstmt.setString(3, dev.name);
			pstmt.setString(4, dev.remark);
			pstmt.setLong(5, dev.modifytime);
			pstmt.setString(6, dev.modifier);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			// The exception is only printed. The caller cannot tell a failed insert from a
			// successful one, and this holds for every write method here.
			e.printStackTrace();
		} finally {
			// Passing null for the result set is enough here because an update produces none.
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	/**
	 * 更新设备
	 * @param dev
	 */
	public static void updateDevice(Device dev){
		if (dev == null) {
			return;
		}
		// The row is chosen by dev.id, and f_id itself is never changed. If no row has that id,
		// nothing is updated and no error is reported.
		String sql = "update t_device  set f_code=?, f_name=?, f_remark=?, f_modify_time=?, f_modifier=? where f_id=?";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, dev.code);
			pstmt.setString(2, dev.name);
			pstmt.setString(3, dev.remark);
			pstmt.setLong(4, dev.modifytime);
			pstmt.setString(5, dev.modifier);
			pstmt.setString(6, dev.id);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	
	/**
	 * 删除设备
	 * @param id
	 */
   public static void delDeviceById(String id){
	   // A null, empty or whitespace-only id returns before any connection is opened. The other
	   // delete methods use the same guard.
	   if (StringUtils.isBlank(id)) {
		   return;
	   }
	   String sql = "delete from t_device where f_id=?"; 
	   Connection conn = null;
	   PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, id);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	/**
	 * Returns one page of devices. For example, pagesize 10 with startindex 20 gives LIMIT 10
	 * OFFSET 20, which is rows 21 to 30. The query has no ORDER BY, so which rows fall on a page
	 * depends on the order the database returns them in.
	 */
	public static List findDevices(int pagesize, int startindex) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		List list = new ArrayList();
		
		String sql = "select * from t_device where 1=1 ";
		
		// Both values are ints, so only numerals go into the SQL text. A negative value is passed
		// straight to the database.
		sql += " limit " +pagesize +" offset "+ startindex;
		try{            
			conn = SchedulerDB.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				// The per-row try means a row that fails to map is printed and skipped, and the
				// remaining rows are still read.
				try {
					Device dev = new Device();
					dev.id = rs.getString("f_id");
					dev.code = rs.getString("f_code");
					dev.name = rs.getString("f_name");
					dev.remark = rs.getString("f_remark");
					dev.modifier = rs.getString("f_modifier");
					dev.modifytime = rs.getLong("f_modify_time");
					
					list.add(dev);
				} 
				catch (Exception e){
					e.printStackTrace();
				} 
			} 
		}
		catch (Exception e){
			e.printStackTrace(); 
		} 
		finally{
			SchedulerDB.close(rs, stmt, conn);
		}
		return list;
	}
	
	
	/**
	 * Only id, code and name are selected, so remark, modifier and modify time keep the defaults
	 * of a new Device.
	 */
	public static List findAllDevices() {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		List list = new ArrayList();
		
		String sql = "select f_id,f_code, f_name from t_device ";
		
		try{            
			conn = SchedulerDB.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				try {
					Device dev = new Device();
					dev.id = rs.getString("f_id");
					dev.code = rs.getString("f_code");
					dev.name = rs.getString("f_name");
										
					list.add(dev);
				} 
				catch (Exception e){
					e.printStackTrace();
				} 
			} 
		}
		catch (Exception e){
			e.printStackTrace(); 
		} 
		finally{
			SchedulerDB.close(rs, stmt, conn);
		}
		return list;
	}
	
	/**
	 * Builds a lookup from device id to device name for resolving names. If two rows share an id,
	 * the later row's name replaces the earlier one.
	 */
	public static Map findAllDevicesAsMap() {
		Map deviceMap = new HashMap();
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select f_id,f_code, f_name from t_device ";
		try{            
			conn = SchedulerDB.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				try {
					Device dev = new Device();
					dev.id = rs.getString("f_id");
					dev.code = rs.getString("f_code");
					dev.name = rs.getString("f_name");
										
					// The Device object only holds the row briefly. The map keeps just the name,
					// keyed by id.
					deviceMap.put(dev.id, dev.name);
				} 
				catch (Exception e){
					e.printStackTrace();
				} 
			} 
		}
		catch (Exception e){
			e.printStackTrace(); 
		} 
		finally{
			SchedulerDB.close(rs, stmt, conn);
		}
		return deviceMap;
	}
	
	
	/**
	 * Used with findDevices to work out the page count. It returns 0 when the table is empty and
	 * also when the query fails.
	 */
	public static int getDevicesTotal(){
		int total = 0;
		String sql = "select count(f_id) as c from t_device where 1=1 ";
		
		Connection conn = null;
		Statement stm = null;
		ResultSet rs = null;
		
		try {
			conn = SchedulerDB.getConnection();
			stm = conn.createStatement();
			rs =stm.executeQuery(sql);
			if (rs.next()) {
				total =  rs.getInt("c");
			}
		}
		catch (Exception e) {
			e.printStackTrace(); 
		} 
		finally {
			SchedulerDB.close(rs, stm, conn);
		}
		return total;
	}
	
	
	
	/**
	 * MeetingRoom 表相关操作====================================================================
	 */
	
	public static void addMeetingRoom(MeetingRoom mr){
		if (mr == null) {
			return;
		}
		// Same column layout as t_device, plus f_capacity, which is bound with setInt.
		String sql = "insert into t_meeting_room(f_id,f_code,f_name,f_remark,f_modify_time,f_modifier,f_capacity) " +
						" values(?,?,?,?,?,?,?)";
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, Util.getSNO());
			pstmt.setString(2, mr.code);
			pstmt.setString(3, mr.name);
			pstmt.setString(4, mr.remark);
			pstmt.setLong(5, mr.modifytime);
			pstmt.setString(6, mr.modifier);
			pstmt.setInt(7, mr.capacity);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	public static void updateMeetingRoom(MeetingRoom mr){
		if (mr == null) {
			return;
		}
		String sql = "update t_meeting_room  set f_code=?, f_name=?, f_remark=?, f_modify_time=?, f_modifier=?, f_capacity=? "+
					"  where f_id=?";
			
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, mr.code);
			pstmt.setString(2, mr.name);
			pstmt.setString(3, mr.remark);
			pstmt.setLong(4, mr.modifytime);
			pstmt.setString(5, mr.modifier);
			pstmt.setInt(6, mr.capacity);
			// The id is bound last because the WHERE clause comes after the SET list.
			pstmt.setString(7, mr.id);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	public static void delMeetingRoomById(String id){
		if (StringUtils.isBlank(id)) {
			return;
		}
	   String sql = "delete from t_meeting_room where f_id=?"; 

	   Connection conn = null;
	   PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, id);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	/**
	 * Pages meeting rooms the same way findDevices pages devices. Each row also carries its
	 * capacity.
	 */
	public static List findMeetingRooms(int pagesize, int startindex) {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		List list = new ArrayList();
		
		String sql = "select * from t_meeting_room where 1=1";		
		
		sql += " limit " +pagesize +" offset "+ startindex;
		try{            
			conn = SchedulerDB.getConnection();
			// Auto-commit is switched off before this read-only query, and no commit follows in
			// this method.
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql); 	
			rs = pstmt.executeQuery();
			while(rs.next()){
				try {
					MeetingRoom mr = new MeetingRoom();
					mr.id = rs.getString("f_id");
					mr.code = rs.getString("f_code");
					mr.name = rs.getString("f_name");
					mr.remark = rs.getString("f_remark");
					mr.modifier = rs.getString("f_modifier");
					mr.modifytime = rs.getLong("f_modify_time");
					mr.capacity = rs.getInt("f_capacity");
					
					list.add(mr);
				} 
				catch (Exception e){
					e.printStackTrace();
				} 
			} 
		} 
		catch (Exception e){
			e.printStackTrace(); 
		} 
		finally{
			SchedulerDB.close(rs, pstmt, conn);
		}
		return list;
	}
	
	/**
	 * Unlike getDevicesTotal, the catch block is empty. A failure is not even printed; it just
	 * yields 0.
	 */
	public static int getMeetingRoomTotal(){
		int total = 0;
		String sql = "select count(f_id) as c from t_meeting_room where 1=1";
		
		Connection conn = null;
		Statement stm = null;
		ResultSet rs = null;
		
		try {
			conn = SchedulerDB.getConnection();
			stm = conn.createStatement();
			rs =stm.executeQuery(sql);
			if (rs.next()) {
				total =  rs.getInt("c");
			}
		} 
		catch (Exception e) {
		} 
		finally {
			SchedulerDB.close(rs, stm, conn);
		}
		return total;		
	}
	
	/**
	 * 
	 * DeviceReserve 表相关操作====================================================================
	 */
	
	
	public static void addDeviceReserve(DeviceReserve dr){
		// Inserts the reservation row, then one t_reserve_participants row for each non-blank
		// email in dr.participants, linked to it by f_reserve_id.
		if (dr == null) {
			return;
		}
		String sql = "insert into t_device_reserve(f_id,f_applicant,f_starttime,f_endtime, f_device_id" +
					",f_modify_time, f_time_interval,f_notify_type,f_remark,f_status) " +
					" values(?, ?, ?, ?, ?, ?, ?, ?, ? ,?)";

		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			// The generated id is stored on dr before binding. The caller can then see the new id,
			// and the participant rows below reuse it as f_reserve_id.
			dr.id = Util.getSNO();
			pstmt.setString(1, dr.id);
			pstmt.setString(2, dr.applicant);
			pstmt.setLong(3, dr.starttime);
			pstmt.setLong(4, dr.endtime);
			pstmt.setString(5, dr.deviceid);
			pstmt.setLong(6, dr.modifytime);
			pstmt.setInt(7, dr.timeinterval);
			pstmt.setString(8, dr.notifytype);
			pstmt.setString(9, dr.remark);
			pstmt.setString(10, dr.status);

			// This insert runs before auto-commit is switched off below, so it is not part of the
			// participant batch's commit.
			pstmt.executeUpdate();
			
			//批量插入参与者邮箱数据
			if (StringUtils.isNotBlank(dr.participants)) {
				String participants = dr.participants;
				String[] names = null;
				// Emails are separated by ';'. For example, "a@x;;b@x;" splits into "a@x", "" and
				// "b@x" (split drops the trailing empty piece), and the empty entry is skipped by
				// the isBlank check in the loop.
				if (participants.contains(";")) {//多个参与者
					names = participants.split(";");
				}
				else { //单个参与者
					names = new String[1];
					names[0] = participants;
				}
				
				String inSql = "insert into t_reserve_participants(f_id,f_email,f_reserve_id) " +
				 		" values(?, ?, ?) ";
				conn.setAutoCommit(false);			
				// The batch is prepared on the same connection, so the single commit below covers
				// every participant row.
				pstmt = conn.prepareStatement(inSql);
				for (int i=0; i< names.length;i++) {
					if (StringUtils.isBlank(names[i])) {
						continue;
					}
					pstmt.setString(1, Util.getSNO());
					pstmt.setString(2, names[i]);
					pstmt.setString(3, dr.id);
					pstmt.addBatch();
					// The batch is flushed when the array index is a nonzero multiple of 500. With
					// 1200 names, it is sent at i=500 (entries 0 to 500) and at i=1000, and the
					// final executeBatch sends the rest. The index counts skipped blank entries
					// too.
					if (i !=0 && i%500 ==0) {
						pstmt.executeBatch();
						pstmt.clearBatch();
					}
				}
			    // This sends whatever is left after the last flush, possibly nothing, before the
			    // commit.
			    pstmt.executeBatch();
			    conn.commit();				
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	
	/**
	 * Returns true when no approved reservation of the device overlaps the requested span. A blank
	 * device id returns false. Reservations in any other status never block. If the query fails,
	 * the method still returns true.
	 */
	public static boolean isDeviceFree(String deviceid, long starttime, long endtime){
		boolean flag = true;
		if (StringUtils.isBlank(deviceid)) {
			return false;
		}
		String sql = new StringBuilder("select count(f_id) as c from t_device_reserve where f_device_id=?")
				.append(" and f_status='").append(DeviceReserve.STATUS_APPROVED).append("'") .toString();
		
		// Three tests detect overlap. For a request of 100 to 200, an existing 50 to 150 matches
		// on its end, 120 to 180 matches on its start, and 0 to 300 matches because it encloses
		// the request. BETWEEN is inclusive, so an existing 200 to 250 also counts as a clash.
		sql = sql+ " and ( f_starttime between " + starttime +" and "+ endtime 
			   +" or f_endtime between " + starttime +" and "+ endtime
			   +" or (f_starttime<=" + starttime +" and f_endtime>=" +endtime +") )";
		
		Connection conn = null;
		PreparedStatement stm = null;
		ResultSet rs = null;
		
		try {
			conn = SchedulerDB.getConnection();
			stm = conn.prepareStatement(sql);
			// Only the device id is a bound parameter. The status and the two times are already
			// part of the SQL text.
			stm.setString(1, deviceid);
			rs =stm.executeQuery();
			if (rs.next()) {
				int total =  rs.getInt("c");
				if (total > 0) {
					flag = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(); 
		} finally {
			SchedulerDB.close(rs, stm, conn);
		}
		return flag;
	}
	
	
	/**
	 * Updates the reservation, then replaces its participants: it deletes every participant row
	 * for dr.id and re-inserts from dr.participants. All of this runs with auto-commit off and one
	 * commit at the end. The applicant column is not changed.
	 */
	public static void updateDeviceReserve(DeviceReserve dr){
		if (dr == null) {
			return;
		}
		String sql = "update t_device_reserve  set f_starttime=?, f_endtime=?, f_device_id=?, f_modify_time=?" +
					", f_time_interval=?, f_notify_type=?, f_remark=?,f_status=?  where f_id=?";
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			conn.setAutoCommit(false);	
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, dr.starttime);
			pstmt.setLong(2, dr.endtime);
			pstmt.setString(3, dr.deviceid);
			pstmt.setLong(4, dr.modifytime);
			pstmt.setInt(5, dr.timeinterval);
			pstmt.setString(6, dr.notifytype);
			pstmt.setString(7, dr.remark);			
			pstmt.setString(8, dr.status);
			pstmt.setString(9, dr.id);

			pstmt.executeUpdate();
			
			//删除原有参与者再重新插入新的数据
			String delSql = "delete from t_reserve_participants where f_reserve_id=?"; 
			pstmt = conn.prepareStatement(delSql);
			pstmt.setString(1, dr.id);
			pstmt.executeUpdate();
			
			// A null participant string becomes "", which yields the one-element array [""]. The
			// loop skips it, so the update leaves the reservation with no participants.
			String participants = dr.participants == null ? "" : dr.participants;		
			String[] names = null;
				if (participants.contains(";")) {//多个参与者
					names = participants.split(";");
				}
				else { //单个参与者
					names = new String[1];
					names[0] = participants;
				}
				String mpsql = "insert into t_reserve_participants(f_id,f_email,f_reserve_id) " +
								 		" values(?, ?, ?) ";
				pstmt = conn.prepareStatement(mpsql);
				for (int i=0; i< names.length;i++) {
					if (StringUtils.isBlank(names[i])) {
						continue;
					}
					pstmt.setString(1, Util.getSNO());
					pstmt.setString(2, names[i]);
					pstmt.setString(3, dr.id);
					pstmt.addBatch();
					// Same flush rule as in addDeviceReserve: every 500th array index, counting
					// blank entries.
					if (i !=0 && i%500 ==0) {
						pstmt.executeBatch();
						pstmt.clearBatch();
					}
				}
			    pstmt.executeBatch();
			    // This is reached only if every statement above succeeded. An exception jumps past
			    // it to the catch block.
			    conn.commit();							
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null,pstmt, conn);
		}
    }
	
	/**
	 * Writes only the approval fields (time, admin, status, scheduler id and remark). Times,
	 * device and participants stay as they were.
	 */
	public static void approveDeviceReserve(DeviceReserve dr){
		if (dr == null) {
			return;
		}
		String sql = "update t_device_reserve  set f_approve_time=?, f_approve_admin=?, f_status=?, f_scheduler_id=?" +
					", f_remark=?  where f_id=?";
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			
			pstmt.setLong(1, dr.approvetime);
			pstmt.setString(2, dr.approveadmin);
			pstmt.setString(3, dr.status);
			pstmt.setString(4, dr.schedulerid);
			pstmt.setString(5, dr.remark);
			pstmt.setString(6, dr.id);

			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	
	/**
	 * Only the t_device_reserve row is deleted. t_reserve_participants rows with this f_reserve_id
	 * are left untouched.
	 */
	public static void delDeviceReserveById(String id){
		if (StringUtils.isBlank(id)) {
			return;
		}
	   String sql = "delete from t_device_reserve where f_id=?"; 
		
	   Connection conn = null;
	   PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, id);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	
	/**
	 * Returns one page of reservations, newest modification first, with devicename filled from the
	 * device map.
	 */
	public static List findDeviceReserves(int pagesize, int startindex) {
		Connection conn = null;
		PreparedStatement pstmt = null;		
		ResultSet rs = null;
		List list = new ArrayList();
		String sql = "select * from t_device_reserve where 1=1 ";

		sql += " order by f_modify_time desc ";
		sql += " limit " +pagesize +" offset "+ startindex;
		
		// The device map is loaded before the page query, on a separate connection, and once for
		// the whole page rather than once per row.
		Map deviceMap = DevMeetingMamager.findAllDevicesAsMap();
		
		try{            
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql); 	
			rs = pstmt.executeQuery();
			while(rs.next()){
				try {
					DeviceReserve dr = new DeviceReserve();
					dr.id = rs.getString("f_id");
					dr.applicant = rs.getString("f_applicant");
					dr.starttime = rs.getLong("f_starttime");
					dr.endtime = rs.getLong("f_endtime");
					dr.deviceid = rs.getString("f_device_id");
					dr.status = rs.getString("f_status");
					dr.modifytime = rs.getLong("f_modify_time");
					dr.approvetime = rs.getLong("f_approve_time");
					dr.approveadmin = rs.getString("f_approve_admin");
					dr.schedulerid = rs.getString("f_scheduler_id");
					dr.timeinterval = rs.getInt("f_time_interval");
					dr.notifytype = rs.getString("f_notify_type");
					dr.remark = rs.getString("f_remark");
					
					String devicename = (String) deviceMap.get(dr.deviceid);
					// A device id missing from the map, such as one whose device was deleted,
					// gives an empty name instead of null.
					dr.devicename = (devicename == null) ? "" : devicename;
					
					list.add(dr);
				} 
				catch (Exception e){
					e.printStackTrace();
				} 
			} 
		} 
		catch (Exception e){
			e.printStackTrace(); 
		} 
		finally{
			SchedulerDB.close(rs, pstmt, conn);
		}
		return list;
	}	

	
	/**
	 * Returns the reservation with its participants joined into one ';'-separated string. It
	 * returns null for a blank id, when no row matches, or when the first query fails.
	 */
	public static DeviceReserve getDeviceReserveById(String id){
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Connection conn = null;
		PreparedStatement pstmt = null;		
		ResultSet rs = null;

		String sql = "select * from t_device_reserve where f_id=?";
		DeviceReserve dr = null;
		
		try{            
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql); 	
			pstmt.setString(1, id);
			rs = pstmt.executeQuery();
			// This is a loop, so if several rows had the id, the last one read would win.
			while(rs.next()){
				dr = new DeviceReserve();
				dr.id = rs.getString("f_id");
				dr.applicant = rs.getString("f_applicant");
				dr.starttime = rs.getLong("f_starttime");
				dr.endtime = rs.getLong("f_endtime");
				dr.deviceid = rs.getString("f_device_id");
				dr.status = rs.getString("f_status");
				dr.modifytime = rs.getLong("f_modify_time");
				dr.approvetime = rs.getLong("f_approve_time");
				dr.approveadmin = rs.getString("f_approve_admin");
				dr.schedulerid = rs.getString("f_scheduler_id");
				dr.timeinterval = rs.getInt("f_time_interval");
				dr.notifytype = rs.getString("f_notify_type");
				dr.remark = rs.getString("f_remark");
			} 
			
			// The first result set and statement are closed before the participant query reuses
			// the same connection.
			SchedulerDB.close(rs);
			SchedulerDB.close(pstmt);
			
			//查明相关参与者（抄送者）
			sql = "select f_email from t_reserve_participants where f_reserve_id=?"; 
			pstmt = conn.prepareStatement(sql); 	
			pstmt.setString(1, id);
			rs = pstmt.executeQuery();
			String participants = "";
			while(rs.next()){
				String email = rs.getString("f_email");
				
				// The separator goes in only once the string holds something. For example, emails
				// a and b give "a;b", which is the format addDeviceReserve and updateDeviceReserve
				// split on.
				if(StringUtils.isNotBlank(participants)){
					participants+=";";
				}
				participants+=email;
			}
			// The participant query runs even when no reservation was found, but its result is
			// attached only when one was.
			if (dr != null) {
				dr.participants = participants;
			}
		} catch (Exception e){
			e.printStackTrace(); 
		} finally{
			SchedulerDB.close(rs, pstmt, conn);
		}
		return dr;
	}
	
	
	/**
	 * Pairs with findDeviceReserves for paging. Like getMeetingRoomTotal, failures are silent and
	 * give 0.
	 */
	public static int getDeviceReserveTotal(){
		int total = 0;
		String sql = "select count(f_id) as c from t_device_reserve ";
		
		Connection conn = null;
		Statement stm = null;
		ResultSet rs = null;
		
		try {
			conn = SchedulerDB.getConnection();
			stm = conn.createStatement();
			rs = stm.executeQuery(sql);
			if (rs.next()) {
				total =  rs.getInt("c");
			} 
		} 
		catch (Exception e) {
		} 
		finally {
			SchedulerDB.close(rs, stm, conn);
		}
		return total;
	}
	
	/**
	 * 
	 * Meeting 表相关操作====================================================================
	 */
	
	public static void addMeeting(Meeting meeting){
		// Inserts one meeting row and stores the generated id on the meeting. The approval columns
		// and f_notes are not part of this insert.
		if (meeting == null) {
			return;
		}
		String sql = "insert into t_meeting(f_id,f_outline,f_visibility, f_room_id" +
				",f_applicant, f_starttime, f_endtime,f_status,f_modify_time, f_time_interval" +
				",f_notify_type,f_remark) " +
				" values(?, ?, ?, ?, ?, ?, ?, ?, ?,?,?, ?)";
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			// The id is assigned to the meeting itself, so the caller can see it after the call.
			meeting.id = Util.getSNO();
			pstmt.setString(1, meeting.id);
			pstmt.setString(2, meeting.outline);
			pstmt.setString(3, meeting.visibility);
			pstmt.setString(4, meeting.roomid);
			pstmt.setString(5, meeting.applicant);
			pstmt.setLong(6, meeting.starttime);
			pstmt.setLong(7, meeting.endtime);
			pstmt.setString(8, meeting.status);
			pstmt.setLong(9, meeting.modifytime);
			pstmt.setInt(10, meeting.timeinterval);
			pstmt.setString(11, meeting.notifytype);
			pstmt.setString(12, meeting.remark);
			
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	public static void updateMeeting(Meeting meeting){
		if (meeting == null) {
			return;
		}
		// Updates the editable fields. The applicant and approval columns are not part of this
		// statement.
		String sql = "update t_meeting  set f_outline=?, f_visibility=?, f_room_id=?" +
				", f_starttime=?, f_endtime=?, f_time_interval=?, f_notify_type=?, f_remark=?, f_status=?, f_modify_time=?  where f_id=?";
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, meeting.outline);
			pstmt.setString(2, meeting.visibility);			
			pstmt.setString(3, meeting.roomid);
			pstmt.setLong(4, meeting.starttime);
			pstmt.setLong(5, meeting.endtime);
			pstmt.setInt(6, meeting.timeinterval);
			pstmt.setString(7, meeting.notifytype);
			pstmt.setString(8, meeting.remark);
			pstmt.setString(9, meeting.status);
			pstmt.setLong(10, meeting.modifytime);
			pstmt.setString(11, meeting.id);
			
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	
	/**
	 * Records approval (time, admin, status, scheduler id and remark) without touching the
	 * meeting's schedule fields.
	 */
	public static void approveMeeting(Meeting meeting){
		if (meeting == null) {
			return;
		}
		String sql = "update t_meeting  set f_approve_time=?, f_approve_admin=?, f_status=?, f_scheduler_id=?" +
					", f_remark=?  where f_id=?";
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, meeting.approvetime);
			pstmt.setString(2, meeting.approveadmin);			
			pstmt.setString(3, meeting.status);
			pstmt.setString(4, meeting.schedulerid);
			pstmt.setString(5, meeting.remark);	
			pstmt.setString(6, meeting.id);
			
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	
	public static void delMeetingById(String id){
		if (StringUtils.isBlank(id)) {
			return ;
		}
	   String sql = "delete from t_meeting where f_id=?"; 
		
	   Connection conn = null;
	   PreparedStatement pstmt = null;
		try {
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, id);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			SchedulerDB.close(null, pstmt, conn);
		}
    }
	
	
	/**
	 * Returns one page of meetings, newest modification first. It also reads f_notes, which no
	 * insert or update in this class writes.
	 */
	public static List findMeetings(int pagesize, int startindex) {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List list = new ArrayList();
		String sql = "select * from t_meeting where 1=1 ";

		sql += " order by f_modify_time desc ";
		sql += " limit " +pagesize +" offset "+ startindex;
		
		try{            
			conn = SchedulerDB.getConnection();
			pstmt = conn.prepareStatement(sql); 	
			rs = pstmt.executeQuery();
			while(rs.next()){
				try {
					Meeting me = new Meeting();
					me.id = rs.getString("f_id");
					me.applicant = rs.getString("f_applicant");
					me.approveadmin = rs.getString("f_approve_admin");
					me.approvetime = rs.getLong("f_approve_time");
					me.endtime = rs.getLong("f_endtime");
					me.starttime = rs.getLong("f_starttime");
					me.modifytime = rs.getLong("f_modify_time");
					me.notes = rs.getString("f_notes");
					me.notifytype = rs.getString("f_notify_type");
					me.outline = rs.getString("f_outline");
					me.remark = rs.getString("f_remark");
					me.roomid = rs.getString("f_room_id");
					me.schedulerid = rs.getString("f_scheduler_id");
					me.status = rs.getString("f_status");
					me.timeinterval = rs.getInt("f_time_interval");
					me.visibility = rs.getString("f_visibility");
					
					list.add(me);
				} 
				catch (Exception e){
					e.printStackTrace();
				} 
			} 
		} 
		catch (Exception e){
			e.printStackTrace(); 
		} 
		finally{
			SchedulerDB.close(rs, pstmt, conn);
		}		
		return list;	
	}
	
	
	/**
	 * Pairs with findMeetings for paging. A failed query returns 0 without printing anything.
	 */
	public static int getMeetingTotal(){
		int total = 0;
		String strSql = "select count(f_id) as c from t_meeting";
		
		Connection conn = null;
		Statement stm = null;
		ResultSet rs = null;
		
		try {
			conn = SchedulerDB.getConnection();
			stm = conn.createStatement();
			rs =stm.executeQuery(strSql);
			if (rs.next()) {
				total =  rs.getInt("c");
			}			
		}
		catch (Exception e) {
		} 
		finally {
			SchedulerDB.close(rs, stm, conn);
		}
		return total;
	}
	
}
