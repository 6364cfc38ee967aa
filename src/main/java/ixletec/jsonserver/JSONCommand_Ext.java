/*
 * Interface for a fallback JSON command that gets the command name, session id and call flag.
 */
package ixletec.jsonserver;

import org.json.JSONObject;

public interface JSONCommand_Ext {
	public boolean needAuth();

	public JSONObject process(String cmd, String sessionid, String callflag,JSONObject jsonParam);
}
