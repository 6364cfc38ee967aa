package dorvetix.util;

/**
 * A named condition on the answer of a remote server for which a failed delivery is retried
 * through the remote gateway: Name and the text to look for (CondContent). Written as
 * &lt;SENDFAILCOND&gt;&lt;NAME&gt;..&lt;/NAME&gt;&lt;CONTENT&gt;..&lt;/CONTENT&gt;&lt;/SENDFAILCOND&gt;.
 */
public class SendFailCond
{
	/**
	 * Both fields start empty. Name is the lookup key in SendFailCondList and is matched
	 * case-sensitively.
	 */
	public String Name = "";
	public String CondContent = "";

	public SendFailCond()
	{
	}
}
