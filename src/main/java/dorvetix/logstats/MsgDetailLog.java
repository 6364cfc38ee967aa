/*
 * Holds one parsed msgdetail record as plain public fields with empty or zero defaults. It also
 * exposes the record kinds under the same names as dorvetix.status.MsgDetailLog, so the statistics
 * code can compare iType against them.
 */
package dorvetix.logstats;

/**
 * One line of the msgdetail log file as LogStats reads it (kind, time, message id, addresses,
 * ips, result, send/receive type, count i1 and size i2, day yyyymmdd). The kinds are those of
 * dorvetix.status.MsgDetailLog.
 */
public class MsgDetailLog
{
	/**
	 * Each kind is assigned from dorvetix.status.MsgDetailLog, so a kind code written by that
	 * class compares equal to the constant of the same name here.
	 */
	public static final int	MSGDETAILLOG_TYPE_SEND		= dorvetix.status.MsgDetailLog.MSGDETAILLOG_TYPE_SEND;
	public static final int	MSGDETAILLOG_TYPE_RCPT		= dorvetix.status.MsgDetailLog.MSGDETAILLOG_TYPE_RCPT;
	public static final int	MSGDETAILLOG_TYPE_IMAP_SENT	= dorvetix.status.MsgDetailLog.MSGDETAILLOG_TYPE_IMAP_SENT;
	public static final int	MSGDETAILLOG_TYPE_IMAP_RCPT	= dorvetix.status.MsgDetailLog.MSGDETAILLOG_TYPE_IMAP_RCPT;
	public static final int	MSGDETAILLOG_TYPE_POP3		= dorvetix.status.MsgDetailLog.MSGDETAILLOG_TYPE_POP3;
	public static final int	MSGDETAILLOG_TYPE_SMTP		= dorvetix.status.MsgDetailLog.MSGDETAILLOG_TYPE_SMTP;
	public static final int	MSGDETAILLOG_TYPE_BL		= dorvetix.status.MsgDetailLog.MSGDETAILLOG_TYPE_BL;
	public static final int	MSGDETAILLOG_TYPE_VIRUS		= dorvetix.status.MsgDetailLog.MSGDETAILLOG_TYPE_VIRUS;
	public static final int	MSGDETAILLOG_TYPE_SPAM		= dorvetix.status.MsgDetailLog.MSGDETAILLOG_TYPE_SPAM;
	public static final int	MSGDETAILLOG_TYPE_FAIL		= dorvetix.status.MsgDetailLog.MSGDETAILLOG_TYPE_FAIL;

	/**
	 * Holds one of the kind constants above once a line is parsed; until then it stays 0.
	 */
	public int				iType						= 0;
	public long				lTime						= 0;
	public String			szMessageID					= "";
	public String			szFrom						= "";
	public String			szTo						= "";
	public String			szFromUsername				= "";
	public String			szToUsername				= "";
	public String			szFromDomain				= "";
	public String			szToDomain					= "";
	public String			szClientIP					= "";
	public String			szServerIP					= "";
	public int				iResult						= 0;
	public String			szSRType					= "";
	public int				i1							= 0;
	public int				i2							= 0;
	public int				iDay						= 0;
}
