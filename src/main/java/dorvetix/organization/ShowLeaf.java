package dorvetix.organization;

import java.util.ArrayList;

import dorvetix.util.Util;

/**
 * Writes an enterprise and its departments as nested tree nodes, numbering the nodes from iIndex.
 */
public class ShowLeaf {
	/** number of the next node */
	public int iIndex = 1;

	/**
	 * alDs: when not null, only departments belonging to (or above) one of them are written.
	 * iParent: number of the parent node; iLevel: depth of the enterprise.
	 */
	public String getXML(Enterprise e, ArrayList alDs, int iParent, int iLevel) {
		StringBuffer sb = new StringBuffer();
		if (e == null) {
			return "";
		}
		// iIndex is never reset, so further calls on the same instance keep numbering where the
		// last one stopped.
		int iMe = iIndex++;
		sb.append("<node index=\"").append(iMe).append("\" parent=\"").append(iParent).append("\" level=\"")
				.append(iLevel).append("\" id=\"").append(Util.htmlspecialchars(e.getFullId(), false, false))
				.append("\" name=\"").append(Util.htmlspecialchars(e.Name, false, false)).append("\">");
		// The enterprise node is written even when no department passes the filter.
		for (int i = 0; i < e.DepartmentList.size(); i++) {
			appendDepartment(sb, (Department) e.DepartmentList.get(i), alDs, iMe, iLevel + 1);
		}
		sb.append("</node>");
		return sb.toString();
	}

	private void appendDepartment(StringBuffer sb, Department d, ArrayList alDs, int iParent, int iLevel) {
		// A filtered department is skipped with its whole subtree and takes no number, so the
		// indexes have no gaps.
		if (alDs != null && !d.belongTo_or_pareantOf(alDs)) {
			return;
		}
		int iMe = iIndex++;
		sb.append("<node index=\"").append(iMe).append("\" parent=\"").append(iParent).append("\" level=\"")
				.append(iLevel).append("\" id=\"").append(Util.htmlspecialchars(d.getFullId(), false, false))
				.append("\" name=\"").append(Util.htmlspecialchars(d.Name, false, false)).append("\">");
		for (int i = 0; i < d.DepartmentList.size(); i++) {
			appendDepartment(sb, (Department) d.DepartmentList.get(i), alDs, iMe, iLevel + 1);
		}
		sb.append("</node>");
	}
}
