/*
 * Writes mail-server data into zip archives and reads it back. backup and autoBackup open a stream
 * chain (file, Adler32 checksum, buffer, zip) and write a "meta_info" entry first. They then walk,
 * for each BackupCond, the domain directory under the first maildir and each user directory inside
 * it, choosing entries by file name, the condition flags and ServerConf settings; autoBackup can
 * also append the server's conf directory. divBackup instead flattens the whole maildir through
 * getSubMailFile and splits the output into numbered archives by size. restore extracts entries
 * under the maildir or server path, then reloads restored domains from their domains.xml and
 * re-saves each user's profile and signature; all of these need MailMain.s_config set first, which
 * main does when it is missing.
 */
package dorvetix.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAccountList;
import dorvetix.util.UserProfile;
import dorvetix.util.UserSignature;
import dorvetix.util.UserUtil;
import dorvetix.util.Util;
import dorvetix.web.BackupAdmin;
import dorvetix.web.Domain;
import dorvetix.web.DomainList;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * Has no fields, so calls share state only through the static MailMain and ServerConf settings and
 * through the BackupCond objects passed in, whose bSeqNo divBackup advances.
 */
public class Backup
{
  /**
   * backup user's mail's data to the zipfile, includes account profile signature maildir(with subdir and mails)
   * we must have dorvetix's root privilege to run this function
   * @param lBackupCond
   * @param strBackupFile
   */
  public void backup(List lBackupCond,String strBackupFile) throws Exception
  {
	// Every list element is cast to BackupCond in the loop below, so an element of any other type
	// throws ClassCastException after the archive is already open.
	BackupCond tempBC=null;  
	FileOutputStream f= new FileOutputStream(strBackupFile);
    CheckedOutputStream csum= new CheckedOutputStream(f,new Adler32());
    // Written bytes pass through the zip deflater, then the buffer, then the Adler32 checksum,
    // then the file; the closes at the end run in the same outer-to-inner order so the buffer is
    // flushed before the file closes.
    ZipOutputStream out= new ZipOutputStream(new BufferedOutputStream(csum));
    out.setComment("dorvetix backup at "+new Date().toLocaleString());
	DomainList dl=new  DomainList();
	// backupBC looks up each condition's domain in this list to write its domains.xml entry.
	dl.init(MailMain.s_config.getDomainsPath(),"");
	//	write the backup version info "meta_info"
	ZipEntry ze=new ZipEntry("meta_info");
	// meta_info is the first entry; restore recognises it by name and skips it. Its payload is
	// "dorvetix_backup/" followed by the current epoch milliseconds.
	out.putNextEntry(ze);
	out.write(("dorvetix_backup/"+String.valueOf(System.currentTimeMillis())).getBytes());
	for (int i=0;i<lBackupCond.size();i++)
	{
      tempBC=(BackupCond)lBackupCond.get(i);
      // All conditions write into the same open stream, so each domain becomes a top-level folder
      // of one archive.
      backupBC(dl,tempBC,out);
	}
	out.close();
    csum.close();
    f.close();
  }

  /**
   * this function back up the user's data according to the conditions.(it is called by backup function,you
   * may want to invoke the backup function instead of backupBC function.) 
   * @param dl
   * @param bc
   * @param out
   */
  private void backupBC(DomainList dl,BackupCond bc,ZipOutputStream out) throws Exception
  {
    // Domain data is read only from the first maildir; a domain whose directory is missing or is a
    // plain file returns without adding any entry.
    String strMaildir=MailMain.s_config.getFirstMaildir();		
	String strDomainPath=strMaildir+System.getProperty("file.separator")+bc.domain;
	File fDomain=new File(strDomainPath);
	if (!fDomain.exists()||!fDomain.isDirectory())
	  return;
	//	store the domain info "domains.xml"
	Domain domain=dl.find(bc.domain);
	// Wrapping the single domain's XML in a DOMAINS root lets restore load the file as a
	// one-domain list and take element 0.
	String strXML="<DOMAINS>\r\n";
	strXML+=domain.getXML();
	strXML+="</DOMAINS>";
	// The directory entry "domain/" has exactly one slash, at its end, which is the form restore
	// records as a restored domain name.
	out.putNextEntry(new ZipEntry(bc.domain+"/"));
	out.putNextEntry(new ZipEntry(bc.domain+"/"+"domains.xml"));
	// getBytes uses the platform default charset, so restore must run with a compatible one to
	// read the XML back unchanged.
	out.write(strXML.getBytes());
			
    //	store the users' data
	String userEntry="";
	// Only subdirectories are treated as users here; plain files directly in the domain directory
	// are not archived by this path.
	File[] fUserdir=fDomain.listFiles();
	for (int j=0;j<fUserdir.length;j++)
    {
      if (fUserdir[j].isDirectory())
      {		
        userEntry=bc.domain+"/"+fUserdir[j].getName()+"/";
	    out.putNextEntry(new ZipEntry(userEntry));
	    // A failure inside one user is printed and the loop moves to the next user, so the archive
	    // may hold a partial set of entries for that user.
	    try
	    {		    	
	      backupUser(bc,userEntry,fUserdir[j],out);
	    }
	    catch(Exception euser)
	    {
	      euser.printStackTrace();
	    }
	  }      
    }	
  }

