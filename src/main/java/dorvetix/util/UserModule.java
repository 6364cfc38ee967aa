/*
 * Holds one user's module switches and limits and moves them between these public fields and
 * module.xml by reflection. init reads a value for each stored field and converts it to that
 * field's type, getXML writes each stored field as an element named after it, and save writes that
 * text to the file. The one place that decides which fields are stored is stored, so a new public
 * String, int, long or boolean field is read and written with no further code. Call
 * updateExpiredTime after changing expiredtime, since isExpired reads only lExpiredtime.
 */
package dorvetix.util;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Per-user module switches and limits, kept in &lt;user path&gt;/module.xml as
 * &lt;module&gt;&lt;field&gt;value&lt;/field&gt;...&lt;/module&gt;, one element per public field.
 */
public class UserModule
{
	public static final int MAINPAGE_WELCOME = 0;

	public String username = "";
	public String domain = "";
	public String ModuleFile = "";

	public String DN = "";
	public String OU = "";
	public String oid = "";
	public String ldap_dn = "";
	public String alias = "";
	public String default_language = "";
	public String default_composecharset = "";
	public String default_signature = "";
	public String password2 = "";
	public String parentPassword = "";
	public String sec_class = "";
	/** Expiry date as text (yyyy-MM-dd), "" for none. */
	public String expiredtime = "";
	/**
	 * Stored in module.xml next to expiredtime, so init restores it directly; it is 0 until set
	 * and is recomputed from expiredtime only by updateExpiredTime.
	 */
	public long lExpiredtime = 0;
	public long createtime = 0;
	public String pop3_only_rcvfromtime = "";
	public String sendmail_freq = "";
	public String sendsms_freq = "";
	public String sendmms_freq = "";
	public int sendmail_freq_FreqTimes = 0;
	public int sendmail_freq_Intervals = 0;
	public int sendsms_freq_FreqTimes = 0;
	public int sendsms_freq_Intervals = 0;
	public int sendmms_freq_FreqTimes = 0;
	public int sendmms_freq_Intervals = 0;
	public String bindnetwork = "";
	public IPv4Mask ipmask_Bindnetwork = new IPv4Mask();

	public int clean_mail_interval = -2;
	public int clean_mail_interval_send = -2;
	public int clean_spamvirus_interval = -2;
	public int composer_autosave_interval = 0;
	public int fm_size = 0;
	public int fm_upload_size = 0;
	public long lf_upload_size = 0;
	public int lf_expired_ahead_awoke_days = 0;
	public int mainpage = MAINPAGE_WELCOME;
	public int max_rcpts = 0;
	public int max_sendmail_size = 0;
	public int only_pop3_days = 0;
	public int wm_max_attachment_size = 0;
	public int xmpp_send_file_size = 0;

	public boolean composer_disable = false;
	public boolean default_notification = false;
	public boolean default_savedraft = true;
	public boolean disable_autoforward = false;
	public boolean disable_autoreply = false;
	public boolean disable_bulletin = false;
	public boolean disable_changepwd = false;
	public boolean disable_fy = false;
	public boolean disable_note = false;
	public boolean disable_personaladdressbook = false;
	public boolean disable_pop3_delete = false;
	public boolean disable_pop3agent = false;
	public boolean disable_profile = false;
	public boolean disable_publicaddressbook = false;
	public boolean disable_relay = false;
	public boolean disable_sendmail_bysmtp = false;
	public boolean disable_webmail_delete = false;
	public boolean enable_bookmark = true;
	public boolean enable_editalias = false;
	public boolean enable_groupsend = false;
	public boolean enable_mms = false;
	public boolean enable_multipop = false;
	public boolean enable_rcpt_localdomain = false;
	public boolean enable_scheduler = true;
	public boolean enable_view_archive = false;
	public boolean enable_xmpp = false;
	public boolean fm_enable = false;
	public boolean isPromptAccess = false;
	public boolean isfirstlogin = false;
	public boolean only_view_self_archive = false;
	public boolean pop3_force_delete = false;
	public boolean save_client_sentmail = false;
	public boolean turbogate_approver = false;
	public boolean turbogate_archive_manager = false;
	public boolean turbogate_mail_monitor = false;
	public boolean turbogate_spam_manager = false;
	public boolean withdraw_flag = false;
	public boolean wm_viewsrc = true;
	public boolean xmpp_create_groupchat = false;
	public boolean xmpp_disable_sendmessage = false;
	public boolean xmpp_enable_audeochat = false;
	public boolean xmpp_enable_offlinefile = false;
	public boolean xmpp_enable_remotecontrol = false;
	public boolean xmpp_enable_videochat = false;

	public UserModule()
	{
	}

