/*
 * Builds a list of mail accounts, optionally filtered and paged, and then sorted, from one of
 * three sources chosen at run time. The SQL account and profile tables are used when
 * ServerConf.i_AUTHTYPE is 0 and forceUseDir is false. Otherwise the accountutil table is used
 * when MailMain.s_config.b_UserUtile is set, and failing both, the maildir directory trees are
 * walked. Every init overload funnels into the fourteen-argument init, which fills alUserAccount,
 * sets the count fields and finally applies an in-memory sort and reports the elapsed time to
 * KPIMonitor. The summary methods then read alUserAccount, so they are only meaningful after an
 * init call.
 */
package dorvetix.util;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import dorvetix.dbpool.DBUtil;
import dorvetix.maildir.MaildirEntry;
import dorvetix.monitor.KPIMonitor;
import dorvetix.organization.OrgUserList;
import dorvetix.util.comparator.UADomainComparator;
import dorvetix.util.comparator.UAModTimeComparator;
import dorvetix.util.comparator.UANameComparator;
import dorvetix.util.comparator.UATotalSizeComparator;
import dorvetix.util.db.UserUtilDB;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * <p>
 * Description: 用于列出所有用户信息
 * </p>
 */
public class UserAccountList {
	private String m_File = "";

	/**
	 * Holds UserAccount objects for the current page. init only appends and never clears it, so a
	 * second init on the same instance adds to the earlier results.
	 */
	public ArrayList alUserAccount = new ArrayList();

	/**
	 * Number of accounts matching the filters, before paging. In the database branches it starts
	 * from a count query and is decremented for rows dropped in memory; in the maildir branch it
	 * is counted up from zero.
	 */
	public int m_iTotalUser = 0;

	/**
	 * Kept equal to m_iTotalUser in both database branches; the maildir branch does not touch it.
	 */
	public int m_iCurTotalUser = 0;

	public int m_iStartIndex = 0;

	/*
	 * 初始化类型 用户类型，为用户和域管理员
	 */
	public static final int INITTYPE_USER_DOMAINADMIN = 0;

	/**
	 * 初始化类型 为邮件列表类型
	 */
	public static final int INITTYPE_GROUP = 1;

	/**
	 * 初始化类型 全部
	 */
	public static final int INITTYPE_ALLUSER = 2;

	/**
	 * 排序类型 按用户名排序
	 */
	public static final int SORTTYPE_USERNAME = 0;

	/**
	 * 排序类型 按域名排序
	 */
	public static final int SORTTYPE_DOMAINAME = 2;

	/**
	 * 排序类型
	 */
	public static final int SORTTYPE_SIZE = 3;
	
	
	/**
	 * 排序类型
	 */
	public static final int SORTTYPE_MODTIME = 4;

