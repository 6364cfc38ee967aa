/*
 * Keeps a set of default account settings in an XML file under the mail server's conf directory
 * and copies them onto user accounts. The static accessor builds the single instance, fixes the
 * file path and, if the file is missing, creates it with an empty root carrying a modifytime
 * attribute. setAttributes takes one value per name in fields from a logged-in request and
 * rewrites the file. getAttributes reads the root's children back into a name-to-text Hashtable,
 * which setDefaultSetting converts onto a UserAccount. readXML and writeXML are the shared parse
 * and save steps; the path is assigned only when the instance is first built, so the file methods
 * should be reached through getUserDefaultSettingService.
 */
package dorvetix.defaultset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/*
 * 该类是对用户组模板文件(xml)的操作类:查看、修改模板信息,修改用户配置信息
 * */
public class UserGroupDefaultSettingService {
    // user_group_default_set.xml 文件路径
    private static String USER_DEFAULT_SET_PATH = "";
    // 定义用户的配置字段信息[name,defaultValue]
    private static final String[][] fields = { { "encodetype", "" }, { "enable", "" },
            { "enable_smtp", "" }, { "disable_sendmail_bysmtp", "" }, { "enable_pop3", "" },
            { "enable_imap4", "" }, { "enable_webaccess", "" }, { "max_mailbox_size", "" }, { "max_mailbox_msgs", "" }, { "fm_enable", "" }, { "fm_size", "" },
            { "enable_sms", "" }, { "enable_mms", "" }, { "password", "" }, { "alias", "" }, { "bindnetwork", "" },
            { "expiredtime", "" }, { "enable_localdomain", "" }, { "enable_rcpt_localdomain", "" }, { "disable_pop3_delete", "" },
            { "pop3_force_delete", "" }, { "default_savedraft", "" }, { "save_client_sentmail", "" }, { "withdraw_flag", "" },
            { "default_composecharset", "" }, { "fm_upload_size", "" }, { "lf_upload_size", "" }, { "lf_expired_ahead_awoke_days", "" },
            { "wm_viewsrc", "" }, { "sendmail_freq", "" }, { "sendsms_freq", "" }, { "sendsms_freq", "" }, { "max_rcpts", "" }, { "max_sendmail_size", "" },
            { "wm_max_attachment_size", "" }, { "clean_spamvirus_interval", "" }, { "composer_autosave_interval", "" }, { "clean_mail_interval", "" }, { "default_language", "" },
            { "disable_changepwd", "" }, { "disable_profile", "" }, { "enable_editalias", "" },  { "disable_pop3agent", "" },
            { "disable_autoforward", "" }, { "disable_autoreply", "" }, { "disable_publicaddressbook", "" }, { "disable_personaladdressbook", "" },
            { "disable_note", "" },   { "disable_relay", "" },{ "disable_webmail_delete", "" },{ "enable_view_archive", "" },
            { "only_view_self_archive", "" }, { "enable_bookmark", "" }, { "enable_scheduler", "" }, { "enable_xmpp", "" },
            { "xmpp_disable_sendmessage", "" }, { "xmpp_send_file_size", "" }, { "xmpp_create_groupchat", "" }, { "xmpp_enable_remotecontrol", "" },
            { "xmpp_enable_videochat", "" }, { "xmpp_enable_audeochat", "" }, { "xmpp_enable_offlinefile", "" }, { "receivecond", "" }, { "subscribe", "" },
            { "unsubscribe", "" },{ "xmppgroup", "" }, { "sharenetdisk", "" },{ "needapprove", "" },
            { "remaincopy", "" },{ "replacercpt", "" },{ "replacereplyto", "" }, { "jointype", "" }, { "visibletype", "" } };

    /**
     * Lazily created single instance; it is read and assigned only while holding m_Objsync.
     */
    private static UserGroupDefaultSettingService userDefaultSettingService = null;

    /**
     * Lock object that makes instance creation, path assignment and first-time file creation
     * happen once, even when several threads call the accessor at the same moment.
     */
    private static Object m_Objsync = new Object();

