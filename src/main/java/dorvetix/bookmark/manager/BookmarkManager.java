package dorvetix.bookmark.manager;

import java.util.List;

import dorvetix.bookmark.model.Bookmark;

/**
 * 收藏的管理。
 */
public interface BookmarkManager {

	void addBookmark(Bookmark bookmark);

	void updateBookmark(Bookmark bookmark);

	void delBookmark(String[] ids, String useruid, String userdomain);

	void delByBookmarTreeId(String bookmarkTreeId);

	/** whether the folder holds another bookmark of the name than the one of id ("" for none) */
	boolean checkBookmarkExist(String name, String bookmarkTreeId, String id);

	List findBookmarkByBookmarTreeId(String bookmarkTreeId, String useruid, String userdomain);

	void updateBookmarkByBookmarkTreeId(String bookmarkTreeId, String bookmarkIds, String useruid, String userdomain);
}
