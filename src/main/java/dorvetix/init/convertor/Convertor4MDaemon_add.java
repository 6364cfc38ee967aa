/*
 * Imports MDaemon mail from disk into the system's mailboxes. init walks a root laid out as
 * domain/user and fills a table from lowercased "user@domain" to that user's directory;
 * createUser, getUserPath and convert all read it, so init must run first. convert hands the
 * user's directory to a recursive walk that turns each nested subdirectory into a user folder,
 * creating it when absent, and imports its .msg files, totalling progress in one ConvertResult.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.init.ConvertUtil;
import dorvetix.util.Folder;
import dorvetix.util.MailboxNameUTF7Converter;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.FolderAdmin;
import dorvetix.web.MessageAdmin;
import dorvetix.web.UserInfo;

/**
 * 导入MDaemon邮箱用户的原Email信息的模块类
 */

public class Convertor4MDaemon_add implements Convertor {

	private String m_path = null;

	private String m_maildirpath = null;

	private String m_cond = null;

	/**
	 * Rebuilt by each init call; values are absolute paths of account directories.
	 */
	private Hashtable hsUserPath = new Hashtable();

	public String getName() {
		return "MDaemon_add";
	}

	public int createUser(String username, String domain,
			String defaultPassword) {
		return ConvertUtil.createUser(hsUserPath, username, domain,
				defaultPassword);
	}

	/**
	 * 初始化转换类，获得各用户路径
	 * 
	 * @param path
	 * @param cond
	 * @param defaultdomain
	 * @param defaultPassword
	 */
	public void init(String path, String cond, String defaultdomain,
			String defaultPassword) {
		m_path = path;
		m_maildirpath = path;
		m_cond = cond;
		// Cleared before the path check, so a bad path leaves no users from an earlier run.
		hsUserPath.clear();

		File fPath = new File(m_maildirpath);
		if (!fPath.exists() || !fPath.isDirectory()) {
			return;
		}

		Domain defaultDomain = DomainAdmin.getDefaultDomain();
		String strDefaultDomainName = defaultDomain.DomainName;

		if (!fPath.isDirectory()) {
			return;
		}

		File[] fSubPaths = fPath.listFiles();

		File fSubPath = null;

		String mailAccount = null;
		// Only two levels are read: directories under the root are domains, directories under each
		// domain are accounts, and plain files at either level are skipped.
		for (int k = 0; k < fSubPaths.length; k++) {
			fSubPath = fSubPaths[k];

			if (!fSubPath.isDirectory()) {
				continue;
			}

			String domain = fSubPath.getName();// eg:maildomain.com

			if (domain.equals(".") || domain.equals("..")) {
				continue;
			}

			domain = domain.toLowerCase();

			File[] fUsersPaths = fSubPath.listFiles();
			File fUser = null;

			for (int j = 0; j < fUsersPaths.length; j++) {
				fUser = fUsersPaths[j];

				if (!fUser.isDirectory()) {
					continue;
				}

				mailAccount = fUser.getName();

				if (mailAccount.equals(".") || mailAccount.equals("..")) {
					continue;
				}

				mailAccount = mailAccount.toLowerCase() + "@" + domain;

				String strUserPath = fUser.getAbsolutePath();

				hsUserPath.put(mailAccount, strUserPath);
			}
		}
		return;

	}

	/**
	 * Maps username to path for one domain; stored domains are lowercased but the argument is
	 * compared as given, so only a lowercase argument matches. Null gives null, a domain without
	 * users an empty table.
	 */
	public Hashtable getUserPath(String domain) {
		if (domain == null) {
			return null;
		}

		Hashtable hsRet = new Hashtable();

		Enumeration enumx = hsUserPath.keys();

		while (enumx.hasMoreElements()) {
			String mailAccount = (String) enumx.nextElement();
			String strUserPath = (String) hsUserPath.get(mailAccount);
			String strDomain = Util.getDomain(mailAccount);
			String strUsername = Util.getUsername(mailAccount);

			if (strDomain.toLowerCase().equals(domain)) {
				hsRet.put(strUsername, strUserPath);
			}

		}

		return hsRet;
	}

