/*
 * Renders a spreadsheet as an HTML page written straight to the servlet response. After a session
 * check and decoding of the filename parameter, it asks the inherited convert for an HTML file. If
 * convert yields nothing, it falls back to text pulled out by POIUtil and escaped into a minimal
 * page. Otherwise it reads the generated file line by line and rewrites it: each table is wrapped
 * in a scrollable div, given a leading numbering column and padded to 35 rows. Style blocks become
 * a stylesheet link plus a tab-switching script, and sheet anchors become a tab list placed before
 * the closing body tag.
 */
package dorvetix.document.preview.impl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.document.preview.model.DocumentConvert;
import dorvetix.document.preview.model.DocumentInterface;
import dorvetix.info.XInfo;
import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.util.text.POIUtil;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.WebUtil;

/**
 * 将Excle文件转换成Html形式
 * 
 */
public class ExcelConvert extends DocumentConvert implements DocumentInterface {

	/**
	 * 文件清洗
	 */
	public String clearFormat(File htmlStr) {
		// Always returns null; the argument is never read.
		return null;
	}

	/**
	 * 转换
	 */
	public void convert2html(HttpServletRequest request, HttpServletResponse response, File srcFile, String docFormat)throws IOException, ServletException {
		// Without a session the "info.nologin" page is shown and nothing else runs.
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}
		/* 文件名 */
		String filename = request.getParameter("filename");
		// The enterprise2 style decodes the filename with SysConts.New_InCharSet; every other
		// style uses the session's own encoding.
		if ("enterprise2".equals(ms.style)) {
			filename = Util.formatRequest(filename, MailMain.s_os,
					SysConts.New_InCharSet);
		} else {
			filename = Util.formatRequest(filename, MailMain.s_os, ms.encoding);
		}

		File htmlFile = null;
		StringBuffer htmlSb = new StringBuffer();
		RandomAccessFile raf = null;
		// A failed conversion is only logged, so htmlFile stays null and the plain-text fallback
		// below takes over.
		try {
			htmlFile = convert(srcFile, docFormat);
		} catch (Exception e) {
			MailMain.s_log.log("0", 1, 123812, e);
		}
		// 如果没有转换成功,直接获取内容
		if (htmlFile == null) {
			String filepath = srcFile.getAbsolutePath();
			String sContent = "";
			// Only names ending in .xls or .csv use getTextFromExcel; any other name, .xlsx
			// included, goes to the OOXML reader.
			if (filename.endsWith(".xls") || filename.endsWith(".csv")) {
				sContent = POIUtil.getTextFromExcel(filepath);
			} else {
				sContent = POIUtil.getTextFromPOIOOXML_xlsx(filepath);
			}
			StringBuffer sb = new StringBuffer();
			sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
			sb.append("\n");
			sb
					.append("<HTML><HEAD><TITLE>" + ms.resource.getString("wap.viewfile") + ":" + escapeHtml(filename) + "</TITLE></TITLE>");
			sb.append("\n");
			sb.append("<body>");
			// Both the filename and the extracted text are escaped, so cell text shows literally
			// instead of being parsed as markup.
			sb.append(escapeHtml(sContent));
			sb.append("\n");
			sb.append("</body>");
			sb.append("\n");
			sb.append("</HTML>");
			request.setCharacterEncoding(SysConts.New_InCharSet);
			response.getWriter().print(sb.toString());
			return;
		}

