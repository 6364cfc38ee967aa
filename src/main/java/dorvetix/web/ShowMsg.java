/*
 * Handles requests to display a single message: from the caller's or a permitted user's mailbox,
 * from the configured spam box after an account and password check, from the spool queue, and for
 * search and print views. Most handlers resolve the MailSession, default the request parameters,
 * optionally step to a neighbouring msgid, create a temp directory for extracted parts and load
 * the Message. They then either write JSON from getMessageHeader or store session attributes and
 * forward to a JSP. Ajax loads share a per-UserInfo cache, hsFolderMsgidMessage, keyed by mbtype
 * and msgid and guarded by objAjaxMsgLock. mayReadMailOf gates other users' mail, and getMessage
 * builds reply and forward form data.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.antispam.SpamType;
import dorvetix.antispam.SpamTypeList;
import dorvetix.info.XInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoApprove;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUserList;
import dorvetix.security.SecAdmin;
import dorvetix.security.Sec_Class;
import dorvetix.tbox.TBoxFile;
import dorvetix.trace.MailTrace;
import dorvetix.util.Folder;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;

/**
 * Holds only static handlers and helpers and has no fields of its own. State a handler leaves
 * behind lives in MailSession attributes and in UserInfo's message cache.
 */
public class ShowMsg {
    /**
     * Page entry point that delegates with bAjax false. A found message is stored in the session,
     * and the request is forwarded or redirected rather than answered with JSON.
     */
    public static void show(HttpServletRequest request,
			   HttpServletResponse response) throws ServletException, IOException 
    {
        show(false, request,response);
    }		   
    /**
     * Checks the session, then permission for the target mailbox, and gathers index metadata into
     * infoMap. It then steps to a neighbouring message if asked, loads the message, marks it read,
     * traces the read and answers. With bAjax the answer is the getMessageHeader JSON plus address
     * lists and infoMap fields. Otherwise the view context goes into session attributes and the
     * request is forwarded or, for the enterprise2 style, redirected. Each failure ends the call
     * after ajaxFail or gotoInfo, without forwarding.
     */
    public static void show(boolean bAjax,HttpServletRequest request,
			   HttpServletResponse response) throws ServletException, IOException 
    {
		// WebUtil.getms yields null when the request carries no usable session. As in the other
		// handlers, Ajax callers get an ajaxFail code and page callers get an info page.
		MailSession ms = WebUtil.getms(request,response);
        if (ms == null)
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.nologin",null);
            }else
            {
                XInfo.gotoInfo(null,request,response, "info.nologin",null,0);
            }
            return;/*Not Login yet */
        }

		// A session with no userinfo still fails the call. The Ajax branch reports info.nologin,
		// while the page branch reports info.loginfail.
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) 
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.nologin",null);
            }else
            {
                XInfo.gotoInfo(ms, request, response, "info.loginfail",null,0);
			}
			return; /*Has been Login Faild */
		}

		// Absent parameters fall back to defaults: mbid "0", next "" (meaning no stepping), msgid
		// "0" and mbtype "new".
		String mbid = request.getParameter("mbid");
		if (mbid == null)
			mbid = "0";
		String strNext = request.getParameter("next");
		if (strNext == null)
			strNext = "";
		String strMsgid = request.getParameter("msgid");
		if (strMsgid == null)
			strMsgid = "0";
		String mbtype = request.getParameter("mbtype");
		if (mbtype == null)
			mbtype = "new";
        // An empty uid or domain means the caller's own account, so a request naming neither reads
        // the session user's mail. A named mailbox must pass mayReadMailOf before anything is read
        // from the store.
        String uid = WebUtil.getParameter(request,bAjax,"uid");
        String domain = WebUtil.getParameter(request,bAjax,"domain");
        uid = "".equals(uid) ? ms.userinfo.getUid(): uid;
        domain = "".equals(domain) ? ms.userinfo.domain :domain;
        if (!mayReadMailOf(userinfo, uid, domain))
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.noright",null);
            }else
            {
                XInfo.gotoInfo(ms, request, response, "info.noright",null,0);
            }
            return;
        }
        
        // Sort type and direction are read here only to be passed to getNextMsgId when next is
        // set, so stepping follows the given sort settings.
        int iSortType = Util.getInt4String(WebUtil.getParameter(request, bAjax, "iSortType"));
        boolean bUp = Util.getBool4String(WebUtil.getParameter(request, bAjax, "bUp"));
        
        // infoMap gathers index-level fields for the requested msgid: mailFlag, msgDid, msgTid,
        // threadNum, message_id and, for the approve box, approveDate_long. The Ajax reply copies
        // every entry into its message object. iMailFlag stays -1 unless the DaldaZo store reports
        // a flag, and -1 later means the loaded Message keeps its own flag.
        Map infoMap = new HashMap();
        int iMailFlag = -1;
        // With the DaldaZo index store, the fields come from its MSIndexItem. Any other store goes
        // through MessageAdmin.getMsgIndexItem and the item's raw headers.
        if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
        {
            try
            {
                MSIndexItem msii = DaldaZoUtil.getmsg(uid, domain, strMsgid);
                if(msii != null)
                {
                    // mbtype was already defaulted to "new" when absent, so the store's mailbox
                    // name is used only when the request sent an empty mbtype.
                    if(Util.strIsEmpty(mbtype))
                    {
                        mbtype = msii.m_sMbtype;
                    }
                    infoMap.put("mailFlag", msii.m_iMailFlag);
       	            iMailFlag = msii.m_iMailFlag;
                    
                    if(msii.m_sMsgDid != null) infoMap.put("msgDid", msii.m_sMsgDid);
                    String msgtid = msii.m_sMsgTid;
                    if(msgtid != null)
                    {
                        infoMap.put("msgTid", msgtid);
                        // threadNum is added only when the item has a thread id, and defaults to
                        // 0. A failure while counting the thread is printed, and the handler goes
                        // on without the count.
                        int iThreadNum = 0;
                        if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo)
                        {
                            try 
                            {
                                iThreadNum = DaldaZoUtil.getmsgthreadnum(uid, domain, null, strMsgid);
                            }catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                        infoMap.put("threadNum", iThreadNum);
                    }
                    if(msii.m_sMessage_id != null) infoMap.put("message_id", msii.m_sMessage_id);
                    // approveDate_long holds the approval time in epoch milliseconds, or 0L when
                    // none is recorded. Approve-box replies therefore carry the key whenever the
                    // item was found.
                    if("approve".equals(mbtype))
                    {
                        java.util.Date dApprove = DaldaZoApprove.getApproveTime(msii.m_sMailFileName);
                        if(dApprove != null)
                        {
                            infoMap.put("approveDate_long", dApprove.getTime());
                        }else
                        {
                            infoMap.put("approveDate_long", 0L);
                        }
                    }
                }
            }catch(Exception tse)
            {
                // Any store failure is printed and swallowed. The message is still loaded and
                // shown, only with fewer infoMap fields.
                tse.printStackTrace();
            }
        }else
        {
            IndexItem ii = MessageAdmin.getMsgIndexItem(ms, mbtype, strMsgid);
            if(ii != null)
            {
                infoMap.put("mailFlag", ii.m_iMailFlag);
                // Header bytes from the index item become strings through the platform default
                // charset, and a header the item lacks adds no key. This branch sets no iMailFlag,
                // so the loaded Message's own flag is used.
                byte[] bsTemp = ii.getOtherHeader("X-TM-DID");
                if(bsTemp != null) infoMap.put("msgDid", new String(bsTemp));
                bsTemp = ii.getOtherHeader("X-TX-TID");
                if(bsTemp != null) infoMap.put("msgTid", new String(bsTemp));
                bsTemp = ii.getOtherHeader("Message-ID");
                if(bsTemp != null) infoMap.put("message_id", new String(bsTemp));
                if("approve".equals(mbtype))
                {
                    java.util.Date dApprove = IndexUtil.getApproveTime(ii);
                    if(dApprove != null)
                    {
                        infoMap.put("approveDate_long", dApprove.getTime());
                    }else
                    {
                        infoMap.put("approveDate_long", 0L);
                    }
                }
            }
        }
        
        
        // onlynew defaults to "false". Its parsed value goes to getNextMsgId, and the raw string
        // is stored in the session on the page path.
        String onlynew = request.getParameter("onlynew");
        if(onlynew == null)
        {
            onlynew = "false";
        }
        boolean bOnlyNew = Util.getBool4String(onlynew);
        
        // style picks the page response later: "enterprise2" redirects, "wap" forwards to the root
        // msgmain.jsp, and any other value forwards to enterprise/msgmain.jsp. showsubtype is
        // cleared up front and set again only when a message is found on the page path.
        String style = request.getParameter("style");
        if(style==null) style = "";
        ms.removeAttribute("showsubtype");
		String subtype = request.getParameter("subtype");
		if (subtype == null)
			subtype = "";

		// The msgid is converted with MailMain.s_os and SysConts.New_InCharSet before it is used
		// in path building, the message load and session attributes.
		strMsgid = Util.formatRequest(strMsgid, MailMain.s_os, SysConts.New_InCharSet);

		String preview = request.getParameter("preview");
		if (preview == null)
			preview = "";

		String page = request.getParameter("page");
		if (page == null)
			page = "";

		// Any non-empty next replaces msgid with a neighbour from getNextMsgId: "1" passes true
		// and every other value passes false. A null result becomes "0", so the path building
		// below never sees null.
		if (!strNext.equals("")) {
			if (strNext.equals("1")) {
				strMsgid = MessageAdmin.getNextMsgId(ms, domain, uid, mbtype,
						strMsgid, iSortType, bUp, true,bOnlyNew);
			} else {
				strMsgid = MessageAdmin.getNextMsgId(ms, domain, uid, mbtype,
						strMsgid, iSortType,bUp, false,bOnlyNew);
			}
		}
		if (strMsgid == null)
			strMsgid = "0";
		// Only the page path records the view context in the session. Each key is removed before
		// being set, and preview is set again only for "1", so another value leaves no preview
		// from an earlier message.
		if(!bAjax)
        {
            ms.removeAttribute("mbid");
            ms.removeAttribute("msgid");
            ms.removeAttribute("mbtype");
            ms.removeAttribute("preview");
            ms.removeAttribute("page");
            ms.removeAttribute("onlynew");
            if (preview.equals("1"))
                ms.setAttribute("preview", "1");
			ms.setAttribute("mbid", mbid);
			ms.setAttribute("msgid", strMsgid);
			ms.setAttribute("mbtype", mbtype);
			ms.setAttribute("page", page);
		}
		String strMailFolderPath = null;
		boolean bSometime = false;
		boolean bApprove = false;
		if (Folder.beBox(mbtype)) {
			strMailFolderPath = UserAccount.getSuitUserPath(uid, domain)
					+ SysConts.FILE_SEPARATOR + mbtype
					+ SysConts.FILE_SEPARATOR + strMsgid;
		} else if (mbtype
				.equals(Folder.SOMETIME_BOX)) {
			strMailFolderPath = UserAccount.getSuitUserPath(uid, domain)
					+ SysConts.FILE_SEPARATOR + Folder.SOMETIME_BOX
					+ SysConts.FILE_SEPARATOR + strMsgid;
			bSometime = true;
		} else if (mbtype
				.equals(Folder.APPROVE_BOX)) {
			strMailFolderPath = UserAccount.getSuitUserPath(uid, domain)
					+ SysConts.FILE_SEPARATOR + Folder.APPROVE_BOX
					+ SysConts.FILE_SEPARATOR + strMsgid;
			bApprove = true;
		} else if (mbtype.equals("tmp")) {
			strMailFolderPath = ms.getTempPath();
		} else {
			strMailFolderPath = UserAccount.getSuitUserPath(uid, domain)
					+ SysConts.FILE_SEPARATOR + "Maildir"
					+ SysConts.FILE_SEPARATOR
					+ mbtype
					+ SysConts.FILE_SEPARATOR + strMsgid;
		}

		// Builds the per-message temp directory <temp>/<uid>@<domain>/<mbtype>/<msgid> one level
		// at a time, because File.mkdir creates only the last component and fails when a parent is
		// missing. href_prefix is the matching URL under temp/<session_id>/. For uid u1, domain
		// d1, mbtype new and msgid 42 it is temp/<session_id>/u1@d1/new/42/.
		String prefix = ms.getTempPath();
		String path = prefix + SysConts.FILE_SEPARATOR + uid + "@" + domain;
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + mbtype;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + strMsgid;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		String href_prefix = "temp/" + ms.session_id + "/" + uid + "@"
				+ domain + "/" + mbtype + "/" + strMsgid + "/";

		Message msg = null;
		
        // Page requests always reload the message. Ajax requests first look in the user's
        // hsFolderMsgidMessage under a key such as new_42 (mbtype, underscore, msgid), holding
        // objAjaxMsgLock across lookup and load so concurrent requests for the same key load it
        // once. Only a non-null result is cached here.
        if(!bAjax)
        {
            msg = MessageAdmin.getMsgWhole(domain, uid, mbtype,strMsgid, path,href_prefix, ms);
            
        }else
        {
            String strKey = mbtype + "_" + strMsgid;
            synchronized(userinfo.objAjaxMsgLock)
            {
                msg = (Message)userinfo.hsFolderMsgidMessage.get(strKey);
                if (msg == null)
                {
                    msg = MessageAdmin.getMsgWhole(domain, uid, mbtype,strMsgid, path,href_prefix, ms);
                    if(msg != null) userinfo.hsFolderMsgidMessage.put(strKey,msg);
                }
            }
        }
		
        // A flag from the DaldaZo index replaces the one parsed from the message file.
        if (msg != null) {
            if(iMailFlag != -1)
            {
                msg.m_iMailFlag = iMailFlag;
            }
			// 判断如果Setread为true(默认为true),
			// 获取未读标识，如果为未读改变邮件为已读。
			boolean setread = true;
			if (request.getParameter("setread") != null) {
				if (!"".equals(request.getParameter("setread"))) {
					setread = Util.getBool4String(request.getParameter("setread"));
				}
			}

			// A flag of 0 counts as unread. The original flag is kept in iTempFlag because
			// m_iMailFlag is set to 1 before the index update. Testing the field again at that
			// point would find 1 and skip IndexUtil.setReadMail for this single id.
			if (setread) {
				int iTempFlag = msg.m_iMailFlag;
				if (iTempFlag == 0) {
					msg.setRead();
					msg.m_iMailFlag = 1;
					ms.setMsgsChange(true);
				}
				String[] strs = new String[1];
				strs[0] = strMsgid;
				if (iTempFlag == 0) {
					IndexUtil.setReadMail(userinfo, mbtype,
							strs, 0);
				}
			}

			// The cached mail item, keyed by the session user's address, is marked read whenever
			// setread holds, including for messages that were already read.
			if (setread) {
				MailIndex.setRead_CacheMailItem(userinfo.getUid()+"@"+userinfo.domain,
						mbtype, strMsgid);
			}
		}

		// Read tracing runs only for a loaded message outside the sometime and approve boxes, only
		// when preview is not "1", and only when mail trace is enabled. The From address must
		// resolve to a UserInfo, and the trace is recorded under that sender's account with the
		// reader's address. It is skipped when the reader is the sender and the box is send.
		if (msg != null && !mbtype.equals("sometime")
				&& !mbtype.equals("approve")) {
			if (!preview.equals("1")
					&& ServerConf.b_SYS_ENABLE_MAIL_TRACE == true) {
				String strFrom = msg.getFrom();
				if (strFrom != null) {
					UserInfo sendUserinfo = UserInfo
							.getSimpleUserInfo(strFrom);
					if (sendUserinfo != null) {
						boolean bAddTrace = true;
						if (ms.userinfo.equalsUserInfo(sendUserinfo)
								&& mbtype.equals("send"))
							bAddTrace = false;
						if (bAddTrace) {
							MailTrace.traceMsg(sendUserinfo.domain,
									sendUserinfo.getUid(), MailTrace.READ, msg.getMessageID(), msg
											.getFrom(), userinfo.getUseraccount_str(), msg.getSubject());
						}
					}
				}
			}
		}

		RequestDispatcher rd = null;

		// A missing message ends with info.notfindmsg; from here on msg is non-null.
		if (msg == null) {
            if(bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.notfindmsg",null);
                return;
            } else
            {
                XInfo.gotoInfo(ms,request ,response, "info.notfindmsg",null,0);
                return;
            }
		} else {
            if (bAjax)
            {
                // The Ajax reply is the getMessageHeader JSON. getVcard adds fromList, toList and
                // ccList to its message object, and then every infoMap entry is copied in. A
                // JSONException is printed, and whatever was built is still written.
                JSONObject jsonMsg = ShowMsg.getMessageHeader(ms, mbtype, msg);
                Iterator it = infoMap.keySet().iterator();
                try
                {
                    JSONObject msgObj = (JSONObject)jsonMsg.get("message");
                    //获取收件人、发件人、抄送人信息
                    getVcard(msgObj);
                    
                    while(it.hasNext())
                    {
                        String key = (String) it.next();
                        msgObj.put(key, infoMap.get(key));
                    }
                }catch(JSONException jex)
                {
                    jex.printStackTrace();
                }
                String strRet = jsonMsg.toString();
			    response.getWriter().write(strRet);
            } else
            {
                // The message and view settings go into the session for the page. enterprise2
                // sends a redirect to next/loading.jsp carrying the session id, mbtype and msgid,
                // and leaves rd null so nothing is forwarded. The other styles set rd for the
                // forward below.
                ms.removeAttribute("showmsg");
			    ms.removeAttribute("showsubtype");
			    ms.setAttribute("showmsg", msg);
			    ms.setAttribute("showsubtype", subtype);
			    ms.setAttribute("page", page);
			    ms.setAttribute("onlynew", onlynew);
			    String style_path = ms.style_path;
                if("enterprise2".equals(style))
                {
                    style_path = "next/";
                    response.sendRedirect(style_path + "loading.jsp?sessionid=" + ms.session_id + "&tagsymbol=readmail&mbtype="+mbtype+"&msgid="+strMsgid);
                }else if("wap".equals(style))
                {
                    style_path = "";
                    rd = request
                                .getRequestDispatcher(style_path + "msgmain.jsp?sessionid="
                                        + ms.session_id);
                }else
                {
                    style_path = "enterprise/";
                    rd = request
                                .getRequestDispatcher(style_path + "msgmain.jsp?sessionid="
                                        + ms.session_id);
                }
            }
		}
        // tagsymbol is copied to a request attribute for the forwarded page. The forward happens
        // only when rd was set, which never happens after the enterprise2 redirect or on the Ajax
        // path.
        String tagsymbol=request.getParameter("tagsymbol");
        request.setAttribute("tagsymbol",tagsymbol);
		if (rd != null && !bAjax) {
			rd.forward(request, response);
		}
	}

    /**
     * Rewrites the from, to and cc strings of a getMessageHeader message object as fromList,
     * toList and ccList arrays. Each entry has mailAddress and nickName, plus department and
     * profile fields when the address belongs to an account with department data. The try
     * surrounds the whole loop, so a JSONException, such as jsonMsg.get on a missing key, stops
     * the remaining keys.
     */
    @SuppressWarnings("unchecked")
    private static void getVcard(JSONObject jsonMsg) {
    	String[] key =  {"from","to","cc"};;
    	OrgMain.getOrgMain();
    	OrgUserList.getOrgUserList();
    	
    	UserAccount ua = null;
    	UserProfile pf = null;
    	FullMailAddress fma = null;
    	String strAddress = null;
    	try 
        {   
    		for(int i = 0,j = key.length;i <j ;i++)
    		{
    			String fromTo = (String) jsonMsg.get(key[i]);
            	// getMessageHeader stored these headers HTML-escaped. htmlspecialchars_r reverses
            	// that escaping before the string is parsed into addresses.
            	fromTo = Util.htmlspecialchars_r(fromTo);
            	JSONArray ja = new JSONArray();
            	List fromToAry = MailCoder.ParseMailFullAddressString(fromTo);
            	
            	try {
					if (fromTo != null) {
						List list = null;
						
						// When either send-group setting is on, tokens that are wholly bracketed
						// are appended as extra entries with an empty name. For example, "[Sales]"
						// matches the first pattern and "(team)" the second. A plain address
						// matches neither, because matches() requires the whole token.
						if (ServerConf.b_WM_CAN_ORG_SEND_GROUP
								|| ServerConf.b_WM_CAN_SEND_GROUP) {
							list = MailCoder.splitMailAddrStr(fromTo);

							Pattern pattern = null;
							boolean isDept = false;
							boolean isGroup = false;
							if (list != null) {

								for (int j2 = 0; j2 < list.size(); j2++) {
									String strTemp = (String) list
											.get(j2);
									pattern = Pattern.compile("\\[[\\s\\S]*\\]");
									isDept = pattern.matcher(strTemp)
											.matches();
									pattern = Pattern.compile("\\([\\s\\S]*\\)");
									isGroup = pattern.matcher(strTemp)
											.matches();
									if (isDept || isGroup) {
										fma = new FullMailAddress();
										fma.m_sAddress = strTemp;
										fma.m_sName = "";
										fromToAry.add(fma);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            	
            	Iterator fromToIt = fromToAry.iterator();
    			while(fromToIt.hasNext())
    			{
    				Object obj = fromToIt.next();
    				JSONObject jo = new JSONObject();
    				
    				// FullMailAddress entries get nickname and profile handling. Any other element
    				// is taken as a plain address string and gets only mailAddress.
    				if(obj instanceof FullMailAddress)
    				{
    					fma = (FullMailAddress)obj;
    					ua = UserAccountAdmin.getUserAccount(fma.m_sAddress);
    					String strTemp = fma.m_sAddress;
    					jo.put("mailAddress", strTemp);
    					
    					// A blank display name falls back to the part before '@', so sales@d1
    					// shows as sales. Double quotes are then stripped from the name.
    					if(fma.m_sName == null || "".equals(fma.m_sName.trim())){
    						fma.m_sName = fma.m_sAddress.split("@")[0];
    					}
    					
    					fma.m_sName = fma.m_sName.replaceAll("\"", "");
    					jo.put("nickName", fma.m_sName);
    					
    					// Profile fields are added only for addresses that UserAccountAdmin
    					// resolves to an account with department data. Other addresses keep just
    					// the address and nickname.
    					if(ua != null && ua.m_UserDepartments != null)
    					{
    						String department = ua.m_UserDepartments.getDepartmentNames();
    						pf = ua.m_UserProfile;
    						jo.put("departmentNames", department);
    			            jo.put("first_name", pf.first_name);
    			            jo.put("phone", pf.telephone);
    			            jo.put("mobile", pf.mobile);
    			            jo.put("postalcode", pf.postalcode);
    			            jo.put("address", pf.address);
    			            jo.put("fax", pf.fax);
    			            jo.put("country", pf.country);
    			            jo.put("state_province", pf.state_province);
    			            jo.put("city", pf.city);
    			            jo.put("organization", pf.organization);
    			            jo.put("department", pf.department);
    			            jo.put("position", pf.position);
    					} 
    				}else
    				{
    					strAddress = (String)obj;
    					jo.put("mailAddress", strAddress);
    				}
    				ja.put(jo);
    			}
    			jsonMsg.put(key[i]+"List", ja);
    		}
        }catch(JSONException jex)
        {
            jex.printStackTrace();
        }
	}

	/**
	 * Page entry point for showAbstract; delegates with bAjax false.
	 */
	public static void showAbstract(HttpServletRequest request,
			   HttpServletResponse response) throws ServletException, IOException
    {
		showAbstract(false,request,response);
	}

	public static void showAbstract(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String receiveaccount = request.getParameter("receiveaccount");
		String pwd = request.getParameter("pwd");
		String lang = request.getParameter("lang");
		request.setAttribute("lang", lang);
		boolean flag = false; 
		if(request.getParameter("flag")!=null&&!"".equals(request.getParameter("flag"))){
			flag = true;
		}
		MailSession ms = null;
		// Gateway mode takes a gateway session for the account. Otherwise @@spambox maps to the
		// spambox session for root, and any other account gets a simple session.
		if (ServerConf.b_SYS_GATEWAY_MODE) {
			ms = MailSession.getGwuserSession(receiveaccount);
		} else {
			if (receiveaccount.equals("@@spambox")) {
				ms = MailSession.getGwuserSession("spambox", "root");
			} else {
				ms = MailSession.makeSimpleSession(receiveaccount);
			}
		}
		if (ms == null) {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.rcpterror",null);
            }else
            {
                XInfo.gotoInfo(null, request, response, "info.rcpterror",null,0);
            }
            return;/*Not Login yet */
		}
        
        //普通用户网关，需要检查账户密码
        if(!ServerConf.b_SYS_GATEWAY_MODE
            && !receiveaccount.equals("@@spambox"))
        {
            // A failed account lookup counts as a nonexistent user. The account loaded here is
            // also what checkPassword tests pwd against.
            try {
                ms.userinfo.account = UserAccountAdmin.getUserAccount(ms.userinfo.domain,ms.userinfo.getUid());
            } catch(Exception e)
            {
                e.printStackTrace();
                //Not find
                if(bAjax)
                {
                    AjaxUtil.ajaxFail(request,response,"info.usernotexist",null );
                }else
                {
                    XInfo.gotoInfo(null,request,response, "info.usernotexist",null,0);
                }
                ms.logoutAndRemove();
                return;
            }
            if (!ms.userinfo.account.checkPassword(pwd))
            {
                if(bAjax)
                {
                    AjaxUtil.ajaxFail(request,response,"info.enterpasswordfail",null );
                }else
                {
                    XInfo.gotoInfo(null,request,response, "info.enterpasswordfail",null,0);
                }
                ms.logoutAndRemove();
                return;
            }
        }
		
        String mbid = request.getParameter("mbid");
		if (mbid == null)
			mbid = "0";
		String strNext = request.getParameter("next");
		if (strNext == null)
			strNext = "";
		String mbtype = request.getParameter("mbtype");
		if (mbtype == null)
			mbtype = "new";
        
        String onlynew = request.getParameter("onlynew");
        if(onlynew == null)
        {
            onlynew = "false";
        }
        boolean bOnlyNew = Util.getBool4String(onlynew);
        
        ms.removeAttribute("showsubtype");
		String subtype = request.getParameter("subtype");
		if (subtype == null)
			subtype = "";
        
        String strMsgid = request.getParameter("msgid");
		if (strMsgid == null)
			strMsgid = "0";
		strMsgid = Util.formatRequest(strMsgid, MailMain.s_os, SysConts.New_InCharSet);

		String preview = request.getParameter("preview");
		if (preview == null)
			preview = "";

		String page = request.getParameter("page");
		if (page == null)
			page = "";

		String useraccount = request.getParameter("useraccount");
		// Both parts of the AS_SPAMBOX address are needed; an empty user or domain fails with
		// info.isemailexist.
		String spamUserName = Util.getUsername(ServerConf.AS_SPAMBOX);
		String spamDomain = Util.getDomain(ServerConf.AS_SPAMBOX);
		if (spamUserName.equals("") || spamDomain.equals(""))
        {
            if(bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.isemailexist",null);
            }else
            {
                XInfo.gotoInfo(ms,request,response, "info.isemailexist", null,0);
            }
            ms.logoutAndRemove();
            return;
		}
        // abstractUserInfo, the spam account, owns the next-message lookup, temp directory, href
        // prefix and Ajax cache below, rather than the session's own user.
        UserInfo abstractUserInfo = UserInfo.getSimpleUserInfo(spamUserName, spamDomain);

		// This getNextMsgId overload takes sort type 0 and the direction flag: "1" passes true and
		// any other non-empty next passes false.
		if (!strNext.equals("")) {
			if (strNext.equals("1")) {
				strMsgid = MessageAdmin.getNextMsgId(ms, abstractUserInfo.domain,
						abstractUserInfo.getUid(), mbtype, strMsgid, 0, true,bOnlyNew);
			} else {
				strMsgid = MessageAdmin.getNextMsgId(ms, abstractUserInfo.domain,
						abstractUserInfo.getUid(), mbtype, strMsgid, 0, false,bOnlyNew);
			}
		}
		if (strMsgid == null)
			strMsgid = "0";
		if(!bAjax)
        {
            ms.removeAttribute("mbid");
            ms.removeAttribute("msgid");
            ms.removeAttribute("mbtype");
            ms.removeAttribute("preview");
            ms.removeAttribute("page");
            ms.removeAttribute("onlynew");
            if (preview.equals("1"))
                ms.setAttribute("preview", "1");
			ms.setAttribute("mbid", mbid);
			ms.setAttribute("msgid", strMsgid);
			ms.setAttribute("mbtype", mbtype);
			ms.setAttribute("page", page);
		}
		String strMailFolderPath = null;
		boolean bSometime = false;
		boolean bApprove = false;
		// Before anything is loaded, the message must exist at <spam user path>/spambox/<msgid>,
		// either as a plain file or as a TBox file.
		strMailFolderPath = UserAccount.getSuitUserPath(spamUserName, spamDomain)
					+ SysConts.FILE_SEPARATOR + "spambox"
					+ SysConts.FILE_SEPARATOR + strMsgid;
		File flMsg = new File(strMailFolderPath);
		if(!flMsg.exists() && !TBoxFile.isTboxFile(strMailFolderPath))
        {
            if(bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.isemailexist",null);
            }else
            {
                XInfo.gotoInfo(ms,request,response, "info.isemailexist",null,0);
            }
            ms.logoutAndRemove();
            return;
		}

		String prefix = ms.getTempPath();
		String path = prefix + SysConts.FILE_SEPARATOR + abstractUserInfo.getUid() + "@" + abstractUserInfo.domain;
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + mbtype;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + strMsgid;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		String href_prefix = "temp/" + ms.session_id + "/" + abstractUserInfo.getUid() + "@"
				+ abstractUserInfo.domain + "/" + mbtype + "/" + strMsgid + "/";

		// The load always targets the spam account's spambox folder, whatever mbtype says. Ajax
		// results are cached on abstractUserInfo under mbtype and msgid.
		Message msg = null;
        if(!bAjax)
        {
            msg = MessageAdmin.getMsgWhole(spamDomain, spamUserName, "spambox",strMsgid, path,href_prefix, ms);
        }else
        {
            String strKey = mbtype + "_" + strMsgid;
            synchronized(abstractUserInfo.objAjaxMsgLock)
            {
                msg = (Message)abstractUserInfo.hsFolderMsgidMessage.get(strKey);
                if (msg == null)
                {
                    msg = MessageAdmin.getMsgWhole(spamDomain, spamUserName, "spambox",strMsgid, path,href_prefix, ms);
                    abstractUserInfo.hsFolderMsgidMessage.put(strKey,msg);
                }
            }
        }
		
		RequestDispatcher rd = null;

		// Without a message, the temporary session is discarded as well.
		if (msg == null) {
            if(bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.notfindmsg",null);
                ms.logoutAndRemove();
                return;
            } else
            {
                XInfo.gotoInfo(ms,request ,response, "info.notfindmsg",null,0);
                ms.logoutAndRemove();
                return;
            }
		} else {
            // On success the session stays alive. The page path stores receiveaccount, useraccount
            // and lang and exposes ms as a request attribute. It then forwards to
            // enterprise/msgabstractheader.jsp with the session's uid and domain, msgid and
            // receiveaccount in the query.
            if (bAjax)
            {
                JSONObject jsonMsg = ShowMsg.getMessageHeader(ms, mbtype, msg);
                String strRet = jsonMsg.toString();
			    response.getWriter().write(strRet);
            } else
            {
                ms.removeAttribute("showmsg");
			    ms.removeAttribute("showsubtype");
			    ms.setAttribute("showmsg", msg);
			    ms.setAttribute("showsubtype", subtype);
			    ms.setAttribute("page", page);
			    ms.setAttribute("onlynew", onlynew);
				ms.setAttribute("receiveaccount", receiveaccount);
				ms.setAttribute("useraccount", useraccount);
				ms.setAttribute("lang", lang);
				request.setAttribute("ms", ms);
				String url = null;
				url = "enterprise/msgabstractheader.jsp?sessionid="
						+ ms.session_id + "&username=" + ms.userinfo.getUid() + 
							"&domain=" + ms.userinfo.domain + "&msgid=" + strMsgid + 
							"&receiveaccount=" + receiveaccount;
				rd = request.getRequestDispatcher(url);
            }
		}
        String tagsymbol=request.getParameter("tagsymbol");
        request.setAttribute("tagsymbol",tagsymbol);
		
		// On the page path rd is always set here, because a null message already returned above.
		if (!bAjax) {
			rd.forward(request, response);
		}
	}

	/**
	 * Page entry point for showMsgAbstract; delegates with bAjax false.
	 */
	public static void showMsgAbstract(HttpServletRequest request,
			   HttpServletResponse response) throws ServletException, IOException
    {
		showMsgAbstract(false,request,response);
	}

	/**
	 * Shows a message from the logged-in user's own mailbox mbtype, then marks it read, traces the
	 * read and answers like show. There is no uid or domain parameter and no style choice. The
	 * page forwards to msgmainabstract.jsp under the session's style_path.
	 */
	public static void showMsgAbstract(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request,response);
        if (ms == null)
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.nologin",null);
            }else
            {
                XInfo.gotoInfo(null,request,response, "info.nologin",null,0);
            }
            return;/*Not Login yet */
        }

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) 
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.nologin",null);
            }else
            {
                XInfo.gotoInfo(ms, request, response, "info.loginfail",null,0);
			}
			return; /*Has been Login Faild */
		}
		
        String mbid = request.getParameter("mbid");
		if (mbid == null)
			mbid = "0";
		String strNext = request.getParameter("next");
		if (strNext == null)
			strNext = "";
		String mbtype = request.getParameter("mbtype");
		if (mbtype == null)
			mbtype = "new";
        
        String onlynew = request.getParameter("onlynew");
        if(onlynew == null)
        {
            onlynew = "false";
        }
        boolean bOnlyNew = Util.getBool4String(onlynew);
        
        ms.removeAttribute("showsubtype");
		String subtype = request.getParameter("subtype");
		if (subtype == null)
			subtype = "";
        
		String strMsgid = request.getParameter("msgid");
		if (strMsgid == null)
			strMsgid = "0";
		strMsgid = Util.formatRequest(strMsgid, MailMain.s_os, SysConts.New_InCharSet);

		String preview = request.getParameter("preview");
		if (preview == null)
			preview = "";

		String page = request.getParameter("page");
		if (page == null)
			page = "";
		
		if (!strNext.equals("")) {
			if (strNext.equals("1")) {
				strMsgid = MessageAdmin.getNextMsgId(ms, userinfo.domain,
						userinfo.getUid(), mbtype, strMsgid, 0, true,bOnlyNew);
			} else {
				strMsgid = MessageAdmin.getNextMsgId(ms, userinfo.domain,
						userinfo.getUid(), mbtype, strMsgid, 0, false,bOnlyNew);
			}
		}
		if (strMsgid == null)
			strMsgid = "0";
		if(!bAjax)
        {
            ms.removeAttribute("mbid");
            ms.removeAttribute("msgid");
            ms.removeAttribute("mbtype");
            ms.removeAttribute("preview");
            ms.removeAttribute("page");
            ms.removeAttribute("onlynew");
            if (preview.equals("1"))
                ms.setAttribute("preview", "1");
			ms.setAttribute("mbid", mbid);
			ms.setAttribute("msgid", strMsgid);
			ms.setAttribute("mbtype", mbtype);
			ms.setAttribute("page", page);
		}
		String strMailFolderPath = null;
		boolean bSometime = false;
		boolean bApprove = false;
		strMailFolderPath = MailMain.s_config.getMailServerPath()
					+ SysConts.FILE_SEPARATOR + "spamreport"
					+ SysConts.FILE_SEPARATOR + "mail"
					+ SysConts.FILE_SEPARATOR + strMsgid;

		String prefix = ms.getTempPath();
		String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + mbtype;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + strMsgid;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid() + "@"
				+ userinfo.domain + "/" + mbtype + "/" + strMsgid + "/";

		Message msg = null;
        // The page path loads through MessageAdmin.getMsgWholeAbstract, while the Ajax path uses
        // getMsgWhole and the user's shared cache under objAjaxMsgLock.
        if(!bAjax)
        {
            msg = MessageAdmin.getMsgWholeAbstract(userinfo.domain, userinfo.getUid(), mbtype,strMsgid, path,href_prefix, ms);
        }else
        {
             String strKey = mbtype + "_" + strMsgid;
            synchronized(userinfo.objAjaxMsgLock)
            {
                msg = (Message)userinfo.hsFolderMsgidMessage.get(strKey);
                if (msg == null)
                {
                    msg = MessageAdmin.getMsgWhole(userinfo.domain, userinfo.getUid(), mbtype,strMsgid, path,href_prefix, ms);
                    userinfo.hsFolderMsgidMessage.put(strKey,msg);
                }
            }
        }
		
		// Read handling skips the sometime and approve boxes. Here tracing does not depend on
		// preview or on the sender reading their own send box; it needs only the trace setting and
		// a resolvable sender.
		if (msg != null && !mbtype.equals("sometime")
				&& !mbtype.equals("approve")) {
			// 判断如果Setread为true(默认为true),
			// 获取未读标识，如果为未读改变邮件为已读。
			boolean setread = true;
			if (request.getParameter("setread") != null) {
				if (!"".equals(request.getParameter("setread"))) {
					setread = Util.getBool4String(request.getParameter("setread"));
				}
			}

			if (setread) {
				if (msg.m_iMailFlag == 0) {
					msg.setRead();
					ms.setMsgsChange(true);
				}
				String[] strs = new String[1];
				strs[0] = strMsgid;
				if (msg.m_iMailFlag == 0) {
					IndexUtil.setReadMail(userinfo, mbtype,
							strs, 0);
				}
			}

			if (ServerConf.b_SYS_ENABLE_MAIL_TRACE == true) {
				String strFrom = msg.getFrom();
				if (strFrom != null) {
					UserInfo sendUserinfo = UserInfo
							.getSimpleUserInfo(strFrom);
					if (sendUserinfo != null) {
						MailTrace.traceMsg(sendUserinfo.domain,
								sendUserinfo.getUid(), MailTrace.READ, msg.getMessageID(), msg
										.getFrom(), userinfo.getUseraccount_str(), msg.getSubject());
					}
				}
			}

			if (setread) {
				MailIndex.setRead_CacheMailItem(userinfo.getUid()+"@"+userinfo.domain,
						mbtype, strMsgid);
			}
		}
		
		RequestDispatcher rd = null;
		if (msg == null) {
            if(bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.notfindmsg",null);
                return;
            } else
            {
                XInfo.gotoInfo(ms,request ,response, "info.notfindmsg",null,0);
                return;
            }
		} else {
            if (bAjax)
            {
                JSONObject jsonMsg = ShowMsg.getMessageHeader(ms, mbtype, msg);
                String strRet = jsonMsg.toString();
			    response.getWriter().write(strRet);
            } else
            {
                ms.removeAttribute("showmsg");
			    ms.removeAttribute("showsubtype");
			    ms.setAttribute("showmsg", msg);
			    ms.setAttribute("showsubtype", subtype);
			    ms.setAttribute("page", page);
			    ms.setAttribute("onlynew", onlynew);
                rd = request
                        .getRequestDispatcher(ms.style_path + "msgmainabstract.jsp?sessionid="
                                + ms.session_id);
            }
		}
        String tagsymbol=request.getParameter("tagsymbol");
        request.setAttribute("tagsymbol",tagsymbol);
		
		if (!bAjax) {
			rd.forward(request, response);
		}
	}

	/**
	 * Page entry point for showUserAbstract; delegates with bAjax false.
	 */
	public static void showUserAbstract(HttpServletRequest request,
			   HttpServletResponse response) throws ServletException, IOException
    {
		showUserAbstract(false,request,response);
	}

	/**
	 * Like showMsgAbstract, but may target another user's mailbox. A non-empty useraccount
	 * replaces userinfo with that user, who must resolve and pass mayReadMailOf against the
	 * session user. From then on, the temp directory, Ajax cache, read flags and traced reader all
	 * belong to that user, while the session keeps the view attributes. The page forwards to
	 * msgmain.jsp under style_path.
	 */
	public static void showUserAbstract(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request,response);
        if (ms == null)
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.nologin",null);
            }else
            {
                XInfo.gotoInfo(null,request,response, "info.nologin",null,0);
            }
            return;/*Not Login yet */
        }

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) 
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.nologin",null);
            }else
            {
                XInfo.gotoInfo(ms, request, response, "info.loginfail",null,0);
			}
			return; /*Has been Login Faild */
		}
		
        String useraccount = request.getParameter("useraccount");
		if (useraccount != null && !"".equals(useraccount))
        {
            userinfo = UserInfo.getSimpleUserInfo(useraccount);
            // An account that does not resolve is refused in the same way as one the caller may
            // not read.
            if (userinfo == null || !mayReadMailOf(ms.userinfo, userinfo.getUid(), userinfo.domain))
            {
                if (bAjax)
                {
                    AjaxUtil.ajaxFail(request,response,"info.noright",null);
                }else
                {
                    XInfo.gotoInfo(ms, request, response, "info.noright",null,0);
                }
                return;
            }
        }
		
		String mbid = request.getParameter("mbid");
		if (mbid == null)
			mbid = "0";
		String strNext = request.getParameter("next");
		if (strNext == null)
			strNext = "";
		String mbtype = request.getParameter("mbtype");
		if (mbtype == null)
			mbtype = "new";
        
        String onlynew = request.getParameter("onlynew");
        if(onlynew == null)
        {
            onlynew = "false";
        }
        boolean bOnlyNew = Util.getBool4String(onlynew);
        
        ms.removeAttribute("showsubtype");
		String subtype = request.getParameter("subtype");
		if (subtype == null)
			subtype = "";
        
        String strMsgid = request.getParameter("msgid");
		if (strMsgid == null)
			strMsgid = "0";
		strMsgid = Util.formatRequest(strMsgid, MailMain.s_os, SysConts.New_InCharSet);

		String preview = request.getParameter("preview");
		if (preview == null)
			preview = "";

		String page = request.getParameter("page");
		if (page == null)
			page = "";

        // Stepping searches the target user's mailbox with sort type 0.
        if (!strNext.equals("")) {
			if (strNext.equals("1")) {
				strMsgid = MessageAdmin.getNextMsgId(ms, userinfo.domain,
						userinfo.getUid(), mbtype, strMsgid, 0, true,bOnlyNew);
			} else {
				strMsgid = MessageAdmin.getNextMsgId(ms, userinfo.domain,
						userinfo.getUid(), mbtype, strMsgid, 0, false,bOnlyNew);
			}
		}
		if (strMsgid == null)
			strMsgid = "0";
		if(!bAjax)
        {
            ms.removeAttribute("mbid");
            ms.removeAttribute("msgid");
            ms.removeAttribute("mbtype");
            ms.removeAttribute("preview");
            ms.removeAttribute("page");
            ms.removeAttribute("onlynew");
            if (preview.equals("1"))
                ms.setAttribute("preview", "1");
			ms.setAttribute("mbid", mbid);
			ms.setAttribute("msgid", strMsgid);
			ms.setAttribute("mbtype", mbtype);
			ms.setAttribute("page", page);
		}
		String strMailFolderPath = null;
		boolean bSometime = false;
		boolean bApprove = false;
		if (Folder.beBox(mbtype)) {
			strMailFolderPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain)
					+ SysConts.FILE_SEPARATOR + mbtype
					+ SysConts.FILE_SEPARATOR + strMsgid;
		} else if (mbtype
				.equals(Folder.SOMETIME_BOX)) {
			strMailFolderPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain)
					+ SysConts.FILE_SEPARATOR + Folder.SOMETIME_BOX
					+ SysConts.FILE_SEPARATOR + strMsgid;
			bSometime = true;
		} else if (mbtype
				.equals(Folder.APPROVE_BOX)) {
			strMailFolderPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain)
					+ SysConts.FILE_SEPARATOR + Folder.APPROVE_BOX
					+ SysConts.FILE_SEPARATOR + strMsgid;
			bApprove = true;
		} else if (mbtype.equals("tmp")) {
			strMailFolderPath = ms.getTempPath();
		} else {
			strMailFolderPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain)
					+ SysConts.FILE_SEPARATOR + "Maildir"
					+ SysConts.FILE_SEPARATOR
					+ mbtype
					+ SysConts.FILE_SEPARATOR + strMsgid;
		}

		// Same three-level temp directory as in show, named after the target user.
		String prefix = ms.getTempPath();
		String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + mbtype;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + strMsgid;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid() + "@"
				+ userinfo.domain + "/" + mbtype + "/" + strMsgid + "/";

		Message msg = null;
        // The page path reloads; the Ajax path uses the target user's cache under that user's
        // objAjaxMsgLock.
        if(!bAjax)
        {
            msg = MessageAdmin.getMsgWhole(userinfo.domain, userinfo.getUid(), mbtype,strMsgid, path,href_prefix, ms);
        }else
        {
            String strKey = mbtype + "_" + strMsgid;
            synchronized(userinfo.objAjaxMsgLock)
            {
                msg = (Message)userinfo.hsFolderMsgidMessage.get(strKey);
                if (msg == null)
                {
                    msg = MessageAdmin.getMsgWhole(userinfo.domain, userinfo.getUid(), mbtype,strMsgid, path,href_prefix, ms);
                    userinfo.hsFolderMsgidMessage.put(strKey,msg);
                }
            }
        }
		
		// Read and trace handling match showMsgAbstract, applied to the target user's index entry
		// and cached mail item.
		if (msg != null && !mbtype.equals("sometime")
				&& !mbtype.equals("approve")) {
			// 判断如果Setread为true(默认为true),
			// 获取未读标识，如果为未读改变邮件为已读。
			boolean setread = true;
			if (request.getParameter("setread") != null) {
				if (!"".equals(request.getParameter("setread"))) {
					setread = Util.getBool4String(request.getParameter("setread"));
				}
			}

			if (setread) {
				if (msg.m_iMailFlag == 0) {
					msg.setRead();
					ms.setMsgsChange(true);
				}
				String[] strs = new String[1];
				strs[0] = strMsgid;
				if (msg.m_iMailFlag == 0) {
					IndexUtil.setReadMail(userinfo, mbtype,
							strs, 0);
				}
			}

			// The reader recorded in the trace is the target user's account string, not the
			// session user.
			if (ServerConf.b_SYS_ENABLE_MAIL_TRACE == true) {
				String strFrom = msg.getFrom();
				if (strFrom != null) {
					UserInfo sendUserinfo = UserInfo
							.getSimpleUserInfo(strFrom);
					if (sendUserinfo != null) {
						MailTrace.traceMsg(sendUserinfo.domain,
								sendUserinfo.getUid(), MailTrace.READ, msg.getMessageID(), msg
										.getFrom(), userinfo.getUseraccount_str(), msg.getSubject());
					}
				}
			}

			if (setread) {
				MailIndex.setRead_CacheMailItem(userinfo.getUid()+"@"+userinfo.domain,
						mbtype, strMsgid);
			}
		}
		
		RequestDispatcher rd = null;
		if (msg == null) {
            if(bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.notfindmsg",null);
                return;
            } else
            {
                XInfo.gotoInfo(ms,request ,response, "info.notfindmsg",null,0);
                return;
            }
		} else {
            if (bAjax)
            {
                JSONObject jsonMsg = ShowMsg.getMessageHeader(ms, mbtype, msg);
                String strRet = jsonMsg.toString();
			    response.getWriter().write(strRet);
            } else
            {
                ms.removeAttribute("showmsg");
			    ms.removeAttribute("showsubtype");
			    ms.setAttribute("showmsg", msg);
			    ms.setAttribute("showsubtype", subtype);
			    ms.setAttribute("page", page);
			    ms.setAttribute("onlynew", onlynew);
                rd = request
                        .getRequestDispatcher(ms.style_path + "msgmain.jsp?sessionid="
                                + ms.session_id);
            }
		}
        String tagsymbol=request.getParameter("tagsymbol");
        request.setAttribute("tagsymbol",tagsymbol);
		
		if (!bAjax)
        {
			rd.forward(request, response);
		}
	}
     
	/**
	 * Page entry point for showSpoolMsg; delegates with bAjax false.
	 */
	public static void showSpoolMsg(HttpServletRequest request,
			   HttpServletResponse response) throws ServletException, IOException
    {
		showSpoolMsg(false,request,response);
	}

	/**
	 * Shows a message from the spool queue, identified by spoolfile and msgid, for the logged-in
	 * user. The temp directory and href prefix use the fixed folder name spool, and the Ajax cache
	 * key is spool_<msgid>. There is no read marking and no tracing. The page path forwards to
	 * /msgmainspool.jsp, and the Ajax path writes the getMessageHeader JSON built with mbtype
	 * spool.
	 */
	public static void showSpoolMsg(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request,response);
        if (ms == null)
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.nologin",null);
            }else
            {
                XInfo.gotoInfo(null,request,response, "info.nologin",null,0);
            }
            return;/*Not Login yet */
        }

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) 
        {
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.nologin",null);
            }else
            {
                XInfo.gotoInfo(ms, request, response, "info.loginfail",null,0);
			}
			return; /*Has been Login Faild */
		}
		String spoolfile = request.getParameter("spoolfile");
		if (spoolfile == null)
			spoolfile = "0";

		String msgid = request.getParameter("msgid");
		if (msgid == null)
			msgid = "0";

		if(!bAjax)
        {
            // Only the page path keeps spoolfile in the session; it is stored again after the
            // message loads.
            ms.setAttribute("spoolfile", spoolfile);
		}
		String strMailFolderPath = null;
		boolean bSometime = false;
		boolean bApprove = false;

		String prefix = ms.getTempPath();
		String path = prefix + SysConts.FILE_SEPARATOR + userinfo.getUid() + "@" + userinfo.domain;
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + "spool";
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + msgid;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		String href_prefix = "temp/" + ms.session_id + "/" + userinfo.getUid() + "@"
				+ userinfo.domain + "/" + "spool" + "/" + msgid + "/";

		Message msg = null;
        if(!bAjax)
        {
            msg = MessageAdmin.getMsgWholeSpoolQueue(spoolfile, msgid ,path ,href_prefix, ms);
		}else
        {
            String strKey = "spool" + "_" + msgid;
            synchronized(userinfo.objAjaxMsgLock)
            {
                msg = (Message)userinfo.hsFolderMsgidMessage.get(strKey);
                if (msg == null)
                {
                    msg = MessageAdmin.getMsgWholeSpoolQueue(spoolfile, msgid ,path ,href_prefix, ms);
                    userinfo.hsFolderMsgidMessage.put(strKey,msg);
                }
            }
        }
		
		RequestDispatcher rd = null;
		if (msg == null) {
            if(bAjax)
            {
                AjaxUtil.ajaxFail(request,response,"info.notfindmsg",null);
                return;
            } else
            {
                XInfo.gotoInfo(ms,request ,response, "info.notfindmsg",null,0);
                return;
            }
		}
		
		if(bAjax)
        {
            JSONObject jsonMsg = ShowMsg.getMessageHeader(ms, "spool", msg);
            String strRet = jsonMsg.toString();
			response.getWriter().write(strRet);
        } else
        {
            ms.removeAttribute("showmsg");
			ms.removeAttribute("showsubtype");
			ms.setAttribute("showmsg", msg);
			ms.removeAttribute("spoolfile");
			ms.setAttribute("spoolfile", spoolfile);
			String style_path = ms.style_path;
			if(ms.style.equals("enterprise2"))
			{
				style_path = "enterprise/";
			}
			// The dispatcher path starts with "/", so it resolves from the web application root
			// rather than from the current request's directory.
			rd = request.getRequestDispatcher("/msgmainspool.jsp?sessionid="+ ms.session_id);
        }
        String tagsymbol=request.getParameter("tagsymbol");
        request.setAttribute("tagsymbol",tagsymbol);
        
		if (!bAjax)
        {
			rd.forward(request, response);
		}
	}
	
	/**
	 * Builds the JSON used by the Ajax readers: success, ret_code 0, FolderDesc and a message
	 * object. The message object holds from, to, cc, subject, date, timestamp, attach and priority
	 * and, where they apply, approval time, security class, read-receipt need and spam scores. A
	 * null message gives only success false. Exceptions are printed and the object built so far is
	 * returned; message is attached last, so it is present only when building finished.
	 */
	public static JSONObject getMessageHeader(MailSession ms, String mbtype,Message msg)
	{
	    JSONObject jsonObj = new JSONObject();
        try{
            
            if(msg==null)
            {
                //消息不存在
                jsonObj.put("success", false);
                return jsonObj;
            } else
            {
                jsonObj.put("ret_code",0);
                jsonObj.put("success", true);
            }
            JSONObject jsonMsg = new JSONObject();
            // The approval time is formatted from the deprecated Date getters: getYear counts from
            // 1900 and getMonth from 0, so a getMonth of 0 becomes month 1. The year, month and
            // day labels come from ms.resource.
            if(mbtype.toLowerCase().equals("approve")&&msg.m_ApproveDate!=null)
		    {
			    //批准日期
			    int iYear = 1900;
			    int iMonth = 1;
			    int iDate = 1;
			    int iHour = 0;
			    int iMinute = 0;
			    int iSecond = 0;
    			
			    java.util.Date tempDate;
			    tempDate = msg.m_ApproveDate;
			    iYear = tempDate.getYear() + 1900;
			    iMonth = tempDate.getMonth() + 1;
			    iDate = tempDate.getDate();
			    iHour = tempDate.getHours();
			    iMinute = tempDate.getMinutes();
			    iSecond = tempDate.getSeconds();	
    
			    String approvetime = iYear+ms.resource.getString("common.year") 
					    +Util.formatDateNum(iMonth+"")+ms.resource.getString("common.month") 
					    +Util.formatDateNum(iDate+"")+ms.resource.getString("common.date") 
					    +Util.formatDateNum(iHour+"")+":"
					    +Util.formatDateNum(iMinute+"")+":"
					    +Util.formatDateNum(iSecond+"");
			    jsonMsg.put("approvetime", approvetime);
		    }
		    HeaderPair pHP = null;
		    byte[] bsTemp = null;
		    String strTemp6 = "";
		    String jsTemp = "";
		    String orgTemp = "";

		    ///////////////////////////From
		    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
		    // Each header is decoded from its raw bytes with ext_decode and then HTML-escaped.
		    // From uses htmlspecialchars with false, false, while to, cc and subject pass true as
		    // the last argument. A missing or empty header yields an empty string for its key.
		    if (pHP != null) 
            {
			    if (pHP.m_pValue.equals("")) 
                {
				    strTemp6 = "";
			    } else 
                {
				    bsTemp = pHP.m_bsValue;
				    strTemp6 = MailCoder.ext_decode(bsTemp);
                    orgTemp = strTemp6;
				    strTemp6 = Util.htmlspecialchars(strTemp6, false, false);
			    }
		    }
		    if (strTemp6 != null) 
            {
                jsonMsg.put("from", strTemp6.trim());
		    }
    
		    /////////////////////////////To
		    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
		    strTemp6 = "";
		    if (pHP != null) 
            {
			    if (pHP.m_pValue.equals("")) 
                {
				    strTemp6 = "";
			    } else 
                {
				    bsTemp = pHP.m_bsValue;

				    strTemp6 = MailCoder.ext_decode(bsTemp);
				    strTemp6 = Util.htmlspecialchars(strTemp6, false, true);
			    }
		    }
		    if (strTemp6 != null) 
            {
                jsonMsg.put("to", strTemp6.trim());
		    }
		    //////////////////////////////CC
		    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("cc");
		    strTemp6 = "";
		    if (pHP != null) 
            {
			    if (pHP.m_pValue.equals("")) 
                {
				    strTemp6 = "";
			    } else 
                {
				    bsTemp = pHP.m_bsValue;
				    strTemp6 = MailCoder.ext_decode(bsTemp);
				    strTemp6 = Util.htmlspecialchars(strTemp6, false,true);
			    }
		    }
		    if (strTemp6 != null) 
            {
                jsonMsg.put("cc", strTemp6.trim());
		    }
		    
		    ////////////////////////////////////DATE
		    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
		    // The Date header goes through the deprecated Date(String) parser. date gets
		    // toLocaleString in the server's default locale, and timestamp gets the epoch
		    // milliseconds as a string. A value that fails to parse leaves both empty.
		    strTemp6 = "";
		    int iYear = 1900;
		    int iMonth = 1;
		    int iDate = 1;
		    String timestamp = "";
		    if (pHP != null) 
            {
			    if (pHP.m_pValue.equals("")) 
                {
				    strTemp6 = "";
			    } else 
                {
				    strTemp6 = pHP.m_pValue;
				    try {
					    java.util.Date tempDate = new java.util.Date(strTemp6);
					    strTemp6 = tempDate.toLocaleString();
					    timestamp = String.valueOf(tempDate.getTime());
				    } catch (java.lang.Exception de) 
                    {
					    strTemp6 = "";
				    }
			    }
		    }
            jsonMsg.put("date", strTemp6);
		    jsonMsg.put("timestamp", timestamp);

		    /////////////////////////////////////SUBJECT
		    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
		    strTemp6 = "";
		    if (pHP != null) 
            {
			    if (pHP.m_pValue.equals("")) 
                {
				    strTemp6 = "";
			    } else 
                {
				    bsTemp = pHP.m_bsValue;
				    strTemp6 = MailCoder.ext_decode(bsTemp).trim();
				    strTemp6 = Util.htmlspecialchars(strTemp6, false, true);
			    }
		    }
		    if (strTemp6 != null) 
            {
			    jsonMsg.put("subject", strTemp6.trim());
		    }

		    //////////////////////////////密级信息
		    if (SecAdmin.m_Sec.bEnable) 
            {
			    // With security classes enabled, the X-Sec-Class value is looked up in hsSecClass.
			    // A known class adds its name and id; an unknown or absent class adds no keys.
			    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("X-Sec-Class");
			    String secclass = "";
			    if (pHP != null) 
                {
				    secclass = pHP.m_pValue;
				    Sec_Class sec = (Sec_Class) SecAdmin.m_Sec.hsSecClass.get(secclass);
				    if (sec != null) 
                    {
					    jsonMsg.put("secClassName", sec.strName);
					    secclass = sec.strId;
				        jsonMsg.put("secClass",secclass);
                    }
			    }
                
		    }

		    // Only parts flagged IsAttachment are listed, and i counts just those, so the array
		    // has no gaps. FileName_encode is built with the session encoding, and Size goes
		    // through Util.formatbytesString.
		    Enumeration xenum = msg.m_hsMimeAttach.elements();
		    MimeAttach tempMa = null;
		    JSONArray ja = new JSONArray();
		    int i=0;
		    while (xenum.hasMoreElements()) 
            {
			    tempMa = (MimeAttach) xenum.nextElement();
			    if (tempMa.IsAttachment) 
                {
			        JSONObject jsonAttach = new JSONObject();
                    jsonAttach.put("RealFileName", tempMa.RealFileName);
				    jsonAttach.put("RealFileName_encode", MailCoder.ext_encode(tempMa.FileName));					
				    jsonAttach.put("FileName", tempMa.FileName);
				    jsonAttach.put("FileName_encode", Util.formatBGHref(tempMa.FileName, ms.encoding));
				    jsonAttach.put("FileExt", tempMa.FileExt);
				    jsonAttach.put("Size", Util.formatbytesString(tempMa.Size));
				    if (SecAdmin.m_Sec.bEnable && tempMa.SecClass != null) 
                    {
					    Sec_Class sec = (Sec_Class) SecAdmin.m_Sec.hsSecClass.get(tempMa.SecClass);
					    if (sec != null) 
                        {
						    jsonAttach.put("secClassName", sec.strName);
						    String secclass = sec.strId;
			                jsonAttach.put("secClass",secclass);
                        }
				    }
                    ja.put(i,jsonAttach);
                    i++;
			    }
		    }
		    
		    jsonMsg.put("attach", ja);
		    
		    // needNotification is added when the message has a Disposition-Notification-To header,
		    // no notification has been sent yet, and the box is not send, draft, sometime, spambox
		    // or virusbox. Its value is manual when the reply mode equals the popup mode, and auto
		    // otherwise.
		    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("Disposition-Notification-To");
		    if (pHP!=null&&!msg.m_bNotification&&!mbtype.equals("send")
			    &&!mbtype.equals("draft")&&!mbtype.equals("sometime")
			    &&!mbtype.equals("spambox")&&!mbtype.equals("virusbox")) {
			    String ne = "auto";
			    if(ServerConf.i_WM_NOTIFICATION_REPLY_MODE==TMConfig.WM_NOTIFICATION_REPLY_MODE_POPUP){
				    ne = "manual";
			    }
			    if(!msg.m_bNotification) jsonMsg.put("needNotification", ne);
		    }
		    
		    // For spambox or spam, compared case-insensitively, X-TM-Spam-Desc is parsed into
		    // spamTypeList. Each type carries its display name, score and detail, and the list
		    // carries the total score. An absent header or an empty list adds nothing.
		    if(mbtype.toLowerCase().equals("spambox")||mbtype.toLowerCase().equals("spam")) 
            {
			    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("X-TM-Spam-Desc");
			    SpamTypeList stl = null;
			    if (pHP != null) 
                {
                    stl = SpamTypeList.parseSpamTypeList(ms, pHP.m_pValue);
			    }
			    if(stl!=null&&stl.m_alSpamType.size() > 0) 
                {
                    JSONArray stla = new JSONArray();
                    Iterator it = stl.m_alSpamType.iterator();
                    while (it.hasNext()) 
                    {
                        SpamType st = (SpamType)it.next();
                        JSONObject stObj = new JSONObject();
                        stObj.put("spamTypeShowName", st.m_SpamTypeShowName);
                        stObj.put("score", st.m_Score);
                        stObj.put("detail", st.getDetail());
                        stla.put(stObj);
                    }
                    JSONObject stlObj = new JSONObject();
                    stlObj.put("list",stla);
                    stlObj.put("totalscore", stl.m_Score);
                    jsonMsg.put("spamTypeList", stlObj);
			    }
		    }
		    
		    //优先级信息
        int priority = msg.getPriority();
		    jsonMsg.put("priority", priority);
			
			// FolderDesc sits beside message, not inside it. It is looked up by mbtype in the
			// session user's folder list, and an unknown mbtype gives an empty string.
			ArrayList hsFolders =MessageAdmin.getFolderList(ms,ms.userinfo.domain,ms.userinfo.getUid(),
                0);
            Folder tempFolder = null;
            tempFolder = MessageAdmin.findFolder(hsFolders, mbtype);
			if (tempFolder != null) 
            {
                jsonObj.put("FolderDesc", tempFolder.FolderDesc);
            }else
            {
                jsonObj.put("FolderDesc", "");
            }
            jsonObj.put("message", jsonMsg);
		    return jsonObj;
        }catch(Exception e)
        {
            e.printStackTrace();
        }
		return jsonObj;
	}
	
	//获取邮件信息
	public static JSONObject getMessage(String subtype,MailSession ms, String mbtype,Message msg )
	{
            // Builds compose-form JSON from an existing message: subject and to are prefilled by
            // subtype, content carries the body with a quoted header where the subtype calls for
            // one, and attachments are listed. ret_code is 1 for a null message and 0 otherwise.
            // Exceptions are swallowed silently, and the partial object is returned.
            JSONObject jsonObj = new JSONObject();
            try{
                
                if(msg==null)
                {
                    jsonObj.put("ret_code",1);
                    return jsonObj;
                }else
                {
                    jsonObj.put("ret_code",0);
                }
                JSONObject jsonMsg = new JSONObject();
                // The approval time is formatted the same way as in getMessageHeader.
                if(mbtype.toLowerCase().equals("approve")&&msg.m_ApproveDate!=null)
			    {
				    //批准日期
				    int iYear = 1900;
				    int iMonth = 1;
				    int iDate = 1;
				    int iHour = 0;
				    int iMinute = 0;
				    int iSecond = 0;
        			
				    java.util.Date tempDate;
				    tempDate = msg.m_ApproveDate;
				    iYear = tempDate.getYear() + 1900;
				    iMonth = tempDate.getMonth() + 1;
				    iDate = tempDate.getDate();
				    iHour = tempDate.getHours();
				    iMinute = tempDate.getMinutes();
				    iSecond = tempDate.getSeconds();	
        
				    String approvetime = iYear+ms.resource.getString("common.year") 
						    +Util.formatDateNum(iMonth+"")+ms.resource.getString("common.month") 
						    +Util.formatDateNum(iDate+"")+ms.resource.getString("common.date") 
						    +Util.formatDateNum(iHour+"")+":"
						    +Util.formatDateNum(iMinute+"")+":"
						    +Util.formatDateNum(iSecond+"");
				    jsonMsg.put("approvetime", approvetime);
			    }
			    HeaderPair pHP = null;
			    byte[] bsTemp = null;
			    String strTemp6 = "";
			    String jsTemp = "";
			    String orgTemp = "";

			    ms.userinfo.getAddrBook();
			    ///////////////////////////From
			    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("from");
			    String strFrom = "";
			    if (pHP != null) {
				    if (pHP.m_pValue.equals("")) {
					    strTemp6 = "";
				    } else {
					    bsTemp = pHP.m_bsValue;
					    strTemp6 = MailCoder.ext_decode(bsTemp);
					    orgTemp = strTemp6;
					    strFrom = strTemp6;
				    }
			    }
			    /////////////////////////////To
			    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("to");
			    strTemp6 = "";
			    String strTo = "";
			    if (pHP != null) {
				    if (pHP.m_pValue.equals("")) {
					    strTemp6 = "";
				    } else {
					    bsTemp = pHP.m_bsValue;
					    strTemp6 = MailCoder.ext_decode(bsTemp);
					    strTo = strTemp6;
				    }
			    }
			    //////////////////////////////CC
			    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("cc");
			    strTemp6 = "";
			    String strCC = "";
			    if (pHP != null) {
				    if (pHP.m_pValue.equals("")) {
					    strTemp6 = "";
				    } else {
					    bsTemp = pHP.m_bsValue;
					    strTemp6 = MailCoder.ext_decode(bsTemp);
					    strCC = strTemp6;
				    }
			    }
			    //////////////////////////////cc
			    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("cc");
			    strTemp6 = "";
			    String strCc = "";
			    if (pHP != null) {
				    if (pHP.m_pValue.equals("")) {
					    strTemp6 = "";
				    } else {
					    bsTemp = pHP.m_bsValue;
					    strTemp6 = MailCoder.ext_decode(bsTemp);
					    strCc = strTemp6;
				    }
			    }

			    ////////////////////////////////////DATE
			    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("date");
			    strTemp6 = "";
			    int iYear = 1900;
			    int iMonth = 1;
			    int iDate = 1;
			    if (pHP != null) {
				    if (pHP.m_pValue.equals("")) {
					    strTemp6 = "";
				    } else {
					    strTemp6 = pHP.m_pValue;
					    try {
						    // Unlike in getMessageHeader, an unparsable Date keeps the raw header
						    // text, because the catch leaves strTemp6 unchanged.
						    java.util.Date tempDate = new java.util.Date(strTemp6);
						    strTemp6 = tempDate.toLocaleString();
					    } catch (java.lang.Exception de) {
					    }
				    }
			    }
                jsonMsg.put("date", strTemp6);
			    /////////////////////////////////////SUBJECT
			    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
			    strTemp6 = "";
			    String strSubject = "";
			    if (pHP != null) {
				    if (pHP.m_pValue.equals("")) {
					    strTemp6 = "";
				    } else {
					    bsTemp = pHP.m_bsValue;
					    strTemp6 = MailCoder.ext_decode(bsTemp);
					    strTemp6 = strTemp6.trim();
					    strSubject = strTemp6;
				    }
			    }

			    // subtype decides subject and to. forward and forwardattach prefix Fw: and clear
			    // to; reply prefixes Re: and addresses the original sender; composedraft keeps the
			    // subject and the original To. replyall prefixes Re: and joins from, to and cc
			    // with semicolons, so from u1@d1, to u2@d1 and no cc give u1@d1;u2@d1. An empty
			    // subject gets no prefix, and any other subtype sets neither key.
			    if (subtype.equals("forwardattach")) {
				    if (!strSubject.equals("")) {
					    jsonMsg.put("subject", "Fw:" + strSubject);
				    } else {
					    jsonMsg.put("subject", strSubject);
				    }
				    jsonMsg.put("to", "");
			    } else if (subtype.equals("forward")) {
				    if (!strSubject.equals("")) {
					    jsonMsg.put("subject", "Fw:" + strSubject);
				    } else {
					    jsonMsg.put("subject", strSubject);
				    }
				    jsonMsg.put("to", "");
			    } else if (subtype.equals("reply")) {
				    if (!strSubject.equals("")) {
					    jsonMsg.put("subject", "Re:" + strSubject);
				    } else {
					    jsonMsg.put("subject", strSubject);
				    }
				    jsonMsg.put("to", strFrom);
			    } else if (subtype.equals("composedraft")) {
				    jsonMsg.put("subject", strSubject);
				    jsonMsg.put("to", strTo);
			    } else if(subtype.equals("replyall")) {
				    if(!strSubject.equals("")) {
					    jsonMsg.put("subject", "Re:" + strSubject);
				    } else {
					    jsonMsg.put("subject", strSubject);
				    } 
				    if(!strTo.equals("")) {
					    strFrom = strFrom+";"+strTo;
				    }
				    if(!strCC.equals("")) {
					    strFrom = strFrom+";"+strCC;
				    }
				    jsonMsg.put("to", strFrom);
			    }
			    //////////////////////////////密级信息
			    if (SecAdmin.m_Sec.bEnable) {
				    pHP = msg.m_MimePart.m_MimeHeader.FindHeaderPair("X-Sec-Class");
				    String secclass = "";
				    if (pHP != null) {
					    secclass = pHP.m_pValue;
					    Sec_Class sec = (Sec_Class) SecAdmin.m_Sec.hsSecClass.get(secclass);
					    if (sec != null) {
						    jsonMsg.put("secClassName", sec.strName);
						    secclass = sec.strId;
					        jsonMsg.put("secClass",secclass);
                        }
				    }
			    }
        
			    // Attachments are listed as in getMessageHeader, but without FileName_encode.
			    Enumeration xenum = msg.m_hsMimeAttach.elements();
			    MimeAttach tempMa = null;
                JSONArray ja = new JSONArray();
			    int i=0;
			    while (xenum.hasMoreElements()) {
				    tempMa = (MimeAttach) xenum.nextElement();
				    if (tempMa.IsAttachment) {
                        JSONObject jsonAttach = new JSONObject();
                        jsonAttach.put("RealFileName", tempMa.RealFileName);
					    jsonAttach.put("RealFileName_encode", MailCoder.ext_encode(tempMa.FileName));					
					    jsonAttach.put("FileName", tempMa.FileName);
					    jsonAttach.put("FileExt", tempMa.FileExt);
					    jsonAttach.put("Size", Util.formatbytesString(tempMa.Size));
					    if (SecAdmin.m_Sec.bEnable && tempMa.SecClass != null) {
						    Sec_Class sec = (Sec_Class) SecAdmin.m_Sec.hsSecClass.get(tempMa.SecClass);
						    if (sec != null) {
							    jsonAttach.put("secClassName", sec.strName);
							    String secclass = sec.strId;
				                jsonAttach.put("secClass",secclass);
		                    }
					    }
                        ja.put(i,jsonAttach);
                        i++;
				    }
			    }
			    // For every subtype except forwardattach, the body is rendered again and the HTML
			    // flag is read from m_showContentSubType. forwardattach keeps the first rendering,
			    // with no quoted header and no line-break conversion. Plain-text replies go
			    // through formatReturnContent, and plain text has CRLF turned into <br/>.
			    String strContent = "";
                StringBuffer sbEncode = new StringBuffer();
                strContent = msg.GetShowMsg("", 0, false, sbEncode);
                boolean isHtml = false;

			   if (msg != null&&!subtype.equals("forwardattach")) {
					    sbEncode = new StringBuffer();
                        strContent = msg.GetShowMsg("", 0, false, sbEncode);
					    if (msg.m_showContentSubType.equals("html"))
                        {
                            isHtml = true;
                        }
					    if (subtype.equals("reply")&&!isHtml) { //返回邮件信息
						    strContent = Util.formatReturnContent(strContent);
					    }

					    // All subtypes except composedraft, composeorg and forward get the header
					    // from GetReturnContentHeader. In HTML it goes right after the '>' that
					    // closes a <body or <BODY tag, so "<body class=x>Hi" becomes "<body
					    // class=x><br/><br/>header<br/>Hi". Only those two spellings are searched.
					    // Without a body tag, and for plain text, the header is prepended.
					    if (!subtype.equals("composedraft")
						    && !subtype.equals("composeorg")
						    && !subtype.equals("forward")) {
						    String strReturnHeader = msg.GetReturnContentHeader(isHtml, ms.lang);
						    //查找<body>
						    int iBodyStart = -1;
						    if (isHtml == true) {
							    iBodyStart = strContent.indexOf("<body");
							    if (iBodyStart == -1) {
								    iBodyStart = strContent.indexOf("<BODY");
							    }
							    if (iBodyStart != -1) {
								    iBodyStart = strContent.indexOf(">", iBodyStart);
							    }
						    }
						    if (iBodyStart != -1) {
							    String strTemp8 = strContent.substring(0,iBodyStart + 1)
										    + "<br/><br/>" + strReturnHeader + "<br/>"
									    + strContent.substring(iBodyStart + 1);
							    strContent = strTemp8;
						    } else {
                                strContent = "<br/><br/>" + strReturnHeader + "<br/>" + strContent;
						    }
					    }		
					    if (!isHtml) {
						    strContent = Util.replace(strContent, "\r\n", "<br/>");
					    }
			       }
                   jsonMsg.put("content",strContent);
			       jsonMsg.put("attach",ja);
				   
				   ArrayList hsFolders =MessageAdmin.getFolderList(ms,ms.userinfo.domain,ms.userinfo.getUid(),
                        0);
                    Folder tempFolder = null;
                    tempFolder = MessageAdmin.findFolder(hsFolders, mbtype);
					if (tempFolder != null) 
					{
                        jsonObj.put("FolderDesc", tempFolder.FolderDesc);
					}else{
                        jsonObj.put("FolderDesc", "");
					}
                    jsonObj.put("message", jsonMsg);
				    return jsonObj;
                } catch(Exception e)
                {
                }
		        return jsonObj;
	}
	
	/** the user's own mail; another user's for the system administrator, or a domain administrator of that domain */
	private static boolean mayReadMailOf(UserInfo userinfo, String uid, String domain) {
		// Own mail needs both uid and domain to match. Otherwise userinfo.account must be loaded,
		// because the administrator checks read it.
		if (userinfo.getUid().equals(uid) && userinfo.domain.equals(domain))
			return true;
		return userinfo.isPostmasterRoot() || userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)
				|| (userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN) && userinfo.domain.equals(domain));
	}

	/**
	 * Page-only viewer for a message opened from a user mail search. uid and domain come from the
	 * request and must pass mayReadMailOf, while mbtype, mbid and msgid fall back to session
	 * attributes, with a blank stored mbtype becoming noname. The body is rendered with the href
	 * prefix before the forward to msgmain.jsp, with preview set to 2 and the searched uid and
	 * domain stored in the session.
	 */
	public static void searchusermailshowmsg(HttpServletRequest request,
			   HttpServletResponse response) throws ServletException, IOException
    {
		String session_id=null;
		MailSession ms = WebUtil.getms(request,response);
        if (ms == null)
        {
            XInfo.gotoInfo(null,request,response, "info.nologin",null,0);
            return;//Not Login yet 
        }
		UserInfo userinfo = ms.userinfo;


		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail",null,0);
			return; //Has been Login Faild 
		}

		String mbtype = request.getParameter("mbtype");
		if (mbtype == null) {
			mbtype = (String) ms.getAttribute("mbtype");
			if (mbtype == null) {
				mbtype = "new";
			} else {
				mbtype = mbtype.trim();
				if (mbtype.equals("")) {
					mbtype = "noname";
				}
			}
		}
		String mbid = request.getParameter("mbid");
		if (mbid == null)
        {
			mbid = (String) ms.getAttribute("mbid");
			if (mbid == null)
            {
				mbid = "0";
			}
		}
		String domain = request.getParameter("domain");
		String uid = request.getParameter("uid");
		if (!mayReadMailOf(userinfo, uid, domain)) {
			XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
			return;
		}
		
		String strMsgid = request.getParameter("msgid");
		if (strMsgid == null) {
			strMsgid = (String) ms.getAttribute("msgid");
			if (strMsgid == null) {
				strMsgid = "0";
			}
		}
		strMsgid = Util.formatRequest(strMsgid, MailMain.s_os, SysConts.New_InCharSet);

		String prefix = ms.getTempPath();
		String path = prefix + SysConts.FILE_SEPARATOR + uid + "@" + domain;
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		// The mbtype segment of the temp path and href prefix is converted with GBToISO, using the
		// session encoding and MailMain.s_os.
		path += SysConts.FILE_SEPARATOR + Util.GBToISO(mbtype, ms.encoding, MailMain.s_os);
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}
		path += SysConts.FILE_SEPARATOR + strMsgid;
		file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdir();
		}

		// This getMsgWhole overload takes the session first and the temp path, with no href
		// prefix; the prefix is given to GetShowMsg below.
		Message msg = MessageAdmin.getMsgWhole(ms,domain, uid, mbtype,strMsgid, path);
		if (msg == null) {
            XInfo.gotoInfo(null,request,response, "info.notfindmsg",null,0);
            return;
	    }
		String href_prefix = "temp/" + ms.session_id + "/" + uid + "@"
                  + domain + "/" + Util.GBToISO(mbtype, ms.encoding, MailMain.s_os) + "/" + strMsgid + "/";
        
                StringBuffer sbEncode = new StringBuffer();
        
		// GetShowMsg runs with the href prefix and true before forwarding; its returned text is
		// not kept by this handler.
		msg.GetShowMsg(href_prefix, 0, true, sbEncode);
		RequestDispatcher rd = null;
		if (msg == null) {
			rd = request.getRequestDispatcher("info/notfindmsg.html");
		} else {
			ms.removeAttribute("mbid");
			ms.removeAttribute("msgid");
			ms.removeAttribute("mbtype");
			ms.removeAttribute("preview");
			ms.removeAttribute("page");
			ms.removeAttribute("searchdomain");
			ms.removeAttribute("searchuid");

			ms.setAttribute("preview", "2");

			ms.setAttribute("mbid", mbid);
			ms.setAttribute("msgid", strMsgid);
			ms.setAttribute("mbtype", mbtype);
			ms.removeAttribute("showmsg");
			ms.removeAttribute("showsubtype");
			ms.setAttribute("showmsg", msg);
			ms.setAttribute("searchdomain", domain);
			ms.setAttribute("searchuid", uid);
			rd = request.getRequestDispatcher("msgmain.jsp");
		}
		rd.forward(request, response);
	}
        
	/**
	 * Prepares a print view. The message is loaded either from an archive file in the session temp
	 * directory (subtype archive) or from a mailbox the caller may read. It is rendered with
	 * GetShowMsg and stored as printmsg and printcontent before the forward to printview.jsp. When
	 * nothing loads, the call returns without writing a response.
	 */
	public static void printview(HttpServletRequest request,
			   HttpServletResponse response) throws ServletException, IOException
    {
		String session_id=null;
		MailSession ms = WebUtil.getms(request,response);
        if (ms == null)
        {
            XInfo.gotoInfo(null,request,response, "info.nologin",null,0);
            return;//Not Login yet 
        }
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail",null,0);
			return; //Has been Login Faild 
		}
		String mbtype = request.getParameter("mbtype");
		if (mbtype == null) {
			mbtype = (String) ms.getAttribute("mbtype");
			if (mbtype == null) {
				mbtype = "new";
			} else {
				mbtype = mbtype.trim();
				if (mbtype.equals("")) {
					mbtype = "noname";
				}
			}
		}

        // uid and domain are read with the Ajax flag set, whatever the caller. Empty values mean
        // the session user's own account.
        String uid = WebUtil.getParameter(request,true,"uid");
        uid = "".equals(uid) ? ms.userinfo.getUid(): uid;
        String domain = WebUtil.getParameter(request,true,"domain");
        domain = "".equals(domain) ? ms.userinfo.domain :domain;
        if (!mayReadMailOf(ms.userinfo, uid, domain)) {
            XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
            return;
        }
        String subtype = request.getParameter("subtype");
		subtype = Util.formatRequest(subtype, MailMain.s_os, SysConts.New_InCharSet);

		String mbid = request.getParameter("mbid");
		if (mbid == null)
        {
			mbid = (String) ms.getAttribute("mbid");
			if (mbtype == null)
            {
				mbtype = "0";
			}
		}
		String strMsgid = request.getParameter("msgid");
		if (strMsgid == null)
        {
			strMsgid = (String) ms.getAttribute("msgid");
			if (strMsgid == null)
            {
				strMsgid = "0";
			}
		}
		strMsgid = Util.formatRequest(strMsgid, MailMain.s_os, SysConts.New_InCharSet);
		Message msg = null;
        if (subtype.equals("archive"))
        {
            String path = ms.getTempPath();
            String strTempFile = path + SysConts.FILE_SEPARATOR + strMsgid;
		    msg = new Message(Message.MSG_MAIL);
            if(ms!=null)
            {
                msg.m_Session_id = ms.session_id;
            }
            // Sessions flagged bAjax get a view path under ../../tmw/ followed by the server's
            // m_SessionMidID.
            if(ms!=null&&ms.bAjax)
            {
                msg.m_ViewfilePath = "../../tmw/" + ServerConf.m_SessionMidID + "/";
                msg.m_Session_id = ms.session_id;
            }
		    msg.m_Mbtype = "";
		    String strTempPath = strTempFile + "_tp";
		    // Both paths are made canonical, resolving .. segments and links, and the _tp
		    // directory must lie inside the temp directory. A msgid such as ../x fails the test
		    // and the call returns with no response. The check runs before anything is deleted or
		    // created.
		    if (!new File(strTempPath).getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator))
		    {
			    return;
		    }
		    File fileTempPath = new File(strTempPath);
		    if (fileTempPath.exists())
            {
			    if (fileTempPath.isFile())
                {
				    fileTempPath.delete();
			    } else
                {
				    Util.deleteDir(fileTempPath);
			    }
		    }
		    fileTempPath.mkdir();
            try {
                // A nonzero OpenWhole result discards the message, so the call ends at the null
                // check below.
                int iRet = msg.OpenWhole(strTempFile, strTempPath);
                if (iRet != 0) msg = null;
            }catch(Exception ex)
            {
                
            }
		} else
        {
		    // Other subtypes use ms.temp_path and the GBToISO-converted mbtype, building the same
		    // three-level directory as searchusermailshowmsg.
		    String prefix = ms.temp_path;
            String path = prefix + SysConts.FILE_SEPARATOR + uid + "@" + domain;
        	
		    File file = new File(path);
		    if (!file.exists() || !file.isDirectory()) {
			    file.mkdir();
		    }
		    path += SysConts.FILE_SEPARATOR + Util.GBToISO(mbtype, ms.encoding, MailMain.s_os);
		    file = new File(path);
		    if (!file.exists() || !file.isDirectory()) {
			    file.mkdir();
		    }
		    path += SysConts.FILE_SEPARATOR + strMsgid;
		    file = new File(path);
		    if (!file.exists() || !file.isDirectory())
            {
			    file.mkdir();
		    }
		    msg = MessageAdmin.getMsgWhole(ms,domain, uid, mbtype,strMsgid, path);
	    }
		
	 	// A null message, including a failed archive open, returns without any response or
	 	// forward.
	 	if (msg == null)
         {
                	return;
         }
		String href_prefix = "temp/" + ms.session_id + "/" + uid + "@"
                  + domain + "/" + Util.GBToISO(mbtype, ms.encoding, MailMain.s_os) + "/" + strMsgid + "/";
        
                StringBuffer sbEncode = new StringBuffer();
		// The rendered body text is kept as printcontent for the print page.
		String strContent = msg.GetShowMsg(href_prefix, 0, true, sbEncode);


		RequestDispatcher rd = null;

		if (msg == null) {
			rd = request.getRequestDispatcher("info/notfindmsg.html");
		} else {
			ms.removeAttribute("printmsg");
			ms.removeAttribute("printcontent");
			ms.setAttribute("printmsg", msg);
			ms.setAttribute("printcontent", strContent);
			rd = request.getRequestDispatcher("printview.jsp");
		}
		rd.forward(request, response);
	}
	
    /**
     * True when anything, file or directory, exists at the path; no other check is made.
     */
    public static boolean isEmailExist(String strMailFolderPath)
            throws ServletException, IOException 
    {
        boolean isExist = false;
	String strMailPath = strMailFolderPath;
	File file = new File(strMailPath);

	if (file.exists()) {
		isExist = true;
	}

    	return isExist;
    }
	
	/**
	 * Appends msgid to the folder path from FolderAdmin.getFolderPath, and any exception yields
	 * false.
	 */
	public static boolean isEmailExist(String username, String domain, String mbtype, String msgid)
	{
	    String strMailFolderPath = FolderAdmin.getFolderPath(username, domain, mbtype);
        strMailFolderPath += SysConts.FILE_SEPARATOR + msgid;
        boolean bRet = false;
        try
        {
            bRet = isEmailExist(strMailFolderPath);
        }catch(Exception e)
        {
        }
	    return bRet;
	}
	
	/**
	 * Splits a semicolon-separated account list and returns the UserInfo of the first account
	 * whose mailbox holds strMsgid. It checks a box path for Folder.beBox names and a Maildir path
	 * otherwise. If no account holds the message, the last account's lookup result is returned
	 * rather than null. Null comes back for a null or empty list.
	 */
	public static UserInfo findUserInfoEmail(String useraccount, String mbtype, String strMsgid) 
            throws ServletException, IOException 
    {
			UserInfo userinfo = null;
			if(useraccount != null && !"".equals(useraccount))
            {
				String[] emails = useraccount.split(";");
				for (int i = 0; i < emails.length; i++) 
                {
	       			userinfo = UserInfo.getSimpleUserInfo(emails[i]);

					String strMailFolderPath = null;
					if (Folder.beBox(mbtype))
                    {
						strMailFolderPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain)
								+ SysConts.FILE_SEPARATOR + mbtype
								+ SysConts.FILE_SEPARATOR + strMsgid;
					}
                    else
                    {
						strMailFolderPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain)
								+ SysConts.FILE_SEPARATOR + "Maildir"
								+ SysConts.FILE_SEPARATOR
								+ mbtype
								+ SysConts.FILE_SEPARATOR + strMsgid;
					}
					if (isEmailExist(strMailFolderPath))
                    {
						return userinfo;
					}
	       		}
				return userinfo;
			}
			return userinfo;
	}

}
