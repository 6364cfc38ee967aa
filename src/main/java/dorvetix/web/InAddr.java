/*
 * Imports address-book entries from an uploaded file into the public, domain or personal address
 * list. upload handles the multipart post. For XML or Outlook CSV input it parses the file and
 * then either replaces or merges into the target folder before persisting it. For the "normal"
 * delimited format it only reads the rows, keeps the temp file path and the chosen options in
 * MailSession attributes, and returns a column-mapping form. fieldDefineUpload is the second step:
 * it reads the posted column mapping and the session attributes that upload stored, parses the
 * file with that mapping, merges or replaces, and deletes the temp file. So fieldDefineUpload only
 * works after a "normal" upload in the same session.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.address.manager.impl.AddressFolderManagerImpl;
import dorvetix.addressbook.AddressFolder;
import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.FormatPair;
import dorvetix.ajax.util.AjaxUtil;
import dorvetix.i18n.Resource;
import dorvetix.info.XInfo;
import dorvetix.io.ReadLineInput;
import org.json.JSONObject;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;

/**
 * All members are static; the only state carried between the two import steps lives in MailSession
 * attributes.
 */
public class InAddr {
	/**
	 * Second step of the "normal" import. Without a prior "normal" upload the session attributes
	 * are null, so foldertype.equals throws NullPointerException inside the try and the user sees
	 * info.inaddrfail.
	 */
	public static void fieldDefineUpload(HttpServletRequest request, HttpServletResponse response, boolean bAjax) throws ServletException,IOException{
		// A null session means the user is not logged in. Ajax callers get info.loginfail here,
		// while page callers get info.nologin.
		MailSession ms = WebUtil.getms(request,response);
		if(ms==null){
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if(userinfo==null){
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.loginfail", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		
		// colsize comes from the hidden input that upload writes into the mapping form. A missing
		// value becomes "0", which the check below rejects.
		String colsize = request.getParameter("colsize");
		if(colsize==null) colsize="0";
		int icolsize = Util.getInt4String(colsize);
		// A column count of zero or less leaves no mapping to apply, so the import stops before
		// touching the file.
		if(icolsize<=0){
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nofielddefine", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.nofielddefine", null, 0);
			return;
		}
		// Number of leading file lines to skip, such as a header row; it defaults to 0 and is
		// passed straight to initfromNormalfile.
		String ignorelines = request.getParameter("ignorelines");
		if(ignorelines==null) ignorelines = "0";
		int iignorelines = Util.getInt4String(ignorelines);
		// Gives one mapping value per column, e.g. colsize 3 reads field0, field1 and field2.
		ArrayList alField = parseField(request, response,icolsize);
		
		// These five attributes are written by upload in its "normal" branch.
		String filename = (String) ms.getAttribute("input_address_file");
		String incharset = (String) ms.getAttribute("input_address_incharset");
		String intype = (String) ms.getAttribute("input_address_intype");
		String foldertype  = (String) ms.getAttribute("input_address_foldertype");
		String folderid = (String) ms.getAttribute("input_address_folderid");

		String dataType = AddressList.dataType;	
		try{
			AddressList al = new AddressList();
			String shortname = "address.xml";
			
			//read lines from file
			al.m_ShortFileName = shortname;
			// Public lists get neither domain nor uid, domain lists get only the domain, and every
			// other foldertype value is treated as personal.
			if(foldertype.equals("public")){
				al.initfromNormalfile(null,null,filename,alField,iignorelines, incharset,"public");
			}
			else if(foldertype.equals("domain")){
				al.initfromNormalfile(userinfo.domain,null,filename,alField,iignorelines, incharset,"domain");
			}
			else{
				al.initfromNormalfile(userinfo.domain,userinfo.getUid(),filename,alField,iignorelines, incharset,"personal");
			}
			
			//merge or replace
			UserAddrBook uab = userinfo.getAddrBook();
			AddressFolder tempAF = null;
			// Replace overwrites both the address list and the subfolder list of the target folder
			// with what was parsed.
			if(intype.equals("replace")){
				if(foldertype.equals("public")){
					String path = MailMain.s_config.getFirstMaildir();
					al.m_FilePath = path;
					al.m_File = path + SysConts.FILE_SEPARATOR +shortname;
					// When folderid matches no folder, the root of the list becomes the target.
					tempAF = UserAddrBook.getPublicAddresslist().findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = UserAddrBook.getPublicAddresslist();
					tempAF.alAddress = al.alAddress;
					tempAF.alAddressFolder = al.alAddressFolder;
					
					// save and cleanCachePage are called on the root list even when tempAF is a
					// subfolder found by id.
					UserAddrBook.getPublicAddresslist().save();
					UserAddrBook.getPublicAddresslist().cleanCachePage();
				}
				else if(foldertype.equals("domain")){
					String path = userinfo.getFirstDomainPath();
					al.m_FilePath = path;
					al.m_File = path + SysConts.FILE_SEPARATOR +shortname;
					tempAF = uab.m_DomainAddress.findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = uab.m_DomainAddress;
					tempAF.alAddress = al.alAddress;
					tempAF.alAddressFolder = al.alAddressFolder;
					uab.m_DomainAddress.save();
					uab.m_DomainAddress.cleanCachePage();
				}
				else{
					String path = userinfo.getUserPath();
					al.m_FilePath = path;
					al.m_File = path + SysConts.FILE_SEPARATOR +shortname;
					tempAF = uab.m_PersonalAddress.findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = uab.m_PersonalAddress;
					tempAF.alAddress = al.alAddress;
					tempAF.alAddressFolder = al.alAddressFolder;
					uab.m_PersonalAddress.save();
					uab.m_PersonalAddress.cleanCachePage();
				}
			}//replace
			else if(intype.equals("add")){
				if(foldertype.equals("public")){
					tempAF = UserAddrBook.getPublicAddresslist().findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = UserAddrBook.getPublicAddresslist();
					al.addAdress(tempAF);
					UserAddrBook.getPublicAddresslist().save();
					UserAddrBook.getPublicAddresslist().cleanCachePage();
				}
				else if(foldertype.equals("domain")){
					tempAF = uab.m_DomainAddress.findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = uab.m_DomainAddress;
					al.addAdress(tempAF);
					uab.m_DomainAddress.save();
					uab.m_DomainAddress.cleanCachePage();
				}else{
					tempAF = uab.m_PersonalAddress.findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = uab.m_PersonalAddress;
					al.addAdress(tempAF);
					uab.m_PersonalAddress.save();
					uab.m_PersonalAddress.cleanCachePage();
				}
			}//add
			
			//delete file
			File fTemp = new File(filename);
			fTemp.delete();
			
			//show info and return
			if (bAjax)
				AjaxUtil.ajaxSuccess(request, response, "info.inaddrsus", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.inaddrsus", null, 0);
			
		}catch(Exception e){
			e.printStackTrace();
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.inaddrfail", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.inaddrfail", null, 0);
		}
	}
	
	/**
	 * First step of every import. It accepts a multipart upload and, for "xml" or "csv", finishes
	 * the import in this call.
	 */
	public static void upload(HttpServletRequest request, HttpServletResponse response, boolean bAjax) throws ServletException,IOException{
		MailSession ms = WebUtil.getms(request,response);
		if(ms==null){
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		
		UserInfo userinfo = ms.userinfo;
		if(userinfo==null){
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.nologin", null);
			else
				XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		
		String infoSucRes = "";
		String infoFailRes = "";
		// The enterprise2 style uses ".next" message keys for both the success and the failure
		// info.
		if ("enterprise2".equals(ms.style)) {
			infoSucRes = "info.inaddrsus.next";
			infoFailRes = "info.inaddrfail.next";
		} else {
			infoSucRes = "info.inaddrsus";
			infoFailRes = "info.inaddrfail";
		}
		
		String strTempPath = MailMain.s_config.getServerTempPath();
		String foldertype = "" ;
		String curfoldertype = "" ;
		try 
		{
			MultipartRequest req = new MultipartRequest(request, strTempPath, -1L);
			
			Enumeration files = req.getFileNames();
			File tempfile = null;
			String filename= null;
			// Only the first uploaded file is used; any further files in the request are ignored.
			if (files.hasMoreElements()) {
                String name = (String)files.nextElement();
                tempfile = req.getFile(name);
                filename = tempfile.getAbsolutePath();
            }
			
			// Defaults when a parameter is absent: personal folder, root folder "/", xml format,
			// the server default encoding, and merge ("add"). curfoldertype is only used to build
			// the return URL.
			foldertype = WebUtil.getParameter_M(req,bAjax,"foldertype");
			if(foldertype==null) foldertype = "personal";
			curfoldertype = WebUtil.getParameter_M(req,bAjax,"curfoldertype");
			if (curfoldertype==null) curfoldertype="personal";
			
			String folderid = WebUtil.getParameter_M(req,bAjax,"folderid");
			if(folderid==null) folderid ="/";
			
			String inoutformat = WebUtil.getParameter_M(req,bAjax,"inoutformat");
			if(inoutformat==null) inoutformat = "xml";
			
			String incharset = WebUtil.getParameter_M(req,bAjax,"incharset");
			if(incharset==null) incharset = ServerConf.s_Default_Encoding;
			
			String intype = WebUtil.getParameter_M(req,bAjax,"intype");
			if(intype==null) intype = "add";//merge or replace
			
			String dataType = AddressList.dataType;
			// No file part, or a file no longer on disk, ends the request with the failure
			// message.
			if(null==tempfile || !tempfile.exists()){
				if (bAjax)
					AjaxUtil.ajaxFail(request, response, infoFailRes, null);
				else
					XInfo.gotoInfo(ms, request, response, infoFailRes, null, 0);
				return;
			}
			AddressList al = new AddressList();
			String path = tempfile.getPath();
			String shortname = "address.xml";
			
			UserAddrBook uab = userinfo.getAddrBook();
			// An inoutformat other than xml, csv or normal parses nothing, so the merge or replace
			// below works with an empty AddressList.
			if(inoutformat.equals("xml")){
				//parse file
				al.m_ShortFileName = shortname;
				if(foldertype.equals("public")){
					al.m_foldertype = "public";
					al.initfromfile(null,null,filename,"public",true);
				}
				else if(foldertype.equals("domain")){
					al.m_foldertype = "domain";
					al.initfromfile(userinfo.domain,null,filename,"domain",true);
				}
				else{
					al.m_foldertype = "personal";
					al.initfromfile(userinfo.domain,userinfo.getUid(),filename,"personal",true);
				}
			}
			else if(inoutformat.equals("csv")){
				//find csv map
				
				String strMap = null;
				// The resource locale that supplies the Outlook column map is chosen by charset:
				// BIG5 gives zh-tw, while GBK and UTF-8 give zh-cn.
				Resource res = null;
					
				if (incharset.equals("BIG5"))
					res = MailMain.i18n_resmgr.getDefault("zh-tw");
				else if (incharset.equals("GBK"))
					res = MailMain.i18n_resmgr.getDefault("zh-cn");
				else if (incharset.equals("UTF-8"))
					res = MailMain.i18n_resmgr.getDefault("zh-cn");

				// Any other charset, e.g. ISO-8859-1, leaves res null and fails before the file is
				// read. This return also skips the temp file deletion.
				if (res == null) {
					if (bAjax)
						AjaxUtil.ajaxFail(request, response, infoFailRes, null);
					else
						XInfo.gotoInfo(ms, request, response, infoFailRes, null, 0);
					return;
				}

				// The Outlook map string is passed to initfromOutlookfile together with folderid.
				strMap = res.getString("addressbook.map.outlook");

				al.m_ShortFileName = shortname;
				if(foldertype.equals("public")){
					al.m_foldertype = "public";
					al.initfromOutlookfile(null,null,filename,strMap,incharset,"public",folderid);
				}
				else if(foldertype.equals("domain")){
					al.m_foldertype = "domain";
					al.initfromOutlookfile(userinfo.domain,null,filename,strMap,incharset,"domain",folderid);
				}
				else{
					al.m_foldertype = "personal";
					al.initfromOutlookfile(userinfo.domain,userinfo.getUid(),filename,strMap,incharset,"personal",folderid);
				}
			}
			else if(inoutformat.equals("normal")){
				// readSampleLines parses the whole file, not just a preview, and the full row list
				// is stored in the session.
				ArrayList alAddrs = readSampleLines(filename, incharset);

				// Attributes from any earlier import are cleared before the new file, charset,
				// mode and target are stored for fieldDefineUpload.
				ms.removeAttribute("input_address_sample");
				ms.removeAttribute("input_address_file");
				ms.removeAttribute("input_address_incharset");
				ms.removeAttribute("input_address_intype");
				ms.removeAttribute("input_address_foldertype");
				ms.removeAttribute("input_address_folderid");
				
				ms.setAttribute("input_address_sample", alAddrs);
				ms.setAttribute("input_address_file", filename);
				ms.setAttribute("input_address_incharset", incharset);
				ms.setAttribute("input_address_intype", intype );
				ms.setAttribute("input_address_foldertype", foldertype );
				ms.setAttribute("input_address_folderid", folderid );
				if (bAjax) {
					// For the "normal" format the field map comes from the session's own resource,
					// not from a charset-based locale as in the csv branch.
					String strMap = ms.resource.getString("addressbook.map.outlook");
					ArrayList alFormat = AddressList.parseMap(strMap);
					StringBuffer sb = new StringBuffer();
					ArrayList alRecord = null;
					JSONObject jsoRecord = null;
					String strTemp = null;
					FormatPair fp = null;
					int iColSize = 0;
					int iRowSize = 0;
					JSONObject jso_fp = null;
					// The number of columns is taken from the first row only. In the preview,
					// later rows with more cells are cut to that width and shorter rows are padded
					// with "".
					if (alAddrs != null) {
						iRowSize = alAddrs.size();
						if (iRowSize > 0){
							alRecord = (ArrayList) alAddrs.get(0);
							if (alRecord != null) {
								iColSize = alRecord.size();
							}
						}
					}
					// Each column's select lists "noinput" first and then every FormatPair, using
					// m_FieldName as the value. These are posted as field0..fieldN-1 and read by
					// parseField.
					String selectStr = "<option value=\"noinput\">"
						+ ms.resource.getString("addressbook.map.outlook.noinput") + "</option>";
					for (int i = 0; i < alFormat.size(); i++) {
						fp = (FormatPair) alFormat.get(i);
						selectStr = selectStr + "<option value=" + fp.m_FieldName + ">" + fp.m_OutputName + "</option>";
					}

					sb.append("<table class=\"SimpleTable_table\">");
					sb.append("\n");
					
					sb.append("<tr>");
					sb.append("\n");
					sb.append("<td colspan=\"" + iColSize + "\" bgcolor=\"#EEEEEE\">" +
							ms.resource.getString("addressbook.fielddefine.notes") + "</td>");
					sb.append("</tr>");
					sb.append("<tr>");
					sb.append("\n");
					// The hidden colsize equals the column count of the first row, and the
					// ignorelines box starts at 0. Both are read back by fieldDefineUpload.
					sb.append("<td colspan=\"" + iColSize + "\" bgcolor=\"#EEEEEE\">" +
							ms.resource.getString("addressbook.fielddefine.ignorelines")
							+ "<input type=\"text\" size=\"5\" name=\"ignorelines\" value=\"0\"/>" +
							"<input type=\"hidden\" name=\"colsize\" value=\""+iColSize+"\"/>" +
							"</td>");
					sb.append("</tr>");
					sb.append("\n");
					
					sb.append("<tr>");
					sb.append("\n");
					for (int i = 0; i < iColSize; i++) {
						sb.append("<td class=\"SimpleTable_td address_listTd\">");
						sb.append("\n");
						sb.append("<select name=\"field" + i + "\" size=\"1\">");
						sb.append("\n");
						sb.append(selectStr);
						sb.append("\n");
						sb.append("</select>");
						sb.append("\n");
						sb.append("</td>");
						sb.append("\n");
					}
					sb.append("</tr>");
					sb.append("\n");
					
					for (int j = 0; j < iRowSize&&j<5; j++) {
						sb.append("<tr bgcolor=\"#EEEEEE\">");
						sb.append("\n");
						alRecord = (ArrayList) alAddrs.get(j);
						jsoRecord = new JSONObject();
						for (int i = 0; i < iColSize; i++){
							if (i >= alRecord.size()) {
								strTemp = "";
							} else {
								strTemp = (String) alRecord.get(i);
							}
							sb.append("<td class=\"SimpleTable_td address_listTd\">"
									+ escapeHtml(strTemp) + "</td>");
							sb.append("\n");
						}
					}
					sb.append("</tr>");
					sb.append("\n");
					sb.append("</table>");
					sb.append("\n");
					
					jso_fp = new JSONObject();
					for (int k = 0; k < alFormat.size(); k++) {
						fp = (FormatPair) alFormat.get(k);
						jso_fp.put(String.valueOf(k), fp.m_OutputName);
					}
					
					// The Ajax reply carries the finished form markup under "html", nested in the
					// "fielddesc" value.
					JSONObject jso = new JSONObject();
					jso.put("html",sb.toString());
					Hashtable hsValues = new Hashtable();
					hsValues.put("fielddesc", jso);

					AjaxUtil.ajaxSuccess(request, response, null, null,
							hsValues);
				} else {
					response.sendRedirect("dp_addressbook/fielddefine.jsp");
				}
				// The "normal" format stops here without deleting the temp file, because
				// fieldDefineUpload still needs to read it.
				return;
			}
			
			//merge or replace
			AddressFolder tempAF = null;
			if(intype.equals("replace")){
				if(foldertype.equals("public")){
					path = MailMain.s_config.getFirstMaildir();
					al.m_FilePath = path;
					al.m_File = path + SysConts.FILE_SEPARATOR +shortname;
					tempAF = UserAddrBook.getPublicAddresslist().findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = UserAddrBook.getPublicAddresslist();
					tempAF.alAddress = al.alAddress;
					if(inoutformat.equals("xml"))//csv format no folder
						tempAF.alAddressFolder = al.alAddressFolder;
					
					// Only a dataType of exactly "database" selects the manager path. XML replaces
					// the whole folder, while other formats replace only its address list, after
					// which initDatabase is called with the folder id and public scope.
					if (dataType != null&&!"".equals(dataType)&&"database".equals(dataType)){
						int result = 0;
						if(inoutformat.equals("xml")){
						result = AddressFolderManagerImpl.getInstance().replaceAddressFolderXML(tempAF);}
						
						else{
						result = AddressFolderManagerImpl.getInstance().replaceAddress(tempAF.alAddress);	}
						tempAF.initDatabase(tempAF.m_id,null,null,"public");
						// A positive result counts as failure and returns before cleanCachePage
						// and before the temp file is deleted; a result of 0 continues.
						if (result > 0) {	
							if (bAjax)
								AjaxUtil.ajaxFail(request, response, infoFailRes, null);
							else
								XInfo.gotoInfo(ms, request, response, infoFailRes, null, 0);
							return;
						}
					}else{
						// Outside database mode, the public root list is saved as a whole.
						UserAddrBook.getPublicAddresslist().save();
						}
					
					UserAddrBook.getPublicAddresslist().cleanCachePage();
				}
				else if(foldertype.equals("domain")){
					path = userinfo.getFirstDomainPath();
					al.m_FilePath = path;
					al.m_File = path + SysConts.FILE_SEPARATOR +shortname;
					tempAF = uab.m_DomainAddress.findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = uab.m_DomainAddress;
					tempAF.alAddress = al.alAddress;
					if(inoutformat.equals("xml"))//csv format no folder
						tempAF.alAddressFolder = al.alAddressFolder;
					// Same database handling as the public branch, but initDatabase gets the
					// user's domain and domain scope.
					if (dataType != null&&!"".equals(dataType)&&"database".equals(dataType)){							
						int result = 0;
						if(inoutformat.equals("xml")){
							result = AddressFolderManagerImpl.getInstance().replaceAddressFolderXML(tempAF);}
							
							else{
							result = AddressFolderManagerImpl.getInstance().replaceAddress(tempAF.alAddress);	}
							
							tempAF.initDatabase(tempAF.m_id,userinfo.domain,null,"domain");
							if (result >0) {	
								if (bAjax)
									AjaxUtil.ajaxFail(request, response, infoFailRes, null);
								else
									XInfo.gotoInfo(ms, request, response, infoFailRes, null, 0);
								return;
							}
							}
					else{ 
					uab.m_DomainAddress.save();
					}
					uab.m_DomainAddress.cleanCachePage();
				}
				else{
					path = userinfo.getUserPath();
					al.m_FilePath = path;
					al.m_File = path + SysConts.FILE_SEPARATOR +shortname;
					tempAF = uab.m_PersonalAddress.findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = uab.m_PersonalAddress;
					tempAF.alAddress = al.alAddress;
					if(inoutformat.equals("xml"))//csv format no folder
						tempAF.alAddressFolder = al.alAddressFolder;
					// In the personal branch initDatabase gets both the domain and the uid with
					// personal scope.
					if (dataType != null&&!"".equals(dataType)&&"database".equals(dataType)){						
						int result = 0;
						if(inoutformat.equals("xml")){
							result = AddressFolderManagerImpl.getInstance().replaceAddressFolderXML(tempAF);}
						else{
							result = AddressFolderManagerImpl.getInstance().replaceAddress(tempAF.alAddress);	}
							tempAF.initDatabase(tempAF.m_id,userinfo.domain,userinfo.getUid(),"personal");
							if (result > 0) {	
								if (bAjax)
									AjaxUtil.ajaxFail(request, response, infoFailRes, null);
								else
									XInfo.gotoInfo(ms, request, response, infoFailRes, null, 0);
								return;
							}
						}else{
					
					uab.m_PersonalAddress.save();
					}
					uab.m_PersonalAddress.cleanCachePage();
				}
			}//replace
			else if(intype.equals("add")){
				if(foldertype.equals("public")){
					tempAF = UserAddrBook.getPublicAddresslist().findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = UserAddrBook.getPublicAddresslist();
					al.addAdress(tempAF);
					// In database mode merging is left to addAdress alone; only non-database
					// storage calls save.
					if (dataType == null||"".equals(dataType)||!"database".equals(dataType)){						
					UserAddrBook.getPublicAddresslist().save();
					}
				
					UserAddrBook.getPublicAddresslist().cleanCachePage();
				}
				else if(foldertype.equals("domain")){
					tempAF = uab.m_DomainAddress.findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = uab.m_DomainAddress;
					al.addAdress(tempAF);
					if (dataType == null||"".equals(dataType)||!"database".equals(dataType)){						
							uab.m_DomainAddress.save();
							} 
					uab.m_DomainAddress.cleanCachePage();
				}
				else{
					
					tempAF = uab.m_PersonalAddress.findAddressFolder_id(folderid);
					if(tempAF==null) tempAF = uab.m_PersonalAddress;
					al.addAdress(tempAF);
					if (dataType == null||"".equals(dataType)||!"database".equals(dataType)){					
					
					uab.m_PersonalAddress.save();
					}
					uab.m_PersonalAddress.cleanCachePage();
				}
			}//add
			
			// The temp file is removed only on this success path. Every early return and every
			// exception leaves it in place.
			tempfile.delete();	
		}catch(Exception e)
		{
			e.printStackTrace();
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, infoFailRes, null);
			else
				XInfo.gotoInfo(ms, request, response, infoFailRes, null, 0);
			return;
		}

		String retUrl = null;
		// Domain imports return to domain/addrlist.jsp only when the style path is "domain/"; all
		// other cases return to the dp_addressbook list.
		if(foldertype.equals("domain")){
			if (ms.style_path.equals("domain/")){
				retUrl = "domain/addrlist.jsp?foldertype=" + foldertype +"&curfoldertype="+curfoldertype;
				}
			else
				retUrl = "dp_addressbook/addrlist.jsp?foldertype=" + foldertype +"&curfoldertype="+curfoldertype;
		}
		else{
			retUrl = "dp_addressbook/addrlist.jsp?foldertype=" + foldertype +"&curfoldertype="+curfoldertype;
		}
		// enterprise2 gets no return URL, so its info page carries none.
		if ("enterprise2".equals(ms.style)) {
			retUrl = null;
		}
		// Ajax callers always get info.inaddrsus.next, while page callers get infoSucRes, which
		// depends on the style.
		if (bAjax)
			AjaxUtil.ajaxSuccess(request, response, "info.inaddrsus.next", null);
		else
			XInfo.gotoInfo(ms, request, response, infoSucRes, retUrl, 0);
	}
	
	/**
	 * Builds the column mapping in column order, with "0" for any fieldN that was not posted; e.g.
	 * colsize 2 with only field0=name posted gives [name, 0].
	 */
	private static ArrayList parseField(HttpServletRequest request, HttpServletResponse response,int colsize) throws ServletException,IOException{
		ArrayList alRet = new ArrayList();
		String field = null;
		for(int i=0;i<colsize;i++){
			field = request.getParameter("field"+i);
			if(field==null) field="0";
			alRet.add(field);
		}
		return alRet;
	}
	
	/**
	 * Escapes the five HTML-significant characters; null is returned as null. Example: a<b&"c"
	 * becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return s;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Reads every line of the file into a list of string lists, one per line and one string per
	 * field.
	 */
	private static ArrayList readSampleLines(String strListFile, String incharset)
	{
		ArrayList alRet = new ArrayList();
		try
		{
			RandomAccessFile raf = new RandomAccessFile( strListFile, "r" );
			LongObj lo = new LongObj();
			byte[] bs = null;
			String strTemp = null;
			int iNum = 1;
			int i = 0;
			ArrayList alRecord = null;
			String title = null;
			String[] titles = null;
			String strFieldname = null;
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			// Each line comes from ReadLineInput.ReadLine, which shares the LongObj, ByteBuffer
			// and 1024-byte scratch array across calls; a null return ends the loop.
			while ((bs = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs))!=null)
			{
				// An unsupported charset name throws here. The catch below then returns whatever
				// rows were already collected, possibly none.
				strTemp = new String(bs, incharset);
				// Fields are split on commas or semicolons with no quote handling, and trailing
				// empty fields are dropped. Example: "Smith, John";x;; gives three parts: "Smith,
				// John", x.
				titles = strTemp.split("[,;]");
				alRecord = new ArrayList();
				for (i = 0; i < titles.length; i++) {
					title = titles[i];
					// Each field goes through StringUtil.supertrim with a double quote before it
					// is stored.
					title = StringUtil.supertrim(title, "\"");
					alRecord.add(title);
				}
				alRet.add(alRecord);
			}
			raf.close();
		}catch( Exception e )
		{
			// Read errors are only printed. The caller gets the partial list and cannot tell a
			// failed read from a short file.
			e.printStackTrace();
		}
		return alRet;
	}
}