  /**
   * backup each user's  data if it satisfies the condition.(it is called by backupBC function,you
   * may want to invoke the backup function instead of backupUser function.)
   * BackupCond bc: conditional structure
   * String strBaseEntry: baseentry of the zipfile
   * File fUserdir: user's root directory
   * ZipOutputStream out: output zip stream
   */
  private void backupUser(BackupCond bc,String strBaseEntry,File fUserdir,ZipOutputStream out) throws Exception
  {		
    // Sorts each child of the user directory by name: known metadata files are gated by auth type
    // or a condition flag, unknown plain files are copied with no check, and only the "file" and
    // "Maildir" subdirectories are descended.
    File[] fUsersub=fUserdir.listFiles();
    String strUsername=fUserdir.getName();
    String strFilename=null;
	String strTempEntry=null;
	String strMaildirEntry=null;
	String strFolderEntry=null;
	for (int j=0;j<fUsersub.length;j++)
	{	
      strFilename=fUsersub[j].getName();
	  if (fUsersub[j].isFile())
	  {
		// These three files are copied from disk only for auth types 1, 3 and 5; for type 0 they
		// are generated from the loaders at the end of this method instead, and other types get
		// neither.
		if (strFilename.equals("account.xml")||strFilename.equals("profile.xml")||strFilename.equals("signature.xml"))
        {
          if (ServerConf.i_AUTHTYPE==1||ServerConf.i_AUTHTYPE==3||ServerConf.i_AUTHTYPE==5)
          { 
	        strTempEntry=strBaseEntry+strFilename;
	        out.putNextEntry(new ZipEntry(strTempEntry));
	        readWriteFile(fUsersub[j],out);
          }
        }
		else if (strFilename.equals("address.xml")||strFilename.equals("userCommonContacts"))
		{
		  if (bc.bAddressBook) 
		  {
		    strTempEntry=strBaseEntry+strFilename;
	        out.putNextEntry(new ZipEntry(strTempEntry));
		    readWriteFile(fUsersub[j],out);
		  }
		 }
		 else if (strFilename.equals("usedspace")||strFilename.equals("messageid"))
		 {
		   if (bc.bEmail)
 		   {  
		     strTempEntry=strBaseEntry+strFilename;
	         out.putNextEntry(new ZipEntry(strTempEntry));
		     readWriteFile(fUsersub[j],out);
		   }
		 }
		 else
		 {
		   strTempEntry=strBaseEntry+strFilename;
	       out.putNextEntry(new ZipEntry(strTempEntry));
		   readWriteFile(fUsersub[j],out);
		 }
	  }
	  else
	  {
	    // The net disk tree is included only with bNetDisk; files inside its subfolders
	    // additionally need bEmail, while plain files lying directly in "file" are copied without
	    // that check. strFilename is reused below for folder and file names.
	    if (strFilename.equals("file"))
        { 
	      if (bc.bNetDisk)
	      { 
		    strMaildirEntry=strBaseEntry+strFilename+"/";
            out.putNextEntry(new ZipEntry(strMaildirEntry));
	        File[] fFolder=fUsersub[j].listFiles();
	        for(int k=0;k<fFolder.length;k++)
	        {	
              if (fFolder[k].isDirectory())
              {
		        strFilename=fFolder[k].getName();
	            strFolderEntry=strMaildirEntry+strFilename+"/";
		        out.putNextEntry(new ZipEntry(strFolderEntry));
		        if (bc.bEmail)
		        {
		          File[] fMail=fFolder[k].listFiles();
		          for(int n=0;n<fMail.length;n++)
		          {
                    if (fMail[n].isFile())
                    {
                      strFilename=fMail[n].getName();
		              strTempEntry=strFolderEntry+strFilename;
		              out.putNextEntry(new ZipEntry(strTempEntry));
		              readWriteFile(fMail[n],out);
                    }
		          }
		        }
		      }
		      else
		      {
		        strTempEntry=strMaildirEntry+fFolder[k].getName();
                out.putNextEntry(new ZipEntry(strTempEntry));
                readWriteFile(fFolder[k],out);
	          }
	         }
	       }
		}
		else if (strFilename.equals("largefile"))
		{
		  // The largefile directory is skipped entirely by this manual backup.
		  continue; 	
		}
        else if (strFilename.equals("Maildir"))
		{
		    // The Maildir entry and one entry per folder are written regardless of flags, so the
		    // folder layout survives; mails are added only with bEmail, and only files one level
		    // deep in each folder are read.
		    strMaildirEntry=strBaseEntry+strFilename+"/";
            out.putNextEntry(new ZipEntry(strMaildirEntry));
	        File[] fFolder=fUsersub[j].listFiles();
	        for(int k=0;k<fFolder.length;k++)
	        {	
              if (fFolder[k].isDirectory())
              {
		        strFilename=fFolder[k].getName();
	            strFolderEntry=strMaildirEntry+strFilename+"/";
		        out.putNextEntry(new ZipEntry(strFolderEntry));
		        if (bc.bEmail)
		        {
		          File[] fMail=fFolder[k].listFiles();
		          for(int n=0;n<fMail.length;n++)
		          {
                    if (fMail[n].isFile())
                    {
                      strFilename=fMail[n].getName();
		              strTempEntry=strFolderEntry+strFilename;
		              out.putNextEntry(new ZipEntry(strTempEntry));
		              readWriteFile(fMail[n],out);
                    }
		          }
		        }
		      }
		    }
		}      	
      }
	}   	
	// for mysql store the user's account,profile,signature data	
	if (ServerConf.i_AUTHTYPE==0)//MySQL
	{
      // For auth type 0 the three profile entries are built from the loaders' getXML output rather
      // than from disk, and they are written even when no flag is set; restore then writes them
      // back to disk as plain files under the same names.
      String strXML=null;
	  UserAccount ua=new UserAccount();
	  ua.mysqlInit(bc.domain,strUsername,false,null);
	  strXML=ua.getXML();
      strTempEntry=strBaseEntry+"account.xml";
      out.putNextEntry(new ZipEntry(strTempEntry));
      out.write(strXML.getBytes());
	  UserProfile up=new UserProfile();
	  up.mysqlInit(bc.domain,strUsername);
	  strXML=up.getXML();
      strTempEntry=strBaseEntry+"profile.xml";
      out.putNextEntry(new ZipEntry(strTempEntry));
      out.write(strXML.getBytes());
      UserSignature us=new UserSignature();
	  us.mysqlInit(bc.domain,strUsername);
      strXML=us.getXML();
      strTempEntry=strBaseEntry+"signature.xml";
      out.putNextEntry(new ZipEntry(strTempEntry));
      out.write(strXML.getBytes());
	}
  }

  
  /**
   * auto backup user's mail's data to the zipfile, include address book
   * we must have dorvetix's root privilege to run this function
   * @param lBackupCond
   * @param strBackupFile
   */
  public void autoBackup(List lBackupCond,String strBackupFile) throws Exception
  {
	BackupCond tempBC=null;  
	// Same stream chain as backup, but the archive comment marks it as an auto backup and each
	// domain is written by autoBackupBC, which writes no domains.xml entry.
	FileOutputStream f= new FileOutputStream(strBackupFile);
    CheckedOutputStream csum= new CheckedOutputStream(f,new Adler32());
    ZipOutputStream out= new ZipOutputStream(new BufferedOutputStream(csum));
    out.setComment("dorvetix auto backup at "+new Date().toLocaleString());
	DomainList dl=new  DomainList();
	dl.init(MailMain.s_config.getDomainsPath(),"");
	//	write the "meta_info"
	ZipEntry ze=new ZipEntry("meta_info");
	out.putNextEntry(ze);
	out.write(("dorvetix_backup/"+String.valueOf(System.currentTimeMillis())).getBytes());
	
	for (int i=0;i<lBackupCond.size();i++)
	{
      tempBC=(BackupCond)lBackupCond.get(i);
      autoBackupBC(dl,tempBC,out);
	}

	// Failures while adding the conf directory are only printed, so the user data above is still
	// finalised and closed below.
	try{
		if(ServerConf.b_AUTO_BACKUP_SYSCONF)
		{
			//get the base conf path
			String strBaseEntry = MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR; 
			
			// strBaseEntry here is a disk path to the conf directory, not a zip entry name.
			String userEntry = "";
			File confFile = new File(strBaseEntry);
			
			// The "conf/" entry is written before the existence check, so it appears in the
			// archive even when the directory is missing.
			out.putNextEntry(new ZipEntry("conf/"));
			
			// With no conf directory, this branch runs the same finishing calls and closes as the
			// normal end of the method, then returns early.
			if(!confFile.exists()){
				LastAutoBackup.getLastAutoBackup();
				LastAutoBackup.LastAutoBackup();
				out.close();
				csum.close();
				f.close();
				return;
			}
			
			//get the sub file list of the conf direcotry
			java.util.List fileList = getSubConfFile(confFile,"");

			//put the file entry 
			File tmpFile = null;
			Object obj = null;
			// The list alternates names and files: a String opens a new entry and the File after
			// it is copied into that entry. For a file "server.xml" this gives the entry
			// "conf/server.xml" followed by its content.
			for(int j=0;j<fileList.size();j++){
				obj = fileList.get(j);
				tmpFile = null;
				if(obj instanceof File)
					tmpFile = (File)obj;
					
				if(obj instanceof String){
					userEntry = (String)obj;
					out.putNextEntry(new ZipEntry(userEntry));
				} else {
					if(tmpFile!=null&&tmpFile.isFile()){
						try
						{
							readWriteFile(tmpFile,out);
						}
						catch(Exception euser)
						{
							euser.printStackTrace();
						}
					}					
				}					
			}
		}
	} catch (Exception e) {
		e.printStackTrace();		
	}

    // These two calls run after the conf step whether or not b_AUTO_BACKUP_SYSCONF was set.
    LastAutoBackup.getLastAutoBackup();
    LastAutoBackup.LastAutoBackup();
    
	out.close();
    csum.close();
    f.close();
  }

  
  /**
   * this function back up the user's data according to the task set.
   * @param dl
   * @param bc
   * @param out
   */
  private void autoBackupBC(DomainList dl,BackupCond bc,ZipOutputStream out) throws Exception
  {
    // Unlike backupBC, no domains.xml entry is written, and plain files in the domain directory
    // are archived as "domain/name" too.
    String strMaildir=MailMain.s_config.getFirstMaildir();		
	String strDomainPath=strMaildir+System.getProperty("file.separator")+bc.domain;
	File fDomain=new File(strDomainPath);
	if (!fDomain.exists()||!fDomain.isDirectory())
	  return;
	out.putNextEntry(new ZipEntry(bc.domain+"/"));
			
    //	store the users' data
	String userEntry="";
	File[] fUserdir=fDomain.listFiles();
	for (int j=0;j<fUserdir.length;j++)
    {
    	// The outer try catches failures outside autoBackupUser, such as a plain domain-level file
    	// that cannot be read. It logs code 10968 naming user@domain in the configured log
    	// language, then continues with the next entry.
    	try
    	{
	      if (fUserdir[j].isDirectory())
	      {		
	        userEntry=bc.domain+"/"+fUserdir[j].getName()+"/";
		    out.putNextEntry(new ZipEntry(userEntry));
		    // Errors raised inside one user's backup are printed here and do not reach the outer
		    // log call.
		    try
		    {		    	
		      autoBackupUser(bc,userEntry,fUserdir[j],out);
		    }
		    catch(Exception euser)
		    {
		      euser.printStackTrace();
		    }
		  }else{
		    userEntry=bc.domain+"/"+fUserdir[j].getName();
			out.putNextEntry(new ZipEntry(userEntry));
			readWriteFile(fUserdir[j],out);
		  }
    	}catch(Exception euser)
	    {
    		if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
     			MailMain.s_log.log("0",1,10968,"为用户执行备份失败，用户账号("+
	    			fUserdir[j].getName()+"@"+fDomain.getName()+")");
    		else
    			MailMain.s_log.log("0",1,10968,"fail to backup user("+
	    			fUserdir[j].getName()+"@"+fDomain.getName()+")");
	    }	      
    }	
  }

