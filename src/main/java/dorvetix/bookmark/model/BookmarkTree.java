/*
 * Data holder for one node of a user's bookmark folder tree, owned by userName and domain and
 * linked to its parent through pid. isLeaf and moveFlag are plain stored values, and this class
 * does nothing to keep them consistent with the actual tree.
 */
package dorvetix.bookmark.model;

/**
 * 收藏夹目录节点 (表 t_bookmarktree, 字符串 ID 存在 f_id, 父节点存在 f_pid)
 */
public class BookmarkTree {

	private String id;

	private String name;

	private String userName;

	private String domain;

	private String isLeaf;// "Y" 没有子目录, "N" 有子目录

	private int moveFlag;// 同级中的排列序号

	/**
	 * This is the id of the parent node, so following pid from node to node walks up the tree.
	 */
	private String pid;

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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getIsLeaf() {
		return isLeaf;
	}

	public void setIsLeaf(String isLeaf) {
		this.isLeaf = isLeaf;
	}

	public int getMoveFlag() {
		return moveFlag;
	}

	public void setMoveFlag(int moveFlag) {
		this.moveFlag = moveFlag;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}
}
