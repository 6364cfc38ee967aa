package dorvetix.status;

import java.util.Date;

/**
 * The mail counts and sizes of one user for one day (a row of t_user_daysum), or their sums
 * over a period.
 */
public class UserStatLog
{
	public String	id				= "";
	public Date		logtime			= null;
	public int		year			= 0;
	public int		month			= 0;
	public int		day				= 0;
	public String	username		= "";
	public String	domain			= "";
	public int		send			= 0;
	/**
	 * Every count has a matching size field. The kinds follow ChartAction's series names and
	 * order.
	 */
	public int		sendsize		= 0;
	public int		rcpt			= 0;
	public int		rcptsize		= 0;
	public int		imapsend		= 0;
	public int		imapsendsize	= 0;
	public int		imaprcpt		= 0;
	public int		imaprcptsize	= 0;
	public int		pop3			= 0;
	public int		pop3size		= 0;
	public int		smtp			= 0;
	public int		smtpsize		= 0;
	public int		bl				= 0;
	public int		blsize			= 0;
	public int		virus			= 0;
	public int		virussize		= 0;
	public int		spam			= 0;
	public int		spamsize		= 0;
	public int		fail			= 0;
	public int		failsize		= 0;
}
