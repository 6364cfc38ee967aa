/*
 * Loads the push server settings from a configuration file into public fields and, in the same
 * pass, builds each back-end client listed under PUSHSERVER.CLIENT2S and registers it with the
 * shared PushServer.m_PushEngine. Fields keep their declared defaults whenever init returns before
 * the settings are read.
 */
package lantatia;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Util;

import lantatia.client2.IOSPushClient2;
import lantatia.client2.JSONClient2;

import ixletec.TConfig;

/*
 * PushServerConfig
 * PushServer的配置文件读取类
 */
public class PushServerConfig implements TConfig {
	private String m_ConfFile = null;
	
	public boolean bSuccessLoad = false;
	public Date ModifyTime = new Date();
	public String LOG_PATH = "";
	public String TEMP_PATH = "";
	/**
	 * These defaults (port 9677, timeout 60, 64 threads) survive only when init leaves early;
	 * otherwise each is replaced by what Util.getInt4String returns for its setting.
	 */
	public int PORT = 9677;
    public int TIMEOUT = 60;
	public int MAX_THREAD = 64;
	public String USERNAME = "";
	public String PASSWORD = "";
	public String ALLOWIP = "";
		
	public void init(String filename) {
		m_ConfFile = new String(filename);
		//读取配置文件
		ConfParam tempCF = new ConfParam();
		// A positive result from Open ends init before any setting is read; on that path
		// bSuccessLoad becomes true only when the file does not exist.
		if(tempCF.Open(m_ConfFile)>0){
			File f = new File(m_ConfFile);
			if (f.exists()) {
				return;
			}
			bSuccessLoad = true;
			return;
		}
		bSuccessLoad = true;
		
		Param tempParam;
		tempParam = tempCF.GetParam("PUSHSERVER");
		// MODIFYTIME holds milliseconds since the epoch; a missing or non-numeric value makes
		// Long.valueOf throw and ModifyTime falls back to the current time.
		String strDateTemp = tempParam.getAttribte("MODIFYTIME");

		try
		{
			ModifyTime = new Date(Long.valueOf(strDateTemp).longValue());
		}
		catch (Exception e)
		{
			ModifyTime = new Date(); 
		}
		
		LOG_PATH = tempCF.GetParamString("PUSHSERVER.LOG_PATH");
		TEMP_PATH = tempCF.GetParamString("PUSHSERVER.TEMP_PATH");
		PORT = Util.getInt4String(tempCF.GetParamString("PUSHSERVER.PORT"));
		MAX_THREAD = Util.getInt4String(tempCF.GetParamString("PUSHSERVER.MAX_THREAD"));
		USERNAME = tempCF.GetParamString("PUSHSERVER.USERNAME");
		PASSWORD = tempCF.GetParamString("PUSHSERVER.PASSWORD");
		ALLOWIP = tempCF.GetParamString("PUSHSERVER.ALLOWIP");
        TIMEOUT = Util.getInt4String(tempCF.GetParamString("PUSHSERVER.TIMEOUT"));

        // The type attribute picks the class: jsonclient reads SERVERIP, PORT, USERNAME and
        // PASSWORD, iospush reads KEYFILE and TTYPE, both read ACCEPT_TYPE, and any other or
        // missing type is skipped; clients are registered without calling their init.
        Vector vtClient2s = tempCF.GetParamVt("PUSHSERVER.CLIENT2S.CLIENT2");
        if(vtClient2s == null){
        	return ;
        }
        for(int i=0;i<vtClient2s.size();i++){
        	Param p = (Param)vtClient2s.get(i);
        	String type = p.getAttribte("type");
        	if(type == null){
        		type = "";
        	}
        	if(type.equals("jsonclient")){
        		JSONClient2 jc2 = new JSONClient2();
        		jc2.m_serverip = p.getSubParamString("SERVERIP");
        		jc2.m_port = Util.getInt4String(p.getSubParamString("PORT"));
        		jc2.m_username = p.getSubParamString("USERNAME");
        		jc2.m_password = p.getSubParamString("PASSWORD");
        		jc2.setAcceptType(p.getSubParamString("ACCEPT_TYPE"));
        		PushServer.m_PushEngine.addClient2(jc2);
        	}else if(type.equals("iospush")){
        		IOSPushClient2 iosc2 = new IOSPushClient2();
        		iosc2.m_keyfile = p.getSubParamString("KEYFILE");
        		iosc2.m_ttype = p.getSubParamString("TTYPE");
        		iosc2.setAcceptType(p.getSubParamString("ACCEPT_TYPE"));
				PushServer.m_PushEngine.addClient2(iosc2);
        	}
        }
        return;
	}
	
	public void save() {
		if (!bSuccessLoad) {
			return;
		}
	}
}
