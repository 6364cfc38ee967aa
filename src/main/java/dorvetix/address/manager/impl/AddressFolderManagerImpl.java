package dorvetix.address.manager.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import dorvetix.address.manager.AddressFolderManager;
import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;

/**
 * Address book folders and addresses kept in the database (tables tm_addressfolder and
 * tm_address), each row owned by username/domain/foldertype ("" for the public book).
 */
public class AddressFolderManagerImpl implements AddressFolderManager {
	private static AddressFolderManagerImpl s_instance = new AddressFolderManagerImpl();

	public static AddressFolderManagerImpl getInstance() {
		return s_instance;
	}

	private static String folderId(AddressFolder af) {
		return af.m_id == null || af.m_id.equals("") ? "/" : af.m_id;
	}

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
			ps.setString(3, ManagerDB.emptyIfNull(af.m_FolderName));
			ps.setString(4, ManagerDB.emptyIfNull(af.username));
			ps.setString(5, ManagerDB.emptyIfNull(af.domain));
			ps.setString(6, ManagerDB.emptyIfNull(af.m_foldertype));
			ps.setString(7, ManagerDB.emptyIfNull(af.MailAddress));
			ps.setString(8, ManagerDB.emptyIfNull(af.receivecond));
			ps.setInt(9, iSort);
			ps.executeUpdate();
		}
		finally {
			ps.close();
		}
	}

	public void addAddressFolderTreeNode(AddressFolder af) {
		Connection conn = null;
		try {
			conn = ManagerDB.getConnection();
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
			PreparedStatement ps = conn.prepareStatement("update tm_addressfolder set name=?,pid=?,mailaddress=?,receivecond=? "
					+ "where id=? and username=? and domain=? and foldertype=?");
			ps.setString(1, ManagerDB.emptyIfNull(af.m_FolderName));
			ps.setString(2, parentId(af));
			ps.setString(3, ManagerDB.emptyIfNull(af.MailAddress));
			ps.setString(4, ManagerDB.emptyIfNull(af.receivecond));
			ps.setString(5, folderId(af));
			ps.setString(6, ManagerDB.emptyIfNull(af.username));
			ps.setString(7, ManagerDB.emptyIfNull(af.domain));
			ps.setString(8, ManagerDB.emptyIfNull(af.m_foldertype));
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
		rs.close();
		ps.close();
		for (int i = 0; i < alSub.size(); i++) {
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
			delFolderTree(conn, ManagerDB.lastId(folderid), ManagerDB.emptyIfNull(username), ManagerDB.emptyIfNull(domain), ManagerDB.emptyIfNull(folderType));
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

	private static String addressFolderId(Address addr) {
		if (addr.addressfolderid != null && !addr.addressfolderid.equals("")) {
			return addr.addressfolderid;
		}
		if (addr.m_parentFolder != null) {
			return folderId(addr.m_parentFolder);
		}
		return "/";
	}

	private static void setAddressValues(PreparedStatement ps, Address addr) throws SQLException {
		ps.setString(1, ManagerDB.emptyIfNull(addr.Name));
		ps.setString(2, ManagerDB.emptyIfNull(addr.EmailAddress));
		ps.setString(3, ManagerDB.emptyIfNull(addr.First_name));
		ps.setString(4, ManagerDB.emptyIfNull(addr.Last_name));
		ps.setString(5, ManagerDB.emptyIfNull(addr.Jid));
		ps.setString(6, ManagerDB.emptyIfNull(addr.Organization));
		ps.setString(7, ManagerDB.emptyIfNull(addr.Department));
		ps.setString(8, ManagerDB.emptyIfNull(addr.Address));
		ps.setString(9, ManagerDB.emptyIfNull(addr.City));
		ps.setString(10, ManagerDB.emptyIfNull(addr.Postalcode));
		ps.setString(11, ManagerDB.emptyIfNull(addr.Telephone));
		ps.setString(12, ManagerDB.emptyIfNull(addr.Mobile));
		ps.setString(13, ManagerDB.emptyIfNull(addr.State_province));
		ps.setString(14, ManagerDB.emptyIfNull(addr.Country));
		ps.setString(15, ManagerDB.emptyIfNull(addr.Employment));
		ps.setString(16, ManagerDB.emptyIfNull(addr.fax));
		ps.setInt(17, addr.isList ? 1 : 0);
		ps.setString(18, addressFolderId(addr));
	}

	private static void insertAddress(Connection conn, Address addr, int iSort) throws SQLException {
		PreparedStatement ps = conn.prepareStatement("insert into tm_address(name,email,first_name,last_name,jid,organization,"
				+ "department,address,city,postalcode,telephone,mobile,state_province,country,employment,fax,islist,folderid,"
				+ "id,username,domain,foldertype,sortno) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		try {
			setAddressValues(ps, addr);
			ps.setString(19, addr.m_id);
			ps.setString(20, ManagerDB.emptyIfNull(addr.username));
			ps.setString(21, ManagerDB.emptyIfNull(addr.domain));
			ps.setString(22, ManagerDB.emptyIfNull(addr.m_foldertype));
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
			ps.setString(20, ManagerDB.emptyIfNull(addr.username));
			ps.setString(21, ManagerDB.emptyIfNull(addr.domain));
			ps.setString(22, ManagerDB.emptyIfNull(addr.m_foldertype));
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
			PreparedStatement ps = conn.prepareStatement("delete from tm_address where id=? and username=? and domain=? and foldertype=?");
			for (int i = 0; i < ids.length; i++) {
				ps.setString(1, ManagerDB.lastId(ids[i]));
				ps.setString(2, ManagerDB.emptyIfNull(username));
				ps.setString(3, ManagerDB.emptyIfNull(domain));
				ps.setString(4, ManagerDB.emptyIfNull(foldertype));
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
			conn.setAutoCommit(false);
			String id = folderId(af);
			String username = ManagerDB.emptyIfNull(af.username), domain = ManagerDB.emptyIfNull(af.domain), foldertype = ManagerDB.emptyIfNull(af.m_foldertype);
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
				String key = addressFolderId(addr) + "\n" + ManagerDB.emptyIfNull(addr.username) + "\n" + ManagerDB.emptyIfNull(addr.domain)
						+ "\n" + ManagerDB.emptyIfNull(addr.m_foldertype);
				if (!alDone.contains(key)) {
					alDone.add(key);
					ps.setString(1, addressFolderId(addr));
					ps.setString(2, ManagerDB.emptyIfNull(addr.username));
					ps.setString(3, ManagerDB.emptyIfNull(addr.domain));
					ps.setString(4, ManagerDB.emptyIfNull(addr.m_foldertype));
					ps.executeUpdate();
				}
			}
			ps.close();
			for (int i = 0; i < alAddress.size(); i++) {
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
			load(conn, af, pid == null || pid.equals("") ? "/" : ManagerDB.lastId(pid), ManagerDB.emptyIfNull(username),
					ManagerDB.emptyIfNull(domain), ManagerDB.emptyIfNull(foldertype), 0);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			ManagerDB.close(conn);
		}
	}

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
			addr.Name = ManagerDB.emptyIfNull(rs.getString("name"));
			addr.EmailAddress = ManagerDB.emptyIfNull(rs.getString("email"));
			addr.EmailAddress_x = addr.EmailAddress;
			addr.First_name = ManagerDB.emptyIfNull(rs.getString("first_name"));
			addr.Last_name = ManagerDB.emptyIfNull(rs.getString("last_name"));
			addr.Jid = ManagerDB.emptyIfNull(rs.getString("jid"));
			addr.Organization = ManagerDB.emptyIfNull(rs.getString("organization"));
			addr.Department = ManagerDB.emptyIfNull(rs.getString("department"));
			addr.Address = ManagerDB.emptyIfNull(rs.getString("address"));
			addr.City = ManagerDB.emptyIfNull(rs.getString("city"));
			addr.Postalcode = ManagerDB.emptyIfNull(rs.getString("postalcode"));
			addr.Telephone = ManagerDB.emptyIfNull(rs.getString("telephone"));
			addr.Mobile = ManagerDB.emptyIfNull(rs.getString("mobile"));
			addr.State_province = ManagerDB.emptyIfNull(rs.getString("state_province"));
			addr.Country = ManagerDB.emptyIfNull(rs.getString("country"));
			addr.Employment = ManagerDB.emptyIfNull(rs.getString("employment"));
			addr.fax = ManagerDB.emptyIfNull(rs.getString("fax"));
			addr.isList = rs.getInt("islist") == 1;
			addr.addressfolderid = id;
			addr.username = username.equals("") ? null : username;
			addr.domain = domain.equals("") ? null : domain;
			addr.m_foldertype = foldertype;
			addr.m_parentFolder = af;
			af.alAddress.add(addr);
		}
		rs.close();
		ps.close();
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
			sub.m_FolderName = ManagerDB.emptyIfNull(rs.getString("name"));
			sub.MailAddress = ManagerDB.emptyIfNull(rs.getString("mailaddress"));
			sub.receivecond = ManagerDB.emptyIfNull(rs.getString("receivecond"));
			sub.username = af.username;
			sub.domain = af.domain;
			sub.m_foldertype = foldertype;
			sub.m_parentFolder = af;
			alSub.add(sub);
		}
		rs.close();
		ps.close();
		for (int i = 0; i < alSub.size(); i++) {
			AddressFolder sub = (AddressFolder) alSub.get(i);
			if (!sub.m_id.equals(id)) {
				af.alAddressFolder.add(sub);
				load(conn, sub, sub.m_id, username, domain, foldertype, iDepth + 1);
			}
		}
	}
}
