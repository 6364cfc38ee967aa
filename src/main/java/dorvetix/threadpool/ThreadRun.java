package dorvetix.threadpool;

/**
 * A task for ThreadPool. getKey names what the task works on; isSameName says that tasks of the
 * same key must not run at the same time; compare says that the task does the same work as a
 * waiting one, so the pool can drop it.
 */
public interface ThreadRun extends Runnable {
	public String getKey();

	public boolean isSameName(ThreadRun tr);

	public boolean compare(ThreadRun tr);

	/**
	 * This runs on a pool worker. The pool logs whatever it throws and goes on with the next task.
	 */
	public void run();
}
