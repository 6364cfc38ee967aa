/*
 * Registers each listed peer session server with S2SClient in list order; entries must be
 * S2SSessionServer.
 */
package ixletec.sessionserver.s2sclient;

import java.util.ArrayList;

public class S2SOtherServers {
	public ArrayList m_alSessionServer = new ArrayList();
	
	public void initConnect(){
		int iSize = m_alSessionServer.size();
		S2SSessionServer ss;
		for(int i = 0; i < iSize; i++){
			ss = (S2SSessionServer)m_alSessionServer.get(i);
			S2SClient.addSessionServer(ss.m_ip, ss.m_port);
		}
	}
}
