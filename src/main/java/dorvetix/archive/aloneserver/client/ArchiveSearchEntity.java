/*
 * Carries one archived mail as a search hit: header strings, joined address lists, attachment
 * text, data file path, archive type and size. toArchiveSearchEntity and toJson map it to JSON
 * keys that often differ from the field names (sRealto is "realTo", lSize is "size"). toJson
 * writes no msguid key, so sMsguid does not survive a round trip, and the two array fields are
 * never written.
 */
package dorvetix.archive.aloneserver.client;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;

public class ArchiveSearchEntity
{
	/** 邮件ID */
	public String sMsgid;
	/** 主题 */
	public String sSubject;
	/** 内容 */
	public String sContent;
	/** 发件人 */
	public String sFrom;
	/** 收件人 */
	public String sTo;
	/** 附件 */
	public String sAttachment;
	/** 服务器标识 */
	public String sMsguid;
	/** 日期 */
	public String sDate;
	/** realto,判断某个地址是否在收件人地址集合时用/with delivers 收件人有重复的 */
	public String sRealto;
	/** realfrom,判断某个地址是否是发 件人地址时用 */
	public String sRealfrom;
	
	/**
	 * These hold the per-address values that the ArchiveSearchResultSet constructor joins into
	 * sRealto and sRealfrom; they stay null after JSON parsing.
	 */
	public String[] ssRealto = null;
	public String[] ssRealfrom = null;
	
	/** 数据包相对地址 */
	public String sDatafile;
	/** 归档数据类型 */
	public String sArchivetype;
	
	public static String ArchiveType_RCPT = "0";
	public static String ArchiveType_SEND = "1";
	public static String ArchiveType_RCPT_SEND = "-1";
	
	/** 邮件大小 */
	public long lSize;
	
	/** 比较时间 */
	public String sCompareDate;
	
	public ArchiveSearchEntity()
	{
		sMsgid = "";
		sSubject = "";
		sContent = "";
		sFrom = "";
		sTo = "";
		sAttachment = "";
		sMsguid = "";
		sDate = "";
		sRealto = "";
		sRealfrom = "";
		ssRealto = null;
		ssRealfrom = null;
		sDatafile = "";
		sArchivetype = "";
		lSize = 0L;
		sCompareDate = "";
	}
	
	/**
	 * Any exception while reading discards the partly filled entity and returns null, unlike
	 * ArchiveFile.getArchiveFile, which returns what it read.
	 */
	public static ArchiveSearchEntity toArchiveSearchEntity(JSONObject jsonObj)
	{
		if (jsonObj == null)
		{
			return null;
		}
		ArchiveSearchEntity se = new ArchiveSearchEntity();
		try
		{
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
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds the JSON form that toArchiveSearchEntity reads. ArchiveSearchResultSet.toJson puts
	 * one of these per hit into its msg array. An exception yields null.
	 */
	public JSONObject toJson()
	{
		JSONObject jso = new JSONObject();
		try
		{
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
			jso.put("content", sContent);
			jso.put("sArchivetype", sArchivetype);
			jso.put("size", lSize);
			
			return jso;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
