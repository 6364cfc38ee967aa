/*
 * Holds the metadata of one archive data file (name, byte size and its text form, mail count,
 * archive begin and end time) and maps it to and from a JSON object with the same six keys, so
 * getArchiveFile can read back what toJson writes.
 */
package dorvetix.archive.aloneserver.client;

import org.json.JSONObject;

public class ArchiveFile
{
	/** 数据包文件名 */
	public String fileName;
	/** 文件大小，字节数 */
	public long fileSize;
	/** 文件大小的字符串描述，如：9.22M，3.16G */
	public String fileSizeDesc;
	/** 邮件数量 */
	public long mailCount;
	/** 文件开始归档时间 */
	public String archiveBeginTime;
	/** 文件结束归档时间 */
	public String archiveEndTime;
	
	public ArchiveFile()
	{
		fileName = "";
		fileSize = 0;
		fileSizeDesc = "";
		mailCount = 0;
		archiveBeginTime = "";
		archiveEndTime = "";
	}
	
	public JSONObject toJson()
	{
		JSONObject jsonRet = new JSONObject();
		try
		{
			jsonRet.put("fileName", fileName);
			jsonRet.put("fileSize", fileSize);
			jsonRet.put("fileSizeDesc", fileSizeDesc);
			jsonRet.put("mailCount", mailCount);
			jsonRet.put("archiveBeginTime", archiveBeginTime);
			jsonRet.put("archiveEndTime", archiveEndTime);
			return jsonRet;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Keys are read in field order. A missing or mistyped key throws from org.json; the exception
	 * is logged and the object is still returned, with earlier fields parsed and later ones left
	 * at their defaults.
	 */
	public static ArchiveFile getArchiveFile(JSONObject json)
	{
		if (json == null)
		{
			return null;
		}
		ArchiveFile af = new ArchiveFile();
		try
		{
			af.fileName = json.getString("fileName");
			af.fileSize = json.getLong("fileSize");
			af.fileSizeDesc = json.getString("fileSizeDesc");
			af.mailCount = json.getLong("mailCount");
			af.archiveBeginTime = json.getString("archiveBeginTime");
			af.archiveEndTime = json.getString("archiveEndTime");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return af;
	}
}
