/*
 * Holds one mail group's settings and member list. It loads them either from a config file (init)
 * or from the tgroup table (mysqlInit), and writes them back with save or mysqlSave. Members live
 * in the users string; both loaders append lines from a separate groupusers file under the group's
 * user path, and saveExtendUsers rewrites that file from the same string. addUser and deleteUser
 * change only the field, so a save call must follow. groupIsVisible and memberIsVisible decide by
 * visibletype who may see the group and its members, using belongtome for membership.
 */
package dorvetix.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

import dorvetix.dbpool.DBUtil;
import dorvetix.io.ReadLineInput;
import dorvetix.web.UserAccountAdmin;

public class Group {
	/**
	 * Path of the config file; init sets it, and save and isUpdated read it.
	 */
	public String groupfile = "";

	public String domain = "";
	public String username = "";
	/**
	 * Only mysqlSave's update uses it, as the new value of the username column, so it has to hold
	 * the current name when the group is not being renamed.
	 */
	public String newusername = "";
	
	public String realname = "";
	/**
	 * Both loaders turn a missing value into an empty string, so this default holds only for a
	 * Group that was never loaded.
	 */
	public String receivecond = "all";

	// 加入策略;FREEJOIN 自由加入;ONLYALLOWED 需要审批;ONLYADMIN 只有管理员可以增删;
	public static String JOINTYPE_FREEJOIN = "FREEJOIN";
	public static String JOINTYPE_ONLYALLOWED = "ONLYALLOWED";
	public static String JOINTYPE_ONLYADMIN = "ONLYADMIN";
	/**
	 * When the key is missing, init falls back to ONLYADMIN, but mysqlInit falls back to an empty
	 * string.
	 */
	public String jointype = JOINTYPE_ONLYADMIN;

	public static String VISIBLETYPE_EVERYONE_ALL = "EVERYONE_ALL";
	public static String VISIBLETYPE_EVERYONE_GROUP = "EVERYONE_GROUP";
	public static String VISIBLETYPE_DOMAIN_ALL = "DOMAIN_ALL";
	public static String VISIBLETYPE_DOMAIN_GROUP = "DOMAIN_GROUP";
	public static String VISIBLETYPE_GROUP_ALL = "GROUP_ALL";
	public static String VISIBLETYPE_GROUP_GROUP = "GROUP_GROUP";
	public static String VISIBLETYPE_ADMIN = "ADMIN";
	/**
	 * An empty value makes both visibility checks return true for anyone. init falls back to ADMIN
	 * for a missing key, while mysqlInit turns a null column into that empty value.
	 */
	public String visibletype = VISIBLETYPE_ADMIN;

	// 是否需要审批;true需要审批;false不需要
	public String needapprove = "false";
	public String remaincopy = "true";	
	public String replacercpt = "true";	
	public String replacereplyto = "false";
    public boolean xmppgroup = false;
    public boolean sharenetdisk = false;
    
	/**
	 * Member entries are joined with ';', though ',' is also accepted when splitting. An entry may
	 * be a pattern that belongtome matches by wildcard.
	 */
	public String users = "";
	
	public String subscribe = "";
	
	/**
	 * 取消订阅的EMAIL地址
	 */
	public String unsubscribe = "";

