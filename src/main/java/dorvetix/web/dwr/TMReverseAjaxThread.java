package dorvetix.web.dwr;

import java.util.ArrayList;
import java.util.Enumeration;

import dorvetix.ui.zk.ZKPush;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;

/**
 * Pushes the mails that arrived for a user to the user's open ZK pages (sessions that have a
 * push channel, MailSession.m_ZKPush), every two seconds. Browser pages without a push channel
 * poll instead (type=refreshclient).
 */
public class TMReverseAjaxThread extends Thread {
	public TMReverseAjaxThread() {
		super("TMReverseAjaxThread");
		// As a daemon, this endless loop never keeps the JVM from exiting.
		setDaemon(true);
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// An interrupt is the only way out of the loop.
				return;
			}
			if (MailMain.s_sessionadmin == null) {
				// Nothing is pushed until the session admin exists.
				continue;
			}
			Enumeration enumx = MailMain.s_sessionadmin.getSessions().elements();
			while (enumx.hasMoreElements()) {
				MailSession ms = (MailSession) enumx.nextElement();
				if (ms.m_ZKPush == null) {
					continue;
				}
				ArrayList al = ms.takeNewMails();
				for (int i = 0; i < al.size(); i++) {
					String[] mail = (String[]) al.get(i);
					try {
						((ZKPush) ms.m_ZKPush).pushMail(mail[0], mail[1]);
					} catch (Exception e) {
						// One failed push does not stop the rest.
						e.printStackTrace();
					}
				}
			}
		}
	}
}
