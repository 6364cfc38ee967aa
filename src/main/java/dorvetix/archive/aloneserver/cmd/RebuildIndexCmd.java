/*
 * Rebuilds archive indexes for the data files named in the request's archivedatafilenames array.
 * process copies the names into a String array, logs the request in the configured log language
 * and passes them to rebuildIndex. rebuildIndex walks the shared ArchiveEngine.m_alArchiveItmes
 * list; for each name whose file is in an item's data folder, it deletes the old index and
 * reprocesses the data file together with its arcdig file. isInsideFolder keeps names from
 * resolving outside that folder. Success returns retcode 0, and any exception makes process return
 * null.
 */
package dorvetix.archive.aloneserver.cmd;

import java.io.File;
import java.io.IOException;

import dorvetix.archive.ArchiveEngine;
import dorvetix.archive.ArchiveItem;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.jsonserver.JSONCommand;
import ixletec.log.SessionIDAdmin;

public class RebuildIndexCmd implements JSONCommand{
	/**
	 * 重新建立归档索引
	 */
	public JSONObject process(JSONObject jsonParam){
		// Stays null unless the rebuild finishes, so any exception below, including one rethrown
		// from rebuildIndex, makes the caller receive null instead of a JSON object.
		JSONObject jsonRet = null;
		try{

			JSONArray filenames = JSONUtil.getJSONArray(jsonParam,"archivedatafilenames");
			int iLen = filenames.length();
			String[] strsFilename = new String[iLen];
			for(int i=0;i<iLen;i++)strsFilename[i] = filenames.getString(i);
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(SessionIDAdmin.getSessionID(),3,1309251752," 重建归档索引文件 "+filenames.toString());
			}else{
				MailMain.s_log.log(SessionIDAdmin.getSessionID(),3,1309251752," rebuild archiveindex"+filenames.toString());
			}
			this.rebuildIndex(strsFilename);
			jsonRet = new JSONObject();
			jsonRet.put("retcode",0);
			return jsonRet;
		}catch(Exception e){
			e.printStackTrace();
		}
		return jsonRet;
	}

	private void rebuildIndex(String []strsFilename){

		String[] dataFileList = strsFilename;
		if (dataFileList == null){
			return;
		}
		int g=0;
		try{

			// The outer loop runs once per archive item, so the summary log at its end is written
			// once per item, not once per request.
			int iAiSize = ArchiveEngine.m_alArchiveItmes.size();
			for(g=0;g<iAiSize;g++){
				ArchiveItem ai = (ArchiveItem)ArchiveEngine.m_alArchiveItmes.get(g);
				String dataPath = ai.m_Path + SysConts.FILE_SEPARATOR + "data" + SysConts.FILE_SEPARATOR;
				for (int i = 0; i < dataFileList.length; i++) {
					// Both the data file and its "arcdig" counterpart must resolve inside this
					// item's data folder; null names, names that escape the folder and names
					// whose data file is not in this item's folder are skipped.
					if(dataFileList[i] == null
							|| !new File(dataPath + dataFileList[i]).exists()
							|| !isInsideFolder(dataPath, dataPath + dataFileList[i])
							|| !isInsideFolder(dataPath, dataPath + Util.replace(dataFileList[i],"arcdata","arcdig"))){
						continue;
					}
					try{
						// A failure to delete the old index is only printed, and the rebuild of
						// this file still goes ahead.
						ArchiveEngine.deleteArchiveIndex(dataFileList[i]);
						if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
							MailMain.s_log.log(SessionIDAdmin.getSessionID(),3,12590," 删除原来的归档索引："+dataFileList[i]);
						}else{
							MailMain.s_log.log(SessionIDAdmin.getSessionID(),3,12590," delete old archiveindex:"+dataFileList[i]);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					// The arcdig path comes from the data file name with arcdata replaced by
					// arcdig. For example, x.arcdata becomes x.arcdig in the same data folder.
					String m_digFileName = Util.replace(dataFileList[i],"arcdata","arcdig");
					if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
						MailMain.s_log.log(SessionIDAdmin.getSessionID(),3,12590," 开始重建归档索引，归档文件:"+dataFileList[i]);
					}else{
						MailMain.s_log.log(SessionIDAdmin.getSessionID(),3,12590," start to rebuildarchiveindex use archivefile:"+dataFileList[i]);
					}
					// Each listed name is tried against every archive item's data folder and is
					// processed only where its data file exists.
					ArchiveEngine.processArchiveFile(ai,dataPath + m_digFileName, dataPath + dataFileList[i], 0L, false, null);

					if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
						MailMain.s_log.log(SessionIDAdmin.getSessionID(),3,1311071057," 成功重建归档索引，归档文件:"+dataFileList[i]);
					}else{
						MailMain.s_log.log(SessionIDAdmin.getSessionID(),3,1311071057," success to rebuildarchiveindex use archivefile:"+dataFileList[i]);
					}
				}
				if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log(SessionIDAdmin.getSessionID(),3,12590," 成功重建全部归档索引");
				}else{
					MailMain.s_log.log(SessionIDAdmin.getSessionID(),3,12590," success to all  rebuildarchiveindex");
				}
			}
		} catch (Exception e) {
			MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,12493,e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first, and a
	 * trailing separator is added to the folder. For example, /a/data/../x becomes /a/x, which
	 * does not start with /a/data/, so the result is false. The separator also stops /a/data2/y
	 * from matching /a/data. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String file){
		try{
			String base = new File(folder).getCanonicalPath();
			String target = new File(file).getCanonicalPath();
			if(!base.endsWith(File.separator)){
				base = base + File.separator;
			}
			return target.startsWith(base);
		}catch(IOException e){
			return false;
		}
	}
}
