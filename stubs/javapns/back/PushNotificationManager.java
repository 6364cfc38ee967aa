/*
 * Stand-in for the old javapns push library (javapns.back.PushNotificationManager), which no
 * registry serves. Apple's push gateway can't be had here: this manager keeps the registered
 * devices and, instead of opening the gateway connection, records each notification it is asked
 * to send (device token and payload) in SENT.
 */
package javapns.back;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javapns.data.Device;
import javapns.data.PayLoad;

public class PushNotificationManager {
	private static PushNotificationManager instance = new PushNotificationManager();

	/** What was "sent": one "token payload" line per notification. */
	public static final List SENT = new ArrayList();

	private Hashtable devices = new Hashtable();

	private boolean connected = false;

	public static PushNotificationManager getInstance() {
		return instance;
	}

	public Device getDevice(String id) throws Exception {
		Device d = (Device) devices.get(id);
		if (d == null)
			throw new Exception("unknown device: " + id);
		return d;
	}

	public void addDevice(String id, String token) {
		devices.put(id, new Device(id, token));
	}

	/**
	 * Arguments are ignored and nothing connects, unlike javapns, which opens the gateway
	 * connection here.
	 */
	public void initializeConnection(String host, int port, String keystore, String password, String type) {
		connected = true;
	}

	public void sendNotification(Device device, PayLoad payload) throws Exception {
		if (!connected)
			throw new Exception("no connection");
		synchronized (SENT) {
			SENT.add(device.getToken() + " " + payload);
		}
	}

	public void stopConnection() {
		connected = false;
	}
}
