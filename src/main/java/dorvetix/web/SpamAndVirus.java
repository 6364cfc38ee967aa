/*
 * Two request handlers list the system spam box and the system virus box for an administrator and
 * answer with an Ajax payload. Each one resolves the mail session, rejects a missing login or a
 * user who is neither postmaster root nor system admin, and reads paging, sort, time-range and
 * query parameters with defaults. It then runs any requested action (delete, delete all, resend,
 * and for spam also learn spam or ham) before counting and fetching the page, so the returned list
 * already reflects that action. Each row gets shortened addresses and subject, a type label, dates
 * and resend data, and the rows go out with a pager through AjaxUtil.ajaxSuccess.
 */
package dorvetix.web;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexItemEx;
import dorvetix.mailindex.MailIndex;
import dorvetix.mailindex.box.SpamboxDB;
import dorvetix.mailindex.box.VirusBox;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.util.Folder;
import dorvetix.util.MailCoder;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;

public class SpamAndVirus {
	
	/**
	 * bAjax only decides how the login and rights failures are reported: an Ajax failure or an
	 * info page. After those checks every outcome is sent through AjaxUtil. A resend that returns
	 * 0 or 1 ends the request without a list.
	 */
	public static void spamBoxList(boolean bAjax, HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException{
        MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;

        
		if (userinfo == null){
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			}
			return;
		}	
		// the system's spam and virus boxes hold every user's mail: for the system administrator only
		if (!userinfo.isPostmasterRoot() && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)){
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.noright", null);
			}else{
				XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
			}
			return;
		}
	
        
  		// A missing or blank mbid becomes "0". It is only passed to the delete calls.
  		String mbid = request.getParameter("mbid");
  		if(mbid == null){
  			mbid = "0";
  		}else{
  			mbid = mbid.trim();
  			if (mbid.equals("")){
  				mbid = "0";
  			}
  		}

  		String subjectFilter = null;
		// A missing or blank mbtype becomes "spambox". It selects the folder that the delete
		// actions work on.
		String mbtype= request.getParameter("mbtype");
		
		if(mbtype == null){
			mbtype = "spambox";
		}else{
			mbtype = mbtype.trim();
			if (mbtype.equals("")){
				mbtype = "spambox";
			}
		}
				
	        // Missing time bounds become empty strings and go unchanged to both
	        // SpamboxDB.getItemNum and SpamboxDB.getItemList.
	        String starttime=request.getParameter("starttime");
        if (starttime==null){
            starttime ="";
        }

	    String endtime=request.getParameter("endtime");
        if (endtime==null){
            endtime="";
        }
		
		
        
		// The query is passed as received, without Util.formatRequest, to both SpamboxDB calls. A
		// null query is passed on as null.
		String strQuery = request.getParameter("query");
        
        String subtype= request.getParameter("subtype");
		if(subtype == null){
			subtype = "";
		}else{
			subtype = subtype.trim();
			if (subtype.equals("")){
				subtype = "";
			}
		}
		
        // After decoding, an unparseable or zero page size falls back to 15 rows. Any other parsed
        // integer is used as given.
        String msgsperpage = request.getParameter("msgsperpage");
        msgsperpage= Util.formatRequest(msgsperpage,MailMain.s_os,SysConts.New_InCharSet);
        
        int imsgsperpage = 0;
        try{
        	imsgsperpage = Integer.parseInt(msgsperpage);
        }catch(Exception e){
        	//do nothing            	
        }
        if((imsgsperpage == 0)){
        	imsgsperpage = 15;
        }	   
        
		// startindex is the row offset handed to SpamboxDB.getItemList. A missing or non-numeric
		// value gives 0.
		String startindex = request.getParameter("startindex");
		int istartindex = 0;
		try{
			istartindex = Integer.parseInt(startindex);
		}catch(Exception e){
			//do nothing            	
		}
        
		// A missing sorttype defaults to 5. A non-numeric one parses to 0 instead, because the
		// catch leaves iSorttype at its initial value.
		String sorttype =request.getParameter("sorttype");
		if (sorttype==null){
			sorttype= "5";
		}

        int iSorttype = 0;
		try{
			iSorttype = Integer.parseInt(sorttype);
		}catch(Exception e){
			//do nothing            	
		} 
		

        String str_values[] = null;
  		try{
	  		// For "del", a non-empty delid deletes just that one message. Otherwise all msgid
	  		// values from the request are deleted. The equals call relies on formatRequest
	  		// returning a non-null string.
	  		if(subtype.equals("del")){
	 
                String delid=request.getParameter("delid"); 
                delid= Util.formatRequest(delid,MailMain.s_os,SysConts.New_InCharSet);
                if(delid.equals("")){
                    str_values = request.getParameterValues("msgid");
                }else{
                    str_values = new String[1];
                    str_values[0] = new String(delid);
                }
                MessageAdmin.deleteMsg(userinfo.domain, userinfo.getUid(),ms, mbid, mbtype, str_values);
					
	  		}else if(subtype.equals("delall")){
	  			// "delall" removes the whole folder named by mbid and mbtype instead of selected
	  			// messages.
	  			MessageAdmin.deleteMsg_Folder(userinfo.domain, userinfo.getUid(),ms.userinfo, mbid, mbtype);	
					
	  		}else if(subtype.equals("resend")){	
                // iRet starts at 2, and any exception from the resend is mapped to 1 (failure).
                // Only 0 and 1 end the request here; any other return code continues into the
                // normal listing.
                int iRet = 2; 
                str_values = request.getParameterValues("msgid");   
                try
                {   
                    iRet = MessageAdmin.resendMsg(userinfo.domain, userinfo.getUid(),"spambox",str_values,1,null);
                }catch(Exception e){
                    iRet = 1;
                }
                
                if(iRet == 0){
        			AjaxUtil.ajaxSuccess(request, response, "", null);
        			return;
                }else if(iRet == 1){
        			AjaxUtil.ajaxFail(request, response, "", null);
        			return;
                }
	  		}
			
	  		// 将信息标记为垃圾
	  		if(subtype.equals("learnspam")){
	  			int iRet = 2; 
                			    
                str_values = request.getParameterValues("msgid");		    	
                // The learn result is not checked. Processing continues to the listing below, just
                // as after a delete.
                iRet =SAAdmin.learnSpam(userinfo.domain,userinfo.getUid(), "spambox",str_values);		    	
	  		}
	  		// 将信息标记为非垃圾
	  		if(subtype.equals("learnham")){
	  			int iRet = 2;
	  		    
                str_values = request.getParameterValues("msgid");		    	
                iRet =SAAdmin.learnHam(userinfo.domain,userinfo.getUid(), "spambox",str_values);
	  		} 
	  		

		    // The total is counted with the same query and time range as the page fetched below.
		    // This keeps the pager consistent with the rows.
		    int totals= SpamboxDB.getItemNum(strQuery,starttime,endtime);
	  		String folderPath= Folder.getFloderPath(userinfo.domain, userinfo.getUid(), mbtype);
            String  indexFile = userinfo.account.getMailIndexFile(mbtype);
                  
                
	  		String strPage= request.getParameter("pageNo");
	  		int i_page = 1;
	  	    
	  		try{
	  			i_page = Integer.parseInt(strPage);
	  		}catch(Exception e){
	  			i_page = 1;
	  		}
		
            
			// Fetches one page: up to imsgsperpage items starting at offset istartindex, ordered
			// by iSorttype.
			ArrayList hsMsg = SpamboxDB.getItemList(istartindex,imsgsperpage,true,iSorttype,strQuery,starttime,endtime);
            // With nothing to list, the pager reports a start index of 0 whatever the client sent.
            if(totals <=0 ) {
                istartindex=0;
            }
            
			int iLen = 0;
            IndexItem tempIndexItem = null;
        
            
            Hashtable ht = new Hashtable();		        	
            List li = new ArrayList();
            Map map = null;
            
            String strFromTo="";
            String hasAttach="";
            String to = "";
            String orgSubject="";
            String mSize="";
            String type="";
            String score="";
            String mailDate="";
            
            // One formatter is created per request. SimpleDateFormat is not thread-safe, so it
            // must not become a shared static.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for(int i =0;i<hsMsg.size();i++){
                tempIndexItem = (IndexItem)hsMsg.get(i);
                
                strFromTo =tempIndexItem.m_sFrom;
                if(tempIndexItem.m_bHasAttach){
                    hasAttach="true";
        		}else{
        			hasAttach="";
        		}

                // The sender is reduced to a bare address by MailCoder, and a null result becomes
                // empty. Addresses over 30 characters keep their first 30 plus "...". For example,
                // a 42-character address is shown as 33 characters.
                if(!strFromTo.equals("")) {
    	    		strFromTo = MailCoder.getAddressAddr(strFromTo);
                    if(strFromTo == null){
    	    			strFromTo = "";
    	    		}	
                    
					iLen = strFromTo.length();
                    if(iLen>30){
                        try{
	        				strFromTo = strFromTo.substring(0,30);
	        				strFromTo = strFromTo + "...";				
	        			}catch(Exception e){
	        				//do nothing				            	
	        			}
                    }
                }  
    	    	
                to = tempIndexItem.m_sTo;    			
    	    	if(!to.equals("")){
            		to = MailCoder.getAddressAddr(to);
    	    		if(to == null){ 
    	    			to = "";
    	    		}	
    				iLen = to.length();
    				if(iLen>30){		    				
    					try{
    						to = to.substring(0,30);
    						to = to + "...";				
    					}catch(Exception e){
    						//do nothing				            	
    					}	
    				}
    	    	}
    			
                orgSubject =tempIndexItem.m_sSubject;
				// The subject is cut at 30 characters when its byte length in the platform default
				// charset suggests multibyte text, and at 50 otherwise. iGuessLen is the byte
				// count times 4/5. Example in UTF-8: 40 Chinese characters give 120 bytes, so
				// iGuessLen is 96 > 40 and the subject becomes 30 characters plus "...". Example:
				// 60 ASCII characters give 48, which is not > 60, so the subject becomes 50
				// characters plus "...".
				if(!orgSubject.equals("")){
					 
					iLen = orgSubject.length();
					int iBytes = orgSubject.getBytes().length;
					int iGuessLen = iBytes * 4/5;
					if (iGuessLen > iLen){

				    	if(iLen > 30){
				    		try{
				    			orgSubject = orgSubject.substring(0,30);
				    			orgSubject = orgSubject + "...";				
				    		}catch(Exception e){
				    			//do nothing
				    		} 
				    	}

					}else{
						if(iLen > 50){
							try{
				    			orgSubject = orgSubject.substring(0,50);
				    			
				    		}catch(Exception e){
				    			//do nothing
				    		}
				    		orgSubject = orgSubject + "...";				
						}
					}
				}
                String strSpamTemp = null;
                // The trimmed X-TM-Spam-Type value "SYSTEM" selects the spambox.type2 label. A
                // missing header or any other value selects spambox.type1.
                byte[] headerValue = tempIndexItem.getOtherHeader("X-TM-Spam-Type"); 
                if(headerValue == null){
                    type= ms.resource.getString("spambox.type1");
                }else{
					strSpamTemp = new String(headerValue);
					strSpamTemp = strSpamTemp.trim();
					if(strSpamTemp!= null&&strSpamTemp.equals("SYSTEM")){
                        type= ms.resource.getString("spambox.type2");
                    }else{
                        type= ms.resource.getString("spambox.type1");
                    }
                }
                
                // The score is the raw header text, not trimmed or parsed. A missing or empty
                // header shows as "0".
                headerValue = tempIndexItem.getOtherHeader("X-TM-Spam-Score");    					
    			if(headerValue == null){
    				score= "0";
	    		}else{
					strSpamTemp = new String(headerValue);    				
					if(strSpamTemp.equals("")){
	    				score= "0";
	    			}else{
	    				score= strSpamTemp;	    				
	    			}    				
	    		}
                // The spam list shows the date the mail was received.
                mailDate = sdf.format(tempIndexItem.m_dReceviceDate); 
            	String resendDate="";
            	IndexItemEx iiex = null;
                // Only IndexItemEx items carry resend data. m_lResend is read as epoch
                // milliseconds and formatted only when positive; otherwise resendtime stays empty.
                if(tempIndexItem instanceof IndexItemEx){
                    iiex = (IndexItemEx)tempIndexItem;
                    if(iiex.m_lResend > 0){
                    	Date dResend = new Date(iiex.m_lResend);
        				resendDate=sdf.format(dResend);							
                    }
                }
				mSize =String.valueOf(tempIndexItem.m_lSize);
    			
				// filterid is the 1-based position within this page, not within the whole box.
				// msgid is the mail file name, which clients send back as msgid for del, resend
				// and learn.
				map = new Hashtable();
				map.put("filterid", i + 1);
				map.put("attach", hasAttach);
				map.put("from", strFromTo);
                map.put("to", to);
				map.put("subject", orgSubject);
                map.put("size", mSize);
				map.put("type", type);
				map.put("score", score);
				map.put("date", mailDate);
                if(iiex != null){
                    map.put("send", new Integer(iiex.m_iSend));
                }else{
                    // Items without extended data report a send count of 0.
                    map.put("send", new Integer(0));
                }
				map.put("resendtime", resendDate);				
				map.put("msgid", tempIndexItem.m_sMailFileName);
				li.add(map);
				map = null;
      		
            
            }
            
            Hashtable pager = new Hashtable();
            try{
                pager.put("total", totals);
                // totalPages is ceiling division. For example, 31 items at 15 per page gives
                // (31+14)/15 = 3, and 0 items gives 0 pages.
                pager.put("totalPages", (totals + imsgsperpage - 1)/imsgsperpage);
                pager.put("startindex", istartindex);
                pager.put("msgsperpage", imsgsperpage);
            }catch(Exception e){
                //ignore
            }
            
            // The payload holds two keys: "pager" with the paging numbers and "items" with one map
            // per row.
            ht.put("pager", pager);
			ht.put("items", li);
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
	  }catch(Exception e){
	  	e.printStackTrace();
	  	AjaxUtil.ajaxFail(request, response, "", null);
	  }
  }
	
	/**
     * virus文件夹显示	
     * @param request 请求对象
     * @param response 响应对象
     */
    
    public static void virusBoxList(boolean bAjax, HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException{
        // Works like the spam list, with these differences: mbid, query and subtype are decoded
        // with formatRequest; the actions run outside the try, so their exceptions are not turned
        // into ajaxFail; and items come either from VirusBox or from a MailIndex, depending on the
        // configured index store.
        MailSession ms = WebUtil.getms(request, response);
		if(ms == null){
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			}
			return;
		}
		UserInfo userinfo = ms.userinfo;

        
		if (userinfo == null){
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			}else{
				XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			}
			return;
		}	
		// the system's spam and virus boxes hold every user's mail: for the system administrator only
		if (!userinfo.isPostmasterRoot() && !userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN)){
			if(bAjax){
				AjaxUtil.ajaxFail(request, response, "info.noright", null);
			}else{
				XInfo.gotoInfo(ms, request, response, "info.noright", null, 0);
			}
			return;
		}
		
		
  		String mbid = request.getParameter("mbid");
        // mbid is decoded before the null and blank checks, then defaults to "0" the same way as
        // in the spam list.
        mbid= Util.formatRequest(mbid,MailMain.s_os,SysConts.New_InCharSet);
  		if(mbid == null){
  			mbid = "0";
  		}else{
  			mbid = mbid.trim();
  			if (mbid.equals("")){
  				mbid = "0";
  			}
  		}
		
		String mbtype= request.getParameter("mbtype");
		
		if(mbtype == null){
			mbtype = "virusbox";
		}else{
			mbtype = mbtype.trim();
			if (mbtype.equals("")){
				mbtype = "virusbox";
			}
		}
			
		
	
        String msgsperpage = request.getParameter("msgsperpage");
        msgsperpage= Util.formatRequest(msgsperpage,MailMain.s_os,SysConts.New_InCharSet);
        
        int imsgsperpage = 0;
        try{
        	imsgsperpage = Integer.parseInt(msgsperpage);
        }catch(Exception e){
        	//do nothing            	
        }
        if((imsgsperpage == 0)){
        	imsgsperpage = 15;
        }	   
        
		String startindex = request.getParameter("startindex");
		int istartindex = 0;
		try{
			istartindex = Integer.parseInt(startindex);
		}catch(Exception e){
			//do nothing            	
		}
                 
		
		
		// Only the exact value "true" enables search mode. That mode, together with strQuery, is
		// passed to MailIndex.getMailIndex.
		boolean bSearch = false; 
        
	    String strSearch=request.getParameter("search");
        if(strSearch!=null&&strSearch.equals("true")){
            bSearch = true;  
        }

        
	        String starttime=request.getParameter("starttime");
        if (starttime==null){
            starttime ="";
        }

	    String endtime=request.getParameter("endtime");
        if (endtime==null){
            endtime="";
        }

        String  strQuery= request.getParameter("query");
        strQuery=Util.formatRequest(strQuery,MailMain.s_os,SysConts.New_InCharSet);

		String subjectFilter = null;
        String subtype= request.getParameter("subtype");
        subtype= Util.formatRequest(subtype,MailMain.s_os,SysConts.New_InCharSet);
		if(subtype == null){
			subtype = "";
		}else{
			subtype = subtype.trim();
			if (subtype.equals("")){
				subtype = "";
			}
		}
		

        // The virus list defaults to sort type 0, while the spam list defaults to 5.
        String sorttype =request.getParameter("sorttype");
		if (sorttype==null){
			sorttype= "0";
		}

        int iSorttype = 0;
		try{
			iSorttype = Integer.parseInt(sorttype);
		}catch(Exception e){
			//do nothing            	
		} 
		

		
        String str_values[] = null;
	  		
		if(subtype.equals("del")){
 
            String delid=request.getParameter("delid"); 
            delid= Util.formatRequest(delid,MailMain.s_os,SysConts.New_InCharSet);
            if(delid.equals("")){
                str_values = request.getParameterValues("msgid");
            }else{
                str_values = new String[1];
                str_values[0] = new String(delid);
            }
            MessageAdmin.deleteMsg(userinfo.domain, userinfo.getUid(),ms, mbid, mbtype, str_values);
				
		}else if(subtype.equals("delall")){

  			MessageAdmin.deleteMsg_Folder(userinfo.domain, userinfo.getUid(),ms.userinfo, mbid, mbtype);	
				
		}else if(subtype.equals("resend")){	
            int iRet = 2; 
            str_values = request.getParameterValues("msgid");
		  	  	
            // The virus resend passes mode 2 and "virusbox". Its result is not reported, and the
            // listing follows.
            iRet = MessageAdmin.resendMsg(userinfo.domain, userinfo.getUid(),"virusbox",str_values,2,null);
            
	  	}
			
		
		String new_mbtype="";
		if(subtype.equals("movedel")){
			subtype = "move";
			new_mbtype = "del";
  		}

	  		// This count is a first value only. It is replaced by the MailIndex total when the
	  		// index opens, and kept if opening throws.
	  		int totals = MessageAdmin.getMsgCount(userinfo.domain, userinfo.getUid(),mbtype, -1,null, starttime, endtime);
	  		String folderPath= Folder.getFloderPath(userinfo.domain, userinfo.getUid(), mbtype);
            
            String  indexFile = userinfo.account.getMailIndexFile(mbtype);
                 
            
			MailIndex mailindex = null;
			try{
				

                // If opening the index fails, the stack trace is printed and mailindex stays null.
                // The non-VirusBox branch below then throws inside the try, which yields ajaxFail.
                mailindex = MailIndex.getMailIndex(ms.resource,userinfo.getUseraccount_str(), mbtype,folderPath, indexFile,MailIndex.MailType_VIRUSBOX, bSearch, strQuery,false,true);
                totals = mailindex.getTotalmsg();
			}catch(Exception e){
                e.printStackTrace();
			}
            
                
	  		String strPage= request.getParameter("pageNo");
	  		int i_page = 1;
	  	    
	  		try{
	  			i_page = Integer.parseInt(strPage);
	  		}catch(Exception e){
	  			i_page = 1;
	  		}
		

        	Hashtable ht = new Hashtable();		        	
        	List li = new ArrayList();
        	Map map = null;
        	        	
            String strFromTo="";
            String hasAttach="";
            String to = "";
            String orgSubject="";
            String mSize="";
        	String type= "";                
        	String mailDate="";

	  		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			ArrayList hsMsg = null;
		try{ 
            // With the DaldaZo store, a page is queried from VirusBox by offset and time range.
            // Otherwise the MailIndex is asked for a page at a position counted back from the
            // total: for example, 100 messages with start 15 passes 85.
            if(IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo){
			    hsMsg = VirusBox.getItemList(istartindex,imsgsperpage,true,iSorttype,strQuery,starttime,endtime);
            }else{
                hsMsg = mailindex.getItemList(totals-istartindex,imsgsperpage,true,iSorttype);
            }

            if(totals <=0 ) {
                istartindex=0;
            }
        	
            IndexItem tempIndexItem = null;
			int iLen = 0;
			for(int i =0;i<hsMsg.size();i++){
            
                    tempIndexItem = (IndexItem)hsMsg.get(i);
                    String resendDate="";
                    IndexItemEx iiex = null;
                    if(tempIndexItem instanceof IndexItemEx){
                        iiex = (IndexItemEx)tempIndexItem;
                        if(iiex.m_lResend > 0){
                            Date dResend = new Date(iiex.m_lResend);
            				resendDate=sdf.format(dResend);							
                        }

                    }

    
    				strFromTo =tempIndexItem.m_sFrom;

                    if(tempIndexItem.m_bHasAttach){
                        hasAttach="true";
                    }else{
                        hasAttach="";
                    }
    
                    if(!strFromTo.equals("")) {
    
        	    		strFromTo = MailCoder.getAddressAddr(strFromTo);
                        if(strFromTo == null){
        	    			strFromTo = "";
        	    		}	
    		    
    					iLen = strFromTo.length();
    				
                        if(iLen>30){
                            try{
    	    					strFromTo = strFromTo.substring(0,30);
    	    					strFromTo = strFromTo + "...";				
    	    				}catch(Exception e){
    	    					//do nothing				            	
    	    				}
                        }
                    
                    }
        	    	to = tempIndexItem.m_sTo;    			
        	    	if(!to.equals("")){
        	    	
        		    	to = MailCoder.getAddressAddr(to);
                        if(to == null){
    			    		to = "";
    			    	}
    			    	
        				iLen = to.length();
        				if(iLen>30){
        					
	        				try{
	        					to = to.substring(0,30);
	        					to = to + "...";				
	        				}catch(Exception e){
	        					//do nothing				            	
	        				}	
        				}
    	    		    // Only the recipient is HTML-escaped, and only after truncation. The
    	    		    // 30-character cut is therefore measured on the raw address.
    	    		    to = Util.htmlspecialchars(to,false,true);
        	    	}
    				orgSubject =tempIndexItem.m_sSubject;
    				// subjectFilter stays null, so this test is true for every row. An empty
    				// subject has length 0 and is never cut.
    				if(!"".equals(subjectFilter)){					 
                            
    					iLen = orgSubject.length();
    					int iBytes = orgSubject.getBytes().length;
    					int iGuessLen = iBytes * 4/5;
    					if (iGuessLen > iLen){
    						if(iLen > 30){
    				    		try{
    				    			orgSubject = orgSubject.substring(0,30);
    				    			orgSubject = orgSubject + "...";				
    				    		}catch(Exception e){
    				    			//do nothing
    				    		} 
    				    	}
    					}else{
    						if(iLen > 50){
    							try{
    				    			orgSubject = orgSubject.substring(0,50);
    				    			
    				    		}catch(Exception e){
    				    			//do nothing
    				    		}
    				    		orgSubject = orgSubject + "...";				
    						}
    					}
    				}
        			
    				// Only the presence of X-Virus-Flag is checked. Any value, even an empty one,
    				// selects virusbox.type2.
    				byte[] headerValue = tempIndexItem.getOtherHeader("X-Virus-Flag");  
                    if(headerValue== null){
                        type= ms.resource.getString("virusbox.type1");
                    }else{
                        type= ms.resource.getString("virusbox.type2");
    				}
    				// The virus list shows the message's own date rather than the received date
    				// used in the spam list.
    				mailDate=sdf.format(tempIndexItem.m_dMessageDate);
    				mSize =String.valueOf(tempIndexItem.m_lSize);

    				
    				
    			map = new Hashtable();
    			map.put("filterid", i + 1);
    			map.put("attach", hasAttach);
    			map.put("from", strFromTo);
                map.put("to", to);
    			map.put("subject", orgSubject);
                map.put("size", mSize);
    			map.put("type", type);
    			map.put("date", mailDate);
                
                map.put("msgid", tempIndexItem.m_sMailFileName);
                
                // As in the spam list, send and resendtime come from IndexItemEx when available,
                // with 0 and empty as defaults.
                if(iiex != null){
                    map.put("send", new Integer(iiex.m_iSend));
                }else{
                    map.put("send", new Integer(0));
                }				
                map.put("resendtime", resendDate);				
    			li.add(map);
    			map = null;
			}
			
        Hashtable pager = new Hashtable();
        try{
            pager.put("total", totals);
            // This uses the same ceiling division as the spam pager. Here totals is usually the
            // MailIndex count rather than a store query.
            pager.put("totalPages", (totals + imsgsperpage - 1)/imsgsperpage);
            pager.put("startindex", istartindex);
            pager.put("msgsperpage", imsgsperpage);
        }catch(Exception e){
            //ignore
        }
            ht.put("pager", pager);
			ht.put("items", li);
			AjaxUtil.ajaxSuccess(request, response, "", "", ht);
	  }catch(Exception e){
	  	e.printStackTrace();
	  	AjaxUtil.ajaxFail(request, response, "", null);
	  }
  }
    
}
