/*
 * Keeps one session id per thread in a static table keyed by the thread id as a string.
 * createSessionID stores a new Util.getSNO value for the calling thread, and getSessionID returns
 * that value, or "0" when none was created.
 */
package ixletec.log;

import java.util.Hashtable;

import dorvetix.util.Util;

public class SessionIDAdmin {
    private static Hashtable m_hsSessionid = new Hashtable();
    public static void createSessionID(){
        String threadid = "" + Thread.currentThread().getId();
        String strSessionid = Util.getSNO();
        m_hsSessionid.put(threadid, strSessionid);
    }
    
    public static String getSessionID(){
        String threadid = "" + Thread.currentThread().getId();
        String strSessionid = (String) m_hsSessionid.get(threadid);
        if (strSessionid == null){
            return "0";
        }
        return strSessionid;
    }
}
