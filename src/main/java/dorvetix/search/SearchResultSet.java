/*
 * Holds one page of search hits as SearchEntity objects, with the paging figures and the query and
 * account. The page moves between three forms: it is built from an index server IndexResultSet,
 * written to JSON by toJson, and read back by toSearchResultSet. toJson and toSearchResultSet use
 * the same key names, so a page survives a round trip, and a key renamed on one side must be
 * renamed on the other.
 */
package dorvetix.search;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import ixletec.lucene.IndexDoc;
import ixletec.lucene.IndexResultSet;

import dorvetix.util.Util;

/**
 * One page of the mails a search found (reLists of SearchEntity) with the paging figures:
 * entries start..end of length in all.
 */
public class SearchResultSet {
	/**
	 * Raw list that holds only SearchEntity objects; the casts in toJson depend on that.
	 */
	public List reLists = new ArrayList();
	public String query = "";
	public String username = "";
	public String domain = "";
	public long usedtime = 0;

	/**
	 * These are copied from the source or set through the setters, never computed here.
	 */
	private int m_start = 0;
	private int m_end = 0;
	private int m_length = 0;

	public SearchResultSet() {
	}

	/**
	 * From the documents of a search of the index server.
	 */
	public SearchResultSet(IndexResultSet irs) {
		// A null result set leaves an empty page with all figures at zero.
		if (irs == null)
			return;
		m_start = irs.m_start;
		m_end = irs.m_end;
		m_length = irs.m_length;
		usedtime = irs.m_usedtime;
		for (int i = 0; i < irs.m_alDoc.size(); i++) {
			IndexDoc doc = (IndexDoc) irs.m_alDoc.get(i);
			SearchEntity se = new SearchEntity();
			se.sUsername = Util.nullToEmpty(doc.getFieldValue("username"));
			se.sDomain = Util.nullToEmpty(doc.getFieldValue("domain"));
			se.sFolderCode = Util.nullToEmpty(doc.getFieldValue("foldercode"));
			se.sMsgid = Util.nullToEmpty(doc.getFieldValue("msgid"));
			se.sFrom = Util.nullToEmpty(doc.getFieldValue("from"));
			se.sTo = Util.nullToEmpty(doc.getFieldValue("to"));
			se.sSubject = Util.nullToEmpty(doc.getFieldValue("subject"));
			// The shown date comes from the index field showdate, while the JSON key is date.
			se.sDate = Util.nullToEmpty(doc.getFieldValue("showdate"));
			se.sSize = Util.nullToEmpty(doc.getFieldValue("size"));
			se.sContent = Util.nullToEmpty(doc.getFieldValue("content"));
			// The attachment field can hold several values, which are joined with ';', so
			// ["a.doc","b.pdf"] gives "a.doc;b.pdf". With no values, sAttachment stays null.
			String[] atts = doc.getFieldValues("attachment");
			if (atts != null && atts.length > 0) {
				StringBuffer sb = new StringBuffer();
				for (int k = 0; k < atts.length; k++) {
					if (k > 0)
						sb.append(';');
					sb.append(atts[k]);
				}
				se.sAttachment = sb.toString();
			}
			reLists.add(se);
		}
	}

	public int start() {
		return m_start;
	}

	public int end() {
		return m_end;
	}

	public int length() {
		return m_length;
	}

	public void setStart(int i) {
		m_start = i;
	}

	public void setEnd(int i) {
		m_end = i;
	}

	public void setLength(int i) {
		m_length = i;
	}

	public JSONObject toJson() throws Exception {
		JSONObject json = new JSONObject();
		json.put("start", m_start);
		json.put("end", m_end);
		json.put("length", m_length);
		json.put("usedtime", usedtime);
		// Null header fields are written as "", so these keys are always present.
		json.put("query", query == null ? "" : query);
		json.put("username", username == null ? "" : username);
		json.put("domain", domain == null ? "" : domain);
		JSONArray ja = new JSONArray();
		for (int i = 0; i < reLists.size(); i++) {
			SearchEntity se = (SearchEntity) reLists.get(i);
			JSONObject jse = new JSONObject();
			jse.put("username", se.sUsername);
			jse.put("domain", se.sDomain);
			jse.put("foldercode", se.sFolderCode);
			jse.put("msgid", se.sMsgid);
			jse.put("from", se.sFrom);
			jse.put("to", se.sTo);
			jse.put("subject", se.sSubject);
			jse.put("date", se.sDate);
			jse.put("size", se.sSize);
			jse.put("content", se.sContent);
			// The attachment key is written only when names exist, which lets the reader tell null
			// from a value with has().
			if (se.sAttachment != null)
				jse.put("attachment", se.sAttachment);
			jse.put("mail_flag", se.mail_flag);
			ja.put(jse);
		}
		json.put("list", ja);
		return json;
	}

	public static SearchResultSet toSearchResultSet(JSONObject json) throws Exception {
		SearchResultSet srs = new SearchResultSet();
		if (json == null)
			return srs;
		// opt getters give 0 for missing numbers and "" for missing strings, so partial JSON still
		// yields a usable page. A missing list gives an empty page.
		srs.m_start = json.optInt("start");
		srs.m_end = json.optInt("end");
		srs.m_length = json.optInt("length");
		srs.usedtime = json.optLong("usedtime");
		srs.query = json.optString("query", "");
		srs.username = json.optString("username", "");
		srs.domain = json.optString("domain", "");
		JSONArray ja = json.optJSONArray("list");
		for (int i = 0; ja != null && i < ja.length(); i++) {
			JSONObject jse = ja.getJSONObject(i);
			SearchEntity se = new SearchEntity();
			se.sUsername = jse.optString("username", "");
			se.sDomain = jse.optString("domain", "");
			se.sFolderCode = jse.optString("foldercode", "");
			se.sMsgid = jse.optString("msgid", "");
			se.sFrom = jse.optString("from", "");
			se.sTo = jse.optString("to", "");
			se.sSubject = jse.optString("subject", "");
			se.sDate = jse.optString("date", "");
			se.sSize = jse.optString("size", "");
			se.sContent = jse.optString("content", "");
			// Restores null when the key is absent, matching what toJson leaves out.
			se.sAttachment = jse.has("attachment") ? jse.optString("attachment") : null;
			se.mail_flag = jse.optInt("mail_flag");
			srs.reLists.add(se);
		}
		return srs;
	}
}
