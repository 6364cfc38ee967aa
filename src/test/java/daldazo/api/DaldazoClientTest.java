package daldazo.api;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The DaldaZo index-store server is not to be had: what the client and daldazo.api.test.Test.main do when nothing
 * answers at the address.
 */
public class DaldazoClientTest {

	@Test
	public void noServer() throws Exception {
		int free;
		// The socket on port 0 is closed right away, which leaves a port with no listener.
		try (ServerSocket ss = new ServerSocket(0)) {
			free = ss.getLocalPort();
		}
		assertEquals(8, new Session(null).open("127.0.0.1", free, "admin", "admin", false));
		assertNull(new SessionManager("127.0.0.1", free, 5, "admin", "admin", 2, null).getSession());
		// Test.main opens a session to 127.0.0.1:9666, signs in and sends addmsg; with no server each step fails and it ends
		long t = System.currentTimeMillis();
		daldazo.api.test.Test.main(new String[0]);
		// Each failing step has to give up quickly: the whole run must end within 15 seconds.
		assertTrue(System.currentTimeMillis() - t < 15000);
	}
}
