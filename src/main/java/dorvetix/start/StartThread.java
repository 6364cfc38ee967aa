/*
 * Performs the one-time startup of the mail server on its own thread. It reads settings from the
 * TMConfig returned by EditTMConfig and from ServerConf, loads pluggable classes, prepares search
 * locks, opens the databases and starts background jobs and services. Classes named in
 * configuration are created by reflection and stored in static fields of ServerConf,
 * MailMain.s_config, UserAccount and SendMessage. Most steps sit in their own try block, so a
 * failure there is logged, printed or ignored and startup goes on, while unguarded calls end run()
 * at their first exception. The standalone flag picks between a reduced and a full set of
 * scheduled jobs, and the alone-search-server flag picks between a remote search client and the
 * in-process engine.
 */
package dorvetix.start;

import java.io.File;

import brataren.log.LogDB;

import dorvetix.addressbook.listaddress.ListAddressDB;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.antispam.report.DelSpamAbstractThread;
import dorvetix.antispam.report.SpamAbstractDB;
import dorvetix.antispam.report.SpamAbstractThread;
import dorvetix.api.customaction.MessageProcess;
import dorvetix.api.customaction.NewMail;
import dorvetix.api.customaction.SyncUserAccount;
import dorvetix.api.customaction.SyncUserPassword;
import dorvetix.archive.aloneserver.client.ArchiveClient;
import dorvetix.auth.MD5SidAdmin;
import dorvetix.bookmark.util.BookmarkTreeDB;
import dorvetix.customer.Customer;
import dorvetix.greetingcard.GreetingCard;
import dorvetix.init.convertor.ConvertorAdmin;
import dorvetix.job.AutoBackupSystem;
import dorvetix.job.AutoMakeUserIndex;
import dorvetix.job.CheckChangePassword;
import dorvetix.job.CheckExpiredLargeFile;
import dorvetix.job.CheckGetPasswordInfo;
import dorvetix.job.CleanBulletinTop;
import dorvetix.job.CleanMailMsg;
import dorvetix.job.CleanSpamVirusMsg;
import dorvetix.job.ClearKPI;
import dorvetix.job.JobManager;
import dorvetix.job.LargeFileDelete;
import dorvetix.job.NotCleanMailNotice;
import dorvetix.job.RunGc;
import dorvetix.job.SchedulerJob;
import dorvetix.job.SendMessage;
import dorvetix.logstats.StatsAction;
import dorvetix.mailindex.box.SpamboxDB;
import dorvetix.mailindex.mailstore.mailindex2.MailIndex2Rebuild;
import dorvetix.mobile.mms.SendMMS;
import dorvetix.mobile.pushmail.PushMailDB;
import dorvetix.mobile.pushmail.iphone.PushMailProcessor;
import dorvetix.mobile.sms.SendSMS;
import dorvetix.mobile.sms.SendSMSInterface;
import dorvetix.mobile.sms.SendSMSInterfaceExt;
import dorvetix.monitor.KPIMonitor;
import dorvetix.note.DB;
import dorvetix.scheduler.exe.SchedulerExe;
import dorvetix.scheduler.util.SchedulerDB;
import dorvetix.search.Engine;
import dorvetix.search.MakeSearchIndexThreadPool;
import dorvetix.search.aloneserver.client.SearchClient;
import dorvetix.search.server.SearchServer;
import dorvetix.status.StatisticsDB;
import dorvetix.util.MailServerInfoT;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountInterface;
import dorvetix.util.UserDN;
import dorvetix.util.Util;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.dwr.TMReverseAjaxThread;
import dorvetix.webcluster.ClusterServer;

import ixletec.sessionserver.client.SessionClient;

/**
 * Performs startup once in run(); like any Thread it must be launched with start(), and run()
 * returns after launching long-lived threads that keep running on their own.
 */
public class StartThread extends Thread {

    
    /**
     * Holds the configuration refresh thread started near the end of run(); null until then.
     */
    RefreshConfigThread rcThread = null;

