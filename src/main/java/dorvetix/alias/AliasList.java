/*
 * Keeps the mail server's alias table, which maps names to a user account and an alias type, in
 * one of two stores chosen by ServerConf.i_AUTHTYPE. When it is 0, every read and change goes
 * straight to the database table alias; otherwise an in-memory Hashtable loaded from the alias XML
 * file is used. getAliasList hands out a static cached instance that is reloaded when the file's
 * modification time moves past the time recorded at the last load. In file mode the clear and put
 * methods change only the map, so callers must call save() to write the file. In database mode,
 * txt2db copies the file's entries into the table.
 */
package dorvetix.alias;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import dorvetix.dbpool.DBUtil;
import dorvetix.util.ConfParam;
import dorvetix.util.Param;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

public class AliasList {

	/**
	 * Keyed by alias name exactly as read or put, with no case folding. In database mode it stays
	 * empty unless the file was force-read, and getAlias ignores it there.
	 */
	public Hashtable hsAlias = new Hashtable();
	/**
	 * Path the list was read from. It is set only when getAliasList reaches the file-reading
	 * branch, and save uses it as the target and, with .bk appended, as the backup name.
	 */
	private String m_File = "";
	
	/**
	 * Shared cache returned by getAliasList; it is replaced each time the file is read and parsed
	 * successfully.
	 */
	private static AliasList m_gAliasList = null;
	/**
	 * Modification time of the alias file at the last read, which checkUpdate compares against.
	 */
	private static long m_lLastModified = 0;

	/**
	 * Returns true only in file mode, when the alias file exists and is newer than the recorded
	 * time. A deleted file counts as no change, so the cached list stays in use.
	 */
	private static boolean checkUpdate()
	{
		if( ServerConf.i_AUTHTYPE == 0 )
			return false;
		
    	String aliasFile = MailMain.s_config.getAliasListFile();
    	File f = new File(aliasFile);
    	if( f.exists() == false ) return false;
    	long lLastModified = f.lastModified();
  		if( lLastModified > m_lLastModified ) 
    			return true; //可以更新
    		else
    			return false; //不用更新
	}
	public static AliasList getAliasList()
	{
		return getAliasList( false );
	}
	/**
	 * With bFroceReadFile false, the cached list is returned unless it is missing or stale, and in
	 * database mode an empty list is cached and returned instead of reading the file. With true,
	 * as txt2db passes, both checks are skipped and the file is always read, even in database
	 * mode.
	 */
	private static AliasList getAliasList(boolean bFroceReadFile)
	{
		AliasList al = new AliasList();
		if( !bFroceReadFile )
		{
			if( m_gAliasList == null || checkUpdate() )
				; //需要更新 m_gAliasList
			else 
				return m_gAliasList ; //不需要更新 m_gAliasList
			if( ServerConf.i_AUTHTYPE == 0 )
			{
				m_gAliasList = al; 
				return al;
			}
		}
		
    	String aliasFile = MailMain.s_config.getAliasListFile();
    	al.m_File = aliasFile;
    	File f = new File(aliasFile);
    	if( f.exists() )
    	{
  			// The time is recorded before parsing. If Open below fails, checkUpdate will not retry
  			// the same unchanged file, and the empty list returned is not cached, so any earlier
  			// cache stays in place.
  			m_lLastModified = f.lastModified();
    	}
    	
    	
	    	
	    ConfParam tempCF = new ConfParam( );
	    // A positive result from Open is taken as failure; the list returned then has m_File set
	    // but no entries.
	    if( tempCF.Open( aliasFile ) > 0 )
	    	return al;
	    
		Vector v = tempCF.GetParamVt("alias.alias");
		Param tempParam = null;
    	Alias alias = null;
		Enumeration xenum = v.elements(); 

		String strTemp = "";
		while( xenum.hasMoreElements() )
		{
			tempParam = (Param)xenum.nextElement();
			
			alias = new Alias();
			alias.name = tempParam.getAttribte("name");
			alias.useraccount = tempParam.getAttribte("useraccount");
			// Unknown type strings fall back to TYPE_ALIAS, while a missing type attribute leaves
			// whatever default Alias sets.
			strTemp = tempParam.getAttribte("type");
			if( strTemp != null )
			{
				if( strTemp.equals(Alias.STR_TYPE_ALIAS) )
					alias.type = Alias.TYPE_ALIAS;
				else if( strTemp.equals(Alias.STR_TYPE_SUBSCRIBE) )
					alias.type = Alias.TYPE_SUBSCRIBE;
				else if( strTemp.equals(Alias.STR_TYPE_UNSUBSCRIBE) )
					alias.type = Alias.TYPE_UNSUBSCRIBE;
				else if( strTemp.equals(Alias.STR_TYPE_DEPARTMENT) )
					alias.type = Alias.TYPE_DEPARTMENT;
				else if( strTemp.equals(Alias.STR_TYPE_ADDRESSBOOK ) )
					alias.type = Alias.TYPE_ADDRESSBOOK;
				else
					alias.type = Alias.TYPE_ALIAS;
			}
			// Entries with the same name overwrite each other, so the last one in the file wins.
			al.hsAlias.put( alias.name, alias );
		}
		m_gAliasList = al;
		return al;
	}
	//自动启动时,若用户选择数据库认证,从文本文件导入别名列表
    public static void txt2db()
    {
        // Runs only in database mode; the forced read bypasses the database-mode shortcut in
        // getAliasList.
        if(ServerConf.i_AUTHTYPE != 0  )
        	return ;
        
        AliasList al = getAliasList(true);

		Connection conn = null;
		try
		{
			// Any exception from the connection or an insert stops the import at that row and is
			// ignored; rows already inserted are not removed here.
			conn = DBUtil.getConnection();
		
			String sql = "insert into alias(aliasname,useraccount,aliastype,modifytime) " +
							"values(?,?,?,?)";
			PreparedStatement ps = conn.prepareStatement( sql );
	
			// Every row imported in one run gets the same modifytime.
			long lCur = System.currentTimeMillis();
			Alias alias;
			Enumeration enumx = al.hsAlias.elements();
			while( enumx.hasMoreElements() )
			{
				alias = (Alias)enumx.nextElement();
				if(alias == null)continue;
				ps.setString(1, alias.name );
				ps.setString(2, alias.useraccount );
				ps.setInt(3, alias.type );
				ps.setLong(4, lCur );
				ps.executeUpdate();
			}
			
			ps.close();
		}
		catch( Exception e)
		{
			
		}
		
		try
		{
			if( conn != null )
				conn.close();
		}
		catch( Exception e)
		{
		}
	    return;
    }
	
