package dorvetix.util;
import dorvetix.ldap.ad.LDAPOUList;

import ixletec.TConfig;

/**
 * Configuration fields for system, webmail, SMS, control, database and LDAP
 * settings.
 */
public class TMConfig implements TConfig {
	public String USER_AUTH_TYPE = "TXT";

	public String POSTMASTER = "postmaster@root";

	public String ERRORS_ADMIN = "errors_admin@root";

	/**
	 * Shares its default address with POSTMASTER. The two can be set apart independently.
	 */
	public String SUGGEST_ADMIN = "postmaster@root";

	/**
	 * 日志级别
	 */
	public String LOG_LEVEL = "ERROR";

	public int CLUSTERNODEID = 0;

	public static int LOG_LANGUAGE_ENGLISH = 0;

	public static int LOG_LANGUAGE_CHINESE = 1;

	/**
	 * The initializer copies the value LOG_LANGUAGE_ENGLISH holds when each instance is built.
	 * Reassigning that non-final static later does not change configs that already exist.
	 */
	public int LOG_LANGUAGE = LOG_LANGUAGE_ENGLISH;

	public String ERRORS_MESSAGE_ATTACH_TYPE = "NO_INCLUDE_ORGMSG";

	public int ALARM_MSGBOX_SIZE = 50;

	public int ALARM_MAILDIR_SIZE = 500;

	public int ALARM_LOGPATH_SIZE = 100;

	public String SYS_MAILDIR = "";

	public boolean SYS_MAILDIR_USEHASH = false;

	public static String SYS_MAILINDEX = "MailIndex2";

	public static int SYS_SEARCHSERVER_TYPE_INNER = 0;

	public static int SYS_SEARCHSERVER_TYPE_SERVER = 1;

	/**
	 * The literal 0 equals SYS_SEARCHSERVER_TYPE_INNER. It is not tied to that constant, so
	 * changing the constant leaves this default as 0.
	 */
	public int SYS_SEARCHSERVER_TYPE = 0;

	public static int SYS_AUTORUN_TYPE_INNER = 0;

	public static int SYS_AUTORUN_TYPE_ALONE = 1;

	/**
	 * The literal 0 equals SYS_AUTORUN_TYPE_INNER, but it is written independently. Keep the two
	 * in step if either changes.
	 */
	public int SYS_AUTORUN_TYPE = 0;

	public String SYS_BACKUP_PATH = "";

	public String SYS_USERACCOUNTINTERFACE_CLASS = "";

	public boolean SYS_USE_TXTUSERCACHE = false;

	/**
	 * 30 * 60 evaluates to 1800.
	 */
	public int SYS_CLEAR_TXTUSERCACHE_INTERVAL = 30 * 60;

	public boolean SYS_LOG_DIRECTLY = false;

	public boolean SYS_LOG_MSGDETAIL = false;

	public boolean SYS_ENABLE_CSC = true;

	public boolean SYS_USE_TBOX = false;

	public boolean SYS_LOG_USERACTION = false;

	public int SYS_LOG_MAXSIZE = 2000;

	public boolean SYS_ENABLE_MAIL_TRACE = false;

	public boolean SYS_ENABLE_THREADTRACE = false;

	public boolean SYS_LOG_THREADTRACE = false;

	public boolean SYS_ENABLE_MEMORYTRACE = false;

	/**
	 * The name must be a charset Java recognises. GBK is supported by the standard JDK.
	 */
	public String SYS_DEFAULT_ENCODING = "GBK";

	public String SYS_FILTER_ACTION_TYPE = "0";

	public int SYS_POSTMASTER_INBOX_DELETE_INTERVAL = 0;

	public int SYS_MAIL_AUTO_DELETE_INTERVAL = 0;

	public int SYS_MAIL_AUTO_DELETE_INTERVAL_SEND = 0;

	public int SYS_LOG_DELETE_INTERVAL = 0;

	public int SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL = 0;

	public int SYS_LOG_MSGDETAIL_DELETE_INTERVAL = 0;

	public String SYS_INPUT_MAIL_CONVERTOR = "";

	public String SYS_API_USERNAME = "";

	public String SYS_API_PASSWORD = "";

	public String SYS_TOKENAUTH_PASSWORD = "";

	public String SYS_OSENGIAN = "LITTLE_ENGIAN";

	public String SYS_APPROVE_ACCOUNT = "";

	public String SYS_APPROVE_RCPT_ACCOUNT = "";

	public String SYS_CUSTOMACTION_MESSAGEPROCESS = "";

	public String SYS_CUSTOMACTION_NEWMAIL = "";

	public String SYS_CUSTOMACTION_SYNCUSERACCOUNT = "";

