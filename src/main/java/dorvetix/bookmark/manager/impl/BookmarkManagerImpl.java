/*
 * Stores bookmarks as rows of table t_bookmark with one prepared JDBC statement per call. Each
 * method takes a connection from DB, binds its parameters, runs the statement and closes result
 * set, statement and connection in its finally block. An SQLException is printed and not rethrown,
 * so a failed write returns normally, and a failed read returns false or the rows collected so
 * far. Updates, deletes by id and moves only touch rows whose useruid and userdomain match the
 * caller's. delByBookmarTreeId and checkBookmarkExist match on the folder alone. delBookmark and
 * updateBookmarkByBookmarkTreeId build their IN lists with placeholders.
 */
package dorvetix.bookmark.manager.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dorvetix.bookmark.manager.BookmarkManager;
import dorvetix.bookmark.model.Bookmark;
import dorvetix.bookmark.util.DB;
import dorvetix.util.Util;

/**
 * 收藏存取(表 t_bookmark, 见 DB)。收藏以 f_id 标识, 所在目录以 f_bookmarktreeid 标识。
 */
public class BookmarkManagerImpl implements BookmarkManager {

	/**
	 * Created when the class loads; with the private constructor, getInstance hands out this one
	 * object.
	 */
	private static BookmarkManager instance = new BookmarkManagerImpl();

	private BookmarkManagerImpl() {
	}

	public static BookmarkManager getInstance() {
		return instance;
	}

