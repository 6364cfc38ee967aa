/*
 * Builds one user's search index as a thread-pool task. run creates a per-user folder and its
 * "search" child under the server temp path, then hands that path and the change table to
 * Engine.makeIndex. It then deletes the child folder. Indexing errors are printed and cleanup
 * errors are ignored.
 */
package dorvetix.search;

import java.io.File;
import java.util.Hashtable;

import dorvetix.threadpool.ThreadRun;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.UserInfo;

public class MakeSearchIndexThreadRun implements ThreadRun
{
	UserInfo m_userinfo = null;
	Hashtable m_hsMailIndexChange = null;
	boolean m_bMakeAll = false;
	public MakeSearchIndexThreadRun( UserInfo userinfo, Hashtable hsMailIndexChange, boolean bMakeAll )
	{
		m_userinfo = userinfo;
		m_hsMailIndexChange = hsMailIndexChange;
		m_bMakeAll = bMakeAll;
	}

	public String getKey()
	{
		return "MakeSearchIndexThreadRun" + m_userinfo.getUseraccount_str();
	}

	public boolean isSameName( ThreadRun tr )
	{
		return true;
	}

	/**
	 * Only a task built with bMakeAll can match, and only another task for the same account. A tr
	 * of a different type throws ClassCastException at the cast.
	 */
	public boolean compare( ThreadRun tr )
	{
		if( !m_bMakeAll )
			return false;
			
		MakeSearchIndexThreadRun mtr = (MakeSearchIndexThreadRun)tr;
		if( mtr.m_userinfo.getUseraccount_str().equals( m_userinfo.getUseraccount_str() ) )
			return true;
		else
			return false;
	}

	public void run()
	{
		String prefix = MailMain.s_config.getServerTempPath();
		String tempBase = prefix + SysConts.FILE_SEPARATOR + m_userinfo.getUid() + "@" + m_userinfo.domain;
		
		File tempfilepath = new File( tempBase );
		// mkdir makes a single level, so the user folder must exist before "search" is created
		// inside it.
		if( !tempfilepath.exists() || !tempfilepath.isDirectory() )
			tempfilepath.mkdir();

		tempBase += SysConts.FILE_SEPARATOR + "search";

		File file = new File( tempBase );
		if( !file.exists() || !file.isDirectory() )
			file.mkdir();

		try
		{
			Engine.makeIndex( m_userinfo, tempBase, m_hsMailIndexChange, false, false, null );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		try
		{
			Util.deleteDir( file );
		}
		catch( Exception e )
		{
		}
	}
}
