/*
 * Builds and mails periodic quarantine digests that list spam and virus messages, keeps a database
 * log of the digests sent, prunes that log, releases a spam message when a digest link is clicked,
 * and bulk-inserts log rows. createAbstract works out the reporting window from the configuration
 * and from a static timestamp of the last run. It collects candidate recipients from the spam and
 * virus stores, filters them through the include and exclude account lists, and then calls
 * getAbstractList once for users and once for administrators. getAbstractList fetches each
 * recipient's items, and createAbstractFile builds the subject and sender, renders the HTML body
 * with getTemplate, sends the message and records it through saveSapmAbstractLog. passSpam handles
 * the release links that getTemplate puts into each spam row.
 */
package dorvetix.antispam.report;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.gateway.GWUserList;
import dorvetix.info.XInfo;
import dorvetix.log.UserLog;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexItemEx;
import dorvetix.mailindex.box.SpamboxDB;
import dorvetix.mailindex.box.VirusBox;
import dorvetix.mailindex.mailstore.MailStoreUtil;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.Message;
import dorvetix.note.DB;
import dorvetix.util.BWAddress;
import dorvetix.util.BWAddressList;
import dorvetix.util.BWAddressListUtil;
import dorvetix.util.ExceptionUtil;
import dorvetix.util.ServerInfo;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * <p>
 * 题目：  垃圾过滤器摘要报告的生成和删除历史记录
 * <p>
 * 描述：  构造带有url参数的摘要邮件，内容包括时间和邮件列表。
 * <p>
 * 备注：  垃圾报告创建不区分用户，都是同一个格式，但是用户帐户不同。
 */
public class SpamAbstractService {
    // Private Class Members
    private static long m_lastTime = 0;

    /**
     * 生成垃圾过滤器摘要报告
     */
    public static void createAbstract() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // A single root session for postmaster supplies the resource strings, session id and user
        // domain used for every digest built in this run. It is released with logoutAndRemove when
        // the run finishes or when no window is configured.
        MailSession ms = MailSession.makeSimpleSession("root", "postmaster");
        TMConfig tmc = EditTMConfig.getTMConfig();
        ArrayList abstractList = null; //垃圾箱文件摘要列表
        long thisTime = 0;
        long lastTime = 0;
        // Minute mode takes priority over day mode. In minute mode the static m_lastTime throttles
        // runs: a call made within mins minutes of the previous run returns at once, so callers
        // can invoke this method more often than the interval.
        if (tmc.ABSTRACT_MINS > 0) {
            int mins = tmc.ABSTRACT_MINS; //int value

            long oneMin = 60000; //===1*60*1000;

            thisTime = System.currentTimeMillis();

            // On the very first call m_lastTime is 0, so thisTime minus 0 is far larger than any
            // interval and the check always passes.
            if ((thisTime - m_lastTime) < (mins * oneMin)) {
                return;
            } else {
                // With no previous run the window is the last mins minutes. For mins = 30 it
                // starts at thisTime minus 1,800,000 ms. Later runs start exactly where the
                // previous window ended, so consecutive windows neither overlap nor leave gaps.
                if (m_lastTime == 0) {
                    lastTime = thisTime - mins * oneMin;
                    m_lastTime = thisTime;
                } else {
                    lastTime = m_lastTime;

                    m_lastTime = thisTime;
                }
            }
        } else if (tmc.ABSTRACT_DAYS > 0) {
            // Day mode has no throttle. Every call reports the last days days ending now; for days
            // = 1 the start is thisTime minus 86,400,000 ms.
            Date d = new Date();
            int days = tmc.ABSTRACT_DAYS; //int value
            long oneDay = 60 * 60 * 24 * 1000; //===1*24*3600*1000;
            thisTime = d.getTime();
            lastTime = thisTime - days * oneDay;
        }

        // lastTime stays 0 only when both ABSTRACT_MINS and ABSTRACT_DAYS are 0 or negative, which
        // means digests are disabled.
        if (lastTime == 0) {
            ms.logoutAndRemove();

            return;
        }

        try {
            // A negative window start does not query anything. It takes the else branch, which
            // logs and ends the session.
            if (lastTime > 0) {
                //获得全部隔离垃圾箱文件摘要列表
                ArrayList allEmailAddressList = SpamboxDB.getCount(thisTime,
                        lastTime);

                //获得全部隔离病毒夹件摘要列表
                ArrayList alVirusUserList = VirusBox.getCount(thisTime,
                        lastTime);

                // Virus recipients are appended to the spam recipients, so the same address can
                // appear twice. getAbstractList drops such repeats for user digests.
                if (alVirusUserList != null) {
                    allEmailAddressList.addAll(alVirusUserList);
                }

                if ((allEmailAddressList == null) ||
                        (allEmailAddressList.size() <= 0)) {
                    MailMain.s_log.log("0", 4, 1866,
                            "can't get the spam_virusabstract userlist");
                } else {
                    //获取发送列表,因为规则设置，有发的必要

                    /**
                     * 生成发给用户的垃圾防火墙摘要
                     */
                    ArrayList emailAddressList = getEmailAddress(allEmailAddressList,
                            tmc.ABSTRACT_NEEDACCOUNTS,
                            tmc.ABSTRACT_NOTNEEDACCOUNTS);
                    // User digests go out first, restricted by ABSTRACT_NEEDACCOUNTS and
                    // ABSTRACT_NOTNEEDACCOUNTS. After them, one server-wide digest goes to each
                    // address in ABSTRACT_ADMINACCOUNTS.
                    getAbstractList(emailAddressList, thisTime, lastTime, tmc,
                            ms, false);

                    /**
                     * 生成发给系统管理员的垃圾防火墙摘要
                     */
                    emailAddressList = getAdminEmailAddress(tmc.ABSTRACT_ADMINACCOUNTS);
                    getAbstractList(emailAddressList, thisTime, lastTime, tmc,
                            ms, true);
                }
            } else {
                ms.logoutAndRemove();
                MailMain.s_log.log("0", 4, 1867,
                        "spamabstract time is less than or equals 0");

                return;
            }
        } catch (ParseException pe) {
            pe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ms.logoutAndRemove();
    }

