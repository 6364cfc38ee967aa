/*
 * Carries one result object out of Request.execute back to its caller.
 */
package ixletec.jsonserver.client;

/**
 * 请求返回的对象
 */
public class RetObject
{
	public Object m_obj = null;
}
