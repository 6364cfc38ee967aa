/*
 * Holds one mail user's session state and derives addresses, quotas and per-user counters from it.
 * The state covers the uid and domain pair, a lazily filled password, the loaded account and
 * profile, a table of mailboxes, and view settings. Small binary files in the user's directory
 * keep used space ("usedspace"), the last message id ("messageid") and send counts per time window
 * ("*.freq"). Each is rewritten under a FileChannel lock, tried up to seven times with 2-second
 * sleeps between tries. getUserSpace and WriteUserSpace_check read and update the space record,
 * recounting Maildir when it is absent. Static factories turn "Name <user@domain>" strings into
 * instances, and lock files under the server's locks directory serialize POP3 and message-id work
 * for each user.
 */
package dorvetix.web;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dorvetix.alias.AliasList;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.UserProfile;
import dorvetix.util.UserSignature;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;
import dorvetix.virtual.VirtualDomain;
import dorvetix.virtual.VirtualDomains;

public class UserInfo {

    /**
     * Leaves pwd null so getPwd can fill it from the account later; every table and vector starts
     * empty.
     */
    public UserInfo() {
        uid = "";
        alias_login = "";
        domain = "";
        pwd = null;
        num = 0;
        // Default page size; getItems still clamps it to at least 1 because the field is public.
        items = 12;
        is_virtual = false;
        is_first = false;
        str_cn = "";
        cur_sharename = "";
        m_bAnonymous = false;
        m_sAnonymousTo = "";
        ip = "";
        question = "";
        answer = "";
        m_VirtualDomain = null;
        objAjaxMsgLock = new Object();
        hsFolderMsgidMessage = new Hashtable();
        mailboxs = new Hashtable();
        v_filter = new Vector();
        h_replymsg = new Hashtable();
        h_addr = new Hashtable();
        // Mailbox ids start at "1"; the earlier zero assignment is overwritten here.
        num = 1;
    }

    /**
     * Two instances match when both domain and uid are equal, compared case-sensitively; ui must
     * not be null, and other fields such as pwd or the virtual domain are ignored.
     */
    public boolean equalsUserInfo(UserInfo ui) {
        boolean bRet = false;
        if(domain.equals(ui.domain) && uid.equals(ui.uid))
            bRet = true;
        return bRet;
    }

    /**
     * Returns at least 1 even when items was set to zero or a negative value directly through the
     * public field.
     */
    public int getItems() {
        if(items < 1)
            return 1;
        else
            return items;
    }

    /**
     * Values below 1 are ignored, so the previous page size stays in force.
     */
    public void setItems(int i) {
        if(i < 1)
            return;
        else
            items = i;
    }

    /**
     * Returns uid exactly as stored, which is null if setUid was given null.
     */
    public String getUid() {
        if(uid == null)
            return uid;
        else
            return uid;
    }

    public void setUid(String str) {
        uid = str;
    }

    public void setPwd(String str) {
        pwd = str;
    }

    /**
     * On the first call without a stored password, copies the account's original password into
     * pwd. If account is still null, the result is null, and a later call tries again.
     */
    public String getPwd() {
        if(pwd == null) {
            if(account != null)
                pwd = account.getOrgPassword();
            return pwd;
        } else {
            return pwd;
        }
    }

    /**
     * Ids are the decimal strings assigned by newMailbox; a null id returns null without touching
     * the table.
     */
    public Mailbox getMailbox(String id) {
        if(id == null)
            return null;
        else
            return (Mailbox)mailboxs.get(id);
    }

    /**
     * Enumerates a clone so that removing entries does not disturb the enumeration of the live
     * table. Mailboxes named "pub" are kept, and num drops by one for each removal. Example: with
     * num 4 and ids 1, 2, 3 where 2 is "pub", ids 1 and 3 go and num becomes 2. The next
     * newMailbox then skips the taken "2" and issues "3".
     */
    public void clearMailbox() {
        Hashtable temp_hash = (Hashtable)mailboxs.clone();
        Enumeration xenum = temp_hash.keys();
        Mailbox mb = null;
        String key = "";
        while(xenum.hasMoreElements())  {
            key = (String)xenum.nextElement();
            mb = (Mailbox)temp_hash.get(key);
            if(mb.name.equals("pub"))
                continue;
            mailboxs.remove(key);
            num--;
        }
    }

    /**
     * Advances num past ids already in the table, so an id is never reused while its mailbox is
     * still stored. Example: num 2 with "2" present gives the new mailbox "3" and leaves num at 4.
     */
    public Mailbox newMailbox(String mailboxname) {
        if(mailboxname == null)
            return null;
        Mailbox mb = new Mailbox();
        while(mailboxs.containsKey(String.valueOf(num)))
            num++;
        mb.id = String.valueOf(num);
        num++;
        mb.name = mailboxname;
        mailboxs.put(mb.id, mb);
        return mb;
    }

