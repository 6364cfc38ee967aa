/*
 * Carries summary details of one archive file, including its name, byte size with display text,
 * mail count and begin and end times. toJson and getArchiveFile convert it to and from a JSON
 * object with identical key names, so either side can read what the other writes.
 */
package dorvetix.archive;

import org.json.JSONObject;

public class ArchiveFile {
	public String fileName = "";
	public long fileSize = 0;
	public String fileSizeDesc = "";
	public long mailCount = 0;
	public String    archiveBeginTime = "";			
	public String    archiveEndTime = "";
	
	/**
	 * Returns null rather than a partial object if any put throws.
	 */
	public JSONObject toJson(){
		JSONObject jsonRet = new JSONObject();
		try{
			jsonRet.put("fileName",fileName);
			jsonRet.put("fileSize",fileSize);
			jsonRet.put("fileSizeDesc", fileSizeDesc);
			jsonRet.put("mailCount", mailCount);
			jsonRet.put("archiveBeginTime", archiveBeginTime);
			jsonRet.put("archiveEndTime", archiveEndTime);
			return jsonRet;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A missing or mistyped key throws partway through; the exception is printed and the object is
	 * still returned, keeping the defaults for every field not yet read.
	 */
	public static ArchiveFile getArchiveFile(JSONObject json) {
		if (json == null) return null;
		ArchiveFile af = new ArchiveFile();
		try{
			af.fileName = json.getString("fileName");
			af.fileSize = json.getLong("fileSize");
			af.fileSizeDesc = json.getString("fileSizeDesc");
			af.mailCount = json.getLong("mailCount");
			af.archiveBeginTime = json.getString("archiveBeginTime");
			af.archiveEndTime = json.getString("archiveEndTime");
		}catch (Exception e) {
			e.printStackTrace();
		}
    	return af;
	}
}
