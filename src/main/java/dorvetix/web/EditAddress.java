/*
 * Handles the address book requests of the mail web client. Nearly every handler resolves the
 * session user and picks one of three address lists: the shared public list, or the domain or
 * personal list held on the user's UserAddrBook. It then reads or changes folders and contacts in
 * that list. Replies go out as Ajax messages through AjaxUtil or as an info page through XInfo,
 * chosen by bAjax, or as raw JSON or XML text. Changes are stored through AddressFolderManagerImpl
 * when AddressList.dataType is "database", and otherwise by writing the whole list with save().
 * Contact edits also refresh the contact search index through AddressBookSearchDB.
 */
package dorvetix.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;

import dorvetix.address.manager.impl.AddressFolderManagerImpl;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressCommonComparator;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.listaddress.ListAddress;
import dorvetix.addressbook.listaddress.ListAddressAdmin;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.organization.OrgMain;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.Password;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.UserCommonContacts;
import dorvetix.util.Util;

/**
 * Edit addresses.
 */

public class EditAddress
{
/**
 * Edit an address.
 * @param request HttpServletRequest.
 * @param response HttpServletResponse.
 * @exception javax.servlet.ServletException, java.io.IOException.
 */
public static void edit(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
{
	// Form-post entry point: passes bAjax false, so every rejection and the final result is shown
	// on an XInfo page rather than returned as an Ajax message.
	edit(false,request,response);
}

/**
 * Creates or updates one contact. The steps run in order: session check, parameter reading, list
 * selection, lookup of the existing contact, same-name check, field copy, index update, and then
 * persisting inside the try block. Each rejection returns before anything is stored in the list.
 */
public static void edit(boolean bAjax,HttpServletRequest request, HttpServletResponse response)
throws ServletException, IOException
{
	// A null session and a session without userinfo both produce "info.nologin"; the null session
	// is passed to XInfo because there is nothing to render with.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
		return;
	}
	UserInfo userinfo = ms.userinfo;
    if(userinfo == null)  {
    	if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
        return;
    }

    // flagType matters only in database mode, where the value "update" calls updateAddress and any
    // other value calls addAddress.
    String flagType = WebUtil.getParameter(request, bAjax, "flagType");
    
    String domain = WebUtil.getParameter(request,bAjax, "domain");
    // An empty domain or username is stored on the Address as null instead of as an empty string.
    if(domain.equals("")) domain = null;
    String username = WebUtil.getParameter(request,bAjax, "username");
    if(username.equals("")) username = null;

    String foldertype = WebUtil.getParameter(request,bAjax, "foldertype");
    // An empty foldertype defaults to personal. Later branches also treat any value other than
    // "public" or "domain" as personal.
    if(foldertype.equals("")) foldertype = "personal";
    
    // The "users" field may hold several addresses. Each piece of the split is indexed separately
    // further down; for example "a@x;b@y" gives two index entries that share this contact's name.
    String email = WebUtil.getParameter(request,bAjax, "users");
    String[] emailArr = email.split("[,;]");
    String name = WebUtil.getParameter(request,bAjax,"name");
    
    // With no explicit name, the name is derived from the whole raw users string. If that is still
    // empty, the request is rejected with info.addrnameempty.
    if(name.equals("")) name = MailCoder.getAddressName(email);
    if(name.equals(""))
    {
        if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.addrnameempty",null);
		}else {
			XInfo.gotoInfo(ms,request,response,"info.addrnameempty",null,0);
		}
        return;
    }

    String addressid = WebUtil.getParameter(request,bAjax,"addressid");
    String folderid = WebUtil.getParameter(request,bAjax,"folderid");
    // An empty folder id means the root folder "/". It is used both for the same-name lookup and
    // as the target folder when adding.
    if(folderid.equals("")) folderid = "/";
    //自定义组名称
    String selfoldername_s = WebUtil.getParameter(request,bAjax,"selfoldername_s");
    // The selected folder's display name is appended to the index organisation name; "/" stands in
    // when none was sent.
    selfoldername_s = "".equals(selfoldername_s)? "/": selfoldername_s;
    
    String orgfolderid = WebUtil.getParameter(request,bAjax,"orgFolderId");
    boolean isMoveToOtherFolder = false;
    // A move is detected only when orgFolderId is non-empty and differs from folderid. For
    // example, orgFolderId "/a" with folderid "/b" sets isMoveToOtherFolder; "/a" with "/a" does
    // not.
    if(orgfolderid != null && !orgfolderid.equals("") && !orgfolderid.equals(folderid)){
        isMoveToOtherFolder = true;
    }
    
    //变量dataType: 判断是否是基于数据库的通讯录。
	String dataType = AddressList.dataType;
	        
    AddressList addrlist = null;
    UserAddrBook uab = userinfo.getAddrBook();
    // The domain and personal lists are created and loaded on first use and stored back on the
    // UserAddrBook, so later requests in the same session reuse the same in-memory objects.
    if(foldertype.equals("public")) addrlist = uab.getPublicAddresslist();
    else if(foldertype.equals("domain"))
    {
        addrlist = uab.m_DomainAddress;
        if(addrlist == null)
        {
            addrlist = new AddressList();
            addrlist.init(userinfo.domain,null,"domain");
            uab.m_DomainAddress = addrlist;
        }
    }
    else
    {
    	// checkChange is called only on an already cached personal list. A freshly created list is
    	// initialised from storage instead.
    	addrlist = uab.m_PersonalAddress;
        if(addrlist != null) addrlist.checkChange();
        if(addrlist == null)
        {
            addrlist = new AddressList();
            addrlist.init(userinfo.domain,userinfo.getUid(),"personal");
            uab.m_PersonalAddress = addrlist;
        }
    }
    Address addr = null;
    boolean bAddNew = false;
    boolean hasSameNameAddress = false;

    // The contact is looked up by id first and then by sid. An empty or unknown addressid leaves
    // addr null, and the request becomes an add.
    addr = addrlist.findAddress_id(addressid);
    if(addr == null) addr = addrlist.findAddress_sid(addressid);

	// Looks for a contact with the same name inside the target folder. The outcome depends on
	// whether this is an add or an edit.
	Address	sameNameAddress = addrlist.findAddress_idname(name,folderid);

    // When adding, any same-named contact in the target folder is a conflict. The new contact gets
    // a fresh id from AddressList.createId.
    if(addr == null)
    {
        bAddNew = true;
        addr = new Address();
        addr.m_id = AddressList.createId();
        if(sameNameAddress != null){
        	hasSameNameAddress = true;	//新增时，此文件夹下已存在该通讯录名
        }
    }
    else
    {
        bAddNew = false;
        // When editing, a same-name hit is a conflict only if it is a different contact, compared
        // by full id. A contact keeping its own name therefore passes.
        if(sameNameAddress != null && !addr.getFullId().equals(sameNameAddress.getFullId())){
        	hasSameNameAddress = true;	//编辑时，通讯录名与另一个已存在的通讯录名相同
        }else if(isMoveToOtherFolder){
            bAddNew = true;
            addr.m_id = AddressList.createId();
            addr.m_parentFolder.alAddress.remove(addr);
        }
    }
    if(hasSameNameAddress){
    	if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.addrexist",null);
		}else {
			XInfo.gotoInfo(ms,request,response,"info.addrexist",null,0);
		}
    	return;
    }
    // Builds the list page to return to. Only the domain branch honours ms.style_path when it is
    // non-empty; the other two always use "addressbook/".
    String strRetUrl = null;
    if(foldertype.equals("public"))
    {
        addr.m_foldertype = "public";
        strRetUrl = "addressbook/addrlist.jsp?curfoldertype=public&foldertype=public&folderid=" + folderid;
    }
    else if(foldertype.equals("domain"))
    {
        addr.m_foldertype = "domain";
        String path = "addressbook/";
        if(!ms.style_path.equals("")) path = ms.style_path;

        strRetUrl = path + "addrlist.jsp?curfoldertype=domain&foldertype=domain&folderid=" + folderid;
    }
    else
    {
        addr.m_foldertype = "personal";
        strRetUrl = "addressbook/addrlist.jsp?curfoldertype=personal&foldertype=personal&folderid=" + folderid;
    }
    
    //判断是否是群组
    boolean isList = false;
    String sIsList = WebUtil.getParameter(request,bAjax,"isList");
    // For a group contact, EmailAddress becomes the quoted name plus the contact id in braces. For
    // example, name Team and id 42 give "\"Team\" {42}". emailArr was split before this line, so
    // the index still receives the submitted addresses.
    if("true".equals(sIsList)){
    	isList = true;
    	email = "\"" + name + "\" " + "{" + addr.m_id + "}";
    }else{
    	isList = false;
    }

    addr.Name = name;
    addr.domain = domain;
    addr.username = username;
    addr.EmailAddress = email;
    // These fields are copied straight from the request with no checks. An edit overwrites every
    // one of them, including those the form left blank.
    addr.First_name = WebUtil.getParameter(request,bAjax,"first_name");
    addr.Jid = WebUtil.getParameter(request,bAjax,"jid");
    addr.Last_name = WebUtil.getParameter(request,bAjax,"last_name");
    addr.Organization = WebUtil.getParameter(request,bAjax,"organization");
    addr.Department = WebUtil.getParameter(request,bAjax,"department");
    addr.Address =  WebUtil.getParameter(request,bAjax,"address");
    addr.City =  WebUtil.getParameter(request,bAjax,"city");
    addr.Postalcode = WebUtil.getParameter(request,bAjax,"postalcode");
    addr.Telephone = WebUtil.getParameter(request,bAjax,"telephone");
    addr.Mobile = WebUtil.getParameter(request,bAjax,"mobile");
    addr.State_province = WebUtil.getParameter(request,bAjax,"state_province");
    addr.Country = WebUtil.getParameter(request,bAjax,"country");
    addr.Employment = WebUtil.getParameter(request,bAjax,"employment");
    addr.isList = isList;
    
    // In database mode the contact stores only the last segment of the folder path. For example,
    // "/a/b" gives "b", while "/" (length 1) is kept as "/".
    if(dataType != null && !"".equals(dataType) && "database".equals(dataType)){
    	String addressfolderid = folderid;
    	if(addressfolderid.length() > 1){
    		addressfolderid = addressfolderid.substring(addressfolderid.lastIndexOf("/") + 1);
    	}
    	addr.addressfolderid = addressfolderid;
    }
    
    //更新联系人索引
    String orgName = ms.resource.getString("addressbook."+foldertype+"address")+selfoldername_s;
    // The orgName built above comes from the resource key "addressbook." + foldertype + "address",
    // for example "addressbook.personaladdress", plus the folder name. One index row is written
    // per split address, keyed by its cleaned form, under the current user's account.
    for(int i =0;i<emailArr.length;i++){
    	AddressBookBean abb = null;
            abb = new AddressBookBean();
            abb.type = AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK;
            abb.setUserAccount(Util.getCleanAddress(emailArr[i]));
            abb.setAccount(userinfo.getUseraccount_str());
            abb.setName(addr.Name);
            abb.setAddress(emailArr[i]);
            abb.setSortno(0);
            abb.setOrgname(orgName);

            // The index update runs before the try block and before the list is persisted. An
            // exception thrown here therefore escapes to the caller instead of producing
            // info.addrfail.
            AddressBookSearchDB.update(abb);
    }
    try
    {
        // Only new or moved contacts are inserted. An edited contact is the object already held by
        // addrlist, so the field assignments above have already changed it in memory.
        if(bAddNew)
        {
        	addrlist.addAddress_id(addr,folderid);
        	
        }
        // Database mode writes the single contact through the manager. File mode rewrites the
        // whole list, which also captures the in-memory add or edit.
        if (dataType != null && !"".equals(dataType) && dataType.equals("database")) {
			if(flagType != null && "update".equals(flagType.trim())){
				AddressFolderManagerImpl.getInstance().updateAddress(addr);
			}else{
				AddressFolderManagerImpl.getInstance().addAddress(addr);	
			}
		} else {
			addrlist.save();
		}
        if(bAjax){
			AjaxUtil.ajaxSuccess(request,response,"info.addrsus",strRetUrl);
		}else {
			XInfo.gotoInfo(ms,request,response,"info.addrsus",strRetUrl,0);
		}
    }
    catch(Exception e)
    {
        // Any failure while adding or persisting is reported as info.addrfail, still with the
        // return URL so the page can navigate back.
        e.printStackTrace();
        if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.addrfail",strRetUrl);
		}else {
			XInfo.gotoInfo(ms,request,response,"info.addrfail",strRetUrl,0);
		}
    }
}

/**
 * Edit a folder.
 * @param request HttpServletRequest.
 * @param response HttpServletResponse.
 * @exception javax.servlet.ServletException, java.io.IOException.
 */
public static void editFolder(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
{
	// Creates a subfolder in the chosen address book. Unlike editFolder2, it does no duplicate,
	// alias or database handling.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
		return;
	}
	UserInfo userinfo = ms.userinfo;
    if(userinfo == null) {
    	if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
        return;
    }

    // The folder id defaults to the root "/". Parameters read with getParameter are re-encoded by
    // Util.formatRequest using the server's character settings.
    String folderid = request.getParameter("folderid");
    folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
    if(folderid.equals("")) folderid = "/";

    String foldertype = request.getParameter("foldertype");
    foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);

    // In Ajax mode the folder name is used as received, without formatRequest.
    String foldername = request.getParameter("foldername");
    if(!bAjax){
        foldername = Util.formatRequest(foldername,MailMain.s_os,SysConts.New_InCharSet);
    }
    
    // The mailaddress and receivecond values are read here but are not passed to addAddressFolder.
    String mailaddress = WebUtil.getParameter(request,bAjax,"mailaddress");
    String receivecond=WebUtil.getParameter(request,bAjax,"receivecond");

    String curfoldertype = request.getParameter("curfoldertype");
    curfoldertype = Util.formatRequest(curfoldertype,MailMain.s_os,SysConts.New_InCharSet);

    UserAddrBook uab = userinfo.getAddrBook();

    int iRet = 0;

    // Nothing is created for an empty folder name, or when foldertype and curfoldertype do not
    // name the same book. The log line and success reply below run in every case.
    if(!foldername.equals(""))
    {
        // The personal and domain cases use the cached lists on UserAddrBook directly, without
        // creating them when absent.
        if(foldertype.equals("personal") && curfoldertype.equals("personal"))
        {
            iRet = uab.m_PersonalAddress.addAddressFolder(folderid,foldername);
        }
        if(foldertype.equals("public") && curfoldertype.equals("public"))
            iRet = uab.getPublicAddresslist().addAddressFolder(folderid,foldername);
        if(foldertype.equals("domain") && curfoldertype.equals("domain"))
            iRet = uab.m_DomainAddress.addAddressFolder(folderid,foldername);
    }

    // The audit log text is written in Chinese or English depending on ServerConf.i_LOG_LANGUAGE;
    // the event code is the same in both.
    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
		MailMain.s_log.log("0",2,12894,
		userinfo.getUseraccount_str() + " 增加公共地址簿(类型:" + foldertype + " 文件夹名:" + foldername + ")");
	else
		MailMain.s_log.log("0",2,12894,
		userinfo.getUseraccount_str() + " add addressfolder(foldertype:" + foldertype + " foldername:" + foldername + ")");

	// Success is reported without checking iRet from addAddressFolder.
	if(bAjax){
		AjaxUtil.ajaxSuccess(request,response,"info.saveaddrfoldersus",null);
	}else {
		XInfo.gotoInfo(null,request,response,"info.saveaddrfoldersus",null,0);
	}
}

