/*
 * Keeps the spam box message list in one of two places. It is either an H2 table reached through a
 * c3p0 pool, or, when the global mail index store is the DaldaZo implementation, that store
 * reached through DaldaZoUtil. Most public methods branch on the store type first and, in DaldaZo
 * mode, forward to DaldaZoUtil and return. initSpamboxDB must run before any table method: it
 * builds the pool, then checkDBUpdate creates or upgrades the table and fills a new table from the
 * postmaster@root spam box index. Inserts, deletes, flag changes, paged searches, counts and
 * per-account summaries each borrow a pooled connection and close it when done.
 */
package dorvetix.mailindex.box;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.util.Folder;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.db.H2Util;
import dorvetix.web.MailMain;
import dorvetix.web.UserInfo;

public class SpamboxDB {

	/**
	 * Column layout of the H2 table. MailFileName is the only NOT NULL column and serves as the id
	 * for deletes and flag updates. Dates are stored as epoch milliseconds in bigint columns, and
	 * HasAttach as 0 or 1.
	 */
	public static String CreateSQL = "create table spambox(UserAccount varchar(255),Username varchar(255),Domain varchar(255),MailFileName varchar(128) not null,ModifyTime bigint,Subject varchar(512),sFrom varchar(255),sTo varchar(255),HasAttach int,Size bigint,MailFlag int,MessageDate bigint,ReceviceDate bigint,OhterHeader varchar(512))";

	/**
	 * The fourteen placeholders are bound by position in the private addIndexItem, with the three
	 * account columns last, so any reordering here must be matched there index by index.
	 */
	public static String InsertSql = "insert into spambox(MailFileName ,ModifyTime,Subject,sFrom,sTo,HasAttach,Size,"
			+ "MailFlag,MessageDate,ReceviceDate,OhterHeader,UserAccount,Username ,Domain ) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Removes every row whose MailFileName equals the bound id, so duplicate rows for one file are
	 * deleted together.
	 */
	public static String DeleteSql = "delete from spambox where MailFileName=?";


	static {
		// Loads the H2 JDBC driver once when the class is initialized; a failure is ignored here
		// and would only surface later when the pool tries to connect.
		try {
			// 加载 H2 驱动类
			Class.forName("org.h2.Driver");
		} catch (Exception E) {
		}
	}

	/**
	 * Shared pool for the spam box database; stays null until initSpamboxDB runs outside DaldaZo
	 * mode, and getConnection dereferences it without a check.
	 */
	private static ComboPooledDataSource m_cpds_SpamBox = null;

	// 声明连接数据库的用户名字，密码
	public static String DB_USER = "sa";

	public static String DB_PASSWORD = "DB_PASSWORD_PLACEHOLDER";


	/**
	 * Returns true on success or in DaldaZo mode, and false if any step throws; the exception is
	 * printed, not rethrown.
	 */
	public static boolean initSpamboxDB() throws Exception {
		// In DaldaZo mode the pool is never created, so m_cpds_SpamBox stays null and
		// getConnection must not be reached in that mode.
		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			return true;
		}

