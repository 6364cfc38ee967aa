package dorvetix.antispam;

import java.util.ArrayList;

import dorvetix.util.MailCoder;
import dorvetix.web.MailSession;

/**
 * The spam reasons of a mail, read from its X-TM-Spam-Desc header. The header holds entries
 * separated by ';', each "type,score[,detail]" (the detail may be an encoded word).
 */
public class SpamTypeList {
	public ArrayList m_alSpamType = new ArrayList();
	/** sum of the scores */
	public float m_Score = 0;

	public static SpamTypeList parseSpamTypeList(MailSession ms, String desc) {
		SpamTypeList stl = new SpamTypeList();
		// A null header gives an empty list with score 0.
		if (desc == null)
			return stl;
		String[] entries = desc.split(";");
		for (int i = 0; i < entries.length; i++) {
			String entry = entries[i].trim();
			if (entry.length() == 0)
				continue;
			// A limit of 3 keeps commas inside the detail. "BAYES,2.5,a,b" gives type BAYES, score
			// 2.5 and detail "a,b".
			String[] fields = entry.split(",", 3);
			SpamType st = new SpamType();
			st.m_SpamType = fields[0].trim();
			st.m_SpamTypeShowName = st.m_SpamType;
			if (fields.length > 1) {
				try {
					st.m_Score = Float.parseFloat(fields[1].trim());
				} catch (NumberFormatException e) {
					// A score that is not a number counts as 0 and still adds the entry.
					st.m_Score = 0;
				}
			}
			if (fields.length > 2) {
				String detail = fields[2].trim();
				try {
					// The detail is decoded from its ISO-8859-1 bytes; if decoding fails, the raw
					// text is kept.
					detail = MailCoder.ext_decode(detail.getBytes("ISO-8859-1"));
				} catch (Exception e) {
				}
				st.m_Detail = detail;
			}
			stl.m_Score += st.m_Score;
			stl.m_alSpamType.add(st);
		}
		return stl;
	}
}