/**
 * Edit a folder.
 * @param bAjax 是否用ajax的方式调用.
 * @param request HttpServletRequest.
 * @param response HttpServletResponse.
 * @exception javax.servlet.ServletException, java.io.IOException.
 */
public static void editFolder2(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
throws ServletException, IOException
{
	// Adds a folder, or edits one when subtype is "edit". It then keeps the system alias list in
	// step, so that the folder's mail address maps to the folder id.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
		return;
	}
	
	UserInfo userinfo = ms.userinfo;
    if(userinfo == null) {
    	if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
        return;
    }

    // An empty folderid means a new folder with a generated id. parentfolderid must resolve in the
    // selected list, or the request stops.
    String folderid = WebUtil.getParameter(request,bAjax,"folderid"); 
    //父节点
    String parentfolderid = WebUtil.getParameter(request,bAjax,"parentfolderid");
    
    String foldertype = WebUtil.getParameter(request,bAjax,"foldertype");
    String foldername = WebUtil.getParameter(request,bAjax,"foldername");

    //邮件地址
    String mailaddress = WebUtil.getParameter(request,bAjax,"mailaddress");
    //设置接收此邮件地址发送的邮件的地址簿
    String receivecond = WebUtil.getParameter(request,bAjax,"receivecond");

    String curfoldertype = WebUtil.getParameter(request,bAjax,"curfoldertype");
    // subtype "edit" selects edit mode; any other value, including empty, is treated as an add.
    String subtype = WebUtil.getParameter(request,bAjax,"subtype");

    String dataType = AddressList.dataType;
    UserAddrBook uab = userinfo.getAddrBook();

    AddressFolder af = null;
    AddressList al = null;

    // A list is chosen only when foldertype and curfoldertype agree. Any other pair leaves al
    // null, and the parent lookup below throws.
    if(foldertype.equals("personal") && curfoldertype.equals("personal"))
    {
    	al = uab.m_PersonalAddress;
    }
    else if(foldertype.equals("public") && curfoldertype.equals("public"))
    {
    	al = UserAddrBook.getPublicAddresslist();
    }
    else if(foldertype.equals("domain") && curfoldertype.equals("domain"))
    {
    	al = uab.m_DomainAddress;
    }

    // A missing parent is reported through ajaxSuccess carrying the info.addressfoldernotexist
    // message, so the client must read the message key rather than the success flag.
    AddressFolder fparent = al.findAddressFolder_id(parentfolderid);
    if(fparent == null)
    {
        if(bAjax){
			AjaxUtil.ajaxSuccess(request,response,"info.addressfoldernotexist", null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.addressfoldernotexist", null,0);
		}
        return;
    }else{
    	af = null;
    	//校验新增的通讯录是否存在同名
    	if(!subtype.equals("edit"))
    	{
    		// In add mode, a folder with the same name directly under the parent rejects the
    		// request before anything is changed.
    		af = fparent.findCurAddressFolder(foldername);
        	if(af != null)
        	{
            	//此文件夹下已存在同名的文件夹
            	if(bAjax){
        			AjaxUtil.ajaxSuccess(request,response,"info.addressfolderexist",null);
        		}else {
        			XInfo.gotoInfo(null,request,response,"info.addressfolderexist", null,0);
        		}
            	return;
        	}
    	}
    	
    	// Resets af so that the later "af == null" test reflects only the lookup by folderid, not
    	// the name check above.
    	af = null;
    	// A supplied folderid is looked up by sid. In add mode an existing folder is a conflict;
    	// in edit mode the match becomes the folder to update.
    	if(folderid != null && !folderid.equals(""))
    	{
    		af = al.findAddressFolder_sid(folderid);
        	if(af != null && !subtype.equals("edit"))
        	{
        		//此文件夹已存在
        		if(bAjax){
        			AjaxUtil.ajaxSuccess(request,response,"info.addressfolderexist",null);
        		}else {
        			XInfo.gotoInfo(null,request,response,"info.addressfolderexist",null,0);
        		}
            	return;
        	}
        }
        
    	// The list's page cache is cleared before the tree changes, so cached pages do not show
    	// the old folder layout.
    	al.cleanCachePage();
        if (af == null)
        {
	        // A new folder takes its owner and domain from the session user. This branch also runs
	        // in edit mode when folderid matched nothing.
	        af = new AddressFolder();
	        af.username = userinfo.getUid();
	        af.domain = userinfo.domain;
	        af.m_foldertype = foldertype;
	        //页面添加文件夹默认父节点/,此处需做相应的处理[基于数据库]
	        if(fparent != null && fparent.m_id != null && "".equals(fparent.m_id.trim())){
	        	// A parent whose id is blank, such as the list root, is recorded as pid "/". Other
	        	// parents give their own m_id as pid.
	        	af.pid = "/";
	        }else{
	        	af.pid = fparent.m_id;
	        }
	        // A freshly created folder is always marked as a leaf.
	        af.isLeaf = "Y";
	        // A supplied folderid becomes the new folder's id. Otherwise AddressList.createId
	        // generates one.
	        if(folderid != null && !"".equals(folderid)){
	        	af.m_id = folderid;
	        }else{
	        	af.m_id = AddressList.createId();
	        }
        }
        // Name, parent link, mail address and receive condition are set for both new and edited
        // folders. In edit mode this may give the folder a new name and parent link.
        af.m_FolderName = foldername;
        af.m_parentFolder = fparent;
        af.MailAddress = mailaddress;
        af.receivecond = receivecond;
        // Only in add mode is the folder inserted into the parent's child list. An edited folder
        // keeps its existing position.
        if(!subtype.equals("edit")){
            fparent.alAddressFolder.add(af);
        }
        
        //变量dataType: 判断是否是基于数据库的通讯录。
        if(dataType != null && (!"".equals(dataType.trim()) || "database".equals(dataType.trim()))){
            // Reached when dataType is non-null and non-blank, so any configured data type uses
            // the manager here. The manager receives an update for edits and a new tree node for
            // adds.
            if(subtype.equals("edit")){
            	//编辑文件夹
            	AddressFolderManagerImpl.getInstance().updateAddressFolderTreeNode(af);
            }else{
            	//添加文件夹
            	AddressFolderManagerImpl.getInstance().addAddressFolderTreeNode(af);
            }
        }else{
            // File mode logs the change and rewrites the whole list with save().
            if(af != null){
                if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
                	MailMain.s_log.log("0",2,
                            12896,
                			ms.userinfo.getUseraccount_str() + " 增加公共地址簿(类型:" + foldertype + " 文件夹名称:" + af.m_FolderName + ")");
                }else{
                	MailMain.s_log.log("0",2,
                            12896,
                			ms.userinfo.getUseraccount_str() + " add addressfolder(foldertype:" + foldertype + " folder:" + af.m_FolderName + ")");
                }
            }
            // The list is saved before the alias checks below, so a later alias rejection does not
            // undo the folder change.
            al.save();
        }

	    //ALIAS
	    AliasList aliaslist = null;
	    
	    	//地址簿的别名保存到系统别名列表
	    	aliaslist = AliasList.getAliasList();
	    
	    // A non-empty mailaddress must be free. In add mode, any existing alias owner rejects it.
	    // In edit mode it is rejected only when the owner is not this folder's id.
	    if(mailaddress != null && !mailaddress.equals(""))
	    {
	    	String tempId = aliaslist.getUseraccount(mailaddress);
	    	if(!subtype.equals("edit"))
	    	{
        		if(tempId != null){
        			XInfo.gotoInfo(ms,request,response,"info.aliasexist",null,0);
        			return;
        		}	
            }
            else
            {
            	if(tempId != null && !tempId.equals(af.m_id)){
            		XInfo.gotoInfo(ms,request,response,"info.aliasexist",null,0);
            		return;
            	}
            }
        	
        	//别名不能与已存在的邮箱账号相同
			if(UserAccount.testExists(mailaddress,true)){
				// The alias may also not equal an existing mailbox account. These rejections
				// always use an XInfo page, whatever bAjax is.
				XInfo.gotoInfo(ms,request,response,"info.aliasexist",null,0);
        		return;
			}
	    }
	    else
	    {
	        // With no mail address, every alias pointing at this folder id is removed. Save
	        // failures are ignored.
	        if(af != null)
	        {
	            aliaslist.clearAliasbyUseraccount(af.m_id);
	            try{
	                aliaslist.save();	
	            }catch(Exception e){
	            }
	            
	        }
	    }

	    // The alias list is reset for this folder id and, when a mail address was given, mapped
	    // again. For example, mailaddress "team@host" ends up as one TYPE_ADDRESSBOOK alias
	    // pointing at af.m_id.
	    if(aliaslist != null)
	    {
	        aliaslist.clearAliasbyUseraccount(af.m_id);
	        if(mailaddress != null && !mailaddress.equals(""))
	            aliaslist.putAlias(mailaddress,af.m_id, Alias.TYPE_ADDRESSBOOK);

	        try{
	            aliaslist.save();	
	        }catch(Exception e){
	        }
	    }
		
	    // Success is reported once both the folder and alias steps have finished.
	    if(bAjax){
			AjaxUtil.ajaxSuccess(request,response,"info.saveaddressfoldersuccess",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.saveaddressfoldersuccess",null,0);
		}
    }
}

/**
 * 将一个邮件地址加入地址簿.
 * @param bAjax 是否用ajax的方式调用.
 * @param request HttpServletRequest.
 * @param response HttpServletResponse.
 * @exception javax.servlet.ServletException, java.io.IOException.
 */
public static void addFromMailAddress(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
{
	// Adds one or more parsed mail addresses as contacts in a personal folder, and writes an index
	// row for each.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
		return;
	}
	UserInfo userinfo = ms.userinfo;
    if(userinfo == null) {
    	if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.loginfail",null,0);
		}
        return;
    }

    // The address string is read in Ajax mode whatever bAjax is.
    String mailaddr = WebUtil.getParameter(request,true,"mailaddr");
    // Commas are turned into semicolons so that both separators split. For example, "A <a@x>, b@y"
    // becomes two entries.
    mailaddr = mailaddr.replace(',',';');

    Vector v_mailaddr = Util.splitV(mailaddr,";");

    // A separate personal list is loaded from storage for this request and saved at the end. The
    // cached list on UserAddrBook is not used here.
    AddressList addrlist = new AddressList();
    addrlist.init(userinfo.domain,userinfo.getUid(),"personal");

    Enumeration enu = v_mailaddr.elements();

    // selfolderid is a folder full id. When it matches nothing, the list's root folder receives
    // the contacts.
    String fullid = request.getParameter("selfolderid");
    fullid = Util.formatRequest(fullid,MailMain.s_os,SysConts.New_InCharSet);
    AddressFolder af = addrlist.findAddressFolder_id(fullid);
    if(af == null) af = addrlist;

    String strTemp = "";
    Address addr = null;
    FullMailAddress fma = null;
    while(enu.hasMoreElements())
    {
        addr = null;
        fma = null;
        strTemp = (String)enu.nextElement();
        // Entries that MailCoder cannot parse are skipped silently.
        fma = MailCoder.ParseMailFullAddress(strTemp);
        if(fma == null) continue;

        // A missing or empty display name falls back to Util.getUsername of the address. If that
        // is still empty, the bare address is used.
        if(fma.m_sName == null)
            fma.m_sName = Util.getUsername(fma.m_sAddress);
        else if(fma.m_sName.equals(""))
            fma.m_sName = Util.getUsername(fma.m_sAddress);

        if(fma.m_sName.equals("")) fma.m_sName = fma.m_sAddress;
        
        // A same-named contact in the target folder aborts the whole request. Entries added in
        // earlier iterations are then not saved, because save() at the end is never reached.
        Address findaddr = addrlist.findAddress_idname(fma.m_sName,fullid);
        if(findaddr != null)
        {
        	if(bAjax){
    			AjaxUtil.ajaxFail(request,response,"info.addrexist",null);
    		}else {
    			XInfo.gotoInfo(null,request,response,"info.addrexist",null,0);
    		}
            return;
        }

        String foldername = null;
        boolean bAddNew = true;

        // If the folder already holds a contact with this name, it is reused and overwritten;
        // otherwise a new contact with a fresh id is built.
        addr = af.findCurAddress(fma.m_sName);
        if(addr != null) { bAddNew = false; }
        if(bAddNew)
        {
        	addr = new Address();
        	addr.m_id = AddressList.createId();
        }
        
        addr.Name = fma.m_sName;
        addr.domain = userinfo.domain;
        addr.username = userinfo.getUid();
        // EmailAddress keeps the raw entry, display name included. All other detail fields are
        // cleared.
        addr.EmailAddress = strTemp;
        addr.First_name = "";
        addr.Jid = "";
        addr.Last_name = "";
        addr.Organization = "";
        addr.Department = "";
        addr.Address = "";
        addr.City = "";
        addr.Postalcode = "";
        addr.Telephone = "";
        addr.Mobile = "";
        addr.State_province = "";
        addr.Country = "";
        addr.Employment = "";

        // addAddress_id is called for both reused and new contacts.
        addrlist.addAddress_id(addr,fullid);

        //把联系人也添加到索引中
            AddressBookBean abb = new AddressBookBean();
            // Unlike edit, this index row is keyed by the contact id and uses the user's sort
            // number and first department name.
            abb.type = AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK;
            abb.setUserAccount(addr.m_id);
            abb.setAccount(userinfo.getUseraccount_str());
            abb.setName(addr.Name);
            abb.setAddress(addr.EmailAddress);
            abb.setSortno(userinfo.profile.iSortno);
            abb.setOrgname(userinfo.account.m_UserDepartments.getFirstDepartmentName());

            AddressBookSearchDB.update(abb);
            
    }

    // A single save writes every contact added in the loop.
    addrlist.save();

    
	// The success reply does not say how many entries were skipped as unparseable.
	if(bAjax){
		AjaxUtil.ajaxSuccess(request,response,"info.savemailaddrsus",null);
	}else {
		XInfo.gotoInfo(null,request,response,"info.savemailaddrsus",null,0);
	}
}