    public String getDefaultMailAddress() {
        String strRet = null;
        if(m_VirtualDomain != null)
            strRet = (new StringBuilder(String.valueOf(uid))).append("@").append(m_VirtualDomain.virtualname).toString();
        else
            strRet = (new StringBuilder(String.valueOf(uid))).append("@").append(domain).toString();
        return strRet.toLowerCase();
    }

    /**
     * The first call fixes the value, built from the real domain even when a virtual domain is
     * set; later changes to uid or domain are not reflected because the cached string is returned.
     */
    public String getUseraccount_str() {
        if(m_sUseraccount != null)
            return m_sUseraccount;
        String strRet = null;
        strRet = (new StringBuilder(String.valueOf(uid))).append("@").append(domain).toString();
        m_sUseraccount = strRet.toLowerCase();
        return m_sUseraccount;
    }

    /**
     * A user-module value of -2 means the server-wide setting applies. Zero or negative from
     * either source is returned as -1, so callers must treat -1 as having no positive limit.
     */
    public int getMaxAttachSizeMB() {
        int iMaxattch = ServerConf.i_WM_MAX_ATTACHMENT_SIZE;
        if(account != null && account.m_UserModule != null && account.m_UserModule.wm_max_attachment_size != -2)
            iMaxattch = account.m_UserModule.wm_max_attachment_size;
        if(iMaxattch <= 0)
            iMaxattch = -1;
        return iMaxattch;
    }

    /**
     * Same selection as getMaxAttachSizeMB, converted from megabytes to bytes; for example 10
     * becomes 10 × 1048576 = 10485760, and a non-positive limit gives -1.
     */
    public long getMaxAttachSize() {
        long iTemp = 0L;
        int iMaxattch = ServerConf.i_WM_MAX_ATTACHMENT_SIZE;
        if(account != null && account.m_UserModule != null && account.m_UserModule.wm_max_attachment_size != -2)
            iMaxattch = account.m_UserModule.wm_max_attachment_size;
        if(iMaxattch <= 0)
            return -1L;
        iTemp = 0x100000L * (long)iMaxattch;
        return iTemp;
    }

    /**
     * Like getDefaultMailAddress, but prefixes the profile's first name in quotes when it is
     * non-empty.
     */
    public String getDefaultFullMailAddress() {
        String strRet = null;
        if(m_VirtualDomain != null)
            strRet = (new StringBuilder(String.valueOf(uid))).append("@").append(m_VirtualDomain.virtualname).toString();
        else
            strRet = (new StringBuilder(String.valueOf(uid))).append("@").append(domain).toString();
        String strName = "";
        if(account != null && account.m_UserProfile != null)
            strName = account.m_UserProfile.first_name;
        if(!strName.equals(""))
            try {
                // The name is encoded with MailCoder.ext_encode using the server's default
                // encoding, then turned back into a String in the internal charset; if this
                // throws, the raw name is kept.
                strName = new String(MailCoder.ext_encode(strName.getBytes(SysConts.New_InCharSet), ServerConf.s_Default_Encoding), SysConts.New_InCharSet);
            }
            catch(Exception e) { }
        strRet = strRet.toLowerCase();
        if(!strName.equals(""))
            strRet = (new StringBuilder("\"")).append(strName).append("\"").append(" <").append(strRet).append(">").toString();
        return strRet;
    }

    /**
     * Same address and display-name format as getDefaultFullMailAddress, but the first name is
     * inserted without encoding.
     */
    public String getDefaultFullMailAddress_org() {
        String strRet = null;
        if(m_VirtualDomain != null)
            strRet = (new StringBuilder(String.valueOf(uid))).append("@").append(m_VirtualDomain.virtualname).toString();
        else
            strRet = (new StringBuilder(String.valueOf(uid))).append("@").append(domain).toString();
        String strName = "";
        if(account != null && account.m_UserProfile != null)
            strName = account.m_UserProfile.first_name;
        strRet = strRet.toLowerCase();
        if(!strName.equals(""))
            strRet = (new StringBuilder("\"")).append(strName).append("\"").append(" <").append(strRet).append(">").toString();
        return strRet;
    }

    /**
     * Synchronized so that concurrent first calls build and init one address book. Once ab exists,
     * both overloads return it unchanged.
     */
    public synchronized UserAddrBook getAddrBook() {
        if(ab == null) {
            ab = new UserAddrBook();
            ab.init(domain, getUid());
        }
        return ab;
    }

    /**
     * The folderid only takes effect if this overload creates the address book; an existing ab is
     * returned regardless of folderid.
     */
    public synchronized UserAddrBook getAddrBook(String folderid) {
        if(ab == null) {
            ab = new UserAddrBook();
            ab.init(domain, getUid(), folderid);
        }
        return ab;
    }

