/*
 * Manages bulletins. Each bulletin is kept in two places: a row in the bulletin table, reached
 * through BulletinDB, and a stored message file under the bulletin folder, either in its public
 * subfolder or in domain/<domain>. init must run before the rest, because it creates the folders,
 * creates or upgrades the table, and creates bulletin_read_log. composeBulletin and modifyBulletin
 * first write the message file with Message.SendMsg, then insert or update the row keyed by the
 * message id. showBulletin and getMsgWhole_forEditor open that file and park the Message in the
 * session under "bulletinmsg", where showContent and getMsgBody later read it. The list, count,
 * pinning and read-log methods work on the table alone.
 */
package dorvetix.bulletin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.log.DomainLog;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mime.Message;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * 公告操作的工具类
 */
public class BulletinUtil {
	/**
	 * Builds the root folder for bulletin storage from the mail server path in MailMain.s_config
	 * plus "bulletin". Every message-file path in this class is built under this root, so changing
	 * it moves all stored bulletins.
	 */
	public static String getBulletinPath() {
		return MailMain.s_config.getMailServerPath()
				+ SysConts.FILE_SEPARATOR + "bulletin";
	}

	/**
	 * Creates the root folder and its db, domain and public subfolders when they are missing, so
	 * repeated calls leave existing content alone. File.mkdir creates one level only, which is why
	 * the root is made first; the mail server path itself must already exist. mkdir reports
	 * failure by returning false, and that result is ignored here.
	 */
	public static void initPath() {
		String bulletinpath = BulletinUtil.getBulletinPath();
		File file = new File(bulletinpath);
		if (!file.exists()) {
			file.mkdir();
		}
		String spath = bulletinpath + SysConts.FILE_SEPARATOR + "db";
		file = new File(spath);
		if (!file.exists()) {
			file.mkdir();
		}
		spath = bulletinpath + SysConts.FILE_SEPARATOR + "domain";
		file = new File(spath);
		if (!file.exists()) {
			file.mkdir();
		}
		spath = bulletinpath + SysConts.FILE_SEPARATOR + "public";
		file = new File(spath);
		if (!file.exists()) {
			file.mkdir();
		}
	}

