/*
 * Imports per-user CoreMail2 mail directories into this system's mailboxes. init scans a root
 * directory and fills hsUserPath with one entry per account directory, keyed by mail address.
 * convert then looks up a user's directory, reads the per-message status from its mbox.txt through
 * setMailStatus, and walks each subdirectory. Numbered system folders map to fixed folder names,
 * and user folders are created for the rest. convertRawPath does the per-file import recursively
 * and adds each converted file's size and count to the shared ConvertResult. getUserPath and
 * createUser read the same map, so init has to run before them.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.init.ConvertUtil;
import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.Folder;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.FolderAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;
import dorvetix.web.UserInfo;

/**
 * CoreMail2
 * 
 */
public class Convertor4Coremail2 implements Convertor
{

    private String m_path = null;

    private String tm_path = null;

    private String m_cond = null;

    private Hashtable hsUserPath = new Hashtable();

    private Hashtable m_hsUserAccountPath = new Hashtable();// 所有账户的转换配置


    public String getName()
    {
        return "CoreMail2";
    }

    public int createUser(String username, String domain, String defaultPassword)
    {
        // Passes the address-to-path map built by init to ConvertUtil.createUser with the given
        // account details and returns that helper's result code unchanged.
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
        // The map is cleared first, so a call on a missing or non-directory path leaves it empty
        // rather than keeping an earlier scan.
        this.m_cond = cond;
        hsUserPath.clear();

        File fPath = new File(path);
        if (!fPath.exists() || !fPath.isDirectory())
        {
            return;
        }
        // A null or empty default domain falls back to the system default domain from DomainAdmin.
        // That domain completes directory names that carry no domain.
        String strDefaultDomainName = defaultdomain;
        if (defaultdomain == null)
            strDefaultDomainName = "";
        if (strDefaultDomainName.equals(""))
        {
            Domain defaultDomain = DomainAdmin.getDefaultDomain();
            strDefaultDomainName = defaultDomain.DomainName;
        }

        System.out.println("defaultdomainx:" + defaultdomain
                + " strDefaultDomainName:" + strDefaultDomainName);

        if (!fPath.isDirectory())
            return;
        File[] fSubPaths = fPath.listFiles();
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
            }
            // A later directory that yields the same address replaces the earlier path.
            hsUserPath.put(mailAccount, strUserPath);
        }
    }

    /**
     * Left-pads with zeros to three characters: "7" gives "007" and "42" gives "042". A string of
     * three or more characters is returned unchanged because the loop bound 3 - length is then
     * zero or negative.
     */
    public static String formatPath(String srcStr)
    {
        String str = "";
        for (int i = 0; i < 3 - srcStr.length(); i++)
        {
            str += "0";
        }
        str += srcStr;
        return str;

    }

    /**
     * 取得一个用户目录下每封报文的id与其状态的映射表
     * 
     * @param mailStatusHS
     * @param filepath
     */
    public static void setMailStatus(Hashtable mailStatusHS, String filepath)
    {
        RandomAccessFile raf = null;
        try
        {
            File file = new File(filepath);

            ByteBuffer bb = new ByteBuffer();
            byte[] temp_bs = new byte[1024];
            byte[] bsLine = null;
            LongObj lo = new LongObj();
            String sLine = null;

            raf = new RandomAccessFile(file.getAbsolutePath(), "r");

            // The shared buffer is cleared before every read so each call returns only the next
            // line.
            bb.clear();
            bsLine = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs);

            // An empty file returns at once; the finally block still closes it.
            if (bsLine == null)
                return;

            String mid = "";
            String mailStatus = "";

            while (bsLine != null)
            {
                // Each line is decoded as GBK before the id test. For example, a line with "1tbi"
                // at index 4 yields the 20-character id from index 4 to 23, and its last character
                // becomes the status.
                String sLine1 = new String(bsLine, "GBK");
                // The test is "> 0", so a line that starts with "1tbi" at column 0 is skipped;
                // only lines with text before the id are recorded. The id ends at column 24, so a
                // line whose id starts there or later, or that ends before it, is skipped too.
                if (sLine1.indexOf("1tbi") > 0 && sLine1.indexOf("1tbi") < 24 && sLine1.length() >= 24)
                {
                    // 状态取行尾最后一个字符, 8 为未读邮件
                    mid = sLine1.substring(sLine1.indexOf("1tbi"), 24);
                    mailStatus = sLine1.substring(sLine1.length() - 1, sLine1.length());
                    mailStatusHS.put(mid, mailStatus);
                }
                // Reading stops at the first line holding "MBoxID:F_" after column 0, so later
                // lines are never examined. If the marker never appears, the whole file is read.
                if (sLine1.indexOf("MBoxID:F_") > 0)
                {
                    break;
                }

                bb.clear();
                bsLine = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs);
            }

        }
        catch (Exception e)
        {
            // Any read or decoding error is printed, and the map keeps whatever entries were added
            // before it.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (raf != null)
                    raf.close();
            }
            catch (Exception e)
            {}
        }
    }

    /**
     * 转换Coremail2Convertor所在的目录
     * 
     * @param userinfo 用户账号对象
     * @return ConvertResult 转换过程的结果信息
     */
    public ConvertResult convert(UserInfo userinfo)
    {

        // 创建转换结果信息对象
        ConvertResult cr = new ConvertResult();

        // mailStatusHS is built once here from the user's mbox.txt and shared by every folder and
        // subfolder converted below.
        String username = userinfo.getUid();

        String domain = userinfo.domain;

        String strUserPath = (String) hsUserPath.get(userinfo.getUseraccount_str());

        Hashtable mailStatusHS = new Hashtable();

        setMailStatus(mailStatusHS, strUserPath + SysConts.FILE_SEPARATOR + "mbox.txt");

        // 输出该用户的邮件主目录
        MailMain.s_log.log("0", 4, 2010126, userinfo.getUseraccount_str()
                + " 's mail path:" + strUserPath);

        File file = new File(strUserPath);
        // A path that is not a directory, including one that does not exist, ends the conversion
        // with an empty result.
        if (file != null && !file.isDirectory())
            return cr;

        for (int i = 0; i < file.listFiles().length; i++)
        {
            File folderFile = file.listFiles()[i];
            String filename = folderFile.getName();
            // Plain files at the top level are ignored; only directories are converted.
            if (!folderFile.isFile())
            {
                // Directory names containing "####" are system folders chosen by their last
                // character: 1 new, 2 draft, 3 send, 4 del, 5 spam, 6 virus, anything else new.
                // For example, a name ending in "####3" goes to send. They are passed an empty
                // parent description, so their subfolders are named by their own names alone.
                if (filename.indexOf("####") > -1)
                {
                    String foldername = "";
                    if (filename.endsWith("1"))
                    {
                        foldername = "new";
                    }
                    else if (filename.endsWith("2"))
                    {
                        foldername = "draft";
                    }
                    else if (filename.endsWith("3"))
                    {
                        foldername = "send";
                    }
                    else if (filename.endsWith("4"))
                    {
                        foldername = "del";
                    }
                    else if (filename.endsWith("5"))
                    {
                        foldername = "spam";
                    }
                    else if (filename.endsWith("6"))
                    {
                        foldername = "virus";
                    }
                    else
                    {
                        foldername = "new";
                    }
                    convertRawPath(userinfo, folderFile, "", foldername, cr, mailStatusHS);
                }
                else
                {

                    // Any other directory becomes a user folder matched by its description, which
                    // is the directory name. A null folder list stops the whole conversion with
                    // the counts gathered so far.
                    ArrayList alFolder = MessageAdmin.getFolderList(domain, username, 0);

                    if (alFolder == null)
                        return cr;

                    // A fresh serial name is taken even when a folder with this description
                    // already exists, but mail goes to the FolderName of the folder found or made.
                    String folderName = Util.getSNO();

                    Folder tempFolder = MessageAdmin.findFolderDesc(alFolder, filename);

                    // A new folder gets the next index after the existing ones, the directory name
                    // as its IMAP name, and the Sub flag. The list is saved with it before
                    // FolderAdmin.add registers its name.
                    if (tempFolder == null)
                    {
                        tempFolder = new Folder();
                        tempFolder.FolderDesc = filename;
                        tempFolder.FolderIndex = alFolder.size() + 1;
                        Date d = new Date();
                        tempFolder.FolderName = folderName;
                        tempFolder.ImapName = tempFolder.FolderDesc;
                        tempFolder.Sub = true;
                        alFolder.add(tempFolder);

                        FolderAdmin.save(userinfo.domain, userinfo.getUid(), alFolder);
                        FolderAdmin.add(userinfo.domain, userinfo.getUid(), folderName);

                    }

                    convertRawPath(userinfo, folderFile, filename, tempFolder.FolderName, cr, mailStatusHS);
                }
            }

        }

        return cr;
    }

    /**
     * Converts every entry of one directory into newFolderName and descends into subdirectories.
     * Files go to ConvertUtil.convertRaw with an unread flag taken from mailStatusHS, and only a
     * return of 0 adds the file's size and one message to cr. Returns 3 if any entry threw or the
     * directory could not be listed, otherwise 0; a non-zero convertRaw result only leaves that
     * file uncounted.
     */
    public static int convertRawPath(UserInfo userinfo, File orgmailpath, String pfoldername,
            String newFolderName, ConvertResult cr, Hashtable mailStatusHS)
    {
        int iRet = 0;
        try
        {

            File[] fsmail = orgmailpath.listFiles();

            File tempFile = null;

            String filename = null;

            for (int i = 0; i < fsmail.length; i++)
            {
                try
                {
                tempFile = fsmail[i];

                filename = tempFile.getName();

                if (!tempFile.exists() || filename.equals(".") || filename.equals(".."))
                    continue;
                if (tempFile.isFile())
                {
                    boolean bNew = false;
                    if (mailStatusHS != null)
                    {
                        // The lookup key is the file name minus its last four characters, e.g.
                        // "1tbiABC.eml" becomes "1tbiABC". It must equal the id cut from mbox.txt,
                        // and a name shorter than four characters throws, so that entry is
                        // skipped.
                        Object obj = mailStatusHS.get(filename.substring(0, filename.length() - 4));
                        // Only status "8" marks the mail as new; a missing id or any other status
                        // passes false.
                        if ("8".equals(obj))
                            bNew = true;
                    }
                    if (ConvertUtil.convertRaw(userinfo, tempFile, bNew, newFolderName, false) == 0)
                    {
                        cr.m_lCurConvertTotalSize += tempFile.length();
                        cr.m_iCurConvertTotalNum++;
                    }
                }
                else
                {
                    // A subdirectory becomes a user folder whose description is the parent
                    // description joined with "/", e.g. "Work" inside "Projects" gives
                    // "Projects/Work". The folder list is fetched again for each one so folders
                    // added earlier are found.
                    ArrayList alFolder = MessageAdmin.getFolderList(userinfo.domain, userinfo
                            .getUid(), 0);

                    String folderName = Util.getSNO();

                    String pFileName = "";

                    if (!("".equals(pfoldername)))
                        pFileName = pfoldername + "/" + filename;
                    else pFileName = filename;

                    Folder tempFolder = MessageAdmin.findFolderDesc(alFolder, pFileName);

                    if (tempFolder == null)
                    {
                        tempFolder = new Folder();
                        tempFolder.FolderDesc = pFileName;
                        tempFolder.FolderIndex = alFolder.size() + 1;
                        Date d = new Date();
                        tempFolder.FolderName = folderName;
                        tempFolder.ImapName = tempFolder.FolderDesc;
                        tempFolder.Sub = true;
                        alFolder.add(tempFolder);

                        FolderAdmin.save(userinfo.domain, userinfo.getUid(), alFolder);
                        FolderAdmin.add(userinfo.domain, userinfo.getUid(), folderName);

                    }

                    // The joined description is passed down as the new parent, so deeper levels
                    // keep extending the path.
                    convertRawPath(userinfo, tempFile, pFileName, tempFolder.FolderName, cr, mailStatusHS);
                }
                }
                catch (Exception e)
                {
                    // An entry that fails is skipped and the code becomes 3; the remaining entries
                    // are still converted.
                    e.printStackTrace();
                    iRet = 3;
                }
            }
        }
        catch (Exception e)
        {
            // A directory that cannot be listed ends with code 3. Counts already added to cr stay.
            e.printStackTrace();
            return 3;
        }
        return iRet;
    }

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

            if (strDomain.toLowerCase().equals(domain))
            {

                hsRet.put(strUsername, strUserPath);

            }
        }

        return hsRet;
    }

    public void close()
    {

    }

    /**
     * This form takes database settings and does nothing with them.
     */
    public void init(String path, String cond, String defaultdomain, String defaultPassword,
            String db_driver, String db_url, String db_user, String db_pass)
    {

    }

    /**
     * Manual check that reads one mbox.txt at a fixed path and prints every id with its status.
     */
    public static void main(String[] args)
    {

        Hashtable mailStatusHS = new Hashtable();

        setMailStatus(mailStatusHS, "E:\\mail\\eml2\\sampleuser@mail.example\\mbox.txt");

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
