/*
 * Reports the servlet container and JVM to a system administrator as JSON. The fields are
 * container info, Java version, operating system, processor count, total, free and maximum memory
 * in bytes, and active thread count. Any other caller is sent to the info.nologin page.
 */
package dorvetix.appserver;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

import dorvetix.info.XInfo;
import dorvetix.util.UserAccount;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * type=as: the state of the application server this web application runs in (container,
 * Java, memory, threads), as JSON for the system administrator.
 */
public class AppServerAdmin {
	public static void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		// Only a session whose account has the system admin user type gets the data.
		if (ms == null || ms.userinfo == null || !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) {
			XInfo.gotoInfo(ms, request, response, "info.nologin", null, 0);
			return;
		}
		JSONObject jo = new JSONObject();
		try {
			Runtime rt = Runtime.getRuntime();
			jo.put("serverinfo", request.getSession().getServletContext().getServerInfo());
			jo.put("javaversion", System.getProperty("java.version"));
			jo.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
			jo.put("processors", rt.availableProcessors());
			jo.put("totalmemory", rt.totalMemory());
			jo.put("freememory", rt.freeMemory());
			jo.put("maxmemory", rt.maxMemory());
			// Thread.activeCount is an estimate covering only the current thread's group.
			jo.put("threads", Thread.activeCount());
		} catch (JSONException e) {
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print(jo.toString());
		out.flush();
	}
}
