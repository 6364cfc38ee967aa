package daldazo.api;

import org.json.JSONObject;

import daldazo.api.cmdjson.CmdJson;
import dorvetix.util.IntObj;

/**
 * Has the server rebuild the index of the account m_UserAccount from its mail folders.
 * JSON command "reindex" with {useraccount}. Returns the server's retcode (0 on success); when no
 * reply came, the CmdJson error code (2, 3 or 4), or 1 when there was no account. objReturn gets
 * the reply object.
 */
public class Reindex extends Request
{
	public String m_UserAccount = null;

	public int execute(Session session, RetObject objReturn)
	{
		// Checked before any network work. 1 means no account was given.
		if (m_UserAccount == null)
			return 1;
		IntObj ioRet = new IntObj();
		JSONObject jsonRet = null;
		try
		{
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("useraccount", m_UserAccount);
			jsonRet = CmdJson.execute(session, "reindex", jsonParam, ioRet);
			if (jsonRet == null)
				return ioRet.i != 0 ? ioRet.i : 4;
			if (objReturn != null)
				objReturn.m_obj = jsonRet;
			return jsonRet.getInt("retcode");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return 4;
		}
	}
}
