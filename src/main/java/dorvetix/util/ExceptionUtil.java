package dorvetix.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil
{
	/** The stack trace of the throwable as text, for logs. */
	public static String getStackTrace(Throwable t)
	{
		// null gives "", so callers can log without a check.
		if (t == null)
			return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
