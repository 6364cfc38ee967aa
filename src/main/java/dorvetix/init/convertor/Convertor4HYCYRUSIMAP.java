/*
 * Imports users and mail from a directory that holds an LDIF user list, users.ldif, plus one mail
 * directory per user. init stores the path and default domain, clears the per-domain cache and
 * calls getUserPath. getUserPath parses the LDIF into a username-to-path table, caches it by
 * domain and creates an account for every parsed user with the decoded password. convert looks up
 * the user's directory in that cache. It converts the directory as "new" mail and its sent-mail
 * subdirectory as "send" mail through ConvertUtil.convertRawPath.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.init.ConvertUtil;
import dorvetix.io.ReadLineInput;
import dorvetix.util.Base64Decoder;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * @see dorvetix.init.convertor.Convertor
 */
public class Convertor4HYCYRUSIMAP implements Convertor {
	private String m_path = null;

	private String m_cond = null;
	
	private String m_defaultdomain = null;

	/**
	 * Maps each domain to its username-to-path table; only getUserPath fills it.
	 */
	private Hashtable m_hsUserPath = new Hashtable();
	
	private Hashtable m_hsUserAccountPath = new Hashtable();
	public String getName() {
		return "HYCYRUSIMAP";
	}

	public  int createUser(String username,String domain,String defaultPassword) {
		return ConvertUtil.createUser(this.m_hsUserAccountPath,username,domain,defaultPassword);
	}
	
	/**
	 * 初始化
	 * @param path 从此目录查找旧用户的
	 * @param cond 搜索条件，如：数据库连接信息
	 */
	public void init(String path, String cond,String defaultdomain, String defaultPassword) {
		m_path = path;
		m_cond = cond;
		m_defaultdomain = defaultdomain;
		// Clearing forces the LDIF to be read again on the next getUserPath for any domain.
		m_hsUserPath.clear();
		
		//转入邮件前,把用户加进去
		getUserPath(m_defaultdomain);
	}

	// 用户名 -> 密码
	private Hashtable hsUserPassword = new Hashtable();
	
