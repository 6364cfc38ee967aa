package dorvetix.autoupdate;

import java.util.Date;

/**
 * When a file of conf/ was last brought up to date from the update server.
 */
public class AutoUpdate {
	/**
	 * Milliseconds since the epoch. A value of 0 or less means never updated, and getDate then
	 * gives null.
	 */
	public String filename = "";

	public long lTime = 0;

	/** The time of the last update, or null when the file was never updated. */
	public Date getDate() {
		return lTime > 0 ? new Date(lTime) : null;
	}
}
