package dorvetix.mobile.pushmail.iphone;

import java.io.IOException;
import java.util.LinkedList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.mobile.pushmail.PushMailDB;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * Push mail for iPhones: the phone registers its device token (updateDeviceToken); when a
 * new mail reaches a user that has tokens, a notice is queued and a worker thread hands it to
 * PushUtil, which talks to the Apple push service.
 */
public class PushMailProcessor
{
	/**
	 * The queue holds String[]{account, alert text} and is guarded by its own monitor, which the
	 * worker waits on.
	 */
	private static final LinkedList s_queue = new LinkedList(); // of String[]{account, alert}
	private static Thread s_worker = null;

	public static synchronized void init()
	{
		// A second init does nothing, so only one worker thread ever exists.
		if (s_worker != null) return;
		s_worker = new Thread("PushMailProcessor")
		{
			public void run()
			{
				while (true)
				{
					String[] item = null;
					synchronized (s_queue)
					{
						// The check sits in a loop so that a wakeup with nothing queued goes back
						// to waiting.
						while (s_queue.isEmpty())
						{
							try
							{
								s_queue.wait();
							}
							catch (InterruptedException e)
							{
								// An interrupt ends the worker thread.
								return;
							}
						}
						item = (String[]) s_queue.removeFirst();
					}
					// The push runs outside the queue lock, so a slow call to the push service
					// does not hold up new notices. A failure is printed and the worker goes on
					// with the next item.
					try
					{
						PushUtil.push(item[0], item[1]);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		// As a daemon, the worker does not keep the JVM running at shutdown.
		s_worker.setDaemon(true);
		s_worker.start();
	}

	/** queues a new-mail notice for the user when push mail has been started and the user has a phone registered */
	public static void push(UserInfo userinfo, String msgid)
	{
		if (s_worker == null || userinfo == null) return;
		String account = userinfo.getUseraccount_str();
		try
		{
			// When the token lookup fails, the notice is dropped without a word.
			if (PushMailDB.getTokens(account).size() == 0) return;
		}
		catch (Exception e)
		{
			return;
		}
		synchronized (s_queue)
		{
			s_queue.addLast(new String[] { account, "new mail: " + msgid });
			s_queue.notify();
		}
	}

	/** the phone of the session's user registers its device token (parameter devicetoken) */
	public static void updateDeviceToken(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null || ms.userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}
		String token = request.getParameter("devicetoken");
		// 255 is the width of the token column in devicetoken.
		if (token == null || token.trim().length() == 0 || token.trim().length() > 255)
		{
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
			return;
		}
		try
		{
			PushMailDB.saveToken(ms.userinfo.getUseraccount_str(), token.trim());
		}
		catch (Exception e)
		{
			MailMain.s_log.log(ms.session_id, 1, 1220, "fail to save device token: " + e.getMessage());
			AjaxUtil.ajaxFail(request, response, "info.sefail", null);
			return;
		}
		AjaxUtil.ajaxSuccess(request, response, "info.sesuccess", null);
	}
}
