/*
 * Imports a user's stored mail from a MySQL database into local Maildir folders, one saved message
 * per database row. init must run first: it splits cond into the database URL, user and password,
 * stores the domain, and maps each entry under path/domain to "entry@domain". convert then runs
 * importRecv and importSent for the user's uid. Each import opens its own connection, joins email,
 * email_body and email_box, creates any folder named by BOX_NAME that the user lacks, and saves
 * every row as a message. Both imports add their counts and sizes to one ConvertResult.
 * getUserPath returns the init map filtered to one domain.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import dorvetix.mime.Message;
import dorvetix.util.Folder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.FolderAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;
import dorvetix.web.UserInfo;

/**
 * @see dorvetix.init.convertor.Convertor
 */
public class Convertor4FDTS implements Convertor {
	/**
	 * Set by init to the base path, then replaced by path/domain once the scan finishes; an early
	 * return from the scan leaves the base path.
	 */
	private String m_path = null;

	private String m_cond = null;

	private String m_domain = null;

	/**
	 * Keys are "user@domain" and values are absolute paths of the entries found by init; init
	 * clears it on each call.
	 */
	private Hashtable hsUserPath = new Hashtable();

	public String getName() {
		return "FDTS";
	}

	/**
	 * Creates nothing and always returns 0.
	 */
	public  int createUser(String username,String domain,String defaultPassword) {
		return 0;
	}

	Hashtable m_hsBSI_USER = new Hashtable();
	// 数据库连接信息
	private String m_dbURL = "";
	private String m_dbUsername = "";
	private String m_dbPassword = "";
	/**
	 * 获得连接
	 */
	private Connection getConn() throws Exception {
		// The driver class is loaded by name so that DriverManager can resolve the MySQL URL; each
		// call returns a new connection, which the caller must close.
		Class.forName("com.mysql.jdbc.Driver");
		Properties db_prop = new Properties();
		db_prop.put("user", m_dbUsername) ;
		db_prop.put("password", m_dbPassword) ;
		db_prop.put("autoReconnect","true");
		return DriverManager.getConnection(m_dbURL,db_prop);
	}

