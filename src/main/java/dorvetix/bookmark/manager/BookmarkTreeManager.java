/*
 * Contract for the folder nodes of a user's bookmark tree: it adds, removes, reads and changes
 * nodes, lists the children of a node for a user and domain, and checks a parent for a duplicate
 * folder name.
 */
package dorvetix.bookmark.manager;

import java.sql.SQLException;
import java.util.List;

import dorvetix.bookmark.model.BookmarkTree;

/**
 * 收藏夹目录树的管理。
 */
public interface BookmarkTreeManager {

	int addBookmarkTree(BookmarkTree bookmarkTree);

	String addBookmarkTree_ajax(BookmarkTree bookmarkTree);

	void delBookmarkTree(String id);

	BookmarkTree findBookmarkTree(String id) throws SQLException;

	void updateBookmarkTree(BookmarkTree bookmarkTree);

	List getChild(String id, String username, String domain) throws SQLException;

	boolean checkTreeFolderExist(String pid, String name);
}
