/*
 * process declares no checked exception, so each implementation handles its own I/O errors.
 */
package ixletec.socketserver.command;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 处理一个客户连接的命令：in为客户发来的数据，out为返回给客户的数据
 * */
public interface ProcessCommand {
	public void process(InputStream in, OutputStream out);
}
