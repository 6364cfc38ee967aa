/*
 * Builds the fields of a search-index document from a parsed mail message. addMsg2Doc reads the
 * subject, display body, sender, recipients, attachments and date from a Message and adds each one
 * as a stored field of the IndexDoc. An HTML body is reduced to plain text with an HTML fragment
 * parser before indexing, and address lists are also split into separate name, local-part and
 * domain words. The two index helpers ahead of it have no logic.
 */
package ixletec.lucene;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.html.dom.HTMLDocumentImpl;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.cyberneko.html.parsers.DOMFragmentParser;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.html.HTMLDocument;
import org.xml.sax.InputSource;

import dorvetix.mime.Message;
import dorvetix.mime.MimeAttach;
import dorvetix.util.FullMailAddress;
import dorvetix.util.MailCoder;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

public class LUtil
{
    
    //stub, always returns null
    public static IndexWriter openIndexWriter_Safe(String indexPath,Analyzer analyzer,boolean  bCreate )                 
    {
        IndexWriter writer=null;

               return writer;
    }


    //stub, does nothing
    public static void deleteDocument_Safe(String indexPath,IndexReader indexReader, Term t)
    {
    }
    
    
    /**
     * Only adds fields to indexDoc; writing it to an index is left to the caller. Subject,
     * content, from, to, fullfrom, fullto and attachment are analyzed, while hasatt, date and
     * showdate are indexed unanalyzed, so they match only the exact stored string.
     */
    public static void addMsg2Doc(Message tempMsg,IndexDoc indexDoc)
    {
        String strTemp="";

            //添加信件主题
            strTemp=tempMsg.getSubject();
            if (strTemp!=null)
            {
                indexDoc.addField("subject", strTemp, IndexField.STORETYPE_YES,IndexField.IndexType_ANALYZED);
            }
    
            //添加信件正文
            boolean bContent=true;
            // bContent is fixed at true, so the body branch always runs.
            if (bContent)
            {
                StringBuffer sbEncode=new StringBuffer();
                String strContent="";
                
    
                try
                {
                    // Show type 0 indexes the returned body as it is; any other show type treats
                    // it as HTML and extracts its text.
                    strContent=tempMsg.GetShowMsg("",0,false,sbEncode);
    
                    if (strContent!=null)
                    {
                        if (tempMsg.m_iShowType==0)                    
                        {
                            indexDoc.addField("content", strContent, IndexField.STORETYPE_YES,IndexField.IndexType_ANALYZED);                                            
                        }
                        else
                        {
                            // A new HTML document supplies the fragment the parser fills; it is
                            // closed after extraction.
                            DOMFragmentParser parser = new  DOMFragmentParser();
                            parser.setFeature("http://cyberneko.org/html/features/scanner/script/strip-comment-delims" ,true );
                            parser.setFeature("http://cyberneko.org/html/features/augmentations",true);
                            HTMLDocument document = new  HTMLDocumentImpl();
                            DocumentFragment fragment = document.createDocumentFragment();
                            
                            try
                            {
                              parser.parse(new InputSource(new StringReader(strContent)),fragment);
                              StringBuffer sb=new StringBuffer();
                              sb.setLength(0);
              
                              strContent=strContent.trim();
                              String strLeading="";
                              try
                              {
                                  // Takes the first 8 characters of the trimmed body. A body
                                  // shorter than 8 characters throws here, leaving strLeading
                                  // empty, so the second extraction overload is used. For example,
                                  // "<HTML><body>" gives "<html><b", which starts with "<html>".
                                  strLeading=strContent.substring(0, 8);
                                  strLeading=strLeading.toLowerCase();
                              }
                              catch(Exception e)
                              {
                                  
                              }
                              if (strLeading.startsWith("<html>"))
                              {
                                  Util.getHtmlText(sb, fragment);
                              }
                              else
                              {
                                  Util.getHtmlText(sb, fragment,true,false);
                              }
                              strContent=sb.toString();
                              // Only CRLF pairs are removed; lone line feeds stay in the indexed
                              // text.
                              strContent=Util.replace(strContent, "\r\n", "");
                              indexDoc.addField("content", strContent, IndexField.STORETYPE_YES,IndexField.IndexType_ANALYZED);
                            }
                            catch(Exception e)
                            {       
                                // If parsing or extraction fails, the unconverted body is indexed
                                // instead, so the content field is still present.
                                if (MailMain.s_log!=null)
                                {
                                    MailMain.s_log.log("0",1,1288,e);
                                }
                                e.printStackTrace();
                                indexDoc.addField("content", strContent, IndexField.STORETYPE_YES,IndexField.IndexType_ANALYZED);
                            }
                            try
                            {
                                document.close();
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }                         
                        }
                    }
    
                }
                catch(Exception eMsg)
                {
                    // A failure in GetShowMsg skips only the body; the address, attachment and
                    // date fields below are still added.
                    eMsg.printStackTrace();
                }
            }

            StringBuffer sbFullFrom=null;
            StringBuffer sbFullTo=null;
            
            
            //添加信件地址
            strTemp=tempMsg.getFrom();
            if (strTemp!=null)
            {
               indexDoc.addField("from", strTemp, IndexField.STORETYPE_YES,IndexField.IndexType_ANALYZED);


              // Each parsed address adds " name local domain " to the buffer. For example, the
              // name Ann with an address of the form local@domain adds " Ann local domain ", which
              // lets the name and each half of the address be searched as separate words.
              ArrayList al=MailCoder.ParseMailFullAddressString(strTemp);
              if (al!=null)
              {
                  sbFullFrom=new StringBuffer();
                  FullMailAddress fma=null;
                  
                  for (int i=0;i<al.size();i++)
                  {
                      fma=(FullMailAddress)al.get(i);
                      sbFullFrom.append(" "); 
                      sbFullFrom.append(fma.m_sName); 
                      sbFullFrom.append(" ");
                      int iAt=-1;
                      
                      if (fma.m_sAddress!=null)
                      {
                          iAt=fma.m_sAddress.indexOf('@');
                          if (iAt==-1)
                          {
                              sbFullFrom.append(fma.m_sAddress);  
                          }
                          else
                          {
                             sbFullFrom.append(fma.m_sAddress.substring(0, iAt));
                             sbFullFrom.append(" ");
                             // The domain is appended only when '@' is not the last character; a
                             // trailing '@' contributes just the local part.
                             if (iAt<fma.m_sAddress.length()-1)
                             {
                                 sbFullFrom.append(fma.m_sAddress.substring(iAt+1));
                                 sbFullFrom.append(" ");
                             }
                             
                          }
                      }
                     
                  }
                  // An empty parse result leaves the buffer empty, so no fullfrom field is added.
                  if (sbFullFrom.length()>0)
                  {
                      indexDoc.addField("fullfrom", sbFullFrom.toString(), IndexField.STORETYPE_YES,IndexField.IndexType_ANALYZED);
                  }
              }
            }    
    
            strTemp=tempMsg.getTo();
            if (strTemp!=null)
            {
                indexDoc.addField("to", strTemp, IndexField.STORETYPE_YES,IndexField.IndexType_ANALYZED);


                // Recipients go through the same splitting as the sender, into the fullto field.
                ArrayList al=MailCoder.ParseMailFullAddressString(strTemp);
                if (al!=null)
                {
                    sbFullTo=new StringBuffer();
                    FullMailAddress fma=null;
                    
                    for (int i=0;i<al.size();i++)
                    {
                        fma=(FullMailAddress)al.get(i);
                        sbFullTo.append(" "); 
                        sbFullTo.append(fma.m_sName); 
                        sbFullTo.append(" ");
                        int iAt=-1;
                        
                        if (fma.m_sAddress!=null)
                        {
                            iAt=fma.m_sAddress.indexOf('@');
                            if (iAt==-1)
                            {
                                sbFullTo.append(fma.m_sAddress);  
                            }
                            else
                            {
                               sbFullTo.append(fma.m_sAddress.substring(0, iAt));
                               sbFullTo.append(" ");
                               if (iAt<fma.m_sAddress.length()-1)
                               {
                                   sbFullTo.append(fma.m_sAddress.substring(iAt+1));
                                   sbFullTo.append(" ");
                               }
                               
                            }
                        }
                       
                    }
                    
                    if (sbFullTo.length()>0)
                    {
                        indexDoc.addField("fullto", sbFullTo.toString(), IndexField.STORETYPE_YES,IndexField.IndexType_ANALYZED);
                    }                      
                }
                
                
                
            }

            // Walks every MIME part of the message; inline parts with IsAttachment false are
            // skipped.
            Enumeration xenum=tempMsg.m_hsMimeAttach.elements();
            MimeAttach tempMa=null;
            String strAttach="";
            while (xenum.hasMoreElements())
            {
                tempMa=(MimeAttach)xenum.nextElement();
                if (tempMa.IsAttachment)
                {
                    //better to check the mime type if txt doc etc

                    indexDoc.addField("attachment", tempMa.FileName, IndexField.STORETYPE_YES,IndexField.IndexType_ANALYZED);
                    // Added once per attachment, so a message with several attachments gets
                    // repeated "true" values.
                    indexDoc.addField("hasatt", "true", IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);
                }
            }

            // Both fields hold the same formatted date string and are unanalyzed, so comparisons
            // on them are made on that string form.
            indexDoc.addField("date", Util.formatDate(tempMsg.m_MessageDate), IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);
            indexDoc.addField("showdate", Util.formatDate(tempMsg.m_MessageDate), IndexField.STORETYPE_YES,IndexField.IndexType_NOT_ANALYZED);
    }
    
}