    /**
     * Rebuilds the space record from the mailbox directory: count, then clear the file, then write
     * the new totals. account must be set because it is read before the try. Any exception inside
     * the try is swallowed, which can leave the file truncated.
     */
    public void resetUserSpace() {
        UserSpace us = new UserSpace();
        if(account.max_mailbox_size < 0L)
            us.iTotalSize = -1L;
        else
            us.iTotalSize = account.max_mailbox_size;
        if(account.max_mailbox_msgs < 0)
            us.iTotalMsg = -1L;
        else
            us.iTotalMsg = account.max_mailbox_msgs;
        us.iUnusedSize = us.iTotalSize;
        us.iUsedSize = 0L;
        us.iPrecUnusedSize = 100L;
        us.iPrecUsedSize = 0L;
        try {
            GetMailboxSizeFromDir(us);
            truncateUserSpace();
            WriteUserSpace(us.iUsedSize_byte, us.iMsgNum);
        }
        catch(Exception e) { }
    }

    /**
     * Quota fields come from the account: max_mailbox_size is multiplied by 1024 for the byte
     * total, and a negative limit becomes -1. account must be set.
     */
    public UserSpace getUserSpace() {
        UserSpace us = new UserSpace();
        if(account.max_mailbox_size < 0L) {
            us.iTotalSize = -1L;
            us.iTotalSize_byte = -1L;
        } else {
            us.iTotalSize = account.max_mailbox_size;
            us.iTotalSize_byte = us.iTotalSize * 1024L;
        }
        if(account.max_mailbox_msgs < 0)
            us.iTotalMsg = -1L;
        else
            us.iTotalMsg = account.max_mailbox_msgs;
        us.iUnusedSize_byte = us.iTotalSize_byte;
        us.iUnusedSize = us.iTotalSize;
        us.iUsedSize = 0L;
        us.iPrecUnusedSize = 100L;
        us.iPrecUsedSize = 0L;
        // The record lives at <user path>/usedspace.
        String strCFPath = (new StringBuilder(String.valueOf(UserAccount.getSuitUserPath(uid, domain)))).append(SysConts.FILE_SEPARATOR).append("usedspace").toString();
        try {
            RandomAccessFile raf = null;
            File fcfpath = new File(strCFPath);
            if(fcfpath.exists()) {
                raf = new RandomAccessFile(strCFPath, "r");
                long iTemp = 0L;
                // an 8-byte file holds two 32-bit values, otherwise two 64-bit values
                if(raf.length() == 8L) {
                    iTemp = Util.ReadOSInt(raf, ServerConf.getOSEngian());
                    us.iUsedSize_byte = iTemp;
                    us.iUsedSize = (int)(iTemp / 1024L);
                    iTemp = Util.ReadOSInt(raf, ServerConf.getOSEngian());
                    us.iMsgNum = iTemp;
                } else {
                    iTemp = Util.ReadOSLong(raf, ServerConf.getOSEngian());
                    us.iUsedSize_byte = iTemp;
                    us.iUsedSize = (int)(iTemp / 1024L);
                    iTemp = Util.ReadOSLong(raf, ServerConf.getOSEngian());
                    us.iMsgNum = iTemp;
                }
            } else {
                // With no record yet, counts Maildir and writes the result, so the next call reads
                // it from the file.
                GetMailboxSizeFromDir(us);
                WriteUserSpace(us.iUsedSize_byte, us.iMsgNum);
            }
            // A negative total means no size quota, so the unused and percentage fields are set to
            // -1.
            if(us.iTotalSize < 0L) {
                us.iUnusedSize_byte = -1L;
                us.iUnusedSize = -1L;
                us.iPrecUsedSize = -1L;
                us.iPrecUnusedSize = -1L;
            } else {
                us.iUnusedSize_byte = us.iTotalSize_byte - us.iUsedSize_byte;
                us.iUnusedSize = us.iTotalSize - us.iUsedSize;
                // Percent used is truncated toward zero: 2560 KB used of 10240 KB gives f = 0.25,
                // 25 percent used and 75 percent unused.
                float f = (float)us.iUsedSize / (float)us.iTotalSize;
                us.iPrecUsedSize = (int)(f * 100F);
                us.iPrecUnusedSize = 100L - us.iPrecUsedSize;
            }
            raf.close();
        }
        catch(Exception e) {
            // On any exception the used bytes, kilobytes and message count are recounted from
            // Maildir; the quota fields already set are kept.
            GetMailboxSizeFromDir(us);
        }
        return us;
    }

    /**
     * Counts plain files one level below each subdirectory of Maildir. Files placed directly in
     * Maildir and deeper levels are not counted, and if Maildir is missing the totals are zero.
     */
    private void GetMailboxSizeFromDir(UserSpace us) {
        int iSize = 0;
        int iNum = 0;
        String strMaildir = (new StringBuilder(String.valueOf(UserAccount.getSuitUserPath(uid, domain)))).append(SysConts.FILE_SEPARATOR).append("Maildir").toString();
        long iUsedSize = 0L;
        int iMsgNum = 0;
        File fMaildir = new File(strMaildir);
        File fFolder = null;
        File fMsg = null;
        if(fMaildir.isDirectory()) {
            File fFolders[] = fMaildir.listFiles();
            if(fFolders != null) {
                for(int i = 0; i < fFolders.length; i++) {
                    fFolder = fFolders[i];
                    if(fFolder.isDirectory()) {
                        File fMsgs[] = fFolder.listFiles();
                        for(int j = 0; j < fMsgs.length; j++) {
                            fMsg = fMsgs[j];
                            if(fMsg.isFile()) {
                                iUsedSize += fMsg.length();
                                iMsgNum++;
                            }
                        }

                    }
                }

            }
        }
        us.iUsedSize_byte = iUsedSize;
        // Kilobytes by integer division, so 1500 bytes count as 1 KB.
        us.iUsedSize = iUsedSize / 1024L;
        us.iMsgNum = iMsgNum;
    }

