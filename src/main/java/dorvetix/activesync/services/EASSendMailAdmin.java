/*
 * Submits a raw MIME message from an ActiveSync client for delivery. composeMail writes the
 * message to a temporary file, parses its headers, normalises the recipient lists and the sender,
 * and builds a Message that is handed to SendMsg along with the temporary file name. Before
 * sending, it checks the account's per-message size limit and uses the mailbox quota to decide
 * whether a copy goes to the send folder. It returns 0 once SendMsg has been called, and 1 when
 * the message is too large or any step throws.
 */
package dorvetix.activesync.services;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import dorvetix.mime.HeaderPair;
import dorvetix.mime.Message;
import dorvetix.mime.MimePart;
import dorvetix.util.MD5;
import dorvetix.util.SysConts;
import dorvetix.util.UserAccount;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.SendMail;
import dorvetix.web.UserInfo;

/**
 *
 * 发送邮件
 * 
 */
public class EASSendMailAdmin {
	/**
	 * 将邮件添加到队列中
	 * @param ua
	 * @param mime
	 * @param isSaveInSend  未使用
	 * @return
	 */
	public static int composeMail(UserAccount ua, String mime, boolean isSaveInSend) {
		MailSession ms = MailSession.makeSimpleSession(ua.m_domain, ua.username);
		RandomAccessFile raf = null;
		try {
			UserInfo userinfo = UserInfo.getSimpleUserInfo(ua.username + "@"
					+ ua.m_domain);
			String webtempPath = MailMain.s_config.getServerTempPath();

			// The name joins the current time in milliseconds with a serial number; the same base
			// name is passed to SendMsg later.
			String fileName = System.currentTimeMillis() + "_"
					+ Util.getSNO() + "_wm";// 临时文件名

			String filename_content = webtempPath + SysConts.FILE_SEPARATOR
					+ fileName + "_content";
			File mailFile = new File(filename_content);
			mailFile.createNewFile();
			
			// 将邮件内容保存至文件
			raf = new RandomAccessFile(mailFile, "rw");
			// The content is stored as UTF-8 and the pointer rewound so the MIME parser reads from
			// the first byte.
			raf.write(mime.getBytes("utf-8"));
			raf.seek(0);
			// 解析邮件头
			Message msg = new Message(Message.MSG_MAILDIR);
			MimePart mimePart = new MimePart(msg);
			mimePart.ParseMime(raf, 1, true);

			Vector vector = mimePart.m_MimeHeader.m_pSL_HeaderPair;
			Map<String, String> headers = new HashMap<String, String>();
			// Header keys are matched exactly below, and a repeated header overwrites the earlier
			// value in the map.
			for (int i = 0; i < vector.size(); i++) {
				HeaderPair hp = (HeaderPair) vector.get(i);
				headers.put(hp.m_pKey, hp.m_pValue);
			}

			String to = getOnlyEmailAddress(headers.get("To"));
			String cc = getOnlyEmailAddress(headers.get("Cc"));
			String bcc = getOnlyEmailAddress(headers.get("Bcc"));
			String from = headers.get("From");
			String subject = headers.get("Subject");
			String dateStr = headers.get("Date");
			
			String accountAddr = ua.username + "@" + ua.m_domain;
			// A missing From, or one whose address differs from the account's address ignoring
			// case, is replaced by the account address, so mail always leaves as the session's own
			// account.
			if(Util.checkStrIsNullStr(from) || !getOnlyEmailAddress(from).equalsIgnoreCase(accountAddr)){
				from = accountAddr;
			}

			// 将中文逗号和分号替换为英文符号
			to = Util.replace(to, "，", ",");
			// These replacements run after getOnlyEmailAddress, whose split sees only ASCII
			// commas, so full-width separators pass through it untouched and are converted only
			// here.
			to = Util.replace(to, "；", ";");
			
			cc = Util.replace(cc, "，", ",");
			cc = Util.replace(cc, "；", ";");
			
			bcc = Util.replace(bcc, "，", ",");
			bcc = Util.replace(bcc, "；", ";");
			
			// An empty subject gets a default text; any other subject is trimmed.
			if(Util.checkStrIsNullStr(subject)){
				subject = "无主题";
			}else{
				subject = subject.trim(); 
			}

			System.out.println("To: " + to + ", Cc: " + cc + ", Bcc: " + bcc + ", From: " + from + " ");

			msg.setTo(to);
			// the envelope (RCPT TO) takes To, Cc and Bcc, as the web SendMail does
			msg.setRealTo(to + (cc.equals("") ? "" : ";" + cc) + (bcc.equals("") ? "" : ";" + bcc));
			msg.setCc(cc);
			msg.setBCc(bcc);
			msg.setFrom(from);
			msg.setSubject(subject);
			msg.setMailSourceCode(new StringBuffer(mime));

			// The hash input includes the current time, so two identical messages still get
			// different values.
			String strDidOrg = to + cc + bcc + subject
					+ System.currentTimeMillis();
			String msgdidDecode = MD5.getHashString(strDidOrg);

			if (!Util.checkStrIsNullStr(dateStr)) {
				SimpleDateFormat sdfRFC822 = (SimpleDateFormat) SimpleDateFormat
						.getDateInstance(SimpleDateFormat.SHORT, Locale.US);
				// A US locale lets English day and month names in the Date header parse; an
				// unparseable date falls back to the current time.
				sdfRFC822.applyPattern("EEE, dd MMM yyyy HH:mm:ss Z");
				try {
					msg.setSendDate(sdfRFC822.parse(dateStr));
				} catch (Exception e) {
					msg.setSendDate(new Date());
				}
			} else {
				msg.setSendDate(new Date());
			}

			int maxsendsize = 0;
			if (userinfo.account.m_UserModule.max_sendmail_size > 0) {
				// The module limit is multiplied by 1024, so a setting of 2048 allows 2,097,152
				// bytes; zero or less means no limit.
				maxsendsize = 1024 * userinfo.account.m_UserModule.max_sendmail_size;
			}

			int iSendType = SendMail.ACTION_SENDMAIL;

			if (maxsendsize > 0) {
				// The check uses the byte length of the MIME text and returns 1 before anything is
				// sent.
				int iFutureSize = mime.getBytes().length;
				if (iFutureSize > maxsendsize) {
					return 1;
				}
			}

			String spoolLocalPath = MailMain.s_config.getSpoolLocalPath();

			boolean bUseHtml = true;
			int iMsgSendType = Message.SENDTYPE_SENDMAIL_SAVEMAIL;
			boolean bSendSingle = false;
			String str_msgtid = "";
			String msgid_org = "";
			String message_id_org = "";

			String sendtype =null;

			String savePath = UserAccount.getSuitUserPath(userinfo.getUid(),
					userinfo.domain)
					+ SysConts.FILE_SEPARATOR
					+ "Maildir"
					+ SysConts.FILE_SEPARATOR
					+ "send";
			String save_mbtype = "save";

			UserSpace us = userinfo.getUserSpace();
			// The quota test adds this message's size and one more message to current usage; only
			// a result of 0 keeps the save path.
			long iFutureSize = us.iUsedSize_byte + msg.getFutureSize();
			long iFutureNum = us.iMsgNum + 1;
			if (us.judgeMore(iFutureSize, iFutureNum) == 0) {
				iMsgSendType = Message.SENDTYPE_SENDMAIL_SAVEMAIL;//保存到已发送
			}else{
				savePath = null;// 邮箱容量不够，不保存到已发送
			}
			
			msg.SendMsg(ms, webtempPath, spoolLocalPath, savePath, null,
					save_mbtype, userinfo.domain, iMsgSendType, bUseHtml,
					sendtype, fileName, str_msgtid, msgid_org, message_id_org,
					null, null, bSendSingle, null, msgdidDecode);

		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}finally{
			// The file handle is closed on every path, including the early return for oversized
			// mail.
			if(raf != null){
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}

		return 0;
	}

	/**
	 * Reduces a header address list to bare addresses joined by commas; null or empty input gives
	 * an empty string.
	 */
	private static String getOnlyEmailAddress(String orgAddress) {
		String ret = "";
		if (Util.checkStrIsNullStr(orgAddress)) {
			return ret;
		}

		String[] addressArr = orgAddress.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
		for (int i = 0; i < addressArr.length; i++) {
			String oneAddress = addressArr[i];
			if (oneAddress.indexOf("<") != -1) {
				// Only the text between the first < and the first > is kept and trimmed.
				ret += oneAddress.substring(oneAddress.indexOf("<") + 1,
						oneAddress.indexOf(">")).trim();
				if(i != addressArr.length-1){
					ret += ",";
				}
			} else {
				ret += oneAddress.trim();
				if(i != addressArr.length-1){
					ret += ",";
				}
			}
		}

		return ret;
	}
}
