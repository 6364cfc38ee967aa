/*
 * Server side of the file-list query. It reads four bounds, keeps only the non-empty ones as
 * filters, and asks ArchiveEngine for both the matching ArchiveFile list and a separate matching
 * count. The reply carries each file's toJson form under "archivefilelist", the count under
 * "total" and retcode 0. The result is logged in Chinese or English depending on
 * ServerConf.i_LOG_LANGUAGE. On an exception, no retcode is written.
 */
package dorvetix.archive.aloneserver.cmd;

import java.util.Hashtable;
import java.util.List;

import dorvetix.archive.ArchiveEngine;
import dorvetix.archive.ArchiveFile;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.util.TMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import ixletec.jsonserver.JSONCommand;
import ixletec.log.SessionIDAdmin;

public class GetFileListCmd implements JSONCommand
{
    public JSONObject process(JSONObject jsonParam)
    {
        JSONObject jsonRet = new JSONObject();
        try{
            String start_item = JSONUtil.getStringValue(jsonParam, "start_item");
            String end_item = JSONUtil.getStringValue(jsonParam, "end_item");
            String start_time = JSONUtil.getStringValue(jsonParam, "start_time");
            String end_time = JSONUtil.getStringValue(jsonParam, "end_time");
            Hashtable hsParam = new Hashtable();
            // Empty strings are left out of hsParam, so that bound places no limit on the engine
            // query.
            if(!start_item.equals("")){
                hsParam.put("start_item",start_item);
            }
            if(!end_item.equals("")){
                hsParam.put("end_item",end_item);
            }
            if(!start_time.equals("")){
                hsParam.put("start_time",start_time);
            }
            if(!end_time.equals("")){
                hsParam.put("end_time",end_time);
            }
            List list=ArchiveEngine.getArchiveFileList(hsParam);
            // The count comes from its own engine call and is not derived from the list, so
            // "total" can differ from the number of entries sent.
            int total=ArchiveEngine.getArchiveFileCount(hsParam);
            // The array key is only written when at least one file matched. With no matches, the
            // reply has "total" and "retcode" but no "archivefilelist".
            if(list!=null&&list.size()>0){
                JSONArray jsonArray=new JSONArray();
                for(int i=0;i<list.size();i++){
                    ArchiveFile af=(ArchiveFile)list.get(i);
                    jsonArray.put(af.toJson());
                }
                jsonRet.put("archivefilelist",jsonArray);
            }
            jsonRet.put("total",total);
            // Written only after both engine calls and serialization succeed. If they throw, the
            // reply object stays empty.
            jsonRet.put("retcode", 0);
            // Both branches use the same log code and only the text language differs. The same
            // pattern applies in the catch block below.
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) // chinese
            {
                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 1309261407, "获取归档数据文件数量("+total+")");
            } else { // english
                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 1309261407, "archive get file nums("+total+")");
            }
        }catch(Exception e){
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) // chinese
            {
                    MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1, 1309261408, "获取归档数据文件数量错误");
            } else { // english
                    MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1, 1309261408, "archive get file nums error)");
            }
            e.printStackTrace();
        }
        return jsonRet;
    }
}
