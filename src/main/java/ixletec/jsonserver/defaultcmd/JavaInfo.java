/*
 * Answers javainfo by writing fifteen "key:value" lines, each ending in CRLF, about the JVM, OS,
 * memory, uptime, host and threads, followed by "200 ok". The input stream and params are ignored,
 * and 0 is always returned.
 */
package ixletec.jsonserver.defaultcmd;

import java.io.InputStream;
import java.io.OutputStream;

import dorvetix.util.ServerInfo;

import ixletec.jsonserver.NormalCommand;

public class JavaInfo implements NormalCommand {

	public static String m_CmdName = "javainfo";

	/**
	 * Static, so one instance serves every JavaInfo; the three memory values come from static
	 * ServerInfo methods instead.
	 */
	public static ServerInfo m_serverinfo = new ServerInfo();

	public int process(InputStream in, OutputStream out, String[] params) {
		try {
			out.write(("java.version:" + m_serverinfo.getJavaVersion() + "\r\n")
					.getBytes());
			out.write(("java.vendor:" + m_serverinfo.getJavaVendor() + "\r\n")
					.getBytes());
			out.write(("java.vm.name:" + m_serverinfo.getJavaVMName() + "\r\n")
					.getBytes());
			out.write(("os.name:" + m_serverinfo.getOSName() + "\r\n")
					.getBytes());
			out.write(("os.arch:" + m_serverinfo.getOSArch() + "\r\n")
					.getBytes());
			out.write(("totalmemory:" + ServerInfo.getTotalMemory() + "\r\n")
					.getBytes());
			out.write(("freememory:" + ServerInfo.getFreeMemory() + "\r\n")
					.getBytes());
			out.write(("maxmemory:" + ServerInfo.getMaxMemory() + "\r\n")
					.getBytes());
			out.write(("heapsize:" + m_serverinfo.getHeapSize() + "\r\n")
					.getBytes());
			out.write(("uptime:" + m_serverinfo.getUpTime() + "\r\n")
					.getBytes());
			out.write(("availableprocessors:"
					+ m_serverinfo.getAvailableProcessors() + "\r\n")
					.getBytes());
			out.write(("hostname:" + m_serverinfo.getHostName() + "\r\n")
					.getBytes());
			out.write(("hostaddress:" + m_serverinfo.getHostAddress() + "\r\n")
					.getBytes());
			out.write(("activethreadcount:"
					+ m_serverinfo.getActiveThreadCount() + "\r\n").getBytes());
			out.write(("activethreadgroupcount:"
					+ m_serverinfo.getActiveThreadGroupCount() + "\r\n")
					.getBytes());
			// Reached only if every earlier write succeeded; a write failure is swallowed, so the
			// reply can stop partway without this line.
			out.write(("200 ok\r\n").getBytes());

		} catch (Exception e) {
		}
		return 0;
	}
}
