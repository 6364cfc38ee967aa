package dorvetix.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.cache.CachePool;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.web.Domain;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

//这个类包括用户地址簿、公务地址簿的更新
public class UserAddrBook implements Runnable{
	/**
	 * The three type strings select a book in getAddressFile and in the tree handler, and also
	 * serve as path prefixes such as "/public/" in the folder lookups.
	 */
	public static final String BOOK_TYPE_PUBLIC = "public";
	public static final String BOOK_TYPE_DOMAIN = "domain";
	public static final String BOOK_TYPE_PERSONAL = "personal";
	
	/**
	 * Static, so all instances, getAddresslist, getPublicAddresslist, run() and getAddressBookTree
	 * read and replace the same list.
	 */
	public static AddressList m_PublicAddress = null;
	
	/**
	 * Per-instance lists that init rebuilds on every call; the search methods skip whichever of
	 * them is null.
	 */
	public AddressList m_DomainAddress = null;
	public AddressList m_PersonalAddress = null;
	/**
	 * Timestamp passed to the group cache on lookup and store; updateUserGroupCache moves it
	 * forward so the stored "ualGroup" entry is dropped and the next init rebuilds it.
	 */
	private static long m_lUserGroupModified = 0; //用户组最后更新时间
	
	/**
	 * Group accounts, filled by init from the "ualGroup" cache entry; findGroup and the group
	 * handlers assume it is non-null.
	 */
	public UserAccountList m_ualGroup = null;
	/**
	 * Lock that the two-argument init holds while it rebuilds the group list, so concurrent
	 * callers do not rebuild it at the same time.
	 */
	private static Object m_objSync = new Object();
	/**
	 * Time stored with the cached public list: the file's last-modified time when the file exists,
	 * otherwise the load time.
	 */
	public static long lastUpdataDate_PublicAddress = 0; //地址簿最后更新时间
	
	/**
	 * Static, so a constructor call on any instance changes the value for every later
	 * getAddressFile and run() call.
	 */
	public static String address_type = "public";  //地址簿的类型域的定义
	public static String domain = "";  //地址簿的域路径名
	public static String username = ""; //地址簿的用户名
		
	/**
	 * 功能：设置地址簿的类型域
	 * @param address_type_new 设置地址簿的类型域
	 * @param domain_new 设置地址簿的域路径名
	 * @param username_new 设置地址簿的用户名
	*/	
		
	public UserAddrBook(String address_type_new, String domain_new, String username_new) {
		// These assignments write static fields, so the book chosen here applies process-wide
		// until another instance is built with this constructor.
		address_type = address_type_new;
		domain = domain_new;
		username = username_new;
	}
	
	/**
	 * Leaves the static type, domain and user untouched; getAddresslist uses it for the refresh
	 * thread, so run() reloads whatever book those fields name at that moment.
	 */
	public UserAddrBook() {
	}
	
	/**
	 * Removing the cached entry and moving the timestamp forward makes the next init build a fresh
	 * UserAccountList.
	 */
	static public void updateUserGroupCache() {
		m_lUserGroupModified = System.currentTimeMillis();
		CachePool.m_cmUalGroup.removeCacheObj("ualGroup");
	}
	
	/**
	 * Builds the directory from the static type: empty or "public" uses the first mail directory,
	 * "domain" uses the domain path and "personal" uses the user's path. It returns null when that
	 * user's path cannot be resolved. In each case address.xml wins if it exists, otherwise the
	 * address.csv name is returned whether or not that file exists.
	 */
	public static synchronized String getAddressFile() {
		String strListFile = "";
		if(!address_type.equals(UserAddrBook.BOOK_TYPE_PUBLIC) && !"".equals(address_type)) {
			if(address_type.equals(UserAddrBook.BOOK_TYPE_DOMAIN)) {
				strListFile = Domain.getDomainPath(domain) + SysConts.FILE_SEPARATOR;
			}else if(address_type.equals(UserAddrBook.BOOK_TYPE_PERSONAL)) {
				strListFile = UserAccount.getSuitUserPath(username, domain);
				if(strListFile == null)
					return null;
				strListFile += SysConts.FILE_SEPARATOR;
			}
		} else {
			strListFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR;
		}
		File f = new File(strListFile + "address.xml");
		if(f.exists()) {
			strListFile = f.getAbsolutePath();
		}else {
			strListFile += "address.csv";
		}
		return strListFile;
	} 
	
	/**
	 * Remembers the first existing file, xml before csv, in m_PublicAddressFile and returns it on
	 * later calls without touching the disk. When neither file exists, the xml path is returned
	 * but not remembered, so the next call checks again.
	 */
	public static synchronized String getPublicAddressFile() {
		if(m_PublicAddressFile != null)
			return m_PublicAddressFile;
		
		String strListFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR ;
		strListFile += "address.xml";
		String strXmlFile = strListFile;
		File f = new File(strListFile);
		if(f.exists()) {
			m_PublicAddressFile = strListFile;
			return m_PublicAddressFile;
		}else {
			strListFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR ;
			strListFile += "address.csv";
			f= new File(strListFile);
			if(f.exists()) {
				m_PublicAddressFile = strListFile;
				return m_PublicAddressFile;		
			}
		}
		return strXmlFile;
	}
	
	/**
	 * Set by getPublicAddressFile only once one of the public files has been found to exist.
	 */
	private static String m_PublicAddressFile = null;
	/**
	 * Lock shared by getAddresslist and getPublicAddresslist, so their checks and replacements of
	 * m_PublicAddress and the cache entry do not interleave.
	 */
	private static Object m_oGetPublic = new Object();
	/**
	 * Lock held by run() while it reloads, so two refresh threads never load at the same time.
	 */
	private static Object locObjThread = new Object();
	/**
	 * True while run() is inside its synchronized block; the getters read it to avoid starting a
	 * second refresh thread.
	 */
	private static boolean m_bHasRefreshThread = false;
	
