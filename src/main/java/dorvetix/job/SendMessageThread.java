/*
 * Runs a background loop that drains message files from the server's spool directory and sends
 * their text as SMS or MMS through the gateway objects held by SendMessage. While SMS, MMS and the
 * custom message processor are all off, the loop only sleeps; otherwise each cycle calls send()
 * and then, when the shared static retry list has entries, retrySendSMS(). send() opens each spool
 * file, reads its FILTER header and hands it to sendMessageMail (filter-matched mail, templated
 * from its headers) or sendMessageText (prebuilt SMS text); these end in sendSMS, sendMMS or the
 * custom processor. sendSMS applies a static rate window and queues failed numbers into
 * m_alRetrySMS, which retrySendSMS drains. The retry list, timestamps and counters are static, so
 * every instance shares them.
 */
package dorvetix.job;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

import org.apache.html.dom.HTMLDocumentImpl;
import org.cyberneko.html.parsers.DOMFragmentParser;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.html.HTMLDocument;
import org.xml.sax.InputSource;

import dorvetix.filter.Action;
import dorvetix.filter.Filter;
import dorvetix.filter.FilterList;
import dorvetix.job.sms.RetrySMS;
import dorvetix.log.Log;
import dorvetix.logstats.LogStats;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mobile.sms.SendSMS;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.util.comparator.FileModifiedTimeComparator;
import dorvetix.web.EditTMConfig;
import dorvetix.web.FilterAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;

/**
 * A spool file is deleted once its handling returns 0. A non-zero result leaves the file in the
 * spool, and a later cycle picks it up again.
 */
public class SendMessageThread extends Thread{

    /**
     * Filled by sendSMS when a send fails and the retry limit is above zero. Drained by
     * retrySendSMS, which removes entries that succeed or that have used up their retries.
     */
    public static ArrayList m_alRetrySMS = new ArrayList();
    
    /**
     * Zero means no retry pass has run yet. The first eligible retrySendSMS call only records the
     * time here and sends nothing.
     */
    public static long m_lLastRetry = 0;
    /**
     * Smallest gap between two retry passes, in milliseconds: 60 * 1000 = 60000, one minute.
     */
    public static long m_lRetryInterval = 60*1000;
    /**
     * Refreshed at the start of each send cycle and before each spool file, so it shows when this
     * thread last made progress.
     */
    public long m_lastActiveTime = System.currentTimeMillis();
    
    public SendMessageThread()
    {
    }

	public void run()
	{
        while(true) {
            // With all three message paths off there is nothing to send. The thread sleeps 100000
            // ms (100 s) and checks the flags again instead of exiting.
            if((ServerConf.b_WM_SMS_ENABLE == false)&&(ServerConf.b_WM_MMS_ENABLE == false)&&(MailMain.s_config.m_MessageProcess==null))
            {
                try {
                    sleep(100000);
                } catch(Exception eins) {

                }
            	continue;
            }

            // A send interval of zero or less skips sending entirely. The loop then only sleeps 10
            // s per turn, so the thread stays alive until the interval is set.
            if(ServerConf.i_WM_MESSAGE_SEND_INTERVAL<=0)
            {
            }
            else
            {
                m_lastActiveTime = System.currentTimeMillis();
                try {
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                        MailMain.s_log.log("0", 2, 1201, "开始发送短信");
                    else
                        MailMain.s_log.log("0", 2, 1201, "start to send SMS");
                    // Exceptions from send() are caught and logged here, so the cycle still goes
                    // on to the retry step.
                    try {
                        this.send();
                    } catch(Exception esend) {
                            MailMain.s_log.log("0", 1, 1276, esend);
                    }
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                        MailMain.s_log.log("0", 2, 1202, "发送短信成功");
                    else
                        MailMain.s_log.log("0", 2, 1202, "success to send SMS");
                    // The retry step is entered only when queued failures exist. retrySendSMS
                    // applies its own call counter and time gate on top of this.
                    if(m_alRetrySMS.size() >0) {
                        try {
                            this.retrySendSMS();
                        } catch(Exception er) {
                            MailMain.s_log.log("0", 1, 1277, er);
                        }
                    }
                } catch(Exception e) {
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                        MailMain.s_log.log("0", 2, 1202, e);
                    else
                        MailMain.s_log.log("0", 2, 1202, e);
                    e.printStackTrace();
                }
            }

            // Exceptions from sleep, including interruption, are ignored, so the loop never ends.
            try {
                if(ServerConf.i_WM_MESSAGE_SEND_INTERVAL<=0)
                {
                    sleep(10*1000);
                }
                else
                {
                    // The cast to long comes before the multiply, so large second counts do not
                    // overflow int. For example, 3,000,000 s becomes 3,000,000,000 ms, which is
                    // above the int maximum.
                    long lInterval = (long) ServerConf.i_WM_MESSAGE_SEND_INTERVAL * 1000;
                    sleep(lInterval);
                }
            } catch(Exception e) {

            }
        }
	}
    
