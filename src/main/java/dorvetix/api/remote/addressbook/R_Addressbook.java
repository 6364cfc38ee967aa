/*
 * Builds XML request documents for personal and public address book operations, sends each through
 * Env.executeRequest under the class name R_Addressbook and an action string, and turns the reply
 * into an int status or an AddressList. Each public operation takes the same path: a private
 * encode helper escapes its scalar inputs with xmlValue and assembles a request, class, action and
 * property document; Env sends it and fills a ByteBuffer; the bytes are decoded as UTF-8; and
 * Env.parseGeneralResponse yields a result word that is mapped to a code. The two fetch methods
 * instead parse the reply with ConfParam and load an AddressList from its addresslist subtree. The
 * static address_type, domain and username fields are shared by all callers, and
 * addFolder_sidlist_ref and addFolderList_sid_ref read them, so they must be set before those two
 * calls.
 */
package dorvetix.api.remote.addressbook;

import java.io.File;
import java.util.ArrayList;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.api.remote.Env;
import dorvetix.util.ByteBuffer;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Util;

/**
 * 地址维护类
 */

public class R_Addressbook {
  
  //调用方法
  public static String m_classname="R_Addressbook";
  /**
   * Action names for the personal address book. The string value, not the field name, is written
   * into the action element and passed to executeRequest, so the server must match these exact
   * texts. Each operation pairs one of these constants with one encode helper.
   */
  public static String ACTION_GetAddressFolder="GetAddressFolder";
  public static String ACTION_DeleteAddress="DeleteAddress";
  public static String ACTION_DeleteFolder="DeleteFolder";
  /**
   * The _ref, _ref_sid, plain, _sid and _ssid folder deletions all share encodeDeleteFolder_ref,
   * so these action texts are the only thing that tells the server which of the id slots to read.
   */
  public static String ACTION_DeleteFolder_ref="DeleteFolder_ref";
  public static String ACTION_DeleteFolder_ref_sid="DeleteFolder_ref_sid";
  public static String ACTION_AddAddress="AddAddress";
  public static String ACTION_AddAddressList="AddAddressList";
  public static String ACTION_AddFolder="AddFolder";
  public static String ACTION_UpdateAddress="UpdateAddress";
  public static String ACTION_UpdateFolder="UpdateFolder";
  public static String ACTION_UpdateAddress_sid="UpdateAddress_sid";
  public static String ACTION_UpdateFolder_sid="UpdateFolder_sid";
  public static String ACTION_AddFolder_sid="AddFolder_sid";
  /**
   * This value keeps the ACTION_ prefix inside the string, as do the next two and the two replace
   * actions. The text is sent verbatim, so renaming the field changes nothing on the wire, but
   * editing the text does.
   */
  public static String ACTION_AddFolder_sid_ref="ACTION_AddFolder_sid_ref";
  public static String ACTION_AddFolder_sidlist_ref="ACTION_AddFolder_sidlist_ref";
  public static String ACTION_AddFolderList_sid_ref="ACTION_AddFolderList_sid_ref";
  public static String ACTION_DeleteFolder_sid="DeleteFolder_sid";
  public static String ACTION_DeleteFolder_ssid="DeleteFolder_ssid";
  public static String ACTION_AddAddress_sid="AddAddress_sid";
  public static String ACTION_AddAddressList_sid="AddAddressList_sid";
  public static String ACTION_AddAddressList_sidlist="AddAddressList_sidlist";
  public static String ACTION_DeleteAddress_sid="DeleteAddress_sid";
  /**
   * The request for this action carries both a foldersid element and an addressid element, built
   * by encodeAddress_foldersid_sid.
   */
  public static String ACTION_DeleteAddress_foldersid_sid="DeleteAddress_foldersid_sid";//foldersid,addresssid
  
  /**
   * This action is sent with a file body through executeRequest_File; no XML request is built for
   * it in this class.
   */
  public static String ACTION_ReplaceAddress="ACTION_ReplaceAddress";
  //公用地址本
  public static String ACTION_GetPublicAddressFolder="GetPublicAddressFolder";
  /**
   * Action names for the shared public address book. The public encoders put no address_type,
   * domain or username element into the body; the action alone selects the public book.
   */
  public static String ACTION_DeletePublicAddress="DeletePublicAddress";
  public static String ACTION_DeletePublicFolder="DeletePublicFolder";
  public static String ACTION_DeletePublicFolder_ref="DeletePublicFolder_ref";
  public static String ACTION_DeletePublicFolder_ref_sid="DeletePublicFolder_ref_sid";
  public static String ACTION_AddPublicAddress="AddPublicAddress";
  public static String ACTION_AddPublicAddressList="AddPublicAddressList";
  public static String ACTION_AddPublicFolder="AddPublicFolder";
  public static String ACTION_UpdatePublicAddress="UpdatePublicAddress";
  public static String ACTION_UpdatePublicFolder="UpdatePublicFolder";
  public static String ACTION_UpdatePublicAddress_sid="UpdatePublicAddress_sid";
  public static String ACTION_UpdatePublicFolder_sid="UpdatePublicFolder_sid";
  public static String ACTION_AddPublicFolder_sid="AddPublicFolder_sid";
  /**
   * Like its personal counterpart, this value and the next two keep the ACTION_ prefix in the text
   * sent to the server.
   */
  public static String ACTION_AddPublicFolder_sid_ref="ACTION_AddPublicFolder_sid_ref";
  public static String ACTION_AddPublicFolder_sidlist_ref="ACTION_AddPublicFolder_sidlist_ref";
  public static String ACTION_AddPublicFolderList_sid_ref="ACTION_AddPublicFolderList_sid_ref";
  public static String ACTION_DeletePublicFolder_sid="DeletePublicFolder_sid";
  public static String ACTION_DeletePublicFolder_ssid="DeletePublicFolder_ssid";
  public static String ACTION_AddPublicAddress_sid="AddPublicAddress_sid";
  public static String ACTION_AddPublicAddressList_sid="AddPublicAddressList_sid";
  public static String ACTION_AddPublicAddressList_sidlist="AddPublicAddressList_sidlist";
  public static String ACTION_DeletePublicAddress_sid="DeletePublicAddress_sid";
  public static String ACTION_DeletePublicAddress_foldersid_sid="DeletePublicAddress_foldersid_sid";//foldersid,addresssid
  /**
   * Sent by replacePublicAddress through executeRequest_File together with a file.
   */
  public static String ACTION_ReplacePublicAddress="ACTION_ReplacePublicAddress";
  
  //对象变量
  public static String address_type="";
  public static String action="";
  /**
   * domain, username and address_type (declared just above) are static, mutable and shared by
   * every caller of this class, and each starts as an empty string. addFolder_sidlist_ref and
   * addFolderList_sid_ref copy them into their requests instead of taking parameters; the methods
   * that do take address_type, domain or username parameters shadow these fields and leave them
   * untouched.
   */
  public static String domain="";
  public static String username="";
  
