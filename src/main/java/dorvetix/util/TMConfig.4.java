package dorvetix.util;

import java.io.File;
import java.util.Date;

import dorvetix.ldap.ad.LDAPOU;
import dorvetix.security.SecAdmin;

import ixletec.TConfig;

/**
 * Runtime settings for the mail server, held as public mutable fields and filled from one
 * configuration file by init. Callers read the fields directly, so a value read before init
 * returns still holds its initializer.
 */
public class TMConfig implements TConfig
{
	/**
	 * Initializers act as defaults only for keys that init checks for emptiness before assigning.
	 * Keys read without that check replace these values on every successful load, even when the
	 * key is absent.
	 */
	public String				USER_AUTH_TYPE			= "TXT";
	/**
	 * Overwritten without an emptiness check in init, so postmaster@root survives only until the
	 * first successful load.
	 */
	public String 				POSTMASTER				= "postmaster@root";
	public String 				ERRORS_ADMIN			= "errors_admin@root";
	public String 				SUGGEST_ADMIN			= "postmaster@root";
	public String 				LOG_LEVEL				= "ERROR";
	public int					CLUSTERNODEID			= 0;
	public int					LOG_LANGUAGE			= LOG_LANGUAGE_ENGLISH;
	public String				ERRORS_MESSAGE_ATTACH_TYPE = "NO_INCLUDE_ORGMSG";
	
	/**
	 * Overwritten without an emptiness check in init, so 50 lasts only until a file has been
	 * loaded.
	 */
	public int 					ALARM_MSGBOX_SIZE 		= 50;		//邮箱空间告警最小值
	public int 					ALARM_MAILDIR_SIZE 		= 500;		//目录空间告警最小值
	public int 					ALARM_LOGPATH_SIZE		= 100;		//日志路径空间告警的最小值
	public String 				SYS_MAILDIR				= "";
	public boolean				SYS_MAILDIR_USEHASH		= false;	
	/**
	 * Static, so every init call on any instance replaces this one shared value for all instances.
	 */
	public static String 	    SYS_MAILINDEX			= "MailIndex2";	
	public int 					SYS_SEARCHSERVER_TYPE 	= 0;
	public int 					SYS_AUTORUN_TYPE        = 0;
	public String 				SYS_BACKUP_PATH			= "";
	public String 				SYS_USERACCOUNTINTERFACE_CLASS	= "";
	public boolean				SYS_USE_TXTUSERCACHE	= false;
	public int					SYS_CLEAR_TXTUSERCACHE_INTERVAL = 1800;
	public boolean				SYS_LOG_DIRECTLY		= false;
	public boolean				SYS_LOG_MSGDETAIL		= false;
	public boolean				SYS_ENABLE_CSC			= true;
	public boolean				SYS_USE_TBOX			= false;
	public boolean				SYS_LOG_USERACTION		= false;
	public int					SYS_LOG_MAXSIZE			= 2000;
	public boolean				SYS_ENABLE_MAIL_TRACE	= false;
	public boolean				SYS_ENABLE_THREADTRACE	= false;
	public boolean				SYS_LOG_THREADTRACE		= false;
	public boolean				SYS_ENABLE_MEMORYTRACE 	= false;
	/**
	 * Kept when the file gives an empty encoding, because init only assigns this key when it is
	 * non-empty.
	 */
	public String 				SYS_DEFAULT_ENCODING 	= "GBK";
	public String 				SYS_FILTER_ACTION_TYPE 	= "0";
	public int 					SYS_POSTMASTER_INBOX_DELETE_INTERVAL = 0;
	public int 					SYS_MAIL_AUTO_DELETE_INTERVAL = 0;
	public int 					SYS_MAIL_AUTO_DELETE_INTERVAL_SEND = 0;
	public int 					SYS_LOG_DELETE_INTERVAL	= 0;
	public int 					SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL	= 0;
	public int 					SYS_LOG_MSGDETAIL_DELETE_INTERVAL	= 0;
	public String 				SYS_INPUT_MAIL_CONVERTOR =  "";
	public String				SYS_API_USERNAME		= "";
	public String				SYS_API_PASSWORD		= "";
	public String				SYS_TOKENAUTH_PASSWORD	= "";
	/**
	 * Same empty-check guard as the encoding, so LITTLE_ENGIAN stays in place when the key is
	 * empty.
	 */
	public String				SYS_OSENGIAN			= "LITTLE_ENGIAN";
	public String				SYS_APPROVE_ACCOUNT		= "";
	public String				SYS_APPROVE_RCPT_ACCOUNT= "";
	public String				SYS_CUSTOMACTION_MESSAGEPROCESS	= "";
	public String				SYS_CUSTOMACTION_NEWMAIL		= "";
	public String				SYS_CUSTOMACTION_SYNCUSERACCOUNT	= "";
	public int 					SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL=0;
	public String				SYS_CUSTOMACTION_SYNCPASSWORD	= "";
	public String				SYS_CUSTOMACTION_LOGINCLASS		= "";
	public String				SYS_WEB_AUTH_CLASS		= "";
	public String				SYS_WEB_TEMP_PATH		= "";
	public String				SYS_TEMP_PATH			= "";
	public String				SYS_LOG_PATH			= "";
	public boolean				SYS_APPROVE_NEWAPPROVENOTE		= false;
	public int					SYS_APPROVE_NOTE_PERIOD	= 0;
	public boolean				SYS_GATEWAY_MODE		= false;
	public boolean  			SYS_ONLYUSEALIAS		= false;
	public boolean				SYS_GATEWAY_AUTH_BACKEND 		= false;
	public String				SYS_GATEWAY_DEFAULT_DOMAIN 		= "";
	public boolean  			SYS_CANNOT_WITHDRAW_IFREAD		= false;
	/**
	 * Replaced without a guard in init; this loopback default holds only before the first load.
	 */
	public String 				MAILSTORE_SERVER		= "127.0.0.1";
	public int 					MAILSTORE_PORT			= 8890;
	public int					JOB_CLEAN_SPAMVIRUSMSG_INTERVAL	= 1;
	public int 					JOB_AUTO_MAKEUSERINDEX_INTERVAL = 1;
	public int 					JOB_SENDSOMETIME 		= 10;
	public int 					WM_SMS_SEND_INTERVAL 	= 10;
	public boolean 				WM_SMS_ENABLE 			= false;
	public String 				WM_SMS_PORT 			= "com1:";
	public int 					WM_SMS_BAUD_RATE 		= 9600;
	public String 				WM_SMS_SMSC 			= "";
	/**
	 * Replaced without a guard in init, so 140 holds only before the first load.
	 */
	public int 					WM_SMS_MAX_LEN 			= 140;
	public String				WM_SMS_SEND_FREQ		= "";
	public int 					WM_SMS_FAIL_RETRY_TIMES	= 0;
	
