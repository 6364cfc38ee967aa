/*
 * Keeps SSSession objects in one static table keyed by session_id, shared by every instance and
 * reached through static find, add and remove methods.
 */
package ixletec.sessionserver.session;

import java.util.Hashtable;

public class SSSessionManager 
{
	
	private static Hashtable m_hsSession = new Hashtable();

	public SSSessionManager()
	{
	}
	
	public static SSSession findSession(String sessionid)
	{
		SSSession ses = (SSSession)m_hsSession.get(sessionid);
		
		return ses;
		
	}
	
	public static int removeSession(String sessionid)
	{
		SSSession ses = (SSSession)m_hsSession.remove(sessionid);
		
		return 0;
	}
	
	public static int addSession(SSSession session)
	{
		// Hashtable rejects null keys, so a session with a null session_id makes put throw; an
		// existing entry with the same id is replaced.
		SSSession ses = (SSSession)m_hsSession.put(session.session_id, session);
		
		return 0;
	}
}