	public UserModule(String username, String domain)
	{
		this.username = username == null ? "" : username;
		this.domain = domain == null ? "" : domain;
	}

	/**
	 * Decides which fields are persisted: public instance fields only, minus username, domain and
	 * ModuleFile (supplied by the caller) and ipmask_Bindnetwork, which is rebuilt from
	 * bindnetwork; the static check drops MAINPAGE_WELCOME.
	 */
	private static boolean stored(Field f)
	{
		int m = f.getModifiers();
		if (Modifier.isStatic(m) || !Modifier.isPublic(m))
			return false;
		String name = f.getName();
		return !name.equals("username") && !name.equals("domain") && !name.equals("ModuleFile")
			&& !name.equals("ipmask_Bindnetwork");
	}

	/** Reads module.xml; missing elements keep their defaults. */
	public void init(String filename)
	{
		// Recorded before the open, so a later save writes to this same file even when reading it
		// failed.
		ModuleFile = filename;
		ConfParam cf = new ConfParam();
		// A positive result from Open ends the read here, leaving every field at its default;
		// ipmask_Bindnetwork is then not rebuilt either.
		if (cf.Open(filename) > 0)
			return;
		Field[] fields = UserModule.class.getFields();
		for (int i = 0; i < fields.length; i++)
		{
			Field f = fields[i];
			if (!stored(f))
				continue;
			// A null value means the element is absent, and the field keeps its current value
			// instead of being reset to empty or zero.
			String value = cf.GetParamString_null("module." + f.getName());
			if (value == null)
				continue;
			try
			{
				// Only String, int, long and boolean are converted; a stored field of another type
				// is passed over, and a failing set is ignored so one bad value does not stop the
				// rest.
				Class t = f.getType();
				if (t == String.class)
					f.set(this, value);
				else if (t == int.class)
					f.setInt(this, Util.getInt4String(value));
				else if (t == long.class)
					f.setLong(this, Util.getLong4String(value));
				else if (t == boolean.class)
					f.setBoolean(this, Util.getBool4String(value));
			}
			catch (Exception e)
			{
			}
		}
		ipmask_Bindnetwork = new IPv4Mask(bindnetwork);
	}

	public String getXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"").append(SysConts.New_FileCharSet).append("\"?>\r\n");
		sb.append("<module>\r\n");
		// getFields yields the same fields that init reads, so every element written here is read
		// back by init; String.valueOf writes a boolean as true or false and a number as its
		// decimal text.
		Field[] fields = UserModule.class.getFields();
		for (int i = 0; i < fields.length; i++)
		{
			Field f = fields[i];
			if (!stored(f))
				continue;
			try
			{
				Object v = f.get(this);
				sb.append("   <").append(f.getName()).append('>');
				sb.append(ConfParam.encode(v == null ? "" : String.valueOf(v), false));
				sb.append("</").append(f.getName()).append(">\r\n");
			}
			catch (Exception e)
			{
			}
		}
		sb.append("</module>\r\n");
		return sb.toString();
	}

	/** Writes module.xml (ModuleFile). */
	public void save()
	{
		// With no file known yet (init not called), the path comes from username and domain; when
		// no user path is found nothing is written.
		if (ModuleFile == null || ModuleFile.equals(""))
		{
			String userPath = UserAccount.getSuitUserPath(username, domain);
			if (userPath == null)
				return;
			ModuleFile = userPath + SysConts.FILE_SEPARATOR + "module.xml";
		}
		try
		{
			// Failures are printed, not thrown, so a caller cannot tell whether module.xml was
			// updated.
			Util.lockWrite(ModuleFile, getXML().getBytes(SysConts.New_FileCharSet));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** True when the account has an expiry time and it has passed. */
	public boolean isExpired()
	{
		// 0 means no expiry, so lExpiredtime 0 never counts as expired.
		return lExpiredtime > 0 && lExpiredtime < System.currentTimeMillis();
	}

	/** Sets lExpiredtime from the text expiredtime (yyyy-MM-dd, end of that day); "" clears it. */
	public void updateExpiredTime()
	{
		if (expiredtime == null || expiredtime.trim().equals(""))
		{
			lExpiredtime = 0;
			return;
		}
		try
		{
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd");
			// The parsed date is midnight at the start of that day in the default time zone;
			// adding 24 × 3600 × 1000 − 1 = 86,399,999 ms moves it to the last millisecond of the
			// same day, so the account expires only once that whole day has passed.
			lExpiredtime = sdf.parse(expiredtime.trim()).getTime() + 24L * 3600 * 1000 - 1;
		}
		catch (Exception e)
		{
			// An unparsable text clears the expiry instead of throwing, so the account then does
			// not expire.
			lExpiredtime = 0;
		}
	}

	public int getFm_upload_size()
	{
		return fm_upload_size;
	}
}
