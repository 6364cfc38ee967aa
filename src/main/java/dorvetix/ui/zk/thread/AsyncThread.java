/*
 * Declares the one callback that DoAsyncThread runs on its own thread.
 */
package dorvetix.ui.zk.thread;

public interface AsyncThread {
	public void doAction();
}
