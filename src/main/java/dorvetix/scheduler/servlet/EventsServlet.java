/*
 * Serves the session user's scheduler events as one XML document. A request without a session gets
 * 403. Otherwise every event found for the user's uid and domain becomes an event element with
 * formatted start and end dates and CDATA-wrapped text, details and title, all inside a single
 * data root. POST is handled the same way as GET.
 */
package dorvetix.scheduler.servlet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.scheduler.manager.EventsManager;
import dorvetix.scheduler.manager.impl.EventsManagerImpl;
import dorvetix.scheduler.model.EventsShared;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

public class EventsServlet extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/xml;charset=UTF-8");
		// The pattern gives 24-hour timestamps to the second, the same pattern the operate servlet
		// parses incoming dates with; a fresh instance per request avoids sharing the
		// non-thread-safe formatter between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		MailSession ms = WebUtil.getms(req, resp);
		if(ms == null) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		EventsManager em = EventsManagerImpl.getInstance();
		String useruid = ms.userinfo.getUid();
		String domain = ms.userinfo.domain;
		List eventsList = em.findAllEvents(useruid, domain);
		StringBuffer sb = new StringBuffer();
		sb.append("<data>");
		// A null list still produces an empty data element rather than an error.
		if(eventsList != null) {
			for(int i = 0; i < eventsList.size(); i++) {
				EventsShared es = (EventsShared)eventsList.get(i);
				sb.append(new StringBuffer("<event id=\"").append(es.getEventid()).append("\">").toString());
				sb.append(new StringBuffer("<start_date><![CDATA[").append(sdf.format(es.getStartDate())).append("]]></start_date>").toString());
				sb.append(new StringBuffer("<end_date><![CDATA[").append(sdf.format(es.getEndDate())).append("]]></end_date>").toString());
				sb.append(new StringBuffer("<text><![CDATA[").append(es.getText()).append("]]></text>").toString());
				sb.append(new StringBuffer("<details><![CDATA[").append(es.getDetails()).append("]]></details>").toString());
				sb.append(new StringBuffer("<title><![CDATA[").append(es.getTitle()).append("]]></title>").toString());
				sb.append("</event>");
			}
		}
		sb.append("</data>");
		// The whole document is built in memory first and then written in a single print.
		resp.getWriter().print(sb.toString());
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doGet(req, resp);
	}
	

}
