/*
 * Builds a table of per-user mail directories under a base path and feeds each file in a user's
 * directory into a mail archive. init must run first: it opens the ArchiveMail store and fills the
 * account-to-path table that getUserPath and convert read. getUserPath filters that table by
 * domain. convert archives one user's files and reports their count and total size. close shuts
 * the store that init opened.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.archive.ArchiveMail;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.UserInfo;

public class Convert4Archive implements Convertor{
    private String m_path = null;
    private String m_maildirpath = null;
    private String m_cond = null;
    private ArchiveMail am = null;
    /**
     * Maps lowercased "user@domain" account names to the absolute path of that account's
     * directory; each init call clears and refills it.
     */
    private Hashtable hsUserPath = new Hashtable();  

    public Convert4Archive() {}
    
    public String getName() {
        return "Archive";
    }
    
    public int createUser(String username, String domain, String defaultPassword) {
        return 0;
    }

    public void init(String path, String cond, String defaultdomain, String defaultPassword) {
        m_path = path;
        m_maildirpath = path;
        m_cond = cond;
        hsUserPath.clear();
        // The archive store is opened before the path is checked, so close has a store to close
        // even when the path is not a usable directory.
        am = new ArchiveMail("old");
        am.openArchiveFile(false);
        File fPath = new File(m_maildirpath);
        if (!fPath.exists() || !fPath.isDirectory()) {
           return;
        }
        //find default domain
        Domain dom1 = DomainAdmin.getDefaultDomain();
        String strDefaultDomainName = dom1.DomainName;
        // A null or empty default domain leaves the server's default domain in place.
        if(defaultdomain == null) defaultdomain= "";
        if(!defaultdomain.equals(""))
        {
        	strDefaultDomainName = defaultdomain;
        }

        if (!fPath.isDirectory()) return;
        String mailAccount = null;
        File[] fUsersPaths = fPath.listFiles();
        File fUser = null;
        for (int j = 0; j < fUsersPaths.length; j++) {
            fUser = fUsersPaths[j];
            if (fUser.isDirectory()) {
                mailAccount = fUser.getName();
                if (mailAccount.equals(".") || mailAccount.equals("..")) {
                    continue;
                }
                if(!mailAccount.contains("@"))
                {
                	mailAccount = new StringBuffer(mailAccount.toLowerCase()).append("@").append(strDefaultDomainName).toString();
                }
                mailAccount = mailAccount.toLowerCase();
                String strUserPath = fUser.getAbsolutePath();
                hsUserPath.put(mailAccount, strUserPath);
            }
        }
    }
    
    /**
     * @return get the userpath of appointed domain
     */
    public Hashtable getUserPath(String domain){
    	if(domain == null) return null;
    	String mailAccount, strUserPath,strDomain,strUsername;
    	Hashtable hsRet = new Hashtable();
    	Enumeration enumx = hsUserPath.keys();
    	while(enumx.hasMoreElements()) {
    		mailAccount = (String) enumx.nextElement();
    		strUserPath = (String) hsUserPath.get(mailAccount);
    		strDomain = Util.getDomain(mailAccount);
    		strUsername = Util.getUsername(mailAccount);
    	
        	if(strDomain.toLowerCase().equals(domain)) {
    	   	 	hsRet.put(strUsername,strUserPath);
        	} 
    	}
    	return hsRet;
    }
    
    public ConvertResult convert(UserInfo userinfo) {
        //User account name
        String mailAccount = userinfo.getDefaultMailAddress();
        // The account is looked up exactly as returned, so it has to match a lowercased key built
        // by init.
        String strUserPath = (String) hsUserPath.get(mailAccount);
        ConvertResult cr = new ConvertResult();
        String orgBasePath = null;
        File fOrgPath = null;
        orgBasePath = strUserPath;
        fOrgPath = new File(orgBasePath);
        File[] fsmail = fOrgPath.listFiles();
        File tempFile = null;
        String filename = null;
        boolean bMatch = true;
        String sTempSid = null;
        for (int i = 0; i < fsmail.length; i++) {
            tempFile = fsmail[i];
            filename = tempFile.getName();
            if (!tempFile.exists()) {
                continue;
            }
            if (filename.equals(".") || filename.equals("..")) {
                continue;
            }
            // Each file gets a fresh serial number from Util.getSNO as its archive id.
            sTempSid = Util.getSNO();
            am.archiveMail(userinfo.getUseraccount_str(), "@", tempFile.getAbsolutePath(), sTempSid, 0);
            // Size and count accumulate per file; three files of 1, 2 and 3 KB give a count of 3
            // and 6 KB in total.
            cr.m_lCurConvertTotalSize += tempFile.length();
            cr.m_iCurConvertTotalNum++;
        }
        return cr;
    }

    public void close() { 
        am.close();
    }

    public void init(String path, String cond, String defaultdomain, String defaultPassword, String db_driver, String db_url, String db_user, String db_pass) {
        init(path, cond, defaultdomain, defaultPassword);
    }
}
