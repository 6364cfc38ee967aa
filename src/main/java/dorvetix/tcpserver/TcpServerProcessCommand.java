/*
 * Entry point that passes a connection's input stream to ProcessCall and owns the static queue of
 * parsed calls.
 */
package dorvetix.tcpserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import dorvetix.common.server.command.ProcessCommand;

public class TcpServerProcessCommand implements ProcessCommand
{
	/**
	 * Shared by ProcessCall and ProcessMainThread; each access synchronizes on this list, which is
	 * also their wait and notify monitor.
	 */
	public static ArrayList m_alTcpServerCall = new ArrayList();

	public TcpServerProcessCommand()
	{
	
	}
	
	public void process(InputStream in, OutputStream out) 
	{		
		ProcessCall.process(in, out);
	}
}
