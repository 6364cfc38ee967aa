/*
 * Imports network-disk files from one subdirectory per user, where each file holds a few header
 * lines followed by a base64 body. init and getUserPath build and query the same
 * account-to-directory table as the mail importer above, and createUser passes that table to
 * ConvertUtil.createUser. convert reads the folder list from attFolders.ini and creates each
 * listed folder in the user's TFileSet. It then scans the user's directory once per target: files
 * ending in .att go to the root, and files ending in .nts followed by a folder's line index go to
 * that folder. convertNetdiskFile decodes each matching file into a new file under the target path
 * and records it in the file set, which is saved after every file.
 */
package dorvetix.init.convertor;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import dorvetix.init.ConvertUtil;
import dorvetix.io.ReadLineInput;
import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.oa.file.TPath;
import dorvetix.util.Base64Decoder;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;
import dorvetix.web.UserInfo;

public class Convert4WinWebMail_netdisk implements Convertor {
    private String m_path = null;
    private String m_maildirpath = null;
    private String m_cond = null;
    /**
     * Maps a lowercased account to the absolute path of that user's directory; createUser and
     * convert both read it.
     */
    private Hashtable hsUserPath = new Hashtable();

    public Convert4WinWebMail_netdisk() {
    }

    public String getName() {
        return "WinWebMail_netdisk";
    }

    public int createUser(String username, String domain, String defaultPassword) {
        // Delegates to ConvertUtil, passing the account table that init built.
        return ConvertUtil.createUser(hsUserPath, username, domain, defaultPassword);
    }

    public void init(String path, String cond, String defaultdomain, String defaultPassword) {
        m_path = path;
        m_maildirpath = path;
        m_cond = cond;
        hsUserPath.clear();
        File fPath = new File(m_maildirpath);
        if (!fPath.exists() || !fPath.isDirectory()) {
            return;
        }
        Domain defaultDomain = DomainAdmin.getDefaultDomain();
        String strDefaultDomainName = defaultDomain.DomainName;
        if(defaultdomain == null){
            defaultdomain = "";
        }
        if (!defaultdomain.equals("")) {
            strDefaultDomainName = defaultdomain;
        }
        if (!fPath.isDirectory()) {
            return;
        }
        String mailAccount = null;
        File fUsersPaths[] = fPath.listFiles();
        File fUser = null;
        for (int j = 0; j < fUsersPaths.length; j++) {
            fUser = fUsersPaths[j];
            if (!fUser.isDirectory()) {
                continue;
            }
            mailAccount = fUser.getName();
            if (mailAccount.equals(".") || mailAccount.equals("..")) {
                continue;
            }
            if (!mailAccount.contains("@")) { // 没有域名,不是完整的使用帐号
                mailAccount = mailAccount.toLowerCase() + "@" +
                              strDefaultDomainName;
            }
            mailAccount = mailAccount.toLowerCase();
            String strUserPath = fUser.getAbsolutePath();
            hsUserPath.put(mailAccount, strUserPath);
        }
    }

    public Hashtable getUserPath(String domain) {
        if (domain == null) {
            return null;
        }
        Hashtable hsRet = new Hashtable();
        Enumeration enumx = this.hsUserPath.keys(); //用户名@用户域
        String mailAccount = null;
        String strUserPath = null;
        String strDomain = null;
        String strUsername = null;
        while (enumx.hasMoreElements()) {
            mailAccount = (String) enumx.nextElement();
            strUserPath = (String) this.hsUserPath.get(mailAccount);
            strDomain = Util.getDomain(mailAccount);
            strUsername = Util.getUsername(mailAccount);
            // The argument is compared against a lowercased domain, so it must be lowercase to
            // match; the result maps username to directory path.
            if (strDomain.toLowerCase().equals(domain)) {
                hsRet.put(strUsername, strUserPath);
            }
        }
        return hsRet;
    }