	/**
	 * Loads every setting from the file at filename into this instance. It returns early with no
	 * field changed when ConfParam.Open reports failure. Collections are cleared and rebuilt, so
	 * the method can be called again to reload.
	 */
	public void init(String filename)
	{
		// new String(filename) throws on a null argument, so a null name fails here before any
		// file access.
		m_ServerFile = new String(filename);
		// A fresh parser on each call, so nothing parsed by an earlier load leaks into this one.
		ConfParam tempCF = new ConfParam();
		// Open returns a positive value on failure. Returning here leaves every field as it was,
		// including the initializers on a first call.
		if(tempCF.Open(m_ServerFile)>0)
			return ;
		// Printed only after a successful open, so the console shows which file actually took
		// effect.
		System.out.println("conf file:"+filename);
		// Uses the same path that was opened, so the stored timestamp belongs to the file whose
		// contents are loaded below.
		File f = new File(m_ServerFile);
		// File.lastModified yields milliseconds since the epoch, or 0 if the file cannot be read.
		lastModifyTime = f.lastModified();
		// Set as soon as the file opens, before any individual value has been read.
		bSuccessLoad = true;
		
		// MODIFYTIME is read as an attribute of the top-level DORVETIX element, not as a nested
		// key.
		Param tempParam = tempCF.GetParam("DORVETIX");
		// The attribute is expected to hold a millisecond count since the epoch. For example,
		// "86400000" means one day after the epoch.
		String strDateTemp = tempParam.getAttribte("MODIFYTIME");
		try{
			// Long.valueOf throws on null, empty or non-numeric text. The catch below handles all
			// of these the same way.
			ModifyTime = new Date(Long.valueOf(strDateTemp).longValue());
		}catch(Exception e)
		{
			// A missing or unparsable stamp becomes the load time itself, so ModifyTime is never
			// left null after a successful open.
			ModifyTime = new Date();
		}
		
		
		//general Config
		USER_AUTH_TYPE = tempCF.GetParamString("DORVETIX.GENERAL.USER_AUTH_TYPE");
		// Like USER_AUTH_TYPE above, these general keys are copied as returned. An empty key
		// clears the address instead of keeping the initializer.
		POSTMASTER = tempCF.GetParamString("DORVETIX.GENERAL.POSTMASTER");
		ERRORS_ADMIN = tempCF.GetParamString("DORVETIX.GENERAL.ERRORS_ADMIN");
		SUGGEST_ADMIN = tempCF.GetParamString("DORVETIX.GENERAL.SUGGEST_ADMIN");
		LOG_LEVEL = tempCF.GetParamString("DORVETIX.GENERAL.LOG_LEVEL");
		// The log language is stored as an integer code and compared against the LOG_LANGUAGE_
		// constants.
		LOG_LANGUAGE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.LOG_LANGUAGE"));
		ERRORS_MESSAGE_ATTACH_TYPE = tempCF.GetParamString("DORVETIX.GENERAL.ERRORS_MESSAGE_ATTACH_TYPE");
		
		
		
		// This guarded pattern is used for keys whose initializer must survive an empty entry.
		// sTemp.equals relies on GetParamString never returning null.
		String sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_DEFAULT_ENCODING");
		if(sTemp.equals("")==false)
		{
			SYS_DEFAULT_ENCODING = 	sTemp;
		}
		// Kept at the empty initializer unless the file names a convertor.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_INPUT_MAIL_CONVERTOR");
		if(sTemp.equals("")==false)
		{
			SYS_INPUT_MAIL_CONVERTOR = 	sTemp;
		}
		// The API user name stays empty unless configured. The API password further down uses the
		// same guard.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_API_USERNAME");
		if(sTemp.equals("")==false)
		{
			SYS_API_USERNAME = 	sTemp;
		}		
		// Approval accounts are set only when present, so an empty key leaves the previous value
		// in place on a reload.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_APPROVE_ACCOUNT");
		if(sTemp.equals("")==false)
		{
			SYS_APPROVE_ACCOUNT = 	sTemp;
		}
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_APPROVE_RCPT_ACCOUNT");
		if(sTemp.equals("")==false)
		{
			SYS_APPROVE_RCPT_ACCOUNT = 	sTemp;
		}
		
		// The three custom-action hooks here only take non-empty values. A reload with the key
		// removed keeps the prior setting.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CUSTOMACTION_MESSAGEPROCESS");
		if(sTemp.equals("")==false)
		{
			SYS_CUSTOMACTION_MESSAGEPROCESS = 	sTemp;
		}
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CUSTOMACTION_NEWMAIL");
		if(sTemp.equals("")==false)
		{
			SYS_CUSTOMACTION_NEWMAIL = 	sTemp;
		}
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CUSTOMACTION_SYNCUSERACCOUNT");
		if(sTemp.equals("")==false)
		{
			SYS_CUSTOMACTION_SYNCUSERACCOUNT = 	sTemp;
		}
		// Unlike the hooks above, these two are copied even when empty, so removing the key clears
		// them.
		SYS_CUSTOMACTION_SYNCPASSWORD = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CUSTOMACTION_SYNCPASSWORD");
		SYS_CUSTOMACTION_LOGINCLASS = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CUSTOMACTION_LOGINCLASS");
		// Only a non-empty entry is parsed. An empty one keeps the current interval, which starts
		// at 0.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL");
		if(sTemp.equals("")==false)
		{
			SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL = Util.getInt4String(sTemp);
		}
		// Both the web auth class and the web temp path keep their prior value when the key is
		// empty.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_WEB_AUTH_CLASS");
		if(sTemp.equals("")==false)
		{
			SYS_WEB_AUTH_CLASS = 	sTemp;
		}
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_WEB_TEMP_PATH");
		if(sTemp.equals("")==false)
		{
			SYS_WEB_TEMP_PATH = 	sTemp;
		}
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_WEB_TEMP_PATH");

		SYS_WEB_TEMP_PATH = 	sTemp;
		// Copied with no empty check, so an absent key sets the temp path to whatever
		// GetParamString returns for it.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_TEMP_PATH");

		SYS_TEMP_PATH = 	sTemp;
		
		// Same unguarded copy as the temp path. The log path has no fallback to the initializer.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_PATH");

		SYS_LOG_PATH = 	sTemp;
		
		
		// The boolean settings from here on are converted by Util.getBool4String with no emptiness
		// guard. An absent key gives that helper's result for empty input rather than the
		// initializer.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_APPROVE_NEWAPPROVENOTE");
		SYS_APPROVE_NEWAPPROVENOTE = Util.getBool4String(sTemp);
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_APPROVE_NOTE_PERIOD");
		// The note period is parsed unconditionally, so an absent key yields getInt4String's
		// result for empty text.
		SYS_APPROVE_NOTE_PERIOD = Util.getInt4String(sTemp);
		
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_GATEWAY_MODE");
		SYS_GATEWAY_MODE = Util.getBool4String(sTemp);
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_GATEWAY_AUTH_BACKEND");
		SYS_GATEWAY_AUTH_BACKEND = Util.getBool4String(sTemp);
		
		// The default domain is copied as returned, even when empty.
		SYS_GATEWAY_DEFAULT_DOMAIN = tempCF.GetParamString("DORVETIX.GENERAL.SYS_GATEWAY_DEFAULT_DOMAIN");
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_ONLYUSEALIAS");
		SYS_ONLYUSEALIAS = Util.getBool4String(sTemp);
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CANNOT_WITHDRAW_IFREAD");
		SYS_CANNOT_WITHDRAW_IFREAD = Util.getBool4String(sTemp);
		// The stored value is passed through Password.decode before use. It is decoded only when
		// non-empty, so an empty key keeps the current password.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_API_PASSWORD");
		if(sTemp.equals("")==false)
		{
			SYS_API_PASSWORD = 	Password.decode(sTemp);
		}
		
		// Same guarded decode as the API password.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_TOKENAUTH_PASSWORD");
		if(sTemp.equals("")==false)
		{
		SYS_TOKENAUTH_PASSWORD = 	Password.decode(sTemp);
		}
		// Guarded, so the byte-order setting keeps LITTLE_ENGIAN when the key is empty.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_OSENGIAN");
		if(sTemp.equals("")==false)
		{
			SYS_OSENGIAN = 	sTemp;
		}
		// The filter action type is a string code. It keeps "0" unless the file gives another
		// non-empty value.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_FILTER_ACTION_TYPE");
		if(sTemp.equals("")==false)
		{
			SYS_FILTER_ACTION_TYPE = 	sTemp;
		}
		// The alarm thresholds declared with defaults at the top are replaced here without a
		// guard.
		ALARM_MSGBOX_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.ALARM_MSGBOX_SIZE"));
		// The cluster node id is parsed unconditionally, so every load sets it from the file.
		CLUSTERNODEID = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.CLUSTERNODEID"));
		SYS_MAILDIR = tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAILDIR");
		// This assigns the static index name, changing it for every TMConfig instance at once.
		SYS_MAILINDEX = tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAILINDEX");
		SYS_SEARCHSERVER_TYPE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_SEARCHSERVER_TYPE"));
		SYS_AUTORUN_TYPE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_AUTORUN_TYPE"));
		// Hashed maildir layout is a boolean read without a guard, so its false initializer is
		// replaced on each load.
		SYS_MAILDIR_USEHASH = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAILDIR_USEHASH"));
		ALARM_MAILDIR_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.ALARM_MAILDIR_SIZE"));
		ALARM_LOGPATH_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.ALARM_LOGPATH_SIZE"));
		SYS_BACKUP_PATH = tempCF.GetParamString("DORVETIX.GENERAL.SYS_BACKUP_PATH");
		SYS_USERACCOUNTINTERFACE_CLASS = tempCF.GetParamString("DORVETIX.GENERAL.SYS_USERACCOUNTINTERFACE_CLASS");
		SYS_USE_TXTUSERCACHE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_USE_TXTUSERCACHE"));
		// Replaces the 1800 initializer with whatever the file yields for this key.
		SYS_CLEAR_TXTUSERCACHE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_CLEAR_TXTUSERCACHE_INTERVAL"));
		SYS_LOG_DIRECTLY = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_DIRECTLY"));
		SYS_LOG_MSGDETAIL = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_MSGDETAIL"));
		SYS_ENABLE_CSC = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_ENABLE_CSC"));
		SYS_USE_TBOX = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_USE_TBOX"));
		SYS_LOG_USERACTION = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_USERACTION"));
		// Replaces the 2000 initializer unconditionally.
		SYS_LOG_MAXSIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_MAXSIZE"));
		SYS_ENABLE_MAIL_TRACE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_ENABLE_MAIL_TRACE"));
		SYS_ENABLE_THREADTRACE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_ENABLE_THREADTRACE"));
		SYS_LOG_THREADTRACE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_THREADTRACE"));
		SYS_ENABLE_MEMORYTRACE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_ENABLE_MEMORYTRACE"));
		
		// The auto-delete and cleanup intervals below are all parsed without a guard.
		SYS_POSTMASTER_INBOX_DELETE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_POSTMASTER_INBOX_DELETE_INTERVAL"));
		SYS_MAIL_AUTO_DELETE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAIL_AUTO_DELETE_INTERVAL"));
		SYS_MAIL_AUTO_DELETE_INTERVAL_SEND = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAIL_AUTO_DELETE_INTERVAL_SEND"));
		SYS_LOG_DELETE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_DELETE_INTERVAL"));
		SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL"));
		SYS_LOG_MSGDETAIL_DELETE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_MSGDETAIL_DELETE_INTERVAL"));
		

		//Mailstore Config
		MAILSTORE_SERVER = tempCF.GetParamString("DORVETIX.MAILSTORE.MAILSTORE_SERVER");
		// Replaces the 8890 initializer unconditionally, as the server address just above replaces
		// 127.0.0.1.
		MAILSTORE_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.MAILSTORE.MAILSTORE_PORT"));
		
		
		
		// The job intervals initialized to 1, 1 and 10 are replaced unconditionally.
		JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL"));
		JOB_AUTO_MAKEUSERINDEX_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.JOB_AUTO_MAKEUSERINDEX_INTERVAL"));
		JOB_SENDSOMETIME = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.JOB_SENDSOMETIME"));
		//SMS Config
		WM_SMS_SEND_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_SEND_INTERVAL"));
		// The SMS settings below replace their initializers on every load, including the port name
		// and baud rate.
		WM_SMS_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_ENABLE"));
		WM_SMS_PORT = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_PORT");
		WM_SMS_BAUD_RATE = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_BAUD_RATE"));
		WM_SMS_SMSC = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_SMSC");
		WM_SMS_SEND_FREQ = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_SEND_FREQ");
		WM_SMS_MAX_LEN = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_MAX_LEN"));
		WM_SMS_FAIL_RETRY_TIMES = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_FAIL_RETRY_TIMES"));
		// These SMS gateway fields are declared outside this file and carry no default in view.
		// They take whatever the file yields.
		WM_SMS_SENDCLASS = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_SENDCLASS");
		WM_SMS_TURBOSMS_SERVER = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_TURBOSMS_SERVER");
		WM_SMS_TURBOSMS_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_TURBOSMS_PORT"));
		WM_SMS_TURBOSMS_USERNAME = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_TURBOSMS_USERNAME");
		WM_SMS_TURBOSMS_PASSWORD = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_TURBOSMS_PASSWORD");
		
		//MMS Config
		WM_MMS_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.MMS.WM_MMS_ENABLE"));
		
		//WEBMAIL Config
		WM_MSGVIEW_URL_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MSGVIEW_URL_ENABLE"));
		// The webmail server, port and prefix are copied as returned, with no fallback for empty
		// entries.
		WM_WEBMAIL_SERVER = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_SERVER");
		WM_WEBMAIL_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_PORT"));
		WM_WEBMAIL_PREFIX = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_PREFIX");
		WM_WEBMAIL_SERVER_DESC = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_SERVER_DESC");
		WM_SENCOND_WEBMAIL_SERVER = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SENCOND_WEBMAIL_SERVER");
		WM_SENCOND_WEBMAIL_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SENCOND_WEBMAIL_PORT"));
		WM_SENCOND_WEBMAIL_PREFIX = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SENCOND_WEBMAIL_PREFIX");
		WM_SENCOND_WEBMAIL_DESC = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SENCOND_WEBMAIL_DESC");
		
		WM_WEBMAIL_OFFICE_PREVIEW_SERVER= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_OFFICE_PREVIEW_SERVER");
		// An empty preview server falls back to the loopback address. This is the only webmail
		// host here with a built-in fallback.
		WM_WEBMAIL_OFFICE_PREVIEW_SERVER = "".equals(WM_WEBMAIL_OFFICE_PREVIEW_SERVER)?"127.0.0.1":WM_WEBMAIL_OFFICE_PREVIEW_SERVER;
		WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT"));
		// The port is treated as unset when it parses to 0. For example, an absent key gives 0 and
		// then 8100.
		WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT = WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT == 0 ? 8100 : WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT ;
		// The preview tool path has no fallback and may be empty.
		WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH");
		
		
		WM_MSGVIEW_URL_PREFIX = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MSGVIEW_URL_PREFIX");
		WM_ENABLE_USERACCOUNT_AUTOCOMPLETE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_USERACCOUNT_AUTOCOMPLETE"));
		WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN"));
		WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME"));
		WM_ENABLE_AUTOCOMPLETE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_AUTOCOMPLETE"));
		WM_AUTOCOMPLETE_SHOW_DEPAREMENT = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_AUTOCOMPLETE_SHOW_DEPAREMENT"));
		// The autocomplete count is parsed without a lower bound, so 0 or a negative value passes
		// through unchanged.
		WM_AUTOCOMPLETE_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_AUTOCOMPLETE_NUM"));
		WM_AUTO_NEWMAIL = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_AUTO_NEWMAIL"));
		WM_NEED_SIGNFOR = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_NEED_SIGNFOR"));
		WM_CACHE_MAILINDEX = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_CACHE_MAILINDEX"));
		WM_ALLOW_DOMAIN_ADDADDRFROMSYS = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOW_DOMAIN_ADDADDRFROMSYS"));
		WM_ALLOW_PERSONAL_ADDADDRFROMSYS = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOW_PERSONAL_ADDADDRFROMSYS"));
		WM_ALLOW_PERSONAL_OUTPUT_ORGLIST = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOW_PERSONAL_OUTPUT_ORGLIST"));
		WM_ONLY_SHOW_SUB_ORGLIST = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ONLY_SHOW_SUB_ORGLIST"));
		
		WM_CAN_SEND_GROUP = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_CAN_SEND_GROUP"));
		WM_CAN_ORG_SEND_GROUP = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_CAN_ORG_SEND_GROUP"));
		WM_ORG_SEND_SHOW_SUBDEPT = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ORG_SEND_SHOW_SUBDEPT"));
		WM_ENABLE_BULLETIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_BULLETIN"));
		WM_BULLETIN_IN_FAST_ZONE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_BULLETIN_IN_FAST_ZONE"));
		WM_ENABLE_INDEX_SHOW_BULLETIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_INDEX_SHOW_BULLETIN"));
		WM_MAILBOX_HIDE_SPAMBOX = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MAILBOX_HIDE_SPAMBOX"));
		WM_MAILBOX_HIDE_VIRUSBOX = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MAILBOX_HIDE_VIRUSBOX"));
		WM_MAILBOX_HIDE_EXCEPTION = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MAILBOX_HIDE_EXCEPTION"));
		
		WM_ENABLE_SCHEDULER = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_SCHEDULER"));
		WM_ENABLE_BOOKMARK = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_BOOKMARK"));
		WM_ENABLE_ADDRESSBOOK = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_ADDRESSBOOK"));
		WM_ENABLE_SHOW_REGUSER = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_SHOW_REGUSER"));
		WM_ENABLE_SHOW_ADMIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_SHOW_ADMIN"));
		WM_ENABLE_ORG = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_ORG"));
		WM_ONLY_SHOW_SHARE_ORG = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ONLY_SHOW_SHARE_ORG"));
		WM_ENABLE_FORCE_SAFELOGIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_FORCE_SAFELOGIN"));
		WM_AUTOSAVE_SENDADDRESS = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_AUTOSAVE_SENDADDRESS"));
		WM_DISABLE_SYS_SUGGEST = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DISABLE_SYS_SUGGEST"));
		WM_MAINPAGE_STYLE = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MAINPAGE_STYLE"));
		// MMS keys are read from the MMS section although they sit among webmail settings.
		WM_MMS_GATEWAY =  tempCF.GetParamString("DORVETIX.MMS.WM_MMS_GATEWAY");
		WM_MMS_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.MMS.WM_MMS_PORT"));
		WM_MMS_URL = tempCF.GetParamString("DORVETIX.MMS.WM_MMS_URL");
		WM_MMS_SENDCLASS = tempCF.GetParamString("DORVETIX.MMS.WM_MMS_SENDCLASS");
		// The large-file limits are plain integers from the file, with no range check.
		WM_LARGEFILE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LARGEFILE_INTERVAL"));
		WM_LARGEFILE_DOWNLOAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LARGEFILE_DOWNLOAD_NUM"));
		WM_LARGEFILE_MAX_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LARGEFILE_MAX_SIZE"));
		WM_LARGEFILE_AUTO_SENDMAIL_AWOKE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LARGEFILE_AUTO_SENDMAIL_AWOKE"));
		WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS"));
		// The address-book labels are copied as given and may be empty.
		WM_COMMON_CONTACT = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_COMMON_CONTACT");
		WM_ENTERPRISE_ORG = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENTERPRISE_ORG");
		WM_PERSONAL_ADDRESS = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PERSONAL_ADDRESS");
		WM_USER_GROUP= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_USER_GROUP");
		WM_BULLETIN = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_BULLETIN");
		
		// The selector order is only replaced when the key has text, so it keeps its earlier value
		// otherwise. The key is looked up twice, once to test and once to assign.
		if(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ADDRESS_LIST_SELECTOR_ORDER").length()>0)
			WM_ADDRESS_LIST_SELECTOR_ORDER= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ADDRESS_LIST_SELECTOR_ORDER");
		WM_HIDE_ADD_ADDRESS_FROM_ORG= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_ADD_ADDRESS_FROM_ORG"));  
		WM_PUBLIC_ADDRESS= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PUBLIC_ADDRESS");  
		WM_DISABLED_PRINT_SCREEN= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DISABLED_PRINT_SCREEN"));  
		WM_DISABLED_USER_LOG = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DISABLED_USER_LOG"));  
		WM_PUBLIC_ADDRESS_IN_FAST_ZONE= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PUBLIC_ADDRESS_IN_FAST_ZONE"));  
		WM_ENTERPRISE_CONTACT_IN_FAST_ZONE= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENTERPRISE_CONTACT_IN_FAST_ZONE"));  
		WM_ADDRESS_HIDE_USERGROUP= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ADDRESS_HIDE_USERGROUP"));  
		WM_ADDRESS_SEARCRANGE= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ADDRESS_SEARCRANGE");  
		WM_ADDRESS_SHOW_FIELD= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ADDRESS_SHOW_FIELD");  
		WM_DISABLED_DOWNLOAD_MAIL= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DISABLED_DOWNLOAD_MAIL"));  
		WM_DISABLED_DEFAULT_SAVEDRAFT= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DISABLED_DEFAULT_SAVEDRAFT"));
		WM_HIDE_UNREAD_MAILBOX= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_UNREAD_MAILBOX"));
		// The allowed upload file lists are kept as raw strings. Any parsing happens where they
		// are used.
		WM_ALLOWS_MAIL_UPLOAD_FILE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOWS_MAIL_UPLOAD_FILE");
		WM_ALLOWS_NETDISK_UPLOAD_FILE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOWS_NETDISK_UPLOAD_FILE");
		WM_ALLOWS_LARGE_FILE_UPLOAD_FILE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOWS_LARGE_FILE_UPLOAD_FILE");
		WM_ALLOWS_BULLETIN_UPLOAD_FILE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOWS_BULLETIN_UPLOAD_FILE");
		WM_DISABLED_MD5 = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DISABLED_MD5"));
		WM_DEFAULT_ENCODETYPE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DEFAULT_ENCODETYPE");
		// Forced safe login and the login check code come from the SEC section. Similar
		// webmail-section keys are read separately further down.
		SEC_ENABLE_FORCE_SAFELOGIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_ENABLE_FORCE_SAFELOGIN"));
		SEC_NEED_LOGIN_CHECKCODE = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_NEED_LOGIN_CHECKCODE"));
		SEC_CLOGIN_FIRST_CHANGE_PASSWORD = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_CLOGIN_FIRST_CHANGE_PASSWORD"));
		// When SecAdmin's security mode is enabled, the file's password rules are ignored.
		// SecAdmin.m_Sec must be initialized before init runs, or this line throws.
		if(SecAdmin.m_Sec.bEnable)
		{
			// Fixed values under security mode: complex passwords are always required and the
			// minimum length is 8, whatever the file says.
			SEC_NEED_COMPLEX_PASSWORD 	= true;
			SEC_PASSWORD_MIN_LENGTH	= 8;
		}else
		{
			// Without security mode, both rules come from the file. An absent length key gives
			// getInt4String's result for empty text.
			SEC_NEED_COMPLEX_PASSWORD = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_NEED_COMPLEX_PASSWORD"));
			SEC_PASSWORD_MIN_LENGTH	= Util.getInt4String(tempCF.GetParamString("DORVETIX.SEC.SEC_PASSWORD_MIN_LENGTH"));
		}
		SEC_RANDCODE_FAILTIMES	 = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEC.SEC_RANDCODE_FAILTIMES"));
		SEC_SYS_CLASS= tempCF.GetParamString("DORVETIX.SEC.SEC_SYS_CLASS");
		// The change period and its lock flag are read in both modes. Only complexity and length
		// are overridden above.
		SEC_PASSWORD_CHANGE_PERIOD = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEC.SEC_PASSWORD_CHANGE_PERIOD"));
		SEC_PASSWORD_CHANGE_PERIOD_LOCK = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_PASSWORD_CHANGE_PERIOD_LOCK"));
		SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD"));
		SEC_AHEAD_AWOKE_CHANGEPWD_DAYS = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEC.SEC_AHEAD_AWOKE_CHANGEPWD_DAYS"));
		SEC_GET_USER_PWD_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEC.SEC_GET_USER_PWD_INTERVAL"));
		//BACKUP Config
		AUTO_BACKUP_PERIOD = Util.getInt4String(tempCF.GetParamString("DORVETIX.BACKUP.AUTO_BACKUP_PERIOD"));
		AUTO_BACKUP_USERINFO = Util.getBool4String(tempCF.GetParamString("DORVETIX.BACKUP.AUTO_BACKUP_USERINFO"));
		AUTO_BACKUP_ADDRESS = Util.getBool4String(tempCF.GetParamString("DORVETIX.BACKUP.AUTO_BACKUP_ADDRESS"));
		AUTO_BACKUP_SYSCONF = Util.getBool4String(tempCF.GetParamString("DORVETIX.BACKUP.AUTO_BACKUP_SYSCONF"));
		
		
		//DBAUTH Config
		DB_URL 				= tempCF.GetParamString("DORVETIX.DBAUTH.DB_URL");
		DB_DRIVER			= tempCF.GetParamString("DORVETIX.DBAUTH.DB_DRIVER");
		DB_USER 			= tempCF.GetParamString("DORVETIX.DBAUTH.DB_USER");
		// The database password is always passed through Password.decode, even when empty.
		DB_PASSWORD 		= Password.decode(tempCF.GetParamString("DORVETIX.DBAUTH.DB_PASSWORD"));
		// The pool sizes and timeouts are taken as parsed, with no range check.
		DB_MAXCONN  		= Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_MAXCONN"));
		DB_IDLETIMEOUT 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_IDLETIMEOUT"));
		DB_CHECKOUTTIMEOUT	= Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_CHECKOUTTIMEOUT"));
		DB_MAXCHECKOUT 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_MAXCHECKOUT"));


		//LDAPAUTH Config
		LDAP_SERVER 		= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_SERVER");
		LDAP_PORT		 	= Util.getInt4String(tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_PORT"));
		LDAP_SSL_PORT		= Util.getInt4String(tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_SSL_PORT"));
		// 0 means unset and maps to 636, the standard port for LDAP over SSL.
		LDAP_SSL_PORT		= LDAP_SSL_PORT==0?636:LDAP_SSL_PORT;
		LDAP_KEY_STORE 			= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_KEY_STORE");
		LDAP_KEY_STORE_PASSWORD	= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_KEY_STORE_PASSWORD");
		LDAP_BASE_DN 		= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_BASE_DN");
		// ou holds the parsed entry and oul holds any existing entry with the same OUID.
		LDAPOU ou = null;
		LDAPOU oul =null;
		// Cleared before rebuilding, so a reload replaces the OU list rather than appending to it.
		LDAP_OU_LIST.ouList.clear();
		tempParam = tempCF.GetParam("DORVETIX.LDAPAUTH.LDAP_OU_LIST");
		// A missing OU list element leaves the list empty after the clear above.
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			for(int i=0;i<tempParam.alSubParam.size();i++)
			{
				Param subParam = null;
				subParam = (Param)tempParam.alSubParam.get(i);
				// Only child elements named OU are taken. Other children and null slots are
				// skipped.
				if(subParam!=null&&subParam.ElementName.equals("OU"))
				{
					ou = LDAPOU(subParam);
					// Deduplicates by OUID. The first OU with a given id wins and later ones are
					// dropped.
					oul = LDAP_OU_LIST.findOUList(ou.OUID);
					if(oul==null)
					{
						LDAP_OU_LIST.ouList.add(ou);
					}
				}
			}
		}
		
		LDAP_ADMIN_DN 		= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_ADMIN_DN");
		// The LDAP bind password is always decoded, even when empty.
		LDAP_PASSWORD 		= Password.decode(tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_PASSWORD"));
		
		LDAP_DN_FORMAT 		= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_DN_FORMAT");
		LDAP_USERNAME_FIELD 		= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_USERNAME_FIELD");
		LDAP_PASSWORD_ATTRIBUTE = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_PASSWORD_ATTRIBUTE");
		LDAP_PASSWORD_ENCODE	= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_PASSWORD_ENCODE");
		// The AD_-prefixed key takes precedence. The LDAP_-prefixed key is consulted only when the
		// AD_ key is missing or empty.
		LDAP_AUTO_SYNC_DELETEACTION = tempCF.GetParamString("DORVETIX.LDAPAUTH.AD_AUTO_SYNC_DELETEACTION");
		if(LDAP_AUTO_SYNC_DELETEACTION == null ||"".equals(LDAP_AUTO_SYNC_DELETEACTION)){
			LDAP_AUTO_SYNC_DELETEACTION = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_AUTO_SYNC_DELETEACTION");
		}	
		// The org delete action has a single key and no AD_ alternative.
		LDAP_AUTO_SYNC_ORG_DELETEACTION = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_AUTO_SYNC_ORG_DELETEACTION");
		// The _null variant may return null for an absent key, so the check below tests both null
		// and empty before falling back to the TO_LDAP_ key.
		TO_LDAP_AUTO_SYNC_DELETEACTION = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.TO_AD_AUTO_SYNC_DELETEACTION");
		if(TO_LDAP_AUTO_SYNC_DELETEACTION == null ||"".equals(TO_LDAP_AUTO_SYNC_DELETEACTION)){
			TO_LDAP_AUTO_SYNC_DELETEACTION = tempCF.GetParamString("DORVETIX.LDAPAUTH.TO_LDAP_AUTO_SYNC_DELETEACTION");
		}
 		// No fallback for this key. It may stay null when absent, since the _null variant is used.
 		TO_LDAP_AUTO_SYNC_ORG_DELETEACTION = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.TO_LDAP_AUTO_SYNC_ORG_DELETEACTION");
 		// AD_USER_EXIST_ACTION takes precedence. LDAP_USER_EXIST_ACTION is used only when it is
 		// missing or empty.
 		LDAP_USER_EXIST_ACTION = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.AD_USER_EXIST_ACTION");
 		if(LDAP_USER_EXIST_ACTION == null ||"".equals(LDAP_USER_EXIST_ACTION)){
 			LDAP_USER_EXIST_ACTION = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_USER_EXIST_ACTION");
 		}
 		// The interval is read as text so the AD_ key and the LDAP_ fallback share one parse step
 		// below.
 		String strLDAPParam = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.AD_AUTO_SYNC_INTERVAL");
		if(strLDAPParam == null ||"".equals(strLDAPParam)){
			strLDAPParam = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_AUTO_SYNC_INTERVAL");
		}
		LDAP_AUTO_SYNC_INTERVAL = Util.getInt4String(strLDAPParam);
		// The write-disable flag uses the same AD_-first fallback, reusing strLDAPParam.
		strLDAPParam = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.AD_DISABLE_WRITE_AD");
		if(strLDAPParam == null ||"".equals(strLDAPParam)){
			strLDAPParam = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_DISABLE_WRITE_LDAP");
		}
		LDAP_DISABLE_WRITE_LDAP = Util.getBool4String(strLDAPParam);
		// The normal-LDAP flag has a single key and no AD_ alternative.
		LDAP_IS_NORMAL_LDAP =Util.getBool4String(tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_IS_NORMAL_LDAP"));
		// The default sync password prefers the AD_ key and falls back to the LDAP_ key when it is
		// missing or empty.
		LDAP_AUTO_SYNC_DEFAULT_PASSWORD = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.AD_AUTO_SYNC_DEFAULT_PASSWORD");
		if(LDAP_AUTO_SYNC_DEFAULT_PASSWORD == null ||"".equals(LDAP_AUTO_SYNC_DEFAULT_PASSWORD)){
			LDAP_AUTO_SYNC_DEFAULT_PASSWORD = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_AUTO_SYNC_DEFAULT_PASSWORD");
		}
		
		//AUTHCENTER Config
		AUTHCENTER_HOST 	= tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_HOST");
		AUTHCENTER_USER 	= tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_USER");
		// The auth center password is decoded unconditionally.
		AUTHCENTER_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_PASSWORD"));
		AUTHCENTER_PORT		= Util.getInt4String(tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_PORT"));
		AUTHCENTER_THREADS	= Util.getInt4String(tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_THREADS"));
		
		//distribute Config
		DISTRIBUTE_LISTEN_SIZE 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_LISTEN_SIZE"));
		STD_DISTRIBUTE_TIMEOUT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.STD_DISTRIBUTE_TIMEOUT"));
		DISTRIBUTE_PORT 					= Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_PORT"));
		MAX_DISTRIBUTE_SERVER_THREADS  		= Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.MAX_DISTRIBUTE_SERVER_THREADS"));
		MAX_DISTRIBUTE_CLIENT_THREADS  		= Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.MAX_DISTRIBUTE_CLIENT_THREADS"));
		DISTRIBUTE_USERNAME 				= tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_USERNAME");
		// Decoded unconditionally, like the other service passwords in this method.
		DISTRIBUTE_PASSWORD 				= Password.decode(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_PASSWORD"));
		// The allow-IP list stays a raw string and is interpreted where it is checked.
		DISTRIBUTE_ALLOW_IP 				= tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_ALLOW_IP");
		DISTRIBUTE_LOCAL_IP 				= tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_LOCAL_IP");
		DISTRIBUTE_SERVER_ENABLE 			= Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_SERVER_ENABLE"));
		DISTRIBUTE_CLIENT_ENABLE 			= Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_CLIENT_ENABLE"));
		DISTRIBUTE_SNYCUSERINFO = Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_SNYCUSERINFO"));
		DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE"));
		DISTRIBUTE_SENDMAILBYNODES = Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_SENDMAILBYNODES"));
		
		//PLUGINSERVER Config
		PLUGINSERVER_PORT 	= Util.getInt4String(tempCF.GetParamString("DORVETIX.PLUGINSERVER.PLUGINSERVER_PORT"));
		PLUGINSERVER_IP		= tempCF.GetParamString("DORVETIX.PLUGINSERVER.PLUGINSERVER_IP");
		PLUGINSERVER_TIMEOUT= Util.getInt4String(tempCF.GetParamString("DORVETIX.PLUGINSERVER.PLUGINSERVER_TIMEOUT"));
		

		//tcpserver Config
		TCPSERVER_PORT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_PORT"));
		TCPSERVER_ENABLE			= Util.getBool4String(tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_ENABLE"));
		TCPSERVER_IP				= tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_IP");
		TCPSERVER_TIMEOUT			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_TIMEOUT"));
		TCPSERVER_MAX_THREADS		= Util.getInt4String(tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_MAX_THREADS"));
		TCPSERVER_CLIENT_MAX_THREADS= Util.getInt4String(tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_CLIENT_MAX_THREADS"));
		TCPSERVER_ALLOW_IP			= tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_ALLOW_IP");
		
		//SENDMAIL Config
		MAX_SMAIL_THREADS 						= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.MAX_SMAIL_THREADS"));
		SMAIL_RETRY_TIMEOUT				 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_RETRY_TIMEOUT"));
		// The retry growth ratio is parsed as an integer, so fractional ratios cannot be
		// expressed.
		SMAIL_RETRY_INCR_RATIO			 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_RETRY_INCR_RATIO"));
		SMAIL_MAX_RETRY							= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_MAX_RETRY"));
		SMAIL_TIMEOUT				 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_TIMEOUT"));
		SMAIL_BIND_IP							= tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_BIND_IP");
		SMAIL_INTURN_BIND_IP					= Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_INTURN_BIND_IP"));
		SMAIL_EXCEPTION_ENABLE					= Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_EXCEPTION_ENABLE"));
		SMAIL_RELAY_ENABLE_SYSTEM_FILTER		= Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_RELAY_ENABLE_SYSTEM_FILTER"));
		SMAIL_NOT_MONITOR_SPAMORVIRUS			= Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_NOT_MONITOR_SPAMORVIRUS"));
		SMAIL_MONITOR_BEFORE_APPROVE			= Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_MONITOR_BEFORE_APPROVE"));
		SMAIL_APPROVE_SEND_SELF = Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_APPROVE_SEND_SELF"));
		SMAIL_APPROVE_RCPT_AS_WHOLE= Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_APPROVE_RCPT_AS_WHOLE"));
		SMAIL_ADD_TID = Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_ADD_TID"));
		SMAIL_APPROVE_SEND_NEEDAPPROVENOTE = Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_APPROVE_SEND_NEEDAPPROVENOTE"));
		SMAIL_GROUP_CONFIRM_ALL= Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_GROUP_CONFIRM_ALL"));
		SMAIL_USE_GATEWAY_CONDITION= Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_USE_GATEWAY_CONDITION"));
		SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION= Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION"));
		SMAIL_LOG_SESSION = Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_LOG_SESSION"));
		SMAIL_ENABLE_SEND_SAME_MAIL_CHECK = Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_ENABLE_SEND_SAME_MAIL_CHECK"));
		SMAIL_UNWINMAILDAT = Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_UNWINMAILDAT"));
		SMAIL_HIDE_FROMINFO = Util.getBool4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_HIDE_FROMINFO"));
		SMAIL_USE_REMOTEGATEWAY				= tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_USE_REMOTEGATEWAY");
		SMAIL_REMOTEGATEWAY_MAILADDRESS			= tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_MAILADDRESS");
		SMAIL_REMOTEGATEWAY_AUTH		= tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_AUTH");
		SMAIL_REMOTEGATEWAY_USERNAME	= tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_USERNAME");
		// The remote gateway password is decoded before storage.
		SMAIL_REMOTEGATEWAY_PASSWORD	= Password.decode(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_PASSWORD"));
		SMAIL_REMOTEGATEWAY_SERVER		= tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_SERVER");
		SMAIL_REMOTEGATEWAY_MAX_RETRY	= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_MAX_RETRY"));
		SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE	= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE"));
		SMAIL_HELO_TYPE					= tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_HELO_TYPE");
		//CTRL Config
		CTRL_LISTEN_SIZE 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.CTRL_LISTEN_SIZE"));
		STD_CTRL_TIMEOUT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.STD_CTRL_TIMEOUT"));
		CTRL_PORT 						= Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.CTRL_PORT"));
		MAX_CTRL_THREADS  				= Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.MAX_CTRL_THREADS"));
		CTRL_USERNAME 					= tempCF.GetParamString("DORVETIX.CTRL.CTRL_USERNAME");
		// Read raw first, then decoded into the same field on the next line.
		CTRL_PASSWORD 					= tempCF.GetParamString("DORVETIX.CTRL.CTRL_PASSWORD");
		CTRL_PASSWORD					= Password.decode(CTRL_PASSWORD);
		CTRL_ALLOW_IP 					= tempCF.GetParamString("DORVETIX.CTRL.CTRL_ALLOW_IP");
		CTRL_SERVER_IP 					= tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_IP");
		// The instant-messaging control client settings follow, reading host, port and user name
		// from the same section.
		CTRLCLIENT_ENABLE_BRATAREN 		= Util.getBool4String(tempCF.GetParamString("DORVETIX.CTRL.CTRLCLIENT_ENABLE_BRATAREN"));
		CTRLCLIENT_THREAD_NUM_BRATAREN  = Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.CTRLCLIENT_THREAD_NUM_BRATAREN"));
		CTRL_SERVER_IP_BRATAREN 			= tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_IP_BRATAREN");
		CTRL_SERVER_PORT_BRATAREN 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_PORT_BRATAREN"));
		CTRL_SERVER_USERNAME_BRATAREN 	= tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_USERNAME_BRATAREN");
		CTRL_SERVER_PASSWORD_BRATAREN 	= tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_PASSWORD_BRATAREN");
		//POP3 Config
		POP3_BADLOGIN_WAIT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_BADLOGIN_WAIT"));
		POP3_FAILURE_LOCKTIME 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_FAILURE_LOCKTIME"));
		MAX_POP3_THREADS  				= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.MAX_POP3_THREADS"));
		STD_POP3_TIMEOUT   				= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.STD_POP3_TIMEOUT"));
		STD_POP3_SSL_TIMEOUT   			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.STD_POP3_SSL_TIMEOUT"));
		POP3_LISTEN_SIZE 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_LISTEN_SIZE"));
		POP3_PORT   					= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_PORT"));
		POP3_MIN_VIRT_MEM_SPACE   		= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MIN_VIRT_MEM_SPACE"));
		POP3_MAX_FAILURE_NUM 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_FAILURE_NUM"));
		POP3_MAX_ACCESS_FREQ 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_ACCESS_FREQ"));
		// The greeting text is copied verbatim and may be empty.
		POP3_HELLO_MESSAGE 				= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_HELLO_MESSAGE");
		POP3_MAX_CUR_ACCESS 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_CUR_ACCESS"));
		// The whitelist and no-auth IP lists stay raw strings.
		POP3_ACCESS_CONTROL_WHITELIST 	= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_ACCESS_CONTROL_WHITELIST");
		POP3_NOAUTH_IPS					= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_NOAUTH_IPS");
		POP3_MAX_CMDNUM_BEFORE_AUTH		= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_CMDNUM_BEFORE_AUTH"));
		POP3_MAX_INVAILD_CMDNUM  		= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_INVAILD_CMDNUM"));
		POP3_LOG_SESSION 				= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_LOG_SESSION"));
		POP3_AGENT_RUN_INTERVAL 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_AGENT_RUN_INTERVAL"));
		POP3_READCMD_TIMEOUT			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_READCMD_TIMEOUT"));
		//POP3 Agent
		MAX_POP3AGENT_THREADS  			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.MAX_POP3AGENT_THREADS"));
		POP3_AGENT_NOT_ANTISPAM			= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_AGENT_NOT_ANTISPAM"));
		POP3_AGENT_NOT_ANTIVIRUS		= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_AGENT_NOT_ANTIVIRUS"));
		POP3AGENT_UNIACCOUNT_ENABLE  	= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3AGENT_UNIACCOUNT_ENABLE"));
		POP3AGENT_UNIACCOUNT_PORT  		= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3AGENT_UNIACCOUNT_PORT"));
		POP3AGENT_UNIACCOUNT_REMOVEMESSAGE = Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3AGENT_UNIACCOUNT_REMOVEMESSAGE"));
		POP3AGENT_UNIACCOUNT_SSL  		= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3AGENT_UNIACCOUNT_SSL"));
		POP3AGENT_UNIACCOUNT_MOVETO  			= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3AGENT_UNIACCOUNT_MOVETO");
		POP3AGENT_UNIACCOUNT_SERVER  			= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3AGENT_UNIACCOUNT_SERVER");
		POP3AGENT_UNIACCOUNT_USERNAME  			= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3AGENT_UNIACCOUNT_USERNAME");
		POP3AGENT_UNIACCOUNT_PASSWORD  			= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3AGENT_UNIACCOUNT_PASSWORD");
		POP3_USE_SSL   							= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_USE_SSL"));
		POP3_FORCE_DELETE 						= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_FORCE_DELETE"));
		POP3_DISABLE_SETREAD 					= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_DISABLE_SETREAD"));
		// The message-id prefix and receive-from time are kept as strings and interpreted by their
		// users.
		POP3_MSGID_PREFIX 						= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MSGID_PREFIX");
		POP3_ONLY_RCVFROMTIME 					= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_ONLY_RCVFROMTIME");
		POP3_ONLY_POP3_DAYS 					= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_ONLY_POP3_DAYS"));
		//IMAP4 Config
		IMAP4_BADLOGIN_WAIT						= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_BADLOGIN_WAIT"));
		IMAP4_MAX_FAILURE_NUM					= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_MAX_FAILURE_NUM"));
		IMAP4_FAILURE_LOCKTIME					= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_FAILURE_LOCKTIME"));
		MAX_IMAP4_THREADS						= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.MAX_IMAP4_THREADS"));
		STD_IMAP4_TIMEOUT						= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.STD_IMAP4_TIMEOUT"));
		
		STD_IMAP4_SSL_TIMEOUT   			= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.STD_IMAP4_SSL_TIMEOUT"));
		IMAP4_LISTEN_SIZE						= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_LISTEN_SIZE"));
		IMAP4_PORT								= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_PORT"));
		IMAP4_MAX_ACCESS_FREQ					= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_MAX_ACCESS_FREQ"));
		IMAP4_MAX_CUR_ACCESS					= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_MAX_CUR_ACCESS"));
		IMAP4_ACCESS_CONTROL_WHITELIST			= tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_ACCESS_CONTROL_WHITELIST");
		IMAP4_NOAUTH_IPS						= tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_NOAUTH_IPS");
		IMAP4_MAX_CMDNUM_BEFORE_AUTH			= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_MAX_CMDNUM_BEFORE_AUTH"));
		IMAP4_MAX_INVAILD_CMDNUM				= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_MAX_INVAILD_CMDNUM"));
		IMAP4_READCMD_TIMEOUT					= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_READCMD_TIMEOUT"));
		IMAP4_HELLO_MESSAGE						= tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_HELLO_MESSAGE");
		IMAP4_USE_SSL							= Util.getBool4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_USE_SSL"));
		IMAP4_LOG_SESSION						= Util.getBool4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_LOG_SESSION"));
		// Raw client-to-server and server-to-client content logging are separate switches.
		IMAP4_LOG_C2S_ORGCONTENT				= Util.getBool4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_LOG_C2S_ORGCONTENT"));
		IMAP4_LOG_S2C_ORGCONTENT				= Util.getBool4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_LOG_S2C_ORGCONTENT"));
		
		
		//xmpp config
		XMPP_C2S_LISTEN_SIZE 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_LISTEN_SIZE"));
    	// The XMPP limits and flags are all parsed without guards.
    	XMPP_C2S_MAX_XML_ERROR_TIMES 	= Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_MAX_XML_ERROR_TIMES"));
    	XMPP_C2S_SESSION_TIMEOUT 	= Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_SESSION_TIMEOUT"));
    	XMPP_C2S_TIMEOUT 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_TIMEOUT"));
    	XMPP_C2S_MAX_THREADS 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_MAX_THREADS"));
    	XMPP_C2S_MAX_THREADS_PRE 	= Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_MAX_THREADS_PRE"));
    	XMPP_C2S_SOCKETLIST_GROUP 	= Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_SOCKETLIST_GROUP"));
    	XMPP_C2S_LOG_SESSION 		= Util.getBool4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_LOG_SESSION"));
    	XMPP_C2S_LOG_MESSAGE 		= Util.getBool4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_LOG_MESSAGE"));
    	XMPP_C2S_ENABLE_MESSAGEQUEUE 	= Util.getBool4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_ENABLE_MESSAGEQUEUE"));
    	XMPP_C2S_SHOW_NOTDEPTMENTUSERS  = Util.getBool4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_SHOW_NOTDEPTMENTUSERS"));
    	XMPP_C2S_SHOW_NOTENABLEXMPPP 	= Util.getBool4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_SHOW_NOTENABLEXMPPP"));
    	XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT = Util.getBool4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT"));
    	XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED = Util.getBool4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED"));
    	XMPP_C2S_BULLETIN_ENABLE_CAS 	= Util.getBool4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_BULLETIN_ENABLE_CAS"));
    	XMPP_C2S_BULLETIN_URL 		= tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_BULLETIN_URL");
    	XMPP_VIDEOSERVER = tempCF.GetParamString("DORVETIX.XMPP.XMPP_VIDEOSERVER");
    	XMPP_VIDEOSERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_VIDEOSERVER_PORT"));
		// The audio server and port are read next to the video server, with the same key style.
		XMPP_AUDEOSERVER = tempCF.GetParamString("DORVETIX.XMPP.XMPP_AUDEOSERVER");
		XMPP_AUDEOSERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_AUDEOSERVER_PORT"));
    	XMPP_C2S_ENABLE 			= Util.getBool4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_ENABLE"));
    	
    	//TRANSPROXY Config
    	TRANSPROXY_ENABLE					= Util.getBool4String(tempCF.GetParamString("DORVETIX.TRANSPROXY.TRANSPROXY_ENABLE"));
		TRANSPROXY_LISTEN_SIZE 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRANSPROXY.TRANSPROXY_LISTEN_SIZE"));
		TRANSPROXY_SESSION_TIMEOUT 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRANSPROXY.TRANSPROXY_SESSION_TIMEOUT"));
		TRANSPROXY_TIMEOUT 					= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRANSPROXY.TRANSPROXY_TIMEOUT"));
		TRANSPROXY_MAX_THREADS  			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRANSPROXY.TRANSPROXY_MAX_THREADS"));
    	
    	//TSServer Config
    	TSSERVER_ENABLE 				= Util.getBool4String(tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_ENABLE"));
    	TSSERVER_ENABLE_DBCACHE			= Util.getBool4String(tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_ENABLE_DBCACHE"));
    	TSSERVER_LISTEN_SIZE 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_LISTEN_SIZE"));
    	TSSERVER_SESSION_TIMEOUT 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_SESSION_TIMEOUT"));
    	TSSERVER_TIMEOUT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_TIMEOUT"));
    	TSSERVER_MAX_THREADS 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_MAX_THREADS"));
    	TSSERVER_USERNAME 				= tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_USERNAME");
    	TSSERVER_PASSWORD 				= Password.decode(tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_PASSWORD"));
    	TSSERVER_GTS_PATH 				= tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_GTS_PATH");
    	TSSERVER_ALLOW_IP 				= tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_ALLOW_IP");
    	TSSERVER_CLUSTER_IPS 			= tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_CLUSTER_IPS");
    	//TSCLIENT config
    	TSCLIENT_THREAD_NUM 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_THREAD_NUM"));
    	TSCLIENT_SERVER_IP 				= tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_SERVER_IP");
    	TSCLIENT_SERVER_PORT 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_SERVER_PORT"));
    	TSCLIENT_SERVER_TIMEOUT 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_SERVER_TIMEOUT"));
    	TSCLIENT_TYPE 					= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_TYPE"));
    	TSCLIENT_USERNAME 				= tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_USERNAME");
    	TSCLIENT_PASSWORD 				= Password.decode(tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_PASSWORD"));
    	
    	//TRSERVER Config
    	TRSERVER_ENABLE 				= Util.getBool4String(tempCF.GetParamString("DORVETIX.TRSERVER.TRSERVER_ENABLE"));
    	TRSERVER_LISTEN_SIZE 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRSERVER.TRSERVER_LISTEN_SIZE"));
    	TRSERVER_SESSION_TIMEOUT 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRSERVER.TRSERVER_SESSION_TIMEOUT"));
    	TRSERVER_LISTEN_SIZE 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRSERVER.TRSERVER_LISTEN_SIZE"));
    	TRSERVER_TIMEOUT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRSERVER.TRSERVER_TIMEOUT"));
    	TRSERVER_MAX_THREADS 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRSERVER.TRSERVER_MAX_THREADS"));
    	TRSERVER_USERNAME 				= tempCF.GetParamString("DORVETIX.TRSERVER.TRSERVER_USERNAME");
    	TRSERVER_PASSWORD 				= Password.decode(tempCF.GetParamString("DORVETIX.TRSERVER.TRSERVER_PASSWORD"));
    	TRSERVER_ALLOW_IP 				= tempCF.GetParamString("DORVETIX.TRSERVER.TRSERVER_ALLOW_IP");
    	//TRCLIENT config
    	TRCLIENT_THREAD_NUM 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_THREAD_NUM"));
    	TRCLIENT_SERVER_IP 				= tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_SERVER_IP");
    	TRCLIENT_SERVER_PORT 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_SERVER_PORT"));
    	TRCLIENT_SERVER_TIMEOUT			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_SERVER_TIMEOUT"));
    	TRCLIENT_USERNAME 				= tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_USERNAME");
    	TRCLIENT_PASSWORD 				= Password.decode(tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_PASSWORD"));
    	TRCLIENT_TYPE = Util.getInt4String(tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_TYPE"));
    	//SearchClient config
    	SEARCHCLIENT_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_THREAD_NUM"));
    	SEARCHCLIENT_SERVER_IP = tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_SERVER_IP");
    	SEARCHCLIENT_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_SERVER_PORT"));
    	SEARCHCLIENT_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_SERVER_TIMEOUT"));
    	SEARCHCLIENT_USERNAME = tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_USERNAME");
    	SEARCHCLIENT_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_PASSWORD"));
    	
    	//SessionClient config
    	SESSIONCLIENT_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_ENABLE"));
    	SESSIONCLIENT_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_THREAD_NUM"));
    	SESSIONCLIENT_SERVER_IP = tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_SERVER_IP");
    	SESSIONCLIENT_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_SERVER_PORT"));
    	SESSIONCLIENT_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_SERVER_TIMEOUT"));
    	SESSIONCLIENT_USERNAME = tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_USERNAME");
    	SESSIONCLIENT_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_PASSWORD"));

    	//PushClient1 config
    	PUSHCLIENT1_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_ENABLE"));
    	PUSHCLIENT1_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_THREAD_NUM"));
    	PUSHCLIENT1_SERVER_IP = tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_SERVER_IP");
    	PUSHCLIENT1_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_SERVER_PORT"));
    	PUSHCLIENT1_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_SERVER_TIMEOUT"));
    	PUSHCLIENT1_USERNAME = tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_USERNAME");
    	PUSHCLIENT1_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_PASSWORD"));


    	
    	//Archive Client config
    	ARCHIVECLIENT_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_THREAD_NUM"));
    	ARCHIVECLIENT_SERVER_IP = tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_SERVER_IP");
    	ARCHIVECLIENT_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_SERVER_PORT"));
    	ARCHIVECLIENT_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_SERVER_TIMEOUT"));
    	ARCHIVECLIENT_USERNAME = tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_USERNAME");
    	ARCHIVECLIENT_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_PASSWORD"));
    	
    	//Log Client config
    	LOGCLIENT_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_ENABLE"));
    	LOGCLIENT_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_THREAD_NUM"));
    	LOGCLIENT_SERVER_IP = tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_SERVER_IP");
    	LOGCLIENT_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_SERVER_PORT"));
    	LOGCLIENT_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_SERVER_TIMEOUT"));
    	LOGCLIENT_USERNAME = tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_USERNAME");
    	LOGCLIENT_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_PASSWORD"));
    	
    	//BICALL Config
    	BICALL_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.BICALL.BICALL_ENABLE"));
    	BICALL_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.BICALL.BICALL_LISTEN_SIZE"));
    	BICALL_SESSION_TIMEOUT =  Util.getInt4String(tempCF.GetParamString("DORVETIX.BICALL.BICALL_SESSION_TIMEOUT"));
    	BICALL_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.BICALL.BICALL_TIMEOUT"));
    	BICALL_MAX_THREADS = Util.getInt4String(tempCF.GetParamString("DORVETIX.BICALL.BICALL_MAX_THREADS"));

		//SMTP Config
		MAX_SMTP_THREADS 						= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.MAX_SMTP_THREADS"));
		// Recipient caps are parsed without bounds. Whether 0 disables them is decided where they
		// are used.
		SMTP_MAX_RCPTS 							= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_RCPTS"));
		SMTP_ILLEGAL_RCPTS 						= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ILLEGAL_RCPTS"));
		MAX_MTA_OPS								= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.MAX_MTA_OPS"));
		SMTP_ENABLE_AUTH						= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_AUTH"));
		SMTP_ENABLE_MUST_AUTH						= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_MUST_AUTH"));
		// The no-auth IP list is copied as raw text.
		SMTP_NOAUTH_IPS							= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_NOAUTH_IPS");
		SMTP_ENABLE_AUTH_INSYSTEM				= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_AUTH_INSYSTEM"));
		SMTP_ENABLE_AUTH_INSYSTEM_NOTSAMEDOMAIN	= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_AUTH_INSYSTEM_NOTSAMEDOMAIN"));
		SMTP_FAILURE_LOCKTIME					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_FAILURE_LOCKTIME"));
		SMTP_BADLOGIN_WAIT			    		= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_BADLOGIN_WAIT"));
		SMTP_ENABLE_ANTIFAKESENDER				= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_ANTIFAKESENDER"));
		SMTP_ENABLE_SAMEDOMAIN_FORCEAUTH		= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_SAMEDOMAIN_FORCEAUTH"));
		STD_SMTP_TIMEOUT 						= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.STD_SMTP_TIMEOUT"));
		STD_SMTP_SSL_TIMEOUT   					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.STD_SMTP_SSL_TIMEOUT"));
		SMTP_LISTEN_SIZE						= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_LISTEN_SIZE"));
		SMTP_PORT								= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_PORT"));
		// The size and resource thresholds are plain integers from the file.
		SMTP_MAX_MESSAGE_SIZE					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_MESSAGE_SIZE"));
		SMTP_MIN_DISK_SPACE 					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MIN_DISK_SPACE"));
		SMTP_MIN_VIRT_MEM_SPACE					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MIN_VIRT_MEM_SPACE"));
		SMTP_CHECK_MAILER_DOMAIN				= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_CHECK_MAILER_DOMAIN"));
		SMTP_ALLOW_RELAY						= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_RELAY"));
		SMTP_ALLOW_VRFY							= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_VRFY"));
		SMTP_ALLOW_ETRN							= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_ETRN"));
		SMTP_DISABLE_RSET_RESEND				= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_DISABLE_RSET_RESEND"));
		SMTP_ALLOW_NULL_SENDER					= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_NULL_SENDER"));
		// Default gateways and the DNS host are strings. Structured gateway lists are parsed
		// further down.
		SMTP_DEFAULT_SMTP_GATEWAYS				= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_DEFAULT_SMTP_GATEWAYS");
		SMTP_SMART_DNS_HOST						= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_SMART_DNS_HOST");
		PRIORITY_OS_DNS							= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.PRIORITY_OS_DNS"));
		SMTP_DNS_NOMX_USE_A						= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_DNS_NOMX_USE_A"));
		SMTP_HELLO_MESSAGE						= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_HELLO_MESSAGE");
		SMTP_MAX_FAILURE_NUM					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_FAILURE_NUM"));
		SMTP_MAX_ACCESS_FREQ					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_ACCESS_FREQ"));
		SMTP_MAX_CUR_ACCESS						= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_CUR_ACCESS"));
		SMTP_LOGINSEND_ABNORMAL					= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_LOGINSEND_ABNORMAL");
		SMTP_ACCESS_CONTROL_WHITELIST			= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ACCESS_CONTROL_WHITELIST");
		SMTP_MAX_SESSION_CMD_NUM				= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_SESSION_CMD_NUM"));
		SMTP_MAX_INVAILD_CMDNUM					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_INVAILD_CMDNUM"));
		SMTP_READCMD_TIMEOUT					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_READCMD_TIMEOUT"));
		SMTP_RECVLEN							= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_RECVLEN"));
		SMTP_LOG_SESSION						= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_LOG_SESSION"));
		SMTP_ENABLE_NOBODY						= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_NOBODY"));
		SMTP_USE_SSL							= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_USE_SSL"));
		SMTP_ENABLE_SMART_SPAM_IP				= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_SMART_SPAM_IP"));
		SMTP_NOTALLOW_SEND_SAME					= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_NOTALLOW_SEND_SAME"));
		// The spam and flow controls are kept as raw strings for their users to parse.
		SMTP_SEND_SAME_CONTROL					= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_SEND_SAME_CONTROL");
		SMTP_SEND_FREQ							= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_SEND_FREQ");
		SMTP_MORE_SPAM_CONTROL					= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MORE_SPAM_CONTROL");
		SMTP_FLOW_ALERT							= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_FLOW_ALERT");
		SMTP_FLOW_LOG_INTERVAL					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_FLOW_LOG_INTERVAL"));
		SMTP_IFNOTUSER_DENY						= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_IFNOTUSER_DENY"));
		SMTP_LOCAL_IP							= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_LOCAL_IP");
		SMTP_FROM_MAILFROM_PROCESS				= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_FROM_MAILFROM_PROCESS");
		SMTP_RCPTFULL_PROCESS					= tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_RCPTFULL_PROCESS");
		
		//local mail
		LMAIL_THREADS							= Util.getInt4String(tempCF.GetParamString("DORVETIX.LOCALMAIL.LMAIL_THREADS"));
		
		//Queue Config
		QUE_ARENA_SCAN_INTERVAL					= Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_ARENA_SCAN_INTERVAL"));
		// Queue scanning and directory level come from the QUEUESERVER section.
		QUE_FS_DIRS_X_LEVEL						= Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_FS_DIRS_X_LEVEL"));
		QUE_FS_DIRS_X_LEVEL						= Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_FS_DIRS_X_LEVEL"));
		// The same-sender limit is paired with a whitelist string and an integer action code.
		QUE_SAME_SENDER_MORE_NUM				= Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_SAME_SENDER_MORE_NUM"));
		QUE_SAME_SENDER_MORE_NUM_WHITELIST		= tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_SAME_SENDER_MORE_NUM_WHITELIST");
		QUE_SAME_SENDER_MORE_NUM_PROCESS		= Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_SAME_SENDER_MORE_NUM_PROCESS"));
		//Anti-spam Config
		
		PERFORM_REVERSE_DNS_LOOKUP 		= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.PERFORM_REVERSE_DNS_LOOKUP"));
		VERIFY_HELO_DOMAIN 				= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.VERIFY_HELO_DOMAIN"));
		ENABLE_RBL 						= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.ENABLE_RBL"));
		ENABLE_RWL 						= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.ENABLE_RWL"));
		// Declared here and reused by every list loop that follows. strTemp is used later for the
		// virus box.
		Param subParam = null;
		String strTemp = "";
		tempParam = tempCF.GetParam("DORVETIX.ANTISPAM.AS");
		if(tempParam!=null)
		{
			// Only AS children whose names match a case below are applied. A field with no
			// matching child keeps whatever value it already had, even across reloads.
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				// Names are matched against the full dotted path. A child repeated under the same
				// name overwrites the earlier one, so the last occurrence wins.
				if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SA_ENABLE"))
				{
					AS_SA_ENABLE = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_IN_SAME_DOMAIN"))
				{
					AS_ENABLE_IN_SAME_DOMAIN = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_AUTOUPDATE_ENABLE"))
				{
					AS_AUTOUPDATE_ENABLE = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_AUTOUPDATE_INTERVAL"))
				{
					AS_AUTOUPDATE_INTERVAL = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_AUTOUPDATE_URL"))
				{
					AS_AUTOUPDATE_URL = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_SENDMAIL"))
				{
					AS_ENABLE_SENDMAIL = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_AUTOREPLY_CHECK"))
				{
					AS_ENABLE_AUTOREPLY_CHECK = Util.getBool4String(subParam.ParamValue);
				}
				else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_AUTOFORWARD_CHECK"))
				{
					AS_ENABLE_AUTOFORWARD_CHECK = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_SENDMAIL_LOCK_NUM"))
				{
					AS_ENABLE_SENDMAIL_LOCK_NUM = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_SENDMAIL_LOCK_TIPS"))
				{
					AS_ENABLE_SENDMAIL_LOCK_TIPS = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_SENDMAIL_LOCK_SEND_TIPS"))
				{					
					AS_ENABLE_SENDMAIL_LOCK_SEND_TIPS = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_DISABLE_IN_SYSTEM"))
				{
					AS_DISABLE_IN_SYSTEM = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE"))
				{
					AS_ENABLE = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_INTENT"))
				{
					AS_ENABLE_INTENT = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_GREYLIST"))
				{
					AS_ENABLE_GREYLIST = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_GREYLIST_BLOCK_TIME"))
				{
					AS_GREYLIST_BLOCK_TIME = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_GREYLIST_TIMEOUT_TIME"))
				{
					AS_GREYLIST_TIMEOUT_TIME = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SPAM_VALUE"))
				{
					// Spam, mark and delete thresholds are floats, so fractional scores such as
					// 5.5 are kept.
					AS_SPAM_VALUE = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_MARK_VALUE"))
				{
					AS_MARK_VALUE = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_MARK_PREFIX"))
				{
					AS_MARK_PREFIX  = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SPAM_PREFIX"))
				{
					AS_SPAM_PREFIX  = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_DELETE_VALUE"))
				{
					AS_DELETE_VALUE = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SPAMBOX"))
				{
					AS_SPAMBOX = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SA_UPGRADE_URL"))
				{
					AS_SA_UPGRADE_URL = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SA_UPGRADE_INTERVAL"))
				{
					AS_SA_UPGRADE_INTERVAL = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_MAX_SIZE"))
				{
					AS_MAX_SIZE = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SA_SERVER"))
				{
					AS_SA_SERVER = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SA_PORT"))
				{
					AS_SA_PORT = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SA_MAX_THREADS"))
				{
					AS_SA_MAX_THREADS = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SPAMFILTER_ENABLE"))
				{
					AS_SPAMFILTER_ENABLE = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_TMSPAMCHECK"))
				{
					AS_ENABLE_TMSPAMCHECK = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_TMSPAMCHECK_SERVER"))
				{
					AS_TMSPAMCHECK_SERVER = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_TMSPAMCHECK_PORT"))
				{
					AS_TMSPAMCHECK_PORT = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_ENABLE_THEME"))
				{
					AS_ENABLE_THEME = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_WLC_ENABLE"))
				{
					AS_WLC_ENABLE = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_ENABLE"))
				{
					AS_BAYES_ENABLE = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_AUTOLEARN_ENABLE"))
				{
					AS_BAYES_AUTOLEARN_ENABLE = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_00"))
				{
					// The Bayes weights are keyed by suffix. Each is parsed as a float and stored
					// separately.
					AS_BAYES_00 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_05"))
				{
					AS_BAYES_05 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_20"))
				{
					AS_BAYES_20 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_40"))
				{
					AS_BAYES_40 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_50"))
				{
					AS_BAYES_50 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_60"))
				{
					AS_BAYES_60 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_80"))
				{
					AS_BAYES_80 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_95"))
				{
					AS_BAYES_95 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_BAYES_99"))
				{
					AS_BAYES_99 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_ENABLE"))
				{
					AS_COMMTOUCH_ENABLE = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_SERVER"))
				{
					AS_COMMTOUCH_SERVER = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_HOST_IP"))
				{
					AS_COMMTOUCH_HOST_IP = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_PORT"))
				{
					AS_COMMTOUCH_PORT = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_TIMEOUT"))
				{
					AS_COMMTOUCH_TIMEOUT = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_SPAM_FLAG_1"))
				{
					AS_COMMTOUCH_SPAM_FLAG_1 = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_SPAM_SCORE_1"))
				{
					// Each Commtouch flag string has a matching float score read in the next
					// branch.
					AS_COMMTOUCH_SPAM_SCORE_1 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_SPAM_FLAG_2"))
				{
					AS_COMMTOUCH_SPAM_FLAG_2 = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_SPAM_SCORE_2"))
				{
					AS_COMMTOUCH_SPAM_SCORE_2 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_SPAM_FLAG_3"))
				{
					AS_COMMTOUCH_SPAM_FLAG_3 = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_SPAM_SCORE_3"))
				{
					AS_COMMTOUCH_SPAM_SCORE_3 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_SPAM_FLAG_4"))
				{
					AS_COMMTOUCH_SPAM_FLAG_4 = subParam.ParamValue;
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_COMMTOUCH_SPAM_SCORE_4"))
				{
					AS_COMMTOUCH_SPAM_SCORE_4 = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SOURCE_ANALYSIS_ENABLE"))
				{
					AS_SOURCE_ANALYSIS_ENABLE = Util.getBool4String(subParam.ParamValue);				
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SOURCE_ANALYSIS_SCORE"))
				{
					// The source-analysis penalties are float scores, except the match class,
					// which is an integer.
					AS_SOURCE_ANALYSIS_SCORE = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SOURCE_ANALYSIS_MXNOTEXIST"))
				{
					AS_SOURCE_ANALYSIS_MXNOTEXIST = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SOURCE_ANALYSIS_MAILFROMFORMATERROR"))
				{
					AS_SOURCE_ANALYSIS_MAILFROMFORMATERROR = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SOURCE_ANALYSIS_FDRDMATCH"))
				{
					AS_SOURCE_ANALYSIS_FDRDMATCH = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SOURCE_ANALYSIS_DOUBTRDOMAIN_ADDSCORE"))
				{
					AS_SOURCE_ANALYSIS_DOUBTRDOMAIN_ADDSCORE = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SOURCE_ANALYSIS_RDOMAINMATCHCLASS"))
				{
					AS_SOURCE_ANALYSIS_RDOMAINMATCHCLASS = Util.getInt4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_SOURCE_ANALYSIS_AGREEPTR"))
				{
					AS_SOURCE_ANALYSIS_AGREEPTR = Util.getBool4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_MISC_RCPTNOTMATCH"))
				{
					AS_MISC_RCPTNOTMATCH = Util.getFloat4String(subParam.ParamValue);
				}else if(subParam.ParamName.equals("DORVETIX.ANTISPAM.AS.AS_MISC_SENDSELF"))
				{
					AS_MISC_SENDSELF = Util.getFloat4String(subParam.ParamValue);
				}
				
			}
		}
		
			
		//Anti-virus Config
		
		AV_ENABLE 						= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_ENABLE"));
		// The antivirus switches and ClamAV connection settings are read without guards.
		AV_ENABLE_IN_SAME_DOMAIN		= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_ENABLE_IN_SAME_DOMAIN"));
		AV_ENABLE_SENDMAIL				= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_ENABLE_SENDMAIL"));
		AV_ENABLE_CLAMAV_LOG 			= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_ENABLE_CLAMAV_LOG"));
		AV_WLC_ENABLE					= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_WLC_ENABLE"));
		AV_CLAMAV_SERVER 				= tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_CLAMAV_SERVER");
		AV_CLAMAV_PORT 	 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_CLAMAV_PORT"));
		AV_CLAMAV_TIMEOUT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_CLAMAV_TIMEOUT"));
		AV_CLAMAV_MAXTHREAD 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_CLAMAV_MAXTHREAD"));
		strTemp				 			= tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_VIRUSBOX");
		// This is reset on every load before the override check, so removing the key restores
		// postmaster@root rather than keeping the previous box.
		AV_VIRUSBOX						= "postmaster@root";
		if(strTemp.equals("")==false)
			AV_VIRUSBOX 					= strTemp;
		// The database refresh settings are read as integers and strings with no fallback.
		AV_FRESHDB_CHECKS 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_CHECKS"));
		AV_FRESHDB_MAXATTEMPTS 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_MAXATTEMPTS"));
		AV_FRESHDB_DATABASEMIRROR 		= tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_DATABASEMIRROR");
		AV_FRESHDB_DNSDATABASEINFO 		= tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_DNSDATABASEINFO");
		AV_MAX_SIZE						= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_MAX_SIZE"));
		
		//Web Mail
		WM_MAX_ATTACHMENT_SIZE 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MAX_ATTACHMENT_SIZE"));
		WM_MAX_INACTIVE_INTERVAL   		= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MAX_INACTIVE_INTERVAL"));
		WM_MAX_FAILURE_NUM   			= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MAX_FAILURE_NUM"));
		WM_FAILURE_LOCKTIME				= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_FAILURE_LOCKTIME"));
		WM_SAVESEND_SETNEW				= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SAVESEND_SETNEW"));
		WM_SHOW_BCC						= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SHOW_BCC"));
		WM_ENABLE_FROM_FRIENDLY			= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_FROM_FRIENDLY"));
		WM_ENABLE_TO_FRIENDLY			= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_TO_FRIENDLY"));
		WM_ENABLE_VIDEOMAIL				= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_VIDEOMAIL"));
		WM_VIDEOMAIL_TIME_LENGTH		= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_VIDEOMAIL_TIME_LENGTH"));
		WM_OUTSIDE_ADDRESS_URL			= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_OUTSIDE_ADDRESS_URL");
		WM_VIDEOMAIL_TEMPPATH			= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_VIDEOMAIL_TEMPPATH");
		WM_VIDEOMAIL_SERVER				= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_VIDEOMAIL_SERVER");
		WM_VIDEOMAIL_SERVER_PORT		= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_VIDEOMAIL_SERVER_PORT"));
		WM_ENABLE_AUDIOMAIL				= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_AUDIOMAIL"));
		WM_SHOW_COMPOSERMOBILENO		= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SHOW_COMPOSERMOBILENO"));
		WM_ENABLE_STATIONERY			= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_STATIONERY"));
		WM_ENABLE_GREETINGCARD			= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_GREETINGCARD"));
		WM_DISABLE_EDIT_NICKNAME		= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DISABLE_EDIT_NICKNAME"));
		WM_ENTERPRISE_CONTACT_PER_PAGE	= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENTERPRISE_CONTACT_PER_PAGE"));
		WM_SHOW_DEPARTMENT_BEFORE_ADDRESS= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SHOW_DEPARTMENT_BEFORE_ADDRESS"));
		WM_EMAILLIST_ONLY_SHOW_NICKNAME	= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_EMAILLIST_ONLY_SHOW_NICKNAME"));
		WM_DEFAULT_SHOW_CC				= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DEFAULT_SHOW_CC"));
		WM_DEFAULT_OPEN_CC				= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DEFAULT_OPEN_CC"));
		WM_HIDE_CLEAN_BUTTON			= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_CLEAN_BUTTON"));
		WM_HIDE_REJECTION_BUTTON		= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_REJECTION_BUTTON"));
		WM_HIDE_REPORT_SPAM_BUTTON		= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_REPORT_SPAM_BUTTON"));
		WM_HIDE_ADD_TO_BLACKLIST_BUTTON = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_ADD_TO_BLACKLIST_BUTTON"));
		WM_HIDE_ADD_TO_WHITELIST_BUTTON	= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_ADD_TO_WHITELIST_BUTTON"));
		WM_COMPOSER_AUTOSAVE_INTERVAL	= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_COMPOSER_AUTOSAVE_INTERVAL"));
		WM_UPDATE_SESSION_INTERVAL		= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_UPDATE_SESSION_INTERVAL"));
		// The cluster port, IPs and prefix number are read for multi-node webmail.
		WM_TMW_PREFIX_NO				= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_TMW_PREFIX_NO"));
		WM_CLUSTER_PORT					= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_CLUSTER_PORT"));
		WM_CLUSTER_IPS					= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_CLUSTER_IPS");
		WM_LISTBULLETIN_NUM				= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LISTBULLETIN_NUM"));
		WM_WAP_ALLOW_DOWNLOAD				= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WAP_ALLOW_DOWNLOAD"));
		WM_SELF_DELETE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SELF_DELETE"));
		WM_NOTIFICATION_REPLY_MODE = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_NOTIFICATION_REPLY_MODE"));
		WM_ATTACHMENT_ADDTYPE = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ATTACHMENT_ADDTYPE"));
		WM_MESSAGE_SEND_INTERVAL	= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MESSAGE_SEND_INTERVAL"));
		WM_PORTAL_URL = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PORTAL_URL");
    	// The portal credentials are copied as read. The password is not passed through
    	// Password.decode here.
    	WM_PORTAL_USERNAME = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PORTAL_USERNAME");
    	WM_PORTAL_PWD = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PORTAL_PWD");
    	WM_PORTAL_DISABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PORTAL_DISABLE"));
    	WM_HIDE_SINGLE_NODE =  Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_SINGLE_NODE"));
    	// The URI encoding only changes when the file gives a non-empty value.
    	sTemp = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_URIENCODING");
		if(sTemp.equals("")==false)
		{
			WM_URIENCODING = 	sTemp;
		}
		WM_WINDOW_SHOWTYPE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WINDOW_SHOWTYPE");
		WM_ANONYMOUS_SENDER = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ANONYMOUS_SENDER");
		WM_LOGIN_DOMAIN = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LOGIN_DOMAIN");
		// The allow and deny IP lists for users and admins stay raw strings.
		WM_USER_ALLOWIP  = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_USER_ALLOWIP");  
		WM_USER_NOTALLOWIP = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_USER_NOTALLOWIP");
		WM_ADMIN_ALLOWIP = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ADMIN_ALLOWIP");
		WM_IE_RECORD_MAC = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_IE_RECORD_MAC"));
		WM_REGUSER_DIRECT = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_REGUSER_DIRECT"));
		WM_REG_ALLOW_SELECT_ORGLIST = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_REG_ALLOW_SELECT_ORGLIST"));
		WM_ORG_ORDERBY = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ORG_ORDERBY");  
		// These webmail login and password flags are separate from the SEC-section flags read
		// earlier.
		WM_NEED_LOGIN_CHECKCODE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_NEED_LOGIN_CHECKCODE"));
		CLOGIN_FIRST_CHANGE_PASSWORD = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.CLOGIN_FIRST_CHANGE_PASSWORD"));
		WM_NEED_COMPLEX_PASSWORD = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_NEED_COMPLEX_PASSWORD"));
		//FileManager Config
		FM_ENABLE 					= Util.getBool4String(tempCF.GetParamString("DORVETIX.FILEMANAGER.FM_ENABLE"));
		FM_ENABLE_PUBLIC_NETDISK 	= Util.getBool4String(tempCF.GetParamString("DORVETIX.FILEMANAGER.FM_ENABLE_PUBLIC_NETDISK"));
		FM_MAX_UPLOAD_FILESIZE 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.FILEMANAGER.FM_MAX_UPLOAD_FILESIZE"));
		
		
		//archive config
		ARCHIVE_ENABLE				= Util.getBool4String(tempCF.GetParamString("DORVETIX.ARCHIVE.ARCHIVE_ENABLE"));
		ARCHIVE_RELAY_ENABLE		= Util.getBool4String(tempCF.GetParamString("DORVETIX.ARCHIVE.ARCHIVE_RELAY_ENABLE"));
		ARCHIVE_PATH				= tempCF.GetParamString("DORVETIX.ARCHIVE.ARCHIVE_PATH");
		ARCHIVE_FILE_SIZE			= Util.getInt4String(tempCF.GetParamString("DORVETIX.ARCHIVE.ARCHIVE_FILE_SIZE"));
		ARCHIVE_INDEX_INTERVAL		= Util.getInt4String(tempCF.GetParamString("DORVETIX.ARCHIVE.ARCHIVE_INDEX_INTERVAL"));
		
		//RBL,RWL Config
		RBL 						= tempCF.GetParamString("DORVETIX.ANTISPAM.RBL");
		RWL 						= tempCF.GetParamString("DORVETIX.ANTISPAM.RWL");
		
		//Abstract conifig
		ABSTRACT_MINS					= Util.getInt4String(tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_MINS"));
		ABSTRACT_DAYS					= Util.getInt4String(tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_DAYS"));
		ABSTRACT_DELETELOG_DAYS			= Util.getInt4String(tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_DELETELOG_DAYS"));
		ABSTRACT_NEEDACCOUNTS			= tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_NEEDACCOUNTS");
		ABSTRACT_NOTNEEDACCOUNTS		= tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_NOTNEEDACCOUNTS");
		ABSTRACT_ADMINACCOUNTS			= tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_ADMINACCOUNTS");
		
		
	
		
		
		//Listener config
		Listener tempLie = null;
		// tempLie holds an existing match and retLie the newly parsed listener. Both are shared by
		// all the listener loops below.
		Listener retLie = null;
		
		//XMPP_C2S_LISTENERS
		ll_XMPP_C2S.alListener.clear();
		// The list was emptied just above, so a reload rebuilds it rather than appending
		// duplicates.
		tempParam = tempCF.GetParam("DORVETIX.XMPP.XMPP_C2S_LISTENERS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				// Only LISTENER children count. Null slots and other element names are skipped.
				if(subParam!=null&&subParam.ElementName.equals("LISTENER"))
				{
					retLie = getListener(subParam);
					// Listeners are unique by ip and port. The first entry wins and later
					// duplicates are ignored.
					tempLie = ll_XMPP_C2S.findListener(retLie.ip,retLie.port);
					if(tempLie==null)
					{
						ll_XMPP_C2S.alListener.add(retLie);
					}
				}
			}
		}
		//TSSERVER_LISTENERS
		ll_TSSERVER.alListener.clear();
		// Same rebuild as the XMPP list: clear, keep LISTENER children, and drop later duplicates
		// by ip and port.
		tempParam = tempCF.GetParam("DORVETIX.TSSERVER.TSSERVER_LISTENERS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("LISTENER"))
				{
					retLie = getListener(subParam);
					tempLie = ll_TSSERVER.findListener(retLie.ip,retLie.port);
					if(tempLie==null)
					{
						ll_TSSERVER.alListener.add(retLie);
					}
				}
			}
		}
		//TRSERVER_LISTENERS
		ll_TRSERVER.alListener.clear();
		// Same clear-and-dedupe rebuild, for the TR server.
		tempParam = tempCF.GetParam("DORVETIX.TRSERVER.TRSERVER_LISTENERS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("LISTENER"))
				{
					retLie = getListener(subParam);
					tempLie = ll_TRSERVER.findListener(retLie.ip,retLie.port);
					if(tempLie==null)
					{
						ll_TRSERVER.alListener.add(retLie);
					}
				}
			}
		}
		//TRANSPROXY_LISTENERS
		ll_TRANSPROXY.alListener.clear();
		// Same clear-and-dedupe rebuild, for the transparent proxy.
		tempParam = tempCF.GetParam("DORVETIX.TRANSPROXY.TRANSPROXY_LISTENERS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("LISTENER"))
				{
					retLie = getListener(subParam);
					tempLie = ll_TRANSPROXY.findListener(retLie.ip,retLie.port);
					if(tempLie==null)
					{
						ll_TRANSPROXY.alListener.add(retLie);
					}
				}
			}
		}
		//BICALL_LISTENERS
		ll_BICALL.alListener.clear();
		// Same clear-and-dedupe rebuild, for BICALL.
		tempParam = tempCF.GetParam("DORVETIX.BICALL.BICALL_LISTENERS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("LISTENER"))
				{
					retLie = getListener(subParam);
					tempLie = ll_BICALL.findListener(retLie.ip,retLie.port);
					if(tempLie==null)
					{
						ll_BICALL.alListener.add(retLie);
					}
				}
			}
		}
		//SMTP_LISTENERS
		ll_SMTP.alListener.clear();
		// Same clear-and-dedupe rebuild, for SMTP. An absent section leaves no SMTP listeners.
		tempParam = tempCF.GetParam("DORVETIX.SMTPSERVER.SMTP_LISTENERS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("LISTENER"))
				{
					retLie = getListener(subParam);
					tempLie = ll_SMTP.findListener(retLie.ip,retLie.port);
					if(tempLie==null)
					{
						ll_SMTP.alListener.add(retLie);
					}
				}
			}
		}
		//POP3_LISTENERS
		ll_POP3.alListener.clear();
		// Same clear-and-dedupe rebuild, for POP3.
		tempParam = tempCF.GetParam("DORVETIX.POP3SERVER.POP3_LISTENERS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("LISTENER"))
				{
					retLie = getListener(subParam);
					tempLie = ll_POP3.findListener(retLie.ip,retLie.port);
					if(tempLie==null)
					{
						ll_POP3.alListener.add(retLie);
					}
				}
			}
		}
		
		//IMAP4_LISTENERS
		ll_IMAP4.alListener.clear();
		// Same clear-and-dedupe rebuild, for IMAP4.
		tempParam = tempCF.GetParam("DORVETIX.IMAP4SERVER.IMAP4_LISTENERS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("LISTENER"))
				{
					retLie = getListener(subParam);
					tempLie = ll_IMAP4.findListener(retLie.ip,retLie.port);
					if(tempLie==null)
					{
						ll_IMAP4.alListener.add(retLie);
					}
				}
			}
		}
		
		//SMTP_GATEWAYS
		Gateway g = null;
		Gateway rg = null;
		// Emptied before reading, so gateways removed from the file disappear on reload.
		gl_SMTP.alGateway.clear();
		tempParam = tempCF.GetParam("DORVETIX.SMTPSERVER.SMTP_GATEWAYS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("GATEWAY"))
				{
					rg = getGateway(subParam);
					// Gateways are unique by condition and condition content. The first wins and
					// later duplicates are dropped.
					g = gl_SMTP.findGateway(rg.Cond,rg.CondContent);
					if(g==null)
					{
						gl_SMTP.alGateway.add(rg);
					}
				}
			}
		}
		//SMTP_GATEWAYS_EXCEPT
		g = null;
		rg = null;
		// The exception list is built exactly like the gateway list, but into its own collection.
		gl_SMTP_except.alGateway.clear();
		tempParam = tempCF.GetParam("DORVETIX.SMTPSERVER.SMTP_GATEWAYS_EXCEPT");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("GATEWAY"))
				{
					rg = getGateway(subParam);
					g = gl_SMTP_except.findGateway(rg.Cond,rg.CondContent);
					if(g==null)
					{
						gl_SMTP_except.alGateway.add(rg);
					}
				}
			}
		}
		
		//SMTP_ALLOWRELAYS
		AllowRelay ar = null;
		AllowRelay rar = null;
		// Relay permissions are rebuilt from scratch on each load.
		ar_SMTP.alAllowRelay.clear();
		tempParam = tempCF.GetParam("DORVETIX.SMTPSERVER.SMTP_ALLOWRELAYS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("ALLOWRELAY"))
				{
					ar = getAllowRelay(subParam);
					// Relay entries are deduplicated on condition plus content, keeping the first.
					rar = ar_SMTP.findAllowRelay(ar.Cond,ar.CondContent);
					if(rar==null)
					{
						ar_SMTP.alAllowRelay.add(ar);
					}
				}
			}
		}
		
		//NOTUSEREMOTEGATEWAYS
		NotUseRemoteGateway nurg = null;
		NotUseRemoteGateway nurg_old = null;
		// Rebuilt from scratch. Only NOTUSEREMOTEGATEWAY children are considered.
		nurgl_SENDMAIL.alNotUseRemoteGateway.clear();
		tempParam = tempCF.GetParam("DORVETIX.SENDMAIL.SMAIL_NOTUSEREMOTEGATEWAYS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("NOTUSEREMOTEGATEWAY"))
				{
					nurg = getNotUseRemoteGateway(subParam);
					// Deduplicated on condition plus content, keeping the first occurrence.
					nurg_old = nurgl_SENDMAIL.findNotUseRemoteGateway(nurg.Cond,nurg.CondContent);
					if(nurg_old==null)
					{
						nurgl_SENDMAIL.alNotUseRemoteGateway.add(nurg);
					}
				}
			}
		}
		
		// Gateway conditions for sending, rebuilt on each load from GATEWAYCONDITION children.
		GatewayCondition gc = null;
		GatewayCondition gc1 = null;
		gcl_SENDMAIL.alGatewayCondition.clear();
		tempParam = tempCF.GetParam("DORVETIX.SENDMAIL.GATEWAYCONDITIONLIST");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("GATEWAYCONDITION"))
				{
					gc = getGatewayCondition(subParam);
					// Deduplicated on condition plus content, keeping the first occurrence.
					gc1 = gcl_SENDMAIL.findGatewayCondition(gc.Cond,gc.CondContent);
					if(gc1==null)
					{
						gcl_SENDMAIL.alGatewayCondition.add(gc);
					}
				}
			}
		}
		
		SendFailCond sfc = null;
		SendFailCond sfc1 = null;
		// Send-failure conditions, rebuilt on each load from SENDFAILCOND children.
		sfcl_SENDMAIL.alSendFailCond.clear();
		tempParam = tempCF.GetParam("DORVETIX.SENDMAIL.SENDFAILCONDLIST");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("SENDFAILCOND"))
				{
					sfc = SendFailCond(subParam);
					// Unlike the gateway lists, these are deduplicated by Name alone. Two entries
					// with the same name but different content keep only the first.
					sfc1 = sfcl_SENDMAIL.findSendFailCond(sfc.Name);
					if(sfc1==null)
					{
						sfcl_SENDMAIL.alSendFailCond.add(sfc);
					}
				}
			}
		}
		RemoteGateway rg2 = null;
		RemoteGateway rg1 = null;
		// Remote gateways, rebuilt on each load from SMAIL_REMOTEGATEWAY children.
		rgl_SENDMAIL.alRemoteGateway.clear();
		tempParam = tempCF.GetParam("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_LIST");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				if(subParam!=null&&subParam.ElementName.equals("SMAIL_REMOTEGATEWAY"))
				{
					rg2 = SetRemoteGateway(subParam);
					// Deduplicated by the gateway's mail address. The first entry for an address
					// wins.
					rg1 = rgl_SENDMAIL.findRemoteGateway(rg2.SMAIL_REMOTEGATEWAY_MAILADDRESS);
					if(rg1==null)
					{
						rgl_SENDMAIL.alRemoteGateway.add(rg2);
					}
				}
			}
		}
		
	}
}