	@Override
	public void run() {
		// The path is taken before the lock, from the static fields as they stand when the thread
		// starts.
		String strListFile = getAddressFile();
		synchronized(locObjThread) {
			System.out.println("refresh address");
			// The flag is set only after the lock is acquired, so a thread still waiting for the
			// lock is not yet counted.
			m_bHasRefreshThread = true;
			AddressList address = new AddressList();
			address.init(domain, username, address_type);
			File f = new File(strListFile);
			if (f.exists()) {
				lastUpdataDate_PublicAddress = f.lastModified();
			} else
				lastUpdataDate_PublicAddress = System.currentTimeMillis();
			// Removing and then setting the entry replaces it with the new list and timestamp, so
			// later getter calls with an unchanged file get a cache hit.
			CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
			CachePool.m_cmPublicAddrBook.setCacheObj(strListFile, lastUpdataDate_PublicAddress, address);
			// Publishing the new list is the last step, so readers keep getting the previous
			// complete list until the load has finished.
			m_PublicAddress = address;
			m_bHasRefreshThread = false;		
		}
	}
	
	/**
	 * First call: loads the list synchronously and caches it. Later calls, if the file exists: ask
	 * the cache with the file's current modification time; a hit replaces m_PublicAddress, and a
	 * miss starts a refresh thread while the stale list is still returned. If the file has
	 * vanished, the cache entry is dropped and null is returned.
	 */
	public static AddressList getAddresslist() {
		String strListFile = getAddressFile();
		String dataType = AddressList.dataType;
		File file = null;
		synchronized (m_oGetPublic) {		
			file = new File(strListFile);
			// A null list means this is the first use or the file disappeared earlier, so this
			// thread loads the list itself, holding m_oGetPublic.
			if (m_PublicAddress == null) {
				m_PublicAddress = new AddressList();
				m_PublicAddress.init(domain, username, address_type);
				if (file.exists()) {
					lastUpdataDate_PublicAddress = file.lastModified();
				} else
					lastUpdataDate_PublicAddress = System.currentTimeMillis();
				CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
				CachePool.m_cmPublicAddrBook.setCacheObj(strListFile,
						lastUpdataDate_PublicAddress, m_PublicAddress);
			} else {
				if (file.exists()) {
					AddressList PublicAddress = (AddressList) CachePool.m_cmPublicAddrBook
							.getCacheObj(strListFile, file.lastModified());
					if (PublicAddress == null) {
						// 缓存已过期，由后台线程重新加载
						if (!m_bHasRefreshThread) {
							UserAddrBook uabThread = new UserAddrBook();
							Thread tRefresh = new Thread(uabThread);
							// The thread is started without waiting, so this call returns the
							// current m_PublicAddress and the reload appears on a later call.
							tRefresh.start();
	
						}
					}else
						m_PublicAddress = PublicAddress;
				} else {
					CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
					// Clearing the list here means the next call goes back to the synchronous load
					// path.
					m_PublicAddress = null;
				}
			}
		}
		
		return m_PublicAddress;
	}
	
	/**
	 * Same scheme as getAddresslist, but always on the public file and loaded with the public
	 * type, and an empty list (not null) while that file does not exist. It shares m_PublicAddress
	 * and the cache with getAddresslist.
	 */
	public static AddressList getPublicAddresslist() {
		// Unlike getAddresslist, the file name comes from getPublicAddressFile and does not depend
		// on the static type fields.
		String strListFile = getPublicAddressFile();
		String dataType = AddressList.dataType;
		File file = null;
		synchronized (m_oGetPublic) {		
			file = new File(strListFile);
			if (m_PublicAddress == null) {
				m_PublicAddress = new AddressList();
				// Null domain and user with the public type load the public book regardless of the
				// static fields.
				m_PublicAddress.init(null, null, UserAddrBook.BOOK_TYPE_PUBLIC);
				if (file.exists()) {
					lastUpdataDate_PublicAddress = file.lastModified();
				} else
					lastUpdataDate_PublicAddress = System.currentTimeMillis();
				CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
				CachePool.m_cmPublicAddrBook.setCacheObj(strListFile,
						lastUpdataDate_PublicAddress, m_PublicAddress);
			} else {
				if (file.exists()) {
					AddressList PublicAddress = (AddressList) CachePool.m_cmPublicAddrBook
							.getCacheObj(strListFile, file.lastModified());
					if (PublicAddress == null) {
						// 缓存已过期，由后台线程重新加载
						if (!m_bHasRefreshThread) {
							UserAddrBook uabThread = new UserAddrBook();
							Thread tRefresh = new Thread(uabThread);
							// The refresh thread runs run(), which loads the book named by the
							// static fields through getAddressFile.
							tRefresh.start();
	
						}
					}else
						m_PublicAddress = PublicAddress;
				} else {
					CachePool.m_cmPublicAddrBook.removeCacheObj(strListFile);
					// A missing file yields an empty public list instead of null, so callers such
					// as init never see null from this path.
					m_PublicAddress = new AddressList();
					m_PublicAddress.init(null, null, UserAddrBook.BOOK_TYPE_PUBLIC);
				}
			}
		}
		
		return m_PublicAddress;
	}

	public void updateGroup()
	{
		
	}
	
	/**
	 * 功能：初始化公共地址簿、办公地址簿、用户级别地址簿和用户组，domain和username应该确保不为null
	 * @param domain 所在域的域名
	 * @param username 用户名
	*/		
	public void init(String domain, String username) {
		
		String strListFile = "";
		File file = null;
		// Called for its effect of loading or refreshing the static m_PublicAddress; the returned
		// value is not kept.
		getPublicAddresslist();
		
		if(domain != null){
			m_DomainAddress = new AddressList();
			m_DomainAddress.init(domain, null, UserAddrBook.BOOK_TYPE_DOMAIN);
		}
		
		if(domain != null && username != null) {
			m_PersonalAddress = new AddressList();
			m_PersonalAddress.init(domain, username, UserAddrBook.BOOK_TYPE_PERSONAL);
		}
		
		
		// A null result (no entry, or an entry older than m_lUserGroupModified) leads to a rebuild
		// below.
		m_ualGroup = (UserAccountList) CachePool.m_cmUalGroup.getCacheObj("ualGroup", m_lUserGroupModified); 
			
		synchronized(m_objSync) {			
			// Checked again inside the lock only against this instance's lookup result, so a
			// thread that waited here can still rebuild the list.
			if(m_ualGroup == null) {			
				try {
					m_ualGroup = new UserAccountList();
					m_ualGroup.init("", 1, "", 0, 100000, 0, "", "", "", null);
					// The timestamp is taken after the build and used to store the entry, so later
					// lookups with the same timestamp hit.
					m_lUserGroupModified = System.currentTimeMillis();
					CachePool.m_cmUalGroup.setCacheObj("ualGroup", m_lUserGroupModified, m_ualGroup);
				} catch (Exception e1) {
				}			
			}	
		}		
	}
	
