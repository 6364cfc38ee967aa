/*
 * Imports MailEnable mail from disk into the system's mailboxes. init scans
 * root/<domain>/MAILROOT/<user> and fills a table from lowercased "user@domain" to the user's
 * directory, which createUser, getUserPath and convert then read, so init must run first. convert
 * makes sure a folder described "旧邮件" with name "old" exists, then copies the .MAI files of four
 * fixed subdirectories into fixed target folders through convertRawPath, which adds each imported
 * file's size and count to the shared ConvertResult.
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
import dorvetix.web.FolderAdmin;
import dorvetix.web.MessageAdmin;
import dorvetix.web.UserInfo;

/**
 * 导入MailEnable的邮箱用户原Email信息的模块类
 */

public class Convertor4MailEnable implements Convertor

{

    private String m_path = null;

    private String m_maildirpath = null;

    private String m_cond = null;

    /**
     * Filled by init only; each call clears it first.
     */
    private Hashtable hsUserPath = new Hashtable();

    private Hashtable m_hsUserAccountPath = new Hashtable();

    public String getName()

    {

        return "MailEnable";

    }

    public int createUser(String username, String domain,
            String defaultPassword)

    {

        return ConvertUtil.createUser(hsUserPath, username, domain,
                defaultPassword);

    }

    /**
     * 初始化转换类，获得各用户路径
     * 
     * @param path
     * @param cond
     * @param defaultPassword
     */

    public void init(String path, String cond, String defaultdomain,
            String defaultPassword)

    {

        m_path = path;

        m_maildirpath = path;

        m_cond = cond;

        hsUserPath.clear();

        File fPath = new File(m_maildirpath);

        if (!fPath.exists() || !fPath.isDirectory())
        {
            return;
        }

        String strDefaultDomainName = defaultdomain;
        if (defaultdomain == null)
        {
            strDefaultDomainName = "";
        }

        if (!fPath.isDirectory())
        {
            return;
        }

        File[] fSubPaths = fPath.listFiles();

        File fSubPath = null;

        for (int k = 0; k < fSubPaths.length; k++)

        {

            fSubPath = fSubPaths[k];

            if (!fSubPath.isDirectory())
            { // 邮箱域目录
                continue;
            }

            // Like the username, the domain is lowercased in the key.
            String domain = fSubPath.getName(); // 域名

            // Only domain directories that contain a MAILROOT subdirectory contribute users;
            // others are passed over without notice.
            File domainSubPath = new File(fSubPaths[k].getAbsoluteFile()
                    + SysConts.FILE_SEPARATOR + "MAILROOT");

            if (domainSubPath.exists() && domainSubPath.isDirectory())
            {
                for (int m = 0; m < domainSubPath.listFiles().length; m++)

                {
                    // Every entry of MAILROOT except "." and ".." becomes an account, whether it
                    // is a file or a directory.
                    File userFile = domainSubPath.listFiles()[m];

                    String username = userFile.getName(); // 用户名

                    if (username.equals(".") || username.equals(".."))

                        continue;

                    String strUserPath = userFile.getAbsolutePath();

                    // The key is "lowercased user@lowercased domain", and convert looks it up by
                    // the default mail address.
                    String mailAccount = username.toLowerCase() + "@"
                            + domain.toLowerCase();

                    hsUserPath.put(mailAccount, strUserPath);

                }
            }
        }

    }

