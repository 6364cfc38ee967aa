/*
 * Shared stop flag; the server and worker loops run while it is false.
 */
package dorvetix.common.server;

public class Controller {
	public static boolean m_bEnd = false;
}
