package dorvetix.antispam;

/**
 * One reason the spam filter gave a mail a score (one entry of the X-TM-Spam-Desc header).
 */
public class SpamType {
	public String m_SpamType = "";
	public String m_SpamTypeShowName = "";
	/**
	 * This is 0 when the header's score is missing or not a number.
	 */
	public float m_Score = 0;
	public String m_Detail = "";

	public String getDetail() {
		return m_Detail == null ? "" : m_Detail;
	}
}