	/**
	 * Writes the map back to m_File as XML, but only in text-file mode. A failed write is printed
	 * and rethrown to the caller.
	 */
	public void save() throws Exception
	{
		if( ServerConf.i_AUTHTYPE == 0 )
			return ;
		
    	// bBK makes the backup step run once. The loop body always ends in break or a rethrow, so
    	// it runs a single pass.
    	boolean bBK = false;
    	while(true)
    	{		
			try
			{
				File f = new File( m_File );
				
				if( !bBK )
				{
					// Any older backup is deleted and the current file is renamed to m_File.bk, so
					// a write that fails later still leaves the previous contents in the backup.
					String backupfile = m_File + ".bk";
					File fbk = new File(backupfile);
					if(fbk.exists())
						fbk.delete();
					
					if(f.exists())
						f.renameTo(fbk);
					bBK = true;
				}
				
				f = new File( m_File );
				// After a successful rename the file is gone, so this delete only matters when the
				// rename did not happen.
				if( f.exists() )
					f.delete();
				f.createNewFile();
			   
			    StringBuffer sbContent = new StringBuffer();
			 
			    // The XML header and the byte conversion below both use SysConts.New_FileCharSet,
			    // so the declared and actual encodings match.
			    sbContent.append("<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n"); 
			    sbContent.append("<alias>\r\n");
	
				Alias alias ;
				Enumeration enumx = hsAlias.elements();
				while( enumx.hasMoreElements() )
				{
					alias = (Alias)enumx.nextElement();
				
					sbContent.append( alias.getXml() );
				
					sbContent.append("\r\n");
				}
			  
			    sbContent.append("</alias>\r\n");
				
			    // Rewriting the file normally moves its modification time past m_lLastModified, so
			    // the next getAliasList call reloads it from disk.
			    Util.lockWrite(m_File, sbContent.toString().getBytes(SysConts.New_FileCharSet) );
				break;
				
			}catch( Exception e)
			{
				e.printStackTrace();
				throw e;
			}
    	}
	}
	//清除某用户的所有的别名
	public void clearAliasbyUseraccount( String useraccount )
	{
		// Database mode deletes every row for the account exactly as passed, of any type. File
		// mode compares ALIAS and SUBSCRIBE entries ignoring case, and every other type
		// case-sensitively.
		if( useraccount == null )
			return ;
		
		if( ServerConf.i_AUTHTYPE == 0 )
		{
			Connection conn = null;
			PreparedStatement stm = null;
	        try
	    	{
	    		conn = DBUtil.getConnection();
	    		String sql = null;
	    		sql = "delete from alias where useraccount=?";
	    		stm  = conn.prepareStatement( sql );
	    		stm.setString( 1, useraccount );
	    		stm.executeUpdate();
	    	} catch (Exception ex)
	    	{
	    	}
	        
	        try
		     {
		        if(stm!=null)
		        	stm.close();
		     }catch (Exception ex)
		     {
		     }
	
	        try
	        {
	           if( conn != null )
	                conn.close();
	        }catch (Exception ex)
	        {
	        }
	        
	        return ;
		}
		
		//textdb
		Enumeration enumx = hsAlias.elements();
		// Matching names are collected first and removed after the walk, so the table is not
		// changed while it is being enumerated. The removal stays in memory until save().
		ArrayList alDelete = new ArrayList();
		Alias al ;
		while( enumx.hasMoreElements() )
		{
			al = (Alias)enumx.nextElement();
			if( al.type == Alias.TYPE_ALIAS || al.type == Alias.TYPE_SUBSCRIBE || al.type == Alias.TYPE_SUBSCRIBE )
			{
				if( al.useraccount.toLowerCase().equals( useraccount.toLowerCase() ) )
					alDelete.add( al.name );
			}
			else
				if( al.useraccount.equals( useraccount ) )
					alDelete.add( al.name );
		}
		
		for( int i = 0; i < alDelete.size(); i++ )
		{
			String strKey = (String)alDelete.get(i);
			hsAlias.remove( strKey );
		}
	}
	//清除某别名
	public void clearAliasbyName( String name )
	{
		if( name == null )
			return ;
		// The name is lower-cased before both the SQL delete and the map comparison. In file mode,
		// clearAliasbyName("Sales") looks for sales, so an entry stored as Sales is not removed.
		name = name.toLowerCase();
		
		if( ServerConf.i_AUTHTYPE == 0 )
		{
			Connection conn = null;
			PreparedStatement stm = null;
	        try
	    	{
	    		conn = DBUtil.getConnection();
	    		String sql = null;
	    		sql = "delete from alias where aliasname=?";
	    		stm  = conn.prepareStatement( sql );
	    		stm.setString( 1, name );
	    		stm.executeUpdate();
	    	} catch (Exception ex)
	    	{
	    	}
	        
	        try
		     {
		        if(stm!=null)
		        	stm.close();
		     }catch (Exception ex)
		     {
		     }
	
	        try
	        {
	           if( conn != null )
	                conn.close();
	        }catch (Exception ex)
	        {
	        }
	        
	        return ;
		}
		
		Enumeration enumx = hsAlias.elements();
		ArrayList alDelete = new ArrayList();
		Alias al ;
		while( enumx.hasMoreElements() )
		{
			al = (Alias)enumx.nextElement();
			// Map keys equal the stored names, so at most one entry matches.
			if( al.name.equals( name ) )
				alDelete.add( al.name );
		}
		
		for( int i = 0; i < alDelete.size(); i++ )
		{
			String strKey = (String)alDelete.get(i);
			hsAlias.remove( strKey );
		}
	}
	//清除某域下所有用户的别名
   	public void clearAliasbyUseraccountByDomain(String domain )
	{
		if( domain == null )
			return ;
		domain = domain.toLowerCase();
		
		if( ServerConf.i_AUTHTYPE == 0 )
		{
			Connection conn = null;
			PreparedStatement stm = null;
	        try
	    	{
	    		conn = DBUtil.getConnection();
	    		String sql = null;
	    		sql = "delete from alias where useraccount like ?" ;
	    		stm  = conn.prepareStatement( sql );
	    		stm.setString( 1, "%@" + domain );
	    		stm.executeUpdate();
	    	} catch (Exception ex)
	    	{
	    	}
	        
	        try
		     {
		        if(stm!=null)
		        	stm.close();
		     }catch (Exception ex)
		     {
		     }
	
	        try
	        {
	           if( conn != null )
	                conn.close();
	        }catch (Exception ex)
	        {
	        }
	        
	        return ;
		}
		
		//文本文件模式
		Enumeration enumx = hsAlias.elements();
		ArrayList alDelete = new ArrayList();
		Alias al ;
		domain = "@" + domain + "@";
		String strTemp = null;
		while( enumx.hasMoreElements() )
		{
			al = (Alias)enumx.nextElement();
			strTemp = al.useraccount + "@";
			strTemp = strTemp.toLowerCase();
			if( strTemp.indexOf( domain ) >= 0 )
				alDelete.add( al.name );
		}

		for( int i = 0; i < alDelete.size(); i++ )
		{
			String strKey = (String)alDelete.get(i);
			hsAlias.remove( strKey );
		}
	}
   	
