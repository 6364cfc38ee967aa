/*
 * Converts a document by running the office program as a child process, then returns the output
 * file only if the program ended in time with exit code 0 and a non-empty file.
 */
package dorvetix.document.preview.model;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 用 LibreOffice/OpenOffice 的无界面模式 (soffice --headless --convert-to) 把文档转换成 html,
 * 结果文件放在源文件所在目录。程序名由系统属性 dorvetix.soffice 指定, 默认 "soffice"(在 PATH 中查找)。
 * 程序不存在、转换失败或超时(120 秒)时返回 null, 调用者改用纯文本预览。
 */
public abstract class DocumentConvert {

	/**
	 * Upper bound, in seconds, on the wait for the converter.
	 */
	private static final long TIMEOUT_SECONDS = 120;

	/**
	 * @param srcFile
	 *            源文档
	 * @param docFormat
	 *            目标格式过滤器, 为空时用 "html"
	 * @return 生成的 html 文件, 失败时为 null
	 */
	protected File convert(File srcFile, String docFormat) throws Exception {
		if (srcFile == null || !srcFile.isFile())
			return null;
		String format = (docFormat == null || docFormat.trim().equals("")) ? "html" : docFormat.trim();
		File outDir = srcFile.getAbsoluteFile().getParentFile();
		String name = srcFile.getName();
		int iDot = name.lastIndexOf('.');
		// Only the last dot is cut: "report.v2.docx" gives "report.v2", while ".doc" has its dot
		// at index 0 and is kept whole.
		String base = iDot > 0 ? name.substring(0, iDot) : name;
		String ext = format;
		// A filter after a colon is not part of the extension: "html:XHTML Writer File:UTF8" gives
		// "html".
		int iColon = ext.indexOf(':');
		if (iColon > 0)
			ext = ext.substring(0, iColon);
		File outFile = new File(outDir, base + "." + ext);
		// Stale output is removed so an earlier file cannot be taken as the result of this run.
		if (outFile.exists())
			outFile.delete();

		List cmd = new ArrayList();
		cmd.add(System.getProperty("dorvetix.soffice", "soffice"));
		cmd.add("--headless");
		cmd.add("--norestore");
		cmd.add("--convert-to");
		cmd.add(format);
		cmd.add("--outdir");
		cmd.add(outDir.getAbsolutePath());
		// The arguments are passed as a list without a shell, so a path with spaces stays one
		// argument.
		cmd.add(srcFile.getAbsolutePath());

		Process p;
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			// Merging stderr into stdout leaves only one pipe to drain.
			pb.redirectErrorStream(true);
			p = pb.start();
		} catch (java.io.IOException e) {
			// 没有安装转换程序
			return null;
		}
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		long lEnd = System.currentTimeMillis() + TIMEOUT_SECONDS * 1000;
		// Available output is drained so that the child cannot block on a full pipe, then there is
		// a 200 ms wait; the loop ends when the process exits or the deadline passes.
		while (System.currentTimeMillis() < lEnd) {
			while (in.available() > 0) {
				if (in.read(buf) < 0)
					break;
			}
			if (p.waitFor(200, TimeUnit.MILLISECONDS))
				break;
		}
		if (p.isAlive()) {
			p.destroy();
			return null;
		}
		in.close();
		if (p.exitValue() != 0 || !outFile.isFile() || outFile.length() == 0)
			return null;
		return outFile;
	}
}
