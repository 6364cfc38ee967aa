/*
 * Builds the list of rights an account has by default from the account's own settings, not from
 * the rights server. getDefaultRightList reads the account's string flags, the boolean flags of
 * its user module and one server-wide switch. For each one that is on, it appends a record made by
 * the private getRightPrincipal overload. All records share one fixed creator, a creation time of
 * 0, the account principal type and the detail "r". They differ only in right name and, for the
 * attachment limit, in param1.
 */
package garrarix;

import java.util.ArrayList;

import dorvetix.util.UserAccount;
import dorvetix.web.ServerConf;

import garrarix.model.RightPrincipal;

public class DefaultRight
{
	/**
	 * Builds a record with all five param fields set to empty strings rather than left null;
	 * GarraRixWeb also uses it for the approval-box right.
	 */
	public static RightPrincipal getRightPrincipal(String rightname,String useraccount)
	{
	
		return getRightPrincipal(rightname,useraccount,"","","","","");
		
	}
	
	/**
	 * Fills every field of a new RightPrincipal; the principal is the account string passed in,
	 * and the detail "r" is the same for every record built here.
	 */
	private static RightPrincipal getRightPrincipal(String rightname,String useraccount,String param1,String param2,String param3,String param4,String param5)
	{
		
		RightPrincipal right = new RightPrincipal();
		right.createaccount = "postmaster@root";
		right.createtime = 0;
		right.type = RightPrincipal.PrincipalType_Account;	
		right.rightname = rightname;
		right.rightdetail = "r";
		
		right.principal = useraccount;
		
		right.createtime = 0;
		
		right.param1 = param1;
		right.param2 = param2;
		right.param3 = param3;
		right.param4 = param4;
		right.param5 = param5;
		return right;
	}
	
