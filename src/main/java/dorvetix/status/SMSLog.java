package dorvetix.status;

import java.util.Date;

/**
 * One SMS sent (a row of t_sms_log), or, from a grouped query, the number of SMS (num) of a
 * sender, mobile and/or day.
 */
public class SMSLog
{
	public String	id		= "";
	public String	smsid	= "";
	public String	tfrom	= "";
	public String	mobile	= "";
	/**
	 * When null, SmsLogManager.addSmsLog stores the current time instead.
	 */
	public Date		logTime	= null;
	public int		year	= 0;
	public int		month	= 0;
	public int		day		= 0;
	/**
	 * Set by SmsLogManager.sumSmsLog to the number of rows in the group.
	 */
	public int		num		= 0;
}
