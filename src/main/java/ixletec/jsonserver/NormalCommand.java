package ixletec.jsonserver;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * 普通命令，在处理正常ECHO请求或其他使用里，使用此命令
 * */
public interface NormalCommand {
	/**
	 * 执行命令
	 * @param in 输入流
	 * @param out 输出流
	 * @param strCmds 命令的每一个单词
	 * @return 返回结果,0为成功,非0为失败
	 * */
	public int process(InputStream in, OutputStream out, String[] strCmds);
}
