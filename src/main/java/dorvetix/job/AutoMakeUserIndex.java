/*
 * Scans mail storage on disk, from each maildir root to its domain folders and then to their user
 * folders. For each user it prepares a temp folder named uid@domain with a search subfolder, then
 * hands the user to the shared MakeIndexThreadPool. makeUserIndex passes each name found under a
 * root to makeUserIndex_Domain as a domain. That method looks for the domain under every root and
 * calls makeUserIndex_User for each entry.
 */
package dorvetix.job;

import java.io.File;

import dorvetix.job.intervaltrigger.TrigerAction;
import dorvetix.maildir.MaildirEntry;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserProfile;
import dorvetix.web.MailMain;
import dorvetix.web.UserInfo;

/** 
 * <p>Description: 自动建立用户索引事件</p> 
 */
public class AutoMakeUserIndex extends TrigerAction {
    /**
     * One pool is shared by every user processed through this action instance.
     */
    private MakeIndexThreadPool m_tp = new MakeIndexThreadPool();
    /**
     * 构造函数
     */
    public AutoMakeUserIndex() {        
        super("AutoMakeUserIndex", -1, -1, -1, 0, 1);
    }

    /** 
     * 运行触发的事件
     */
    public void run() {
    }

    private void makeUserIndex()
    {
    	MaildirEntry [] mdes=MailMain.s_config.getMaildirEntrys();
    	if(mdes==null)
			return;
    	for(int u=0;u<mdes.length;++u)
    	{
	        String pathMaildir = mdes[u].m_Path;
	        File fMaildir = new File(pathMaildir);
	        if (!fMaildir.exists() || !fMaildir.isDirectory()) {
	            return;
	        }
	        File[] fsTemp = fMaildir.listFiles();
	        if ( fsTemp != null ) {
	            for (int i = 0; i < fsTemp.length; ++i) {
	                makeUserIndex_Domain(fsTemp[i].getName());
	            }
	        }
    	}
    }
    
    private void makeUserIndex_Domain(String domainName) 
    {
    	MaildirEntry [] mdes=MailMain.s_config.getMaildirEntrys();
    	if(mdes==null)
			return;
    	for(int u=0;u<mdes.length;++u)
    	{
	        // The same domain name is looked up under each root, e.g. roots /a and /b with domain
	        // x give /a/x and /b/x.
	        String pathDomain = mdes[u].m_Path + SysConts.FILE_SEPARATOR + domainName;
	        File fDomain = new File(pathDomain);
	        if (!fDomain.exists() || !fDomain.isDirectory()) {
	            return;
	        }
	        File[] fsTemp = fDomain.listFiles();
	        if ( fsTemp != null ) {
	            for (int i = 0; i < fsTemp.length; ++i) {
	            	try
	            	{
	            		makeUserIndex_User(domainName, fsTemp[i].getName());
	            		// The 100 ms pause paces users one after another; it is skipped when the
	            		// user call throws, and any exception is swallowed so the next user is
	            		// still tried.
	            		Thread.sleep(100);
	            	}
	            	catch(Exception e){            		
	            	}	            	
	            }
	        }
    	}
    }
    private void makeUserIndex_User(String domainName,String userName) throws Exception
    {
		UserInfo userinfo = new UserInfo();		
		userinfo.domain = domainName;
		userinfo.setUid(userName);
		
		userinfo.account = new UserAccount();
		userinfo.profile = new UserProfile(userName,domainName);		
		
		String tempBase = MailMain.s_config.getServerTempPath()+ SysConts.FILE_SEPARATOR + userinfo.getUid()+
							"@"+userinfo.domain;
		File tempfilepath = new File(tempBase);
		if (!tempfilepath.exists() || !tempfilepath.isDirectory()) {
			// mkdir creates only the last folder, so the server temp path itself must already
			// exist; the result is not checked.
			tempfilepath.mkdir();							
		}

		// 建立搜索索引目录
		tempBase += SysConts.FILE_SEPARATOR + "search";
	
	    // The search folder is made after its parent so that the single-level mkdir can succeed.
	    File file = new File(tempBase);
	    if(!file.exists() || !file.isDirectory()) {
			file.mkdir();
	    }
		MakeIndexThread mit = null;
		mit = m_tp.getThread(userinfo,tempBase,tempfilepath);	

    }

}
