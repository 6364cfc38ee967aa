/*
 * Provides the schema and seed SQL in Oracle form: primary keys are named constraints (pk_account,
 * pk_profile and so on), indexes use standalone create index statements, and time columns are int
 * rather than bigint. All the index strings here hold real statements. As with the sibling
 * classes, nothing here runs SQL, and each table must exist before its inserts or index statements
 * run.
 */
package dorvetix.util.db;

public class SQL_Oracle {
	/**
	 * In Oracle, int means NUMBER(38), so the 13-digit seed value 1111668221846 fits in modifytime
	 * even though it is beyond a 32-bit range. The key is named pk_account, which allows it to be
	 * referenced or dropped by name.
	 */
	public static String ACCOUNT_CREATE = "create table account("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "tpassword varchar(255)," + "usertype char(1),"
			+ "tenable varchar(5)," + "enable_smtp varchar(5),"
			+ "enable_pop3 varchar(5)," + "enable_imap4 varchar(5),"
			+ "enable_webaccess varchar(5)," + "enable_localdomain varchar(5),"
			+ "enable_sms varchar(5)," + "max_mailbox_size int,"
			+ "max_mailbox_msgs int," + "modifytime int," + "expiredtime int,"
			+ "sortno int," + "clusternodeid int default 0,"
			+ "constraint pk_account primary key (domain, username))";

	public static String NODE_CREATE = "create table  t_clusternodes("
			+ "f_nodeid int primary key," + "f_nodename varchar(255),"
			+ "f_api_url varchar(500)," + "f_api_username varchar(255), "
			+ "f_api_password varchar(255))";

	/**
	 * Has no key, so the schema does not stop repeated rows for a node.
	 */
	public static String NODE_DETAIL_CREATE = "create table  t_clusternodes_detail("
			+ "f_nodeid int,"
			+ "f_serverip varchar(255),"
			+ "f_service varchar(100),"
			+ "f_port int,"
			+ "f_server_username varchar(255)," + "f_server_password varchar(255))";

	/**
	 * Builds a separately named index over the same two columns as pk_account.
	 */
	public static String ACCOUNT_INDEX_1 = "CREATE INDEX indexaccount on account(domain,username)";

	/**
	 * Writes fifteen columns. sortno remains null and clusternodeid takes its default of 0.
	 * postmaster is usertype 'S' with limits of -1.
	 */
	public static String ACCOUNT_INSERT_POSTMASTER = "insert into account(domain ,username ,tpassword ,usertype ,tenable,"
			+ "enable_smtp,enable_pop3 ,enable_imap4 ,enable_webaccess,enable_localdomain,"
			+ "enable_sms,max_mailbox_size,max_mailbox_msgs ,modifytime,expiredtime) values("
			+ "'root','postmaster','','S','true','false','false','false','true','false','true',-1,-1,1111668221846,0)";

	/**
	 * Differs from the postmaster insert only in username 'nobody', usertype 'U' and enable_sms
	 * 'false'.
	 */
	public static String ACCOUNT_INSERT_NOBODY = "insert into account(domain ,username ,tpassword ,usertype ,tenable,"
			+ "enable_smtp,enable_pop3 ,enable_imap4 ,enable_webaccess,enable_localdomain,"
			+ "enable_sms,max_mailbox_size,max_mailbox_msgs ,modifytime ,expiredtime) values("
			+ "'root','nobody','','U','true','false','false','false','true','false','false',-1,-1,1111668221846,0)";

	/**
	 * createDate and modifytime are int, which in Oracle is NUMBER(38) and wide enough for
	 * 13-digit time values. The footnotes are blob.
	 */
	public static String DOMAINS_CREATE = "create table domains("
			+ "name varchar(50) not null  PRIMARY KEY,"
			+ "helodomain varchar(50)," + "bdefault varchar(50),"
			+ "enablereg varchar(50)," + "users int,"
			+ "license varchar(200)," + "tenable varchar(5),"
			+ "enable_smtp varchar(5)," + "enable_pop3 varchar(5),"
			+ "enable_imap4 varchar(5)," + "enable_webaccess varchar(5),"
			+ "enable_localdomain varchar(5),"
			+ "max_mailbox_size int," + "max_mailbox_msgs int,"
			+ "total_mailbox_size int," + "modifytime int,"
			+ "notetime varchar(30)," + "noteaddress varchar(50),"
			+ "state int," + "notesetdisable varchar(5),"
			+ "smsenable varchar(5)," + "total_fm_size int,"
			+ "fm_upload_size int," + "wm_max_attachment_size int,"
			+ "enterpriseName varchar(100), " + "createDate int, "
			+ "loginImgPath varchar(255), " + "enterpriseImgPath varchar(255),"
			+ "enterpriseSmallImgPath  varchar(255), "
			+ "traditionalImgPath varchar(255), " + "defaultStyle varchar(20), "
			+ "enterpriseAddress varchar(100), "
			+ "enterprisePhone varchar(30), "
			+ "enterpriseLinkman varchar(30), "
			+ "ldap_user_prefix varchar(30)," + "enable_domain_mms varchar(5)," 
			+ "daymails int," + "sendmail_freq varchar(100)," 
			+ "max_groups int," + "enable_monitor varchar(5) ," 
			+ "enable_approve varchar(5)," + "enable_blacklist varchar(5),"
			+ "enable_whitelist varchar(5)," + "disable_relay varchar(5)," 
			+ "enable_domain_netdisk varchar(5)," + "enable_domain_addressbook varchar(5),"
			+ "enable_xmpp varchar(5)," + "default_savedraft varchar(5),"
			+ "txtfootnote blob," + "htmlfootnote blob,"
			+ "smail_bind_ip varchar(20))"
			;

