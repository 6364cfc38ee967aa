/*
 * Provides pooled c3p0 connections for the notes store. initNotekDB uses an external database when
 * DBConf gives a non-empty db.note.driver, taking the url, user, password and pool size from the
 * same settings; otherwise it uses an H2 database in the notedb folder under the mail server path.
 * It then creates t_note if absent, and only after that stores the pool in cpds. getConnection
 * initializes lazily and returns connections with auto-commit on. The close helpers accept null
 * and print errors instead of throwing them.
 */
package dorvetix.note;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.util.db.conf.DBConf;
import dorvetix.web.MailMain;

/**
 * 便签数据库。dbconf.xml 中设置了 db.note.driver 时使用该数据库(例如 MariaDB),
 * 否则使用邮件服务器目录下的 H2 数据库 notedb/notedb。表 t_note 在初始化时建立。
 */
public class DB
{
    /**
     * Private constructor, since every member is static.
     */
    private DB()
    {
    }

    /**
     * Kept here for the startup log line printed below.
     */
    private static String DB_URL = null;

    private static ComboPooledDataSource cpds = null;

    /**
     * noteid is the primary key, and useruid and userdomain are required, so every row carries its
     * owner.
     */
    private static final String CreateSQL = "create table if not exists t_note(noteid varchar(50) not null primary key,"
            + " content text, type varchar(255), emailInformation varchar(1024), createdate timestamp,"
            + " useruid varchar(255) not null, userdomain varchar(255) not null)";

    public static synchronized boolean initNotekDB() throws Exception
    {
        // After one successful init, later calls return at once and reuse the same pool.
        if (cpds != null)
            return true;
        String driver = null;
        try
        {
            driver = DBConf.getString("db.note.driver");
        }
        catch (Exception e)
        {
            // A failed lookup counts as no driver, which selects the H2 database.
            driver = null;
        }
        ComboPooledDataSource ds = new ComboPooledDataSource();
        if (!StringUtils.isEmpty(driver))
        {
            DB_URL = DBConf.getString("db.note.url");
            // If the setting converts to 0 or less, the pool size defaults to 10.
            int maxConns = Util.getInt4String(DBConf.getString("db.note.maxconns"));
            ds.setDriverClass(driver);
            ds.setJdbcUrl(DB_URL);
            ds.setUser(DBConf.getString("db.note.username"));
            ds.setPassword(DBConf.getString("db.note.password"));
            ds.setMaxPoolSize(maxConns > 0 ? maxConns : 10);
        }
        else
        {
            String path = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "notedb";
            File f = new File(path);
            if (!f.exists())
                f.mkdirs();
            DB_URL = "jdbc:h2:" + path + SysConts.FILE_SEPARATOR + "notedb;MULTI_THREADED=1";
            ds.setDriverClass("org.h2.Driver");
            ds.setJdbcUrl(DB_URL);
            ds.setMaxPoolSize(30);
        }
        // These settings apply in both cases: at least one connection, growth in steps of 5,
        // statement caching off, no commit when a connection is closed, and idle connections
        // dropped after 60 seconds.
        ds.setMinPoolSize(1);
        ds.setAcquireIncrement(5);
        ds.setMaxStatements(0);
        ds.setMaxStatementsPerConnection(0);
        ds.setAutoCommitOnClose(false);
        ds.setMaxIdleTime(60);
        System.out.println("init notedb: " + DB_URL);

        Connection conn = null;
        Statement stm = null;
        try
        {
            // If opening or creating the table throws, cpds stays null, so the next getConnection
            // tries the whole initialization again.
            conn = ds.getConnection();
            conn.setAutoCommit(true);
            stm = conn.createStatement();
            stm.executeUpdate(CreateSQL);
        }
        finally
        {
            close(stm);
            close(conn);
        }
        // The pool is stored only after t_note exists, so getConnection never hands out a
        // connection before the table is created.
        cpds = ds;
        return true;
    }

    /**
     * 取得连接(自动提交); 数据库还没有初始化时先初始化。
     */
    public static Connection getConnection() throws SQLException
    {
        if (cpds == null)
        {
            try
            {
                initNotekDB();
            }
            catch (SQLException e)
            {
                // SQLExceptions pass through unchanged; any other failure is wrapped in an
                // SQLException carrying its message.
                throw e;
            }
            catch (Exception e)
            {
                throw new SQLException("note db init fail: " + e.getMessage());
            }
        }
        Connection conn = cpds.getConnection();
        // Auto-commit is set on every connection handed out, so each statement commits on its own
        // and callers need not commit.
        conn.setAutoCommit(true);
        return conn;
    }

    public static void close(Statement stmt)
    {
        if (stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void close(Connection conn)
    {
        if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void close(ResultSet rs)
    {
        if (rs != null)
        {
            try
            {
                rs.close();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }
}
