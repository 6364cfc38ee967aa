/*
 * Loads mail-server log files into a statistics database and rolls them up into daily, per-user
 * and monthly tables. statsLog picks which msgdetail day files to read. parseLog copies each new
 * tab-separated line into msgdetail, starting from a byte offset stored per day in mdoffset, and
 * then calls updateDay and updateDay_user. Those rebuild that day's totals in daysum and
 * daysum_user, and updateDay finishes by rebuilding the month in monthsum. statsWebmailLog
 * separately loads the previous day's webmail log into webmail_login_log_detail and groups it into
 * webmail_login_log. checkTable creates every one of these tables when it is missing, so it has to
 * run before the other methods touch the database. Methods that use the database open their own
 * connection from StatisticsDB, pass it to private helpers, and catch failures in place rather
 * than throwing them to the caller.
 */
package dorvetix.logstats;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import dorvetix.io.ReadLineInput;
import dorvetix.monitor.KPIMonitor;
import dorvetix.status.SMSLog;
import dorvetix.status.StatisticsDB;
import dorvetix.status.manager.SmsLogManager;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * 解析系统日志文件，将统计结果汇总到数据库。
 */
public class LogStats {
	
	/**
	 * Shared SmsLogManager instance, fetched once when the class loads; logSMS hands each SMS
	 * record to it instead of writing the sms table directly.
	 */
	private static SmsLogManager slm = SmsLogManager.getInstance();
	
    /**
     * 检查统计用的数据库表，不存在则创建。
     */
    public static void checkTable(){
        Connection conn = null;
        
        try{
            conn = StatisticsDB.getConnection();
            // Autocommit is on, so each create statement below takes effect at once without an
            // explicit commit.
            conn.setAutoCommit(true);
            Statement stm = conn.createStatement();
            String strSql = null;
            
            try {
                // Probe pattern repeated for every table: a select whose where clause is always
                // false returns no rows, so it normally fails only when the table is missing. Any
                // exception from the probe, whatever its cause, runs the create statement in the
                // catch block. If that create also fails, the exception reaches the outer catch
                // and the tables after it are not checked.
                strSql = "select * from mdoffset where 1=2";
                stm.executeQuery(strSql);
            } catch (Exception tabe){
                strSql = "create table mdoffset (mdtable varchar(100),loffset bigint)";
                stm.executeUpdate(strSql);
            }
            
            try {
                strSql = "select * from daysum where 1=2";
                stm.executeQuery(strSql);
            } catch (Exception tabe){
                // daysum holds one row per day key and mdtype, with i1 the message count and i2
                // the summed size, as written by updateDay_mbtype with type 0 and an empty domain.
                strSql = "create table daysum (type int,day int,domain varchar(100), mdtype int, i1 int,i2 int)";
                stm.executeUpdate(strSql);
            }
            
            try {
                strSql = "select * from daysum_user where 1=2";
                stm.executeQuery(strSql);
            } catch (Exception tabe){
                // daysum_user gets one row per user per day from updateDay_user; its day column
                // holds the full yyyymmdd key, not a day of the month, which is what statsLog's
                // cleanup compares against.
                strSql = "create table daysum_user (year int, month int,day int,username varchar(255),domain varchar(255), sendremote int," +
                		                "sendremote_size bigint,sendlocal int,sendlocal_size bigint,rcpt int,rcpt_size bigint,sendfail int,sendfail_size bigint," +
                		                "spam int,spam_size bigint,virus int,virus_size bigint)";
                stm.executeUpdate(strSql);
            }
            
            try {
                strSql = "select * from monthsum where 1=2";
                stm.executeQuery(strSql);
            } catch (Exception tabe){
                // monthsum mirrors daysum but is keyed by a yyyymm month number; its rows come
                // from updateMonth_mbtype.
                strSql = "create table monthsum (type int,month int,domain varchar(100), mdtype int, i1 int,i2 int)";
                stm.executeUpdate(strSql);
            }	
            
            try {
            	strSql = "select * from sms where 1=2";
                stm.executeQuery(strSql);
            } catch (Exception tabe){
                strSql = "create table sms (smsid varchar(50),tfrom varchar(100),mobile varchar(15),logtime bigint, year int, month int,day int)";
                stm.executeUpdate(strSql);
            }
            
            try{
                strSql ="select * from msgdetail where 1=2";
                stm.executeQuery(strSql);
            }catch(Exception tabe){
                // msgdetail receives one row per accepted log line from saveMsgDetailLog; its day
                // column is the yyyymmdd integer that every daily query in this class filters on.
                strSql = "create table msgdetail(mdtype int,logtime bigint,messageid varchar(100),tfrom varchar(100),tto varchar(100),fromusername varchar(100),tousername varchar(100)," +
                        "fromdomain varchar(100),todomain varchar(100),clientip varchar(30)," +
                        "serverip varchar(30),result int,srtype varchar(100),i1 int,i2 int,day int)";
                stm.executeUpdate(strSql);
            }
            
            try{
                strSql ="select * from webmail_login_log where 1=2";
                stm.executeQuery(strSql);
            }catch(Exception tabe){
                // webmail_login_log keeps one grouped login count per user and domain for a day,
                // while webmail_login_log_detail keeps each individual login line it was grouped
                // from.
                strSql = "create table webmail_login_log (username varchar(50),domain varchar(50),login_number bigint,logintime bigint, year int, month int,day int)";
                stm.executeUpdate(strSql);
            }
            
            try{
                strSql ="select * from webmail_login_log_detail where 1=2";
                stm.executeQuery(strSql);
            }catch(Exception tabe){
                strSql = "create table webmail_login_log_detail (username varchar(50),domain varchar(50),logintime bigint, year int, month int,day int)";
                stm.executeUpdate(strSql);
            }       
            
            if(stm!=null){
                stm.close();
            }
            if(conn!=null){
                conn.close();
            }
            
        }catch(Exception sqle){
            MailMain.s_log.log("0",3,1238,sqle); //检查日志数据库表结构失败。
            sqle.printStackTrace();
        }        
    }
    
