/*
 * Keeps one shared, lazily loaded copy each of the server-wide whitelist and blacklist, reloading
 * a list only when its conf file's modification time is newer than the one recorded at the last
 * load. Each getter builds the path on first use, reads File.lastModified under a lock, and
 * returns either a freshly loaded BWAddressList or the cached instance.
 */
package dorvetix.util;

import java.io.File;

import dorvetix.web.MailMain;

public class BWAddressListUtil
{
    //---------------------------------------------- whitelist.xml
    private static long m_lSysWhiteList_ModifyTime = -1;
    /**
     * Guards the whitelist filename, timestamp and cached list, so only one thread compares and
     * reloads at a time.
     */
    private static Object m_objLock_SysWhiteList = new Object();
    private static String m_SystemWhite_filename = null;
    private static BWAddressList m_bwlist = null;
    
    /**
     * Callers receive the shared cached instance, so changes made to it are seen by every other
     * caller.
     */
    public static BWAddressList getSystemWhiteList()
    {
        BWAddressList bwlist = null;
        
        synchronized( m_objLock_SysWhiteList )
        {
            if( m_SystemWhite_filename == null )
            {
                m_SystemWhite_filename = MailMain.s_config.getMailServerPath() 
                                        + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "whitelist.xml";
            }
            File f = new File( m_SystemWhite_filename );
            long lTemp = f.lastModified();
            // The recorded time starts at -1, so the first call always loads: File.lastModified
            // gives 0 for a missing file, and 0 > -1. Later calls with the file still missing
            // return that cached, possibly empty list.
            if( lTemp > m_lSysWhiteList_ModifyTime )
            {
                m_lSysWhiteList_ModifyTime = lTemp;
                bwlist = new BWAddressList( "whitelist" );
                bwlist.init( "system", null, null );  //stype = system, domain = null, username = null
                m_bwlist = bwlist;
            }
            else
            {
                bwlist = m_bwlist;
            }
        }
        
        return bwlist;
    }
    
    //---------------------------------------------- blacklist.xml
    private static long m_lSysBlackList_ModifyTime = -1;
    private static Object m_objLock_SysBlackList = new Object();
    private static String m_SystemBlack_filename = null;
    private static BWAddressList m_blacklist = null;
    
    public static BWAddressList getSystemBlackList()
    {
        BWAddressList bwlist = null;
        
        synchronized( m_objLock_SysWhiteList )
        {
            if( m_SystemBlack_filename == null )
            {
                m_SystemBlack_filename = MailMain.s_config.getMailServerPath() 
                                        + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "blacklist.xml";
            }
            File f = new File( m_SystemBlack_filename );
            long lTemp = f.lastModified();
            // Same timestamp rule as the whitelist: reload only when the file is newer than at the
            // last load.
            if( lTemp > m_lSysBlackList_ModifyTime )
            {
                m_lSysBlackList_ModifyTime = lTemp;
                bwlist = new BWAddressList( "blacklist" );
                bwlist.init( "system", null, null );
                m_blacklist = bwlist;
            }
            else
            {
                bwlist = m_blacklist;
            }
        }
        
        return bwlist;
    }
}
