/*
 * Copies rows from a MySQL "law" table into a "bulletin" table in pages, rebuilding each row as a
 * stored bulletin message along the way. migrate counts the rows with getTotal, then for each page
 * calls getData to read rows into BulletinItem objects, handle to copy referenced files and
 * compose the message, and save to insert the result. handle copies the images and linked files
 * the HTML refers to from SOURCE_FOLDER into ROOTPATH, and ROOTPATH is only set by migrate, so
 * migrate must run before handle. saveIds persists across pages, so a repeated id is queued for
 * saving once per instance.
 */
package dorvetix.bulletin;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dorvetix.info.XInfo;
import dorvetix.mime.Message;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

public class BulletinMigrate implements Migrate {

	/**
	 * Ids already queued for insertion, kept across every page handled by this instance.
	 */
	private Map saveIds=new HashMap();
	/**
	 * Ids seen again after their first occurrence, mapped to the latest item carrying that id.
	 */
	private Map idExistRecord=new HashMap();
	private Map msgs=new HashMap();
	private static String URL = "jdbc:mysql://localhost:3306/law?useUnicode=true&characterEncoding=utf-8";
	private static String USERNAME="root";
	private static String PASSWORD="<db-password>";
	private static String DRIVER_CLASS="com.mysql.jdbc.Driver";
	private List<String> list=new ArrayList<String>();
	private static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
	private static Pattern partternImg = Pattern
			.compile("<\\s*IMG[^>]*?src\\s*=\\s*\"?(.*?)(\"|>|\\s+)");
	private static Pattern partternA = Pattern
			.compile("<\\s*[a,A]\\s.*?href=\"([^\"]+)\"[^>]*>(.*?)</[a,A]>");

	/**
	 * Counts copied images across all instances; it is incremented per copied file and not reset
	 * in this class.
	 */
	private static int picNum = 0;
	/**
	 * Counts copied linked files in the same way as picNum.
	 */
	private static int attachNum = 0;
	/**需要传过来的参数 start**/
	private static String TARGET_FOLDER="old";        //目标图片文件夹(与webRoot的相对路径名)
	private static String OLD_FOLDER="../editor/data/vip";        //原始图片文件夹
	private static String SOURCE_FOLDER="e://";        //原始图片文件夹文件名
	private static String ROOTPATH="";        //项目中转移过来的图片文件存放的地址
	private static String OLD_FOLDERtemp="";        //    原始图文发布的图片地址
	private static String TARGET_URL="";        //项目中图片的地址
	
	/**需要传过来的参数 end**/
	
	public void migrate(HttpServletRequest req, HttpServletResponse response,int size){
		 // A size of 0 falls back to pages of 100 rows.
		 if(size==0){
			 size=100;
		 }
		 // Resolves TARGET_FOLDER against the web root, and handleIMG and handleA place copies
		 // under it.
		 ROOTPATH=req.getRealPath(TARGET_FOLDER);
		 File file=new File(ROOTPATH);
		 if(!file.exists())file.mkdirs();
		 long startTime=System.currentTimeMillis();
		 int total=this.getTotal();
		 // One extra page is always read: total 250 and size 100 give leng 2, pages 1 to 3,
		 // offsets 0, 100 and 200. With total 200 the third page is empty, and save ignores an
		 // empty list.
		 int leng=total/size;
		 for(int i=1;i<=leng+1;i++){
			 try{
				 List data=this.getData(i, size);
				 // A failure in one page is caught below, so later pages still run.
				 data=this.handle(req, response,data);
				 this.save(data, msgs);	
			 }catch(Exception e){
				 e.printStackTrace();
			 }
			
		 }
		 long endTime=System.currentTimeMillis();
		 this.feedBackMsg(msgs);
		 System.out.println("总耗时："+ (endTime-startTime)/1000);
	}
	
	private void feedBackMsg(Map msgs) { 
	}

