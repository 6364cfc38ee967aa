package dorvetix.logstats;

/**
 * One user's mail counts and sizes of one day as LogStats sums them from the msgdetail table.
 */
public class LogUser_Day
{
	public String	username		= "";
	public String	domain			= "";
	/**
	 * Each count has a matching _size field, summed over the same mails of the day.
	 */
	public long		sendremote		= 0;
	public long		sendremote_size	= 0;
	public long		sendlocal		= 0;
	public long		sendlocal_size	= 0;
	public long		rcpt			= 0;
	public long		rcpt_size		= 0;
	public long		sendfail		= 0;
	public long		sendfail_size	= 0;
	public long		spam			= 0;
	public long		spam_size		= 0;
	public long		virus			= 0;
	public long		virus_size		= 0;
}
