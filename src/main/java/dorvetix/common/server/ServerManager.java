/*
 * Passes an accepted socket's input and output streams to m_PC, which must be set before the first
 * call. Any exception is printed and rethrown to the calling Connection.
 */
package dorvetix.common.server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import dorvetix.common.server.command.ProcessCommand;

public class ServerManager {
	public ProcessCommand m_PC = null;
	
	public void servic(Socket socket) throws Exception{
	    try{
	        socket.getInetAddress();
	        
	        InputStream in = socket.getInputStream();
	        OutputStream out = socket.getOutputStream();
	        
	        m_PC.process(in, out);
	    }
	    catch(Exception e){
	        e.printStackTrace();
	        throw e;
	    }
	}
}