	/**
	 * Prepares storage, then makes the schema match what the rest of the class reads and writes.
	 * Each step probes a table or column with a query that cannot return rows. If the probe
	 * throws, it runs the matching CREATE or ALTER and swallows any error from it, so one failed
	 * upgrade step does not stop the later ones. Auto-commit is on, so each DDL statement takes
	 * effect as soon as it runs.
	 */
	public static void init() {
		BulletinDB.init();
		BulletinUtil.initPath();
		Connection conn = null;
		Statement stm = null;
		try {
			conn = BulletinDB.getConnection();
			conn.setAutoCommit(true);
			stm = conn.createStatement();
			try {
				// "where 1=2" is never true, so this reads no data; it only throws when the table
				// does not exist.
				String strSql = "select id from bulletin where 1=2";
				stm.executeQuery(strSql);
			} catch (Exception e) {
				try {
					// The CREATE already lists every column that the later probes check, so on a
					// fresh database all of those probes succeed and no ALTER runs.
					String strSql = " create table bulletin " + " (" + "id "
							+ "varchar(50) primary key," + "sender "
							+ "varchar(50)," + "domain "
							+ "varchar(50)," + "itype"
							+ " int, sendtime " + "bigint," + "subject "
							+ "varchar(255) ," + "msgid "
							+ "varchar(50)," + "attach" + " int,"
							+ "subtype int," + "readnum"
							+ " int," + "context"
							+ " text,"+ "publishtime"
							+ " bigint,"+ "publisher"
							+ " varchar(50)," + "subtitle" + " varchar(50),"+ "toptime"
							+ " bigint" + ")";
					stm.executeUpdate(strSql);
				} catch (Exception eInner) {
				}

			}
			
			// From here on, each block adds one column that an older table may lack. The probes
			// are independent, so a table missing several columns gets all of them in one init
			// call.
			try {
				String strSql = "select subtype from bulletin where 1=2";
				stm.executeQuery(strSql);
			} catch (Exception tabe) {
				try {
					String alter = "alter table bulletin add subtype int ";
					stm.executeUpdate(alter);
				} catch (Exception luke) {
				}
			}
			try {
				String strSql = "select readnum from bulletin where 1=2";
				stm.executeQuery(strSql);
			} catch (Exception tabe) {
				try {
					String alter = "alter table bulletin add readnum int ";
					stm.executeUpdate(alter);
				} catch (Exception luke) {
				}
			}
			
			try {
				String strSql = "select context from bulletin where 1=2";
				stm.executeQuery(strSql);
			} catch (Exception tabe) {
				try {
					String alter = "alter table bulletin add context text ";
					stm.executeUpdate(alter);
				} catch (Exception luke) {
				}
			}
			try {
				String strSql = "select publishtime from bulletin where 1=2";
				stm.executeQuery(strSql);
			} catch (Exception tabe) {
				try {
					String alter = "alter table bulletin add publishtime bigint ";
					stm.executeUpdate(alter);
				} catch (Exception luke) {
				}
			}
			
			try {
				String strSql = "select publisher from bulletin where 1=2";
				stm.executeQuery(strSql);
			} catch (Exception tabe) {
				try {
					String alter = "alter table bulletin add publisher varchar(50) ";
					stm.executeUpdate(alter);
				} catch (Exception luke) {
				}
			}
			
			try {
				String strSql = "select subtitle  from bulletin where 1=2";
				stm.executeQuery(strSql);
			} catch (Exception tabe) {
				try {
					String alter = "alter table bulletin add subtitle varchar(50) ";
					stm.executeUpdate(alter);
					// The primary key on id is added in the same try as the subtitle column. It is
					// attempted only when subtitle was missing, and it is skipped if adding
					// subtitle throws.
					String strSql2 = "alter table bulletin add primary key (id)";
					stm.executeUpdate(strSql2);
				} catch (Exception luke) {
				}
			}
			try {
				String strSql = "select toptime from bulletin where 1=2";
				stm.executeQuery(strSql);
			} catch (Exception tabe) {
				try {
					String alter = "alter table bulletin add toptime bigint ";
					stm.executeUpdate(alter);
				} catch (Exception luke) {
				}
			}
			
			// The read log holds one row per read event, with f_id as its key.
			// findBulletinByAccount and delBulletinReadLog query it by account and by bulletin id.
			try{
				String strSql = "select * from bulletin_read_log where 1=2";
				stm.executeQuery(strSql);
			}catch(Exception taber){
				try{
					String strCreate = "create table bulletin_read_log "
						+" (f_id varchar(50) primary key,f_bid varchar(50)"
						+",f_account varchar(128),f_logtime bigint"
						+")";
					stm.executeUpdate(strCreate);
				}catch(Exception tabe2){
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs after both the normal path and the outer catch, so the statement and connection are
		// released even when a probe sequence fails. No result set is passed because the probe
		// results are never kept.
		BulletinDB.close(null, stm, conn);
	}

	/**
	 * Returns one page of bulletins, newest sendtime first, without the body text. iPerPage of
	 * zero or less means no LIMIT, so every row is returned. iStartPage is 1-based: page 3 with 20
	 * per page gives "limit 20 offset 40". A start page of zero or less with a positive page size
	 * returns the first page. A null or empty domain lists all bulletins. Any other domain lists
	 * that domain's rows plus the public ones stored with an empty domain. On error the stack
	 * trace is printed and the rows read so far are returned.
	 */
	public static ArrayList getBulletinlist(String domain, int iStartPage,
			int iPerPage) {
		ArrayList alRet = null;
		alRet = new ArrayList();
		String strSql = null;
		if (domain == null) {
			domain = "";
		}
		String sLimit = "";
		if (iPerPage > 0) {
			sLimit = " limit " + iPerPage;
			if (iStartPage > 0) {
				sLimit += " offset " + (iStartPage - 1) * iPerPage;
			}
		}
		if (domain.equals("")) {
			strSql = "select id ,sender,domain,itype "
					+ ",sendtime ,subject,msgid,attach,readnum from bulletin order by sendtime DESC "
					+sLimit;
		} else {
			strSql = "select id ,sender,domain,itype "
					+ ",sendtime ,subject,msgid,attach,readnum from bulletin where domain='' or domain='"
					+ domain + "' order by sendtime DESC "+sLimit;
		}
		Connection conn = null;
		ResultSet rs = null;
		Statement stm = null;
		try {
			conn = BulletinDB.getConnection();
			stm = conn.createStatement();
			rs = stm.executeQuery(strSql);
			BulletinItem bi = null;
			int iTemp = 0;
			while (rs.next()) {
				bi = new BulletinItem();
				bi.id = rs.getString("id");
				bi.subject = rs.getString("subject");
				// msgid is filled from the id column, not the msgid column; composeBulletin writes
				// the same message id into both.
				bi.msgid = rs.getString("id");
				bi.sender = rs.getString("sender");
				bi.domain = rs.getString("domain");
				bi.iType = rs.getInt("itype");
				// Times are stored as epoch milliseconds in bigint columns and turned back into
				// Date objects here.
				bi.sendtime = Util.getDateFromLong(rs.getLong("sendtime"));
				bi.attach = rs.getInt("attach");
				bi.readnum = rs.getInt("readnum");
				// The file size is computed by the item itself, last, after the other fields are
				// filled in.
				bi.filesize = bi.getFileSize();
				alRet.add(bi);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		BulletinDB.close(rs, stm, conn);
		return alRet;
	}

	/** 按条件查看公告列表
	 */
	public static ArrayList getBulletinlistByCondi(
			String type,String subject, String context,String publisher,
			String publishtime, String domain, String sender,
			int iStartPage,	int iPerPage) {
		// Reads the windows that decide the isNew and isTop flags below. If either read throws,
		// both end as 0: a failure in the first skips the second, and a failure in the second
		// resets the first.
		BulletinConf bc=BulletinConfUtil.getBulletinConf();
		long keepNewTimeMs=0;
		long keepTopTimeMs=0;
		try{
			keepNewTimeMs=Long.valueOf(bc.getKeepNewTimeMilliseconds());
			keepTopTimeMs=Long.valueOf(bc.getKeepTopTimeMilliseconds());
		}catch(Exception e){
			keepNewTimeMs=0;
		}
		
		ArrayList alRet = null;
		alRet = new ArrayList();
		String strSql = null;
		String sLimit = "";
		// Same 1-based paging as getBulletinlist: start page 2 with 10 per page gives "limit 10
		// offset 10".
		if (iPerPage > 0) {
			sLimit = " limit " + iPerPage;
			if (iStartPage > 0) {
				sLimit += " offset " + (iStartPage - 1) * iPerPage;
			}
		}
		// "where 1=1" lets each optional filter be appended as " and ..." without tracking whether
		// it is the first condition. Each filter applies only when its argument is neither null
		// nor empty.
		strSql = " select id ,sender,domain,itype "
			+ ",sendtime ,subject,msgid,attach "
			+ ",subtype,readnum "
			+ ",publishtime,publisher "
			+ ",subtitle ,toptime from bulletin where 1=1 ";
		// 查询参数，按出现顺序绑定
		List params = new ArrayList();
				
		if (domain != null && !"".equals(domain)) {
			// Keeps public bulletins, stored with an empty domain, alongside those of the
			// requested domain.
			strSql+=" and (domain='' or domain=?) ";
			params.add(domain);
		}
		
		if (type != null && !"".equals(type)) {
			// The type text is converted with Util.getInt4String and written into the SQL as a
			// number, so it adds no entry to params.
			strSql+=" and subtype="+Util.getInt4String(type.trim())+" "; 
		}
		if (subject != null && !"".equals(subject)) {
			// Wrapping the trimmed text in % makes LIKE match it anywhere: " sale " becomes
			// "%sale%". The same holds for the context and publisher filters below.
			strSql+=" and subject like ? "; 
			params.add("%"+subject.trim()+"%");
		}
		if (context != null && !"".equals(context)) {
			strSql+=" and context like ? "; 
			params.add("%"+context.trim()+"%");
		}
		if (publisher != null && !"".equals(publisher)) {
			strSql+=" and publisher like ? "; 
			params.add("%"+publisher.trim()+"%");
		}
		
		// Turns a "yyyy-MM-dd" day into the half-open range from that midnight up to, but not
		// including, the next midnight, in the server's default time zone. setDate(day + 1) rolls
		// over month and year ends. If parsing fails, both bounds stay 0, and "publishtime >= 0
		// and publishtime < 0" matches no row.
		if (publishtime != null && !"".equals(publishtime)) {
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			Date date=null;
			long oneDateBegin=0;
			long oneDateEnd=0;
			try {
				date = sdf.parse(publishtime);
				oneDateBegin=date.getTime();
				date.setDate(date.getDate()+1);
				oneDateEnd=date.getTime();
			} catch (ParseException e) {}
			// The fragment before this one ends in a space, so the missing leading space still
			// yields valid SQL.
			strSql+= "and (publishtime >="+oneDateBegin+" and publishtime<"+oneDateEnd+")";
		}
		if (sender != null && !"".equals(sender)) {
			strSql+=" and sender =? "; 
			params.add(sender.trim());
		}
		// Pinned rows come first, ordered by pin time; unpinned rows carry toptime 0 because
		// setBulletinTop, composeBulletin and modifyBulletin store 0 when a bulletin is not
		// pinned. Ties then sort by publish time, then send time, newest first.
		strSql+=" order by toptime DESC,publishtime DESC,sendtime DESC "+sLimit;
		
		Connection conn = null;
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			
			conn = BulletinDB.getConnection();
			stm = conn.prepareStatement(strSql);
			// Each "?" was appended together with its value, so params index i binds to
			// placeholder i + 1.
			for (int i = 0; i < params.size(); i++) {
				stm.setString(i + 1, (String) params.get(i));
			}
			rs = stm.executeQuery();
			BulletinItem bi = null;
			int iTemp = 0;
			while (rs.next()) {
				bi = new BulletinItem();
				bi.id = rs.getString("id");
				bi.subject = rs.getString("subject");
				bi.msgid = rs.getString("id");
				bi.sender = rs.getString("sender");
				bi.domain = rs.getString("domain");
				bi.subtitle = rs.getString("subtitle");
				bi.iType = rs.getInt("itype");
				bi.sendtime = Util.getDateFromLong(rs.getLong("sendtime"));
				bi.attach = rs.getInt("attach");
				bi.subtype = rs.getInt("subtype");
				bi.readnum = rs.getInt("readnum");
				bi.publishtime = Util.getDateFromLong(rs.getLong("publishtime"));
				bi.publisher = rs.getString("publisher");
				
				// A row counts as new while publishtime + keepNewTimeMs is at or after now. For
				// example, with a one-day window (86,400,000 ms), a bulletin stays new for one day
				// after its publish time. Pinning works the same way with toptime and
				// keepTopTimeMs, so a toptime of 0 reads as not pinned once now exceeds the
				// window. A null publish date counts as time 0.
				long l_toptime=rs.getLong("toptime");
				long current=System.currentTimeMillis();
				long l_publishtime=0;
				
				if(bi!=null && bi.publishtime!=null){
					l_publishtime=bi.publishtime.getTime();
				}
				if(l_publishtime+keepNewTimeMs>=current){
					bi.isNew=1;
				}else{
					bi.isNew=0;
				}
				if(l_toptime+keepTopTimeMs>=current){
					bi.isTop=1;
				}else{
					bi.isTop=0;
				}
			
				bi.filesize = bi.getFileSize();
				alRet.add(bi);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		BulletinDB.close(rs, stm, conn);
		return alRet;
	}

	
	
	/**
	 * Loads one full bulletin row, including its body text in context. It returns null for a null
	 * id or an id with no matching row, and also when the query throws, after printing the stack
	 * trace.
	 */
	public static BulletinItem getBulletinItem(String id) {
		if (id == null) {
			return null;
		}
		String strSql = "select id ,context,sender,domain,itype "
				+ ",sendtime ,subject,subtitle,subtype,msgid,attach ,readnum ,publisher,publishtime,context " + "from bulletin where id=?";
		Connection conn = null;
		BulletinItem bi = null;
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			conn = BulletinDB.getConnection();
			stm = conn.prepareStatement(strSql);
			stm.setString(1, id);
			rs = stm.executeQuery();
			if (rs.next()) {
				bi = new BulletinItem();
				bi.id = rs.getString("id");
				bi.subject = rs.getString("subject");
				bi.subtitle = rs.getString("subtitle");
				bi.subtype=rs.getInt("subtype");
				bi.msgid = rs.getString("id");
				bi.sender = rs.getString("sender");
				bi.domain = rs.getString("domain");
				bi.iType = rs.getInt("itype");
				bi.sendtime = Util.getDateFromLong(rs.getLong("sendtime"));
				bi.attach = rs.getInt("attach");
				bi.readnum = rs.getInt("readnum");
				bi.publishtime= Util.getDateFromLong(rs.getLong("publishtime"));
				bi.subtitle=rs.getString("subtitle");			
				bi.context=rs.getString("context");	
				bi.publisher=rs.getString("publisher");
				bi.filesize = bi.getFileSize();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		BulletinDB.close(rs, stm, conn);
		return bi;
	}
	
	/**
	 * Stores the caller's readnum plus one rather than incrementing in SQL, so the caller must
	 * pass the currently stored count: passing 5 writes 6. Errors are swallowed.
	 */
	public static void updateBulletinReadNum(String id,int readnum){
		String strSql = "update bulletin set readnum = "+(readnum+1)+" where id=?";
		Connection conn = null;
		PreparedStatement stm = null;
		try {
			conn = BulletinDB.getConnection();
			stm = conn.prepareStatement(strSql);
			stm.setString(1, id);
			stm.executeUpdate();
		} catch (Exception e) {
		}
		BulletinDB.close(null, stm, conn);
	}

	/**
	 * Counts rows using the same domain rule as getBulletinlist, so the result can be used to work
	 * out that list's page count. Errors leave the count at 0.
	 */
	public static int getTotal(String domain) {
		int iTotal = 0;
		String strSql = null;
		if (domain == null) {
			domain = "";
		}
		if (domain.equals("")) {
			strSql = "select count(id) as c from bulletin";
		} else {
			strSql = "select count(id) as c from bulletin where domain='' or domain='"
					+ domain + "'";
		}
		Connection conn = null;
		Statement stm = null;
		ResultSet rs = null;
		try {
			conn = BulletinDB.getConnection();
			stm = conn.createStatement();
			rs = stm.executeQuery(strSql);
			if (rs.next()) {
				iTotal = rs.getInt("c");
			}
		} catch (Exception e) {
		}
		BulletinDB.close(rs, stm, conn);
		return iTotal;
	}
	
	/**
	 * Counts bulletins whose publish time falls strictly within the last keepNewTime milliseconds,
	 * across all domains. The parameter is an int, so it can express at most about 24.8 days
	 * (2,147,483,647 ms). now - keepNewTime is computed as a long.
	 */
	public static int getNewsNum(int keepNewTime){
		long now=System.currentTimeMillis();
		int iTotal=0;
		String strSql=null;
		strSql="select count(id) as c from bulletin where publishtime >"+(now-keepNewTime);
		Connection conn=null;
		Statement stm=null;
		ResultSet rs=null;
		try {
			conn = BulletinDB.getConnection();
			stm = conn.createStatement();
			rs = stm.executeQuery(strSql);
			if (rs.next()) {
				iTotal = rs.getInt("c");
			}
		} catch (Exception e) {
		}
		BulletinDB.close(null, stm, conn);
		return iTotal;
	}
	
	/** 按条件统计公告数量
	 */
	public static int getTotal(String type,String subject,
			String context,String publisher,String publishtime,String domain,String sender) {
		int iTotal = 0;
		String strSql = "select count(id) as c from bulletin where 1=1 ";
		// 查询参数，按出现顺序绑定
		List params = new ArrayList();
		if (domain != null && !"".equals(domain)) {
			strSql+=" and (domain='' or domain=?) ";
			params.add(domain);
		}
		if (type != null && !"".equals(type)) {
			strSql+=" and subtype="+Util.getInt4String(type.trim())+" "; 
		}
		if (subject != null && !"".equals(subject)) {
			strSql+=" and subject like ? "; 
			params.add("%"+subject.trim()+"%");
		}
	
		if (context != null && !"".equals(context)) {
			strSql+=" and context like ? "; 
			params.add("%"+context.trim()+"%");
		}
		
		if (publisher != null && !"".equals(publisher)) {
			strSql+=" and publisher like ? "; 
			params.add("%"+publisher.trim()+"%");
		}
		
		// An unparsable day prints a stack trace and leaves both bounds at 0, so no row is
		// counted, which matches the list query.
		if (publishtime != null && !"".equals(publishtime)) { 
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			Date date=null;
			long dateL=0;
			long dateEnd=0;
			try {
				date = sdf.parse(publishtime);
				dateL=date.getTime();
				date.setDate(date.getDate()+1);
				dateEnd=date.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			strSql+= "and (publishtime >="+ dateL+" and publishtime<"+dateEnd+")"; 
		}
		if (sender != null && !"".equals(sender)) {
			strSql+=" and sender =? "; 
			params.add(sender.trim());
		}
		Connection conn = null;
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			conn = BulletinDB.getConnection();
			stm = conn.prepareStatement(strSql);
			for (int i = 0; i < params.size(); i++) {
				stm.setString(i + 1, (String) params.get(i));
			}
			rs = stm.executeQuery();
			if (rs.next()) {
				iTotal = rs.getInt("c");
			}
		} catch (Exception e) {
		}
		BulletinDB.close(rs, stm, conn);
		return iTotal;
	}

	/**
	 * Loads a bulletin's stored message for editing. It opens the message file, extracts its parts
	 * into the session's temporary attach folder, and registers the resulting editor URLs in the
	 * session. The Message is then stored under "bulletinmsg" and "msg", and the id under
	 * "bulletinid". Missing login answers with an AJAX failure. A missing message file returns
	 * without writing any response. Any other error is logged with code 1901 in the configured log
	 * language.
	 */
	public static void getMsgWhole_forEditor(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}
		// 定义变量
		String strTempMsgFile = "";
		try {
			String id = WebUtil.getParameter(request, true, "id");
			BulletinItem bi=BulletinUtil.getBulletinItem(id);
			if (bi!=null) {
				ms.removeBulletinMsg(id);
			}
			StringBuffer sb=new StringBuffer();
			String bulletinpath=BulletinUtil.getBulletinPath();
			sb.append(bulletinpath);
			// An empty or "root" domain maps to the public folder; any other domain maps to
			// domain/<domain>. The file is named by msgid. deleteBulletinMsg, showBulletin,
			// getMsgBody, composeBulletin and modifyBulletin all use this same layout.
			if (bi.domain.equals("") || bi.domain.equals("root")) {
				sb.append(SysConts.FILE_SEPARATOR);
				sb.append("public");
			}else
			{
				sb.append(SysConts.FILE_SEPARATOR);
				sb.append("domain");
				sb.append(SysConts.FILE_SEPARATOR);
				sb.append(bi.domain);
			}
		    sb.append(SysConts.FILE_SEPARATOR);
		    sb.append(bi.msgid);
			String strMailFolderPath = sb.toString();
			// mkdir creates a single level, so ms.temp_path must already exist for the attach
			// folder to be created.
			String path = ms.temp_path+SysConts.FILE_SEPARATOR+"attach";
			File file = new File(path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
			file = new File(path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
			file = new File(path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
			// URL prefix written into links for the extracted parts: temp/<session
			// id>/<uid>@<domain>/bulletin/<bulletin id>/.
			String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid() + "@"
					+ userinfo.domain+ "/bulletin/"+bi.id+"/";
			File flMsg = new File(strMailFolderPath);
			if (!flMsg.exists()) {
				return;
			}
			Message msg=null;
			strTempMsgFile = flMsg.getAbsolutePath();
			// 创建Message对象
			msg = new Message(Message.MSG_MAILDIR);
			if (ms != null) {
				msg.m_Session_id = ms.session_id;
			}
			msg.m_iMsgid = id;
			msg.m_Mbtype = "bulletin";
			msg.m_EditorPath = ms.getEditorTempPath();
			msg.m_EditorSession = ms.session_id;
			try {
				// Extraction failures are ignored, so the session still receives the Message even
				// if its parts could not all be written out.
				msg.OpenWholeHref(strTempMsgFile, path, href_prefix);
			} catch (Exception e) {
			}

			// Each URL-to-file-name pair produced during extraction is copied into the session's
			// m_hsEditorUpload under the same key.
			if (msg.m_hsRetEditorPath != null) {
				Enumeration enumx = msg.m_hsRetEditorPath.keys();
				String strUrl = null;
				String strFileName = null;
				while (enumx.hasMoreElements()) {
					strUrl = (String) enumx.nextElement();
					strFileName = (String) msg.m_hsRetEditorPath.get(strUrl);
					ms.m_hsEditorUpload.put(strUrl, strFileName);
				}
			}
			// The old entries are removed first, so the session holds only the message just
			// opened.
			ms.removeAttribute("bulletinid");
			ms.removeAttribute("bulletinmsg");
			ms.setAttribute("bulletinmsg", msg);
			ms.setAttribute("msg", msg);
			ms.setAttribute("bulletinid", id);
		} catch (Exception e) {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_log.log("0", 1, 1901,
						"打开邮件失败(" + strTempMsgFile + ")", e);
			} else {
				MailMain.s_log.log("0", 1, 1901,
						"fail to open mail(" + strTempMsgFile + ")", e);
			}
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the stored message file of an existing bulletin; the table row is left for the
	 * caller to delete. File.delete returns false without throwing when the file is absent.
	 */
	public static void deleteBulletinMsg(String id) {
		BulletinItem bi=BulletinUtil.getBulletinItem(id);
		StringBuffer sb=new StringBuffer();
		String bulletinpath=BulletinUtil.getBulletinPath();
		sb.append(bulletinpath);
		if (bi.domain.equals("") || bi.domain.equals("root")) {
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("public");
		}else
		{
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("domain");
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(bi.domain);
		}
	    sb.append(SysConts.FILE_SEPARATOR);
	    sb.append(bi.msgid);
		String strBulletinFile = sb.toString();
		File fBulletin=new File(strBulletinFile);
		fBulletin.delete();
	}
	
	/**
	 * Deletes every bulletin named by the repeated "id" request parameter. For each id it removes
	 * the message file first, then the row. A domain administrator can delete only rows of their
	 * own domain, which is checked both in the loop and in the SQL. Per-id errors are skipped, so
	 * one bad id does not stop the rest. It then answers with AJAX or an info page and logs the
	 * action.
	 */
	public static void deleteBulletin(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response,"info.loginfail", null, 0);
			return;
		}
		String[] strIds=null;
		strIds=request.getParameterValues("id");
		String strSql=null;
		if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) {
			strSql="delete from bulletin where domain=? and id=?";
		}else
		{
			strSql="delete from bulletin where id=?";
		}
		Connection conn = null;
		try{
			conn = BulletinDB.getConnection();
			PreparedStatement stm=conn.prepareStatement(strSql);
			// Placeholder 1 holds the domain for a domain administrator, which moves the id to
			// placeholder 2. The loop also reads idIndex == 2 to mean "domain-restricted".
			int idIndex=1;
			if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) {
				stm.setString(1, userinfo.domain);
				idIndex=2;
			}
			for(int i=0;i<strIds.length;i++){
				try{
					BulletinItem delItem=BulletinUtil.getBulletinItem(strIds[i]);
					// Skips ids with no row and, for a domain administrator, bulletins of another
					// domain, so neither their file nor their row is touched.
					if (delItem==null || (idIndex==2 && !userinfo.domain.equals(delItem.domain))) {
						continue;
					}
					BulletinUtil.deleteBulletinMsg(strIds[i]);
					stm.setString(idIndex, strIds[i]);
					stm.executeUpdate();
				}catch (Exception edel) {
				}
			}
			BulletinDB.close(null, stm, conn);
		}catch (Exception e) {
		}
		
		//ajax处理
		String intertype = WebUtil.getParameter(request, true,"intertype");
		if(intertype != null && intertype.equals("ajax")){
    		AjaxUtil.ajaxSuccess(request, response, "delsuccess", null);
    	}
		else
		{
			String returnUrl = ms.style_path + "bulletinlist.jsp";
			XInfo.gotoInfo(ms, request, response, "info.delbulletinsus", returnUrl, 0);
		}
		
		
		// The log is written after the response has been sent. The Chinese message lists the
		// deleted ids joined with commas.
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log("0", 2,12031," (" +userinfo.getUseraccount_str()+")删除ID为："+StringUtils.join(strIds, ",")+"的公告");
		} else {
			MailMain.s_log.log("0", 2,12031,"delete bulletin (" +userinfo.getUseraccount_str()+")");
		}
		if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) {
			DomainLog.log(userinfo,userinfo.domain,"delete bulletin (" +userinfo.getUseraccount_str()+")");
		}
	}
	
	
	
	/**
	 * 批量置顶
	 */
	public static List setBulletinTop(boolean isTop,String[] ids){
		// Pinning stamps the current time into toptime, and unpinning stores 0, which both the
		// list ordering and the isTop check treat as not pinned. Ids whose update throws are
		// collected and returned. An id with no matching row updates nothing without error, so it
		// is not listed. A null array, or a failure to get the connection, returns an empty list.
		List failId=new ArrayList();
		if(ids==null){
			return failId;
		}
		long l_toptime=0;
		if(isTop){
			l_toptime=System.currentTimeMillis();
		}
		String sql="update bulletin set toptime=? where id=? ";
		Connection conn=null;
		PreparedStatement ps=null;
		try {
			conn = BulletinDB.getConnection();
			ps = conn.prepareStatement(sql);
			for(int i=0;i<ids.length;i++){
				try{
					ps.setLong(1, l_toptime);
					ps.setString(2, ids[i]);
					ps.executeUpdate();
				}catch(Exception edel){
					failId.add(ids[i]);
				}
			}
		}catch(Exception e){
		}
		BulletinDB.close(null, ps, conn);
		return failId;
	}
	
	
	/**
	 * Publishes a new bulletin. A domain administrator publishes to their own domain; anyone else
	 * publishes a public bulletin with an empty domain. The form's body, subject and uploaded
	 * attachments are built into a Message, saved as a file in the target folder with
	 * SENDTYPE_SAVEMAIL, and recorded in a new row whose id and msgid are the message id SendMsg
	 * leaves in tempMsg.m_iMsgid. The user then gets the success response. If "sendmail" is set,
	 * the bulletin is also mailed to the domain's accounts.
	 */
	public static void composeBulletin(HttpServletRequest req,HttpServletResponse response) throws ServletException, IOException {
		
		MailSession ms = WebUtil.getms(req, response);
		if (ms == null) {
			XInfo.gotoInfo(ms, req, response, "info.loginfail", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, req, response, "info.loginfail", null, 0);
			return;
		}
		// 解码
		String str_subject = WebUtil.getParameter(req, true,"subject");
		String domain="";
		if(userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)){
			domain=userinfo.domain;
		}
		String str_body = null;
		str_body = WebUtil.getParameter(req, true, "htmlbody");
		String str_attachfilealias = null;
		str_attachfilealias = WebUtil.getParameter(req, true, "attachfilealias");
		str_attachfilealias = Util.formatRequest(str_attachfilealias,
		        MailMain.s_os, SysConts.New_InCharSet);
		String str_sendmail=null;
		str_sendmail=WebUtil.getParameter(req, true, "sendmail");
		
		String bulletin_type=null;
		bulletin_type=req.getParameter("bulletin_type");
		bulletin_type = Util.formatRequest(bulletin_type, MailMain.s_os,SysConts.New_InCharSet);
		
		// The numeric bulletin_type is stored in the subtype column, which the type filter of
		// getBulletinlistByCondi matches.
		int iBulletinType=Util.getInt4String(bulletin_type);
		boolean bSendmail = Util.getBool4String(str_sendmail);
		String str_attachfilename = null;
	    str_attachfilename = WebUtil.getParameter(req, true,"attachfilename");
	    
	    // Aliases are comma-separated and display names are CRLF-separated, paired by position:
	    // alias i is a file in the session's temp attach folder, and name i is its display name.
	    String[] attachFileAlias = Util.split(str_attachfilealias, ",");
	    String[] attachFileName = Util.split(str_attachfilename,"\r\n");
	    
	    String temp_path = ms.getTempPath() + SysConts.FILE_SEPARATOR + "attach";
	    
	    String publisher=null;
	    publisher = WebUtil.getParameter(req, true,"publisher");
	    String subtitle=null;
	    subtitle= WebUtil.getParameter(req, true,"subtitle");
	    
	    UserAccount ua=UserAccountAdmin.getUserAccount(ms.userinfo.getUseraccount_str()); 
	    UserAccountList ual = new UserAccountList();
	    
		try {
		    ual.init("", 1, "", 0, 100000, 0, null, null, null, null);
	    }catch (Exception e) {}
	    
		// Without a publisher in the form, the sender's profile first name is used.
		if(publisher==null || "".equals(publisher)){
			publisher=ua.m_UserProfile.first_name;
		}
	    
	    //设定公告发布时间
	    String publishtime=WebUtil.getParameter(req, true,"publishtime");
	    // The publish time is read as "yyyy-MM-dd HH:mm:ss"; if it does not parse, the server's
	    // current time is used. A pinned bulletin gets the current time as toptime; otherwise
	    // toptime is 0.
	    SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    long lpublishtime = 0;
	    boolean istop = Util.getBool4String(WebUtil.getParameter(req, true,"istop")); //页面没有选，就是false
	    long l_toptime = 0;
	    if(istop){
	    	l_toptime=System.currentTimeMillis();
	    }
	    
	    try {
	    	publishtime.trim();
			Date publishT = sdf.parse(publishtime);
			lpublishtime = publishT.getTime();
		} catch (ParseException e1) {
			//发布时间无法解析时默认为服务器系统时间
			lpublishtime = System.currentTimeMillis();
		}
	    
		//检测当前上传文件夹是否存在，且是否为文件夹 如果没有此文件夹，则生成文件夹
		try {
			File file = new File(temp_path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
		} catch (Exception ef) {
			ef.printStackTrace();
		}
		
		// 创建Message对象
		Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
		if (ms != null) {
			tempMsg.m_Session_id = ms.session_id;
		}
		// 填充value
		Date currentDate = new Date();
		tempMsg.m_SendCharset = SysConts.New_InCharSet;
		tempMsg.setBody(str_body);
		tempMsg.setSubject(str_subject);
		if (tempMsg.m_hsOtherHeader == null) {
			tempMsg.m_hsOtherHeader = new Hashtable();
		}
	
		boolean bAttach=false;
		for(int i=0;i<attachFileAlias.length;i++){
			if(!attachFileAlias[i].equals("")){
				String sFileAlias=attachFileAlias[i];
				String sFileName=attachFileName[i];
				// Aliases starting with "n" are skipped. For the rest, the directory part of the
				// name is dropped whether it uses / or \, so "C:\docs\a.pdf" becomes "a.pdf", and
				// an empty result becomes "UNKNOWN". bAttach records whether any file was
				// attached.
				if(!sFileAlias.startsWith("n")){
					sFileAlias = temp_path + SysConts.FILE_SEPARATOR
							+ sFileAlias;
					int slash = Math.max(sFileName.lastIndexOf('/'), sFileName
							.lastIndexOf('\\'));

					if (slash > -1) {
						sFileName = sFileName.substring(slash + 1);
					}
					if (sFileName.equals("")) {
						sFileName = "UNKNOWN";
					}
					bAttach=true;
					tempMsg.addAttachFile(sFileAlias, sFileName);
				}
			}
		}
		// temp_path is reused here for the destination folder. The domain subfolder is created on
		// first use, under the domain folder that initPath creates.
		temp_path=BulletinUtil.getBulletinPath();
		boolean bPublic=true;
		if (domain.equals("") || domain.equals("root")) {
			temp_path=temp_path+SysConts.FILE_SEPARATOR+"public";
		}else
		{
			bPublic=false;		
			temp_path=temp_path+SysConts.FILE_SEPARATOR+"domain"+SysConts.FILE_SEPARATOR+domain;
		}
		
		File fDomain=new File(temp_path);
		if(!fDomain.exists()){
			fDomain.mkdir();
		}
		
		//temppath  当前所在目录下的temp目录
		String temppath = MailMain.s_config.getServerTempPath();
		// Saves the message as a file in the destination folder; the insert below reads the id
		// this call leaves in tempMsg.m_iMsgid, so the order matters.
		tempMsg.SendMsg(ms, temppath,null,temp_path,null,null, ms.userinfo.domain,
				Message.SENDTYPE_SAVEMAIL, true,"bulletin");
		
		String strSql = "insert into bulletin " +
				"(id ,sender,domain,itype ,sendtime ,subject,msgid,attach,subtype,context,publishtime,publisher,subtitle,toptime)" +
				"values" +
				"(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		Connection conn = null;
		// sendtime is the insert time. itype is 0 for public and 1 for domain bulletins, and
		// attach is 1 when at least one file was attached.
		long lCurTime=System.currentTimeMillis();
		PreparedStatement ps=null;
		try {
			ps=null;
			
			conn = BulletinDB.getConnection();
		
			ps=conn.prepareStatement(strSql);
			ps.setString(1, tempMsg.m_iMsgid);
			ps.setString(2, ms.userinfo.getUseraccount_str());
			ps.setString(3, domain);
			if(bPublic){
				ps.setInt(4,0);
			}else
			{
				ps.setInt(4,1);
			}
			ps.setLong(5, lCurTime);
			ps.setString(6, str_subject);
			ps.setString(7, tempMsg.m_iMsgid);
			if(bAttach){
				ps.setInt(8, 1);
			}else
			{
				ps.setInt(8, 0);
			}
			ps.setInt(9, iBulletinType);
			ps.setString(10, str_body);
			ps.setLong(11,lpublishtime);
			ps.setString(12,publisher);
			ps.setString(13,subtitle);
			ps.setLong(14,l_toptime);
			ps.executeUpdate();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		BulletinDB.close(null, ps, conn);	
		// The new message id is passed to SessionAdmin.addBulletins once the row is written.
		SessionAdmin.addBulletins(null, tempMsg.m_iMsgid);
		
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log(ms.session_id, 2,12032," (" +userinfo.getUseraccount_str()+")用户发布公告,主题为:"+str_subject+";ID为:"+tempMsg.m_iMsgid);
		} else {
			MailMain.s_log.log(ms.session_id, 2,12032,"send bulletin (" +userinfo.getUseraccount_str()+") subject:"+str_subject+";ID:"+tempMsg.m_iMsgid);
		}
		if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				DomainLog.log(userinfo,userinfo.domain,"("+userinfo.getUseraccount_str()+")发布域公告");
			} else {
				DomainLog.log(userinfo,userinfo.domain,"send bulletin (" +userinfo.getUseraccount_str()+")");
			}
		}
		//ajax处理
		String intertype = req.getParameter("intertype");
		if(intertype != null && intertype.equals("ajax")){
    		AjaxUtil.ajaxSuccess(req, response, "info.sendbulletinsus", null);
    	}
		else
		{
			String returnUrl = ms.style_path + "bulletinlist.jsp";
			XInfo.gotoInfo(ms, req, response, "info.sendbulletinsus", returnUrl, 0);
		}
		// 发邮件
		if (bSendmail) {
			ual = new UserAccountList();
			try {
			  ual.init(domain, 0, null, -1, -1, 0,"enable");
			}catch (Exception e) {}
			int iSize = ual.alUserAccount.size();
			StringBuffer sbuf = new StringBuffer();
			for (int i = 0; i < iSize; i++) {
				ua = (UserAccount) ual.alUserAccount.get(i);
				if (i == 0) {
					sbuf.append(ua.getEmailAddress());
				} else {
					sbuf.append(";");
					sbuf.append(ua.getEmailAddress());
				}
			}
			
			String strRealTo=sbuf.toString();
			if(strRealTo.equals("")){
				return;
			}
			String strFrom = ms.userinfo.getUseraccount_str();
			String strTo="";
			if (domain.equals("")) {
				strTo=ms.resource.getString("bulletin.title.public");
			}else
			{
				strTo=ms.resource.getString("bulletin.title.domain");
			}
			tempMsg.setFrom(strFrom);
			tempMsg.setTo(strTo);
			temp_path = MailMain.s_config.getSpoolLocalPath();
			temppath = MailMain.s_config.getServerTempPath();
			tempMsg.setRealTo(strRealTo);
			tempMsg.SendMsg(ms, temppath,temp_path,null,null,null, ms.userinfo.domain,
					Message.SENDTYPE_SENDMAIL, true,"bulletin");
		}
	
	}
	
	
	/**
	 * Opens a bulletin for reading. The stored message file is extracted into the per-user folder
	 * <temp>/<uid>@<domain>/bulletin/<id>, which is created one level at a time because mkdir
	 * makes one level only. The Message is then kept in the session under "bulletinmsg" with its
	 * id, and the request is forwarded to bulletinmain.jsp. showContent later renders that session
	 * copy. A missing message file returns without a response.
	 */
	public static void showBulletin(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		//判断是否已登录
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		String id=WebUtil.getParameter(request, true, "id");
		BulletinItem bi=BulletinUtil.getBulletinItem(id);
		// 如果存在session_XXX，则删除
		if (bi!=null) {
			ms.removeBulletinMsg(id);
		}
		StringBuffer sb=new StringBuffer();
		String bulletinpath=BulletinUtil.getBulletinPath();
		sb.append(bulletinpath);
		if (bi.domain.equals("") || bi.domain.equals("root")) {
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("public");
		}else
		{
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append("domain");
			sb.append(SysConts.FILE_SEPARATOR);
			sb.append(bi.domain);
		}
	    sb.append(SysConts.FILE_SEPARATOR);
	    sb.append(bi.msgid);
		String strMailFolderPath = sb.toString();
		// 定义临时路径
		String prefix = ms.temp_path;
		String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
		// 判断用户的父目录是否存在
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + "bulletin";
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + bi.id;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		// 定义字符串临时连接变量
		String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid() + "@"
				+ userinfo.domain+ "/bulletin/"+bi.id+"/";
		// 打开所选定的邮件
		File flMsg = new File(strMailFolderPath);
		if (!flMsg.exists()) {
			return;
		}
		Message tempMsg=null;
		String strTempMsgFile = flMsg.getAbsolutePath();
		// 创建Message对象
		tempMsg = new Message(Message.MSG_MAILDIR);
		if (ms != null) {
			tempMsg.m_Session_id = ms.session_id;
		}

		tempMsg.m_iMsgid = bi.id;
		tempMsg.m_Mbtype = "bulletin";
		try {
			tempMsg.OpenWholeHref(strTempMsgFile, path,href_prefix);
		} catch (Exception e) {
		}
		ms.removeAttribute("bulletinid");
		ms.removeAttribute("bulletinmsg");
		ms.setAttribute("bulletinmsg", tempMsg);
		ms.setAttribute("bulletinid", id);
		String prepath = ms.style_path;
		// 两种新版本路径的兼容端
		if (ms.style_path.equals("next/")) {
			prepath = "enterprise/";
		}
		String returnUrl = prepath+"bulletinmain.jsp?sessionid="+ms.session_id;
		RequestDispatcher rd = request.getRequestDispatcher(returnUrl);
		rd.forward(request, response);
	}

	/**
	 * Writes the HTML of the bulletin parked in the session by showBulletin. The id only names the
	 * temporary folder created here, defaulting to "0". Without a session message it returns and
	 * writes nothing. The response is marked as not cacheable. A failure while writing sends the
	 * "info.failparse" page instead.
	 */
	public static void showContent(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(request, response);
		//判断是否已登录
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		String id=WebUtil.getParameter(request, true, "id");
		if(id==null){
			id="0";
		}
		// 定义临时路径
		String prefix = ms.temp_path;
		String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
		// 判断用户的父目录是否存在
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + "bulletin";
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + id;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		
		Message msg=null;
		msg = (Message) ms.getAttribute("bulletinmsg");
		if (msg == null) {
			return;
		}
		// 定义字符串临时连接变量
		String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid() + "@"
				+ userinfo.domain+ "/bulletin/"+msg.m_iMsgid+"/";

		StringBuffer sbEncode = new StringBuffer();
		// GetShowMsg fills sbEncode with the message's charset name. An empty name is replaced by
		// the server default before Util.getCharset normalises it for the Content-Type header.
		String strContent = msg.GetShowMsg(href_prefix, 0, true, sbEncode, null);
		try {
			String sEncoding = sbEncode.toString();
			if (sEncoding == null) {
				sEncoding = ServerConf.s_Default_Encoding;
			}else if(sEncoding.equals("")) {
				sEncoding = ServerConf.s_Default_Encoding;
			}
			sEncoding = Util.getCharset(sEncoding);		
			response.setContentType("text/html;charset="+sEncoding);
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
			response.setHeader("Content-Type", "text/html;charset="+sEncoding);
			OutputStream os = response.getOutputStream();
			byte[] bsContent = null;
			try {
				// The bytes are encoded with the raw charset name from sbEncode. An empty or
				// unknown name throws, and the content is then encoded with
				// SysConts.New_InCharSet.
				bsContent = strContent.getBytes(sbEncode.toString());
			} catch (Exception e) {
				bsContent = strContent.getBytes(SysConts.New_InCharSet);
			}
			os.write(bsContent);
			os.close();
		} catch (Exception e) {
			XInfo.gotoInfo(ms, request, response, "info.failparse", null, 0);
		}
	}
	
	
	/** 修改公告信息
	 */
	public static void modifyBulletin(HttpServletRequest req,HttpServletResponse response) throws ServletException, IOException{
		MailSession ms = WebUtil.getms(req, response);
		if (ms == null) {
			XInfo.gotoInfo(ms, req, response, "info.loginfail", null, 0);
			return;
		}
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, req, response, "info.loginfail", null, 0);
			return;
		}
		// 解码
		String str_subject = WebUtil.getParameter(req, true,"subject");
		String domain="";
		if(userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)){
			domain=userinfo.domain;
		}
		String str_body = WebUtil.getParameter(req, true, "htmlbody");
		String publishtime= WebUtil.getParameter(req, true,"publishtime");
		String str_attachfilealias = WebUtil.getParameter(req, true, "attachfilealias");
		String str_sendmail= WebUtil.getParameter(req, true, "sendmail");
		String bulletin_type= WebUtil.getParameter(req, true, "bulletin_type");
		int iBulletinType=Util.getInt4String(bulletin_type);
		boolean bSendmail = Util.getBool4String(str_sendmail);
		String str_attachfilename = WebUtil.getParameter(req, true, "attachfilename");
	    
