/*
 * Reads the session server settings through ConfParam into public fields that Server reads
 * directly after init. bSuccessLoad tells callers whether the values can be used; save does
 * nothing beyond checking it.
 */
package ixletec.sessionserver;

import java.io.File;
import java.util.Date;

import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.Util;

import ixletec.TConfig;

public class SessionServerConfig  implements TConfig {
	private String m_ConfFile = null;

	public boolean bSuccessLoad = false;

	public Date ModifyTime = new Date();

	public String LOG_PATH = "";

	public String TEMP_PATH = "";
	
	public int PORT=9677;
	public int TIMEOUT=60;
	public int MAX_THREAD=64;
	public String USERNAME="";
	public String PASSWORD="";

	public String ALLOWIP="";


	public void init(String filename) {
		m_ConfFile = new String(filename);

		ConfParam tempCF = new ConfParam();
		// A positive Open result with an existing file leaves bSuccessLoad false; with no file it
		// counts as success and the defaults stay.
		if (tempCF.Open(m_ConfFile) > 0) {
			File f = new File(m_ConfFile);
			if (f.exists()) {
				return;
			}
			// no config file: keep the defaults
			bSuccessLoad = true;
			return;
		} else {
			bSuccessLoad = true;
		}

		Param tempParam;
		String strDateTemp;

		tempParam = tempCF.GetParam(("SESSIONSERVER"));
		strDateTemp = tempParam.getAttribte("MODIFYTIME");
		try {
			// MODIFYTIME is parsed as epoch milliseconds, and any unparsable value falls back to
			// the current time.
			ModifyTime = new Date(Long.valueOf(strDateTemp).longValue());
		} catch (Exception e) {
			ModifyTime = new Date();
		}

		LOG_PATH = tempCF.GetParamString("SESSIONSERVER.LOG_PATH");

		TEMP_PATH = tempCF.GetParamString("SESSIONSERVER.TEMP_PATH");

		// PORT and MAX_THREAD take whatever getInt4String returns, replacing the defaults 9677 and
		// 64.
		PORT = Util.getInt4String(tempCF.GetParamString("SESSIONSERVER.PORT"));

		MAX_THREAD = Util.getInt4String(tempCF
				.GetParamString("SESSIONSERVER.MAX_THREAD"));

		USERNAME = tempCF.GetParamString("SESSIONSERVER.USERNAME");

		PASSWORD = tempCF.GetParamString("SESSIONSERVER.PASSWORD");

		ALLOWIP = tempCF.GetParamString("SESSIONSERVER.ALLOWIP");

		TIMEOUT = Util.getInt4String(tempCF.GetParamString("SESSIONSERVER.TIMEOUT"));
		// A zero or negative TIMEOUT becomes 30, not the field default of 60.
		if(TIMEOUT<=0){
			TIMEOUT=30;
		}
	}

	public void save() {

		if (!bSuccessLoad)
			return;

	}




}
