/*
 * Keeps each user's folder tree for a domain in t_bookmarktree, where a row is found by f_id and
 * points to its parent through f_pid. Inserts give a new folder the next moveflag among its
 * siblings and mark the parent as non-leaf, both in one transaction. Deletes walk the subtree,
 * remove rows and their bookmarks, and then mark the parent as a leaf again if no children remain.
 * Reads either emit a depth-first script of dd.add calls or list direct children with leaf state
 * recounted. One eagerly built instance is shared through getInstance.
 */
package dorvetix.bookmark.manager.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import dorvetix.bookmark.manager.BookmarkManager;
import dorvetix.bookmark.manager.BookmarkTreeManager;
import dorvetix.bookmark.model.BookmarkTree;
import dorvetix.bookmark.util.BookmarkTreeDB;
import dorvetix.bookmark.util.DB;
import dorvetix.util.Util;

public class BookmarkTreeManagerImpl implements BookmarkTreeManager {
	/**
	 * Built when the class loads; the private constructor means callers can only reach this shared
	 * object.
	 */
	private static BookmarkTreeManager instance = new BookmarkTreeManagerImpl();
	/**
	 * Taken once in the constructor and used only by delTreeNodeById to drop the bookmarks of each
	 * removed folder.
	 */
	private BookmarkManager bookmarkManager;

	private BookmarkTreeManagerImpl() {
		bookmarkManager = BookmarkManagerImpl.getInstance();
	}

	public static BookmarkTreeManager getInstance() {
		return instance;
	}

	/**
	 * Returns 1 when the insert and the parent update both commit, and 0 after a rollback on
	 * SQLException. The parent id goes into the pid column here, while ordering and reads use
	 * f_pid.
	 */
	public int addBookmarkTree(BookmarkTree bookmarkTree) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = BookmarkTreeDB.getConnection();
			// Auto-commit is off so the new row and the parent's isleaf change commit or roll back
			// together.
			conn.setAutoCommit(false);
			if (bookmarkTree.getPid() != null) {
				// If the siblings' largest moveflag is 3, the new node gets 4. With no siblings,
				// MAX is NULL, getInt gives 0 and the node gets 1. With a null pid, the moveflag
				// already on the object is kept.
				int number = getMaxNumber(conn, bookmarkTree);				
				bookmarkTree.setMoveFlag(number + 1);
			}
			String sql = new StringBuilder(
					"insert into t_bookmarktree(name, username, domain, isleaf, moveflag, pid) ").append(
					" values(?, ?, ?, ?, ?, ?)").toString();