	    String[] attachFileAlias = Util.split(str_attachfilealias, ",");
	    String[] attachFileName = Util.split(str_attachfilename,"\r\n");
	    
	    String temp_path = ms.getTempPath() + SysConts.FILE_SEPARATOR + "attach";
	    
	    String publisher= WebUtil.getParameter(req, true,"publisher");
	    
	    boolean istop = Util.getBool4String(WebUtil.getParameter(req, true,"istop")); //页面没有选，就是false
	    long l_toptime = 0;
	    if(istop){
	    	l_toptime=System.currentTimeMillis();
	    }
	    long lCurTime=System.currentTimeMillis();
        String sendtime= null;
        sendtime = WebUtil.getParameter(req, true,"sendtime");
        String subtitle = null;
        subtitle= WebUtil.getParameter(req, true,"subtitle");
	    SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    long lpublishtime = 0;
	    long lsendtime = 0;	   
	    
	    // An empty publish time means now. If either time fails to parse, both fall back to the
	    // current time, so a valid publish time is discarded when sendtime is bad.
	    try {
	    	if(!StringUtils.isEmpty(publishtime)){
				Date publishT = sdf.parse(publishtime);
				lpublishtime = publishT.getTime();
	    	}else{
	    		lpublishtime = lCurTime;
	    	}
			Date sendT = sdf.parse(sendtime);
			lsendtime = sendT.getTime();
		} catch (ParseException e1) {
			//时间无法解析时默认为服务器系统时间
	    	lsendtime = System.currentTimeMillis();
	    	lpublishtime = lCurTime;
		}
	    
