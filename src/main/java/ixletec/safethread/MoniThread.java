/*
 * Supervises a SafeThread: runs its run() in a RunThread, waits 10 seconds, then every 10 seconds
 * checks whether that worker has ended and, if so, logs it and starts a fresh RunThread on the
 * same SafeThread. The loop never exits, and every exception inside it is swallowed.
 */
package ixletec.safethread;

import dorvetix.web.MailMain;

public class MoniThread extends Thread {
	public SafeThread m_safethread = null;

	public MoniThread(SafeThread st) {
		super();
		this.m_safethread = st;
	}

	private RunThread m_RunThread = null;

	@Override
	public void run() {
		m_RunThread = new RunThread(m_safethread);
		m_RunThread.start();

		try {
			Thread.sleep(10000);
		} catch (Exception e) {

		}

		// restart the worker whenever it has died
		while (true) {
			try {
				if (m_RunThread.isAlive() == false) {
					// Both the log entry and the console message depend on MailMain.s_log being
					// set; the restart does not.
					if (MailMain.s_log != null) {
						MailMain.s_log
								.log("0",
										1,
										132971,
										new StringBuilder(
												"safethread(")
												.append(m_safethread
														.getClass()
														.getCanonicalName())
												.append(") is die,will restart one new thread")
												.toString());
						System.out.println(new StringBuilder(
								"safethread(")
								.append(m_safethread.getClass()
										.getCanonicalName())
								.append(") is die,will restart one new thread")
								.toString());
					}
					m_RunThread = new RunThread(m_safethread);
					m_RunThread.start();
				}

			} catch (Exception _e) {

			}
			try {
				Thread.sleep(10000);
			} catch (Exception _e) {

			}
		}
	}
}
