/*
 * Runs the given AsyncThread's doAction on a separate thread once started.
 */
package dorvetix.ui.zk.thread;

public class DoAsyncThread extends Thread {

	AsyncThread m_at = null;
	
	public DoAsyncThread(AsyncThread at) {
		m_at = at;
	}
	
	public void run() {
		// With a null callback the thread just ends.
		if (m_at!=null) {
			m_at.doAction();
		} 
	}
}
