/*
 * Handles one JSON command by reading the integer "id" from the request, printing it, and replying
 * with an object whose "retcode" is 0, whether or not reading the id worked.
 */
package ixletec.jsonserver.test;

import org.json.JSONObject;

import ixletec.jsonserver.JSONCommand;

public class MyJsonCmd  implements JSONCommand{
   
    public JSONObject process(JSONObject jsonParams){
        Integer id = null;
        try {
            // A missing "id" or a non-Integer value throws here; the exception is only printed and
            // the reply is still built.
            id = (Integer)jsonParams.get("id");
            System.out.println("recv id:" + id.intValue());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
        JSONObject jsonRet = new JSONObject();
        try {
            jsonRet.put("retcode", 0);
        }
        catch (Exception ex1) {
            ex1.printStackTrace();
        }
        return jsonRet; 
         
    }

}
