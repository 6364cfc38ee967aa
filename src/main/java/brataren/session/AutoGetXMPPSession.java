/*
 * Runs a background thread, started by init only when XMPP_C2S_ENABLE is set, that calls
 * XMPPSessionAdmin.refreshXMPPSession every five seconds without end.
 */
package brataren.session;

import brataren.util.TIConfig;
import brataren.web.EditTIConfig;

/*
 * 自动刷新XMPP会话信息
 * 
 */
public class AutoGetXMPPSession extends Thread
{
	static AutoGetXMPPSession instance = null;
	public static void init(){
		
		TIConfig tiConfig = EditTIConfig.getTIConfig();
		if (tiConfig.XMPP_C2S_ENABLE){
			instance = new AutoGetXMPPSession();
			instance.start();
		}
	}
	
	public void run(){
		TIConfig tiConfig = EditTIConfig.getTIConfig();
		if (!tiConfig.XMPP_C2S_ENABLE){
			return;
		}
		
		try{
			sleep(5000);
		}
		catch(Exception ex){}
			
		// Exceptions are swallowed, so a failed refresh or an interrupted sleep never ends the
		// loop.
		while (true){
			try{
				XMPPSessionAdmin.refreshXMPPSession();
			}catch(Exception ex){}
			
			try{
				sleep(5000);
			}
			catch(Exception ex){}

		}
	}
}
