/*
 * Serves ajax and form requests for meeting rooms, devices, device reservations and meeting
 * applications. Each public handler first calls check, which sends its own reply and returns null
 * when the caller may not go on. It then reads trimmed parameters through param, calls
 * DevMeetingMamager, and answers through success or fail, which choose between an ajax reply and
 * an info page according to bAjax. The list handlers page with perpage and start and write JSON
 * through writeList. Approving a device reservation or a meeting also adds an entry to the
 * applicant's schedule through addScheduler and stores the returned id with the record.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.scheduler.manager.impl.DevMeetingMamager;
import dorvetix.scheduler.manager.impl.SchedulerManager;
import dorvetix.scheduler.model.Scheduler;
import dorvetix.scheduler.model.meeting.Device;
import dorvetix.scheduler.model.meeting.DeviceReserve;
import dorvetix.scheduler.model.meeting.Meeting;
import dorvetix.scheduler.model.meeting.MeetingRoom;
import dorvetix.util.Util;

/**
 * 会议室、会议设备的管理与会议、设备预约的申请和审批 (ajax)。
 * 列表参数: page (从 1 起), perpage。编辑参数 action: add, update, del, approve, reject
 * (设备与会议室的编辑、以及审批只允许 postmaster@root)。
 */
public class MeetingAdmin {

