package dorvetix.util.text;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.sl.extractor.SlideShowExtractor;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import dorvetix.util.Util;
import dorvetix.web.ServerConf;

/**
 * Text of Office files (Apache POI 5.x: poi for .xls, poi-scratchpad for .doc/.ppt, poi-ooxml for
 * .xlsx/.pptx), for showing an attachment as plain text. Every method returns "" when the file
 * cannot be read.
 */
public class POIUtil
{
	/** Word 97-2003 (.doc). */
	public static String getTextFromWord(String filepath)
	{
		InputStream in = open(filepath);
		if (in == null)
			return "";
		WordExtractor we = null;
		try
		{
			we = new WordExtractor(in);
			return Util.nullToEmpty(we.getText());
		}
		catch (Throwable e)
		{
			return "";
		}
		finally
		{
			// Both are closed whatever happened, extractor first. Close failures are ignored.
			close(we);
			close(in);
		}
	}

	/** PowerPoint 97-2003 (.ppt): the text of the slides, then of the notes. */
	public static String getTextFromPowerPoint(String filepath)
	{
		InputStream in = open(filepath);
		if (in == null)
			return "";
		SlideShowExtractor se = null;
		try
		{
			se = new SlideShowExtractor(new HSLFSlideShow(in));
			// Slides and notes are both included.
			se.setSlidesByDefault(true);
			se.setNotesByDefault(true);
			return Util.nullToEmpty(se.getText());
		}
		catch (Throwable e)
		{
			return "";
		}
		finally
		{
			close(se);
			close(in);
		}
	}

	/**
	 * Excel 97-2003 (.xls), every sheet with its name. A file that is not an Excel workbook (a .csv)
	 * is given as plain text in the server's default encoding.
	 */
	public static String getTextFromExcel(String filepath)
	{
		InputStream in = open(filepath);
		if (in == null)
			return "";
		ExcelExtractor ee = null;
		try
		{
			ee = new ExcelExtractor(new HSSFWorkbook(in));
			ee.setIncludeSheetNames(true);
			// Cached formula results are shown, not the formulas.
			ee.setFormulasNotResults(false);
			return Util.nullToEmpty(ee.getText());
		}
		catch (Throwable e)
		{
			// Any failure, not only a non-Excel file, falls back to reading the path again as
			// plain text.
			return readPlainText(filepath);
		}
		finally
		{
			close(ee);
			close(in);
		}
	}

	/** Excel 2007+ (.xlsx), every sheet with its name. */
	public static String getTextFromPOIOOXML_xlsx(String filepath)
	{
		InputStream in = open(filepath);
		if (in == null)
			return "";
		XSSFExcelExtractor xe = null;
		try
		{
			xe = new XSSFExcelExtractor(new XSSFWorkbook(in));
			xe.setIncludeSheetNames(true);
			xe.setFormulasNotResults(false);
			return Util.nullToEmpty(xe.getText());
		}
		catch (Throwable e)
		{
			return "";
		}
		finally
		{
			close(xe);
			close(in);
		}
	}

	/** PowerPoint 2007+ (.pptx): the text of the slides, then of the notes. */
	public static String getTextFromPOIOOXML_pptx(String filepath)
	{
		InputStream in = open(filepath);
		if (in == null)
			return "";
		SlideShowExtractor se = null;
		try
		{
			se = new SlideShowExtractor(new XMLSlideShow(in));
			se.setSlidesByDefault(true);
			se.setNotesByDefault(true);
			return Util.nullToEmpty(se.getText());
		}
		catch (Throwable e)
		{
			return "";
		}
		finally
		{
			close(se);
			close(in);
		}
	}

	private static InputStream open(String filepath)
	{
		if (filepath == null)
			return null;
		File f = new File(filepath);
		if (!f.isFile())
			return null;
		try
		{
			// Buffered, because the readers take many small reads.
			return new BufferedInputStream(new FileInputStream(f));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static String readPlainText(String filepath)
	{
		try
		{
			// The whole file is read into memory.
			byte[] bs = java.nio.file.Files.readAllBytes(new File(filepath).toPath());
			// binary files are not shown as text
			for (int i = 0; i < bs.length && i < 4096; i++)
			{
				if (bs[i] == 0)
					return "";
			}
			// UTF-8 is used when no default encoding is configured. An unknown charset name ends
			// in "".
			String charset = ServerConf.s_Default_Encoding;
			if (charset == null || charset.length() == 0)
				charset = "UTF-8";
			return new String(bs, charset);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static void close(java.io.Closeable c)
	{
		try
		{
			if (c != null)
				c.close();
		}
		catch (Exception e)
		{
		}
	}
}