  /**
   * auto backup each user's  data if it satisfies the condition.(it is called by autoBackupBC function,you
   * may want to invoke the autoBackup function instead of autoBackupUser function.)
   * BackupCond bc: conditional structure
   * String strBaseEntry: baseentry of the zipfile
   * File fUserdir: user's root directory
   * ZipOutputStream out: output zip stream
   */
  private void autoBackupUser(BackupCond bc,String strBaseEntry,File fUserdir,ZipOutputStream out) throws Exception
  {		
    // Everything is driven by ServerConf flags; of the condition, only bc.domain is used, for the
    // type 0 loaders.
    File[] fUsersub=fUserdir.listFiles();
    String strUsername=fUserdir.getName();
    String strFilename=null;
	String strTempEntry=null;
	String strMaildirEntry=null;
	String strFolderEntry=null;
	
	for (int j=0;j<fUsersub.length;j++)
	{	
      strFilename=fUsersub[j].getName();
	  
      if (fUsersub[j].isFile())
	  {
		// User metadata files are archived only when b_AUTO_BACKUP_USERINFO is set. Auth types 1
		// to 5 copy them from disk; type 0 regenerates account, profile and signature XML from the
		// loaders and copies the rest. Unlike backupUser, type 0 XML is produced only when the
		// matching file exists on disk.
		if(ServerConf.b_AUTO_BACKUP_USERINFO)
		{
			if(strFilename.equals("account.xml")||strFilename.equals("profile.xml")||
					strFilename.equals("signature.xml")||strFilename.equals("folder.xml")||
					strFilename.equals("module.xml")||strFilename.equals("lastaccess")||
					strFilename.equals("lastchangepassword")||strFilename.equals("lastdelete")||
					strFilename.equals("messageid")||strFilename.equals("usedspace"))
	        {
	          if(ServerConf.i_AUTHTYPE==1||ServerConf.i_AUTHTYPE==3
	        		  ||ServerConf.i_AUTHTYPE==2||ServerConf.i_AUTHTYPE==4
	        		  ||ServerConf.i_AUTHTYPE==5)
	          { 
		        strTempEntry=strBaseEntry+strFilename;
		        out.putNextEntry(new ZipEntry(strTempEntry));
		        readWriteFile(fUsersub[j],out);
	          }
	          else if(ServerConf.i_AUTHTYPE==0)
	          {
	        	  String strXML = null;
	        	  if (strFilename.equals("account.xml")){
	        		  UserAccount ua = new UserAccount();
					  ua.mysqlInit(bc.domain,strUsername,false,null);
					  strXML=ua.getXML();
				      strTempEntry=strBaseEntry+"account.xml";
				      out.putNextEntry(new ZipEntry(strTempEntry));
				      out.write(strXML.getBytes());
	        	  }
	        	  else if (strFilename.equals("profile.xml"))
	        	  {
	        		  UserProfile up = new UserProfile();
					  up.mysqlInit(bc.domain,strUsername);
					  strXML=up.getXML();
				      strTempEntry=strBaseEntry+"profile.xml";
				      out.putNextEntry(new ZipEntry(strTempEntry));
				      out.write(strXML.getBytes());
	        	  }
	        	  else if (strFilename.equals("signature.xml"))
	        	  {
	        		  UserSignature us = new UserSignature();
					  us.mysqlInit(bc.domain,strUsername);
					  strXML=us.getXML();
				      strTempEntry=strBaseEntry+"signature.xml";
				      out.putNextEntry(new ZipEntry(strTempEntry));
				      out.write(strXML.getBytes());
	        	  }
	        	  else{
	        		  strTempEntry=strBaseEntry+strFilename;
			          out.putNextEntry(new ZipEntry(strTempEntry));
			          readWriteFile(fUsersub[j],out);
	        	  }
	          }
	        }
		}
		// The address book follows the server-wide b_AUTO_BACKUP_ADDRESS flag, not
		// bc.bAddressBook.
		if(ServerConf.b_AUTO_BACKUP_ADDRESS){
			if (strFilename.equals("address.xml")||strFilename.equals("userCommonContacts"))
			{
			    strTempEntry=strBaseEntry+strFilename;
		        out.putNextEntry(new ZipEntry(strTempEntry));
			    readWriteFile(fUsersub[j],out);
			}
		}
	  }
	  else
	  {
	    if (strFilename.equals("file"))
        {
	    	// only the net disk root entry is stored, not its files
	    	strMaildirEntry=strBaseEntry+strFilename+"/root/";
            out.putNextEntry(new ZipEntry(strMaildirEntry));
        }
		else if (strFilename.equals("largefile"))
		{
		      // largefile is descended one level: each child of a subdirectory is copied as a
		      // file, and a nested directory there makes readWriteFile throw, ending this user's
		      // backup in autoBackupBC's inner catch.
		      File[] fFolder=fUsersub[j].listFiles();
		        for(int k=0;k<fFolder.length;k++)
		        {	
		        	strMaildirEntry=strBaseEntry+strFilename+"/"+fFolder[k].getName()+"/";
	              if (fFolder[k].isDirectory())
	              {
	                  out.putNextEntry(new ZipEntry(strMaildirEntry));
	            	  File[] lfFolder = fFolder[k].listFiles();

				      for(int m=0; m<lfFolder.length; m++)
				      {
				    	  strTempEntry=strMaildirEntry+lfFolder[m].getName();
			              out.putNextEntry(new ZipEntry(strTempEntry));
			              readWriteFile(lfFolder[m],out);
				      }
			      }
			      else
			      {
			        strTempEntry=strBaseEntry+strFilename+"/"+fFolder[k].getName();
	                out.putNextEntry(new ZipEntry(strTempEntry));
	                readWriteFile(fFolder[k],out);
		          }
		         }
 	    	
		}
        else if (strFilename.equals("logs"))
		{
			  // Only plain files directly in logs are copied; its subdirectories are ignored.
			  strMaildirEntry=strBaseEntry+strFilename+"/";
		 	  out.putNextEntry(new ZipEntry(strMaildirEntry));
			  File[] fFolder=fUsersub[j].listFiles();
			  for(int k=0;k<fFolder.length;k++)
			  {	
			    if (!fFolder[k].isDirectory())
			    {
				  strTempEntry=strMaildirEntry+fFolder[k].getName();
	              out.putNextEntry(new ZipEntry(strTempEntry));
		          readWriteFile(fFolder[k],out);	
			    }
			  }
		}
        else if (strFilename.equals("Maildir"))
		{
		    // only the folder structure is stored, not the mails
		    strMaildirEntry=strBaseEntry+strFilename+"/";
            // Folder entries are written one level deep; files and deeper directories inside
            // Maildir are not visited.
            out.putNextEntry(new ZipEntry(strMaildirEntry));
	        File[] fFolder=fUsersub[j].listFiles();
	        for(int k=0;k<fFolder.length;k++)
	        {	
              if (fFolder[k].isDirectory())
              {
		        strFilename=fFolder[k].getName();
	            strFolderEntry=strMaildirEntry+strFilename+"/";
		        out.putNextEntry(new ZipEntry(strFolderEntry));
		      }
		    }
		}      	
	  }
	}
  }
  
