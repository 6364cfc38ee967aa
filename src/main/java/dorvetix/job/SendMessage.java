package dorvetix.job;

import dorvetix.mobile.mms.SendMMS;
import dorvetix.mobile.sms.SendSMSInterface;
import dorvetix.mobile.sms.SendSMSInterfaceExt;

/**
 * Keeps the SMS/MMS sending thread (SendMessageThread) alive: starts it, and starts a new one
 * when the running one died or has not been active for ten minutes past its send interval.
 * Holds the gateways that startup configures.
 */
public class SendMessage extends Thread
{
	public static SendSMSInterface		m_sms		= null;
	public static SendSMSInterfaceExt	m_sms_ext	= null;
	public static SendMMS				m_mms		= null;

	private SendMessageThread			m_thread	= null;

	public SendMessage()
	{
		super("SendMessage");
		setDaemon(true);
	}

	public void run()
	{
		while (true)
		{
			try
			{
				long lLimit = dorvetix.web.ServerConf.i_WM_MESSAGE_SEND_INTERVAL * 1000L + 600000L;
				if (m_thread == null || !m_thread.isAlive()
						|| System.currentTimeMillis() - m_thread.m_lastActiveTime > Math.max(lLimit, 600000L) + 100000L)
				{
					if (m_thread != null)
						JobUtil.log(1, 1203, "短信发送线程没有响应，重新启动", "SMS send thread is not responding, restart it");
					m_thread = new SendMessageThread();
					m_thread.setDaemon(true);
					m_thread.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				sleep(60000);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
