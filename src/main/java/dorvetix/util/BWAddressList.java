/*
 * Loads one black- or white-style address list from an XML file into memory as BWAddress entries,
 * lets callers look up, filter and delete entries, and writes the whole list back to the same
 * file. The constructor fixes the list type, which chooses both the file name and the element tag
 * prefix. init then resolves the file path from a scope (system, domain, personal or one of
 * several spam-filter lists) and reads ip, address, domain and network elements in that order.
 * save, and each delete method through it, serializes alBWList with getXML into the path init
 * remembered, so init has to run first for save to target a file. findAddress and findBWList only
 * read the in-memory list.
 */
package dorvetix.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import dorvetix.web.Domain;
import dorvetix.web.MailMain;

public class BWAddressList
{
   /**
    * Path resolved by the last init that got far enough to build it; save writes there. It stays
    * empty until then, and a personal lookup that finds no user path returns before setting it.
    */
   private String m_File = "";
   /**
    * Picks the file name among blacklist.xml, sendblacklist.xml and whitelist.xml (any other value
    * falls to whitelist.xml) and is also the root element name and tag prefix, so a type of
    * "blacklist" reads "blacklist.ip", "blacklist.address" and so on.
    */
   public String m_ListType = "";
   /**
    * In-memory entries in load order; public and handed out directly by findBWList, so callers can
    * change it before save.
    */
   public ArrayList alBWList = new ArrayList();
   
   /**
    * Only records the type; nothing is read until init is called.
    */
   public BWAddressList( String ListType )
   {
      this.m_ListType = ListType;
   }
   
   public void init()
   {
      // Shorthand for the server-wide list under the conf directory.
      this.init( "system", null, null );
   }

