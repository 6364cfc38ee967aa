package dorvetix.util;

import java.io.File;
import java.util.Date;
import dorvetix.web.MailMain;

import ixletec.TConfig;

public class TMConfig implements TConfig {
	/** 最大SendMail发送频率 */
	public int SMTP_MAX_ACCESS_FREQ = 5;

	public int SMTP_MAX_CUR_ACCESS = 5;
	
	/** 异常发送通知 */
	public String SMTP_LOGINSEND_ABNORMAL = "";

	public String SMTP_ACCESS_CONTROL_WHITELIST = "";

	/** 记录SMTP会话日志 */
	public boolean SMTP_LOG_SESSION = false;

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

	public String SMTP_LOCAL_IP = "";

	public String SMTP_FROM_MAILFROM_PROCESS = "ALLOW";
	
	public String SMTP_RCPTFULL_PROCESS = "REJECT";

	public boolean SMTP_NOTALLOW_SEND_SAME = false;

	public String SMTP_SEND_SAME_CONTROL = "";

	public String SMTP_SEND_FREQ = "";

	public String SMTP_MORE_SPAM_CONTROL = "";

	public String SMTP_FLOW_ALERT = "";

	public int SMTP_FLOW_LOG_INTERVAL = 0;
	
	public boolean SMTP_IFNOTUSER_DENY = false;

	public ListenerList ll_IMAP4 = new ListenerList();

	public ListenerList ll_POP3 = new ListenerList();

	public ListenerList ll_SMTP = new ListenerList();

	public ListenerList ll_XMPP_C2S = new ListenerList();

	public ListenerList ll_TRANSPROXY = new ListenerList();

	public ListenerList ll_BICALL = new ListenerList();

	public ListenerList ll_TSSERVER = new ListenerList();

	public ListenerList ll_TRSERVER = new ListenerList();

	public GatewayList gl_SMTP = new GatewayList();

	public GatewayList gl_SMTP_except = new GatewayList();

	public AllowRelayList ar_SMTP = new AllowRelayList();

	public GatewayConditionList gcl_SENDMAIL = new GatewayConditionList();
	public SendFailCondList sfcl_SENDMAIL = new SendFailCondList();

	public RemoteGatewayList rgl_SENDMAIL = new RemoteGatewayList();

	public NotUseRemoteGatewayList nurgl_SENDMAIL = new NotUseRemoteGatewayList();

	public int LMAIL_THREADS = 16;

	public int QUE_ARENA_SCAN_INTERVAL = 16;
	public int QUE_FS_DIRS_X_LEVEL = 2;
	public int QUE_SAME_SENDER_MORE_NUM = 0;
	public String QUE_SAME_SENDER_MORE_NUM_WHITELIST = "";
	public int QUE_SAME_SENDER_MORE_NUM_PROCESS = 0;

	public String RBL = "";
	public String RWL = "";
	public boolean PERFORM_REVERSE_DNS_LOOKUP = false;
	public boolean VERIFY_HELO_DOMAIN = false;
	public boolean ENABLE_RBL = false;
	public boolean ENABLE_RWL = false;
	public boolean AS_ENABLE = false;
	public boolean AS_ENABLE_INTENT = false;
	public boolean AS_ENABLE_GREYLIST = false;
	public int AS_GREYLIST_BLOCK_TIME = 10;
	public int AS_GREYLIST_TIMEOUT_TIME = 4;
	
	public boolean AS_SA_ENABLE = false;
	public boolean AS_ENABLE_SENDMAIL = false;
	public boolean AS_ENABLE_AUTOREPLY_CHECK = false;
	public boolean AS_ENABLE_AUTOFORWARD_CHECK = false;
	public String AS_ENABLE_SENDMAIL_LOCK_NUM = "0";
	public boolean AS_ENABLE_SENDMAIL_LOCK_SEND_TIPS = false;
	public String AS_ENABLE_SENDMAIL_LOCK_TIPS = "";
	public boolean AS_DISABLE_IN_SYSTEM =false;
	public boolean AS_ENABLE_IN_SAME_DOMAIN = false;
	public boolean AS_AUTOUPDATE_ENABLE = false;
	public int AS_AUTOUPDATE_INTERVAL = 12;
	public String AS_AUTOUPDATE_URL = "http://autoupdate.dorvetix.org:8968/httpserver";
	/**
	 * Default scores rise from mark (3.0) to spam (8.0) to delete (12.0).
	 */
	public float AS_MARK_VALUE = 3.0f;
	public String AS_MARK_PREFIX = "[MAYBE SPAM]";
	public String AS_SPAM_PREFIX = "[SPAM]";
	public float AS_SPAM_VALUE = 8.0f;
	public float AS_DELETE_VALUE = 12.0f;
	public String AS_SPAMBOX = "postmaster@root";