    /**
     * Steps are ordered: configured classes and SMS settings first, search locks before the index
     * thread pool, databases before the jobs, and the cluster, scheduler and reverse-Ajax threads
     * last.
     */
    public void run() {

        // Only this local tmc supplies the custom, SMS and MMS class names; the auto-update and
        // gateway settings further down come from MailMain.m_tmc instead.
        TMConfig tmc = EditTMConfig.getTMConfig();

        // Each numbered "StartThread" line prints a millisecond timestamp, so the gap between two
        // markers is the duration of the stage between them.
        System.out.println("StartThread 1,time:" + System.currentTimeMillis());

        SessionClient.init();

        // init the UserAccountInterface class
        try {
            // An empty class name keeps the current implementation, and a null name throws inside
            // the try and lands in the catch. newInstance needs a public no-argument constructor,
            // and a class of the wrong type fails the cast with ClassCastException, which is also
            // caught.
            if (!tmc.SYS_USERACCOUNTINTERFACE_CLASS.equals("")) {
                UserAccount.m_UAI = (UserAccountInterface) Class.forName(tmc.SYS_USERACCOUNTINTERFACE_CLASS).newInstance();

            }
        } catch (Exception e) {
            // Logged under code 1210; with the Chinese log language a fixed text message is
            // logged, otherwise the exception itself.
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                MailMain.s_log.log("0", 1, 1210, "初始化用户自定义接口类失败");
            else
                MailMain.s_log.log("0", 1, 1210, e);
        }

        // init the MessageProcess class
        MailMain.s_config.m_MessageProcess = null;
        // The field was cleared just above, so a missing or failing class leaves it null rather
        // than keeping an earlier instance; NewMail, SyncUserAccount and SyncUserPassword follow
        // the same pattern under code 1216.
        try {
            if (!tmc.SYS_CUSTOMACTION_MESSAGEPROCESS.equals("")) {
                MailMain.s_config.m_MessageProcess = (MessageProcess) Class.forName(tmc.SYS_CUSTOMACTION_MESSAGEPROCESS).newInstance();
            }
        } catch (Exception e) {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                MailMain.s_log.log("0", 1, 1216, "初始化自定义邮件处理接口类失败");
            else
                MailMain.s_log.log("0", 1, 1216, e);
        }

        // init the NewMail class
        ServerConf.m_NewMail = null;
        try {
            if (!tmc.SYS_CUSTOMACTION_NEWMAIL.equals("")) {
                ServerConf.m_NewMail = (NewMail) Class.forName(tmc.SYS_CUSTOMACTION_NEWMAIL).newInstance();

            }
        } catch (Exception e) {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                MailMain.s_log.log("0", 1, 1216, "初始化新邮件到达处理接口类失败");
            else
                MailMain.s_log.log("0", 1, 1216, e);
        }

        // init the SyncUserAccount class
        ServerConf.m_SyncUserAccount = null;
        // The interval is copied whether or not the sync class loads.
        ServerConf.m_SyncUserAccount_interval = tmc.SYS_CUSTOMACTION_SYNCUSERACCOUNT_INTERVAL;
        try {
            if (!tmc.SYS_CUSTOMACTION_SYNCUSERACCOUNT.equals("")) {
                ServerConf.m_SyncUserAccount = (SyncUserAccount) Class.forName(tmc.SYS_CUSTOMACTION_SYNCUSERACCOUNT).newInstance();
            }
        } catch (Exception e) {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                MailMain.s_log.log("0", 1, 1216, "初始化用户信息同步接口类失败");
            else
                MailMain.s_log.log("0", 1, 1216, e);
        }

        // init the SyncUserPassword class
        ServerConf.m_SyncUserPassword = null;
        try {
            if (!tmc.SYS_CUSTOMACTION_SYNCPASSWORD.equals("")) {
                ServerConf.m_SyncUserPassword = (SyncUserPassword) Class.forName(tmc.SYS_CUSTOMACTION_SYNCPASSWORD).newInstance();
            }
        } catch (Exception e) {
            if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                MailMain.s_log.log("0", 1, 1216, "初始化用户密码同步接口类失败");
            else
                MailMain.s_log.log("0", 1, 1216, e);
        }

        try {
            // The setting has the form "times/interval": "5/60" gives i_WM_SMS_SEND_FREQ_FreqTimes
            // 5 and i_WM_SMS_SEND_FREQ_Intervals 60, each parsed by Util.getInt4String. Without a
            // slash neither field changes, and any exception is swallowed.
            if (!ServerConf.s_WM_SMS_SEND_FREQ.equals("")) {

                int iSlashIndex = ServerConf.s_WM_SMS_SEND_FREQ.indexOf("/");
                String strTemp = null;
                if (iSlashIndex != -1) {
                    strTemp = ServerConf.s_WM_SMS_SEND_FREQ.substring(0, iSlashIndex);
                    ServerConf.i_WM_SMS_SEND_FREQ_FreqTimes = Util.getInt4String(strTemp);
                    strTemp = ServerConf.s_WM_SMS_SEND_FREQ.substring(iSlashIndex + 1);
                    ServerConf.i_WM_SMS_SEND_FREQ_Intervals = Util.getInt4String(strTemp);
                }

            }
        } catch (Exception e) {
        }

        try {
            // With no class configured, the built-in SendSMS becomes the extended sender. A
            // configured class goes to m_sms when it implements SendSMSInterface and is otherwise
            // cast to SendSMSInterfaceExt. If that cast fails, the trace is printed and the MMS
            // line below in the same try is skipped.
            if (tmc.WM_SMS_SENDCLASS.equals(""))
                SendMessage.m_sms_ext = new SendSMS();
            else {

                Object obj = Class.forName(tmc.WM_SMS_SENDCLASS).newInstance();
                if (obj instanceof SendSMSInterface) {
                    SendMessage.m_sms = (SendSMSInterface) obj;

                } else {
                    SendMessage.m_sms_ext = (SendSMSInterfaceExt) obj;
                }

            }
            if (!tmc.WM_MMS_SENDCLASS.equals("")) {
                SendMessage.m_mms = (SendMMS) Class.forName(tmc.WM_MMS_SENDCLASS).newInstance();
            }

        } catch (Exception eclass) {
            eclass.printStackTrace();
        }
        // Creates a second, separate MMS instance for the job-side sender; its failure is reported
        // on its own and leaves SendMessage.m_mms untouched.
        if (tmc.WM_MMS_SENDCLASS != null && !tmc.WM_MMS_SENDCLASS.equals("")) {
            try {
                dorvetix.job.SendMMS.m_SendMMS = (SendMMS) Class.forName(tmc.WM_MMS_SENDCLASS).newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Runs only when SMS is enabled and an SMSC is set; the new object is not stored, so only
        // its constructor's effect counts here.
        if (ServerConf.b_WM_SMS_ENABLE && !ServerConf.str_WM_SMS_SMSC.equals("")) {
        	new SendSMS();

        }

        System.out.println("StartThread 2,time:" + System.currentTimeMillis());

        // clean files in locks folder
        String sLockDir = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "locks" + SysConts.FILE_SEPARATOR + "search";

        // The lock path is the mail server path followed by locks and search, joined with the
        // platform separator.
        File flock = new File(sLockDir);
        // mkdir creates only the last directory level; an existing directory is emptied instead,
        // and a failure while cleaning is ignored.
        if (!flock.exists())
            flock.mkdir();
        else {
            try {
                Util.cleanDir(flock);
            } catch (Exception e) {
            }
        }

        System.out.println("StartThread 21,time:" + System.currentTimeMillis());

        // The Lucene lock directory property is set before Engine.cleanLockFile and before the
        // index thread pool starts, so the locks just cleared are where later index work looks.
        System.setProperty("org.apache.lucene.lockDir", sLockDir);
        Engine.cleanLockFile();

        int iThreadNum = MailMain.s_config.getMakeSearchIndexThreadNum();
        MakeSearchIndexThreadPool.start(iThreadNum);

        try {
            // Pauses one second after starting the pool; an interruption is ignored.
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        System.out.println("StartThread 22,time:" + System.currentTimeMillis());

        // init mail convertor
        MailMain.s_config.m_ConvertorAdmin.init(ConvertorAdmin.m_innerConvertor);
        // Adds a configured input convertor after the built-in one, and only when its name is
        // non-empty.
        if (!tmc.SYS_INPUT_MAIL_CONVERTOR.equals(""))
            MailMain.s_config.m_ConvertorAdmin.init(tmc.SYS_INPUT_MAIL_CONVERTOR);

        System.out.println("StartThread 23,time:" + System.currentTimeMillis());

        // init address book's database
        ListAddressDB.init();

        // init customer day record database
        Customer.init();

        // StatisticsDB and LogDB failures print a trace and startup continues, unlike
        // ListAddressDB.init and Customer.init above, which are unguarded and end run() on a
        // runtime exception.
        try {
            StatisticsDB.init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            LogDB.init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The ActiveSync database and its client are set up only when Exchange ActiveSync is
        // enabled, without a try block.
        if (ServerConf.b_WM_RUN_EXCHANGE_ACTIVE_SYNC) {
            dorvetix.activesync.activesyncDB.ActiveSyncDB.init();
            dorvetix.activesync.activesyncDB.ActiveSyncDBClient.init();
        }

        System.out.println("StartThread 24,time:" + System.currentTimeMillis());

        // init bulletin clean top message's database
        try {
            // The bulletin cleaner and scheduler job threads start only when their features are
            // on; failures creating or starting them are silently ignored.
            if (ServerConf.b_WM_ENABLE_BULLETIN) {
                CleanBulletinTop cleanBulletinTop = new CleanBulletinTop();
                cleanBulletinTop.start();
            }
        } catch (Exception e) {
        }

        // init scheduler job
        try {
            if (ServerConf.b_WM_ENABLE_SCHEDULER) {
                SchedulerJob schedulerJob = new SchedulerJob();
                schedulerJob.start();
            }
        } catch (Exception e) {
        }

        System.out.println("StartThread 25,time:" + System.currentTimeMillis());

        // With a separate search server only the client is set up here; the in-process engine and
        // server start further down only when this flag is false.
        if (ServerConf.b_alone_search_server) {
            // start Client object of calling search server
            SearchClient.init();
        }

        // The scheduler, bookmark-tree, note and bookmark databases each swallow their own
        // exceptions, so one failing does not stop the next.
        try {
            SchedulerDB.initSchedulerDB();
        } catch (Exception e) {
        }

        System.out.println("StartThread 26,time:" + System.currentTimeMillis());

        // init bookmark
        try {
            BookmarkTreeDB.initBookmarkTreeDB();
        } catch (Exception e) {
        }
        try {
            DB.initNotekDB();
        } catch (Exception e) {
        }
        // init bookmark database
        try {
            dorvetix.bookmark.util.DB.initBookmarkDB();
        } catch (Exception e) {
        }

        System.out.println("StartThread 27,time:" + System.currentTimeMillis());

        AddressBookSearchDB.init();

        System.out.println("init archive client");
        // Unguarded, like AddressBookSearchDB.init just above.
        ArchiveClient.init();

        // Standalone mode registers only ClearKPI and starts jobs through startAllJob_mini, while
        // the other branch registers the full list of interval jobs and calls startAllJob. Both
        // then open the push-mail, spambox and spam-abstract databases after the jobs have been
        // started.
        if (ServerConf.b_autorun_standalone) {

            MailMain.s_log.log("0", 2, 1780, "autorun start standalone");

            System.out.println("StartThread 28,time:" + System.currentTimeMillis());

            // init the clear kpi thread
            ClearKPI ckpi = new ClearKPI();
            // Registered before JobManager starts its jobs, matching the order in the other
            // branch.
            JobManager.m_IntervalTriger.addTrigerAction(ckpi);
            // init JobManager thread

            JobManager.startAllJob_mini();

            System.out.println("app init 29,time:" + System.currentTimeMillis());


            try {
                PushMailDB.initDB();
            } catch (Exception e) {

            }
            try {
                SpamboxDB.initSpamboxDB();
            } catch (Exception e) {

            }
            // Only the spam-abstract database failure prints a trace; push-mail and spambox
            // failures are silently ignored.
            try {
                SpamAbstractDB.initSpamAbstractDB();
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.out.println("StartThread 30,time:" + System.currentTimeMillis());

        } else {

            MailMain.s_log.log("0", 2, 1781, "autorun start inner");

            // init the auto stats thread
            StatsAction sa = new StatsAction();
            JobManager.m_IntervalTriger.addTrigerAction(sa);

            // init the automaticly make index for user the auto mail index else
            // job
            AutoMakeUserIndex amui = new AutoMakeUserIndex();
            JobManager.m_IntervalTriger.addTrigerAction(amui);

            // init the CleanSpamVirusMsg thread from spambox and virusbox
            CleanSpamVirusMsg csvm = new CleanSpamVirusMsg();
            JobManager.m_IntervalTriger.addTrigerAction(csvm);

            // init the CleanMailMsg thread from mailtmp and mailbackup
            CleanMailMsg cmm = new CleanMailMsg();
            JobManager.m_IntervalTriger.addTrigerAction(cmm);

            // init the CheckChangePassword thread
            CheckChangePassword ccp = new CheckChangePassword();
            JobManager.m_IntervalTriger.addTrigerAction(ccp);

            // init the CheckGetPasswordInfo thread
            CheckGetPasswordInfo cgpi = new CheckGetPasswordInfo();
            JobManager.m_IntervalTriger.addTrigerAction(cgpi);

            // init the CheckExpiredLargeFile thread
            CheckExpiredLargeFile celf = new CheckExpiredLargeFile();
            JobManager.m_IntervalTriger.addTrigerAction(celf);

            // init the LargeFileDelete thread
            LargeFileDelete lfd = new LargeFileDelete();
            JobManager.m_IntervalTriger.addTrigerAction(lfd);

            // init auto backup system thread
            AutoBackupSystem abs = new AutoBackupSystem();
            JobManager.m_IntervalTriger.addTrigerAction(abs);

            // Spam abstract creation and deletion, the not-cleaned-mail notice and the mail index
            // rebuild join the same interval trigger as the jobs above.
            SpamAbstractThread sat = new SpamAbstractThread();
            JobManager.m_IntervalTriger.addTrigerAction(sat);

            DelSpamAbstractThread dsat = new DelSpamAbstractThread();
            JobManager.m_IntervalTriger.addTrigerAction(dsat);

            NotCleanMailNotice ncmn = new NotCleanMailNotice();
            JobManager.m_IntervalTriger.addTrigerAction(ncmn);
            
            
            MailIndex2Rebuild mi2rebuild = new MailIndex2Rebuild();
            JobManager.m_IntervalTriger.addTrigerAction(mi2rebuild);
            

            // init JobManager thread
            JobManager.startAllJob();

            try {
                PushMailDB.initDB();
            } catch (Exception e) {
            }
            try {
                SpamboxDB.initSpamboxDB();
            } catch (Exception e) {
            }
            try {
                SpamAbstractDB.initSpamAbstractDB();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        System.out.println("StartThread 3,time:" + System.currentTimeMillis());

        // These auto-update, gateway and alias flags are copied from MailMain.m_tmc rather than
        // from tmc.
        ServerConf.b_AS_AUTOUPDATE_ENABLE = MailMain.m_tmc.AS_AUTOUPDATE_ENABLE;
        ServerConf.i_AS_AUTOUPDATE_INTERVAL = MailMain.m_tmc.AS_AUTOUPDATE_INTERVAL;
        ServerConf.s_AS_AUTOUPDATE_URL = MailMain.m_tmc.AS_AUTOUPDATE_URL;

        ServerConf.b_SYS_GATEWAY_MODE = MailMain.m_tmc.SYS_GATEWAY_MODE;
        ServerConf.b_SYS_ONLYUSEALIAS = MailMain.m_tmc.SYS_ONLYUSEALIAS;
        // init the license
        MailServerInfoT.init();

        // Starts the search engine and search server in this process only when no separate search
        // server is used.
        if (ServerConf.b_alone_search_server == false) {
            // init searchs engine thread
            MailMain.s_log.log("0", 2, 1781, "SearchServer start inner");
            Engine.init();
            SearchServer.init();
        }
        MD5SidAdmin.init();
        if (ServerConf.b_User_DN)
            UserDN.initDN();
        RunGc.Init();
        GreetingCard.init();

        KPIMonitor.setWebStartTime(System.currentTimeMillis());
        
        // CAS settings change only when their properties exist: "caslogin" is converted by
        // Util.getBool4String and "caslogoutURL" is copied as given; absent properties keep the
        // current ServerConf values.
        String caslogin = MailMain.s_config.conf.getProperty("caslogin");
        if (caslogin != null)
            ServerConf.b_CAS_Login = Util.getBool4String(caslogin);        
        String caslogoutURL = MailMain.s_config.conf.getProperty("caslogoutURL");
        if (caslogoutURL != null)
            ServerConf.s_CAS_Logout_url = caslogoutURL;       
        
        if (ServerConf.b_Enable_Iphone_pushmail)
        {
        	PushMailProcessor.init();
        }
        // Kept in rcThread so the running refresh thread stays reachable from this object.
        rcThread = new RefreshConfigThread();
        rcThread.start();

        // The cluster server starts only with a non-null, non-empty cluster IP list; otherwise a
        // code 1786 message records that it did not start.
        if (ServerConf.s_WM_CLUSTER_IPS != null && !ServerConf.s_WM_CLUSTER_IPS.equals("")) {
            // start ClusterServer
            MailMain.s_log.log("0", 2, 1786, "ClusterServer start inner");
            ClusterServer.start();
        } else {
            MailMain.s_log.log("0", 2, 1786, "ClusterServer start can't start");
        }

        System.out.println("StartThread 4,time:" + System.currentTimeMillis());

        // Skipped entirely in TurboGate mode. Otherwise "scheduler.exe" disables the scheduler
        // executor only when it equals "false" in any letter case; an absent property or any other
        // value, such as "true" or "", starts it.
        if (!ServerConf.b_TurboGate) {
            String scheduler_exe = (String) MailMain.s_config.conf.get("scheduler.exe");
            if (scheduler_exe == null)
                scheduler_exe = "";

            if (!scheduler_exe.toLowerCase().equals("false")) {
                // 启动日程助手线程服务
                try {
                    new SchedulerExe().start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        System.out.println("StartThread 5,time:" + System.currentTimeMillis());

        try {
            // The reverse-Ajax thread is started last; a failure prints a trace, and run() then
            // prints the final marker and returns.
            new TMReverseAjaxThread().start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("StartThread 6,time:" + System.currentTimeMillis());
    }
}
