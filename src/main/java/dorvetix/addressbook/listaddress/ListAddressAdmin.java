/*
 * Stores, lists, counts, deletes and bulk-imports mail addresses for each address book, one table
 * per book ID, through pooled connections from ListAddressDB. Every public entry point first turns
 * the ID into a checked table name and most call testAndCreateTable so the table exists before
 * use. Database failures are caught and printed and surface only as 0, empty or partial results.
 * An instance tracks the progress of one CSV import in its counters, which inputListAddress
 * updates and getProcess reports; the static methods share no state.
 */
package dorvetix.addressbook.listaddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import dorvetix.io.ReadLineInput;
import org.json.JSONException;
import org.json.JSONObject;
import dorvetix.util.ByteBuffer;
import dorvetix.util.FullMailAddress;
import dorvetix.util.LongObj;
import dorvetix.util.MailCoder;
import dorvetix.util.StringUtil;
import dorvetix.web.ServerConf;

public class ListAddressAdmin {
	
	/**
	 * Single shared instance, so progress counters kept on it are visible to whoever reads them
	 * through that instance.
	 */
	private static ListAddressAdmin laa = new ListAddressAdmin();
	
	private String inportStatu ="";
	
	/**
	 * Line count of the CSV file, header line included, so it is one more than the data rows when
	 * the file ends with a newline.
	 */
	private long totalNum = 0L;
	/**
	 * Data rows read so far, counting rows skipped for lacking an e-mail; succesNum sums the batch
	 * results of the inserts.
	 */
	private int  importNum = 0;
	private int succesNum=0;
	private long beginTime=0L;
	private long endTime=0L;
	
	/**
	 * The ID is concatenated into SQL, so every character must be a letter, digit, '_' or '$'. For
	 * example "42" gives t_address_42, while "4-2" throws IllegalArgumentException.
	 */
	private static String getTableName(String addressid){
		String tableName = "t_address_"+addressid;
		for(int i=0;i<tableName.length();i++){
			char c = tableName.charAt(i);
			if(!Character.isLetterOrDigit(c) && c!='_' && c!='$')
				throw new IllegalArgumentException("invalid address id: "+addressid);
		}
		return tableName;
	}
	
	/**
	 * A null ID gives 0, while an invalid ID throws because the name check runs before the try
	 * block. Any database error, including a missing table, also yields 0.
	 */
	public static int getTotal(String addressid,String email,String name){
		Connection conn = null;
		if(addressid==null) 
			return 0; 
		int itotal=0;
		String tableName=getTableName(addressid);
		try{
			conn = ListAddressDB.getConn();
			ResultSet rs = null;
			String sql = "select count(*) as c from "+tableName+" where 1=1 ";
			List params = new ArrayList();
			// Each non-empty filter becomes a trimmed substring match, so email " abc " matches
			// any address containing "abc". Parameters are bound in the order they were appended.
			if(email!=null&&!"".equals(email)){
				sql+=" and f_email like ? ";
				params.add("%"+email.trim()+"%");
			}
			if(name!=null&&!"".equals(name)){
				sql+=" and f_name like ? ";
				params.add("%"+name.trim()+"%");
			}
			PreparedStatement stat = conn.prepareStatement(sql);
			for(int i=0;i<params.size();i++)
				stat.setString(i+1,(String)params.get(i));
			
			rs = stat.executeQuery();
			if(rs.next())
				itotal=rs.getInt("c");
			rs.close();
			stat.close();
		}catch(Exception e){
			itotal = 0;
		}
		try{
			if(conn != null) conn.close();
		}catch(Exception e){}
		return itotal;
	}
	
	/**
	 * usedTime is measured from the start of the import to now, so it keeps growing after the
	 * import finishes; endTime stays 0 until then.
	 */
	public JSONObject getProcess(){
		long now = System.currentTimeMillis();
		JSONObject jsonObj = new JSONObject(); 
		try {
			jsonObj.put("total", totalNum);
			jsonObj.put("usedTime",(now-beginTime)/1000);
			jsonObj.put("statu", inportStatu);
			jsonObj.put("importNum", importNum);
			jsonObj.put("succesNum", succesNum);
			jsonObj.put("endTime", endTime);
			jsonObj.put("beginTime", beginTime);
		} catch (JSONException e) {
			e.printStackTrace();		
		} 
		return jsonObj; 
	}
	
