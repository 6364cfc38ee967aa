/*
 * Holds one mail domain's settings as public fields and moves them between stores: a folder under
 * a maildir root (makeDomain, path lookups, user counts), an XML element (getXML), an LDAP domain
 * entry (ldapSaveInsert) and a row in the domains table (mysqlSaveInsert). The DKIM private key is
 * kept apart from the table, in a per-domain file under conf/dkim. Paths built from DomainName are
 * checked with isInFolder before use. The send-rate limits parse the freq strings once into
 * private caches. They then keep a count and a window start in a locked file inside the folder
 * getDomainPath finds.
 */
package dorvetix.web;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Date;

import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import dorvetix.alias.AliasList;
import dorvetix.dbpool.DBUtil;
import dorvetix.ldap.LDAPUtil;
import dorvetix.maildir.MaildirEntry;
import dorvetix.util.FolderFileFilter;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * 域名定义,注意iUsers字段,是最新未保存的值, total_mailbox_size是最新未保存的值
 */
public class Domain {
	/**
	 * makeDomain and the DN helpers lowercase this name; the other path lookups, the DKIM file
	 * name and the table row use it as given.
	 */
	public String DomainName = "";
	public String HeloDomain = ""; // 会话时域名,修改域名请注意修改
	public String DomainDesc = "";

	public int usernum = 0;

	/**
	 * 总用户数
	 */
	public int iUsers = 0; // 修改域名请注意这里,这个是最新值,存在内存中

	/**
	 * 当前占用空间
	 */
	public long total_mailbox_size = 0; // 修改域名请注意这里,这个是最新值,存在内存中

	/**
	 * Written as the DEFAULT attribute in getXML and as the bdefault column.
	 */
	public boolean bDefault = false;

	/**
	 * 是否允许域用户注册,修改域名请注意这里
	 */
	public boolean bEnableReg = false;

	// 修改域名请注意这里
	public String enable = "";
	/**
	 * These enable_* strings go into the XML DEFAULT block and the table unchanged; nothing here
	 * reads their meaning.
	 */
	public String enable_smtp = "";
	public String enable_pop3 = "";
	public String enable_imap4 = "";
	public String enable_webaccess = "";
	public String enable_localdomain = "";
	/**
	 * Quota values, written into the same DEFAULT block and table row.
	 */
	public long max_mailbox_size = 0;
	public int max_mailbox_msgs = 0;

	/**
	 * These three size limits start at -1 and are stored as given.
	 */
	public int total_fm_size = -1;
	public int fm_upload_size = -1;
	public int wm_max_attachment_size = -1;

	public String NoteTime = "";
	public String NoteAddress = "";

	/**
	 * Only getXML reads this, as epoch milliseconds; mysqlSaveInsert stores the time of the call
	 * instead.
	 */
	public Date ModifyTime = new Date();

	public static final int STATE_ENABLE = 1;
	public static final int STATE_DISABLE = 2;
	/**
	 * Stored as its int value in both the XML and the table.
	 */
	public int iState = STATE_ENABLE;

	public boolean bNoteSetDisable = true;
	public boolean bSmsEnable = true;

	public String txtfootnote = "";
	public String htmlfootnote = "";

	/**
	 * Daily send cap used by refreshDaymails; 0 or less means no cap.
	 */
	public int daymails = 0;
	/**
	 * Format 'times/seconds', e.g. '10/60', parsed by checkFreq; of these three, only
	 * sendmail_freq is written by getXML and mysqlSaveInsert.
	 */
	public String sendmail_freq = "";
	public String sendsms_freq = "";
	public String sendmms_freq = "";
	public int max_groups = 0;
	public boolean enable_monitor = false;
	public boolean enable_approve = false;
	public boolean enable_blacklist = false;
	public boolean enable_whitelist = false;
	public boolean disable_relay = false;
	public boolean enable_domain_netdisk = false;
	public boolean enable_log = false;
	/**
	 * 域是否允许全局共享地址薄
	 */
	public boolean enable_domain_addressbook = false;

	/**
	 * 是否允许域彩信
	 */
	public boolean enable_domain_mms = false;

	/**
	 * 是否允许xmpp推送
	 */
	public boolean enable_xmpp = false;

	/**
	 * 发信IP
	 */
	public String smail_bind_ip = "";

	/**
	 * 是否默认保存草稿
	 */
	public boolean default_savedraft = false;

	/**
	 * 是否打开DKIM支持
	 */
	public boolean DKIM_enable = false;
	/**
	 * DKIM Selector,用于选择公钥
	 */
	public String DKIM_Selector = "";
	
	/**
	 * DKIM Private Key,不保存到数据库,读的时候从/conf/dkim/域名.privatekey读取
	 */
	public String DKIM_PrivateKey = "";
	
