/*
 * Exposes address-book administration as remote calls. Each public method adds, updates, deletes
 * or lists contacts or folders in one user's personal, domain or public address list. The result
 * is a string that ResultUtil formats according to resultType. Most methods follow the same order:
 * reject empty API credentials or an empty key argument, authenticate through
 * RemoteAPIServer.auth, load the user with UserInfo.getSimpleUserInfo, pick the address list by
 * addressType, change it, log, and report. The *BySid variants repeat their counterparts but find
 * folders and contacts through the _sid finders instead of the _id ones. Domain and personal lists
 * are created on first use and stored on the user's UserAddrBook. Exceptions thrown inside each
 * method's main try block are printed, logged and returned as an error with code -1.
 */
package dorvetix.webservice.addressbook;

import java.util.HashMap;

import dorvetix.address.manager.impl.AddressFolderManagerImpl;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAddrBook;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import dorvetix.webservice.util.ResultUtil;

/**
 * Holds no fields; each call works only on its arguments and on the address-list objects it
 * reaches through UserInfo and UserAddrBook.
 */
public class WS_AddressbookAdminServer {
	/**
	 * 远程导入地址簿
	 * 
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param folderId
	 * @param addressType
	 * @param addressName
	 * @param addressEmail
	 * @param firstName 名
	 * @param jid 通讯地址
	 * @param lastName 姓
	 * @param organization
	 * @param department
	 * @param address
	 * @param city
	 * @param postalCode
	 * @param telephone
	 * @param mobile
	 * @param stateProvince
	 * @param country
	 * @param employment 职称
	 * @param addressId
	 * @param resultType
	 *            返回结果格式 text 纯文本，xml xml串，json json串，asp (a=1)
	 * @return 根据resultType定义结果返回
	 */
	public String addAddressbook(String apiName,String apiPassword,String userName,String domain,String folderId,String addressType,String addressName,String addressEmail,
			String firstName,String jid,String lastName,String organization,String department,String address,String city,
			String postalCode,String telephone,String mobile,
			String stateProvince,String country, String employment,String addressId,String resultType) {
		// retCde starts at -1 and becomes 0 only after the address has been stored and logged, so
		// every early return and every caught exception reports -1.
		int retCde = -1;
		// values collects the keys handed to ResultUtil; the methods in this class put "error",
		// "auth", "result" and, in getAddressFolder, "items".
		HashMap values = new HashMap();
		// apiName, apiPassword and addressName must be non-null and non-empty; all other contact
		// fields may be null and are copied into the Address as given.
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || addressName == null
				|| "".equals(addressName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		// Authentication runs only after the parameter check, and a failure is reported under the
		// key "auth" rather than "error", so a caller reading the result has to look for both
		// keys.
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		try {
			// The user is loaded from userName and domain exactly as passed; neither is checked
			// for null or empty before this call.
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab  = userinfo.getAddrBook();
			AddressList al  = UserAddrBook.getAddresslist();
			// addressType selects the list. "public" uses the shared public list, "domain" uses
			// the domain list kept on the user's UserAddrBook, and any other value, including an
			// empty string, uses the personal list. A null addressType throws here, and the catch
			// block returns it as an error.
			if(addressType.equals("public")){
				al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					// The domain list is built lazily: when uab has none, a new list is
					// initialised for the domain with no user and stored back on uab, so the
					// addition below lands in that same object.
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
				
			}else{
				al = uab.m_PersonalAddress;
				// Same lazy creation for the personal list, which is initialised with both domain
				// and userName.
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			// A folderId that matches no folder does not fail the call. The contact falls back to
			// the root, with the list itself acting as the folder, and folderId becomes "/" so the
			// duplicate check below searches the root. For example, folderId "x9" with no such
			// folder stores the contact at "/".
			AddressFolder af = al.findAddressFolder_id(folderId);
			if (af==null)
			{
				af=al;
				folderId="/";
			}
			Address  addr = new Address();
			addr.Name     = addressName;
			addr.EmailAddress = addressEmail;
			addr.First_name   = firstName;
			addr.Jid          = jid;
			addr.Last_name    = lastName;
			addr.Organization = organization;
			addr.Department   = department;
			addr.Address      = address;
			addr.City         = city;
			addr.Postalcode   = postalCode;
			addr.Telephone    = telephone;
			addr.Mobile       = mobile;
			addr.State_province = stateProvince;
			addr.Country      = country;
			addr.Employment   = employment;
			addr.m_id		  = addressId;
			addr.m_foldertype = addressType;
			// The duplicate check runs before an id is generated and uses addressId exactly as
			// passed. A contact with the same id in the same folder aborts with "address exists",
			// and nothing is saved.
			Address findaddr = al.findAddress_idid(addr.m_id, folderId);
			if (findaddr!=null) //判断地址项已存在
			{
				values.put("error", "address exists");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			

			if (addr != null) {
				// A null or empty addressId is replaced by a fresh id from AddressList.createId(),
				// so the stored and logged id is not empty.
				if (addr.m_id == null) {
					addr.m_id = "";
				}
				if (addr.m_id.equals("")) {
					addr.m_id = AddressList.createId();
				}
				
				// The contact is appended to the chosen folder's own list and linked back through
				// m_parentFolder. Only then is save called on the top-level list al, even when af
				// is a nested folder.
				af.alAddress.add(addr);
				addr.m_parentFolder = af;
				al.save();
			}
			
			
			// The log language follows ServerConf.i_LOG_LANGUAGE. Both branches record the same
			// facts, so a change to one message should be mirrored in the other.
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log("0", 2, 1309041628, addressType+"webService  增加地址簿目录，目录编码:"+folderId + ",地址项编码:" + addr.m_id);
			}else{
				MailMain.s_log.log("0", 2, 1309041628, addressType+"webService add address:"+folderId + ",addressid:" + addr.m_id);
			}
			retCde = 0;
			// The success text is concatenated without a space, for example addressName "Ann"
			// gives "addAddressbook  name=Annsuccessfully".
			values.put("result", "addAddressbook  name=" + addressName
					+ "successfully");
		} catch (Exception e) {
			// Failures after authentication end here, including a NullPointerException from a null
			// addressType. The exception message goes both into the result and into the error log.
			e.printStackTrace();
			retCde = -1;
			values.put("error", "addAddressbook error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309041629, "通过webService addressName"+addressName+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309041629,"addAddressBook by webService addressName"+addressName+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	
	/**
	 * 远程导入地址簿（用sid）
	 * 
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param folderId
	 * @param addressType
	 * @param addressName
	 * @param addressEmail
	 * @param firstName 名
	 * @param jid 通讯地址
	 * @param lastName 姓
	 * @param organization
	 * @param department
	 * @param address
	 * @param city
	 * @param postalCode
	 * @param telephone
	 * @param mobile
	 * @param stateProvince
	 * @param country
	 * @param employment 职称
	 * @param addressId
	 * @param resultType
	 *            返回结果格式 text 纯文本，xml xml串，json json串，asp (a=1)
	 * @return 根据resultType定义结果返回
	 */
	public String addAddressbookBySid(String apiName,String apiPassword,String userName,String domain,String folderId,String addressType,String addressName,String addressEmail,
			String firstName,String jid,String lastName,String organization,String department,String address,String city,
			String postalCode,String telephone,String mobile,
			String stateProvince,String country, String employment,String addressId,String resultType) {
		// Same flow as addAddressbook; only the folder lookup and the key used for the duplicate
		// check differ.
		int retCde = -1;
		HashMap values = new HashMap();
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || addressName == null
				|| "".equals(addressName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab = userinfo.getAddrBook();
			AddressList al = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
				al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
				
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			// folderId is matched through findAddressFolder_sid here; when nothing matches, the
			// root list is used as in addAddressbook.
			AddressFolder af = al.findAddressFolder_sid(folderId);
			if (af==null)
			{
				af=al;
				folderId="/";
			}
			Address  addr = new Address();
			addr.Name     = addressName;
			addr.EmailAddress = addressEmail;
			addr.First_name   = firstName;
			addr.Jid          = jid;
			addr.Last_name    = lastName;
			addr.Organization = organization;
			addr.Department   = department;
			addr.Address      = address;
			addr.City         = city;
			addr.Postalcode   = postalCode;
			addr.Telephone    = telephone;
			addr.Mobile       = mobile;
			addr.State_province = stateProvince;
			addr.Country      = country;
			addr.Employment   = employment;
			addr.m_id		  = addressId;
			addr.m_foldertype = addressType;
			// The duplicate check uses the chosen folder's full id from getFullId() rather than
			// the caller's folderId, so it is keyed to the folder actually used, including the
			// root fallback. The log records this same full id.
			String fullid = af.getFullId();
			Address findaddr = al.findAddress_idid(addr.m_id,fullid);
			if (findaddr!=null) //判断地址项已存在
			{
				values.put("error", "address exists");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			
			if (addr != null) {
				// As in addAddressbook, an empty id is generated before the contact is attached to
				// af and the whole list is saved.
				if (addr.m_id == null) {
					addr.m_id = "";
				}
				if (addr.m_id.equals("")) {
					addr.m_id = AddressList.createId();
				}
				af.alAddress.add(addr);
				addr.m_parentFolder = af;
				al.save();
			}
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log("0", 2, 1309041649, addressType+"webService  增加地址簿目录，目录编码:"+fullid + ",地址项编码:" + addr.m_id);
			}else{
				MailMain.s_log.log("0", 2, 1309041649,addressType+"webService add address:"+fullid + ",addressid:" + addr.m_id);
			}
			retCde = 0;
			values.put("result", "addAddressbook  name=" + addressName
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "addAddressbook error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309041629, "通过webService addressName"+addressName+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309041629,"addAddressBook by webService addressName"+addressName+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}
	
	/**
	 * 远程增加联系簿目录
	 * 
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param parentfolderId
	 * @param folderId
	 * @param addressType
	 * @param folderName 名
	 * @param resultType
	 *            返回结果格式 text 纯文本，xml xml串，json json串，asp (a=1)
	 * @return 根据resultType定义结果返回
	 */
	public String addFolder(String apiName,String apiPassword,String userName,String domain,String parentfolderId,String folderId,String addressType,String folderName,String mailAddress,String receivecond,String folderType,String resultType) {
		// Besides the credentials, only folderName is required; folderId, mailAddress, receivecond
		// and folderType may be empty.
		int retCde = -1;
		HashMap values = new HashMap();
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || folderName == null
				|| "".equals(folderName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab  = userinfo.getAddrBook();
			AddressList al  = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
				al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
				
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			// The parent is looked up by id. If none is found, the new folder goes under the root
			// and parentfolderId is rewritten to "/" so addAddressFolder receives the root path.
			AddressFolder af = al.findAddressFolder_id(parentfolderId);
			if (af==null)
			{
				af=al;
				parentfolderId="/";
			}
			// f only carries the request values. The stored folder is the one addAddressFolder
			// creates, and the mail address and receive condition are copied onto it after a
			// successful call.
			AddressFolder f = new AddressFolder();
			f.m_FolderName     = folderName;
			f.m_id             = folderId;
			f.MailAddress      = mailAddress;
			f.receivecond      = receivecond;
			if(f.m_reffolderid == null){
			   f.m_reffolderid = "";
			}
			f.m_foldertype = folderType;
			int iRet = 0;
			// addAddressFolder returns 0 on success, 4 and 5 are reported as an existing folder,
			// and any other value as a plain failure. For example, a return of 3 gives
			// "AddressFolder_ref fail".
			iRet = al.addAddressFolder(parentfolderId, f.m_FolderName, f.m_id,userName,domain,addressType);
			// The API log entry is written before iRet is examined, so it is recorded for rejected
			// additions as well as successful ones.
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_ApiLog.log("0", 2, 1309051055, addressType+" 增加地址簿目录，目录编码:"+folderId );
			}else{
				MailMain.s_ApiLog.log("0", 2, 1309051055,addressType+" add folder:"+folderId);
			}
			if (iRet ==4||iRet==5)
			{
				values.put("error", "AddressFolder_ref exists");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			if (iRet !=0)
			{
				values.put("error", "AddressFolder_ref fail");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			// addAddressFolder takes only the name and id: the new folder gets the mail address and
			// receive condition here and is stored again.
			AddressFolder added = af.findCurAddressFolder(f.m_FolderName);
			added.MailAddress = f.MailAddress;
			added.receivecond = f.receivecond;
			// With the "database" data type only the changed folder node is written through
			// AddressFolderManagerImpl; with any other data type the whole list is stored with
			// al.save().
			if (AddressList.dataType.equals("database")) {
				AddressFolderManagerImpl.getInstance().updateAddressFolderTreeNode(added);
			} else {
				al.save();
			}
			// Success is reported only after the folder was added and its extra values stored; any
			// earlier return leaves retCde at -1.
			retCde = 0;
			values.put("result", "add addressFolder  name=" + folderName
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "addressFolder error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309051056, "通过webService addressFolder"+folderName+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309051056,"add addressFolder by webService addressFolder"+folderName+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}


	/**
	 * 远程增加联系簿目录（传sid）
	 * 
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param parentfolderId
	 * @param folderId
	 * @param addressType
	 * @param folderName 名
	 * @param resultType
	 *            返回结果格式 text 纯文本，xml xml串，json json串，asp (a=1)
	 * @return 根据resultType定义结果返回
	 */
	public String addFolderBySid(String apiName,String apiPassword,String userName,String domain,String parentfolderId,String folderId,String addressType,String folderName,String mailAddress,String receivecond,String folderType,String resultType) {
		// Same flow as addFolder, with the parent resolved and the folder added through the sid
		// methods.
		int retCde = -1;
		HashMap values = new HashMap();
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || folderName == null
				|| "".equals(folderName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab = userinfo.getAddrBook();
			AddressList al  = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
				al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
				
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			// Unlike addFolder, the root fallback keeps parentfolderId unchanged, so
			// addAddressFolder_sid receives the caller's value even when no folder matched it.
			AddressFolder af = al.findAddressFolder_sid(parentfolderId);
			if (af==null)
			{
				af=al;
			}
			AddressFolder f = new AddressFolder();
			f.m_FolderName     = folderName;
			f.m_id             = folderId;
			f.MailAddress      = mailAddress;
			f.receivecond      = receivecond;
			f.m_foldertype     = folderType;
			int iRet = 0;
			// addAddressFolder_sid is given only the parent, name and id, without the userName,
			// domain and addressType that addFolder passes along.
			iRet = al.addAddressFolder_sid(parentfolderId, f.m_FolderName, f.m_id);
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_ApiLog.log("0", 2, 1309051058, addressType+" 增加地址簿目录，目录编码:"+folderId );
			}else{
				MailMain.s_ApiLog.log("0", 2, 1309051058,addressType+" add folder:"+folderId);
			}
			// Same result-code mapping as addFolder: 4 or 5 means the folder already exists, any
			// other non-zero value a failure.
			if (iRet ==4||iRet==5)
			{
				values.put("error", "AddressFolder_ref exists");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			if (iRet !=0)
			{
				values.put("error", "AddressFolder_ref fail");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			// The new folder is found by name under af and given the mail address and receive
			// condition. The list is then always stored with al.save(), with no database branch as
			// in addFolder.
			AddressFolder added = af.findCurAddressFolder(f.m_FolderName);
			added.MailAddress = f.MailAddress;
			added.receivecond = f.receivecond;
			al.save();
			retCde = 0;
			values.put("result", "add addressFolder  name=" + folderName
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "addressFolder error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309051059, "通过webService addressFolder"+folderName+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309051059,"add addressFolder by webService addressFolder"+folderName+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}
	
	
	
	
	/**
	 * 远程删除地址簿联系人
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param resultType
	 * @return
	 */
	public String deleteAddress(String apiName,String apiPassword,String userName,String domain,String addressId,String addressType,String resultType){
		int retCde = -1;
		HashMap values = new HashMap();
		// addressId is required; addressType is not checked, and a value other than "public" or
		// "domain" selects the personal list.
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || addressId == null
				|| "".equals(addressId)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab = userinfo.getAddrBook();
			AddressList al  = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
				al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
				
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			
			// The existence check uses the same id as the deletion, so a missing id returns
			// "notexist" without changing or saving the list.
			Address addr = al.findAddress_id(addressId);
			if (addr==null)
			{
				values.put("error", "notexist");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			// The contact is removed first and the list saved afterwards. An exception from either
			// call is returned as an error through the catch block.
			al.delAddress_id(addressId);
			al.save();
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_ApiLog.log("0", 2, 1309051402, addressType+" 删除地址簿，地址项编码: "+addressId);
			}else{
				MailMain.s_ApiLog.log("0", 2, 1309051402,addressType+" delete address "+addressId );
			}
			retCde   = 0;
			values.put("result", " delete address=" + addressId
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "delete addresserror with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309051402, "通过webService delete address ="+addressId+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309051402,"delete address by webService "+addressId+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}


	
	/**
	 * 远程删除地址簿联系人(sid)
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param resultType
	 * @return
	 */
	public String deleteAddressBySid(String apiName,String apiPassword,String domain,String userName,String addressId,String addressType,String resultType){
		// In this signature domain comes before userName, the reverse of every other method in the
		// class. Both are passed to getSimpleUserInfo(userName, domain) by name, so a caller using
		// the usual order swaps them.
		int retCde = -1;
		HashMap values = new HashMap();
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || addressId == null
				|| "".equals(addressId)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab  = userinfo.getAddrBook();
			 AddressList al  = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
				al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
				
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			
			// The contact is located by sid only to decide between "notexist" and going on.
			// delAddress_sid_all then removes by that same sid.
			Address addr = al.findAddress_sid(addressId);
			if (addr==null)
			{
				values.put("error", "notexist");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			al.delAddress_sid_all(addressId);
			al.save();
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_ApiLog.log("0", 2, 1309051405, addressType+" 删除地址簿，地址项编码: "+addressId);
			}else{
				MailMain.s_ApiLog.log("0", 2, 1309051405,addressType+" delete address "+addressId );
			}
			retCde   = 0;
			values.put("result", " delete address=" + addressId
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "delete addresserror with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309051406, "通过webService delete address ="+addressId+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309051406,"delete address by webService "+addressId+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}
	
	/**
	 * 远程删除地址簿目录
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param folderId
	 * @param resultType
	 * @return
	 */
	public String deleteFolder(String apiName,String apiPassword,String userName,String domain,String folderId,String addressType,String resultType){
		int retCde = -1;
		HashMap values = new HashMap();
		// folderId is required here; an empty id returns "Parameter error." before authentication
		// is attempted.
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || folderId == null
				|| "".equals(folderId)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab = userinfo.getAddrBook();
			AddressList al  = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
				al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
				
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			
			// The folder must exist under this id before deletion; a missing folder yields
			// "notexist" with retCde -1.
			AddressFolder af = al.findAddressFolder_id(folderId);
			if (af==null)
			{
				values.put("error", "notexist");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			al.delAddressFolder_id(folderId);
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				// Deletion entries go to the API log (s_ApiLog), while failures in the catch block
				// go to the general log (s_log), as in the other methods.
				MailMain.s_ApiLog.log("0", 2, 1309051409, addressType+" 删除地址簿，目录编码:"+folderId );
			}else{
				MailMain.s_ApiLog.log("0", 2, 1309051409,addressType+" delete folder,folderId:"+folderId);
			}
			retCde   = 0;
			values.put("result", " delete folder=" + folderId
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "delete folder error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309051410, "通过webService delete folder ="+folderId+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309051410,"delete folder by webService "+folderId+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}
	
	/**
	 * 远程删除地址簿目录(sid)
	 * @param apiName
	 * @param apiPassword
	 * @param userName
	 * @param domain
	 * @param folderId
	 * @param resultType
	 * @return
	 */
	public String deleteFolderBySid(String apiName,String apiPassword,String userName,String domain,String folderId,String addressType,String resultType){
		// Same as deleteFolder, except that the folder is found and removed through the sid
		// methods.
		int retCde = -1;
		HashMap values = new HashMap();
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || folderId == null
				|| "".equals(folderId)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab = userinfo.getAddrBook();
			AddressList al  = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
				al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
				
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			
			// findAddressFolder_sid resolves the sid to the folder to delete; a sid that matches
			// nothing returns "notexist".
			AddressFolder af = al.findAddressFolder_sid(folderId);
			if (af==null)
			{
				values.put("error", "notexist");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			al.delAddressFolder_sid(folderId);
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_ApiLog.log("0", 2, 1309051412, addressType+" 删除地址簿，目录编码:"+folderId );
			}else{
				MailMain.s_ApiLog.log("0", 2, 1309051412,addressType+" delete folder,folderId:"+folderId);
			}
			retCde   = 0;
			values.put("result", " delete folder=" + folderId
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "delete folder error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309051413, "通过webService delete folder ="+folderId+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309051413,"delete folder by webService "+folderId+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}
	
	
	public String updateAddressbook(String apiName,String apiPassword,String userName,String domain,String addressId,String addressType,String addressName,String addressEmail,
			String firstName,String jid,String lastName,String organization,String department,String address,String city,
			String postalCode,String telephone,String mobile,
			String stateProvince,String country, String employment,String resultType) {
		// Only addressId is required; none of the contact fields is checked.
		int retCde = -1;
		HashMap values = new HashMap();
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || addressId == null
				|| "".equals(addressId)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab  = userinfo.getAddrBook();
			 AddressList al  = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
				al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
				
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			// The contact is found by id within the chosen list. Its id and folder stay as they
			// are; only the fields assigned below change.
			Address  addr = al.findAddress_id(addressId);
			if(addr==null){
				values.put("error", "address not exists");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			// Every field is overwritten with the argument exactly as given, so a null or empty
			// argument clears the stored value and callers must resend unchanged fields. For
			// example, sending only addressName "Bob" leaves the email and telephone fields null.
			addr.Name     = addressName;
			addr.EmailAddress = addressEmail;
			addr.First_name   = firstName;
			addr.Jid          = jid;
			addr.Last_name    = lastName;
			addr.Organization = organization;
			addr.Department   = department;
			addr.Address      = address;
			addr.City         = city;
			addr.Postalcode   = postalCode;
			addr.Telephone    = telephone;
			addr.Mobile       = mobile;
			addr.State_province = stateProvince;
			addr.Country      = country;
			addr.Employment     = employment;
			// The list is saved once, after all fields have been assigned.
			al.save();
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				// The log records addr.Name after it was replaced, that is, the new name.
				MailMain.s_ApiLog.log("0", 2, 1309051523, addressType+" 修改地址簿地址项:"+ addr.Name);
			}else{
				MailMain.s_ApiLog.log("0", 2, 1309051523,addressType+" update address:"+ addr.Name);
			}
		
			retCde = 0;
			values.put("result", "update address  name=" + addressName
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "update address error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309051524, "通过webService update address addressName"+addressName+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309051524,"update address by webService addressName"+addressName+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	
	public String updateAddressbookBySid(String apiName,String apiPassword,String userName,String domain,String addressId,String addressType,String addressName,String addressEmail,
			String firstName,String jid,String lastName,String organization,String department,String address,String city,
			String postalCode,String telephone,String mobile,
			String stateProvince,String country, String employment,String resultType) {
		// Same as updateAddressbook, except that the contact is located with findAddress_sid.
		int retCde = -1;
		HashMap values = new HashMap();
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || addressId == null
				|| "".equals(addressId)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab  = userinfo.getAddrBook();
			 AddressList al  = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
					al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			// An addressId that matches no sid returns "address not exists" before any field is
			// changed.
			Address  addr = al.findAddress_sid(addressId);
			if(addr==null){
				values.put("error", "address not exists");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			addr.Name     = addressName;
			addr.EmailAddress = addressEmail;
			addr.First_name   = firstName;
			addr.Jid          = jid;
			addr.Last_name    = lastName;
			addr.Organization = organization;
			addr.Department   = department;
			addr.Address      = address;
			addr.City         = city;
			addr.Postalcode   = postalCode;
			addr.Telephone    = telephone;
			addr.Mobile       = mobile;
			addr.State_province = stateProvince;
			addr.Country      = country;
			addr.Employment     = employment;
			al.save();
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_ApiLog.log("0", 2, 1309051529, addressType+" 修改地址簿地址项:"+ addr.Name);
			}else{
				MailMain.s_ApiLog.log("0", 2, 1309051529,addressType+" update address:"+ addr.Name);
			}
		
			retCde = 0;
			values.put("result", "update address  name=" + addressName
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "update address error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309051530, "通过webService update address addressName"+addressName+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309051530,"update address by webService addressName"+addressName+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}

	
	
	public String updateFolder(String apiName,String apiPassword,String userName,String domain,String folderId,String addressType,String folderName,String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();
		// The parameter check requires folderName, not folderId, so a request without folderId
		// passes it to findAddressFolder_id as given.
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || folderName == null
				|| "".equals(folderName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab  = userinfo.getAddrBook();
			 AddressList al = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
					al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			// Only the public branch can leave al null here, since the domain and personal
			// branches create a list whenever none is stored on uab.
			if(al == null){
				values.put("error", "folder not exists");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			// A folderId that matches nothing is not reported. The rename is skipped, but the
			// cache is still cleared, the list saved and success returned.
			AddressFolder addrfolder = al.findAddressFolder_id(folderId);
			if(addrfolder != null)
			{
				addrfolder.m_FolderName  = folderName;
			}
			// The cached pages are cleared after the rename and before save, whether or not a
			// folder was found.
			al.cleanCachePage();
			al.save();
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				// These entries are logged at level 4, whereas the other success entries in this
				// class use level 2.
				MailMain.s_ApiLog.log("0", 4, 1309051539, addressType+" 修改地址簿，目录编码:"+folderId );
			}else{
				MailMain.s_ApiLog.log("0", 4, 1309051539,addressType+" update  folder:"+folderId);
			}
		
			retCde = 0;
			values.put("result", "update  folder  name=" + folderName
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "update  folder error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309051540, "通过webService update  folder"+folderName+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309051540,"update  folder by webService "+folderName+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}
	
	
	public String updateFolderBySid(String apiName,String apiPassword,String userName,String domain,String folderId,String addressType,String folderName,String resultType) {
		// Same as updateFolder, except that the folder is located with findAddressFolder_sid.
		int retCde = -1;
		HashMap values = new HashMap();
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword) || folderName == null
				|| "".equals(folderName)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab  = userinfo.getAddrBook();
			 AddressList al = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
					al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			if(al == null){
				values.put("error", "folder not exists");
				return ResultUtil.getResult(values, resultType, retCde);
			}
			// A sid that matches no folder leaves the names unchanged, yet the list is still saved
			// and success reported.
			AddressFolder addrfolder = al.findAddressFolder_sid(folderId);
			if(addrfolder != null)
			{
				addrfolder.m_FolderName  = folderName;
			}
			al.cleanCachePage();
			al.save();
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_ApiLog.log("0", 4, 1309051539, addressType+" 修改地址簿，目录编码:"+folderId );
			}else{
				MailMain.s_ApiLog.log("0", 4, 1309051539,addressType+" update  folder:"+folderId);
			}
		
			retCde = 0;
			values.put("result", "update  folder  name=" + folderName
					+ "successfully");
		} catch (Exception e) {
			e.printStackTrace();
			retCde = -1;
			values.put("error", "update  folder error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309051540, "通过webService update  folder"+folderName+"error="+ e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309051540,"update  folder by webService "+folderName+"error="+ e.getMessage());
			}
		}
		return ResultUtil.getResult(values, resultType, retCde);
	}
	
	
	//获得地址簿
	public String getAddressFolder(String apiName,String apiPassword,String userName,String domain,String addressType,String resultType) {
		int retCde = -1;
		HashMap values = new HashMap();
		// Only the API credentials are required here; userName, domain and addressType are used as
		// given.
		if (apiName == null || "".equals(apiName) || apiPassword == null
				|| "".equals(apiPassword)) {
			values.put("error", "Parameter error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		boolean auth = RemoteAPIServer.auth(apiName, apiPassword);
		if (!auth) {
			values.put("auth", "auth error.");
			return ResultUtil.getResult(values, resultType, retCde);
		}
		String sAddressContent = "";
		// The literal placeholder "{address}" is stored as the items value and replaced only after
		// ResultUtil has formatted the result. The address-book XML is therefore spliced into the
		// final string exactly as getXML_notXmlHeader produced it, instead of being passed to
		// ResultUtil as a value.
		values.put("items", "{address}");
		try {
			//取用户联系簿
			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			UserAddrBook uab  = userinfo.getAddrBook();
			AddressList al  = UserAddrBook.getAddresslist();
			if(addressType.equals("public")){
				al = UserAddrBook.getPublicAddresslist();
			}else if(addressType.equals("domain")){
					al = uab.m_DomainAddress;
					if (al == null) {
						al = new AddressList();
						al.init(domain, null, "domain");
						uab.m_DomainAddress = al;
					}
				
			}else{
				al = uab.m_PersonalAddress;
				if (al == null) {
					al = new AddressList();
					al.init(domain, userName, "personal");
					uab.m_PersonalAddress = al;
				}
			}
			// al can be null only when the public list is selected; the content then stays empty
			// while the call still reports success.
			if(al!=null){
				StringBuffer temp = al.getXML_notXmlHeader();
				// A null buffer from getXML_notXmlHeader also leaves sAddressContent empty.
				if(temp!=null){
					sAddressContent = temp.toString();
				}
				
			}
			
			retCde   = 0;
			values.put("result", "get address successfully");
		} catch (Exception e) {
			e.printStackTrace();
			// On failure sAddressContent is still empty, so the placeholder is replaced with
			// nothing and the result carries only the error.
			retCde = -1;
			values.put("error", "update  folder error with " + e.getMessage());
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(null, 1, 1309061123, "通过webService get address error="+e.getMessage());
			}else{
				MailMain.s_log.log(null, 1, 1309061123,"get address by webService "+" error="+ e.getMessage());
			}
		}
		String result = ResultUtil.getResult(values, resultType, retCde);
		// String.replace matches literally rather than as a regular expression, so the braces need
		// no escaping, and every occurrence of the placeholder in the formatted result is
		// substituted.
		result = result.replace("{address}", sAddressContent);
		return result;
	}

	
	
}