		try {
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			byte[] bsLine = null;
			LongObj lo = new LongObj();
			raf = new RandomAccessFile(htmlFile.getAbsoluteFile(), "r");
			
			String sheetListDesc = "";
			int tableNum = 0;//标识为第几个table（即为第几个sheet）
			int number = 0; // 每个sheet的默认行数
			int colnumber = 0; // 每个sheet的总列数
			boolean col_flag = false; // 在 html 文件读取前再加空白列 作为序号lie
			String charset = "GB2312";//用来读取生成出来的html文件，默认编码为GB2312，OSType为2时使用SysConts.New_InCharSet
			if(ServerConf.OSType==2){
				charset = SysConts.New_InCharSet;
			}
			
			bb.clear();
			// An empty generated file returns here without writing any response; the finally block
			// still closes raf.
			bsLine = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs);
			if (bsLine == null) {
				return;
			}
			String sLine = "";
			// Every path through the loop clears bb and reads the next line, including the
			// continue branches, so skipped lines still advance the file.
			while (bsLine != null) {
				sLine = new String(bsLine,charset);
				// Any doctype line is swapped for a fixed XHTML 1.0 Transitional one.
				if(sLine.indexOf("<!DOCTYPE") > -1){
					sLine = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" ;
				}
				// A line holding this literal is blanked but still emitted as an empty line.
				if(sLine.indexOf("摘要") > -1){
					sLine = "";
				}
				if(sLine.indexOf("<TITLE>") > -1){
					sLine = sLine.replace("<TITLE>", "<TITLE>" + ms.resource.getString("wap.viewfile") + ":" + escapeHtml(filename));
				}
				// Each table opens a new sheet: only table 0 is visible and later ones start with
				// display:none. The ids div0, div1… must match the "div"+j lookups in the injected
				// script. The size is the screen minus 22 by minus 210, so 1024x768 gives 1002x558
				// px. number and colnumber are reset per sheet.
				if(sLine.indexOf("<TABLE") > -1){
					col_flag = true;
					if(tableNum<1){
						sLine = sLine.replaceAll("<TABLE", "<div id=\"div"+tableNum+"\" class=\"content\" style=\"overflow:scroll;width:"+(ms.iScreen_width-22)+"px;height:"+(ms.iScreen_height-210)+"px;<!--[if IE]>display:inline;<![endif]-->\">\n<TABLE id=\"table"+tableNum+"\"");
					}else{
					sLine = sLine.replaceAll("<TABLE", "<div id=\"div"+tableNum+"\" style=\"display:none;overflow:scroll;width:"+(ms.iScreen_width-22)+"px;height:"+(ms.iScreen_height-210)+"px;<!--[if IE]>display:inline;<![endif]-->\">\n<TABLE id=\"table"+tableNum+"\"");
					}
					sLine = sLine.replaceAll("RULES=NONE", "");
					sLine = sLine.replaceAll("FRAME=VOID", "");
					sLine = sLine.replaceAll("BORDER=0", "BORDER=1");
					tableNum++;
					number = 0;
					colnumber = 0;
				}
				// Lines matching these markers are dropped, taking out the generated CSS.
				if(sLine.indexOf("BODY,DIV,TABLE,THEAD,TBODY,TFOOT,TR,TH,TD") > -1 || sLine.indexOf("<STYLE>") > -1 || sLine.equals("<!--") || sLine.equals("-->")){//将无用的CSS去掉，减少流量。
					bb.clear(); 
					bsLine = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs);
					continue;
				}
				// The style close is replaced by the stylesheet link and a script. On load, each
				// li in #tab gets a click handler that clears every li's class, hides every divN,
				// marks the clicked li active and shows div<index>. This relies on tab order
				// matching table order.
				if(sLine.indexOf("</STYLE>") > -1){
					sLine="";
					StringBuffer sb = new StringBuffer();
		            sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/document.css\" />");
		            sb.append("\n");
					sb.append("<script language=\"javascript\">");
					sb.append("\n");
					sb.append("var addHandler = window.addEventListener?");
					sb.append("\n");
					sb.append("function(elem,event,handler){elem.addEventListener(event,handler,false);}:");
					sb.append("\n");
					sb.append("function(elem,event,handler){elem.attachEvent(\"on\"+event,handler);};");
					sb.append("\n");
					sb.append("addHandler(window,\"load\",function(){");
					sb.append("\n");
					sb.append("\t");
					sb.append("var arrLi = document.getElementById(\"tab\").getElementsByTagName(\"li\");");
					sb.append("\n");
					sb.append("\t");
					sb.append("for (var i=0,l=arrLi.length;i<l ;i++ ){");
					sb.append("\n");
					sb.append("\t\t");
					sb.append("(function(index){");
					sb.append("\n");
					sb.append("\t\t\t");
					sb.append("addHandler(arrLi[index],\"click\",function(e){");
					sb.append("\n");
					sb.append("\t\t\t");
					sb.append("var evt = (window.event||e),cur=evt.target||evt.srcElement;");
					sb.append("\n");
					sb.append("\t\t\t");
					sb.append("for (var j=0,jl=arrLi.length;j<jl ;j++ ){");
					sb.append("\n");
					sb.append("\t\t\t\t");
					sb.append("arrLi[j].className=\"\";");
					sb.append("\n");
					sb.append("\t\t\t\t");
					sb.append(" document.getElementById(\"div\"+j).style.display='none';");
					sb.append("\n");
					sb.append("\t\t\t");
					sb.append("}");
					sb.append("\n");
					sb.append("\t\t\t");
					sb.append("((cur.tagName.toLowerCase()==\"a\")?cur.parentNode:cur).className=\"active\";");
					sb.append("\n");
					sb.append("\t\t\t");
					sb.append("document.getElementById(\"div\"+index).style.display='';");
					sb.append("\n");
					sb.append("\t\t\t");
					sb.append("try{cur.blur();cur.parentNode.blur();}catch(e){}");
					sb.append("\n");
					sb.append("\t\t\t");
					sb.append(" });");
					sb.append("\n");
					sb.append("\t\t");
					sb.append("})(i);");
					sb.append("\n");
					sb.append("\t");
					sb.append("}");
					sb.append("\n");
					sb.append("});");
					sb.append("\n");
					sb.append("</script>");
					sb.append("\n");
					sLine = sLine.concat(sb.toString());
				}
				// The extra 40-wide COL reserves the numbering column added to each row below.
				if(sLine.indexOf("<COLGROUP>") > -1){
					sLine = sLine.replaceAll("<COLGROUP>", "<COLGROUP><COL WIDTH=40>");
				}
				// The whole line is replaced. The first row of a sheet becomes a grey tr with the
				// "common.number" label cell, and each later row becomes only a cell holding its
				// row number.
				if (sLine.indexOf("<TR>") > -1) {
					
					StringBuffer sb = new StringBuffer();
					sb.append("\n");
					if (number < 1) { // 第一行加上列名 “序”
						sb
								.append("<tr style=\"background-color:#E2E2E2\"><TD WIDTH=40 HEIGHT=24 ALIGN=LEFT VALIGN=MIDDLE>"
										+ ms.resource.getString("common.number") + "</TD>");
					} else { // 其他 行中加上序号
						sb
								.append("<TD style=\"background-color:#E2E2E2\" HEIGHT=24 ALIGN=LEFT VALIGN=MIDDLE>"
										+ number + "</TD>");
					}
					number++;
					sLine = sb.toString();
				}
				
				// col_flag is false from a table's first </TR> onward, so colnumber counts only
				// the first row's <TD lines, the inserted label cell included. For example, three
				// data cells, one per line, give colnumber 4.
				if(sLine.indexOf("</TR>")>-1){
					col_flag = false;
				}
				if (sLine.indexOf("<TD") > -1 && col_flag) { // 必须加col_flag判断是否在合适的条件下计数（待改进）
					colnumber++; // 文件中所列col 数目
				}
				// The text up to and including "</A>" (the +4) becomes a tab item; the first one
				// collected gets class active. The anchor line itself is not emitted.
				if(sLine.indexOf("<A HREF") > -1){// 标签列表生成
					if(sheetListDesc.indexOf("<li class='active'>")<0){
						sheetListDesc+="<li class='active'>"+sLine.substring(0, sLine.indexOf("</A>")+4)+"<i></i></li>";
					}else{
						sheetListDesc+="<li >"+sLine.substring(0, sLine.indexOf("</A>")+4)+"<i></i></li>";
					}
					bb.clear(); 
					bsLine = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs);
					continue;
				}else if(sLine.indexOf("<A NAME") > -1 || sLine.indexOf("<HR>") > -1 || sLine.indexOf("<IMG") > -1){// 将多余且无用的标签去掉
					bb.clear(); 
					bsLine = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs);
					continue;
				}
				
				// Padding rows are appended before the </TABLE> line itself reaches htmlSb, so
				// they land inside the table. With number 10, rows 10 to 34 are added (25 rows),
				// each holding a grey numbered cell and colnumber-1 blank cells. If number is 35
				// or more, no rows are added.
				if(sLine.indexOf("</TABLE>") > -1){//将行数补齐为35行
					sLine = sLine.concat("\n</div>");
					for (int i = 0; i < 35 - number; i++) {
						htmlSb.append("<tr>");
						htmlSb.append("\n");
						for (int j = 0; j < colnumber; j++) {
							if (j == 0) {
								htmlSb.append("<td style=\"background-color:#E2E2E2\" HEIGHT=24>" + (number + i) + "</td>");
							} else {
								htmlSb.append("<td HEIGHT=24>&nbsp;</td>");
							}
							htmlSb.append("\n");
						}
						htmlSb.append("</tr>");
						htmlSb.append("\n");
					}
				}
				if(sLine.indexOf("</BODY>") > -1){
					StringBuffer sb = new StringBuffer();
					// Tab links are rewritten to href="#", so clicks switch tabs through the
					// script instead of jumping to an anchor.
					sheetListDesc = sheetListDesc.replaceAll("HREF=\"#table", "href=\"#\"");
					
					sb.append("<ul id=\"tab\">"+sheetListDesc+"</ul>");
					sb.append("</BODY>");
					sLine = sb.toString();
				}
				htmlSb.append(sLine);
				htmlSb.append("\n");
				bb.clear(); 
				bsLine = ReadLineInput.ReadLine(raf, false, lo, bb, temp_bs);
			}
			
			// The temporary HTML file is deleted only when the whole file was read without an
			// exception.
			htmlFile.delete();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (Exception e) {
			}
		}
		request.setCharacterEncoding(SysConts.New_InCharSet);
		response.getWriter().print(htmlSb.toString());
	}

	/**
	 * 转义HTML特殊字符
	 */
	private static String escapeHtml(String s) {
		// & is replaced first so entities made by the later replacements are not escaped again:
		// "<" gives "&lt;", not "&amp;lt;".
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

}
