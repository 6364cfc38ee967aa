/*
 * Loads the mail server's XML configuration into one object of public fields, caches that object
 * for the whole process, and writes the fields back out as XML. getTMConfig builds the file path
 * once, creates a TMConfig and calls init, then replaces the cached object whenever the file's
 * modification time moves past the one it recorded. init looks up each key by its dotted path
 * through ConfParam and converts it with Util helpers and Password.decode; private builders parse
 * the repeated list elements. save writes every section in a fixed order and, under m_Objsync,
 * installs itself as the cached object.
 */
package dorvetix.util;
import dorvetix.ldap.ad.LDAPOUList;
import ixletec.TConfig;
import java.io.File;
import java.util.Date;
import dorvetix.web.MailMain;
import dorvetix.ldap.ad.LDAPOU;
import dorvetix.security.SecAdmin;


/**
 * Configuration fields for system, webmail, SMS, control, database and LDAP
 * settings.
 *
 * Default values for the mail server's settings, held as public mutable fields. Most are per
 * instance. The static fields are shared across all instances.
 * Runtime settings for the mail server, held as public mutable fields and filled from one
 * configuration file by init. Callers read the fields directly, so a value read before init
 * returns still holds its initializer.
 * Each builder below walks a Param's sub-elements in order and copies recognised values onto a new
 * object. Element names are matched case-sensitively, and a later element overwrites the same
 * field set by an earlier one.
 * Holds the system configuration as public mutable fields, one per XML element. save() writes
 * every field back out under an element of the same name, grouped into sections under a DORVETIX
 * root.
 */
public class TMConfig implements TConfig {
	/**
	 * Like most fields here, this initializer is only a starting value. init assigns the file's
	 * value with no fallback, so the initializer survives only on an object whose init returned
	 * early because ConfParam.Open failed. save writes this one without Util.htmlspecialchars.
	 */
	public String USER_AUTH_TYPE = "TXT";

	/**
	 * init copies GENERAL.POSTMASTER here exactly as read. save passes it through
	 * Util.htmlspecialchars before writing, and does the same for ERRORS_ADMIN and SUGGEST_ADMIN
	 * below.
	 */
	public String POSTMASTER = "postmaster@root";

	/**
	 * Filled from GENERAL.ERRORS_ADMIN with no empty check; save writes it right after POSTMASTER
	 * in the GENERAL section.
	 */
	public String ERRORS_ADMIN = "errors_admin@root";

	/**
	 * Starts with the same text as POSTMASTER, but the two are read and saved independently, so
	 * changing one in the file leaves the other alone.
	 */
	public String SUGGEST_ADMIN = "postmaster@root";

	/**
	 * 日志级别
	 */
	public String LOG_LEVEL = "ERROR";

	/**
	 * Parsed from GENERAL.CLUSTERNODEID with Util.getInt4String. save writes the int by string
	 * concatenation, so the file holds its decimal form.
	 */
	public int CLUSTERNODEID = 0;

	/**
	 * A static, non-final int that names value 0 of LOG_LANGUAGE; LOG_LANGUAGE_CHINESE below names
	 * 1. Because it is static and not final, an assignment anywhere changes it for every instance.
	 */
	public static int LOG_LANGUAGE_ENGLISH = 0;

	/**
	 * Value 1 of LOG_LANGUAGE. init does not compare the parsed value with either constant, so any
	 * integer in the file is stored as is.
	 */
	public static int LOG_LANGUAGE_CHINESE = 1;

	/**
	 * Starts as LOG_LANGUAGE_ENGLISH, which is 0 when the object is built, and is then replaced by
	 * the parsed GENERAL.LOG_LANGUAGE value.
	 */
	public int LOG_LANGUAGE = LOG_LANGUAGE_ENGLISH;

	/**
	 * Copied from GENERAL.ERRORS_MESSAGE_ATTACH_TYPE and written back without escaping, so save
	 * emits its text exactly as held.
	 */
	public String ERRORS_MESSAGE_ATTACH_TYPE = "NO_INCLUDE_ORGMSG";

	/**
	 * The three ALARM_ sizes are ints parsed from GENERAL. init reads this one early and the other
	 * two after the mail directory settings, while save writes all three together.
	 */
	public int ALARM_MSGBOX_SIZE = 50;

	/**
	 * Parsed from GENERAL.ALARM_MAILDIR_SIZE; the initializer 500 is replaced by whatever
	 * Util.getInt4String returns for the file text.
	 */
	public int ALARM_MAILDIR_SIZE = 500;

	/**
	 * Parsed from GENERAL.ALARM_LOGPATH_SIZE and saved immediately after ALARM_MAILDIR_SIZE.
	 */
	public int ALARM_LOGPATH_SIZE = 100;

	/**
	 * Mail directory path read from GENERAL.SYS_MAILDIR with no empty check, so a blank element
	 * replaces the initializer. save escapes it.
	 */
	public String SYS_MAILDIR = "";

	/**
	 * Read with Util.getBool4String and written with Util.getStr4Bool, the pair used for most
	 * flags in this class, so save emits text that init parses on the next load.
	 */
	public boolean SYS_MAILDIR_USEHASH = false;

	/**
	 * Static, unlike its neighbours. Every init call, on any instance, overwrites this single
	 * value, so a caller still holding an older TMConfig also sees the newest file's index name.
	 * save writes it without escaping.
	 */
	public static String SYS_MAILINDEX = "MailIndex2";

	/**
	 * Static, non-final ints 0 and 1 naming the two values of SYS_SEARCHSERVER_TYPE. The instance
	 * field starts at 0, the same value as SYS_SEARCHSERVER_TYPE_INNER.
	 */
	public static int SYS_SEARCHSERVER_TYPE_INNER = 0;

	public static int SYS_SEARCHSERVER_TYPE_SERVER = 1;

	/**
	 * Parsed from GENERAL.SYS_SEARCHSERVER_TYPE; nothing in this class limits it to the two named
	 * values.
	 */
	public int SYS_SEARCHSERVER_TYPE = 0;

	/**
	 * Static names 0 and 1 for SYS_AUTORUN_TYPE, declared the same way as the search server type
	 * pair above.
	 */
	public static int SYS_AUTORUN_TYPE_INNER = 0;

	public static int SYS_AUTORUN_TYPE_ALONE = 1;

	/**
	 * Parsed from GENERAL.SYS_AUTORUN_TYPE; it starts at 0, the value of SYS_AUTORUN_TYPE_INNER.
	 */
	public int SYS_AUTORUN_TYPE = 0;

	/**
	 * Backup directory from GENERAL.SYS_BACKUP_PATH, assigned unconditionally and saved escaped.
	 */
	public String SYS_BACKUP_PATH = "";

	/**
	 * Class name text from GENERAL.SYS_USERACCOUNTINTERFACE_CLASS. This class only stores and
	 * saves it; no code here loads the named class.
	 */
	public String SYS_USERACCOUNTINTERFACE_CLASS = "";

	/**
	 * Boolean from GENERAL.SYS_USE_TXTUSERCACHE, saved right before the clear interval below.
	 */
	public boolean SYS_USE_TXTUSERCACHE = false;

	/**
	 * The initializer 30 * 60 is evaluated when the object is built and equals 1800. init then
	 * replaces it with the parsed GENERAL.SYS_CLEAR_TXTUSERCACHE_INTERVAL.
	 */
	public int SYS_CLEAR_TXTUSERCACHE_INTERVAL = 30 * 60;

	/**
	 * The flags from here to SYS_ENABLE_MEMORYTRACE, plus the int SYS_LOG_MAXSIZE, are read from
	 * GENERAL in this declaration order and saved in the same order.
	 */
	public boolean SYS_LOG_DIRECTLY = false;

	/**
	 * Boolean from GENERAL.SYS_LOG_MSGDETAIL. It sits apart from
	 * SYS_LOG_MSGDETAIL_DELETE_INTERVAL, which is a separate int.
	 */
	public boolean SYS_LOG_MSGDETAIL = false;

	/**
	 * Starts true, unlike the other flags in this group, but init replaces it with whatever
	 * Util.getBool4String makes of GENERAL.SYS_ENABLE_CSC.
	 */
	public boolean SYS_ENABLE_CSC = true;

	/**
	 * Boolean from GENERAL.SYS_USE_TBOX, saved with Util.getStr4Bool.
	 */
	public boolean SYS_USE_TBOX = false;

	/**
	 * SYS_LOG_USERACTION and SYS_LOG_AUDIT below are two independent GENERAL flags, read and saved
	 * one after the other.
	 */
	public boolean SYS_LOG_USERACTION = false;

	public boolean SYS_LOG_AUDIT = false;

	/**
	 * The one int in the logging group, parsed with Util.getInt4String; the initializer is 2000.
	 */
	public int SYS_LOG_MAXSIZE = 2000;

	/**
	 * The three trace flags and SYS_LOG_THREADTRACE are separate booleans; nothing here makes one
	 * depend on another.
	 */
	public boolean SYS_ENABLE_MAIL_TRACE = false;

	public boolean SYS_ENABLE_THREADTRACE = false;

	public boolean SYS_LOG_THREADTRACE = false;

	/**
	 * Last of the GENERAL logging and tracing flags read by init.
	 */
	public boolean SYS_ENABLE_MEMORYTRACE = false;

	/**
	 * One of the guarded fields: init assigns it only when GENERAL.SYS_DEFAULT_ENCODING is not the
	 * empty string, so a blank element keeps the initializer.
	 */
	public String SYS_DEFAULT_ENCODING = "GBK";

	/**
	 * Guarded the same way, so a blank element keeps the string "0". It is a String, not an int,
	 * and save writes it without escaping.
	 */
	public String SYS_FILTER_ACTION_TYPE = "0";

	/**
	 * The intervals from here to SYS_LOG_MSGDETAIL_DELETE_INTERVAL start at 0 and are replaced by
	 * parsed GENERAL values; this class attaches no unit to them.
	 */
	public int SYS_POSTMASTER_INBOX_DELETE_INTERVAL = 0;

	/**
	 * Parsed from GENERAL.SYS_MAIL_AUTO_DELETE_INTERVAL; the _SEND variant below is read and saved
	 * separately.
	 */
	public int SYS_MAIL_AUTO_DELETE_INTERVAL = 0;

	public int SYS_MAIL_AUTO_DELETE_INTERVAL_SEND = 0;

	/**
	 * Parsed from GENERAL.SYS_LOG_DELETE_INTERVAL and saved between the two mail delete intervals
	 * and the notice interval.
	 */
	public int SYS_LOG_DELETE_INTERVAL = 0;

	public int SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL = 0;

	public int SYS_LOG_MSGDETAIL_DELETE_INTERVAL = 0;

	/**
	 * Guarded in init: only a non-empty GENERAL.SYS_INPUT_MAIL_CONVERTOR replaces the empty
	 * initializer.
	 */
	public String SYS_INPUT_MAIL_CONVERTOR = "";

	/**
	 * Guarded like SYS_DEFAULT_ENCODING, although its initializer is also empty, so for a blank
	 * element the guard gives the same result as an unconditional assignment.
	 */
	public String SYS_API_USERNAME = "";

	/**
	 * Held in decoded form: init passes a non-empty file value through Password.decode, and save
	 * passes the field through Password.encode, so the file carries the encoded text.
	 */
	public String SYS_API_PASSWORD = "";

	/**
	 * Same decode-on-read and encode-on-write handling as SYS_API_PASSWORD, also guarded against
	 * an empty file value.
	 */
	public String SYS_TOKENAUTH_PASSWORD = "";

	/**
	 * Guarded, so a blank GENERAL.SYS_OSENGIAN keeps the initializer; save writes it without
	 * escaping.
	 */
	public String SYS_OSENGIAN = "LITTLE_ENGIAN";

	/**
	 * Approval account from GENERAL, replaced only by a non-empty value and saved escaped;
	 * SYS_APPROVE_RCPT_ACCOUNT below is handled the same way.
	 */
	public String SYS_APPROVE_ACCOUNT = "";

	public String SYS_APPROVE_RCPT_ACCOUNT = "";

	/**
	 * SYS_CUSTOMACTION_MESSAGEPROCESS, NEWMAIL and SYNCUSERACCOUNT are replaced only by non-empty
	 * values; SYNCPASSWORD and LOGINCLASS further down take whatever GetParamString returns.
	 */
	public String SYS_CUSTOMACTION_MESSAGEPROCESS = "";

	public String SYS_CUSTOMACTION_NEWMAIL = "";

	public String SYS_CUSTOMACTION_SYNCUSERACCOUNT = "";

	/**
	 * Parsed only when the element is non-empty, so a blank element leaves 0 in place without
	 * calling Util.getInt4String.
	 */
	public int SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL = 0;

	/**
	 * Assigned unconditionally from GENERAL.SYS_CUSTOMACTION_SYNCPASSWORD and saved escaped, not
	 * through Password.
	 */
	public String SYS_CUSTOMACTION_SYNCPASSWORD = "";

	/**
	 * Assigned unconditionally from GENERAL.SYS_CUSTOMACTION_LOGINCLASS.
	 */
	public String SYS_CUSTOMACTION_LOGINCLASS = "";

	/**
	 * Guarded in init: only a non-empty GENERAL.SYS_WEB_AUTH_CLASS replaces the initializer.
	 */
	public String SYS_WEB_AUTH_CLASS = "";

	/**
	 * Read twice by init, first behind a non-empty guard and then unconditionally, so the second
	 * read decides the final value even when it is empty.
	 */
	public String SYS_WEB_TEMP_PATH = "";

	/**
	 * Assigned unconditionally from GENERAL.SYS_TEMP_PATH; save escapes it.
	 */
	public String SYS_TEMP_PATH = "";

	/**
	 * Assigned unconditionally from GENERAL.SYS_LOG_PATH, with no fallback for a blank element.
	 */
	public String SYS_LOG_PATH = "";

	/**
	 * Boolean from GENERAL.SYS_APPROVE_NEWAPPROVENOTE, read through the shared sTemp variable.
	 */
	public boolean SYS_APPROVE_NEWAPPROVENOTE = false;

	/**
	 * Int from GENERAL.SYS_APPROVE_NOTE_PERIOD, parsed with Util.getInt4String and saved right
	 * after the flag above.
	 */
	public int SYS_APPROVE_NOTE_PERIOD = 0;

	/**
	 * Read from GENERAL.SYS_GATEWAY_MODE with Util.getBool4String and saved with Util.getStr4Bool.
	 */
	public boolean SYS_GATEWAY_MODE = false; // 是否使用网关模式

	public boolean SYS_ONLYUSEALIAS = false; // 是否只使用别名发送邮件

	/**
	 * Read from GENERAL.SYS_GATEWAY_AUTH_BACKEND before SYS_GATEWAY_DEFAULT_DOMAIN and
	 * SYS_ONLYUSEALIAS.
	 */
	public boolean SYS_GATEWAY_AUTH_BACKEND = false; // 网关后台发送是否认证邮件发送用户

	/**
	 * Assigned unconditionally from GENERAL.SYS_GATEWAY_DEFAULT_DOMAIN and saved escaped.
	 */
	public String SYS_GATEWAY_DEFAULT_DOMAIN = ""; // 缺省域名，类似于@example.com

	/**
	 * Boolean read from and saved to GENERAL; it is the last GENERAL element save writes.
	 */
	public boolean SYS_CANNOT_WITHDRAW_IFREAD = false;

	/**
	 * Read from the MAILSTORE section, which holds only this field and MAILSTORE_PORT; save writes
	 * the server text without escaping.
	 */
	public String MAILSTORE_SERVER = "127.0.0.1";

	/**
	 * Parsed from MAILSTORE.MAILSTORE_PORT with Util.getInt4String.
	 */
	public int MAILSTORE_PORT = 8890;

	// ---------------job----------------
	public int JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = 1;

	/**
	 * Both JOB_ intervals, and JOB_SENDSOMETIME below, are read from and saved to the GENERAL
	 * section, not a section of their own.
	 */
	public int JOB_AUTO_MAKEUSERINDEX_INTERVAL = 1;

	public String USERUTIL_DB_PATH = "";

	/**
	 * Parsed from GENERAL.JOB_SENDSOMETIME; save writes it between SYS_CLEAR_TXTUSERCACHE_INTERVAL
	 * and SYS_LOG_DIRECTLY.
	 */
	public int JOB_SENDSOMETIME = 10;

	//----------------WireLess MODEM START ----------------------
	public int WM_SMS_SEND_INTERVAL = 10;

	/**
	 * The WM_SMS_ settings, including WM_SMS_SEND_INTERVAL just above, are read from the SMS
	 * section and saved back there.
	 */
	public boolean WM_SMS_ENABLE = false;

	/**
	 * Port text from SMS.WM_SMS_PORT, assigned with no empty check and saved escaped.
	 */
	public String WM_SMS_PORT = "com1:";

	/**
	 * Parsed from SMS.WM_SMS_BAUD_RATE; the initializer 9600 holds only until init runs.
	 */
	public int WM_SMS_BAUD_RATE = 9600;

	/**
	 * Text from SMS.WM_SMS_SMSC, saved escaped.
	 */
	public String WM_SMS_SMSC = "";

	/**
	 * Parsed from SMS.WM_SMS_MAX_LEN; this class does not check any message against it.
	 */
	public int WM_SMS_MAX_LEN = 140;

	/**
	 * Text from SMS.WM_SMS_SEND_FREQ, stored as a string; nothing here parses it.
	 */
	public String WM_SMS_SEND_FREQ = "";

	/**
	 * Parsed from SMS.WM_SMS_FAIL_RETRY_TIMES; starts at 0.
	 */
	public int WM_SMS_FAIL_RETRY_TIMES = 0;

	public int WM_SMS_SEND_FREQ_FreqTimes = 0;

	public int WM_SMS_SEND_FREQ_Intervals = 0;

	/**
	 * Class name text from SMS.WM_SMS_SENDCLASS, assigned unconditionally, so a blank element
	 * replaces the initializer.
	 */
	public String WM_SMS_SENDCLASS = "dorvetix.mobile.sms.SendSMS";

	/**
	 * The four WM_SMS_TURBOSMS_ settings come from the SMS section. The password among them is
	 * kept as read, with no Password.decode, and saved escaped instead of encoded.
	 */
	public String WM_SMS_TURBOSMS_SERVER = "";

	/**
	 * Parsed from SMS.WM_SMS_TURBOSMS_PORT; 9332 is only the starting value.
	 */
	public int WM_SMS_TURBOSMS_PORT = 9332;

	public String WM_SMS_TURBOSMS_USERNAME = "";

	public String WM_SMS_TURBOSMS_PASSWORD = "";

	/**
	 * Read from WEBMAIL.WM_IE_RECORD_MAC, not from SMS, despite being declared among the SMS
	 * fields.
	 */
	public boolean WM_IE_RECORD_MAC = false;

	/**
	 * Starts true; read from WEBMAIL.WM_REGUSER_DIRECT.
	 */
	public boolean WM_REGUSER_DIRECT = true;

	/**
	 * Read from WEBMAIL.WM_REG_ALLOW_SELECT_ORGLIST.
	 */
	public boolean WM_REG_ALLOW_SELECT_ORGLIST = false;

	/**
	 * Static, so init on any instance overwrites it for all instances; saved escaped under
	 * WEBMAIL.
	 */
	public static String WM_ORG_ORDERBY = "asc";

	/**
	 * Parsed from WEBMAIL.WM_MESSAGE_SEND_INTERVAL, not from the SMS section.
	 */
	public int WM_MESSAGE_SEND_INTERVAL = 10;

	/**
	 * The only MMS flag. init reads it from the MMS section, and the gateway, port, URL and send
	 * class below come from there too.
	 */
	public boolean WM_MMS_ENABLE = false;

	/**
	 * Read from WEBMAIL.WM_MSGVIEW_URL_ENABLE together with WM_MSGVIEW_URL_PREFIX.
	 */
	public boolean WM_MSGVIEW_URL_ENABLE = false;

	/**
	 * Webmail host text from WEBMAIL.WM_WEBMAIL_SERVER; the port and prefix below are read right
	 * after it.
	 */
	public String WM_WEBMAIL_SERVER = "";

	/**
	 * Parsed from WEBMAIL.WM_WEBMAIL_PORT; 8080 is only the starting value.
	 */
	public int WM_WEBMAIL_PORT = 8080;

	/**
	 * Static, as are the second webmail fields after it, so each init overwrites the values every
	 * instance sees.
	 */
	public static String WM_WEBMAIL_SERVER_DESC = "";

	/**
	 * Static host of the second webmail server from WEBMAIL; its port, prefix and description
	 * follow and are also static.
	 */
	public static String WM_SENCOND_WEBMAIL_SERVER = "";

	/**
	 * Static port parsed from WEBMAIL.WM_SENCOND_WEBMAIL_PORT; the misspelled element name must
	 * stay as is to match the key init reads.
	 */
	public static int WM_SENCOND_WEBMAIL_PORT = 8080;

	public static String WM_SENCOND_WEBMAIL_PREFIX = "";

	public static String WM_SENCOND_WEBMAIL_DESC = "";

	/**
	 * The WM_PORTAL_ fields are static and read from WEBMAIL. save writes the URL, username and
	 * password raw, with neither Util.htmlspecialchars nor Password.encode.
	 */
	public static String WM_PORTAL_URL = "";

	public static String WM_PORTAL_USERNAME = "";

	public static String WM_PORTAL_PWD = "";

	/**
	 * Starts true; replaced by Util.getBool4String of WEBMAIL.WM_PORTAL_DISABLE.
	 */
	public static boolean WM_PORTAL_DISABLE = true;

	/**
	 * If WEBMAIL.WM_WEBMAIL_OFFICE_PREVIEW_SERVER reads as empty, init puts back the same default
	 * as this initializer.
	 */
	public String WM_WEBMAIL_OFFICE_PREVIEW_SERVER = "127.0.0.1";

	/**
	 * init maps a parsed value of 0 back to 8100, so this default also survives a zero in the
	 * file.
	 */
	public int WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT = 8100;

	/**
	 * Path text from WEBMAIL.WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH; save writes it without
	 * escaping.
	 */
	public String WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH = "";

	/**
	 * Prefix text for the webmail host, saved escaped next to WM_WEBMAIL_PORT.
	 */
	public String WM_WEBMAIL_PREFIX = "";

	/**
	 * Prefix text from WEBMAIL.WM_MSGVIEW_URL_PREFIX, saved escaped right after
	 * WM_MSGVIEW_URL_ENABLE.
	 */
	public String WM_MSGVIEW_URL_PREFIX = "";

	/**
	 * Read from the MMS section even though init assigns it in the middle of the WEBMAIL block.
	 */
	public String WM_MMS_GATEWAY = "10.0.0.172";

	/**
	 * Parsed from MMS.WM_MMS_PORT with Util.getInt4String.
	 */
	public int WM_MMS_PORT = 9201;

	public String WM_MMS_URL = "http://mmsc.monternet.com";

	/**
	 * Class name text from MMS.WM_MMS_SENDCLASS, saved escaped.
	 */
	public String WM_MMS_SENDCLASS = "";

	/**
	 * The autocomplete settings from here to WM_AUTOCOMPLETE_NUM are read from WEBMAIL in
	 * declaration order; two of the flags start true.
	 */
	public boolean WM_ENABLE_USERACCOUNT_AUTOCOMPLETE = true;

	public boolean WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN = false;

	public boolean WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME = false;

	/**
	 * Starts true; the general autocomplete flag, separate from the user-account one above.
	 */
	public boolean WM_ENABLE_AUTOCOMPLETE = true;

	public boolean WM_AUTOCOMPLETE_SHOW_DEPAREMENT = false;

	/**
	 * Parsed from WEBMAIL.WM_AUTOCOMPLETE_NUM; the initializer 20 is replaced by whatever
	 * Util.getInt4String returns.
	 */
	public int WM_AUTOCOMPLETE_NUM = 20;

	/**
	 * The WEBMAIL flags from here to WM_DISABLE_SYS_SUGGEST are each read with Util.getBool4String
	 * and written with Util.getStr4Bool under an element of the same name.
	 */
	public boolean WM_AUTO_NEWMAIL = false;

	public boolean WM_NEED_SIGNFOR = false;

	public boolean WM_CACHE_MAILINDEX = false;

	public boolean WM_ALLOW_DOMAIN_ADDADDRFROMSYS = false;

	public boolean WM_ALLOW_PERSONAL_ADDADDRFROMSYS = false;

	/**
	 * Starts true, as do WM_CAN_SEND_GROUP, WM_CAN_ORG_SEND_GROUP and several WM_ENABLE_ feature
	 * flags below; init replaces every one of them with the file value.
	 */
	public boolean WM_ALLOW_PERSONAL_OUTPUT_ORGLIST = true;

	public boolean WM_ONLY_SHOW_SUB_ORGLIST = false;

	public boolean WM_CAN_SEND_GROUP = true;

	public boolean WM_CAN_ORG_SEND_GROUP = true;

	public boolean WM_ORG_SEND_SHOW_SUBDEPT = false;

	/**
	 * Bulletin settings: enabling, placement in the fast zone and showing on the index page are
	 * three separate booleans.
	 */
	public boolean WM_ENABLE_BULLETIN = false;

	public boolean WM_BULLETIN_IN_FAST_ZONE = false;

	public boolean WM_ENABLE_INDEX_SHOW_BULLETIN = false;

	/**
	 * WM_MAILBOX_HIDE_SPAMBOX, VIRUSBOX and EXCEPTION are three independent booleans read and
	 * saved one after another.
	 */
	public boolean WM_MAILBOX_HIDE_SPAMBOX = false;

	public boolean WM_MAILBOX_HIDE_VIRUSBOX = false;

	public boolean WM_MAILBOX_HIDE_EXCEPTION = false;

	/**
	 * The WM_ENABLE_ feature flags from here to WM_ENABLE_ORG all start true until init reads
	 * them.
	 */
	public boolean WM_ENABLE_SCHEDULER = true;

	public boolean WM_ENABLE_BOOKMARK = true;

	public boolean WM_ENABLE_ADDRESSBOOK = true;

	public boolean WM_ENABLE_SHOW_REGUSER = true;

