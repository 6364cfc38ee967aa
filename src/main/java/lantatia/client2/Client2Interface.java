/*
 * Contract for push back-ends: set-up, message-type filtering, and delivery.
 */
package lantatia.client2;

import lantatia.PushMessage;

public interface Client2Interface {
	abstract public int init();
	abstract public boolean match_accept_type(String sMsgType);
	abstract public int send(String from,String to,PushMessage msg);
}
