/*
 * Writes one XMPPMsg as a new t_xmppmsg row through LogDB's pool, with a row id from Util.getSNO
 * and the message time stored as whole seconds.
 */
package brataren.log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import dorvetix.util.Util;

public class XMPPLogAdmin {

	/**
	 * Returns 0 on every path that returns. SQL errors are printed rather than thrown, so the
	 * result does not report success.
	 */
	public static int addXMPPMsg(XMPPMsg xmppmsg)
	{	
		String sql = LogDB.m_insertSQL;
	    Connection conn = null;
	    PreparedStatement ps = null;
	    
	    try
	    {
	          conn = LogDB.getConnection();  
	          if (conn == null)
	          {
	        	  return 0;
	          }
	          // Autocommit is off, so the insert is committed explicitly after execute.
	          conn.setAutoCommit(false);  
	          ps = conn.prepareStatement(sql);
	          
	          String sno = Util.getSNO();
	          ps.setString(1,sno);
	          ps.setString(2,xmppmsg.m_username);
	          ps.setString(3,xmppmsg.m_domain);
	          ps.setString(4,xmppmsg.m_fromorto);
	          ps.setString(5,xmppmsg.m_sessionid);
	          ps.setInt(6,xmppmsg.m_type);
	          ps.setInt(7,xmppmsg.m_bugnum);
	          
	          // Milliseconds are divided by 1000 and cast to int; for example, 1,700,000,000,123
	          // ms becomes 1,700,000,000 s.
	          int itime = (int)(xmppmsg.m_dtime.getTime()/1000);
	          
	          ps.setInt(8,itime);
	          ps.setString(9,xmppmsg.m_text);
	          ps.setString(10,xmppmsg.m_body);
	          
	          
	          ps.execute();
	          conn.commit();
	          
	          long dToTime = System.currentTimeMillis();  
	          
	    } 
	    catch (SQLException e) 
	    {
			e.printStackTrace();	
			
	    }
	    
	    // Reached after success or after an SQLException, and releases the statement and the
	    // connection.
	    LogDB.close(null,ps,conn); 
	
		return 0;
	}
	
	
	
	
}