    /**
     * iType 0, 1 and 2 select the send-mail, SMS and MMS limits and their files; any other type,
     * or a limit or interval not above zero, returns 0 without touching a file.
     * account.m_UserModule must be set. The result is -1 when the lock cannot be obtained, the
     * limit when the updated count exceeds it, and 0 otherwise.
     */
    public int RefreshFreq(int iType, int iCurTimes) {
        int iFreqTimes = 0;
        int iIntervals = 0;
        String strCFPath = null;
        if(iType == 0) {
            strCFPath = (new StringBuilder(String.valueOf(UserAccount.getSuitUserPath(uid, domain)))).append(SysConts.FILE_SEPARATOR).append("sendmail.freq").toString();
            iFreqTimes = account.m_UserModule.sendmail_freq_FreqTimes;
            iIntervals = account.m_UserModule.sendmail_freq_Intervals;
        } else
        if(iType == 1) {
            strCFPath = (new StringBuilder(String.valueOf(UserAccount.getSuitUserPath(uid, domain)))).append(SysConts.FILE_SEPARATOR).append("sendsms.freq").toString();
            iFreqTimes = account.m_UserModule.sendsms_freq_FreqTimes;
            iIntervals = account.m_UserModule.sendsms_freq_Intervals;
        } else
        if(iType == 2) {
            strCFPath = (new StringBuilder(String.valueOf(UserAccount.getSuitUserPath(uid, domain)))).append(SysConts.FILE_SEPARATOR).append("sendmms.freq").toString();
            iFreqTimes = account.m_UserModule.sendmms_freq_FreqTimes;
            iIntervals = account.m_UserModule.sendmms_freq_Intervals;
        }
        if(strCFPath == null)
            return 0;
        if(iFreqTimes <= 0 || iIntervals <= 0)
            return 0;
        RandomAccessFile raf = null;
        int iTimes = 0;
        FileChannel fc = null;
        FileLock fl = null;
        try {
            raf = new RandomAccessFile(strCFPath, "rw");
            fc = raf.getChannel();
            fl = null;
            int iTry = 5;
            int i = 0;
            while((fl = Util.getFileLock(fc)) == null)  {
                if(i > iTry) {
                    Util.closeFileChannel(fc);
                    raf.close();
                    return -1;
                }
                i++;
                Thread.sleep(2000L);
            }
            // The record is a 4-byte count followed by an 8-byte time in seconds, both in the
            // server's configured byte order. An empty file reads as count 0 and time 0, so
            // the call starts a new window.
            iTimes = 0;
            long lLast = 0L;
            // The stored window start is in seconds, so the current time is converted the same way
            // before comparing.
            long lCurTime = System.currentTimeMillis();
            lCurTime /= 1000L;
            if(raf.length() > 0L) {
                iTimes = Util.ReadOSInt(raf, ServerConf.getOSEngian());
                lLast = Util.ReadOSLong(raf, ServerConf.getOSEngian());
            }
            // Once more than iIntervals seconds have passed since the window began, the count
            // restarts at iCurTimes and the window starts now; otherwise iCurTimes is added. Example:
            // with a limit of 10 per 60 seconds, a stored count of 10 at 30 seconds in plus
            // iCurTimes 1 gives 11, and the method returns 10.
            if(lCurTime - lLast > (long)iIntervals) {
                iTimes = iCurTimes;
                lLast = lCurTime;
            } else {
                iTimes += iCurTimes;
            }
            // Rewinds so the 12-byte record read above is overwritten in place.
            raf.seek(0L);
            Util.WriteOSInt(raf, ServerConf.getOSEngian(), iTimes);
            Util.WriteOSLong(raf, ServerConf.getOSEngian(), lLast);
            fl.release();
            fc.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        Util.releaseFileLock(fl);
        Util.closeFileChannel(fc);
        try {
            if(raf != null)
                raf.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Any failure inside the try leaves iTimes at 0, so such a call returns 0.
        if(iTimes > iFreqTimes)
            return iFreqTimes;
        else
            return 0;
    }

    /**
     * Adds signed deltas to the stored bytes and message count and clamps each at zero. For
     * example, 5000 bytes with iModSize -6000 stores 0. An empty file reads as zero, and the lock
     * is retried like the other record writers.
     */
    public void WriteUserSpace_mod(long iModSize, long iModNum) {
        String strCFPath = (new StringBuilder(String.valueOf(UserAccount.getSuitUserPath(uid, domain)))).append(SysConts.FILE_SEPARATOR).append("usedspace").toString();
        RandomAccessFile raf = null;
        FileChannel fc = null;
        FileLock fl = null;
        try {
            raf = new RandomAccessFile(strCFPath, "rw");
            fc = raf.getChannel();
            fl = null;
            int iTry = 5;
            int i = 0;
            while((fl = Util.getFileLock(fc)) == null)  {
                if(i > iTry) {
                    Util.closeFileChannel(fc);
                    raf.close();
                    return;
                }
                i++;
                Thread.sleep(2000L);
            }
            long iUsedSize_byte = 0L;
            long iMsgNum = 0L;
            if(raf.length() > 0L)
                if(raf.length() == 8L) {
                    iUsedSize_byte = Util.ReadOSInt(raf, ServerConf.getOSEngian());
                    iMsgNum = Util.ReadOSInt(raf, ServerConf.getOSEngian());
                } else {
                    iUsedSize_byte = Util.ReadOSLong(raf, ServerConf.getOSEngian());
                    iMsgNum = Util.ReadOSLong(raf, ServerConf.getOSEngian());
                }
            iUsedSize_byte += iModSize;
            if(iUsedSize_byte < 0L)
                iUsedSize_byte = 0L;
            iMsgNum += iModNum;
            if(iMsgNum < 0L)
                iMsgNum = 0L;
            raf.seek(0L);
            // The write width follows ServerConf.SIZESPACE_BITS rather than the width that was
            // read, so a file can change from 16 to 8 bytes here.
            if(ServerConf.SIZESPACE_BITS == 32) {
                Util.WriteOSInt(raf, ServerConf.getOSEngian(), (int)iUsedSize_byte);
                Util.WriteOSInt(raf, ServerConf.getOSEngian(), (int)iMsgNum);
            } else {
                Util.WriteOSLong(raf, ServerConf.getOSEngian(), iUsedSize_byte);
                Util.WriteOSLong(raf, ServerConf.getOSEngian(), iMsgNum);
            }
            // Truncating at the write position drops stale trailing bytes, which appear when a
            // 16-byte record is rewritten in the 8-byte form.
            fc.truncate(raf.getFilePointer());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        Util.releaseFileLock(fl);
        Util.closeFileChannel(fc);
        try {
            if(raf != null)
                raf.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes from position 0 without truncating, so callers that may shorten the record clear it
     * first with truncateUserSpace, as resetUserSpace and WriteUserSpace_check do. Negative inputs
     * are stored as 0.
     */
    public void WriteUserSpace(long lSize, long lNum) {
        String strCFPath = (new StringBuilder(String.valueOf(UserAccount.getSuitUserPath(uid, domain)))).append(SysConts.FILE_SEPARATOR).append("usedspace").toString();
        RandomAccessFile raf = null;
        FileChannel fc = null;
        FileLock fl = null;
        try {
            raf = new RandomAccessFile(strCFPath, "rw");
            fc = raf.getChannel();
            fl = null;
            int iTry = 5;
            int i = 0;
            while((fl = Util.getFileLock(fc)) == null)  {
                if(i > iTry) {
                    Util.closeFileChannel(fc);
                    raf.close();
                    return;
                }
                i++;
                Thread.sleep(2000L);
            }
            if(lSize < 0L)
                lSize = 0L;
            if(lNum < 0L)
                lNum = 0L;
            if(ServerConf.SIZESPACE_BITS == 32) {
                Util.WriteOSInt(raf, ServerConf.getOSEngian(), (int)lSize);
                Util.WriteOSInt(raf, ServerConf.getOSEngian(), (int)lNum);
            } else {
                Util.WriteOSLong(raf, ServerConf.getOSEngian(), lSize);
                Util.WriteOSLong(raf, ServerConf.getOSEngian(), lNum);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        Util.releaseFileLock(fl);
        Util.closeFileChannel(fc);
        try {
            if(raf != null)
                raf.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the space record under the same lock and retry scheme; getUserSpace then reads it
     * with the two-long branch.
     */
    public void truncateUserSpace() {
        String strCFPath = (new StringBuilder(String.valueOf(UserAccount.getSuitUserPath(uid, domain)))).append(SysConts.FILE_SEPARATOR).append("usedspace").toString();
        RandomAccessFile raf = null;
        FileChannel fc = null;
        FileLock fl = null;
        try {
            raf = new RandomAccessFile(strCFPath, "rw");
            fc = raf.getChannel();
            fl = null;
            int iTry = 5;
            int i = 0;
            while((fl = Util.getFileLock(fc)) == null)  {
                if(i > iTry) {
                    Util.closeFileChannel(fc);
                    raf.close();
                    return;
                }
                i++;
                Thread.sleep(2000L);
            }
            fc.truncate(0L);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        Util.releaseFileLock(fl);
        Util.closeFileChannel(fc);
        try {
            if(raf != null)
                raf.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether adding iModSize bytes and one message would pass the quota via
     * UserSpace.judgeMore, returning its result 1 or 2 unchanged. Otherwise it returns 0 and
     * stores the new totals, unless the index store is the DaldaZo implementation.
     */
    public int WriteUserSpace_check(long iModSize, long iModNum) {
        UserSpace us = getUserSpace();
        long iSize = us.iUsedSize_byte;
        long iNum = us.iMsgNum;
        // The projected count always adds one message, whatever iModNum is.
        long iFutureSize = us.iUsedSize_byte + iModSize;
        long iFutureNum = us.iMsgNum + 1L;
        int iRet = us.judgeMore(iFutureSize, iFutureNum);
        if(iRet == 1)
            return 1;
        if(iRet == 2) {
            return 2;
        } else {
            iSize += (int)iModSize;
            iNum++;
            // With that index store the record is left unchanged, but the call still returns 0.
            if(!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)) {
                truncateUserSpace();
                WriteUserSpace(iSize, iNum);
            }
            return 0;
        }
    }

    /**
     * Synchronized against other threads on this instance, while the file lock guards against
     * other processes. Returns 0 if the lock cannot be obtained or an exception occurs, so 0 is
     * never a valid id.
     */
    public synchronized int GetNextMSGID(int peek) {
        int iTemp = 0;
        String strCFPath = (new StringBuilder(String.valueOf(UserAccount.getSuitUserPath(uid, domain)))).append(SysConts.FILE_SEPARATOR).append("messageid").toString();
        RandomAccessFile raf = null;
        FileChannel fc = null;
        FileLock fl = null;
        try {
            raf = new RandomAccessFile(strCFPath, "rw");
            fc = raf.getChannel();
            fl = null;
            int iTry = 5;
            int i = 0;
            do {
                if((fl = Util.getFileLock(fc)) != null)
                    break;
                if(i > iTry) {
                    Util.closeFileChannel(fc);
                    raf.close();
                    return iTemp;
                }
                i++;
                Thread.sleep(2000L);
            } while(true);
            raf.seek(0L);
            iTemp = Util.ReadOSInt(raf, ServerConf.getOSEngian());
            // Ids cycle through 1 to 2147483646: a stored 0 yields 1, and a stored 2147483646
            // increments past 0x7ffffffe and wraps to 1.
            if(iTemp == 0)
                iTemp = 1;
            else
            if(++iTemp > 0x7ffffffe)
                iTemp = 1;
            // a non-zero peek only reads the next id without storing it
            if(peek == 0) {
                raf.seek(0L);
                Util.WriteOSInt(raf, ServerConf.getOSEngian(), iTemp);
            }
            fl.release();
            fc.close();
        }
        catch(Exception e) {
        }
        Util.releaseFileLock(fl);
        Util.closeFileChannel(fc);
        try {
            if(raf != null)
                raf.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return iTemp;
    }

    /**
     * Lock file path is <server path>/locks/pop3/<uid>.<domain>. createNewFile succeeds for only
     * one caller at a time, and others poll every 100 ms with no timeout. Both paths return true,
     * including when creating the file throws.
     */
    public boolean LockUserPop3() {
        String strCFPath = (new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))).append(SysConts.FILE_SEPARATOR).append("locks").append(SysConts.FILE_SEPARATOR).append("pop3").append(SysConts.FILE_SEPARATOR).append(uid).append(".").append(domain).toString();
        File f = new File(strCFPath);
        try {
            do {
                if(f.createNewFile())
                    break;
                Thread.sleep(100L);
            } while(true);
            return true;
        }
        catch(Exception e) {
            return true;
        }
    }

    /**
     * Static form for callers without an instance; it uses the same path but polls once a second.
     */
    public static boolean LockUserPop3x(String domain, String uid) {
        String strCFPath = (new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))).append(SysConts.FILE_SEPARATOR).append("locks").append(SysConts.FILE_SEPARATOR).append("pop3").append(SysConts.FILE_SEPARATOR).append(uid).append(".").append(domain).toString();
        File f = new File(strCFPath);
        try {
            do {
                if(f.createNewFile())
                    break;
                Thread.sleep(1000L);
            } while(true);
            return true;
        }
        catch(Exception e) {
            return true;
        }
    }

    /**
     * Loops until the file is gone, polling once a second, and returns at once if no lock file
     * exists.
     */
    public static void UnLockUserPop3x(String domain, String uid) {
        String strCFPath = (new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))).append(SysConts.FILE_SEPARATOR).append("locks").append(SysConts.FILE_SEPARATOR).append("pop3").append(SysConts.FILE_SEPARATOR).append(uid).append(".").append(domain).toString();
        File f = new File(strCFPath);
        try {
            do {
                if(!f.exists() || f.delete())
                    break;
                Thread.sleep(1000L);
            } while(true);
        }
        catch(Exception e) { }
    }

    /**
     * Polls every 100 ms until the lock file is deleted; returns at once when there is none, as
     * after a lock whose file could not be made.
     */
    public void UnLockUserPop3() {
        String strCFPath = (new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))).append(SysConts.FILE_SEPARATOR).append("locks").append(SysConts.FILE_SEPARATOR).append("pop3").append(SysConts.FILE_SEPARATOR).append(uid).append(".").append(domain).toString();
        File f = new File(strCFPath);
        try {
            do {
                if(!f.exists() || f.delete())
                    break;
                Thread.sleep(100L);
            } while(true);
        }
        catch(Exception e) { }
    }

    /**
     * Always returns true and creates no lock file.
     */
    public boolean LockUserInout() {
        return true;
    }

    public void UnLockUserInout() {
    }

    /**
     * Same create-and-poll scheme as LockUserPop3, under locks/msgid; it also returns true when
     * creating the file throws.
     */
    public boolean LockUserMsgID() {
        String strCFPath = (new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))).append(SysConts.FILE_SEPARATOR).append("locks").append(SysConts.FILE_SEPARATOR).append("msgid").append(SysConts.FILE_SEPARATOR).append(uid).append(".").append(domain).toString();
        File f = new File(strCFPath);
        try {
            do {
                if(f.createNewFile())
                    break;
                Thread.sleep(100L);
            } while(true);
            return true;
        }
        catch(Exception e) {
            return true;
        }
    }

    /**
     * Deletes the file once without retrying, and the result of delete is ignored.
     */
    public void UnLockUserMsgID() {
        String strCFPath = (new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))).append(SysConts.FILE_SEPARATOR).append("locks").append(SysConts.FILE_SEPARATOR).append("msgid").append(SysConts.FILE_SEPARATOR).append(uid).append(".").append(domain).toString();
        File f = new File(strCFPath);
        if(f.exists())
            f.delete();
    }

