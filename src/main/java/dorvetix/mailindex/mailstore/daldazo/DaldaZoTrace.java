/*
 * Sends mail-tracking commands to the DaldaZo server and turns the replies into Java values. Each
 * public method builds a JSON parameter object whose useraccount key names the mailbox, runs one
 * named command through CmdJson.execute on a pooled session, hands the session back, then reads
 * retcode and the payload. An exception thrown while the command runs is printed and leaves the
 * reply null, and each method maps that to its own fallback value. The class keeps no state of its
 * own; the session manager and log are shared statics in DaldaZoUtil.
 */
package dorvetix.mailindex.mailstore.daldazo;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.trace.MailTrace;
import dorvetix.trace.TraceDetail;
import dorvetix.trace.TraceMain;
import dorvetix.util.FullMailAddress;
import dorvetix.util.IntObj;
import dorvetix.util.MailCoder;
import dorvetix.util.StringUtil;

import daldazo.api.Session;
import daldazo.api.cmdjson.CmdJson;

/**
 * Static helpers for mail tracking. Each call borrows a DaldaZo session, runs one JSON command
 * and returns the session.
 */
public class DaldaZoTrace
{
	//增加跟踪信息
	public static int addtrace( String username, String domain, int iType, String strMessage_Id, String strFrom, String strTo, String strSubject ) throws Exception
	{
		// A null Message-ID returns 0 before any session is borrowed, which is the same value
		// returned when no session is available, so callers cannot tell these cases apart.
		if( strMessage_Id == null )
		{
			return 0;
		}
    		
		Session ses = DaldaZoUtil.m_SessionManager.getSession();
		if( ses == null )
		{
			// Logging happens only when DaldaZoUtil has a log set; the method returns 0 either
			// way.
			if(DaldaZoUtil.m_log != null) DaldaZoUtil.m_log.log( "0", 1, 30775, "fail to get DaldaZo JSONSession(" + DaldaZoUtil.m_SessionManager.getDesc() + ")" );
			return 0;
		}
		
		IntObj ioRet = new IntObj();
		
		JSONObject jsonRet = null;
		try
		{
			JSONObject jsonParam = new JSONObject();
			
			if( domain == null )
				jsonParam.put( "useraccount", username );
			else
				jsonParam.put( "useraccount", username + "@" + domain );
				
			// Only the parsed address part is sent; if parsing yields null, the from key is left
			// out instead of sending the raw header value.
			if( strFrom != null )
			{
				//只记录邮件地址部分
				FullMailAddress fma = MailCoder.ParseMailFullAddress( strFrom );
				if( fma != null )
				{
					jsonParam.put( "from", fma.m_sAddress );
				}
			}
			
			if( strTo != null )
			{
				//只记录邮件地址部分
				FullMailAddress fma = MailCoder.ParseMailFullAddress( strTo );
				if( fma != null )
				{
					jsonParam.put( "rcpt", fma.m_sAddress );
				}
			}
			
			if( strMessage_Id != null )
			{
				// Only this method trims the id; getLastTraceType and getTraceDetailList send
				// message_id exactly as given, so lookups must pass the trimmed form.
				strMessage_Id = StringUtil.supertrim( strMessage_Id, " <>" );
				jsonParam.put( "message_id", strMessage_Id );
			}
			
			if( strSubject != null )
				jsonParam.put( "subject", strSubject );
				
			jsonParam.put( "type", iType );
			
			jsonRet = CmdJson.execute( ses, "addtrace", jsonParam, ioRet );
		}
		catch( Exception e )
		{
			// The exception is not rethrown, so control still reaches returnSession below and the
			// session is handed back after a failed command.
			e.printStackTrace();
		}
		
		DaldaZoUtil.m_SessionManager.returnSession( ses );
		
		int iRetCode = 0;
		
		// A null reply gives 0; a reply without retcode makes org.json's getInt throw a
		// JSONException out of this method.
		if( jsonRet != null )
			iRetCode = jsonRet.getInt( "retcode" );
			
		return iRetCode;
	}
	
