/*
 * Adds, updates or deletes the session user's scheduler events, choosing the operation by the parm
 * parameter. Update and delete are allowed only when id matches one of the user's own events. Add
 * and update parse both dates, re-decode text and title, stamp the event with the session's uid
 * and domain, and hand it to the manager.
 */
package dorvetix.scheduler.servlet;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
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

public class EventsServletOperate extends HttpServlet {

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		resp.setCharacterEncoding("charset=UTF-8");
		MailSession ms = WebUtil.getms(req, resp);
		if(ms == null) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		String eventid = req.getParameter("id");
		String parm = req.getParameter("parm");
		EventsManager em = EventsManagerImpl.getInstance();
		if("updateEvents".equals(parm) || "delEvents".equals(parm)) {
			// only an event of the session user's own list is changed
			boolean bOwn = false;
			// A missing id parameter leaves eventid null, which matches no event and so ends in
			// 403; add skips this check.
			List eventsList = em.findAllEvents(ms.userinfo.getUid(), ms.userinfo.domain);
			for(int i = 0; eventsList != null && i < eventsList.size(); i++)
				bOwn = bOwn || ((EventsShared)eventsList.get(i)).getEventid().equals(eventid);
			if(!bOwn) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}
		// A parm that is absent or unrecognised matches neither branch, so the request ends with
		// an empty response.
		if("addEvents".equals(parm) || "updateEvents".equals(parm)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			EventsShared es = new EventsShared();
			Date startDate = null;
			Date endDate = null;
			// If either date does not fit the pattern, the request stops with 400 before anything
			// is saved.
			try {
				startDate = sdf.parse(req.getParameter("start_date"));
				endDate = sdf.parse(req.getParameter("end_date"));
				es.setStartDate(sdf.parse(sdf.format(startDate)));
				es.setEndDate(sdf.parse(sdf.format(endDate)));
			} catch (ParseException e) {
				e.printStackTrace();
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// Re-reading the parameter as ISO-8859-1 bytes and decoding them as UTF-8 turns
			// multibyte text that the container decoded as Latin-1 back into the intended
			// characters.
			String text = new String(req.getParameter("text").getBytes("ISO-8859-1"), "UTF-8");
			String title = new String(req.getParameter("title").getBytes("ISO-8859-1"), "UTF-8");
			es.setEventid(eventid);
			es.setText(text);
			// Details always get this fixed string; no client input is used for them.
			es.setDetails("\u8be6\u7ec6\u4fe1\u606f");
			es.setTitle(title);
			es.setUseruid(ms.userinfo.getUid());
			es.setUserdomain(ms.userinfo.domain);
			if("addEvents".equals(parm))
				em.addEvents(es);
			else
				em.updateEvents(es);
		}
		else if("delEvents".equals(parm)) {
			em.delEvents(eventid);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		doGet(req, resp);
	}
	
}
