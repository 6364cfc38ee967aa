/*
 * Exercises schedules, their reminder events, shared calendar events and meeting rooms and devices
 * through the web app's ajax calls and scheduler servlets. month asks for a month's schedules and
 * flattens the per-day lists, and find picks an entry by subject, so most tests add or change
 * something and then read it back that way. Each schedule with a reminder has an event whose
 * happen time is the start minus the reminder minutes. Updates and deletes name that event by its
 * id or guid. Several tests check that only the owner may change or delete a schedule or its
 * event, whatever ids the other user sends.
 */
package dorvetix.scheduler;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dorvetix.groupware.GroupwareWebTestSupport;
import dorvetix.scheduler.exe.SchedulerExe;

/** Schedules, their reminders, shared events and meeting rooms/devices, as the web app serves them. */
public class SchedulerWebTest extends GroupwareWebTestSupport {
	/** Minutes as the web app reads them (in the time zone it has set up). */
	static SimpleDateFormat minuteFormat() {
		// A new formatter for each call avoids sharing a mutable SimpleDateFormat. It uses the JVM
		// default time zone, which the test and the server must share for parsed times to match.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}

	/** The schedules the user sees in the month of the date, all days together. */
	static JSONArray month(String sid, Date d) throws Exception {
		// The deprecated getters are sent as they are: getYear counts from 1900 and getMonth from
		// 0, so the first month goes as month 0. The server must read the same convention.
		JSONArray days = ajax("findSchedule", "sessionid", sid, "subtype", "month", "year", "" + d.getYear(), "month", "" + d.getMonth())
				.getJSONArray("items");
		JSONArray all = new JSONArray();
		// Each item is one day holding its own schedules array. Putting them all in one array lets
		// find search the whole month at once.
		for (int i = 0; i < days.length(); i++)
			for (Object o : days.getJSONObject(i).getJSONArray("schedules"))
				all.put(o);
		return all;
	}

	/**
	 * The first entry with an equal subject wins. null means no match, which the tests use to
	 * assert that a schedule is gone.
	 */
	static JSONObject find(JSONArray l, String subject) {
		for (int i = 0; i < l.length(); i++)
			if (subject.equals(l.getJSONObject(i).getString("subject")))
				return l.getJSONObject(i);
		return null;
	}

	@Test
	public void scheduleSharedUpdatedDeleted() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		String bob = login("bob", "bob-secret", "example.com");
		Date start = minuteFormat().parse("2026-03-20 10:00");
		assertTrue(ajax("addSchedule", "sessionid", alice, "subject", "Planning", "content", "weekly", "location", "Room 1", "startTime",
				"2026-03-20 10:00", "endTime", "2026-03-20 11:00", "share", "bob@example.com", "remindType", "1", "time", "15",
				"notifyType", "m", "repeatType", "0").getBoolean("success"));
		JSONObject s = find(month(alice, start), "Planning");
		// startTime comes back in epoch milliseconds and must equal the local time parsed by the
		// formatter.
		assertEquals(start.getTime(), s.getLong("startTime"));
		assertTrue(s.getBoolean("isOwner"));
		String id = s.getString("id");
		JSONObject shared = find(month(bob, start), "Planning");
		assertFalse(shared.getBoolean("isOwner"));
		// The user a schedule is shared with is not its owner and gets the right "r".
		assertEquals("r", shared.getString("rightDetail"));

		// the reminder: 15 minutes before the start, mailed
		JSONObject ev = ajax("getEvent", "sessionid", alice, "guid", id).getJSONObject("items");
		// A 15-minute reminder gives happenTime = start − 15 × 60000 ms, which is 900000 ms before
		// the start.
		assertEquals(start.getTime() - 15 * 60000, ev.getLong("happenTime"));
		assertEquals("m", ev.getString("notifyType"));

		assertTrue(ajax("updateSchedule", "sessionid", alice, "id", id, "subject", "Planning 2", "content", "weekly", "location", "Room 2",
				"startTime", "2026-03-20 14:00", "endTime", "2026-03-20 15:00", "share", "", "remindType", "1", "time", "30",
				"eventId", ev.getString("id"), "notifyType", "m", "repeatType", "0").getBoolean("success"));
		s = find(month(alice, start), "Planning 2");
		assertEquals("Room 2", s.getString("location"));
		// Moving the start to 14:00 and raising the reminder to 30 minutes moves happenTime to
		// 13:30.
		assertEquals(minuteFormat().parse("2026-03-20 13:30").getTime(), ajax("getEvent", "sessionid", alice, "guid", id).getJSONObject("items").getLong("happenTime"));

		// The guid sent to delete the schedule is "schedule:" followed by its id.
		assertTrue(ajax("delSchedule", "sessionid", alice, "id", id, "guid", "schedule:" + id).getBoolean("success"));
		assertNull(find(month(alice, start), "Planning 2"));
		// Once the schedule is deleted its event is gone as well, and the reply then has no items
		// key.
		assertFalse(ajax("getEvent", "sessionid", alice, "guid", id).has("items"));
	}