    /**
     * Both the server-wide switch and the user's module flag must be on; account and its user
     * module must be set when the server switch is on.
     */
    public boolean EnableFileManager() {
        if(!ServerConf.b_FM_ENABLE)
            return false;
        if(!account.m_UserModule.fm_enable)
            return false;
        else
            return true;
    }

    public String getUserPath() {
        return UserAccount.getSuitUserPath(uid, domain);
    }

    public String getFirstDomainPath() {
        return Domain.getDomainPath(domain);
    }

    /**
     * Accepts a bare "user@domain" or one inside angle brackets, taking the text between the first
     * '<' and the first '>'. A missing '>' or a '>' before '<' returns null. The user is resolved
     * in order: a real user path, then the alias list for the full address, then a virtual domain
     * mapped to its real name.
     */
    public static UserInfo getSimpleUserInfo_real(String mailAccount) {
        int iIndex = mailAccount.indexOf("<");
        if(iIndex >= 0) {
            int iEndIndex = mailAccount.indexOf(">");
            if(iEndIndex == -1)
                return null;
            try {
                mailAccount = mailAccount.substring(iIndex + 1, iEndIndex);
            }
            catch(Exception e) {
                return null;
            }
        }
        iIndex = mailAccount.indexOf("@");
        if(iIndex == -1)
            return null;
        String strUserName = mailAccount.substring(0, iIndex);
        if(strUserName == null)
            return null;
        String strDomain = mailAccount.substring(iIndex + 1);
        if(strDomain == null)
            return null;
        boolean bHasUserInfo = false;
        // A real user directory wins, so the alias and virtual-domain lookups are skipped for it.
        if(UserAccountAdmin.existUserPath(strDomain, strUserName))
            bHasUserInfo = true;
        else {
            AliasList al = AliasList.getAliasList();
            boolean bIsAlias = false;
            String aliasUserAccount = al.getUseraccount(mailAccount);
            if(aliasUserAccount != null) {
                String strsUserDomain[] = Util.getUsernameDomain(aliasUserAccount);
                if(strsUserDomain != null && UserAccountAdmin.existUserPath(strsUserDomain[1], strsUserDomain[0])) {
                    strUserName = strsUserDomain[0];
                    strDomain = strsUserDomain[1];
                    bIsAlias = true;
                    bHasUserInfo = true;
                }
            }
            // The virtual domain is tried only when the alias did not resolve, and only when its
            // real domain exists. Its realname then replaces the domain for the existence check
            // and the returned object.
            if(!bIsAlias) {
                VirtualDomain vd = null;
                VirtualDomains vds = VirtualDomains.getVirtualDomains();
                vd = vds.findDomain(strDomain);
                Domain domain = null;
                if(vd != null)
                    domain = DomainAdmin.getDomain(vd.realname);
                if(domain != null) {
                    strDomain = vd.realname;
                    if(UserAccountAdmin.existUserPath(strDomain, strUserName))
                        bHasUserInfo = true;
                }
            }
        }
        if(!bHasUserInfo)
            return null;
        // account can still be null here if the lookup finds nothing, in which case profile also
        // stays null.
        UserInfo userinfo = new UserInfo();
        userinfo.domain = strDomain;
        userinfo.setUid(strUserName);
        userinfo.account = UserAccountAdmin.getUserAccount(strDomain, strUserName);
        if(userinfo.account != null)
            userinfo.profile = userinfo.account.m_UserProfile;
        return userinfo;
    }