		//检测当前上传文件夹是否存在，且是否为文件夹 如果没有此文件夹，则生成文件夹
		try {
			File file = new File(temp_path);
			if (!file.exists() || !file.isDirectory()) {
				file.mkdir();
			}
		} catch (Exception ef) {
			ef.printStackTrace();
		}
		
		String msgid = req.getParameter("id");
		msgid = Util.formatRequest(msgid, MailMain.s_os,SysConts.New_InCharSet);
		// 系统管理员修改时, 公告保留原有的域
		BulletinItem oldItem = getBulletinItem(msgid);
		if (!userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && oldItem != null && oldItem.domain != null) {
			domain = oldItem.domain;
		}
		
		Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
		if (ms != null) {
			tempMsg.m_Session_id = ms.session_id;
		}
		// 填充value
		tempMsg.m_SendCharset = SysConts.New_InCharSet;
		tempMsg.setBody(str_body);
		tempMsg.setSubject(str_subject);
		if (tempMsg.m_hsOtherHeader == null) {
			tempMsg.m_hsOtherHeader = new Hashtable();
		}
	
		boolean bAttach=false;
		for(int i=0;i<attachFileAlias.length;i++){
			if(!attachFileAlias[i].equals("")){
				String sFileAlias=attachFileAlias[i];
				String sFileName=attachFileName[i];
				if(!sFileAlias.startsWith("n")){
					sFileAlias = temp_path + SysConts.FILE_SEPARATOR
							+ sFileAlias;
					int slash = Math.max(sFileName.lastIndexOf('/'), sFileName
							.lastIndexOf('\\'));
					if (slash > -1) {
						sFileName = sFileName.substring(slash + 1);
					}
					if (sFileName.equals("")) {
						sFileName = "UNKNOWN";
					}
					bAttach=true;
					tempMsg.addAttachFile(sFileAlias, sFileName);
				}
			}
		}
		temp_path=BulletinUtil.getBulletinPath();
		boolean bPublic=true;
		if (domain.equals("") || domain.equals("root")) {
			temp_path=temp_path+SysConts.FILE_SEPARATOR+"public";		
		}else
		{
			bPublic=false;	
			temp_path=temp_path+SysConts.FILE_SEPARATOR+"domain"+SysConts.FILE_SEPARATOR+domain;
		}
		