    public ConvertResult convert(UserInfo userinfo) {
        String mailAccount = userinfo.getDefaultMailAddress();
        String strUserPath = (String) this.hsUserPath.get(mailAccount);
        ConvertResult cr = new ConvertResult();
        String orgBasePath = null;
        File fOrgPath = null;
        
        orgBasePath = strUserPath;
        fOrgPath = new File(orgBasePath);
        // Each line of this list is read as GBK text, and its first tab-separated field is a
        // folder name; the order of the lines sets the index used in the .nts suffix below.
        String strListFileName = strUserPath + SysConts.FILE_SEPARATOR + "attFolders.ini";
        RandomAccessFile rfList = null;
        TFileSet fs = null;
        try{
        	// If the file set cannot be obtained, fs stays null and the exception is dropped.
        	fs = TFileAdmin.getTFileSet(userinfo.domain, userinfo.getUid());
        }catch(Exception e){
        	
        }
        ArrayList al = new ArrayList();
        try{
        	rfList = new RandomAccessFile(strListFileName,"r");
        	byte[] szSpoolLine = null;
        	LongObj lReadBytes = new LongObj();
        	ByteBuffer bb = new ByteBuffer();
        	byte temp_bs[] = new byte[1024];
            // ReadLine reuses the same counters and buffers for every line; an exception ends the
            // reading and keeps the folders already added, and a missing list file leaves the list
            // empty.
            while((szSpoolLine = ReadLineInput.ReadLine(rfList, false, lReadBytes, bb,temp_bs)) != null){
                String strTemp = new String(szSpoolLine,"gbk");
                StringTokenizer stTokens = new StringTokenizer(strTemp, "\t");
                if (stTokens.hasMoreTokens()) {
                    String strFolderName = stTokens.nextToken();
                    al.add(strFolderName);
                    // Each listed folder is created directly under the root path, given as the
                    // empty string.
                    fs.addPath(userinfo.domain, userinfo.getUid(), "", strFolderName);
                }
            }
            rfList.close();
            rfList = null;
        }catch(Exception e){
        	
        }
        try{
        	if (rfList != null) rfList.close();
        }catch(Exception e){}
        
        String strFolderName = null;
        // Root pass: only names ending in ".att" are imported, into "/". The return codes of these
        // passes are not examined, so every folder pass runs whatever the earlier ones returned.
        convertNetdisk(fs,userinfo, fOrgPath, "/", cr,".+\\.att");
        int iSize = al.size();
        String fileMatch = null;
        for(int i = 0;i < iSize; i++){
        	strFolderName = (String)al.get(i);
        	strFolderName = "/" + strFolderName;
        	// For example, the second line of the list, "Photos", gives i = 1, so a file "x.nts1"
        	// goes to "/Photos", while "x.nts10" does not match, because matches requires the
        	// whole name to fit.
        	fileMatch = ".+\\.nts" + i;
        	convertNetdisk(fs,userinfo, fOrgPath, strFolderName,cr,fileMatch);
        }
        
        return cr;
    }
    