	/**
	 * 功能：初始化公共地址簿、办公地址簿、用户级别地址簿和用户组，domain和username应该确保不为null
	 * @param domain 所在域的域名
	 * @param username 用户名
	 * @param fold_id 未使用
	*/	
	public void init(String domain, String username, String fold_id){
		//初始化公务地址簿
	
		String strListFile = "";
		File file = null;
		getPublicAddresslist();
		
		if(domain != null){
			m_DomainAddress = new AddressList();
			m_DomainAddress.init(domain, null, UserAddrBook.BOOK_TYPE_DOMAIN);
		}
		
		if(domain != null && username != null) {
			m_PersonalAddress = new AddressList();
			m_PersonalAddress.init(domain, username, UserAddrBook.BOOK_TYPE_PERSONAL);
		}
		
		
		// Same cache lookup as the two-argument init, but the rebuild below runs without m_objSync
		// and stores under the current timestamp without moving it forward.
		m_ualGroup = (UserAccountList) CachePool.m_cmUalGroup.getCacheObj("ualGroup", m_lUserGroupModified); 
			
		if(m_ualGroup == null) {			
			try {
				m_ualGroup = new UserAccountList();
				m_ualGroup.init("", 1, "", 0, 100000, 0, "", "", "", null);
				CachePool.m_cmUalGroup.setCacheObj("ualGroup", m_lUserGroupModified, m_ualGroup);
			} catch (Exception e1) {
			}			
		}	
	}
	
	
	/**
	 * Linear scan for an exact, case-sensitive match on the account's email address; requires init
	 * to have filled m_ualGroup and returns null when no group matches.
	 */
	public UserAccount findGroup(String groupname){
		
		UserAccount ua = null;
		int iSize = m_ualGroup.alUserAccount.size();
		for(int i = 0; i < iSize; i++) {
			ua = (UserAccount) m_ualGroup.alUserAccount.get(i);	
			if(ua.getEmailAddress().equals(groupname))
				return ua;
		}
		return null;
	}
	
	/**
	 * 功能：查找指定的地址
	 * @param name
	 * @return
	*/		
	public Address find(String name){
	  
		// A null name is not handled; blank or whitespace-only names return null before any
		// search.
		if(name.trim().equals(""))
			return null;
		Address addr = null;
		// Books are searched personal first, then domain, then public, so a personal entry with
		// the same Name hides a shared one.
		if(m_PersonalAddress != null) {
			for (int i = 0; i < m_PersonalAddress.alAddress.size(); ++i) {
				addr = (Address) m_PersonalAddress.alAddress.get(i);
				if (addr.Name.equals(name))
					return addr;
			}
		}
		
		if(m_DomainAddress != null) {
			for (int i = 0; i < m_DomainAddress.alAddress.size(); ++i) {
				addr = (Address) m_DomainAddress.alAddress.get(i);
				if (addr.Name.equals(name))
					return addr;
			}
		}
		if(m_PublicAddress != null) {
			for (int i = 0; i < m_PublicAddress.alAddress.size(); ++i) {
				addr = (Address) m_PublicAddress.alAddress.get(i);
				if (addr.Name.equals(name))
					return addr;
			}
		}else
			return null;
		
		return null;

	}
		
	/**
	 * 功能：查找指定的地址
	 * @param name
	 * @param address
	 * @param jid
	 * @param mobile
	 * @return
	*/	
	public ArrayList findAddr(String name, String address, String jid, String mobile){
		// All three books append to the same list in public, domain, personal order; the matching
		// rules live in AddressList.findAddr.
		ArrayList	alRet = new ArrayList();
		if(m_PublicAddress != null)
			m_PublicAddress.findAddr(alRet, name, address, jid, mobile);
		if(m_DomainAddress != null)
			m_DomainAddress.findAddr(alRet, name, address, jid, mobile);
		if(m_PersonalAddress != null)
			m_PersonalAddress.findAddr(alRet, name, address, jid, mobile);
		
		return alRet;
	}
	
	/**
	 * 功能：查找指定的地址
	 * @param name
	 * @param address
	 * @param jid
	 * @param mobile
	 * @param bWhole
	 * @return
	*/	
	public ArrayList findAddr(String name, String address, String jid, String mobile, boolean bWhole){
		ArrayList	alRet = new ArrayList();
		if(m_PublicAddress != null)
			m_PublicAddress.findAddr(alRet, name, address, jid, mobile, bWhole);
		if(m_DomainAddress != null)
			m_DomainAddress.findAddr(alRet, name, address, jid, mobile, bWhole);
		if(m_PersonalAddress != null)
			m_PersonalAddress.findAddr(alRet, name, address, jid, mobile, bWhole);
		
		return alRet;
	}
	/**
	 * The database search returns address full ids, and each id is resolved against the in-memory
	 * public list; ids with no in-memory match are dropped, and nothing is added while
	 * m_PublicAddress is null.
	 */
	private void findFromPublicAddressDB(ArrayList alRet, String condition, String fullid, int iLimit ) {
		// The condition is passed as both of the first two search arguments; callers here pass -1
		// as the limit.
		ArrayList al = AddressBookSearchDB.ab_search(condition, condition, fullid, iLimit);
		int iSize = al.size();
		String addrfullid = "";
		Address addr = null;
		if (m_PublicAddress != null) {
			for (int i = 0; i < iSize; ++i) {
				addrfullid = (String) al.get(i);
				addr = m_PublicAddress.findAddress_id(addrfullid);
				if (addr != null)
					alRet.add(addr);
			}
		}
	}
	/**
	 * 功能：查找指定的地址
	 * @param condition 查找的条件
	 * @param fullid  查找的条件
	 * @return
	*/		
	public ArrayList findAddr(String condition, String fullid){
		ArrayList alRet = new ArrayList();
		// When the public-address database is enabled, it replaces the in-memory search for the
		// public book only; domain and personal books are always searched in memory.
		if(AddressBookSearchDB.m_bUsePublicAddressDB) {
			findFromPublicAddressDB(alRet, condition,fullid, -1);
		}else if(m_PublicAddress != null)
			m_PublicAddress.findAddr(alRet, condition, fullid);
		if(m_DomainAddress != null)
			m_DomainAddress.findAddr(alRet, condition, fullid);
		if(m_PersonalAddress != null)
			m_PersonalAddress.findAddr(alRet, condition, fullid);
		
		return alRet;
	}
	