    // 获取一个实例对象，采用单一模式设计，避免重复反问XML文件
    public static UserGroupDefaultSettingService getUserDefaultSettingService() {
        // Both the null check and the assignment sit inside the lock, so two threads cannot each
        // build an instance or each try to create the file.
        synchronized (m_Objsync) {
            // File setup runs only on this first pass; if it fails with an IOException, later
            // calls will not retry, because the instance is already set.
            if (userDefaultSettingService == null) {
                userDefaultSettingService = new UserGroupDefaultSettingService();
                    // 确定文件路径
                USER_DEFAULT_SET_PATH = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf"
                            + SysConts.FILE_SEPARATOR + "user_group_default_set.xml";
                    // 判断文件是否存在，不存在则创建
                    File file = new File(USER_DEFAULT_SET_PATH);
                    // An existing file is left as it is, even if it cannot be parsed; readXML will
                    // then return null and setAttributes will replace it with a fresh document.
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                            // createXML only builds an in-memory document, so the empty file from
                            // createNewFile gets its root element through the writeXML call below.
                            Element rootElement = userDefaultSettingService.createXML(USER_DEFAULT_SET_PATH);
                            // modifytime holds milliseconds since the epoch from Date.getTime;
                            // setAttributes refreshes it on every save.
                            rootElement.addAttribute("modifytime", String.valueOf(new Date().getTime()));
                            userDefaultSettingService.writeXML(rootElement.getDocument(), USER_DEFAULT_SET_PATH);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            // The instance is returned even when file creation failed, since the exception above
            // is only printed.
            return userDefaultSettingService;
        }
    }

    // 初始化
    public void init(String filename) {
    }

    /*
     *
     *  更新用户默认配置 
     *
     * */
    public String setAttributes(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException{
        // A missing session ends the request with the info.nologin failure key, and nothing is
        // read or written.
        MailSession ms = WebUtil.getms(request, response);
        if (ms == null) {
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            return null;
        }
        UserInfo userinfo = ms.userinfo;
        // A session without user info fails with info.loginfail; past this point, any logged-in
        // session may rewrite the shared defaults file.
        if (userinfo == null) {
            AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
            return null;
        }
        try {
            // A null result covers a missing, unreadable or DOCTYPE-bearing file; in that case a
            // new root replaces the whole stored document when it is written.
            Element rootElement = readXML(USER_DEFAULT_SET_PATH);
            if (rootElement == null) {
                rootElement = createXML(USER_DEFAULT_SET_PATH);
            }
            // The timestamp is set before the fields are applied, so it changes on every save
            // attempt that reaches this line.
            rootElement.addAttribute("modifytime", String.valueOf(new Date().getTime()));
            // Each name in fields is written on every call, so a parameter left out of the request
            // resets the stored value to that field's default rather than keeping the old one;
            // child elements whose names are not in fields stay untouched.
            for (String[] field : fields) {
                try {
                    String temp = request.getParameter(field[0]);
                    // For example, a request carrying only enable=1 stores <enable>1</enable> and
                    // sets every other listed element to its default from fields.
                    temp = temp == null ? field[1] : temp;
                    Element elenemt = null;
                    // element() returns the first child with that name, so an existing element is
                    // updated in place and no duplicate is added.
                    elenemt = rootElement.element(field[0]);
                    if (elenemt != null) {
                        elenemt.setText(temp);
                    } else {
                        rootElement.addElement(field[0]).setText(temp);
                    }
                } catch (Exception e) {
                    // A failure on one field is printed and the loop moves on, so the remaining
                    // fields are still applied and saved.
                    e.printStackTrace();
                }
            }
            // 写入配置文档
            this.writeXML(rootElement.getDocument(), USER_DEFAULT_SET_PATH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The method returns null on every path; on success the shown code writes nothing to the
        // response.
        return null;
    }

    /**
     * 新建配置文档
     *
     * @param path
     *            文件路径
     * @return Element
     */
    public Element createXML(String path) {
        // A new document with only the named root; the caller adds attributes and children and
        // then passes root.getDocument() to writeXML.
        Document document = DocumentHelper.createDocument();
        return document.addElement("user_group_default_setting");
    }


    /*
     * 获取用户默认的配置，将所有配置信息放入Hashtable中，name作为key返回结果
     * */
    public Hashtable getAttributes(){
        // The result is never null; a missing or unparsable file yields an empty table.
        Hashtable map = new Hashtable();
        Element root = readXML(USER_DEFAULT_SET_PATH);
        if(root != null){
            // Only direct children of the root are read; nested elements and the root's
            // attributes, such as modifytime, are not included.
            Iterator elements = root.elementIterator();
            if(elements != null ){
                while(elements.hasNext()){
                    try {
                        Element element = (Element)elements.next();
                        String name = element.getName();
                        // Hashtable throws NullPointerException on a null key or value, so both
                        // are replaced with empty strings before the put.
                        name = name == null ? "" : name;
                        String value = element.getText();
                        value = value == null ? "" : value;
                        // If two children share a name, the later one overwrites the earlier
                        // entry, because put replaces the value for an existing key.
                        map.put(name, value);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return map;
            }else
                 return map;
         }
        else
            return map;
    }

    /**
     * 读取配置文档
     *
     * @param path
     *           文件路径
     * @return Element
     */
    @SuppressWarnings("unchecked")
    public Element readXML(String path) {
        // The reader is created fresh on each call, so the feature set below applies only to this
        // parse.
        SAXReader saxReader = new SAXReader();
        Document user_default_set = null;
        Element rootElement = null;
        try {
            try {
                // 禁止 DOCTYPE 声明，防止外部实体注入
                saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // With DOCTYPE declarations disallowed, a file that contains one fails here with a
                // DocumentException and the method returns null.
                user_default_set = saxReader.read(new FileInputStream(new File(path)));
                // Only the root is returned; callers change it and save it through getDocument().
                rootElement = user_default_set.getRootElement();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
        }
        // Null signals any failure: a missing file, a parse error, or any other Throwable,
        // including one from setFeature, which is swallowed without a trace.
        return rootElement;
    }

    /**
     * 写入配置文档
     *
     * @param document
     * @param path
     *            配置文件路径
     * @return String [error | Success]
     */
    public String writeXML(Document document, String path) {
        // Callers in this class ignore the flag; it is "Success" unless an IOException reaches the
        // catch below.
        String returnFlag = "Success";
        XMLWriter output = null;
        try {
            // Pretty printing indents each element on its own line, while setTrimText(false) keeps
            // the element text exactly as it was set.
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            format.setTrimText(false);
            // FileWriter truncates the target when it opens, so the old content is replaced before
            // the new document is written.
            output = new XMLWriter(new FileWriter(new File(path)), format);
            output.write(document);
            output.flush();
            output.close();
        } catch (IOException e) {
            // Any IOException from opening, writing, flushing or closing ends up here and changes
            // the result to "error".
            returnFlag = "error";
            e.printStackTrace();
            // Cleanup after a failure; a second error during flush or close is printed and does
            // not change the returned flag.
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return returnFlag;
    }

    public static void main(String[] args) {
    }
    
    /**
     * Copies defaults from a map shaped like getAttributes' result onto an account. Each key is
     * looked up on its own, and a missing key leaves that account value unchanged; keys this
     * method does not read have no effect. Values must be Strings, or the cast throws
     * ClassCastException.
     */
    public static void setDefaultSetting(UserAccount ua,Hashtable defaultSet){
    	String sTemp = "";
    	// Settings kept as text on the account, such as enable and the enable_* protocol switches,
    	// are copied as stored; most flags and sizes on m_UserModule are converted with
    	// Util.getBool4String or Util.getInt4String.
    	sTemp = (String)defaultSet.get("enable");
    	if(sTemp!=null)
    		ua.enable = sTemp;
    	sTemp = (String)defaultSet.get("enable_smtp");
    	if(sTemp!=null)
    		ua.enable_smtp = sTemp;
    	sTemp = (String)defaultSet.get("disable_sendmail_bysmtp");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_sendmail_bysmtp = Util.getBool4String(sTemp); 
    	sTemp = (String)defaultSet.get("enable_pop3");
    	if(sTemp!=null)
    		ua.enable_pop3 = sTemp;
    	sTemp = (String)defaultSet.get("enable_imap4");
    	if(sTemp!=null)
    		ua.enable_imap4 = sTemp;
    	sTemp = (String)defaultSet.get("enable_webaccess");
    	if(sTemp!=null)
    		ua.enable_webaccess = sTemp;
    	sTemp = (String)defaultSet.get("max_mailbox_size");
    	if(sTemp!=null)
    		ua.max_mailbox_size = Util.m2k(Util.getInt4String(sTemp));
    	sTemp = (String)defaultSet.get("max_mailbox_msgs");
    	if(sTemp!=null)
    		ua.max_mailbox_msgs = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("fm_enable");
    	if(sTemp!=null)
    		ua.m_UserModule.fm_enable = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("fm_size");
    	if(sTemp!=null)
    		ua.m_UserModule.fm_size = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("enable_sms");
    	if(sTemp!=null)
    		ua.enable_sms = sTemp;
    	sTemp = (String)defaultSet.get("enable_mms");
    	if(sTemp!=null)
    		ua.m_UserModule.enable_mms = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("bindnetwork");
    	// bindnetwork, expiredtime, default_composecharset, sendmail_freq, sendsms_freq and
    	// default_language are copied to m_UserModule as raw strings, with no conversion.
    	if(sTemp!=null)
    		ua.m_UserModule.bindnetwork = sTemp;
    	sTemp = (String)defaultSet.get("expiredtime");
    	if(sTemp!=null)
    		ua.m_UserModule.expiredtime = sTemp;
    	sTemp = (String)defaultSet.get("enable_localdomain");
    	if(sTemp!=null)
    		ua.enable_localdomain = sTemp;
    	sTemp = (String)defaultSet.get("enable_rcpt_localdomain");
    	if(sTemp!=null)
    		ua.m_UserModule.enable_rcpt_localdomain = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("disable_pop3_delete");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_pop3_delete = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("pop3_force_delete");
    	if(sTemp!=null)
    		ua.m_UserModule.pop3_force_delete = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("default_savedraft");
    	if(sTemp!=null)
    		ua.m_UserModule.default_savedraft = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("save_client_sentmail");
    	if(sTemp!=null)
    		ua.m_UserModule.save_client_sentmail = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("withdraw_flag");
    	if(sTemp!=null)
    		ua.m_UserModule.withdraw_flag = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("default_composecharset");
    	if(sTemp!=null)
    		ua.m_UserModule.default_composecharset = sTemp;
    	sTemp = (String)defaultSet.get("fm_upload_size");
    	if(sTemp!=null)
    		ua.m_UserModule.fm_upload_size = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("lf_upload_size");
    	if(sTemp!=null)
    		ua.m_UserModule.lf_upload_size = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("lf_expired_ahead_awoke_days");
    	if(sTemp!=null)
    		ua.m_UserModule.lf_expired_ahead_awoke_days = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("wm_viewsrc");
    	if(sTemp!=null)
    		ua.m_UserModule.wm_viewsrc = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("sendmail_freq");
    	if(sTemp!=null)
    		ua.m_UserModule.sendmail_freq = sTemp;
    	sTemp = (String)defaultSet.get("sendsms_freq");
    	if(sTemp!=null)
    		ua.m_UserModule.sendsms_freq = sTemp;
    	sTemp = (String)defaultSet.get("max_rcpts");
    	if(sTemp!=null)
    		ua.m_UserModule.max_rcpts = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("max_sendmail_size");
    	if(sTemp!=null)
    		ua.m_UserModule.max_sendmail_size = Util.m2k(Util.getInt4String(sTemp));
    	sTemp = (String)defaultSet.get("wm_max_attachment_size");
    	// This attachment limit is parsed as an integer but, unlike max_sendmail_size, is not
    	// passed through Util.m2k.
    	if(sTemp!=null)
    		ua.m_UserModule.wm_max_attachment_size = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("clean_spamvirus_interval");
    	if(sTemp!=null)
    		ua.m_UserModule.clean_spamvirus_interval = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("composer_autosave_interval");
    	if(sTemp!=null)
    		ua.m_UserModule.composer_autosave_interval = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("clean_mail_interval");
    	if(sTemp!=null)
    		ua.m_UserModule.clean_mail_interval = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("default_language");
    	if(sTemp!=null)
    		ua.m_UserModule.default_language = sTemp;
    	sTemp = (String)defaultSet.get("disable_changepwd");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_changepwd = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("disable_profile");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_profile = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("enable_editalias");
    	if(sTemp!=null)
    		ua.m_UserModule.enable_editalias = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("disable_pop3agent");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_pop3agent = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("disable_autoforward");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_autoforward = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("disable_autoreply");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_autoreply = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("disable_publicaddressbook");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_publicaddressbook = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("disable_personaladdressbook");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_personaladdressbook = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("disable_note");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_note = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("disable_relay");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_relay = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("disable_webmail_delete");
    	if(sTemp!=null)
    		ua.m_UserModule.disable_webmail_delete = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("enable_view_archive");
    	if(sTemp!=null)
    		ua.m_UserModule.enable_view_archive = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("only_view_self_archive");
    	if(sTemp!=null)
    		ua.m_UserModule.only_view_self_archive = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("enable_bookmark");
    	if(sTemp!=null)
    		ua.m_UserModule.enable_bookmark = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("enable_scheduler");
    	if(sTemp!=null)
    		ua.m_UserModule.enable_scheduler = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("enable_xmpp");
    	if(sTemp!=null)
    		ua.m_UserModule.enable_xmpp = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("xmpp_disable_sendmessage");
    	if(sTemp!=null)
    		ua.m_UserModule.xmpp_disable_sendmessage = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("xmpp_send_file_size");
    	if(sTemp!=null)
    		ua.m_UserModule.xmpp_send_file_size = Util.getInt4String(sTemp);
    	sTemp = (String)defaultSet.get("xmpp_create_groupchat");
    	if(sTemp!=null)
    		ua.m_UserModule.xmpp_create_groupchat = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("xmpp_enable_remotecontrol");
    	if(sTemp!=null)
    		ua.m_UserModule.xmpp_enable_remotecontrol = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("xmpp_enable_videochat");
    	if(sTemp!=null)
    		ua.m_UserModule.xmpp_enable_videochat = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("xmpp_enable_audeochat");
    	if(sTemp!=null)
    		ua.m_UserModule.xmpp_enable_audeochat = Util.getBool4String(sTemp);
    	sTemp = (String)defaultSet.get("xmpp_enable_offlinefile");
    	// Last of the XMPP switches; all of them except xmpp_send_file_size, which is parsed as an
    	// integer, are converted with Util.getBool4String.
    	if(sTemp!=null)
    		ua.m_UserModule.xmpp_enable_offlinefile = Util.getBool4String(sTemp);
    }
}
