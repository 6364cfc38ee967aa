/*
 * Stores and loads a tree of enterprises and departments in the tm_org table, with the instance
 * reached through getInstance. Each public method takes its own connection from ManagerDB and
 * hands it back in a finally block, so no connection outlives a call. All writes go through write,
 * which serves both insert and update with one parameter layout; the add methods refuse a taken
 * id, while the update methods insert when the id is missing. Reading and deleting both walk the
 * tree downward by pid, recursing through departments to at most 64 levels. SQL errors are printed
 * and not passed on to callers.
 */
package dorvetix.address.manager.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import dorvetix.organization.Department;
import dorvetix.organization.Department_SortNo_Comparator;
import dorvetix.organization.Enterprise;
import dorvetix.organization.Enterprise_SortNo_Comparator;
import dorvetix.organization.OrgMain;
import dorvetix.util.Util;

/**
 * Enterprises and departments kept in the database (table tm_org): each row holds its own id,
 * the id of its parent (pid, "/" for an enterprise) and its type ("enterprise"/"department").
 */
public class EnterpriseManagerImpl {
	/**
	 * Created when the class loads; the class keeps no other fields, so calls on it share nothing
	 * but the database.
	 */
	private static EnterpriseManagerImpl s_instance = new EnterpriseManagerImpl();

	public static EnterpriseManagerImpl getInstance() {
		return s_instance;
	}

