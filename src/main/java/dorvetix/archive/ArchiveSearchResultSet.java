/*
 * Holds one page of archive search results along with its paging and timing data. The first
 * constructor turns an index result page into ArchiveSearchEntity objects. It flattens
 * multi-valued fields into strings, HTML-escapes the address fields and reformats dates. toJson
 * writes the page as total, start, end, usedtime and a "msg" array, and toSearchResultSet reads
 * that layout back. The raw list holds ArchiveSearchEntity objects, which toJson casts on the way
 * out.
 */
package dorvetix.archive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.util.Folder;
import dorvetix.util.Util;

import ixletec.lucene.IndexDoc;
import ixletec.lucene.IndexResultSet;

public class ArchiveSearchResultSet {
	/**
	 * 检索结果
	 */
	// 检索结果列表
	public ArrayList reLists = new ArrayList();
	
	// 下一页的起始标志
	private int start = 0;
	
	// 下一页的最后标志
	private int end = 10;
	
	// 总的检索结果数量
	private int length = 0;
	
	// 搜索用时(单位:毫秒)
	public long usedtime = 0;
	public String query = "";

	/**
	 * Each index document becomes one entity. A field that cannot be converted is left at a
	 * default and never drops the document.
	 */
	public ArchiveSearchResultSet(IndexResultSet srs) {
		this.length = srs.m_length;
		this.start = srs.m_start;
		this.end = srs.m_end;

		int iSize = srs.m_alDoc.size();
		IndexDoc idoc = null;
		ArchiveSearchEntity tempEntity = null;
		for (int i = 0; i < iSize; i++) {
			idoc = (IndexDoc) srs.m_alDoc.get(i);
			tempEntity = new ArchiveSearchEntity();
			
			tempEntity.sMsgid = idoc.getFieldValue("msgid");
			tempEntity.sSubject = idoc.getFieldValue("subject");
			tempEntity.sContent = idoc.getFieldValue("content");
			
			tempEntity.sFrom = idoc.getFieldValue("from");
			tempEntity.sTo = idoc.getFieldValue("to");
			
			tempEntity.ssRealfrom = idoc.getFieldValues("realfrom");
			tempEntity.ssRealto = idoc.getFieldValues("realto");
			// Multiple envelope senders are joined with ';', so ["a@x", "b@y"] becomes "a@x;b@y".
			// With no values the field keeps its empty default.
			if (tempEntity.ssRealfrom != null) {
				for (int k = 0; k < tempEntity.ssRealfrom.length; k++) {
					if (k == 0) {
						tempEntity.sRealfrom = tempEntity.ssRealfrom[k];
					} else {
						tempEntity.sRealfrom += ";" + tempEntity.ssRealfrom[k];
					}
				}
			}
			if (tempEntity.ssRealto != null)
				for (int k = 0; k < tempEntity.ssRealto.length; k++) {
					if (k == 0) {
						tempEntity.sRealto = tempEntity.ssRealto[k];
					} else {
						tempEntity.sRealto += ";" + tempEntity.ssRealto[k];
					}
				}
			
			// Escaping runs after the joins so that the combined strings are escaped once. The
			// fields are then ready for HTML display.
			tempEntity.sFrom = Util.htmlspecialchars(tempEntity.sFrom, false, false);
			tempEntity.sTo = Util.htmlspecialchars(tempEntity.sTo, false, false);
			tempEntity.sRealfrom = Util.htmlspecialchars(tempEntity.sRealfrom, false, false);
			tempEntity.sRealto = Util.htmlspecialchars(tempEntity.sRealto, false, false);
			
			tempEntity.sDatafile = idoc.getFieldValue("datafile");	
			tempEntity.sArchivetype = idoc.getFieldValue("archivetype");
				
			// A missing or non-numeric size is ignored, and lSize stays 0.
			try {
				String sSize = idoc.getFieldValue("size");
				tempEntity.lSize = Util.getLong4String(sSize);
			} catch (Exception ex) {
			}
				
			// Both dates are stored as 14-digit yyyyMMddHHmmss stamps. They share one try block,
			// so if showdate fails to parse, comparedate is never parsed either and sDate stays
			// "".
			tempEntity.sDate = "";
			try {
				SimpleDateFormat secondFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				tempEntity.sDate = Util.getString4DateTime(secondFormat
						.parse(idoc.getFieldValue("showdate")));
				tempEntity.sCompareDate = Util.getString4DateTime(secondFormat
						.parse(idoc.getFieldValue("comparedate")));
			} catch (Exception e) {
			}
			if(tempEntity.sDate == null)
				tempEntity.sDate = "";
			
			tempEntity.sMsguid = idoc.getFieldValue("msguid");
			
			String[] fs = idoc.getFieldValues("attachment");
			// Attachment names are joined with single spaces. When the document has no attachment
			// values, sAttachment stays null rather than "".
			tempEntity.sAttachment = null;
			if (fs != null)
				for (int j = 0; j < fs.length; j++) {
					if (tempEntity.sAttachment == null)
						tempEntity.sAttachment = fs[j];
					else
						tempEntity.sAttachment += " " + fs[j];
				}
				// This runs once for every document, not only for those with attachments. The loop
				// body above is a single if/else statement.
				reLists.add(tempEntity);
			
		}
	}