/**
 * Delete an address.
 * @param request HttpServletRequest.
 * @param response HttpServletResponse.
 * @exception javax.servlet.ServletException, java.io.IOException.
 */
public static void del(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
{
	// Form-post entry point: deletes with bAjax false, so replies go to XInfo pages.
	del(false,request,response);
}

/**
 * Delete an address.
 * @param bAjax 是否用ajax的方式调用.
 * @param request HttpServletRequest.
 * @param response HttpServletResponse.
 * @exception javax.servlet.ServletException, java.io.IOException.
 */
public static void del(boolean bAjax,HttpServletRequest request, HttpServletResponse response)
throws ServletException, IOException
{
	// Deletes one or more contacts. addressid is a semicolon-separated id list; foldertype is
	// either one book type or a parallel semicolon list with one type per id.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
		return;
	}
	UserInfo userinfo = ms.userinfo;
    if(userinfo == null) {
    	if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.loginfail",null,0);
		}
        return;
    }

    // Parameters here are read raw and re-encoded with formatRequest rather than through
    // WebUtil.getParameter.
    String addressid = request.getParameter("addressid");
    addressid = Util.formatRequest(addressid,MailMain.s_os,SysConts.New_InCharSet);

    String foldertype = request.getParameter("foldertype");
    foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
    // An empty foldertype is rejected before any list is touched.
    if(foldertype.equals("")){
    	if(bAjax){
        	AjaxUtil.ajaxFail(request,response,"info.addrfail",null);
        }else {
        	XInfo.gotoInfo(null,request,response,"info.addrfail",null,0);
        }
        return;
    }

    String curfoldertype = request.getParameter("curfoldertype");
    curfoldertype = Util.formatRequest(curfoldertype,MailMain.s_os,SysConts.New_InCharSet);

    String folderid = request.getParameter("folderid");
    folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);

    //变量dataType: 判断是否是基于数据库的通讯录。
    String dataType = AddressList.dataType;

    AddressList addrlist = null;
    UserAddrBook uab = userinfo.getAddrBook();
    
    String[] folders = null;
    // With a single type, one list is chosen up front. For the domain and personal books a list is
    // created from storage if none is cached, but it is not stored back on UserAddrBook.
    if(foldertype.indexOf(";") == -1){
	    if(foldertype.equals("public")) addrlist = UserAddrBook.getPublicAddresslist();
	    else if(foldertype.equals("domain"))
	    {
	        addrlist = uab.m_DomainAddress;
	        if(addrlist == null)
	        {
	            addrlist = new AddressList();
	            addrlist.init(userinfo.domain,null,"domain");
	        }
	    }
	    else
	    {
	        addrlist = uab.m_PersonalAddress;
	        if(addrlist != null) addrlist.checkChange();
	        if(addrlist == null)
	        {
	            addrlist = new AddressList();
	            addrlist.init(userinfo.domain,userinfo.getUid(),"personal");
	        }
	    }
    }else{
    	// With several types, for example addressid "1;2" and foldertype "public;personal",
    	// folders[i] picks the list for strs[i] inside the loop.
    	folders = foldertype.split(";");
    }
    
    String[] strs = addressid.split(";");
    Address addr = null;
    
	if(strs != null && strs.length > 0)
	{
		for(int i =0;i<strs.length;i++){
			// Empty pieces, such as the one after a trailing semicolon, are skipped.
			if(strs[i].equals("")) continue;
	        // When folders is null none of these branches run, and the list chosen before the loop
	        // is kept for every id.
	        if(folders!=null&&folders[i]!=null&&folders[i].equals("public")) addrlist = UserAddrBook.getPublicAddresslist();
		    else if(folders!=null&&folders[i]!=null&&folders[i].equals("domain"))
		    {
		        addrlist = uab.m_DomainAddress;
		        if(addrlist == null)
		        {
		            addrlist = new AddressList();
		            addrlist.init(userinfo.domain,null,"domain");
		        }
		    }
		    else if(folders!=null)
		    {
		        addrlist = uab.m_PersonalAddress;
		        if(addrlist != null) addrlist.checkChange();
		        if(addrlist == null)
		        {
		            addrlist = new AddressList();
		            addrlist.init(userinfo.domain,userinfo.getUid(),"personal");
		        }
		    }
		    
		    // delAddress_id returns the removed contact, or null when the id is not in this list.
		    addr = addrlist.delAddress_id(strs[i]);
		    // A deleted group contact also has its member table dropped through ListAddressAdmin.
		    if(addr != null && addr.isList) ListAddressAdmin.dropTableByAddressId(addr.m_id);
		    if(addr != null){
		        if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
					MailMain.s_log.log("0",2,12890,
					userinfo.getUseraccount_str() + " 删除地址簿(类型:" + foldertype + " 地址项:" + addr.Name + ")");
				else
					MailMain.s_log.log("0",2,12890,
					userinfo.getUseraccount_str() + " del addresss(foldertype:" + foldertype + " address:" + addr.Name + ")");
		    }
	
		    // In file mode each removed contact leaves the search index. With per-id types, each
		    // list is saved straight after its delete, because addrlist may switch on the next id.
		    if(dataType == null || "".equals(dataType) || !"database".equals(dataType)){
			   if(addr != null)
			      AddressBookSearchDB.delete(addr.m_id,AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK);
			   if(folders != null) addrlist.save();
		
		   }
		}
	
	    //变量dataType: 判断是否是基于数据库的通讯录。
		if(dataType != null && !"".equals(dataType) && "database".equals(dataType)){
			// In database mode all ids are removed in one manager call with the raw foldertype
			// string. File mode then saves the last list used in the loop.
			AddressFolderManagerImpl.getInstance().delAddress(strs, ms.userinfo.getUid(), ms.userinfo.domain, foldertype);
		}else{
			addrlist.save();	
		}
	}
    // The return URL is used only by the XInfo reply. With the "domain" style it points into
    // ms.style_path instead of the default page.
    String retUrl = "dp_addressbook/addrlist.jsp";
    if (ms.style.equals("domain")) {
        retUrl = ms.style_path + "addrlist.jsp";
    }
    retUrl += "?foldertype=" + foldertype + "&curfoldertype=" + curfoldertype +
        "&folderid=" + folderid;
    if(bAjax){
		AjaxUtil.ajaxSuccess(request,response,"info.addrdelsus",null);
	}else {
		XInfo.gotoInfo(ms,request,response,"info.addrdelsus",retUrl,0);
	}
}

/**
 * Delete an folder.
 * @param request HttpServletRequest.
 * @param response HttpServletResponse.
 * @exception javax.servlet.ServletException, java.io.IOException.
 */
public static void delfoler(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
{
	// Form-post entry point: deletes folders with bAjax false.
	delfoler(false,request,response);
}

/**
 * Delete an folder.
 * @param bAjax 是否用ajax的方式调用.
 * @param request HttpServletRequest.
 * @param response HttpServletResponse.
 * @exception javax.servlet.ServletException, java.io.IOException.
 */
public static void delfoler(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
{
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
		return;
	}
	UserInfo userinfo = ms.userinfo;
    if(userinfo == null) {
    	if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.loginfail",null,0);
		}
        return;
    }

    // Deletes folders named in a semicolon list. subtype names the book here and is required; an
    // empty subtype fails with info.addrfail.
    String subtype = request.getParameter("subtype");
    subtype = Util.formatRequest(subtype,MailMain.s_os,SysConts.New_InCharSet);
    if(subtype.equals("")){
    	if(bAjax) {
    		AjaxUtil.ajaxFail(request,response,"info.addrfail",null);
    	}else {
    		XInfo.gotoInfo(null,request,response,"info.addrfail",null,0);
    	}
        return;
    }

    // byid "true" means the list holds folder full ids; any other value means the list holds
    // folder names.
    String byid = request.getParameter("byid");
    byid = Util.formatRequest(byid,MailMain.s_os,SysConts.New_InCharSet);

    String foldername = request.getParameter("foldername");
    foldername = Util.formatRequest(foldername,MailMain.s_os,SysConts.New_InCharSet);

    AddressList addrlist = null;
    // Domain and personal lists are loaded fresh from storage for this request. The public list is
    // the shared instance.
    if(subtype.equals("public")) addrlist = UserAddrBook.getPublicAddresslist();
    else if(subtype.equals("domain"))
    {
        addrlist = new AddressList();
        addrlist.init(userinfo.domain,null,"domain");
    }
    else
    {
        addrlist = new AddressList();
        addrlist.init(userinfo.domain,userinfo.getUid(),"personal");
    }

    // For example, foldername "Friends;Work" with byid false deletes the folders found by those
    // two names.
    String[] strs = foldername.split(";");
    if(strs != null && strs.length > 0)
    {
        for(int i =0;i<strs.length;i++)
        {
            if(strs[i].equals("")) continue;
            // The lookup exists only for the log line. The delete call runs even when no folder
            // matched.
            if(byid.equals("true"))
            {
                AddressFolder af = addrlist.findAddressFolder_id(strs[i]);
                if(af != null)
                {
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log("0",2,12891,
						userinfo.getUseraccount_str() + " 删除公共地址簿(类型:" + subtype + " 文件夹名:" + af.m_FolderName + ")");
					else
						MailMain.s_log.log("0",2,12891,
						userinfo.getUseraccount_str() + " del addressfolder(foldertype:" + subtype + " folder:" + af.m_FolderName + ")");
                }
                // Deletes by full id through delAddressFolder_fullid.
                addrlist.delAddressFolder_fullid(strs[i]);
            }
            else
            {
                // Name-based lookup and delete use findAddressFolder and delAddressFolder.
                AddressFolder af = addrlist.findAddressFolder(strs[i]);
                if(af != null)
                {
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log("0",2,12892,
						userinfo.getUseraccount_str() + " 删除公共地址簿(类型:" + subtype + " 文件夹名:" + af.m_FolderName + ")");
					else
						MailMain.s_log.log("0",2,12892,
						userinfo.getUseraccount_str() + " del addressfolder(foldertype:" + subtype + " folder:" + af.m_FolderName + ")");
                }
                addrlist.delAddressFolder(strs[i]);
            }
        }
        // One save writes all deletions. This method has no database-mode branch.
        addrlist.save();
    }
	if(bAjax){
		AjaxUtil.ajaxSuccess(request,response,"info.addrdelfoldersus",null);
	}else {
		XInfo.gotoInfo(null,request,response,"info.addrdelfoldersus",null,0);
	}
}

/**
 * Returns a raw address book file as GBK text, without a web session. The caller sends credentials
 * as request parameters, and the reply is "notuser", "notcontent" or the content.
 */
