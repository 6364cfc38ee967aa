/*
 * Searches each ArchiveItem in ArchiveEngine's list, in list order, for the requested name inside
 * that item's "data" directory, and returns the first path that exists with retcode 0. isInside
 * compares canonical paths, so a name that resolves outside the data directory (for example
 * through "..") is skipped. Any exception stops the search, and both that case and no match reply
 * with retcode 1.
 */
package dorvetix.archive.aloneserver.cmd;

import java.io.File;
import java.io.IOException;

import dorvetix.archive.ArchiveEngine;
import dorvetix.archive.ArchiveItem;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.util.SysConts;

import ixletec.jsonserver.JSONCommand;

public class FindArchiveFileCmd implements JSONCommand
{
    public JSONObject process(JSONObject jsonParam){
	JSONObject jsonRet = new JSONObject();
	String strFile = null;
	try {
	    String filename = JSONUtil.getStringValue(jsonParam, "filename");
        

	    int iAiSize = ArchiveEngine.m_alArchiveItmes.size();
	    for (int g=0; g<iAiSize; g++)
	    {
		ArchiveItem ai = (ArchiveItem)ArchiveEngine.m_alArchiveItmes.get(g);
		String strTemp = ai.m_Path 
		                   + SysConts.FILE_SEPARATOR 
		                   + "data" 
		                   + SysConts.FILE_SEPARATOR 
		                   + filename;
	    
		File file= new File(strTemp);
		File dataDir = new File(ai.m_Path 
		                        + SysConts.FILE_SEPARATOR 
		                        + "data");
		// The constructed path must stay under this item's data directory, or the file is not even
		// checked for existence.
		if (!isInside(dataDir, file)) {
		    continue;
		}
		if (file.exists()) {
		    jsonRet.put("archivefile", strTemp);
		    jsonRet.put("retcode", 0);
		    return jsonRet;
		}
	    }
        
	} catch (Exception e) {
	}
    

	try {
	    // Reached when no item had the file, or when an exception ended the loop.
	    jsonRet.put("retcode", 1);
	} catch (Exception e){
	}
    
	return jsonRet;
    }

    private static boolean isInside(File base, File file) throws IOException
    {
	String basePath = base.getCanonicalPath();
	String filePath = file.getCanonicalPath();
	// The trailing separator makes a sibling such as "/a/data2/x" fail the prefix test against
	// "/a/data". With "/a/data/", only real children pass.
	if (!basePath.endsWith(File.separator)) {
	    basePath = basePath + File.separator;
	}
	return filePath.startsWith(basePath);
    }
}