	/**
	 * Used by toSearchResultSet; the paging fields keep their defaults of start 0 and end 10 until
	 * they are overwritten.
	 */
	public ArchiveSearchResultSet() {
	}

	public int length() {
		return this.length;
	}

	public int start() {
		return this.start;
	}

	public int end() {
		return this.end;
	}

	public JSONObject toJson() {
		JSONObject jsonObj = new JSONObject();
		JSONArray ja = new JSONArray();
		ArchiveSearchEntity tempEntity = null;
		Folder tempFolder = null;
		int iTotal = length();
		int iStart = start();
		int iEnd = end();
		long iUsedtime = usedtime;
		int iSize = reLists.size();
		try {
			for (int k = 0; k < iSize; k++) {
				JSONObject jso = new JSONObject();
				tempEntity = (ArchiveSearchEntity) reLists.get(k);
				String sAttachment = "";
				if(tempEntity.sAttachment != null)
				{
					sAttachment = tempEntity.sAttachment;
				}
				jso = tempEntity.toJson();
				ja.put(jso);
			}
			jsonObj.put("total", iTotal);
			jsonObj.put("start", iStart);
			jsonObj.put("end", iEnd);		
			jsonObj.put("usedtime", iUsedtime);
			jsonObj.put("msg", ja);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObj;
	}

	/**
	 * A bad "msg" array is reported and skipped, so the set is still returned with its paging data
	 * and any entries read before the failure.
	 */
	public static ArchiveSearchResultSet toSearchResultSet(JSONObject jsonObj) {
		if (jsonObj == null) {
			return null;
		}
		ArchiveSearchResultSet srs = new ArchiveSearchResultSet();
		try {
			srs.start = JSONUtil.getIntValue(jsonObj, "start");
			srs.end = JSONUtil.getIntValue(jsonObj, "end");
			srs.length = JSONUtil.getIntValue(jsonObj, "total");
			srs.usedtime = JSONUtil.getLongValue(jsonObj, "usedtime");
			srs.query = JSONUtil.getStringValue(jsonObj, "query");

			JSONArray jaEntrys = null;
			try {
				jaEntrys = jsonObj.getJSONArray("msg");
				int iLen = jaEntrys.length();
				for (int i = 0; i < iLen; i++) {
					JSONObject jsonEntry = jaEntrys.getJSONObject(i);
					ArchiveSearchEntity tempEntity = ArchiveSearchEntity.toArchiveSearchEntity(jsonEntry);
					srs.reLists.add(tempEntity);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return srs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
