/*
 * Reads and writes address-book folders and addresses in two tables. Rows are keyed by id together
 * with owner username, domain and foldertype, folders are linked through pid, and "/" is the
 * top-level id. Each public method takes a connection from ManagerDB and closes it in finally.
 * Most methods only print an SQLException and return nothing, while the two replace methods run in
 * a single transaction and report 0 or 1. Deletion and loading walk the folder tree recursively
 * through pid, and insertTree writes an in-memory AddressFolder tree back with its order kept in
 * sortno.
 */
package dorvetix.address.manager.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import dorvetix.address.manager.AddressFolderManager;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.util.Util;

/**
 * Address book folders and addresses kept in the database (tables tm_addressfolder and
 * tm_address), each row owned by username/domain/foldertype ("" for the public book).
 */
public class AddressFolderManagerImpl implements AddressFolderManager {
	/**
	 * The class has no instance fields, so every caller shares this one eagerly created object.
	 */
	private static AddressFolderManagerImpl s_instance = new AddressFolderManagerImpl();

	public static AddressFolderManagerImpl getInstance() {
		return s_instance;
	}

	/**
	 * A null or empty id is stored as "/", the same id used for the top level.
	 */
	private static String folderId(AddressFolder af) {
		return af.m_id == null || af.m_id.equals("") ? "/" : af.m_id;
	}

	/**
	 * An explicit pid wins over the parent object's id. With neither, the folder is placed at "/".
	 */
	private static String parentId(AddressFolder af) {
		if (af.pid != null && !af.pid.equals("")) {
			return af.pid;
		}
		if (af.m_parentFolder != null) {
			return folderId(af.m_parentFolder);
		}
		return "/";
	}

