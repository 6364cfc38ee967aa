/*
 * Writes an incrementing counter line to the stream every five seconds until a write or sleep
 * fails, then returns 0; needs no authentication.
 */
package ixletec.jsonserver.test;

import java.io.OutputStream;

import ixletec.jsonserver.NormalCommand;

public class MyNormalCmd implements NormalCommand{

	public int process(OutputStream os, String[] param){
		try{
			int no = 0;
			while(true){
				String s = "no:" + no + "\r\n";
				os.write(s.getBytes());
				no++;
				os.flush();
				Thread.sleep(5000);
			}
		}catch(Exception e){
			
		}
		return 0;
	}
	public boolean needAuth(){
		return false;
	}
}