	public boolean WM_ENABLE_SHOW_ADMIN = true;

	public boolean WM_ENABLE_ORG = true;

	public boolean WM_ONLY_SHOW_SHARE_ORG = false;

	/**
	 * Webmail copy of the force-safe-login flag; SEC_ENABLE_FORCE_SAFELOGIN is a separate field
	 * read from the SEC section.
	 */
	public boolean WM_ENABLE_FORCE_SAFELOGIN = true;

	public boolean WM_AUTOSAVE_SENDADDRESS = true;

	public boolean WM_DISABLE_SYS_SUGGEST = false;

	/**
	 * Int from WEBMAIL.WM_MAINPAGE_STYLE; init reads it right before the MMS settings.
	 */
	public int WM_MAINPAGE_STYLE = 0;

	/**
	 * Instance int from WEBMAIL.WM_LARGEFILE_INTERVAL, while the other large-file settings below
	 * are static.
	 */
	public int WM_LARGEFILE_INTERVAL = 30;

	/**
	 * Static, starting at -1; init replaces it with the parsed WEBMAIL value, as it does for
	 * WM_LARGEFILE_MAX_SIZE.
	 */
	public static int WM_LARGEFILE_DOWNLOAD_NUM = -1;

	public static int WM_LARGEFILE_MAX_SIZE = -1;

	/**
	 * Static flag. save writes it by plain concatenation, so the file gets Java's true or false
	 * rather than the output of Util.getStr4Bool.
	 */
	public static boolean WM_LARGEFILE_AUTO_SENDMAIL_AWOKE = false;

	/**
	 * Static, starting at -1; parsed from WEBMAIL.WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS.
	 */
	public static int WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS = -1;

	/**
	 * The four WM_ALLOWS_ strings are static, copied from WEBMAIL as read and saved without
	 * escaping.
	 */
	public static String WM_ALLOWS_MAIL_UPLOAD_FILE = "";

	public static String WM_ALLOWS_NETDISK_UPLOAD_FILE = "";

	public static String WM_ALLOWS_LARGE_FILE_UPLOAD_FILE = "";

	public static String WM_ALLOWS_BULLETIN_UPLOAD_FILE = "";

	/**
	 * The static strings WM_COMMON_CONTACT through WM_USER_GROUP come from WEBMAIL and are saved
	 * without escaping, in a block after the large-file settings.
	 */
	public static String WM_COMMON_CONTACT = "";

	public static String WM_ENTERPRISE_ORG = "";

	public static String WM_PERSONAL_ADDRESS = "";

	public static String WM_USER_GROUP = "";

	/**
	 * Static flag saved by plain concatenation rather than Util.getStr4Bool.
	 */
	public static boolean WM_HIDE_ADD_ADDRESS_FROM_ORG = false;

	/**
	 * Static string from WEBMAIL.WM_PUBLIC_ADDRESS, saved without escaping.
	 */
	public static String WM_PUBLIC_ADDRESS = "";

	/**
	 * The static flags WM_DISABLED_PRINT_SCREEN and WM_DISABLED_MD5 are read with
	 * Util.getBool4String and saved by plain concatenation.
	 */
	public static boolean WM_DISABLED_PRINT_SCREEN = false;

	public static boolean WM_DISABLED_MD5 = false;

	/**
	 * Static string from WEBMAIL.WM_DEFAULT_ENCODETYPE, saved without escaping.
	 */
	public static String WM_DEFAULT_ENCODETYPE = "";

	/**
	 * Static flag from WEBMAIL.WM_DISABLED_USER_LOG, saved by plain concatenation.
	 */
	public static boolean WM_DISABLED_USER_LOG = false;

	/**
	 * Static fast-zone flags for public addresses and enterprise contacts, both saved by plain
	 * concatenation.
	 */
	public static boolean WM_PUBLIC_ADDRESS_IN_FAST_ZONE = false;

	public static boolean WM_ENTERPRISE_CONTACT_IN_FAST_ZONE = false;

	/**
	 * Static download and draft flags, read with Util.getBool4String and saved by plain
	 * concatenation.
	 */
	public static boolean WM_DISABLED_DOWNLOAD_MAIL = false;

	public static boolean WM_DISABLED_DEFAULT_SAVEDRAFT = false;

	/**
	 * Static; read from WEBMAIL.WM_HIDE_UNREAD_MAILBOX and saved by concatenation.
	 */
	public static boolean WM_HIDE_UNREAD_MAILBOX = false;

	/**
	 * Static; read together with the portal settings and saved with Util.getStr4Bool.
	 */
	public static boolean WM_HIDE_SINGLE_NODE = false;

	/**
	 * Static; the one flag in this address group that save writes with Util.getStr4Bool.
	 */
	public static boolean WM_ADDRESS_HIDE_USERGROUP = false;

	/**
	 * Starts as null instead of an empty string; init replaces it with whatever GetParamString
	 * returns for WEBMAIL.WM_ADDRESS_SEARCRANGE.
	 */
	public static String WM_ADDRESS_SEARCRANGE = null;

	/**
	 * Also starts as null and is filled from WEBMAIL.WM_ADDRESS_SHOW_FIELD.
	 */
	public static String WM_ADDRESS_SHOW_FIELD = null;

	/**
	 * Static string from WEBMAIL.WM_BULLETIN, saved without escaping.
	 */
	public static String WM_BULLETIN = "";

	/**
	 * The only field of this static group that init guards: it is replaced only when the element's
	 * value has a length above 0, so a blank element keeps "ABCDE".
	 */
	public static String WM_ADDRESS_LIST_SELECTOR_ORDER = "ABCDE";

	/**
	 * The CTRL_ settings are read from and saved to the CTRL section, together with the
	 * CTRLCLIENT_ and _BRATAREN client fields below.
	 */
	public int CTRL_LISTEN_SIZE = 64;

	public int STD_CTRL_TIMEOUT = 30;

	/**
	 * Parsed from CTRL.CTRL_PORT; 9870 is only the starting value.
	 */
	public int CTRL_PORT = 9870;

	public int MAX_CTRL_THREADS = 5;

	/**
	 * Username text, saved escaped; the password below is decoded on read and encoded on save.
	 */
	public String CTRL_USERNAME = "";

	/**
	 * Held decoded: init reads CTRL.CTRL_PASSWORD into this field and then replaces it with
	 * Password.decode of itself.
	 */
	public String CTRL_PASSWORD = "";

	/**
	 * Allow-list text from CTRL.CTRL_ALLOW_IP, stored unparsed.
	 */
	public String CTRL_ALLOW_IP = "";

	/**
	 * Server address text from CTRL.CTRL_SERVER_IP; save writes it under CTRL even though the
	 * client fields follow a separate heading there.
	 */
	public String CTRL_SERVER_IP = "";

	// 用于连接turboim
	public boolean CTRLCLIENT_ENABLE_BRATAREN = true;

	/**
	 * Parsed from CTRL.CTRLCLIENT_THREAD_NUM_BRATAREN; the flag above starts true.
	 */
	public int CTRLCLIENT_THREAD_NUM_BRATAREN = 5;

	/**
	 * Host text for the _BRATAREN client; its default is replaced by init like any other field.
	 */
	public String CTRL_SERVER_IP_BRATAREN = "127.0.0.1";

	/**
	 * Parsed from CTRL.CTRL_SERVER_PORT_BRATAREN.
	 */
	public int CTRL_SERVER_PORT_BRATAREN = 9871;

	public String CTRL_SERVER_USERNAME_BRATAREN = "";

	/**
	 * Read and saved as plain text: unlike CTRL_PASSWORD, it goes through neither Password.decode
	 * nor Password.encode, only Util.htmlspecialchars on save.
	 */
	public String CTRL_SERVER_PASSWORD_BRATAREN = "";

	/**
	 * The DB_ settings come from the DBAUTH section; the initializer holds a JDBC URL that init
	 * replaces unconditionally.
	 */
	public String DB_URL = "jdbc:mysql://127.0.0.1/maildata";

	/**
	 * Driver class name text; this class only stores and saves it.
	 */
	public String DB_DRIVER = "com.mysql.jdbc.Driver";

	public String DB_USER = "";

	/**
	 * Held decoded: init calls Password.decode on the file value with no empty check, and save
	 * writes Password.encode of the field.
	 */
	public String DB_PASSWORD = "";

	/**
	 * DB_MAXCONN, the two timeouts and DB_MAXCHECKOUT are ints parsed from DBAUTH with
	 * Util.getInt4String.
	 */
	public int DB_MAXCONN = 10;

	public int DB_IDLETIMEOUT = 30;

	public int DB_CHECKOUTTIMEOUT = 600;

	public int DB_MAXCHECKOUT = 10;

	/**
	 * The LDAP_ connection settings are read from the LDAPAUTH section and saved back there.
	 */
	public String LDAP_SERVER = "127.0.0.1";

	/**
	 * Parsed from LDAPAUTH.LDAP_PORT without a fallback, unlike LDAP_SSL_PORT below.
	 */
	public int LDAP_PORT = 389;

	/**
	 * init maps a parsed 0 back to 636, so this default survives a zero value in the file.
	 */
	public int LDAP_SSL_PORT = 636;

	/**
	 * Key store path text, saved escaped.
	 */
	public String LDAP_KEY_STORE = "";

	/**
	 * Read and saved as escaped plain text, without Password.decode or Password.encode.
	 */
	public String LDAP_KEY_STORE_PASSWORD = "";

	/**
	 * Base DN text from LDAPAUTH.LDAP_BASE_DN, saved escaped.
	 */
	public String LDAP_BASE_DN = "";

	/**
	 * One list object per TMConfig. init clears its ouList and refills it from the OU elements
	 * under LDAPAUTH.LDAP_OU_LIST, keeping the first OU for each OUID.
	 */
	public LDAPOUList LDAP_OU_LIST = new LDAPOUList();

	/**
	 * Admin DN text from LDAPAUTH.LDAP_ADMIN_DN, saved escaped.
	 */
	public String LDAP_ADMIN_DN = "";

	/**
	 * Held decoded: Password.decode on read, Password.encode on save.
	 */
	public String LDAP_PASSWORD = "";

	/**
	 * Static, non-final names for the three values of LDAP_AUTO_SYNC_DELETEACTION; init stores the
	 * file's text without checking it against them.
	 */
	public static String LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE = "NONE";

	public static String LDAP_AUTO_SYNC_DELETEACTION_TYPE_DELETE = "DELETE";

	public static String LDAP_AUTO_SYNC_DELETEACTION_TYPE_DISABLE = "DISABLE";

	/**
	 * Starts as the NONE value. init fills it from AD_AUTO_SYNC_DELETEACTION, or from
	 * LDAP_AUTO_SYNC_DELETEACTION when the first is null or empty.
	 */
	public String LDAP_AUTO_SYNC_DELETEACTION = LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE;

	/**
	 * Names for the org delete action, which has no DISABLE value.
	 */
	public static String LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_NONE = "NONE";

	public static String LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_DELETE = "DELETE";

	/**
	 * Filled only from LDAPAUTH.LDAP_AUTO_SYNC_ORG_DELETEACTION; this one has no AD_ variant.
	 */
	public String LDAP_AUTO_SYNC_ORG_DELETEACTION = LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_NONE;

	/**
	 * Starts true. Filled from AD_DISABLE_WRITE_AD, falling back to LDAP_DISABLE_WRITE_LDAP when
	 * that is null or empty.
	 */
	public boolean LDAP_DISABLE_WRITE_LDAP = true;

	/**
	 * Names for TO_LDAP_AUTO_SYNC_DELETEACTION, using the same three texts as the LDAP_ set.
	 */
	public static String TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE = "NONE";

	public static String TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_DELETE = "DELETE";

	public static String TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_DISABLE = "DISABLE";

	/**
	 * Filled from TO_AD_AUTO_SYNC_DELETEACTION through GetParamString_null, then from
	 * TO_LDAP_AUTO_SYNC_DELETEACTION if that gave null or empty.
	 */
	public String TO_LDAP_AUTO_SYNC_DELETEACTION = TO_LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE;

	/**
	 * Names for the TO_LDAP org action; BACKUP_DELETE is the value found only in this set.
	 */
	public static String TO_LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_NONE = "NONE";

	public static String TO_LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_DELETE = "DELETE";

	public static String TO_LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_BACKUP_DELETE = "BACKUP_DELETE";

	/**
	 * Filled through GetParamString_null from its own key; init tries no second key for it.
	 */
	public String TO_LDAP_AUTO_SYNC_ORG_DELETEACTION = TO_LDAP_AUTO_SYNC_ORG_DELETEACTION_TYPE_NONE;

	/**
	 * Static names for the three texts LDAP_USER_EXIST_ACTION may hold.
	 */
	public static String LDAP_USER_EXIST_ACTION_NOTICE = "NOTICE";

	public static String LDAP_USER_EXIST_ACTION_ENABLE = "ENABLE";

	public static String LDAP_USER_EXIST_ACTION_NOTICE_ENABLE = "NOTICE_ENABLE";


	/**
	 * Static: filled from AD_USER_EXIST_ACTION, or from LDAP_USER_EXIST_ACTION when the first is
	 * null or empty, and shared by every instance.
	 */
	public static String LDAP_USER_EXIST_ACTION = LDAP_USER_EXIST_ACTION_NOTICE;

	/**
	 * Starts at -1; parsed after the AD_/LDAP_ fallback has chosen between AD_AUTO_SYNC_INTERVAL
	 * and LDAP_AUTO_SYNC_INTERVAL.
	 */
	public int LDAP_AUTO_SYNC_INTERVAL = -1;
	
	/**
	 * Static. Filled from AD_AUTO_SYNC_DEFAULT_PASSWORD, falling back to
	 * LDAP_AUTO_SYNC_DEFAULT_PASSWORD, and saved raw under the LDAP_ name without Password.encode.
	 */
	public static String LDAP_AUTO_SYNC_DEFAULT_PASSWORD = "123456";

	/**
	 * Boolean from LDAPAUTH.LDAP_IS_NORMAL_LDAP.
	 */
	public boolean LDAP_IS_NORMAL_LDAP = false;
	
	/**
	 * LDAP_DN_FORMAT, the password attribute and encode texts, and the username field are copied
	 * from LDAPAUTH as read and saved escaped.
	 */
	public String LDAP_DN_FORMAT = "";

	public String LDAP_PASSWORD_ATTRIBUTE = "";

	public String LDAP_PASSWORD_ENCODE = "";

	/**
	 * Starts as "cn", but init assigns the file value unconditionally, so a blank element leaves
	 * it blank.
	 */
	public String LDAP_USERNAME_FIELD = "cn";

	/**
	 * The AUTHCENTER_ settings come from the AUTHCENTER section; init reads them as host, user,
	 * password, port, threads.
	 */
	public String AUTHCENTER_HOST = "127.0.0.1";

	public int AUTHCENTER_PORT = 8764;

	public String AUTHCENTER_USER = "";

	/**
	 * Held decoded: Password.decode on read, Password.encode on save.
	 */
	public String AUTHCENTER_PASSWORD = "";


	/**
	 * Parsed from AUTHCENTER.AUTHCENTER_THREADS; 16 is only the starting value.
	 */
	public int AUTHCENTER_THREADS = 16;

	/**
	 * The DISTRIBUTE_ settings, together with STD_DISTRIBUTE_TIMEOUT and the MAX_DISTRIBUTE_
	 * thread counts, come from the DISTRIBUTE section.
	 */
	public int DISTRIBUTE_LISTEN_SIZE = 32;

	public int STD_DISTRIBUTE_TIMEOUT = 30;

	public int DISTRIBUTE_PORT = 9835;

	public int MAX_DISTRIBUTE_SERVER_THREADS = 16;

	public int MAX_DISTRIBUTE_CLIENT_THREADS = 16;

	public String DISTRIBUTE_USERNAME = "";

	/**
	 * Held decoded: Password.decode on read, Password.encode on save.
	 */
	public String DISTRIBUTE_PASSWORD = "";

	/**
	 * Allow-list text, stored unparsed and saved escaped.
	 */
	public String DISTRIBUTE_ALLOW_IP = "";

	public boolean DISTRIBUTE_SERVER_ENABLE = false;

	public boolean DISTRIBUTE_CLIENT_ENABLE = false;

	public boolean DISTRIBUTE_SNYCUSERINFO = false;

	/**
	 * Starts true, unlike the other DISTRIBUTE flags, until init replaces it.
	 */
	public boolean DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE = true;

	public boolean DISTRIBUTE_SENDMAILBYNODES = false;

	/**
	 * Local address text from DISTRIBUTE.DISTRIBUTE_LOCAL_IP, saved escaped.
	 */
	public String DISTRIBUTE_LOCAL_IP = "";

	/**
	 * The PLUGINSERVER_ port, address text and timeout come from the PLUGINSERVER section.
	 */
	public int PLUGINSERVER_PORT = 8989;

	public String PLUGINSERVER_IP = "";

	public int PLUGINSERVER_TIMEOUT = 60;

	/**
	 * The TCPSERVER_ settings are read from TCPSERVER; the enable flag is read after the port but
	 * saved before it.
	 */
	public boolean TCPSERVER_ENABLE = false;

	public int TCPSERVER_PORT = 8988;

	public String TCPSERVER_IP = "";

	public int TCPSERVER_TIMEOUT = 60;

	public int TCPSERVER_MAX_THREADS = 64;

	public int TCPSERVER_CLIENT_MAX_THREADS = 5;
	
	/**
	 * Allow-list text, stored unparsed and saved escaped.
	 */
	public String TCPSERVER_ALLOW_IP = "";

	/**
	 * The SMAIL_ settings and MAX_SMAIL_THREADS come from the SENDMAIL section.
	 */
	public int MAX_SMAIL_THREADS = 25;

	/**
	 * SMAIL_RETRY_TIMEOUT, SMAIL_RETRY_INCR_RATIO and SMAIL_MAX_RETRY are three ints read in a
	 * row; this class stores them without combining them.
	 */
	public int SMAIL_RETRY_TIMEOUT = 480;

	public int SMAIL_RETRY_INCR_RATIO = 16;

	public int SMAIL_MAX_RETRY = 16;

	/**
	 * Bind address text, saved escaped; SMAIL_INTURN_BIND_IP is a separate flag.
	 */
	public String SMAIL_BIND_IP = "";

	public boolean SMAIL_INTURN_BIND_IP = false;

	public int SMAIL_TIMEOUT = 30;

	public boolean SMAIL_EXCEPTION_ENABLE = false;

	public boolean SMAIL_RELAY_ENABLE_SYSTEM_FILTER = false;

	public boolean SMAIL_NOT_MONITOR_SPAMORVIRUS = false;
	
	public boolean SMAIL_MONITOR_BEFORE_APPROVE = false;

	public boolean SMAIL_APPROVE_SEND_SELF = false;

	public boolean SMAIL_APPROVE_RCPT_AS_WHOLE = false;

	/**
	 * Starts true; replaced by the SENDMAIL flag of the same name.
	 */
	public boolean SMAIL_ADD_TID = true;

	public boolean SMAIL_APPROVE_SEND_NEEDAPPROVENOTE = false;

	public boolean SMAIL_GROUP_CONFIRM_ALL = false;

	/**
	 * A String, not a boolean, starting as "0"; save writes it escaped.
	 */
	public String SMAIL_USE_REMOTEGATEWAY = "0";

	public String SMAIL_REMOTEGATEWAY_SERVER = "";

	public String SMAIL_REMOTEGATEWAY_MAILADDRESS = "";

	/**
	 * A String starting as "NO", stored as read.
	 */
	public String SMAIL_REMOTEGATEWAY_AUTH = "NO";

	public String SMAIL_REMOTEGATEWAY_USERNAME = "";

	/**
	 * Held decoded: Password.decode on read, Password.encode on save.
	 */
	public String SMAIL_REMOTEGATEWAY_PASSWORD = "";

	/**
	 * Starts at 3 and is replaced by the parsed SENDMAIL value.
	 */
	public int SMAIL_REMOTEGATEWAY_MAX_RETRY =3;

	/**
	 * Starts at -1 and is replaced by the parsed SENDMAIL value.
	 */
	public int SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE = -1;
	

	/**
	 * Read with SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION; both flags sit beside the gcl_SENDMAIL and
	 * sfcl_SENDMAIL lists that init also fills from SENDMAIL.
	 */
	public boolean SMAIL_USE_GATEWAY_CONDITION = false;

	public boolean SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION = false;

	/**
	 * A String starting as "0", saved without escaping.
	 */
	public String SMAIL_HELO_TYPE = "0";

	public boolean SMAIL_LOG_SESSION = false;

	public boolean SMAIL_ENABLE_SEND_SAME_MAIL_CHECK = false;

	public boolean SMAIL_UNWINMAILDAT = false;

	public boolean SMAIL_HIDE_FROMINFO = false;

	/**
	 * The POP3_ settings, MAX_POP3_THREADS, the STD_POP3_ timeouts and the POP3 agent fields are
	 * all read from the POP3SERVER section.
	 */
	public int POP3_BADLOGIN_WAIT = 5;

	public int POP3_FAILURE_LOCKTIME = 0;

	public int MAX_POP3_THREADS = 25;

	public int STD_POP3_TIMEOUT = 30;

	public int STD_POP3_SSL_TIMEOUT = 3;

	public int POP3_LISTEN_SIZE = 64;

	/**
	 * save writes this only when ll_POP3 has no listeners; with listeners the file carries
	 * POP3_LISTENERS instead.
	 */
	public int POP3_PORT = 110;

	/**
	 * Starts at -1; parsed from POP3SERVER.POP3_MIN_VIRT_MEM_SPACE.
	 */
	public int POP3_MIN_VIRT_MEM_SPACE = -1;

	public int POP3_MAX_FAILURE_NUM = 32;

	public int POP3_MAX_ACCESS_FREQ = 5;

	/**
	 * Greeting text from POP3SERVER, saved escaped.
	 */
	public String POP3_HELLO_MESSAGE = "";

	public int POP3_MAX_CUR_ACCESS = 5;

	/**
	 * The white-list and no-auth address texts are stored unparsed and saved escaped.
	 */
	public String POP3_ACCESS_CONTROL_WHITELIST = "";

	public String POP3_NOAUTH_IPS = "";
	
	/**
	 * POP3_MAX_CMDNUM_BEFORE_AUTH and POP3_MAX_INVAILD_CMDNUM both start at 32.
	 */
	public int POP3_MAX_CMDNUM_BEFORE_AUTH = 32;

    public int POP3_MAX_INVAILD_CMDNUM = 32;
    
    public boolean POP3_LOG_SESSION = false;
    public int POP3_AGENT_RUN_INTERVAL = 300;
    public int POP3_READCMD_TIMEOUT = 30;

    /**
     * The POP3 agent thread count and its two NOT_ flags are read right after
     * POP3_READCMD_TIMEOUT.
     */
    public int MAX_POP3AGENT_THREADS = 3;
    
    public boolean POP3_AGENT_NOT_ANTISPAM = false;
    
    public boolean POP3_AGENT_NOT_ANTIVIRUS = false;
    
    /**
     * Like POP3_PORT, save writes this only when ll_POP3 is empty.
     */
    public boolean POP3_USE_SSL = false;
    
    public boolean POP3_FORCE_DELETE = false;
    
    public boolean POP3_DISABLE_SETREAD = false;
    
    /**
     * Prefix text, saved without escaping.
     */
    public String POP3_MSGID_PREFIX = "";
    
    /**
     * Time text, stored as read and saved without escaping; this class does not parse it.
     */
    public String POP3_ONLY_RCVFROMTIME = "";
    
    public int POP3_ONLY_POP3_DAYS = 0;

    /**
     * The POP3AGENT_UNIACCOUNT_ settings are read from POP3SERVER; the password among them is
     * stored as read and saved escaped, not through Password.
     */
    public boolean POP3AGENT_UNIACCOUNT_ENABLE = false;
    public String POP3AGENT_UNIACCOUNT_SERVER = "";
    public String POP3AGENT_UNIACCOUNT_USERNAME = "";
    public String POP3AGENT_UNIACCOUNT_PASSWORD = "";
    public int POP3AGENT_UNIACCOUNT_PORT = 110;
    public boolean POP3AGENT_UNIACCOUNT_REMOVEMESSAGE = false;
    public boolean POP3AGENT_UNIACCOUNT_SSL = false;
    /**
     * Starts as "new"; init assigns the file text unconditionally.
     */
    public String POP3AGENT_UNIACCOUNT_MOVETO = "new";

	/**
	 * The IMAP4_ settings, MAX_IMAP4_THREADS and the STD_IMAP4_ timeouts come from IMAP4SERVER.
	 */
	public int IMAP4_BADLOGIN_WAIT = 5;

	public int IMAP4_MAX_FAILURE_NUM = 3;

	public int IMAP4_FAILURE_LOCKTIME = 0;

	public int MAX_IMAP4_THREADS = 25;

	public int STD_IMAP4_TIMEOUT = 30;

	public int STD_IMAP4_SSL_TIMEOUT = 3;

	public int IMAP4_LISTEN_SIZE = 64;

	/**
	 * save writes this only when ll_IMAP4 has no listeners.
	 */
	public int IMAP4_PORT = 143;

	/**
	 * Greeting text; unlike POP3_HELLO_MESSAGE, save writes it without escaping.
	 */
	public String IMAP4_HELLO_MESSAGE = "";

	/**
	 * Both IMAP4 access limits start at 0 here, while the POP3 and SMTP versions start at 5.
	 */
	public int IMAP4_MAX_ACCESS_FREQ = 0;

	public int IMAP4_MAX_CUR_ACCESS = 0;

	public String IMAP4_ACCESS_CONTROL_WHITELIST = "";

	public String IMAP4_NOAUTH_IPS = "";
	
	/**
	 * Written only when ll_IMAP4 is empty, the same rule as IMAP4_PORT.
	 */
	public boolean IMAP4_USE_SSL = false;

	public boolean IMAP4_LOG_SESSION = false;
	
	/**
	 * Two separate content-logging booleans, saved after the IMAP4 listener list.
	 */
	public boolean IMAP4_LOG_C2S_ORGCONTENT = false;
	
