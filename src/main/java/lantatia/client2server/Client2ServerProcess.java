/*
 * Callback that receives each push message a client sends to the server, as one PushMessage.
 */
package lantatia.client2server;

import lantatia.PushMessage;

public interface Client2ServerProcess 
{
  
  
  public int process(PushMessage pm);
}
