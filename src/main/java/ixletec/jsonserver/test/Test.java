/*
 * Starts a JSON server on port 9810 with 10 threads and a timeout of 30, registering MyJsonCmd
 * under "testcmd"; any exception from init is silently dropped.
 */
package ixletec.jsonserver.test;

import ixletec.jsonserver.JSONServer;

public class Test {
    public Test() {
    }
    
    public static void main(String[] args){
        JSONServer jsonServer = new JSONServer("test JSONServer");
        MyJsonCmd jsonCmd = new MyJsonCmd();
        jsonServer.addJSONCmd("testcmd",jsonCmd);
        try {
            jsonServer.init(9810,10, null, 30, null, "admin", "<password>");
        }
        catch (Exception e) {
        }
    }

}
