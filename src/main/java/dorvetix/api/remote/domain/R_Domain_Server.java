/*
 * Handles the remote API's domain administration for the mail server, with static create, delete,
 * read and update operations on the shared DomainList. Each operation takes either a raw request
 * string, parsed into a ConfParam, or an HttpServletRequest, and reads fields through
 * RemoteApiUtil.getValue with keys of the form "request.property.X". The input type also picks the
 * reply format: string input gets an XML <response><result>…</result></response> envelope, and
 * servlet input gets a bare word such as "ok" or "fail". Changes go to the Domain objects held by
 * DomainList and are persisted with dl.save, and each operation writes entries to
 * MailMain.s_ApiLog in the language set by ServerConf.i_LOG_LANGUAGE.
 */
package dorvetix.api.remote.domain;

import javax.servlet.http.HttpServletRequest;

import dorvetix.api.remote.RemoteAPIServer;
import dorvetix.api.remote.RemoteApiUtil;
import dorvetix.util.ConfParam;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.DomainList;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * Stateless; every method is static and works on the DomainList returned by
 * DomainList.getDomainList(), so the response constants and ACTION_UPDATE_* names come from
 * R_Domain.
 */
public class R_Domain_Server extends R_Domain {

	/**
	 * Builds a Domain from the request, rejects invalid or already-listed names, creates it on
	 * disk with makeDomain, then registers and saves it. Returns "ok"/general OK, "exist", "fail"
	 * or "domainnameinvaild", each in XML or plain form, and returns null when the request string
	 * cannot be parsed.
	 */
	public static String doCreateDomain(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;

		// A String request is parsed as configuration text; an OpenString result of 1 means the
		// parse failed, and the caller gets null instead of an error response. For any other input
		// type objSource stays null and bXml stays true.
		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		DomainList dl = DomainList.getDomainList();
		Domain dm = new Domain();
		dm.DomainName = RemoteApiUtil.getValue(objSource, "request.property.DomainName");
		// Names are stored in lower case, so "Example.COM" becomes "example.com"; dl.find and the
		// HELO default below both use this lowered form.
		dm.DomainName = dm.DomainName.toLowerCase();

		// Validation runs before any other field is read, so an invalid name produces no log entry
		// and no change to the list.
		if (!Util.checkNameVaild(dm.DomainName)) {
			String strReturn = null;
			if (bXml) {
				strReturn = "<response><result>domainnameinvaild</result></response>";
			} else {
				strReturn = "domainnameinvaild";
			}
			return strReturn;
		}
		dm.DomainDesc = RemoteApiUtil.getValue(objSource, "request.property.DomainDesc");
		dm.HeloDomain = RemoteApiUtil.getValue(objSource, "request.property.HeloDomain");
		// An empty HELO name falls back to "mail." plus the domain, e.g. "mail.example.com".
		if (dm.HeloDomain.equals(""))
			dm.HeloDomain = "mail." + dm.DomainName;
		dm.NoteTime = RemoteApiUtil.getValue(objSource, "request.property.NoteTime");
		dm.NoteAddress = RemoteApiUtil.getValue(objSource, "request.property.NoteAddress");
		dm.iUsers = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.iUsers"));
		// Only 2 is kept as a state; any other number, including 0 from a missing or unparsable
		// value, is stored as 1. The update path applies the same mapping.
		int iState = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.iState"));
		if (iState == 2)
			dm.iState = 2;
		else
			dm.iState = 1;
		dm.total_mailbox_size = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.total_mailbox_size"));
		dm.bDefault = Util.getBool4String(RemoteApiUtil.getValue(objSource, "request.property.bDefault"));
		dm.bNoteSetDisable = Util.getBool4String(RemoteApiUtil.getValue(objSource, "request.property.bNoteSetDisable"));
		dm.bSmsEnable = Util.getBool4String(RemoteApiUtil.getValue(objSource, "request.property.bSmsEnable"));
		dm.daymails = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.daymails"));
		dm.sendmail_freq = RemoteApiUtil.getValue(objSource, "request.property.sendmail_freq");
		dm.enable_monitor = Util.getBool4String(RemoteApiUtil.getValue(objSource, "request.property.enable_monitor"));
		dm.bEnableReg = Util.getBool4String(RemoteApiUtil.getValue(objSource, "request.property.bEnableReg"));

		dm.enable = RemoteApiUtil.getValue(objSource, "request.property.enable");
		dm.enable_smtp = RemoteApiUtil.getValue(objSource, "request.property.enable_smtp");
		dm.enable_pop3 = RemoteApiUtil.getValue(objSource, "request.property.enable_pop3");
		dm.enable_imap4 = RemoteApiUtil.getValue(objSource, "request.property.enable_imap4");
		dm.enable_webaccess = RemoteApiUtil.getValue(objSource, "request.property.enable_webaccess");
		dm.enable_webaccess = RemoteApiUtil.getValue(objSource, "request.property.enable_webaccess");
		dm.enable_localdomain = RemoteApiUtil.getValue(objSource, "request.property.enable_localdomain");

		dm.max_mailbox_size = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.max_mailbox_size"));
		dm.max_mailbox_msgs = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.max_mailbox_msgs"));

		// -2: domain already exists, -1: creation failed
		int iRet = 0;
		if (dl.find(dm.DomainName) != null) {
            iRet = -2;
        }
		// makeDomain runs only when the name is not already listed, so an existing domain is never
		// rebuilt; a false return marks the request as failed before anything is added to the
		// list.
		if (iRet == 0 && !dm.makeDomain("")) {
            iRet = -1;
        }

		// This "create" entry is written whatever iRet is, so it also appears for "exist" and
		// "fail" outcomes; only the success entry below confirms creation.
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_ApiLog.log("0", 4, 2010, "新创建域： " + dm.DomainName);
		} else {
			MailMain.s_ApiLog.log("0", 4, 2010, " create domain " + dm.DomainName);
		}

