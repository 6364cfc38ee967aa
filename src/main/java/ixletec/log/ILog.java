package ixletec.log;

import dorvetix.util.TMConfig;
import dorvetix.web.ServerConf;

/**
 * A log of one type: records carry a session id, a level, a bug number and a message.
 */
public interface ILog {
	public void init(String path);

	public void setLevel(String sLevel);

	public void log(String sSessionId, int iLevel, int iBugNum, String msg);

	public void log(String sSessionId, int iLevel, int iBugNum, Exception syserr);

	public void log(String sSessionId, int iLevel, int iBugNum, Object obj, Exception syserr);

	/**
	 * Logs the message in the log language that the server is set to: Chinese or English.
	 */
	public default void log(String sSessionId, int iLevel, int iBugNum, String msgChinese, String msgEnglish) {
		// Any setting other than LOG_LANGUAGE_CHINESE picks msgEnglish. The setting is read on
		// every call, so a change applies to the next record.
		log(sSessionId, iLevel, iBugNum, ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE ? msgChinese : msgEnglish);
	}
}