  /**
   * write the file to a out stream
   * @param f
   * @param out
   */
  private void readWriteFile(File f,OutputStream out) throws IOException
  {
    // Copies the whole file in 512-byte chunks into the current zip entry. The input is closed
    // when read returns -1; out is left open so the caller can add further entries.
    byte[] buf= new byte[512];
	int iRead=0;
	FileInputStream fin=new FileInputStream(f);
	do
	{
      iRead=fin.read(buf);
      if (iRead==-1)		
      {
        fin.close();
	    break;
      }
      out.write(buf,0,iRead);
	}while(true);
  }

  /**write the file from the input stream to the disk
          * @param in InputStream zip file input stream
          * @param fout File destination file
          * @throws IOException
       */
  private void readWriteFile(InputStream in,File fout) throws IOException
  {
    // Reads from the ZipInputStream until read returns -1, which marks the end of the current
    // entry, not of the archive, then closes the destination file. FileOutputStream truncates any
    // existing content first.
    byte[] buf= new byte[512];
	int iRead=0;
	FileOutputStream out=new FileOutputStream(fout);
	do
	{
      iRead=in.read(buf);
      if (iRead==-1)		
      {
        out.close();
	    break;
      }
      out.write(buf,0,iRead);
	}while(true);
  }

  /**
   * determine whether the target file lies within the base directory
   * @param base base directory
   * @param target file to check
   */
  private static boolean isInsideDir(File base,File target) throws IOException
  {
    // Canonical paths resolve "." and ".." segments and symbolic links, so an entry such as
    // "a/../../x" is compared by where it really lands.
    String strBase=base.getCanonicalPath();
    String strTarget=target.getCanonicalPath();
    // The base itself counts as inside, so a directory entry that maps exactly onto the base is
    // accepted.
    if (strTarget.equals(strBase))
      return true;
    // Adding the separator stops prefix matches on sibling names: with base "/srv/mail", the
    // target "/srv/mail2/x" does not start with "/srv/mail/" and is rejected.
    if (!strBase.endsWith(File.separator))
      strBase+=File.separator;
    return strTarget.startsWith(strBase);
  }

