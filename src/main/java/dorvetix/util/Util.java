/*
 * Static helpers for a mail application: LDAP attribute building, MIME encoded-word and charset
 * conversion, HTML/JavaScript/XML escaping and filtering, literal string splitting and replacing,
 * date formatting, file and directory copying, and byte-order-selectable integer I/O on
 * RandomAccessFile. Most methods are independent of each other. Many catch their own exceptions
 * and return a fallback such as "", null, 0 or false, and many string methods are built on
 * replace. Locked file access goes through getFileLock, releaseFileLock and closeFileChannel: the
 * lock is taken before reading or writing and released before the file is closed. The only shared
 * static state is a stack of pooled DecimalFormat objects and a synchronized serial counter behind
 * getSNO and getMailTid.
 */
package dorvetix.util;

import gnu.regexp.RE;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import org.apache.commons.lang.StringUtils;
import org.apache.html.dom.HTMLDocumentImpl;
import org.cyberneko.html.parsers.DOMFragmentParser;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;
import org.xml.sax.InputSource;

import dorvetix.io.ReadLineInput;
import dorvetix.util.cache.ByteArray1PoolManager;
import dorvetix.util.cache.NioByteBufferPoolManager;
import dorvetix.util.hz.ZHCoder;
import dorvetix.web.MailMain;

public class Util {
    /**
     * Size of the buffer used by the copyFile and catFile variants. Each call allocates its own
     * array, so one read moves at most 2048 bytes and no buffer is shared between threads.
     */
    private static final int m_buf_size = 2048;// buffer 缓冲区大小

    /**
     * 增加LDAP值
     * 
     * @param attrs
     * @param fieldname
     * @param value
     */
    public static void addLDAPValue(Attributes attrs, String fieldname, String value) {
        // Null and empty values add nothing, so attrs keeps whatever it already held for
        // fieldname.
        if (value == null) {
            return;
        }
        if (value.equals("")) {
            return;
        }
        // Builds a single-valued attribute. Attributes.put replaces any attribute already stored
        // under the same id.
        Attribute cn = new BasicAttribute(fieldname, value);
        attrs.put(cn);
    }

