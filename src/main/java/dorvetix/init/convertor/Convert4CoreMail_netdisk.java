/*
 * Copies each account's stored files and folders into the user's file set. init scans the base
 * directory into a map from lower-cased mail account to directory path, and convert uses it to
 * locate the account's "root" entry. Directories are recreated recursively as paths in the file
 * set, and each file is copied under a generated name and recorded with its original name, the set
 * being saved after every file. Totals of copied files and bytes are accumulated in the returned
 * ConvertResult.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.init.ConvertUtil;
import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.oa.file.TPath;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.UserInfo;

public class Convert4CoreMail_netdisk implements Convertor {
	private String m_path = null;

	private String m_maildirpath = null;

	private String m_cond = null;

	/**
	 * Lower-cased mail account to absolute directory path, rebuilt by every init call.
	 */
	private Hashtable hsUserPath = new Hashtable();

	public String getName() {
		return "CoreMail_netdisk";
	}

	public int createUser(String username, String domain, String defaultPassword) {
		return ConvertUtil.createUser(hsUserPath, username, domain,defaultPassword);
	}

	public void init(String path, String cond, String defaultdomain,
			String defaultPassword) {
		this.m_path = path;
		this.m_maildirpath = path;
		this.m_cond = cond;

		hsUserPath.clear();

		File fPath = new File(this.m_maildirpath);
		if ((!fPath.exists()) || (!fPath.isDirectory()))
			return;

		Domain defaultDomain = DomainAdmin.getDefaultDomain();
		String strDefaultDomainName = defaultDomain.DomainName;
		if (defaultdomain == null) {
			defaultdomain = "";
		}
		if (!defaultdomain.equals("")) {
			strDefaultDomainName = defaultdomain;
		}

		if (!fPath.isDirectory()) {
			return;
		}
		String mailAccount = null;

		File[] fUsersPaths = fPath.listFiles();
		File fUser = null;
		for (int j = 0; j < fUsersPaths.length; j++) {
			fUser = fUsersPaths[j];

			if (fUser.isDirectory()) {
				mailAccount = fUser.getName();
				if ((mailAccount.equals(".")) || (mailAccount.equals("..")))
					continue;
				if (!mailAccount.contains("@")) {
					mailAccount = mailAccount.toLowerCase() + "@"
							+ strDefaultDomainName;
				}
				mailAccount = mailAccount.toLowerCase();

				String strUserPath = fUser.getAbsolutePath();

				this.hsUserPath.put(mailAccount, strUserPath);
			}

		}

	}

	/**
	 * Returns username to path for accounts in the given domain; keys are lower case, so the
	 * argument must be lower case to match, and null gives null.
	 */
	public Hashtable getUserPath(String domain) {
		if (domain == null) {
			return null;
		}
		Hashtable hsRet = new Hashtable();

		
		Enumeration enumx = this.hsUserPath.keys();
		while (enumx.hasMoreElements()) {
			String mailAccount = (String) enumx.nextElement();
			String strUserPath = (String) this.hsUserPath.get(mailAccount);

			String strDomain = Util.getDomain(mailAccount);
			String strUsername = Util.getUsername(mailAccount);

			if (strDomain.toLowerCase().equals(domain)) {
				hsRet.put(strUsername, strUserPath);
			}
		}
		return hsRet;
	}

	public ConvertResult convert(UserInfo userinfo) {
		String mailAccount = userinfo.getDefaultMailAddress();
		String strUserPath = (String) this.hsUserPath.get(mailAccount);

		ConvertResult cr = new ConvertResult();
		String netdiskfilepath = strUserPath + SysConts.FILE_SEPARATOR
				+ "root";

		MailMain.s_log.log("0", 4, 2010126,
				userinfo.getUseraccount_str() + " 's netdisk path:"
						+ netdiskfilepath);

		TFileSet fs = null;
		try {
			fs = TFileAdmin.getTFileSet(userinfo.domain, userinfo.getUid());
			File file = new File(netdiskfilepath);

			// When root is a directory each child is converted under "/"; if root does not exist,
			// listFiles returns null and the exception is caught, returning cr with zero totals.
			// Any other exception also ends the run with only the totals gathered so far.
			if (!file.isFile()) {
				for (int i = 0; i < file.listFiles().length; i++) {
					converFolder(fs, file.listFiles()[i], userinfo, "/", cr);
				}

			} else {
				// file
				convertUserFile(fs, userinfo, "/", file, cr);
			}
			return cr;
		} catch (Exception e) {
			return cr;
		}
	}

	/**
	 * Creates a path for a directory under parent_path before recursing, so the children's
	 * findPath_name lookup can resolve the new path. Plain files are handed to convertUserFile.
	 */
	private static void converFolder(TFileSet fs, File file, UserInfo userinfo,
			String parent_path, ConvertResult cr) {

		String strFolderName = file.getName();

		// This one stored folder name is given a fixed display name instead of its own.
		if (strFolderName.equals("####10")) {
			strFolderName = "我的文档";
		}

		if (file.isDirectory()) {
			// 在父目录下创建文件夹
			TPath path = fs.findPath_name(parent_path, "path");
			fs.addPath(userinfo.domain, userinfo.getUid(), path.getFullId(),
					strFolderName);

			// Builds the child's logical path: "/" plus "Docs" gives "/Docs", then "/Docs" plus
			// "Sub" gives "/Docs/Sub".
			if (!parent_path.endsWith("/")) {
				parent_path = parent_path + "/" + strFolderName;
			} else {
				parent_path = parent_path + strFolderName;
			}

			for (int i = 0; i < file.listFiles().length; i++) {
				converFolder(fs, file.listFiles()[i], userinfo, parent_path, cr);
			}
		} else {
			// file
			convertUserFile(fs, userinfo, parent_path, file, cr);
		}
	}

	/**
	 * Returns 3 only if an exception escapes; a failed copy inside convertFile still yields 0
	 * here, just without counting the file.
	 */
	private static int convertUserFile(TFileSet fs, UserInfo userinfo,
			String fOrgPath, File file, ConvertResult cr) {
		try {
			if (file.isFile()) {
				if (convertFile(fs, userinfo, file, fOrgPath) == 0) {
					// Totals are counted only for files that convertFile copied and saved.
					cr.m_lCurConvertTotalSize += file.length();
					cr.m_iCurConvertTotalNum++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}

		return 0;
	}

	/**
	 * Returns 0 after copying and saving, 3 on any exception. The file lands in the path's real
	 * directory under a generated name, and its TFile keeps the original name, timestamp and
	 * length.
	 */
	private static int convertFile(TFileSet fs, UserInfo userinfo, File file, String strCurpath) {
		try {
			TPath path = fs.findPath_name(strCurpath, "path");
			String curpath = path.getRealPath();
			String strUploadPath = curpath + SysConts.FILE_SEPARATOR;

			// 随机生成文件名
			String randFileName = Util.getSNO();

			File fbp = new File(strUploadPath + randFileName);

			// An existing file of the same name is deleted; Util.copyFile then writes the copy to
			// that name.
			if (fbp.exists()) {
				fbp.delete();
			} else {
				fbp.createNewFile();
			}

			Util.copyFile(file, fbp);

			TFile tf = new TFile();
			tf.id = randFileName;
			tf.name = file.getName();
			tf.desc = file.getName();
			tf.modifytime = file.lastModified();
			tf.length = file.length();

			// The set is saved after every file, so files already converted stay recorded if a
			// later one fails.
			path.alFile.add(tf);
			// 保存数据
			fs.save();
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
		return 0;
	}

	public void close() {
	}

	/**
	 * Does nothing; only the four-argument init fills the account map.
	 */
	public void init(String path, String cond, String defaultdomain,
			String defaultPassword, String db_driver, String db_url,
			String db_user, String db_pass) {
	}

}
