package dorvetix.flex;

/**
 * One person of the organisation address book as the Flex client lists it
 * (MailAdmin.getOrgUsers): name, mail address, mobile, department full id, management right text
 * and enterprise id. The remoting serialiser reads the bean's getters.
 */
public class HipiAddress
{
	/**
	 * Every field starts as "", so a property that is never set reaches the client as an empty
	 * string, not null. departmentid is the department's full id.
	 */
	private String name = "";
	private String email = "";
	private String mobile = "";
	private String departmentid = "";
	private String manageRight = "";
	private String enterpriseid = "";

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }

	public String getDepartmentid() { return departmentid; }
	public void setDepartmentid(String departmentid) { this.departmentid = departmentid; }

	public String getManageRight() { return manageRight; }
	public void setManageRight(String manageRight) { this.manageRight = manageRight; }

	public String getEnterpriseid() { return enterpriseid; }
	public void setEnterpriseid(String enterpriseid) { this.enterpriseid = enterpriseid; }
}
