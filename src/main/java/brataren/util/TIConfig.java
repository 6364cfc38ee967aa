/*
 * Loads a server configuration from an XML file into public fields and writes those fields back
 * out as XML. init opens the file through ConfParam and reads each BRATAREN.SECTION.KEY value into
 * the matching field. It decodes the two passwords and rebuilds three listener lists, dropping any
 * entry that repeats an IP and port already in its list. save first copies the general and webmail
 * settings from the TMConfig returned by EditTMConfig, then rebuilds the whole document and writes
 * it over the same file. The private bSuccessLoad flag links the two: save does nothing unless
 * init ran and either read the file or found it absent, so init must be called first.
 */
package brataren.util;

import java.util.Date;

import dorvetix.util.ConfParam;
import dorvetix.util.Listener;
import dorvetix.util.ListenerList;
import dorvetix.util.Param;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.EditTMConfig;

import ixletec.TConfig;

/**
 * Holds one configuration as mutable public fields that other code reads directly. An instance is
 * meant to be filled by init and persisted by save on the same file path kept in m_ServerFile.
 */
public class TIConfig implements TConfig
{
    /**
     * The initial values below remain in use when init finds no file, and save then writes them
     * out. When the file is read, init overwrites every field from the file except SYS_OSENGIAN
     * (kept when its element is empty) and the WM_*_DESC and WM_SENCOND_* fields, which init never
     * touches.
     */
    public String USER_AUTH_TYPE = "TXT";
    public String LOG_LEVEL = "ERROR";
    public String SYS_MAILDIR = "";
    public boolean SYS_USE_TXTUSERCACHE = false;
    /**
     * Starts at 30*60 = 1800; init replaces it with whatever Util.getInt4String returns for the
     * configured text.
     */
    public int SYS_CLEAR_TXTUSERCACHE_INTERVAL = 30*60;
    public boolean SYS_LOG_DIRECTLY = false;
    public int SYS_LOG_MAXSIZE = 2000;
    public String SYS_OSENGIAN = "LITTLE_ENGIAN";
    public String SYS_LOG_PATH = "";
    public String SYS_TEMP_PATH = "";
    public int CTRL_LISTEN_SIZE = 64;
    public int STD_CTRL_TIMEOUT = 30;
    public int CTRL_PORT = 9871;
    public int MAX_CTRL_THREADS = 5;
    public String CTRL_USERNAME = "";
    public String CTRL_PASSWORD = "";
    public String CTRL_ALLOW_IP = "";
    public String CTRL_SERVER_IP = "";
    public int XMPP_C2S_LISTEN_SIZE = 64;
    public int XMPP_C2S_MAX_XML_ERROR_TIMES = 3;
    public int XMPP_C2S_SESSION_TIMEOUT = 60;
    public int XMPP_C2S_TIMEOUT = 60;
    public int XMPP_C2S_MAX_THREADS = 32;
    public int XMPP_C2S_MAX_THREADS_PRE = 5;
    public int XMPP_C2S_MAX_SEND_THREADS = 10;
    public int XMPP_C2S_SOCKETLIST_GROUP = 3;
    public boolean XMPP_C2S_LOG_SESSION = false;
    public boolean XMPP_C2S_ENABLE = false;
    public boolean XMPP_C2S_LOG_MESSAGE = true;
    public boolean XMPP_C2S_ENABLE_MESSAGEQUEUE = true;
    public boolean XMPP_C2S_SHOW_NOTDEPTMENTUSERS = true;
    public boolean XMPP_C2S_SHOW_NOTENABLEXMPPP = true;
    public boolean XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT = true;
    public boolean XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED = true;
    public String XMPP_C2S_BULLETIN_URL = "";
    public boolean XMPP_C2S_BULLETIN_ENABLE_CAS = false;
    public String XMPP_VIDEOSERVER = "";
    public int XMPP_VIDEOSERVER_PORT = 6822;
    public String XMPP_AUDEOSERVER="";
    public int XMPP_AUDEOSERVER_PORT = 6823;
    public String XMPP_NEWEST_CLIENT_VERSION = "";
    public String XMPP_CLIENT_UPDATE_URL = "";
    public boolean TRANSPROXY_ENABLE = false;
    public int TRANSPROXY_LISTEN_SIZE = 32;
    public int TRANSPROXY_SESSION_TIMEOUT = 60;
    public int TRANSPROXY_TIMEOUT = 60;
    public int TRANSPROXY_MAX_THREADS = 32;
    public boolean PUSHCLIENT1_ENABLE = false;
    public int PUSHCLIENT1_THREAD_NUM = 60;
    public String PUSHCLIENT1_SERVER_IP = "";
    public int PUSHCLIENT1_SERVER_PORT = 9677;
    public int PUSHCLIENT1_SERVER_TIMEOUT = 60;
    public String PUSHCLIENT1_USERNAME = "";
    public String PUSHCLIENT1_PASSWORD = "";
    public boolean BICALL_ENABLE = false;
    public int BICALL_LISTEN_SIZE = 32;
    public int BICALL_SESSION_TIMEOUT = 60;
    public int BICALL_TIMEOUT = 60;
    public int BICALL_MAX_THREADS = 32;
    public String WM_WEBMAIL_SERVER = "";
    public int WM_WEBMAIL_PORT = 8080;
    public String WM_WEBMAIL_PREFIX = "";
    public String WM_WEBMAIL_SERVER_DESC = "";
    public String WM_SENCOND_WEBMAIL_SERVER = "";
    public int WM_SENCOND_WEBMAIL_PORT = 8080;
    public String WM_SENCOND_WEBMAIL_PREFIX = "";
    public String WM_SENCOND_WEBMAIL_DESC = "";
    /**
     * Listeners for the XMPP section, keyed by IP and port. init clears and refills the list on
     * each call, and save writes it only when it is non-empty.
     */
    public ListenerList ll_XMPP_C2S = new ListenerList();
    public ListenerList ll_TRANSPROXY = new ListenerList();
    public ListenerList ll_BICALL = new ListenerList();
    /**
     * Comes from the MODIFYTIME attribute of the BRATAREN element. It falls back to the current
     * time when that attribute does not parse as a long.
     */
    public Date ModifyTime = new Date();
    /**
     * Path given to init; save writes to this same path, so the file is rewritten in place.
     */
    public String m_ServerFile = "";
    /**
     * Stays false until init either parses the file or finds that it does not exist. save checks
     * it so that a file that exists but could not be opened is never overwritten.
     */
    private boolean bSuccessLoad = false;
    
