/*
 * Handles the line-protocol "checkindex" command. For each archive item registered in
 * ArchiveEngine, it builds the .arcdig and .arcdata paths for the named archive and hands them to
 * ArchiveEngine.processArchiveFile, which writes to the same output stream. Replies are status
 * lines: 200 on success, 501 or 502 for bad parameters, and 504 with the exception message.
 */
package dorvetix.archive.aloneserver.cmd.normal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import dorvetix.archive.ArchiveEngine;
import dorvetix.archive.ArchiveItem;
import dorvetix.util.SysConts;

import ixletec.jsonserver.NormalCommand;

public class CheckIndexCmd implements NormalCommand {

	public static String m_CmdName = "checkindex";

	public int process(InputStream in, OutputStream out, String[] params) {
		try {
			if (params == null) {
				out.write("501 params error\r\n".getBytes());
				return -1;
			}
			if (params.length == 0) {
				out.write("502 params error\r\n".getBytes());
				return -1;
			}
			System.out.println(new StringBuilder("params.len:").append(params.length).toString());
			System.out.println(new StringBuilder("params[0]:").append(params[0]).toString());
			System.out.println(new StringBuilder("params[1]:").append(params[1]).toString());
			// params[0] is only printed; the archive name comes from the second element.
			String archiveName = params[1];

			int iAiSize = ArchiveEngine.m_alArchiveItmes.size();
			for (int g = 0; g < iAiSize; g++) {

				ArchiveItem ai = (ArchiveItem) ArchiveEngine.m_alArchiveItmes.get(g);
				// For an item with m_Path /arch1 and name box01, this gives
				// /arch1/data/box01.arcdig and /arch1/data/box01.arcdata.
				String dataPath = new StringBuilder().append(ai.m_Path).append(SysConts.FILE_SEPARATOR)
						.append("data").append(SysConts.FILE_SEPARATOR).toString();
				String digFileName = new StringBuilder().append(dataPath).append(archiveName)
						.append(".arcdig").toString();
				String dataFileName = new StringBuilder().append(dataPath).append(archiveName)
						.append(".arcdata").toString();

				// A name that resolves outside the data directory, such as "../x", stops the
				// command with 501. Items earlier in the list have already been processed by then.
				if (!isInsideDir(dataPath, digFileName) || !isInsideDir(dataPath, dataFileName)) {
					out.write("501 params error\r\n".getBytes());
					return -1;
				}

				ArchiveEngine.processArchiveFile(ai, digFileName, dataFileName, 0, true, out);
			}

			out.write(new StringBuilder().append("200 success to checkindex(").append(archiveName)
					.append(")\r\n").toString().getBytes());
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				out.write(new StringBuilder().append("504 ").append(e.getMessage()).append(" \r\n").toString().getBytes());
			} catch (Exception e1) {
			}
		}
		return -1;
	}

	/**
	 * Canonical resolution collapses ".." and links before the prefix test. The appended separator
	 * keeps a sibling directory such as data2 from matching data.
	 */
	private static boolean isInsideDir(String baseDir, String fileName) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(fileName).getCanonicalPath();
		return target.startsWith(base);
	}
}
