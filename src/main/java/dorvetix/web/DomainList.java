/*
 * Keeps an in-memory list of Domain objects and moves it between storage and memory. When
 * ServerConf.i_AUTHTYPE is 0 the list is read from and written to the "domains" database table.
 * Otherwise it is parsed from an XML file through ConfParam and written back whole by save_txt,
 * which first renames the old file to a ".bk" backup. getDomainList hands out either a fresh list
 * (database mode) or a shared instance that is rebuilt when the file's modification time passes a
 * stored threshold. CreateDomainsFileFromDir rebuilds the list from the domain directories under
 * each maildir root and writes it to the configured domains file.
 */
package dorvetix.web;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import oracle.sql.BLOB;

import dorvetix.dbpool.DBUtil;
import dorvetix.maildir.MaildirEntry;
import dorvetix.util.ConfParam;
import dorvetix.util.DBAdmin;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/***************************************************************/
/**e mail domain list.
/***************************************************************/
public class DomainList {
	/**
	 * Path of the XML file read by init and written by save_txt; init, init4key and
	 * CreateDomainsFileFromDir set it, and a null filename keeps the previous value.
	 */
	private String	m_File="";
	/**e mail domain list.*/
	public  ArrayList alDomain=new ArrayList();
	/**
	 * Shared instance returned by getDomainList outside database mode; it stays null until a
	 * reload happens.
	 */
	private static DomainList m_DomainList = null;
	/**
	 * Fixed by the first getDomainList call that supplies or derives a path; every later call uses
	 * this value and ignores its argument.
	 */
	private static String m_DomainsPath = null;
	/**
	 * Compared against the file's last-modified time; the cached list is rebuilt only when the
	 * file time is strictly greater.
	 */
	private static long m_lModiTime = 0;		
	
	/**
	 * Passing null means the stored path, or on the very first call the default conf/domains.xml
	 * path, is used.
	 */
	public static DomainList getDomainList(){
		return getDomainList(null);
	}	
	
	public static DomainList getDomainList(String DomainsPath){
        // Only the first non-null path is kept, so a different path passed on a later call has no
        // effect.
        if(m_DomainsPath == null) m_DomainsPath =  DomainsPath;
        // Fallback path is <mail server path>/conf/domains.xml, built with the platform file
        // separator.
        if(m_DomainsPath == null) 
            m_DomainsPath = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "domains.xml";
        // In database mode init ignores the file and calls mysqlInit, so each call queries the
        // table and returns a new, uncached list.
        if(ServerConf.i_AUTHTYPE==0){
            DomainList dl = new DomainList();
            dl.init(m_DomainsPath, "");
            return dl;
        }
        
        // File.lastModified returns 0 for a missing file, so with a zero threshold no reload
        // happens and the cached value, possibly null, is returned.
        File f = new File(m_DomainsPath);
        if(f.lastModified() > m_lModiTime){
            DomainList dl = new DomainList();
            dl.init(m_DomainsPath, "");
            // Replacing the reference leaves callers that hold the previous instance with the old
            // list.
            m_DomainList = dl;
        }
        return m_DomainList;
	}
	
	
	/**get default domain.
	@return e mail server default domain.
	@see init
	*/
	public Domain getDefaultDomain(){
		// Returns the first domain whose bDefault is set; an empty list yields null.
		int iSize=alDomain.size();
		if (iSize==0) return null;
		
		Domain tempDomain=null;
		
		for(int i=0;i<iSize;i++){
			tempDomain=(Domain)alDomain.get(i);
			if(tempDomain.bDefault)
				return tempDomain;
		}
		
		// If no domain is marked default, tempDomain still holds the last element, so the last
		// domain is returned; for three domains with none marked, the third comes back.
		return tempDomain;
	}
		
	/** create domains file from maildir directory path.*/
	private void CreateDomainsFileFromDir_Domain(String domainName,String  maildir){
		// A subdirectory named "root" is never treated as a domain.
		if (domainName.equals("root")==true) return;
		String pathDomain=maildir+SysConts.FILE_SEPARATOR+domainName;
		// Reusing an existing entry lets a domain that appears under two maildir roots become one
		// Domain whose user count adds up both directories.
		Domain tempDomain=this.find(domainName);
		boolean				bNew=false;
		
		if (tempDomain==null){
			tempDomain=new Domain();
			bNew=true;
		}
		File fDomain=new File(pathDomain);
		// A missing or non-directory path returns before anything is added, so the list only gains
		// domains whose directory exists.
		if (fDomain.exists()==false || fDomain.isDirectory()==false) return;
		
		tempDomain.iState=1;
		File[] fsTemp=fDomain.listFiles();
		// iUsers grows by the number of entries in the domain directory; for example, 12 entries
		// under one root and 3 under another give 15 in total.
		if (fsTemp!=null)
			tempDomain.iUsers+=fsTemp.length;
		//defaults for a domain found on disk
		tempDomain.bEnableReg=false;
		// Every domain built from disk has bDefault false, so getDefaultDomain then falls back to
		// the last domain in the list.
		tempDomain.bDefault=false;
		tempDomain.DomainName=domainName;
		// -1 is the same value init assigns when these size limits are absent or empty in the XML.
		tempDomain.total_mailbox_size=-1;
		tempDomain.total_fm_size=-1;
		tempDomain.fm_upload_size=-1;
		tempDomain.wm_max_attachment_size=-1;
		
		//default
		tempDomain.HeloDomain="mail."+domainName;

		// An existing entry was already changed in place through the reference find returned, so
		// only new objects are appended.
		if(bNew)
		alDomain.add(tempDomain);
		return;
	}
	