    /**
     * Same address parsing as getSimpleUserInfo_real, but existence is checked only with
     * UserAccount.existUser on the literal user and domain, so aliases and virtual domains are not
     * followed.
     */
    public static UserInfo getSimpleUserInfo(String mailAccount) {
        if(mailAccount == null)
            return null;
        int iIndex = mailAccount.indexOf("<");
        if(iIndex >= 0) {
            int iEndIndex = mailAccount.indexOf(">");
            if(iEndIndex == -1)
                return null;
            try {
                mailAccount = mailAccount.substring(iIndex + 1, iEndIndex);
            }
            catch(Exception e) {
                return null;
            }
        }
        iIndex = mailAccount.indexOf("@");
        if(iIndex == -1)
            return null;
        String strUserName = mailAccount.substring(0, iIndex);
        if(strUserName == null)
            return null;
        String strDomain = mailAccount.substring(iIndex + 1);
        if(strDomain == null)
            return null;
        if(!UserAccount.existUser(strUserName, strDomain))
            return null;
        UserInfo userinfo = new UserInfo();
        userinfo.domain = strDomain;
        userinfo.setUid(strUserName);
        userinfo.account = UserAccountAdmin.getUserAccount(strDomain, strUserName);
        if(userinfo.account != null)
            userinfo.profile = userinfo.account.m_UserProfile;
        return userinfo;
    }

