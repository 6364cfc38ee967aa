package dorvetix.flex;

/**
 * One node (enterprise or department) of the organisation tree as the Flex client shows it:
 * name, enterprise id, department full id, and whether it has sub-departments. The remoting
 * serialiser reads the bean's getters.
 */
public class HipiFolder
{
	private String name = "";
	private String enterpriseid = "";
	private String departmentid = "";
	/**
	 * A node counts as a leaf until set.
	 */
	private boolean hasChildNode = false;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getEnterpriseid() { return enterpriseid; }
	public void setEnterpriseid(String enterpriseid) { this.enterpriseid = enterpriseid; }

	public String getDepartmentid() { return departmentid; }
	public void setDepartmentid(String departmentid) { this.departmentid = departmentid; }

	/**
	 * A get-prefixed getter for a boolean, which bean introspection accepts as property
	 * hasChildNode.
	 */
	public boolean getHasChildNode() { return hasChildNode; }
	public void setHasChildNode(boolean hasChildNode) { this.hasChildNode = hasChildNode; }
}
