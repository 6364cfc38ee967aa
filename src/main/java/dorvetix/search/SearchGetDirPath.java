/*
 * Maps an index key of the form user@domain, split at the first "@", to that user's "index"
 * directory. Returns null for a null key, a key without "@", or a user with no path.
 */
package dorvetix.search;

import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;

import ixletec.lucene.pool.IGetDirPath;

public class SearchGetDirPath implements IGetDirPath
{
	public SearchGetDirPath()
	{
	}

	public String getDirPath( String key )
	{
		if( key == null )
			return null;

		int iIndex = key.indexOf( "@" );
		if( iIndex == -1 )
			return null;
		
		String username = key.substring( 0, iIndex );
		String domain = key.substring( iIndex + 1 );

		String userPath = UserAccount.getSuitUserPath( username, domain );
		if( userPath == null )
			return null;

		return userPath + SysConts.FILE_SEPARATOR + "index";
	}
}
