package dorvetix.status;

/**
 * One record of the mail detail log (one mail of one kind for one address) as stored in the
 * daily t_msgdetail_ tables, and the per user sums read back from them (username, domain, num).
 * Kinds 0, 2, 5 and 9 count for the sender, the others for the recipient.
 */
public class MsgDetailLog
{
	/**
	 * These numbers are the stored type and the mdtype of the sums. ChartAction indexes its series
	 * by them, so they must not change.
	 */
	public static final int	MSGDETAILLOG_TYPE_SEND		= 0;
	public static final int	MSGDETAILLOG_TYPE_RCPT		= 1;
	public static final int	MSGDETAILLOG_TYPE_IMAP_SENT	= 2;
	public static final int	MSGDETAILLOG_TYPE_IMAP_RCPT	= 3;
	public static final int	MSGDETAILLOG_TYPE_POP3		= 4;
	public static final int	MSGDETAILLOG_TYPE_SMTP		= 5;
	public static final int	MSGDETAILLOG_TYPE_BL		= 6;
	public static final int	MSGDETAILLOG_TYPE_VIRUS		= 7;
	public static final int	MSGDETAILLOG_TYPE_SPAM		= 8;
	public static final int	MSGDETAILLOG_TYPE_FAIL		= 9;

	public String			id							= "";
	public String			messageid					= "";
	public String			message_id					= "";
	public String			msgdid						= "";
	public int				type						= 0;
	public long				logtime						= 0;
	public String			from						= "";
	public String			headerfrom					= "";
	public String			to							= "";
	public String			fromusername				= "";
	public String			tousername					= "";
	public String			fromdomain					= "";
	public String			todomain					= "";
	public String			orgsender					= "";
	public String			orgsenderusername			= "";
	public String			orgsenderdomain				= "";
	public String			clientip					= "";
	public String			serverip					= "";
	public int				result						= 0;
	public String			srtype						= "";
	public int				msgsize						= 0;
	public String			subject						= "";
	public String			customerid					= "";
	public String			xtmlog						= "";
	public String			faildesc					= "";
	public int				failtype					= 0;

	/** sums per user */
	public String			username					= "";
	public String			domain						= "";
	public int				num							= 0;

	public static boolean isSenderType(int iType)
	{
		// The sending kinds. Every other kind counts for the recipient.
		return iType == MSGDETAILLOG_TYPE_SEND || iType == MSGDETAILLOG_TYPE_IMAP_SENT || iType == MSGDETAILLOG_TYPE_SMTP
				|| iType == MSGDETAILLOG_TYPE_FAIL;
	}

	/** The address the record counts for: the sender's for sending kinds, else the recipient's (lower case). */
	public String getStatisticsEmail()
	{
		String sUser, sDomain, sAddress;
		if (isSenderType(type))
		{
			sUser = fromusername;
			sDomain = fromdomain;
			sAddress = from;
		}
		else
		{
			sUser = tousername;
			sDomain = todomain;
			sAddress = to;
		}
		if (sUser != null && !sUser.equals("") && sDomain != null && !sDomain.equals(""))
			return (sUser + "@" + sDomain).toLowerCase();
		// Otherwise the raw address is used, only trimmed and lower-cased; null gives "".
		return sAddress == null ? "" : sAddress.trim().toLowerCase();
	}
}
