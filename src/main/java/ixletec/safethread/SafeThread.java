/*
 * Subclasses override run(); start() hands it to a monitor that restarts it.
 */
package ixletec.safethread;

public class SafeThread {
	private MoniThread m_MoniThread = null;

	public void start() {
		m_MoniThread = new MoniThread(this);
		m_MoniThread.start();
	}

	public void run() {

	}
}