    /**
     * Does no existence check, so any syntactically valid address yields an instance whose account
     * may be null.
     */
    public static UserInfo getSimpleUserInfo_gw(String mailAccount) {
        if(mailAccount == null)
            return null;
        int iIndex = mailAccount.indexOf("<");
        if(iIndex >= 0) {
            int iEndIndex = mailAccount.indexOf(">");
            if(iEndIndex == -1)
                return null;
            try {
                mailAccount = mailAccount.substring(iIndex + 1, iEndIndex);
            }
            catch(Exception e) {
                return null;
            }
        }
        iIndex = mailAccount.indexOf("@");
        if(iIndex == -1)
            return null;
        String strUserName = mailAccount.substring(0, iIndex);
        if(strUserName == null)
            return null;
        String strDomain = mailAccount.substring(iIndex + 1);
        if(strDomain == null)
            return null;
        UserInfo userinfo = new UserInfo();
        userinfo.domain = strDomain;
        userinfo.setUid(strUserName);
        userinfo.account = UserAccountAdmin.getUserAccount(strDomain, strUserName);
        if(userinfo.account != null)
            userinfo.profile = userinfo.account.m_UserProfile;
        return userinfo;
    }

    /**
     * Takes user and domain already split and applies the same existence check as the one-argument
     * form.
     */
    public static UserInfo getSimpleUserInfo(String username, String domain) {
        if(!UserAccount.existUser(username, domain))
            return null;
        UserInfo userinfo = new UserInfo();
        userinfo.domain = domain;
        userinfo.setUid(username);
        userinfo.account = UserAccountAdmin.getUserAccount(domain, username);
        if(userinfo.account != null)
            userinfo.profile = userinfo.account.m_UserProfile;
        return userinfo;
    }

