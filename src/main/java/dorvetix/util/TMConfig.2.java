package dorvetix.util;

import ixletec.TConfig;

/**
 * Default values for the mail server's settings, held as public mutable fields. Most are per
 * instance. The static fields are shared across all instances.
 */
public class TMConfig implements TConfig {
	/**
	 * This is static and not final, like the two other static fields here. A change to it is seen
	 * by every TMConfig instance, while the instance fields belong to each object.
	 */
	public static String LDAP_USER_EXIST_ACTION_NOTICE = "NOTICE";

	/**
	 * Initialised from the field above when the class loads, so it starts as "NOTICE". It copies
	 * the reference only once, so reassigning LDAP_USER_EXIST_ACTION_NOTICE later does not change
	 * it. Moving this line above that field would not compile, because it would be an illegal
	 * forward reference.
	 */
	public static String LDAP_USER_EXIST_ACTION = LDAP_USER_EXIST_ACTION_NOTICE;

	public int LDAP_AUTO_SYNC_INTERVAL = -1;
	
	/**
	 * Static, so one value is shared by all TMConfig instances rather than set per configuration
	 * object.
	 */
	public static String LDAP_AUTO_SYNC_DEFAULT_PASSWORD = "123456";

	public boolean LDAP_IS_NORMAL_LDAP = false;
	
	public String LDAP_DN_FORMAT = "";

	public String LDAP_PASSWORD_ATTRIBUTE = "";

	public String LDAP_PASSWORD_ENCODE = "";

	public String LDAP_USERNAME_FIELD = "cn";

	public String AUTHCENTER_HOST = "127.0.0.1";

	public int AUTHCENTER_PORT = 8764;

	public String AUTHCENTER_USER = "";

	public String AUTHCENTER_PASSWORD = "";


	public int AUTHCENTER_THREADS = 16;

	public int DISTRIBUTE_LISTEN_SIZE = 32;

	public int STD_DISTRIBUTE_TIMEOUT = 30;

	public int DISTRIBUTE_PORT = 9835;

	public int MAX_DISTRIBUTE_SERVER_THREADS = 16;

	public int MAX_DISTRIBUTE_CLIENT_THREADS = 16;

	public String DISTRIBUTE_USERNAME = "";

	public String DISTRIBUTE_PASSWORD = "";

	public String DISTRIBUTE_ALLOW_IP = "";

	public boolean DISTRIBUTE_SERVER_ENABLE = false;

	public boolean DISTRIBUTE_CLIENT_ENABLE = false;

	public boolean DISTRIBUTE_SNYCUSERINFO = false;

	public boolean DISTRIBUTE_CLIENT_SYNCUSERS_ENABLE = true;

	public boolean DISTRIBUTE_SENDMAILBYNODES = false;

	public String DISTRIBUTE_LOCAL_IP = "";

	public int PLUGINSERVER_PORT = 8989;

	public String PLUGINSERVER_IP = "";

	public int PLUGINSERVER_TIMEOUT = 60;

	public boolean TCPSERVER_ENABLE = false;

	public int TCPSERVER_PORT = 8988;

	public String TCPSERVER_IP = "";

	public int TCPSERVER_TIMEOUT = 60;

	public int TCPSERVER_MAX_THREADS = 64;

	public int TCPSERVER_CLIENT_MAX_THREADS = 5;
	
	public String TCPSERVER_ALLOW_IP = "";

	public int MAX_SMAIL_THREADS = 25;

	public int SMAIL_RETRY_TIMEOUT = 480;

	public int SMAIL_RETRY_INCR_RATIO = 16;

	public int SMAIL_MAX_RETRY = 16;

	public String SMAIL_BIND_IP = "";

	public boolean SMAIL_INTURN_BIND_IP = false;

	public int SMAIL_TIMEOUT = 30;

	public boolean SMAIL_EXCEPTION_ENABLE = false;

	public boolean SMAIL_RELAY_ENABLE_SYSTEM_FILTER = false;

	public boolean SMAIL_NOT_MONITOR_SPAMORVIRUS = false;
	
	public boolean SMAIL_MONITOR_BEFORE_APPROVE = false;

	public boolean SMAIL_APPROVE_SEND_SELF = false;

	public boolean SMAIL_APPROVE_RCPT_AS_WHOLE = false;

	public boolean SMAIL_ADD_TID = true;

	public boolean SMAIL_APPROVE_SEND_NEEDAPPROVENOTE = false;

	public boolean SMAIL_GROUP_CONFIRM_ALL = false;

