package dorvetix.mailindex.mailstore.mailindex2;

import java.io.File;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.mailindex.IndexGVars;
import dorvetix.maildir.MaildirEntry;
import dorvetix.web.MailMain;

/**
 * Weekly job (Sunday 04:11): rewrites the MailIndex2 data file of every folder of every user,
 * so that the space of deleted and moved records is given back.
 */
public class MailIndex2Rebuild extends TrigerAction {

	public MailIndex2Rebuild() {
		super("MailIndex2Rebuild", -1, -1, 1, 4, 11);
	}

	public void run() {
		if (!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_MailIndex2))
			return;
		MailIndexStoreInterfaceImpl_MailIndex2 store = (MailIndexStoreInterfaceImpl_MailIndex2) IndexGVars.mailIndexStore;
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return;
		for (int u = 0; u < mdes.length; u++) {
			if (mdes[u] == null)
				continue;
			File[] fDomains = new File(mdes[u].m_Path).listFiles();
			for (int d = 0; fDomains != null && d < fDomains.length; d++) {
				if (fDomains[d].isDirectory())
					rebuildDir(store, fDomains[d].getName(), fDomains[d], 0);
			}
		}
	}

	/**
	 * Looks for user directories (those with a mailindex2 directory) down to the depth of the
	 * hashed layout (domain/ab/cd/user).
	 */
	private void rebuildDir(MailIndexStoreInterfaceImpl_MailIndex2 store, String domain, File fDir, int iDepth) {
		File[] fs = fDir.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			if (!fs[i].isDirectory())
				continue;
			File fMi2 = new File(fs[i], MailIndexStoreInterfaceImpl_MailIndex2.MAILINDEX2_FOLDER);
			if (fMi2.isDirectory()) {
				String username = fs[i].getName();
				File[] fIndexes = fMi2.listFiles();
				for (int k = 0; fIndexes != null && k < fIndexes.length; k++) {
					String name = fIndexes[k].getName();
					if (!name.endsWith(MailIndexStoreInterfaceImpl_MailIndex2.MAILINDEX2FILE_SUFFIX))
						continue;
					String folder = name.substring(0,
							name.length() - MailIndexStoreInterfaceImpl_MailIndex2.MAILINDEX2FILE_SUFFIX.length());
					Object objLock = MailIndex2Lock.getLockObj(username, domain, folder);
					synchronized (objLock) {
						try {
							store.rebuildMailIndex2(username, domain, folder);
						} catch (Exception e) {
							MailMain.s_log.log("0", 1, 7225, e);
						}
					}
				}
			} else if (iDepth < 2) {
				rebuildDir(store, domain, fs[i], iDepth + 1);
			}
		}
	}
}
