package ixletec.aloneapp;

/**
 * 独立运行的程序，由main或其它程序调用start启动
 */
public interface AppInterface {
	/**
	 * 启动程序
	 * @param args 命令行参数
	 * @return 0为成功
	 */
	public int start(String[] args);
}
