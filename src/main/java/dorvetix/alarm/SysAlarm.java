package dorvetix.alarm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alarms of this process. alAlarmEvent holds the alarm history (newest first, at most
 * MAX_EVENTS) that an administrator reads and deletes; the real-time alarms are the failures
 * still going on, one per key, removed when the failing thing works again. Every new alarm is
 * also passed to the central service console through Send2TurboCSC.
 */
public class SysAlarm {
	public static SysAlarm Singleton = new SysAlarm();

	private static final int MAX_EVENTS = 1000;

	public List alAlarmEvent = Collections.synchronizedList(new ArrayList());

	private LinkedHashMap m_hmRealAlarm = new LinkedHashMap();

	private long m_lNextId = 1;

	private synchronized String nextId() {
		// The id is unique within the process: the millisecond time plus a counter, e.g.
		// "1700000000000_7". It is synchronized so no counter value is handed out twice.
		return System.currentTimeMillis() + "_" + (m_lNextId++);
	}

	/**
	 * Adds an alarm given as "code seconds description" (e.g. "100 1700000000 no space").
	 * A line that does not start with a number is kept whole as the description of code 0.
	 */
	public void addAlarmEvent(String strAlarm) {
		if (strAlarm == null) {
			return;
		}
		int code = 0;
		long time = System.currentTimeMillis() / 1000;
		String desc = strAlarm.trim();
		// A limit of 3 keeps the spaces in the description. "100 1700000000 no space" gives code
		// 100, time 1700000000 and desc "no space".
		String[] parts = desc.split(" ", 3);
		try {
			if (parts.length >= 2) {
				int c = Integer.parseInt(parts[0]);
				long t = Long.parseLong(parts[1]);
				// The code and time are assigned only after both parse. So "abc 5 x" or a single
				// word like "100" stays whole as the description of code 0, with the current time.
				code = c;
				time = t;
				desc = parts.length == 3 ? parts[2] : "";
			}
		} catch (NumberFormatException e) {
		}
		AlarmEvent ae = new AlarmEvent(nextId(), "", code, time, desc);
		// The newest event goes to the front and the oldest are dropped beyond MAX_EVENTS. This
		// happens under the list's lock so concurrent adds cannot exceed the limit.
		synchronized (alAlarmEvent) {
			alAlarmEvent.add(0, ae);
			while (alAlarmEvent.size() > MAX_EVENTS) {
				alAlarmEvent.remove(alAlarmEvent.size() - 1);
			}
		}
		Send2TurboCSC.send(ae);
	}

	public boolean hasAlarmEvent(int code) {
		synchronized (alAlarmEvent) {
			for (int i = 0; i < alAlarmEvent.size(); i++) {
				if (((AlarmEvent) alAlarmEvent.get(i)).code == code) {
					return true;
				}
			}
		}
		return false;
	}

	public void deleteAlarmEvents(String[] ids) {
		if (ids == null) {
			return;
		}
		synchronized (alAlarmEvent) {
			for (int k = 0; k < ids.length; k++) {
				// Each id removes every event that has it; ids not found are ignored.
				for (Iterator it = alAlarmEvent.iterator(); it.hasNext();) {
					if (((AlarmEvent) it.next()).id.equals(ids[k])) {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Records that what key names (a database URL, a server address) is failing. The first
	 * report of a key also goes into the history; repeated reports only update the description.
	 */
	public void addRealAlarmEvent(String key, int code, String desc) {
		if (key == null) {
			key = "";
		}
		AlarmEvent ae;
		synchronized (this) {
			// A repeated report changes the existing event in place and keeps the time of the
			// first report. It adds no history entry.
			AlarmEvent old = (AlarmEvent) m_hmRealAlarm.get(key);
			if (old != null) {
				old.code = code;
				old.desc = desc == null ? "" : desc;
				return;
			}
			ae = new AlarmEvent(nextId(), key, code, System.currentTimeMillis() / 1000, desc);
			m_hmRealAlarm.put(key, ae);
		}
		// This runs outside synchronized(this), because the history has its own lock. The line
		// "code time key: desc" parses back to the same code and time.
		addAlarmEvent(code + " " + ae.time + " " + key + ": " + ae.desc);
	}

	public synchronized void removeRealAlarmEvent(String key) {
		// A null key maps to "", as it does when alarms are added.
		m_hmRealAlarm.remove(key == null ? "" : key);
	}

	public synchronized int getRealAlarmEventNum() {
		return m_hmRealAlarm.size();
	}

	public synchronized JSONArray getRealAlarmEvent_json() throws JSONException {
		JSONArray ja = new JSONArray();
		// A LinkedHashMap keeps the alarms in the order of their first report.
		for (Iterator it = m_hmRealAlarm.values().iterator(); it.hasNext();) {
			AlarmEvent ae = (AlarmEvent) it.next();
			JSONObject jo = new JSONObject();
			jo.put("key", ae.key);
			jo.put("code", ae.code);
			jo.put("time", ae.time);
			jo.put("desc", ae.desc);
			ja.put(jo);
		}
		return ja;
	}
}
