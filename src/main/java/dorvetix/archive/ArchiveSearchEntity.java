/*
 * Holds one archive search hit as plain strings, plus a numeric size. The hit is either built from
 * an index document by ArchiveSearchResultSet, or rebuilt from JSON. toJson and
 * toArchiveSearchEntity use the same key set, so a serialized entity reads back with the same
 * string and size values.
 */
package dorvetix.archive;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;

public class ArchiveSearchEntity {
	/**
	 * 检索结果实体
	 */
	// 邮件唯一标识
	public String sMsgid = "";
	// 邮件主题
	public String sSubject = "";
	// 邮件内容
	public String sContent = "";
	// 发件人
	public String sFrom = "";
	// 收件人
	public String sTo = "";
	// 附件
	public String sAttachment = "";
	// 邮件id
	public String sMsguid = "";
	// 邮件的发送或接收日期
	public String sDate = "";
	// 邮件实际收件人(RCPT TO)
	public String sRealto = "";
	
	public String sRealfrom = "";
	
	/**
	 * Raw multi-valued recipient list; sRealto carries the same values joined by ';'. Neither
	 * array is written by toJson or restored by toArchiveSearchEntity.
	 */
	public String[] ssRealto = null;
	
	/**
	 * Raw multi-valued sender list; sRealfrom carries the joined form. It is lost on a JSON round
	 * trip, as ssRealto is.
	 */
	public String[] ssRealfrom = null;
	// 存档文件相对路径
	public String sDatafile = "";
	
	// 归档类型
	public static String ArchiveType_RCPT = "0";
	
	public static String ArchiveType_SEND = "1";
	
	public static String ArchiveType_RCPT_SEND = "-1";
	
	/**
	 * Expected to hold one of the ArchiveType_ string codes above.
	 */
	public String sArchivetype = "";
	
	public long lSize = 0;
	
	public String sCompareDate = "";//比较短的日期
	
	public ArchiveSearchEntity() {

	}

	/**
	 * The JSON keys differ from the field names, for example "realTo" fills sRealto and "size"
	 * fills lSize, so a key renamed here must also be renamed in toJson.
	 */
	public static ArchiveSearchEntity toArchiveSearchEntity(JSONObject jsonObj) {
		if (jsonObj == null) {
			return null;
		}
		ArchiveSearchEntity se = new ArchiveSearchEntity();
		try {
			se.sMsgid = JSONUtil.getStringValue(jsonObj, "msgid");
			se.sSubject = JSONUtil.getStringValue(jsonObj, "subject");
			se.sContent = JSONUtil.getStringValue(jsonObj, "content");
			se.sFrom = JSONUtil.getStringValue(jsonObj, "from");
			se.sTo = JSONUtil.getStringValue(jsonObj, "to");
			se.sAttachment = JSONUtil.getStringValue(jsonObj, "sAttachment");
			se.sMsguid = JSONUtil.getStringValue(jsonObj, "msguid");
			se.sDate = JSONUtil.getStringValue(jsonObj, "date");
			se.sRealto = JSONUtil.getStringValue(jsonObj, "realTo");
			se.sRealfrom = JSONUtil.getStringValue(jsonObj, "realFrom");
			se.sDatafile = JSONUtil.getStringValue(jsonObj, "sDatafile");
			se.sArchivetype = JSONUtil.getStringValue(jsonObj, "sArchivetype");
			se.lSize = JSONUtil.getLongValue(jsonObj, "size");
			se.sCompareDate = JSONUtil.getStringValue(jsonObj, "compareDate");
			return se;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any put failure discards the whole object and returns null.
	 */
	public JSONObject toJson() {
		JSONObject jso = new JSONObject();
		try {
			jso.put("msgid", sMsgid);
			jso.put("sDatafile", sDatafile);
			jso.put("realFrom", sRealfrom);
			jso.put("realTo", sRealto);
			jso.put("from", sFrom);
			jso.put("to", sTo);
			jso.put("date", sDate);
			jso.put("compareDate", sCompareDate);
			jso.put("subject", sSubject);
			jso.put("sAttachment", sAttachment);
			jso.put("msguid", sMsguid);
			jso.put("content", sContent);
			jso.put("sArchivetype", sArchivetype);
			jso.put("size", lSize);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return jso;
	}
}
