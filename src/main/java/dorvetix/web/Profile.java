/*
 * Handles web requests that change a logged-in mail user's settings, profile, signatures and
 * passwords, plus one request that returns the profile as JSON. Every handler first resolves the
 * MailSession and its UserInfo, and stops early with "info.nologin" or "info.loginfail", sent as
 * an Ajax failure or an info page. The handlers change the in-memory objects held by the session
 * (UserModule, UserProfile, the signature store and the account). They then persist them, using
 * the MySQL methods when ServerConf.i_AUTHTYPE is 0 and save() otherwise. Save failures are only
 * printed, so the success response is still sent.
 */
package dorvetix.web;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.log.UserLog;
import dorvetix.util.Password;
import dorvetix.util.Signature;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.webcluster.client.ClusterUserNotify;

/**
 * Holds only static request handlers, so the public constructor creates no state.
 */
public class Profile {
	public Profile() {
	}

	/**
	 * Plain form-post entry point, which passes bAjax false and type 0, so both the profile block
	 * and the signature block run and the reply is an info page.
	 */
	public static void update(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		update(false, request, response, 0);
	}

	/**
	 * iUpdateType picks the blocks that run: 0 runs profile and signature, 1 runs profile only, 2
	 * adds or edits a signature, 3 sets the default signature, and 4 deletes signatures. The
	 * signature and module saves and a success response run for any value, including values
	 * outside 0..4.
	 */
	public static void update(boolean bAjax, HttpServletRequest request, HttpServletResponse response, int iUpdateType) throws ServletException, IOException {
		// A null session means the request carries no login.
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			if (bAjax) {
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            }
            else {
			    XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
            }
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
            if (bAjax) {
                AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
            }
            else {
		        XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
            }
			return;
		}

