/*
 * Handles address book requests: each static method takes a request XML string (or, for the two
 * replace methods, an uploaded file), reads request.property values through ConfParam, reads or
 * changes an AddressList, and answers with a small <response><result>…</result></response>
 * document. Personal-book handlers build a UserAddrBook from address_type, domain and username and
 * work on the list it returns. The Public handlers read no owner values, work on the list from
 * UserAddrBook.getPublicAddresslist(), and stamp new entries with the folder type "public".
 * Methods ending in _sid locate folders or addresses through the sid lookups, the others through
 * the id lookups. Results are ok, notexist, exist or fail, and a request that ConfParam cannot
 * open gives null instead of a document; address changes and folder renames end with
 * AddressList.save() before logging through MailMain.s_ApiLog.
 */
package dorvetix.api.remote.addressbook;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * Holds only static handlers and no fields, so two calls share no state here beyond the address
 * lists that UserAddrBook hands back.
 */
public class R_Addressbook_Server {

	/**
	 * Reads the three owner values, loads that user's AddressList and embeds its XML inside
	 * <property>. When getAddresslist returns null the reply is still ok, with an empty
	 * <property></property>, so a caller cannot tell a missing book from an empty one by the
	 * result element alone.
	 */
	public static String doGetAddressFolder(String strXml) {
		ConfParam tempCF = new ConfParam();
		// OpenString returning 1 means the request string could not be opened; the handler then
		// answers null rather than a response document. Every string-taking handler below except
		// doGetPublicAddressFolder starts with this same guard.
		if (tempCF.OpenString(strXml) == 1) return null;
		
		// These three values pick the book: address_type, domain and username go into a
		// UserAddrBook, and each personal-book handler below reads the same three paths to reach
		// its list.
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		// The UserAddrBook is built per request from the values just read, and this class keeps no
		// reference to it, so each handler asks for the list anew.
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();

		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("<property>");
		// getXML_notXmlHeader is used because the list XML sits inside <property>; an XML
		// declaration in the middle of the reply would not be well-formed XML.
		if (al != null)	sbXml.append(al.getXML_notXmlHeader());
		sbXml.append("</property>");
		sbXml.append("</response>");
		return sbXml.toString();
	}
	