	/**
	 * The value is held as the text "0", not as a number, so it must be compared as a string.
	 */
	public String SMAIL_USE_REMOTEGATEWAY = "0";

	public String SMAIL_REMOTEGATEWAY_SERVER = "";

	public String SMAIL_REMOTEGATEWAY_MAILADDRESS = "";

	/**
	 * Held as the text "NO", not a boolean, so checks must compare strings.
	 */
	public String SMAIL_REMOTEGATEWAY_AUTH = "NO";

	public String SMAIL_REMOTEGATEWAY_USERNAME = "";

	public String SMAIL_REMOTEGATEWAY_PASSWORD = "";

	public int SMAIL_REMOTEGATEWAY_MAX_RETRY =3;

	public int SMAIL_REMOTEGATEWAY_MAX_CONCURRENCE = -1;
	

	public boolean SMAIL_USE_GATEWAY_CONDITION = false;

	public boolean SMAIL_USE_GATEWAY_FILL_FAIL_CONDITION = false;

	/**
	 * Text "0", not an int. Comparisons must use string equality.
	 */
	public String SMAIL_HELO_TYPE = "0";

	public boolean SMAIL_LOG_SESSION = false;

	public boolean SMAIL_ENABLE_SEND_SAME_MAIL_CHECK = false;

	public boolean SMAIL_UNWINMAILDAT = false;

	public boolean SMAIL_HIDE_FROMINFO = false;

	public int POP3_BADLOGIN_WAIT = 5;

	public int POP3_FAILURE_LOCKTIME = 0;

	public int MAX_POP3_THREADS = 25;

	public int STD_POP3_TIMEOUT = 30;

	public int STD_POP3_SSL_TIMEOUT = 3;

	public int POP3_LISTEN_SIZE = 64;

	/**
	 * 110 is the standard POP3 port.
	 */
	public int POP3_PORT = 110;

	public int POP3_MIN_VIRT_MEM_SPACE = -1;

	public int POP3_MAX_FAILURE_NUM = 32;

	public int POP3_MAX_ACCESS_FREQ = 5;

	public String POP3_HELLO_MESSAGE = "";

	public int POP3_MAX_CUR_ACCESS = 5;

	public String POP3_ACCESS_CONTROL_WHITELIST = "";

	public String POP3_NOAUTH_IPS = "";
	
	public int POP3_MAX_CMDNUM_BEFORE_AUTH = 32;

    public int POP3_MAX_INVAILD_CMDNUM = 32;
    
    public boolean POP3_LOG_SESSION = false;
    public int POP3_AGENT_RUN_INTERVAL = 300;
    public int POP3_READCMD_TIMEOUT = 30;

    public int MAX_POP3AGENT_THREADS = 3;
    
    public boolean POP3_AGENT_NOT_ANTISPAM = false;
    
    public boolean POP3_AGENT_NOT_ANTIVIRUS = false;
    
    public boolean POP3_USE_SSL = false;
    
    public boolean POP3_FORCE_DELETE = false;
    
    public boolean POP3_DISABLE_SETREAD = false;
    
    public String POP3_MSGID_PREFIX = "";
    
    public String POP3_ONLY_RCVFROMTIME = "";
    
    public int POP3_ONLY_POP3_DAYS = 0;

    public boolean POP3AGENT_UNIACCOUNT_ENABLE = false;
    public String POP3AGENT_UNIACCOUNT_SERVER = "";
    public String POP3AGENT_UNIACCOUNT_USERNAME = "";
    public String POP3AGENT_UNIACCOUNT_PASSWORD = "";
    /**
     * Defaults to the standard POP3 port, 110, the same as POP3_PORT.
     */
    public int POP3AGENT_UNIACCOUNT_PORT = 110;
    public boolean POP3AGENT_UNIACCOUNT_REMOVEMESSAGE = false;
    public boolean POP3AGENT_UNIACCOUNT_SSL = false;
    public String POP3AGENT_UNIACCOUNT_MOVETO = "new";

	public int IMAP4_BADLOGIN_WAIT = 5;

	public int IMAP4_MAX_FAILURE_NUM = 3;

	public int IMAP4_FAILURE_LOCKTIME = 0;

	public int MAX_IMAP4_THREADS = 25;

	public int STD_IMAP4_TIMEOUT = 30;

	public int STD_IMAP4_SSL_TIMEOUT = 3;

	public int IMAP4_LISTEN_SIZE = 64;

	/**
	 * 143 is the standard IMAP port.
	 */
	public int IMAP4_PORT = 143;