    /**
     * 汇总前一天用户webmail登录日志。
     */
    public static void statsWebmailLog(){
    	
    	if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
    		MailMain.s_log.log("0",2,1269,"开始汇总用户的webmail日志");
    	else
    		MailMain.s_log.log("0",2,1269,"starting to stats user's WebmailLog");
    	String logType = "webmail";
    	
    	// curDate and date come from Util's date strings for today and for the day before; their
    	// millisecond values later bound the range of login times that are grouped into
    	// webmail_login_log.
    	Date curDate = Util.getDateFromString(Util.getCurDate());
    	Date date = Util.getDateFromString(Util.getOrderDate(-1));
    	// The formatted date of the previous day selects the file, giving the log path, then
    	// "webmail", a separator, and "webmail" followed by that date and ".log".
    	String yesterday = Util.getString4DateM(date);
    	
        String sLogpath = ServerConf.getLogPath() + logType + SysConts.FILE_SEPARATOR+logType+yesterday+".log";
        String username ="";
        String domain = "";
        String strLogDate = null;
        
        int iIndex = sLogpath.lastIndexOf(SysConts.FILE_SEPARATOR);
        if(iIndex==-1) return;
        
        RandomAccessFile raf = null;
        ByteBuffer bb = new ByteBuffer();
        byte[] temp_bs = new byte[1024];
        byte[] bsLine = null;
        LongObj lo = new LongObj();
        String sLine = null;
        StringTokenizer stLine = null;
        Connection conn = null;	    
        
        try {
        	conn = StatisticsDB.getConnection();
        	/* 日志所属的年、月、日 */
        	int iYear = date.getYear()+1900;
        	// Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1
        	// adjustments; these three values are written onto every detail row of this run.
        	int iMonth = date.getMonth()+1;
        	int iDay = date.getDate();
        	
        	
        	// If the previous day's file does not exist, opening it throws, the outer catch prints
        	// the trace, and nothing is written for that day.
        	raf = new RandomAccessFile(sLogpath,"r");
            bb.clear();                      

            // A null line ends reading. If even the first read yields null, the file and
            // connection are closed here and no rows or grouped counts are written.
            bsLine = ReadLineInput.ReadLine(raf,false,lo,bb,temp_bs);
            if(bsLine==null){
            	raf.close();
            	conn.close();
            	return;
            }

            PreparedStatement ps = null;
            
            String strSql = "insert into webmail_login_log_detail (username,domain,logintime,year,month,day) values(?,?,?,?,?,?)";
            ps = conn.prepareStatement(strSql);
            
            boolean bHasRecord = false;
            long logintime = 0l;
            while(bsLine!=null){
                sLine = new String(bsLine,SysConts.New_InCharSet);              

                String account = "";
                int indexFrom = 0, indexTo = 0;
                String tmpStr = "";
                String userAccount = "";
                // 找标识符标记
                if ( sLine.indexOf("[1001]") <0 ) {
                	// Lines without the [1001] marker are passed over; only marked lines are
                	// treated as login records.
                	bsLine = ReadLineInput.ReadLine(raf,false,lo,bb,temp_bs);
                	continue;
                }
               
                // Walks the first five tab-separated fields (character code 9 is a tab). indexTo
                // becomes the next tab or the line end, and indexFrom moves one past it. When a
                // field is empty, indexFrom equals indexTo and tmpStr keeps the previous field's
                // text.
                for ( int i = 0; i < 5; i ++ ) {
            		indexTo = sLine.indexOf(9, indexFrom);
            		if ( indexTo < 0 ) {
            			indexTo = sLine.length();
            		}  
            		if ( indexFrom < indexTo ) {
						tmpStr = sLine.substring(indexFrom, indexTo); // 获取值   
            		}
            		indexFrom = indexTo +1;
            		// Field 0 is turned into the login time in milliseconds through
            		// Util.getDateFromString.
            		if ( i == 0 ) { // 第一个字段为登录时间
            			logintime = Util.getDateFromString(tmpStr).getTime(); 
            		}
            		// Field 4 holds the account followed by a parenthesised part; only the text
            		// before the first "(" is kept, so "user@domain(...)" yields "user@domain".
            		// Reusing indexFrom here does not disturb the loop because this is its last
            		// pass.
            		if ( i == 4 ) {
            			// 第五个字段为用户帐号[username@domain]
            			indexFrom = tmpStr.indexOf("(");
            			userAccount = tmpStr.substring(0,indexFrom);
            		}
            	}
                // 记录值
                String [] accArr = Util.split(userAccount, "@");
                // Splitting on "@" gives the username at index 0 and the domain at index 1. Rows
                // are only added to a batch here and sent together after the loop.
                ps.setString(1, accArr[0]);
                ps.setString(2, accArr[1]);
                ps.setLong(3, logintime);     
                ps.setInt(4,iYear);
                ps.setInt(5,iMonth);
                ps.setInt(6,iDay);
                ps.addBatch(); 
              
                bHasRecord = true;   
                
                bb.clear();
                bsLine = ReadLineInput.ReadLine(raf,false,lo,bb,temp_bs);
            }
            
            try {
	            // The batch has to run before the grouping query so that query sees the rows from
	            // this file.
	            ps.executeBatch();
	            ps.close();
	            
	            // Groups every detail row whose logintime lies in [date, curDate) by username and
	            // domain, storing count(1) as login_number and date's millisecond value as
	            // logintime. Rows already in the detail table from earlier runs for the same range
	            // are counted as well. If this step fails, the catch prints the trace and the
	            // cleanup below still closes the file and connection.
	            String sql = "insert into webmail_login_log(username,domain,logintime,login_number,year,month,day) select username,domain,"+date.getTime()+",count(1),year,month,day from webmail_login_log_detail " +
	            		" where logintime >='"+date.getTime()+"' and logintime < '"+curDate.getTime()+"' group by username,domain";
	            Statement stmt = conn.createStatement();
	            stmt.executeUpdate(sql);
	            stmt.close();
	            if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
	        		MailMain.s_log.log("0",2,1269,"成功完成用户webmail日志的汇总");
	        	else
	        		MailMain.s_log.log("0",2,1269,"success to stats user's WebmailLog");
            } catch(Exception e) {
            	e.printStackTrace();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Cleanup runs on both the success and failure paths, since every exception above is
        // caught.
        try{
            if(raf!=null){
                raf.close();
            }
        }catch(Exception e){}

        try{
        	if(conn!=null){
                conn.close();
            }
        }catch(Exception e){}
    }
    
    /**
     * 记录短信日志。
     */
    public static void logSMS(String smsid, String tfrom, String mobile){
    	if(slm!=null){
    		slm = SmsLogManager.getInstance();
    	}
    	// One timestamp feeds both logTime and the year, month and day split, so all four always
    	// describe the same moment.
    	Date date = new Date();
    	SMSLog sl = new SMSLog();
    	sl.smsid = smsid;
    	sl.tfrom = tfrom;
    	sl.mobile = mobile;
    	sl.logTime= date;
    	sl.year = date.getYear()+1900;
    	sl.month = date.getMonth()+1;
    	sl.day = date.getDate();
    	// Storage is left to SmsLogManager; this method itself writes nothing to the database.
    	slm.addSmsLog(sl);
    }
    
    /**
     * 直接写入数据库的短信日志记录。
     */
    private static void logSMS2(String smsid, String tfrom, String mobile){
        Connection conn = null;
        
        try {
            // The same millisecond timestamp is stored as logtime and split into year, month and
            // day for the row.
            long logtime = System.currentTimeMillis();
            Date date = new Date(logtime);
        	int iYear = date.getYear()+1900;
        	int iMonth = date.getMonth()+1;
        	int iDay = date.getDate();
            
            conn = StatisticsDB.getConnection();
            // The seven placeholders map in order to the seven listed columns, matching the seven
            // setters below.
            String strSql = "insert into sms (smsid,tfrom,mobile,logtime,year,month,day) values(?,?,?,?,?,?,?)";
            PreparedStatement ps = conn.prepareStatement(strSql);
            ps.setString(1,smsid);
            ps.setString(2,tfrom);
            ps.setString(3,mobile);
            ps.setLong(4,logtime);
            ps.setInt(5,iYear);
            ps.setInt(6,iMonth);
            ps.setInt(7,iDay);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
        	// Failures are logged under code 1239; the connection is still closed afterwards.
        	MailMain.s_log.log("0",3,1239,e); //记录短信日志失败
        }

        try{
        	if(conn!=null){
                conn.close();
            }
        }catch(Exception e){}    	
    }
    
    /**
     * 获取日志文件已解析到的偏移量。
     */
    private static long getOffset(Connection conn,String tableName){
        // Defaults to 0, so a day with no stored offset, or a failed lookup, is read from the
        // start of its file.
        long lOffset = 0;
        
        try {
            Statement stm = conn.createStatement();
            // tableName is the "md" plus yyyymmdd key built by parseLog, concatenated straight
            // into the SQL text.
            ResultSet rs = stm.executeQuery("select loffset from mdoffset where mdtable='"+tableName+"'");
            if(rs.next()){
                lOffset = rs.getLong("loffset");
            }
            rs.close();
            stm.close();
        } catch (Exception e) {
            MailMain.s_log.log("0",3,1240,e); //获取日志文件的偏移量失败。
        }
        
        return lOffset;
    }

    /**
     * 保存日志文件已解析到的偏移量。
     */
    private static long setOffset(Connection conn,String tableName,long lOffset){
        try {
            Statement stm = conn.createStatement();
            // Deleting before inserting keeps at most one row per key, so getOffset's single-row
            // read sees the latest saved value.
            stm.executeUpdate("delete from mdoffset where mdtable='"+tableName+"'");
            stm.executeUpdate("insert into mdoffset (mdtable,loffset) values('"+tableName+"',"+lOffset+")");
            stm.close();
        } catch (Exception e) {
            MailMain.s_log.log("0",3,1241,e); //设置日志文件的偏移量失败。
        }
        
        // Returns the offset it was given, whether or not saving succeeded.
        return lOffset;
    }

    /**
     * 获取偏移量表中最大的表名。
     */
    private static String getMaxTable(Connection conn){
        String sMaxTable = null;
        
        try {
            Statement stm = conn.createStatement();
            // When every key is "md" followed by an eight-digit yyyymmdd day, all keys have the
            // same length and descending string order puts the latest day first. The result stays
            // null when the table is empty or the query fails, which statsLog treats as a signal
            // to scan every file.
            ResultSet rs = stm.executeQuery("select mdtable from mdoffset order by mdtable desc");
            if(rs.next()){
                sMaxTable = rs.getString("mdtable");
            }
            rs.close();
            stm.close();
        } catch (Exception e) {
            MailMain.s_log.log("0",3,1242,e); //获取最大日志表名失败
        }
        
        return sMaxTable;
    }
    
    /**
     * 解析尚未统计的消息日志文件，并清理过期的日志记录和文件。
     */
    public static void statsLog(){
        Connection conn = null;
        String sMaxTable = null;
        try {
            // This connection is used only to find the latest recorded day and is closed right
            // away; parseLog opens a separate connection for each file it reads.
            conn = StatisticsDB.getConnection();
            sMaxTable = getMaxTable(conn);
        } catch (Exception e) {
        }
        
        try{
        	if(conn!=null){
                conn.close();
            }
        }catch(Exception e){}

        String sLogpath = ServerConf.getLogPath()+"msgdetail";
        File fLog = null;
        
        // With no offsets recorded, every regular file whose name starts with "msgdetail2" is
        // parsed, and each one is read from its start.
        if(sMaxTable==null){    /* full search */
            File fLogDir = new File(sLogpath);
            if(fLogDir.exists()){
                File[] fs = fLogDir.listFiles();
                for(int i=0;i<fs.length;i++){
                    fLog = fs[i];
                    if(fLog.isFile()&&fLog.getName().startsWith("msgdetail2")){
                        parseLog(fLog.getAbsolutePath());
                    }
                }
            }
        } else {                /* only files from the last parsed day on */
            Date dLast  = null;
            // Drops the "md" prefix and splits yyyymmdd into characters 0-3 for the year, 4-5 for
            // the month and 6 onward for the day.
            String sDate = sMaxTable.substring(2);
        	String sTemp = sDate.substring(0,4);
        	int iYear = Util.getInt4String(sTemp);
        	sTemp = sDate.substring(4,6);
        	int iMonth = Util.getInt4String(sTemp);
        	sTemp = sDate.substring(6);
        	int iDate = Util.getInt4String(sTemp);
        	
            int iMdLen = "msgdetail".length();
            
            File fLogDir = new File(sLogpath);
            if(fLogDir.exists()){
                File[] fs = fLogDir.listFiles();
                for(int i=0;i<fs.length;i++){
                    fLog = fs[i];
                    if(fLog.isFile()){
                        String sFileName = fLog.getName();
                        String sFileDate = "";
                        if(fLog.getName().startsWith("msgdetail2")){
                            try {
                                // Removes the nine-character "msgdetail" prefix and the last four
                                // characters (".log") to leave the date text. A name too short for
                                // that makes substring throw, and the file is skipped.
                                sFileDate = sFileName.substring(iMdLen,sFileName.length()-4);   /* find valid part */
                            } catch (Exception e) {
                                continue;   /* may check next log  */
                            }
                            
                            Date dFile = Util.getDateFromString(sFileDate);
                            int iFileYear = dFile.getYear()+1900;
                            int iFileMonth = dFile.getMonth()+1;
                            int iFileDate = dFile.getDate();
                            
                            // The nested checks clear bParse only for files dated strictly before
                            // the last recorded day. A file one day earlier is skipped; a file for
                            // the same day is parsed again and resumes at its stored offset; a
                            // file from an earlier month of the same year is skipped; a file from
                            // any later year is parsed whatever its month.
                            boolean bParse = true;
                            
                            if(iFileYear <= iYear){
                                if(iFileYear == iYear){
                                    if(iFileMonth <= iMonth){
                                        if(iFileMonth == iMonth){
                                            // Together these two conditions amount to iFileDate <
                                            // iDate, so the same day stays parseable.
                                            if(iFileDate <= iDate && iFileDate != iDate){
                                                bParse = false;
                                            }
                                        }else{
                                            bParse = false;
                                        }
                                    }
                                }else{
                                    bParse = false;
                                }
                            }
                            
                            if(bParse){
                                parseLog(fLog.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
        
        // Cleanup runs only for a positive interval; zero or a negative value keeps all rows and
        // files.
        if(ServerConf.i_SYS_LOG_MSGDETAIL_DELETE_INTERVAL>0){
            // lBefore is a cutoff in seconds since the epoch: the interval in days times 86,400
            // seconds back from now. An interval of 30, for example, puts it 2,592,000 seconds
            // earlier.
            long lBefore = System.currentTimeMillis()/1000-ServerConf.i_SYS_LOG_MSGDETAIL_DELETE_INTERVAL*24*3600;
            try {
                conn = StatisticsDB.getConnection();
                Statement stm = conn.createStatement();
                // Only msgdetail and daysum_user are pruned here; daysum, monthsum, mdoffset and
                // the webmail tables are left as they are.
                stm.executeUpdate("delete from msgdetail where logtime < "+lBefore);
                
                // Converting the cutoff back to a date gives its yyyymmdd key, so daysum_user rows
                // for days before the cutoff day are deleted.
                Date d = new Date(lBefore*1000);
                int iYear = d.getYear()+1900;
                int iMonth = d.getMonth()+1;
                int iDate = d.getDate();
                String strTime = (new StringBuilder().append(iYear).append(Util.formatDateNum(new StringBuilder().append(iMonth).toString())).append(Util.formatDateNum(new StringBuilder().append(iDate).toString())).toString());
                int iTime = Util.getInt4String(strTime);
                stm.executeUpdate("delete from daysum_user where day < "+iTime);
                
                stm.close();
                
                //删除日志文件
                String log_path = MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"logs"+SysConts.FILE_SEPARATOR+"msgdetail";
                // The directory for file deletion is built from the server path plus logs and
                // msgdetail, separately from the ServerConf.getLogPath() location used for parsing
                // above.
                File logsFile = new File(log_path);
                if(logsFile != null && logsFile.exists() && logsFile.isDirectory()){           //如果目录存在
                	File[] fLogFiles = logsFile.listFiles();
                	for(int j = 0; j < fLogFiles.length; j++){
                		String logFileName = fLogFiles[j].getName();
                		if(!fLogFiles[j].isDirectory() && logFileName.length() >= 10){
                			// Characters from index 9, just after "msgdetail", up to ".log" are
                			// read as the file's date and compared in seconds. A name without
                			// ".log" gives indexOf -1, substring throws, and the outer catch ends
                			// the rest of the cleanup loop.
                			long logtime = Util.getDateFromString(logFileName.substring(9,logFileName.indexOf(".log"))).getTime()/1000;
                			if(logtime < lBefore){
                				// The if/else only picks the language of the log message; the
                				// delete call after it runs for every file older than the cutoff,
                				// whichever branch logged.
                				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                        			MailMain.s_log.log("0",2,1261,"删除日志文件("+fLogFiles[j].getAbsolutePath()+")");
                				else
                					MailMain.s_log.log("0",2,1261,"delete log file("+fLogFiles[j].getAbsolutePath()+")");
                					fLogFiles[j].delete();
                			}
                		}
                	}
                }
                	
            } catch (Exception e) {}     
            
            try{
            	if(conn!=null){
                    conn.close();
                }
            }catch(Exception e){}
        }
    }
   
    /**
     * 解析指定的消息日志文件。
     * @param strDetailFile 日志文件的路径
     */
    public static void parseLog(String strDetailFile){
        String strLogDate = null;
        int iIndex = strDetailFile.lastIndexOf(SysConts.FILE_SEPARATOR);
        if(iIndex==-1) return;
        
        // Takes the file name, drops the extension, and then drops the first nine characters (the
        // "msgdetail" prefix) to get the date text. Paths without a separator or a dot return
        // without doing anything.
        strLogDate = strDetailFile.substring(iIndex+1);
        iIndex = strLogDate.lastIndexOf(".");
        if(iIndex==-1) return;
        strLogDate = strLogDate.substring(9,iIndex);          /* date part after "msgdetail" */
        
        Date dLogDate = Util.getDateFromString(strLogDate);
        
        // With dashes removed, the date becomes an eight-digit yyyymmdd string. It is used both
        // for the offset key "md" plus date and as the integer day stored on each row.
        strLogDate = Util.replace(strLogDate,"-","");
        
        RandomAccessFile raf = null;
        ByteBuffer bb = new ByteBuffer();
        byte[] temp_bs = new byte[1024];
        byte[] bsLine = null;
        LongObj lo = new LongObj();
        String sLine = null;
        StringTokenizer stLine = null;
        MsgDetailLog mdl = new MsgDetailLog();
        Connection conn = null;
        
        try {
            conn = StatisticsDB.getConnection();
            String strDayTablex= "md"+strLogDate;                   /* day table */
            
            int iDay = Util.getInt4String(strLogDate);  /* yyyymmdd */
            
            Statement stm = conn.createStatement();
            long lOffset = getOffset(conn,strDayTablex);
            
            raf = new RandomAccessFile(strDetailFile,"r");
            // Seeking to the stored offset keeps lines saved by an earlier run from being inserted
            // twice. A file that has not grown yields null at once, and the method returns.
            raf.seek(lOffset);
            bb.clear();    
            
            bsLine = ReadLineInput.ReadLine(raf,false,lo,bb,temp_bs);
            if(bsLine==null){
            	raf.close();
            	conn.close();
            	return;
            }

            PreparedStatement psMd = null;
            
            if(bsLine!=null){
                String strSql = "";
                strSql = "insert into msgdetail(mdtype,logtime,messageid , tfrom ,tto ,fromusername ,tousername ,fromdomain ,todomain,clientip "+
                							   ",serverip,result,srtype,i1,i2,day) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                psMd = conn.prepareStatement(strSql);
            }
            
            boolean bHasRecord = false;                        
            while(bsLine!=null){
                sLine = new String(bsLine,SysConts.New_InCharSet);               
                stLine = new StringTokenizer(sLine,"\t");
                // Lines with fewer than 14 tokens are skipped silently. StringTokenizer merges
                // adjacent tabs, so an empty field would shift the later fields one place to the
                // left.
                if(stLine.countTokens()>=14){
                	mdl.iType  	    = Util.getInt4String(stLine.nextToken());
                	mdl.lTime 	    = Util.getLong4String(stLine.nextToken());
                    mdl.szMessageID = stLine.nextToken();
                    mdl.szFrom     	= stLine.nextToken();
                    mdl.szTo 		= stLine.nextToken();
                    mdl.szFromUsername = stLine.nextToken();
                    mdl.szToUsername   = stLine.nextToken();
                    mdl.szFromDomain = stLine.nextToken();
                    mdl.szToDomain   = stLine.nextToken();
                    mdl.szClientIP   = stLine.nextToken();
                    mdl.szServerIP  = stLine.nextToken();
                    mdl.iResult = Util.getInt4String(stLine.nextToken());
                    mdl.szSRType = stLine.nextToken();
                    // i1 is always 1, so summing i1 later counts lines. i2 comes from the 14th
                    // token and is what the size sums add up.
                    mdl.i1 = 1;
                    mdl.i2 = Util.getInt4String(stLine.nextToken());
                    mdl.iDay = iDay;
                    saveMsgDetailLog(psMd,mdl);
                    
                    bHasRecord = true;
                } 
                bb.clear();
                bsLine = ReadLineInput.ReadLine(raf,false,lo,bb,temp_bs);
            }
            if(psMd!=null){
                psMd.close();
            }
            
            // The offset and the day totals are updated only when at least one line had 14 or more
            // tokens. The file pointer then sits past the last line read, so the next run resumes
            // after it.
            if(bHasRecord){
                lOffset = raf.getFilePointer();
                /* 保存已解析到的偏移量 */
                setOffset(conn,strDayTablex,lOffset);
                /* 更新日报统计 */
                updateDay(conn,dLogDate.getYear()+1900,dLogDate.getMonth()+1,dLogDate.getDate());
                
                // Like updateDay above, this rebuilds the day from every msgdetail row of that
                // day, not just the lines read now, so repeating it gives the same per-user
                // totals.
                updateDay_user(conn,dLogDate.getYear()+1900,dLogDate.getMonth()+1,dLogDate.getDate());
            }  
        } catch (Exception e){
            MailMain.s_log.log("0",3,1231,e);//检查日志文件是否存在
        }
        
        try{
            if(raf!=null){
                raf.close();
            }
        }catch(Exception e){}

        try{
        	if(conn!=null){
                conn.close();
            }
        }catch(Exception e){}    
    }
    
    /**
     * 保存一条消息日志。
     * @param ps 插入msgdetail表的语句
     * @param mdl 一条日志信息
     */
    private static void saveMsgDetailLog(PreparedStatement ps,MsgDetailLog mdl){
        try{
            // Each line runs its own insert immediately, with no batching. A failed insert is
            // logged under code 1232 and parsing carries on with the next line.
            ps.setInt(1,mdl.iType);
            ps.setLong(2,mdl.lTime);
            ps.setString(3,mdl.szMessageID);
            ps.setString(4,mdl.szFrom);
            ps.setString(5,mdl.szTo);
            ps.setString(6,mdl.szFromUsername);
            ps.setString(7,mdl.szToUsername);
            ps.setString(8,mdl.szFromDomain);
            ps.setString(9,mdl.szToDomain);
            ps.setString(10,mdl.szClientIP);
            ps.setString(11,mdl.szServerIP);
            ps.setInt(12,mdl.iResult);
            ps.setString(13,mdl.szSRType);
            ps.setInt(14,mdl.i1);
            ps.setInt(15,mdl.i2);
            ps.setInt(16,mdl.iDay);
            ps.executeUpdate();
        }catch(Exception e){
            MailMain.s_log.log("0",3,1232,e); //保存日志信息失败。
        }              
    }
    
    
    /**
     * 从msgdetail表中统计指定日期、指定类型的邮件数量。
     * @param iMdtype 类型，-1表示所有类型
     */
    private static int getDateSum_Num(Connection conn,int iDay,int iMdtype){
        int iRet = 0;
        try {
            Statement stm = conn.createStatement();
            ResultSet rs = null;
            if(iMdtype != -1){
                // Sums i1 over the day's rows, which is the line count because parseLog sets i1 to
                // 1. A day with no rows gives SQL NULL, which getInt reads as 0.
                rs = stm.executeQuery("select sum(i1) as i from msgdetail where day="+iDay+" and mdtype="+iMdtype);
            } else {
                rs = stm.executeQuery("select sum(i1) as i from msgdetail where day="+iDay);
            }
            if(rs.next()){
                iRet = rs.getInt("i");
            }
            rs.close();
            stm.close();
        } catch (Exception e) {
        	MailMain.s_log.log("0",3,1233,e); //统计邮件数量失败。
        }
        
        return iRet;
    }
    
    /**
     * 从msgdetail表中统计指定日期、指定类型的邮件大小。
     * @param iMdtype 类型，-1表示所有类型
     */
    private static int getDateSum_Size(Connection conn,int iDay,int iMdtype){
        int iRet = 0;
        try {
            Statement stm = conn.createStatement();
            ResultSet rs = null;
            if(iMdtype != -1){
                // Same query shape as the count, but over i2; the total is read back as an int.
                rs = stm.executeQuery("select sum(i2) as i from msgdetail where day="+iDay+" and mdtype="+iMdtype);
            } else {
                rs = stm.executeQuery("select sum(i2) as i from msgdetail where day="+iDay);
            }
            if(rs.next()){
                iRet = rs.getInt("i");
            }
            rs.close();
            stm.close();
        } catch (Exception e) {
        	MailMain.s_log.log("0",3,1234,e); //统计邮件大小失败。
        }
        
        return iRet;
    }
    
    /**
     * 统计指定日期、指定类型的邮件数量和大小，写入daysum表，并更新KPI监控。
     */
    private static void updateDay_mbtype(Connection conn,int iTime,int iMdtype){
        // Fresh totals are computed from msgdetail first, and then the previous daysum row is read
        // before it is replaced.
        int i1 = getDateSum_Num(conn,iTime,iMdtype);
        int i2 = getDateSum_Size(conn,iTime,iMdtype);
        int iOld1 = 0;
        int iOld2 = 0;
        try {
            // The old values exist only so the KPI calls below can report growth. For example, an
            // old i1 of 40 and a new one of 45 add 5 sent messages. On the first run for a day
            // there is no row, both old values stay 0, and the full totals are reported.
            PreparedStatement psOld = conn.prepareStatement("select i1,i2 from daysum where day=? and mdtype=?");
            psOld.setInt(1,iTime);
            psOld.setInt(2,iMdtype);
            ResultSet rsOld = psOld.executeQuery();
            if(rsOld.next()){
                iOld1 = rsOld.getInt("i1");
                iOld2 = rsOld.getInt("i2");
            }
            rsOld.close();
            psOld.close();
        } catch (Exception e) {
        	MailMain.s_log.log("0",3,1235,e); //更新邮件日志统计
        }
        
        try {
            Statement stm = conn.createStatement();
            // Delete-then-insert rebuilds the single row for this day and type, so reruns
            // overwrite rather than add.
            stm.executeUpdate("delete from daysum where day="+iTime+" and mdtype="+iMdtype);
            stm.executeUpdate("insert into daysum (type,day,domain,mdtype,i1,i2) values(0,"+iTime+",'',"+iMdtype+","+i1+","+i2+")");
            stm.close();
        } catch (Exception e) {
        	MailMain.s_log.log("0",3,1235,e); //更新邮件日志统计
        }

        // Only the send, receive, virus and spam types report to KPIMonitor; IMAP, POP3, SMTP, BL
        // and failure types only update daysum.
        if(iMdtype==MsgDetailLog.MSGDETAILLOG_TYPE_SEND){
            // Integer division truncates to whole megabytes; for example, 3,000,000 bytes adds 2.
            // The values passed are the growth of the day's totals since the previous daysum row.
            KPIMonitor.addSendMailDataMByte(i2/1048576-iOld2/1048576);
            KPIMonitor.addSendMailNum(i1-iOld1);
        }else if(iMdtype==MsgDetailLog.MSGDETAILLOG_TYPE_RCPT){
            KPIMonitor.addRecvMailDataMByte(i2/1048576-iOld2/1048576);
            KPIMonitor.addRecvMailNum(i1-iOld1);
        }else if(iMdtype==MsgDetailLog.MSGDETAILLOG_TYPE_VIRUS){
            KPIMonitor.addHoldupVirusmailNum(i1-iOld1);
        }else if(iMdtype==MsgDetailLog.MSGDETAILLOG_TYPE_SPAM){
            KPIMonitor.addHoldupJunkmailNum(i1-iOld1);
        }        
    }
    
    
    /**
     * Rebuilds daysum_user for one hard-coded day through updateDay_user; any exception is
     * swallowed silently.
     */
    public static void testLogStats(){
    	Connection conn = null;
    	try{
    		conn = StatisticsDB.getConnection();
    		 Date dLogDate = Util.getDateFromString("2010-06-05");
    		 updateDay_user(conn,dLogDate.getYear()+1900,dLogDate.getMonth()+1,dLogDate.getDate());
    		 conn.close();
    	}catch(Exception e){}
    }
    
    /* 按用户统计指定日期的邮件，写入daysum_user表 */
    private static void updateDay_user(Connection conn,int iYear, int iMonth, int iDate){
    	 // Builds the yyyymmdd integer key that matches msgdetail.day as stored by parseLog.
    	 String strTime = (new StringBuilder().append(iYear).append(Util.formatDateNum(new StringBuilder().append(iMonth).toString())).append(Util.formatDateNum(new StringBuilder().append(iDate).toString())).toString());
		 int iTime = Util.getInt4String(strTime);
    	 
        int iRet = 0;
        int mdtype;
        String tto,tfrom;
        try {
            Statement stm = conn.createStatement();
            ResultSet rs = null;            
            
            // Every msgdetail row of the day is read in one query and aggregated in memory before
            // anything is written.
            String strSql = "select mdtype ,logtime ,messageid ,tfrom ,tto ,fromusername,tousername ,fromdomain ,todomain ,clientip ,serverip ,result,srtype ,i1 ,i2 ,day from msgdetail where day="+iTime;
            rs = stm.executeQuery(strSql);
            
            mdtype = 0;
            tto = null;
            tfrom = null;
            
            // Keyed by the lowercased, trimmed address, so one user who appears as both sender and
            // recipient accumulates into a single LogUser_Day.
            Hashtable hs_LogUser_Day = new Hashtable();
            LogUser_Day lud = null;
            String[] strsUsernameDomain = null;

             int iNum = 0;
             int iSize = 0;          
            while(rs.next()){
            	mdtype = rs.getInt("mdtype");
            	
            	tto = rs.getString("tto");
            	// Rows with a null tto or tfrom are skipped entirely, whatever their type.
            	if(tto == null) continue;
            	tto = tto.toLowerCase().trim();
            	tfrom = rs.getString("tfrom");
            	if(tfrom == null) continue;
               	
            	iNum = rs.getInt("i1");
                iSize = rs.getInt("i2");
            	
                tfrom = tfrom.toLowerCase().trim();      //转换成小写来判断
                // Outbound sends are credited to the sender without checking
                // UserAccount.existUser, unlike the other types.
                if(mdtype ==  MsgDetailLog.MSGDETAILLOG_TYPE_SEND){  //用户外发数
                	lud = (LogUser_Day)hs_LogUser_Day.get(tfrom);
                	if(lud == null){
                		strsUsernameDomain = Util.getUsernameDomain(tfrom);
                    	// When the address cannot be split into username and domain, continue
                    	// drops the rest of this row.
                    	if(strsUsernameDomain == null) continue;
                		lud = new LogUser_Day();
                		lud.username = strsUsernameDomain[0];
            			lud.domain = strsUsernameDomain[1];
                		hs_LogUser_Day.put(tfrom,lud);
                	}                	
                	lud.sendremote  += iNum;
                	lud.sendremote_size  += iSize;                	
                }else if(mdtype ==  MsgDetailLog.MSGDETAILLOG_TYPE_RCPT){           //本地系统用户的收发
                	// A receive row can credit two entries: the sender's sendlocal when the sender
                	// is a local user, and the recipient's rcpt when the recipient is. For
                	// example, a 2,000-byte message between two local users adds 1 and 2,000 to
                	// each side. If the sender's address cannot be split, the continue also skips
                	// the recipient side.
                	if(UserAccount.existUser(tfrom)){       //用户对用户发
                    	lud = (LogUser_Day)hs_LogUser_Day.get(tfrom);
                    	if(lud == null){
                    		strsUsernameDomain = Util.getUsernameDomain(tfrom);
                        	if(strsUsernameDomain == null) continue;
                    		lud = new LogUser_Day();
                    		lud.username = strsUsernameDomain[0];
                			lud.domain = strsUsernameDomain[1];
                    		hs_LogUser_Day.put(tfrom,lud);
                    	}                	
                    	lud.sendlocal  += iNum;
                    	lud.sendlocal_size  += iSize;                		
                	}
                	if(UserAccount.existUser(tto)){  //用户收邮件
                    	lud = (LogUser_Day)hs_LogUser_Day.get(tto);
                    	if(lud == null){
                    		strsUsernameDomain = Util.getUsernameDomain(tto);
                        	if(strsUsernameDomain == null) continue;
                    		lud = new LogUser_Day();
                    		lud.username = strsUsernameDomain[0];
                			lud.domain = strsUsernameDomain[1];
                    		hs_LogUser_Day.put(tto,lud);
                    	}                	
                    	lud.rcpt  += iNum;
                    	lud.rcpt_size  += iSize;                		
                	}
                }else if (mdtype ==  MsgDetailLog.MSGDETAILLOG_TYPE_SPAM){ 
                	// Spam and virus rows are credited to the recipient, and only when that
                	// recipient is a local user.
                	if(UserAccount.existUser(tto)){   //用户收到反垃圾邮件
                    	lud = (LogUser_Day)hs_LogUser_Day.get(tto);
                    	if(lud == null){
                    		strsUsernameDomain = Util.getUsernameDomain(tto);
                        	if(strsUsernameDomain == null) continue;
                    		lud = new LogUser_Day();
                    		lud.username = strsUsernameDomain[0];
                			lud.domain = strsUsernameDomain[1];
                    		hs_LogUser_Day.put(tto,lud);
                    	}                	
                    	lud.spam  += iNum;
                    	lud.spam_size  += iSize;                		
                	}
                }else if (mdtype == MsgDetailLog.MSGDETAILLOG_TYPE_VIRUS){
                	if(UserAccount.existUser(tto)){   //用户收到反病毒邮件
                    	lud = (LogUser_Day)hs_LogUser_Day.get(tto);
                    	if(lud == null){
                    		strsUsernameDomain = Util.getUsernameDomain(tto);
                        	if(strsUsernameDomain == null) continue;
                    		lud = new LogUser_Day();
                    		lud.username = strsUsernameDomain[0];
                			lud.domain = strsUsernameDomain[1];
                    		hs_LogUser_Day.put(tto,lud);                    		
                    	}                	
                    	lud.virus  += iNum;
                    	lud.virus_size  += iSize;                		
                	}               	
                }else if (mdtype == MsgDetailLog.MSGDETAILLOG_TYPE_FAIL){
                	// Failure rows are credited to the tto address, not the sender, under
                	// sendfail.
                	if(UserAccount.existUser(tto)){   //用户发送失败邮件统计
                    	lud = (LogUser_Day)hs_LogUser_Day.get(tto);
                    	if(lud == null){
                    		strsUsernameDomain = Util.getUsernameDomain(tto);
                        	if(strsUsernameDomain == null) continue;
                    		lud = new LogUser_Day();
                    		lud.username = strsUsernameDomain[0];
                			lud.domain = strsUsernameDomain[1];
                    		hs_LogUser_Day.put(tto,lud);                    		
                    	}                	
                    	lud.sendfail  += iNum;
                    	lud.sendfail_size  += iSize;                		
                	}                	
                }
            }

            rs.close();
            stm.close();
            // Deleting the day's rows first makes the inserts below replace earlier results
            // instead of adding to them.
            PreparedStatement psDel = conn.prepareStatement("delete from daysum_user where day=?");
            psDel.setInt(1,iTime);
            psDel.executeUpdate();
            psDel.close();
            
            PreparedStatement psUser = conn.prepareStatement("insert into daysum_user (year,month,day,username,domain,sendremote,sendremote_size,sendlocal ,sendlocal_size ,rcpt ,rcpt_size ,sendfail ," +
            			            "sendfail_size ,spam ,spam_size ,virus ,virus_size) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // Hashtable enumeration order is unspecified; each distinct address produces exactly
            // one row.
            Enumeration enumx = hs_LogUser_Day.elements();
            while(enumx.hasMoreElements()){
            	lud = (LogUser_Day)enumx.nextElement();
            	psUser.setInt(1,iYear);
            	psUser.setInt(2,iMonth);
            	// The day column receives the full yyyymmdd key, not the day of the month in
            	// iDate.
            	psUser.setInt(3,iTime);
            	psUser.setString(4,lud.username);
            	psUser.setString(5,lud.domain);
            	psUser.setLong(6,lud.sendremote);
            	psUser.setLong(7,lud.sendremote_size);
            	psUser.setLong(8,lud.sendlocal);
            	psUser.setLong(9,lud.sendlocal_size);
            	psUser.setLong(10,lud.rcpt);
            	psUser.setLong(11,lud.rcpt_size);
            	psUser.setLong(12,lud.sendfail);
            	psUser.setLong(13,lud.sendfail_size);
            	psUser.setLong(14,lud.spam);
            	psUser.setLong(15,lud.spam_size);
            	psUser.setLong(16,lud.virus);
            	psUser.setLong(17,lud.virus_size);
            	psUser.executeUpdate();
            }
            psUser.close();

        } catch (Exception e) {
        	e.printStackTrace();
        	MailMain.s_log.log("0",3,1238,e); //更新邮件日志统计
        }
    }
    
    /**
     * 按各类型统计指定日期的邮件数量和大小，更新daysum表，并更新当月的月报。
     */
    private static void updateDay(Connection conn,int iYear, int iMonth, int iDate){
    	// Builds the yyyymmdd key, then rebuilds the daysum row of each of the ten types in turn.
    	String strTime = (new StringBuilder().append(iYear).append(Util.formatDateNum(new StringBuilder().append(iMonth).toString())).append(Util.formatDateNum(new StringBuilder().append(iDate).toString())).toString());
		int iTime = Util.getInt4String(strTime);
        
        updateDay_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_SEND);
        updateDay_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_RCPT);
        updateDay_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_IMAP_SENT);
        updateDay_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_IMAP_RCPT);
        updateDay_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_POP3);
        updateDay_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_SMTP);
        updateDay_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_BL);
        updateDay_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_VIRUS);
        updateDay_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_SPAM);
        updateDay_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_FAIL);
        
        // The month is rebuilt after the days, because monthsum is summed from the daysum rows
        // just written.
        updateMonth(conn,iYear,iMonth); 
    }
    
