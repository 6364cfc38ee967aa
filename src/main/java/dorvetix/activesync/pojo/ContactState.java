/*
 * A plain bean for one contact's sync state on one account: its ids, its contact type, an
 * add/change/delete flag and a modify time. Getters and setters store and return values as given,
 * with no checks.
 */
package dorvetix.activesync.pojo;

/**
 * 一个联系人在某个用户手机端的同步状态 (新增、修改、删除标记及修改时间)。
 */
public class ContactState {

	private int id;

	private String useraccount;

	private String contact_id;

	private int contact_type;// 个人通讯录或企业通讯录

	private int modify_flag;// 增、改、删标记

	private long modify_time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUseraccount() {
		return useraccount;
	}

	public void setUseraccount(String useraccount) {
		this.useraccount = useraccount;
	}

	public String getContact_id() {
		return contact_id;
	}

	public void setContact_id(String contact_id) {
		this.contact_id = contact_id;
	}

	public int getContact_type() {
		return contact_type;
	}

	public void setContact_type(int contact_type) {
		this.contact_type = contact_type;
	}

	public int getModify_flag() {
		return modify_flag;
	}

	public void setModify_flag(int modify_flag) {
		this.modify_flag = modify_flag;
	}

	public long getModify_time() {
		return modify_time;
	}

	public void setModify_time(long modify_time) {
		this.modify_time = modify_time;
	}
}
