/*
 * Synchronises mail accounts with the user objects in an Active Directory tree. An administrator's
 * request enters through input, which checks the session and rights and then runs inputUsers.
 * inputUsers binds through getConnectionFromPool and maps each AD person to a new UserAccount in
 * the default domain, keyed by email address. It then compares those keys with the existing
 * non-root accounts, creates the ones found only in AD, and applies the configured delete action
 * to the ones found only locally. main runs the same search standalone and only prints what it
 * finds.
 */
package dorvetix.ldap.ad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.i18n.Resource;
import dorvetix.info.XInfo;
import dorvetix.log.Log;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

public class InputAD
{
  /**
   * The three checks run in order, each ending at its own info page: no session, then session
   * without user info, then a user who is neither postmaster root nor a system administrator. Only
   * after all three pass is the sync run, and it finishes within this request before the result
   * page is shown.
   */
  public static void input(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    MailSession ms = WebUtil.getms(request, response);
    if (ms == null)
    {
      XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
      return;
    }
    UserInfo userinfo = ms.userinfo;
    if (userinfo == null)
    {
      XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
      return;
    }
    if (!userinfo.isPostmasterRoot() && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
    {
      XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
      return;
    }
    // This runs synchronously, and inputUsers reports nothing back. The same info page follows
    // whether the sync created users, deleted users or returned early on an LDAP error.
    inputUsers();

    XInfo.gotoInfo(ms, request, response, "info.inputad", null, 0);
  }

  /**
   * Builds a fresh InitialLdapContext from ServerConf on every call, with a simple bind as the
   * configured admin DN. The caller owns the returned context and must close it.
   */
  public static LdapContext getConnectionFromPool() throws NamingException {
    Properties env = new Properties();
    env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
    env.put("java.naming.provider.url", new StringBuffer("ldap://").append(ServerConf.LDAP_SERVER).append(":").append(ServerConf.LDAP_PORT).toString());
    env.put("java.naming.security.authentication", "simple");
    env.put("java.naming.security.principal", ServerConf.LDAP_ADMIN_DN);
    env.put("java.naming.security.credentials", ServerConf.LDAP_PASSWORD);
    // With the JNDI pool flag set, closing the context lets the JDK reuse the underlying
    // connection rather than opening a new one on the next call.
    env.put("com.sun.jndi.ldap.connect.pool", "true");
    // Following referrals lets a subtree search cross into other naming contexts that the
    // directory points to.
    env.put("java.naming.referral", "follow");

    return new InitialLdapContext(env, null);
  }

  /**
   * Runs a standalone version of the inputUsers search that prints every attribute ID and value to
   * standard output. It creates, changes or deletes no accounts.
   */
  public static void main(String[] args) {
    try {
      Properties env = new Properties();
      env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
      env.put("java.naming.provider.url", "ldap://192.168.18.90:389");
      env.put("java.naming.security.authentication", "simple");
      env.put("java.naming.security.principal", "cn=Administrator,dc=a,dc=com");
      env.put("java.naming.security.credentials", "<LDAP_PASSWORD>");
      env.put("com.sun.jndi.ldap.connect.pool", "true");
      env.put("java.naming.referral", "follow");

      LdapContext ctx = new InitialLdapContext(env, null);
      SearchControls searchCtls = new SearchControls();
      // Scope 2 is SearchControls.SUBTREE_SCOPE, so the search covers the base entry and
      // everything below it.
      searchCtls.setSearchScope(2);

      String searchFilter = "(&(objectCategory=Person)(objectClass=user))";
      String searchBase = "dc=a,dc=com";
      int totalResults = 0;

      String[] returnedAtts = { "url", "whenChanged", "employeeID", "name", "userPrincipalName", "physicalDeliveryOfficeName", "departmentNumber", "telephoneNumber", "homePhone", "mobile", "department", "sAMAccountName", "whenChanged", "mail", "unicodePwd", "displayName", "mailNickname" };

      searchCtls.setReturningAttributes(returnedAtts);
      NamingEnumeration answer = ctx.search(searchBase, searchFilter, searchCtls);
      Domain dom = DomainAdmin.getDefaultDomain();
      String str_domain = null;
      if (dom != null) {
        str_domain = dom.DomainName;
      }
      while (answer.hasMoreElements())
      {
        String displayName;
        String telephoneNumber;
        String id;
        SearchResult sr = (SearchResult)answer.next();
        String strUserName = "";

        String mobile = "";
        displayName = "";
        telephoneNumber = "";
        Attributes Attrs = sr.getAttributes();
        if (Attrs != null) {
          try {
            String strName = "";
            for (NamingEnumeration ne = Attrs.getAll(); ne.hasMore(); ) {
              Attribute Attr = (Attribute)ne.next();
              System.out.println(new StringBuffer().append("  AttributeID=").append(Attr.getID().toString()).toString());
              id = Attr.getID().toString();
              // totalResults grows once for each attribute value across all entries, not once for
              // each user.
              for (NamingEnumeration e = Attr.getAll(); e.hasMore(); totalResults++)
              {
                String value = e.next().toString();
                System.out.println(new StringBuffer().append("    AttributeValues=").append(value).toString());
                if (id.equals("mail")) {
                  strUserName = value;
                } else if (id.equals("mobile")) {
                  mobile = value;
                } else if (id.equals("displayName")) {
                  displayName = value;
                } else if (id.equals("telephoneNumber")) {
                  telephoneNumber = value;
                } else if (id.equals("name")) {
                  strName = value;
                }
              }
            }
          }
          catch (Exception e)
          {
          }
        }
      }
    } catch (Exception e) {
    }
  }

  public static void inputUsers() {
    // A null or empty server setting turns the sync off completely, before any connection is
    // tried.
    if (ServerConf.LDAP_SERVER == null) return;
    if (ServerConf.LDAP_SERVER.equals("")) {
      return;
    }
    // Maps email address to UserAccount for every user found in AD. Because it is keyed, a second
    // AD entry that yields the same address replaces the first.
    Hashtable hsUserAccount_ad = new Hashtable();
    Resource res = MailMain.i18n_resmgr.getDefault(null); try
    {
      LdapContext ctx = getConnectionFromPool();
      SearchControls searchCtls = new SearchControls();
      searchCtls.setSearchScope(2);

      String searchFilter = "(&(objectCategory=Person)(objectClass=user))";
      String searchBase = ServerConf.LDAP_BASE_DN;
      int totalResults = 0;

      String[] returnedAtts = { "url", "whenChanged", "employeeID", "name", "userPrincipalName", "physicalDeliveryOfficeName", "departmentNumber", "telephoneNumber", "homePhone", "mobile", "department", "sAMAccountName", "whenChanged", "mail", "unicodePwd", "displayName", "mailNickname" };

      searchCtls.setReturningAttributes(returnedAtts);
      NamingEnumeration answer = ctx.search(searchBase, searchFilter, searchCtls);
      // Every imported user is put in the default domain. If there is none, m_domain stays null
      // for all of them.
      Domain dom = DomainAdmin.getDefaultDomain();
      String str_domain = null;
      if (dom != null) {
        str_domain = dom.DomainName;
      }

      while (answer.hasMoreElements())
      {
        String displayName;
        String telephoneNumber;
        String id;
        SearchResult sr = (SearchResult)answer.next();
        String strUserName = "";
        String mobile = "";
        displayName = "";
        telephoneNumber = "";
        Attributes Attrs = sr.getAttributes();
        // An entry with no attributes is skipped silently. A NamingException while reading one
        // entry is logged, and the loop moves on to the next entry.
        if (Attrs != null) {
          try {
            String strName = "";
            String struserPrincipalName = "";
            for (NamingEnumeration ne = Attrs.getAll(); ne.hasMore(); ) {
              Attribute Attr = (Attribute)ne.next();
              id = Attr.getID().toString();
              // For multi-valued attributes the last value read wins, because each value
              // overwrites the variable.
              for (NamingEnumeration e = Attr.getAll(); e.hasMore(); totalResults++) {
                String value = e.next().toString();
                if (id.equals("mail")) {
                  strUserName = value;
                } else if (id.equals("mobile")) {
                  mobile = value;
                } else if (id.equals("displayName")) {
                  displayName = value;
                } else if (id.equals("telephoneNumber")) {
                  telephoneNumber = value;
                } else if (id.equals("name")) {
                  strName = value;
                } else if (id.equals("userPrincipalName")) {
                  int iAt = value.indexOf("@");
                  if (iAt != -1)
                    struserPrincipalName = value.substring(0, iAt);
                  else {
                    struserPrincipalName = value;
                  }
                }
              }
            }
            // mail is preferred over userPrincipalName, and the directory name is used as the
            // display name when displayName is missing.
            if(strUserName.equals("")) strUserName = struserPrincipalName;
            if(displayName.equals("")) displayName = strName;
              int iIndex = strUserName.indexOf("@");
              if (iIndex > 0) {
                strUserName = strUserName.substring(0, iIndex);
              }
            // An entry with neither mail nor userPrincipalName has no username, so it is never
            // imported.
            if (strUserName.equals("")) {
              continue;
            }
            // Builds a new, enabled ordinary user ("U") with SMTP, POP3, IMAP4 and web access on.
            // The mailbox message and size limits are set to -1, and only telephone, mobile and
            // display name are taken from AD.
            UserAccount ua = new UserAccount();
            ua.m_UserProfile = new UserProfile();
            ua.m_UserModule = new UserModule();
            ua.m_UserProfile.last_name = "";
            ua.m_UserProfile.organization = "";
            ua.m_UserProfile.department = "";
            ua.m_UserProfile.address = "";
            ua.m_UserProfile.telephone = telephoneNumber;
            ua.m_UserProfile.mobile = mobile;
            ua.m_UserProfile.city = "";
            ua.m_UserProfile.state_province = "";
            ua.m_UserProfile.postalcode = "";
            ua.m_UserProfile.country = "";
            ua.m_UserProfile.items = 50;
            ua.m_UserProfile.first_name = displayName;
            ua.enable = "true";
            ua.enable_smtp = "true";
            ua.enable_pop3 = "true";
            ua.enable_imap4 = "true";
            ua.enable_webaccess = "true";
            ua.enable_localdomain = "false";
            ua.usertype = "U";
            ua.m_domain = str_domain;
            ua.username = strUserName;
            ua.max_mailbox_msgs = -1;
            ua.max_mailbox_size = -1;
            // getEmailAddress must give the same key format as for existing accounts, because the
            // comparison below matches on this string alone.
            hsUserAccount_ad.put(ua.getEmailAddress(), ua);
          } catch (NamingException e) {
            MailMain.s_log.log("",  Log.LOG_LEV_ERROR, 9134, e);
          }
        }
      }
      ctx.close();
    }
    catch (NamingException e)
    {
      // If the connection or search fails, the method returns before the comparison. This means a
      // failed LDAP call never deletes or disables accounts.
      MailMain.s_log.log("",  Log.LOG_LEV_ERROR, 9135, e);
      return;
    }

    UserAccountList  ual = new UserAccountList();
    try {
      // A failed load is only logged, and the comparison then goes on with whatever the list
      // holds.
      ual.init("", 0, null, -1, 0, 0, "");
    } catch (Exception e) {
      MailMain.s_log.log("", Log.LOG_LEV_ERROR, 9136, e);
    }
    ArrayList alNew = new ArrayList();
    ArrayList alDelete = new ArrayList();
    int iSize = ual.getTotalAccounts();
    UserAccount uaCur = null;
    Hashtable hsUserAccount_tm = new Hashtable();
    for (int i = 0; i < iSize; i++) {
      uaCur = (UserAccount)ual.alUserAccount.get(i);
      // Accounts in the root domain are never compared, so they are never disabled or deleted.
      if (uaCur.m_domain.equals("root"))
      {
        continue;
      }
      String strUserAccount = uaCur.getEmailAddress();
      hsUserAccount_tm.put(strUserAccount, uaCur);
      // An account missing from the AD results goes to the delete list. If the search returns no
      // users at all, every non-root account ends up there.
      if (hsUserAccount_ad.containsKey(strUserAccount)) continue;
      alDelete.add(uaCur);
    }

    Enumeration enumx = hsUserAccount_ad.keys();
    while (enumx.hasMoreElements()) {
      String strUserAccount = (String)enumx.nextElement();
      // New means found in AD but not among the existing non-root accounts. AD users that already
      // exist are left unchanged, and their profiles are not updated from AD.
      if (hsUserAccount_tm.containsKey(strUserAccount)) continue;
      alNew.add((UserAccount)hsUserAccount_ad.get(strUserAccount));
    }

    int iNew = alNew.size();
    for (int i = 0; i < iNew; i++) {
      UserAccount ua = (UserAccount)alNew.get(i);
      try {
        // A failure for one user is logged and does not stop the rest from being created.
        ua.makeUserAccount(res, false);
        
        MailMain.s_log.log("", Log.LOG_LEV_MESSAGE, 9130, new StringBuffer().append("success to create user(").append(ua.getEmailAddress()).append(")").toString());
      } catch (Exception e) {
        e.printStackTrace();
        MailMain.s_log.log("", Log.LOG_LEV_ERROR, 9137, e);
      }
    }

    int iDelete = alDelete.size();
    for (int i = 0; i < iDelete; i++) {
      UserAccount ua = (UserAccount)alDelete.get(i);
      // The delete action is chosen for each account. NONE keeps it, DELETE removes it, and
      // DISABLE saves it with enable set to "false". Any other configured value falls through to
      // the continue, so the account is left alone.
      if (ServerConf.s_LDAP_AUTO_SYNC_DELETEACTION.equals(TMConfig.LDAP_AUTO_SYNC_DELETEACTION_TYPE_NONE))
      {
        continue;
      }
      if (ServerConf.s_LDAP_AUTO_SYNC_DELETEACTION.equals(TMConfig.LDAP_AUTO_SYNC_DELETEACTION_TYPE_DELETE))
      {
        UserAccountAdmin.deleteUserFromName(ua.m_domain, ua.username);
        MailMain.s_log.log("",  Log.LOG_LEV_MESSAGE, 9131, new StringBuffer().append("success to delete user(").append(ua.username).append("@").append(ua.m_domain).append(")").toString());
      }
      else
      {
        if (!ServerConf.s_LDAP_AUTO_SYNC_DELETEACTION.equals(TMConfig.LDAP_AUTO_SYNC_DELETEACTION_TYPE_DISABLE))
          continue;
        ua.enable = "false";
        try {
          // If saving fails, the stack trace is printed, but the success message below is still
          // logged.
          ua.saveProfile(false, true);
        } catch (Exception e) {
          e.printStackTrace();
        }
        MailMain.s_log.log("", Log.LOG_LEV_MESSAGE, 9132, new StringBuffer().append("success to disable user(").append(ua.username).append("@").append(ua.m_domain).append(")").toString());
      }
    }
  }

  
}
