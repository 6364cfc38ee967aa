/*
 * Holds the one mail index store the whole process uses, and lets it be swapped by name.
 * setMailIndex builds the chosen store and runs its init before it publishes the store in the
 * shared field.
 */
package dorvetix.mailindex;

import dorvetix.mailindex.mailstore.MailIndexStoreInterface;
import dorvetix.mailindex.mailstore.MailIndexStoreInterfaceImpl_Mongo;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.mailindex2.MailIndexStoreInterfaceImpl_MailIndex2;
import dorvetix.mailindex.mailstore.mailindex3.MailIndexStoreInterfaceImpl_MailIndex3;

/**
 * The mail index store in use, chosen by TMConfig.SYS_MAILINDEX.
 */
public class IndexGVars {
	public static MailIndexStoreInterface mailIndexStore = new MailIndexStoreInterfaceImpl_MailIndex2();

	/**
	 * @param name MailIndex2 (default), MailIndex3, DaldaZo, Mongo; anything else: MailIndex2
	 */
	public static synchronized void setMailIndex(String name) {
		MailIndexStoreInterface store = null;
		// A null name becomes blank, so it falls through to MailIndex2 like any other unknown
		// name.
		if (name == null)
			name = "";
		name = name.trim();
		if (name.equalsIgnoreCase("MailIndex3")) {
			store = new MailIndexStoreInterfaceImpl_MailIndex3();
		} else if (name.equalsIgnoreCase("DaldaZo") || name.equalsIgnoreCase("TurboStore")) {
			store = new MailIndexStoreInterfaceImpl_DaldaZo();
		} else if (name.equalsIgnoreCase("Mongo") || name.equalsIgnoreCase("MongoDB")) {
			store = new MailIndexStoreInterfaceImpl_Mongo();
		} else {
			store = new MailIndexStoreInterfaceImpl_MailIndex2();
		}
		// init runs before the assignment, so the field never holds a store that has not been
		// initialized; if init throws, the previous store stays in place.
		store.init();
		mailIndexStore = store;
	}
}
