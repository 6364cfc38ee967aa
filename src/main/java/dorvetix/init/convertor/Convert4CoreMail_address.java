/*
 * Imports a personal address book from per-account directories into each user's personal address
 * list. init scans the base directory and maps every subdirectory, as a lower-cased mail account,
 * to its absolute path; getUserPath and convert both read that map, so init must run first.
 * convert reads the account's address.txt line by line as GB2312 and collects contact records and
 * folder records into hashtables. It then creates the folders under the root folder and adds or
 * updates the contacts, saving either to the address file or through the database manager,
 * depending on AddressList.dataType.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.address.manager.impl.AddressFolderManagerImpl;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.init.ConvertUtil;
import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

public class Convert4CoreMail_address implements Convertor {
	private String m_path = null;

	private String m_maildirpath = null;

	private String m_cond = null;

	/**
	 * Lower-cased mail account to absolute directory path, filled by init and cleared on each init
	 * call.
	 */
	private Hashtable hsUserPath = new Hashtable();

	public String getName() {
		return "CoreMail_address";
	}

	public int createUser(String username, String domain, String defaultPassword) {
		return ConvertUtil.createUser(hsUserPath, username, domain,
				defaultPassword);
	}

	public void init(String path, String cond, String defaultdomain,
			String defaultPassword) {
		this.m_path = path;
		this.m_maildirpath = path;
		this.m_cond = cond;

		// Clearing first means a second init call replaces the earlier scan rather than merging
		// with it.
		hsUserPath.clear();

		File fPath = new File(this.m_maildirpath);
		if ((!fPath.exists()) || (!fPath.isDirectory()))
			return;

		Domain defaultDomain = DomainAdmin.getDefaultDomain();
		String strDefaultDomainName = defaultDomain.DomainName;
		if (defaultdomain == null) {
			defaultdomain = "";
		}
		if (!defaultdomain.equals("")) {
			strDefaultDomainName = defaultdomain;
		}

		if (!fPath.isDirectory()) {
			return;
		}
		String mailAccount = null;

		File[] fUsersPaths = fPath.listFiles();
		File fUser = null;
		for (int j = 0; j < fUsersPaths.length; j++) {
			fUser = fUsersPaths[j];

			if (fUser.isDirectory()) {
				mailAccount = fUser.getName();
				if ((mailAccount.equals(".")) || (mailAccount.equals("..")))
					continue;
				if (!mailAccount.contains("@")) {
					mailAccount = mailAccount.toLowerCase() + "@"
							+ strDefaultDomainName;
				}
				mailAccount = mailAccount.toLowerCase();

				String strUserPath = fUser.getAbsolutePath();

				this.hsUserPath.put(mailAccount, strUserPath);
			}

		}

	}

	public Hashtable getUserPath(String domain) {
		if (domain == null) {
			return null;
		}
		Hashtable hsRet = new Hashtable();

		Enumeration enumx = this.hsUserPath.keys();
		while (enumx.hasMoreElements()) {
			String mailAccount = (String) enumx.nextElement();
			String strUserPath = (String) this.hsUserPath.get(mailAccount);

			String strDomain = Util.getDomain(mailAccount);
			String strUsername = Util.getUsername(mailAccount);

			if (strDomain.toLowerCase().equals(domain)) {
				hsRet.put(strUsername, strUserPath);
			}
		}
		return hsRet;
	}

	public ConvertResult convert(UserInfo userinfo) {
		String mailAccount = userinfo.getDefaultMailAddress();
		// Null when init found no directory for this account; the path then starts with "null" and
		// opening the file fails into the catch below.
		String strUserPath = (String) this.hsUserPath.get(mailAccount);

		ConvertResult cr = new ConvertResult();
		String addressfilepath = strUserPath + SysConts.FILE_SEPARATOR
				+ "address.txt";

		MailMain.s_log.log("0", 4, 2010126,
				userinfo.getUseraccount_str() + " 's address path:"
						+ addressfilepath);

		RandomAccessFile raf = null;
		File tmpFile = new File(addressfilepath);
		try {
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			byte[] bsLine = null;
			LongObj lo = new LongObj();
			String sLine = null;

			raf = new RandomAccessFile(tmpFile.getAbsolutePath(), "r");
			bb.clear();
			bsLine = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs);

			// An empty file returns a result with nothing converted.
			if (bsLine == null) {
				return cr;
			}
			ArrayList al = new ArrayList();
			Hashtable ht = null;
			
			ArrayList fal = new ArrayList();
			Hashtable fht = null;
			
			boolean email_flag = false;
			boolean folder_flag = false;
			
			// Contact records run from an "EMAIL;PREF" line to the next "UID=[WST]:" line, and
			// each field is taken from after its tag up to "[L:". A line with a tag but no "[L:"
			// throws, and the catch then ends the import before anything is written.
			while (bsLine != null) {
				sLine = new String(bsLine, "GB2312");
				
				//循环读取每一行数据
				if (sLine.indexOf("EMAIL;PREF") > -1) {
					email_flag = true;
					ht = new Hashtable();
					
					String email = sLine.substring(sLine.indexOf("EMAIL;PREF=[WST]:")
							+ "EMAIL;PREF=[WST]:".length(),sLine.indexOf("[L:"));
					ht.put("email", email);
				}

				if (email_flag && sLine.indexOf("FN=[WST]:") > -1) {
					String name = sLine.substring(sLine.indexOf("FN=[WST]:")
								+ "FN=[WST]:".length(),sLine.indexOf("[L:"));
					ht.put("name", name);
				}
				
				if (email_flag && sLine.indexOf("Grouping=[WST]:") > -1) {
					String group = sLine.substring(sLine.indexOf("Grouping=[WST]:")
								+ "Grouping=[WST]:".length(),sLine.indexOf("[L:"));
					ht.put("group", group);
				}
				
				if (email_flag && sLine.indexOf("TEL;CELL;VOICE=[WST]:") > -1) {
					String mobile = sLine.substring(sLine.indexOf("TEL;CELL;VOICE=[WST]:")
								+ "TEL;CELL;VOICE=[WST]:".length(),sLine.indexOf("[L:"));
					ht.put("mobile", mobile);
				}
				
				if (email_flag && sLine.indexOf("TEL;WORK;VOICE=[WST]:") > -1) {
					String tel = sLine.substring(sLine.indexOf("TEL;WORK;VOICE=[WST]:")
							+ "TEL;WORK;VOICE=[WST]:".length(),sLine.indexOf("[L:"));
					ht.put("tel", tel);
				}
				
				if (email_flag && sLine.indexOf("TEL;WORK;FAX=[WST]:") > -1) {
					String fax = sLine.substring(sLine.indexOf("TEL;WORK;FAX=[WST]:")
							+ "TEL;WORK;FAX=[WST]:".length(),sLine.indexOf("[L:"));
					ht.put("fax", fax);
				}
				
				
				// The UID line closes the contact, so fields appearing after it are ignored until
				// the next EMAIL;PREF line starts a fresh table.
				if (email_flag && sLine.indexOf("UID=[WST]:") > -1) {
					//增加联系人
					if(ht != null && ! ht.isEmpty()){
						al.add(ht);
					}
					email_flag = false;
				}
				
				
				
				
				//文件夹信息
				if (sLine.trim().startsWith("N=[WST]:")) {
					folder_flag = true;
					fht = new Hashtable();
					
					String name = sLine.substring(sLine.indexOf("N=[WST]:")
							+ "N=[WST]:".length(),sLine.indexOf("[L:"));
					fht.put("name", name);
				}

				if (folder_flag && sLine.indexOf("UID=[WST]:") > -1) {
					String code = sLine.substring(sLine.indexOf("UID=[WST]:")
							+ "UID=[WST]:".length(),sLine.indexOf("[L:"));
					fht.put("code", code);
				}
				
				// A folder record is kept only once its X-TYPE line is seen; a record without one
				// is dropped when the next N= line replaces fht.
				if (folder_flag && sLine.indexOf("X-TYPE=[WST]") > -1) {
					if(fht != null && ! fht.isEmpty()){
						fal.add(fht);
					}
					folder_flag = false;
				}
				
				
				bb.clear();
				bsLine = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs);
			}
			
			//数据读完，开始转换
			if(al.size() > 0){
				converFolder(fal, userinfo);
			}
			converAddress(al, userinfo);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (Exception e) {
			}
		}
		return cr;
	}

	/**
	 * Adds each parsed folder directly under the root folder "/", using its UID as the folder id
	 * and its N value as the name. A name already present under the root is skipped, so repeated
	 * runs do not duplicate folders. The personal list is created and attached to the user's
	 * address book if it is missing.
	 */
	private static void converFolder(ArrayList al, UserInfo userinfo){
		String folderid = "/";
		//类型
		String foldertype = "personal";

		String dataType = AddressList.dataType;
		
		for(int i = 0; i < al.size(); i++){
			Hashtable tht = (Hashtable) al.get(i);
			
			String folderCode = (String)tht.get("code");
			String folderName = (String)tht.get("name");

			UserAddrBook uab = userinfo.getAddrBook();
			AddressList addrList = uab.m_PersonalAddress;
			if(addrList == null){
				addrList = new AddressList();
				addrList.init(userinfo.domain, userinfo.getUid(),
						"personal");
				uab.m_PersonalAddress = addrList;
			}

			AddressFolder fparentFolder = addrList
					.findAddressFolder_id(folderid);

			AddressFolder childFolder = fparentFolder
					.findCurAddressFolder(folderName);

			if (childFolder == null) {
				childFolder = new AddressFolder();
				childFolder.m_id = folderCode;
				childFolder.m_FolderName = folderName;
				childFolder.m_parentFolder = fparentFolder;

				// 其他的数据
				childFolder.username = userinfo.getUid();
				childFolder.domain = userinfo.domain;
				childFolder.m_foldertype = foldertype;
				childFolder.isLeaf = "Y";
				childFolder.pid = fparentFolder.m_id;

				//数据库方式
				if (dataType != null && !"".equals(dataType)
						&& dataType.equals("database")) {
					// In database mode a blank parent id is normalised to "/".
					if (childFolder.pid == null
							|| "".equals(childFolder.pid.trim())) {
						childFolder.pid = "/";
					}
				}

				fparentFolder.alAddressFolder.add(childFolder);

				if (childFolder != null) {
					if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
						MailMain.s_log.log("0", 2, 12897, userinfo
								.getUseraccount_str()
								+ " 增加个人地址簿(类型:"
								+ foldertype
								+ " 文件夹名:"
								+ childFolder.m_FolderName + ")");
					} else {
						MailMain.s_log.log("0", 2, 12897, userinfo
								.getUseraccount_str()
								+ " add addressfolder(foldertype:"
								+ foldertype
								+ " folder:"
								+ childFolder.m_FolderName + ")");
					}
				}

				//数据库方式，不用存文件
				if (dataType == null || "".equals(dataType)
						|| !dataType.equals("database")) {
					addrList.save();
				}
			}
		}
	}
	
	/**
	 * Adds or updates each parsed contact in the personal list. A contact matches an existing
	 * entry by trimmed name and folder id; a match has name and email overwritten but telephone,
	 * mobile and fax filled only where empty, while a new entry gets a fresh id from
	 * AddressList.createId.
	 */
	private static void converAddress(ArrayList al, UserInfo userinfo){
		// 表示标识类型:插入和更新
		String securityLevel = "save";
		AddressList addrlist = null;
		
		String dataType = AddressList.dataType;
		
		boolean add_flag = false;
		
		UserAddrBook uab = userinfo.getAddrBook();
		
		addrlist = uab.m_PersonalAddress;
		
		if(addrlist == null){
			addrlist = new AddressList();
			addrlist.init(userinfo.domain, userinfo.getUid(),
					"personal");
			
			uab.m_PersonalAddress = addrlist;
		}

		
		for(int i = 0; i < al.size(); i++){
			Hashtable ht = (Hashtable) al.get(i);
			
			String folderid = (String)ht.get("group");
			
			// A Grouping value becomes a folder id under the root, e.g. "Friends" gives
			// "/Friends"; no grouping gives "/".
			if(folderid == null){
				folderid = "/";
			}else{
				folderid = "/" + folderid;
			}
			
			String email = (String)ht.get("email");
			String name = (String)ht.get("name");
			if(name == null || "".equals(name)){
				// Without a name, one is derived from the email address by
				// MailCoder.getAddressName.
				name = MailCoder.getAddressName(email);
			}
			String tel = (String)ht.get("tel");
			String mobile = (String)ht.get("mobile");
			String fax = (String)ht.get("fax");
			
			Address addr = addrlist.findAddress_idname(name.trim(), folderid.trim());
			if (addr != null) {

				addr.m_foldertype = "personal";
				addr.Name = name;
				addr.EmailAddress = email;
				if(addr.Telephone == null || "".equals(addr.Telephone))
					addr.Telephone = tel;
				if(addr.Mobile == null || "".equals(addr.Mobile))
					addr.Mobile = mobile;
				if(addr.fax == null || "".equals(addr.fax))
					addr.fax = fax;
				
				addr.addressfolderid = folderid;

				add_flag = false;
				securityLevel = "update";

			} else {
				addr = new Address();
				addr.m_foldertype = "personal";
				addr.m_id = AddressList.createId();
				addr.Name = name;
				addr.EmailAddress = email;
				addr.Telephone = tel;
				addr.Mobile = mobile;
				addr.fax = fax;
				addr.addressfolderid = folderid;
				add_flag = true;
				securityLevel = "save";
			}


			//数据库方式，文件夹id只取最后一段
			if (dataType != null && !"".equals(dataType)&& "database".equals(dataType)) {
				String addressfolderid = folderid;
				// Only the last path segment is stored, e.g. "/Friends" becomes "Friends"; the
				// root "/" has length 1 and stays "/".
				if(addressfolderid.length() > 1)
					addressfolderid = addressfolderid.substring(addressfolderid.lastIndexOf("/")+1);
				
				addr.addressfolderid = addressfolderid;
			}
				
			// Only new contacts are added to the in-memory list; matched ones are already in it.
			if(add_flag){
				// The full "/"-prefixed folderid is passed here even in database mode, where
				// addr.addressfolderid already holds the last segment only.
				addrlist.addAddress_id(addr, folderid);
			}
			
			//数据库方式，直接存入数据库
			if (dataType != null && !"".equals(dataType)&& dataType.equals("database")) {
				// securityLevel is "update" for matched contacts, so they are updated
				// rather than added again.
				if(securityLevel != null && "update".equals(securityLevel.trim())){
					AddressFolderManagerImpl.getInstance().updateAddress(addr);
				}else{
					AddressFolderManagerImpl.getInstance().addAddress(addr);
				}
			} else {
				// In file mode the whole list is rewritten once per contact.
				addrlist.save();
			}
		}
		
	}
	
	public void close() {
	}

	/**
	 * Does nothing; only the four-argument init fills the account map.
	 */
	public void init(String path, String cond, String defaultdomain,
			String defaultPassword, String db_driver, String db_url,
			String db_user, String db_pass) {
	}

}
