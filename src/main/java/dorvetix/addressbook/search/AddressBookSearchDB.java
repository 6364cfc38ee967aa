/*
 * Maintains an in-memory H2 database for address autocomplete, reached through a static c3p0 pool.
 * Table abs holds one row per searchable entry, keyed by owner scope (account), entry identity
 * (useraccount) and kind (f_type); table address holds a public directory keyed by a
 * slash-separated fullid. initConnection must run before anything else, because it builds the pool
 * and creates both tables. init then loads enabled system users, update and delete keep rows
 * current, search builds scoped LIKE queries whose results it ranks, and the public-list methods
 * buffer Address objects in a static list before a bulk insert. The database work in each method
 * sits in a try block that prints the exception and carries on.
 */
package dorvetix.addressbook.search;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import dorvetix.addressbook.Address;
import dorvetix.util.UserAccount;
import dorvetix.util.UserCommonContacts;
import dorvetix.util.Util;
import dorvetix.util.db.UserUtilDB;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.webcluster.client.ClusterAddressBookSearchDBNotify;

/**
 * Every member is static, so the pool, the public-list buffer and the public-DB flag are shared by
 * all callers in the JVM.
 */
public class AddressBookSearchDB {

	/**
	 * Stays null until initAddressBookSearchDB reaches its constructor call; getConn returns null
	 * while it is null.
	 */
	private static ComboPooledDataSource m_cpdsConnection = null; // Connection