    /**
     * 查询用户级别或者管理员级别的摘要数据
     *
     * @param emailAddressList
     * @param today
     * @param beforeday
     * @param tmc
     * @param ms
     * @param bServerTotal  为true，则查询服务器级别的数据。
     * @throws Exception
     */
    public static void getAbstractList(ArrayList emailAddressList, long today,
                                       long beforeday, TMConfig tmc,
                                       MailSession ms, boolean bServerTotal)
            throws Exception {
        // Keys and values hold the same normalized address, so the contains check below, which
        // searches values, still detects a repeated recipient.
        Hashtable hsAlreadySend = new Hashtable();
        String[] ssUsernameDomain = null;
        GWUserList gwList = null;

        //如果是网关模式，获取注册在网关上的用户列表
        if (ServerConf.b_SYS_GATEWAY_MODE) {
            // In gateway mode an account is valid when it is registered on the gateway, not when
            // it has a local mailbox.
            gwList = GWUserList.getGWUserList();
        }

        if ((emailAddressList == null) || (emailAddressList.size() <= 0)) {
            return;
        }

        for (int i = 0; i < emailAddressList.size(); i++) {
            String strTo = "";

            strTo = (String) emailAddressList.get(i);

            MailMain.s_log.log("0", 4, 1868,
                    "start to create spamabstract for(" + strTo + ")");

            //检查是否需要生成摘要

            //垃圾箱中账号要求比较严，要是有效的收件人账号才行。
            boolean bNeedSendSpamReport = false;

            // Administrator recipients are never validated. A user recipient must exist as a
            // gateway account or as a local user path; otherwise it is skipped without a log
            // entry.
            if (bServerTotal) {
                bNeedSendSpamReport = true;
            } else {
                if (ServerConf.b_SYS_GATEWAY_MODE) {
                    if (gwList.containAccount(strTo)) {
                        bNeedSendSpamReport = true;
                    }
                } else {
                    if (UserAccountAdmin.existUserPath(strTo)) {
                        bNeedSendSpamReport = true;
                    }
                }
            }

            if (bNeedSendSpamReport) {
                //////////////////以上是检查账号的等事项，如果确实需要发送，则如下发送
                //////////////////////////////

                //检查账号是否已经发送
                if (!bServerTotal) {
                    try {
                        // Only user recipients are trimmed, lowercased and deduplicated. Admin
                        // addresses are used exactly as given in the configuration.
                        strTo = strTo.trim();
                        strTo = strTo.toLowerCase();

                        if (hsAlreadySend.contains(strTo)) {
                            continue;
                        }

                        hsAlreadySend.put(strTo, strTo);
                    } catch (Exception e) {
                        e.printStackTrace();

                        continue;
                    }
                }

                //生成用户或服务器级别的摘要邮件
                try {
                    ArrayList abstractList = null;
                    ArrayList virusList = null;

                    //ssUsernameDomain[0]=useraccount;ssUsernameDomain[1]=domainname
                    ssUsernameDomain = Util.getUsernameDomain(strTo);

                    // The DaldaZo store is queried directly, with the window converted from
                    // milliseconds to whole seconds; for example, 90,000 ms becomes 90. Other
                    // stores fall back to SpamboxDB, which supplies only the spam list and leaves
                    // virusList null.
                    if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
                        if (bServerTotal) {
                            ArrayList alMSIISpam = null;

                            int iTryTimes = 0;

                            // The query is tried at most four times, with a 300 ms pause after
                            // each empty result. iTryTimes goes 1, 2, 3, 4 and the loop exits at
                            // 4, so a window with no spam costs about 1.2 seconds. A non-empty
                            // result ends the loop at once.
                            do {
                                // Null user and domain arguments ask for the spam box of all
                                // users, which is what the server-wide digest needs.
                                alMSIISpam = DaldaZoUtil.getspamboxmsglist(null,
                                        null, true, 0,
                                        (int) (beforeday / 1000),
                                        (int) (today / 1000), false);

                                // A null result becomes an empty list, so the size check, the log
                                // line and the conversion after the loop never see null.
                                if (alMSIISpam == null) {
                                    alMSIISpam = new ArrayList();
                                }

                                if (alMSIISpam.size() > 0) {
                                    break;
                                } else {
                                    iTryTimes++;

                                    try {
                                        Thread.sleep(300);
                                    } catch (Exception e) {
                                    }
                                }
                            } while (iTryTimes <= 3);

                            MailMain.s_log.log("0", 1, 16553,
                                    "create spam summary(from:" +
                                    new Date(beforeday).toLocaleString() +
                                    " to:" +
                                    new Date(today).toLocaleString() +
                                    " useraccount:all users) mails:" +
                                    alMSIISpam.size());

                            // Store items are converted to IndexItem so that getTemplate renders
                            // entries from either store the same way.
                            abstractList = MailStoreUtil.MSIndexItem2IndexItem(alMSIISpam);

                            ArrayList alMSIIVirus = null;

                            iTryTimes = 0;

                            // This is the same four-attempt retry, with the counter advanced in
                            // the loop condition: ++iTryTimes yields 1 to 4, and the loop exits
                            // when it reaches 4.
                            do {
                                alMSIIVirus = DaldaZoUtil.getvirusboxmsglist(null,
                                        null, true, 0,
                                        (int) (beforeday / 1000),
                                        (int) (today / 1000), false);

                                if (alMSIIVirus == null) {
                                    alMSIIVirus = new ArrayList();
                                }

                                if (alMSIIVirus.size() > 0) {
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(300);
                                    } catch (Exception e) {
                                    }
                                }
                            } while (++iTryTimes <= 3);

                            MailMain.s_log.log("0", 1, 16554,
                                    "create virus summary(from:" +
                                    new Date(beforeday).toLocaleString() +
                                    " to:" +
                                    new Date(today).toLocaleString() +
                                    " useraccount:all users) mails:" +
                                    alMSIIVirus.size());
                            virusList = MailStoreUtil.MSIndexItem2IndexItem(alMSIIVirus);
                        } else {
                            ArrayList alMSIISpam = null;

                            int iTryTimes = 0;

                            do {
                                // User digests pass the account and domain parts split from the
                                // recipient address, so only that mailbox's quarantine is listed.
                                alMSIISpam = DaldaZoUtil.getspamboxmsglist(ssUsernameDomain[0],
                                        ssUsernameDomain[1], true, 0,
                                        (int) (beforeday / 1000),
                                        (int) (today / 1000), false);

                                if (alMSIISpam == null) {
                                    alMSIISpam = new ArrayList();
                                }

                                if (alMSIISpam.size() > 0) {
                                    break;
                                } else {
                                    iTryTimes++;

                                    try {
                                        Thread.sleep(300);
                                    } catch (Exception e) {
                                    }
                                }
                            } while (iTryTimes <= 3);

                            MailMain.s_log.log("0", 1, 16551,
                                    "create spam summary(from:" +
                                    new Date(beforeday).toLocaleString() +
                                    " to:" +
                                    new Date(today).toLocaleString() +
                                    " useraccount:" +
                                    ssUsernameDomain[0] +
                                    ssUsernameDomain[1] + ") mails:" +
                                    alMSIISpam.size());

                            abstractList = MailStoreUtil.MSIndexItem2IndexItem(alMSIISpam);

                            ArrayList alMSIIVirus = null;

                            iTryTimes = 0;

                            do {
                                alMSIIVirus = DaldaZoUtil.getvirusboxmsglist(ssUsernameDomain[0],
                                        ssUsernameDomain[1], true, 0,
                                        (int) (beforeday / 1000),
                                        (int) (today / 1000), false);

                                if (alMSIIVirus == null) {
                                    alMSIIVirus = new ArrayList();
                                }

                                if (alMSIIVirus.size() > 0) {
                                    break;
                                } else {
                                    iTryTimes++;

                                    try {
                                        Thread.sleep(300);
                                    } catch (Exception e) {
                                    }
                                }
                            } while (iTryTimes <= 3);

                            MailMain.s_log.log("0", 1, 16552,
                                    "create virus summary(from:" +
                                    new Date(beforeday).toLocaleString() +
                                    " to:" +
                                    new Date(today).toLocaleString() +
                                    " useraccount:" +
                                    ssUsernameDomain[0] +
                                    ssUsernameDomain[1] + ") mails:" +
                                    alMSIIVirus.size());
                            virusList = MailStoreUtil.MSIndexItem2IndexItem(alMSIIVirus);
                        }
                    } else {
                        // The last argument tells SpamboxDB whether to return server-wide items or
                        // only those for strTo.
                        if (bServerTotal) {
                            //为管理员生成摘要报表
                            abstractList = SpamboxDB.getAbstractList(today,
                                    beforeday, strTo, true);
                        } else {
                            //为用户生成摘要 报表，受控于规则，有发送的必要
                            abstractList = SpamboxDB.getAbstractList(today,
                                    beforeday, strTo, false);
                        }
                    }

                    // A digest is created only when at least one spam or virus item falls in the
                    // window, so recipients with nothing quarantined get no mail.
                    if (((abstractList != null) && (abstractList.size() > 0)) ||
                            ((virusList != null) && (virusList.size() > 0))) {
                        createAbstractFile(abstractList, virusList, tmc, ms,
                                strTo, today, beforeday, bServerTotal);
                    }
                } catch (Exception usere) {
                    // A failure for one recipient is logged with its stack trace in the configured
                    // log language, and the loop continues with the next recipient.
                    if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                        MailMain.s_log.log("0", 1, 1625,
                                "创建垃圾邮件摘要失败(开始时间:" +
                                new Date(beforeday).toLocaleString() + " 结束时间:" +
                                new Date(today).toLocaleString() + ") 用户： " + strTo +
                                " 原因:" + ExceptionUtil.getStackTrace(usere));
                    else
                        MailMain.s_log.log("0", 1, 1625,
                                "fail to create Spam summary(from:" +
                                new Date(beforeday).toLocaleString() + " to:" +
                                new Date(today).toLocaleString() + ") for " +
                                strTo + " because:" +
                                ExceptionUtil.getStackTrace(usere));
                }
            } //if(bNeedSendSpamReport)
        } // for (int i=0;i<emailAddressList.size();i++)
    }

    /**
     * 获得摘要的时间间隔，单位为分钟/小时/天
     *
     * @param tmc
     * @param ms
     * @return
     */
    public static String getAbstraceTime(TMConfig tmc, MailSession ms) {
        // Produces the localized window length used in the subject and body. Minutes under 60 are
        // shown as minutes, minutes under 1440 as whole hours, and larger values as whole days,
        // all by integer division: 45 gives 45 minutes, 90 gives 1 hour and 2880 gives 2 days.
        String strRet = "";

        if (tmc.ABSTRACT_MINS > 0) {
            int iMins = tmc.ABSTRACT_MINS; //分钟数
            if (iMins < 60) {
                strRet = tmc.ABSTRACT_MINS + ms.resource.getString(
                        "common.minutes");
            } else if (iMins < 60 * 24) {
                //==60*24;//一天的分钟数
                int iHour = iMins / 60;
                strRet = iHour + ms.resource.getString("common.hour");
            } else {
                int iDay = iMins / (60 * 24); //一天的分钟数
                strRet = iDay + ms.resource.getString("common.day");
            }
        } else {
            // This branch is reached in day mode, and also when both settings are off, in which
            // case ABSTRACT_DAYS is shown as it is.
            strRet = tmc.ABSTRACT_DAYS + ms.resource.getString("common.day");
        }

        return strRet;
    }

    /**
     * Builds one digest message for strTo, sends it through the local spool, and then records it
     * in the database and the server log. ms supplies the session id, the resource bundle for
     * every label, and the user domain passed to SendMsg.
     */
    public static void createAbstractFile(ArrayList abstractList,
                                          ArrayList virusList, TMConfig tmc,
                                          MailSession ms, String strTo,
                                          long today, long beforeday,
                                          boolean bServerTotal)
            throws Exception {
        Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);

        if (ms != null) {
            tempMsg.m_Session_id = ms.session_id;
        }

        String str_subject = "";

        // The subject reads "recent", then the window length from getAbstraceTime, then the report
        // label. Admin digests get the server domain appended in parentheses.
        str_subject = ms.resource.getString("common.recent") +
                getAbstraceTime(tmc, ms) +
                ms.resource.getString("common.recentdayreport");

        //服务器级别的摘要，主题中加上服务器域名
        if(bServerTotal){
        	String domainName=ServerInfo.getServerDomainName();
            str_subject += "(Server:" + domainName + ")";
        }

        //越南语，不加上常用语
        if (ms.resource.getString("js.common").trim().equals(
                "lang/VIETNAM.js")) {
            // For the Vietnamese resource bundle the subject is rebuilt from ABSTRACT_DAYS and the
            // report label alone, which also drops the server suffix added just above.
            str_subject = tmc.ABSTRACT_DAYS +
                    ms.resource.getString("common.recentdayreport");
        }

        /**
         * 发件地址为 spamreport@域名
         */
        String[] ssUsernameDomain = Util.getUsernameDomain(strTo);
        // Resolving the sender domain: the gateway default domain is taken first, but it is
        // overwritten whenever strTo has a domain part. Outside gateway mode that part is then
        // replaced by the stored domain's DomainName if a domain record is found.
        String strDomain = null;

        //网关配置默认的网域
        if (ServerConf.b_SYS_GATEWAY_MODE &&
                (Util.strIsEmpty(ServerConf.s_SYS_GATEWAY_DEFAULT_DOMAIN) == false)) {
            strDomain = ServerConf.s_SYS_GATEWAY_DEFAULT_DOMAIN;
        }

        if ((ssUsernameDomain != null) && (ssUsernameDomain.length > 1)) {
            strDomain = ssUsernameDomain[1];

            if (ServerConf.b_SYS_GATEWAY_MODE == false) {
                Domain domain = DomainAdmin.getDomain_real(ssUsernameDomain[1]);

                if (domain != null) {
                    strDomain = domain.DomainName;
                }
            }
        }

        if (ServerConf.b_SYS_GATEWAY_MODE) //网关模式，添加域名
         {
            tempMsg.setFrom("spamreport@spamreport." + strDomain);
        } else {
            tempMsg.setFrom("spamreport@" + strDomain);
        }

        tempMsg.setFromUser(ms.resource.getString("common.spamreport"));
        // parseFormat returns its argument unchanged, so To and RealTo both carry strTo exactly as
        // passed in.
        tempMsg.setTo(parseFormat(strTo));
        tempMsg.setRealTo(parseFormat(strTo));
        tempMsg.setSubject(str_subject);

        // beforeday is passed as the day shown in the body header, so the body displays the start
        // of the window, not its end.
        String bodyTemplate = getTemplate(beforeday, abstractList, virusList,
                tmc, ms, strTo, bServerTotal);

        tempMsg.setBody(bodyTemplate);

        String temppath = MailMain.s_config.getServerTempPath();

        String temp_path = MailMain.s_config.getSpoolLocalPath();

        // The sent copy is stored under the mail server path in the spamreport directory, inside
        // its mail subdirectory.
        String savePath = MailMain.s_config.getMailServerPath() +
                SysConts.FILE_SEPARATOR + "spamreport" +
                SysConts.FILE_SEPARATOR + "mail";

        //发信
        tempMsg.SendMsg(ms, temppath, temp_path, savePath, null, null,
                ms.userinfo.domain, Message.SENDTYPE_SENDMAIL, true,
                "spamreport");
        
        // The log row is written only after SendMsg returns normally. An exception from sending
        // propagates to getAbstractList, and no row is written.
        saveSapmAbstractLog(tempMsg, strTo);

        if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            MailMain.s_log.log(
                    "0", 2, 1620,
                    "成功创建垃圾邮件摘要(开始时间:" +
                    new Date(beforeday).toLocaleString() + " 结束时间:" +
                    new Date(today).toLocaleString() + ")用户：  " + strTo);
        else
            MailMain.s_log.log(
                    "0", 2, 1620,
                    "success to create Spam summary(from:" +
                    new Date(beforeday).toLocaleString() + " to:" +
                    new Date(today).toLocaleString() + ") for " + strTo);
    }

    /**
     * 生成摘要邮件内容，不同语言版本有不同的文字。
     *
     * @param day
     * @param abstractList
     * @param tmc
     * @param ms
     * @param bServerTotal
     * @return
     * @throws Exception
     */
    public static String getTemplate(long day, ArrayList abstractList,
                                     ArrayList virusList, TMConfig tmc,
                                     MailSession ms, String strTo,
                                     boolean bServerTotal)
            throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The body is built in two buffers. strTemplate1 holds the outer table header with the
        // recipient, window and counts; strTemplate5 holds the detail tables and the tag that
        // closes the outer table.
        StringBuffer strTemplate1 = new StringBuffer();

        StringBuffer strTemplate5 = new StringBuffer();

        //邮件正文
        strTemplate1.append(
                "<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\" color:#3c3b3b;font-size:14px; border:solid 1px #ddd; line-height:160%; padding-bottom:30px;\">");
        strTemplate1.append("<tr>");
        strTemplate1.append(
                "<td style=\"text-align:right; background:#eaf6fe;padding:5px; line-height:16px; padding-right:20px; font-size:15px; font-weight:600; color:#666666;\">");
        strTemplate1.append(ms.resource.getString(
                "common.personalemailsecuritymanagement"));
        strTemplate1.append("</td>");
        strTemplate1.append("</tr>");
        strTemplate1.append("<tr>");
        strTemplate1.append(
                "<td style=\"font-size:24px; background:#eaf6fe; border-bottom:solid 1px #ddd;padding:5px; font-weight:600;\">");
        strTemplate1.append(ms.resource.getString("common.dailyquarantinegate"));

        String strTime = "";

        // Minute mode shows the window start with date and time, while day mode shows only the
        // date.
        if (tmc.ABSTRACT_MINS > 0) {
            strTime = Util.getString4DateTime(new Date(day));
        } else {
            strTime = Util.getString4Date(new Date(day));
        }

        strTemplate1.append("&nbsp;<span style=\"font-size:16px\">" +
                ms.resource.getString("common.time") + "：" + strTime);
        strTemplate1.append("</span></td></tr>");

        strTemplate1.append("<tr><td style=\"padding:5px 10px;\">");
        strTemplate1.append(ms.resource.getString("common.touser") + "：" +
                parseFormat(strTo));
        strTemplate1.append("</td></tr>");

        strTemplate1.append("<tr><td style=\"padding:5px 10px;\">");
        strTemplate1.append(ms.resource.getString("common.emailcontent1") +
                getAbstraceTime(tmc, ms));

        strTemplate1.append("</td></tr>");

        strTemplate1.append("<tr><td style=\"padding:5px 10px;\">");

        // A null list is counted as 0 items in the summary line, the same as an empty one.
        if (abstractList != null) {
            strTemplate1.append(ms.resource.getString("common.emailcontent3") +
                    abstractList.size() +
                    ms.resource.getString("mail.unit"));
        } else {
            strTemplate1.append(ms.resource.getString("common.emailcontent3") +
                    "0" + ms.resource.getString("mail.unit"));
        }

        strTemplate1.append("&nbsp;&nbsp;&nbsp;&nbsp;");

        if (virusList != null) {
            strTemplate1.append(ms.resource.getString("common.emailcontent31") +
                    virusList.size() + ms.resource.getString("mail.unit"));
        } else {
            strTemplate1.append(ms.resource.getString("common.emailcontent31") +
                    "0" + ms.resource.getString("mail.unit"));
        }

        strTemplate1.append("</td></tr>");

        // The spam table ends with a release link column. The virus table further down has a
        // recipient column instead and carries no links.
        if ((abstractList != null) && (abstractList.size() > 0)) {
            //生成详细列表
            strTemplate5.append("<tr><td style=\"padding:5px 10px;\">");
            strTemplate5.append(
                    "<table width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" style=\"table-layout:fixed;text-align:center;line-height:180%; background:#dcdbdb;\">");
            strTemplate5.append("" +
                    "<tr style=\"background:#f5f5f5; font-weight:600;\">" +
                    "<td style=\"width:150px;\">" +
                    ms.resource.getString("mail.from") + "</td>" +
                    "<td style=\"width:330px;\">" +
                    ms.resource.getString("mail.subject") + "</td>" +
                    "<td style=\"width:170px;\">" +
                    ms.resource.getString("common.receivetime") + "</td>" +
                    "<td  style=\"width:140px;\">" +
                    ms.resource.getString("common.emailsize") + "</td>" +
                    "</td><td  style=\"width:80px;\">" +
                    ms.resource.getString("common.selectrelease") + "</td>" +
                    "</tr>");

            for (int i = 0; i < abstractList.size(); i++) {
                IndexItem indexItem = (IndexItem) abstractList.get(i);

                String strFromTo = indexItem.m_sFrom;
                String strRcpt = indexItem.m_sTo;
                String useraccount = strTo;
                // Server address, port and prefix from the webmail settings form the absolute part
                // of every link. An empty or null address yields relative links.
                String serverAddress = tmc.WM_WEBMAIL_SERVER;

                if (serverAddress == null) {
                    serverAddress = "";
                }

                int port = tmc.WM_WEBMAIL_PORT;

                String serverPerfix = tmc.WM_WEBMAIL_PREFIX;

                if (serverPerfix == null) {
                    serverPerfix = "";
                }

                // The prefix is forced to begin and end with a slash: webmail becomes /webmail/,
                // and a null or empty prefix becomes a single slash.
                if (serverPerfix.startsWith("/") == false) {
                    serverPerfix = "/" + serverPerfix;
                }

                if (serverPerfix.endsWith("/") == false) {
                    serverPerfix = serverPerfix + "/";
                }

                String url = null;
                String actionName = "";

                // Gateway digests link to the abstract view action, and other digests link to the
                // password prompt action.
                if (ServerConf.b_SYS_GATEWAY_MODE) {
                    actionName = "showmsgabstract";
                } else {
                    actionName = "inputpwd";
                }

                // Admin digests point at the shared @@spambox account. User digests carry the
                // recipient address as both useraccount and receiveaccount.
                if (bServerTotal) { //服务器模式
                    if (serverAddress.equals("")) {
                        url = "mailmain?type=" + actionName +
                                "&mbid=0&msgid=" + indexItem.m_sMailFileName +
                                "&lang=" + ms.resource.m_Key +
                                "&mbtype=spam&useraccount=@@spambox&receiveaccount=@@spambox";
                    } else {
                        if (serverAddress.startsWith("http")) {
                            url = serverAddress + ":" + port + serverPerfix +
                                    "mailmain?type=" + actionName +
                                    "&mbid=0&msgid=" +
                                    indexItem.m_sMailFileName + "&lang=" +
                                    ms.resource.m_Key +
                                    "&mbtype=spam&useraccount=@@spambox&receiveaccount=@@spambox";
                        } else {
                            url = "http://" + serverAddress + ":" + port +
                                    serverPerfix + "mailmain?type=" +
                                    actionName + "&mbid=0&msgid=" +
                                    indexItem.m_sMailFileName + "&lang=" +
                                    ms.resource.m_Key +
                                    "&mbtype=spam&useraccount=@@spambox&receiveaccount=@@spambox";
                        }
                    }
                } else { //用户级别的摘要
                    if (serverAddress.equals("")) {
                        url = "mailmain?type=" + actionName + "&mbid=0&msgid=" +
                                indexItem.m_sMailFileName + "&lang=" +
                                ms.resource.m_Key + "&mbtype=spam&useraccount=" +
                                useraccount + "&receiveaccount=" + strTo;
                    } else {
                        if (serverAddress.startsWith("http")) {
                            url = serverAddress + ":" + port + serverPerfix +
                                    "mailmain?type=" + actionName +
                                    "&mbid=0&msgid=" +
                                    indexItem.m_sMailFileName + "&lang=" +
                                    ms.resource.m_Key +
                                    "&mbtype=spam&useraccount=" + useraccount +
                                    "&receiveaccount=" + strTo;
                        } else {
                            url = "http://" + serverAddress + ":" + port +
                                    serverPerfix + "mailmain?type=" +
                                    actionName + "&mbid=0&msgid=" +
                                    indexItem.m_sMailFileName + "&lang=" +
                                    ms.resource.m_Key +
                                    "&mbtype=spam&useraccount=" + useraccount +
                                    "&receiveaccount=" + strTo;
                        }
                    }
                }

                // The release link always names the recipient's own account, admin digests
                // included, and uses type passspam, which is handled by passSpam.
                String passSpamurl = null;

                if (serverAddress.equals("")) {
                    passSpamurl = "mailmain?type=passspam&mbid=0&msgid=" +
                            indexItem.m_sMailFileName + "&lang=" +
                            ms.resource.m_Key + "&mbtype=&useraccount=" +
                            useraccount + "&receiveaccount=" + strTo;
                } else if (serverAddress.startsWith("http")) {
                    passSpamurl = serverAddress + ":" + port + serverPerfix +
                            "mailmain?type=passspam&mbid=0&msgid=" +
                            indexItem.m_sMailFileName + "&lang=" +
                            ms.resource.m_Key + "&useraccount=" + useraccount +
                            "&receiveaccount=" + strTo;
                } else {
                    passSpamurl = "http://" + serverAddress + ":" + port +
                            serverPerfix + "mailmain?type=passspam&mbid=0&msgid=" +
                            indexItem.m_sMailFileName + "&lang=" +
                            ms.resource.m_Key + "&useraccount=" + useraccount +
                            "&receiveaccount=" + strTo;
                }

                // Sender and subject are HTML-escaped with Util.htmlspecialchars before they are
                // placed in table cells.
                strTemplate5.append(
                        "<tr style=\"background:#fff;\"><td style=\"overflow:hidden;text-overflow:ellipsis;\">&nbsp;" +
                        Util.htmlspecialchars(strFromTo, false, true) + "</td>");

                strTemplate5.append(
                        "<td style=\"overflow:hidden;text-overflow:ellipsis;\"><a id=\"details_" +
                        i + "\" href=\"" + url + "\" target=\"_blank\">");

                // A null subject is set to empty on the item itself and then displayed as the
                // localized no-subject text.
                if (indexItem.m_sSubject == null) {
                    indexItem.m_sSubject = "";
                }

                if (indexItem.m_sSubject.equals("")) {
                    strTemplate5.append(ms.resource.getString("mail.nosubject") +
                            "</a></td>");
                } else {
                    strTemplate5.append(Util.htmlspecialchars(indexItem.m_sSubject,
                            false, true) + "</a></td>");
                }

                IndexItemEx iiex = null;

                // Only IndexItemEx carries the sent flag and the resend count. Plain IndexItem
                // entries are always labelled as received and never marked as resent.
                if (indexItem instanceof IndexItemEx) {
                    iiex = (IndexItemEx) indexItem;
                }

                // An m_iSend value of 1 labels the time as sent; any other value labels it as
                // received.
                if ((iiex != null) && (iiex.m_iSend == 1)) {
                    strTemplate5.append("<td>" +
                            sdf2.format(indexItem.m_dReceviceDate) + "(" +
                            ms.resource.getString("common.sent") + ")");
                } else {
                    strTemplate5.append("<td>" +
                            sdf2.format(indexItem.m_dReceviceDate) + "(" +
                            ms.resource.getString("common.rcpt") + ")");
                }

                // Any positive resend count adds the already-resent marker after the time.
                if ((iiex != null) && (iiex.m_lResend > 0)) {
                    strTemplate5.append("(" +
                            ms.resource.getString("common.alreadyresend") +
                            ")");
                }

                strTemplate5.append("</td>");

                strTemplate5.append("<td>" + indexItem.m_lSize + "</td>");
                strTemplate5.append("<td><a href=\"" + passSpamurl +
                        "\" target=\"_blank\">");
                strTemplate5.append(ms.resource.getString("common.release"));
                strTemplate5.append("</a></td>");
                strTemplate5.append("</tr>");
            }

            strTemplate5.append("</table>");
            strTemplate5.append("</td></tr>");
        }

        if ((virusList != null) && (virusList.size() > 0)) {
            //生成详细列表
            strTemplate5.append("<tr><td style=\"padding:5px 10px;\">");
            strTemplate5.append(ms.resource.getString("common.abstractviruslist"));
            strTemplate5.append("</td></tr>");

            strTemplate5.append("<tr><td style=\"padding:5px 10px;\">");
            strTemplate5.append(
                    "<table width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" style=\"table-layout:fixed;text-align:center;line-height:180%; background:#dcdbdb;\">");
            strTemplate5.append("" +
                    "<tr style=\"background:#f5f5f5; font-weight:600;\">" +
                    "<td style=\"width:150px;\">" +
                    ms.resource.getString("mail.from") + "</td>" +
                    "<td style=\"width:150px;\">" +
                    ms.resource.getString("mail.to") + "</td>" +
                    "<td style=\"width:260px;\">" +
                    ms.resource.getString("mail.subject") + "</td>" +
                    "<td style=\"width:170px;\">" +
                    ms.resource.getString("common.receivetime") + "</td>" +
                    "<td  style=\"width:140px;\">" +
                    ms.resource.getString("common.emailsize") + "</td>" +
                    "</tr>");

            for (int i = 0; i < virusList.size(); i++) {
                IndexItem indexItem = (IndexItem) virusList.get(i);

                // Virus rows show both sender and recipient, since admin digests mix messages for
                // many accounts.
                String strFromTo = indexItem.m_sFrom;
                String strRcpt = indexItem.m_sTo;
                String useraccount = strTo;

                strTemplate5.append(
                        "<tr style=\"background:#fff;\"><td style=\"overflow:hidden;text-overflow:ellipsis;\">&nbsp;" +
                        Util.htmlspecialchars(strFromTo, false, true) + "</td>");
                strTemplate5.append(
                        "<td style=\"overflow:hidden;text-overflow:ellipsis;\">&nbsp;" +
                        Util.htmlspecialchars(strRcpt, false, true) + "</td>");

                strTemplate5.append(
                        "<td style=\"overflow:hidden;text-overflow:ellipsis;\">");

                if (indexItem.m_sSubject == null) {
                    indexItem.m_sSubject = "";
                }

                if (indexItem.m_sSubject.equals("")) {
                    strTemplate5.append(ms.resource.getString("mail.nosubject") +
                            "</td>");
                } else {
                    strTemplate5.append(Util.htmlspecialchars(indexItem.m_sSubject,
                            false, true) + "</td>");
                }

                IndexItemEx iiex = null;

                if (indexItem instanceof IndexItemEx) {
                    iiex = (IndexItemEx) indexItem;
                }

                if ((iiex != null) && (iiex.m_iSend == 1)) {
                    strTemplate5.append("<td>" +
                            sdf2.format(indexItem.m_dReceviceDate) + "(" +
                            ms.resource.getString("common.sent") + ")");
                } else {
                    strTemplate5.append("<td>" +
                            sdf2.format(indexItem.m_dReceviceDate) + "(" +
                            ms.resource.getString("common.rcpt") + ")");
                }

                if ((iiex != null) && (iiex.m_lResend > 0)) {
                    strTemplate5.append("(" +
                            ms.resource.getString("common.alreadyresend") +
                            ")");
                }

                strTemplate5.append("</td>");
                strTemplate5.append("<td>" + indexItem.m_lSize + "</td>");
                strTemplate5.append("</tr>");
            }

            strTemplate5.append("</table>");
            strTemplate5.append("</td></tr>");
        }

        // This tag closes the outer table opened at the start of strTemplate1, so it is appended
        // even when both detail lists are empty.
        strTemplate5.append("</table>");

        String strTemplate = strTemplate1.toString() +
                strTemplate5.toString();

        return strTemplate;
    }

    /**
     * Splits the semicolon-separated admin setting into addresses in their original order, without
     * trimming or lowercasing. Java's split drops trailing empty pieces, so "a;b;" gives a and b,
     * while "a;;b" keeps an empty middle entry. A null or empty setting gives an empty list.
     */
    public static ArrayList getAdminEmailAddress(String adminAccounts)
            throws Exception {
        ArrayList addressList = new ArrayList();
        String[] addressAccounts = null;

        if ((adminAccounts != null) && (adminAccounts.length() > 0)) {
            addressAccounts = adminAccounts.split(";");

            if ((addressAccounts != null) && (addressAccounts.length > 0)) {
                for (int i = 0; i < addressAccounts.length; i++) {
                    addressList.add(addressAccounts[i]);
                }

                return addressList;
            }
        } else {
            return addressList;
        }

        return addressList;
    }

    /**
     * Filters candidate recipients through an include list and an exclude list. Both are
     * semicolon-separated and compared after trim and lower case. An empty include list admits
     * every candidate, and the exclude list always wins. Example: include "U1; u2", exclude "u2",
     * candidates "u1 ", "U2", "u3" gives only u1.
     */
    public static ArrayList getEmailAddress(ArrayList allEmailAddressList,
                                            String needAccounts,
                                            String notNeedAccounts)
            throws Exception {
        ArrayList addressList = new ArrayList();
        String[] addressAccounts = null;
        String[] notaddressAccounts = null;
        Hashtable hsAddressAccounts = new Hashtable();
        boolean bNeedAccountsIsEmpty = true;

        if ((needAccounts != null) && !"".equals(needAccounts)) {
            addressAccounts = needAccounts.split(";");

            if ((addressAccounts != null) && (addressAccounts.length > 0)) {
                bNeedAccountsIsEmpty = false;

                for (int i = 0; i < addressAccounts.length; i++) {
                    hsAddressAccounts.put(addressAccounts[i].trim().toLowerCase(),
                            addressAccounts[i]);
                }
            }
        }

        Hashtable hsNotNeedAccounts = new Hashtable();

        if ((notNeedAccounts != null) && !"".equals(notNeedAccounts)) {
            notaddressAccounts = notNeedAccounts.split(";");

            if ((notaddressAccounts != null) && (notaddressAccounts.length > 0)) {
                for (int i = 0; i < notaddressAccounts.length; i++) {
                    hsNotNeedAccounts.put(notaddressAccounts[i].trim()
                            .toLowerCase(),
                            notaddressAccounts[i]);
                }
            }
        }

        if ((allEmailAddressList == null) || (allEmailAddressList.size() <= 0)) {
            return addressList;
        }

        for (int i = 0; i < allEmailAddressList.size(); i++) {
            String tempaddress = (String) allEmailAddressList.get(i);
            // Entries are returned in this normalized form, and repeats in the input are kept.
            tempaddress = tempaddress.trim().toLowerCase();

            boolean bAllow = false;

            if (bNeedAccountsIsEmpty) {
                bAllow = true;
            } else {
                if (hsAddressAccounts.containsKey(tempaddress)) {
                    bAllow = true;
                }
            }

            if ((bAllow == true) &&
                    hsNotNeedAccounts.containsKey(tempaddress)) {
                bAllow = false;
            }

            // Empty strings are never added, even when the include list is empty.
            if ((tempaddress != null) && !tempaddress.equals("") && bAllow) {
                addressList.add(tempaddress);
            }
        }

        return addressList;
    }
 // 存储数据到数据库
    public static void saveSapmAbstractLog(Message tempMsg, String strTo) {
        // Records the recipient, the current time, the message size and the message id of the
        // digest just sent. Errors are only printed, so a logging failure never fails a digest
        // that has already gone out.
        try {
            SpamAbstractItem item = new SpamAbstractItem();
            item.setEmailAccount(parseFormat(strTo));
            item.setCreateTime(new Date());
            item.setEmailSize(tempMsg.getFutureSize());
            item.setFileName(tempMsg.m_iMsgid);

            SpamAbstractDB.addSpamReport(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes digest log rows dated before today's midnight minus ABSTRACT_DELETELOG_DAYS days. A
     * value of 0 or less turns pruning off.
     */
    public static void delSapmAbstractLog() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        TMConfig tmc = EditTMConfig.getTMConfig();
        int days = tmc.ABSTRACT_DELETELOG_DAYS;

        long today = 0;
        long beforeday = 0;
        long oneDay = 60 * 60 * 24 * 1000; //===1*24*3600*1000;

        if (days <= 0) {
            return;
        }

        try {
            // Formatting the current date as yyyy-MM-dd and parsing it back truncates it to local
            // midnight. With days = 7 the cutoff is that midnight minus 604,800,000 ms.
            String time = sdf.format(new java.util.Date());
            today = sdf.parse(time).getTime();
            beforeday = today - days * oneDay;
            SpamAbstractDB.deleteByDate(beforeday);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns its argument unchanged. Every address used for headers, links and the log passes
     * through here.
     */
    public static String parseFormat(String str) throws Exception {
        return str;
    }

    /**
     * 放行垃圾邮件
     *
     * @param bAjax
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public static void passSpam(boolean bAjax, HttpServletRequest request,
                                HttpServletResponse response)
            throws ServletException, IOException {
        // Handles a release link from a digest. msgid names the message in the spambox account
        // configured in AS_SPAMBOX, and receiveaccount names the user who clicked the link. A
        // missing msgid becomes "0".
        String strMsgid = request.getParameter("msgid");

        if (strMsgid == null) {
            strMsgid = "0";
        }

        String receiveaccount = request.getParameter("receiveaccount");
        String[] strsMsgid = new String[1];
        strsMsgid[0] = strMsgid;

        String spamUserName = Util.getUsername(ServerConf.AS_SPAMBOX);
        String spamDomain = Util.getDomain(ServerConf.AS_SPAMBOX);

        // When the spambox user or domain is not configured, nothing is resent, yet the success
        // page is shown.
        if (spamUserName.equals("") || spamDomain.equals("")) {
            XInfo.gotoInfo(null, request, response, "info.passspamsuccess",
                    null, 0);

            return;
        }

        UserInfo userinfo_real = null;

        int iSend = 0;

        // With the DaldaZo store, messages already resent (m_lResend above 0) are dropped, so
        // clicking a link twice does not release the message again. Ids whose lookup throws are
        // dropped too. iSend keeps the sent flag of the last message looked up.
        if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
            ArrayList alNotResendMsgid = new ArrayList();

            for (int k = 0; k < strsMsgid.length; k++) {
                try {
                    MSIndexItem msii = DaldaZoUtil.getmsg("@@spambox", null,
                            strsMsgid[k]);
                    iSend = msii.m_iSend;

                    if (msii.m_lResend <= 0) {
                        alNotResendMsgid.add(strsMsgid[k]);
                    } else {
                        MailMain.s_log.log("0", 2, 4382,
                                "@@spambox msgid(" + strsMsgid[k] +
                                ") is already pass");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int iSize = alNotResendMsgid.size();
            strsMsgid = new String[iSize];

            for (int k = 0; k < iSize; k++) {
                strsMsgid[k] = (String) alNotResendMsgid.get(k);
            }
        }

        // The list can only become empty through the filter above. Other stores always keep the
        // single id, and iSend stays 0 for them.
        if (strsMsgid.length == 0) {
            XInfo.gotoInfo(null, request, response, "info.passspamalreadypass",
                    null, 0);

            return;
        }

        StringBuffer sbFrom = new StringBuffer();

        // Both modes resend the message the same way, with sbFrom collecting text from the resend.
        // Only non-gateway mode also looks up the receiving user and writes a user action entry
        // when action logging is on.
        if (ServerConf.b_SYS_GATEWAY_MODE) {
            MessageAdmin.resendMsg(spamDomain, spamUserName, "spambox", strsMsgid,
                    1, sbFrom);
        } else {
            MessageAdmin.resendMsg(spamDomain, spamUserName, "spambox", strsMsgid,
                    1, sbFrom);

            userinfo_real = UserInfo.getSimpleUserInfo_real(receiveaccount);

            if (ServerConf.b_SYS_LOG_USERACTION) {
                if (userinfo_real != null) {
                    if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
                        UserLog.log(userinfo_real.getUid(),
                                userinfo_real.domain,
                                userinfo_real.getUseraccount_str() +
                                " 放行垃圾邮件 ,邮件编号(" + strMsgid + ")");
                    } else {
                        UserLog.log(userinfo_real.getUid(),
                                userinfo_real.domain,
                                userinfo_real.getUseraccount_str() +
                                " pass spam(" + strMsgid + ")");
                    }
                }
            }
        }

        // When the released message was received (iSend 0) and sbFrom is not empty, its text,
        // which the log below reports as the sender, is added to the system white list as an
        // address entry with score 0 and a new id, and the list is saved. Otherwise the release is
        // only logged.
        if ((iSend == 0) && (sbFrom.length() > 0)) {
            BWAddressList bwlist = BWAddressListUtil.getSystemWhiteList();
            BWAddress addr = new BWAddress();
            addr.addrtype = "address";
            addr.address = sbFrom.toString();
            addr.score = 0.0f;
            addr.id = Util.getSNO();
            bwlist.alBWList.add(addr);
            bwlist.save();
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
                MailMain.s_log.log("0", 3, 43234,
                        receiveaccount + " 放行垃圾邮件 ,邮件编号(" + strMsgid +
                        ") 保存发件人（" + sbFrom.toString() + "）到系统白名单");
            } else {
                MailMain.s_log.log("0", 3, 43234,
                        receiveaccount + " pass spam(" + strMsgid +
                        "),save sender(" + sbFrom.toString() +
                        ") to system whitelist");
            }
        } else {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
                MailMain.s_log.log("0", 3, 4370,
                        receiveaccount + " 放行垃圾邮件 ,邮件编号(" + strMsgid + ")");
            } else {
                MailMain.s_log.log("0", 3, 4370,
                        receiveaccount + " pass spam(" + strMsgid + ")");
            }
        }

        XInfo.gotoInfo(null, request, response, "info.passspamsuccess", null,
                0);
    }
    
    
    /**
     * Bulk-inserts SpamAbstractItem rows into t_spamreport with auto-commit turned off. A missing
     * create time is stored as 0, and any other time as epoch milliseconds.
     */
    public static void migrate(List spamReports) throws Exception {
		
		String sql = "insert into t_spamreport(id,emailAccount,createTime, emailSize, fileName) values(?, ?, ?, ?, ?)";

		
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		if (spamReports == null) {
			return;
		}
		
		try	{	
			conn = SpamAbstractDB.getConnection();
			
			// With auto-commit off, the commit inside the loop decides when rows become permanent.
			// Commits happen on every pass, so rows before a failing one stay stored, while the
			// rollback below undoes only uncommitted work.
			conn.setAutoCommit(false);
			
			pstmt = conn.prepareStatement(sql);
			
			for (int i = 0; i < spamReports.size(); i++) {
				
				SpamAbstractItem sai = (SpamAbstractItem) spamReports.get(i);
				
				long cdate = 0;
				if (sai.getCreateTime() != null) {
					cdate = sai.getCreateTime().getTime();
				}
				
				pstmt.setInt(1, sai.getId());
				pstmt.setString(2, sai.getEmailAccount());
				pstmt.setLong(3, cdate);
				pstmt.setInt(4, sai.getEmailSize());
				pstmt.setString(5, sai.getFileName());
				
				pstmt.addBatch();
				
				// After the 500th row and every further 500 rows, the batch is flushed here,
				// before the per-row execute below runs.
				if (i != 0 && i % 500 == 0) {
					pstmt.executeBatch();
					pstmt.clearBatch();
				}
				
				// Each pass executes and clears the batch and then commits, so every row is
				// written as soon as it has been added.
				pstmt.executeBatch();
				pstmt.clearBatch();
				
				conn.commit();
				
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			// After rolling back, the SQLException is rethrown so the caller learns that the
			// migration stopped partway.
			throw e;
		}	finally {
			// The statement and the connection are closed whether the insert succeeded or failed.
			DB.close(pstmt);
			DB.close(conn);
		}	
	}
}