		File fDomain=new File(temp_path);
		if(!fDomain.exists()){
			fDomain.mkdir();
		}
		//删除原有公告的索引
		if(!msgid.equals("")){
			String[] strMsgids=new String[1];
			strMsgids[0]=msgid;
			try{
			   IndexUtil.delMail(userinfo, "bulletin", strMsgids, MailIndex.MailType_NORMAL, true);
			}catch (Exception eIndex){
			}
		}

		// The previous file is deleted from the destination folder, so the save below can write
		// the new content under the same id.
		String oldMsgFile = temp_path + SysConts.FILE_SEPARATOR + msgid;
		File oldFile=new File(oldMsgFile);
		if(oldFile!=null && oldFile.exists() && oldFile.isFile()){
			oldFile.delete();
		}
		String temppath = MailMain.s_config.getServerTempPath();
		// Unlike composeBulletin, this call passes the existing msgid in its trailing arguments;
		// the update below is keyed on that same msgid.
		tempMsg.SendMsg(ms, temppath,null,temp_path,null,null,ms.userinfo.domain,
				Message.SENDTYPE_SAVEMAIL, true,"bulletin",msgid,msgid,msgid,msgid);
		
		
		// The sender becomes the user making the change. toptime is rewritten from the form, so
		// leaving "istop" unchecked stores 0 and unpins the bulletin.
		String strSql = "update bulletin set " +
                        "id=? ," +
                        "sender=?," +
                        "domain=?," +
                        "itype=? ," +
                        "sendtime=? ," +
                        "subject=?," +
                        "msgid=?," +
                        "attach=?," +
                        "subtype=?," +
                        "context=?," +
                        "publishtime=?," +
                        "subtitle=? " +
                        ",toptime=?" +
                        ",publisher=? " +
                        "where id=?";
		Connection conn = null;
		PreparedStatement ps=null;
		try {			 
			conn = BulletinDB.getConnection();
			ps=conn.prepareStatement(strSql);
			ps.setString(1, msgid);
			ps.setString(2, ms.userinfo.getUseraccount_str());
			ps.setString(3, domain);
			if(bPublic){
				ps.setInt(4,0);
			}else
			{
				ps.setInt(4,1);
			}
			ps.setLong(5, lsendtime);
			ps.setString(6, str_subject);
			ps.setString(7, tempMsg.m_iMsgid);
			if(bAttach){
				ps.setInt(8, 1);
			}else
			{
				ps.setInt(8, 0);
			}
			ps.setInt(9, iBulletinType);
			ps.setString(10, str_body);
			ps.setLong(11, lpublishtime);
			ps.setString(12, subtitle);
			ps.setLong(13, (Long.valueOf(l_toptime)).longValue());
			ps.setString(14, publisher);
			ps.setString(15, msgid);
			ps.executeUpdate();
		} catch (Exception e) {
		}
		BulletinDB.close(null, ps, conn);
		SessionAdmin.addBulletins(null, tempMsg.m_iMsgid);
		
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_log.log(ms.session_id, 2,12032," (" +userinfo.getUseraccount_str()+")用户修改公告,主题为:"+str_subject+";ID为:"+tempMsg.m_iMsgid);
		} else {
			MailMain.s_log.log(ms.session_id, 2,12032,"modify bulletin (" +userinfo.getUseraccount_str()+") subject:"+str_subject+";ID:"+tempMsg.m_iMsgid);
		}
		if (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN)) {
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				DomainLog.log(userinfo,userinfo.domain,"("+userinfo.getUseraccount_str()+")修改域公告");
			} else {
				DomainLog.log(userinfo,userinfo.domain,"modify bulletin (" +userinfo.getUseraccount_str()+")");
			}
		}
		//ajax处理
		String intertype = req.getParameter("intertype");
		if(intertype != null && intertype.equals("ajax")){
    		AjaxUtil.ajaxSuccess(req, response, "info.sendbulletinsus", null);
    	}
		else
		{
			String returnUrl = ms.style_path + "bulletinlist.jsp";
			XInfo.gotoInfo(ms, req, response, "info.sendbulletinsus", returnUrl, 0);
		}
		// 发邮件
		if (bSendmail) {
			
			// Same recipient and spool steps as in composeBulletin, run after the response has
			// been sent.
			UserAccountList ual = new UserAccountList();
			UserAccount ua = null;
			try {
			  ual.init(domain, 0, null, -1, -1, 0,"enable");
			}catch (Exception e) {}
			int iSize = ual.alUserAccount.size();
			StringBuffer sbuf = new StringBuffer();
			for (int i = 0; i < iSize; i++) {
				ua = (UserAccount) ual.alUserAccount.get(i);
				if (i == 0) {
					sbuf.append(ua.getEmailAddress());
				} else {
					sbuf.append(";");
					sbuf.append(ua.getEmailAddress());
				}
			}
			String strRealTo=sbuf.toString();
			if(strRealTo.equals("")){
				return;
			}
			String strFrom = ms.userinfo.getUseraccount_str();
			String strTo="";
			if (domain.equals("")) {
				strTo=ms.resource.getString("bulletin.title.public");
			}else
			{
				strTo=ms.resource.getString("bulletin.title.domain");
			}	
			tempMsg.setFrom(strFrom);
			tempMsg.setTo(strTo);
			temp_path = MailMain.s_config.getSpoolLocalPath();
			temppath = MailMain.s_config.getServerTempPath();
			tempMsg.setRealTo(strRealTo);
			tempMsg.SendMsg(ms, temppath,temp_path,null,null,null, ms.userinfo.domain,
					Message.SENDTYPE_SENDMAIL, true,"bulletin");
		}	
	}
	
	
	/**
	 * Unpins bulletins whose pin is older than the keep-top window by setting toptime to 0. With a
	 * three-day window (259,200,000 ms), a bulletin pinned four days ago is reset. Rows already at
	 * 0 match the condition and stay 0.
	 */
	public static void clearBulletinTop(){
		long keepTopTime = BulletinConfUtil.getBulletinConf().getKeepTopTimeMilliseconds();	
		long now=System.currentTimeMillis();
		String sql="update bulletin set toptime=0 where toptime<="+(now-keepTopTime);
		Connection conn=null;
		PreparedStatement ps=null;
		try {
			conn = BulletinDB.getConnection();
			ps = conn.prepareStatement(sql);
			ps.executeUpdate();
		}catch(Exception e){
			e.printStackTrace();
		}
		BulletinDB.close(null, ps, conn);
	}
	
	/**
	 * 获得邮件或公告的正文内容
	 */
	public static String getMsgBody(MailSession ms,String domain,String msgId){
		
		String context= "";
		Message msg=null;
		
		if(msgId != null){
			StringBuffer sb=new StringBuffer();
			String bulletinpath=BulletinUtil.getBulletinPath();
			sb.append(bulletinpath);
			if ("".equals(domain) || "root".equals(domain)) {
				sb.append(SysConts.FILE_SEPARATOR);
				sb.append("public");
			}else
			{
				sb.append(SysConts.FILE_SEPARATOR);
				sb.append("domain");
				sb.append(SysConts.FILE_SEPARATOR);
				sb.append(domain);
			}
		    sb.append(SysConts.FILE_SEPARATOR);
		    sb.append(msgId);
			String strMailFolderPath = sb.toString();
			
			File flMsg = new File(strMailFolderPath);
			if (!flMsg.exists()) {
				return "";
			}
			String strTempMsgFile = flMsg.getAbsolutePath();
			msg = (Message) ms.getAttribute("bulletinmsg");
			try {
				StringBuffer sbEncode = new StringBuffer();
				context = msg.GetShowMsg("", 0, false, sbEncode);
				//过滤非法词汇
            	context = Util.wordFilter(context);
			}catch (Exception e) {
			}
		}

		return context;
	}
	
	/**
	 * Inserts one read event. A null log is ignored. A missing time is set to now, and an empty id
	 * is replaced by Util.getSNO(), so the primary key on f_id is filled. Insert errors are
	 * swallowed; the finally block still releases the statement and connection.
	 */
	public static void saveReadLog(BulletinReadLog bReadLog){
		if(bReadLog == null) return;
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "insert into bulletin_read_log "+
			" (f_id ,f_bid,f_account,f_logtime ) values(?,?,?,?)";
		 
		try{
			if(bReadLog.logtime==null){
				bReadLog.logtime= new Date();
			}
			if(StringUtils.isEmpty(bReadLog.id)){
				bReadLog.id = Util.getSNO();
			}
			conn = BulletinDB.getConnection();
			ps = conn.prepareStatement(sql);
			ps.setString(1, bReadLog.id);
			ps.setString(2, bReadLog.bid);
			ps.setString(3, bReadLog.account);
			ps.setLong(4, bReadLog.logtime.getTime());
			ps.executeUpdate();
		}catch(Exception e){
			return;
		}
		finally{
			BulletinDB.close(null, ps, conn);
		}
	}
	
	/**
	 * Builds a read event stamped with a fresh id and the current time, then stores it through
	 * saveReadLog(BulletinReadLog).
	 */
	public static void saveReadLog(String bulletinId,String account){
		BulletinReadLog bReadLog = new BulletinReadLog();
		bReadLog.id=Util.getSNO();
		bReadLog.account= account;
		bReadLog.bid=bulletinId;
		bReadLog.logtime = new Date(); 
		BulletinUtil.saveReadLog(bReadLog);
	}
	
	/** 通过用户帐号，找到用户所有的阅读过的公告 的列表
	 */
	public static Set findBulletinByAccount(String account){
		Set ret_set=new HashSet();
		if(StringUtils.isEmpty(account)){
			return ret_set;
		}
		Connection conn = null;
		PreparedStatement stm = null;
		ResultSet rs = null;
		String sql = "select f_bid from bulletin_read_log where f_account=? group by f_bid ";
		try{			
			conn = BulletinDB.getConnection();
			stm = conn.prepareStatement(sql);
			stm.setString(1, account);
			rs = stm.executeQuery();
			while(rs.next()){
				String bid = rs.getString("f_bid");
				ret_set.add(bid);
			}
		}catch(Exception e){
			
		}finally{
			BulletinDB.close(null, stm, conn);
		}
		return ret_set;	
	}
	
	/** 删除阅读过后，过期的公告阅读记录
	 */
	public static void delBulletinReadLog(){
		
		long keepNewTime = BulletinConfUtil.getBulletinConf()
			.getKeepNewTimeMilliseconds();
		long lNow = System.currentTimeMillis();
		
		Connection conn = null;
		Statement stm = null;
		ResultSet rs = null;

		String sql = "delete from bulletin_read_log where f_bid not in("
			+ "select id from bulletin where publishtime>="
			+ (lNow - keepNewTime)+")";
		try{
			conn = BulletinDB.getConnection();
			stm = conn.createStatement();
			stm.executeUpdate(sql);
		}catch(Exception e){
			return;
		}finally{
			BulletinDB.close(null, stm, conn);
		}
	}
	
	/**
	 * Bulk-inserts the given items, with readnum, in one transaction: auto-commit is off and
	 * everything commits at the end. On any error it rolls back and rethrows, so none of the rows
	 * from this call are kept. Null dates are stored as 0, and a null list returns before any
	 * connection is opened.
	 */
	public static void migrate(List bulletins) throws Exception{
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		if(bulletins==null) return;
		String sql = "insert into bulletin " +
		"(id ,sender,domain,itype ,sendtime ,subject,msgid,attach,subtype,context,publishtime,publisher,subtitle,toptime,readnum)" +
		"values" +
		"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		try{
			conn = BulletinDB.getConnection();
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			for(int i=0;i<bulletins.size();i++){
				BulletinItem bi = (BulletinItem)bulletins.get(i);
				
				long lSendtime = 0L;
				long lPublishtime = 0L;
				long lToptime = 0L;
				if(bi.sendtime!=null)
					lSendtime = bi.sendtime.getTime();
				if(bi.publishtime!=null)
					lPublishtime = bi.publishtime.getTime();
				if(bi.toptime!=null)
					lToptime= bi.toptime.getTime();
				
				int idx = 1;
				pstmt.setString(idx++, bi.id);
				pstmt.setString(idx++, bi.sender); 
				pstmt.setString(idx++, bi.domain);
				pstmt.setInt(idx++, bi.iType);
				pstmt.setLong(idx++,lSendtime);
				pstmt.setString(idx++, bi.subject);
				pstmt.setString(idx++, bi.msgid);
				pstmt.setInt(idx++, bi.attach);
				pstmt.setInt(idx++, bi.subtype);
				pstmt.setString(idx++, bi.context);
				pstmt.setLong(idx++,lPublishtime);
				pstmt.setString(idx++, bi.publisher);
				pstmt.setString(idx++, bi.subtitle);
				pstmt.setLong(idx++,lToptime);
				pstmt.setInt(idx++, bi.readnum);
				pstmt.addBatch();
				
				// Flushes at i = 500, 1000 and so on. For 1,203 items the first flush sends 501
				// rows (indices 0 to 500), the second sends 500, and the final executeBatch after
				// the loop sends the remaining 202.
				if(i!=0&&(i%500==0)){
					pstmt.executeBatch();
					pstmt.clearBatch();
				}	
			}
			pstmt.executeBatch();
			pstmt.clearBatch();
			conn.commit();
		}catch(Exception e){
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw e;
		}finally{
			BulletinDB.close(null, pstmt, conn);
		}
	}
}
