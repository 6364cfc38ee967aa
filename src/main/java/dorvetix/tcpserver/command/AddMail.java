/*
 * Handles the "addmail" command. process takes "paramstr", wraps it in a ParamStrCmdObj of type
 * "addmail", queues it on MainServer's thread pool and replies at once. addMail(String) splits
 * that tab-separated string into account, mailbox and message id. The three-argument addMail
 * resolves a UserInfo and routes on the mailbox name. Spam and virus boxes go only to the index,
 * "approve" goes only to SessionAdmin, and every other box may update the index, push to iPhone
 * clients, count the mail in KPIMonitor and notify sessions. The global IndexGVars.mailIndexStore
 * type and ServerConf flags decide which index calls run.
 */
package dorvetix.tcpserver.command;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.mailstore.mailindex3.MailIndexStoreInterfaceImpl_MailIndex3;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mobile.pushmail.iphone.PushMailProcessor;
import dorvetix.monitor.KPIMonitor;
import dorvetix.tcpserver.MainServer;
import dorvetix.tcpserver.command.threadrun.ParamStrCmdObj;
import dorvetix.tcpserver.command.threadrun.TCPServerThreadRun;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;
import dorvetix.web.UserInfo;

import ixletec.jsonserver.JSONCommand;
import ixletec.jsonserver.JSONServerUtil;

public class AddMail implements JSONCommand
{
	/**
	 * 入参是: {"paramstr":"mailaccount\tMailBoxname\tMsgid"}
	 */
	@Override
	public JSONObject process(JSONObject jsonParam)
	{
		String paramstr = null;
		try
		{
			paramstr = JSONUtil.getStringValue(jsonParam, "paramstr");
			
			ParamStrCmdObj psco = new ParamStrCmdObj();
			psco.m_paramstr = paramstr;
			psco.m_type = "addmail";
			
			TCPServerThreadRun ttr = new TCPServerThreadRun(psco);
			MainServer.m_ThreadPool.addThreadRun(ttr);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// The reply is success even when "paramstr" is missing or queuing threw, because the
		// exception is only printed, so the caller never learns the outcome of the later work.
		return JSONServerUtil.getSuccessJson(0, null);
	}// end process
	
	public static void addMail(String strParam)
	{
		if(strParam == null) return;
		
		String[] strs = strParam.split("\t");
		if(strs.length != 3) return;
		
		String useraccount = strs[0];
		String mbtype = strs[1];
		String msgid = strs[2];
		
		addMail(useraccount, mbtype, msgid);
	}
	
	public static void addMail(String useraccount, String mbtype, String msgid)
	{
		// The index API takes an array of ids, so the single id goes into a one-element array.
		String[] strMsgids = new String[1];
		strMsgids[0] = msgid;
		
		UserInfo userinfo = null;
		// Without ServerConf.m_NewMail the account string is used as given; otherwise it is parsed
		// into user name and domain for s_auth.createUserInfo.
		if(ServerConf.m_NewMail == null)
		{
			userinfo = UserInfo.getSimpleUserInfo(useraccount);
		}
		else
		{
			int iIndex = useraccount.indexOf("<");
			if(iIndex >= 0)
		  {
				// 形如: 显示名<账号@域名>，取尖括号内的账号
		  	int iEndIndex = useraccount.indexOf(">");
		  	if(iEndIndex == -1) return;
		  	try
		  	{
		  		useraccount = useraccount.substring(iIndex+1, iEndIndex);
		  	}
		  	catch(Exception e)
		  	{
		  		return;
		  	}
		  }
		  iIndex = useraccount.indexOf("@");
		  if(iIndex == -1) return;
		  String strUserName = useraccount.substring(0, iIndex);
		  if(strUserName == null) return;
		  String strDomain = useraccount.substring(iIndex+1);
		  if(strDomain == null) return;
		  
			userinfo = MailMain.s_auth.createUserInfo(strUserName, strDomain);
		}
		
		//在站内邮件中加入新邮件
		try
		{
			//做拒信单独处理
			boolean bUpdateSearch = true;
			if(mbtype.equals("spambox") || mbtype.equals("virusbox"))
			{
				bUpdateSearch = false;
			}
			
			if(mbtype.equals("spambox"))
			{
				// With the DaldaZo store, spam-box and virus-box mail is not indexed at all.
				if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
				{
					// 不做处理
				}
				else
				{
					IndexUtil.addMail(userinfo, mbtype, strMsgids, MailIndex.MailType_SPAMBOX, bUpdateSearch, false);
				}
			}
			else if(mbtype.equals("virusbox"))
			{
				if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
				{
					// 不做处理
				}
				else
				{
					IndexUtil.addMail(userinfo, mbtype, strMsgids, MailIndex.MailType_VIRUSBOX, bUpdateSearch, false);
				}
			}
			else if(mbtype.equals("approve"))
			{
				// The approve box only records the pending approval: no index update, push, KPI
				// count or session notice.
				SessionAdmin.addNewApproves(userinfo.getUseraccount_str(), msgid);
			}
			else
			{
				//使用本地存储的邮件cache时，不调用以下函数
				if(!ServerConf.b_LocalMailStore)
				{
					// 采用mailindex3或turbostore的索引时，不更新mailindex数据
					boolean bUpdateMailIndex = false;
					// The mail index is updated only when a store exists that is neither
					// MailIndex3 nor DaldaZo.
					if(IndexGVars.mailIndexStore != null)
					{
						if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_MailIndex3 || IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
						{
							bUpdateMailIndex = false;
						}
						else
						{
							bUpdateMailIndex = true;
						}
					}
					
					// A null store fails both instanceof tests, so it still reaches
					// IndexUtil.addMail with bUpdateMailIndex false.
					if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
					{
						// 不做处理
					}
					else
					{
						IndexUtil.addMail(userinfo, mbtype, strMsgids, MailIndex.MailType_NORMAL, bUpdateSearch, bUpdateMailIndex);
					}
				}
				
				// 不为垃圾邮件时,才能推送
				if(MailMain.m_tmc.PUSHCLIENT1_ENABLE == false && ServerConf.b_Enable_Iphone_pushmail)
				{
					try
					{
						if(!mbtype.equals("spam"))
						{
							PushMailProcessor.push(userinfo, msgid);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				
				//更新监控表中的统计信息
				KPIMonitor.addTodayRecvMailNum(1);
				
				// Reached for every mailbox except spambox, virusbox and approve, even with a
				// local mail store or DaldaZo.
				SessionAdmin.addNewMails(userinfo, mbtype, msgid);
			}
		}
		catch(Exception e)
		{
			// Any exception in the steps above ends the remaining steps and is only printed.
			e.printStackTrace();
		}
	}// endif addMail
}