  /**
   * Restore the backuped file to mailserver
   * we must have dorvetix's root privilege  to run this function
   * @param strBackupFile
   */
  public void restore(String strBackupFile) throws Exception
  {			 	  
    // The checksum stream sits between the file and the zip reader, mirroring the writer chain.
    FileInputStream fin=new FileInputStream(strBackupFile);
    CheckedInputStream csumi= new CheckedInputStream(fin,new Adler32());
	ZipInputStream zin=new ZipInputStream(new BufferedInputStream(csumi));
 
    // Collects names of top-level directory entries, which are treated as restored domains in the
    // two passes after extraction.
    ArrayList alDomain=new ArrayList();
	String strMaildir=MailMain.s_config.getFirstMaildir()+System.getProperty("file.separator");
	
	//get the sysconf dir
	String strSysDir = MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR;
	
    // This buffer is not used for copying; entry data is copied by readWriteFile with its own
    // buffer.
    byte[] buf= new byte[512];
    ZipEntry ze;
    while((ze=zin.getNextEntry())!=null)	
	{
	  String strEntryName=ze.getName();
	  // The meta_info marker entry is skipped, so it is never written to disk by this loop.
	  if ("meta_info".equals(strEntryName))
		continue; 
		
	  String strFilename;
	  
	  //determine if this backup entry is conf info
	  if(strEntryName.startsWith("conf/"))
	  	strFilename = strSysDir+strEntryName;
	  else
	  	strFilename=strMaildir+strEntryName;
	  
	  // Entry names always use "/", so on platforms with a different separator every slash is
	  // replaced before the path is built.
	  if (!System.getProperty("file.separator").equals("/"))
	  	strFilename=Util.replace(strFilename,"/",System.getProperty("file.separator"));
	  
	  File fTemp=new File(strFilename);
	  // The base is chosen by the same "conf/" test as the target path; entries that resolve
	  // outside it are skipped silently.
	  File fBase=new File(strEntryName.startsWith("conf/")?strSysDir:strMaildir);
	  if (!isInsideDir(fBase,fTemp))
		continue;
	  if (ze.isDirectory())
	  {
		// Only names whose first slash is the last character are recorded: "example.org/" gives
		// "example.org", while "example.org/alice/" has its first slash earlier and is not.
		if (strEntryName.indexOf("/")==strEntryName.length()-1)
		  alDomain.add(strEntryName.substring(0,strEntryName.length()-1));
		// mkdirs creates any missing parents, so directory entries can arrive in any order.
		if (!fTemp.exists())
		  fTemp.mkdirs();
	  }
	  else
	  {
	    try
	    {
		  // createNewFile needs the parent directory to exist already, normally from an earlier
		  // directory entry; otherwise the failure is printed and this entry is skipped while the
		  // loop goes on.
		  if (!fTemp.exists())
		    fTemp.createNewFile();
		  readWriteFile(zin,fTemp);
	    }
	    catch(Exception euser)
	    {
	      euser.printStackTrace();
	    }
	  }
	}
    zin.close();
    csumi.close();
    fin.close();
    
    // the restored txtuser file data has not been load into memo, so update it
    if(ServerConf.i_AUTHTYPE==1||ServerConf.i_AUTHTYPE==3||ServerConf.i_AUTHTYPE==5)
 	{
        // For the file-based auth types, the restored user files are loaded into the in-memory
        // user database here.
        UserUtil.dumpTxtUser2UtilDB();
	}

    //delete the meta_info file
    String strMeta_info=MailMain.s_config.getFirstMaildir()+System.getProperty("file.separator")+"meta_info";
    // The loop above never writes meta_info, so this only removes a file of that name already at
    // the maildir root.
    File fTemp=new File(strMeta_info);
    if(fTemp.exists()){
    	fTemp.delete();
    }

	// orgDL is the current domain list; restored domains replace entries of the same name and are
	// then stored according to the auth type.
	DomainList orgDL=new  DomainList();
	orgDL.init(MailMain.s_config.getDomainsPath(),"");
	DomainList tempDL=null;	  
	Domain tempDomain=null;
    for (int i=0;i<alDomain.size();i++)
    {
      String domainName=(String)alDomain.get(i);
      // This reads the domains.xml that backupBC stored inside each domain folder; an auto backup
      // archive contains none.
      String domainsFile=MailMain.s_config.getFirstMaildir()+System.getProperty("file.separator")
            +domainName+System.getProperty("file.separator")+"domains.xml";
      tempDL=new DomainList();
      tempDL.init(domainsFile, "","",true);
      if(tempDL.alDomain.size()>0){
    	  //get the restored domain object
          tempDomain=(Domain)tempDL.alDomain.get(0);   	  
          // Removing first keeps a single entry per domain name when the restored domain is added.
          if(orgDL.find(domainName)!=null){
      	      orgDL.remove(domainName);
          }
          orgDL.alDomain.add(tempDomain);
          // Auth type 0 inserts the domain through mysqlSaveInsert and type 2 through
          // ldapSaveInsert; the file-based types are saved all at once below.
          if(ServerConf.i_AUTHTYPE==0){
              tempDomain.mysqlSaveInsert(true);
          }else if(ServerConf.i_AUTHTYPE==2){
              tempDomain.ldapSaveInsert(true);
          }
      }
  	  fTemp=new File(domainsFile);
    }
    // save the domain list structure to the disk
    if(ServerConf.i_AUTHTYPE==1||ServerConf.i_AUTHTYPE==3||ServerConf.i_AUTHTYPE==5)
 	{
       try
       {
         // Only the file-based auth types write the merged list back to disk; any failure
         // propagates out of restore.
         orgDL.save(null,"new");
       }
       catch(Exception et){ throw et; }
	}

    UserAccountList ual=null;
    UserAccount ua=null;
    UserSignature us=null;

    // Second pass: loads every account of each restored domain and writes its profile again, then
    // reloads the signature from the restored signature.xml.
    for (int i=0;i<alDomain.size();i++)
    {
	  String domainName=(String)alDomain.get(i);
	  
	  tempDomain=orgDL.find(domainName);
	  
	  ual=new UserAccountList();
	  ual.init(domainName,true,2,"",-1,-1,-1,null,null,null);
	  for (int k=0;k<ual.alUserAccount.size();k++)
	  {
		ua=(UserAccount)ual.alUserAccount.get(k);
        ua.saveProfile(true,true);
	    String strUserPath=UserAccount.getSuitUserPath(ua.username, domainName);
		// A user with no resolvable path is skipped for the signature step.
		if(strUserPath!=null)
		{
		  us=new UserSignature();
		  us.init(strUserPath+SysConts.FILE_SEPARATOR+"signature.xml");
		  // Type 0 pushes the signature to the database with mysqlSave; the other types save it
		  // through save.
		  if (ServerConf.i_AUTHTYPE==0)
		  { 
            us.mysqlSave();
		    fTemp=new File(strUserPath+SysConts.FILE_SEPARATOR+"account.xml");
		    fTemp=new File(strUserPath+SysConts.FILE_SEPARATOR+"profile.xml");
		    fTemp=new File(strUserPath+SysConts.FILE_SEPARATOR+"signature.xml");
		  }
		  else if(ServerConf.i_AUTHTYPE==2)
		  {
			us.save();
		  }else{//the default use text file
			us.save();
		  }
		}	
	  }
    }
  }
      
  
  public static void main(String args[])
  {
	//perform auto backup
	try{
		// run alone: the mail-server home is the first argument, the log goes to its logs folder
		if (MailMain.s_config == null && args.length > 0)
		{
			// Only when no configuration is loaded and a server home is given: the config is built
			// from that path and a log is opened in the server's log path. Without an argument,
			// BackupAdmin.autoBackup runs with whatever MailMain already holds.
			MailMain.s_config = new ServerConf();
			MailMain.s_config.conf.put("server.mailserverpath", args[0]);
			MailMain.s_config.setDefaultPath(args[0]);
			ServerConf.setConfig(TMConfig.getTMConfig());
			// The second argument is 1024L*1024*1024, which is 1073741824.
			ixletec.log.GenLog log = new ixletec.log.GenLog("backup", 1024L * 1024 * 1024);
			log.init(ServerConf.getLogPath());
			MailMain.s_log = log;
		}
		//perform backup task
		BackupAdmin.autoBackup();

	} catch (Exception e){
		e.printStackTrace();
	}
  }
  
  
  
