/*
 * Converts mail from other mail stores (Maildir directories, mbox files and raw byte arrays) into
 * a user's Maildir on this server, and builds maps from user name to source path out of vpasswd
 * files and domain directories. Every single-message writer names its target file from the current
 * time and Util.getSNO. It writes the header with Message.writeMaildirHeader and then the body.
 * When the global IndexGVars.mailIndexStore is DaldaZo, it adds an MSIndexItem that carries the
 * returned uid, the folder, the size and the read flag. Batch methods call WriteUserSpace_check
 * before or after each message and add converted sizes and counts into the caller's ConvertResult.
 */
package dorvetix.init;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.init.convertor.ConvertResult;
import dorvetix.io.ReadLineInput;
import dorvetix.mailindex.IndexGVars;
import dorvetix.mailindex.mailstore.daldazo.MailIndexStoreInterfaceImpl_DaldaZo;
import dorvetix.mailindex.mailstore.daldazo.DaldaZoUtil;
import dorvetix.mailstore.index.MSIndexItem;
import dorvetix.mime.Message;
import dorvetix.util.ByteBuffer;
import dorvetix.util.Folder;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.Util;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserInfo;

/**
 * 邮件转换方面通用的功能
 */
public class ConvertUtil {

	/**
	 * 通用Maildir邮件格式转换
	 * 
	 * @param userinfo
	 * @param orgBasePath
	 *            源maildir路径
	 * @param newfolder
	 *            新服务器使用的文件夹名称
	 * @return
	 */
	public static int convertGenerlMaildir(UserInfo userinfo, String orgBasePath, String newfolder,
			dorvetix.init.convertor.ConvertResult cr) {
		// Reads the new subdirectory with bNew true and then cur with bNew false. Every path
		// returns 0, so callers learn the outcome only from cr.
		String newPath = orgBasePath + SysConts.FILE_SEPARATOR + "new";
		File fNewpath = new File(newPath);
		File[] fMailfiles = fNewpath.listFiles();
		File fMailfile = null;

		// listFiles gives null when new is absent or is not a directory, and the method then
		// returns before cur is read.
		if (fMailfiles == null)
			return 0;

		int iConvert = 0;
		int iRet = 0;

		for (int i = 0; i < fMailfiles.length; i++) {
			fMailfile = fMailfiles[i];
			if (fMailfile.isFile() == false)
				continue;

			// A result of 1 or 2 only breaks this loop, so cur is still processed afterwards.
			iRet = userinfo.WriteUserSpace_check(fMailfile.length(), 1);

			if (iRet == 1 || iRet == 2) {
				break;
			}

			iRet = convertRaw(userinfo, fMailfile, true, newfolder);
			// Only a 0 result counts toward cr. A failed file is skipped and the loop goes on.
			if (iRet == 0) {
				cr.m_lCurConvertTotalSize += fMailfile.length();
				cr.m_iCurConvertTotalNum++;
			}
		}

		// 处理cur下的文件
		newPath = orgBasePath + SysConts.FILE_SEPARATOR + "cur";
		fNewpath = new File(newPath);
		fMailfiles = fNewpath.listFiles();
		fMailfile = null;

		if (fMailfiles == null)
			return 0;

		iConvert = 0;

		for (int i = 0; i < fMailfiles.length; i++) {
			fMailfile = fMailfiles[i];
			if (fMailfile.isFile() == false)
				continue;

			iRet = userinfo.WriteUserSpace_check(fMailfile.length(), 1);

			// Unlike the new loop, a 1 or 2 result here ends the whole conversion.
			if (iRet == 1 || iRet == 2) {
				return 0;
			}

			iRet = convertRaw(userinfo, fMailfile, false, newfolder);

			if (iRet == 0) {
				cr.m_lCurConvertTotalSize += fMailfile.length();
				cr.m_iCurConvertTotalNum++;
			}
		}

		return 0;
	}