	private static void insertFolder(Connection conn, AddressFolder af, int iSort) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("insert into tm_addressfolder(id,pid,name,username,domain,foldertype,"
				+ "mailaddress,receivecond,sortno) values(?,?,?,?,?,?,?,?,?)");
		try {
			ps.setString(1, folderId(af));
			ps.setString(2, parentId(af));
			ps.setString(3, Util.nullToEmpty(af.m_FolderName));
			ps.setString(4, Util.nullToEmpty(af.username));
			ps.setString(5, Util.nullToEmpty(af.domain));
			ps.setString(6, Util.nullToEmpty(af.m_foldertype));
			ps.setString(7, Util.nullToEmpty(af.MailAddress));
			ps.setString(8, Util.nullToEmpty(af.receivecond));
			ps.setInt(9, iSort);
			ps.executeUpdate();
		}
		finally {
			// Closed in finally so the statement is released even when executeUpdate throws; the
			// SQLException still reaches the caller.
			ps.close();
		}
	}

	public void addAddressFolderTreeNode(AddressFolder af) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// sortno is the folder's position in its parent's list, so the folder must already
			// have been added to that list. indexOf gives -1 if it was not, and a folder with no
			// parent object gets 0.
			int iSort = af.m_parentFolder == null ? 0 : af.m_parentFolder.alAddressFolder.indexOf(af);
			insertFolder(conn, af, iSort);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	public void updateAddressFolderTreeNode(AddressFolder af) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// The where clause uses the same four-part key as insertFolder. The update count is
			// not checked, so a key that matches no row changes nothing and the method returns
			// normally.
			PreparedStatement ps = conn.prepareStatement("update tm_addressfolder set name=?,pid=?,mailaddress=?,receivecond=? "
					+ "where id=? and username=? and domain=? and foldertype=?");
			ps.setString(1, Util.nullToEmpty(af.m_FolderName));
			ps.setString(2, parentId(af));
			ps.setString(3, Util.nullToEmpty(af.MailAddress));
			ps.setString(4, Util.nullToEmpty(af.receivecond));
			ps.setString(5, folderId(af));
			ps.setString(6, Util.nullToEmpty(af.username));
			ps.setString(7, Util.nullToEmpty(af.domain));
			ps.setString(8, Util.nullToEmpty(af.m_foldertype));
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	/**
	 * Deletes depth-first. Children found by pid go first, then this folder's addresses, then the
	 * folder row itself, and every statement is limited to the same owner key.
	 */
	private static void delFolderTree(Connection conn, String id, String username, String domain, String foldertype)
			throws SQLException {
		ArrayList alSub = new ArrayList();
		PreparedStatement ps = conn.prepareStatement("select id from tm_addressfolder where pid=? and username=? and domain=? and foldertype=?");
		ps.setString(1, id);
		ps.setString(2, username);
		ps.setString(3, domain);
		ps.setString(4, foldertype);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			alSub.add(rs.getString(1));
		}
		// Child ids are collected and the statement closed before recursing, so only one statement
		// is open at a time.
		rs.close();
		ps.close();
		for (int i = 0; i < alSub.size(); i++) {
			// A row whose pid equals its own id would recurse forever, so it is skipped here. The
			// final delete of this id still removes it.
			if (!id.equals(alSub.get(i))) {
				delFolderTree(conn, (String) alSub.get(i), username, domain, foldertype);
			}
		}
		ps = conn.prepareStatement("delete from tm_address where folderid=? and username=? and domain=? and foldertype=?");
		ps.setString(1, id);
		ps.setString(2, username);
		ps.setString(3, domain);
		ps.setString(4, foldertype);
		ps.executeUpdate();
		ps.close();
		ps = conn.prepareStatement("delete from tm_addressfolder where id=? and username=? and domain=? and foldertype=?");
		ps.setString(1, id);
		ps.setString(2, username);
		ps.setString(3, domain);
		ps.setString(4, foldertype);
		ps.executeUpdate();
		ps.close();
	}

	public void delAddressFolderTreeNodeById(String folderid, String username, String domain, String folderType) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// The id passes through ManagerDB.lastId, as it does in delAddress and loadFolder, so
			// all three accept the same form of id.
			delFolderTree(conn, ManagerDB.lastId(folderid), Util.nullToEmpty(username), Util.nullToEmpty(domain), Util.nullToEmpty(folderType));
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	/**
	 * Uses the same order of precedence as parentId: the explicit folder id, then the parent
	 * object's id, then "/".
	 */
	private static String addressFolderId(Address addr) {
		if (addr.addressfolderid != null && !addr.addressfolderid.equals("")) {
			return addr.addressfolderid;
		}
		if (addr.m_parentFolder != null) {
			return folderId(addr.m_parentFolder);
		}
		return "/";
	}

	/**
	 * Fills parameters 1 to 18 in the column order shared by the insert and update statements.
	 * Callers set 19 onward: the id and owner key in both cases, plus sortno as 23 for insert.
	 */
	private static void setAddressValues(PreparedStatement ps, Address addr) throws SQLException {
		ps.setString(1, Util.nullToEmpty(addr.Name));
		ps.setString(2, Util.nullToEmpty(addr.EmailAddress));
		ps.setString(3, Util.nullToEmpty(addr.First_name));
		ps.setString(4, Util.nullToEmpty(addr.Last_name));
		ps.setString(5, Util.nullToEmpty(addr.Jid));
		ps.setString(6, Util.nullToEmpty(addr.Organization));
		ps.setString(7, Util.nullToEmpty(addr.Department));
		ps.setString(8, Util.nullToEmpty(addr.Address));
		ps.setString(9, Util.nullToEmpty(addr.City));
		ps.setString(10, Util.nullToEmpty(addr.Postalcode));
		ps.setString(11, Util.nullToEmpty(addr.Telephone));
		ps.setString(12, Util.nullToEmpty(addr.Mobile));
		ps.setString(13, Util.nullToEmpty(addr.State_province));
		ps.setString(14, Util.nullToEmpty(addr.Country));
		ps.setString(15, Util.nullToEmpty(addr.Employment));
		ps.setString(16, Util.nullToEmpty(addr.fax));
		ps.setInt(17, addr.isList ? 1 : 0);
		ps.setString(18, addressFolderId(addr));
	}

	private static void insertAddress(Connection conn, Address addr, int iSort) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("insert into tm_address(name,email,first_name,last_name,jid,organization,"
				+ "department,address,city,postalcode,telephone,mobile,state_province,country,employment,fax,islist,folderid,"
				+ "id,username,domain,foldertype,sortno) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		try {
			setAddressValues(ps, addr);
			// The id is written as given, without nullToEmpty, unlike the other columns.
			ps.setString(19, addr.m_id);
			ps.setString(20, Util.nullToEmpty(addr.username));
			ps.setString(21, Util.nullToEmpty(addr.domain));
			ps.setString(22, Util.nullToEmpty(addr.m_foldertype));
			ps.setInt(23, iSort);
			ps.executeUpdate();
		}
		finally {
			ps.close();
		}
	}

	public void addAddress(Address addr) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// Same rule as for folders: the index in the parent's address list, -1 if the address
			// is not in it, and 0 with no parent object.
			int iSort = addr.m_parentFolder == null ? 0 : addr.m_parentFolder.alAddress.indexOf(addr);
			insertAddress(conn, addr, iSort);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	public void updateAddress(Address addr) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			PreparedStatement ps = conn.prepareStatement("update tm_address set name=?,email=?,first_name=?,last_name=?,jid=?,"
					+ "organization=?,department=?,address=?,city=?,postalcode=?,telephone=?,mobile=?,state_province=?,"
					+ "country=?,employment=?,fax=?,islist=?,folderid=? where id=? and username=? and domain=? and foldertype=?");
			setAddressValues(ps, addr);
			ps.setString(19, addr.m_id);
			ps.setString(20, Util.nullToEmpty(addr.username));
			ps.setString(21, Util.nullToEmpty(addr.domain));
			ps.setString(22, Util.nullToEmpty(addr.m_foldertype));
			ps.executeUpdate();
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	/** deletes the addresses of these ids (or full ids) of the owner */
	public void delAddress(String[] ids, String username, String domain, String foldertype) {
		if (ids == null) {
			return;
		}
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// One statement is prepared and run again for each id, and an SQLException stops the
			// loop at that id.
			PreparedStatement ps = conn.prepareStatement("delete from tm_address where id=? and username=? and domain=? and foldertype=?");
			for (int i = 0; i < ids.length; i++) {
				ps.setString(1, ManagerDB.lastId(ids[i]));
				ps.setString(2, Util.nullToEmpty(username));
				ps.setString(3, Util.nullToEmpty(domain));
				ps.setString(4, Util.nullToEmpty(foldertype));
				ps.executeUpdate();
			}
			ps.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	/**
	 * Used by the transactional methods. A failure here is only printed, so the caller still
	 * returns its own result.
	 */
	private static void rollback(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.rollback();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs in finally for both replace methods, so the connection is not left in manual-commit
	 * mode when it is closed.
	 */
	private static void resetAutoCommit(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.setAutoCommit(true);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes this folder's addresses first, then each sub-folder followed by its own subtree,
	 * using list positions as sortno. Addresses get this folder's id and, where missing, its
	 * owner. Sub-folders always take this folder's id as pid and its owner, overwriting their own
	 * values.
	 */
	private static void insertTree(Connection conn, AddressFolder af) throws SQLException {
		for (int i = 0; i < af.alAddress.size(); i++) {
			Address addr = (Address) af.alAddress.get(i);
			addr.addressfolderid = folderId(af);
			if (addr.username == null) addr.username = af.username;
			if (addr.domain == null) addr.domain = af.domain;
			if (addr.m_foldertype == null || addr.m_foldertype.equals("")) addr.m_foldertype = af.m_foldertype;
			insertAddress(conn, addr, i);
		}
		for (int i = 0; i < af.alAddressFolder.size(); i++) {
			AddressFolder sub = (AddressFolder) af.alAddressFolder.get(i);
			// A sub-folder whose parent object is some other folder is skipped along with its
			// subtree; one with no parent object is still written under af.
			if (sub.m_parentFolder != af && sub.m_parentFolder != null) {
				continue;
			}
			sub.pid = folderId(af);
			sub.username = af.username;
			sub.domain = af.domain;
			sub.m_foldertype = af.m_foldertype;
			insertFolder(conn, sub, i);
			insertTree(conn, sub);
		}
	}

	/**
	 * Replaces what the database holds below af by the folders and addresses af holds now
	 * (an imported XML book). Returns 0, or 1 when it failed.
	 */
	public int replaceAddressFolderXML(AddressFolder af) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// Manual commit makes deleting the old content and inserting the new content a single
			// unit, so any SQLException rolls both back.
			conn.setAutoCommit(false);
			String id = folderId(af);
			String username = Util.nullToEmpty(af.username), domain = Util.nullToEmpty(af.domain), foldertype = Util.nullToEmpty(af.m_foldertype);
			ArrayList alSub = new ArrayList();
			PreparedStatement ps = conn.prepareStatement("select id from tm_addressfolder where pid=? and username=? and domain=? and foldertype=?");
			ps.setString(1, id);
			ps.setString(2, username);
			ps.setString(3, domain);
			ps.setString(4, foldertype);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				alSub.add(rs.getString(1));
			}
			rs.close();
			ps.close();
			// Sub-folders are removed through delFolderTree, but af's own folder row stays; only
			// its addresses are deleted next, so af keeps its name and position.
			for (int i = 0; i < alSub.size(); i++) {
				delFolderTree(conn, (String) alSub.get(i), username, domain, foldertype);
			}
			ps = conn.prepareStatement("delete from tm_address where folderid=? and username=? and domain=? and foldertype=?");
			ps.setString(1, id);
			ps.setString(2, username);
			ps.setString(3, domain);
			ps.setString(4, foldertype);
			ps.executeUpdate();
			ps.close();
			// insertTree writes af's children and not af itself, which matches the deletes above
			// that left af's own row in place.
			insertTree(conn, af);
			conn.commit();
			return 0;
		}
		catch (SQLException e) {
			e.printStackTrace();
			rollback(conn);
			return 1;
		}
		finally {
			resetAutoCommit(conn);
			ManagerDB.close(conn);
		}
	}

	/**
	 * Replaces the addresses of the folders the given addresses belong to (an imported CSV book).
	 * Returns 0, or 1 when it failed.
	 */
	public int replaceAddress(ArrayList alAddress) {
		if (alAddress == null) {
			return 0;
		}
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			conn.setAutoCommit(false);
			ArrayList alDone = new ArrayList();
			PreparedStatement ps = conn.prepareStatement("delete from tm_address where folderid=? and username=? and domain=? and foldertype=?");
			for (int i = 0; i < alAddress.size(); i++) {
				Address addr = (Address) alAddress.get(i);
				// The key joins folder id and owner fields with newlines, so each distinct folder
				// in the list is emptied only once. For example, three addresses in "/" and one in
				// "f1" for the same owner cause two deletes.
				String key = addressFolderId(addr) + "\n" + Util.nullToEmpty(addr.username) + "\n" + Util.nullToEmpty(addr.domain)
						+ "\n" + Util.nullToEmpty(addr.m_foldertype);
				if (!alDone.contains(key)) {
					alDone.add(key);
					ps.setString(1, addressFolderId(addr));
					ps.setString(2, Util.nullToEmpty(addr.username));
					ps.setString(3, Util.nullToEmpty(addr.domain));
					ps.setString(4, Util.nullToEmpty(addr.m_foldertype));
					ps.executeUpdate();
				}
			}
			ps.close();
			for (int i = 0; i < alAddress.size(); i++) {
				// sortno is the index in the whole list, not within each folder. Addresses of one
				// folder keep their relative order, but their numbers can have gaps.
				insertAddress(conn, (Address) alAddress.get(i), i);
			}
			conn.commit();
			return 0;
		}
		catch (SQLException e) {
			e.printStackTrace();
			rollback(conn);
			return 1;
		}
		finally {
			resetAutoCommit(conn);
			ManagerDB.close(conn);
		}
	}

	/**
	 * Fills af with the folders (recursively) and addresses stored below the folder pid of the
	 * owner.
	 */
	public void loadFolder(AddressFolder af, String pid, String username, String domain, String foldertype) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
			// A null or empty pid loads from the top level "/"; any other pid goes through lastId.
			load(conn, af, pid == null || pid.equals("") ? "/" : ManagerDB.lastId(pid), Util.nullToEmpty(username),
					Util.nullToEmpty(domain), Util.nullToEmpty(foldertype), 0);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	/**
	 * Fills af with the addresses of folder id in sortno order, then reads its sub-folders in
	 * sortno order and loads each one recursively at depth + 1.
	 */
	private static void load(Connection conn, AddressFolder af, String id, String username, String domain, String foldertype, int iDepth)
			throws SQLException {
		PreparedStatement ps = conn.prepareStatement("select * from tm_address where folderid=? and username=? and domain=? "
				+ "and foldertype=? order by sortno");
		ps.setString(1, id);
		ps.setString(2, username);
		ps.setString(3, domain);
		ps.setString(4, foldertype);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			Address addr = new Address();
			addr.m_id = rs.getString("id");
			addr.Name = Util.nullToEmpty(rs.getString("name"));
			addr.EmailAddress = Util.nullToEmpty(rs.getString("email"));
			addr.EmailAddress_x = addr.EmailAddress;
			addr.First_name = Util.nullToEmpty(rs.getString("first_name"));
			addr.Last_name = Util.nullToEmpty(rs.getString("last_name"));
			addr.Jid = Util.nullToEmpty(rs.getString("jid"));
			addr.Organization = Util.nullToEmpty(rs.getString("organization"));
			addr.Department = Util.nullToEmpty(rs.getString("department"));
			addr.Address = Util.nullToEmpty(rs.getString("address"));
			addr.City = Util.nullToEmpty(rs.getString("city"));
			addr.Postalcode = Util.nullToEmpty(rs.getString("postalcode"));
			addr.Telephone = Util.nullToEmpty(rs.getString("telephone"));
			addr.Mobile = Util.nullToEmpty(rs.getString("mobile"));
			addr.State_province = Util.nullToEmpty(rs.getString("state_province"));
			addr.Country = Util.nullToEmpty(rs.getString("country"));
			addr.Employment = Util.nullToEmpty(rs.getString("employment"));
			addr.fax = Util.nullToEmpty(rs.getString("fax"));
			addr.isList = rs.getInt("islist") == 1;
			addr.addressfolderid = id;
			// An empty owner is given back as null on the loaded address.
			addr.username = username.equals("") ? null : username;
			addr.domain = domain.equals("") ? null : domain;
			addr.m_foldertype = foldertype;
			addr.m_parentFolder = af;
			af.alAddress.add(addr);
		}
		rs.close();
		ps.close();
		// At depth 65 the folder's addresses are loaded but its sub-folders are not, which bounds
		// the recursion whatever the pid links contain.
		if (iDepth > 64) {
			return;
		}
		ps = conn.prepareStatement("select * from tm_addressfolder where pid=? and username=? and domain=? and foldertype=? "
				+ "order by sortno");
		ps.setString(1, id);
		ps.setString(2, username);
		ps.setString(3, domain);
		ps.setString(4, foldertype);
		rs = ps.executeQuery();
		ArrayList alSub = new ArrayList();
		while (rs.next()) {
			AddressFolder sub = new AddressFolder();
			sub.m_id = rs.getString("id");
			sub.pid = id;
			sub.m_FolderName = Util.nullToEmpty(rs.getString("name"));
			sub.MailAddress = Util.nullToEmpty(rs.getString("mailaddress"));
			sub.receivecond = Util.nullToEmpty(rs.getString("receivecond"));
			// Sub-folders copy their owner from af, not from the query arguments, so they carry
			// whatever af held, while the queries keep using the arguments given to load.
			sub.username = af.username;
			sub.domain = af.domain;
			sub.m_foldertype = foldertype;
			sub.m_parentFolder = af;
			alSub.add(sub);
		}
		// Rows are collected and the statement closed before recursing, so only one statement is
		// open at a time.
		rs.close();
		ps.close();
		for (int i = 0; i < alSub.size(); i++) {
			AddressFolder sub = (AddressFolder) alSub.get(i);
			// A folder listed as its own child is skipped, which keeps a row that is its own
			// parent from recursing into itself.
			if (!sub.m_id.equals(id)) {
				af.alAddressFolder.add(sub);
				load(conn, sub, sub.m_id, username, domain, foldertype, iDepth + 1);
			}
		}
	}
}
