/*
 * Client side of the remote rights server. init stores the connection settings in static fields
 * and builds the shared CmdJsonHelp; the other remote calls send a named JSON command through it
 * and turn the reply into a return code or a list of RightPrincipal. Until init runs with a
 * non-empty host, m_ServerIP stays empty, and each method returns its "not configured" value
 * before touching m_cjh. A reply's retcode of 0 means success. showInAdmin and
 * enableWebmail_addressbook_groupsend only scan lists already fetched for particular right names.
 */
package garrarix;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.util.IntObj;
import dorvetix.util.TMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

import garrarix.model.RightDetail;
import garrarix.model.RightPrincipal;

import ixletec.jsonserver.client.CmdJsonHelp;

public class GarraRixAdmin
{
  /**
   * Empty until init supplies a host; every method below tests it as the sign that no rights
   * server is configured.
   */
  public static String m_ServerIP = "";
  private static int m_ServerPort = 9666;
  private static int m_MaxThread = 16;
  private static int m_Timeout = 60;
  private static String m_Login_Username = "admin";
  private static String m_Login_Password = "admin";
  /**
   * Null until init; the methods here reach it only after the m_ServerIP check.
   */
  public static CmdJsonHelp m_cjh = null;
  /**
   * Must run before any remote call; calling it again replaces the shared client with a new one
   * built from the new settings.
   */
  public static void init(String ServerIP,int ServerPort,int MaxThread,int Timeout,String Login_Username,String Login_Password)
  {
  	m_ServerIP = ServerIP;
  	m_ServerPort = ServerPort;
  	m_MaxThread = MaxThread;
  	m_Timeout = Timeout;
  	m_Login_Username = Login_Username;
  	m_Login_Password = Login_Password;
  	
  	m_cjh = new CmdJsonHelp("GarraRix_client");
  	m_cjh.setEnv(m_ServerIP, m_ServerPort, m_Login_Username, m_Login_Password,m_MaxThread, MailMain.s_log);
  	
  }
  
  /**
   * Returns 0 on success. It returns 3 to 7 when the record is null or its principal or detail is
   * null or empty, checked in that order, 8 when no server is set, and 1 when no reply came back.
   * Otherwise it returns the server's nonzero retcode. Exceptions from the call are printed and
   * end as code 1, but a reply without retcode makes getInt throw out of the method.
   */
  public static int setRightPrincipal(RightPrincipal rp)  throws Exception
  {
  	if(rp==null) return 3;
  	if(rp.principal==null) return 4;
  	if(rp.principal.equals("")) return 5;
  	if(rp.rightdetail==null) return 6;
  	if(rp.rightdetail.equals("")) return 7;
  	if(m_ServerIP.equals("")) return 8;
  	JSONObject jsonRet = null;
    IntObj ioRet = new IntObj();
  	try
  	{
			JSONObject jsonParam = rp.getJSON();
		  jsonRet = m_cjh.execute("setrightprincipal", jsonParam, ioRet);
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  	}
  	
  	if(jsonRet==null)
  	{
  		return 1;
  	}
  	else
  	{
  		int iRetCode = jsonRet.getInt("retcode");
  		if(iRetCode!=0) return iRetCode;
  	}
  	
  	return 0;
  }
  
  
  /**
   * Uses the same return scheme as setRightPrincipal without its argument checks: the principal,
   * its type and the right name are sent as given, even when null or empty.
   */
  public static int delRightPrincipal(String principal,int iType,String rightname)  throws Exception
  {
  	if(m_ServerIP.equals("")) return 8;
  	JSONObject jsonRet = null;
    IntObj ioRet = new IntObj();
  	try
  	{
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("principal",principal);
			jsonParam.put("type",iType);
			jsonParam.put("right",rightname);
		  jsonRet = m_cjh.execute("delrightprincipal", jsonParam, ioRet);
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  	}
  	
  	if(jsonRet==null)
  	{
  		return 1;
  	}
  	else
  	{
  		int iRetCode = jsonRet.getInt("retcode");
  		if(iRetCode!=0) return iRetCode;
  	}
  	
  	return 0;
  }
  
  
  /**
   * Asks for one named right and parses the detail of the first record only. It returns null when
   * no server is set, nothing matches or the call fails, since getMyRight then gives an empty
   * list.
   */
  public static RightDetail getMyRightDetail(String useraccount,String rightname)  throws Exception
  {
  	if(m_ServerIP.equals("")) return null;
  	ArrayList	al = GarraRixAdmin.getMyRight(useraccount, rightname);
 		RightPrincipal rp = null;
 		if(al!=null && al.size()>0)
 		{
 			rp = (RightPrincipal)al.get(0);
 		}
 		
 		if(rp==null) return null;
 		return RightDetail.parseRightDetail(rp.rightdetail);
  	
  }
  
