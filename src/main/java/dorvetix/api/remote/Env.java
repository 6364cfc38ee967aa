package dorvetix.api.remote;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

import dorvetix.util.ByteBuffer;
import dorvetix.util.ConfParam;
import dorvetix.util.Util;

/**
 * Client side of the remote API: where the mail server's MailMain servlet is and the API account
 * to use. A request goes as an HTTP POST to that URL with type=api (in the query string); the API account, the class and
 * the action go as request.apiname, request.apipassword, request.class and request.action, the
 * request XML as request.xml, its non-ASCII characters as character references (or a file as
 * request.file, multipart). The reply body is the XML
 * <response><result>...</result>...</response> written by the server.
 *
 * executeRequest and executeRequest_File return 0 when a reply came, 1 when the server could not be
 * reached or the reply could not be read, 2 when the server answered with an HTTP status other
 * than 200 (e.g. 403 for a refused API account).
 */
public class Env
{
	public static final String PARAM_APINAME		= "request.apiname";
	public static final String PARAM_APIPASSWORD	= "request.apipassword";
	public static final String PARAM_CLASS			= "request.class";
	public static final String PARAM_ACTION			= "request.action";
	public static final String PARAM_XML			= "request.xml";
	public static final String PARAM_FILE			= "request.file";

	public String	m_url			= null;
	public String	m_apiname		= null;
	public String	m_apipassword	= null;
	/** When true, each request and its reply are printed on standard output. */
	public boolean	m_bTrace		= false;
	/**
	 * Milliseconds, used for both the connect and the read timeout (60 s).
	 */
	public int		m_iTimeout		= 60000;

	public static Env getEnv(String url, String apiname, String apipassword, boolean bTrace)
	{
		Env env = new Env();
		env.m_url = url;
		env.m_apiname = apiname;
		env.m_apipassword = apipassword;
		env.m_bTrace = bTrace;
		return env;
	}

	public int executeRequest(String strXml, String classname, String action, ByteBuffer bbReturn)
	{
		// A null XML returns 1 without sending anything.
		if (strXml == null)
			return 1;
		PostMethod post = newPost(classname, action);
		// The XML goes through toAscii so its non-ASCII characters survive the form encoding.
		post.addParameter(PARAM_XML, toAscii(strXml));
		if (m_bTrace)
			System.out.println("api request " + classname + "." + action + ": " + strXml);
		return execute(post, bbReturn);
	}

	public int executeRequest_File(File file, String classname, String action, ByteBuffer bbReturn)
	{
		// A missing path or a non-regular file returns 1 without sending.
		if (file == null || !file.isFile())
			return 1;
		PostMethod post = new PostMethod(getApiUrl());
		try
		{
			// Only the file is sent here, with no request.xml. The text fields are UTF-8 parts.
			Part[] parts = new Part[] {
				new StringPart(PARAM_APINAME, Util.nullToEmpty(m_apiname), "utf-8"),
				new StringPart(PARAM_APIPASSWORD, Util.nullToEmpty(m_apipassword), "utf-8"),
				new StringPart(PARAM_CLASS, Util.nullToEmpty(classname), "utf-8"),
				new StringPart(PARAM_ACTION, Util.nullToEmpty(action), "utf-8"),
				new FilePart(PARAM_FILE, file) };
			post.setRequestEntity(new MultipartRequestEntity(parts, post.getParams()));
		}
		catch (Exception e)
		{
			// A failure to build the parts, such as an unreadable file, counts as not reaching the
			// server.
			return 1;
		}
		if (m_bTrace)
			System.out.println("api request " + classname + "." + action + ": file " + file.getName());
		return execute(post, bbReturn);
	}

	/**
	 * The text of response.result of a reply, "" when the reply is missing or is not such XML.
	 */
	public static String parseGeneralResponse(String strResponse)
	{
		if (strResponse == null)
			return "";
		ConfParam cp = new ConfParam();
		// A return of 1 is taken to mean the reply could not be read as XML.
		if (cp.OpenString(strResponse) == 1)
			return "";
		return cp.GetParamString("response.result").trim();
	}

	private PostMethod newPost(String classname, String action)
	{
		PostMethod post = new PostMethod(getApiUrl());
		// The form fields are encoded as UTF-8.
		post.getParams().setContentCharset("utf-8");
		post.addParameter(PARAM_APINAME, Util.nullToEmpty(m_apiname));
		post.addParameter(PARAM_APIPASSWORD, Util.nullToEmpty(m_apipassword));
		post.addParameter(PARAM_CLASS, Util.nullToEmpty(classname));
		post.addParameter(PARAM_ACTION, Util.nullToEmpty(action));
		return post;
	}

	/** type=api goes in the query string, where the servlet also finds it in a multipart post. */
	private String getApiUrl()
	{
		// "&" is used when the URL already has a query, so "x?a=1" becomes "x?a=1&type=api".
		return m_url + (m_url.indexOf('?') >= 0 ? "&" : "?") + "type=api";
	}

	private int execute(PostMethod post, ByteBuffer bbReturn)
	{
		// A new client is made for each request, with the timeout applied to both connecting and
		// reading.
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(m_iTimeout);
		client.getHttpConnectionManager().getParams().setSoTimeout(m_iTimeout);
		try
		{
			int iStatus = client.executeMethod(post);
			InputStream is = post.getResponseBodyAsStream();
			// The body is read even on a status other than 200, so bbReturn also holds an error
			// reply. The body is appended, so the caller passes an empty buffer.
			if (is != null)
			{
				byte[] bs = new byte[8192];
				int iLen;
				while ((iLen = is.read(bs)) > 0)
					bbReturn.append(bs, 0, iLen);
			}
			if (m_bTrace)
				System.out.println("api reply " + iStatus + ": " + bbReturn.toString("utf-8"));
			// The status is checked only after the body is read.
			if (iStatus != 200)
				return 2;
			return 0;
		}
		catch (Exception e)
		{
			if (m_bTrace)
				e.printStackTrace();
			return 1;
		}
		finally
		{
			// The connection is released on every path, including errors.
			post.releaseConnection();
		}
	}

	/**
	 * The XML with every non-ASCII character written as a character reference (&amp;#N;), so that
	 * it arrives intact whatever charset the servlet container decodes form fields with.
	 */
	private static String toAscii(String strXml)
	{
		StringBuffer sb = new StringBuffer(strXml.length());
		for (int i = 0; i < strXml.length(); i++)
		{
			// codePointAt joins a surrogate pair into one reference. For example, "é" becomes
			// "&#233;" and U+1F600 becomes "&#128512;".
			int cp = strXml.codePointAt(i);
			// ASCII, including markup characters, is kept as it is, so the XML structure is
			// unchanged.
			if (cp < 128)
				sb.append((char) cp);
			else
				sb.append("&#").append(cp).append(';');
			// This skips the second half of a surrogate pair, which is already written.
			if (cp > 0xFFFF)
				i++;
		}
		return sb.toString();
	}
}