    /**
     * Scans the user's top directory and imports the files whose names match fileMatch into
     * foldername. It returns 0 when the scan ends, 1 or 2 when the space check stops it, and 3 on
     * an exception.
     */
    private static int convertNetdisk(TFileSet fs, UserInfo userinfo, File fOrgPath, String foldername, ConvertResult cr,String fileMatch) {
    		    
        try {
            File[] fsmail = fOrgPath.listFiles();
            File tempFile = null;
            String filename = null;
            int iRet = 0;
            boolean bMatch = true;
            for (int i = 0; i < fsmail.length; i++) {
                tempFile = fsmail[i];
                filename = tempFile.getName();
                if (!tempFile.exists() || filename.equals(".") || filename.equals("..")) {
                    continue;
                }
                // The space check runs on every entry, including directories and files that fail
                // the name filter, and a result of 1 or 2 ends the whole scan at once.
                iRet = userinfo.WriteUserSpace_check(tempFile.length(), 1);
                if (iRet == 1) {
                    return 1;
                } else if (iRet == 2) {
                    return 2;
                }
                if (tempFile.isFile()) {
                    bMatch = true;
                    if (fileMatch != null) {
                        if (!filename.matches(fileMatch)) {
                            bMatch = false;
                        }
                    }
                    // Only a return of 0 counts, and the size added is the length of the source
                    // file, not of the decoded content.
                    if (bMatch && convertNetdiskFile(fs, userinfo, tempFile, foldername) == 0) {
                        cr.m_lCurConvertTotalSize += tempFile.length();
                        cr.m_iCurConvertTotalNum++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 3;
        }
        return 0;
    }
    
    /**
     * Decodes one exported file into the folder strFolderName of the file set. It returns 0 when
     * the entry is recorded, 1 when the folder does not exist, and 3 on an I/O error.
     */
    private static int convertNetdiskFile(TFileSet fs, UserInfo userinfo, File tempFile, String strFolderName) {
    	int i = 1;
    	RandomAccessFile raf = null;
    	try{
    		raf = new RandomAccessFile(tempFile,"r");
        	byte[] szSpoolLine = null;
        	LongObj lReadBytes = new LongObj();
        	ByteBuffer bb = new ByteBuffer();
        	byte temp_bs[] = new byte[1024];
        	String strFileName = null;
        	// the file name is taken from the first five header lines
        	while((szSpoolLine = ReadLineInput.ReadLine(raf, false, lReadBytes, bb,temp_bs)) != null){
        		String str = new String(szSpoolLine,"gbk");
        		// E.g. `Content-Disposition: attachment; filename="a.txt"`: indexOf finds "name="
        		// inside "filename=", the text after it is "\"a.txt\"", and StringUtil.supertrim
        		// is given the double quote to remove.
        		if(str.startsWith("Content-Disposition:")){
        			int iIndex = str.indexOf("name=");
        			if(iIndex > 0){
        				strFileName = str.substring(iIndex+5);
        				strFileName = StringUtil.supertrim(strFileName,"\"");
        			}
        		}
        		// The break comes after the fifth line is read, so the body starts after at most
        		// five lines; a Content-Disposition line that appears later is treated as body and
        		// the name stays null.
        		if(i == 5) break;
        		i++;
        	}
        	// The body is everything from the current read position to the end of the file, sized
        	// as an int.
        	int iFileSize = (int)tempFile.length();
        	iFileSize -= (int)raf.getFilePointer();
        	byte[] bsBody = new byte[iFileSize];
        	Base64Decoder b64d = new Base64Decoder();
        	raf.read(bsBody);
        	
    		// When the folder is not in the file set, the source is closed and nothing is written
    		// or recorded.
    		TPath path = fs.findPath_name(strFolderName,"path");
    		if(path == null){
    			raf.close();
    			return 1;
    		}
            String curpath = path.getRealPath();
            String strUploadPath = curpath + SysConts.FILE_SEPARATOR;
            // The decoded content goes into a new file in the folder's real directory, named by
            // Util.getSNO(); that name also becomes the TFile id.
            String randFileName = dorvetix.util.Util.getSNO();
            File fbp = new File(strUploadPath+randFileName);
            RandomAccessFile rafNew = new RandomAccessFile(fbp,"rw");
            long lTempLength = 0;
            try{
            	if(bsBody.length > 0){
            		// strip trailing '.', CR and LF before decoding
            		int iIndex = bsBody.length-1;
	            	// For example, a body ending "QUJD\r\n.\r\n" is cut back to "QUJD". The loop
	            	// never tests index 0, so the first byte is always kept.
	            	while(iIndex > 0){
	            		if(bsBody[iIndex] == '.' || bsBody[iIndex] == 0x0D || bsBody[iIndex] == 0x0A) iIndex--;
	            		else break;
	            	} 
	            	if(iIndex != bsBody.length-1){
	            		byte[] bsNew = new byte[iIndex+1];
	            		System.arraycopy(bsBody,0,bsNew,0,iIndex+1);
	            		bsBody = bsNew;
	            	}
            	}
        		// If decoding or writing throws, the error is only printed, and the entry is still
        		// recorded below with length 0.
        		byte[] bs = b64d.decode(bsBody);
        		rafNew.write(bs);
        		lTempLength = bs.length;
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	rafNew.close();
        	raf.close();
        	// The TFile takes its name and description from the header file name and its length
        	// from the decoded bytes, and it is appended to the folder's list.
        	TFile tf = new TFile();
        	tf.id = randFileName;
        	tf.name = strFileName;
        	tf.desc = strFileName;
        	tf.modifytime = fbp.lastModified();
        	tf.length  = lTempLength;
        	path.alFile.add(tf);
        	// The whole file set is saved after each imported file.
        	fs.save();
    	}catch(Exception e){
    		e.printStackTrace();
    		return 3;
    	}
    	return 0;
    }

    public void close() {
    }

	@Override
	public void init(String path, String cond, String defaultdomain,
			String defaultPassword, String db_driver, String db_url,
			String db_user, String db_pass) {
	}

}
