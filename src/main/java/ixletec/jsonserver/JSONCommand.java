package ixletec.jsonserver;

import org.json.JSONObject;

/**
 * json命令，cmdjson请求里的命令由此接口的实现处理
 * */
public interface JSONCommand {
	/**
	 * 执行json命令
	 * @param jsonParam 请求中的param对象，可为null
	 * @return 返回结果，null表示处理失败
	 * */
	public JSONObject process(JSONObject jsonParam);
}