public static void getAddressBook(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {

	String strUrl = request.getRequestURL().toString();
	strUrl = request.getRequestURI();
	// Marks the response as uncacheable and GBK-encoded XML before anything is written.
	WebUtil.setResponseNocache(response);
	response.setContentType("text/xml;charset=" + "gbk");
	String username = request.getParameter("username");
	username = Util.formatRequest(username,MailMain.s_os,SysConts.New_InCharSet);
	String domain = request.getParameter("domain");
	domain = Util.formatRequest(domain,MailMain.s_os,SysConts.New_InCharSet);
	String useraccount = request.getParameter("useraccount");
	useraccount = Util.formatRequest(useraccount,MailMain.s_os,SysConts.New_InCharSet);
	// A full account overrides the separate fields. For example, useraccount "user@host" sets
	// username "user" and domain "host".
	int iIndex = useraccount.indexOf("@");
	if(iIndex != -1){
		domain = useraccount.substring(iIndex+1);
		username = useraccount.substring(0,iIndex);
	}
	String pwd = request.getParameter("pwd");
	pwd = Util.formatRequest(pwd,MailMain.s_os,SysConts.New_InCharSet);
	String foldertype = request.getParameter("foldertype");
	foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
	// An empty foldertype defaults to the public book here, unlike the edit handlers, which
	// default to personal.
	if(foldertype.equals("")) foldertype = "public";

	// The password is tried as sent first. If that fails, it is tried again after Password.decode,
	// so both plain and encoded forms are accepted.
	UserInfo userinfo = MailMain.s_auth.auth(username,pwd,domain);
	if(userinfo == null){
		pwd = Password.decode(pwd);
		userinfo = MailMain.s_auth.auth(username,pwd,domain);
		if(userinfo == null){
			response.getWriter().write("notuser");
			return;
		}
	}

	String strReturn = "";
	byte[] bsContent = null;
	
	// The "org" type returns OrgMain's organisation address book text instead of reading a file.
	if(foldertype.equals("org")){

		OrgMain orgmain = OrgMain.getOrgMain();
		strReturn = orgmain.getAddressbook(userinfo);
	}else {

	String strListFile = "";
	// Public uses the shared public address file. Domain uses address.xml under the domain path,
	// falling back to the first mail directory.
	if (foldertype.equals("public"))
	{
		strListFile = UserAddrBook.getPublicAddressFile();
	}
	else if(foldertype.equals("domain"))
	{
		// The mail-directory path is replaced whenever domain is non-null, so the fallback matters
		// only when no domain was sent.
		strListFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR;
		if(domain!=null)
			strListFile = Domain.getDomainPath(domain) + SysConts.FILE_SEPARATOR;

		strListFile += "address.xml";
	}
	else
	{
		strListFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR;
		if(domain!=null)
			strListFile = Domain.getDomainPath(domain) + SysConts.FILE_SEPARATOR;

		// For the personal book, address.xml sits under the user's path.
		if(username!=null)
		{
			strListFile = UserAccount.getSuitUserPath(username,domain);
			// When the user path cannot be found, the method returns without writing a body.
			if(strListFile==null) return;
			strListFile += SysConts.FILE_SEPARATOR;
		}

		strListFile += "address.xml";
	}

	//取XML内容
	FileInputStream fis = null;
	try
	{
	    // A failed open or read is only printed. bsContent then stays null and the reply becomes
	    // "notcontent".
	    fis = new FileInputStream(strListFile);
	    bsContent = Util.readAll(fis);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
	try
	{
	    if(fis != null) fis.close();
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
    
	// File bytes are decoded with the server's input charset.
	if(bsContent != null)
		strReturn =  new String(bsContent,SysConts.New_InCharSet);
	}
	
	// Round-tripping through GBK makes the text match the declared charset. Characters GBK cannot
	// encode become replacement characters.
	try{
		bsContent = strReturn.getBytes("gbk");
		strReturn = new String(bsContent,"gbk");
	}catch(Exception e){
		e.printStackTrace();
	}	
	
	// Empty content, whether from a missing file or an empty organisation book, is reported with
	// the literal "notcontent".
	if(strReturn.equals("")){
		response.getWriter().write("notcontent");
		return;
	}else{
		response.getWriter().write(strReturn);
		response.getWriter().flush();
		return ;
	}

	
}

/**
 * 获取通讯录树信息
 * @param request
 * @param response
 * @throws ServletException
 * @throws IOException
 */
public static void getAddressTree_ajax(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
	// Sends the full folder tree of all three books as one JSON object with ret_code 0 and
	// "public", "domain" and "personal" arrays.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}
	UserInfo userinfo = ms.userinfo;
	UserAddrBook uab = userinfo.getAddrBook();
	// The keys are filled in order public, domain, personal. A failure partway through sends
	// ajaxFail instead of a partial object.
	JSONObject jsonObj = new JSONObject();
	JSONArray ja = null;
	try {
		jsonObj.put("ret_code", 0);
		//添加公共地址簿
		ja = getFolderArray("public", UserAddrBook.getPublicAddresslist());
		jsonObj.put("public", ja);
		//域地址簿
		ja = getFolderArray("domain", uab.m_DomainAddress);
		jsonObj.put("domain", ja);
		//个人地址簿
		ja = getFolderArray("personal", uab.m_PersonalAddress);
		jsonObj.put("personal", ja);
		String strRet = jsonObj.toString();
		// The JSON is written directly rather than through AjaxUtil, so the client receives
		// exactly this object.
		response.getWriter().write(strRet);
	} catch (Exception e) {
		// Any exception, including one raised by getFolderArray for a book with no list, becomes a
		// bare ajaxFail.
		e.printStackTrace();
		AjaxUtil.ajaxFail(request, response, null, null);
	}
}


/**
 * Recursively turns a folder's children into a JSON array. Each node carries foldername, fullid,
 * fullname, the given foldertype and a nested subfolderlist, so depth-first recursion mirrors the
 * whole tree.
 */
private static JSONArray  getFolderArray(String foldertype,AddressFolder addrfoler){
	StringBuffer strRetOption = new StringBuffer();
	AddressFolder addrfolder = null;
	// A null folder throws here, outside the try, so the exception reaches the caller's handler.
	int iSize = addrfoler.alAddressFolder.size();
	JSONArray ja = new JSONArray();
	JSONObject jsonFolder = null;
	try{
		for(int k=0;k<iSize;k++){
			addrfolder = (AddressFolder)addrfoler.alAddressFolder.get(k);
			jsonFolder = new JSONObject();
			jsonFolder.put("foldername", addrfolder.m_FolderName);
			jsonFolder.put("fullid", addrfolder.getFullId());
			jsonFolder.put("fullname", addrfolder.getFullName());
			jsonFolder.put("foldertype", foldertype);
			// Recursion ends at folders with no children, whose subfolderlist is an empty array.
			JSONArray jaSub = getFolderArray(foldertype,addrfolder);
			jsonFolder.put("subfolderlist", jaSub);
			// Nodes are placed by index k, so the JSON order matches the folder order. An
			// exception inside the loop is swallowed, and the array built so far is returned.
			ja.put(k,jsonFolder);
		}
	}catch(Exception e){
	}
	
	return ja;
}

/**
 * Searches contacts and returns one page as JSON with "addresslist" and "total". Common contacts
 * can be mixed into the results.
 */
public static void findAddressList_ajax(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException,IOException {
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}
	
	String name = WebUtil.getParameter(request,true,"name");
	String email = WebUtil.getParameter(request,true,"email");
	String mobile = WebUtil.getParameter(request,true,"mobile");
	String tel = WebUtil.getParameter(request,true,"tel");
	String search =WebUtil.getParameter(request,true, "search");
	String fullid =WebUtil.getParameter(request,true, "fullid"); 
	
	// start and limit default to 0 when absent; they are passed to Util.pageList below.
	String start_str = request.getParameter("start");
	start_str = Util.formatRequest(start_str);
	int start = 0;
	if(start_str != null && !start_str.equals(""))
		start = Integer.parseInt(start_str);
		
	String limit_str = request.getParameter("limit");
	limit_str = Util.formatRequest(limit_str);
	int limit = 0;
	if(limit_str != null && !limit_str.equals(""))
		limit = Integer.parseInt(limit_str);
	
	String foldertype = request.getParameter("foldertype");//查询指定通讯录

	UserAddrBook uab = ms.userinfo.getAddrBook();
	List aladdr = new ArrayList();
	// A non-empty search term uses the newer search, restricted to one book when foldertype is
	// given. Otherwise the older fielded quick search by name, email, mobile and telephone is
	// used.
	if(search != null && !search.equals("") ) {
		// In effect, this branch runs only for a non-null, non-empty foldertype, which becomes the
		// single-element book list.
		if(foldertype!= null && (foldertype == null || foldertype.length() != 0)){
			String[] bookType = {foldertype};
			aladdr = uab.findAddr(search,bookType,fullid);//查询指定通讯录
		}else{			
			aladdr = uab.findAddr(search,fullid);//查询所有通讯录
		}
	} else{		
		aladdr = uab.findAddr(name,email,mobile,tel);//老版快捷搜索
	}
	
	// For foldertype "common" the user's common contacts matching the search term are appended
	// after the address book results.
	if("common".equals(foldertype)){
		List commonContacts = UserCommonContacts.searchUserCommonContacts(ms.userinfo,search);
		Iterator it = commonContacts.iterator();
		while(it.hasNext()){
			aladdr.add(it.next());
		}
	}
	
	Hashtable hsValues = new Hashtable();
	try{
		
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonAddress = null;
		Iterator it;
		// curfoldertype is fixed to personal, so only contacts from the personal book are marked
		// editable in this reply.
		String curfoldertype = "personal";
		// total counts all matches before paging, so the client sees the full count while
		// receiving only one page.
		int total = aladdr.size();
		
		aladdr = Util.pageList(aladdr, start, limit);
		
		it = aladdr.iterator(); 
		while (it.hasNext()) { 
			Object addrObj = it.next(); 
			jsonAddress = new JSONObject();
			boolean tempEditable;
			String parentFullID;
			String parentFullName;
			
			// Address results carry every contact field plus parent folder id and name. The parent
			// id falls back to "/" when the contact has no parent folder.
			if(addrObj instanceof Address ){
				Address addr = (Address)addrObj;
				tempEditable = false;
				if(addr.m_foldertype.equals("personal") && curfoldertype.equals("personal")) tempEditable = true;
				if(addr.m_foldertype.equals("public") && curfoldertype.equals("public")) tempEditable = true;
				if(addr.m_foldertype.equals("domain") && curfoldertype.equals("domain")) tempEditable = true;
		        parentFullID = "/";
		        parentFullName = "/";
		        if(addr.m_parentFolder != null) parentFullID = addr.m_parentFolder.getFullId();
		        parentFullName = addr.m_parentFolder.getFullName();
	
				jsonAddress.put("fullid",addr.getFullId());
				jsonAddress.put("editable",tempEditable);
				jsonAddress.put("id",addr.m_id);
				jsonAddress.put("EmailAddress_x",addr.EmailAddress_x);
				jsonAddress.put("EmailAddress",addr.EmailAddress);
				jsonAddress.put("Name",addr.Name);
				jsonAddress.put("Jid",addr.Jid);
				jsonAddress.put("First_name",addr.First_name);
				jsonAddress.put("Last_name",addr.Last_name);
				jsonAddress.put("Organization",addr.Organization);
				jsonAddress.put("Department",addr.Department);
				jsonAddress.put("Address",addr.Address);
				jsonAddress.put("City",addr.City);
				jsonAddress.put("Postalcode",addr.Postalcode);
				jsonAddress.put("Telephone",addr.Telephone);
				jsonAddress.put("Mobile",addr.Mobile);
				jsonAddress.put("State_province",addr.State_province);
				jsonAddress.put("Country",addr.Country);
				jsonAddress.put("Employment",addr.Employment);
				jsonAddress.put("parentfullid",parentFullID);
				jsonAddress.put("parentFullName",parentFullName);
				jsonAddress.put("foldertype",addr.m_foldertype);
			}else if(addrObj instanceof UserCommonContacts){
				UserCommonContacts addr = (UserCommonContacts)addrObj;
				jsonAddress.put("fullid",addr.email);
				jsonAddress.put("Name",addr.name);
				jsonAddress.put("EmailAddress",addr.email);
				jsonAddress.put("editable",false);
			}
			jsonArray.put(jsonAddress);
        } 
		// The array and total go out through AjaxUtil as extra values. Any exception while
		// building them produces a bare ajaxFail.
		hsValues.put("addresslist",jsonArray );
		hsValues.put("total", total);
   	 
   	 	AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
	}catch(Exception e){
		AjaxUtil.ajaxFail(request, response, null,null);
	}
	
}


/**
 * Lists one page of contacts in a folder, optionally including subfolders. It is sorted on
 * request, and subfolders can be added as group pseudo-contacts.
 */
public static void getAddressList_ajax(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException,IOException {
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}
	
	String foldertype = request.getParameter("foldertype");
	foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
	String showsuball = request.getParameter("showsuball");
	showsuball = Util.formatRequest(showsuball,MailMain.s_os,SysConts.New_InCharSet);
	String folderid = request.getParameter("folderid");
	folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
	String curfoldertype = request.getParameter("curfoldertype");
	curfoldertype = Util.formatRequest(curfoldertype,MailMain.s_os,SysConts.New_InCharSet);
	
	String start_str = request.getParameter("start");
	start_str = Util.formatRequest(start_str,MailMain.s_os,SysConts.New_InCharSet);
	int start = 0;
	if(start_str != null && !start_str.equals(""))
		start = Integer.parseInt(start_str);
		
	String limit_str = request.getParameter("limit");
	limit_str = Util.formatRequest(limit_str,MailMain.s_os,SysConts.New_InCharSet);
	int limit = 0;
	if(limit_str != null && !limit_str.equals(""))
		limit = Integer.parseInt(limit_str);
	
	// An empty curfoldertype defaults to personal for the editable flag.
	if(curfoldertype.equals("")) curfoldertype = "personal";
	
	String orderBy = WebUtil.getParameter(request,true,"orderBy");
	String orderByWayStr = WebUtil.getParameter(request,true,"orderByWay");
	// An absent orderByWay becomes "1" before Util.getInt4String converts it for the comparator.
	orderByWayStr = orderByWayStr!= null && !"".equals(orderByWayStr)?orderByWayStr:"1";

	UserAddrBook uab = ms.userinfo.getAddrBook();
	AddressList al = null;
	// Only the personal list gets checkChange. A book with no cached list leaves al null, which
	// ends in an empty page with total 0.
	if(foldertype.equals("public")) al = UserAddrBook.getPublicAddresslist();
	else if (foldertype.equals("domain")) al = uab.m_DomainAddress;
	else {
		al = uab.m_PersonalAddress;
		if(al != null) al.checkChange();
	}
	
	// An unknown folder id leaves af null, which likewise produces an empty list and total 0.
	AddressFolder af = null;
	if(al != null){
		af = al.findAddressFolder_id(folderid);
	}
	
	Hashtable hsValues = new Hashtable();
	try{
		
		ArrayList alaladdr = new ArrayList();
		int total = 0;
		if(af != null)
		{
			// getAddress fills alaladdr with the requested page and returns the total count;
			// showsuball "true" also takes contacts from subfolders.
			if(showsuball.equals("true"))
			{
		        total = af.getAddress(true,alaladdr,start,limit);
			}
			else
			{
				total = af.getAddress(false,alaladdr,start,limit);
		   }
		}
		

		
		/*对联系人进行排序*/
		String[] sortBy = orderBy.split("[,;]");
		// Sorting applies only to the page already fetched. orderBy may name several fields
		// separated by commas or semicolons, and an empty orderBy keeps the order getAddress
		// returned.
		int orderByWay = Util.getInt4String(orderByWayStr);
		if(!"".equals(orderBy)){
			Comparator comparator = new AddressCommonComparator(sortBy, orderByWay);
			Collections.sort(alaladdr, comparator);
		}
		
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonAddress = null;
		Iterator it = alaladdr.iterator();
		while (it.hasNext()) { 
			Address addr = (Address)it.next(); 
			String tempId = addr.getFullId();
			boolean tempEditable = false;
			// A contact is editable only when its own book type equals curfoldertype.
			if(addr.m_foldertype.equals("personal") && curfoldertype.equals("personal")) tempEditable = true;
			if(addr.m_foldertype.equals("public") && curfoldertype.equals("public")) tempEditable = true;
			if(addr.m_foldertype.equals("domain") && curfoldertype.equals("domain")) tempEditable = true;
	        String parentFullID = "/";
	        String parentFullName = "/";
	        if(addr.m_parentFolder != null) parentFullID = addr.m_parentFolder.getFullId();
	        parentFullName = addr.m_parentFolder.getFullName();
	        
	        jsonAddress = new JSONObject();
			jsonAddress.put("fullid",tempId);
			jsonAddress.put("parentfullid",parentFullID);
			jsonAddress.put("editable",tempEditable);
			jsonAddress.put("id",addr.m_id);
			jsonAddress.put("EmailAddress_x",addr.EmailAddress_x);
			jsonAddress.put("EmailAddress",addr.EmailAddress);
			jsonAddress.put("Name",addr.Name);
			jsonAddress.put("Jid",addr.Jid);
			jsonAddress.put("First_name",addr.First_name);
			jsonAddress.put("Last_name",addr.Last_name);
			jsonAddress.put("Organization",addr.Organization);
			jsonAddress.put("Department",addr.Department);
			jsonAddress.put("Address",addr.Address);
			jsonAddress.put("City",addr.City);
			jsonAddress.put("Postalcode",addr.Postalcode);
			jsonAddress.put("Telephone",addr.Telephone);
			jsonAddress.put("Mobile",addr.Mobile);
			jsonAddress.put("State_province",addr.State_province);
			jsonAddress.put("Country",addr.Country);
			jsonAddress.put("Employment",addr.Employment);
			jsonAddress.put("isList",addr.isList);
			jsonAddress.put("foldertype",addr.m_foldertype);
			jsonAddress.put("parentFullName",parentFullName);
			jsonArray.put(jsonAddress);
        } 
		hsValues.put("addresslist",jsonArray );
		
		
		// When group sending is enabled, the folder's direct subfolders are added to "folderlist"
		// as pseudo-contacts that can be used as recipients.
		if(ServerConf.b_WM_CAN_SEND_GROUP)
		{
			int iFolder=0;
			jsonArray = new JSONArray();
			jsonAddress = null;
		
			if(af!=null)
			{
				if(af.alAddressFolder.size()>0){
				    for(int i =0;i<af.alAddressFolder.size();i++)
				    {
				        AddressFolder tempAF = (AddressFolder)af.alAddressFolder.get(i);
				        // The address is the book type plus the folder's full name, HTML-escaped
				        // and put in parentheses. For example, personal and "/Friends" give
				        // "(/personal/Friends)".
				        String sValue = "/" + tempAF.m_foldertype + tempAF.getFullName();
				        sValue = Util.htmlspecialchars(sValue,false,false);
				        sValue = "(" + sValue + ")";
				        // That address hashed with Util.hash serves as both id and fullid, so the
				        // same folder always maps to the same id.
				        String sId = Util.hash(sValue);
						jsonAddress = new JSONObject();
						jsonAddress.put("fullid",sId);
						jsonAddress.put("editable",false);
						jsonAddress.put("id",sId);
						jsonAddress.put("EmailAddress_x",sValue);
						jsonAddress.put("EmailAddress",sValue);
						jsonAddress.put("Name",tempAF.m_FolderName);
						jsonArray.put(iFolder,jsonAddress);
						iFolder++;
				    }
				}
			}
			hsValues.put("folderlist",jsonArray );
		}
		
		// total is added last, so it is present whether or not folderlist was included.
		hsValues.put("total", total);
   	 	AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
	}catch(Exception e){
		AjaxUtil.ajaxFail(request, response, null,null);
	}
	
}

/**
 * Returns one contact as JSON. ret_code 0 with a one-element "address" array and total 1 when
 * found, ret_code 1 when not.
 */
public static void getAddress_ajax(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException,IOException {
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}
	
	String foldertype = request.getParameter("foldertype");
	foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
	String folderid = request.getParameter("folderid");
	folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
	String addressid = request.getParameter("addressid");
	addressid = Util.formatRequest(addressid,MailMain.s_os,SysConts.New_InCharSet);
	
	UserAddrBook uab = ms.userinfo.getAddrBook();
	AddressList al = null;
	if(foldertype.equals("public")) al = UserAddrBook.getPublicAddresslist();
	else if (foldertype.equals("domain")) al = uab.m_DomainAddress;
	else {
		al = uab.m_PersonalAddress;
		if(al != null) al.checkChange();
	}
	// The lookup is by id only; there is no sid fallback here, unlike edit.
	Address addr = al.findAddress_id(addressid);
	
	JSONObject jsonObj = new JSONObject();
	try{
	// ret_code starts at 0 and is overwritten with 1 only when the contact is missing.
	jsonObj.put("ret_code", 0);
	JSONArray ja = new JSONArray();
	JSONObject jsonAddress = null;
	int iIndex = 0;
	if(addr != null)
	{
		jsonAddress = new JSONObject();
		// fullid echoes the requested addressid rather than a value computed from the contact.
		jsonAddress.put("fullid",addressid);
		jsonAddress.put("id",addr.m_id);
		jsonAddress.put("EmailAddress_x",addr.EmailAddress_x);
		jsonAddress.put("EmailAddress",addr.EmailAddress);
		jsonAddress.put("Name",addr.Name);
		jsonAddress.put("Jid",addr.Jid);
		jsonAddress.put("First_name",addr.First_name);
		jsonAddress.put("Last_name",addr.Last_name);
		jsonAddress.put("Organization",addr.Organization);
		jsonAddress.put("Department",addr.Department);
		jsonAddress.put("Address",addr.Address);
		jsonAddress.put("City",addr.City);
		jsonAddress.put("Postalcode",addr.Postalcode);
		jsonAddress.put("Telephone",addr.Telephone);
		jsonAddress.put("Mobile",addr.Mobile);
		jsonAddress.put("State_province",addr.State_province);
		jsonAddress.put("Country",addr.Country);
		jsonAddress.put("Employment",addr.Employment);
		ja.put(iIndex, jsonAddress);
		jsonObj.put("address", ja);
		jsonObj.put("total", 1);
	}	
	else 
	{
		jsonObj.put("ret_code", 1);
	}
	
	// The object is written directly. Exceptions while building it are swallowed, and then nothing
	// is written.
	String strRet = jsonObj.toString();
	response.getWriter().write(strRet);
	}catch(Exception e){
	}
}

/**
 * Returns the direct subfolders of one folder as tree nodes for lazy tree loading.
 */
public static void getChildNode(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException,IOException {
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}
	String foldertype = request.getParameter("foldertype");
	foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
	String folderid = request.getParameter("folderid");
	folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
	String curfoldertype = request.getParameter("curfoldertype");
	curfoldertype = Util.formatRequest(curfoldertype,MailMain.s_os,SysConts.New_InCharSet);
	
	//变量dataType: 判断是否是基于数据库的通讯录。
	String dataType = AddressList.dataType;
	// A null dataType becomes "", so the JSON dataType field and the fullid choice below both see
	// a string.
	if(dataType == null){
		dataType = "";
	}
	
	UserAddrBook uab = ms.userinfo.getAddrBook();
	AddressList al = null;
	if(foldertype.equals("public")) {
		al = UserAddrBook.getPublicAddresslist();
	}else if (foldertype.equals("domain")) {
		al = uab.m_DomainAddress;
	}else {
		al = uab.m_PersonalAddress;
	}
	
		try{
			JSONArray ja = new JSONArray();
			
			// Only direct children are listed. A missing folder throws inside the try and becomes
			// ajaxFail.
			AddressFolder af = al.findAddressFolder_id(folderid);
			Iterator it = af.alAddressFolder.iterator();
			JSONObject jsonFolder = null;
			while (it.hasNext()) {
				//添加树文件夹
				AddressFolder addrfolder = (AddressFolder)it.next();
				jsonFolder = new JSONObject();
				jsonFolder.put("foldername", addrfolder.m_FolderName);
				// With any dataType configured, node ids come from getFullIdAndDatabase instead of
				// getFullId.
				if(dataType != null && !"".equals(dataType)){
					jsonFolder.put("fullid", addrfolder.getFullIdAndDatabase());
				}else{
					jsonFolder.put("fullid", addrfolder.getFullId());
				}
				// Each node also carries its pseudo mail address, built the same way as the group
				// entries in getAddressList_ajax, for example "(/personal/Friends)".
				String emailAddress = "/" + addrfolder.m_foldertype + addrfolder.getFullName();
		        emailAddress = Util.htmlspecialchars(emailAddress,false,false);
		        emailAddress = "(" + emailAddress + ")";
				jsonFolder.put("EmailAddress",emailAddress);
				jsonFolder.put("fullname", addrfolder.getFullName());
				jsonFolder.put("foldertype", foldertype);
				jsonFolder.put("curfoldertype", curfoldertype);
				jsonFolder.put("parentfullid", addrfolder.m_parentFolder.getFullId());
				jsonFolder.put("dataType",dataType);
				// Both flags reflect only subfolders, so a folder holding contacts but no
				// subfolders reports no children.
				boolean hasChildNodes = false;
				if(addrfolder.alAddressFolder.size()>0)
					hasChildNodes = true;
				jsonFolder.put("hasChildNodes", hasChildNodes);
				jsonFolder.put("hasChildFolder", hasChildNodes);
				ja.put(jsonFolder);
			}
			
			// The nodes go out under "treeNodes" through AjaxUtil.
			Hashtable hsValues = new Hashtable();
			hsValues.put("treeNodes",ja );
	    	AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(Exception e){
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, null,null);
		}
}


/**
 * Returns a folder's direct subfolders followed by its own contacts as one flat node list, so a
 * tree can show folders and contacts together.
 */
public static void getAllChildNodes(HttpServletRequest request, HttpServletResponse response) 
throws ServletException,IOException {
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}
	String foldertype = request.getParameter("foldertype");
	foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
	String folderid = request.getParameter("folderid");
	folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
	String curfoldertype = request.getParameter("curfoldertype");
	curfoldertype = Util.formatRequest(curfoldertype,MailMain.s_os,SysConts.New_InCharSet);
	
	//变量dataType: 判断是否是基于数据库的通讯录。
	String dataType = AddressList.dataType;
	if(dataType == null){
		dataType = "";
	}
	
	UserAddrBook uab = ms.userinfo.getAddrBook();
	AddressList al = null;
	if(foldertype.equals("public")) {
		al = UserAddrBook.getPublicAddresslist();
	}else if (foldertype.equals("domain")) {
		al = uab.m_DomainAddress;
	}else {
		al = uab.m_PersonalAddress;
	}
	
	// The folder lookup happens before the try, so an unknown folder id throws before any reply is
	// built.
	AddressFolder af = al.findAddressFolder_id(folderid);
	int iSize = af.alAddressFolder.size();
	
		try{
			Hashtable hsValues = new Hashtable();
			JSONArray ja = new JSONArray();
			JSONObject jsonFolder = null;
			
			for(int k=0;k<iSize;k++){	
				AddressFolder addrfolder = (AddressFolder)af.alAddressFolder.get(k);
				jsonFolder = new JSONObject();
				jsonFolder.put("foldername", addrfolder.m_FolderName);
				if(dataType != null && !"".equals(dataType)){
					jsonFolder.put("fullid", addrfolder.getFullIdAndDatabase());
				}else{
					jsonFolder.put("fullid", addrfolder.getFullId());
				}
				String emailAddress = "/" + addrfolder.m_foldertype + addrfolder.getFullName();
		        emailAddress = Util.htmlspecialchars(emailAddress,false,false);
		        emailAddress = "(" + emailAddress + ")";
				jsonFolder.put("EmailAddress",emailAddress);
				jsonFolder.put("fullname", addrfolder.getFullName());
				jsonFolder.put("foldertype", foldertype);
				jsonFolder.put("curfoldertype", curfoldertype);
				jsonFolder.put("parentfullid", addrfolder.m_parentFolder.getFullId());
				jsonFolder.put("dataType",dataType);
				// Folder nodes always claim children. Whether they actually hold subfolders or
				// contacts is given separately by hasChildFolder and hasChildFile.
				boolean hasChildNodes = true;
				jsonFolder.put("hasChildNodes", hasChildNodes);
				boolean hasChildFolder = false;
				if(addrfolder.alAddressFolder.size()>0)
					hasChildFolder = true;
				jsonFolder.put("hasChildFolder", hasChildFolder);
				
				boolean hasChildFile = false;
				if(addrfolder.alAddress.size()>0)
					hasChildFile = true;
				jsonFolder.put("hasChildFile", hasChildFile);
				ja.put(jsonFolder);
			}
			
			//添加文件夹下的联系人
			ArrayList alaladdr = new ArrayList();
			// getAddress(false, ...) fills alaladdr with lists of contacts, which is why each
			// element is cast to ArrayList and walked in a nested loop.
			if(af != null){
				af.getAddress(false, alaladdr);
			}
			ArrayList aladdr ;
			int iAddrSize = 0;
			iSize = alaladdr.size();
			for(int k=0;k<iSize;k++){
				aladdr = (ArrayList)alaladdr.get(k);
				iAddrSize = aladdr.size();
				for (int j = 0; j < iAddrSize; j++) { 
					Address addr = (Address)aladdr.get(j); 
					String tempId = addr.getFullId();
					boolean tempEditable = false;
					if(addr.m_foldertype.equals("personal") && curfoldertype.equals("personal")) tempEditable = true;
					if(addr.m_foldertype.equals("public") && curfoldertype.equals("public")) tempEditable = true;
					if(addr.m_foldertype.equals("domain") && curfoldertype.equals("domain")) tempEditable = true;
			        String parentFullID = "/";
			        if(addr.m_parentFolder != null) parentFullID = addr.m_parentFolder.getFullId();
			        
			        jsonFolder = new JSONObject();
					jsonFolder.put("foldername", addr.Name);
					jsonFolder.put("EmailAddress", addr.EmailAddress);
					// For contact nodes, fullid holds the email address and the contact's real
					// full id moves to fileFullid. Clients must read fileFullid to identify the
					// contact.
					jsonFolder.put("fullid", addr.EmailAddress);
					jsonFolder.put("fileFullid", tempId);
					jsonFolder.put("fullname", addr.Name);
					jsonFolder.put("foldertype", foldertype);
					jsonFolder.put("curfoldertype", curfoldertype);
					jsonFolder.put("parentfullid", parentFullID);
					jsonFolder.put("dataType", dataType);
					jsonFolder.put("hasChildNodes", false);
					jsonFolder.put("isFile", true);
					jsonFolder.put("isList", addr.isList);
					ja.put(jsonFolder);
				}
			}
			hsValues.put("treeNodes",ja );
	    	AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}catch(Exception e){
			e.printStackTrace();
			AjaxUtil.ajaxFail(request, response, "通讯录获取失败", null);
		}
}

//=================通讯录的新增修改删除开始======================
public static void addAddressFolder(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
	// Creates a named subfolder under folderid, unless one with that name already exists, and
	// reports either the new folder or the conflict flags.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}else{
		String foldertype = WebUtil.getParameter(request,true,"foldertype");
		String folderid = WebUtil.getParameter(request,true,"folderid");
		String curfoldertype = WebUtil.getParameter(request,true,"curfoldertype");
		String newFolderName = WebUtil.getParameter(request,true,"newFolderName");
		//变量dataType: 判断是否是基于数据库的通讯录。
		String dataType = AddressList.dataType;
		
		UserAddrBook uab = ms.userinfo.getAddrBook();
		AddressList al = null;
		if(foldertype.equals("public")) {
			al = UserAddrBook.getPublicAddresslist();
		}else if (foldertype.equals("domain")) { 
			al = uab.m_DomainAddress;
		}else{
			al = uab.m_PersonalAddress;
		}
		// An unknown parent id makes the next call throw, because no null check is made.
		AddressFolder fparentFolder = al.findAddressFolder_id(folderid);
		AddressFolder childFolder = fparentFolder.findCurAddressFolder(newFolderName);
		boolean isExist = true;
		boolean isExistId = false;
		// Creation happens only when the parent has no child with the new name. Otherwise isExist
		// stays true and nothing changes.
		if(childFolder == null ){
			childFolder = new AddressFolder();
			// The id comes from AddressFolder.createId; the folder's type comes from curfoldertype
			// rather than foldertype.
			childFolder.m_id =AddressFolder.createId();
			childFolder.m_FolderName = newFolderName;
			childFolder.m_parentFolder = fparentFolder;
			childFolder.username = ms.userinfo.getUid();
			childFolder.domain = ms.userinfo.domain;
			childFolder.m_foldertype = curfoldertype;
			childFolder.isLeaf = "Y";
			childFolder.pid = fparentFolder.m_id;
			//检查数据库中是否已存在相同Id
			if(dataType != null && !"".equals(dataType) && dataType.equals("database")) {
				// In database mode a blank parent id is stored as "/". The tree is then searched
				// from the top-level folders for an existing folder with the generated id.
				if(childFolder.pid == null || "".equals(childFolder.pid.trim())){
					childFolder.pid = "/";
				}
				isExistId = al.findSubAddressFolder_byId(al.alAddressFolder, childFolder.m_id);
			}
			// The folder joins the in-memory tree even on an id collision; only the database
			// insert is skipped in that case.
			fparentFolder.alAddressFolder.add(childFolder);
			if(childFolder != null){
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log("0",2,12897,
					ms.userinfo.getUseraccount_str() + " 增加公共地址簿(类型:" + foldertype + " 文件夹名:" + childFolder.m_FolderName + ")");
				}else{
					MailMain.s_log.log("0",2,12897,
					ms.userinfo.getUseraccount_str() + " add addressfolder(foldertype:" + foldertype + " folder:" + childFolder.m_FolderName + ")");
				}
			}
			//添加到数据库
			if(dataType != null && !"".equals(dataType) && dataType.equals("database")) {
				// File mode saves the whole list. Database mode inserts a single tree node.
				if(!isExistId){
					AddressFolderManagerImpl.getInstance().addAddressFolderTreeNode(childFolder);
				}
			}else{
				al.save();
			}
			isExist = false;
		}
		
		JSONObject jsonFolder = new JSONObject();
		try {
			// The reply holds the new folder's name, id and types, or the two flags. For example,
			// a duplicate name gives {"isExist":true,"isExistId":false}.
			if(isExist == false && isExistId == false){
				jsonFolder.put("foldername", childFolder.m_FolderName);
				jsonFolder.put("fullid", childFolder.getFullId());
				jsonFolder.put("foldertype", foldertype);
				jsonFolder.put("curfoldertype", curfoldertype);
			}else{
				jsonFolder.put("isExist", isExist);
				jsonFolder.put("isExistId", isExistId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		response.getWriter().write(jsonFolder.toString());
	}
}

/**
 * Renames a folder. The JSON statusCode is 0 on success, 1 when the folder is missing or a sibling
 * already has the name, and 2 when the new name is empty.
 */
public static void updateAddressFolder(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}else{
		String foldertype = request.getParameter("foldertype");
		foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
		String newFolderName = request.getParameter("newFolderName");
		newFolderName = Util.formatRequest(newFolderName,MailMain.s_os,SysConts.New_InCharSet);
		String folderid = request.getParameter("folderid");
		folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
		
		//变量dataType: 判断是否是基于数据库的通讯录。
		String dataType = AddressList.dataType;
		
		// An empty name sets 2, but a later check can overwrite it with 1, so 2 appears only when
		// the folder exists and no sibling matches.
		int statusCode = 0;
		if(newFolderName == null || newFolderName.equals("")){
			statusCode = 2;
		}
		UserAddrBook uab = ms.userinfo.getAddrBook();
		AddressList al = null;
		if(foldertype.equals("public")) {
			al = UserAddrBook.getPublicAddresslist();
		}else if (foldertype.equals("domain")) { 
			al = uab.m_DomainAddress;
		}else{
			al = uab.m_PersonalAddress;
		}
		AddressFolder f = al.findAddressFolder_id(folderid);
		if(f == null ){
			statusCode = 1;
		}
		// The clash check searches the folder's parent for the new name, so two children of one
		// parent cannot share a name after a rename.
		if(f != null && f.m_parentFolder != null){
			AddressFolder af = f.m_parentFolder.findCurAddressFolder(newFolderName);
			if(af != null) statusCode = 1;
		}
		// The log line is written before the assignment, so it records the folder's old name.
		if(statusCode == 0){
			if(f != null){
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log("0",2,12898,
					ms.userinfo.getUseraccount_str() + " 更新公共地址簿(类型:" + foldertype + " 文件夹名:" + f.m_FolderName + ")");
				}else{
					MailMain.s_log.log("0",2,12898,
					ms.userinfo.getUseraccount_str() + " update addressfolder(foldertype:" + foldertype + " folder:" + f.m_FolderName + ")");
				}
			}
			f.m_FolderName = newFolderName;
			// A null dataType fails both tests and falls through to saving the list file.
			if(!"".equals(dataType) && "database".equals(dataType)){
				AddressFolderManagerImpl.getInstance().updateAddressFolderTreeNode(f);
			}else{
				al.save();
			}
		}
		
		JSONObject jsonFolder = new JSONObject();
		try {
			// The reply is written directly, without AjaxUtil.
			jsonFolder.put("statusCode", statusCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		response.getWriter().write(jsonFolder.toString());
		
	}
}
//=================通讯录的新增修改删除结束======================

//====================群组通讯录操作======================
public static void getListAddressList(boolean bAjax,HttpServletRequest request, HttpServletResponse response)throws ServletException,IOException {
	// Manages the members of a group contact. It first applies an optional "del" or "add" of
	// members, then returns one page of members filtered by email or name.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}else{
		
		String addressid = WebUtil.getParameter(request,true,"addressid");
		//根据邮件地址或名称搜索
		String search_email = WebUtil.getParameter(request,true,"search_email");
		String search_name = WebUtil.getParameter(request,true,"search_name");
		
		// subtype "del" and "add" are independent checks, and any other value only lists.
		String subtype = WebUtil.getParameter(request,true,"subtype");
		if("del".equals(subtype)){
			// For deletion a non-zero result from delListAddress is a failure, and the listing is
			// skipped.
			String[] emails = WebUtil.getParameters(request,true,"emails");
			int ret = ListAddressAdmin.delListAddress(addressid, emails);
			if(ret != 0){
				AjaxUtil.ajaxFail(request,response, "info.serverinfofail", null);
				return;
			}
		}
		
		if("add".equals(subtype)){
			String email = WebUtil.getParameter(request,true,"email");
			String name = WebUtil.getParameter(request,true,"name");
			
			// Emails and names are parallel comma lists. For example, email "a@x,b@x" with name
			// "A" gives members (a@x, "A") and (b@x, "").
			String[] emails = email.split(",");
			String[] names = name.split(",");
			
			ListAddress la = null;
			List las = new ArrayList();
			for (int i = 0; i < emails.length; i++) {
				la = new ListAddress();
				la.email = emails[i];
				la.name = i < names.length ? names[i] : "";
				las.add(la);
			}
			
			// For addListAddress a result of 0 is treated as failure, the opposite of the deletion
			// check above.
			int ret = ListAddressAdmin.addListAddress(addressid, las);
			if(ret == 0){
				AjaxUtil.ajaxFail(request,response, "info.serverinfofail", null);
				return;
			}
		}
		
		// msgsperpage and startindex are converted by Util.getInt4String and passed straight to
		// the paging query and back to the client.
		int iMsgsperpage = Util.getInt4String(WebUtil.getParameter(request,true,"msgsperpage"));
		int iStartindex = Util.getInt4String(WebUtil.getParameter(request,true,"startindex"));
		// The total is counted with the same filters as the page, so pager.total matches the
		// search.
		int itotal = ListAddressAdmin.getTotal(addressid,search_email,search_name);
		List addressList = ListAddressAdmin.getListAddressList(addressid,search_email,search_name,iStartindex,iMsgsperpage);
		Hashtable ht = new Hashtable();
		List li = new ArrayList();
		Hashtable item = null;
		ListAddress la = null;
		try{
			// A null member list writes no reply at all.
			if(addressList != null){
				for(int i = 0; i < addressList.size();i++ ){
					// A bad entry is printed and skipped, so one broken member does not fail the
					// whole page.
					try{
						la = (ListAddress)addressList.get(i);
						if(la != null){
							item = new Hashtable();
							item.put("name",la.name);
							item.put("email",la.email);
							li.add(item);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// The reply holds "items" as name and email maps, plus a "pager" with total, start
				// index and page size.
				ht.put("items",li);
				Hashtable pager = new Hashtable();
				pager.put("total",itotal);
				pager.put("startindex",iStartindex);
				pager.put("msgsperpage",iMsgsperpage);
				ht.put("pager",pager);
				AjaxUtil.ajaxSuccess(request,response,"","",ht);
			}
		}catch(Exception e){
			AjaxUtil.ajaxFail(request,response, "info.serverinfofail", null);
			e.printStackTrace();
		}
	}
}

/**
 * 获取群组地址列表文件导入的进度.
 * @param bAjax
 * @param request
 * @param response
 * @throws ServletException
 * @throws IOException
 */
public static void getListAddressProcess(boolean bAjax,HttpServletRequest request, HttpServletResponse response)throws ServletException,IOException {
	// Reports progress of a member-file import that uploadListAddress started in this session.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}else{
		// The import object is found under the session attribute "listAddressInput", which
		// uploadListAddress sets.
		ListAddressAdmin laa = (ListAddressAdmin)ms.getAttribute("listAddressInput");
		JSONObject jsonObj = new JSONObject();
		JSONObject process = laa.getProcess();
		try {
			// Once the progress status is "finish", the attribute is removed, so the finished
			// import is not kept in the session.
			if("finish".equals(process.get("statu"))){
				ms.removeAttribute("listAddressInput");
			}
			jsonObj.put("process", process);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The progress object is returned under "process" on every poll, including the final one.
		AjaxUtil.ajaxSuccess(request, response, jsonObj);
	}
}

/**
 * Imports group members from one or more uploaded files. Progress is tracked through a
 * ListAddressAdmin stored in the session for getListAddressProcess to poll.
 */
public static void uploadListAddress(boolean bAjax,HttpServletRequest request, HttpServletResponse response)throws ServletException,IOException {
	MailSession ms = WebUtil.getms(request,response);
	JSONObject jsonObj = new JSONObject();
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}
	
	try {
		String strCharset = WebUtil.getParameter(request,true,"charset");
		String addressid = WebUtil.getParameter(request,true,"addressid");
		// A leading slash is removed from the contact id. For example, "/123" becomes "123".
		if(addressid != null && addressid.startsWith("/")){
			addressid = addressid.substring(1);
		}
		String[] fileNames = WebUtil.getParameters(request,true,"fileName");
		String fileRealPath = null;
		for(String fileName : fileNames)
		{
			// Each upload is found by name in the session's temporary attach directory; see
			// getAttachPathByFileName.
			fileRealPath = getAttachPathByFileName(ms.getTempPath(),fileName);
			File file = new File(fileRealPath);
			ListAddressAdmin laa = new ListAddressAdmin();		
			// The importer is placed in the session before inputListAddress runs, so a progress
			// poll can find it. With several files the attribute is replaced each time, and the
			// last importer is the one polled.
			ms.setAttribute("listAddressInput", laa);
			laa.inputListAddress(addressid,fileRealPath,strCharset);
		 }
	} catch (Exception e) {
		// Import errors are only printed. The reply below is a success in every case.
		e.printStackTrace();
	}
	AjaxUtil.ajaxSuccess(request, response, jsonObj);
}

/**
 * Builds the stored path of an upload: temporary path, "attach", then Util.hash of the file name,
 * joined with the system separator. A null temporary path or file name returns null.
 */
private static String getAttachPathByFileName(String temPath,String fileName){
	String path = null;
	if(temPath != null && fileName != null){
		path = temPath + SysConts.FILE_SEPARATOR + "attach" + SysConts.FILE_SEPARATOR + Util.hash(fileName);
	}
	return path;
}

//================群组通讯录操作结束===================

public static void delAddressFolder(HttpServletRequest request, HttpServletResponse response)
throws ServletException,IOException {
	// Deletes one folder by id and returns JSON statusCode 0 on success or 1 when any step throws.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}else{
		String foldertype = request.getParameter("foldertype");
		foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
		String curfoldertype = request.getParameter("curfoldertype");
		curfoldertype = Util.formatRequest(curfoldertype,MailMain.s_os,SysConts.New_InCharSet);
		String folderid = request.getParameter("folderid");
		folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
		
		//变量dataType: 判断是否是基于数据库的通讯录。
		String dataType = AddressList.dataType;
		
		UserAddrBook uab = ms.userinfo.getAddrBook();
		AddressList al = null;
		if(foldertype.equals("public")) {
			al = UserAddrBook.getPublicAddresslist();
		}else if (foldertype.equals("domain")) { 
			al = uab.m_DomainAddress;
		}else{
			al = uab.m_PersonalAddress;
		}
		JSONObject jsonFolder = new JSONObject();
		// 0 means deleted, 1 means the delete failed.
		int statusCode = 0;	//0:删除成功 1：删除失败
		try{

			// The lookup only feeds the log line. The delete below runs whether or not the folder
			// was found.
			AddressFolder af = al.findAddressFolder_id(folderid);
			if(af != null){
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log("0",2,12895,
					ms.userinfo.getUseraccount_str() + " 删除公共地址簿(类型:" + foldertype + " 文件夹:" + af.m_FolderName + ")");
				}else{
					MailMain.s_log.log("0",2,12895,
					ms.userinfo.getUseraccount_str() + " del addressfolder(foldertype:" + foldertype + " folder:" + af.m_FolderName + ")");
				}
			}
			// The folder leaves the in-memory tree first; then database mode deletes its row, or
			// file mode rewrites the list.
			al.delAddressFolder_id(folderid);
			if(dataType != null && !"".equals(dataType) && "database".equals(dataType)){
				// The database is given only the last path segment. For example, "/a/b" becomes
				// "b", while "/" is passed unchanged.
				if(folderid.length() > 1){
					folderid = folderid.substring(folderid.lastIndexOf("/") + 1);
				}
				AddressFolderManagerImpl.getInstance().delAddressFolderTreeNodeById(folderid, ms.userinfo.getUid(), ms.userinfo.domain, foldertype);
			}else{
				al.save();
			}
		}catch(Exception e){
			// Any exception from lookup, delete or save sets statusCode 1, but the in-memory
			// removal may already have happened.
			statusCode = 1;
		}
		
		try {
			jsonFolder.put("statusCode", statusCode);
		} catch (JSONException e1) {
		}
		response.getWriter().write(jsonFolder.toString());
	}
}

/**
 * Moves a folder one place up or down among its siblings. statusCode is 0 when no exception
 * occurred.
 */
public static void foldermoveajax(HttpServletRequest request, HttpServletResponse response) 
	throws ServletException, IOException {
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}
	String foldertype = request.getParameter("foldertype");
	foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
	String curfoldertype = request.getParameter("curfoldertype");
	curfoldertype = Util.formatRequest(curfoldertype,MailMain.s_os,SysConts.New_InCharSet);
	String folderid = request.getParameter("folderid");
	folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
	String movetype = request.getParameter("movetype");
	movetype = Util.formatRequest(movetype,MailMain.s_os,SysConts.New_InCharSet);

	//变量dataType: 判断是否是基于数据库的通讯录。
	String dataType = AddressList.dataType;
	
	AddressFolder af;
	int statusCode = 0;
	UserAddrBook uab = ms.userinfo.getAddrBook();
	try{
		// A missing movetype does nothing and still reports success.
		if (movetype!=null)
		{
	        // "up" moves by -1. Any other non-null value, including empty, moves by +1 in the else
	        // branch.
	        if (movetype.equals("up"))
	        {
	            if (foldertype.equals("personal") && curfoldertype.equals("personal"))
	            {
	                af = uab.m_PersonalAddress.findAddressFolder_id(folderid);
	                if (af != null)
	                {
	                    // The parent reorders its child list. A folder without a parent is left
	                    // where it is.
	                    if(af.m_parentFolder != null) af.m_parentFolder.moveFolder(folderid,-1);
	                    // The page cache is cleared after every move so cached pages reflect the
	                    // new order.
	                    uab.m_PersonalAddress.cleanCachePage();
	                    // Only file mode saves here. Database mode relies on moveFolder alone, and
	                    // no manager call is made.
	                    if(dataType == null || "".equals(dataType) || !dataType.equals("database")){
	                    	uab.m_PersonalAddress.save();	
	                    }
	                }
	            }
	            else if (foldertype.equals("public") && curfoldertype.equals("public"))
	            {
	                af = UserAddrBook.getPublicAddresslist().findAddressFolder_id(folderid);
	                if (af != null)
	                {
	                    if(af.m_parentFolder != null) af.m_parentFolder.moveFolder(folderid,-1);
	                    UserAddrBook.getPublicAddresslist().cleanCachePage();
	                    if(dataType == null || "".equals(dataType) || !dataType.equals("database") ){
	                    	UserAddrBook.getPublicAddresslist().save();
	                    }
	                }
	            }
	            else if (foldertype.equals("domain") && curfoldertype.equals("domain"))
	            {
	                af = uab.m_DomainAddress.findAddressFolder_id(folderid);
	                if (af != null)
	                {
	                    if(af.m_parentFolder != null)af.m_parentFolder.moveFolder(folderid,-1);
	                    uab.m_DomainAddress.cleanCachePage();
	                    if(dataType == null || "".equals(dataType) || !dataType.equals("database") ){
	                    	uab.m_DomainAddress.save();
	                    }
	                }
	            }
	        }
	        else
	        {
	            // As with "up", the move happens only when foldertype and curfoldertype name the
	            // same book. A mismatched pair changes nothing and still reports success.
	            if (foldertype.equals("personal") && curfoldertype.equals("personal"))
	            {
	                af = uab.m_PersonalAddress.findAddressFolder_id(folderid);
	                if (af != null)
	                {
	                    if(af.m_parentFolder != null)af.m_parentFolder.moveFolder(folderid,1);
	                    uab.m_PersonalAddress.cleanCachePage();
	                    if(dataType == null || "".equals(dataType) || !dataType.equals("database") ){
	                    	uab.m_PersonalAddress.save();
	                    }
	                }
	            }
	            else if (foldertype.equals("public") && curfoldertype.equals("public"))
	            {
	                af = UserAddrBook.getPublicAddresslist().findAddressFolder_id(folderid);
	                if (af != null)
	                {
	                    if(af.m_parentFolder != null)af.m_parentFolder.moveFolder(folderid,1);
	                    UserAddrBook.getPublicAddresslist().cleanCachePage();
	                    if(dataType == null || "".equals(dataType) || !dataType.equals("database") ){
	                    	UserAddrBook.getPublicAddresslist().save();
	                    }
	                }
	            }
	            else if (foldertype.equals("domain") && curfoldertype.equals("domain"))
	            {
	                af = uab.m_DomainAddress.findAddressFolder_id(folderid);
	                if (af != null)
	                {
	                	if(af.m_parentFolder != null)af.m_parentFolder.moveFolder(folderid,1);
	                    uab.m_DomainAddress.cleanCachePage();
	                    if(dataType == null || "".equals(dataType) || !dataType.equals("database") ){
	                    	uab.m_DomainAddress.save();
	                    }
	                }
	            }
	        }
		}
	}catch(Exception e){
		statusCode = 1;
	}
	Hashtable hsValues = new Hashtable();
	hsValues.put("statusCode",statusCode );
	if(statusCode == 0){
   	 	AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, hsValues);
	}else{
		AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null, hsValues);
	}
}

