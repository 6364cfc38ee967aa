package dorvetix.start;

import dorvetix.util.TMConfig;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * Watches conf/server.xml: when another program (or an admin by hand) changes it, the running
 * web side takes the new settings (ServerConf.setConfig). Checks every 30 seconds.
 */
public class RefreshConfigThread extends Thread {
	private TMConfig m_tmcLast = null;

	public RefreshConfigThread() {
		super("RefreshConfigThread");
		// Daemon, so this thread does not keep the JVM alive at shutdown.
		setDaemon(true);
	}

	public void run() {
		// The baseline is the instance loaded at start, so the first pass only reloads if the file
		// changed since then.
		m_tmcLast = EditTMConfig.getTMConfig();
		while (true) {
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				// An interrupt ends the thread.
				return;
			}
			try {
				// getTMConfig builds a new instance when the file is newer than the one loaded
				TMConfig tmc = EditTMConfig.getTMConfig();
				// Compares references: only a new instance means the file was reloaded.
				if (tmc != m_tmcLast) {
					m_tmcLast = tmc;
					MailMain.m_tmc = tmc;
					ServerConf.setConfig(tmc);
					MailMain.s_log.log("0", 2, 1790, "server config reloaded");
				}
			} catch (Exception e) {
				// A failed check is printed, and polling goes on.
				e.printStackTrace();
			}
		}
	}
}
