/*
 * Holds the mail server's runtime configuration. Each instance carries a Properties map of path
 * keys plus lazily cached directory and file paths. A large set of public static fields carries
 * settings that setConfig copies in from a TMConfig. setDefaultPath fills the path keys from the
 * mail server root, or from three levels above a given directory when no root is stored, and then
 * loads native libraries through initLibrary. Most getters join getMailServerPath with fixed
 * subdirectory names, and several cache their first result or create directories on first use, so
 * later changes to conf are not seen by them. The maildir list is guarded by its own lock, and
 * temp file naming by the instance monitor.
 */
package dorvetix.web;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Properties;

import dorvetix.api.customaction.MessageProcess;
import dorvetix.api.customaction.NewMail;
import dorvetix.api.customaction.SyncUserAccount;
import dorvetix.api.customaction.SyncUserPassword;
import dorvetix.auth.LDAPSimpleAuth;
import dorvetix.auth.WebAuthInterface;
import dorvetix.auth.custom.ADAuth;
import dorvetix.init.convertor.ConvertorAdmin;
import dorvetix.maildir.MaildirEntry;
import dorvetix.maildir.MaildirUtil;
import dorvetix.util.DBAdmin;
import dorvetix.util.IPv4Mask;
import dorvetix.util.Password;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;

/**
 * Mixes per-instance path state with static settings shared by every instance; setConfig writes
 * only statics (and a few statics of other classes), so reloading a TMConfig affects all
 * ServerConf objects at once.
 */
public class ServerConf {
	/**
	 * Path settings keyed by names such as server.mailserverpath; the constructor replaces this
	 * with an empty map, so until setDefaultPath or another writer fills it, every derived path is
	 * built on an empty root.
	 */
	public Properties conf = null;
	public ConvertorAdmin m_ConvertorAdmin = new ConvertorAdmin();
	public String ContextPath = "";
	public String DomainsPath = "";
	/**
	 * null means not yet derived; getSpoolLocalPath fills it on first call, and because the field
	 * is public a caller that assigns it first overrides the derived value.
	 */
	public String SpoolLocalPath = null;
	public String SpoolMessagePath = null;
	public boolean b_UserUtile = false;
	public static boolean b_LogLastAccess = true;
	public static int i_CLUSTERNODEID = 0;
	public static boolean b_LocalMailStore = false;
	public static boolean SYSTEM_ENABLE_MMS = true;
	public static boolean SYSTEM_ENABLE_ORGANIZATION = true;
	public static boolean SYSTEM_ENABLE_Bayes = false;
	public static boolean SYSTEM_ENABLE_Commtouch = false;
	public static boolean SYSTEM_ENABLE_SpamAssassin = false;
	public static boolean SYSTEM_ENABLE_ORACLE_SSO = false;
	public static boolean SYSTEM_ENABLE_XMPP = true;
	public static boolean SYSTEM_ENABLE_ARCHIVE = true;
	public static int ARCHIVE_INDEX_INTERVAL = 30;
	public static boolean ARCHIVE_ENABLE = false;
	public static String ARCHIVE_PATH = null;
	public static int i_SYS_APPROVE_NOTE_PERIOD = 0;
	public static boolean b_WM_ENABLE_USERACCOUNT_AUTOCOMPLETE = true;
	public static boolean b_WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN = false;
	public static boolean b_WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME = false;
	public static boolean b_WM_ENABLE_AUTOCOMPLETE = true;
	public static boolean b_WM_AUTOCOMPLETE_SHOW_DEPAREMENT = true;
	/**
	 * setConfig replaces a non-positive value from TMConfig with 20, so after a load the count is
	 * at least 1.
	 */
	public static int i_WM_AUTOCOMPLETE_NUM = 20;
	public static boolean b_WM_AUTO_NEWMAIL = false;
	public static boolean b_WM_NEED_SIGNFOR = false;
	public static boolean b_User_DN = true;
	public static boolean b_Double_Postmaster_Password = false;
	public static boolean b_Greetingcard = false;
	public static boolean b_WM_CACHE_MAILINDEX = false;
	public static boolean b_WM_SAVESEND_SETNEW = false;
	public static boolean b_WM_SHOW_COMPOSERMOBILENO = true;
	public static boolean b_WM_ENABLE_STATIONERY = false;
	public static boolean b_WM_DISABLE_EDIT_NICKNAME = false;
	public static int i_WM_ENTERPRISE_CONTACT_PER_PAGE = 0;
	public static boolean b_WM_SHOW_DEPARTMENT_BEFORE_ADDRESS = false;
	public static boolean b_WM_EMAILLIST_ONLY_SHOW_NICKNAME = false;
	public static boolean b_WM_DISABLE_SEARCH_PUBLIC_ADDRESS = true;
	public static boolean b_WM_DEFAULT_SHOW_CC = false;
	public static boolean b_WM_DEFAULT_OPEN_CC = false;
	public static boolean b_WM_HIDE_CLEAN_BUTTON = false;
	public static boolean b_WM_HIDE_REJECTION_BUTTON = false;
	public static boolean b_WM_HIDE_REPORT_SPAM_BUTTON = false;
	public static boolean b_WM_HIDE_ADD_TO_BLACKLIST_BUTTON = false;
	public static boolean b_WM_HIDE_ADD_TO_WHITELIST_BUTTON = false;
	public static boolean b_WM_DISABLE_SYS_SUGGEST = false;
	public static int i_WM_COMPOSER_AUTOSAVE_INTERVAL = 30;
	public static int i_WM_UPDATE_SESSION_INTERVAL = 5;
	public static int i_WM_TMW_PREFIX_NO = 0;
	public static int i_WM_CLUSTER_PORT = 9332;
	public static String s_WM_CLUSTER_IPS = "";
	public static String s_WM_WEBMAIL_SERVER = "";
	public static int i_WM_WEBMAIL_PORT = 0;
	public static String s_WM_WEBMAIL_PREFIX = "";
	public static String s_WM_WEBMAIL_DESC = "";
	public static String s_WM_SENCOND_WEBMAIL_SERVER = "";
	public static int i_WM_SENCOND_WEBMAIL_PORT = 0;
	public static String s_WM_SENCOND_WEBMAIL_PREFIX = "";
	public static String s_WM_SENCOND_WEBMAIL_DESC = "";
	public static String s_WM_WEBMAIL_OFFICE_PREVIEW_SERVER = "127.0.0.1";
	public static int i_WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT = 8100;
	public static String s_WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH = "";
	public static boolean b_WM_WEBMAIL_OFFICE_PREVIEW_SERVER_ENABLE = false;
	public static String s_WM_WEBMAIL_OFFICE_PREVIEW_USERNAME = "";
	public static String s_WM_WEBMAIL_OFFICE_PREVIEW_PWD = "";
	public static int i_WM_WEBMAIL_OFFICE_PREVIEW_THREAD_NUM = 10;
	/** ActiveSync (Exchange) for phones on; server.xml has no key for it yet */
	public static boolean b_WM_RUN_EXCHANGE_ACTIVE_SYNC = true;
	/** false: scripts are filtered out of HTML mails shown to phones */
	public static boolean b_RUN_JS_ENABLE = false;
	/** days the audit log is kept, <=0: kept for ever */
	public static int i_SYS_LOG_AUDIT_DELETE_INTERVAL = -1;
	public static String s_LOGCLIENT_SERVER_IP = "";
	public static int i_LOGCLIENT_SERVER_PORT = 9677;
	public static int i_LOGCLIENT_THREAD_NUM = 60;
	public static String s_LOGCLIENT_USERNAME = "";
	public static String s_LOGCLIENT_PASSWORD = "";
	public static boolean b_WM_HIDE_UNREAD_MAILBOX = false;
	public static boolean b_LDAP_DISABLE_WRITE_LDAP = true;
	public static boolean b_LDAP_IS_NORMAL_LDAP = false;
	public static boolean b_alone_search_server = false;
	public static boolean b_is_search_server = false;
	public static int i_SEARCHCLIENT_THREAD_NUM = 60;
	public static String s_SEARCHCLIENT_SERVER_IP = "";
	public static int i_SEARCHCLIENT_SERVER_PORT = 9999;
	public static int i_SEARCHCLIENT_SERVER_TIMEOUT = 60;
	public static String s_SEARCHCLIENT_USERNAME = "";
	public static String s_SEARCHCLIENT_PASSWORD = "";
	public static boolean b_SESSIONCLIENT_ENABLE = false;
	public static int i_SESSIONCLIENT_THREAD_NUM = 60;
	public static String s_SESSIONCLIENT_SERVER_IP = "";
	public static int i_SESSIONCLIENT_SERVER_PORT = 9322;
	public static int i_SESSIONCLIENT_SERVER_TIMEOUT = 60;
	public static String s_SESSIONCLIENT_USERNAME = "";
	public static String s_SESSIONCLIENT_PASSWORD = "";
	public static int i_ARCHIVECLIENT_THREAD_NUM = 60;
	public static String s_ARCHIVECLIENT_SERVER_IP = "";
	public static int i_ARCHIVECLIENT_SERVER_PORT = 9999;
	public static int i_ARCHIVECLIENT_SERVER_TIMEOUT = 60;
	public static String s_ARCHIVECLIENT_USERNAME = "";
	public static String s_ARCHIVECLIENT_PASSWORD = "";
	public static int i_ABSTRACT_DAYS = 0;
	public static int i_ABSTRACT_MINS = 0;
	public static int i_ABSTRACT_DELETELOG_DAYS = 0;
	/**
	 * Codes returned by getOSEngian; setOSEngian selects BIG_ENGIAN only for the text BIG_ENGIAN
	 * in any letter case and LITTLE_ENGIAN for anything else.
	 */
	private static int BIG_ENGIAN = 0;
	private static int LITTLE_ENGIAN = 1;
	public static int OS_BITS = 32;
	public static int SIZESPACE_BITS = 64;
	/**
	 * Chooses autoruntemp over webtemp in getServerTempPath; it must be set before that getter
	 * first runs, because the result is cached on the instance.
	 */
	public static boolean b_isAutorun = false;
	public static boolean b_Customer_230 = false;
	public static boolean b_Enable_Iphone_pushmail = true;
	public static boolean b_TurboGate = false;
	public static String version = "5.2.0";
	public static String buildtime = "201404192041t";

	static {
		if (b_TurboGate) {
			b_Enable_Iphone_pushmail = false;
			buildtime = new StringBuilder(String.valueOf(buildtime)).append("(TurboGate)").toString();
		}
	}

