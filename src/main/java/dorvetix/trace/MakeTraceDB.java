/*
 * Imports a user's mail trace log into a per-user H2 database and answers paged status queries and
 * per-recipient detail lookups over it. getStatus first calls makeTrace. makeTrace copies
 * trace.log into trace.old under a file lock, empties the log, then parses each line into
 * addRecorder, which fills a trace header table and a tracedetail event table. getTraceDetail
 * folds the events into one state per recipient, and the get*String methods turn those state codes
 * into resource text. checkDB, addRecorder and makeTrace do nothing when the global mail index
 * store is a MailIndexStoreInterfaceImpl_DaldaZo.
 */
package dorvetix.trace;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.lucene.index.IndexWriter;

import dorvetix.io.ReadLineInput;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.search.InoutEntity;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.MailCoder;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;

public class MakeTraceDB 
{
	/**
	 * Credentials passed with every connection opened by getConn.
	 */
	public static String DB_USER="sa";
	public static String DB_PASSWORD="tm";
	
	/**
	 * Loads the H2 JDBC driver once when the class loads, so DriverManager can resolve jdbc:h2
	 * URLs; a load failure is swallowed and only shows up later as a getConnection error.
	 */
	static 
	{ 
		 
		try { 
			Class.forName("org.h2.Driver"); 
		} catch (Exception e) { 
			 
		} 
	}; 
	
	/**
	 * Each call opens a new connection to the database under the user's trace/db folder, and the
	 * caller must close it.
	 */
	public static Connection getConn(UserInfo userinfo) throws Exception
	{
		String strTracePath=UserAccount.getSuitUserPath(userinfo.getUid(),userinfo.domain)+SysConts.FILE_SEPARATOR+"trace"+SysConts.FILE_SEPARATOR+"db";
		
		strTracePath+=SysConts.FILE_SEPARATOR+"trace";

		Connection conn=null;
		
		
		String url="jdbc:h2:"+ strTracePath; 
		
		conn = DriverManager.getConnection( url, DB_USER, DB_PASSWORD);
		
		return conn;
	}
	/**
	 * Probes each table with a query whose where clause is always false, so it returns no rows.
	 * Any exception from the probe, not only a missing table, leads to a create attempt.
	 */
	public static void checkDB(Connection conn) throws Exception
	{
		if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
			return;
		
		Statement stm=conn.createStatement();

		try
		{
			String strSql="select * from trace where 1=2";
			stm.executeQuery(strSql);
		}
		catch(Exception tabe)
		{
			String strSql="create table trace (messageid varchar(100),logtime bigint,subject varchar(100))";
			stm.executeUpdate(strSql);
		}
		try
		{
			String strSql="select * from tracedetail where 1=2";
			stm.executeQuery(strSql);
		}
		catch(Exception tabe)
		{
			String strSql="create table tracedetail (messageid varchar(100),logtime bigint,itype int,sfrom varchar(100),sto varchar(100))";
			stm.executeUpdate(strSql);
		}
		
		
		
		stm.close();
		
		return;
	}
	/**
	 * Keeps one trace row per message id, where the first time and subject seen for that id stay.
	 * It also appends one tracedetail row for every event, so three events for one id give one
	 * trace row and three detail rows.
	 */
	private static void addRecorder(Connection conn,int iType,String messageid,long ltime,String from,String to,String subject) throws Exception
	{
		if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
			return;
		
		PreparedStatement stm=conn.prepareStatement("select * from trace where messageid=?");
		stm.setString(1,messageid);
		
		ResultSet rs=stm.executeQuery();
		
		boolean bExistMain=true;
		
		if(rs.next())
		{}
		else
		{
			bExistMain=false;
		}
		rs.close();
		
		if(!bExistMain)
		{
			//add main record
			
			PreparedStatement psMain=null;
			{
				String strSql="insert into trace(messageid,logtime,subject) values(?,?,?)";
				psMain = conn.prepareStatement(strSql);
				psMain.setString(1,messageid);
				psMain.setLong(2,ltime);
				psMain.setString(3,subject);
				psMain.executeUpdate(); 	
			}
			
			
			psMain.close();
			
			
		}
		
		{
			
			//add detail record
			PreparedStatement psDetail=null;
			{
				String strSql="insert into tracedetail(messageid,logtime,itype,sfrom,sto) values(?,?,?,?,?)";
				psDetail = conn.prepareStatement(strSql);
				psDetail.setString(1,messageid);
				psDetail.setLong(2,ltime);
				psDetail.setInt(3,iType);
				psDetail.setString(4,from);
				psDetail.setString(5,to);
				psDetail.executeUpdate();	
			}
			
			
			psDetail.close();
		}
		
		return;
	}
	