	public boolean IMAP4_LOG_S2C_ORGCONTENT = false;
	
	public int IMAP4_MAX_CMDNUM_BEFORE_AUTH = 32;

	public int IMAP4_MAX_INVAILD_CMDNUM = 32;
	
	public int IMAP4_READCMD_TIMEOUT = 30;

	/**
	 * The XMPP_C2S_ settings and the video and audio server fields come from the XMPP section.
	 */
	public int XMPP_C2S_LISTEN_SIZE = 64;

	public int XMPP_C2S_MAX_XML_ERROR_TIMES = 3;

	public int XMPP_C2S_SESSION_TIMEOUT = 60;

	public int XMPP_C2S_TIMEOUT = 60;

	public int XMPP_C2S_MAX_THREADS = 32;

	/**
	 * Parsed from XMPP.XMPP_C2S_MAX_THREADS_PRE, separate from XMPP_C2S_MAX_THREADS.
	 */
	public int XMPP_C2S_MAX_THREADS_PRE = 5;

	public int XMPP_C2S_SOCKETLIST_GROUP = 3;
	
	public boolean XMPP_C2S_LOG_SESSION = false;
	
	/**
	 * init reads this enable flag last in the XMPP block, after the server fields.
	 */
	public boolean XMPP_C2S_ENABLE = false;

	/**
	 * Several XMPP_C2S_ flags start true; init replaces each with the file's value.
	 */
	public boolean XMPP_C2S_LOG_MESSAGE = true;

	public boolean XMPP_C2S_ENABLE_MESSAGEQUEUE = true;

	public boolean XMPP_C2S_SHOW_NOTDEPTMENTUSERS = true;

	public boolean XMPP_C2S_SHOW_NOTENABLEXMPPP = true;

	public boolean XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT = true;

	public boolean XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED = true;

	/**
	 * Bulletin URL text, saved escaped.
	 */
	public String XMPP_C2S_BULLETIN_URL = "";

	public boolean XMPP_C2S_BULLETIN_ENABLE_CAS = false;

	/**
	 * Video and audio server host texts with their ports; the AUDEOSERVER spelling is part of the
	 * element names, so it must stay as is to match existing files.
	 */
	public String XMPP_VIDEOSERVER = "";

	public int XMPP_VIDEOSERVER_PORT = 6822;

	public String XMPP_AUDEOSERVER = "";

	public int XMPP_AUDEOSERVER_PORT = 6823;

	/**
	 * The TRANSPROXY_ settings come from TRANSPROXY; its listeners go into ll_TRANSPROXY.
	 */
	public boolean TRANSPROXY_ENABLE = false;

	public int TRANSPROXY_LISTEN_SIZE = 32;

	public int TRANSPROXY_SESSION_TIMEOUT = 60;

	public int TRANSPROXY_TIMEOUT = 60;

	public int TRANSPROXY_MAX_THREADS = 32;

	/**
	 * The BICALL_ settings come from BICALL; its listeners go into ll_BICALL.
	 */
	public boolean BICALL_ENABLE = false;

	public int BICALL_LISTEN_SIZE = 32;

	public int BICALL_SESSION_TIMEOUT = 60;

	public int BICALL_TIMEOUT = 60;

	public int BICALL_MAX_THREADS = 32;

	/**
	 * The TSSERVER_ settings come from TSSERVER; its listeners go into ll_TSSERVER.
	 */
	public boolean TSSERVER_ENABLE = false;

	/**
	 * Starts true; replaced by TSSERVER.TSSERVER_ENABLE_DBCACHE.
	 */
	public boolean TSSERVER_ENABLE_DBCACHE = true;

	public int TSSERVER_LISTEN_SIZE = 60;

	public int TSSERVER_SESSION_TIMEOUT = 120;

	public int TSSERVER_TIMEOUT = 120;

	public int TSSERVER_MAX_THREADS = 32;

	public String TSSERVER_USERNAME = "";

	/**
	 * Held decoded: Password.decode on read, and save escapes the output of Password.encode.
	 */
	public String TSSERVER_PASSWORD = "";

	public String TSSERVER_GTS_PATH = "";

	public String TSSERVER_ALLOW_IP = "";
	
	/**
	 * Cluster address list text, stored unparsed.
	 */
	public String TSSERVER_CLUSTER_IPS = "";

	/**
	 * The TSCLIENT_ settings come from TSCLIENT; TSCLIENT_TYPE is an int with no named values
	 * here.
	 */
	public int TSCLIENT_THREAD_NUM = 60;

	public String TSCLIENT_SERVER_IP = "";

	public int TSCLIENT_SERVER_PORT = 9668;

	public int TSCLIENT_SERVER_TIMEOUT = 60;

	public String TSCLIENT_USERNAME = "";

	public String TSCLIENT_PASSWORD = "";

	public int TSCLIENT_TYPE = 0;

	/**
	 * The WATCHDOGCLIENT_ settings come from WATCHDOGCLIENT; its password is decoded on read and
	 * encoded then escaped on save.
	 */
	public String WATCHDOGCLIENT_SERVER_IP = "";

	public int WATCHDOGCLIENT_SERVER_PORT = 9699;

	public String WATCHDOGCLIENT_USERNAME = "";

	public String WATCHDOGCLIENT_PASSWORD = "";

	/**
	 * The TRSERVER_ settings come from TRSERVER; its listeners go into ll_TRSERVER.
	 */
	public boolean TRSERVER_ENABLE = false;

	public int TRSERVER_LISTEN_SIZE = 60;

	public int TRSERVER_SESSION_TIMEOUT = 120;

	public int TRSERVER_TIMEOUT = 120;

	public int TRSERVER_MAX_THREADS = 32;

	public String TRSERVER_USERNAME = "";

	public String TRSERVER_PASSWORD = "";

	public String TRSERVER_ALLOW_IP = "";

	/**
	 * The TRCLIENT_ settings come from TRCLIENT; TRCLIENT_TYPE, declared further down, belongs to
	 * the same section.
	 */
	public int TRCLIENT_THREAD_NUM = 60;

	public String TRCLIENT_SERVER_IP = "";

	public int TRCLIENT_SERVER_PORT = 9668;

	public int TRCLIENT_SERVER_TIMEOUT = 60;

	public String TRCLIENT_USERNAME = "";

	public String TRCLIENT_PASSWORD = "";

	/**
	 * The SEARCHCLIENT_ settings come from SEARCHCLIENT, with a decoded password.
	 */
	public int SEARCHCLIENT_THREAD_NUM = 60;

	public String SEARCHCLIENT_SERVER_IP = "";

	public int SEARCHCLIENT_SERVER_PORT = 9999;

	public int SEARCHCLIENT_SERVER_TIMEOUT = 60;

	public String SEARCHCLIENT_USERNAME = "";

	public String SEARCHCLIENT_PASSWORD = "";

	/**
	 * The SESSIONCLIENT_ settings come from SESSIONCLIENT; the enable flag is read first.
	 */
	public boolean SESSIONCLIENT_ENABLE = false;

	public int SESSIONCLIENT_THREAD_NUM = 60;

	public String SESSIONCLIENT_SERVER_IP = "";

	public int SESSIONCLIENT_SERVER_PORT = 9322;

	public int SESSIONCLIENT_SERVER_TIMEOUT = 60;

	public String SESSIONCLIENT_USERNAME = "";

	public String SESSIONCLIENT_PASSWORD = "";

	/**
	 * The PUSHCLIENT1_ settings come from PUSHCLIENT1, with a decoded password.
	 */
	public boolean PUSHCLIENT1_ENABLE = false;

	public int PUSHCLIENT1_THREAD_NUM = 60;

	public String PUSHCLIENT1_SERVER_IP = "";

	public int PUSHCLIENT1_SERVER_PORT = 9677;

	public int PUSHCLIENT1_SERVER_TIMEOUT = 60;

	public String PUSHCLIENT1_USERNAME = "";

	public String PUSHCLIENT1_PASSWORD = "";

	/**
	 * The ARCHIVECLIENT_ settings come from ARCHIVECLIENT; this client has no enable flag.
	 */
	public int ARCHIVECLIENT_THREAD_NUM = 60;

	public String ARCHIVECLIENT_SERVER_IP = "";

	public int ARCHIVECLIENT_SERVER_PORT = 9773;

	public int ARCHIVECLIENT_SERVER_TIMEOUT = 60;

	public String ARCHIVECLIENT_USERNAME = "";

	public String ARCHIVECLIENT_PASSWORD = "";

	/**
	 * The LOGCLIENT_ settings come from LOGCLIENT, with a decoded password.
	 */
	public boolean LOGCLIENT_ENABLE = false;

	public int LOGCLIENT_THREAD_NUM = 60;

	public String LOGCLIENT_SERVER_IP = "";

	public int LOGCLIENT_SERVER_PORT = 9677;

	public int LOGCLIENT_SERVER_TIMEOUT = 60;

	public String LOGCLIENT_USERNAME = "";

	public String LOGCLIENT_PASSWORD = "";

	/**
	 * Read from TRCLIENT and saved as the last element of that section.
	 */
	public int TRCLIENT_TYPE = 0;

	/**
	 * The SMTP_ settings, with MAX_SMTP_THREADS, MAX_MTA_OPS and the STD_SMTP_ timeouts, come from
	 * SMTPSERVER.
	 */
	public int MAX_SMTP_THREADS = 16;

	public int SMTP_MAX_RCPTS = 16;

	public int SMTP_ILLEGAL_RCPTS = 3;

	public int MAX_MTA_OPS = 32;

	public boolean SMTP_ENABLE_AUTH = false;

	public boolean SMTP_ENABLE_MUST_AUTH = false;

	public String SMTP_NOAUTH_IPS = "";

	public boolean SMTP_ENABLE_AUTH_INSYSTEM = true;

	public boolean SMTP_ENABLE_AUTH_INSYSTEM_NOTSAMEDOMAIN = false;

	public int SMTP_FAILURE_LOCKTIME = 0;

	public int SMTP_BADLOGIN_WAIT = 5;

	public boolean SMTP_ENABLE_ANTIFAKESENDER = false;

	public boolean SMTP_ENABLE_SAMEDOMAIN_FORCEAUTH = false;

	public int STD_SMTP_TIMEOUT = 300;

	public int STD_SMTP_SSL_TIMEOUT = 3;

	public int SMTP_LISTEN_SIZE = 32;

	/**
	 * save writes this only when ll_SMTP has no listeners.
	 */
	public int SMTP_PORT = 25;

	/**
	 * 100 * 1024 evaluates to 102400; the two minimum-space fields below are initialized the same
	 * way.
	 */
	public int SMTP_MAX_MESSAGE_SIZE = 100 * 1024;

	public int SMTP_MIN_DISK_SPACE = 200 * 1024;

	public int SMTP_MIN_VIRT_MEM_SPACE = 200 * 1024;

	public boolean SMTP_CHECK_MAILER_DOMAIN = false;

	public boolean SMTP_ALLOW_RELAY = false;

	public boolean SMTP_ALLOW_VRFY = true;

	public boolean SMTP_ALLOW_ETRN = true;

	public boolean SMTP_DISABLE_RSET_RESEND = false;

	public boolean SMTP_ALLOW_NULL_SENDER = true;

	/**
	 * Gateway text, separate from the gl_SMTP list of GATEWAY elements.
	 */
	public String SMTP_DEFAULT_SMTP_GATEWAYS = "";

	/**
	 * DNS host text; init assigns the file value unconditionally.
	 */
	public String SMTP_SMART_DNS_HOST = "202.96.128.68";
	
	public boolean PRIORITY_OS_DNS = false;
	
	public boolean SMTP_DNS_NOMX_USE_A = false;

	/**
	 * Greeting text; init replaces it unconditionally, so a blank element gives a blank greeting.
	 */
	public String SMTP_HELLO_MESSAGE = "DorveTix SMTP Service ready";

	public int SMTP_MAX_FAILURE_NUM = 5;
	/** 最大SendMail发送频率 */
	public int SMTP_MAX_ACCESS_FREQ = 5;

	/**
	 * The SMTP access limits, frequency above and concurrency here, both start at 5.
	 */
	public int SMTP_MAX_CUR_ACCESS = 5;
	
	/** 异常发送通知 */
	public String SMTP_LOGINSEND_ABNORMAL = "";

	/**
	 * White-list text, stored unparsed and saved escaped.
	 */
	public String SMTP_ACCESS_CONTROL_WHITELIST = "";

	/** 记录SMTP会话日志 */
	public boolean SMTP_LOG_SESSION = false;

	/**
	 * Boolean from SMTPSERVER.SMTP_ENABLE_NOBODY.
	 */
	public boolean SMTP_ENABLE_NOBODY = false;

	/** 一个SMTP交互过程中SMTP命令的的最大数量 */
	public int SMTP_MAX_SESSION_CMD_NUM = -1;

	/** 连续收到无效命令的最大次数 */
	public int SMTP_MAX_INVAILD_CMDNUM = 3;

	/** SMTP命令读取超时时间(秒) */
	public int SMTP_READCMD_TIMEOUT = 30;

	/** SMTP命令最大长度 */
	public int SMTP_RECVLEN = 0;

	/** 智能判断SPAM服务器IP */
	public boolean SMTP_ENABLE_SMART_SPAM_IP = true;
	
	/** 是否启用转向SSL */
	public boolean SMTP_USE_SSL = false;

	/**
	 * Local address text from SMTPSERVER, saved escaped.
	 */
	public String SMTP_LOCAL_IP = "";

	/**
	 * Text that starts as "ALLOW"; init assigns the file value unconditionally.
	 */
	public String SMTP_FROM_MAILFROM_PROCESS = "ALLOW";
	
	/**
	 * Text that starts as "REJECT"; also assigned unconditionally.
	 */
	public String SMTP_RCPTFULL_PROCESS = "REJECT";

	/**
	 * SMTP_NOTALLOW_SEND_SAME is a flag, while SMTP_SEND_SAME_CONTROL, SMTP_SEND_FREQ,
	 * SMTP_MORE_SPAM_CONTROL and SMTP_FLOW_ALERT below are texts stored unparsed.
	 */
	public boolean SMTP_NOTALLOW_SEND_SAME = false;

	public String SMTP_SEND_SAME_CONTROL = "";

	public String SMTP_SEND_FREQ = "";

	public String SMTP_MORE_SPAM_CONTROL = "";

	public String SMTP_FLOW_ALERT = "";

	/**
	 * Parsed from SMTPSERVER.SMTP_FLOW_LOG_INTERVAL; starts at 0.
	 */
	public int SMTP_FLOW_LOG_INTERVAL = 0;
	
	public boolean SMTP_IFNOTUSER_DENY = false;

	/**
	 * Listener lists, one per service. init clears each list's alListener and refills it from the
	 * matching _LISTENERS element, dropping any LISTENER whose ip and port repeat an earlier one.
	 */
	public ListenerList ll_IMAP4 = new ListenerList();

	public ListenerList ll_POP3 = new ListenerList();

	/**
	 * When this list has entries, save writes SMTP_LISTENERS and omits SMTP_PORT and SMTP_USE_SSL;
	 * ll_POP3 and ll_IMAP4 above follow the same rule.
	 */
	public ListenerList ll_SMTP = new ListenerList();

	public ListenerList ll_XMPP_C2S = new ListenerList();

	public ListenerList ll_TRANSPROXY = new ListenerList();

	public ListenerList ll_BICALL = new ListenerList();

	public ListenerList ll_TSSERVER = new ListenerList();

	public ListenerList ll_TRSERVER = new ListenerList();

	/**
	 * Built from SMTPSERVER.SMTP_GATEWAYS by getGateway; entries repeating an earlier Cond and
	 * CondContent pair are skipped.
	 */
	public GatewayList gl_SMTP = new GatewayList();

	/**
	 * Same construction, from SMTP_GATEWAYS_EXCEPT.
	 */
	public GatewayList gl_SMTP_except = new GatewayList();

	/**
	 * Built from SMTPSERVER.SMTP_ALLOWRELAYS by getAllowRelay, deduplicated by Cond and
	 * CondContent.
	 */
	public AllowRelayList ar_SMTP = new AllowRelayList();

	/**
	 * Built from SENDMAIL.GATEWAYCONDITIONLIST, deduplicated by Cond and CondContent.
	 */
	public GatewayConditionList gcl_SENDMAIL = new GatewayConditionList();
	/**
	 * Built from SENDMAIL.SENDFAILCONDLIST and deduplicated by Name only, so two entries with the
	 * same NAME and different CONTENT keep just the first.
	 */
	public SendFailCondList sfcl_SENDMAIL = new SendFailCondList();

	/**
	 * Built from SENDMAIL.SMAIL_REMOTEGATEWAY_LIST, deduplicated by
	 * SMAIL_REMOTEGATEWAY_MAILADDRESS.
	 */
	public RemoteGatewayList rgl_SENDMAIL = new RemoteGatewayList();

	/**
	 * Built from SENDMAIL.SMAIL_NOTUSEREMOTEGATEWAYS by getNotUseRemoteGateway.
	 */
	public NotUseRemoteGatewayList nurgl_SENDMAIL = new NotUseRemoteGatewayList();

	/**
	 * Read from the LOCALMAIL section, which holds only this value.
	 */
	public int LMAIL_THREADS = 16;

	/**
	 * The QUE_ settings come from QUEUESERVER; the whitelist among them is text and the rest are
	 * ints.
	 */
	public int QUE_ARENA_SCAN_INTERVAL = 16;
	public int QUE_FS_DIRS_X_LEVEL = 2;
	public int QUE_SAME_SENDER_MORE_NUM = 0;
	public String QUE_SAME_SENDER_MORE_NUM_WHITELIST = "";
	public int QUE_SAME_SENDER_MORE_NUM_PROCESS = 0;

	/**
	 * RBL and RWL are texts read from ANTISPAM near the end of init, separately from the
	 * ENABLE_RBL and ENABLE_RWL flags read earlier.
	 */
	public String RBL = "";
	public String RWL = "";
	public boolean PERFORM_REVERSE_DNS_LOOKUP = false;
	public boolean VERIFY_HELO_DOMAIN = false;
	public boolean ENABLE_RBL = false;
	public boolean ENABLE_RWL = false;
	/**
	 * The AS_ fields are filled from the children of ANTISPAM.AS by name matching; a field whose
	 * element is absent keeps its initializer.
	 */
	public boolean AS_ENABLE = false;
	public boolean AS_ENABLE_INTENT = false;
	public boolean AS_ENABLE_GREYLIST = false;
	/**
	 * Two greylist ints starting at 10 and 4; no unit is set here.
	 */
	public int AS_GREYLIST_BLOCK_TIME = 10;
	public int AS_GREYLIST_TIMEOUT_TIME = 4;
	
	public boolean AS_SA_ENABLE = false;
	public boolean AS_ENABLE_SENDMAIL = false;
	public boolean AS_ENABLE_AUTOREPLY_CHECK = false;
	public boolean AS_ENABLE_AUTOFORWARD_CHECK = false;
	/**
	 * A String starting as "0", copied from its AS element as read, not parsed.
	 */
	public String AS_ENABLE_SENDMAIL_LOCK_NUM = "0";
	public boolean AS_ENABLE_SENDMAIL_LOCK_SEND_TIPS = false;
	public String AS_ENABLE_SENDMAIL_LOCK_TIPS = "";
	public boolean AS_DISABLE_IN_SYSTEM =false;
	public boolean AS_ENABLE_IN_SAME_DOMAIN = false;
	public boolean AS_AUTOUPDATE_ENABLE = false;
	/**
	 * Starts at 12 and is replaced by the parsed AS_AUTOUPDATE_INTERVAL element if present.
	 */
	public int AS_AUTOUPDATE_INTERVAL = 12;
	/**
	 * URL text, replaced only if an AS_AUTOUPDATE_URL element is present.
	 */
	public String AS_AUTOUPDATE_URL = "http://autoupdate.dorvetix.org:8968/httpserver";
	/**
	 * Float thresholds: AS_MARK_VALUE 3.0, AS_SPAM_VALUE 8.0 and AS_DELETE_VALUE 12.0 start in
	 * ascending order, but nothing here keeps them ordered after init reads the file.
	 */
	public float AS_MARK_VALUE = 3.0f;
	/**
	 * Prefix texts for marked and spam messages, each replaced by its AS element and saved
	 * escaped.
	 */
	public String AS_MARK_PREFIX = "[MAYBE SPAM]";
	public String AS_SPAM_PREFIX = "[SPAM]";
	public float AS_SPAM_VALUE = 8.0f;
	public float AS_DELETE_VALUE = 12.0f;
	/**
	 * Mailbox address text, replaced by the AS_SPAMBOX element if present.
	 */
	public String AS_SPAMBOX = "postmaster@root";

	public String AS_SA_UPGRADE_URL = "http://www.ccert.edu.cn/spam/sa/Chinese_rules.cf";
	/**
	 * Starts at -1; parsed from AS_SA_UPGRADE_INTERVAL.
	 */
	public int AS_SA_UPGRADE_INTERVAL = -1;
	
	/**
	 * Starts true; AS_TMSPAMCHECK_SERVER and its port come from AS elements with it.
	 */
	public boolean AS_ENABLE_TMSPAMCHECK = true;
	public String AS_TMSPAMCHECK_SERVER = "";
	public int AS_TMSPAMCHECK_PORT = 8923;
	
	public boolean AS_ENABLE_THEME = false;
	public boolean AS_SPAMFILTER_ENABLE = true;
	/**
	 * Int starting at 256000, parsed from AS_MAX_SIZE.
	 */
	public int AS_MAX_SIZE = 256000;
	
	/**
	 * Server text and port for AS_SA_, with a thread cap of 5 until the file says otherwise.
	 */
	public String AS_SA_SERVER = "127.0.0.1";

	public int AS_SA_PORT = 8700;

	public int AS_SA_MAX_THREADS = 5;

	public boolean AS_WLC_ENABLE = true;

	/**
	 * The AS_BAYES_ floats are nine separate values named by two-digit suffixes; each is read from
	 * its own AS element with Util.getFloat4String.
	 */
	public boolean AS_BAYES_ENABLE = true;
	public boolean AS_BAYES_AUTOLEARN_ENABLE = true;
	public float AS_BAYES_00 = -2.312f;
	public float AS_BAYES_05 = -1.11f;
	public float AS_BAYES_20 = -0.74f;
	public float AS_BAYES_40 = -0.185f;
	public float AS_BAYES_50 = 0.001f;
	public float AS_BAYES_60 = 1.0f;
	public float AS_BAYES_80 = 2.0f;
	public float AS_BAYES_95 = 3.0f;
	public float AS_BAYES_99 = 3.5f;

	/**
	 * The AS_COMMTOUCH_ settings pair each FLAG text with a SCORE float, four pairs in all; each
	 * is matched from AS by its full name.
	 */
	public boolean AS_COMMTOUCH_ENABLE = false;
	public String AS_COMMTOUCH_SERVER = "127.0.0.1";
	public String AS_COMMTOUCH_HOST_IP = "127.0.0.1"; 
	public int AS_COMMTOUCH_PORT = 8088;
	public int AS_COMMTOUCH_TIMEOUT = 60;
	public String AS_COMMTOUCH_SPAM_FLAG_1 = "Confirmed";
	public float AS_COMMTOUCH_SPAM_SCORE_1 = 20.0f;
	public String AS_COMMTOUCH_SPAM_FLAG_2 = "Bulk";
	public float AS_COMMTOUCH_SPAM_SCORE_2 = 5.0f;
	public String AS_COMMTOUCH_SPAM_FLAG_3 = "Suspected";
	public float AS_COMMTOUCH_SPAM_SCORE_3 = 1.0f;
	public String AS_COMMTOUCH_SPAM_FLAG_4 = "Unknown";
	public float AS_COMMTOUCH_SPAM_SCORE_4 = 0.0f;

	/**
	 * The AS_SOURCE_ANALYSIS_ fields are two booleans, one int and five float scores, all read
	 * from AS elements.
	 */
	public boolean AS_SOURCE_ANALYSIS_ENABLE = false;
	public float AS_SOURCE_ANALYSIS_SCORE = 0.0f;
	public int AS_SOURCE_ANALYSIS_RDOMAINMATCHCLASS = 0;
	public boolean AS_SOURCE_ANALYSIS_AGREEPTR = false;
	public float AS_SOURCE_ANALYSIS_MXNOTEXIST = 0.0f;
	public float AS_SOURCE_ANALYSIS_MAILFROMFORMATERROR = 0.0f;
	public float AS_SOURCE_ANALYSIS_FDRDMATCH = 0.0f;
	public float AS_SOURCE_ANALYSIS_DOUBTRDOMAIN_ADDSCORE = 0.0f;

	/**
	 * Two float scores starting at 0, read from AS_MISC_ elements.
	 */
	public float AS_MISC_RCPTNOTMATCH = 0f;
	public float AS_MISC_SENDSELF = 0f;

	/**
	 * The AV_ settings come from ANTIVIRUS by direct lookup, not by the name loop used for AS.
	 */
	public boolean AV_ENABLE = false;
	public boolean AV_ENABLE_IN_SAME_DOMAIN = true;
	public boolean AV_ENABLE_SENDMAIL = true;
	public boolean AV_ENABLE_CLAMAV_LOG = false;
	
	public boolean AV_WLC_ENABLE = true;

	/**
	 * Server text saved without escaping; port, timeout and thread cap follow as ints.
	 */
	public String AV_CLAMAV_SERVER = "";
	public int AV_CLAMAV_PORT = 3310;
	public int AV_CLAMAV_TIMEOUT = 60;
	public int AV_CLAMAV_MAXTHREAD = 12;

	/**
	 * init resets this to the same default text before looking at the file, and replaces it only
	 * with a non-empty AV_VIRUSBOX.
	 */
	public String AV_VIRUSBOX = "postmaster@root";
	public int AV_MAX_SIZE = 1024000;

	/**
	 * Starts at -1; the FRESHDB_ group holds two ints and two host texts, all replaced
	 * unconditionally.
	 */
	public int AV_FRESHDB_CHECKS = -1;
	public int AV_FRESHDB_MAXATTEMPTS = 5;
	public String AV_FRESHDB_DATABASEMIRROR = "database.clamav.net";
	public String AV_FRESHDB_DNSDATABASEINFO = "current.cvd.clamav.net";