  //
  //////////////////////////////////////func/////////////////////////////////////// 
  //
    public static AddressList getAddressFolder(Env env,String address_type,String domain,String username)
    {
		// Fetches one user's folder tree. It returns null when the transport call fails, when
		// ConfParam cannot parse the reply, or when response.result is fail; any other result word
		// builds an AddressList from the addresslist subtree. strRet is reused first for the
		// result word and then for the subtree text.
		String strRet = "";
		String strXml = encodeGetAddressFolder(ACTION_GetAddressFolder, address_type, domain, username);
		// encodeGetAddressFolder always returns a built string, so null here could only come from
		// a changed helper; the fetch methods report it as null like every other failure.
		if(strXml == null) return null;
		
		AddressList alRet = null;
		
		ByteBuffer bbReturn = new ByteBuffer();
		// executeRequest receives the XML plus the class and action names and writes the reply
		// bytes into bbReturn; any nonzero return means no reply is used, and the caller gets
		// null.
		int iRet = env.executeRequest(strXml,m_classname,ACTION_GetAddressFolder,bbReturn);
		if(iRet != 0) return null;
		
		String strReturn=null;
		try{
		    // The reply is decoded as UTF-8. An exception here is swallowed and leaves strReturn
		    // null, which is then handed on to OpenString.
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		ConfParam tempCF=new ConfParam();
		// A return of 1 from OpenString is taken as a parse failure; any other value lets parsing
		// continue.
		if(tempCF.OpenString(strReturn)==1) return null;
		
		// The result word is compared with equals, so this check is case-sensitive: FAIL would not
		// match and would go on to build a list, unlike the lowercased checks in the int-returning
		// methods.
		strRet = tempCF.GetParamString_null("response.result");
		if(strRet.equals("fail"))
			return null;		
		
		alRet = new AddressList();
		// The property.addresslist parameter is located in the parsed reply and its getSubXml
		// text, not the Param itself, is what the list is built from.
		Param p = tempCF.GetParam("response.property.addresslist");
		strRet = p.getSubXml();
		// The search-index flag is set on the new list before initfromString runs; setting it
		// after the call would be too late for anything the load does with it.
		alRet.m_bUpdateAddressBookSearchDB = false;
		// The first two arguments are null, and the caller's address_type is passed as the list
		// type; getPublicAddressFolder passes the fixed type public in the same slot.
		alRet.initfromString(null,null,strRet,address_type);
		return alRet;
    }
    
    /**
     * Deletes one address by id. Codes: 0 for ok, 1 when no request string was built, 2 when the
     * transport call fails, 3 for notexist, 4 for fail. Any other reply word also reaches the
     * final return 0, so 0 means ok or an unrecognised answer.
     */
    public static int deleteAddress(Env env,String address_type,String domain,String username,String addressId)
    {
		String strXml = encodeCommonAddress(ACTION_DeleteAddress, address_type, domain, username, addressId);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeleteAddress,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		// The word is lowercased before each comparison. Example: a reply of NotExist becomes
		// notexist and returns 3; a reply of busy matches none of the three checks and returns 0
		// like ok.
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0;
    }
    
    /**
     * Builds exactly the same body as deleteAddress through encodeCommonAddress; the sid travels
     * in the addressid element and only the action marks it as a sid.
     */
    public static int deleteAddress_sid(Env env,String address_type,String domain,String username,String addressSid)
    {
		String strXml = encodeCommonAddress(ACTION_DeleteAddress_sid, address_type, domain, username, addressSid);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeleteAddress_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;
    }
    
    /**
     * Sends foldersid and addressid together under the foldersid_sid action, with the three owner
     * fields; the result codes are the same as deleteAddress.
     */
    public static int deleteAddress_foldersid_sid(Env env,String address_type,String domain,String username,String foldersid,String addressSid)
    {
		String strXml = encodeAddress_foldersid_sid(ACTION_DeleteAddress_foldersid_sid, address_type, domain, username,foldersid,addressSid);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeleteAddress_foldersid_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;
    }
    
    /**
     * Passes the parent folder id and the folder id to the shared folder-deletion encoder, with an
     * empty string in the parentsid slot.
     */
    public static int deleteFolder_ref(Env env,String address_type,String domain,String username,String parentFolderId,String folderId)
    {
		String strXml = encodeDeleteFolder_ref(ACTION_DeleteFolder_ref, address_type, domain, username,parentFolderId,folderId,"");
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeleteFolder_ref,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
    }
    
    /**
     * Uses the same slots as deleteFolder_ref: the parent sid goes into the parentfolderid
     * element, not parentsid, and only the action tells the server the values are sids.
     */
    public static int deleteFolder_ref_sid(Env env,String address_type,String domain,String username,String parentSid,String folderId)
    {
		String strXml = encodeDeleteFolder_ref(ACTION_DeleteFolder_ref_sid, address_type, domain, username,parentSid,folderId,"");
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeleteFolder_ref_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
    }
    
    /**
     * Both parent slots are empty strings, so only the folderid element carries a value.
     */
    public static int deleteFolder(Env env,String address_type,String domain,String username,String folderId)
    {
		String strXml = encodeDeleteFolder_ref(ACTION_DeleteFolder, address_type, domain, username,"",folderId,"");
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeleteFolder,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0;
    }
    
    /**
     * Same body as deleteFolder apart from the action, so the folderId argument here is marked as
     * a sid only by ACTION_DeleteFolder_sid.
     */
    public static int deleteFolder_sid(Env env,String address_type,String domain,String username,String folderId)
    {
		String strXml = encodeDeleteFolder_ref(ACTION_DeleteFolder_sid, address_type, domain, username,"",folderId,"");
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeleteFolder_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0;
    }
    
    /**
     * The argument order is changed on the way to the encoder: parentfolderid gets an empty
     * string, sid fills folderid, and parentsid fills the last slot, the parentsid element, unlike
     * deleteFolder_ref_sid.
     */
    public static int deleteFolder_ssid(Env env,String address_type,String domain,String username,String parentsid,String sid)
    {
		String strXml = encodeDeleteFolder_ref(ACTION_DeleteFolder_ssid, address_type, domain, username,"",sid,parentsid);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeleteFolder_ssid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
    }
    
    /**
     * Adds several addresses to one folder in a single request. bPassexist is sent as a literal
     * true or false passexist element. For every add method, code 3 means the server answered
     * exist, the reverse of the notexist case in the delete and update methods.
     */
    public static int addAddressList(Env env,String address_type,String domain,String username,String folderId,ArrayList alAddr,boolean bPassexist)
    {
		String strXml = encodeAddAddressList(ACTION_AddAddressList, address_type, domain, username,folderId,alAddr,bPassexist);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddAddressList,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		// exist maps to 3 here; a notexist reply is not checked and would fall through to 0.
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0; 
    }
    
    /**
     * Same body as addAddressList from the same encoder; the sid rides in the folderid element and
     * only the action differs.
     */
    public static int addAddressList_sid(Env env,String address_type,String domain,String username,String sid,ArrayList alAddr,boolean bPassexist)
    {
		String strXml = encodeAddAddressList(ACTION_AddAddressList_sid, address_type, domain, username,sid,alAddr,bPassexist);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddAddressList_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0; 
    }
    
    /**
     * Lets one call target several folders: encodeAddAddressList_sidlist writes one folderid
     * element per entry of alSid, or one empty folderid when alSid is null.
     */
    public static int addAddressList_sidlist(Env env,String address_type,String domain,String username,ArrayList alSid,ArrayList alAddr,boolean bPassexist)
    {
		String strXml = encodeAddAddressList_sidlist(ACTION_AddAddressList_sidlist, address_type, domain, username,alSid,alAddr,bPassexist);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddAddressList_sidlist,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0; 
    }
    
    /**
     * Takes no address_type, domain or username arguments; encodeAddress reads them from the
     * Address itself, so addr must not be null.
     */
    public static int addAddress(Env env,String folderId,Address addr)
    {
		String strXml = encodeAddress(ACTION_AddAddress, folderId, addr);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddAddress,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;   	
    }
    
    /**
     * Same as addAddress with the sid in the folderid element and ACTION_AddAddress_sid as the
     * action.
     */
    public static int addAddress_sid(Env env,String sid,Address addr)
    {
		String strXml = encodeAddress(ACTION_AddAddress_sid, sid, addr);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddAddress_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;   	
    }
    
    /**
     * The owner and type come from the folder's own fields through encodeFolder, so folder must
     * not be null; folderId fills the folderid element.
     */
    public static int addFolder(Env env,String folderId,AddressFolder folder)
    {
		String strXml = encodeFolder(ACTION_AddFolder, folderId, folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddFolder,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;    	
    }
    
    /**
     * parentSid fills the same folderid element that addFolder uses; only the action differs.
     */
    public static int addFolder_sid(Env env,String parentSid,AddressFolder folder)
    {
		String strXml = encodeFolder(ACTION_AddFolder_sid, parentSid, folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddFolder_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;      	
    }
    
    /**
     * Reads the static address_type, domain and username fields rather than parameters, so a
     * caller must set them first; otherwise the request carries whatever the last caller left
     * there, initially empty strings.
     */
    public static int addFolder_sidlist_ref(Env env,ArrayList alParentSid,AddressFolder folder)
    {
		String strXml = encodeFolder_sidlist_ref(ACTION_AddFolder_sidlist_ref, address_type, domain,username,alParentSid, folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddFolder_sidlist_ref,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;    	
    }
    
    /**
     * Uses the generic encodeFolder, so unlike addFolder_sidlist_ref it takes owner and type from
     * the folder object and does not read the static fields.
     */
    public static int addFolder_sid_ref(Env env,String parentSid,AddressFolder folder)
    {
		String strXml = encodeFolder(ACTION_AddFolder_sid_ref, parentSid, folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddFolder_sid_ref,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;    	
    }
    
    /**
     * Adds many folders under one parent sid. Like addFolder_sidlist_ref it takes address_type,
     * domain and username from the static fields, and alFolder must not be null because its size
     * is read without a check.
     */
    public static int addFolderList_sid_ref(Env env,String parentSid,ArrayList alFolder)
    {
		String strXml = encodeFolderList_sid_ref(ACTION_AddFolderList_sid_ref, address_type, domain,username,parentSid, alFolder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddFolderList_sid_ref,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;    	
    }
    
    /**
     * Sends the address id plus the full Address XML. encodeUpdateAddress reads addr's owner
     * fields before its null check, so addr is required; notexist maps to 3.
     */
    public static int updateAddress(Env env,String addressId,Address addr)
    {
		String strXml = encodeUpdateAddress(ACTION_UpdateAddress, addressId, addr);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_UpdateAddress,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;   
    }
    
    /**
     * Same body as updateAddress with the id read as a sid because of the action; result codes are
     * unchanged.
     */
    public static int updateAddress_sid(Env env,String addressId,Address addr)
    {
		String strXml = encodeUpdateAddress(ACTION_UpdateAddress_sid, addressId, addr);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_UpdateAddress_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;   
    }
    
    /**
     * Reuses encodeFolder, the same encoder as addFolder, so an update body has the same shape as
     * an add body and differs only in action; here 3 means notexist.
     */
    public static int updateFolder(Env env,String folderId,AddressFolder folder)
    {
		String strXml = encodeFolder(ACTION_UpdateFolder, folderId, folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_UpdateFolder,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;    
    }
    
    /**
     * The folder sid fills the folderid element; apart from the action the body matches
     * updateFolder.
     */
    public static int updateFolder_sid(Env env,String folderSId,AddressFolder folder)
    {
		String strXml = encodeFolder(ACTION_UpdateFolder_sid, folderSId, folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_UpdateFolder_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;    
    }
    
    /**
     * Uploads the given file through executeRequest_File instead of building XML, so code 1 cannot
     * occur here; the possible results are 0, 2, 3 or 4.
     */
    public static int replaceAddress(Env env,File file)
    {		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest_File(file, m_classname,ACTION_ReplaceAddress,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;       	
    }
    /**
     * Escapes one value for element text: null stays null, anything else goes through toString and
     * Util.htmlspecialchars. Callers concatenate the result, so a null becomes the literal text
     * null in the XML unless the caller branches first, as the folderid and addressid null checks
     * do.
     */
    private static String xmlValue(Object value)
    {
		if(value == null) return null;
		return Util.htmlspecialchars(value.toString(),false,false);
    }
    
    /**
     * Returns a new list of escaped values in the same order and leaves the caller's list
     * untouched. Null elements stay null, and a null list gives null, which the sidlist encoders
     * turn into one empty folderid element.
     */
    private static ArrayList xmlValues(ArrayList values)
    {
		if(values == null) return null;
		ArrayList alRet = new ArrayList();
		int iSize = values.size();
		for(int i=0;i<iSize;i++)
		    alRet.add(xmlValue(values.get(i)));
		return alRet;
    }
    
    /**
     * Escapes the three owner fields and wraps them in a property element; this is the only
     * personal encoder that writes domain before address_type.
     */
    private static String encodeGetAddressFolder(String action, String address_type, String domain,String username)
    {
		address_type = xmlValue(address_type);
		domain = xmlValue(domain);
		username = xmlValue(username);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		// action is concatenated without escaping; every caller passes one of the ACTION
		// constants.
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
			sbXml.append("<domain>"+domain+"</domain>");
			sbXml.append("<username>"+username+"</username>");	
			sbXml.append("<address_type>"+address_type+"</address_type>");	
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
    }
    /**
     * Used by deleteAddress and deleteAddress_sid; the addressid element holds either an id or a
     * sid depending on the action.
     */
    private static String encodeCommonAddress(String action, String address_type, String domain,String username,String addressId)
    {
		address_type = xmlValue(address_type);
		domain = xmlValue(domain);
		username = xmlValue(username);
		addressId = xmlValue(addressId);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
			sbXml.append("<address_type>"+address_type+"</address_type>");
			sbXml.append("<domain>"+domain+"</domain>");
			sbXml.append("<username>"+username+"</username>");	
			sbXml.append("<addressid>"+addressId+"</addressid>");	
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
    }
    
    /**
     * Writes the owner fields first, then foldersid before addressid; both ids are escaped through
     * xmlValue.
     */
    private static String encodeAddress_foldersid_sid(String action, String address_type, String domain,String username,String foldersid,String addressId)
    {
		address_type = xmlValue(address_type);
		domain = xmlValue(domain);
		username = xmlValue(username);
		foldersid = xmlValue(foldersid);
		addressId = xmlValue(addressId);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
			sbXml.append("<address_type>"+address_type+"</address_type>");
			sbXml.append("<domain>"+domain+"</domain>");
			sbXml.append("<username>"+username+"</username>");
			sbXml.append("<foldersid>"+foldersid+"</foldersid>");
			sbXml.append("<addressid>"+addressId+"</addressid>");	
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
    }
    
    /**
     * Shared by the five personal folder-deletion methods. All three id elements are always
     * written; each caller decides which of parentfolderid, folderid and parentsid gets a value
     * and passes empty strings for the others.
     */
    private static String encodeDeleteFolder_ref(String action, String address_type,String domain,String username,String parentFolderId,String folderId,String parentsid)
    {
		address_type = xmlValue(address_type);
		domain = xmlValue(domain);
		username = xmlValue(username);
		parentFolderId = xmlValue(parentFolderId);
		folderId = xmlValue(folderId);
		parentsid = xmlValue(parentsid);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
			sbXml.append("<address_type>"+address_type+"</address_type>");
			sbXml.append("<domain>"+domain+"</domain>");
			sbXml.append("<username>"+username+"</username>");
			sbXml.append("<parentfolderid>"+parentFolderId+"</parentfolderid>");
			sbXml.append("<folderid>"+folderId+"</folderid>");
			sbXml.append("<parentsid>"+parentsid+"</parentsid>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
    }
    
    /**
     * Builds the batch-add body under the class name R_AddressbookList, while executeRequest is
     * still called with m_classname. alAddr must not be null since size is read without a check.
     * Example: folderId f1, bPassexist true and two addresses whose second is null give passexist
     * true, folderid f1 and one address XML.
     */
    private static String encodeAddAddressList(String action, String address_type,String domain,String username,String folderId,ArrayList alAddr,boolean bPassexist)
    {
		address_type = xmlValue(address_type);
		domain = xmlValue(domain);
		username = xmlValue(username);
		folderId = xmlValue(folderId);
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_AddressbookList</class>");
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
			sbXml.append("<address_type>"+address_type+"</address_type>");
			sbXml.append("<domain>"+domain+"</domain>");
			sbXml.append("<username>"+username+"</username>");
			// The flag is written as the literal text true or false, never escaped or omitted.
			if(bPassexist)
		   	sbXml.append("<passexist>true</passexist>");
			else
		   	sbXml.append("<passexist>false</passexist>");
	
		// xmlValue returns null only for null input, so this branch covers a null folderId and
		// writes an empty element instead of the text null.
		if(folderId==null)
		    	sbXml.append("<folderid></folderid>");
		else
		    	sbXml.append("<folderid>"+folderId+"</folderid>");
		Address addr = null;
		int iSize = alAddr.size();
		for(int i=0;i<iSize;i++)
		{
		    addr = (Address)alAddr.get(i);
		    // getXml output is appended as it is, without xmlValue, so each Address supplies its
		    // own markup; null entries are skipped without changing the order of the rest.
		    if(addr!=null)
		    	sbXml.append(addr.getXml());
		}
	    
		sbXml.append("</property>");
		sbXml.append("</request>");
	    
		return sbXml.toString();	
    }  
    
    /**
     * Like encodeAddAddressList but with a list of folder ids. Example: alSid holding s1 and s2
     * gives folderid s1 followed by folderid s2, then the address XML for each non-null entry of
     * alAddr.
     */
    private static String encodeAddAddressList_sidlist(String action, String address_type,String domain,String username,ArrayList alSid,ArrayList alAddr,boolean bPassexist)
    {
		address_type = xmlValue(address_type);
		domain = xmlValue(domain);
		username = xmlValue(username);
		alSid = xmlValues(alSid);
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_AddressbookList</class>");
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
			sbXml.append("<address_type>"+address_type+"</address_type>");
			sbXml.append("<domain>"+domain+"</domain>");
			sbXml.append("<username>"+username+"</username>");
			if(bPassexist)
		   	sbXml.append("<passexist>true</passexist>");
			else
		   	sbXml.append("<passexist>false</passexist>");
	
		if(alSid!=null)
		{
			int iSize = alSid.size();
			String folderid = null;
		    for(int i=0;i<iSize;i++)
		    {
		    	folderid = (String)alSid.get(i);
		        // These ids were escaped by xmlValues above; a null entry in alSid is written as
		        // the text null because no per-entry null check is made.
		        sbXml.append("<folderid>"+folderid+"</folderid>");
		    }
		 }
		else
	    	sbXml.append("<folderid></folderid>");
		
		Address addr = null;
		int iSize = alAddr.size();
		for(int i=0;i<iSize;i++)
		{
		    addr = (Address)alAddr.get(i);
		    if(addr!=null)
		    	sbXml.append(addr.getXml());
		}
		
		sbXml.append("</property>");
		sbXml.append("</request>");
	    
		return sbXml.toString();	
    } 
    
    /**
     * addr must not be null: its m_foldertype, domain and username are read for the owner elements
     * before the null check below, which only guards getXml.
     */
    private static String encodeAddress(String action, String folderId,Address addr)
    {
		folderId = xmlValue(folderId);
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
		if(folderId==null)
		    sbXml.append("<folderid></folderid>");
		else
		    sbXml.append("<folderid>"+folderId+"</folderid>");
		sbXml.append("<address_type>"+xmlValue(addr.m_foldertype)+"</address_type>");
		sbXml.append("<domain>"+xmlValue(addr.domain)+"</domain>");
		sbXml.append("<username>"+xmlValue(addr.username)+"</username>");
	    
		if(addr!=null)
		   	sbXml.append(addr.getXml());
			sbXml.append("</property>");
		sbXml.append("</request>");
	    
		return sbXml.toString();	
    }   
    
    /**
     * Shared by addFolder, addFolder_sid, addFolder_sid_ref, updateFolder and updateFolder_sid.
     * folder must not be null for the same reason as addr in encodeAddress; getFolderXML supplies
     * the folder body after the owner fields.
     */
    private static String encodeFolder(String action, String folderId,AddressFolder folder)
    {
		folderId = xmlValue(folderId);
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
			if(folderId==null)
				sbXml.append("<folderid></folderid>");
			else
				sbXml.append("<folderid>"+folderId+"</folderid>");
		    sbXml.append("<address_type>"+xmlValue(folder.m_foldertype)+"</address_type>");
		    sbXml.append("<domain>"+xmlValue(folder.domain)+"</domain>");
		    sbXml.append("<username>"+xmlValue(folder.username)+"</username>");
		    
		   if(folder!=null)
		   	sbXml.append(folder.getFolderXML());
			sbXml.append("</property>");
			sbXml.append("</request>");
	    
		return sbXml.toString();	
    }      
    
    /**
     * Owner values come from the arguments, which addFolder_sidlist_ref fills from the static
     * fields. One folderid per parent sid is written in list order, or one empty folderid when the
     * list is null; a null folder leaves only the ids in the body.
     */
    private static String encodeFolder_sidlist_ref(String action, String address_type, String domain,String username,ArrayList alParentSid,AddressFolder folder)
    {
		address_type = xmlValue(address_type);
		domain = xmlValue(domain);
		username = xmlValue(username);
		alParentSid = xmlValues(alParentSid);
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
		sbXml.append("<address_type>"+address_type+"</address_type>");
		sbXml.append("<domain>"+domain+"</domain>");
		sbXml.append("<username>"+username+"</username>");
	    	if(alParentSid != null)
	    	{
	    		int iSize = alParentSid.size();
		    	String folderid = null;
		    	for(int i=0;i<iSize;i++)
		    	{
		    		folderid = (String) alParentSid.get(i);
				sbXml.append("<folderid>"+folderid+"</folderid>");
		    	}
	    	}
	    	else
		sbXml.append("<folderid></folderid>");
	    	
	   	 if(folder!=null)
		    	sbXml.append(folder.getFolderXML());
		sbXml.append("</property>");
		sbXml.append("</request>");
	    
		return sbXml.toString();	
    }
    
    /**
     * Writes one folderid for the parent, then the owner fields, then getFolderXML for each
     * non-null entry of alFolder in list order; alFolder itself must not be null.
     */
    private static String encodeFolderList_sid_ref(String action, String address_type, String domain,String username,String folderId,ArrayList alFolder)
    {
		address_type = xmlValue(address_type);
		domain = xmlValue(domain);
		username = xmlValue(username);
		folderId = xmlValue(folderId);
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
		if(folderId==null)
		sbXml.append("<folderid></folderid>");
		else
		sbXml.append("<folderid>"+folderId+"</folderid>");
	    
		sbXml.append("<address_type>"+address_type+"</address_type>");
		sbXml.append("<domain>"+domain+"</domain>");
		sbXml.append("<username>"+username+"</username>");
	    	int iSize = alFolder.size();
	    	AddressFolder folder = null;
		    for(int i=0;i<iSize;i++)
		    {
		    	folder = (AddressFolder) alFolder.get(i);
		    if(folder!=null)
		    sbXml.append(folder.getFolderXML());
		    }
	    
		sbXml.append("</property>");
		sbXml.append("</request>");
	    
		return sbXml.toString();	
    }
    
    /**
     * A null addressId becomes an empty addressid element; addr is required, since its owner
     * fields are read before the check that guards getXml.
     */
    private static String encodeUpdateAddress(String action, String addressId,Address addr)
    {
		addressId = xmlValue(addressId);
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+action+"</action>");
		sbXml.append("<property>");
			if(addressId==null)
				sbXml.append("<addressid></addressid>");
			else
				sbXml.append("<addressid>"+addressId+"</addressid>");
		    
			sbXml.append("<address_type>"+xmlValue(addr.m_foldertype)+"</address_type>");
			sbXml.append("<domain>"+xmlValue(addr.domain)+"</domain>");
			sbXml.append("<username>"+xmlValue(addr.username)+"</username>");
		    
			if(addr!=null)
		    	sbXml.append(addr.getXml());
			sbXml.append("</property>");
			sbXml.append("</request>");
	    
		return sbXml.toString();	
    }    
    
    
	/**
	 * Same parsing path and null returns as getAddressFolder, but the request carries no owner
	 * fields and the list is loaded with the fixed type public.
	 */
	public static AddressList getPublicAddressFolder(Env env)
	{
		String strRet = "";
		String strXml = encodeGetPublicAddressFolder();
		if(strXml == null) return null;
		
		AddressList alRet = null;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_GetPublicAddressFolder,bbReturn);
		if(iRet != 0) return null;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		ConfParam tempCF=new ConfParam();
		if(tempCF.OpenString(strReturn)==1) return null;
		
		strRet = tempCF.GetParamString_null("response.result");
		if(strRet.equals("fail"))
			return null;		
		
		alRet = new AddressList();
		Param p = tempCF.GetParam("response.property.addresslist");
		strRet = p.getSubXml();
		alRet.m_bUpdateAddressBookSearchDB = false;
		alRet.initfromString(null,null,strRet,"public");
		return alRet;
	}
	/**
	 * The property element is empty: no id or owner value is sent for the public fetch.
	 */
	private static String encodeGetPublicAddressFolder()
	{
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_GetPublicAddressFolder+"</action>");
		sbXml.append("<property>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
	}
	
	/**
	 * Deletes one public address by id; the codes and the lowercased matching are the same as
	 * deleteAddress.
	 */
	public static int deletePublicAddress(Env env,String addressId)
	{
		String strXml = encodeDeletePublicAddress(addressId);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeletePublicAddress,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0;		
	}
	/**
	 * addressid is the only element. There is no null branch, so a null id reaches the body as the
	 * text null.
	 */
	private static String encodeDeletePublicAddress(String addressId)
	{
		addressId = xmlValue(addressId);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_DeletePublicAddress+"</action>");
		sbXml.append("<property>");
			sbXml.append("<addressid>"+addressId+"</addressid>");	
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
	}
	
	/**
	 * Same single-element body as deletePublicAddress; the sid is carried in addressid and the
	 * action marks it.
	 */
	public static int deletePublicAddress_sid(Env env,String addressSid)
	{
		String strXml = encodeDeletePublicAddress_sid(addressSid);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeletePublicAddress_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0;		
	}
	/**
	 * The parameter is named addressId but receives the sid from deletePublicAddress_sid.
	 */
	private static String encodeDeletePublicAddress_sid(String addressId)
	{
		addressId = xmlValue(addressId);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_DeletePublicAddress_sid+"</action>");
		sbXml.append("<property>");
			sbXml.append("<addressid>"+addressId+"</addressid>");	
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
	}
	
	/**
	 * Sends the folder sid and address sid together, with the usual delete codes.
	 */
	public static int deletePublicAddress_foldersid_sid(Env env,String foldersid,String addressSid)
	{
		String strXml = encodeDeletePublicAddress_foldersid_sid(foldersid,addressSid);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeletePublicAddress_foldersid_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0;		
	}
	/**
	 * foldersid comes before addressid, matching the personal foldersid_sid body minus its owner
	 * fields.
	 */
	private static String encodeDeletePublicAddress_foldersid_sid(String foldersid,String addressId)
	{
		foldersid = xmlValue(foldersid);
		addressId = xmlValue(addressId);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_DeletePublicAddress_foldersid_sid+"</action>");
		sbXml.append("<property>");
			sbXml.append("<foldersid>"+foldersid+"</foldersid>");
			sbXml.append("<addressid>"+addressId+"</addressid>");	
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
	}
	
	/**
	 * Deletes a public folder given its parent id and its own id.
	 */
	public static int deletePublicFolder_ref(Env env,String parentFolderId,String folderId)
	{
		String strXml = encodeDeletePublicFolder_ref(parentFolderId,folderId);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeletePublicFolder_ref,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	/**
	 * Writes parentfolderid and folderid only; unlike the personal body there is no parentsid
	 * element.
	 */
	private static String encodeDeletePublicFolder_ref(String parentFolderId,String folderId)
	{
		parentFolderId = xmlValue(parentFolderId);
		folderId = xmlValue(folderId);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_DeletePublicFolder_ref+"</action>");
		sbXml.append("<property>");
			sbXml.append("<parentfolderid>"+parentFolderId+"</parentfolderid>");
			sbXml.append("<folderid>"+folderId+"</folderid>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
	}
    
	/**
	 * The parent sid is carried in the parentfolderid element, as in the personal _ref_sid case.
	 */
	public static int deletePublicFolder_ref_sid(Env env,String parentSid,String folderId)
	{
		String strXml = encodeDeletePublicFolder_ref_sid(parentSid,folderId);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeletePublicFolder_ref_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}

	/**
	 * Same two elements as encodeDeletePublicFolder_ref; the parameter named parentFolderId holds
	 * the parent sid and only the action differs.
	 */
	private static String encodeDeletePublicFolder_ref_sid(String parentFolderId,String folderId)
	{
		parentFolderId = xmlValue(parentFolderId);
		folderId = xmlValue(folderId);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_DeletePublicFolder_ref_sid+"</action>");
		sbXml.append("<property>");
			sbXml.append("<parentfolderid>"+parentFolderId+"</parentfolderid>");
			sbXml.append("<folderid>"+folderId+"</folderid>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
	}
	
	/**
	 * Deletes a public folder by id alone.
	 */
	public static int deletePublicFolder(Env env,String folderId)
	{
		String strXml = encodeDeletePublicFolder(folderId);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeletePublicFolder,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	/**
	 * folderid is the only element, written without a null branch.
	 */
	private static String encodeDeletePublicFolder(String folderId)
	{
		folderId = xmlValue(folderId);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_DeletePublicFolder+"</action>");
		sbXml.append("<property>");
			sbXml.append("<folderid>"+folderId+"</folderid>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
	}
	
	/**
	 * Deletes a public folder by sid; the sid travels in the folderid element.
	 */
	public static int deletePublicFolder_sid(Env env,String sid)
	{
		String strXml = encodeDeletePublicFolder_sid(sid);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeletePublicFolder_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	/**
	 * Only the action separates this body from encodeDeletePublicFolder's.
	 */
	private static String encodeDeletePublicFolder_sid(String sid)
	{
		sid = xmlValue(sid);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_DeletePublicFolder_sid+"</action>");
		sbXml.append("<property>");
			sbXml.append("<folderid>"+sid+"</folderid>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
	}
	
	/**
	 * Passes parentsid and sid in that order to the encoder.
	 */
	public static int deletePublicFolder_ssid(Env env,String parentsid,String sid)
	{
		String strXml = encodeDeletePublicFolder_ssid(parentsid,sid);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_DeletePublicFolder_ssid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	/**
	 * parentsid comes before folderid, and no parentfolderid element is written, unlike the
	 * personal _ssid body, which always writes all three.
	 */
	private static String encodeDeletePublicFolder_ssid(String parentsid,String sid)
	{
		parentsid = xmlValue(parentsid);
		sid = xmlValue(sid);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_DeletePublicFolder_ssid+"</action>");
		sbXml.append("<property>");
			sbXml.append("<parentsid>"+parentsid+"</parentsid>");
			sbXml.append("<folderid>"+sid+"</folderid>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
	}
	
	/**
	 * Adds several addresses to one public folder; 3 means exist and 4 means fail.
	 */
	public static int addPublicAddressList(Env env,String folderId,ArrayList alAddr,boolean bPassexist)
	{
		String strXml = encodeAddPublicAddressList(folderId,alAddr,bPassexist);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddPublicAddressList,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	/**
	 * Public batch body under class R_AddressbookList. alAddr must not be null, null entries are
	 * skipped, and a null folderId becomes an empty folderid element.
	 */
	private static String encodeAddPublicAddressList(String folderId,ArrayList alAddr,boolean bPassexist)
	{
		folderId = xmlValue(folderId);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_AddressbookList</class>");
   		sbXml.append("<action>"+ACTION_AddPublicAddressList+"</action>");
   		sbXml.append("<property>");
		    	if(bPassexist)
		    		sbXml.append("<passexist>true</passexist>");
		   	else
		   		sbXml.append("<passexist>false</passexist>");
		    
			if(folderId==null)
		 		sbXml.append("<folderid></folderid>");
			else	
				sbXml.append("<folderid>"+folderId+"</folderid>"); 
	    		Address addr = null;
	    		int iSize = alAddr.size();
	    		for(int i=0;i<iSize;i++)
	    		{
	    			addr = (Address)alAddr.get(i);
	    			if(addr!=null)
	    				sbXml.append(addr.getXml());
	    		}
	    		sbXml.append("</property>");
	    	sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * The sid fills the folderid element; the body otherwise matches addPublicAddressList.
	 */
	public static int addPublicAddressList_sid(Env env,String sid,ArrayList alAddr,boolean bPassexist)
	{
		String strXml = encodeAddPublicAddressList_sid(sid,alAddr,bPassexist);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddPublicAddressList_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	/**
	 * Same layout as encodeAddPublicAddressList with only the action changed.
	 */
	private static String encodeAddPublicAddressList_sid(String sid,ArrayList alAddr,boolean bPassexist)
	{
		sid = xmlValue(sid);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_AddressbookList</class>");
   		sbXml.append("<action>"+ACTION_AddPublicAddressList_sid+"</action>");
   		sbXml.append("<property>");
    		if(bPassexist)
    			sbXml.append("<passexist>true</passexist>");
    		else
    			sbXml.append("<passexist>false</passexist>");
		
    		if(sid==null)
    			sbXml.append("<folderid></folderid>");
    		else
    			sbXml.append("<folderid>"+sid+"</folderid>");
	   
    		Address addr = null;
    		int iSize = alAddr.size();
    		for(int i=0;i<iSize;i++)
    		{
    			addr = (Address)alAddr.get(i);
    			if(addr!=null)
    				sbXml.append(addr.getXml());
    		}
	   
	    sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * Adds addresses to several public folders at once, one folderid element per sid.
	 */
	public static int addPublicAddressList_sidlist(Env env,ArrayList alSid,ArrayList alAddr,boolean bPassexist)
	{
		String strXml = encodeAddPublicAddressList_sidlist(alSid,alAddr,bPassexist);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddPublicAddressList_sidlist,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	
	/**
	 * Example: alSid holding s1 and s2 writes two folderid elements in that order; a null alSid
	 * writes one empty folderid. alAddr must not be null.
	 */
	private static String encodeAddPublicAddressList_sidlist(ArrayList alSid,ArrayList alAddr,boolean bPassexist)
	{
		alSid = xmlValues(alSid);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_AddressbookList</class>");
   		sbXml.append("<action>"+ACTION_AddPublicAddressList_sidlist+"</action>");
   		sbXml.append("<property>");
    		if(bPassexist)
    			sbXml.append("<passexist>true</passexist>");
    		else
    			sbXml.append("<passexist>false</passexist>");
		
			if(alSid!=null)
		    {
		    	int iSize = alSid.size();
		    	String folderid = null;
		    	for(int i=0;i<iSize;i++)
		    	{
		    		folderid = (String)alSid.get(i);
	    			sbXml.append("<folderid>"+folderid+"</folderid>");
		    	}
	    	}
	    	else
    			sbXml.append("<folderid></folderid>");
	    
	    	Address addr = null;
	    	int iSize = alAddr.size();
	    	for(int i=0;i<iSize;i++)
	    	{
	    		addr = (Address)alAddr.get(i);
	    		if(addr!=null)
	    			sbXml.append(addr.getXml());
	    	}
	    
	    	sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * Adds one address to a public folder; unlike addAddress, no owner field is read from addr.
	 */
	public static int addPublicAddress(Env env,String folderId, Address addr)
	{
		String strXml = encodeAddPublicAddress(folderId,addr);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddPublicAddress,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	/**
	 * addr may be null here: nothing is read from it before the check, so a null addr gives a body
	 * with only the folderid element.
	 */
	private static String encodeAddPublicAddress(String folderId,Address addr)
	{
		folderId = xmlValue(folderId);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_Addressbook</class>");
   		sbXml.append("<action>"+ACTION_AddPublicAddress+"</action>");
   		sbXml.append("<property>");
			if(folderId==null)
    			sbXml.append("<folderid></folderid>");
			else
    			sbXml.append("<folderid>"+folderId+"</folderid>");
	   
			if(addr!=null)
				sbXml.append(addr.getXml());
				sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * The sid fills folderid; everything else matches addPublicAddress.
	 */
	public static int addPublicAddress_sid(Env env,String sid, Address addr)
	{
		String strXml = encodeAddPublicAddress_sid(sid,addr);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddPublicAddress_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	/**
	 * Same body as encodeAddPublicAddress apart from the action; a null addr is allowed.
	 */
	private static String encodeAddPublicAddress_sid(String folderId,Address addr)
	{
		folderId = xmlValue(folderId);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_Addressbook</class>");
   		sbXml.append("<action>"+ACTION_AddPublicAddress_sid+"</action>");
   		sbXml.append("<property>");
    		if(folderId==null)
    			sbXml.append("<folderid></folderid>");
    		else
    			sbXml.append("<folderid>"+folderId+"</folderid>");
	   
   			if(addr!=null)
    			sbXml.append(addr.getXml());
	    sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * Adds one folder to the public book; the result codes follow the other add methods.
	 */
	public static int addPublicFolder(Env env,String folderId, AddressFolder folder)
	{
		String strXml = encodeAddPublicFolder(folderId,folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddPublicFolder,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	
	/**
	 * folder may be null, which leaves only the folderid element; unlike encodeFolder, no owner
	 * fields are read from it.
	 */
	private static String encodeAddPublicFolder(String folderId,AddressFolder folder)
	{
		folderId = xmlValue(folderId);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_Addressbook</class>");
   		sbXml.append("<action>"+ACTION_AddPublicFolder+"</action>");
   		sbXml.append("<property>");
	    		if(folderId==null)
	    			sbXml.append("<folderid></folderid>");
	    		else
	    			sbXml.append("<folderid>"+folderId+"</folderid>");
			
	   		if(folder!=null)
	    			sbXml.append(folder.getFolderXML());
			sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * The parent sid fills the folderid element.
	 */
	public static int addPublicFolder_sid(Env env,String parentSid,AddressFolder folder)
	{
		String strXml = encodeAddPublicFolder_sid(parentSid,folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddPublicFolder_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	
	/**
	 * Same layout as encodeAddPublicFolder apart from the action.
	 */
	private static String encodeAddPublicFolder_sid(String folderId,AddressFolder folder)
	{
		folderId = xmlValue(folderId);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_Addressbook</class>");
   		sbXml.append("<action>"+ACTION_AddPublicFolder_sid+"</action>");
   		sbXml.append("<property>");
		    		if(folderId==null)
		    			sbXml.append("<folderid></folderid>");
		    		else
		    			sbXml.append("<folderid>"+folderId+"</folderid>");
			
		   		if(folder!=null)
			    	sbXml.append(folder.getFolderXML());
				sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * Creates one public folder under several parents in a single request.
	 */
	public static int addPublicFolder_sidlist_ref(Env env,ArrayList alParentSid,AddressFolder folder)
	{
		String strXml = encodeAddPublicFolder_sidlist_ref(alParentSid,folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddPublicFolder_sidlist_ref,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	
	/**
	 * One folderid per parent sid, escaped by xmlValues, or one empty folderid when the list is
	 * null; getFolderXML follows when folder is not null.
	 */
	private static String encodeAddPublicFolder_sidlist_ref(ArrayList alParentSid,AddressFolder folder)
	{
		alParentSid = xmlValues(alParentSid);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_Addressbook</class>");
   		sbXml.append("<action>"+ACTION_AddPublicFolder_sidlist_ref+"</action>");
   		sbXml.append("<property>");
			if(alParentSid != null)
			{
			    int iSize = alParentSid.size();
			    	String folderid = null;
			    for(int i=0;i<iSize;i++)
			    {
			    	folderid = (String) alParentSid.get(i);
		    		sbXml.append("<folderid>"+folderid+"</folderid>");
			    }
	    		}
	    		else
	    			sbXml.append("<folderid></folderid>");
	    		
	    		if(folder!=null)
	    			sbXml.append(folder.getFolderXML());
	    		
	    		sbXml.append("</property>");	    
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * Unlike the personal addFolder_sid_ref, this has its own encoder, and no owner fields are
	 * read.
	 */
	public static int addPublicFolder_sid_ref(Env env,String parentSid,AddressFolder folder)
	{
		String strXml = encodeAddPublicFolder_sid_ref(parentSid,folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddPublicFolder_sid_ref,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	
	/**
	 * Same layout as encodeAddPublicFolder_sid; only the action text differs.
	 */
	private static String encodeAddPublicFolder_sid_ref(String folderId,AddressFolder folder)
	{
		folderId = xmlValue(folderId);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_Addressbook</class>");
   		sbXml.append("<action>"+ACTION_AddPublicFolder_sid_ref+"</action>");
   		sbXml.append("<property>");
			if(folderId==null)
	    			sbXml.append("<folderid></folderid>");
			else
    			sbXml.append("<folderid>"+folderId+"</folderid>");
	   
			if(folder!=null)
    			sbXml.append(folder.getFolderXML());
			sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * Adds a list of folders under one public parent sid; alFolder must not be null.
	 */
	public static int addPublicFolderList_sid_ref(Env env,String parentSid,ArrayList alFolder)
	{
		String strXml = encodeAddPublicFolderList_sid_ref(parentSid,alFolder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_AddPublicFolderList_sid_ref,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("exist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	
	/**
	 * Writes the parent folderid, then getFolderXML for each non-null folder in list order.
	 */
	private static String encodeAddPublicFolderList_sid_ref(String folderId,ArrayList alFolder)
	{
		folderId = xmlValue(folderId);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_Addressbook</class>");
   		sbXml.append("<action>"+ACTION_AddPublicFolderList_sid_ref+"</action>");
   		sbXml.append("<property>");
    		if(folderId == null)
    			sbXml.append("<folderid></folderid>");
    		else
    			sbXml.append("<folderid>"+folderId+"</folderid>");
	    
    		int iSize = alFolder.size();
    		AddressFolder folder = null;
    		for(int i=0;i<iSize;i++)
    		{
    			folder = (AddressFolder) alFolder.get(i);
    			if(folder!=null)
    				sbXml.append(folder.getFolderXML());
    		}
	    
		sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * Updates a public address; notexist maps to 3.
	 */
	public static int updatePublicAddress(Env env,String addressId,Address addr)
	{
		String strXml = encodeUpdatePublicAddress(addressId,addr);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_UpdatePublicAddress,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	
	/**
	 * A null addressId gives an empty addressid element, and a null addr gives a body with only
	 * that element.
	 */
	private static String encodeUpdatePublicAddress(String addressId,Address addr)
	{
		addressId = xmlValue(addressId);
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_UpdatePublicAddress+"</action>");
		sbXml.append("<property>");
			if(addressId==null)
				sbXml.append("<addressid></addressid>");
			else
    			sbXml.append("<addressid>"+addressId+"</addressid>");
	   
			if(addr!=null)
    			sbXml.append(addr.getXml());
			sbXml.append("</property>");
		sbXml.append("</request>");
	    
		return sbXml.toString(); 
	}
    
	/**
	 * The sid fills the addressid element; codes match updatePublicAddress.
	 */
	public static int updatePublicAddress_sid(Env env,String addressSId,Address addr)
	{
		String strXml = encodeUpdatePublicAddress_sid(addressSId,addr);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_UpdatePublicAddress_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	
	/**
	 * Same layout as encodeUpdatePublicAddress apart from the action.
	 */
	private static String encodeUpdatePublicAddress_sid(String addressId,Address addr)
	{
		addressId = xmlValue(addressId);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_Addressbook</class>");
   		sbXml.append("<action>"+ACTION_UpdatePublicAddress_sid+"</action>");
   		sbXml.append("<property>");
    		if(addressId==null)
    			sbXml.append("<addressid></addressid>");
    		else
    			sbXml.append("<addressid>"+addressId+"</addressid>");
	   
    		if(addr!=null)
    			sbXml.append(addr.getXml());
			sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * Updates a public folder's data; 3 means notexist.
	 */
	public static int updatePublicFolder(Env env,String folderId,AddressFolder folder)
	{
		String strXml = encodeUpdatePublicFolder(folderId,folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_UpdatePublicFolder,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	
	/**
	 * The body has the same shape as encodeAddPublicFolder's, so update and add differ only in
	 * action.
	 */
	private static String encodeUpdatePublicFolder(String folderId,AddressFolder folder)
	{
		folderId = xmlValue(folderId);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_Addressbook</class>");
   		sbXml.append("<action>"+ACTION_UpdatePublicFolder+"</action>");
   		sbXml.append("<property>");
    		if(folderId==null)
	    			sbXml.append("<folderid></folderid>");
    		else
    			sbXml.append("<folderid>"+folderId+"</folderid>");
	   
    		if(folder!=null)
	    			sbXml.append(folder.getFolderXML());
	    		sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * The folder sid fills the folderid element.
	 */
	public static int updatePublicFolder_sid(Env env,String folderSId,AddressFolder folder)
	{
		String strXml = encodeUpdatePublicFolder_sid(folderSId,folder);
		if(strXml == null) return 1;
		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest(strXml,m_classname,ACTION_UpdatePublicFolder_sid,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		return 0; 
	}
	/**
	 * Same layout as encodeUpdatePublicFolder apart from the action.
	 */
	private static String encodeUpdatePublicFolder_sid(String folderId,AddressFolder folder)
	{
		folderId = xmlValue(folderId);
    	StringBuffer sbXml=new StringBuffer();
    	sbXml.append("<request>");
   		sbXml.append("<class>R_Addressbook</class>");
   		sbXml.append("<action>"+ACTION_UpdatePublicFolder_sid+"</action>");
   		sbXml.append("<property>");
    		if(folderId==null)
		    		sbXml.append("<folderid></folderid>");
    		else
			    sbXml.append("<folderid>"+folderId+"</folderid>");
	    
	   	if(folder!=null)
	    		sbXml.append(folder.getFolderXML());
	    		sbXml.append("</property>");
	    sbXml.append("</request>");
	    
	    return sbXml.toString(); 
	}
	
	/**
	 * Public counterpart of replaceAddress: sends the file through executeRequest_File, so the
	 * result is 0, 2, 3 or 4 but never 1.
	 */
	public static int replacePublicAddress(Env env,File file)
	{		
		ByteBuffer bbReturn = new ByteBuffer();
		int iRet = env.executeRequest_File(file, m_classname,ACTION_ReplacePublicAddress,bbReturn);
		if(iRet != 0) return 2;
		
		String strReturn=null;
		try{
		    strReturn=new String(bbReturn.getBuffer(),"utf-8");
		}catch(Exception e){
		}
		
		String strRes = Env.parseGeneralResponse(strReturn);
		if(strRes.toLowerCase().equals("ok")) return 0;
		if(strRes.toLowerCase().equals("notexist")) return 3;
		if(strRes.toLowerCase().equals("fail")) return 4;
		
		return 0;       	
	}
	/**
	 * Wraps a whole address document as escaped text in one addressdoc element, so its markup
	 * travels as character data rather than as child elements; it calls Util.htmlspecialchars
	 * directly instead of going through xmlValue.
	 */
	private static String encodeReplacePublicAddress(String addressDoc)
	{
		StringBuffer sbXml=new StringBuffer();
		sbXml.append("<request>");
		sbXml.append("<class>R_Addressbook</class>");
		sbXml.append("<action>"+ACTION_ReplacePublicAddress+"</action>");
		sbXml.append("<property>");
			sbXml.append("<addressdoc>"+Util.htmlspecialchars(addressDoc,false,false)+"</addressdoc>");
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();	
	}
}
