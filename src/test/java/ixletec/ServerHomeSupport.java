package ixletec;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONObject;

import dorvetix.util.IntObj;
import ixletec.jsonserver.client.CmdJsonHelp_single;

/** A copy of the sample home for a standalone server, its config, and a client call. */
public class ServerHomeSupport {
	/** A fresh copy of mailhome/ under target/ (WebAppTestSupport's). */
	public static File copyHome() throws IOException {
		return dorvetix.test.WebAppTestSupport.copyHome().getAbsoluteFile();
	}

	/** A Hashtable of the keys and values (key, value ...). */
	public static java.util.Hashtable params(String... kv) {
		// kv must have an even length: an odd count throws ArrayIndexOutOfBoundsException on the
		// last key. A null key or value throws NullPointerException, as Hashtable rejects nulls.
		java.util.Hashtable p = new java.util.Hashtable();
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return p;
	}

	public static int freePort() throws IOException {
		// Port 0 lets the OS choose a port. The socket is closed before returning, so the port
		// stays free only until something else binds it.
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	public static void write(File f, String text) throws IOException {
		// f must have a parent directory, since getParentFile gives null for a bare name.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	/** The config file (path in the home) of a standalone server: root element, loopback port, login admin/secret and more XML. */
	public static void writeServerConf(File home, String conf, String root, int port, String more) throws IOException {
		// Everything except the root, port and extra XML is fixed, so every config written here
		// logs in as admin/secret.
		write(new File(home, conf), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root
				+ "><PORT>" + port + "</PORT><MAX_THREAD>10</MAX_THREAD><USERNAME>admin</USERNAME><PASSWORD>secret</PASSWORD>"
				+ "<TIMEOUT>30</TIMEOUT><ALLOWIP></ALLOWIP>" + more + "</" + root + ">");
	}

	/** Adds more XML at the end of a shipped config file (path in the home) of a standalone server. */
	public static void addToConf(File home, String conf, String more) throws IOException {
		File f = new File(home, conf);
		String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// The last "</" is taken as the root's closing tag, so a file without one makes substring
		// throw.
		int i = xml.lastIndexOf("</");
		write(f, xml.substring(0, i) + more + xml.substring(i));
	}

	public static void waitPort(int port) throws InterruptedException {
		// 100 tries 100 ms apart give the server about 10 s to start listening.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("nothing listens on " + port);
	}

	/** Runs a command as admin/secret (or the given login) through the project's client. */
	public static JSONObject call(int port, String cmd, JSONObject param) {
		return call(port, "admin", "secret", cmd, param);
	}

	public static JSONObject call(int port, String user, String password, String cmd, JSONObject param) {
		CmdJsonHelp_single c = new CmdJsonHelp_single("test");
		c.setEnv("127.0.0.1", port, user, password, null);
		return c.execute(cmd, param, new IntObj());
	}

	public static void waitFor(java.util.concurrent.Callable<Boolean> cond) throws Exception {
		// After about 10 s this returns quietly even if cond is still false, so the caller's
		// assertions report the failure.
		for (int i = 0; i < 100 && !cond.call(); i++)
			Thread.sleep(100);
	}
}