/**
 * Moves a contact one place up or down within its folder, when the requested book matches the
 * current view.
 */
public static void addressMoveAjax(boolean bAjax,HttpServletRequest request, HttpServletResponse response)
throws ServletException,IOException {
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
		return;
	}
	UserInfo userinfo = ms.userinfo;
    if(userinfo == null) {
    	if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.loginfail",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.loginfail",null,0);
		}
        return;
    }
	int statusCode = 0;
    String foldertype = request.getParameter("foldertype");
	foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
	String curfoldertype = request.getParameter("curfoldertype");
	curfoldertype = Util.formatRequest(curfoldertype,MailMain.s_os,SysConts.New_InCharSet);
    String folderid = request.getParameter("folderid");
	folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
	String movetype = request.getParameter("movetype");
	movetype = Util.formatRequest(movetype,MailMain.s_os,SysConts.New_InCharSet);

	//变量dataType: 判断是否是基于数据库的通讯录。
	String dataType = AddressList.dataType;
	
	String addressid = request.getParameter("addressid");
	addressid = Util.formatRequest(addressid,MailMain.s_os,SysConts.New_InCharSet);

    UserAddrBook uab = ms.userinfo.getAddrBook();

    // The contact can be moved only when foldertype and curfoldertype agree; the flag is kept as
    // the string "true" or "false".
    String tempEditable = "false";
    boolean bAddFromSys = false;
    if(foldertype.equals("personal") && curfoldertype.equals("personal"))
    {
        tempEditable = "true";
        if(ServerConf.b_WM_ALLOW_PERSONAL_ADDADDRFROMSYS)
            bAddFromSys = true;
    }
    if(foldertype.equals("public") && curfoldertype.equals("public")) {
        tempEditable = "true";
        bAddFromSys = true;
    }
    if(foldertype.equals("domain") && curfoldertype.equals("domain")) {
        tempEditable = "true";

        if(ServerConf.b_WM_ALLOW_DOMAIN_ADDADDRFROMSYS)
            bAddFromSys = true;
    }
    // bCanMove mirrors tempEditable.
    boolean bCanMove = false;
	if(tempEditable.equals("true"))
    {
		bCanMove = true;
    } 
    AddressList al = null;
    if(foldertype.equals("public")) {
		al = UserAddrBook.getPublicAddresslist();
	}else if (foldertype.equals("domain")) { 
		al = uab.m_DomainAddress;
	}else{
		al = uab.m_PersonalAddress;
	}
	// The folder is looked up outside the try, so an unknown list or folder throws before any
	// reply is sent.
	AddressFolder af = al.findAddressFolder_id(folderid);

	try{
		if(bCanMove){
	        if(movetype!=null){
		        if (movetype.equals("up"))
		        {
		        		// "up" moves by -1 and any other value by +1, the same mapping
		        		// foldermoveajax uses for folders.
		        		af.moveAddress(addressid,-1);
		        }
		        else
		        {
		        		af.moveAddress(addressid,1);
		        }
	        }
	        // Only a null or empty dataType saves the list here. Any other configured type, not
	        // just "database", skips the save.
	        if(dataType == null || "".equals(dataType) ){
				al.save();
			}
		}
	}catch(Exception e){
		statusCode = 1;
	}
	Hashtable hsValues = new Hashtable();
	hsValues.put("statusCode",statusCode );
	if(statusCode == 0){
   	 	AjaxUtil.ajaxSuccess(request, response, "info.ajax.success", null, hsValues);
	}else{
		AjaxUtil.ajaxFail(request, response, "info.ajax.fail", null, hsValues);
	}
}

