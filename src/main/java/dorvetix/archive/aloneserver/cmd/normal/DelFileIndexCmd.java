/*
 * Handles the "delfileindex" command. It asks ArchiveEngine.deleteArchiveIndex to drop the index
 * for params[1] plus ".arcdata", then writes a 200 or 504 status line.
 */
package dorvetix.archive.aloneserver.cmd.normal;

import java.io.InputStream;
import java.io.OutputStream;

import dorvetix.archive.ArchiveEngine;

import ixletec.jsonserver.NormalCommand;

public class DelFileIndexCmd implements NormalCommand {

	public static String m_CmdName = "delfileindex";

	public int process(InputStream in, OutputStream out, String[] params) {
		String archiveName = null;
		try {
			if (params == null) {
				out.write("501 params error\r\n".getBytes());
				return -1;
			}
			if (params.length == 0) {
				out.write("502 params error\r\n".getBytes());
				return -1;
			}
			archiveName = params[1];

			// Only the bare file name is built here, with no data-directory prefix.
			String dataFileName = new StringBuilder().append(archiveName).append(".arcdata").toString();
			ArchiveEngine.deleteArchiveIndex(dataFileName);

			out.write(new StringBuilder().append("200 success to delfileindex(").append(archiveName)
					.append(")\r\n").toString().getBytes());
		} catch (Exception e) {
			try {
				out.write(new StringBuilder().append("504 fail to delfileindex(").append(archiveName)
						.append(")\r\n").toString().getBytes());
			} catch (Exception e1) {
			}
		}
		// Returns 0 whether the deletion succeeded or failed; only the status line written to out
		// tells the two apart.
		return 0;
	}
}
