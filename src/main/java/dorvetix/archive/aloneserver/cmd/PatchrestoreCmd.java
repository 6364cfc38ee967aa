/*
 * Batch restore or dump of archived mail. The time range, archive type and user from the request
 * become search filters. The user spec is turned into a list of accounts: without "@" it is passed
 * to UserAccountList.init, and with "@" it is split into addresses that are each looked up through
 * the gateway or the local account store. For each account the "account" filter is replaced,
 * ArchiveEngine.search runs, and the result set goes to ArchiveEngine.restore_dump with the server
 * temp path and an optional target directory. The reply code under "retCde" is 0, -1 if any
 * account's search failed, or 3 if no account was resolved.
 */
package dorvetix.archive.aloneserver.cmd;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import dorvetix.archive.ArchiveEngine;
import dorvetix.archive.ArchiveSearchResultSet;
import org.json.JSONObject;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

import ixletec.jsonserver.JSONCommand;
import ixletec.log.SessionIDAdmin;
import ixletec.lucene.IndexResultSet;

public class PatchrestoreCmd implements JSONCommand
{
    public JSONObject process(JSONObject jsonParams)
    {
        JSONObject retJson = new JSONObject();
        int iRet = 0;
        try{
            Hashtable hsParam=new Hashtable();
            // optString with a null default gives null when the key is absent. Only "otherdir"
            // changes behavior further down.
            String restoretype=jsonParams.optString("restoretype", null);
            String starttime=jsonParams.optString("starttime", null);
            // A null value becomes "" so the following equals checks need no null test. Empty
            // values are left out of hsParam and so do not filter the search.
            if(starttime==null){
                starttime="";
            }
            if(!starttime.equals("")){
                hsParam.put("starttime",starttime);
            }
            String endtime=jsonParams.optString("endtime", null);
            if(endtime==null){
                endtime="";
            }
            if(!endtime.equals("")){
                hsParam.put("endtime",endtime);
            }
            String archivetype=jsonParams.optString("archivetype", null);
            if(archivetype==null){
                archivetype="";
            }
            if(!archivetype.equals("")){
                hsParam.put("archivetype",archivetype);
            }
            String user=jsonParams.optString("user", null);
            if(user==null){
                user="";
            }
            if(!user.equals("")){
                // The raw user spec goes in first, but it is replaced by one resolved address
                // before each search, so the search never uses it directly.
                hsParam.put("account",user);
            }
            List userList=new ArrayList();
            if(!user.equals("")){
                if(user.indexOf("@")<0){
                    //all domain user
                    UserAccountList ual=new UserAccountList();
                    try {
                        // A failed init is only printed, and the loop then runs over whatever
                        // alUserAccount holds.
                        ual.init(user,0, "", 0, ServerConf.UsersPerPage, 0, "", "", "",null);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    for (int i = 0; i < ual.alUserAccount.size(); i++){
                        UserAccount ua = (UserAccount)ual.alUserAccount.get(i); 
                        if(ua!=null){
                            userList.add(ua.getEmailAddress());
                        }
                    }
                }else{
                    //listed accounts, separated by ';' or ','
                    String[] strsAccount = user.split("[;,]");
                    for (int i = 0; i < strsAccount.length; i++){
                        if(strsAccount[i]!=null&&!"".equals(strsAccount[i])){
                            // The lookup source depends on ServerConf.b_TurboGate. An address that
                            // does not resolve is dropped without logging, so a spec where none
                            // resolve ends with retCde 3.
                            if(ServerConf.b_TurboGate){ // turbogate
                                UserInfo userinfoArchive = UserInfo.getSimpleUserInfo_gw(strsAccount[i]);
                                if(userinfoArchive!=null){
                                    userList.add(userinfoArchive.getUseraccount_str());
                                }
                            }else{ // dorvetix
                                UserAccount ua =
                                        UserAccountAdmin.getUserAccount(strsAccount[i]);
                                if(ua!=null){
                                    userList.add(ua.getEmailAddress());
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < userList.size(); i++) {
                    String strUseraccount=(String) userList.get(i);
                    if(strUseraccount!=null){
                        // Each search is filtered to exactly one account, while the time and type
                        // filters stay the same for all accounts.
                        hsParam.remove("account");
                        hsParam.put("account",strUseraccount);
                        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) // chinese
                        {
                                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 12597, "开始恢复用户 "+strUseraccount+" 的邮件...");
                        } else { // english
                                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 12597, " start to recover mail for user "+strUseraccount);
                        }
                        String tempPath=MailMain.s_config.getServerTempPath();
                        ArchiveSearchResultSet rs=null;
                        try{
                            // Searches with the session ID, null for the three object arguments,
                            // the fixed numbers 0 and 100000 as given, and the current hsParam
                            // filter.
                            IndexResultSet irs = ArchiveEngine.search(SessionIDAdmin.getSessionID(), 
                                                                      null, 
                                                                      null, 
                                                                      null,
                                                                      0, 
                                                                      100000, 
                                                                      hsParam);
                            rs = new ArchiveSearchResultSet(irs);
                        }catch (FileNotFoundException fe) {
                            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) // chinese
                            {
                                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1, 133656, strUseraccount+"读取摘要文件的失败："+fe.getMessage());
                            } else { // english
                                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1, 133656, strUseraccount+" error to read dig file:"+fe.getMessage());
                            }
                            fe.printStackTrace();
                            // A failed search marks the whole command -1 and moves on to the next
                            // account. Later successes do not reset the -1, and nothing is
                            // restored for this account.
                            iRet = -1;
                            continue;
                        }
                        catch(Exception e){
                            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) // chinese
                            {
                                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1, 133656, strUseraccount+"读取摘要文件的失败："+e.getMessage());
                            } else { // english
                                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 1, 133656, strUseraccount+" error to read dig file:"+e.getMessage());
                            }
                            e.printStackTrace();
                            iRet = -1;
                            continue;
                        }
                        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) // chinese
                        {
                                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 12597, "完成摘要文件的读取");
                        } else { // english
                                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2, 12597, " finish to read dig file");
                        }
                        String path=null;
                        // Normalizing here lets equals run safely on every pass. restoretype is
                        // read once, before the loop.
                        if(restoretype==null){
                            restoretype="";
                        }
                        if(restoretype.equals("otherdir")){
                            // Only "otherdir" reads a target directory, and path stays null
                            // otherwise. getString throws if "restoredir" is absent, and the outer
                            // catch then ends the whole command without writing "retCde".
                            path=jsonParams.getString("restoredir");
                        }
                        // The same archivetype is passed to restore_dump twice: as the number from
                        // Util.getInt4String and as the original string.
                        int iRestoreOrDump=Util.getInt4String(archivetype);
                        ArchiveEngine.restore_dump(rs,strUseraccount,tempPath,path,iRestoreOrDump,archivetype);
                    }
                }
            }
            // userList is never null at this point. An empty list means no search ran and iRet is
            // still 0, so 3 reports "no accounts". This includes the case where user was empty.
            if(userList==null||userList.size()<=0){
                iRet = 3;
            }
            // Written only if no exception reaches the outer catch. Otherwise the reply has no
            // "retCde", and the client keeps its default of 1.
            retJson.put("retCde", iRet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retJson;
    }
}
