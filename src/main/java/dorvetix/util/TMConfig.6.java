package dorvetix.util;

import ixletec.TConfig;

/**
 * Holds the system configuration as public mutable fields, one per XML element. save() writes
 * every field back out under an element of the same name, grouped into sections under a DORVETIX
 * root.
 */
public class TMConfig implements TConfig{

	// ----------------console-------------------
	public String	USER_AUTH_TYPE = "TXT";
	/**
	 * Address values are passed through Util.htmlspecialchars on save, so characters such as < and
	 * & stay legal inside the element text.
	 */
	public String	POSTMASTER = "postmaster@root";
	public String	ERRORS_ADMIN = "errors_admin@root";
	public String	SUGGEST_ADMIN = "postmaster@root";
	public String	LOG_LEVEL = "ERROR";
	public int	CLUSTERNODEID = 0;
	public int	LOG_LANGUAGE = TMConfig.LOG_LANGUAGE_ENGLISH;
	public String ERRORS_MESSAGE_ATTACH_TYPE = "NO_INCLUDE_ORGMSG";
	public int	ALARM_MSGBOX_SIZE = 50;
	public int	ALARM_MAILDIR_SIZE = 500;
	public int	ALARM_LOGPATH_SIZE = 100;
	public String	SYS_MAILDIR = "";
	public boolean	SYS_MAILDIR_USEHASH = false;
	/**
	 * This is static, unlike its neighbours, so every instance shares one value and save() on any
	 * instance writes that shared value.
	 */
	public static String SYS_MAILINDEX = "MailIndex2";
	public int	SYS_SEARCHSERVER_TYPE = 0;
	public int	SYS_AUTORUN_TYPE = 0;
	public String	SYS_BACKUP_PATH = "";
	public String	SYS_USERACCOUNTINTERFACE_CLASS = "";
	public boolean	SYS_USE_TXTUSERCACHE = false;
	public int	SYS_CLEAR_TXTUSERCACHE_INTERVAL = 1800;
	public boolean	SYS_LOG_DIRECTLY = false;
	public boolean	SYS_LOG_MSGDETAIL = false;
	public boolean	SYS_ENABLE_CSC = true;
	public boolean	SYS_USE_TBOX = false;
	public boolean	SYS_LOG_USERACTION = false;
	public int	SYS_LOG_MAXSIZE = 2000;
	public boolean	SYS_ENABLE_MAIL_TRACE = false;
	public boolean	SYS_ENABLE_THREADTRACE = false;
	public boolean	SYS_LOG_THREADTRACE = false;
	public boolean	SYS_ENABLE_MEMORYTRACE = false;
	public String	SYS_DEFAULT_ENCODING = "GBK";
	public String	SYS_FILTER_ACTION_TYPE = "0";
	public int	SYS_POSTMASTER_INBOX_DELETE_INTERVAL = 0;
	public int	SYS_MAIL_AUTO_DELETE_INTERVAL = 0;
	public int	SYS_MAIL_AUTO_DELETE_INTERVAL_SEND = 0;
	public int	SYS_LOG_DELETE_INTERVAL = 0;
	public int	SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL = 0;
	public int	SYS_LOG_MSGDETAIL_DELETE_INTERVAL = 0;
	public String	SYS_INPUT_MAIL_CONVERTOR = "";
	public String	SYS_API_USERNAME = "";
	/**
	 * save() passes this and SYS_TOKENAUTH_PASSWORD through Password.encode. The field therefore
	 * holds the value before encoding, and the reader must reverse that encoding.
	 */
	public String	SYS_API_PASSWORD = "";
	public String	SYS_TOKENAUTH_PASSWORD = "";
	/**
	 * The name is used as it stands. save() writes this value without escaping, so it must not
	 * contain XML markup characters.
	 */
	public String	SYS_OSENGIAN = "LITTLE_ENGIAN";
	public String	SYS_APPROVE_ACCOUNT = "";
	public String	SYS_APPROVE_RCPT_ACCOUNT = "";
	public String	SYS_CUSTOMACTION_MESSAGEPROCESS = "";
	public String	SYS_CUSTOMACTION_NEWMAIL = "";
	public String	SYS_CUSTOMACTION_SYNCUSERACCOUNT = "";
	public int		SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL = 0;
	public String	SYS_CUSTOMACTION_SYNCPASSWORD = "";
	public String	SYS_CUSTOMACTION_LOGINCLASS = "";
	public String	SYS_WEB_AUTH_CLASS = "";
	public String	SYS_WEB_TEMP_PATH = "";
	public String	SYS_TEMP_PATH = "";
	public String	SYS_LOG_PATH = "";
	public boolean	SYS_APPROVE_NEWAPPROVENOTE = false;
	public int		SYS_APPROVE_NOTE_PERIOD = 0;
	public boolean	SYS_GATEWAY_MODE = false;
	public boolean	SYS_ONLYUSEALIAS = false;
	public boolean	SYS_GATEWAY_AUTH_BACKEND = false;
	public String	SYS_GATEWAY_DEFAULT_DOMAIN = "";
	public boolean	SYS_CANNOT_WITHDRAW_IFREAD = false;

	// ----------------mailstore-------------------
	public String	MAILSTORE_SERVER = "127.0.0.1";
	/**
	 * The default port is used only when the loaded file supplies no other value. save() writes it
	 * as a bare number.
	 */
	public int	MAILSTORE_PORT = 8890;

