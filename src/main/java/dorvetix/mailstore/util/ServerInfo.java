package dorvetix.mailstore.util;

import dorvetix.web.ServerConf;

/**
 * Facts about this mail store server.
 */
public class ServerInfo {

	/** the id of this mail store: the cluster node id of the server */
	public static int getMailstoreId() {
		return ServerConf.i_CLUSTERNODEID;
	}
}