	/**
	 * bt chooses which books to search and must not be null; results still come in public, domain,
	 * personal order whatever order bt lists them in.
	 */
	public ArrayList findAddr(String condition, String[] bt, String fullid){
		ArrayList alRet = new ArrayList();
		List bookType = Arrays.asList(bt);
		if(bookType.contains(UserAddrBook.BOOK_TYPE_PUBLIC)) {
			if(AddressBookSearchDB.m_bUsePublicAddressDB) {
				findFromPublicAddressDB(alRet, condition,fullid, -1);
			}else if(m_PublicAddress != null)
				m_PublicAddress.findAddr(alRet, condition, fullid);
		}
		if(bookType.contains(UserAddrBook.BOOK_TYPE_DOMAIN)) {
			if(m_DomainAddress != null)
				m_DomainAddress.findAddr(alRet, condition, fullid);
		}
		if(bookType.contains(UserAddrBook.BOOK_TYPE_PERSONAL)) {
			if(m_PersonalAddress != null)
				m_PersonalAddress.findAddr(alRet, condition, fullid);
		}
		return alRet;
	}
	
	/**
	 * 功能：查找指定的地址,返回单个地址
	 * @param name
	 * @param address
	 * @param jid
	 * @param mobile
	 * @return
	*/	
	public Address findFirstAddr(String name, String address, String jid, String mobile){
		// Unlike find, the order here is public, then domain, then personal, and the first
		// non-empty result returns. The shared list is therefore still empty when each later book
		// is searched, so index 0 always belongs to the book that matched.
		ArrayList	alRet = new ArrayList();
		Address addr = null;
		if(m_PublicAddress != null) {
			// The true flag is the bWhole argument of AddressList.findAddr, the same flag the
			// five-argument findAddr passes through.
			m_PublicAddress.findAddr(alRet, name, address, jid, mobile, true);
			if(alRet.size() > 0) {
				addr = (Address) alRet.get(0);
				return addr;
			}
		} 
		
		if(m_DomainAddress != null) {
			m_DomainAddress.findAddr(alRet, name, address, jid, mobile, true);
			if(alRet.size() > 0) {
				addr = (Address) alRet.get(0);
				return addr;
			}
		}
		
		if(m_PersonalAddress != null) {
			m_PersonalAddress.findAddr(alRet, name, address, jid, mobile, true);
			if(alRet.size() > 0) {
				addr = (Address) alRet.get(0);
				return addr;
			}
		}
		
		return null;
		
	}
	
	/**
	 * 功能：得到带地址簿中名字的显示地址
	 * @return
	 */	
	public String getShowAddreeFromAB(String  orgAddress){
		
		FullMailAddress fma = MailCoder.ParseMailFullAddress(orgAddress);
		
		if(fma == null)
			return orgAddress;
		
		Address addr = findFirstAddr(null, fma.m_sAddress, null, null);
		if(addr == null)
			return orgAddress;
		
		if(addr.Name == null)
			return orgAddress;
		
		if(addr.Name.equals(fma.m_sName))
			return orgAddress;
			
		String sRet = "(" + addr.Name + ") " +  orgAddress;
		
		return sRet;
	}
	
	/**
	 * 功能：从用户地址簿中得到姓名
	 * @return
	 */	
	public String getShowNameFromAB(String  orgAddress){
		
		FullMailAddress fma = MailCoder.ParseMailFullAddress(orgAddress);
		
		if(fma == null)
			return null;
		
		Address addr = findFirstAddr(null, fma.m_sAddress, null, null);
		if(addr == null)
			return null;
		
		if(addr.Name == null)
			return null;
		
		if(addr.Name.equals(fma.m_sName))
			return null;
			
		String sRet = "(" + addr.Name + ")" +  fma.m_sName;
		
		return sRet;
	}
	
	/**
	 * 功能：查找文件夹
	 * @param fullpath 文件夹的id，fullid其实是fullpath
	 * @return 文件夹对象
	*/	
	public AddressFolder findAddressFolder_fullid(String fullpath){
		 // The three prefixes cannot match the same string, so at most one book is asked. The
		 // substring keeps the leading slash of the remainder: "/public/a/b" becomes "/a/b" (7
		 // characters cut) and "/personal/a" becomes "/a" (9 cut).
		 AddressFolder af = null;

		if(fullpath.startsWith("/" + UserAddrBook.BOOK_TYPE_PUBLIC + "/") && m_PublicAddress!=null)
			af = m_PublicAddress.findAddressFolder_id(fullpath.substring(7));

		if(fullpath.startsWith("/" + UserAddrBook.BOOK_TYPE_PERSONAL + "/") && m_PersonalAddress!=null)
			af = m_PersonalAddress.findAddressFolder_id(fullpath.substring(9));
		
		if(fullpath.startsWith("/" + UserAddrBook.BOOK_TYPE_DOMAIN + "/") && m_DomainAddress!=null)
			af = m_DomainAddress.findAddressFolder_id(fullpath.substring(7));
		
		return af;		
	}	
	
