/*
 * Turns an IndexResultSet from the search index into a page of ArchiveSearchEntity hits with
 * paging data (total, start, end, time used), and moves that page to and from JSON. The
 * constructor maps index fields onto entities one document at a time. toJson nests each entity's
 * JSON under "msg" beside the paging values, and toSearchResultSet rebuilds a set from such an
 * object.
 */
package dorvetix.archive.aloneserver.client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.util.Folder;
import dorvetix.util.Util;

import ixletec.search.IndexDoc;
import ixletec.search.IndexResultSet;

public class ArchiveSearchResultSet
{
	public ArrayList reLists = new ArrayList();
	public ArchiveSearchResultSet(IndexResultSet srs)
	{
		m_length = srs.m_length;
		m_start = srs.m_start;
		m_end = srs.m_end;
		usedtime = srs.m_usedtime;
		
		int iSize = srs.m_alDoc.size();
		int i,k;
		
		IndexDoc idoc = null;
		ArchiveSearchEntity tempEntity = null;
		for(i=0;i < iSize;i++)
		{
			idoc = (IndexDoc)srs.m_alDoc.get(i);
			tempEntity = new ArchiveSearchEntity();
			tempEntity.sMsgid = idoc.getFieldValue("msgid");
			tempEntity.sSubject = idoc.getFieldValue("subject");
			tempEntity.sContent = idoc.getFieldValue("content");
			tempEntity.sFrom = idoc.getFieldValue("from");
			tempEntity.sTo = idoc.getFieldValue("to");
			tempEntity.ssRealfrom = idoc.getFieldValues("realfrom");
			tempEntity.ssRealto = idoc.getFieldValues("realto");
			// Multiple realfrom values are joined with semicolons, so ["a@x", "b@y"] gives
			// "a@x;b@y". When the field is absent, sRealfrom keeps the empty string set by the
			// entity constructor.
			if(tempEntity.ssRealfrom != null)
			{
				for(k=0;k < tempEntity.ssRealfrom.length;k++)
				{
					if(k == 0)
					{
						tempEntity.sRealfrom = tempEntity.ssRealfrom[k];
					}
					else
					{
						tempEntity.sRealfrom = tempEntity.sRealfrom + ";" + tempEntity.ssRealfrom[k];
					}
				}
			}
			if(tempEntity.ssRealto != null)
			{
				for(k=0;k < tempEntity.ssRealto.length;k++)
				{
					if(k == 0)
					{
						tempEntity.sRealto = tempEntity.ssRealto[k];
					}
					else
					{
						tempEntity.sRealto = tempEntity.sRealto + ";" + tempEntity.ssRealto[k];
					}
				}
			}
			// The four address strings go through Util.htmlspecialchars only after joining, so
			// each joined string is processed once.
			tempEntity.sFrom = Util.htmlspecialchars(tempEntity.sFrom,false,false);
			tempEntity.sTo = Util.htmlspecialchars(tempEntity.sTo,false,false);
			tempEntity.sRealfrom = Util.htmlspecialchars(tempEntity.sRealfrom,false,false);
			tempEntity.sRealto = Util.htmlspecialchars(tempEntity.sRealto,false,false);
			
			tempEntity.sDatafile = idoc.getFieldValue("datafile");
			
			tempEntity.sArchivetype = idoc.getFieldValue("archivetype");
			
			// 增加邮件大小
			String sSize = null;
			// A missing or unparsable size is ignored and lSize stays 0.
			try
			{
				sSize = idoc.getFieldValue("size");
				tempEntity.lSize = Util.getLong4String(sSize);
			}
			catch (Exception e)
			{
			}
			
			tempEntity.sDate = "";
			try
			{
				// Both dates are parsed from fourteen-digit yyyyMMddHHmmss text. If showdate fails
				// to parse, both stay empty; a comparedate failure keeps the sDate already set.
				SimpleDateFormat secondFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				tempEntity.sDate = Util.getString4DateTime(secondFormat.parse(idoc.getFieldValue("showdate")));
				tempEntity.sCompareDate = Util.getString4DateTime(secondFormat.parse(idoc.getFieldValue("comparedate")));
			}
			catch (Exception e)
			{
			}
			
			// Guards against a null from Util.getString4DateTime so that sDate is never null.
			if(tempEntity.sDate == null)
			{
				tempEntity.sDate = "";
			}
			
			tempEntity.sMsguid = idoc.getFieldValue("msguid");
			String[] fs = idoc.getFieldValues("attachment");
			// Unlike the address fields, attachment names are joined with spaces, and sAttachment
			// is null rather than empty when the document has no attachment values.
			tempEntity.sAttachment = null;
			if(fs != null)
			{
				for(k=0;k < fs.length;k++)
				{
					if(tempEntity.sAttachment == null)
					{
						tempEntity.sAttachment = fs[k];
					}
					else
					{
						tempEntity.sAttachment += " " + fs[k];
					}
				}
			}
			reLists.add(tempEntity);
		}
	}
	public ArchiveSearchResultSet()
	{
		
	}
	private long m_length = 0;
	private int m_start = 0,m_end = 10;
	
	public long length()
	{ 
		return m_length; 
	}
	
	public int start()
	{ 
		return m_start; 
	}
	
	public int end()
	{ 
		return m_end; 
	}
	
	public long usedtime;

	public String query = "";

	/**
	 * The query string is not written, although toSearchResultSet reads a query key. The paging
	 * keys are put after the loop, so an exception inside the loop returns an object without them.
	 */
	public JSONObject toJson()
	{
		JSONObject jsonObj = new JSONObject();
		
		JSONArray ja = new JSONArray();		
		
		ArchiveSearchEntity tempEntity = null;
		Folder tempFolder = null;
		
		long iTotal = length();
		int iStart = start();
		int iEnd = end();
		long iUsedtime = usedtime;
		
		int iSize = reLists.size();
		
		try
		{
			for(int k=0;k < iSize;k++)
			{
				JSONObject jso = new JSONObject();
				
				tempEntity = (ArchiveSearchEntity)reLists.get(k);
				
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
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Paging values are read first. If the msg array is missing or an element fails, the set is
	 * returned with the entries read so far. An entity that fails its own parse is added as a null
	 * element.
	 */
	public static ArchiveSearchResultSet toSearchResultSet(JSONObject jsonObj)
	{
		if (jsonObj == null)
		{
			return null;
		}
		ArchiveSearchResultSet srs = new ArchiveSearchResultSet();
		try
		{
			srs.m_start = JSONUtil.getIntValue(jsonObj, "start");
			srs.m_end = JSONUtil.getIntValue(jsonObj, "end");
			srs.m_length = JSONUtil.getIntValue(jsonObj, "total");
			srs.usedtime = JSONUtil.getLongValue(jsonObj, "usedtime");
			srs.query = JSONUtil.getStringValue(jsonObj, "query");
			
			JSONArray jaEntrys = null;
			try
			{
				// 列表缺失或解析出错时，返回已读取的结果集
				jaEntrys = jsonObj.getJSONArray("msg");
				int iLen = jaEntrys.length();
				for (int i = 0;i < iLen;i++)
				{
					JSONObject jsonEntry = jaEntrys.getJSONObject(i);
					ArchiveSearchEntity tempEntity = ArchiveSearchEntity.toArchiveSearchEntity(jsonEntry);
					srs.reLists.add(tempEntity);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return srs;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return srs;
	}
}