	/** create domains file from maildir directory path.*/
	public void CreateDomainsFileFromDir(){
		// Clearing first means only domains found on disk end up in the saved file; settings
		// previously loaded into this instance are dropped.
		this.alDomain.clear();
		MaildirEntry[] mdEntrys=MailMain.s_config.getMaildirEntrys();
        System.out.println("CreateDomainsFileFromDir");
        
        // A null entry array skips the scan, and an empty list is still written to the file below.
        if(mdEntrys != null)
            for(int y =0; y < mdEntrys.length; y++){
                File fMaildir=new File(mdEntrys[y].m_Path);
                System.out.println("CreateDomainsFileFromDir 1:" + mdEntrys[y].m_Path);
                // Roots that do not exist or are not directories are skipped without error.
                if (fMaildir.exists()==false || fMaildir.isDirectory()==false) continue;
                System.out.println("CreateDomainsFileFromDir:" + mdEntrys[y].m_Path);
                File[] fsTemp=fMaildir.listFiles();
                System.out.println("CreateDomainsFileFromDir:" +fMaildir.getAbsolutePath());
                if (fsTemp!=null){
                    for(int i=0;i<fsTemp.length;i++) {
                        // Only subdirectories become domains; plain files under a maildir root are
                        // ignored.
                        if(fsTemp[i].isDirectory())
                            this.CreateDomainsFileFromDir_Domain(fsTemp[i].getName(),mdEntrys[y].m_Path);
                    }
                }
        }

		try{	
			String  strDomainsPath=MailMain.s_config.getDomainsPath();	//file full path
			// m_File must be set before save so save_txt writes to the configured domains path.
			m_File=new String(strDomainsPath);
			// With a null Domain, save skips both the database and LDAP branches and writes the
			// XML file in every auth mode.
			this.save(null,"");
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**prepare e mail domain list filtered by a search key.
	@param filename configuration file for domain list.
	@param skey search key.
	*/
    public void init4key(String filename,String skey)
    {
        // In database mode a non-empty key becomes a bound LIKE pattern: "abc" is passed as
        // "%abc%" for the single ? in " name like ? ". An empty or null key loads every row. In
        // the other modes the file is read and filtered by substring in init.
        if(ServerConf.i_AUTHTYPE==0){
            if(filename != null)
                this.m_File = new String(filename);
            try{
                if(skey!=null && skey.length()>0)
                    mysqlInit(" name like ? ", "%"+skey+"%");
                else
                    mysqlInit("");
            }catch(Exception e){
                // A database failure is only printed; the list keeps any rows added before the
                // failure.
                e.printStackTrace();
            }
        }else if(ServerConf.i_AUTHTYPE==2)
            init(filename, "",skey,false);
        else
            init(filename, "",skey,false);
    }
	
	/**prepare e mail domain list from configuration.
	@param filename configuration file for domain list.
	@param sqlWhere database select where clause
	*/
	public void init(String filename, String sqlWhere)
	{
        // Uses no search key and does not force file reading, so database mode queries the table.
        init(filename, sqlWhere,"",false);
	}
   	
	/**prepare e mail domain list from configuration.
	@param filename configuration file for domain list.
	@param sqlWhere database select where clause.
	@param skey search key.
	@param forceUseDir read the configuration file even when domains are kept in the database.
	*/
	public void init(String filename, String sqlWhere,String skey, boolean forceUseDir)
	{
		// init never clears alDomain, so calling it twice on one instance appends a second copy of
		// every domain.
		if(filename != null)
		this.m_File = new String(filename);
		
		// forceUseDir makes the XML file the source even when ServerConf.i_AUTHTYPE is 0.
		if(!forceUseDir){
			if(ServerConf.i_AUTHTYPE==0){
				try{
					// sqlWhere is appended to the SQL text as given, and a non-empty value is
					// placed after "where".
					mysqlInit(sqlWhere);
				}catch(Exception e){
					e.printStackTrace();
				}
				return ;
			}
		}
		
		// Param XML document's parser
		ConfParam   tempCF=new ConfParam();
		
		// A positive return from Open is treated as failure, and the list is left unchanged.
		if (tempCF.Open(filename)>0)	//cannot open configuration file
			return;
			
		// Param object's collection
		Vector v=tempCF.GetParamVt("DOMAINS.DOMAIN");
		Param tempParam=null;
		Domain      domain=null;
			
		Enumeration xenum=v.elements();
		String		strTemp="";
			
		boolean bCanAdd=false;		//flag add to collection.
        // A null key is treated as empty, which disables the name filter below.
        if(skey==null) skey ="";
		while (xenum.hasMoreElements()){	//while
			tempParam=(Param)xenum.nextElement();
			
            // Creation of A Domain Object
			domain=new Domain();
				
			//---domain basic information ---
			domain.DomainName=tempParam.getAttribte("NAME");
			// Lower-casing makes the later case-insensitive name checks line up; if NAME yields
			// null here, toLowerCase throws and the load stops.
			domain.DomainName = domain.DomainName.toLowerCase(); //domain name must lowercase
			// The description keeps the NAME attribute in its original case, unlike DomainName.
			domain.DomainDesc=tempParam.getAttribte("NAME");
			
			strTemp=tempParam.getAttribte("NOTETIME");
			if (strTemp!=null)
				domain.NoteTime=strTemp;
			else
				domain.NoteTime="";
			
			strTemp=tempParam.getAttribte("NOTEADDRESS");
			if (strTemp!=null)
				domain.NoteAddress=strTemp;
			else
				domain.NoteAddress="";
			
			// Any value other than "false" in any letter case, including an empty string, sets the
			// flag; an absent attribute leaves the Domain's own default. The same rule applies to
			// the flags that follow.
			strTemp=tempParam.getAttribte("DEFAULT");
			if (strTemp!=null){
				if (strTemp.toLowerCase().equals("false"))
					domain.bDefault=false;
				else
                	domain.bDefault=true;
			}
				
			strTemp=tempParam.getAttribte("HELODOMAIN");
			if (strTemp!=null)
				domain.HeloDomain=strTemp;
			else
				domain.HeloDomain="";
		               
			strTemp=tempParam.getAttribte("ENABLEREG");
			if (strTemp!=null){
				if (strTemp.toLowerCase().equals("false"))
					domain.bEnableReg=false;
				else
                    domain.bEnableReg=true;
			}
			
			strTemp=tempParam.getAttribte("NOTESETDISABLE");
			if (strTemp!=null){
				if (strTemp.toLowerCase().equals("false"))
					domain.bNoteSetDisable=false;
				else
                    domain.bNoteSetDisable=true;
			}
			
			strTemp=tempParam.getAttribte("SMSENABLE");
			if (strTemp!=null){
				if (strTemp.toLowerCase().equals("false"))
					domain.bSmsEnable=false;
				else
                    domain.bSmsEnable=true;
			}
			
			strTemp=tempParam.getAttribte("MODIFYTIME");
			if (strTemp!=null){
				// MODIFYTIME is read as milliseconds since the epoch; a non-numeric value falls
				// back to the current time.
				try{domain.ModifyTime=new Date(Long.valueOf(strTemp).longValue());}catch(Exception e){domain.ModifyTime=new Date();}
			}
			
			strTemp=tempParam.getAttribte("STATE");
			// A missing STATE makes parseInt throw, so both a missing and a non-numeric value give
			// state 1.
			try{domain.iState=Integer.parseInt(strTemp);}catch(Exception e){domain.iState=1;}
					
			//---domain` footnote set 
			domain.txtfootnote=tempParam.getSubParamString("TXTFOOTNOTE");
			domain.htmlfootnote=tempParam.getSubParamString("HTMLFOOTNOTE");
		 
                        domain.daymails=Util.getInt4String(tempParam.getAttribte("daymails"));
                        domain.sendmail_freq=tempParam.getAttribte("sendmail_freq");
			domain.smail_bind_ip=tempParam.getAttribte("smail_bind_ip");
                        domain.max_groups=Util.getInt4String(tempParam.getAttribte("max_groups"));
                        domain.enable_monitor=Util.getBool4String(tempParam.getAttribte("enable_monitor"));
                        domain.enable_approve=Util.getBool4String(tempParam.getAttribte("enable_approve"));
                        domain.enable_blacklist=Util.getBool4String(tempParam.getAttribte("enable_blacklist"));
                        domain.enable_whitelist=Util.getBool4String(tempParam.getAttribte("enable_whitelist"));
                        domain.disable_relay=Util.getBool4String(tempParam.getAttribte("disable_relay"));
                        domain.enable_domain_netdisk=Util.getBool4String(tempParam.getAttribte("enable_domain_netdisk"));
                        domain.enable_log=Util.getBool4String(tempParam.getAttribte("enable_log"));
                        domain.enable_domain_addressbook=Util.getBool4String(tempParam.getAttribte("enable_domain_addressbook"));
						domain.enable_xmpp=Util.getBool4String(tempParam.getAttribte("enable_xmpp"));
						domain.default_savedraft=Util.getBool4String(tempParam.getAttribte("default_savedraft"));

                        // A missing prefix is stored as an empty string rather than null.
                        String ldap_user_prefix=tempParam.getAttribte("ldap_user_prefix");
						ldap_user_prefix=ldap_user_prefix==null?"":ldap_user_prefix;
						domain.ldap_user_prefix=ldap_user_prefix;

						domain.enable_domain_mms=Util.getBool4String(tempParam.getAttribte("enable_domain_mms"));
						
						domain.DKIM_enable=Util.getBool4String(tempParam.getAttribte("DKIM_enable"));
						domain.DKIM_Selector=tempParam.getAttribte("DKIM_selector");

					// A failure to load the DKIM private key is swallowed, and the domain is still
					// added with DKIM_enable set.
					if(domain.DKIM_enable){
						try{
							domain.readDomainDKIMPrivateKey();
						}catch(Exception e){
						}
					}

			// Find and assign values of DEFAULT
			ArrayList alDefault=tempParam.alSubParam;
			Param defaultParam=null;
			if (alDefault.size()>0){
				defaultParam=(Param)alDefault.get(0);
                                
                                if(defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT")){
					ArrayList alSub=defaultParam.alSubParam;
					for(int j=0;j<alSub.size();j++){
						defaultParam=(Param)alSub.get(j);
						if (defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable")){
							// The protocol switches are kept as the raw strings found in the file.
							domain.enable=new String(defaultParam.ParamValue);
						}else if (defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable_smtp")){
							domain.enable_smtp=new String(defaultParam.ParamValue);
						}else if (defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable_pop3")){
							domain.enable_pop3=new String(defaultParam.ParamValue);
						}else if (defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable_imap4")){
							domain.enable_imap4=new String(defaultParam.ParamValue);
						}else if (defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable_webaccess")){
							domain.enable_webaccess=new String(defaultParam.ParamValue);
						}else if (defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.enable_localdomain")){
							domain.enable_localdomain=new String(defaultParam.ParamValue);
						}else if (defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.max_mailbox_size")){
							strTemp=defaultParam.ParamValue;
							if (strTemp!=null){
								// A non-numeric maximum mailbox size becomes 0.
								try{domain.max_mailbox_size=Integer.parseInt(strTemp);}catch(Exception e){domain.max_mailbox_size=0;}
							}
						}else if (defaultParam.ParamName.equals("DOMAINS.DOMAIN.DEFAULT.max_mailbox_msgs")){
							strTemp=defaultParam.ParamValue;
							if (strTemp!=null){
								try{domain.max_mailbox_msgs=Integer.parseInt(strTemp);}catch(Exception e){e.printStackTrace();domain.max_mailbox_msgs=0;}
							}
						}
					}
				}
			}
			
			strTemp=tempParam.getAttribte("USERS");
			if (strTemp!=null){
				// A non-numeric USERS value becomes 0; an absent one leaves the Domain default.
				try{domain.iUsers=Integer.parseInt(strTemp);}catch(Exception e){domain.iUsers=0;}
			}
			
			strTemp=tempParam.getAttribte("TOTALMAILBOXSIZE");
			if (strTemp!=null){
				try{domain.total_mailbox_size=Integer.parseInt(strTemp);}catch(Exception e){domain.total_mailbox_size=0;}
			}
				
			strTemp=tempParam.getAttribte("total_fm_size");
			// An absent or empty value gives -1; any other text goes through Util.getInt4String.
			// The two fields below follow the same rule.
			if (strTemp == null) domain.total_fm_size =-1;
			else if (strTemp.equals("")) domain.total_fm_size = -1;
			else domain.total_fm_size=Util.getInt4String(strTemp);
				
			strTemp=tempParam.getAttribte("fm_upload_size");
			if (strTemp == null) domain.fm_upload_size =-1;
			else if (strTemp.equals("")) domain.fm_upload_size = -1;
			else domain.fm_upload_size=Util.getInt4String(strTemp);

			strTemp=tempParam.getAttribte("wm_max_attachment_size");
			if (strTemp == null) domain.wm_max_attachment_size =-1;
			else if (strTemp.equals("")) domain.wm_max_attachment_size = -1;
			else domain.wm_max_attachment_size=Util.getInt4String(strTemp);
				
			domain.enterpriseName=tempParam.getAttribte("enterpriseName");
			// createDate is stored in the file as a millisecond count and converted through Util.
			domain.createDate=Util.getDateFromLong( Util.getLong4String(tempParam.getAttribte("createDate")));
			domain.defaultStyle=tempParam.getAttribte("defaultStyle");
			domain.loginImgPath=tempParam.getAttribte("loginImgPath");
			domain.enterpriseImgPath=tempParam.getAttribte("enterpriseImgPath");
			domain.enterpriseSmallImgPath=tempParam.getAttribte("enterpriseSmallImgPath"); 
			domain.traditionalImgPath=tempParam.getAttribte("traditionalImgPath"); 
			domain.enterpriseAddress=tempParam.getAttribte("enterpriseAddress");
			domain.enterprisePhone=tempParam.getAttribte("enterprisePhone");
			domain.enterpriseLinkman=tempParam.getAttribte("enterpriseLinkman"); 
		 
			bCanAdd=true;
			// The filter is a case-insensitive substring test: the key "ABC" keeps "xabc.com" and
			// drops "example.org". Filtered-out domains are parsed but never added.
			if (skey.length()>0 ){
				if(domain.DomainName.toLowerCase().indexOf(skey.toLowerCase())==-1)
					bCanAdd=false;
			}
			if (bCanAdd) alDomain.add(domain);			//add an Domain object to collection.
		} // end of while loop.	
	}
    //value of the i-th element with the given name
    private static String getDefaultValue(ConfParam tempCF,String eleName,int i)
    {
        // Returns a copy of the value of the i-th element named eleName, or an empty string when
        // that element is null.
        String strRet="";
        
        Vector v=tempCF.GetParamVt(eleName);
        Param tempParam=null;
        // Vector.get throws ArrayIndexOutOfBoundsException when i is not below the number of
        // matching elements.
        tempParam=(Param)v.get(i);
        if(tempParam==null) return strRet;
        
        strRet=new String(tempParam.ParamValue);
        return strRet;
    }
	//--------------------------------------------
	//FUNCTION: prepare domain list from database.
	//--------------------------------------------
	private void mysqlInit(String sqlWhere) throws Exception
	{
		// Runs the query with no bound parameter, so sqlWhere must not contain a ? placeholder.
		mysqlInit(sqlWhere, null);
	}

	private void mysqlInit(String sqlWhere, String nameKey) throws Exception
	{	
		Connection conn = DBUtil.getConnection();
		
		long l_lasttime=0;
		String sql="";
		// An empty sqlWhere selects every row; a non-empty one is placed after "where" as raw SQL
		// text, and with nameKey it must hold exactly one ? placeholder.
		if (sqlWhere.equals("")){
			sql="select name ,helodomain,bdefault,enablereg,users ,license ,modifytime ,tenable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,enable_localdomain ,max_mailbox_size ,max_mailbox_msgs,total_mailbox_size,notetime,noteaddress,modifytime,state,notesetdisable,smsenable,wm_max_attachment_size,total_fm_size,fm_upload_size,  enterpriseName, createDate, loginImgPath, enterpriseImgPath,enterpriseSmallImgPath, traditionalImgPath, defaultStyle, enterpriseAddress, enterprisePhone, enterpriseLinkman,ldap_user_prefix ,enable_domain_mms,daymails,sendmail_freq,max_groups,enable_monitor,enable_approve,enable_blacklist ,enable_whitelist,disable_relay,enable_domain_netdisk,enable_domain_addressbook,enable_xmpp ,default_savedraft,txtfootnote,htmlfootnote,smail_bind_ip  from domains";
			
		}else{
			sql="select name ,helodomain,bdefault,enablereg,users ,license ,modifytime,tenable ,enable_smtp ,enable_pop3 ,enable_imap4 ,enable_webaccess ,enable_localdomain ,max_mailbox_size ,max_mailbox_msgs,total_mailbox_size,notetime,noteaddress,modifytime,state,notesetdisable,smsenable,wm_max_attachment_size,total_fm_size,fm_upload_size , enterpriseName, createDate, loginImgPath, enterpriseImgPath,enterpriseSmallImgPath, traditionalImgPath, defaultStyle, enterpriseAddress, enterprisePhone, enterpriseLinkman,ldap_user_prefix ,enable_domain_mms,daymails,sendmail_freq,max_groups,enable_monitor,enable_approve,enable_blacklist ,enable_whitelist,disable_relay,enable_domain_netdisk,enable_domain_addressbook,enable_xmpp ,default_savedraft,txtfootnote,htmlfootnote,smail_bind_ip  from domains where "+sqlWhere;
		}
		
		Domain      domain=null;
		String		strTemp="";
		PreparedStatement stm=conn.prepareStatement(sql);
		// The key is bound to parameter 1, as init4key does for its LIKE pattern.
		if (nameKey!=null) stm.setString(1,nameKey);
		ResultSet rs=stm.executeQuery();
		while (rs.next()){
			domain=new Domain();
			//---domain basic information ---
			domain.DomainName=rs.getString("name");
			// Here the description is the lower-cased name, whereas the file path keeps the
			// original NAME case.
			domain.DomainName = domain.DomainName.toLowerCase(); //domain name must lowercase
			domain.DomainDesc=domain.DomainName;
			
			// bdefault is stored as text: "false" in any letter case clears the flag, any other
			// non-null text sets it, and NULL leaves the Domain default.
			strTemp=rs.getString("bdefault");
			if (strTemp!=null){
				if (strTemp.toLowerCase().equals("false"))
					domain.bDefault=false;
				else
                	domain.bDefault=true;
			}
				
			strTemp=rs.getString("helodomain");
			if (strTemp!=null)
				domain.HeloDomain=strTemp;
			else
				domain.HeloDomain="";
			
			strTemp=rs.getString("notetime");
			if (strTemp!=null)
				domain.NoteTime=strTemp;
			else
				domain.NoteTime="";
			
			strTemp=rs.getString("noteaddress");
			if (strTemp!=null)
				domain.NoteAddress=strTemp;
			else
				domain.NoteAddress="";
			
			// JDBC getLong returns 0 for SQL NULL, so a NULL modifytime becomes the epoch instead
			// of the current time.
			long lTemp=rs.getLong("modifytime");
			try{domain.ModifyTime=new Date(lTemp);}catch(Exception le){domain.ModifyTime=new Date();}
				
			strTemp=rs.getString("enablereg");
			if (strTemp!=null){
				if (strTemp.toLowerCase().equals("false"))
					domain.bEnableReg=false;
				else
                	domain.bEnableReg=true;
			}
			strTemp=rs.getString("enablereg");
			if (strTemp!=null){
				if (strTemp.toLowerCase().equals("false"))
					domain.bEnableReg=false;
				else
                	domain.bEnableReg=true;
			}
			strTemp=rs.getString("notesetdisable");
			if (strTemp!=null){
				if (strTemp.toLowerCase().equals("false"))
					domain.bNoteSetDisable=false;
				else
                	domain.bNoteSetDisable=true;
			}
			strTemp=rs.getString("smsenable");
			if (strTemp!=null){
				if (strTemp.toLowerCase().equals("false"))
					domain.bSmsEnable=false;
				else
                	domain.bSmsEnable=true;
			}
			// A NULL state leaves the Domain default; a non-numeric value becomes 1.
			strTemp=rs.getString("state");
			if (strTemp!=null){
				try{domain.iState=Integer.parseInt(strTemp);}catch(Exception e){domain.iState=1;}
			}
			// JDBC getInt returns 0 for SQL NULL, so missing limits read as 0 here, whereas the
			// XML path uses -1 for missing size limits.
			domain.iUsers=rs.getInt("users");
			domain.total_mailbox_size=rs.getInt("total_mailbox_size");	
			domain.total_fm_size=rs.getInt("total_fm_size");	
			domain.fm_upload_size=rs.getInt("fm_upload_size");	
			domain.wm_max_attachment_size=rs.getInt("wm_max_attachment_size");	
			
			// The "tenable" column maps to Domain.enable; each switch is copied only when the
			// column is non-null.
			strTemp=rs.getString("tenable");
			if (strTemp!=null) domain.enable=new String(strTemp);
			strTemp=rs.getString("enable_smtp");
			if (strTemp!=null) domain.enable_smtp=new String(strTemp);
			strTemp=rs.getString("enable_pop3");
			if (strTemp!=null) domain.enable_pop3=new String(strTemp);
			strTemp=rs.getString("enable_imap4");
			if (strTemp!=null) domain.enable_imap4=new String(strTemp);
			strTemp=rs.getString("enable_webaccess");
			if (strTemp!=null) domain.enable_webaccess=new String(strTemp);
			strTemp=rs.getString("enable_localdomain");
			if (strTemp!=null) domain.enable_localdomain=new String(strTemp);
			strTemp=rs.getString("max_mailbox_size");
			if (strTemp!=null){
							try{domain.max_mailbox_size=Integer.parseInt(strTemp);}catch(Exception e){domain.max_mailbox_size=0;}
			}
			strTemp=rs.getString("max_mailbox_msgs");
			if (strTemp!=null){
							try{domain.max_mailbox_msgs=Integer.parseInt(strTemp);}catch(Exception e){domain.max_mailbox_msgs=0;}
			}
				
				
			domain.enterpriseName=rs.getString("enterpriseName");
			// A NULL createDate reads as 0 and is converted from that value.
			domain.createDate=Util.getDateFromLong(rs.getLong("createDate"));
			domain.loginImgPath=rs.getString("loginImgPath");
			domain.enterpriseImgPath=rs.getString("enterpriseImgPath");
			domain.enterpriseSmallImgPath=rs.getString("enterpriseSmallImgPath");
			domain.traditionalImgPath=rs.getString("traditionalImgPath");
			domain.defaultStyle=rs.getString("defaultStyle");
			domain.enterpriseAddress=rs.getString("enterpriseAddress");
			domain.enterprisePhone=rs.getString("enterprisePhone");
			domain.enterpriseLinkman=rs.getString("enterpriseLinkman");
		 
                        domain.ldap_user_prefix=rs.getString("ldap_user_prefix");
						domain.enable_domain_mms=Util.getBool4String(rs.getString("enable_domain_mms")); 


                        domain.daymails=rs.getInt("daymails");
                        domain.sendmail_freq=rs.getString("sendmail_freq");
                        domain.max_groups=rs.getInt("max_groups");
                        domain.enable_monitor=Util.getBool4String(rs.getString("enable_monitor"));
                        domain.enable_approve=Util.getBool4String(rs.getString("enable_approve"));
                        domain.enable_blacklist=Util.getBool4String(rs.getString("enable_blacklist"));
                        domain.enable_whitelist=Util.getBool4String(rs.getString("enable_whitelist"));
                        domain.disable_relay=Util.getBool4String(rs.getString("disable_relay"));
                        domain.enable_domain_netdisk=Util.getBool4String(rs.getString("enable_domain_netdisk"));
                        domain.enable_domain_addressbook=Util.getBool4String(rs.getString("enable_domain_addressbook"));
						domain.enable_xmpp=Util.getBool4String(rs.getString("enable_xmpp"));
						domain.default_savedraft=Util.getBool4String(rs.getString("default_savedraft"));
						
						//footnote
						try{
							byte[] bs=null;
							byte[] bs2=null;
							// With an Oracle database the footnote columns are read as Oracle BLOB
							// objects; every other database returns the bytes directly.
							if(DBAdmin.DBTYPE_ORACLE==ServerConf.i_DBType){								
								BLOB blob=(BLOB)rs.getBlob("txtfootnote");
								BLOB blob2=(BLOB)rs.getBlob("htmlfootnote");
								if(blob!=null) bs=blob.getBytes(1L,blob.getBufferSize());
								if(blob2!=null)bs2=blob2.getBytes(1L,blob2.getBufferSize());								
							}else{
								bs=rs.getBytes("txtfootnote");
								bs2=rs.getBytes("htmlfootnote");								
							}
							
							// Bytes are decoded with SysConts.New_FileCharSet, the same charset
							// mysqlSave uses to encode them.
							if(bs!=null)	domain.txtfootnote= new String(bs,SysConts.New_FileCharSet);
							if(bs2!=null) domain.htmlfootnote= new String(bs2,SysConts.New_FileCharSet);
						}catch(Exception e){
							// A footnote read failure is printed and the row is still added,
							// keeping whatever footnote values were already set.
							e.printStackTrace();
						}
	
						domain.smail_bind_ip=rs.getString("smail_bind_ip");
			
			alDomain.add(domain);
		}
		
		// The statement and connection are closed only after every row has been read.
		stm.close();
		conn.close();
	}		

	/**search domain.
	@param name e mail domain name to search.
	@return Domain object or null not find.
	*/
	public Domain find(String name)
	{
		// A blank or whitespace-only name yields null; a null name throws NullPointerException.
		if (name.trim().equals("")) return null;
		
		int iSize=this.alDomain.size();
		Domain tempDomain=null;
		
		for (int k=0;k<iSize;k++){
			tempDomain=(Domain)alDomain.get(k);
			// The comparison ignores case, and the first match in list order wins.
			if(tempDomain.DomainName.toLowerCase().equals(name.toLowerCase()))
				return tempDomain;
		}
			
		return null;
	}
	
	/**delete domain.
	@param name  delete e mail domain name.
	@return Domain object or null not find.
			delete object when found.
	*/
	public Domain remove(String name)
	{
		// Only the in-memory list changes, and only the first match is removed; save_txt writes
		// the list as it stands.
		if (name.trim().equals("")) return null;
		
		int iSize=this.alDomain.size();
		Domain tempDomain=null;
		
		for (int k=0;k<iSize;k++){
			tempDomain=(Domain)alDomain.get(k);
			if(tempDomain.DomainName.toLowerCase().equals(name.toLowerCase())){
				alDomain.remove(k);
				return tempDomain;
			}
		}
			
		return null;
	}
	
	/**save domain.
	@param dm Domain object to save.
	@param subtype database use parameter,'new' inserts, anything else updates
	@see save_txt()
	*/
	public void save(Domain dm,String subtype) throws Exception
	{
		// In database mode with a Domain, only that one row is written and the XML file is left
		// untouched.
		if(ServerConf.i_AUTHTYPE==0 && dm!=null){
			this.mysqlSave(dm,subtype);
			return ;
		}else if(ServerConf.i_AUTHTYPE==2 && dm!=null){
			// In LDAP mode the domain is written through ldapSaveInsert, and the whole list is
			// then also written to the XML file.
			dm.ldapSaveInsert(false);	
		}
		
		// Writes every domain in alDomain, not just dm; subtype matters only in database mode.
		this.save_txt();
	}
	
	/**save domains.
	save to xml file.copy old configuration file to *.bk file.
	*/
	//--------------------------------------------
	//FUNCTION: save domains to XML file
	//--------------------------------------------
	public void save_txt() 
	{
		boolean		bBK=false;
		// Makes one attempt to write the file. On failure it prints the error, puts the backup back if nothing is at m_File, and returns.
		// The backup step below runs only on the first pass.
		while (true){
			try{
				File f=new File(m_File);
				// The current file is renamed to m_File + ".bk" after any older backup is deleted;
				// neither result is checked.
				if (!bBK){
					String backupfile=this.m_File+".bk";
					File  fbk=new File(backupfile);
					if (fbk.exists()) fbk.delete();
					if (f.exists()) 	f.renameTo(fbk);
					bBK=true;
				}
				
				f=new File(m_File);
				// The whole document is built in memory and written in a single lockWrite call.
				StringBuffer sbContent=new StringBuffer();
				
				// The declared XML encoding matches the charset used to turn the content into
				// bytes below.
				sbContent.append("<?xml version=\"1.0\" encoding=\""+SysConts.New_FileCharSet+"\"?>\r\n");
				sbContent.append("<DOMAINS>\r\n");			
				
				int iSize=this.alDomain.size();
				Domain tempDomain=null;
				for (int k=0;k<iSize;k++){
					tempDomain=(Domain)alDomain.get(k);
					sbContent.append(tempDomain.getXML());
					// A DKIM key save failure for one domain is ignored and does not stop the file
					// write.
					try{tempDomain.saveDomainDKIMPrivateKey();}catch(Exception e){
					}
				}
				
				sbContent.append("</DOMAINS>\r\n");
				Util.lockWrite(m_File,sbContent.toString().getBytes(SysConts.New_FileCharSet));
				
				return;
			}catch(Exception e){
				e.printStackTrace();
				File fOrig=new File(m_File);
				if (!fOrig.exists()) new File(m_File+".bk").renameTo(fOrig);
				return;
			}
		}
	}
	
	/**save domain.
	@param dm Domain object to save.
	@param subtype 'new' inserts, anything else updates
	*/
	private void  mysqlSave(Domain dm,String subtype) throws Exception{
		long l_lasttime=0;
		String sql="";
		
		// Only the exact lower-case string "new" inserts; any other value updates, and a null
		// subtype throws NullPointerException.
		if (subtype.equals("new")){
			dm.mysqlSaveInsert(false);
		}else{
			Connection conn = DBUtil.getConnection();
			PreparedStatement ps=null;
			
			// The statement has 51 placeholders set by index below, so any change to the column
			// list needs the matching setter numbers changed too.
			sql="update domains set bdefault=?,users=? ,license=? ,modifytime=?,enablereg=? ,tenable =?,enable_smtp=?,enable_pop3=? ,enable_imap4=? ,enable_webaccess=?,enable_localdomain=?,max_mailbox_size=?,max_mailbox_msgs=? ,total_mailbox_size=?,helodomain=?,notetime=?,noteaddress=?,state=?,notesetdisable=?,smsenable=?,total_fm_size=?,fm_upload_size=?,wm_max_attachment_size=? , enterpriseName=?, createDate=?, loginImgPath=?, enterpriseImgPath=?, traditionalImgPath=?, defaultStyle=?, enterpriseAddress=?, enterprisePhone=?, enterpriseLinkman=?,enterpriseSmallImgPath=?,ldap_user_prefix=? ,enable_domain_mms=?,daymails=?,sendmail_freq=?,max_groups=?,enable_monitor=?,enable_approve=?,enable_blacklist=?,enable_whitelist=?,disable_relay=?,enable_domain_netdisk=?,enable_domain_addressbook=?,enable_xmpp=?,default_savedraft=?,txtfootnote=?,htmlfootnote=?,smail_bind_ip=? where name=?";		
			ps=conn.prepareStatement(sql);
			
			ps.setString(1,Util.getStr4Bool(dm.bDefault));
			ps.setInt(2,dm.iUsers);
			// The license column is always cleared to an empty string.
			ps.setString(3,"");
			// modifytime is set to the current time, not to dm.ModifyTime.
			ps.setLong(4,System.currentTimeMillis());
			ps.setString(5,Util.getStr4Bool(dm.bEnableReg));
			ps.setString(6,dm.enable);
			ps.setString(7,dm.enable_smtp);
			ps.setString(8,dm.enable_pop3);
			ps.setString(9,dm.enable_imap4);
			ps.setString(10,dm.enable_webaccess);
			ps.setString(11,dm.enable_localdomain);	
			ps.setLong(12,dm.max_mailbox_size);
			ps.setInt(13,dm.max_mailbox_msgs);
			ps.setLong(14,dm.total_mailbox_size);
				 			
				 			
			ps.setString(15,dm.HeloDomain);		
			ps.setString(16,dm.NoteTime);
			ps.setString(17,dm.NoteAddress);
			ps.setInt(18,dm.iState);
			ps.setString(19,Util.getStr4Bool(dm.bNoteSetDisable)) ;
			ps.setString(20,Util.getStr4Bool(dm.bSmsEnable)) ;	

			ps.setInt(21,dm.total_fm_size);
			ps.setInt(22,dm.fm_upload_size);
			ps.setInt(23,dm.wm_max_attachment_size);
	
			ps.setString(24,dm.enterpriseName);
			// createDate must be non-null, or getTime throws before the update runs.
			ps.setLong(25,dm.createDate.getTime());
			ps.setString(26,dm.loginImgPath);
			ps.setString(27,dm.enterpriseImgPath);
			ps.setString(28,dm.traditionalImgPath);
			ps.setString(29,dm.defaultStyle);
			ps.setString(30,dm.enterpriseAddress);
			ps.setString(31,dm.enterprisePhone);
			ps.setString(32,dm.enterpriseLinkman);
			
			ps.setString(33,dm.enterpriseSmallImgPath);

			ps.setString(34,dm.ldap_user_prefix);
			
			ps.setString(35,Util.getStr4Bool(dm.enable_domain_mms)) ;

			ps.setInt(36,dm.daymails);
                        ps.setString(37,dm.sendmail_freq);
                        ps.setInt(38,dm.max_groups);
                        ps.setString(39,Util.getStr4Bool(dm.enable_monitor)) ;
                        ps.setString(40,Util.getStr4Bool(dm.enable_approve)) ;
                        ps.setString(41,Util.getStr4Bool(dm.enable_blacklist)) ;
                        ps.setString(42,Util.getStr4Bool(dm.enable_whitelist)) ;
                        ps.setString(43,Util.getStr4Bool(dm.disable_relay)) ;
                        ps.setString(44,Util.getStr4Bool(dm.enable_domain_netdisk)) ;
						ps.setString(45,Util.getStr4Bool(dm.enable_domain_addressbook)) ;
						ps.setString(46,Util.getStr4Bool(dm.enable_xmpp)) ;
						ps.setString(47,Util.getStr4Bool(dm.default_savedraft)) ;

						//footnote
						if(dm.txtfootnote==null) dm.txtfootnote="";
						if(dm.htmlfootnote==null) dm.htmlfootnote="";
						// Footnotes are stored as bytes in SysConts.New_FileCharSet, which
						// mysqlInit decodes with the same charset.
						ps.setBytes(48,dm.txtfootnote.getBytes(SysConts.New_FileCharSet));	
						ps.setBytes(49,dm.htmlfootnote.getBytes(SysConts.New_FileCharSet));

						ps.setString(50,dm.smail_bind_ip) ;
						// The row is matched by DomainName; the update count is ignored, so if no
						// row matches nothing changes and no error is raised.
						ps.setString(51,dm.DomainName);
				
			ps.executeUpdate();
		 	 			
			ps.close();
			conn.close();
		}
	}	
}
