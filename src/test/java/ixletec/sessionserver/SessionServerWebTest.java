package ixletec.sessionserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import dorvetix.util.Base64Encoder;
import dorvetix.web.MailMain;
import ixletec.ServerHomeSupport;
import ixletec.ServerWebTestSupport;

/**
 * The session server started as its main starts it; the web app (SESSIONCLIENT set) adds, finds and
 * removes its sessions there through SessionClient. Passing sessions on to a second session server is
 * not tested: the code has only the connection set-up (s2sclient), no setting naming other servers
 * and no forwarding path.
 */
public class SessionServerWebTest extends ServerWebTestSupport {
	static int ssPort;

	@BeforeClass
	public static void startSessionServer() throws Exception {
		Server.main(new String[] { "-", "-", home.getPath() }); // on the shipped sessionserver/conf/sessionserver.xml
		ssPort = Server.m_config.PORT;
		ServerHomeSupport.waitPort(ssPort);
		setConf("SESSIONCLIENT", "SESSIONCLIENT_ENABLE", "TRUE"); // the other shipped SESSIONCLIENT settings reach it
		restartWebApp();
	}

	private static JSONObject find(String sid) {
		return ServerHomeSupport.call(ssPort, "tmweb", "sessionserver-secret", "findsession", new JSONObject().put("sessionid", sid));
	}

	@Test
	public void sessionIsAddedFoundAndRemoved() throws Exception {
		String sid = login("alice", "alice-secret", "example.com");
		JSONObject jo = find(sid);
		assertEquals(0, jo.getInt("retcode"));
		assertTrue(jo.getString("session").length() > 0);

		// a web node that does not hold the session takes it from the session server
		MailMain.s_sessionadmin.getSessions().remove(sid);
		jo = ajax("getfolderlist", "sessionid", sid);
		assertTrue(jo.toString(), jo.has("folderlist"));

		assertTrue(ajax("logout", "sessionid", sid).getBoolean("success"));
		assertEquals(1, find(sid).getInt("retcode"));
		assertEquals(1, find("no-such-session").getInt("retcode"));
		assertEquals("info.nologin", ajax("getfolderlist", "sessionid", sid).optString("infokey"));
	}

	/** A stored blob of another class than the session's is not read back into an object. */
	@Test
	public void blobOfAnotherClassIsNotRead() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(new Note());
		oos.close();
		String blob = new String(new Base64Encoder().encode(bos.toByteArray()));
		ServerHomeSupport.call(ssPort, "tmweb", "sessionserver-secret", "addsession", new JSONObject().put("sessionid", "other-blob").put("session", blob));
		assertEquals("info.nologin", ajax("getfolderlist", "sessionid", "other-blob").optString("infokey"));
		assertFalse(Note.read);
	}

	static class Note implements Serializable {
		static boolean read;

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			read = true;
		}
	}
}
