/*
 * Runs a bulk import of mail user accounts from an uploaded text or CSV file, driven by a browser
 * that keeps polling the server. `upload` stores the uploaded file's path, original name and
 * charset in the session. `doInit` checks the caller, starts one background `InitTxtUser` thread
 * per batch and then returns one queued chunk of result lines per poll. `run` sends `.csv` files
 * to the header-driven parser and anything else to the positional whitespace parser; both create
 * one account per row and may add it to an organization department. All batch state lives in
 * static fields guarded by `m_sycobj`, so only one import runs at a time across the whole server.
 */
package dorvetix.init;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.io.ReadLineInput;
import dorvetix.log.Log;
import dorvetix.organization.OrgUserList;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MultipartRequest;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/*
    文本文件格式：列之间以空格或者tab作为分隔符

    域  用户名  密码  最大空间  最多邮件数  网络硬盘空间  昵称  单位  部门  地址  电话  手机  城市  省  邮编  国家  职位  传真

    .csv 文件第一行为列名，列之间以逗号或分号分隔
 */
public class InitTxtUser extends Thread
{
    /**
     * True from the moment `doInit` starts a worker until that worker finishes or fails; while it
     * is set, only polls carrying `m_CurSid` are served.
     */
    private static boolean m_bProcessing = false;
    /**
     * The sid of the client that started the current or most recent batch. A repeat poll with the
     * same sid after the batch ends only drains the queue and never restarts the import.
     */
    private static String m_CurSid = "";
    private static String m_LastSid = "";
    /**
     * Set by the worker when it has queued its final chunk; it releases the waiting loop in
     * `doInit` at once.
     */
    private static boolean m_bCommandEnd = false;
    /**
     * Per-thread inputs copied from the session and request by the constructor; `m_initshortname`
     * only decides the parser in `run`.
     */
    private String m_initfilename = "";
    private String m_initshortname = "";
    private String m_initfilecharset = "";
    private String m_domain = "";
    /**
     * The department's full id that each created account is added to. It is set only for
     * department imports, from the first organization the caller manages.
     */
    private String m_DepartmentFullId = "";
    /**
     * Number of rows a poll waits for before it answers, unless the batch ends first.
     */
    private static int MAX_RETURN_LINES = 10;
    private static int m_iSourceType = 0;
    /**
     * Lock object guarding `m_alResponseTxt`, `m_responseText` and the flush resets of
     * `m_iCurConvert` between the worker and the polling request threads.
     */
    private static Object m_sycobj = new Object();
    /**
     * Result lines still being filled by the worker; moved into the queue once it holds 30 rows or
     * when the batch ends.
     */
    private static StringBuffer m_responseText = new StringBuffer();
    /**
     * Number of rows appended to `m_responseText` since the last flush. The worker increments it
     * and `doInit` compares it with `MAX_RETURN_LINES` to decide when to stop waiting.
     */
    private static int m_iCurConvert = 0;
    /**
     * Session of the last authorized `doInit` caller; each such call replaces it. The worker reads
     * its resource bundle when creating accounts.
     */
    private static MailSession m_ms = null;

    /**
     * Receives the multipart upload and records the charset, the stored file's canonical path and
     * the client's file name as session attributes. `doInit` later requires its `initfilename`
     * parameter to equal that stored path. With several files in one request, each overwrites the
     * attributes, so the last one enumerated is kept. Any parse failure redirects to the
     * upload-failure info page.
     */
    public static void upload( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        MailSession ms = WebUtil.getms( request, response );
        if ( ms == null )
        {
            XInfo.gotoInfo( null, request, response, "info.nologin", null, 0 );
            return;
        }

        // 判断登陆是否合法
        UserInfo userinfo = ms.userinfo;
        if ( userinfo == null )
        {
            XInfo.gotoInfo( ms, request, response, "info.loginfail", null, 0 );
            return;
        }

        String strTempPath = MailMain.s_config.getServerTempPath();
        try
        {
            // Files are written under the server temp path, and that written file is what the
            // worker thread later opens.
            MultipartRequest req = new MultipartRequest( request, strTempPath, -1 );
            String strCharset = req.getParameter( "charset" );
            ms.removeAttribute( "initfilecharset" );
            ms.setAttribute( "initfilecharset", strCharset );

            Enumeration files = req.getFileNames();
            while ( files.hasMoreElements() )
            {
                String name = ( String ) files.nextElement();
                File tempfile = req.getFile( name );
                ms.removeAttribute( "initfilename" );
                ms.removeAttribute( "initshortname" );
                ms.setAttribute( "initfilename", tempfile.getCanonicalPath() );
                ms.setAttribute( "initshortname", req.getFilename( name ) );
            }
        }
        catch ( Exception e )
        {
            XInfo.gotoInfo( ms, request, response, "info.uploadinitfail", null, 0 );
            return;
        }

        // The success page links onward to the domain-admin import page for user type `D`, to the
        // department import page for organization managers, and to no follow-up page otherwise.
        if ( userinfo.account.usertype.equals( "D" ) )
            XInfo.gotoInfo( ms, request, response, "info.uploadinitsus", "domaininittxtuser.jsp", 0 );
        else if ( userinfo.account.isOrganizationManager() )
            XInfo.gotoInfo( ms, request, response, "info.uploadinitsus", "departmentinittxtuser.jsp", 0 );
        else
            XInfo.gotoInfo( ms, request, response, "info.uploadinitsus", null, 0 );
    }