   /**
    * Resolves the list file from sType plus domain and user name, then appends its entries to
    * alBWList without clearing it, so calling it twice holds each entry twice. Null or empty sType
    * means "system"; an unrecognized one leaves the path empty and that empty path is still
    * opened. For the spam-filter scopes the file depends on sType alone, but the tag prefix still
    * comes from m_ListType.
    */
   @SuppressWarnings("unchecked")
   public void init( String sType, String strDomain, String strUserName )
   {
      String strListFile = "";
      if( sType == null ) 
         sType = "";
      if( sType.equals( "" ) )
         sType = "system";

      if( sType.equals( "system" ) )
      {
         if( m_ListType.equals( "blacklist" ) )
            strListFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "blacklist.xml";
         else if( m_ListType.equals( "sendblacklist" ) )
         	strListFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "sendblacklist.xml";
         else 
            strListFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "whitelist.xml";      
      }
      else if( sType.equals( "domain" ) )
      {
         // Domain scope keeps the three list files directly in the domain's directory, with no
         // conf subfolder.
         if( m_ListType.equals( "blacklist" ) )
            strListFile = Domain.getDomainPath( strDomain ) + SysConts.FILE_SEPARATOR + "blacklist.xml";      
         else if( m_ListType.equals( "sendblacklist" ) )
         	strListFile = Domain.getDomainPath( strDomain ) + SysConts.FILE_SEPARATOR + "sendblacklist.xml";
         else 
            strListFile = Domain.getDomainPath( strDomain ) + SysConts.FILE_SEPARATOR + "whitelist.xml";      
      }
      else if( sType.equals( "personal" ) )
      {
         if( m_ListType.equals( "blacklist" ) )
         {
            // A null user path ends init with the list untouched and m_File not updated.
            strListFile = UserAccount.getSuitUserPath( strUserName, strDomain );
            if( strListFile == null ) 
               return;
            strListFile += SysConts.FILE_SEPARATOR + "blacklist.xml";      
         }
         else if( m_ListType.equals( "sendblacklist" ) )
         {
         	strListFile = UserAccount.getSuitUserPath( strUserName, strDomain );
         	if( strListFile == null ) 
         		return;
         	strListFile += SysConts.FILE_SEPARATOR + "sendblacklist.xml";      
         }
         else 
         {
            strListFile = UserAccount.getSuitUserPath( strUserName, strDomain );
            if( strListFile == null ) 
               return;
            strListFile += SysConts.FILE_SEPARATOR + "whitelist.xml";      
         }
      }
      else if( sType.equals( "spamsource" ) )
         strListFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "spamsourcelist.xml";
      else if( sType.equals( "rblscore" ) )
         strListFile = MailMain.s_config.getRblScoreListFile();
      else if( sType.equals( "contentrblscore" ) )
          strListFile = MailMain.s_config.getContentRblScoreListFile();
      else if( sType.equals( "spamwhitesource" ) )
         strListFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "spamwhitesourcelist.xml";
      else if( sType.equals( "viruswhitesource" ) )
          strListFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "viruswhitesourcelist.xml";
      else if( sType.equals( "doubtrdomain" ) )
          strListFile = MailMain.s_config.getDoubtRdomainListFile();
      else if( sType.equals( "crediblerdomain" ) )
          strListFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "crediblerdomain.xml";
      
      else if( sType.equals( "fdrdmatch" ) )
    	  strListFile = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR + "conf" + SysConts.FILE_SEPARATOR + "fdrdmatchlist.xml";
    	 

      // Recorded before opening, so save targets this path even when Open then stops the load.
      m_File = strListFile;

      ConfParam tempCF = new ConfParam();
      int nRet = tempCF.Open( strListFile );
      // A positive result from Open ends loading with no entries added.
      if( nRet > 0 )
         return;

      // Each element tagged with the list-type prefix becomes one entry; for a whitelist,
      // "whitelist.ip" yields entries with addrtype ip whose value is the element text.
      Vector v = tempCF.GetParamVt( m_ListType + ".ip" );
      Param tempParam = null; 
      Domain domain = null;
      Enumeration xenum = v.elements();
      String strTemp = "";
      BWAddress addr = null;
      while( xenum.hasMoreElements() )
      {
         tempParam = ( Param )xenum.nextElement();

         addr = new BWAddress();
         addr.addrtype = "ip";
         addr.ip = tempParam.ParamValue;
         strTemp = tempParam.getAttribte( "score" );
         // Parsed by Util.getFloat4String; getXML writes the score back only when it is nonzero.
         addr.score = Util.getFloat4String( strTemp );
         addr.dnstype = tempParam.getAttribte( "dnstype" );
         addr.subtest = tempParam.getAttribte( "subtest" );
         addr.id = tempParam.getAttribte( "id" );
         addr.pcre = tempParam.getAttribte( "pcre" );
         addr.contentrbltype = tempParam.getAttribte( "contentrbltype" );
         
         // A missing or empty id is replaced with Util.getSNO, so every loaded entry has an id
         // that deleteIds and findAddress can match.
         if( addr.id == null )
         {
            addr.id = Util.getSNO();
         }
         else if( addr.id.equals("") )
         {
            addr.id = Util.getSNO();
         }
         addr.desc = tempParam.getAttribte( "desc" );
         
         alBWList.add( addr );
      }

      // Address and domain elements are read the same way as ip, differing only in which field
      // holds the element text.
      v = tempCF.GetParamVt( m_ListType + ".address" );
      xenum = v.elements();
      while( xenum.hasMoreElements() )
      {
         tempParam = ( Param )xenum.nextElement();

         addr = new BWAddress();
         addr.addrtype = "address";
         addr.address = tempParam.ParamValue;
         strTemp = tempParam.getAttribte( "score" );
         addr.score = Util.getFloat4String( strTemp );
         addr.dnstype = tempParam.getAttribte( "dnstype" );
         addr.subtest = tempParam.getAttribte( "subtest" );
         addr.id = tempParam.getAttribte( "id" );
         addr.pcre = tempParam.getAttribte( "pcre" );
         addr.contentrbltype = tempParam.getAttribte( "contentrbltype" );
                
         if( addr.id == null )
         {
            addr.id = Util.getSNO();
         }
         else if( addr.id.equals("") )
         {
            addr.id = Util.getSNO();
         }
         
         addr.desc = tempParam.getAttribte( "desc" );
         alBWList.add( addr );
      }
      
      v = tempCF.GetParamVt( m_ListType + ".domain" );
      xenum = v.elements();
      while( xenum.hasMoreElements() )
      {
        tempParam = ( Param )xenum.nextElement();

        addr = new BWAddress();
        addr.addrtype = "domain";
        addr.domain = tempParam.ParamValue;
        strTemp = tempParam.getAttribte( "score" );
        addr.score = Util.getFloat4String( strTemp );
        addr.dnstype = tempParam.getAttribte( "dnstype" );
        addr.subtest = tempParam.getAttribte( "subtest" );
        addr.id = tempParam.getAttribte( "id" );
        addr.pcre = tempParam.getAttribte( "pcre" );
        addr.contentrbltype = tempParam.getAttribte( "contentrbltype" );
        if( addr.id == null )
        {
           addr.id = Util.getSNO();
        }
        else if( addr.id.equals("") )
        {
           addr.id = Util.getSNO();
        }
        addr.desc = tempParam.getAttribte( "desc" );
        alBWList.add( addr );
      }
      
      // Network entries hold their values in ip and netmask child elements instead of element
      // text, and only the id, pcre and desc attributes are read for them.
      v = tempCF.GetParamVt( m_ListType + ".network" );
      xenum = v.elements();
      Param subParam = null;
      String ip = "";
      String netmask = "";
      int iSize = 0;
      while( xenum.hasMoreElements() )
      {
         tempParam = ( Param )xenum.nextElement();

         ip = ""; netmask = "";
         iSize = tempParam.alSubParam.size();
         for( int k = 0; k < iSize; k++ )
         {
            subParam = ( Param )tempParam.alSubParam.get( k );
            // If a child name repeats, the last value wins; a missing child leaves its field
            // empty.
            if( subParam.ElementName.equals( "ip" ) )
            {
               ip = subParam.ParamValue;
            }
            else if( subParam.ElementName.equals( "netmask" ) )
            {
               netmask = subParam.ParamValue;
            }
         }

         addr = new BWAddress();
         addr.addrtype = "network";
         addr.network_ip = ip;
         addr.network_netmask = netmask;

         addr.id = tempParam.getAttribte( "id" );
         addr.pcre = tempParam.getAttribte( "pcre" );
         if( addr.id == null )
         {
            addr.id = Util.getSNO();
         }
         else if( addr.id.equals("") )
         {
            addr.id = Util.getSNO();
         }
         
         addr.desc = tempParam.getAttribte( "desc" );
         alBWList.add( addr );
      }
   }