	/**
	 * The WM_ settings from here to WM_UPDATE_SESSION_INTERVAL are read from WEBMAIL in a second
	 * block of init, after the anti-virus settings.
	 */
	public int WM_MAX_ATTACHMENT_SIZE = 5; /* 邮件最大附件大小 */

	public int WM_MAX_INACTIVE_INTERVAL = 300; /* 会话超时设置 */

	public int WM_MAX_FAILURE_NUM = 3; /* 错误密码的最大尝试次数 */

	public int WM_FAILURE_LOCKTIME = 30; /* 错误密码锁ID时间（分钟） */

	/**
	 * Boolean from WEBMAIL.WM_SAVESEND_SETNEW, saved first among the flags in the WEBMAIL section.
	 */
	public boolean WM_SAVESEND_SETNEW = false;
	
	/**
	 * Guarded: only a non-empty WEBMAIL.WM_URIENCODING replaces this.
	 */
	public String WM_URIENCODING = "iso-8859-1";
	
	/**
	 * Static names 0 and 1 for WM_NOTIFICATION_REPLY_MODE; init stores the parsed int without
	 * checking it against them.
	 */
	static public int WM_NOTIFICATION_REPLY_MODE_POPUP = 0; 
	static public int WM_NOTIFICATION_REPLY_MODE_AUTO = 1;
	public int WM_NOTIFICATION_REPLY_MODE = WM_NOTIFICATION_REPLY_MODE_POPUP; 
	
	/**
	 * A String starting as "0", saved without escaping.
	 */
	public String WM_WINDOW_SHOWTYPE = "0";
	
	/**
	 * Static names 0, 1 and 2 for WM_ATTACHMENT_ADDTYPE.
	 */
	static public int WM_ATTACHMENT_ADDTYPE_NORMAL = 0;	//普通模式
	static public int WM_ATTACHMENT_ADDTYPE_INSAMEFRAME = 1;		//同框架模式
	static public int WM_ATTACHMENT_ADDTYPE_UPLOADALL = 2;		//全部上传模式
	/**
	 * Parsed int from WEBMAIL.WM_ATTACHMENT_ADDTYPE; any value is stored.
	 */
	public int WM_ATTACHMENT_ADDTYPE = WM_ATTACHMENT_ADDTYPE_NORMAL;		//选择哪种模式
	/**
	 * Sender text, saved without escaping.
	 */
	public String WM_ANONYMOUS_SENDER = "";

	public String WM_LOGIN_DOMAIN = ""; /* webmail登陆使用域 */

	public String WM_USER_ALLOWIP = ""; /*用户登录允许IP*/

	/**
	 * Admin allow-list and user deny-list texts, stored unparsed and saved escaped.
	 */
	public String WM_ADMIN_ALLOWIP = "";
	public String WM_USER_NOTALLOWIP = "";
	public boolean WM_SHOW_BCC = true;
	public boolean WM_WAP_ALLOW_DOWNLOAD = false;
	public boolean WM_SELF_DELETE = false;
	public boolean WM_ENABLE_FROM_FRIENDLY = false;
	public boolean WM_ENABLE_TO_FRIENDLY = false;
	public boolean WM_ENABLE_VIDEOMAIL = false;
	public boolean WM_ENABLE_AUDIOMAIL = false;
	/**
	 * Starts at 120; parsed from WEBMAIL.WM_VIDEOMAIL_TIME_LENGTH.
	 */
	public int WM_VIDEOMAIL_TIME_LENGTH = 120;
	public String WM_VIDEOMAIL_TEMPPATH = "";
	public String WM_OUTSIDE_ADDRESS_URL = "";
	public String WM_VIDEOMAIL_SERVER = "127.0.0.1";
	public int WM_VIDEOMAIL_SERVER_PORT = 1935;
	public int WM_LISTBULLETIN_NUM = 2;
	public boolean WM_SHOW_COMPOSERMOBILENO = true;	
	public boolean WM_HIDE_CLEAN_BUTTON = false;
	/**
	 * Four static button flags read from WEBMAIL and saved with Util.getStr4Bool.
	 */
	public static boolean WM_HIDE_REJECTION_BUTTON = false;
	public static boolean WM_HIDE_REPORT_SPAM_BUTTON = false;
	public static boolean WM_HIDE_ADD_TO_BLACKLIST_BUTTON = false;
	public static boolean WM_HIDE_ADD_TO_WHITELIST_BUTTON = false;
	public boolean WM_ENABLE_STATIONERY = false;
	public boolean WM_ENABLE_GREETINGCARD = false;
	public boolean WM_DISABLE_EDIT_NICKNAME = false;
	/**
	 * Int from WEBMAIL.WM_ENTERPRISE_CONTACT_PER_PAGE.
	 */
	public int WM_ENTERPRISE_CONTACT_PER_PAGE = 0;
	/**
	 * This flag and the nickname and CC flags below are saved by plain concatenation rather than
	 * Util.getStr4Bool.
	 */
	public boolean WM_SHOW_DEPARTMENT_BEFORE_ADDRESS = false;
	public boolean WM_EMAILLIST_ONLY_SHOW_NICKNAME = false;
	public boolean WM_DEFAULT_SHOW_CC = false;
	public boolean WM_DEFAULT_OPEN_CC = true;
	public int WM_TMW_PREFIX_NO = 0;
	/**
	 * Port and address-list text read from WEBMAIL; save writes the address list without escaping.
	 */
	public int WM_CLUSTER_PORT = 9332;
	public String WM_CLUSTER_IPS = "";
	
	/**
	 * Starts at -1; parsed from WEBMAIL.WM_COMPOSER_AUTOSAVE_INTERVAL.
	 */
	public int WM_COMPOSER_AUTOSAVE_INTERVAL = -1;
	public int WM_UPDATE_SESSION_INTERVAL = 5;	
	
	/**
	 * The ARCHIVE_ settings come from ARCHIVE; ARCHIVE_FILE_SIZE starts at 2048 and
	 * ARCHIVE_INDEX_INTERVAL at 30.
	 */
	public boolean ARCHIVE_ENABLE = false;
	public boolean ARCHIVE_RELAY_ENABLE = false;
	public String ARCHIVE_PATH = "";
	public int ARCHIVE_FILE_SIZE = 2048;
	public int ARCHIVE_INDEX_INTERVAL = 30;

	/**
	 * Set by init from the MODIFYTIME attribute of the DORVETIX element, read as milliseconds
	 * since the epoch; any parse failure gives the current time instead.
	 */
	public Date ModifyTime = new Date();

	/**
	 * Read from FILEMANAGER together with FM_ENABLE_PUBLIC_NETDISK and FM_MAX_UPLOAD_FILESIZE.
	 */
	public boolean FM_ENABLE = false; //是否启用文件柜功能
	public int FM_MAX_UPLOAD_FILESIZE = 5;	/* 上传文件大小限制 */	
	public boolean FM_ENABLE_PUBLIC_NETDISK = false; //是否使用公共网盘
	/**
	 * Path of the file init read. save writes back to it and isUpdate checks its modification
	 * time, so both depend on init having run first.
	 */
	public String m_ServerFile = "";

	/**
	 * The ABSTRACT_ settings come from ABSTRACT; the three account lists are texts saved escaped.
	 */
	public int ABSTRACT_MINS = 0;

	public int ABSTRACT_DAYS = 0;
	public int ABSTRACT_DELETELOG_DAYS = 0;
	public String ABSTRACT_NEEDACCOUNTS = "";
	public String ABSTRACT_NOTNEEDACCOUNTS = "";
	public String ABSTRACT_ADMINACCOUNTS = "";
	/**
	 * Webmail copies of login and password rules, read from WEBMAIL and saved by plain
	 * concatenation; the SEC_ fields below are separate and come from SEC.
	 */
	public boolean WM_NEED_LOGIN_CHECKCODE = false;
	public boolean CLOGIN_FIRST_CHANGE_PASSWORD = false;
	public boolean WM_NEED_COMPLEX_PASSWORD = false;

	//security
	public boolean SEC_ENABLE_FORCE_SAFELOGIN = false;	
	/**
	 * The SEC_ fields come from the SEC section.
	 */
	public boolean SEC_NEED_LOGIN_CHECKCODE = false;
	public boolean SEC_CLOGIN_FIRST_CHANGE_PASSWORD = false;
	public boolean SEC_NEED_COMPLEX_PASSWORD = false;
	/**
	 * Starts at -1. When SecAdmin.m_Sec.bEnable is set, init ignores the file and sets 8.
	 */
	public int SEC_PASSWORD_MIN_LENGTH = -1;
	/**
	 * Starts at -1; parsed from SEC.SEC_PASSWORD_CHANGE_PERIOD.
	 */
	public int SEC_PASSWORD_CHANGE_PERIOD = -1;
	public boolean SEC_PASSWORD_CHANGE_PERIOD_LOCK = false;
	public boolean SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD = false;
	public int SEC_AHEAD_AWOKE_CHANGEPWD_DAYS = 2;
	public int SEC_RANDCODE_FAILTIMES = 0;
	/**
	 * Class name text from SEC.SEC_SYS_CLASS, saved without escaping.
	 */
	public String SEC_SYS_CLASS = "";
	/**
	 * Static, so init on any instance replaces it for all.
	 */
	public static int SEC_GET_USER_PWD_INTERVAL = 24;	//获取用户密码的间隔
	
	/**
	 * The AUTO_BACKUP_ settings come from BACKUP, the last section save writes.
	 */
	public int AUTO_BACKUP_PERIOD = 1;	/* 备份周期*/
	public boolean AUTO_BACKUP_USERINFO = false;		/* 是否备份用户信息 */
	public boolean AUTO_BACKUP_ADDRESS = false;		/* 是否备份公共通讯录 */
	public boolean AUTO_BACKUP_SYSCONF = false;		/* 是否备份系统配置 */

	/**
	 * Set true only after ConfParam.Open succeeds in init. save returns at once while it is false,
	 * so an object that never loaded a file cannot overwrite one.
	 */
	private boolean bSuccessLoad = false;

	/**
	 * Modification time of m_ServerFile recorded by init and used only by isUpdate; the static
	 * cache keeps its own time in m_lModifiedTime.
	 */
	public long lastModifyTime = 0L;
	
	/**
	 * Reports whether m_ServerFile now has a modification time later than the one init recorded.
	 * File.lastModified gives 0 for a missing file, so a deleted file reports false, and so does
	 * an object that never ran init, since both times are then 0.
	 */
	public boolean isUpdate() {
		File f = new File(this.m_ServerFile);
		long lastModifyTimeTemp = f.lastModified();
		// The comparison is strict: with init at 5000, a file still at 5000 gives false and one at
		// 6000 gives true, so a rewrite within the same timestamp reads as unchanged.
		if ( lastModifyTimeTemp > lastModifyTime ) {
			return true;
		} else {
			return false;
		}
	}
		
	/**
	 * The process-wide cached configuration: null until the first getTMConfig, then replaced on
	 * reload and by save.
	 */
	private static TMConfig m_TMConfig = null;
	/**
	 * File modification time seen when the cached object was last built.
	 */
	private static long m_lModifiedTime = 0;
	/**
	 * Computed once on the first getTMConfig call and reused afterwards.
	 */
	private static String m_ConfigFileName = null;
	
	/**
	 * Lock for the three cache fields above. getTMConfig holds it for its whole body, including a
	 * full init, and save takes it only to publish itself.
	 */
	private static Object m_Objsync = new Object();
	
