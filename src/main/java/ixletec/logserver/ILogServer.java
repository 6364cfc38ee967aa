package ixletec.logserver;

import org.json.JSONObject;

/**
 * 一种日志类型的处理，在logserver.xml的LOGSERVER.LOGS.LOG里登记
 */
public interface ILogServer {
	/**
	 * 处理一条日志
	 * @return 0为成功
	 */
	public int log(JSONObject jsonLog);
}
