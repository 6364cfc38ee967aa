/*
 * Runs as an endless background thread that imports users from Active Directory at an interval
 * read from ServerConf. While the interval is zero or less, it skips the import and rechecks every
 * two minutes, so a later positive setting is picked up.
 */
package dorvetix.job;

import dorvetix.ldap.ad.InputAD;
import dorvetix.log.Log;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

public class ADAutoSync extends Thread
{
  public ADAutoSync() {}

  public void run()
  {
    MailMain.s_log.log("0", Log.LOG_LEV_MESSAGE, 1290, "start to Sync AD Account thread");
    while (true)
    {
      if (ServerConf.i_AD_AUTO_SYNC_INTERVAL > 0)
      {
        InputAD.inputUsers();
        try
        {
          if (ServerConf.i_AD_AUTO_SYNC_INTERVAL > 0)
          {
        	// The interval is held in seconds, so 300 becomes a 300000 ms sleep.
        	long lInterval = ServerConf.i_AD_AUTO_SYNC_INTERVAL * 1000L;
            sleep(lInterval);
          }
          else
          {
            sleep(120000L);
          }
        }
        catch (Exception e) {}
      }
      else
      {
        try
        {
          sleep(120000L);
        }
        catch (Exception e) {}
      }
    }
  }
}