	public String AS_SA_UPGRADE_URL = "http://www.ccert.edu.cn/spam/sa/Chinese_rules.cf";
	public int AS_SA_UPGRADE_INTERVAL = -1;
	
	public boolean AS_ENABLE_TMSPAMCHECK = true;
	public String AS_TMSPAMCHECK_SERVER = "";
	public int AS_TMSPAMCHECK_PORT = 8923;
	
	public boolean AS_ENABLE_THEME = false;
	public boolean AS_SPAMFILTER_ENABLE = true;
	public int AS_MAX_SIZE = 256000;
	
	public String AS_SA_SERVER = "127.0.0.1";

	public int AS_SA_PORT = 8700;

	public int AS_SA_MAX_THREADS = 5;

	public boolean AS_WLC_ENABLE = true;

	public boolean AS_BAYES_ENABLE = true;
	public boolean AS_BAYES_AUTOLEARN_ENABLE = true;
	/**
	 * Defaults rise with the number in the name, from -2.312 at 00 to 3.5 at 99.
	 */
	public float AS_BAYES_00 = -2.312f;
	public float AS_BAYES_05 = -1.11f;
	public float AS_BAYES_20 = -0.74f;
	public float AS_BAYES_40 = -0.185f;
	public float AS_BAYES_50 = 0.001f;
	public float AS_BAYES_60 = 1.0f;
	public float AS_BAYES_80 = 2.0f;
	public float AS_BAYES_95 = 3.0f;
	public float AS_BAYES_99 = 3.5f;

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

	public boolean AS_SOURCE_ANALYSIS_ENABLE = false;
	public float AS_SOURCE_ANALYSIS_SCORE = 0.0f;
	public int AS_SOURCE_ANALYSIS_RDOMAINMATCHCLASS = 0;
	public boolean AS_SOURCE_ANALYSIS_AGREEPTR = false;
	public float AS_SOURCE_ANALYSIS_MXNOTEXIST = 0.0f;
	public float AS_SOURCE_ANALYSIS_MAILFROMFORMATERROR = 0.0f;
	public float AS_SOURCE_ANALYSIS_FDRDMATCH = 0.0f;
	public float AS_SOURCE_ANALYSIS_DOUBTRDOMAIN_ADDSCORE = 0.0f;

	public float AS_MISC_RCPTNOTMATCH = 0f;
	public float AS_MISC_SENDSELF = 0f;

	public boolean AV_ENABLE = false;
	public boolean AV_ENABLE_IN_SAME_DOMAIN = true;
	public boolean AV_ENABLE_SENDMAIL = true;
	public boolean AV_ENABLE_CLAMAV_LOG = false;
	
	public boolean AV_WLC_ENABLE = true;

	public String AV_CLAMAV_SERVER = "";
	public int AV_CLAMAV_PORT = 3310;
	public int AV_CLAMAV_TIMEOUT = 60;
	public int AV_CLAMAV_MAXTHREAD = 12;

	public String AV_VIRUSBOX = "postmaster@root";
	public int AV_MAX_SIZE = 1024000;

	public int AV_FRESHDB_CHECKS = -1;
	public int AV_FRESHDB_MAXATTEMPTS = 5;
	public String AV_FRESHDB_DATABASEMIRROR = "database.clamav.net";
	public String AV_FRESHDB_DNSDATABASEINFO = "current.cvd.clamav.net";

	public int WM_MAX_ATTACHMENT_SIZE = 5; /* 邮件最大附件大小 */

	public int WM_MAX_INACTIVE_INTERVAL = 300; /* 会话超时设置 */

	public int WM_MAX_FAILURE_NUM = 3; /* 错误密码的最大尝试次数 */

	public int WM_FAILURE_LOCKTIME = 30; /* 错误密码锁ID时间（分钟） */

	public boolean WM_SAVESEND_SETNEW = false;
	
	public String WM_URIENCODING = "iso-8859-1";
	
