/*
 * Reads users.ldif from the configured path, collects each record's uid and password, and creates
 * a local account for each uid in the default domain. init clears the per-domain cache and calls
 * getUserPath once with the default domain. getUserPath parses the file, builds a username-to-path
 * table and caches it under that domain, then calls UserAccountAdmin.CreateUserAccount for every
 * stored password. createUser delegates to ConvertUtil with m_hsUserAccountPath, and convert
 * returns an empty result.
 */
package dorvetix.init.convertor;

import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.init.ConvertUtil;
import dorvetix.io.ReadLineInput;
import dorvetix.util.Base64Decoder;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.MD5;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

public class Convertor4EYou_users_ldif implements Convertor {
	
	private String m_path = null;
	private String m_cond = null;
	private String m_defaultdomain = null;
	private Hashtable m_hsUserPath = new Hashtable();					// <String domain, Hashtable(<String username, String userpath>....)>
	private Hashtable m_hsUserAccountPath = new Hashtable();					// <String username@domain, String userpath>
	
	public String getName() {
		return "EYou_users_ldif";
	}	
	
	// return: 0：创建成功；
	//		   1：用户名错误，格式错误或存在空格、非法字符
	//		   2：域错误，没有此域或者域名格式错误
	//		   3：用户名已存在
	//		   8：内部错误		
	public int createUser(String username, String domain, String defaultPassword) {
		return ConvertUtil.createUser(m_hsUserAccountPath, username, domain, defaultPassword);
	}
	public void init(String path, String cond, String defaultdomain, String defaultPassword) {
		m_path = path;
		m_cond = cond;
		m_defaultdomain = defaultdomain;

		m_hsUserPath.clear();

		getUserPath(m_defaultdomain);
	}
	
	/**
	 * Maps uid to converted password; getUserPath fills it and it is kept across calls, so every
	 * entry collected so far is passed to CreateUserAccount on each uncached getUserPath call.
	 */
	private Hashtable hsUserPassword = new Hashtable();
	public static void main (String[] args) {
		String str1 = "{md5}6T0W6sWZ9Rulqzdop0wI8A==";
		str1 = getPassword(str1);
		str1 = "";
	}
	
	// base64 解码; 若为 {md5}+base64, 转换为 {md5}+十六进制串
	private static String getPassword(String strPassword) {
		// The whole value is base64-decoded first, since the parser keeps the text after
		// "userPassword::". Only when the decoded text starts with {md5} is the rest decoded again
		// and turned into {md5} plus hex. Decoding to a String uses the platform default charset,
		// and if a step throws, the value reached so far is returned.
		try {
			byte[] bs = strPassword.getBytes("iso-8859-1");
			Base64Decoder b64Decoder = new Base64Decoder();
			byte[] bs64 = b64Decoder.decode(bs);
			strPassword = new String(bs64);
			
			if (!strPassword.startsWith("{md5}"))		return strPassword;
			strPassword = strPassword.substring(5);
			bs = strPassword.getBytes("iso-8859-1");
			b64Decoder = new Base64Decoder();
			bs64 = b64Decoder.decode(bs);
			strPassword = new String(bs64);
			
			byte[] bsBin = bs64;
			strPassword = MD5.toHex(bsBin);
			strPassword = "{md5}" + strPassword;
		} catch (Exception e) {
			
		}
		return strPassword;
	}
	
	// return: Hashtable<String username, String userpath>
	public Hashtable getUserPath(String domain) {
		System.out.println("getUserPath 1" + domain);
		// A null domain returns null; failing to open users.ldif also returns null without caching
		// anything, so a later call tries the file again.
		if (domain == null)				return null;

		Hashtable hsUser = (Hashtable)m_hsUserPath.get(domain);
		if (hsUser != null) {
			return hsUser;
		}
		
		hsUser = new Hashtable();
		// The file path does not depend on domain: every domain key reads the same users.ldif, and
		// accounts are always created in m_defaultdomain.
		String strUsersFile = m_path + System.getProperty("file.separator") + "users.ldif";
		RandomAccessFile rafMbox = null;
		try {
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
		String strUid = null;
		String strPassword = null;
		
		int y = 0;
		// A record is taken when a blank line or the end of the file follows it.
		while ((szSpoolLine = ReadLineInput.ReadLine(rafMbox, true, lObj, bb, temp_bs)) != null || strUid != null) {
			// Treating end of file as an empty line flushes a final record that has no trailing
			// blank line.
			if (szSpoolLine == null)	szSpoolLine = new byte[0];
			strLine = null;
			try {
				strLine = new String(szSpoolLine, "iso-8859-1");	
			} catch (Exception e) {
			}
			
			strLine = strLine.trim();
			if (strLine.equals("")) {
				// A blank line with no uid pending also discards any password already seen, so
				// that password is never carried into the next record.
				if (strUid == null)	{
					strPassword = null;
					continue;
				}
				
				String username = strUid;
				
				try {
					if (strPassword == null) {
						strPassword = "";
					} else {
						strPassword = getPassword(strPassword);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				hsUserPassword.put(
						username,
						strPassword);
				// The path is m_path/<first letter of uid>/user/<uid>; for uid "alice" under /data
				// this gives /data/a/user/alice. A repeated uid overwrites both its password and
				// its path.
				String userPath = m_path + System.getProperty("file.separator") + username.substring(0, 1)
					+ System.getProperty("file.separator") + "user" + System.getProperty("file.separator")
					+ username;
				
				y++;
				System.out.println("x" + "getUserPath " + y + ": " + username);
				hsUser.put(username, userPath);

				strUid		= null;
				strPassword	= null;
				continue;
			}
			
			// -------------------------------
			// 处理
			int iIndex = strLine.indexOf(":");
			// Lines with no colon, and any key other than uid or userPassword, are ignored.
			if (iIndex == -1)				continue;
			String strKey	= strLine.substring(0, iIndex);
			String strValue	= strLine.substring(iIndex + 1);
			
			strKey = strKey.trim();
			strValue = strValue.trim();
			if (strKey.equals("uid")) {
				strUid = strValue;
			} else if (strKey.equals("userPassword")) {
				// 去掉 "::" 的第二个冒号
				try {
					// For "userPassword:: abc" the key is userPassword and the text after the
					// first colon is ": abc", so dropping one char and trimming leaves "abc".
					strPassword = strValue.substring(1);
					strPassword = strPassword.trim();
				} catch (Exception e) {
					strPassword = "";
				}
			}
			bb.clear();
		}
		

		try {
			rafMbox.close();
		} catch (Exception e) {
		}

		if (hsUser != null) {
			m_hsUserPath.put(domain, hsUser);
		}
		
		Enumeration enumx = hsUserPassword.keys();
		while(enumx.hasMoreElements()) {
			String username = (String)enumx.nextElement();
			String pasword = (String)hsUserPassword.get(username);
			UserAccountAdmin.CreateUserAccount(	username,
					 m_defaultdomain,
					 pasword,
					 -1,
					 -1);
		}
		
		return hsUser;
	}
	
	

	public ConvertResult convert(UserInfo userinfo) {
		String unilement = userinfo.getUid();
		String domain = userinfo.domain;
		
		return new ConvertResult();
	}
	
	public void close() {
		
	}
	public void init(String path, String cond, String defaultdomain,
			String defaultPassword, String db_driver, String db_url,
			String db_user, String db_pass) {
		
	}
	
}
