package dorvetix.util;

import java.io.InputStream;

/**
 * Reads the output (or error) stream of a started process to its end, so that the process does
 * not block on a full pipe, and prints each line to the console prefixed with who started it
 * and which stream it is. Run it on its own thread.
 */
public class ProcessMonitor implements Runnable
{
	private InputStream m_in;
	private String m_sCaller;
	private String m_sType;

	public ProcessMonitor(InputStream in, String sCaller, String sType)
	{
		m_in = in;
		m_sCaller = sCaller;
		m_sType = sType;
	}

	public void run()
	{
		try
		{
			byte[] bs = null;
			// Reading stops at the end of the stream or on the first exception; both end the
			// thread quietly.
			while ((bs = Util.Slow_readNewLine(m_in)) != null)
			{
				// Empty lines are not printed.
				if (bs.length > 0)
					System.out.println(m_sCaller + " " + m_sType + ": " + new String(bs));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				// The stream is closed however the loop ended.
				m_in.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