   /**
    * Serializes the full list and overwrites m_File through Util.lockWrite, encoding in
    * SysConts.New_FileCharSet to match the declaration getXML writes. Any exception is only
    * printed, so callers are not told the write failed.
    */
   public void save()
   {
      try
      {
         String strContent = getXML();
         Util.lockWrite( m_File, strContent.getBytes( SysConts.New_FileCharSet ) );
      }
      catch( Exception e )
      {
         e.printStackTrace();   
      }
   }

   /**
    * Builds the file text with the list type as root element, so init can read it back with the
    * same prefix. Entries lacking an id get one here, which changes the in-memory entry as well.
    */
   private String getXML()
   {
      StringBuffer sbContent = new StringBuffer();
      sbContent.append( "<?xml version=\"1.0\" encoding=\"" + SysConts.New_FileCharSet + "\"?>\r\n" );
      sbContent.append( "<" + m_ListType + ">\r\n" );

      BWAddress addr = null;
      int iSize = alBWList.size();
      String strScore = "";
      for( int k = 0; k < iSize; k++ )
      {
         addr = ( BWAddress )alBWList.get( k );

         strScore = "";
         if( addr.id == null )
         {
            addr.id = "";
         }
         if( addr.id.equals("") )
         {
            addr.id = Util.getSNO();
         }
         strScore = " id=\"" + Util.htmlspecialchars( addr.id, false, false ) + "\"";
         // A score of exactly 0.0 is left out of the file.
         if( addr.score != 0.0 )
         {
            strScore += " score=\"" + addr.score + "\"";
         }
         if( addr.dnstype != null && !addr.dnstype.equals( "" ) )
            strScore += " dnstype=\"" + Util.htmlspecialchars( addr.dnstype, false, false ) + "\"";
         if( addr.subtest != null && !addr.subtest.equals( "" ) )
            strScore += " subtest=\"" + Util.htmlspecialchars( addr.subtest, false, false ) + "\"";
         if( addr.desc != null && !addr.desc.equals( "" ) )
            strScore += " desc=\"" + Util.htmlspecialchars( addr.desc, false, false ) + "\"";
         if( addr.pcre != null && !addr.pcre.equals( "" ) )
             strScore += " pcre=\"" + Util.htmlspecialchars( addr.pcre, false, false ) + "\"";
         if( addr.contentrbltype != null && !addr.contentrbltype.equals( "" ) )
             strScore += " contentrbltype=\"" + Util.htmlspecialchars( addr.contentrbltype, false, false ) + "\"";
         
         // An addrtype outside these four produces no element, so such an entry does not reach the
         // file.
         if( addr.addrtype.equals( "ip" ) )
         {
            sbContent.append( "   <ip " + strScore + ">" + Util.htmlspecialchars( addr.ip, false, false ) + "</ip>\r\n" );
         }
         else if( addr.addrtype.equals( "address" ) )
         {
            sbContent.append( "   <address " + strScore + ">" + 
               Util.htmlspecialchars( addr.address, false, false ) + 
               "</address>\r\n" );
         }
         else if( addr.addrtype.equals( "domain" ) )
         {
            sbContent.append( "   <domain " + strScore + ">" + Util.htmlspecialchars( addr.domain, false, false )
            													+ "</domain>\r\n" );
         }
         else if( addr.addrtype.equals( "network" ) )
         {
            // Written as nested ip and netmask elements, the form that init's network loop reads.
            sbContent.append( "   <network " + strScore + ">\r\n" );
            sbContent.append( "        <ip>" + Util.htmlspecialchars( addr.network_ip, false, false ) + "</ip>\r\n" );
            sbContent.append( "        <netmask>" + Util.htmlspecialchars( addr.network_netmask, false, false ) + "</netmask>\r\n" );
            sbContent.append( "   </network>\r\n" );            
         }
      }
      sbContent.append( "</" + m_ListType + ">" );
      return sbContent.toString();
   }

