/*
 * Worker thread that calls the shared SafeThread's run() once; with a null SafeThread it ends at
 * once.
 */
package ixletec.safethread;

public class RunThread extends Thread {
	public SafeThread m_safethread = null;

	public RunThread(SafeThread st) {
		super();
		this.m_safethread = st;
	}

	@Override
	public void run() {
		if (m_safethread != null) {
			m_safethread.run();
		}
	}
}
