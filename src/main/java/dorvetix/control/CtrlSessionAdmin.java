package dorvetix.control;

import dorvetix.web.MailMain;

import ixletec.jsonserver.client.CmdJsonHelp;

/**
 * The connections to the control servers: m_cjh to the mail server's control port (accounts,
 * queues, sessions), m_cjh_im to the one of the instant messaging server. Set up at start
 * (AppStart) from the CTRL_* settings.
 */
public class CtrlSessionAdmin {
	public static String m_ServerIP = "";
	public static int m_ServerPort = 0;
	public static CmdJsonHelp m_cjh = null;

	public static String m_ServerIP_im = "";
	public static int m_ServerPort_im = 0;
	public static CmdJsonHelp m_cjh_im = null;

	public static void init(String ServerIP, int ServerPort, int MaxThreads, int Timeout, String Login_Username, String Login_Password) {
		// A null address is stored as "".
		m_ServerIP = (ServerIP == null) ? "" : ServerIP;
		m_ServerPort = ServerPort;
		CmdJsonHelp cjh = new CmdJsonHelp("CtrlClient");
		cjh.setEnv(m_ServerIP, ServerPort, Login_Username, Login_Password, MaxThreads, MailMain.s_log);
		// The field is replaced only once the new helper is configured.
		m_cjh = cjh;
	}

	public static void init_im(String ServerIP, int ServerPort, int MaxThreads, int Timeout, String Login_Username, String Login_Password) {
		m_ServerIP_im = (ServerIP == null) ? "" : ServerIP;
		m_ServerPort_im = ServerPort;
		CmdJsonHelp cjh = new CmdJsonHelp("CtrlClient_im");
		cjh.setEnv(m_ServerIP_im, ServerPort, Login_Username, Login_Password, MaxThreads, MailMain.s_log);
		// The field is replaced only once the new helper is configured.
		m_cjh_im = cjh;
	}
}
