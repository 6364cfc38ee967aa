/*
 * Loads one named condition list from its XML file into alGCond, lets callers look up, add and
 * remove (cond, condcontent) pairs in memory, and writes the whole list back with save.
 * initfromfile records the file in m_File, and save writes to that same file, so initfromfile has
 * to run before save. A missing or unreadable file gives an empty list, and saving that list
 * creates the file.
 */
package dorvetix.gcond;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * A named list of conditions, kept in conf/gcond_&lt;name&gt;.xml of the mail server:
 * &lt;gcondlist&gt;&lt;gcond cond="..." condcontent="..."/&gt;...&lt;/gcondlist&gt;
 */
public class GCondList {
	public ArrayList alGCond = new ArrayList();
	public String m_File = null;

	/**
	 * The list is cleared first, so an instance that is read again never keeps entries from an
	 * earlier file. m_File is set even when the file is missing, so a later save still knows where
	 * to write.
	 */
	public void initfromfile(String strFile) {
		m_File = strFile;
		alGCond.clear();
		if (!new File(strFile).exists()) {
			return;
		}
		ConfParam cf = new ConfParam();
		// A positive result from Open ends reading and leaves the list empty.
		if (cf.Open(strFile) > 0) {
			return;
		}
		Vector v = cf.GetParamVt("gcondlist.gcond");
		if (v == null) {
			return;
		}
		for (int i = 0; i < v.size(); i++) {
			Param p = (Param) v.get(i);
			GCond gc = new GCond();
			gc.Cond = p.getAttribte("cond");
			gc.CondContent = p.getAttribte("condcontent");
			// Missing attributes become empty strings, so findGCond can call equals on every
			// stored field without a null check.
			if (gc.Cond == null) gc.Cond = "";
			if (gc.CondContent == null) gc.CondContent = "";
			alGCond.add(gc);
		}
	}

	/**
	 * Both fields must match exactly and case-sensitively. A null argument never matches.
	 */
	public GCond findGCond(String cond, String condcontent) {
		for (int i = 0; i < alGCond.size(); i++) {
			GCond gc = (GCond) alGCond.get(i);
			if (gc.Cond.equals(cond) && gc.CondContent.equals(condcontent)) {
				return gc;
			}
		}
		return null;
	}

	/** adds the condition unless it is there; returns false when it was there */
	public boolean addGCond(String cond, String condcontent) {
		if (findGCond(cond, condcontent) != null) {
			return false;
		}
		GCond gc = new GCond();
		gc.Cond = cond;
		gc.CondContent = condcontent;
		alGCond.add(gc);
		return true;
	}

	public void delGCond(String cond, String condcontent) {
		GCond gc = findGCond(cond, condcontent);
		// The loop runs until no match is left, because a file may hold the same pair more than
		// once. addGCond only keeps out the duplicates it would add itself.
		while (gc != null) {
			alGCond.remove(gc);
			gc = findGCond(cond, condcontent);
		}
	}

	public synchronized void save() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<gcondlist>\r\n");
		for (int i = 0; i < alGCond.size(); i++) {
			sb.append(((GCond) alGCond.get(i)).getXml()).append("\r\n");
		}
		sb.append("</gcondlist>");
		Util.lockWrite(m_File, sb.toString().getBytes(SysConts.New_FileCharSet));
	}
}
