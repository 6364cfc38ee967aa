package dorvetix.organization;

/**
 * A user's place in the organization: the department (full id) and the right held there.
 */
public class OrgUser {
	public static final int ManageRight_USER = 0;
	public static final int ManageRight_ENTERPRISE = 1;
	public static final int ManageRight_DEPARTMENT = 2;
	public static final int ManageRight_PRINCIPAL = 3;
	public static final int ManageRight_DIRECTOR = 4;
	public static final int ManageRight_GRADEDIRECTOR = 5;
	public static final int ManageRight_TEACHER = 6;
	public static final int ManageRight_CLASSTEACHER = 7;
	public static final int ManageRight_STUDENTLEADER = 8;
	public static final int ManageRight_STUDENT = 9;

	public static final String ManageRight_Str_USER = "user";
	public static final String ManageRight_Str_ENTERPRISE = "enterprise";
	public static final String ManageRight_Str_DEPARTMENT = "department";

	/** the user's mail address */
	public String UserAccount = "";
	/** full id of the department (or enterprise) */
	public String DepartmentFullId = "";
	public int ManageRight = ManageRight_USER;
	public int SortNo = 0;
	/** shown in the organization address book */
	public boolean showFlag = true;

	/** the enterprise id: the first part of DepartmentFullId */
	public String getEnterpriseId() {
		if (DepartmentFullId == null) {
			return "";
		}
		String s = DepartmentFullId;
		// Leading slashes are stripped, so "/e01/d01" and "e01/d01" both give "e01"; an id without
		// a slash is returned whole.
		while (s.startsWith("/")) {
			s = s.substring(1);
		}
		int i = s.indexOf("/");
		return i < 0 ? s : s.substring(0, i);
	}

	/**
	 * Sets the right from "enterprise", "department", "user" or its number.
	 */
	public void setManageRight(String manageright) {
		if (manageright == null) {
			// A null leaves the right unchanged.
			return;
		}
		manageright = manageright.trim();
		if (manageright.equalsIgnoreCase(ManageRight_Str_ENTERPRISE)) {
			ManageRight = ManageRight_ENTERPRISE;
		}
		else if (manageright.equalsIgnoreCase(ManageRight_Str_DEPARTMENT)) {
			ManageRight = ManageRight_DEPARTMENT;
		}
		else if (manageright.equalsIgnoreCase(ManageRight_Str_USER) || manageright.equals("")) {
			ManageRight = ManageRight_USER;
		}
		else {
			try {
				int i = Integer.parseInt(manageright);
				// Numbers outside 0..9 and text that does not parse leave the right unchanged.
				if (i >= ManageRight_USER && i <= ManageRight_STUDENT) {
					ManageRight = i;
				}
			}
			catch (NumberFormatException e) {
			}
		}
	}

	/** whether iRight is among the rights */
	public static boolean checkRight(int[] iRights, int iRight) {
		if (iRights == null) {
			return false;
		}
		for (int i = 0; i < iRights.length; i++) {
			if (iRights[i] == iRight) {
				return true;
			}
		}
		return false;
	}
}
