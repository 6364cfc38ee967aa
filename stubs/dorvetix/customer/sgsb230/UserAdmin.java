/*
 * Stand-in for the sign-in of customer 230's assessment system (MBDC user and certificate
 * login with password synchronisation), an outside system that cannot be had here. It never
 * signs anyone in: login always refuses and says why in sbMsg.
 */
package dorvetix.customer.sgsb230;

import dorvetix.web.UserInfo;

public class UserAdmin {
	public static UserInfo login(String uid, String pwd, String orgname, String domain, int iLogintype, StringBuffer sbMsg,
		boolean bSync) {
		if (sbMsg != null) {
			sbMsg.append("customer 230 sign-in is not available");
		}
		return null;
	}
}
