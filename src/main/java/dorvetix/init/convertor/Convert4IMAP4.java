/*
 * Imports a user's sent mail from an IMAP server into the local store. init records the server
 * host and an optional shared password, and loads the account match list that getUserPath filters
 * by domain. convert logs in on port 143 and reads every message of one fixed-name folder. It
 * skips messages whose Message-ID is already in the per-account index and hands the raw bytes of
 * the rest to ConvertUtil.convertRawBs under the "send" tag. It then rewrites the index so a later
 * run skips those messages, and returns the count and byte total of what was imported in a
 * ConvertResult.
 */
package dorvetix.init.convertor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;

import dorvetix.init.ConvertUtil;
import dorvetix.util.UserAccount;
import dorvetix.util.UserUtil;
import dorvetix.web.UserInfo;

public class Convert4IMAP4 implements Convertor {
    /**
     * Host name placed in the IMAP URL; init fills it from its path argument.
     */
    private String m_Server = null;
    private String m_Cond = null;
    /**
     * When non-empty, this password is used for every account in place of the user's own password.
     */
    private String m_defaultPassword = null;

    public Convert4IMAP4() {
    }

    public String getName() {
        return "IMAP4";
    }

    public int createUser(String username, String domain, String defaultPassword) {
        return 0;
    }

    public void init(String path, String cond, String defaultdomain, String defaultPassword) {
        m_defaultPassword = defaultPassword;
        m_Server = path;
        // getUserPath reads this table with account strings as keys and usernames as values.
        m_hsMatchUseraccount = UserUtil.getMatchUserList(cond);
        m_Cond = cond;
    }

    public ConvertResult convert(UserInfo userinfo) {
        Store store = null;
        Folder folder = null;
        ConvertResult cr = new ConvertResult();
        try {
            Properties props = System.getProperties();
            Session session = Session.getDefaultInstance(props, null);
            String username = userinfo.getUid();
            String password = null;
            // A null or empty default password falls back to the password held in UserInfo.
            if (this.m_defaultPassword != null && !this.m_defaultPassword.equals("")) {
                password = this.m_defaultPassword;
            } else {
                password = userinfo.getPwd();
            }
            URLName urln = new URLName("imap", m_Server, 143, null, userinfo.getUid(), password);
            store = session.getStore(urln);
            try {
                // On a login failure the empty result is returned at once; the finally block still
                // runs and closes the store, while folder is still null.
                store.connect();
            } catch (javax.mail.AuthenticationFailedException ae) {
                ae.printStackTrace();
                return cr;
            }
            folder = store.getFolder("已发送邮件");
            folder.getName();
            folder.getFullName();
            folder.open(Folder.READ_ONLY);
            javax.mail.Message msgs[] = folder.getMessages();
            Hashtable hsIndex = null;
            // The index is loaded only when the folder has messages; the loop below runs only in
            // that case, so hsIndex is non-null inside it.
            if (msgs != null && msgs.length > 0) {
                hsIndex = this.getAlreadyInputIndex(userinfo.account);
            }
            for (int msgNum = 0; msgNum < msgs.length; msgNum++) {
                byte[] bsContent = null;
                String msgId = null;
                try {
                    String[] ids = msgs[msgNum].getHeader("Message-ID");
                    if (ids != null && ids.length > 0) {
                        msgId = ids[0];
                    }
                    // A message with no Message-ID header is never skipped and never recorded, so
                    // every run imports it again.
                    if (msgId != null && hsIndex.containsKey(msgId)) {
                        continue;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    msgs[msgNum].writeTo(baos);
                    bsContent = baos.toByteArray();
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                int ilen = bsContent.length;
                System.out.println(username + " msgNum z:" + msgNum);
                // Only a return of 0 counts as imported, and the size is the full raw length
                // including headers; e.g. three converted messages of 1000, 2000 and 500 bytes
                // give a count of 3 and a size of 3500.
                if (ConvertUtil.convertRawBs(userinfo, bsContent, false, "send") == 0) {
                    cr.m_iCurConvertTotalNum++;
                    cr.m_lCurConvertTotalSize += (long) ilen;
                    if (msgId != null) {
                        // Recording the ID right away also skips a later message in this same run
                        // that carries the same Message-ID.
                        hsIndex.put(msgId, msgId);
                    }
                }
            }
            // The index is written back only when it was loaded, i.e. when the folder held at
            // least one message.
            if (hsIndex != null) {
                this.saveInputIndex(userinfo.account, hsIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // The folder is closed before the store that owns it.
                if (folder != null)folder.close(true);
                if (store != null)store.close();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        return cr;
    }

    /**
     * Replaces the index file named by the account's getPOP3InputIndexFile with the table written
     * by Java serialization; any exception is caught here and never reaches convert.
     */
    private void saveInputIndex(UserAccount ua, Hashtable hs) {
        String strIndexFile = ua.getPOP3InputIndexFile();
        try {
            java.io.File f = new java.io.File(strIndexFile);
            if (f.exists()) {
                f.delete();
            }
            java.io.FileOutputStream fosIndex = new java.io.FileOutputStream(strIndexFile);
            java.io.ObjectOutputStream oosIndex = new java.io.ObjectOutputStream(fosIndex);
            oosIndex.writeObject(hs);
            oosIndex.close();
            fosIndex.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the serialized table from the index file, or a new empty table when the file is
     * missing, cannot be read or holds null.
     */
    private Hashtable getAlreadyInputIndex(UserAccount ua) {
        String strIndexFile = ua.getPOP3InputIndexFile();
        Hashtable hsRet = null;
        try {
            java.io.FileInputStream fisIndex = new java.io.FileInputStream(strIndexFile);
            java.io.ObjectInputStream oisIndex = new java.io.ObjectInputStream(fisIndex);
            hsRet = (Hashtable) oisIndex.readObject();
            oisIndex.close();
            fisIndex.close();
        } catch (Exception e) {
        }
        if (hsRet == null) {
            hsRet = new Hashtable();
        }
        return hsRet;
    }

    public static void printMessage(javax.mail.Message message) {
        try {
            String from = ((InternetAddress) message.getFrom()[0]).getPersonal();
            if (from == null) {
                from = ((InternetAddress) message.getFrom()[0]).getAddress();
            }

            String subject = message.getSubject();
            Part messagePart = message;
            Object content = messagePart.getContent();
            if (content instanceof Multipart) {
                messagePart = ((Multipart) content).getBodyPart(0);
            }
            String contentType = messagePart.getContentType();
            if (contentType.startsWith("text/plain")
                    || contentType.startsWith("text/html")) {
                InputStream is = messagePart.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String thisLine = reader.readLine();
                while (thisLine != null) {
                    thisLine = reader.readLine();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Hashtable m_hsMatchUseraccount = null;

    public Hashtable getUserPath(String domain) {
        Hashtable hsRet = new Hashtable();
        if (domain == null) {
            return hsRet;
        }
        domain = "@" + domain; //附上@符号做后面的比较
        Enumeration enumx = this.m_hsMatchUseraccount.keys();
        String strUseraccount = null;
        String strUsername = null;
        while (enumx.hasMoreElements()) {
            strUseraccount = (String) enumx.nextElement();
            strUsername = (String) this.m_hsMatchUseraccount.get(strUseraccount);
            if (strUseraccount.endsWith(domain)) {
                hsRet.put(strUsername, strUseraccount);
            }
        }
        return hsRet;
    }

    public void close() {
    }

	@Override
	public void init(String path, String cond, String defaultdomain,
			String defaultPassword, String db_driver, String db_url,
			String db_user, String db_pass) {
	}
}