	/**
	 * The named constraint pk_profile keeps one profile per (domain, username).
	 */
	public static String PROFILE_CREATE = "create table profile("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "first_name varchar(50)," + "last_name varchar(50),"
			+ "organization varchar(100)," + "department varchar(20),"
			+ "address varchar(100)," + "city varchar(30),"
			+ "postalcode varchar(10)," + "telephone varchar(20),"
			+ "state_province varchar(20)," + "country varchar(20),"
			+ "items int," + "mobile varchar(60)," + "position varchar(255),"
			+ "fax varchar(255)," + "sec_email varchar(50),"
			+ "constraint pk_profile primary key (domain, username))";

	/**
	 * items gets 20, text fields get empty strings, and position, fax and sec_email are left
	 * unset.
	 */
	public static String PROFILE_INSERT_POSTMASTER = "insert into profile(domain ,username ,first_name ,last_name,organization,department,"
			+ "address,city,postalcode ,telephone ,state_province,country ,items,mobile ) values('root','postmaster','','','','','','','','',"
			+ "'','',20,'')";

	public static String PROFILE_INSERT_NOBODY = "insert into profile(domain ,username ,first_name ,last_name,organization,department,address,city,postalcode ,telephone ,"
			+ "state_province,country ,items,mobile) values('root','nobody','','','','','','','','','','',20,'')";

	/**
	 * Indexes the same pair already covered by pk_profile.
	 */
	public static String PROFILE_INDEX_1 = "CREATE INDEX indexprofile on profile(domain,username)";

	/**
	 * pk_signature includes name, so a user can keep several signatures under distinct names.
	 */
	public static String SIGNATURE_CREATE = "create table signature("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "name varchar(100) not null," + "content blob,"
			+ "constraint pk_signature primary key (domain, username,name))";

	public static String TGROUP_CREATE = "create table tgroup("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "realname varchar(30)," + "receivecond varchar(20),"
			+ "remaincopy varchar(6) ," + "replacercpt varchar(6),"
			+ "users blob," + "needapprove varchar(20),"
			+ "jointype varchar(20)," + "visibletype varchar(20),"
			+ "subscribe varchar(255)," + "unsubscribe varchar(255),"
			+ "replacereplyto varchar(10)," + "xmppgroup varchar(10),"
			+ "sharenetdisk varchar(10),"
			+ "constraint pk_tgroup primary key (domain, username))";

	/**
	 * One row per user, with modulexml as blob and modifytime as int.
	 */
	public static String MODULE_CREATE = "create table module("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "modulexml blob," + "modifytime int,"
			+ "constraint pk_module primary key (domain, username))";

	/**
	 * pk_alias spans both columns, which allows many-to-many alias mappings but no repeated pair.
	 */
	public static String ALIAS_CREATE = "create table alias("
			+ "aliasname varchar(255) not null,"
			+ "useraccount varchar(255) not null," + "aliastype int,"
			+ "modifytime int," + "constraint pk_alias primary key (aliasname, useraccount))";

	/**
	 * Oracle's create index form replaces the ADD INDEX syntax used in the other classes.
	 */
	public static String ALIAS_INDEX_MODULE = "create index idxalias on alias (aliasname)";

	/**
	 * Indexes module, not account, over the columns of pk_module.
	 */
	public static String ACCOUNT_INDEX_MODULE = "create index idxmodule on module (domain,username)";

	/**
	 * pk_signfile allows one file per signature name for each user.
	 */
	public static String SIGNATURE_FILE_CREATE = "create table signfile("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "signname varchar(50) not null," + "filename varchar(50),"
			+ "filecontent blob," + "constraint pk_signfile primary key (domain,username,signname))";

}