        // Types 0 and 1 rebuild the mail settings and personal profile from request parameters,
        // then persist the profile and mirror it into the system address book.
        if ((iUpdateType == 0) || (iUpdateType == 1)) {
            String str_items = request.getParameter("items");
            str_items = dorvetix.util.Util.formatRequest(str_items, MailMain.s_os, SysConts.New_InCharSet);
            // Integer.parseInt runs before either assignment, so a missing or non-numeric "items"
            // throws first and leaves both copies unchanged. For example, items=20 sets both to
            // 20, and items=abc changes neither.
            try {
		    userinfo.profile.items = Integer.parseInt(str_items); 
            userinfo.setItems(Integer.parseInt(str_items));
            } catch (Exception e) {}
            
            // These boolean and numeric settings are assigned whether or not the parameter was
            // sent, so a form that omits one overwrites it with whatever Util.getBool4String or
            // getInt4String gives for that input.
            String  default_savedraft               = request.getParameter("default_savedraft");
            default_savedraft       = dorvetix.util.Util.formatRequest( default_savedraft, MailMain.s_os, SysConts.New_InCharSet );
            userinfo.account.m_UserModule.default_savedraft = Util.getBool4String(default_savedraft);
            
			String  default_notification             = request.getParameter("default_notification");
			default_notification = dorvetix.util.Util.formatRequest( default_notification, MailMain.s_os, SysConts.New_InCharSet );
            userinfo.account.m_UserModule.default_notification = Util.getBool4String(default_notification);
            
			String  save_client_sentmail             = request.getParameter("save_client_sentmail");
			save_client_sentmail = dorvetix.util.Util.formatRequest( save_client_sentmail, MailMain.s_os, SysConts.New_InCharSet );
            userinfo.account.m_UserModule.save_client_sentmail = Util.getBool4String(save_client_sentmail);
            
			String  default_composecharset          = request.getParameter("default_composecharset");
			default_composecharset = dorvetix.util.Util.formatRequest( default_composecharset, MailMain.s_os, SysConts.New_InCharSet );
            userinfo.account.m_UserModule.default_composecharset = default_composecharset;
           
			String default_language = request.getParameter("default_language");
			default_language = dorvetix.util.Util.formatRequest( default_language, MailMain.s_os, SysConts.New_InCharSet );
            userinfo.account.m_UserModule.default_language = default_language;
            
			String mainpage = request.getParameter("mainpage");
			mainpage = dorvetix.util.Util.formatRequest( mainpage, MailMain.s_os, SysConts.New_InCharSet);
			userinfo.account.m_UserModule.mainpage = Util.getInt4String(mainpage);
            
            
			String  clean_spamvirus_interval        = request.getParameter("clean_spamvirus_interval");
            clean_spamvirus_interval = dorvetix.util.Util.formatRequest( clean_spamvirus_interval, MailMain.s_os, SysConts.New_InCharSet );
            userinfo.account.m_UserModule.clean_spamvirus_interval = Util.getInt4String(clean_spamvirus_interval);
            
            String composer_autosave_interval = request.getParameter("composer_autosave_interval");
            composer_autosave_interval = dorvetix.util.Util.formatRequest( composer_autosave_interval, MailMain.s_os, SysConts.New_InCharSet );
            userinfo.account.m_UserModule.composer_autosave_interval = Util.getInt4String(composer_autosave_interval);


			// composer_disable and disable_fy change only when the parameter is present and
			// non-empty, so a form without those controls keeps the stored values.
			String scomposer_disable = request.getParameter("composer_disable");
			if ((scomposer_disable != null) && (!"".equals(scomposer_disable)))
			{
				userinfo.account.m_UserModule.composer_disable = Util.getBool4String(scomposer_disable);
			}
    	
			String sdisable_fy = request.getParameter("disable_fy");
			if ((sdisable_fy != null) && (!"".equals(sdisable_fy)))
			{
				userinfo.account.m_UserModule.disable_fy = Util.getBool4String(sdisable_fy);
			}   	
      	
			
			String clean_mail_interval       = request.getParameter("clean_mail_interval");
            clean_mail_interval = dorvetix.util.Util.formatRequest( clean_mail_interval, MailMain.s_os, SysConts.New_InCharSet );
            userinfo.account.m_UserModule.clean_mail_interval = Util.getInt4String(clean_mail_interval);
            
			String clean_mail_interval_send    = request.getParameter("clean_mail_interval_send");
            clean_mail_interval_send = dorvetix.util.Util.formatRequest( clean_mail_interval_send, MailMain.s_os, SysConts.New_InCharSet );
            userinfo.account.m_UserModule.clean_mail_interval_send = Util.getInt4String(clean_mail_interval_send);
			
			
			// The alias is assigned unconditionally, unlike the profile fields below.
			String alias = WebUtil.getParameter(request, bAjax, "alias");
			userinfo.account.m_UserModule.alias = alias;

			// Each profile field is overwritten only when getParameter_null returns non-null, so a
			// partial form leaves the unsent fields as they were.
			String country = WebUtil.getParameter_null(request, bAjax, "country");
			if (country != null) userinfo.profile.country = country;

			String state_province = WebUtil.getParameter_null(request, bAjax, "state_province");
			if (state_province != null) userinfo.profile.state_province = state_province;

			String city = WebUtil.getParameter_null(request, bAjax, "city");
			if (city != null) userinfo.profile.city = city;

			String organization = WebUtil.getParameter_null(request, bAjax, "organization");
			if (organization != null) userinfo.profile.organization = organization;

			String department = WebUtil.getParameter_null(request, bAjax, "department");
			if (department != null) userinfo.profile.department = department;

			String address = WebUtil.getParameter_null(request, bAjax, "address");
			if (address != null) userinfo.profile.address = address;

			String postalcode = WebUtil.getParameter_null(request, bAjax, "postalcode");
			if (postalcode != null) userinfo.profile.postalcode = postalcode;

			String position = WebUtil.getParameter_null(request, bAjax, "position");
			if (position != null) userinfo.profile.position = position;

			String fax = WebUtil.getParameter_null(request, bAjax, "fax");
			if (fax != null) userinfo.profile.fax = fax;

			String telephone = WebUtil.getParameter_null(request, bAjax, "telephone");
			if (telephone != null) userinfo.profile.telephone = telephone;

			String mobile = WebUtil.getParameter_null(request, bAjax, "mobile");
			if (mobile != null) userinfo.profile.mobile = mobile;

			String first_name = WebUtil.getParameter_null(request, bAjax, "first_name");
			if (first_name != null) userinfo.profile.first_name = first_name;
    	
			String sec_email = WebUtil.getParameter_null(request, bAjax, "sec_email");
			// sec_email is assigned even when getParameter_null returns null, unlike the fields
			// above.
			userinfo.profile.sec_email = sec_email;    	

	    	
	    	
			try{
		    // If this save throws, the exception is only printed and the address-book update and
		    // success response still follow.
		    if (ServerConf.i_AUTHTYPE == 0) userinfo.profile.mysqlSave();
		    else                            userinfo.profile.save();
			}
			catch (Exception e) {
		 	e.printStackTrace();
			}

           	String absUserccount     = userinfo.getUid() + "@" + userinfo.domain;
        	String absName             = null;
        	first_name =  userinfo.profile.first_name;
            first_name =  (("".equals(first_name)) ? userinfo.getUid() : first_name ); 
        	absName             = (first_name != null && first_name.equals("")) ? absUserccount : 
                             	          (("\""+first_name+"\"") + " <" + absUserccount + ">");
        	        	
            // A system-type address-book record keyed by the full account, carrying the name, the
            // sort number and the first department name, so the shared directory shows the edited
            // profile.
            AddressBookBean abb = new AddressBookBean();
            abb.type = abb.ADDRESS_TYPE_SYS;
            
       
            abb.setUserAccount(absUserccount);
            abb.setAccount(userinfo.domain);
            abb.setName(first_name);
            abb.setAddress(absName);
            abb.setSortno(userinfo.profile.iSortno);
            abb.setOrgname(userinfo.account.m_UserDepartments.getFirstDepartmentName());
            AddressBookSearchDB.update(abb);

            // The same event is written to the system log in Chinese or English according to the
            // log language. The per-user action log is written only when b_SYS_LOG_USERACTION is
            // on.
            if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                    MailMain.s_log.log("0", 2, 12596, userinfo.getUseraccount_str() + " 修改个人信息");
                    
                    if( ServerConf.b_SYS_LOG_USERACTION )
                    {
                            UserLog.log( userinfo, userinfo.getUseraccount_str() + " 修改个人信息" );
                    }
            }
            else
            {
                    MailMain.s_log.log("0", 2, 12596, userinfo.getUseraccount_str() + " update profile");
                    
                    if( ServerConf.b_SYS_LOG_USERACTION )
                    {
                            UserLog.log( userinfo, userinfo.getUseraccount_str() + " update profile" );
                    }
            }
        }

        // Types 0 and 2 add or edit one signature and record the default signature name from the
        // request.
        if ((iUpdateType == 0) || (iUpdateType == 2)) {
            String default_signature = WebUtil.getParameter(request, bAjax, "default_signature");
            userinfo.account.m_UserModule.default_signature = default_signature;
            Signature sign = null; 
            String signTitle = WebUtil.getParameter(request, bAjax, "signTitle");
            // The request-signature table is emptied, so after this block it holds only the
            // signature built from this request, under the key "sign".
            userinfo.us_signature.req_signature.clear();
            String signContent = WebUtil.getParameter(request, bAjax, "signContent");

        	// An existing signature with this title is edited in place. Otherwise a new Signature
        	// object is created.
        	sign = userinfo.us_signature.getSignature(signTitle);
        	if( sign != null ) {
                sign.name = signTitle;
        	   sign.content = signContent;
                if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                {
                    MailMain.s_log.log("0", 2, 12596, userinfo.getUseraccount_str() + " 修改了签名档:"+signTitle);
                    
                    if( ServerConf.b_SYS_LOG_USERACTION )
                    {
                            UserLog.log( userinfo, userinfo.getUseraccount_str() + " 修改了签名档:"+signTitle );
                    }
                }
                else
                {
                    MailMain.s_log.log("0", 2, 12596, userinfo.getUseraccount_str() + " update signature:"+signTitle);
                    
                    if( ServerConf.b_SYS_LOG_USERACTION )
                    {
                            UserLog.log( userinfo, userinfo.getUseraccount_str() + " update signature:"+signTitle );
                    }
                }
        	}
        	else {
        	String signOldTitle = WebUtil.getParameter(request, bAjax, "signOldTitle");
        	
        	// A rename arrives as a new title that is not found plus a differing old title, and
        	// the old entry is removed first. For example, old "Work" and new "Office" deletes
        	// "Work" and creates "Office". An old title equal to the new one ignoring case deletes
        	// nothing.
        	if( signOldTitle != null && 
                !"".equals(signOldTitle) && !signOldTitle.equalsIgnoreCase(signTitle) )
        	{
                // With AUTHTYPE 0 the old signature is deleted in the database at once, and
                // otherwise it is only removed from the h_signature table, which the later save()
                // call persists.
                if (ServerConf.i_AUTHTYPE == 0) {
                    try{
                    userinfo.us_signature.mysqlDelSign(signOldTitle);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                    userinfo.us_signature.h_signature.remove(signOldTitle);
            }
        	sign = new Signature();
        	sign.name = signTitle;
        	sign.content = signContent;
                if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                {
                    MailMain.s_log.log("0", 2, 12596, userinfo.getUseraccount_str() + " 增加签名档:"+signTitle);
                    
                    if( ServerConf.b_SYS_LOG_USERACTION )
                    {
                            UserLog.log( userinfo, userinfo.getUseraccount_str() + " 增加签名档:"+signTitle );
                    }
                }
                else
                {
                    MailMain.s_log.log("0", 2, 12596, userinfo.getUseraccount_str() + " add signature:"+signTitle);
                    
                    if( ServerConf.b_SYS_LOG_USERACTION )
                    {
                            UserLog.log( userinfo, userinfo.getUseraccount_str() + " add signature:"+signTitle );
                    }
                }
        	}

			// 同步签名档 和编辑器内的内容
			// 图像将被存在服务器上
     		Enumeration enumx = ms.m_hsEditorUpload.keys();
     		String strUrl = null;
     		String strFileName = null;
			String imgPath = ms.getEditorTempPath();
			String imgFile = null;
 			String tmpSignContent = signContent;

			// Goes through this session's editor uploads (URL to stored file name). Each upload
			// whose URL occurs in the submitted content is attached to the signature from the
			// editor temp directory, and that URL is rewritten to the bare file name. For example,
			// content containing URL1 mapped to "a.png" gets "a.png" in place of URL1, and
			// tempPath/a.png is attached.
			while(enumx.hasMoreElements())
 			{
 				strUrl = (String)enumx.nextElement();
 				strFileName = (String)ms.m_hsEditorUpload.get(strUrl);
 				// The match is tested against the original content, while the replacements build
 				// up in tmpSignContent.
 				if( signContent.indexOf(strUrl) != -1 )
 				{
 					imgFile = new StringBuilder(String.valueOf(imgPath)).append(SysConts.FILE_SEPARATOR).append(strFileName).toString();
   		
 					try{
 						// If attaching throws, the replace below is skipped, so that image keeps
 						// its upload URL.
 						sign.addSignatureFile(strFileName, imgFile);
 						tmpSignContent = Util.replace( tmpSignContent, strUrl, strFileName );
					}
					catch (Exception e)
					{
					}
 				}
 			}
 			
 			// The rewritten content replaces whatever was set above, and the signature is then
 			// staged for the save that follows.
 			sign.content = tmpSignContent;
 			userinfo.us_signature.req_signature.put("sign", sign);
        }

        // Type 3 changes only the default-signature name taken from signTitle. No Signature object
        // is touched.
        if (iUpdateType == 3) {
            String  default_signature   = request.getParameter("signTitle");
            default_signature       = dorvetix.util.Util.formatRequest( default_signature, MailMain.s_os, SysConts.New_InCharSet );
            userinfo.account.m_UserModule.default_signature = default_signature;
            if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
            {
                MailMain.s_log.log("0", 2, 12596, userinfo.getUseraccount_str() + " 设置默认签名档:"+default_signature);
                
                if( ServerConf.b_SYS_LOG_USERACTION )
                {
                        UserLog.log( userinfo, userinfo.getUseraccount_str() + " 设置默认签名档:"+default_signature );
                }
            }
            else
            {
                MailMain.s_log.log("0", 2, 12596, userinfo.getUseraccount_str() + " set default signature:"+default_signature);
                
                if( ServerConf.b_SYS_LOG_USERACTION )
                {
                        UserLog.log( userinfo, userinfo.getUseraccount_str() + " set default signature:"+default_signature );
                }
            }
        } // if (iUpdateType == 3)

        // Type 4 deletes every signature named in a ";"-separated list. For example, "A;B" removes
        // A and B, and the log line records the whole string "A;B".
        if (iUpdateType == 4) {
            String signTitle = request.getParameter("signTitle");
        	signTitle = dorvetix.util.Util.formatRequest( signTitle, MailMain.s_os, SysConts.New_InCharSet );
        	Signature sign = null;
        	String[] signArr = Util.split(signTitle, ";");
        	
        	for (int i = 0; i < signArr.length; i++) 
        	{
    	// Under AUTHTYPE 0 each deletion goes straight to the database, and a failure on one title
    	// is printed and the loop continues with the next title.
    	if (ServerConf.i_AUTHTYPE == 0) {
	            try{
		    	  userinfo.us_signature.mysqlDelSign(signArr[i]);
	            }
	            catch (Exception e) { e.printStackTrace(); }
		}
		else
            userinfo.us_signature.h_signature.remove(signArr[i]);
        	}
                if( ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
                {
                    MailMain.s_log.log("0", 2, 12596, userinfo.getUseraccount_str() + " 删除签名:"+signTitle);
                    
                    if( ServerConf.b_SYS_LOG_USERACTION )
                    {
                            UserLog.log( userinfo, userinfo.getUseraccount_str() + " 删除签名:"+signTitle );
                    }
                }
                else
                {
                    MailMain.s_log.log("0", 2, 12596, userinfo.getUseraccount_str() + " del signature:"+signTitle);
                    
                    if( ServerConf.b_SYS_LOG_USERACTION )
                    {
                            UserLog.log( userinfo, userinfo.getUseraccount_str() + " del signature:"+signTitle );
                    }
                }

        } // if (iUpdateType == 4)

        try{
		// Under AUTHTYPE 0 the signature save is skipped for type 4, whose deletions were already
		// issued one by one. In every other case, type 1 included, the signature store is saved.
		if (ServerConf.i_AUTHTYPE == 0) { if (iUpdateType != 4) userinfo.us_signature.mysqlSave(); } 
		else userinfo.us_signature.save();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try{
            // The user module is saved for every type, since types 0 to 3 all change its fields.
            userinfo.account.m_UserModule.save();
            }
            catch (Exception e) {
        	e.printStackTrace();
            }

        // Signature requests get either a JSON success, when subtype is "ret_json", or a redirect
        // to individuality.jsp under the user's style path. They return before the cluster notice.
        if ((iUpdateType == 2) || (iUpdateType == 3) || (iUpdateType == 4)) {
            String subtype = request.getParameter("subtype");
            if (subtype != null && subtype.equals("ret_json")) {
                AjaxUtil.ajaxSuccess(request, response, "info.spsuccess", null);
                return;
            }            
             response.sendRedirect(ms.style_path + "individuality.jsp");

            return;
        }

        // Ajax callers get a JSON success. Page callers get the success info page, with no return
        // target when style_path is empty and with setting.jsp under it otherwise.
        if (bAjax) {
            AjaxUtil.ajaxSuccess(request, response, "info.spsuccess", null);
        }
        else {
        if( ms.style_path.equals("") ) {
		    XInfo.gotoInfo(null, request, response, "info.spsuccess", null, 0);
        } else {
            String strReturn = ms.style_path + "setting.jsp";
		    XInfo.gotoInfo(null, request, response, "info.spsuccess", strReturn, 0);
        }
        }
        
        // Other cluster nodes are told about the account change only after profile updates, and
        // only after the response has been written.
        if ((iUpdateType == 0) || (iUpdateType == 1)) {
            ClusterUserNotify.notify(userinfo.getUseraccount_str(), ClusterUserNotify.ActionType_update);            
        }
	}

	/**
	 * Returns the stored settings and profile as a JSON object under the key "profile", failing
	 * with the same login errors as update. A JSONException while building it produces an Ajax
	 * failure with no message key.
	 */
	public static void getProfile(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
            AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			return;
		}

		try
		{
			UserModule um = userinfo.account.m_UserModule;
			UserProfile up = userinfo.profile;
			
			JSONObject jo = new JSONObject();
			jo.put("items", userinfo.getItems());
			// These three flags are sent as one-element string arrays such as ["true"], while
			// composer_disable and disable_fy below are put as plain values.
			jo.put("default_savedraft", new JSONArray().put(String.valueOf(um.default_savedraft)));
			jo.put("default_notification", new JSONArray().put(String.valueOf(um.default_notification)));
			jo.put("save_client_sentmail", new JSONArray().put(String.valueOf(um.save_client_sentmail)));
			jo.put("default_composecharset", um.default_composecharset);
			jo.put("mainpage", um.mainpage);
			jo.put("clean_spamvirus_interval", um.clean_spamvirus_interval);
			jo.put("clean_mail_interval", um.clean_mail_interval);
			jo.put("clean_mail_interval_send", um.clean_mail_interval_send);
			jo.put("composer_autosave_interval", um.composer_autosave_interval);
			jo.put("composer_disable", um.composer_disable);
			jo.put("disable_fy", um.disable_fy);
			jo.put("alias", um.alias);
			jo.put("first_name", up.first_name);
			jo.put("telephone", up.telephone);
			jo.put("postalcode", up.postalcode);
			jo.put("mobile", up.mobile);
			jo.put("address", up.address);
			jo.put("fax", up.fax);
			jo.put("country", up.country);
			jo.put("state_province", up.state_province);
			jo.put("city", up.city);
			jo.put("organization", up.organization);
			jo.put("department", up.department);
			jo.put("position", up.position);
			jo.put("sec_email", up.sec_email);	
				
			// AjaxUtil.ajaxSuccess receives extra response values through this table.
			Hashtable hsValues = new Hashtable();
			hsValues.put("profile", jo);
			
	        AjaxUtil.ajaxSuccess(request, response, null, null, hsValues);
		}
		catch (JSONException e)
		{
			AjaxUtil.ajaxFail(request, response, null, null);
		}
	}
    
    /**
     * Updates the prompt-access flag, the parent password and the login password, then saves the
     * module and the account.
     */
    public static void updateSettings(boolean bAjax, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
            if (bAjax)
            	AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            else
            	XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
            if (bAjax)
            	AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
            else
            	XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
			return;
		}

		String promptAccess 						= request.getParameter("isPromptAccess");
		// Works like a checkbox: any value, even an empty one, turns the flag on, and an absent
		// parameter turns it off.
		if (promptAccess != null) {
			userinfo.account.m_UserModule.isPromptAccess = true;
		} else {
			userinfo.account.m_UserModule.isPromptAccess = false;
		}
		
		String  parentPassword            			= request.getParameter("parentPassword");
		// A blank or whitespace-only parent password is ignored. A value equal to the stored
		// string leaves it untouched, and any other value is passed through Password.encode and
		// stored.
		if (parentPassword != null && !"".equals(parentPassword.trim())) {
			if (!userinfo.account.m_UserModule.parentPassword.equals(parentPassword))
			userinfo.account.m_UserModule.parentPassword = Password.encode(parentPassword);
		}
		
        String password = request.getParameter("password");
        password = Util.formatRequest(password, MailMain.s_os, SysConts.New_InCharSet);
        String oldpassword = request.getParameter("oldpassword");
        oldpassword = Util.formatRequest(oldpassword, MailMain.s_os, SysConts.New_InCharSet);
        // The password changes only when it differs from the current one and the old password
        // checks out. For example, resubmitting the current password or giving a wrong old
        // password changes nothing. The encoding type from the request is stored just before
        // setPassword_sys.
        if (!userinfo.account.isSamePassword(password) && userinfo.account.checkPassword(oldpassword)) {
            String encodetype = request.getParameter("encodetype");
            encodetype = Util.formatRequest(encodetype, MailMain.s_os, SysConts.New_InCharSet);
            userinfo.account.m_EncodingType = encodetype;
            userinfo.account.setPassword_sys(password);
        }
		
        try{
        	// The module is saved before the account. If either save throws, the exception is only
        	// printed and the success response is still sent.
        	userinfo.account.m_UserModule.save();
	        userinfo.account.save(false, false);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Only Ajax callers get a response from this method. Nothing is written for page callers.
        if (bAjax) {
        	AjaxUtil.ajaxSuccess(request, response, "info.updatePromptAccesssuccess", null);
        }

        return;
    }	
}