    /**
     * Maps username to path for one domain; the stored domain is lowercased before comparison with
     * the argument as given, so a mixed-case argument finds nothing. Null gives null, a domain
     * without users an empty table.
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

            String strUserPath = (String) hsUserPath.get(mailAccount); // 用于convert

            String strDomain = Util.getDomain(mailAccount);

            String strUsername = Util.getUsername(mailAccount);

            if (strDomain.toLowerCase().equals(domain))

            {

                hsRet.put(strUsername, strUserPath);

            }

        }

        return hsRet;

    }

    public ConvertResult convert(UserInfo userinfo)

    {

        String mailAccount = userinfo.getDefaultMailAddress();

        String strUserPath = (String) hsUserPath.get(mailAccount);

        ConvertResult cr = new ConvertResult();

        boolean bCreateDir = true; // 创建目录 需要

        String username = userinfo.getUid();

        String domain = userinfo.domain;

        // 导入的邮件放置到新的目录
        String newfolder = "旧邮件";
        String folderName = "old";
        // Without the folder list, convert returns an empty result and imports nothing.
        ArrayList alFolder = MessageAdmin.getFolderList(domain, username, 0);
        if (alFolder == null)
        {
            return cr;
        }
        Folder tempFolder = null;

        if (bCreateDir)
        {
            // The target is matched by its description; when missing it is appended at index
            // size+1 with the fixed name "old", the full list is saved, and then the folder is
            // registered, so the INBOX import below has a folder to land in.
            tempFolder = MessageAdmin.findFolderDesc(alFolder, newfolder);
            if (tempFolder == null)
            {
                tempFolder = new Folder();
                tempFolder.FolderDesc = newfolder;
                tempFolder.FolderIndex = alFolder.size() + 1;
                Date today = new Date();
                tempFolder.FolderName = folderName;
                tempFolder.ImapName = tempFolder.FolderDesc;// ImapName默认 跟
                                                            // FolderDesc一样
                tempFolder.Sub = true;
                alFolder.add(tempFolder);
                FolderAdmin.save(userinfo.domain, userinfo.getUid(), alFolder);
                FolderAdmin.add(userinfo.domain, userinfo.getUid(),
                        tempFolder.FolderName);
            }
        } else
        {
            folderName = "new";
        }
        // ----收件箱---

        String orgBasePath = null;

        File fOrgPath = null;

        // Fixed source-to-target pairs: INBOX goes to the folder above, "Sent Items" to "send",
        // "Drafts" to "draft", "Deleted Items" to "del"; each call runs whatever the previous one
        // returned, so one failing directory does not stop the others.
        orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "INBOX";

        fOrgPath = new File(orgBasePath);

        convertRawPath(userinfo, fOrgPath, folderName, cr, null, null);

        orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "Sent Items";

        fOrgPath = new File(orgBasePath);

        convertRawPath(userinfo, fOrgPath, "send", cr, null, null);
        orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "Drafts";

        fOrgPath = new File(orgBasePath);

        convertRawPath(userinfo, fOrgPath, "draft", cr, null, null);
        orgBasePath = strUserPath + SysConts.FILE_SEPARATOR + "Deleted Items";

        fOrgPath = new File(orgBasePath);

        convertRawPath(userinfo, fOrgPath, "del", cr, null, null);

        return cr;

    }

    /**
     * Imports one flat directory without recursion; returns 0 when the listing is fully walked and
     * 3 when any exception escapes, in which case counts already added to cr stay.
     */
    public static int convertRawPath(UserInfo userinfo, File orgmailpath,
            String newFolderName, ConvertResult cr, String fileMatch,
            String filenotmatch)

    {

        try

        {

            File[] fsmail = orgmailpath.listFiles();

            File tempFile = null;

            String filename = null;

            boolean bMatch = true;

            for (int i = 0; i < fsmail.length; i++)

            {

                tempFile = fsmail[i];

                filename = tempFile.getName();

                // The ".MAI" check is case-sensitive, so a file named "x.mai" is skipped.
                if (!filename.endsWith(".MAI"))

                {

                    continue;

                }

                // Entries ending in ".MAI" that are not regular files, such as directories, are
                // skipped.
                if (tempFile.exists() == false
                        || tempFile.isFile() == false)

                {

                    continue;

                }

                boolean bNew = false;

                // Counters grow only when convertRaw returns 0; for example two imported files of
                // 1000 and 500 bytes add 2 to the count and 1500 to the total size.
                if (ConvertUtil.convertRaw(userinfo, tempFile, bNew,
                        newFolderName, false) == 0)

                {

                    cr.m_lCurConvertTotalSize += tempFile.length();

                    cr.m_iCurConvertTotalNum++;

                }

            }

        }

        catch (Exception e)

        {

            // A missing source directory makes listFiles return null, and the resulting exception
            // also lands here, so an absent folder yields 3 with nothing counted.
            e.printStackTrace();

            return 3;

        }

        return 0;

    }

    public void close()

    {

    }

    /**
     * The table is created empty, so the loop never runs and nothing is printed.
     */
    public static void main(String[] args) {

        Hashtable mailStatusHS=new Hashtable();
        
        Enumeration enumx = mailStatusHS.keys();

        while (enumx.hasMoreElements())

        {

            String mid = (String) enumx.nextElement();

            String mailStatus = (String) mailStatusHS.get(mid);

            System.out.println("mid:"+mid+"mailStatus:"+mailStatus);

        }
        
    }

    @Override
    public void init(String path, String cond, String defaultdomain,
            String defaultPassword, String db_driver, String db_url,
            String db_user, String db_pass) {
        
    }

}
