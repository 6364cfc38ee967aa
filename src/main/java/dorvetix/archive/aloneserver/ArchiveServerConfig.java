/*
 * Holds the standalone archive server's settings, read through ConfParam from the ARCHIVESERVER
 * section of the file given to init. A missing file keeps the field defaults and still counts as
 * loaded. An existing file that Open rejects leaves bSuccessLoad false. A readable file overwrites
 * the settings fields and appends its ARCHIVEITEM entries to ArchiveEngine's shared archive item
 * list.
 */
package dorvetix.archive.aloneserver;

import java.io.File;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Vector;

import dorvetix.archive.ArchiveEngine;
import dorvetix.archive.ArchiveItem;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Util;

import ixletec.TConfig;

public class ArchiveServerConfig implements TConfig {
		 private String m_ConfFile =null;
		 /**
		  * ArchiveAloneServer.start reads this and stops startup when it is false; save returns at
		  * once while it is false.
		  */
		 public boolean bSuccessLoad=false;
		 /**
		  * init parses this from the MODIFYTIME attribute as epoch milliseconds; if parsing
		  * throws, it falls back to the current time.
		  */
		 public Date      ModifyTime=new Date();//最后修改时间
		 /**
		  * An empty value means ArchiveAloneServer writes logs to SysPath/logs.
		  */
		 public String LOG_PATH ="";
		 public String TEMP_PATH="";
		 public String SERVERIP="127.0.0.1";
		 public int    PORT=9666;
		 public int    TIMEOUT=60;
		 public int    MAX_THREAD=64;
		 public String USERNAME="admin";
		 /**
		  * A random 64-bit value in hex, so without a config file the password changes on each run
		  * instead of being a fixed default.
		  */
		 public String PASSWORD=Long.toHexString(new SecureRandom().nextLong());
		 public String ALLOWIP="";
		 public String INDEXPATH="";
	    public void init(String filename) {
	    			 
			m_ConfFile =  new String(filename);
			ConfParam tempCF = new ConfParam();
		    // A positive result from Open is treated as a failure to read the file.
		    int base = tempCF.Open(m_ConfFile);
			if (base > 0 ) {
                    // an existing but unreadable file is a failure; a missing one keeps the defaults
                    File f = new File(m_ConfFile);
                    if(f.exists())return;
				    bSuccessLoad=true;
					return;
			}	
			 bSuccessLoad=true;
		    Param tempParam = tempCF.GetParam("ARCHIVESERVER");
			String strDateTemp = tempParam.getAttribte("MODIFYTIME");
			try
			{
				ModifyTime = new Date( Long.valueOf(strDateTemp).longValue() );
			}
			catch(Exception e)
			{
				ModifyTime = new Date( );
			}
			LOG_PATH = tempCF.GetParamString("ARCHIVESERVER.LOG_PATH" );                        
			LOG_PATH =  tempCF.GetParamString("ARCHIVESERVER.LOG_PATH" );                        
			TEMP_PATH = tempCF.GetParamString("ARCHIVESERVER.TEMP_PATH" );
			PORT=Util.getInt4String(tempCF.GetParamString("ARCHIVESERVER.PORT" ));
			MAX_THREAD = Util.getInt4String(tempCF.GetParamString("ARCHIVESERVER.MAX_THREAD" ));
			USERNAME = tempCF.GetParamString("ARCHIVESERVER.USERNAME" );
			PASSWORD = tempCF.GetParamString("ARCHIVESERVER.PASSWORD" );
			ALLOWIP = tempCF.GetParamString("ARCHIVESERVER.ALLOWIP" );
			TIMEOUT = Util.getInt4String(tempCF.GetParamString("ARCHIVESERVER.TIMEOUT" ));
			SERVERIP = tempCF.GetParamString("ARCHIVESERVER.SERVERIP" );
			INDEXPATH = tempCF.GetParamString("ARCHIVESERVER.INDEXPATH" );
			System.out.println("INDEXPATH:"+INDEXPATH);
			// Each ARCHIVEITEM's NAME and PATH become an ArchiveItem appended to the static
			// ArchiveEngine.m_alArchiveItmes. Nothing here clears that list first, and a null
			// result from GetParamVt leaves it untouched.
			Vector vtArchives = tempCF.GetParamVt("ARCHIVESERVER.ARCHIVEITEMS.ARCHIVEITEM");
			if(vtArchives==null)return;
			for(int i = 0;i<vtArchives.size();i++){ 	
		      
				ArchiveItem ai = new ArchiveItem();
				Param p =(Param)vtArchives.get(i);
			
				ai.m_Name =   p.getSubParamString("NAME");				
			    ai.m_Path =p.getSubParamString("PATH");				
			    System.out.println("Name:"+ai.m_Name+" Path:"+ai.m_Path);
			    ArchiveEngine.m_alArchiveItmes.add(ai);
			}
	   }
	    public void save() {
	    	  if(!bSuccessLoad)return;
	  }
}