			stmt = conn.prepareStatement(sql);
			// String.valueOf turns a null String into the text "null" rather than SQL NULL, so
			// missing fields are stored as that word.
			stmt.setString(1, String.valueOf(bookmarkTree.getName()));
			stmt.setString(2, String.valueOf(bookmarkTree.getUserName()));
			stmt.setString(3, String.valueOf(bookmarkTree.getDomain()));
			stmt.setString(4, String.valueOf(bookmarkTree.getIsLeaf()));
			stmt.setInt(5, bookmarkTree.getMoveFlag());
			stmt.setString(6, String.valueOf(bookmarkTree.getPid()));
			stmt.executeUpdate();			
			updateIsLeafField(conn, bookmarkTree.getPid(), "N");
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			BookmarkTreeDB.close(stmt);
			BookmarkTreeDB.close(conn);					
			return 0;
		} finally {
			BookmarkTreeDB.close(stmt);
			BookmarkTreeDB.close(conn);
		}
		return 1;
	}
	
	/**
	 * Makes the node's id with Util.getSNO before the transaction, stores it as f_id and returns
	 * it so the caller can refer to the new folder at once. Returns null if the insert fails and
	 * is rolled back.
	 */
	public String addBookmarkTree_ajax(BookmarkTree bookmarkTree) {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String bookmarkTreeId = Util.getSNO();
		try {
			conn = BookmarkTreeDB.getConnection();
			conn.setAutoCommit(false);
			if (bookmarkTree.getPid() != null) {
				int number = getMaxNumber(conn, bookmarkTree);
				bookmarkTree.setMoveFlag(number + 1);
			}
			String sql = new StringBuilder(
					"insert into t_bookmarktree(name, username, domain, isleaf, moveflag,pid, f_pid,f_id) ").append(
					" values(?, ?, ?, ?, ?, ?, ?, ?)").toString();

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, String.valueOf(bookmarkTree.getName()));
			stmt.setString(2, String.valueOf(bookmarkTree.getUserName()));
			stmt.setString(3, String.valueOf(bookmarkTree.getDomain()));
			stmt.setString(4, String.valueOf(bookmarkTree.getIsLeaf()));
			stmt.setInt(5, bookmarkTree.getMoveFlag());
			stmt.setInt(6, 0);//pid是旧数据的。
			// The parent goes into f_pid, which is the column that the reads, counts and deletes
			// match on.
			stmt.setString(7, String.valueOf(bookmarkTree.getPid()));
			stmt.setString(8, bookmarkTreeId);
			stmt.executeUpdate();			
			updateIsLeafField(conn, bookmarkTree.getPid(), "N");
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			BookmarkTreeDB.close(stmt);
			BookmarkTreeDB.close(conn);					
			return null;
		} finally {
			BookmarkTreeDB.close(stmt);
			BookmarkTreeDB.close(conn);
		}
		return bookmarkTreeId;
	}
	
	/**
	 * Errors are printed and rolled back, not thrown, so a caller cannot tell whether the delete
	 * happened.
	 */
	public void delBookmarkTree(String id) {
		Connection conn = null;
		try {
			conn = BookmarkTreeDB.getConnection();
			conn.setAutoCommit(false);
			// findBookmarkTree opens its own connection, so this lookup reads committed data
			// outside the transaction below.
			BookmarkTree bookmarkTree = findBookmarkTree(id);
			recursionDeleteNodeById(conn, id, bookmarkTree.getUserName(), bookmarkTree.getDomain());
			// This count runs on the same connection after the deletes, so it already sees the
			// removed rows as gone. If it finds none, the parent becomes a leaf again.
			int count = getChildrenCount(conn, bookmarkTree.getPid(), bookmarkTree.getUserName(), bookmarkTree.getDomain());
			if (count == 0) updateIsLeafField(conn, bookmarkTree.getPid(), "Y");
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		} finally {
			BookmarkTreeDB.close(conn);
		}
	}
	

	/**
	 * Selects the children of id, recursing first into each child flagged "N", and ends by
	 * deleting id itself. Descent follows the stored isleaf flag, so children under a row wrongly
	 * marked "Y" are not visited.
	 */
	private void recursionDeleteNodeById(Connection conn, String id, String userName,
			String domain) throws SQLException {
		String sql = new StringBuilder("select * from t_bookmarktree ").append("where username=?")
				.append(" and domain=?").append(" and f_pid=?").toString();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, userName);
			stmt.setString(2, domain);
			stmt.setString(3, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				if (rs.getString("isleaf").equals("N")) {
					recursionDeleteNodeById(conn, rs.getString("f_id"), rs.getString("username"),
							rs.getString("domain"));
				}
				// Rows whose f_id is "1" are never deleted here, either as a child or as the
				// starting node.
				if(!"1".equals(rs.getString("f_id")))
					delTreeNodeById(conn, rs.getString("f_id"), rs.getString("username"), rs.getString("domain"));

			}
			if(!"1".equals(id))
				delTreeNodeById(conn, id, userName, domain);
		} finally {
			BookmarkTreeDB.close(rs);
			BookmarkTreeDB.close(stmt);
		}
	}

	/**
	 * Deletes the row matching user, domain and f_id, then has the bookmark manager drop the
	 * bookmarks filed under that id.
	 */
	private void delTreeNodeById(Connection conn, String id, String username,
			String domain) throws SQLException {
		String sql = new StringBuilder("delete from t_bookmarktree ").append("where username=?")
				.append(" and domain=?").append(" and f_id=?").toString();
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, username);
			stmt.setString(2, domain);
			stmt.setString(3, id);
			stmt.executeUpdate();
			// 删除节点下的收藏
			bookmarkManager.delByBookmarTreeId(id);
		} finally {
			BookmarkTreeDB.close(stmt);
		}
	}

	/**
	 * Matches on f_id alone, with no user or domain filter. Returns null when nothing matches, and
	 * if several rows match, the last one read wins.
	 */
	public BookmarkTree findBookmarkTree(String id) throws SQLException {
		String sql = "select * from t_bookmarktree where f_id=?";
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BookmarkTree bookmarkTree = null;
		try {
			conn = BookmarkTreeDB.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				bookmarkTree = new BookmarkTree();
				bookmarkTree.setId(rs.getString("f_id"));
				bookmarkTree.setName(rs.getString("name"));
				bookmarkTree.setUserName(rs.getString("username"));
				bookmarkTree.setDomain(rs.getString("domain"));
				bookmarkTree.setIsLeaf(rs.getString("isleaf"));
				bookmarkTree.setMoveFlag(rs.getInt("moveflag"));
				bookmarkTree.setPid(rs.getString("f_pid"));
			}

		} finally {
			BookmarkTreeDB.close(rs);
			BookmarkTreeDB.close(stmt);
			BookmarkTreeDB.close(conn);
		}
		return bookmarkTree;
	}

	/*
	 * 根据树节点id(pid)查找树
	 */
	public String read(String id, String username, String domain) {
		// On SQLException the error is printed and whatever text was built before the failure is
		// returned, which may be empty.
		StringBuffer sbTree = new StringBuffer();
		Connection conn = null;
		try {
			conn = BookmarkTreeDB.getConnection();
			findMoreBookmarkTree(conn, id, 0, username, domain, sbTree);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BookmarkTreeDB.close(conn);
		}
		return sbTree.toString();
	}

	/**
	 * Converts the numeric id to text, so 0 becomes "0", and delegates to the String overload.
	 */
	public StringBuffer findMoreBookmarkTree(Connection conn, int id, int level, String username,
			String domain, StringBuffer sbTree) throws SQLException {
		return findMoreBookmarkTree(conn, new StringBuilder(String.valueOf(id)).toString(), level, username,
				domain, sbTree);
	}
	
	/**
	 * Each child's dd.add call is written before its subtree, so in the output a parent always
	 * comes before its descendants. Order among siblings is whatever order the query returns.
	 */
	public StringBuffer findMoreBookmarkTree(Connection conn, String id, int level, String username,
			String domain, StringBuffer sbTree) throws SQLException {
		String sql = new StringBuilder("select * from t_bookmarktree ").append("where username=?")
				.append(" and domain=?").append(" and f_pid=?").toString();

		level = level + 1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, username);
			stmt.setString(2, domain);
			stmt.setString(3, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				BookmarkTree bookmarkTree = new BookmarkTree();
				bookmarkTree.setId(rs.getString("f_id"));
				bookmarkTree.setPid(rs.getString("f_pid"));
				bookmarkTree.setName(rs.getString("name"));

				// 取出树
				sbTree.append(
						new StringBuilder("dd.add(").append(bookmarkTree.getId()).toString());
				sbTree.append(
						new StringBuilder(",").append(bookmarkTree.getPid()).toString());
				sbTree.append(",\"");
				sbTree.append(escapeJs(escapeHtml(bookmarkTree.getName())));
				sbTree.append(new StringBuilder(
						"\",\"javascript:bookmarkshow('").append(bookmarkTree.getId()).append("','")
						.append(bookmarkTree.getPid()).append("','").append(escapeJs(escapeJs(bookmarkTree.getName()))).append(
								"');").toString());
				sbTree.append("\",\"\",null,\"");
				sbTree.append(bookmarkTree.getId());
				sbTree.append("\",\"");
				sbTree.append("");
				sbTree.append("\");");

				// Recursion follows the stored isleaf column, not a live child count.
				if ("N".equals(rs.getString("isleaf"))) {
					findMoreBookmarkTree(conn, bookmarkTree.getId(), level, username, domain, sbTree);
				}
			}
		} finally {
			BookmarkTreeDB.close(rs);
			BookmarkTreeDB.close(stmt);
		}
		return sbTree;
	}

	private static String escapeJs(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces only the five characters below with entities and passes everything else through.
	 * Null becomes "null".
	 */
	private static String escapeHtml(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Changes only the name, and only on the row where user, domain and f_id all match. A node
	 * owned by someone else is left as it is, and any error is printed and not thrown.
	 */
	public void updateBookmarkTree(BookmarkTree bookmarkTree) {
		String sql = new StringBuilder("update t_bookmarktree set ").append("name=?")
				.append(" where username=?").append(" and domain=?").append(" and f_id=?").toString();
		PreparedStatement stmt = null;
		Connection conn = null;
		try {
			conn = BookmarkTreeDB.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, String.valueOf(bookmarkTree.getName()));
			stmt.setString(2, bookmarkTree.getUserName());
			stmt.setString(3, bookmarkTree.getDomain());
			stmt.setString(4, bookmarkTree.getId());
			stmt.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			BookmarkTreeDB.close(stmt);
			BookmarkTreeDB.close(conn);
		}
	}

	/**
	 * Converts the numeric pid to text and delegates to the String version.
	 */
	private void updateIsLeafField(Connection conn, int pid, String leaf) throws SQLException {
		updateIsLeafField(conn, new StringBuilder(String.valueOf(pid)).toString(), leaf);
	}
	
	/**
	 * Matches the parent by f_id alone. A null pid, as from a root insert, matches no row under
	 * SQL NULL comparison.
	 */
	private void updateIsLeafField(Connection conn, String pid, String leaf) throws SQLException {
		String sql = "update t_bookmarktree set isleaf=? where f_id=?";
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, leaf);
			stmt.setString(2, pid);
			stmt.executeUpdate();
		} finally {
			BookmarkTreeDB.close(stmt);
		}
	}

	/**
	 * MAX over siblings with the same user, domain and f_pid. An aggregate always returns one row,
	 * so the single rs.next() is enough, and a NULL maximum reads as 0.
	 */
	private int getMaxNumber(Connection conn, BookmarkTree bookmarkTree) throws SQLException {
		String sql = "select Max(moveflag) from t_bookmarktree where username=? and domain=? and f_pid=?";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int max = 0;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, bookmarkTree.getUserName());
			stmt.setString(2, bookmarkTree.getDomain());
			stmt.setString(3, bookmarkTree.getPid());
			rs = stmt.executeQuery();

			rs.next();
			max = rs.getInt(1);
		} finally {
			BookmarkTreeDB.close(rs);
			BookmarkTreeDB.close(stmt);
		}
		return max;
	}

	private int getChildrenCount(Connection conn, int pid, String username, String domain)
			throws SQLException {
		return getChildrenCount(conn, new StringBuilder(String.valueOf(pid)).toString(), username, domain);
	}

	/**
	 * count(*) always returns exactly one row, so the result is 0 or more and never absent.
	 */
	private int getChildrenCount(Connection conn, String pid, String username, String domain)
			throws SQLException {
		String sql = "select count(*) from t_bookmarktree where username=? and domain=? and f_pid=?";
		int count = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, username);
			stmt.setString(2, domain);
			stmt.setString(3, pid);
			rs = stmt.executeQuery();

			rs.next();
			count = rs.getInt(1);
		} finally {
			BookmarkTreeDB.close(rs);
			BookmarkTreeDB.close(stmt);
		}
		return count;
	}
	
	/**
	 * Returns an empty list without a second query when the count finds no children. Errors in the
	 * child query are printed and the rows read so far are returned. Errors from getConnection or
	 * the first count are thrown to the caller.
	 */
	@SuppressWarnings("unchecked")
	public List getChild(String id, String username, String domain) throws SQLException {
		List list = new ArrayList();
		BookmarkTree bookmarkTree = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = BookmarkTreeDB.getConnection();
		int size = getChildrenCount(conn, id, username, domain);
		if (size != 0) {
			String sql = "select * from t_bookmarktree where username=? and domain=? and f_pid=?";
			try {
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, username);
				stmt.setString(2, domain);
				stmt.setString(3, id);
				rs = stmt.executeQuery();
				while (rs.next()) {
					bookmarkTree = new BookmarkTree();
					bookmarkTree.setId(rs.getString("f_id"));
					bookmarkTree.setName(rs.getString("name"));
					bookmarkTree.setUserName(rs.getString("username"));
					bookmarkTree.setDomain(rs.getString("domain"));
					// Leaf state is recounted for each child rather than read from the stored
					// isleaf column, at the cost of one extra query per row.
					int childrenCount = getChildrenCount(conn, rs.getString("f_id"), username, domain);
					if (childrenCount == 0) {
						bookmarkTree.setIsLeaf("Y");
					} else {
						bookmarkTree.setIsLeaf("N");
					}
					bookmarkTree.setMoveFlag(rs.getInt("moveflag"));
					bookmarkTree.setPid(rs.getString("f_pid"));
					list.add(bookmarkTree);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		BookmarkTreeDB.close(rs);
		BookmarkTreeDB.close(stmt);
		BookmarkTreeDB.close(conn);
		return list;
	}

	/**
	 * Copies the given ids and parent ids unchanged, writes 0 to the pid column, and commits
	 * everything as one transaction. Fields are bound directly, so nulls stay SQL NULL here.
	 */
	public void migrate(List bookmarkTress) {
		String sql = "insert into t_bookmarktree(name, username, domain, isleaf, moveflag, f_pid,f_id,pid)" + " values(?, ?, ?, ?, ?, ? ,?,?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		if (bookmarkTress == null) return;
		try {
			conn = BookmarkTreeDB.getConnection();
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			for (int i = 0; i < bookmarkTress.size(); i++) {
				BookmarkTree bookmarkTree = (BookmarkTree) bookmarkTress.get(i);
				pstmt.setString(1, bookmarkTree.getName());
				pstmt.setString(2, bookmarkTree.getUserName());
				pstmt.setString(3, bookmarkTree.getDomain());
				pstmt.setString(4, bookmarkTree.getIsLeaf());
				pstmt.setInt(5, bookmarkTree.getMoveFlag());
				pstmt.setString(6, bookmarkTree.getPid());
				pstmt.setString(7, bookmarkTree.getId());
				pstmt.setInt(8, 0);
				pstmt.addBatch();
				// Because i starts at 0, the first flush sends 501 rows at i=500 and later flushes
				// send 500. For 1200 items the batches are 501, 500 and then 199 from the final
				// executeBatch.
				if (i != 0 && i % 500 == 0) {
					pstmt.executeBatch();
					pstmt.clearBatch();
				}
			}
			pstmt.executeBatch();
			pstmt.clearBatch();
			conn.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
		DB.close(pstmt);
		DB.close(conn);
	}
	
	//检查收藏夹里目录是否存在
	public boolean checkTreeFolderExist(String pid,String name){
		// Matches on parent id and exact name, with no user or domain filter. Returns false when a
		// query error occurs.
		boolean isExist = false;
		String sql = "select count(*) from t_bookmarktree where " + 
		" f_pid= ? and name = ? ";
		int count = 0;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = BookmarkTreeDB.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, pid);
			stmt.setString(2, name);
			rs = stmt.executeQuery();
			rs.next();
			count = rs.getInt(1);
			if(count>0){
				isExist = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
			return isExist;
		} finally {
			BookmarkTreeDB.close(rs);
			BookmarkTreeDB.close(stmt);
			BookmarkTreeDB.close(conn);
		}
		return isExist;
	}
}
