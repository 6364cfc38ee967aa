/*
 * Keeps one static CommonConf loaded from an XML configuration file and forwards key lookups to
 * it. One of the init overloads must run before getString is called, or getString throws a
 * NullPointerException.
 */
package dorvetix.util.db.conf;

import dorvetix.util.SysConts;
import dorvetix.util.conf.CommonConf;
import dorvetix.web.MailMain;

/**
 * 本类提供对 DorveTix 配置文件的读取操作
 */
public class DBConf {
	private static CommonConf m_CommonConf = null;
	
	public static void init(){
		// Reads dbconf.xml from the conf folder under the mail server path.
		String confFile = MailMain.s_config.getMailServerPath();
		confFile = confFile + SysConts.FILE_SEPARATOR + "conf" +
			SysConts.FILE_SEPARATOR + "dbconf.xml";
		m_CommonConf = new CommonConf(confFile);
	}
	
	public static void init(String strConfFile){
		m_CommonConf = new CommonConf(strConfFile);
	}

	public static String getString(String paramName) {
		return m_CommonConf.getString(paramName);
	}
}
