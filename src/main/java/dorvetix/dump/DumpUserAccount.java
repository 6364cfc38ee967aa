/*
 * Exports mail user accounts, or per-department statistics, to a file as tab-separated text, a jxl
 * Excel workbook, or quoted comma-separated text (TYPE_OUTLOOK). Each export method stores the
 * format, file name and charset in instance fields, calls init() to open the writer, writes a
 * header, feeds rows to one of the insert overloads and finishes with close(). m_iRow carries the
 * next sheet row across those calls, so one instance serves one export at a time. Accounts come
 * from the account table, from the accountutil table plus per-user XML files, or from a walk over
 * maildir directories, chosen by ServerConf.i_AUTHTYPE and the b_UserUtile setting. The
 * request-driven dump takes its columns from a template file through parseMap and fills them with
 * getContent, while getUserList loads accounts from the same stores without writing anything.
 */
package dorvetix.dump;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import dorvetix.addressbook.AddressList;
import dorvetix.addressbook.FormatPair;
import dorvetix.dbpool.DBUtil;
import dorvetix.i18n.Resource;
import dorvetix.info.XInfo;
import dorvetix.io.ReadLineInput;
import dorvetix.maildir.MaildirEntry;
import dorvetix.organization.Department;
import dorvetix.organization.OrgMain;
import dorvetix.organization.OrgUser;
import dorvetix.organization.OrgUserList;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LastAccess;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserModule;
import dorvetix.util.UserProfile;
import dorvetix.util.Util;
import dorvetix.util.db.UserUtilDB;
import dorvetix.util.font.GB2Big5;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

public class DumpUserAccount
{
	/**
	 * Format codes compared with == against m_iType. init and close treat any value other than
	 * TYPE_EXCEL as a file written through m_Raf, and insert falls through to the tab-separated
	 * branch for any value other than TYPE_EXCEL and TYPE_OUTLOOK.
	 */
	public static int TYPE_TXT=0;
	public static int TYPE_EXCEL=1;
	public static int TYPE_OUTLOOK=2;
	
	/**
	 * Set by each export method before init(). init, close and both insert overloads branch on it,
	 * so it must not change between opening and closing the output.
	 */
	private int      m_iType=TYPE_TXT;
	/**
	 * Index of the next spreadsheet row. Header writers and every written row advance it. It
	 * starts at 0 and no method resets it, so a second export on the same instance begins further
	 * down the sheet.
	 */
	private int      m_iRow=0;
	private String   m_FileName=null;
	/**
	 * Encoding for all text written to m_Raf. It is also compared case-insensitively with big5 to
	 * switch on GB2Big5 conversion in the request-driven dump and in insert(List).
	 */
	private String   m_Charset=null;
	/**
	 * Opened between init and close only for the text formats. m_WWB and m_WS are set only for
	 * TYPE_EXCEL, so each writer uses just the fields its own format opened.
	 */
	private RandomAccessFile m_Raf=null;
	private jxl.write.WritableWorkbook m_WWB=null;
	private jxl.write.WritableSheet    m_WS=null;
	
	private void init() throws Exception
	{
		// Excel output gets a new workbook at m_FileName with one sheet named user at index 0.
		// Cells are added later and reach the file only in close().
		if( m_iType==DumpUserAccount.TYPE_EXCEL ) 
		{
			m_WWB=jxl.Workbook.createWorkbook(new File(m_FileName));
			m_WS=m_WWB.createSheet("user",0);
		}
		else
		{
			// Text formats write straight into the file through this handle, which is opened
			// read-write so that the file is created when absent.
			m_Raf=new RandomAccessFile(m_FileName,"rw");
		}
	}
	private void close() throws Exception
	{
		if( m_iType==DumpUserAccount.TYPE_EXCEL )
		{
			// write() is what serializes the sheet cells into the file, so it has to come before
			// close().
			m_WWB.write();
			m_WWB.close();
		}
		else
		{
			m_Raf.close();
		}
	}
	/**
	 * Delegates with orgids null and the password column off. See the six-argument dump for the
	 * flow.
	 */
	public int dump(String sTempFile,String domain,String charset,int iType) throws Exception
	{
		return dump(sTempFile,domain,charset,iType,null,false);
	}
	