	/**
	 * 企业名称
	 */
	public String enterpriseName = "";
	/**
	 * 创建时间
	 */
	public Date createDate = new Date();
	/**
	 * 默认界面
	 */
	public String defaultStyle = "";
	/**
	 * 登陆页面图片
	 */
	public String loginImgPath = "";
	/**
	 * 大Logo
	 */
	public String enterpriseImgPath = "";
	/**
	 * 经典版小logo
	 */
	public String enterpriseSmallImgPath = "";
	/**
	 * 传统版logo
	 */
	public String traditionalImgPath = "";
	/**
	 * 地址
	 */
	public String enterpriseAddress = "";
	/**
	 * 联系电话
	 */
	public String enterprisePhone = "";
	/**
	 * 联系人
	 */
	public String enterpriseLinkman = "";
	/**
	 * LDAP用户自定义前缀
	 */
	public String ldap_user_prefix= "";
	/**
	 * 生成目录
	 */
	public boolean makeDomain(String path) {
		// The parent folder comes from one of two sources: a non-empty path is used directly,
		// otherwise the first configured maildir root. Either way an existing domain folder makes
		// the call return false, so an existing folder is never reused.
		String strDomainPath = null;
		if (path == null)
			path = "";
		File file = null;
		if (!path.equals("")) {
			// The folder name is the lowercased domain, so 'Mail.Test.org' under '/data/m' becomes
			// '/data/m/mail.test.org'.
			strDomainPath = path + SysConts.FILE_SEPARATOR
					+ DomainName.toLowerCase();
			// A name such as '../x' resolves outside the root and is refused before any folder is
			// made.
			if (!isInFolder(path, strDomainPath))
				return false;
			file = new File(strDomainPath);
			try {
				if (file.exists()) {
					return false;
				}
				file.mkdir();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			// 默认最前面的
			MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
			if (mdes == null)
				return false;
			// The loop body always ends in break or return, so only mdes[0] is tried.
			for (int i = 0; i < mdes.length; i++) {
				strDomainPath = mdes[i].m_Path + SysConts.FILE_SEPARATOR
						+ DomainName.toLowerCase();
				if (!isInFolder(mdes[i].m_Path, strDomainPath))
					return false;
				file = new File(strDomainPath);
				try {
					if (file.exists()) {
						return false;
					}
					file.mkdir();
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				break; // 仅生成第一个
			}
		}

		// With hashed storage on, folders 0..99 each get subfolders 0..99, 10,000 leaf folders in
		// all; mkdirs on a leaf also creates its parent.
		if (ServerConf.b_SYS_MAILDIR_USEHASH) // 是否使用HASH文件存储方式,则另外创建100*100 Hash目录
		{
			String hashPath = "";
			if (file != null)
				hashPath = file.getAbsolutePath();

			for (int i = 0; i < 100; i++) {
				File hashfile = new File(hashPath + SysConts.FILE_SEPARATOR + i);
				if (!file.exists()) {
					hashfile.mkdirs();
				}
				for (int j = 0; j < 100; j++) {
					File chashfile = new File(hashPath
							+ SysConts.FILE_SEPARATOR + i
							+ SysConts.FILE_SEPARATOR + j);
					if (!chashfile.exists()) {
						chashfile.mkdirs();
					}
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * 得到domain信息
	 * 
	 * @param domainname
	 * @throws Exception
	 */
	public static Domain getDomain(String domainname) throws Exception {
		return null;
	}

	/**
	 * Both paths go through getCanonicalPath, which removes '..' and resolves links, before the
	 * prefix test. The added trailing separator keeps a sibling like '/data/mail2/x' from matching
	 * base '/data/mail', and the base itself does not match either. Any IOException counts as
	 * outside.
	 */
	private static boolean isInFolder(String base, String path) {
		try {
			String b = new File(base).getCanonicalPath();
			String p = new File(path).getCanonicalPath();
			String prefix = b.endsWith(File.separator) ? b : b + File.separator;
			return p.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 读取域对应的DKIM密钥
	 * @return
	 */
	public int readDomainDKIMPrivateKey()
	{
		// With DKIM off no file is read, DKIM_PrivateKey keeps its value and 0 is returned.
		if ( !DKIM_enable )
			return 0;
		
		String privateKeyFile = MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"dkim"+SysConts.FILE_SEPARATOR+DomainName+".privatekey";
		// -1 means the domain name would place the key file outside conf/dkim.
		if ( !isInFolder(MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"dkim", privateKeyFile) )
			return -1;
		byte[] bsContent = null;

		// A null read leaves the previous key in place. The bytes are decoded with the platform
		// default charset, the same one getBytes() uses in saveDomainDKIMPrivateKey.
		bsContent = Util.lockRead(privateKeyFile);
		if ( bsContent != null )
			this.DKIM_PrivateKey = new String(bsContent);

		return 0;
	}

	/**
	 * 保存域对应的DKIM密钥
	 * @return
	 */
	public int saveDomainDKIMPrivateKey()
	{
		// A null or empty key deletes the key file instead of writing an empty one, so a blank key
		// is stored as no file at all.
		boolean bEmpty = false;
		if (this.DKIM_PrivateKey == null)
			bEmpty = true;
		else if (this.DKIM_PrivateKey.equals(""))
			bEmpty = true;
		
		if ( bEmpty )
		{
			deleteDomainDKIMPrivateKey();
			return 0;
		}
		String strDKIMFolder = MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"dkim";
		File fileFolder = new File(strDKIMFolder);
		// mkdir makes only conf/dkim itself, so conf must already exist.
		if ( !fileFolder.exists() )
			fileFolder.mkdir();
			
		String privateKeyFile = MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"dkim"+SysConts.FILE_SEPARATOR+DomainName+".privatekey";
		if ( !isInFolder(strDKIMFolder, privateKeyFile) )
			return -1;
		byte[] bsContent = this.DKIM_PrivateKey.getBytes();
		Util.lockWrite(privateKeyFile,bsContent);
		
		return 0;
	}
	

	/**
	 * 删除域对应的DKIM密钥
	 * @return
	 */
	public int deleteDomainDKIMPrivateKey()
	{
		String privateKeyFile = MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"dkim"+SysConts.FILE_SEPARATOR+DomainName+".privatekey";
		if ( !isInFolder(MailMain.s_config.getMailServerPath()+SysConts.FILE_SEPARATOR+"conf"+SysConts.FILE_SEPARATOR+"dkim", privateKeyFile) )
			return -1;
		// A missing file is not an error; once the path check passes, 0 is returned either way.
		File f = new File(privateKeyFile);
		if ( f.exists() )
		{
			f.delete();
		}
		
		return 0;
	}

	
	/**
	 * 得到域的xml
	 * 
	 * @return
	 */
	public String getXML() {
		// Builds one DOMAIN element. The scalar settings are attributes on the opening tag, the
		// enable_* and quota values are children of DEFAULT, and the two footnotes follow. Values
		// that are not escaped go in exactly as held. iUsers and total_mailbox_size are the
		// in-memory values, not a fresh count.
		StringBuffer sbContent = new StringBuffer();

		sbContent.append("   <DOMAIN NAME=\"" + DomainName + "\" ");
		sbContent.append(" HELODOMAIN=\"" + HeloDomain + "\" ");
		sbContent.append(" NOTETIME=\"" + NoteTime + "\" ");
		sbContent.append(" NOTEADDRESS=\"" + NoteAddress + "\" ");
		sbContent.append(" NOTESETDISABLE=\""
				+ Util.getStr4Bool(bNoteSetDisable) + "\" ");
		sbContent.append(" SMSENABLE=\"" + Util.getStr4Bool(bSmsEnable) + "\" ");
		sbContent.append(" USERS=\"" + String.valueOf(iUsers) + "\" ");
		sbContent.append(" TOTALMAILBOXSIZE=\""
				+ String.valueOf(total_mailbox_size) + "\" ");
		// ModifyTime is written as epoch milliseconds and is read without a null check.
		sbContent.append(" MODIFYTIME=\"" + String.valueOf(ModifyTime.getTime())
				+ "\" ");
		sbContent.append(" STATE=\"" + iState + "\" ");
		if (bEnableReg)
			sbContent.append(" ENABLEREG=\"true\"");
		else
			sbContent.append(" ENABLEREG=\"false\"");
		sbContent.append(" daymails=\"" + daymails + "\" ");
		sbContent.append(" sendmail_freq=\"" + sendmail_freq + "\" ");
		sbContent.append(" max_groups=\"" + max_groups + "\" ");
		sbContent.append(" enable_monitor=\""
				+ Util.getStr4Bool(enable_monitor) + "\" ");
		sbContent.append(" enable_approve=\""
				+ Util.getStr4Bool(enable_approve) + "\" ");
		sbContent.append(" enable_blacklist=\""
				+ Util.getStr4Bool(enable_blacklist) + "\" ");
		sbContent.append(" enable_whitelist=\""
				+ Util.getStr4Bool(enable_whitelist) + "\" ");
		sbContent.append(" disable_relay=\"" + Util.getStr4Bool(disable_relay)
				+ "\" ");
		sbContent.append(" enable_domain_netdisk=\""
				+ Util.getStr4Bool(enable_domain_netdisk) + "\" ");
		sbContent.append(" enable_log=\"" + Util.getStr4Bool(enable_log)
				+ "\" ");
		sbContent.append(" enable_domain_addressbook=\""
				+ Util.getStr4Bool(enable_domain_addressbook) + "\" ");
		
		sbContent.append(" enable_xmpp=\"" + Util.getStr4Bool(enable_xmpp)
				+ "\" ");
		
		sbContent.append(" default_savedraft=\""
				+ Util.getStr4Bool(default_savedraft) + "\" ");
		sbContent.append(" ldap_user_prefix=\"" + ldap_user_prefix + "\" ");
		sbContent.append(" enable_domain_mms=\""
				+ Util.getStr4Bool(enable_domain_mms) + "\" ");
		sbContent.append(" smail_bind_ip=\"" + smail_bind_ip + "\" ");

		sbContent.append(" total_fm_size=\"" + total_fm_size + "\" ");
		sbContent.append(" fm_upload_size=\"" + fm_upload_size + "\" ");
		sbContent.append(" wm_max_attachment_size=\"" + wm_max_attachment_size
				+ "\" ");
		
		sbContent.append(" enterpriseName=\"" + Util.htmlspecialchars(enterpriseName,false,false)
				+ "\" ");
		
		// A null createDate is written as 0.
		long dates = 0;
		if(createDate != null){
			dates = createDate.getTime();
		}
		sbContent.append(" createDate=\"" + dates
				+ "\" ");
		sbContent.append(" defaultStyle=\"" + defaultStyle
				+ "\" ");
		sbContent.append(" loginImgPath=\"" + loginImgPath
				+ "\" ");
		sbContent.append(" enterpriseImgPath=\"" + enterpriseImgPath
				+ "\" ");
		
		sbContent.append(" enterpriseSmallImgPath=\"" + enterpriseSmallImgPath
				+ "\" ");
		sbContent.append(" traditionalImgPath=\"" + traditionalImgPath
				+ "\" ");
		sbContent.append(" enterpriseAddress=\"" + Util.htmlspecialchars(enterpriseAddress,false,false)
				+ "\" ");
		sbContent.append(" enterprisePhone=\"" + enterprisePhone
				+ "\" ");
		sbContent.append(" enterpriseLinkman=\"" + enterpriseLinkman
				+ "\" ");
		// 域的 DKIM支持
		sbContent.append(" DKIM_enable=\"" + Util.getStr4Bool(DKIM_enable) + "\" ");
		// The DKIM selector, the enterprise name and address, and the two footnotes go through htmlspecialchars.
		sbContent.append(" DKIM_selector=\"" + Util.htmlspecialchars(DKIM_Selector,false,false) + "\" ");
		
		// DEFAULT must stay the last attribute, because this append also closes the opening tag
		// with '>'.
		if (bDefault)
			sbContent.append(" DEFAULT=\"true\">\r\n");
		else
			sbContent.append(" DEFAULT=\"false\">\r\n");

		sbContent.append("      <DEFAULT>\r\n");

		sbContent.append("        <enable>" + enable + "</enable>\r\n");

		sbContent.append("        <enable_smtp>" + enable_smtp
				+ "</enable_smtp>\r\n");
		sbContent.append("        <enable_pop3>" + enable_pop3
				+ "</enable_pop3>\r\n");
		sbContent.append("        <enable_imap4>" + enable_imap4
				+ "</enable_imap4>\r\n");
		sbContent.append("        <enable_webaccess>" + enable_webaccess
				+ "</enable_webaccess>\r\n");
		sbContent.append("        <enable_localdomain>" + enable_localdomain
				+ "</enable_localdomain>\r\n");
		sbContent.append("        <max_mailbox_size>"
				+ String.valueOf(max_mailbox_size) + "</max_mailbox_size>\r\n");
		sbContent.append("        <max_mailbox_msgs>"
				+ String.valueOf(max_mailbox_msgs) + "</max_mailbox_msgs>\r\n");

		sbContent.append("      </DEFAULT>\r\n");

		sbContent.append("      <TXTFOOTNOTE>"
				+ Util.htmlspecialchars(txtfootnote,false,false) + "</TXTFOOTNOTE>\r\n");
		sbContent.append("      <HTMLFOOTNOTE>"
				+ Util.htmlspecialchars(htmlfootnote,false,false) + "</HTMLFOOTNOTE>\r\n");

		sbContent.append("   </DOMAIN>\r\n");
		return sbContent.toString();
	}

	public static String[] getDomainDCs(String domain) {
		// Splits on literal dots after lowercasing, so 'Mail.Test.org' gives
		// ['mail','test','org']. A null domain throws NullPointerException here.
		domain = domain.toLowerCase();

		return domain.split("\\.");
	}

	public static String getDomainBaseDN(String domain) {
		String[] strs = getDomainDCs(domain);
		if (strs == null)
			return null;
		String str = "";
		// Each label becomes a dc component and the components are joined by commas:
		// 'Mail.Test.org' gives 'dc=mail,dc=test,dc=org'.
		for (int i = 0; i < strs.length; i++) {
			if (i > 0)
				str += ",";
			str += "dc=" + strs[i];
		}
		return str;
	}

	public void ldapSaveInsert(boolean deleteBefore) throws Exception {
		// A configured base DN is appended after the domain components, so the entry sits at, for
		// example, 'dc=mail,dc=test,dc=org,<base>'.
		String MY_SEARCHBASE = MailMain.m_tmc.LDAP_BASE_DN;
		if (MY_SEARCHBASE == null)
			MY_SEARCHBASE = "";

		DirContext ctx = null;
		try {
			ctx = LDAPUtil.getCtx();

			String dn = getDomainBaseDN(DomainName);
			if (!MY_SEARCHBASE.equals(""))
				dn += "," + MY_SEARCHBASE;
			boolean bNew = true;

			// Only a missing entry is created; an existing entry is left untouched.
			boolean bHasEntry = LDAPUtil.hasEntry(dn);
			if (bHasEntry)
				bNew = false;
			else
				bNew = true;

			if (bNew) {
				BasicAttributes attrs = new BasicAttributes();

				String[] strDomains = getDomainDCs(DomainName);
				// The entry's own dc value is the first label only, 'mail' in the example, which
				// matches the leftmost component of dn.
				Util.addLDAPValue(attrs, "dc", strDomains[0]);
				Util.addLDAPValue(attrs, "objectclass", "domain");

				Attribute objClasses = new BasicAttribute("objectclass");
				objClasses.add("domain");
				attrs.put(objClasses);

				ctx.createSubcontext(dn, attrs);
			}
		} catch (Exception ldape) {
			ldape.printStackTrace();
		}
		LDAPUtil.closeCtx(ctx);
	}

	/**
	 * 将信息保存到数据库，不存在生成
	 * 
	 * @throws Exception
	 */
	public void mysqlSaveInsert(boolean deleteBefore) throws Exception {
		// With deleteBefore, the row with this name is removed first, which turns the insert into
		// a replace. Without it, the insert runs against any existing row and the outcome depends
		// on the table's constraints.
		Connection conn = DBUtil.getConnection();
		long l_lasttime = 0;

		String sql = "";
		PreparedStatement ps = null;
		try {
		if (deleteBefore) {
			sql = "delete from domains where name=?";
			PreparedStatement stm = conn.prepareStatement(sql);
			stm.setString(1, this.DomainName);

			try {
				stm.executeUpdate();
			} finally {
				stm.close();
			}
		}

		// The column list and the 51 placeholders are matched by position. A new column needs its
		// own '?' and setter index, and every index after it shifts by one.
		sql = "insert into domains(name ,bdefault,users ,license ,modifytime,enablereg,tenable,enable_smtp,enable_pop3 ,enable_imap4 ,enable_webaccess,"
				+ "enable_localdomain,max_mailbox_size,max_mailbox_msgs,total_mailbox_size,helodomain,notetime,noteaddress,state,notesetdisable,smsenable,"
				+ "total_fm_size,fm_upload_size,wm_max_attachment_size, enterpriseName, createDate, defaultStyle, loginImgPath, enterpriseImgPath , traditionalImgPath, "
				+ "enterpriseAddress, enterprisePhone, enterpriseLinkman,enterpriseSmallImgPath,ldap_user_prefix ,enable_domain_mms,daymails,"
				+ "sendmail_freq,max_groups,enable_monitor,enable_approve,enable_blacklist ,enable_whitelist,disable_relay,enable_domain_netdisk,"
				+ "enable_domain_addressbook,enable_xmpp ,default_savedraft,txtfootnote,htmlfootnote,smail_bind_ip ) "
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		ps = conn.prepareStatement(sql);

		ps.setString(1, this.DomainName);
		ps.setString(2, Util.getStr4Bool(bDefault));
		ps.setInt(3, this.iUsers);
		// license is always stored empty, and modifytime gets the current time rather than the
		// ModifyTime field.
		ps.setString(4, "");
		ps.setLong(5, System.currentTimeMillis());
		ps.setString(6, Util.getStr4Bool(bEnableReg));
		ps.setString(7, enable);
		ps.setString(8, enable_smtp);
		ps.setString(9, enable_pop3);
		ps.setString(10, enable_imap4);
		ps.setString(11, enable_webaccess);
		ps.setString(12, enable_localdomain);
		ps.setLong(13, max_mailbox_size);
		ps.setInt(14, max_mailbox_msgs);
		ps.setLong(15, this.total_mailbox_size);
		ps.setString(16, this.HeloDomain);
		ps.setString(17, this.NoteTime);
		ps.setString(18, this.NoteAddress);
		ps.setInt(19, this.iState);
		ps.setString(20, Util.getStr4Bool(bNoteSetDisable));
		ps.setString(21, Util.getStr4Bool(bSmsEnable));

		ps.setInt(22, this.total_fm_size);
		ps.setInt(23, this.fm_upload_size);
		ps.setInt(24, this.wm_max_attachment_size);
		
		ps.setString(25, this.enterpriseName);
		// A null createDate is stored as the time of this call.
		if(this.createDate != null){
			ps.setLong(26, this.createDate.getTime());
		} else {
			ps.setLong(26, new Date().getTime());
		}
		ps.setString(27, this.defaultStyle);
		ps.setString(28, this.loginImgPath);
		
		
		ps.setString(29, this.enterpriseImgPath);
		ps.setString(30, this.traditionalImgPath);
		ps.setString(31, this.enterpriseAddress);
		ps.setString(32, this.enterprisePhone);
		ps.setString(33, this.enterpriseLinkman);
		
		ps.setString(34, this.enterpriseSmallImgPath);
		ps.setString(35, this.ldap_user_prefix);
		
		ps.setString(36, Util.getStr4Bool(this.enable_domain_mms));
		
		ps.setInt(37, daymails);
		ps.setString(38, sendmail_freq);
		ps.setInt(39, this.max_groups);
		ps.setString(40, Util.getStr4Bool(this.enable_monitor));
		ps.setString(41, Util.getStr4Bool(this.enable_approve));
		ps.setString(42, Util.getStr4Bool(this.enable_blacklist));
		ps.setString(43, Util.getStr4Bool(this.enable_whitelist));
		ps.setString(44, Util.getStr4Bool(this.disable_relay));
		ps.setString(45, Util.getStr4Bool(this.enable_domain_netdisk));
		ps.setString(46, Util.getStr4Bool(this.enable_domain_addressbook));
		ps.setString(47, Util.getStr4Bool(this.enable_xmpp));
		ps.setString(48, Util.getStr4Bool(this.default_savedraft));
		// Null footnotes are replaced on this object itself, then stored as bytes in
		// SysConts.New_FileCharSet.
		if ( txtfootnote == null ) txtfootnote = "";
		if ( htmlfootnote == null ) htmlfootnote = "";
		ps.setBytes(49, txtfootnote.getBytes(SysConts.New_FileCharSet));
		ps.setBytes(50, htmlfootnote.getBytes(SysConts.New_FileCharSet));
		
		ps.setString(51, this.smail_bind_ip);
		
		
		ps.executeUpdate();
		} finally {
			// The connection is taken before the try, so this finally also closes it when the
			// delete or the prepare throws.
			DBUtil.close(null, ps, conn);
		}
	}

	public int getAllUserNum() {
		String strDomainPath = null;
		// Adds up, over every maildir root, the number of entries FolderFileFilter accepts in that
		// root's domain folder. A root without the folder, or one that fails the path check, adds
		// nothing; no roots gives 0.
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return 0;
		int iNum = 0;
		for (int i = 0; i < mdes.length; i++) {
			strDomainPath = mdes[i].m_Path + SysConts.FILE_SEPARATOR
					+ this.DomainName;
			if (!isInFolder(mdes[i].m_Path, strDomainPath))
				continue;
			File fDomain = new File(strDomainPath);
			if (fDomain.exists() && fDomain.isDirectory()) {
				iNum += fDomain.listFiles(new FolderFileFilter()).length;
			}
		}

		return iNum;
	}

	/**
	 * 得到域共有用户数
	 * 
	 * @return
	 */
	public int getUserNum() {
		// Delegates, so the count is read from disk on each call; iUsers is not updated.
		return this.getAllUserNum();
	}

	/**
	 * 得到域在特定磁盘中的用户数
	 * 
	 * @return
	 */
	public int getUserNum(String strMaildir) {
		String strDomainPath = null;
		int iNum = 0;
		// Counts only under the given root; the result is 0 if the name escapes that root or the
		// folder is missing.
		strDomainPath = strMaildir + SysConts.FILE_SEPARATOR + this.DomainName;
		if (!isInFolder(strMaildir, strDomainPath))
			return 0;
		File fDomain = new File(strDomainPath);
		if (fDomain.exists() && fDomain.isDirectory()) {
			iNum += fDomain.listFiles(new FolderFileFilter()).length;
		}

		return iNum;
	}

	/**
	 * Cache for getDomainPath(). It is set only once a folder is found, so a failed lookup is
	 * retried on the next call, and a found path is kept even if the folder later goes away.
	 */
	private String m_domainPath = null;

	public String getDomainPath() {
		if (m_domainPath != null)
			return m_domainPath;

		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return null;
		AliasList.getAliasList(); // 别名列表

		String strTempDomainPath = null;
		// The first root in configured order that holds a directory for this domain wins.
		for (int u = 0; u < mdes.length; u++) {
			strTempDomainPath = mdes[u].m_Path + SysConts.FILE_SEPARATOR
					+ this.DomainName;
			if (!isInFolder(mdes[u].m_Path, strTempDomainPath))
				continue;

			File f = new File(strTempDomainPath);
			if (f.exists() && f.isDirectory()) {
				m_domainPath = strTempDomainPath;
				break;
			}
		}
		return m_domainPath;
	}

	public static String getDomainPath(String domain) {
		// This version has no cache and returns null as soon as any root fails the containment
		// check. If no root holds the folder, it returns the path built from the last root, so a
		// non-null result does not prove the folder exists.
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		if (mdes == null)
			return null;
		AliasList.getAliasList(); // 别名列表

		String domainPath = null;
		for (int u = 0; u < mdes.length; u++) {
			domainPath = mdes[u].m_Path + SysConts.FILE_SEPARATOR + domain;
			if (!isInFolder(mdes[u].m_Path, domainPath))
				return null;

			File f = new File(domainPath);
			if (f.exists() && f.isDirectory()) {
				break;
			}
		}
		return domainPath;
	}

	/**
	 * Parsed forms of sendmail_freq, sendsms_freq and sendmms_freq; -1 means not parsed yet, and
	 * checkFreq fills them.
	 */
	private int sendmail_freq_FreqTimes = -1;
	private int sendmail_freq_Intervals = -1;

	private int sendsms_freq_FreqTimes = -1;
	private int sendsms_freq_Intervals = -1;

	private int sendmms_freq_FreqTimes = -1;
	private int sendmms_freq_Intervals = -1;

	private void checkFreq(int iType) {
		// iType 0, 1 and 2 pick mail, SMS and MMS. A count above -1 makes the call return at once,
		// so later edits to the freq string on this object are not seen. A null or empty string
		// leaves both values at -1, which the callers read as no limit.
		if (iType == 0) {
			if (sendmail_freq_FreqTimes > -1)
				return;
			if (sendmail_freq == null)
				return;
			if (sendmail_freq.equals(""))
				return;
			// '10/60' gives 10 times per 60 seconds. A third part is ignored, and any other number
			// of parts parses nothing.
			String[] strS = sendmail_freq.split("/");
			if (strS == null)
				return;
			if (strS.length == 2) {
				sendmail_freq_FreqTimes = Util.getInt4String(strS[0]);
				sendmail_freq_Intervals = Util.getInt4String(strS[1]);
			} else if (strS.length == 3) {
				sendmail_freq_FreqTimes = Util.getInt4String(strS[0]);
				sendmail_freq_Intervals = Util.getInt4String(strS[1]);
			}
		} else if (iType == 1) {
			if (sendsms_freq_FreqTimes > -1)
				return;
			if (sendsms_freq == null)
				return;
			if (sendsms_freq.equals(""))
				return;
			String[] strS = sendsms_freq.split("/");
			if (strS == null)
				return;
			if (strS.length == 2) {
				sendsms_freq_FreqTimes = Util.getInt4String(strS[0]);
				sendsms_freq_Intervals = Util.getInt4String(strS[1]);
			} else if (strS.length == 3) {
				sendsms_freq_FreqTimes = Util.getInt4String(strS[0]);
				sendsms_freq_Intervals = Util.getInt4String(strS[1]);
			}
		} else if (iType == 2) {
			if (sendmms_freq_FreqTimes > -1)
				return;
			if (sendmms_freq == null)
				return;
			if (sendmms_freq.equals(""))
				return;
			String[] strS = sendmms_freq.split("/");
			if (strS == null)
				return;
			if (strS.length == 2) {
				sendmms_freq_FreqTimes = Util.getInt4String(strS[0]);
				sendmms_freq_Intervals = Util.getInt4String(strS[1]);
			} else if (strS.length == 3) {
				sendmms_freq_FreqTimes = Util.getInt4String(strS[0]);
				sendmms_freq_Intervals = Util.getInt4String(strS[1]);
			}
		}
	}

	/**
	 * 当前域名发信频率
	 * 
	 * @param iType
	 *            0:邮件,1:短信,2:彩信
	 * @param iCurTimes
	 * @return 在频率内,返回0:不限制,返回大于0数代表用户本次发送数受限制,返回小于0发生错误
	 */
	public int RefreshFreq(int iType, int iCurTimes) {
		// Looks up the parsed limit for iType, then adds iCurTimes to a count file under a file
		// lock, so all callers share one window per domain. The new count is written back even
		// when it exceeds the limit.
		int iFreqTimes = 0, iIntervals = 0;
		String strCFPath = null;
		checkFreq(iType); // 一次性检查

		if (iType == 0) {
			strCFPath = this.getDomainPath() + SysConts.FILE_SEPARATOR
					+ "sendmail.freq";
			iFreqTimes = sendmail_freq_FreqTimes;
			iIntervals = sendmail_freq_Intervals;
		} else if (iType == 1) {
			strCFPath = this.getDomainPath() + SysConts.FILE_SEPARATOR
					+ "sendsms.freq";
			iFreqTimes = sendsms_freq_FreqTimes;
			iIntervals = sendsms_freq_Intervals;
		} else if (iType == 2) {
			strCFPath = this.getDomainPath() + SysConts.FILE_SEPARATOR
					+ "sendmms.freq";
			iFreqTimes = sendmms_freq_FreqTimes;
			iIntervals = sendmms_freq_Intervals;
		}
		// An iType other than 0, 1 or 2 leaves the path null, which means no limit.
		if (strCFPath == null)
			return 0;
		if (iFreqTimes <= 0 || iIntervals <= 0)
			return 0;

		RandomAccessFile raf = null;
		int i;
		int iTimes = 0;
		long lLast = 0;
		FileChannel fc = null;
		FileLock fl = null;
		try {

			raf = new RandomAccessFile(strCFPath, "rw");
			fc = raf.getChannel();
			fl = null;
			int iTry = 5;
			i = 0;
			// There are up to seven lock attempts with six two-second sleeps between them, about
			// 12 seconds, before -1 is returned.
			while ((fl = Util.getFileLock(fc)) == null) {
				if (i > iTry) {
					Util.closeFileChannel(fc);
					raf.close();
					return -1;
				}
				i++;
				Thread.sleep(2000);
			}
			iTimes = 0;
			lLast = 0;

			long lCurTime = System.currentTimeMillis();
			// Times are whole seconds, the same unit as iIntervals.
			lCurTime = lCurTime / 1000;
			// The file holds an int count followed by a long window start in seconds, in the byte
			// order given by getOSEngian. An empty file leaves count 0 and start 0, so the
			// call opens a new window with count iCurTimes.
			if (raf.length() > 0) {
				iTimes = Util.ReadOSInt(raf, MailMain.s_config.getOSEngian()); // 发信次数
				lLast = Util.ReadOSLong(raf, MailMain.s_config.getOSEngian()); // 上次发信时间
			}
			// This is a fixed window: lLast only moves when the window expires, never while
			// adding. With sendmail_freq "10/60", calls within 60 seconds of the start add up,
			// and a call after that starts a new window with count iCurTimes.
			if (lCurTime - lLast > iIntervals) { // 如果超过当前计算的频率,则标准重新计算
				iTimes = iCurTimes; // 超过时间,则起算时间为现在
				lLast = lCurTime;
			} else {
				iTimes += iCurTimes; // 发送次数累加,iTimes加入iCurtTimes
			}
			raf.seek(0);
			Util.WriteOSInt(raf, MailMain.s_config.getOSEngian(), iTimes); // 发信次数
			Util.WriteOSLong(raf, MailMain.s_config.getOSEngian(), lLast); // 起算时间

			// The helper calls after the catch release the lock and close the channel again, so
			// the exception path also frees them.
			fl.release();
			fc.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.releaseFileLock(fl);
		Util.closeFileChannel(fc);
		try {
			if (raf != null)
				raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The limit itself is returned, not the excess. With '10/60' and a file holding 8 from a
		// window that began 30 seconds ago, a call with 3 makes 11, which is above 10, so 10 is
		// returned. A call 70 seconds after the start resets the count to 3 and returns 0.
		if (iTimes > iFreqTimes)
			return iFreqTimes;
		return 0;
	}
	
	/**
	 * Window length for refreshDaymails: 24*60*60 seconds.
	 */
	private static int iDayIntervals = 86400;	//一天之内的秒数 
	
	/**
	 * 每日发信量
	 * 
	 * @param iType
	 *            0:邮件
	 * @param iCurTimes
	 * @return 在限额内返回0,返回大于0数代表受限制,返回小于0发生错误
	 */
	public int refreshDaymails( int iType, int iCurTimes )
	{
		// Uses the same locked counter as RefreshFreq, but in daymails.freq, with daymails as the
		// limit and a fixed 86400-second window. That window starts at the first send and is not
		// tied to calendar days. Only iType 0 has a file; other types return 0.
		int iFreqTimes = 0, iIntervals = 0;
		String strCFPath = null;
		// This fills only the mail freq caches; the daily limit comes directly from daymails.
		checkFreq(iType); // 一次性检查

		if (iType == 0) {
			strCFPath = this.getDomainPath() + SysConts.FILE_SEPARATOR
					+ "daymails.freq";
			iFreqTimes = daymails;
			iIntervals = iDayIntervals;
		}
		
		if (strCFPath == null)
			return 0;
		if (iFreqTimes <= 0 || iIntervals <= 0)
			return 0;

		RandomAccessFile raf = null;
		int i;
		int iTimes = 0;
		long lLast = 0;
		FileChannel fc = null;
		FileLock fl = null;
		try {

			raf = new RandomAccessFile(strCFPath, "rw");
			fc = raf.getChannel();
			fl = null;
			int iTry = 5;
			i = 0;
			while ((fl = Util.getFileLock(fc)) == null) {
				if (i > iTry) {
					Util.closeFileChannel(fc);
					raf.close();
					return -1;
				}
				i++;
				Thread.sleep(2000);
			}
			iTimes = 0;
			lLast = 0;

			long lCurTime = System.currentTimeMillis();
			lCurTime = lCurTime / 1000;
			if (raf.length() > 0) {
				iTimes = Util.ReadOSInt(raf, MailMain.s_config.getOSEngian()); // 发信次数
				lLast = Util.ReadOSLong(raf, MailMain.s_config.getOSEngian()); // 上次发信时间
			}
			if (lCurTime - lLast > iIntervals) { // 如果超过当前计算的频率,则标准重新计算
				iTimes = iCurTimes; // 超过时间,则起算时间为现在
				lLast = lCurTime;
			} else {
				iTimes += iCurTimes; // 发送次数累加,iTimes加入iCurtTimes
			}
			raf.seek(0);
			Util.WriteOSInt(raf, MailMain.s_config.getOSEngian(), iTimes); // 发信次数
			Util.WriteOSLong(raf, MailMain.s_config.getOSEngian(), lLast); // 起算时间

			fl.release();
			fc.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		Util.releaseFileLock(fl);
		Util.closeFileChannel(fc);
		try {
			if (raf != null)
				raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With daymails at 500 and 498 already counted in the current window, a call with 5 stores
		// 503 and returns 500.
		if (iTimes > iFreqTimes)
			return iFreqTimes;
		return 0;
	}

	/**
	 * 得到含有此域帐号的所有Maildir root
	 * 
	 * @return
	 */
	public MaildirEntry[] getMaildirEntry() {
		// Returns the roots whose domain folder exists, in configured order, or an empty array
		// when none has one.
		MaildirEntry[] mdes = MailMain.s_config.getMaildirEntrys();
		MaildirEntry[] mdesRet = null;
		ArrayList al = new ArrayList();
		MaildirEntry mde = null;
		for (int i = 0; i < mdes.length; i++) {
			mde = mdes[i];
			String domainPath = mdes[i].m_Path + SysConts.FILE_SEPARATOR
					+ this.DomainName;
			if (!isInFolder(mdes[i].m_Path, domainPath))
				continue;
			File f = new File(domainPath);
			if (f.exists() && f.isDirectory()) {
				al.add(mde);
			}
		}

		int iSize = al.size();
		mdesRet = new MaildirEntry[iSize];
		for (int i = 0; i < iSize; i++) {
			mdesRet[i] = (MaildirEntry) al.get(i);
		}

		return mdesRet;
	}

}