	/**
	 * These mode constants are static but not final, so they can be reassigned at runtime.
	 */
	static public int WM_NOTIFICATION_REPLY_MODE_POPUP = 0; 
	static public int WM_NOTIFICATION_REPLY_MODE_AUTO = 1;
	/**
	 * Holds one of the two mode constants above. It is copied from the static field when the
	 * instance is built, so later changes to that constant do not reach an existing instance.
	 */
	public int WM_NOTIFICATION_REPLY_MODE = WM_NOTIFICATION_REPLY_MODE_POPUP; 
	
	public String WM_WINDOW_SHOWTYPE = "0";
	
	static public int WM_ATTACHMENT_ADDTYPE_NORMAL = 0;	//普通模式
	static public int WM_ATTACHMENT_ADDTYPE_INSAMEFRAME = 1;		//同框架模式
	static public int WM_ATTACHMENT_ADDTYPE_UPLOADALL = 2;		//全部上传模式
	/**
	 * Holds one of the three add-type constants above.
	 */
	public int WM_ATTACHMENT_ADDTYPE = WM_ATTACHMENT_ADDTYPE_NORMAL;		//选择哪种模式
	public String WM_ANONYMOUS_SENDER = "";

	public String WM_LOGIN_DOMAIN = ""; /* webmail登陆使用域 */

	public String WM_USER_ALLOWIP = ""; /*用户登录允许IP*/

	public String WM_ADMIN_ALLOWIP = "";
	public String WM_USER_NOTALLOWIP = "";
	public boolean WM_SHOW_BCC = true;
	public boolean WM_WAP_ALLOW_DOWNLOAD = false;
	public boolean WM_SELF_DELETE = false;
	public boolean WM_ENABLE_FROM_FRIENDLY = false;
	public boolean WM_ENABLE_TO_FRIENDLY = false;
	public boolean WM_ENABLE_VIDEOMAIL = false;
	public boolean WM_ENABLE_AUDIOMAIL = false;
	public int WM_VIDEOMAIL_TIME_LENGTH = 120;
	public String WM_VIDEOMAIL_TEMPPATH = "";
	public String WM_OUTSIDE_ADDRESS_URL = "";
	public String WM_VIDEOMAIL_SERVER = "127.0.0.1";
	public int WM_VIDEOMAIL_SERVER_PORT = 1935;
	public int WM_LISTBULLETIN_NUM = 2;
	public boolean WM_SHOW_COMPOSERMOBILENO = true;	
	public boolean WM_HIDE_CLEAN_BUTTON = false;
	/**
	 * Static, so it is shared by every instance and survives reloads, unlike the instance fields.
	 */
	public static boolean WM_HIDE_REJECTION_BUTTON = false;
	public static boolean WM_HIDE_REPORT_SPAM_BUTTON = false;
	public static boolean WM_HIDE_ADD_TO_BLACKLIST_BUTTON = false;
	public static boolean WM_HIDE_ADD_TO_WHITELIST_BUTTON = false;
	public boolean WM_ENABLE_STATIONERY = false;
	public boolean WM_ENABLE_GREETINGCARD = false;
	public boolean WM_DISABLE_EDIT_NICKNAME = false;
	public int WM_ENTERPRISE_CONTACT_PER_PAGE = 0;
	public boolean WM_SHOW_DEPARTMENT_BEFORE_ADDRESS = false;
	public boolean WM_EMAILLIST_ONLY_SHOW_NICKNAME = false;
	public boolean WM_DEFAULT_SHOW_CC = false;
	public boolean WM_DEFAULT_OPEN_CC = true;
	public int WM_TMW_PREFIX_NO = 0;
	public int WM_CLUSTER_PORT = 9332;
	public String WM_CLUSTER_IPS = "";
	
	public int WM_COMPOSER_AUTOSAVE_INTERVAL = -1;
	public int WM_UPDATE_SESSION_INTERVAL = 5;	
	
	public boolean ARCHIVE_ENABLE = false;
	public boolean ARCHIVE_RELAY_ENABLE = false;
	public String ARCHIVE_PATH = "";
	public int ARCHIVE_FILE_SIZE = 2048;
	public int ARCHIVE_INDEX_INTERVAL = 30;

	/**
	 * Set when the instance is constructed, so each reloaded instance carries its own build time.
	 */
	public Date ModifyTime = new Date();

	public boolean FM_ENABLE = false; //是否启用文件柜功能
	public int FM_MAX_UPLOAD_FILESIZE = 5;	/* 上传文件大小限制 */	
	public boolean FM_ENABLE_PUBLIC_NETDISK = false; //是否使用公共网盘
	public String m_ServerFile = "";

	public int ABSTRACT_MINS = 0;

