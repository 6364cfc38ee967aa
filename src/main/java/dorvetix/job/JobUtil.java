package dorvetix.job;

import java.io.File;

import dorvetix.maildir.MaildirEntry;
import dorvetix.mime.Message;
import dorvetix.util.CustomMessage;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.CustomMessageAdmin;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * What several jobs share: walking every mailbox of the maildir layout maildir/domain/user, the
 * user info of a mailbox, sending a notice mail from postmaster@root, and two-language logging.
 */
class JobUtil
{
	interface UserVisitor
	{
		void visit(String domain, String user) throws Exception;
	}

	static boolean isChinese()
	{
		// Chinese only for that log setting; every other value logs English.
		return ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE;
	}

	static void log(int iLevel, int iCode, String sChinese, String sEnglish)
	{
		// Before the log exists, messages are dropped.
		if (MailMain.s_log == null)
			return;
		MailMain.s_log.log("0", iLevel, iCode, isChinese() ? sChinese : sEnglish);
	}

	/** Calls the visitor for every user directory; a failure for one user is logged and skipped. */
	static void forEachUser(UserVisitor v)
	{
		// Each maildir root is walked as root/domain/user; plain files at either level are
		// skipped.
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return;
		for (int u = 0; u < mdes.length; u++)
		{
			// listFiles gives null for a missing or unreadable folder, which is then skipped.
			File[] fsDomain = new File(mdes[u].m_Path).listFiles();
			if (fsDomain == null)
				continue;
			for (int i = 0; i < fsDomain.length; i++)
			{
				if (!fsDomain[i].isDirectory())
					continue;
				File[] fsUser = fsDomain[i].listFiles();
				if (fsUser == null)
					continue;
				for (int j = 0; j < fsUser.length; j++)
				{
					if (!fsUser[j].isDirectory())
						continue;
					try
					{
						v.visit(fsDomain[i].getName(), fsUser[j].getName());
					}
					catch (Exception e)
					{
						// One user's failure is logged and the walk goes on with the next user.
						MailMain.s_log.log("0", 1, 1791, e);
					}
				}
			}
		}
	}

	static UserInfo getUserInfo(String user, String domain)
	{
		// The auth module builds the user info when present; otherwise a minimal one is made from
		// the name and account.
		if (MailMain.s_auth != null)
			return MailMain.s_auth.createUserInfo(user, domain);
		UserInfo ui = new UserInfo();
		ui.setUid(user);
		ui.domain = domain;
		ui.account = UserAccountAdmin.getUserAccount(user + "@" + domain);
		return ui;
	}

	/**
	 * Sends a mail from postmaster@root to sTo. The subject and text come from the custom message
	 * sCmId when the admin defined it, otherwise the given defaults are used; each pair of
	 * replacements ("^name", value) is applied to both. Returns 0 when the mail was spooled.
	 */
	static int sendNotice(String sTo, String sCmId, String subject, String content, String[] replacements)
	{
		CustomMessage cm = CustomMessageAdmin.getCustomMessage(sCmId);
		// Used only when the custom message has a non-empty subject. Its stored <br> and &nbsp;
		// are turned into line breaks and spaces for the plain-text body.
		if (cm != null && cm.subject != null && !cm.subject.equals(""))
		{
			subject = cm.subject;
			content = cm.content;
			content = Util.replace(content, "<br>", "\r\n");
			content = Util.replace(content, "&nbsp;", " ");
		}
		// Applied pairwise, with "^days", "3" replacing ^days by 3. A trailing odd element is
		// ignored, and null means no replacements.
		for (int i = 0; replacements != null && i + 1 < replacements.length; i += 2)
		{
			subject = Util.replace(subject, replacements[i], replacements[i + 1]);
			content = Util.replace(content, replacements[i], replacements[i + 1]);
		}
		UserInfo userinfo_send = new UserInfo();
		userinfo_send.domain = "root";
		userinfo_send.setUid("postmaster");
		MailSession ms = new MailSession("0", userinfo_send);
		Message tempMsg = new Message(Message.MSG_SPOOLLOCAL);
		tempMsg.setFrom("postmaster@root");
		tempMsg.setFromUser("postmaster");
		tempMsg.setSubject(subject);
		tempMsg.setBody(content);
		tempMsg.setTo(sTo);
		tempMsg.setRealTo(sTo);
		// SendMsg's result is passed through; callers take 0 as spooled.
		return tempMsg.SendMsg(ms, MailMain.s_config.getTempPath(), MailMain.s_config.getSpoolLocalPath(), null, null, null,
				"root", Message.SENDTYPE_SENDMAIL, false, sCmId);
	}

	/** Milliseconds of n days. */
	static long days(int n)
	{
		// 24L keeps the product a long. 25 days is 2,160,000,000 ms, above the int maximum of
		// 2,147,483,647.
		return n * 24L * 3600L * 1000L;
	}

	static String userPath(String user, String domain)
	{
		// Ends with the separator, so callers append file names directly.
		return dorvetix.util.UserAccount.getSuitUserPath(user, domain) + SysConts.FILE_SEPARATOR;
	}
}