	/**
	 * 初始化
	 * @param path 从此目录查找旧用户的
	 * @param cond 搜索条件，如：数据库连接信息
	 */
	public void init(String path, String cond,String defaultdomain, String defaultPassword) {
		System.out.println("开始调用导入程序~~~~~~1~~~~~~~~~~");
		String pws = "";
		Connection conn = null;
		// cond must split into exactly three parts, "url;user;password", or init returns with the
		// previous settings and map left as they were. String.split drops trailing empty parts, so
		// "url;user;" gives two parts and is rejected.
		String[] strs = cond.split(";");
		if(strs == null) return;
		if(strs.length != 3)	return;
		m_domain = defaultdomain;

		// 数据库连接信息：URL;用户名;密码
		m_dbURL = strs[0];
		m_dbUsername = strs[1];
		m_dbPassword = strs[2];

		try {
			m_path = path;
			hsUserPath.clear();
			// Users are looked up one level down, under the directory named after the domain.
			path += SysConts.FILE_SEPARATOR + m_domain;
			System.out.println(" init 方法1 " + path);
			File fPath = new File(path);
			if (!fPath.exists() || !fPath.isDirectory()) {
				return;
			}
			System.out.println(" init 方法2");

			File[] fUsers = fPath.listFiles();
			// listFiles returns null when the directory cannot be read.
			if (fUsers == null) {
				return;
			}
			System.out.println(" init 方法3");

			for (int i = 0; i < fUsers.length; i++) {
				String strUserPath = fUsers[i].getAbsolutePath();
				String username = fUsers[i].getName();
				System.out.println(" init 方法4 username:" + username);
				if (username.equals(".") || username.equals("..")) {
					continue;
				}

				String mailAccount = username + "@" + m_domain;
				hsUserPath.put(mailAccount, strUserPath);
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		// Also reached after an exception in the scan, which is printed and not rethrown.
		m_path = path;

		System.out.println(" init 方法执行结束=xx============================================");
	}

	/**
	 * 转换用户邮件
	 * @param userinfo 用户对象
	 * @return 转换结果统计对象 
	 */
	public ConvertResult convert(UserInfo userinfo) {
		System.out.println(" convert 方法开始执行=============================================");
		String mailAccount = userinfo.getDefaultMailAddress();
		String strUserPath = (String) hsUserPath.get(mailAccount);
		ConvertResult cr = new ConvertResult();
		
		// Falls back to the user's own domain when init did not supply one; the value then stays
		// set for later calls.
		if(m_domain == null || "".equals(m_domain)) {
			m_domain = userinfo.domain;	
		}

		// Received mail is imported before sent mail, and both imports add to the same cr.
		importRecv(userinfo.getUid(),cr);
		importSent(userinfo.getUid(),cr);

		return cr;
	}
	
	/**
	 * 倒入以前发送的邮件
	 * @param username
	 * @param cr
	 */
	private void importSent(String username,ConvertResult cr) {
		Connection conn = null;
		try {
			if(conn == null) {
				conn = getConn();
			}
			
			String folderPath = null;
			
			String temppath = MailMain.s_config.getServerTempPath();

			// Selects every row whose sender id FROM_ID equals the user's uid; BOX_NAME decides
			// which folder the message goes into.
			String sql = " select e.EMAIL_ID,e.DELETE_FLAG,ebo.BOX_NAME,eb.FROM_ID,eb.TO_ID2,eb.COPY_TO_ID,eb.SECRET_TO_ID,eb.SUBJECT,eb.CONTENT,eb.ATTACHMENT_ID,eb.ATTACHMENT_NAME,eb.SEND_TIME2  from email e,email_body eb ,email_box ebo where e.BODY_ID = eb.BODY_ID and e.BOX_ID = ebo.BOX_ID " +
					" and eb.FROM_ID=?";
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, username);
			ResultSet rs = stm.executeQuery();
			while(rs.next()) {
				String deleteflag = rs.getString("DELETE_FLAG");
				String folder = rs.getString("BOX_NAME");

				// The folder list is read again for each row, so a folder created for an earlier
				// row is found by findFolderDesc and not created twice.
				ArrayList alFolder = MessageAdmin.getFolderList(m_domain,username,0);
				if (alFolder == null)
					return;

				Folder tempFolder = MessageAdmin.findFolderDesc(alFolder, folder);
				if (tempFolder == null) {
					tempFolder = new Folder();
					tempFolder.FolderDesc = folder;
					// A new folder gets the index after the last one: with 5 folders it gets 6. It
					// is saved into the list before being added by name.
					tempFolder.FolderIndex = alFolder.size() + 1;
					tempFolder.FolderName = folder;
					tempFolder.ImapName = tempFolder.FolderDesc;
					tempFolder.Sub = true;
					alFolder.add(tempFolder);
					FolderAdmin.save(m_domain, username, alFolder);
					FolderAdmin.add(m_domain, username, folder);
				}
								
				// Target is <user path>/Maildir/<BOX_NAME>.
				folderPath = UserAccount.getSuitUserPath(username, m_domain) + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + folder;


				Message tempMsg = new Message(Message.MSG_MAILDIR);
				tempMsg.m_SendCharset = SysConts.New_InCharSet;
				if (tempMsg.m_hsOtherHeader == null)
					tempMsg.m_hsOtherHeader = new java.util.Hashtable();

				boolean bHtml = true;
				boolean bIninline = false;
				
				int MailId = rs.getInt("EMAIL_ID");
				String strTemp = rs.getString("CONTENT");
				tempMsg.setBody(strTemp);
				
				strTemp = rs.getString("SUBJECT");
				// Unlike importRecv, the subject is passed through Util.formatRequest with the
				// server OS and the inbound charset.
				strTemp = Util.formatRequest(strTemp, MailMain.s_os,SysConts.New_InCharSet);
				tempMsg.setSubject(strTemp);
				
				strTemp = rs.getString("FROM_ID");
				// Database ids carry no domain, so the configured domain is appended.
				tempMsg.setFrom(strTemp + "@" + m_domain);
				
				strTemp = rs.getString("TO_ID2");
				// The comma list of recipient ids becomes "id@domain;" entries, used for both To
				// and the real recipients.
				strTemp = splitEmail(strTemp);
				tempMsg.setTo(strTemp);
				tempMsg.setRealTo(strTemp);
				
				// CC and BCC are passed as stored, without a domain appended.
				strTemp = rs.getString("COPY_TO_ID");	
				tempMsg.setCc(strTemp);
				
				strTemp = rs.getString("SECRET_TO_ID");		
				tempMsg.setBCc(strTemp);
				
				Timestamp ts = rs.getTimestamp("SEND_TIME2");
				// A NULL SEND_TIME2 leaves the send date unset.
				if (ts != null) {
					long lTime = ts.getTime();
					tempMsg.setSendDate(new Date(lTime));
				}
				
				// Called with the save-mail send type and the Maildir folder path, with the server
				// temp path from the config.
				tempMsg.SendMsg(MailMain.m_defaultMs, temppath, null, folderPath,
						null, null, m_domain, Message.SENDTYPE_SAVEMAIL, bHtml,"convertor");

				// Each row adds the message's future size and one to the count.
				cr.m_lCurConvertTotalSize += tempMsg.getFutureSize();
				cr.m_iCurConvertTotalNum ++;
								
			}
			
			rs.close();
			stm.close();

		} catch(Exception e) {
			e.printStackTrace();
		}
		// Closing is done in its own try so that a failed close is ignored.
		try {
			if(conn != null) conn.close();
		} catch (Exception e) {}
		
	}

	/**
	 * 倒入以前收到的邮件
	 * @param username
	 * @param cr
	 */
	private void importRecv(String username,ConvertResult cr) {
		Connection conn = null;
		try {
			if(conn == null) {
				conn = getConn();
			}
			String folderPath = null;
			
			String temppath = MailMain.s_config.getServerTempPath();

			// Selects rows whose recipient list TO_ID2 contains the user's uid.
			String sql = " select e.EMAIL_ID,e.DELETE_FLAG,ebo.BOX_NAME,eb.FROM_ID,eb.TO_ID2,eb.COPY_TO_ID, " +
					" eb.SECRET_TO_ID,eb.SUBJECT,eb.CONTENT,eb.ATTACHMENT_ID,eb.ATTACHMENT_NAME,eb.SEND_TIME2  " +
					" from email e,email_body eb,email_box ebo where e.BODY_ID = eb.BODY_ID and e.BOX_ID = ebo.BOX_ID and " +
					" concat(',', eb.TO_ID2, ',') like ?";
			PreparedStatement stm = conn.prepareStatement(sql);
			// TO_ID2 is wrapped in commas so the pattern finds the id as a whole list entry,
			// whether or not a comma follows it in the stored value.
			stm.setString(1, "%," + username + ",%");
			ResultSet rs = stm.executeQuery();
			while(rs.next()) {
				String deleteflag = rs.getString("DELETE_FLAG");
				String folder = rs.getString("BOX_NAME");
				ArrayList alFolder = MessageAdmin.getFolderList(m_domain,username,0);
				if (alFolder == null)
					return;

				Folder tempFolder = MessageAdmin.findFolderDesc(alFolder, folder);
				if (tempFolder == null) {
					tempFolder = new Folder();
					tempFolder.FolderDesc = folder;
					tempFolder.FolderIndex = alFolder.size() + 1;
					tempFolder.FolderName = folder;
					tempFolder.ImapName = tempFolder.FolderDesc;
					tempFolder.Sub = true;
					alFolder.add(tempFolder);
					FolderAdmin.save(m_domain, username, alFolder);
					FolderAdmin.add(m_domain, username, folder);
				}
								
				folderPath = UserAccount.getSuitUserPath(username, m_domain) + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + folder;


				Message tempMsg = new Message(Message.MSG_MAILDIR);
				tempMsg.m_SendCharset = SysConts.New_InCharSet;
				if (tempMsg.m_hsOtherHeader == null)
					tempMsg.m_hsOtherHeader = new java.util.Hashtable();

				boolean bHtml = true;
				boolean bIninline = false;
				
				int MailId = rs.getInt("EMAIL_ID");
				String strTemp = rs.getString("CONTENT");
				tempMsg.setBody(strTemp);
				
				strTemp = rs.getString("SUBJECT");
				// The subject is used as read from the database.
				tempMsg.setSubject(strTemp);
				
				strTemp = rs.getString("FROM_ID");
				tempMsg.setFrom(strTemp + "@" + m_domain);
				
				strTemp = rs.getString("TO_ID2");
				strTemp = splitEmail(strTemp);
				tempMsg.setTo(strTemp);
				tempMsg.setRealTo(strTemp);
				
				strTemp = rs.getString("COPY_TO_ID");	
				tempMsg.setCc(strTemp);
				
				strTemp = rs.getString("SECRET_TO_ID");		
				tempMsg.setBCc(strTemp);
				
				Timestamp ts = rs.getTimestamp("SEND_TIME2");
				if (ts != null) {
					long lTime = ts.getTime();
					tempMsg.setSendDate(new Date(lTime));
				}
				
				tempMsg.SendMsg(MailMain.m_defaultMs, temppath, null, folderPath,
						null, null, m_domain, Message.SENDTYPE_SAVEMAIL, bHtml,"convertor");

				cr.m_lCurConvertTotalSize += tempMsg.getFutureSize();
				cr.m_iCurConvertTotalNum ++;
								
			}
			
			rs.close();
			stm.close();

		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			if(conn != null) conn.close();
		} catch (Exception e) {}
		
	}

	/* （非 Javadoc）
	 * @see dorvetix.init.convertor.Convertor#close()
	 */
	public void close() {

	}

	/* （非 Javadoc）
	 * @see dorvetix.init.convertor.Convertor#init(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void init(String path, String cond, String defaultdomain,
			String defaultPassword, String db_driver, String db_url,
			String db_user, String db_pass) {

	}

	public Hashtable getUserPath(String domain) {
		System.out.println("getUserPath domain:" + domain);

		if (domain == null)
			return null;

		Hashtable hsRet = new Hashtable();
		Enumeration enumx = hsUserPath.keys();
		while (enumx.hasMoreElements()) {
			String mailAccount = (String) enumx.nextElement();
			String strUserPath = (String) hsUserPath.get(mailAccount);

			String strDomain = Util.getDomain(mailAccount);
			String strUsername = Util.getUsername(mailAccount);

			System.out.println("getUserPath mailAccount:" + mailAccount);
			if (strDomain.toLowerCase().equals(domain)) {
				hsRet.put(strUsername, strUserPath);
				System.out.println("getUserPath add path:" + strUserPath);
			}
		}

		return hsRet;
	
	}

	private String splitEmail(String emails) {
		StringBuffer result = new StringBuffer();
		if(emails != null) {
			String[] mails = emails.split(",");
			for(int i = 0; i < mails.length; i++) {	
				result.append(mails[i] + "@" + m_domain);
				result.append(";");
			}
		}		
		return result.toString();		
	}
	
	/**
	 * Splits on a literal asterisk; a null input returns null.
	 */
	private String[] splitFileName(String sFile) {	
		String[] s = null;
		if(sFile != null) {
			s = sFile.split("\\*");
		}
		return s;		
	}

	/**
	 * Splits on commas; a null input returns null.
	 */
	private String[] splitFileId(String sId) {
		String[] s = null;
		if(sId != null) {
			s = sId.split(",");
		}
		return s;
	}

}