/**
 * 批量添加联系人Ajax方法
 * @param bAjax
 * @param request
 * @param response
 * @throws ServletException
 * @throws IOException
 */
public static void batchedit(boolean bAjax, HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	
	// Adds or updates several contacts from the JSON array in "addresslist". Each element needs
	// "name", "email" and "mobile" keys, and each is checked and stored in turn with the same
	// rules as edit.
	MailSession ms = WebUtil.getms(request, response);
	
	if (ms == null) {
		if (bAjax) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		} else {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
		}
		return;
	}
	UserInfo userinfo = ms.userinfo;
	
	if (userinfo == null) {
		if (bAjax) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
		} else {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
		}
		return;
	}
	String flagType = WebUtil.getParameter(request, bAjax, "flagType");
	
	String domain = WebUtil.getParameter(request, bAjax, "domain");
	if (domain.equals(""))domain = null;
	
	String foldertype = WebUtil.getParameter(request, bAjax, "foldertype");
	if (foldertype.equals("")) foldertype = "personal";
	
	// addressid can match an existing contact, which the first array entry then updates.
	String addressid = WebUtil.getParameter(request, bAjax, "addressid");
	
	String folderid = WebUtil.getParameter(request, bAjax, "folderid");
	if (folderid.equals("")) folderid = "/";
	
    String orgfolderid = WebUtil.getParameter(request,bAjax,"orgFolderId");
    boolean isMoveToOtherFolder = false;
    if(orgfolderid != null && !orgfolderid.equals("") && !orgfolderid.equals(folderid)){
        isMoveToOtherFolder = true;
    }
    
    //变量dataType: 判断是否是基于数据库的通讯录。
	String dataType = AddressList.dataType;  
	
	AddressList addrlist = null;
	UserAddrBook uab = userinfo.getAddrBook();
	if(foldertype.equals("public")) {
		addrlist = UserAddrBook.getPublicAddresslist();
	}else if(foldertype.equals("domain"))
    {
        addrlist = uab.m_DomainAddress;
        if(addrlist == null)
        {
            addrlist = new AddressList();
            addrlist.init(userinfo.domain,null,"domain");
            uab.m_DomainAddress = addrlist;
        }
    }
    else
    {
    	addrlist = uab.m_PersonalAddress;
        if(addrlist == null)
        {
            addrlist = new AddressList();
            addrlist.init(userinfo.domain,userinfo.getUid(),"personal");
            uab.m_PersonalAddress = addrlist;
        }
    }
	
	Address addr = null;
	boolean bAddNew = false;
	boolean hasSameNameAddress = false;
	// The lookup by id and then sid affects only the first entry. After each stored entry addr is
	// reset, and later entries look it up by sid only.
	addr = addrlist.findAddress_id(addressid);
    if(addr == null) addr = addrlist.findAddress_sid(addressid);
	
    String strRetUrl = null;
    // The folder type is written onto addr only when a contact was found. New contacts created in
    // the loop do not get one here.
    if(foldertype.equals("public"))
    {
        if(addr != null) addr.m_foldertype = "public";
        strRetUrl = "addressbook/addrlist.jsp?curfoldertype=public&foldertype=public&folderid=" + folderid;
    }
    else if(foldertype.equals("domain"))
    {
        if(addr != null) addr.m_foldertype = "domain";
        String path = "addressbook/";
        if(!ms.style_path.equals("")) path = ms.style_path;

        strRetUrl = path + "addrlist.jsp?curfoldertype=domain&foldertype=domain&folderid=" + folderid;
    }
    else
    {
        strRetUrl = "addressbook/addrlist.jsp?curfoldertype=personal&foldertype=personal&folderid=" + folderid;
    }
    
    //获取addresslist JSON串并解析
    String addresslist = WebUtil.getParameter(request, bAjax, "addresslist");
    
    try 
    {
        // Malformed JSON throws straight into the outer catch, which reports info.addrfail before
        // any entry is stored.
        JSONArray ja = new JSONArray(addresslist);
        
        for(int i = 0; i < ja.length(); i++) 
        {
        	JSONObject jso = ja.getJSONObject(i);
        	
        	String name = jso.getString("name");
        	
        	if(addr == null ) addr = addrlist.findAddress_sid(addressid);
        	
        	// Name clashes are checked per entry in the target folder, by the same rules as edit.
        	Address	sameNameAddress = addrlist.findAddress_idname(name,folderid);
        	
        	if(addr == null)
            {
                bAddNew = true;
                addr = new Address();
                addr.m_id = AddressList.createId();
                if(sameNameAddress != null){
                	hasSameNameAddress = true;	
                }
            }
            else
            {
                bAddNew = false;
                // When editing, a same-named contact is a clash only if it is a different contact.
                // A move to another folder gets a new id and leaves its old parent.
                if(sameNameAddress != null && !addr.getFullId().equals(sameNameAddress.getFullId())){
                	hasSameNameAddress = true;	
                }else if(isMoveToOtherFolder){
                    bAddNew = true;
                    addr.m_id = AddressList.createId();
                    addr.m_parentFolder.alAddress.remove(addr);
                }
            }
            // A clash stops the loop and reports info.addrexist, but entries stored in earlier
            // iterations stay saved.
            if(hasSameNameAddress){
            	if(bAjax){
        			AjaxUtil.ajaxFail(request,response,"info.addrexist",null);
        		}else {
        			XInfo.gotoInfo(ms,request,response,"info.addrexist",null,0);
        		}
            	return;
            }
            
        	// A missing "email" or "mobile" key throws JSONException, which the outer catch
        	// reports as info.addrfail. Earlier entries stay stored.
        	String email = jso.getString("email");
        	String mobile = jso.getString("mobile");
        	
        	addr.Name = name;
            addr.EmailAddress = email;
            addr.Mobile = mobile;
            
            // Errors while storing one entry are only printed, and the loop continues with the
            // next.
            try
            {
                // In database mode the contact keeps only the last folder segment, for example "b"
                // for "/a/b".
                if(dataType != null && !"".equals(dataType) && "database".equals(dataType)){
                	String addressfolderid = folderid;
                	if(addressfolderid.length() > 1){
                		addressfolderid = addressfolderid.substring(addressfolderid.lastIndexOf("/") + 1);
                	}
                	addr.addressfolderid = addressfolderid;
                }
                
            	//构建联系人索引实体对象
                AddressBookBean abb = new AddressBookBean();
                abb.type = AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK;
                // The index row is keyed by the contact id and uses the user's sort number and
                // first department name, as in addFromMailAddress.
                abb.setUserAccount(addr.m_id);
                abb.setAccount(userinfo.getUseraccount_str());
                abb.setName(addr.Name);
                abb.setAddress(addr.EmailAddress);
                abb.setSortno(userinfo.profile.iSortno);
                abb.setOrgname(userinfo.account.m_UserDepartments.getFirstDepartmentName());
                
                AddressBookSearchDB.update(abb);
                
            	// Every entry is passed to addAddress_id, whether it is new or an existing
            	// contact.
            	addrlist.addAddress_id(addr,folderid);

            	//添加到数据库
            	if (dataType != null && !"".equals(dataType) && dataType.equals("database")) 
            	{
            		if(flagType != null && "update".equals(flagType.trim())){
            			AddressFolderManagerImpl.getInstance().updateAddress(addr);
            		}else{
            			AddressFolderManagerImpl.getInstance().addAddress(addr);	
            		}
            	} 
            	else
            	{
            		addrlist.save();
            	}
            	
            	// Clearing addr makes the next entry start its lookup again instead of reusing
            	// this contact.
            	addr = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        if(bAjax){
			AjaxUtil.ajaxSuccess(request,response,"info.addrsus",strRetUrl);
		}else {
			XInfo.gotoInfo(ms,request,response,"info.addrsus",strRetUrl,0);
		}
    }
    catch(Exception e)
    {
        // Reached when the array itself cannot be parsed or an entry lacks a required key.
        e.printStackTrace();
        if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.addrfail",strRetUrl);
		}else {
			XInfo.gotoInfo(ms,request,response,"info.addrfail",strRetUrl,0);
		}
    }
}

