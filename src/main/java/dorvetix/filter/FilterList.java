/*
 * Reads a filter file into alFilter, a list of Filter objects with their Cond and Action entries,
 * and lets callers edit the list. moveId reorders the list and renumbers it. save rewrites the
 * file given to init, so init must run first. Attribute defaults on read: enable is true unless
 * "false", continue and afterpersonal only when "true", and a missing modifytime becomes now.
 */
package dorvetix.filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * A filter file (filter.xml, sendfilter.xml, rcptfilter.xml...):
 * <pre>
 * &lt;filterlist&gt;
 *  &lt;filter id="" name="" index="" enable="true" continue="false" afterpersonal="false" score="0" modifytime="ms"&gt;
 *   &lt;cond type="subject" cond="contains" raw="..."&gt;content&lt;/cond&gt;
 *   &lt;action name="forward"&gt;content&lt;/action&gt;
 *  &lt;/filter&gt;
 * &lt;/filterlist&gt;
 * </pre>
 */
public class FilterList {
	public ArrayList alFilter = new ArrayList();
	/**
	 * Set by init, and the target of save.
	 */
	private String m_File = "";

	public void init(String strFile) {
		m_File = strFile;
		// Cleared before the open, so an unreadable file leaves an empty list.
		alFilter.clear();
		ConfParam tempCF = new ConfParam();
		int x = tempCF.Open(strFile);
		if (x > 0)
			return;
		Vector v = tempCF.GetParamVt("filterlist.filter");
		if (v == null)
			return;
		Enumeration xenum = v.elements();
		while (xenum.hasMoreElements()) {
			Param p = (Param) xenum.nextElement();
			Filter f = new Filter();
			f.Id = Util.nullToEmpty(p.getAttribte("id"));
			f.Name = Util.nullToEmpty(p.getAttribte("name"));
			f.FilterIndex = Util.getInt4String(p.getAttribte("index"));
			f.bEnable = !"false".equalsIgnoreCase(p.getAttribte("enable"));
			f.bContinue = "true".equalsIgnoreCase(p.getAttribte("continue"));
			f.bAfterPersonal = "true".equalsIgnoreCase(p.getAttribte("afterpersonal"));
			f.fScore = Util.getFloat4String(p.getAttribte("score"));
			long lTime = Util.getLong4String(p.getAttribte("modifytime"));
			// A modifytime of 0 or less is replaced with the current time.
			f.ModifyTime = lTime > 0 ? new Date(lTime) : new Date();
			Vector vc = p.getSubParams("cond");
			for (int i = 0; vc != null && i < vc.size(); i++) {
				Param pc = (Param) vc.get(i);
				Cond c = new Cond();
				c.CondType = Util.nullToEmpty(pc.getAttribte("type"));
				c.CondCond = Util.nullToEmpty(pc.getAttribte("cond"));
				c.CondRaw = Util.nullToEmpty(pc.getAttribte("raw"));
				// The condition value is the element text; the typed form comes from the raw
				// attribute.
				c.CondContent = Util.nullToEmpty(pc.ParamValue);
				f.alCond.add(c);
			}
			Vector va = p.getSubParams("action");
			for (int i = 0; va != null && i < va.size(); i++) {
				Param pa = (Param) va.get(i);
				Action a = new Action();
				a.ActionName = Util.nullToEmpty(pa.getAttribte("name"));
				a.ActionContent = Util.nullToEmpty(pa.ParamValue);
				f.alAction.add(a);
			}
			alFilter.add(f);
		}
	}

	/**
	 * Escapes &, <, > and ", so a"b&c becomes a&quot;b&amp;c; attributes are written in double
	 * quotes.
	 */
	private static String xml(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public Filter findId(String id) {
		if (id == null)
			return null;
		for (int i = 0; i < alFilter.size(); i++) {
			Filter f = (Filter) alFilter.get(i);
			if (id.equals(f.Id))
				return f;
		}
		return null;
	}

	/**
	 * Moves the filter with this id up (iStep &lt; 0) or down (iStep &gt; 0) by one place.
	 */
	public void moveId(String id, int iStep) {
		Filter f = findId(id);
		if (f == null)
			return;
		int iPos = alFilter.indexOf(f);
		// The step's size is ignored: -3 still moves up one place, and 0 counts as down.
		int iNew = iStep < 0 ? iPos - 1 : iPos + 1;
		// A filter already at the top or bottom stays where it is.
		if (iNew < 0 || iNew >= alFilter.size())
			return;
		alFilter.set(iPos, alFilter.get(iNew));
		alFilter.set(iNew, f);
		// All indexes are renumbered from 1 in list order, so FilterIndex always follows the new
		// position.
		for (int i = 0; i < alFilter.size(); i++)
			((Filter) alFilter.get(i)).FilterIndex = i + 1;
	}

	public void save() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
		sb.append("<filterlist>\r\n");
		for (int i = 0; i < alFilter.size(); i++) {
			Filter f = (Filter) alFilter.get(i);
			// A filter without an id gets a Util.getSNO id here, and the Filter object keeps it.
			if (f.Id == null || f.Id.equals(""))
				f.Id = Util.getSNO();
			sb.append(" <filter id=\"").append(xml(f.Id)).append("\" name=\"").append(xml(f.Name))
					.append("\" index=\"").append(f.FilterIndex).append("\" enable=\"").append(f.bEnable)
					.append("\" continue=\"").append(f.bContinue).append("\" afterpersonal=\"").append(f.bAfterPersonal)
					.append("\" score=\"").append(f.fScore).append("\" modifytime=\"")
					.append(f.ModifyTime == null ? System.currentTimeMillis() : f.ModifyTime.getTime()).append("\">\r\n");
			for (int k = 0; k < f.alCond.size(); k++) {
				Cond c = (Cond) f.alCond.get(k);
				sb.append("  <cond type=\"").append(xml(c.CondType)).append("\" cond=\"").append(xml(c.CondCond))
						.append("\" raw=\"").append(xml(c.CondRaw)).append("\">").append(xml(c.CondContent)).append("</cond>\r\n");
			}
			for (int k = 0; k < f.alAction.size(); k++) {
				Action a = (Action) f.alAction.get(k);
				sb.append("  <action name=\"").append(xml(a.ActionName)).append("\">").append(xml(a.ActionContent))
						.append("</action>\r\n");
			}
			sb.append(" </filter>\r\n");
		}
		sb.append("</filterlist>\r\n");
		// Errors from the write are printed and not passed on to the caller.
		try {
			Util.lockWrite(m_File, sb.toString().getBytes(SysConts.New_FileCharSet));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
