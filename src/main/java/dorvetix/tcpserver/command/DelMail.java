/*
 * Handles the "delmail" command. process queues "paramstr" in the same way as the other commands,
 * ignores errors silently and replies success. delMail reads an account followed by pairs of
 * mailbox and message id. It notifies the user's sessions unless the first mailbox is spambox or
 * virusbox. Unless the store is DaldaZo or mail is stored locally, it then deletes consecutive
 * pairs with the same mailbox as one batch through IndexUtil.delMail.
 */
package dorvetix.tcpserver.command;

import org.json.JSONObject;
import dorvetix.json.JSONUtil;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.tcpserver.MainServer;
import dorvetix.tcpserver.command.threadrun.ParamStrCmdObj;
import dorvetix.tcpserver.command.threadrun.TCPServerThreadRun;
import dorvetix.util.StringUtil;
import dorvetix.web.ServerConf;
import dorvetix.web.SessionAdmin;
import dorvetix.web.UserInfo;

import ixletec.jsonserver.JSONCommand;
import ixletec.jsonserver.JSONServerUtil;

/**
 * 删除邮件
 */
public class DelMail implements JSONCommand
{
	/**
	 * 入参是: {"paramstr":"mailaccount\tMailBox1\tMsgid1\tMailBox2\tMsgid2"}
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
			psco.m_type = "delmail";
			
			TCPServerThreadRun ttr = new TCPServerThreadRun(psco);
			MainServer.m_ThreadPool.addThreadRun(ttr);
		}
		catch(Exception e)
		{
			
		}
		
		return JSONServerUtil.getSuccessJson(0, null);
	}// end process
	
	public static void delMail(String strParam)
	{
		if(strParam == null) return;
		String[] strs = strParam.split("\t");
		// At least one pair is needed. A trailing mailbox without an id makes strs[i+1] throw,
		// which the catch below prints after the earlier batches were already deleted.
		if(strs.length < 3) return;
		
		UserInfo userinfo = UserInfo.getSimpleUserInfo(strs[0]);
		try
		{
			//做拒信单独处理
			boolean bUpdateSearch = true;
			// The search flag is taken from the first mailbox only and then applies to every
			// batch.
			if(strs[1].equals("spambox") || strs[1].equals("virusbox"))
			{
				bUpdateSearch = false;
			}
			else
			{
				//通知会话用户的邮件已变化
				SessionAdmin.msgsChange(userinfo);
			}
			
			// The session notice above has already been sent before these early returns.
			if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
			{
				// 不做处理
				return;
			}
			if(ServerConf.b_LocalMailStore)
			{
				// 目前不处理存储在tcpserver上的邮件
				return;
			}
			
			
			// 按邮箱分组，连续同一邮箱的邮件一起删除
			String mbtype = null;
			StringBuffer sbMsgids = new StringBuffer();
			// Example: "u\tinbox\t1\tinbox\t2\ttrash\t3\tinbox\t4" deletes inbox [1,2], then trash
			// [3], then inbox [4] after the loop; repeated mailboxes that are not adjacent get
			// separate calls.
			for(int i=1;i<strs.length;i+=2)
			{
				if(mbtype == null)
				{
					mbtype = strs[i];
				}
				
				if(mbtype.equals(strs[i]))
				{
					sbMsgids.append(";");
					sbMsgids.append(strs[i+1]);
				}
				else
				{
					String strMsgids = sbMsgids.toString();
					
					if(strMsgids != null)
					{
						// Each id was appended after a ';', so the buffer reads like ";1;2" and is
						// passed through supertrim with ";" before it is split into ids.
						strMsgids = StringUtil.supertrim(strMsgids, ";");
						
						if(!strMsgids.equals(""))
						{
							String[] strsMsgid = strMsgids.split(";");
							
							if(strsMsgid != null && strsMsgid.length > 0)
							{
								IndexUtil.delMail(userinfo, mbtype, strsMsgid, MailIndex.MailType_NORMAL, bUpdateSearch, false);
							}
						}
					}
					
					mbtype = strs[i];
					sbMsgids = new StringBuffer();
					sbMsgids.append(";");
					sbMsgids.append(strs[i+1]);
				}// end if mbtype
			}// end for
			
			// The loop only flushes a batch when the mailbox changes, so the last batch is deleted
			// here.
			String strMsgids = sbMsgids.toString();
			if(strMsgids != null)
			{
				strMsgids = StringUtil.supertrim(strMsgids, ";");
				if(!strMsgids.equals(""))
				{
					String[] strsMsgid = strMsgids.split(";");
					if(strsMsgid != null && strsMsgid.length > 0)
					{
						if(!(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo))
						{
							IndexUtil.delMail(userinfo, mbtype, strsMsgid, MailIndex.MailType_NORMAL, bUpdateSearch, false);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}// endif delMail
}
