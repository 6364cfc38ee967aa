/*
 * Holds one message's approval record: the approving admin's username and domain, the time, notes,
 * and a status drawn from the three static codes.
 */
package dorvetix.approve;

import java.util.Date;

public class ApproveRecord {
	public static int   Status_notapproved = 0;
	public static int   Status_approved = 1;
	public static int   Status_reject = 2;

	public String    msgid = null;
	public String    msgdid = null;
	public String    msgtid = null;
	public String    approveadmin_username = null;
	public String    approveadmin_domain = null;
	public int       status = 0;
	public Date      approvetime = null;   
	public String    notes = null;   
}
