/*
 * Loads, edits and writes an address book held as a tree of folders and addresses, with this class
 * acting as the root folder. init picks the backing location from domain, user and folder type.
 * initfromfile then fills the tree from an XML file, from a title-mapped CSV file, or from the
 * database when the static dataType is "database". Parsing also mirrors public entries into the
 * address book search store. The find, add, update and delete methods locate folders and addresses
 * by path, full id or sid, change the shared lists and clear the page cache; most of them then
 * call save, which writes XML or CSV according to m_iFileType. Export methods write a folder or a
 * department as CSV or XML to a given file.
 */
package dorvetix.addressbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import dorvetix.address.manager.AddressFolderManager;
import dorvetix.address.manager.impl.AddressFolderManagerImpl;
import dorvetix.addressbook.search.AddressBookBean;
import dorvetix.addressbook.search.AddressBookSearchDB;
import dorvetix.alias.Alias;
import dorvetix.alias.AliasList;
import dorvetix.cache.CachePool;
import dorvetix.i18n.Resource;
import dorvetix.i18n.ResourceManager;
import dorvetix.io.ReadLineInput;
import dorvetix.log.Log;
import dorvetix.util.ByteBuffer;
import dorvetix.util.ConfParam;
import dorvetix.util.FullMailAddress;
import dorvetix.util.LongObj;
import dorvetix.util.MailCoder;
import dorvetix.util.Param;
import dorvetix.util.StringUtil;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.UserAccount;
import dorvetix.util.UserAddrBook;
import dorvetix.util.Util;
import dorvetix.web.Domain;
import dorvetix.web.EditTMConfig;
import dorvetix.web.MailMain;
import dorvetix.web.ServerConf;

/**
 * Extends AddressFolder so the list itself is the root: its alAddress holds root-level addresses
 * and its alAddressFolder the top-level folders, and several add methods fall back to it when no
 * folder matches.
 */
public class AddressList extends AddressFolder{
	/**
	 * Path of the backing file that save writes and checkChange watches; inputFromFile replaces it
	 * after init, so the loaded book is written to a different file.
	 */
	public String m_File = "";
	/**
	 * Directory of the backing file. For personal and domain books it is the resolved path with
	 * its trailing separator cut off; for the public book it is the first mail directory with the
	 * separator kept.
	 */
	public String m_FilePath = "";
	/**
	 * Bare file name, set only for non-public books, to either address.xml or address.csv.
	 */
	public String m_ShortFileName = "";
	/**
	 * Null for the public book; parseAddress uses a null domain together with a null user name to
	 * choose the public search account.
	 */
	public String m_domain = null;
	public String m_username = null;
	/**
	 * Modification time of m_File at the last file load, in milliseconds; it stays 0 when the file
	 * did not exist.
	 */
	public long m_lastModifyTime = 0;

  /**
   * 用于判断地址本存储类型(database/xml)
   */
  public static String dataType = "";

  /**
   * Page cache keyed by caller-chosen strings; the folder add, rename, delete and reference
   * methods clear it so no cached page reflects an older tree.
   */
  private Hashtable m_hsCachePage = new Hashtable();
  /**
   * Used in database mode to add and delete folder tree nodes instead of writing the file.
   */
  private AddressFolderManager addressFolderManager = AddressFolderManagerImpl.getInstance();

  public void putCachePage(String key, AddrPageCacheItem item) {
    m_hsCachePage.put(key, item);
  }

  /**
   * Returns null when no item is stored under the key.
   */
  public AddrPageCacheItem getCachePage(String key) {
    return (AddrPageCacheItem)m_hsCachePage.get(key);
  }

  public void cleanCachePage() {
    m_hsCachePage.clear();
  }

  /**
   * Set during parsing when a folder or address had no id and got one from createId; initfromfile
   * then saves so the generated ids reach the file.
   */
  private boolean m_needUpdate = false;
  /**
   * Values of m_iFileType. init switches to CSV for a public book whose file name ends in .csv,
   * and save chooses XML or CSV output from this value.
   */
  public final static int FileType_XML = 0;
  public final static int FileType_CSV = 1;