	/**
	 * Returns null only after a reply has been sent, so callers just return. When bNeedAdmin is
	 * set, only postmaster@root passes. Without a session the info page gets a null session
	 * because there is none to pass.
	 */
	private static MailSession check(boolean bAjax, boolean bNeedAdmin, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return null;
		}
		if (bNeedAdmin && !ms.userinfo.isPostmasterRoot()) {
			fail(bAjax, ms, request, response, "info.noright");
			return null;
		}
		return ms;
	}

	private static void fail(boolean bAjax, MailSession ms, HttpServletRequest request, HttpServletResponse response,
			String info) throws ServletException, IOException {
		if (bAjax)
			AjaxUtil.ajaxFail(request, response, info, null);
		else
			XInfo.gotoInfo(ms, request, response, info, null, 0);
	}

	private static void success(boolean bAjax, MailSession ms, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		if (bAjax)
			AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null);
		else
			XInfo.gotoInfo(ms, request, response, "info.ajax.success", null, 0);
	}

	/**
	 * Never returns null, so the later equals("") checks need no null test; surrounding spaces are
	 * dropped.
	 */
	private static String param(HttpServletRequest request, boolean bAjax, String name) {
		String v = WebUtil.getParameter(request, bAjax, name);
		return v == null ? "" : v.trim();
	}

	/**
	 * Any value that does not come out above zero falls back to 20 rows.
	 */
	private static int perpage(HttpServletRequest request, boolean bAjax) {
		int perpage = Util.getInt4String(param(request, bAjax, "perpage"));
		return perpage > 0 ? perpage : 20;
	}

	/**
	 * Turns a page that counts from 1 into a row offset: page 3 with 20 per page starts at row 40,
	 * and page 1, 0 or anything not above 1 starts at 0.
	 */
	private static int start(HttpServletRequest request, boolean bAjax, int perpage) {
		int page = Util.getInt4String(param(request, bAjax, "page"));
		return page > 1 ? (page - 1) * perpage : 0;
	}

	/**
	 * ret_code 0 marks success. total is the manager's count of all rows, not the size of this
	 * page, so a client can work out the page count: 45 rows at 20 per page gives 3 pages. The
	 * reply is always written as text/plain JSON, whatever bAjax was.
	 */
	private static void writeList(HttpServletResponse response, int total, JSONArray ja) throws IOException {
		JSONObject jo = new JSONObject();
		try {
			jo.put("ret_code", 0);
			jo.put("total", total);
			jo.put("list", ja);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(jo.toString());
	}

	// 时间参数: 毫秒数, 或 "yyyy-MM-dd HH:mm"
	private static long time(String v) {
		// An empty value gives 0, which the handlers then reject because a start time must be
		// above 0.
		if (v == null || v.equals(""))
			return 0;
		// A value made only of digits is taken as epoch milliseconds.
		if (v.matches("\\d+"))
			return Util.getLong4String(v);
		try {
			// Parsed in the JVM's default time zone; text in any other shape gives 0.
			return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(v).getTime();
		} catch (java.text.ParseException e) {
			return 0;
		}
	}

	// 批准后在申请人的日程中加一条日程, 返回日程ID
	private static String addScheduler(String applicant, String subject, String location, long start, long end,
			MailSession ms) {
		// The approving admin is recorded as creator and the applicant as owner; the subject
		// doubles as the content, and share is left empty.
		Scheduler sche = new Scheduler();
		sche.startTime = new Date(start);
		sche.endTime = new Date(end);
		sche.subject = subject;
		sche.location = location;
		sche.content = subject;
		sche.share = "";
		sche.creatorId = ms.userinfo.getUseraccount_str();
		sche.createTime = new Date();
		sche.setOwner(applicant);
		SchedulerManager.getInstance().add(sche);
		// Read after add, so it is whatever id the entry holds once added.
		return sche.id;
	}

	public static void listDevice(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (check(bAjax, false, request, response) == null)
			return;
		int perpage = perpage(request, bAjax);
		List list = DevMeetingMamager.findDevices(perpage, start(request, bAjax, perpage));
		JSONArray ja = new JSONArray();
		try {
			for (int i = 0; i < list.size(); i++) {
				Device dev = (Device) list.get(i);
				JSONObject jo = new JSONObject();
				jo.put("id", Util.nullToEmpty(dev.id));
				jo.put("code", Util.nullToEmpty(dev.code));
				jo.put("name", Util.nullToEmpty(dev.name));
				jo.put("remark", Util.nullToEmpty(dev.remark));
				jo.put("modifier", Util.nullToEmpty(dev.modifier));
				jo.put("modifytime", dev.modifytime);
				ja.put(jo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		writeList(response, DevMeetingMamager.getDevicesTotal(), ja);
	}

	public static void editDevice(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = check(bAjax, true, request, response);
		if (ms == null)
			return;
		String action = param(request, bAjax, "action");
		if (action.equals("del")) {
			// The delete runs before the name check, so it needs only the id.
			DevMeetingMamager.delDeviceById(param(request, bAjax, "id"));
			success(bAjax, ms, request, response);
			return;
		}
		Device dev = new Device();
		dev.id = param(request, bAjax, "id");
		dev.code = param(request, bAjax, "code");
		dev.name = param(request, bAjax, "name");
		dev.remark = param(request, bAjax, "remark");
		// modifier and modifytime always come from the session and the clock, never from the
		// request.
		dev.modifier = ms.userinfo.getUseraccount_str();
		dev.modifytime = System.currentTimeMillis();
		if (dev.name.equals("")) {
			fail(bAjax, ms, request, response, "info.ajax.fail");
			return;
		}
		// Only "update" with an id updates. Any other action, including "update" without an id,
		// adds a new device.
		if (action.equals("update") && !dev.id.equals(""))
			DevMeetingMamager.updateDevice(dev);
		else
			DevMeetingMamager.addDevice(dev);
		success(bAjax, ms, request, response);
	}

	public static void listMeetingRoom(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (check(bAjax, false, request, response) == null)
			return;
		int perpage = perpage(request, bAjax);
		List list = DevMeetingMamager.findMeetingRooms(perpage, start(request, bAjax, perpage));
		JSONArray ja = new JSONArray();
		try {
			for (int i = 0; i < list.size(); i++) {
				MeetingRoom mr = (MeetingRoom) list.get(i);
				JSONObject jo = new JSONObject();
				jo.put("id", Util.nullToEmpty(mr.id));
				jo.put("code", Util.nullToEmpty(mr.code));
				jo.put("name", Util.nullToEmpty(mr.name));
				jo.put("remark", Util.nullToEmpty(mr.remark));
				jo.put("capacity", mr.capacity);
				jo.put("modifier", Util.nullToEmpty(mr.modifier));
				jo.put("modifytime", mr.modifytime);
				ja.put(jo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		writeList(response, DevMeetingMamager.getMeetingRoomTotal(), ja);
	}

	public static void editMeetingRoom(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = check(bAjax, true, request, response);
		if (ms == null)
			return;
		String action = param(request, bAjax, "action");
		if (action.equals("del")) {
			DevMeetingMamager.delMeetingRoomById(param(request, bAjax, "id"));
			success(bAjax, ms, request, response);
			return;
		}
		MeetingRoom mr = new MeetingRoom();
		mr.id = param(request, bAjax, "id");
		mr.code = param(request, bAjax, "code");
		mr.name = param(request, bAjax, "name");
		mr.remark = param(request, bAjax, "remark");
		mr.capacity = Util.getInt4String(param(request, bAjax, "capacity"));
		mr.modifier = ms.userinfo.getUseraccount_str();
		mr.modifytime = System.currentTimeMillis();
		if (mr.name.equals("")) {
			fail(bAjax, ms, request, response, "info.ajax.fail");
			return;
		}
		// Same add-or-update rule as for devices: an update needs both the action and an id.
		if (action.equals("update") && !mr.id.equals(""))
			DevMeetingMamager.updateMeetingRoom(mr);
		else
			DevMeetingMamager.addMeetingRoom(mr);
		success(bAjax, ms, request, response);
	}

	public static void listDeviceReserve(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (check(bAjax, false, request, response) == null)
			return;
		int perpage = perpage(request, bAjax);
		List list = DevMeetingMamager.findDeviceReserves(perpage, start(request, bAjax, perpage));
		// Loaded once for the page so that each row's deviceid can be turned into a name without a
		// lookup per row.
		Map devices = DevMeetingMamager.findAllDevicesAsMap();
		JSONArray ja = new JSONArray();
		try {
			for (int i = 0; i < list.size(); i++) {
				DeviceReserve dr = (DeviceReserve) list.get(i);
				JSONObject jo = new JSONObject();
				jo.put("id", Util.nullToEmpty(dr.id));
				jo.put("applicant", Util.nullToEmpty(dr.applicant));
				jo.put("deviceid", Util.nullToEmpty(dr.deviceid));
				jo.put("devicename", Util.nullToEmpty((String) devices.get(dr.deviceid)));
				jo.put("starttime", dr.starttime);
				jo.put("endtime", dr.endtime);
				jo.put("status", Util.nullToEmpty(dr.status));
				jo.put("modifytime", dr.modifytime);
				jo.put("approvetime", dr.approvetime);
				jo.put("approveadmin", Util.nullToEmpty(dr.approveadmin));
				jo.put("timeinterval", dr.timeinterval);
				jo.put("notifytype", Util.nullToEmpty(dr.notifytype));
				jo.put("remark", Util.nullToEmpty(dr.remark));
				ja.put(jo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		writeList(response, DevMeetingMamager.getDeviceReserveTotal(), ja);
	}

	public static void editDeviceReserve(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = check(bAjax, false, request, response);
		if (ms == null)
			return;
		String action = param(request, bAjax, "action");
		String id = param(request, bAjax, "id");
		// The stored reservation is read first so that ownership is checked before any action
		// runs.
		DeviceReserve old = id.equals("") ? null : DevMeetingMamager.getDeviceReserveById(id);
		boolean bAdmin = ms.userinfo.isPostmasterRoot();
		String account = ms.userinfo.getUseraccount_str();
		// Non-admins may change only their own reservations, and the account comparison ignores
		// case. A request with no stored record passes this check.
		if (old != null && !bAdmin && !account.equalsIgnoreCase(old.applicant)) {
			fail(bAjax, ms, request, response, "info.noright");
			return;
		}
		if (action.equals("del")) {
			DevMeetingMamager.delDeviceReserveById(id);
			success(bAjax, ms, request, response);
			return;
		}
		// Both actions need an admin and a stored record: an admin with an unknown id gets
		// info.ajax.fail, and anyone else gets info.noright.
		if (action.equals("approve") || action.equals("reject")) {
			if (!bAdmin || old == null) {
				fail(bAjax, ms, request, response, bAdmin ? "info.ajax.fail" : "info.noright");
				return;
			}
			if (action.equals("approve")) {
				// Approval is refused while the device is taken during the span. The check uses
				// the stored times, not request parameters.
				if (!DevMeetingMamager.isDeviceFree(old.deviceid, old.starttime, old.endtime)) {
					fail(bAjax, ms, request, response, "info.ajax.fail");
					return;
				}
				String devname = (String) DevMeetingMamager.findAllDevicesAsMap().get(old.deviceid);
				old.status = DeviceReserve.STATUS_APPROVED;
				// The schedule entry's subject is the device name, or empty when that id is no
				// longer in the device map, and it has no location.
				old.schedulerid = addScheduler(old.applicant, Util.nullToEmpty(devname), "", old.starttime, old.endtime, ms);
			} else {
				old.status = DeviceReserve.STATUS_REJECTED;
			}
			old.approvetime = System.currentTimeMillis();
			old.approveadmin = account;
			String remark = param(request, bAjax, "remark");
			// An empty remark leaves the applicant's remark in place.
			if (!remark.equals(""))
				old.remark = remark;
			DevMeetingMamager.approveDeviceReserve(old);
			success(bAjax, ms, request, response);
			return;
		}
		DeviceReserve dr = new DeviceReserve();
		dr.id = id;
		// Keeps the original applicant, so an admin who edits someone else's request does not take
		// it over.
		dr.applicant = old == null ? account : old.applicant;
		dr.deviceid = param(request, bAjax, "deviceid");
		dr.starttime = time(param(request, bAjax, "starttime"));
		dr.endtime = time(param(request, bAjax, "endtime"));
		dr.timeinterval = Util.getInt4String(param(request, bAjax, "timeinterval"));
		dr.notifytype = param(request, bAjax, "notifytype");
		dr.remark = param(request, bAjax, "remark");
		dr.participants = param(request, bAjax, "participants");
		dr.modifytime = System.currentTimeMillis();
		// Every edit resets the status to applied, so a changed reservation has to be approved
		// again.
		dr.status = DeviceReserve.STATUS_APPLY;
		// A start of 0, from a missing or unparseable value, or an end equal to the start is
		// rejected.
		if (dr.deviceid.equals("") || dr.starttime <= 0 || dr.endtime <= dr.starttime) {
			fail(bAjax, ms, request, response, "info.ajax.fail");
			return;
		}
		// The record is updated only when the id matched a stored one; an unknown id is added as a
		// new reservation carrying that id.
		if (old != null)
			DevMeetingMamager.updateDeviceReserve(dr);
		else
			DevMeetingMamager.addDeviceReserve(dr);
		success(bAjax, ms, request, response);
	}

	public static void listMeeting(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (check(bAjax, false, request, response) == null)
			return;
		int perpage = perpage(request, bAjax);
		List list = DevMeetingMamager.findMeetings(perpage, start(request, bAjax, perpage));
		JSONArray ja = new JSONArray();
		try {
			for (int i = 0; i < list.size(); i++) {
				Meeting me = (Meeting) list.get(i);
				JSONObject jo = new JSONObject();
				jo.put("id", Util.nullToEmpty(me.id));
				jo.put("outline", Util.nullToEmpty(me.outline));
				jo.put("visibility", Util.nullToEmpty(me.visibility));
				jo.put("roomid", Util.nullToEmpty(me.roomid));
				jo.put("applicant", Util.nullToEmpty(me.applicant));
				jo.put("starttime", me.starttime);
				jo.put("endtime", me.endtime);
				jo.put("status", Util.nullToEmpty(me.status));
				jo.put("modifytime", me.modifytime);
				jo.put("approvetime", me.approvetime);
				jo.put("approveadmin", Util.nullToEmpty(me.approveadmin));
				jo.put("timeinterval", me.timeinterval);
				jo.put("notifytype", Util.nullToEmpty(me.notifytype));
				jo.put("remark", Util.nullToEmpty(me.remark));
				jo.put("notes", Util.nullToEmpty(me.notes));
				ja.put(jo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		writeList(response, DevMeetingMamager.getMeetingTotal(), ja);
	}

	public static void editMeeting(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		MailSession ms = check(bAjax, false, request, response);
		if (ms == null)
			return;
		String action = param(request, bAjax, "action");
		String id = param(request, bAjax, "id");
		boolean bAdmin = ms.userinfo.isPostmasterRoot();
		String account = ms.userinfo.getUseraccount_str();
		// A meeting is deleted by id without reading its stored record, so only an admin may
		// delete one.
		if (action.equals("del")) {
			if (!bAdmin) {
				fail(bAjax, ms, request, response, "info.noright");
				return;
			}
			DevMeetingMamager.delMeetingById(id);
			success(bAjax, ms, request, response);
			return;
		}
		Meeting me = new Meeting();
		me.id = id;
		me.outline = param(request, bAjax, "outline");
		me.visibility = param(request, bAjax, "visibility");
		me.roomid = param(request, bAjax, "roomid");
		me.applicant = param(request, bAjax, "applicant");
		// A non-admin always applies in their own name. An admin may name another applicant and
		// falls back to their own account when none is given.
		if (me.applicant.equals("") || !bAdmin)
			me.applicant = account;
		me.starttime = time(param(request, bAjax, "starttime"));
		me.endtime = time(param(request, bAjax, "endtime"));
		me.timeinterval = Util.getInt4String(param(request, bAjax, "timeinterval"));
		me.notifytype = param(request, bAjax, "notifytype");
		me.remark = param(request, bAjax, "remark");
		me.modifytime = System.currentTimeMillis();
		// Approve and reject build the record from the request parameters rather than a stored
		// copy, so the client has to send the meeting's fields along with the id.
		if (action.equals("approve") || action.equals("reject")) {
			if (!bAdmin || id.equals("")) {
				fail(bAjax, ms, request, response, bAdmin ? "info.ajax.fail" : "info.noright");
				return;
			}
			me.approvetime = System.currentTimeMillis();
			me.approveadmin = account;
			if (action.equals("approve")) {
				me.status = DeviceReserve.STATUS_APPROVED;
				// The schedule entry is added only for usable times, and here an end equal to the
				// start is accepted. The room id serves as the entry's location.
				if (me.starttime > 0 && me.endtime >= me.starttime)
					me.schedulerid = addScheduler(me.applicant, me.outline, me.roomid, me.starttime, me.endtime, ms);
			} else {
				me.status = DeviceReserve.STATUS_REJECTED;
			}
			DevMeetingMamager.approveMeeting(me);
			success(bAjax, ms, request, response);
			return;
		}
		// Meeting statuses reuse the DeviceReserve constants.
		me.status = DeviceReserve.STATUS_APPLY;
		// Same rule as for reservations: an outline is required, the start must be above 0 and the
		// end must come strictly after the start.
		if (me.outline.equals("") || me.starttime <= 0 || me.endtime <= me.starttime) {
			fail(bAjax, ms, request, response, "info.ajax.fail");
			return;
		}
		// Without both "update" and an id a new meeting is added, and an id sent with another
		// action is stored on that new meeting.
		if (action.equals("update") && !id.equals("")) {
			// 会议申请没有按 id 读取的方法, 无法核对申请人, 所以只有管理员可以修改
			if (!bAdmin) {
				fail(bAjax, ms, request, response, "info.noright");
				return;
			}
			DevMeetingMamager.updateMeeting(me);
		}
		else
			DevMeetingMamager.addMeeting(me);
		success(bAjax, ms, request, response);
	}
}