    /**
     * Matches exactly, case-sensitively, the user "postmaster" in the domain "root".
     */
    public boolean isPostmasterRoot() {
        if(domain.equals("root") && uid.equals("postmaster"))
            return true;
        else
            return false;
    }

    /**
     * Read through getUid; domain is a public field and is set directly by the static factories.
     */
    private String uid;
    public String alias_login;
    public String domain;
    private String pwd;
    /**
     * Next candidate mailbox id; newMailbox skips ids already in use, and clearMailbox lowers it.
     */
    private int num;
    public int items;
    public boolean is_virtual;
    public boolean is_first;
    public String str_cn;
    public String cur_sharename;
    public boolean m_bAnonymous;
    public String m_sAnonymousTo;
    public String ip;
    /**
     * Maps the id strings issued by newMailbox to Mailbox objects.
     */
    public Hashtable mailboxs;
    public Vector v_filter;
    public Hashtable h_replymsg;
    public UserSignature us_signature;
    public Hashtable h_addr;
    public String question;
    public String answer;
    public UserProfile profile;
    public UserAccount account;
    public VirtualDomain m_VirtualDomain;
    /**
     * A separate monitor object created for each instance.
     */
    public Object objAjaxMsgLock;
    public Hashtable hsFolderMsgidMessage;
    /**
     * Cache filled by getUseraccount_str on its first call.
     */
    private String m_sUseraccount = null;
    /**
     * Created lazily by either getAddrBook overload.
     */
    public UserAddrBook ab = null;
}
