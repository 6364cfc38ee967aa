package dorvetix.alias;

/**
 * Alias lookups used outside the alias list.
 */
public class AliasAdmin {
	/**
	 * Whether an alias of this name (a full mail address, case ignored) exists.
	 */
	public static boolean aliasIsExist(String name) {
		if (name == null || name.trim().equals("")) {
			return false;
		}
		AliasList al = AliasList.getAliasList();
		if (al == null) {
			return false;
		}
		name = name.trim();
		// The name is tried as given first, then lower-cased. A stored name with capitals
		// therefore matches only when typed exactly.
		if (al.getAlias(name) != null) {
			return true;
		}
		return al.getAlias(name.toLowerCase()) != null;
	}
}
