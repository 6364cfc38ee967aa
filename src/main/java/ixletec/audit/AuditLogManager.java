/*
 * Inserts, queries and purges t_audit rows through AuditDB, and each method takes and closes its
 * own connection. addAudit stores one Audit with its content encoded as UTF-8 bytes. getAudit
 * turns a date range into epoch milliseconds and runs a filtered, ordered, paged SELECT followed
 * by a matching COUNT. cleanExprAuditByLong deletes rows up to a cutoff.
 */
package ixletec.audit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorvetix.util.Util;

import ixletec.log.ILog;

public class AuditLogManager
{
  private static final AuditLogManager alm = new AuditLogManager();

  private static ILog m_log = null;

  /**
   * Returns the one shared instance only when given a log, and that log replaces the stored one. A
   * null log yields null.
   */
  public static synchronized AuditLogManager getInstance(ILog log)
  {
    if (log != null)
    {
      m_log = log;
      return alm;
    }
    return null;
  }

  private AuditLogManager() {  }

  /**
   * Returns 1 for a null audit or any failure, including a null connection, and 0 once the insert
   * has run.
   */
  public int addAudit(Audit audit) {
    if (audit == null) {
      return 1;
    }
    Connection conn = null;
    PreparedStatement pst = null;
    try {
      conn = AuditDB.getConnection();

      String sql = "insert into t_audit (f_account,f_time,f_loginip,f_type,f_id,f_sessionid,f_content) values (?,?,?,?,?,?,?)";
      pst = conn.prepareStatement(sql);

      pst.setString(1, audit.getF_account());
      pst.setLong(2, audit.getF_time().longValue());
      pst.setString(3, audit.getF_loginip());
      pst.setString(4, audit.getF_type());
      pst.setString(5, audit.getF_id());
      pst.setString(6, audit.getF_sessionid());

      pst.setBytes(7, audit.getF_content().getBytes("utf-8"));

      pst.execute();
    } catch (Exception e) {
      if (conn != null) {
        try {
          conn.rollback();
        } catch (SQLException e1) {
          e1.printStackTrace();
        }
      }
      e.printStackTrace();
      return 1;
    } finally {
      AuditDB.close(null, pst, conn);
    }

    return 0;
  }

  /**
   * Returns null when either date is null or type is blank. Otherwise field 14
   * (Calendar.MILLISECOND) widens the range to whole seconds, so 10:00:00.500 to 10:05:00.200
   * becomes 10:00:00.000 to 10:05:00.999.
   */
  public static List<Map<String, String>> getAudit(String account, String type, Date bDate, Date eDate, int perPage, int lastOneIndex, boolean reverse)
  {
    if ((bDate == null) || (eDate == null) || (Util.checkStrIsNullStr(type))) {
      return null;
    }

    Calendar c = Calendar.getInstance();

    c.setTime(bDate);
    c.clear(14);
    long beginLong = c.getTimeInMillis();

    c.setTime(eDate);
    c.set(14, 999);
    long endLong = c.getTimeInMillis();

    return getAuditByCondition(account, type, beginLong, endLong, perPage, lastOneIndex, reverse);
  }

