/*
 * Provides the same table, index and seed strings as the sibling SQL_ classes, with bigint time
 * columns and plain blob for binary data. Both account and profile use composite (domain,
 * username) keys without named constraints. ACCOUNT_INDEX_1 and PROFILE_INDEX_1 are empty strings,
 * while the alias and module index strings use the alter table ... ADD INDEX form. Callers must
 * create a table before running any insert or index string that names it.
 */
package dorvetix.util.db;

public class SQL_OSCAR {
	/**
	 * Flags are five-character text such as 'true' or 'false'. bigint time columns are needed
	 * because 1111668221846, used by the seed inserts, exceeds the 32-bit limit of 2147483647.
	 */
	public static String ACCOUNT_CREATE = "create table account("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "tpassword varchar(255)," + "usertype char(1),"
			+ "tenable varchar(5)," + "enable_smtp varchar(5),"
			+ "enable_pop3 varchar(5)," + "enable_imap4 varchar(5),"
			+ "enable_webaccess varchar(5)," + "enable_localdomain varchar(5),"
			+ "enable_sms varchar(5)," + "max_mailbox_size int,"
			+ "max_mailbox_msgs int," + "modifytime bigint,"
			+ "expiredtime bigint," + "sortno int,"
			+ "clusternodeid int default 0," + "primary key (domain, username))";

	public static String NODE_CREATE = "create table  t_clusternodes("
			+ "f_nodeid int primary key," + "f_nodename varchar(255),"
			+ "f_api_url varchar(500)," + "f_api_username varchar(255), "
			+ "f_api_password varchar(255))";

	/**
	 * No key or foreign key is declared, so the database enforces neither uniqueness nor a link to
	 * t_clusternodes.f_nodeid.
	 */
	public static String NODE_DETAIL_CREATE = "create table  t_clusternodes_detail("
			+ "f_nodeid int,"
			+ "f_serverip varchar(255),"
			+ "f_service varchar(100),"
			+ "f_port int,"
			+ "f_server_username varchar(255)," + "f_server_password varchar(255))";

	/**
	 * Holds no statement in this class. SQL_Mysql and SQL_Oracle put an index over account(domain,
	 * username) in this field.
	 */
	public static String ACCOUNT_INDEX_1 = "";

	/**
	 * Fills fifteen columns. sortno and clusternodeid are not listed, so they get null and their
	 * declared default of 0 respectively. postmaster gets usertype 'S', 'true' for tenable, web
	 * access and SMS, and -1 for both limits.
	 */
	public static String ACCOUNT_INSERT_POSTMASTER = "insert into account(domain ,username ,tpassword ,usertype ,tenable,"
			+ "enable_smtp,enable_pop3 ,enable_imap4 ,enable_webaccess,enable_localdomain,"
			+ "enable_sms,max_mailbox_size,max_mailbox_msgs ,modifytime,expiredtime) values("
			+ "'root','postmaster','','S','true','false','false','false','true','false','true',-1,-1,1111668221846,0)";

	/**
	 * Only username, usertype 'U' and enable_sms 'false' differ from the postmaster row.
	 */
	public static String ACCOUNT_INSERT_NOBODY = "insert into account(domain ,username ,tpassword ,usertype ,tenable,"
			+ "enable_smtp,enable_pop3 ,enable_imap4 ,enable_webaccess,enable_localdomain,"
			+ "enable_sms,max_mailbox_size,max_mailbox_msgs ,modifytime ,expiredtime) values("
			+ "'root','nobody','','U','true','false','false','false','true','false','false',-1,-1,1111668221846,0)";