	/**
	 * Reads one page with LIMIT and OFFSET: page 3 with size 100 adds "limit 100 offset 200". A
	 * size of 0 or less reads the whole table, and a page of 0 or less omits the offset.
	 */
	public List getData(int page, int size){
			String strSql=" select * from law where 1=1 ";
			String   sLimit="";
			if(size>0){
				sLimit=" limit "+size;
				if(page>0){
				    sLimit+=" offset "+((page-1)*size);	
				}
			}
			
			strSql+=sLimit;
			Connection conn=null;
			List datas=new ArrayList();
			try{
				conn=getConnection();
				Statement stm=conn.createStatement();
				ResultSet rs=stm.executeQuery(strSql);
				BulletinItem bi=null;
				int iTemp=0;  
				while(rs.next()){
					
					// A row that fails to map is skipped without dropping the rest of the page.
					try{
						bi=new BulletinItem();
						String  flname=rs.getString("flname");
						String  subject=rs.getString("subject");
						// message_id becomes the item id and the row's own id column becomes
						// msgid.
						String  id=String.valueOf(rs.getInt("message_id"));
						String  stime=rs.getString("stime");
						String  context=rs.getString("message");
						bi.id=id;
						bi.subject=subject;
						bi.msgid=rs.getString("id");
						bi.publisher="";
						bi.domain="";
						bi.subtype=BulletinConfUtil.translateType(flname);
						// stime feeds both timestamps, and praseDate yields the epoch when it
						// cannot parse the value.
						bi.sendtime =praseDate(stime);
						bi.publishtime=praseDate(stime);
						bi.readnum=0;
						bi.context=context;
						List attachs=new ArrayList();
						datas.add(bi);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				rs.close();
				stm.close();
				return datas;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(conn!=null)try{conn.close();}catch(SQLException e){e.printStackTrace();}
			}			
		// A failed connection or query still returns whatever rows were mapped, possibly none.
		return datas;
	}
	
	
	
	
	
	

	/**
	 * 保存
	 */
	public void save(List data,Map msg){
		  // Null or empty input inserts nothing, which covers the trailing empty page from
		  // migrate.
		  if(data!=null&&data.size()>0){

			   String strSql="insert into bulletin " +
			   		"(id ,sender,domain,itype ,sendtime ,subject,msgid,attach," +
			   		"subtype,context,publishtime,publisher)values(?,?,?,?,?,?,?,?,?,?,?,?)";

			   Connection conn = null;
			   PreparedStatement ps = null;
			   BulletinItem bi=null;
			   int count=0;
			   ps=null;
			   try{
				   conn = BulletinDB.getConnection();
				   for (Object obj : data) {
					   try {
						   count++;
						   BulletinItem bi2 = (BulletinItem)obj;
						   bi=bi2;
						   // A statement is prepared per item, so a failing row only loses itself.
						   ps = conn.prepareStatement(strSql);
						   ps.setString(1, bi.id);
						   ps.setString(2, bi.sender);
						   ps.setString(3, bi.domain);
						   // itype is 1 only for a non-empty domain other than "root". Items
						   // coming through handle have domain "root" and get 0.
						   if ( !"root".equals(bi.domain)&&! "".equals(bi.domain)&&bi.domain!=null)
							   ps.setInt(4, 1);
						   else
							   ps.setInt(4, 0);
						   // Times are stored as epoch milliseconds.
						   ps.setLong(5, bi.sendtime.getTime());
						   ps.setString(6, bi.subject);
						   ps.setString(7, bi.msgid);
						   ps.setInt(8, bi.attach);
						   ps.setInt(9, bi.subtype);
						   ps.setString(10, bi.context);
						   ps.setLong(11, bi.publishtime.getTime());
						   ps.setString(12, bi.publisher);
						   ps.executeUpdate();
						   
					   } catch (Exception e2) {
						   e2.printStackTrace();
					   }
						
				   }
			   }catch(Exception e){
				   e.printStackTrace();
			   }finally{
				   BulletinDB.close(null, ps, conn);
			   }
		}
	}
	
	/**
	 * 处理公告内容中的图片和附件并合成公告
	 * @param list 抽取的公告列表集合
	 */
	public List handle(HttpServletRequest req, HttpServletResponse response, List list) {
		List results=new ArrayList();
		String content=null;
		BulletinConfUtil.getBulletinTypesAsMap();
		if(list!=null&&list.size()>0){
			for(int i=0;i<list.size();i++){
				BulletinItem bi=(BulletinItem)list.get(i);
				try {
					// Only the first item with a given id goes into results, while later ones are
					// recorded in idExistRecord.
					if(saveIds.get(bi.id)==null){
						results.add(bi);
						saveIds.put(bi.id, bi.id);
					}else {
						idExistRecord.put(bi.id, bi);
					}	
					content=bi.context;
					// Files are copied using the content before the folder rewrite, so the
					// original paths are still found.
					this.handleIMG(content);
					this.handleA(content); 
					// replaceAll treats OLD_FOLDER as a regular expression, so each dot in it
					// matches any character.
					bi.context=content.replaceAll(OLD_FOLDER, TARGET_FOLDER);
					 bi.domain="root";
					// This runs for duplicates too. It overwrites id and msgid with the stored
					// message id, and because results holds the same objects, save inserts those
					// new ids.
					this.composeBulletin(req, response, bi, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			}
		return  results;
	}

	
	/** 复制内容中引用的图片到目标目录 */
	private static void handleIMG(String content) {
		// Group 1 captures an img src value, quoted or not, up to a quote, '>' or whitespace.
		Matcher matImg = partternImg.matcher(content);
		File sourceFile=null;
		String src=null;
	    String tempPath=null;
	    File tarFile=null;
		while (matImg.find()) { 
			src=matImg.group(1);
			if(src!=null){
				src=src.replace("../", SOURCE_FOLDER);
				sourceFile=new File(src);
				if(sourceFile.exists()&&isInside(SOURCE_FOLDER, sourceFile)){
					// Keeps the part after "vip" and one separator, giving ROOTPATH plus "a/b.jpg"
					// in that example. Without "vip", indexOf gives -1 and the first three
					// characters are dropped.
					tempPath=ROOTPATH+File.separator+src.substring(src.indexOf("vip")+4);
					tempPath=tempPath.replace("/",File.separator);
					tarFile =new File(tempPath);
					// Paths whose canonical form leaves ROOTPATH are skipped.
					if(!isInside(ROOTPATH, tarFile)){
						continue;
					}
					picNum++;
					File parent=tarFile.getParentFile();
					parent.mkdirs();
					Util.copyFile(sourceFile, tarFile);
					System.out.println("image:"+tempPath);
				}
			}
		}

	}

	//复制内容中链接的附件到目标目录
	private static void handleA(String content) {
		// Group 1 is the double-quoted href of an anchor tag, and the mapping then follows
		// handleIMG.
		Matcher matA = partternA.matcher(content);
		File sourceFile=null;
		String src=null;
	    String tempPath=null;
	    File tarFile=null;
		while (matA.find()) {
			src=matA.group(1);
			src=src.replace("../", SOURCE_FOLDER);
			sourceFile=new File(src);
			if(sourceFile.exists()&&isInside(SOURCE_FOLDER, sourceFile)){
				tempPath=ROOTPATH+File.separator+src.substring(src.indexOf("vip")+4);
				tempPath=tempPath.replace("/",File.separator);
				tarFile =new File(tempPath);
				if(!isInside(ROOTPATH, tarFile)){
					continue;
				}
				attachNum++;
				File parent=tarFile.getParentFile();
				parent.mkdirs();
				Util.copyFile(sourceFile, tarFile);
			}
		}

	}

	/**
	 * 合成公告
	 * 
	 * @param req
	 * @param response
	 * @param bi
	 * @param attachList
	 * @throws ServletException
	 * @throws IOException
	 */
	private static void composeBulletin(HttpServletRequest req,
			HttpServletResponse response, BulletinItem bi,
			List attachList)
			throws ServletException, IOException {
		// Returns without storing anything when bi is null or no user is logged in. In the second
		// case it first routes the request to the "info.loginfail" page.
		if (bi == null) {
			return;
		}
		MailSession ms = WebUtil.getms(req, response);				   
		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, req, response, "info.loginfail", null, 0);
			return;
		}		   		   
		Message tempMsg = new Message(Message.MSG_SPOOLLOCAL); 		   
		if (ms != null){
			tempMsg.m_Session_id = ms.session_id;
		}
		Date d = new Date();		   		   
		tempMsg.m_SendCharset = SysConts.New_InCharSet;
		tempMsg.setBody(bi.context); 		   
		tempMsg.setSubject(bi.subject);		   
		if (tempMsg.m_hsOtherHeader == null){
			tempMsg.m_hsOtherHeader = new Hashtable();
		}
		String temp_path = ms.getTempPath() + SysConts.FILE_SEPARATOR
				+ "attach";
		try {
		    File file = new File(temp_path);
		    if (!file.exists() || file.isDirectory()) {
		    	file.mkdir();
		    }
		} catch (Exception ef) {
		    ef.printStackTrace();
		}
		   
		boolean bAttach = false;
		// handle passes null, so this loop only runs for callers that supply attachment maps with
		// "attachFileAlia" and "attachFileName" keys.
		if (attachList != null && attachList.size() > 0) {
		    for (int i = 0; i < attachList.size(); ++i) {
		    	Map attach = (Map) attachList.get(i);
		    	if (attach != null) {
		    		String sFileAlias = (String) attach.get("attachFileAlia");
		    		String sFileName = (String) attach.get("attachFileName");
		    		// Aliases starting with "n" are not attached. Other aliases are resolved under
		    		// the session's attach folder.
		    		if (!sFileAlias.startsWith("n")) {
		    			sFileAlias = temp_path + SysConts.FILE_SEPARATOR
		    					+ sFileAlias;
		    			// Keeps only the last path segment, so "C:\docs\a.pdf" becomes "a.pdf"; an
		    			// empty name becomes "UNKNOWN".
		    			int slash = Math.max(sFileName.lastIndexOf('/'),sFileName.lastIndexOf('\\'));
		    			if (slash > -1) {
		    				sFileName = sFileName.substring(slash + 1);
		    			}
		    			if (sFileName.equals("")) {
		    				sFileName = "UNKNOWN";
		    			}
		    			bAttach = true;
		    			tempMsg.addAttachFile(sFileAlias, sFileName);
		    		}
		    	}
		    }
		}
		   
		// A domain other than "root" or empty stores under domain/<name>, and anything else stores
		// under public.
		temp_path = BulletinUtil.getBulletinPath();
		String domain=bi.domain;
		boolean bPublic = true;
		if(domain!=null&&!domain.equals("")&&!domain.equals("root")){
		    temp_path+=SysConts.FILE_SEPARATOR+"domain"+SysConts.FILE_SEPARATOR+domain;
		    bPublic = false;
		}else {
		    temp_path+=SysConts.FILE_SEPARATOR+"public";
		}
		File fDomain = new File(temp_path);
		if (!fDomain.exists()){
			fDomain.mkdir();
		}
		String temppath=MailMain.s_config.getServerTempPath();			   
		// Saves the message instead of sending it. Its assigned id is read back into bi below.
		tempMsg.SendMsg(ms, temppath, null, 
				    temp_path, null, null,ms.userinfo.domain,Message.SENDTYPE_SAVEMAIL,
				    true,"bulletin"); 		   
		bi.id = tempMsg.m_iMsgid;
		bi.msgid = tempMsg.m_iMsgid;
	}
	
	
	/**
	 * 获取原始数据总条数
	 * @return 
	 */
	public int getTotal(){
		// Stays 0 if the count fails, and migrate then still reads one page.
		int total=0;
		Connection conn=null;
		String strSql="select count(*) as c from law";
		ResultSet rs=null;
		Statement stm=null;
		try{
		   conn=getConnection();
		   stm=conn.createStatement();
		   rs=stm.executeQuery(strSql);
		   if(rs.next()){
			   total=rs.getInt("c");
		   }
		   rs.close();
		   stm.close();
		}catch(Exception e){
			try {
				if(rs!=null)rs.close();
				if(stm!=null)stm.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
		}finally{
			if(conn!=null)try{conn.close();}catch(SQLException e){e.printStackTrace();}
		}
		return total;
	}
	
	
	/**
	 * Compares canonical paths, which resolve ".." and links. The added separator keeps "/x/old2"
	 * from counting as inside "/x/old". Any IOException counts as outside.
	 */
	private static boolean isInside(String base, File file) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Starts from the epoch so that null or unparseable input returns time 0. Both attempts use
	 * the "yyyy-MM-dd HH:mm:ss" pattern, so a string without a time part falls back to the epoch.
	 */
	private static Date praseDate(String dateStr){
		Date date=new Date();
		date.setTime(0);
		if(dateStr!=null){
			try {
				date = sdf.parse(dateStr);
			}catch(Exception e){
				try {
					date = sdf.parse(dateStr);
				}catch (ParseException e1){}
			}
		}
		return date;
	}
	
	/**
	 * Returns null when the driver cannot be loaded or the connection fails, and callers then fail
	 * inside their own try blocks.
	 */
	private static Connection getConnection(){
		Connection conn=null;
		try {
			Class.forName(DRIVER_CLASS);
			conn=DriverManager.getConnection(URL, USERNAME, PASSWORD);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * These settings are static, so a setter changes the connection or folders for every instance
	 * and for later calls.
	 */
	public static String getURL() {
		return URL;
	}

	public static void USERNAME(String uRL) {
		URL = uRL;
	}

	public static String getUSERNAME() {
		return USERNAME;
	}

	public static void setUSERNAME(String uSERNAME) {
		USERNAME = uSERNAME;
	}

	public static String getPASSWORD() {
		return PASSWORD;
	}

	public static void setPASSWORD(String pASSWORD) {
		PASSWORD = pASSWORD;
	}

	public static String getDRIVER_CLASS() {
		return DRIVER_CLASS;
	}

	public static void setDRIVER_CLASS(String dRIVER_CLASS) {
		DRIVER_CLASS = dRIVER_CLASS;
	}

	public static String getTARGET_FOLDER() {
		return TARGET_FOLDER;
	}

	public static void setTARGET_FOLDER(String tARGET_FOLDER) {
		TARGET_FOLDER = tARGET_FOLDER;
	}

	public static String getOLD_FOLDER() {
		return OLD_FOLDER;
	}

	public static void setOLD_FOLDER(String oLD_FOLDER) {
		OLD_FOLDER = oLD_FOLDER;
	}

	public static String getSOURCE_FOLDER() {
		return SOURCE_FOLDER;
	}

	public static void setSOURCE_FOLDER(String sOURCE_FOLDER) {
		SOURCE_FOLDER = sOURCE_FOLDER;
	}

	public static String getROOTPATH() {
		return ROOTPATH;
	}

	public static void setROOTPATH(String rOOTPATH) {
		ROOTPATH = rOOTPATH;
	}

	public static String getOLD_FOLDERtemp() {
		return OLD_FOLDERtemp;
	}

	public static void setOLD_FOLDERtemp(String oLD_FOLDERtemp) {
		OLD_FOLDERtemp = oLD_FOLDERtemp;
	}

	public static String getTARGET_URL() {
		return TARGET_URL;
	}

	public static void setTARGET_URL(String tARGET_URL) {
		TARGET_URL = tARGET_URL;
	}

	public static void setURL(String uRL) {
		URL = uRL;
	}


	

}