	/**
	 * Same as the six-argument dump with bDumpPassword fixed to false, so the password column
	 * stays blank.
	 */
	public int dump(String sTempFile,String domain,String charset,int iType,String orgids) throws Exception
	{
		boolean bDumpPassword=false;
		return dump(sTempFile,domain,charset,iType,orgids,bDumpPassword);
	}
	/**
	 * Writes per-department statistics rather than accounts. It opens the output, writes a
	 * four-column header for OUTLOOK or EXCEL (TXT gets no header), then passes the rows from
	 * OrgMain.getOrgUserStatic to insert(List). Any exception is printed and the output closed. It
	 * returns 0 unless close() itself throws.
	 */
	public int dumporguser(String sTempFile,String charset,int iType,String departmentid) throws Exception
	{
		try
		{
			m_iType=iType;
			m_FileName=sTempFile;
			m_Charset=charset;
			// The type, file name and charset fields must be set before init(), which reads
			// m_iType and m_FileName to open the right writer.
			init();
			ArrayList alFormat=null;
			OrgMain org=OrgMain.getOrgMain();
			List list=new ArrayList();
			// Each element of this list must be a String[] row, because insert(List) casts every
			// element that way.
			list=org.getOrgUserStatic(departmentid,true);
			OrgUserList.getOrgUserList();
			OrgUser ou=null;
			if( m_iType==DumpUserAccount.TYPE_OUTLOOK )
			{
				FormatPair fp=null;
				Resource res=MailMain.i18n_resmgr.getDefault(null);
				// Alternates a field key and its localized label, joined by a pipe character, as
				// in orgname|label|usernumber|label. AddressList.parseMap turns this into the
				// FormatPair entries read below.
				String strMap =
					   "orgname|"+res.getString("status.orguser.orgname")+
			           "|usernumber|"+res.getString("status.orguser.usernumber")+
			           "|usednumber|"+res.getString("status.orguser.mailbox.usednumber")+
			           "|notusednumber|"+res.getString("status.orguser.mailbox.notusednumber");
			           
				alFormat=AddressList.parseMap(strMap);
				StringBuffer sbContent=new StringBuffer();
				// orgname is the only key written without a leading comma, and it comes first in
				// strMap. The header therefore reads "a","b","c","d", which lines up with
				// insert(List), since that method also omits the comma only before the first cell.
				for(int i=0;i<alFormat.size();i++)
				{
					fp=(FormatPair)alFormat.get(i);
					if( fp.m_FieldName.equals("orgname") )
					{
						sbContent.append("\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("usernumber") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("usednumber") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}else if( fp.m_FieldName.equals("notusednumber") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
				}
				// The header text is encoded with m_Charset and ends with CRLF, the same row
				// terminator that insert(List) uses.
				m_Raf.write(sbContent.toString().getBytes(m_Charset));
				m_Raf.write("\r\n".getBytes(m_Charset));
			}
			else if( m_iType==DumpUserAccount.TYPE_EXCEL ) 
			{
				// Writes four label cells in row 0 and advances m_iRow, so data rows start at row
				// 1.
				addExcelHeader();
			}
			insert(list);
			close();
		}
		catch(Exception totalE)
		{
			totalE.printStackTrace();
			close();
		}
		return 0;
		
	}	
	
	/**
	 * Reads the column layout for the request-driven dump from the first line of a template file
	 * in the user-init template directory. That line is decoded as GBK and split on commas. For
	 * example, username,domain,email yields three column names. split drops trailing empty
	 * strings, so username,domain, yields two. Names are not trimmed, so they must match
	 * getContent exactly.
	 */
	public static ArrayList parseMap(String fisoname)
	{
		ArrayList al   = new ArrayList();
		RandomAccessFile raf = null;
		// fisoname is joined to the directory with the platform separator. The request-driven dump
		// passes users_en.csv or users_ch.csv.
		String srcFileStr = MailMain.s_config.getUserInitTemplatePath()+SysConts.FILE_SEPARATOR+fisoname;	
		File file = new File(srcFileStr);
		String sLine  = "";
		try
		{
			ByteBuffer bb = new ByteBuffer();
			byte[] temp_bs = new byte[1024];
			byte[] bsLine = null;
			LongObj lo = new LongObj();
			
			raf = new RandomAccessFile(file.getAbsolutePath(),"r");
			bb.clear();
			// Only the first line is read; lo, bb and temp_bs are working buffers for
			// ReadLineInput. A null result means an empty file, and the empty list is returned.
			bsLine = ReadLineInput.ReadLine(raf,false,lo,bb,temp_bs);
			if( bsLine==null )
				return al;  
			// The template is always decoded as GBK, whatever charset was chosen for the output.
			sLine = new String(bsLine,"GBK");
			raf.close();
		}
		catch(Exception e)
		{
			// A missing or unreadable file is only logged. sLine then stays empty, and splitting
			// the empty string yields one empty column name, so the export gets a single blank
			// column.
			try{if(raf!=null)raf.close();}catch(IOException e1){e1.printStackTrace();}		
			e.printStackTrace();
		}	
		String[] cloumn = sLine.split(",");
		if(cloumn!=null&&cloumn.length>0)
		{
			for(int i=0;i<cloumn.length;i++)
			{
				al.add(cloumn[i]);
			}
		}else
		{
			return al;
		}
		return al;
	} 
	
	/**
	 * Exports accounts from whichever store the server uses. It opens the output, writes a header
	 * for OUTLOOK or EXCEL, passes each account that passes the org filter to the many-argument
	 * insert, then closes the output. Per-account failures in the XML-backed branches are logged
	 * and skipped, and any other failure is logged before the output is closed. Returns 0, or 1
	 * when the maildir branch finds no usable root.
	 */
	public int dump(String sTempFile,String domain,String charset,int iType,String orgids,boolean bDumpPassword) throws Exception
	{
		// A null domain becomes empty, which means no domain filter in any of the three branches.
		if( domain==null )
			domain="";
		OrgMain org=OrgMain.getOrgMain();
		// Loaded before the try block, so a failure here reaches the caller before the output is
		// opened.
		java.util.Hashtable hsUserList=org.getOrgUserList(orgids,true);
		try
		{
			m_iType=iType;
			m_FileName=sTempFile;
			m_Charset=charset;
			init();
			ArrayList alFormat=null;
			OrgUserList.getOrgUserList();
			OrgUser ou=null;
			if( m_iType==DumpUserAccount.TYPE_OUTLOOK )
			{
				FormatPair fp=null;
				Resource res=MailMain.i18n_resmgr.getDefault(null);
				// The Outlook layout comes from the resource string addressbook.map.outlook, in
				// the same key|label form that AddressList.parseMap reads.
				String strMap =
					   res.getString("addressbook.map.outlook");
				alFormat=AddressList.parseMap(strMap);
				StringBuffer sbContent=new StringBuffer();
				// Every matched key, including the first, adds a leading comma, just as the
				// OUTLOOK branch of insert does for each row value, so the header and the rows
				// share a leading empty field. Keys matched here and in insert must stay in step
				// to keep the columns aligned.
				for(int i=0;i<alFormat.size();i++)
				{
					fp=(FormatPair)alFormat.get(i);
					if( fp.m_FieldName.equals("name") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("email") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("firstname") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("lastname") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("mobile") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("telephone") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("postalcode") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("state_province") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("country") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("city") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("address") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("employment") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("organization") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("department") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("position") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("fax") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
					else if( fp.m_FieldName.equals("lastaccesstime") )
					{
						sbContent.append(",\""+fp.m_OutputName+"\"");
					}
				}
				m_Raf.write(sbContent.toString().getBytes(m_Charset));
				m_Raf.write("\r\n".getBytes(m_Charset));
			}
			else if( m_iType==DumpUserAccount.TYPE_EXCEL ) 
			{
				// Writes the 19 account headings in row 0. The EXCEL branch of insert fills the
				// same column indexes.
				addExcelHeader(bDumpPassword);
			}
			UserAccount ua=null;
			// An i_AUTHTYPE of 0 reads accounts from the account table. Otherwise b_UserUtile
			// selects the accountutil table with per-user XML files, and the remaining case walks
			// the maildir directories.
			if(ServerConf.i_AUTHTYPE==0)
			{
				Connection conn=DBUtil.getConnection();

				java.sql.ResultSet rs=null;
				String sql="select domain,username,tpassword , usertype ," +
						"tenable ,enable_smtp ,enable_pop3 ,enable_imap4 ," +
						"enable_webaccess ,max_mailbox_size ,max_mailbox_msgs ," +
						" modifytime from account ";	
				
				String where="";
				// The domain filter here is a substring match: domain ex.com becomes the parameter
				// %ex.com% and also matches mail.ex.com. The other two branches compare domains
				// exactly.
				if( !domain.equals("") )
				{
					if( !where.equals("") )
						where+=" and domain like ?";
					else
						where+="domain like ?";
					
					sql=sql+" where "+where;
				}
				
				// Parameter 1 is bound only when the domain condition was added to the SQL text.
				java.sql.PreparedStatement stm=conn.prepareStatement(sql);
				if( !domain.equals("") )
					stm.setString(1,"%"+domain+"%");
				rs=stm.executeQuery();
				while(rs.next())
				{
					// Null columns become empty strings, so the output never receives null from
					// these account fields.
					ua=new UserAccount();
					ua.username=rs.getString("username");
					if(ua.username==null)ua.username="";
					
					ua.m_domain=rs.getString("domain");
					if(ua.m_domain==null)ua.m_domain="";
					
					String tempPwd=rs.getString("tpassword");
					if(tempPwd==null)tempPwd="";
					ua.setPassword(tempPwd);
					
					ua.usertype=rs.getString("usertype");
					if(ua.usertype==null)ua.usertype="";
					
					ua.enable=rs.getString("tenable");
					if(ua.enable==null)ua.enable="";
					
					ua.enable_smtp=rs.getString("enable_smtp");
					if(ua.enable_smtp==null)ua.enable_smtp="";
					
					ua.enable_pop3=rs.getString("enable_pop3");
					if(ua.enable_pop3==null)ua.enable_pop3="";					
					
					ua.enable_imap4=rs.getString("enable_imap4");
					if(ua.enable_imap4==null)ua.enable_imap4="";					
					
					ua.enable_webaccess=rs.getString("enable_webaccess");
					if(ua.enable_webaccess==null)ua.enable_webaccess="";					
					
					// A null size reads as 0. A value that is not an integer is skipped, which
					// leaves max_mailbox_size as the new UserAccount set it.
					String sTemp=rs.getString("max_mailbox_size");
					if(sTemp==null)sTemp="0";
					try{
						ua.max_mailbox_size=Integer.parseInt(sTemp);
					}catch(Exception e){
					}
					sTemp=rs.getString("max_mailbox_msgs");
					if(sTemp==null)sTemp="0";
					try{
						ua.max_mailbox_msgs=Integer.parseInt(sTemp);
					}catch(Exception e){
					}
					if( UserAccount.isSystemUser(ua.m_domain,ua.username)  )
					ua.beSystemAccount=true;
					ua.m_UserProfile=new UserProfile(ua.username,ua.m_domain);
					// Profile fields are loaded from the database. A failure leaves the profile as
					// constructed, and the account is still exported.
					try
					{
						ua.m_UserProfile.mysqlInit(ua.m_domain,ua.username);
					}
					catch(Exception ee)
					{
					}
					ua.m_UserModule=new UserModule(ua.username,ua.m_domain);
					// A null orgids never equals the empty string, so with the shorter dump
					// overloads the decision rests on hsUserList alone.
					if( "".equals(orgids) ||hsUserList.containsKey(ua.getEmailAddress()) )
					{
						String strDepartmentFullName="";
						String strDepartmentFullId="";
						// Department ids and names stay empty when the account has no department
						// list.
						if( ua.m_UserDepartments!=null )
						{
							strDepartmentFullName=ua.m_UserDepartments.getDepartmentNames();
							strDepartmentFullId=ua.m_UserDepartments.getDepartmentIds();
						}
						// The last-access cell holds the local time followed by the access type in
						// parentheses. With no recorded time it is just the type in parentheses.
						LastAccess la=LastAccess.getLastAccess(ua);
						// The mailbox size is passed through Util.k2m before output. Whether the
						// password is written is decided inside insert by bDumpPassword.
						insert(ua.m_domain,ua.username,ua.getOrgPassword(),
								Util.k2m(ua.max_mailbox_size)+"",ua.max_mailbox_msgs+"",
								ua.m_UserModule.fm_size+"",
								ua.m_UserProfile.first_name,
								ua.m_UserProfile.organization,ua.m_UserProfile.department,
								ua.m_UserProfile.address,ua.m_UserProfile.telephone,
								ua.m_UserProfile.mobile,ua.m_UserProfile.city,
								ua.m_UserProfile.postalcode,ua.m_UserProfile.country,alFormat,bDumpPassword,strDepartmentFullId,strDepartmentFullName,
								ua.m_UserProfile.position,ua.m_UserProfile.fax,(la.m_dTime!=null?la.m_dTime.toLocaleString():"")+"("+la.m_sType+")");
					}
				}
				stm.close();
				conn.close();
			}
			else if( MailMain.s_config.b_UserUtile )
			{
				Connection conn=UserUtilDB.getUserUtilDBConn();
				String sql ="select username,domain,usertype from accountutil ";	
				conn.setAutoCommit(false);
				String where="";
				if( !domain.equals("") )
				{
					if( !where.equals("") )
						where+=" and domain = ?";
					else
						where+="domain = ?";
				}
				if( !where.equals("") )
				{
					sql=sql+" where "+where;
				}
				// Rows come back in descending sortno order, which becomes the output order. An
				// exact domain match replaces the LIKE used for the account table.
				sql  = sql+" order by sortno desc";
				java.sql.PreparedStatement stmt = conn.prepareStatement(sql);
				if( !domain.equals("") )
					stmt.setString(1,domain);
				ResultSet rs = stmt.executeQuery();
				String strDomain = null;
				String strUsername = null;
				int iCurNum=0;
				
	            while(rs.next())
	            {
	            	strDomain = rs.getString("domain");
	            	strUsername = rs.getString("username");
	                // Accounts whose storage path cannot be resolved are skipped. For the others,
	                // the account, profile and module XML files under that path fill the
	                // UserAccount.
	                String userPath = UserAccount.getSuitUserPath(strUsername,strDomain);
	                if( userPath==null )continue;
	                String strAccountPath=userPath+SysConts.FILE_SEPARATOR
					+"account.xml";
					String strProfilePath=userPath+SysConts.FILE_SEPARATOR
					+"profile.xml";
					String strModulePath=userPath+SysConts.FILE_SEPARATOR
					+"module.xml";
	                ua=new UserAccount();
	                try
					{
	                	ua.m_domain=strDomain;
	                	ua.username=strUsername;
					    // domain and username are set before init, which reads the three XML
					    // files. A failure in init or insert goes to the per-account catch below,
					    // so one bad account does not stop the export.
					    ua.init(strAccountPath,strProfilePath,strModulePath);
					    
						if( "".equals(orgids) ||hsUserList.containsKey(ua.getEmailAddress()) )
						{
							String strDepartmentFullName="";
							String strDepartmentFullId="";
							if( ua.m_UserDepartments!=null )
							{
								strDepartmentFullName=ua.m_UserDepartments.getDepartmentNames();
								strDepartmentFullId=ua.m_UserDepartments.getDepartmentIds();
							}
							LastAccess la=LastAccess.getLastAccess(ua);
							
						    insert(ua.m_domain,ua.username,ua.getOrgPassword(),
									Util.k2m(ua.max_mailbox_size)+"",ua.max_mailbox_msgs+"",
									ua.m_UserModule.fm_size+"",
									ua.m_UserProfile.first_name,
									ua.m_UserProfile.organization,ua.m_UserProfile.department,
									ua.m_UserProfile.address,ua.m_UserProfile.telephone,
									ua.m_UserProfile.mobile,ua.m_UserProfile.city,
									ua.m_UserProfile.postalcode,ua.m_UserProfile.country,alFormat,bDumpPassword,strDepartmentFullId,strDepartmentFullName,
									ua.m_UserProfile.position,ua.m_UserProfile.fax,(la.m_dTime!=null?la.m_dTime.toLocaleString():"")+"("+la.m_sType+")");
						}
					}
					catch(Exception ee)
				    {
				    	ee.printStackTrace();
				    }    
	            }
	            rs.close();
				stmt.close();
				conn.close();
			}
			else
			{
				File dfAccounts=null;
				File[] fsDomain=null;
				// Each maildir entry is a root whose child directories are domains and whose
				// grandchild directories are users.
				MaildirEntry[] mdes=MailMain.s_config.getMaildirEntrys();
				if( mdes==null )
					return 1;
		        for(int u=0;u<mdes.length;u++)
		        {
					String strAccountsPath=mdes[u].m_Path;
					dfAccounts=new File(strAccountsPath);
					if( !dfAccounts.exists() ) return 1;
					if( !dfAccounts.isDirectory() ) return 1;
					fsDomain=dfAccounts.listFiles();
					
					String tempDomain="";
					int iCurNum=0;
					for(int ii=0;ii<fsDomain.length;ii++)
					{
						tempDomain=fsDomain[ii].getName();
						// Exact match on the directory name. An empty domain keeps every domain
						// directory.
						if( domain.equals("") || domain.equals(tempDomain) )
						{
							String strDomainsPath=strAccountsPath+SysConts.FILE_SEPARATOR+tempDomain;					
							File df=new File(strDomainsPath);	
							if( ! ( df.exists() && df.isDirectory() )) continue;
							
							// iRet and fList both come from listing the same directory. Entries
							// that are not directories are ignored.
							int iRet=df.list().length;
							File[] fList=df.listFiles();					
							for(int i=0;i<iRet;i++)
							{
								if(fList[i].isDirectory())
								{
									String strUserName=fList[i].getName();
									if(strUserName.equals("."))continue;
									if(strUserName.equals(".."))continue;						
									String strAccountPath=strDomainsPath+SysConts.FILE_SEPARATOR
									+strUserName+SysConts.FILE_SEPARATOR+"account.xml";
									String strProfilePath=strDomainsPath+SysConts.FILE_SEPARATOR
									+strUserName+SysConts.FILE_SEPARATOR+"profile.xml";
									String strModulePath=strDomainsPath+SysConts.FILE_SEPARATOR
									+strUserName+SysConts.FILE_SEPARATOR+"module.xml";
									ua=new UserAccount();
									try
									{
										ua.m_domain=tempDomain;
										ua.username=strUserName;
										ua.init(strAccountPath,strProfilePath,strModulePath);
										if( "".equals(orgids) ||hsUserList.containsKey(ua.getEmailAddress()) )
										{
											String strDepartmentFullName="";
											String strDepartmentFullId="";
											if( ua.m_UserDepartments!=null )
											{
												strDepartmentFullName=ua.m_UserDepartments.getDepartmentNames();
												strDepartmentFullId=ua.m_UserDepartments.getDepartmentIds();
											}
											LastAccess la=LastAccess.getLastAccess(ua);
											insert(ua.m_domain,ua.username,ua.getOrgPassword(),
													Util.k2m(ua.max_mailbox_size)+"",ua.max_mailbox_msgs+"",
													ua.m_UserModule.fm_size+"",
													ua.m_UserProfile.first_name,
													ua.m_UserProfile.organization,ua.m_UserProfile.department,
													ua.m_UserProfile.address,ua.m_UserProfile.telephone,
													ua.m_UserProfile.mobile,ua.m_UserProfile.city,
													ua.m_UserProfile.postalcode,ua.m_UserProfile.country,alFormat,bDumpPassword,strDepartmentFullId,strDepartmentFullName,
													ua.m_UserProfile.position,ua.m_UserProfile.fax,(la.m_dTime!=null?la.m_dTime.toLocaleString():"")+"("+la.m_sType+")");
										}
									}
									catch(Exception ee)
									{
										ee.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
			// Normal end: Excel cells are serialized and the file is closed here.
			close();
		}
		catch(Exception totalE)
		{
			// The failure path also closes the output, so rows written before the failure stay in
			// the file.
			totalE.printStackTrace();
			close();
		}
		return 0;
		
	}
	/**
	 * Web entry point. It derives the format, charset, domain and organization scope from the
	 * request and the signed-in user, loads column names from a template, builds one String[] per
	 * account with getContent and writes the rows with insert(List). Returns 1 without writing
	 * when there is no session or the user lacks rights, otherwise 0.
	 */
	public int dump(javax.servlet.http.HttpServletRequest request,
			javax.servlet.http.HttpServletResponse response,
			String strTempFile) throws Exception
    {
    	MailSession ms = WebUtil.getms(request,response);
    	if(ms==null) return 1;
    	UserInfo userinfo=ms.userinfo;
    	
    	String dumpfilename="";
    	// The template name depends only on the session language: ENGLISH in any letter case
    	// selects users_en.csv, and anything else selects users_ch.csv.
    	if("ENGLISH".equalsIgnoreCase(ms.lang))
    		dumpfilename="users_en.csv";
    	else
    		dumpfilename="users_ch.csv";
    	// format EXCEL gives TYPE_EXCEL, CSV gives TYPE_OUTLOOK, and any other value, including a
    	// missing one, gives TYPE_TXT. These comparisons are case-sensitive.
    	String format=request.getParameter("format");
    	if( format==null )
    	format="TXT";
    	int iDumpType=TYPE_TXT;
    	if( format.equals("EXCEL") )
    		iDumpType=TYPE_EXCEL;
    	else if( format.equals("CSV") )
    		iDumpType=TYPE_OUTLOOK;
    	String charset=request.getParameter("charset");
    	if( charset==null )
    		charset=ServerConf.s_Default_Encoding;    	
    	String domain=request.getParameter("domain");
    	if( domain==null )
   			domain="";
    	String orgids="";
    	// System administrators keep the requested domain and get no org filter. Domain
    	// administrators are limited to their own domain. Everyone else must manage an
    	// organization; otherwise an error page is shown and 1 is returned.
    	if(!userinfo.account.isUserType(UserAccount.usertype_SYSTEMADMIN))
		{
			if(!userinfo.account.isUserType(UserAccount.usertype_DOMAINADMIN))
			{
				if(!userinfo.account.isOrganizationManager())
				{
					XInfo.gotoInfo(ms, request,response,
					"info.filedownerror",
					null,
					0);
					return 1;
				}
				ArrayList alDepartment=userinfo.account.getManagedOrg_d();
				Department dept=null;
				// Builds a list of scope entries separated by semicolons: full department ids, or
				// each department's enterprise id when the user manages the enterprise.
				// Departments A and B give A;B; and the trailing separator is then cut, leaving
				// A;B.
				for( int i = 0; i < alDepartment.size(); i ++ )
				{
					dept = (Department)alDepartment.get(i);
					if(dept==null)continue;
					if(userinfo.account.isEnterpriseMananger())
					{
						orgids+=dept.m_Enterprise.Id+";";
					}
					else
					{
						orgids+=dept.getFullId()+";";
					}
				}
				if(orgids.length()>1)
				orgids=orgids.substring(0,orgids.length()-1);
			}
			else
			{
				domain=userinfo.domain;
			}
		}    	
    	OrgMain org=OrgMain.getOrgMain();
    	Hashtable hsUserList=null;
    	ArrayList columnAl=new ArrayList();
    	// hsUserList stays null when there is no org scope, and that null is passed on to
    	// UserAccountList.init.
    	if(!"".equals(orgids))
    		hsUserList=org.getOrgUserList(orgids,true);
    	try
    	{
    		m_iType=iDumpType;
    		m_FileName=strTempFile;
    		m_Charset=charset;
    		init();
    		// The template columns fix both the header and the order of values in every row.
    		columnAl=parseMap(dumpfilename);
    		if( m_iType==DumpUserAccount.TYPE_OUTLOOK )
    		{
    			StringBuffer sbContent=new StringBuffer();
    			for(int i=0;i<columnAl.size();i++)
    			{
    				String column_name=(String)columnAl.get(i);
    				if(i==0)
    					sbContent.append("\""+column_name+"\"");
    				else
    					sbContent.append(",\""+column_name+"\"");
    			}     			
    			// For big5, GB2Big5 converts the header and the resulting bytes are written
    			// directly. Other charsets use getBytes. The CRLF is always encoded with
    			// m_Charset.
    			if("big5".equalsIgnoreCase(m_Charset))
    			{
    				GB2Big5 pTmp = GB2Big5.getInstance();
    				m_Raf.write(pTmp.gb2big5(sbContent.toString()));
					
    			}
    			else
    			{
    				m_Raf.write(sbContent.toString().getBytes(m_Charset));
    			}
    			m_Raf.write("\r\n".getBytes(m_Charset));
    		}
    		else if( m_iType==DumpUserAccount.TYPE_EXCEL ) 
    		{
    			// jxl labels take strings, so the converted Big5 bytes are decoded back with
    			// m_Charset before becoming a cell.
    			GB2Big5 pTmp = GB2Big5.getInstance();
    			
    			for(int i=0;i<columnAl.size();i++)
    			{
    				String column_name="";
    				if("big5".equalsIgnoreCase(m_Charset))
        			{
        				column_name=new String(pTmp.gb2big5((String)columnAl.get(i)),m_Charset);
        			}
        			else
        			{
        				column_name=(String)columnAl.get(i);
        			}
    				jxl.write.Label label=new jxl.write.Label(i,m_iRow,column_name);
    				m_WS.addCell(label);
    			}
        		// Data rows from insert(List) start on the next row.
        		m_iRow++;
    		}
    		ArrayList list = new ArrayList();
			UserAccount ua=null;
			UserAccountList ual=new UserAccountList();
			try{
				// The two UserAccountList loads differ in the second argument (0, then 1) and in
				// the size limit, and rows from the first load come first. A failing load is
				// ignored, and its rows are simply absent.
				ual.init(domain,0,"",0,10000000,0,"","","",hsUserList);
			}catch(Exception e){}
			if( ual!=null &&ual.alUserAccount!=null )
			for(int i=0;i< ual.alUserAccount.size();i++)
			{
				ua=(UserAccount)ual.alUserAccount.get(i);
				String[] value = new String[columnAl.size()];
				// The array built on the previous line is replaced by the result of getContent. A
				// null result is left out of the list.
				value=getContent(columnAl,ua);
				if (value!=null)
	    			list.add(value);
			}
			
			ual=new UserAccountList();
			try{
				ual.init(domain,1,"",0,100000,0,"","","",hsUserList);
			}catch(Exception e){}
			if( ual!=null &&ual.alUserAccount!=null )
			for(int i=0;i< ual.alUserAccount.size();i++)
			{
				ua=(UserAccount)ual.alUserAccount.get(i);
				String[] value = new String[columnAl.size()];
				value=getContent(columnAl,ua);
				if (value!=null)
	    			list.add(value);
			}
			insert(list);
    		close();
    	}
    	catch(Exception totalE)
    	{
    		totalE.printStackTrace();
    		close();
    	}
		return 0;
    }
	
	/**
	 * Loads UserAccount objects from the same three stores as dump, without writing anything. A
	 * null domain throws inside the try, is logged, and the empty list comes back. Any other
	 * failure also returns what was gathered so far. The maildir branch returns null when no
	 * entries are configured or a root is missing or is not a directory.
	 */
	public static ArrayList getUserList(String domain,int initType)
	{
		ArrayList user_list=new ArrayList();
		UserAccount ua=null;
		try
		{
			if(ServerConf.i_AUTHTYPE==0)
			{
				Connection conn=DBUtil.getConnection();

				java.sql.ResultSet rs=null;
				String sql="select domain,username,tpassword , usertype ," +
						"tenable ,enable_smtp ,enable_pop3 ,enable_imap4 ," +
						"enable_webaccess ,max_mailbox_size ,max_mailbox_msgs ," +
						" modifytime from account ";	
				
				String where="";
				// Same substring match as in dump: the domain is wrapped in % signs and compared
				// with LIKE.
				if( !domain.equals("") )
				{
					if( !where.equals("") )
						where+=" and domain like ?";
					else
						where+="domain like ?";
					
					sql=sql+" where "+where;
				}
				
				java.sql.PreparedStatement stm=conn.prepareStatement(sql);
				if( !domain.equals("") )
					stm.setString(1,"%"+domain+"%");
				rs=stm.executeQuery();
				while(rs.next())
				{
					ua=new UserAccount();
					ua.username=rs.getString("username");
					if(ua.username==null)ua.username="";
					
					ua.m_domain=rs.getString("domain");
					if(ua.m_domain==null)ua.m_domain="";
					
					String tempPwd=rs.getString("tpassword");
					if(tempPwd==null)tempPwd="";
					ua.setPassword(tempPwd);
					
					ua.usertype=rs.getString("usertype");
					if(ua.usertype==null)ua.usertype="";
					
					ua.enable=rs.getString("tenable");
					if(ua.enable==null)ua.enable="";
					
					ua.enable_smtp=rs.getString("enable_smtp");
					if(ua.enable_smtp==null)ua.enable_smtp="";
					
					ua.enable_pop3=rs.getString("enable_pop3");
					if(ua.enable_pop3==null)ua.enable_pop3="";					
					
					ua.enable_imap4=rs.getString("enable_imap4");
					if(ua.enable_imap4==null)ua.enable_imap4="";					
					
					ua.enable_webaccess=rs.getString("enable_webaccess");
					if(ua.enable_webaccess==null)ua.enable_webaccess="";					
					
					String sTemp=rs.getString("max_mailbox_size");
					if(sTemp==null)sTemp="0";
					try{
						ua.max_mailbox_size=Integer.parseInt(sTemp);
					}catch(Exception e){
					}
					sTemp=rs.getString("max_mailbox_msgs");
					if(sTemp==null)sTemp="0";
					try{
						ua.max_mailbox_msgs=Integer.parseInt(sTemp);
					}catch(Exception e){
					}
					if( UserAccount.isSystemUser(ua.m_domain,ua.username)  )
						ua.beSystemAccount=true;
					ua.m_UserProfile=new UserProfile(ua.username,ua.m_domain);
					try
					{
						ua.m_UserProfile.mysqlInit(ua.m_domain,ua.username);
					}
					catch(Exception ee)
					{
					}
					
					// The account is added with its profile loaded. No UserModule is assigned in
					// this branch, unlike the dump branch, which builds one before writing.
					user_list.add(ua);
				}
				stm.close();
				conn.close();
			}
			else if( MailMain.s_config.b_UserUtile )
			{
				Connection conn=UserUtilDB.getUserUtilDBConn();
				String sql ="select username,domain,usertype from accountutil ";	
				conn.setAutoCommit(false);
				String where="";
				// Exact domain match. Unlike dump, this query has no ORDER BY, so the order is
				// whatever the database returns.
				if( !domain.equals("") )
				{
					if( !where.equals("") )
						where+=" and domain = ?";
					else
						where+="domain = ?";
				}
				if( !where.equals("") )
				{
					sql=sql+" where "+where;
				}

				java.sql.PreparedStatement stmt = conn.prepareStatement(sql);
				if( !domain.equals("") )
					stmt.setString(1,domain);
				ResultSet rs = stmt.executeQuery();
				String strDomain = null;
				String strUsername = null;
				int iCurNum=0;
				
	            while(rs.next())
	            {
	            	strDomain = rs.getString("domain");
	            	strUsername = rs.getString("username");
					// The same user path is resolved for each of the three files. An exception
					// from init is logged and that account is left out.
					String strAccountPath=UserAccount.getSuitUserPath(strUsername,strDomain)+SysConts.FILE_SEPARATOR
					+"account.xml";
					String strProfilePath=UserAccount.getSuitUserPath(strUsername,strDomain)+SysConts.FILE_SEPARATOR
					+"profile.xml";
					String strModulePath=UserAccount.getSuitUserPath(strUsername,strDomain)+SysConts.FILE_SEPARATOR
					+"module.xml";
	                ua=new UserAccount();
	                try
					{
	                	ua.m_domain=strDomain;
	                	ua.username=strUsername;
					    ua.init(strAccountPath,strProfilePath,strModulePath);
						user_list.add(ua);
					}
					catch(Exception ee)
				    {
				    	ee.printStackTrace();
				    }    
	            }
	            rs.close();
				stmt.close();
				conn.close();
			}
			else
			{
				File dfAccounts=null;
				File[] fsDomain=null;
				MaildirEntry[] mdes=MailMain.s_config.getMaildirEntrys();
				if( mdes==null )
					return null;
		        for(int u=0;u<mdes.length;u++)
		        {
					String strAccountsPath=mdes[u].m_Path;
					dfAccounts=new File(strAccountsPath);
					// Returns null, not the partial list, when a configured root is missing or is
					// not a directory.
					if( !dfAccounts.exists() ) return null;
					if( !dfAccounts.isDirectory() ) return null;
					fsDomain=dfAccounts.listFiles();
					
					String tempDomain="";
					int iCurNum=0;
					for(int ii=0;ii<fsDomain.length;ii++)
					{
						tempDomain=fsDomain[ii].getName();
						if( domain.equals("") || domain.equals(tempDomain) )
						{
							String strDomainsPath=strAccountsPath+SysConts.FILE_SEPARATOR+tempDomain;					
							File df=new File(strDomainsPath);	
							if( ! ( df.exists() && df.isDirectory() )) continue;
							
							int iRet=df.list().length;
							File[] fList=df.listFiles();					
							for(int i=0;i<iRet;i++)
							{
								if(fList[i].isDirectory())
								{
									String strUserName=fList[i].getName();
									if(strUserName.equals("."))continue;
									if(strUserName.equals(".."))continue;						
									String strAccountPath=strDomainsPath+SysConts.FILE_SEPARATOR
									+strUserName+SysConts.FILE_SEPARATOR+"account.xml";
									String strProfilePath=strDomainsPath+SysConts.FILE_SEPARATOR
									+strUserName+SysConts.FILE_SEPARATOR+"profile.xml";
									String strModulePath=strDomainsPath+SysConts.FILE_SEPARATOR
									+strUserName+SysConts.FILE_SEPARATOR+"module.xml";
									ua=new UserAccount();
									try
									{
										ua.m_domain=tempDomain;
										ua.username=strUserName;
										ua.init(strAccountPath,strProfilePath,strModulePath);
										user_list.add(ua);
									}
									catch(Exception ee)
									{
										ee.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
			return user_list;
		}
		catch(Exception totalE)
		{
			totalE.printStackTrace();
			return user_list;
		}
	}
	
	/**
	 * Builds one row for the request-driven export by matching each template column against a
	 * fixed set of names. Each name is accepted in localized spellings and as an English key such
	 * as username or email. Values are stored at index number, which advances only on a match, so
	 * an unknown column adds nothing and later values shift left: columns [username, foo, domain]
	 * give [user, domain, null]. Returns null when either argument is null.
	 */
	private String[] getContent(ArrayList columnAl,UserAccount ua)
	{
		if(columnAl==null||ua==null)return null;
		int number=0;
		String [] value=new String[columnAl.size()];
		for(int i=0;i<columnAl.size();i++)
		{
			String column_name=(String)columnAl.get(i);
			if(column_name.equals("用户名")||
					column_name.equals("username")||
					column_name.equals("用戶名"))
			{
				value[number]=ua.username;
				number++;
			}
			else if(column_name.equals("域")||
					column_name.equals("domain"))
			{
				value[number]=ua.m_domain;
				number++;
			}
			else if(column_name.equals("用户类型")||
					column_name.equals("用戶類型")||
					column_name.equals("usertype"))
			{
				value[number]=ua.usertype;
				number++;
			}
			else if(column_name.equals("电子邮件地址")||
					column_name.equals("電子郵件地址")||
					column_name.equals("email"))
			{
				value[number]=ua.getEmailAddress();
				number++;
			}
			else if(column_name.equals("组实名")||
					column_name.equals("組實名")||
					column_name.equals("realname"))
			{
				// Group fields are filled only when the account has a group; otherwise the cell is
				// empty.
				String realname="";
				if( ua.m_Group!=null )
				{
					realname=ua.m_Group.realname;
				}
				value[number]=realname;
				number++;
			}
			else if(column_name.equals("用户组成员")||
					column_name.equals("用戶組成員")||
					column_name.equals("members"))
			{
				String member="";
				if( ua.m_Group!=null )
				{
					member=ua.m_Group.users;
				}
				value[number]=member;
				number++;
			}
			else if(column_name.equals("只接收来自该发件人的邮件")||
					column_name.equals("只接收來自該發件人的郵件")||
					column_name.equals("receivecond"))
			{
				String receivecond="";
				if( ua.m_Group!=null )
				{
					receivecond=ua.m_Group.receivecond;
				}
				value[number]=receivecond;
				number++;
			}
			else if(column_name.equals("密码")||
					column_name.equals("password")||
					column_name.equals("密碼"))
			{
				// The password column is always written empty.
				value[number]="";	
				number++;
			}
			else if(column_name.equals("最大空间")||
					column_name.equals("max_mailbox_size")||
					column_name.equals("最大空間"))
			{
				// The mailbox size goes through Util.k2m, as in the other export paths. The
				// message count is written as it is.
				value[number]=String.valueOf(Util.k2m(ua.max_mailbox_size));
				number++;
			}
			else if(column_name.equals("最多邮件数")||
					column_name.equals("max_mailbox_msgs")||
					column_name.equals("最多郵件數"))
			{
				value[number]=ua.max_mailbox_msgs+"";
				number++;
			}
			else if(column_name.equals("启用网络硬盘")||
					column_name.equals("fm_enable")||
					column_name.equals("啟用網絡硬盤"))
			{
				// Module values are turned into text by string concatenation.
				value[number]=ua.m_UserModule.fm_enable+"";
				number++;
			}
			else if(column_name.equals("最大分配网络硬盘空间")||
					column_name.equals("fm_size")||
					column_name.equals("最大分配網絡硬盤空間"))
			{
				value[number]=ua.m_UserModule.fm_size+"";
				number++;
			}
			else if(column_name.equals("允许上传最大的超大附件大小")||
					column_name.equals("lf_size")||
					column_name.equals("允許上傳最大的超大附件大小"))
			{
				value[number]=ua.m_UserModule.lf_upload_size+"";
				number++;
			}
			else if(column_name.equals("昵称")||
					column_name.equals("first_name")||
					column_name.equals("昵稱"))
			{
				value[number]=ua.m_UserProfile.first_name;
				number++;
			}
			else if(column_name.equals("单位")||
					column_name.equals("organization")||
					column_name.equals("單位"))
			{
				value[number]=ua.m_UserProfile.organization;
				number++;
			}
			else if(column_name.equals("部门")||
					column_name.equals("department")||
					column_name.equals("部門"))
			{
				value[number]=ua.m_UserProfile.department;
				number++;
			}
			else if(column_name.equals("地址")||
					column_name.equals("address")||
					column_name.equals("地址"))
			{
				value[number]=ua.m_UserProfile.address;
				number++;
			}
			else if(column_name.equals("电话")||
					column_name.equals("telephone")||
					column_name.equals("電話"))
			{
				value[number]=ua.m_UserProfile.telephone;
				number++;
			}
			else if(column_name.equals("手机")||
					column_name.equals("mobile")||
					column_name.equals("手機"))
			{
				value[number]=ua.m_UserProfile.mobile;
				number++;
			}
			else if(column_name.equals("城市")||
					column_name.equals("city")||
					column_name.equals("城市"))
			{
				value[number]=ua.m_UserProfile.city;
				number++;
			}
			else if(column_name.equals("省")||
					column_name.equals("state_province")||
					column_name.equals("省"))
			{
				value[number]=ua.m_UserProfile.state_province;
				number++;
			}
			else if(column_name.equals("邮编")||
					column_name.equals("postalcode")||
					column_name.equals("郵編"))
			{
				value[number]=ua.m_UserProfile.postalcode;
				number++;
			}
			else if(column_name.equals("职位")||
					column_name.equals("position")||
					column_name.equals("職位"))
			{
				value[number]=ua.m_UserProfile.position;
				number++;
			}
			else if(column_name.equals("传真")||
					column_name.equals("fax")||
					column_name.equals("傳真"))
			{
				value[number]=ua.m_UserProfile.fax;
				number++;
			}
			else if(column_name.equals("保密邮箱")||
					column_name.equals("sec_mail")||
					column_name.equals("保密郵箱"))
			{
				value[number]=ua.m_UserProfile.sec_email;
				number++;
			}
			else if(column_name.equals("排序号")||
					column_name.equals("seq_no")||
					column_name.equals("排序號"))
			{
				value[number]=ua.m_UserProfile.iSortno+"";
				number++;
			}
			else if(column_name.equals("国家")||
					column_name.equals("country")||
					column_name.equals("國家"))
			{
				value[number]=ua.m_UserProfile.country;
				number++;
			}
			else if(column_name.equals("组织编码")||
					column_name.equals("orgid")||
					column_name.equals("組織編碼"))
			{
				// Organization codes, department codes and their names have no source here and are
				// always empty.
				value[number]="";
				number++;
			}
			else if(column_name.equals("部门编码")||
					column_name.equals("departmentid")||
					column_name.equals("部門編碼"))
			{
				value[number]="";
				number++;
			}
			else if(column_name.equals("所属组织部门ID")||
					column_name.equals("departmentfullid")||
					column_name.equals("所屬組織部門ID"))
			{
				// These are the same department id and name strings that the account export writes
				// in its department columns.
				value[number]=ua.m_UserDepartments.getDepartmentIds();
				number++;
			}
			else if(column_name.equals("所属组织部门名称")||
					column_name.equals("departmentfullname")||
					column_name.equals("所屬組織部門名稱"))
			{
				value[number]=ua.m_UserDepartments.getDepartmentNames();
				number++;
			}
			else if(column_name.equals("组织名称")||
					column_name.equals("orgname")||
					column_name.equals("組織名稱"))
			{
				value[number]="";
				number++;
			}
			else if(column_name.equals("部门名称")||
					column_name.equals("departmentname")||
					column_name.equals("部門名稱"))
			{
				value[number]="";
				number++;
			}
			else if(column_name.equals("别名")||
					column_name.equals("alias")||
					column_name.equals("別名"))
			{
				// Alias and oid come from the module data, not from the profile.
				value[number]=ua.m_UserModule.alias;
				number++;
			}
			else if(column_name.equals("工号学号")||
					column_name.equals("oid")||
					column_name.equals("工號學號"))
			{
				value[number]=ua.m_UserModule.oid;
				number++;
			}
		}
		return value;		
	}
	/**
	 * Four-column heading for the department statistics export, in the same order as the OUTLOOK
	 * heading in dumporguser.
	 */
	private void addExcelHeader() throws Exception
	{
		Resource res=MailMain.i18n_resmgr.getDefault(null);

		jxl.write.Label label=new jxl.write.Label(0,m_iRow,res.getString("status.orguser.orgname"));
		m_WS.addCell(label);
		label=new jxl.write.Label(1,m_iRow,res.getString("status.orguser.usernumber"));
		m_WS.addCell(label);
		label=new jxl.write.Label(2,m_iRow,res.getString("status.orguser.mailbox.usednumber"));
		m_WS.addCell(label);
		label=new jxl.write.Label(3,m_iRow,res.getString("status.orguser.mailbox.notusednumber"));
		m_WS.addCell(label);
		m_iRow++;
	}
	/**
	 * Heading for the 19-column account sheet. Column 2 always carries the password heading, but
	 * insert fills that column only when bDumpPassword is true, so otherwise it stays empty. The
	 * indexes here must match the EXCEL branch of insert.
	 */
	private void addExcelHeader(boolean bDumpPassword) throws Exception
	{
		Resource res=MailMain.i18n_resmgr.getDefault(null);
		
		jxl.write.Label label=new jxl.write.Label(0,m_iRow,res.getString("domain.name"));
		m_WS.addCell(label);
		label=new jxl.write.Label(1,m_iRow,res.getString("user.username"));
		m_WS.addCell(label);
		label=new jxl.write.Label(2,m_iRow,res.getString("user.password"));
		m_WS.addCell(label);
		
		label=new jxl.write.Label(3,m_iRow,res.getString("user.max_mailbox_size"));
		m_WS.addCell(label);
		label=new jxl.write.Label(4,m_iRow,res.getString("user.max_mailbox_msgs"));
		m_WS.addCell(label);
		label=new jxl.write.Label(5,m_iRow,res.getString("user.first_name"));
		m_WS.addCell(label);
		label=new jxl.write.Label(6,m_iRow,res.getString("user.organization"));
		m_WS.addCell(label);
		label=new jxl.write.Label(7,m_iRow,res.getString("user.department"));
		m_WS.addCell(label);
		label=new jxl.write.Label(8,m_iRow,res.getString("user.address"));
		m_WS.addCell(label);
		label=new jxl.write.Label(9,m_iRow,res.getString("user.telephone"));
		m_WS.addCell(label);
		label=new jxl.write.Label(10,m_iRow,res.getString("user.mobile"));
		m_WS.addCell(label);
		label=new jxl.write.Label(11,m_iRow,res.getString("user.city"));
		m_WS.addCell(label);
		label=new jxl.write.Label(12,m_iRow,res.getString("user.postalcode"));
		m_WS.addCell(label);
		label=new jxl.write.Label(13,m_iRow,res.getString("user.country"));
		m_WS.addCell(label);
		// Columns 14 and 15 share the organization.belongto label, with ID appended to the first,
		// and hold the department ids and names.
		label=new jxl.write.Label(14,m_iRow,res.getString("organization.belongto")+"ID");
		m_WS.addCell(label);
		label=new jxl.write.Label(15,m_iRow,res.getString("organization.belongto"));
		m_WS.addCell(label);
		label=new jxl.write.Label(16,m_iRow,res.getString("user.position"));
		m_WS.addCell(label);
		label=new jxl.write.Label(17,m_iRow,res.getString("user.fax"));
		m_WS.addCell(label);
		label=new jxl.write.Label(18,m_iRow,res.getString("common.lastaccesstime"));
		m_WS.addCell(label);
		m_iRow++;
	}
	/**
	 * Writes one account in the current format. Excel fills columns 0 to 18 of row m_iRow, Outlook
	 * emits the fields named in alFormat, and text writes a fixed tab-separated line. Values are
	 * written as given; in the text formats a null argument appears as the word null, because
	 * StringBuffer.append prints null that way.
	 */
	private void insert(String domain,String username,String password,String maxsize,String maxmsg,String fm_size,String firstname,
		String organization,String department,String address,String telephone,String mobile,String city,String postalcode,String country,ArrayList alFormat,
		boolean bDumpPassword,String departmentFullid,String departmentFullName,String position,String fax,String lastaccesstime) throws Exception
	{
		if( m_iType==DumpUserAccount.TYPE_EXCEL ) 
		{
			jxl.write.Label label=new jxl.write.Label(0,m_iRow,domain);
			m_WS.addCell(label);
			label=new jxl.write.Label(1,m_iRow,username);
			m_WS.addCell(label);
			// Without bDumpPassword the password cell is never created, so column 2 stays empty
			// under its heading.
			if( bDumpPassword )
			{
				label=new jxl.write.Label(2,m_iRow,password);
				m_WS.addCell(label);
			}
			// fm_size has no column in the sheet; it appears only in the tab-separated format.
			label=new jxl.write.Label(3,m_iRow,maxsize);
			m_WS.addCell(label);
			label=new jxl.write.Label(4,m_iRow,maxmsg);
			m_WS.addCell(label);
			
			label=new jxl.write.Label(5,m_iRow,firstname);
			m_WS.addCell(label);
			label=new jxl.write.Label(6,m_iRow,organization);
			m_WS.addCell(label);
			label=new jxl.write.Label(7,m_iRow,department);
			m_WS.addCell(label);
			label=new jxl.write.Label(8,m_iRow,address);
			m_WS.addCell(label);
			label=new jxl.write.Label(9,m_iRow,telephone);
			m_WS.addCell(label);
			label=new jxl.write.Label(10,m_iRow,mobile);
			m_WS.addCell(label);
			label=new jxl.write.Label(11,m_iRow,city);
			m_WS.addCell(label);
			label=new jxl.write.Label(12,m_iRow,postalcode);
			m_WS.addCell(label);
			label=new jxl.write.Label(13,m_iRow,country);
			m_WS.addCell(label);
			label=new jxl.write.Label(14,m_iRow,departmentFullid);
			m_WS.addCell(label);
			label=new jxl.write.Label(15,m_iRow,departmentFullName);
			m_WS.addCell(label);
			label=new jxl.write.Label(16,m_iRow,position);
			m_WS.addCell(label);
			label=new jxl.write.Label(17,m_iRow,fax);
			m_WS.addCell(label);
			label=new jxl.write.Label(18,m_iRow,lastaccesstime);
			m_WS.addCell(label);
			m_iRow++;
		}
		else if( m_iType==DumpUserAccount.TYPE_OUTLOOK ) 
		{
			FormatPair fp=null;
			StringBuffer sbContent=new StringBuffer();
			// Output follows the order of alFormat. Each known key adds a leading comma and a
			// quoted value, and unknown keys add nothing, so a line with fields x and y reads
			// ,"x","y".
			for(int i=0;i<alFormat.size();i++)
			{
				fp=(FormatPair)alFormat.get(i);
				if( fp.m_FieldName.equals("name") )
				{
					sbContent.append(",\""+firstname+"\"");
				}
				else if( fp.m_FieldName.equals("jid") )
				{
					// jid, lastname, state_province and employment are always written as empty
					// quotes.
					sbContent.append(",\"\"");
				}
				else if( fp.m_FieldName.equals("email") )
				{
					// The email cell is built from username and domain, not read from the profile.
					sbContent.append(",\""+username+"@"+domain+"\"");
				}
				else if( fp.m_FieldName.equals("firstname") )
				{
					sbContent.append(",\""+firstname+"\"");
				}
				else if( fp.m_FieldName.equals("lastname") )
				{
					sbContent.append(",\"\"");
				}
				else if( fp.m_FieldName.equals("mobile") )
				{
					sbContent.append(",\""+mobile+"\"");
				}
				else if( fp.m_FieldName.equals("telephone") )
				{
					sbContent.append(",\""+telephone+"\"");
				}
				else if( fp.m_FieldName.equals("postalcode") )
				{
					sbContent.append(",\""+postalcode+"\"");
				}
				else if( fp.m_FieldName.equals("state_province") )
				{
					sbContent.append(",\"\"");
				}
				else if( fp.m_FieldName.equals("country") )
				{
					sbContent.append(",\""+country+"\"");
				}
				else if( fp.m_FieldName.equals("city") )
				{
					sbContent.append(",\""+city+"\"");
				}
				else if( fp.m_FieldName.equals("address") )
				{
					sbContent.append(",\""+address+"\"");
				}
				else if( fp.m_FieldName.equals("employment") )
				{
					sbContent.append(",\"\"");
				}
				else if( fp.m_FieldName.equals("organization") )
				{
					sbContent.append(",\""+organization+"\"");
				}
				else if( fp.m_FieldName.equals("department") )
				{
					sbContent.append(",\""+department+"\"");
				}
				else if( fp.m_FieldName.equals("departmentfullid") )
				{
					sbContent.append(",\""+departmentFullid+"\"");
				}
				else if( fp.m_FieldName.equals("departmentfullname") )
				{
					sbContent.append(",\""+departmentFullName+"\"");
				}
				else if( fp.m_FieldName.equals("position") )
				{
					sbContent.append(",\""+position+"\"");
				}
				else if( fp.m_FieldName.equals("fax") )
				{
					sbContent.append(",\""+fax+"\"");
				}
				else if( fp.m_FieldName.equals("lastaccesstime") )
				{
					sbContent.append(",\""+lastaccesstime+"\"");
				}
			}     
			// CRLF is added before encoding, so each account takes a single write.
			sbContent.append("\r\n");
			m_Raf.write(sbContent.toString().getBytes(m_Charset));
		}
		else
		{

			// The text layout is fixed: domain, username, password, max size, max messages,
			// fm_size, first name, organization, department, telephone, city, postal code,
			// country, department ids, department names, position, fax and last access. Each field
			// but the last is followed by a tab, and the line ends with CRLF. Address and mobile
			// are not included.
			StringBuffer sb=new StringBuffer();
			sb.append(domain);
			sb.append("\t");
			sb.append(username);
			sb.append("\t");
			if( bDumpPassword )
			{
				sb.append(password);
			}
			else
			{
				// A single space stands in for the password, so the tab count, and with it every
				// later column, stays the same.
				sb.append(" ");
			}
			sb.append("\t");
			sb.append(maxsize);
			sb.append("\t");
			sb.append(maxmsg);
			sb.append("\t");
			sb.append(fm_size);
			sb.append("\t");
			sb.append(firstname);
			sb.append("\t");
			sb.append(organization);
			sb.append("\t");
			sb.append(department);
			sb.append("\t");
			sb.append(telephone);
			sb.append("\t");
			sb.append(city);
			sb.append("\t");
			sb.append(postalcode);
			sb.append("\t");
			sb.append(country);
			sb.append("\t");
			sb.append(departmentFullid);
			sb.append("\t");
			sb.append(departmentFullName);
			sb.append("\t");
			sb.append(position);
			sb.append("\t");
			sb.append(fax);
			sb.append("\t");
			sb.append(lastaccesstime);
			sb.append("\r\n");
			m_Raf.write(sb.toString().getBytes(m_Charset));
		}
	}	
	/**
	 * Writes prebuilt String[] rows. An empty or null list returns straight away, leaving only the
	 * header. For big5, each cell is converted with GB2Big5 and decoded back with m_Charset. Excel
	 * gets one cell per value, Outlook quotes each value and joins the values with commas, and
	 * text appends a tab after every value, so each line ends with a tab before the CRLF. Text
	 * output collects in one buffer that is written once, with an extra CRLF at the end.
	 */
	private void insert(List list) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		GB2Big5 pTmp = GB2Big5.getInstance();
		if(list==null||list.size()<1) return;
		for(int i=0;i<list.size();i++)
		{
			String[] tmpArr=(String[])list.get(i);
			// A null or empty row ends the loop, and the rows after it are not written.
			if(tmpArr==null||tmpArr.length<1)
				break;
			String content="";
			for(int j=0;j<tmpArr.length;j++)
			{
				if("big5".equalsIgnoreCase(m_Charset))
    			{
    				// In the text formats, the decoded string is encoded again with m_Charset when
    				// the buffer is written.
    				content=new String(pTmp.gb2big5(tmpArr[j]),m_Charset);
    			}
    			else
    			{
    				 content=tmpArr[j];
    			}
				if(m_iType==TYPE_EXCEL)
				{
					jxl.write.Label label=new jxl.write.Label(j,m_iRow,content);
					m_WS.addCell(label);
		    	}
				else if(m_iType==TYPE_OUTLOOK)
				{
					if(j==0)
		    			sb.append("\""+content+"\"");
		    		else
		    			sb.append(",\""+content+"\"");
				}
				else 
				{
		    		sb.append(content);
		    		sb.append("\t");
		    	}
			}
			// m_iRow and the CRLF advance for every row, whatever the format. The CRLF matters
			// only for the text buffer, which is never written for Excel.
			m_iRow++;
			sb.append("\r\n");
		}
		if(m_iType==TYPE_OUTLOOK )
		{
			sb.append("\r\n");
			m_Raf.write(sb.toString().getBytes(m_Charset));
		}
		else if(m_iType==TYPE_TXT )
		{
    		sb.append("\r\n");
    		m_Raf.write(sb.toString().getBytes(m_Charset));
    	}
	}
}
