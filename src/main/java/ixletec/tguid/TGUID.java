package ixletec.tguid;

/**
 * A global id of a shared resource, written as #ResourceType#UserAccount#Id
 * (the form TGUIDUtil.parseTguid reads back).
 */
public class TGUID {
	public String ResourceType = "";

	public String UserAccount = "";

	public String Id = "";

	public String toString() {
		// For example, "mail", "a@b" and "7" give "#mail#a@b#7".
		return "#" + ResourceType + "#" + UserAccount + "#" + Id;
	}
}