	/**
	 * name is the sole key, so there is one row per domain. txtfootnote and htmlfootnote are
	 * blobs.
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
			+ "total_mailbox_size int," + "modifytime bigint,"
			+ "notetime varchar(30)," + "noteaddress varchar(50)," 
			+ "state int," + "notesetdisable varchar(5)," + "smsenable varchar(5),"
			+ "total_fm_size int," + "fm_upload_size int,"
			+ "wm_max_attachment_size int," 
			+ "enterpriseName varchar(100), " + "createDate bigint, "
			+ "loginImgPath varchar(255), " + "enterpriseImgPath varchar(255),"
			+ "enterpriseSmallImgPath  varchar(255), "
			+ "traditionalImgPath varchar(255), " + "defaultStyle varchar(20), "
			+ "enterpriseAddress varchar(100),"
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
			+ "smail_bind_ip varchar(20))";

	/**
	 * Its key matches account's (domain, username), which gives each account at most one profile.
	 */
	public static String PROFILE_CREATE = "create table profile("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "first_name varchar(50)," + "last_name varchar(50),"
			+ "organization varchar(100)," + "department varchar(20),"
			+ "address varchar(100)," + "city varchar(30),"
			+ "postalcode varchar(10)," + "telephone varchar(20),"
			+ "state_province varchar(20)," + "country varchar(20),"
			+ "items int," + "mobile varchar(60)," 
			+ "position varchar(255)," + "fax varchar(255),"
			+ "sec_email varchar(50),"
			+ "primary key (domain, username))";

	/**
	 * Sets items to 20 and leaves position, fax and sec_email out, so they stay null.
	 */
	public static String PROFILE_INSERT_POSTMASTER = "insert into profile(domain ,username ,first_name ,last_name,organization,department,"
			+ "address,city,postalcode ,telephone ,state_province,country ,items,mobile ) values('root','postmaster','','','','','','','','',"
			+ "'','',20,'')";

	public static String PROFILE_INSERT_NOBODY = "insert into profile(domain ,username ,first_name ,last_name,organization,department,address,city,postalcode ,telephone ,"
			+ "state_province,country ,items,mobile) values('root','nobody','','','','','','','','','','',20,'')";

	/**
	 * Empty here, like ACCOUNT_INDEX_1.
	 */
	public static String PROFILE_INDEX_1 = "";

	/**
	 * Because name is part of the key, a user may have several signatures with different names.
	 */
	public static String SIGNATURE_CREATE = "create table signature("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "name varchar(100) not null," + "content blob,"
			+ "primary key (domain, username,name))";

	/**
	 * Has one group row per (domain, username), with members stored in the users blob.
	 */
	public static String TGROUP_CREATE = "create table tgroup("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "realname varchar(30)," + "receivecond varchar(20),"
			+ "remaincopy varchar(6)," + "replacercpt varchar(6) ,"
			+ "users blob," + "needapprove varchar(20),"
			+ "jointype varchar(20)," + "visibletype varchar(20),"
			+ "subscribe varchar(255)," + "unsubscribe varchar(255),"
			+ "replacereplyto varchar(10)," + "xmppgroup varchar(10),"
			+ "sharenetdisk varchar(10),"
			+ "primary key (domain, username))";

	/**
	 * Stores one modulexml blob per user along with a bigint modifytime.
	 */
	public static String MODULE_CREATE = "create table module("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "modulexml blob," + "modifytime bigint,"
			+ "primary key (domain, username))";

	/**
	 * Keying on the pair lets an alias resolve to several accounts, and duplicate pairs are
	 * refused.
	 */
	public static String ALIAS_CREATE = "create table alias("
			+ "aliasname varchar(255) not null,"
			+ "useraccount varchar(255) not null," + "aliastype int,"
			+ "modifytime bigint," + "primary key (aliasname, useraccount))";

	/**
	 * Uses alter table ... ADD INDEX, the same form as in SQL_Mysql, to index aliasname alone.
	 */
	public static String ALIAS_INDEX_MODULE = "alter table alias ADD INDEX idxalias(aliasname)";

	/**
	 * Acts on the module table over its primary key columns, whatever the ACCOUNT prefix suggests.
	 */
	public static String ACCOUNT_INDEX_MODULE = "alter table module ADD INDEX idxmodule(domain,username)";

	/**
	 * There is one stored file per (domain, username, signname), with the content in a blob.
	 */
	public static String SIGNATURE_FILE_CREATE = "create table signfile("
			+ "domain varchar(50) not null," + "username varchar(50) not null,"
			+ "signname varchar(50) not null," + "filename varchar(50),"
			+ "filecontent blob," + "primary key (domain, username,signname))";

}