/**
 * 将系统用户加入到通讯录文件夹
 * @param request
 * @param response
 * @throws ServletException
 * @throws IOException
 */
public static void addSysUsers(HttpServletRequest request, HttpServletResponse response)
throws ServletException,IOException {
	// Adds system users to a folder of the chosen book, saving the list only when at least one
	// addition succeeded.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null){
		AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		return;
	}else{
		UserInfo userinfo = ms.userinfo;
		if(userinfo == null) {
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
			return;
		}else{
			String folderid = request.getParameter("folderid");
		    folderid = Util.formatRequest(folderid,MailMain.s_os,SysConts.New_InCharSet);
		    if(folderid.equals("")) folderid = "/";
		    String foldertype = request.getParameter("foldertype");
		    foldertype = Util.formatRequest(foldertype,MailMain.s_os,SysConts.New_InCharSet);
		    
		    UserAddrBook uab = userinfo.getAddrBook();
		    AddressList al = null;
		    // Only "personal", "public" and "domain" select a list. Any other foldertype leaves al
		    // null, and the folder lookup throws.
		    if(foldertype.equals("personal"))
	    	{
		    	al = uab.m_PersonalAddress;
	    	}else if(foldertype.equals("public")){
	    		al = UserAddrBook.getPublicAddresslist();
	    	}else if(foldertype.equals("domain")){
	    		al = uab.m_DomainAddress;
	    	}
		    // The folder id defaults to the root "/" above, so an empty parameter adds users at
		    // the top level.
		    AddressFolder af = al.findAddressFolder_id(folderid);
	    	
		    // "users" is multi-valued, with one system user per value. A request without it skips
		    // straight to the success reply.
		    String[] strUsers = request.getParameterValues("users");
		    if(strUsers != null){
		    	int success = 0;
		    	for(int i=0; i < strUsers.length; i++)
		        {
		    		String user = strUsers[i];
		    		// A result of 0 from addUsers counts as a success.
		    		int ret = af.addUsers(user);
		    		if(ret == 0) success ++;
		        }
		    	// Saves only when something was added. There is no database-mode branch.
		    	if(success > 0) al.save();
		    }
	    	AjaxUtil.ajaxSuccess(request, response, "info.saveaddrfoldersus", null);
		}
	}
}