	public static String m_SessionMidID = "7";
	public static boolean b_autorun_standalone = false;
	public static String SUGGESTION_TO = "support@mailvendor.example";
	public static String SUGGESTION_REALTO = "support@mailvendor.example";
	public static String SPAMREPORT_ADDRESS = "spamreport@reports.mailvendor.example";
	public static String VIRUSREPORT_ADDRESS = "virusreport@reports.mailvendor.example";
	public static String m_ServerHost = "";
	public static String s_SUGGEST_ADMIN = "postmaster@root";
	public static String s_SYS_MAILINDEX = "MailIndex2";
	public static String s_SEC_BM = "sec_bm@root";
	public static String s_SEC_SJ = "sec_sj@root";
	public static boolean b_CAS_Login = false;
	public static String s_CAS_Logout_url = "";
	public static boolean b_SYS_ONLYUSEALIAS = false;
	public static String s_SYS_GATEWAY_DEFAULT_DOMAIN = "";
	public static String s_Default_Encoding = "GBK";
	/**
	 * Megabytes; getMaxAttachSize turns it into bytes and returns -1 when it is zero or less.
	 */
	public static int i_WM_MAX_ATTACHMENT_SIZE = 5;
	public static int i_WM_NOTIFICATION_REPLY_MODE = TMConfig.WM_NOTIFICATION_REPLY_MODE_POPUP;
	public static int i_WM_ATTACHMENT_ADDTYPE = TMConfig.WM_ATTACHMENT_ADDTYPE_NORMAL;
	/**
	 * Seconds; getSessionTimeout multiplies by 1000, and uses 300000 ms when this is zero or less.
	 */
	public static int i_WM_MAX_INACTIVE_INTERVAL = 310;
	public static int i_WM_MAX_FAILURE_NUM = 3;
	public static int i_WM_FAILURE_LOCKTIME = 30;
	public static boolean b_WM_SELF_DELETE = false;
	public static int i_SYS_LOG_MSGDETAIL_DELETE_INTERVAL = 0;
	public static boolean b_WM_SHOW_BCC = true;
	public static boolean b_WM_ENABLE_FROM_FRIENDLY = false;
	public static boolean b_WM_ENABLE_TO_FRIENDLY = false;
	public static boolean b_WM_ENABLE_VIDEOMAIL = false;
	public static int i_WM_VIDEOMAIL_TIME_LENGTH = 120;
	public static String s_WM_OUTSIDE_ADDRESS_URL = "";
	public static String s_WM_VIDEOMAIL_TEMPPATH = "D:\\turbomail\\web\\webapps\\ROOT\\streams";
	public static String s_WM_VIDEOMAIL_SERVER = "127.0.0.1";
	public static int s_WM_VIDEOMAIL_SERVER_PORT = 1935;
	public static String s_WM_VIDEOMAIL_PROCESS_URL = "";
	public static boolean b_WM_ENABLE_AUDIOMAIL = false;
	public static boolean b_WM_WAP_ALLOW_DOWNLOAD = false;
	public static boolean b_WM_IE_RECORD_MAC = false;
	public static boolean b_WM_REGUSER_DIRECT = true;
	public static boolean b_WM_REG_ALLOW_SELECT_ORGLIST = false;
	public static String s_WM_WINDOW_SHOWTYPE = "0";
	public static String s_WM_ANONYMOUS_SENDER = "";
	public static String s_WM_LOGIN_DOMAIN = "";
	public static String s_WM_USER_ALLOWIP = "";
	public static String s_WM_USER_NOTALLOWIP = "";
	public static String s_WM_ADMIN_ALLOWIP = "";
	/**
	 * The three masks are rebuilt by setConfig from the matching s_WM_*IP strings, after those
	 * strings are assigned; before any setConfig call they stay as freshly constructed IPv4Mask
	 * objects.
	 */
	public static IPv4Mask ipmask_USER_ALLOWIP = new IPv4Mask();
	public static IPv4Mask ipmask_ADMIN_ALLOWIP = new IPv4Mask();
	public static IPv4Mask ipmask_USER_NOTALLOWIP = new IPv4Mask();
	public static int i_WM_MESSAGE_SEND_INTERVAL = -1;
	public static String WM_PORTAL_URL = "";
	public static String WM_PORTAL_USERNAME = "";
	public static String WM_PORTAL_PWD = "";
	public static boolean b_WM_PORTAL_DISABLE = true;
	public static boolean b_WM_HIDE_SINGLE_NODE = false;
	public static boolean b_WM_SMS_ENABLE = false;
	public static boolean b_WM_ALLOW_DOMAIN_ADDADDRFROMSYS = false;
	public static boolean b_WM_ALLOW_PERSONAL_ADDADDRFROMSYS = false;
	public static boolean b_WM_ALLOW_PERSONAL_OUTPUT_ORGLIST = true;
	public static boolean b_WM_ONLY_SHOW_SUB_ORGLIST = false;
	public static boolean b_WM_CAN_SEND_GROUP = true;
	public static boolean b_WM_CAN_ORG_SEND_GROUP = true;
	public static boolean b_WM_ORG_SEND_SHOW_SUBDEPT = false;
	public static boolean b_WM_ENABLE_BULLETIN = true;
	public static boolean b_WM_BULLETIN_IN_FAST_ZONE = false;
	public static boolean b_WM_ENABLE_INDEX_SHOW_BULLETIN = false;
	public static boolean b_WM_MAILBOX_HIDE_SPAMBOX = false;
	public static boolean b_WM_MAILBOX_HIDE_VIRUSBOX = false;
	public static boolean b_WM_MAILBOX_HIDE_EXCEPTION = false;
	public static boolean b_WM_ENABLE_SCHEDULER = true;
	public static boolean b_WM_ENABLE_BOOKMARK = true;
	public static boolean b_WM_ENABLE_ADDRESSBOOK = true;
	public static boolean b_WM_ENABLE_SHOW_REGUSER = true;
	public static boolean b_WM_ENABLE_SHOW_ADMIN = true;
	public static boolean b_WM_ENABLE_ORG = true;
	public static boolean b_WM_ONLY_SHOW_SHARE_ORG = false;
	public static boolean b_WM_AUTOSAVE_SENDADDRESS = true;
	public static int i_WM_MAINPAGE_STYLE = 0;
	public static boolean b_AS_AUTOUPDATE_ENABLE = false;
	public static int i_AS_AUTOUPDATE_INTERVAL = 12;
	public static String s_AS_AUTOUPDATE_URL = "http://autoupdate.mailvendor.example:8968/httpserver";
	public static boolean b_server_db_ENABLE = false;
	public static String s_WM_SMS_PORT = "COM1";
	public static int i_WM_SMS_BAUD_RATE = 9600;
	public static String str_WM_SMS_SMSC = "";
	public static String s_WM_SMS_TURBOSMS_SERVER = "";
	public static String s_WM_SMS_TURBOSMS_USERNAME = "";
	public static String s_WM_SMS_TURBOSMS_PASSWORD = "";
	public static int i_WM_SMS_TURBOSMS_PORT = 9332;
	public static String s_WM_SMS_SEND_FREQ = "";
	public static int i_WM_SMS_SEND_FREQ_FreqTimes = 0;
	public static int i_WM_SMS_SEND_FREQ_Intervals = 0;
	/**
	 * setConfig keeps 140 whenever TMConfig supplies zero or less.
	 */
	public static int i_SMS_MAX_LEN = 140;
	public static int i_WM_SMS_FAIL_RETRY_TIMES = 0;
	public static int i_WM_LISTBULLETIN_NUM = 2;
	public static int I_WM_LARGEFILE_INTERVAL = 30;
	public static int I_WM_LARGEFILE_DOWNLOAD_NUM = -1;
	public static int I_WM_LARGEFILE_MAX_SIZE = -1;
	public static boolean b_WM_LARGEFILE_AUTO_SENDMAIL_AWOKE = false;
	public static int I_WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS = -1;
	public MessageProcess m_MessageProcess = null;
	public static NewMail m_NewMail = null;
	public static SyncUserAccount m_SyncUserAccount = null;
	public static SyncUserPassword m_SyncUserPassword = null;
	public static dorvetix.api.customaction.Login m_CustomLogin = null;
	public static int m_SyncUserAccount_interval = 0;
	public static int m_SyncUserSpace_interval = 5;
	/**
	 * Set by setConfig: an ADAuth for the AD type, otherwise an instance of SYS_WEB_AUTH_CLASS
	 * when that name is non-empty and loads, otherwise null.
	 */
	public static WebAuthInterface m_WebAuth = null;
	public static boolean b_WM_MMS_ENABLE = false;
	public static boolean b_WM_MSGVIEW_URL_ENABLE = false;
	public static String s_WM_MSGVIEW_URL_PREFIX = "";
	public static String s_WM_MMS_GATEWAY = "10.0.0.172";
	public static int i_WM_MMS_PORT = 9201;
	public static String s_WM_MMS_URL = "http://mmsc.monternet.com";
	public static int i_FM_MAX_UPLOAD_FILESIZE = 5;
	public static boolean b_FM_ENABLE = false;
	public static boolean b_FM_ENABLE_PUBLIC_NETDISK = false;
	public static int i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = 1;
	public static int i_ALARM_MAILDIR_SIZE = 500;
	public static int i_ALARM_LOGPATH_SIZE = 100;
	public static int i_JOB_SENDSOMETIME = 10;
	public static boolean b_SYS_LOG_USERACTION = false;
	public static boolean b_SYS_LOG_AUDIT = false;
	public static int i_LOG_LANGUAGE = TMConfig.LOG_LANGUAGE_ENGLISH;
	/**
	 * Bytes. setConfig takes the setting in megabytes and caps it at 2000, which is this default
	 * (2000 * 1048576); a non-positive setting leaves whatever value was held before.
	 */
	public static long l_SYS_LOG_MAXSIZE = 2097152000L;
	public static boolean b_SYS_ENABLE_MAIL_TRACE = false;
	public static int i_CTRL_PORT = 9870;
	public static String s_CTRL_USERNAME = "";
	public static String s_CTRL_PASSWORD = "";
	public static String s_CTRL_SERVER_IP = "";
	public static String s_CTRL_SERVER_IP_BRATAREN = "127.0.0.1";
	public static int i_CTRL_SERVER_PORT_BRATAREN = 9871;
	public static String s_CTRL_SERVER_USERNAME_BRATAREN = "";
	public static String s_CTRL_SERVER_PASSWORD_BRATAREN = "";
	public static int i_SYS_POSTMASTER_INBOX_DELETE_INTERVAL = 0;
	public static int i_SYS_MAIL_AUTO_DELETE_INTERVAL = 0;
	public static int i_SYS_MAIL_AUTO_DELETE_INTERVAL_SEND = 0;
	public static int i_SYS_LOG_DELETE_INTERVAL = 0;
	public static int i_SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL = 0;
	public static String AV_VIRUSBOX = "postmaster@root";
	public static String AS_SPAMBOX = "postmaster@root";
	public static String NOBODY = "nobody@root";
	/**
	 * getInfo passes this value to Password.decode on each call and returns the result; the field
	 * itself is kept exactly as stored.
	 */
	public static String Server_DB_Info = "aHR0cDovL3d3dy50dXJib21haWwub3JnL2RiLmh0bWw=3D";
	public static int SYS_PASSWORD_TYPE_INNER = 0;
	public static int SYS_PASSWORD_TYPE_MD5 = 1;
	/**
	 * Starts as SYS_PASSWORD_TYPE_INNER (0); SYS_PASSWORD_TYPE_MD5 is the other defined value (1).
	 */
	public static int CURRENT_SYS_PASSWORD_TYPE = SYS_PASSWORD_TYPE_INNER;
	public static int UsersPerPage = 100;
	/**
	 * 1 when the file separator is a backslash, 2 otherwise; initLibrary sets it on every run, so
	 * the declared 1 only holds until setDefaultPath has run.
	 */
	public static int OSType = 1;
	/**
	 * Numeric authentication mode chosen by setConfig from the text of USER_AUTH_TYPE; 1 until
	 * setConfig runs.
	 */
	public static int i_AUTHTYPE = 1;
	public static int i_DBType = DBAdmin.DBTYPE_MYSQL;
	public static String s_SYS_API_USERNAME = "";
	public static String s_SYS_API_PASSWORD = "";
	public static String s_SYS_TOKENAUTH_PASSWORD = "";
	public static String s_SYS_WEB_TEMP_PATH = "";
	public static String s_SYS_TEMP_PATH = "";
	public static String s_SYS_LOG_PATH = "";
	public static boolean TCPSERVER_ENABLE = false;
	public static int TCPSERVER_PORT = 8988;
	public static String TCPSERVER_IP = "";
	public static int TCPSERVER_TIMEOUT = 60;
	public static String TCPSERVER_ALLOW_IP = "";
	public static int TCPSERVER_MAX_THREADS = 24;
	public static String LDAP_SERVER = "";
	public static int LDAP_PORT = 389;
	public static int LDAP_SSL_PORT = 636;
	public static String LDAP_KEY_STORE = "";
	public static String LDAP_KEY_STORE_PASSWORD = "123456";
	public static String LDAP_BASE_DN = "";
	/**
	 * setConfig replaces this with the ouList of the given TMConfig by plain assignment, so both
	 * then refer to the same list object.
	 */
	public static ArrayList LDAP_OU_LIST = new ArrayList();
	public static String LDAP_ADMIN_DN = "";
	public static String LDAP_PASSWORD = "";
	public static String LDAP_DN_FORMAT = "";
	public static String LDAP_USERNAME_FIELD = "";
	public static String LDAP_PASSWORD_ATTRIBUTE = "";
	public static String LDAP_PASSWORD_ENCODE = "";
	public static String s_LDAP_AUTO_SYNC_DELETEACTION = TMConfig.LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE;
	public static String s_LDAP_AUTO_SYNC_ORG_DELETEACTION = TMConfig.LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_NONE;
	public static String s_TO_LDAP_AUTO_SYNC_DELETEACTION = TMConfig.TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE;
	public static String s_TO_LDAP_AUTO_SYNC_ORG_DELETEACTION = TMConfig.TO_LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_NONE;
	public static String s_LDAP_USER_EXIST_ACTION = TMConfig.LDAP_USER_EXIST_ACTION_NOTICE;
	public static int i_LDAP_AUTO_SYNC_INTERVAL = -1;
	public static String s_AD_AUTO_SYNC_DELETEACTION = TMConfig.LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE;
	public static int i_AD_AUTO_SYNC_INTERVAL = -1;
	public static String s_LDAP_AUTO_SYNC_DEFAULT_PASSWORD = "123456";
	public static boolean b_SEC_NEED_LOGIN_CHECKCODE = false;
	public static boolean b_CLOGIN_FIRST_CHANGE_PASSWORD = false;
	public static boolean b_WM_NEED_COMPLEX_PASSWORD = false;
	public static boolean b_WM_NEED_LOGIN_CHECKCODE = false;
	public static boolean b_WM_ENABLE_FORCE_SAFELOGIN = false;
	public static boolean b_SEC_CLOGIN_FIRST_CHANGE_PASSWORD = false;
	public static boolean b_SEC_NEED_COMPLEX_PASSWORD = false;
	public static int i_SEC_PASSWORD_MIN_LENGTH = -1;
	public static int i_SEC_PASSWORD_CHANGE_PERIOD = -1;
	public static int i_SEC_RANDCODE_FAILTIMES = 0;
	public static String s_SEC_SYS_CLASS = "";
	public static boolean b_SEC_PASSWORD_CHANGE_PERIOD_LOCK = false;
	public static boolean b_SEC_ENABLE_FORCE_SAFELOGIN = false;
	public static boolean b_SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD = false;
	public static int i_SEC_AHEAD_AWOKE_CHANGEPWD_DAYS = 2;
	public static int i_SEC_GET_USER_PWD_INTERVAL = 24;
	public static long l_ARCHIVE_FILE_SIZE = 2147483648L;
	public static boolean b_SYS_GATEWAY_MODE = false;
	public static int i_AUTO_BACKUP_PERIOD = 1;
	public static boolean b_AUTO_BACKUP_USERINFO = false;
	public static boolean b_AUTO_BACKUP_ADDRESS = false;
	public static boolean b_AUTO_BACKUP_SYSCONF = false;
	public static String WM_BULLETIN = "";
	public static String WM_ADDRESS_LIST_SELECTOR_ORDER = "";
	public static String WM_ALLOWS_MAIL_UPLOAD_FILE = "";
	public static String WM_ALLOWS_NETDISK_UPLOAD_FILE = "";
	public static String WM_ALLOWS_LARGE_FILE_UPLOAD_FILE = "";
	public static String WM_ALLOWS_BULLETIN_UPLOAD_FILE = "";
	public static String WM_ORG_ORDERBY = "asc";
	public static String WM_COMMON_CONTACT = "";
	public static String WM_ENTERPRISE_ORG = "";
	public static String WM_PERSONAL_ADDRESS = "";
	public static String WM_USER_GROUP = "";
	public static boolean b_WM_HIDE_ADD_ADDRESS_FROM_ORG = false;
	public static String WM_PUBLIC_ADDRESS = "";
	public static boolean b_WM_DISABLED_PRINT_SCREEN = false;
	public static boolean b_WM_DISABLED_MD5 = false;
	public static boolean b_WM_DISABLED_USER_LOG = false;
	public static boolean b_WM_PUBLIC_ADDRESS_IN_FAST_ZONE = false;
	public static boolean b_WM_ENTERPRISE_CONTACT_IN_FAST_ZONE = false;
	public static boolean b_WM_ADDRESS_HIDE_USERGROUP = false;
	public static String WM_ADDRESS_SEARCRANGE = "";
	public static String WM_ADDRESS_SHOW_FIELD = "";
	public static String s_WM_DEFAULT_ENCODETYPE = "";
	public static boolean b_WM_DISABLED_DOWNLOAD_MAIL = false;
	public static boolean b_WM_DISABLED_DEFAULT_SAVEDRAFT = false;