    /**
     * 更新LDAP值
     * 
     * @param alMods
     * @param fieldname
     * @param value
     */
    public static void modifyLDAPValue(ArrayList alMods, String fieldname, String value) {
        // Builds one REPLACE_ATTRIBUTE item and appends it to alMods. Nothing is sent to a
        // directory here, so the items take effect in list order when the caller applies the list.
        boolean bDelete = false;
        if (value == null) {
            bDelete = true;
        }
        if ("".equals(value)) {
            bDelete = true;
        }
        // Null, like "", becomes a single space before the item is built, so both replace the
        // attribute's value with " ".
        if (value == null) {
            value = " ";
        }
        if (value.equals("")) {
            value = " ";// 清空而不是删除
        }
        if (value.equals("")) {
            return;
        }

        Attribute mod0 = new BasicAttribute(fieldname, value);
        ModificationItem modItem = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod0);
        alMods.add(modItem);
    }

    /**
     * 取得LDAP值
     * 
     * @param findAttrs
     * @param key
     * @return
     */
    public static String getLDAPValue(Attributes findAttrs, String key) {
        // Null attrs give null, but an absent key gives "". findAttrs.get returns null, and the
        // NullPointerException from getAll is caught below.
        if (findAttrs == null) {
            return null;
        }

        Attribute attr = findAttrs.get(key);

        String strValue = "";
        byte[] bs = null;

        try {
            // Only the first value is read; any further values of a multi-valued attribute are
            // ignored.
            NamingEnumeration vals = attr.getAll();
            if (vals.hasMoreElements()) {
                Object obj = vals.next();
                obj.getClass().getCanonicalName();
                try {
                    // String values pass straight through. A binary value (a byte array) makes
                    // this cast throw ClassCastException, and the inner catch keeps it as bytes
                    // instead.
                    strValue = (String) obj;
                } catch (Exception ee) {
                    bs = (byte[]) obj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bs != null) {
            // Binary values are decoded with the platform default charset.
            strValue = new String(bs);
        }
        return strValue;
    }

    /**
     * 文本过滤
     * 
     * @param sql
     * @return
     */
    public static String processSQL(String sql) {
        // Doubles each single quote so the text can sit inside a quoted SQL string literal: it's
        // becomes it''s.
        sql = replace(sql, "'", "''");
        return sql;
    }

    /**
     * 清空文件夹
     * 
     * @param dir
     */
    public static void cleanDir(File dir) throws IOException {
        // Removes everything inside dir but keeps dir itself. Exceptions are printed rather than
        // thrown.
        try {
            File[] files = dir.listFiles();
            File temp_file = null;
            // listFiles returns null when dir is not a directory or cannot be listed; in that case
            // nothing is removed.
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                temp_file = files[i];
                if (temp_file.exists() && temp_file.isDirectory()) {
                    // deleteDir empties and removes the subdirectory with retries; the delete
                    // after it is one more plain attempt.
                    deleteDir(temp_file);
                    temp_file.delete();
                }
                if (temp_file.exists() && temp_file.isFile()) {
                    temp_file.delete();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same as deleteDir(dir, true), which allows up to four delete attempts per entry.
     */
    public static void deleteDir(File dir) throws IOException {
        deleteDir(dir, true);
    }

    /**
     * 删除文件夹
     * 
     * @param dir
     * @throws IOException
     */
    public static void deleteDir(File dir, boolean bTryMoreTime) throws IOException {
        // Deletes depth first: subdirectories are emptied and removed before the files beside
        // them, and dir itself goes last.
        try {
            File[] files = dir.listFiles();
            // A null listing means dir is a plain file or cannot be read, so a single delete is
            // tried. This also lets deleteDir remove an ordinary file.
            if (files == null) {
                dir.delete();
                return;
            }
            File temp_file = null;
            int iCount = 0;
            int iMaxTry = 3;
            // With bTryMoreTime, each entry gets iMaxTry + 1 = 4 delete attempts with 200 ms
            // sleeps between them, at most 600 ms of waiting. Without it, each entry gets exactly
            // one attempt and no sleep.
            if (bTryMoreTime == false) {
                iMaxTry = 0;
            }
            for (int i = 0; i < files.length; i++) {
                temp_file = files[i];
                if (temp_file.exists() && temp_file.isDirectory()) {
                    // After the recursive call, a removed subdirectory no longer exists, so the
                    // file branch below skips it.
                    deleteDir(temp_file, bTryMoreTime);
                }
                if (temp_file.exists() && temp_file.isFile()) {
                    iCount = 0;
                    while (true) {
                        try {
                            if (temp_file.delete()) {
                                break;
                            }
                        } catch (Exception e) {
                        }
                        iCount++;
                        // iCount counts failed attempts. With iMaxTry 3 the loop breaks after the
                        // fourth failure, so the sleep runs at most three times.
                        if (iCount > iMaxTry) {
                            break;
                        }
                        Thread.sleep(200);
                    }
                }
            }
            iCount = 0;
            // The directory itself can only be deleted once its entries are gone; if some file
            // resisted, dir stays.
            while (true) {
                try {
                    if (dir.delete()) {
                        break;
                    }
                } catch (Exception e) {
                }
                iCount++;
                if (iCount > iMaxTry) {
                    break;
                }
                Thread.sleep(200);
            }
        } catch (Exception ex) {
            // An InterruptedException from Thread.sleep also lands here and abandons the remaining
            // entries.
            ex.printStackTrace();
        }
    }

    /**
     * Mail到Unix文件夹格式转换
     * 
     * @return
     */
    public static String v2u(String username) {
        if (username == null) {
            return "";
        }
        String str = username.replace('@', '-');
        str = str.replace('.', '-');
        return str;
    }

    /**
     * 获取邮箱地址的用户名
     * 
     * @param mailaddr
     * @return
     */
    public static String getUsername(String mailaddr) {
        if (mailaddr == null) {
            return "";
        }
        // Cuts at the first '@': "a@b@c" gives "a", and an address without '@' gives "".
        int i = mailaddr.indexOf("@");
        if (i == -1) {
            return "";
        }
        return mailaddr.substring(0, i);
    }

    public static String getDomain(String mailaddr) {
        if (mailaddr == null) {
            return "";
        }
        int i = mailaddr.indexOf("@");
        if (i == -1) {
            return "";
        }
        try {
            // Returns everything after the first '@'. "bob@" yields "", since substring at the
            // string's length is empty.
            return mailaddr.substring(i + 1);
        } catch (Exception e) {
            return "";
        }

    }

    public static String[] getUsernameDomain(String mailaddr) {
        if (mailaddr == null) {
            return null;
        }
        // The address first goes through StringUtil.supertrim, with comma, semicolon and space as
        // the characters passed to it, before the '@' search.
        mailaddr = StringUtil.supertrim(mailaddr, ",; ");// 拿掉不能用的
        int i = mailaddr.indexOf("@");
        if (i == -1) {
            return null;
        }
        String[] rets = null;

        try {
            rets = new String[2];
            rets[0] = mailaddr.substring(0, i);
            rets[1] = mailaddr.substring(i + 1);
            if (rets[1] != null) {
                return rets;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 转化iso-8859-1 q方式的头编码
     * 
     * @param str
     * @return
     */
    public static String fixISO8859_Q(String str) {
        // Rewrites spaces as =20 inside the first ISO-8859-1 Q-encoded word, since Q-encoded text
        // cannot carry raw spaces. Other text is left as is.
        if (str == null) {
            return "";
        }

        String str_1 = "";
        String str_2 = "";

        // The header is located in a lower-cased copy so the match ignores case. For ASCII headers
        // the indices line up with the original string.
        String str_temp = str.toLowerCase();
        int i_start = str_temp.indexOf("=?iso-8859-1?q?");

        if (i_start == -1) {
            return str;
        }

        // 15 is the length of "=?iso-8859-1?q?", so i_start now points at the first encoded
        // character.
        i_start = i_start + 15;

        int i_end = str.indexOf("?=", i_start);
        if (i_end == -1) {
            return str;
        }

        // Example: "=?ISO-8859-1?Q?a b?=" gives str_1 "a b" and str_2 "a=20b".
        str_1 = str.substring(i_start, i_end);
        str_2 = replace(str_1, " ", "=20");

        // replace rewrites every occurrence of str_1 in the whole string, not only the one inside
        // the encoded word.
        str = replace(str, str_1, str_2);
        return str;
    }

    public static String removeQuate(String str) {
        if (str == null) {
            return "";
        }
        // At most one quote is stripped from each end, independently. "\"x\"" gives "x" and "\"x"
        // gives "x". A lone "\"" becomes "", because the trailing check then sees an empty string.
        if (str.startsWith("\"")) {
            str = str.substring(1);
        }
        if (str.endsWith("\"")) {
            str = str.substring(0, str.length() - 1);
        }
        return str;
    }

    /**
     * Ad-hoc exercise of several helpers. Results are mostly discarded, exceptions are swallowed,
     * and it ends by waiting for one byte on standard input.
     */
    public static void main(String[] args) {

        try {
            byte[] bsOrg = "".getBytes();
            byte[] bsFind = "ab".getBytes();
            byte[] bsReplace = "wwww".getBytes();
            byte[] bsRet = replacebs(bsOrg, bsFind, bsReplace);
            new String(bsRet);

            getDateFromString("2011-07-06 09:13:44");

            FileInputStream fis = new FileInputStream("F:\\temp\\emailaddress100209.txt");
            byte[] bs = readAll(fis);
            String str = new String(bs);
            str = Util.replace(str, " ", "");
            str = Util.replace(str, "\r\n", ";");
            str = Util.replace(str, "\n", ";");
            fis.close();
            lockWrite("F:\\temp\\emailaddress100209.txt.out", str.getBytes());
        } catch (Exception e) {
        }

        splitfixedlength2returnby("", ";,", 2);

        boolean b = Pattern.matches("a*b", "aaaaab");
        b = Pattern.matches(".*@a\\.com", "a1@a.com");
        b = Pattern.matches("*@a\\.com", "b1@a.com");
        b = Pattern.matches("*@a\\.com", "b1@b.com");

        File dir1 = new File("e:\\temp\\dir1");
        try {
            cleanDir(dir1);
        } catch (Exception e) {
        }

        int i = countStringInString("sssfdddff", "/f");

        String s = encodeURL("%28", "gbk");

        s = "";
        s = null;
        try {
            String[] cmds = new String[3];
            cmds[0] = "\"\"c:\\turbomail\\sa\\learn-spam.bat\"\"";
            cmds[1] = "\"\"c:\\turbomail\\sa\"\"";
            cmds[2] = "\"\"c:\\turbomail\\sa\\testspam.txt\"\"";
            File wp = new File("c:\\turbomail\\sa");

            exec(1, cmds, wp);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int i1 = -1;
        int i2 = 1;
        int i3 = -1;
        int i4 = 4;
        // With inputs -1, 1, -1 and 4, only 1 and 4 are candidates, so this prints min:1.
        i = min(i1, i2, i3, i4);
        System.out.println("min:" + i);

        byte[] bs = "~{0.:CU_>c@V2?5ZH}4N;n6/02EE~}".getBytes();

        try {
            new String(bs, "hz-gb-2312");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            i = System.in.read();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the smallest of the four values that are zero or more, or -1 when all are negative.
     * decode uses it to pick the earliest indexOf hit, where -1 means not found.
     */
    public static int min(int i1, int i2, int i3, int i4) {
        int[] ints = new int[4];

        int index = 0;

        if (i1 >= 0) {
            ints[index] = i1;
            index++;
        }
        if (i2 >= 0) {
            ints[index] = i2;
            index++;
        }
        if (i3 >= 0) {
            ints[index] = i3;
            index++;
        }
        if (i4 >= 0) {
            ints[index] = i4;
            index++;
        }

        // index becomes the count of kept values minus one and selects how many entries of ints to
        // compare. -1 (none kept) falls through to the final return.
        index--;

        if (index == 0) {
            return ints[0];
        } else if (index == 1) {
            return Math.min(ints[0], ints[1]);
        } else if (index == 2) {
            int k = Math.min(ints[0], ints[1]);
            return Math.min(ints[2], k);
        } else if (index == 3) {
            int k1 = Math.min(ints[0], ints[1]);
            int k2 = Math.min(ints[2], k1);
            return Math.min(ints[3], k2);
        }

        return -1;
    }

    public static String decode(String str, String str_os, String str_browser) {
        // Finds encoded words for gb2312, gbk, iso-8859-1 and hz-gb-2312, passes each through
        // sigleDecode, and swaps the result into a copy. str and str_temp are never modified, so
        // every index found stays valid for both.
        String str_temp = str.toLowerCase();
        int i_gb_start = -1;
        int i_gbk_start = -1;
        int i_iso_start = -1;
        int i_hz_start = -1;

        // The search runs on the lower-cased copy, so "=?GB2312?" matches too.
        i_gb_start = str_temp.indexOf("=?gb2312?");
        i_gbk_start = str_temp.indexOf("=?gbk?");
        i_iso_start = str_temp.indexOf("=?iso-8859-1?");
        i_hz_start = str_temp.indexOf("=?hz-gb-2312?");

        int i_start = -1;
        int i_end = -1;

        String str_1 = "";
        String str_2 = "";
        boolean b_flag = false;

        String str_clone = new String(str);

        int from_last = -1;
        while (i_gb_start != -1 || i_gbk_start != -1 || i_iso_start != -1 || i_hz_start != -1) {
            b_flag = true;

            // The loop condition guarantees at least one index is zero or more, so min returns the
            // position of the earliest encoded word.
            i_start = min(i_gb_start, i_gbk_start, i_iso_start, i_hz_start);

            if (i_start == i_gb_start) {
                // Each offset skips the header (9 for "=?gb2312?", 6 for "=?gbk?", 13 for the
                // other two) plus 2 for the encoding letter and its '?'. Without the extra 2, a Q
                // text starting with '=' would end the word early at "Q?=".
                i_end = str.indexOf("?=", i_start + 9 + 2);
            } else if (i_start == i_gbk_start) {
                i_end = str.indexOf("?=", i_start + 6 + 2);
            } else if (i_start == i_iso_start) {
                i_end = str.indexOf("?=", i_start + 13 + 2);
            } else if (i_start == i_hz_start) {
                i_end = str.indexOf("?=", i_start + 13 + 2);
            } else {
                i_end = str.indexOf("?=");
            }

            // from_last records how many characters follow the closing "?=". Subtracting it from
            // the length again gives i_end + 2. Example: length 40 and i_end 18 give 20, then 40 -
            // 20 = 20.
            from_last = str.length() - (i_end + 2);

            str_1 = str.substring(i_start, i_end + 2);
            str_2 = sigleDecode(str_1, str_os, str_browser);

            // replace swaps every copy of this exact segment in str_clone, not just the one at
            // i_start.
            str_clone = replace(str_clone, str_1, str_2);

            // The next searches start just past this word, so each word is visited once.
            from_last = str.length() - from_last;
            i_gb_start = str_temp.indexOf("=?gb2312?", from_last);
            i_gbk_start = str_temp.indexOf("=?gbk?", from_last);
            i_iso_start = str_temp.indexOf("=?iso-8859-1?", from_last);
            i_hz_start = str_temp.indexOf("=?hz-gb-2312?", from_last);

        }

        // With no encoded word at all, formatRequest reinterprets the whole string from the os
        // charset to the browser charset.
        if (b_flag == false) {
            str_clone = formatRequest(str_clone, str_os, str_browser);
        }

        return str_clone;
    }

    /**
     * Decides per encoded word. gb2312, hz-gb-2312 and gbk words come back untouched. iso-8859-1
     * words and any other text are reinterpreted by formatRequest; Q-encoded ISO words first have
     * their spaces fixed by fixISO8859_Q.
     */
    public static String sigleDecode(String str, String os, String browser) {
        boolean b_gb = false;
        String str_1 = str.toLowerCase();

        if (str_1.indexOf("=?gb2312?") != -1) {
            b_gb = true;
        }
        if (str_1.indexOf("=?hz-gb-2312?") != -1) {
            b_gb = true;
        }
        if (str_1.indexOf("=?gbk?") != -1) {
            b_gb = true;
        }
        boolean fix = false;
        // An iso-8859-1 header overrides any GB match found above, because it is checked last.
        if (str_1.indexOf("=?iso-8859-1?") != -1) {
            b_gb = false;
            if (str_1.indexOf("=?iso-8859-1?q?") != -1) {
                fix = true;
            }
        }
        // An empty segment is marked GB, so formatRequest is skipped and "" comes back.
        if (str_1.equals("")) {
            b_gb = true;
        }
        if (fix) {
            str = fixISO8859_Q(str);
        }
        if (b_gb == false) {
            str = formatRequest(str, os, browser);
        }

        return str;
    }

    /**
     * 把Mime中的name:filename:值
     * 
     * @param strs
     * @return
     */
    public static String decodeFilename(String[] strs, String os, String browser) {
        // Reads only strs[0], a header value such as attachment; filename="a b.txt"; size=3.
        // Returns the decoded filename, or "" when there is none.
        String filename = "";
        if (strs == null) {
            return "";
        } else {
            filename = strs[0];
            if (filename == null) {
                return "";
            }
            filename = filename.trim();
            if (filename.equals("")) {
                return "";
            }
            filename.toLowerCase();
            int i = filename.indexOf("filename=");
            if (i < 0) {
                return "";
            }
            // The value runs to the next ';' or to the end. In the example above that is "a b.txt"
            // with its quotes, which removeQuate strips before decode handles any encoded words.
            int last_i = filename.indexOf(";", i);
            if (last_i < 0) {
                last_i = filename.length();
            }
            String str = filename.substring(i + 9, last_i);
            str = removeQuate(str);
            str = decode(str, os, browser);
            return str;
        }
    }

    /**
     * ldate is milliseconds since the epoch; formatting uses the default time zone.
     */
    public static String toLocalDate(long ldate) {
        Date date = new Date(ldate);
        return toLocalDate(date);
    }

    /**
     * 日期格式转换
     * 
     * @param date
     * @return
     */
    public static String toLocalDate(Date date) {
        // The deprecated Date getters use the default time zone. getYear counts from 1900 and
        // getMonth from 0, hence the +1900 and +1. Every field but the year is padded to two
        // digits, so 9 hours, 5 minutes and 3 seconds print as 09:05:03.
        int i_year = date.getYear() + 1900;
        int i_month = date.getMonth() + 1;
        int i_day = date.getDate();
        int i_hour = date.getHours();
        int i_min = date.getMinutes();
        int i_second = date.getSeconds();

        String str_temp = i_year + "-" + formatDateNum(String.valueOf(i_month)) + "-" + formatDateNum(String.valueOf(i_day)) + " "
                + formatDateNum(String.valueOf(i_hour)) + ":" + formatDateNum(String.valueOf(i_min)) + ":"
                + formatDateNum(String.valueOf(i_second));

        return str_temp;
    }

    /**
     * 日期格式转换 - 不带格式化
     * 
     * @param date
     * @return
     */
    public static String toLocalDate_s(Date date) {
        // Same fields as toLocalDate but unpadded: 9 hours, 5 minutes and 3 seconds print as
        // 9:5:3, and month 3 prints as 3.
        int i_year = date.getYear() + 1900;
        int i_month = date.getMonth() + 1;
        int i_day = date.getDate();
        int i_hour = date.getHours();
        int i_min = date.getMinutes();
        int i_second = date.getSeconds();

        String str_temp = i_year + "-" + String.valueOf(i_month) + "-" + String.valueOf(i_day) + " " + String.valueOf(i_hour) + ":"
                + String.valueOf(i_min) + ":" + String.valueOf(i_second);

        return str_temp;
    }

    /**
     * 日期格式转换
     * 
     * @param date
     * @return
     */
    public static String toLocalDateM(Date date) {
        // The date part is unpadded and the time part padded, without seconds: month 3, day 7 at
        // 9:05 gives year-3-7 09:05.
        int i_year = date.getYear() + 1900;
        int i_month = date.getMonth() + 1;
        int i_day = date.getDate();
        int i_hour = date.getHours();
        int i_min = date.getMinutes();
        int i_second = date.getSeconds();

        String str_temp = i_year + "-" + i_month + "-" + i_day + " " + formatDateNum(String.valueOf(i_hour)) + ":"
                + formatDateNum(String.valueOf(i_min));

        return str_temp;
    }

    /**
     * 格式化日期中的数字
     * 
     * @param str
     * @return
     */
    public static String formatDateNum(String str) {
        // Pads to two digits by prefixing '0' and dropping it again if that makes more than two
        // characters. "7" gives "07", "12" gives "12", "123" stays "123", and "" gives "0".
        str = "0" + str;

        if (str.length() > 2) {
            str = str.substring(1);
        }

        return str;
    }
    
    public static String formatDateNormal(Date date, String pattern) {
    	String retStr = "";
    	// A null date or empty pattern gives "". An invalid pattern throws
    	// IllegalArgumentException in the constructor, which is swallowed, also giving "". A new
    	// formatter per call means no SimpleDateFormat is shared between threads.
    	if(date!=null && !StringUtils.isEmpty(pattern)) {
    		try {
	    		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
	    		retStr = sdf.format(date);
    		} catch (Exception e) {}
    	}
    	return retStr;
    }
    
    public static Long getMsForDate(Date date) {
    	long ms = 0;
    	// Null gives 0, autoboxed into the Long result.
    	if(date!=null) {
    		ms = date.getTime();
    	}
    	return ms;
    }

    /**
     * 处理BG头部
     * 
     * @param str
     * @param clientCharset
     * @return
     */
    public static String formatBGHref(String str, String clientCharset) {
        // Percent-encodes every byte of the trimmed string in clientCharset, ASCII characters
        // included.
        if (str == null) {
            str = "";
        }

        str = str.trim();

        try {
            byte[] bs = str.getBytes(clientCharset);

            String str_temp = "";

            // str is cleared only after getBytes has succeeded. An unsupported charset throws
            // before this point, and the trimmed input is returned unchanged.
            str = "";

            int iTemp = 0;

            for (int i = 0; i < bs.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255. toHexString then gives
                // lowercase digits without padding, so "A" (0x41) becomes "%41" and a byte 0x0A
                // becomes "%a".
                iTemp = ((int) (bs[i])) & 0xff;

                str_temp = "%" + String.valueOf(Integer.toHexString(iTemp));

                str = str + str_temp;
            }

            return str;

        } catch (Exception e) {

        }

        return str;
    }

    public static String getTestWapUnicode() {
        return "中文测试";
    }

    public static String formatRequest(String str) {
        // Uses the os charset from MailMain.s_os and the browser charset SysConts.New_InCharSet,
        // trimming first.
        return formatRequest(str, MailMain.s_os, SysConts.New_InCharSet, true);
    }

    public static String formatRequest(String str, String os, String browser) {
        return formatRequest(str, os, browser, true);
    }

    /**
     * Re-decodes text whose bytes were read with the wrong charset: characters are encoded back to
     * bytes with os and decoded again with browser. Example: with os "iso-8859-1" and browser
     * "UTF-8", the two characters U+00C3 U+00A9 become bytes C3 A9 and then the single character
     * U+00E9.
     */
    public static String formatRequest(String str, String os, String browser, boolean bTrim) {
        if (str == null) {
            str = "";
        }
        if (bTrim) {
            str = str.trim();
        }
        // Input that is empty after trimming returns "" without any conversion.
        if (str.equals("")) {
            return "";
        }

        try {
            byte[] bs = str.getBytes(os);
            // An unsupported charset name throws UnsupportedEncodingException, which is swallowed,
            // so the trimmed input comes back unchanged.
            str = new String(bs, browser);
        } catch (Exception e) {

        }
        return str;
    }

    public static String nullToEmpty(String str) {
        if (str == null) {
            str = "";
        }
        return str;
    }

    /**
     * 处理字符集
     * 
     * @param str
     * @param browser
     * @param os
     * @return
     */
    public static String GBToISO(String str, String browser, String os) {
        // The reverse of formatRequest: encode with browser, decode with os. The input is always
        // trimmed, even when empty, and an unknown charset leaves it unchanged.
        if (str == null) {
            str = "";
        }
        str = str.trim();

        try {
            byte[] bs = str.getBytes(browser);
            str = new String(bs, os);
        } catch (Exception e) {

        }

        return str;
    }

    /**
     * Maps an Accept-Language style value to a charset name. Only the first entry before ',' is
     * used, with any ";q=..." part removed. Example: "zh-TW,zh;q=0.8" selects "zh-tw" and gives
     * "Big5".
     */
    public static String langToEncoding(String encode) {
        if (encode == null) {
            return "GBK";
        }
        String selectEncode = encode;

        // Without a comma the whole value is compared, so a lone "zh-cn;q=0.9" matches nothing
        // below and falls back to "GBK".
        int iIndex = encode.indexOf(",");
        if (iIndex != -1) {
            String strTemp = encode.substring(0, iIndex);
            int iSub = strTemp.indexOf(";");
            if (iSub == -1) {
                selectEncode = strTemp;
            } else {
                selectEncode = strTemp.substring(0, iSub);
            }
        }

        encode = selectEncode;

        encode = encode.toLowerCase();
        if (encode.equals("zh-cn")) {
            return "GBK";
        }
        if (encode.equals("zh-tw")) {
            return "Big5";
        }
        if (encode.equals("zh-hk")) {
            return "Big5";
        }
        if (encode.equals("zh-mo")) {
            return "GBK";
        }
        // Any value containing "en-" maps to ISO-8859-1. A bare "en" has no hyphen and gets the
        // "GBK" default.
        if (encode.indexOf("en-") != -1) {
            return "iso-8859-1";
        }

        return "GBK";
    }

    /**
     * HZ text is read as gb2312 and then passed through ZHCoder.hz2gb; other names are first
     * normalised by getCharset. A null charset throws NullPointerException to the caller, and an
     * unknown one throws UnsupportedEncodingException.
     */
    public static String newString(byte[] bs, String sCharset) throws Exception {
        String strRet = "";
        if (sCharset.toLowerCase().equals("hz-gb-2312")) {
            strRet = new String(bs, "gb2312");
            ZHCoder mycode = new ZHCoder();
            strRet = mycode.hz2gb(strRet);
        } else {
            sCharset = getCharset(sCharset);
            strRet = new String(bs, sCharset);
        }

        return strRet;
    }

    /**
     * 转化 gb2312,big5特殊的情况
     * 
     * @param orgset
     * @return
     */
    public static String getCharset(String orgset) {
        // gb2312 and x-gbk are widened to GBK, a superset of GB2312, so characters outside GB2312
        // still decode.
        String tempC = orgset.trim().toLowerCase();
        if (tempC.equals("gb2312")) {
            return "GBK";
        } else if (tempC.equals("big5")) {
            return "Big5";
        } else if (tempC.equals("x-gbk")) {
            return "GBK";
        } else if (tempC.indexOf("big5") > 0) {
            return "Big5";
        }
        // Unmatched names come back untrimmed and in their original case.
        return orgset;
    }

    /**
     * 通过指定的字符串拆开全为字符串数组
     * 
     * @param in
     * @param dism
     * @return
     */
    public static String[] split(String in, String dism) {
        // Splits on a literal delimiter string, not a regex, and keeps empty fields: ("a;;b", ";")
        // gives {"a", "", "b"} and ("a;", ";") gives {"a", ""}. Null or empty input gives {""}; a
        // null or empty delimiter gives {in}.
        String[] o = { "" };
        if (in == null) {
            return o;
        }
        if (in.equals("")) {
            return o;
        }
        if (dism == null) {
            o[0] = in;
            return o;
        }
        if (dism.equals("")) {
            o[0] = in;
            return o;
        }

        // Pieces are pushed in order and popped from the top, so writing each pop to position size
        // - i - 1 restores the original order.
        Stack stk = new Stack();
        int i_len = dism.length();
        int i_1 = 0;
        String str_1 = "";
        String temp_str = in;
        while (true) {
            i_1 = temp_str.indexOf(dism);
            if (i_1 == -1) {
                break;
            }
            str_1 = temp_str.substring(0, i_1);
            temp_str = temp_str.substring(i_1 + i_len);
            stk.push(str_1);
        }
        stk.push(temp_str);

        int size = stk.size();
        String[] out = new String[size];

        for (int i = 0; i < size; i++) {
            out[size - i - 1] = stk.pop().toString();
        }

        return out;
    }

    /**
     * 通过指定的字符串拆开全为字符串数组
     * 
     * @param in
     * @param dism
     * @return
     */
    public static Vector splitV(String in, String dism) {
        // Same splitting as split, but into a Vector. Null or empty input gives an empty Vector
        // here, whereas split returns {""}.
        Vector v = new Vector();
        if (in == null) {
            return v;
        }
        if (in.equals("")) {
            return v;
        }
        if (dism == null) {
            v.add(in);
            return v;
        }
        if (dism.equals("")) {
            v.add(in);
            return v;
        }

        int i_len = dism.length();
        int i_1 = 0;
        String str_1 = "";
        String temp_str = in;
        while (true) {
            i_1 = temp_str.indexOf(dism);
            if (i_1 == -1) {
                break;
            }
            str_1 = temp_str.substring(0, i_1);
            temp_str = temp_str.substring(i_1 + i_len);
            v.add(str_1);
        }
        v.add(temp_str);

        return v;
    }

    /**
     * 把字符串中的回车转化为字符串
     * 
     * @param in
     * @return
     */
    public static String replaceReturn2Space(String in) {
        String instr = "";
        instr = in;
        // CRLF is replaced first so a Windows line end becomes one space, not two; lone LF and CR
        // follow. A null input stays null, as replace returns it unchanged.
        instr = replace(instr, "\r\n", " ");
        instr = replace(instr, "\n", " ");
        instr = replace(instr, "\r", " ");
        return instr;

    }

    public static String replaceNonbreakingSpace(String in) {
        if (in == null) {
            return in;
        }
        return in.replace((char) 160, ' ');// 160ansi不间断空白
    }

    public static String completeHtml(String str) {
        return "<html><body>" + str + "</body></html>";
    }

    public static String htmlspecialchars_r(String str) {
        // Reverses the escapes made by htmlspecialchars and turns &nbsp; into a plain space.
        // Numeric entities such as &#39; are left alone.
        String instr = "";
        instr = str;
        instr = replace(instr, "&amp;", "&");
        instr = replace(instr, "&quot;", "\"");
        instr = replace(instr, "&lt;", "<");
        instr = replace(instr, "&gt;", ">");
        instr = replace(instr, "&apos;", "'");
        instr = replace(instr, "&nbsp;", " ");
        return instr;
    }

    /**
     * Escapes in 1024-character chunks with htmlspecialchars. Every replacement there works on a
     * single character (&, ", <, >, ', CR, LF, space), so chunking cannot cut a pattern and the
     * joined result equals a single call. Any exception gives null.
     */
    public static String htmlspecialchars_big(String in, boolean nl2br, boolean space2nbsp, boolean bIE) {
        if (in == null) {
            return null;
        }

        new ByteBuffer();

        StringBuffer sbContent = new StringBuffer(in);

        String str = "";
        StringBuffer sbReturn = new StringBuffer();

        int iLen = sbContent.length();

        int i = 0;

        try {
            String newstr = "";
            for (i = 0; i < iLen;) {
                int iLeft = iLen - i;

                int iCurSize = Math.min(iLeft, 1024);
                int iEnd = i + iCurSize;
                str = sbContent.substring(i, iEnd);
                i += iCurSize;
                newstr = htmlspecialchars(str, nl2br, space2nbsp, bIE);
                sbReturn.append(newstr);
            }
        } catch (Exception e) {
            return null;
        }
        return sbReturn.toString();
    }

    public static String htmlspecialchars(String in, boolean nl2br, boolean space2nbsp) {
        return htmlspecialchars(in, nl2br, space2nbsp, false);
    }

    /**
     * Escaping order matters: '&' goes first, otherwise the '&' of entities added later would be
     * escaped again and "<" would end up as "&amp;lt;".
     */
    public static String htmlspecialchars(String in, boolean nl2br, boolean space2nbsp, boolean bIE) {
        if (in == null) {
            in = "";
            return in;
        }
        String instr = "";
        instr = in;
        instr = replace(instr, "&", "&amp;");
        instr = replace(instr, "\"", "&quot;");
        instr = replace(instr, "<", "&lt;");
        instr = replace(instr, ">", "&gt;");
        // bIE selects the numeric &#39; for apostrophes instead of the named &apos;.
        if (bIE) {
            instr = replace(instr, "'", "&#39;");
        } else {
            instr = replace(instr, "'", "&apos;");
        }
        if (nl2br == true) {
            // CR is deleted before LF becomes <br/>, so CRLF yields one <br/> and a lone CR
            // disappears.
            instr = replace(instr, "\r", "");
            instr = replace(instr, "\n", "<br/>");
        }
        if (space2nbsp == true) {
            // Spaces are converted last. The entities added before contain no spaces, so nothing
            // is converted twice.
            instr = replace(instr, " ", "&nbsp;");
        }
        return instr;
    }

    /**
     * Escapes only double quotes and angle brackets. '&' and apostrophes pass through, so "a&b" is
     * returned unchanged.
     */
    public static String htmlspecialchars_user(String in) {
        if (in == null) {
            in = "";
            return in;
        }
        String instr = "";
        instr = in;
        instr = replace(instr, "\"", "&quot;");
        instr = replace(instr, "<", "&lt;");
        instr = replace(instr, ">", "&gt;");
        return instr;
    }

    /**
     * Does no HTML escaping apart from apostrophes. It only turns line ends into <br/> and,
     * optionally, spaces into &nbsp;, so any markup in the input stays markup.
     */
    public static String nl2br(String in, boolean nl2br, boolean space2nbsp, boolean bIE) {
        if (in == null) {
            in = "";
            return in;
        }
        String instr = "";
        instr = in;
        if (bIE) {
            instr = replace(instr, "'", "&#39;");
        } else {
            instr = replace(instr, "'", "&apos;");
        }
        if (nl2br == true) {
            // CRLF is replaced before lone LF so each line end yields one <br/>; a lone CR is
            // kept.
            instr = replace(instr, "\r\n", "<br/>");
            instr = replace(instr, "\n", "<br/>");
        }
        if (space2nbsp == true) {
            instr = replace(instr, " ", "&nbsp;");
        }
        return instr;
    }

    /**
     * Like htmlspecialchars, but apostrophes are not escaped. Line ends are handled as CRLF then
     * LF, so a lone CR survives.
     */
    public static String htmlspecialchars_notapos(String in, boolean nl2br, boolean space2nbsp) {
        if (in == null) {
            in = "";
            return in;
        }
        String instr = "";
        instr = in;
        instr = replace(instr, "&", "&amp;");
        instr = replace(instr, "\"", "&quot;");
        instr = replace(instr, "<", "&lt;");
        instr = replace(instr, ">", "&gt;");
        if (nl2br == true) {
            instr = replace(instr, "\r\n", "<br/>");
            instr = replace(instr, "\n", "<br/>");
        }
        if (space2nbsp == true) {
            instr = replace(instr, " ", "&nbsp;");
        }
        return instr;
    }

    /**
     * Escapes text for a single-quoted JavaScript string literal; double quotes are not touched.
     */
    public static String javascriptspecialchars(String in) {
        if (in == null) {
            in = "";
            return in;
        }
        String instr = "";
        instr = in;
        // Backslashes are doubled first so the backslashes added below are not doubled again.
        // "it's" becomes it\'s, and a\b becomes a\\b.
        instr = replace(instr, "\\", "\\\\");
        instr = replace(instr, "\r", "\\r");
        instr = replace(instr, "\n", "\\n");
        instr = replace(instr, "'", "\\'");
        return instr;
    }

    /**
     * Always uses &apos; for apostrophes, with the same CRLF-then-LF line-end handling as
     * htmlspecialchars_notapos.
     */
    public static String htmlspecialchars_equot(String in, boolean nl2br, boolean space2nbsp) {
        if (in == null) {
            in = "";
            return in;
        }
        String instr = "";
        instr = in;
        instr = replace(instr, "&", "&amp;");
        instr = replace(instr, "\"", "&quot;");
        instr = replace(instr, "<", "&lt;");
        instr = replace(instr, ">", "&gt;");
        instr = replace(instr, "'", "&apos;");
        if (nl2br == true) {
            instr = replace(instr, "\r\n", "<br/>");
            instr = replace(instr, "\n", "<br/>");
        }
        if (space2nbsp == true) {
            instr = replace(instr, " ", "&nbsp;");
        }
        return instr;
    }

    /**
     * Replaces / \ # , ; and . with '_'. "a/b.txt" becomes "a_b_txt", so the extension dot goes
     * too.
     */
    public static String filespecialchars(String in) {
        if (in == null) {
            in = "";
            return in;
        }
        String instr = "";
        instr = in;

        instr = replace(instr, "/", "_");
        instr = replace(instr, "\\", "_");
        instr = replace(instr, "#", "_");
        instr = replace(instr, ",", "_");
        instr = replace(instr, ";", "_");
        instr = replace(instr, ".", "_");

        return instr;
    }

    /**
     * 替换charbyte数组
     * 
     * @param bsOrg
     * @param bsFind
     * @param bsReplace
     * @return
     */
    public static byte[] replacebs(byte[] bsOrg, byte[] bsFind, byte[] bsReplace) {
        // Byte-level replace-all. A null bsOrg gives null. A null or empty bsFind, or a null
        // bsReplace, returns the same bsOrg array unchanged.
        if (bsOrg == null) {
            return null;
        }
        if ((bsFind == null) || (bsReplace == null)) {
            return bsOrg;
        }

        if (bsFind.length == 0) {
            return bsOrg;
        }

        int iMatchLen = bsFind.length;

        int iMatchPos = 0;

        // bLoMatch is the next byte the match needs, and iMatchPos is how many bytes have already
        // matched.
        byte bLoMatch = bsFind[0];

        byte[] bsTest = bsOrg;

        int i = 0;
        while (i < bsTest.length) {
            if (bsTest[i] == bLoMatch) {
                iMatchPos++;
                if (iMatchPos == iMatchLen) {
                    // A complete match rebuilds the array as prefix, replacement, rest. Example:
                    // "xaby" with "ab" replaced by "W" completes at i = 2. iTemp = 2 + 1 - 2 = 1
                    // copies "x", then "W" follows, then iLeft = 4 - 2 - 1 = 1 byte "y", giving
                    // "xWy".
                    int newbytesize = bsTest.length + bsReplace.length - bsFind.length;

                    byte[] bsTemp;
                    if (newbytesize < 0) {
                        return bsTest;
                    } else {
                        bsTemp = new byte[newbytesize];
                    }

                    int iOrg = i;
                    int iLeft = bsTest.length - i - 1;
                    int iTemp = i + 1 - iMatchPos;
                    System.arraycopy(bsTest, 0, bsTemp, 0, iTemp);
                    // Scanning resumes right after the inserted replacement, so bytes of bsReplace
                    // are never matched again.
                    i = iTemp;
                    System.arraycopy(bsReplace, 0, bsTemp, i, bsReplace.length);
                    i += bsReplace.length;
                    System.arraycopy(bsTest, iOrg + 1, bsTemp, i, iLeft);

                    bsTest = bsTemp;
                    iMatchPos = 0;
                    bLoMatch = bsFind[0];
                    continue;
                } else if (iMatchPos > bsFind.length) {
                    iMatchPos = 0;
                    bLoMatch = bsFind[0];
                } else {
                    bLoMatch = bsFind[iMatchPos];
                }

                i++;

            } else {
                if (iMatchPos != 0) {
                    // On a mismatch part way through, scanning restarts one byte after where the
                    // partial match began, so overlapping starts are found. In "aab" with "ab",
                    // the second 'a' is retried.
                    i = i - iMatchPos + 1;
                    iMatchPos = 0;
                    bLoMatch = bsFind[0];
                } else {
                    i++;
                }
            }
        }

        return bsTest;
    }

    /**
     * 字符串替换
     * 
     * @param str
     * @param org
     * @param value
     * @return
     */
    public static String replace(String str, String org, String value) {
        // Literal replace-all of org by value. A null str or org returns str unchanged; a null
        // value deletes each occurrence.
        if (str == null) {
            return str;
        }
        if (org == null) {
            return str;
        }
        if (value == null) {
            value = "";
        }

        int i_len = org.length();
        int i_1 = 0;
        String str_1 = "";
        String str_2 = "";
        String temp_str = str;

        int i = 0;
        int len = value.length();
        while (true) {
            i_1 = temp_str.indexOf(org, i);
            if (i_1 == -1) {
                break;
            }
            str_1 = temp_str.substring(0, i_1);
            str_2 = temp_str.substring(i_1 + i_len);
            temp_str = str_1 + value + str_2;
            // The next search starts after the inserted value, so a value containing org does not
            // loop: replace("a", "a", "aa") gives "aa". Each hit rebuilds the whole string, so the
            // cost grows with hits times length.
            i = i_1 + len;
        }
        return temp_str;
    }

    /**
     * URL字符转换
     * 
     * @param url
     * @return
     */
    public static String decodeURL(String url) {
        // Percent-encodes characters that take more than one byte in GBK and keeps every other
        // character as is, spaces and '%' included. A character with GBK bytes 0xB0 0xA1 becomes
        // "%b0%a1". A character GBK cannot encode maps to a single '?' byte, so it too is kept as
        // is.
        int len = url.length();
        String temp_str = "";
        String temp_url = "";
        String str_1 = "";
        byte[] bs = null;
        for (int i = 0; i < len; i++) {
            temp_str = url.substring(i, i + 1);
            try {
                bs = temp_str.getBytes("gbk");
            } catch (Exception e) {
                bs = new byte[1];
            }

            if (bs.length == 1) {
                temp_url = temp_url + temp_str;
            } else {
                // toHexString of a negative byte gives "ffffffb0", so only the last two digits are
                // kept. GBK second bytes are at least 0x40, so positive ones also yield two hex
                // digits.
                str_1 = Integer.toHexString(bs[0]);
                str_1 = str_1.substring(str_1.length() - 2, str_1.length());
                temp_url = temp_url + "%" + str_1;

                str_1 = Integer.toHexString(bs[1]);
                str_1 = str_1.substring(str_1.length() - 2, str_1.length());
                temp_url = temp_url + "%" + str_1;
            }
        }
        return temp_url;
    }

    /**
     * 取得字符串最后单词
     * 
     * @param str
     * @return
     */
    public static String getLastWord(String str) {
        // Splits on whitespace and keeps the last token. Empty or blank input gives "".
        if (str == null) {
            return "";
        }
        str = str.trim();
        StringTokenizer stk = new StringTokenizer(str);
        String temp_str = "";
        while (stk.hasMoreTokens()) {
            temp_str = stk.nextToken();
        }
        return temp_str;
    }

    public static void downVector(Vector v, int index) {
        // Moves the element one place later. The last index is a no-op, and a negative index
        // reaches elementAt and throws.
        if (index < v.size() - 1) {
            if (v.size() != 0) {
                Object obj = v.elementAt(index);
                v.removeElementAt(index);

                v.insertElementAt(obj, index + 1);
            }
        }
    }

    public static void upVector(Vector v, int index) {
        // Moves the element one place earlier. Index 0, or an index past the end, is a no-op.
        if (index <= v.size() - 1 && index >= 1) {
            if (v.size() != 0) {
                Object obj = v.elementAt(index);
                v.removeElementAt(index);

                v.insertElementAt(obj, index - 1);
            }
        }
    }

    /**
     * 
     * @param str
     * @param bhref
     * @return
     */
    public static String formatTextPlain(String str, boolean bhref) {
        // The text is escaped (line ends to <br/>, spaces to &nbsp;) before any links are added,
        // so the anchors' own markup is not escaped.
        str = htmlspecialchars(str, true, true);
        if (bhref) {
            try {
                RE uri = new RE("(http\\:\\/\\/)((\\S)*)(\\s|\\r|\\n|\\t)", RE.REG_ICASE);
                str = uri.substituteAll(str, "<a href=\"http://$2\">$1$2</a>$4");

                // The mail pattern matches a local part after ':' or whitespace, then '@', a
                // non-whitespace domain, and a trailing ':' or whitespace. It is rebuilt as a
                // mailto link, keeping the delimiters $1 and $7. A regex failure is swallowed and
                // the escaped text is still wrapped.
                RE mail = new RE("(\\:|\\r|\\n|\\t|\\s)(([^\\:\\r\\n\\t\\s])+)(@)((\\S)+)(\\:|\\r|\\n|\\t|\\s)", RE.REG_ICASE);
                str = mail.substituteAll(str, "$1<a href=\"mailto:$2$4$5\">$2$4$5</a>$7");

            } catch (Exception e) {
            }

        }
        str = "<html><body>" + str + "</body></html>";
        return str;
    }

    /**
     * 取得文件扩展名
     * 
     * @param filename
     * @return
     */
    public static String getFileExt(String filename) {
        if (filename == null) {
            return "";
        }
        // Returns the part after the last '.', lower-cased: "a.TAR.GZ" gives "gz", and no dot
        // gives "".
        int iExt = filename.lastIndexOf(".");
        if (iExt == -1) {
            return "";
        }
        String sExt = filename.substring(iExt + 1);
        sExt = sExt.toLowerCase();
        return sExt;
    }

    public static String formatReturnContent(String str) {
        // Quote-prefixes a reply: each CRLF gains a '>' after it, and two quoted blank lines go in
        // front, so "a\r\nb" becomes "\r\n>\r\n>a\r\n>b". A bare LF is not quoted.
        str = replace(str, "\r\n", "\r\n>");
        str = "\r\n>\r\n>" + str;
        return str;
    }

    /**
     * 用缓冲区读流,把原文件中的内容复制到目的文件中
     * 
     * @param fis
     * @param fos
     */
    public static void copyFile(InputStream fis, OutputStream fos) {
        // Neither stream is closed here; the caller owns both. An I/O error is printed and the
        // copy stops, leaving partial output.
        try {
            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            while ((i = fis.read(bsTemp)) != -1) {
                fos.write(bsTemp, 0, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用缓冲区读流,把原文件中的内容复制到目的文件中
     * 
     * @param source
     * @param target
     */
    public static void copyFile(String source, String target) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            // The target is created or truncated. The streams are closed in separate try blocks
            // below, so a failed close of one still closes the other.
            fis = new FileInputStream(source);
            fos = new FileOutputStream(target);

            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            while ((i = fis.read(bsTemp)) != -1) {
                fos.write(bsTemp, 0, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fos != null) {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 遍历根目录下的所有文件和文件夹，并且进行拷贝
     * 
     * @param sourceDir
     *            String 根目录路径
     * @param targetDir
     *            String 要拷贝到的目标目录路径，不要包含根目录名称
     */
    public static void copyDirectory(String sourceDir, String targetDir) {
        // 目的源
        File targetFile = new File(targetDir);
        // The target tree is created even when the source cannot be listed. Each file is copied
        // with copyFile(File, File) and each subdirectory by recursion, with names joined by
        // SysConts.FILE_SEPARATOR.
        if (!targetFile.exists()) {
            targetFile.mkdirs();
        }
        // 获取所有文件和文件夹
        File[] file = new File(sourceDir).listFiles();

        if (file == null || file.length < 1) {
            return;
        }
        for (int i = 0; i < file.length; i++) {
            if (file[i].isFile()) {
                // 如果是文件就拷贝到新的路径下
                targetFile = new File(targetDir + SysConts.FILE_SEPARATOR + file[i].getName());
                Util.copyFile(file[i], targetFile);
            }
            if (file[i].isDirectory()) {
                // 如果是文件夹就调用自身将所有文件拷贝到新的路径下
                Util.copyDirectory(sourceDir + SysConts.FILE_SEPARATOR + file[i].getName(), targetDir + SysConts.FILE_SEPARATOR
                        + file[i].getName());
            }
        }
    }

    /**
     * @param source
     * @param target
     *            从头开始读,把内容用缓冲区流的方式复制到指定文件中
     * @param iBeginIndex
     */
    public static void copyFile(String source, String target, long iBeginIndex) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(target);
            // skip's return value is not checked. Skipping past the end of a file leaves nothing
            // to read, which gives an empty target.
            fis.skip(iBeginIndex);
            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            while ((i = fis.read(bsTemp)) != -1) {
                fos.write(bsTemp, 0, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fos != null) {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param source
     * @param target
     *            从文件的指定位置开始读,把内容复制到指定文件中,遭遇结束符或大小到了就停止
     * @param lBeginIndex
     * @param lSize
     */
    public static void copyFile(String source, String target, long lBeginIndex, long lSize) {
        // Copies at most lSize bytes, starting at lBeginIndex. A zero or negative lSize returns
        // without creating the target.
        if (lSize <= 0) {
            return;
        }

        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(target);
            fis.skip(lBeginIndex);
            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            long lCurSize = 0;
            int iWriteSize = 0;
            while ((i = fis.read(bsTemp)) != -1) {
                iWriteSize = i;
                if (lSize > 0) {
                    // When lSize is an exact multiple of the buffer size, such as 4096, no chunk
                    // is cut, and this check ends the loop on the next read.
                    if (lCurSize >= lSize) {
                        break;
                    }
                    // The last chunk is cut to what is left. Example with lSize 5000: two full
                    // 2048-byte writes reach 4096, the third read is cut to 904 bytes, and the
                    // loop ends because fewer bytes were written than read.
                    if (lCurSize + iWriteSize > lSize) {
                        iWriteSize = (int) (lSize - lCurSize);
                    }
                }
                fos.write(bsTemp, 0, iWriteSize);
                lCurSize += iWriteSize;

                // finish
                if (iWriteSize != i) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fos != null) {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param source
     * @param fos
     *            拷贝指定数量的字节到指定文件中
     * @param iBeginIndex
     */
    public static void copyFile(String source, RandomAccessFile fos, long iBeginIndex) {
        // Writes at the current file pointer of fos, which is left open.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(source);
            fis.skip(iBeginIndex);
            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            while ((i = fis.read(bsTemp)) != -1) {
                fos.write(bsTemp, 0, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param source
     * @param fos
     *            拷贝指定数量的字节到指定文件中
     * @param lBeginIndex
     * @param lSize
     */
    public static void copyFile(String source, RandomAccessFile fos, long lBeginIndex, long lSize) {
        // Same capped copy as copyFile(String, String, long, long), but into an open
        // RandomAccessFile at its current pointer. fos is not closed.
        if (lSize <= 0) {
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(source);
            fis.skip(lBeginIndex);
            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            long lCurSize = 0;
            int iWriteSize = 0;
            while ((i = fis.read(bsTemp)) != -1) {
                iWriteSize = i;
                if (lSize > 0) {
                    if (lCurSize >= lSize) {
                        break;
                    }
                    if (lCurSize + iWriteSize > lSize) {
                        iWriteSize = (int) (lSize - lCurSize);
                    }
                }
                fos.write(bsTemp, 0, iWriteSize);
                lCurSize += iWriteSize;

                // 读完
                if (iWriteSize != i) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param source
     * @param fos
     *            拷贝指定数量的字节到指定文件中
     * @param iBeginIndex
     */
    public static void copyFile(RandomAccessFile source, RandomAccessFile fos, long iBeginIndex) {
        // Both files stay open. source is first moved to iBeginIndex, and both pointers end after
        // the copied bytes.
        try {
            source.seek(iBeginIndex);
            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            while ((i = source.read(bsTemp)) != -1) {
                fos.write(bsTemp, 0, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void setFileBytes(RandomAccessFile f, long pos, byte[] bs, int iOff, int iLen) throws IOException {
        // seek followed by write leaves the pointer just after the written bytes. The single-byte
        // setter and getter below position the same way.
        f.seek(pos);
        f.write(bs, iOff, iLen);
    }

    public static void setFileByte(RandomAccessFile f, long pos, byte b) throws IOException {
        f.seek(pos);
        f.writeByte(b);
    }

    public static byte getFileByte(RandomAccessFile f, long pos) throws IOException {
        f.seek(pos);
        return f.readByte();
    }

    /**
     * 从被复制文件的指定位置复制指定长度到目标文件中
     * 
     * @param rafTarget
     * @param fos
     * @param lBeginIndex
     * @param lLen
     * @throws IOException
     */
    public static void catFile(RandomAccessFile rafTarget, RandomAccessFile fos, long lBeginIndex, long lLen) throws IOException {
        // Copies lLen bytes of fos, starting at lBeginIndex, to rafTarget at its current pointer,
        // then leaves fos at lBeginIndex + lLen. Here fos is the source.
        if (lLen < 0) {
            return;
        }

        boolean bEnd = false;

        byte[] bsOrg = new byte[m_buf_size];

        int iRead = 0;

        fos.seek(lBeginIndex);
        long lSubLen = lLen;

        while ((iRead = fos.read(bsOrg)) > 0) {

            byte[] bsOrgTemp = null;

            long lCur = fos.getFilePointer();

            long lPer = lCur;

            int iOrgRead = iRead;

            // Example with lLen 3000: the first read of 2048 bytes is written whole and leaves
            // 952. On the second read, 952 - 2048 < 0, so only 952 bytes are written and the loop
            // ends. With lLen 0, the first chunk is cut to nothing.
            if (lSubLen - iRead < 0) {
                iRead = (int) lSubLen;
                bEnd = true;
            }

            // write(byte[]) writes the whole array, so a partial chunk is first copied into an
            // array of exactly iRead bytes.
            if (iRead < m_buf_size) {
                bsOrgTemp = new byte[iRead];
                System.arraycopy(bsOrg, 0, bsOrgTemp, 0, iRead);
            } else {
                bsOrgTemp = bsOrg;
            }

            rafTarget.write(bsOrgTemp);
            lSubLen -= iRead;

            if (bEnd) {
                break;
            }
        }
        // fos is placed after the requested range even when the file ended sooner.
        fos.seek(lBeginIndex + lLen);
    }

    /**
     * @param rafTarget
     * @param fsrc
     *            把指定文件加到目标文件的末尾
     */
    public static void catFile(RandomAccessFile rafTarget, File fsrc) {
        // Appends the whole of fsrc at rafTarget's current pointer; rafTarget is left open.
        try {
            FileInputStream fis = new FileInputStream(fsrc);
            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            while ((i = fis.read(bsTemp)) != -1) {
                rafTarget.write(bsTemp, 0, i);
            }

            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void catFile(RandomAccessFile rafTarget, File fsrc, long lOffset) {
        try {
            FileInputStream fis = new FileInputStream(fsrc);
            // Only positive offsets are skipped; zero or a negative offset starts at the first
            // byte.
            if (lOffset > 0) {
                fis.skip(lOffset);
            }
            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            while ((i = fis.read(bsTemp)) != -1) {
                rafTarget.write(bsTemp, 0, i);
            }

            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param rafTarget
     * @param fsrc
     *            把指定文件内容复制到目标文件中(按行复制)
     */
    public static void catFile_ByLine(RandomAccessFile rafTarget, File fsrc) {
        try {
            // Copies fsrc line by line, writing CR LF (bytes 13 and 10) after each line that
            // ReadLineInput.ReadLine returns. Reading stops when it returns null.
            RandomAccessFile fis = new RandomAccessFile(fsrc.getAbsolutePath(), "r");
            int i = 0;
            byte[] bsTemp = null;
            try {
                LongObj lReadBytes = new LongObj();
                ByteBuffer bb = new ByteBuffer();
                byte temp_bs[] = new byte[1024];
                while ((bsTemp = ReadLineInput.ReadLine(fis, false, lReadBytes, bb, temp_bs)) != null) {
                    rafTarget.write(bsTemp);
                    rafTarget.writeByte(13);
                    rafTarget.writeByte(10);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用缓冲区从指定位置开始读流,把内容到目的文件中
     * 
     * @param source
     * @param iOffset
     * @param target
     */
    public static void copyFile(File source, int iOffset, File target) {
        try {
            FileInputStream fis = new FileInputStream(source);
            // A zero or negative offset copies from the start.
            if (iOffset > 0) {
                fis.skip(iOffset);
            }
            FileOutputStream fos = new FileOutputStream(target);
            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            while ((i = fis.read(bsTemp)) != -1) {
                fos.write(bsTemp, 0, i);
            }

            fis.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用缓冲区读流,把原文件中的内容复制到目的文件中
     * 
     * @param source
     * @param target
     */
    public static void copyFile(File source, File target) {
        try {
            FileInputStream fis = new FileInputStream(source);
            FileOutputStream fos = new FileOutputStream(target);
            int i = 0;
            byte[] bsTemp = new byte[m_buf_size];// buffer
            while ((i = fis.read(bsTemp)) != -1) {
                fos.write(bsTemp, 0, i);
            }

            fis.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String conv(String str) {
        try {
            if (str == null) {
                return null;
            }
            // Packs gb2312 bytes into a String one byte per char: each byte becomes the ISO-8859-1
            // character of the same value, and convi reverses it. Characters gb2312 cannot encode
            // turn into '?'. Null input or any failure gives null.
            byte[] bs = str.getBytes("gb2312");
            return new String(bs, "iso-8859-1");
        } catch (Exception e) {

        }
        return null;
    }

    public static String convi(String str) {
        try {
            if (str == null) {
                return null;
            }
            // convi(conv(s)) gives s back for text that gb2312 can encode, since ISO-8859-1 maps
            // every byte 0..255 to exactly one character and back.
            byte[] bs = str.getBytes("iso-8859-1");
            return new String(bs, "gb2312");
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * osengian 0 reads big-endian through readInt; any other value assembles a little-endian int,
     * so bytes 01 02 03 04 give 0x04030201. Any error, end of file included, returns 0, the same
     * as a stored zero.
     */
    public static int ReadOSInt(RandomAccessFile raf, int osengian) {
        try {
            if (osengian == 0) {
                return raf.readInt();
            } else {
                int b1 = raf.readByte();
                // & 0xff stops sign extension: a byte 0x80 read as -128 would otherwise set all
                // the high bits.
                b1 &= 0xff;
                int b2 = raf.readByte();
                b2 &= 0xff;
                int b3 = raf.readByte();
                b3 &= 0xff;
                int b4 = raf.readByte();
                b4 &= 0xff;
                int iRet = 0;
                iRet = (b4 << 24) | ((b3 << 16) + (b2 << 8) + b1);
                return iRet;
            }
        } catch (Exception e) {
        }
        return 0;

    }

    public static void WriteOSInt(RandomAccessFile raf, int osengian, int iValue) {
        try {
            if (osengian == 0) {
                raf.writeInt(iValue);
            } else {
                int b = 0;
                // Little-endian order: the low byte is written first, so 0x04030201 goes out as 01
                // 02 03 04, which ReadOSInt with the same osengian reads back.
                b = iValue & 0xff;
                raf.writeByte(b);
                b = iValue >> 8 & 0xff;
                raf.writeByte(b);
                b = iValue >> 16 & 0xff;
                raf.writeByte(b);
                b = iValue >> 24 & 0xff;
                raf.writeByte(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static short ReadOSShort(RandomAccessFile raf, int osengian) {
        try {
            if (osengian == 0) {
                return raf.readShort();
            } else {
                int b1 = raf.readByte();
                b1 &= 0xff;
                int b2 = raf.readByte();
                b2 &= 0xff;
                int iRet = 0;
                iRet = ((b2 << 8) + b1);
                // The cast keeps the low 16 bits: bytes FF FF give 0xFFFF, which is (short) -1.
                return (short) iRet;
            }
        } catch (Exception e) {
        }
        return 0;

    }

    public static void WriteOSShort(RandomAccessFile raf, int osengian, short iValue) {
        try {
            if (osengian == 0) {
                raf.writeShort(iValue);
            } else {
                int b = 0;
                b = iValue & 0xff;
                raf.writeByte(b);
                b = iValue >> 8 & 0xff;
                raf.writeByte(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static long ReadOSLong(RandomAccessFile raf, int osengian) {
        try {
            if (osengian == 0) {
                return raf.readLong();
            } else {
                // Same scheme as ReadOSInt over eight bytes. Working in long lets b8 << 56 reach
                // the top byte, which an int shift could not.
                long b1 = raf.readByte();
                b1 &= 0xffL;
                long b2 = raf.readByte();
                b2 &= 0xffL;
                long b3 = raf.readByte();
                b3 &= 0xffL;
                long b4 = raf.readByte();
                b4 &= 0xffL;
                long b5 = raf.readByte();
                b5 &= 0xffL;
                long b6 = raf.readByte();
                b6 &= 0xffL;
                long b7 = raf.readByte();
                b7 &= 0xffL;
                long b8 = raf.readByte();
                b8 &= 0xffL;
                long iRet = 0;
                iRet = (b8 << 56) + (b7 << 48) + (b6 << 40) + (b5 << 32) + (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
                return iRet;
            }
        } catch (Exception e) {
        }
        return 0;

    }

    public static void WriteOSLong(RandomAccessFile raf, int osengian, long iValue) {

        try {
            if (osengian == 0) {
                raf.writeLong(iValue);
            } else {
                long b = 0;

                // Each shift is applied to the long value, so bits 32 to 63 are reached; bytes go
                // out low first.
                b = iValue & 0xff;
                raf.writeByte((int) b);
                b = iValue >> 8 & 0xff;
                raf.writeByte((int) b);
                b = iValue >> 16 & 0xff;
                raf.writeByte((int) b);
                b = iValue >> 24 & 0xff;
                raf.writeByte((int) b);
                b = iValue >> 32 & 0xff;
                raf.writeByte((int) b);
                b = iValue >> 40 & 0xff;
                raf.writeByte((int) b);
                b = iValue >> 48 & 0xff;
                raf.writeByte((int) b);
                b = iValue >> 56 & 0xff;
                raf.writeByte((int) b);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static int getInt4String(String iStr) {
        int i;
        try {
            // Null, blank-padded or non-numeric text gives 0. " 5" is rejected because parseInt
            // does not trim.
            i = Integer.parseInt(iStr);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    public static boolean getBool4String(String bStr) {
        if (bStr == null) {
            return false;
        }
        boolean b = false;
        String str = bStr.toLowerCase();
        // Accepts "true" or "on" (the value an HTML checkbox submits by default) in any case.
        // Anything else, "yes" and "1" included, is false.
        if (str.equals("true") || str.equals("on")) {
            b = true;
        }
        return b;
    }

    public static long getLong4String(String lStr) {
        long i;
        try {
            i = Long.parseLong(lStr);
        } catch (Exception e) {
            i = 0;
        }
        return i;
    }

    public static float getFloat4String(String fStr) {
        float f;
        try {
            // Falls back to 0. Unlike the int and long parsers, Float.parseFloat ignores
            // surrounding whitespace, so " 1.5" parses.
            f = Float.parseFloat(fStr);
        } catch (Exception e) {
            f = 0;
        }
        return f;
    }

    public static String getStr4Bool(boolean b) {
        if (b == true) {
            return "TRUE";
        } else {
            return "FALSE";
        }
    }

    public static String getStr4Bool_lc(boolean b) {
        if (b == true) {
            return "true";
        } else {
            return "false";
        }
    }

    public static String getfixedString(String str, int iLen) {
        if (str == null) {
            return str;
        }
        int i = str.length();
        if (iLen <= i) {
            // Truncates to at most iLen characters: ("abcdef", 3) gives "abc". A shorter string is
            // returned whole.
            return str.substring(0, iLen);
        }
        return str;
    }

    public static String getFirstString(ArrayList al) {
        // An empty list gives "". The first element must be a String, or the cast throws.
        int iSize = al.size();

        String strTemp = "";
        if (iSize == 0) {
            strTemp = "";
        } else {
            strTemp = (String) al.get(0);
        }
        return strTemp;
    }

    public static String getDateFromLong_str(long l) {
        // 0 means no date and gives "". Other values use Date.toLocaleString in the default locale
        // and time zone.
        if (l == 0) {
            return "";
        }
        try {
            Date d = new Date(l);
            return d.toLocaleString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * 把long型changdu转化为Date
     * 
     * @param l
     * @return
     */
    public static Date getDateFromLong(long l) {

        // 0 means no date and gives null.
        if (l == 0) {
            return null;
        }
        try {
            return new Date(l);
        } catch (Exception e) {
        }
        return null;
    }

    public static Date getDateFromString(String strDate) {
        Date tempDate = null;
        // Tries patterns from longest to shortest until one parses; kk is the 1-24 hour field.
        // parse with a ParsePosition returns null instead of throwing and accepts a prefix, so
        // text after a matching date is ignored.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        ParsePosition pp = new ParsePosition(0);
        tempDate = sd.parse(strDate, pp);

        if (tempDate == null) {
            sd.applyPattern("yyyy-MM-dd kk:mm");
            // The index is reset before each retry so every pattern starts at the first character.
            pp.setIndex(0);
            tempDate = sd.parse(strDate, pp);
            if (tempDate == null) {
                sd.applyPattern("yyyy-MM-dd");
                pp.setIndex(0);
                tempDate = sd.parse(strDate, pp);
            }
            if (tempDate == null) {
                sd.applyPattern("yyyyMMdd");
                pp.setIndex(0);
                tempDate = sd.parse(strDate, pp);
            }
        }
        return tempDate;
    }

    public static int getIntFromDate_db(Date d) {
        int iYear = d.getYear() + 1900;
        int iMonth = d.getMonth() + 1;
        int iDate = d.getDate();

        // Gives year * 10000 + month * 100 + day as one int, built by concatenating the padded
        // fields and parsing the result.
        String strTime = iYear + formatDateNum(iMonth + "") + formatDateNum(iDate + "");

        int iTime = getInt4String(strTime);

        return iTime;
    }

    public static String readToString(File file, String encoding) {
        Long filelength = new Long(file.length());
        // The array is sized from file.length(). A missing file has length 0, so after the printed
        // stack trace the result is "". An unsupported encoding gives null.
        byte[] filecontent = new byte[filelength.intValue()];
        try {
            FileInputStream in = new FileInputStream(file);
            in.read(filecontent);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            return new String(filecontent, encoding);
        } catch (UnsupportedEncodingException e) {
            System.err.println("does not support " + encoding);
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] rReadLine(RandomAccessFile raf) throws IOException {
        // Reads backwards from the current pointer and returns the bytes between the previous CR
        // LF and the current position, in file order. Example: in "ab\r\ncd" with the pointer on
        // 'd', the bytes d, c and LF are gathered and the CR stops the scan. The LF is dropped and
        // the rest reversed to "cd". No CR LF within 128 bytes or before the file start gives
        // null.
        byte[] buf = new byte[1];
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(128);

        int i_token = 1;
        int i_total = 0;

        long l = raf.getFilePointer();
        int i = raf.read(buf);

        while (i > 0) {
            // i_token 1 means the byte read just before, which lies later in the file, was LF, or
            // that nothing has been read yet. A CR therefore stops the scan only as the start of a
            // CR LF pair, or as the very first byte, which yields an empty line.
            if (buf[0] == 13 && i_token == 1) {
                i_token = 2;
                break;
            } else if (buf[0] == 10) {
                i_token = 1;
            } else {
                i_token = 0;
            }

            bb.put(buf[0]);

            i_total++;
            // 128 bytes fill the buffer allocated above, so the scan stops there instead of
            // overflowing it.
            if (i_total >= 128) {
                break;
            }
            l--;
            if (l < 0) {
                break;
            }
            raf.seek(l);
            i = raf.read(buf);
        }

        if (i_token == 2) {
            // position - 1 drops the last byte gathered, the LF of the CR LF pair. Math.max keeps
            // the size at 0 when the first byte was the CR.
            byte[] bs_ret = new byte[Math.max(bb.position() - 1, 0)];
            bb.rewind();
            bb.get(bs_ret);
            byte[] bs = new byte[bs_ret.length];
            int k = 0;
            for (int j = bs_ret.length - 1; j >= 0; j--) {
                bs[k] = bs_ret[j];
                k++;
            }
            return bs;
        } else {
            return null;
        }
    }

    /**
     * 读取流中所有数据
     * 
     * @return
     */
    public static byte[] readAll(InputStream in) throws IOException {
        // Reads until read returns 0 or -1 and returns the gathered bytes from
        // ByteBuffer.getBuffer. Read errors are swallowed, so the result may be partial. The
        // stream is not closed.
        ByteBuffer sbReturn = new ByteBuffer();

        byte[] bs = new byte[1024];
        sbReturn.clear();

        int n = 0;

        try {
            while ((n = in.read(bs)) > 0) {
                sbReturn.append(bs, 0, n);
            }
        } catch (Exception e) {
        }

        byte[] bsRet = null;
        bsRet = sbReturn.getBuffer();

        return bsRet;
    }

    /**
     * 从流中读取一行
     */
    public static byte[] readLine(InputStream in) throws IOException {
        // Reads one byte at a time into buffers borrowed from the two pools. A line ends at an LF
        // that follows a CR; an LF after any other byte is kept as data. At most 8192 bytes are
        // taken per call.
        byte[] buf = (byte[]) ByteArray1PoolManager.SINGLETON.getObject();
        int i = 0;
        java.nio.ByteBuffer bb = (java.nio.ByteBuffer) NioByteBufferPoolManager.SINGLETON.getObject();

        int i_token = 1;
        int i_total = 0;

        i = in.read(buf);
        while (i > 0) {
            // i_token 1 means the previous byte was CR, or that nothing has been read yet.
            if (buf[0] == 10 && i_token == 1) {
                i_token = 2;
                break;
            } else if (buf[0] == 13) {
                i_token = 1;
            } else {
                i_token = 0;
            }

            bb.put(buf[0]);

            i_total++;
            if (i_total >= 8192) {
                break;
            }

            i = in.read(buf);
        }

        if (i_token == 2) {
            int iPos = bb.position();
            // iPos 0 means the very first byte was an LF, which gives null.
            if (iPos == 0) {
                return null;
            }
            // The CR before the LF was stored last, so iPos - 1 drops it. "ab\r\n" gives "ab", and
            // a blank "\r\n" line gives an empty array.
            byte[] bs_ret = new byte[iPos - 1];
            bb.rewind();
            bb.get(bs_ret);

            ByteArray1PoolManager.SINGLETON.returnObject(buf);
            NioByteBufferPoolManager.SINGLETON.returnObject(bb);
            return bs_ret;
        } else {
            // At end of stream or at the 8192 cap, all gathered bytes are returned, except that a
            // lone CR or LF yields null.
            int iPos = bb.position();
            if (iPos == 0) {
                return null;
            }
            byte[] bs_ret = new byte[iPos];
            bb.rewind();
            bb.get(bs_ret);
            if (bs_ret == null) {
                return null;
            }

            ByteArray1PoolManager.SINGLETON.returnObject(buf);
            NioByteBufferPoolManager.SINGLETON.returnObject(bb);
            if (bs_ret.length == 1) {
                if (bs_ret[0] == 13 || bs_ret[0] == 10) {
                    return null;
                }
            }
            return bs_ret;
        }
    }

    /**
     * 从流中读取一行
     * 
     * @return null:流读完了 length=0：空行
     */
    public static byte[] Slow_readNewLine(InputStream in) throws IOException {
        // A line ends at LF, and every CR is dropped wherever it occurs; a line is capped at 4096
        // consumed bytes. Returns null only at end of stream with nothing read, and an empty array
        // for an empty line.
        byte[] buf = (byte[]) ByteArray1PoolManager.SINGLETON.getObject();
        int i = 0;
        int iTotal = 0;
        java.nio.ByteBuffer bb = (java.nio.ByteBuffer) NioByteBufferPoolManager.SINGLETON.getObject();

        int i_token = 1;

        i = in.read(buf);
        while (i > 0) {

            if (buf[0] == 10) {
                break;
            } else if (buf[0] == 13) {
            } else {
                bb.put(buf[0]);
            }

            // iTotal counts consumed bytes, CRs included, so "\r\n" returns an empty array rather
            // than null.
            iTotal += i;
            if (iTotal >= 4096) {
                break;
            }
            i = in.read(buf);
        }

        if (iTotal > 0) {
            byte[] bs_ret = new byte[bb.position()];
            bb.rewind();
            bb.get(bs_ret);
            ByteArray1PoolManager.SINGLETON.returnObject(buf);
            NioByteBufferPoolManager.SINGLETON.returnObject(bb);
            return bs_ret;
        } else {
            // Nothing was consumed. A negative read means end of stream; an LF as the first byte
            // also lands here, with i positive, and gives an empty line.
            if (i < 0) {
                ByteArray1PoolManager.SINGLETON.returnObject(buf);
                NioByteBufferPoolManager.SINGLETON.returnObject(bb);
                return null;
            } else {
                ByteArray1PoolManager.SINGLETON.returnObject(buf);
                NioByteBufferPoolManager.SINGLETON.returnObject(bb);
                return new byte[] {};
            }
        }
    }

    public static ArrayList getAllIPAddresses() {
        ArrayList al = new ArrayList();

        try {
            // Returns "all" followed by every IPv4 address of every interface, loopback included.
            // If getNetworkInterfaces throws, the list stays empty.
            Enumeration enumInterfaces = NetworkInterface.getNetworkInterfaces();
            al.add("all");

            while (enumInterfaces.hasMoreElements()) {

                NetworkInterface netinter = (NetworkInterface) enumInterfaces.nextElement();

                for (Enumeration enumInetAddresses = netinter.getInetAddresses(); enumInetAddresses.hasMoreElements();) {

                    InetAddress addr = (InetAddress) enumInetAddresses.nextElement();
                    if (addr instanceof Inet4Address) {
                        String strIP = addr.getHostAddress();

                        al.add(strIP);
                    }
                }
            }

            return al;
        } catch (Exception e) {
        }
        return al;
    }

    public static String getString4Date(Date date) {
        if (date == null) {
            return "";
        }

        int iYear = 1900;
        int iMonth = 1;
        int iDate = 1;

        String strRet = "";

        iYear = date.getYear() + 1900;
        iMonth = date.getMonth() + 1;
        iDate = date.getDate();

        // Unpadded year-month-day: month 3, day 7 give year-3-7.
        strRet = String.valueOf(iYear) + "-" + String.valueOf(iMonth) + "-" + String.valueOf(iDate);

        return strRet;
    }

    public static String getString4DateM(Date date) {
        if (date == null) {
            return "";
        }

        int iYear = 1900;
        int iMonth = 1;
        int iDate = 1;

        String strRet = "";

        iYear = date.getYear() + 1900;
        iMonth = date.getMonth() + 1;
        iDate = date.getDate();

        // Same as getString4Date, but month and day are padded to two digits.
        strRet = String.valueOf(iYear) + "-" + formatDateNum(String.valueOf(iMonth)) + "-" + formatDateNum(String.valueOf(iDate));

        return strRet;
    }

    /**
     * 取得从今天起指定天数后的日期
     * 
     * @param days
     * @return
     */
    public static String getOrderDate(int days) {
        Calendar calendar = Calendar.getInstance();// 根据绝对时间获取对应实例
        // Calendar.add rolls over month and year ends, and negative days go back in time. The
        // result is unpadded.
        calendar.add(Calendar.DATE, days);

        int iYear = calendar.get(Calendar.YEAR);
        int iMonth = calendar.get(Calendar.MONTH) + 1;
        int iDate = calendar.get(Calendar.DATE);

        String strRet = "";

        strRet = String.valueOf(iYear) + "-" + String.valueOf(iMonth) + "-" + String.valueOf(iDate);

        return strRet;
    }

    /**
     * 取得currentDate
     * 
     * @return
     */
    public static String getCurDate() {
        Date date = new Date();
        int iYear = 1900;
        int iMonth = 1;
        int iDate = 1;

        String strRet = "";

        iYear = date.getYear() + 1900;
        iMonth = date.getMonth() + 1;
        iDate = date.getDate();

        strRet = String.valueOf(iYear) + "-" + String.valueOf(iMonth) + "-" + String.valueOf(iDate);

        return strRet;
    }

    public static String getCurDateTime() {
        Date date = new Date();
        int iYear = 1900;
        int iMonth = 1;
        int iDate = 1;

        String strRet = "";

        iYear = date.getYear() + 1900;
        iMonth = date.getMonth() + 1;
        iDate = date.getDate();

        int iHour = date.getHours();
        int iMinute = date.getMinutes();
        int iSecond = date.getSeconds();

        // Unpadded date and time of now: 9 hours, 5 minutes and 3 seconds print as 9:5:3.
        strRet = String.valueOf(iYear) + "-" + String.valueOf(iMonth) + "-" + String.valueOf(iDate) + " " + iHour + ":" + iMinute + ":"
                + iSecond;

        return strRet;
    }

    public static String getString4DateX(Date date) {
        if (date == null) {
            return "";
        }

        int iYear = 1900;
        int iMonth = 1;
        int iDate = 1;

        String strRet = "";

        iYear = date.getYear() + 1900;
        iMonth = date.getMonth() + 1;
        iDate = date.getDate();

        strRet = String.valueOf(iYear) + "-";
        // Pads a month or day below 10 with one '0'; there is no time part.
        if (iMonth < 10) {
            strRet = strRet + "0" + String.valueOf(iMonth);
        } else {
            strRet = strRet + String.valueOf(iMonth);
        }

        if (iDate < 10) {
            strRet = strRet + "-" + "0" + String.valueOf(iDate);
        } else {
            strRet = strRet + "-" + String.valueOf(iDate);
        }

        return strRet;

    }

    /**
     * 对于小于10的数补0,输出如2006-08-01 09:05:03这格式
     * 
     * @param date
     * @return
     */
    public static String getString4DateTimeX(Date date) {
        if (date == null) {
            return "";
        }

        int iYear = 1900;
        int iMonth = 1;
        int iDate = 1;

        String strRet = "";

        iYear = date.getYear() + 1900;
        iMonth = date.getMonth() + 1;
        iDate = date.getDate();

        strRet = String.valueOf(iYear) + "-";
        if (iMonth < 10) {
            strRet = strRet + "0" + String.valueOf(iMonth);
        } else {
            strRet = strRet + String.valueOf(iMonth);
        }

        if (iDate < 10) {
            strRet = strRet + "-" + "0" + String.valueOf(iDate);
        } else {
            strRet = strRet + "-" + String.valueOf(iDate);
        }

        // add time

        strRet = strRet + " ";

        int iHour = date.getHours();
        int iMinute = date.getMinutes();
        int iSecond = date.getSeconds();

        if (iHour < 10) {
            strRet = strRet + "0" + String.valueOf(iHour);
        } else {
            strRet = strRet + String.valueOf(iHour);
        }

        strRet = strRet + ":";

        if (iMinute < 10) {
            strRet = strRet + "0" + String.valueOf(iMinute);
        } else {
            strRet = strRet + String.valueOf(iMinute);
        }

        strRet = strRet + ":";

        if (iSecond < 10) {
            strRet = strRet + "0" + String.valueOf(iSecond);
        } else {
            strRet = strRet + String.valueOf(iSecond);
        }

        return strRet;

    }

    /**
     * yyyy-M-d H:m:s
     * 
     * @param date
     * @return
     */
    public static String getString4DateTime(Date date) {
        if (date == null) {
            return "";
        }

        int iYear = 1900;
        int iMonth = 1;
        int iDate = 1;

        String strRet = "";

        iYear = date.getYear() + 1900;
        iMonth = date.getMonth() + 1;
        iDate = date.getDate();

        strRet = String.valueOf(iYear) + "-";
        strRet = strRet + String.valueOf(iMonth);
        strRet = strRet + "-" + String.valueOf(iDate);

        // add time

        strRet = strRet + " ";

        int iHour = date.getHours();
        int iMinute = date.getMinutes();
        int iSecond = date.getSeconds();

        strRet = strRet + String.valueOf(iHour);

        strRet = strRet + ":";

        strRet = strRet + String.valueOf(iMinute);

        strRet = strRet + ":";

        strRet = strRet + String.valueOf(iSecond);

        return strRet;

    }

    public static String formatDate(Date date) {
        String sDate = "";
        if (date == null) {
            date = new Date();
        }
        try {
            // Compact 14-digit form yyyyMMddHHmmss, with a 0-23 hour; null means now.
            SimpleDateFormat secondFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            sDate = secondFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sDate;
    }

    public static String formatDateI18n(Date date, String lang) {
        String sDate = "";
        if (date == null) {
            date = new Date();
        }
        try {
            SimpleDateFormat sdf = null;
            // Only the two Chinese language codes get the pattern with year, month and day
            // characters and two spaces before the time. Every other value, null included, gets
            // yyyy-MM-dd HH:mm:ss.
            if("SIMPLIFIED_CHINESE".equals(lang) || "TRADITIONAL_CHINESE".equals(lang)) {
	            sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
            }else {
	            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            sDate = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sDate;
    }

    /**
     * Starts a command without waiting for it. OSType 1 joins everything into one Windows command
     * line; any other value builds an argument array for /bin/sh. Both output streams are handed
     * to ProcessMonitor threads, and the exit code is never read.
     */
    public static void exec(int OSType, String[] args, File wokingPath) throws Exception {
        if (args == null) {
            return;
        }
        int iCount = args.length;
        String[] cmd = new String[3];
        String cmdAll = "";
        Process curProcess = null;
        if (OSType == 1) {
            cmd = new String[iCount + 2];
            cmd[0] = "cmd.exe";
            cmd[1] = " /C \"";
            for (int i = 0; i < iCount; i++) {
                cmd[2 + i] = args[i];
            }

            // Example: args {"a.bat", "x"} produce cmd.exe, two spaces, /C, a quote, then " a.bat
            // x", plus the closing quote added below. Runtime.exec(String) then splits this line
            // on whitespace into tokens.
            for (int i = 0; i < cmd.length; i++) {
                if (i == 0) {
                    cmdAll = cmd[0];
                } else {
                    cmdAll += " " + cmd[i];
                }
            }
            cmdAll += "\"";
            curProcess = Runtime.getRuntime().exec(cmdAll, null, wokingPath);
        } else {
            // Here args[0] is what sh runs and the rest are its arguments. No -c is passed, so the
            // strings are not parsed as one command line.
            cmd = new String[iCount + 1];

            cmd[0] = "/bin/sh";

            for (int i = 0; i < iCount; i++) {
                cmd[1 + i] = args[i];
            }

            curProcess = Runtime.getRuntime().exec(cmd, null, wokingPath);
        }
        InputStream stderr = curProcess.getErrorStream();
        ProcessMonitor pmerr = new ProcessMonitor(stderr, "Util.exec", "STDERR");
        new Thread(pmerr, "STDERR_exec").start();

        InputStream stdout = curProcess.getInputStream();
        ProcessMonitor pmout = new ProcessMonitor(stdout, "Util.exec", "OUTPUT");
        new Thread(pmout, "OUTPUT_exec").start();
    }

    /**
     * A pool of DecimalFormat objects shared by all callers. A caller pops one for exclusive use
     * and pushes it back, since one DecimalFormat must not be used by two threads at once. Stack's
     * methods are synchronized, so each pop and push is atomic.
     */
    private static Stack m_stDecimalFormat = new Stack();

    private static DecimalFormat getDecimalFormat_cache() {
        DecimalFormat dateFormat = null;
        try {
            // An empty stack throws EmptyStackException, and a fresh "#.##" format is created
            // instead. The pool therefore grows to the largest number of concurrent callers.
            dateFormat = (DecimalFormat) m_stDecimalFormat.pop();
        } catch (EmptyStackException ex) {
            dateFormat = new DecimalFormat("#.##");
        }
        return dateFormat;
    }

    private static void putDecimalFormat_cache(DecimalFormat dateFormat) {
        m_stDecimalFormat.push(dateFormat);
    }

    /**
     * 把byte大小转化为字符串 如 568KB 120M
     * 
     * @param l
     * @return
     */
    public static String formatbytesString(long l) {
        long lK = 0;
        long lM = 0;

        String sRet = "0";

        DecimalFormat form = getDecimalFormat_cache();

        // Integer division chooses the unit and the doubles supply the digits. 1536 gives lK 1 and
        // prints "1.5K"; 3 * 1048576 prints "3M"; 1000 has lK 0 and prints "1000". "#.##" shows at
        // most two decimals, with half-even rounding.
        lK = l / 1024;
        lM = lK / 1024;

        double dK = 0;
        double dM = 0;

        dK = l / 1024.0;

        dM = dK / 1024;

        StringBuffer sb = new StringBuffer();

        try {
            if (lM > 0) {
                sb.append(form.format(dM));
                sb.append("M");
            } else if (lK > 0) {
                sb.append(form.format(dK));
                sb.append("K");
            } else {
                sb.append(String.valueOf(l));
            }
        } catch (Exception e) {
        }

        // The format goes back to the pool even when formatting failed, since the catch above lets
        // execution reach this line.
        putDecimalFormat_cache(form);

        return sb.toString();
    }

    public static String formatKSize(int iSize) {
        // iSize is in KB. 500 gives "500K", 1500 gives "1M" because integer division drops the
        // remainder, and 0 gives "0".
        int iM = iSize / 1024;

        String strTemp = "";
        if (iSize == 0) {
            strTemp = String.valueOf(iSize);
        } else if (iM == 0) {
            strTemp = String.valueOf(iSize) + "K";
        } else {
            strTemp = String.valueOf(iM) + "M";
        }

        return strTemp;

    }

    /**
     * 取得文件夹大小
     * 
     * @param fdir
     * @return
     */
    public static Hashtable getDirSizeNum(File fdir) {
        // size sums all files below fdir recursively, but num counts only fdir's direct entries,
        // files and folders alike. A non-directory gives size 0 and num 0. Both values are stored
        // as Strings.
        long lSize = 0;
        File fFolder = null;
        int inum = 0;

        if (fdir.isDirectory()) {
            File[] fFolders = fdir.listFiles();
            for (int i = 0; i < fFolders.length; i++) {
                fFolder = fFolders[i];
                if (fFolder.isDirectory()) {
                    lSize += getDirSize(fFolder);
                } else {
                    lSize += fFolder.length();
                }
                inum++;
            }
        }

        Hashtable hsRet = new Hashtable();
        hsRet.put("size", String.valueOf(lSize));
        hsRet.put("num", String.valueOf(inum));
        return hsRet;
    }

    /**
     * Recursive sum of file lengths. Directories themselves add nothing, and a plain file passed
     * in gives 0.
     */
    public static long getDirSize(File fdir) {
        long lSize = 0;
        File fFolder = null;
        if (fdir.isDirectory()) {
            File[] fFolders = fdir.listFiles();
            for (int i = 0; i < fFolders.length; i++) {
                fFolder = fFolders[i];
                if (fFolder.isDirectory()) {
                    lSize += getDirSize(fFolder);// Recursive
                } else {
                    lSize += fFolder.length();
                }
            }

            return lSize;
        } else {
            return lSize;
        }
    }

    /**
     * Unlike getDirSizeNum, iNumber counts files only, at every depth.
     */
    public static ReturnFileSizeNum getDirSizeNumber(File fdir) {
        long lSize = 0;
        int iNumber = 0;
        File fFolder = null;
        if (fdir.isDirectory()) {
            File[] fFolders = fdir.listFiles();
            for (int i = 0; i < fFolders.length; i++) {
                fFolder = fFolders[i];
                if (fFolder.isDirectory()) {
                    ReturnFileSizeNum tempRfsn = getDirSizeNumber(fFolder);
                    lSize += tempRfsn.lSize;
                    iNumber += tempRfsn.iNumber;
                } else {
                    lSize += fFolder.length();
                    iNumber++;
                }
            }
        }

        ReturnFileSizeNum rfsn = new ReturnFileSizeNum();
        rfsn.lSize = lSize;
        rfsn.iNumber = iNumber;
        return rfsn;
    }

    /**
     * This decodes %XX escapes. In the bytes of s (default charset), each valid %XX is replaced by
     * that byte, and the result is decoded with charset. Example: "a%20b" gives "a b"; '+' is not
     * turned into a space.
     */
    public static String encodeURL(String s, String charset) {
        if (s == null) {
            return null;
        }
        if (s.length() == 0) {
            return "";
        }

        String sRet = "";

        byte[] orgbs = s.getBytes();
        // Fewer than three bytes cannot hold a %XX escape, so such strings are returned unchanged.
        if (orgbs.length < 3) {
            return s;
        }

        byte[] desbs = new byte[orgbs.length];

        byte tempb = 0;
        char tempc = 0;

        String temps = "";
        int tempi = 0;

        int j = 0;
        int i = 0;

        // The loop stops two bytes before the end so both hex digits of an escape are in range. An
        // invalid escape such as "%zz" copies the '%' and resumes at the next byte.
        for (i = 0; i < orgbs.length - 2;) {
            if (orgbs[i] == '%') {
                temps = (char) orgbs[i + 1] + "" + (char) orgbs[i + 2];

                try {
                    tempi = Integer.parseInt(temps, 16);
                    desbs[j++] = (byte) tempi;

                    i += 3;
                } catch (Exception e) {
                    desbs[j++] = orgbs[i++];
                }
            } else {
                desbs[j++] = orgbs[i++];
            }
        }

        // The one or two trailing bytes the loop could not start from are copied as they are.
        if (i == orgbs.length - 2) {
            desbs[j++] = orgbs[i++];
            desbs[j++] = orgbs[i++];
        }
        if (i == orgbs.length - 1) {
            desbs[j++] = orgbs[i++];
        }

        byte[] bs = new byte[j];
        System.arraycopy(desbs, 0, bs, 0, j);

        temps = "";
        try {
            // An unsupported charset returns the original s.
            temps = new String(bs, charset);
        } catch (Exception e) {
            temps = s;
        }
        return temps;
    }

    /**
     * 取得hashtable字符串如为空,返回空
     * 
     * @param hs
     * @param name
     * @return
     */
    public static String getStringForHS(Hashtable hs, String name) {
        String strTemp;

        // A missing key gives "". A non-String value makes the cast throw.
        strTemp = (String) hs.get(name);

        if (strTemp == null) {
            return "";
        }
        return strTemp;
    }

    public static String getStringForArray(String[] strs) {
        if (strs == null) {
            return "";
        }
        int iLen = strs.length;

        StringBuffer sb = new StringBuffer();

        // Joins with ';': {"a", "b"} gives "a;b", an empty array gives "", and a null element
        // gives "null".
        for (int i = 0; i < iLen; i++) {
            if (i == 0) {
                sb.append(strs[i]);
            } else {
                sb.append(";");
                sb.append(strs[i]);
            }
        }

        return sb.toString();
    }

    /**
     * 取字符串中某字符串出现的次数
     * 
     * @param str
     * @param findStr
     * @return
     */
    public static int countStringInString(String str, String findStr) {
        int iRet = 0;
        try {
            int i = 0;
            int iStart = 0;
            int iLen = findStr.length();

            // Counts non-overlapping hits: ("aaaa", "aa") gives 2. A null argument throws
            // NullPointerException, which is caught, giving 0.
            while ((i = str.indexOf(findStr, iStart)) != -1) {
                iStart = i + iLen;
                iRet++;
            }
            return iRet;
        } catch (Exception e) {
        }
        return iRet;

    }

    public static String findHsKey(Hashtable hs, String sValue) {
        Enumeration xenum = hs.keys();
        String sKey = null;
        String tempValue = null;
        // Returns the first key whose value equals sValue. When none matches, sKey still holds the
        // last key visited, so that key is returned; an empty table gives null.
        while (xenum.hasMoreElements()) {
            sKey = (String) xenum.nextElement();
            tempValue = (String) hs.get(sKey);
            if (tempValue.equals(sValue)) {
                break;
            }
        }
        return sKey;
    }

    /**
     * 取URI最后名字
     * 
     * @param uri
     * @return
     */
    public static String getURLLastName(String uri) {
        if (uri == null) {
            return "";
        }
        // Returns the text after the last '/': "a/b/c.txt" gives "c.txt". No slash, a trailing
        // slash, or fewer than two characters give "".
        int iLen = uri.length();
        if (iLen < 2) {
            return "";
        }

        int i = 0;
        i = uri.lastIndexOf("/");
        if (i != -1) {
            if (i < (iLen - 1)) {
                return uri.substring(i + 1);
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * 取星期字符串
     * 
     * @param iIndex
     * @return
     */
    public static String getWeekString(int iIndex) {
        // 0 is Sunday through 6 for Saturday, the numbering of Date.getDay. Any other index gives
        // "".
        if (iIndex == 0) {
            return "Sun";
        } else if (iIndex == 1) {
            return "Mon";
        } else if (iIndex == 2) {
            return "Tue";
        } else if (iIndex == 3) {
            return "Wed";
        } else if (iIndex == 4) {
            return "Thu";
        } else if (iIndex == 5) {
            return "Fri";
        } else if (iIndex == 6) {
            return "Sat";
        } else {
            return "";
        }
    }

    /**
     * 格式化地址状态
     * 
     * @param sAddr
     * @return
     */
    public static String getShortShowAddr(String sAddr) {
        // Shortens an address list after its third separator. "a,b,c,d" finds commas at 1, 3 and 5
        // and becomes "a,b,c...". With fewer than three separators the list is returned whole.
        int i = sAddr.indexOf(',');
        if (i == -1) {
            i = sAddr.indexOf(';');
        }
        if (i == -1) {
            return sAddr;
        } else {
            i = sAddr.indexOf(',', i + 1);
            if (i == -1) {
                i = sAddr.indexOf(';', i + 1);
            }

            if (i == -1) {
                return sAddr;
            } else {
                i = sAddr.indexOf(',', i + 1);
                if (i == -1) {
                    i = sAddr.indexOf(';', i + 1);
                }

                if (i == -1) {
                    return sAddr;
                } else {
                    sAddr = sAddr.substring(0, i) + "...";
                }
            }

        }

        return sAddr;
    }

    /**
     * 格式化电话号码
     * 
     * @param sPhone
     * @return
     */
    public static String formatPhone(String sPhone) {
        String sTemp = sPhone;
        try {
            // Normalises to a +86 number: a leading "0", "+860", "+86", "86" or "+" is stripped
            // ("+860" is tested before "+86"), then "+86" is prefixed. "01234567890" becomes
            // "+861234567890". Fewer than 11 characters gives null, and so does null input,
            // through the caught exception.
            if (sPhone.length() < 11) {
                return null;
            }

            if (sPhone.indexOf('0') == 0) {
                sTemp = sPhone.substring(1);
            } else if (sPhone.indexOf("+860") == 0) {
                sTemp = sPhone.substring(4);
            } else if (sPhone.indexOf("+86") == 0) {
                sTemp = sPhone.substring(3);
            } else if (sPhone.indexOf("86") == 0) {
                sTemp = sPhone.substring(2);
            } else if (sPhone.indexOf("+") == 0) {
                sTemp = sPhone.substring(1);
            } else {
                sTemp = sPhone;
            }

            sTemp = "+86" + sTemp;

        } catch (Exception e) {

        }
        return sTemp;
    }

    /**
     * 排除email地址
     * 
     * @param sMailAddrs
     * @param sMyAddr
     * @return
     */
    public static String excludeMailAddress(String sMailAddrs, String sMyAddr) {
        String sTemp = "";

        // Splits on ';' or ',' as a regex, so "a;;b" yields an empty middle entry. Only a string
        // made wholly of separators yields no entries, and it is returned unchanged.
        String[] strs = sMailAddrs.split("[;,]");

        int iSize = strs.length;

        if (iSize == 0) {
            return sMailAddrs;
        }

        String strMyAddrLower = sMyAddr.toLowerCase();

        Hashtable ht = new Hashtable();
        boolean bHasAddr = false;
        for (int i = 0; i < iSize; i++) {
            String addr = strs[i];

            String nickaddr = MailCoder.getAddressAddr(addr);

            // Entries are compared by the address MailCoder.getAddressAddr extracts. The own
            // address is dropped ignoring case, and later duplicates are dropped on exact match.
            // The kept entries, display names included, are joined with ';'.
            if (nickaddr.toLowerCase().equals(strMyAddrLower)) {
                continue;
            }

            if (ht.containsKey(nickaddr)) {
                continue;
            }

            if (!bHasAddr) {
                sTemp = addr;
                bHasAddr = true;
            } else {
                sTemp = sTemp + ";" + addr;
            }

            ht.put(nickaddr, nickaddr);

        }
        return sTemp;
    }

    /**
     * State behind getSNO, guarded by m_syncObj: the serial counter and a running value seeded
     * from the start time in milliseconds.
     */
    private static Object m_syncObj = new Object();
    private static int m_iSerail = 0;
    private static long m_lStart = System.currentTimeMillis();

    public static String getSNO() {
        long lRet;
        // Each call adds the incremented counter to the running value, so results strictly
        // increase with growing gaps: from a start S, the calls give S+1, S+3, S+6. Once the
        // counter passes 20,000,000, both are reset and the value restarts from the current time.
        synchronized (m_syncObj) {
            if (m_iSerail > 20000000) {
                m_iSerail = 0;
                m_lStart = System.currentTimeMillis();
            }
            m_iSerail++;
            m_lStart += m_iSerail;
            lRet = m_lStart;
        }

        return String.valueOf(lRet);
    }

    /**
     * 取得邮件serail id；
     * 
     * @param domain
     * @param clusterid
     * @return
     */
    public static String getMailTid(String domain, String clusterid) {
        // Joins domain, clusterid and the serial number from getSNO with '_'.
        return domain + "_" + clusterid + "_" + getSNO();
    }

    /**
     * 取得HTML中的文本,以供全文搜索之用
     * 
     * @param strContent
     * @return
     */
    public static String getHtmlText(String strContent) {
        // Parses the HTML as a fragment with the NekoHTML DOMFragmentParser into an
        // HTMLDocumentImpl and collects its text through getHtmlText(StringBuffer, Node). If
        // parsing fails, the input is returned unchanged.
        DOMFragmentParser parser = new DOMFragmentParser();
        HTMLDocument document = new HTMLDocumentImpl();
        DocumentFragment fragment = document.createDocumentFragment();
        try {
            parser.parse(new InputSource(new StringReader(strContent)), fragment);
            StringBuffer sb = new StringBuffer();
            sb.setLength(0);
            getHtmlText(sb, fragment);
            strContent = sb.toString();

        } catch (Exception e) {

        }

        try {
            document.close();
        } catch (Exception e) {

        }

        return strContent;
    }

    /**
     * 过滤无显示字符
     * 
     * @return
     */
    public static String cleanNoshowChar(String str) {
        if (str == null) {
            return str;
        }

        int iLen = str.length();
        StringBuffer sb = new StringBuffer();
        char c;
        for (int i = 0; i < iLen; i++) {
            c = str.charAt(i);
            // Drops characters below 10, that is NUL through TAB. LF, CR and everything else from
            // 10 upward is kept.
            if (c < 10) {
                continue;
            }
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * @param sb
     * @param node
     */
    public static void getHtmlText(StringBuffer sb, Node node) {
        getHtmlText(sb, node, false, false);
    }

    public static void getHtmlText(StringBuffer sb, Node node, boolean bBody, boolean bStyle) {
        // Text is collected only under body (the fragment root counts as body) and outside style.
        // The flags pass down to descendants only, so they switch back off for siblings.
        boolean bTempBody = bBody;
        boolean bTempStyle = bStyle;

        short sNodeType = node.getNodeType();

        if (sNodeType == Node.TEXT_NODE) {
            if (bBody == true && bStyle == false) {
                // Each text node is trimmed of space, tab, CR and LF by StringUtil.supertrim.
                // Blank nodes add nothing, and neighbouring texts are joined without a separator.
                String strValue = node.getNodeValue();
                strValue = StringUtil.supertrim(strValue, " \t\r\n");
                if (strValue.equals("") == false) {
                    sb.append(strValue);
                }
            }
        } else if (sNodeType == Node.ELEMENT_NODE) {
            String nodename = node.getNodeName().toLowerCase();
            // br, p and div each add a CRLF before their content.
            if (nodename.equals("br")) {
                sb.append("\r\n");
            } else if (nodename.equals("p")) {
                sb.append("\r\n");
            } else if (nodename.equals("div")) {
                sb.append("\r\n");
            }

            if (nodename.equals("body")) {
                bTempBody = true;
            }

            if (nodename.equals("style")) {
                bTempStyle = true;
            }
        } else if (sNodeType == Node.DOCUMENT_FRAGMENT_NODE) {
            bTempBody = true;
        }

        NodeList children = node.getChildNodes();
        if (children != null) {
            int len = children.getLength();
            for (int i = 0; i < len; i++) {
                getHtmlText(sb, children.item(i), bTempBody, bTempStyle);
            }
        }
    }

    public static boolean isEmailAddressSplit(char c) {
        if (c == ';' || c == ',' || c == '<' || c == '>' || c == ' ') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 定长处理
     * 
     * @param str
     * @param len
     * @return
     */
    public static String fixShowLength(String str, int len) {
        // Length counts UTF-16 chars: ("abcdef", 3) gives "abc...". Strings no longer than len
        // come back as is.
        if (str == null) {
            return null;
        }
        int iOrgLen = str.length();
        if (iOrgLen <= len) {
            return str;
        }
        String strRet = str.substring(0, len);
        strRet = strRet + "...";
        return strRet;
    }

    /**
     * 分割并固定长度值
     * 
     * @param strContent
     * @param strSplit
     * @param fixedlength
     * @return
     */
    public static String splitfixedlength2returnby(String strContent, String strSplit, int fixedlength) {
        // Inserts CRLF to wrap long text. Without separators, a break follows every fixedlength +
        // 1 characters: with 2, "abcd" becomes "abc\r\nd". With separators, a break only follows a
        // separator once the count has reached fixedlength: "ab;cd;e" with ";" and 2 gives
        // "ab;\r\ncd;\r\ne".
        if (strContent == null) {
            return null;
        }

        if (strSplit != null) {
            if (strSplit.equals("")) {
                strSplit = null;
            }
        }
        int iStart = 0;

        int iLen = strContent.length();

        if (iLen <= fixedlength) {
            return strContent;
        }

        char tempC = 0;
        StringBuffer sb = new StringBuffer();

        int iCurLen = 0;

        for (int i = 0; i < iLen; i++) {
            tempC = strContent.charAt(i);
            if (strSplit != null) {
                sb.append(tempC);
                if (strSplit.indexOf(tempC) >= 0) {

                    if (iCurLen >= fixedlength) {
                        sb.append("\r\n");
                        iCurLen = 0;
                    } else {
                        iCurLen++;
                    }
                } else {
                    iCurLen++;
                }
            } else {
                sb.append(tempC);

                if (iCurLen >= fixedlength) {
                    sb.append("\r\n");
                    iCurLen = 0;
                } else {
                    iCurLen++;
                }
            }
        }

        return sb.toString();
    }

    /**
     * to match wilder card * ?
     * 
     * @param pszString
     * @param pszMatch
     * @return
     */
    public static boolean StrWildMatch(String pszString, String pszMatch, boolean bCase) {
        // Wildcards become regex: '*' becomes ".*" and '?' becomes ".?", so '?' matches zero or
        // one character and "a?c" matches both "ac" and "abc". Other characters keep their regex
        // meaning, so '.' matches any character and "[" throws PatternSyntaxException. The whole
        // string must match.
        if (pszString == null || pszMatch == null) {
            return false;
        }

        if (bCase == false) {
            pszString = pszString.toLowerCase();
            pszMatch = pszMatch.toLowerCase();
        }

        boolean b = false;

        pszMatch = replace(pszMatch, "*", ".*");
        pszMatch = replace(pszMatch, "?", ".?");

        Pattern p = null;
        p = Pattern.compile(pszMatch);

        Matcher m = p.matcher(pszString);
        b = m.matches();

        return b;
    }

    public static byte[] unlockRead(String filename) {
        RandomAccessFile rfMsg = null;
        byte[] bsRet = null;
        try {
            // Reads the whole file without locking. Any failure, a missing file included, is
            // printed and gives null.
            rfMsg = new RandomAccessFile(filename, "r");
            long m_lSize = rfMsg.length();
            bsRet = new byte[(int) m_lSize];
            rfMsg.read(bsRet);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (rfMsg != null) {
                rfMsg.close();
            }
        } catch (Exception e) {

        }

        return bsRet;
    }

    public static byte[] lockRead(String filename) {
        byte[] bsRet = null;
        RandomAccessFile rfMsg = null;
        FileChannel fc = null;
        FileLock fl = null;
        try {
            // Up to four open attempts, one second apart; a missing file gives null at once. The
            // file is opened "rw" because FileChannel.tryLock takes an exclusive lock, which needs
            // a channel open for writing.
            int iTryOpen = 3;
            int k = 0;
            while (true) {
                k++;
                try {
                    if (new File(filename).exists() == false) {
                        return null;
                    }
                    rfMsg = new RandomAccessFile(filename, "rw");
                } catch (Exception ee) {
                    File f = new File(filename);

                    if (f.exists() == false) {
                        return null;
                    }

                    if (k > iTryOpen) {
                        return null;
                    } else {
                        Thread.sleep(1000);
                        continue;
                    }
                }

                try {
                    fc = rfMsg.getChannel();

                    fl = null;

                    int iTry = 5;

                    int i = 0;

                    // tryLock is tried seven times with 2-second sleeps between, about 12 seconds
                    // in all, before giving up with null.
                    while ((fl = getFileLock(fc)) == null) {
                        if (i > iTry) {
                            closeFileChannel(fc);
                            rfMsg.close();
                            return null;
                        }
                        i++;
                        Thread.sleep(2000);
                    }

                    long m_lSize = rfMsg.length();
                    bsRet = new byte[(int) m_lSize];
                    rfMsg.read(bsRet);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Release order is lock, then channel, then file. An error while reading is
                // printed, and whatever bsRet holds is returned.
                releaseFileLock(fl);
                closeFileChannel(fc);
                rfMsg.close();

                rfMsg = null;
                break;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        try {
            if (rfMsg != null) {
                rfMsg.close();
            }
        } catch (Exception e) {

        }

        return bsRet;
    }

    public static byte[] read(String filename) {
        byte[] bsRet = null;
        RandomAccessFile rfMsg = null;

        try {
            // Same open retries as lockRead, but read-only and without a lock.
            int iTryOpen = 3;
            int k = 0;
            while (true) {
                k++;
                try {
                    rfMsg = new RandomAccessFile(filename, "r");
                } catch (Exception ee) {
                    File f = new File(filename);

                    if (f.exists() == false) {
                        return null;
                    }

                    if (k > iTryOpen) {
                        return null;
                    } else {
                        Thread.sleep(1000);
                        continue;
                    }
                }

                long m_lSize = rfMsg.length();
                bsRet = new byte[(int) m_lSize];
                rfMsg.read(bsRet);
                rfMsg.close();
                rfMsg = null;

                break;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        try {
            if (rfMsg != null) {
                rfMsg.close();
            }
        } catch (Exception e) {

        }

        return bsRet;
    }

    /**
     * 直接把内容存放到文件中
     * 
     * @param filename
     * @param bsContent
     * @return
     */
    public static boolean lockWrite(String filename, byte[] bsContent) {
        // Overwrites the file under an exclusive lock.
        return lockWrite(filename, bsContent, false);
    }

    public static boolean lockWrite(String filename, StringBuffer sbContent, String charset) {
        if (sbContent == null) {
            return false;
        }

        ByteBuffer bb = new ByteBuffer();

        String str = "";

        int iLen = sbContent.length();

        int i = 0;

        // Encodes 128K-character chunks into one byte buffer, then writes it in a single locked
        // write. An unsupported charset returns false before the file is touched.
        int iBuffSize = 1024 * 128;

        try {
            for (i = 0; i < iLen;) {
                int iLeft = iLen - i;

                int iCurSize = Math.min(iLeft, iBuffSize);
                int iEnd = i + iCurSize;
                str = sbContent.substring(i, iEnd);
                i += iCurSize;

                bb.append(str.getBytes(charset));
            }
        } catch (Exception e) {
            return false;
        }

        return lockWrite(filename, bb.getBuffer(), false);
    }

    /**
     * 以加独锁形式写入文件
     * 
     * @param filename
     * @param bsContent
     * @param bAppend
     * @return
     */
    public static boolean lockWrite(String filename, byte[] bsContent, boolean bAppend) {
        RandomAccessFile raf = null;
        FileChannel fc = null;
        FileLock fl = null;
        boolean bRet = false;
        try {
            int iTryOpen = 3;
            int k = 0;

            long fileLength = 0;
            if (bAppend) {
                // 在文件锁开启前先获取文件的长度，然后根据bAppend参数来决定是写入到文件头还是文件尾。
                File f = new File(filename);
                fileLength = f.length();
            }

            while (true) {
                k++;
                try {
                    // Mode "rw" creates a missing file, so an open failure with no file, such as a
                    // missing parent directory, returns false at once. Other failures retry, up to
                    // four opens a second apart.
                    raf = new RandomAccessFile(filename, "rw");

                } catch (Exception ee) {
                    File f = new File(filename);

                    if (f.exists() == false) {
                        return false;
                    }

                    if (k > iTryOpen) {
                        return false;
                    } else {
                        Thread.sleep(1000);
                        continue;
                    }
                }
                fc = raf.getChannel();
                fl = null;

                int iTry = 5;

                int i = 0;

                // Up to seven tryLock calls with 2-second sleeps between, as in lockRead, before
                // returning false.
                while ((fl = getFileLock(fc)) == null) {
                    if (i > iTry) {
                        closeFileChannel(fc);
                        raf.close();
                        return false;
                    }
                    i++;
                    Thread.sleep(2000);
                }
                if (bAppend) {
                    raf.seek(fileLength);
                } else {
                    // Overwrite mode truncates only once the lock is held, then writes from
                    // position 0, where a freshly opened file's pointer sits.
                    fc.truncate(0);
                }
                raf.write(bsContent);
                bRet = true;
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cleanup runs on every path that reaches here: lock, then channel, then file. bRet is
        // true only when the write completed.
        releaseFileLock(fl);
        closeFileChannel(fc);
        try {
            if (raf != null) {
                raf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bRet;
    }

    /**
     * 获得指定文件通道的锁
     * 
     * @param fc
     * @return
     */
    public static FileLock getFileLock(FileChannel fc) {
        // Takes a non-blocking exclusive lock; null means another process holds a lock on the
        // file. Exceptions, such as OverlappingFileLockException when this JVM already holds one,
        // are printed and also give null, so callers simply retry.
        if (fc == null) {
            return null;
        }

        FileLock fl = null;
        try {
            fl = fc.tryLock();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fl;
    }

    /**
     * 释放锁
     * 
     * @param fl
     */
    public static void releaseFileLock(FileLock fl) {
        // Null-tolerant and silent, so cleanup code can call it whether or not a lock was
        // obtained.
        if (fl == null) {
            return;
        }
        try {
            fl.release();
        } catch (Exception e) {

        }
    }

    public static void closeFileChannel(FileChannel fc) {
        if (fc == null) {
            return;
        }
        try {
            fc.close();
        } catch (Exception e) {

        }
    }

    public static void closeRandomAccessFile(RandomAccessFile raf) {
        if (raf == null) {
            return;
        }
        try {
            raf.close();
        } catch (Exception e) {

        }
    }

    public static String hash(String s) {
        // String.hashCode as a decimal string with '-' changed to '_': -123 gives "_123".
        // Different strings can share a hash.
        int iHash = s.hashCode();
        String sHash = String.valueOf(iHash);
        sHash = replace(sHash, "-", "_");
        return sHash;
    }

    /**
     * Joins with ';', the same as getStringForArray.
     */
    public static String strsToStr(String[] strs) {
        if (strs == null) {
            return "";
        }
        if (strs.length == 0) {
            return "";
        }
        StringBuffer sb = new StringBuffer();

        boolean bFirst = true;
        for (int i = 0; i < strs.length; i++) {
            if (bFirst) {
                sb.append(strs[i]);
                bFirst = false;
            } else {
                sb.append(";");
                sb.append(strs[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Same join, returned as a new StringBuffer for further appending.
     */
    public static StringBuffer strsToStringBuffer(String[] strs) {
        if (strs == null) {
            return new StringBuffer();
        }
        if (strs.length == 0) {
            return new StringBuffer();
        }
        StringBuffer sb = new StringBuffer();

        boolean bFirst = true;
        for (int i = 0; i < strs.length; i++) {
            if (bFirst) {
                sb.append(strs[i]);
                bFirst = false;
            } else {
                sb.append(";");
                sb.append(strs[i]);
            }
        }

        return sb;
    }

    public static Hashtable strs2hs(String[] strs) {
        // Each element becomes both key and value, so duplicates collapse into one entry. A null
        // element makes Hashtable.put throw.
        Hashtable ht = new Hashtable();
        if (strs == null) {
            return ht;
        }
        if (strs.length == 0) {
            return ht;
        }
        StringBuffer sb = new StringBuffer();

        boolean bFirst = true;
        for (int i = 0; i < strs.length; i++) {
            ht.put(strs[i], strs[i]);
        }

        return ht;
    }

    public static boolean strIsEmpty(String str) {
        if (str == null) {
            return true;
        }
        if (str.equals("")) {
            return true;
        }
        return false;
    }

    public static String getCleanAddress(String address) {
        int iIndex = address.indexOf("<");
        if (iIndex >= 0) {
            int iEndIndex = address.indexOf(">");
            if (iEndIndex == -1) {
                return address;
            } else {
                try {
                    address = address.substring(iIndex + 1, iEndIndex);
                } catch (Exception e) {
                    return address;
                }
            }
        }

        return address;
    }

    public static byte[] formatString2Tab(byte[] bs) {
        if (bs == null) {
            return null;
        }
        // Decodes and re-encodes with the platform charset. Every CRLF gains a tab after it, so
        // each following line starts indented.
        String str = new String(bs);
        StringUtil.supertrim(str, "\r\n");
        str = Util.replace(str, "\r\n", "\r\n\t");
        byte[] bsRet = str.getBytes();

        return bsRet;
    }

    public static boolean hasSubFile(File fPath) {
        // True when fPath directly contains at least one regular file. Subdirectories are ignored,
        // and a path that cannot be listed gives false.
        File[] fIndexFiles = fPath.listFiles();

        int i = 0;

        boolean hasIndex = false;
        if (fIndexFiles != null) {
            for (i = 0; i < fIndexFiles.length; i++) {
                if (fIndexFiles[i].isFile()) {
                    if (fIndexFiles[i].getName().equals(".")) {
                        continue;
                    }
                    if (fIndexFiles[i].getName().equals("..")) {
                        continue;
                    }
                    hasIndex = true;
                    break;
                }
            }
        }
        return hasIndex;
    }

    /**
     * 递归取得指定文件夹下的所有文件
     * 
     * @return
     */
    public static ArrayList getSubFile(File baseDir, boolean includeDir) {
        ArrayList fileList = new ArrayList();
        // Depth-first list of every file below baseDir; with includeDir, each directory is added
        // before its contents. baseDir must be a listable directory, since a null listing makes
        // files.length throw.
        File[] files = baseDir.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                if (includeDir) {
                    fileList.add(files[i]);
                }
                fileList.addAll(getSubFile(files[i], includeDir));
            } else {
                fileList.add(files[i]);
            }
        }
        return fileList;
    }

    /**
     * kb 转成 mb
     * 
     * @param k
     * @return
     */
    public static long k2m(long k) {
        // Integer division: 1535 gives 1. Negative values are returned unchanged.
        if (k < 0) {
            return k;
        }
        return k / 1024;
    }

    /**
     * mb 转成 kb
     * 
     * @param m
     * @return
     */
    public static int m2k(int m) {
        // Multiplies by 1024; above 2,097,151 the int result overflows. Negative values are
        // returned unchanged.
        if (m < 0) {
            return m;
        }

        return m * 1024;
    }

    /**
     * 删除html中的style和meta标签
     * 
     * @param strContent
     * @return
     */
    public static String wordFilter(String strContent) {
        return wordFilter(strContent, true);
    }

    /**
     * Removes STYLE blocks from the whole text, case-insensitively and across lines, one block per
     * lazy match. It then removes META elements and tags from the part starting at the body tag;
     * META tags before the body stay.
     */
    public static String wordFilter(String strContent, boolean bFilterStyle) {
        if (strContent == null) {
            strContent = "";
        }

        if (bFilterStyle) {
            Pattern pattern1 = Pattern.compile("\\<STYLE([\\s\\S]*?)\\>(.)*?\\<\\/STYLE\\>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher matcher1 = pattern1.matcher(strContent);
            strContent = matcher1.replaceAll("");
        }

        // The body tag is searched only as "<BODY" or "<body", so mixed case is not found. A body
        // tag at index 0, or no body tag, skips the META step.
        int iBodyStart = strContent.indexOf("<BODY");
        if (iBodyStart == -1) {
            iBodyStart = strContent.indexOf("<body");
        }

        if (iBodyStart > 0) {
            String strHeader = strContent.substring(0, iBodyStart);
            String strBody = strContent.substring(iBodyStart);
            // META with a closing tag is removed first, then lone META tags, so a paired element
            // disappears completely.
            Pattern patternMeta = Pattern.compile("<META([\\s\\S]*?)>(.)*?<\\/META>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            Matcher matcherMeta = patternMeta.matcher(strBody);
            strBody = matcherMeta.replaceAll("");

            patternMeta = Pattern.compile("<META([\\s\\S]*?)>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            matcherMeta = patternMeta.matcher(strBody);
            strBody = matcherMeta.replaceAll("");

            if (bFilterStyle) {
                Pattern patternStyle = Pattern.compile("\\<STYLE([\\s\\S]*?)\\>(.)*?\\<\\/STYLE\\>", Pattern.DOTALL
                        | Pattern.CASE_INSENSITIVE);
                Matcher matcherStyle = patternStyle.matcher(strBody);
                strBody = matcherStyle.replaceAll("");
            }

            strContent = strHeader + strBody;

        }

        return strContent;
    }

    public static String getBodyContent(String content) {
        // Strips from an opening HTML tag through the first BODY tag, and from </BODY> through
        // </HTML>, case-insensitively. Text without those tags is unchanged.
        Pattern pattern1 = Pattern.compile("<HTML[\\s\\S]*?>[\\s\\S]*?<BODY[\\s\\S]*?>", Pattern.CASE_INSENSITIVE);
        Matcher matcher1 = pattern1.matcher(content);
        content = matcher1.replaceAll("");

        Pattern pattern2 = Pattern.compile("</BODY>[\\s\\S]*?</HTML>", Pattern.CASE_INSENSITIVE);
        Matcher matcher2 = pattern2.matcher(content);
        content = matcher2.replaceAll("");

        return content;
    }

    /**
     * 检测用户名是否合法
     * 
     * @param str
     * @return
     */
    public static boolean checkNameVaild(String str) {
        if (str == null) {
            return false;
        }
        // Allows only ASCII letters, digits, '.', '-' and '_'. The empty string passes.
        char[] cs = str.toCharArray();
        if (cs == null) {
            return false;
        }

        for (int i = 0; i < cs.length; i++) {
            if (cs[i] == '.' || cs[i] == '-' || cs[i] == '_') {
                continue;
            }
            if (cs[i] >= '0' && cs[i] <= '9') {
                continue;
            }
            if (cs[i] >= 'A' && cs[i] <= 'Z') {
                continue;
            }
            if (cs[i] >= 'a' && cs[i] <= 'z') {
                continue;
            }
            return false;
        }

        return true;
    }

    /**
     * 替换文件名中不合法的字符
     * 
     * @return
     */
    public static String changeAvailFileName(String filename, int iLen) {
        // Replaces " ' / \ : and | with '_' in the first iLen characters and cuts the result to
        // iLen: ("a:b/c.txt", 5) gives "a_b_c". A zero, negative or too large iLen keeps the whole
        // name.
        char[] cs = filename.toCharArray();

        if (iLen <= 0) {
            iLen = cs.length;
        }
        if (cs.length < iLen) {
            iLen = cs.length;
        }

        for (int i = 0; i < iLen; i++) {
            if (cs[i] == '"') {
                cs[i] = '_';
            } else if (cs[i] == '\'') {
                cs[i] = '_';
            } else if (cs[i] == '/') {
                cs[i] = '_';
            } else if (cs[i] == '\\') {
                cs[i] = '_';
            } else if (cs[i] == ':') {
                cs[i] = '_';
            } else if (cs[i] == '|') {
                cs[i] = '_';
            }
        }
        return new String(cs, 0, iLen);
    }

    public static boolean isNumber(String s) {
        try {
            // Float.parseFloat also accepts forms such as "1e3", "NaN", "Infinity" and a trailing
            // 'f'. Null is not caught here: parseFloat throws NullPointerException.
            Float.parseFloat(s);
            return true;
        }

        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 分解字符串,并使每行不超过iLineLen个字符
     * 
     * @param sLine
     * @return
     */
    public static String[] splitMailLine(String sLine, int iLineLen) {
        if (sLine == null) {
            return null;
        }
        // Fixed-width chunks, with the count rounded up: ("abcde", 2) gives {"ab", "cd", "e"}, and
        // an empty string gives an empty array. iLineLen 0 throws ArithmeticException.
        char[] chs = sLine.toCharArray();

        StringBuffer sb = new StringBuffer();
        int iNum = 0;

        int iSize = chs.length / iLineLen;
        if (chs.length % iLineLen > 0) {
            iSize++;
        }

        String[] strsRet = new String[iSize];
        int iIndex = 0;

        for (int i = 0; i < chs.length; i++) {
            iNum++;
            sb.append(chs[i]);
            if (iNum >= iLineLen) {
                strsRet[iIndex] = sb.toString();
                iIndex++;
                iNum = 0;
                sb = new StringBuffer();
            }
        }

        if (sb.length() > 0) {
            strsRet[iIndex] = sb.toString();
        }
        return strsRet;
    }

    public static boolean dirSafe(String dirName) {
        if (dirName == null) {
            return true;
        }
        // False when the name contains SysConts.FILE_SEPARATOR; null counts as true.
        if (dirName.indexOf(SysConts.FILE_SEPARATOR) != -1) {
            return false;
        }

        return true;
    }

    /**
     * 按key给Hashtable排序
     * 
     * @param h
     * @return
     */
    public static Map.Entry[] getSortedHashtableByKey(Hashtable h) {
        Set set = h.entrySet();
        // Sorts the entries by key. Two Number keys compare as longs, so Integer keys 2 and 10
        // order as 2, 10 rather than the string order "10", "2". Other keys go to a Chinese-locale
        // Collator, which casts both to String, so mixed key types throw ClassCastException.
        Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);
        Arrays.sort(entries, new Comparator() {
            Comparator cmp = Collator.getInstance(Locale.CHINESE);
            public int compare(Object arg0, Object arg1) {
                Object value0 = ((Map.Entry) arg0).getKey();
                Object value1 = ((Map.Entry) arg1).getKey();
                
                if( value0 instanceof Number && value1 instanceof Number) {
                	long key1 = Util.getLong4String(value0.toString());
                	long key2 = Util.getLong4String(value1.toString());
                	if(key1>key2) {
                		return 1;
                	} else if(key1<key2) {
                		return -1;
                	}
                	return 0;
                }
                return cmp.compare(value0,value1);
            }
        });
        return entries;
    }
    
    /**
     * 指定字段给Hashtable排序
     * 
     * @param h
     * @return
     */
    public static Map.Entry[] getSortedHashtableByValue(Hashtable h) {
        Set set = h.entrySet();
        Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);
        Arrays.sort(entries, new Comparator() {
            public int compare(Object arg0, Object arg1) {
            	// Same ordering applied to values; here a Collator instance is fetched on every
            	// comparison.
            	Comparator cmp = Collator.getInstance(Locale.CHINESE);
                Object value0 = ((Map.Entry) arg0).getValue();
                Object value1 = ((Map.Entry) arg1).getValue();
                
                if( value0 instanceof Number && value1 instanceof Number) {
                	long key1 = Util.getLong4String(value0.toString());
                	long key2 = Util.getLong4String(value1.toString());
                	if(key1>key2) {
                		return 1;
                	} else if(key1<key2) {
                		return -1;
                	}
                	return 0;
                }
                
                return cmp.compare(value0,value1);
            }
        });
        return entries;
    }

    public static List pageList(List list, int start, int limit) {
        if (list == null)
            return null;
        // Returns a subList view backed by list, so changes to one show in the other. A negative
        // start becomes 0. A start past the end moves back by one page: size 25, start 30, limit
        // 10 gives entries 20 to 24. A limit of zero or less returns the whole list.
        int cStart = 0, end = list.size(), cEnd = 0;
        if (limit > 0) {
            if (start < cStart) {
                start = cStart;
            }
            if (start > end) {
                start -= limit;
                if (start < 0) {
                    start = 0;
                }
            }
            cEnd = start + limit;
            if (cEnd < end) {
                end = cEnd;
            }
        } else {
            start = 0;
        }
        return list.subList(start, end);
    }

    @SuppressWarnings("unused")
    public static long getFileLine(String filename) {
        long fileCount = 0L;
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(filename));
            byte[] c = new byte[1024];
            int count = 0;
            int readChars = 0;
            // Counts LF bytes, so a last line without a trailing LF is not counted. A read failure
            // gives 0.
            while ((readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        fileCount += 1L;
                    }
                }
            }
            return fileCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }
    public static String getHashtableDesc(Hashtable hs) {
        if (hs == null) {
            return null;
        }
        // Gives "k:v " per entry with one more space between entries, so two entries read "a:1
        // b:2 ". An empty table gives null. Order follows the Hashtable enumeration.
        String strRet = null;
        Enumeration enumx = hs.keys();
        while (enumx.hasMoreElements()) {
            String key = (String) enumx.nextElement();
            String value = (String) hs.get(key);
            if (strRet != null) {
                strRet += " ";
            } else {
                strRet = "";
            }
            strRet += key + ":" + value + " ";
        }
        return strRet;
    }
    
    public static int getSecondTime(long lTime) {
    	// Converts milliseconds to whole seconds, truncated; the int cast keeps only values below
    	// 2^31 seconds.
    	return (int)(lTime/1000);
    }

    /** True for null, "" or a string of blanks only. */
    public static boolean checkStrIsNullStr(String s) {
        // trim removes every char up to U+0020, so tabs and line ends also count as blank.
        return s == null || s.trim().length() == 0;
    }

    /** The number rounded half up to iScale decimals. */
    public static double DecimalFormat(double d, int iScale) {
        // NaN and the infinities are returned as they are, since BigDecimal cannot represent them.
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            return d;
        }
        // new BigDecimal(double) takes the exact binary value, so 2.675, stored slightly below
        // that, rounds to 2.67 at scale 2. A negative scale rounds to tens or more: 1234.5 at -2
        // gives 1200.0.
        return new java.math.BigDecimal(d).setScale(iScale, java.math.BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * The position (job title) to show for a contact: the given one, or when that is empty the
     * position in the profile of the mail account of emailAddress; "" when there is none.
     */
    public static String translatePosition(String emailAddress, String position) {
        // A given position is returned trimmed; a looked-up one is returned as stored.
        if (!checkStrIsNullStr(position)) {
            return position.trim();
        }
        if (checkStrIsNullStr(emailAddress)) {
            return "";
        }
        try {
            // The address is reduced to its <...> part by getCleanAddress and trimmed before the
            // lookup. Any exception falls through to "".
            UserAccount ua = dorvetix.web.UserAccountAdmin.getUserAccount(getCleanAddress(emailAddress).trim());
            if (ua != null && ua.m_UserProfile != null && ua.m_UserProfile.position != null) {
                return ua.m_UserProfile.position;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Matches whole script elements. The lazy .*? makes each one end at the first closing tag
     * after it, and DOTALL lets them span lines.
     */
    private static final Pattern P_SCRIPT = Pattern.compile("<script\\b[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches opening script tags left without a closing tag.
     */
    private static final Pattern P_SCRIPT_OPEN = Pattern.compile("<script\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches an on... attribute with a quoted or unquoted value inside a tag. Group 1 keeps the
     * tag text before it.
     */
    private static final Pattern P_EVENT_ATTR = Pattern.compile("(<[^>]*?)\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches the javascript: and vbscript: scheme prefixes, with whitespace allowed before the
     * colon, wherever they occur, plain text included.
     */
    private static final Pattern P_SCRIPT_URL = Pattern.compile("(java|vb)script\\s*:", Pattern.CASE_INSENSITIVE);

    /**
     * Removes script from HTML: script elements, on... event attributes of tags and
     * javascript:/vbscript: urls.
     */
    public static String javaScriptFilter(String strHtml) {
        if (strHtml == null) {
            return null;
        }
        // Complete script elements go first, then stray opening tags, so the content of a complete
        // element is removed along with it.
        String s = P_SCRIPT.matcher(strHtml).replaceAll("");
        s = P_SCRIPT_OPEN.matcher(s).replaceAll("");
        String sPrev;
        // One pass removes only the first event attribute of each tag, because group 1 must start
        // at '<'. Repeating until nothing changes clears them all: "<img onload=a onerror=b>"
        // needs two passes to become "<img>".
        do {
            sPrev = s;
            s = P_EVENT_ATTR.matcher(s).replaceAll("$1");
        } while (!s.equals(sPrev));
        // Repeating catches prefixes rebuilt by a removal. "javajavascript:script:" loses its
        // inner prefix in the first pass and the rebuilt one in the second.
        do {
            sPrev = s;
            s = P_SCRIPT_URL.matcher(s).replaceAll("");
        } while (!s.equals(sPrev));
        return s;
    }

    /**
     * Removes the characters that may not appear in an XML document (control characters other
     * than tab, CR and LF, lone surrogates, U+FFFE and U+FFFF), so that the text can be sent to
     * a mail client inside XML (ActiveSync).
     */
    public static String specialFilter(String str) {
        if (str == null) {
            return null;
        }
        // Example: a, U+0001, b gives "ab". A high surrogate is kept only with a low surrogate
        // right after it, and the pair is copied together by skipping the second index. Lone
        // surrogates are dropped.
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\t' || c == '\r' || c == '\n' || (c >= 0x20 && c < 0xD800) || (c >= 0xE000 && c < 0xFFFE)) {
                sb.append(c);
            } else if (Character.isHighSurrogate(c) && i + 1 < str.length() && Character.isLowSurrogate(str.charAt(i + 1))) {
                sb.append(c).append(str.charAt(i + 1));
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * The name to show for a mail folder: the system folders (new, draft, send, del, exception,
     * spam, virus) in the language of the session, others as they are. With bEscape the result is
     * escaped for XML/HTML.
     */
    public static String getTranslateFileName(dorvetix.web.MailSession ms, String strFolder, boolean bEscape) {
        // Folder codes match case-insensitively and are looked up as "mailbox." plus the
        // lower-case code in ms.resource. A blank translation or a lookup failure keeps the given
        // name, and other names pass through.
        String str = strFolder == null ? "" : strFolder;
        String[] codes = { "new", "draft", "send", "del", "exception", "spam", "virus" };
        if (ms != null && ms.resource != null) {
            for (int i = 0; i < codes.length; i++) {
                if (codes[i].equalsIgnoreCase(str)) {
                    try {
                        String translated = ms.resource.getString("mailbox." + codes[i]);
                        if (translated != null && translated.trim().length() > 0) {
                            str = translated.trim();
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
            }
        }
        if (bEscape) {
            // Escaping uses htmlspecialchars without line-end or space conversion, so apostrophes
            // become &apos;.
            str = htmlspecialchars(str, false, false);
        }
        return str;
    }
}