	/**
	 * Deletes one address found by id from the user's list. The lookup runs before any change, so
	 * an unknown id answers notexist and leaves the list as it was; otherwise delAddress_id
	 * removes the entry, save writes the list, the delete is logged and ok is returned.
	 */
	public static String doDeleteAddress(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String addressId = tempCF.GetParamString("request.property.addressid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		Address addr = al.findAddress_id(addressId);
		if (addr == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		// Removal and save come only after the lookup succeeded, and the log entry follows the
		// save, so an exception from either call leaves the delete unlogged and no reply built.
		al.delAddress_id(addressId);
		al.save();
		
		// The language test chooses only the log text; the reply that follows is the same in
		// either case.
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 删除地址簿，地址项编码: "+ addressId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " delete address "+ addressId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Removes an address from one folder located by sid. Only the folder is checked: once
	 * foldersid resolves, deleteCurAddress_id runs with addressid, the list is saved and ok is
	 * returned. Example: an existing foldersid with an addressid that is not in that folder still
	 * ends in save and ok.
	 */
	public static String doDeleteAddress_foldersid_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String addressId = tempCF.GetParamString("request.property.addressid");
		String foldersid = tempCF.GetParamString("request.property.foldersid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		AddressFolder f = al.findAddressFolder_sid(foldersid);
		if (f == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();
		}
		f.deleteCurAddress_id(addressId);
		al.save();
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " delete addressfolder foldersid:"+foldersid+" addressId:"+addressId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 删除地址簿，文件夹编码:"+foldersid+" 地址项编码:"+addressId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Sid form of doDeleteAddress. findAddress_sid serves only as an existence test; its result is
	 * not passed on, and removal goes through delAddress_sid_all with the sid string before the
	 * list is saved and the delete logged.
	 */
	public static String doDeleteAddress_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String addressId = tempCF.GetParamString("request.property.addressid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		Address addr = al.findAddress_sid(addressId);
		if (addr == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();
		}
		al.delAddress_sid_all(addressId);
		al.save();
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 删除地址簿，地址项编码:"+addressId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " delete Address_sid,addressId:"+addressId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Deletes a folder located by id. A missing folder answers notexist before any change;
	 * otherwise delAddressFolder_id does the removal and the handler logs it and answers ok.
	 */
	public static String doDeleteFolder(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		AddressFolder af = al.findAddressFolder_id(folderId);
		if (af == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		
		al.delAddressFolder_id(folderId);
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 删除地址簿，文件夹编码:" + folderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " delete folder,folderId:" + folderId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Same flow as doDeleteFolder, but both the existence check and the removal use the sid
	 * methods, so folderid must carry a sid here.
	 */
	public static String doDeleteFolder_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if (af == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		al.delAddressFolder_sid(folderId);
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 删除地址簿，文件夹编码:" + folderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " delete Folder_sid,folderId:" + folderId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}

	/**
	 * Removes folder folderid under the parent parentsid. Only the parent is looked up, so
	 * notexist means the parent sid was not found; a folderid that is not under that parent still
	 * reaches delAddressFolder_ssid and gets ok.
	 */
	public static String doDeleteFolder_ssid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String parentsid = tempCF.GetParamString("request.property.parentsid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		AddressFolder afParent = al.findAddressFolder_sid(parentsid);
		if (afParent == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		al.delAddressFolder_ssid(folderId, parentsid);
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 删除地址簿，文件夹编码:"+folderId+",父项编码:"+parentsid);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " delete Folder_ssid,folderId:"+folderId+",parentsid:"+  parentsid);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Deletes by id, passing the parent id to the two-argument delAddressFolder_id. The log entry
	 * is written before the existence check, so a request that ends in notexist is logged as well;
	 * a found folder is removed and ok returned.
	 */
	public static String doDeleteFolder_ref(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String parentfolderId = tempCF.GetParamString("request.property.parentfolderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		AddressFolder af = al.findAddressFolder_id(folderId);
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " delete Folder_ref,folderId:" + folderId + ",parentfolderId:" +  parentfolderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 删除地址簿,文件夹编码:"+folderId+",父项编码:"+  parentfolderId);
		
		if (af == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		
		al.delAddressFolder_id(folderId, parentfolderId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();
	}
	
	/**
	 * Existence is tested with findAddressFolder, not with the _id or _sid lookup, while the
	 * removal uses the two-argument delAddressFolder_sid with the parent id; notexist comes back
	 * when the plain lookup finds nothing.
	 */
	public static String doDeleteFolder_ref_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String parentfolderId = tempCF.GetParamString("request.property.parentfolderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		AddressFolder af = al.findAddressFolder(folderId);
		if (af == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();
		}
		
		al.delAddressFolder_sid(folderId, parentfolderId);
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 删除地址簿，文件夹编码:"+folderId+",父项编码:"+parentfolderId );
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " delete Folder_ref_sid,folderId:"+folderId+",parentfolderId:" + parentfolderId );
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();
	}
	
	/**
	 * Adds one address, parsed from request.property.address, to the folder whose id is folderid,
	 * or to the list's top level when no folder has that id. The duplicate check with
	 * findAddress_idid runs before anything is attached, so an id already present there answers
	 * exist and nothing changes; otherwise the entry gets an id if needed, is attached, saved and
	 * logged.
	 */
	public static String doAddAddress(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		// AddressList is itself an AddressFolder, so an unmatched folderid puts the address on the
		// list's top level; folderId is set to null so the duplicate check and the log get null
		// instead of the unmatched id.
		AddressFolder af = al.findAddressFolder_id(folderId);
		if ( af == null ) {
			af = al;
			folderId = null;			
		}
		
		// GetParam returns the address node and getSubXml its inner XML, which Address.parseXml
		// turns into an Address; m_foldertype then takes the request's address_type before any
		// check runs.
		Param param = tempCF.GetParam("request.property.address");	
		Address addr = Address.parseXml(param.getSubXml());
		addr.m_foldertype = address_type;	
		// The check uses addr.m_id exactly as parsed, before any id is generated, so a request
		// without an id is tested with that null or empty value.
		Address findaddr = al.findAddress_idid(addr.m_id, folderId);
		if ( findaddr != null ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		if ( addr != null ) {
			// A supplied id is kept; a null id is first turned into "" so one equals test covers
			// both null and empty, and either case gets a fresh id from AddressList.createId().
			if (addr.m_id == null) addr.m_id = "";
			if (addr.m_id.equals("")) addr.m_id = AddressList.createId();
			// The entry is appended to the chosen folder's alAddress and given that folder as
			// m_parentFolder, so both links are set before save writes the list.
			af.alAddress.add(addr);
			addr.m_parentFolder = af;
			al.save();
		}
		
		// The log reads addr.m_id after the id step, so it records the id that was stored,
		// generated or not.
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿文件夹，文件夹编码:" + folderId + ",地址项编码:" + addr.m_id);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add address:" + folderId + ",addressid:" + addr.m_id);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Like doAddAddress, but the folder is located by sid and the duplicate check compares against
	 * the folder's getFullId() instead of folderid. When the sid matches nothing, af becomes the
	 * list itself and fullid is the list's own full id, while the null folderId only shows in the
	 * log.
	 */
	public static String doAddAddress_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
			folderId = null;			
		}
		
		Param param = tempCF.GetParam("request.property.address");	
		Address addr = Address.parseXml(param.getSubXml());
		addr.m_foldertype = address_type;	
		// fullid is read after the top-level fallback, so it belongs to the folder that receives
		// the address even when that is the list itself.
		String fullid = af.getFullId();
		Address findaddr = al.findAddress_idid(addr.m_id, fullid);
		if ( findaddr != null ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();		
		}
		if ( addr != null ) {
			if (addr.m_id == null) addr.m_id = "";
			if (addr.m_id.equals("")) addr.m_id = AddressList.createId();
			af.alAddress.add(addr);
			addr.m_parentFolder = af;
			al.save();
		}
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿:" + folderId + ",全路径编号:" + fullid + ",地址项编号:"+addr.m_id);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add address_sid:" + folderId + ",fullid:" + fullid + ",addressid:"+addr.m_id);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Adds several addresses, one per request.property.address entry, to the folder with id
	 * folderid or to the top level. It works in two passes: the first parses every entry and
	 * checks it for a duplicate, the second fills missing ids, attaches and logs each entry, and a
	 * single save ends the call.
	 */
	public static String doAddAddressList(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		// passexist is on only for the exact text "true"; null is turned into "" first so equals
		// can be called, and values such as "TRUE" or "1" leave it off.
		String passexist = tempCF.GetParamString("request.property.passexist");
		if ( passexist == null ) passexist = "";
		boolean bPassexist = false;
		if ( passexist.equals("true") ) bPassexist = true;
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");

		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		AddressFolder af = al.findAddressFolder_id(folderId);
		if ( af == null ) {
			af = al;
			folderId = null;			
		}
		
		Vector v = tempCF.GetParamVt("request.property.address");
		Enumeration enumx = v.elements();
		ArrayList alOk = new ArrayList();
		// With passexist off, the first duplicate returns exist from inside this loop, before the
		// second pass, so none of the batch is attached. Example: entries A, B, C with B's id
		// already present: passexist off gives exist and no change; passexist on skips B and
		// attaches A and C.
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();				
			Address addr = Address.parseXml(param.getSubXml());
			addr.m_foldertype = address_type;	
			Address findaddr = al.findAddress_idid(addr.m_id, folderId);
			if ( findaddr != null ) {
				if ( bPassexist ) continue;
				
				StringBuffer sbXml = new StringBuffer();
				sbXml.append("<response>");
				sbXml.append("<result>exist</result>");
				sbXml.append("</response>");
				return sbXml.toString();	
			}	
			// Entries are checked only against the list as it stood before the batch, because
			// nothing is attached until the second loop; two entries sharing one id in the same
			// request both reach alOk.
			alOk.add(addr);
		}
		
		// Ids are filled in here, after the duplicate check, so a generated id is not tested
		// against the list; entries are attached in the order GetParamVt gave them.
		int iSize = alOk.size();
		for(int i=0;i<iSize;i++) {
			Address addr = (Address) alOk.get(i);
			if ( addr != null ) {
				if (addr.m_id == null) addr.m_id = "";
				if (addr.m_id.equals("")) addr.m_id = AddressList.createId();
				af.alAddress.add(addr);
				addr.m_parentFolder = af;
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿，文件夹编码:" + folderId + ",地址项编码:" + addr.m_id);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add address list:" + folderId + ",addressid:" + addr.m_id);			
			}
		}
		// One save after the loop writes every attached entry together; a request with no address
		// entries attaches nothing and still saves before answering ok.
		al.save();
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Batch form of doAddAddress_sid. The folder is located by sid with the usual top-level
	 * fallback, and passexist plus the two-pass attach behave as in doAddAddressList; each
	 * attached entry is logged with one fixed English text, without the language test.
	 */
	public static String doAddAddressList_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String passexist = tempCF.GetParamString("request.property.passexist");
		if ( passexist == null ) passexist = "";
		boolean bPassexist = false;
		if ( passexist.equals("true") ) bPassexist = true;
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");

		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
			folderId = null;			
		}
		
		Vector v = tempCF.GetParamVt("request.property.address");
		Enumeration enumx = v.elements();
		ArrayList alOk = new ArrayList();
		// fullid is computed once before the loop because every entry in the batch goes to the
		// same folder and is checked against the same full id.
		String fullid = af.getFullId();
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();	
			Address addr = Address.parseXml(param.getSubXml());
			addr.m_foldertype = address_type;	
			Address findaddr = al.findAddress_idid(addr.m_id, fullid);
			if ( findaddr != null ) {
				if ( bPassexist ) continue;
				
				StringBuffer sbXml = new StringBuffer();
				sbXml.append("<response>");
				sbXml.append("<result>exist</result>");
				sbXml.append("</response>");
				return sbXml.toString();	
			}
			alOk.add(addr);
		}
		
		int iSize = alOk.size();
		for(int i=0;i<iSize;i++) {
			Address addr = (Address) alOk.get(i);
			if ( addr != null ) {
				if (addr.m_id == null) addr.m_id = "";
				if (addr.m_id.equals("")) addr.m_id = AddressList.createId();
				af.alAddress.add(addr);
				addr.m_parentFolder = af;
				
				MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add address_list_sid:" + folderId + ",fullid:" + fullid + ",addressid:" + addr.m_id);
			}
		}
		al.save();
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}

	/**
	 * Adds the same set of request.property.address entries to each folder listed under
	 * request.property.folderid, each located by sid. For every folder id the list is fetched
	 * again from the same UserAddrBook, the address entries are reparsed, checked against that
	 * folder's full id and attached; one save after the outer loop writes the result.
	 */
	public static String doAddAddressList_sidlist(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String passexist = tempCF.GetParamString("request.property.passexist");
		if ( passexist == null ) passexist = "";
		boolean bPassexist = false;
		if ( passexist.equals("true") ) bPassexist = true;
		
		String folderId = null;
		Vector v = tempCF.GetParamVt("request.property.folderid");
		Enumeration enumx = v.elements();
		int iRet = 0;
		AddressList al = null;
		
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		// The outer loop runs once per folderid entry; an entry whose sid matches nothing sends
		// that round's addresses to the top level and logs a null folder id.
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();				
			folderId = param.ParamValue;
			
			al = ub.getAddresslist();
			AddressFolder af = al.findAddressFolder_sid(folderId);
			if ( af == null ) {
				af = al;
				folderId = null;			
			}	
			
			// The address entries are reread and parsed again on each round, so each round
			// attaches the Address objects parsed in that round, checked against that round's
			// fullid.
			Vector vaddr = tempCF.GetParamVt("request.property.address");
			Enumeration enumxaddr = vaddr.elements();
			ArrayList alOk = new ArrayList();
			String fullid = af.getFullId();
			while( enumxaddr.hasMoreElements() ) {
				param = (Param) enumxaddr.nextElement();
				Address addr = Address.parseXml(param.getSubXml());
				addr.m_foldertype = address_type;	
				Address findaddr = al.findAddress_idid(addr.m_id, fullid);
				// A duplicate in any round returns exist at once and ends the remaining rounds;
				// with passexist on, only that entry is skipped for that folder and the other
				// folders still receive it.
				if ( findaddr != null ) {
					if ( bPassexist ) continue;
					
					StringBuffer sbXml = new StringBuffer();
					sbXml.append("<response>");
					sbXml.append("<result>exist</result>");
					sbXml.append("</response>");
					return sbXml.toString();	
				}		
				alOk.add(addr);
			}
			
			int iSize = alOk.size();
			for(int i=0;i<iSize;i++) {
				Address addr = (Address) alOk.get(i);
				if ( addr != null ) {
					if (addr.m_id == null) addr.m_id = "";
					if (addr.m_id.equals("")) addr.m_id = AddressList.createId();
					af.alAddress.add(addr);
					addr.m_parentFolder = af;
					
					if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
						MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿:" + folderId + ",全路径编码:" + fullid + ",地址项编码:" + addr.m_id);
					else
						MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add addresslist_sid_list:" + folderId + ",fullid:"+fullid+",addressid:"+addr.m_id);
				}
			}
		}
		
		// save is called once, on the list fetched in the last round of the outer loop.
		al.save();		
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Creates a folder, or a reference to an existing one, under the folder named by folderid. The
	 * description comes from request.property.folder through AddressFolder.parseXml with the
	 * request's address_type. An empty m_reffolderid selects a new folder built from its name and
	 * id plus the three owner values; any other value selects a reference to that folder. The int
	 * result decides the reply: 4 or 5 give exist, any other nonzero fail, 0 ok.
	 */
	public static String doAddFolder(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		AddressFolder af = al.findAddressFolder_id(folderId);
		if ( af == null ) {
			af = al;
		}
		
		Param param = tempCF.GetParam("request.property.folder");
		AddressFolder f = AddressFolder.parseXml(param.getSubXml(),address_type);
		
		int iRet = 0;
		// m_reffolderid is compared with equals, so parseXml has to leave it non-null; an empty
		// string is what selects the new-folder branch.
		if ( f.m_reffolderid.equals("") ) {
			iRet = al.addAddressFolder( folderId, f.m_FolderName, f.m_id, username , domain, address_type );
		} else {
			iRet = al.addAddressFolder_ref( folderId, f.m_reffolderid );
		}
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿文件夹，文件夹编码:"+folderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add folder:" + folderId);
		
		// Example: an add returning 5 gives exist, 2 gives fail and 0 gives ok. The log line above
		// runs before this check, so duplicate and failed adds are logged too.
		if ((iRet == 4 ) || (iRet==5)) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();	
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();	
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Sid form of doAddFolder. folderid is resolved with findAddressFolder_sid, the add goes to
	 * addAddressFolder_sid with name and id or to addAddressFolder_ref_sid with the referenced
	 * folder, and the return code maps to exist, fail or ok the same way.
	 */
	public static String doAddFolder_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
		}
		
		Param param = tempCF.GetParam("request.property.folder");
		AddressFolder f = AddressFolder.parseXml(param.getSubXml(),address_type);
		
		int iRet = 0;
		if  ( f.m_reffolderid.equals("") ) {
			iRet = al.addAddressFolder_sid( folderId, f.m_FolderName, f.m_id);
		} else {
			iRet = al.addAddressFolder_ref_sid( folderId, f.m_reffolderid );
		}
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add folder_sid:"+folderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿文件夹，文件夹编码:" + folderId);
		
		if ((iRet == 4 ) || (iRet == 5)){
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Adds every request.property.folder entry under the folder whose sid is folderid. An entry
	 * with an empty m_reffolderid becomes a new folder through addAddressFolder_sid; any other
	 * entry becomes a reference through addAddressFolder_ref_sid, and each is logged with its id
	 * and name or its reference.
	 */
	public static String doAddFolderList_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
		}
		
		Vector v = tempCF.GetParamVt("request.property.folder");
		Enumeration enumx = v.elements();
		int iRet = 0;
		// Entries are handled in the order GetParamVt returns them, and one entry's return code
		// does not stop the loop or keep the later entries from being added.
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();
			AddressFolder f = AddressFolder.parseXml(param.getSubXml(),address_type);
						
			// The branch is chosen per entry, so a single request can mix new folders and
			// references under the same parent.
			if  ( f.m_reffolderid.equals("") ) {
				iRet = al.addAddressFolder_sid( folderId, f.m_FolderName, f.m_id );	
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿列表，文件夹编码:" + folderId + ",子文件夹编码:"+ f.m_id + ",子文件夹名称:" + f.m_FolderName);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add folder_sid_list:"+folderId+",id:"+f.m_id+",name:"+f.m_FolderName);				
			} else {
				iRet = al.addAddressFolder_ref_sid( folderId, f.m_reffolderid );
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿，文件夹编码:" + folderId + ",子文件夹编码:"+f.m_reffolderid);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add  folder_sid_list:"+folderId+",sid:"+f.m_reffolderid);
			}
		}
		
		iRet = 0; // report success regardless of the individual results
		if ((iRet == 4 ) || (iRet == 5)){
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}	

	/**
	 * Adds every request.property.folder entry under the folder whose sid is folderid, choosing
	 * the branch by whether the entry's own id already exists as a folder sid, not by
	 * m_reffolderid. An id not yet present creates a folder with that name and id; an id already
	 * present adds a reference to that folder through addAddressFolder_ref_ssid.
	 */
	public static String doAddFolderList_sid_ref(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
		}
		
		Vector v = tempCF.GetParamVt("request.property.folder");
		Enumeration enumx = v.elements();
		int iRet = 0;
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();
			AddressFolder f = AddressFolder.parseXml(param.getSubXml(),address_type);
						
			// Example: entry id X with no folder of sid X yet takes the add branch; the same
			// request sent again finds X and takes the reference branch instead.
			AddressFolder orgF = al.findAddressFolder_sid(f.m_id);
			if ( orgF == null ) {
				iRet = al.addAddressFolder_sid( folderId, f.m_FolderName, f.m_id );	
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿，文件夹编码:" + folderId + ",子文件夹编码:"+ f.m_id + ",子文件夹名称:" + f.m_FolderName);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add  folder_sid_list_ref:"+folderId+",id:"+f.m_id+",name:"+f.m_FolderName);				
			} else {
				// addAddressFolder_ref_ssid receives the entry's own id, the same value the lookup
				// just found as a sid, along with the parent folderid.
				iRet = al.addAddressFolder_ref_ssid( folderId, f.m_id );
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿，文件夹编码:" + folderId + ",编号:"+f.m_reffolderid);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add  folder_sid_list_ref:"+folderId+",sid:"+f.m_reffolderid);
			}
		}
		
		iRet = 0; // report success regardless of the individual results
		if ((iRet == 4 ) || (iRet == 5)){
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Places one folder, parsed from request.property.folder, under each parent sid listed in
	 * request.property.folderid. A round that finds no folder with the parsed id creates it; a
	 * round whose fetched list already holds that sid adds a reference under its parent. Only the
	 * last round's return code reaches the reply, mapped as 4 or 5 to exist, other nonzero to
	 * fail, 0 to ok.
	 */
	public static String doAddFolder_sidlist_ref(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = null;
		AddressList al = null;
		Vector v = tempCF.GetParamVt("request.property.folderid");
		Enumeration enumx = v.elements();
		int iRet = 0;
		
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();
			folderId = param.ParamValue;
			
			// The list is fetched again each round from the same UserAddrBook, and both the parent
			// lookup and the existence test for the parsed id run against that round's list.
			al = ub.getAddresslist();
			AddressFolder af = al.findAddressFolder_sid(folderId);
			if ( af == null ) {
				af = al;
			}
			
			// The same request.property.folder node is read and parsed again on each round; param
			// is reused for it after holding the parent folder id.
			param = tempCF.GetParam("request.property.folder");
			AddressFolder f = AddressFolder.parseXml(param.getSubXml(),address_type);
						
			AddressFolder orgF = al.findAddressFolder_sid(f.m_id);
			if ( orgF == null ) {
				iRet = al.addAddressFolder_sid( folderId, f.m_FolderName, f.m_id );	
								
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿列表，文件夹编码:" + folderId + ",子文件夹编码:"+ f.m_id + ",子文件夹名称:" + f.m_FolderName);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add folder_sid_list__ref:"+folderId+",id:"+f.m_id+",name:"+f.m_FolderName);				
			} else {
				iRet = al.addAddressFolder_ref_ssid( folderId, f.m_id );
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add folder_sid_list__ref:"+folderId + ",id:"+f.m_id);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿，文件夹编码:" + folderId + ",子文件夹编码:"+f.m_id);
			}
		}
		
		// iRet holds only the result of the last round. Example: two parent sids where the first
		// add returns 4 and the second 0 give ok; an empty folderid list leaves iRet at 0 and also
		// gives ok.
		if ((iRet == 4 ) || (iRet == 5)){
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}	
	
	/**
	 * Single-folder form of doAddFolderList_sid_ref. If no folder has the parsed id as its sid, a
	 * new folder with that name and id is added under folderid; otherwise a reference to it is
	 * added with addAddressFolder_ref_ssid, and the code maps to exist for 4 or 5, fail for other
	 * nonzero and ok for 0.
	 */
	public static String doAddFolder_sid_ref(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
		}
		
		Param param = tempCF.GetParam("request.property.folder");
		AddressFolder f = AddressFolder.parseXml(param.getSubXml(),address_type);
		int iRet = 0;
		// The existence test looks up the parsed folder's own id as a sid, so reusing an id that
		// is already present yields a reference rather than a second folder entry.
		AddressFolder orgF = al.findAddressFolder_sid(f.m_id);
		if ( orgF == null ) {
			iRet = al.addAddressFolder_sid( folderId, f.m_FolderName, f.m_id );	
			
			if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
				MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿，文件夹编码:" + folderId + ",子文件夹编码:"+ f.m_id + ",子文件夹名称:" + f.m_FolderName);
			else
				MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add folder_sid_ref:"+folderId+",id:"+f.m_id+",name:"+f.m_FolderName);				
		} else {
			iRet = al.addAddressFolder_ref_ssid( folderId, f.m_id );
			
			if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
				MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 增加地址簿，文件夹编码:" + folderId + ",子文件夹编码:"+ f.m_id);
			else
				MailMain.s_ApiLog.log("0", 4, 2010, address_type + " add folder_sid_ref:"+folderId+",id:"+f.m_id );
		}
		
		if ((iRet == 4 ) || (iRet == 5)){
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Rewrites the fields of the address found by id with values from request.property.address.
	 * The list is saved, the change is logged under the new Name, and ok is returned; an unknown
	 * id skips all of that and answers notexist.
	 */
	public static String doUpdateAddress(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String addressId = tempCF.GetParamString("request.property.addressid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		Address addr = al.findAddress_id(addressId);
		if ( addr != null ) {
			// All fifteen fields are assigned from the request whether or not it carries them, so
			// an update replaces these fields as a whole rather than merging; what an omitted
			// field becomes depends on what GetParamString returns for a missing path.
			addr.Name = tempCF.GetParamString("request.property.address.name");
			addr.EmailAddress = tempCF.GetParamString("request.property.address.email");
			addr.First_name = tempCF.GetParamString("request.property.address.first_name");
	    	addr.Jid = tempCF.GetParamString("request.property.address.jid");
	        addr.Last_name = tempCF.GetParamString("request.property.address.last_name");
	        addr.Organization = tempCF.GetParamString("request.property.address.organization");
	        addr.Department = tempCF.GetParamString("request.property.address.department");
	        addr.Address = tempCF.GetParamString("request.property.address.address");
	        addr.City = tempCF.GetParamString("request.property.address.city");
	        addr.Postalcode = tempCF.GetParamString("request.property.address.postalcode");
	        addr.Telephone = tempCF.GetParamString("request.property.address.telephone");
	        addr.Mobile = tempCF.GetParamString("request.property.address.mobile");
	        addr.State_province = tempCF.GetParamString("request.property.address.state_province");
	        addr.Country = tempCF.GetParamString("request.property.address.country");
	        addr.Employment = tempCF.GetParamString("request.property.address.employment");
	        // save runs once after every field is set, so the list is written with the complete
	        // new record rather than after each field.
	        al.save();
	        
	        if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
	        	MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 修改地址簿地址项:" + addr.Name);
	        else 
	        	MailMain.s_ApiLog.log("0", 4, 2010, address_type + " update address:" + addr.Name);
	        
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>ok</result>");
			sbXml.append("</response>");
			return sbXml.toString();		
		}
	
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>notexist</result>");
		sbXml.append("</response>");
		return sbXml.toString();	
	}
	
	/**
	 * Same rewrite as doUpdateAddress, but the address is found with findAddress_sid, so addressid
	 * holds a sid here; the same fifteen fields are replaced and an unknown sid answers notexist.
	 */
	public static String doUpdateAddress_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String addressId = tempCF.GetParamString("request.property.addressid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		Address addr = al.findAddress_sid(addressId);
		if ( addr != null ) {
			addr.Name = tempCF.GetParamString("request.property.address.name");
			addr.EmailAddress = tempCF.GetParamString("request.property.address.email");
			addr.First_name = tempCF.GetParamString("request.property.address.first_name");
	    	addr.Jid = tempCF.GetParamString("request.property.address.jid");
	        addr.Last_name = tempCF.GetParamString("request.property.address.last_name");
	        addr.Organization = tempCF.GetParamString("request.property.address.organization");
	        addr.Department = tempCF.GetParamString("request.property.address.department");
	        addr.Address = tempCF.GetParamString("request.property.address.address");
	        addr.City = tempCF.GetParamString("request.property.address.city");
	        addr.Postalcode = tempCF.GetParamString("request.property.address.postalcode");
	        addr.Telephone = tempCF.GetParamString("request.property.address.telephone");
	        addr.Mobile = tempCF.GetParamString("request.property.address.mobile");
	        addr.State_province = tempCF.GetParamString("request.property.address.state_province");
	        addr.Country = tempCF.GetParamString("request.property.address.country");
	        addr.Employment = tempCF.GetParamString("request.property.address.employment");
	        al.save();
	        if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
	        	MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 修改地址簿，地址项:" + addr.Name);
	        else 
	        	MailMain.s_ApiLog.log("0", 4, 2010, address_type + " update  address_sid:" + addr.Name);
	        
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>ok</result>");
			sbXml.append("</response>");
			return sbXml.toString();		
		}
	
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>notexist</result>");
		sbXml.append("</response>");
		return sbXml.toString();	
	}
	
	/**
	 * Renames the folder found by id to the name attribute of request.property.folder. A null list
	 * answers notexist, but a folder id that matches nothing still answers ok with no change, so
	 * ok alone does not show that a rename happened.
	 */
	public static String doUpdateFolder(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		if ( al == null ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();		
		}
		
		AddressFolder addrfolder =  al.findAddressFolder_id(folderId);
		if ( addrfolder != null ) {
			Param p = tempCF.GetParam("request.property.folder");
			// A missing folder node leaves the name unchanged; when the node exists its name
			// attribute is copied as getAttribte returns it, then cleanCachePage runs before the
			// save.
			if (p!=null) addrfolder.m_FolderName = p.getAttribte("name");			

			al.cleanCachePage();
			
	        al.save();		
	        
	        if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
	        	MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 修改地址簿，文件夹编码:" + folderId);
	        else
	        	MailMain.s_ApiLog.log("0", 4, 2010, address_type + " update  folder:" + folderId);
		}
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Sid form of doUpdateFolder with the same replies: notexist only for a null list, ok both
	 * after a rename and when the sid matches no folder.
	 */
	public static String doUpdateFolder_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String address_type = tempCF.GetParamString("request.property.address_type");
		String domain = tempCF.GetParamString("request.property.domain");
		String username = tempCF.GetParamString("request.property.username");
		
		UserAddrBook ub = new UserAddrBook(address_type, domain, username);
		AddressList al = ub.getAddresslist();
		
		if ( al == null ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();		
		}
		
		AddressFolder addrfolder =  al.findAddressFolder_sid(folderId);
		if ( addrfolder != null ) {
			Param p = tempCF.GetParam("request.property.folder");
			if (p != null) addrfolder.m_FolderName = p.getAttribte("name");			
			
			al.cleanCachePage();			
			al.save();	
			if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
				MailMain.s_ApiLog.log("0", 4, 2010, address_type + " 修改地址簿文件夹属性，文件夹编码:" + folderId);
	        else
	        	MailMain.s_ApiLog.log("0", 4, 2010, address_type + " update folder_sid:" + folderId);
		}
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Replaces the file behind an address list with the uploaded file f and then refreshes aliases
	 * on the public list. A null file gives null; otherwise the reply is ok even when an exception
	 * is caught and printed inside the try, so ok does not confirm the replacement.
	 */
	public static String doReplaceAddress(File f) {
		if ( f == null) return null;
		
		// The target path comes from m_File of the list returned by the static
		// UserAddrBook.getAddresslist(), called here without a UserAddrBook instance or owner
		// values.
		AddressList al = UserAddrBook.getAddresslist();
		
		try {
			// The old file is deleted first so renameTo has a free target; when renameTo returns
			// false, as it can across file systems, Util.copyFile copies the upload to the same
			// path instead.
			File tempFile = new File(al.m_File);
			tempFile.delete();
			if ( f.renameTo(tempFile) == false ) {
				Util.copyFile(f, tempFile);
			}		
			
			// The alias refresh runs on the list from getPublicAddresslist() and is reached only
			// when the file swap threw nothing; the log line follows it.
			al = UserAddrBook.getPublicAddresslist();
			al.updateAliaslist();
			if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0", 4, 2010, "使用文件修改地址簿");
			else
				MailMain.s_ApiLog.log("0", 4, 2010, " update address use file");
		} catch(Exception ee) {
			ee.printStackTrace();
		}
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Returns the public list's XML inside <property>, headerless for the same reason as in
	 * doGetAddressFolder. The request string is not parsed, so this handler never answers null and
	 * answers ok even when the list is null.
	 */
	public static String doGetPublicAddressFolder(String strXml) {
		AddressList al = UserAddrBook.getPublicAddresslist();

		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("<property>");
		if (al != null)	sbXml.append(al.getXML_notXmlHeader());
		sbXml.append("</property>");
		sbXml.append("</response>");
		return sbXml.toString();
	}

	/**
	 * Public-book form of doDeleteAddress: no owner values are read, the list comes from
	 * getPublicAddresslist(), and an id matching nothing answers notexist before any change.
	 */
	public static String doDeletePublicAddress(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String addressId = tempCF.GetParamString("request.property.addressid");
		
		AddressList al = UserAddrBook.getPublicAddresslist();
		Address addr = al.findAddress_id(addressId);
		if (addr == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		al.delAddress_id(addressId);
		al.save();
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " 删除公共地址簿，地址项编码: "+ addressId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " delete publicaddress "+ addressId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doDeleteAddress_foldersid_sid: only the folder sid is checked, so once it
	 * resolves the public list is saved and ok returned whether or not the folder held addressid.
	 */
	public static String doDeletePublicAddress_foldersid_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String addressId = tempCF.GetParamString("request.property.addressid");
		String foldersid = tempCF.GetParamString("request.property.foldersid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		
		AddressFolder f = al.findAddressFolder_sid(foldersid);
		if (f == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();
		}
		f.deleteCurAddress_id(addressId);
		al.save();
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " delete publicaddressfolder foldersid:"+foldersid+" addressId:"+addressId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " 删除公共地址簿，文件夹编码:"+foldersid+" 地址项编码:"+addressId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doDeleteAddress_sid: findAddress_sid tests that the sid exists, then
	 * delAddress_sid_all removes by that sid and the public list is saved before logging.
	 */
	public static String doDeletePublicAddress_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String addressId = tempCF.GetParamString("request.property.addressid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		Address addr = al.findAddress_sid(addressId);
		if (addr == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();
		}
		al.delAddress_sid_all(addressId);
		al.save();
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " 删除公共地址簿，地址项编码:"+addressId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " delete publicAddress_sid,addressId:"+addressId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doDeleteFolder: the folder is located and removed by id, and notexist means
	 * no folder in the public list had that id.
	 */
	public static String doDeletePublicFolder(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		AddressFolder af = al.findAddressFolder_id(folderId);
		if (af == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		al.delAddressFolder_id(folderId);
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " 删除公共地址簿，文件夹编码:" + folderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " delete publicfolder,folderId:" + folderId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doDeleteFolder_sid, with both lookup and removal by sid.
	 */
	public static String doDeletePublicFolder_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if (af == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		al.delAddressFolder_sid(folderId);
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " 删除公共地址簿，文件夹编码:" + folderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " delete publicFolder_sid,folderId:" + folderId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doDeleteFolder_ssid: only parentsid is checked before delAddressFolder_ssid
	 * runs with child and parent, so notexist refers to the parent.
	 */
	public static String doDeletePublicFolder_ssid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String parentsid = tempCF.GetParamString("request.property.parentsid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		AddressFolder afParent = al.findAddressFolder_sid(parentsid);
		if (afParent == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		al.delAddressFolder_ssid(folderId, parentsid);
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " 删除公共地址簿，文件夹编码:"+folderId+",父项编码:"+parentsid);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " delete publicFolder_ssid,folderId:"+folderId+",parentsid:"+ parentsid);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}

	/**
	 * Public form of doDeleteFolder_ref: the log entry comes before the id check, so a notexist
	 * request is logged too, and the removal passes parentfolderid to the two-argument
	 * delAddressFolder_id.
	 */
	public static String doDeletePublicFolder_ref(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String parentfolderId = tempCF.GetParamString("request.property.parentfolderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		AddressFolder af = al.findAddressFolder_id(folderId);		
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " delete publicFolder_ref,folderId:"+folderId+",parentfolderId:"+ parentfolderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " 删除公共地址簿,文件夹编码:"+folderId+",父项编码:"+  parentfolderId);
		
		if (af == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		al.delAddressFolder_id(folderId, parentfolderId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doDeleteFolder_ref_sid: existence is tested with findAddressFolder and
	 * removal runs through the two-argument delAddressFolder_sid with the parent id.
	 */
	public static String doDeletePublicFolder_ref_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String parentfolderId = tempCF.GetParamString("request.property.parentfolderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		AddressFolder af = al.findAddressFolder(folderId);
		if (af == null) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		al.delAddressFolder_sid(folderId, parentfolderId);
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " 删除公共地址簿，文件夹编码:"+folderId+",父项编码:"+parentfolderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " delete publicFolder_ref_sid,folderId:"+folderId+",parentfolderId:" + parentfolderId);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();
	}
	
	/**
	 * Public form of doAddAddress: the address goes to the folder with id folderid or to the
	 * public list's top level, and a duplicate id there answers exist with nothing attached.
	 */
	public static String doAddPublicAddress(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		
		AddressFolder af = al.findAddressFolder_id(folderId);
		if ( af == null ) {
			af = al;
			folderId = null;			
		}
		
		Param param = tempCF.GetParam("request.property.address");	
		Address addr = Address.parseXml(param.getSubXml());
		// Public entries take the fixed folder type "public" because no address_type is read from
		// the request.
		addr.m_foldertype = "public";
		Address findaddr = al.findAddress_idid(addr.m_id, folderId);
		if ( findaddr != null ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		if ( addr != null ) {
			if (addr.m_id == null) addr.m_id = "";
			if (addr.m_id.equals("")) addr.m_id = AddressList.createId();
			af.alAddress.add(addr);
			addr.m_parentFolder = af;
			al.save();
		}
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿文件夹，文件夹编码:" + folderId + ",地址项编码:" + addr.m_id);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " add public address:" + folderId + ",addressid:" + addr.m_id);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doAddAddress_sid: the folder is located by sid, and its getFullId(), taken
	 * after the top-level fallback, is what findAddress_idid compares against.
	 */
	public static String doAddPublicAddress_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
			folderId = null;			
		}
		
		Param param = tempCF.GetParam("request.property.address");	
		Address addr = Address.parseXml(param.getSubXml());
		addr.m_foldertype = "public";	
		String fullid = af.getFullId();
		Address findaddr = al.findAddress_idid(addr.m_id, fullid);
		if ( findaddr != null ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();		
		}
		if ( addr != null ) {
			if (addr.m_id == null) addr.m_id = "";
			if (addr.m_id.equals("")) addr.m_id = AddressList.createId();
			af.alAddress.add(addr);
			addr.m_parentFolder = af;
			al.save();
		}
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿:" + folderId + ",全路径编号:" + fullid + ",地址项编号:"+addr.m_id);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " add public address_sid:" + folderId + ",fullid:" + fullid + ",addressid:"+addr.m_id);
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	
	/**
	 * Public form of doAddAddressList with the same two passes: all entries are checked first, so
	 * with passexist off one duplicate returns exist and attaches nothing; with it on duplicates
	 * are skipped and the rest attached and saved once.
	 */
	public static String doAddPublicAddressList(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String passexist = tempCF.GetParamString("request.property.passexist");
		if ( passexist == null ) passexist = "";
		boolean bPassexist = false;
		if ( passexist.equals("true") ) bPassexist = true;

		AddressList al = UserAddrBook.getPublicAddresslist();
		
		AddressFolder af = al.findAddressFolder_id(folderId);
		if ( af == null ) {
			af = al;
			folderId = null;			
		}
		
		Vector v = tempCF.GetParamVt("request.property.address");
		Enumeration enumx = v.elements();
		ArrayList alOk = new ArrayList();
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();				
			Address addr = Address.parseXml(param.getSubXml());
			addr.m_foldertype = "public";
			Address findaddr = al.findAddress_idid(addr.m_id, folderId);
			if ( findaddr != null ) {
				if ( bPassexist ) continue;
				
				StringBuffer sbXml = new StringBuffer();
				sbXml.append("<response>");
				sbXml.append("<result>exist</result>");
				sbXml.append("</response>");
				return sbXml.toString();	
			}	
			alOk.add(addr);
		}
		
		int iSize = alOk.size();
		for(int i=0;i<iSize;i++) {
			Address addr = (Address) alOk.get(i);
			if ( addr != null ) {
				if (addr.m_id == null) addr.m_id = "";
				if (addr.m_id.equals("")) addr.m_id = AddressList.createId();
				af.alAddress.add(addr);
				addr.m_parentFolder = af;
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿，文件夹编码:" + folderId + ",地址项编码:" + addr.m_id);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, " add public address list:" + folderId + ",addressid:" + addr.m_id);			
			}
		}
		al.save();
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doAddAddressList_sid: one fullid computed before the loop serves every
	 * duplicate check, and each attached entry is logged with a single English line without the
	 * language test.
	 */
	public static String doAddPublicAddressList_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		String passexist = tempCF.GetParamString("request.property.passexist");
		if ( passexist == null ) passexist = "";
		boolean bPassexist = false;
		if ( passexist.equals("true") ) bPassexist = true;

		AddressList al = UserAddrBook.getPublicAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
			folderId = null;			
		}
		
		Vector v = tempCF.GetParamVt("request.property.address");
		Enumeration enumx = v.elements();
		ArrayList alOk = new ArrayList();
		String fullid = af.getFullId();
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();	
			Address addr = Address.parseXml(param.getSubXml());	
			addr.m_foldertype = "public";
			Address findaddr = al.findAddress_idid(addr.m_id, fullid);
			if ( findaddr != null ) {
				if ( bPassexist ) continue;
				
				StringBuffer sbXml = new StringBuffer();
				sbXml.append("<response>");
				sbXml.append("<result>exist</result>");
				sbXml.append("</response>");
				return sbXml.toString();	
			}
			alOk.add(addr);
		}
		
		int iSize = alOk.size();
		for(int i=0;i<iSize;i++) {
			Address addr = (Address) alOk.get(i);
			if ( addr != null ) {
				if (addr.m_id == null) addr.m_id = "";
				if (addr.m_id.equals("")) addr.m_id = AddressList.createId();
				af.alAddress.add(addr);
				addr.m_parentFolder = af;
				
				MailMain.s_ApiLog.log("0", 4, 2010, " add public address_list_sid:" + folderId + ",fullid:" + fullid + ",addressid:" + addr.m_id);
			}
		}
		al.save();
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}

	/**
	 * Public form of doAddAddressList_sidlist: for each folder sid the public list is fetched
	 * again, the address entries are reparsed and checked against that folder's full id, and one
	 * save runs after the last round.
	 */
	public static String doAddPublicAddressList_sidlist(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String passexist = tempCF.GetParamString("request.property.passexist");
		if ( passexist == null ) passexist = "";
		boolean bPassexist = false;
		if ( passexist.equals("true") ) bPassexist = true;
		
		String folderId = null;
		Vector v = tempCF.GetParamVt("request.property.folderid");
		Enumeration enumx = v.elements();
		int iRet = 0;
		AddressList al = null;
		// A folder sid with no match sends that round's entries to the top level, and their log
		// lines show a null folder id.
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();				
			folderId = param.ParamValue;
			
			al = UserAddrBook.getPublicAddresslist();
			AddressFolder af = al.findAddressFolder_sid(folderId);
			if ( af == null ) {
				af = al;
				folderId = null;			
			}	
			
			Vector vaddr = tempCF.GetParamVt("request.property.address");
			Enumeration enumxaddr = vaddr.elements();
			ArrayList alOk = new ArrayList();
			String fullid = af.getFullId();
			while( enumxaddr.hasMoreElements() ) {
				param = (Param) enumxaddr.nextElement();
				Address addr = Address.parseXml(param.getSubXml());
				addr.m_foldertype = "public";
				Address findaddr = al.findAddress_idid(addr.m_id, fullid);
				if ( findaddr != null ) {
					if ( bPassexist ) continue;
					
					StringBuffer sbXml = new StringBuffer();
					sbXml.append("<response>");
					sbXml.append("<result>exist</result>");
					sbXml.append("</response>");
					return sbXml.toString();	
				}
				alOk.add(addr);
			}
			
			int iSize = alOk.size();
			for(int i=0;i<iSize;i++) {
				Address addr = (Address) alOk.get(i);
				if ( addr != null ) {
					if (addr.m_id == null) addr.m_id = "";
					if (addr.m_id.equals("")) addr.m_id = AddressList.createId();
					af.alAddress.add(addr);
					addr.m_parentFolder = af;
					
					if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
						MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿:" + folderId + ",全路径编码:" + fullid + ",地址项编码:" + addr.m_id);
					else
						MailMain.s_ApiLog.log("0", 4, 2010, " add public addresslist_sid_list:" + folderId + ",fullid:"+fullid+",addressid:"+addr.m_id);
				}
			}
		}
		
		al.save();		
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	
	/**
	 * Public form of doAddFolder: the description is parsed with type "public", an empty
	 * m_reffolderid adds a new folder and any other value adds a reference, and 4 or 5 map to
	 * exist, other nonzero to fail and 0 to ok.
	 */
	public static String doAddPublicFolder(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		
		AddressFolder af = al.findAddressFolder_id(folderId);
		if ( af == null ) {
			af = al;
		}
		
		Param param = tempCF.GetParam("request.property.folder");
		AddressFolder f = AddressFolder.parseXml(param.getSubXml(),"public");
		
		int iRet = 0;
		if ( f.m_reffolderid.equals("") ) {
			// No owner values exist for the public book, so the new-folder call passes only
			// parent, name and id.
			iRet = al.addAddressFolder( folderId, f.m_FolderName, f.m_id );
		} else {
			iRet = al.addAddressFolder_ref( folderId, f.m_reffolderid );
		}
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿文件夹，文件夹编码:" + folderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " add public folder:" + folderId);
		
		if ((iRet == 4 ) || (iRet==5)) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();	
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();	
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doAddFolder_sid: an empty m_reffolderid creates a folder by sid under
	 * folderid, any other value adds a reference to that folder.
	 */
	public static String doAddPublicFolder_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
		}
		
		Param param = tempCF.GetParam("request.property.folder");
		AddressFolder f = AddressFolder.parseXml(param.getSubXml(),"public");
		
		int iRet = 0;
		if  ( f.m_reffolderid.equals("") ) {
			iRet = al.addAddressFolder_sid( folderId, f.m_FolderName, f.m_id);
		} else {
			iRet = al.addAddressFolder_ref_sid( folderId, f.m_reffolderid );
		}
		
		if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
			MailMain.s_ApiLog.log("0", 4, 2010, " add public folder_sid:"+folderId);
		else
			MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿文件夹，文件夹编码:" + folderId);
		
		if ((iRet == 4 ) || (iRet == 5)){
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doAddFolderList_sid: each folder entry is added or referenced in the order
	 * GetParamVt gives, under the folder located by folderid or the top level.
	 */
	public static String doAddPublicFolderList_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
		}
		
		Vector v = tempCF.GetParamVt("request.property.folder");
		Enumeration enumx = v.elements();
		int iRet = 0;
		// One entry's return code does not end the loop, so later entries are still processed
		// after an entry that returned exist or fail.
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();
			AddressFolder f = AddressFolder.parseXml(param.getSubXml(),"public");
						
			if  ( f.m_reffolderid.equals("") ) {
				iRet = al.addAddressFolder_sid( folderId, f.m_FolderName, f.m_id );	
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿列表，文件夹编码:" + folderId + ",子文件夹编码:"+ f.m_id + ",子文件夹名称:" + f.m_FolderName);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, " add public folder_sid_list:"+folderId+",id:"+f.m_id+",name:"+f.m_FolderName);				
			} else {
				iRet = al.addAddressFolder_ref_sid( folderId, f.m_reffolderid );
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿，文件夹编码:" + folderId + ",子文件夹编码:"+f.m_reffolderid);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, " add public folder_sid_list:"+folderId+",sid:"+f.m_reffolderid);
			}
		}
		
		iRet = 0; // report success regardless of the individual results
		if ((iRet == 4 ) || (iRet == 5)){
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}	

	/**
	 * Public form of doAddFolderList_sid_ref: for each entry the branch depends on whether its id
	 * already exists as a folder sid in the public list, not on m_reffolderid.
	 */
	public static String doAddPublicFolderList_sid_ref(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
		}
		
		Vector v = tempCF.GetParamVt("request.property.folder");
		Enumeration enumx = v.elements();
		int iRet = 0;
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();
			AddressFolder f = AddressFolder.parseXml(param.getSubXml(),"public");
						
			AddressFolder orgF = al.findAddressFolder_sid(f.m_id);
			if ( orgF == null ) {
				iRet = al.addAddressFolder_sid( folderId, f.m_FolderName, f.m_id );	
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿，文件夹编码:" + folderId + ",子文件夹编码:"+ f.m_id + ",子文件夹名称:" + f.m_FolderName);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, " add public folder_sid_list_ref:"+folderId+",id:"+f.m_id+",name:"+f.m_FolderName);				
			} else {
				iRet = al.addAddressFolder_ref_ssid( folderId, f.m_id );
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿，文件夹编码:" + folderId + ",编号:"+f.m_reffolderid);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, " add public folder_sid_list_ref:"+folderId+",sid:"+f.m_reffolderid);
			}
		}
		
		iRet = 0; // report success regardless of the individual results
		if ((iRet == 4 ) || (iRet == 5)){
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}	
	
	/**
	 * Public form of doAddFolder_sidlist_ref: one parsed folder goes under each listed parent sid,
	 * and only the last round's code decides the reply. Example: three parents returning 0, 0 and
	 * 5 give exist.
	 */
	public static String doAddPublicFolder_sidlist_ref(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = null;
		
		Vector v = tempCF.GetParamVt("request.property.folderid");
		Enumeration enumx = v.elements();
		int iRet = 0;
		AddressList al = null;
		while( enumx.hasMoreElements() ) {
			Param param = (Param) enumx.nextElement();
			folderId = param.ParamValue;
			
			// The public list is fetched anew each round, so the existence test for the parsed id
			// runs against the list returned for that round.
			al = UserAddrBook.getPublicAddresslist();
			AddressFolder af = al.findAddressFolder_sid(folderId);
			if ( af == null ) {
				af = al;
			}
			
			// The folder node is reread and parsed on every round, with param reused to hold it
			// after it held the parent sid.
			param = tempCF.GetParam("request.property.folder");
			AddressFolder f = AddressFolder.parseXml(param.getSubXml(),"public");
						
			AddressFolder orgF = al.findAddressFolder_sid(f.m_id);
			if ( orgF == null ) {
				iRet = al.addAddressFolder_sid( folderId, f.m_FolderName, f.m_id );	
								
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿列表，文件夹编码:" + folderId + ",子文件夹编码:"+ f.m_id + ",子文件夹名称:" + f.m_FolderName);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, " add public folder_sid_list__ref:"+folderId+",id:"+f.m_id+",name:"+f.m_FolderName);				
			} else {
				iRet = al.addAddressFolder_ref_ssid( folderId, f.m_id );
				
				if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
					MailMain.s_ApiLog.log("0", 4, 2010, " add public folder_sid_list__ref:"+folderId + ",id:"+f.m_id);
				else
					MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿，文件夹编码:" + folderId + ",子文件夹编码:"+f.m_id);
			}
		}
		
		if ((iRet == 4 ) || (iRet == 5)){
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}	
	
	/**
	 * Public form of doAddFolder_sid_ref: a new folder when its id is not yet a sid in the public
	 * list, a reference through addAddressFolder_ref_ssid when it is.
	 */
	public static String doAddPublicFolder_sid_ref(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		
		AddressFolder af = al.findAddressFolder_sid(folderId);
		if ( af == null ) {
			af = al;
		}
		
		Param param = tempCF.GetParam("request.property.folder");
		AddressFolder f = AddressFolder.parseXml(param.getSubXml(),"public");
		
		int iRet = 0;
		AddressFolder orgF = al.findAddressFolder_sid(f.m_id);
		if ( orgF == null ) {
			iRet = al.addAddressFolder_sid( folderId, f.m_FolderName, f.m_id );	
			
			if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
				MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿，文件夹编码:" + folderId + ",子文件夹编码:"+ f.m_id + ",子文件夹名称:" + f.m_FolderName);
			else
				MailMain.s_ApiLog.log("0", 4, 2010, " add public folder_sid_ref:"+folderId+",id:"+f.m_id+",name:"+f.m_FolderName);				
		} else {
			iRet = al.addAddressFolder_ref_ssid( folderId, f.m_id );
			
			if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
				MailMain.s_ApiLog.log("0", 4, 2010, " 增加公共地址簿，文件夹编码:" + folderId + ",子文件夹编码:"+ f.m_id);
			else
				MailMain.s_ApiLog.log("0", 4, 2010, " add public folder_sid_ref:"+folderId+",id:"+f.m_id );
		}
		
		if ((iRet == 4 ) || (iRet == 5)){
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>exist</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		} else if ( iRet != 0 ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>fail</result>");
			sbXml.append("</response>");
			return sbXml.toString();			
		}
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doUpdateAddress: the address found by id has all fifteen fields replaced from
	 * the request, the public list is saved, and an unknown id answers notexist.
	 */
	public static String doUpdatePublicAddress(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String addressId = tempCF.GetParamString("request.property.addressid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		Address addr = al.findAddress_id(addressId);
		if ( addr != null ) {
			addr.Name = tempCF.GetParamString("request.property.address.name");
			addr.EmailAddress = tempCF.GetParamString("request.property.address.email");
			addr.First_name = tempCF.GetParamString("request.property.address.first_name");
	    	addr.Jid = tempCF.GetParamString("request.property.address.jid");
	        addr.Last_name = tempCF.GetParamString("request.property.address.last_name");
	        addr.Organization = tempCF.GetParamString("request.property.address.organization");
	        addr.Department = tempCF.GetParamString("request.property.address.department");
	        addr.Address = tempCF.GetParamString("request.property.address.address");
	        addr.City = tempCF.GetParamString("request.property.address.city");
	        addr.Postalcode = tempCF.GetParamString("request.property.address.postalcode");
	        addr.Telephone = tempCF.GetParamString("request.property.address.telephone");
	        addr.Mobile = tempCF.GetParamString("request.property.address.mobile");
	        addr.State_province = tempCF.GetParamString("request.property.address.state_province");
	        addr.Country = tempCF.GetParamString("request.property.address.country");
	        addr.Employment = tempCF.GetParamString("request.property.address.employment");
	        al.save();
	        
	        if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
	        	MailMain.s_ApiLog.log("0", 4, 2010, " 修改公共地址簿地址项:" + addr.Name);
	        else 
	        	MailMain.s_ApiLog.log("0", 4, 2010, " update public address:" + addr.Name);
	        
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>ok</result>");
			sbXml.append("</response>");
			return sbXml.toString();		
		}
	
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>notexist</result>");
		sbXml.append("</response>");
		return sbXml.toString();	
	}

	/**
	 * Public form of doUpdateAddress_sid, with the address found by sid and the same full
	 * replacement of the fifteen fields.
	 */
	public static String doUpdatePublicAddress_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String addressId = tempCF.GetParamString("request.property.addressid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		Address addr = al.findAddress_sid(addressId);
		if ( addr != null ) {
			addr.Name = tempCF.GetParamString("request.property.address.name");
			addr.EmailAddress = tempCF.GetParamString("request.property.address.email");
			addr.First_name = tempCF.GetParamString("request.property.address.first_name");
	    	addr.Jid = tempCF.GetParamString("request.property.address.jid");
	        addr.Last_name = tempCF.GetParamString("request.property.address.last_name");
	        addr.Organization = tempCF.GetParamString("request.property.address.organization");
	        addr.Department = tempCF.GetParamString("request.property.address.department");
	        addr.Address = tempCF.GetParamString("request.property.address.address");
	        addr.City = tempCF.GetParamString("request.property.address.city");
	        addr.Postalcode = tempCF.GetParamString("request.property.address.postalcode");
	        addr.Telephone = tempCF.GetParamString("request.property.address.telephone");
	        addr.Mobile = tempCF.GetParamString("request.property.address.mobile");
	        addr.State_province = tempCF.GetParamString("request.property.address.state_province");
	        addr.Country = tempCF.GetParamString("request.property.address.country");
	        addr.Employment = tempCF.GetParamString("request.property.address.employment");
	        al.save();
	        
	        if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
	        	MailMain.s_ApiLog.log("0", 4, 2010, " 修改公共地址簿，地址项:" + addr.Name);
	        else 
	        	MailMain.s_ApiLog.log("0", 4, 2010, " update public address_sid:" + addr.Name);
	        
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>ok</result>");
			sbXml.append("</response>");
			return sbXml.toString();		
		}
	
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>notexist</result>");
		sbXml.append("</response>");
		return sbXml.toString();	
	}
	
	/**
	 * Public form of doUpdateFolder: notexist only for a null public list, while a folder id with
	 * no match leaves the list unchanged and still answers ok.
	 */
	public static String doUpdatePublicFolder(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		if ( al == null ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();		
		}
		
		AddressFolder addrfolder =  al.findAddressFolder_id(folderId);
		if ( addrfolder != null ) {
			Param p = tempCF.GetParam("request.property.folder");
			if (p!=null) addrfolder.m_FolderName = p.getAttribte("name");			

			al.cleanCachePage();
			
	        al.save();
	        if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
	        	MailMain.s_ApiLog.log("0", 4, 2010, " 修改公共地址簿，文件夹编码:" + folderId);
	        else
	        	MailMain.s_ApiLog.log("0", 4, 2010, " update public folder:" + folderId);
		}
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	/**
	 * Public form of doUpdateFolder_sid: the sid lookup feeds the same rename, cache clear and
	 * save steps, and an unmatched sid answers ok with no change.
	 */
	public static String doUpdatePublicFolder_sid(String strXml) {
		ConfParam tempCF = new ConfParam();
		if (tempCF.OpenString(strXml) == 1) return null;
		
		String folderId = tempCF.GetParamString("request.property.folderid");
		AddressList al = UserAddrBook.getPublicAddresslist();
		
		if ( al == null ) {
			StringBuffer sbXml = new StringBuffer();
			sbXml.append("<response>");
			sbXml.append("<result>notexist</result>");
			sbXml.append("</response>");
			return sbXml.toString();		
		}
		
		AddressFolder addrfolder =  al.findAddressFolder_sid(folderId);
		if ( addrfolder != null ) {
			Param p = tempCF.GetParam("request.property.folder");
			if (p != null) addrfolder.m_FolderName = p.getAttribte("name");			
			
			al.cleanCachePage();			
			al.save();	
			if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE )
				MailMain.s_ApiLog.log("0", 4, 2010, " 修改公共地址簿文件夹属性，文件夹编码:" + folderId);
	        else
	        	MailMain.s_ApiLog.log("0", 4, 2010, " update public folder_sid:" + folderId);
		}
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
	
	
	/**
	 * Public counterpart of doReplaceAddress: the upload takes the place of the public list's
	 * m_File, by rename or, when that fails, by Util.copyFile, and the public list is then fetched
	 * again and its aliases refreshed. Any exception is printed and the reply is still ok; only a
	 * null file gives null.
	 */
	public static String doReplacePublicAddress(File f) {
		if ( f == null) return null;
		
		AddressList al = UserAddrBook.getPublicAddresslist();
		
		try {
			// The old file is removed before the rename so the upload can take its path; delete's
			// boolean result is not checked, and the copy is the fallback for a failed rename.
			File tempFile = new File(al.m_File);
			tempFile.delete();
			if ( f.renameTo(tempFile) == false ) {
				Util.copyFile(f, tempFile);
			}

			// al is reassigned to a new getPublicAddresslist() result after the swap rather than
			// reusing the one whose m_File was read, and updateAliaslist runs on that result.
			al = UserAddrBook.getPublicAddresslist();
			al.updateAliaslist();
			
			if ( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			MailMain.s_ApiLog.log("0", 4, 2010, "使用文件修改公共地址簿");
			else
				MailMain.s_ApiLog.log("0", 4, 2010, " update public address use file");
		} catch(Exception ee) {
			ee.printStackTrace();
		}
		
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");
		sbXml.append("<result>ok</result>");
		sbXml.append("</response>");
		return sbXml.toString();		
	}
}
