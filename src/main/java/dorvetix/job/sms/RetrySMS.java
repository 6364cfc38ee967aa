package dorvetix.job.sms;

/**
 * An SMS that failed and waits in SendMessageThread.m_alRetrySMS to be sent again.
 */
public class RetrySMS
{
	public String	sAccount	= "";
	public String	strMobile	= "";
	public String	strContent	= "";
	public int		iRetryTimes	= 0;
}