    /**
     * An empty `domain` means rows supply their own domain. A non-empty one becomes each row's
     * default domain and, for domain imports, the only domain allowed.
     */
    public InitTxtUser( String domain, String initfilename, String initshortname, String initfilecharset )
    {
        m_initfilename = initfilename;
        m_initshortname = initshortname;
        m_initfilecharset = initfilecharset;
        m_domain = domain;
    }

    /**
     * The worker thread for the current batch; only `doInit` creates and starts it.
     */
    private static InitTxtUser m_ITU = null;
    /**
     * Queue of finished result chunks (`StringBuffer`s). Each poll removes the oldest one. The
     * last chunk of a batch is always the line `.` followed by CRLF, which tells the client the
     * import has ended.
     */
    private static ArrayList m_alResponseTxt = new ArrayList();
    private static long m_lastFinish = 0;
    /**
     * `domain`, `department`, or any other value for a system-wide import. Only the system-wide
     * form reads organization columns from CSV rows.
     */
    public String m_inittype = "";

    /**
     * Polling endpoint that replies with plain text: `FAIL`, an empty string, `CONTINUE`, or a
     * chunk of tab-separated result lines. The first poll with a new sid starts a worker. Every
     * poll then blocks, checking every 500 ms, until at least `MAX_RETURN_LINES` rows are pending
     * or the worker has ended, and returns the oldest queued chunk.
     */
    public static void doInit( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        response.setContentType( "text/plain;charset=UTF-8" );
        String sid = request.getParameter( "sid" );

        if ( sid == null )
            sid = "";

        String ret = request.getParameter( "ret" );
        if ( ret == null )
            ret = "0";

        MailSession ms = WebUtil.getms( request, response );
        if ( ms == null )
        {
            response.getWriter().write( "FAIL" );
            return;
        }

        UserInfo userinfo = ms.userinfo;
        if ( userinfo == null )
        {
            response.getWriter().write( "FAIL" );
            return;
        }
        // only admins create accounts; a domain admin only in the own domain
        if ( !userinfo.account.isUserType( UserAccount.usertype_SYSTEMADMIN + UserAccount.usertype_DOMAINADMIN )
                && !userinfo.account.isOrganizationManager() )
        {
            response.getWriter().write( "FAIL" );
            return;
        }
        // Stored before the busy check, so even a rejected poll from another admin changes the
        // session whose resources the running worker uses.
        m_ms = ms;
        // One batch at a time server-wide: while a worker runs, any other sid is refused.
        if ( m_bProcessing && !m_CurSid.equals( sid ) )
        {
            response.getWriter().write( "FAIL" );
            return;
        }

        String filename = request.getParameter( "initfilename" );
        filename = Util.formatRequest( filename, MailMain.s_os, SysConts.New_InCharSet );
        String shortname = request.getParameter( "initshortname" );
        shortname = Util.formatRequest( shortname, MailMain.s_os, SysConts.New_InCharSet );
        String inittype = request.getParameter( "inittype" );
        inittype = Util.formatRequest( inittype, MailMain.s_os, SysConts.New_InCharSet );
        // Domain admins cannot choose another import type; their batch is always restricted to
        // their own domain.
        if ( userinfo.account.usertype.equals( "D" ) )
            inittype = "domain";
        String initfilecharset = request.getParameter( "initfilecharset" );
        if ( initfilecharset == null )
            initfilecharset = "";
        // Queue size taken before any new batch starts. The empty-reply test below uses it to
        // recognise a finished batch that has nothing left to hand out.
        int iSize = m_alResponseTxt.size();
        if ( !m_bProcessing )
        {
            //开始导入批处理
            boolean bCanStartNew = true;
            // Covers the client polling again after its own batch has finished, with
            // `m_bProcessing` now false. Without this check the same file would be imported a
            // second time.
            if ( sid.equals( m_CurSid ) )  //同一个sid不重新开始
                bCanStartNew = false;
            if ( bCanStartNew )
            {
                // only the file that this session uploaded is read
                if ( !filename.equals( ms.getAttribute( "initfilename" ) ) )
                {
                    response.getWriter().write( "FAIL" );
                    return;
                }
                // State is reset before `start()`, so the worker never sees leftover chunks or
                // counts from an earlier batch.
                m_CurSid = sid;
                m_alResponseTxt.clear();
                m_bProcessing = true;
                m_bCommandEnd = false;
                m_iCurConvert = 0;
                // A domain import passes the admin's domain, so rows default to it and other
                // domains are skipped. Department and system imports pass an empty domain and take
                // the domain from each row.
                if ( inittype.equals( "domain" ) )
                    m_ITU = new InitTxtUser( userinfo.domain, filename, shortname, initfilecharset );
                else if ( inittype.equals( "department" ) )
                {
                    m_ITU = new InitTxtUser( "", filename, shortname, initfilecharset );
                    // Only the first managed organization entry is used, even if the caller
                    // manages several. When the list is null or empty, no department is assigned.
                    ArrayList alManagedOrg = userinfo.account.getManagedOrg();
                    if ( alManagedOrg != null && alManagedOrg.size() > 0 )
                        m_ITU.m_DepartmentFullId = ( String ) alManagedOrg.get( 0 );
                }
                else
                    m_ITU = new InitTxtUser( "", filename, shortname, initfilecharset );
                m_ITU.m_inittype = inittype;
                m_ITU.start();
            }
            // Reached only when no worker is running and the queue was already empty before this
            // call: the client gets an empty reply. A newly started batch never lands here because
            // `m_bProcessing` was just set to true.
            if ( iSize == 0 && !m_bProcessing )
            {
                response.getWriter().write( "" );
                return;
            }
        }
        // The counter resets at each 30-row flush. After 10 new rows, polls return promptly, but
        // they yield `CONTINUE` until the worker pushes the first 30-row chunk when row 31 is
        // added.
        while ( m_iCurConvert < MAX_RETURN_LINES && !m_bCommandEnd )  //当处理的线数达到配置项，要返回结果了或者已经运行完毕
        {
            try
            {
                Thread.sleep( 500 );
            }
            catch ( Exception e )
            {

            }
        }

        //此处生成返回结果
        String sTemp = "CONTINUE"; //如果没有记录被导入，则返回CONTINUE
        // At most one chunk is removed per poll, so a backlog drains across several polls.
        synchronized( m_sycobj )
        {
            iSize = m_alResponseTxt.size();
            StringBuffer tempBuf = null;
            if ( iSize > 0 )
            {
                tempBuf = ( StringBuffer ) m_alResponseTxt.remove( 0 );
                if ( tempBuf != null )
                    sTemp = tempBuf.toString();
            }
        }
        response.getWriter().write( sTemp );
    }