	/**
	 * The "where 1=2" query returns no rows, so success only proves the table can be queried. Any
	 * exception, including a failed connection, is read as "table missing".
	 */
	private static boolean tableExist(String addressid){
		Connection conn = null;
		boolean bExist=true;
		String tableName=getTableName(addressid);
		try{
			conn = ListAddressDB.getConn();
			Statement stat = conn.createStatement();
			ResultSet rs = null;
			rs = stat.executeQuery("select * from "+tableName+" where 1=2");
			rs.close();
			stat.close();
		}catch(Exception e){
			bExist = false;
		}
		try{
			if(conn != null) conn.close();
		}catch(Exception e){}
		return bExist;
		
	}
	
	public static void dropTableByAddressId(String addressid){
		String tableName=getTableName(addressid);
		String sql = "drop table "+tableName;
		Connection conn = null;
		Statement stat=null;
		try{
			 conn = ListAddressDB.getConn();
			 stat = conn.createStatement();
			 stat.executeUpdate(sql);
			 stat.close();
			 conn.close();
		}catch(Exception e){
			e.printStackTrace();
			try{
				if(conn != null) conn.close();
				if(stat!=null) stat.close();
			}catch(Exception ee){}
		}
		
	}
	
	/**
	 * f_email is the primary key, so one address can appear only once per book. A failure to
	 * create the table is ignored here and shows up in the caller's later query.
	 */
	private static void testAndCreateTable(String addressid){
		boolean bExist = tableExist(addressid);
		if(bExist) 
			return;
		Connection conn = null;
		String tableName=getTableName(addressid);
		try{
			conn = ListAddressDB.getConn();
			Statement stat = conn.createStatement();
			stat.executeUpdate("create table "+tableName+"(f_email varchar(255) primary key,f_name varchar(255))");
			stat.close();
		}catch(Exception e){
			bExist = false;
		}
		try{
			if(conn != null) conn.close();
		}catch(Exception e){}
	}
	
	
	/**
	 * 扩展地址薄
	 * 根据地址薄ID,将地址薄里面全部的地址内容添加到
	 * 传送过来的HASHTABLE中来
	 * 
	 * @param addressid 地址薄ID
	 * @param hsAddr 传送过来的HASHTABLE
	 * 
	 */
	public static int extendListAddress(String addressid,Hashtable hsAddr) {
		if(addressid==null) return 0;
		// Negative from/len values skip the limit clause, so every row of the book is loaded.
		ArrayList alListAddress = getListAddressList(addressid,null,null,-1,-1);
		if(alListAddress!=null)
		{
			int iSize = alListAddress.size();
			for(int i =0;i<iSize;i++)
			{
				ListAddress la = (ListAddress)alListAddress.get(i);
				if(la!=null)
				{
					FullMailAddress fma = MailCoder.ParseMailFullAddress(la.email);
					if(fma!=null)
					{
						// Keyed by the parsed bare address, valued by the stored string, so a
						// later row with the same address replaces an earlier one.
						hsAddr.put(fma.m_sAddress, la.email);
					}
				}
			}
			return 0;
		}
		else
			return 0;
	}

	/**
	 * Returns null only for a null ID. On a database error it returns the rows collected so far,
	 * which may be an empty list.
	 */
	public static ArrayList getListAddressList(String addressid,String email,String name,int iFrom,int iLen){
		if(addressid==null) 
			return null; 
		
		testAndCreateTable(addressid);
		Connection conn = null;
		ArrayList alRet = new ArrayList();
		String tableName=getTableName(addressid);
		try {	
			conn = ListAddressDB.getConn();
			String sql = "select f_name,f_email from "+tableName+" where 1=1 ";
			List params = new ArrayList();
			if(email!=null&&!"".equals(email)){
				sql+=" and f_email like ? ";
				params.add("%"+email.trim()+"%");
			}
			if(name!=null&&!"".equals(name)){
				sql+=" and f_name like ? ";
				params.add("%"+name.trim()+"%");
			}
			// Paging sorts by e-mail: iFrom=20, iLen=10 returns the 21st to 30th addresses in that
			// order.
			if(iLen>0)
				sql+=" order by f_email limit "+iLen+" offset "+iFrom;
			PreparedStatement stat = conn.prepareStatement(sql);
			for(int i=0;i<params.size();i++)
				stat.setString(i+1,(String)params.get(i));
			ResultSet rs = null;
			rs = stat.executeQuery();
			ListAddress la = null;
			while (rs.next()) {
				la = new ListAddress();
				la.email=rs.getString("f_email");
				la.name = rs.getString("f_name");
				alRet.add(la);
			}
			rs.close();
			stat.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			if(conn != null) conn.close();
		}catch(Exception e){}
		
		return alRet;
	}