	/**
	 * 转义 SQL 字符串常量中的值
	 */
	private static String sqlValue(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes so the two replacements do not interfere, e.g.
		// O'Brien becomes O''Brien. Callers only pass non-null values, because key and domain are
		// defaulted to "" and search values are checked first.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * 只保留字段名中允许的字符
	 */
	private static String sqlColumn(String name) {
		if (name == null) {
			return null;
		}
		// Anything outside letters, digits and underscore is dropped, e.g. "first-name" becomes
		// "firstname", so the result can be pasted after "t2." or used as a bare column.
		return name.replaceAll("[^A-Za-z0-9_]", "");
	}

	/**
	 * The maildir argument is accepted but not used; each maildir overload forwards to the
	 * matching overload without it.
	 */
	public void init(String maildir, String domain, int initType, String key, int iStartIndex, int iListNum,
			int iSort) throws Exception {
		init(domain, initType, key, iStartIndex, iListNum, iSort);

	}

	public void init(String domain, int initType, String key, int iStartIndex, int iListNum, int iSort)
			throws Exception {
		// Defaults are forceUseDir false, no state, no search, no limit table, partial matching,
		// no viewer and no user-type filter.
		init(domain, false, initType, key, iStartIndex, iListNum, iSort, null, null, null, null, false, null, null);
	}

	public void init(String maildir, String domain, int initType, String key, int iStartIndex, int iListNum,
			int iSort, String state) throws Exception {
		init(domain, initType, key, iStartIndex, iListNum, iSort, state);

	}

	public void init(String domain, int initType, String key, int iStartIndex, int iListNum, int iSort, String state)
			throws Exception {
		init(domain, false, initType, key, iStartIndex, iListNum, iSort, state, null, null, null, false, null, null);
	}

	public void init(String maildir, String domain, int initType, String key, int iStartIndex, int iListNum,
			int iSort, String state, String searchField, String searchValue) throws Exception {
		init(domain, initType, key, iStartIndex, iListNum, iSort, state, searchField, searchValue);

	}

	public void init(String domain, int initType, String key, int iStartIndex, int iListNum, int iSort, String state,
			String searchField, String searchValue) throws Exception {
		init(domain, false, initType, key, iStartIndex, iListNum, iSort, state, searchField, searchValue, null, false,
				null, null);
	}

	public void init(String maildir, String domain, int initType, String key, int iStartIndex, int iListNum,
			int iSort, String state, String searchField, String searchValue, Hashtable hsLimit) throws Exception {
		init(domain, initType, key, iStartIndex, iListNum, iSort, state, searchField, searchValue, hsLimit);

	}

	public void init(String domain, int initType, String key, int iStartIndex, int iListNum, int iSort, String state,
			String searchField, String searchValue, Hashtable hsLimit) throws Exception {
		init(domain, false, initType, key, iStartIndex, iListNum, iSort, state, searchField, searchValue, hsLimit,
				false, null, null);
	}

	public void init(String domain, int initType, String key, int iStartIndex, int iListNum, int iSort, String state,
			String searchField, String searchValue, Hashtable hsLimit, UserInfo userinfo, String userType)
			throws Exception {
		init(domain, false, initType, key, iStartIndex, iListNum, iSort, state, searchField, searchValue, hsLimit,
				false, userinfo, userType);
	}

	public void init(String domain, int initType, String key, int iStartIndex, int iListNum, int iSort, String state,
			String searchField, String searchValue, Hashtable hsLimit, boolean bWhole) throws Exception {
		init(domain, false, initType, key, iStartIndex, iListNum, iSort, state, searchField, searchValue, hsLimit,
				bWhole, null, null);
	}

	/**
	 * forceUseDir true bypasses the SQL account tables even when ServerConf.i_AUTHTYPE is 0.
	 */
	public void init(String maildir, String domain, boolean forceUseDir, int initType, String key, int iStartIndex,
			int iListNum, int iSort, String state, String searchField, String searchValue) throws Exception {
		init(domain, forceUseDir, initType, key, iStartIndex, iListNum, iSort, state, searchField, searchValue);
	}

	public void init(String domain, boolean forceUseDir, int initType, String key, int iStartIndex, int iListNum,
			int iSort, String state, String searchField, String searchValue) throws Exception {
		init(domain, forceUseDir, initType, key, iStartIndex, iListNum, iSort, state, searchField, searchValue, null,
				false, null, null);
	}

	public void init(String maildir, String domain, boolean forceUseDir, int initType, String key, int iStartIndex,
			int iListNum, int iSort, String state, String searchField, String searchValue, Hashtable hsLimit)
			throws Exception {
		init(domain, forceUseDir, initType, key, iStartIndex, iListNum, iSort, state, searchField, searchValue, hsLimit,
				false, null, null);
	}

	public void init(String domain, boolean forceUseDir, int initType, String key, int iStartIndex, int iListNum,
			int iSort, String state, String searchField, String searchValue, Hashtable hsLimit, boolean bWholeMatch,
			UserInfo userinfo, String usertype) throws Exception {
		String orderBy = "";
		// Only iSort 0 becomes an SQL ordering; values 1 to 4 are handled by the in-memory sort at
		// the end of the method.
		if (iSort == 0) {
			orderBy = " order by username asc";
		}
		UserAccount ua = null;
		if (key == null) {
			key = "";
		}
		if (domain == null) {
			domain = "";
		}
		long lCurStart = System.currentTimeMillis();
		if (key.indexOf("@") != -1 && domain.equals("")) {
			String s1 = "";
			String s2 = "";
			try {
				s1 = key.substring(0, key.indexOf("@"));
			} catch (Exception e) {
			}
			;
			try {
				s2 = key.substring(key.indexOf("@") + 1);
			} catch (Exception e) {
			}
			;
			key = s1;
			domain = s2;
		}
		if (domain == null) {
			domain = "";
		}
		m_iStartIndex = iStartIndex;

		// Source selection: the SQL tables unless forced to the directory or user-util paths.
		if (ServerConf.i_AUTHTYPE == 0 && !forceUseDir) {
			Connection conn = DBUtil.getConnection();
			Statement stm = null;
			try {
			stm = conn.createStatement();
			ResultSet rs = null;
			String sql = "select t1.domain as domain,t1.username as username,t1.tpassword as tpassword, t1.usertype as usertype,t1.tenable as tenable,t1.enable_smtp as enable_smtp,t1.enable_pop3 as enable_pop3,t1.enable_imap4 as enable_imap4,t1.enable_webaccess as enable_webaccess,t1.max_mailbox_size as max_mailbox_size,t1.max_mailbox_msgs as max_mailbox_msgs,t1.modifytime as modifytime,t1.expiredtime as expiredtime,t1.sortno as sortno from account t1,profile t2 ";
			// Only the key is lowercased; the domain and search values keep their case.
			key = key.toLowerCase();
			String where = " t1.domain = t2.domain and t1.username = t2.username ";
			// Users and groups are both restricted to this cluster node; INITTYPE_ALLUSER adds
			// neither the type nor the cluster condition.
			if (initType == INITTYPE_USER_DOMAINADMIN) {
				where += " and (not(t1.usertype = 'G')) and t1.clusternodeid="
						+ ServerConf.i_CLUSTERNODEID + " ";
			} else if (initType == INITTYPE_GROUP) {
				where += " and (t1.usertype = 'G') and t1.clusternodeid="
						+ ServerConf.i_CLUSTERNODEID + " ";
			}
			if (state == null) {
				state = "";
			}
			if (!state.equals("")) {
				if (state.equals("enable")) {
					if (!where.equals("")) {
						where += " and t1.tenable = 'true' ";
					} else {
						where += " t1.tenable = 'true' ";
					}

				} else if (state.equals("disable")) {
					if (!where.equals("")) {
						where += " and t1.tenable = 'false' ";
					} else {
						where += " t1.tenable = 'false' ";
					}

				} else if (state.equals("expired")) {
					// The account is expired only when expiredtime is positive and earlier than
					// the current time in milliseconds. In the "notexpired" branch an expiredtime
					// of 0 counts as never expiring.
					long lCur = System.currentTimeMillis();
					if (!where.equals("")) {
						where = where + " and (t1.expiredtime>0 and t1.expiredtime < " + lCur + " ) ";
					} else {
						where = where + " (t1.expiredtime>0 and t1.expiredtime < " + lCur + " ) ";
					}
				} else if (state.equals("notexpired")) {
					long lCur = System.currentTimeMillis();
					if (!where.equals("")) {
						where = where + " and ((t1.expiredtime>0 and t1.expiredtime > " + lCur + " ) or t1.expiredtime=0) ";
					} else {
						where = where + " ((t1.expiredtime>0 and t1.expiredtime > " + lCur + " ) or t1.expiredtime=0) ";
					}
				}
			}
			if (!key.equals("")) {
				if (!where.equals("")) {
					where = where + " and t1.username like '%" + sqlValue(key) + "%'";
				} else {
					where = where + " t1.username like '%" + sqlValue(key) + "%'";
				}
			}
			if (!domain.equals("")) {
				if (!where.equals("")) {
					where = where + " and t1.domain = '" + sqlValue(domain) + "'";
				} else {
					where = where + "t1.domain = '" + sqlValue(domain) + "'";
				}
			}
			// Search values are matched against the profile table t2. bWholeMatch selects
			// equality, otherwise a substring LIKE is used.
			if (searchField != null && !searchField.equals("") && searchValue != null && !searchValue.trim().equals("")) {
				if (bWholeMatch) {
					if (!where.equals("")) {
						where = where + " and t2." + sqlColumn(searchField) + " = '" + sqlValue(searchValue) + "'";
					} else {
						where = where + " t2." + sqlColumn(searchField) + " = '" + sqlValue(searchValue.trim()) + "'";
					}
				} else {
					if (!where.equals("")) {
						where = where + " and t2." + sqlColumn(searchField) + " like '%" + sqlValue(searchValue) + "%'";
					} else {
						where = where + " t2." + sqlColumn(searchField) + " like '%" + sqlValue(searchValue.trim()) + "%'";
					}
				}
			}
			// The count query shares the same WHERE clause but no ordering or paging, so it gives
			// the full match count before any page is cut.
			String sqlCount = "select count(*) as n from account t1,profile t2 ";
			if (!where.equals("")) {
				sql = sql + " where " + where;
				sqlCount = sqlCount + " where " + where;
			}

			rs = stm.executeQuery(sqlCount);
			if (rs.next()) {
				m_iTotalUser = rs.getInt(1);
				m_iCurTotalUser = rs.getInt(1);
			} else {
				m_iTotalUser = 0;
				m_iCurTotalUser = 0;
			}
			rs.close();
			rs = null;
			boolean bNeedRollFilterLimit = false;
			// A start index of -1 turns off paging and also leaves off the ORDER BY in this
			// branch.
			if (iStartIndex > -1) {
				if (ServerConf.i_DBType == DBAdmin.DBTYPE_MYSQL || ServerConf.i_DBType == DBAdmin.DBTYPE_OSCAR
						|| ServerConf.i_DBType == DBAdmin.DBTYPE_KINGBASE) {
					// LIMIT/OFFSET paging, e.g. start 20 and 10 per page gives "limit 10 offset
					// 20".
					sql = sql + orderBy + "  limit " + String.valueOf(iListNum) + " offset " + String.valueOf(iStartIndex);
				} else if (ServerConf.i_DBType == DBAdmin.DBTYPE_ORACLE) {
					int iStartRownum = iStartIndex;
					int iEndtRownum = iStartRownum + iListNum;
					if (where.equals("")) {
						// The ordered query is wrapped so that rownum is taken after sorting. For
						// start 20 and 10 per page it keeps r 21 to 30.
						sql = "select * from (select rownum r, t.* from (" + sql + orderBy + ") t where rownum <= " + iEndtRownum + ")"
								+ " where r > " + iStartRownum + orderBy;
					} else {
						sql = "select * from (select rownum r, t.* from (" + sql + orderBy + ") t where rownum <= " + iEndtRownum + ")"
								+ " where r > " + iStartRownum + orderBy;
						;
					}
				} else if (ServerConf.i_DBType == DBAdmin.DBTYPE_SQLSERVER) {
					// For SQL Server and any other database type the whole ordered result is
					// fetched and the page is cut in the row loop below.
					int iStartRownum = iStartIndex;
					sql = sql + orderBy;
					bNeedRollFilterLimit = true;
				} else {
					int iStartRownum = iStartIndex;
					sql = sql + orderBy;
					bNeedRollFilterLimit = true;
				}
			}
			rs = stm.executeQuery(sql);
			int iIndex = 0;
			int iRecNum = 0;
			while (rs.next()) {
				// hsLimit keys are lowercase "user@domain" strings. Rows not present are skipped
				// and taken off both totals, but only rows the query actually returns are checked,
				// so with database-side paging only the current page is subtracted.
				if (hsLimit != null) {
					String tempAccount = rs.getString("username") + "@" + rs.getString("domain");
					tempAccount = tempAccount.toLowerCase();
					if (!hsLimit.containsKey(tempAccount)) {
						m_iTotalUser--;
						m_iCurTotalUser--;
						continue;
					}
				}
				// Rows skipped by hsLimit do not reach this block, so they take no page position.
				// With start 20 and 10 per page, rows 1 to 20 are skipped, rows 21 to 30 are
				// added, and at row 31 iRecNum is 10 and the loop stops.
				if (bNeedRollFilterLimit) {
					iIndex++;
					if (bNeedRollFilterLimit) {
						if (iRecNum >= iListNum) {
							break;
						}
						if (iIndex < iStartIndex + 1) {
							continue;
						}
					}
					iRecNum++;
				}

				// Null string columns become "" so later equals calls on the account fields, such
				// as usertype, cannot throw.
				ua = new UserAccount();
				ua.username = rs.getString("username");
				if (ua.username == null) {
					ua.username = "";
				}
				ua.m_domain = rs.getString("domain");
				if (ua.m_domain == null) {
					ua.m_domain = "";
				}

				String tempPwd = rs.getString("tpassword");
				if (tempPwd == null) {
					tempPwd = "";
				}
				ua.setPassword(tempPwd);

				ua.usertype = rs.getString("usertype");
				if (ua.usertype == null) {
					ua.usertype = "";
				}
				ua.enable = rs.getString("tenable");
				if (ua.enable == null) {
					ua.enable = "";
				}
				ua.enable_smtp = rs.getString("enable_smtp");
				if (ua.enable_smtp == null) {
					ua.enable_smtp = "";
				}
				ua.enable_pop3 = rs.getString("enable_pop3");
				if (ua.enable_pop3 == null) {
					ua.enable_pop3 = "";
				}
				ua.enable_imap4 = rs.getString("enable_imap4");
				if (ua.enable_imap4 == null) {
					ua.enable_imap4 = "";
				}
				ua.enable_webaccess = rs.getString("enable_webaccess");
				if (ua.enable_webaccess == null) {
					ua.enable_webaccess = "";
				}
				String sTemp = rs.getString("max_mailbox_size");
				if (sTemp == null) {
					sTemp = "0";
				}
				// A missing value parses as 0. A value that does not parse leaves the field at
				// whatever UserAccount initialised it to.
				try {
					ua.max_mailbox_size = Integer.parseInt(sTemp);
				} catch (Exception e) {
				}
				;
				sTemp = rs.getString("max_mailbox_msgs");
				if (sTemp == null) {
					sTemp = "0";
				}
				try {
					ua.max_mailbox_msgs = Integer.parseInt(sTemp);
				} catch (Exception e) {
				}
				;

				if (UserAccount.isSystemUser(ua.m_domain, ua.username)) {
					ua.beSystemAccount = true;
				}
				// Profile loading failures are swallowed, so the account is still listed with
				// whatever the profile holds after construction.
				ua.m_UserProfile = new UserProfile(ua.username, ua.m_domain);
				try {
					ua.m_UserProfile.mysqlInit(ua.m_domain, ua.username);
				} catch (Exception e) {
				}
				ua.initModule();
				if (ServerConf.SYSTEM_ENABLE_ORGANIZATION) {
					OrgUserList oul = OrgUserList.getOrgUserList();
					if (oul != null) {
						ua.m_UserDepartments = oul.getUserDepartments(ua.getEmailAddress());
					}
				}

				// Group member details are loaded only when listing groups, not for the all-user
				// listing.
				if ((ua.usertype.equals("G")) && (initType == INITTYPE_GROUP)) {
					ua.m_Group = new Group();
					ua.m_Group.mysqlInit(ua.m_domain, ua.username);
				}
				alUserAccount.add(ua);

			}
			} finally {
				// The nested finally closes the connection even if closing the statement throws.
				try {
					if (stm != null) {
						stm.close();
					}
				} finally {
					conn.close();
				}
			}

		} else {
			// The accountutil table holds only username, domain, usertype and expiredtime. Every
			// other detail comes from ua.init per row, so the state filter is applied again in
			// memory below.
			if (MailMain.s_config.b_UserUtile) {
				Connection conn = UserUtilDB.getUserUtilDBConn();
				Statement stmt = null;
				try {
				String sql = "select username,domain,usertype,expiredtime from accountutil ";
				key = key.toLowerCase();
				String where = "";
				if (initType == INITTYPE_USER_DOMAINADMIN) {
					where = " (not(usertype = 'G')) ";
				} else if (initType == INITTYPE_GROUP) {
					where = " (usertype = 'G') ";
				}
				if (state == null) {
					state = "";
				}
				if (!state.equals("")) {
					if (state.equals("enable")) {
						if (!where.equals("")) {
							where += " and enable = 'true' ";
						} else {
							where += " enable = 'true' ";
						}

					} else if (state.equals("disable")) {
						if (!where.equals("")) {
							where += " and enable = 'false' ";
						} else {
							where += " enable = 'false' ";
						}

					} else if (state.equals("expired")) {
						long lCur = System.currentTimeMillis();
						if (!where.equals("")) {
							where = where + " and (expiredtime>0 and expiredtime < " + lCur + " ) ";
						} else {
							where = where + " (expiredtime>0 and expiredtime < " + lCur + " ) ";
						}
					} else if (state.equals("notexpired")) {
						long lCur = System.currentTimeMillis();
						if (!where.equals("")) {
							where = where + " and ((expiredtime>0 and expiredtime > " + lCur + " ) or expiredtime=0 or expiredtime is null) ";
						} else {
							where = where + " ((expiredtime>0 and expiredtime > " + lCur + " ) or expiredtime=0 or expiredtime is null ) ";
						}
					}
				}
				if (!key.equals("")) {
					if (!where.equals("")) {
						where = where + " and username like '%" + sqlValue(key) + "%'";
					} else {
						where = where + " username like '%" + sqlValue(key) + "%'";
					}
				}
				if (!domain.equals("")) {
					if (!where.equals("")) {
						where = where + " and domain = '" + sqlValue(domain) + "'";
					} else {
						where = where + "domain = '" + sqlValue(domain) + "'";
					}
				}
				if (searchField != null && !searchField.equals("") && searchValue != null && !searchValue.equals("")) {
					if (bWholeMatch) {
						if (!where.equals("")) {
							where = where + " and " + sqlColumn(searchField) + " = '" + sqlValue(searchValue) + "'";
						} else {
							where = where + " " + sqlColumn(searchField) + " = '" + sqlValue(searchValue) + "'";
						}
					} else {
						if (!where.equals("")) {
							where = where + " and " + sqlColumn(searchField) + " like '%" + sqlValue(searchValue) + "%'";
						} else {
							where = where + " " + sqlColumn(searchField) + " like '%" + sqlValue(searchValue) + "%'";
						}
					}
				}
				String sqlCount = "select count(username) as n from accountutil ";
				if (!where.equals("")) {
					sql = sql + " where " + where;
					sqlCount = sqlCount + " where " + where;
				}
				// Unlike the first branch, the ordering is appended whether or not paging is
				// requested.
				sql = sql + orderBy;
				stmt = conn.createStatement();
				ResultSet rsCount = stmt.executeQuery(sqlCount);

				m_iTotalUser = 0;
				m_iCurTotalUser = 0;
				if (rsCount.next()) {
					if (m_iCurTotalUser == 0) {
						m_iCurTotalUser = rsCount.getInt("n");
						m_iTotalUser = m_iCurTotalUser;
					}
				}
				rsCount.close();
				ResultSet rs = stmt.executeQuery(sql);
				String strDomain1 = null;
				String strUsername1 = null;
				int iCurNum = 1;
				while (rs.next()) {
					strDomain1 = rs.getString("domain");
					strUsername1 = rs.getString("username");
					long lTemp = rs.getLong("expiredtime");
					lTemp = 0;
					
					// Same hsLimit rule as the SQL branch, but here every row of the result is
					// checked, including those after the page by way of the loop that follows.
					if (hsLimit != null) {
						String tempAccount = strUsername1 + "@" + strDomain1;
						tempAccount = tempAccount.toLowerCase();
						if (!hsLimit.containsKey(tempAccount)) {
							m_iTotalUser--;
							m_iCurTotalUser--;
							continue;
						}
					}

					ua = new UserAccount();

					try {
						ua.m_domain = strDomain1;
						ua.username = strUsername1;
						// ua.init loads the full account. If it throws, the catch below logs it
						// and the row is neither listed nor subtracted from the totals.
						ua.init();
						if (UserAccount.isSystemUser(strDomain1, strUsername1)) {
							ua.beSystemAccount = true;
						}
						if (!state.equals("")) {
							if (state.equals("enable")) {
								if (!ua.enable.toLowerCase().equals("true")) {
									m_iTotalUser--;
									m_iCurTotalUser--;
									continue;
								}
							} else if (state.equals("disable")) {
								if (!ua.enable.toLowerCase().equals("false")) {
									m_iTotalUser--;
									m_iCurTotalUser--;
									continue;
								}
							} else if (state.equals("expired")) {
								// An account whose module is null passes both expiry filters.
								if (ua.m_UserModule != null) {
									if (!ua.m_UserModule.isExpired()) {
										m_iTotalUser--;
										m_iCurTotalUser--;
										continue;
									}
								}

							} else if (state.equals("notexpired")) {
								if (ua.m_UserModule != null) {
									if (ua.m_UserModule.isExpired()) {
										m_iTotalUser--;
										m_iCurTotalUser--;
										continue;
									}
								}
							}
						}
						// The usertype argument is compared case-insensitively against the type
						// constants. Any value that matches none of them applies no filter.
						if (usertype != null) {
							if (UserAccount.usertype_USER.equalsIgnoreCase(usertype)) {
								if (ua != null) {
									if (!ua.usertype.equals(UserAccount.usertype_USER)) {
										m_iTotalUser--;
										m_iCurTotalUser--;
										continue;
									}
								}
							} else if (UserAccount.usertype_DOMAINADMIN.equalsIgnoreCase(usertype)) {
								if (ua != null) {
									if (!ua.usertype.equals(UserAccount.usertype_DOMAINADMIN)) {
										m_iTotalUser--;
										m_iCurTotalUser--;
										continue;
									}
								}
							} else if (UserAccount.usertype_SYSTEMADMIN.equalsIgnoreCase(usertype)) {
								if (ua != null) {
									if (!ua.usertype.equals(UserAccount.usertype_SYSTEMADMIN)) {
										m_iTotalUser--;
										m_iCurTotalUser--;
										continue;
									}
								}
							} else if (UserAccount.usertype_ORGADMIN.equalsIgnoreCase(usertype)) {
								if (ua != null) {
									if (!ua.isEnterpriseMananger()) {
										m_iTotalUser--;
										m_iCurTotalUser--;
										continue;
									}
								}
							} else if (UserAccount.usertype_DEPTADMIN.equalsIgnoreCase(usertype)) {
								if (ua != null) {
									ArrayList managedDept = ua.getManagedOrg_d();
									if (managedDept == null || managedDept.size() < 1) {
										m_iTotalUser--;
										m_iCurTotalUser--;
										continue;
									}
								}
							}
						}
						// When the viewing account passes isUserType for the combined
						// organisation- and department-admin codes, domain administrators are
						// removed from the results and from the totals.
						if (userinfo != null && userinfo.account.isUserType(UserAccount.usertype_ORGADMIN
								+ UserAccount.usertype_DEPTADMIN)) {
							if (ua != null) {
								// 匹配的用户不能有域管理员
								if (ua.isUserType(UserAccount.usertype_DOMAINADMIN)) {
									m_iTotalUser--;
									m_iCurTotalUser--;
									continue;
								}
							}
						}

						// iCurNum counts only rows that passed every filter, starting at 1. With
						// start 20 and 10 per page, iCurNum 1 to 20 are skipped, 21 to 30 are
						// added, and 31 exceeds 30 and ends the loop.
						if (iStartIndex > -1) {
							if (iCurNum - 1 < iStartIndex) {
								iCurNum++;
								continue;
							} else if (iCurNum > iStartIndex + iListNum) {
								break;
							}
						}
						iCurNum++;
						alUserAccount.add(ua);
					} catch (Exception e) {
						MailMain.s_log.log("0", 1, 1141, "can not init UserAccount " + strUsername1 + "@" + strDomain1, e);
					}
				}
				// 剩余记录中不在限制列表里的用户也从总数中扣除
				while (rs.next()) {
					// After a break, rows left are checked against hsLimit alone; the state,
					// user-type and viewer filters are not applied to them, so their counts stay
					// in the totals.
					strDomain1 = rs.getString("domain");
					strUsername1 = rs.getString("username");
					if (hsLimit != null) {
						String tempAccount = strUsername1 + "@" + strDomain1;
						tempAccount = tempAccount.toLowerCase();
						if (!hsLimit.containsKey(tempAccount)) {
							m_iTotalUser--;
							m_iCurTotalUser--;
							continue;
						}
					}
				}
				rs.close();
				} finally {
					try {
						if (stmt != null) {
							stmt.close();
						}
					} finally {
						conn.close();
					}
				}
			} else {
				File dfAccounts = null;
				File fsDomain[] = null;
				// Directory mode: each maildir root holds one folder per domain, each with one
				// folder per user.
				MaildirEntry mdes[] = MailMain.s_config.getMaildirEntrys();
				if (mdes == null) {
					// These early returns leave the method before the in-memory sort and the KPI
					// timing. Accounts already added from earlier roots stay in the list.
					return;
				}
				m_iTotalUser = 0;
				int iCurNum = 0;
				for (int u = 0; u < mdes.length; u++) {
					String strAccountsPath = mdes[u].m_Path;
					dfAccounts = new File(strAccountsPath);
					if (!dfAccounts.exists()) {
						return;
					}
					if (!dfAccounts.isDirectory()) {
						return;
					}
					fsDomain = dfAccounts.listFiles();
					String tempDomain = "";

					for (int ii = 0; ii < fsDomain.length; ii++) {
						tempDomain = fsDomain[ii].getName();
						// The domain must equal the folder name exactly; an empty domain accepts
						// every domain folder.
						if (domain.equals("") || domain.equals(tempDomain)) {
							String strDomainsPath = strAccountsPath + SysConts.FILE_SEPARATOR + tempDomain;
							File df = new File(strDomainsPath);
							if (df.exists() && df.isDirectory()) {
								int iRet = df.list().length;
								File fList[] = df.listFiles();
								for (int i = 0; i < iRet; i++) {
									if (fList[i].isDirectory()) {
										String strUserName = fList[i].getName();
										if (strUserName.equals(".") || strUserName.equals("..")) {
											continue;
										}
										// The key is a case-insensitive substring of the user
										// folder name; an empty key accepts all.
										if (key.equals("")) {
										} else if (strUserName.toLowerCase().indexOf(key.toLowerCase()) != -1) {
										} else {
											continue;
										}
										
										// In this branch exclusions need no decrement, because
										// m_iTotalUser is counted up only for accepted accounts.
										if (hsLimit != null) {
											String tempAccount = strUserName + "@" + tempDomain;
											tempAccount = tempAccount.toLowerCase();
											if (!hsLimit.containsKey(tempAccount)) {
												continue;
											}
										}

										// Each user folder is expected to contain account.xml,
										// profile.xml and module.xml, which ua.init reads.
										String strAccountPath = strDomainsPath + SysConts.FILE_SEPARATOR + strUserName
												+ SysConts.FILE_SEPARATOR + "account.xml";
										String strProfilePath = strDomainsPath + SysConts.FILE_SEPARATOR + strUserName
												+ SysConts.FILE_SEPARATOR + "profile.xml";
										String strModulePath = strDomainsPath + SysConts.FILE_SEPARATOR + strUserName
												+ SysConts.FILE_SEPARATOR + "module.xml";
										ua = new UserAccount();
										try {
											ua.m_domain = tempDomain;
											ua.username = strUserName;
											ua.init(strAccountPath, strProfilePath, strModulePath);
											if (UserAccount.isSystemUser(tempDomain, strUserName)) {
												ua.beSystemAccount = true;
											}
											// Only the listed profile fields are searchable. Any
											// other field name leaves compareValue as "", so a
											// non-empty search value excludes every account. The
											// field is lowercased but the search value is not, so
											// a value containing capitals never matches.
											if (searchField != null && !searchField.equals("") && searchValue != null && !searchValue.equals("")) {
												String compareValue = "";
												if (searchField.equals("first_name")) {
													compareValue = ua.m_UserProfile.first_name;
												} else if (searchField.equals("telephone")) {
													compareValue = ua.m_UserProfile.telephone;
												} else if (searchField.equals("mobile")) {
													compareValue = ua.m_UserProfile.mobile;
												} else if (searchField.equals("department")) {
													compareValue = ua.m_UserProfile.department;
												} else if (searchField.equals("postalcode")) {
													compareValue = ua.m_UserProfile.postalcode;
												} else if (searchField.equals("country")) {
													compareValue = ua.m_UserProfile.country;
												} else if (searchField.equals("state_province")) {
													compareValue = ua.m_UserProfile.state_province;
												} else if (searchField.equals("city")) {
													compareValue = ua.m_UserProfile.city;
												} else if (searchField.equals("organization")) {
													compareValue = ua.m_UserProfile.organization;
												} else if (searchField.equals("address")) {
													compareValue = ua.m_UserProfile.address;
												}
												// A profile field that is null does not filter the
												// account out.
												if (compareValue != null) {
													if (bWholeMatch) {
														if (!compareValue.toLowerCase().equals(searchValue)) {
															continue;
														}
													} else {
														if (compareValue.toLowerCase().indexOf(searchValue) == -1) {
															continue;
														}
													}
												}
											}
											// Groups and users are counted in iCurNum, and only
											// those inside the page window are added. Every
											// account of the listed type increments m_iTotalUser,
											// inside the page or not. INITTYPE_ALLUSER adds every
											// account without paging.
											if ((ua.usertype.equals("G"))
													&& (initType == INITTYPE_GROUP)) {
												iCurNum++;
												m_iTotalUser++;
												if (iStartIndex > -1) {
													if (iCurNum - 1 < iStartIndex) {
														continue;
													} else if (iCurNum > iStartIndex + iListNum) {
														continue;
													}
												}
												alUserAccount.add(ua);
											} else if ((!ua.usertype.equals("G"))
													&& (initType == INITTYPE_USER_DOMAINADMIN)) {
												iCurNum++;
												m_iTotalUser++;
												if (iStartIndex > -1) {
													if (iCurNum - 1 < iStartIndex) {
														continue;
													} else if (iCurNum > iStartIndex + iListNum) {
														continue;
													}
												}
												alUserAccount.add(ua);
											} else if (initType == INITTYPE_ALLUSER) {
												m_iTotalUser++;
												alUserAccount.add(ua);
											}
										} catch (Exception e) {
											MailMain.s_log.log("0", 1, 1142, "can not init UserAccount " + strUserName + "@" + tempDomain, e);
										}
									}
								}
							}
						}
					}
				}
			}

		}
		// Sorting works only on the rows already in alUserAccount, i.e. the current page, not the
		// whole match set. The numbers match the SORTTYPE constants except 1, for which no
		// constant is declared.
		if (iSort == 1) {
			UANameComparator uan = new UANameComparator();
			Collections.sort(alUserAccount, uan);
		} else if (iSort == 2) {
			UADomainComparator uan = new UADomainComparator();
			Collections.sort(alUserAccount, uan);
		} else if (iSort == 3) {
			UATotalSizeComparator uan = new UATotalSizeComparator();
			Collections.sort(alUserAccount, uan);
		}  else if (iSort == 4) {
			UAModTimeComparator uan = new UAModTimeComparator();
			Collections.sort(alUserAccount, uan);			
		}
		
		long lCurEnd = System.currentTimeMillis();
		// The elapsed milliseconds are narrowed to int before being reported.
		KPIMonitor.setSystemDBTime((int)(lCurEnd - lCurStart));
	}

	/**
	 * 得到列表中用户的总空间容量
	 *
	 * @return long
	 */
	public long getTotalMailBoxSize() {
		// Sums max_mailbox_size in an int, which wraps past Integer.MAX_VALUE before being widened
		// to long. Any negative limit makes the whole result -1, e.g. 100 and 200 give 300, while
		// 100 and -1 give -1.
		UserAccount ua = null;
		int iRet = 0;
		for (int i = 0; i < alUserAccount.size(); i++) {
			ua = (UserAccount) alUserAccount.get(i);
			if (ua.max_mailbox_size < 0) {
				return -1;
			}
			iRet += ua.max_mailbox_size;
		}
		return iRet;
	}

	/**
	 * 得到列表中用户已用的总空间容量
	 *
	 * @return long
	 */
	public long getTotalUsedSize() {
		UserAccount ua = null;
		int iRet = 0;
		long lgUsedSize = 0;
		String strUSPath;
		UserSpace us;
		for (int i = 0; i < alUserAccount.size(); i++) {
			ua = (UserAccount) alUserAccount.get(i);
			// Accounts for which no user path is found are skipped. For the rest, the usedspace
			// file inside the user folder supplies the byte count that is added up.
			strUSPath = UserAccount.getSuitUserPath(ua.username, ua.m_domain);
			if (strUSPath == null) {
				continue;
			}
			strUSPath = strUSPath + SysConts.FILE_SEPARATOR + "usedspace";
			us = UserAccountAdmin.getUserSpace(strUSPath);
			lgUsedSize += us.iUsedSize_byte;
		}
		return lgUsedSize;
	}

	/**
	 * 得到列表中用户的数量
	 *
	 * @return int
	 */
	public int getTotalAccounts() {
		// This is the size of the current page, not m_iTotalUser.
		return alUserAccount.size();
	}

	public static UserAccountList getTotalUserAccountList() {
		UserAccountList ual = null;
		try {
			ual = new UserAccountList();
			// Lists non-group users on this cluster node in all domains, from index 0, with up to
			// 100000 per page, ordered by username in SQL mode and with no state filter. If init
			// throws, the error is logged and the instance is returned with whatever it had
			// already collected.
			ual.init("", UserAccountList.INITTYPE_USER_DOMAINADMIN, null, 0, 100000, UserAccountList.SORTTYPE_USERNAME, "");
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 91323, e);
		}
		return ual;
	}
}
