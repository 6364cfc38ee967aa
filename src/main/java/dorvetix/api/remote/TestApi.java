/*
 * Static driver methods that each build request objects or argument values and pass them to the
 * remote admin API classes: user accounts, mail folders and messages, the public address book,
 * organizations and departments, domains, SMS, login actions and mail monitors. main gets one Env
 * from Env.getEnv using a server URL, an admin name and password and a boolean flag, then hands it
 * to one driver. Every method takes that Env as its first argument, and it is the only state they
 * share. Request objects follow one pattern: create the R_ wrapper, attach a fresh model object,
 * fill the fields the driver needs, and for updates pass action constants naming the changes.
 * Several drivers chain calls, feeding one call's result (a count, an id, a created folder or
 * department) into the next.
 */
package dorvetix.api.remote;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.api.remote.action.R_Action;
import dorvetix.api.remote.action.R_Admin;
import dorvetix.api.remote.addressbook.R_Addressbook;
import dorvetix.api.remote.domain.R_Domain;
import dorvetix.api.remote.message.R_FolderAdmin;
import dorvetix.api.remote.message.R_Message;
import dorvetix.api.remote.message.R_MessageAdmin;
import dorvetix.api.remote.organization.R_Organization;
import dorvetix.api.remote.sms.R_SMS;
import dorvetix.api.remote.user.R_UserAccount;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mobile.sms.SMS;
import dorvetix.organization.Department;
import dorvetix.organization.Enterprise;
import dorvetix.util.Folder;
import dorvetix.util.MailCoder;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.web.Domain;

public class TestApi {

	public static void main(String[] args) {
		// Only one driver runs per start; to exercise another, replace the single call below with
		// it.
		Env env=Env.getEnv("http://127.0.0.1:8899/tmweb/mailmain", "admin", "admin", true);
		int iRet=0;
		testGetRMessageNewList(env);
		iRet=0;
	}
	
	/**
	 * Builds a one-element array of message ids and deletes it from folder "new" of user a1 in
	 * a.com; returns 0 whatever the remote call reports.
	 */
	public static int deleteMessage(Env env){
		String[] strsMisgs=new String[1];
		strsMisgs[0]="1297910020250.1297907845565.wm";
		R_FolderAdmin.deleteMessage(env, "a1", "a.com", "new", strsMisgs);
		return 0;
	}
	/**
	 * Same id array; the source folder comes before the target folder in the argument order.
	 */
	public static int moveMessage(Env env){
		String[] strsMisgs=new String[1];
		strsMisgs[0]="1297910020250.1297907845565.wm";
		R_FolderAdmin.moveMessage(env, "a1", "a.com", "new", "del",strsMisgs);
		return 0;
	}
	
	/**
	 * The R_UserAccount wrapper carries the account in m_useraccount, and ua aliases that field,
	 * so every later assignment lands in the request that is sent. UserProfile and UserModule are
	 * constructed from username and m_domain, so those two must be set before either constructor
	 * runs.
	 */
	public static int createUserAccount(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="ff1";
		ua.setPassword("ff1");
		ua.usertype=UserAccount.usertype_USER;
		ua.m_domain="a.com";
		
		ua.m_UserProfile=new UserProfile(ua.username,ua.m_domain);
		ua.m_UserProfile.iSortno=0;
		ua.m_UserProfile.first_name="ab";
		ua.m_UserProfile.last_name="";
		ua.m_UserProfile.organization="";
		ua.m_UserProfile.department="";
		ua.m_UserProfile.address="";
		ua.m_UserProfile.city="";
		ua.m_UserProfile.postalcode="23443444";
		ua.m_UserProfile.telephone="";
		ua.m_UserProfile.mobile="13900000001";
		ua.m_UserProfile.state_province="";
		ua.m_UserProfile.country="";
		ua.m_UserProfile.items=50;
		// Account enable switches are the strings "true"/"false", while the UserModule switches
		// below are real booleans.
		ua.enable="true";
		ua.enable_smtp="true";
		ua.enable_pop3="true";
		ua.enable_imap4="true";
		ua.enable_webaccess="true";
		ua.enable_sms="true";
		ua.enable_localdomain="false";
		// 104857600 equals 100 × 1024 × 1024.
		ua.max_mailbox_size=104857600L;
		ua.max_mailbox_msgs=-1;
		ua.m_UserModule=new UserModule(ua.username,ua.m_domain);
		ua.m_UserModule.disable_changepwd=true;
		ua.m_UserModule.default_savedraft=true;
		ua.m_UserModule.max_sendmail_size=30;
		ua.m_UserModule.pop3_force_delete=false;
		ua.m_UserModule.enable_multipop=false;
		ua.m_UserModule.clean_mail_interval=-2;
		ua.m_UserModule.clean_mail_interval_send=-2;
		ua.m_UserModule.enable_xmpp=true;
		
		// The int status of the remote call is returned unchanged to the caller.
		return R_UserAccount.createUserAccount(env, rua);
	}
	
