package ixletec.jsonserver.client;

/**
 * 在一个Session上执行的请求
 */
public abstract class Request
{
	/**
	 * @return 0为成功，非0为失败
	 */
	public abstract int execute(Session session, RetObject objReturn);
}
