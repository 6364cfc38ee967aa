/*
 * Reads a command stream line by line and turns each well-formed line into a TcpServerCall queued
 * for the worker pool. A line counts only if it starts with "*", is not exactly "**", and contains
 * a tab. Reading stops at end of stream or on any exception, which is ignored.
 */
package dorvetix.tcpserver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import dorvetix.util.Util;

public class ProcessCall
{

	public static final int PI_STATE_NOOP = 1;

	public static final int PI_STATE_START = 2;
	
	public static final int PI_STATE_END = 3;

	public ProcessCall()
	{

	}

	public static void process(InputStream in, OutputStream out)
	{

		String strCommand = "";

		try
		{
			BufferedReader streamReader = new BufferedReader( new InputStreamReader(in));
			
			try
			{

				while ( (strCommand =  streamReader.readLine()) != null )
				{
					
					if ( strCommand.equals("**") )
						continue;
					if ( !strCommand.startsWith("*") )
						continue;
					
					int iTab = strCommand.indexOf("\t");

					if ( iTab == -1 )
						continue;
					
					TcpServerCall pc = new TcpServerCall();
					
					String striCmdType = strCommand.substring(0, iTab);
					
					// For "*7\tabc" the slice before the tab is "*7", this drops the "*" and
					// leaves "7" for Util.getInt4String, and the parameter becomes "abc".
					striCmdType = striCmdType.substring(1);
					
					pc.m_iCmdType = Util.getInt4String(striCmdType);
					
					pc.m_sParam = strCommand.substring(iTab + 1);
					
					
					
					synchronized (TcpServerProcessCommand.m_alTcpServerCall)
					{
						TcpServerProcessCommand.m_alTcpServerCall.add(pc);
						// Wakes ProcessMainThread, which waits on this same list while it is
						// empty.
						TcpServerProcessCommand.m_alTcpServerCall.notifyAll();
					}

				}
			}
			catch (Exception e)
			{
			}
			
			streamReader.close();
		}
		catch (Exception e1)
		{
		}

	}
}
