package dorvetix.api.remote.message;

import dorvetix.util.Param;
import dorvetix.util.Util;

/**
 * Summary of one message as the remote API lists it (R_MessageAdmin): one &lt;message&gt; element
 * of a reply with the sub-elements msgid, from, to, subject, date, size.
 */
public class R_Message
{
	public String MsgId		= "";
	public String From		= "";
	public String To		= "";
	public String Subject	= "";
	public String Date		= "";
	public long Size		= 0L;

	static R_Message decode(Param param)
	{
		R_Message rm = new R_Message();
		rm.MsgId = Util.nullToEmpty(param.getSubParamString("msgid"));
		rm.From = Util.nullToEmpty(param.getSubParamString("from"));
		rm.To = Util.nullToEmpty(param.getSubParamString("to"));
		rm.Subject = Util.nullToEmpty(param.getSubParamString("subject"));
		rm.Date = Util.nullToEmpty(param.getSubParamString("date"));
		// If reading or parsing size throws for any reason, such as text that is not a whole
		// number or is beyond the long range, Size stays 0 and the fields read above are still
		// returned.
		try
		{
			rm.Size = Long.parseLong(param.getSubParamString("size").trim());
		}
		catch (Exception e)
		{
		}
		return rm;
	}
}
