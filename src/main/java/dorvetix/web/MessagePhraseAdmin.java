/*
 * Loads, edits and deletes a user's saved message phrases, which are kept in messagephrase.xml
 * under the user's directory. That directory is found from the user name and domain. The two
 * static lookups build a new MessagePhraseList from that file on every call, and the request
 * handlers use the list lookup to find, change and save entries. Both handlers first require a
 * MailSession that has user info. They then reply either with an Ajax success or fail message or
 * by forwarding to an info page, as the bAjax flag chooses.
 */
package dorvetix.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.util.MessagePhrase;
import dorvetix.util.MessagePhraseList;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

public class MessagePhraseAdmin
{
    /**
     * Returns null when no directory is found for the user. Otherwise it returns a new list
     * initialised from messagephrase.xml in that directory. Nothing is cached, so each call builds
     * a separate list object.
     */
    public static MessagePhraseList getMessagePhraseList(String strDomain, String strUserName)
    {
        String strFile = "";
        
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if(userPath==null)
        {
            return null;
        }
        
        strFile = userPath + SysConts.FILE_SEPARATOR + "messagephrase.xml";
                
        MessagePhraseList mpl = new MessagePhraseList();
            
        mpl.init(strFile);
        
        return mpl;
    }
    
    /**
     * Builds the list the same way as getMessagePhraseList and returns find's result for the id,
     * or null when the user directory cannot be resolved.
     */
    public static MessagePhrase getMessagePhrase(String strDomain, String strUserName, String id)
    {
        String strFile = "";
        
        String userPath = UserAccount.getSuitUserPath(strUserName,strDomain);
        if(userPath==null)
        {
            return null;
        }
        
        strFile = userPath + SysConts.FILE_SEPARATOR + "messagephrase.xml";
                
        MessagePhraseList mpl = new MessagePhraseList();
            
        mpl.init(strFile);
        
        MessagePhrase mp = mpl.find(id);
        
        return mp;
    }
    
    public static void edit(boolean bAjax,HttpServletRequest request,HttpServletResponse response)throws ServletException,  IOException
	{
		// A session that carries user info is needed before any file is touched. Each failure
		// replies with its own message key and returns.
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if (bAjax)
            {
                AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            }
            else
            {
                XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
            }
			
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
            if (bAjax)
            {
                AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
            }
            else
            {
                XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
            }
			return;
		}
        
		// These parameters are read through WebUtil with the Ajax flag. By contrast, del decodes
		// its id with Util.formatRequest whatever the flag is.
		String id = WebUtil.getParameter(request, bAjax, "id");
        
        String topic = WebUtil.getParameter(request, bAjax, "topic");
        
        String content = WebUtil.getParameter(request, bAjax, "content");
        
        MessagePhraseList mpl = getMessagePhraseList(userinfo.domain,userinfo.getUid());
        
        MessagePhrase mp = null;
        
        mp = mpl.find(id);
        
        // An id that matches no entry adds a new phrase rather than failing. Its id is the current
        // millisecond clock as a string, e.g. a clock of 123456 gives id "123456".
        if(mp==null)
        {
            mp = new MessagePhrase();
            mp.topic = topic;
    		mp.id = String.valueOf(System.currentTimeMillis());
    		mp.content = content;
            
    		mpl.alMessagePhrase.add(mp);
        }
        else
        {
            mp.topic = topic;
            mp.content = content;
        }
        
        // One save after the change persists the whole list, whether a phrase was added or
        // updated.
        mpl.save();
       
        String returnUrl = null;
        
        if (bAjax)
        {
            AjaxUtil.ajaxSuccess(request, response, "info.savesmsphrasesuccess", null);
        }
        else
        {
            // The return page is resolved under the session's style path. The session is passed to
            // the info page here, unlike in the failure branches.
            returnUrl = ms.style_path + "messagephraselist.jsp";
            XInfo.gotoInfo(ms, request, response, "info.savesmsphrasesuccess", returnUrl, 0);
        }
	}

    public static void del(boolean bAjax,HttpServletRequest request,HttpServletResponse response)throws ServletException,  IOException
    {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null)
		{
			if (bAjax)
            {
                AjaxUtil.ajaxFail(request, response, "info.nologin", null);
            }
            else
            {
                XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
            }

			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null)
		{
			if (bAjax)
            {
                AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
            }
            else
            {
                XInfo.gotoInfo(null, request, response, "info.loginfail", null, 0);
            }
			return;
		}
        
        // Only a single id is removed here. The list is loaded, the entry is deleted, and then the
        // list is saved, in that order.
        String id = request.getParameter("id");
        id = Util.formatRequest(id, MailMain.s_os, SysConts.New_InCharSet);
        
        MessagePhraseList mpl = getMessagePhraseList(userinfo.domain,userinfo.getUid());
		
		mpl.del(id);
		
		mpl.save();

		if (bAjax)
        {
            AjaxUtil.ajaxSuccess(request, response, "info.savesmsphrasesuccess", null);
        }
        else
        {
            // Non-Ajax callers go to the fixed page info/delsuccess.html rather than to a page
            // under the style path.
            XInfo.gotoInfo(ms, request, response, "info.savesmsphrasesuccess", "info/delsuccess.html", 0);
        }
   }
}