	// ---------------job----------------
	public int	JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = 1;
	public int	JOB_AUTO_MAKEUSERINDEX_INTERVAL = 1;
	public int	JOB_SENDSOMETIME = 10;
	//----------------WireLess MODEM START ----------------------
	public int	WM_SMS_SEND_INTERVAL = 10;
	public boolean  WM_SMS_ENABLE = false;
	/**
	 * save() escapes this value. The trailing colon is part of the default string.
	 */
	public String   WM_SMS_PORT = "com1:";
	public int      WM_SMS_BAUD_RATE = 9600;
	public String   WM_SMS_SMSC = "";
	/**
	 * An int written as a bare number in the SMS section.
	 */
	public int      WM_SMS_MAX_LEN = 140;
	public String 	WM_SMS_SEND_FREQ="";
	public int 	WM_SMS_FAIL_RETRY_TIMES=0;
	//----------------WireLess MODEM END ------------------------

	
	/**
	 * 保存系统配置信息
	 */
	public void save(){
		// When the load did not succeed, save() returns before building anything. The file on disk
		// is then never overwritten with defaults or partial values, and m_TMConfig is not
		// repointed at this instance either.
		if (bSuccessLoad == false) {
			return;
		}
		// Any exception raised while building or writing, including a null list holder or an
		// encoding failure, goes to the catch below. The save is then dropped without writing and
		// without telling the caller.
		try {
			String retXML = "";
			StringBuffer sbContent = new StringBuffer();
			// The encoding named in this declaration has to match the charset used by getBytes
			// below. Changing one without the other gives a file whose declared and actual
			// encodings disagree.
			sbContent.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
			// The root element wraps every section. Each section opens with three spaces of
			// indent, its elements with six, and list entries produced by getListXML with nine.
			// The indent is cosmetic only.
			sbContent.append("<TURBOMAIL>\r\n");
			// ----------------console-------------------
			sbContent.append("   <GENERAL>\r\n");
			// Written without escaping, like LOG_LEVEL and ERRORS_MESSAGE_ATTACH_TYPE, so these
			// values must not contain <, > or &.
			sbContent.append("      <USER_AUTH_TYPE>" + USER_AUTH_TYPE + "</USER_AUTH_TYPE>\r\n");
			sbContent.append("      <POSTMASTER>" + Util.htmlspecialchars(POSTMASTER, false, false) + "</POSTMASTER>\r\n");
			sbContent.append("      <ERRORS_ADMIN>" + Util.htmlspecialchars(ERRORS_ADMIN, false, false) + "</ERRORS_ADMIN>\r\n");
			sbContent.append("      <SUGGEST_ADMIN>" + Util.htmlspecialchars(SUGGEST_ADMIN, false, false) + "</SUGGEST_ADMIN>\r\n");
			// Numeric fields are appended through string concatenation, giving their decimal form,
			// for example 0 for the default node id.
			sbContent.append("      <CLUSTERNODEID>" + CLUSTERNODEID + "</CLUSTERNODEID>\r\n");
			sbContent.append("      <LOG_LEVEL>" + LOG_LEVEL + "</LOG_LEVEL>\r\n");
			sbContent.append("      <LOG_LANGUAGE>" + LOG_LANGUAGE + "</LOG_LANGUAGE>\r\n");
			sbContent.append("      <ERRORS_MESSAGE_ATTACH_TYPE>" + ERRORS_MESSAGE_ATTACH_TYPE + "</ERRORS_MESSAGE_ATTACH_TYPE>\r\n");
			sbContent.append("      <ALARM_MSGBOX_SIZE>" + ALARM_MSGBOX_SIZE + "</ALARM_MSGBOX_SIZE>\r\n");
			sbContent.append("      <ALARM_MAILDIR_SIZE>" + ALARM_MAILDIR_SIZE + "</ALARM_MAILDIR_SIZE>\r\n");
			sbContent.append("      <ALARM_LOGPATH_SIZE>" + ALARM_LOGPATH_SIZE + "</ALARM_LOGPATH_SIZE>\r\n");
			
			// The JOB_ intervals are written inside GENERAL rather than in a section of their own,
			// so the reader has to look for them there. JOB_SENDSOMETIME below follows the same
			// rule.
			sbContent.append("      <JOB_CLEAN_SPAMVIRUSMSG_INTERVAL>" + JOB_CLEAN_SPAMVIRUSMSG_INTERVAL + "</JOB_CLEAN_SPAMVIRUSMSG_INTERVAL>\r\n");
			sbContent.append("      <JOB_AUTO_MAKEUSERINDEX_INTERVAL>" + JOB_AUTO_MAKEUSERINDEX_INTERVAL + "</JOB_AUTO_MAKEUSERINDEX_INTERVAL>\r\n");
			
			sbContent.append("      <SYS_DEFAULT_ENCODING>" + Util.htmlspecialchars(SYS_DEFAULT_ENCODING, false, false) + "</SYS_DEFAULT_ENCODING>\r\n");
			sbContent.append("      <SYS_FILTER_ACTION_TYPE>" + SYS_FILTER_ACTION_TYPE + "</SYS_FILTER_ACTION_TYPE>\r\n");
			sbContent.append("      <SYS_MAILDIR>" + Util.htmlspecialchars(SYS_MAILDIR, false, false) + "</SYS_MAILDIR>\r\n");
			// Booleans go through Util.getStr4Bool, so the text in the file is whatever that
			// helper produces. The reader must parse the same form back.
			sbContent.append("      <SYS_MAILDIR_USEHASH>" + Util.getStr4Bool(SYS_MAILDIR_USEHASH) + "</SYS_MAILDIR_USEHASH>\r\n");
			// The value is the static field and is written unescaped.
			sbContent.append("      <SYS_MAILINDEX>" + SYS_MAILINDEX + "</SYS_MAILINDEX>\r\n");
			sbContent.append("      <SYS_SEARCHSERVER_TYPE>" + SYS_SEARCHSERVER_TYPE + "</SYS_SEARCHSERVER_TYPE>\r\n");
			sbContent.append("      <SYS_AUTORUN_TYPE>" + SYS_AUTORUN_TYPE + "</SYS_AUTORUN_TYPE>\r\n");
			sbContent.append("      <SYS_BACKUP_PATH>" + Util.htmlspecialchars(SYS_BACKUP_PATH, false, false) + "</SYS_BACKUP_PATH>\r\n");
			sbContent.append("      <SYS_USERACCOUNTINTERFACE_CLASS>" + Util.htmlspecialchars(SYS_USERACCOUNTINTERFACE_CLASS, false, false) + "</SYS_USERACCOUNTINTERFACE_CLASS>\r\n");
			sbContent.append("      <SYS_USE_TXTUSERCACHE>" + Util.getStr4Bool(SYS_USE_TXTUSERCACHE) + "</SYS_USE_TXTUSERCACHE>\r\n");
			sbContent.append("      <SYS_CLEAR_TXTUSERCACHE_INTERVAL>" + SYS_CLEAR_TXTUSERCACHE_INTERVAL + "</SYS_CLEAR_TXTUSERCACHE_INTERVAL>\r\n");
			sbContent.append("      <JOB_SENDSOMETIME>" + JOB_SENDSOMETIME + "</JOB_SENDSOMETIME>\r\n");
			sbContent.append("      <SYS_LOG_DIRECTLY>" + Util.getStr4Bool(SYS_LOG_DIRECTLY) + "</SYS_LOG_DIRECTLY>\r\n");
			sbContent.append("      <SYS_LOG_MSGDETAIL>" + Util.getStr4Bool(SYS_LOG_MSGDETAIL) + "</SYS_LOG_MSGDETAIL>\r\n");
			sbContent.append("      <SYS_ENABLE_CSC>" + Util.getStr4Bool(SYS_ENABLE_CSC) + "</SYS_ENABLE_CSC>\r\n");
			sbContent.append("      <SYS_USE_TBOX>" + Util.getStr4Bool(SYS_USE_TBOX) + "</SYS_USE_TBOX>\r\n");
			sbContent.append("      <SYS_LOG_USERACTION>" + Util.getStr4Bool(SYS_LOG_USERACTION) + "</SYS_LOG_USERACTION>\r\n");
			sbContent.append("      <SYS_LOG_MAXSIZE>" + SYS_LOG_MAXSIZE + "</SYS_LOG_MAXSIZE>\r\n");
			sbContent.append("      <SYS_ENABLE_MAIL_TRACE>" + Util.getStr4Bool(SYS_ENABLE_MAIL_TRACE) + "</SYS_ENABLE_MAIL_TRACE>\r\n");
			sbContent.append("      <SYS_ENABLE_THREADTRACE>" + Util.getStr4Bool(SYS_ENABLE_THREADTRACE) + "</SYS_ENABLE_THREADTRACE>\r\n");
			sbContent.append("      <SYS_LOG_THREADTRACE>" + Util.getStr4Bool(SYS_LOG_THREADTRACE) + "</SYS_LOG_THREADTRACE>\r\n");
			sbContent.append("      <SYS_ENABLE_MEMORYTRACE>" + Util.getStr4Bool(SYS_ENABLE_MEMORYTRACE) + "</SYS_ENABLE_MEMORYTRACE>\r\n");
			sbContent.append("      <SYS_POSTMASTER_INBOX_DELETE_INTERVAL>" + SYS_POSTMASTER_INBOX_DELETE_INTERVAL + "</SYS_POSTMASTER_INBOX_DELETE_INTERVAL>\r\n");
			sbContent.append("      <SYS_MAIL_AUTO_DELETE_INTERVAL>" + SYS_MAIL_AUTO_DELETE_INTERVAL + "</SYS_MAIL_AUTO_DELETE_INTERVAL>\r\n");
			sbContent.append("      <SYS_MAIL_AUTO_DELETE_INTERVAL_SEND>" + SYS_MAIL_AUTO_DELETE_INTERVAL_SEND + "</SYS_MAIL_AUTO_DELETE_INTERVAL_SEND>\r\n");
			sbContent.append("      <SYS_LOG_DELETE_INTERVAL>" + SYS_LOG_DELETE_INTERVAL + "</SYS_LOG_DELETE_INTERVAL>\r\n");
			sbContent.append("      <SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL>" + SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL + "</SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL>\r\n");
			sbContent.append("      <SYS_LOG_MSGDETAIL_DELETE_INTERVAL>" + SYS_LOG_MSGDETAIL_DELETE_INTERVAL + "</SYS_LOG_MSGDETAIL_DELETE_INTERVAL>\r\n");
			sbContent.append("      <SYS_INPUT_MAIL_CONVERTOR>" + Util.htmlspecialchars(SYS_INPUT_MAIL_CONVERTOR, false, false) + "</SYS_INPUT_MAIL_CONVERTOR>\r\n");
			sbContent.append("      <SYS_API_USERNAME>" + Util.htmlspecialchars(SYS_API_USERNAME, false, false) + "</SYS_API_USERNAME>\r\n");
			// Password fields are written through Password.encode and not through
			// htmlspecialchars. The encoded text goes into the element as is.
			sbContent.append("      <SYS_API_PASSWORD>" + Password.encode(SYS_API_PASSWORD) + "</SYS_API_PASSWORD>\r\n");
			sbContent.append("      <SYS_TOKENAUTH_PASSWORD>" + Password.encode(SYS_TOKENAUTH_PASSWORD) + "</SYS_TOKENAUTH_PASSWORD>\r\n");
			sbContent.append("      <SYS_OSENGIAN>" + SYS_OSENGIAN + "</SYS_OSENGIAN>\r\n");
			sbContent.append("      <SYS_APPROVE_ACCOUNT>" + Util.htmlspecialchars(SYS_APPROVE_ACCOUNT, false, false) + "</SYS_APPROVE_ACCOUNT>\r\n");
			sbContent.append("      <SYS_APPROVE_RCPT_ACCOUNT>" + Util.htmlspecialchars(SYS_APPROVE_RCPT_ACCOUNT, false, false) + "</SYS_APPROVE_RCPT_ACCOUNT>\r\n");
			sbContent.append("      <SYS_CUSTOMACTION_MESSAGEPROCESS>" + Util.htmlspecialchars(SYS_CUSTOMACTION_MESSAGEPROCESS, false, false) + "</SYS_CUSTOMACTION_MESSAGEPROCESS>\r\n");
			sbContent.append("      <SYS_CUSTOMACTION_NEWMAIL>" + Util.htmlspecialchars(SYS_CUSTOMACTION_NEWMAIL, false, false) + "</SYS_CUSTOMACTION_NEWMAIL>\r\n");
			sbContent.append("      <SYS_CUSTOMACTION_SYNCUSERACCOUNT>" + Util.htmlspecialchars(SYS_CUSTOMACTION_SYNCUSERACCOUNT, false, false) + "</SYS_CUSTOMACTION_SYNCUSERACCOUNT>\r\n");
			sbContent.append("      <SYS_CUSTOMACTION_SYNCPASSWORD>" + Util.htmlspecialchars(SYS_CUSTOMACTION_SYNCPASSWORD, false, false) + "</SYS_CUSTOMACTION_SYNCPASSWORD>\r\n");
			sbContent.append("      <SYS_CUSTOMACTION_LOGINCLASS>" + Util.htmlspecialchars(SYS_CUSTOMACTION_LOGINCLASS, false, false) + "</SYS_CUSTOMACTION_LOGINCLASS>\r\n");
			sbContent.append("      <SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL>" + SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL + "</SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL>\r\n");
			sbContent.append("      <SYS_WEB_AUTH_CLASS>" + Util.htmlspecialchars(SYS_WEB_AUTH_CLASS, false, false) + "</SYS_WEB_AUTH_CLASS>\r\n");
			sbContent.append("      <SYS_WEB_TEMP_PATH>" + Util.htmlspecialchars(SYS_WEB_TEMP_PATH, false, false) + "</SYS_WEB_TEMP_PATH>\r\n");
			sbContent.append("      <SYS_TEMP_PATH>" + Util.htmlspecialchars(SYS_TEMP_PATH, false, false) + "</SYS_TEMP_PATH>\r\n");
			sbContent.append("      <SYS_LOG_PATH>" + Util.htmlspecialchars(SYS_LOG_PATH, false, false) + "</SYS_LOG_PATH>\r\n");
			sbContent.append("      <SYS_APPROVE_NEWAPPROVENOTE>" + Util.getStr4Bool(SYS_APPROVE_NEWAPPROVENOTE) + "</SYS_APPROVE_NEWAPPROVENOTE>\r\n");
			sbContent.append("      <SYS_APPROVE_NOTE_PERIOD>" + SYS_APPROVE_NOTE_PERIOD + "</SYS_APPROVE_NOTE_PERIOD>\r\n");
			sbContent.append("      <SYS_GATEWAY_MODE>" + Util.getStr4Bool(SYS_GATEWAY_MODE) + "</SYS_GATEWAY_MODE>\r\n");
			sbContent.append("      <SYS_GATEWAY_AUTH_BACKEND>" + Util.getStr4Bool(SYS_GATEWAY_AUTH_BACKEND) + "</SYS_GATEWAY_AUTH_BACKEND>\r\n");
			sbContent.append("      <SYS_GATEWAY_DEFAULT_DOMAIN>" + Util.htmlspecialchars(SYS_GATEWAY_DEFAULT_DOMAIN, false, false) + "</SYS_GATEWAY_DEFAULT_DOMAIN>\r\n");
			sbContent.append("      <SYS_ONLYUSEALIAS>" + Util.getStr4Bool(SYS_ONLYUSEALIAS) + "</SYS_ONLYUSEALIAS>\r\n");
			sbContent.append("      <SYS_CANNOT_WITHDRAW_IFREAD>" + Util.getStr4Bool(SYS_CANNOT_WITHDRAW_IFREAD) + "</SYS_CANNOT_WITHDRAW_IFREAD>\r\n");
			sbContent.append("   </GENERAL>\r\n");

			// ----------------mailstore-------------------
			sbContent.append("   <MAILSTORE>\r\n");
			// The server address is appended raw, unlike most string fields, so it must not
			// contain markup characters.
			sbContent.append("      <MAILSTORE_SERVER>" + MAILSTORE_SERVER + "</MAILSTORE_SERVER>\r\n");
			sbContent.append("      <MAILSTORE_PORT>" + MAILSTORE_PORT + "</MAILSTORE_PORT>\r\n");
			sbContent.append("   </MAILSTORE>\r\n");
			
			// The SMS settings form their own section after MAILSTORE. Like the other sections,
			// each field has exactly one element.
			sbContent.append("   <SMS>\r\n");
			sbContent.append("      <WM_SMS_SEND_INTERVAL>" + WM_SMS_SEND_INTERVAL + "</WM_SMS_SEND_INTERVAL>\r\n");
			sbContent.append("      <WM_SMS_ENABLE>" + Util.getStr4Bool(WM_SMS_ENABLE) + "</WM_SMS_ENABLE>\r\n");
			sbContent.append("      <WM_SMS_PORT>" + Util.htmlspecialchars(WM_SMS_PORT, false, false) + "</WM_SMS_PORT>\r\n");
			sbContent.append("      <WM_SMS_BAUD_RATE>" + WM_SMS_BAUD_RATE + "</WM_SMS_BAUD_RATE>\r\n");
			sbContent.append("      <WM_SMS_SMSC>" + Util.htmlspecialchars(WM_SMS_SMSC, false, false) + "</WM_SMS_SMSC>\r\n");
			sbContent.append("      <WM_SMS_SEND_FREQ>" + Util.htmlspecialchars(WM_SMS_SEND_FREQ, false, false) + "</WM_SMS_SEND_FREQ>\r\n");
			sbContent.append("      <WM_SMS_MAX_LEN>" + WM_SMS_MAX_LEN + "</WM_SMS_MAX_LEN>\r\n");
			sbContent.append("      <WM_SMS_FAIL_RETRY_TIMES>" + WM_SMS_FAIL_RETRY_TIMES + "</WM_SMS_FAIL_RETRY_TIMES>\r\n");
			sbContent.append("      <WM_SMS_SENDCLASS>" + Util.htmlspecialchars(WM_SMS_SENDCLASS, false, false) + "</WM_SMS_SENDCLASS>\r\n");
			sbContent.append("      <WM_SMS_TURBOSMS_SERVER>" + Util.htmlspecialchars(WM_SMS_TURBOSMS_SERVER, false, false) + "</WM_SMS_TURBOSMS_SERVER>\r\n");
			sbContent.append("      <WM_SMS_TURBOSMS_PORT>" + WM_SMS_TURBOSMS_PORT + "</WM_SMS_TURBOSMS_PORT>\r\n");
			sbContent.append("      <WM_SMS_TURBOSMS_USERNAME>" + Util.htmlspecialchars(WM_SMS_TURBOSMS_USERNAME, false, false) + "</WM_SMS_TURBOSMS_USERNAME>\r\n");
			sbContent.append("      <WM_SMS_TURBOSMS_PASSWORD>" + Util.htmlspecialchars(WM_SMS_TURBOSMS_PASSWORD, false, false) + "</WM_SMS_TURBOSMS_PASSWORD>\r\n");
			sbContent.append("   </SMS>\r\n");
			
			// MMS settings sit in a separate section from SMS even though both use the WM_ prefix.
			sbContent.append("   <MMS>\r\n");
			//MMS
			sbContent.append("      <WM_MMS_ENABLE>" + Util.getStr4Bool(WM_MMS_ENABLE) + "</WM_MMS_ENABLE>\r\n");
			sbContent.append("      <WM_MMS_GATEWAY>" + Util.htmlspecialchars(WM_MMS_GATEWAY, false, false) + "</WM_MMS_GATEWAY>\r\n");			
			sbContent.append("      <WM_MMS_PORT>" + WM_MMS_PORT + "</WM_MMS_PORT>\r\n");
			sbContent.append("      <WM_MMS_URL>" + Util.htmlspecialchars(WM_MMS_URL, false, false) + "</WM_MMS_URL>\r\n");
			sbContent.append("      <WM_MMS_SENDCLASS>" + Util.htmlspecialchars(WM_MMS_SENDCLASS, false, false) + "</WM_MMS_SENDCLASS>\r\n");
			sbContent.append("   </MMS>\r\n");
						
			
			// Booleans in SEC use getStr4Bool. SEC_SYS_CLASS and the numeric limits are appended
			// as they are.
			sbContent.append("   <SEC>\r\n");
			sbContent.append("      <SEC_ENABLE_FORCE_SAFELOGIN>" + Util.getStr4Bool(SEC_ENABLE_FORCE_SAFELOGIN) + "</SEC_ENABLE_FORCE_SAFELOGIN>\r\n");
			sbContent.append("      <SEC_NEED_LOGIN_CHECKCODE>" + Util.getStr4Bool(SEC_NEED_LOGIN_CHECKCODE) + "</SEC_NEED_LOGIN_CHECKCODE>\r\n");
			sbContent.append("      <SEC_CLOGIN_FIRST_CHANGE_PASSWORD>" + Util.getStr4Bool(SEC_CLOGIN_FIRST_CHANGE_PASSWORD) + "</SEC_CLOGIN_FIRST_CHANGE_PASSWORD>\r\n");
			sbContent.append("      <SEC_NEED_COMPLEX_PASSWORD>" + Util.getStr4Bool(SEC_NEED_COMPLEX_PASSWORD) + "</SEC_NEED_COMPLEX_PASSWORD>\r\n");
			sbContent.append("      <SEC_RANDCODE_FAILTIMES>" + SEC_RANDCODE_FAILTIMES + "</SEC_RANDCODE_FAILTIMES>\r\n");
			// Appended without escaping, so this value must be free of markup characters.
			sbContent.append("      <SEC_SYS_CLASS>" + SEC_SYS_CLASS + "</SEC_SYS_CLASS>\r\n");
			sbContent.append("      <SEC_PASSWORD_MIN_LENGTH>" + SEC_PASSWORD_MIN_LENGTH + "</SEC_PASSWORD_MIN_LENGTH>\r\n");
			sbContent.append("      <SEC_PASSWORD_CHANGE_PERIOD>" + SEC_PASSWORD_CHANGE_PERIOD + "</SEC_PASSWORD_CHANGE_PERIOD>\r\n");
			sbContent.append("      <SEC_PASSWORD_CHANGE_PERIOD_LOCK>" + Util.getStr4Bool(SEC_PASSWORD_CHANGE_PERIOD_LOCK) + "</SEC_PASSWORD_CHANGE_PERIOD_LOCK>\r\n");
			sbContent.append("      <SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD>" + Util.getStr4Bool(SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD) + "</SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD>\r\n");
			sbContent.append("      <SEC_AHEAD_AWOKE_CHANGEPWD_DAYS>" + SEC_AHEAD_AWOKE_CHANGEPWD_DAYS + "</SEC_AHEAD_AWOKE_CHANGEPWD_DAYS>\r\n");
			sbContent.append("      <SEC_GET_USER_PWD_INTERVAL>" + SEC_GET_USER_PWD_INTERVAL + "</SEC_GET_USER_PWD_INTERVAL>\r\n");
			sbContent.append("   </SEC>\r\n");

			// ---------------dbauth-------------------
			sbContent.append("   <DBAUTH>\r\n");
			sbContent.append("      <DB_URL>" + Util.htmlspecialchars(DB_URL, false, false) + "</DB_URL>\r\n");
			sbContent.append("      <DB_DRIVER>" + Util.htmlspecialchars(DB_DRIVER, false, false) + "</DB_DRIVER>\r\n");
			sbContent.append("      <DB_USER>" + Util.htmlspecialchars(DB_USER, false, false) + "</DB_USER>\r\n");
			// Among the DBAUTH values, only the password is encoded. The URL, driver and user are
			// escaped instead.
			sbContent.append("      <DB_PASSWORD>" + Password.encode(DB_PASSWORD) + "</DB_PASSWORD>\r\n");
			sbContent.append("      <DB_MAXCONN>" + DB_MAXCONN + "</DB_MAXCONN>\r\n");
			sbContent.append("      <DB_IDLETIMEOUT>" + DB_IDLETIMEOUT + "</DB_IDLETIMEOUT>\r\n");
			sbContent.append("      <DB_CHECKOUTTIMEOUT>" + DB_CHECKOUTTIMEOUT + "</DB_CHECKOUTTIMEOUT>\r\n");
			sbContent.append("      <DB_MAXCHECKOUT>" + DB_MAXCHECKOUT + "</DB_MAXCHECKOUT>\r\n");
			sbContent.append("   </DBAUTH>\r\n");

			// ---------------ldapauth-------------------
			sbContent.append("   <LDAPAUTH>\r\n");
			sbContent.append("      <LDAP_SERVER>" + Util.htmlspecialchars(LDAP_SERVER, false, false) + "</LDAP_SERVER>\r\n");
			sbContent.append("      <LDAP_PORT>" + LDAP_PORT + "</LDAP_PORT>\r\n");
			sbContent.append("      <LDAP_SSL_PORT>" + LDAP_SSL_PORT + "</LDAP_SSL_PORT>\r\n");
			sbContent.append("      <LDAP_KEY_STORE>" + Util.htmlspecialchars(LDAP_KEY_STORE, false, false) + "</LDAP_KEY_STORE>\r\n");
			sbContent.append("      <LDAP_KEY_STORE_PASSWORD>" + Util.htmlspecialchars(LDAP_KEY_STORE_PASSWORD, false, false) + "</LDAP_KEY_STORE_PASSWORD>\r\n");
			sbContent.append("      <LDAP_BASE_DN>" + Util.htmlspecialchars(LDAP_BASE_DN, false, false) + "</LDAP_BASE_DN>\r\n");
			// The OU list element is written only when the list has entries. An empty list leaves
			// no LDAP_OU_LIST element at all, so the reader must treat a missing element as an
			// empty list. If the list holder itself is null, the resulting exception aborts the
			// save.
			if (LDAP_OU_LIST.ouList.size() > 0) {
				sbContent.append("      <LDAP_OU_LIST>\r\n");
				// getListXML receives the nine-space indent used for entries nested two levels
				// below a section. retXML is reused as scratch for every list in this method.
				retXML = LDAP_OU_LIST.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </LDAP_OU_LIST>\r\n");
			}
			sbContent.append("      <LDAP_ADMIN_DN>" + Util.htmlspecialchars(LDAP_ADMIN_DN, false, false) + "</LDAP_ADMIN_DN>\r\n");
			// The LDAP bind password is encoded. The surrounding DN and attribute strings are
			// escaped.
			sbContent.append("      <LDAP_PASSWORD>" + Password.encode(LDAP_PASSWORD) + "</LDAP_PASSWORD>\r\n");
			sbContent.append("      <LDAP_USERNAME_FIELD>" + Util.htmlspecialchars(LDAP_USERNAME_FIELD, false, false) + "</LDAP_USERNAME_FIELD>\r\n");
			sbContent.append("      <LDAP_DN_FORMAT>" + Util.htmlspecialchars(LDAP_DN_FORMAT, false, false) + "</LDAP_DN_FORMAT>\r\n");
			sbContent.append("      <LDAP_PASSWORD_ATTRIBUTE>" + Util.htmlspecialchars(LDAP_PASSWORD_ATTRIBUTE, false, false) + "</LDAP_PASSWORD_ATTRIBUTE>\r\n");
			sbContent.append("      <LDAP_PASSWORD_ENCODE>" + Util.htmlspecialchars(LDAP_PASSWORD_ENCODE, false, false) + "</LDAP_PASSWORD_ENCODE>\r\n");
			// These delete and exist actions are appended raw, so the reader receives exactly
			// their string form.
			sbContent.append("      <LDAP_AUTO_SYNC_DELETEACTION>" + LDAP_AUTO_SYNC_DELETEACTION + "</LDAP_AUTO_SYNC_DELETEACTION>\r\n");
			sbContent.append("      <LDAP_AUTO_SYNC_ORG_DELETEACTION>" + LDAP_AUTO_SYNC_ORG_DELETEACTION + "</LDAP_AUTO_SYNC_ORG_DELETEACTION>\r\n");
			sbContent.append("      <TO_LDAP_AUTO_SYNC_DELETEACTION>" + TO_LDAP_AUTO_SYNC_DELETEACTION + "</TO_LDAP_AUTO_SYNC_DELETEACTION>\r\n");
			sbContent.append("      <TO_LDAP_AUTO_SYNC_ORG_DELETEACTION>" + TO_LDAP_AUTO_SYNC_ORG_DELETEACTION + "</TO_LDAP_AUTO_SYNC_ORG_DELETEACTION>\r\n");
			sbContent.append("      <LDAP_USER_EXIST_ACTION>" + LDAP_USER_EXIST_ACTION + "</LDAP_USER_EXIST_ACTION>\r\n");
			sbContent.append("      <LDAP_AUTO_SYNC_INTERVAL>" + LDAP_AUTO_SYNC_INTERVAL + "</LDAP_AUTO_SYNC_INTERVAL>\r\n");
			sbContent.append("      <LDAP_DISABLE_WRITE_LDAP>" + Util.getStr4Bool(LDAP_DISABLE_WRITE_LDAP) + "</LDAP_DISABLE_WRITE_LDAP>\r\n");
			sbContent.append("      <LDAP_IS_NORMAL_LDAP>" + Util.getStr4Bool(LDAP_IS_NORMAL_LDAP) + "</LDAP_IS_NORMAL_LDAP>\r\n");
			// Appended as is, without encoding or escaping.
			sbContent.append("      <LDAP_AUTO_SYNC_DEFAULT_PASSWORD>" + LDAP_AUTO_SYNC_DEFAULT_PASSWORD + "</LDAP_AUTO_SYNC_DEFAULT_PASSWORD>\r\n");
			sbContent.append("   </LDAPAUTH>\r\n");

			// ---------------authcenter-------------------
			sbContent.append("   <AUTHCENTER>\r\n");
			sbContent.append("      <AUTHCENTER_HOST>" + Util.htmlspecialchars(AUTHCENTER_HOST, false, false) + "</AUTHCENTER_HOST>\r\n");
			sbContent.append("      <AUTHCENTER_PORT>" + AUTHCENTER_PORT + "</AUTHCENTER_PORT>\r\n");
			sbContent.append("      <AUTHCENTER_THREADS>" + AUTHCENTER_THREADS + "</AUTHCENTER_THREADS>\r\n");
			sbContent.append("      <AUTHCENTER_USER>" + Util.htmlspecialchars(AUTHCENTER_USER, false, false) + "</AUTHCENTER_USER>\r\n");
			// Encoded like the other server passwords in this method.
			sbContent.append("      <AUTHCENTER_PASSWORD>" + Password.encode(AUTHCENTER_PASSWORD) + "</AUTHCENTER_PASSWORD>\r\n");
			sbContent.append("   </AUTHCENTER>\r\n");

			// ---------------distribute-------------------
			sbContent.append("   <DISTRIBUTE>\r\n");
			sbContent.append("      <DISTRIBUTE_LISTEN_SIZE>" + DISTRIBUTE_LISTEN_SIZE + "</DISTRIBUTE_LISTEN_SIZE>\r\n");
			sbContent.append("      <STD_DISTRIBUTE_TIMEOUT>" + STD_DISTRIBUTE_TIMEOUT + "</STD_DISTRIBUTE_TIMEOUT>\r\n");
			sbContent.append("      <DISTRIBUTE_PORT>" + DISTRIBUTE_PORT + "</DISTRIBUTE_PORT>\r\n");
			sbContent.append("      <MAX_DISTRIBUTE_SERVER_THREADS>" + MAX_DISTRIBUTE_SERVER_THREADS + "</MAX_DISTRIBUTE_SERVER_THREADS>\r\n");
			sbContent.append("      <MAX_DISTRIBUTE_CLIENT_THREADS>" + MAX_DISTRIBUTE_CLIENT_THREADS + "</MAX_DISTRIBUTE_CLIENT_THREADS>\r\n");
			sbContent.append("      <DISTRIBUTE_USERNAME>" + Util.htmlspecialchars(DISTRIBUTE_USERNAME, false, false) + "</DISTRIBUTE_USERNAME>\r\n");
			// Encoded. The allow-IP and local-IP lists next to it are escaped so separators and
			// any markup characters survive.
			sbContent.append("      <DISTRIBUTE_PASSWORD>" + Password.encode(DISTRIBUTE_PASSWORD) + "</DISTRIBUTE_PASSWORD>\r\n");
			sbContent.append("      <DISTRIBUTE_ALLOW_IP>" + Util.htmlspecialchars(DISTRIBUTE_ALLOW_IP, false, false) + "</DISTRIBUTE_ALLOW_IP>\r\n");
			sbContent.append("      <DISTRIBUTE_LOCAL_IP>" + Util.htmlspecialchars(DISTRIBUTE_LOCAL_IP, false, false) + "</DISTRIBUTE_LOCAL_IP>\r\n");
			sbContent.append("      <DISTRIBUTE_SERVER_ENABLE>" + Util.getStr4Bool(DISTRIBUTE_SERVER_ENABLE) + "</DISTRIBUTE_SERVER_ENABLE>\r\n");
			sbContent.append("      <DISTRIBUTE_CLIENT_ENABLE>" + Util.getStr4Bool(DISTRIBUTE_CLIENT_ENABLE) + "</DISTRIBUTE_CLIENT_ENABLE>\r\n");
			// The element name is taken from the field name as it stands, so the reader must ask
			// for this exact spelling.
			sbContent.append("      <DISTRIBUTE_SNYCUSERINFO>" + Util.getStr4Bool(DISTRIBUTE_SNYCUSERINFO) + "</DISTRIBUTE_SNYCUSERINFO>\r\n");
			sbContent.append("      <DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE>" + Util.getStr4Bool(DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE) + "</DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE>\r\n");
			sbContent.append("      <DISTRIBUTE_SENDMAILBYNODES>" + Util.getStr4Bool(DISTRIBUTE_SENDMAILBYNODES) + "</DISTRIBUTE_SENDMAILBYNODES>\r\n");
			sbContent.append("   </DISTRIBUTE>\r\n");

			// ---------------pluginserver-------------------
			sbContent.append("   <PLUGINSERVER>\r\n");
			sbContent.append("      <PLUGINSERVER_IP>" + Util.htmlspecialchars(PLUGINSERVER_IP, false, false) + "</PLUGINSERVER_IP>\r\n");
			sbContent.append("      <PLUGINSERVER_PORT>" + PLUGINSERVER_PORT + "</PLUGINSERVER_PORT>\r\n");
			sbContent.append("      <PLUGINSERVER_TIMEOUT>" + PLUGINSERVER_TIMEOUT + "</PLUGINSERVER_TIMEOUT>\r\n");
			sbContent.append("   </PLUGINSERVER>\r\n");

			// ---------------tcpserver-------------------
			sbContent.append("   <TCPSERVER>\r\n");
			// TCPSERVER holds one flat set of values. It has no listener list, unlike the protocol
			// servers below.
			sbContent.append("      <TCPSERVER_ENABLE>" + Util.getStr4Bool(TCPSERVER_ENABLE) + "</TCPSERVER_ENABLE>\r\n");
			sbContent.append("      <TCPSERVER_PORT>" + TCPSERVER_PORT + "</TCPSERVER_PORT>\r\n");
			sbContent.append("      <TCPSERVER_IP>" + Util.htmlspecialchars(TCPSERVER_IP, false, false) + "</TCPSERVER_IP>\r\n");
			sbContent.append("      <TCPSERVER_TIMEOUT>" + TCPSERVER_TIMEOUT + "</TCPSERVER_TIMEOUT>\r\n");
			sbContent.append("      <TCPSERVER_MAX_THREADS>" + TCPSERVER_MAX_THREADS + "</TCPSERVER_MAX_THREADS>\r\n");
			sbContent.append("      <TCPSERVER_CLIENT_MAX_THREADS>" + TCPSERVER_CLIENT_MAX_THREADS + "</TCPSERVER_CLIENT_MAX_THREADS>\r\n");
			sbContent.append("      <TCPSERVER_ALLOW_IP>" + Util.htmlspecialchars(TCPSERVER_ALLOW_IP, false, false) + "</TCPSERVER_ALLOW_IP>\r\n");
			sbContent.append("   </TCPSERVER>\r\n");

			// ---------------sendmail-------------------
			sbContent.append("   <SENDMAIL>\r\n");
			sbContent.append("      <MAX_SMAIL_THREADS>" + MAX_SMAIL_THREADS + "</MAX_SMAIL_THREADS>\r\n");
			// The retry values are plain numbers. Their units are whatever the consuming code
			// assumes; save() does not convert them.
			sbContent.append("      <SMAIL_RETRY_TIMEOUT>" + SMAIL_RETRY_TIMEOUT + "</SMAIL_RETRY_TIMEOUT>\r\n");
			sbContent.append("      <SMAIL_RETRY_INCR_RATIO>" + SMAIL_RETRY_INCR_RATIO + "</SMAIL_RETRY_INCR_RATIO>\r\n");
			sbContent.append("      <SMAIL_MAX_RETRY>" + SMAIL_MAX_RETRY + "</SMAIL_MAX_RETRY>\r\n");
			sbContent.append("      <SMAIL_TIMEOUT>" + SMAIL_TIMEOUT + "</SMAIL_TIMEOUT>\r\n");
			sbContent.append("      <SMAIL_BIND_IP>" + Util.htmlspecialchars(SMAIL_BIND_IP, false, false) + "</SMAIL_BIND_IP>\r\n");
			sbContent.append("      <SMAIL_INTURN_BIND_IP>" + Util.getStr4Bool(SMAIL_INTURN_BIND_IP) + "</SMAIL_INTURN_BIND_IP>\r\n");
			sbContent.append("      <SMAIL_EXCEPTION_ENABLE>" + Util.getStr4Bool(SMAIL_EXCEPTION_ENABLE) + "</SMAIL_EXCEPTION_ENABLE>\r\n");
			sbContent.append("      <SMAIL_RELAY_ENABLE_SYSTEM_FILTER>" + Util.getStr4Bool(SMAIL_RELAY_ENABLE_SYSTEM_FILTER) + "</SMAIL_RELAY_ENABLE_SYSTEM_FILTER>\r\n");
			sbContent.append("      <SMAIL_NOT_MONITOR_SPAMORVIRUS>" + Util.getStr4Bool(SMAIL_NOT_MONITOR_SPAMORVIRUS) + "</SMAIL_NOT_MONITOR_SPAMORVIRUS>\r\n");
			sbContent.append("      <SMAIL_MONITOR_BEFORE_APPROVE>" + Util.getStr4Bool(SMAIL_MONITOR_BEFORE_APPROVE) + "</SMAIL_MONITOR_BEFORE_APPROVE>\r\n");
			sbContent.append("      <SMAIL_APPROVE_SEND_SELF>" + Util.getStr4Bool(SMAIL_APPROVE_SEND_SELF) + "</SMAIL_APPROVE_SEND_SELF>\r\n");
			sbContent.append("      <SMAIL_APPROVE_RCPT_AS_WHOLE>" + Util.getStr4Bool(SMAIL_APPROVE_RCPT_AS_WHOLE) + "</SMAIL_APPROVE_RCPT_AS_WHOLE>\r\n");
			sbContent.append("      <SMAIL_ADD_TID>" + Util.getStr4Bool(SMAIL_ADD_TID) + "</SMAIL_ADD_TID>\r\n");
			sbContent.append("      <SMAIL_APPROVE_SEND_NEEDAPPROVENOTE>" + Util.getStr4Bool(SMAIL_APPROVE_SEND_NEEDAPPROVENOTE) + "</SMAIL_APPROVE_SEND_NEEDAPPROVENOTE>\r\n");
			sbContent.append("      <SMAIL_GROUP_CONFIRM_ALL>" + Util.getStr4Bool(SMAIL_GROUP_CONFIRM_ALL) + "</SMAIL_GROUP_CONFIRM_ALL>\r\n");
			sbContent.append("      <SMAIL_LOG_SESSION>" + Util.getStr4Bool(SMAIL_LOG_SESSION) + "</SMAIL_LOG_SESSION>\r\n");
			sbContent.append("      <SMAIL_ENABLE_SEND_SAME_MAIL_CHECK>" + Util.getStr4Bool(SMAIL_ENABLE_SEND_SAME_MAIL_CHECK) + "</SMAIL_ENABLE_SEND_SAME_MAIL_CHECK>\r\n");
			sbContent.append("      <SMAIL_UNWINMAILDAT>" + Util.getStr4Bool(SMAIL_UNWINMAILDAT) + "</SMAIL_UNWINMAILDAT>\r\n");
			sbContent.append("      <SMAIL_HIDE_FROMINFO>" + Util.getStr4Bool(SMAIL_HIDE_FROMINFO) + "</SMAIL_HIDE_FROMINFO>\r\n");
			// SMAIL_USE_REMOTEGATEWAY is escaped as text, not written through getStr4Bool, so it
			// holds a string and not a boolean.
			sbContent.append("      <SMAIL_USE_REMOTEGATEWAY>" + Util.htmlspecialchars(SMAIL_USE_REMOTEGATEWAY, false, false) + "</SMAIL_USE_REMOTEGATEWAY>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_SERVER>" + Util.htmlspecialchars(SMAIL_REMOTEGATEWAY_SERVER, false, false) + "</SMAIL_REMOTEGATEWAY_SERVER>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_MAILADDRESS>" + Util.htmlspecialchars(SMAIL_REMOTEGATEWAY_MAILADDRESS, false, false) + "</SMAIL_REMOTEGATEWAY_MAILADDRESS>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_AUTH>" + Util.htmlspecialchars(SMAIL_REMOTEGATEWAY_AUTH, false, false) + "</SMAIL_REMOTEGATEWAY_AUTH>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_USERNAME>" + Util.htmlspecialchars(SMAIL_REMOTEGATEWAY_USERNAME, false, false) + "</SMAIL_REMOTEGATEWAY_USERNAME>\r\n");
			// The remote gateway password is encoded. The username, server and address are
			// escaped.
			sbContent.append("      <SMAIL_REMOTEGATEWAY_PASSWORD>" + Password.encode(SMAIL_REMOTEGATEWAY_PASSWORD) + "</SMAIL_REMOTEGATEWAY_PASSWORD>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_MAX_RETRY>" + SMAIL_REMOTEGATEWAY_MAX_RETRY + "</SMAIL_REMOTEGATEWAY_MAX_RETRY>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE>" + SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE + "</SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE>\r\n");
			sbContent.append("      <SMAIL_HELO_TYPE>" + SMAIL_HELO_TYPE + "</SMAIL_HELO_TYPE>\r\n");
			sbContent.append("      <SMAIL_USE_GATEWAY_CONDITION>" + Util.getStr4Bool(SMAIL_USE_GATEWAY_CONDITION) + "</SMAIL_USE_GATEWAY_CONDITION>\r\n");
			sbContent.append("      <SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION>" + Util.getStr4Bool(SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION) + "</SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION>\r\n");
			// Each of the four SENDMAIL lists is written only when non-empty, each under its own
			// wrapper element. An absent wrapper therefore means an empty list.
			if(nurgl_SENDMAIL.alNotUseRemoteGateway.size()>0){
				sbContent.append("      <SMAIL_NOTUSEREMOTEGATEWAYS>\r\n");
				retXML = nurgl_SENDMAIL.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </SMAIL_NOTUSEREMOTEGATEWAYS>\r\n");
			}
			// Gateway conditions go under GATEWAYCONDITIONLIST, independent of the
			// SMAIL_USE_GATEWAY_CONDITION flag above, which is written regardless.
			if(gcl_SENDMAIL.alGatewayCondition.size()>0){
				sbContent.append("      <GATEWAYCONDITIONLIST>\r\n");
				retXML = gcl_SENDMAIL.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </GATEWAYCONDITIONLIST>\r\n");
			}
			// Send-fail conditions are written only when present, mirroring the other lists.
			if(sfcl_SENDMAIL.alSendFailCond.size()>0){
				sbContent.append("      <SENDFAILCONDLIST>\r\n");
				retXML = sfcl_SENDMAIL.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </SENDFAILCONDLIST>\r\n");
			}
			// The remote gateway list is the last child of SENDMAIL. Its order relative to the
			// other lists only affects layout, not meaning.
			if(rgl_SENDMAIL.alRemoteGateway.size()>0){
				sbContent.append("      <SMAIL_REMOTEGATEWAY_LIST>\r\n");
				retXML = rgl_SENDMAIL.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </SMAIL_REMOTEGATEWAY_LIST>\r\n");
			}
			sbContent.append("   </SENDMAIL>\r\n");

			// ---------------pop3server-------------------
			sbContent.append("   <POP3SERVER>\r\n");
			sbContent.append("      <POP3_BADLOGIN_WAIT>" + POP3_BADLOGIN_WAIT + "</POP3_BADLOGIN_WAIT>\r\n");
			sbContent.append("      <POP3_FAILURE_LOCKTIME>" + POP3_FAILURE_LOCKTIME + "</POP3_FAILURE_LOCKTIME>\r\n");
			sbContent.append("      <MAX_POP3_THREADS>" + MAX_POP3_THREADS + "</MAX_POP3_THREADS>\r\n");
			sbContent.append("      <STD_POP3_TIMEOUT>" + STD_POP3_TIMEOUT + "</STD_POP3_TIMEOUT>\r\n");
			sbContent.append("      <STD_POP3_SSL_TIMEOUT>" + STD_POP3_SSL_TIMEOUT + "</STD_POP3_SSL_TIMEOUT>\r\n");
			sbContent.append("      <POP3_LISTEN_SIZE>" + POP3_LISTEN_SIZE + "</POP3_LISTEN_SIZE>\r\n");
			// The single POP3 port is written only when no listeners are configured. With
			// listeners present, the POP3_LISTENERS block is written instead, so each save writes
			// one form or the other, never both.
			if(ll_POP3.alListener.size() == 0)
				sbContent.append("      <POP3_PORT>" + POP3_PORT + "</POP3_PORT>\r\n");
			sbContent.append("      <POP3_MIN_VIRT_MEM_SPACE>" + POP3_MIN_VIRT_MEM_SPACE + "</POP3_MIN_VIRT_MEM_SPACE>\r\n");
			sbContent.append("      <POP3_MAX_FAILURE_NUM>" + POP3_MAX_FAILURE_NUM + "</POP3_MAX_FAILURE_NUM>\r\n");
			sbContent.append("      <POP3_MAX_ACCESS_FREQ>" + POP3_MAX_ACCESS_FREQ + "</POP3_MAX_ACCESS_FREQ>\r\n");
			sbContent.append("      <POP3_HELLO_MESSAGE>" + Util.htmlspecialchars(POP3_HELLO_MESSAGE, false, false) + "</POP3_HELLO_MESSAGE>\r\n");
			sbContent.append("      <POP3_MAX_CUR_ACCESS>" + POP3_MAX_CUR_ACCESS + "</POP3_MAX_CUR_ACCESS>\r\n");
			sbContent.append("      <POP3_ACCESS_CONTROL_WHITELIST>" + Util.htmlspecialchars(POP3_ACCESS_CONTROL_WHITELIST, false, false) + "</POP3_ACCESS_CONTROL_WHITELIST>\r\n");
			sbContent.append("      <POP3_NOAUTH_IPS>" + Util.htmlspecialchars(POP3_NOAUTH_IPS, false, false) + "</POP3_NOAUTH_IPS>\r\n");
			sbContent.append("      <POP3_MAX_CMDNUM_BEFORE_AUTH>" + POP3_MAX_CMDNUM_BEFORE_AUTH + "</POP3_MAX_CMDNUM_BEFORE_AUTH>\r\n");
			sbContent.append("      <POP3_MAX_INVAILD_CMDNUM>" + POP3_MAX_INVAILD_CMDNUM + "</POP3_MAX_INVAILD_CMDNUM>\r\n");
			sbContent.append("      <POP3_LOG_SESSION>" + Util.getStr4Bool(POP3_LOG_SESSION) + "</POP3_LOG_SESSION>\r\n");
			sbContent.append("      <POP3_AGENT_RUN_INTERVAL>" + POP3_AGENT_RUN_INTERVAL + "</POP3_AGENT_RUN_INTERVAL>\r\n");
			sbContent.append("      <POP3_READCMD_TIMEOUT>" + POP3_READCMD_TIMEOUT + "</POP3_READCMD_TIMEOUT>\r\n");
			sbContent.append("      <MAX_POP3AGENT_THREADS>" + MAX_POP3AGENT_THREADS + "</MAX_POP3AGENT_THREADS>\r\n");
			sbContent.append("      <POP3_AGENT_NOT_ANTISPAM>" + Util.getStr4Bool(POP3_AGENT_NOT_ANTISPAM) + "</POP3_AGENT_NOT_ANTISPAM>\r\n");
			sbContent.append("      <POP3_AGENT_NOT_ANTIVIRUS>" + Util.getStr4Bool(POP3_AGENT_NOT_ANTIVIRUS) + "</POP3_AGENT_NOT_ANTIVIRUS>\r\n");
			sbContent.append("      <POP3AGENT_UNIACCOUNT_ENABLE>" + Util.getStr4Bool(POP3AGENT_UNIACCOUNT_ENABLE) + "</POP3AGENT_UNIACCOUNT_ENABLE>\r\n");
			sbContent.append("      <POP3AGENT_UNIACCOUNT_PORT>" + POP3AGENT_UNIACCOUNT_PORT + "</POP3AGENT_UNIACCOUNT_PORT>\r\n");
			sbContent.append("      <POP3AGENT_UNIACCOUNT_REMOVEMESSAGE>" + Util.getStr4Bool(POP3AGENT_UNIACCOUNT_REMOVEMESSAGE) + "</POP3AGENT_UNIACCOUNT_REMOVEMESSAGE>\r\n");
			sbContent.append("      <POP3AGENT_UNIACCOUNT_SSL>" + Util.getStr4Bool(POP3AGENT_UNIACCOUNT_SSL) + "</POP3AGENT_UNIACCOUNT_SSL>\r\n");
			sbContent.append("      <POP3AGENT_UNIACCOUNT_MOVETO>" + Util.htmlspecialchars(POP3AGENT_UNIACCOUNT_MOVETO, false, false) + "</POP3AGENT_UNIACCOUNT_MOVETO>\r\n");
			sbContent.append("      <POP3_FORCE_DELETE>" + Util.getStr4Bool(POP3_FORCE_DELETE) + "</POP3_FORCE_DELETE>\r\n");
			sbContent.append("      <POP3_DISABLE_SETREAD>" + Util.getStr4Bool(POP3_DISABLE_SETREAD) + "</POP3_DISABLE_SETREAD>\r\n");
			sbContent.append("      <POP3_MSGID_PREFIX>" + POP3_MSGID_PREFIX + "</POP3_MSGID_PREFIX>\r\n");
			sbContent.append("      <POP3_ONLY_RCVFROMTIME>" + POP3_ONLY_RCVFROMTIME + "</POP3_ONLY_RCVFROMTIME>\r\n");
			sbContent.append("      <POP3_ONLY_POP3_DAYS>" + POP3_ONLY_POP3_DAYS + "</POP3_ONLY_POP3_DAYS>\r\n");
			sbContent.append("      <POP3AGENT_UNIACCOUNT_SERVER>" + Util.htmlspecialchars(POP3AGENT_UNIACCOUNT_SERVER, false, false) + "</POP3AGENT_UNIACCOUNT_SERVER>\r\n");
			sbContent.append("      <POP3AGENT_UNIACCOUNT_USERNAME>" + Util.htmlspecialchars(POP3AGENT_UNIACCOUNT_USERNAME, false, false) + "</POP3AGENT_UNIACCOUNT_USERNAME>\r\n");
			// This value is escaped only.
			sbContent.append("      <POP3AGENT_UNIACCOUNT_PASSWORD>" + Util.htmlspecialchars(POP3AGENT_UNIACCOUNT_PASSWORD, false, false) + "</POP3AGENT_UNIACCOUNT_PASSWORD>\r\n");
			// POP3_USE_SSL follows the same rule as POP3_PORT: it is written only when there are
			// no listeners.
			if(ll_POP3.alListener.size() == 0)
				sbContent.append("      <POP3_USE_SSL>" + Util.getStr4Bool(POP3_USE_SSL) + "</POP3_USE_SSL>\r\n");
			// This condition is the exact complement of the two checks above. Together they make
			// the listener block the only port source whenever it exists.
			if(ll_POP3.alListener.size() > 0){
				sbContent.append("      <POP3_LISTENERS>\r\n");
				retXML = ll_POP3.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </POP3_LISTENERS>\r\n");
			}
			sbContent.append("   </POP3SERVER>\r\n");

			// ---------------imap4server-------------------
			sbContent.append("   <IMAP4SERVER>\r\n");
			sbContent.append("      <IMAP4_BADLOGIN_WAIT>" + IMAP4_BADLOGIN_WAIT + "</IMAP4_BADLOGIN_WAIT>\r\n");
			sbContent.append("      <IMAP4_MAX_FAILURE_NUM>" + IMAP4_MAX_FAILURE_NUM + "</IMAP4_MAX_FAILURE_NUM>\r\n");
			sbContent.append("      <IMAP4_FAILURE_LOCKTIME>" + IMAP4_FAILURE_LOCKTIME + "</IMAP4_FAILURE_LOCKTIME>\r\n");
			sbContent.append("      <MAX_IMAP4_THREADS>" + MAX_IMAP4_THREADS + "</MAX_IMAP4_THREADS>\r\n");
			sbContent.append("      <STD_IMAP4_TIMEOUT>" + STD_IMAP4_TIMEOUT + "</STD_IMAP4_TIMEOUT>\r\n");
			sbContent.append("      <STD_IMAP4_SSL_TIMEOUT>" + STD_IMAP4_SSL_TIMEOUT + "</STD_IMAP4_SSL_TIMEOUT>\r\n");
			sbContent.append("      <IMAP4_LISTEN_SIZE>" + IMAP4_LISTEN_SIZE + "</IMAP4_LISTEN_SIZE>\r\n");
			// IMAP4 follows the POP3 rule: a single port when there are no listeners, otherwise
			// the listener block.
			if(ll_IMAP4.alListener.size() == 0)
				sbContent.append("      <IMAP4_PORT>" + IMAP4_PORT + "</IMAP4_PORT>\r\n");
			sbContent.append("      <IMAP4_MAX_ACCESS_FREQ>" + IMAP4_MAX_ACCESS_FREQ + "</IMAP4_MAX_ACCESS_FREQ>\r\n");
			sbContent.append("      <IMAP4_MAX_CUR_ACCESS>" + IMAP4_MAX_CUR_ACCESS + "</IMAP4_MAX_CUR_ACCESS>\r\n");
			sbContent.append("      <IMAP4_ACCESS_CONTROL_WHITELIST>" + Util.htmlspecialchars(IMAP4_ACCESS_CONTROL_WHITELIST, false, false) + "</IMAP4_ACCESS_CONTROL_WHITELIST>\r\n");
			sbContent.append("      <IMAP4_NOAUTH_IPS>" + Util.htmlspecialchars(IMAP4_NOAUTH_IPS, false, false) + "</IMAP4_NOAUTH_IPS>\r\n");
			sbContent.append("      <IMAP4_MAX_CMDNUM_BEFORE_AUTH>" + IMAP4_MAX_CMDNUM_BEFORE_AUTH + "</IMAP4_MAX_CMDNUM_BEFORE_AUTH>\r\n");
			sbContent.append("      <IMAP4_MAX_INVAILD_CMDNUM>" + IMAP4_MAX_INVAILD_CMDNUM + "</IMAP4_MAX_INVAILD_CMDNUM>\r\n");
			sbContent.append("      <IMAP4_READCMD_TIMEOUT>" + IMAP4_READCMD_TIMEOUT + "</IMAP4_READCMD_TIMEOUT>\r\n");
			// The greeting is appended without escaping, while the POP3 and SMTP greetings are
			// escaped. It must hold no markup characters.
			sbContent.append("      <IMAP4_HELLO_MESSAGE>" + IMAP4_HELLO_MESSAGE + "</IMAP4_HELLO_MESSAGE>\r\n");
			// IMAP4_USE_SSL is written only in the no-listener form, alongside IMAP4_PORT.
			if(ll_IMAP4.alListener.size() == 0)
				sbContent.append("      <IMAP4_USE_SSL>" + Util.getStr4Bool(IMAP4_USE_SSL) + "</IMAP4_USE_SSL>\r\n");
			// This block is written only when listeners exist. The logging flags after it are
			// written in both cases.
			if(ll_IMAP4.alListener.size() > 0){
				sbContent.append("      <IMAP4_LISTENERS>\r\n");
				retXML = ll_IMAP4.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </IMAP4_LISTENERS>\r\n");
			}
			sbContent.append("      <IMAP4_LOG_SESSION>" + Util.getStr4Bool(IMAP4_LOG_SESSION) + "</IMAP4_LOG_SESSION>\r\n");
			sbContent.append("      <IMAP4_LOG_C2S_ORGCONTENT>" + Util.getStr4Bool(IMAP4_LOG_C2S_ORGCONTENT) + "</IMAP4_LOG_C2S_ORGCONTENT>\r\n");
			sbContent.append("      <IMAP4_LOG_S2C_ORGCONTENT>" + Util.getStr4Bool(IMAP4_LOG_S2C_ORGCONTENT) + "</IMAP4_LOG_S2C_ORGCONTENT>\r\n");
			sbContent.append("   </IMAP4SERVER>\r\n");

			// ---------------smtpserver-------------------
			sbContent.append("   <SMTPSERVER>\r\n");
			sbContent.append("      <MAX_SMTP_THREADS>" + MAX_SMTP_THREADS + "</MAX_SMTP_THREADS>\r\n");
			sbContent.append("      <SMTP_MAX_RCPTS>" + SMTP_MAX_RCPTS + "</SMTP_MAX_RCPTS>\r\n");
			sbContent.append("      <SMTP_ILLEGAL_RCPTS>" + SMTP_ILLEGAL_RCPTS + "</SMTP_ILLEGAL_RCPTS>\r\n");
			sbContent.append("      <MAX_MTA_OPS>" + MAX_MTA_OPS + "</MAX_MTA_OPS>\r\n");
			sbContent.append("      <SMTP_ENABLE_AUTH>" + Util.getStr4Bool(SMTP_ENABLE_AUTH) + "</SMTP_ENABLE_AUTH>\r\n");
			sbContent.append("      <SMTP_ENABLE_MUST_AUTH>" + Util.getStr4Bool(SMTP_ENABLE_MUST_AUTH) + "</SMTP_ENABLE_MUST_AUTH>\r\n");
			sbContent.append("      <SMTP_NOAUTH_IPS>" + Util.htmlspecialchars(SMTP_NOAUTH_IPS, false, false) + "</SMTP_NOAUTH_IPS>\r\n");
			sbContent.append("      <SMTP_ENABLE_AUTH_INSYSTEM>" + Util.getStr4Bool(SMTP_ENABLE_AUTH_INSYSTEM) + "</SMTP_ENABLE_AUTH_INSYSTEM>\r\n");
			sbContent.append("      <SMTP_ENABLE_AUTH_INSYSTEM_NOTSAMEDOMAIN>" + Util.getStr4Bool(SMTP_ENABLE_AUTH_INSYSTEM_NOTSAMEDOMAIN) + "</SMTP_ENABLE_AUTH_INSYSTEM_NOTSAMEDOMAIN>\r\n");
			sbContent.append("      <SMTP_FAILURE_LOCKTIME>" + SMTP_FAILURE_LOCKTIME + "</SMTP_FAILURE_LOCKTIME>\r\n");
			sbContent.append("      <SMTP_BADLOGIN_WAIT>" + SMTP_BADLOGIN_WAIT + "</SMTP_BADLOGIN_WAIT>\r\n");
			sbContent.append("      <SMTP_ENABLE_ANTIFAKESENDER>" + Util.getStr4Bool(SMTP_ENABLE_ANTIFAKESENDER) + "</SMTP_ENABLE_ANTIFAKESENDER>\r\n");
			sbContent.append("      <SMTP_ENABLE_SAMEDOMAIN_FORCEAUTH>" + Util.getStr4Bool(SMTP_ENABLE_SAMEDOMAIN_FORCEAUTH) + "</SMTP_ENABLE_SAMEDOMAIN_FORCEAUTH>\r\n");
			sbContent.append("      <STD_SMTP_TIMEOUT>" + STD_SMTP_TIMEOUT + "</STD_SMTP_TIMEOUT>\r\n");
			sbContent.append("      <STD_SMTP_SSL_TIMEOUT>" + STD_SMTP_SSL_TIMEOUT + "</STD_SMTP_SSL_TIMEOUT>\r\n");
			sbContent.append("      <SMTP_LISTEN_SIZE>" + SMTP_LISTEN_SIZE + "</SMTP_LISTEN_SIZE>\r\n");
			// SMTP uses the same single-port or listener-list choice as POP3 and IMAP4.
			if(ll_SMTP.alListener.size() == 0)
				sbContent.append("      <SMTP_PORT>" + SMTP_PORT + "</SMTP_PORT>\r\n");
			sbContent.append("      <SMTP_MAX_MESSAGE_SIZE>" + SMTP_MAX_MESSAGE_SIZE + "</SMTP_MAX_MESSAGE_SIZE>\r\n");
			sbContent.append("      <SMTP_MIN_DISK_SPACE>" + SMTP_MIN_DISK_SPACE + "</SMTP_MIN_DISK_SPACE>\r\n");
			sbContent.append("      <SMTP_MIN_VIRT_MEM_SPACE>" + SMTP_MIN_VIRT_MEM_SPACE + "</SMTP_MIN_VIRT_MEM_SPACE>\r\n");
			sbContent.append("      <SMTP_CHECK_MAILER_DOMAIN>" + Util.getStr4Bool(SMTP_CHECK_MAILER_DOMAIN) + "</SMTP_CHECK_MAILER_DOMAIN>\r\n");
			sbContent.append("      <SMTP_ALLOW_RELAY>" + Util.getStr4Bool(SMTP_ALLOW_RELAY) + "</SMTP_ALLOW_RELAY>\r\n");
			sbContent.append("      <SMTP_ALLOW_VRFY>" + Util.getStr4Bool(SMTP_ALLOW_VRFY) + "</SMTP_ALLOW_VRFY>\r\n");
			sbContent.append("      <SMTP_ALLOW_ETRN>" + Util.getStr4Bool(SMTP_ALLOW_ETRN) + "</SMTP_ALLOW_ETRN>\r\n");
			sbContent.append("      <SMTP_DISABLE_RSET_RESEND>" + Util.getStr4Bool(SMTP_DISABLE_RSET_RESEND) + "</SMTP_DISABLE_RSET_RESEND>\r\n");
			sbContent.append("      <SMTP_ALLOW_NULL_SENDER>" + Util.getStr4Bool(SMTP_ALLOW_NULL_SENDER) + "</SMTP_ALLOW_NULL_SENDER>\r\n");
			sbContent.append("      <SMTP_DEFAULT_SMTP_GATEWAYS>" + Util.htmlspecialchars(SMTP_NOAUTH_IPS, false, false) + "</SMTP_DEFAULT_SMTP_GATEWAYS>\r\n");
			sbContent.append("      <SMTP_SMART_DNS_HOST>" + Util.htmlspecialchars(SMTP_SMART_DNS_HOST, false, false) + "</SMTP_SMART_DNS_HOST>\r\n");
			sbContent.append("      <PRIORITY_OS_DNS>" + Util.getStr4Bool(PRIORITY_OS_DNS) + "</PRIORITY_OS_DNS>\r\n");
			sbContent.append("      <SMTP_DNS_NOMX_USE_A>" + Util.getStr4Bool(SMTP_DNS_NOMX_USE_A) + "</SMTP_DNS_NOMX_USE_A>\r\n");
			sbContent.append("      <SMTP_HELLO_MESSAGE>" + Util.htmlspecialchars(SMTP_HELLO_MESSAGE, false, false) + "</SMTP_HELLO_MESSAGE>\r\n");
			sbContent.append("      <SMTP_MAX_FAILURE_NUM>" + SMTP_MAX_FAILURE_NUM + "</SMTP_MAX_FAILURE_NUM>\r\n");
			sbContent.append("      <SMTP_MAX_ACCESS_FREQ>" + SMTP_MAX_ACCESS_FREQ + "</SMTP_MAX_ACCESS_FREQ>\r\n");
			sbContent.append("      <SMTP_MAX_CUR_ACCESS>" + SMTP_MAX_CUR_ACCESS + "</SMTP_MAX_CUR_ACCESS>\r\n");
			sbContent.append("      <SMTP_LOGINSEND_ABNORMAL>" + Util.htmlspecialchars(SMTP_LOGINSEND_ABNORMAL, false, false) + "</SMTP_LOGINSEND_ABNORMAL>\r\n");
			sbContent.append("      <SMTP_ACCESS_CONTROL_WHITELIST>" + Util.htmlspecialchars(SMTP_ACCESS_CONTROL_WHITELIST, false, false) + "</SMTP_ACCESS_CONTROL_WHITELIST>\r\n");
			sbContent.append("      <SMTP_MAX_SESSION_CMD_NUM>" + SMTP_MAX_SESSION_CMD_NUM + "</SMTP_MAX_SESSION_CMD_NUM>\r\n");
			sbContent.append("      <SMTP_MAX_INVAILD_CMDNUM>" + SMTP_MAX_INVAILD_CMDNUM + "</SMTP_MAX_INVAILD_CMDNUM>\r\n");
			sbContent.append("      <SMTP_READCMD_TIMEOUT>" + SMTP_READCMD_TIMEOUT + "</SMTP_READCMD_TIMEOUT>\r\n");
			// SMTP_RECVLEN is written as its plain numeric form.
			sbContent.append("      <SMTP_RECVLEN>" + SMTP_RECVLEN + "</SMTP_RECVLEN>\r\n");
			sbContent.append("      <SMTP_LOG_SESSION>" + Util.getStr4Bool(SMTP_LOG_SESSION) + "</SMTP_LOG_SESSION>\r\n");
			sbContent.append("      <SMTP_ENABLE_NOBODY>" + Util.getStr4Bool(SMTP_ENABLE_NOBODY) + "</SMTP_ENABLE_NOBODY>\r\n");
			sbContent.append("      <SMTP_LOCAL_IP>" + Util.htmlspecialchars(SMTP_LOCAL_IP, false, false) + "</SMTP_LOCAL_IP>\r\n");
			sbContent.append("      <SMTP_FROM_MAILFROM_PROCESS>" + Util.htmlspecialchars(SMTP_FROM_MAILFROM_PROCESS, false, false) + "</SMTP_FROM_MAILFROM_PROCESS>\r\n");
			sbContent.append("      <SMTP_RCPTFULL_PROCESS>" + Util.htmlspecialchars(SMTP_RCPTFULL_PROCESS, false, false) + "</SMTP_RCPTFULL_PROCESS>\r\n");
			sbContent.append("      <SMTP_ENABLE_SMART_SPAM_IP>" + Util.getStr4Bool(SMTP_ENABLE_SMART_SPAM_IP) + "</SMTP_ENABLE_SMART_SPAM_IP>\r\n");
			sbContent.append("      <SMTP_NOTALLOW_SEND_SAME>" + Util.getStr4Bool(SMTP_NOTALLOW_SEND_SAME) + "</SMTP_NOTALLOW_SEND_SAME>\r\n");
			sbContent.append("      <SMTP_SEND_SAME_CONTROL>" + Util.htmlspecialchars(SMTP_SEND_SAME_CONTROL, false, false) + "</SMTP_SEND_SAME_CONTROL>\r\n");
			sbContent.append("      <SMTP_SEND_FREQ>" + Util.htmlspecialchars(SMTP_SEND_FREQ, false, false) + "</SMTP_SEND_FREQ>\r\n");
			sbContent.append("      <SMTP_MORE_SPAM_CONTROL>" + Util.htmlspecialchars(SMTP_MORE_SPAM_CONTROL, false, false) + "</SMTP_MORE_SPAM_CONTROL>\r\n");
			sbContent.append("      <SMTP_FLOW_ALERT>" + Util.htmlspecialchars(SMTP_FLOW_ALERT, false, false) + "</SMTP_FLOW_ALERT>\r\n");
			sbContent.append("      <SMTP_FLOW_LOG_INTERVAL>" + SMTP_FLOW_LOG_INTERVAL + "</SMTP_FLOW_LOG_INTERVAL>\r\n");
			sbContent.append("      <SMTP_IFNOTUSER_DENY>" + Util.getStr4Bool(SMTP_IFNOTUSER_DENY) + "</SMTP_IFNOTUSER_DENY>\r\n");
			// SMTP_USE_SSL is written only when there are no listeners, paired with SMTP_PORT
			// above.
			if(ll_SMTP.alListener.size() == 0)
				sbContent.append("      <SMTP_USE_SSL>" + Util.getStr4Bool(SMTP_USE_SSL) + "</SMTP_USE_SSL>\r\n");
			// The listener, gateway, except-gateway and allow-relay lists each appear only when
			// non-empty, and each under its own wrapper.
			if(ll_SMTP.alListener.size() > 0){
				sbContent.append("      <SMTP_LISTENERS>\r\n");
				retXML = ll_SMTP.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </SMTP_LISTENERS>\r\n");
			}
			if(gl_SMTP.alGateway.size() > 0){
				sbContent.append("      <SMTP_GATEWAYS>\r\n");
				retXML = gl_SMTP.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </SMTP_GATEWAYS>\r\n");
			}
			// The except list is a separate holder from gl_SMTP and is written under its own
			// element.
			if(gl_SMTP_except.alGateway.size() > 0){
				sbContent.append("      <SMTP_GATEWAYS_EXCEPT>\r\n");
				retXML = gl_SMTP_except.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </SMTP_GATEWAYS_EXCEPT>\r\n");
			}
			// An empty allow-relay list writes nothing, which the reader must treat as no extra
			// relay entries.
			if(ar_SMTP.alAllowRelay.size() > 0){
				sbContent.append("      <SMTP_ALLOWRELAYS>\r\n");
				retXML = ar_SMTP.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </SMTP_ALLOWRELAYS>\r\n");
			}
			sbContent.append("   </SMTPSERVER>\r\n");

			// ---------------xmpp-------------------
			sbContent.append("   <XMPP>\r\n");
			sbContent.append("      <XMPP_C2S_LISTEN_SIZE>" + XMPP_C2S_LISTEN_SIZE + "</XMPP_C2S_LISTEN_SIZE>\r\n");
			sbContent.append("      <XMPP_C2S_SESSION_TIMEOUT>" + XMPP_C2S_SESSION_TIMEOUT + "</XMPP_C2S_SESSION_TIMEOUT>\r\n");
			sbContent.append("      <XMPP_C2S_TIMEOUT>" + XMPP_C2S_TIMEOUT + "</XMPP_C2S_TIMEOUT>\r\n");
			sbContent.append("      <XMPP_C2S_MAX_THREADS>" + XMPP_C2S_MAX_THREADS + "</XMPP_C2S_MAX_THREADS>\r\n");
			sbContent.append("      <XMPP_C2S_MAX_THREADS_PRE>" + XMPP_C2S_MAX_THREADS_PRE + "</XMPP_C2S_MAX_THREADS_PRE>\r\n");
			sbContent.append("      <XMPP_C2S_MAX_XML_ERROR_TIMES>" + XMPP_C2S_MAX_XML_ERROR_TIMES + "</XMPP_C2S_MAX_XML_ERROR_TIMES>\r\n");
			sbContent.append("      <XMPP_C2S_SOCKETLIST_GROUP>" + XMPP_C2S_SOCKETLIST_GROUP + "</XMPP_C2S_SOCKETLIST_GROUP>\r\n");
			sbContent.append("      <XMPP_C2S_LOG_SESSION>" + Util.getStr4Bool(XMPP_C2S_LOG_SESSION) + "</XMPP_C2S_LOG_SESSION>\r\n");
			sbContent.append("      <XMPP_C2S_LOG_MESSAGE>" + Util.getStr4Bool(XMPP_C2S_LOG_MESSAGE) + "</XMPP_C2S_LOG_MESSAGE>\r\n");
			sbContent.append("      <XMPP_C2S_ENABLE_MESSAGEQUEUE>" + Util.getStr4Bool(XMPP_C2S_ENABLE_MESSAGEQUEUE) + "</XMPP_C2S_ENABLE_MESSAGEQUEUE>\r\n");
			sbContent.append("      <XMPP_C2S_SHOW_NOTDEPTMENTUSERS>" + Util.getStr4Bool(XMPP_C2S_SHOW_NOTDEPTMENTUSERS) + "</XMPP_C2S_SHOW_NOTDEPTMENTUSERS>\r\n");
			sbContent.append("      <XMPP_C2S_SHOW_NOTENABLEXMPPP>" + Util.getStr4Bool(XMPP_C2S_SHOW_NOTENABLEXMPPP) + "</XMPP_C2S_SHOW_NOTENABLEXMPPP>\r\n");
			sbContent.append("      <XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT>" + Util.getStr4Bool(XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT) + "</XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT>\r\n");
			sbContent.append("      <XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED>" + Util.getStr4Bool(XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED) + "</XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED>\r\n");
			sbContent.append("      <XMPP_C2S_BULLETIN_URL>" + Util.htmlspecialchars(XMPP_C2S_BULLETIN_URL, false, false) + "</XMPP_C2S_BULLETIN_URL>\r\n");
			sbContent.append("      <XMPP_C2S_BULLETIN_ENABLE_CAS>" + Util.getStr4Bool(XMPP_C2S_BULLETIN_ENABLE_CAS) + "</XMPP_C2S_BULLETIN_ENABLE_CAS>\r\n");
			sbContent.append("      <XMPP_VIDEOSERVER>" + Util.htmlspecialchars(XMPP_VIDEOSERVER, false, false) + "</XMPP_VIDEOSERVER>\r\n");
			sbContent.append("      <XMPP_VIDEOSERVER_PORT>" + XMPP_VIDEOSERVER_PORT + "</XMPP_VIDEOSERVER_PORT>\r\n");
			sbContent.append("      <XMPP_AUDEOSERVER>" + Util.htmlspecialchars(XMPP_AUDEOSERVER, false, false) + "</XMPP_AUDEOSERVER>\r\n");
			sbContent.append("      <XMPP_AUDEOSERVER_PORT>" + XMPP_AUDEOSERVER_PORT + "</XMPP_AUDEOSERVER_PORT>\r\n");
			sbContent.append("      <XMPP_C2S_ENABLE>" + Util.getStr4Bool(XMPP_C2S_ENABLE) + "</XMPP_C2S_ENABLE>\r\n");
			// XMPP writes its listeners only as a list; there is no single-port fallback here. An
			// empty list means no XMPP_C2S_LISTENERS element.
			if(ll_XMPP_C2S.alListener.size() > 0){
				sbContent.append("      <XMPP_C2S_LISTENERS>\r\n");
				retXML = ll_XMPP_C2S.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </XMPP_C2S_LISTENERS>\r\n");
			}
			
			sbContent.append("   </XMPP>\r\n");

			// ---------------special transfer-------------------
			sbContent.append("   <TRANSPROXY>\r\n");
			sbContent.append("      <TRANSPROXY_ENABLE>" + Util.getStr4Bool(TRANSPROXY_ENABLE) + "</TRANSPROXY_ENABLE>\r\n");
			sbContent.append("      <TRANSPROXY_LISTEN_SIZE>" + TRANSPROXY_LISTEN_SIZE + "</TRANSPROXY_LISTEN_SIZE>\r\n");
			sbContent.append("      <TRANSPROXY_SESSION_TIMEOUT>" + TRANSPROXY_SESSION_TIMEOUT + "</TRANSPROXY_SESSION_TIMEOUT>\r\n");
			sbContent.append("      <TRANSPROXY_TIMEOUT>" + TRANSPROXY_TIMEOUT + "</TRANSPROXY_TIMEOUT>\r\n");
			sbContent.append("      <TRANSPROXY_MAX_THREADS>" + TRANSPROXY_MAX_THREADS + "</TRANSPROXY_MAX_THREADS>\r\n");
			// TRANSPROXY, BICALL, TSSERVER and TRSERVER write their listener blocks only when
			// non-empty. Each has no separate port element.
			if(ll_TRANSPROXY.alListener.size() > 0){
				sbContent.append("      <TRANSPROXY_LISTENERS>\r\n");
				retXML = ll_TRANSPROXY.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </TRANSPROXY_LISTENERS>\r\n");
			}
			sbContent.append("   </TRANSPROXY>\r\n");

			// ---------------BICALL-------------------
			sbContent.append("   <BICALL>\r\n");
			sbContent.append("      <BICALL_ENABLE>" + Util.getStr4Bool(BICALL_ENABLE) + "</BICALL_ENABLE>\r\n");
			sbContent.append("      <BICALL_LISTEN_SIZE>" + BICALL_LISTEN_SIZE + "</BICALL_LISTEN_SIZE>\r\n");
			sbContent.append("      <BICALL_SESSION_TIMEOUT>" + BICALL_SESSION_TIMEOUT + "</BICALL_SESSION_TIMEOUT>\r\n");
			sbContent.append("      <BICALL_TIMEOUT>" + BICALL_TIMEOUT + "</BICALL_TIMEOUT>\r\n");
			sbContent.append("      <BICALL_MAX_THREADS>" + BICALL_MAX_THREADS + "</BICALL_MAX_THREADS>\r\n");
			if(ll_BICALL.alListener.size() > 0){
				sbContent.append("      <BICALL_LISTENERS>\r\n");
				retXML = ll_BICALL.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </BICALL_LISTENERS>\r\n");
			}
			sbContent.append("   </BICALL>\r\n");

			// ---------------tsserver-------------------
			sbContent.append("   <TSSERVER>\r\n");
			sbContent.append("      <TSSERVER_ENABLE>" + Util.getStr4Bool(TSSERVER_ENABLE) + "</TSSERVER_ENABLE>\r\n");
			sbContent.append("      <TSSERVER_ENABLE_DBCACHE>" + Util.getStr4Bool(TSSERVER_ENABLE_DBCACHE) + "</TSSERVER_ENABLE_DBCACHE>\r\n");
			sbContent.append("      <TSSERVER_LISTEN_SIZE>" + TSSERVER_LISTEN_SIZE + "</TSSERVER_LISTEN_SIZE>\r\n");
			sbContent.append("      <TSSERVER_SESSION_TIMEOUT>" + TSSERVER_SESSION_TIMEOUT + "</TSSERVER_SESSION_TIMEOUT>\r\n");
			sbContent.append("      <TSSERVER_MAX_THREADS>" + TSSERVER_MAX_THREADS + "</TSSERVER_MAX_THREADS>\r\n");
			sbContent.append("      <TSSERVER_TIMEOUT>" + TSSERVER_TIMEOUT + "</TSSERVER_TIMEOUT>\r\n");
			sbContent.append("      <TSSERVER_USERNAME>" + Util.htmlspecialchars(TSSERVER_USERNAME, false, false) + "</TSSERVER_USERNAME>\r\n");
			// The encoded password is additionally passed through htmlspecialchars here, so the
			// reader must unescape the element text before decoding.
			sbContent.append("      <TSSERVER_PASSWORD>" + Util.htmlspecialchars(Password.encode(TSSERVER_PASSWORD), false, false) + "</TSSERVER_PASSWORD>\r\n");
			sbContent.append("      <TSSERVER_GTS_PATH>" + Util.htmlspecialchars(TSSERVER_GTS_PATH, false, false) + "</TSSERVER_GTS_PATH>\r\n");
			sbContent.append("      <TSSERVER_ALLOW_IP>" + Util.htmlspecialchars(TSSERVER_ALLOW_IP, false, false) + "</TSSERVER_ALLOW_IP>\r\n");
			sbContent.append("      <TSSERVER_CLUSTER_IPS>" + Util.htmlspecialchars(TSSERVER_CLUSTER_IPS, false, false) + "</TSSERVER_CLUSTER_IPS>\r\n");
			if(ll_TSSERVER.alListener.size() > 0){
				sbContent.append("      <TSSERVER_LISTENERS>\r\n");
				retXML = ll_TSSERVER.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </TSSERVER_LISTENERS>\r\n");
			}
			sbContent.append("   </TSSERVER>\r\n");

			// ---------------tsclient-------------------
			sbContent.append("   <TSCLIENT>\r\n");
			sbContent.append("      <TSCLIENT_THREAD_NUM>" + TSCLIENT_THREAD_NUM + "</TSCLIENT_THREAD_NUM>\r\n");
			sbContent.append("      <TSCLIENT_SERVER_IP>" + Util.htmlspecialchars(TSCLIENT_SERVER_IP, false, false) + "</TSCLIENT_SERVER_IP>\r\n");
			sbContent.append("      <TSCLIENT_SERVER_PORT>" + TSCLIENT_SERVER_PORT + "</TSCLIENT_SERVER_PORT>\r\n");
			sbContent.append("      <TSCLIENT_SERVER_TIMEOUT>" + TSCLIENT_SERVER_TIMEOUT + "</TSCLIENT_SERVER_TIMEOUT>\r\n");
			sbContent.append("      <TSCLIENT_TYPE>" + TSCLIENT_TYPE + "</TSCLIENT_TYPE>\r\n");
			sbContent.append("      <TSCLIENT_USERNAME>" + Util.htmlspecialchars(TSCLIENT_USERNAME, false, false) + "</TSCLIENT_USERNAME>\r\n");
			// Like the server sections, client passwords here are encoded and then escaped.
			sbContent.append("      <TSCLIENT_PASSWORD>" + Util.htmlspecialchars(Password.encode(TSCLIENT_PASSWORD), false, false) + "</TSCLIENT_PASSWORD>\r\n");
			sbContent.append("   </TSCLIENT>\r\n");

			// ---------------trserver-------------------
			sbContent.append("   <TRSERVER>\r\n");
			sbContent.append("      <TRSERVER_ENABLE>" + Util.getStr4Bool(TRSERVER_ENABLE) + "</TRSERVER_ENABLE>\r\n");
			sbContent.append("      <TRSERVER_LISTEN_SIZE>" + TRSERVER_LISTEN_SIZE + "</TRSERVER_LISTEN_SIZE>\r\n");
			sbContent.append("      <TRSERVER_SESSION_TIMEOUT>" + TRSERVER_SESSION_TIMEOUT + "</TRSERVER_SESSION_TIMEOUT>\r\n");
			sbContent.append("      <TRSERVER_TIMEOUT>" + TRSERVER_TIMEOUT + "</TRSERVER_TIMEOUT>\r\n");
			sbContent.append("      <TRSERVER_MAX_THREADS>" + TRSERVER_MAX_THREADS + "</TRSERVER_MAX_THREADS>\r\n");
			sbContent.append("      <TRSERVER_ALLOW_IP>" + Util.htmlspecialchars(TRSERVER_ALLOW_IP, false, false) + "</TRSERVER_ALLOW_IP>\r\n");
			sbContent.append("      <TRSERVER_USERNAME>" + Util.htmlspecialchars(TRSERVER_USERNAME, false, false) + "</TRSERVER_USERNAME>\r\n");
			// The password is encoded then escaped, matching the TSSERVER form.
			sbContent.append("      <TRSERVER_PASSWORD>" + Util.htmlspecialchars(Password.encode(TRSERVER_PASSWORD), false, false) + "</TRSERVER_PASSWORD>\r\n");
			if(ll_TRSERVER.alListener.size() > 0){
				sbContent.append("      <TRSERVER_LISTENERS>\r\n");
				retXML = ll_TRSERVER.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </TRSERVER_LISTENERS>\r\n");
			}
			sbContent.append("   </TRSERVER>\r\n");

			// ---------------trclient-------------------
			sbContent.append("   <TRCLIENT>\r\n");
			sbContent.append("      <TRCLIENT_THREAD_NUM>" + TRCLIENT_THREAD_NUM + "</TRCLIENT_THREAD_NUM>\r\n");
			sbContent.append("      <TRCLIENT_SERVER_IP>" + Util.htmlspecialchars(TRCLIENT_SERVER_IP, false, false) + "</TRCLIENT_SERVER_IP>\r\n");
			sbContent.append("      <TRCLIENT_SERVER_PORT>" + TRCLIENT_SERVER_PORT + "</TRCLIENT_SERVER_PORT>\r\n");
			sbContent.append("      <TRCLIENT_SERVER_TIMEOUT>" + TRCLIENT_SERVER_TIMEOUT + "</TRCLIENT_SERVER_TIMEOUT>\r\n");
			sbContent.append("      <TRCLIENT_USERNAME>" + Util.htmlspecialchars(TRCLIENT_USERNAME, false, false) + "</TRCLIENT_USERNAME>\r\n");
			// The password is encoded then escaped, consistent with the other client sections.
			sbContent.append("      <TRCLIENT_PASSWORD>" + Util.htmlspecialchars(Password.encode(TRCLIENT_PASSWORD), false, false) + "</TRCLIENT_PASSWORD>\r\n");
			sbContent.append("      <TRCLIENT_TYPE>" + TRCLIENT_TYPE + "</TRCLIENT_TYPE>\r\n");
			sbContent.append("   </TRCLIENT>\r\n");

			// ---------------searchclient-------------------
			sbContent.append("   <SEARCHCLIENT>\r\n");
			sbContent.append("      <SEARCHCLIENT_THREAD_NUM>" + SEARCHCLIENT_THREAD_NUM + "</SEARCHCLIENT_THREAD_NUM>\r\n");
			sbContent.append("      <SEARCHCLIENT_SERVER_IP>" + Util.htmlspecialchars(SEARCHCLIENT_SERVER_IP, false, false) + "</SEARCHCLIENT_SERVER_IP>\r\n");
			sbContent.append("      <SEARCHCLIENT_SERVER_PORT>" + SEARCHCLIENT_SERVER_PORT + "</SEARCHCLIENT_SERVER_PORT>\r\n");
			sbContent.append("      <SEARCHCLIENT_SERVER_TIMEOUT>" + SEARCHCLIENT_SERVER_TIMEOUT + "</SEARCHCLIENT_SERVER_TIMEOUT>\r\n");
			sbContent.append("      <SEARCHCLIENT_USERNAME>" + Util.htmlspecialchars(SEARCHCLIENT_USERNAME, false, false) + "</SEARCHCLIENT_USERNAME>\r\n");
			// The password is encoded then escaped.
			sbContent.append("      <SEARCHCLIENT_PASSWORD>" + Util.htmlspecialchars(Password.encode(SEARCHCLIENT_PASSWORD), false, false) + "</SEARCHCLIENT_PASSWORD>\r\n");
			sbContent.append("   </SEARCHCLIENT>\r\n");

			// ---------------sessionclient-------------------
			sbContent.append("   <SESSIONCLIENT>\r\n");
			sbContent.append("      <SESSIONCLIENT_ENABLE>" + Util.getStr4Bool(SESSIONCLIENT_ENABLE) + "</SESSIONCLIENT_ENABLE>\r\n");
			sbContent.append("      <SESSIONCLIENT_THREAD_NUM>" + SESSIONCLIENT_THREAD_NUM + "</SESSIONCLIENT_THREAD_NUM>\r\n");
			sbContent.append("      <SESSIONCLIENT_SERVER_IP>" + Util.htmlspecialchars(SESSIONCLIENT_SERVER_IP, false, false) + "</SESSIONCLIENT_SERVER_IP>\r\n");
			sbContent.append("      <SESSIONCLIENT_SERVER_PORT>" + SESSIONCLIENT_SERVER_PORT + "</SESSIONCLIENT_SERVER_PORT>\r\n");
			sbContent.append("      <SESSIONCLIENT_SERVER_TIMEOUT>" + SESSIONCLIENT_SERVER_TIMEOUT + "</SESSIONCLIENT_SERVER_TIMEOUT>\r\n");
			sbContent.append("      <SESSIONCLIENT_USERNAME>" + Util.htmlspecialchars(SESSIONCLIENT_USERNAME, false, false) + "</SESSIONCLIENT_USERNAME>\r\n");
			// The password is encoded then escaped.
			sbContent.append("      <SESSIONCLIENT_PASSWORD>" + Util.htmlspecialchars(Password.encode(SESSIONCLIENT_PASSWORD), false, false) + "</SESSIONCLIENT_PASSWORD>\r\n");
			sbContent.append("   </SESSIONCLIENT>\r\n");

			// ---------------pushclient1-------------------
			sbContent.append("   <PUSHCLIENT1>\r\n");
			sbContent.append("      <PUSHCLIENT1_ENABLE>" + Util.getStr4Bool(PUSHCLIENT1_ENABLE) + "</PUSHCLIENT1_ENABLE>\r\n");
			sbContent.append("      <PUSHCLIENT1_THREAD_NUM>" + PUSHCLIENT1_THREAD_NUM + "</PUSHCLIENT1_THREAD_NUM>\r\n");
			sbContent.append("      <PUSHCLIENT1_SERVER_IP>" + Util.htmlspecialchars(PUSHCLIENT1_SERVER_IP, false, false) + "</PUSHCLIENT1_SERVER_IP>\r\n");
			sbContent.append("      <PUSHCLIENT1_SERVER_PORT>" + PUSHCLIENT1_SERVER_PORT + "</PUSHCLIENT1_SERVER_PORT>\r\n");
			sbContent.append("      <PUSHCLIENT1_SERVER_TIMEOUT>" + PUSHCLIENT1_SERVER_TIMEOUT + "</PUSHCLIENT1_SERVER_TIMEOUT>\r\n");
			sbContent.append("      <PUSHCLIENT1_USERNAME>" + Util.htmlspecialchars(PUSHCLIENT1_USERNAME, false, false) + "</PUSHCLIENT1_USERNAME>\r\n");
			// The password is encoded then escaped.
			sbContent.append("      <PUSHCLIENT1_PASSWORD>" + Util.htmlspecialchars(Password.encode(PUSHCLIENT1_PASSWORD), false, false) + "</PUSHCLIENT1_PASSWORD>\r\n");
			sbContent.append("   </PUSHCLIENT1>\r\n");

			// ---------------archiveclient-------------------
			sbContent.append("   <ARCHIVECLIENT>\r\n");
			sbContent.append("      <ARCHIVECLIENT_THREAD_NUM>" + ARCHIVECLIENT_THREAD_NUM + "</ARCHIVECLIENT_THREAD_NUM>\r\n");
			sbContent.append("      <ARCHIVECLIENT_SERVER_IP>" + Util.htmlspecialchars(ARCHIVECLIENT_SERVER_IP, false, false) + "</ARCHIVECLIENT_SERVER_IP>\r\n");
			sbContent.append("      <ARCHIVECLIENT_SERVER_PORT>" + ARCHIVECLIENT_SERVER_PORT + "</ARCHIVECLIENT_SERVER_PORT>\r\n");
			sbContent.append("      <ARCHIVECLIENT_SERVER_TIMEOUT>" + ARCHIVECLIENT_SERVER_TIMEOUT + "</ARCHIVECLIENT_SERVER_TIMEOUT>\r\n");
			sbContent.append("      <ARCHIVECLIENT_USERNAME>" + Util.htmlspecialchars(ARCHIVECLIENT_USERNAME, false, false) + "</ARCHIVECLIENT_USERNAME>\r\n");
			// The password is encoded then escaped.
			sbContent.append("      <ARCHIVECLIENT_PASSWORD>" + Util.htmlspecialchars(Password.encode(ARCHIVECLIENT_PASSWORD), false, false) + "</ARCHIVECLIENT_PASSWORD>\r\n");
			sbContent.append("   </ARCHIVECLIENT>\r\n");

			// ---------------logclient-------------------
			sbContent.append("   <LOGCLIENT>\r\n");
			sbContent.append("      <LOGCLIENT_ENABLE>" + Util.getStr4Bool(LOGCLIENT_ENABLE) + "</LOGCLIENT_ENABLE>\r\n");
			sbContent.append("      <LOGCLIENT_THREAD_NUM>" + LOGCLIENT_THREAD_NUM + "</LOGCLIENT_THREAD_NUM>\r\n");
			sbContent.append("      <LOGCLIENT_SERVER_IP>" + Util.htmlspecialchars(LOGCLIENT_SERVER_IP, false, false) + "</LOGCLIENT_SERVER_IP>\r\n");
			sbContent.append("      <LOGCLIENT_SERVER_PORT>" + LOGCLIENT_SERVER_PORT + "</LOGCLIENT_SERVER_PORT>\r\n");
			sbContent.append("      <LOGCLIENT_SERVER_TIMEOUT>" + LOGCLIENT_SERVER_TIMEOUT + "</LOGCLIENT_SERVER_TIMEOUT>\r\n");
			sbContent.append("      <LOGCLIENT_USERNAME>" + Util.htmlspecialchars(LOGCLIENT_USERNAME, false, false) + "</LOGCLIENT_USERNAME>\r\n");
			// The password is encoded then escaped.
			sbContent.append("      <LOGCLIENT_PASSWORD>" + Util.htmlspecialchars(Password.encode(LOGCLIENT_PASSWORD), false, false) + "</LOGCLIENT_PASSWORD>\r\n");
			sbContent.append("   </LOGCLIENT>\r\n");

			// ---------------localmail-------------------
			sbContent.append("   <LOCALMAIL>\r\n");
			// LOCALMAIL contains a single element.
			sbContent.append("      <LMAIL_THREADS>" + LMAIL_THREADS + "</LMAIL_THREADS>\r\n");
			sbContent.append("   </LOCALMAIL>\r\n");

			// ---------------webmail-------------------
			sbContent.append("   <WEBMAIL>\r\n");
			sbContent.append("      <WM_MAX_ATTACHMENT_SIZE>" + WM_MAX_ATTACHMENT_SIZE + "</WM_MAX_ATTACHMENT_SIZE>\r\n");
			// Mode and type values in WEBMAIL are appended as they are, without escaping. They
			// must not contain markup characters.
			sbContent.append("      <WM_NOTIFICATION_REPLY_MODE>" + WM_NOTIFICATION_REPLY_MODE + "</WM_NOTIFICATION_REPLY_MODE>\r\n");
			sbContent.append("      <WM_ATTACHMENT_ADDTYPE>" + WM_ATTACHMENT_ADDTYPE + "</WM_ATTACHMENT_ADDTYPE>\r\n");
			sbContent.append("      <WM_MAX_INACTIVE_INTERVAL>" + WM_MAX_INACTIVE_INTERVAL + "</WM_MAX_INACTIVE_INTERVAL>\r\n");
			sbContent.append("      <WM_MAX_FAILURE_NUM>" + WM_MAX_FAILURE_NUM + "</WM_MAX_FAILURE_NUM>\r\n");
			sbContent.append("      <WM_FAILURE_LOCKTIME>" + WM_FAILURE_LOCKTIME + "</WM_FAILURE_LOCKTIME>\r\n");
			sbContent.append("      <WM_SAVESEND_SETNEW>" + Util.getStr4Bool(WM_SAVESEND_SETNEW) + "</WM_SAVESEND_SETNEW>\r\n");
			sbContent.append("      <WM_SHOW_BCC>" + Util.getStr4Bool(WM_SHOW_BCC) + "</WM_SHOW_BCC>\r\n");
			sbContent.append("      <WM_ENABLE_FROM_FRIENDLY>" + Util.getStr4Bool(WM_ENABLE_FROM_FRIENDLY) + "</WM_ENABLE_FROM_FRIENDLY>\r\n");
			sbContent.append("      <WM_ENABLE_TO_FRIENDLY>" + Util.getStr4Bool(WM_ENABLE_TO_FRIENDLY) + "</WM_ENABLE_TO_FRIENDLY>\r\n");
			sbContent.append("      <WM_ENABLE_VIDEOMAIL>" + Util.getStr4Bool(WM_ENABLE_VIDEOMAIL) + "</WM_ENABLE_VIDEOMAIL>\r\n");
			sbContent.append("      <WM_OUTSIDE_ADDRESS_URL>" + Util.htmlspecialchars(WM_OUTSIDE_ADDRESS_URL, false, false) + "</WM_OUTSIDE_ADDRESS_URL>\r\n");
			sbContent.append("      <WM_VIDEOMAIL_TIME_LENGTH>" + WM_VIDEOMAIL_TIME_LENGTH + "</WM_VIDEOMAIL_TIME_LENGTH>\r\n");
			sbContent.append("      <WM_VIDEOMAIL_TEMPPATH>" + Util.htmlspecialchars(WM_VIDEOMAIL_TEMPPATH, false, false) + "</WM_VIDEOMAIL_TEMPPATH>\r\n");
			sbContent.append("      <WM_VIDEOMAIL_SERVER>" + Util.htmlspecialchars(WM_VIDEOMAIL_SERVER, false, false) + "</WM_VIDEOMAIL_SERVER>\r\n");
			sbContent.append("      <WM_VIDEOMAIL_SERVER_PORT>" + WM_VIDEOMAIL_SERVER_PORT + "</WM_VIDEOMAIL_SERVER_PORT>\r\n");
			sbContent.append("      <WM_ENABLE_AUDIOMAIL>" + Util.getStr4Bool(WM_ENABLE_AUDIOMAIL) + "</WM_ENABLE_AUDIOMAIL>\r\n");
			sbContent.append("      <WM_SHOW_COMPOSERMOBILENO>" + Util.getStr4Bool(WM_SHOW_COMPOSERMOBILENO) + "</WM_SHOW_COMPOSERMOBILENO>\r\n");
			sbContent.append("      <WM_HIDE_CLEAN_BUTTON>" + Util.getStr4Bool(WM_HIDE_CLEAN_BUTTON) + "</WM_HIDE_CLEAN_BUTTON>\r\n");
			sbContent.append("      <WM_HIDE_REJECTION_BUTTON>" + Util.getStr4Bool(WM_HIDE_REJECTION_BUTTON) + "</WM_HIDE_REJECTION_BUTTON>\r\n");
			sbContent.append("      <WM_HIDE_REPORT_SPAM_BUTTON>" + Util.getStr4Bool(WM_HIDE_REPORT_SPAM_BUTTON) + "</WM_HIDE_REPORT_SPAM_BUTTON>\r\n");
			sbContent.append("      <WM_HIDE_ADD_TO_BLACKLIST_BUTTON>" + Util.getStr4Bool(WM_HIDE_ADD_TO_BLACKLIST_BUTTON) + "</WM_HIDE_ADD_TO_BLACKLIST_BUTTON>\r\n");
			sbContent.append("      <WM_HIDE_ADD_TO_WHITELIST_BUTTON>" + Util.getStr4Bool(WM_HIDE_ADD_TO_WHITELIST_BUTTON) + "</WM_HIDE_ADD_TO_WHITELIST_BUTTON>\r\n");
			sbContent.append("      <WM_ENABLE_STATIONERY>" + Util.getStr4Bool(WM_ENABLE_STATIONERY) + "</WM_ENABLE_STATIONERY>\r\n");
			sbContent.append("      <WM_ENABLE_GREETINGCARD>" + Util.getStr4Bool(WM_ENABLE_GREETINGCARD) + "</WM_ENABLE_GREETINGCARD>\r\n");
			sbContent.append("      <WM_DISABLE_EDIT_NICKNAME>" + Util.getStr4Bool(WM_DISABLE_EDIT_NICKNAME) + "</WM_DISABLE_EDIT_NICKNAME>\r\n");
			sbContent.append("      <WM_ENTERPRISE_CONTACT_PER_PAGE>" + WM_ENTERPRISE_CONTACT_PER_PAGE + "</WM_ENTERPRISE_CONTACT_PER_PAGE>\r\n");
			sbContent.append("      <WM_SHOW_DEPARTMENT_BEFORE_ADDRESS>" + WM_SHOW_DEPARTMENT_BEFORE_ADDRESS + "</WM_SHOW_DEPARTMENT_BEFORE_ADDRESS>\r\n");
			sbContent.append("      <WM_DEFAULT_SHOW_CC>" + WM_DEFAULT_SHOW_CC + "</WM_DEFAULT_SHOW_CC>\r\n");
			sbContent.append("      <WM_DEFAULT_OPEN_CC>" + WM_DEFAULT_OPEN_CC + "</WM_DEFAULT_OPEN_CC>\r\n");
			sbContent.append("      <WM_EMAILLIST_ONLY_SHOW_NICKNAME>" + WM_EMAILLIST_ONLY_SHOW_NICKNAME + "</WM_EMAILLIST_ONLY_SHOW_NICKNAME>\r\n");
			sbContent.append("      <WM_COMPOSER_AUTOSAVE_INTERVAL>" + WM_COMPOSER_AUTOSAVE_INTERVAL + "</WM_COMPOSER_AUTOSAVE_INTERVAL>\r\n");
			sbContent.append("      <WM_UPDATE_SESSION_INTERVAL>" + WM_UPDATE_SESSION_INTERVAL + "</WM_UPDATE_SESSION_INTERVAL>\r\n");
			// The prefix number and the cluster values are written raw. WM_CLUSTER_IPS is not
			// escaped, unlike other IP lists in this method, so it must contain no markup
			// characters.
			sbContent.append("      <WM_TMW_PREFIX_NO>" + WM_TMW_PREFIX_NO + "</WM_TMW_PREFIX_NO>\r\n");
			sbContent.append("      <WM_CLUSTER_PORT>" + WM_CLUSTER_PORT + "</WM_CLUSTER_PORT>\r\n");
			sbContent.append("      <WM_CLUSTER_IPS>" + WM_CLUSTER_IPS + "</WM_CLUSTER_IPS>\r\n");
			sbContent.append("      <WM_WAP_ALLOW_DOWNLOAD>" + Util.getStr4Bool(WM_WAP_ALLOW_DOWNLOAD) + "</WM_WAP_ALLOW_DOWNLOAD>\r\n");
			sbContent.append("      <WM_WINDOW_SHOWTYPE>" + WM_WINDOW_SHOWTYPE + "</WM_WINDOW_SHOWTYPE>\r\n");
			sbContent.append("      <WM_ANONYMOUS_SENDER>" + WM_ANONYMOUS_SENDER + "</WM_ANONYMOUS_SENDER>\r\n");
			sbContent.append("      <WM_LOGIN_DOMAIN>" + Util.htmlspecialchars(WM_LOGIN_DOMAIN, false, false) + "</WM_LOGIN_DOMAIN>\r\n");
			sbContent.append("      <WM_USER_ALLOWIP>" + Util.htmlspecialchars(WM_USER_ALLOWIP, false, false) + "</WM_USER_ALLOWIP>\r\n");
			sbContent.append("      <WM_USER_NOTALLOWIP>" + Util.htmlspecialchars(WM_USER_NOTALLOWIP, false, false) + "</WM_USER_NOTALLOWIP>\r\n");
			sbContent.append("      <WM_ADMIN_ALLOWIP>" + Util.htmlspecialchars(WM_ADMIN_ALLOWIP, false, false) + "</WM_ADMIN_ALLOWIP>\r\n");
			sbContent.append("      <WM_IE_RECORD_MAC>" + Util.getStr4Bool(WM_IE_RECORD_MAC) + "</WM_IE_RECORD_MAC>\r\n");
			sbContent.append("      <WM_URIENCODING>" + Util.htmlspecialchars(WM_URIENCODING, false, false) + "</WM_URIENCODING>\r\n");
			sbContent.append("      <WM_REGUSER_DIRECT>" + Util.getStr4Bool(WM_REGUSER_DIRECT) + "</WM_REGUSER_DIRECT>\r\n");
			sbContent.append("      <WM_REG_ALLOW_SELECT_ORGLIST>" + Util.getStr4Bool(WM_REG_ALLOW_SELECT_ORGLIST) + "</WM_REG_ALLOW_SELECT_ORGLIST>\r\n");
			sbContent.append("      <WM_ORG_ORDERBY>" + Util.htmlspecialchars(WM_ORG_ORDERBY, false, false) + "</WM_ORG_ORDERBY>\r\n");
			sbContent.append("      <WM_MESSAGE_SEND_INTERVAL>" + WM_MESSAGE_SEND_INTERVAL + "</WM_MESSAGE_SEND_INTERVAL>\r\n");
			// The portal URL, username and password are written raw. None of them is escaped or
			// encoded.
			sbContent.append("      <WM_PORTAL_URL>" + WM_PORTAL_URL + "</WM_PORTAL_URL>\r\n");
			sbContent.append("      <WM_PORTAL_USERNAME>" + WM_PORTAL_USERNAME + "</WM_PORTAL_USERNAME>\r\n");
			sbContent.append("      <WM_PORTAL_PWD>" + WM_PORTAL_PWD + "</WM_PORTAL_PWD>\r\n");
			sbContent.append("      <WM_PORTAL_DISABLE>" + Util.getStr4Bool(WM_PORTAL_DISABLE) + "</WM_PORTAL_DISABLE>\r\n");
			sbContent.append("      <WM_HIDE_SINGLE_NODE>" + Util.getStr4Bool(WM_HIDE_SINGLE_NODE) + "</WM_HIDE_SINGLE_NODE>\r\n");
			sbContent.append("      <WM_MSGVIEW_URL_ENABLE>" + Util.getStr4Bool(WM_MSGVIEW_URL_ENABLE) + "</WM_MSGVIEW_URL_ENABLE>\r\n");
			sbContent.append("      <WM_MSGVIEW_URL_PREFIX>" + Util.htmlspecialchars(WM_MSGVIEW_URL_PREFIX, false, false) + "</WM_MSGVIEW_URL_PREFIX>\r\n");
			sbContent.append("      <WM_WEBMAIL_SERVER>" + Util.htmlspecialchars(WM_WEBMAIL_SERVER, false, false) + "</WM_WEBMAIL_SERVER>\r\n");
			sbContent.append("      <WM_WEBMAIL_PORT>" + WM_WEBMAIL_PORT + "</WM_WEBMAIL_PORT>\r\n");
			sbContent.append("      <WM_WEBMAIL_PREFIX>" + Util.htmlspecialchars(WM_WEBMAIL_PREFIX, false, false) + "</WM_WEBMAIL_PREFIX>\r\n");
			sbContent.append("      <WM_WEBMAIL_SERVER_DESC>" + Util.htmlspecialchars(WM_WEBMAIL_SERVER_DESC, false, false) + "</WM_WEBMAIL_SERVER_DESC>\r\n");
			sbContent.append("      <WM_SENCOND_WEBMAIL_SERVER>" + Util.htmlspecialchars(WM_SENCOND_WEBMAIL_SERVER, false, false) + "</WM_SENCOND_WEBMAIL_SERVER>\r\n");
			sbContent.append("      <WM_SENCOND_WEBMAIL_PORT>" + WM_SENCOND_WEBMAIL_PORT + "</WM_SENCOND_WEBMAIL_PORT>\r\n");
			sbContent.append("      <WM_SENCOND_WEBMAIL_PREFIX>" + Util.htmlspecialchars(WM_SENCOND_WEBMAIL_PREFIX, false, false) + "</WM_SENCOND_WEBMAIL_PREFIX>\r\n");
			sbContent.append("      <WM_SENCOND_WEBMAIL_DESC>" + Util.htmlspecialchars(WM_SENCOND_WEBMAIL_DESC, false, false) + "</WM_SENCOND_WEBMAIL_DESC>\r\n");
			sbContent.append("      <WM_WEBMAIL_OFFICE_PREVIEW_SERVER>" + Util.htmlspecialchars(WM_WEBMAIL_OFFICE_PREVIEW_SERVER, false, false) + "</WM_WEBMAIL_OFFICE_PREVIEW_SERVER>\r\n");
			sbContent.append("      <WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT>" + WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT + "</WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT>\r\n");
			sbContent.append("      <WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH>" + WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH + "</WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH>\r\n");
			sbContent.append("      <WM_ENABLE_USERACCOUNT_AUTOCOMPLETE>" + Util.getStr4Bool(WM_ENABLE_USERACCOUNT_AUTOCOMPLETE) + "</WM_ENABLE_USERACCOUNT_AUTOCOMPLETE>\r\n");
			sbContent.append("      <WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN>" + Util.getStr4Bool(WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN) + "</WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN>\r\n");
			sbContent.append("      <WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME>" + Util.getStr4Bool(WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME) + "</WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME>\r\n");
			sbContent.append("      <WM_ENABLE_AUTOCOMPLETE>" + Util.getStr4Bool(WM_ENABLE_AUTOCOMPLETE) + "</WM_ENABLE_AUTOCOMPLETE>\r\n");
			sbContent.append("      <WM_AUTOCOMPLETE_SHOW_DEPAREMENT>" + Util.getStr4Bool(WM_AUTOCOMPLETE_SHOW_DEPAREMENT) + "</WM_AUTOCOMPLETE_SHOW_DEPAREMENT>\r\n");
			sbContent.append("      <WM_AUTOCOMPLETE_NUM>" + WM_AUTOCOMPLETE_NUM + "</WM_AUTOCOMPLETE_NUM>\r\n");
			sbContent.append("      <WM_AUTO_NEWMAIL>" + Util.getStr4Bool(WM_AUTO_NEWMAIL) + "</WM_AUTO_NEWMAIL>\r\n");
			sbContent.append("      <WM_NEED_SIGNFOR>" + Util.getStr4Bool(WM_NEED_SIGNFOR) + "</WM_NEED_SIGNFOR>\r\n");
			sbContent.append("      <WM_CACHE_MAILINDEX>" + Util.getStr4Bool(WM_CACHE_MAILINDEX) + "</WM_CACHE_MAILINDEX>\r\n");
			sbContent.append("      <WM_ALLOW_DOMAIN_ADDADDRFROMSYS>" + Util.getStr4Bool(WM_ALLOW_DOMAIN_ADDADDRFROMSYS) + "</WM_ALLOW_DOMAIN_ADDADDRFROMSYS>\r\n");
			sbContent.append("      <WM_ALLOW_PERSONAL_ADDADDRFROMSYS>" + Util.getStr4Bool(WM_ALLOW_PERSONAL_ADDADDRFROMSYS) + "</WM_ALLOW_PERSONAL_ADDADDRFROMSYS>\r\n");
			sbContent.append("      <WM_ALLOW_PERSONAL_OUTPUT_ORGLIST>" + Util.getStr4Bool(WM_ALLOW_PERSONAL_OUTPUT_ORGLIST) + "</WM_ALLOW_PERSONAL_OUTPUT_ORGLIST>\r\n");
			sbContent.append("      <WM_ONLY_SHOW_SUB_ORGLIST>" + Util.getStr4Bool(WM_ONLY_SHOW_SUB_ORGLIST) + "</WM_ONLY_SHOW_SUB_ORGLIST>\r\n");			
			sbContent.append("      <WM_CAN_SEND_GROUP>" + Util.getStr4Bool(WM_CAN_SEND_GROUP) + "</WM_CAN_SEND_GROUP>\r\n");
			sbContent.append("      <WM_CAN_ORG_SEND_GROUP>" + Util.getStr4Bool(WM_CAN_ORG_SEND_GROUP) + "</WM_CAN_ORG_SEND_GROUP>\r\n");
			sbContent.append("      <WM_ORG_SEND_SHOW_SUBDEPT>" + Util.getStr4Bool(WM_ORG_SEND_SHOW_SUBDEPT) + "</WM_ORG_SEND_SHOW_SUBDEPT>\r\n");			
			sbContent.append("      <WM_ENABLE_BULLETIN>" + Util.getStr4Bool(WM_ENABLE_BULLETIN) + "</WM_ENABLE_BULLETIN>\r\n");
			sbContent.append("      <WM_BULLETIN_IN_FAST_ZONE>" + Util.getStr4Bool(WM_BULLETIN_IN_FAST_ZONE) + "</WM_BULLETIN_IN_FAST_ZONE>\r\n");
			sbContent.append("      <WM_ENABLE_INDEX_SHOW_BULLETIN>" + Util.getStr4Bool(WM_ENABLE_INDEX_SHOW_BULLETIN) + "</WM_ENABLE_INDEX_SHOW_BULLETIN>\r\n");
			sbContent.append("      <WM_MAILBOX_HIDE_SPAMBOX>" + Util.getStr4Bool(WM_MAILBOX_HIDE_SPAMBOX) + "</WM_MAILBOX_HIDE_SPAMBOX>\r\n");
			sbContent.append("      <WM_MAILBOX_HIDE_VIRUSBOX>" + Util.getStr4Bool(WM_MAILBOX_HIDE_VIRUSBOX) + "</WM_MAILBOX_HIDE_VIRUSBOX>\r\n");
			sbContent.append("      <WM_MAILBOX_HIDE_EXCEPTION>" + Util.getStr4Bool(WM_MAILBOX_HIDE_EXCEPTION) + "</WM_MAILBOX_HIDE_EXCEPTION>\r\n");
			sbContent.append("      <WM_ENABLE_SCHEDULER>" + Util.getStr4Bool(WM_ENABLE_SCHEDULER) + "</WM_ENABLE_SCHEDULER>\r\n");
			sbContent.append("      <WM_ENABLE_BOOKMARK>" + Util.getStr4Bool(WM_ENABLE_BOOKMARK) + "</WM_ENABLE_BOOKMARK>\r\n");
			sbContent.append("      <WM_ENABLE_ADDRESSBOOK>" + Util.getStr4Bool(WM_ENABLE_ADDRESSBOOK) + "</WM_ENABLE_ADDRESSBOOK>\r\n");
			sbContent.append("      <WM_ENABLE_SHOW_REGUSER>" + Util.getStr4Bool(WM_ENABLE_SHOW_REGUSER) + "</WM_ENABLE_SHOW_REGUSER>\r\n");
			sbContent.append("      <WM_ENABLE_SHOW_ADMIN>" + Util.getStr4Bool(WM_ENABLE_SHOW_ADMIN) + "</WM_ENABLE_SHOW_ADMIN>\r\n");
			sbContent.append("      <WM_ENABLE_ORG>" + Util.getStr4Bool(WM_ENABLE_ORG) + "</WM_ENABLE_ORG>\r\n");
			sbContent.append("      <WM_ONLY_SHOW_SHARE_ORG>" + Util.getStr4Bool(WM_ONLY_SHOW_SHARE_ORG) + "</WM_ONLY_SHOW_SHARE_ORG>\r\n");			
			sbContent.append("      <WM_ENABLE_FORCE_SAFELOGIN>" + Util.getStr4Bool(WM_ENABLE_FORCE_SAFELOGIN) + "</WM_ENABLE_FORCE_SAFELOGIN>\r\n");
			sbContent.append("      <WM_AUTOSAVE_SENDADDRESS>" + Util.getStr4Bool(WM_AUTOSAVE_SENDADDRESS) + "</WM_AUTOSAVE_SENDADDRESS>\r\n");
			sbContent.append("      <WM_DISABLE_SYS_SUGGEST>" + Util.getStr4Bool(WM_DISABLE_SYS_SUGGEST) + "</WM_DISABLE_SYS_SUGGEST>\r\n");
			sbContent.append("      <WM_MAINPAGE_STYLE>" + WM_MAINPAGE_STYLE + "</WM_MAINPAGE_STYLE>\r\n");
			sbContent.append("      <WM_SELF_DELETE>" + Util.getStr4Bool(WM_SELF_DELETE) + "</WM_SELF_DELETE>\r\n");
			sbContent.append("      <WM_LISTBULLETIN_NUM>" + WM_LISTBULLETIN_NUM + "</WM_LISTBULLETIN_NUM>\r\n");
			// These three login and password values are appended directly rather than through
			// getStr4Bool, so the file holds their plain string form.
			sbContent.append("      <WM_NEED_LOGIN_CHECKCODE>" + WM_NEED_LOGIN_CHECKCODE + "</WM_NEED_LOGIN_CHECKCODE>\r\n");
			sbContent.append("      <CLOGIN_FIRST_CHANGE_PASSWORD>" + CLOGIN_FIRST_CHANGE_PASSWORD + "</CLOGIN_FIRST_CHANGE_PASSWORD>\r\n");
			sbContent.append("      <WM_NEED_COMPLEX_PASSWORD>" + WM_NEED_COMPLEX_PASSWORD + "</WM_NEED_COMPLEX_PASSWORD>\r\n");
			sbContent.append("      <WM_LARGEFILE_INTERVAL>" + WM_LARGEFILE_INTERVAL + "</WM_LARGEFILE_INTERVAL>\r\n");
			sbContent.append("      <WM_LARGEFILE_DOWNLOAD_NUM>" + WM_LARGEFILE_DOWNLOAD_NUM + "</WM_LARGEFILE_DOWNLOAD_NUM>\r\n");
			sbContent.append("      <WM_LARGEFILE_MAX_SIZE>" + WM_LARGEFILE_MAX_SIZE + "</WM_LARGEFILE_MAX_SIZE>\r\n");
			sbContent.append("      <WM_LARGEFILE_AUTO_SENDMAIL_AWOKE>" + WM_LARGEFILE_AUTO_SENDMAIL_AWOKE + "</WM_LARGEFILE_AUTO_SENDMAIL_AWOKE>\r\n");
			sbContent.append("      <WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS>" + WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS + "</WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS>\r\n");
			
//后台功能模块			
			sbContent.append("      <WM_COMMON_CONTACT>" + WM_COMMON_CONTACT + "</WM_COMMON_CONTACT>\r\n");
			sbContent.append("      <WM_ENTERPRISE_ORG>" + WM_ENTERPRISE_ORG + "</WM_ENTERPRISE_ORG>\r\n");
			sbContent.append("      <WM_PERSONAL_ADDRESS>" + WM_PERSONAL_ADDRESS + "</WM_PERSONAL_ADDRESS>\r\n");
			sbContent.append("      <WM_USER_GROUP>" + WM_USER_GROUP + "</WM_USER_GROUP>\r\n");
			sbContent.append("      <WM_HIDE_ADD_ADDRESS_FROM_ORG>" + WM_HIDE_ADD_ADDRESS_FROM_ORG + "</WM_HIDE_ADD_ADDRESS_FROM_ORG>\r\n");
			sbContent.append("      <WM_HIDE_UNREAD_MAILBOX>" + WM_HIDE_UNREAD_MAILBOX + "</WM_HIDE_UNREAD_MAILBOX>\r\n");
			sbContent.append("      <WM_BULLETIN>" + WM_BULLETIN + "</WM_BULLETIN>\r\n");
			sbContent.append("      <WM_ADDRESS_LIST_SELECTOR_ORDER>" + WM_ADDRESS_LIST_SELECTOR_ORDER + "</WM_ADDRESS_LIST_SELECTOR_ORDER>\r\n");
			sbContent.append("      <WM_ALLOWS_MAIL_UPLOAD_FILE>" + WM_ALLOWS_MAIL_UPLOAD_FILE + "</WM_ALLOWS_MAIL_UPLOAD_FILE>\r\n");
			sbContent.append("      <WM_ALLOWS_NETDISK_UPLOAD_FILE>" + WM_ALLOWS_NETDISK_UPLOAD_FILE + "</WM_ALLOWS_NETDISK_UPLOAD_FILE>\r\n");
			sbContent.append("      <WM_ALLOWS_LARGE_FILE_UPLOAD_FILE>" + WM_ALLOWS_LARGE_FILE_UPLOAD_FILE + "</WM_ALLOWS_LARGE_FILE_UPLOAD_FILE>\r\n");
			sbContent.append("      <WM_ALLOWS_BULLETIN_UPLOAD_FILE>" + WM_ALLOWS_BULLETIN_UPLOAD_FILE + "</WM_ALLOWS_BULLETIN_UPLOAD_FILE>\r\n");
			
			sbContent.append("      <WM_PUBLIC_ADDRESS>" + WM_PUBLIC_ADDRESS + "</WM_PUBLIC_ADDRESS>\r\n");
			sbContent.append("      <WM_DISABLED_PRINT_SCREEN>" + WM_DISABLED_PRINT_SCREEN + "</WM_DISABLED_PRINT_SCREEN>\r\n");
			sbContent.append("      <WM_DISABLED_MD5>" + WM_DISABLED_MD5 + "</WM_DISABLED_MD5>\r\n");
			sbContent.append("      <WM_DEFAULT_ENCODETYPE>" + WM_DEFAULT_ENCODETYPE + "</WM_DEFAULT_ENCODETYPE>\r\n");
			sbContent.append("      <WM_DISABLED_USER_LOG>" + WM_DISABLED_USER_LOG + "</WM_DISABLED_USER_LOG>\r\n");
			sbContent.append("      <WM_PUBLIC_ADDRESS_IN_FAST_ZONE>" + WM_PUBLIC_ADDRESS_IN_FAST_ZONE + "</WM_PUBLIC_ADDRESS_IN_FAST_ZONE>\r\n");
			sbContent.append("      <WM_ENTERPRISE_CONTACT_IN_FAST_ZONE>" + WM_ENTERPRISE_CONTACT_IN_FAST_ZONE + "</WM_ENTERPRISE_CONTACT_IN_FAST_ZONE>\r\n");
			// This one boolean uses getStr4Bool, unlike its neighbours in this block.
			sbContent.append("      <WM_ADDRESS_HIDE_USERGROUP>" + Util.getStr4Bool(WM_ADDRESS_HIDE_USERGROUP) + "</WM_ADDRESS_HIDE_USERGROUP>\r\n");
			sbContent.append("      <WM_ADDRESS_SEARCRANGE>" + WM_ADDRESS_SEARCRANGE + "</WM_ADDRESS_SEARCRANGE>\r\n");
			sbContent.append("      <WM_ADDRESS_SHOW_FIELD>" + WM_ADDRESS_SHOW_FIELD + "</WM_ADDRESS_SHOW_FIELD>\r\n");
			sbContent.append("      <WM_DISABLED_DOWNLOAD_MAIL>" + WM_DISABLED_DOWNLOAD_MAIL + "</WM_DISABLED_DOWNLOAD_MAIL>\r\n");
			sbContent.append("      <WM_DISABLED_DEFAULT_SAVEDRAFT>" + WM_DISABLED_DEFAULT_SAVEDRAFT + "</WM_DISABLED_DEFAULT_SAVEDRAFT>\r\n");
			
			sbContent.append("   </WEBMAIL>\r\n");

			// ---------------filemanager-------------------
			sbContent.append("   <FILEMANAGER>\r\n");
			// FILEMANAGER holds two flags and an upload limit written as a number.
			sbContent.append("      <FM_ENABLE>" + Util.getStr4Bool(FM_ENABLE) + "</FM_ENABLE>\r\n");
			sbContent.append("      <FM_ENABLE_PUBLIC_NETDISK>" + Util.getStr4Bool(FM_ENABLE_PUBLIC_NETDISK) + "</FM_ENABLE_PUBLIC_NETDISK>\r\n");
			sbContent.append("      <FM_MAX_UPLOAD_FILESIZE>" + FM_MAX_UPLOAD_FILESIZE + "</FM_MAX_UPLOAD_FILESIZE>\r\n");
			sbContent.append("   </FILEMANAGER>\r\n");

			// ---------------queueserver-------------------
			sbContent.append("   <QUEUESERVER>\r\n");
			// Queue values are appended raw, including the whitelist, which therefore must not
			// contain markup characters.
			sbContent.append("      <QUE_ARENA_SCAN_INTERVAL>" + QUE_ARENA_SCAN_INTERVAL + "</QUE_ARENA_SCAN_INTERVAL>\r\n");
			sbContent.append("      <QUE_FS_DIRS_X_LEVEL>" + QUE_FS_DIRS_X_LEVEL + "</QUE_FS_DIRS_X_LEVEL>\r\n");
			sbContent.append("      <QUE_SAME_SENDER_MORE_NUM>" + QUE_SAME_SENDER_MORE_NUM + "</QUE_SAME_SENDER_MORE_NUM>\r\n");
			sbContent.append("      <QUE_SAME_SENDER_MORE_NUM_WHITELIST>" + QUE_SAME_SENDER_MORE_NUM_WHITELIST + "</QUE_SAME_SENDER_MORE_NUM_WHITELIST>\r\n");
			sbContent.append("      <QUE_SAME_SENDER_MORE_NUM_PROCESS>" + QUE_SAME_SENDER_MORE_NUM_PROCESS + "</QUE_SAME_SENDER_MORE_NUM_PROCESS>\r\n");
			sbContent.append("   </QUEUESERVER>\r\n");

			// ---------------anti spam-------------------
			sbContent.append("   <ANTISPAM>\r\n");
			// strTemp is declared here.
			String strTemp = "";
			sbContent.append("      <ENABLE_RBL>" + Util.getStr4Bool(ENABLE_RBL) + "</ENABLE_RBL>\r\n");
			sbContent.append("      <ENABLE_RWL>" + Util.getStr4Bool(ENABLE_RWL) + "</ENABLE_RWL>\r\n");
			// The RBL and RWL server lists are escaped, since they are free text.
			sbContent.append("      <RBL>" + Util.htmlspecialchars(RBL, false, false) + "</RBL>\r\n");
			sbContent.append("      <RWL>" + Util.htmlspecialchars(RWL, false, false) + "</RWL>\r\n");
			sbContent.append("      <PERFORM_REVERSE_DNS_LOOKUP>" + Util.getStr4Bool(PERFORM_REVERSE_DNS_LOOKUP) + "</PERFORM_REVERSE_DNS_LOOKUP>\r\n");
			sbContent.append("      <VERIFY_HELO_DOMAIN>" + Util.getStr4Bool(VERIFY_HELO_DOMAIN) + "</VERIFY_HELO_DOMAIN>\r\n");
			// The AS element nests inside ANTISPAM. Its children carry an extra tab of indent,
			// which has no effect on parsing.
			sbContent.append("      <AS>\r\n");
			sbContent.append("      \t<AS_ENABLE>" + Util.getStr4Bool(AS_ENABLE) + "</AS_ENABLE>\r\n");
			sbContent.append("      \t<AS_ENABLE_INTENT>" + Util.getStr4Bool(AS_ENABLE_INTENT) + "</AS_ENABLE_INTENT>\r\n");
			sbContent.append("      \t<AS_ENABLE_GREYLIST>" + Util.getStr4Bool(AS_ENABLE_GREYLIST) + "</AS_ENABLE_GREYLIST>\r\n");
			sbContent.append("      \t<AS_GREYLIST_BLOCK_TIME>" + AS_GREYLIST_BLOCK_TIME + "</AS_GREYLIST_BLOCK_TIME>\r\n");
			sbContent.append("      \t<AS_GREYLIST_TIMEOUT_TIME>" + AS_GREYLIST_TIMEOUT_TIME + "</AS_GREYLIST_TIMEOUT_TIME>\r\n");
			sbContent.append("      \t<AS_SA_ENABLE>" + Util.getStr4Bool(AS_SA_ENABLE) + "</AS_SA_ENABLE>\r\n");
			sbContent.append("      \t<AS_ENABLE_IN_SAME_DOMAIN>" + Util.getStr4Bool(AS_ENABLE_IN_SAME_DOMAIN) + "</AS_ENABLE_IN_SAME_DOMAIN>\r\n");
			sbContent.append("      \t<AS_AUTOUPDATE_ENABLE>" + Util.getStr4Bool(AS_AUTOUPDATE_ENABLE) + "</AS_AUTOUPDATE_ENABLE>\r\n");
			sbContent.append("      \t<AS_AUTOUPDATE_INTERVAL>" + AS_AUTOUPDATE_INTERVAL + "</AS_AUTOUPDATE_INTERVAL>\r\n");
			sbContent.append("      \t<AS_AUTOUPDATE_URL>" + Util.htmlspecialchars(AS_AUTOUPDATE_URL, false, false) + "</AS_AUTOUPDATE_URL>\r\n");
			sbContent.append("      \t<AS_ENABLE_SENDMAIL>" + Util.getStr4Bool(AS_ENABLE_SENDMAIL) + "</AS_ENABLE_SENDMAIL>\r\n");
			sbContent.append("      \t<AS_ENABLE_AUTOREPLY_CHECK>" + Util.getStr4Bool(AS_ENABLE_AUTOREPLY_CHECK) + "</AS_ENABLE_AUTOREPLY_CHECK>\r\n");
			sbContent.append("      \t<AS_ENABLE_AUTOFORWARD_CHECK>" + Util.getStr4Bool(AS_ENABLE_AUTOFORWARD_CHECK) + "</AS_ENABLE_AUTOFORWARD_CHECK>\r\n");
			sbContent.append("      \t<AS_ENABLE_SENDMAIL_LOCK_NUM>" + AS_ENABLE_SENDMAIL_LOCK_NUM + "</AS_ENABLE_SENDMAIL_LOCK_NUM>\r\n");
			// The lock tip is free text shown elsewhere, so it is escaped.
			sbContent.append("      \t<AS_ENABLE_SENDMAIL_LOCK_TIPS>" + Util.htmlspecialchars(AS_ENABLE_SENDMAIL_LOCK_TIPS, false, false) + "</AS_ENABLE_SENDMAIL_LOCK_TIPS>\r\n");
			sbContent.append("      \t<AS_ENABLE_SENDMAIL_LOCK_SEND_TIPS>" + Util.getStr4Bool(AS_ENABLE_SENDMAIL_LOCK_SEND_TIPS) + "</AS_ENABLE_SENDMAIL_LOCK_SEND_TIPS>\r\n");
			sbContent.append("      \t<AS_DISABLE_IN_SYSTEM>" + Util.getStr4Bool(AS_DISABLE_IN_SYSTEM) + "</AS_DISABLE_IN_SYSTEM>\r\n");
			// Score thresholds such as AS_MARK_VALUE, AS_SPAM_VALUE and AS_DELETE_VALUE are
			// written as their plain numeric form.
			sbContent.append("      \t<AS_MARK_VALUE>" + AS_MARK_VALUE + "</AS_MARK_VALUE>\r\n");
			sbContent.append("      \t<AS_MARK_PREFIX>" + Util.htmlspecialchars(AS_MARK_PREFIX, false, false) + "</AS_MARK_PREFIX>\r\n");
			sbContent.append("      \t<AS_SPAM_VALUE>" + AS_SPAM_VALUE + "</AS_SPAM_VALUE>\r\n");
			sbContent.append("      \t<AS_SPAM_PREFIX>" + Util.htmlspecialchars(AS_SPAM_PREFIX, false, false) + "</AS_SPAM_PREFIX>\r\n");
			sbContent.append("      \t<AS_DELETE_VALUE>" + AS_DELETE_VALUE + "</AS_DELETE_VALUE>\r\n");
			sbContent.append("      \t<AS_SPAMBOX>" + Util.htmlspecialchars(AS_SPAMBOX, false, false) + "</AS_SPAMBOX>\r\n");
			sbContent.append("      \t<AS_SA_UPGRADE_URL>" + Util.htmlspecialchars(AS_SA_UPGRADE_URL, false, false) + "</AS_SA_UPGRADE_URL>\r\n");
			sbContent.append("      \t<AS_SA_UPGRADE_INTERVAL>" + AS_SA_UPGRADE_INTERVAL + "</AS_SA_UPGRADE_INTERVAL>\r\n");
			sbContent.append("      \t<AS_MAX_SIZE>" + AS_MAX_SIZE + "</AS_MAX_SIZE>\r\n");
			sbContent.append("      \t<AS_SA_SERVER>" + Util.htmlspecialchars(AS_SA_SERVER, false, false) + "</AS_SA_SERVER>\r\n");
			sbContent.append("      \t<AS_SA_PORT>" + AS_SA_PORT + "</AS_SA_PORT>\r\n");
			sbContent.append("      \t<AS_SA_MAX_THREADS>" + AS_SA_MAX_THREADS + "</AS_SA_MAX_THREADS>\r\n");
			sbContent.append("      \t<AS_SPAMFILTER_ENABLE>" + Util.getStr4Bool(AS_SPAMFILTER_ENABLE) + "</AS_SPAMFILTER_ENABLE>\r\n");
			sbContent.append("      \t<AS_ENABLE_THEME>" + Util.getStr4Bool(AS_ENABLE_THEME) + "</AS_ENABLE_THEME>\r\n");
			sbContent.append("      \t<AS_ENABLE_TMSPAMCHECK>" + Util.getStr4Bool(AS_ENABLE_TMSPAMCHECK) + "</AS_ENABLE_TMSPAMCHECK>\r\n");
			sbContent.append("      \t<AS_TMSPAMCHECK_SERVER>" + Util.htmlspecialchars(AS_TMSPAMCHECK_SERVER, false, false) + "</AS_TMSPAMCHECK_SERVER>\r\n");
			sbContent.append("      \t<AS_TMSPAMCHECK_PORT>" + AS_TMSPAMCHECK_PORT + "</AS_TMSPAMCHECK_PORT>\r\n");
			sbContent.append("      \t<AS_WLC_ENABLE>" + Util.getStr4Bool(AS_WLC_ENABLE) + "</AS_WLC_ENABLE>\r\n");
			sbContent.append("      \t<AS_BAYES_ENABLE>" + Util.getStr4Bool(AS_BAYES_ENABLE) + "</AS_BAYES_ENABLE>\r\n");
			sbContent.append("      \t<AS_BAYES_AUTOLEARN_ENABLE>" + Util.getStr4Bool(AS_BAYES_AUTOLEARN_ENABLE) + "</AS_BAYES_AUTOLEARN_ENABLE>\r\n");
			// The Bayes values are written in ascending order of their name suffix.
			sbContent.append("      \t<AS_BAYES_00>" + AS_BAYES_00 + "</AS_BAYES_00>\r\n");
			sbContent.append("      \t<AS_BAYES_05>" + AS_BAYES_05 + "</AS_BAYES_05>\r\n");
			sbContent.append("      \t<AS_BAYES_20>" + AS_BAYES_20 + "</AS_BAYES_20>\r\n");
			sbContent.append("      \t<AS_BAYES_40>" + AS_BAYES_40 + "</AS_BAYES_40>\r\n");
			sbContent.append("      \t<AS_BAYES_50>" + AS_BAYES_50 + "</AS_BAYES_50>\r\n");
			sbContent.append("      \t<AS_BAYES_60>" + AS_BAYES_60 + "</AS_BAYES_60>\r\n");
			sbContent.append("      \t<AS_BAYES_80>" + AS_BAYES_80 + "</AS_BAYES_80>\r\n");
			sbContent.append("      \t<AS_BAYES_95>" + AS_BAYES_95 + "</AS_BAYES_95>\r\n");
			sbContent.append("      \t<AS_BAYES_99>" + AS_BAYES_99 + "</AS_BAYES_99>\r\n");
			sbContent.append("      \t<AS_BAYES_00>" + AS_BAYES_00 + "</AS_BAYES_00>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_ENABLE>" + Util.getStr4Bool(AS_COMMTOUCH_ENABLE) + "</AS_COMMTOUCH_ENABLE>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_SERVER>" + Util.htmlspecialchars(AS_COMMTOUCH_SERVER, false, false) + "</AS_COMMTOUCH_SERVER>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_HOST_IP>" + Util.htmlspecialchars(AS_COMMTOUCH_HOST_IP, false, false) + "</AS_COMMTOUCH_HOST_IP>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_PORT>" + AS_COMMTOUCH_PORT + "</AS_COMMTOUCH_PORT>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_TIMEOUT>" + AS_COMMTOUCH_TIMEOUT + "</AS_COMMTOUCH_TIMEOUT>\r\n");
			// Each spam flag string is escaped and paired with the score that follows it.
			sbContent.append("      \t<AS_COMMTOUCH_SPAM_FLAG_1>" + Util.htmlspecialchars(AS_COMMTOUCH_SPAM_FLAG_1, false, false) + "</AS_COMMTOUCH_SPAM_FLAG_1>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_SPAM_SCORE_1>" + AS_COMMTOUCH_SPAM_SCORE_1 + "</AS_COMMTOUCH_SPAM_SCORE_1>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_SPAM_FLAG_2>" + Util.htmlspecialchars(AS_COMMTOUCH_SPAM_FLAG_2, false, false) + "</AS_COMMTOUCH_SPAM_FLAG_2>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_SPAM_SCORE_2>" + AS_COMMTOUCH_SPAM_SCORE_2 + "</AS_COMMTOUCH_SPAM_SCORE_2>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_SPAM_FLAG_3>" + Util.htmlspecialchars(AS_COMMTOUCH_SPAM_FLAG_3, false, false) + "</AS_COMMTOUCH_SPAM_FLAG_3>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_SPAM_SCORE_3>" + AS_COMMTOUCH_SPAM_SCORE_3 + "</AS_COMMTOUCH_SPAM_SCORE_3>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_SPAM_FLAG_4>" + Util.htmlspecialchars(AS_COMMTOUCH_SPAM_FLAG_4, false, false) + "</AS_COMMTOUCH_SPAM_FLAG_4>\r\n");
			sbContent.append("      \t<AS_COMMTOUCH_SPAM_SCORE_4>" + AS_COMMTOUCH_SPAM_SCORE_4 + "</AS_COMMTOUCH_SPAM_SCORE_4>\r\n");
			sbContent.append("      \t<AS_SOURCE_ANALYSIS_ENABLE>" + Util.getStr4Bool(AS_SOURCE_ANALYSIS_ENABLE) + "</AS_SOURCE_ANALYSIS_ENABLE>\r\n");
			sbContent.append("      \t<AS_SOURCE_ANALYSIS_SCORE>" + AS_SOURCE_ANALYSIS_SCORE + "</AS_SOURCE_ANALYSIS_SCORE>\r\n");
			// Appended raw rather than escaped.
			sbContent.append("      \t<AS_SOURCE_ANALYSIS_RDOMAINMATCHCLASS>" + AS_SOURCE_ANALYSIS_RDOMAINMATCHCLASS + "</AS_SOURCE_ANALYSIS_RDOMAINMATCHCLASS>\r\n");
			sbContent.append("      \t<AS_SOURCE_ANALYSIS_AGREEPTR>" + Util.getStr4Bool(AS_SOURCE_ANALYSIS_AGREEPTR) + "</AS_SOURCE_ANALYSIS_AGREEPTR>\r\n");
			sbContent.append("      \t<AS_SOURCE_ANALYSIS_MXNOTEXIST>" + AS_SOURCE_ANALYSIS_MXNOTEXIST + "</AS_SOURCE_ANALYSIS_MXNOTEXIST>\r\n");
			sbContent.append("      \t<AS_SOURCE_ANALYSIS_MAILFROMFORMATERROR>" + AS_SOURCE_ANALYSIS_MAILFROMFORMATERROR + "</AS_SOURCE_ANALYSIS_MAILFROMFORMATERROR>\r\n");
			sbContent.append("      \t<AS_SOURCE_ANALYSIS_FDRDMATCH>" + AS_SOURCE_ANALYSIS_FDRDMATCH + "</AS_SOURCE_ANALYSIS_FDRDMATCH>\r\n");
			sbContent.append("      \t<AS_SOURCE_ANALYSIS_DOUBTRDOMAIN_ADDSCORE>" + AS_SOURCE_ANALYSIS_DOUBTRDOMAIN_ADDSCORE + "</AS_SOURCE_ANALYSIS_DOUBTRDOMAIN_ADDSCORE>\r\n");
			sbContent.append("      \t<AS_MISC_RCPTNOTMATCH>" + AS_MISC_RCPTNOTMATCH + "</AS_MISC_RCPTNOTMATCH>\r\n");
			sbContent.append("      \t<AS_MISC_SENDSELF>" + AS_MISC_SENDSELF + "</AS_MISC_SENDSELF>\r\n");
			sbContent.append("      </AS>\r\n");
			sbContent.append("   </ANTISPAM>\r\n");

			// ---------------antivirus-------------------
			sbContent.append("   <ANTIVIRUS>\r\n");
			sbContent.append("      <AV_ENABLE>" + Util.getStr4Bool(AV_ENABLE) + "</AV_ENABLE>\r\n");
			sbContent.append("      <AV_ENABLE_IN_SAME_DOMAIN>" + Util.getStr4Bool(AV_ENABLE_IN_SAME_DOMAIN) + "</AV_ENABLE_IN_SAME_DOMAIN>\r\n");
			sbContent.append("      <AV_ENABLE_SENDMAIL>" + Util.getStr4Bool(AV_ENABLE_SENDMAIL) + "</AV_ENABLE_SENDMAIL>\r\n");
			sbContent.append("      <AV_ENABLE_CLAMAV_LOG>" + Util.getStr4Bool(AV_ENABLE_CLAMAV_LOG) + "</AV_ENABLE_CLAMAV_LOG>\r\n");
			sbContent.append("      <AV_WLC_ENABLE>" + Util.getStr4Bool(AV_WLC_ENABLE) + "</AV_WLC_ENABLE>\r\n");
			// The ClamAV server is written raw, unlike the other server fields, so it must not
			// contain markup characters.
			sbContent.append("      <AV_CLAMAV_SERVER>" + AV_CLAMAV_SERVER + "</AV_CLAMAV_SERVER>\r\n");
			sbContent.append("      <AV_CLAMAV_PORT>" + AV_CLAMAV_PORT + "</AV_CLAMAV_PORT>\r\n");
			sbContent.append("      <AV_CLAMAV_TIMEOUT>" + AV_CLAMAV_TIMEOUT + "</AV_CLAMAV_TIMEOUT>\r\n");
			sbContent.append("      <AV_CLAMAV_MAXTHREAD>" + AV_CLAMAV_MAXTHREAD + "</AV_CLAMAV_MAXTHREAD>\r\n");
			sbContent.append("      <AV_VIRUSBOX>" + Util.htmlspecialchars(AV_VIRUSBOX, false, false) + "</AV_VIRUSBOX>\r\n");
			sbContent.append("      <AV_FRESHDB_CHECKS>" + AV_FRESHDB_CHECKS + "</AV_FRESHDB_CHECKS>\r\n");
			sbContent.append("      <AV_FRESHDB_MAXATTEMPTS>" + AV_FRESHDB_MAXATTEMPTS + "</AV_FRESHDB_MAXATTEMPTS>\r\n");
			sbContent.append("      <AV_FRESHDB_DATABASEMIRROR>" + Util.htmlspecialchars(AV_FRESHDB_DATABASEMIRROR, false, false) + "</AV_FRESHDB_DATABASEMIRROR>\r\n");
			sbContent.append("      <AV_FRESHDB_DNSDATABASEINFO>" + Util.htmlspecialchars(AV_FRESHDB_DNSDATABASEINFO, false, false) + "</AV_FRESHDB_DNSDATABASEINFO>\r\n");
			sbContent.append("      <AV_MAX_SIZE>" + AV_MAX_SIZE + "</AV_MAX_SIZE>\r\n");
			sbContent.append("   </ANTIVIRUS>\r\n");

			// ---------------ctrl server-------------------
			sbContent.append("   <CTRL>\r\n");
			// CTRL holds both the control server settings and, further down, the client settings.
			sbContent.append("      <CTRL_LISTEN_SIZE>" + CTRL_LISTEN_SIZE + "</CTRL_LISTEN_SIZE>\r\n");
			sbContent.append("      <STD_CTRL_TIMEOUT>" + STD_CTRL_TIMEOUT + "</STD_CTRL_TIMEOUT>\r\n");
			sbContent.append("      <CTRL_PORT>" + CTRL_PORT + "</CTRL_PORT>\r\n");
			sbContent.append("      <MAX_CTRL_THREADS>" + MAX_CTRL_THREADS + "</MAX_CTRL_THREADS>\r\n");
			sbContent.append("      <CTRL_USERNAME>" + Util.htmlspecialchars(CTRL_USERNAME, false, false) + "</CTRL_USERNAME>\r\n");
			// The control password is encoded.
			sbContent.append("      <CTRL_PASSWORD>" + Password.encode(CTRL_PASSWORD) + "</CTRL_PASSWORD>\r\n");
			sbContent.append("      <CTRL_ALLOW_IP>" + Util.htmlspecialchars(CTRL_ALLOW_IP, false, false) + "</CTRL_ALLOW_IP>\r\n");

			// ---------------ctrl client(turbo im)-------------------
			sbContent.append("      <CTRL_SERVER_IP>" + Util.htmlspecialchars(CTRL_SERVER_IP, false, false) + "</CTRL_SERVER_IP>\r\n");
			sbContent.append("      <CTRLCLIENT_ENABLE_BRATAREN>" + Util.getStr4Bool(CTRLCLIENT_ENABLE_BRATAREN) + "</CTRLCLIENT_ENABLE_BRATAREN>\r\n");
			sbContent.append("      <CTRLCLIENT_THREAD_NUM_BRATAREN>" + CTRLCLIENT_THREAD_NUM_BRATAREN + "</CTRLCLIENT_THREAD_NUM_BRATAREN>\r\n");
			sbContent.append("      <CTRL_SERVER_IP_BRATAREN>" + Util.htmlspecialchars(CTRL_SERVER_IP_BRATAREN, false, false) + "</CTRL_SERVER_IP_BRATAREN>\r\n");
			sbContent.append("      <CTRL_SERVER_PORT_BRATAREN>" + CTRL_SERVER_PORT_BRATAREN + "</CTRL_SERVER_PORT_BRATAREN>\r\n");
			sbContent.append("      <CTRL_SERVER_USERNAME_BRATAREN>" + Util.htmlspecialchars(CTRL_SERVER_USERNAME_BRATAREN, false, false) + "</CTRL_SERVER_USERNAME_BRATAREN>\r\n");
			// This password is escaped only.
			sbContent.append("      <CTRL_SERVER_PASSWORD_BRATAREN>" + Util.htmlspecialchars(CTRL_SERVER_PASSWORD_BRATAREN, false, false) + "</CTRL_SERVER_PASSWORD_BRATAREN>\r\n");
			sbContent.append("   </CTRL>\r\n");

			// ---------------archive-------------------
			sbContent.append("   <ARCHIVE>\r\n");
			sbContent.append("      <ARCHIVE_ENABLE>" + Util.getStr4Bool(ARCHIVE_ENABLE) + "</ARCHIVE_ENABLE>\r\n");
			sbContent.append("      <ARCHIVE_RELAY_ENABLE>" + Util.getStr4Bool(ARCHIVE_RELAY_ENABLE) + "</ARCHIVE_RELAY_ENABLE>\r\n");
			sbContent.append("      <ARCHIVE_PATH>" + Util.htmlspecialchars(ARCHIVE_PATH, false, false) + "</ARCHIVE_PATH>\r\n");
			// Size and interval are written as plain numbers.
			sbContent.append("      <ARCHIVE_FILE_SIZE>" + ARCHIVE_FILE_SIZE + "</ARCHIVE_FILE_SIZE>\r\n");
			sbContent.append("      <ARCHIVE_INDEX_INTERVAL>" + ARCHIVE_INDEX_INTERVAL + "</ARCHIVE_INDEX_INTERVAL>\r\n");
			sbContent.append("   </ARCHIVE>\r\n");
			// ---------------abstract-------------------
			sbContent.append("   <ABSTRACT>\r\n");
			// Day and minute counts go in as numbers. The account lists below are escaped text.
			sbContent.append("      <ABSTRACT_DAYS>" + ABSTRACT_DAYS + "</ABSTRACT_DAYS>\r\n");
			sbContent.append("      <ABSTRACT_MINS>" + ABSTRACT_MINS + "</ABSTRACT_MINS>\r\n");
			sbContent.append("      <ABSTRACT_DELETELOG_DAYS>" + ABSTRACT_DELETELOG_DAYS + "</ABSTRACT_DELETELOG_DAYS>\r\n");
			sbContent.append("      <ABSTRACT_NEEDACCOUNTS>" + Util.htmlspecialchars(ABSTRACT_NEEDACCOUNTS, false, false) + "</ABSTRACT_NEEDACCOUNTS>\r\n");
			sbContent.append("      <ABSTRACT_NOTNEEDACCOUNTS>" + Util.htmlspecialchars(ABSTRACT_NOTNEEDACCOUNTS, false, false) + "</ABSTRACT_NOTNEEDACCOUNTS>\r\n");
			sbContent.append("      <ABSTRACT_ADMINACCOUNTS>" + Util.htmlspecialchars(ABSTRACT_ADMINACCOUNTS, false, false) + "</ABSTRACT_ADMINACCOUNTS>\r\n");
			sbContent.append("   </ABSTRACT>\r\n");

			// ---------------backup-------------------
			sbContent.append("   <BACKUP>\r\n");
			// The backup period is a number, and the three backup flags use getStr4Bool.
			sbContent.append("      <AUTO_BACKUP_PERIOD>" + AUTO_BACKUP_PERIOD + "</AUTO_BACKUP_PERIOD>\r\n");
			sbContent.append("      <AUTO_BACKUP_USERINFO>" + Util.getStr4Bool(AUTO_BACKUP_USERINFO) + "</AUTO_BACKUP_USERINFO>\r\n");
			sbContent.append("      <AUTO_BACKUP_ADDRESS>" + Util.getStr4Bool(AUTO_BACKUP_ADDRESS) + "</AUTO_BACKUP_ADDRESS>\r\n");
			sbContent.append("      <AUTO_BACKUP_SYSCONF>" + Util.getStr4Bool(AUTO_BACKUP_SYSCONF) + "</AUTO_BACKUP_SYSCONF>\r\n");
			sbContent.append("   </BACKUP>\r\n");
			// Closes the root. Every section above must have closed itself first, so that the
			// document is well formed when written.
			sbContent.append("</TURBOMAIL>\r\n");

			// The whole document is built in memory first and handed to Util.lockWrite in one
			// call, so nothing from this method reaches the file until every section has been
			// appended. The bytes are encoded with SysConts.New_FileCharSet, the same charset the
			// header declares; the two must stay identical or a reader will decode the file
			// wrongly.
			Util.lockWrite(m_ServerFile, sbContent.toString().getBytes(SysConts.New_FileCharSet));

		} catch (Exception e) {
			// The exception is only printed. save() has no return value, so callers cannot tell a
			// written file from a failed one.
			e.printStackTrace();
		}
		// This runs after the try block whether or not the write threw, so after a failed write
		// the shared instance and the file can differ. The assignment is made under m_Objsync, so
		// any thread that reads m_TMConfig under the same lock sees this instance.
		synchronized (m_Objsync) {
			m_TMConfig = this;
		}
	}

}
