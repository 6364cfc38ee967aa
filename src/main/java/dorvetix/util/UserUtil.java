/*
 * Keeps a database table, accountutil, in step with mail accounts that are stored as XML files
 * under the configured maildir roots, and answers queries against it. checkDBUpdate probes the
 * schema with queries that match no rows. It then either adds missing columns or drops and
 * recreates the table, refilling it through dumpTxtUser2UtilDB. dumpTxtUser2UtilDB empties the
 * table, walks the maildir folders, loads each account and bulk-inserts them all with patchAdd.
 * Single accounts go through add and update, which first look for an existing domain and username
 * row. The database methods each open their own connection from UserUtilDB and print most
 * exceptions rather than throwing them.
 */
package dorvetix.util;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.maildir.MaildirEntry;
import dorvetix.util.db.UserUtilDB;
import dorvetix.web.Domain;
import dorvetix.web.DomainList;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * All members are static; the only shared state is CreateSQL and the lock object used by add.
 */
public class UserUtil {

	/**
	 * 用户表创建语句
	 */
	public static String CreateSQL = "create table accountutil("
			+ "domain varchar(100)," + "username varchar(100)," + 
			"tpassword varchar(100)," + "usertype char(1)," + 
			"enable varchar(5)," + "enable_smtp varchar(5)," + 
			"enable_pop3 varchar(5)," + "ldap_dn varchar(255)," + 
			"enable_imap4 varchar(5)," + "enable_webaccess varchar(5)," + 
			"enable_localdomain varchar(5)," + "enable_sms varchar(5)," + 
			"max_mailbox_size int," + "max_mailbox_msgs int," + 
			"first_name varchar(255)," + "last_name varchar(255)," + 
			"organization varchar(255)," + "department varchar(255)," + 
			"address varchar(255)," + "city varchar(255)," + 
			"postalcode varchar(255)," + "telephone varchar(255)," + 
			"state_province varchar(255)," + "country varchar(255)," + 
			"items int," + "mobile varchar(255)," + 
			"expiredtime bigint," + "fm_size int," + 
			"position varchar(255)," + "fax varchar(255)," + 
			"sortno int," + "lf_upload_size bigint " + 
			",primary key (domain, username))";