	/**
	 * Returns -1 for a null id or no session, -2 when no reply came back, -3 for a non-zero
	 * retcode, otherwise the reply's type value.
	 */
	public static int getLastTraceType( String username, String domain, String message_id ) throws Exception
	{
		if( message_id == null )
		{
			return -1;
		}
    		
		Session ses = DaldaZoUtil.m_SessionManager.getSession();
		if( ses == null )
		{
			if(DaldaZoUtil.m_log != null) DaldaZoUtil.m_log.log( "0", 1, 30776, "fail to get DaldaZo JSONSession(" + DaldaZoUtil.m_SessionManager.getDesc() + ")" );
			return -1;
		}
		
		IntObj ioRet = new IntObj();
		
		JSONObject jsonRet = null;
		try
		{
			JSONObject jsonParam = new JSONObject();
			
			if( domain == null )
				jsonParam.put( "useraccount", username );
			else
				jsonParam.put( "useraccount", username + "@" + domain );
				
			jsonParam.put( "message_id", message_id );
			
			jsonRet = CmdJson.execute( ses, "getlasttracetype", jsonParam, ioRet );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		DaldaZoUtil.m_SessionManager.returnSession( ses );
		
		if( jsonRet == null ) return -2;
		
		int iRetCode = jsonRet.getInt( "retcode" );
		
		if( iRetCode != 0 ) return -3;
		
		int iType = jsonRet.getInt( "type" );
		
		return iType;
	}
	
	//根据message_id取得跟踪事件详细列表
	public static ArrayList getTraceDetailList( String username, String domain, String messageid ) throws Exception
	{
	    // A null id returns null, while every later failure returns an empty list.
	    if( messageid == null )
		{
			return null;
		}
    		
		ArrayList alRet = new ArrayList();
		
		Session ses = DaldaZoUtil.m_SessionManager.getSession();

		IntObj ioRet = new IntObj();
		
		JSONObject jsonRet = null;
		try
		{
			JSONObject jsonParam = new JSONObject();
			
			if( domain == null )
				jsonParam.put( "useraccount", username );
			else
				jsonParam.put( "useraccount", username + "@" + domain );
				
			jsonParam.put( "message_id", messageid );
			
			jsonRet = CmdJson.execute( ses, "gettracedetaillist", jsonParam, ioRet );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		DaldaZoUtil.m_SessionManager.returnSession( ses );
		
		if( jsonRet == null ) return alRet;
		
		int iRetCode = jsonRet.getInt( "retcode" );
		
		if( iRetCode != 0 ) return alRet;
		
		// The items count only decides whether the array is read; the loop then runs over the
		// array's own length.
		int iRetItems = jsonRet.getInt( "items" );
		
		if( iRetItems > 0 )
		{
			JSONArray jsonRecordlist = jsonRet.getJSONArray( "tracedetaillist" );
			int iSize = jsonRecordlist.length();
			for( int i = 0; i < iSize; i++ )
			{
				JSONObject jsonApproveRecord = (JSONObject) jsonRecordlist.get( i );
				
				int iTraceType = JSONUtil.getIntValue( jsonApproveRecord, "type" );
				// SEND records are dropped only when the array holds more than one record: [SEND]
				// yields one detail, [SEND, READ] yields one (READ), and [SEND, SEND] yields none,
				// because iSize counts all records.
				if( iTraceType == MailTrace.SEND && iSize > 1 )
				{
					continue;
				}
				
				TraceDetail td = new TraceDetail();

				// inserttime is in seconds; multiplying by 1000L does the math in long, so large
				// values don't overflow int, and the string uses the JVM's default locale and time
				// zone.
				int iInsertTime = JSONUtil.getIntValue( jsonApproveRecord, "inserttime" );
				if( iInsertTime > 0 )
					td.Time = new Date( iInsertTime * 1000L ).toLocaleString();
				td.Message_id = JSONUtil.getStringValue( jsonApproveRecord, "message_id" );
				td.Msgid = JSONUtil.getStringValue( jsonApproveRecord, "msgid" );
				td.MsgDid = JSONUtil.getStringValue( jsonApproveRecord, "msgdid" );
				td.MsgTid = JSONUtil.getStringValue( jsonApproveRecord, "msgtid" );
				td.From = JSONUtil.getStringValue( jsonApproveRecord, "from" );
				td.To = JSONUtil.getStringValue( jsonApproveRecord, "rcpt" );
				td.Subject = JSONUtil.getStringValue( jsonApproveRecord, "subject" );
				td.Fail = JSONUtil.getStringValue( jsonApproveRecord, "fail" );
				td.iType = JSONUtil.getIntValue( jsonApproveRecord, "type" );
				// iSend is 0 for SEND, 2 for SENDFAIL and 1 for every other listed type; iDelete
				// is -1 for SEND and SENDFAIL, 1 for DELETE, 2 for POP3, else 0; iRead is -1 for
				// SEND and SENDFAIL, 1 for READ, DELETE and POP3, 2 for REPLY, 3 for FORWARD. A
				// type not listed leaves the TraceDetail defaults.
				if( td.iType == MailTrace.SEND )
				{
					td.iSend = 0;
					td.iDelete = -1;
					td.iRead = -1;
				}
				else if( td.iType == MailTrace.SENDSUSSES )
				{
					td.iSend = 1;
					td.iDelete = 0;
					td.iRead = 0;
				}
				else if( td.iType == MailTrace.SENDFAIL )
				{
					td.iSend = 2;
					td.iDelete = -1;
					td.iRead = -1;
				}
				else if( td.iType == MailTrace.READ )
				{
					td.iSend = 1;
					td.iDelete = 0;
					td.iRead = 1;
				}
				else if( td.iType == MailTrace.REPLY )
				{
					td.iSend = 1;
					td.iDelete = 0;
					td.iRead = 2;
				}
				else if( td.iType == MailTrace.FORWARD )
				{
					td.iSend = 1;
					td.iDelete = 0;
					td.iRead = 3;
				}
				else if( td.iType == MailTrace.DELETE )
				{
					td.iSend = 1;
					td.iDelete = 1;
					td.iRead = 1;
				}
				else if( td.iType == MailTrace.POP3 )
				{
					td.iSend = 1;
					td.iDelete = 2;
					td.iRead = 1;
				}
				
				// Like inserttime, withdrawtime is in seconds; a value of zero or less leaves
				// WithdrawtimeTime unset.
				int iWithdrawtime = JSONUtil.getIntValue( jsonApproveRecord, "withdrawtime" );
				if( iWithdrawtime > 0 )
					td.WithdrawtimeTime = new Date( iWithdrawtime * 1000L ).toLocaleString();
				alRet.add( td );
			}
		}
		
		return alRet;
	}
	
	public static ArrayList getTraceList( String username, String domain, String subject, int from, int items, long lStartinserttime, long lEndinserttime) throws Exception
	{
		// Passes null holders, so the returned-item and total counts are discarded.
		return getTraceList( username, domain, subject, from, items, lStartinserttime, lEndinserttime, null, null);
	}
	
	//根据subject取得跟踪事件列表
	public static ArrayList getTraceList( String username, String domain, String subject, int from, int items, long lStartinserttime, long lEndinserttime, IntObj ioRetItems, IntObj ioTotal) throws Exception
	{
		// Returns null only when no session is available; a missing reply or a non-zero retcode
		// gives an empty list.
		ArrayList alRet = new ArrayList();
		
		Session ses = DaldaZoUtil.m_SessionManager.getSession();
		if( ses == null )
		{
			if(DaldaZoUtil.m_log != null) DaldaZoUtil.m_log.log( "0", 1, 30777, "fail to get DaldaZo JSONSession(" + DaldaZoUtil.m_SessionManager.getDesc() + ")" );
			return null;
		}
		
		IntObj ioRet = new IntObj();
		
		JSONObject jsonRet = null;
		try
		{
			JSONObject jsonParam = new JSONObject();
			
			if( domain == null )
				jsonParam.put( "useraccount", username );
			else
				jsonParam.put( "useraccount", username + "@" + domain );
				
			// Here from is a number sent to the server, not the sender address used by addtrace.
			jsonParam.put( "from", from );
			
			jsonParam.put( "items", items );
			
			if( subject != null ) jsonParam.put( "subject", subject );
			
			jsonParam.put( "startinserttime", lStartinserttime );
			jsonParam.put( "endinserttime", lEndinserttime );
	        
			jsonRet = CmdJson.execute( ses, "gettracelist", jsonParam, ioRet );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		DaldaZoUtil.m_SessionManager.returnSession( ses );
		
		if( jsonRet == null ) return alRet;
		
		int iRetCode = jsonRet.getInt( "retcode" );
		
		if( iRetCode != 0 ) return alRet;
		
		int iRetItems = jsonRet.getInt( "items" );
		// total is read even when items is zero, so a successful reply without it throws a
		// JSONException.
		int iTotal = jsonRet.getInt( "total" );
		
		if( iRetItems > 0 )
		{
			JSONArray jsonRecordlist = jsonRet.getJSONArray( "tracelist" );
			int iSize = jsonRecordlist.length();
			for( int i = 0; i < iSize; i++ )
			{
				JSONObject jsonApproveRecord = (JSONObject) jsonRecordlist.get( i );
				
				TraceMain tm = new TraceMain();
				
				int iInsertTime = JSONUtil.getIntValue( jsonApproveRecord, "inserttime" );
				if( iInsertTime > 0 )
				{
					// The time is stored both as epoch milliseconds and as a formatted string.
					tm.lInserttime = iInsertTime * 1000L;
					tm.Inserttime = new Date( iInsertTime * 1000L ).toLocaleString();
				}
				
				tm.Msgid = JSONUtil.getStringValue( jsonApproveRecord, "msgid" );
				tm.Message_id = JSONUtil.getStringValue( jsonApproveRecord, "message_id" );
				tm.MsgDid = JSONUtil.getStringValue( jsonApproveRecord, "msgdid" );
				tm.MsgTid = JSONUtil.getStringValue( jsonApproveRecord, "msgtid" );
				tm.Subject = JSONUtil.getStringValue( jsonApproveRecord, "subject" );
					
				alRet.add( tm );
			}
		}
		
		// The holders are written only after a successful reply; on the early returns above they
		// keep whatever values the caller left in them.
		if( ioRetItems != null )
		{
			ioRetItems.i = iRetItems;
		}
		
		if( ioTotal != null )
		{
			ioTotal.i = iTotal;
		}
		
		return alRet;
	}
	
	//收回邮件
	public static int withdraw( String username, String domain, String message_id, String msgid, String msgdid, String msgtid, String tos, StringBuffer sbRealwithdrawrcpts )
	{
		// Returns 0 for a null id or no session, -2 for no reply, otherwise the reply's retcode.
		if( message_id == null )
		{
			return 0;
		}
    		
		Session ses = DaldaZoUtil.m_SessionManager.getSession();
		if( ses == null )
		{
			if(DaldaZoUtil.m_log != null) DaldaZoUtil.m_log.log( "0", 1, 30778, "fail to get DaldaZo JSONSession(" + DaldaZoUtil.m_SessionManager.getDesc() + ")" );
			return 0;
		}
		
		IntObj ioRet = new IntObj();
		
		JSONObject jsonRet = null;
		try
		{
			JSONObject jsonParam = new JSONObject();
			
			JSONArray jsonRecordlist = new JSONArray();
			
			jsonParam.put( "useraccount", username + "@" + domain );
			
			if( message_id != null )
				jsonParam.put( "message_id", message_id );
		    
			if( msgid != null )
				jsonParam.put( "msgid", msgid );
				
			if( msgtid != null )
				jsonParam.put( "msgtid", msgtid );
				
			if( msgdid != null )
				jsonParam.put( "msgdid", msgdid );
				
			// tos is sent as one string under rcpts, without splitting it into addresses.
			if( tos != null )
				jsonParam.put( "rcpts", tos );
			
			jsonRet = CmdJson.execute( ses, "withdraw", jsonParam, ioRet );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		DaldaZoUtil.m_SessionManager.returnSession( ses );
		
		if( jsonRet == null ) return -2;
		
		// If the reply has no retcode, the getInt below throws, the catch prints it, and 0 is
		// returned.
		int iRetCode = 0;
		
		// The retcode is read in its own try. A missing reply returns -2, as in getLastTraceType.
		try
		{
			iRetCode = jsonRet.getInt( "retcode" );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		
		try
		{
			// A missing realwithdrawrcpts key, or a null buffer, ends in this empty catch and
			// leaves the buffer unchanged, with no effect on the returned code.
			sbRealwithdrawrcpts.append( jsonRet.getString( "realwithdrawrcpts" ) );
		}
		catch( Exception e )
		{
		}
		
		return iRetCode;
	}
}
