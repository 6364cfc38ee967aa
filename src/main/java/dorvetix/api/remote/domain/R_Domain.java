/*
 * Builds and sends domain requests for the remote API: create and update send every field of
 * m_domain, while delete sends only the name. Each public method encodes its pairs through
 * RemoteApiUtil.encodeRequest, posts them with executeRequest and maps the reply through
 * getResultCode.
 */
package dorvetix.api.remote.domain;

import dorvetix.api.remote.Env;
import dorvetix.api.remote.RemoteApiUtil;
import dorvetix.util.Util;
import dorvetix.web.Domain;

/**
 * Remote API client for domains (served by R_Domain_Server). m_domain carries the domain sent.
 * Return codes: 0 ok, -1 no reply from the server, 1 the domain does not exist, 2 it exists
 * already, 3 fail (also an invalid domain name).
 */
public class R_Domain
{
	/**
	 * Sent both as the request class and inside the XML.
	 */
	public static String m_classname = "R_Domain";

	public static String ACTION_CreateDomain	= "CreateDomain";
	public static String ACTION_DeleteDomain	= "DeleteDomain";
	public static String ACTION_UpdateDomain	= "UpdateDomain";

	/**
	 * Field codes of an update; an actiontype is one or several of them joined, the server
	 * changes the fields whose code it contains. Each code is one distinct character.
	 */
	public static String ACTION_UPDATE_DomainDesc				= "A";
	/**
	 * Codes combine by concatenation, so changing the description and the state is "A" + "F" =
	 * "AF".
	 */
	public static String ACTION_UPDATE_HeloDomain				= "B";
	public static String ACTION_UPDATE_NoteTime					= "C";
	public static String ACTION_UPDATE_NoteAddress				= "D";
	public static String ACTION_UPDATE_Users					= "E";
	public static String ACTION_UPDATE_State					= "F";
	public static String ACTION_UPDATE_Total_Mailbox_Size		= "G";
	public static String ACTION_UPDATE_total_fm_size			= "H";
	public static String ACTION_UPDATE_fm_upload_size			= "I";
	public static String ACTION_UPDATE_wm_max_attachment_size	= "J";
	public static String ACTION_UPDATE_bDefault					= "K";
	public static String ACTION_UPDATE_NoteSetDisable			= "L";
	public static String ACTION_UPDATE_SmsEnable				= "M";
	public static String ACTION_UPDATE_bEnableReg				= "N";
	public static String ACTION_UPDATE_enable					= "O";
	public static String ACTION_UPDATE_enable_smtp				= "P";
	public static String ACTION_UPDATE_enable_pop3				= "Q";
	public static String ACTION_UPDATE_enable_imap4				= "R";
	public static String ACTION_UPDATE_enable_webaccess			= "S";
	public static String ACTION_UPDATE_enable_localdomain		= "T";
	public static String ACTION_UPDATE_max_mailbox_size			= "U";
	public static String ACTION_UPDATE_max_mailbox_msgs			= "V";

	/**
	 * Must be set before createDomain or updateDomain; while it is null they return 3 without
	 * contacting the server.
	 */
	public Domain m_domain = null;

	public static int createDomain(Env env, R_Domain rd)
	{
		if (rd == null || rd.m_domain == null)
			return 3;
		return call(env, ACTION_CreateDomain, null, rd.encodeDomain());
	}

	public static int updateDomain(Env env, R_Domain rd, String actiontype)
	{
		if (rd == null || rd.m_domain == null)
			return 3;
		// A null actiontype is sent as an empty element rather than left out, because
		// encodeRequest omits the element only for null; the server then sees no field codes.
		return call(env, ACTION_UpdateDomain, actiontype == null ? "" : actiontype, rd.encodeDomain());
	}

	public static int deleteDomain(Env env, String domainname)
	{
		// Only the name is needed, so no R_Domain instance is involved.
		return call(env, ACTION_DeleteDomain, null, new String[] { "DomainName", domainname });
	}

	/**
	 * Sends every field whatever the actiontype is. Numbers go through String.valueOf, booleans
	 * through Util.getStr4Bool, and null strings become empty elements. The pair order fixes the
	 * element order in the XML.
	 */
	private String[] encodeDomain()
	{
		Domain dm = m_domain;
		return new String[] {
			"DomainName", dm.DomainName,
			"DomainDesc", dm.DomainDesc,
			"HeloDomain", dm.HeloDomain,
			"NoteTime", dm.NoteTime,
			"NoteAddress", dm.NoteAddress,
			"iUsers", String.valueOf(dm.iUsers),
			"iState", String.valueOf(dm.iState),
			"total_mailbox_size", String.valueOf(dm.total_mailbox_size),
			"total_fm_size", String.valueOf(dm.total_fm_size),
			"fm_upload_size", String.valueOf(dm.fm_upload_size),
			"wm_max_attachment_size", String.valueOf(dm.wm_max_attachment_size),
			"bDefault", Util.getStr4Bool(dm.bDefault),
			"bNoteSetDisable", Util.getStr4Bool(dm.bNoteSetDisable),
			"bSmsEnable", Util.getStr4Bool(dm.bSmsEnable),
			"daymails", String.valueOf(dm.daymails),
			"sendmail_freq", dm.sendmail_freq,
			"enable_monitor", Util.getStr4Bool(dm.enable_monitor),
			"bEnableReg", Util.getStr4Bool(dm.bEnableReg),
			"enable", dm.enable,
			"enable_smtp", dm.enable_smtp,
			"enable_pop3", dm.enable_pop3,
			"enable_imap4", dm.enable_imap4,
			"enable_webaccess", dm.enable_webaccess,
			"enable_localdomain", dm.enable_localdomain,
			"max_mailbox_size", String.valueOf(dm.max_mailbox_size),
			"max_mailbox_msgs", String.valueOf(dm.max_mailbox_msgs) };
	}

	private static int call(Env env, String action, String actiontype, String[] nameValues)
	{
		String strXml = RemoteApiUtil.encodeRequest(m_classname, action, actiontype, nameValues);
		return RemoteApiUtil.getResultCode(RemoteApiUtil.executeRequest(env, m_classname, action, strXml));
	}
}