	public int SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL = 0;

	public String SYS_CUSTOMACTION_SYNCPASSWORD = "";

	public String SYS_CUSTOMACTION_LOGINCLASS = "";

	public String SYS_WEB_AUTH_CLASS = "";

	public String SYS_WEB_TEMP_PATH = "";

	public String SYS_TEMP_PATH = "";

	public String SYS_LOG_PATH = "";

	public boolean SYS_APPROVE_NEWAPPROVENOTE = false;

	public int SYS_APPROVE_NOTE_PERIOD = 0;

	public boolean SYS_GATEWAY_MODE = false; // 是否使用网关模式

	public boolean SYS_ONLYUSEALIAS = false; // 是否只使用别名发送邮件

	public boolean SYS_GATEWAY_AUTH_BACKEND = false; // 网关后台发送是否认证邮件发送用户

	public String SYS_GATEWAY_DEFAULT_DOMAIN = ""; // 缺省域名，类似于@example.com

	public boolean SYS_CANNOT_WITHDRAW_IFREAD = false;

	public String MAILSTORE_SERVER = "127.0.0.1";

	/**
	 * Defaults to a local mail store on 127.0.0.1.
	 */
	public int MAILSTORE_PORT = 8890;

	public int JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = 1;

	public int JOB_AUTO_MAKEUSERINDEX_INTERVAL = 1;

	public String USERUTIL_DB_PATH = "";

	public int JOB_SENDSOMETIME = 10;

	public int WM_SMS_SEND_INTERVAL = 10;

	public boolean WM_SMS_ENABLE = false;

	public String WM_SMS_PORT = "com1:";

	/**
	 * Serial line speed in baud, used together with WM_SMS_PORT ("com1:").
	 */
	public int WM_SMS_BAUD_RATE = 9600;

	public String WM_SMS_SMSC = "";

	/**
	 * 140 matches the 140-octet payload of a single SMS message.
	 */
	public int WM_SMS_MAX_LEN = 140;

	public String WM_SMS_SEND_FREQ = "";

	public int WM_SMS_FAIL_RETRY_TIMES = 0;

	public int WM_SMS_SEND_FREQ_FreqTimes = 0;

	public int WM_SMS_SEND_FREQ_Intervals = 0;

	public String WM_SMS_SENDCLASS = "dorvetix.mobile.sms.SendSMS";

	public String WM_SMS_TURBOSMS_SERVER = "";

	public int WM_SMS_TURBOSMS_PORT = 9332;

	public String WM_SMS_TURBOSMS_USERNAME = "";

	public String WM_SMS_TURBOSMS_PASSWORD = "";

	public boolean WM_IE_RECORD_MAC = false;

	public boolean WM_REGUSER_DIRECT = true;

	public boolean WM_REG_ALLOW_SELECT_ORGLIST = false;

	/**
	 * Static, so the value is shared by every TMConfig instance. Setting it through one config
	 * changes it for all of them.
	 */
	public static String WM_ORG_ORDERBY = "asc";

	public int WM_MESSAGE_SEND_INTERVAL = 10;

	public boolean WM_MMS_ENABLE = false;

	public boolean WM_MSGVIEW_URL_ENABLE = false;

	public String WM_WEBMAIL_SERVER = "";

	public int WM_WEBMAIL_PORT = 8080;

	/**
	 * This field and the other static WM_ settings below are shared across all instances, unlike
	 * the per-instance fields around them.
	 */
	public static String WM_WEBMAIL_SERVER_DESC = "";

	public static String WM_SENCOND_WEBMAIL_SERVER = "";

	public static int WM_SENCOND_WEBMAIL_PORT = 8080;

	public static String WM_SENCOND_WEBMAIL_PREFIX = "";

	public static String WM_SENCOND_WEBMAIL_DESC = "";

	public static String WM_PORTAL_URL = "";

	public static String WM_PORTAL_USERNAME = "";

	public static String WM_PORTAL_PWD = "";

	public static boolean WM_PORTAL_DISABLE = true;

	public String WM_WEBMAIL_OFFICE_PREVIEW_SERVER = "127.0.0.1";

	public int WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT = 8100;

	public String WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH = "";

	public String WM_WEBMAIL_PREFIX = "";

	public String WM_MSGVIEW_URL_PREFIX = "";

	public String WM_MMS_GATEWAY = "10.0.0.172";

	public int WM_MMS_PORT = 9201;

	public String WM_MMS_URL = "http://mmsc.monternet.com";

	public String WM_MMS_SENDCLASS = "";

	public boolean WM_ENABLE_USERACCOUNT_AUTOCOMPLETE = true;

	public boolean WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN = false;

