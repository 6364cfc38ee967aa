package dorvetix.api.remote.action;

import dorvetix.api.remote.Env;
import dorvetix.api.remote.RemoteApiUtil;

/**
 * Remote API client for administration actions: mail monitors, which send a copy of the mail
 * that an address sends (MONITOR_TYPE_SEND) or receives (MONITOR_TYPE_RECEIVE) to a monitoring
 * address. A monitor is named; domain null means the server-wide monitors.
 * Return codes: 0 ok, -1 no reply from the server, 1 no such monitor, 2 it exists already, 3 fail.
 */
public class R_Admin
{
	public static String m_classname = "R_Admin";

	public static String ACTION_AddMailmonitor		= "AddMailmonitor";
	public static String ACTION_RemoveMailmonitor	= "RemoveMailmonitor";

	/**
	 * The type values are sent verbatim as the "type" element.
	 */
	public static final String MONITOR_TYPE_SEND	= "send";
	public static final String MONITOR_TYPE_RECEIVE	= "receive";

	public static int addMailmonitor(Env env, String domain, String type, String name, String address, String monitoraddress)
	{
		// A null domain is written as an empty element, which stands for the server-wide monitors.
		return call(env, ACTION_AddMailmonitor, new String[] { "domain", domain, "type", type, "name", name,
			"address", address, "monitoraddress", monitoraddress });
	}

	public static int removeMailmonitor(Env env, String domain, String type, String name)
	{
		return call(env, ACTION_RemoveMailmonitor, new String[] { "domain", domain, "type", type, "name", name });
	}

	private static int call(Env env, String action, String[] nameValues)
	{
		String strXml = RemoteApiUtil.encodeRequest(m_classname, action, null, nameValues);
		// A null reply (no server, refused, not XML) gives -1 through getResultCode.
		return RemoteApiUtil.getResultCode(RemoteApiUtil.executeRequest(env, m_classname, action, strXml));
	}
}