	/**
	 * The result always has the same order: the account string flags, then the user-module flags
	 * in the order tested below, then the server-wide org switch, then the attachment-size record.
	 * An account with every flag off and no user module gives an empty list.
	 */
	public static ArrayList<RightPrincipal>	getDefaultRightList(UserAccount ua)
	{
		ArrayList<RightPrincipal>alRet = new ArrayList<RightPrincipal>();
		
		// Every record returned uses this e-mail address as its principal.
		String strUseraccount = ua.getEmailAddress();
		
		// String flags count as on only when they equal "true" ignoring case, so "TRUE" or "True"
		// add the right, while "1", "yes" or an empty string do not.
		if(ua.enable.toLowerCase().equals("true"))
		{
			RightPrincipal right = getRightPrincipal("account_enable",strUseraccount);
			alRet.add(right);
		}
	
		if(ua.enable_smtp.toLowerCase().equals("true"))
		{
			RightPrincipal right = getRightPrincipal("account_enable_smtp",strUseraccount);
			alRet.add(right);
		}

		if(ua.enable_pop3.toLowerCase().equals("true"))
		{
			RightPrincipal right = getRightPrincipal("account_enable_pop3",strUseraccount);
			alRet.add(right);
		}

		if(ua.enable_imap4.toLowerCase().equals("true"))
		{
			RightPrincipal right = getRightPrincipal("account_enable_imap4",strUseraccount);
			alRet.add(right);
		}

		if(ua.enable_webaccess.toLowerCase().equals("true"))
		{
			RightPrincipal right = getRightPrincipal("account_enable_webaccess",strUseraccount);
			alRet.add(right);
		}

		if(ua.enable_localdomain.toLowerCase().equals("true"))
		{
			RightPrincipal right = getRightPrincipal("account_enable_localdomain",strUseraccount);
			alRet.add(right);
		}

			
		if(ua.enable_sms.toLowerCase().equals("true"))
		{
			RightPrincipal right = getRightPrincipal("account_enable_sms",strUseraccount);
			alRet.add(right);
		}
		
		

		
		// Module flags are plain booleans and are read only when the account has a user module;
		// each block repeats the null test, so an account without a module gets none of the module
		// rights.
		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.fm_enable)
			{
				RightPrincipal right = getRightPrincipal("account_fm_enable",strUseraccount);
				alRet.add(right);
			}
		}
		
		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.enable_mms)
			{
				RightPrincipal right = getRightPrincipal("account_enable_mms",strUseraccount);
				alRet.add(right);
			}
		}
		
		
		
		
		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.enable_xmpp)
			{
				RightPrincipal right = getRightPrincipal("account_enable_xmpp",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			// Record names are the flag names with an account_ prefix, whether the flag turns
			// something on or off; a record only says that its flag is set.
			if(ua.m_UserModule.xmpp_disable_sendmessage)
			{
				RightPrincipal right = getRightPrincipal("account_xmpp_disable_sendmessage",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.xmpp_create_groupchat)
			{
				RightPrincipal right = getRightPrincipal("account_xmpp_create_groupchat",strUseraccount);
				alRet.add(right);
			}
		}
		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_pop3_delete)
			{
				RightPrincipal right = getRightPrincipal("account_disable_pop3_delete",strUseraccount);
				alRet.add(right);
			}
		}
		
		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.pop3_force_delete)
			{
				RightPrincipal right = getRightPrincipal("account_pop3_force_delete",strUseraccount);
				alRet.add(right);
			}
		}


		
		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_changepwd)
			{
				RightPrincipal right = getRightPrincipal("account_disable_changepwd",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_profile)
			{
				RightPrincipal right = getRightPrincipal("account_disable_profile",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.enable_editalias)
			{
				RightPrincipal right = getRightPrincipal("account_enable_editalias",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_pop3agent)
			{
				RightPrincipal right = getRightPrincipal("account_disable_pop3agent",strUseraccount);
				alRet.add(right);
			}
		}


		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_autoforward)
			{
				RightPrincipal right = getRightPrincipal("account_disable_autoforward",strUseraccount);
				alRet.add(right);
			}
		}


		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_autoreply)
			{
				RightPrincipal right = getRightPrincipal("account_disable_autoreply",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_publicaddressbook)
			{
				RightPrincipal right = getRightPrincipal("account_disable_publicaddressbook",strUseraccount);
				alRet.add(right);
			}
		}
		
		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_personaladdressbook)
			{
				RightPrincipal right = getRightPrincipal("account_disable_personaladdressbook",strUseraccount);
				alRet.add(right);
			}
		}


		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_note)
			{
				RightPrincipal right = getRightPrincipal("account_disable_note",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_relay)
			{
				RightPrincipal right = getRightPrincipal("account_disable_relay",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_webmail_delete)
			{
				RightPrincipal right = getRightPrincipal("account_disable_webmail_delete",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.enable_view_archive)
			{
				RightPrincipal right = getRightPrincipal("account_enable_view_archive",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.only_view_self_archive)
			{
				RightPrincipal right = getRightPrincipal("account_only_view_self_archive",strUseraccount);
				alRet.add(right);
			}
		}
		
		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.enable_bookmark)
			{
				RightPrincipal right = getRightPrincipal("account_enable_bookmark",strUseraccount);
				alRet.add(right);
			}
		}


		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.enable_scheduler)
			{
				RightPrincipal right = getRightPrincipal("account_enable_scheduler",strUseraccount);
				alRet.add(right);
			}
		}

		if(ua.m_UserModule!=null)
		{
			if(ua.m_UserModule.disable_bulletin)
			{
				RightPrincipal right = getRightPrincipal("account_disable_bulletin",strUseraccount);
				alRet.add(right);
			}
		}
		
		// This switch comes from the server configuration, not from the account, so in one call it
		// is added for the account whatever the account's own flags are.
		if(ServerConf.b_WM_ENABLE_ORG)
		{
			RightPrincipal right = getRightPrincipal("WM_ENABLE_ORG",strUseraccount);
			alRet.add(right);
		}
		
		
		
		
		// Added whenever a user module exists, even when the size is zero; the number travels as
		// text in param1, so a limit of 20480 becomes "20480" and the other params stay empty.
		if(ua.m_UserModule!=null)
		{
			RightPrincipal right = getRightPrincipal("account_wm_max_attachment_size",strUseraccount,""+ua.m_UserModule.wm_max_attachment_size,"","","","");
			alRet.add(right);
		}


		// A new list on each call, so callers may append to it, as GarraRixWeb does.
		return alRet;
	}
}