	@Test
	public void othersCannotDeleteTheSchedule() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		String bob = login("bob", "bob-secret", "example.com");
		Date start = minuteFormat().parse("2026-09-07 10:00");
		assertTrue(ajax("addSchedule", "sessionid", alice, "subject", "Audit", "content", "books", "location", "", "startTime", "2026-09-07 10:00",
				"endTime", "2026-09-07 11:00", "share", "bob@example.com", "remindType", "1", "time", "15", "notifyType", "m", "repeatType", "0")
				.getBoolean("success"));
		String id = find(month(alice, start), "Audit").getString("id");
		// The event guid combines the owner's account and the schedule id, in the same
		// "#schedule#account#id" form that getEvent returns.
		String tguid = "#schedule#alice@example.com#" + id;
		// Bob can see alice's schedule through the share, yet cannot delete it.
		assertEquals("info.notright", ajax("delSchedule", "sessionid", bob, "id", id, "guid", tguid).getString("infokey"));
		assertNotNull(find(month(alice, start), "Audit"));
		assertTrue(ajax("getEvent", "sessionid", alice, "guid", id).has("items"));
		assertNotNull(find(month(bob, start), "Audit"));// the share to bob is kept
		// bob's own schedule with the share of alice's
		ajax("addSchedule", "sessionid", bob, "subject", "Bob's", "content", "", "location", "", "startTime", "2026-09-07 12:00", "endTime",
				"2026-09-07 13:00", "share", "", "remindType", "0");
		String bobs = find(month(bob, start), "Bob's").getString("id");
		// Naming his own schedule while sending alice's event guid is refused too, so the guid
		// must belong to the caller as well as the id.
		assertEquals("info.notright", ajax("delSchedule", "sessionid", bob, "id", bobs, "guid", tguid).getString("infokey"));
		assertNotNull(find(month(bob, start), "Audit"));
	}

	@Test
	public void othersCannotUpdateTheScheduleOrItsReminder() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		String bob = login("bob", "bob-secret", "example.com");
		Date start = minuteFormat().parse("2026-09-14 10:00");
		ajax("addSchedule", "sessionid", alice, "subject", "Budget", "content", "q3", "location", "Room 3", "startTime", "2026-09-14 10:00",
				"endTime", "2026-09-14 11:00", "share", "", "remindType", "1", "time", "15", "notifyType", "m", "repeatType", "0");
		String id = find(month(alice, start), "Budget").getString("id");
		String eventId = ajax("getEvent", "sessionid", alice, "guid", id).getJSONObject("items").getString("id");
		// Bob sends alice's schedule id with a different location. The refusal leaves her location
		// unchanged, as checked next.
		assertEquals("info.notright", ajax("updateSchedule", "sessionid", bob, "id", id, "subject", "Budget", "content", "q3", "location",
				"Room 9", "startTime", "2026-09-14 10:00", "endTime", "2026-09-14 11:00", "share", "", "remindType", "0", "eventId", eventId)
				.getString("infokey"));
		assertEquals("Room 3", find(month(alice, start), "Budget").getString("location"));
		// bob's own schedule, named with alice's reminder
		ajax("addSchedule", "sessionid", bob, "subject", "Bob's call", "content", "", "location", "", "startTime", "2026-09-14 12:00", "endTime",
				"2026-09-14 13:00", "share", "", "remindType", "0");
		String bobs = find(month(bob, start), "Bob's call").getString("id");
		// Bob's own schedule with alice's event id is refused, so the event cannot be replaced or
		// moved through someone else's schedule.
		assertEquals("info.notright", ajax("updateSchedule", "sessionid", bob, "id", bobs, "subject", "Bob's call", "content", "", "location",
				"", "startTime", "2026-09-14 12:00", "endTime", "2026-09-14 13:00", "share", "", "remindType", "0", "eventId", eventId)
				.getString("infokey"));
		assertEquals(eventId, ajax("getEvent", "sessionid", alice, "guid", id).getJSONObject("items").getString("id"));
	}

	@Test
	public void reminderMailedAndDailyRepeatMovesOn() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		// The current time is cut to a whole minute and 20 minutes are added. For example,
		// 12:34:56 becomes 12:34, then 12:54:00.
		Date start = new Date((System.currentTimeMillis() / 60000 + 20) * 60000);
		// Near midnight the start would fall on the next day, so the test is skipped instead of
		// failing.
		org.junit.Assume.assumeTrue(new Date().getDate() == start.getDate());// now, the reminder and the start on one day
		ajax("addSchedule", "sessionid", alice, "subject", "Daily call", "content", "call", "location", "", "startTime", minuteFormat().format(start),
				"endTime", minuteFormat().format(new Date(start.getTime() + 3600000)), "share", "bob@example.com", "remindType", "1", "time", "10",
				"notifyType", "m", "repeatType", "1");
		String id = find(month(alice, start), "Daily call").getString("id");
		long happen = ajax("getEvent", "sessionid", alice, "guid", id).getJSONObject("items").getLong("happenTime");
		// Comparing in whole minutes, the reminder lies 10 minutes before the start.
		assertEquals(start.getTime() / 60000 - 10, happen / 60000);

		File spool = new File(home, "spool/local");
		// The spool names from before the run tell the new messages apart from mail other tests
		// left there.
		java.util.List<String> before = java.util.Arrays.asList(spool.list());
		// Running the reminder executor at exactly happenTime selects this event without waiting
		// for the real minute.
		SchedulerExe.exe(new Date(happen));// what the reminder thread runs each minute
		String all = "";
		int sent = 0;
		for (String n : spool.list())
			if (!before.contains(n)) {
				sent++;
				all += new String(Files.readAllBytes(new File(spool, n).toPath()), "UTF-8");
			}
		assertEquals(2, sent);// alice (owner) and bob (shared)
		// The spooled files hold the envelope lines, so each recipient appears as a "RCPT TO:"
		// line.
		assertTrue(all.contains("RCPT TO: <alice@example.com>") && all.contains("RCPT TO: <bob@example.com>"));
		// daily: the next reminder is a day later
		long next = ajax("getEvent", "sessionid", alice, "guid", id).getJSONObject("items").getLong("happenTime");
		// A daily repeat moves the next reminder 24 × 60 = 1440 minutes on.
		assertEquals(24 * 60, next / 60000 - happen / 60000);
	}

	@Test
	public void updatedReminderStaysWithTheOwner() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		// owneraccount makes bob the owner even though alice adds the schedule.
		assertTrue(ajax("addSchedule", "sessionid", alice, "subject", "For bob", "content", "call", "location", "", "startTime",
				"2026-07-10 10:00", "endTime", "2026-07-10 11:00", "share", "", "owneraccount", "bob@example.com", "remindType", "1",
				"time", "15", "notifyType", "m", "repeatType", "0").getBoolean("success"));
		String id = find(month(alice, minuteFormat().parse("2026-07-10 10:00")), "For bob").getString("id");
		String eventId = ajax("getEvent", "sessionid", alice, "guid", id).getJSONObject("items").getString("id");
		assertTrue(ajax("updateSchedule", "sessionid", alice, "id", id, "subject", "For bob", "content", "call", "location", "",
				"startTime", "2026-07-10 14:00", "endTime", "2026-07-10 15:00", "share", "", "remindType", "1", "time", "15",
				"eventId", eventId, "notifyType", "m", "repeatType", "0").getBoolean("success"));
		// the reminder still goes to the owner, as when it was added
		assertEquals("#schedule#bob@example.com#" + id, ajax("getEvent", "sessionid", alice, "guid", id).getJSONObject("items")
				.getString("guid"));
	}

	@Test
	public void sharedEventsServlets() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		String bob = login("bob", "bob-secret", "example.com");
		// The events servlets take form parameters. parm selects add, update or delete, and id is
		// the id the client chooses for the event.
		post("/tmweb/scheduler/eventsoperate", "sessionid", alice, "parm", "addEvents", "id", "e1", "start_date", "2026-12-21 09:00:00", "end_date",
				"2026-12-21 10:00:00", "text", "Standup", "title", "Daily", "useruid", "alice", "userdomain", "example.com");
		String xml = post("/tmweb/scheduler/events", "sessionid", alice, "useruid", "alice", "userdomain", "example.com");
		// Events come back as XML, with dates and text wrapped in CDATA sections.
		assertTrue(xml, xml.contains("<event id=\"e1\"><start_date><![CDATA[2026-12-21 09:00:00]]></start_date>")
				&& xml.contains("<text><![CDATA[Standup]]></text>"));
		// An empty list is the bare data element, with no events inside.
		assertEquals("<data></data>", post("/tmweb/scheduler/events", "sessionid", bob, "useruid", "bob", "userdomain", "example.com"));

		post("/tmweb/scheduler/eventsoperate", "sessionid", alice, "parm", "updateEvents", "id", "e1", "start_date", "2026-12-21 09:30:00", "end_date",
				"2026-12-21 10:00:00", "text", "Standup late", "title", "Daily", "useruid", "alice", "userdomain", "example.com");
		xml = post("/tmweb/scheduler/events", "sessionid", alice, "useruid", "alice", "userdomain", "example.com");
		assertTrue(xml, xml.contains("09:30:00") && xml.contains("Standup late"));
		// Deleting needs only the event id. The empty list afterwards confirms that the event is
		// gone.
		post("/tmweb/scheduler/eventsoperate", "sessionid", alice, "parm", "delEvents", "id", "e1");
		assertEquals("<data></data>", post("/tmweb/scheduler/events", "sessionid", alice, "useruid", "alice", "userdomain", "example.com"));
	}

	@Test
	public void sharedEventsAreTheSessionUsers() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		String bob = login("bob", "bob-secret", "example.com");
		post("/tmweb/scheduler/eventsoperate", "sessionid", alice, "parm", "addEvents", "id", "e2", "start_date", "2026-12-22 09:00:00", "end_date",
				"2026-12-22 10:00:00", "text", "Review", "title", "Weekly", "useruid", "alice", "userdomain", "example.com");
		// bob names alice: he gets his own (empty) list, and his update and delete leave her event
		assertEquals("<data></data>", post("/tmweb/scheduler/events", "sessionid", bob, "useruid", "alice", "userdomain", "example.com"));
		// Without a session, alice's events are not returned even when she is named.
		assertFalse(post("/tmweb/scheduler/events", "useruid", "alice", "userdomain", "example.com").contains("e2"));
		post("/tmweb/scheduler/eventsoperate", "sessionid", bob, "parm", "updateEvents", "id", "e2", "start_date", "2026-12-22 11:00:00", "end_date",
				"2026-12-22 12:00:00", "text", "Moved", "title", "Weekly", "useruid", "alice", "userdomain", "example.com");
		post("/tmweb/scheduler/eventsoperate", "sessionid", bob, "parm", "delEvents", "id", "e2");
		// With only alice's session, and no user named, the list still holds her event with its
		// original time and text.
		String xml = post("/tmweb/scheduler/events", "sessionid", alice);
		assertTrue(xml, xml.contains("<event id=\"e2\"><start_date><![CDATA[2026-12-22 09:00:00]]></start_date>") && xml.contains("Review"));
		// The test removes its event so that later event lists start empty.
		post("/tmweb/scheduler/eventsoperate", "sessionid", alice, "parm", "delEvents", "id", "e2");
	}

	@Test
	public void meetingRoomsDevicesAndReservations() throws Exception {
		String admin = login("postmaster", "admin-secret", "root");
		String alice = login("alice", "alice-secret", "example.com");
		// A plain user may not add a meeting room. Only the root administrator may.
		assertEquals("info.noright", ajax("editmeetingroom", "sessionid", alice, "name", "Blue").getString("infokey"));
		assertTrue(ajax("editmeetingroom", "sessionid", admin, "code", "B1", "name", "Blue", "capacity", "8").getBoolean("success"));
		JSONObject room = ajax("getmeetingroomlist", "sessionid", alice).getJSONArray("list").getJSONObject(0);
		assertEquals("Blue", room.getString("name"));
		assertEquals(8, room.getInt("capacity"));

		assertTrue(ajax("editdevice", "sessionid", admin, "code", "P1", "name", "Projector").getBoolean("success"));
		String dev = ajax("getdevicelist", "sessionid", alice).getJSONArray("list").getJSONObject(0).getString("id");
		// An end time before the start time is refused with the generic failure key.
		assertEquals("info.ajax.fail", ajax("editdevicereserve", "sessionid", alice, "deviceid", dev, "starttime", "2026-05-01 10:00",
				"endtime", "2026-05-01 09:00").getString("infokey"));
		assertTrue(ajax("editdevicereserve", "sessionid", alice, "deviceid", dev, "starttime", "2026-05-01 10:00", "endtime",
				"2026-05-01 11:00").getBoolean("success"));
		JSONObject r = ajax("getdevicereservelist", "sessionid", admin).getJSONArray("list").getJSONObject(0);
		assertEquals("alice@example.com", r.getString("applicant"));
		assertEquals("Projector", r.getString("devicename"));
		String rid = r.getString("id");
		// Approving needs the administrator, and the applicant is refused.
		assertEquals("info.noright", ajax("editdevicereserve", "sessionid", alice, "action", "approve", "id", rid).getString("infokey"));
		assertTrue(ajax("editdevicereserve", "sessionid", admin, "action", "approve", "id", rid).getBoolean("success"));
		r = ajax("getdevicereservelist", "sessionid", admin).getJSONArray("list").getJSONObject(0);
		// approved: it is in alice's schedule
		assertNotNull(find(month(alice, minuteFormat().parse("2026-05-01 10:00")), "Projector"));

		assertTrue(ajax("editmeeting", "sessionid", alice, "outline", "Budget", "roomid", room.getString("id"), "starttime",
				"2026-05-02 10:00", "endtime", "2026-05-02 11:00").getBoolean("success"));
		JSONObject m = ajax("getmeetinglist", "sessionid", alice).getJSONArray("list").getJSONObject(0);
		assertEquals("Budget", m.getString("outline"));
		assertEquals("alice@example.com", m.getString("applicant"));
		// Alice booked this meeting, yet only the administrator may delete it.
		assertEquals("info.noright", ajax("editmeeting", "sessionid", alice, "action", "del", "id", m.getString("id")).getString("infokey"));
		assertTrue(ajax("editmeeting", "sessionid", admin, "action", "del", "id", m.getString("id")).getBoolean("success"));
		// total counts all her meetings, so 0 means the list is empty and not just a page of it.
		assertEquals(0, ajax("getmeetinglist", "sessionid", alice).getInt("total"));
	}

	@Test
	public void approvedReservationAroundASpanKeepsTheDeviceBusy() throws Exception {
		String admin = login("postmaster", "admin-secret", "root");
		String bob = login("bob", "bob-secret", "example.com");
		assertTrue(ajax("editdevice", "sessionid", admin, "code", "C1", "name", "Camera").getBoolean("success"));
		JSONArray devs = ajax("getdevicelist", "sessionid", bob).getJSONArray("list");
		// Other tests add devices too, so the camera is found by name instead of by position.
		String dev = null;
		for (int i = 0; i < devs.length(); i++)
			if ("Camera".equals(devs.getJSONObject(i).getString("name")))
				dev = devs.getJSONObject(i).getString("id");
		assertTrue(ajax("editdevicereserve", "sessionid", bob, "deviceid", dev, "starttime", "2026-06-01 09:00", "endtime",
				"2026-06-01 12:00").getBoolean("success"));
		// Requests for the same device are accepted while still pending, even when they overlap.
		assertTrue(ajax("editdevicereserve", "sessionid", bob, "deviceid", dev, "starttime", "2026-06-01 10:00", "endtime",
				"2026-06-01 11:00").getBoolean("success"));
		String outer = null, inner = null;
		JSONArray rs = ajax("getdevicereservelist", "sessionid", admin).getJSONArray("list");
		for (int i = 0; i < rs.length(); i++) {
			JSONObject r = rs.getJSONObject(i);
			// The two reservations are told apart by their start in epoch milliseconds, parsed in
			// the same time zone.
			if (r.getLong("starttime") == minuteFormat().parse("2026-06-01 09:00").getTime())
				outer = r.getString("id");
			if (r.getLong("starttime") == minuteFormat().parse("2026-06-01 10:00").getTime())
				inner = r.getString("id");
		}
		assertTrue(ajax("editdevicereserve", "sessionid", admin, "action", "approve", "id", outer).getBoolean("success"));
		// the approved 09:00-12:00 covers 10:00-11:00, so that one cannot be approved too
		assertEquals("info.ajax.fail", ajax("editdevicereserve", "sessionid", admin, "action", "approve", "id", inner).getString("infokey"));
	}

	@Test
	public void updatedReminderKeepsItsEndTime() throws Exception {
		String alice = login("alice", "alice-secret", "example.com");
		assertTrue(ajax("addSchedule", "sessionid", alice, "subject", "Review", "content", "q2", "location", "", "startTime",
				"2026-04-10 10:00", "endTime", "2026-04-10 11:00", "share", "", "remindType", "1", "time", "15",
				"notifyType", "m", "repeatType", "0").getBoolean("success"));
		String id = find(month(alice, minuteFormat().parse("2026-04-10 10:00")), "Review").getString("id");
		String eventId = ajax("getEvent", "sessionid", alice, "guid", id).getJSONObject("items").getString("id");
		assertTrue(ajax("updateSchedule", "sessionid", alice, "id", id, "subject", "Review", "content", "q2", "location", "",
				"startTime", "2026-04-10 14:00", "endTime", "2026-04-10 15:00", "share", "", "remindType", "1", "time", "15",
				"eventId", eventId, "notifyType", "m", "repeatType", "0").getBoolean("success"));
		// After the schedule moves to 14:00–15:00, its event's endTime follows the new end and
		// does not stay at 11:00.
		assertEquals(minuteFormat().parse("2026-04-10 15:00").getTime(), ajax("getEvent", "sessionid", alice, "guid", id).getJSONObject("items")
				.getLong("endTime"));
	}
}
