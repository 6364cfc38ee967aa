/*
 * Builds TGUID objects, either by splitting a '#'-separated string or for a netdisk folder.
 */
package ixletec.tguid;

public class TGUIDUtil 
{
	
	//解析tguid
	public static TGUID parseTguid(String strTguid)
	{
		if(strTguid == null)
			return null;
		
		String[] strs = strTguid.split("#");
		
		if(strs == null)
			return null;
		
		// Field 0 is skipped, so "a#doc#bob#42" gives type doc, account bob and id 42; null input
		// or fewer than four fields gives null.
		if(strs.length < 4)
			return null;
		
		TGUID tguid = new TGUID();
		tguid.Id = strs[3];
		tguid.ResourceType = strs[1];
		tguid.UserAccount = strs[2];
		
		return tguid;
	}
	
	public static TGUID getNetdiskTGUID(String owner,String folderid)
	{
		TGUID tguid = new TGUID();
		tguid.UserAccount = owner;
		tguid.Id = folderid;
		tguid.ResourceType = "netdisk";
		
		return tguid;
	}
}
