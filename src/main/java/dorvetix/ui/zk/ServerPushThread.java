/*
 * Thread subclass that holds a ServerPush reference; its run method does nothing.
 */
package dorvetix.ui.zk;

import dorvetix.ui.serverpush.ServerPush;

public class ServerPushThread extends Thread
{
	public ServerPush m_SP = null;

	public void run()
	{
	}

}
