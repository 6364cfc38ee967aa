/*
 * Per-user writer record holding an account, its UserInfo and a counter; close() does nothing.
 */
package dorvetix.search.server;

import dorvetix.web.UserInfo;

public class SearchWriter
{
   public int iCount = 0;
   public String m_Useraccount = null;
   UserInfo m_userinfo = null;
   public void close()
   {

   }
}
