package dorvetix.util.text;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Text of a PDF file (Apache PDFBox 2.x), for showing an attachment as plain text.
 */
public class PDFUtil
{
	/** The text of every page, in reading order; "" when the file cannot be read (or is encrypted
	 * with a password). */
	public static String getTextFromPDF(String filepath)
	{
		if (filepath == null)
			return "";
		File f = new File(filepath);
		if (!f.isFile())
			return "";
		PDDocument doc = null;
		try
		{
			doc = PDDocument.load(f);
			PDFTextStripper stripper = new PDFTextStripper();
			// Text is ordered by its position on the page rather than by content-stream order.
			stripper.setSortByPosition(true);
			String str = stripper.getText(doc);
			return str == null ? "" : str;
		}
		catch (Throwable e)
		{
			return "";
		}
		finally
		{
			try
			{
				// The document is always closed. Close failures are ignored.
				if (doc != null)
					doc.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