		if (iRet == 0) {
			// The domain joins the in-memory list before save is attempted. The catch below only
			// changes the result code and leaves this entry in place.
			dl.alDomain.add(dm);

			try {
				dl.save(dm, "new");

				if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
					MailMain.s_ApiLog.log("0", 4, 2010, "成功创建域： " + dm.DomainName);
				} else {
					MailMain.s_ApiLog.log("0", 4, 2010, "success to create domain " + dm.DomainName);
				}

			} catch (Exception e) {
				// Any exception from save turns the reply into "fail"; the exception itself is not
				// logged.
				iRet = -1;
			}
		}

		// Maps iRet to the reply: 0 gives OK, -2 gives "exist" and -1 gives "fail", each in XML or
		// plain form as chosen by bXml.
		String strReturn = null;
		if (iRet == 0) {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralOk();
			} else {
				strReturn = "ok";
			}
		} else {
			if (iRet == -2) {
				if (bXml) {
					strReturn = "<response><result>exist</result></response>";
				} else {
					strReturn = "exist";
				}
			} else if (iRet == -1) {
				if (bXml) {
					strReturn = "<response><result>fail</result></response>";
				} else {
					strReturn = "fail";
				}
			}
		}

		return strReturn;
	}

	/**
	 * Deletes a single domain by name through DomainAdmin.delete. Returns OK whenever the name
	 * passes validation, because no result from the delete call is checked, and returns null when
	 * the request string cannot be parsed.
	 */
	public static String doDeleteDomain(Object objRequest) {
		Object objSource = null;
		boolean bXml = true;

		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		String domainname = RemoteApiUtil.getValue(objSource, "request.property.DomainName");
		// The lower-case form is used only for this check; the name goes on to DomainAdmin.delete
		// exactly as the request supplied it.
		if (domainname == null || !Util.checkNameVaild(domainname.toLowerCase())) {
			String strReturn = null;
			if (bXml) {
				strReturn = "<response><result>domainnameinvaild</result></response>";
			} else {
				strReturn = "domainnameinvaild";
			}
			return strReturn;
		}
		// DomainAdmin.delete takes an array of names, so the single name is wrapped in a
		// one-element array.
		String[] domains = new String[1];
		domains[0] = domainname;

		DomainAdmin.delete(domains);

		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_ApiLog.log("0", 4, 2010, " 删除域名： " + domainname);
		} else {
			MailMain.s_ApiLog.log("0", 4, 2010, " del domain " + domainname);
		}

		// OK is returned unconditionally at this point, even if no domain with that name existed.
		String strReturn = null;
		if (bXml) {
			strReturn = RemoteAPIServer.getGeneralOk();
		} else {
			strReturn = "ok";
		}

		return strReturn;
	}

	/**
	 * Reports one domain's settings as an XML property list. The reply is XML for both input
	 * types; only the not-found reply differs, with "fail" inside an XML envelope for string input
	 * and the bare word "noexist" for servlet input.
	 */
	public static String doGetDomain(Object objRequest) {

		Object objSource = null;
		boolean bXml = true;

		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		DomainList dl = DomainList.getDomainList();
		String domainname = null;
		// Reads the key "request.property.domain", not the "DomainName" key used by the other
		// operations, and does not lower-case it before lookup.
		domainname = RemoteApiUtil.getValue(objSource, "request.property.domain");
		
		// A missing domain makes find return null, which is handled just below before any field is
		// read.
		Domain tempDomain = dl.find(domainname);

		String strReturn = "";
		if (tempDomain == null) {
			if (bXml) {
				strReturn = "<response><result>fail</result></response>";
			} else {
				strReturn = "noexist";
			}

			return strReturn;
		}

		// Elements are appended in a fixed order inside <property>. The user count comes from
		// getUserNum(), while every other value is read from the Domain's fields.
		StringBuffer sbXml = new StringBuffer();
		sbXml.append("<response>");

		sbXml.append("<result>");
		sbXml.append("ok");
		sbXml.append("</result>");

		sbXml.append("<property>");

		sbXml.append("<DomainName>");
		sbXml.append(tempDomain.DomainName);
		sbXml.append("</DomainName>");
		int usernum = tempDomain.getUserNum();

		sbXml.append("<usernum>");
		sbXml.append("" + usernum);
		sbXml.append("</usernum>");

		sbXml.append("<usernum>");
		sbXml.append("" + usernum);
		sbXml.append("</usernum>");
		sbXml.append("<DomainDesc>");
		// Only the description is passed through htmlspecialchars; the other text fields are
		// written into the XML as stored.
		sbXml.append(Util.htmlspecialchars(tempDomain.DomainDesc, false, false));
		sbXml.append("</DomainDesc>");
		sbXml.append("<HeloDomain>");
		sbXml.append(tempDomain.HeloDomain);
		sbXml.append("</HeloDomain>");
		sbXml.append("<NoteTime>");
		sbXml.append(tempDomain.NoteTime);
		sbXml.append("</NoteTime>");
		sbXml.append("<NoteAddress>");
		sbXml.append(tempDomain.NoteAddress);
		sbXml.append("</NoteAddress>");
		sbXml.append("<iUsers>");
		sbXml.append("" + tempDomain.iUsers);
		sbXml.append("</iUsers>");
		sbXml.append("<iState>");
		sbXml.append("" + tempDomain.iState);
		sbXml.append("</iState>");
		sbXml.append("<total_mailbox_size>");
		sbXml.append("" + tempDomain.total_mailbox_size);
		sbXml.append("</total_mailbox_size>");
		sbXml.append("<total_fm_size>");
		sbXml.append("" + tempDomain.total_fm_size);
		sbXml.append("</total_fm_size>");
		sbXml.append("<fm_upload_size>");
		sbXml.append("" + tempDomain.fm_upload_size);
		sbXml.append("</fm_upload_size>");
		sbXml.append("<wm_max_attachment_size>");
		sbXml.append("" + tempDomain.wm_max_attachment_size);
		sbXml.append("</wm_max_attachment_size>");
		sbXml.append("<bDefault>");

		// bDefault, bNoteSetDisable and bSmsEnable are written through Util.getStr4Bool.
		sbXml.append(Util.getStr4Bool(tempDomain.bDefault));

		sbXml.append("</bDefault>");
		sbXml.append("<bNoteSetDisable>");
		sbXml.append(Util.getStr4Bool(tempDomain.bNoteSetDisable));
		sbXml.append("</bNoteSetDisable>");
		sbXml.append("<bSmsEnable>");
		sbXml.append(Util.getStr4Bool(tempDomain.bSmsEnable));
		sbXml.append("</bSmsEnable>");
		sbXml.append("<daymails>");
		sbXml.append("" + tempDomain.daymails);
		sbXml.append("</daymails>");
		sbXml.append("<sendmail_freq>");
		sbXml.append("" + tempDomain.sendmail_freq);
		sbXml.append("</sendmail_freq>");
		sbXml.append("<enable_monitor>");
		// enable_monitor and bEnableReg are written by string concatenation instead of
		// getStr4Bool, so their text form follows Java's conversion of the field's type.
		sbXml.append("" + tempDomain.enable_monitor);
		sbXml.append("</enable_monitor>");
		sbXml.append("<bEnableReg>");
		sbXml.append("" + tempDomain.bEnableReg);
		sbXml.append("</bEnableReg>");
		sbXml.append("</property>");

		sbXml.append("</response>");

		return sbXml.toString();
	}

	/**
	 * Edits fields of an existing domain in place and then saves it with the "edit" mode. Returns
	 * OK or "fail" in the format set by bXml, and returns null when the request string cannot be
	 * parsed.
	 */
	public static String doUpdateDomain(Object objRequest) {

		Object objSource = null;
		boolean bXml = true;

		if (objRequest instanceof String) {
			ConfParam tempCF = new ConfParam();
			if (tempCF.OpenString((String) objRequest) == 1) {
				return null;
			}
			objSource = tempCF;
		} else if (objRequest instanceof HttpServletRequest) {
			objSource = objRequest;
			bXml = false;
		}

		DomainList dl = DomainList.getDomainList();

		String domainname = null;
		domainname = RemoteApiUtil.getValue(objSource, "request.property.DomainName");
		// Lower-cases the name to match how doCreateDomain stores names, so "Example.COM" finds
		// "example.com".
		domainname = domainname.toLowerCase();
		Domain dm = dl.find(domainname);

		// Both not-found and the missing-actiontype check below answer with the XML fail envelope,
		// even for servlet requests.
		if (dm == null) {
			return "<response><result>fail</result></response>";
		}

		// For string requests, actiontype lists which fields to change. For servlet requests it
		// must only be present, because field presence is decided per parameter.
		String actiontype = RemoteApiUtil.getValue(objSource, "request.actiontype");
		if (actiontype == null && !bXml) {
			return "<response><result>fail</result></response>";
		}

		// XML requests only update the fields named in actiontype; HTTP requests update every parameter present
		if (bXml) {
			// Matching uses indexOf substring search, so actiontype can name several fields in any
			// order and with any separator. A field not named keeps its current value even if the
			// request supplies one.
			if (actiontype.indexOf(ACTION_UPDATE_DomainDesc) != -1) {
				dm.DomainDesc = RemoteApiUtil.getValue(objSource, "request.property.DomainDesc");
			}
		} else {

			HttpServletRequest request = (HttpServletRequest) objSource;

			// Servlet text values are passed through Util.formatRequest using the server's OS and
			// SysConts.New_InCharSet before storing. The numeric and flag parameters further down
			// skip this step, except iUsers.
			String strRet =  request.getParameter("request.property.DomainDesc");
			if (strRet != null) {
				dm.DomainDesc = Util.formatRequest(strRet, MailMain.s_os, SysConts.New_InCharSet);	
			}

		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_HeloDomain) != -1) {
				dm.HeloDomain = RemoteApiUtil.getValue(objSource, "request.property.HeloDomain");
				if (dm.HeloDomain.equals(""))
					dm.HeloDomain = "mail." + dm.DomainName;

			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.HeloDomain");
			if (strRet != null) {
				dm.HeloDomain = Util.formatRequest(strRet, MailMain.s_os, SysConts.New_InCharSet);
			}
			// This empty check runs whether or not the parameter was sent, so a domain whose
			// stored HELO name is empty gets "mail." plus its name on any servlet update.
			if (dm.HeloDomain.equals("")) {
                dm.HeloDomain = "mail." + dm.DomainName;
            }
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_NoteTime) != -1)
				dm.NoteTime = RemoteApiUtil.getValue(objSource, "request.property.NoteTime");
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.NoteTime");
			if (strRet != null) {
				dm.NoteTime = Util.formatRequest(strRet, MailMain.s_os, SysConts.New_InCharSet);
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_NoteAddress) != -1)
				dm.NoteAddress = RemoteApiUtil.getValue(objSource, "request.property.NoteAddress");
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.NoteAddress");
			if (strRet != null) {
				dm.NoteAddress = Util.formatRequest(strRet, MailMain.s_os, SysConts.New_InCharSet);
			}
		}
		if (bXml) {
			// As with every XML branch, the value is read only when the field is named; a named
			// field that is absent from the request gets whatever getValue and the converter
			// return for it.
			if (actiontype.indexOf(ACTION_UPDATE_Users) != -1)
				dm.iUsers = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.iUsers"));
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.iUsers");
			if (strRet != null) {
				dm.iUsers = Util.getInt4String(Util.formatRequest(strRet, MailMain.s_os, SysConts.New_InCharSet));
			}
		}
		// The state uses the same 2-or-else-1 mapping as creation, so "2" gives 2 and "0", "3" or
		// garbage gives 1.
		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_State) != -1) {
				int iState = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.iState"));
				if (iState == 2)
					dm.iState = 2;
				else
					dm.iState = 1;
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.iState");
			if (strRet != null) {
				int iState = Util.getInt4String(strRet);
				if (iState == 2)
					dm.iState = 2;
				else
					dm.iState = 1;
			}
		}

		// Size and count limits are parsed with Util.getInt4String for both input types; in the
		// servlet branch a present but empty parameter still overwrites the stored value.
		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_Total_Mailbox_Size) != -1) {
				dm.total_mailbox_size = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.total_mailbox_size"));
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.total_mailbox_size");

			if (strRet != null) {
				dm.total_mailbox_size = Util.getInt4String(strRet);
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_total_fm_size) != -1) {
				dm.total_fm_size = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.total_fm_size"));
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.total_fm_size");

			if (strRet != null) {
				dm.total_fm_size = Util.getInt4String(strRet);
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_fm_upload_size) != -1) {
				dm.fm_upload_size = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.fm_upload_size"));
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.fm_upload_size");
			if (strRet != null) {
				dm.fm_upload_size = Util.getInt4String(strRet);
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_wm_max_attachment_size) != -1) {
				dm.wm_max_attachment_size = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.wm_max_attachment_size"));
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.wm_max_attachment_size");
			if (strRet != null) {
				dm.wm_max_attachment_size = Util.getInt4String(strRet);
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_bDefault) != -1)
				dm.bDefault = Util.getBool4String(RemoteApiUtil.getValue(objSource, "request.property.bDefault"));
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.bDefault");
			if (strRet != null) {
				dm.bDefault = Util.getBool4String(strRet);
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_NoteSetDisable) != -1) {
				dm.bNoteSetDisable = Util.getBool4String(RemoteApiUtil.getValue(objSource, "request.property.bNoteSetDisable"));
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.bNoteSetDisable");

			if (strRet != null) {
				dm.bNoteSetDisable = Util.getBool4String(strRet);
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_SmsEnable) != -1)
				dm.bSmsEnable = Util.getBool4String(RemoteApiUtil.getValue(objSource, "request.property.bSmsEnable"));
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.bSmsEnable");

			if (strRet != null) {
				dm.bSmsEnable = Util.getBool4String(strRet);
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_bEnableReg) != -1)
				dm.bEnableReg = Util.getBool4String(RemoteApiUtil.getValue(objSource, "request.property.bEnableReg"));
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.bEnableReg");

			if (strRet != null) {
				dm.bEnableReg = Util.getBool4String(strRet);
			}
		}

		// The enable_* service switches are kept as strings, copied exactly as received with no
		// conversion or charset formatting.
		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_enable) != -1) {
				dm.enable = RemoteApiUtil.getValue(objSource, "request.property.enable");
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.enable");

			if (strRet != null) {
				dm.enable = strRet;
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_enable_smtp) != -1) {
				dm.enable_smtp = RemoteApiUtil.getValue(objSource, "request.property.enable_smtp");
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.enable_smtp");
			if (strRet != null) {
				dm.enable_smtp = strRet;
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_enable_pop3) != -1) {
				dm.enable_pop3 = RemoteApiUtil.getValue(objSource, "request.property.enable_pop3");
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.enable_pop3");
			if (strRet != null) {
				dm.enable_pop3 = strRet;
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_enable_imap4) != -1) {
				dm.enable_imap4 = RemoteApiUtil.getValue(objSource, "request.property.enable_imap4");
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.enable_imap4");
			if (strRet != null) {
				dm.enable_imap4 = strRet;
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_enable_webaccess) != -1) {
				dm.enable_webaccess = RemoteApiUtil.getValue(objSource, "request.property.enable_webaccess");
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.enable_webaccess");
			if (strRet != null) {
				dm.enable_webaccess = strRet;
			}

		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_enable_localdomain) != -1) {
				dm.enable_localdomain = RemoteApiUtil.getValue(objSource, "request.property.enable_localdomain");
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.enable_localdomain");
			if (strRet != null) {
				dm.enable_localdomain = strRet;
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_max_mailbox_size) != -1) {
				dm.max_mailbox_size = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.max_mailbox_size"));
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.max_mailbox_size");
			if (strRet != null) {
				dm.max_mailbox_size = Util.getInt4String(strRet);
			}
		}

		if (bXml) {
			if (actiontype.indexOf(ACTION_UPDATE_max_mailbox_msgs) != -1) {
				dm.max_mailbox_msgs = Util.getInt4String(RemoteApiUtil.getValue(objSource, "request.property.max_mailbox_msgs"));
			}
		} else {
			HttpServletRequest request = (HttpServletRequest) objSource;
			String strRet = request.getParameter("request.property.max_mailbox_msgs");
			if (strRet != null) {
				dm.max_mailbox_msgs = Util.getInt4String(strRet);
			}
		}

		// At this point dm already holds the new values in memory, because it is the object held
		// by the list, not a copy. The save below only persists them.
		int iRet = 0;
		if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
			MailMain.s_ApiLog.log("0", 4, 2010, "修改域名 " + domainname);
		} else {
			MailMain.s_ApiLog.log("0", 4, 2010, "update domain " + domainname);
		}

		// A save exception is the only failure this method reports after lookup; it sets iRet to
		// -1, which becomes "fail", while the in-memory edits made above stay in place.
		try {
			dl.save(dm, "edit");
			if (ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE) {
				MailMain.s_ApiLog.log("0", 4, 2010, "成功更新域名 " + domainname);
			} else {
				MailMain.s_ApiLog.log("0", 4, 2010, "success to update domain " + domainname);
			}
		} catch (Exception e) {
			iRet = -1;
		}

		String strReturn = null;
		if (iRet == 0) {
			if (bXml) {
				strReturn = RemoteAPIServer.getGeneralOk();
			} else {
				strReturn = "ok";
			}
		} else {
			if (iRet == -1) {
				if (bXml) {
					strReturn = "<response><result>fail</result></response>";
				} else {
					strReturn = "fail";
				}
			}
		}

		return strReturn;
	}

}
