package dorvetix.addressbook.search;

/**
 * One entry of the address search database (table abs): an address of a book or a system user.
 */
public class AddressBookBean {
	/** f_type of an address of an address book */
	public static final int ADDRESS_TYPE_ADDRESSBOOK = 0;
	/** f_type of a system user */
	public static final int ADDRESS_TYPE_SYS = 1;
	/** any f_type */
	public static final int ADDRESS_TYPE_ALL = -1;

	/** scope of the entry: "public", a domain or an owner account */
	public String account = null;
	/** the entry itself: a clean mail address or an address id */
	public String userAccount = null;
	/**
	 * These fields start as null, unlike the defaults of the other address classes.
	 */
	public String name = null;
	public String address = null;
	public String orgname = null;
	public int sortno = 0;
	/**
	 * Holds ADDRESS_TYPE_ADDRESSBOOK or ADDRESS_TYPE_SYS; a new entry counts as an address book
	 * entry.
	 */
	public int type = ADDRESS_TYPE_ADDRESSBOOK;
	public boolean bSysAccount = false;

	public void setAccount(String account) {
		this.account = account;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setOrgname(String orgname) {
		this.orgname = orgname;
	}

	public void setSortno(int sortno) {
		this.sortno = sortno;
	}
}
