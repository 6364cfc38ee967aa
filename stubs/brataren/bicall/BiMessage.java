/*
 * Stand-in for the BiCall client library of the instant messaging server (not to be had here):
 * an instant message (to, body).
 */
package brataren.bicall;

public class BiMessage {
	public static final int MessageType_MASSAGE = 1;

	public int m_iMessageType = 0;
	public String m_To = null;
	public String m_Body = null;

	public BiMessage(int iMessageType) {
		m_iMessageType = iMessageType;
	}

	public void setTo(String to) {
		m_To = to;
	}

	public void setBody(String body) {
		m_Body = body;
	}
}
