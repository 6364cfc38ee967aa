package dorvetix.antispam.report;

import dorvetix.util.TMConfig;
import dorvetix.web.EditTMConfig;

/**
 * Sends the spam reports every ABSTRACT_MINS minutes, when reports are made by minutes.
 * Looks once a minute; SpamAbstractService.createAbstract itself keeps the interval.
 */
public class SpamAbstractThread_min extends Thread {

	public SpamAbstractThread_min() {
		setName("SpamAbstractThread_min");
		// As a daemon, this thread does not keep the JVM running.
		setDaemon(true);
	}

	public void run() {
		while (true) {
			try {
				// It sleeps first, so the first check comes one minute after start.
				Thread.sleep(60 * 1000L);
				TMConfig tmc = EditTMConfig.getTMConfig();
				if (tmc != null && tmc.ABSTRACT_MINS > 0)
					SpamAbstractService.createAbstract();
			} catch (InterruptedException e) {
				// An interrupt ends the loop; any other exception is printed and the loop goes on.
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
