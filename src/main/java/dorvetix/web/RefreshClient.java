package dorvetix.web;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * type=refreshclient: the page polls what changed for its session since the last poll (new
 * mails, approvals, bulletins, changed mail lists) and keeps the session alive. The answer is a
 * JSON object: {"login":true, "msgschange":..., "approvechange":..., "newmails":[{"mbtype":..,"msgid":..}..],
 * "newapproves":[..], "bulletins":[..]}, or {"login":false} without a session.
 */
public class RefreshClient {
	public static void refresh(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// No caching, so every poll reaches the server.
		WebUtil.setResponseNocache(response);
		response.setContentType("application/json;charset=UTF-8");
		MailSession ms = WebUtil.getms(request, response);
		JSONObject json;
		if (ms == null) {
			json = new JSONObject();
			json.put("login", false);
		} else {
			Hashtable ht = ms.takeChanges();
			// The login key is put after the session's changes, so it always overrides a login
			// entry among them.
			json = new JSONObject(ht);
			json.put("login", true);
		}
		// The body is written as UTF-8 bytes to match the charset in the content type.
		response.getOutputStream().write(json.toString().getBytes("UTF-8"));
	}
}
