/*
 * The client of the central service console (TurboCSC), which alarms of every server are
 * forwarded to. This class does not send: it only records what it is sent.
 */
package dorvetix.alarm;

import java.util.ArrayList;
import java.util.List;

public class Send2TurboCSC {
	private static boolean s_bInit = false;

	/** What would have been sent to the console, oldest first (kept for inspection). */
	public static List s_alSent = new ArrayList();

	public static synchronized void init() {
		s_bInit = true;
	}

	public static synchronized void send(AlarmEvent ae) {
		if (!s_bInit || ae == null) {
			return;
		}
		s_alSent.add(ae.code + "\t" + ae.time + "\t" + ae.key + "\t" + ae.desc);
	}
}
