/*
 * Process-wide static Hashtable; Hashtable's own methods are synchronized.
 */
package ixletec.sessionserver;

import java.util.Hashtable;

public class SessionServerAdmin {
public static Hashtable m_hsSession =new Hashtable();


}
