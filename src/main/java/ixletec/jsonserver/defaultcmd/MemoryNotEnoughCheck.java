/*
 * Answers mnec with one "true" or "false" line from ServerInfo.getFreeMemoryNotEnough, ignoring
 * input and params; write errors are swallowed and 0 is always returned.
 */
package ixletec.jsonserver.defaultcmd;

import java.io.InputStream;
import java.io.OutputStream;

import dorvetix.util.ServerInfo;

import ixletec.jsonserver.NormalCommand;

public class MemoryNotEnoughCheck implements NormalCommand {

	public static String m_CmdName = "mnec";

	public MemoryNotEnoughCheck() {

	}

	public int process(InputStream in, OutputStream out, String[] params) {
		boolean b = ServerInfo.getFreeMemoryNotEnough();
		try {
			if (b) {
				out.write("true\r\n".getBytes());
			} else {
				out.write("false\r\n".getBytes());
			}
		} catch (Exception e) {

		}
		return 0;
	}
}