  /**
   * Writes the whole first maildir as one or more archives: the first uses strBackupfile, and
   * later parts are named bc.bFilePreFix + bc.bSeqNo + ".zip". Errors are printed rather than
   * thrown.
   */
  public void divBackup(BackupCond bc,String strBackupfile) {
	FileOutputStream f=null;
    CheckedOutputStream csum=null;
	ZipOutputStream out=null;
	DomainList dl=new  DomainList();
	dl.init(MailMain.s_config.getDomainsPath(),"");
	
	String strBackupFile = strBackupfile;
	File bakFile = new File(strBackupFile);
	
	try{
		// The file is created here, so when the maildir check below returns, this path exists but
		// holds no zip entries.
		f=new FileOutputStream(strBackupFile);
		csum=new CheckedOutputStream(f,new Adler32());
		out=new ZipOutputStream(new BufferedOutputStream(csum));
		
	    String strMaildir=MailMain.s_config.getFirstMaildir();
	    File mailData = new File(strMaildir);
	    if ((!mailData.exists())||(!mailData.isDirectory()))
	    	return;
	    
	    //get the sub file list of mailserver maildir direcotry
	    java.util.List fileList = getSubMailFile(mailData,bc,"");
	
		//put the file entry 
		File tmpFile = null;
		String strDomain = "";
		long tmpFileSize = 0;
		String userEntry="";
		Object obj = null;
		
		//	write the backup version info "meta_info"
		ZipEntry ze = new ZipEntry("meta_info");
		// Only the first part gets a meta_info entry; parts opened after a split start directly
		// with data.
		out.putNextEntry(ze);
		out.write(("dorvetix_backup/"+String.valueOf(System.currentTimeMillis())).getBytes());
		
		for(int j=0;j<fileList.size();j++){
			obj = fileList.get(j);
			tmpFileSize = 0;
			if(obj instanceof File)
				tmpFile = (File)obj;
								
			// Directory entry names contribute no size; only a plain file adds its length to the
			// check.
			if(tmpFile!=null&&tmpFile.isFile())
				tmpFileSize = tmpFile.length();
			
			//determine if the file is above the max file size
			//check each file size
			if((bakFile.length()+tmpFileSize)>=bc.bFileSize){
				// The limit is checked against the file length on disk, which excludes bytes still
				// held in the buffer and deflater. Example: bFileSize 1000, 900 bytes on disk and
				// a 200-byte file give 1100, which is at least 1000, so the part is closed and,
				// with prefix "/bak/part" and bSeqNo 3, "/bak/part3.zip" is opened and bSeqNo
				// becomes 4.
				out.close();
				csum.close();
				f.close();
				
				strBackupFile = bc.bFilePreFix+bc.bSeqNo+".zip";
				bc.bSeqNo++;
				
				bakFile = new File(strBackupFile);
			    f=new FileOutputStream(strBackupFile);
				csum=new CheckedOutputStream(f,new Adler32());
				out=new ZipOutputStream(new BufferedOutputStream(csum));
				// When the split falls on a file, its name entry was opened in the previous part,
				// so that name is opened again here and the content is written into the new part.
				if(obj instanceof File)
					out.putNextEntry(new ZipEntry(userEntry));
			}
				
			// Entry names and files alternate in the list, so each File is copied into the entry
			// opened from the name just before it.
			if(obj instanceof String){
				userEntry = (String)obj;
				out.putNextEntry(new ZipEntry(userEntry));
			} else {
				if(tmpFile!=null&&tmpFile.isFile()){
					try
					{
						readWriteFile(tmpFile,out);
					}
					catch(Exception euser)
					{
						euser.printStackTrace();
					}
				}					
			}					
		}
			
		out.close();
	    csum.close();
	    f.close();
			
		}
		catch(IOException e)
		{
			// On an I/O error the zip stream and the file are closed, each in its own try so one
			// failed close does not skip the other.
			e.printStackTrace();
			try{ if(out!=null) out.close(); }catch(IOException ec){}
			try{ if(f!=null) f.close(); }catch(IOException ec){}
		}
  }
  
