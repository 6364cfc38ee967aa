package dorvetix.mailindex;

/**
 * An index item of the spam or virus box, with what became of the mail: sent on to the user
 * (m_iSend 1) and the time of the last resend (ms, 0 none).
 */
public class IndexItemEx extends IndexItem {
	/**
	 * Kept fixed so stored box items stay readable.
	 */
	private static final long serialVersionUID = 1L;

	public int m_iSend = 0;
	public long m_lResend = 0;
}