		try {
			Properties db_prop = new Properties();
			db_prop.put("autoReconnect", "true");

			String domain = "root";
			String uid = "postmaster";
			String mbtype = "spambox";
			// Places the database beside the spam box folder of postmaster@root. A trailing
			// separator is stripped and "db" appended, so a folder path ending in spambox/ becomes
			// a directory ending in spamboxdb, with the database base name spamboxdb inside it.
			String folderPath = Folder.getFloderPath(domain, uid, mbtype);
			if (folderPath.endsWith(SysConts.FILE_SEPARATOR)) {
				folderPath = folderPath.substring(0, folderPath.length() - 1);
			}
			folderPath += "db";
			File filePath = new File(folderPath);
			// mkdir creates only the last directory level, and its result is not checked.
			if (!filePath.exists()) {
				filePath.mkdir();
			}
			folderPath += SysConts.FILE_SEPARATOR + "spamboxdb";

			// The lock-file path is the database base name plus ".lock.db" and is handed to
			// H2Util.deleteLockFile before the pool opens the database.
			String strLockFile = folderPath + ".lock.db";
			H2Util.deleteLockFile(strLockFile);
			// MULTI_THREADED=1 is passed through in the H2 URL; no user or password is set on the
			// pool.
			String url = "jdbc:h2:" + folderPath + ";" + "MULTI_THREADED=1";

			m_cpds_SpamBox = new ComboPooledDataSource();

			// C3P0
			System.out.println("spamboxdb db_driver:org.h2.Driver"); //$NON-NLS-1$
			m_cpds_SpamBox.setDriverClass("org.h2.Driver");
			m_cpds_SpamBox.setJdbcUrl(url);
			// Pool sizing: starts at one connection, grows five at a time up to thirty, keeps no
			// prepared-statement cache, and discards connections idle for more than sixty seconds.
			m_cpds_SpamBox.setMinPoolSize(1);
			m_cpds_SpamBox.setAcquireIncrement(5);
			m_cpds_SpamBox.setMaxPoolSize(30);
			m_cpds_SpamBox.setMaxStatements(0);
			m_cpds_SpamBox.setMaxStatementsPerConnection(0);
			m_cpds_SpamBox.setMaxIdleTime(60);

			// Must follow the pool setup because checkDBUpdate borrows a connection through
			// getConnection.
			checkDBUpdate();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The pool must already exist, which requires initSpamboxDB to have run in non-DaldaZo
	 * mode.
	 */
	public static Connection getConnection() throws Exception {
		// Auto-commit is forced on every borrowed connection, so each executeUpdate in this class
		// is committed at once and none of the loops run as one transaction.
		Connection conn = m_cpds_SpamBox.getConnection();
		conn.setAutoCommit(true);
		return conn;
	}

	/**
	 * Brings the schema up to date in three repeatable steps on one connection; a failure in one
	 * step is printed and the next step still runs. Being static synchronized, it shares the class
	 * lock with the other synchronized methods.
	 */
	private static synchronized void checkDBUpdate() {
		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			return;
		}

		Connection conn = null;
		Statement stm = null;
		try {
			conn = getConnection();
			stm = conn.createStatement();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		boolean bHasModify = false;
		try {
			// The 1=2 condition returns no rows, so the query only tests that the table and column
			// exist; an exception marks the table as absent.
			stm.executeQuery("select MailFileName from spambox where 1= 2");
		} catch (Exception e) {
			e.printStackTrace();
			bHasModify = true;
		}

		if (bHasModify) {
			try {
				// A freshly created table is filled from the existing spam box index; CreateSQL
				// already includes the account columns, so the upgrade probe below then succeeds.
				stm.executeUpdate(CreateSQL);

				dump2DB();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		boolean bAddUserAccount = false;
		try {
			// Same probe for tables created before the account columns existed. All three columns
			// are added in order, and if one ALTER fails the later ones are skipped.
			stm.executeQuery("select UserAccount from spambox where 1= 2");
		} catch (Exception e) {
			e.printStackTrace();
			bAddUserAccount = true;
		}
		if (bAddUserAccount) {
			try {
				stm.executeUpdate("alter table spambox add UserAccount varchar(255)");
				stm.executeUpdate("alter table spambox add Username varchar(255)");
				stm.executeUpdate("alter table spambox add Domain varchar(255)");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// IF NOT EXISTS lets this statement run on every start without error once the index
			// exists.
			stm.executeUpdate("CREATE INDEX IF NOT EXISTS idxMailFileName ON spambox(MailFileName)");
		} catch (Exception sqle) {
			sqle.printStackTrace();
		}

		try {
			stm.close();
			conn.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Copies every item of the postmaster@root spam box index into the table, one INSERT per item;
	 * it is called only right after the table is created.
	 */
	private static void dump2DB() {
		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			return;
		}

		String domain = "root";
		String uid = "postmaster";
		String mbtype = "spambox";
		String folderPath = Folder.getFloderPath(domain, uid, mbtype);
		UserInfo userinfo = UserInfo.getSimpleUserInfo(uid, domain);
		String indexFile = userinfo.account.getMailIndexFile(mbtype);
		try {
			// Opens the existing index file for that folder through MailIndex.getMailIndex. Any
			// failure there or in an insert abandons the rest of the copy, and rows already
			// inserted stay because auto-commit is on.
			MailIndex mailindex = MailIndex.getMailIndex(MailMain.i18n_resmgr.getDefault(null),
					userinfo.getUseraccount_str(), mbtype, folderPath, indexFile, MailIndex.MailType_SPAMBOX, false,
					null, false, true);
			Enumeration enumx = mailindex.getIndexItemEnum();
			IndexItem ii = null;

			Connection conn = null;
			try {
				conn = getConnection();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			PreparedStatement psMd = null;

			psMd = null;
			psMd = conn.prepareStatement(InsertSql);

			while (enumx.hasMoreElements()) {
				ii = (IndexItem) enumx.nextElement();

				// userinfo is passed as null; the private addIndexItem reads only the item.
				addIndexItem(psMd, null, ii);
				psMd.executeUpdate();
			}
			psMd.close();
			conn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one row per readable message file in the postmaster@root spam box folder, parsing
	 * headers directly instead of reading the index. Each row is stamped with that fixed account,
	 * and rows already in the table are left as they are. A file that throws while parsing is
	 * printed and skipped, and the loop continues.
	 */
	public static void dumpMessage2DB() {

		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			return;
		}

		String domain = "root";
		String uid = "postmaster";
		String mbtype = "spambox";
		String folderPath = Folder.getFloderPath(domain, uid, mbtype);
		UserInfo.getSimpleUserInfo(uid, domain);
		try {
			IndexItem ii = null;

			Connection conn = null;
			try {
				conn = getConnection();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			PreparedStatement psMd = null;

			psMd = null;
			psMd = conn.prepareStatement(InsertSql);

			File f = new File(folderPath);
			File msgfiles[] = f.listFiles();
			for (int i = 0; i < msgfiles.length; i++) {
				String strFileName = msgfiles[i].getName();
				// Skips "." and ".." names if the listing contains them.
				if (strFileName.equals(".")) {
					continue;
				}
				if (strFileName.equals("..")) {
					continue;
				}

				String strTempMsgFile = folderPath + SysConts.FILE_SEPARATOR + strFileName;
				try {
					Message tempMsg = null;
					tempMsg = new Message(dorvetix.mime.Message.MSG_MAILDIR);
					// Only return codes 0 and 100 from OpenProfile count as a readable message;
					// any other code skips the file without a message.
					int iRet = tempMsg.OpenProfile(strTempMsgFile, true);
					if (iRet == 0 || iRet == 100) {
						tempMsg.m_iMsgid = strFileName;
						tempMsg.m_Mbtype = mbtype;

						ii = new IndexItem();

						ii.UserAccount = "postmaster@root";
						ii.Username = "postmaster";
						ii.Domain = "root";

						// Size and modify time come from the file itself, not from the message
						// headers.
						ii.m_lSize = msgfiles[i].length();
						ii.m_lModifyTime = msgfiles[i].lastModified();
						ii.m_sMailFileName = strFileName;

						ii.m_dMessageDate = tempMsg.m_MessageDate;
						ii.m_dReceviceDate = tempMsg.m_ReceviceDate;

						ii.m_iMailFlag = tempMsg.m_iMailFlag;
						ii.m_bHasAttach = tempMsg.hasAttach();

						// Subject, From and To each follow the same rule. A header that is not
						// found, or one with an empty m_pValue, gives an empty string. Otherwise
						// the m_bsValue bytes are decoded with MailCoder.ext_decode and trimmed.
						HeaderPair pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
						String strTemp6 = "";
						if (pHP == null) {
							strTemp6 = "";
						} else if (pHP.m_pValue.equals("")) {
							strTemp6 = "";
						} else {
							strTemp6 = MailCoder.ext_decode(pHP.m_bsValue);
							strTemp6 = strTemp6.trim();
						}
						ii.m_sSubject = strTemp6;

						pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
						strTemp6 = "";
						if (pHP == null) {
							strTemp6 = "";
						} else if (pHP.m_pValue.equals("")) {
							strTemp6 = "";
						} else {
							strTemp6 = MailCoder.ext_decode(pHP.m_bsValue);
							strTemp6 = strTemp6.trim();
						}
						ii.m_sFrom = strTemp6;

						pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
						strTemp6 = "";
						if (pHP == null) {
							strTemp6 = "";
						} else if (pHP.m_pValue.equals("")) {
							strTemp6 = "";
						} else {
							strTemp6 = MailCoder.ext_decode(pHP.m_bsValue);
							strTemp6 = strTemp6.trim();
						}
						ii.m_sTo = strTemp6;

						// These headers are copied undecoded into the item's other-header map only
						// when present; getOtherHeader_String later turns that map into the
						// OhterHeader column.
						pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("X-Priority");
						if (pHP != null) {
							ii.setOtherHeader("X-Priority", pHP.m_bsValue);
						}
						pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("X-TM-CommitType");
						if (pHP != null) {
							ii.setOtherHeader("X-TM-CommitType", pHP.m_bsValue);
						}
						pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("Message-ID");
						if (pHP != null) {
							ii.setOtherHeader("Message-ID", pHP.m_bsValue);
						}
						pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("X-TX-TID");
						if (pHP != null) {
							ii.setOtherHeader("X-TX-TID", pHP.m_bsValue);
						}
						pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("X-TM-DID");
						if (pHP != null) {
							ii.setOtherHeader("X-TM-DID", pHP.m_bsValue);
						}

						pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("X-TM-Spam-Type");
						strTemp6 = "";
						if (pHP != null) {
							ii.setOtherHeader("X-TM-Spam-Type", pHP.m_bsValue);
						}
						pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("X-TM-Spam-Score");
						strTemp6 = "";
						if (pHP != null) {
							ii.setOtherHeader("X-TM-Spam-Score", pHP.m_bsValue);
						}

						addIndexItem(psMd, null, ii);
						psMd.executeUpdate();
					}
				} catch (Exception me) {
					me.printStackTrace();
				}
			}

			psMd.close();
			conn.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Binds one item to the fourteen InsertSql placeholders without executing the statement. A
	 * null item leaves the statement untouched, and any binding error is printed rather than
	 * thrown to the caller.
	 */
	private static void addIndexItem(PreparedStatement psMd, UserInfo userinfo, IndexItem ii) {
		if (ii == null) {
			return;
		}

		try {
			psMd.setString(1, ii.m_sMailFileName);
			psMd.setLong(2, ii.m_lModifyTime);
			// Subject is cut to 128 characters and From and To to 80, below their column widths;
			// for example, a 200-character subject is stored as its first 128.
			setString(psMd, 3, ii.m_sSubject, 128);
			setString(psMd, 4, ii.m_sFrom, 80);
			setString(psMd, 5, ii.m_sTo, 80);
			if (ii.m_bHasAttach == true) {
				psMd.setInt(6, 1);
			} else {
				psMd.setInt(6, 0);
			}

			psMd.setLong(7, ii.m_lSize);
			psMd.setInt(8, ii.m_iMailFlag);
			// Both dates must be non-null here; they are stored as epoch milliseconds.
			psMd.setLong(9, ii.m_dMessageDate.getTime());
			psMd.setLong(10, ii.m_dReceviceDate.getTime());
			psMd.setString(11, ii.getOtherHeader_String());

			// Null account fields become empty strings, so rows from callers that never set them
			// still get non-null account columns.
			psMd.setString(12, ii.UserAccount == null ? "" : ii.UserAccount); 
			psMd.setString(13, ii.Username == null ? "" : ii.Username); 
			psMd.setString(14, ii.Domain == null ? "" : ii.Domain); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Truncates to at most iMaxLen characters before binding, and a string of exactly iMaxLen
	 * characters is kept whole. sValue must be non-null because length() is called on it.
	 */
	private static void setString(PreparedStatement psMd, int iNum, String sValue, int iMaxLen) throws Exception {
		int iLen = sValue.length();
		if (iLen > iMaxLen) {
			sValue = sValue.substring(0, iMaxLen);
		}
		psMd.setString(iNum, sValue);
	}

	/**
	 * Adds one spam item. In DaldaZo mode it is converted to a store item under the original
	 * recipient's name and domain in the "new" folder and handed to DaldaZoUtil; otherwise a
	 * single row is inserted. Failures are printed, not thrown.
	 */
	public static synchronized void addIndexItem(UserInfo userinfo, IndexItem ii, String orgUsername,
			String orgDomain) {
		if (ii == null) {
			return;
		}

		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			MSIndexItem msii = MailStoreUtil.IndexItem2MSIndexItem(orgUsername, orgDomain, "new",
					ii.m_sMailFileName, ii);

			try {
				DaldaZoUtil.addspamboxmsg(orgUsername, orgDomain, msii);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		// otherwise the spam box list is this table
		Connection conn = null;
		PreparedStatement psMd = null;
		try {
			conn = getConnection();
			psMd = conn.prepareStatement(InsertSql);
			addIndexItem(psMd, userinfo, ii);
			psMd.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes statement and connection even when the insert fails,
			// returning the connection to the pool.
			try {
				if (psMd != null) {
					psMd.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes by MailFileName, one execution per id, and a null or empty array does nothing. An id
	 * with no matching row has no effect, and an exception stops the loop while earlier deletes
	 * stay committed.
	 */
	public synchronized static void deleteIndexItem(String[] ids) {
		if (ids == null) {
			return;
		}
		if (ids.length == 0) {
			return;
		}

		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			try {
				DaldaZoUtil.delspamboxmsg(ids);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		Connection conn = null;
		PreparedStatement psMd = null;
		try {
			conn = getConnection();
			psMd = conn.prepareStatement(DeleteSql);
			String id = null;
			for (int i = 0; i < ids.length; i++) {
				id = ids[i];
				psMd.setString(1, id);
				psMd.executeUpdate();
			}
			psMd.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (psMd != null) {
				psMd.close();
			}
		} catch (Exception e) {
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setRead(String[] ids) {
		if (ids == null) {
			return;
		}
		if (ids.length == 0) {
			return;
		}

		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			try {
				DaldaZoUtil.setflag("@@spambox", null, ids, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		Connection conn = null;
		try {
			conn = getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			PreparedStatement stm = conn.prepareStatement("update spambox set MailFlag=1 where MailFileName=?");
			String id = null;
			for (int i = 0; i < ids.length; i++) {
				id = ids[i];
				stm.setString(1, id);
				stm.executeUpdate();
			}
			stm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of setRead that writes MailFlag 0, and flag 0 in DaldaZo mode.
	 */
	public static void setUnread(String[] ids) {
		if (ids == null) {
			return;
		}
		if (ids.length == 0) {
			return;
		}

		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			try {
				DaldaZoUtil.setflag("@@spambox", null, ids, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		Connection conn = null;
		try {
			conn = getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		try {
			PreparedStatement stm = conn.prepareStatement("update spambox set MailFlag=0 where MailFileName=?");
			String id = null;
			for (int i = 0; i < ids.length; i++) {
				id = ids[i];
				stm.setString(1, id);
				stm.executeUpdate();
			}
			stm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overload with null bounds, which disables both date limits.
	 */
	public static ArrayList getItemList(int iFrom, int iItems, boolean bUp, int iSortType, String key) {
		return getItemList(iFrom, iItems, bUp, iSortType, key, null, null);
	}
	/**
	 * Returns a page of items, newest message date first. Dates are parsed as yyyy-MM-dd, and a
	 * null, empty or unparsable bound is dropped instead of failing the query.
	 */
	public static ArrayList getItemList(int iFrom, int iItems, boolean bUp, int iSortType, String key,
			String starttime, String endtime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date startDate = null;
		Date endDate = null;
		try {
			if (starttime != null && !"".equals(starttime)) {
				startDate = sdf.parse(starttime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			startDate = null;
		}
		try {
			if (endtime != null && !"".equals(endtime)) {
				endDate = sdf.parse(endtime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			endDate = null;
		}

		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			int iFlag = -1;
			ArrayList alRet = null;
			try {
				// DaldaZo takes receive-time bounds in whole seconds, and 0 is passed when no
				// bound is given. The end bound is moved to the following midnight so the whole
				// end day is included.
				long lStartrcpttime = 0;
				if (startDate != null) {
					lStartrcpttime = startDate.getTime();
					lStartrcpttime /= 1000;
				}
				long lEndrcpttime = 0;
				if (endDate != null) {
					lEndrcpttime = endDate.getTime() + 24 * 60 * 60 * 1000;
					lEndrcpttime /= 1000;
				}

				int iTotal = DaldaZoUtil.getmsgnum("@@spambox", null, "new", iFlag, key, (int) lStartrcpttime, (int) lEndrcpttime);
				iFrom = iTotal - (iFrom + 1);
				if (iFrom < 0) {
					iFrom = 0;
				}

				bUp = !bUp;

				iFrom = iTotal - (iFrom + 1) - 1;
				if (iFrom < 0) {
					iFrom = 0;
				}
				alRet = DaldaZoUtil.getmsglist("@@spambox", null, "new", null, iFrom, iItems, bUp,
						iSortType, key, iFlag, null, null, null, (int) lStartrcpttime, (int) lEndrcpttime, false);
				alRet = MailStoreUtil.MSIndexItem2IndexItem(alRet);
			} catch (Exception e) {
			}
			// Any failure above is swallowed, and the caller then gets an empty list instead of
			// null.
			if (alRet == null) {
				alRet = new ArrayList();
			}
			return alRet;
		}

		String sLimit = "";
		// iFrom is 1-based; 0 means no paging
		if (iFrom > 0) {
			// Converts to a zero-based offset; for example, iFrom 21 with iItems 20 gives "limit
			// 20 offset 20", the second page of twenty. Negative values also mean no paging.
			iFrom = iFrom - 1;
			sLimit = " limit " + iItems;
			sLimit += " offset " + iFrom;
		}
		String strWhere = "";
		// The key is matched as a substring of To, From or Subject. The three LIKE tests are ORed
		// inside parentheses, so the date limits that follow are ANDed to the whole group. Single
		// quotes are doubled before the key enters the SQL text. Because strWhere starts empty,
		// only the first test opens the clause and the later ones take the append branch.
		if (key != null && !key.equals("")) {
			key = key.replace("'", "''");
			if (strWhere.equals("")) {
				strWhere = " where (" + "sTo like '%" + key + "%'";
			} else {
				strWhere += " or sTo like '%" + key + "%'";
			}
			if (strWhere.equals("")) {
				strWhere = " where " + "sFrom like '%" + key + "%'";
			} else {
				strWhere += " or sFrom like '%" + key + "%'";
			}
			if (strWhere.equals("")) {
				strWhere = " where " + "Subject like '%" + key + "%'";
			} else {
				strWhere += " or Subject like '%" + key + "%') ";
			}
			if (startDate != null) {
				// Date limits filter on MessageDate in milliseconds. The end limit adds 86,400,000
				// ms, so an end date parsed as local midnight admits messages up to, but not
				// including, the next midnight.
				strWhere += " and MessageDate>=" + startDate.getTime();
			}
			if (endDate != null) {
				strWhere += " and MessageDate<" + (endDate.getTime() + 24 * 60 * 60 * 1000);
			}
		} else {
			// Without a key, the first date limit present opens the where clause and a second one
			// is ANDed to it.
			if (startDate != null) {
				strWhere += " where MessageDate>=" + startDate.getTime();
			}
			if (endDate != null) {
				if (startDate == null) {
					strWhere += " where MessageDate<" + (endDate.getTime() + 24 * 60 * 60 * 1000);
				} else {
					strWhere += " and MessageDate<" + (endDate.getTime() + 24 * 60 * 60 * 1000);
				}
			}
		}

		String strSql = null;

		// Both forms select the same eleven columns; the account columns are not read, so returned
		// items do not get them from the row.
		if (strWhere.equals("")) {
			strSql = "select MailFileName ,ModifyTime,Subject,sFrom,sTo,HasAttach,Size,"
					+ "MailFlag,MessageDate,ReceviceDate,OhterHeader from spambox order by MessageDate desc " + sLimit;
		} else {
			strSql = "select MailFileName ,ModifyTime,Subject,sFrom,sTo,HasAttach,Size,MailFlag,"
					+ "MessageDate,ReceviceDate,OhterHeader from spambox " + strWhere + " order by MessageDate desc "
					+ sLimit;
		}

		Connection conn = null;

		ArrayList alRet = new ArrayList();

		// A failed connection returns null, while a query failure returns whatever rows were read
		// before it, so callers see both outcomes.
		try {
			conn = getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			Statement stm = conn.createStatement();
			ResultSet rs = stm.executeQuery(strSql);
			IndexItem ii = null;
			int iTemp = 0;
			while (rs.next()) {
				ii = new IndexItem();
				ii.m_sMailFileName = rs.getString("MailFileName");
				ii.m_lModifyTime = rs.getLong("ModifyTime");
				ii.m_sSubject = rs.getString("Subject");
				ii.m_sFrom = rs.getString("sFrom");
				ii.m_sTo = rs.getString("sTo");

				// Any nonzero HasAttach counts as having an attachment.
				iTemp = rs.getInt("HasAttach");
				if (iTemp == 0) {
					ii.m_bHasAttach = false;
				} else {
					ii.m_bHasAttach = true;
				}

				ii.m_lSize = rs.getLong("Size");
				ii.m_iMailFlag = rs.getInt("MailFlag");
				ii.m_dMessageDate = new Date(rs.getLong("MessageDate"));
				ii.m_dReceviceDate = new Date(rs.getLong("ReceviceDate"));

				// The stored OhterHeader text is parsed back into the item's other-header map.
				ii.parseOtherHeader_String(rs.getString("OhterHeader"));

				alRet.add(ii);
			}
			rs.close();
			stm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return alRet;
	}
	
	/**
	 * Lists full rows, account columns included, whose ReceviceDate lies in lastTime..thisTime
	 * inclusive, newest message first. The account filter applies only when needaccounts is
	 * non-empty and flag is false; otherwise rows for every account come back. It has no DaldaZo
	 * branch and goes straight to the H2 table.
	 */
	public static ArrayList getAbstractList(long thisTime, long lastTime, String needaccounts, boolean flag) {
		
		String strWhere = "";
		String strSql = null;
		strSql = "select UserAccount, Username, Domain, MailFileName ,ModifyTime,Subject,sFrom,sTo,"
				+ "HasAttach,Size,MailFlag,MessageDate,ReceviceDate,OhterHeader from spambox"
				+ " where ReceviceDate>=" + lastTime + " and ReceviceDate<=" + thisTime;
		
		String[] strTo = null;
		if (!(needaccounts == null || "".equals(needaccounts)) && !flag) {
			// Quotes in the account are doubled so the value stays inside the SQL string literal.
			strWhere = " and UserAccount='" + needaccounts.replace("'", "''") + "'";
			strSql += strWhere;
		}
		strSql += " order by MessageDate desc ";

		Connection conn = null;

		ArrayList alRet = new ArrayList();

		try {
			conn = getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			Statement stm = conn.createStatement();
			ResultSet rs = stm.executeQuery(strSql);
			IndexItem ii = null;
			int iTemp = 0;
			while (rs.next()) {
				ii = new IndexItem();
				ii.UserAccount = rs.getString("UserAccount");
				ii.Username = rs.getString("Username");
				ii.Domain = rs.getString("Domain");
				ii.m_sMailFileName = rs.getString("MailFileName");
				ii.m_lModifyTime = rs.getLong("ModifyTime");
				ii.m_sSubject = rs.getString("Subject");
				ii.m_sFrom = rs.getString("sFrom");
				ii.m_sTo = rs.getString("sTo");

				iTemp = rs.getInt("HasAttach");
				if (iTemp == 0) {
					ii.m_bHasAttach = false;
				} else {
					ii.m_bHasAttach = true;
				}

				ii.m_lSize = rs.getLong("Size");
				ii.m_iMailFlag = rs.getInt("MailFlag");
				ii.m_dMessageDate = new Date(rs.getLong("MessageDate"));
				ii.m_dReceviceDate = new Date(rs.getLong("ReceviceDate"));

				ii.parseOtherHeader_String(rs.getString("OhterHeader"));

				alRet.add(ii);
			}
			rs.close();
			stm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return alRet;
	}
	/**
	 * Returns the distinct non-null accounts with spam received in lastTime..thisTime inclusive.
	 * In DaldaZo mode the millisecond bounds are divided by 1000, so 1,500,999 ms becomes 1,500
	 * seconds, and a failure yields an empty list. In H2 mode a failed connection yields null
	 * instead.
	 */
	public static ArrayList getCount(long thisTime, long lastTime) {

		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
			try {
				return DaldaZoUtil.getdistinctuseraccount_box("@@spambox", (int)(lastTime / 1000), (int)(thisTime / 1000));
			} catch (Exception e) {
				e.printStackTrace();
				return new ArrayList();
			}
		}

		String strSql = "select distinct UserAccount from spambox"
				+ " where ReceviceDate>=" + lastTime + " and ReceviceDate<=" + thisTime;

		ArrayList alRet = new ArrayList();
		Connection conn = null;

		try {
			conn = getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		try {
			Statement stm = conn.createStatement();
			ResultSet rs = stm.executeQuery(strSql);
			while (rs.next()) {
				String result = rs.getString("UserAccount");
				// Rows with a null account, such as rows that existed before the account columns
				// were added, are left out.
				if (result != null) {
					alRet.add(result);
				}
			}
			rs.close();
			stm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return alRet;
	}
	/**
	 * Counts items matching the key, with no date limits.
	 */
	public static int getItemNum(String key) {
		return getItemNum(key, null, null);
	}
	/**
	 * Counts items by building the same key and date where clause as getItemList in H2 mode.
	 * Returns 0 when the connection or query fails.
	 */
	public static int getItemNum(String key, String starttime, String endtime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date startDate = null;
		Date endDate = null;
		try {
			if (starttime != null && !"".equals(starttime)) {
				startDate = sdf.parse(starttime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			startDate = null;
		}
		try {
			if (endtime != null && !"".equals(endtime)) {
				endDate = sdf.parse(endtime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			endDate = null;
		}

		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {

			long lStartrcpttime = 0;
			if (startDate != null) {
				lStartrcpttime = startDate.getTime();
				lStartrcpttime /= 1000;
			}
			long lEndrcpttime = 0;
			if (endDate != null) {
				lEndrcpttime = endDate.getTime() + 24 * 60 * 60 * 1000;
				lEndrcpttime /= 1000;
			}
			int iNum = 0;
			// In DaldaZo mode the count comes from getmsgnum on "@@spambox", folder "new" and flag
			// -1, with the same second-based bounds as getItemList.
			try {
				iNum = DaldaZoUtil.getmsgnum("@@spambox", null, "new", -1, key, (int) lStartrcpttime,
						(int) lEndrcpttime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return iNum;
		}

		String strWhere = "";
		if (key != null && !key.equals("")) {
			key = key.replace("'", "''");
			if (strWhere.equals("")) {
				strWhere = " where " + "(sTo like '%" + key + "%'";
			} else {
				strWhere += " or sTo like '%" + key + "%'";
			}
			if (strWhere.equals("")) {
				strWhere = " where " + "sFrom like '%" + key + "%'";
			} else {
				strWhere += " or sFrom like '%" + key + "%'";
			}
			if (strWhere.equals("")) {
				strWhere = " where " + "Subject like '%" + key + "%'";
			} else {
				strWhere += " or Subject like '%" + key + "%') ";
			}
			if (startDate != null) {
				strWhere += " and MessageDate>=" + startDate.getTime();
			}
			if (endDate != null) {
				strWhere += " and MessageDate<" + (endDate.getTime() + 24 * 60 * 60 * 1000);
			}
		} else {
			if (startDate != null) {
				strWhere += " where MessageDate>=" + startDate.getTime();
			}
			if (endDate != null) {
				if (startDate == null) {
					strWhere += " where MessageDate<" + (endDate.getTime() + 24 * 60 * 60 * 1000);
				} else {
					strWhere += " and MessageDate<" + (endDate.getTime() + 24 * 60 * 60 * 1000);
				}
			}
		}

		// count(*) is aliased to i so the result can be read by that column name below.
		String strSql = "select count(*) as i  from spambox " + strWhere;

		Connection conn = null;

		int iNum = 0;

		try {
			conn = getConnection();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		try {
			Statement stm = conn.createStatement();
			ResultSet rs = stm.executeQuery(strSql);
			int iTemp = 0;
			if (rs.next()) {
				iNum = rs.getInt("i");
			}
			rs.close();
			stm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return iNum;
	}

}