	public static int delListAddress(String addressid,String[] emails) {
		testAndCreateTable(addressid);
		// Null or empty entries are skipped. The result is 1 only for a null array and 0
		// otherwise, whether or not any row matched.
		if(emails==null) return 1;
		Connection conn = null;
		String tableName=getTableName(addressid);
		try {
			String sql = "delete from "+tableName+" where f_email =?";
			conn = ListAddressDB.getConn();
			PreparedStatement stat = conn.prepareStatement(sql);
			for(int i=0;i<emails.length;i++){
				if(emails[i]!=null&&!"".equals(emails[i])){
					stat.setString(1, emails[i]);
					stat.addBatch();
				}
			}
			stat.executeBatch();
			stat.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			if(conn != null) conn.close();
		}catch(Exception e){}
		return 0;
	}

	public static int addListAddress(String addressid,List las) {
		testAndCreateTable(addressid);
		Connection conn = null;
		String tableName=getTableName(addressid);
		ListAddress la= null; 
		int[] result = null;
		try{
			conn = ListAddressDB.getConn();
			PreparedStatement ps =null;
			String strSql = "insert into "+tableName+" (f_name,f_email) values(?,?)";
			ps = conn.prepareStatement(strSql);
			for(int i=0;i<las.size();i++){
				la = (ListAddress)las.get(i);
				ps.setString(1,la.name);
				ps.setString(2,la.email);
				ps.addBatch();
			}
			result = ps.executeBatch();
			ps.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			if(conn!=null) conn.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Returns one count per batched row as reported by executeBatch, and 0 whenever the batch
		// throws.
		return result==null?0:result.length;
	}

	/**
	 * Called by inputListAddress with ArrayList chunks; Java picks this overload over the List one
	 * for an ArrayList argument.
	 */
	public static int addListAddress(String addressid, ArrayList alListAddress)  {
		if(alListAddress==null) return 0;
		testAndCreateTable(addressid);
		int[] ret=new int[0];
		Connection conn = null;
		PreparedStatement ps =null;
		String tableName=getTableName(addressid);
		try 
		{
			conn = ListAddressDB.getConn();
			String strSql = "insert into "+tableName+" (f_name,f_email) values(?,?)";
			ps = conn.prepareStatement(strSql);
			ListAddress la = null;
			for(int i=0;i<alListAddress.size();i++)
			{
				la = (ListAddress)alListAddress.get(i);
				ps.setString(1,la.name);
				ps.setString(2,la.email);
				ps.addBatch();
			}
			ret = ps.executeBatch();
			ps.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try{
			if(ps!=null) ps.close();
			if(conn!=null) 
				conn.close();
		}catch(Exception e){}
		return ret.length;
	}

	// 获取文件行数
	public static int readLineNum(String filePath) {
		int number = 0;// 记录文件行数
		File file = new File(filePath);// 指定要读取的文件
		LineNumberReader lnr = null;
		try {
			lnr = new LineNumberReader(new InputStreamReader(
					new FileInputStream(file)));
			// LineNumberReader counts line terminators as it skips. The file's byte length is at
			// least its character count for common charsets, so the skip reaches the end. "a\nb\n"
			// gives 2, and "a\nb" gives 1.
			lnr.skip(file.length()); // 跳过整个文件内容,同时统计换行符

			number = lnr.getLineNumber();
			lnr.close();
		} catch (IOException e) {
			System.out.println("读取行数出错！");
			try {
				if (lnr != null)
					lnr.close();
			} catch (IOException e1) {
			}
		}
		return number;
	}

	public int inputListAddress(String addressid,String csvFile,String charset){
		testAndCreateTable(addressid);
		setStat();
		try {
			// The file is read line by line as raw bytes and decoded with the given charset, or
			// with the server default when charset is empty.
			RandomAccessFile raf = new RandomAccessFile(csvFile, "r");
			String[] strsItems = null;
			totalNum = readLineNum(csvFile);
			boolean bSetOrg = false;
			LongObj longObj = new LongObj();
			byte[] bytes = null;
			String strTemp = "";
			byte[] tempBs = new byte[1024];
			ByteBuffer buffer = new ByteBuffer();
			int iRow = 0;
			ArrayList alListAddress = new ArrayList();
			while ((bytes = ReadLineInput.ReadLine(raf, false, longObj, buffer,
					tempBs)) != null) {
				strTemp = "";

				if (!"".equals(charset)) {
					strTemp = new String(bytes, charset);
				} else {
					strTemp = new String(bytes, ServerConf.s_Default_Encoding);
				}

				// 第一行为表头
				if (iRow == 0) {
					// The header row decides which column holds the name and which holds the
					// e-mail, matched by exact label. A data row shorter than the header is read
					// only as far as it goes.
					strsItems = strTemp.split("[,;]");
					iRow++;
					continue;
				}

				importNum++;
				iRow++;
				String[] tokenstrTemp = strTemp.split("[,;]");
				String name = "";
				String email = "";
				for (int i = 0; i < tokenstrTemp.length && i < strsItems.length; i++) {
					if (strsItems[i].equals("姓名") || strsItems[i].equals("name")) {
						// Both values are lower-cased, trimmed and stripped of surrounding double
						// quotes before use.
						name = tokenstrTemp[i].toLowerCase();
						name = name.trim();
						name = StringUtil.supertrim(name, "\"");
					} else if (strsItems[i].equals("电子邮件地址")
							|| strsItems[i].equals("email")) {
						email = tokenstrTemp[i].toLowerCase();
						email = email.trim();
						email = StringUtil.supertrim(email, "\"");
					}
				}
				if (email == null || email.equals("")) {
					continue;
				}
				
				ListAddress la = new ListAddress();
				la.email=email;
				la.name=name;
				alListAddress.add(la);
				// The list is flushed when it passes 1000 entries, so each intermediate batch
				// inserts 1001 rows.
				if(alListAddress.size()>1000){
					succesNum+=addListAddress(addressid,alListAddress);
					alListAddress=new ArrayList();
				}
					
				
			}
			// Inserts the remainder. An empty list still opens a connection and returns 0.
			succesNum+=addListAddress(addressid,alListAddress);
			raf.close();
			setFinish();
			return 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		setFinish();
		return 0;
	} 
	
	/**
	 * Unlike the add methods, this runs in one transaction: batches go out every 500 rows, and the
	 * single commit at the end or the rollback on error makes the whole list all-or-nothing.
	 */
	public static void migrate(String addressid, List listAddress)
	{
		Connection conn = null;
		PreparedStatement pstmt = null;
		if(listAddress == null|| listAddress.size() == 0|| StringUtils.isBlank(addressid))
			return;
		
		testAndCreateTable(addressid);
		String tableName = getTableName(addressid);
		String sql = "insert into " + tableName +"(f_email, f_name) values( ? ,? )";
		try 
		{
			conn = ListAddressDB.getConn();
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			for(int i=0; i<listAddress.size(); i++)
			{
				ListAddress la = (ListAddress)listAddress.get(i);
				pstmt.setString(1, la.email);
				pstmt.setString(2, la.name);
				pstmt.addBatch();
				// Flushes at i=500, 1000 and so on, so the first batch holds 501 rows and later
				// ones 500.
				if(i != 0 && i % 500==0)
				{
					pstmt.executeBatch();
					pstmt.clearBatch();
				}
			}
			pstmt.executeBatch();
			pstmt.clearBatch();
			conn.commit();
		} 
		catch(Exception e)
		{
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} 
		finally
		{
			ListAddressDB.close(null, pstmt, conn);
		}
	}
	
	/**
	 * Only the status and start time are reset here; the counters keep their previous values.
	 */
	private void setStat(){
		inportStatu="start";
		beginTime=System.currentTimeMillis();
	}
	
	private void setFinish(){
		inportStatu="finish";
		endTime=System.currentTimeMillis();
	}
}
