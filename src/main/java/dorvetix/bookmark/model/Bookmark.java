/*
 * Data holder for one saved bookmark, with no logic of its own; each getter returns whatever was
 * set last, or null until something is set. The owner is identified by useruid together with
 * userdomain, and bookmarkTreeId places the bookmark in a folder node.
 */
package dorvetix.bookmark.model;

import java.util.Date;

/**
 * 收藏 (表 t_bookmark, 字符串 ID 存在 f_id, 所在收藏夹存在 f_bookmarktreeid)
 */
public class Bookmark {

	private String id;

	private String name;

	private String content;// 收藏的网址

	private Date createdate;

	private String useruid;

	private String userdomain;

	/**
	 * This holds the id of a BookmarkTree node, and BookmarkManager finds, moves and deletes
	 * bookmarks by this value.
	 */
	private String bookmarkTreeId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreatedate() {
		return createdate;
	}

	public void setCreatedate(Date createdate) {
		this.createdate = createdate;
	}

	public String getUseruid() {
		return useruid;
	}

	public void setUseruid(String useruid) {
		this.useruid = useruid;
	}

	public String getUserdomain() {
		return userdomain;
	}

	public void setUserdomain(String userdomain) {
		this.userdomain = userdomain;
	}

	public String getBookmarkTreeId() {
		return bookmarkTreeId;
	}

	public void setBookmarkTreeId(String bookmarkTreeId) {
		this.bookmarkTreeId = bookmarkTreeId;
	}
}
