/*
 * Imports mailboxes from a directory tree that has one subdirectory per user. init scans the root,
 * derives a lowercased account name for each subdirectory and stores it with the directory's
 * absolute path. getUserPath groups those entries by domain. convert walks one user's directory
 * and hands each recognised subdirectory to ConvertUtil.convertRawPath, which adds its totals to a
 * single ConvertResult. convert depends on init having run over the same root first, because the
 * user's directory comes from the table that init fills.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.init.ConvertUtil;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MessageAdmin;
import dorvetix.web.UserInfo;

public class Convert4OldMail implements Convertor {
    private String m_path = null;
    private String m_maildirpath = null;
    private String m_cond = null;
    private Hashtable hsUserPath = new Hashtable();

    public Convert4OldMail() {
    }

    public String getName() {
        return "OldMail";
    }

    public int createUser(String username, String domain, String defaultPassword) {
        return 0;
    }

    public void init(String path, String cond, String defaultdomain, String defaultPassword) {
        m_path = path;
        m_maildirpath = path;
        m_cond = cond;
        // Clearing first means a second init sees only the new root; a root that is missing or is
        // not a directory leaves the table empty.
        hsUserPath.clear();
        File fPath = new File(m_maildirpath);
        if (!fPath.exists() || !fPath.isDirectory()) {
            return;
        }
        // The domain for bare directory names is the system default domain, unless a non-empty
        // defaultdomain argument is given.
        Domain defaultDomain = DomainAdmin.getDefaultDomain();
        String strDefaultDomainName = defaultDomain.DomainName;
        if(defaultdomain == null){
            defaultdomain = "";
        }
        if (!defaultdomain.equals("")) {
            strDefaultDomainName = defaultdomain;
        }
        if (!fPath.isDirectory()) {
            return;
        }
        String mailAccount = null;
        File fUsersPaths[] = fPath.listFiles();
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
            if (!mailAccount.contains("@")) { // 没有域名,不是完整的使用帐号
                mailAccount = mailAccount.toLowerCase() + "@" +
                              strDefaultDomainName;
            }
            mailAccount = mailAccount.toLowerCase();
            String strUserPath = fUser.getAbsolutePath();
            hsUserPath.put(mailAccount, strUserPath);
        }
    }

    public Hashtable getUserPath(String domain) {
        if (domain == null) {
            return null;
        }
        Hashtable hsRet = new Hashtable();
        Enumeration enumx = this.hsUserPath.keys(); //用户名@用户域
        String mailAccount = null;
        String strUserPath = null;
        String strDomain = null;
        String strUsername = null;
        while (enumx.hasMoreElements()) {
            mailAccount = (String) enumx.nextElement();
            strUserPath = (String) this.hsUserPath.get(mailAccount);
            strDomain = Util.getDomain(mailAccount);
            strUsername = Util.getUsername(mailAccount);
            // The stored domain is lowercased but the argument is not, so an argument with capital
            // letters matches nothing. The result maps each username to its directory path.
            if (strDomain.toLowerCase().equals(domain)) {
                hsRet.put(strUsername, strUserPath);
            }
        }
        return hsRet;
    }

    public ConvertResult convert(UserInfo userinfo) {
        String mailAccount = userinfo.getDefaultMailAddress();
        // The default address must equal one of the lowercased keys built by init; otherwise no
        // path is found.
        String strUserPath = (String) this.hsUserPath.get(mailAccount);
        ArrayList hsFolders = MessageAdmin.getFolderList(userinfo.domain, userinfo.getUid(), 0);
        Folder tempFolder = null;
        ConvertResult cr = new ConvertResult();
        String orgBasePath = null;
        File fOrgPath = null;
        boolean bStdImported = false;
        File filePath = new File(strUserPath);
        File [] subfilePath = filePath.listFiles();
        for(int i = 0;i < subfilePath.length; i++){
            File folderPath = subfilePath[i];
            if(folderPath.isFile()) continue;
            String foldername = folderPath.getName();
            // The first standard directory found triggers the import of all four; the flag stops
            // the other three from importing them again. inbox is imported under the "new" tag.
            if(foldername.equals("inbox") || foldername.equals("send") || foldername.equals("draft") || foldername.equals("trash")){
                if(bStdImported) continue;
                bStdImported = true;
                orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "inbox";
                fOrgPath = new File(orgBasePath);
                ConvertUtil.convertRawPath(userinfo, fOrgPath, "new", true, cr);
                orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "send";
                fOrgPath = new File(orgBasePath);
                ConvertUtil.convertRawPath(userinfo, fOrgPath, "send", true, cr);
                orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "draft";
                fOrgPath = new File(orgBasePath);
                ConvertUtil.convertRawPath(userinfo, fOrgPath, "draft", true, cr);
                orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "trash";
                fOrgPath = new File(orgBasePath);
                ConvertUtil.convertRawPath(userinfo, fOrgPath, "trash", true, cr);
            }else{
                // Any other directory is imported only when the user already has a folder of that
                // name, and it is imported under that folder's FolderName.
                tempFolder = MessageAdmin.findFolderDesc(hsFolders,foldername);
                if(tempFolder != null){
                    orgBasePath = strUserPath + SysConts.FILE_SEPARATOR+foldername;
                    fOrgPath = new File(orgBasePath);
                    ConvertUtil.convertRawPath(userinfo, fOrgPath, tempFolder.FolderName, true, cr);
                }
            }
        }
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