	/**
	 * A null parent marks the account root, which imports nothing itself; each child directory is
	 * handled with its parent's description as prefix, so nested directories become slash-joined
	 * folder descriptions.
	 */
	private void convertMDDir(String parentPathname, File fMD_maildir,
			UserInfo userinfo, ConvertResult cr) {
		String folderdesc = "";
		if (parentPathname == null) {
			folderdesc = "";
		} else {
			/*----------------需要考虑已发邮件、收件箱,草稿箱和已删除的邮件--------*/
			String pathname = fMD_maildir.getName();
			if (pathname.equals("Sent Items.IMAP")) {
				folderdesc = "folderdesc";
				if (!parentPathname.equals("")) {
					folderdesc = parentPathname
							+ folderdesc;
				}
			} else if (pathname.equals("&XfJT0ZABkK5O9g-.IMAP")) {
				folderdesc = "已发送邮件";
				if (!parentPathname.equals("")) {
					folderdesc = parentPathname
							+ folderdesc;
				}
			} else if (pathname.equals("INBOX.IMAP")) {
				folderdesc = "收件箱";
				if (!parentPathname.equals("")) {
					folderdesc = parentPathname
							+ folderdesc;
				}
			} else {
				/*---------------pathname是==UTF7编码的，需要解码后，在重新存放---*/
				folderdesc = MailboxNameUTF7Converter.decode(pathname);
				// Other names are decoded from modified UTF-7; "草稿.IMAP" becomes the drafts
				// description, otherwise text from the first ".IMAP" on is cut, so "Work.IMAP"
				// under "Projects" gives "Projects/Work".
				if (folderdesc.equals("草稿.IMAP")) {
					folderdesc = "草稿箱";
				} else {
					int iImap = folderdesc.indexOf(".IMAP");
					if (iImap != -1) {

						folderdesc = folderdesc.substring(0, iImap);
					}
				}
				if (!parentPathname.equals("")) {
					folderdesc = parentPathname + "/"
							+ folderdesc;
				}

				ArrayList alFolder = null;

				alFolder = MessageAdmin.getFolderList(userinfo.domain, userinfo
						.getUid(), 0);

				// Returning here also skips every deeper directory of this branch.
				if (alFolder == null) {
					return;
				}

				Folder tempFolder = MessageAdmin.findFolderDesc(alFolder,
						folderdesc);

				// Matched by description; when absent the folder is appended with index size+1 and
				// a generated name, the list saved, then the folder registered, and messages go to
				// that generated name.
				if (tempFolder == null) {
					tempFolder = new Folder();
					tempFolder.FolderDesc = folderdesc;
					tempFolder.FolderIndex = alFolder.size() + 1;
					Date today = new Date();
					tempFolder.FolderName = Util.getSNO();
					tempFolder.ImapName = tempFolder.FolderDesc;// ImapName默认
																// 跟
																// FolderDesc一样
					tempFolder.Sub = true;
					alFolder.add(tempFolder);
					FolderAdmin.save(userinfo.domain, userinfo.getUid(),
							alFolder);
					FolderAdmin
							.add(userinfo.domain, userinfo.getUid(),
									tempFolder.FolderName);
					
				}

				// Only files in this directory matching ".+\.msg" are imported; subdirectories are
				// reached by the loop below.
				ConvertUtil.convertRawPath(userinfo, fMD_maildir,
						tempFolder.FolderName, false, cr, ".+\\.msg");
			}

		}

		File fs[] = null;
		File ftemp = null;
		fs = fMD_maildir.listFiles();
		for (int i = 0; i < fs.length; i++) {
			ftemp = fs[i];
			if (ftemp.isDirectory()) {
				convertMDDir(folderdesc, ftemp, userinfo, cr);
			}
		}

	}

	public ConvertResult convert(UserInfo userinfo) {

		String mailAccount = userinfo.getDefaultMailAddress();

		String strUserPath = (String) hsUserPath.get(mailAccount);

		ConvertResult cr = new ConvertResult();

		File fMD_maildir = new File(strUserPath);
		String parentPathname = null;
		convertMDDir(parentPathname, fMD_maildir, userinfo, cr);

		return cr;
	}

	public void close() {

	}

	@Override
	public void init(String path, String cond, String defaultdomain,
			String defaultPassword, String db_driver, String db_url,
			String db_user, String db_pass) {

	}

}
