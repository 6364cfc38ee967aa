/*
 * Imports KerioMail user directories into this system's mailboxes. init records each account
 * directory under a mail address built from the directory name and the default domain. convert
 * looks the user up by default mail address and makes sure a target folder for inbox mail exists.
 * It then copies the raw files under the "#msgs" subdirectory of INBOX, Sent Items, Drafts and
 * Deleted Items into fixed folders. convertRawPath does the per-file import and adds counts to the
 * shared ConvertResult; getUserPath and createUser read the same map, so init must run first.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.init.ConvertUtil;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.FolderAdmin;
import dorvetix.web.MessageAdmin;
import dorvetix.web.UserInfo;

/**
 * KerioMail
 * 
 */
public class Convertor4KerioMail implements Convertor
{

    private String m_path = null;

    private String m_maildirpath = null;

    private String m_cond = null;

    /**
     * Maps "user@domain" to the absolute source directory; only init fills it.
     */
    private Hashtable hsUserPath = new Hashtable();

    private Hashtable m_hsUserAccountPath = new Hashtable();// 所有账户的转换配置

    public String getName()
    {
        return "KerioMail";
    }

    public int createUser(String username, String domain, String defaultPassword)
    {
        // Passes the map built by init to ConvertUtil.createUser and returns that helper's result
        // code.
        return ConvertUtil.createUser(hsUserPath, username, domain, defaultPassword);
    }

    /**
     * 初始化相关参数
     * 
     * @param path 转换帐户所在的目录
     * @param cond 附加转换条件
     * @param defaultdomain 默认域名
     * @param defaultPassword 默认密码
     */
    public void init(String path, String cond, String defaultdomain, String defaultPassword)
    {
        this.m_path = path;
        this.m_maildirpath = path;
        this.m_cond = cond;
        // Cleared first, so a missing or non-directory path leaves no accounts from an earlier
        // scan.
        hsUserPath.clear();

        File fPath = new File(m_maildirpath);
        if (!fPath.exists() || !fPath.isDirectory())
            return;
        String strDefaultDomainName = defaultdomain;
        if (defaultdomain == null)
            strDefaultDomainName = "";
        // A null or empty default domain falls back to DomainAdmin's default domain.
        if (strDefaultDomainName.equals(""))
        {
            Domain defaultDomain = DomainAdmin.getDefaultDomain();
            strDefaultDomainName = defaultDomain.DomainName;
        }

        System.out.println("defaultdomainx:" + defaultdomain
                + " strDefaultDomainName:" + strDefaultDomainName);

        File fAllPath = new File(path);
        if (!fAllPath.isDirectory())
            return;
        File[] fSubPaths = fAllPath.listFiles();
        File fSubPath = null;
        for (int k = 0; k < fSubPaths.length; k++)
        {
            fSubPath = fSubPaths[k];
            if (!fSubPath.isDirectory())
                continue;
            String mailAccount = fSubPath.getName();

            if (mailAccount.equals(".") || mailAccount.equals(".."))
                continue;
            String strUserPath = fSubPath.getAbsolutePath();

            if (mailAccount.indexOf("@") != -1)
            {
                if (mailAccount.indexOf("@") == 0)
                    continue;
            }
            else
            {
                mailAccount = mailAccount.toLowerCase() + "@" + strDefaultDomainName;
                hsUserPath.put(mailAccount, strUserPath);
            }
        }
    }

    /**
     * 取某个域名下的用户目录
     * 
     * @param domain 域名
     * @return Hashtable
     */
    public Hashtable getUserPath(String domain)
    {

        if (domain == null)
            return null;

        Hashtable hsRet = new Hashtable();

        Enumeration enumx = hsUserPath.keys();

        while (enumx.hasMoreElements())
        {
            String mailAccount = (String) enumx.nextElement();

            String strUserPath = (String) hsUserPath.get(mailAccount);

            String strDomain = Util.getDomain(mailAccount);
            String strUsername = Util.getUsername(mailAccount);

            // The stored domain is lowercased but the argument is not, so only a lowercase
            // argument can match.
            if (strDomain.toLowerCase().equals(domain))
            {

                hsRet.put(strUsername, strUserPath);

            }
        }

        return hsRet;
    }