	/**
	 * Returns the cached configuration, building it on first use and rebuilding it when the file's
	 * modification time has increased. Each rebuild makes a new object, so callers that kept the
	 * previous one keep its instance fields, while static fields change for everyone.
	 */
	public static TMConfig getTMConfig() {
		synchronized( m_Objsync ) {
			if ( m_TMConfig == null ) { 
				
				// The path is the mail server path, then conf, then server.xml, joined with
				// SysConts.FILE_SEPARATOR; MailMain.s_config must be set before the first call.
				m_ConfigFileName = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "server.xml";
				File f = new File(m_ConfigFileName);
				// Recorded before init runs, so a file changed while init was reading it is
				// noticed on the next call. A missing file records 0.
				m_lModifiedTime =  f.lastModified();
			
				m_TMConfig = new TMConfig();
				// If init returns early because Open failed, this unloaded object is still cached
				// and returned, and no reload happens until the file's time moves past the one
				// recorded above.
				m_TMConfig.init(m_ConfigFileName);
			} else {
				//check modified time
				File f = new File(m_ConfigFileName);
				// Every call after the first reads the file's modification time, so the check
				// costs one file-system query per call.
				long fModify = f.lastModified();
				// Example: recorded 5000 and file now 7000, so a fresh object is built. If the
				// file is deleted, lastModified gives 0 and the cached object stays.
				if ( fModify > m_lModifiedTime ) {
					m_lModifiedTime = f.lastModified();
					m_TMConfig = new TMConfig();
					m_TMConfig.init(m_ConfigFileName);
				}
			}
			// Callers get the shared object itself, not a copy, so field assignments they make are
			// seen by every later caller until the next reload.
			return m_TMConfig;
		}
	}
	
	
	/**
	 * Fills this object from the XML file at filename. A positive result from Open returns with
	 * every field at its initializer and bSuccessLoad false. Otherwise each key is looked up by
	 * its dotted path under DORVETIX and converted, then the list fields are cleared and rebuilt
	 * with the private builders below.
	 */
	public void init(String filename)
	{
		// Stored before Open is tried, so save and isUpdate point at this file even when loading
		// fails.
		m_ServerFile = new String(filename);
		ConfParam tempCF = new ConfParam();
		// A positive return from Open is treated as failure; 0 or a negative value continues.
		if(tempCF.Open(m_ServerFile)>0)
			return ;
		// Prints the path to standard output on each successful open.
		System.out.println("conf file:"+filename);
		File f = new File(m_ServerFile);
		// Recorded for isUpdate only; getTMConfig tracks its own time.
		lastModifyTime = f.lastModified();
		// Set before any key is read, so save is enabled even if a later step in init throws.
		bSuccessLoad = true;
		
		// MODIFYTIME is read as an attribute of the top-level DORVETIX element, not as a nested
		// key.
		Param tempParam = tempCF.GetParam("DORVETIX");
		// MODIFYTIME is taken from an attribute of the root element, not from a child element.
		String strDateTemp = tempParam.getAttribte("MODIFYTIME");
		try{
			// Long.valueOf accepts only a decimal long: "5000" gives a Date 5000 ms after the
			// epoch, while a null or non-numeric attribute throws and lands in the catch.
			ModifyTime = new Date(Long.valueOf(strDateTemp).longValue());
		}catch(Exception e)
		{
			// Falls back to the time of loading.
			ModifyTime = new Date();
		}
		
		
		//general Config
		USER_AUTH_TYPE = tempCF.GetParamString("DORVETIX.GENERAL.USER_AUTH_TYPE");
		// The GENERAL reads here assign each field whatever GetParamString returns; only the
		// guarded blocks further down keep an initializer for an empty value.
		POSTMASTER = tempCF.GetParamString("DORVETIX.GENERAL.POSTMASTER");
		ERRORS_ADMIN = tempCF.GetParamString("DORVETIX.GENERAL.ERRORS_ADMIN");
		SUGGEST_ADMIN = tempCF.GetParamString("DORVETIX.GENERAL.SUGGEST_ADMIN");
		LOG_LEVEL = tempCF.GetParamString("DORVETIX.GENERAL.LOG_LEVEL");
		// Util.getInt4String turns the text into the int stored in LOG_LANGUAGE.
		LOG_LANGUAGE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.LOG_LANGUAGE"));
		ERRORS_MESSAGE_ATTACH_TYPE = tempCF.GetParamString("DORVETIX.GENERAL.ERRORS_MESSAGE_ATTACH_TYPE");
		
		
		
		// sTemp is reused for each guarded key; equals is called on it, so GetParamString is
		// relied on to return a non-null string here.
		String sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_DEFAULT_ENCODING");
		// Keeps the initializer when the file value is the empty string; the same test repeats for
		// the following string keys.
		if(sTemp.equals("")==false)
		{
			SYS_DEFAULT_ENCODING = 	sTemp;
		}
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_INPUT_MAIL_CONVERTOR");
		if(sTemp.equals("")==false)
		{
			SYS_INPUT_MAIL_CONVERTOR = 	sTemp;
		}
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_API_USERNAME");
		if(sTemp.equals("")==false)
		{
			SYS_API_USERNAME = 	sTemp;
		}		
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
		// These two custom-action settings skip the empty check and take the file value as is.
		SYS_CUSTOMACTION_SYNCPASSWORD = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CUSTOMACTION_SYNCPASSWORD");
		SYS_CUSTOMACTION_LOGINCLASS = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CUSTOMACTION_LOGINCLASS");
		// Guarded before parsing, so an empty text is never handed to Util.getInt4String for this
		// key.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL");
		if(sTemp.equals("")==false)
		{
			SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL = Util.getInt4String(sTemp);
		}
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
		// Second read of the same key, this time unconditional; its result is the final value of
		// SYS_WEB_TEMP_PATH.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_WEB_TEMP_PATH");

		SYS_WEB_TEMP_PATH = 	sTemp;
		// SYS_TEMP_PATH and SYS_LOG_PATH take the file value with no empty check.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_TEMP_PATH");

		SYS_TEMP_PATH = 	sTemp;
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_PATH");

		SYS_LOG_PATH = 	sTemp;
		
		
		// The flags and ints from here to SYS_CANNOT_WITHDRAW_IFREAD are read through sTemp and
		// converted with no empty check.
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_APPROVE_NEWAPPROVENOTE");
		SYS_APPROVE_NEWAPPROVENOTE = Util.getBool4String(sTemp);
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_APPROVE_NOTE_PERIOD");
		SYS_APPROVE_NOTE_PERIOD = Util.getInt4String(sTemp);
		
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_GATEWAY_MODE");
		SYS_GATEWAY_MODE = Util.getBool4String(sTemp);
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_GATEWAY_AUTH_BACKEND");
		SYS_GATEWAY_AUTH_BACKEND = Util.getBool4String(sTemp);
		
		SYS_GATEWAY_DEFAULT_DOMAIN = tempCF.GetParamString("DORVETIX.GENERAL.SYS_GATEWAY_DEFAULT_DOMAIN");
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_ONLYUSEALIAS");
		SYS_ONLYUSEALIAS = Util.getBool4String(sTemp);
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_CANNOT_WITHDRAW_IFREAD");
		SYS_CANNOT_WITHDRAW_IFREAD = Util.getBool4String(sTemp);
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_API_PASSWORD");
		// Only a non-empty value is decoded; an empty value leaves SYS_API_PASSWORD at its
		// initializer.
		if(sTemp.equals("")==false)
		{
			SYS_API_PASSWORD = 	Password.decode(sTemp);
		}
		
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_TOKENAUTH_PASSWORD");
		// Same guard for the token password, so Password.decode sees only non-empty text.
		if(sTemp.equals("")==false)
		{
		SYS_TOKENAUTH_PASSWORD = 	Password.decode(sTemp);
		}
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_OSENGIAN");
		if(sTemp.equals("")==false)
		{
			SYS_OSENGIAN = 	sTemp;
		}
		sTemp = tempCF.GetParamString("DORVETIX.GENERAL.SYS_FILTER_ACTION_TYPE");
		if(sTemp.equals("")==false)
		{
			SYS_FILTER_ACTION_TYPE = 	sTemp;
		}
		// From here the GENERAL reads are unguarded, converting each value directly with
		// Util.getInt4String or Util.getBool4String.
		ALARM_MSGBOX_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.ALARM_MSGBOX_SIZE"));
		CLUSTERNODEID = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.CLUSTERNODEID"));
		SYS_MAILDIR = tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAILDIR");
		// Assigns the static SYS_MAILINDEX, which every instance shares.
		SYS_MAILINDEX = tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAILINDEX");
		SYS_SEARCHSERVER_TYPE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_SEARCHSERVER_TYPE"));
		SYS_AUTORUN_TYPE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_AUTORUN_TYPE"));
		SYS_MAILDIR_USEHASH = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAILDIR_USEHASH"));
		ALARM_MAILDIR_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.ALARM_MAILDIR_SIZE"));
		ALARM_LOGPATH_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.ALARM_LOGPATH_SIZE"));
		SYS_BACKUP_PATH = tempCF.GetParamString("DORVETIX.GENERAL.SYS_BACKUP_PATH");
		SYS_USERACCOUNTINTERFACE_CLASS = tempCF.GetParamString("DORVETIX.GENERAL.SYS_USERACCOUNTINTERFACE_CLASS");
		SYS_USE_TXTUSERCACHE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_USE_TXTUSERCACHE"));
		SYS_CLEAR_TXTUSERCACHE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_CLEAR_TXTUSERCACHE_INTERVAL"));
		SYS_LOG_DIRECTLY = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_DIRECTLY"));
		SYS_LOG_MSGDETAIL = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_MSGDETAIL"));
		SYS_ENABLE_CSC = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_ENABLE_CSC"));
		SYS_USE_TBOX = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_USE_TBOX"));
		SYS_LOG_USERACTION = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_USERACTION"));
		SYS_LOG_AUDIT = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_AUDIT"));
		SYS_LOG_MAXSIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_MAXSIZE"));
		SYS_ENABLE_MAIL_TRACE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_ENABLE_MAIL_TRACE"));
		SYS_ENABLE_THREADTRACE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_ENABLE_THREADTRACE"));
		SYS_LOG_THREADTRACE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_THREADTRACE"));
		SYS_ENABLE_MEMORYTRACE = Util.getBool4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_ENABLE_MEMORYTRACE"));
		
		// The six GENERAL intervals below are ints; a blank element yields whatever
		// Util.getInt4String returns for it.
		SYS_POSTMASTER_INBOX_DELETE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_POSTMASTER_INBOX_DELETE_INTERVAL"));
		SYS_MAIL_AUTO_DELETE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAIL_AUTO_DELETE_INTERVAL"));
		SYS_MAIL_AUTO_DELETE_INTERVAL_SEND = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_MAIL_AUTO_DELETE_INTERVAL_SEND"));
		SYS_LOG_DELETE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_DELETE_INTERVAL"));
		SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_NOTCLEAN_MAIL_NOTICE_INTERVAL"));
		SYS_LOG_MSGDETAIL_DELETE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.SYS_LOG_MSGDETAIL_DELETE_INTERVAL"));
		

		//Mailstore Config
		MAILSTORE_SERVER = tempCF.GetParamString("DORVETIX.MAILSTORE.MAILSTORE_SERVER");
		// MAILSTORE is read as its own section between GENERAL and the job settings.
		MAILSTORE_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.MAILSTORE.MAILSTORE_PORT"));
		
		
		
		// The JOB_ keys are read from GENERAL even though they are assigned after MAILSTORE.
		JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL"));
		JOB_AUTO_MAKEUSERINDEX_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.JOB_AUTO_MAKEUSERINDEX_INTERVAL"));
		JOB_SENDSOMETIME = Util.getInt4String(tempCF.GetParamString("DORVETIX.GENERAL.JOB_SENDSOMETIME"));
		//SMS Config
		WM_SMS_SEND_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_SEND_INTERVAL"));
		// SMS section: ints and texts read with no empty checks, so the initializers in the SMS
		// group do not survive a loaded file.
		WM_SMS_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_ENABLE"));
		WM_SMS_PORT = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_PORT");
		WM_SMS_BAUD_RATE = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_BAUD_RATE"));
		WM_SMS_SMSC = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_SMSC");
		WM_SMS_SEND_FREQ = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_SEND_FREQ");
		WM_SMS_MAX_LEN = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_MAX_LEN"));
		WM_SMS_FAIL_RETRY_TIMES = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_FAIL_RETRY_TIMES"));
		WM_SMS_SENDCLASS = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_SENDCLASS");
		WM_SMS_TURBOSMS_SERVER = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_TURBOSMS_SERVER");
		WM_SMS_TURBOSMS_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SMS.WM_SMS_TURBOSMS_PORT"));
		WM_SMS_TURBOSMS_USERNAME = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_TURBOSMS_USERNAME");
		// The SMS gateway password is kept as read, with no Password.decode, unlike most passwords
		// in this method.
		WM_SMS_TURBOSMS_PASSWORD = tempCF.GetParamString("DORVETIX.SMS.WM_SMS_TURBOSMS_PASSWORD");
		
		//MMS Config
		WM_MMS_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.MMS.WM_MMS_ENABLE"));
		
		//WEBMAIL Config
		WM_MSGVIEW_URL_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MSGVIEW_URL_ENABLE"));
		// WEBMAIL section, first block; a second WEBMAIL block follows the anti-virus settings.
		WM_WEBMAIL_SERVER = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_SERVER");
		WM_WEBMAIL_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_PORT"));
		WM_WEBMAIL_PREFIX = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_PREFIX");
		// Writes the static WM_WEBMAIL_SERVER_DESC and, next, the static second-server fields, all
		// shared by every instance.
		WM_WEBMAIL_SERVER_DESC = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_SERVER_DESC");
		WM_SENCOND_WEBMAIL_SERVER = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SENCOND_WEBMAIL_SERVER");
		WM_SENCOND_WEBMAIL_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SENCOND_WEBMAIL_PORT"));
		WM_SENCOND_WEBMAIL_PREFIX = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SENCOND_WEBMAIL_PREFIX");
		WM_SENCOND_WEBMAIL_DESC = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SENCOND_WEBMAIL_DESC");
		
		WM_WEBMAIL_OFFICE_PREVIEW_SERVER= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_OFFICE_PREVIEW_SERVER");
		// Empty text falls back to the same host as the field's initializer; any other value is
		// kept.
		WM_WEBMAIL_OFFICE_PREVIEW_SERVER = "".equals(WM_WEBMAIL_OFFICE_PREVIEW_SERVER)?"127.0.0.1":WM_WEBMAIL_OFFICE_PREVIEW_SERVER;
		WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT"));
		// A parsed 0 becomes 8100: an element holding 0 ends as 8100, while 9100 stays 9100.
		WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT = WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT == 0 ? 8100 : WM_WEBMAIL_OFFICE_PREVIEW_SERVER_PORT ;
		WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WEBMAIL_OFFICE_PREVIEW_SWFTOOL_PATH");
		
		
		WM_MSGVIEW_URL_PREFIX = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MSGVIEW_URL_PREFIX");
		// Plain WEBMAIL flags follow, each read with Util.getBool4String.
		WM_ENABLE_USERACCOUNT_AUTOCOMPLETE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_USERACCOUNT_AUTOCOMPLETE"));
		WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN"));
		WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_USERACCOUNT_SEND_BY_NICKNAME"));
		WM_ENABLE_AUTOCOMPLETE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENABLE_AUTOCOMPLETE"));
		WM_AUTOCOMPLETE_SHOW_DEPAREMENT = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_AUTOCOMPLETE_SHOW_DEPAREMENT"));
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
		// These four come from the MMS section despite sitting among WEBMAIL reads.
		WM_MMS_GATEWAY =  tempCF.GetParamString("DORVETIX.MMS.WM_MMS_GATEWAY");
		WM_MMS_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.MMS.WM_MMS_PORT"));
		WM_MMS_URL = tempCF.GetParamString("DORVETIX.MMS.WM_MMS_URL");
		WM_MMS_SENDCLASS = tempCF.GetParamString("DORVETIX.MMS.WM_MMS_SENDCLASS");
		WM_LARGEFILE_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LARGEFILE_INTERVAL"));
		// Both large-file limits here are static fields, so this init changes them for all
		// instances.
		WM_LARGEFILE_DOWNLOAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LARGEFILE_DOWNLOAD_NUM"));
		WM_LARGEFILE_MAX_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LARGEFILE_MAX_SIZE"));
		WM_LARGEFILE_AUTO_SENDMAIL_AWOKE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LARGEFILE_AUTO_SENDMAIL_AWOKE"));
		WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LARGEFILE_EXPIRED_AHEAD_AWOKE_DAYS"));
		// Static address-book texts copied as read.
		WM_COMMON_CONTACT = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_COMMON_CONTACT");
		WM_ENTERPRISE_ORG = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ENTERPRISE_ORG");
		WM_PERSONAL_ADDRESS = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PERSONAL_ADDRESS");
		WM_USER_GROUP= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_USER_GROUP");
		WM_BULLETIN = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_BULLETIN");
		
		// Replaced only when the value has a length above 0; GetParamString is called a second
		// time to fetch the same value for the assignment.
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
		WM_ALLOWS_MAIL_UPLOAD_FILE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOWS_MAIL_UPLOAD_FILE");
		WM_ALLOWS_NETDISK_UPLOAD_FILE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOWS_NETDISK_UPLOAD_FILE");
		WM_ALLOWS_LARGE_FILE_UPLOAD_FILE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOWS_LARGE_FILE_UPLOAD_FILE");
		WM_ALLOWS_BULLETIN_UPLOAD_FILE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ALLOWS_BULLETIN_UPLOAD_FILE");
		WM_DISABLED_MD5 = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DISABLED_MD5"));
		WM_DEFAULT_ENCODETYPE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_DEFAULT_ENCODETYPE");
		// SEC section: the first three flags are read from the file whatever SecAdmin says.
		SEC_ENABLE_FORCE_SAFELOGIN = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_ENABLE_FORCE_SAFELOGIN"));
		SEC_NEED_LOGIN_CHECKCODE = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_NEED_LOGIN_CHECKCODE"));
		SEC_CLOGIN_FIRST_CHANGE_PASSWORD = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_CLOGIN_FIRST_CHANGE_PASSWORD"));
		// When SecAdmin.m_Sec.bEnable is true, complex passwords and a minimum length of 8 are
		// forced and the file's two SEC values are ignored; save then writes the forced values, so
		// they end up in the file.
		if(SecAdmin.m_Sec.bEnable)
		{
			SEC_NEED_COMPLEX_PASSWORD 	= true;
			SEC_PASSWORD_MIN_LENGTH	= 8;
		}else
		{
			// Without the SecAdmin switch, both values come from the file.
			SEC_NEED_COMPLEX_PASSWORD = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_NEED_COMPLEX_PASSWORD"));
			SEC_PASSWORD_MIN_LENGTH	= Util.getInt4String(tempCF.GetParamString("DORVETIX.SEC.SEC_PASSWORD_MIN_LENGTH"));
		}
		SEC_RANDCODE_FAILTIMES	 = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEC.SEC_RANDCODE_FAILTIMES"));
		SEC_SYS_CLASS= tempCF.GetParamString("DORVETIX.SEC.SEC_SYS_CLASS");
		SEC_PASSWORD_CHANGE_PERIOD = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEC.SEC_PASSWORD_CHANGE_PERIOD"));
		SEC_PASSWORD_CHANGE_PERIOD_LOCK = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_PASSWORD_CHANGE_PERIOD_LOCK"));
		SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD = Util.getBool4String(tempCF.GetParamString("DORVETIX.SEC.SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD"));
		SEC_AHEAD_AWOKE_CHANGEPWD_DAYS = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEC.SEC_AHEAD_AWOKE_CHANGEPWD_DAYS"));
		// Writes the static SEC_GET_USER_PWD_INTERVAL shared by all instances.
		SEC_GET_USER_PWD_INTERVAL = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEC.SEC_GET_USER_PWD_INTERVAL"));
		//BACKUP Config
		AUTO_BACKUP_PERIOD = Util.getInt4String(tempCF.GetParamString("DORVETIX.BACKUP.AUTO_BACKUP_PERIOD"));
		// BACKUP section: one int period, read just above, and three flags.
		AUTO_BACKUP_USERINFO = Util.getBool4String(tempCF.GetParamString("DORVETIX.BACKUP.AUTO_BACKUP_USERINFO"));
		AUTO_BACKUP_ADDRESS = Util.getBool4String(tempCF.GetParamString("DORVETIX.BACKUP.AUTO_BACKUP_ADDRESS"));
		AUTO_BACKUP_SYSCONF = Util.getBool4String(tempCF.GetParamString("DORVETIX.BACKUP.AUTO_BACKUP_SYSCONF"));
		
		
		//DBAUTH Config
		DB_URL 				= tempCF.GetParamString("DORVETIX.DBAUTH.DB_URL");
		// DBAUTH section; the connection texts are taken as read.
		DB_DRIVER			= tempCF.GetParamString("DORVETIX.DBAUTH.DB_DRIVER");
		DB_USER 			= tempCF.GetParamString("DORVETIX.DBAUTH.DB_USER");
		// Decoded here and encoded again by save.
		DB_PASSWORD 		= Password.decode(tempCF.GetParamString("DORVETIX.DBAUTH.DB_PASSWORD"));
		DB_MAXCONN  		= Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_MAXCONN"));
		DB_IDLETIMEOUT 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_IDLETIMEOUT"));
		DB_CHECKOUTTIMEOUT	= Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_CHECKOUTTIMEOUT"));
		DB_MAXCHECKOUT 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.DBAUTH.DB_MAXCHECKOUT"));


		//LDAPAUTH Config
		LDAP_SERVER 		= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_SERVER");
		// LDAPAUTH section.
		LDAP_PORT		 	= Util.getInt4String(tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_PORT"));
		LDAP_SSL_PORT		= Util.getInt4String(tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_SSL_PORT"));
		// A parsed 0 becomes 636: a file value of 0 yields 636, while 1636 stays 1636.
		LDAP_SSL_PORT		= LDAP_SSL_PORT==0?636:LDAP_SSL_PORT;
		LDAP_KEY_STORE 			= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_KEY_STORE");
		LDAP_KEY_STORE_PASSWORD	= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_KEY_STORE_PASSWORD");
		LDAP_BASE_DN 		= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_BASE_DN");
		// ou holds each newly built entry and oul the lookup result for the duplicate check.
		LDAPOU ou = null;
		LDAPOU oul =null;
		// Cleared first so repeated init calls on the same object do not accumulate OUs.
		LDAP_OU_LIST.ouList.clear();
		tempParam = tempCF.GetParam("DORVETIX.LDAPAUTH.LDAP_OU_LIST");
		// A missing LDAP_OU_LIST element, or one with no children, leaves the list empty.
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			for(int i=0;i<tempParam.alSubParam.size();i++)
			{
				Param subParam = null;
				subParam = (Param)tempParam.alSubParam.get(i);
				// Only children named OU count; other children and null entries are skipped.
				if(subParam!=null&&subParam.ElementName.equals("OU"))
				{
					// Calls the private LDAPOU builder method, which shares its name with the
					// LDAPOU type.
					ou = LDAPOU(subParam);
					// A non-null result means an OU with this OUID is already listed, so only the
					// first OU for each OUID is kept; two OU elements both with OUID 7 keep the
					// first one.
					oul = LDAP_OU_LIST.findOUList(ou.OUID);
					if(oul==null)
					{
						LDAP_OU_LIST.ouList.add(ou);
					}
				}
			}
		}
		
		LDAP_ADMIN_DN 		= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_ADMIN_DN");
		// Decoded here, encoded by save.
		LDAP_PASSWORD 		= Password.decode(tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_PASSWORD"));
		
		LDAP_DN_FORMAT 		= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_DN_FORMAT");
		LDAP_USERNAME_FIELD 		= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_USERNAME_FIELD");
		LDAP_PASSWORD_ATTRIBUTE = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_PASSWORD_ATTRIBUTE");
		LDAP_PASSWORD_ENCODE	= tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_PASSWORD_ENCODE");
		// AD_ prefixed keys take priority over the LDAP_ ones. Since save writes only LDAP_ names,
		// a file produced by save relies on this fallback.
		LDAP_AUTO_SYNC_DELETEACTION = tempCF.GetParamString("DORVETIX.LDAPAUTH.AD_AUTO_SYNC_DELETEACTION");
		// Both null and empty trigger the fallback.
		if(LDAP_AUTO_SYNC_DELETEACTION == null ||"".equals(LDAP_AUTO_SYNC_DELETEACTION)){
			LDAP_AUTO_SYNC_DELETEACTION = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_AUTO_SYNC_DELETEACTION");
		}	
		LDAP_AUTO_SYNC_ORG_DELETEACTION = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_AUTO_SYNC_ORG_DELETEACTION");
		// The _null variant is used for this AD_ key, so a missing element can come back as null,
		// which the check below covers.
		TO_LDAP_AUTO_SYNC_DELETEACTION = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.TO_AD_AUTO_SYNC_DELETEACTION");
		if(TO_LDAP_AUTO_SYNC_DELETEACTION == null ||"".equals(TO_LDAP_AUTO_SYNC_DELETEACTION)){
			TO_LDAP_AUTO_SYNC_DELETEACTION = tempCF.GetParamString("DORVETIX.LDAPAUTH.TO_LDAP_AUTO_SYNC_DELETEACTION");
		}
 		// No second key is tried for this setting.
 		TO_LDAP_AUTO_SYNC_ORG_DELETEACTION = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.TO_LDAP_AUTO_SYNC_ORG_DELETEACTION");
 		// Assigns the static LDAP_USER_EXIST_ACTION; AD_USER_EXIST_ACTION wins when non-empty.
 		LDAP_USER_EXIST_ACTION = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.AD_USER_EXIST_ACTION");
 		if(LDAP_USER_EXIST_ACTION == null ||"".equals(LDAP_USER_EXIST_ACTION)){
 			LDAP_USER_EXIST_ACTION = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_USER_EXIST_ACTION");
 		}
 		// strLDAPParam carries whichever of the AD_ or LDAP_ interval texts is chosen into the
 		// parse below.
 		String strLDAPParam = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.AD_AUTO_SYNC_INTERVAL");
		if(strLDAPParam == null ||"".equals(strLDAPParam)){
			strLDAPParam = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_AUTO_SYNC_INTERVAL");
		}
		// Parsed after the fallback, so an empty AD_ value reaches Util.getInt4String only when
		// the LDAP_ value is also empty.
		LDAP_AUTO_SYNC_INTERVAL = Util.getInt4String(strLDAPParam);
		// Same AD_/LDAP_ choice, reusing strLDAPParam, for the write-disable flag.
		strLDAPParam = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.AD_DISABLE_WRITE_AD");
		if(strLDAPParam == null ||"".equals(strLDAPParam)){
			strLDAPParam = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_DISABLE_WRITE_LDAP");
		}
		LDAP_DISABLE_WRITE_LDAP = Util.getBool4String(strLDAPParam);
		LDAP_IS_NORMAL_LDAP =Util.getBool4String(tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_IS_NORMAL_LDAP"));
		// Assigns the static default sync password; the AD_ key wins when non-empty.
		LDAP_AUTO_SYNC_DEFAULT_PASSWORD = tempCF.GetParamString_null("DORVETIX.LDAPAUTH.AD_AUTO_SYNC_DEFAULT_PASSWORD");
		if(LDAP_AUTO_SYNC_DEFAULT_PASSWORD == null ||"".equals(LDAP_AUTO_SYNC_DEFAULT_PASSWORD)){
			LDAP_AUTO_SYNC_DEFAULT_PASSWORD = tempCF.GetParamString("DORVETIX.LDAPAUTH.LDAP_AUTO_SYNC_DEFAULT_PASSWORD");
		}
		
		//AUTHCENTER Config
		AUTHCENTER_HOST 	= tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_HOST");
		// AUTHCENTER section; its password is decoded.
		AUTHCENTER_USER 	= tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_USER");
		AUTHCENTER_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_PASSWORD"));
		AUTHCENTER_PORT		= Util.getInt4String(tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_PORT"));
		AUTHCENTER_THREADS	= Util.getInt4String(tempCF.GetParamString("DORVETIX.AUTHCENTER.AUTHCENTER_THREADS"));
		
		//distribute Config
		DISTRIBUTE_LISTEN_SIZE 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_LISTEN_SIZE"));
		// DISTRIBUTE section, with its password decoded.
		STD_DISTRIBUTE_TIMEOUT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.STD_DISTRIBUTE_TIMEOUT"));
		DISTRIBUTE_PORT 					= Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_PORT"));
		MAX_DISTRIBUTE_SERVER_THREADS  		= Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.MAX_DISTRIBUTE_SERVER_THREADS"));
		MAX_DISTRIBUTE_CLIENT_THREADS  		= Util.getInt4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.MAX_DISTRIBUTE_CLIENT_THREADS"));
		DISTRIBUTE_USERNAME 				= tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_USERNAME");
		DISTRIBUTE_PASSWORD 				= Password.decode(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_PASSWORD"));
		DISTRIBUTE_ALLOW_IP 				= tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_ALLOW_IP");
		DISTRIBUTE_LOCAL_IP 				= tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_LOCAL_IP");
		DISTRIBUTE_SERVER_ENABLE 			= Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_SERVER_ENABLE"));
		DISTRIBUTE_CLIENT_ENABLE 			= Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_CLIENT_ENABLE"));
		DISTRIBUTE_SNYCUSERINFO = Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_SNYCUSERINFO"));
		DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE"));
		DISTRIBUTE_SENDMAILBYNODES = Util.getBool4String(tempCF.GetParamString("DORVETIX.DISTRIBUTE.DISTRIBUTE_SENDMAILBYNODES"));
		
		//PLUGINSERVER Config
		PLUGINSERVER_PORT 	= Util.getInt4String(tempCF.GetParamString("DORVETIX.PLUGINSERVER.PLUGINSERVER_PORT"));
		// PLUGINSERVER section: port, address text and timeout.
		PLUGINSERVER_IP		= tempCF.GetParamString("DORVETIX.PLUGINSERVER.PLUGINSERVER_IP");
		PLUGINSERVER_TIMEOUT= Util.getInt4String(tempCF.GetParamString("DORVETIX.PLUGINSERVER.PLUGINSERVER_TIMEOUT"));
		

		//tcpserver Config
		TCPSERVER_PORT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_PORT"));
		// TCPSERVER section.
		TCPSERVER_ENABLE			= Util.getBool4String(tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_ENABLE"));
		TCPSERVER_IP				= tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_IP");
		TCPSERVER_TIMEOUT			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_TIMEOUT"));
		TCPSERVER_MAX_THREADS		= Util.getInt4String(tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_MAX_THREADS"));
		TCPSERVER_CLIENT_MAX_THREADS= Util.getInt4String(tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_CLIENT_MAX_THREADS"));
		TCPSERVER_ALLOW_IP			= tempCF.GetParamString("DORVETIX.TCPSERVER.TCPSERVER_ALLOW_IP");
		
		//SENDMAIL Config
		MAX_SMAIL_THREADS 						= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.MAX_SMAIL_THREADS"));
		// SENDMAIL section: scalar settings here, its lists later in init.
		SMAIL_RETRY_TIMEOUT				 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_RETRY_TIMEOUT"));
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
		// Decoded here and encoded by save.
		SMAIL_REMOTEGATEWAY_PASSWORD	= Password.decode(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_PASSWORD"));
		SMAIL_REMOTEGATEWAY_SERVER		= tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_SERVER");
		SMAIL_REMOTEGATEWAY_MAX_RETRY	= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_MAX_RETRY"));
		SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE	= Util.getInt4String(tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE"));
		SMAIL_HELO_TYPE					= tempCF.GetParamString("DORVETIX.SENDMAIL.SMAIL_HELO_TYPE");
		//CTRL Config
		CTRL_LISTEN_SIZE 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.CTRL_LISTEN_SIZE"));
		// CTRL section.
		STD_CTRL_TIMEOUT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.STD_CTRL_TIMEOUT"));
		CTRL_PORT 						= Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.CTRL_PORT"));
		MAX_CTRL_THREADS  				= Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.MAX_CTRL_THREADS"));
		CTRL_USERNAME 					= tempCF.GetParamString("DORVETIX.CTRL.CTRL_USERNAME");
		CTRL_PASSWORD 					= tempCF.GetParamString("DORVETIX.CTRL.CTRL_PASSWORD");
		// Decodes in place, so the field briefly holds the encoded file text between these two
		// lines.
		CTRL_PASSWORD					= Password.decode(CTRL_PASSWORD);
		CTRL_ALLOW_IP 					= tempCF.GetParamString("DORVETIX.CTRL.CTRL_ALLOW_IP");
		CTRL_SERVER_IP 					= tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_IP");
		CTRLCLIENT_ENABLE_BRATAREN 		= Util.getBool4String(tempCF.GetParamString("DORVETIX.CTRL.CTRLCLIENT_ENABLE_BRATAREN"));
		CTRLCLIENT_THREAD_NUM_BRATAREN  = Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.CTRLCLIENT_THREAD_NUM_BRATAREN"));
		CTRL_SERVER_IP_BRATAREN 			= tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_IP_BRATAREN");
		CTRL_SERVER_PORT_BRATAREN 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_PORT_BRATAREN"));
		CTRL_SERVER_USERNAME_BRATAREN 	= tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_USERNAME_BRATAREN");
		// Kept as read, with no Password.decode.
		CTRL_SERVER_PASSWORD_BRATAREN 	= tempCF.GetParamString("DORVETIX.CTRL.CTRL_SERVER_PASSWORD_BRATAREN");
		//POP3 Config
		POP3_BADLOGIN_WAIT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_BADLOGIN_WAIT"));
		// POP3SERVER section, including the POP3 agent settings.
		POP3_FAILURE_LOCKTIME 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_FAILURE_LOCKTIME"));
		MAX_POP3_THREADS  				= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.MAX_POP3_THREADS"));
		STD_POP3_TIMEOUT   				= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.STD_POP3_TIMEOUT"));
		STD_POP3_SSL_TIMEOUT   			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.STD_POP3_SSL_TIMEOUT"));
		POP3_LISTEN_SIZE 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_LISTEN_SIZE"));
		// Read even when POP3_LISTENERS exist; save writes it back only when ll_POP3 is empty.
		POP3_PORT   					= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_PORT"));
		POP3_MIN_VIRT_MEM_SPACE   		= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MIN_VIRT_MEM_SPACE"));
		POP3_MAX_FAILURE_NUM 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_FAILURE_NUM"));
		POP3_MAX_ACCESS_FREQ 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_ACCESS_FREQ"));
		POP3_HELLO_MESSAGE 				= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_HELLO_MESSAGE");
		POP3_MAX_CUR_ACCESS 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MAX_CUR_ACCESS"));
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
		// Kept as read, with no Password.decode.
		POP3AGENT_UNIACCOUNT_PASSWORD  			= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3AGENT_UNIACCOUNT_PASSWORD");
		POP3_USE_SSL   							= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_USE_SSL"));
		POP3_FORCE_DELETE 						= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_FORCE_DELETE"));
		POP3_DISABLE_SETREAD 					= Util.getBool4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_DISABLE_SETREAD"));
		POP3_MSGID_PREFIX 						= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_MSGID_PREFIX");
		POP3_ONLY_RCVFROMTIME 					= tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_ONLY_RCVFROMTIME");
		POP3_ONLY_POP3_DAYS 					= Util.getInt4String(tempCF.GetParamString("DORVETIX.POP3SERVER.POP3_ONLY_POP3_DAYS"));
		//IMAP4 Config
		IMAP4_BADLOGIN_WAIT						= Util.getInt4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_BADLOGIN_WAIT"));
		// IMAP4SERVER section.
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
		IMAP4_LOG_C2S_ORGCONTENT				= Util.getBool4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_LOG_C2S_ORGCONTENT"));
		IMAP4_LOG_S2C_ORGCONTENT				= Util.getBool4String(tempCF.GetParamString("DORVETIX.IMAP4SERVER.IMAP4_LOG_S2C_ORGCONTENT"));
		
		
		//xmpp config
		XMPP_C2S_LISTEN_SIZE 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_LISTEN_SIZE"));
    	// XMPP section.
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
		XMPP_AUDEOSERVER = tempCF.GetParamString("DORVETIX.XMPP.XMPP_AUDEOSERVER");
		XMPP_AUDEOSERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_AUDEOSERVER_PORT"));
    	XMPP_C2S_ENABLE 			= Util.getBool4String(tempCF.GetParamString("DORVETIX.XMPP.XMPP_C2S_ENABLE"));
    	
    	//TRANSPROXY Config
    	TRANSPROXY_ENABLE					= Util.getBool4String(tempCF.GetParamString("DORVETIX.TRANSPROXY.TRANSPROXY_ENABLE"));
		// TRANSPROXY section.
		TRANSPROXY_LISTEN_SIZE 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRANSPROXY.TRANSPROXY_LISTEN_SIZE"));
		TRANSPROXY_SESSION_TIMEOUT 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRANSPROXY.TRANSPROXY_SESSION_TIMEOUT"));
		TRANSPROXY_TIMEOUT 					= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRANSPROXY.TRANSPROXY_TIMEOUT"));
		TRANSPROXY_MAX_THREADS  			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRANSPROXY.TRANSPROXY_MAX_THREADS"));
    	
    	//TSServer Config
    	TSSERVER_ENABLE 				= Util.getBool4String(tempCF.GetParamString("DORVETIX.TSSERVER.TSSERVER_ENABLE"));
    	// TSSERVER section, password decoded.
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
    	// TSCLIENT section.
    	TSCLIENT_SERVER_IP 				= tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_SERVER_IP");
    	TSCLIENT_SERVER_PORT 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_SERVER_PORT"));
    	TSCLIENT_SERVER_TIMEOUT 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_SERVER_TIMEOUT"));
    	TSCLIENT_TYPE 					= Util.getInt4String(tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_TYPE"));
    	TSCLIENT_USERNAME 				= tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_USERNAME");
    	TSCLIENT_PASSWORD 				= Password.decode(tempCF.GetParamString("DORVETIX.TSCLIENT.TSCLIENT_PASSWORD"));
    	//WATCHDOGCLIENT config
    	WATCHDOGCLIENT_SERVER_IP 		= tempCF.GetParamString("DORVETIX.WATCHDOGCLIENT.WATCHDOGCLIENT_SERVER_IP");
    	// WATCHDOGCLIENT section.
    	WATCHDOGCLIENT_SERVER_PORT 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.WATCHDOGCLIENT.WATCHDOGCLIENT_SERVER_PORT"));
    	WATCHDOGCLIENT_USERNAME 		= tempCF.GetParamString("DORVETIX.WATCHDOGCLIENT.WATCHDOGCLIENT_USERNAME");
    	WATCHDOGCLIENT_PASSWORD 		= Password.decode(tempCF.GetParamString("DORVETIX.WATCHDOGCLIENT.WATCHDOGCLIENT_PASSWORD"));
    	
    	//TRSERVER Config
    	TRSERVER_ENABLE 				= Util.getBool4String(tempCF.GetParamString("DORVETIX.TRSERVER.TRSERVER_ENABLE"));
    	// TRSERVER section.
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
    	// TRCLIENT section, including TRCLIENT_TYPE.
    	TRCLIENT_SERVER_IP 				= tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_SERVER_IP");
    	TRCLIENT_SERVER_PORT 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_SERVER_PORT"));
    	TRCLIENT_SERVER_TIMEOUT			= Util.getInt4String(tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_SERVER_TIMEOUT"));
    	TRCLIENT_USERNAME 				= tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_USERNAME");
    	TRCLIENT_PASSWORD 				= Password.decode(tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_PASSWORD"));
    	TRCLIENT_TYPE = Util.getInt4String(tempCF.GetParamString("DORVETIX.TRCLIENT.TRCLIENT_TYPE"));
    	//SearchClient config
    	SEARCHCLIENT_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_THREAD_NUM"));
    	// SEARCHCLIENT section.
    	SEARCHCLIENT_SERVER_IP = tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_SERVER_IP");
    	SEARCHCLIENT_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_SERVER_PORT"));
    	SEARCHCLIENT_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_SERVER_TIMEOUT"));
    	SEARCHCLIENT_USERNAME = tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_USERNAME");
    	SEARCHCLIENT_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.SEARCHCLIENT.SEARCHCLIENT_PASSWORD"));
    	
    	//SessionClient config
    	SESSIONCLIENT_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_ENABLE"));
    	// SESSIONCLIENT section.
    	SESSIONCLIENT_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_THREAD_NUM"));
    	SESSIONCLIENT_SERVER_IP = tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_SERVER_IP");
    	SESSIONCLIENT_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_SERVER_PORT"));
    	SESSIONCLIENT_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_SERVER_TIMEOUT"));
    	SESSIONCLIENT_USERNAME = tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_USERNAME");
    	SESSIONCLIENT_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.SESSIONCLIENT.SESSIONCLIENT_PASSWORD"));

    	//PushClient1 config
    	PUSHCLIENT1_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_ENABLE"));
    	// PUSHCLIENT1 section.
    	PUSHCLIENT1_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_THREAD_NUM"));
    	PUSHCLIENT1_SERVER_IP = tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_SERVER_IP");
    	PUSHCLIENT1_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_SERVER_PORT"));
    	PUSHCLIENT1_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_SERVER_TIMEOUT"));
    	PUSHCLIENT1_USERNAME = tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_USERNAME");
    	PUSHCLIENT1_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.PUSHCLIENT1.PUSHCLIENT1_PASSWORD"));


    	
    	//Archive Client config
    	ARCHIVECLIENT_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_THREAD_NUM"));
    	// ARCHIVECLIENT section.
    	ARCHIVECLIENT_SERVER_IP = tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_SERVER_IP");
    	ARCHIVECLIENT_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_SERVER_PORT"));
    	ARCHIVECLIENT_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_SERVER_TIMEOUT"));
    	ARCHIVECLIENT_USERNAME = tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_USERNAME");
    	ARCHIVECLIENT_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.ARCHIVECLIENT.ARCHIVECLIENT_PASSWORD"));
    	
    	//Log Client config
    	LOGCLIENT_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_ENABLE"));
    	// LOGCLIENT section.
    	LOGCLIENT_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_THREAD_NUM"));
    	LOGCLIENT_SERVER_IP = tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_SERVER_IP");
    	LOGCLIENT_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_SERVER_PORT"));
    	LOGCLIENT_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_SERVER_TIMEOUT"));
    	LOGCLIENT_USERNAME = tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_USERNAME");
    	LOGCLIENT_PASSWORD = Password.decode(tempCF.GetParamString("DORVETIX.LOGCLIENT.LOGCLIENT_PASSWORD"));
    	
    	//BICALL Config
    	BICALL_ENABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.BICALL.BICALL_ENABLE"));
    	// BICALL section.
    	BICALL_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("DORVETIX.BICALL.BICALL_LISTEN_SIZE"));
    	BICALL_SESSION_TIMEOUT =  Util.getInt4String(tempCF.GetParamString("DORVETIX.BICALL.BICALL_SESSION_TIMEOUT"));
    	BICALL_TIMEOUT = Util.getInt4String(tempCF.GetParamString("DORVETIX.BICALL.BICALL_TIMEOUT"));
    	BICALL_MAX_THREADS = Util.getInt4String(tempCF.GetParamString("DORVETIX.BICALL.BICALL_MAX_THREADS"));

		//SMTP Config
		MAX_SMTP_THREADS 						= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.MAX_SMTP_THREADS"));
		// SMTPSERVER section, the longest scalar block.
		SMTP_MAX_RCPTS 							= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_RCPTS"));
		SMTP_ILLEGAL_RCPTS 						= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ILLEGAL_RCPTS"));
		MAX_MTA_OPS								= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.MAX_MTA_OPS"));
		SMTP_ENABLE_AUTH						= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_AUTH"));
		SMTP_ENABLE_MUST_AUTH						= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_MUST_AUTH"));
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
		// Read even when SMTP_LISTENERS exist; save writes it back only when ll_SMTP is empty.
		SMTP_PORT								= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_PORT"));
		SMTP_MAX_MESSAGE_SIZE					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MAX_MESSAGE_SIZE"));
		SMTP_MIN_DISK_SPACE 					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MIN_DISK_SPACE"));
		SMTP_MIN_VIRT_MEM_SPACE					= Util.getInt4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_MIN_VIRT_MEM_SPACE"));
		SMTP_CHECK_MAILER_DOMAIN				= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_CHECK_MAILER_DOMAIN"));
		SMTP_ALLOW_RELAY						= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_RELAY"));
		SMTP_ALLOW_VRFY							= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_VRFY"));
		SMTP_ALLOW_ETRN							= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_ETRN"));
		SMTP_DISABLE_RSET_RESEND				= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_DISABLE_RSET_RESEND"));
		SMTP_ALLOW_NULL_SENDER					= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ALLOW_NULL_SENDER"));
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
		// Likewise saved only when ll_SMTP has no listeners.
		SMTP_USE_SSL							= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_USE_SSL"));
		SMTP_ENABLE_SMART_SPAM_IP				= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_ENABLE_SMART_SPAM_IP"));
		SMTP_NOTALLOW_SEND_SAME					= Util.getBool4String(tempCF.GetParamString("DORVETIX.SMTPSERVER.SMTP_NOTALLOW_SEND_SAME"));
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
		QUE_FS_DIRS_X_LEVEL						= Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_FS_DIRS_X_LEVEL"));
		QUE_FS_DIRS_X_LEVEL						= Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_FS_DIRS_X_LEVEL"));
		// QUEUESERVER: three ints and a whitelist text.
		QUE_SAME_SENDER_MORE_NUM				= Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_SAME_SENDER_MORE_NUM"));
		QUE_SAME_SENDER_MORE_NUM_WHITELIST		= tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_SAME_SENDER_MORE_NUM_WHITELIST");
		QUE_SAME_SENDER_MORE_NUM_PROCESS		= Util.getInt4String(tempCF.GetParamString("DORVETIX.QUEUESERVER.QUE_SAME_SENDER_MORE_NUM_PROCESS"));
		//Anti-spam Config
		
		PERFORM_REVERSE_DNS_LOOKUP 		= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.PERFORM_REVERSE_DNS_LOOKUP"));
		// ANTISPAM scalar flags come first; the RBL and RWL texts are read much later, before the
		// abstract settings.
		VERIFY_HELO_DOMAIN 				= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.VERIFY_HELO_DOMAIN"));
		ENABLE_RBL 						= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.ENABLE_RBL"));
		ENABLE_RWL 						= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTISPAM.ENABLE_RWL"));
		// subParam is shared with the listener and list loops later in init.
		Param subParam = null;
		// strTemp is reused further down for the AV_VIRUSBOX text.
		String strTemp = "";
		// The AS element is fetched as a whole and its children are matched by name.
		tempParam = tempCF.GetParam("DORVETIX.ANTISPAM.AS");
		// A missing AS element leaves every AS_ field at its initializer.
		if(tempParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				// ParamName holds the full dotted path, so each child is compared with
				// DORVETIX.ANTISPAM.AS. plus its name. The match is exact and case-sensitive:
				// unmatched names fall through every branch and are ignored, and a repeated name
				// overwrites the earlier value.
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
					// URL text copied as read, without trimming.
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
					// Stored as text, not parsed.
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
					// Float settings go through Util.getFloat4String.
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
					// The one int among the source-analysis settings.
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
		// ANTIVIRUS section, read by direct lookups.
		AV_ENABLE_IN_SAME_DOMAIN		= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_ENABLE_IN_SAME_DOMAIN"));
		AV_ENABLE_SENDMAIL				= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_ENABLE_SENDMAIL"));
		AV_ENABLE_CLAMAV_LOG 			= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_ENABLE_CLAMAV_LOG"));
		AV_WLC_ENABLE					= Util.getBool4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_WLC_ENABLE"));
		AV_CLAMAV_SERVER 				= tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_CLAMAV_SERVER");
		AV_CLAMAV_PORT 	 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_CLAMAV_PORT"));
		AV_CLAMAV_TIMEOUT 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_CLAMAV_TIMEOUT"));
		AV_CLAMAV_MAXTHREAD 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_CLAMAV_MAXTHREAD"));
		strTemp				 			= tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_VIRUSBOX");
		// Reset to the default text so that the assignment below is the only way a file value gets
		// in; a blank element keeps the default.
		AV_VIRUSBOX						= "postmaster@root";
		if(strTemp.equals("")==false)
			AV_VIRUSBOX 					= strTemp;
		AV_FRESHDB_CHECKS 				= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_CHECKS"));
		AV_FRESHDB_MAXATTEMPTS 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_MAXATTEMPTS"));
		AV_FRESHDB_DATABASEMIRROR 		= tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_DATABASEMIRROR");
		AV_FRESHDB_DNSDATABASEINFO 		= tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_FRESHDB_DNSDATABASEINFO");
		AV_MAX_SIZE						= Util.getInt4String(tempCF.GetParamString("DORVETIX.ANTIVIRUS.AV_MAX_SIZE"));
		
		//Web Mail
		WM_MAX_ATTACHMENT_SIZE 			= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MAX_ATTACHMENT_SIZE"));
		// Second WEBMAIL block.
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
		// The button flags from here on are static and shared by all instances.
		WM_HIDE_REJECTION_BUTTON		= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_REJECTION_BUTTON"));
		WM_HIDE_REPORT_SPAM_BUTTON		= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_REPORT_SPAM_BUTTON"));
		WM_HIDE_ADD_TO_BLACKLIST_BUTTON = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_ADD_TO_BLACKLIST_BUTTON"));
		WM_HIDE_ADD_TO_WHITELIST_BUTTON	= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_ADD_TO_WHITELIST_BUTTON"));
		WM_COMPOSER_AUTOSAVE_INTERVAL	= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_COMPOSER_AUTOSAVE_INTERVAL"));
		WM_UPDATE_SESSION_INTERVAL		= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_UPDATE_SESSION_INTERVAL"));
		WM_TMW_PREFIX_NO				= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_TMW_PREFIX_NO"));
		WM_CLUSTER_PORT					= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_CLUSTER_PORT"));
		WM_CLUSTER_IPS					= tempCF.GetParamString("DORVETIX.WEBMAIL.WM_CLUSTER_IPS");
		WM_LISTBULLETIN_NUM				= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LISTBULLETIN_NUM"));
		WM_WAP_ALLOW_DOWNLOAD				= Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WAP_ALLOW_DOWNLOAD"));
		WM_SELF_DELETE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_SELF_DELETE"));
		// Stored as a raw int, with no check against the WM_NOTIFICATION_REPLY_MODE_ constants.
		WM_NOTIFICATION_REPLY_MODE = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_NOTIFICATION_REPLY_MODE"));
		WM_ATTACHMENT_ADDTYPE = Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ATTACHMENT_ADDTYPE"));
		WM_MESSAGE_SEND_INTERVAL	= Util.getInt4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_MESSAGE_SEND_INTERVAL"));
		// Static portal fields; the password is not decoded.
		WM_PORTAL_URL = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PORTAL_URL");
    	WM_PORTAL_USERNAME = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PORTAL_USERNAME");
    	WM_PORTAL_PWD = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PORTAL_PWD");
    	WM_PORTAL_DISABLE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_PORTAL_DISABLE"));
    	WM_HIDE_SINGLE_NODE =  Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_HIDE_SINGLE_NODE"));
    	// Guarded: a blank WEBMAIL.WM_URIENCODING keeps the initializer.
    	sTemp = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_URIENCODING");
		if(sTemp.equals("")==false)
		{
			WM_URIENCODING = 	sTemp;
		}
		WM_WINDOW_SHOWTYPE = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_WINDOW_SHOWTYPE");
		WM_ANONYMOUS_SENDER = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ANONYMOUS_SENDER");
		WM_LOGIN_DOMAIN = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_LOGIN_DOMAIN");
		WM_USER_ALLOWIP  = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_USER_ALLOWIP");  
		WM_USER_NOTALLOWIP = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_USER_NOTALLOWIP");
		WM_ADMIN_ALLOWIP = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ADMIN_ALLOWIP");
		WM_IE_RECORD_MAC = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_IE_RECORD_MAC"));
		WM_REGUSER_DIRECT = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_REGUSER_DIRECT"));
		WM_REG_ALLOW_SELECT_ORGLIST = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_REG_ALLOW_SELECT_ORGLIST"));
		// Writes the static WM_ORG_ORDERBY.
		WM_ORG_ORDERBY = tempCF.GetParamString("DORVETIX.WEBMAIL.WM_ORG_ORDERBY");  
		// These three webmail login flags are separate from the SEC_ flags read earlier.
		WM_NEED_LOGIN_CHECKCODE = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_NEED_LOGIN_CHECKCODE"));
		CLOGIN_FIRST_CHANGE_PASSWORD = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.CLOGIN_FIRST_CHANGE_PASSWORD"));
		WM_NEED_COMPLEX_PASSWORD = Util.getBool4String(tempCF.GetParamString("DORVETIX.WEBMAIL.WM_NEED_COMPLEX_PASSWORD"));
		//FileManager Config
		FM_ENABLE 					= Util.getBool4String(tempCF.GetParamString("DORVETIX.FILEMANAGER.FM_ENABLE"));
		// FILEMANAGER section.
		FM_ENABLE_PUBLIC_NETDISK 	= Util.getBool4String(tempCF.GetParamString("DORVETIX.FILEMANAGER.FM_ENABLE_PUBLIC_NETDISK"));
		FM_MAX_UPLOAD_FILESIZE 		= Util.getInt4String(tempCF.GetParamString("DORVETIX.FILEMANAGER.FM_MAX_UPLOAD_FILESIZE"));
		
		
		//archive config
		ARCHIVE_ENABLE				= Util.getBool4String(tempCF.GetParamString("DORVETIX.ARCHIVE.ARCHIVE_ENABLE"));
		// ARCHIVE section.
		ARCHIVE_RELAY_ENABLE		= Util.getBool4String(tempCF.GetParamString("DORVETIX.ARCHIVE.ARCHIVE_RELAY_ENABLE"));
		ARCHIVE_PATH				= tempCF.GetParamString("DORVETIX.ARCHIVE.ARCHIVE_PATH");
		ARCHIVE_FILE_SIZE			= Util.getInt4String(tempCF.GetParamString("DORVETIX.ARCHIVE.ARCHIVE_FILE_SIZE"));
		ARCHIVE_INDEX_INTERVAL		= Util.getInt4String(tempCF.GetParamString("DORVETIX.ARCHIVE.ARCHIVE_INDEX_INTERVAL"));
		
		//RBL,RWL Config
		RBL 						= tempCF.GetParamString("DORVETIX.ANTISPAM.RBL");
		// RWL, and RBL just above, come from ANTISPAM, read here after the other sections.
		RWL 						= tempCF.GetParamString("DORVETIX.ANTISPAM.RWL");
		
		//Abstract conifig
		ABSTRACT_MINS					= Util.getInt4String(tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_MINS"));
		// ABSTRACT section.
		ABSTRACT_DAYS					= Util.getInt4String(tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_DAYS"));
		ABSTRACT_DELETELOG_DAYS			= Util.getInt4String(tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_DELETELOG_DAYS"));
		ABSTRACT_NEEDACCOUNTS			= tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_NEEDACCOUNTS");
		ABSTRACT_NOTNEEDACCOUNTS		= tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_NOTNEEDACCOUNTS");
		ABSTRACT_ADMINACCOUNTS			= tempCF.GetParamString("DORVETIX.ABSTRACT.ABSTRACT_ADMINACCOUNTS");
		
		
	
		
		
		//Listener config
		Listener tempLie = null;
		// tempLie holds any duplicate found in a list and retLie the newly parsed listener.
		Listener retLie = null;
		
		//XMPP_C2S_LISTENERS
		ll_XMPP_C2S.alListener.clear();
		// The clear on the line above makes init rebuild ll_XMPP_C2S instead of appending to what
		// an earlier call loaded.
		tempParam = tempCF.GetParam("DORVETIX.XMPP.XMPP_C2S_LISTENERS");
		// An absent element, or one with no children, leaves the list empty.
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				// Only children named LISTENER are parsed; anything else under XMPP_C2S_LISTENERS
				// is skipped.
				if(subParam!=null&&subParam.ElementName.equals("LISTENER"))
				{
					retLie = getListener(subParam);
					// findListener looks up by ip and port, so a later LISTENER with the same pair
					// is dropped even if its SSL flag differs.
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
		// TSSERVER listeners, built by the same steps as the XMPP block.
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
					// Duplicates by ip and port are dropped here too.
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
		// TRSERVER listeners.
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
		// TRANSPROXY listeners.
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
		// BICALL listeners.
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
		// SMTP listeners; when this list ends up non-empty, save writes it in place of SMTP_PORT
		// and SMTP_USE_SSL.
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
		// POP3 listeners; a non-empty list replaces POP3_PORT and POP3_USE_SSL in the saved
		// output.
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
		// IMAP4 listeners, with the same effect on IMAP4_PORT and IMAP4_USE_SSL.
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
		// rg holds the newly parsed gateway and g any duplicate found in the list.
		Gateway rg = null;
		gl_SMTP.alGateway.clear();
		// SMTP gateways are GATEWAY children of SMTPSERVER.SMTP_GATEWAYS.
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
					// The duplicate check uses Cond and CondContent only, so a later GATEWAY with
					// the same condition but a different FORWARD is dropped.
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
		// Resetting both locals keeps the exception list's loop independent of the previous one.
		rg = null;
		gl_SMTP_except.alGateway.clear();
		// Exception gateways use the same element layout and builder as SMTP_GATEWAYS.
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
		// ar is the newly parsed entry and rar any duplicate found.
		AllowRelay rar = null;
		ar_SMTP.alAllowRelay.clear();
		tempParam = tempCF.GetParam("DORVETIX.SMTPSERVER.SMTP_ALLOWRELAYS");
		if(tempParam!=null&&tempParam.alSubParam!=null)
		{
			int iSize = tempParam.alSubParam.size();
			for(int i=0;i<iSize;i++)
			{
				subParam = (Param)tempParam.alSubParam.get(i);
				// Children of SMTP_ALLOWRELAYS must be named ALLOWRELAY to be parsed.
				if(subParam!=null&&subParam.ElementName.equals("ALLOWRELAY"))
				{
					ar = getAllowRelay(subParam);
					// Deduplicated by Cond and CondContent.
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
		nurgl_SENDMAIL.alNotUseRemoteGateway.clear();
		// Entries are NOTUSEREMOTEGATEWAY children of SENDMAIL.SMAIL_NOTUSEREMOTEGATEWAYS.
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
					// Deduplicated by Cond and CondContent.
					nurg_old = nurgl_SENDMAIL.findNotUseRemoteGateway(nurg.Cond,nurg.CondContent);
					if(nurg_old==null)
					{
						nurgl_SENDMAIL.alNotUseRemoteGateway.add(nurg);
					}
				}
			}
		}
		
		// Gateway conditions come from SENDMAIL.GATEWAYCONDITIONLIST, one per GATEWAYCONDITION
		// child.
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
					// Deduplicated by Cond and CondContent.
					gc1 = gcl_SENDMAIL.findGatewayCondition(gc.Cond,gc.CondContent);
					if(gc1==null)
					{
						gcl_SENDMAIL.alGatewayCondition.add(gc);
					}
				}
			}
		}
		
		// Send-fail conditions come from SENDMAIL.SENDFAILCONDLIST, one per SENDFAILCOND child.
		SendFailCond sfc = null;
		SendFailCond sfc1 = null;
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
					// Calls the private SendFailCond builder, which shares its name with the type.
					sfc = SendFailCond(subParam);
					// Only Name is compared, so the first entry for each NAME wins.
					sfc1 = sfcl_SENDMAIL.findSendFailCond(sfc.Name);
					if(sfc1==null)
					{
						sfcl_SENDMAIL.alSendFailCond.add(sfc);
					}
				}
			}
		}
		// Remote gateways come from SENDMAIL.SMAIL_REMOTEGATEWAY_LIST, one per SMAIL_REMOTEGATEWAY
		// child.
		RemoteGateway rg2 = null;
		RemoteGateway rg1 = null;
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
					// Deduplicated by mail address, so two gateways with the same
					// SMAIL_REMOTEGATEWAY_MAILADDRESS and different servers keep only the first.
					rg1 = rgl_SENDMAIL.findRemoteGateway(rg2.SMAIL_REMOTEGATEWAY_MAILADDRESS);
					if(rg1==null)
					{
						rgl_SENDMAIL.alRemoteGateway.add(rg2);
					}
				}
			}
		}
		
	}

    /**
     * getListener
     *
     * @param listenerParam Param
     * @return Listener
     */
    private Listener getListener(Param listenerParam) {
        // Walks the IP, PORT and SSL children of one LISTENER element into a new Listener. Unknown
        // children are ignored, a repeated child overwrites the earlier one, and a missing IP or
        // SSL child leaves that field at Listener's own default.
        Param subParam = null;
        int iSize = listenerParam.alSubParam.size();
        int k = 0;
        Listener tempListener = new Listener();
        for (k = 0; k < iSize; k++) {
            subParam = (Param) listenerParam.alSubParam.get(k);
            // Names are compared exactly, so children spelled ip or Port are ignored.
            if (subParam.ElementName.equals("IP")) {
                if (subParam.ParamValue != null) {
                    tempListener.ip = new String(subParam.ParamValue);
                }
            }
            else if (subParam.ElementName.equals("PORT")) {
                if (subParam.ParamValue != null) {
                    // Integer.parseInt rejects an empty value or text such as "25 " with a
                    // trailing space by throwing NumberFormatException; nothing in init catches
                    // it, so the rest of init is skipped while bSuccessLoad is already true.
                    tempListener.port = Integer.parseInt(subParam.ParamValue);
                }
                else {
                    // A PORT element with no value sets port 0.
                    tempListener.port = 0;
                }
            }
            else if (subParam.ElementName.equals("SSL")) {
                if (subParam.ParamValue != null) {
                    // SSL goes through Util.getBool4String only when a value is present.
                    tempListener.ssl = Util.getBool4String(subParam.ParamValue);
                }
            }
        }
        return tempListener;
    }

    /**
     * getGateway
     *
     * @param gatewayParam Param
     * @return Gateway
     */
    private Gateway getGateway(Param gatewayParam) {
        // Builds a Gateway from one GATEWAY element: CONDITION is split into a type and its
        // content, and FORWARD, REPLACESENDER, REPLACERCPT, NEEDAUTH, INNER and AUTHTYPE are
        // copied when present.
        Param subParam = null;
        int iSize = gatewayParam.alSubParam.size();
        int k = 0;
        Gateway tempGateway = new Gateway();
        // Holds the raw CONDITION text, for example "FROMDOMAIN: example.com".
        String strCond = "";
        for (k = 0; k < iSize; k++) {
            subParam = (Param) gatewayParam.alSubParam.get(k);
            if (subParam.ElementName.equals("CONDITION")) {
                if (subParam.ParamValue != null) {
                    strCond = new String(subParam.ParamValue);
                    // IP: is tested with its own if, so the chain below still runs for it; no
                    // other prefix can match text that starts with IP:, so the result stays IP.
                    if (strCond.startsWith("IP:")) {
                        tempGateway.Cond = "IP";
                        // substring(3) drops the three prefix characters before trimming.
                        tempGateway.CondContent = strCond.substring(3);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    if (strCond.startsWith("NOTIP:")) {
                        tempGateway.Cond = "NOTIP";
                        // NOTIP: is six characters long, hence substring(6).
                        tempGateway.CondContent = strCond.substring(6);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    else if (strCond.startsWith("FROM:")) {
                        // The colon keeps FROM: from matching FROMDOMAIN: text, since the fifth
                        // character there is D, not a colon; RCPT: and RCPTDOMAIN: or
                        // RCPTNOTLOCAL: stay apart the same way.
                        tempGateway.Cond = "FROM";
                        tempGateway.CondContent = strCond.substring(5);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    else if (strCond.startsWith("FROMDOMAIN:")) {
                        tempGateway.Cond = "FROMDOMAIN";
                        // FROMDOMAIN: is eleven characters long, so "FROMDOMAIN: example.com"
                        // gives CondContent "example.com" after the trim.
                        tempGateway.CondContent = strCond.substring(11);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    else if (strCond.startsWith("RCPT:")) {
                        tempGateway.Cond = "RCPT";
                        tempGateway.CondContent = strCond.substring(5);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    else if (strCond.startsWith("RCPTDOMAIN:")) {
                        tempGateway.Cond = "RCPTDOMAIN";
                        tempGateway.CondContent = strCond.substring(11);
                        tempGateway.CondContent = tempGateway.CondContent.trim();
                    }
                    else if (strCond.startsWith("RCPTNOTLOCAL:")) {
                        // Any text after RCPTNOTLOCAL: is discarded and CondContent is set to
                        // empty.
                        tempGateway.Cond = "RCPTNOTLOCAL";
                        tempGateway.CondContent = "";
                    }
                    else if (strCond.startsWith("ALL:")) {
                        // ALL: also discards its content.
                        tempGateway.Cond = "ALL";
                        tempGateway.CondContent = "";
                    }
                }
            }
            else if (subParam.ElementName.equals("FORWARD")) {
                if (subParam.ParamValue != null) {
                    // Forward target text copied without trimming.
                    tempGateway.Forward = subParam.ParamValue;
                }
            }
            else if (subParam.ElementName.equals("REPLACESENDER")) {
                if (subParam.ParamValue != null) {
                    tempGateway.ReplaceSender = subParam.ParamValue;
                }
            }
            else if (subParam.ElementName.equals("REPLACERCPT")) {
                if (subParam.ParamValue != null) {
                    tempGateway.ReplaceRcpt = subParam.ParamValue;
                }
            }
            else if (subParam.ElementName.equals("NEEDAUTH")) {
                if (subParam.ParamValue != null) {
                    // NEEDAUTH and INNER go through Util.getBool4String.
                    tempGateway.NeedAuth = Util.getBool4String(subParam.ParamValue);
                }
            }
            else if (subParam.ElementName.equals("INNER")) {
                if (subParam.ParamValue != null) {
                    tempGateway.Inner = Util.getBool4String(subParam.ParamValue);
                }
            }
            else if (subParam.ElementName.equals("AUTHTYPE")) {
                if (subParam.ParamValue != null) {
                    tempGateway.AuthType = subParam.ParamValue;
                }
            }
        }
        // id joins the type and content with an underscore: FROMDOMAIN with example.com gives
        // "FROMDOMAIN_example.com", and an ALL gateway gives "ALL_". If no prefix matched, it is
        // built from whatever Gateway starts with.
        tempGateway.id = tempGateway.Cond + "_" + tempGateway.CondContent;
        return tempGateway;
    }

    /**
     * getAllowRelay
     *
     * @param allowrelayParam Param
     * @return AllowRelay
     */
    private AllowRelay getAllowRelay(Param allowrelayParam) {
        // Builds an AllowRelay from one ALLOWRELAY element. Each child's name sets Cond and its
        // trimmed value sets CondContent, so with several children the last one decides both; a
        // child with an unrecognised name still replaces CondContent but leaves Cond as before.
        Param subParam = null;
        int iSize = allowrelayParam.alSubParam.size();
        int k = 0;
        AllowRelay tempAllowRelay = new AllowRelay();
        for (k = 0; k < iSize; k++) {
            subParam = (Param) allowrelayParam.alSubParam.get(k);
            if (subParam.ElementName.equals("IP")) {
                tempAllowRelay.Cond = "IP";
            }
            else if (subParam.ElementName.equals("FROM")) {
                tempAllowRelay.Cond = "FROM";
            }
            else if (subParam.ElementName.equals("FROMDOMAIN")) {
                tempAllowRelay.Cond = "FROMDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPT")) {
                tempAllowRelay.Cond = "RCPT";
            }
            else if (subParam.ElementName.equals("RCPTDOMAIN")) {
                tempAllowRelay.Cond = "RCPTDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPTNOTLOCAL")) {
                tempAllowRelay.Cond = "RCPTNOTLOCAL";
            }
            // Example: a FROMDOMAIN child holding " example.com " gives Cond FROMDOMAIN and
            // CondContent "example.com".
            tempAllowRelay.CondContent = subParam.ParamValue;
            // A child without a value gets an empty CondContent instead of null.
            if (tempAllowRelay.CondContent == null) {
                tempAllowRelay.CondContent = "";
            }
            tempAllowRelay.CondContent = tempAllowRelay.CondContent.trim();
        }
        return tempAllowRelay;
    }

    /**
     * getNotUseRemoteGateway
     *
     * @param param Param
     * @return NotUseRemoteGateway
     */
    private NotUseRemoteGateway getNotUseRemoteGateway(Param param) {
        // Same parsing rules as getAllowRelay, producing a NotUseRemoteGateway: the element name
        // picks Cond and the trimmed value fills CondContent.
        Param subParam = null;
        int iSize = param.alSubParam.size();
        int k = 0;
        NotUseRemoteGateway tempNotUseRemoteGateway = new NotUseRemoteGateway();
        for (k = 0; k < iSize; k++) {
            subParam = (Param) param.alSubParam.get(k);
            if (subParam.ElementName.equals("IP")) {
                tempNotUseRemoteGateway.Cond = "IP";
            }
            else if (subParam.ElementName.equals("FROM")) {
                tempNotUseRemoteGateway.Cond = "FROM";
            }
            else if (subParam.ElementName.equals("FROMDOMAIN")) {
                tempNotUseRemoteGateway.Cond = "FROMDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPT")) {
                tempNotUseRemoteGateway.Cond = "RCPT";
            }
            else if (subParam.ElementName.equals("RCPTDOMAIN")) {
                tempNotUseRemoteGateway.Cond = "RCPTDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPTNOTLOCAL")) {
                tempNotUseRemoteGateway.Cond = "RCPTNOTLOCAL";
            }
            // Set for every child, recognised or not, so the last child's value is what remains.
            tempNotUseRemoteGateway.CondContent = subParam.ParamValue;
            if (tempNotUseRemoteGateway.CondContent == null) {
                tempNotUseRemoteGateway.CondContent = "";
            }
            tempNotUseRemoteGateway.CondContent = tempNotUseRemoteGateway.
                CondContent.trim();
        }
        return tempNotUseRemoteGateway;
    }

    /**
     * getGatewayCondition
     *
     * @param allowrelayParam Param
     * @return GatewayCondition
     */
    private GatewayCondition getGatewayCondition(Param allowrelayParam) {
        // Builds a GatewayCondition from one GATEWAYCONDITION element with the same name-to-Cond
        // mapping as getAllowRelay.
        Param subParam = null;
        int iSize = allowrelayParam.alSubParam.size();
        int k = 0;
        GatewayCondition tempGatewayCondition = new GatewayCondition();
        for (k = 0; k < iSize; k++) {
            subParam = (Param) allowrelayParam.alSubParam.get(k);
            if (subParam.ElementName.equals("IP")) {
                tempGatewayCondition.Cond = "IP";
            }
            else if (subParam.ElementName.equals("FROM")) {
                tempGatewayCondition.Cond = "FROM";
            }
            else if (subParam.ElementName.equals("FROMDOMAIN")) {
                tempGatewayCondition.Cond = "FROMDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPT")) {
                tempGatewayCondition.Cond = "RCPT";
            }
            else if (subParam.ElementName.equals("RCPTDOMAIN")) {
                tempGatewayCondition.Cond = "RCPTDOMAIN";
            }
            else if (subParam.ElementName.equals("RCPTNOTLOCAL")) {
                tempGatewayCondition.Cond = "RCPTNOTLOCAL";
            }
            // A null value becomes empty before the trim, so CondContent is never null afterwards.
            tempGatewayCondition.CondContent = subParam.ParamValue;
            if (tempGatewayCondition.CondContent == null) {
                tempGatewayCondition.CondContent = "";
            }
            tempGatewayCondition.CondContent = tempGatewayCondition.
                CondContent.trim();
        }
        return tempGatewayCondition;
    }

    /**
     * SendFailCond
     *
     * @param allowrelayParam Param
     * @return SendFailCond
     */
    private SendFailCond SendFailCond(Param allowrelayParam) {
        // Builds a SendFailCond from the NAME and CONTENT children of one SENDFAILCOND element;
        // other children are ignored.
        Param subParam = null;
        int iSize = allowrelayParam.alSubParam.size();
        int k = 0;
        SendFailCond tempSendFailCond = new SendFailCond();
        for (k = 0; k < iSize; k++) {
            subParam = (Param) allowrelayParam.alSubParam.get(k);
            if (subParam.ElementName.equals("NAME")) {
                // trim is called on the value directly, so each NAME and CONTENT child is expected
                // to carry a value.
                tempSendFailCond.Name = subParam.ParamValue.trim();
            }
            else if (subParam.ElementName.equals("CONTENT")) {
                tempSendFailCond.CondContent = subParam.ParamValue.trim();
            }
        }
        return tempSendFailCond;
    }

    /**
     * LDAPOU
     *
     * @param allowrelayParam Param
     * @return LDAPOU
     */
    private LDAPOU LDAPOU(Param allowrelayParam) {
        // Builds an LDAPOU from the OUID, OUStr and OUDesc children of one OU element; the
        // mixed-case OUStr and OUDesc names are matched exactly.
        Param subParam = null;
        int iSize = allowrelayParam.alSubParam.size();
        int k = 0;
        LDAPOU ou = new LDAPOU();
        for (k = 0; k < iSize; k++) {
            subParam = (Param) allowrelayParam.alSubParam.get(k);
            // OUID is the value init uses to drop repeated OUs.
            if (subParam.ElementName.equals("OUID")) {
                ou.
                    OUID = subParam.
                    ParamValue.trim();
            }
            else if (subParam.ElementName.equals("OUStr")) {
                ou.
                    OUStr = subParam.
                    ParamValue.trim();
            }
            else if (subParam.ElementName.
                     equals("OUDesc")) {
                ou.
                    OUDesc = subParam.
                    ParamValue.trim();
            }
        }
        return ou;
    }

    /**
     * SetRemoteGateway
     *
     * @param allowrelayParam Param
     * @return RemoteGateway
     */
    private RemoteGateway SetRemoteGateway(Param allowrelayParam) {
        // Builds a RemoteGateway from one SMAIL_REMOTEGATEWAY element; each recognised child is
        // trimmed, and the child names repeat the field names they fill.
        Param subParam = null;
        int iSize = allowrelayParam.alSubParam.size();
        int k = 0;
        RemoteGateway tempRemoteGateway = new RemoteGateway();
        for (k = 0; k < iSize; k++) {
            subParam = (Param) allowrelayParam.alSubParam.get(k);

            if (subParam.ElementName.equals("SMAIL_REMOTEGATEWAY_SERVER")) {
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_SERVER =
                    subParam.ParamValue.trim();
            }
            else if (subParam.ElementName.equals(
                "SMAIL_REMOTEGATEWAY_MAILADDRESS")) {
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_MAILADDRESS =
                    subParam.ParamValue.trim();
            }
            else if (subParam.ElementName.equals("SMAIL_REMOTEGATEWAY_AUTH")) {
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_AUTH =
                    subParam.ParamValue.trim();
            }
            else if (subParam.ElementName.equals(
                "SMAIL_REMOTEGATEWAY_USERNAME")) {
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_USERNAME =
                    subParam.ParamValue.trim();
            }
            else if (subParam.ElementName.equals(
                "SMAIL_REMOTEGATEWAY_PASSWORD")) {
                // The password is trimmed and then decoded, so spaces around it in the file do not
                // reach Password.decode.
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_PASSWORD =
                    Password.decode(subParam.ParamValue.trim());
            }
            else if (subParam.ElementName.equals("SMAIL_REMOTEGATEWAY_SSL")) {
                // SMAIL_REMOTEGATEWAY_SSL is converted with Util.getBool4String.
                tempRemoteGateway.SMAIL_REMOTEGATEWAY_SSL =
                    Util.
                    getBool4String(subParam.ParamValue.trim());
            }
        }
        return tempRemoteGateway;
    }
	//----------------WireLess MODEM END ------------------------

	
	/**
	 * 保存系统配置信息
	 */
	public void save(){
		// save writes every setting back to m_ServerFile as XML, then makes this object the cached
		// one. The element order is fixed here; init looks keys up by dotted path, so the order
		// matters only to people reading the file.
		if (bSuccessLoad == false) {
			return;
		}
		try {
			// retXML receives each list's getListXML output before it is appended.
			String retXML = "";
			StringBuffer sbContent = new StringBuffer();
			// The declared encoding and the bytes written at the end both use
			// SysConts.New_FileCharSet, which keeps the header and the file contents in step.
			sbContent.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n");
			// The root element is written with no attributes, so the MODIFYTIME attribute that
			// init reads from it is not carried over.
			sbContent.append("<DORVETIX>\r\n");
			// ----------------console-------------------
			sbContent.append("   <GENERAL>\r\n");
			// GENERAL section: texts that may hold markup characters go through
			// Util.htmlspecialchars, flags through Util.getStr4Bool, and ints by concatenation.
			sbContent.append("      <USER_AUTH_TYPE>" + USER_AUTH_TYPE + "</USER_AUTH_TYPE>\r\n");
			sbContent.append("      <POSTMASTER>" + Util.htmlspecialchars(POSTMASTER, false, false) + "</POSTMASTER>\r\n");
			sbContent.append("      <ERRORS_ADMIN>" + Util.htmlspecialchars(ERRORS_ADMIN, false, false) + "</ERRORS_ADMIN>\r\n");
			sbContent.append("      <SUGGEST_ADMIN>" + Util.htmlspecialchars(SUGGEST_ADMIN, false, false) + "</SUGGEST_ADMIN>\r\n");
			sbContent.append("      <CLUSTERNODEID>" + CLUSTERNODEID + "</CLUSTERNODEID>\r\n");
			sbContent.append("      <LOG_LEVEL>" + LOG_LEVEL + "</LOG_LEVEL>\r\n");
			sbContent.append("      <LOG_LANGUAGE>" + LOG_LANGUAGE + "</LOG_LANGUAGE>\r\n");
			sbContent.append("      <ERRORS_MESSAGE_ATTACH_TYPE>" + ERRORS_MESSAGE_ATTACH_TYPE + "</ERRORS_MESSAGE_ATTACH_TYPE>\r\n");
			sbContent.append("      <ALARM_MSGBOX_SIZE>" + ALARM_MSGBOX_SIZE + "</ALARM_MSGBOX_SIZE>\r\n");
			sbContent.append("      <ALARM_MAILDIR_SIZE>" + ALARM_MAILDIR_SIZE + "</ALARM_MAILDIR_SIZE>\r\n");
			sbContent.append("      <ALARM_LOGPATH_SIZE>" + ALARM_LOGPATH_SIZE + "</ALARM_LOGPATH_SIZE>\r\n");
			
			// The JOB_ intervals are written into GENERAL, where init reads them.
			sbContent.append("      <JOB_CLEAN_SPAMVIRUSMSG_INTERVAL>" + JOB_CLEAN_SPAMVIRUSMSG_INTERVAL + "</JOB_CLEAN_SPAMVIRUSMSG_INTERVAL>\r\n");
			sbContent.append("      <JOB_AUTO_MAKEUSERINDEX_INTERVAL>" + JOB_AUTO_MAKEUSERINDEX_INTERVAL + "</JOB_AUTO_MAKEUSERINDEX_INTERVAL>\r\n");
			
			sbContent.append("      <SYS_DEFAULT_ENCODING>" + Util.htmlspecialchars(SYS_DEFAULT_ENCODING, false, false) + "</SYS_DEFAULT_ENCODING>\r\n");
			sbContent.append("      <SYS_FILTER_ACTION_TYPE>" + SYS_FILTER_ACTION_TYPE + "</SYS_FILTER_ACTION_TYPE>\r\n");
			sbContent.append("      <SYS_MAILDIR>" + Util.htmlspecialchars(SYS_MAILDIR, false, false) + "</SYS_MAILDIR>\r\n");
			sbContent.append("      <SYS_MAILDIR_USEHASH>" + Util.getStr4Bool(SYS_MAILDIR_USEHASH) + "</SYS_MAILDIR_USEHASH>\r\n");
			// The static SYS_MAILINDEX is written without escaping.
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
			sbContent.append("      <SYS_LOG_AUDIT>" + Util.getStr4Bool(SYS_LOG_AUDIT) + "</SYS_LOG_AUDIT>\r\n");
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
			// Encoded for the file; init decodes it on the next load.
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
			// GENERAL ends after SYS_CANNOT_WITHDRAW_IFREAD.
			sbContent.append("   </GENERAL>\r\n");

			// ----------------mailstore-------------------
			sbContent.append("   <MAILSTORE>\r\n");
			// The MAILSTORE server text is written without escaping.
			sbContent.append("      <MAILSTORE_SERVER>" + MAILSTORE_SERVER + "</MAILSTORE_SERVER>\r\n");
			sbContent.append("      <MAILSTORE_PORT>" + MAILSTORE_PORT + "</MAILSTORE_PORT>\r\n");
			sbContent.append("   </MAILSTORE>\r\n");
			
			sbContent.append("   <SMS>\r\n");
			// SMS section, mirroring the SMS reads in init.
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
			// Escaped but not encoded, matching init, which reads it without Password.decode.
			sbContent.append("      <WM_SMS_TURBOSMS_PASSWORD>" + Util.htmlspecialchars(WM_SMS_TURBOSMS_PASSWORD, false, false) + "</WM_SMS_TURBOSMS_PASSWORD>\r\n");
			sbContent.append("   </SMS>\r\n");
			
			sbContent.append("   <MMS>\r\n");
			//MMS
			sbContent.append("      <WM_MMS_ENABLE>" + Util.getStr4Bool(WM_MMS_ENABLE) + "</WM_MMS_ENABLE>\r\n");
			// MMS section; WM_MMS_ENABLE, on the line above, is its only flag.
			sbContent.append("      <WM_MMS_GATEWAY>" + Util.htmlspecialchars(WM_MMS_GATEWAY, false, false) + "</WM_MMS_GATEWAY>\r\n");			
			sbContent.append("      <WM_MMS_PORT>" + WM_MMS_PORT + "</WM_MMS_PORT>\r\n");
			sbContent.append("      <WM_MMS_URL>" + Util.htmlspecialchars(WM_MMS_URL, false, false) + "</WM_MMS_URL>\r\n");
			sbContent.append("      <WM_MMS_SENDCLASS>" + Util.htmlspecialchars(WM_MMS_SENDCLASS, false, false) + "</WM_MMS_SENDCLASS>\r\n");
			sbContent.append("   </MMS>\r\n");
						
			
			sbContent.append("   <SEC>\r\n");
			// SEC section; when SecAdmin forced the password rules in init, the forced values are
			// what get written.
			sbContent.append("      <SEC_ENABLE_FORCE_SAFELOGIN>" + Util.getStr4Bool(SEC_ENABLE_FORCE_SAFELOGIN) + "</SEC_ENABLE_FORCE_SAFELOGIN>\r\n");
			sbContent.append("      <SEC_NEED_LOGIN_CHECKCODE>" + Util.getStr4Bool(SEC_NEED_LOGIN_CHECKCODE) + "</SEC_NEED_LOGIN_CHECKCODE>\r\n");
			sbContent.append("      <SEC_CLOGIN_FIRST_CHANGE_PASSWORD>" + Util.getStr4Bool(SEC_CLOGIN_FIRST_CHANGE_PASSWORD) + "</SEC_CLOGIN_FIRST_CHANGE_PASSWORD>\r\n");
			sbContent.append("      <SEC_NEED_COMPLEX_PASSWORD>" + Util.getStr4Bool(SEC_NEED_COMPLEX_PASSWORD) + "</SEC_NEED_COMPLEX_PASSWORD>\r\n");
			sbContent.append("      <SEC_RANDCODE_FAILTIMES>" + SEC_RANDCODE_FAILTIMES + "</SEC_RANDCODE_FAILTIMES>\r\n");
			// Class name text written without escaping.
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
			// DBAUTH section.
			sbContent.append("      <DB_URL>" + Util.htmlspecialchars(DB_URL, false, false) + "</DB_URL>\r\n");
			sbContent.append("      <DB_DRIVER>" + Util.htmlspecialchars(DB_DRIVER, false, false) + "</DB_DRIVER>\r\n");
			sbContent.append("      <DB_USER>" + Util.htmlspecialchars(DB_USER, false, false) + "</DB_USER>\r\n");
			// Encoded here, decoded by init.
			sbContent.append("      <DB_PASSWORD>" + Password.encode(DB_PASSWORD) + "</DB_PASSWORD>\r\n");
			sbContent.append("      <DB_MAXCONN>" + DB_MAXCONN + "</DB_MAXCONN>\r\n");
			sbContent.append("      <DB_IDLETIMEOUT>" + DB_IDLETIMEOUT + "</DB_IDLETIMEOUT>\r\n");
			sbContent.append("      <DB_CHECKOUTTIMEOUT>" + DB_CHECKOUTTIMEOUT + "</DB_CHECKOUTTIMEOUT>\r\n");
			sbContent.append("      <DB_MAXCHECKOUT>" + DB_MAXCHECKOUT + "</DB_MAXCHECKOUT>\r\n");
			sbContent.append("   </DBAUTH>\r\n");

			// ---------------ldapauth-------------------
			sbContent.append("   <LDAPAUTH>\r\n");
			// LDAPAUTH section.
			sbContent.append("      <LDAP_SERVER>" + Util.htmlspecialchars(LDAP_SERVER, false, false) + "</LDAP_SERVER>\r\n");
			sbContent.append("      <LDAP_PORT>" + LDAP_PORT + "</LDAP_PORT>\r\n");
			sbContent.append("      <LDAP_SSL_PORT>" + LDAP_SSL_PORT + "</LDAP_SSL_PORT>\r\n");
			sbContent.append("      <LDAP_KEY_STORE>" + Util.htmlspecialchars(LDAP_KEY_STORE, false, false) + "</LDAP_KEY_STORE>\r\n");
			// Escaped but not encoded, matching init.
			sbContent.append("      <LDAP_KEY_STORE_PASSWORD>" + Util.htmlspecialchars(LDAP_KEY_STORE_PASSWORD, false, false) + "</LDAP_KEY_STORE_PASSWORD>\r\n");
			sbContent.append("      <LDAP_BASE_DN>" + Util.htmlspecialchars(LDAP_BASE_DN, false, false) + "</LDAP_BASE_DN>\r\n");
			// The OU wrapper is written only when the list has entries; init treats a missing
			// LDAP_OU_LIST as an empty list, so both cases read back the same.
			if (LDAP_OU_LIST.ouList.size() > 0) {
				sbContent.append("      <LDAP_OU_LIST>\r\n");
				// The nine-space indent passed in lines up the OU entries under the six-space
				// wrapper.
				retXML = LDAP_OU_LIST.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </LDAP_OU_LIST>\r\n");
			}
			sbContent.append("      <LDAP_ADMIN_DN>" + Util.htmlspecialchars(LDAP_ADMIN_DN, false, false) + "</LDAP_ADMIN_DN>\r\n");
			sbContent.append("      <LDAP_PASSWORD>" + Password.encode(LDAP_PASSWORD) + "</LDAP_PASSWORD>\r\n");
			sbContent.append("      <LDAP_USERNAME_FIELD>" + Util.htmlspecialchars(LDAP_USERNAME_FIELD, false, false) + "</LDAP_USERNAME_FIELD>\r\n");
			sbContent.append("      <LDAP_DN_FORMAT>" + Util.htmlspecialchars(LDAP_DN_FORMAT, false, false) + "</LDAP_DN_FORMAT>\r\n");
			sbContent.append("      <LDAP_PASSWORD_ATTRIBUTE>" + Util.htmlspecialchars(LDAP_PASSWORD_ATTRIBUTE, false, false) + "</LDAP_PASSWORD_ATTRIBUTE>\r\n");
			sbContent.append("      <LDAP_PASSWORD_ENCODE>" + Util.htmlspecialchars(LDAP_PASSWORD_ENCODE, false, false) + "</LDAP_PASSWORD_ENCODE>\r\n");
			// Only the LDAP_ names are written; the AD_ names that init prefers are not, so the
			// next load reaches these values through its fallback.
			sbContent.append("      <LDAP_AUTO_SYNC_DELETEACTION>" + LDAP_AUTO_SYNC_DELETEACTION + "</LDAP_AUTO_SYNC_DELETEACTION>\r\n");
			sbContent.append("      <LDAP_AUTO_SYNC_ORG_DELETEACTION>" + LDAP_AUTO_SYNC_ORG_DELETEACTION + "</LDAP_AUTO_SYNC_ORG_DELETEACTION>\r\n");
			sbContent.append("      <TO_LDAP_AUTO_SYNC_DELETEACTION>" + TO_LDAP_AUTO_SYNC_DELETEACTION + "</TO_LDAP_AUTO_SYNC_DELETEACTION>\r\n");
			sbContent.append("      <TO_LDAP_AUTO_SYNC_ORG_DELETEACTION>" + TO_LDAP_AUTO_SYNC_ORG_DELETEACTION + "</TO_LDAP_AUTO_SYNC_ORG_DELETEACTION>\r\n");
			sbContent.append("      <LDAP_USER_EXIST_ACTION>" + LDAP_USER_EXIST_ACTION + "</LDAP_USER_EXIST_ACTION>\r\n");
			sbContent.append("      <LDAP_AUTO_SYNC_INTERVAL>" + LDAP_AUTO_SYNC_INTERVAL + "</LDAP_AUTO_SYNC_INTERVAL>\r\n");
			sbContent.append("      <LDAP_DISABLE_WRITE_LDAP>" + Util.getStr4Bool(LDAP_DISABLE_WRITE_LDAP) + "</LDAP_DISABLE_WRITE_LDAP>\r\n");
			sbContent.append("      <LDAP_IS_NORMAL_LDAP>" + Util.getStr4Bool(LDAP_IS_NORMAL_LDAP) + "</LDAP_IS_NORMAL_LDAP>\r\n");
			// Written raw, with no Password.encode and no escaping.
			sbContent.append("      <LDAP_AUTO_SYNC_DEFAULT_PASSWORD>" + LDAP_AUTO_SYNC_DEFAULT_PASSWORD + "</LDAP_AUTO_SYNC_DEFAULT_PASSWORD>\r\n");
			sbContent.append("   </LDAPAUTH>\r\n");

			// ---------------authcenter-------------------
			sbContent.append("   <AUTHCENTER>\r\n");
			// AUTHCENTER section.
			sbContent.append("      <AUTHCENTER_HOST>" + Util.htmlspecialchars(AUTHCENTER_HOST, false, false) + "</AUTHCENTER_HOST>\r\n");
			sbContent.append("      <AUTHCENTER_PORT>" + AUTHCENTER_PORT + "</AUTHCENTER_PORT>\r\n");
			sbContent.append("      <AUTHCENTER_THREADS>" + AUTHCENTER_THREADS + "</AUTHCENTER_THREADS>\r\n");
			sbContent.append("      <AUTHCENTER_USER>" + Util.htmlspecialchars(AUTHCENTER_USER, false, false) + "</AUTHCENTER_USER>\r\n");
			// Encoded here, decoded by init.
			sbContent.append("      <AUTHCENTER_PASSWORD>" + Password.encode(AUTHCENTER_PASSWORD) + "</AUTHCENTER_PASSWORD>\r\n");
			sbContent.append("   </AUTHCENTER>\r\n");

			// ---------------distribute-------------------
			sbContent.append("   <DISTRIBUTE>\r\n");
			// DISTRIBUTE section.
			sbContent.append("      <DISTRIBUTE_LISTEN_SIZE>" + DISTRIBUTE_LISTEN_SIZE + "</DISTRIBUTE_LISTEN_SIZE>\r\n");
			sbContent.append("      <STD_DISTRIBUTE_TIMEOUT>" + STD_DISTRIBUTE_TIMEOUT + "</STD_DISTRIBUTE_TIMEOUT>\r\n");
			sbContent.append("      <DISTRIBUTE_PORT>" + DISTRIBUTE_PORT + "</DISTRIBUTE_PORT>\r\n");
			sbContent.append("      <MAX_DISTRIBUTE_SERVER_THREADS>" + MAX_DISTRIBUTE_SERVER_THREADS + "</MAX_DISTRIBUTE_SERVER_THREADS>\r\n");
			sbContent.append("      <MAX_DISTRIBUTE_CLIENT_THREADS>" + MAX_DISTRIBUTE_CLIENT_THREADS + "</MAX_DISTRIBUTE_CLIENT_THREADS>\r\n");
			sbContent.append("      <DISTRIBUTE_USERNAME>" + Util.htmlspecialchars(DISTRIBUTE_USERNAME, false, false) + "</DISTRIBUTE_USERNAME>\r\n");
			sbContent.append("      <DISTRIBUTE_PASSWORD>" + Password.encode(DISTRIBUTE_PASSWORD) + "</DISTRIBUTE_PASSWORD>\r\n");
			sbContent.append("      <DISTRIBUTE_ALLOW_IP>" + Util.htmlspecialchars(DISTRIBUTE_ALLOW_IP, false, false) + "</DISTRIBUTE_ALLOW_IP>\r\n");
			sbContent.append("      <DISTRIBUTE_LOCAL_IP>" + Util.htmlspecialchars(DISTRIBUTE_LOCAL_IP, false, false) + "</DISTRIBUTE_LOCAL_IP>\r\n");
			sbContent.append("      <DISTRIBUTE_SERVER_ENABLE>" + Util.getStr4Bool(DISTRIBUTE_SERVER_ENABLE) + "</DISTRIBUTE_SERVER_ENABLE>\r\n");
			sbContent.append("      <DISTRIBUTE_CLIENT_ENABLE>" + Util.getStr4Bool(DISTRIBUTE_CLIENT_ENABLE) + "</DISTRIBUTE_CLIENT_ENABLE>\r\n");
			sbContent.append("      <DISTRIBUTE_SNYCUSERINFO>" + Util.getStr4Bool(DISTRIBUTE_SNYCUSERINFO) + "</DISTRIBUTE_SNYCUSERINFO>\r\n");
			sbContent.append("      <DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE>" + Util.getStr4Bool(DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE) + "</DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE>\r\n");
			sbContent.append("      <DISTRIBUTE_SENDMAILBYNODES>" + Util.getStr4Bool(DISTRIBUTE_SENDMAILBYNODES) + "</DISTRIBUTE_SENDMAILBYNODES>\r\n");
			sbContent.append("   </DISTRIBUTE>\r\n");

			// ---------------pluginserver-------------------
			sbContent.append("   <PLUGINSERVER>\r\n");
			// PLUGINSERVER section.
			sbContent.append("      <PLUGINSERVER_IP>" + Util.htmlspecialchars(PLUGINSERVER_IP, false, false) + "</PLUGINSERVER_IP>\r\n");
			sbContent.append("      <PLUGINSERVER_PORT>" + PLUGINSERVER_PORT + "</PLUGINSERVER_PORT>\r\n");
			sbContent.append("      <PLUGINSERVER_TIMEOUT>" + PLUGINSERVER_TIMEOUT + "</PLUGINSERVER_TIMEOUT>\r\n");
			sbContent.append("   </PLUGINSERVER>\r\n");

			// ---------------tcpserver-------------------
			sbContent.append("   <TCPSERVER>\r\n");
			// TCPSERVER section; the flag is written before the port.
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
			// SENDMAIL scalars first, then its four optional lists.
			sbContent.append("      <MAX_SMAIL_THREADS>" + MAX_SMAIL_THREADS + "</MAX_SMAIL_THREADS>\r\n");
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
			sbContent.append("      <SMAIL_USE_REMOTEGATEWAY>" + Util.htmlspecialchars(SMAIL_USE_REMOTEGATEWAY, false, false) + "</SMAIL_USE_REMOTEGATEWAY>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_SERVER>" + Util.htmlspecialchars(SMAIL_REMOTEGATEWAY_SERVER, false, false) + "</SMAIL_REMOTEGATEWAY_SERVER>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_MAILADDRESS>" + Util.htmlspecialchars(SMAIL_REMOTEGATEWAY_MAILADDRESS, false, false) + "</SMAIL_REMOTEGATEWAY_MAILADDRESS>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_AUTH>" + Util.htmlspecialchars(SMAIL_REMOTEGATEWAY_AUTH, false, false) + "</SMAIL_REMOTEGATEWAY_AUTH>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_USERNAME>" + Util.htmlspecialchars(SMAIL_REMOTEGATEWAY_USERNAME, false, false) + "</SMAIL_REMOTEGATEWAY_USERNAME>\r\n");
			// Encoded here, decoded by init.
			sbContent.append("      <SMAIL_REMOTEGATEWAY_PASSWORD>" + Password.encode(SMAIL_REMOTEGATEWAY_PASSWORD) + "</SMAIL_REMOTEGATEWAY_PASSWORD>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_MAX_RETRY>" + SMAIL_REMOTEGATEWAY_MAX_RETRY + "</SMAIL_REMOTEGATEWAY_MAX_RETRY>\r\n");
			sbContent.append("      <SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE>" + SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE + "</SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE>\r\n");
			sbContent.append("      <SMAIL_HELO_TYPE>" + SMAIL_HELO_TYPE + "</SMAIL_HELO_TYPE>\r\n");
			sbContent.append("      <SMAIL_USE_GATEWAY_CONDITION>" + Util.getStr4Bool(SMAIL_USE_GATEWAY_CONDITION) + "</SMAIL_USE_GATEWAY_CONDITION>\r\n");
			sbContent.append("      <SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION>" + Util.getStr4Bool(SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION) + "</SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION>\r\n");
			// Each SENDMAIL list is written only when non-empty; an absent element reads back as
			// an empty list.
			if(nurgl_SENDMAIL.alNotUseRemoteGateway.size()>0){
				sbContent.append("      <SMAIL_NOTUSEREMOTEGATEWAYS>\r\n");
				retXML = nurgl_SENDMAIL.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </SMAIL_NOTUSEREMOTEGATEWAYS>\r\n");
			}
			if(gcl_SENDMAIL.alGatewayCondition.size()>0){
				sbContent.append("      <GATEWAYCONDITIONLIST>\r\n");
				retXML = gcl_SENDMAIL.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </GATEWAYCONDITIONLIST>\r\n");
			}
			if(sfcl_SENDMAIL.alSendFailCond.size()>0){
				sbContent.append("      <SENDFAILCONDLIST>\r\n");
				retXML = sfcl_SENDMAIL.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </SENDFAILCONDLIST>\r\n");
			}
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
			sbContent.append("      <POP3AGENT_UNIACCOUNT_PASSWORD>" + Util.htmlspecialchars(POP3AGENT_UNIACCOUNT_PASSWORD, false, false) + "</POP3AGENT_UNIACCOUNT_PASSWORD>\r\n");
			if(ll_POP3.alListener.size() == 0)
				sbContent.append("      <POP3_USE_SSL>" + Util.getStr4Bool(POP3_USE_SSL) + "</POP3_USE_SSL>\r\n");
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
			if(ll_IMAP4.alListener.size() == 0)
				sbContent.append("      <IMAP4_PORT>" + IMAP4_PORT + "</IMAP4_PORT>\r\n");
			sbContent.append("      <IMAP4_MAX_ACCESS_FREQ>" + IMAP4_MAX_ACCESS_FREQ + "</IMAP4_MAX_ACCESS_FREQ>\r\n");
			sbContent.append("      <IMAP4_MAX_CUR_ACCESS>" + IMAP4_MAX_CUR_ACCESS + "</IMAP4_MAX_CUR_ACCESS>\r\n");
			sbContent.append("      <IMAP4_ACCESS_CONTROL_WHITELIST>" + Util.htmlspecialchars(IMAP4_ACCESS_CONTROL_WHITELIST, false, false) + "</IMAP4_ACCESS_CONTROL_WHITELIST>\r\n");
			sbContent.append("      <IMAP4_NOAUTH_IPS>" + Util.htmlspecialchars(IMAP4_NOAUTH_IPS, false, false) + "</IMAP4_NOAUTH_IPS>\r\n");
			sbContent.append("      <IMAP4_MAX_CMDNUM_BEFORE_AUTH>" + IMAP4_MAX_CMDNUM_BEFORE_AUTH + "</IMAP4_MAX_CMDNUM_BEFORE_AUTH>\r\n");
			sbContent.append("      <IMAP4_MAX_INVAILD_CMDNUM>" + IMAP4_MAX_INVAILD_CMDNUM + "</IMAP4_MAX_INVAILD_CMDNUM>\r\n");
			sbContent.append("      <IMAP4_READCMD_TIMEOUT>" + IMAP4_READCMD_TIMEOUT + "</IMAP4_READCMD_TIMEOUT>\r\n");
			sbContent.append("      <IMAP4_HELLO_MESSAGE>" + IMAP4_HELLO_MESSAGE + "</IMAP4_HELLO_MESSAGE>\r\n");
			if(ll_IMAP4.alListener.size() == 0)
				sbContent.append("      <IMAP4_USE_SSL>" + Util.getStr4Bool(IMAP4_USE_SSL) + "</IMAP4_USE_SSL>\r\n");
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
			sbContent.append("      <SMTP_DEFAULT_SMTP_GATEWAYS>" + Util.htmlspecialchars(SMTP_DEFAULT_SMTP_GATEWAYS, false, false) + "</SMTP_DEFAULT_SMTP_GATEWAYS>\r\n");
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
			if(ll_SMTP.alListener.size() == 0)
				sbContent.append("      <SMTP_USE_SSL>" + Util.getStr4Bool(SMTP_USE_SSL) + "</SMTP_USE_SSL>\r\n");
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
			if(gl_SMTP_except.alGateway.size() > 0){
				sbContent.append("      <SMTP_GATEWAYS_EXCEPT>\r\n");
				retXML = gl_SMTP_except.getListXML("         ");
				sbContent.append(retXML);
				sbContent.append("      </SMTP_GATEWAYS_EXCEPT>\r\n");
			}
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
			sbContent.append("      <TSCLIENT_PASSWORD>" + Util.htmlspecialchars(Password.encode(TSCLIENT_PASSWORD), false, false) + "</TSCLIENT_PASSWORD>\r\n");
			sbContent.append("   </TSCLIENT>\r\n");

			// ---------------watchdogclient-------------------
			sbContent.append("   <WATCHDOGCLIENT>\r\n");
			sbContent.append("      <WATCHDOGCLIENT_SERVER_IP>" + Util.htmlspecialchars(WATCHDOGCLIENT_SERVER_IP, false, false) + "</WATCHDOGCLIENT_SERVER_IP>\r\n");
			sbContent.append("      <WATCHDOGCLIENT_SERVER_PORT>" + WATCHDOGCLIENT_SERVER_PORT + "</WATCHDOGCLIENT_SERVER_PORT>\r\n");
			sbContent.append("      <WATCHDOGCLIENT_USERNAME>" + Util.htmlspecialchars(WATCHDOGCLIENT_USERNAME, false, false) + "</WATCHDOGCLIENT_USERNAME>\r\n");
			sbContent.append("      <WATCHDOGCLIENT_PASSWORD>" + Util.htmlspecialchars(Password.encode(WATCHDOGCLIENT_PASSWORD), false, false) + "</WATCHDOGCLIENT_PASSWORD>\r\n");
			sbContent.append("   </WATCHDOGCLIENT>\r\n");

			// ---------------trserver-------------------
			sbContent.append("   <TRSERVER>\r\n");
			sbContent.append("      <TRSERVER_ENABLE>" + Util.getStr4Bool(TRSERVER_ENABLE) + "</TRSERVER_ENABLE>\r\n");
			sbContent.append("      <TRSERVER_LISTEN_SIZE>" + TRSERVER_LISTEN_SIZE + "</TRSERVER_LISTEN_SIZE>\r\n");
			sbContent.append("      <TRSERVER_SESSION_TIMEOUT>" + TRSERVER_SESSION_TIMEOUT + "</TRSERVER_SESSION_TIMEOUT>\r\n");
			sbContent.append("      <TRSERVER_TIMEOUT>" + TRSERVER_TIMEOUT + "</TRSERVER_TIMEOUT>\r\n");
			sbContent.append("      <TRSERVER_MAX_THREADS>" + TRSERVER_MAX_THREADS + "</TRSERVER_MAX_THREADS>\r\n");
			sbContent.append("      <TRSERVER_ALLOW_IP>" + Util.htmlspecialchars(TRSERVER_ALLOW_IP, false, false) + "</TRSERVER_ALLOW_IP>\r\n");
			sbContent.append("      <TRSERVER_USERNAME>" + Util.htmlspecialchars(TRSERVER_USERNAME, false, false) + "</TRSERVER_USERNAME>\r\n");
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
			sbContent.append("      <PUSHCLIENT1_PASSWORD>" + Util.htmlspecialchars(Password.encode(PUSHCLIENT1_PASSWORD), false, false) + "</PUSHCLIENT1_PASSWORD>\r\n");
			sbContent.append("   </PUSHCLIENT1>\r\n");

			// ---------------archiveclient-------------------
			sbContent.append("   <ARCHIVECLIENT>\r\n");
			sbContent.append("      <ARCHIVECLIENT_THREAD_NUM>" + ARCHIVECLIENT_THREAD_NUM + "</ARCHIVECLIENT_THREAD_NUM>\r\n");
			sbContent.append("      <ARCHIVECLIENT_SERVER_IP>" + Util.htmlspecialchars(ARCHIVECLIENT_SERVER_IP, false, false) + "</ARCHIVECLIENT_SERVER_IP>\r\n");
			sbContent.append("      <ARCHIVECLIENT_SERVER_PORT>" + ARCHIVECLIENT_SERVER_PORT + "</ARCHIVECLIENT_SERVER_PORT>\r\n");
			sbContent.append("      <ARCHIVECLIENT_SERVER_TIMEOUT>" + ARCHIVECLIENT_SERVER_TIMEOUT + "</ARCHIVECLIENT_SERVER_TIMEOUT>\r\n");
			sbContent.append("      <ARCHIVECLIENT_USERNAME>" + Util.htmlspecialchars(ARCHIVECLIENT_USERNAME, false, false) + "</ARCHIVECLIENT_USERNAME>\r\n");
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
			sbContent.append("      <LOGCLIENT_PASSWORD>" + Util.htmlspecialchars(Password.encode(LOGCLIENT_PASSWORD), false, false) + "</LOGCLIENT_PASSWORD>\r\n");
			sbContent.append("   </LOGCLIENT>\r\n");

			// ---------------localmail-------------------
			sbContent.append("   <LOCALMAIL>\r\n");
			sbContent.append("      <LMAIL_THREADS>" + LMAIL_THREADS + "</LMAIL_THREADS>\r\n");
			sbContent.append("   </LOCALMAIL>\r\n");

			// ---------------webmail-------------------
			sbContent.append("   <WEBMAIL>\r\n");
			sbContent.append("      <WM_MAX_ATTACHMENT_SIZE>" + WM_MAX_ATTACHMENT_SIZE + "</WM_MAX_ATTACHMENT_SIZE>\r\n");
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
			sbContent.append("      <WM_ADDRESS_HIDE_USERGROUP>" + Util.getStr4Bool(WM_ADDRESS_HIDE_USERGROUP) + "</WM_ADDRESS_HIDE_USERGROUP>\r\n");
			sbContent.append("      <WM_ADDRESS_SEARCRANGE>" + WM_ADDRESS_SEARCRANGE + "</WM_ADDRESS_SEARCRANGE>\r\n");
			sbContent.append("      <WM_ADDRESS_SHOW_FIELD>" + WM_ADDRESS_SHOW_FIELD + "</WM_ADDRESS_SHOW_FIELD>\r\n");
			sbContent.append("      <WM_DISABLED_DOWNLOAD_MAIL>" + WM_DISABLED_DOWNLOAD_MAIL + "</WM_DISABLED_DOWNLOAD_MAIL>\r\n");
			sbContent.append("      <WM_DISABLED_DEFAULT_SAVEDRAFT>" + WM_DISABLED_DEFAULT_SAVEDRAFT + "</WM_DISABLED_DEFAULT_SAVEDRAFT>\r\n");
			
			sbContent.append("   </WEBMAIL>\r\n");

			// ---------------filemanager-------------------
			sbContent.append("   <FILEMANAGER>\r\n");
			sbContent.append("      <FM_ENABLE>" + Util.getStr4Bool(FM_ENABLE) + "</FM_ENABLE>\r\n");
			sbContent.append("      <FM_ENABLE_PUBLIC_NETDISK>" + Util.getStr4Bool(FM_ENABLE_PUBLIC_NETDISK) + "</FM_ENABLE_PUBLIC_NETDISK>\r\n");
			sbContent.append("      <FM_MAX_UPLOAD_FILESIZE>" + FM_MAX_UPLOAD_FILESIZE + "</FM_MAX_UPLOAD_FILESIZE>\r\n");
			sbContent.append("   </FILEMANAGER>\r\n");

			// ---------------queueserver-------------------
			sbContent.append("   <QUEUESERVER>\r\n");
			sbContent.append("      <QUE_ARENA_SCAN_INTERVAL>" + QUE_ARENA_SCAN_INTERVAL + "</QUE_ARENA_SCAN_INTERVAL>\r\n");
			sbContent.append("      <QUE_FS_DIRS_X_LEVEL>" + QUE_FS_DIRS_X_LEVEL + "</QUE_FS_DIRS_X_LEVEL>\r\n");
			sbContent.append("      <QUE_SAME_SENDER_MORE_NUM>" + QUE_SAME_SENDER_MORE_NUM + "</QUE_SAME_SENDER_MORE_NUM>\r\n");
			sbContent.append("      <QUE_SAME_SENDER_MORE_NUM_WHITELIST>" + QUE_SAME_SENDER_MORE_NUM_WHITELIST + "</QUE_SAME_SENDER_MORE_NUM_WHITELIST>\r\n");
			sbContent.append("      <QUE_SAME_SENDER_MORE_NUM_PROCESS>" + QUE_SAME_SENDER_MORE_NUM_PROCESS + "</QUE_SAME_SENDER_MORE_NUM_PROCESS>\r\n");
			sbContent.append("   </QUEUESERVER>\r\n");

			// ---------------anti spam-------------------
			sbContent.append("   <ANTISPAM>\r\n");
			String strTemp = "";
			sbContent.append("      <ENABLE_RBL>" + Util.getStr4Bool(ENABLE_RBL) + "</ENABLE_RBL>\r\n");
			sbContent.append("      <ENABLE_RWL>" + Util.getStr4Bool(ENABLE_RWL) + "</ENABLE_RWL>\r\n");
			sbContent.append("      <RBL>" + Util.htmlspecialchars(RBL, false, false) + "</RBL>\r\n");
			sbContent.append("      <RWL>" + Util.htmlspecialchars(RWL, false, false) + "</RWL>\r\n");
			sbContent.append("      <PERFORM_REVERSE_DNS_LOOKUP>" + Util.getStr4Bool(PERFORM_REVERSE_DNS_LOOKUP) + "</PERFORM_REVERSE_DNS_LOOKUP>\r\n");
			sbContent.append("      <VERIFY_HELO_DOMAIN>" + Util.getStr4Bool(VERIFY_HELO_DOMAIN) + "</VERIFY_HELO_DOMAIN>\r\n");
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
			sbContent.append("      \t<AS_ENABLE_SENDMAIL_LOCK_TIPS>" + Util.htmlspecialchars(AS_ENABLE_SENDMAIL_LOCK_TIPS, false, false) + "</AS_ENABLE_SENDMAIL_LOCK_TIPS>\r\n");
			sbContent.append("      \t<AS_ENABLE_SENDMAIL_LOCK_SEND_TIPS>" + Util.getStr4Bool(AS_ENABLE_SENDMAIL_LOCK_SEND_TIPS) + "</AS_ENABLE_SENDMAIL_LOCK_SEND_TIPS>\r\n");
			sbContent.append("      \t<AS_DISABLE_IN_SYSTEM>" + Util.getStr4Bool(AS_DISABLE_IN_SYSTEM) + "</AS_DISABLE_IN_SYSTEM>\r\n");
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
			sbContent.append("      <CTRL_LISTEN_SIZE>" + CTRL_LISTEN_SIZE + "</CTRL_LISTEN_SIZE>\r\n");
			sbContent.append("      <STD_CTRL_TIMEOUT>" + STD_CTRL_TIMEOUT + "</STD_CTRL_TIMEOUT>\r\n");
			sbContent.append("      <CTRL_PORT>" + CTRL_PORT + "</CTRL_PORT>\r\n");
			sbContent.append("      <MAX_CTRL_THREADS>" + MAX_CTRL_THREADS + "</MAX_CTRL_THREADS>\r\n");
			sbContent.append("      <CTRL_USERNAME>" + Util.htmlspecialchars(CTRL_USERNAME, false, false) + "</CTRL_USERNAME>\r\n");
			sbContent.append("      <CTRL_PASSWORD>" + Password.encode(CTRL_PASSWORD) + "</CTRL_PASSWORD>\r\n");
			sbContent.append("      <CTRL_ALLOW_IP>" + Util.htmlspecialchars(CTRL_ALLOW_IP, false, false) + "</CTRL_ALLOW_IP>\r\n");

			// ---------------ctrl client(turbo im)-------------------
			sbContent.append("      <CTRL_SERVER_IP>" + Util.htmlspecialchars(CTRL_SERVER_IP, false, false) + "</CTRL_SERVER_IP>\r\n");
			sbContent.append("      <CTRLCLIENT_ENABLE_BRATAREN>" + Util.getStr4Bool(CTRLCLIENT_ENABLE_BRATAREN) + "</CTRLCLIENT_ENABLE_BRATAREN>\r\n");
			sbContent.append("      <CTRLCLIENT_THREAD_NUM_BRATAREN>" + CTRLCLIENT_THREAD_NUM_BRATAREN + "</CTRLCLIENT_THREAD_NUM_BRATAREN>\r\n");
			sbContent.append("      <CTRL_SERVER_IP_BRATAREN>" + Util.htmlspecialchars(CTRL_SERVER_IP_BRATAREN, false, false) + "</CTRL_SERVER_IP_BRATAREN>\r\n");
			sbContent.append("      <CTRL_SERVER_PORT_BRATAREN>" + CTRL_SERVER_PORT_BRATAREN + "</CTRL_SERVER_PORT_BRATAREN>\r\n");
			sbContent.append("      <CTRL_SERVER_USERNAME_BRATAREN>" + Util.htmlspecialchars(CTRL_SERVER_USERNAME_BRATAREN, false, false) + "</CTRL_SERVER_USERNAME_BRATAREN>\r\n");
			sbContent.append("      <CTRL_SERVER_PASSWORD_BRATAREN>" + Util.htmlspecialchars(CTRL_SERVER_PASSWORD_BRATAREN, false, false) + "</CTRL_SERVER_PASSWORD_BRATAREN>\r\n");
			sbContent.append("   </CTRL>\r\n");

			// ---------------archive-------------------
			sbContent.append("   <ARCHIVE>\r\n");
			sbContent.append("      <ARCHIVE_ENABLE>" + Util.getStr4Bool(ARCHIVE_ENABLE) + "</ARCHIVE_ENABLE>\r\n");
			sbContent.append("      <ARCHIVE_RELAY_ENABLE>" + Util.getStr4Bool(ARCHIVE_RELAY_ENABLE) + "</ARCHIVE_RELAY_ENABLE>\r\n");
			sbContent.append("      <ARCHIVE_PATH>" + Util.htmlspecialchars(ARCHIVE_PATH, false, false) + "</ARCHIVE_PATH>\r\n");
			sbContent.append("      <ARCHIVE_FILE_SIZE>" + ARCHIVE_FILE_SIZE + "</ARCHIVE_FILE_SIZE>\r\n");
			sbContent.append("      <ARCHIVE_INDEX_INTERVAL>" + ARCHIVE_INDEX_INTERVAL + "</ARCHIVE_INDEX_INTERVAL>\r\n");
			sbContent.append("   </ARCHIVE>\r\n");
			// ---------------abstract-------------------
			sbContent.append("   <ABSTRACT>\r\n");
			sbContent.append("      <ABSTRACT_DAYS>" + ABSTRACT_DAYS + "</ABSTRACT_DAYS>\r\n");
			sbContent.append("      <ABSTRACT_MINS>" + ABSTRACT_MINS + "</ABSTRACT_MINS>\r\n");
			sbContent.append("      <ABSTRACT_DELETELOG_DAYS>" + ABSTRACT_DELETELOG_DAYS + "</ABSTRACT_DELETELOG_DAYS>\r\n");
			sbContent.append("      <ABSTRACT_NEEDACCOUNTS>" + Util.htmlspecialchars(ABSTRACT_NEEDACCOUNTS, false, false) + "</ABSTRACT_NEEDACCOUNTS>\r\n");
			sbContent.append("      <ABSTRACT_NOTNEEDACCOUNTS>" + Util.htmlspecialchars(ABSTRACT_NOTNEEDACCOUNTS, false, false) + "</ABSTRACT_NOTNEEDACCOUNTS>\r\n");
			sbContent.append("      <ABSTRACT_ADMINACCOUNTS>" + Util.htmlspecialchars(ABSTRACT_ADMINACCOUNTS, false, false) + "</ABSTRACT_ADMINACCOUNTS>\r\n");
			sbContent.append("   </ABSTRACT>\r\n");

			// ---------------backup-------------------
			sbContent.append("   <BACKUP>\r\n");
			sbContent.append("      <AUTO_BACKUP_PERIOD>" + AUTO_BACKUP_PERIOD + "</AUTO_BACKUP_PERIOD>\r\n");
			sbContent.append("      <AUTO_BACKUP_USERINFO>" + Util.getStr4Bool(AUTO_BACKUP_USERINFO) + "</AUTO_BACKUP_USERINFO>\r\n");
			sbContent.append("      <AUTO_BACKUP_ADDRESS>" + Util.getStr4Bool(AUTO_BACKUP_ADDRESS) + "</AUTO_BACKUP_ADDRESS>\r\n");
			sbContent.append("      <AUTO_BACKUP_SYSCONF>" + Util.getStr4Bool(AUTO_BACKUP_SYSCONF) + "</AUTO_BACKUP_SYSCONF>\r\n");
			sbContent.append("   </BACKUP>\r\n");
			sbContent.append("</DORVETIX>\r\n");

			Util.lockWrite(m_ServerFile, sbContent.toString().getBytes(SysConts.New_FileCharSet));

		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (m_Objsync) {
			m_TMConfig = this;
		}
	}

}
