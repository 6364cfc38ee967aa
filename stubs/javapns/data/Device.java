/*
 * Stand-in for the old javapns push library (javapns.data.Device), which no registry serves:
 * a registered iOS device, its id and its token.
 */
package javapns.data;

public class Device {
	private String id;
	private String token;

	public Device(String id, String token) {
		this.id = id;
		this.token = token;
	}

	public String getId() {
		return id;
	}

	public String getToken() {
		return token;
	}
}