    /**
     * 转换KerioMail所在的目录
     * 
     * @param userinfo 用户账号对象
     * @return ConvertResult 转换过程的结果信息
     */
    public ConvertResult convert(UserInfo userinfo)
    {

        String mailAccount = userinfo.getDefaultMailAddress();
        // The lookup uses the user's default mail address, which must equal a key built by init.
        String strUserPath = (String) hsUserPath.get(mailAccount);
        ConvertResult cr = new ConvertResult();
        boolean bCreateDir = true;

        String username = userinfo.getUid();

        String domain = userinfo.domain;

        String newfolder = "旧邮件";
        String folderName = "old";

        ArrayList alFolder = MessageAdmin.getFolderList(domain, username, 0);
        if (alFolder == null)
            return cr;

        Folder tempFolder = null;
        // bCreateDir is set to true above, so INBOX mail goes into the folder named "old". That
        // folder is created with description "旧邮件" when no folder has that description; "new" is
        // used only when the flag is false.
        if (bCreateDir)
        {
            tempFolder = MessageAdmin.findFolderDesc(alFolder, newfolder);

            // A new folder takes the next index, is saved with the list, and is then registered
            // with FolderAdmin.add.
            if (tempFolder == null)
            {
                tempFolder = new Folder();
                tempFolder.FolderDesc = newfolder;
                tempFolder.FolderIndex = alFolder.size() + 1;
                Date d = new Date();
                tempFolder.FolderName = folderName;
                tempFolder.ImapName = tempFolder.FolderDesc;
                tempFolder.Sub = true;
                alFolder.add(tempFolder);

                FolderAdmin.save(userinfo.domain, userinfo.getUid(), alFolder);

                FolderAdmin.add(userinfo.domain, userinfo.getUid(), folderName);
            }
        }
        else
        {
            folderName = "new";
        }

        String orgBasePath = null;
        File fOrgPath = null;
        /******************** INBOX**************************/
        orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "INBOX" + SysConts.FILE_SEPARATOR
                + "#msgs";
        fOrgPath = new File(orgBasePath);
        // Results of convertRawPath are not checked, so a missing or failing source folder does
        // not stop the ones after it.
        convertRawPath(userinfo, fOrgPath, folderName, cr, null, null);

        /******************** Sent Item **************************/
        orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "Sent Items" + SysConts.FILE_SEPARATOR
                + "#msgs";
        fOrgPath = new File(orgBasePath);
        // Sent Items, Drafts and Deleted Items go into the fixed folders send, draft and del.
        convertRawPath(userinfo, fOrgPath, "send", cr, null, null);

        /******************** Draft **************************/
        orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "Drafts" + SysConts.FILE_SEPARATOR
                + "#msgs";
        fOrgPath = new File(orgBasePath);
        convertRawPath(userinfo, fOrgPath, "draft", cr, null, null);

        /******************** Deleted Item **************************/
        orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "Deleted Items"
                + SysConts.FILE_SEPARATOR + "#msgs";
        fOrgPath = new File(orgBasePath);
        convertRawPath(userinfo, fOrgPath, "del", cr, null, null);

        return cr;
    }

    /**
     * 转换目录下的原始邮件文件
     * 
     * @param userinfo 用户账号对象
     * @param orgmailpath 原始邮件路径
     * @param newFolderName 转换为新的目录
     * @return 0 成功, 3 出错
     */
    public static int convertRawPath(UserInfo userinfo, File orgmailpath, String newFolderName,
            ConvertResult cr, String fileMatch, String filenotmatch)
    {

        try
        {

            // When the directory does not exist, listFiles returns null, and the exception from
            // reading its length makes the call return 3.
            File[] fsmail = orgmailpath.listFiles();

            File tempFile = null;

            String filename = null;

            boolean bMatch = true;

            for (int i = 0; i < fsmail.length; i++)
            {

                tempFile = fsmail[i];

                filename = tempFile.getName();

                if (!tempFile.exists())
                    continue;
                // Only plain files directly under the directory are converted; subdirectories are
                // skipped.
                if (tempFile.isFile())
                {
                    // Every file is passed with bNew false; no status is looked up.
                    boolean bNew = false;
                    // Only a 0 from convertRaw adds the file's size and one message to cr.
                    if (ConvertUtil.convertRaw(userinfo, tempFile, bNew, newFolderName, false) == 0)
                    {
                        cr.m_lCurConvertTotalSize += tempFile.length();

                        cr.m_iCurConvertTotalNum++;

                    }

                }

            }
        }
        catch (Exception e)
        {
            // Any exception ends the whole directory, and files counted before it stay in cr.
            e.printStackTrace();
            return 3;
        }
        return 0;
    }

    public void close()
    {

    }

    public void init(String path, String cond, String defaultdomain, String defaultPassword,
            String db_driver, String db_url, String db_user, String db_pass)
    {

    }

    public static void main(String[] args)
    {

        // The map is never filled, so main prints nothing.
        Hashtable mailStatusHS = new Hashtable();

        String mid;
        String mailStatus;

        Enumeration enumx = mailStatusHS.keys();
        while (enumx.hasMoreElements())
        {

            mid = (String) enumx.nextElement();

            mailStatus = (String) mailStatusHS.get(mid);

            System.out.println("mid:" + mid + "mailStatus:" + mailStatus);

        }
    }

}
