package dorvetix.alarm;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One system alarm: a code (100 log path space low, 101 mail storage space low, 201 a server of
 * the cluster unreachable, 202 a database unreachable, other codes from the mail server), the
 * time in seconds and a description. Real-time alarms also carry the key of what failed.
 */
public class AlarmEvent {
	public String id = "";

	public String key = "";

	public int code = 0;

	public long time = 0;

	public String desc = "";

	public AlarmEvent(String id, String key, int code, long time, String desc) {
		this.id = id;
		// key and desc are never null, so callers can compare and print them directly.
		this.key = key == null ? "" : key;
		this.code = code;
		this.time = time;
		this.desc = desc == null ? "" : desc;
	}

	public String getShowAlarmType() {
		switch (code) {
		case 100:
			return "log path space";
		case 101:
			return "mail storage space";
		case 201:
			return "server connection";
		case 202:
			return "database connection";
		default:
			// Codes without a name are shown as their number.
			return String.valueOf(code);
		}
	}

	public String getShowTime() {
		// time is in seconds, hence the *1000. It is formatted in the default time zone. A new
		// formatter is made on each call because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000));
	}

	public String getShowDesc() {
		return desc;
	}
}
