/*
 * Parses one MIME entity from a RandomAccessFile positioned at its start, recursing into multipart
 * bodies to build a tree of MimePart children, and records the byte offsets of its header, body
 * and end so the body can be reread later. All parts of one message share a MessageBase, which
 * supplies the parse mode and a running part counter and collects attachment records and
 * Content-ID maps. In parse mode 2, non-multipart parts that qualify are decoded
 * (quoted-printable, base64 or raw) into files under the message's temp attachment directory. A
 * child parse that stops on a parent boundary seeks back to the start of that line, so the
 * parent's loop reads it next. getBody and getTheSubPart then work on the finished tree.
 */
package dorvetix.mime;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dorvetix.io.ReadLineInput;
import dorvetix.io.TMRandomAccessFile;
import dorvetix.util.Base64Decoder;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.MD5;
import dorvetix.util.MailCoder;
import dorvetix.util.QuotedPrintableDecoder;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;

public class MimePart
{
	public MimeHeader m_MimeHeader;
	public MimePart m_pParentPart;
	public int iIsMessage_RFC822 = 0;

	/////////////////////////////////////////////////////
	public Vector m_pSL_SubMimePart;
	/**
	 * File offset where this part's header begins; the -1 set by the constructor means not yet
	 * parsed.
	 */
	public long m_i_PartStart;
	/**
	 * Offset just after the header, where the body bytes begin.
	 */
	public long m_i_BodyStart;
	/**
	 * File pointer when the body loop stopped: the start of a parent boundary line, or just past
	 * this part's own closing boundary.
	 */
	public long m_i_PartEnd;
	/**
	 * Offset of the first line equal to this part's own boundary, so the body text before it runs
	 * from m_i_BodyStart to here; with no boundary line it falls back to m_i_PartEnd.
	 */
	public long m_i_PerEnd;

	public byte m_pszStringContent[];
	public String m_pszFileContent;
	public RandomAccessFile m_pOrgFile;

	/**
	 * Nesting depth; the top-level part is parsed with 1 and each child gets the parent's level
	 * plus one.
	 */
	public int m_iLevel;
	public int m_iFromMode;
	/////////////////////////////////////////////////////

	public String m_pBoundary = "";
	/**
	 * Both boundary strings stay empty unless the Content-Type has a boundary parameter; children
	 * test for non-empty values before comparing lines against them.
	 */
	public String m_pBoundary_end = "";
	
	/**
	 * Shared by every part of one message: the running part number, parse mode and the attachment
	 * and Content-ID tables all live here.
	 */
	public MessageBase mbMessage = null;
	public String m_cBody = "";

	public String m_cFileName = "";

	public MimePart( MessageBase mb )
	{
		mbMessage = mb;

		m_i_PartStart = -1;
		m_i_BodyStart = -1;
		m_i_PartEnd = -1;
		m_i_PerEnd = -1;
		m_pSL_SubMimePart = new Vector();
		m_pParentPart = null;
		m_pBoundary = "";
		m_pBoundary_end = "";

		m_pOrgFile = null;
		m_pszStringContent = null;
		m_pszFileContent = null;
		m_MimeHeader = new MimeHeader( mbMessage );
		iIsMessage_RFC822 = 0;
	}

	/////////////////////////////////////////////////////////////////////

