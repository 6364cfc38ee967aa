/*
 * Passes each accepted socket's input and output streams to the shared m_PC, which must be set
 * before servic is first called.
 */
package ixletec.socketserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import ixletec.socketserver.command.ProcessCommand;

/**
 * 把每个接入的socket交给ProcessCommand处理
 */
public class ServerManager {
	public ProcessCommand m_PC = null;

	public void servic(Socket socket) throws Exception{
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		m_PC.process(in, out);
	}
}