	/**
	 * Timestamps of groupfile and of the groupusers file, taken at load. File.lastModified returns
	 * 0 for a missing file, so an absent file never counts as updated.
	 */
	public long m_lLastModify = 0;
	public long m_lGroupUserModify = 0;
	public boolean isUpdated(){
		long lLastModify = 0;
		File fAccount = new File(groupfile);
		if(fAccount != null){
			lLastModify = fAccount.lastModified();			
		}
		
		if(lLastModify > m_lLastModify){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Same test as isUpdated, but for the groupusers file against the time getExtendUsers
	 * recorded. If getGroupusersFile returns null, new File throws NullPointerException here.
	 */
	public boolean isGroupUserUpdated(){
		long lLastModify = 0;
		File fAccount = new File(this.getGroupusersFile());
		if(fAccount != null){
			lLastModify = fAccount.lastModified();			
		}
		
		if(lLastModify > m_lGroupUserModify){
			return true;
		}
		else{
			return false;
		}
	}
	
	public void init(String filename) throws Exception{
		// The timestamp is taken before parsing, so an edit made while init runs still reads as
		// newer in isUpdated.
		this.groupfile = new String(filename);
		
		File fAccount = new File(filename);
		if(fAccount != null){
			m_lLastModify = fAccount.lastModified();			
		}
		
		ConfParam tempCF = new ConfParam();
		// A positive result from Open counts as failure. The method then returns with only
		// groupfile and m_lLastModify set; other fields keep their previous values and the
		// groupusers file is not read.
		if (tempCF.Open(filename) > 0)
			return;
		
		realname = tempCF.GetParamString("group.realname");
		if (realname == null)
			realname = "";
		
		receivecond = tempCF.GetParamString("group.receivecond");
		if (receivecond == null)
			receivecond = "";
		
		this.remaincopy = tempCF.GetParamString("group.remaincopy");
		if (this.remaincopy==null)
			remaincopy = "";		
		this.replacercpt = tempCF.GetParamString("group.replacercpt");
		if (this.replacercpt==null)
			this.replacercpt = "";
		this.replacereplyto = tempCF.GetParamString("group.replacereplyto");
		if (this.replacereplyto==null)
			this.replacereplyto = "";
		this.xmppgroup = Util.getBool4String(tempCF.GetParamString("group.xmppgroup"));
		this.sharenetdisk = Util.getBool4String(tempCF.GetParamString("group.sharenetdisk"));
		
		// Members from the config come first and getExtendUsers appends the groupusers entries
		// after them, so username and domain must be set before init.
		users = tempCF.GetParamString("group.users");
		if (users == null)
			users = "";
		
		needapprove = tempCF.GetParamString("group.needapprove");
		if (needapprove == null)
			needapprove = "false";

		jointype = tempCF.GetParamString("group.jointype");
		if (jointype == null)
			jointype = JOINTYPE_ONLYADMIN;

		visibletype = tempCF.GetParamString("group.visibletype");
		if (visibletype == null)
			visibletype = VISIBLETYPE_ADMIN;

		// These two may stay null here; getXML passes them through Util.nullToEmpty before
		// writing.
		subscribe = tempCF.GetParamString("group.subscribe");
		unsubscribe = tempCF.GetParamString("group.unsubscribe");
		
		getExtendUsers();
	}
	
	public String getGroupusersFile(){
		// Returns null when there is no user path for username and domain. getExtendUsers and
		// saveExtendUsers then fail inside their try blocks and skip the file.
		String userPath = UserAccount.getSuitUserPath(username, domain);
		if(userPath == null){
			return null;
		}
		
		return userPath + SysConts.FILE_SEPARATOR + "groupusers";
	}
	
	public void getExtendUsers(){
		// Reads the groupusers file line by line, trims each line, skips blank ones and appends
		// the rest to users with ';'. Nothing is deduplicated, so calling it again without
		// reloading users adds the same entries twice.
		String strGroupusersFile = this.getGroupusersFile();
		RandomAccessFile raf = null;
		File groupUserFile = null;
		try{
			groupUserFile = new File(strGroupusersFile);
			// The timestamp is recorded before reading, so isGroupUserUpdated measures changes
			// from this point.
			this.m_lGroupUserModify = groupUserFile.lastModified();
			raf = new RandomAccessFile(groupUserFile , "r");
			LongObj lReadBytes = new LongObj();
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			byte[] bs = null;
			while( (bs = ReadLineInput.ReadLine(raf, false, lReadBytes, bb, temp_bs)) != null){
				// Bytes are decoded with the platform default charset.
				String strUser = new String(bs);
				strUser = strUser.trim();
				if(strUser.equals("") == true){
					continue;
				}
				
				if(this.users.equals("") == true){
					this.users = strUser;
				}
				else{
					this.users = this.users + ";" + strUser;
				}
			}
			
			raf.close();
		}catch(Exception e){
			// A missing file or null path lands here. users keeps whatever the loader already set,
			// and the error is dropped.
			try{
				if(raf != null){
					raf.close();
				}
			}catch(Exception e2){				
			}
		}
		
	}
	
	public void saveExtendUsers(){
		// An empty users string splits into one empty element, passes this check and truncates the
		// file. A string of separators only, such as ";;", splits into zero elements and returns
		// here, leaving the file untouched.
		String[] strUsers = this.users.split("[;,]");
		if(strUsers.length == 0){
			return;
		}
		
		String strGroupusersFile = this.getGroupusersFile();
		RandomAccessFile raf = null;
		FileChannel fc = null;
		FileLock fl = null;
		
		try{
			raf = new RandomAccessFile(strGroupusersFile, "rw");
			fc = raf.getChannel();
			fl = null;
			
			int iTry = 5;
			int i = 0;
			// Tries for the lock up to seven times (i from 0 to 6) and sleeps 2 s after each of
			// the first six failures. It gives up after about 12 s without writing anything.
			while( (fl = Util.getFileLock(fc)) == null  ){
				if(i > iTry){
					Util.closeFileChannel(fc);
					raf.close();
					return;
				}
				i++;
				Thread.sleep(2000);
			}
			
			// The file is emptied once the lock is held.
			raf.setLength(0);
			
			// Drops blank entries and duplicates while keeping first-seen order; the Hashtable
			// gives the lookup and the ArrayList keeps the order.
			ArrayList alUsers = new ArrayList();
			Hashtable hsUsers = new Hashtable();
			for(int j = 0; j < strUsers.length; j++){
				String strUser = strUsers[j];
				strUser = strUser.trim();
				if(strUser.equals("")){
					continue;
				}
				
				if(hsUsers.containsKey(strUser) == false){
					alUsers.add(strUser);
					hsUsers.put(strUser, strUser);
				}
			}
			
			for(int j = 0; j < alUsers.size(); j++){
				String strUser = (String)alUsers.get(j);
				
				// Writes one entry per line, ending in CRLF, in the platform default charset,
				// which is the format getExtendUsers reads back.
				raf.write(strUser.getBytes());
				raf.write(("\r\n").getBytes());				
			}
			
			fl.release();
			fc.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// These helpers also run on the exception path, so a lock taken before a failed write is
		// still released.
		Util.releaseFileLock(fl);
		Util.closeFileChannel(fc);
		
		try{
			if(raf != null){
				raf.close();
			}
		}catch(Exception e2){
			e2.printStackTrace();
		}
	}
	
	/**
	 * 从组中删除用户
	 */
	public boolean deleteUser(String strUserAccount){
		// Rebuilds users from a deduplicated list without the given account, so a successful call
		// also drops blanks and duplicates and joins with ';' only. For example, "a@x, b@x;a@x"
		// minus "a@x" gives "b@x". Matching is exact and case-sensitive, so a wildcard entry is
		// removed only by its literal text.
		if(strUserAccount == null){
			return false;
		}
		
		strUserAccount = strUserAccount.trim();
		if(strUserAccount.equals("")){
			return false;
		}
		
		String[] strUsers = this.users.split("[;,]");
		if(strUsers.length == 0){
			return false;
		}
		
		ArrayList alUsers = new ArrayList();
		Hashtable hsUsers = new Hashtable();
		for(int j = 0; j < strUsers.length; j++){
			String strUser = strUsers[j];
			strUser = strUser.trim();
			if(strUser.equals("")){
				continue;
			}
			
			if(hsUsers.containsKey(strUser) == false){
				alUsers.add(strUser);
				hsUsers.put(strUser, strUser);
			}
		}
		
		// An account that is not listed returns false and leaves users unchanged.
		if(hsUsers.containsKey(strUserAccount) == false){
			return false;
		}
		
		String tempUsers = "";
		for(int j = 0; j < alUsers.size(); j++){
			String strUser = (String)alUsers.get(j);
			if(strUser.equals(strUserAccount) == false){
				if(tempUsers.equals("")){
					tempUsers = strUser;
				}
				else{
					tempUsers = tempUsers + ";" + strUser;
				}
			}
		}
		
		this.users = tempUsers;
		
		return true;
	}
	
	public boolean addUser(String strUserAccount){
		// Appends the account after a duplicate check against trimmed entries and leaves existing
		// entries as written. Unlike deleteUser, the argument itself is not trimmed. A null, empty
		// or already listed account returns false.
		if(strUserAccount == null){
			return false;
		}
		
		if(strUserAccount.equals("")){
			return false;
		}
		
		String[] strUsers = this.users.split("[;,]");
		int iLen = strUsers.length;
		
		ArrayList alUsers = new ArrayList();
		Hashtable hsUsers = new Hashtable();
		for(int j = 0; j < iLen; j++){
			String strUser = strUsers[j];
			strUser = strUser.trim();
			if(strUser.equals("")){
				continue;
			}
			
			if(hsUsers.containsKey(strUser) == false){
				alUsers.add(strUser);
				hsUsers.put(strUser, strUser);
			}
		}
		
		if(hsUsers.containsKey(strUserAccount) == true){
			return false;
		}
		
		if(this.users.equals("")  == true){
			this.users = strUserAccount;
		}
		else{
			this.users = this.users + ";" + strUserAccount;
		}
		
		return true;
	}
	
	public void mysqlInit(String domain, String username) throws Exception{
	    // The username argument only selects the row; this.username is then set from the row. With
	    // no matching row, only domain changes and the other fields keep their previous values.
	    // getExtendUsers still runs with the current username either way.
	    Connection conn = DBUtil.getConnection();
		this.domain = domain;
		String sql = "select domain,username,realname,receivecond ,remaincopy ,replacercpt ,users,needapprove,jointype,visibletype,subscribe,unsubscribe,replacereplyto,xmppgroup,sharenetdisk  from tgroup where domain=? and username=?";
		PreparedStatement stm = conn.prepareStatement(sql);
		stm.setString(1, domain);
		stm.setString(2, username);
		ResultSet rs = stm.executeQuery();
		if (rs.next()) {
			this.username = rs.getString("username");
			if (this.username == null)
				this.username = "";
			realname = rs.getString("realname");
			if (realname == null)
				realname = "";
			receivecond = rs.getString("receivecond");
			if (receivecond == null)
				receivecond = "";
			this.remaincopy = rs.getString("remaincopy");
			if (this.remaincopy==null)
				remaincopy = "";
			this.replacercpt = rs.getString("replacercpt");
			if (this.replacercpt==null)
				this.replacercpt = "";
			this.replacereplyto = rs.getString("replacereplyto");
			if (this.replacereplyto==null)
				this.replacereplyto="";
			
			this.xmppgroup = Util.getBool4String(rs.getString("xmppgroup"));
			this.sharenetdisk = Util.getBool4String(rs.getString("sharenetdisk"));
			
			// The users column is read as bytes and decoded with the platform default charset.
			byte[] bs = rs.getBytes("users");
			if (bs == null)
				users = "";
			else
				users = new String(bs);
			// Unlike init, null columns here become empty strings, including needapprove, jointype
			// and visibletype.
			needapprove = rs.getString("needapprove");
			if (needapprove == null)
				needapprove = "";
			jointype = rs.getString("jointype");
			if (jointype == null)
				jointype = "";
			visibletype = rs.getString("visibletype");
			if (visibletype == null)
				visibletype = "";
			subscribe= rs.getString("subscribe");
			if (subscribe == null)
				subscribe = "";
			unsubscribe= rs.getString("unsubscribe");
			if (unsubscribe == null)
				unsubscribe = "";
		}
		
		stm.close();
		conn.close();
		
		this.getExtendUsers();
	}

	public void save() throws Exception{
		// Deletes and recreates groupfile, writing an XML declaration that names
		// SysConts.New_FileCharSet and the getXML body encoded in that charset. It then refreshes
		// the shared group cache and writes members to the groupusers file. Exceptions are printed
		// and swallowed. m_lLastModify is not refreshed, so isUpdated then reports this write as a
		// change.
		try {
			File f = new File(this.groupfile);
			if (f.exists()) {
				f.delete();
			}
			RandomAccessFile raf = new RandomAccessFile(this.groupfile, "rw");

			StringBuffer sbContent = new StringBuffer();
			// XML 声明
			sbContent.append("<?xml version=\"1.0\" encoding=\""
					+ SysConts.New_FileCharSet + "\"?>\r\n");
			// users is not part of the XML; members reach disk only through saveExtendUsers.
			sbContent.append(getXML());

			raf.write(sbContent.toString().getBytes(SysConts.New_FileCharSet));
			raf.close();

			UserAddrBook.updateUserGroupCache(); 
			
			this.saveExtendUsers();			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getXML() {
		// realname, subscribe and unsubscribe pass through ConfParam.encode, while the other
		// values are written as they are. Element names match the group.* keys that init reads.
		String strContent = "";
		strContent += "<group>\r\n";
		strContent += "   <realname>"+ConfParam.encode(realname, false)+"</realname>\r\n";
		strContent += "   <receivecond>"+receivecond+"</receivecond>\r\n";
		strContent += "   <remaincopy>"+this.remaincopy+"</remaincopy>\r\n";
		strContent += "   <replacercpt>"+this.replacercpt+"</replacercpt>\r\n";
		strContent += "   <replacereplyto>"+this.replacereplyto+"</replacereplyto>\r\n";
		strContent += "   <xmppgroup>"+this.xmppgroup+"</xmppgroup>\r\n";
		strContent += "   <sharenetdisk>"+this.sharenetdisk+"</sharenetdisk>\r\n";
		strContent += "   <needapprove>"+this.needapprove+"</needapprove>\r\n";
		
		strContent += "   <jointype>"+this.jointype+"</jointype>\r\n";
		strContent += "   <visibletype>"+this.visibletype+"</visibletype>\r\n";
		strContent += "   <subscribe>"+ConfParam.encode(Util.nullToEmpty(this.subscribe), false)+"</subscribe>\r\n";
		strContent += "   <unsubscribe>"+ConfParam.encode(Util.nullToEmpty(this.unsubscribe), false)+"</unsubscribe>\r\n";
		strContent += "</group>";

		return strContent;
	}

	public void mysqlSave() throws Exception{
		// Checks whether a row for domain and username exists, then inserts or updates it. Neither
		// statement writes the users column, so members persist only through saveExtendUsers. The
		// update also sets username to newusername, while saveExtendUsers afterwards still builds
		// its path from the old username.
		Connection conn = DBUtil.getConnection();
		long l_lasttime = 0;
		String sql =  "select domain from tgroup where domain=? and username=?";
		PreparedStatement stm = conn.prepareStatement(sql);
		stm.setString(1, domain);
		stm.setString(2, username);
		ResultSet rs = stm.executeQuery();
		boolean bNew = true;		
		if (rs.next()) {
			bNew = false;
		}
		rs.close();
		stm.close();
		
		sql = "";
		PreparedStatement ps = null;
		if (bNew == true) {
			sql = "insert into tgroup(domain,username,receivecond ,remaincopy ,replacercpt ,realname,needapprove,jointype,visibletype,subscribe,unsubscribe,replacereplyto,xmppgroup,sharenetdisk) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			
			ps = conn.prepareStatement(sql);
			ps.setString(1, domain);
			ps.setString(2, username);
			ps.setString(3, receivecond);
			ps.setString(4, remaincopy);
			ps.setString(5, replacercpt);
			ps.setString(6, realname);
			ps.setString(7, needapprove);
			ps.setString(8, jointype);
			ps.setString(9, visibletype);
			ps.setString(10, subscribe);
			ps.setString(11, unsubscribe);
			ps.setString(12, replacereplyto);
			ps.setString(13, Util.getStr4Bool(this.xmppgroup));
			ps.setString(14, Util.getStr4Bool(this.sharenetdisk));
			ps.executeUpdate();
			ps.close();
		} else {
			sql  = "update tgroup set receivecond =? ,remaincopy =?,replacercpt = ?,realname=?,needapprove=?,jointype=?,visibletype=?,subscribe=?,unsubscribe=?,replacereplyto=?,xmppgroup=?,sharenetdisk=?,username=? where domain=? and username=?";
			
			ps = conn.prepareStatement(sql);
			ps.setString(1, receivecond);
			ps.setString(2, remaincopy);
			ps.setString(3, replacercpt);
			ps.setString(4, realname);
			ps.setString(5, needapprove);
			ps.setString(6, jointype);
			ps.setString(7, visibletype);
			ps.setString(8, subscribe);
			ps.setString(9, unsubscribe);
			ps.setString(10, replacereplyto);
			ps.setString(11, Util.getStr4Bool(xmppgroup)); 
			ps.setString(12, Util.getStr4Bool(sharenetdisk)); 
			ps.setString(13, newusername);
			ps.setString(14, domain);
			ps.setString(15, username);
			ps.executeUpdate();
			ps.close();
		}
		conn.close();
		
		this.saveExtendUsers();
		UserAddrBook.updateUserGroupCache(); 
	}

	public boolean belongtome(String useraccount) {
		// Each entry is first compared with the whole account, ignoring case. Otherwise it is
		// split at its first '@', and both halves are wildcard-matched by Util.StrWildMatch
		// against the account's username and domain. Entries are not trimmed here.
		if (useraccount==null) return false;
		
		String[] strUsers = this.users.split("[;,]");
		String username = Util.getUsername(useraccount);
		String domain = Util.getDomain(useraccount);
		if (strUsers != null && strUsers.length > 0) {
			String tempUser = null;
			for (int i = 0; i < strUsers.length; i++) {
				tempUser = strUsers[i];
				if (tempUser.equals("") == true) {
					continue;
				}
				// 带通配符的用户
				if ( tempUser.toLowerCase().equals(useraccount.toLowerCase())) {
					return true;
				} else {
					int k = tempUser.indexOf('@');
					// k must leave non-empty text on both sides, so entries such as "@d" or "u@"
					// can match only exactly.
					if (k > 0 && k < tempUser.length() - 1) {
						String tempDomain = tempUser.substring(k + 1);
						String tempUsername = tempUser.substring(0, k);
						if (Util.StrWildMatch(username, tempUsername, false) && Util.StrWildMatch(domain, tempDomain, false)) {
							return true;
						}
					}
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	public ArrayList getUserAccountList(){
		// Returns a mixed list: a UserAccount for each entry that UserAccountAdmin resolves,
		// otherwise the entry string itself, so callers must test each element's type. Entries are
		// trimmed and deduplicated, and a lookup that throws counts as unresolved.
		String[] strUsers = this.users.split("[;,]");
		ArrayList alRet = new ArrayList();
		Hashtable hsTemp = new Hashtable();
		if (strUsers != null && strUsers.length > 0) {
			String tempUser = null;
			for (int i = 0; i < strUsers.length; i++) {
				tempUser = strUsers[i];
				tempUser = tempUser.trim();
				if (tempUser.equals("") == true) {
					continue;
				}
				
				if(hsTemp.containsKey(tempUser)){
					continue;
				}
				
				hsTemp.put(tempUser, tempUser);
				
				UserAccount ua = null;
				try{
					ua = UserAccountAdmin.getUserAccount(tempUser);
				}catch(Exception e){
					ua = null;
				}
				if(ua != null){
					alRet.add(ua);
				}
				else{
					alRet.add(tempUser);
				}
			}
			
			return alRet;
		} else {
			return alRet;
		}		
	}
	
	/**
	 * Checks run in order. An empty visibletype shows the group to anyone, even before the null
	 * check on the arguments; then postmaster@root sees every group; then visibletype decides.
	 */
	public boolean groupIsVisible(String testUsername, String testDomain){
		// 可见性。"EVERYONE_ALL 所有人可见;EVERYONE_GROUP 从未公开组用户不可见;DOMAIN_ALL 同域名用户可见; DOMAIN_GROUP 从同域名非公开组用户不可见;GROUP_ALL 本组用户可见;GROUP_GROUP 非本组用户不可见;ADMIN 只有管理员可见";   
		if (this.visibletype.equals("")) return true;
		if ((testUsername == null) || (testDomain == null)) {
			return false;
		}
		if (testUsername.equals("postmaster") && testDomain.equals("root")) {
			return true;
		}
		if (this.visibletype.equals(VISIBLETYPE_EVERYONE_ALL)) {
			return true;
		}
		
		String tempUseraccount = testUsername+"@"+testDomain; 
		// EVERYONE_GROUP shows the group to everyone, as EVERYONE_ALL does; memberIsVisible treats
		// the two differently.
		if (this.visibletype.equals(VISIBLETYPE_EVERYONE_GROUP)) return true;
		
		if (this.visibletype.equals(VISIBLETYPE_DOMAIN_ALL)) {
			if (testDomain.toLowerCase().equals(this.domain.toLowerCase())) {
				return true;
			}else{
				return false;
			}
		}
		
		// DOMAIN_GROUP applies the same case-insensitive domain test as DOMAIN_ALL.
		if (this.visibletype.equals(VISIBLETYPE_DOMAIN_GROUP)) {
			if (testDomain.toLowerCase().equals(this.domain.toLowerCase())) {
				return true;
			}
			else return false;
		}
		
		if (this.visibletype.equals(VISIBLETYPE_GROUP_ALL)) {
			if (this.belongtome(tempUseraccount)) {
				return true;
			}
			else return false;
		}
		
		// GROUP_GROUP uses the same belongtome membership test as GROUP_ALL.
		if (this.visibletype.equals(VISIBLETYPE_GROUP_GROUP)) {
			if (this.belongtome(tempUseraccount)) {
				return true;
			}
			else return false;
		}
		
		// ADMIN shows the group only to the account named by its own username and domain, apart
		// from postmaster@root.
		if (this.visibletype.equals(VISIBLETYPE_ADMIN)) {
			if (username.toLowerCase().equals(testUsername.toLowerCase()) && domain.toLowerCase().equals(testDomain.toLowerCase())) {
				return true;
			}else{
				return false;
			}
		}
		// Any other visibletype value hides the group.
		return false;
	}
	
	/**
	 * Runs its checks in the same order as groupIsVisible, but EVERYONE_GROUP, DOMAIN_GROUP and
	 * GROUP_GROUP hide members from everyone except postmaster@root. For example, with
	 * DOMAIN_GROUP a user in the group's domain sees the group but not its members.
	 */
	public boolean memberIsVisible(String testUsername, String testDomain){
		// 可见性。"EVERYONE_ALL 所有人可见;EVERYONE_GROUP 从未公开组用户不可见;DOMAIN_ALL 同域名用户可见; DOMAIN_GROUP 从同域名非公开组用户不可见;GROUP_ALL 本组用户可见;GROUP_GROUP 非本组用户不可见;ADMIN 只有管理员可见";   
		if (this.visibletype.equals("")) return true;
		
		if ((testUsername == null) || (testDomain == null)) {
			return false;
		}
		
		if (testUsername.equals("postmaster") && testDomain.equals("root")) {
			return true;
		}
		
		if (this.visibletype.equals(VISIBLETYPE_EVERYONE_ALL)) {
			return true;
		}
		
		String tempUseraccount = testUsername+"@"+testDomain; 
		if (this.visibletype.equals(VISIBLETYPE_EVERYONE_GROUP)) return false;
		
		if (this.visibletype.equals(VISIBLETYPE_DOMAIN_ALL)) {
			if (testDomain.toLowerCase().equals(this.domain.toLowerCase())) {
				return true;
			}else{
				return false;
			}
		}
		
		if (this.visibletype.equals(VISIBLETYPE_DOMAIN_GROUP)) {
			return false;
		}
		
		if (this.visibletype.equals(VISIBLETYPE_GROUP_ALL)) {
			if (this.belongtome(tempUseraccount)) {
				return true;
			}
			else return false;
		}
		
		if (this.visibletype.equals(VISIBLETYPE_GROUP_GROUP)) {
			return false;
		}
		
		if (this.visibletype.equals(VISIBLETYPE_ADMIN)) {
			if (username.toLowerCase().equals(testUsername.toLowerCase()) && domain.toLowerCase().equals(testDomain.toLowerCase())) {
				return true;
			}else{
				return false;
			}
		}
		
		return false;		
	}
}