    /**
     * 从daysum表中统计指定月份、指定类型的邮件数量。
     * @param iTime 月份(yyyymm)
     * @param iMdtype 类型，-1表示所有类型
     */
    private static int getMonthSum_Num(Connection conn,int iTime,int iMdtype){
        int iRet = 0;
        try {
        	// Turns a yyyymm key into a half-open day range by appending "00". For month yyyy06,
        	// the range is from yyyy0600 up to but not including yyyy0700. For December, yyyy12
        	// becomes yyyy13, and yyyy1300 is still above every day key yyyy12dd, so no rollover
        	// into the next year is needed.
        	String sCurMonthDay = iTime+"00";
        	int iCurMonthDay = Util.getInt4String(sCurMonthDay);
        	iTime ++;
        	String sLastMonthDay = iTime+"00";
        	int iLastMonthDay = Util.getInt4String(sLastMonthDay);
        	
            Statement stm = conn.createStatement();
            ResultSet rs = null;
            if(iMdtype != -1){
                rs = stm.executeQuery("select sum(i1) as i from daysum where mdtype="+
                		iMdtype+" and day >="+iCurMonthDay+" and day <"+iLastMonthDay);
            } else {
                rs = stm.executeQuery("select sum(i1) as i from daysum where day >="+
                		iCurMonthDay+" and day <"+iLastMonthDay);
            }
            if(rs.next()){
                iRet = rs.getInt("i");
            }
            rs.close();
            stm.close();
        } catch (Exception e) {
        	MailMain.s_log.log("0",3,1236,e); //月报统计邮件数量失败。
        }
        
        return iRet;
    }
    /**
     * 从daysum表中统计指定月份、指定类型的邮件大小。
     * @param iTime 月份(yyyymm)
     * @param iMdtype 类型，-1表示所有类型
     */
    private static int getMonthSum_Size(Connection conn,int iTime,int iMdtype){
        int iRet = 0;
        try {
        	// Same yyyymm to day-range conversion as getMonthSum_Num, applied to the summed i2
        	// sizes.
        	String sCurMonthDay = iTime+"00";
        	int iCurMonthDay = Util.getInt4String(sCurMonthDay);
        	iTime ++;
        	String sLastMonthDay = iTime+"00";
        	int iLastMonthDay = Util.getInt4String(sLastMonthDay);
        	
            Statement stm = conn.createStatement();
            ResultSet rs = null;
            if(iMdtype != -1){
                rs = stm.executeQuery("select sum(i2) as i from daysum where mdtype="+
                		iMdtype+" and day >="+iCurMonthDay+" and day <"+iLastMonthDay);
            } else {
                rs = stm.executeQuery("select sum(i2) as i from daysum where day >="+
                		iCurMonthDay+" and day <"+iLastMonthDay);
            }
            if(rs.next()){
                iRet = rs.getInt("i");
            }
            rs.close();
            stm.close();
        } catch (Exception e) {
        	MailMain.s_log.log("0",3,1237,e); //月报统计邮件大小失败。
        }
        
        return iRet;
    }