	public Hashtable getUserPath(String domain) {
		System.out.println("getUserPath 1" + domain);

		if (domain == null)
			return null;

		// A cached table is returned without reading the file or creating accounts again.
		Hashtable hsUser = (Hashtable) m_hsUserPath.get(domain);
		if (hsUser != null) {
			return hsUser;
		}

		hsUser = new Hashtable();
		hsUserPassword.clear();

		String strUsersFile = m_path + System.getProperty("file.separator") + "users.ldif";
		RandomAccessFile rafMbox = null;
		try {
			// If the file cannot be opened, null is returned and nothing is cached, so a later
			// call tries again.
			rafMbox = new RandomAccessFile(strUsersFile, "r");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
System.out.println("getUserPath 2");
		byte[] szSpoolLine = null;
		LongObj lObj = new LongObj();
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[8192];
		String strLine = null;
		
		String strMail = null;
		String strPassword = null;
		
		int y = 0;
		
		boolean bEof = false;
		while (!bEof) {
			szSpoolLine = ReadLineInput.ReadLine(rafMbox, true, lObj, bb, temp_bs);
			if (szSpoolLine == null) {
				// 文件结束时按空行处理，保存最后一条记录
				bEof = true;
				szSpoolLine = new byte[0];
			}
			strLine = null;
			try {
				// ISO-8859-1 maps each byte to one character, so any line converts.
				strLine = new String(szSpoolLine, "iso-8859-1");
			} catch (Exception e) {
			}
			
			strLine = strLine.trim();

			// 空行表示一条 LDIF 记录结束
			if(strLine.equals("")) {
				
				// A record without a mailRoutingAddress in the requested domain is dropped along
				// with its password.
				if(strMail == null) {
					strPassword = null;
					continue;
				}
				int iAt = strMail.indexOf("@");
				if(iAt == -1) {
					strMail = null;
					strPassword = null;
					continue;
				}
				
				String username = strMail.substring(0,iAt);
								
				try {
					if(strPassword == null)
						strPassword = "";
					else {						
						byte [] bs = strPassword.getBytes("iso-8859-1");
						Base64Decoder b64Decoder = new Base64Decoder();
						// The value is base64-decoded and turned into a String with the platform
						// default charset; if decoding throws, the undecoded value is kept.
						byte [] bs64 = b64Decoder.decode(bs);						
						strPassword = new String(bs64);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
								
				hsUserPassword.put(username,strPassword);

				// Mail is expected at <path>/<first letter>/user/<username>, so "u1" maps to
				// <path>/u/user/u1.
				String userPath = m_path + System.getProperty("file.separator") + username.substring(0,1) + System.getProperty("file.separator") + "user" + System.getProperty("file.separator") + username;
				
				y ++;
				
				System.out.println("xgetUserPath " + y + ": " + username);
				
				hsUser.put(username,userPath);

				strMail = null;
				strPassword = null;
				
				continue;
			}
			
			// Lines without a colon are skipped; key and value are split at the first colon.
			int iIndex = strLine.indexOf(":");
			if(iIndex == -1) continue;
			
			String strKey = strLine.substring(0,iIndex);
			String strValue = strLine.substring(iIndex+1);
			strKey = strKey.trim();
			strValue = strValue.trim();
			
			if(strKey.equals("mailRoutingAddress")) {
				// Only addresses in the requested domain are kept, so records from other domains are
				// dropped at the blank line.
				if(strValue.endsWith("@" + domain ))
					strMail = strValue;
				continue;
			}
			
			if(strKey.equals("userPassword")) {
				try {
					// In LDIF a base64 value follows "::", so after the split at the first colon
					// the value still starts with ":", which substring(1) removes.
					strPassword = strValue.substring(1);
					strPassword = strPassword.trim();
				} catch (Exception e) {
					strPassword = "";
				}
				continue;
			}
		}

		try {
			rafMbox.close();
		} catch (Exception e) {
		}

		if (hsUser != null)
			m_hsUserPath.put(domain, hsUser);

		//这里呢的创建用户即，导入所有的用户,用来用户登录时检验用户
		Enumeration enumx = hsUserPassword.keys();
		while (enumx.hasMoreElements()) {
			String username = (String) enumx.nextElement();
			String pasword = (String)hsUserPassword.get(username);
				dorvetix.web.UserAccountAdmin.CreateUserAccount(username, domain,pasword, -1, -1);
		}

		return hsUser;
	}
	
	/**
	 * 转换用户邮件
	 * @param userinfo 用户对象
	 * @return 转换结果统计对象 
	 */
	public ConvertResult convert(UserInfo userinfo) {
		String username = userinfo.getUid();
		String domain = userinfo.domain;
		ConvertResult cr = new ConvertResult();

		// A domain that getUserPath has not cached yields an empty result.
		Hashtable hsUser = (Hashtable) m_hsUserPath.get(domain);
		if (hsUser == null)
			return cr;

		String userpath = (String) hsUser.get(username);
		
		File fpath = new File(userpath);
		
		int iRetConvert = 0;
		
		System.out.println("user:" + userinfo.getDefaultMailAddress() + " path:" + fpath.getAbsolutePath());
		if (fpath != null) {
			// The pattern passed last matches names starting with "cyrus."; both calls add to the
			// same cr.
			iRetConvert = ConvertUtil.convertRawPath(userinfo, fpath, "new",true, cr, null,"cyrus\\..*");
		}

		fpath = new File(userpath + SysConts.FILE_SEPARATOR + "sent-mail");

		if (fpath != null) {
			iRetConvert = ConvertUtil.convertRawPath(userinfo, fpath, "send",false, cr, null,"cyrus\\..*");
		}

		return cr;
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
}
