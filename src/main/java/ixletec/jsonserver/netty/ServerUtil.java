/*
 * Holds the channel attribute key under which each connection's Session is stored.
 */
package ixletec.jsonserver.netty;

import io.netty.util.AttributeKey;

public class ServerUtil {
	public static AttributeKey<Session> session = AttributeKey.valueOf("session");
}