  /**
   * Manual run that sets up server configuration and logging by hand and runs inputFromFile. It
   * then imports a CSV file into a list it discards, loads the public book, appends 1000 identical
   * entries to its root and saves it.
   */
  public static void main(String[] argc) {
    try {
      // init reads MailMain.s_config for the mail directory, so the configuration must exist
      // before any list is loaded.
      MailMain.s_config = new ServerConf();
      MailMain.s_config.conf.put("server.mailserverpath", "C:\\turbomail");
      MailMain.s_config.setDefaultPath("C:\\turbomail\\web\\webapps\\ROOT");
      TMConfig tmc = EditTMConfig.getTMConfig();
      ServerConf.i_WM_MAX_ATTACHMENT_SIZE = tmc.WM_MAX_ATTACHMENT_SIZE;
      ServerConf.i_WM_MAX_INACTIVE_INTERVAL = tmc.WM_MAX_INACTIVE_INTERVAL;
      ServerConf.AS_SPAMBOX = tmc.AS_SPAMBOX;
      ServerConf.AV_VIRUSBOX = tmc.AV_VIRUSBOX;
      ServerConf.i_JOB_CLEAN_SPAMVIRUSMSG_INTERVAL = tmc.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL;
      MailMain.m_tmc = tmc;
      MailMain.s_log = new Log("webmail");
      String path = MailMain.s_config.getMailServerPath() + SysConts.FILE_SEPARATOR +
          "logs" + System.getProperty("file.separator");
      MailMain.s_log.init(path);
      inputFromFile("sample.example");
      AddressList al = new AddressList();
      al.initfromOutlookfile(
          null,
          null,
          "e:\\temp\\bigaddr.csv",
          "path|目录|name|姓名|email|电子邮件地址|firstname|姓|lastname|名|mobile|移动电话|telephone|业务电话|postalcode|公司所在地的邮政编码|state_province|公司所在省/自治区|country|公司所在国家/地区|city|公司所在城市|address|办公地点|employment|职务|organization|公司|department|部门",
          "gbk", "public");
      AddressList addrlist = new AddressList();
      // Loads the public book first, so the entries below are appended to its existing contents
      // before save.
      addrlist.init(null, null, "public");
      for (int i = 0; i < 1000; i++) {
        Address addr = new Address();
        // createId gives each copy its own id even though name and email repeat.
        addr.m_id = createId();
        addr.Name = "a1";
        addr.domain = "a.com";
        addr.username = "a1";
        addr.EmailAddress = "a1@a.com";
        addr.First_name = "";
        addr.Last_name = "";
        addr.Organization = "";
        addr.Department = "";
        addr.Address = "";
        addr.City = "";
        addr.Postalcode = "";
        addr.Telephone = "";
        addr.Mobile = "";
        addr.State_province = "";
        addr.Country = "";
        addr.Employment = "";
        addrlist.addAddress_id(addr, "/");
      }
      addrlist.save();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads a GBK text file of whitespace-aligned columns into the public book and writes the result
   * to a fixed XML path. Each line gives a name and a user name, plus an optional folder name; the
   * e-mail address is built as user@domain.
   */
  private static void inputFromFile(String domain) {
    try {
      FileInputStream in = new FileInputStream("e:\\temp\\henan.txt");
      AddressList addrlist = new AddressList();
      addrlist.init(null, null, "public");
      // init loaded the public book from its normal location; replacing m_File makes save write
      // the loaded entries plus the imported ones to the new file.
      addrlist.m_File = "e:\\temp\\address.xml";
      byte[] bs = null;
      String strLine = null;
      while ( (bs = Util.readLine(in)) != null) {
        strLine = new String(bs, "GBK");
        // Columns are separated by runs of at least seven whitespace characters (six, then one or
        // more), so single spaces inside a name stay within that column.
        String tokenstrTemp[] = strLine.split("\\s\\s\\s\\s\\s\\s(\\s)+");
        if (tokenstrTemp == null) {
          break;
        }
        // A line with a single column has no user name and is skipped.
        if (tokenstrTemp.length < 2) {
          continue;
        }
        if (tokenstrTemp.length < 3) {
          Address addr = new Address();
          addr.m_id = createId();
          addr.Name = tokenstrTemp[0];
          addr.domain = domain;
          addr.username = tokenstrTemp[1];
          addr.EmailAddress = tokenstrTemp[1] + "@" + domain;
          addr.First_name = "";
          addr.Jid = "";
          addr.Last_name = "";
          addr.Organization = "";
          addr.Department = "";
          addr.Address = "";
          addr.City = "";
          addr.Postalcode = "";
          addr.Telephone = "";
          addr.Mobile = "";
          addr.State_province = "";
          addr.Country = "";
          addr.Employment = "";
          addrlist.addAddress_id(addr, "/");
          continue;
        }
        String pathName, folderid;
        // The third column names a top-level folder. When lookup fails, the folder is added
        // through addAddressFolder, which also saves in file mode, and is then looked up again so
        // that tempFolder is the stored instance.
        pathName = "/" + tokenstrTemp[2];
        AddressFolder tempFolder = addrlist.findAddressFolder(pathName);
        if (tempFolder == null) {
          addrlist.addAddressFolder("/", tokenstrTemp[2]);
          tempFolder = addrlist.findAddressFolder(pathName);
        }
        // addAddress_id resolves folders by full id, so the folder's full id is passed rather than
        // its name.
        folderid = tempFolder.getFullId();

        Address addr = new Address();
        addr.m_id = createId();
        addr.Name = tokenstrTemp[0];
        addr.domain = domain;
        addr.username = tokenstrTemp[1];
        addr.EmailAddress = tokenstrTemp[1] + "@" + domain;
        addr.First_name = "";
        addr.Jid = "";
        addr.Last_name = "";
        addr.Organization = "";
        addr.Department = "";
        addr.Address = "";
        addr.City = "";
        addr.Postalcode = "";
        addr.Telephone = "";
        addr.Mobile = "";
        addr.State_province = "";
        addr.Country = "";
        addr.Employment = "";
        addrlist.addAddress_id(addr, folderid);
      }
      addrlist.save();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reloads when the file is newer than the load, or has been written since a load that found
   * none. Database loads never set m_File, so they are never reloaded here.
   */
  public void checkChange() {
    boolean bNeedChange = false;
    if (m_File != null && !m_File.equals("")) {
      File f = new File(m_File);
      if (f.exists()) {
        if (f.lastModified() > m_lastModifyTime) {
          bNeedChange = true;
        }
      }
    }
    if (bNeedChange == true) {
      init(m_domain, m_username, m_foldertype);
    }
  }

  /**
   * Loads with the XML file type; the four-argument init is the one to call for CSV.
   */
  public void init(String domain, String username, String foldertype) {
	  init(domain, username, foldertype, 0);
  }
  /**
   * Format of the backing file. Each init call resets it to the caller's type before the
   * public-book check may switch it to CSV.
   */
  public int m_iFileType = FileType_XML;
  /**
   * Resolves the backing file and loads it. The location starts at the first mail directory; a
   * domain replaces it with the domain directory, and a user name then replaces that with the
   * user's directory. A public folder type ignores all of these and uses the configured public
   * address file. For example, a personal XML book for user u in domain d ends up as the user
   * directory plus address.xml.
   */
  public void init(String domain, String username, String foldertype, int iFileType) {
	m_iFileType =iFileType;
    m_domain = domain;
    m_username = username;
    m_foldertype = foldertype;
    String strListFile = "";
    // 建立默认根目录		
    strListFile = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR;

    // 当读取的不是公用地址薄的情况
    if (domain != null) {
      // 当只提供了域名domain 的情况
      strListFile = Domain.getDomainPath(domain) + SysConts.FILE_SEPARATOR;
    }

    if (username != null) { //当读取的用户个人地址薄
      strListFile = UserAccount.getSuitUserPath(username, domain);
      // 如果没有找到对应的用户目录							
      if (strListFile == null) {
        // With no user directory found, nothing is loaded and the lists keep whatever they held.
        return;
      }
      strListFile = strListFile + SysConts.FILE_SEPARATOR;
    }
    
    // foldertype must not be null here, since equals is called on it.
    if (foldertype.equals("public")) {
      strListFile = UserAddrBook.getPublicAddressFile();
      // A public file ending in .csv is read and written as CSV, whatever iFileType was passed.
      if (strListFile.endsWith(".csv"))
    	  m_iFileType = FileType_CSV;
      m_FilePath = MailMain.s_config.getFirstMaildir() + SysConts.FILE_SEPARATOR;
    }
    else
    {
    	// Drops the trailing separator added above before the file name is appended to
    	// strListFile; for example "/mail/d/u/" becomes "/mail/d/u".
    	m_FilePath=strListFile.substring(0,strListFile.length()-1);
    	if (m_iFileType == FileType_XML)
    	{
            m_ShortFileName = "address.xml";
    	    strListFile += "address.xml";
    	}
    	else
    	{
            m_ShortFileName = "address.csv";
    	    strListFile += "address.csv";
    	}
    }
    initfromfile(domain, username, strListFile, foldertype);
  }

  /**
   * 根据导出名称查找字段名
   * @param alMap
   * @param outputname
   * @return
   */
  private String findFieldnameFromOutputname(ArrayList alMap, String outputname) {
    FormatPair fp = null;
    for (int i = 0; i < alMap.size(); i++) {
      fp = (FormatPair) alMap.get(i);
      if (fp.m_OutputName.equals(outputname)) {
        return fp.m_FieldName;
      }
    }
    return null;
  }

  /**
   * Positional CSV import with no folder type; see the seven-argument overload.
   */
  public void initfromNormalfile(String domain, String username,
      String strListFile, ArrayList alField, int iIgnoreLines, String incharset) {
    initfromNormalfile(domain, username, strListFile, alField, iIgnoreLines,
        incharset, null);
  }

  /**
   * Walks every folder below the root, depth first, registers each folder's MailAddress in the
   * global alias list as an address-book alias pointing at the folder id, and then saves the alias
   * list. Root-level addresses are not touched, and a failing save is ignored.
   */
  public void updateAliaslist() {
    AliasList aliaslist = null;
    aliaslist = AliasList.getAliasList();
    AddressFolder af = null;
    int iSize = alAddressFolder.size();
    for (int i = 0; i < iSize; i++) {
      af = (AddressFolder) alAddressFolder.get(i);
      updateSubFolderAliaslist(aliaslist, af);
    }
    try
	{
    	aliaslist.save();
	}
	catch (Exception e)
	{
	}
  }

  /**
   * For a folder with a mail address, aliases stored under that address are cleared before the new
   * one is put, so the name ends up pointing at this folder's id. Folders without a mail address
   * are only descended into.
   */
  private void updateSubFolderAliaslist(AliasList aliaslist, AddressFolder af) {
    if (af.MailAddress != null && !af.MailAddress.equals("")) {
      aliaslist.clearAliasbyName(af.MailAddress);
      aliaslist.putAlias(af.MailAddress, af.m_id, Alias.TYPE_ADDRESSBOOK);
    }
    AddressFolder afSub = null;
    int iSize = af.alAddressFolder.size();
    for (int i = 0; i < iSize; i++) {
      afSub = (AddressFolder) af.alAddressFolder.get(i);
      updateSubFolderAliaslist(aliaslist, afSub);
    }
  }

  /**
   * Reads a header-less delimited file where column i maps to the field named alField.get(i); a
   * null entry skips its column and unknown names are ignored. Each record becomes an Address
   * appended to the root list with no id, domain or user set. A null alField loads nothing, and a
   * read error is printed and ends the import with the records already added kept.
   */
  public void initfromNormalfile(String domain, String username,
      String strListFile, ArrayList alField, int iIgnoreLines, String incharset,
      String strFoldertype) {
    try {
      if (alField == null) {
        return;
      }
      RandomAccessFile raf = new RandomAccessFile(strListFile, "r");
      LongObj lo = new LongObj();
      byte[] bs = null;
      int iNum = 1;
      ArrayList alRecord = new ArrayList();
      String str1 = null;
      String strFieldname = null;
      String[] titles;
      Address addr = null;
      String strTemp;
      ByteBuffer bb = new ByteBuffer();
      byte[] temp_bs = new byte[1024];
      while ( (bs = ReadLineInput.ReadLine(raf, false,
          lo, bb, temp_bs)) != null) {
        if (iNum <= iIgnoreLines) {
          iNum++;
          continue;
        }
        strTemp = new String(bs, incharset);
        // Splits on every comma or semicolon with no quote handling; the quotes around each value
        // are trimmed afterwards.
        titles = strTemp.split("[,;]");
        alRecord.clear();
        for (int i = 0; i < titles.length; i++) {
          str1 = titles[i];
          str1 = StringUtil.supertrim(str1, "\"");
          alRecord.add(str1);
        }
        addr = new Address();
        if (strFoldertype != null) {
          addr.m_foldertype = strFoldertype;
        }
        // Stops at the shorter of the field list and the record, so short rows leave the later
        // fields at their defaults.
        for (int i = 0; i < alField.size() && i < alRecord.size(); i++) {
          strFieldname = (String) alField.get(i);
          if (strFieldname != null) {
            if (strFieldname.equals("name")) {
              addr.Name = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("email")) {
              addr.EmailAddress = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("firstname")) {
              addr.First_name = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("jid")) {
              addr.Jid = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("lastname")) {
              addr.Last_name = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("mobile")) {
              addr.Mobile = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("telephone")) {
              addr.Telephone = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("postalcode")) {
              addr.Postalcode = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("state_province")) {
              addr.State_province = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("country")) {
              addr.Country = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("city")) {
              addr.City = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("address")) {
              addr.Address = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("employment")) {
              addr.Employment = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("organization")) {
              addr.Organization = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("department")) {
              addr.Department = (String) alRecord.get(i);
            }
          }
        }
        // With no name column, or an empty one, the name becomes first + " " + last; for example
        // Li and Wei give "Li Wei".
        if (addr.Name.equals("")) {
          addr.Name = addr.First_name + " " + addr.Last_name;
        }
        alAddress.add(addr);
      }
      raf.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Title-mapped CSV import into the root. The empty folderid passed here makes database mode set
   * addressfolderid to "/".
   */
  public void initfromOutlookfile(String domain, String username,
      String strListFile, String strMap, String incharset, String strFoldertype) {
    initfromOutlookfile(domain, username, strListFile, strMap, incharset,
        strFoldertype, "");
  }

  /**
   * Reads a CSV file whose first line holds column titles. Each title is mapped through strMap, a
   * list of field|title pairs, to an Address field, and a title mapped to path names the folder
   * the row goes into. Each row gets a fresh Util.getSNO id plus the given user, domain and folder
   * type. A null map from parseMap loads nothing, and I/O errors are printed and end the import
   * with the rows read so far kept.
   */
  public void initfromOutlookfile(String domain, String username,
      String strListFile, String strMap, String incharset,
      String strFoldertype, String folderid) {
    try {
      ArrayList alMap = parseMap(strMap);
      if (alMap == null) {
        return;
      }
      RandomAccessFile raf = new RandomAccessFile(strListFile, "r");
      LongObj lo = new LongObj();
      byte[] bs = null;
      int iNum = 1;
      ArrayList alTitle = new ArrayList();
      ArrayList alRecord = new ArrayList();
      String str1 = null;
      String strFieldname = null;
      String[] titles;
      Address addr = null;
      String strTemp;
      ByteBuffer bb = new ByteBuffer();
      byte[] temp_bs = new byte[1024];
      while ( (bs = ReadLineInput.ReadLine(raf, false,
          lo, bb, temp_bs)) != null) {
        strTemp = new String(bs, incharset);
        titles = strTemp.split("[,;]");
        if (iNum == 1) {
          // 第一行为标题行
          for (int i = 0; i < titles.length; i++) {
            str1 = titles[i];
            str1 = StringUtil.supertrim(str1, "\"");
            alTitle.add(str1);
          }
          iNum++;
          continue;
        }
        alRecord.clear();
        for (int i = 0; i < titles.length; i++) {
          str1 = titles[i];
          str1 = StringUtil.supertrim(str1, "\"");
          alRecord.add(str1);
        }
        addr = new Address();
        if (strFoldertype != null) {
          addr.m_foldertype = strFoldertype;
        }
        String path = "";
        // Iterates over the titles and stops when the row runs out; values past the last title are
        // dropped.
        for (int i = 0; i < alTitle.size(); i++) {
          if (i >= alRecord.size()) {
            break;
          }
          str1 = (String) alTitle.get(i);
          strFieldname = findFieldnameFromOutputname(alMap, str1);
          if (strFieldname != null) {
            if (strFieldname.equals("name")) {
              addr.Name = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("email")) {
              addr.EmailAddress = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("firstname")) {
              addr.First_name = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("jid")) {
              addr.Jid = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("lastname")) {
              addr.Last_name = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("mobile")) {
              addr.Mobile = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("telephone")) {
              addr.Telephone = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("postalcode")) {
              addr.Postalcode = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("state_province")) {
              addr.State_province = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("country")) {
              addr.Country = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("city")) {
              addr.City = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("address")) {
              addr.Address = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("employment")) {
              addr.Employment = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("organization")) {
              addr.Organization = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("department")) {
              addr.Department = (String) alRecord.get(i);
            }
            else if (strFieldname.equals("path")) {
              path = (String) alRecord.get(i);
            }
          }
        }
        if (addr.Name.equals("")) {
          addr.Name = addr.First_name + " " + addr.Last_name;
        }

        addr.username = username;
        addr.domain = domain;
        addr.m_foldertype = strFoldertype;
        addr.m_id = Util.getSNO();
        // Applies only when dataType is set. A folderid of "/a/b" yields addressfolderid "b", the
        // text after the last slash, while an id of length 0 or 1 yields "/".
        if (!(this.dataType == null || "".equals(this.dataType))) {
          if (folderid.length() > 1) {
            if (folderid.lastIndexOf("/") != -1) {
              addr.addressfolderid = folderid.substring(folderid.lastIndexOf(
                  "/") + 1);
            }
          }
          else {
            addr.addressfolderid = "/";
          }
        }

        // A path value such as "sales/east" is looked up as "/sales/east" through
        // findAddressFolder_fullname_andcreate; a null result leaves the row at the root.
        if (!path.equals("")) {
          AddressFolder af = findAddressFolder_fullname_andcreate("/" + path);
          if (af == null) {
            addr.m_parentFolder = this;
            alAddress.add(addr);
          }
          else {
            addr.m_parentFolder = af;
            af.alAddress.add(addr);
          }
        }
        else {
          addr.m_parentFolder = this;
          alAddress.add(addr);
        }
        // Public rows are also fed to the search store's public list; initfromfile brackets this
        // import with the start and submit calls.
        if (addr.m_parentFolder.m_foldertype.equals("public")) {
          AddressBookSearchDB.ab_initPublicList(addr);
        }
      }
      raf.close();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 初始化；flag为true时不使用数据库方式，从文件读取
   */
  public void initfromfile(String domain, String username, String strListFile,
                           String foldertype) {
    // Passes flag false, so database mode applies when dataType asks for it.
    initfromfile(domain, username, strListFile, foldertype, false);
  }

  /**
   * Loads the tree according to m_iFileType and dataType. CSV files are always read from the file,
   * dataType database with flag false loads from the database, and everything else is parsed as
   * XML. The XML branch clears the lists only after the file has opened, so an open that returns
   * early leaves the previous tree in place.
   */
  public void initfromfile(String domain, String username, String strListFile,
		                   String foldertype, boolean flag) {
    // This branch returns before the database check, so a CSV book is never loaded from the
    // database.
    if (m_iFileType == FileType_CSV) {
      m_File = strListFile;
      File fCsv = new File(strListFile);
      if (fCsv.exists()) {
        m_lastModifyTime = fCsv.lastModified();
      }
      alAddress.clear();
      alAddressFolder.clear();
      // For the public book, the search store's public list is started before the rows and
      // submitted after them, bracketing the per-row ab_initPublicList calls.
      if (m_foldertype.equals("public")) {
        AddressBookSearchDB.ab_startinsertPublicList();
      }
      initfromOutlookfile(
          domain,
          username,
          strListFile,
          "path|目录|name|姓名|email|电子邮件地址|firstname|姓|lastname|名|mobile|移动电话|telephone|业务电话|postalcode|公司所在地的邮政编码|state_province|公司所在省/自治区|country|公司所在国家/地区|city|公司所在城市|address|办公地点|employment|职务|organization|公司|department|部门",
          "gbk", foldertype);

      if (m_foldertype.equals("public")) {
        AddressBookSearchDB.ab_submitPublicList();
      }
      return;
    }
    
    /**
     * 数据库方式设置
     */
  	if (!(this.dataType == null || "".equals(this.dataType)) &&
  		this.dataType.equals("database") && !flag) {
  		initDatabase("/", domain, username, foldertype);
  		processRef_root();
  		return;
  	}

    // m_File and m_lastModifyTime are recorded before the open, so checkChange does not reload a
    // file that failed to open until that file changes again.
    m_File = strListFile;
    File f = new File(strListFile);
    if (f.exists()) {
      m_lastModifyTime = f.lastModified();
    }

    ConfParam tempCF = new ConfParam();
    // A positive result from Open returns at once, leaving the tree as it was.
    if (tempCF.Open(strListFile) > 0) {
      return;
    }

    // 取得所有addresslist.address
    Vector v = tempCF.GetParamVt("addresslist.address");
    Param tempParam = null;
    Enumeration xenum = v.elements();
    String strTemp = "";
    // Top-level address elements belong to the root folder itself.
    alAddress.clear();
    while (xenum.hasMoreElements()) {
      tempParam = (Param) xenum.nextElement();
      parseAddress(tempParam, alAddress, domain, username, this);
    }

    v = tempCF.GetParamVt("addresslist.folder");
    xenum = v.elements();
    strTemp = "";
    AddressFolder addrfolder = null;
    Param subParam = null;
    alAddressFolder.clear();
    int iSize = 0;
    while (xenum.hasMoreElements()) {
      tempParam = (Param) xenum.nextElement();
      addrfolder = parseFolder(tempParam, domain, username, this, foldertype);
      // A folder with an empty name is not attached to the tree.
      if (!addrfolder.m_FolderName.equals("")) {
          alAddressFolder.add(addrfolder);
      }
    }	
	  
    // References can point at any folder, so they are resolved only after the whole tree has been
    // built.
    processRef_root();
    // Writes back ids generated by createId during parsing. With dataType database, which reaches
    // this point only when flag is true, nothing is written.
    if ((this.dataType == null || "".equals(this.dataType) ||
        !this.dataType.equals("database")) && m_needUpdate) {
      save();
    }
  }

  /**
   * 从xml字符串初始化
   */
  public void initfromString(String domain, String username, String strXml,
                             String foldertype) {
    ConfParam tempCF = new ConfParam();
    if (tempCF.OpenString(strXml) > 0) {
      return;
    }
    // 取得所有addresslist.address
    Vector v = tempCF.GetParamVt("addresslist.address");
    Param tempParam = null;
    Enumeration xenum = v.elements();
    String strTemp = "";
    alAddress.clear();
    while (xenum.hasMoreElements()) {
      tempParam = (Param) xenum.nextElement();
      parseAddress(tempParam, alAddress, domain, username, this);
    }

    v = tempCF.GetParamVt("addresslist.folder");
    xenum = v.elements();
    strTemp = "";
    AddressFolder addrfolder = null;
    Param subParam = null;
    alAddressFolder.clear();
    int iSize = 0;
    while (xenum.hasMoreElements()) {
      tempParam = (Param) xenum.nextElement();
      addrfolder = parseFolder(tempParam, domain, username, this, foldertype);
      if (!addrfolder.m_FolderName.equals("")) {
          alAddressFolder.add(addrfolder);
      }
    }
    processRef_root();
  }

  /**
   * Builds one folder from its element attributes, then recursively from its folder and address
   * children; other child elements are ignored. In database mode every folder gets a fresh
   * Util.getSNO id and the stored id is discarded. Otherwise a missing or empty id is replaced by
   * createId and the list is marked for saving.
   */
  private AddressFolder parseFolder(Param curParam, String domain,
                                    String username, AddressFolder parentaf,
                                    String foldertype) {
    int iSize = curParam.alSubParam.size();
    AddressFolder addrfolder = new AddressFolder();
    addrfolder.m_parentFolder = parentaf;
    addrfolder.m_FolderName = (String) curParam.Attributes.get("name");
    addrfolder.m_id = (String) curParam.Attributes.get("id");
    addrfolder.MailAddress = (String) curParam.Attributes.get("mailaddress");
    addrfolder.receivecond = (String) curParam.Attributes.get("receivecond");
    addrfolder.m_reffolderid = (String) curParam.Attributes.get("reffolderid");
    // Normalised to "" when the attribute is absent.
    if (addrfolder.m_reffolderid == null) {
      addrfolder.m_reffolderid = "";
    }
    addrfolder.m_foldertype = foldertype;
    if (!(this.dataType == null || "".equals(this.dataType)) &&
        this.dataType.equals("database")) {
      addrfolder.m_id = Util.getSNO();
    }
    else {
      if (addrfolder.m_id == null) {
      	this.m_needUpdate = true;
        addrfolder.m_id = "";
      }
      if (addrfolder.m_id.equals("")) {
        this.m_needUpdate = true;
        addrfolder.m_id = createId();
      }
    }

    Param subParam = null;
    for (int k = 0; k < iSize; k++) {
      subParam = (Param) curParam.alSubParam.get(k);
      if (subParam.ElementName.equals("folder")) {
        AddressFolder subFolder = parseFolder(subParam, domain, username, addrfolder, foldertype);
        // Child folders take this list's folder type, which overrides the foldertype argument
        // passed down to parseFolder.
        subFolder.m_foldertype = this.m_foldertype;
        if (subFolder != null) {
            addrfolder.alAddressFolder.add(subFolder);
        }
      }
      else if (subParam.ElementName.equals("address")) {
        parseAddress(subParam, addrfolder.alAddress, domain, username,
                     addrfolder);
      }
    }
    return addrfolder;
  }

  /**
   * When false, parsing skips the per-address search-store update and folder deletion skips
   * search-store removals; the public ab_add call at the end of parseAddress still runs.
   */
  public boolean m_bUpdateAddressBookSearchDB = true;

  /**
   * Creates one Address from an address element whose child elements carry the fields by name. It
   * then derives a display form of the e-mail, assigns an id, appends the address to al when its
   * name is non-empty, and mirrors the entry into the address book search store.
   */
  private void parseAddress(Param tempParam, ArrayList al, String domain,
		                    String username, AddressFolder parentaf) {
    String strTemp = "";
    Address addr = null;
    Param subParam = null;
    int iSize = 0;
    addr = new Address();
    addr.m_parentFolder = parentaf;
    iSize = tempParam.alSubParam.size();
    for (int k = 0; k < iSize; k++) {
      subParam = (Param) tempParam.alSubParam.get(k);

      // The islist attribute of the address element sets the flag; an islist child element also
      // sets it from its text, ignoring case.
      String isList = tempParam.getAttribte("islist");
      if ("true".equals(isList)) {
        addr.isList = true;
      }
      else {
        addr.isList = false;
      }
      if (subParam.ElementName.equals("name")) {
        addr.Name = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("email")) {
        addr.EmailAddress = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("first_name")) {
        addr.First_name = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("jid")) {
          addr.Jid = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("last_name")) {
        addr.Last_name = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("organization")) {
        addr.Organization = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("department")) {
        addr.Department = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("address")) {
        addr.Address = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("city")) {
        addr.City = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("postalcode")) {
        addr.Postalcode = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("telephone")) {
        addr.Telephone = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("mobile")) {
        addr.Mobile = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("state_province")) {
        addr.State_province = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("country")) {
        addr.Country = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("employment")) {
        addr.Employment = subParam.ParamValue;
      }
      else if (subParam.ElementName.equals("islist")) {
        if ("true".equalsIgnoreCase(subParam.ParamValue)) {
          addr.isList = true;
        }
        else {
          addr.isList = false;
        }
      }
      else if (subParam.ElementName.equals("id")) {
        addr.m_id = subParam.ParamValue;
      }
    }
    FullMailAddress fma = null;
    fma = MailCoder.ParseMailFullAddress(addr.EmailAddress);
    if (fma == null) {
      addr.EmailAddress_x = addr.EmailAddress;
    } else {
      if (fma.m_sName == null) {
        fma.m_sName = "";
      }
      if (fma.m_sName.equals("")) {
        StringBuffer sb = new StringBuffer();
        sb.append("\"");
        sb.append(StringUtil.supertrim(addr.Name,"\""));				
        sb.append("\" <");
        sb.append(fma.m_sAddress);
        sb.append(">");
        addr.EmailAddress_x = sb.toString();
      }
      else {
        addr.EmailAddress_x = addr.EmailAddress;
      }
    }
	    
    // Database mode always issues a fresh Util.getSNO id. File mode keeps the stored id, fills a
    // missing one with createId and marks the list for saving.
    if (!(this.dataType == null || "".equals(this.dataType)) &&
        this.dataType.equals("database")) {
      addr.m_id = Util.getSNO();
    }
    else {
      if (addr.m_id == null) {
        addr.m_id = "";
      }
      if (addr.m_id.equals("")) {
        addr.m_id = createId();
        this.m_needUpdate = true;
      }
    }
    addr.domain = domain;
    addr.username = username;
    addr.m_foldertype = this.m_foldertype;
    // Entries with an empty name are not added to the folder.
    if (!addr.Name.equals("")) {
      al.add(addr);
    }
    // 更新地址本搜索数据库
    String foldertype = "";
    
    if (this.m_bUpdateAddressBookSearchDB) {
      // The search account and type come from the book's owner. No user and no domain gives
      // public/public, a domain alone gives the domain name with type domain, and a user gives
      // user@domain with type personal.
      String absAccount = "";
      if (username == null) {
        absAccount = "public";
        foldertype = "public";
        if (domain != null) {
          absAccount = domain;
          foldertype = "domain";
        }
      }
      else {
        absAccount = username + "@" + domain;
        foldertype = "personal";
      }
      String emailArr[] = addr.EmailAddress_x.split("[,;]");
      Resource resource = null;
      resource = ResourceManager.m_DefResource;
      // The organisation label is the localized text for addressbook.<type>address followed by the
      // parent folder's full name.
      String orgName = resource.getString("addressbook." + foldertype +
                                          "address") + parentaf.getFullName();
      for (int i = 0; i < emailArr.length; i++) {
        AddressBookBean abb = new AddressBookBean();
        abb.setUserAccount(Util.getCleanAddress(emailArr[i]));
        abb.setAccount(absAccount);
        abb.setName(addr.Name);
        abb.setAddress(emailArr[i]);
        abb.setOrgname(orgName);
        // 只有公共地址本才同步到数据库内
        if (addr.m_parentFolder.m_foldertype.equals("public")) {
          AddressBookSearchDB.update(abb);
        }
      }
    }
    if (addr.m_parentFolder.m_foldertype.equals("public")) {
      AddressBookSearchDB.ab_add("public", addr);
    }
  }

  /**
   * Writes the whole tree in the current file type: as XML through getXML, or as CSV through the
   * CSV export with the fixed field map, GBK encoding and this list as the folder.
   */
  public void save() {
  	if (m_iFileType == FileType_XML)
  	{
        StringBuffer sbContent = getXML();
        save(sbContent, false);
  	}else
  	{
  		outputOutlook(m_File,"gbk",
                "path|目录|name|姓名|email|电子邮件地址|firstname|姓|lastname|名|mobile|移动电话|telephone|业务电话|postalcode|公司所在地的邮政编码|state_province|公司所在省/自治区|country|公司所在国家/地区|city|公司所在城市|address|办公地点|employment|职务|organization|公司|department|部门", this);
  	}
  }

  /**
   * Writes the XML content to m_File and keeps a backup at m_File + ".bk". bBK makes the backup
   * step run only on the first pass, so the write can be repeated without copying a half-written
   * file over the backup. The loop ends when the write finishes or when an attempt fails.
   */
  private void save(StringBuffer sbContent, boolean bUpdateCatch) {
    // Stays false until the backup step has run once.
    boolean bBK=false;
    while(true)
    {
      try {
        File f = new File(m_File);
        if (bBK==false)
        {
      	  // 新文件比备份大时更新备份
      	  long lOldSize=0;
      	  long lNewSize=0;
     	  if (f.exists())
     	  {
        	  lNewSize=f.length();
     	  }
      	  String backupfile=m_File+".bk";
      	  File fbk=new File(backupfile);
      	  if (fbk.exists())
      	  {
      		  lOldSize=fbk.length();
      	  }
      	  // Worked example: a 5000-byte current file over a 4000-byte backup replaces the backup,
      	  // while a 3000-byte current file keeps the 4000-byte backup.
      	  if (lNewSize>lOldSize)
      	  {
      		  if(fbk.exists())
      		  {
      			  fbk.delete();
      		  }
      		  if (f.exists())
      		  {
      		    Util.copyFile(f, fbk);
      		  }
      	  }
      	  bBK=true;
        }
        f=new File(m_File);
        // Runs only for the public book and only when bUpdateCatch is set; save() passes false, so
        // these cache updates never run from it. The cache time is set 3600000 ms ahead before the
        // write and to the file's actual modification time after it.
        if (m_domain == null && m_username == null && bUpdateCatch) {
          CachePool.m_cmPublicAddrBook.setLastTime(m_File,
              System.currentTimeMillis() + 3600000);
        }
        Util.lockWrite(m_File, sbContent, SysConts.New_FileCharSet);
        if (m_domain == null && m_username == null && bUpdateCatch) {
          File file = new File(m_File);
          CachePool.m_cmPublicAddrBook.setLastTime(m_File, file.lastModified());
        }
        break;
      }
      catch (Exception ex) {
        ex.printStackTrace();
        break;
      }
    }
  }

  /**
   * Builds the document the XML loaders read: a declaration with the file charset, then an
   * addresslist root holding the root's address XML followed by each top-level folder's XML in
   * list order.
   */
  public StringBuffer getXML() {
    StringBuffer sbContent = new StringBuffer();
    sbContent.append("<?xml version=\"1.0\" encoding=\"" +
                     SysConts.New_FileCharSet + "\"?>\r\n");
    sbContent.append("<addresslist>\r\n");
    sbContent.append(getAddressXML());
    AddressFolder addrfolder = null;
    int iSize = alAddressFolder.size();
    for (int k = 0; k < iSize; k++) {
      addrfolder = (AddressFolder) alAddressFolder.get(k);
      sbContent.append(addrfolder.getFolderXML());
    }
    sbContent.append("</addresslist>");
    return sbContent;
  }

  /**
   * Same content as getXML, but without the XML declaration line.
   */
  public StringBuffer getXML_notXmlHeader() {
    StringBuffer sbContent = new StringBuffer();
    sbContent.append("<addresslist>\r\n");
    sbContent.append(getAddressXML());
    AddressFolder addrfolder = null;
    int iSize = alAddressFolder.size();
    for (int k = 0; k < iSize; k++) {
      addrfolder = (AddressFolder) alAddressFolder.get(k);
      sbContent.append(addrfolder.getFolderXML());
    }
    sbContent.append("</addresslist>");
    return sbContent;
  }

  /**
   * 删除地址
   * @param strAddrs String[]
   * @param foldername String
   */
  public void delete(String[] strAddrs, String foldername) {
    if (strAddrs == null) {
      return;
    }
    String strTemp = "";
    StringTokenizer stk = null;
    String addrtype = "";
    String addrvalue = "";
    Address addr = null;
    ArrayList al = null;
    if (foldername == null) {
      al = alAddress;
    }
    else {
      AddressFolder af = findAddressFolder(foldername);
      if (af == null) {
        al = alAddress;
      }
      else {
        al = af.alAddress;
      }
    }
    for (int i = 0; i < strAddrs.length; i++) {
      strTemp = strAddrs[i];
      addr = findAddress(al, strTemp);
      if (strTemp != null) {
        al.remove(addr);
      }
    }
  }

  /**
   * Returns the first address in al whose Name equals name, or null.
   */
  private Address findAddress(ArrayList al, String name) {
    int iSize = al.size();
    Address addr = null;
    for (int k = 0; k < iSize; k++) {
      addr = (Address) al.get(k);
      if (addr.Name.equals(name)) {
        return addr;
      }
    }
    return null;
  }

  /**
   * 查询地址本文件夹下的地址信息
   * @param addrname
   * @param foldername
   * @return
   */
  public Address findAddress(String addrname, String foldername) {
    AddressFolder af = findAddressFolder(foldername);
    if (af == null) {
      return null;
    }
    Address addr = null;
    int iSize = af.alAddress.size();
    for (int k = 0; k < iSize; k++) {
      addr = (Address) af.alAddress.get(k);
      if (addr.Name.equals(addrname)) {
        return addr;
      }
    }
    return null;
  }

  /**
   * Takes a path ending in the address name: "/work/Li" is split at the last slash into folder
   * "/work" and name "Li". A name with no slash makes substring(0, -1) throw, which returns null.
   */
  public Address findAddress(String addrname) {
    Address addr = null;
    if (addrname == null) {
      return null;
    }
    if (addrname.equals("")) {
      return null;
    }
    int i = addrname.lastIndexOf("/");
    String path = null;
    String realname = null;
    try {
      path = addrname.substring(0, i);
      realname = addrname.substring(i + 1);
    }
    catch (Exception ex1) {
      return null;
    }
    AddressFolder af = findAddressFolder(path);
    if (af == null) {
      return null;
    }
    int iSize = af.alAddress.size();
    for (int k = 0; k < iSize; k++) {
      addr = (Address) af.alAddress.get(k);
      if (addr.Name.equals(realname)) {
        return addr;
      }
    }
    return null;
  }


  /**
   * Removes from the search store every address in the folder and, recursively, in its subfolders;
   * a null folder does nothing.
   */
  public void delAddressFolderFromABS(AddressFolder af) {
    if (af == null) {
      return;
    }
    Address addr = null;
    for (int i = 0; i < af.alAddress.size(); i++) {
      addr = (Address) af.alAddress.get(i);
      //删除此类联系人的条目
      if (m_bUpdateAddressBookSearchDB) {
        AddressBookSearchDB.delete(addr.m_id,
                                   AddressBookBean.ADDRESS_TYPE_ADDRESSBOOK);
      }
    }
    //删除此folder内的
    AddressFolder tempFolder = null;
    for (int i = 0; i < af.alAddressFolder.size(); i++) {
      tempFolder = (AddressFolder) af.alAddressFolder.get(i);
      delAddressFolderFromABS(tempFolder);
    }
  }

  /**
   * Deletes a folder found by path. A folder without a parent is emptied in place; any other is
   * detached from its parent and its references are cleaned. The detached folder keeps its own
   * lists, so the search-store removal that follows still reaches its addresses. No save is done
   * here.
   */
  public void delAddressFolder(String foldername) {
    AddressFolder af = findAddressFolder(foldername);
    if (af != null) {
      if (af.m_parentFolder == null) {
        af.alAddress.clear();
        af.alAddressFolder.clear();
      }
      else {
        af.m_parentFolder.alAddressFolder.remove(af);
        cleanRefFolder(af);
      }
      m_hsCachePage.clear();
    }
    // 从地址本搜索数据库中删除
    delAddressFolderFromABS(af);
  }

  /**
   * Same as delAddressFolder, but the folder is found by sid and the file is saved unless dataType
   * is database.
   */
  public void delAddressFolder_sid(String sid) {
    AddressFolder af = findAddressFolder_sid(sid);
    if (af != null) {
      if (af.m_parentFolder == null) {
        af.alAddress.clear();
        af.alAddressFolder.clear();
      }
      else {
        af.m_parentFolder.alAddressFolder.remove(af);
        cleanRefFolder(af);
      }
      m_hsCachePage.clear();
    }
    // 非数据库方式时存盘
    if (this.dataType == null || "".equals(this.dataType) ||
        !this.dataType.equals("database")) {
      save();
    }
    // 从地址本搜索数据库中删除
    delAddressFolderFromABS(af);
  }

  /**
   * Removes the folder found by full id from this list's top-level folders only. Its search-store
   * entries are removed wherever it was found, and nothing is saved.
   */
  public void delAddressFolder_fullid(String fullid) {
    AddressFolder af = findAddressFolder_id(fullid);
    if (af != null) {
        alAddressFolder.remove(af);
      m_hsCachePage.clear();
    }
    // 从地址本搜索数据库中删除
    delAddressFolderFromABS(af);
  }

  /**
   * Returns the first address in al whose id equals the given value, or null.
   */
  private Address findAddress_id(ArrayList al, String name) {
    int iSize = al.size();
    Address addr = null;
    for (int k = 0; k < iSize; k++) {
      addr = (Address) al.get(k);
      if (addr.m_id.equals(name)) {
        return addr;
      }
    }
    return null;
  }

  /**
   * Finds the folder by path and the address within it by id.
   */
  public Address findAddress_id(String addrname, String foldername) {
    AddressFolder af = findAddressFolder(foldername);
    if (af == null) {
      return null;
    }
    Address addr = null;
    int iSize = af.alAddress.size();
    for (int k = 0; k < iSize; k++) {
      addr = (Address) af.alAddress.get(k);
      if (addr.m_id.equals(addrname)) {
        return addr;
      }
    }
    return null;
  }

  // 依据folderid、地址名查找地址
  public Address findAddress_idname(String addrname, String folderid) {
    AddressFolder af = findAddressFolder_id(folderid);
    if (af == null) {
      return null;
    }
    Address addr = null;
    int iSize = af.alAddress.size();
    for (int k = 0; k < iSize; k++) {
      addr = (Address) af.alAddress.get(k);
      if (addr.Name.equals(addrname)) {
        return addr;
      }
    }
    return null;
  }

  /**
   * Finds the folder by full id and the address within it by id; a null or empty address id
   * returns null.
   */
  public Address findAddress_idid(String addrid, String foldername) {
    if (addrid == null) {
      return null;
    }
    if (addrid.equals("")) {
      return null;
    }
    AddressFolder af = findAddressFolder_id(foldername);
    if (af == null) {
      return null;
    }
    Address addr = null;
    int iSize = af.alAddress.size();
    for (int k = 0; k < iSize; k++) {
      addr = (Address) af.alAddress.get(k);
      if (addr.m_id.equals(addrid)) {
        return addr;
      }
    }
    return null;
  }

  /**
   * A full address id such as "/f1/f2/a9" is split at the last slash into folder id "/f1/f2" and
   * address id "a9". Without a slash the substring throws and null is returned.
   */
  public Address findAddress_id(String addrid) {
    Address addr = null;
    if (addrid == null) {
      return null;
    }
    if (addrid.equals("")) {
      return null;
    }
    int i = addrid.lastIndexOf("/");
    String path = null;
    String realname = null;
    try {
      path = addrid.substring(0, i);
      realname = addrid.substring(i + 1);
    }
    catch (Exception ex1) {
      return null;
    }
    AddressFolder af = findAddressFolder_id(path);
    if (af == null) {
      return null;
    }
    int iSize = af.alAddress.size();
    for (int k = 0; k < iSize; k++) {
      addr = (Address) af.alAddress.get(k);
      if (addr.m_id.equals(realname)) {
        return addr;
      }
    }
    return null;
  }

  /**
   * Deletes a folder found by full id and saves unless dataType is database; returns 0 whether or
   * not the folder existed.
   */
  public int delAddressFolder_id(String folderid) {
   
    AddressFolder af = findAddressFolder_id(folderid);
    if (af != null) {
      if (af.m_parentFolder == null) {
        af.alAddress.clear();
        af.alAddressFolder.clear();
      }
      else {
        af.m_parentFolder.alAddressFolder.remove(af);
        cleanRefFolder(af);
      }
      m_hsCachePage.clear();
    }

    if (this.dataType == null || "".equals(this.dataType) ||
        !this.dataType.equals("database")) {
      save();
    }
    return 0;
  }

  public int delAddressFolder_id(String folderid, String parentFolderid) {
    return delAddressFolder_id(folderid, parentFolderid, "", "","");
  }

  /**
   * Deletes by full id under a given parent. When that parent is the folder's real parent, the
   * folder itself is removed and its references are cleaned. Otherwise the folder appears under
   * that parent as a link, since addAddressFolder_ref adds the same object to another list, and
   * only that link is dropped. Database mode deletes the node by the last id segment ("/a/b" gives
   * "b"); file mode saves.
   */
  public int delAddressFolder_id(String folderid, String parentFolderid,
                                 String username, String domain, String folderType) {
    AddressFolder afParent = findAddressFolder_id(parentFolderid);
    AddressFolder af = findAddressFolder_id(folderid);
    if (af != null) {
      if (af.m_parentFolder == null) {
        af.alAddress.clear();
        af.alAddressFolder.clear();
      }
      else {
        if (afParent == af.m_parentFolder) {
          af.m_parentFolder.alAddressFolder.remove(af);
          cleanRefFolder(af);
        }
        else {
          afParent.alAddressFolder.remove(af);
        }
      }
      m_hsCachePage.clear();
    }

    if (this.dataType.equals("database")) {
    	
      if (folderid.lastIndexOf("/") != -1) {
        folderid = folderid.substring(folderid.lastIndexOf("/") + 1);
      }
      	addressFolderManager.delAddressFolderTreeNodeById(folderid, username, domain, folderType);
    }
    else {
      save();
    }

    return 0;
  }
  

  /**
   * Same as above, with the parent found by sid; always saves, database mode included.
   */
  public int delAddressFolder_sid(String folderid, String sid) {
    AddressFolder afParent = findAddressFolder_sid(sid);
    AddressFolder af = findAddressFolder_id(folderid);
    if (af != null) {
      if (af.m_parentFolder == null) {
        af.alAddress.clear();
        af.alAddressFolder.clear();
      }
      else {
        if (afParent == af.m_parentFolder) {
          af.m_parentFolder.alAddressFolder.remove(af);
          cleanRefFolder(af);
        }
        else {
          afParent.alAddressFolder.remove(af);
        }
      }
      m_hsCachePage.clear();
    }
    	save();
    return 0;
  }

  /**
   * Finds both the folder and the parent by sid; always saves.
   */
  public int delAddressFolder_ssid(String foldersid, String sid) {
    AddressFolder afParent = findAddressFolder_sid(sid);
    AddressFolder af = findAddressFolder_sid(foldersid);
    if (af != null) {
      if (af.m_parentFolder == null) {
        af.alAddress.clear();
        af.alAddressFolder.clear();
      }
      else {
        if (afParent == af.m_parentFolder) {
          af.m_parentFolder.alAddressFolder.remove(af);
          cleanRefFolder(af);
        }
        else {
          afParent.alAddressFolder.remove(af);
        }
      }
      m_hsCachePage.clear();
    }
    save();
    return 0;
  }

  /**
   * Removes the address found by full id from its parent folder and returns it, or returns null if
   * it is not found; no save.
   */
  public Address delAddress_id(String addressid) {
    Address addr = findAddress_id(addressid);
    if (addr == null) {
      return null;
    }
    if (addr.m_parentFolder != null) {
      addr.m_parentFolder.alAddress.remove(addr);
    }
    return addr;
  }

  public Address delAddress_sid(String addresssid) {
    Address addr = findAddress_sid(addresssid);
    if (addr == null) {
      return null;
    }
    if (addr.m_parentFolder != null) {
      addr.m_parentFolder.alAddress.remove(addr);
    }
    return addr;
  }

  /**
   * Removes every address matching the sid, looking it up again after each removal, and returns
   * how many were removed.
   */
  public int delAddress_sid_all(String addresssid) {
    Address addr = null;
    int iNum = 0;
    addr = findAddress_sid(addresssid);
    while (addr != null) {
      if (addr.m_parentFolder != null) {
        addr.m_parentFolder.alAddress.remove(addr);
      }
      addr = findAddress_sid(addresssid);
      iNum++;
    }
    return iNum;
  }

  /**
   * Adds under the folder with full id folderPath, using a generated id.
   */
  public int addAddressFolder(String folderPath, String name) {
    return addAddressFolder(folderPath, name, null);
  }
public int addAddressFolder(String folderPath, String name, String folderid) {
   return addAddressFolder(folderPath, name, folderid, "", "","");
}

  /**
   * 如果自己设置folderid，那么如果folderId已经存在则返回失败
   * @param folderPath String
   * @param name String
   * @param folderid String
   * @return int
   */
  public int addAddressFolder(String folderPath, String name, String folderid,
                              String username, String domain, String folderType) {
    // Result codes: 2 for an empty name, 1 when the parent is not found or a sibling already has
    // the name, 5 when the requested id is already used below the parent, and 0 when the folder is
    // added.
    if ( (name == null) || (name.equals(""))) {
      return 2;
    }
    // folderPath is resolved as a full id, not as a name path.
    AddressFolder fparent = findAddressFolder_id(folderPath);
    if (fparent == null) {
      return 1;
    }
    AddressFolder af = fparent.findCurAddressFolder(name);
    if (af != null) {
      return 1;
    }
    if ( (folderid != null) && (!folderid.equals(""))) {
      af = fparent.findAddressFolder_subid(folderid);
      if (af != null) {
        return 5;
      }
    }
    m_hsCachePage.clear();
    af = new AddressFolder();

    if ( (folderid != null) && (!folderid.equals(""))) {
      af.m_id = folderid;
    }
    else {
      af.m_id = createId();
      // Only folders with generated ids are marked as leaves.
      af.isLeaf = "Y";
    }
    af.m_FolderName = name;
    af.m_parentFolder = fparent;
    af.username = username;
    af.domain = domain;
    af.m_foldertype = folderType;

    if(af.m_parentFolder!=null)
   {
   	// pid is the parent's id, or "/" when the parent's id is empty; a null parent id leaves pid
   	// unset.
   	if ((af.m_parentFolder.m_id!=null)&&(!af.m_parentFolder.m_id.equals("")))
	   {
		   af.pid=af.m_parentFolder.m_id;
	   }
   	else if ("".equals(af.m_parentFolder.m_id))
   	{
   		af.pid = "/";
   	}
   }
    
    fparent.alAddressFolder.add(af);
    // Database mode stores the new node through the manager instead of writing the file; dataType
    // must not be null here.
    if (this.dataType.equals("database")) {
  	  addressFolderManager.addAddressFolderTreeNode(af);
    }
    else {
      save();
    }
    return 0;
  }

  /**
   * 添加文件夹并返回新建的文件夹，失败时返回null
   */
  public AddressFolder addAddressFolder_retfolder(String folderPath,
      String name, String folderid, boolean bSave) {
    // Runs the same checks as addAddressFolder, with each failure giving null. User, domain,
    // folder type, pid and the leaf mark are not set, and saving depends only on bSave, whatever
    // dataType is.
    if ( (name == null) || (name.equals(""))) {
      return null;
    }
    AddressFolder fparent = findAddressFolder_id(folderPath);
    if (fparent == null) {
      return null;
    }
    AddressFolder af = fparent.findCurAddressFolder(name);
    if (af != null) {
      return null;
    }
    if ( (folderid != null) && (!folderid.equals(""))) {
      af = fparent.findAddressFolder_subid(folderid);
      if (af != null) {
        return null;
      }
    }
    m_hsCachePage.clear();
    af = new AddressFolder();

    if ( (folderid != null) && (!folderid.equals(""))) {
      af.m_id = folderid;
    }
    else {
      af.m_id = createId();
    }
    af.m_FolderName = name;
    af.m_parentFolder = fparent;
    fparent.alAddressFolder.add(af);
    if (bSave == true) {
      save();
    }
    return af;
  }

  /**
   * Like addAddressFolder, with the parent found by sid and the same result codes; always saves.
   */
  public int addAddressFolder_sid(String parentSid, String name, String folderid) {
    if ( (name == null) || (name.equals(""))) {
      return 2;
    }
    AddressFolder fparent = findAddressFolder_sid(parentSid);
    if (fparent == null) {
      return 1;
    }
    AddressFolder af = fparent.findCurAddressFolder(name);
    if (af != null) {
      return 1;
    }
    if ( (folderid != null) && (!folderid.equals(""))) {
      af = fparent.findAddressFolder_subid(folderid);
      if (af != null) {
        return 5;
      }
    }
    m_hsCachePage.clear();
    af = new AddressFolder();

    if ( (folderid != null) && (!folderid.equals(""))) {
      af.m_id = folderid;
    }
    else {
      af.m_id = createId();
    }
    af.m_FolderName = name;
    af.m_parentFolder = fparent;
    fparent.alAddressFolder.add(af);
    save();
    return 0;
  }

  /**
   * Renames the folder with full id folderPath. Returns 2 for an empty name and 1 when the folder
   * is missing or a sibling already has the name; a folder without a parent skips the sibling
   * check.
   */
  public int updateAddressFolder(String folderPath, String name) {
    if ( (name == null) || (name.equals(""))) {
      return 2;
    }
    AddressFolder f = findAddressFolder_id(folderPath);
    if (f == null) {
      return 1;
    }
    if (f.m_parentFolder != null) {
      AddressFolder af = f.m_parentFolder.findCurAddressFolder(name);
      if (af != null) {
        return 1;
      }
    }
    m_hsCachePage.clear();
    f.m_FolderName = name;
    save();
    return 0;
  }

  /**
   * Renames by sid, with the same result codes.
   */
  public int updateAddressFolder_sid(String sid, String name) {
    if ( (name == null) || (name.equals(""))) {
      return 2;
    }
    AddressFolder f = findAddressFolder_sid(sid);
    if (f == null) {
      return 1;
    }
    if (f.m_parentFolder != null) {
      AddressFolder af = f.m_parentFolder.findCurAddressFolder(name);
      if (af != null) {
        return 1;
      }
    }
    m_hsCachePage.clear();
    f.m_FolderName = name;
    save();
    return 0;
  }

  /**
   * Links an existing folder under another: the same object is added to the parent's folder list
   * while its m_parentFolder stays unchanged. Codes: 2 for an empty id, 1 when the parent is
   * missing, 6 when the parent already has a link to it, 7 when the target is missing, and 8 when
   * the target is the parent itself.
   */
  public int addAddressFolder_ref(String folderPath, String reffolderid) {
    if ( (reffolderid == null) || (reffolderid.equals(""))) {
      return 2;
    }
    AddressFolder fparent = findAddressFolder_id(folderPath);
    if (fparent == null) {
      return 1;
    }
    AddressFolder af = fparent.findCurAddressFolder_ref(reffolderid);
    if (af != null) {
      return 6;
    }
    af = findAddressFolder_id(reffolderid);
    if (af == null) {
      return 7;
    }
    if (fparent == af) {
      return 8;
    }
    m_hsCachePage.clear();
    fparent.alAddressFolder.add(af);
    save();
    return 0;
  }

  /**
   * Same as addAddressFolder_ref, with the parent found by sid.
   */
  public int addAddressFolder_ref_sid(String sid, String reffolderid) {
    if ( (reffolderid == null) || (reffolderid.equals(""))) {
      return 2;
    }
    AddressFolder fparent = findAddressFolder_sid(sid);
    if (fparent == null) {
      return 1;
    }
    AddressFolder af = fparent.findCurAddressFolder_ref(reffolderid);
    if (af != null) {
      return 6;
    }
    af = findAddressFolder_id(reffolderid);
    if (af == null) {
      return 7;
    }
    if (fparent == af) {
      return 8;
    }
    m_hsCachePage.clear();
    fparent.alAddressFolder.add(af);
    save();
    return 0;
  }

  /**
   * Finds both folders by sid. A missing target returns 1 rather than 7, and the target's full id
   * is used for the duplicate-link check.
   */
  public int addAddressFolder_ref_ssid(String sid, String reffoldersid) {
    if ( (reffoldersid == null) || (reffoldersid.equals(""))) {
      return 2;
    }
    AddressFolder fparent = findAddressFolder_sid(sid);
    if (fparent == null) {
      return 1;
    }
    AddressFolder refaf = findAddressFolder_sid(reffoldersid);
    if (refaf == null) {
      return 1;
    }
    String refid = refaf.getFullId();
    AddressFolder af = fparent.findCurAddressFolder_ref(refid);
    if (af != null) {
      return 6;
    }
    if (fparent == refaf) {
      return 8;
    }
    m_hsCachePage.clear();
    fparent.alAddressFolder.add(refaf);
    save();
    return 0;
  }

  /**
   * Adds to the folder with that full id, or to the root when none matches; no save and no cache
   * clear.
   */
  public void addAddress_id(Address addr, String foldername) {
    AddressFolder af = findAddressFolder_id(foldername);
    if (af == null) {
      addr.m_parentFolder = this;
      alAddress.add(addr);
    }
    else {
      addr.m_parentFolder = af;
      af.alAddress.add(addr);
    }
  }

  // 解析"字段名|导出名|..."格式的映射字符串
  public static ArrayList parseMap(String strMap) {
    // Pairs consecutive tokens, so "name|Name|email|Mail" gives (name, Name) and (email, Mail).
    // The token count must be even; with an odd count the read of the missing output name throws
    // ArrayIndexOutOfBoundsException.
    FormatPair fp = null;
    ArrayList alFormat = new ArrayList();
    String fps[] = strMap.split("\\|");
    if (fps == null) {
      return null;
    }
    if (fps.length == 0) {
      return null;
    }
    int i = 0;
    while (i < fps.length) {
      fp = new FormatPair();
      fp.m_FieldName = fps[i];
      i++;
      fp.m_OutputName = fps[i];
      i++;
      alFormat.add(fp);
    }
    return alFormat;
  }

  /**
   * Writes a CSV file for a folder: a header of quoted output names for the recognised field names
   * in map order, followed by the rows. The folder whose full id is "/" is written through the
   * folder-level writer and any other through the address-level writer; both receive the parsed
   * map.
   */
  public void outputOutlook(String outputfile, String charset, String strMap,
                            AddressFolder af) {
    if (strMap == null) {
      return;
    }
    if (outputfile == null) {
      return;
    }
    FormatPair fp = null;
    ArrayList alFormat = parseMap(strMap);
    StringBuffer sbContent = new StringBuffer();
    for (int i = 0; i < alFormat.size(); i++) {
      fp = (FormatPair) alFormat.get(i);
      if (fp.m_FieldName.equals("name")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("email")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("firstname")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("lastname")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("mobile")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("telephone")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("postalcode")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("state_province")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("country")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("city")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("address")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("employment")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("organization")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("department")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
      else if (fp.m_FieldName.equals("path")) {
        sbContent.append(",\"" + fp.m_OutputName + "\"");
      }
    }
    // Each title was added with a leading comma, so trimming commas from the ends turns
    // ,"Name","Mail" into "Name","Mail".
    String strRet = sbContent.toString();
    strRet = StringUtil.supertrim(strRet, ",");
    sbContent.setLength(0);
    sbContent.append(strRet);
    if ("/".equals(af.getFullId())) {
      sbContent.append(outputOutlookFolder(alFormat, af));
    }
    else {
      sbContent.append(outputOutlookAddress(alFormat, af));
    }
    // An existing file is deleted and recreated before the write; errors are printed, not thrown.
    try {
      File f = new File(outputfile);
      if (f.exists()) {
        f.delete();
      }
      f.createNewFile();
      Util.lockWrite(outputfile, sbContent, charset);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Writes one folder as an XML address list: an empty root address block, then a folder element
   * carrying the folder's escaped name, reference id, id, mail address and receive condition. The
   * element holds only the folder's own addresses, not its subfolders.
   */
  public void outputXml(String outputfile, String charset, String strMap,
  		  AddressFolder af) {
  	if (outputfile == null) {
  		return;
  	}
  	ArrayList al=new ArrayList();
  	al=af.alAddress;

  	StringBuffer sbContent = new StringBuffer();
  	Address addr = null;
  	sbContent.append("<?xml version=\"1.0\" encoding=\"" +
  			SysConts.New_FileCharSet + "\"?>\r\n");
  	sbContent.append("<addresslist>\r\n");
  	sbContent.append("<address>\r\n");
  	sbContent.append("</address>\r\n");
  	sbContent.append("<folder name=\"" + 
  			Util.htmlspecialchars(af.m_FolderName, false, false) + 
			"\" reffolderid=\"" + af.m_reffolderid + "\" id=\"" + af.m_id + "\" mailaddress=\"" + af.MailAddress + 
			"\" receivecond=\"" + af.receivecond+"\" >\r\n");
  	for (int k = 0; k < al.size(); k++) {
  		addr = (Address) al.get(k);
  		sbContent.append(addr.getXml());
  	}
  	sbContent.append("</folder>");
  	sbContent.append("</addresslist>");

  	try {
  		File f = new File(outputfile);
  		if (f.exists()) {
  			f.delete();
  		}
  		f.createNewFile();
  		Util.lockWrite(outputfile, sbContent, charset);
  	}
  	catch (Exception ex) {
  		ex.printStackTrace();
  	}
  }
  /**
   * CSV export of the entries for a department id. It writes the same header as the folder export,
   * without the path column, followed by rows from the department-level writer.
   */
  public void outputOutlook(String outputfile,String charset,String strMap,String departmentid)
	{
		if(strMap==null)
	    {
	    	return;
	    }
	    if (outputfile==null)
	    {
	        return;
	    }
		FormatPair fp=null;
		ArrayList alFormat=parseMap(strMap);
		StringBuffer sbContent = new StringBuffer();
		for(int i=0;i<alFormat.size();i++)
		{
			fp=(FormatPair)alFormat.get(i);
			if (fp.m_FieldName.equals("name"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("email"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("firstname"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("lastname"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("mobile"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("telephone"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("postalcode"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("state_province"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("country"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("city"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("address"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("employment"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("organization"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}else if (fp.m_FieldName.equals("department"))
			{
				sbContent.append(",\"" + fp.m_OutputName+"\"");
			}
		}
		String strRet=sbContent.toString();
		strRet=StringUtil.supertrim(strRet,",");
		sbContent.setLength(0);
		sbContent.append(strRet);
		sbContent.append(outputOrgOutlookAddress(alFormat, departmentid));
		try
		{
			File f=new File(outputfile);
			if (f.exists())
			{
				f.delete();
			}
			f.createNewFile();
			Util.lockWrite(outputfile,sbContent,charset);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

  // 处理根文件夹的转移参照
  public void processRef_root() {
    int iSize;

    AddressFolder addrfolder = null;
    iSize = alAddressFolder.size();
    for (int k = 0; k < iSize; k++) {
      addrfolder = (AddressFolder) alAddressFolder.get(k);
      if (addrfolder != null) {
        addrfolder.processRef();
      }
    }
  }

}
