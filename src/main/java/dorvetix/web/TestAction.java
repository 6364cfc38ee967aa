package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * type=ta: a check that the web application answers; it tells whether the request belongs to
 * a signed-in session and the server's version. Nothing is changed.
 */
public class TestAction {
	/**
	 * Only reports status and changes nothing, so it can be polled without side effects on the
	 * session.
	 */
	public static void test(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		WebUtil.setResponseNocache(response);
		response.setContentType("text/plain;charset=UTF-8");
		// false: this check is not counted as session activity, so polling it never keeps a
		// session from timing out.
		MailSession ms = WebUtil.getms(request, response, false);
		StringBuilder sb = new StringBuilder();
		sb.append("ok\r\n");
		sb.append("version: ").append(ServerConf.version).append("\r\n");
		sb.append("session: ").append(ms == null ? "none" : ms.userinfo.getUseraccount_str()).append("\r\n");
		// Written as raw UTF-8 bytes to match the charset named in the content type.
		response.getOutputStream().write(sb.toString().getBytes("UTF-8"));
	}
}
