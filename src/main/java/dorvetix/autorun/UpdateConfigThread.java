package dorvetix.autorun;

import dorvetix.util.TMConfig;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * The auto-run process reads server.xml once at start; this thread checks it every minute and,
 * when the web side saved a newer one, applies it (ServerConf.setConfig) so the jobs work with
 * the current settings.
 */
public class UpdateConfigThread extends Thread
{
	public UpdateConfigThread()
	{
		super("UpdateConfigThread");
		// Daemon, so this thread does not keep the process alive.
		setDaemon(true);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				sleep(60000);
			}
			catch (InterruptedException e)
			{
				// An interrupt during the wait ends the thread.
				return;
			}
			try
			{
				TMConfig tmc = EditTMConfig.getTMConfig();
				// This compares references, so settings are applied only when getTMConfig returns
				// a different object from the current one.
				if (tmc != null && tmc != MailMain.m_tmc)
				{
					ServerConf.setConfig(tmc);
					MailMain.m_tmc = tmc;
					if (MailMain.s_log != null)
					{
						MailMain.s_log.setLevel(tmc.LOG_LEVEL);
						MailMain.s_log.log("0", 2, 1301, ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ? "重新加载系统配置"
								: "reloaded the server configuration");
					}
				}
			}
			catch (Exception e)
			{
				// Errors are printed and the check runs again a minute later.
				e.printStackTrace();
			}
		}
	}
}
