/*
 * Imports each user's personal address book from an Extmail-style CSV file into the local address
 * book store. init walks the domain directories under the first configured maildir and calls
 * getUserPath for each one. getUserPath scans m_path/<domain> through ConvertUtil and caches
 * username-to-path tables both per domain and per username@domain. convert finds the user's path
 * in that cache, reads Maildir/abook.cf, maps header columns onto Address fields and saves the
 * personal list, while createUser uses the username@domain table.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.init.ConvertUtil;
import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

public class Convertor4Extmail_addressbook implements Convertor {
	
	private String m_path = null;
	private String m_cond = null;
	private Hashtable m_hsUserPath = new Hashtable();					// <String domain, Hashtable(<String username, String userpath>....)>
	private Hashtable m_hsUserAccountPath = new Hashtable();					// <String username@domain, String userpath>
	
	public String getName() {
		return "Extmail_addressbook";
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

		m_hsUserPath.clear();
		
		String strAccountsPath = MailMain.s_config.getFirstMaildir();
		File dfAccounts=new File(strAccountsPath);
		// Only subdirectory names are used as domains, but users are looked up under m_path with
		// the name lowercased; a domain missing there caches an empty table.
		File[] fsDomain=dfAccounts.listFiles();
		for(int ii=0;ii<fsDomain.length;ii++){
			if(fsDomain[ii].isFile())	continue;
			String tempDomain = fsDomain[ii].getName();
			getUserPath(tempDomain);
		}
		
	}
	
	// return: Hashtable<String username, String userpath>
	public Hashtable getUserPath(String domain) {
		if (domain == null)				return null;

		// Cached tables are returned as they are; only init resets the cache.
		Hashtable hsUser = (Hashtable)m_hsUserPath.get(domain);
		if (hsUser != null) {
			return hsUser;
		}
		
		hsUser = new Hashtable();
		String strDomainPath = m_path + System.getProperty("file.separator") + domain.toLowerCase();
		File fDomainPath = new File(strDomainPath);
		if (fDomainPath.exists() && fDomainPath.isDirectory()) {
			ConvertUtil.getUserFromPath_domainuser(fDomainPath, hsUser);
		}
		Enumeration enumx = hsUser.keys();
		while(enumx.hasMoreElements()) {
			String strUsername = (String)enumx.nextElement();
			String strPath = (String)hsUser.get(strUsername);
			// Also indexes each user path as username@domain; this is the table handed to
			// ConvertUtil.createUser.
			m_hsUserAccountPath.put(strUsername + "@" + domain, strPath);
		}
		
		if (hsUser != null) {
			m_hsUserPath.put(domain, hsUser);
		}

		return hsUser;
	}

	/**
	 * Charset for abook.cf; when it is set to empty, ServerConf.s_Default_Encoding is used
	 * instead.
	 */
	String m_filecharset = "GBK";
	public ConvertResult convert(UserInfo userinfo) {
		String username = userinfo.getUid();
		String domain = userinfo.domain;
		
		ConvertResult cr = new ConvertResult();
		
		Hashtable hsUser = (Hashtable)m_hsUserPath.get(domain);
		// A domain that init did not cache yields an empty result; an unknown user leaves userpath
		// null, so opening the file fails and is caught below.
		if (hsUser == null)				return cr;
		String userpath = (String)hsUser.get(username);
		
		
		UserAddrBook uab = userinfo.getAddrBook();
		AddressList addrlist = null;
		addrlist = uab.m_PersonalAddress;
		// The personal list is created and attached to the user's address book when absent, so new
		// addresses land in the same object that is later saved.
		if (addrlist == null) {
			addrlist = new AddressList();
			addrlist.init(userinfo.domain, userinfo.getUid(), "personal");
			uab.m_PersonalAddress = addrlist;
		}
		Address addr = null;
		try {
			String addrFile = userpath+SysConts.FILE_SEPARATOR+"Maildir"+SysConts.FILE_SEPARATOR+"abook.cf";
			RandomAccessFile raf = new RandomAccessFile(addrFile,"r");
			
			String[] strsItems = null;
			String[] tokenstrTemp = null;
			boolean bSetOrg = false;
			LongObj lo = new LongObj();
			byte[] bs = null;
			String strTemp = "";
			
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			int iRow = 0;
			while ((bs = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs)) != null) {
				strTemp = "";
				if (m_filecharset.equals( "")) {
					strTemp = new String( bs, ServerConf.s_Default_Encoding);	
				} else {
					strTemp = new String( bs, m_filecharset);
				}

				if (iRow==0) {
					// 第一行为字段名
					strsItems = strTemp.split("[,;]");
					for (int j = 0; j < strsItems.length; j++) {
						strsItems[j] = StringUtil.supertrim(strsItems[j], "\"");
					}
					iRow++;
					continue;
				}

				iRow++;
				tokenstrTemp = strTemp.split("[,;]");
				addr = new Address();
				addr.m_id = AddressFolder.createId();
				// Columns are matched by position up to the shorter of the row and the header, so
				// a four-name header with a two-field row reads only the first two fields. Name
				// matches in any case, Email also accepts maiaddr, and Company and Mobile must
				// match exactly.
				for (int i=0; i<tokenstrTemp.length && i<strsItems.length; i++) {
					if		(strsItems[i].equals("Name") ||
							strsItems[i].toLowerCase().equals("name")) {
						addr.Name = tokenstrTemp[i].trim();
						addr.Name = StringUtil.supertrim(addr.Name, "\"");
					} else if (strsItems[i].equals("Email") ||
							strsItems[i].toLowerCase().equals("maiaddr")) {
						addr.EmailAddress = tokenstrTemp[i].trim();
						addr.EmailAddress = StringUtil.supertrim(addr.EmailAddress, "\"");
					}  else if (strsItems[i].equals("Company")) {
						addr.Organization = tokenstrTemp[i].trim();
						addr.Organization = StringUtil.supertrim(addr.Organization, "\"");
					}  else if (strsItems[i].equals("Mobile")) {
						addr.Mobile = tokenstrTemp[i].trim();
						addr.Mobile = StringUtil.supertrim(addr.Mobile, "\"");
					}
				}
				// Rows without an email address are dropped and not counted.
				if (!Util.strIsEmpty(addr.EmailAddress)) {						
					addrlist.addAddress_id(addr, "");
					cr.m_iCurConvertTotalNum++;
				}
			}
			raf.close();
			// save runs only after the whole file is read; on an exception the stack trace is
			// printed, and cr keeps the count of rows added before it.
			addrlist.save();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return cr;
	}

	public void close() {
		
	}
	public void init(String path, String cond, String defaultdomain,
			String defaultPassword, String db_driver, String db_url,
			String db_user, String db_pass) {
		
	}
	
}