    /**
     * 统计指定月份、指定类型的邮件数量和大小，写入monthsum表。
     */
    private static void updateMonth_mbtype(Connection conn,int iTime,int iMdtype){
        int i1 = getMonthSum_Num(conn,iTime,iMdtype);
        int i2 = getMonthSum_Size(conn,iTime,iMdtype);
        
        try {
            Statement stm = conn.createStatement();
            // Delete-then-insert keeps one monthsum row per month and type, recomputed from all of
            // that month's daysum rows.
            stm.executeUpdate("delete from monthsum where month="+iTime+" and mdtype="+iMdtype);
            stm.executeUpdate("insert into monthsum (type,month,domain,mdtype,i1,i2) values(0,"+iTime+",'',"+iMdtype+","+i1+","+i2+")");
            stm.close();
        } catch (Exception e) {
        	MailMain.s_log.log("0",3,1238,e); //更新邮件日志统计
        }
    }
    
    /**
     * 按各类型统计指定月份的邮件数量和大小，更新monthsum表。
     */
    private static void updateMonth(Connection conn,int iYear, int iMonth){
    	// Builds the yyyymm integer key that getMonthSum_Num and getMonthSum_Size expand into a
    	// day range.
    	String strTime = (new StringBuilder().append(iYear).append(Util.formatDateNum(new StringBuilder().append(iMonth).toString())).toString());
		int iTime = Util.getInt4String(strTime);
        
        updateMonth_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_SEND);
        updateMonth_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_RCPT);
        updateMonth_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_IMAP_SENT);
        updateMonth_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_IMAP_RCPT);
        updateMonth_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_POP3);
        updateMonth_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_SMTP);
        updateMonth_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_BL);
        updateMonth_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_VIRUS);
        updateMonth_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_SPAM);
        updateMonth_mbtype(conn,iTime,MsgDetailLog.MSGDETAILLOG_TYPE_FAIL);
    }

}
