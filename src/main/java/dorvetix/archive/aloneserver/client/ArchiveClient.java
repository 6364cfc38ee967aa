/*
 * A static client that turns each archive operation into a named JSON command and sends it through
 * one shared CmdJsonHelp. init must run first, because m_cjh stays null until then. Each method
 * puts its arguments into a JSONObject, calls execute with a command name, and reads the reply.
 * The first three methods and search check "retcode"; recover and patchrestore return the reply's
 * own code field. Any exception is caught inside the method and turned into that method's failure
 * value (1, null or an empty list), so callers never see it.
 */
package dorvetix.archive.aloneserver.client;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import dorvetix.archive.ArchiveFile;
import dorvetix.archive.ArchiveSearchResultSet;
import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.util.IntObj;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

import ixletec.jsonserver.client.CmdJsonHelp;

public class ArchiveClient
{
    /**
     * Helper shared by every command. If a method runs before init, the call on this null field
     * throws inside that method's try block, and the method returns its failure value.
     */
    private static CmdJsonHelp m_cjh = null;
    /**
     * Makes init run once, so later calls keep the first helper and its connection settings.
     */
    private static boolean m_bInit = false;

    public static void init()
    {
	if (!m_bInit) {
            m_cjh = new CmdJsonHelp("ArchiveClient");
            m_cjh.setEnv(ServerConf.s_ARCHIVECLIENT_SERVER_IP, 
			 ServerConf.i_ARCHIVECLIENT_SERVER_PORT,
			 ServerConf.s_ARCHIVECLIENT_USERNAME,
			 ServerConf.s_ARCHIVECLIENT_PASSWORD,
			 20,
			 MailMain.s_log);
            m_bInit = true;
	}
    }