	/**
	 * Brings the accountutil table up to the layout in CreateSQL, running numbered checks in order
	 * on one statement. Each probe selects a column with the always-false filter 1=2, so it
	 * returns no rows and fails only when the column or the table is missing. A missing
	 * organization or fm_size column, or a missing primary key, causes a drop, recreate and refill
	 * from the XML files. The other columns are added in place with ALTER TABLE and given 0 or an
	 * empty string.
	 */
	public static void checkDBUpdate() {
		Connection conn = null;
		Statement stm = null;

		try {
			conn = UserUtilDB.getUserUtilDBConn();

			stm = conn.createStatement();
			boolean bHasModify = false;
			// 0. 检查表内的字段是否改变
			// 有则重建表
			try {
				// This probe also fails when the table does not exist yet, so a first run takes
				// the rebuild path and creates the table.
				stm.executeQuery("select ORGANIZATION from accountutil where 1= 2");
			} catch (Exception e) {
				e.printStackTrace();
				// 需要重建表
				bHasModify = true;
			}
			if (bHasModify) {
				try {
					// The drop error is ignored so that a missing table still reaches the create
					// step.
					stm.executeUpdate("drop table accountutil");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					stm.executeUpdate(CreateSQL);
					// The refill runs only after the create succeeded, since dumpTxtUser2UtilDB
					// begins by deleting from the new table.
					dumpTxtUser2UtilDB();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 1. 检查是否有主键（主要确保唯一性）
			bHasModify = false;
			ResultSet rs = null;
			try {
				// Counts primary-key constraint rows for accountutil in the current schema through
				// information_schema and DATABASE(), a MySQL function. A count of 0 means the
				// table lacks the key that keeps each domain and username pair unique.
				String strsql = "SELECT count(*) FROM information_schema.table_constraints t LEFT JOIN information_schema.key_column_usage k USING(constraint_name,table_schema,table_name) WHERE t.constraint_type='PRIMARY KEY' AND t.table_schema=DATABASE() AND t.table_name='accountutil'";
				rs = stm.executeQuery(strsql);
				if (rs.next()) {
					int count = rs.getInt(1);

					if (count == 0) {
						bHasModify = true;
					}
				}
				if (rs != null) {
					rs.close();
				}

			} catch (SQLException e1) {
				e1.printStackTrace();
				try {
					if (rs != null)
						rs.close();
				} catch (SQLException e) {

					e.printStackTrace();
				}
			}
			// 没有主键则重建表
			if (bHasModify) {
				try {
					stm.executeUpdate("drop table accountutil");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					stm.executeUpdate(CreateSQL);
					dumpTxtUser2UtilDB();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 2. 检查expiredtime字段是否存在
			bHasModify = false;
			try {
				// If this query fails, the table exists but lacks the column, so only the column
				// is added and existing rows keep their data.
				rs = stm.executeQuery("select expiredtime from accountutil where 1= 2");
			} catch (Exception e) {
				e.printStackTrace();
				// 需要增加字段
				bHasModify = true;
			}
			if (bHasModify) {
				try {
					stm.executeUpdate("ALTER TABLE accountutil ADD COLUMN expiredtime bigint");
					// Existing rows get expiredtime 0, the same value add stores when an account
					// has no module data.
					stm.executeUpdate("update accountutil set expiredtime=0");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 3. 检查fax字段是否存在
			bHasModify = false;
			try {
				rs = stm.executeQuery("select fax from accountutil where 1= 2");
			} catch (Exception e) {
				e.printStackTrace();
				// 需要增加字段
				bHasModify = true;
			}
			if (bHasModify) {
				try {
					stm.executeUpdate("ALTER TABLE accountutil ADD COLUMN fax varchar(255)");
					stm.executeUpdate("update accountutil set fax=''");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 4. 检查position字段是否存在
			bHasModify = false;
			try {
				rs = stm.executeQuery("select position from accountutil where 1= 2");
			} catch (Exception e) {
				e.printStackTrace();
				// 需要增加字段
				bHasModify = true;
			}
			if (bHasModify) {
				try {
					stm.executeUpdate("ALTER TABLE accountutil ADD COLUMN position varchar(255)");
					stm.executeUpdate("update accountutil set position=''");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 5. 检查fm_size字段是否存在
			bHasModify = false;
			try {
				rs = stm.executeQuery("select fm_size from accountutil where 1= 2");
			} catch (Exception e) {
				e.printStackTrace();
				// 需要重建表
				bHasModify = true;
			}
			if (bHasModify) {
				try {
					// Unlike the other added columns, a missing fm_size leads to a full rebuild,
					// so the table content afterwards comes only from the XML files.
					stm.executeUpdate("drop table accountutil");
					// 重建表
					stm.executeUpdate(CreateSQL);
					// 文本转数据库
					dumpTxtUser2UtilDB();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 6. 检查sortno字段是否存在
			bHasModify = false;
			try {
				rs = stm.executeQuery("select sortno from accountutil where 1= 2");
			} catch (Exception e) {
				e.printStackTrace();
				// 需要增加字段
				bHasModify = true;
			}
			if (bHasModify) {
				try {
					stm.executeUpdate("ALTER TABLE accountutil ADD COLUMN sortno int");
					stm.executeUpdate("update accountutil set sortno=0");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 7. 检查lf_upload_size字段是否存在
			bHasModify = false;
			try {
				rs = stm.executeQuery("select lf_upload_size from accountutil where 1= 2");
			} catch (Exception e) {
				e.printStackTrace();
				// 需要增加字段
				bHasModify = true;
			}
			if (bHasModify) {
				try {
					stm.executeUpdate("ALTER TABLE accountutil ADD COLUMN lf_upload_size bigint");
					stm.executeUpdate("update accountutil set lf_upload_size=0");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 8. 检查ldap_dn字段是否存在
			bHasModify = false;
			try {
				rs = stm.executeQuery("select ldap_dn from accountutil where 1= 2");
			} catch (Exception e) {
				e.printStackTrace();
				// 需要增加字段
				bHasModify = true;
			}
			if (bHasModify) {
				try {
					// ldap_dn is added without a fill step, so older rows hold NULL there, which
					// getUserLdapDN then returns as null.
					stm.executeUpdate("ALTER TABLE accountutil ADD COLUMN ldap_dn varchar(255)");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If getting the connection failed, stm is still null and the resulting exception is
		// swallowed here, so nothing is closed.
		try {
			stm.close();
			conn.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes every row of accountutil. dumpTxtUser2UtilDB calls it first so that patchAdd inserts
	 * into an empty table and does not hit the primary key.
	 */
	public static void clean() {
		try {
			Connection conn = UserUtilDB.getUserUtilDBConn();

			Statement stm = conn.createStatement();
			stm.executeUpdate("delete from accountutil");
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lock shared by all callers of add, so the existence check and the insert act as one step
	 * with respect to other add calls in this JVM. patchAdd does not take it, and update takes it
	 * only when it falls through to add.
	 */
	private static Object m_objSync_add = new Object();

	/**
	 * Inserts one account row built from the account, its profile and its optional module data. If
	 * a row with the same domain and username already exists, it returns without changing
	 * anything.
	 */
	public static void add(UserAccount ua, UserProfile up) {
		String sqlTest = "select domain from accountutil where domain=? and username=?";
		// 32 columns and 32 placeholders, written as three groups of ten plus two; the setters
		// below must follow the same order.
		String sql = "insert into accountutil"
				+ "(domain ,username ,tpassword ,usertype ,"
				+ "enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,"
				+ "enable_localdomain,enable_sms ,max_mailbox_size ,max_mailbox_msgs ,"
				+ "first_name ,last_name ,organization,department,address ,city ,"
				+ "postalcode,telephone,state_province ,country ,items,mobile,expiredtime,fm_size,position,fax,sortno,lf_upload_size,ldap_dn"
				+ ") values" + "(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,?,?,?," + "?,?)";

		synchronized (m_objSync_add) {
			try {
				Connection conn = UserUtilDB.getUserUtilDBConn();

				PreparedStatement stm = conn.prepareStatement(sqlTest);
				stm.setString(1, ua.m_domain);
				stm.setString(2, ua.username);
				ResultSet rs = stm.executeQuery();
				if (rs.next()) {
					// 找到同样的domain和username，不再插入
					rs.close();
					stm.close();
					conn.close();
					// Returning here keeps the stored row as it was; update is the path that
					// changes an existing row.
					return;
				}
				rs.close();
				stm.close();

				PreparedStatement ps = null;
				ps = conn.prepareStatement(sql);
				ps.setString(1, ua.m_domain);
				ps.setString(2, ua.username);
				ps.setString(3, ua.getPassword());
				ps.setString(4, ua.usertype);
				ps.setString(5, ua.enable);
				ps.setString(6, ua.enable_smtp);
				ps.setString(7, ua.enable_pop3);
				ps.setString(8, ua.enable_imap4);
				ps.setString(9, ua.enable_webaccess);
				ps.setString(10, ua.enable_localdomain);
				ps.setString(11, ua.enable_sms);
				ps.setLong(12, ua.max_mailbox_size);
				ps.setInt(13, ua.max_mailbox_msgs);

				ps
						.setString(14, Util.getfixedString(up.first_name, 255));
				ps.setString(15, Util.getfixedString(up.last_name, 255));
				ps.setString(16, Util.getfixedString(up.organization, 255));
				ps.setString(17, Util.getfixedString(up.department, 255));
				ps.setString(18, Util.getfixedString(up.address, 255));
				ps.setString(19, Util.getfixedString(up.city, 255));
				ps.setString(20, Util.getfixedString(up.postalcode, 255));
				ps.setString(21, Util.getfixedString(up.telephone, 255));
				ps.setString(22, Util.getfixedString(up.state_province, 255));
				ps.setString(23, Util.getfixedString(up.country, 255));
				ps.setInt(24, up.items);
				ps.setString(25, Util.getfixedString(up.mobile, 255));

				// Accounts with no module data get 0 for expiredtime, fm_size and lf_upload_size
				// and an empty ldap_dn.
				if (ua.m_UserModule != null) {
					ps.setLong(26, ua.m_UserModule.lExpiredtime);
				} else {
					ps.setLong(26, 0);
				}
				ps.setInt(27, ua.m_UserModule != null ? ua.m_UserModule.fm_size : 0);
				ps.setString(28, Util.getfixedString(up.position, 255));
				ps.setString(29, Util.getfixedString(up.fax, 255));
				ps.setInt(30, up.iSortno);
				
				if (ua.m_UserModule != null) {
					ps.setLong(31, ua.m_UserModule.lf_upload_size);
				} else {
					ps.setLong(31, 0);
				}
				
				ps.setString(32, Util.getfixedString(ua.m_UserModule != null ? ua.m_UserModule.ldap_dn : "", 255));

				ps.executeUpdate();
				ps.close();
				conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Bulk-inserts a list of UserAccount objects in one transaction, taking each profile from the
	 * account's m_UserProfile. Unlike add, it does not check for existing rows, so a domain and
	 * username already in the table would be rejected by the primary key. dumpTxtUser2UtilDB
	 * clears the table before calling it for that reason.
	 */
	public static void patchAdd(ArrayList al) {
		if (al == null || al.size() == 0)
			return;

		String sql = "insert into accountutil"
				+ "(domain ,username ,tpassword ,usertype ,"
				+ "enable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,"
				+ "enable_localdomain,enable_sms ,max_mailbox_size ,max_mailbox_msgs ,"
				+ "first_name ,last_name ,organization,department,address ,city ,"
				+ "postalcode,telephone,state_province ,country ,items,mobile,expiredtime,fm_size,position,fax,sortno,lf_upload_size,ldap_dn"
				+ ") values" + "(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,?,?,?," + "?,?)";

		try {
			Connection conn = UserUtilDB.getUserUtilDBConn();
			PreparedStatement ps = null;

			// With auto-commit off, rows sent by executeBatch become visible only at the single
			// commit below.
			conn.setAutoCommit(false);

			ps = conn.prepareStatement(sql);
			int number = 0;
			for (int i = 0; i < al.size(); i++) {
				UserAccount ua = (UserAccount) al.get(i);
				// Null entries and accounts without a loaded profile are skipped and not counted.
				if (ua == null || ua.m_UserProfile == null) {
					continue;
				}

				ps.setString(1, ua.m_domain);
				ps.setString(2, ua.username);
				ps.setString(3, ua.getPassword());
				ps.setString(4, ua.usertype);
				ps.setString(5, ua.enable);
				ps.setString(6, ua.enable_smtp);
				ps.setString(7, ua.enable_pop3);
				ps.setString(8, ua.enable_imap4);
				ps.setString(9, ua.enable_webaccess);
				ps.setString(10, ua.enable_localdomain);
				ps.setString(11, ua.enable_sms);
				ps.setLong(12, ua.max_mailbox_size);
				ps.setInt(13, ua.max_mailbox_msgs);

				ps
						.setString(14, Util.getfixedString(
								ua.m_UserProfile.first_name, 255));
				ps.setString(15, Util.getfixedString(
						ua.m_UserProfile.last_name, 255));
				ps.setString(16, Util.getfixedString(
						ua.m_UserProfile.organization, 255));
				ps.setString(17, Util.getfixedString(
						ua.m_UserProfile.department, 255));
				ps.setString(18, Util.getfixedString(
						ua.m_UserProfile.address, 255));
				ps.setString(19, Util.getfixedString(ua.m_UserProfile.city, 255));
				ps.setString(20, Util.getfixedString(
						ua.m_UserProfile.postalcode, 255));
				ps.setString(21, Util.getfixedString(
						ua.m_UserProfile.telephone, 255));
				ps.setString(22, Util.getfixedString(
						ua.m_UserProfile.state_province, 255));
				ps.setString(23,
						Util.getfixedString(ua.m_UserProfile.country, 255));
				ps.setInt(24, ua.m_UserProfile.items);
				ps.setString(25, Util.getfixedString(ua.m_UserProfile.mobile,
						255));

				if (ua.m_UserModule != null) {
					ps.setLong(26, ua.m_UserModule.lExpiredtime);
				} else {
					ps.setLong(26, 0);
				}
				ps.setInt(27, ua.m_UserModule != null ? ua.m_UserModule.fm_size : 0);
				ps.setString(28, Util.getfixedString(ua.m_UserProfile.position, 255));
				ps.setString(29, Util.getfixedString(ua.m_UserProfile.fax, 255));
				ps.setInt(30, ua.m_UserProfile.iSortno);
				
				if (ua.m_UserModule != null) {
					ps.setLong(31, ua.m_UserModule.lf_upload_size);
				} else {
					ps.setLong(31, 0);
				}
				
				ps.setString(32, Util.getfixedString(ua.m_UserModule != null ? ua.m_UserModule.ldap_dn : "", 255));

				ps.addBatch();
				number++;
				// number counts rows since the last flush, and the flush happens once it passes
				// 100, so each batch holds 101 rows. For 250 accounts that gives batches of 101
				// and 101, with the last 48 sent after the loop.
				if (number > 100) {
					number = 0;
					ps.executeBatch();
				}
			}

			// Sends the rows left over; this is skipped when the last row landed exactly on a
			// flush.
			if (number > 0) {
				ps.executeBatch();
			}
			// Commit runs only after every batch has been sent.
			conn.commit();

			ps.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the stored fields of an existing account row, matched by domain and username. If no
	 * such row exists, the call is passed to add so the account is inserted instead.
	 */
	public static void update(UserAccount ua, UserProfile up) {
		String sql = "select domain from accountutil where domain=? and username=?";
		String updatesql = "update accountutil set" + " tpassword=? ,"
				+ " usertype=? ," + " enable=? ," + " enable_smtp=? ,"
				+ " enable_pop3=? ," + " enable_imap4=? ,"
				+ " enable_webaccess =?," + " enable_localdomain=?,"
				+ " enable_sms=? ," + " max_mailbox_size =?,"
				+ " max_mailbox_msgs=? ," + " first_name =?,"
				+ " last_name=? ," + " organization=?,"
				+ " department=?,"+" address=? ,"
				+ " city=? ," + " postalcode=?,"
				+ " telephone=?," + " state_province=? ,"
				+ " country=? ," + " items=?," + " mobile=?," + " expiredtime=?," + " fm_size=?,"
				+ " position=?," + " fax=?," + " sortno=?," + " lf_upload_size=?" + 
				" where domain=? and username=?";

		try {
			Connection conn = UserUtilDB.getUserUtilDBConn();

			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, ua.m_domain);
			stm.setString(2, ua.username);
			ResultSet rs = stm.executeQuery();
			if (!rs.next()) {
				// 找不到了domain和username不再更新
				rs.close();
				stm.close();
				// The connection is closed before add runs, since add opens its own.
				conn.close();
				// 转为插入操作
				add(ua, up);
				return;
			}
			rs.close();
			stm.close();

			PreparedStatement ps = null;
			ps = conn.prepareStatement(updatesql);

			ps.setString(1, ua.getPassword());
			ps.setString(2, ua.usertype);
			ps.setString(3, ua.enable);
			ps.setString(4, ua.enable_smtp);
			ps.setString(5, ua.enable_pop3);
			ps.setString(6, ua.enable_imap4);
			ps.setString(7, ua.enable_webaccess);
			ps.setString(8, ua.enable_localdomain);
			ps.setString(9, ua.enable_sms);
			ps.setLong(10, ua.max_mailbox_size);
			ps.setInt(11, ua.max_mailbox_msgs);

			ps.setString(12, up.first_name);
			ps.setString(13, up.last_name);
			ps.setString(14, up.organization);
			ps.setString(15, up.department);
			ps.setString(16, up.address);
			ps.setString(17, up.city);
			ps.setString(18, up.postalcode);
			ps.setString(19, up.telephone);
			ps.setString(20, up.state_province);
			ps.setString(21, up.country);
			ps.setInt(22, up.items);
			ps.setString(23, up.mobile);
			if (ua.m_UserModule != null) {
				ps.setLong(24, ua.m_UserModule.lExpiredtime);
			} else {
				ps.setLong(24, 0);
			}
			ps.setInt(25, ua.m_UserModule != null ? ua.m_UserModule.fm_size : 0);
			ps.setString(26, up.position);
			ps.setString(27, up.fax);
			ps.setInt(28, up.iSortno);
			
			if (ua.m_UserModule != null) {
				ps.setLong(29, ua.m_UserModule.lf_upload_size);
			} else {
				ps.setLong(29, 0);
			}
			// Indexes 30 and 31 fill the WHERE clause, so this method never changes the key
			// columns themselves.
			ps.setString(30, ua.m_domain);
			ps.setString(31, ua.username);

			ps.executeUpdate();
			ps.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the rows that match whichever of username and domain are non-null. With both null,
	 * the WHERE clause is left out and every row is deleted. For example, passing a domain and a
	 * null username builds a query that filters on domain only.
	 */
	public static void delete(String domain, String username) {
		try {
			Connection conn = UserUtilDB.getUserUtilDBConn();

			String sql = null;
			String where = "";
			if (username != null) {
				where = " username=? ";
			}
			if (domain != null) {
				if (!where.equals(""))
					where += " and ";
				where += " domain = ? ";
			}
			sql = "delete from accountutil ";
			if (!where.equals("")) {
				sql += " where " + where;
			}

			PreparedStatement stm = conn.prepareStatement(sql);
			// Parameters are bound in the order the conditions were appended, username first, and
			// index follows that order.
			int index = 1;
			if (username != null) {
				stm.setString(index++, username);
			}
			if (domain != null) {
				stm.setString(index++, domain);
			}
			stm.executeUpdate();
			stm.close();

			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the sum of max_mailbox_size over a domain's rows, leaving out the row for exclude
	 * when it is non-empty. For example, users a with 100 and b with 200 give 300, or 200 when
	 * exclude is "a". A domain with no rows sums to SQL NULL, which getInt reads as 0, and errors
	 * also return 0.
	 */
	public static int getDomainTotalAllocatedSize(String domain,String exclude) {
		try {
			Connection conn = UserUtilDB.getUserUtilDBConn();

			String sql = null;
			if (exclude == null) {
				sql = "select sum(max_mailbox_size) as s from accountutil"
					+ " where domain=?";
			} else if (exclude.equals("")) { 
				sql = "select sum(max_mailbox_size) as s from accountutil"
						+ " where domain=?";
			} else {
				sql = "select sum(max_mailbox_size) as s from accountutil"
						+ " where domain=? and username!= ?";
			}
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, domain);
			if (exclude != null && !exclude.equals("")) {
				stm.setString(2, exclude);
			}
			ResultSet rs = stm.executeQuery();
			int iRet = 0;
			if (rs.next()) {
				iRet = rs.getInt("s");
			}
			rs.close();
			stm.close();

			conn.close();
			return iRet;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Works like getDomainTotalAllocatedSize but sums fm_size, with the same exclude rules and the
	 * same 0 result on no rows or on error.
	 */
	public static int getDomainTotalAllocatedFmSize(String domain,String exclude) {
		try {
			Connection conn = UserUtilDB.getUserUtilDBConn();

			String sql = null;
			if (exclude == null) {
				sql = "select sum(fm_size) as s from accountutil"
					+ " where domain=?";
			} else if (exclude.equals("")) { 
				sql = "select sum(fm_size) as s from accountutil"
						+ " where domain=?";
			} else {
				sql = "select sum(fm_size) as s from accountutil"
						+ " where domain=? and username!= ?";
			}
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, domain);
			if (exclude != null && !exclude.equals("")) {
				stm.setString(2, exclude);
			}
			ResultSet rs = stm.executeQuery();
			int iRet = 0;
			if (rs.next()) {
				iRet = rs.getInt("s");
			}
			rs.close();
			stm.close();

			conn.close();
			return iRet;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Counts the domain's rows; the result is 0 for an unknown domain and also on error.
	 */
	public static int getDomainTotalAllocatedUsers(String domain) {
		try {
			Connection conn = UserUtilDB.getUserUtilDBConn();

			String sql = null;
			sql = "select count(username) as s from accountutil"
					+ " where domain=?";
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, domain);
			ResultSet rs = stm.executeQuery();
			int iRet = 0;
			if (rs.next()) {
				iRet = rs.getInt("s");
			}
			rs.close();
			stm.close();

			conn.close();
			return iRet;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Servlet entry that runs dumpdb2txt and then writes a plain text confirmation. The dump
	 * prints its own exceptions, so the message is written even if some domains failed.
	 */
	public static void doDumpdb2txt(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		dumpdb2txt();
		java.io.PrintWriter out = response.getWriter();
		out.print("dump success");
	}

	/**
	 * Writes account data from the in-memory domain list out to the text files. For each domain it
	 * loads the accounts through UserAccountList.init and saves each one with saveProfile_txt,
	 * then saves the domain list itself. A failure in one domain is printed and the loop moves on
	 * to the next domain.
	 */
	public static void dumpdb2txt() {
		DomainList dl = DomainList.getDomainList();
		int iDomainSize = dl.alDomain.size();
		for (int i = 0; i < iDomainSize; i++) {
			Domain tempDomain = (Domain) dl.alDomain.get(i);

			UserAccountList ual = new UserAccountList();
			try {
				ual.init(tempDomain.DomainName, 0, "", -1, 100000, 0, "", null,
						null, null);
				int iSize = ual.alUserAccount.size();
				for (int i1 = 0; i1 < iSize; i1++) {
					UserAccount ua = (UserAccount) ual.alUserAccount.get(i1);
					ua.saveProfile_txt();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dl.save_txt();
	}

	public static void doChangeAllPwd(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		java.io.PrintWriter out = response.getWriter();
		out.print("doChangeAllPwd success1");
		try {
			changeAllPasswd("123456*");
		} catch (Exception e) {
		}
		out.print("doChangeAllPwd success");

	}

	/**
	 * 更改所有用户的密码
	 * @param passwd
	 */
	public static void changeAllPasswd(String passwd) {
		// Sets the given password on each account of each domain in DomainList through
		// setPassword_sys and saves it with saveProfile(false, true). A failure stops the
		// remaining accounts of that domain but not the other domains.
		DomainList dl = DomainList.getDomainList();
		int iDomainSize = dl.alDomain.size();
		for (int i = 0; i < iDomainSize; i++) {
			Domain tempDomain = (Domain) dl.alDomain.get(i);
			UserAccountList ual = new UserAccountList();
			try {
				ual.init(tempDomain.DomainName, 0, "", -1, 100000, 0, "", null,
						null, null);
				int iSize = ual.alUserAccount.size();
				for (int i1 = 0; i1 < iSize; i1++) {
					UserAccount ua = (UserAccount) ual.alUserAccount.get(i1);
					ua.setPassword_sys(passwd);
					ua.saveProfile(false, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds accountutil from the account folders on disk. Each maildir root holds one folder
	 * per domain. With ServerConf.b_SYS_MAILDIR_USEHASH set, every domain except root keeps its
	 * users two levels down under two-digit hex folders; otherwise users sit directly in the
	 * domain folder. The method is synchronized on the class, so two rebuilds never interleave
	 * their clean and insert steps.
	 */
	public synchronized static void dumpTxtUser2UtilDB() {// 将文本用户导入数据库
		File[] fsDomain = null;			//域文件夹
		String strAccountsPath = null;		//邮件目录
		String tempDomain = "";
		// The table is emptied before scanning, so accounts whose files fail to load are absent
		// afterwards.
		clean();

		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		// With no maildir roots configured, the table is left empty.
		if (mdes == null) {
			return;
		}
		ArrayList al = new ArrayList();
		for (int u = 0; u < mdes.length; u++) {
			strAccountsPath = mdes[u].m_Path;
			File fMaildir = new File(strAccountsPath);
			if (!fMaildir.exists()){					//目录不存在则跳过
				continue;
			}
			if (!fMaildir.isDirectory()){
				continue;
			}
			// Every entry directly under the root is treated as a domain name; plain files are
			// skipped by the directory check below.
			fsDomain = fMaildir.listFiles();			//取得所有域文件夹

			for (int ii = 0; ii < fsDomain.length; ii++) {
				tempDomain = fsDomain[ii].getName();		//获取域文件夹名称

				String strDomainsPath = strAccountsPath + SysConts.FILE_SEPARATOR + tempDomain;		//组装域文件夹路径
				File df = new File(strDomainsPath);						//创建文件对象
				if (!df.exists())					//是否存在
					continue;
				if (!df.isDirectory())				//是否是文件夹
					continue;
				if (ServerConf.b_SYS_MAILDIR_USEHASH && !tempDomain.equals("root")) {		//是否启用hash,且域不是全局域
					for (int e = 0; e < 256; e++) {
						// %02x renders e as two lowercase hex digits, so 10 becomes 0a and the
						// loops visit 00 through ff, up to 256 by 256 folders per domain.
						String str1 = strDomainsPath + SysConts.FILE_SEPARATOR + String.format("%02x", e);		//一级hash目录
						File f1 = new File(str1);
						if (!f1.exists())
							continue;
						for (int f = 0; f < 256; f++) {
							String str2 = str1 + SysConts.FILE_SEPARATOR + String.format("%02x", f);		//二级hash目录
							File f2 = new File(str2);
							if (!f2.exists())
								continue;
							int iRet = f2.list().length;
							File[] fList = f2.listFiles();
							for (int i = 0; i < iRet; i++) {
								// Only subfolders count as users, and each is expected to hold
								// account.xml, profile.xml and module.xml.
								if (fList[i].isDirectory()){
									String strUserName = fList[i].getName();
									String strAccountPath = str2 + SysConts.FILE_SEPARATOR + strUserName
											+ SysConts.FILE_SEPARATOR + "account.xml";
									String strProfilePath = str2 + SysConts.FILE_SEPARATOR + strUserName
											+ SysConts.FILE_SEPARATOR + "profile.xml";
									String strModulePath = str2 + SysConts.FILE_SEPARATOR + strUserName
											+ SysConts.FILE_SEPARATOR + "module.xml";
									UserAccount ua = new UserAccount();
									try {
										ua.m_domain = tempDomain;
										ua.username = strUserName;
										// domain and username are set before init. An account
										// whose files fail to load is printed and left out of the
										// batch.
										ua.init(strAccountPath, strProfilePath,
												strModulePath);
										al.add(ua);
									} catch (Exception el) {
										el.printStackTrace();
									}
								}
							}
						}
					}
				} else {
					int iRet = df.list().length;				//域文件夹所有文件数量
					File[] fList = df.listFiles();				//文件集合
					for (int i = 0; i < iRet; i++) {
						if (fList[i].isDirectory()){
							String strUserName = fList[i].getName();			//用户名
							String strAccountPath = strDomainsPath + SysConts.FILE_SEPARATOR + strUserName					//账户信息路径
									+ SysConts.FILE_SEPARATOR + "account.xml";
							String strProfilePath = strDomainsPath + SysConts.FILE_SEPARATOR + strUserName					//个人信息
									+ SysConts.FILE_SEPARATOR + "profile.xml";
							String strModulePath = strDomainsPath + SysConts.FILE_SEPARATOR + strUserName					//模块信息
									+ SysConts.FILE_SEPARATOR + "module.xml";
							UserAccount ua = new UserAccount();					//当前域用户对象
							try {
								ua.m_domain = tempDomain;							//域名
								ua.username = strUserName;							//用户名
								ua.init(strAccountPath, strProfilePath,				//获取当前用户信息，域，控制选项等
										strModulePath);
								al.add(ua);
							} catch (Exception el) {
								el.printStackTrace();
							}
						}
					}
				}

			}
		}
		// All accounts found across every root go into one patchAdd transaction.
		patchAdd(al);
	}

	
	/**
	 * 同步当前用户到数据库
	 * @param strDomainsPath
	 * @param tempDomain
	 * @param strUserName
	 */
	private static void dumpTxtUser2UtilDB_useraccount(String strDomainsPath,
			String tempDomain, String strUserName) {

		// Skips the . and .. names, which do not name a user folder.
		if (strUserName.equals(".") || strUserName.equals("..")){
			return;
		}
		String strAccountPath = strDomainsPath + SysConts.FILE_SEPARATOR
				+ strUserName + SysConts.FILE_SEPARATOR + "account.xml";
		String strProfilePath = strDomainsPath + SysConts.FILE_SEPARATOR
				+ strUserName + SysConts.FILE_SEPARATOR + "profile.xml";
		String strModulePath = strDomainsPath + SysConts.FILE_SEPARATOR
				+ strUserName + SysConts.FILE_SEPARATOR + "module.xml";
		UserAccount ua = new UserAccount();
		try {
			ua.m_domain = tempDomain;
			ua.username = strUserName;
			ua.init(strAccountPath, strProfilePath, strModulePath);
			// This goes through add, so an account already in the table is left as it is.
			add(ua, ua.m_UserProfile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Hashtable getMatchUserList(String useraccount) {

		Hashtable hsRet = new Hashtable();
		String strAccountsPath = null;
		if (useraccount == null) {
			return hsRet;
		}
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null) {
			return hsRet;
		}

		for (int u = 0; u < mdes.length; u++) {
			strAccountsPath = mdes[u].m_Path;

			File df = new File(strAccountsPath);
			// A missing root, or one that is not a folder, ends the scan and returns what earlier
			// roots produced.
			if (!df.exists()) {
				return hsRet;
			}
			if (!df.isDirectory()) {
				return hsRet;
			}

			// The pattern is lowercased to line up with the lowercased folder names it is matched
			// against.
			useraccount = useraccount.toLowerCase();
			Pattern pUseraccount = null;
			if (!useraccount.equals(""))
				pUseraccount = Pattern.compile(useraccount);
			File[] fDomainList = df.listFiles();
			File[] fUserList = null;
			int i, j;
			int iDomainSize = fDomainList.length;
			int iUserSize = 0;
			for (j = 0; j < iDomainSize; j++) {
				if (!fDomainList[j].isDirectory())
					continue;
				String strDomainName = fDomainList[j].getName();
				strDomainName = strDomainName.toLowerCase();
				if (strDomainName.equals(".") || strDomainName.equals(".."))
					continue;
				fUserList = fDomainList[j].listFiles();
				iUserSize = fUserList.length;
				for (i = 0; i < iUserSize; i++) {
					if (!fUserList[i].isDirectory())
						continue;
					String strUserName = fUserList[i].getName();
					if (strUserName.equals(".") || strUserName.equals(".."))
						continue;
					strUserName = strUserName.toLowerCase();
					String testUserAccount = strUserName + "@" + strDomainName;
					if (pUseraccount != null) {
						Matcher m = pUseraccount.matcher(testUserAccount);
						boolean b = m.matches();
						if (!b) {
							continue;
						}
					} else {
						// 对于全局用户
						if (strDomainName.equals("root"))
							continue;
					}
					// An address found under more than one root overwrites the earlier entry with
					// the same value.
					hsRet.put(testUserAccount, strUserName);
				}
			}
		}
		return hsRet;
	}
	
	/**
	 * 根据用户获取该用户的ldap_dn
	 * @param domain ：该用户所属的domain名称
	 * @param username ：该用户的名称
	 * @return ldap_dn
	 */
	public static String getUserLdapDN(String domain ,String username ){
		// Returns the empty string when no row matches or on error, and null when the row exists
		// but its ldap_dn is NULL.
		String ldap_dn = "";
		String sql = "select ldap_dn from accountutil where domain=? and username=?";
		try {
			Connection conn=UserUtilDB.getUserUtilDBConn();
			PreparedStatement stm=conn.prepareStatement(sql);
			stm.setString(1, domain);
			stm.setString(2, username);
			ResultSet rs = stm.executeQuery();
			if(rs!=null && rs.next()){
				ldap_dn = rs.getString(1);
			}
			rs.close();
			stm.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ldap_dn;
	}
	
	/**
	 * 根据ldap_dn：查询user_account
	 * @param ldap_dn：需要查询的属性值
	 * @return 用户账号（username@domain），找不到时为空串
	 */
	public static String getUserAccountByLdapDN(String ldap_dn) {
		String username = "";
		String domain = "";
		String useraccount = "";
		// Null or empty input returns the empty string without touching the database.
		if (ldap_dn != null && !"".equals(ldap_dn)) {
			String sql = "select username,domain from accountutil where  ldap_dn=?";

			Connection conn = null;
			PreparedStatement stm = null;
			try {
				conn = UserUtilDB.getUserUtilDBConn();
				stm = conn.prepareStatement(sql);
				stm.setString(1, ldap_dn);
				ResultSet rs = stm.executeQuery();
				// Only the first matching row is used when several accounts share the DN. NULL
				// columns become empty, so a row with a NULL username yields @ followed by the
				// domain.
				if (rs != null && rs.next()) {
					username = rs.getString(1) == null ? "" : rs.getString(1);
					domain = rs.getString(2) == null ? "" : rs.getString(2);
					useraccount = username + "@" + domain;
				}
				rs.close();
				stm.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// These closes run on both the normal and the error path; closing an already closed
			// JDBC statement has no effect.
			try {
				if (stm != null)
					stm.close();
			} catch (Exception e) {

			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {

			}
		}
		return useraccount;
	}
	
}
