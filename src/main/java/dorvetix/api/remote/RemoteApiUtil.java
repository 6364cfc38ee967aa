package dorvetix.api.remote;

import javax.servlet.http.HttpServletRequest;

import dorvetix.util.ByteBuffer;
import dorvetix.util.ConfParam;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

/**
 * Reads a value of a remote API request by its dotted path (e.g. "request.property.username").
 * The source is either the parsed request XML (ConfParam) or, for plain HTTP calls, the servlet
 * request, whose parameters carry the same dotted names.
 */
public class RemoteApiUtil
{
	/** The value, "" when absent. */
	public static String getValue(Object objSource, String path)
	{
		String str = getValue_null(objSource, path);
		if (str == null)
			return "";
		return str;
	}

	/** The value, null when absent. */
	public static String getValue_null(Object objSource, String path)
	{
		if (objSource instanceof ConfParam)
			return ((ConfParam) objSource).GetParamString_null(path);
		if (objSource instanceof HttpServletRequest)
		{
			String str = ((HttpServletRequest) objSource).getParameter(path);
			if (str == null)
				return null;
			// Plain-call parameters pass through Util.formatRequest. The request.xml field is
			// taken unchanged in service.
			return Util.formatRequest(str, MailMain.s_os, SysConts.New_InCharSet);
		}
		// Any other source gives null, so getValue returns "".
		return null;
	}

	/**
	 * Client side: the request XML &lt;request&gt;&lt;class/&gt;&lt;action/&gt;[&lt;actiontype/&gt;]&lt;property&gt;...&lt;/property&gt;&lt;/request&gt;.
	 * nameValues holds pairs (element name, text); the texts are escaped, a null text is written
	 * empty. actiontype null leaves that element out.
	 */
	public static String encodeRequest(String classname, String action, String actiontype, String[] nameValues)
	{
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<request>");
		// classname, action and the element names in nameValues are written unescaped, so they
		// must already be valid XML names and text.
		sbXml.append("<class>").append(classname).append("</class>");
		sbXml.append("<action>").append(action).append("</action>");
		if (actiontype != null)
			sbXml.append("<actiontype>").append(Util.htmlspecialchars(actiontype, false, false)).append("</actiontype>");
		sbXml.append("<property>");
		// Pairs are read while a value follows its name, so an odd trailing name is dropped. For
		// example, 5 entries give 2 pairs.
		for (int i = 0; nameValues != null && i + 1 < nameValues.length; i += 2)
		{
			sbXml.append("<").append(nameValues[i]).append(">");
			sbXml.append(Util.htmlspecialchars(nameValues[i + 1], false, false));
			sbXml.append("</").append(nameValues[i]).append(">");
		}
		sbXml.append("</property>");
		sbXml.append("</request>");
		return sbXml.toString();
	}

	/**
	 * Client side: sends the request and returns the parsed reply, or null when the server could
	 * not be reached, refused the call or sent no XML.
	 */
	public static ConfParam executeRequest(Env env, String classname, String action, String strXml)
	{
		ByteBuffer bbReturn = new ByteBuffer();
		if (env.executeRequest(strXml, classname, action, bbReturn) != 0)
			return null;
		ConfParam cp = new ConfParam();
		try
		{
			// The reply is decoded as UTF-8, matching what RemoteAPIServer.reply writes. A result
			// of 1 from OpenString counts as unparsable.
			if (cp.OpenString(new String(bbReturn.getBuffer(), "utf-8")) == 1)
				return null;
		}
		catch (Exception e)
		{
			return null;
		}
		return cp;
	}

	/**
	 * Client side: the code of a reply's result, shared by the R_* clients whose calls only
	 * change something: 0 ok, -1 no reply (transport failure, refused call, not XML), 1 notexist
	 * (or noexist, nouser), 2 exist, 3 any other result (fail, noaction ...).
	 */
	public static int getResultCode(ConfParam cp)
	{
		if (cp == null)
			return -1;
		// The result is trimmed and lower-cased, so " OK" counts as ok.
		String res = cp.GetParamString("response.result").trim().toLowerCase();
		if (res.equals("ok"))
			return 0;
		// Three spellings of a missing user or object all map to 1.
		if (res.equals("notexist") || res.equals("noexist") || res.equals("nouser"))
			return 1;
		if (res.equals("exist"))
			return 2;
		return 3;
	}
}
