/*
 * Loads an XML audit-type configuration into a CommonConf and answers which child type names sit
 * under a given node. One of the init methods must run before getChildrenType.
 */
package ixletec.audit;

import java.util.ArrayList;
import java.util.List;

import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.util.conf.CommonConf;
import dorvetix.web.MailMain;

public class AuditTypeConf
{
  private static CommonConf m_CommonConf = null;

  public static void init() {
    String confFile = MailMain.s_config.getMailServerPath();

    confFile = confFile + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "audittype.xml";

    m_CommonConf = new CommonConf(confFile);
  }

  public static void init(String strConfFile) {
    m_CommonConf = new CommonConf(strConfFile);
  }

  /**
   * Returns null for a blank node name or a node with no children.
   */
  public static List<String> getChildrenType(String fatherNodeStr)
  {
    if (Util.checkStrIsNullStr(fatherNodeStr)) {
      return null;
    }
    List childrenTypes = m_CommonConf.getChildrenNodes(fatherNodeStr);
    List returnList = new ArrayList();
    if ((childrenTypes == null) || (childrenTypes.isEmpty()))
      return null;
    else {
      // The first entry of the CommonConf result is taken as the list of child names, so a child
      // "audit.login" comes back as "login".
      returnList = (List)childrenTypes.get(0);

      // keep only the last segment of each dotted node name
      for (int i = 0; i < returnList.size(); i++) {
        String childFullName = (String)returnList.get(i);
        childFullName = childFullName.substring(childFullName.lastIndexOf(".") + 1);
        returnList.set(i, childFullName);
      }
    }
    return returnList;
  }
}