	/**
	 * The account is addressed by its current username and domain, the target name travels in
	 * newusername, and the action constant tells changeUserName which operation to perform.
	 */
	public static int changeUserName(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="oldusername";
		ua.m_domain="test.com";
		ua.newusername="newusername";

		return R_UserAccount.changeUserName(env, rua,R_UserAccount.ACTION_ChangeUserName);
		
	}
	
	
	/**
	 * Username and domain are the only fields set; they identify the account to remove.
	 */
	public static int deleteUserAccount(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="ab";
		ua.m_domain="a.com";
		
		return R_UserAccount.deleteUserAccount(env, rua);
	}
	
	/**
	 * The new password goes through setPassword rather than a plain field assignment.
	 */
	public static int changeUserPassword(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="a1";
		ua.m_domain="a.com";
		ua.setPassword("123");
		return R_UserAccount.changeUserPassword(env, rua);
	}
	
	/**
	 * Returns whatever int getNewMsgNum yields, so the caller receives the count or status exactly
	 * as the remote method reports it.
	 */
	public static int getNewMsgNum(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="a991";
		ua.m_domain="a.com";
		return R_UserAccount.getNewMsgNum(env, rua);
	}
	
	/**
	 * Unlike getNewMsgNum, this call also names the folder to count, here "new".
	 */
	public static int getTotalMsgNum(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="a1";
		ua.m_domain="a.com";
		return R_UserAccount.getTotalMsgNum(env, rua,"new");
	}
	
	/**
	 * The fetched password is kept only in a local; the method returns 0 whatever comes back.
	 */
	public static int testGetPassword(Env env){
		String strPassword=R_UserAccount.getPassword(env, "a1", "a.com");
		return 0;
	}
	
	/**
	 * Arguments are user, domain and password; the status goes straight back.
	 */
	public static int testAuth(Env env){
		return R_UserAccount.auth(env, "a1", "a.com", "a");
	}
	
	/**
	 * getFolderList fills the caller-supplied list and returns a status; the list is read only
	 * when that status is 0. For each Folder, FolderName is printed as the id and FolderDesc as
	 * the name.
	 */
	public static int testGetFolderList(Env env){
		ArrayList<Folder> alRet=new ArrayList<Folder>();
		int iRet=R_FolderAdmin.getFolderList(env, "a1", "a.com", alRet);
		if(iRet!=0)
			return iRet;
		Folder folder=null;
		for(int i=0;i<alRet.size();i++){
			folder=alRet.get(i);
			System.out.println("folderid:"+folder.FolderName);
			System.out.println("foldername:"+folder.FolderDesc);
		}
		return iRet;
	}
	
	public static int testGetMessageCount(Env env){
		int iCount=R_MessageAdmin.getMessageCount(env, "a1", "a.com", "new");
		System.out.println("total msgs:"+iCount);
		return 0;
	}
	/**
	 * Asks for the count first and then requests the id range iCount-1 to iCount; with 5 messages
	 * the bounds are 4 and 5, with none they become -1 and 0. A positive return is treated as the
	 * number of ids placed in alRet, and the loop reads that many entries.
	 */
	public static int testGetMessageIDList(Env env){
		int iCount=R_MessageAdmin.getMessageCount(env, "a1", "a.com", "new");
		ArrayList<String> alRet=new ArrayList<String>();
		int iRet=R_MessageAdmin.getMessageIDList(env, "a1", "a.com", "new", iCount-1, iCount,alRet);
		if(iRet>0){
			for(int i=0;i<iRet;i++){
				System.out.println("msgid:"+alRet.get(i));
			}
		}
		return iRet;
	}
	