	public void addBookmark(Bookmark bookmark) {
		String sql = "insert into t_bookmark(name, content, createdate, useruid, userdomain, f_id, f_bookmarktreeid) values(?, ?, ?, ?, ?, ?, ?)";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getConnection();
			pstmt = conn.prepareStatement(sql);
			// A null or empty id is replaced by Util.getSNO() and written back into the bookmark,
			// so after the call the caller can read the stored f_id from the same object.
			if (bookmark.getId() == null || bookmark.getId().equals("")) {
				bookmark.setId(Util.getSNO());
			}
			// A missing createdate is bound as the current time, but that time is not written back
			// into the bookmark.
			Date d = bookmark.getCreatedate() == null ? new Date() : bookmark.getCreatedate();
			pstmt.setString(1, bookmark.getName());
			pstmt.setString(2, bookmark.getContent());
			pstmt.setTimestamp(3, new Timestamp(d.getTime()));
			pstmt.setString(4, bookmark.getUseruid());
			pstmt.setString(5, bookmark.getUserdomain());
			pstmt.setString(6, bookmark.getId());
			pstmt.setString(7, bookmark.getBookmarkTreeId());
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DB.close(pstmt);
			DB.close(conn);
		}
	}

	public void updateBookmark(Bookmark bookmark) {
		// The owner columns are part of the where clause, so an id owned by another user matches
		// no row and nothing changes; f_bookmarktreeid is overwritten from the bookmark on every
		// update.
		String sql = "update t_bookmark set name=?, content=?, f_bookmarktreeid=? where f_id=? and useruid=? and userdomain=?";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, bookmark.getName());
			pstmt.setString(2, bookmark.getContent());
			pstmt.setString(3, bookmark.getBookmarkTreeId());
			pstmt.setString(4, bookmark.getId());
			pstmt.setString(5, bookmark.getUseruid());
			pstmt.setString(6, bookmark.getUserdomain());
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DB.close(pstmt);
			DB.close(conn);
		}
	}

	/**
	 * Joins n question marks with commas for an IN list, e.g. n = 3 gives "?,?,?" and n = 0 gives
	 * "".
	 */
	private static String placeholders(int n) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(",");
			sb.append("?");
		}
		return sb.toString();
	}

	public void delBookmark(String[] ids, String useruid, String userdomain) {
		// Returning here keeps placeholders(0) from producing an empty "in ()" list.
		if (ids == null || ids.length == 0)
			return;
		// The owner values take parameters 1 and 2, so the ids are bound from index 3: ids {"a",
		// "b"} gives "in (?,?)" with "a" at 3 and "b" at 4.
		String sql = "delete from t_bookmark where useruid=? and userdomain=? and f_id in (" + placeholders(ids.length) + ")";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, useruid);
			pstmt.setString(2, userdomain);
			for (int i = 0; i < ids.length; i++) {
				pstmt.setString(i + 3, ids[i].trim());
			}
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DB.close(pstmt);
			DB.close(conn);
		}
	}

	public void delByBookmarTreeId(String bookmarkTreeId) {
		// This condition has no owner columns, so every bookmark in the folder is deleted, whoever
		// owns it.
		String sql = "delete from t_bookmark where f_bookmarktreeid=?";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, bookmarkTreeId);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DB.close(pstmt);
			DB.close(conn);
		}
	}

	public boolean checkBookmarkExist(String name, String bookmarkTreeId, String id) {
		// f_id<>? leaves out the bookmark being edited, so keeping its own name in the same folder
		// is not counted as a clash.
		String sql = "select count(*) from t_bookmark where name=? and f_bookmarktreeid=? and f_id<>?";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean bExist = false;
		try {
			conn = DB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, name);
			pstmt.setString(2, bookmarkTreeId);
			pstmt.setString(3, id);
			rs = pstmt.executeQuery();
			// count(*) returns one row, so bExist stays false only when the count is 0 or the
			// query failed.
			if (rs.next()) {
				bExist = rs.getInt(1) > 0;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DB.close(rs);
			DB.close(pstmt);
			DB.close(conn);
		}
		return bExist;
	}

	public List findBookmarkByBookmarTreeId(String bookmarkTreeId, String useruid, String userdomain) {
		// Rows come back newest first, by createdate.
		String sql = "select * from t_bookmark where f_bookmarktreeid=? and useruid=? and userdomain=? order by createdate desc";
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List list = new ArrayList();
		try {
			conn = DB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, bookmarkTreeId);
			pstmt.setString(2, useruid);
			pstmt.setString(3, userdomain);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Bookmark b = new Bookmark();
				b.setId(rs.getString("f_id"));
				b.setName(rs.getString("name"));
				b.setContent(rs.getString("content"));
				Timestamp ts = rs.getTimestamp("createdate");
				// A null createdate becomes new Date(0), so every returned bookmark has a non-null
				// date.
				b.setCreatedate(ts == null ? new Date(0) : new Date(ts.getTime()));
				b.setUseruid(rs.getString("useruid"));
				b.setUserdomain(rs.getString("userdomain"));
				b.setBookmarkTreeId(rs.getString("f_bookmarktreeid"));
				list.add(b);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DB.close(rs);
			DB.close(pstmt);
			DB.close(conn);
		}
		return list;
	}

	/**
	 * 把收藏(以 "," 分隔的 f_id)移到另一个目录。
	 */
	public void updateBookmarkByBookmarkTreeId(String bookmarkTreeId, String bookmarkIds, String useruid, String userdomain) {
		// Null or blank input returns before any SQL. Otherwise "a, b" splits into {"a", " b"},
		// each id is trimmed and bound from parameter 4, after the target folder and the two owner
		// columns.
		if (bookmarkIds == null || bookmarkIds.trim().equals(""))
			return;
		String[] ids = bookmarkIds.split(",");
		String sql = "update t_bookmark set f_bookmarktreeid=? where useruid=? and userdomain=? and f_id in (" + placeholders(ids.length) + ")";
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = DB.getConnection();
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, bookmarkTreeId);
			pstmt.setString(2, useruid);
			pstmt.setString(3, userdomain);
			for (int i = 0; i < ids.length; i++) {
				pstmt.setString(i + 4, ids[i].trim());
			}
			pstmt.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			DB.close(pstmt);
			DB.close(conn);
		}
	}
}
