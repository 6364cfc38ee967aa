/*
 * Collects state reports from registered PMInterface parts and serves them as plain text to a
 * system administrator, after the JVM memory and thread counts. Parts register through addPM; show
 * copies the list under the class lock, then calls each part's PM outside that lock.
 */
package dorvetix.pm;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.UserAccount;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * Performance monitor: the registered parts report their state, shown to the system
 * administrator by type=pm, one line per part, with the memory and thread counts of the JVM.
 */
public class PMAdmin {
	/**
	 * Guarded by the PMAdmin class lock; addPM skips null and any part already contained.
	 */
	private static ArrayList s_alPM = new ArrayList();

	public static synchronized void addPM(PMInterface pm) {
		if (pm != null && !s_alPM.contains(pm)) {
			s_alPM.add(pm);
		}
	}

	public static void show(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		// Anyone else gets the no-login answer, either as an AJAX failure or as an info page.
		if (ms == null || ms.userinfo == null || !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			} else {
				XInfo.gotoInfo(ms, request, response, "info.nologin", null, 0);
			}
			return;
		}
		StringBuffer sb = new StringBuffer();
		Runtime rt = Runtime.getRuntime();
		sb.append("memory total:" + rt.totalMemory() + " free:" + rt.freeMemory() + " max:" + rt.maxMemory() + "\r\n");
		sb.append("threads:" + Thread.activeCount() + "\r\n");
		ArrayList al;
		synchronized (PMAdmin.class) {
			// Copying under the lock keeps slow PM() calls from blocking addPM.
			al = new ArrayList(s_alPM);
		}
		for (int i = 0; i < al.size(); i++) {
			try {
				sb.append(((PMInterface) al.get(i)).PM()).append("\r\n");
			} catch (Exception e) {
				sb.append(al.get(i).getClass().getName() + " error:" + e + "\r\n");
			}
		}
		response.setContentType("text/plain; charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print(sb.toString());
		out.flush();
	}
}