	/**
	 * 清空用户的邮箱信息.
	 * 
	 * @param userinfo
	 */
	public static void cleanUserMail(UserInfo userinfo) {
		// Only directories named after folders in the server's folder list are handed to
		// Util.cleanDir. Other directories under Maildir are not touched here.
		ArrayList hsFolders = MessageAdmin.getFolderListSimple(userinfo.domain, userinfo.getUid(), 0);
		int iSize = hsFolders.size();
		Folder tempFolder = null;
		File fPath;
		String userPath;
		String targetname;
		for (int k = 0; k < iSize; k++) {
			tempFolder = (Folder) hsFolders.get(k);
			userPath = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain);
			// The user path is looked up again for each folder, and a null path skips that folder.
			if (userPath != null) {
				targetname = userPath + SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR
						+ tempFolder.FolderName;
				fPath = new File(targetname);
				if (fPath.exists() && fPath.isDirectory()) {
					try {
						Util.cleanDir(fPath);
					} catch (Exception e) {
						// A failure on one folder is printed and the loop moves on to the next.
						e.printStackTrace();
					}
				}
			}
		}

		// 删除index
		targetname = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain) + SysConts.FILE_SEPARATOR + "index";
		fPath = new File(targetname);
		if (fPath.exists() && fPath.isDirectory()) {
			try {
				Util.cleanDir(fPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 删除inout
		targetname = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain) + SysConts.FILE_SEPARATOR + "inout";
		fPath = new File(targetname);
		if (fPath.exists() && fPath.isDirectory()) {
			try {
				Util.cleanDir(fPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The stored space usage is reset only when the index store is not DaldaZo.
		if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo == false) {
			userinfo.truncateUserSpace();
			userinfo.WriteUserSpace(0, 0);
		}
	}

	/**
	 * Incremented once for each message file that the convert methods create. Target file names
	 * come from the time and Util.getSNO, not from this counter.
	 */
	private static int m_iSerialNum = 0;

	/**
	 * Stores data[startPos, endPos) as one message, filtered through catFile_ByByte. Returns 0 on
	 * success, or 1 when an exception escapes, for example when the target file cannot be opened.
	 */
	public static int convertRawByte(UserInfo userinfo, String receiveTime, byte[] data, int startPos, int endPos,
			boolean bNew, String newfolder) {
		try {
			// A null or empty folder name falls back to new.
			if (newfolder == null)
				newfolder = "new";
			if (newfolder.equals(""))
				newfolder = "new";

			RandomAccessFile raf;

			Date dNow = new Date();
			String msgfile;
			msgfile = System.currentTimeMillis() + "_" + Util.getSNO() + "_cq";
			m_iSerialNum++;

			String targetname = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain)
					+ SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + newfolder
					+ SysConts.FILE_SEPARATOR + msgfile;

			// Mode rw creates the file if it is absent.
			raf = new RandomAccessFile(targetname, "rw");
			// 此时的附件路径初始化
			int msguid = Message.writeMaildirHeader(userinfo, raf, bNew, null);

			// The body is appended at the position the header left in raf, so the header must be
			// written first.
			catFile_ByByte(raf, data, startPos, endPos);

			// Read before close, so it counts the header bytes as well as the copied body.
			long iSize = raf.length();
			raf.close();

			// Index entries are written only for the DaldaZo index. Flag 0 means unread and 1
			// means read.
			if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
				MSIndexItem msii = new MSIndexItem();
				msii.m_sMailFileName = msgfile;
				msii.m_sMbtype = newfolder;
				msii.m_iMsguid = msguid;
				if (bNew)
					msii.m_iMailFlag = 0;
				else
					msii.m_iMailFlag = 1;
				msii.m_lSize = iSize;
				// receiveTime is a string that Util.getLong4String turns into a long, which then
				// becomes the index date.
				msii.m_dReceviceDate = Util.getDateFromLong(Util.getLong4String(receiveTime));

				DaldaZoUtil.addmsg(userinfo.getUid(), userinfo.domain, msii, targetname);
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static void catFile_ByByte(RandomAccessFile rafTarget, byte[] data, int startPos, int endPos) {
		try {
			// Chunk size. The FF and FF FE filtering below works one chunk at a time, so changing
			// this value changes which bytes are dropped.
			int posLen = 8;
			// Copies in 8-byte chunks. For a span of 20 bytes, 2 full chunks (16 bytes) are
			// read and a final shorter chunk carries the last 4 bytes.
			int len = (endPos - startPos + posLen - 1) / posLen;
			// An empty or reversed range makes len 0 or less, so nothing is written. For endPos -
			// startPos = -3, len is (−3+7)/8 = 0.
			int start_index = startPos;
			String sepStr = "";
			for (int i = 0; i < len; i++) {
				int chunkLen = Math.min(posLen, endPos - start_index);
				byte[] bytes = new byte[chunkLen];
				System.arraycopy(data, start_index, bytes, 0, chunkLen);
				start_index += chunkLen;

				sepStr = "";
				String tmp = "";
				for (int j = 0; j < bytes.length; j++) {
					// Each byte is masked to 0–255 and shown as two upper-case hex digits, so byte
					// 10 becomes 0A after the padding below.
					tmp = Integer.toHexString((bytes[j] & 0xFF)).toUpperCase();
					if (tmp.length() < 2) {
						for (int k = tmp.length(); k < 2; k++)
							tmp = "0" + tmp;
					}
					sepStr += tmp + " ";
				}
				// Each byte's hex is followed by a space, so the markers match whole bytes only, never
				// across byte halves (3F F0, a "?" before an emoji, holds no FF). A chunk holding the
				// bytes FF FE is dropped whole and copying goes on with the next chunk.
				if (sepStr.indexOf("FF FE") > -1) {
					// An FF FE pair that is split across two chunks is not caught by this test.
					// The FF at the end of the first chunk triggers the stop rule below instead.
					continue;
				}
				// At the first FF byte the bytes before it are written and the whole copy stops. For
				// example, chunk 41 42 FF 00 ... gives hex "41 42 FF 00 ...", index 6, so 2 bytes are
				// written.
				if (sepStr.indexOf("FF") > -1) {
					int sepbyteslen = sepStr.indexOf("FF") / 3;
					byte[] sepbytes = new byte[sepbyteslen];
					System.arraycopy(bytes, 0, sepbytes, 0, sepbyteslen);
					rafTarget.write(sepbytes);
					break;
				} else {
					rafTarget.write(bytes);
				}
			}
		} catch (Exception e) {
			// I/O errors are printed and swallowed, so convertRawByte still returns 0 with
			// whatever body was written.
			e.printStackTrace();
		}
	}

	/**
	 * 转换文件.
	 * 
	 * @param userinfo
	 * @param orgmail
	 * @param bNew
	 * @param newfolder
	 * @return
	 */
	public static int convertRaw(UserInfo userinfo, File orgmail, boolean bNew, String newfolder) {
		// Always adds the index entry when DaldaZo is in use.
		return convertRaw(userinfo, orgmail, bNew, newfolder, true);
	}

	/**
	 * 拷贝文件
	 * 
	 * @param userinfo
	 * @param orgmail
	 *            源文件
	 * @param bNew
	 *            是否未读
	 * @param newfolder
	 *            新文件夹
	 * @return
	 */
	public static int convertRaw(UserInfo userinfo, File orgmail, boolean bNew, String newfolder,
			boolean bInsert2DaldaZo) {
		// Returns 0 on success or 1 on any exception. When bInsert2DaldaZo is false, no index
		// entry is added even if DaldaZo is in use.
		try {
			if (newfolder == null)
				newfolder = "new";
			if (newfolder.equals(""))
				newfolder = "new";
			RandomAccessFile raf;

			Date dNow = new Date();

			String msgfile;
			msgfile = System.currentTimeMillis() + "_" + Util.getSNO() + "_cq";
			m_iSerialNum++;
			// 多用户域
			String targetname = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain)
					+ SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + newfolder
					+ SysConts.FILE_SEPARATOR + msgfile;

			raf = new RandomAccessFile(targetname, "rw");
			// 此时的附件路径初始化
			int msguid = Message.writeMaildirHeader(userinfo, raf, bNew, null);

			// The source is copied after the header, starting at the position the header left in
			// raf.
			Util.catFile_ByLine(raf, orgmail);

			// Includes the header bytes, so the index size differs from orgmail.length(), which is
			// what callers add into ConvertResult.
			long iSize = raf.length();

			raf.close();

			// 写其他信息，比如邮件索引信息
			if (bInsert2DaldaZo) {
				if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
					MSIndexItem msii = new MSIndexItem();
					msii.m_sMailFileName = msgfile;
					msii.m_sMbtype = newfolder;
					msii.m_iMsguid = msguid;
					if (bNew)
						msii.m_iMailFlag = 0;
					else
						msii.m_iMailFlag = 1;
					msii.m_lSize = iSize;
					// The receive date comes from the source file's modification time.
					msii.m_dReceviceDate = Util.getDateFromLong(orgmail.lastModified());
					DaldaZoUtil.addmsg(userinfo.getUid(), userinfo.domain, msii, targetname);
				}
			}

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * 
	 * @param userinfo
	 * @param bsOrgmail
	 * @param bNew
	 * @param newfolder
	 * @return
	 */
	public static int convertRawBs(UserInfo userinfo, byte[] bsOrgmail, boolean bNew, String newfolder) {
		// Writes the whole array as the body after the header. Returns 0 on success or 1 on any
		// exception.
		try {
			if (newfolder == null)
				newfolder = "new";
			if (newfolder.equals(""))
				newfolder = "new";
			RandomAccessFile raf;
			Date dNow = new Date();
			String msgfile;
			msgfile = System.currentTimeMillis() + "_" + Util.getSNO() + "_cq";
			m_iSerialNum++;
			String targetname = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain)
					+ SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + newfolder
					+ SysConts.FILE_SEPARATOR + msgfile;

			raf = new RandomAccessFile(targetname, "rw");
			// 此时的附件路径初始化
			int msguid = Message.writeMaildirHeader(userinfo, raf, bNew, null);

			raf.write(bsOrgmail);

			long iSize = raf.length();
			raf.close();

			// 写其他信息，比如邮件索引信息
			if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
				MSIndexItem msii = new MSIndexItem();
				msii.m_sMailFileName = msgfile;
				msii.m_sMbtype = newfolder;
				msii.m_iMsguid = msguid;
				if (bNew)
					msii.m_iMailFlag = 0;
				else
					msii.m_iMailFlag = 1;
				msii.m_lSize = iSize;
				// No time is taken from the message, so the index date is the moment of
				// conversion.
				msii.m_dReceviceDate = Util.getDateFromLong(System.currentTimeMillis());
				DaldaZoUtil.addmsg(userinfo.getUid(), userinfo.domain, msii, targetname);
			}

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * 读取vpasswd文件，获得用户的maildir路径及用户名信息.
	 * 
	 * @param srcPath
	 * @param vpasswdFile
	 * @return
	 */
	public static java.util.Hashtable readVpasswd(String srcPath, String vpasswdFile) {
		// Maps field 0 of each line to field 5. Returns null when the file is missing, is not a
		// regular file, or when reading fails.
		java.util.Hashtable hsRet = null;
		try {

			File ftemp = new File(vpasswdFile);
			if (ftemp.exists() == false)
				return null;
			if (ftemp.isFile() == false)
				return null;

			RandomAccessFile fis = new RandomAccessFile(vpasswdFile, "r");
			byte[] bs = null;

			hsRet = new java.util.Hashtable();

			LongObj lReadBytes = new LongObj();
			ByteBuffer bb = new ByteBuffer();

			byte[] temp_bs = new byte[1024];
			while ((bs = ReadLineInput.ReadLine(fis, false, lReadBytes, bb, temp_bs)) != null) {
				// Decoded with the platform default charset.
				String sLine = new String(bs);
				// split drops trailing empty fields. The line "a:b:c:d:e:" gives only 5 fields and
				// is skipped, while "a:b:c:d:e:f" maps a to f. A later line with the same key
				// replaces the earlier one.
				String[] sFields = sLine.split(":");
				if (sFields == null)
					continue;
				if (sFields.length < 6)
					continue;
				if (ServerConf.OSType == 1) {
					// When OSType is 1, field 5 is taken as relative to srcPath. For example, with
					// srcPath /src and field 5 u, the value becomes /src plus the separator plus
					// u.
					hsRet.put(sFields[0], srcPath + SysConts.FILE_SEPARATOR + sFields[5]);
				} else {
					hsRet.put(sFields[0], sFields[5]);
				}
			}
			fis.close();

		} catch (Exception e) {
			e.printStackTrace();
			// A read error throws away any partial map, so the caller sees the same null as for a
			// missing file.
			hsRet = null;
		}
		return hsRet;
	}

	/**
	 * 读取qmail @目录下的内容
	 * 
	 * @param domainPath
	 * @return
	 */
	public static Hashtable readQmailFromDomainPath(String domainPath) {
		// Maps each subdirectory's name to its absolute path and skips plain files. Returns null
		// when the path is absent or is a file.
		File fDomainPath = new File(domainPath);
		if (fDomainPath.exists() == false)
			return null;
		if (fDomainPath.isFile() == true)
			return null;

		File[] fs = fDomainPath.listFiles();
		int iSize = fs.length;
		File fTemp = null;

		Hashtable hsRet = new Hashtable();
		String strPath;
		String strName;

		for (int i = 0; i < iSize; i++) {
			fTemp = fs[i];
			if (fTemp.isFile())
				continue;
			strName = fTemp.getName();
			if (strName.equals(".") || strName.equals(".."))
				continue;
			strPath = fTemp.getAbsolutePath();

			hsRet.put(strName, strPath);
		}

		return hsRet;
	}

	/**
	 * 读取cyrusimap域下的所有用户信息.
	 * 
	 * @param domainspath
	 * @return
	 */
	public static Hashtable readCyrusImap(String domainspath) {
		// Maps each subdirectory's name to its absolute path. Returns null when the path is absent
		// or is not a directory.
		File fPath = new File(domainspath);
		if (fPath.exists() == false)
			return null;

		if (fPath.isDirectory() == false)
			return null;

		Hashtable hsRet = new Hashtable();
		File[] subFiles = fPath.listFiles();
		for (int i = 0; i < subFiles.length; i++) {
			if (subFiles[i].isDirectory()) {
				hsRet.put(subFiles[i].getName(), subFiles[i].getAbsolutePath());
			}
		}
		return hsRet;
	}

	/**
	 * 根据用户路径信息，获得用户的maildir邮件文件夹列表.
	 * 
	 * @param userpath
	 * @param folderpath
	 * @return
	 */
	public static File getMaildirOrgFilePath(String userpath, String folderpath) {
		// Builds userpath/Maildir/folderpath with the JVM file separator, and returns it only if
		// it is an existing directory.
		String targetname = userpath + System.getProperty("file.separator") + "Maildir"
				+ System.getProperty("file.separator") + folderpath;

		File path = new File(targetname);
		if (path.exists() && path.isDirectory())
			return path;
		return null;
	}

	/**
	 * 转换Maildir格式邮件
	 * 
	 * @param userinfo
	 * @param orgmailpath
	 * @param newFolderName
	 * @param bNew
	 * @param cr
	 * @return
	 */
	public static int convertRawPath(UserInfo userinfo, File orgmailpath, String newFolderName, boolean bNew,
			ConvertResult cr) {
		// No include or exclude pattern is given, so every regular file is converted.
		return convertRawPath(userinfo, orgmailpath, newFolderName, bNew, cr, null, null);
	}

	public static int convertRawFileByte(UserInfo userinfo, String receiveTime, byte[] data, int startPos, int endPos,
			String newFolderName, boolean bNew, ConvertResult cr) {
		return convertRawFileByte(userinfo, receiveTime, data, startPos, endPos, newFolderName, bNew, cr, null, null);
	}

	public static int convertRawPath(UserInfo userinfo, File orgmailpath, String newFolderName, boolean bNew,
			ConvertResult cr, String fileMatch) {
		return convertRawPath(userinfo, orgmailpath, newFolderName, bNew, cr, fileMatch, null);
	}

	/**
	 * Returns 0 when the loop finishes, 1 or 2 as passed on from the quota check, and 3 on an
	 * exception.
	 */
	public static int convertRawPath(UserInfo userinfo, File orgmailpath, String newFolderName, boolean bNew,
			ConvertResult cr, String fileMatch, String filenotmatch) {
		File[] fsmail;
		File tempFile;
		String filename;
		int iRet;
		try {
			// listFiles gives null when orgmailpath cannot be listed. The loop then throws, which
			// leads to the 3 result.
			fsmail = orgmailpath.listFiles();
			tempFile = null;
			filename = null;
			boolean bMatch = true;
			for (int i = 0; i < fsmail.length; i++) {
				tempFile = fsmail[i];
				filename = tempFile.getName();
				if (tempFile.exists() == false)
					continue;
				if (filename.equals(".") || filename.equals(".."))
					continue;

				// The check runs before the isFile test, so subdirectories are also measured and
				// can end the loop.
				iRet = userinfo.WriteUserSpace_check(tempFile.length(), 1);
				if (iRet == 1)
					return 1;

				if (iRet == 2)
					return 2;

				if (tempFile.isFile() == false) {
					continue;
				}
				bMatch = true;
				// filenotmatch wins over fileMatch. With fileMatch ".*" and filenotmatch "tmp.*",
				// the file tmp1 is skipped. Both are full-name regular expressions.
				if (filenotmatch != null && filename.matches(filenotmatch)) {
					bMatch = false;
				} else {
					if (fileMatch != null) {
						if (!filename.matches(fileMatch))
							bMatch = false;
					}
					if (bMatch) {
						iRet = convertRaw(userinfo, tempFile, bNew, newFolderName);
						if (iRet == 0) {
							// Counts the source file's length, not the stored file, which also
							// holds the header.
							cr.m_lCurConvertTotalSize += tempFile.length();
							++cr.m_iCurConvertTotalNum;
						}
					}
				}
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
	}

	/**
	 * Converts one byte range. A null data array converts nothing and still returns 0.
	 */
	public static int convertRawFileByte(UserInfo userinfo, String receiveTime, byte[] data, int startPos, int endPos,
			String newFolderName, boolean bNew, ConvertResult cr, String fileMatch, String filenotmatch) {
		try {
			boolean bMatch = false;
			// Counted into cr even when catFile_ByByte stops early at an FF byte or drops chunks,
			// so the total can exceed the bytes actually stored.
			int length = endPos - startPos;
			if (data != null) {
				bMatch = true;
				if (bMatch) {
					int iRet = convertRawByte(userinfo, receiveTime, data, startPos, endPos, bNew,
							newFolderName);
					if (iRet == 0) {
						cr.m_lCurConvertTotalSize += length;
						++cr.m_iCurConvertTotalNum;
					}
				}
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
	}

	/**
	 * 根据用户名，域名，初始密码，创建用户.
	 * 
	 * @param hsUserPath
	 * @param username
	 * @param domain
	 * @param defaultPassword
	 * @return
	 */
	public static int createUser(Hashtable hsUserPath, String username, String domain, String defaultPassword) {
		// The user name is also used as the first name.
		return createUser(hsUserPath, username, domain, defaultPassword, username);
	}

	public static int createUser(Hashtable hsUserPath, String username, String domain, String defaultPassword,
			String firstname) {
		// Keys must have the form user@domain. Each matching key gets an account, and the count of
		// accounts created with result 0 is returned.
		Enumeration enumx = hsUserPath.keys();
		int iRet;
		String strUserAccount;

		if (defaultPassword == null)
			defaultPassword = "";

		String tempusername = "";
		String tempdomain = "";
		boolean bCheckUsername = false;
		boolean bCheckDomain = false;
		// An empty or null username or domain turns off that filter, so all keys pass it.
		if (username != null && !username.equals(""))
			bCheckUsername = true;
		if (domain != null && !domain.equals(""))
			bCheckDomain = true;
		int iRetUser = 0;
		while (enumx.hasMoreElements()) {
			strUserAccount = (String) enumx.nextElement();
			tempusername = "";
			tempdomain = "";

			try {
				// Splits at the first @, so the key a@b@c gives user a and domain b@c. A key
				// without @ throws here and leaves the user name empty, so it is skipped.
				tempusername = strUserAccount.substring(0, strUserAccount.indexOf("@"));
			} catch (Exception e) {
			}
			try {
				tempdomain = strUserAccount.substring(strUserAccount.indexOf("@") + 1);
			} catch (Exception e) {
			}
			if (tempusername.equals("") || tempdomain.equals(""))
				continue;
			if (bCheckUsername == true) {
				if (!tempusername.equals(username))
					continue;
			}
			if (bCheckDomain) {
				if (!tempdomain.equals(domain))
					continue;
			}

			iRet = UserAccountAdmin.CreateUserAccount(tempusername, tempdomain, firstname, defaultPassword, -1, -1);
			// Only a 0 result from CreateUserAccount counts. Any other result is skipped without
			// stopping the loop.
			if (iRet == 0)
				++iRetUser;
		}
		return iRetUser;
	}

	/**
	 * 转换Mbox格式邮件
	 * 
	 * @param userinfo
	 * @param orgmailMbox
	 * @param newFolderName
	 * @param bNew
	 * @param cr
	 * @param charset
	 * @return
	 */
	public static int convertMboxFile(UserInfo userinfo, File orgmailMbox, String newFolderName, boolean bNew,
			ConvertResult cr, String charset) {
		// Splits an mbox file at each line that starts with "From " and stores every message as
		// its own Maildir file. Returns 0 on success, 1 or 2 from the quota check, or 3 when the
		// file cannot be opened or an exception occurs.
		RandomAccessFile rafMbox = null;
		try {
			rafMbox = new RandomAccessFile(orgmailMbox, "r");
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
		// A null or empty folder name falls back to new.
		if (newFolderName == null)
			newFolderName = "new";
		if (newFolderName.equals(""))
			newFolderName = "new";
		byte[] szSpoolLine = null;
		LongObj lObj = new LongObj();
		ByteBuffer bb = new ByteBuffer();
		byte[] temp_bs = new byte[8192];

		String strLine = null;
		RandomAccessFile curRaf = null;
		try {
			String msgfile = null;
			String targetname = null;
			int msguid = 0;
			while ((szSpoolLine = ReadLineInput.ReadLine(rafMbox, true, lObj, bb, temp_bs)) != null) {
				// Decoded with charset only to test for the separator. The raw bytes are what get
				// written, so the stored text keeps its original encoding. An unknown charset
				// throws and gives 3.
				strLine = new String(szSpoolLine, charset);
				// The From line itself is not copied. It closes the previous message and opens the
				// next one, so the input is expected to begin with a From line.
				if (strLine.startsWith("From ")) {
					if (curRaf != null) {
						// The quota is checked on the finished message file, so the space check
						// comes after its bytes are already written.
						int iRet = userinfo.WriteUserSpace_check(curRaf.length(), 1);
						if (iRet == 1) {
							Util.closeRandomAccessFile(curRaf);
							Util.closeRandomAccessFile(rafMbox);
							return 1;
						}
						if (iRet == 2) {
							Util.closeRandomAccessFile(curRaf);
							Util.closeRandomAccessFile(rafMbox);
							return 2;
						}
						// The size added to cr includes the header written by writeMaildirHeader.
						cr.m_lCurConvertTotalSize += curRaf.length();
						++cr.m_iCurConvertTotalNum;
						long lMailLen = curRaf.length();
						curRaf.close();
						curRaf = null;
						if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
							MSIndexItem msii = new MSIndexItem();
							msii.m_sMailFileName = msgfile;
							msii.m_sMbtype = newFolderName;
							msii.m_iMsguid = msguid;
							msii.m_lSize = lMailLen;
							if (bNew)
								msii.m_iMailFlag = 0;
							else
								msii.m_iMailFlag = 1;
							msii.m_dReceviceDate = Util.getDateFromLong(System.currentTimeMillis());
							DaldaZoUtil.addmsg(userinfo.getUid(), userinfo.domain, msii, targetname);
						}
					}
					// Each message gets its own name, target path and header, and msguid is kept
					// for the index entry written when the next From line arrives.
					Date dNow = new Date();
					msgfile = System.currentTimeMillis() + "_" + Util.getSNO() + "_cq";
					m_iSerialNum++;
					// 多用户域
					targetname = UserAccount.getSuitUserPath(userinfo.getUid(), userinfo.domain)
							+ SysConts.FILE_SEPARATOR + "Maildir" + SysConts.FILE_SEPARATOR + newFolderName
							+ SysConts.FILE_SEPARATOR + msgfile;

					curRaf = new RandomAccessFile(targetname, "rw");
					// 此时的附件路径初始化
					msguid = Message.writeMaildirHeader(userinfo, curRaf, bNew, null);
				} else {
					// Continuation lines go into the currently open message file.
					curRaf.write(szSpoolLine);
				}
			}
			// The last message has no following From line, so it is closed and indexed here,
			// without a quota check.
			if (curRaf != null) {
				cr.m_lCurConvertTotalSize += curRaf.length();
				++cr.m_iCurConvertTotalNum;
				long iMailLen = curRaf.length();
				curRaf.close();
				if (IndexGVars.mailIndexStore instanceof MailIndexStoreInterfaceImpl_DaldaZo) {
					MSIndexItem msii = new MSIndexItem();
					msii.m_sMailFileName = msgfile;
					msii.m_sMbtype = newFolderName;
					msii.m_iMsguid = msguid;
					if (bNew)
						msii.m_iMailFlag = 0;
					else
						msii.m_iMailFlag = 1;
					msii.m_lSize = iMailLen;
					msii.m_dReceviceDate = Util.getDateFromLong(System.currentTimeMillis());
					DaldaZoUtil.addmsg(userinfo.getUid(), userinfo.domain, msii, targetname);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Util.closeRandomAccessFile(rafMbox);
			return 3;
		}
		// Only the mbox reader is closed here. Each message file was already closed when its
		// message ended.
		Util.closeRandomAccessFile(rafMbox);
		return 0;
	}

	/**
	 * 根据域目录，获得该域下的所有用户的Maildir路径及用户名信息.
	 * 
	 * @param fDomainpath
	 * @param htUsernamePath
	 */
	public static void getUserFromPath(File fDomainpath, Hashtable htUsernamePath) {
		// Adds entries to htUsernamePath and returns nothing. Null arguments and a plain file are
		// ignored.
		if (htUsernamePath == null)
			return;
		if (fDomainpath == null)
			return;

		if (fDomainpath.isFile() == true)
			return;

		File[] fs = fDomainpath.listFiles();

		File f = null;
		String strName = null;
		String userPath = null;

		for (int i = 0; i < fs.length; i++) {
			if (fs[i].isFile())
				continue;

			strName = fs[i].getName();
			if (strName.equals(".") || strName.equals(".."))
				continue;
			// A name of one or two characters that parses as an integer, such as 07, is taken as a
			// bucket directory when it has no Maildir, and its subdirectories become users. With a
			// Maildir it is itself a user. Names of three or more characters are always users.
			if (strName.length() < 3) {
				try {
					int iTempNum = Integer.parseInt(strName);
					// 检测用户目录的子目录中是否有Maildir目录
					File mailDir = new File(fs[i], "Maildir");
					// 如果当前用户目录没有Maildir
					if (!mailDir.exists()) {
						// 认为是分级目录，列出其子目录作为用户目录
						File[] fsSub = fs[i].listFiles();
						for (int j = 0; j < fsSub.length; j++) {
							if (fsSub[j].isFile())
								continue;

							String strSubName = fsSub[j].getName();
							if (strSubName.equals(".") || strSubName.equals(".."))
								continue;
							userPath = fsSub[j].getAbsolutePath();
							// A user name found in two buckets keeps the path seen last.
							htUsernamePath.put(strSubName, userPath);
						}
						continue;
					}
					// 否则，则将当前目录作为用户目录
					userPath = fs[i].getAbsolutePath();
					htUsernamePath.put(strName, userPath);
					continue;

				} catch (Exception e) {
					// Reached when a short name is not numeric, such as ab, so it is added as a
					// user.
					userPath = fs[i].getAbsolutePath();
					htUsernamePath.put(strName, userPath);
				}
			} else {
				userPath = fs[i].getAbsolutePath();
				htUsernamePath.put(strName, userPath);
			}
		}

		return;
	}

	/**
	 * 扫描域目录下的所有用户信息.
	 * 
	 * @param fDomainpath
	 * @param htUsernamePath
	 */
	public static void getUserFromPath_domainuser(File fDomainpath, Hashtable htUsernamePath) {
		// Flat layout: every subdirectory name becomes a user, with no bucket handling.
		if (htUsernamePath == null)
			return;
		if (fDomainpath == null)
			return;

		if (fDomainpath.isFile() == true)
			return;

		File[] fs = fDomainpath.listFiles();

		File f = null;
		String strName = null;
		String userPath = null;

		for (int i = 0; i < fs.length; i++) {
			if (fs[i].isFile())
				continue;

			strName = fs[i].getName();
			if (strName.equals(".") || strName.equals(".."))
				continue;
			userPath = fs[i].getAbsolutePath();
			htUsernamePath.put(strName, userPath);
		}

		return;
	}
}