    /**
     * The choice is a case-sensitive suffix test on the client's original file name: `users.CSV`
     * goes to the whitespace parser.
     */
    public void run()
    {
        if ( m_initshortname.endsWith( ".csv" ) )
            runCsv();
        else
            runTxt();
    }

    /**
     * Header-driven import. The first line names the columns, in simplified Chinese, traditional
     * Chinese or English, separated by commas or semicolons, and each later line supplies values
     * in the same order. Any exception, whether from reading, decoding or creating an account,
     * ends the whole batch with the terminator chunk, leaving the rows already created in place.
     */
    public void runCsv()
    {
        UserAccount ua = null;
        int iNum = 0;
        long lStart = System.currentTimeMillis();
        try
        {
            RandomAccessFile raf = new RandomAccessFile( m_initfilename, "r" );
            LongObj lo = new LongObj();
            byte[] bs = null;
            String strTemp = "";
            ByteBuffer bb = new ByteBuffer();
            byte[] temp_bs = new byte[ 1024 ];

            String domain = "";
            String username = "";
            String password = "";
            String maxsize = "";
            String maxmsgs = "";
            String fm_size = "";
            String first_name = "";
            int i = 0;

            m_ms.resource.getString( "setting.inittxtuser.result0" );
            m_ms.resource.getString( "setting.inittxtuser.result1" );
            m_ms.resource.getString( "setting.inittxtuser.result2" );
            m_ms.resource.getString( "setting.inittxtuser.result3" );
            m_ms.resource.getString( "setting.inittxtuser.result4" );

            // One account object is reused for every row. Fields the loop does not reset, such as
            // `last_name`, `items` and the enable flags, keep these defaults for all rows.
            ua = new UserAccount();
            ua.m_UserProfile = new UserProfile();
            ua.m_UserModule = new UserModule();
            ua.m_UserProfile.last_name = "";
            ua.m_UserProfile.organization = "";
            ua.m_UserProfile.department = "";
            ua.m_UserProfile.address = "";
            ua.m_UserProfile.telephone = "";
            ua.m_UserProfile.mobile = "";
            ua.m_UserProfile.city = "";
            ua.m_UserProfile.state_province = "";
            ua.m_UserProfile.postalcode = "";
            ua.m_UserProfile.country = "";
            ua.m_UserProfile.items = 50;
            ua.enable = "true";
            ua.enable_smtp = "true";
            ua.enable_pop3 = "true";
            ua.enable_imap4 = "true";
            ua.enable_webaccess = "true";
            ua.enable_localdomain = "false";

            OrgUserList oul = null;
            // Always fetched here, because CSV rows themselves may name organization targets, not
            // only the department of a department admin.
            oul = OrgUserList.getOrgUserList();

            int iRow = 0;
            String[] strsItems = null;

            String orgid = "";
            String departmentid = "";
            String departmentfullid = "";
            boolean bSys = false;
            // Only a system-wide import (inittype neither `domain` nor `department`) lets rows
            // choose their organization and department.
            if ( m_inittype.equals( "domain" ) || m_inittype.equals( "department" ) )
                bSys = false;
            else
                bSys = true;
            boolean bSetOrg = false;

            // Reads one line per call as raw bytes. Decoding happens afterwards, so the chosen
            // charset applies to the whole line.
            while ( ( bs = ReadLineInput.ReadLine( raf, false, lo, bb, temp_bs ) ) != null )
            {
                strTemp = "";
                // An empty charset falls back to the server default encoding; an unknown charset
                // name throws and ends the batch through the outer catch.
                if ( m_initfilecharset.equals( "" ) )
                    strTemp = new String( bs, ServerConf.s_Default_Encoding );
                else
                    strTemp = new String( bs, m_initfilecharset );
                // The header row is split on the same separators as data rows. Names are compared
                // exactly, so a header cell with spaces or quotes around it matches no column and
                // its values are ignored.
                if ( iRow == 0 )
                {
                    strsItems = strTemp.split( "[,;]" );
                    iRow++;
                    continue;
                }
                iRow++;
                // Values cannot contain a comma or semicolon: quoting does not keep them together,
                // and the extra pieces shift later columns.
                String[] tokenstrTemp = strTemp.split( "[,;]" );
                i = 0;
                domain = "";
                // A row without a domain column keeps the thread's domain; one with a domain
                // column overrides it.
                if ( !m_domain.equals( "" ) )
                    domain = m_domain;
                username = "";
                password = "";
                maxsize = "";
                fm_size = "";
                maxmsgs = "";
                first_name = "";
                String fm_enable = "";

                // Organization targets are cleared for every row, so a row without those columns
                // never inherits the previous row's department.
                departmentid = orgid = departmentfullid = "";

                ua.m_UserProfile.organization = "";
                ua.m_UserProfile.department = "";
                ua.m_UserProfile.address = "";
                ua.m_UserProfile.telephone = "";
                ua.m_UserProfile.mobile = "";
                ua.m_UserProfile.city = "";
                ua.m_UserProfile.state_province = "";
                ua.m_UserProfile.postalcode = "";
                ua.m_UserProfile.country = "";
                ua.m_UserProfile.position = "";
                ua.m_UserProfile.fax = "";

                int k = 0;
                // Columns beyond the shorter of the row and the header are ignored. For example, a
                // 5-value row under a 7-name header leaves the last two fields empty.
                for ( i = 0; i < tokenstrTemp.length && i < strsItems.length; i++ )
                {
                    // Username and domain are lowercased and password is trimmed before quote
                    // removal; the other fields keep their case and inner spaces.
                    if ( strsItems[ i ].equals( "用户名" ) || strsItems[ i ].equals( "username" ) || strsItems[ i ].equals( "用戶名" ) )
                        username = StringUtil.supertrim( tokenstrTemp[ i ].toLowerCase(), "\"" );
                    else if ( strsItems[ i ].equals( "域" ) || strsItems[ i ].equals( "domain" ) )
                        domain = StringUtil.supertrim( tokenstrTemp[ i ].toLowerCase(), "\"" );
                    else if ( strsItems[ i ].equals( "密码" ) || strsItems[ i ].equals( "password" ) || strsItems[ i ].equals( "密碼" ) )
                        password = StringUtil.supertrim( tokenstrTemp[ i ].trim(), "\"" );
                    else if ( strsItems[ i ].equals( "最大空间" ) || strsItems[ i ].equals( "max_mailbox_size" ) || strsItems[ i ].equals( "最大空間" ) )
                        maxsize = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "最多邮件数" ) || strsItems[ i ].equals( "max_mailbox_msgs" ) || strsItems[ i ].equals( "最多郵件數" ) )
                        maxmsgs = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "启用网络硬盘" ) || strsItems[ i ].equals( "fm_enable" ) || strsItems[ i ].equals( "啟用網絡硬盤" ) )
                        fm_enable = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "最大分配网络硬盘空间" ) || strsItems[ i ].equals( "fm_size" ) || strsItems[ i ].equals( "最大分配網絡硬盤空間" ) )
                        fm_size = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "昵称" ) || strsItems[ i ].equals( "first_name" ) || strsItems[ i ].equals( "昵稱" ) )
                        first_name = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "单位" ) || strsItems[ i ].equals( "organization" ) || strsItems[ i ].equals( "單位" ) )
                        ua.m_UserProfile.organization = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "部门" ) || strsItems[ i ].equals( "department" ) || strsItems[ i ].equals( "部門" ) )
                        ua.m_UserProfile.department = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "地址" ) || strsItems[ i ].equals( "address" ) || strsItems[ i ].equals( "地址" ) )
                        ua.m_UserProfile.address = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "电话" ) || strsItems[ i ].equals( "telephone" ) || strsItems[ i ].equals( "電話" ) )
                        ua.m_UserProfile.telephone = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "手机" ) || strsItems[ i ].equals( "mobile" ) || strsItems[ i ].equals( "手機" ) )
                        ua.m_UserProfile.mobile = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "城市" ) || strsItems[ i ].equals( "city" ) || strsItems[ i ].equals( "城市" ) )
                        ua.m_UserProfile.city = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "省" ) || strsItems[ i ].equals( "state_province" ) || strsItems[ i ].equals( "省" ) )
                        ua.m_UserProfile.state_province = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "邮编" ) || strsItems[ i ].equals( "postalcode" ) || strsItems[ i ].equals( "郵編" ) )
                        ua.m_UserProfile.postalcode = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "职位" ) || strsItems[ i ].equals( "position" ) || strsItems[ i ].equals( "職位" ) )
                        ua.m_UserProfile.position = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "传真" ) || strsItems[ i ].equals( "fax" ) || strsItems[ i ].equals( "傳真" ) )
                        ua.m_UserProfile.fax = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "国家" ) || strsItems[ i ].equals( "country" ) || strsItems[ i ].equals( "國家" ) )
                        ua.m_UserProfile.country = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    else if ( strsItems[ i ].equals( "组织编码" ) || strsItems[ i ].equals( "orgid" ) || strsItems[ i ].equals( "組織編碼" ) )
                    {
                        // For domain and department imports these columns are read but discarded,
                        // so such admins cannot place users in other organizations.
                        if ( bSys )
                            orgid = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    }
                    else if ( strsItems[ i ].equals( "部门编码" ) || strsItems[ i ].equals( "departmentid" ) || strsItems[ i ].equals( "部門編碼" ) )
                    {
                        if ( bSys )
                            departmentid = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    }
                    else if ( strsItems[ i ].equals( "所属组织部门ID" ) || strsItems[ i ].equals( "departmentfullid" ) || strsItems[ i ].equals( "所屬組織部門ID" ) )
                    {
                        if ( bSys )
                            departmentfullid = StringUtil.supertrim( tokenstrTemp[ i ], "\"" );
                    }

                }
                ua.username = username;
                // A value starting with `{md5}` goes through `setPassword`; any other value,
                // including an empty one, goes through `setPassword_sys`.
                if ( password.startsWith( "{md5}" ) )
                    ua.setPassword( password );
                else
                    ua.setPassword_sys( password );
                ua.usertype = "U";
                // A domain import skips rows whose domain differs from the admin's own. Because
                // the default is the admin's domain, only an explicit domain column can cause a
                // skip, and skipped rows produce no result line.
                ua.m_domain = domain;

                //对于域来说，只能导入自身域
                if ( m_inittype.equals( "domain" ) && !domain.equals( m_domain ) )
                    continue;

                ua.m_UserProfile.first_name = first_name;

                try
                {
                    // An empty or non-numeric size becomes -1. For example, `abc` throws
                    // `NumberFormatException`, which is caught here.
                    ua.max_mailbox_size = Util.m2k( Integer.parseInt( maxsize ) );
                }
                catch ( Exception e )
                {
                    ua.max_mailbox_size = -1;
                }
                try
                {
                    ua.max_mailbox_msgs = Integer.parseInt( maxmsgs );
                }
                catch ( Exception e )
                {
                    ua.max_mailbox_msgs = -1;
                }
                // In CSV the network-disk enable flag and size come from separate columns, so a
                // size can be stored while the disk is disabled.
                int iFm_size = Util.getInt4String( fm_size );
                ua.m_UserModule.fm_enable = Util.getBool4String( fm_enable );
                if ( iFm_size != 0 )
                {
                    ua.m_UserModule.fm_size = iFm_size;
                }
                else
                {
                    ua.m_UserModule.fm_size = 0;
                }

                int iRet = 0;
                try
                {
                    // Its return code goes into the result line as-is. The success log and `iNum`
                    // advance whenever the call returns without throwing, whatever the code.
                    iRet = ua.makeUserAccount( m_ms.resource, false );
                    MailMain.s_log.log( "", Log.LOG_LEV_MESSAGE, 9100, new StringBuffer( "success to create user(" ).append( username ).append( "@" ).append( domain ).append( ")" ).toString() );
                    iNum++;
                    // The department admin's own department is applied first; a row's organization
                    // columns can then add the user to a further department.
                    if ( !m_DepartmentFullId.equals( "" ) )  // 部门管理员导入时自动加入所管理的部门
                    {
                        oul.addUsers_MutliDepartmentpublic( m_DepartmentFullId, ua.getEmailAddress(), true );
                        bSetOrg = true;
                    }
                    // The pair orgid/departmentid takes priority; `departmentfullid` is used only
                    // when either of the pair is empty.
                    if ( !orgid.equals( "" ) && !departmentid.equals( "" ) )
                    {
                        oul.addUsers_uid( orgid, departmentid, ua.getEmailAddress(), false, true );
                        bSetOrg = true;
                    }
                    else if ( !departmentfullid.equals( "" ) )
                    {
                        oul.addUsers( departmentfullid, ua.getEmailAddress(), false, true );
                        bSetOrg = true;
                    }
                    synchronized( m_sycobj )
                    {
                        // Flushes after 30 buffered rows, so each queued chunk holds 30 lines.
                        // When more than 200 unread chunks are waiting, the queue is emptied
                        // before the push and those chunks are never sent.
                        if ( m_iCurConvert > 29 ) //以30个记录为一组
                        {
                            int iSize = m_alResponseTxt.size();
                            if ( iSize > 200 )
                                m_alResponseTxt.clear();
                            m_alResponseTxt.add( m_responseText );
                            m_responseText = new StringBuffer();
                            m_iCurConvert = 0;
                        }

                        // Result line layout: running count of created accounts, domain, username,
                        // nickname, raw size text, raw message-count text, return code,
                        // tab-separated, ending with CRLF.
                        m_responseText.append( iNum );
                        m_responseText.append( "	" );
                        m_responseText.append( domain );
                        m_responseText.append( "	" );
                        m_responseText.append( username );
                        m_responseText.append( "	" );
                        m_responseText.append( first_name );
                        m_responseText.append( "	" );
                        m_responseText.append( maxsize );
                        m_responseText.append( "	" );
                        m_responseText.append( maxmsgs );
                        m_responseText.append( "	" );
                        m_responseText.append( iRet );
                        m_responseText.append( "\r\n" );
                    }
                    // Counts rows since the last flush. `doInit` reads it to decide when a poll
                    // may return.
                    m_iCurConvert++;
                }
                catch ( Exception ec )
                {
                    // The first account-creation exception aborts all remaining rows. The partial
                    // chunk is queued first so the client still receives the rows that succeeded.
                    ec.printStackTrace();
                    //放在结果队列里
                    synchronized( m_sycobj )
                    {
                        if ( m_responseText.length() > 0 ) //将没导完的记录生成返回值放入队列
                        {
                            m_alResponseTxt.add( m_responseText );
                            m_responseText = new StringBuffer();
                            m_iCurConvert = 0;
                        }
                    }
                    // The terminator goes into its own chunk, so the client's final poll always
                    // receives exactly the line `.` followed by CRLF.
                    m_responseText.append( ".\r\n" );
                    synchronized( m_sycobj )
                    {
                        m_alResponseTxt.add( m_responseText );
                        m_responseText = new StringBuffer();
                        m_iCurConvert = 0;
                    }
                    // Clearing the flags releases any waiting poll and lets a new sid start the
                    // next batch. Organization changes from this batch are not saved on this path.
                    m_bCommandEnd = true;
                    m_bProcessing = false;
                    m_lastFinish = System.currentTimeMillis();
                    m_LastSid = m_CurSid;
                    return;
                }
            }
            // Membership changes are persisted once, after all rows. That happens only if the run
            // reaches the end of the file.
            if ( !m_DepartmentFullId.equals( "" ) || bSetOrg )
                oul.save();
            raf.close();
        }
        catch ( Exception e )
        {
            // Covers failures outside account creation, such as a missing file, an unknown charset
            // or a read error, and ends the batch the same way as a failing row.
            e.printStackTrace();
            //放在结果队列里
            synchronized( m_sycobj )
            {
                if ( m_responseText.length() > 0 ) //将没导完的记录生成返回值放入队列
                {
                    m_alResponseTxt.add( m_responseText );
                    m_responseText = new StringBuffer();
                    m_iCurConvert = 0;
                }
            }
            //结束处理
            m_responseText.append( ".\r\n" );
            synchronized( m_sycobj )
            {
                m_alResponseTxt.add( m_responseText );
                m_responseText = new StringBuffer();
                m_iCurConvert = 0;
            }
            m_bCommandEnd = true;
            m_bProcessing = false;
            m_lastFinish = System.currentTimeMillis();
            m_LastSid = m_CurSid;
            return;
        }
        // Elapsed time in whole seconds, truncated; it is used only in the final log line.
        long lEnd = System.currentTimeMillis();
        lEnd = lEnd - lStart;
        lEnd /= 1000;
        //结束处理
        synchronized( m_sycobj )
        {
            // Queues whatever rows remain from the last partial group, for example 7 rows after 67
            // created accounts, before the terminator chunk.
            if ( m_responseText.length() > 0 ) //将没导完的记录生成返回值放入队列
            {
                m_alResponseTxt.add( m_responseText );
                m_responseText = new StringBuffer();
                m_iCurConvert = 0;
            }
        }
        m_responseText.append( ".\r\n" );
        synchronized( m_sycobj )
        {
            m_alResponseTxt.add( m_responseText );
            m_responseText = new StringBuffer();
            m_iCurConvert = 0;
        }
        // `m_LastSid` is written only after the total is logged, the last step of a normal finish.
        m_bCommandEnd = true;
        m_bProcessing = false;
        m_lastFinish = System.currentTimeMillis();

        MailMain.s_log.log( "", Log.LOG_LEV_MESSAGE, 9101, "success to create users(total:" + iNum + ") ,spent time:" + lEnd + "seconds" );
        m_LastSid = m_CurSid;
    }

    /**
     * Positional import. Each line holds whitespace-separated fields in the fixed order given in
     * the class comment: domain, username, password, sizes, nickname, then profile fields. There
     * is no header line, and the first field always sets the domain, overriding the thread's
     * default.
     */
    public void runTxt()
    {
        UserAccount ua = null;
        int iNum = 0;
        long lStart = System.currentTimeMillis();
        try
        {
            RandomAccessFile raf = new RandomAccessFile( m_initfilename, "r" );
            LongObj lo = new LongObj();
            byte[] bs = null;
            String strTemp = "";
            ByteBuffer bb = new ByteBuffer();
            byte[] temp_bs = new byte[ 1024 ];

            String domain = "";
            String username = "";
            String password = "";
            String maxsize = "";
            String maxmsgs = "";
            String fm_size = "";
            String first_name = "";

            int i = 0;

            m_ms.resource.getString( "setting.inittxtuser.result0" );
            m_ms.resource.getString( "setting.inittxtuser.result1" );
            m_ms.resource.getString( "setting.inittxtuser.result2" );
            m_ms.resource.getString( "setting.inittxtuser.result3" );
            m_ms.resource.getString( "setting.inittxtuser.result4" );

            ua = new UserAccount();
            ua.m_UserProfile = new UserProfile();
            ua.m_UserModule = new UserModule();
            ua.m_UserProfile.last_name = "";
            ua.m_UserProfile.organization = "";
            ua.m_UserProfile.department = "";
            ua.m_UserProfile.address = "";
            ua.m_UserProfile.telephone = "";
            ua.m_UserProfile.mobile = "";
            ua.m_UserProfile.city = "";
            ua.m_UserProfile.state_province = "";
            ua.m_UserProfile.postalcode = "";
            ua.m_UserProfile.country = "";
            ua.m_UserProfile.items = 50;
            ua.enable = "true";
            ua.enable_smtp = "true";
            ua.enable_pop3 = "true";
            ua.enable_imap4 = "true";
            ua.enable_webaccess = "true";
            ua.enable_localdomain = "false";

            OrgUserList oul = null;
            // The organization list is loaded only for department imports, the only case in which
            // this parser uses it.
            if ( !m_DepartmentFullId.equals( "" ) )
                oul = OrgUserList.getOrgUserList();

            while ( ( bs = ReadLineInput.ReadLine( raf, false, lo, bb, temp_bs ) ) != null )
            {
                strTemp = "";
                if ( m_initfilecharset.equals( "" ) )
                    strTemp = new String( bs, ServerConf.s_Default_Encoding );
                else
                    strTemp = new String( bs, m_initfilecharset );
                // Runs of spaces or tabs count as one separator, so no field can contain a space.
                // A line with leading whitespace yields an empty first token, which shifts every
                // field one place to the right.
                String[] tokenstrTemp = strTemp.split( "(\\s)+" );
                i = 0;
                domain = "";
                if ( !m_domain.equals( "" ) )
                    domain = m_domain;

                username = "";
                password = "";
                maxsize = "";
                fm_size = "";
                maxmsgs = "";
                first_name = "";

                ua.m_UserProfile.organization = "";
                ua.m_UserProfile.department = "";
                ua.m_UserProfile.address = "";
                ua.m_UserProfile.telephone = "";
                ua.m_UserProfile.mobile = "";
                ua.m_UserProfile.city = "";
                ua.m_UserProfile.state_province = "";
                ua.m_UserProfile.postalcode = "";
                ua.m_UserProfile.country = "";
                ua.m_UserProfile.fax = "";
                ua.m_UserProfile.position = "";

                int k = 0;
                // `k` stays 0, so token index `i` maps straight to a field; tokens past the 18th
                // are ignored.
                for ( i = 0; i < tokenstrTemp.length; i++ )
                {
                    if ( i == k + 0 )
                        domain = tokenstrTemp[ i ].toLowerCase();
                    else if ( i == k + 1 )
                    {
                        username = tokenstrTemp[ i ].toLowerCase();
                        // The nickname defaults to the username and is replaced only when a
                        // seventh field exists.
                        first_name = username;
                    }
                    else if ( i == k + 2 )
                        password = tokenstrTemp[ i ];
                    else if ( i == k + 3 )
                        maxsize = tokenstrTemp[ i ];
                    else if ( i == k + 4 )
                        maxmsgs = tokenstrTemp[ i ];
                    else if ( i == k + 5 )
                        fm_size = tokenstrTemp[ i ];
                    else if ( i == k + 6 )
                        first_name = tokenstrTemp[ i ];
                    else if ( i == k + 7 )
                        ua.m_UserProfile.organization = tokenstrTemp[ i ];
                    else if ( i == k + 8 )
                        ua.m_UserProfile.department = tokenstrTemp[ i ];
                    else if ( i == k + 9 )
                        ua.m_UserProfile.address = tokenstrTemp[ i ];
                    else if ( i == k + 10 )
                        ua.m_UserProfile.telephone = tokenstrTemp[ i ];
                    else if ( i == k + 11 )
                        ua.m_UserProfile.mobile = tokenstrTemp[ i ];
                    else if ( i == k + 12 )
                        ua.m_UserProfile.city = tokenstrTemp[ i ];
                    else if ( i == k + 13 )
                        ua.m_UserProfile.state_province = tokenstrTemp[ i ];
                    else if ( i == k + 14 )
                        ua.m_UserProfile.postalcode = tokenstrTemp[ i ];
                    else if ( i == k + 15 )
                        ua.m_UserProfile.country = tokenstrTemp[ i ];
                    else if ( i == k + 16 )
                        ua.m_UserProfile.position = tokenstrTemp[ i ];
                    else if ( i == k + 17 )
                        ua.m_UserProfile.fax = tokenstrTemp[ i ];

                }
                ua.username = username;
                if ( password.startsWith( "{md5}" ) )
                    ua.setPassword( password );
                else
                    ua.setPassword_sys( password );
                ua.usertype = "U";
                ua.m_domain = domain;

                //对于域来说，只能导入自身域
                if ( m_inittype.equals( "domain" ) && !domain.equals( m_domain ) )
                    continue;

                ua.m_UserProfile.first_name = first_name;
                try
                {
                    ua.max_mailbox_size = Util.m2k( Integer.parseInt( maxsize ) );
                }
                catch ( Exception e )
                {
                    ua.max_mailbox_size = -1;
                }
                try
                {
                    ua.max_mailbox_msgs = Integer.parseInt( maxmsgs );
                }
                catch ( Exception e )
                {
                    ua.max_mailbox_msgs = -1;
                }
                int iFm_size = Util.getInt4String( fm_size );
                // Here a non-zero size both enables the network disk and sets its size; 0 or
                // unparsable text disables it.
                if ( iFm_size != 0 )
                {
                    ua.m_UserModule.fm_enable = true;
                    ua.m_UserModule.fm_size = iFm_size;
                }
                else
                {
                    ua.m_UserModule.fm_enable = false;
                    ua.m_UserModule.fm_size = 0;
                }

                int iRet = 0;
                try
                {
                    iRet = ua.makeUserAccount( m_ms.resource, false );
                    MailMain.s_log.log( "", Log.LOG_LEV_MESSAGE, 9100, new StringBuffer( "success to create user(" ).append( username ).append( "@" ).append( domain ).append( ")" ).toString() );
                    iNum++;
                    if ( !m_DepartmentFullId.equals( "" ) )  // 部门管理员导入时自动加入所管理的部门
                    {
                        oul.addUsers_MutliDepartmentpublic( m_DepartmentFullId, ua.getEmailAddress(), true );
                        // Unlike the CSV path, membership is saved after every created account, so
                        // users added before a later failure keep their department.
                        oul.save();
                    }
                    synchronized( m_sycobj )
                    {
                        if ( m_iCurConvert > 29 ) //以30个记录为一组
                        {
                            int iSize = m_alResponseTxt.size();
                            if ( iSize > 200 )
                                m_alResponseTxt.clear();
                            m_alResponseTxt.add( m_responseText );
                            m_responseText = new StringBuffer();
                            m_iCurConvert = 0;
                        }

                        m_responseText.append( iNum );
                        m_responseText.append( "	" );
                        m_responseText.append( domain );
                        m_responseText.append( "	" );
                        m_responseText.append( username );
                        m_responseText.append( "	" );
                        m_responseText.append( first_name );
                        m_responseText.append( "	" );
                        m_responseText.append( maxsize );
                        m_responseText.append( "	" );
                        m_responseText.append( maxmsgs );
                        m_responseText.append( "	" );
                        m_responseText.append( iRet );
                        m_responseText.append( "\r\n" );
                    }
                    m_iCurConvert++;
                }
                catch ( Exception ec )
                {
                    ec.printStackTrace();
                    //放在结果队列里
                    synchronized( m_sycobj )
                    {
                        if ( m_responseText.length() > 0 ) //将没导完的记录生成返回值放入队列
                        {
                            m_alResponseTxt.add( m_responseText );
                            m_responseText = new StringBuffer();
                            m_iCurConvert = 0;
                        }
                    }
                    m_responseText.append( ".\r\n" );
                    synchronized( m_sycobj )
                    {
                        m_alResponseTxt.add( m_responseText );
                        m_responseText = new StringBuffer();
                        m_iCurConvert = 0;
                    }
                    m_bCommandEnd = true;
                    m_bProcessing = false;
                    m_lastFinish = System.currentTimeMillis();
                    m_LastSid = m_CurSid;
                    return;
                }
            }
            // A final save after the loop, when a department is set; earlier rows were already
            // saved one by one.
            if ( !m_DepartmentFullId.equals( "" ) )
                oul.save();
            raf.close();
        }
        catch ( Exception e )
        {
            // Same ending as a failing row: the partial chunk is queued, then the terminator
            // chunk, then the flags are cleared.
            e.printStackTrace();
            //放在结果队列里
            synchronized( m_sycobj )
            {
                if ( m_responseText.length() > 0 ) //将没导完的记录生成返回值放入队列
                {
                    m_alResponseTxt.add( m_responseText );
                    m_responseText = new StringBuffer();
                    m_iCurConvert = 0;
                }
            }
            //结束处理
            m_responseText.append( ".\r\n" );
            synchronized( m_sycobj )
            {
                m_alResponseTxt.add( m_responseText );
                m_responseText = new StringBuffer();
                m_iCurConvert = 0;
            }
            m_bCommandEnd = true;
            m_bProcessing = false;
            m_lastFinish = System.currentTimeMillis();
            m_LastSid = m_CurSid;
            return;
        }
        long lEnd = System.currentTimeMillis();
        lEnd = lEnd - lStart;
        lEnd /= 1000;
        //结束处理
        synchronized( m_sycobj )
        {
            if ( m_responseText.length() > 0 ) //将没导完的记录生成返回值放入队列
            {
                m_alResponseTxt.add( m_responseText );
                m_responseText = new StringBuffer();
                m_iCurConvert = 0;
            }
        }
        // The terminator chunk always follows any remaining rows, so the client recognises the end
        // of the batch.
        m_responseText.append( ".\r\n" );
        synchronized( m_sycobj )
        {
            m_alResponseTxt.add( m_responseText );
            m_responseText = new StringBuffer();
            m_iCurConvert = 0;
        }
        m_bCommandEnd = true;
        m_bProcessing = false;
        m_lastFinish = System.currentTimeMillis();

        // The total counts accounts whose creation call returned, including rows with a non-zero
        // return code.
        MailMain.s_log.log( "", Log.LOG_LEV_MESSAGE, 9101, "success to create users(total:" + iNum + ") ,spent time:" + lEnd + "seconds" );
        m_LastSid = m_CurSid;
    }
}