	public int ParseMime( RandomAccessFile pFile, int iLevel, boolean bOnlyHeader ) throws Exception
	{
		
		if( pFile == null )
		return -1;
		m_pOrgFile = pFile;
		m_iLevel = iLevel;

		int i_Err;
		long ulFilePos = pFile.getFilePointer(); // file pointer is at mime record start / message 的开头
		
		byte[] szSpoolLine = null;
		long ulFilePos_per = 0;
		HeaderPair pHP = null;

		m_i_PartStart = ulFilePos;

	//	 parse header

		if( ( i_Err = m_MimeHeader.ParseMime( pFile ) ) < 0 )
		return i_Err;
		
		// With bOnlyHeader, only the top-level header is read; the body is left unscanned and the
		// part counter is not advanced.
		if( iLevel == 1 )
		{
			if ( bOnlyHeader )
			return 0;
		}

		// Num numbers parts in parse order and later keys this part's entry in m_hsMimeAttach and
		// m_hsContentID.
		mbMessage.Num++;
		
		// Parse mode 1 only asks whether the message has a named attachment or inline file; 100 is
		// returned on the first one and passed back up by every enclosing ParseMime call, ending
		// the whole parse.
		if( mbMessage.ParseType == 1 )
		{
			pHP = m_MimeHeader.FindHeaderPair( "content-disposition" );
			if ( pHP != null )
			if ( pHP.m_pValue.toLowerCase().indexOf("attachment") != -1 || pHP.m_pValue.toLowerCase().indexOf("inline") != -1 )
			if ( pHP.m_pValue.toLowerCase().indexOf("filename") != -1 )
			{
				mbMessage.m_bProfileAttach = true;
				return 100;
			}
		}
		
		m_i_BodyStart = pFile.getFilePointer();

		// parse body
		//1.如果Body里有boundary标志，找到boundary标志后重新解析，否则继续从BodyStart往下读取.

		String pBoundary = null;
		String pBoundary_end = null;
		// A boundary parameter "abc" gives the separator "--abc" and the closing line "--abc--";
		// each line is compared to these exactly as whole strings.
		pHP = m_MimeHeader.FindContentParam( "boundary" );
		if( pHP != null )
		{
			pBoundary = "--";
			pBoundary = pBoundary + pHP.m_pValue;
			pBoundary_end = pBoundary;
			pBoundary_end = pBoundary_end + "--";
			m_pBoundary = pBoundary;
			m_pBoundary_end = pBoundary_end;
		}
		MimePart pSubMimePart = null;
		LongObj lReadBytes = new LongObj();

		// Start of the line about to be read, so the code can seek back to it when it turns out to
		// be a parent boundary.
		ulFilePos_per = pFile.getFilePointer();

		boolean bFirstLine = true;
		
		String sContent_Transfer_Encoding = "";
	
		ByteBuffer bb		= new ByteBuffer();
		byte[] temp_bs		= new byte[1024];
		
		while((szSpoolLine = ReadLineInput.ReadLine( pFile, false, lReadBytes, bb, temp_bs )) != null )
		{
			if(bFirstLine)
			{
				if( (!szSpoolLine.equals("")) )
				bFirstLine = false;
			}
						
			if ((pBoundary != null) && (!pBoundary.equals("")))
			{
				//如果找到boundary标志递归分析
				if( pBoundary.equals( new String( szSpoolLine ) ) )
				{
					//如果找到boundary标志，看PerEnd是否已经找到过
					if ( m_i_PerEnd == -1 ) m_i_PerEnd = ulFilePos_per;
					
					// read a sub tree
					
					pSubMimePart = new MimePart( mbMessage );
					pSubMimePart.m_pParentPart = this;
					
					// The child returns with the pointer rewound to the boundary line that ended
					// it, so this loop reads that line again and starts the next sibling there, or
					// stops on the closing line.
					if( pSubMimePart.ParseMime( pFile, m_iLevel + 1, false ) == 100 )
					return 100;

					m_pSL_SubMimePart.add( pSubMimePart );
					
					// read a level subpart.
				}
				else if( pBoundary_end.equals( new String( szSpoolLine ) ) )
				{
					// read to end
					// end of the body
					break;
				}
			}

			if (m_pParentPart != null)	
			{
				if (!m_pParentPart.m_pBoundary.equals("") && !m_pParentPart.m_pBoundary_end.equals(""))
				{
					
					// A parent separator means this part has ended; rewinding lets the parent's
					// loop see the same line and handle it.
					if ( m_pParentPart.m_pBoundary.equals( new String( szSpoolLine ) ) ||
						 m_pParentPart.m_pBoundary_end.equals( new String( szSpoolLine ) )  )
					{
						// seek back to the start of the parent boundary line
						pFile.seek( ulFilePos_per );
						// end of the body
						break;
					}
				}
				// When iIsMessage_RFC822 is 1, a grandparent boundary line also ends this part.
				if (this.iIsMessage_RFC822 == 1 )
				{
					
					
					if (m_pParentPart.m_pParentPart != null)
					if (!m_pParentPart.m_pParentPart.m_pBoundary.equals("") && !m_pParentPart.m_pParentPart.m_pBoundary_end.equals(""))
					{
						if ( m_pParentPart.m_pParentPart.m_pBoundary.equals( new String( szSpoolLine ) ) ||
							 m_pParentPart.m_pParentPart.m_pBoundary_end.equals( new String( szSpoolLine ) )  )
						{
							pFile.seek( ulFilePos_per );
							break;
						}							
					}
				}
			}

			ulFilePos_per = pFile.getFilePointer();
		}
		
		// After a rewind this offset is the start of the boundary line, so the body still holds
		// the line break that came before it.
		m_i_PartEnd = pFile.getFilePointer();
		
		// Store MIME part body
		String strTemp = null;	
		String strContentDisposition = "";
		String strOrgContentDisposition = "";
		
		pHP = m_MimeHeader.FindHeaderPair( "content-disposition" );
		
		if ( pHP != null )
		{
			strContentDisposition = new String( pHP.m_pValue );
			strOrgContentDisposition = strContentDisposition;
			strContentDisposition = strContentDisposition.toLowerCase();
		}
		
		HeaderPair pContentIDHP = m_MimeHeader.FindHeaderPair( "Content-ID" );
		
		// Only leaf parts in mode 2 are stored, when they have a Content-ID, are not of type text,
		// or have an attachment or inline disposition carrying a filename.
		if ( pBoundary == null )
		if ( mbMessage.ParseType == 2 )
		if( pContentIDHP != null || m_MimeHeader.m_pContentType.equals( "application" )	||
		!m_MimeHeader.m_pContentType.equals("text") ||
		(( strContentDisposition.indexOf( "attachment" ) != -1 || strContentDisposition.indexOf( "inline" ) != -1 ) && 
		strContentDisposition.indexOf("filename") != -1) )
		{
			// Store content into temp file

			int iPartLen = (int)(m_i_PartEnd-m_i_BodyStart);
			
			String sFileName = null;
			String sOSFileName = null;
			String sExt = "";

			// The disposition filename takes priority; the Content-Type name parameter is used
			// only when filename is absent.
			HeaderPair att_hp = m_MimeHeader.FindContentDispositionParam("filename");
			if (att_hp == null)
			att_hp = m_MimeHeader.FindContentParam("name");
		
			boolean bHasFileName = true;
									
			if ( att_hp != null )
			{
				sFileName = new String( att_hp.m_pValue );
				
				sFileName = StringUtil.supertrim(sFileName, "\"");

				sOSFileName = MailCoder.ext_decode(att_hp.m_bsValue);
			
				sFileName = sOSFileName;
				sExt = Util.getFileExt(sFileName);
				// With no extension, one is taken from the MIME type: a name "report" with
				// image/png becomes "report.png" if MimeType.getExt returns "png".
				if( sExt.equals("") )
				{
					String defaultExt = "";

					defaultExt = MimeType.getExt( m_MimeHeader.m_pContentType + "/" + m_MimeHeader.m_pContentSubType);
					if (!defaultExt.equals("")) 
					{
						sExt = defaultExt ;
						sFileName += "." + sExt;
						sOSFileName += "."+sExt;
					}
				}
			}
			else
			{
				bHasFileName = false;
				sFileName = "noname";
				sOSFileName = "noname";
			}

			att_hp = m_MimeHeader.FindHeaderPair("Content-Transfer-Encoding");
			
			if( att_hp != null )
			{
				sContent_Transfer_Encoding = new String( att_hp.m_pValue.toLowerCase() );
			}

			try
			{
				
				pFile.seek( m_i_BodyStart );
				
				boolean	bCutStart = false;
				boolean	bCutEnd = false;
				int iFileSize = 0;

				byte[] bsFileName = sOSFileName.getBytes(SysConts.New_InCharSet);
				String sEncodeFileName = new String( bsFileName, MailMain.s_os);

				// 生成真实的文件名
				
				String sRealFileName = null;
				
				// Named parts get the MD5 of the name plus the part number, e.g. hash + "4";
				// unnamed ones use only the number, so Num keeps the on-disk names distinct.
				if (bHasFileName)
				sRealFileName = MD5.getHashString(sFileName) + mbMessage.Num;
				else
				sRealFileName = String.valueOf(mbMessage.Num);

				String sTempFileName = mbMessage.m_TempAttachPath + System.getProperty("file.separator") +sRealFileName;
				RandomAccessFile rfTempFile = new RandomAccessFile( sTempFileName, "rw" );

				int iOff = 0;
				int iLen = 0;					
				byte[] bsBin = null;
				iFileSize = 0;
							
				if(sContent_Transfer_Encoding.equals("quoted-printable") )
				{
							// Decoded bytes go to a server temp file first and are then appended
							// to the attachment file; if no temp file name is returned, the
							// attachment file stays empty and the size stays 0.
							String midfile = MailMain.s_config.getServerTempFile("mimepart1");
							if(midfile != null)
							{
								File fmid = new File(midfile);
								fmid.createNewFile();
								RandomAccessFile raf1 = new RandomAccessFile(midfile,"rw");
								QuotedPrintableDecoder qpDecoder = new QuotedPrintableDecoder();
								qpDecoder.decode_file_buf( pFile, m_i_BodyStart, iPartLen, raf1 );
								
								iFileSize = (int)raf1.length();
								raf1.close();
								Util.catFile(rfTempFile,fmid);
								fmid.delete();
							}
							
				}
				else if(sContent_Transfer_Encoding.equals("base64") )
				{
							String midfile = MailMain.s_config.getServerTempFile("mimepart2");
							if(midfile != null)
							{
								File fmid = new File(midfile);
								fmid.createNewFile();
								RandomAccessFile raf1 = new RandomAccessFile(midfile,"rw");
								Base64Decoder b64d = new Base64Decoder();
								b64d.decode_file_buf( pFile, m_i_BodyStart, iPartLen, raf1 );	
								
								iFileSize = (int)raf1.length();
								raf1.close();
								Util.catFile(rfTempFile,fmid);
								fmid.delete();
													
							}
				
				}
				else
				{
					int iSub = 0;
					
					// Raw bodies drop a trailing LF and then a CR before it, each checked on its
					// own: "abc\r\n" before a boundary gives iSub 2 and copies 3 bytes.
					byte bTemp1 = Util.getFileByte(pFile,(m_i_PartEnd-1));
					
					if( bTemp1 == 10 )
					iSub += 1;

					bTemp1 = Util.getFileByte(pFile,(m_i_PartEnd-2));
					
					if( bTemp1 == 13 )
					iSub += 1;
				
					Util.catFile(rfTempFile,pFile,m_i_BodyStart, iPartLen-iSub);
					iFileSize = iPartLen-iSub;
				}
		
				rfTempFile.close();
				
				MimeAttach ma = new MimeAttach();
				
				ma.FileName      	= sFileName;		
				ma.FileNameHash	 	= MD5.getHashString(sFileName);	
				ma.MimePartLevel  	= iLevel;		
				ma.Size 		  	= iFileSize;	
				ma.FileExt 			= sExt;		

				ma.RealFileName 	= sRealFileName;
				sEncodeFileName 	= URLEncoder.encode(sEncodeFileName, MailMain.s_os);
				ma.EncodeFileName 	= sEncodeFileName;
				ma.MimeType 		= m_MimeHeader.m_pContentType + "/" + m_MimeHeader.m_pContentSubType;

				// Embedded messages without an .eml name are opened as a Message and renamed to
				// their decoded subject plus ".eml"; with no subject, "msg" becomes "msgmsg.eml".
				if(ma.MimeType.equals("message/rfc822"))
				if(ma.FileName !=null && !ma.FileName.endsWith(".eml"))
				{
					Message tempMsg = new Message(Message.MSG_MAIL);
					String strSubject = null;
					if(tempMsg.Open( sTempFileName ) == 0)
					{
						HeaderPair ptempHP =tempMsg.m_MimePart.m_MimeHeader.FindHeaderPair("subject");
						if(ptempHP != null)
						{
							strSubject = MailCoder.ext_decode(ptempHP.m_bsValue);
							strSubject = strSubject.trim();
						}
					}
					tempMsg.Close();
					if(strSubject == null)
					{
						String sBaseName = ma.FileName;
						ma.FileName = sBaseName+ma.FileName+".eml";
					}
					else
					ma.FileName = strSubject + ".eml";
				}

				ma.WholeFileName	= sTempFileName;
								
				pHP = m_MimeHeader.FindHeaderPair("Content-ID");
				if (pHP != null)
				{
					ma.ContentID = StringUtil.supertrim(pHP.m_pValue,"<>");
					// Maps the Content-ID without angle brackets to the part number, so a cid:
					// reference can find this attachment entry.
					mbMessage.m_hsContentID.put(ma.ContentID, String.valueOf(mbMessage.Num));
				}
						
				pHP = m_MimeHeader.FindHeaderPair("X-Sec-Class");
				if (pHP != null)
				{
					ma.SecClass = StringUtil.supertrim(pHP.m_pValue, "<> ");
				}
									
				// Parts with a Content-ID are also copied into the editor directory, with their
				// view URL recorded both by URL and by Content-ID.
				if (pContentIDHP != null)
				if (mbMessage.m_EditorPath != null)
				{
					String strEditorFile = mbMessage.m_EditorPath + SysConts.FILE_SEPARATOR + sRealFileName + "." + sExt;
					Util.copyFile(sTempFileName,strEditorFile);
					if (mbMessage.m_hsRetEditorPath == null) mbMessage.m_hsRetEditorPath = new Hashtable();
					if (mbMessage.m_hsEditorCidUrl == null) mbMessage.m_hsEditorCidUrl = new Hashtable();
					String strViewUrl = MailMain.s_config.ContextPath + "/tmw/" + mbMessage.m_EditorSession + "/viewfile/" + sRealFileName + "." + sExt +"?type=editor";
					mbMessage.m_hsRetEditorPath.put(strViewUrl,sRealFileName + "." + sExt);
					mbMessage.m_hsEditorCidUrl.put(ma.ContentID,strViewUrl);
				}
										
				// octet-stream with a known extension is always an attachment; with no attachment
				// or inline word in the lowercase disposition, an empty disposition on an
				// application part counts, else the decoded original disposition is searched;
				// inline parts named "noname" are kept inline and every other case is an
				// attachment.
				if ( ma.MimeType.equals("application/octet-stream") && (!ma.FileExt.equals("")) )
				{
						ma.IsAttachment = true;
				}
				else if( (strContentDisposition.indexOf("attachment") == -1 && 
					strContentDisposition.indexOf("inline") == -1) )
				{
					if( strContentDisposition.equals("") && m_MimeHeader.m_pContentType.equals("application") )
					ma.IsAttachment = true;
					else
					{
						String strTempContentDisposition = MailCoder.ext_decode_str(strOrgContentDisposition);

						if( (strTempContentDisposition.indexOf("attachment") != -1 ||
						strTempContentDisposition.indexOf("inline") != -1 ) )
						ma.IsAttachment = true;
					}
				}
				else if ( strContentDisposition.indexOf("inline") != -1 && ma.FileName.equals("noname") )
				{
					ma.IsAttachment = false;
				}
				else
				{
					ma.IsAttachment = true;
				}
				mbMessage.m_hsMimeAttach.put(String.valueOf(mbMessage.Num),ma);
				// Copying and decoding moved the pointer; this puts it back at the start of the
				// last line read, which the parent's loop expects to see again.
				pFile.seek( ulFilePos_per );
			}
			catch ( Exception e )
			{
				// Any I/O or decoding failure is only printed; the part stays in the tree and
				// ParseMime still returns 0.
				e.printStackTrace();
			}
		}
		if (pBoundary != null)
		if ( m_i_PerEnd == -1 ) m_i_PerEnd = m_i_PartEnd;
		
		return 0;
	}