	public String IMAP4_HELLO_MESSAGE = "";

	public int IMAP4_MAX_ACCESS_FREQ = 0;

	public int IMAP4_MAX_CUR_ACCESS = 0;

	public String IMAP4_ACCESS_CONTROL_WHITELIST = "";

	public String IMAP4_NOAUTH_IPS = "";
	
	public boolean IMAP4_USE_SSL = false;

	public boolean IMAP4_LOG_SESSION = false;
	
	public boolean IMAP4_LOG_C2S_ORGCONTENT = false;
	
	public boolean IMAP4_LOG_S2C_ORGCONTENT = false;
	
	public int IMAP4_MAX_CMDNUM_BEFORE_AUTH = 32;

	public int IMAP4_MAX_INVAILD_CMDNUM = 32;
	
	public int IMAP4_READCMD_TIMEOUT = 30;

	public int XMPP_C2S_LISTEN_SIZE = 64;

	public int XMPP_C2S_MAX_XML_ERROR_TIMES = 3;

	public int XMPP_C2S_SESSION_TIMEOUT = 60;

	public int XMPP_C2S_TIMEOUT = 60;

	public int XMPP_C2S_MAX_THREADS = 32;

	public int XMPP_C2S_MAX_THREADS_PRE = 5;

	public int XMPP_C2S_SOCKETLIST_GROUP = 3;
	
	public boolean XMPP_C2S_LOG_SESSION = false;
	
	public boolean XMPP_C2S_ENABLE = false;

	public boolean XMPP_C2S_LOG_MESSAGE = true;

	public boolean XMPP_C2S_ENABLE_MESSAGEQUEUE = true;

	public boolean XMPP_C2S_SHOW_NOTDEPTMENTUSERS = true;

	public boolean XMPP_C2S_SHOW_NOTENABLEXMPPP = true;

	public boolean XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT = true;

	public boolean XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED = true;

	public String XMPP_C2S_BULLETIN_URL = "";

	public boolean XMPP_C2S_BULLETIN_ENABLE_CAS = false;

	public String XMPP_VIDEOSERVER = "";

	public int XMPP_VIDEOSERVER_PORT = 6822;

	public String XMPP_AUDEOSERVER = "";

	public int XMPP_AUDEOSERVER_PORT = 6823;

	public boolean TRANSPROXY_ENABLE = false;

	public int TRANSPROXY_LISTEN_SIZE = 32;

	public int TRANSPROXY_SESSION_TIMEOUT = 60;

	public int TRANSPROXY_TIMEOUT = 60;

	public int TRANSPROXY_MAX_THREADS = 32;

	public boolean BICALL_ENABLE = false;

	public int BICALL_LISTEN_SIZE = 32;

	public int BICALL_SESSION_TIMEOUT = 60;

	public int BICALL_TIMEOUT = 60;

	public int BICALL_MAX_THREADS = 32;

	public boolean TSSERVER_ENABLE = false;

	public boolean TSSERVER_ENABLE_DBCACHE = true;

	public int TSSERVER_LISTEN_SIZE = 60;

	public int TSSERVER_SESSION_TIMEOUT = 120;

	public int TSSERVER_TIMEOUT = 120;

	public int TSSERVER_MAX_THREADS = 32;

	public String TSSERVER_USERNAME = "";

	public String TSSERVER_PASSWORD = "";

	public String TSSERVER_GTS_PATH = "";

	public String TSSERVER_ALLOW_IP = "";
	
	public String TSSERVER_CLUSTER_IPS = "";

	public int TSCLIENT_THREAD_NUM = 60;

	public String TSCLIENT_SERVER_IP = "";

	public int TSCLIENT_SERVER_PORT = 9668;

	public int TSCLIENT_SERVER_TIMEOUT = 60;

	public String TSCLIENT_USERNAME = "";

	public String TSCLIENT_PASSWORD = "";

	public int TSCLIENT_TYPE = 0;

	public boolean TRSERVER_ENABLE = false;

	public int TRSERVER_LISTEN_SIZE = 60;

	public int TRSERVER_SESSION_TIMEOUT = 120;

	public int TRSERVER_TIMEOUT = 120;

	public int TRSERVER_MAX_THREADS = 32;

	public String TRSERVER_USERNAME = "";

	public String TRSERVER_PASSWORD = "";

	public String TRSERVER_ALLOW_IP = "";

	public int TRCLIENT_THREAD_NUM = 60;

	public String TRCLIENT_SERVER_IP = "";