	//per-address lock objects, reference counted
	private static Hashtable m_hsLockObj=new Hashtable();
	/**
	 * Guards m_hsLockObj and every LockObj counter, so get-or-create and the count changes are
	 * atomic.
	 */
	private static Object m_Lo=new Object();
	/**
	 * Drains trace.log into the database; threads for the same address run this one at a time
	 * because they share a LockObj.
	 */
	private static void makeTrace(UserInfo userinfo) throws Exception
	{
		
		if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
			return;
		
		String address=userinfo.getDefaultMailAddress();
		
		LockObj loc=null;
		
		// Two threads for one address get the same LockObj, since creation and the increment
		// happen under the same monitor.
		synchronized(m_Lo)
		{
			loc=(LockObj)m_hsLockObj.get(address);
			if(loc==null)
			{
				loc=new LockObj();
				loc.i++;
				m_hsLockObj.put(address,loc);
			}
			else
				loc.i++;
		}
		synchronized(loc)
		{
		
			String strTracePath=UserAccount.getSuitUserPath(userinfo.getUid(),userinfo.domain)+SysConts.FILE_SEPARATOR+"trace";
			File fTracePath=new File(strTracePath);
			
			// With no trace directory or no trace.log there is nothing to import.
			if(!fTracePath.exists())
				return ;
			
			if(!fTracePath.isDirectory())
				return ;
			
			String traceFile=strTracePath+SysConts.FILE_SEPARATOR+"trace.log";
			String traceFile_old=strTracePath+SysConts.FILE_SEPARATOR+"trace.old";
			
			File fTraceFile=new File(traceFile);
			if(!fTraceFile.exists())
				return ;
			
			// The database must open before the log is emptied, or its lines would have nowhere to go.
			Connection connChk=getConn(userinfo);
			// If getConn or checkDB throws, the exception leaves the method before the log has
			// been touched.
			try
			{
				checkDB(connChk);
			}
			finally
			{
				connChk.close();
			}
			
			// trace.old is recreated empty on each run, so the copy does not start with leftover
			// bytes.
			File fOld=new File(traceFile_old);
			if(fOld.exists())
				fOld.delete();
			fOld.createNewFile();
			
			RandomAccessFile raf=null;
			FileChannel fc=null;
			FileLock fl=null;

			
			try
			{
				
				raf=new RandomAccessFile(traceFile,"rw");
				
				fc=raf.getChannel();
				fl=null;

				
				// The lock is tried up to seven times with six 2-second sleeps between tries,
				// about 12 seconds in all. If it is still not acquired, the method returns and the
				// log stays as it is.
				int iTry=5;
				int i=0;
				while((fl=Util.getFileLock(fc))==null)
				{
					if(i>iTry)
					{
						Util.closeFileChannel(fc);

						raf.close();

						return;
					}
					
					i++;
					
					Thread.sleep(2000);
				}
				
				//move the log contents to the old file and empty the log
				RandomAccessFile rafOld=null;
				// If the copy fails, the partial trace.old is deleted and the exception is
				// rethrown to the outer catch, which skips the truncate, so the log keeps its
				// lines for the next run.
				try
				{
					rafOld=new RandomAccessFile(traceFile_old,"rw");
					Util.copyFile(raf,rafOld,0);
				}
				catch(Exception e)
				{
					Util.closeRandomAccessFile(rafOld);
					fOld.delete();
					throw e;
				}
				
				Util.closeRandomAccessFile(rafOld);
				
				// The log is emptied only after a full copy and while the lock is still held.
				fc.truncate(0);
				
				fl.release();
				
				
				fc.close();
				
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}		
			
			// These releases and closes repeat outside the try, so the lock, channel and file are
			// also freed after a failed copy.
			Util.releaseFileLock(fl);
			
			
			Util.closeFileChannel(fc);
			
			try
			{
				if(raf!=null)
					raf.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			
			String strTempPath="";
			String strMsgFile="";
			
			InoutEntity tempInoutEntity=null;
			

			
			raf=null;
			IndexWriter writer=null;
			Connection conn=null;
			
			try
			{
				// Parsing reads trace.old after the log's lock has been released, so new lines can
				// be written to trace.log meanwhile.
				raf=new RandomAccessFile(traceFile_old,"r");
				ByteBuffer bb=new ByteBuffer();
				byte[] temp_bs=new byte[1024];
				byte[] bs=null;
				LongObj lo=new LongObj();
				
				int iType=0;
				
				String MessageID="";
				String Time="";
				String From="";
				String To="";
				String Subject="";
				
				int iIndex=-1;
				int iEndIndex=-1;
				
				conn=getConn(userinfo);
				
				checkDB(conn);
				
				Statement stm=conn.createStatement();
				
				
				// Each line must hold type, message id, time, from and to, each followed by a tab,
				// and then the subject; lines with fewer than four tabs are skipped. For example
				// "1\tid\t1000\ta\tb\tHi" gives type 1, time 1000 and subject "Hi".
				while ((bs = ReadLineInput.ReadLine(raf,false, lo, bb, temp_bs)) != null) 						
				{
					
					// Per-line exceptions are swallowed, so one bad line does not stop the import
					// of the rest.
					try
					{
						
						String strTraceLine=new String(bs);
						
						iIndex=strTraceLine.indexOf("\t");
						if(iIndex==-1)
							continue;
						
						String type=strTraceLine.substring(0,iIndex);
						
						{
							iType=Util.getInt4String(type);
							
							
							//tab			
							iEndIndex=strTraceLine.indexOf("\t",iIndex+1);
							if(iEndIndex==-1)
								continue;
							
							MessageID=strTraceLine.substring(iIndex+1,iEndIndex);
							
							MessageID=MessageID.trim();
							
							// The id is trimmed and passed to StringUtil.supertrim with "<>", so
							// ids written in angle-bracket form can match their other occurrences.
							MessageID=StringUtil.supertrim(MessageID,"<>");
							
							iIndex=iEndIndex;
							
							//tab
							iEndIndex=strTraceLine.indexOf("\t",iIndex+1);							
							if(iEndIndex==-1)
								continue;
							
							Time=strTraceLine.substring(iIndex+1,iEndIndex);
							
							
							
							iIndex=iEndIndex;
							
							//tab
							iEndIndex=strTraceLine.indexOf("\t",iIndex+1);
							
							if(iEndIndex==-1)
								continue;
							
							long lTime=Util.getLong4String(Time);
							
							
							From = strTraceLine.substring(iIndex + 1, iEndIndex);
							
							From=Util.getCleanAddress(From);
							
							
							iIndex=iEndIndex;
							
							//tab
							iEndIndex=strTraceLine.indexOf("\t",iIndex+1);
							if(iEndIndex==-1)
								continue;
							
							To = strTraceLine.substring(iIndex + 1, iEndIndex);
							
							To=Util.getCleanAddress(To);
							
							
							iIndex=iEndIndex;
							
							// The subject is everything after the fourth tab, including any
							// further tabs, and it is decoded by MailCoder.ext_decode_str.
							Subject = strTraceLine.substring(iIndex + 1);
							
							Subject=MailCoder.ext_decode_str(Subject);
							
							iIndex=iEndIndex;
							
							addRecorder(conn,iType,MessageID,lTime,From,To,Subject);
							
							
							
							
						}
						
						
					}
					catch(Exception e)
					{
								
					}
					
					
					
				}//end while
				
			}//end try
			catch(Exception eop)
			{
			}
			
			// Each cleanup step has its own try, so a failure in one still lets the others run.
			// Deleting trace.old also drops any lines that failed to parse.
			try
			{
				 if (conn != null)
					 conn.close();
			}
			catch(Exception eco)
			{}
			
			try
			{
				if(raf!=null)
					raf.close();
			}
			catch(Exception erc)
			{}


			try
			{
				if(fOld.exists())
					fOld.delete();
			}
			catch(Exception edfe)
			{}
			
		}//end syn

		
		
		// The entry is removed once no thread uses it, so the map does not keep one object per
		// address forever.
		synchronized(m_Lo)
		{
			loc.i--;
			if(loc.i<=0)
				m_hsLockObj.remove(address);
		}
		
	}
	
	/**
	 * Counts distinct recipient addresses over events whose type is not 0. For example, a message
	 * to a and b, with a later reading it, gives 2.
	 */
	private static int getRcptsNum(Connection conn,String messageid)  throws Exception
	{
		PreparedStatement stm=conn.prepareStatement("select count(distinct sto) from tracedetail where messageid=? and itype<>0");
		stm.setString(1,messageid);
		ResultSet rs=stm.executeQuery();
		
		int iRet=0;
		
		if(rs.next())
			iRet=rs.getInt(1);
		
		rs.close();

		
		stm.close();
		
		return iRet;
	}
	
	/**
	 * Returns null if the import throws. Start and end dates become seconds, to match logtime, and
	 * narrow the query to start <= logtime < end. The subject is matched exactly, or as a
	 * substring when sWildmatch is "true". For paging, perpage 10 with page 3 gives limit 10
	 * offset 20. Page 0 or below adds no offset, and perpage 0 or below adds no limit.
	 */
	public static Hashtable getStatus(MailSession ms,String sSubject,String sStartDate,String sEndDate,String sStartPos,String sPerPage,String sWildmatch,String sPage) 
	{
		
		try
		{
			makeTrace(ms.userinfo);
		}
		catch(Exception e)
		{
			return null;
		}
		
		
		int iCurPos=0;
		int iPrvStartPos=0;
		boolean bHasNext=true;

		int iPerPage=Util.getInt4String(sPerPage);
		
		boolean bWildmatch=false;
		
		if(sWildmatch==null)
			sWildmatch="";
		
		if(sWildmatch.equals("true"))
			bWildmatch=true;
		
		Vector vt = new Vector();
		Date startDate=null;
		if(sStartDate!=null)
			startDate=Util.getDateFromString(sStartDate.trim());
		Date endDate=null;
		if(sEndDate!=null)
			endDate=Util.getDateFromString(sEndDate.trim());
		
		Connection conn=null;
		
		
		Hashtable hsReturn=new Hashtable();
		
		try
		{
			
			String strWhere="";
			
			if(startDate!=null)
			{
				long lTemp=startDate.getTime();
				lTemp=lTemp/1000;
				strWhere="logtime >="+lTemp;
			}
			
			if(endDate!=null)
			{
				long lTemp=endDate.getTime();
				lTemp=lTemp/1000;
				
				if(strWhere.equals(""))
					strWhere="logtime <"+lTemp;
				else
					strWhere+=" and logtime <"+lTemp;
			}
			
			if(sSubject!=null&&!sSubject.equals(""))
			{
				//escape quotes for the SQL string literal
				String sSubjectSql=sSubject.replace("'","''");
				if(bWildmatch)
				{
					if(strWhere.equals(""))
						strWhere="subject like '%"+sSubjectSql+"%'";
					else
						strWhere+=" and "+"subject like '%"+sSubjectSql+"%'";
				}
				else
				{
					if(strWhere.equals(""))
						strWhere="subject ='"+sSubjectSql+"'";
					else
						strWhere+=" and "+"subject ='"+sSubjectSql+"'";
				}
				
			}
			
			
			
			if(!strWhere.equals(""))
				strWhere=" where "+strWhere;

			
			Statement stat=null;
			
			conn=getConn(ms.userinfo);
			
			stat=conn.createStatement();
			
			ResultSet rs=null;
			
			int iPage=Util.getInt4String(sPage);
			
			String sLimit="";
			if(iPerPage>0)
			{
				sLimit=" limit "+iPerPage;
				if(iPage>0)
				{
					sLimit+=" offset "+((iPage-1)*iPerPage);
				}
			}
			
			
			
			String sTotalSql="";
			
			int iValueNum=3;
			
			rs=stat.executeQuery("select messageid,logtime,subject from trace "+strWhere+" order by logtime desc "+sLimit);
			

			sTotalSql="select count( messageid) as i from trace"+strWhere;
			
			iValueNum=5;
			
			
			
			
			String[] ssField=null;
			Vector vTemp=new Vector();
			// Each value row holds the message id, the local time, the subject and the recipient
			// count as a string.
			while(rs.next())
			{
				ssField=new String[4];
				
				ssField[0]=rs.getString(1);
				// logtime is stored in seconds, so it is scaled back to milliseconds and formatted
				// in the server's default locale and time zone.
				ssField[1]=new Date(rs.getLong(2)*1000).toLocaleString();
				ssField[2]=rs.getString(3);
				

				// Runs one extra count query per listed message.
				ssField[3]=new StringBuilder().append(getRcptsNum(conn,ssField[0])).toString();
				
				if(ssField!=null)
					vTemp.add(ssField);
			}
			
			rs.close();
		
			
			
			rs=stat.executeQuery(sTotalSql);
			int i=0;
			int iTotalPage=0;
			 if (rs.next())
			 {
				 i = rs.getInt("i");
				 
				 
				 // This is a ceiling division: 25 rows at 10 per page give 3 pages, and 20 rows
				 // give 2. With no page size, totalpage stays 0.
				 if(iPerPage>0)
				 {
					 int iYu=i%iPerPage;
					 if(iYu>0)
						 iTotalPage=(i/iPerPage)+1;
					 else
						 iTotalPage=i/iPerPage;					 
				 }
				
			 }
			 
			 rs.close();
			
			hsReturn.put("values",vTemp);
			hsReturn.put("totalpage",new StringBuilder().append(iTotalPage).toString());
			hsReturn.put("total",new StringBuilder().append(i).toString());
			
			
			stat.close();
			 
			
		} //end try
		catch (Exception e)
		{
			// When an error happens here, values, totalpage and total may be missing from the
			// result, but the echoed fields below are still added.
			MailMain.s_log.log("0",1,1220,"SmsStatistics error",e);
		}

		
		try
		{
			 if (conn != null)
				 conn.close();
		}
		catch(Exception eco)
		{
			MailMain.s_log.log("0",1,1221,"SmsStatistics error",eco);
		}
		

		
		hsReturn.put("subject",sSubject);
		
		hsReturn.put("startdate",sStartDate);

		hsReturn.put("enddate",sEndDate);

		// startpos and prvstartpos are always "0" here, and hasnext is always "1".
		hsReturn.put("startpos",String.valueOf(iCurPos));
		
		hsReturn.put("prvstartpos",String.valueOf(iPrvStartPos));

		hsReturn.put("perpage",sPerPage);

		if(sPage!=null)
			hsReturn.put("page",sPage);

		if(bHasNext)
			hsReturn.put("hasnext","1");
		else
			hsReturn.put("hasnext","0");
		
		String[] sFields=null;

		// Column headers come from the session's resources, in the order time, subject, recipient
		// count.
		sFields=new String[3];
		
		sFields[0]=ms.resource.getString("common.time");
		sFields[1]=ms.resource.getString("mail.subject");
		sFields[2]=ms.resource.getString("trace.rcptnum");
		
		if(sFields!=null)
			hsReturn.put("fields",sFields);
		
		return hsReturn;
	}
	
	/**
	 * Returns an empty string when the message id has no trace row.
	 */
	private static String getSubject(Connection conn,String messageid) throws Exception
	{
		String strSubject="";
		
		PreparedStatement stm=conn.prepareStatement("select subject from trace where messageid=?");
		stm.setString(1,messageid);
		ResultSet rs=stm.executeQuery();
		
		int iRet=0;
		
		if(rs.next())
			strSubject=rs.getString(1);
		
		rs.close();
		
		stm.close();
		
		return strSubject;
	}
	
	/**
	 * Builds one TraceDetail per non-empty recipient address. Rows come in logtime order, so the
	 * last known event for a recipient sets its send, delete and read state; SEND then READ gives
	 * iSend 1, iDelete 0, iRead 1. An unmatched type leaves the earlier state unchanged. The list
	 * follows Hashtable order, not time order, and on a database error it holds whatever was
	 * collected so far.
	 */
	public static ArrayList getTraceDetail(MailSession ms,String messageid)
	{
		if(messageid==null)
			return null;
		
		ArrayList alRet=null;
		
		Hashtable htTemp=new Hashtable();
		
		Connection conn=null;
		
		try
		{
			PreparedStatement stat=null;
			
			
			conn=getConn(ms.userinfo);
			
			stat=conn.prepareStatement("select messageid,logtime,itype,sfrom,sto from tracedetail where messageid=? order by logtime");
			stat.setString(1,messageid);
			
			ResultSet rs=stat.executeQuery();
			
			TraceDetail td=null;
			int iType=0;
			String strTo=null;
			while(rs.next())
			{
					
				strTo=rs.getString("sto");
				if(strTo==null)
					strTo="";
				if(strTo.equals(""))
					continue;
				
				
				td=(TraceDetail)htTemp.get(strTo);
				if(td==null)
				{
					td=new TraceDetail();
					
					// The subject is looked up once per recipient, when that recipient's object is
					// first created.
					td.Subject=getSubject(conn,messageid);
					
				}
				
				td.From=rs.getString("sfrom");
				td.To=strTo;
				td.Time=new Date(rs.getLong("logtime")*1000).toLocaleString();
				
				iType=rs.getInt("itype");
				td.iType=iType;
				
				if(td.iType==MailTrace.SEND)
				{
					td.iSend=0;
					td.iDelete=-1;
					td.iRead=-1;
				}	
				else if(td.iType==MailTrace.SENDSUSSES)
				{
					td.iSend=1;
					td.iDelete=0;
					td.iRead=0;
				}
				else if(td.iType==MailTrace.SENDFAIL)
				{
					td.iSend=2;
					td.iDelete=-1;
					td.iRead=-1;
				}	
				else if(td.iType==MailTrace.READ)
				{
					td.iSend=1;
					td.iDelete=0;
					td.iRead=1;
				}
				else if(td.iType==MailTrace.REPLY)
				{
					td.iSend=1;
					td.iDelete=0;
					td.iRead=2;
				}
				else if(td.iType==MailTrace.FORWARD)
				{
					td.iSend=1;
					td.iDelete=0;
					td.iRead=3;
				}
				else if(td.iType==MailTrace.DELETE)
				{
					td.iSend=1;
					td.iDelete=1;
					td.iRead=1;
				}
				else if(td.iType==MailTrace.POP3)
				{
					td.iSend=1;
					td.iDelete=2;
					td.iRead=1;
				}
				
				
					
				htTemp.put(td.To,td);
					
			}
			stat.close();
		}
		catch(Exception b)
		{}
		
		try
		{
			 if (conn != null)
				 conn.close();
		}
		catch(Exception eco)
		{
		}
		
		alRet=new ArrayList();
		
		Enumeration enumx=htTemp.elements();
		TraceDetail td=null;
		while(enumx.hasMoreElements())
		{
			td=(TraceDetail)enumx.nextElement();
			alRet.add(td);
		}
		return alRet;
	}
	
	public static String getReadString(MailSession ms,int iRead)
	{
		// Maps the iRead codes set by getTraceDetail to text; -1 and any unknown code give an
		// empty string.
		if(iRead==-1)
			return "";
		else if(iRead==0)
			return  ms.resource.getString("trace.type.unread");
		else if(iRead==1)
			return ms.resource.getString("trace.type.3");
		else if(iRead==2)
			return ms.resource.getString("trace.type.4");
		else if(iRead==3)
			return ms.resource.getString("trace.type.5");
		
		return "";
	}
	public static String getDeleteString(MailSession ms,int iDelete)
	{
		// Maps the iDelete codes from getTraceDetail, where 0 is undeleted and 1 and 2 come from
		// DELETE and POP3; other values give an empty string.
		if(iDelete==-1)
			return "";
		else if(iDelete==0)
			return  ms.resource.getString("trace.type.undelete");
		else if(iDelete==1)
			return ms.resource.getString("trace.type.6");
		else if(iDelete==2)
			return ms.resource.getString("trace.type.7");
		
		return "";
	}
	
	public static String getSendString(MailSession ms,int iSend)
	{
		// Maps the iSend codes from getTraceDetail, where 0, 1 and 2 come from SEND, any delivered
		// state and SENDFAIL; other values give an empty string.
		if(iSend==-1)
			return "";
		else if(iSend==0)
			return  ms.resource.getString("trace.type.0");
		else if(iSend==1)
			return ms.resource.getString("trace.type.1");
		else if(iSend==2)
			return ms.resource.getString("trace.type.2");
		
		return "";
	}

}