	/////////////////////////////////////////////////////////////////////

	public int WriteTo( RandomAccessFile pFile )
	{

		return 0;
	}

	public int SetStringContent( String pszContent )
	{

		return 0;
	}

	public int SetFileContent( String pszFileName )
	{

		return 0;
	}
	/////////////////////////////////////////////////////////////////////

	public int SetFromMailContent()
	{

		return 0;
	}

	/////////////////////////////////////////////////////////////////////

	public String GetString()
	{

		return "";
	}
	
	public byte[] getBody()
	{
		return this.getBody(-1);	
	}
	
	/**
	 * Rereads the body span recorded by ParseMime from a new handle opened on each call (a
	 * windowed TMRandomAccessFile when m_tbf is set, otherwise the message file), replacing
	 * m_pOrgFile. A positive iMaxLen smaller than the span gives null, as does a failed open; a
	 * failed read returns the zero-filled buffer.
	 */
	public byte[] getBody( int iMaxLen )
	{

		int iLen = (int)(m_i_PartEnd-m_i_BodyStart);
		
		if (iMaxLen > 0 && iLen > iMaxLen)
		return null;

		try
		{
			if(mbMessage.m_tbf!=null)
			m_pOrgFile = new TMRandomAccessFile(mbMessage.m_tbf.m_sDataFile, "r", mbMessage.m_tbf.m_lStart, mbMessage.m_tbf.m_lEnd);
			else
			m_pOrgFile = new RandomAccessFile(mbMessage.m_MsgFileName, "r");
		}
		catch(Exception e)
		{
			return null;
		}
		
		if (m_pOrgFile == null)
		return null;
			
		byte[] bsTemp = new byte[iLen];
		try
		{
			m_pOrgFile.seek( m_i_BodyStart );
			m_pOrgFile.read( bsTemp );
		}
		catch(Exception e)
		{
		}
			
		try
		{
			m_pOrgFile.close();
		}
		catch(Exception e)
		{
		}
		
		return bsTemp;
	}
	/**
	 * Searches the direct children in order for an exact, case-sensitive type/subtype match,
	 * returning the first. With bDeep it also searches depth-first inside multipart/related
	 * children only, right after checking each such child; other multipart children are not
	 * entered. Null means no match.
	 */
	public MimePart getTheSubPart(String ConType,String ConSubtype,boolean bDeep)
	{
		Enumeration enumPart;

		enumPart = this.m_pSL_SubMimePart.elements();

		MimePart tempPart = null;

		while(enumPart.hasMoreElements())
		{
			tempPart = (MimePart)enumPart.nextElement();

			if (tempPart.m_MimeHeader.m_pContentType.equals(ConType) && tempPart.m_MimeHeader.m_pContentSubType.equals(ConSubtype))
			return tempPart;
			
			if (tempPart.m_MimeHeader.m_pContentType.equals("multipart") && tempPart.m_MimeHeader.m_pContentSubType.equals("related") && bDeep)
			{
				MimePart tempSubPart = tempPart.getTheSubPart(ConType,ConSubtype,bDeep);
				if (tempSubPart != null) return tempSubPart;
			}
		} 
		return null;
	}
}