  public static ArrayList getMyRight(String useraccount)  throws Exception
  {
  	return getMyRight(useraccount,null);
  }
  
  /**
   * Never returns null: no server, a failed call, no reply or a nonzero retcode all give an empty
   * list. A null or empty right name leaves the right key out of the request, the form
   * getMyRight(useraccount) uses.
   */
  public static ArrayList getMyRight(String useraccount,String rightname)  throws Exception
  {

  	ArrayList alRet = new ArrayList();
		if(m_ServerIP.equals("")) return alRet;
		try
  	{
    JSONObject jsonRet = null;
    IntObj ioRet = new IntObj();
  	try
  	{
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("useraccount",useraccount);
  		if(rightname!=null && !rightname.equals(""))
  		{
  			jsonParam.put("right",rightname);
  		}
		  jsonRet = m_cjh.execute("getmyright", jsonParam, ioRet);
  	}
  	catch(Exception e)
  	{
  	  MailMain.s_log.log("0",1,	18981,e) ;

  	}
  	
  	if(jsonRet==null)
  	{
  		return alRet;
  	}
  	else
  	{
  		int iRetCode = jsonRet.getInt("retcode");
  		// The failure is logged in the language set in the server configuration, with the same
  		// event number either way.
  		if(iRetCode!=0) 
  		{
    		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
    		{
      	  MailMain.s_log.log("0",1,	9801,useraccount+" 权限查询返回有错误，RetCode:"+iRetCode) ;
    		}
    		else
    		{
      	  MailMain.s_log.log("0",1,	9801,useraccount+" fail to getMyRight,RetCode is:"+iRetCode) ;

    		}
  			return alRet;
  		}
  		
  	}
  	
  	
  	// Collects the names for the log line, each followed by a comma, so rights a and b log as
  	// "a,b,".
  	String rightStr = "";
  	try
  	{
  		// A parse error part way through keeps the records already added and drops the rest,
  		// because the catch below is empty.
  		JSONArray jsonRightprincipallist = jsonRet.getJSONArray("rightprincipallist");
  		if(jsonRightprincipallist!=null)
  		{
  			int iSize = jsonRightprincipallist.length();
  			for(int i = 0;i<iSize;i++)
  			{
  				JSONObject jsonRightprincipal = (JSONObject)jsonRightprincipallist.get(i);
  				RightPrincipal right = new RightPrincipal();
  				right.createaccount = JSONUtil.getStringValue(jsonRightprincipal, "createaccount");
  				right.createtime = JSONUtil.getIntValue(jsonRightprincipal, "createtime");
  				right.rightname = JSONUtil.getStringValue(jsonRightprincipal, "right");
  				right.rightdetail = JSONUtil.getStringValue(jsonRightprincipal, "rightdetail");
		
  				right.principal = JSONUtil.getStringValue(jsonRightprincipal, "principal");
					right.type = JSONUtil.getIntValue(jsonRightprincipal, "type");
					right.createtime = JSONUtil.getIntValue(jsonRightprincipal, "createtime");
		
					right.param1 = JSONUtil.getStringValue(jsonRightprincipal, "param1");
					right.param2 = JSONUtil.getStringValue(jsonRightprincipal, "param2");
					right.param3 = JSONUtil.getStringValue(jsonRightprincipal, "param3");
					right.param4 = JSONUtil.getStringValue(jsonRightprincipal, "param4");
					right.param5 = JSONUtil.getStringValue(jsonRightprincipal, "param5");
					
					rightStr+=(right.rightname + ",");
					alRet.add(right);
  				
  			}
  		}
  	}
  	catch(Exception e)
  	{
  	}
  	
  	
  	
		if(ServerConf.i_LOG_LANGUAGE==TMConfig.LOG_LANGUAGE_CHINESE)
		{		
    	 MailMain.s_log.log("0",4,	9802,useraccount+" 拥有"+rightStr+"权限.") ;
		}
		else
		{
  	 MailMain.s_log.log("0",4,	9802,useraccount+" has right:"+rightStr) ;

		}
  		
		
  	}
  	catch(Exception eg)
  	{
  		eg.printStackTrace();
  	}
  	return alRet;
  }