    /**
     * Standalone entry point: builds a ServerConf, copies settings from TMConfig into the static
     * ServerConf fields, creates the log, then runs a single send() pass with no loop and no retry
     * step.
     */
    public static void main(String args[])
    {
        try
        {
        	MailMain.s_config = new ServerConf();
        	MailMain.s_config.conf.put("server.mailserverpath", "E:\\turbomail\\turbomail-app");
        	MailMain.s_config.setDefaultPath("E:\\turbomail\\turbomail-app\\web\\webapps\\ROOT");
            
            TMConfig tmc = EditTMConfig.getTMConfig();

            ServerConf.i_WM_MAX_ATTACHMENT_SIZE = tmc.WM_MAX_ATTACHMENT_SIZE;
            ServerConf.i_WM_MAX_INACTIVE_INTERVAL = tmc.WM_MAX_INACTIVE_INTERVAL;
            ServerConf.AS_SPAMBOX = tmc.AS_SPAMBOX;
            ServerConf.AV_VIRUSBOX = tmc.AV_VIRUSBOX;
            ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL;

            MailMain.m_tmc = tmc;
        	
            // The log must exist before send(), because send() writes a log line for every spool
            // file it finds.
            MailMain.s_log = new Log("webmail");
            String path = ServerConf.getLogPath();

            MailMain.s_log.init(path);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        try
        {
            SendMessageThread ss = new SendMessageThread();
            ss.send();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
    }
    
    /*
     * send the message
     */
     private void send() throws Exception
     {
    
        // A missing spool directory ends the pass early, before the temp directory is created.
        String spoolpath = MailMain.s_config.getSpoolMessagePath();
        File fMsgDir = new File(spoolpath);
        if(!fMsgDir.exists()) return; 

        // The listing is a snapshot. Files that arrive during the pass wait for the next cycle.
        File[] fs = fMsgDir.listFiles();
        File f;
        Message tempMsg = null;
        String strTempMsgFile = null;
        String strFilter = "";
        String strAccount = "";
        String strSendOrRcpt = "";
        String strMisc = "";
        String strSpoolFile = "";
        StringTokenizer st = null;
        
        int iSendResult = 0;
        int iRet = 0;
        
        // Working area for this pass. Each spool file gets a subdirectory under it named after the
        // file, and the whole tree is deleted at the end of send().
        String strTempPath = MailMain.s_config.getServerTempPath() + SysConts.FILE_SEPARATOR + "sendmessage";
        File fileTempPath = new File(strTempPath);
        if (!fileTempPath.exists())
        {
            fileTempPath.mkdir();
        }
        
        ArrayList alFs = new ArrayList();
        
        // Only regular files are collected; subdirectories of the spool directory are ignored.
        for(int i = 0; i < fs.length; i++)
        {
            if(fs[i].exists() && fs[i].isFile())
            {
            	alFs.add(fs[i]);
                
                if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                MailMain.s_log.log("0", 2, 12178,"发现短信文件(" + fs[i].getAbsolutePath() + ")");
                else
                MailMain.s_log.log("0", 2, 12178,"find message file(" + fs[i].getAbsolutePath() + ")");
            }
        }
        
        
        FileModifiedTimeComparator fmtc = new FileModifiedTimeComparator();
        // Files are handled in the order FileModifiedTimeComparator gives, not in
        // directory-listing order.
        Collections.sort(alFs,fmtc);
        
        File f2 = null;
        
        int iSize = alFs.size();

        for (int i = 0; i < iSize; i++)
        {
            // tempMsg is cleared each turn, so a failed open never reuses the previous file's
            // message.
            tempMsg = null;
            f2 = (File) alFs.get(i);
            
            if (f2 == null)
            {	
            }
            else
            {
                this.m_lastActiveTime = System.currentTimeMillis();
            	f = f2;
                strTempMsgFile = f.getAbsolutePath();
                
                // The message is built as a spool-SMS type before OpenWhole loads the file into
                // it.
                tempMsg = new Message(Message.MSG_SPOOLSMS);
                
                String strMessageTempPath = strTempPath + SysConts.FILE_SEPARATOR + f.getName();
                File fileMessageTempPath = new File(strMessageTempPath);
                if(!fileMessageTempPath.exists())
                {
                    fileMessageTempPath.mkdir();
                }
                
                if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                    MailMain.s_log.log("0", 2, 12189,"发送短信线程执行文件(" + strTempMsgFile + ")");
                else
                    MailMain.s_log.log("0", 2, 12189,"SendMessage thread process file(" + strTempMsgFile + ")");
                
                // OpenWhole parses the spool file and uses the per-file temp directory. A negative
                // return means the file could not be opened and is only logged.
                iRet = tempMsg.OpenWhole(strTempMsgFile, strMessageTempPath);
                if(iRet >= 0)
                {
                    strFilter = (String) tempMsg.m_htSMSHeader.get("FILTER");
                	// An empty or missing FILTER header skips sending for this file.
                	if((strFilter == null) || strFilter.equals(""))
                    {
                    }
                    else
                    {
                    	// The FILTER header is split on '#' into account, direction, misc and
                    	// spool file, and missing tokens stay "". For "A#send#7", account is A,
                    	// direction is send, misc is 7 and spool file is "". StringTokenizer skips
                    	// empty tokens, so "A##7" puts 7 in the direction slot.
                    	st = new StringTokenizer(strFilter, "#");
                        strAccount = "";
                        strSendOrRcpt = "";
                        strMisc = "";
                        strSpoolFile = "";
                        if(st.hasMoreTokens())
                        {
                            strAccount = st.nextToken();
                        }
                        if(st.hasMoreTokens())
                        {
                            strSendOrRcpt = st.nextToken();
                        }
                        if(st.hasMoreTokens())
                        {
                            strMisc = st.nextToken();
                        }
                        if(st.hasMoreTokens())
                        {
                            strSpoolFile = st.nextToken();
                        }
                        // Reset before each send, so a result of 0 here means the file is treated
                        // as done.
                        iSendResult = 0;
                        try
                        {
                            // The mail flag on the message chooses the filter-template path;
                            // otherwise the message's ready-made SMS text is sent.
                            if(tempMsg.m_bFILTER_MAIL) {
                                iSendResult = sendMessageMail(strAccount, strSendOrRcpt, strMisc, tempMsg, strSpoolFile);
                            } else {
                                iSendResult = sendMessageText(strAccount, strSendOrRcpt, strMisc, tempMsg);
                            }
                        } catch(Exception esend) {
                            if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                            MailMain.s_log.log("0", 2, 1213,"发送短信失败, 失败原因:"+esend.getMessage());
                            else
                            MailMain.s_log.log("0", 2, 1213,"fail to send SMS, error:"+esend.getMessage());
                        }
                    	
                    }	
            	}
                else
                {
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                        MailMain.s_log.log("0", 2, 12177,"打开短信文件(" + strTempMsgFile + ")失败  iRet:" + iRet);
                    else
                        MailMain.s_log.log("0", 2, 12177,"fail to open message file(" + strTempMsgFile + ") iRet:" + iRet);
                    
                }
            
               	// A result of 0 deletes the spool file. A non-zero result, such as -1 for a bad
               	// SMSC or -100 from the rate limit, keeps it for a later cycle.
               	if(iSendResult == 0) {
                    f.delete();
               	} 
                else
                {
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                    MailMain.s_log.log("0", 2, 1218,"发送短信失败, 返回编码:" + iSendResult);
                    else
                    MailMain.s_log.log("0", 2, 1218,"fail to send Message, return code:" + iSendResult);
                }
                
            }
        }
        
        // Removes the per-pass temp tree after all files have been handled.
        Util.deleteDir(fileTempPath);
    }
    
    /**
     * Finds the filter named by misc for the account, takes its message, custom or mms action,
     * fills the template from the mail's headers and body, and sends it to the user's mobile
     * numbers. Every case that sends nothing returns 0, so the caller deletes the spool file.
     */
    private int sendMessageMail(String strAccount, String strSendOrRcpt, String strMisc, Message tempMsg, String strSpoolFile)
    {
        
        String strUserName = "";
        String strDomain = "";
        int iIndex = strAccount.indexOf('@');
        // No '@', or an '@' in the first position, gives no usable user and domain. The method
        // returns 0 and nothing is sent.
        if(iIndex <=0)
        {
            return 0;
        }
        
        try {
            // "u@d" splits into user "u" and domain "d" at the first '@'.
            strUserName = strAccount.substring(0, iIndex);
            strDomain = strAccount.substring(iIndex + 1);
        }
        catch(Exception e)
        {
            return 0;
        }
        
        FilterList fl = null;
        Filter fTemp = null;
        // For "send", the system send list is searched first, then the domain's. Any other
        // direction searches the user's own list (type 2), then the system rcpt list, then the
        // domain rcpt list. The first match wins.
        if(strSendOrRcpt.equals("send"))
        {
            fl = FilterAdmin.getSysFilterList("send");
            fTemp = fl.findId(strMisc);
            if(fTemp == null)
            {
                fl = FilterAdmin.getDomainFilterList(strDomain, "send");
                fTemp = fl.findId(strMisc);
            }
            
        }
        else
        {
            fl = FilterAdmin.getFilterList(strDomain, strUserName, 2);
            fTemp = fl.findId(strMisc);
            if(fTemp == null)
            {
                fl = FilterAdmin.getSysFilterList("rcpt");
                fTemp = fl.findId(strMisc);
            }
            if(fTemp == null)
            {
                fl = FilterAdmin.getDomainFilterList(strDomain, "rcpt");
                fTemp = fl.findId(strMisc);
            }
        }
        
        if(fTemp == null) return 0;

       
        UserAccount ua = UserAccountAdmin.getUserAccount(strDomain, strUserName);
        
        Action a = null;
        String strActionSubject = null;
        String strActionContent = null;
        String strActionName=null;

        // Every action is scanned, and each match overwrites the earlier values, so the last
        // message, custom or mms action in the list decides what is sent.
        int iSize = fTemp.alAction.size();
        for(int i = 0; i < iSize; i++)
        {
            a = (Action) fTemp.alAction.get(i);
            if (a.ActionName.toLowerCase().equals("message")) {
                strActionContent = a.ActionContent;
                strActionName = "message";
            }
            else if (a.ActionName.toLowerCase().equals("custommessageprocess")) {
            	strActionName = "custommessageprocess";
            	strActionContent = "";
            }
            else if (a.ActionName.toLowerCase().equals("mms")) {
                // Only an mms content that splits into exactly two parts sets subject and body.
                // Otherwise the content keeps whatever an earlier action set, possibly null.
                String[] strs = Filter.splitActionContent(a.ActionContent);
                if(strs!=null && strs.length==2){
                    strActionSubject = strs[0];
                    strActionContent = strs[1];
                }
                strActionName = "mms";
            }
        }
        
        // A null content means no usable action was found, so nothing is sent.
        if(strActionContent == null) return 0;
        // The custom processor gets the account and the parsed message and does its own delivery.
        // The method returns 0 whether or not a processor is configured.
        if (strActionName.equals("custommessageprocess")) {
        	if (MailMain.s_config.m_MessageProcess!=null)
                MailMain.s_config.m_MessageProcess.process(ua, tempMsg);
        	return 0;
        }
        String strMobile = ua.m_UserProfile.mobile;
        // Commas become semicolons so one tokenizer splits both separators. For example, "a,b;c"
        // gives three numbers.
        strMobile = Util.replace(strMobile, ",", ";");
        StringTokenizer st = new StringTokenizer(strMobile, ";");
        ArrayList al = new ArrayList();
        while(st.hasMoreTokens())
        {
            al.add(st.nextToken());
        }
        if(al.size() == 0) return 0;
        
        HeaderPair pHP = null;
        byte[] bsTemp = null;
        String strTemp6 = "";
        String strFrom = "";
        String strTo = "";
        String strDate = "";
        String strSubject = "";
        String strText = "";
        
        // From, To and Subject are decoded with MailCoder.ext_decode. Date is kept as raw header
        // text, converted through the platform default charset.
        pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
        if((pHP == null) || pHP.m_pValue.equals("")){
        } else {
            bsTemp = pHP.m_pValue.getBytes();
            strFrom = MailCoder.ext_decode(bsTemp);
        }
        pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
        if((pHP == null) || pHP.m_pValue.equals("")){
        } else {
            bsTemp = pHP.m_pValue.getBytes();
            strTo = MailCoder.ext_decode(bsTemp);
        }
        
        pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
        if(pHP == null || pHP.m_pValue.equals("")) {
        } else {
            bsTemp = pHP.m_pValue.getBytes();
            strDate = new String(bsTemp);
        }
        
        pHP = tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
        if(pHP == null || pHP.m_pValue.equals("")) {
        } else {
            bsTemp = pHP.m_pValue.getBytes();
            strSubject = MailCoder.ext_decode(bsTemp);
        }

        
        StringBuffer sbEncode = new StringBuffer();
        
        // GetShowMsg returns the displayable body, and m_showContentSubType then tells whether
        // that body is HTML.
        strText = tempMsg.GetShowMsg(null, 1,false,sbEncode,null);
        
        // An HTML body is parsed as a NekoHTML fragment and flattened to plain text by
        // Util.getHtmlText. If parsing throws, strText keeps the HTML as it was.
        if(tempMsg.m_showContentSubType.equals("html")) {
            DOMFragmentParser parser = new DOMFragmentParser();
            HTMLDocument document = new HTMLDocumentImpl();
            DocumentFragment fragment = document.createDocumentFragment();
            try {
                parser.parse(new InputSource(new StringReader(strText)), fragment);
                
                StringBuffer sb = new StringBuffer();
                sb.setLength(0);
                Util.getHtmlText(sb, fragment);
                
                strText = sb.toString();
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                document.close();
            } catch(Exception e) {}
            
         } 
        
        // CRLF pairs are removed so the body joins into one line before it goes into the template.
        strText = Util.replace(strText, "\r\n", "");
        
        // Placeholders are replaced in this order, and text inserted by an earlier step is
        // searched by the later ones. For example, a literal ^URL inside the body also becomes the
        // view link.
        strActionContent = Util.replace(strActionContent, "^FROM", strFrom);
        strActionContent = Util.replace(strActionContent, "^TO", strTo);
        strActionContent = Util.replace(strActionContent, "^TIME", strDate);
        strActionContent = Util.replace(strActionContent, "^SUBJECT", strSubject);
        strActionContent = Util.replace(strActionContent, "^TEXT", strText);
        
        // A new serial is made for each message, giving a link of the form prefix + "/w?" +
        // serial. When the view URL is disabled, ^URL is simply removed.
        String sid = Util.getSNO();
        String strUrl = ServerConf.s_WM_MSGVIEW_URL_PREFIX + "/w?" + sid;
        if(ServerConf.b_WM_MSGVIEW_URL_ENABLE) 
        {
            int iHasURL = strActionContent.indexOf("^URL");
            if (iHasURL != -1) {
                strActionContent = Util.replace(strActionContent, "^URL", strUrl);
            }
        } 
        else 
        {
            strActionContent = Util.replace(strActionContent, "^URL", "");
        }
        // CR and LF each become a space, so the outgoing text is one line.
        strActionContent = Util.replace(strActionContent, "\r", " ");
        strActionContent = Util.replace(strActionContent, "\n", " ");

        // The MMS subject takes the same placeholders as the body except ^URL. A missing subject
        // becomes "".
        if (strActionName.equals("mms"))
        {
            if (strActionSubject!=null) 
            {
                strActionSubject = Util.replace(strActionSubject, "^FROM", strFrom);
                strActionSubject = Util.replace(strActionSubject, "^TIME", strDate);
                strActionSubject = Util.replace(strActionSubject, "^TO", strTo);
                strActionSubject = Util.replace(strActionSubject, "^SUBJECT", strSubject);
                strActionSubject = Util.replace(strActionSubject, "^TEXT", strText);
                strActionSubject = Util.replace(strActionSubject, "\r", " ");
                strActionSubject = Util.replace(strActionSubject, "\n", " ");
            }
            else 
            {
                strActionSubject = "";
            }
        }
        
        // MMS goes out without checking enable_sms. SMS needs enable_sms equal to "true", compared
        // case-insensitively; otherwise the user is logged and 0 is returned.
        if(strActionName.equals("mms"))
        { 
            return sendMMS(strAccount, al, strActionSubject, strActionContent);
        }
        else
        {
            if(ua.enable_sms.toLowerCase().equals("true"))
            {
                return sendSMS(strAccount, al, strActionContent);
            }
            if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                MailMain.s_log.log("0", 2, 12801, "用户(" + ua.getEmailAddress() + ") 没有启用短信服务");
            else
                MailMain.s_log.log("0", 2, 12801, "user(" + ua.getEmailAddress() + ") is disable for SMS");

            return 0;
        }
    }
    
    /**
     * Sends the message's prebuilt SMS text to the ';'-separated numbers in misc. The user is
     * looked up by the full account string. An unknown user or SMS turned off returns 0, so the
     * spool file is deleted.
     */
    private int sendMessageText(String strAccount, String strSendOrRcpt, String strMisc, Message tempMsg)
    {
        UserAccount ua = UserAccountAdmin.getUserAccount(strAccount);
        StringTokenizer st = new StringTokenizer(strMisc, ";");
        ArrayList al = new ArrayList();
        
        while(st.hasMoreTokens())
        {
            al.add(st.nextToken());
        }
        if(ua == null) {
            if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                MailMain.s_log.log("0", 2, 12802, "用户(" + strAccount + ") 不存在");
            else
                MailMain.s_log.log("0", 2, 12802, "user(" + strAccount + ") is null");
            return 0;
        }
        
        if(ua.enable_sms.toLowerCase().equals("true"))
        {
            return sendSMS(strAccount, al, tempMsg.m_SMSText);
        }
        if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            MailMain.s_log.log("0", 2, 12803, "用户(" + strAccount + ") 没有启用短信服务");
        else
            MailMain.s_log.log("0", 2, 12803, "user(" + strAccount + ") is disable for SMS");
        return 0;
    }

    /**
     * One-off send to a single number. It prefers m_sms and falls back to m_sms_ext with a fixed
     * account string. It returns 0 when neither gateway is set, and after an exception that it
     * prints.
     */
    public static int testSMS(String sPhone, String strContent)
    {
        int iRet = 0;
        try {
            if(SendMessage.m_sms != null)
            {
                iRet = SendMessage.m_sms.send(sPhone,strContent);
            }
            else if(SendMessage.m_sms_ext !=null)
            {
                iRet = SendMessage.m_sms_ext.send("postmaster@root",sPhone,strContent);
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return iRet;
    }
    
    /**
     * Sends to each number after Util.formatPhone; numbers it returns null for are skipped.
     * Returns the code of the last number attempted, and 0 when the list is empty or every number
     * was skipped.
     */
    private synchronized int sendMMS(String sAccount, ArrayList alPhoneID, String strSubject,
            String strContent)
    {
        int iSize = alPhoneID.size();
        String strMobile = "";
        int iRet = 0;

        for(int i = 0; i < iSize; i++)
        {
            strMobile = (String) alPhoneID.get(i);
            strMobile = Util.formatPhone(strMobile);
            if(strMobile == null) continue;
            try {
                // Gateway host, port and URL come from the static ServerConf settings on every
                // call.
                iRet = SendMessage.m_mms.send(ServerConf.s_WM_MMS_GATEWAY, ServerConf.i_WM_MMS_PORT,
                        ServerConf.s_WM_MMS_URL, strMobile, strSubject, strContent);
                if(iRet == 0){
                    // success
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                        MailMain.s_log.log("0", 2, 1251,"成功发送短信给 " + strMobile);
                    else
                        MailMain.s_log.log("0", 2, 1251,"success to send SMS to " + strMobile);
                }
                else
                {
                	// fail
                    MailMain.s_log.log("0", 2, 1252,"fail to send SMS to " + strMobile + " errcode:" + iRet);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

        }
        return iRet;
    }
    
    /**
     * Successful sends counted in the current rate window of sendSMS.
     */
    private static int m_iSMS_FREQ_Times = 0;
    /**
     * Start time of the current rate window in milliseconds. Zero means no window has started yet.
     */
    private static long m_lSMS_FREQ_LastSend = 0;
    /**
     * Counts retrySendSMS calls so that only every sixth one goes on to do work.
     */
    private static int m_iNotryTimes = 0;
    
    /**
     * Resends queued failures at most once per m_lRetryInterval, and only on every sixth call.
     * Each entry is tried once per pass. A success is removed and recorded in LogStats; a failure
     * raises its count until the limit is reached, then the entry is dropped. Exceptions are
     * swallowed and the method always returns 0.
     */
    private int retrySendSMS()
    {
        long lSmsid = System.currentTimeMillis();
        
        // Calls 1 to 5 return at once. On call 6 the counter reaches 6, is reset to 0, and the
        // pass goes on.
        m_iNotryTimes++;
        try {
            if(m_iNotryTimes > 5) {
                m_iNotryTimes = 0;
            } else {
            	return 0;
            }

            // A retry limit of zero or less turns retries off, and the queue is left untouched.
            if (ServerConf.i_WM_SMS_FAIL_RETRY_TIMES>0) {
                m_iNotryTimes = 0;
            } else {
            	return 0;
            }

            long lCur = System.currentTimeMillis();

            if(m_lLastRetry==0)
            {
                m_lLastRetry = lCur;
                return 0;
            }

            // Passes run only when more than one interval has passed since the last one. With the
            // default, a pass 30 s after the previous one returns at once.
            if(lCur - m_lLastRetry > m_lRetryInterval)
            {
            	m_lLastRetry = lCur;
            }
            else {
            	return 0;
            }

            RetrySMS rs = null;
            int iLen = m_alRetrySMS.size();
            // iLen is the size at the start and is lowered on each removal, so the loop always
            // stays inside the shrinking list.
            for(int j = 0;j<iLen;j++) {
                rs = (RetrySMS)m_alRetrySMS.get(j);
                
                int iResendRet = 0;
                // m_sms is preferred. If neither gateway is set, iResendRet stays 0 and the entry
                // counts as sent.
                if (SendMessage.m_sms!=null) {
                    iResendRet = SendMessage.m_sms.send(rs.strMobile, rs.strContent);
                }
                else if (SendMessage.m_sms_ext!=null) {
                    iResendRet = SendMessage.m_sms_ext.send(rs.sAccount, rs.strMobile, rs.strContent);
                }

                if (iResendRet == 0){
                    //success
                    lSmsid++;
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                        MailMain.s_log.log("0", 2, 12116,"成功重发送短信(编号:" + lSmsid + ";账号:" + rs.sAccount + ") 给 " + rs.strMobile);
                    else
                        MailMain.s_log.log("0", 2, 12116,"success to resend SMS(id:" + lSmsid + ";account:"+rs.sAccount+") to " + rs.strMobile);
                    
                    LogStats.logSMS(String.valueOf(lSmsid),rs.sAccount,rs.strMobile);
                    m_alRetrySMS.remove(j);
                    // Stepping j back after a removal keeps the element that slid into slot j from
                    // being skipped.
                    j--;
                    iLen--;
                } else {
                	// fail
                	if ( rs.iRetryTimes >= ServerConf.i_WM_SMS_FAIL_RETRY_TIMES) {
                        if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                            MailMain.s_log.log("0", 2, 1212,"重发送短信失败(账号:" + rs.sAccount + ") to " + rs.strMobile + " 返回错误代码:" + iResendRet);
                        else
                            MailMain.s_log.log("0", 2, 1212,"fail to resend SMS(account:" + rs.sAccount + ") to " + rs.strMobile + " errcode:" + iResendRet);
                        m_alRetrySMS.remove(j);
                        j--;
                        iLen--;
                	} else {
                		rs.iRetryTimes++;
                	}
                }
            }
        } catch(Exception ereTry) {}
        
        return 0;
    }
    
    /**
     * Sends the text to each number with the configured SMS gateway, applying a static rate
     * window. A failure when retries are on queues that number and returns 0; other failures are
     * logged. Returns -1 for an unusable SMSC, -100 when the rate limit is hit, or else the code
     * of the last number sent.
     */
    public static int sendSMS(String sAccount, ArrayList alPhoneID, String strContent)
    {
        int iSize = alPhoneID.size();
        String strMobile = "";
        
        // The SMSC check applies only when m_sms is a SendSMS. A null from Util.formatPhone stops
        // the call before any number is tried.
        if(SendMessage.m_sms  instanceof SendSMS)
        {
            String strSmsc = ServerConf.str_WM_SMS_SMSC;
            strSmsc = Util.formatPhone(ServerConf.str_WM_SMS_SMSC);
            if(strSmsc == null) {
                if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                    MailMain.s_log.log("0", 1, 1220,"短信设备出现异常:" + ServerConf.str_WM_SMS_SMSC);
                else
                    MailMain.s_log.log("0", 1, 1220,"smsc error SMSC:" + ServerConf.str_WM_SMS_SMSC);
                return -1;
            }
        }
        
        // Starts the log id at the current time in milliseconds and raises it once per success, so
        // ids within one call are distinct.
        long lSmsid = System.currentTimeMillis();
        int iRet = 0;
        for(int i = 0; i < iSize; i++)
        {
            strMobile = (String) alPhoneID.get(i);
            try {
                // 短信发送频率设置
                if(ServerConf.i_WM_SMS_SEND_FREQ_Intervals>0) {
                    long lCur = System.currentTimeMillis();
                    // The window lasts the configured number of seconds, and only successes count
                    // against it. With 60 s and 10 sends, an 11th send inside the same minute
                    // returns -100 and the rest of the list waits. The window restarts on the
                    // first attempt made more than 60 s after it began.
                    if(lCur - m_lSMS_FREQ_LastSend > (ServerConf.i_WM_SMS_SEND_FREQ_Intervals*1000)){
                        m_iSMS_FREQ_Times = 0;
                        m_lSMS_FREQ_LastSend = lCur;
                    } else {
                        if(m_iSMS_FREQ_Times >= ServerConf.i_WM_SMS_SEND_FREQ_FreqTimes) {
                        	return -100;
                        }
                    }
                }
                
                if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                    MailMain.s_log.log("0", 4, 1217,"开始调用短信接口发送短信(账号:" + sAccount + ") 给 " + strMobile);
                else
                    MailMain.s_log.log("0", 4, 1217,"start to call sms interface send(account:" + sAccount+")to " + strMobile);
                
                // m_sms is preferred over m_sms_ext. With neither set, iRet stays 0 and the number
                // counts as sent.
                if(SendMessage.m_sms != null)
                {
                    iRet = SendMessage.m_sms.send(strMobile, strContent);
                }
                else if(SendMessage.m_sms_ext !=null)
                {
                    iRet = SendMessage.m_sms_ext.send(sAccount, strMobile, strContent);
                }

                if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                    MailMain.s_log.log("0", 4, 1218,"结束调用短信接口发送短信(账号:"+ sAccount + ") 给 "+strMobile+" 返回结果:"+iRet);
                else
                    MailMain.s_log.log("0", 4, 1218,"end to call sms interface send(account:" + sAccount+")to " + strMobile + " return:" + iRet);
                
                if(iRet == 0)
                {
                    m_iSMS_FREQ_Times++;
                }
                if(iRet == 0){
                    // success
                    lSmsid++;
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                        MailMain.s_log.log("0", 2, 1211,"成功发送短信(编号:" + lSmsid + ";账号:" + sAccount + ") 给 " + strMobile);
                    else
                        MailMain.s_log.log("0", 2, 1211,"success to send SMS(id:" + lSmsid + ";account:"+sAccount+") to " + strMobile);
                    
                    // The detailed statistics record is written only when SYS_LOG_MSGDETAIL is on;
                    // the success log line is written either way.
                    if(MailMain.m_tmc.SYS_LOG_MSGDETAIL) {
                        LogStats.logSMS(String.valueOf(lSmsid),sAccount,strMobile);
                    }
                }
                else
                {
                	// With retries off, a failure is logged and the loop moves on to the next
                	// number. The failure is not reported, so the spool file is still deleted.
                	if(ServerConf.i_WM_SMS_FAIL_RETRY_TIMES==0)
                    {
                        if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                            MailMain.s_log.log("0", 2, 1214,"发送短信失败(账号:" + sAccount + ") 给 " + strMobile + " 返回错误代码:" + iRet);
                        else
                            MailMain.s_log.log("0", 2, 1214,"fail to send SMS(account:" + sAccount + ") to " + strMobile + " errcode:" + iRet);
                    	iRet = 0;
                    	continue;
                    }
                    // A negative retry limit only logs the failure and moves on. iRet keeps the
                    // failure code, so if this was the last number the caller keeps the spool
                    // file.
                    if(ServerConf.i_WM_SMS_FAIL_RETRY_TIMES<=0) 
                    {
                        if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                            MailMain.s_log.log("0", 2, 1214,"发送短信失败(账号:" + sAccount + ") 给 " + strMobile + " 返回错误代码:" + iRet);
                        else
                            MailMain.s_log.log("0", 2, 1212,"fail to send SMS(account:" + sAccount + ") to " + strMobile + " errcode:" + iRet);
                        continue;
                    }
                    
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                        MailMain.s_log.log("0", 2, 1215,"发送短信失败(账号:" + sAccount + ") 给 " + strMobile + " 返回错误代码:" + iRet + ",短信设备稍后会重发");
                    else
                        MailMain.s_log.log("0", 2, 1215,"fail to send SMS(account:" + sAccount + ") to " + strMobile + " errcode:" + iRet + ",the SMS will be try later");
                    // The first failure queues this number with a retry count of 0 and returns 0
                    // at once. Numbers after it are not tried in this call, and the spool file is
                    // deleted.
                    RetrySMS rs = new RetrySMS();
                    rs.iRetryTimes = 0;
                    rs.sAccount = sAccount;
                    rs.strContent = strContent;
                    rs.strMobile = strMobile;
                    m_alRetrySMS.add(rs);
                    return 0;
                }
            } catch(Exception e) {
                // An exception for one number is printed, and the loop continues with the next
                // number.
                e.printStackTrace();
            }
        }
        
        // Returns 0, or the failure code left by the last number when retries are negative.
        return iRet;
    }
}
