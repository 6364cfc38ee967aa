/*
 * Receives remote API calls, checks the caller against the configured API account, and runs a
 * static handler method chosen by class name, action and argument kind. service collects the
 * request fields from a multipart upload or from plain parameters. It authenticates, then
 * findMethod looks the class up in s_htClass and picks a public static do<action> method whose
 * single parameter fits the argument: an uploaded file, the XML text, or the servlet request
 * itself. The handler's string becomes the reply body, which reply writes as UTF-8. init should
 * run first so that uploads go to the temp directory it sets up.
 */
package dorvetix.api.remote;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import dorvetix.api.remote.action.R_Action_Server;
import dorvetix.api.remote.addressbook.R_Addressbook_Server;
import dorvetix.api.remote.domain.R_Domain_Server;
import dorvetix.api.remote.message.R_FolderAdmin_Server;
import dorvetix.api.remote.message.R_MessageAdmin_Server;
import dorvetix.api.remote.organization.R_Organization_Server;
import dorvetix.api.remote.user.R_UserAccount_Server;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * Server side of the remote API (MailMain, type=api). Env posts the API account, the class and
 * the action (request.apiname, request.apipassword, request.class, request.action) and either the
 * request XML (request.xml) or a file (request.file, multipart). Without request.xml the call is a
 * plain HTTP call whose values are the request.property.* parameters; its reply is a bare word
 * instead of XML.
 * The class names the handler class (R_UserAccount is served by R_UserAccount_Server ...), and the
 * action its static method do&lt;action&gt; (a leading "ACTION_" of the action is dropped).
 * The API account is the SYS_API_USERNAME / SYS_API_PASSWORD of the server config; while no
 * API user name is set, every call is refused.
 */
public class RemoteAPIServer
{
	/**
	 * Maps each accepted request.class value to its handler class. It is filled once here and only
	 * read afterwards. An unknown class name makes findMethod return null, so the caller gets
	 * "noaction" rather than an error.
	 */
	private static Hashtable s_htClass = new Hashtable();
	static
	{
		s_htClass.put("R_UserAccount", R_UserAccount_Server.class);
		s_htClass.put("R_Addressbook", R_Addressbook_Server.class);
		s_htClass.put("R_Domain", R_Domain_Server.class);
		s_htClass.put("R_Action", R_Action_Server.class);
		s_htClass.put("R_FolderAdmin", R_FolderAdmin_Server.class);
		s_htClass.put("R_MessageAdmin", R_MessageAdmin_Server.class);
		s_htClass.put("R_Organization", R_Organization_Server.class);
	}

	private static File s_tempDir = null;

	/**
	 * Uses "temp" under the web application's real path, or java.io.tmpdir when getRealPath
	 * returns null or throws; an existing directory is reused as it is.
	 */
	public static void init(ServletConfig config)
	{
		String path = null;
		try
		{
			path = config.getServletContext().getRealPath("/");
		}
		catch (Exception e)
		{
		}
		File dir = path != null ? new File(path, "temp") : new File(System.getProperty("java.io.tmpdir"));
		dir.mkdirs();
		s_tempDir = dir;
	}

	public static boolean auth(String apiName, String apiPassword)
	{
		// An empty or null configured name refuses every caller, even one sending an empty name. A
		// null configured password also fails the equals check, so no password can match it.
		if (ServerConf.s_SYS_API_USERNAME == null || ServerConf.s_SYS_API_USERNAME.equals(""))
			return false;
		if (apiName == null || apiPassword == null)
			return false;
		return ServerConf.s_SYS_API_USERNAME.equals(apiName) && apiPassword.equals(ServerConf.s_SYS_API_PASSWORD);
	}

	public static String getGeneralOk()
	{
		return "<response><result>ok</result></response>";
	}

	public static String getGeneralFail()
	{
		return "<response><result>fail</result></response>";
	}