//-------------------门户个人通讯录导入---------------------------------------
public static void getPotalAddress(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException {
	// Imports contacts from the portal service configured in ServerConf. Each returned item is
	// filed under a folder named by its group, and the folder is created at the root when missing.
	MailSession ms = WebUtil.getms(request,response);
	if(ms == null) {
		if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
		return;
	}
	UserInfo userinfo = ms.userinfo;
    if(userinfo == null) {
    	if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.nologin",null);
		}else {
			XInfo.gotoInfo(null,request,response,"info.nologin",null,0);
		}
        return;
    }

    // The import is logged before contacting the portal, whatever the outcome.
    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
        MailMain.s_log.log(ms.session_id, 2,
        		1308301611,
        		ms.userinfo.getUseraccount_str()+" 导入门户联系人");
    else
        MailMain.s_log.log(ms.session_id, 2,
        		1308301611,
        		ms.userinfo.getUseraccount_str()+"Importing contacts portal ");

    // The portal URL and service credentials come from server configuration, not from the request.
    String portalUrl = ServerConf.WM_PORTAL_URL;
    String porPwd = ServerConf.WM_PORTAL_PWD;
    String porUser = ServerConf.WM_PORTAL_USERNAME;
    HttpClient httpClient;
    PostMethod postMethod;
    String resData = "";
    int statusCode = -1;
    int iRet = -1;
    // A fresh client with its own connection manager is built for this single call and released in
    // the finally block.
    httpClient = new HttpClient(new HttpClientParams(),new SimpleHttpConnectionManager(true));
    postMethod = new PostMethod(portalUrl);
 	try {
 	    // The request body is JSON with the service username and password and the current user's
 	    // account, so the portal can return that user's contacts.
 	    JSONObject data = new JSONObject();
 		data.put("username", porUser);
 		data.put("password", porPwd);
 		data.put("currentUser", userinfo.getUseraccount_str());

 		// The body is sent with a JSON content type. Only status 200 is processed; any other
 		// status sets iRet 1.
 		postMethod.setRequestHeader("content-Type","application/json;charset=UTF-8");
 		StringRequestEntity requestData = new StringRequestEntity(data.toString());
		postMethod.setRequestEntity(requestData);

		statusCode = httpClient.executeMethod(postMethod);
	 	if(statusCode == 200){
			resData = postMethod.getResponseBodyAsString();
	 		
 			// The reply must have an "items" array. Each item must carry all seven string keys
 			// read below, or parsing throws and the import ends with iRet 2.
 			JSONObject result = new JSONObject(resData);
 			JSONArray	items = result.getJSONArray("items");
 			JSONObject	item = null;
	 		for(int i = 0; i < items.length(); i++) {
 	 			item = items.getJSONObject(i);
 	 			String name = item.getString("name");
 	 			String email = item.getString("email");
 	 			String telphone =item.getString("telephone");
 	 			String mobile = item.getString("mobile");
 	 			String department = item.getString("department");
 	 			String job = item.getString("job");
 	 			String group = item.getString("group");

 				// flagType is fixed to "save", so in database mode imported contacts always go
 				// through addAddress.
 				String flagType = "save";
				String folderid = "/";
				// foldertype is read from the request for every item. It is the same each time,
				// with an empty value meaning personal.
				String foldertype = WebUtil.getParameter(request, bAjax, "foldertype");
				if (foldertype.equals("")) foldertype = "personal";
				
				String[] emailArr = email.split("[,;]");
			    // Items without a usable name are skipped without a message.
			    if(name.equals("")) name = MailCoder.getAddressName(email);
			    if(name.equals("")) continue;
			    
			    //变量dataType: 判断是否是基于数据库的通讯录。
				String dataType = AddressList.dataType;  
				
				AddressList addrlist = null;
				UserAddrBook uab = userinfo.getAddrBook();
				if(foldertype.equals("public")) {
					addrlist = UserAddrBook.getPublicAddresslist();
				}else if(foldertype.equals("domain"))
			    {
			        addrlist = uab.m_DomainAddress;
			        if(addrlist == null)
			        {
			            addrlist = new AddressList();
			            addrlist.init(userinfo.domain,null,"domain");
			            uab.m_DomainAddress = addrlist;
			        }
			    }
			    else
			    {
			    	addrlist = uab.m_PersonalAddress;
			        if(addrlist == null)
			        {
			            addrlist = new AddressList();
			            addrlist.init(userinfo.domain,userinfo.getUid(),"personal");
			            uab.m_PersonalAddress = addrlist;
			        }
			    }
			    
			    Address addr = null;
			    boolean bAddNew = false;
			    boolean hasSameNameAddress = false;
			    String selfoldername_s = "";
			    //按分组名查找文件夹，不存在时在根目录下创建
			    AddressFolder addrfolder = addrlist.findAddressFolder(group);
			    String addressid = "";
			    if(addrfolder != null){
			    	folderid = addrfolder.m_id;
			    	Address tmpaddr = addrfolder.findAddress_email(email);
			    	if(tmpaddr != null) addressid = tmpaddr.m_id;
			    }else{
			    	// Otherwise a child named after the group is created under the root "/",
			    	// following the same rules as addAddressFolder.
			    	AddressFolder fparentFolder = addrlist.findAddressFolder_id(folderid);
			    	AddressFolder childFolder = fparentFolder.findCurAddressFolder(group);
			    	boolean isExist = true;
			    	boolean isExistId = false;
			    	// If the root already has a child with that name, no folder is created, and
			    	// folderid stays "/".
			    	if(childFolder == null){
			    		childFolder = new AddressFolder();
			    		childFolder.m_id = AddressFolder.createId();
			    		childFolder.m_FolderName = group;
			    		folderid = childFolder.m_id;
			    		childFolder.m_parentFolder = fparentFolder;
			    		childFolder.username = ms.userinfo.getUid();
			    		childFolder.domain = ms.userinfo.domain;
			    		childFolder.m_foldertype = foldertype;
			    		childFolder.isLeaf = "Y";
			    		childFolder.pid = fparentFolder.m_id;
			    		// In database mode a blank parent id is stored as "/". Before the insert,
			    		// the tree is checked for an existing folder with the generated id.
			    		if(dataType != null && !"".equals(dataType) && dataType.equals("database")) {
			    			if(childFolder.pid == null || "".equals(childFolder.pid.trim())){
			    				childFolder.pid = "/";
			    			}
			    			isExistId = addrlist.findSubAddressFolder_byId(addrlist.alAddressFolder, childFolder.m_id);
			    		}
			    		fparentFolder.alAddressFolder.add(childFolder);
			    		if(dataType != null && !"".equals(dataType) && dataType.equals("database")) {
			    			if(!isExistId){
			    				AddressFolderManagerImpl.getInstance().addAddressFolderTreeNode(childFolder);
			    			}
			    		}else{
			    			addrlist.save();
			    		}
			    		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			    			MailMain.s_log.log(ms.session_id, 2, 1308301612,
			    					ms.userinfo.getUseraccount_str()+" 创建通讯录分组 : "+group);
			    		else
			    			MailMain.s_log.log(ms.session_id, 2, 1308301612,
			    					ms.userinfo.getUseraccount_str()+"create address folder : "+group);
			    	}
			    }
			    // selfoldername_s starts empty, so it always becomes "/" here.
			    selfoldername_s = "".equals(selfoldername_s)? "/": selfoldername_s;
			    
			    //查找通讯录
			    addr = addrlist.findAddress_id(addressid);
			    if(addr == null) addr = addrlist.findAddress_sid(addressid);
			    //查找同名联系人
			    Address sameNameAddress = addrlist.findAddress_idname(name,folderid);
			    if(sameNameAddress != null){
			    	hasSameNameAddress = true;
			    }
			    
			    if(addr == null)
			    {
			        bAddNew = true;
			        addr = new Address();
			        addr.m_id = AddressList.createId();
			    }
			    // The skip happens after a new Address may have been built but before it is
			    // indexed or stored.
			    if(hasSameNameAddress) continue;
			    
			    //组装联系人实体对象
			    addr.Name = name;
			    addr.EmailAddress = email;    
			    addr.First_name = "";
			    addr.Jid = "";
			    addr.Last_name = "";
			    addr.Organization = "";
			    addr.Department = department;
			    addr.Address =  "";
			    addr.City =  "";
			    addr.Postalcode = "";
			    addr.Telephone = telphone;
			    addr.Mobile = mobile;
			    addr.State_province = "";
			    addr.Country = "";
			    addr.Employment = job;
			    
			    
			    // In database mode only the last folder segment is stored, as in edit.
			    if(dataType != null && !"".equals(dataType) && "database".equals(dataType)){
			    	String addressfolderid = folderid;
			    	if(addressfolderid.length() > 1){
			    		addressfolderid = addressfolderid.substring(addressfolderid.lastIndexOf("/") + 1);
			    	}
			    	addr.addressfolderid = addressfolderid;
			    }
			    
			    //更新联系人索引
			    String orgName = ms.resource.getString("addressbook."+foldertype+"address")+selfoldername_s;
			    // Each comma- or semicolon-separated piece of the item's email is indexed
			    // separately, keyed by its cleaned address, as in edit.
			    for(int j =0;j<emailArr.length;j++){
			    	AddressBookBean abb = null;
			            abb = new AddressBookBean();
			            abb.type = AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK;
			            abb.setUserAccount(Util.getCleanAddress(emailArr[j]));
			            abb.setAccount(userinfo.getUseraccount_str());
			            abb.setName(addr.Name);
			            abb.setAddress(emailArr[j]);
			            abb.setSortno(0);
			            abb.setOrgname(orgName);
			            AddressBookSearchDB.update(abb);
			    }
			    
			        // Only new contacts are inserted into the list. A reused contact was changed
			        // in place above.
			        if(bAddNew)
			        {
			        	addrlist.addAddress_id(addr,folderid);
			        	
			        }
			        // Contacts are persisted one at a time inside the loop. An exception on a
			        // later item leaves earlier ones stored.
			        if (dataType != null && !"".equals(dataType) && dataType.equals("database")) {
			        	
						if(flagType != null && "update".equals(flagType.trim())){
							//更新联系人
							AddressFolderManagerImpl.getInstance().updateAddress(addr);
						}else{
							//增加联系人
							AddressFolderManagerImpl.getInstance().addAddress(addr);	
						}
					} else {
						addrlist.save();
					}
 	 		}
	 		// iRet 0 is set only after every item has been processed.
	 		iRet = 0;
	 	}else{
	 		iRet = 1;//连接失败
	 	}
	    
	} catch(HttpException he){  
    	// An HTTP protocol failure sets iRet 3, and the reply after the finally block reports
    	// info.addrfail.
    	he.printStackTrace();  
    	iRet = 3;
	} catch (Exception e) {
 		// Any other exception sets iRet 2 and sends info.addrfail from inside the catch.
 		e.printStackTrace();  
 		iRet = 2;//格式解析出错
	 	if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.addrfail",null);
		}else {
			XInfo.gotoInfo(ms,request,response,"info.addrfail",null,0);
		}
 	}finally{
 		// The connection is released and idle connections are closed with a zero timeout, so
 		// nothing stays open after the request.
 		postMethod.releaseConnection(); 
 		//释放连接,清空管理器中的连接信息   
 		httpClient.getHttpConnectionManager().closeIdleConnections(0L);  
 	}
 	// Only iRet 0 counts as success; codes 1, 2 and 3 all report info.addrfail.
 	if(iRet == 0){
		if(bAjax){
			AjaxUtil.ajaxSuccess(request,response,"info.addrsus",null);
		}else {
			XInfo.gotoInfo(ms,request,response,"info.addrsus",null,0);
		}
	}else{
		if(bAjax){
			AjaxUtil.ajaxFail(request,response,"info.addrfail",null);
		}else {
			XInfo.gotoInfo(ms,request,response,"info.addrfail",null,0);
		}
	}
}
}