	/**
	 * True when at least one row carries this id, whatever its orgtype; the add methods use it to
	 * refuse duplicates and the update methods to choose between insert and update.
	 */
	private static boolean exists(Connection conn, String id) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select id from tm_org where id=?");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		boolean b = rs.next();
		rs.close();
		ps.close();
		return b;
	}

	private static void write(Connection conn, boolean bInsert, String id, String pid, String type, String name, String desc,
			int sortno, int maxusers, int maxsize, String mail, String rc, String rcx, boolean notshowxmpp, String binddomain,
			String domain, int move) throws SQLException {
		// Both statements list their columns in the same order with id last, so the one set of
		// bindings below fits either; in the update, parameter 15 becomes the where-id condition.
		String sql = bInsert ? "insert into tm_org(pid,orgtype,name,descr,sortno,maxusers,maxmailboxsize,mailaddress,receivecond,"
				+ "receivecond_xmpp,notshowxmpp,binddomain,domain,movenum,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
				: "update tm_org set pid=?,orgtype=?,name=?,descr=?,sortno=?,maxusers=?,maxmailboxsize=?,mailaddress=?,"
				+ "receivecond=?,receivecond_xmpp=?,notshowxmpp=?,binddomain=?,domain=?,movenum=? where id=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, pid);
			ps.setString(2, type);
			// Text columns are stored as Util.nullToEmpty gives them, while pid, type and id are
			// bound as passed in.
			ps.setString(3, Util.nullToEmpty(name));
			ps.setString(4, Util.nullToEmpty(desc));
			ps.setInt(5, sortno);
			ps.setInt(6, maxusers);
			ps.setInt(7, maxsize);
			ps.setString(8, Util.nullToEmpty(mail));
			ps.setString(9, Util.nullToEmpty(rc));
			ps.setString(10, Util.nullToEmpty(rcx));
			// The flag is kept in an int column, true as 1 and false as 0; loadDepartments reads
			// back only 1 as true.
			ps.setInt(11, notshowxmpp ? 1 : 0);
			ps.setString(12, Util.nullToEmpty(binddomain));
			ps.setString(13, Util.nullToEmpty(domain));
			ps.setInt(14, move);
			ps.setString(15, id);
			ps.executeUpdate();
		}
		finally {
			// Closed in finally so that a failing executeUpdate does not leave the statement open.
			ps.close();
		}
	}

	private static void writeEnterprise(Connection conn, Enterprise e, boolean bInsert) throws SQLException {
		// Enterprises are written as top-level rows: pid is the fixed "/", and notshowxmpp is
		// stored as false.
		write(conn, bInsert, e.Id, "/", "enterprise", e.Name, e.Desc, e.SortNo, e.iMaxUsers, e.iMaxMailboxSize, e.MailAddress,
				e.receivecond, e.receivecond_xmpp, false, e.binddomain, e.domain, e.move);
	}

	private static String parentId(Department d) {
		// Resolves the parent in a fixed priority: a linked parent department first, then the
		// linked enterprise, then the pid field; for example a department with no links and a null
		// or "" pid is written under "/".
		if (d.m_ParentDepartment != null) {
			return d.m_ParentDepartment.Id;
		}
		if (d.m_Enterprise != null) {
			return d.m_Enterprise.Id;
		}
		return d.pid == null || d.pid.equals("") ? "/" : d.pid;
	}

	private static void writeDepartment(Connection conn, Department d, boolean bInsert) throws SQLException {
		write(conn, bInsert, d.Id, parentId(d), "department", d.Name, d.Desc, d.SortNo, d.iMaxUsers, d.iMaxMailboxSize,
				d.MailAddress, d.receivecond, d.receivecond_xmpp, d.notshowxmpp, d.binddomain, d.domain, d.move);
	}

	/** stores a new enterprise; returns 1 (nothing stored) when its id is taken, 0 otherwise */
	public int addEnterprise(Enterprise e) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// A taken id returns 1 before anything is written; a database error is printed and
			// returns 0.
			if (exists(conn, e.Id)) {
				return 1;
			}
			writeEnterprise(conn, e, true);
			return 0;
		}
		catch (SQLException ex) {
			ex.printStackTrace();
			return 0;
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	public void updateEnterprise(Enterprise e) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// Works as an upsert: when no row has this id the record is inserted, otherwise every
			// column of the existing row is overwritten.
			writeEnterprise(conn, e, !exists(conn, e.Id));
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	/** stores a new department; returns 1 (nothing stored) when its id is taken, 0 otherwise */
	public int addDepartment(Department d) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// Same contract as addEnterprise: 1 when any tm_org row, enterprise or department,
			// already uses the id.
			if (exists(conn, d.Id)) {
				return 1;
			}
			writeDepartment(conn, d, true);
			return 0;
		}
		catch (SQLException ex) {
			ex.printStackTrace();
			return 0;
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	public void updateDepartment(Department d) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// Upsert like updateEnterprise; the parent id is recomputed by parentId, so a
			// department linked to a new parent object is written under that parent's id.
			writeDepartment(conn, d, !exists(conn, d.Id));
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	/**
	 * Deletes a node after its department children, depth first; child ids are gathered into a
	 * list and the result set closed before recursing, so no cursor stays open while deeper
	 * queries run.
	 */
	private static void deleteTree(Connection conn, String id, int iDepth) throws SQLException {
		ArrayList alSub = new ArrayList();
		// Only department rows count as children, so deleting an enterprise removes the
		// departments reached through pid links below it.
		PreparedStatement ps = conn.prepareStatement("select id from tm_org where pid=? and orgtype='department'");
		ps.setString(1, id);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			alSub.add(rs.getString(1));
		}
		rs.close();
		ps.close();
		// Below depth 64 each child is visited; at that depth only the node's own row is removed.
		// A row naming itself as its own parent is skipped so the walk cannot loop on it.
		if (iDepth < 64) {
			for (int i = 0; i < alSub.size(); i++) {
				if (!id.equals(alSub.get(i))) {
					deleteTree(conn, (String) alSub.get(i), iDepth + 1);
				}
			}
		}
		// The node's own row goes last, after every descendant that was reached.
		ps = conn.prepareStatement("delete from tm_org where id=?");
		ps.setString(1, id);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * One connection serves the whole recursive delete; an error partway is printed and ends the
	 * walk.
	 */
	private void delete(String id) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			deleteTree(conn, id, 0);
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	/** removes the department with all its sub-departments */
	public void deleteDepartment(String id, String type) {
		delete(id);
	}

	/** removes the enterprise with all its departments */
	public void deleteEnterprise(String id, String type) {
		delete(id);
	}

	/**
	 * Writes only the movenum column of two rows through one prepared statement, rebinding its two
	 * parameters between the executions; all other columns stay as they were.
	 */
	private void saveMove(String id1, int move1, String id2, int move2) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			PreparedStatement ps = conn.prepareStatement("update tm_org set movenum=? where id=?");
			ps.setInt(1, move1);
			ps.setString(2, id1);
			ps.executeUpdate();
			ps.setInt(1, move2);
			ps.setString(2, id2);
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	/** stores the exchanged order (move) of two departments */
	public void mobileDepartment(Department d1, Department d2) {
		// The move values must already be exchanged on the objects; this call only stores what
		// d1.move and d2.move hold.
		saveMove(d1.Id, d1.move, d2.Id, d2.move);
	}

	/** stores the exchanged order (move) of two enterprises */
	public void mobileEnterprise(Enterprise e1, Enterprise e2) {
		saveMove(e1.Id, e1.move, e2.Id, e2.move);
	}

	/**
	 * The enterprises (type "enterprise") of parent pid with their department trees; the full ids
	 * and names of the departments go into org.m_hsDepartmentId_Name.
	 */
	public ArrayList findEnterpriseByPid(String pid, String type, OrgMain org) {
		ArrayList al = new ArrayList();
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// Rows arrive ordered by movenum, then sortno, but are sorted again afterwards with
			// Enterprise_SortNo_Comparator, so that comparator settles the final order.
			PreparedStatement ps = conn.prepareStatement("select * from tm_org where pid=? and orgtype=? order by movenum,sortno");
			ps.setString(1, pid);
			ps.setString(2, type);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Enterprise e = new Enterprise();
				e.Id = rs.getString("id");
				e.Name = Util.nullToEmpty(rs.getString("name"));
				e.Desc = Util.nullToEmpty(rs.getString("descr"));
				e.SortNo = rs.getInt("sortno");
				e.iMaxUsers = rs.getInt("maxusers");
				e.iMaxMailboxSize = rs.getInt("maxmailboxsize");
				e.MailAddress = Util.nullToEmpty(rs.getString("mailaddress"));
				e.receivecond = Util.nullToEmpty(rs.getString("receivecond"));
				e.receivecond_xmpp = Util.nullToEmpty(rs.getString("receivecond_xmpp"));
				e.binddomain = Util.nullToEmpty(rs.getString("binddomain"));
				e.domain = Util.nullToEmpty(rs.getString("domain"));
				e.move = rs.getInt("movenum");
				// pid is taken from the argument instead of the row, since the query already
				// matched it.
				e.pid = pid;
				al.add(e);
			}
			rs.close();
			ps.close();
			// Departments are loaded only after the enterprise result set is closed, so the nested
			// queries never run while it is open.
			for (int i = 0; i < al.size(); i++) {
				Enterprise e = (Enterprise) al.get(i);
				// Top-level departments have the enterprise id as pid; a null parent marks them as
				// that level, and depth starts at 0.
				loadDepartments(conn, e, null, e.DepartmentList, e.Id, org, 0);
			}
			Collections.sort(al, new Enterprise_SortNo_Comparator());
		}
		catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
		// On a database error the list holds whatever was read before the failure, possibly
		// nothing, but it is never null.
		return al;
	}

	private static void loadDepartments(Connection conn, Enterprise e, Department parent, ArrayList alTo, String pid,
			OrgMain org, int iDepth) throws SQLException {
		// Appends the departments under pid to alTo and links each one to its enterprise and
		// parent department; the loop below records them in org when it is given and recurses into
		// each one's DepartmentList.
		PreparedStatement ps = conn.prepareStatement("select * from tm_org where pid=? and orgtype='department' order by movenum,sortno");
		ps.setString(1, pid);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Department d = new Department();
			d.Id = rs.getString("id");
			d.Name = Util.nullToEmpty(rs.getString("name"));
			d.Desc = Util.nullToEmpty(rs.getString("descr"));
			d.SortNo = rs.getInt("sortno");
			d.iMaxUsers = rs.getInt("maxusers");
			d.iMaxMailboxSize = rs.getInt("maxmailboxsize");
			d.MailAddress = Util.nullToEmpty(rs.getString("mailaddress"));
			d.receivecond = Util.nullToEmpty(rs.getString("receivecond"));
			d.receivecond_xmpp = Util.nullToEmpty(rs.getString("receivecond_xmpp"));
			// Only the value 1 counts as true; an SQL null reads as 0 and so as false.
			d.notshowxmpp = rs.getInt("notshowxmpp") == 1;
			d.binddomain = Util.nullToEmpty(rs.getString("binddomain"));
			d.domain = Util.nullToEmpty(rs.getString("domain"));
			d.move = rs.getInt("movenum");
			d.pid = pid;
			d.m_Enterprise = e;
			d.m_ParentDepartment = parent;
			alTo.add(d);
		}
		rs.close();
		ps.close();
		// Recursion starts only after every row of this level is read and its result set closed.
		for (int i = 0; i < alTo.size(); i++) {
			Department d = (Department) alTo.get(i);
			if (org != null) {
				org.m_hsDepartmentId_Name.put(d.getFullId(), d.getFullName());
			}
			// Stops below depth 64 and skips a row whose id equals its own pid, since either case
			// would otherwise recurse without end.
			if (iDepth < 64 && !d.Id.equals(pid)) {
				loadDepartments(conn, e, d, d.DepartmentList, d.Id, org, iDepth + 1);
			}
		}
		// Each level is sorted after its subtrees are loaded, so the comparator's order replaces
		// the SQL order.
		Collections.sort(alTo, new Department_SortNo_Comparator());
	}
}
