/*
 * Stand-in for the BiCall client library of the instant messaging server. Neither that server nor
 * its protocol can be had here, so a connection always fails: connect throws, and so does sending
 * on a connection that is not open. Callers treat this as "the IM server cannot be reached".
 */
package brataren.bicall;

import java.io.IOException;
import java.util.ArrayList;

public class BiConnect {
	private CallEnv m_Env = null;
	private boolean m_bConnected = false;
	private ArrayList m_alListener = new ArrayList();

	public BiConnect(CallEnv env) {
		m_Env = env;
	}

	public void connect() throws IOException {
		m_bConnected = false;
		throw new IOException("no BiCall server can be reached (" + (m_Env == null ? "" : m_Env.m_ServerIP + ":" + m_Env.m_ServerPort) + ")");
	}

	public void addBiListener(BiListener listener) {
		if (listener != null) {
			m_alListener.add(listener);
		}
	}

	public BiData sendBiMessage(int iDataType, BiMessage msg) throws IOException {
		if (!m_bConnected) {
			throw new IOException("BiCall connection is not open");
		}
		return null;
	}

	public void close() {
		m_bConnected = false;
		m_alListener.clear();
	}
}