    public static int rebuildIndex(String[] datafiles) throws Exception
    {
	// A null array returns 0 (the success value) without contacting the server. An empty array
	// still sends a request, with an empty filename list.
	if (datafiles == null) {
	    return 0;
	}
        try {
            JSONObject jsonParam=new JSONObject();
            IntObj ioRet=new IntObj();
            JSONArray filenames = new JSONArray();
            for (int i = 0; i < datafiles.length; i++) {
                filenames.put(datafiles[i]);
            }
            jsonParam.put("archivedatafilenames",filenames);
            JSONObject jsonRet=m_cjh.execute("rebuildindex",jsonParam,ioRet);
            // No reply, a non-zero retcode and an exception (through the return after the catch)
            // all map to 1. Only retcode 0 gives 0.
            if (jsonRet == null) {
                return 1;
            }
            
            int iRetCode=jsonRet.getInt("retcode");
            if (iRetCode != 0) {
                return 1;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }
    
    /**
     * Returns the path the server sends under "archivefile". It returns null on no reply, on a
     * non-zero retcode or on any exception.
     */
    public static String findArchiveFile(String filename)
    {
        String archivfile = null;
        try {
            JSONObject jsonParam=new JSONObject();
            IntObj ioRet=new IntObj();
            JSONArray filenames = new JSONArray();
            jsonParam.put("filename",filename);
            JSONObject jsonRet=m_cjh.execute("findarchivefile",jsonParam,ioRet);
            if (jsonRet == null) {
                return null;
            }
            
            int iRetCode=jsonRet.getInt("retcode");
            if (iRetCode != 0) {
                return null;
            }
            archivfile=jsonRet.getString("archivefile");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return archivfile;
    }

    public static List getFileList(String start_item, String end_item, String start_time, String end_time, 
                                   IntObj ioCount) throws Exception
    {
        // Starts empty and is returned as-is on every failure path, so callers get an empty list,
        // never null.
        List retList = new ArrayList();
        try {
            JSONObject jsonParam=new JSONObject();
            IntObj ioRet=new IntObj();
            JSONArray filenames = new JSONArray();
            jsonParam.put("start_item",start_item);
            jsonParam.put("end_item",end_item);
            jsonParam.put("start_time",start_time);
            jsonParam.put("end_time",end_time);
            
            JSONObject jsonRet=m_cjh.execute("getfilelist",jsonParam,ioRet);
            if (jsonRet == null) {
                return retList;
            }
            
            int iRetCode=jsonRet.getInt("retcode");
            if (iRetCode != 0) {
                return retList;
            }
            
            JSONArray jsonArray = jsonRet.getJSONArray("archivefilelist");
            if (jsonArray != null && jsonArray.length() > 0) {
                int iSize = jsonArray.length();
                for (int i = 0; i < iSize; i++) {
                    JSONObject jsonArchiveFile = jsonArray.getJSONObject(i);
                    // Entries that ArchiveFile.getArchiveFile cannot build (it returns null) are
                    // skipped, so the list can be shorter than the server's array.
                    ArchiveFile af = ArchiveFile.getArchiveFile(jsonArchiveFile);
                    if (af != null) {
                        retList.add(af);
                    }
                }
            }
            // ioCount is only written when every earlier step succeeds. On no reply, a non-zero
            // retcode or an exception, it keeps whatever value the caller passed in.
            ioCount.i = jsonRet.getInt("total");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retList;
    }
    
    public static ArchiveSearchResultSet search(UserInfo userinfo, 
                                                String strQuery, 
                                                int iStart, 
                                                Hashtable hsParam,
                                                int iPagesize)
    {
        ArchiveSearchResultSet srs = null;
        JSONObject jsonParam=new JSONObject();
        IntObj ioRet=new IntObj();
        try {
            // A null userinfo throws here. The exception is logged under code 12225 and null is
            // returned.
            jsonParam.put("username",userinfo.getUid());
            jsonParam.put("domain",userinfo.domain);
            if (strQuery != null) {
                jsonParam.put("query",strQuery);
            }
            jsonParam.put("start",iStart);
            jsonParam.put("pagesize",iPagesize);
            jsonParam.put("params", JSONUtil.hs2JSONObject(hsParam));
            JSONObject jsonRet=m_cjh.execute("searchArchive",jsonParam,ioRet);
            if(jsonRet==null){
                // The log codes separate the failure kinds: 12223 means no reply, 12224 means a
                // non-zero retcode and 12225 means an exception. Each path returns null.
                MailMain.s_log.log("0", 3, 12223, userinfo.getUseraccount_str()+" fail to search archive");
                return null;
            }
            int iRetCode=jsonRet.getInt("retcode");
            if (iRetCode != 0) {
                MailMain.s_log.log("0", 3, 12224, userinfo.getUseraccount_str()+" fail to search archive");
                return null;
            }
            JSONObject jsonEntry = jsonRet.getJSONObject("SearchResultSet");
            srs = ArchiveSearchResultSet.toSearchResultSet(jsonEntry);
        } catch (Exception e) {
            MailMain.s_log.log("0",3,12225,e);
            e.printStackTrace();
        }
        return srs;
    }
    
    public static int recover(UserInfo userinfo, String msgids, String realtos, 
                              String receiverLists, boolean bOnlyrecoverrcpt)
    {
        JSONObject jsonParam=new JSONObject();
        IntObj ioRet=new IntObj();
        // Default result. It stays 1 when there is no reply, when the reply lacks the key, or when
        // any exception occurs.
        int iRet = 1;
        try {
            jsonParam.put("username",userinfo.getUid());
            jsonParam.put("domain",userinfo.domain);
            jsonParam.put("bOnlyrecoverrcpt", bOnlyrecoverrcpt);
            jsonParam.put("msgids", msgids);
            jsonParam.put("realtos", realtos);
            jsonParam.put("receiverLists", receiverLists);
            JSONObject jsonRet=m_cjh.execute("archiveRecover",jsonParam,ioRet);
            if(jsonRet!=null){
                // The reply's "retcde" value is returned unchanged, with no check against zero.
                iRet = jsonRet.getInt("retcde");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iRet;
    }
    
    public static int patchrestore(String starttime, String endtime, 
                                   String archivetype, String user,
                                   String restoretype, String restoredir)
    {
        int iRet = 1;
        JSONObject jsonParam=new JSONObject();
        IntObj ioRet=new IntObj();
        try {
            jsonParam.put("starttime",starttime);
            jsonParam.put("endtime",endtime);
            jsonParam.put("archivetype",archivetype);
            jsonParam.put("user",user);
            jsonParam.put("restoretype",restoretype);
            jsonParam.put("restoredir",restoredir);
            JSONObject jsonRet=m_cjh.execute("patchrestore",jsonParam,ioRet);
            if(jsonRet!=null){
                // Reads the "retCde" key that PatchrestoreCmd writes: 0 means every resolved
                // account was searched, -1 means at least one account's search failed, and 3 means
                // no account was resolved. If that command's outer catch fires, the key is
                // missing, getInt throws and 1 is kept.
                iRet = jsonRet.getInt("retCde");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iRet;
    }
}
