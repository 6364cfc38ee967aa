package dorvetix.address.manager.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import dorvetix.organization.OrgUser;

/**
 * Organization users kept in the database (table tm_orguser, one row per user and department).
 */
public class OrgUserManagerImpl {
	private static OrgUserManagerImpl s_instance = new OrgUserManagerImpl();

	public static OrgUserManagerImpl getInstance() {
		return s_instance;
	}

	/** stores the right, order and visibility of the user in the department (adds the row if missing) */
	public void updataOrgUser(OrgUser ou) {
		// A null user is ignored.
		if (ou == null) {
			return;
		}
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// Rows are keyed by account plus department full id. The update is tried first, and
			// the insert follows only when it touched no row.
			PreparedStatement ps = conn.prepareStatement("update tm_orguser set manageright=?,sortno=?,showflag=? "
					+ "where useraccount=? and departmentfullid=?");
			ps.setInt(1, ou.ManageRight);
			ps.setInt(2, ou.SortNo);
			// showFlag is stored as 1/0.
			ps.setInt(3, ou.showFlag ? 1 : 0);
			ps.setString(4, ou.UserAccount);
			ps.setString(5, ou.DepartmentFullId);
			int iRows = ps.executeUpdate();
			ps.close();
			if (iRows == 0) {
				ps = conn.prepareStatement("insert into tm_orguser(manageright,sortno,showflag,useraccount,departmentfullid) "
						+ "values(?,?,?,?,?)");
				ps.setInt(1, ou.ManageRight);
				ps.setInt(2, ou.SortNo);
				ps.setInt(3, ou.showFlag ? 1 : 0);
				ps.setString(4, ou.UserAccount);
				ps.setString(5, ou.DepartmentFullId);
				ps.executeUpdate();
				ps.close();
			}
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}
}
