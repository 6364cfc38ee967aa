package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A multipart/form-data request: the form fields and the uploaded files.
 * Each uploaded file is written to a file of its own in the given directory.
 * Field values are decoded like HttpServletRequest.getParameter (the request's character
 * encoding, else ISO-8859-1), so callers re-decode them as they do plain request values;
 * file names are decoded with the request's encoding, else UTF-8.
 */
public class MultipartRequest
{
	/**
	 * Linked maps keep the order in which the fields arrived.
	 */
	private LinkedHashMap hmParams = new LinkedHashMap(); // name -> ArrayList of String
	private LinkedHashMap hmFiles = new LinkedHashMap();  // name -> File
	private Hashtable hsFullName = new Hashtable();        // name -> file name as sent by the client

	public MultipartRequest(HttpServletRequest request, String saveDirectory, long maxsize)
			throws UploadMoreException, IOException
	{
		if (request == null || !ServletFileUpload.isMultipartContent(request))
			throw new IOException("not a multipart request");
		File dir = new File(saveDirectory);
		if (!dir.exists()) dir.mkdirs();
		if (!dir.isDirectory() || !dir.canWrite())
			throw new IOException("cannot write to " + saveDirectory);

		// Items up to 64 KB stay in memory; larger ones are buffered as temp files in dir.
		DiskFileItemFactory factory = new DiskFileItemFactory(64 * 1024, dir);
		ServletFileUpload upload = new ServletFileUpload(factory);
		String charset = request.getCharacterEncoding();
		upload.setHeaderEncoding(charset == null ? "UTF-8" : charset);
		// A negative maxsize means no size limit.
		if (maxsize >= 0) upload.setSizeMax(maxsize);

		List items = null;
		try
		{
			items = upload.parseRequest(request);
		}
		catch (FileUploadBase.SizeLimitExceededException e)
		{
			// Going past maxsize is reported as UploadMoreException carrying the limit.
			throw new UploadMoreException(maxsize);
		}
		catch (FileUploadException e)
		{
			IOException ioe = new IOException(e.getMessage());
			ioe.initCause(e);
			throw ioe;
		}

		String valueCharset = charset == null ? "ISO-8859-1" : charset;
		int iSeq = 0;
		Iterator it = items.iterator();
		while (it.hasNext())
		{
			FileItem item = (FileItem) it.next();
			String name = item.getFieldName();
			if (item.isFormField())
			{
				String value;
				try
				{
					value = item.getString(valueCharset);
				}
				catch (UnsupportedEncodingException e)
				{
					value = item.getString();
				}
				// The item's storage is released once its text has been read.
				item.delete();
				ArrayList al = (ArrayList) hmParams.get(name);
				if (al == null)
				{
					al = new ArrayList();
					hmParams.put(name, al);
				}
				al.add(value);
				continue;
			}
			String fullname = item.getName();
			// An empty file input carries no file. It is dropped and is not listed by
			// getFileNames.
			if (fullname == null || fullname.length() == 0)
			{
				item.delete();
				continue;
			}
			// The saved name never uses the client's name or path. Time, a per-request sequence
			// and the name's hash keep files apart within one request.
			File f = new File(dir, "mr" + System.currentTimeMillis() + "_" + (iSeq++) + "_" + Math.abs(fullname.hashCode()));
			try
			{
				item.write(f);
			}
			catch (Exception e)
			{
				item.delete();
				IOException ioe = new IOException("cannot save upload " + fullname);
				ioe.initCause(e);
				throw ioe;
			}
			// A file field sent twice keeps only the last file. The earlier file is deleted from
			// disk.
			File old = (File) hmFiles.put(name, f);
			if (old != null) old.delete();
			hsFullName.put(name, fullname);
		}
	}

	public String getParameter(String name)
	{
		ArrayList al = (ArrayList) hmParams.get(name);
		// Only the first value is returned; null if the field was not sent.
		if (al == null || al.size() == 0) return null;
		return (String) al.get(0);
	}

	public String[] getParameterValues(String name)
	{
		ArrayList al = (ArrayList) hmParams.get(name);
		if (al == null || al.size() == 0) return null;
		return (String[]) al.toArray(new String[al.size()]);
	}

	/** the names of the file fields that carried a file */
	public Enumeration getFileNames()
	{
		return new Vector(hmFiles.keySet()).elements();
	}

	public int getFileNum()
	{
		return hmFiles.size();
	}

	public File getFile(String name)
	{
		return (File) hmFiles.get(name);
	}

	/** the file name as the client sent it (some browsers send the whole local path) */
	public String getOrgFileFullPathName(String name)
	{
		return (String) hsFullName.get(name);
	}

	/** the file name without any client-side path */
	public String getFilename(String name)
	{
		String full = (String) hsFullName.get(name);
		if (full == null) return null;
		// Both separators are tried, so "C:\docs\a.txt" and "/home/a.txt" both give "a.txt".
		int i = Math.max(full.lastIndexOf('/'), full.lastIndexOf('\\'));
		return i >= 0 ? full.substring(i + 1) : full;
	}
}