   public void delete( String[] strAddrs )
   {
      if( strAddrs == null ) 
         return;
      String strTemp = "";
      StringTokenizer stk = null;
      String addrtype = "";
      String addrvalue = "";
      BWAddress addr = null;

      for( int i = 0; i < strAddrs.length; i++ )
      {
         // Turns the characters back into ISO-8859-1 bytes and decodes those as UTF-8, recovering
         // UTF-8 text that arrived read as Latin-1.
         try { strTemp = new String( strAddrs[i].getBytes("ISO-8859-1"), "UTF-8" ); } catch( UnsupportedEncodingException e ) { e.printStackTrace(); }

         // Only the text between the first and second colon becomes the value.
         stk = new StringTokenizer( strTemp, ":" );
         if( stk.hasMoreTokens() )
         {
            addrtype = stk.nextToken();
            addrvalue = stk.nextToken();
         }
         addr = findAddress( addrvalue, addrtype );
         if( addr != null )
         {
            alBWList.remove( addr );
         }
      }
      // Saves even when nothing matched.
      save();      
   }
   
   public void deleteAll()
   {
       // Empties memory, then overwrites the file with an empty root element.
       alBWList.clear();
       save();      
   }
   
   /**
    * Removes by entry id, which init and getXML assign when absent, and saves once after the loop
    * even if nothing was removed.
    */
   public void deleteIds( String[] strIds )
   {
      if( strIds == null ) 
         return;
      String strTemp = "";
      StringTokenizer stk = null;
      BWAddress addr = null;

      for( int i = 0; i < strIds.length; i++ )
      {
         strTemp = strIds[i];
         addr = findAddress( strTemp, "id" );
         if( addr != null )
         {
            alBWList.remove( addr );
         }
      }
      save();      
   }
   
   /**
    * Linear scan returning the first entry whose field for addrtype equals name; network entries
    * match on their network ip, and an unknown addrtype finds nothing. name must not be null once
    * a recognized type meets an entry.
    */
   public BWAddress findAddress( String name, String addrtype )
   {
      BWAddress addr = null;
      int iSize = alBWList.size();
      for( int k = 0; k < iSize; k++ )
      {
         addr = ( BWAddress )alBWList.get( k );
         if( addrtype.equals( "ip" ) )
         {
            if(name.equals( addr.ip ))
              return addr;
         }
         else if( addrtype.equals( "address" ) )
         {
            if(name.equals( addr.address ))
              return addr;
         }
         else if( addrtype.equals( "domain" ) )
         {
            if(name.equals( addr.domain ))
              return addr;
         }
         else if( addrtype.equals( "network" ) )
         {
            if(name.equals( addr.network_ip ))
              return addr;
         }
         else if( addrtype.equals( "id" ) )
         {
            if(name.equals( addr.id ))
              return addr;
         }
      }
      return null;
   }
   
   //API - search for black/white lists
   public ArrayList findBWList( String ip, String address, String domain )
   {
      //默认是全部
      if( (ip==null || "".equals(ip)) && (address==null || "".equals(address)) && (domain==null || "".equals(domain)) )
      {
         // The list itself, not a copy, is returned, so changes to it alter this object.
         return this.alBWList;
      }
      ArrayList resultList = new ArrayList();
      if( this.alBWList != null )
      {
         BWAddress addr = null;
         for( int i=0; i<this.alBWList.size(); i++ )
         {
            addr = (BWAddress) this.alBWList.get( i );
            // Each filter is a substring test, so ip "192.168" matches an entry holding
            // 192.168.1.5. The three filters are checked separately for each entry.
            if( ip != null && !"".equals(ip) && addr != null && addr.ip != null && addr.ip.contains(ip) )
            {
               resultList.add( addr );
            }
            
            if( address != null && !"".equals(address) && addr != null && addr.address != null && addr.address.contains(address) )
            {
               resultList.add( addr );
            }
            
            if( domain != null && !"".equals(domain) && addr != null && addr.domain != null && addr.domain.contains(domain) )
            {
               resultList.add( addr );
            }
         }
      }
      return resultList;
   }
}
