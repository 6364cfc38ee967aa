/*
 * Exercises the client. One session is opened, sends four noop requests and is closed. Then a
 * shared static CmdJsonHelp is set up, and 200 threads each send 5000 "testcmd" requests, sleep
 * 120 s, and send 5000 more. The shared counter m_i gives every request a distinct id, 2,000,000
 * ids in all.
 */
package ixletec.jsonserver.client.test;

import org.json.JSONObject;
import dorvetix.util.IntObj;

import ixletec.jsonserver.client.CmdJsonHelp;
import ixletec.jsonserver.client.NoopRequest;
import ixletec.jsonserver.client.RetObject;
import ixletec.jsonserver.client.Session;

public class Test extends Thread {

	static CmdJsonHelp cjh = null;

	public static void main(String[] args) {
		Session retSession = new Session("test", null);
		retSession.setTimeout(20);
		// The return code of open is ignored, so the noop requests run even if connecting or login
		// failed.
		retSession.open("192.168.0.16", 9810, "admin", "PASSWORD_PLACEHOLDER", true);
		NoopRequest noopRequest = new NoopRequest();
		RetObject ro = new RetObject();
		try {
			int iRetd = retSession.execute(noopRequest, ro);
			iRetd = retSession.execute(noopRequest, ro);
			iRetd = retSession.execute(noopRequest, ro);
			iRetd = retSession.execute(noopRequest, ro);

		} catch (Exception e) {
			e.printStackTrace();
		}
		retSession.close();
		cjh = new CmdJsonHelp("test_client");
		cjh.setEnv("192.168.0.16", 9810, "admin", "PASSWORD_PLACEHOLDER", 20, null);
		for (int k = 0; k < 200; k++) {
			Test test = new Test();
			test.start();
		}
	}

	private static int m_i = 0;

	private static Object lockObj = new Object();

	@Override
	public void run() {
		for (int i = 0; i < 5000; i++) {
			try {
				JSONObject jsonParam = new JSONObject();
				// Reading, printing and incrementing m_i under one lock keeps two threads from
				// sending the same id.
				synchronized (lockObj) {
					jsonParam.put("id", new Integer(m_i));
					System.out.println("send id:" + m_i);
					m_i++;
				}
				IntObj ioRet = new IntObj();
				JSONObject jsonret = cjh.execute("testcmd", jsonParam, ioRet);
				if (jsonret == null) {
					System.out.println("ret null");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		try {
			// Pauses each thread for 120000 ms, 2 minutes, before the second batch.
			Thread.sleep(1000 * 120);
		} catch (Exception e) {
		}

		for (int i = 0; i < 5000; i++) {
			try {
				JSONObject jsonParam = new JSONObject();
				synchronized (lockObj) {
					jsonParam.put("id", new Integer(m_i));
					System.out.println("send id:" + m_i);
					m_i++;
				}
				IntObj ioRet = new IntObj();
				JSONObject jsonret = cjh.execute("testcmd", jsonParam, ioRet);
				if (jsonret == null) {
					System.out.println("ret null");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