	/**
	 * get sub file list work only for backup and autobackup function
	 * @param baseDir
	 * @param bc 			backup condition object
	 * @param userEntry 	the base user entry for the backup file
	 * @return
	 */
	public java.util.List getSubMailFile(File baseDir,BackupCond bc,String userEntry)
	{
		// Returns a depth-first list mixing directory entry names (ending in "/"), and for each
		// included file its entry name followed by its File. For a maildir holding
		// example.org/alice/address.xml, the result contains "example.org/", "example.org/alice/",
		// "example.org/alice/address.xml" and that file.
		java.util.List ret = new ArrayList();
		
		String tmpEntry = "";
		StringBuffer sbTmp = new  StringBuffer();

		File[] tmp = baseDir.listFiles();
		String strFilename="";
		for(int i=0;i<tmp.length;i++){
			strFilename = tmp[i].getName();
			
			//package the file
			if(tmp[i].isFile()){
				// The name filters apply at every depth, not only in user directories, so any file
				// with one of these names anywhere in the tree is gated the same way.
				if(strFilename.equals("account.xml")||strFilename.equals("profile.xml")||strFilename.equals("signature.xml")){
					if(ServerConf.i_AUTHTYPE==1||ServerConf.i_AUTHTYPE==3||ServerConf.i_AUTHTYPE==5){
				        ret.add(userEntry+tmp[i].getName());
				        ret.add(tmp[i]);
				    }
		        }else if(strFilename.equals("address.xml")){
					//whether to backup the address book file
					if (bc.bAddressBook){
						// Only address.xml is gated by bAddressBook here; userCommonContacts falls
						// to the last branch and is included with no flag check.
						ret.add(userEntry+tmp[i].getName());
					    ret.add(tmp[i]);
					}
				}else if(strFilename.equals("usedspace")||strFilename.equals("messageid")){
					
					//whether to backup the mail data file
					if (bc.bEmail){
						ret.add(userEntry+tmp[i].getName());
					    ret.add(tmp[i]);
					}
				}else{
					// Any other file, including files in largefile and logs, is included with no
					// flag check.
					ret.add(userEntry+tmp[i].getName());
					ret.add(tmp[i]);
				}
			}
			
			
			//read file recursely
			if (tmp[i].isDirectory()){
				//this folder is not backuped by now
				if (strFilename.equals("root"))
					continue;
				
				//whether to backup the net disk
				if ((strFilename.equals("file"))&&(!bc.bNetDisk))
					continue;
				
				//whether to backup the mail data file
				if ((strFilename.equals("Maildir"))&&(!bc.bEmail))
					continue;
				
				// At the top level the entry is the bare directory name; deeper levels append the
				// name to the parent entry.
				if(userEntry.equals("")){
					tmpEntry = strFilename+"/";
				}else{
					tmpEntry = userEntry+tmp[i].getName()+"/";
				}				

		        // The directory entry is added before its contents, so its name always precedes
		        // its children in the list.
		        ret.add(tmpEntry);

				ret.addAll(getSubMailFile(tmp[i],bc,tmpEntry));
			}
		}
			
		return ret;
	}

	
	/**
	 * get sub file list work only for backup and autobackup function
	 * @param baseDir
	 * @param userEntry 	the base user entry for the backup file
	 * @return
	 */
	public java.util.List getSubConfFile(File baseDir,String userEntry)
	{
		// Lists only plain files directly in baseDir, each name followed by its File;
		// subdirectories are not visited.
		java.util.List ret = new ArrayList();
		
		String tmpEntry = "";
		StringBuffer sbTmp = new  StringBuffer();

		File[] tmp = baseDir.listFiles();
		String strFilename="";
		for(int i=0;i<tmp.length;i++){
			strFilename = tmp[i].getName();
			
			//package the file
			if(tmp[i].isFile()){
				// When the directory itself is named "conf", names get a "conf/" prefix, which
				// restore uses to send those entries under the server path.
				if("conf".equals(baseDir.getName())){
					ret.add(baseDir.getName()+"/"+userEntry+tmp[i].getName());
				} else {
					ret.add(userEntry+tmp[i].getName());
				}
				ret.add(tmp[i]);
			}
		}
			
		return ret;
	}
}