	/**
	 * Fills alRet with R_Message entries for folder "new" of user aa4 and returns the status; the
	 * list is not examined.
	 */
	public static int testGetRMessageNewList(Env env){
		ArrayList<R_Message> alRet=new ArrayList<R_Message>();
		return R_MessageAdmin.getRMessageNewList(env, "aa4", "a.com", "new",alRet);
	}
	/**
	 * Uses the same count-then-range lookup as testGetMessageIDList. It then fetches each
	 * message's raw bytes, prints them, writes them to a temp file named after the message id,
	 * reparses that file with Message and prints the decoded subject.
	 */
	public static int testGetMessage(Env env){
		
		StringBuffer sbMessage=new StringBuffer();
		int iCount=R_MessageAdmin.getMessageCount(env, "a1", "a.com", "new");
		ArrayList<String> alRet=new ArrayList<String>();
		int iRet=R_MessageAdmin.getMessageIDList(env, "a1", "a.com", "new", iCount-1, iCount,alRet);
		byte bsMessage[]=null;
		if(iRet>0){
			for(int i=0;i<iRet;i++){
				System.out.println("msgid:"+alRet.get(i));
				bsMessage=R_MessageAdmin.getMessage(env, "a1", "a.com", "new",alRet.get(i));
				if(bsMessage!=null){
					try {
						// new String(byte[]) decodes with the platform default charset.
						System.out.println("message source:"+new String(bsMessage));
						String strTempMsgFile="e:\\temp\\"+alRet.get(i);
						// Mode "rw" creates the file if it is missing and writes from offset 0; an
						// existing longer file is not truncated.
						RandomAccessFile raf = new RandomAccessFile(strTempMsgFile, "rw");
						raf.write(bsMessage);
						raf.close();
						
						// The file is closed above before the parser opens it, so the parser reads
						// the complete bytes.
						Message tempMsg=new Message(Message.MSG_MAIL);
						tempMsg.OpenProfile(strTempMsgFile,false);
						System.out.println("邮件内容:");
						// FindHeaderPair yields null when the parsed header has no subject; the
						// raw header bytes go through MailCoder.ext_decode to become readable
						// text.
						HeaderPair hp=tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
						if(hp!=null){
							String subject=MailCoder.ext_decode(hp.m_bsValue);
							System.out.println("subject:"+subject);
						}
										
						// If anything above throws, Close is skipped, the catch prints the trace
						// and the loop moves on to the next id.
						tempMsg.Close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		return iRet;
	}

	/**
	 * Sender is given as user plus domain, the recipient as a full address, then subject and body
	 * mixing Chinese and ASCII; the result is not checked.
	 */
	public static int sendMail(Env env){
		R_MessageAdmin.sendMessage(env, "a2","a.com", "a1@a.com", "test中文标题 subject", "test中文邮件体xxx body");
		return 0;
	}
	
	/**
	 * Sender is one string holding a quoted display name and an angle-bracket address; recipients
	 * and attachments are arrays, here of one entry each.
	 */
	public static int ADSendMail(Env env){
		String strTos[]=new String[1];
		strTos[0]="bba@a.com";
		File files[]=new File[1];
		files[0]=new File("D:\\temp\\server.xml");
		R_MessageAdmin.ADSendMessage(env,"\"测试\" <a2@a.com>", strTos, "test中文标题 subject", "testyyyeee中文邮件体xxx body", false, files, false);
		return 0;
	}
	
	/**
	 * Uses a wider ADSendMessage overload: after the recipient array come two null arguments, then
	 * subject and body, then a string, two booleans, the attachment array, another boolean, an int
	 * and a final null.
	 */
	public static int testADSendMail(Env env){
		String strTos[]=new String[1];
		strTos[0]="aa4@a.com";
		File files[]=new File[1];
		files[0]=new File("E:\\temp\\测试文件.doc");
		R_MessageAdmin.ADSendMessage(env,"\"测试\" <aa3@a.com>",strTos,null,null, "test中文标题 subject", "testyyyeee中文邮件体xxx body","1",true,false,files,false,1,null);
		return 0;
	}
	
	/**
	 * Same eight leading arguments as ADSendMail, plus the int 1 and the target folder
	 * Folder.SEND.
	 */
	public static int ADSendMail_sendsave(Env env){
		String strTos[]=new String[1];
		strTos[0]="a1@a.com";
		File files[]=new File[1];
		files[0]=new File("D:\\temp\\server.xml");
		R_MessageAdmin.ADSendMessage(env,"\"测试\" <a2@a.com>", strTos, "test中文标题 subject", "testyyyeee中文邮件体xxx body1", false, files, false,1,Folder.SEND);
		return 0;
	}
	
	/**
	 * Differs from ADSendMail_sendsave only in the text and in the int 2 paired with Folder.DRAFT.
	 */
	public static int ADSendMail_save(Env env){
		String strTos[]=new String[1];
		strTos[0]="a1@a.com";
		File files[]=new File[1];
		files[0]=new File("D:\\temp\\server.xml");
		R_MessageAdmin.ADSendMessage(env,"\"测试\" <a2@a.com>", strTos, "test中文标题 subject x", "testyyyeee中文邮件体xxx body ", false, files, false,2,Folder.DRAFT);
		return 0;
	}
	
	/**
	 * Requests range 0 to 10 of folder "new"; the loop depends only on the list size, so it prints
	 * whatever entries were added even when the status is nonzero.
	 */
	public static int getRMessagelist(Env env){
		ArrayList<R_Message> alRMessage=new ArrayList<R_Message>();
		int iRet=R_MessageAdmin.getRMessageList(env, "a1", "a.com", "new", 0, 10,alRMessage);
		R_Message rm=null;
		for(int i=0;i<alRMessage.size();i++){
			rm=alRMessage.get(i);
			System.out.println(rm.Subject);
		}
		return iRet;
	}
	/**
	 * Looks up one message by its id; a null result is skipped rather than printed.
	 */
	public static int getRMessage(Env env){
		R_Message rm=R_MessageAdmin.getRMessage(env, "a1", "a.com", "new", "151987267988_5376_ibm-d6bb88aa29a");
		if(rm!=null){
			System.out.println(rm.Subject);
		}
		return 0;
	}
	
	/**
	 * Same id lookup as getRMessage, but returns the content as one string; null is skipped.
	 */
	public static int getRMessageContent(Env env){
		String strContent=R_MessageAdmin.getRMessageContent(env, "a1", "a.com", "new", "151987267988_5376_ibm-d6bb88aa29a");
		if(strContent!=null){
			System.out.println(strContent);
		}
		return 0;
	}

	
	/**
	 * The action constant names which field changeProfile applies, so only max_mailbox_size gets a
	 * value; an otherwise empty UserProfile is still attached.
	 */
	public static void testChangeMailboxSize(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="a1";
		ua.m_domain="a.com";
		
		ua.m_UserProfile=new UserProfile(ua.username,ua.m_domain);
		ua.max_mailbox_size=10000;
		
		R_UserAccount.changeProfile(env, rua,R_UserAccount.ACTION_PROFILE_MAX_MAILBOX_SIZE);
	}
	
	/**
	 * Sets profile and module fields, then joins four action constants with + so one call requests
	 * the changes to disable_changepwd, disable_profile, wm_max_attachment_size and
	 * max_mailbox_size.
	 */
	public static void testChangeProfile(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="a1";  
		ua.m_domain="a.com";
		
		ua.m_UserProfile=new UserProfile(ua.username,ua.m_domain);
		ua.m_UserProfile.first_name="aa1";
		ua.m_UserProfile.mobile="13900000002";
		ua.max_mailbox_size=10000;

		ua.m_UserModule=new UserModule(ua.username,ua.m_domain);
		ua.m_UserModule.fm_enable=true;
		ua.m_UserModule.fm_size=200;
		ua.m_UserModule.disable_changepwd=true;
		ua.m_UserModule.disable_profile=true;
		ua.m_UserModule.wm_max_attachment_size=1024;
		
		R_UserAccount.changeProfile(env, rua,R_UserAccount.ACTION_PROFILE_DISABLE_CHANGEPWD
				+R_UserAccount.ACTION_PROFILE_DISABLE_PROFILE
				+R_UserAccount.ACTION_PROFILE_WM_MAX_ATTACHMENT_SIZE
				+R_UserAccount.ACTION_PROFILE_MAX_MAILBOX_SIZE);
			
	}
	
	/**
	 * Only ACTION_PROFILE_WM_MAX_ATTACHMENT_SIZE is passed, naming the attachment-size field as
	 * the change.
	 */
	public static void testChangeProfile_WM_MaxSize(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="a1";  
		ua.m_domain="a.com";
		ua.m_UserProfile=new UserProfile(ua.username,ua.m_domain);
		ua.m_UserProfile.first_name="aa1";
		
		ua.m_UserModule=new UserModule(ua.username,ua.m_domain);
		ua.m_UserModule.wm_max_attachment_size=1024;
		
		R_UserAccount.changeProfile(env, rua,R_UserAccount.ACTION_PROFILE_WM_MAX_ATTACHMENT_SIZE);
	}
	
	/**
	 * Sets usertype to usertype_DOMAINADMIN and passes an empty action argument, with profile and
	 * module attached but unfilled.
	 */
	public static void testChangeProfile_UserType(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.usertype=UserAccount.usertype_DOMAINADMIN;
		ua.username="a1";  
		ua.m_domain="a.com";
		ua.m_UserProfile=new UserProfile(ua.username,ua.m_domain);		
		ua.m_UserModule=new UserModule(ua.username,ua.m_domain);
		R_UserAccount.changeProfile(env, rua,"");
	}
	
	
	
	
	
	
	
	public static void testGetUserAccount(Env env){
		UserAccount ua=R_UserAccount.getUserAccount(env, "a1", "a.com");
		ua=null;
	}
	
	/**
	 * getPublicAddressFolder returns an AddressList holding addresses and sub-folders; a null
	 * result ends the method. Both loops cast entries taken from the lists and cache the size in
	 * iLen before iterating.
	 */
	public static void testAddressBook(Env env){
		AddressList al=R_Addressbook.getPublicAddressFolder(env);
		if(al==null){
			return;
		}
		Address addr=null;
		for(int i=0, iLen=al.alAddress.size();i<iLen;i++){
			addr=(Address)al.alAddress.get(i);
		}
		AddressFolder subaf=null;
		for(int i=0,iLen=al.alAddressFolder.size();i<iLen;i++){
			subaf=(AddressFolder)al.alAddressFolder.get(i);
		}
		
		
	}
	/**
	 * Adds the address under the folder whose id is "f002".
	 */
	public static void testAddPublicAddress(Env env){
		Address addr=new Address();
		addr.m_id="ad001";
		addr.Name="测试地址";
		addr.EmailAddress="tester@mail.example";
		int iRet=R_Addressbook.addPublicAddress_sid(env,"f002",addr);
		iRet=0;
	}
	
	public static void testDeletePublicAddress(Env env){
		int iRet=R_Addressbook.deletePublicAddress_sid(env,"li");
		iRet=0;
	}
	/**
	 * Both arguments are slash-prefixed folder references.
	 */
	public static void testDeleteFolder(Env env){
		int iRet=R_Addressbook.deletePublicFolder_ref(env,"/f001","/f002");
	}
	
	public static void deletePublicAddress_foldersid_sid(Env env){
		int iRet=R_Addressbook.deletePublicAddress_foldersid_sid(env,"f1","a30");
	}
	
	/**
	 * The parent id is ""; testAddPublicFolder_sidlist_ref passes null in the same position.
	 */
	public static void testAddFolder(Env env){
		AddressFolder af1=new AddressFolder();
		af1.m_FolderName="21";
		af1.m_foldertype="public";
		af1.m_id="f002";
		int iRet=R_Addressbook.addPublicFolder_sid(env,"",af1);
		iRet=0;
	}
	
	/**
	 * Adds the same folder object under parent f1 and then f2; the second status overwrites the
	 * first.
	 */
	public static void addPublicFolder_sid_ref(Env env){
		AddressFolder af1=new AddressFolder();
		af1.m_FolderName="21";
		af1.m_foldertype="public";
		af1.m_id="f002";
		int iRet=R_Addressbook.addPublicFolder_sid_ref(env,"f1",af1);

		iRet=R_Addressbook.addPublicFolder_sid_ref(env,"f2",af1);

	}
	
	/**
	 * Removes folder f002 from parent f1 and then from f2, one call per parent.
	 */
	public static void deletePublicFolder_ssid(Env env){
		AddressFolder af1=new AddressFolder();
		af1.m_FolderName="21";
		af1.m_foldertype="public";
		af1.m_id="f002";
		
		int iRet=R_Addressbook.deletePublicFolder_ssid(env,"f1","f002");
		iRet=R_Addressbook.deletePublicFolder_ssid(env,"f2","f002");
	}
	
	/**
	 * Only Name is set on the new Enterprise.
	 */
	public static int testAddEnterprise(Env env){
		Enterprise e = new Enterprise();
		e.Name="某公司testapixx";
		return R_Organization.addEnterprise(env, e);
	}
	
	public static int testDelEnterprise(Env env){
		Enterprise e = new Enterprise();
		e.Name="某公司testapi1";
		return R_Organization.delEnterprise(env,e);
	}
	/**
	 * This updateEnterprise overload takes the old name and then the new name as strings.
	 */
	public static int testUpdateEnterprise(Env env){
		Enterprise e = new Enterprise();
		e.Name="某公司testapi";
		return R_Organization.updateEnterprise(env, "某公司testapi", "某公司testapi1");
	}
	
	
	/**
	 * Arguments are enterprise path, parent department path and the department; here the parent is
	 * null, while testAddSubDepartment passes a path such as "/市场部/组1".
	 */
	public static int testAddDepartment(Env env){
		Department d = new Department();
		d.Name= "市场部2x";
		return R_Organization.addDepartment(env, "/某公司1", null, d);
	}
	
	/**
	 * Enterprise name first, then the department path to delete.
	 */
	public static int testDelDepartment_byName(Env env){
		
		return R_Organization.delDepartment_byName(env,"某公司1","/更新3");
	}
	
	/**
	 * Arguments are enterprise, current department path, then new name.
	 */
	public static int testUpdateDepartment_byName(Env env){
		
		return R_Organization.updateDepartment_byName(env,"某公司1","/市场部2x", "更新3");
	}
	
	/**
	 * Gives the new department Id "10001" under parent uid "10000". After testAddDepartment_byId
	 * creates 1000 and then 10000, this completes the chain whose id path "/1000/10000/10001" is
	 * used by the _byId delete and update drivers.
	 */
	public static int testAddDepartment_byParentUid(Env env){
		
		Department d = new Department();
		d.Name= "市场部21";
		d.Id="10001";
		return R_Organization.addDepartment_byParentUid(env, "某公司1","10000", d);
	}
	
	/**
	 * Addresses the department by its id path rather than by name or single uid.
	 */
	public static int testDelDepartment_byId(Env env){
		return R_Organization.delDepartment_byId(env,"某公司1", "/1000/10000/10001");
	}
	
	public static int testUpdateDepartment_byId(Env env){
		
		return R_Organization.updateDepartment_byId(env,"某公司1","/1000/10000/10001", "更新2");
	}
	
	public static int testDelDepartment_byUid(Env env){
		return R_Organization.delDepartment_byUid(env,"某公司1","10001");
	}

	public static int testUpdateDepartment_byUid(Env env){
		return R_Organization.updateDepartment_byUid(env,"某公司1","10001", "更改后部门");
	}
	
	/**
	 * Sets the sort value of department "007" in that enterprise to 5.
	 */
	public static int testUpdateDepartment_sort_byUid(Env env){
		return R_Organization.updateDepartment_sort_byUid(env,"测试企业","007",5);
	}
	public static int testAddSubDepartment(Env env){
		Department d = new Department();
		d.Name= "组1.1";
		return R_Organization.addDepartment(env, "/某公司1", "/市场部/组1", d);
	}
	
	/**
	 * Creates "1000" with an empty parent uid, then "10000" with parent "1000"; the parent must
	 * exist first, so the order matters. Only the second status is returned.
	 */
	public static int testAddDepartment_byId(Env env){
		Department d = new Department();
		d.Name= "部门1";
		d.Id="1000";
		d.Desc="自编码";
		int iRet = R_Organization.addDepartment_byParentUid(env, "某公司1","", d);
		
		d = new Department();
		d.Name= "部门1.1";
		d.Id="10000";
		d.Desc="自编码";
		iRet = R_Organization.addDepartment_byParentUid(env, "某公司1","1000", d);
		return iRet;
	}
	
	
	public static int moveDepartment(Env env){
		return R_Organization.moveDepartment_byId(env,"测试公司","/002",-1);
	}
	
	/**
	 * Argument order is domain, then user, then enterprise and department id.
	 */
	public static int testSetUserOrgnaization_departmentid(Env env){
		return R_UserAccount.setUserOrganization_departmentid(env, "a.com", "a1", "某公司1","10000");
	}
	
	/**
	 * Same method with an int 10 added after the department id.
	 */
	public static int testSetUserOrgnaization_sort_departmentid(Env env){
		return R_UserAccount.setUserOrganization_departmentid(env, "a.com", "a1","测试企业", "yf",10);
	}
	
	
	public static int testUnsetUserOrgnaization_departmentid(Env env){
		return R_UserAccount.unsetUserOrganization_departmentid(env, "a.com", "a1","某公司1", "10000");
	}
	
	/**
	 * Unassigns by a full id path; the next driver does the same by a name path.
	 */
	public static int testUnsetUserOrgnaization_id(Env env){
		return R_UserAccount.unsetUserOrganization_id(env, "a.com", "a1","/1223451097110/1223451097112/1223453349813");
	}
	
	public static int testUnsetUserOrgnaization_name(Env env){
		return R_UserAccount.unsetUserOrganization_name(env, "a.com", "a10", "/某公司1/部门1/部门1.1");
	}
	
	public static int testSetUserOrgnaization(Env env){
		return R_UserAccount.setUserOrganization_name(env, "a.com", "a1","/某公司1/市场部/组1");
	}
	
	public static int testActionLogout(Env env){
		return R_Action.Logout(env,"a1","a.com");
	}
	
	/**
	 * The int return is the status; the session id comes back through the StringBuffer
	 * out-parameter.
	 */
	public static int testActionLogin(Env env){
		StringBuffer sb=new StringBuffer();
		int iRet=R_Action.login(env,"a1","a.com","PASSWORD",600,sb);
		String sid=sb.toString();
		return iRet;
	}
	
	/**
	 * Same out-parameter pattern as testActionLogin, but without a password argument.
	 */
	public static int testActionLoginSid(Env env){
		StringBuffer sb=new StringBuffer();
		int iRet=R_Action.getLoginSid(env,"aa4","a.com",600,sb);
		String sid=sb.toString();
		return iRet;
	}
	
	public static int testActionLoginSession(Env env){
		StringBuffer sb=new StringBuffer();
		int iRet=R_Action.login_Session(env,"a66","a.com","a66",sb);
		String sid=sb.toString();
		return iRet;
	}

	/**
	 * Takes a single DN-style name in place of user and domain.
	 */
	public static int testActionLoginByDN(Env env){
		StringBuffer sb=new StringBuffer();
		int iRet=R_Action.loginByDN(env,"aa",600,sb);
		String sid=sb.toString();
		return iRet;
	}
	
	/**
	 * Only DomainName is set on the new domain.
	 */
	public static int createDomain(Env env) {
		R_Domain rd = new R_Domain();
		rd.m_domain = new Domain();
		rd.m_domain.DomainName="testdx.com"; 
		return R_Domain.createDomain(env, rd);
	}
	
	/**
	 * The two action constants joined with + name HeloDomain and DomainDesc as the fields to
	 * update.
	 */
	public static int updateDomain(Env env){
		R_Domain rd = new R_Domain();
		rd.m_domain = new Domain();
		rd.m_domain.DomainName="a.com";
		rd.m_domain.HeloDomain ="mail1.a.com";
		rd.m_domain.DomainDesc ="域描述";
		
		return R_Domain.updateDomain(env, rd, R_Domain.ACTION_UPDATE_HeloDomain+R_Domain.ACTION_UPDATE_DomainDesc);
	}
	
	public static int deleteDomain(Env env){
		return R_Domain.deleteDomain(env, "g.com");
	}
	
	/**
	 * getSMS fills alRet; the size check avoids get(0) on an empty list.
	 */
	public static int getSMS(Env env){
		int iRet = 0;
		ArrayList<SMS> alRet=new ArrayList<SMS>();
		SMS sms=null;
		iRet=R_SMS.getSMS(env, alRet);
		int s = alRet.size();
		if(s>0)
			sms=alRet.get(0);
		return iRet;
	}
	
	/**
	 * Changes only the mobile number, via ACTION_PROFILE_MOBILE. A status of 0 maps to true and
	 * anything else to false, with a printed message for each case.
	 */
	public static boolean editPhone(Env env,String username,String mobile){
		boolean successfull=false;
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username=username;
		ua.m_domain="a.com";
		ua.m_UserProfile=new UserProfile(ua.username,ua.m_domain);
		ua.m_UserProfile.mobile=mobile;
		int iRet=R_UserAccount.changeProfile(env, rua,R_UserAccount.ACTION_PROFILE_MOBILE);
		System.out.println("iRet"+iRet);
		if (iRet==0){
			System.out.println("修改手机号成功");
			successfull=true;
		}else{
			System.out.println("修改手机号失败");
			successfull=false;
		}
		return successfull;
	}
	
	/**
	 * Prints the time before and after replacePublicAddress; the difference is the elapsed time,
	 * e.g. 1000 and 3500 give 2500 ms.
	 */
	public static void replaceAddressbook(Env env){
		long l=System.currentTimeMillis();
		File f=new File("E:\\temp\\address.xml");
		System.out.println("开始时间："+l);
		R_Addressbook.replacePublicAddress(env,f);
		l=System.currentTimeMillis();
		System.out.println("结束时间："+l);
	}
	
	/**
	 * Prints the username of each account returned for the domain.
	 */
	public static void testGetAccountList(Env env){
		ArrayList<UserAccount> al=R_UserAccount.getUserAccountList(env, "a.com");
		UserAccount ua=null;
		int iSize=al.size();
		for(int i=0;i<iSize;i++){
			ua=al.get(i);
			System.out.println("ua:"+ua.username);
		}
		iSize=0;
	}
	
	/**
	 * Creates f001 with a null parent, then f002 with a parent list holding "f001"; f001 must
	 * exist before the second call.
	 */
	public static void testAddPublicFolder_sidlist_ref(Env env){
		AddressFolder af1=new AddressFolder();
		af1.m_FolderName="f001_name";
		af1.m_foldertype="public";
		af1.m_id="f001";
		ArrayList<String> alSid=new ArrayList<String> ();
		int iRet=R_Addressbook.addPublicFolder_sid(env,null,af1);

		af1=new AddressFolder();
		af1.m_FolderName="f002_name";
		af1.m_foldertype="public";
		af1.m_id="f002";
		alSid=new ArrayList<String> ();
		alSid.add("f001");
		iRet=R_Addressbook.addPublicFolder_sidlist_ref(env,alSid,af1);
		iRet=0;
	}
	
	/**
	 * Passes a list of parent folder ids, a list of addresses and a boolean flag in one call.
	 */
	public static void testAddPublicAddressList_sidlist(Env env){
		Address addr=new Address();
		addr.m_id="ad001";
		addr.Name="测试地址";
		addr.EmailAddress="tester@mail.example";
		
		ArrayList<String> alSid=new ArrayList<String> ();
		alSid.add("f001");
		
		ArrayList<Address> alAddress=new ArrayList<Address>();
		alAddress.add(addr);
		R_Addressbook.addPublicAddressList_sidlist(env, alSid, alAddress, true);
	}
	
	
	/**
	 * Adds a send-type monitor named "filter1" between two addresses; the first argument is null.
	 */
	public static void testAddMailmonitor(Env env){
		int iRet=R_Admin.addMailmonitor(env, null, R_Admin.MONITOR_TYPE_SEND, "filter1",  "a1@a.com", "a3@a.com");
		iRet=0;
	}
	
	/**
	 * The removal uses the same type and filter name as testAddMailmonitor.
	 */
	public static void testRemoveMailmonitor(Env env){
		int iRet=R_Admin.removeMailmonitor(env, null, R_Admin.MONITOR_TYPE_SEND, "filter1");
		iRet=0;
	}
	
	
	/**
	 * An instance method, so unlike most drivers it needs a TestApi object. The raw list is read
	 * by casting each entry to Department.
	 */
	public void getUserOrgList(Env env){
		R_UserAccount rua=new R_UserAccount();
		rua.m_useraccount=new UserAccount();
		UserAccount ua=rua.m_useraccount;
		ua.username="test1";  
		ua.m_domain="test.com";
		ArrayList iRet= R_UserAccount.getUserOrgList(env, rua,R_UserAccount.ACTION_GetUserOrgList);
		for(int i=0;i<iRet.size();i++){
			Department department=(Department)iRet.get(i);
		}
	}
	
	public void setUserOrganization_sort_byid(Env env){
		R_UserAccount.setUserOrganization_sort_byid(env, "test.com", "test", "/1311642967621/100", 9999);
	}
	
	/**
	 * Intended order is add, then testRenameUserFolder, then testdelUserFolder, which deletes the
	 * name the rename produced.
	 */
	public static int testAddUserFolder(Env env){
		int iRet = 0;
		iRet = R_FolderAdmin.addFolder(env, "test", "test.com", "重要邮件文件夹");
		return iRet;
	}
	
	
	public static int testdelUserFolder(Env env){
		int iRet = 0;
		iRet = R_FolderAdmin.delFolder(env, "test", "test.com", "公司重要邮件");
		return iRet;
	}
		
	public static int testRenameUserFolder(Env env){
		int iRet = 0;
		iRet = R_FolderAdmin.renameFolder(env, "test", "test.com", "重要邮件文件夹","公司重要邮件");
		return iRet;
	}
	
	public static int testResetUserOrgnaization(Env env){

		return R_UserAccount.reSetUserOrganization(env, "1.com", "s1", "测试企业");
	}
	
	/**
	 * clearUserOrgList takes enterprise, domain, user, unlike the domain-first order of the set
	 * and unset calls.
	 */
	public static int testResetUserDept(Env env){

		return R_UserAccount.clearUserOrgList(env, "测试企业", "1.com", "a");
	}
	
	/**
	 * Sets Id, Name, bound domain and mail address on the new enterprise.
	 */
	public static int testAddOrg(Env env){
		Enterprise  e =new Enterprise();
		e.Id="sh1";
		e.Name="示例集团1";
		e.binddomain="tb1.prg";
		e.MailAddress="staff@org1.example";
		return R_Organization.addEnterprise(env, e);
	}
	
	/**
	 * First adds department "1" under "xxb" in the enterprise, then nests departments under it.
	 * Only the last status is returned.
	 */
	public static int testAddDept(Env env){
		Department d = new Department();
		d.Name= "1";
		d.Id="1";
		d.MailAddress="xxb@sh.com";
		int iRet = R_Organization.addDepartment(env, "示例集团", "xxb",  d);
		System.out.println("iRet1:"+iRet);
		// each new department is added under the previous one
		for(int i=1;i<100;i++){
			// Name and Id are both i+1 as text and the parent is i: i=1 puts "2" under "1", and
			// the loop stops after i=99 puts "100" under "99".
			d = new Department();
			d.Name= (i+1)+"";
			d.Id=(i+1)+"";
			 iRet = R_Organization.addDepartment(env, "示例集团", i+"",  d);
			System.out.println((i+1)+"==iRet:"+iRet);
				
		}
		return iRet;
	}
	
	public static int testUpdateOrg(Env env){
		Enterprise  e =new Enterprise();
		e.Id="sh";
		e.Name="示例集团";
		e.binddomain="tb.prg";
		e.MailAddress="staff@org.example";
		return R_Organization.updateEnterprise(env, e);
	}
	
	/**
	 * Department is matched under enterprise "sh" with an empty second argument; the trailing
	 * spaces in Name are sent as-is.
	 */
	public static int testUpdateDepartment(Env env){
	Department d = new Department();
	d.Id="xxb";
	d.Name="信息1部  ";
	d.MailAddress="xxb@sh.com";
	return R_Organization.updateDepartment(env, "sh", "", d);
	}
}