	/**
	 * Builds the pool, then opens one connection to create abs and address; returns false if any
	 * step throws, including a failed create.
	 */
	private static boolean initAddressBookSearchDB() {
		try {
			System.out.println("init AddressBookSearchDB connection");
			String driver = "org.h2.Driver";
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection
			// closes, so the tables survive when the pool drops idle connections.
			String protocol = "jdbc:h2:mem:abs;DB_CLOSE_DELAY=-1;MULTI_THREADED=1";
			Properties db_prop = new Properties();
			db_prop.put("autoReconnect", "true");

			String url = protocol;
			m_cpdsConnection = new ComboPooledDataSource();
			m_cpdsConnection.setDriverClass(driver); // loads the jdbc driver
			System.out.println("AddressBookSearchDB db_driver:" + driver);

			m_cpdsConnection.setJdbcUrl(url);

			// The pool starts at one connection, grows five at a time up to thirty, caches no
			// statements, and drops connections idle for more than sixty seconds.
			m_cpdsConnection.setMinPoolSize(1);
			m_cpdsConnection.setAcquireIncrement(5);
			m_cpdsConnection.setMaxPoolSize(30);
			m_cpdsConnection.setMaxStatements(0);
			m_cpdsConnection.setMaxStatementsPerConnection(0);
			m_cpdsConnection.setMaxIdleTime(60);

			System.out.println("addressbooksearchdb 1 connection");
			Connection conn = m_cpdsConnection.getConnection();
			// For rows written by init, account holds the lowercased domain, useraccount holds
			// user@domain and f_type is 1; search also treats account 'public' as visible to
			// everyone.
			String strCreate = "create table abs(account varchar(125),useraccount varchar(125),name varchar(255),address varchar(255),sortno int,f_type int,department varchar(200))";
			Statement stm = conn.createStatement();
			stm.executeUpdate(strCreate);

			// Rows from the public list carry account 'public'; ab_search matches fullid exactly
			// or as a path prefix.
			String strAddressboxCreate = "create table address(account varchar(125),addressid varchar(255),name varchar(255),address varchar(255),fullid varchar(255))";
			stm.executeUpdate(strAddressboxCreate);

			conn.commit();

			stm.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Returns null when the pool was never built or getConnection throws. Callers either test for
	 * null or let the resulting NullPointerException fall into their own catch block.
	 */
	public static Connection getConn() throws Exception {
		Connection conn = null;
		if (m_cpdsConnection == null) {
			return null;
		}
		try {
			conn = m_cpdsConnection.getConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;

	}

	/**
	 * The boolean from initAddressBookSearchDB is discarded, so a failed setup shows only as the
	 * printed stack trace and a null or table-less pool.
	 */
	public static void initConnection() {
		try {
			initAddressBookSearchDB();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Copies every enabled row of accountutil into abs as a system entry with f_type 1. For
     * username "sales", domain "corp" and first_name "Sales Desk", the row gets account "corp",
     * useraccount "sales@corp", name "Sales Desk" and address "\"Sales Desk\" <sales@corp>". With
     * an empty first_name, the name becomes "sales" and the address becomes the bare "sales@corp".
     */
    public static void init() {
        Connection connuserdb = null;
        Connection connabs = null;
        int iCount = 0;
        try {
            System.out.println("addrsearchdb1");
            connuserdb = UserUtilDB
                    .getUserUtilDBConn();
            Statement stmuserdb = connuserdb.createStatement();

            connabs = getConn();
            Statement stm = connabs.createStatement();

            String selectSql = "select domain,username,first_name,enable,sortno from accountutil";
            ResultSet rs = stmuserdb.executeQuery(selectSql);

            String insertSql = "";
            System.out.println("input system user into Address SearchDB");
            String strAccount = null;
            String strDomain = null;
            String strUsername = null;
            String strFirst_name = null;
            String strEnable = null;

            int sortno = 0;
            while (rs.next()) {
                strDomain = rs.getString("domain");
                strUsername = rs.getString("username");
                strFirst_name = rs.getString("first_name");
                strEnable = rs.getString("enable");
                sortno = rs.getInt("sortno");

                // A null enable counts as "", so only the exact value "false" excludes a user.
                if (strEnable == null)
                    strEnable = "";
                if (strEnable.equals("false"))
                    continue;

                if (strFirst_name == null)
                    strFirst_name = "";
                strFirst_name = Util.replace(strFirst_name, "'", "''");

                strAccount = strUsername + "@" + strDomain;
                String emailaddress = "";
                if (strFirst_name.equals("")) {
                    strFirst_name = strUsername;
                    emailaddress = strAccount;
                } else
                    emailaddress = "\"" + strFirst_name + "\"" + " <"
                            + strAccount + ">";

                String department = "";

                // The department comes from the user's department names and falls back to the
                // profile department only when that result is "". With no UserAccount, it stays
                // "".
                UserAccount ua = UserAccountAdmin.getUserAccount(strAccount);
                if (ua != null && ua.m_UserDepartments != null) {
                    department = ua.m_UserDepartments.getDepartmentNames();
                }
                if ("".equals(department)) {
                    if (ua != null && ua.m_UserProfile != null) {
                        department = ua.m_UserProfile.department;
                    }
                }

                // Values are spliced into the SQL text after passing through Util.replace with a
                // quote and a doubled quote; the domain is lowercased so deleteaccount and search
                // can match it.
                insertSql = "insert into abs(account,useraccount,name,address,sortno,department,f_type) values('"
                        + strDomain.toLowerCase()
                        + "','"
                        + Util.replace(strAccount, "'", "''")
                        + "','"
                        + Util.replace(strFirst_name, "'", "''")
                        + "','"
                        + Util.replace(emailaddress, "'", "''")
                        + "',"
                        + sortno
                        + ",'"
                        + Util.replace(department, "'", "''")
                        + "',1)";
                // An exception here ends the loop and skips the commit and closes below, leaving
                // the cleanup blocks after the catch to close the connections.
                stm.executeUpdate(insertSql);
                iCount++;
            }
            rs.close();
            connabs.commit();
            stm.close();
            connabs.close();

            // Nulling the reference marks the connection closed, so the cleanup block below does
            // not close it a second time.
            connabs = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // iCount counts only the inserts that succeeded, so after a failure it shows how far the
        // loop got.
        System.out
                .println("init insert into addressbooksearchdb records x 1:" + iCount);
        try {
            if (connabs != null) {
                connabs.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (connuserdb != null)
                connuserdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	// iType == -1 delete all
	public static void delete(String useraccount, int iType) {
		delete(useraccount, iType, true);
	}

	/**
	 * Does nothing when autocomplete is disabled. It removes rows by useraccount, either of every
	 * kind or of one f_type. If getConn yields null, it returns before the cluster notice. If the
	 * SQL throws, the notice is still sent when bNotifyCluster is true.
	 */
	public static void delete(String useraccount, int iType, boolean bNotifyCluster) {
		if (!ServerConf.b_WM_ENABLE_AUTOCOMPLETE) {
			return;
		}

		Connection conn = null;
		try {
			conn = getConn();
			if (conn == null) {
				return;
			}
			Statement stm = conn.createStatement();
			String sqlUpdate = null;
			// ADDRESS_TYPE_ALL removes every kind of row for this useraccount; any other value
			// limits the delete to rows whose f_type equals it.
			if (iType == AddressBookBean.ADDRESS_TYPE_ALL) {
				sqlUpdate = "delete from abs where  useraccount='"
						+ Util.replace(useraccount, "'", "''") + "'";
			} else {
				sqlUpdate = "delete from abs where  useraccount='"
						+ Util.replace(useraccount, "'", "''") + "' and f_type="
						+ iType;
			}
			stm.executeUpdate(sqlUpdate);
			conn.commit();

			stm.close();
			conn.close();
			conn = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached with a non-null conn only when the try threw after getConn, since the success
		// path nulls it.
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e1) {
		}

		if (bNotifyCluster)
			ClusterAddressBookSearchDBNotify.notify_delete_s(useraccount, "delete",
					useraccount, iType);
	}

	/**
	 * Matches the owner column rather than useraccount. Passing a domain therefore removes every
	 * system-user row that init stored under it, but only in the lowercased form init wrote. Sends
	 * no cluster notice.
	 */
	public static void deleteaccount(String account) {
		if (!ServerConf.b_WM_ENABLE_AUTOCOMPLETE) {
			return;
		}

		Connection conn = null;
		try {
			conn = getConn();
			if (conn == null) {
				return;
			}
			Statement stm = conn.createStatement();
			String sqlUpdate = null;
			sqlUpdate = "delete from abs where  account='"
					+ Util.replace(account, "'", "''") + "'";

			stm.executeUpdate(sqlUpdate);
			conn.commit();

			stm.close();
			conn.close();
			conn = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e1) {
		}

	}

	/**
	 * Runs all deletes on one connection with a single commit at the end. A failure stops at that
	 * element and skips the commit, yet the loop below still sends one cluster notice per element,
	 * with no way to turn it off.
	 */
	public static void delete(String[] useraccounts, int iType) {
		if (!ServerConf.b_WM_ENABLE_AUTOCOMPLETE) {
			return;
		}

		Connection conn = null;
		try {
			conn = getConn();
			Statement stm = conn.createStatement();
			String sqlUpdate = null;
			for (int i = 0; i < useraccounts.length; i++) {

				if (iType == AddressBookBean.ADDRESS_TYPE_ALL) {
					sqlUpdate = "delete from abs where  useraccount='"
							+ Util.replace(useraccounts[i], "'", "''") + "'";
				} else {
					sqlUpdate = "delete from abs where  useraccount='"
							+ Util.replace(useraccounts[i], "'", "''")
							+ "' and f_type=" + iType;
				}
				stm.executeUpdate(sqlUpdate);
			}
			conn.commit();

			stm.close();
			conn.close();
			conn = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e1) {
		}

		for (int i = 0; i < useraccounts.length; i++) {
			ClusterAddressBookSearchDBNotify.notify_delete_s(useraccounts[i],
					"delete", useraccounts[i], iType);
		}

	}

	/**
	 * Like the single-account version, but uses one connection and commits once after all deletes;
	 * it sends no cluster notice.
	 */
	public static void deleteaccount(String[] accounts) {
		if (!ServerConf.b_WM_ENABLE_AUTOCOMPLETE) {
			return;
		}

		Connection conn = null;
		try {
			conn = getConn();
			Statement stm = conn.createStatement();
			String sqlUpdate = null;
			for (int i = 0; i < accounts.length; i++) {
				sqlUpdate = "delete from abs where account='"
						+ Util.replace(accounts[i], "'", "''") + "'";
				stm.executeUpdate(sqlUpdate);
			}
			conn.commit();

			stm.close();
			conn.close();
			conn = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e1) {
		}
	}

	public static void update(String useraccount, String account, String name,
			String address, boolean bSysAccount) {
		update(useraccount, account, name, address, bSysAccount, true);
	}

	/**
	 * Upserts one abs row after rejecting null fields and names or addresses over 255 characters,
	 * which is the width of those columns. Such values are dropped, not truncated. For system
	 * accounts, sortno and department are read from the user's account data, and f_type is
	 * ADDRESS_TYPE_SYS; otherwise sortno is 0, department is "" and f_type is
	 * ADDRESS_TYPE_ADDRESSBOOK.
	 */
	public static void update(String useraccount, String account, String name,
			String address, boolean bSysAccount, boolean bNotifyCluster) {
		if (!ServerConf.b_WM_ENABLE_AUTOCOMPLETE) {
			return;
		}

		if (useraccount == null || account == null || name == null
				|| address == null) {
			return;
		}

		if (name.length() > 255) {
			return;
		}
		if (address.length() > 255) {
			return;
		}

		int sortno = 0;
		String department = "";
		UserAccount ua = null;
		if (bSysAccount) {
			ua = UserAccountAdmin.getUserAccount(useraccount);
			if (ua != null) {
				sortno = ua.m_UserProfile.iSortno;
			}

			if (ua != null && ua.m_UserDepartments != null) {
				department = ua.m_UserDepartments.getDepartmentNames();
			}
			if ("".equals(department)) {
				if (ua != null && ua.m_UserProfile != null) {
					department = ua.m_UserProfile.department;
				}
			}

		}

		Connection conn = null;
		try {
			conn = getConn();
			if (conn == null) {
				return;
			}
			Statement stm = conn.createStatement();
			int iType = AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK;
			if (bSysAccount)
				iType = AddressBookBean.ADDRESS_TYPE_SYS;
			String selectSql = "select account from abs where useraccount='"
					+ Util.replace(useraccount, "'", "''") + "' and account='"
					+ Util.replace(account, "'", "''") + "' and f_type="
					+ iType;
			// The existence check on useraccount, account and f_type decides between update and
			// insert. Through this method, each such triple keeps a single row.
			ResultSet rs = stm.executeQuery(selectSql);
			boolean bUpdate = false;
			if (rs.next()) {
				bUpdate = true;
			}
			rs.close();
			stm.close();

			PreparedStatement ps = null;
			String sqlUpdate = null;
			if (bUpdate) {
				// The row key is spliced into the SQL text, while the new field values are bound
				// as parameters.
				sqlUpdate = "update abs set name=?,address=?,sortno=?,department=? where useraccount='"
						+ Util.replace(useraccount, "'", "''") + "' and account='"
						+ Util.replace(account, "'", "''") + "' and f_type=" + iType;
				ps = conn.prepareStatement(sqlUpdate);
				ps.setString(1, name);
				ps.setString(2, address);
				ps.setInt(3, sortno);
				ps.setString(4, department);

			} else {
				sqlUpdate = "insert into abs(account,useraccount,name,address,sortno,department,f_type) values(?,?,?,?,?,?,?)";
				ps = conn.prepareStatement(sqlUpdate);
				ps.setString(1, account);
				ps.setString(2, useraccount);
				ps.setString(3, name);
				ps.setString(4, address);
				ps.setInt(5, sortno);
				ps.setString(6, department);
				ps.setInt(7, iType);

			}

			ps.execute();
			conn.commit();
			conn.close();
			conn = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e1) {
		}

	}

	/**
	 * Upserts from a bean, requiring a non-empty userAccount, account and address. A null name is
	 * set to "" on the caller's bean. The department column takes ab.orgname, and f_type takes
	 * ab.type.
	 */
	public static void update(AddressBookBean ab) {
		if (!ServerConf.b_WM_ENABLE_AUTOCOMPLETE) {
			return;
		}

		if (ab.userAccount == null || "".equals(ab.userAccount) || ab.account == null
				|| "".equals(ab.account) || ab.address == null
				|| "".equals(ab.address)) {
			return;
		}

		if (ab.name == null) {
			ab.name = "";
		}
		if (ab.name.length() > 255) {
			return;
		}
		if (ab.address.length() > 255) {
			return;
		}

		Connection conn = null;
		try {
			conn = getConn();

			if (conn == null) {
				return;
			}
			Statement stm = conn.createStatement();
			String selectSql = "select account from abs where useraccount='"
					+ Util.replace(ab.userAccount, "'", "''") + "' and account='"
					+ Util.replace(ab.account, "'", "''")
					+ "' and f_type=" + ab.type;
			ResultSet rs = stm.executeQuery(selectSql);
			boolean bUpdate = false;
			if (rs.next()) {
				bUpdate = true;
			}
			rs.close();
			stm.close();

			PreparedStatement ps = null;
			String sqlUpdate = null;
			// The update branch matches only useraccount and account, so it rewrites rows of every
			// f_type for that pair and never changes f_type. The existence check did include
			// f_type.
			if (bUpdate) {
				sqlUpdate = "update abs set name=?,address=?,sortno=?,department=? where useraccount='"
						+ Util.replace(ab.userAccount, "'", "''") + "' and account='"
						+ Util.replace(ab.account, "'", "''") + "'";
				ps = conn.prepareStatement(sqlUpdate);
				ps.setString(1, ab.name);
				ps.setString(2, ab.address);
				ps.setInt(3, ab.sortno);
				ps.setString(4, ab.orgname);

			} else {
				sqlUpdate = "insert into abs(account,useraccount,name,address,sortno,department,f_type) values(?,?,?,?,?,?,?)";
				ps = conn.prepareStatement(sqlUpdate);
				ps.setString(1, ab.account);
				ps.setString(2, ab.userAccount);
				ps.setString(3, ab.name);
				ps.setString(4, ab.address);
				ps.setInt(5, ab.sortno);
				ps.setString(6, ab.orgname);
				ps.setInt(7, ab.type);

			}

			ps.execute();
			conn.commit();

			stm.close();
			conn.close();
			conn = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e1) {
		}

	}

	/**
	 * Returns a Hashtable whose "items" entry is a list of maps, each holding "address" and
	 * optionally "department" and "mobile". Database hits come first, then matching common
	 * contacts, then entries whose key position is smallest move to the front. If anything throws
	 * before the list is stored, the table comes back empty.
	 */
	public static Hashtable search(MailSession ms, String key,
			boolean bIncludeSysAccount, boolean bAddUserCommonContacts) {

		UserInfo userinfo = ms.userinfo;
		String domain = userinfo.domain;
		String account = userinfo.getUseraccount_str();

		Hashtable rht = new Hashtable();
		StringBuffer sb = new StringBuffer();
		Connection conn = null;
		try {
			conn = getConn();
			String strSelect = null;
			if (account == null)
				account = "";
			// A null user account becomes "", which restricts the query to public rows in the
			// branch below.
			account = account.toLowerCase();
			// The key becomes a contains-pattern; any % or _ inside it acts as a wildcard.
			String likeKey = "%" + key + "%";
			ArrayList params = new ArrayList();
			String strAccountWhere = "";
			if (!bIncludeSysAccount) {
				strAccountWhere = " f_type=0 and ";
			}

			String domainWhere = "";
			ArrayList domainParams = new ArrayList();
			// With the domain-only option, rows must belong to the user's domain or to 'public',
			// and with system accounts only f_type 1 rows qualify. Otherwise, system rows of any
			// domain also qualify, as do public rows and rows owned by the user's account or
			// domain.
			if (ServerConf.b_WM_AUTOCOMPLETE_ONLY_DISPLAY_DOMAIN) {
				if (bIncludeSysAccount) {
					domainWhere = "f_type = 1 and (account = ?"
							+ " or account='public') ";
				} else {
					domainWhere = " (account = ?"
							+ " or account='public') ";

				}
				domainParams.add(domain);
			} else {
				if (bIncludeSysAccount) {
					domainWhere = "(f_type = 1 or account='public' or account=?"
							+ " or account=?)";
				} else {
					domainWhere = "(account='public' or account=?"
							+ " or account=?)";
				}
				domainParams.add(account);
				domainParams.add(domain);

			}

			// With departments shown, a second column is selected, and columnNum tells the row
			// loop to read it.
			String columnName = "address";
			int columnNum = 1;
			if (ServerConf.b_WM_AUTOCOMPLETE_SHOW_DEPAREMENT) {
				columnName = "address,department";
				columnNum = 2;
			}
			
			// A non-positive configured count falls back to five results per query.
			int iShowNum = ServerConf.i_WM_AUTOCOMPLETE_NUM;
			if (iShowNum <= 0) {
				iShowNum = 5;
			}

			if (account.equals("")) {
				if (bIncludeSysAccount) {
					strSelect = "select "
							+ columnName
							+ " from abs where f_type = 1 and account='public' and (name like ?"
							+ " or address like ?"
							+ ") order by sortno desc,useraccount LIMIT "
							+ iShowNum;
				} else {
					strSelect = "select "
							+ columnName
							+ " from abs where "
							+ strAccountWhere
							+ "account='public' and (name like ?"
							+ " or address like ?"
							+ ") order by sortno desc,useraccount LIMIT "
							+ iShowNum;

				}
			} else {
				if (domain == null) {
					params.add(account);
					if (bIncludeSysAccount) {
						strSelect = "select "
								+ columnName
								+ " from abs where "
								+ "(f_type = 1 or account='public' or account=?"
								+ ") and (name like ?"
								+ " or address like ?"
								+ ")  order by sortno desc,useraccount LIMIT "
								+ iShowNum;
					} else {
						strSelect = "select "
								+ columnName
								+ " from abs where "
								+ strAccountWhere
								+ "(account='public' or account=?"
								+ ") and (name like ?"
								+ " or address like ?"
								+ ")  order by sortno desc,useraccount LIMIT "
								+ iShowNum;
					}
				} else {
					// Scope parameters come first, in placeholder order. Without the domain-only
					// option and with system accounts, params become [account, domain, %key%,
					// %key%].
					params.addAll(domainParams);
					if (bIncludeSysAccount) {
						strSelect = "select "
								+ columnName
								+ " from abs where "
								+ domainWhere
								+ " and (name like ?"
								+ " or address like ?"
								+ ")  order by sortno desc,useraccount LIMIT "
								+ iShowNum;
					} else {
						strSelect = "select "
								+ columnName
								+ " from abs where "
								+ strAccountWhere
								+ domainWhere
								+ " and (name like ?"
								+ " or address like ?"
								+ ")  order by sortno desc,useraccount LIMIT "
								+ iShowNum;
					}
				}
			}
			// The two LIKE values are appended last because every branch places the name and
			// address placeholders after the scope placeholders.
			params.add(likeKey);
			params.add(likeKey);
			PreparedStatement stm = conn.prepareStatement(strSelect);
			for (int p = 0; p < params.size(); p++) {
				stm.setString(p + 1, (String) params.get(p));
			}
			ResultSet rs = stm.executeQuery();

			String strAddress = null;
			Hashtable ht = new Hashtable();

			ArrayList list = new ArrayList();
			Map map = null;
			Hashtable hsSameCheck = new Hashtable();
			
			// Holds the smallest position of the key within the part of an address after "<",
			// taken over every row seen, including duplicates later dropped; -1 means no row
			// matched.
			int iMinIndex = -1;
			
			while (rs.next()) {
				strAddress = rs.getString(1);
				
				try {
					// When Util.countStringInString reports a ';', only the text between the first
					// '<' and the last '>' is kept. A ';' without angle brackets makes substring
					// throw, and the inner catch drops that row.
					if (Util.countStringInString(strAddress, ";") > 0) {
						strAddress = strAddress.substring(strAddress.indexOf("<") + 1,
								strAddress.lastIndexOf(">"));
					}

					map = new Hashtable();
					map.put("address", strAddress);
					
					String department = "";
					
					String searchStr = strAddress;
					int iLeft = strAddress.indexOf("<");
					if (iLeft != -1) {
						searchStr = strAddress.substring(iLeft + 1);
					}
					
					// The key is compared as given against a lowercased string, so only a
					// lowercase key yields a position. For "\"Sales Desk\" <sales@corp>" and key
					// "corp", searchStr is "sales@corp>" and the index is 6.
					int iTempMinIndex = searchStr.toLowerCase().indexOf(key);
					if (iTempMinIndex != -1) {
						if (iMinIndex < 0) {
							iMinIndex = iTempMinIndex;
						} else {
							iMinIndex = Math.min(iTempMinIndex, iMinIndex);
						}
					}
					
					if (columnNum == 2) {
						department = rs.getString(2) == null ? "" : rs.getString(2);
					} 

					if (ServerConf.b_WM_AUTOCOMPLETE_SHOW_DEPAREMENT
							&& department != null) {
						map.put("department", department);
					}
					
					try {
					    // The mobile number comes from the account between the angle brackets. A
					    // lookup failure is printed and the row is still kept.
					    if (strAddress != null
		                        && strAddress.indexOf("<") > -1
		                        && strAddress.lastIndexOf(">") > -1) {
		                    String sAccount = strAddress.substring(strAddress.indexOf("<") + 1,
		                            strAddress.lastIndexOf(">"));
		                    UserAccount userAccount =  UserAccountAdmin.getUserAccount(sAccount);
		                    if (userAccount != null) {
		                        map.put("mobile", userAccount.m_UserProfile.mobile);
		                    }
		                }
	                } catch (Exception e) {
		                e.printStackTrace();
	                }
					
					// Rows are deduplicated on address plus department. Hashtable.contains tests
					// values, which here equal the keys.
					String sameKey = null;
					if (ServerConf.b_WM_AUTOCOMPLETE_SHOW_DEPAREMENT) {
						sameKey = strAddress + "@@" + department;
					} else {
						sameKey = strAddress + "@@";
					}
					if (!hsSameCheck.contains(sameKey)) {
						hsSameCheck.put(sameKey, sameKey);
						list.add(map);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Closing the statement also closes its result set under JDBC.
			stm.close();

			conn.close();
			conn = null;

			// Common contacts are appended after the database rows and are not bounded by the
			// query LIMIT, so the list can exceed iShowNum. The sorted entries are walked from
			// last to first, and matching is case-sensitive on email or name. Their department
			// label is the localized "common.commoncontact" text.
			if (bAddUserCommonContacts) {
				UserCommonContacts ucc = UserCommonContacts
						.getUserCommonContacts(userinfo);

				try {
					Hashtable t = ucc.hs_contacts;
					Map.Entry[] set = Util.getSortedHashtableByValue(t);

					String department = ms.resource
							.getString("common.commoncontact");
					UserCommonContacts uccs;
					for (int i = set.length - 1; i >= 0; i--) {
						uccs = null;
						// A missing contact gives a null here. The resulting exception is caught
						// by the outer catch, which ends this loop but keeps the entries already
						// added.
						uccs = (UserCommonContacts) ucc.h_contacts.get(set[i]
								.getKey().toString());
						if (uccs.email.indexOf(key) > -1
								|| uccs.name.indexOf(key) > -1) {
							String strFirst_name = uccs.email;
							if (!"".equals(uccs.name)) {
								strFirst_name = "\"" + uccs.name + "\"" + " <"
										+ uccs.email + ">";
							}
							map = new Hashtable();
							map.put("address", strFirst_name);
							
							String searchStr = strFirst_name;
							int iLeft = strFirst_name.indexOf("<");
							if (iLeft != -1) {
								searchStr = strFirst_name.substring(iLeft + 1);
							}
							
							int iTempMinIndex = searchStr.toLowerCase().indexOf(key);
							if (iTempMinIndex != -1) {
								if (iMinIndex < 0) {
									iMinIndex = iTempMinIndex;
								} else {
									iMinIndex = Math.min(iTempMinIndex, iMinIndex);
								}
							}
							
							if (ServerConf.b_WM_AUTOCOMPLETE_SHOW_DEPAREMENT) {
								map.put("department", department);
							}
							try {
			                    UserAccount userAccount =  UserAccountAdmin.getUserAccount(uccs.email);
			                    if (userAccount != null) {
			                        map.put("mobile", userAccount.m_UserProfile.mobile);
			                    }
			                } catch (Exception e) {
			                }
							
							String sameKey = null;
							if (ServerConf.b_WM_AUTOCOMPLETE_SHOW_DEPAREMENT) {
								sameKey = strFirst_name + "@@" + department;
							} else {
								sameKey = strFirst_name + "@@";
							}
							if (!hsSameCheck.contains(sameKey)) {
								hsSameCheck.put(sameKey, sameKey);
								list.add(map);
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// entries whose match starts at the smallest index are moved to the front
			if (iMinIndex >= 0) {
				// Matching entries are inserted at iAddStart, so they keep their relative order
				// ahead of the rest. With positions [A:3, B:0, C:0] and iMinIndex 0, the list
				// becomes [B, C, A]. A null map would be dropped.
				ArrayList listTemp = new ArrayList();
				int iSize = list.size();
				
				int iAddStart = 0;
				for (int i = 0; i < iSize; i++) {
					map = (Hashtable) list.get(i);
					if (map != null) {
						String address = (String) map.get("address");
						
						String searchStr = address;
						int iLeft = address.indexOf("<");
						if (iLeft != -1) {
							searchStr = address.substring(iLeft + 1);
						}
						
						if (searchStr.toLowerCase().indexOf(key) == iMinIndex) {
							listTemp.add(iAddStart, map);
							iAddStart ++;
						} else {
							listTemp.add(map);
						}
					}
				}
				list = listTemp;
			}
			
			// Reached only when nothing above threw; any exception leaves rht without an "items"
			// entry.
			rht.put("items", list);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e1) {
		}
		return rht;
	}

    /**
     * Returns the display addresses of system rows (f_type 1) whose name or address contains the
     * key, ordered by descending sortno, then useraccount. A non-positive iLimit returns every
     * match.
     */
    public static ArrayList searchSysUserAccount(String key, int iLimit) {
        ArrayList retAl = new ArrayList();
        StringBuffer sb = new StringBuffer();
        Connection conn = null;
        try {
            conn = getConn();
            Statement stm = conn.createStatement();
            String strSelect = null;
            String sqlKey = key == null ? null : Util.replace(key, "'", "''");

            String strAccountWhere = "";
            strAccountWhere = " f_type=1 and ";

            strSelect = "select address from abs where " + strAccountWhere
                    + " (name like '%"
                    + sqlKey + "%' or address like '%"
                    + sqlKey + "%') order by sortno desc,useraccount ";
            if (iLimit > 0) {
                strSelect = strSelect + " LIMIT " + iLimit;
            }
            ResultSet rs = stm.executeQuery(strSelect);

            String strAddress = null;
            ArrayList list = new ArrayList();

            while (rs.next()) {
                strAddress = rs.getString(1);
                retAl.add(strAddress);
            }
            stm.close();

            conn.close();
            conn = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e1) {
        }
        return retAl;
    }
    
    
    /**
     * Same query as searchSysUserAccount but returns the useraccount column.
     */
    public static ArrayList searchSysUserAccount_useraccount(String key, int iLimit, boolean bOnlyShowHasDepartment) {
        ArrayList retAl = new ArrayList();
        StringBuffer sb = new StringBuffer();
        Connection conn = null;
        try {
            conn = getConn();
            Statement stm = conn.createStatement();
            String strSelect = null;
            String sqlKey = key == null ? null : Util.replace(key, "'", "''");

            String strAccountWhere = "";
            strAccountWhere = " f_type=1 and ";
            
            // Rows with an empty department are excluded; under SQL null logic, a null department
            // also fails this test.
            if (bOnlyShowHasDepartment) {
                strAccountWhere += " (not (department = '')) and ";
            }

            strSelect = "select useraccount from abs where " + strAccountWhere
                    + " (name like '%"
                    + sqlKey + "%' or address like '%"
                    + sqlKey + "%') order by sortno desc,useraccount ";
            if (iLimit > 0) {
                strSelect = strSelect + " LIMIT " + iLimit;
            }
            ResultSet rs = stm.executeQuery(strSelect);

            String useraccount = null;
            
            ArrayList list = new ArrayList();

            while (rs.next()) {
                useraccount = rs.getString(1);
                retAl.add(useraccount);
            }
            stm.close();

            conn.close();
            conn = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e1) {
        }
        return retAl;
    }

	/**
	 * Deletes every address row with the same addressid, whatever its account, and then inserts
	 * the new row. The address column takes addr.Address, where the public list uses EmailAddress.
	 */
	public static void ab_add(String account, Address addr) {
		Connection conn = null;
		try {
			String sqlInsert = "insert into address(account,addressid,name,address,fullid) values(?,?,?,?,?)";
			conn = getConn();
			PreparedStatement stm = conn.prepareStatement("delete address where addressid=?");
			stm.setString(1, addr.m_id);
			stm.executeUpdate();
			stm.close();

			PreparedStatement ps = null;

			ps = conn.prepareStatement(sqlInsert);
			ps.setString(1, account);
			ps.setString(2, addr.m_id);
			ps.setString(3, addr.Name);
			ps.setString(4, addr.Address == null ? "" : addr.Address);
			ps.setString(5, addr.getFullId());

			ps.execute();
			conn.commit();

			conn.close();
			conn = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Buffer filled by ab_initPublicList and drained and replaced by ab_submitPublicList. Calls
	 * run in the order ab_startinsertPublicList, then ab_initPublicList for each entry, then
	 * ab_submitPublicList.
	 */
	private static ArrayList m_alPublicList = new ArrayList();

	public static void ab_initPublicList(Address addr) {
		m_alPublicList.add(addr);
	}

	/**
	 * Empties the whole address table, including rows written by ab_add for any account, before
	 * the public list is reinserted.
	 */
	public static void ab_startinsertPublicList() {
		Connection conn = null;
		int iCount = 0;
		try {
			conn = getConn();
			Statement stm = conn.createStatement();
			String deleteSql = "delete from address";
			stm.executeUpdate(deleteSql);

			stm.close();

			conn.close();
			conn = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Set to true at the end of ab_submitPublicList, even if some inserts failed; nothing here
	 * resets it.
	 */
	public static boolean m_bUsePublicAddressDB = false;

	/**
	 * Reuses one prepared insert, rebinding it per entry, and commits once at the end. A failed
	 * insert stops the loop and skips the commit. The buffer is replaced afterwards either way, so
	 * entries not inserted are discarded.
	 */
	public static void ab_submitPublicList() {
		Connection conn = null;
		int iCount = 0;
		try {
			String sqlInsert = "insert into address(account,addressid,name,address,fullid) values(?,?,?,?,?)";
			conn = getConn();

			PreparedStatement ps = null;

			ps = conn.prepareStatement(sqlInsert);

			int iSize = m_alPublicList.size();
			Address addr = null;
			for (int i = 0; i < iSize; i++) {
				addr = (Address) m_alPublicList.get(i);
				ps.setString(1, "public");
				ps.setString(2, addr.m_id);
				ps.setString(3, addr.Name);
				ps.setString(4,
						addr.EmailAddress == null ? "" : addr.EmailAddress);
				ps.setString(5, addr.getFullId());

				ps.execute();
				iCount++;
			}
			conn.commit();

			conn.close();
			conn = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}

		} catch (Exception e) {
		}

		m_alPublicList = new ArrayList();

		m_bUsePublicAddressDB = true;
		System.out.println("init insert into addressbooksearchdb records m2:"
				+ iCount);
	}

	/**
	 * Returns the fullid values of directory rows whose name or address contains the given text.
	 * When fullid is set, results are limited to that node and its descendants. With fullid "a/b",
	 * both "a/b" and "a/b/c" match, but "a/bc" does not.
	 */
	public static ArrayList ab_search(String name, String address,
			String fullid, int iLimit) {
		Connection conn = null;

		ArrayList list = new ArrayList();
		try {
			String sqlSelect = null;
			if (fullid != null && !fullid.equals("")) {
				// For the root "/", the prefix pattern is "/%" rather than "//%", so every rooted
				// path matches.
				if (fullid.equals("/")) {
					sqlSelect = "select fullid from address where (name like '%"
							+ Util.replace(name, "'", "''")
							+ "%' or address like '%"
							+ Util.replace(address, "'", "''")
							+ "%') and (fullid = '"
							+ fullid
							+ "' or fullid like '" + fullid + "%')";

				} else {
					sqlSelect = "select fullid from address where (name like '%"
							+ Util.replace(name, "'", "''")
							+ "%' or address like '%"
							+ Util.replace(address, "'", "''")
							+ "%') and (fullid = '"
							+ Util.replace(fullid, "'", "''")
							+ "' or fullid like '" + Util.replace(fullid, "'", "''") + "/%')";
				}

			} else {
				sqlSelect = "select fullid from address where name like '%"
						+ Util.replace(name, "'", "''")
						+ "%' or address like '%"
						+ Util.replace(address, "'", "''") + "%' ";
			}
			// A non-positive iLimit leaves the query unbounded.
			if (iLimit > 0) {
				sqlSelect = sqlSelect + " LIMIT " + iLimit;
			}
			conn = getConn();
			Statement stm = conn.createStatement();

			ResultSet rs = stm.executeQuery(sqlSelect);
			while (rs.next()) {
				String tempfullid = rs.getString(1);
				list.add(tempfullid);
			}
			stm.close();

			conn.close();
			conn = null;

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}

		} catch (Exception e) {
		}

		return list;
	}
}
