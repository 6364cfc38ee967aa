/*
 * Stand-in for the old javapns push library (javapns.data.PayLoad), which no registry serves:
 * the "aps" part of an Apple push notification, kept as JSON.
 */
package javapns.data;

import org.json.JSONObject;

public class PayLoad {
	private JSONObject aps = new JSONObject();

	public void addBadge(int badge) {
		aps.put("badge", badge);
	}

	public void addAlert(String alert) {
		aps.put("alert", alert);
	}

	public String toString() {
		return new JSONObject().put("aps", aps).toString();
	}
}