	public int ABSTRACT_DAYS = 0;
	public int ABSTRACT_DELETELOG_DAYS = 0;
	public String ABSTRACT_NEEDACCOUNTS = "";
	public String ABSTRACT_NOTNEEDACCOUNTS = "";
	public String ABSTRACT_ADMINACCOUNTS = "";
	public boolean WM_NEED_LOGIN_CHECKCODE = false;
	public boolean CLOGIN_FIRST_CHANGE_PASSWORD = false;
	public boolean WM_NEED_COMPLEX_PASSWORD = false;

	//security
	public boolean SEC_ENABLE_FORCE_SAFELOGIN = false;	
	public boolean SEC_NEED_LOGIN_CHECKCODE = false;
	public boolean SEC_CLOGIN_FIRST_CHANGE_PASSWORD = false;
	public boolean SEC_NEED_COMPLEX_PASSWORD = false;
	public int SEC_PASSWORD_MIN_LENGTH = -1;
	public int SEC_PASSWORD_CHANGE_PERIOD = -1;
	public boolean SEC_PASSWORD_CHANGE_PERIOD_LOCK = false;
	public boolean SEC_AUTO_SENDMAIL_AWOKE_CHANGEPWD = false;
	public int SEC_AHEAD_AWOKE_CHANGEPWD_DAYS = 2;
	public int SEC_RANDCODE_FAILTIMES = 0;
	public String SEC_SYS_CLASS = "";
	/**
	 * Static like the hide-button flags, so a reload does not reset it.
	 */
	public static int SEC_GET_USER_PWD_INTERVAL = 24;	//获取用户密码的间隔
	
	public int AUTO_BACKUP_PERIOD = 1;	/* 备份周期*/
	public boolean AUTO_BACKUP_USERINFO = false;		/* 是否备份用户信息 */
	public boolean AUTO_BACKUP_ADDRESS = false;		/* 是否备份公共通讯录 */
	public boolean AUTO_BACKUP_SYSCONF = false;		/* 是否备份系统配置 */

	private boolean bSuccessLoad = false;

	public long lastModifyTime = 0L;
	
	/**
	 * True when the file at m_ServerFile is newer than lastModifyTime. While lastModifyTime is at
	 * its default 0, any existing file counts as updated. A missing file makes lastModified return
	 * 0, so it never does.
	 */
	public boolean isUpdate() {
		File f = new File(this.m_ServerFile);
		long lastModifyTimeTemp = f.lastModified();
		if ( lastModifyTimeTemp > lastModifyTime ) {
			return true;
		} else {
			return false;
		}
	}
		
	/**
	 * The cached instance and the file time it was built from. Both are guarded by m_Objsync.
	 */
	private static TMConfig m_TMConfig = null;
	private static long m_lModifiedTime = 0;
	private static String m_ConfigFileName = null;
	
	private static Object m_Objsync = new Object();
	
	/**
	 * Returns the shared config. It is built on the first call and rebuilt whenever server.xml has
	 * a newer modification time than the one recorded. All the static state below is read and
	 * written only inside this block on m_Objsync, so concurrent callers never build two instances
	 * at once.
	 */
	public static TMConfig getTMConfig() {
		synchronized( m_Objsync ) {
			if ( m_TMConfig == null ) { 
				
				// The path is fixed on the first call. Later changes to the mail server path are
				// not picked up by reloads.
				m_ConfigFileName = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "server.xml";
				File f = new File(m_ConfigFileName);
				// The time is taken before init reads the file. An edit made while init runs
				// therefore still leaves a newer time and triggers one more reload later. A
				// missing file gives 0 here, so the file appearing later counts as newer.
				m_lModifiedTime =  f.lastModified();
			
				m_TMConfig = new TMConfig();
				m_TMConfig.init(m_ConfigFileName);
			} else {
				//check modified time
				File f = new File(m_ConfigFileName);
				long fModify = f.lastModified();
				// Only a strictly newer time reloads. Replacing the file with an older copy keeps
				// the cached config. Every call costs one file stat.
				if ( fModify > m_lModifiedTime ) {
					m_lModifiedTime = f.lastModified();
					// A fresh instance is built and then swapped in, so callers holding the
					// previous reference keep its values unchanged. Static fields are not reset by
					// a new instance and keep whatever they last held.
					m_TMConfig = new TMConfig();
					m_TMConfig.init(m_ConfigFileName);
				}
			}
			return m_TMConfig;
		}
	}
	
}