    /**
     * Reads the file at filename into the fields. A null filename throws NullPointerException from
     * the String copy before anything is opened. If ConfParam.Open returns a positive value, no
     * field is read and the defaults stay. Otherwise bSuccessLoad becomes true before parsing
     * starts, so a later save is allowed even if parsing stops partway.
     */
    public void init(String filename)
    {
        m_ServerFile = new String(filename);
        ConfParam  tempCF = new ConfParam();
        // A positive result from Open sends control down the branch where nothing is read, and
        // only the file's existence decides what save may do later.
        if (tempCF.Open(m_ServerFile) > 0)
        {
            java.io.File f = new java.io.File(m_ServerFile);                        
            // The file is present but Open still returned a positive value, so this returns with
            // bSuccessLoad false and save leaves the file alone.
            if (f.exists())
            return;
            // The file is absent, so saving the defaults is permitted and a later save creates the
            // file.
            bSuccessLoad = true;
            return;
        }
        else
        {
            // Set before any value is read, so an exception thrown by a later step out of init
            // still leaves save enabled with whatever fields were assigned up to that point.
            bSuccessLoad = true;
            Param tempParam = tempCF.GetParam("BRATAREN");
            // MODIFYTIME is an attribute of the root BRATAREN element, not a child element, so it
            // is read from the Param object rather than through GetParamString.
            String strDateTemp = tempParam.getAttribte("MODIFYTIME");
            try
            {
               // The attribute is taken as milliseconds since the epoch, as Date(long) expects.
               // For example, "0" gives the epoch itself. Null or non-numeric text makes
               // Long.valueOf throw NumberFormatException, and the catch below falls back to the
               // current time.
               ModifyTime = new Date(Long.valueOf(strDateTemp).longValue());
            }
            catch (Exception e)
            {
               ModifyTime = new Date();
            }
            USER_AUTH_TYPE = tempCF.GetParamString("BRATAREN.GENERAL.USER_AUTH_TYPE");
            SYS_MAILDIR = tempCF.GetParamString("BRATAREN.GENERAL.SYS_MAILDIR");
            LOG_LEVEL = tempCF.GetParamString("BRATAREN.GENERAL.LOG_LEVEL");
            String sTemp = "";
            sTemp = tempCF.GetParamString("BRATAREN.GENERAL.SYS_LOG_PATH"); 
            SYS_LOG_PATH = sTemp;
            sTemp = tempCF.GetParamString("BRATAREN.GENERAL.SYS_TEMP_PATH"); 
            SYS_TEMP_PATH = sTemp;
            sTemp = tempCF.GetParamString("BRATAREN.GENERAL.SYS_OSENGIAN");
            // Only a non-empty value replaces the default "LITTLE_ENGIAN". Every other string
            // field is assigned unconditionally, even when the element is empty.
            if (!sTemp.equals("")) SYS_OSENGIAN = sTemp; 
            // Boolean and integer elements are converted with Util.getBool4String and
            // Util.getInt4String. save writes booleans with Util.getStr4Bool, so the two form a
            // round trip.
            SYS_USE_TXTUSERCACHE = Util.getBool4String(tempCF.GetParamString("BRATAREN.GENERAL.SYS_USE_TXTUSERCACHE"));
            SYS_CLEAR_TXTUSERCACHE_INTERVAL = Util.getInt4String(tempCF.GetParamString("BRATAREN.GENERAL.SYS_CLEAR_TXTUSERCACHE_INTERVAL"));
            SYS_LOG_DIRECTLY = Util.getBool4String(tempCF.GetParamString("BRATAREN.GENERAL.SYS_LOG_DIRECTLY"));
            SYS_LOG_MAXSIZE = Util.getInt4String(tempCF.GetParamString("BRATAREN.GENERAL.SYS_LOG_MAXSIZE"));
            CTRL_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("BRATAREN.CTRL.CTRL_LISTEN_SIZE"));
            STD_CTRL_TIMEOUT = Util.getInt4String(tempCF.GetParamString("BRATAREN.CTRL.STD_CTRL_TIMEOUT"));
            CTRL_PORT = Util.getInt4String(tempCF.GetParamString("BRATAREN.CTRL.CTRL_PORT"));
            MAX_CTRL_THREADS = Util.getInt4String(tempCF.GetParamString("BRATAREN.CTRL.MAX_CTRL_THREADS"));
            CTRL_USERNAME = tempCF.GetParamString("BRATAREN.CTRL.CTRL_USERNAME");
            CTRL_PASSWORD = tempCF.GetParamString("BRATAREN.CTRL.CTRL_PASSWORD");
            // The file stores the password in the form handled by Password.decode. The field holds
            // the decoded value, and save calls Password.encode again before writing.
            CTRL_PASSWORD = dorvetix.util.Password.decode(CTRL_PASSWORD);
            CTRL_ALLOW_IP = tempCF.GetParamString("BRATAREN.CTRL.CTRL_ALLOW_IP");
            CTRL_SERVER_IP = tempCF.GetParamString("BRATAREN.CTRL.CTRL_SERVER_IP");
            XMPP_C2S_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_LISTEN_SIZE"));
            XMPP_C2S_MAX_XML_ERROR_TIMES = Util.getInt4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_MAX_XML_ERROR_TIMES"));
            XMPP_C2S_SESSION_TIMEOUT = Util.getInt4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_SESSION_TIMEOUT"));
            XMPP_C2S_TIMEOUT = Util.getInt4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_TIMEOUT"));
            XMPP_C2S_MAX_THREADS = Util.getInt4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_MAX_THREADS"));
            XMPP_C2S_MAX_THREADS_PRE = Util.getInt4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_MAX_THREADS_PRE"));
            XMPP_C2S_MAX_SEND_THREADS = Util.getInt4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_MAX_SEND_THREADS"));
            XMPP_C2S_SOCKETLIST_GROUP= Util.getInt4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_SOCKETLIST_GROUP"));
            XMPP_C2S_LOG_SESSION = Util.getBool4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_LOG_SESSION"));
            XMPP_C2S_LOG_MESSAGE = Util.getBool4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_LOG_MESSAGE"));
            XMPP_C2S_ENABLE_MESSAGEQUEUE = Util.getBool4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_ENABLE_MESSAGEQUEUE"));
            XMPP_C2S_SHOW_NOTDEPTMENTUSERS = Util.getBool4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_SHOW_NOTDEPTMENTUSERS"));
            XMPP_C2S_SHOW_NOTENABLEXMPPP = Util.getBool4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_SHOW_NOTENABLEXMPPP"));
            XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT = Util.getBool4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT"));
            XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED = Util.getBool4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED"));
            XMPP_C2S_BULLETIN_ENABLE_CAS = Util.getBool4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_BULLETIN_ENABLE_CAS"));
            XMPP_VIDEOSERVER = tempCF.GetParamString("BRATAREN.XMPP.XMPP_VIDEOSERVER");
            XMPP_VIDEOSERVER_PORT = Util.getInt4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_VIDEOSERVER_PORT"));
            XMPP_AUDEOSERVER= tempCF.GetParamString("BRATAREN.XMPP.XMPP_AUDEOSERVER");
            XMPP_AUDEOSERVER_PORT = Util.getInt4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_AUDEOSERVER_PORT"));
            XMPP_NEWEST_CLIENT_VERSION = tempCF.GetParamString("BRATAREN.XMPP.XMPP_NEWEST_CLIENT_VERSION");
            XMPP_CLIENT_UPDATE_URL = tempCF.GetParamString("BRATAREN.XMPP.XMPP_CLIENT_UPDATE_URL");
            XMPP_C2S_BULLETIN_URL =  tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_BULLETIN_URL");
            XMPP_C2S_ENABLE = Util.getBool4String(tempCF.GetParamString("BRATAREN.XMPP.XMPP_C2S_ENABLE"));
            TRANSPROXY_ENABLE = Util.getBool4String(tempCF.GetParamString("BRATAREN.TRANSPROXY.TRANSPROXY_ENABLE"));
            TRANSPROXY_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("BRATAREN.TRANSPROXY.TRANSPROXY_LISTEN_SIZE"));
            TRANSPROXY_SESSION_TIMEOUT = Util.getInt4String(tempCF.GetParamString("BRATAREN.TRANSPROXY.TRANSPROXY_SESSION_TIMEOUT"));
            TRANSPROXY_TIMEOUT = Util.getInt4String(tempCF.GetParamString("BRATAREN.TRANSPROXY.TRANSPROXY_TIMEOUT"));
            TRANSPROXY_MAX_THREADS = Util.getInt4String(tempCF.GetParamString("BRATAREN.TRANSPROXY.TRANSPROXY_MAX_THREADS"));
            PUSHCLIENT1_ENABLE = Util.getBool4String(tempCF.GetParamString("BRATAREN.PUSHCLIENT1.PUSHCLIENT1_ENABLE"));
            PUSHCLIENT1_THREAD_NUM = Util.getInt4String(tempCF.GetParamString("BRATAREN.PUSHCLIENT1.PUSHCLIENT1_THREAD_NUM"));
            PUSHCLIENT1_SERVER_IP = tempCF.GetParamString("BRATAREN.PUSHCLIENT1.PUSHCLIENT1_SERVER_IP");
            PUSHCLIENT1_SERVER_PORT = Util.getInt4String(tempCF.GetParamString("BRATAREN.PUSHCLIENT1.PUSHCLIENT1_SERVER_PORT"));
            PUSHCLIENT1_SERVER_TIMEOUT = Util.getInt4String(tempCF.GetParamString("BRATAREN.PUSHCLIENT1.PUSHCLIENT1_SERVER_TIMEOUT"));
            PUSHCLIENT1_USERNAME = tempCF.GetParamString("BRATAREN.PUSHCLIENT1.PUSHCLIENT1_USERNAME");
            // Decoded here for the same reason as CTRL_PASSWORD. save encodes it and then escapes
            // it before writing.
            PUSHCLIENT1_PASSWORD = dorvetix.util.Password.decode(tempCF.GetParamString("BRATAREN.PUSHCLIENT1.PUSHCLIENT1_PASSWORD"));            
            BICALL_ENABLE = Util.getBool4String(tempCF.GetParamString("BRATAREN.BICALL.BICALL_ENABLE"));
            BICALL_LISTEN_SIZE = Util.getInt4String(tempCF.GetParamString("BRATAREN.BICALL.BICALL_LISTEN_SIZE"));
            BICALL_SESSION_TIMEOUT = Util.getInt4String(tempCF.GetParamString("BRATAREN.BICALL.BICALL_SESSION_TIMEOUT"));
            BICALL_TIMEOUT = Util.getInt4String(tempCF.GetParamString("BRATAREN.BICALL.BICALL_TIMEOUT"));
            BICALL_MAX_THREADS = Util.getInt4String(tempCF.GetParamString("BRATAREN.BICALL.BICALL_MAX_THREADS"));
            WM_WEBMAIL_SERVER = tempCF.GetParamString("BRATAREN.WEBMAIL.WM_WEBMAIL_SERVER");
            WM_WEBMAIL_PORT = Util.getInt4String(tempCF.GetParamString("BRATAREN.WEBMAIL.WM_WEBMAIL_PORT"));
            WM_WEBMAIL_PREFIX = tempCF.GetParamString("BRATAREN.WEBMAIL.WM_WEBMAIL_PREFIX");
            // Scratch variables shared by the three listener loops below. Each loop resets them
            // before use, so no value carries over between sections.
            Param subParam = null;
            String strTemp = "";
            int iSize = 0;
            Listener tempLie = null;
            Listener retLie = null;
            // Cleared before refilling so that calling init again replaces the list rather than
            // appending to the previous load.
            ll_XMPP_C2S.alListener.clear();
            tempParam = tempCF.GetParam("BRATAREN.XMPP.XMPP_C2S_LISTENERS");
            // A missing XMPP_C2S_LISTENERS element, or one with no children, leaves the list
            // empty. That matches save, which omits the element when the list is empty.
            if ((tempParam != null) && (tempParam.alSubParam != null))
            {
               iSize = tempParam.alSubParam.size();
               for (int i=0;i<iSize;i++)
               {
                  subParam = (Param)tempParam.alSubParam.get(i);
                  // Only children named LISTENER are parsed; children with any other name are
                  // skipped.
                  if ((subParam != null) && (subParam.ElementName.equals("LISTENER")))
                  {
                     retLie = getListener(subParam);                     
                     // Deduplicates on the pair of IP and port, so the first LISTENER with a given
                     // pair wins and a later one with the same pair is dropped, even if its SSL
                     // setting differs. For example, two entries for the same IP on the same port
                     // give a single listener taken from the first one.
                     tempLie = ll_XMPP_C2S.findListener(retLie.ip,retLie.port);
                     if (tempLie == null)
                     {
                         ll_XMPP_C2S.alListener.add(retLie);
                     }
                  }
               }               
            }
            // Same clear, parse and deduplicate steps as the XMPP list, applied to
            // TRANSPROXY_LISTENERS.
            ll_TRANSPROXY.alListener.clear();                        
            tempParam = tempCF.GetParam("BRATAREN.TRANSPROXY.TRANSPROXY_LISTENERS");
            if ((tempParam != null) && (tempParam.alSubParam != null))
            {
               iSize = tempParam.alSubParam.size();
               for (int i=0;i<iSize;i++)
               {
                  subParam = (Param)tempParam.alSubParam.get(i);
                  if ((subParam != null) && (subParam.ElementName.equals("LISTENER")))
                  {
                     retLie = getListener(subParam);
                     tempLie = ll_TRANSPROXY.findListener(retLie.ip,retLie.port);
                     if (tempLie == null)
                     {
                         ll_TRANSPROXY.alListener.add(retLie);
                     }
                  }
               }               
            }
            // Same steps again for BICALL_LISTENERS; after this, all three lists reflect only the
            // current file.
            ll_BICALL.alListener.clear();
            tempParam = tempCF.GetParam("BRATAREN.BICALL.BICALL_LISTENERS");
            if ((tempParam != null) && (tempParam.alSubParam != null))
            {
               iSize = tempParam.alSubParam.size();
               for (int i=0;i<iSize;i++)
               {
                  subParam = (Param)tempParam.alSubParam.get(i);
                  if ((subParam != null) && (subParam.ElementName.equals("LISTENER")))
                  {
                     retLie = getListener(subParam);
                     tempLie = ll_BICALL.findListener(retLie.ip,retLie.port);
                     if (tempLie == null)
                     {
                         ll_BICALL.alListener.add(retLie);
                     }
                  }
               }
            }
        }
    }
    /**
     * Builds a Listener from the IP, PORT and SSL children of one LISTENER element and ignores any
     * other child. Requires listenerParam.alSubParam and each of its entries to be non-null. When
     * a child name repeats, the last occurrence wins. A child that is absent leaves the new
     * Listener's own initial value for that field, except PORT, which becomes 0 when its value is
     * null.
     */
    private Listener getListener(Param listenerParam)
    {
       Param subParam = null;
       int iSize = listenerParam.alSubParam.size();
       int k = 0;
       Listener tempListener = new Listener();       
       for (k=0;k<iSize;k++)
       {
          subParam = (Param)listenerParam.alSubParam.get(k);
          if (subParam.ElementName.equals("IP"))
          {
             if (subParam.ParamValue != null)
             {
                // Copies the value into a new String so the listener does not share the String
                // object held by the parsed Param.
                tempListener.ip = new String(subParam.ParamValue);
             }
          }
          else if (subParam.ElementName.equals("PORT"))
          {
             if (subParam.ParamValue != null)
             {
                // Integer.parseInt accepts only a plain decimal integer: "5222" gives 5222, but "
                // 5222" or "abc" throws NumberFormatException. That exception is not caught here
                // or in init, so it ends init early.
                tempListener.port = Integer.parseInt(subParam.ParamValue);
             }
             else
             {
                // A PORT element with no value is stored as port 0, which is then the port used in
                // the IP and port duplicate check.
                tempListener.port = 0;
             }
          }
          else if (subParam.ElementName.equals("SSL"))
          {
             if (subParam.ParamValue != null)
             {
                tempListener.ssl = Util.getBool4String(subParam.ParamValue);
             }
          }
       }
       return tempListener;
    }
    /**
     * Writes the configuration back to m_ServerFile. Before building the XML it overwrites the
     * general and webmail fields with the values currently held by TMConfig, so edits made through
     * that object take precedence over what init loaded. Any exception is printed and swallowed,
     * and the caller gets no signal that the write failed.
     */
    public void save()
    {
        // No-op unless init set the flag: either the file was parsed or it did not exist yet.
        if (!bSuccessLoad) return;
        try
        {
            // The general settings and the first webmail server come from the instance returned by
            // EditTMConfig.getTMConfig(). These assignments happen before the file is written, so
            // they stay in the fields even if the write later fails.
            TMConfig tmc = EditTMConfig.getTMConfig();
            USER_AUTH_TYPE = tmc.USER_AUTH_TYPE;
            LOG_LEVEL = tmc.LOG_LEVEL;
            SYS_MAILDIR = tmc.SYS_MAILDIR;
            SYS_USE_TXTUSERCACHE = tmc.SYS_USE_TXTUSERCACHE;
            SYS_CLEAR_TXTUSERCACHE_INTERVAL = tmc.SYS_CLEAR_TXTUSERCACHE_INTERVAL;
            SYS_LOG_DIRECTLY = tmc.SYS_LOG_DIRECTLY;
            SYS_LOG_MAXSIZE = tmc.SYS_LOG_MAXSIZE;
            SYS_OSENGIAN = tmc.SYS_OSENGIAN;
            SYS_LOG_PATH = tmc.SYS_LOG_PATH;
            SYS_TEMP_PATH = tmc.SYS_TEMP_PATH;
            WM_WEBMAIL_SERVER = tmc.WM_WEBMAIL_SERVER;
            WM_WEBMAIL_PORT = tmc.WM_WEBMAIL_PORT;
            WM_WEBMAIL_PREFIX = tmc.WM_WEBMAIL_PREFIX;
            // The description and second webmail values are read from static fields of TMConfig,
            // not from the tmc instance used above.
            WM_WEBMAIL_SERVER_DESC = TMConfig.WM_WEBMAIL_SERVER_DESC;
            WM_SENCOND_WEBMAIL_DESC = TMConfig.WM_SENCOND_WEBMAIL_DESC;
            WM_SENCOND_WEBMAIL_SERVER = TMConfig.WM_SENCOND_WEBMAIL_SERVER;
            WM_SENCOND_WEBMAIL_PORT = TMConfig.WM_SENCOND_WEBMAIL_PORT;
            WM_SENCOND_WEBMAIL_PREFIX = TMConfig.WM_SENCOND_WEBMAIL_PREFIX;
            String retXML="";
            StringBuffer sbContent = new StringBuffer();
            // The encoding named in the XML declaration is the same New_FileCharSet later used to
            // turn the text into bytes, so the declared and actual encodings agree.
            sbContent.append("<?xml version=\"1.0\" encoding=\"" + dorvetix.util.SysConts.New_FileCharSet + "\"?>\r\n");
            sbContent.append("<BRATAREN>\r\n");            
            sbContent.append("   <GENERAL>\r\n");            
            // Elements are written in the BRATAREN.SECTION.KEY layout that init reads back with
            // GetParamString. Each element goes on its own CRLF-terminated line, indented by three
            // spaces per nesting level.
            sbContent.append("      <USER_AUTH_TYPE>" + USER_AUTH_TYPE + "</USER_AUTH_TYPE>\r\n");            
            sbContent.append("      <LOG_LEVEL>" + LOG_LEVEL + "</LOG_LEVEL>\r\n");            
            // Free-text strings go through Util.htmlspecialchars before being placed between tags,
            // so that characters in paths or URLs are escaped in the element text.
            sbContent.append("      <SYS_MAILDIR>" + Util.htmlspecialchars(SYS_MAILDIR,false,false)+ "</SYS_MAILDIR>\r\n");            
            // Util.getStr4Bool produces the text that init later turns back into a boolean with
            // Util.getBool4String.
            sbContent.append("      <SYS_USE_TXTUSERCACHE>" + Util.getStr4Bool(SYS_USE_TXTUSERCACHE)+ "</SYS_USE_TXTUSERCACHE>\r\n");            
            sbContent.append("      <SYS_CLEAR_TXTUSERCACHE_INTERVAL>" + SYS_CLEAR_TXTUSERCACHE_INTERVAL + "</SYS_CLEAR_TXTUSERCACHE_INTERVAL>\r\n");            
            sbContent.append("      <SYS_LOG_DIRECTLY>" + Util.getStr4Bool(SYS_LOG_DIRECTLY) + "</SYS_LOG_DIRECTLY>\r\n");            
            sbContent.append("      <SYS_LOG_MAXSIZE>" + SYS_LOG_MAXSIZE + "</SYS_LOG_MAXSIZE>\r\n");            
            sbContent.append("      <SYS_LOG_PATH>" + Util.htmlspecialchars(SYS_LOG_PATH,false,false) + "</SYS_LOG_PATH>\r\n");            
            sbContent.append("      <SYS_TEMP_PATH>" + Util.htmlspecialchars(SYS_TEMP_PATH,false,false) + "</SYS_TEMP_PATH>\r\n");            
            sbContent.append("   </GENERAL>\r\n");            
            sbContent.append("   <XMPP>\r\n");
            sbContent.append("      <XMPP_C2S_LISTEN_SIZE>" + XMPP_C2S_LISTEN_SIZE + "</XMPP_C2S_LISTEN_SIZE>\r\n");
            sbContent.append("      <XMPP_C2S_MAX_XML_ERROR_TIMES>" + XMPP_C2S_MAX_XML_ERROR_TIMES + "</XMPP_C2S_MAX_XML_ERROR_TIMES>\r\n");
            sbContent.append("      <XMPP_C2S_SESSION_TIMEOUT>" + XMPP_C2S_SESSION_TIMEOUT + "</XMPP_C2S_SESSION_TIMEOUT>\r\n");
            sbContent.append("      <XMPP_C2S_TIMEOUT>" + XMPP_C2S_TIMEOUT + "</XMPP_C2S_TIMEOUT>\r\n");
            sbContent.append("      <XMPP_C2S_MAX_THREADS>" + XMPP_C2S_MAX_THREADS + "</XMPP_C2S_MAX_THREADS>\r\n");
            sbContent.append("      <XMPP_C2S_MAX_THREADS_PRE>" + XMPP_C2S_MAX_THREADS_PRE + "</XMPP_C2S_MAX_THREADS_PRE>\r\n");
            sbContent.append("      <XMPP_C2S_MAX_SEND_THREADS>" + XMPP_C2S_MAX_SEND_THREADS + "</XMPP_C2S_MAX_SEND_THREADS>\r\n");
            sbContent.append("      <XMPP_C2S_SOCKETLIST_GROUP>" + XMPP_C2S_SOCKETLIST_GROUP+ "</XMPP_C2S_SOCKETLIST_GROUP>\r\n");
            sbContent.append("      <XMPP_C2S_LOG_SESSION>" + Util.getStr4Bool(XMPP_C2S_LOG_SESSION)+ "</XMPP_C2S_LOG_SESSION>\r\n");            
            sbContent.append("      <XMPP_C2S_LOG_MESSAGE>" + Util.getStr4Bool(XMPP_C2S_LOG_MESSAGE)+ "</XMPP_C2S_LOG_MESSAGE>\r\n"); 
            sbContent.append("      <XMPP_C2S_ENABLE_MESSAGEQUEUE>" + Util.getStr4Bool(XMPP_C2S_ENABLE_MESSAGEQUEUE)+ "</XMPP_C2S_ENABLE_MESSAGEQUEUE>\r\n");
            sbContent.append("      <XMPP_C2S_SHOW_NOTDEPTMENTUSERS>" + Util.getStr4Bool(XMPP_C2S_SHOW_NOTDEPTMENTUSERS)+ "</XMPP_C2S_SHOW_NOTDEPTMENTUSERS>\r\n");            
            sbContent.append("      <XMPP_C2S_SHOW_NOTENABLEXMPPP>" + Util.getStr4Bool(XMPP_C2S_SHOW_NOTENABLEXMPPP)+ "</XMPP_C2S_SHOW_NOTENABLEXMPPP>\r\n");                                                
            sbContent.append("      <XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT>" + Util.getStr4Bool(XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT)+ "</XMPP_C2S_ONLYSHOW_BELONGTODEPARTMENT>\r\n");                                                
            sbContent.append("      <XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED>" + Util.getStr4Bool(XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED)+ "</XMPP_C2S_LOAD_DEPARTMENT_USER_IFNEED>\r\n");                                                
            sbContent.append("      <XMPP_C2S_BULLETIN_URL>" +Util.htmlspecialchars(XMPP_C2S_BULLETIN_URL,false,false) + "</XMPP_C2S_BULLETIN_URL>\r\n");                                      
            sbContent.append("      <XMPP_C2S_BULLETIN_ENABLE_CAS>" +Util.getStr4Bool(XMPP_C2S_BULLETIN_ENABLE_CAS) + "</XMPP_C2S_BULLETIN_ENABLE_CAS>\r\n");                                      
            sbContent.append("      <XMPP_VIDEOSERVER>" + Util.htmlspecialchars(XMPP_VIDEOSERVER,false,false) + "</XMPP_VIDEOSERVER>\r\n");
            sbContent.append("      <XMPP_VIDEOSERVER_PORT>" + XMPP_VIDEOSERVER_PORT + "</XMPP_VIDEOSERVER_PORT>\r\n");
            sbContent.append("      <XMPP_AUDEOSERVER>" + Util.htmlspecialchars(XMPP_AUDEOSERVER,false,false) + "</XMPP_AUDEOSERVER>\r\n");
            sbContent.append("      <XMPP_AUDEOSERVER_PORT>" + XMPP_AUDEOSERVER_PORT + "</XMPP_AUDEOSERVER_PORT>\r\n");
            sbContent.append("      <XMPP_NEWEST_CLIENT_VERSION>" + Util.htmlspecialchars(XMPP_NEWEST_CLIENT_VERSION,false,false) + "</XMPP_NEWEST_CLIENT_VERSION>\r\n");
            sbContent.append("      <XMPP_CLIENT_UPDATE_URL>" + Util.htmlspecialchars(XMPP_CLIENT_UPDATE_URL,false,false) + "</XMPP_CLIENT_UPDATE_URL>\r\n");
            sbContent.append("      <XMPP_C2S_ENABLE>" + Util.getStr4Bool(XMPP_C2S_ENABLE) + "</XMPP_C2S_ENABLE>\r\n");
            // The listeners element is written only when the list has entries. On reload, a
            // missing element leaves the list empty, so an empty list round-trips as empty.
            if (ll_XMPP_C2S.alListener.size() > 0)
            {
               sbContent.append("      <XMPP_C2S_LISTENERS>\r\n");
               // getListXML takes the indentation to use; nine spaces puts each LISTENER one level
               // below the six-space XMPP_C2S_LISTENERS tag.
               retXML = ll_XMPP_C2S.getListXML("         ");
               sbContent.append(retXML);
               sbContent.append("      </XMPP_C2S_LISTENERS>\r\n");
            }            
            sbContent.append("   </XMPP>\r\n");
            sbContent.append("   <TRANSPROXY>\r\n");
            sbContent.append("      <TRANSPROXY_ENABLE>" + Util.getStr4Bool(TRANSPROXY_ENABLE) + "</TRANSPROXY_ENABLE>\r\n");            
            sbContent.append("      <TRANSPROXY_LISTEN_SIZE>" + TRANSPROXY_LISTEN_SIZE + "</TRANSPROXY_LISTEN_SIZE>\r\n");
            sbContent.append("      <TRANSPROXY_SESSION_TIMEOUT>" + TRANSPROXY_SESSION_TIMEOUT + "</TRANSPROXY_SESSION_TIMEOUT>\r\n");
            sbContent.append("      <TRANSPROXY_TIMEOUT>" + TRANSPROXY_TIMEOUT + "</TRANSPROXY_TIMEOUT>\r\n");
            sbContent.append("      <TRANSPROXY_MAX_THREADS>" + TRANSPROXY_MAX_THREADS + "</TRANSPROXY_MAX_THREADS>\r\n");
            // Same rule as the XMPP listeners: the element is omitted when the list is empty.
            if (ll_TRANSPROXY.alListener.size() > 0)
            {
               sbContent.append("      <TRANSPROXY_LISTENERS>\r\n");
               retXML = ll_TRANSPROXY.getListXML("         ");
               sbContent.append(retXML);
               sbContent.append("      </TRANSPROXY_LISTENERS>\r\n");
            }
            sbContent.append("   </TRANSPROXY>\r\n");            
            sbContent.append("   <PUSHCLIENT1>\r\n");
            sbContent.append("      <PUSHCLIENT1_ENABLE>" + Util.getStr4Bool(PUSHCLIENT1_ENABLE) + "</PUSHCLIENT1_ENABLE>\r\n");            
            sbContent.append("      <PUSHCLIENT1_THREAD_NUM>" + PUSHCLIENT1_THREAD_NUM + "</PUSHCLIENT1_THREAD_NUM>\r\n");            
            sbContent.append("      <PUSHCLIENT1_SERVER_IP>" + Util.htmlspecialchars(PUSHCLIENT1_SERVER_IP,false,false) + "</PUSHCLIENT1_SERVER_IP>\r\n");
            sbContent.append("      <PUSHCLIENT1_SERVER_PORT>" + PUSHCLIENT1_SERVER_PORT + "</PUSHCLIENT1_SERVER_PORT>\r\n");
            sbContent.append("      <PUSHCLIENT1_SERVER_TIMEOUT>" + PUSHCLIENT1_SERVER_TIMEOUT + "</PUSHCLIENT1_SERVER_TIMEOUT>\r\n");
            sbContent.append("      <PUSHCLIENT1_USERNAME>" + Util.htmlspecialchars(PUSHCLIENT1_USERNAME,false,false) + "</PUSHCLIENT1_USERNAME>\r\n");
            // The in-memory password is plain, as decoded by init. It is encoded with
            // Password.encode and then escaped, so init's Password.decode recovers the same value.
            sbContent.append("      <PUSHCLIENT1_PASSWORD>" + Util.htmlspecialchars(dorvetix.util.Password.encode(PUSHCLIENT1_PASSWORD),false,false) + "</PUSHCLIENT1_PASSWORD>\r\n");                        
            sbContent.append("   </PUSHCLIENT1>\r\n");
            sbContent.append("   <BICALL>\r\n");
            sbContent.append("      <BICALL_ENABLE>" + Util.getStr4Bool(BICALL_ENABLE) + "</BICALL_ENABLE>\r\n");            
            sbContent.append("      <BICALL_LISTEN_SIZE>" + BICALL_LISTEN_SIZE + "</BICALL_LISTEN_SIZE>\r\n");
            sbContent.append("      <BICALL_SESSION_TIMEOUT>" + BICALL_SESSION_TIMEOUT + "</BICALL_SESSION_TIMEOUT>\r\n");
            sbContent.append("      <BICALL_TIMEOUT>" + BICALL_TIMEOUT + "</BICALL_TIMEOUT>\r\n");
            sbContent.append("      <BICALL_MAX_THREADS>" + BICALL_MAX_THREADS + "</BICALL_MAX_THREADS>\r\n");
            // Same rule again for BICALL: the element is omitted when there are no listeners.
            if (ll_BICALL.alListener.size() > 0)
            {
               sbContent.append("      <BICALL_LISTENERS>\r\n");
               retXML = ll_BICALL.getListXML("         ");
               sbContent.append(retXML);
               sbContent.append("      </BICALL_LISTENERS>\r\n");
            }
            sbContent.append("   </BICALL>\r\n");            
            sbContent.append("   <WEBMAIL>\r\n");
            sbContent.append("      <WM_WEBMAIL_SERVER>" +  Util.htmlspecialchars(WM_WEBMAIL_SERVER,false,false) + "</WM_WEBMAIL_SERVER>\r\n");                        
            sbContent.append("      <WM_WEBMAIL_PORT>" +  WM_WEBMAIL_PORT + "</WM_WEBMAIL_PORT>\r\n");
            sbContent.append("      <WM_WEBMAIL_PREFIX>" + Util.htmlspecialchars(WM_WEBMAIL_PREFIX,false,false) + "</WM_WEBMAIL_PREFIX>\r\n");
            sbContent.append("   </WEBMAIL>\r\n");            
            sbContent.append("   <CTRL>\r\n");
            sbContent.append("      <CTRL_LISTEN_SIZE>" +  CTRL_LISTEN_SIZE + "</CTRL_LISTEN_SIZE>\r\n");                        
            sbContent.append("      <STD_CTRL_TIMEOUT>" + STD_CTRL_TIMEOUT + "</STD_CTRL_TIMEOUT>\r\n");
            sbContent.append("      <CTRL_PORT>" + CTRL_PORT + "</CTRL_PORT>\r\n");
            sbContent.append("      <MAX_CTRL_THREADS>" + MAX_CTRL_THREADS + "</MAX_CTRL_THREADS>\r\n");
            sbContent.append("      <CTRL_USERNAME>" + Util.htmlspecialchars(CTRL_USERNAME,false,false) + "</CTRL_USERNAME>\r\n");
            // Encoded with Password.encode so that init's Password.decode yields the current
            // CTRL_PASSWORD on the next load.
            sbContent.append("      <CTRL_PASSWORD>" +  dorvetix.util.Password.encode(CTRL_PASSWORD) + "</CTRL_PASSWORD>\r\n");
            sbContent.append("      <CTRL_ALLOW_IP>" + Util.htmlspecialchars(CTRL_ALLOW_IP,false,false) + "</CTRL_ALLOW_IP>\r\n");
            sbContent.append("      <CTRL_SERVER_IP>" + Util.htmlspecialchars(CTRL_SERVER_IP,false,false) + "</CTRL_SERVER_IP>\r\n");
            sbContent.append("   </CTRL>\r\n");           
            sbContent.append("</BRATAREN>\r\n");
            // Converts the whole document to bytes in New_FileCharSet and hands them to
            // Util.lockWrite for m_ServerFile. An encoding or write error lands in the catch
            // below.
            dorvetix.util.Util.lockWrite(m_ServerFile,sbContent.toString().getBytes(dorvetix.util.SysConts.New_FileCharSet));
        }
        catch (Exception e)
        {
            // The error is only printed. The fields already hold the TMConfig values copied at the
            // start of save, whether or not the file was written.
            e.printStackTrace();
        }
    }
}