	public boolean WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME = false;

	public boolean WM_ENABLE_AUTOCOMPLETE = true;

	public boolean WM_AUTOCOMPLETE_SHOW_DEPAREMENT = false;

	public int WM_AUTOCOMPLETE_NUM = 20;

	public boolean WM_AUTO_NEWMAIL = false;

	public boolean WM_NEED_SIGNFOR = false;

	public boolean WM_CACHE_MAILINDEX = false;

	public boolean WM_ALLOW_DOMAIN_ADDADDRFROMSYS = false;

	public boolean WM_ALLOW_PERSONAL_ADDADDRFROMSYS = false;

	public boolean WM_ALLOW_PERSONAL_OUTPUT_ORGLIST = true;

	public boolean WM_ONLY_SHOW_SUB_ORGLIST = false;

	public boolean WM_CAN_SEND_GROUP = true;

	public boolean WM_CAN_ORG_SEND_GROUP = true;

	public boolean WM_ORG_SEND_SHOW_SUBDEPT = false;

	public boolean WM_ENABLE_BULLETIN = false;

	public boolean WM_BULLETIN_IN_FAST_ZONE = false;

	public boolean WM_ENABLE_INDEX_SHOW_BULLETIN = false;

	public boolean WM_MAILBOX_HIDE_SPAMBOX = false;

	public boolean WM_MAILBOX_HIDE_VIRUSBOX = false;

	public boolean WM_MAILBOX_HIDE_EXCEPTION = false;

	public boolean WM_ENABLE_SCHEDULER = true;

	public boolean WM_ENABLE_BOOKMARK = true;

	public boolean WM_ENABLE_ADDRESSBOOK = true;

	public boolean WM_ENABLE_SHOW_REGUSER = true;

	public boolean WM_ENABLE_SHOW_ADMIN = true;

	public boolean WM_ENABLE_ORG = true;

	public boolean WM_ONLY_SHOW_SHARE_ORG = false;

	public boolean WM_ENABLE_FORCE_SAFELOGIN = true;

	public boolean WM_AUTOSAVE_SENDADDRESS = true;

	public boolean WM_DISABLE_SYS_SUGGEST = false;

	public int WM_MAINPAGE_STYLE = 0;

	public int WM_LARGEFILE_INTERVAL = 30;

	/**
	 * These large-file statics default to -1 rather than 0. Code comparing against them must allow
	 * for a negative value.
	 */
	public static int WM_LARGEFILE_DOWNLOAD_NUM = -1;

	public static int WM_LARGEFILE_MAX_SIZE = -1;

	public static boolean WM_LARGEFILE_AUTO_SENDMAIL_AWOKE = false;

	public static int WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS = -1;

	public static String WM_ALLOWS_MAIL_UPLOAD_FILE = "";

	public static String WM_ALLOWS_NETDISK_UPLOAD_FILE = "";

	public static String WM_ALLOWS_LARGE_FILE_UPLOAD_FILE = "";

	public static String WM_ALLOWS_BULLETIN_UPLOAD_FILE = "";

	public static String WM_COMMON_CONTACT = "";

	public static String WM_ENTERPRISE_ORG = "";

	public static String WM_PERSONAL_ADDRESS = "";

	public static String WM_USER_GROUP = "";

	public static boolean WM_HIDE_ADD_ADDRESS_FROM_ORG = false;

	public static String WM_PUBLIC_ADDRESS = "";

	public static boolean WM_DISABLED_PRINT_SCREEN = false;

	public static boolean WM_DISABLED_MD5 = false;

	public static String WM_DEFAULT_ENCODETYPE = "";

	public static boolean WM_DISABLED_USER_LOG = false;

	public static boolean WM_PUBLIC_ADDRESS_IN_FAST_ZONE = false;

	public static boolean WM_ENTERPRISE_CONTACT_IN_FAST_ZONE = false;

	public static boolean WM_DISABLED_DOWNLOAD_MAIL = false;

	public static boolean WM_DISABLED_DEFAULT_SAVEDRAFT = false;

	public static boolean WM_HIDE_UNREAD_MAILBOX = false;

	public static boolean WM_HIDE_SINGLE_NODE = false;

	public static boolean WM_ADDRESS_HIDE_USERGROUP = false;

	/**
	 * Defaults to null rather than the empty string used by neighbouring fields, so readers must
	 * handle null.
	 */
	public static String WM_ADDRESS_SEARCRANGE = null;

	/**
	 * Also defaults to null. Code using it cannot assume a non-null string.
	 */
	public static String WM_ADDRESS_SHOW_FIELD = null;

	public static String WM_BULLETIN = "";

