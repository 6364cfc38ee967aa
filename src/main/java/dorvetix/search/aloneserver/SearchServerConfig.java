/*
 * Loads the SEARCHSERVER settings into public fields; save writes nothing, and when the file is
 * missing the field defaults stay.
 */
package dorvetix.search.aloneserver;

import java.io.File;

import dorvetix.util.ConfParam;
import dorvetix.util.Util;

import ixletec.TConfig;

/**
 * 搜索服务器配置，读取conf/searchserver.xml的SEARCHSERVER节点；文件不存在时使用默认值
 */
public class SearchServerConfig implements TConfig {
	private String m_ConfFile = null;

	public boolean bSuccessLoad = false;

	public String LOG_PATH = "";

	public int PORT = 9688;
	public int TIMEOUT = 60;
	public int MAX_THREAD = 64;
	public String USERNAME = "";
	public String PASSWORD = "";
	public String ALLOWIP = "";

	public void init(String filename) {
		m_ConfFile = filename;
		ConfParam tempCF = new ConfParam();
		// When Open returns a value above 0, every field keeps its default, and bSuccessLoad is
		// true only if the file does not exist.
		if (tempCF.Open(m_ConfFile) > 0) {
			// a file that exists but can't be read is a failure; no file keeps the defaults
			bSuccessLoad = !new File(m_ConfFile).exists();
			return;
		}
		bSuccessLoad = true;
		LOG_PATH = tempCF.GetParamString("SEARCHSERVER.LOG_PATH");
		PORT = Util.getInt4String(tempCF.GetParamString("SEARCHSERVER.PORT"));
		MAX_THREAD = Util.getInt4String(tempCF.GetParamString("SEARCHSERVER.MAX_THREAD"));
		USERNAME = tempCF.GetParamString("SEARCHSERVER.USERNAME");
		PASSWORD = tempCF.GetParamString("SEARCHSERVER.PASSWORD");
		ALLOWIP = tempCF.GetParamString("SEARCHSERVER.ALLOWIP");
		// Only TIMEOUT has a fallback here: a value of zero or less becomes 30, not the field
		// default of 60.
		TIMEOUT = Util.getInt4String(tempCF.GetParamString("SEARCHSERVER.TIMEOUT"));
		if (TIMEOUT <= 0) {
			TIMEOUT = 30;
		}
	}

	public void save() {
	}
}