	/**
	 * This shares the default 9668 with TSCLIENT_SERVER_PORT. Both clients target the same port
	 * unless one is changed.
	 */
	public int TRCLIENT_SERVER_PORT = 9668;

	public int TRCLIENT_SERVER_TIMEOUT = 60;

	public String TRCLIENT_USERNAME = "";

	public String TRCLIENT_PASSWORD = "";

	public int SEARCHCLIENT_THREAD_NUM = 60;

	public String SEARCHCLIENT_SERVER_IP = "";

	public int SEARCHCLIENT_SERVER_PORT = 9999;

	public int SEARCHCLIENT_SERVER_TIMEOUT = 60;

	public String SEARCHCLIENT_USERNAME = "";

	public String SEARCHCLIENT_PASSWORD = "";

	public boolean SESSIONCLIENT_ENABLE = false;

	public int SESSIONCLIENT_THREAD_NUM = 60;

	public String SESSIONCLIENT_SERVER_IP = "";

	public int SESSIONCLIENT_SERVER_PORT = 9322;

	public int SESSIONCLIENT_SERVER_TIMEOUT = 60;

	public String SESSIONCLIENT_USERNAME = "";

	public String SESSIONCLIENT_PASSWORD = "";

	public boolean PUSHCLIENT1_ENABLE = false;

	public int PUSHCLIENT1_THREAD_NUM = 60;

	public String PUSHCLIENT1_SERVER_IP = "";

	public int PUSHCLIENT1_SERVER_PORT = 9677;

	public int PUSHCLIENT1_SERVER_TIMEOUT = 60;

	public String PUSHCLIENT1_USERNAME = "";

	public String PUSHCLIENT1_PASSWORD = "";

	public int ARCHIVECLIENT_THREAD_NUM = 60;

	public String ARCHIVECLIENT_SERVER_IP = "";

	public int ARCHIVECLIENT_SERVER_PORT = 9773;

	public int ARCHIVECLIENT_SERVER_TIMEOUT = 60;

	public String ARCHIVECLIENT_USERNAME = "";

	public String ARCHIVECLIENT_PASSWORD = "";

	public boolean LOGCLIENT_ENABLE = false;

	public int LOGCLIENT_THREAD_NUM = 60;

	public String LOGCLIENT_SERVER_IP = "";

	/**
	 * This shares the default 9677 with PUSHCLIENT1_SERVER_PORT.
	 */
	public int LOGCLIENT_SERVER_PORT = 9677;

	public int LOGCLIENT_SERVER_TIMEOUT = 60;

	public String LOGCLIENT_USERNAME = "";

	public String LOGCLIENT_PASSWORD = "";

	/**
	 * This belongs with the other TRCLIENT_ settings even though it is declared here. Its default
	 * of 0 matches TSCLIENT_TYPE.
	 */
	public int TRCLIENT_TYPE = 0;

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
	 * 25 is the standard SMTP port.
	 */
	public int SMTP_PORT = 25;

	/**
	 * 100 * 1024 = 102,400. This is an int, so any value derived by further scaling must stay at
	 * or below 2,147,483,647.
	 */
	public int SMTP_MAX_MESSAGE_SIZE = 100 * 1024;

	/**
	 * 200 * 1024 = 204,800. Multiplying by 1024 once more gives 209,715,200, which still fits in
	 * an int. Doing it twice overflows.
	 */
	public int SMTP_MIN_DISK_SPACE = 200 * 1024;

	/**
	 * Same default as SMTP_MIN_DISK_SPACE, 200 * 1024 = 204,800.
	 */
	public int SMTP_MIN_VIRT_MEM_SPACE = 200 * 1024;

	public boolean SMTP_CHECK_MAILER_DOMAIN = false;

	public boolean SMTP_ALLOW_RELAY = false;

	public boolean SMTP_ALLOW_VRFY = true;

	public boolean SMTP_ALLOW_ETRN = true;

	public boolean SMTP_DISABLE_RSET_RESEND = false;

	public boolean SMTP_ALLOW_NULL_SENDER = true;

	public String SMTP_DEFAULT_SMTP_GATEWAYS = "";

	public String SMTP_SMART_DNS_HOST = "202.96.128.68";
	
	public boolean PRIORITY_OS_DNS = false;
	
	public boolean SMTP_DNS_NOMX_USE_A = false;

	public String SMTP_HELLO_MESSAGE = "DorveTix SMTP Service ready";

	public int SMTP_MAX_FAILURE_NUM = 5;
}