	public static String WM_ADDRESS_LIST_SELECTOR_ORDER = "ABCDE";

	public int CTRL_LISTEN_SIZE = 64;

	public int STD_CTRL_TIMEOUT = 30;

	public int CTRL_PORT = 9870;

	public int MAX_CTRL_THREADS = 5;

	public String CTRL_USERNAME = "";

	public String CTRL_PASSWORD = "";

	public String CTRL_ALLOW_IP = "";

	public String CTRL_SERVER_IP = "";

	// 用于连接turboim
	public boolean CTRLCLIENT_ENABLE_BRATAREN = true;

	public int CTRLCLIENT_THREAD_NUM_BRATAREN = 5;

	public String CTRL_SERVER_IP_BRATAREN = "127.0.0.1";

	/**
	 * Connects to port 9871, one above CTRL_PORT (9870). Keep them distinct when both run on one
	 * host.
	 */
	public int CTRL_SERVER_PORT_BRATAREN = 9871;

	public String CTRL_SERVER_USERNAME_BRATAREN = "";

	public String CTRL_SERVER_PASSWORD_BRATAREN = "";

	/**
	 * The URL gives no port, so the MySQL driver uses its standard port 3306. The database name
	 * here is maildata.
	 */
	public String DB_URL = "jdbc:mysql://127.0.0.1/maildata";

	/**
	 * Must name a class on the classpath that matches the jdbc:mysql URL scheme in DB_URL.
	 */
	public String DB_DRIVER = "com.mysql.jdbc.Driver";

	public String DB_USER = "";

	public String DB_PASSWORD = "";

	public int DB_MAXCONN = 10;

	public int DB_IDLETIMEOUT = 30;

	public int DB_CHECKOUTTIMEOUT = 600;

	public int DB_MAXCHECKOUT = 10;

	public String LDAP_SERVER = "127.0.0.1";

	/**
	 * 389 is the standard LDAP port.
	 */
	public int LDAP_PORT = 389;

	/**
	 * 636 is the standard port for LDAP over SSL. LDAP_KEY_STORE and LDAP_KEY_STORE_PASSWORD go
	 * with it.
	 */
	public int LDAP_SSL_PORT = 636;

	public String LDAP_KEY_STORE = "";

	public String LDAP_KEY_STORE_PASSWORD = "";

	public String LDAP_BASE_DN = "";

	/**
	 * Each TMConfig builds its own LDAPOUList, so the OU list is never shared between two config
	 * instances.
	 */
	public LDAPOUList LDAP_OU_LIST = new LDAPOUList();

	public String LDAP_ADMIN_DN = "";

	public String LDAP_PASSWORD = "";

	public static String LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE = "NONE";

	public static String LDAP_AUTO_SYNC_DELETEACTION_TYPE_DELETE = "DELETE";

	public static String LDAP_AUTO_SYNC_DELETEACTION_TYPE_DISABLE = "DISABLE";

	/**
	 * Holds one of the LDAP_AUTO_SYNC_DELETEACTION_TYPE_* strings: NONE, DELETE or DISABLE. The
	 * default copies NONE when the instance is constructed.
	 */
	public String LDAP_AUTO_SYNC_DELETEACTION = LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE;

	public static String LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_NONE = "NONE";

	public static String LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_DELETE = "DELETE";

	/**
	 * The org variant offers only NONE and DELETE, with no DISABLE choice. Values outside those
	 * two constants match neither.
	 */
	public String LDAP_AUTO_SYNC_ORG_DELETEACTION = LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_NONE;

	public boolean LDAP_DISABLE_WRITE_LDAP = true;

	public static String TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE = "NONE";

	public static String TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_DELETE = "DELETE";

	public static String TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_DISABLE = "DISABLE";

	/**
	 * Takes the TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_* strings. They have the same text as the
	 * LDAP_AUTO_SYNC ones but are separate constants.
	 */
	public String TO_LDAP_AUTO_SYNC_DELETEACTION = TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE;

	public static String TO_LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_NONE = "NONE";

	public static String TO_LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_DELETE = "DELETE";

	public static String TO_LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_BACKUP_DELETE = "BACKUP_DELETE";

	/**
	 * Unlike the user setting, this org setting allows BACKUP_DELETE instead of DISABLE. Its
	 * default is NONE.
	 */
	public String TO_LDAP_AUTO_SYNC_ORG_DELETEACTION = TO_LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_NONE;

	public static String LDAP_USER_EXIST_ACTION_NOTICE = "NOTICE";

	public static String LDAP_USER_EXIST_ACTION_ENABLE = "ENABLE";

	public static String LDAP_USER_EXIST_ACTION_NOTICE_ENABLE = "NOTICE_ENABLE";

}
