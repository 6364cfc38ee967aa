/*
 * Keeps a static list of JSON command clients, one per session server registered, each logging in
 * with the configured username and password.
 */
package ixletec.sessionserver.s2sclient;

import java.util.ArrayList;

import dorvetix.web.MailMain;

import ixletec.jsonserver.client.CmdJsonHelp;
import ixletec.sessionserver.Server;

public class S2SClient {
   
	private static ArrayList m_alCjh = new ArrayList(); 
	
	public static void addSessionServer(String ip, int port){
		if(ip == null){
			return;
		}
		CmdJsonHelp cjh = new CmdJsonHelp("SyncClient");
		try{
			cjh.setEnv(ip, port, Server.m_config.USERNAME, Server.m_config.PASSWORD, 3, MailMain.s_log);
		}catch(Exception e){
			e.printStackTrace();
			// A failed setup still logs and appends a null entry.
			cjh = null;
		}
		MailMain.s_log.log("0", 2, 12423, "init S2SClient client(" + ip + ":" + port);
		m_alCjh.add(cjh);		
	}
}