	/**
	 * Starts with an empty map; the path keys arrive through setDefaultPath or through callers
	 * that write conf directly.
	 */
	public ServerConf() {
		this.conf = new Properties();
	}

	static {
		// Records the local host's address once at class load; if the lookup throws, the exception
		// is dropped and m_ServerHost keeps its declared value.
		try {
			m_ServerHost = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception localException) {
		}
	}

	/**
	 * Delegates to getServerTempPath, so it shares that method's cache and its choice between
	 * autoruntemp and webtemp.
	 */
	public String getTempPath() {
		return getServerTempPath();
	}

	/**
	 * Static, so it resolves the root through MailMain.s_config rather than any instance;
	 * s_SYS_LOG_PATH comes from setConfig. Both branches end with a separator: root /m gives
	 * /m/logs/, and a setting of /var/maillog gives /var/maillog/.
	 */
	public static String getLogPath() {
		String logpath = null;
		if ((s_SYS_LOG_PATH == null) || (s_SYS_LOG_PATH.equals(""))) {
			logpath = new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))
					.append(SysConts.FILE_SEPARATOR).append("logs").append(SysConts.FILE_SEPARATOR).toString();
		} else {
			logpath = new StringBuilder(String.valueOf(s_SYS_LOG_PATH)).append(SysConts.FILE_SEPARATOR).toString();
		}
		return logpath;
	}

	/**
	 * Fixed layout under the root of MailMain.s_config, ignoring s_SYS_LOG_PATH, and ending in a
	 * separator: root /m gives /m/logserver/logs/.
	 */
	public static String getLogserverLogPath() {
		String logpath = null;

		logpath = new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))
				.append(SysConts.FILE_SEPARATOR).append("logserver").append(SysConts.FILE_SEPARATOR).append("logs")
				.append(SysConts.FILE_SEPARATOR).toString();

		return logpath;
	}

	/**
	 * Same pattern as the other helpers, but the last directory is log, not logs: root /m gives
	 * /m/authcenter/log/.
	 */
	public static String getAuthcenterLogPath() {
		String logpath = null;

		logpath = new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))
				.append(SysConts.FILE_SEPARATOR).append("authcenter").append(SysConts.FILE_SEPARATOR).append("log")
				.append(SysConts.FILE_SEPARATOR).toString();

		return logpath;
	}

	/**
	 * Root /m gives /m/archiveserver/logs/, read through MailMain.s_config and independent of
	 * s_SYS_LOG_PATH.
	 */
	public static String getArchiveserverLogPath() {
		String logpath = null;

		logpath = new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))
				.append(SysConts.FILE_SEPARATOR).append("archiveserver").append(SysConts.FILE_SEPARATOR)
				.append("logs").append(SysConts.FILE_SEPARATOR).toString();

		return logpath;
	}

	/**
	 * Root /m gives /m/searchserver/logs/, with the same shared-root rule as the other static log
	 * helpers.
	 */
	public static String getSearchserverLogPath() {
		String logpath = null;

		logpath = new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))
				.append(SysConts.FILE_SEPARATOR).append("searchserver").append(SysConts.FILE_SEPARATOR)
				.append("logs").append(SysConts.FILE_SEPARATOR).toString();

		return logpath;
	}

	/**
	 * Root /m gives /m/autorun/logs/; the trailing separator lets callers append a file name
	 * directly.
	 */
	public static String getAutorunLogPath() {
		String logpath = null;

		logpath = new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))
				.append(SysConts.FILE_SEPARATOR).append("autorun").append(SysConts.FILE_SEPARATOR).append("logs")
				.append(SysConts.FILE_SEPARATOR).toString();

		return logpath;
	}

	/**
	 * Nothing is cached, so each call decodes the stored value again.
	 */
	public static String getInfo() {
		String str = Password.decode(Server_DB_Info);
		return str;
	}

	/**
	 * Converts seconds to milliseconds: the default 310 gives 310000; zero or negative falls back
	 * to 300000, five minutes.
	 */
	public long getSessionTimeout() {
		long temp_l = 0L;
		if (i_WM_MAX_INACTIVE_INTERVAL <= 0) {
			temp_l = 300000L;
		} else {
			temp_l = i_WM_MAX_INACTIVE_INTERVAL * 1000;
		}
		return temp_l;
	}

	/**
	 * setDefaultPath writes this as <root>/conf/domains.xml; "" is returned while the key is
	 * absent.
	 */
	public String getDomainsPath() {
		String str = (String) this.conf.get("server.domainspath");
		if (str == null) {
			return "";
		}
		return str;
	}

	/**
	 * null until setBackupPath stores a value or getBackupPath derives one.
	 */
	private String BackupPath = null;

	public void setBackupPath(String newBackupPath) {
		this.BackupPath = newBackupPath;
	}

	/**
	 * A value from setBackupPath takes precedence; otherwise <root>/backup is built once and
	 * cached, so a later change of the root is not seen. It does not read the server.backuppath
	 * key that setDefaultPath writes.
	 */
	public String getBackupPath() {
		if (this.BackupPath != null) {
			return this.BackupPath;
		}
		String MailServerPath = getMailServerPath();
		String str = new StringBuilder(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR)
				.append("backup").toString();
		this.BackupPath = str;
		return this.BackupPath;
	}

	/**
	 * setDefaultPath fills this with <log path>/cert/CertManager.log; "" is returned before that.
	 */
	public String getCertManagerLog() {
		String str = (String) this.conf.get("server.certmanagerlog");
		if (str == null) {
			return "";
		}
		return str;
	}

	/**
	 * Root of nearly every derived path in this class. When the key is absent this returns "", and
	 * derived paths then begin with the separator itself.
	 */
	public String getMailServerPath() {
		String str = (String) this.conf.get("server.mailserverpath");
		if (str == null) {
			return "";
		}
		return str;
	}

	/**
	 * Caches for the public netdisk path and for the netdisk root shared by all domains; both stay
	 * null until first use.
	 */
	private String PublicNetdiskPath = null;
	private String NetdiskPathRoot = null;

	/**
	 * Creates each level separately because File.mkdir makes only the last directory and fails
	 * when its parent is missing. With root /m it ensures /m/netdisk, /m/netdisk/root,
	 * /m/netdisk/root/file and /m/netdisk/root/file/root, and returns /m/netdisk/root/file. Later
	 * calls return the cache without touching the disk, so removed directories are not recreated.
	 */
	public String getPublicNetdiskPath() {
		if (this.PublicNetdiskPath != null) {
			return this.PublicNetdiskPath;
		}

		String MailServerPath = getMailServerPath();
		String str = new StringBuilder(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR)
				.append("netdisk").toString();
		File file = new File(str);
		if (!file.exists()) {
			file.mkdir();
		}
		str = new StringBuilder(String.valueOf(str)).append(SysConts.FILE_SEPARATOR).append("root")
				.toString();
		file = new File(str);
		if (!file.exists()) {
			file.mkdir();
		}
		str = new StringBuilder(String.valueOf(str)).append(SysConts.FILE_SEPARATOR).append("file")
				.toString();
		file = new File(str);
		if (!file.exists()) {
			file.mkdir();
		}
		// The cache is set before the innermost root directory is made, so the returned path is
		// the file level, not its root child.
		this.PublicNetdiskPath = str;

		str = new StringBuilder(String.valueOf(str)).append(SysConts.FILE_SEPARATOR).append("root")
				.toString();
		file = new File(str);
		if (!file.exists()) {
			file.mkdir();
		}

		return this.PublicNetdiskPath;
	}

	/**
	 * Only the netdisk root is cached; the domain directories are checked and created on every
	 * call, so a new domain works at once. For domain d.com under root /m it ensures
	 * /m/netdisk/d.com/file/root and returns /m/netdisk/d.com/file. A domain named root maps to
	 * the same directory as getPublicNetdiskPath.
	 */
	public String getDomainNetdiskPath(String domain) {
		String str = this.NetdiskPathRoot;
		File file = null;
		if (str == null) {
			String MailServerPath = getMailServerPath();
			str = new StringBuilder(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR)
					.append("netdisk").toString();
			file = new File(str);
			if (!file.exists()) {
				file.mkdir();
			}
			this.NetdiskPathRoot = str;
		}
		str = new StringBuilder(String.valueOf(str)).append(SysConts.FILE_SEPARATOR).append(domain)
				.toString();
		file = new File(str);
		if (!file.exists()) {
			file.mkdir();
		}
		str = new StringBuilder(String.valueOf(str)).append(SysConts.FILE_SEPARATOR).append("file")
				.toString();
		file = new File(str);
		if (!file.exists()) {
			file.mkdir();
		}
		String domainPath = str;

		str = new StringBuilder(String.valueOf(str)).append(SysConts.FILE_SEPARATOR).append("root")
				.toString();
		file = new File(str);
		if (!file.exists()) {
			file.mkdir();
		}

		return domainPath;
	}

	/**
	 * -1000 marks the value as not yet read, because 0 is a valid cached result for a missing key.
	 */
	private int iMakesearchindexthreadnum = -1000;

	/**
	 * Reads server.makesearchindexthreadnum once through Util.getInt4String and caches the number;
	 * a missing key caches 0. The cache is never cleared, so later edits to conf are not picked
	 * up.
	 */
	public int getMakeSearchIndexThreadNum() {
		if (this.iMakesearchindexthreadnum != -1000) {
			return this.iMakesearchindexthreadnum;
		}
		String str = (String) this.conf.get("server.makesearchindexthreadnum");
		if (str == null) {
			this.iMakesearchindexthreadnum = 0;
			return 0;
		}
		int iRet = Util.getInt4String(str);
		this.iMakesearchindexthreadnum = iRet;
		return iRet;
	}

	/**
	 * These conf file getters are not cached: each call rebuilds the path from the current root,
	 * so they follow changes to server.mailserverpath; e.g. root /m gives /m/conf/spamfilter.xml.
	 */
	public String getSpamFilterListFile() {
		return new StringBuilder(String.valueOf(getMailServerPath())).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("spamfilter.xml").toString();
	}

	public String getRblScoreListFile() {
		return new StringBuilder(String.valueOf(getMailServerPath())).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("rblscorelist.xml").toString();
	}

	public String getThemeListFile() {
		return new StringBuilder(String.valueOf(getMailServerPath())).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("themelist.xml").toString();
	}

	public String getContentRblScoreListFile() {
		return new StringBuilder(String.valueOf(getMailServerPath())).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("contentrblscorelist.xml")
				.toString();
	}

	public String getFdrdmatchListFile() {
		return new StringBuilder(String.valueOf(getMailServerPath())).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("fdrdmatchlist.xml").toString();
	}

	/**
	 * Unlike its neighbours it builds from MailMain.s_config instead of this instance, so on any
	 * other ServerConf it still points under the shared configuration's root.
	 */
	public String getDoubtRdomainListFile() {
		return new StringBuilder(String.valueOf(MailMain.s_config.getMailServerPath()))
				.append(SysConts.FILE_SEPARATOR).append("conf").append(SysConts.FILE_SEPARATOR)
				.append("doubtrdomain.xml").toString();
	}

	/**
	 * Little-endian until setOSEngian is called.
	 */
	private static int m_iOSEngian = LITTLE_ENGIAN;

	public static int getOSEngian() {
		return m_iOSEngian;
	}

	/**
	 * Upper-casing first makes big_engian match as well; any other text selects LITTLE_ENGIAN, and
	 * a null argument throws NullPointerException from toUpperCase.
	 */
	public static void setOSEngian(String sOSEngian) {
		if (sOSEngian.toUpperCase().equals("BIG_ENGIAN"))
			m_iOSEngian = BIG_ENGIAN;
		else
			m_iOSEngian = LITTLE_ENGIAN;
	}

	/**
	 * Shared by getMaildirEntrys, getFirstMaildir and setMailDirPath, so reading and replacing the
	 * maildir array never interleave.
	 */
	private Object m_obj_maildirentry_lock = new Object();
	/**
	 * null until first read or set; once set, it has at least one slot, because both the default
	 * and setMailDirPath build a non-empty array.
	 */
	private MaildirEntry[] m_MaildirEntrys = null;

	/**
	 * Installs the default entry on first use, then returns the held array itself, so callers see
	 * the same MaildirEntry objects this instance keeps.
	 */
	public MaildirEntry[] getMaildirEntrys() {
		synchronized (this.m_obj_maildirentry_lock) {
			if (this.m_MaildirEntrys == null) {
				setDefaultMaildirEntry();
			}
			return this.m_MaildirEntrys;
		}
	}

	/**
	 * Path of the first entry, which the organization, user list and alias lookups fall back to;
	 * "" when the array is empty.
	 */
	public String getFirstMaildir() {
		synchronized (this.m_obj_maildirentry_lock) {
			if (this.m_MaildirEntrys == null) {
				setDefaultMaildirEntry();
			}
			if (this.m_MaildirEntrys.length == 0) {
				return "";
			}
			return this.m_MaildirEntrys[0].m_Path;
		}
	}

	/**
	 * Caller must hold m_obj_maildirentry_lock, as both callers do. Builds a single
	 * <root>/accounts entry with MaxUsers -1, the same count setMailDirPath gives an entry written
	 * without one.
	 */
	private void setDefaultMaildirEntry() {
		String MailServerPath = getMailServerPath();
		String str = new StringBuilder(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR)
				.append("accounts").toString();
		MaildirEntry mde = new MaildirEntry();

		mde.m_Path = str;
		mde.m_MaxUsers = -1;

		this.m_MaildirEntrys = new MaildirEntry[1];
		this.m_MaildirEntrys[0] = mde;
	}

	public static boolean b_SYS_MAILDIR_USEHASH = false;

	/**
	 * Stores the flag first, then asks MaildirUtil to build the hash layout only when switching
	 * on; switching off changes just the flag.
	 */
	public static void setMaildirHash(boolean bHash) {
		b_SYS_MAILDIR_USEHASH = bHash;
		if (bHash) {
			MaildirUtil.makeMaildirHash();
		}
	}

	// Entries are separated by ';', each as "path" or "path|maxUsers".
	public void setMailDirPath(String newMaildir) {
		// Example: "/a;/b|500" gives two entries, /a with MaxUsers -1 and /b with 500. A null or
		// "" argument installs the default <root>/accounts entry instead.
		synchronized (this.m_obj_maildirentry_lock) {
			if (newMaildir == null) {
				newMaildir = "";
			}
			if (newMaildir.equals("")) {
				setDefaultMaildirEntry();
				return;
			}
			// String.split drops trailing empty parts, so "/a;" yields one entry and ";" yields
			// none, which reaches the iSize == 0 branch and the default.
			String[] strMaildirs = newMaildir.split(";");
			if (strMaildirs == null) {
				setDefaultMaildirEntry();
				return;
			}
			MaildirEntry[] mdes = null;
			int iSize = strMaildirs.length;

			mdes = new MaildirEntry[iSize];

			if (iSize == 0) {
				setDefaultMaildirEntry();
				return;
			}
			MaildirEntry mde = null;
			for (int i = 0; i < iSize; i++) {
				String strMaildir = strMaildirs[i];
				// The bar is a regex metacharacter, hence the escape; only the first two parts are
				// read, so "/b|500|x" keeps path /b and count 500.
				String[] strSubs = strMaildir.split("\\|");
				if ((strSubs == null) || (strSubs.length == 0)) {
					continue;
				}
				mde = new MaildirEntry();
				if (strSubs.length == 1) {
					mde.m_MaxUsers = -1;
					mde.m_Path = strSubs[0];
				} else {
					mde.m_MaxUsers = Util.getInt4String(strSubs[1]);
					mde.m_Path = strSubs[0];
				}
				mdes[i] = mde;
			}

			// The new array replaces the old one in one assignment under the lock, so a reader
			// sees either the old list or the complete new one.
			this.m_MaildirEntrys = mdes;
		}
	}

	/**
	 * Only the first maildir; with several configured, the rest are reached through
	 * getMaildirEntrys.
	 */
	public String getMailDirPath() {
		return getFirstMaildir();
	}

	/**
	 * Public cache; a caller that assigns it before the first get overrides the derived
	 * <root>/conf/userutildb, which is otherwise built once and kept.
	 */
	public String UserUtilDBPath = null;

	public String getUserUtilDBPath() {
		if (this.UserUtilDBPath != null) {
			return this.UserUtilDBPath;
		}
		this.UserUtilDBPath = getMailServerPath();
		String str = new StringBuilder(String.valueOf(this.UserUtilDBPath)).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("userutildb").toString();
		this.UserUtilDBPath = str;
		return this.UserUtilDBPath;
	}

	/**
	 * Not cached, so it always reflects the current root: /m gives /m/conf/userInitTemplate.
	 */
	public String getUserInitTemplatePath() {
		return new StringBuilder(String.valueOf(getMailServerPath())).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("userInitTemplate").toString();
	}

	public String OrganizationFile = null;

	/**
	 * Prefers <root>/conf/organization.xml if it exists at the first call, else <first
	 * maildir>/organization.xml. The choice is cached, so a file created in conf later is not used
	 * until the field is cleared.
	 */
	public String getOrganizationFile() {
		if (this.OrganizationFile != null) {
			return this.OrganizationFile;
		}
		this.OrganizationFile = getMailServerPath();
		String str = new StringBuilder(String.valueOf(this.OrganizationFile)).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("organization.xml").toString();
		File org_file = new File(str);
		if (org_file.exists() == false) {
			str = new StringBuilder(String.valueOf(getFirstMaildir())).append(SysConts.FILE_SEPARATOR)
					.append("organization.xml").toString();
		}
		this.OrganizationFile = str;
		return this.OrganizationFile;
	}

	public String OrgUserListFile = null;

	/**
	 * Same lookup order as getOrganizationFile, for orguserlist.xml: conf under the root first,
	 * then the first maildir, cached after the first call.
	 */
	public String getOrgUserListFile() {
		if (this.OrgUserListFile != null) {
			return this.OrgUserListFile;
		}
		this.OrgUserListFile = getMailServerPath();
		String str = new StringBuilder(String.valueOf(this.OrgUserListFile)).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("orguserlist.xml").toString();
		File ou_file = new File(str);
		if (ou_file.exists() == false) {
			str = new StringBuilder(String.valueOf(getFirstMaildir())).append(SysConts.FILE_SEPARATOR)
					.append("orguserlist.xml").toString();
		}
		this.OrgUserListFile = str;
		return this.OrgUserListFile;
	}

	public String AliasListFile = null;

	/**
	 * Same conf-then-first-maildir lookup, for alias.xml; the file's existence is checked only
	 * once, on the first call.
	 */
	public String getAliasListFile() {
		if (this.AliasListFile != null) {
			return this.AliasListFile;
		}
		this.AliasListFile = getMailServerPath();
		String str = new StringBuilder(String.valueOf(this.AliasListFile)).append(SysConts.FILE_SEPARATOR)
				.append("conf").append(SysConts.FILE_SEPARATOR).append("alias.xml").toString();
		File ou_file = new File(str);
		if (ou_file.exists() == false) {
			str = new StringBuilder(String.valueOf(getFirstMaildir())).append(SysConts.FILE_SEPARATOR)
					.append("alias.xml").toString();
		}
		this.AliasListFile = str;
		return this.AliasListFile;
	}

	/**
	 * <root>/spool/local, cached after first use; unlike getSpoolLocalPath_listaddress it does not
	 * create the directory.
	 */
	public String getSpoolLocalPath() {
		if (this.SpoolLocalPath != null) {
			return this.SpoolLocalPath;
		}
		String MailServerPath = getMailServerPath();
		String str = new StringBuilder(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR)
				.append("spool").append(SysConts.FILE_SEPARATOR).append("local").toString();
		this.SpoolLocalPath = str;
		return this.SpoolLocalPath;
	}

	private String SpoolLocalPath_listaddress = null;

	/**
	 * Creates <root>/spool/listaddress_local with a single mkdir, which needs <root>/spool to
	 * exist already; the path is cached whether or not mkdir succeeded.
	 */
	public String getSpoolLocalPath_listaddress() {
		if (this.SpoolLocalPath_listaddress != null) {
			return this.SpoolLocalPath_listaddress;
		}
		String MailServerPath = getMailServerPath();
		String str = new StringBuilder(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR)
				.append("spool").append(SysConts.FILE_SEPARATOR).append("listaddress_local").toString();
		File f = new File(str);
		if (f.exists() == false) {
			f.mkdir();
		}
		this.SpoolLocalPath_listaddress = str;
		return this.SpoolLocalPath_listaddress;
	}

	/**
	 * <root>/spool/message, cached after first use, with no directory created.
	 */
	public String getSpoolMessagePath() {
		if (this.SpoolMessagePath != null) {
			return this.SpoolMessagePath;
		}
		String MailServerPath = getMailServerPath();
		String str = new StringBuilder(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR)
				.append("spool").append(SysConts.FILE_SEPARATOR).append("message").toString();

		this.SpoolMessagePath = str;
		return this.SpoolMessagePath;
	}

	private String ServerTempPath = null;

	/**
	 * b_isAutorun selects autoruntemp or webtemp under the root; the result is cached, so both the
	 * flag and the root must be set before the first call. setServerTempPath replaces the cached
	 * value outright.
	 */
	public String getServerTempPath() {
		if (this.ServerTempPath != null) {
			return this.ServerTempPath;
		}
		String MailServerPath = getMailServerPath();
		String str;
		if (b_isAutorun) {
			str = new StringBuilder(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR)
					.append("autoruntemp").toString();
		} else {
			str = new StringBuilder(String.valueOf(MailServerPath)).append(SysConts.FILE_SEPARATOR)
					.append("webtemp").toString();
		}
		this.ServerTempPath = str;
		return this.ServerTempPath;
	}

	public void setServerTempPath(String tempPath) {
		this.ServerTempPath = tempPath;
	}

	/**
	 * Per-instance serial mixed into temp file names; it restarts at 0 once it passes 20000000.
	 */
	private int m_iSerail = 0;

	// Name is made unique by the current time plus a wrapping serial number.
	public String getServerTempFile(String flag) {
		// With time 1000 ms, serial 5 and flag eml the name is t.10005.eml inside the temp
		// directory. The lock on this instance keeps two threads in the same millisecond from
		// taking one serial. Only the path is built; no file is created.
		String strPath = getServerTempPath();
		if (strPath == null) {
			return null;
		}
		String filename = "";
		synchronized (this) {
			if (this.m_iSerail > 20000000) {
				this.m_iSerail = 0;
			}

			filename = new StringBuilder("t.").append(String.valueOf(System.currentTimeMillis()))
					.append(this.m_iSerail).append(".").append(flag).toString();

			this.m_iSerail += 1;
		}
		strPath = new StringBuilder(String.valueOf(strPath)).append(SysConts.FILE_SEPARATOR)
				.append(filename).toString();

		return strPath;
	}

	/**
	 * Megabytes to bytes: 5 gives 5 * 1048576 = 5242880; zero or less returns -1.
	 */
	public int getMaxAttachSize() {
		int iTemp = 0;
		if (i_WM_MAX_ATTACHMENT_SIZE <= 0) {
			return -1;
		}

		iTemp = 1048576 * i_WM_MAX_ATTACHMENT_SIZE;
		return iTemp;
	}

	/**
	 * Set true by setDefaultPath once the path keys are written, before the cert directory and
	 * libraries are handled.
	 */
	public boolean bSetDefaultPath = false;

	/**
	 * A stored server.mailserverpath wins over curPath. Without one, the root becomes curPath plus
	 * three parent steps: curPath /w/webapps/ROOT/ gives /w/webapps/ROOT/../../.., so curPath must
	 * end with a separator for this to form a path. Afterwards domainspath and backuppath are
	 * always rewritten, while temppath, logpath and log are filled only when unset.
	 */
	public void setDefaultPath(String curPath) {
		String strTemp = getMailServerPath();
		String dp = "";
		if (strTemp == null)
			strTemp = "";
		else if (!strTemp.equals("")) {
			curPath = strTemp;
			if (!curPath.endsWith(SysConts.FILE_SEPARATOR)) {
				curPath = new StringBuilder(String.valueOf(curPath)).append(SysConts.FILE_SEPARATOR)
						.toString();
			}
		}
		if (strTemp.equals("")) {
			dp = new StringBuilder(String.valueOf(curPath)).append("..").append(SysConts.FILE_SEPARATOR)
					.append("..").append(SysConts.FILE_SEPARATOR).append("..").toString();
			curPath = new StringBuilder(String.valueOf(dp)).append(SysConts.FILE_SEPARATOR).toString();
			// The stored root keeps the parent steps unresolved, so every derived path carries
			// them as well.
			this.conf.put("server.mailserverpath", dp);
		} else {
			this.conf.put("server.mailserverpath", strTemp);
			curPath = new StringBuilder(String.valueOf(strTemp)).append(SysConts.FILE_SEPARATOR)
					.toString();
		}

		String strDomainsPath = new StringBuilder(String.valueOf(curPath)).append("conf")
				.append(SysConts.FILE_SEPARATOR).append("domains.xml").toString();
		this.conf.put("server.domainspath", strDomainsPath);

		dp = "";
		strTemp = (String) this.conf.get("server.temppath");

		if (strTemp == null) {
			strTemp = "";
		}
		// Only an unset or empty temp path gets <curPath>webtemp, so a configured value survives a
		// second call.
		if (strTemp.equals("")) {
			dp = new StringBuilder(String.valueOf(curPath)).append("webtemp").toString();
			this.conf.put("server.temppath", dp);
		}

		strTemp = (String) this.conf.get("server.logpath");

		if (strTemp == null) {
			strTemp = "";
		}
		// Same rule for the log directory: an existing server.logpath is left alone.
		if (strTemp.equals("")) {
			dp = new StringBuilder(String.valueOf(curPath)).append("logs").toString();
			this.conf.put("server.logpath", dp);
		}

		strTemp = (String) this.conf.get("log");

		if (strTemp == null) {
			strTemp = "";
		}
		if (strTemp.equals("")) {
			// getLogPath is static and resolves through MailMain.s_config and s_SYS_LOG_PATH, so
			// this default log file depends on that shared configuration, not on curPath.
			dp = new StringBuilder(String.valueOf(getLogPath())).append(SysConts.FILE_SEPARATOR)
					.append("webmail.log").toString();
			this.conf.put("log", dp);
		}

		// Always overwritten, unlike temppath and logpath.
		String strBackupPath = new StringBuilder(String.valueOf(curPath)).append("backup").toString();
		this.conf.put("server.backuppath", strBackupPath);

		this.bSetDefaultPath = true;
		// A regular file at <log path>/cert is deleted and replaced by a directory so
		// CertManager.log can be placed inside it; an existing directory is left untouched.
		String CertManagerLog = new StringBuilder(String.valueOf(getLogPath()))
				.append(SysConts.FILE_SEPARATOR).append("cert").toString();
		File filePath = new File(CertManagerLog);
		if (filePath.exists()) {
			if (filePath.isFile()) {
				filePath.delete();
				filePath.mkdir();
			}
		} else {
			filePath.mkdir();
		}
		CertManagerLog = new StringBuilder(String.valueOf(CertManagerLog)).append(SysConts.FILE_SEPARATOR)
				.append("CertManager.log").toString();
		this.conf.put("server.certmanagerlog", CertManagerLog);
		// Runs last so relative library entries resolve against the root stored above.
		initLibrary();
	}

	/**
	 * UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch; both kinds
	 * are printed and swallowed, so one library that fails to load does not stop the others.
	 */
	private void loadLib(String libPath) {
		try {
			System.load(libPath);
		} catch (UnsatisfiedLinkError ee) {
			ee.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Loads the native libraries listed in "server.lib", or the built-in set for the platform.
	private void initLibrary() {
		String mailroot = getMailServerPath();

		File testFile = null;
		String dllPath = null;

		// Entries may be separated by ';' or ','; each is either an absolute path or a path
		// relative to the root.
		String strlib = (String) this.conf.get("server.lib");
		if (strlib == null) {
			strlib = "";
		}

		if (!strlib.equals("")) {
			// OSType is decided before the list is walked because it picks how each entry is
			// normalised.
			if (SysConts.FILE_SEPARATOR.equals("\\"))
				OSType = 1;
			else {
				OSType = 2;
			}
			String[] sstrlib = strlib.split("[;,]");
			for (int i = 0; i < sstrlib.length; i++) {
				if (OSType == 1) {
					// Forward slashes become backslashes; an entry such as C:\lib\x.dll counts as
					// absolute, and anything else is joined to the root, so lib/x.dll becomes
					// <root>\lib\x.dll.
					sstrlib[i] = sstrlib[i].replace('/', '\\');
					if (sstrlib[i].matches("^[a-zA-Z]:\\\\(.)*")) {
						testFile = new File(sstrlib[i]);
						if ((testFile.exists()) && (testFile.isFile()))
							loadLib(sstrlib[i]);
					} else {
						dllPath = new StringBuilder(String.valueOf(mailroot)).append("\\")
								.append(sstrlib[i]).toString();
						testFile = new File(dllPath);
						// Only existing regular files are loaded; an empty entry from ";;"
						// resolves to the root directory itself, fails isFile and is skipped.
						if ((testFile.exists()) && (testFile.isFile()))
							loadLib(dllPath);
					}
				} else {
					// On other systems backslashes become slashes and only a leading '/' marks an
					// absolute path.
					sstrlib[i] = sstrlib[i].replace('\\', '/');
					if (sstrlib[i].startsWith("/")) {
						testFile = new File(sstrlib[i]);
						if ((testFile.exists()) && (testFile.isFile()))
							loadLib(sstrlib[i]);
					} else {
						dllPath = new StringBuilder(String.valueOf(mailroot)).append("/")
								.append(sstrlib[i]).toString();
						testFile = new File(dllPath);
						if ((testFile.exists()) && (testFile.isFile()))
							loadLib(dllPath);
					}
				}
			}
		} else if (SysConts.FILE_SEPARATOR.equals("\\")) {
			// Without server.lib, a fixed Windows set is tried in the listed order, each loaded
			// only if that file exists directly under the root.
			dllPath = new StringBuilder(String.valueOf(mailroot)).append("\\libeay32.dll").toString();
			testFile = new File(dllPath);
			if ((testFile.exists()) && (testFile.isFile())) {
				loadLib(dllPath);
			}
			dllPath = new StringBuilder(String.valueOf(mailroot)).append("\\ssleay32.dll").toString();
			testFile = new File(dllPath);
			if ((testFile.exists()) && (testFile.isFile())) {
				loadLib(dllPath);
			}
			dllPath = new StringBuilder(String.valueOf(mailroot)).append("\\CertManager.dll").toString();
			testFile = new File(dllPath);
			if ((testFile.exists()) && (testFile.isFile())) {
				loadLib(dllPath);
			}
			dllPath = new StringBuilder(String.valueOf(mailroot)).append("\\libgnokii.dll").toString();
			testFile = new File(dllPath);
			if ((testFile.exists()) && (testFile.isFile())) {
				loadLib(dllPath);
			}
			dllPath = new StringBuilder(String.valueOf(mailroot)).append("\\SendSMS.dll").toString();
			testFile = new File(dllPath);
			if ((testFile.exists()) && (testFile.isFile())) {
				loadLib(dllPath);
			}
			dllPath = new StringBuilder(String.valueOf(mailroot)).append("\\sqlite_jni.dll").toString();
			testFile = new File(dllPath);
			if ((testFile.exists()) && (testFile.isFile())) {
				loadLib(dllPath);
			}
			// Set here as well, to the same value the list branch gives on a backslash separator.
			OSType = 1;
		} else {
			// Fixed non-Windows set, again in listed order and only where the file exists under
			// the root.
			dllPath = new StringBuilder(String.valueOf(mailroot)).append("/libstdc++.so.6").toString();
			testFile = new File(dllPath);
			if ((testFile.exists()) && (testFile.isFile())) {
				loadLib(dllPath);
			}
			dllPath = new StringBuilder(String.valueOf(mailroot)).append("/certmanager.so").toString();
			testFile = new File(dllPath);
			if ((testFile.exists()) && (testFile.isFile())) {
				loadLib(dllPath);
			}
			dllPath = new StringBuilder(String.valueOf(mailroot)).append("/SendSMS.so").toString();
			testFile = new File(dllPath);
			if ((testFile.exists()) && (testFile.isFile())) {
				loadLib(dllPath);
			}
			dllPath = new StringBuilder(String.valueOf(mailroot)).append("/sqlite_jni.so").toString();
			testFile = new File(dllPath);
			if ((testFile.exists()) && (testFile.isFile())) {
				loadLib(dllPath);
			}
			OSType = 2;
		}
	}

	/**
	 * Copies a TMConfig into the static fields, so the values are shared by every ServerConf.
	 * Reads written as TMConfig.NAME take class-level values of TMConfig, not values of the tmc
	 * passed in. Besides plain copies, it normalises a few numbers, rebuilds the IP masks, and
	 * picks the web authenticator.
	 */
	public static void setConfig(TMConfig tmc) {
		s_WM_CLUSTER_IPS = tmc.WM_CLUSTER_IPS;
		i_WM_CLUSTER_PORT = tmc.WM_CLUSTER_PORT;
		i_WM_TMW_PREFIX_NO = tmc.WM_TMW_PREFIX_NO;

		i_ABSTRACT_DAYS = tmc.ABSTRACT_DAYS;
		i_ABSTRACT_MINS = tmc.ABSTRACT_MINS;
		i_ABSTRACT_DELETELOG_DAYS = tmc.ABSTRACT_DELETELOG_DAYS;

		s_SYS_WEB_TEMP_PATH = tmc.SYS_WEB_TEMP_PATH;
		s_SYS_TEMP_PATH = tmc.SYS_TEMP_PATH;
		s_SYS_LOG_PATH = tmc.SYS_LOG_PATH;

		s_SYS_MAILINDEX = TMConfig.SYS_MAILINDEX;
		i_SYS_APPROVE_NOTE_PERIOD = tmc.SYS_APPROVE_NOTE_PERIOD;
		i_LOG_LANGUAGE = tmc.LOG_LANGUAGE;

		s_WM_OUTSIDE_ADDRESS_URL = tmc.WM_OUTSIDE_ADDRESS_URL;
		i_WM_MAX_ATTACHMENT_SIZE = tmc.WM_MAX_ATTACHMENT_SIZE;
		i_WM_MAX_INACTIVE_INTERVAL = tmc.WM_MAX_INACTIVE_INTERVAL;
		i_WM_MAX_FAILURE_NUM = tmc.WM_MAX_FAILURE_NUM;
		i_WM_FAILURE_LOCKTIME = tmc.WM_FAILURE_LOCKTIME;

		b_WM_SHOW_BCC = tmc.WM_SHOW_BCC;
		b_WM_ENABLE_FROM_FRIENDLY = tmc.WM_ENABLE_FROM_FRIENDLY;
		b_WM_ENABLE_TO_FRIENDLY = tmc.WM_ENABLE_TO_FRIENDLY;
		b_WM_ENABLE_VIDEOMAIL = tmc.WM_ENABLE_VIDEOMAIL;
		b_WM_ENABLE_AUDIOMAIL = tmc.WM_ENABLE_AUDIOMAIL;
		b_WM_SHOW_COMPOSERMOBILENO = tmc.WM_SHOW_COMPOSERMOBILENO;
		b_WM_ENABLE_STATIONERY = tmc.WM_ENABLE_STATIONERY;
		b_Greetingcard = tmc.WM_ENABLE_GREETINGCARD;

		b_WM_DISABLE_EDIT_NICKNAME = tmc.WM_DISABLE_EDIT_NICKNAME;
		i_WM_COMPOSER_AUTOSAVE_INTERVAL = tmc.WM_COMPOSER_AUTOSAVE_INTERVAL;
		i_WM_UPDATE_SESSION_INTERVAL = tmc.WM_UPDATE_SESSION_INTERVAL;

		i_WM_VIDEOMAIL_TIME_LENGTH = tmc.WM_VIDEOMAIL_TIME_LENGTH;
		s_WM_VIDEOMAIL_TEMPPATH = tmc.WM_VIDEOMAIL_TEMPPATH;
		s_WM_VIDEOMAIL_SERVER = tmc.WM_VIDEOMAIL_SERVER;
		s_WM_VIDEOMAIL_SERVER_PORT = tmc.WM_VIDEOMAIL_SERVER_PORT;

		i_WM_LISTBULLETIN_NUM = tmc.WM_LISTBULLETIN_NUM;
		b_WM_WAP_ALLOW_DOWNLOAD = tmc.WM_WAP_ALLOW_DOWNLOAD;
		b_WM_SELF_DELETE = tmc.WM_SELF_DELETE;
		b_WM_IE_RECORD_MAC = tmc.WM_IE_RECORD_MAC;

		b_WM_REGUSER_DIRECT = tmc.WM_REGUSER_DIRECT;
		b_WM_REG_ALLOW_SELECT_ORGLIST = tmc.WM_REG_ALLOW_SELECT_ORGLIST;

		s_WM_WINDOW_SHOWTYPE = tmc.WM_WINDOW_SHOWTYPE;
		s_WM_ANONYMOUS_SENDER = tmc.WM_ANONYMOUS_SENDER;
		s_WM_LOGIN_DOMAIN = tmc.WM_LOGIN_DOMAIN;
		s_WM_USER_ALLOWIP = tmc.WM_USER_ALLOWIP;
		s_WM_ADMIN_ALLOWIP = tmc.WM_ADMIN_ALLOWIP;
		s_WM_USER_NOTALLOWIP = tmc.WM_USER_NOTALLOWIP;

		i_WM_ENTERPRISE_CONTACT_PER_PAGE = tmc.WM_ENTERPRISE_CONTACT_PER_PAGE;
		b_WM_SHOW_DEPARTMENT_BEFORE_ADDRESS = tmc.WM_SHOW_DEPARTMENT_BEFORE_ADDRESS;
		b_WM_EMAILLIST_ONLY_SHOW_NICKNAME = tmc.WM_EMAILLIST_ONLY_SHOW_NICKNAME;
		b_WM_DEFAULT_SHOW_CC = tmc.WM_DEFAULT_SHOW_CC;
		b_WM_DEFAULT_OPEN_CC = tmc.WM_DEFAULT_OPEN_CC;
		b_WM_HIDE_CLEAN_BUTTON = tmc.WM_HIDE_CLEAN_BUTTON;
		b_WM_HIDE_REJECTION_BUTTON = TMConfig.WM_HIDE_REJECTION_BUTTON;
		b_WM_HIDE_REPORT_SPAM_BUTTON = TMConfig.WM_HIDE_REPORT_SPAM_BUTTON;
		b_WM_HIDE_ADD_TO_BLACKLIST_BUTTON = TMConfig.WM_HIDE_ADD_TO_BLACKLIST_BUTTON;
		b_WM_HIDE_ADD_TO_WHITELIST_BUTTON = TMConfig.WM_HIDE_ADD_TO_WHITELIST_BUTTON;

		// Rebuilt only after the three strings above are assigned, so the masks match the new
		// lists.
		ipmask_USER_ALLOWIP.init(s_WM_USER_ALLOWIP);
		ipmask_ADMIN_ALLOWIP.init(s_WM_ADMIN_ALLOWIP);
		ipmask_USER_NOTALLOWIP.init(s_WM_USER_NOTALLOWIP);

		i_WM_NOTIFICATION_REPLY_MODE = tmc.WM_NOTIFICATION_REPLY_MODE;
		i_WM_ATTACHMENT_ADDTYPE = tmc.WM_ATTACHMENT_ADDTYPE;

		AS_SPAMBOX = tmc.AS_SPAMBOX;
		AV_VIRUSBOX = tmc.AV_VIRUSBOX;

		i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL;
		i_JOB_SENDSOMETIME = tmc.JOB_SENDSOMETIME;
		i_SYS_POSTMASTER_INBOX_DELETE_INTERVAL = tmc.SYS_POSTMASTER_INBOX_DELETE_INTERVAL;
		i_SYS_MAIL_AUTO_DELETE_INTERVAL = tmc.SYS_MAIL_AUTO_DELETE_INTERVAL;
		i_SYS_MAIL_AUTO_DELETE_INTERVAL_SEND = tmc.SYS_MAIL_AUTO_DELETE_INTERVAL_SEND;
		i_SYS_LOG_DELETE_INTERVAL = tmc.SYS_LOG_DELETE_INTERVAL;
		i_SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL = tmc.SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL;
		i_SYS_LOG_MSGDETAIL_DELETE_INTERVAL = tmc.SYS_LOG_MSGDETAIL_DELETE_INTERVAL;

		s_Default_Encoding = tmc.SYS_DEFAULT_ENCODING;
		s_SEC_SYS_CLASS = tmc.SEC_SYS_CLASS;

		// This assignment changes MailMain's static s_os, outside this class.
		MailMain.s_os = tmc.WM_URIENCODING;

		i_WM_MESSAGE_SEND_INTERVAL = tmc.WM_MESSAGE_SEND_INTERVAL;
		WM_PORTAL_URL = TMConfig.WM_PORTAL_URL;
		WM_PORTAL_USERNAME = TMConfig.WM_PORTAL_USERNAME;
		WM_PORTAL_PWD = TMConfig.WM_PORTAL_PWD;
		b_WM_PORTAL_DISABLE = TMConfig.WM_PORTAL_DISABLE;
		b_WM_SMS_ENABLE = tmc.WM_SMS_ENABLE;
		b_WM_HIDE_SINGLE_NODE = TMConfig.WM_HIDE_SINGLE_NODE;

		s_WM_SMS_PORT = tmc.WM_SMS_PORT;
		i_WM_SMS_BAUD_RATE = tmc.WM_SMS_BAUD_RATE;
		str_WM_SMS_SMSC = tmc.WM_SMS_SMSC;

		s_WM_SMS_SEND_FREQ = tmc.WM_SMS_SEND_FREQ;
		// The frequency counters are reset to 0 here; this method does not parse
		// s_WM_SMS_SEND_FREQ into them.
		i_WM_SMS_SEND_FREQ_FreqTimes = 0;
		i_WM_SMS_SEND_FREQ_Intervals = 0;

		ARCHIVE_INDEX_INTERVAL = tmc.ARCHIVE_INDEX_INTERVAL;
		ARCHIVE_PATH = tmc.ARCHIVE_PATH;
		ARCHIVE_ENABLE = tmc.ARCHIVE_ENABLE;

		b_WM_MMS_ENABLE = tmc.WM_MMS_ENABLE;

		b_SYS_LOG_USERACTION = tmc.SYS_LOG_USERACTION;
		b_SYS_LOG_AUDIT = tmc.SYS_LOG_AUDIT;
		// The setting is in megabytes: 100 gives 104857600 bytes, anything above 2000 is capped at
		// 2097152000, and zero or less keeps the previous value.
		if (tmc.SYS_LOG_MAXSIZE > 2000)
			l_SYS_LOG_MAXSIZE = 2097152000L;
		else if (tmc.SYS_LOG_MAXSIZE > 0)
			l_SYS_LOG_MAXSIZE = tmc.SYS_LOG_MAXSIZE * 1024 * 1024;

		b_SYS_ENABLE_MAIL_TRACE = tmc.SYS_ENABLE_MAIL_TRACE;

		b_WM_MSGVIEW_URL_ENABLE = tmc.WM_MSGVIEW_URL_ENABLE;
		s_WM_MSGVIEW_URL_PREFIX = tmc.WM_MSGVIEW_URL_PREFIX;

		b_WM_ENABLE_USERACCOUNT_AUTOCOMPLETE = tmc.WM_ENABLE_USERACCOUNT_AUTOCOMPLETE;
		b_WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN = tmc.WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN;
		b_WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME = tmc.WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME;
		b_WM_ENABLE_AUTOCOMPLETE = tmc.WM_ENABLE_AUTOCOMPLETE;
		b_WM_AUTOCOMPLETE_SHOW_DEPAREMENT = tmc.WM_AUTOCOMPLETE_SHOW_DEPAREMENT;
		i_WM_AUTOCOMPLETE_NUM = tmc.WM_AUTOCOMPLETE_NUM;
		if (i_WM_AUTOCOMPLETE_NUM <= 0) {
			i_WM_AUTOCOMPLETE_NUM = 20;
		}
		b_WM_AUTO_NEWMAIL = tmc.WM_AUTO_NEWMAIL;
		b_WM_NEED_SIGNFOR = tmc.WM_NEED_SIGNFOR;

		b_WM_CACHE_MAILINDEX = tmc.WM_CACHE_MAILINDEX;

		b_WM_ALLOW_DOMAIN_ADDADDRFROMSYS = tmc.WM_ALLOW_DOMAIN_ADDADDRFROMSYS;
		b_WM_ALLOW_PERSONAL_ADDADDRFROMSYS = tmc.WM_ALLOW_PERSONAL_ADDADDRFROMSYS;
		b_WM_ALLOW_PERSONAL_OUTPUT_ORGLIST = tmc.WM_ALLOW_PERSONAL_OUTPUT_ORGLIST;

		b_WM_ONLY_SHOW_SUB_ORGLIST = tmc.WM_ONLY_SHOW_SUB_ORGLIST;
		b_WM_CAN_SEND_GROUP = tmc.WM_CAN_SEND_GROUP;
		b_WM_CAN_ORG_SEND_GROUP = tmc.WM_CAN_ORG_SEND_GROUP;
		b_WM_ORG_SEND_SHOW_SUBDEPT = tmc.WM_ORG_SEND_SHOW_SUBDEPT;

		b_WM_ENABLE_BULLETIN = tmc.WM_ENABLE_BULLETIN;
		b_WM_BULLETIN_IN_FAST_ZONE = tmc.WM_BULLETIN_IN_FAST_ZONE;
		b_WM_ENABLE_INDEX_SHOW_BULLETIN = tmc.WM_ENABLE_INDEX_SHOW_BULLETIN;

		b_WM_MAILBOX_HIDE_SPAMBOX = tmc.WM_MAILBOX_HIDE_SPAMBOX;
		b_WM_MAILBOX_HIDE_VIRUSBOX = tmc.WM_MAILBOX_HIDE_VIRUSBOX;
		b_WM_MAILBOX_HIDE_EXCEPTION = tmc.WM_MAILBOX_HIDE_EXCEPTION;

		b_WM_ENABLE_SCHEDULER = tmc.WM_ENABLE_SCHEDULER;
		b_WM_ENABLE_BOOKMARK = tmc.WM_ENABLE_BOOKMARK;
		b_WM_ENABLE_ADDRESSBOOK = tmc.WM_ENABLE_ADDRESSBOOK;

		b_WM_ENABLE_SHOW_REGUSER = tmc.WM_ENABLE_SHOW_REGUSER;
		b_WM_ENABLE_SHOW_ADMIN = tmc.WM_ENABLE_SHOW_ADMIN;
		b_WM_ENABLE_ORG = tmc.WM_ENABLE_ORG;
		b_WM_ONLY_SHOW_SHARE_ORG = tmc.WM_ONLY_SHOW_SHARE_ORG;

		i_ALARM_MAILDIR_SIZE = tmc.ALARM_MAILDIR_SIZE;
		i_ALARM_LOGPATH_SIZE = tmc.ALARM_LOGPATH_SIZE;
		b_WM_AUTOSAVE_SENDADDRESS = tmc.WM_AUTOSAVE_SENDADDRESS;
		b_WM_DISABLE_SYS_SUGGEST = tmc.WM_DISABLE_SYS_SUGGEST;

		i_WM_MAINPAGE_STYLE = tmc.WM_MAINPAGE_STYLE;

		s_WM_MMS_GATEWAY = tmc.WM_MMS_GATEWAY;
		i_WM_MMS_PORT = tmc.WM_MMS_PORT;
		s_WM_MMS_URL = tmc.WM_MMS_URL;

		s_WM_WEBMAIL_SERVER = tmc.WM_WEBMAIL_SERVER;
		i_WM_WEBMAIL_PORT = tmc.WM_WEBMAIL_PORT;
		s_WM_WEBMAIL_PREFIX = tmc.WM_WEBMAIL_PREFIX;
		s_WM_WEBMAIL_DESC = TMConfig.WM_WEBMAIL_SERVER_DESC;

		s_WM_SENCOND_WEBMAIL_SERVER = TMConfig.WM_SENCOND_WEBMAIL_SERVER;
		i_WM_SENCOND_WEBMAIL_PORT = TMConfig.WM_SENCOND_WEBMAIL_PORT;
		s_WM_SENCOND_WEBMAIL_PREFIX = TMConfig.WM_SENCOND_WEBMAIL_PREFIX;
		s_WM_SENCOND_WEBMAIL_DESC = TMConfig.WM_SENCOND_WEBMAIL_DESC;

		s_WM_WEBMAIL_OFFICE_PREVIEW_SERVER = tmc.WM_WEBMAIL_OFFICE_PREVIEW_SERVER;
		i_WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT = tmc.WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT;
		s_WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH = tmc.WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH;

		I_WM_LARGEFILE_INTERVAL = tmc.WM_LARGEFILE_INTERVAL;

		I_WM_LARGEFILE_DOWNLOAD_NUM = TMConfig.WM_LARGEFILE_DOWNLOAD_NUM;
		I_WM_LARGEFILE_MAX_SIZE = TMConfig.WM_LARGEFILE_MAX_SIZE;
		b_WM_LARGEFILE_AUTO_SENDMAIL_AWOKE = TMConfig.WM_LARGEFILE_AUTO_SENDMAIL_AWOKE;
		I_WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS = TMConfig.WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS;

		b_SEC_NEED_LOGIN_CHECKCODE = tmc.SEC_NEED_LOGIN_CHECKCODE;
		b_SEC_CLOGIN_FIRST_CHANGE_PASSWORD = tmc.SEC_CLOGIN_FIRST_CHANGE_PASSWORD;
		b_SEC_NEED_COMPLEX_PASSWORD = tmc.SEC_NEED_COMPLEX_PASSWORD;
		i_SEC_PASSWORD_MIN_LENGTH = tmc.SEC_PASSWORD_MIN_LENGTH;
		i_SEC_RANDCODE_FAILTIMES = tmc.SEC_RANDCODE_FAILTIMES;

		i_SEC_PASSWORD_CHANGE_PERIOD = tmc.SEC_PASSWORD_CHANGE_PERIOD;
		b_SEC_PASSWORD_CHANGE_PERIOD_LOCK = tmc.SEC_PASSWORD_CHANGE_PERIOD_LOCK;
		b_SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD = tmc.SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD;
		i_SEC_AHEAD_AWOKE_CHANGEPWD_DAYS = tmc.SEC_AHEAD_AWOKE_CHANGEPWD_DAYS;
		b_SEC_ENABLE_FORCE_SAFELOGIN = tmc.SEC_ENABLE_FORCE_SAFELOGIN;
		i_SEC_GET_USER_PWD_INTERVAL = TMConfig.SEC_GET_USER_PWD_INTERVAL;

		i_FM_MAX_UPLOAD_FILESIZE = tmc.FM_MAX_UPLOAD_FILESIZE;
		b_FM_ENABLE = tmc.FM_ENABLE;
		b_FM_ENABLE_PUBLIC_NETDISK = tmc.FM_ENABLE_PUBLIC_NETDISK;

		i_CTRL_PORT = tmc.CTRL_PORT;
		s_CTRL_USERNAME = tmc.CTRL_USERNAME;
		s_CTRL_PASSWORD = tmc.CTRL_PASSWORD;
		s_CTRL_SERVER_IP = tmc.CTRL_SERVER_IP;
		s_CTRL_SERVER_IP_BRATAREN = tmc.CTRL_SERVER_IP_BRATAREN;
		i_CTRL_SERVER_PORT_BRATAREN = tmc.CTRL_SERVER_PORT_BRATAREN;
		s_CTRL_SERVER_USERNAME_BRATAREN = tmc.CTRL_SERVER_USERNAME_BRATAREN;
		s_CTRL_SERVER_PASSWORD_BRATAREN = tmc.CTRL_SERVER_PASSWORD_BRATAREN;

		TCPSERVER_ENABLE = tmc.TCPSERVER_ENABLE;
		TCPSERVER_PORT = tmc.TCPSERVER_PORT;
		TCPSERVER_IP = tmc.TCPSERVER_IP;
		TCPSERVER_TIMEOUT = tmc.TCPSERVER_TIMEOUT;
		TCPSERVER_ALLOW_IP = tmc.TCPSERVER_ALLOW_IP;
		TCPSERVER_MAX_THREADS = tmc.TCPSERVER_MAX_THREADS;

		s_SUGGEST_ADMIN = tmc.SUGGEST_ADMIN;
		LDAP_SERVER = tmc.LDAP_SERVER;
		LDAP_PORT = tmc.LDAP_PORT;
		LDAP_SSL_PORT = tmc.LDAP_SSL_PORT;
		LDAP_KEY_STORE = tmc.LDAP_KEY_STORE;
		LDAP_KEY_STORE_PASSWORD = tmc.LDAP_KEY_STORE_PASSWORD;
		LDAP_BASE_DN = tmc.LDAP_BASE_DN;
		LDAP_OU_LIST = tmc.LDAP_OU_LIST.ouList;
		LDAP_ADMIN_DN = tmc.LDAP_ADMIN_DN;
		LDAP_PASSWORD = tmc.LDAP_PASSWORD;
		LDAP_DN_FORMAT = tmc.LDAP_DN_FORMAT;
		LDAP_USERNAME_FIELD = tmc.LDAP_USERNAME_FIELD;
		LDAP_PASSWORD_ATTRIBUTE = tmc.LDAP_PASSWORD_ATTRIBUTE;
		LDAP_PASSWORD_ENCODE = tmc.LDAP_PASSWORD_ENCODE;
		s_LDAP_AUTO_SYNC_DELETEACTION = tmc.LDAP_AUTO_SYNC_DELETEACTION;
		s_LDAP_AUTO_SYNC_ORG_DELETEACTION = tmc.LDAP_AUTO_SYNC_ORG_DELETEACTION;
		s_TO_LDAP_AUTO_SYNC_DELETEACTION = tmc.TO_LDAP_AUTO_SYNC_DELETEACTION;
		s_TO_LDAP_AUTO_SYNC_ORG_DELETEACTION = tmc.TO_LDAP_AUTO_SYNC_ORG_DELETEACTION;
		s_LDAP_USER_EXIST_ACTION = TMConfig.LDAP_USER_EXIST_ACTION;
		i_LDAP_AUTO_SYNC_INTERVAL = tmc.LDAP_AUTO_SYNC_INTERVAL;
		// The AD sync fields reuse the LDAP delete action and interval from tmc.
		s_AD_AUTO_SYNC_DELETEACTION = tmc.LDAP_AUTO_SYNC_DELETEACTION;
		i_AD_AUTO_SYNC_INTERVAL = tmc.LDAP_AUTO_SYNC_INTERVAL;
		s_LOGCLIENT_SERVER_IP = tmc.LOGCLIENT_SERVER_IP;
		i_LOGCLIENT_SERVER_PORT = tmc.LOGCLIENT_SERVER_PORT;
		i_LOGCLIENT_THREAD_NUM = tmc.LOGCLIENT_THREAD_NUM;
		s_LOGCLIENT_USERNAME = tmc.LOGCLIENT_USERNAME;
		s_LOGCLIENT_PASSWORD = tmc.LOGCLIENT_PASSWORD;
		s_LDAP_AUTO_SYNC_DEFAULT_PASSWORD = TMConfig.LDAP_AUTO_SYNC_DEFAULT_PASSWORD;
		i_AUTO_BACKUP_PERIOD = tmc.AUTO_BACKUP_PERIOD;
		b_LDAP_DISABLE_WRITE_LDAP = tmc.LDAP_DISABLE_WRITE_LDAP;
		b_LDAP_IS_NORMAL_LDAP = tmc.LDAP_IS_NORMAL_LDAP;
		b_AUTO_BACKUP_USERINFO = tmc.AUTO_BACKUP_USERINFO;
		b_AUTO_BACKUP_ADDRESS = tmc.AUTO_BACKUP_ADDRESS;
		b_AUTO_BACKUP_SYSCONF = tmc.AUTO_BACKUP_SYSCONF;

		i_CLUSTERNODEID = tmc.CLUSTERNODEID;

		WM_BULLETIN = TMConfig.WM_BULLETIN;
		WM_ADDRESS_LIST_SELECTOR_ORDER = TMConfig.WM_ADDRESS_LIST_SELECTOR_ORDER;
		// Cleared before the type check, so a previous authenticator never survives a reload when
		// the new type is not AD and no class name is set.
		m_WebAuth = null;

		// Matching is exact and case-sensitive: AUTHCENTER gives 0, LDAP 2, LDAP_SIMPLE 3, AD 4,
		// LOCALMAILSTORE 5, anything else 1. AD is the only type that installs an authenticator in
		// this chain.
		if (tmc.USER_AUTH_TYPE.equals("AUTHCENTER"))
			i_AUTHTYPE = 0;
		else if (tmc.USER_AUTH_TYPE.equals("LDAP"))
			i_AUTHTYPE = 2;
		else if (tmc.USER_AUTH_TYPE.equals("LDAP_SIMPLE"))
			i_AUTHTYPE = 3;
		else if (tmc.USER_AUTH_TYPE.equals("AD")) {
			i_AUTHTYPE = 4;
			m_WebAuth = new ADAuth();
		} else if (tmc.USER_AUTH_TYPE.equals("LOCALMAILSTORE"))
			i_AUTHTYPE = 5;
		else {
			i_AUTHTYPE = 1;
		}

		// A non-empty SYS_WEB_AUTH_CLASS is loaded by name and built with its no-argument
		// constructor; any failure, including a class that does not implement WebAuthInterface, is
		// logged with code 1219 and leaves m_WebAuth null.
		if (m_WebAuth == null) {
			try {
				if (!tmc.SYS_WEB_AUTH_CLASS.equals(""))
					m_WebAuth = (WebAuthInterface) Class.forName(tmc.SYS_WEB_AUTH_CLASS)
							.newInstance();
				else
					m_WebAuth = null;
			} catch (Exception e) {
				try {
					// The Chinese log language gets a fixed message, any other gets the exception;
					// an error while logging is dropped so the rest of setConfig still runs.
					if (i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
						MailMain.s_log.log("0", 1, 1219, "初始化Web用户验证接口类失败");
					else
						MailMain.s_log.log("0", 1, 1219, e);
				} catch (Exception e1) {
				}
			}
		}

		// LDAPSimpleAuth keeps its own static copies of these three values, so they are pushed
		// here alongside the matching LDAP fields of this class.
		LDAPSimpleAuth.LDAPSimple_dn_format = tmc.LDAP_DN_FORMAT;
		LDAPSimpleAuth.LDAPSimple_password_attribute = tmc.LDAP_PASSWORD_ATTRIBUTE;
		LDAPSimpleAuth.LDAPSimple_password_format = tmc.LDAP_PASSWORD_ENCODE;

		// Zero or less keeps the SMS length at 140 rather than copying an unusable limit.
		if (tmc.WM_SMS_MAX_LEN <= 0)
			i_SMS_MAX_LEN = 140;
		else {
			i_SMS_MAX_LEN = tmc.WM_SMS_MAX_LEN;
		}
		i_WM_SMS_FAIL_RETRY_TIMES = tmc.WM_SMS_FAIL_RETRY_TIMES;

		s_SYS_API_USERNAME = tmc.SYS_API_USERNAME;
		s_SYS_API_PASSWORD = tmc.SYS_API_PASSWORD;
		s_SYS_TOKENAUTH_PASSWORD = tmc.SYS_TOKENAUTH_PASSWORD;

		s_SYS_GATEWAY_DEFAULT_DOMAIN = tmc.SYS_GATEWAY_DEFAULT_DOMAIN;

		i_SEARCHCLIENT_THREAD_NUM = tmc.SEARCHCLIENT_THREAD_NUM;
		s_SEARCHCLIENT_SERVER_IP = tmc.SEARCHCLIENT_SERVER_IP;
		i_SEARCHCLIENT_SERVER_PORT = tmc.SEARCHCLIENT_SERVER_PORT;
		i_SEARCHCLIENT_SERVER_TIMEOUT = tmc.SEARCHCLIENT_SERVER_TIMEOUT;
		s_SEARCHCLIENT_USERNAME = tmc.SEARCHCLIENT_USERNAME;
		s_SEARCHCLIENT_PASSWORD = tmc.SEARCHCLIENT_PASSWORD;

		b_SESSIONCLIENT_ENABLE = tmc.SESSIONCLIENT_ENABLE;
		i_SESSIONCLIENT_THREAD_NUM = tmc.SESSIONCLIENT_THREAD_NUM;
		s_SESSIONCLIENT_SERVER_IP = tmc.SESSIONCLIENT_SERVER_IP;
		i_SESSIONCLIENT_SERVER_PORT = tmc.SESSIONCLIENT_SERVER_PORT;
		i_SESSIONCLIENT_SERVER_TIMEOUT = tmc.SESSIONCLIENT_SERVER_TIMEOUT;
		s_SESSIONCLIENT_USERNAME = tmc.SESSIONCLIENT_USERNAME;
		s_SESSIONCLIENT_PASSWORD = tmc.SESSIONCLIENT_PASSWORD;

		i_ARCHIVECLIENT_THREAD_NUM = tmc.ARCHIVECLIENT_THREAD_NUM;
		s_ARCHIVECLIENT_SERVER_IP = tmc.ARCHIVECLIENT_SERVER_IP;
		i_ARCHIVECLIENT_SERVER_PORT = tmc.ARCHIVECLIENT_SERVER_PORT;
		i_ARCHIVECLIENT_SERVER_TIMEOUT = tmc.ARCHIVECLIENT_SERVER_TIMEOUT;
		s_ARCHIVECLIENT_USERNAME = tmc.ARCHIVECLIENT_USERNAME;
		s_ARCHIVECLIENT_PASSWORD = tmc.ARCHIVECLIENT_PASSWORD;

		// A type matching neither constant leaves b_alone_search_server unchanged; the autorun
		// check below follows the same rule for b_autorun_standalone.
		if (tmc.SYS_SEARCHSERVER_TYPE == TMConfig.SYS_SEARCHSERVER_TYPE_INNER)
			b_alone_search_server = false;
		else if (tmc.SYS_SEARCHSERVER_TYPE == TMConfig.SYS_SEARCHSERVER_TYPE_SERVER)
			b_alone_search_server = true;
		if (tmc.SYS_AUTORUN_TYPE == TMConfig.SYS_AUTORUN_TYPE_INNER)
			b_autorun_standalone = false;
		else if (tmc.SYS_AUTORUN_TYPE == TMConfig.SYS_AUTORUN_TYPE_ALONE)
			b_autorun_standalone = true;
		// These address book and upload settings are read from TMConfig's class-level fields, so
		// they follow TMConfig's current values rather than tmc.
		WM_COMMON_CONTACT = TMConfig.WM_COMMON_CONTACT;
		WM_ENTERPRISE_ORG = TMConfig.WM_ENTERPRISE_ORG;
		WM_PERSONAL_ADDRESS = TMConfig.WM_PERSONAL_ADDRESS;
		WM_USER_GROUP = TMConfig.WM_USER_GROUP;
		b_WM_HIDE_ADD_ADDRESS_FROM_ORG = TMConfig.WM_HIDE_ADD_ADDRESS_FROM_ORG;
		WM_ALLOWS_MAIL_UPLOAD_FILE = TMConfig.WM_ALLOWS_MAIL_UPLOAD_FILE;
		WM_ALLOWS_LARGE_FILE_UPLOAD_FILE = TMConfig.WM_ALLOWS_LARGE_FILE_UPLOAD_FILE;
		WM_ALLOWS_BULLETIN_UPLOAD_FILE = TMConfig.WM_ALLOWS_BULLETIN_UPLOAD_FILE;
		WM_ALLOWS_NETDISK_UPLOAD_FILE = TMConfig.WM_ALLOWS_NETDISK_UPLOAD_FILE;
		WM_PUBLIC_ADDRESS = TMConfig.WM_PUBLIC_ADDRESS;
		b_WM_DISABLED_PRINT_SCREEN = TMConfig.WM_DISABLED_PRINT_SCREEN;
		b_WM_DISABLED_USER_LOG = TMConfig.WM_DISABLED_USER_LOG;
		b_WM_PUBLIC_ADDRESS_IN_FAST_ZONE = TMConfig.WM_PUBLIC_ADDRESS_IN_FAST_ZONE;
		b_WM_DISABLED_MD5 = TMConfig.WM_DISABLED_MD5;
		s_WM_DEFAULT_ENCODETYPE = TMConfig.WM_DEFAULT_ENCODETYPE;
		b_WM_DISABLED_DOWNLOAD_MAIL = TMConfig.WM_DISABLED_DOWNLOAD_MAIL;
		b_WM_DISABLED_DEFAULT_SAVEDRAFT = TMConfig.WM_DISABLED_DEFAULT_SAVEDRAFT;

		b_WM_HIDE_UNREAD_MAILBOX = TMConfig.WM_HIDE_UNREAD_MAILBOX;

		b_WM_ENTERPRISE_CONTACT_IN_FAST_ZONE = TMConfig.WM_ENTERPRISE_CONTACT_IN_FAST_ZONE;
		b_WM_ADDRESS_HIDE_USERGROUP = TMConfig.WM_ADDRESS_HIDE_USERGROUP;
		WM_ADDRESS_SEARCRANGE = TMConfig.WM_ADDRESS_SEARCRANGE;
		WM_ADDRESS_SHOW_FIELD = TMConfig.WM_ADDRESS_SHOW_FIELD;

		s_WM_SMS_TURBOSMS_SERVER = tmc.WM_SMS_TURBOSMS_SERVER;
		s_WM_SMS_TURBOSMS_USERNAME = tmc.WM_SMS_TURBOSMS_USERNAME;
		s_WM_SMS_TURBOSMS_PASSWORD = tmc.WM_SMS_TURBOSMS_PASSWORD;
		i_WM_SMS_TURBOSMS_PORT = tmc.WM_SMS_TURBOSMS_PORT;
		WM_ORG_ORDERBY = TMConfig.WM_ORG_ORDERBY;
		b_AS_AUTOUPDATE_ENABLE = tmc.AS_AUTOUPDATE_ENABLE;
		i_AS_AUTOUPDATE_INTERVAL = tmc.AS_AUTOUPDATE_INTERVAL;
		s_AS_AUTOUPDATE_URL = tmc.AS_AUTOUPDATE_URL;
		b_SYS_GATEWAY_MODE = tmc.SYS_GATEWAY_MODE;
		b_SYS_ONLYUSEALIAS = tmc.SYS_ONLYUSEALIAS;
	}
}
