package dorvetix.defaultset;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * The default settings given to new user accounts, kept in conf/user_default_set.xml (one
 * element per setting, like the user group template of UserGroupDefaultSettingService, whose
 * XML helpers and setDefaultSetting it shares): read by getAttributes, saved from the admin page
 * by setAttributes, applied to an account by setDefaultSetting.
 */
public class UserDefaultSettingService
{
	/**
	 * The only request parameters setAttributes stores. Elements for other names already in the
	 * file are left untouched, so a new setting must be listed here.
	 */
	private static final String[]				fields		= { "encodetype", "enable", "enable_smtp", "disable_sendmail_bysmtp", "enable_pop3",
			"enable_imap4", "enable_webaccess", "max_mailbox_size", "max_mailbox_msgs", "fm_enable", "fm_size", "enable_sms", "enable_mms",
			"bindnetwork", "expiredtime", "enable_localdomain", "enable_rcpt_localdomain", "disable_pop3_delete", "pop3_force_delete",
			"default_savedraft", "save_client_sentmail", "withdraw_flag", "default_composecharset", "fm_upload_size", "lf_upload_size",
			"lf_expired_ahead_awoke_days", "wm_viewsrc", "sendmail_freq", "sendsms_freq", "max_rcpts", "max_sendmail_size",
			"wm_max_attachment_size", "clean_spamvirus_interval", "composer_autosave_interval", "clean_mail_interval", "default_language",
			"disable_changepwd", "disable_profile", "enable_editalias", "disable_pop3agent", "disable_autoforward", "disable_autoreply",
			"disable_publicaddressbook", "disable_personaladdressbook", "disable_note", "disable_relay", "disable_webmail_delete",
			"enable_view_archive", "only_view_self_archive", "enable_bookmark", "enable_scheduler", "enable_xmpp", "xmpp_disable_sendmessage",
			"xmpp_send_file_size", "xmpp_create_groupchat", "xmpp_enable_remotecontrol", "xmpp_enable_videochat", "xmpp_enable_audeochat",
			"xmpp_enable_offlinefile"							};

	private static UserDefaultSettingService	m_instance	= null;
	/**
	 * Guards both the singleton creation and every read and write of the file.
	 */
	private static Object						m_Objsync	= new Object();

	private String								m_path		= "";
	private UserGroupDefaultSettingService		m_xml		= new UserGroupDefaultSettingService();

	public static UserDefaultSettingService getUserDefaultSettingService()
	{
		synchronized (m_Objsync)
		{
			if (m_instance == null)
			{
				m_instance = new UserDefaultSettingService();
				// The path is fixed on the first call from MailMain.s_config.
				m_instance.m_path = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR
						+ "user_default_set.xml";
			}
			return m_instance;
		}
	}

	/** name to value of every stored setting; empty when nothing was saved yet. */
	public Hashtable getAttributes()
	{
		Hashtable map = new Hashtable();
		synchronized (m_Objsync)
		{
			if (!new File(m_path).exists())
				return map;
			Element root = m_xml.readXML(m_path);
			if (root == null)
				return map;
			Iterator it = root.elementIterator();
			while (it.hasNext())
			{
				Element e = (Element) it.next();
				// Only direct children are read. The element name is the key and its text,
				// untrimmed, is the value.
				map.put(e.getName(), e.getText() == null ? "" : e.getText());
			}
		}
		return map;
	}

	/** Stores the settings of the request (a missing or empty one is removed); system administrators only. */
	public String setAttributes(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		// Checked before the lock and the file read, so a refused request changes nothing.
		if (ms == null || ms.userinfo == null || !ms.userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
			throw new ServletException("no right to change the user default settings");
		synchronized (m_Objsync)
		{
			// A missing or unreadable file starts a fresh document, so whatever the unreadable
			// file held is lost on this save.
			Element root = new File(m_path).exists() ? m_xml.readXML(m_path) : null;
			if (root == null)
				root = DocumentHelper.createDocument().addElement("user_default_setting");
			// Milliseconds since the epoch, rewritten on every save even when no value changed.
			root.addAttribute("modifytime", String.valueOf(new Date().getTime()));
			for (int i = 0; i < fields.length; i++)
			{
				String value = request.getParameter(fields[i]);
				Element e = root.element(fields[i]);
				// an empty setting is left out, so new accounts keep the built-in value
				if (value == null || value.trim().equals(""))
				{
					if (e != null)
						root.remove(e);
					continue;
				}
				if (e == null)
					e = root.addElement(fields[i]);
				// Values are stored trimmed, so " 100 " becomes "100".
				e.setText(value.trim());
			}
			// Any answer other than exactly "Success" counts as a failed write.
			if (!"Success".equals(m_xml.writeXML(root.getDocument(), m_path)))
				throw new IOException("cannot write " + m_path);
		}
		return null;
	}

	/**
	 * Delegates to the user group service so that both templates are applied the same way.
	 */
	public static void setDefaultSetting(UserAccount ua, Hashtable defaultSet)
	{
		UserGroupDefaultSettingService.setDefaultSetting(ua, defaultSet);
	}
}