   	//该函数可以根据别名类型,清除某用户的别名
	public void clearAliasbyUseraccount( String useraccount, int type )
	{
		if( useraccount == null )
			return ;
		// The account is lower-cased up front, so the SQL matches only rows whose useraccount is
		// stored in lower case. In file mode, entries of types other than ALIAS and SUBSCRIBE
		// match only if they are stored in lower case.
		useraccount = useraccount.toLowerCase();
		
		if( ServerConf.i_AUTHTYPE == 0 )
		{
			Connection conn = null;
			PreparedStatement stm = null;
	        try
	    	{
	    		conn = DBUtil.getConnection();
	    		String sql = null;
	    		// The SQL compares aliastype with type as given; the TYPE_ALL handling exists only
	    		// in the file-mode branch below.
	    		sql = "delete from alias where useraccount = ? and aliastype=?";
	    		stm  = conn.prepareStatement( sql );
	    		stm.setString( 1, useraccount );
	    		stm.setInt( 2, type );
	    		
	    		stm.executeUpdate();
	    	} catch (Exception ex)
	    	{
	    	}
	        
	        try
		     {
		        if(stm!=null)
		        	stm.close();
		     }catch (Exception ex)
		     {
		     }
	
	        try
	        {
	           if( conn != null )
	                conn.close();
	        }catch (Exception ex)
	        {
	        }
	        
	        return ;
		}
		
		//文本文件模式
		Enumeration enumx = hsAlias.elements();
		ArrayList alDelete = new ArrayList();
		Alias al ;
		while( enumx.hasMoreElements() )
		{
			al = (Alias)enumx.nextElement();
			if( al.type == Alias.TYPE_ALIAS || al.type == Alias.TYPE_SUBSCRIBE || al.type == Alias.TYPE_SUBSCRIBE )
			{
				if( al.useraccount.toLowerCase().equals( useraccount.toLowerCase() ) )
				{
					// TYPE_ALL removes the account's entries of every type. Any other value
					// removes only entries of that type, and a value outside the known types
					// removes nothing.
					if( type == Alias.TYPE_ALL )
						alDelete.add( al.name );
					else if( type == Alias.TYPE_ALIAS && al.type == Alias.TYPE_ALIAS )
						alDelete.add( al.name );
					else if( type == Alias.TYPE_SUBSCRIBE && al.type == Alias.TYPE_SUBSCRIBE )
						alDelete.add( al.name );
					else if( type == Alias.TYPE_UNSUBSCRIBE && al.type == Alias.TYPE_UNSUBSCRIBE )
						alDelete.add( al.name );
					else if( type == Alias.TYPE_DEPARTMENT && al.type == Alias.TYPE_DEPARTMENT )
						alDelete.add( al.name );
					else if( type == Alias.TYPE_ADDRESSBOOK && al.type == Alias.TYPE_ADDRESSBOOK )
						alDelete.add( al.name );
				}
			}
			else
			{
				if( al.useraccount.equals( useraccount ) )
				{
					if( type == Alias.TYPE_ALL )
						alDelete.add( al.name );
					else if( type == Alias.TYPE_ALIAS && al.type == Alias.TYPE_ALIAS )
						alDelete.add( al.name );
					else if( type == Alias.TYPE_SUBSCRIBE && al.type == Alias.TYPE_SUBSCRIBE )
						alDelete.add( al.name );
					else if( type == Alias.TYPE_UNSUBSCRIBE && al.type == Alias.TYPE_UNSUBSCRIBE )
						alDelete.add( al.name );
					else if( type == Alias.TYPE_DEPARTMENT && al.type == Alias.TYPE_DEPARTMENT )
						alDelete.add( al.name );
					else if( type == Alias.TYPE_ADDRESSBOOK && al.type == Alias.TYPE_ADDRESSBOOK )
						alDelete.add( al.name );
				}
			}
		}
		
		for( int i = 0; i < alDelete.size(); i++ )
		{
			String strKey = (String)alDelete.get(i);
			hsAlias.remove( strKey );
		}
	}
   	//可以带;,分割的多个别名
	public int putAlias( String aliasname, String useraccount, int type )
	{
		if( aliasname == null || useraccount == null )
			return 1;//参数错误
		// Splitting on ; or , lets one call add several names; "a;;b," yields a, an empty piece
		// that is skipped, and b.
		String[] strs = aliasname.split("[;,]");
		if( strs == null )
			return 1;
		for( int i = 0; i < strs.length; i++ )
		{
			if( strs[i].equals("") )
				continue ;
				
			// Every name is checked before anything is written, so one existing name returns 2 and
			// adds none. Names repeated within the same input are not checked against each other.
			if( getAlias( strs[i] ) != null )
				return 2;//别名重名
		}
		
		if( ServerConf.i_AUTHTYPE == 0 )
		{
			int iRet = 0;
			Connection conn = null;
	        try
	    	{
	    		conn = DBUtil.getConnection();
	    		String sql = "insert into alias(aliasname,useraccount,aliastype,modifytime) " +
				"values(?,?,?,?)";
	    		PreparedStatement ps = conn.prepareStatement( sql );
		
				// All names from one call share a modifytime. A failure mid-loop returns 3 with
				// the earlier rows already inserted.
				long lCur = System.currentTimeMillis();
				for( int i = 0; i < strs.length; i++ )
				{
					if( strs[i].equals("") )
						continue ;
					ps.setString(1, strs[i] );
					ps.setString(2, useraccount );
					ps.setInt(3, type );
					ps.setLong(4, lCur );
					ps.executeUpdate();
				}
				
				ps.close();
	    	} catch (Exception ex)
	    	{
	    		iRet = 3;//数据库错误
	    	}
	        
	        try
	        {
	           if( conn != null )
	                conn.close();
	        }catch (Exception ex)
	        {
	        }
	        
	        return iRet;
		}
		
		//文本文件模式
		for( int i = 0; i < strs.length; i++ )
		{
			if( strs[i].equals("") )
				continue ;
			// Names are stored as given, without case folding. In file mode the result lives only
			// in hsAlias until save().
			Alias al = new Alias();
			al.name = strs[i];
			al.useraccount = useraccount;
			al.type = type;
			hsAlias.put( strs[i], al );
		}
		return 0;
	}
	/**
	 * Returns the account of the first piece that resolves, or null when nothing resolves. For
	 * "x;y" with only y defined, it returns y's account.
	 */
	public String getUseraccount( String aliasname )
	{
		if( aliasname == null )
			return null;
		String[] strs = aliasname.split("[;,]");
		if( strs == null )
			return null;
		Alias alias = null;
		for( int i = 0; i < strs.length; i++ )
		{
			if( strs[i].equals("") )
				continue ;
				
			alias = getAlias( strs[i] ) ;
			if( alias != null )
				return alias.useraccount ;
		}
		return null;
	}
	/**
	 * Database mode reads the first matching row and trims both strings; on a database error it
	 * prints the trace and returns null. File mode looks the name up exactly in hsAlias, and
	 * Hashtable.get throws NullPointerException for a null name.
	 */
	public Alias getAlias( String name )
	{
		Alias alias = null;
		
		if( ServerConf.i_AUTHTYPE == 0 )
		{
			Connection conn = null;
			PreparedStatement stm = null;
	        try
	    	{
	    		conn = DBUtil.getConnection();
	    		String sql = null;
	    		
	    		sql = "select  aliasname,useraccount,aliastype from alias where aliasname = ?" ;
	    		stm  = conn.prepareStatement( sql );
	    		stm.setString( 1, name );
	            ResultSet rs = stm.executeQuery();
	            if (rs.next())
	            {
	            	alias = new Alias() ;
	            	alias.name = rs.getString("aliasname");
	            	if( alias.name != null)
	            		alias.name = alias.name.trim();
	            	alias.useraccount = rs.getString("useraccount");
	            	if( alias.useraccount != null)
	            		alias.useraccount = alias.useraccount.trim();
	            	alias.type = rs.getInt("aliastype");
	            }
	            rs.close();
	    	} catch (Exception ex)
	    	{
	    		ex.printStackTrace();
	    	}
	        
	        try
		     {
		        if(stm!=null)
		        	stm.close();
		     }catch (Exception ex)
		     {
		     }
	
	        try
	        {
	           if( conn != null )
	                conn.close();
	        }catch (Exception ex)
	        {
	        }
	        
	        return alias;
		}
		
		alias = (Alias)hsAlias.get( name );
		return alias;
	}
}