	/**
	 * 功能：查找文件夹
	 * @param fullpath 文件夹的路径
	 * @return 文件夹对象
	*/	
	public AddressFolder findAddressFolder_fullname(String fullpath){
		 // Same prefix stripping as findAddressFolder_fullid, but the remainder is matched against
		 // folder full names in the chosen book.
		 AddressFolder af = null;

		if(fullpath.startsWith("/" + UserAddrBook.BOOK_TYPE_PUBLIC + "/") && m_PublicAddress!=null)
			af = m_PublicAddress.findAddressFolder_fullname(fullpath.substring(7));

		if(fullpath.startsWith("/" + UserAddrBook.BOOK_TYPE_PERSONAL + "/") && m_PersonalAddress!=null)
			af = m_PersonalAddress.findAddressFolder_fullname(fullpath.substring(9));
		
		if(fullpath.startsWith("/" + UserAddrBook.BOOK_TYPE_DOMAIN + "/") && m_DomainAddress!=null)
			af = m_DomainAddress.findAddressFolder_fullname(fullpath.substring(7));
		
		return af;
	}
	
	/**
	 * 功能：返回用户组列表
	 * @param request
	 * @param response
	 * @return void
	 * @throws IOException 
	 * @throws ServletException 
	*/	
	public static void getGroupUserList(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		// A missing groupname parameter is not checked before the equals calls below.
		String groupname = request.getParameter("groupname");
		groupname = Util.formatRequest(groupname, MailMain.s_os,
				SysConts.New_InCharSet);
			
		UserAddrBook uab = userinfo.getAddrBook();
		
 		ArrayList alUserAccount = new ArrayList();
 		
 		int iSize = 0;
 		if(groupname.equals("group")) {
 			iSize = uab.m_ualGroup.alUserAccount.size();
 		}
 		
 		JSONArray ja = new JSONArray();  
		JSONObject jsonAddress = null;
 		UserAccount ua = null;
          
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("ret_code", 0);
			int iIndex = 0;
			for(int i=0; i<iSize; i++) {
				ua = (UserAccount) uab.m_ualGroup.alUserAccount.get(i);
				// Accounts whose enable field is not "true" (ignoring case) are left out.
				if ((ua != null) && (!"true".equalsIgnoreCase(ua.enable)))
					continue;

				if(ua.m_Group != null && ua.m_Group.groupIsVisible(userinfo.getUid(), userinfo.domain)) {
					
					jsonAddress = new JSONObject();
					String strName = "";
						
					if(ua.m_Group != null) {
	
						if(ua.m_Group.realname.equals(""))
							strName = ua.m_Group.realname;
						else
							strName = ua.m_UserProfile.first_name;
					}else
						strName = ua.m_UserProfile.first_name;
					
					// Falls back to the email address whenever the chosen name is null or empty.
					if(strName == null || "".equals(strName))
						strName = ua.getEmailAddress();
					
					jsonAddress.put("realname", strName);
					jsonAddress.put("Name",strName);
					jsonAddress.put("EmailAddress",ua.getEmailAddress());  
					jsonAddress.put("email",ua.getEmailAddress());  
					// uid is a fresh value from Util.getSNO() for each entry, not the account's
					// own id.
					jsonAddress.put("uid",Util.getSNO());  
					jsonAddress.put("Mobile",ua.m_UserProfile.mobile);  
					ja.put(iIndex,jsonAddress);
					iIndex++;
				}
			}
			
			boolean bGroupUserVisble = false;
			if(!"group".equals(groupname)) {
				UserAccount uaGroup = uab.findGroup(groupname);
				if(uaGroup != null) {
					if(uaGroup.m_Group != null) {
						alUserAccount = uaGroup.m_Group.getUserAccountList();
						bGroupUserVisble = uaGroup.m_Group.memberIsVisible(userinfo.getUid(), userinfo.domain);
					}
				}	
			}
			
			String email = "";
			iIndex = iSize;
			OrgMain org = OrgMain.getOrgMain();
			// The visibility flag is part of the loop condition, so hidden groups contribute no
			// members.
			for(int i=0; i<alUserAccount.size() && bGroupUserVisble; i++) {			
 				// A member entry is either a UserAccount or a plain address string; strings get
 				// the address in every name field and an empty Mobile.
 				if(alUserAccount.get(i) instanceof UserAccount) {
 					ua = (UserAccount)alUserAccount.get(i);
					if ((ua != null) && (!"true".equalsIgnoreCase(ua.enable)))
						continue;
 					
					jsonAddress = new JSONObject();
					String strName = "";
					
					if(ua.m_Group != null) {

						if(ua.m_Group.realname.equals(""))
							strName = ua.m_Group.realname;
						else
							strName = ua.m_UserProfile.first_name;
					}else
						strName = ua.m_UserProfile.first_name;
					
					if(strName == null || "".equals(strName))
						strName = ua.getEmailAddress();
					
					OrgUser ou = null;
					String departmentFullId = "";
					String departmentFullName = "";
					ArrayList alOus = ua.getOrgUsers();
					if (alOus != null) {
						int iOuSize = alOus.size();
						// Every organisation membership is joined with ";" in the same order in
						// both strings, so memberships with department ids A and B give "A;B" and
						// the matching full names "nameA;nameB".
						for (int j = 0; j < iOuSize; j++) {
							ou = (OrgUser) alOus.get(j);
							if (ou != null) {
								if (!departmentFullId.equals("")) {
									departmentFullId = departmentFullId + ";" + ou.DepartmentFullId;
								} else
									departmentFullId = ou.DepartmentFullId;
								String deptfullName = org.getDepartmentFullName(ou.DepartmentFullId);
								if (!departmentFullName.equals("")) {
									departmentFullName = departmentFullName + ";" + deptfullName;
								} else
									departmentFullName = deptfullName;
							}
						}
					}
					jsonAddress.put("departmentFullId", departmentFullId);
					jsonAddress.put("departmentFullName", departmentFullName);					
					jsonAddress.put("realname", strName);
					jsonAddress.put("Name",strName);
					jsonAddress.put("EmailAddress",ua.getEmailAddress());  
					jsonAddress.put("email",ua.getEmailAddress());  
					jsonAddress.put("uid",Util.getSNO());  
					jsonAddress.put("Mobile",ua.m_UserProfile.mobile);  
					ja.put(iIndex,jsonAddress);
					iIndex++;
				}else {
					email = (String)alUserAccount.get(i);
					
					jsonAddress = new JSONObject();
					jsonAddress.put("realname", email);
					jsonAddress.put("Name",email);
					jsonAddress.put("EmailAddress",email);  
					jsonAddress.put("email",email);  

					jsonAddress.put("uid",Util.getSNO());
					jsonAddress.put("Mobile","");  
					ja.put(iIndex,jsonAddress);
					iIndex++;
				}
			}			
			jsonObj.put("addresslist", ja);  
			jsonObj.put("ret_code", 0);  
	        String strRet = jsonObj.toString();  	        
	        response.getWriter().write(strRet);  		
		}catch (Exception e) {
		}

	}
	
	/**
	 * Lists enabled groups that the user may see. realname falls back to the group's email
	 * address, and noaction is true when the group's members are hidden from this user. Entries
	 * are packed densely by the number counter.
	 */
	public static void getGroupList(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {			
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}

		UserAddrBook uab = userinfo.getAddrBook();

		JSONObject jsonObject = new JSONObject();
		JSONArray ja = new JSONArray();
		JSONObject jsonAddress = null;
		int iSize = uab.m_ualGroup.alUserAccount.size();

		int number = 0;
		try {
			for (int i = 0; i < iSize; i++) {
				UserAccount ua = (UserAccount) uab.m_ualGroup.alUserAccount.get(i);
				if ((ua != null) && (!"true".equalsIgnoreCase(ua.enable)))
					continue;

				jsonAddress = new JSONObject();
				if (ua.m_Group != null) {
					if (ua.m_Group.groupIsVisible(userinfo.getUid(), userinfo.domain)) {
						jsonAddress.put("email", ua.getEmailAddress());
						jsonAddress.put("uid", Util.getSNO());
						String realname = ua.m_Group.realname;
						if (realname == null || "".equals(realname))
							realname = ua.getEmailAddress();

						jsonAddress.put("realname",realname);
						// hasChildNodes depends on the number of pieces the users field splits
						// into on commas and semicolons.
						String[] groupArr = ua.m_Group.users.split("[,;]");
						if(groupArr.length > 0) {
							jsonAddress.put("hasChildNodes", true);
						} else {
							jsonAddress.put("hasChildNodes", false);
						}

						jsonAddress.put("realname",realname);
						if (ua.m_Group.memberIsVisible(userinfo.getUid(), userinfo.domain)) {
							jsonAddress.put("noaction", false);
						} else
							jsonAddress.put("noaction", true);

						ja.put(number,jsonAddress);
						number++;
					}
				}
			}

			jsonObject.put("groups", ja);
			jsonObject.put("ret_code", 0);
			response.getWriter().write(jsonObject.toString());
			return;
		} catch (Exception e) {
		}

	}
	
	
	/**
	 * An empty groupname lists the visible groups as tree nodes; "group" lists every entry of the
	 * group list as a child; any other name lists that group's members when they are visible to
	 * the user. Only the first case fills iSize, so the member loop's indices start at 0 in the
	 * other cases.
	 */
	public static void getGroupTreeNodes(HttpServletRequest request, HttpServletResponse response) throws  ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {			
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
	
		String groupname = WebUtil.getParameter(request,true,"groupname");
		groupname = Util.formatRequest(groupname, MailMain.s_os,
				SysConts.New_InCharSet);
			
		groupname = Util.formatRequest(groupname, MailMain.s_os,
				SysConts.New_InCharSet);
					
		UserAddrBook uab = userinfo.getAddrBook();
		
 		int iSize = 0;
 		JSONObject jsonObject = new JSONObject();
 		JSONArray ja = new JSONArray();  
 		JSONObject jsonAddress = null;
 		
 		if("".equals(groupname)) {
 			iSize = uab.m_ualGroup.alUserAccount.size();
 		}
	                  
		try {
			for(int i=0; i<iSize; i++) {
				UserAccount ua = (UserAccount) uab.m_ualGroup.alUserAccount.get(i);
				
				jsonAddress = new JSONObject();
				if(ua.m_Group != null) {
					if(ua.m_Group.groupIsVisible(userinfo.getUid(), userinfo.domain)) {
						jsonAddress.put("groupname",ua.getEmailAddress()); 
						jsonAddress.put("email",ua.getEmailAddress());  
						jsonAddress.put("name",ua.m_Group.realname);
						// A users string of zero or one character is reported as having no child
						// nodes.
						if(ua.m_Group.users.length() > 1) {
							jsonAddress.put("hasChildNodes", true);
						}else
							jsonAddress.put("hasChildNodes", false);
						
						// Each group node is placed at its position in the full group list, not at
						// a packed position.
						ja.put(i,jsonAddress);
					}
					
				}
			}
			
			ArrayList alUserAccount = new ArrayList();
			if(groupname.equals("group")) {
				alUserAccount = uab.m_ualGroup.alUserAccount;
			}else {
				UserAccount uaGroup = uab.findGroup(groupname);
				if(uaGroup != null) {
					if(uaGroup.m_Group != null && uaGroup.m_Group.memberIsVisible(userinfo.getUid(), userinfo.domain)) {
						alUserAccount = uaGroup.m_Group.getUserAccountList();
					}
				}
			}
			
			int iIndex = iSize;
			for(int i=0; i<alUserAccount.size(); i++) {
			
				// Entries that are not UserAccount objects are skipped here, unlike
				// getGroupUserList, which emits them as plain addresses.
				if(alUserAccount.get(i) instanceof UserAccount) {
					UserAccount ua = (UserAccount)alUserAccount.get(i);
					
					jsonAddress = new JSONObject();
					String strName = "";
					
					if(ua.m_Group != null) {
						if(ua.m_Group.realname.equals(""))
							strName = ua.m_Group.realname;
						else
							strName = ua.m_UserProfile.first_name;
					}else
						strName = ua.m_UserProfile.first_name;
					
					jsonAddress.put("groupname", groupname);
					jsonAddress.put("email",ua.getEmailAddress());  
					jsonAddress.put("name", strName);
					jsonAddress.put("hasChildNodes", false);
					ja.put(iIndex + i,jsonAddress);
				}
			}
			jsonObject.put("groups", ja);
			jsonObject.put("ret_code", 0);
	        response.getWriter().write(jsonObject.toString());  	        
	        return;
		}catch (Exception e) {
		}
	}
	
	/**
	 * @param request
	 * @param response
	 * @return 联系人列表或者联系人排序的列表
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public static void getUserCommonContacts(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {			
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		// showAll lifts the userinfo.items cap, which applies only when no limit is given.
		boolean showAll = "true".equals(WebUtil.getParameter(request, true, "showAll"));
		
		String start = WebUtil.getParameter(request, true, "start");
		String slimit = WebUtil.getParameter(request, true, "limit");
		int iStart = Util.getInt4String(start);
		int iLimit = Util.getInt4String(slimit);
		
		String orderby = WebUtil.getParameter(request, true, "orderby");
		orderby = (orderby == null) ? "" : orderby;
		// With no orderby parameter the hs_contacts table is used for ordering, otherwise
		// hst_contacts; both are sorted by value through Util.getSortedHashtableByValue.
		UserCommonContacts ucc = UserCommonContacts.getUserCommonContacts(userinfo);
		
		try {
			Hashtable t = null;
			if ("".equals(orderby)) {
				t = ucc.hs_contacts;
			}
			else
				t = ucc.hst_contacts;

			Map.Entry[] set = Util.getSortedHashtableByValue(t);
			JSONObject jsonAddress = null;
			JSONObject jsonObject = new JSONObject();
			JSONArray ja = new JSONArray();
			UserCommonContacts uccs = null;

			int number = 0;
			// 从排序结果的末尾倒序取出
			iStart = set.length - iStart;
			// Walks backwards from the end of the sorted array, skipping start entries. Example:
			// 10 contacts, start 2 and limit 3 gives iStart 8, so entries 7, 6 and 5 are sent, and
			// the fourth pass sees number 4 and stops.
			for (int i = iStart - 1; i >= 0; --i) {
				++number;
				// Without a limit the count stops after userinfo.items contacts unless showAll is
				// set.
				if (!showAll && number > userinfo.items && iLimit == 0)
					break;
				
				if (iLimit != 0 && number > iLimit)
					break;
					
				jsonAddress = new JSONObject();
				uccs = null;
				// The sorted array only supplies keys; the contact data comes from h_contacts.
				uccs = (UserCommonContacts) ucc.h_contacts.get(set[i].getKey().toString());
				jsonAddress.put("email", uccs.email);
				jsonAddress.put("number", uccs.number);
				jsonAddress.put("name", uccs.name);
				jsonAddress.put("contact_time", uccs.contact_time);
				// With a limit the entries are appended in order; without one, entry i goes to
				// index set.length - i - 1, so with start 0 the last sorted contact lands at index
				// 0.
				if (iLimit != 0)
					ja.put(jsonAddress);
				else
					ja.put(set.length - i - 1, jsonAddress);
			}

			jsonObject.put("contacts", ja);
			jsonObject.put("ret_code", 0);
			// total is the full number of contacts, not the number sent, so a client can page with
			// start and limit.
			jsonObject.put("total", set.length);
			response.getWriter().write(jsonObject.toString());
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 功能：保存联系人信息
	 * @param request
	 * @param response
	 * @throws IOException 
	 * @throws ServletException 
	 */
	public static void saveUserCommonContacts(HttpServletRequest request,
			HttpServletResponse response,String receivers) throws ServletException, IOException {		
		
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {			
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		// Only the session checks happen here; the receivers string is handled by the static
		// overload.
		saveUserCommonContacts(userinfo, receivers);
	}
	
	public static void saveUserCommonContacts(UserInfo userinfo, String receivers){
		FullMailAddress fma = null;
		String strTemp = "";
		UserCommonContacts ucc = UserCommonContacts.getUserCommonContacts(userinfo);					
        
        String[] v_mailaddr = receivers.split("[,;]");
        for(int i=0; i<v_mailaddr.length; i++){
        	fma = MailCoder.ParseMailFullAddress(v_mailaddr[i]);
        	// Pieces that do not parse as a mail address are skipped without error.
        	if(fma == null){
        		continue;
        	}
        	String m_sAddress = fma.m_sAddress;
        	String contact_name = "";
        	if(fma.m_sName != null && !"".equals(fma.m_sName)) {
        		contact_name = fma.m_sName;
        	}else {
        		contact_name = UserAccountAdmin.getUserFiendlyName(m_sAddress.trim());        		
        	}
        	
        	// A known address is passed to updateContact with a new name and contact time but no
        	// number; an unknown one is added with number "1".
        	if(ucc.getUserCommonContacts(m_sAddress) != null){            		
        		UserCommonContacts contact = new UserCommonContacts();
        		contact.email = m_sAddress.trim();
        		contact.name = contact_name;
        		contact.contact_time = String.valueOf(System.currentTimeMillis());
        		ucc.updateContact(userinfo, contact);
        	}else{
        		UserCommonContacts contact = new UserCommonContacts();
        		contact.email = m_sAddress.trim();
        		contact.name = contact_name;
        		contact.number = "1";
        		contact.contact_time = String.valueOf(System.currentTimeMillis());	
        		ucc.addContact(userinfo, contact);
        	}            	
        }
	}
	
	//删除常用联系人数据
	public static void deleteUserCommonContacts(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {		
		
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {			
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		userinfo.getUseraccount_str();
		UserCommonContacts uccs = null;
		uccs = UserCommonContacts.getUserCommonContacts(userinfo);	
				
		// All values of the emails parameter are deleted in one call, and success is reported
		// without checking the result.
		String[] emails = WebUtil.getParameters(request, true, "emails");
		uccs.deleteContact(userinfo,emails);
		AjaxUtil.ajaxSuccess(request, response, "", "");
	}
	/* 导出地址簿中的地址，选择组件树的入口
	 * 
	 */
	public static void getAddressBookTree(HttpServletRequest request,HttpServletResponse response) 
			  throws ServletException,IOException {
		
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {			
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		
		// Each receiveBookType value chooses a book; with none given, the reply is a success with
		// an empty table.
		String[] rbt = request.getParameterValues("receiveBookType");
		Hashtable hsValues = new Hashtable();
		
		if(rbt != null){
			List tl = Arrays.asList(rbt);
			
			String curfoldertype = request.getParameter("curfoldertype");
			curfoldertype = Util.formatRequest(curfoldertype, MailMain.s_os, SysConts.New_InCharSet);
			// dataType and curfoldertype are copied unchanged into every folder map, so null
			// dataType is turned into "" first.
			String dataType = AddressList.dataType;
			if(dataType == null)
				dataType = "";
			
			UserAddrBook uab = ms.userinfo.getAddrBook();
			
			// Public data comes from the static m_PublicAddress, domain and personal from this
			// session's UserAddrBook, and enterprise from the organisation tree; a missing book is
			// simply left out of the table.
			String[] types = {"public", "domain", "personal", "enterprise"};
			if(tl.contains(types[0])) {
				if(m_PublicAddress != null)
					hsValues.put(types[0], iterateRootList(m_PublicAddress, types[0], curfoldertype, dataType));
			}			
			if(tl.contains(types[1])) {
				if(uab.m_DomainAddress != null)
					hsValues.put(types[1], iterateRootList(uab.m_DomainAddress, types[1], curfoldertype, dataType));
			}			
			if(tl.contains(types[2])) {
				if(uab.m_PersonalAddress != null)
					hsValues.put(types[2], iterateRootList(uab.m_PersonalAddress, types[2], curfoldertype, dataType));
			}			
			if(tl.contains(types[3])) {				
				hsValues.put(types[3], getEnterpriseBook());
			}			
		}
		AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		return;
		
	}
	/* 遍历文件列表
	 *  
	 */
	public static Map iterateRootList(AddressList al, String foldertype, String curfoldertype, String dataType){
		Map m = new HashMap();
		List rl = new ArrayList();
		List fl = al.alAddressFolder;		
		List ad = al.alAddress;
		m.put("folderList", iterateFolderList(fl, foldertype, curfoldertype, dataType));
		m.put("addressList", iterateAddress(ad, "/"));
		m.put("hasChildNodes", fl.size() > 0 ? "true" : "false");
		return m;
	}
	
	/* 遍历单个文件夹
	 * 
	 */
	public static Map iterateAddressFolder(AddressFolder af, String foldertype, String curfoldertype, String dataType){
		Map folder = new HashMap();
		List fl = af.alAddressFolder;
		List rfl = iterateFolderList(fl, foldertype, curfoldertype, dataType);
		List al = af.alAddress;
		List ral = iterateAddress(al, af.getFullId());
		
		folder.put("folderList", rfl);
		folder.put("addressList", ral);
		folder.put("fullid", af.getFullId());
		folder.put("name", af.m_FolderName);
		folder.put("fullname", af.getFullName());
		folder.put("foldertype", foldertype); 
		folder.put("parentfullid", af.m_parentFolder.getFullId());
		folder.put("foldername", af.m_FolderName);
		folder.put("curfoldertype", curfoldertype);
		folder.put("dataType", dataType);
		folder.put("hasChildNodes", fl.size() > 0 ? "true" : "false");
		return folder;
	} 

	/* 遍历地址文件夹列表
	 * 
	 */
	public static List iterateFolderList(List l, String foldertype, String curfoldertype, String dataType){
		List rl = new ArrayList();
		Iterator it = l.iterator();
		while(it.hasNext()){
			AddressFolder af = (AddressFolder)it.next();
			Map m = iterateAddressFolder(af, foldertype, curfoldertype, dataType);
			rl.add(m);
		}
		return rl;
	}
	
	/* 遍历地址列表
	 * 
	 */
	public static List iterateAddress(List l, String pfid) {
		List rl = new ArrayList();
		Iterator it = l.iterator();

		while(it.hasNext()){
			Address a = (Address)it.next();
			
			Map m = new HashMap();
			m.put("fullid", a.getFullId());
			m.put("EmailAddress", a.EmailAddress);
			m.put("Name", a.Name);
			m.put("id", a.m_id);
			m.put("EmailAddress_x", a.EmailAddress_x);
			m.put("Jid", a.Jid);
			m.put("First_name", a.First_name);
			m.put("Last_name", a.Last_name);
			m.put("Organization", a.Organization);
			m.put("Department", a.Department);
			m.put("Address", a.Address);
			m.put("City", a.City);
			m.put("Postalcode", a.Postalcode);
			m.put("Telephone", a.Telephone);
			m.put("Mobile", a.Mobile);
			m.put("State_province", a.State_province);
			m.put("Country", a.Country);
			m.put("Employment", a.Employment);
			m.put("parentfullid", pfid);
			rl.add(m);
		}
		return rl;
	}	
	
	
	/* 得到企业地址簿
	 * 
	 */
	public static List getEnterpriseBook(){
		List rl = new ArrayList();
		
		OrgMain org = OrgMain.getOrgMain();
		List el = org.EnterpriseList;		
		Iterator eli = el.iterator();
		while(eli.hasNext()){
			Map m = new HashMap();
			Enterprise etp = (Enterprise)eli.next();	
			List subD = etp.DepartmentList;
			m.put("folderList", iterateDepartment(subD));
			
			m.put("fullid", etp.getFullId());
			m.put("name", etp.Name);
			rl.add(m);
		}
		
		return rl;
	}
	
	/* 遍历部门列表
	 * 
	 */
	public static List iterateDepartment(List l){
		List rl = new ArrayList();
		Iterator it = l.iterator();
		while(it.hasNext()){
			Department d = (Department)it.next();
			
			Map m = new HashMap();
			List subD = d.DepartmentList;
			m.put("folderList", iterateDepartment(subD));
			
			m.put("name", d.Name);
			m.put("fullid", d.getFullId());
			rl.add(m);
		}
		return rl;
	}
}
