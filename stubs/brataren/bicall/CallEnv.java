/*
 * Stand-in for the BiCall client library of the instant messaging server (the server that listens
 * on the BiCall port, 5665 by default). That server and its library cannot be had here: this
 * class only holds where and as whom a connection would be made.
 */
package brataren.bicall;

public class CallEnv {
	public String m_ServerIP = null;
	public int m_ServerPort = 0;
	public String m_Useraccount = null;
	public String m_Password = null;

	public static CallEnv getCallEnv(String serverIP, int serverPort, String useraccount, String password) {
		CallEnv env = new CallEnv();
		env.m_ServerIP = serverIP;
		env.m_ServerPort = serverPort;
		env.m_Useraccount = useraccount;
		env.m_Password = password;
		return env;
	}
}