	public static void service(HttpServletRequest request, HttpServletResponse response)
	{
		Hashtable htField = new Hashtable();
		File file = null;
		try
		{
			if (ServletFileUpload.isMultipartContent(request))
			{
				// The factory keeps small items in memory and spills larger ones to the
				// repository; while init has not run, s_tempDir is null and the library default is
				// used.
				DiskFileItemFactory factory = new DiskFileItemFactory();
				if (s_tempDir != null)
					factory.setRepository(s_tempDir);
				List items = new ServletFileUpload(factory).parseRequest(request);
				for (Iterator it = items.iterator(); it.hasNext();)
				{
					FileItem item = (FileItem) it.next();
					// Form fields are decoded as UTF-8. Only the first file item named PARAM_FILE
					// is stored, and any later ones are ignored.
					if (item.isFormField())
						htField.put(item.getFieldName(), item.getString("utf-8"));
					else if (item.getFieldName().equals(Env.PARAM_FILE) && file == null)
					{
						file = File.createTempFile("api", ".tmp", s_tempDir);
						item.write(file);
					}
				}
			}
			else
			{
				// Only these four fields go through getValue_null and so through
				// Util.formatRequest; request.property.* values stay on the request for a handler
				// that takes HttpServletRequest.
				String[] names = { Env.PARAM_APINAME, Env.PARAM_APIPASSWORD, Env.PARAM_CLASS, Env.PARAM_ACTION };
				for (int i = 0; i < names.length; i++)
				{
					String value = RemoteApiUtil.getValue_null(request, names[i]);
					if (value != null)
						htField.put(names[i], value);
				}
				// Env sends the XML in ASCII (character references), so it is taken as it came.
				String strXml = request.getParameter(Env.PARAM_XML);
				if (strXml != null)
					htField.put(Env.PARAM_XML, strXml);
			}

			String apiName = (String) htField.get(Env.PARAM_APINAME);
			String apiPassword = (String) htField.get(Env.PARAM_APIPASSWORD);
			// Authentication runs before any class or action lookup, so a refused caller gets only
			// a 403 with "noauth".
			if (!auth(apiName, apiPassword))
			{
				log("refused api call from " + request.getRemoteAddr() + " as " + apiName);
				reply(response, HttpServletResponse.SC_FORBIDDEN, "<response><result>noauth</result></response>");
				return;
			}

			String classname = (String) htField.get(Env.PARAM_CLASS);
			String action = (String) htField.get(Env.PARAM_ACTION);
			String strXml = (String) htField.get(Env.PARAM_XML);
			boolean bXml = (strXml != null || file != null);
			// The argument kind is chosen with a file first, then XML, then the request. A
			// multipart call carrying both a request.xml field and a file therefore reaches a File
			// handler, and the XML field is unused.
			Method method = findMethod(classname, action, file != null ? File.class : (strXml != null ? String.class : HttpServletRequest.class));
			if (method == null)
			{
				reply(response, HttpServletResponse.SC_OK, bXml ? "<response><result>noaction</result></response>" : "noaction");
				return;
			}
			Object arg = file != null ? file : (strXml != null ? strXml : request);
			String strReturn = null;
			try
			{
				// The target is null because findMethod returns only static methods. An exception
				// thrown inside the handler arrives wrapped in InvocationTargetException and is
				// logged as "fail". Other reflection errors fall to the outer catch.
				strReturn = (String) method.invoke(null, new Object[] { arg });
			}
			catch (InvocationTargetException ite)
			{
				log(classname + "." + action + " failed: " + ite.getTargetException());
				strReturn = null;
			}
			if (strReturn == null)
				strReturn = bXml ? getGeneralFail() : "fail";
			reply(response, HttpServletResponse.SC_OK, strReturn);
		}
		catch (Exception e)
		{
			// The outer catch always answers with the XML fail at status 200, even for plain
			// calls. If that write throws too, for example because the response is already
			// committed, the error is dropped.
			log("api call failed: " + e);
			try
			{
				reply(response, HttpServletResponse.SC_OK, getGeneralFail());
			}
			catch (Exception ee)
			{
			}
		}
		finally
		{
			// The uploaded temp file is removed on every path, including refusal and failure.
			if (file != null)
				file.delete();
		}
	}

	/** do&lt;action&gt; of the handler class that takes the given kind of argument, or null. */
	private static Method findMethod(String classname, String action, Class argType)
	{
		if (classname == null || action == null)
			return null;
		Class c = (Class) s_htClass.get(classname);
		if (c == null)
			return null;
		// "ACTION_Login" and "Login" both become doLogin. The name is then compared ignoring case,
		// so "login" matches as well.
		if (action.startsWith("ACTION_"))
			action = action.substring(7);
		String name = "do" + action;
		Method[] methods = c.getMethods();
		for (int i = 0; i < methods.length; i++)
		{
			Method m = methods[i];
			Class[] types = m.getParameterTypes();
			if (!m.getName().equalsIgnoreCase(name) || types.length != 1 || !java.lang.reflect.Modifier.isStatic(m.getModifiers()))
				continue;
			// A File argument never reaches an Object parameter. For example, with argType String,
			// doX(String) and doX(Object) both fit; the first one returned by getMethods wins.
			if (types[0] == Object.class && argType == File.class)
				continue;
			if (types[0].isAssignableFrom(argType))
				return m;
		}
		return null;
	}

	private static void reply(HttpServletResponse response, int iStatus, String str) throws Exception
	{
		byte[] bs = str.getBytes("utf-8");
		response.setStatus(iStatus);
		// The content type follows the first character: "fail" goes out as text/plain with length
		// 4. The length is counted in UTF-8 bytes, not characters.
		response.setContentType(str.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		response.setContentLength(bs.length);
		OutputStream os = response.getOutputStream();
		os.write(bs);
		os.flush();
	}

	private static void log(String msg)
	{
		// Does nothing while MailMain.s_ApiLog is null.
		if (MailMain.s_ApiLog != null)
			MailMain.s_ApiLog.log("0", 4, 2010, msg);
	}
}