  // The last entry of the returned list holds the total count under "total".
  private static List<Map<String, String>> getAuditByCondition(String account, String type, long beginLong, long endLong, int perPage, int lastOneIndex, boolean reverse)
  {
    StringBuffer sb = new StringBuffer("SELECT f_account , f_time , f_loginip, f_type , f_id , f_sessionid , f_content FROM t_audit WHERE 1=1 ");

    sb.append(" AND f_time >= ? AND f_time < ? ");

    String[] accounts = null;
    // Accounts separated by ";" become one OR group, so "a;b;c" adds AND ( f_account = ? OR
    // f_account = ? OR f_account = ? ). A single account becomes an equality test, and a blank one
    // adds no filter.
    if (!Util.checkStrIsNullStr(account))
      if (account.indexOf(";") != -1) {
        accounts = account.split(";");
        for (int i = 0; i < accounts.length; i++) {
          if (i == 0) {
            sb.append(" AND ( f_account = ? ");
          }
          else if (i < accounts.length - 1) {
            sb.append(" OR f_account = ? ");
          }
          else if (i == accounts.length - 1)
            sb.append(" OR f_account = ? )");
        }
      }
      else {
        sb.append(" AND f_account = ? ");
      }
    boolean searchAll = false;

    // The trimmed text inside the last [...] of type picks the mode: "all" matches by prefix with
    // LIKE, and anything else needs an exact match. type must hold a "]" after its last "[", or
    // substring throws before any query runs.
    if (type.substring(type.lastIndexOf("[") + 1, type.lastIndexOf("]")).trim().equals("all")) {
      sb.append(" AND f_type LIKE ? ");
      searchAll = true;
    } else {
      sb.append(" AND f_type = ? ");
    }

    if (!reverse)
      sb.append(" ORDER BY f_time ");
    else {
      sb.append(" ORDER BY f_time DESC ");
    }
    // A negative perPage returns every match. OFFSET, the number of rows to skip, is added only
    // for a positive lastOneIndex.
    if (perPage >= 0) {
      sb.append(" LIMIT ? ");
      if (lastOneIndex > 0)
        sb.append(" OFFSET ? ");
    }
    List result = new ArrayList();
    Connection conn = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    try
    {
      conn = AuditDB.getConnection();
      pst = conn.prepareStatement(sb.toString());
      pst.setLong(1, beginLong);
      pst.setLong(2, endLong);

      // index tracks the last bound placeholder. The time bounds take 1 and 2, accounts take 3
      // onward, and then type, limit and offset follow in SQL order.
      int index = 2;
      if (accounts != null) {
        for (int i = 0; i < accounts.length; i++)
          pst.setString(index = i + 3, accounts[i]);
      }
      else if (!Util.checkStrIsNullStr(account)) {
        pst.setString(++index, account);
      }

      // The LIKE pattern runs from the first "[" up to the last "[" and adds "%". So "[sys][all]"
      // gives "[sys]%", while "abc[all]" gives "%", which matches any type.
      if (searchAll)
        pst.setString(++index, type.substring(type.indexOf("["), type.lastIndexOf("[")) + "%");
      else {
        pst.setString(++index, type);
      }
      if (perPage >= 0) {
        pst.setInt(++index, perPage);
        if (lastOneIndex > 0) {
          pst.setInt(++index, lastOneIndex);
        }
      }
      rs = pst.executeQuery();

      while (rs.next()) {
        Map map = new HashMap();

        map.put("account", rs.getString(1));
        map.put("time", Util.formatDateNormal(new Date(rs.getLong(2)), "yyyy-MM-dd HH:mm:ss"));

        map.put("loginip", rs.getString(3));
        map.put("type", rs.getString(4));
        map.put("id", rs.getString(5));
        map.put("sessionid", rs.getString(6));

        map.put("content", Util.htmlspecialchars_user(new String(rs.getBytes(7), "utf-8")));

        result.add(map);
      }
      // The connection is kept open for the count query.
      AuditDB.close(rs, pst, null);
      // The count reuses the WHERE clause by cutting the SQL between FROM and ORDER BY. It
      // therefore counts all matches, not just one page, and binds the same values without the
      // paging ones.
      String countNumSql = "SELECT COUNT(*) " + sb.substring(sb.indexOf("FROM t_audit"), sb.indexOf("ORDER BY"));
      pst = conn.prepareStatement(countNumSql);

      pst.setLong(1, beginLong);
      pst.setLong(2, endLong);
      index = 2;
      if (accounts != null) {
        for (int i = 0; i < accounts.length; i++)
          pst.setString(index = i + 3, accounts[i]);
      }
      else if (!Util.checkStrIsNullStr(account)) {
        pst.setString(++index, account);
      }

      if (searchAll)
        pst.setString(index + 1, type.substring(type.indexOf("["), type.lastIndexOf("[")) + "%");
      else {
        pst.setString(index + 1, type);
      }
      rs = pst.executeQuery();
      // The total goes into a final map that holds only "total". An exception leaves the list
      // partial or empty and without that entry.
      if (rs.next()) {
        Map map = new HashMap();
        map.put("total", rs.getString(1));
        result.add(map);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      AuditDB.close(rs, pst, conn);
    }
    return result;
  }

  /**
   * Deletes rows whose time is at or before the cutoff, returning 0 on success and 1 on any
   * failure, including a missing connection.
   */
  public static int cleanExprAuditByLong(long time)
  {
    String sql = " DELETE FROM t_audit WHERE f_time <= ? ";
    Connection conn = null;
    PreparedStatement pst = null;
    try {
      conn = AuditDB.getConnection();
      pst = conn.prepareStatement(sql);
      pst.setLong(1, time);
      pst.executeUpdate();
    }
    catch (Exception e) {
      e.printStackTrace();
      if (conn != null) {
        try {
          conn.rollback();
        } catch (SQLException e1) {
          e1.printStackTrace();
        }
      }
      return 1;
    } finally {
      AuditDB.close(null, pst, conn);
    }

    return 0;
  }
}
