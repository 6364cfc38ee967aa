/*
 * Forwards a new-mail notice to each session the session admin holds for one user account, calling
 * pushMail on each session's ZK push object and skipping sessions that have none. If the account
 * has no session table, nothing happens.
 */
package dorvetix.ui.serverpush;

import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.ui.zk.LeftTabbox;
import dorvetix.ui.zk.MainTabbox;
import dorvetix.ui.zk.ZKPush;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;

public class ServerPush 
{
	public LeftTabbox ltb=null;
	public MainTabbox mtb=null;
	
	public static void notifyNewMail(UserInfo userinfo,String mbtype,String strMsgid)
	{
		String useraccount=userinfo.getUseraccount_str();
		Hashtable ht=MailMain.s_sessionadmin.getUserSession(useraccount);
		if(ht==null)
		{
			return;
		}
		Enumeration enumeration;
		MailSession ms=null;
		enumeration=ht.elements();
		while(enumeration.hasMoreElements())
		{
			// A failure in one session is printed and does not stop delivery to the remaining
			// sessions.
			try
			{
				ms=(MailSession)enumeration.nextElement();
				if(ms.m_ZKPush==null)
				{
					continue;
				}
				ZKPush push=(ZKPush)ms.m_ZKPush;
				push.pushMail(mbtype, strMsgid);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
