package dorvetix.mailindex.mailstore.mailindex2;

import java.io.File;
import java.io.RandomAccessFile;

import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mime.Message;
import dorvetix.util.Folder;
import dorvetix.util.UserAccount;
import dorvetix.web.MailMain;

/**
 * Moves a user from the old per-folder index files (&lt;folder&gt;.mailindex) to MailIndex2: the
 * MailIndex2 index and data files of each such folder are built from the folder's mail files.
 */
public class MailIndexToMailIndex2 {

	public static void convert_User(String domain, String username) {
		String strOldIndex = UserAccount.getMailIndexFile(username, domain, "x");
		File fIndexDir = new File(strOldIndex).getParentFile();
		File[] fs = fIndexDir == null ? null : fIndexDir.listFiles();
		for (int i = 0; fs != null && i < fs.length; i++) {
			String name = fs[i].getName();
			if (!fs[i].isFile() || !name.endsWith(MailIndex.MAILINDEXFILE_SUFFIX))
				continue;
			String folder = name.substring(0, name.length() - MailIndex.MAILINDEXFILE_SUFFIX.length());
			try {
				convert_Folder(domain, username, folder);
			} catch (Exception e) {
				MailMain.s_log.log("0", 1, 7224, e);
			}
		}
	}

	private static void convert_Folder(String domain, String username, String folder) throws Exception {
		Object objLock = MailIndex2Lock.getLockObj(username, domain, folder);
		synchronized (objLock) {
			MailIndex2 mi2 = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2(username, domain, folder, false);
			if (mi2 == null || mi2.getTotalmsg() > 0)
				return;
			String folderPath = Folder.getFloderPath(domain, username, folder);
			File[] fMails = folderPath == null ? null : new File(folderPath).listFiles();
			if (fMails == null)
				return;
			String strDataFile = MailIndexStoreInterfaceImpl_MailIndex2.getMailIndex2Data_FileName(username, domain, folder);
			RandomAccessFile rafData = new RandomAccessFile(strDataFile, "rw");
			try {
				for (int i = 0; i < fMails.length; i++) {
					if (!fMails[i].isFile() || fMails[i].getName().startsWith("."))
						continue;
					Message msg = new Message(Message.MSG_MAILDIR);
					IndexItem ii = null;
					try {
						int iRet = msg.OpenProfile(fMails[i].getPath(), false);
						if (iRet == 0 || iRet == 100)
							ii = MailStoreUtil.Message2IndexItem(fMails[i].getName(), msg, fMails[i]);
					} catch (Exception e) {
					}
					msg.Close();
					if (ii == null)
						continue;
					IndexItem2 ii2 = new IndexItem2();
					ii2.m_sMailFileName = ii.m_sMailFileName;
					ii2.m_iMailFlag = ii.m_iMailFlag;
					ii2.m_lMessageDate = ii.m_dMessageDate == null ? ii.m_lModifyTime : ii.m_dMessageDate.getTime();
					ii2.m_lModifyTime = ii.m_lModifyTime;
					if (MailIndexStoreInterfaceImpl_MailIndex2.writerIndexItem2DataFile(ii2, ii, rafData) == 0)
						mi2.addIndexItem2(ii2.m_sMailFileName, ii2);
				}
			} finally {
				rafData.close();
			}
			mi2.recount();
			mi2.save();
		}
	}
}
