/*
 * Finds the cluster node an account belongs to by reading clusternodeid from the account table by
 * domain and username. Each non-zero answer is remembered in a static table keyed by the
 * lower-cased user@domain string. Later calls for that account, in any letter case, return the
 * cached value without a query.
 */
package dorvetix.cluster;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import dorvetix.dbpool.DBUtil;
import dorvetix.util.IntObj;

public class UserNodeManager {
	private static Hashtable m_hsClusternodeId = new Hashtable();

	public static int getClusternodeId(String username, String domain) {
		String strUserAccount = username + "@" + domain;
		strUserAccount = strUserAccount.toLowerCase();
		
		IntObj io = (IntObj) m_hsClusternodeId.get(strUserAccount);
		if (io != null) {
			return io.i;
		}
		
		Connection conn = null;
		PreparedStatement stm = null;
		String sql = "";
		ResultSet rs = null;
		
		int iRet = 0;
		
		try {
			conn = DBUtil.getConnection();
			// Without a connection nothing is queried, and 0 is returned without being cached.
			if(conn != null) {
				sql = "select clusternodeid from account where domain=? and username=?";
				stm = conn.prepareStatement(sql);
				stm.setString(1, domain);
				stm.setString(2, username);
				rs = stm.executeQuery();
				// Only the first matching row is read, and no match leaves 0.
				if(rs.next()) {
					iRet = rs.getInt("clusternodeid");
				}
				rs.close();
			}
		}catch(Exception e) {
			// Any failure is printed and handled like a missing row, so the caller gets 0.
			e.printStackTrace();
		}
		
		// The statement and connection are closed after the try, so both are released whether the
		// query succeeded or threw. Errors from close are ignored.
		try {if(stm != null) stm.close();}catch(Exception e){}
		
		try {if(conn != null) conn.close();}catch(Exception e){}	
		
		//如果找到，放入缓存
		if(iRet != 0) {
			IntObj ioNew = new IntObj();
			ioNew.i = iRet;
			m_hsClusternodeId.put(strUserAccount, ioNew);
		}
	
		return iRet;
	}
}