  /**
   * Returns every holder of one right. Unlike getMyRight, a nonzero retcode gives null rather than
   * an empty list, so callers must test for both. No server, or a call that leaves jsonRet null
   * and so reaches the outer catch, gives an empty list.
   */
  public static ArrayList getRightPrincipal(String rightname)  throws Exception
  {
		if(m_ServerIP.equals("")) return new ArrayList();

  	ArrayList alRet = new ArrayList();
		try
  	{
    JSONObject jsonRet = null;
    IntObj ioRet = new IntObj();
  	try
  	{
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("right",rightname);
		  jsonRet = m_cjh.execute("getrightprincipal", jsonParam, ioRet);
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  	}
  	
  	int iRetCode = jsonRet.getInt("retcode");
  	if(iRetCode!=0) return null;
  	
  	
  	try
  	{
  		JSONArray jsonRightprincipallist = jsonRet.getJSONArray("rightprincipallist");
  		if(jsonRightprincipallist!=null)
  		{
  			int iSize = jsonRightprincipallist.length();
  			for(int i = 0;i<iSize;i++)
  			{
  				JSONObject jsonRightprincipal = (JSONObject)jsonRightprincipallist.get(i);
  				RightPrincipal right = new RightPrincipal();
  				right.createaccount = JSONUtil.getStringValue(jsonRightprincipal, "createaccount");


  				right.rightname = JSONUtil.getStringValue(jsonRightprincipal, "right");
  				right.rightdetail = JSONUtil.getStringValue(jsonRightprincipal, "rightdetail");
		
		
					right.type = JSONUtil.getIntValue(jsonRightprincipal, "type");
					right.createtime = JSONUtil.getIntValue(jsonRightprincipal, "createtime");
		
					right.principal = JSONUtil.getStringValue(jsonRightprincipal, "principal");
		
					right.param1 = JSONUtil.getStringValue(jsonRightprincipal, "param1");
					right.param2 = JSONUtil.getStringValue(jsonRightprincipal, "param2");
					right.param3 = JSONUtil.getStringValue(jsonRightprincipal, "param3");
					right.param4 = JSONUtil.getStringValue(jsonRightprincipal, "param4");
					

					right.param5 = JSONUtil.getStringValue(jsonRightprincipal, "param5");
					alRet.add(right);
  				
  			}
  		}
  	}
  	catch(Exception e)
  	{
  		
  	}
  	}
  	catch(Exception eg)
  	{
  		
  	}
  	return alRet;
  }
  
  /**
   * True as soon as one right name starts with bulletin_ or equals groupsend_setting. False for a
   * null or empty list, or when no server is set, even if the list holds such rights.
   */
  public static boolean showInAdmin(ArrayList alRights)
	{
  	if(m_ServerIP.equals("")) return false;
  	
		if(alRights==null) return false;
		
		boolean bRet = false;
		for(int i = 0;i<alRights.size();i++)
		{
			RightPrincipal rp = (RightPrincipal)alRights.get(i);
			if(rp.rightname.startsWith("bulletin_"))
			{
				bRet =true;
				break;
			}

			if(rp.rightname.equals("groupsend_setting"))
			{
				bRet =true;
				break;
			}
		}
		
		return bRet;
	}

  /**
   * The same scan for the single name webmail_addressbook_groupsend; with no server set it is
   * false whatever the list holds.
   */
  public static boolean enableWebmail_addressbook_groupsend(ArrayList alRights)
	{
  	if(m_ServerIP.equals("")) return false;
		if(alRights==null) return false;
		
		boolean bRet = false;
		for(int i = 0;i<alRights.size();i++)
		{
			RightPrincipal rp = (RightPrincipal)alRights.get(i);
			if(rp.rightname.equals("webmail_addressbook_groupsend"))
			{
				bRet =true;
				break;
			}
		}
		
		return bRet;
	}
}
