package dorvetix.alias;

import dorvetix.util.Util;

/**
 * One alias: a mail name that delivers to useraccount (a user, a mailing list subscription,
 * a department or an address book folder, after type).
 */
public class Alias {
	/**
	 * TYPE_ALL has no string of its own; getTypeString writes it, and any other unknown type, as
	 * "alias".
	 */
	public static final int TYPE_ALL = -1;
	public static final int TYPE_ALIAS = 0;
	public static final int TYPE_SUBSCRIBE = 1;
	public static final int TYPE_UNSUBSCRIBE = 2;
	public static final int TYPE_DEPARTMENT = 3;
	public static final int TYPE_ADDRESSBOOK = 4;

	public static final String STR_TYPE_ALIAS = "alias";
	public static final String STR_TYPE_SUBSCRIBE = "subscribe";
	public static final String STR_TYPE_UNSUBSCRIBE = "unsubscribe";
	public static final String STR_TYPE_DEPARTMENT = "department";
	public static final String STR_TYPE_ADDRESSBOOK = "addressbook";

	public String name = "";
	public String useraccount = "";
	public int type = TYPE_ALIAS;

	public String getTypeString() {
		switch (type) {
		case TYPE_SUBSCRIBE:
			return STR_TYPE_SUBSCRIBE;
		case TYPE_UNSUBSCRIBE:
			return STR_TYPE_UNSUBSCRIBE;
		case TYPE_DEPARTMENT:
			return STR_TYPE_DEPARTMENT;
		case TYPE_ADDRESSBOOK:
			return STR_TYPE_ADDRESSBOOK;
		default:
			return STR_TYPE_ALIAS;
		}
	}

	/**
	 * The element of the alias file, read back by AliasList (alias.alias).
	 */
	public String getXml() {
		// null fields are written as empty attributes, and the values pass through
		// Util.htmlspecialchars. The type is always one of the fixed STR_TYPE_ strings.
		return "<alias name=\"" + Util.htmlspecialchars(name == null ? "" : name, false, false)
				+ "\" useraccount=\"" + Util.htmlspecialchars(useraccount == null ? "" : useraccount, false, false)
				+ "\" type=\"" + getTypeString() + "\"/>";
	}

	public static String getTypeStrByTypeNum(int type) {
		// A throwaway Alias reuses the one mapping from number to string.
		Alias a = new Alias();
		a.type = type;
		return a.getTypeString();
	}
}
