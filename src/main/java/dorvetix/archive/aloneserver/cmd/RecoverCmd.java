/*
 * Restores archived messages to mailboxes or to the local spool on a JSON request. process splits
 * the msgids, realtos and receiverLists parameters. For each message id it finds the data file,
 * uses ArchiveEngine.search to confirm the index holds entries for it, and writes the message to a
 * file in the server temp folder, copying a byte range out of the data file when no usable copy
 * exists there. The first index hit decides where the message goes: receive-type entries go to
 * each recipient, and other entries go to each sender's sent mail outside gateway mode. Success
 * and failure counts are logged, and a return code is put in the reply.
 */
package dorvetix.archive.aloneserver.cmd;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import dorvetix.archive.ArchiveEngine;
import dorvetix.archive.ArchiveSearchEntity;
import dorvetix.archive.ArchiveSearchResultSet;
import dorvetix.archive.web.ArchiveClientService;
import org.json.JSONObject;
import dorvetix.util.SysConts;
import dorvetix.util.TMConfig;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;
import dorvetix.web.UserInfo;

import ixletec.jsonserver.JSONCommand;
import ixletec.log.SessionIDAdmin;
import ixletec.lucene.IndexResultSet;

public class RecoverCmd implements JSONCommand{
	/**
	 * 邮件恢复动作
	 */
	public JSONObject process(JSONObject jsonParams){
		// Reset to 2 for each message that reaches delivery, and set to 0 at the end if any
		// message was counted. The reply therefore carries only 0 or 2, and the results of
		// writeMailFile never reach it.
		int iRet = 2;
		int iScount = 0;
		int iFcount = 0;
		JSONObject jsonRet = new JSONObject();
		try{
			// These start as empty arrays, so an absent or empty parameter just gives no
			// iterations or no matches.
			String[] msgids = new String[0];
			String[] realtos = new String[0];
			String[] receiverLists = new String[0];
			String msgid="";

			//初始化参数
			String sMsgid = (String)jsonParams.get("msgids");
			String sRealTo = (String)jsonParams.get("realtos");
			String sReceiver = (String)jsonParams.get("receiverLists");

			//如果消息列表不为空，进行分割
			if((sMsgid != null) && !("".equals(sMsgid))){
				// Items are separated by commas or semicolons. The same rule applies to realtos
				// and receiverLists, and receiverLists entries are paired with msgids by position.
				msgids = sMsgid.split("[,;]");
			}
			if((sRealTo != null) && !("".equals(sRealTo))){
				realtos = sRealTo.split("[,;]");
			}
			if((sReceiver != null) && !("".equals(sReceiver))){
				receiverLists = sReceiver.split("[,;]");
			}

			//获取用户名和域名
			String userName = (String)jsonParams.get("username");
			String domain = (String)jsonParams.get("domain");
			boolean bOnlyrecoverrcpt = jsonParams.getBoolean("bOnlyrecoverrcpt");

			UserInfo userinfo = UserInfo.getSimpleUserInfo(userName, domain);
			if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
				MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2,1309251746,"恢复邮件，数据文件("+sMsgid+")");
			}else{
				MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2,1309251746,"recover mail("+sMsgid+")");
			}
			int i=0;
			for(;i<msgids.length;i++){

				msgid = msgids[i];

				msgid = Util.formatRequest(msgid,MailMain.s_os,SysConts.New_InCharSet);

				String[] receiverArr = null;
				if((receiverLists != null)&&(i < receiverLists.length)){
					receiverArr = Util.split(receiverLists[i],";");
				}
				String dataFileName = null;
				// An id that contains a colon is used directly as the data file name. Its colons
				// become underscores for use as the temp file name, so f:1:2 becomes f_1_2.
				if(msgid.indexOf(":") != -1){
					dataFileName = msgid;
					msgid = msgid.replace(':', '_');
				}else{
					dataFileName = ArchiveClientService.getDatafileName(msgid);
				}
				if(dataFileName == null){
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					    MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311207,"恢复邮件失败，没有对应的数据文件("+msgid+")");
                    }
                    else{
					    MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311207,"fail to recover mail data file not found ("+msgid+")");
                    }
					iFcount++;
					continue;
				}
				// The search is limited to entries indexed from this data file. If the search
				// throws, rs stays null and the message is counted as a failure below.
				Hashtable hsParam = new Hashtable();
				hsParam.put("datafile", dataFileName);
				ArchiveSearchResultSet rs = null;
				try{
					IndexResultSet irs = ArchiveEngine.search("", userName,domain,null,0,10000,hsParam);
					rs = new ArchiveSearchResultSet(irs);
				}catch(Exception e){
					e.printStackTrace();
				}
				if(rs == null){
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311206,"恢复邮件失败，没有索引查询结果("+dataFileName+")");
                    }else{
				        MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311206,"fail to recover mail index not found ("+dataFileName+")");
                    }
					iFcount++;
					continue;
				}
				if(rs.reLists.size() == 0){
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311205,"恢复邮件失败，没有索引查询结果("+dataFileName+")");
                    }else{
				        MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311205,"fail to recover mail index not found ("+dataFileName+")");
                    }
					iFcount++;
					continue;
				}
				// The temp copy is named after the message id. Any id that resolves outside the
				// server temp folder, for example through .. segments, is rejected as a failure.
				String path = MailMain.s_config.getServerTempPath();
				String strTempFile = path+SysConts.FILE_SEPARATOR+msgid;
				if(!isInsideFolder(path+SysConts.FILE_SEPARATOR, strTempFile)){
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					    MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,13110,"恢复邮件失败，数据文件("+strTempFile+")");
                    }else{
                        MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,13110,"fail to recover mail("+strTempFile+")");
                    }
					iFcount++;
					continue;
				}
				File fArchiveMsg = new File(strTempFile);
				// A zero-length leftover file is deleted so the step below regenerates it. A
				// non-empty file is reused as it is.
				if(fArchiveMsg.exists()&&(fArchiveMsg.length() == 0)){
					fArchiveMsg.delete();
				}
				fArchiveMsg = new File(strTempFile);
				if(!fArchiveMsg.exists()){
					// The id is read as three underscore-separated parts: a key for findDataFile,
					// a start and an end. For a_100_250, the data file found for a is copied from
					// offset 100 for 150 bytes. An id with fewer than three parts throws, which
					// aborts the whole request through the outer catch.
					String[] strs = msgid.split("_");
					String dataFile = ArchiveEngine.findDataFile(strs[0]);
					if(dataFile == null){
                        if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
						    MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311232,"恢复邮件失败，数据文件不存在("+dataFile+")");
                        }else{
                            MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311233,"fail to recover mail file not exist ("+dataFile+")");
                        }
						iFcount++;
						continue;
					}
					File file = new File(dataFile);
					if(!file.exists()){
                        if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
						    MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311204,"恢复邮件失败，数据文件不存在("+dataFile+")");
                        }else{
                            MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311204,"fail to recover mail file not exist ("+dataFile+")");
                        }
						iFcount++;
						continue;
					}
					long lStart = Util.getLong4String(strs[1]);
					long lEnd = Util.getLong4String(strs[2]);
					if(lEnd<=lStart){
                        if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
						    MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311203,"恢复邮件失败，结束小于等于开始("+msgid+")");
                        }else{
                            MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,1311203,"fail to recover mail lEnd <= lStart("+msgid+")");
                        }
						iFcount++;
						continue;
					}
					Util.copyFile(dataFile, strTempFile, lStart, lEnd-lStart);
				}
				// Checked again after the copy, because copyFile's outcome is not otherwise
				// tested.
				File fTest = new File(strTempFile);
				if(fTest.length()==0){
                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE){
					    MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,13110,"恢复邮件失败，数据文件("+strTempFile+")");
                    }else{
                        MailMain.s_log.log(SessionIDAdmin.getSessionID(),1,13110,"fail to recover mail("+strTempFile+")");
                    }
					iFcount++;
					continue;
				}

				//针对该邮件所有接收地址或发件人地址进行一次处理
				ArchiveSearchEntity tempEntity = (ArchiveSearchEntity)rs.reLists.get(0);
				UserInfo userinfoArchive = null;
				iRet = 2;
				int k=0;

				if(tempEntity != null){

					//归档类型为接收
					if(tempEntity.sArchivetype.equals(ArchiveSearchEntity.ArchiveType_RCPT)){

						//如果没有指定接收地址, 那么根据原接收地址进行恢复
						if((receiverArr == null) && (tempEntity.sRealto != null) && !("".equals(tempEntity.sRealto))){
							receiverArr = tempEntity.sRealto.split("[,;]");
						}
						if(receiverArr != null){
							boolean bIsAllowed = false;
							for(k=0;k<receiverArr.length;k++){
								//网关模式下构造网关用户, 否则构造真实用户
								if(ServerConf.b_TurboGate){
									userinfoArchive = UserInfo.getSimpleUserInfo_gw(receiverArr[k]);
								}else{
									userinfoArchive = UserInfo.getSimpleUserInfo_real(receiverArr[k]);
								}

								//如果指定了只要恢复接收地址, 那么判断当前接收地址是否是用户所指定接收地址
								//如果不是, 那么就跳过
								if(bOnlyrecoverrcpt){
									bIsAllowed = false;
									// Uses exact, case-sensitive comparison against every realtos
									// entry. An empty realtos list therefore skips every
									// recipient.
									for(int u=0; u<realtos.length; u++){
										if(receiverArr[k].equals(realtos[u])){
											bIsAllowed = true;
										}
									}

									//如果不在用户指定范围内, 跳过
									if(!bIsAllowed) continue;
								}
								if(userinfoArchive != null){
	                                if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
									    MailMain.s_log.log(SessionIDAdmin.getSessionID(),2,13111,"用户("+userinfo.getUseraccount_str()+") 恢复邮件(类型：接收，账号:"+userinfoArchive.getUseraccount_str()+" 邮件编号:"+tempEntity.sMsgid+" 主题:"+tempEntity.sSubject+")");
	                                else
	                                    MailMain.s_log.log(SessionIDAdmin.getSessionID(),2,13111,"user("+userinfo.getUseraccount_str()+") recover mail(type:rcpt user:"+userinfoArchive.getUseraccount_str()+" msgid:"+tempEntity.sMsgid+" subject:"+tempEntity.sSubject+")");
									// In gateway mode the file is submitted to the local spool
									// with the recorded sender. Otherwise it is written as new
									// mail for the recipient, and iRet takes the result.
									if(ServerConf.b_TurboGate){
										MessageAdmin.submitLocalSpool(strTempFile, tempEntity.sRealfrom, userinfoArchive.getUseraccount_str(), "ARCHIVERECOVER", true);
									}else{
										iRet = MessageAdmin.writeMailFile(userinfoArchive,strTempFile,msgid,"new");
									}
								}
							}
						}
					}else if(!ServerConf.b_TurboGate){//归档类型为发送
						// Each recorded sender is rebuilt through s_auth and, when found, gets the
						// temp file written as sent mail.
						if(tempEntity.ssRealfrom != null){
							for(k = 0;k < tempEntity.ssRealfrom.length;k++){
								userinfoArchive = UserInfo.getSimpleUserInfo(tempEntity.ssRealfrom[k]);
								//网关模式下提交到本地队列, 否则写入发件人的已发送邮件
								if(ServerConf.b_TurboGate){
                                    if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
								        MailMain.s_log.log(SessionIDAdmin.getSessionID(),2,131128,"用户("+userinfo.getUseraccount_str()+") 恢复邮件(类型，发送，用户:"+userinfoArchive.getUseraccount_str()+" 邮件编码:"+tempEntity.sMsgid+" 主题:"+tempEntity.sSubject+")");
                                    else
                                        MailMain.s_log.log(SessionIDAdmin.getSessionID(),2,131128,"user("+userinfo.getUseraccount_str()+") recover mail(type:send user:"+userinfoArchive.getUseraccount_str()+" msgid:"+tempEntity.sMsgid+" subject:"+tempEntity.sSubject+")");
									MessageAdmin.submitLocalSpool(strTempFile, tempEntity.sRealfrom, userinfoArchive.getUseraccount_str(), "ARCHIVERECOVER", true);
								}else{
									userinfoArchive = MailMain.s_auth.createUserInfo(userinfoArchive.getUid(),userinfoArchive.domain);
									if(userinfoArchive != null){
                                        if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
									        MailMain.s_log.log(SessionIDAdmin.getSessionID(),2,13112,"用户("+userinfo.getUseraccount_str()+") 恢复邮件(类型：发送 用户:"+userinfoArchive.getUseraccount_str()+" 邮件编号:"+tempEntity.sMsgid+" 主题:"+tempEntity.sSubject+")");
                                        else
                                            MailMain.s_log.log(SessionIDAdmin.getSessionID(),2,13112,"user("+userinfo.getUseraccount_str()+") recover mail(type:send user:"+userinfoArchive.getUseraccount_str()+" msgid:"+tempEntity.sMsgid+" subject:"+tempEntity.sSubject+")");
										iRet = MessageAdmin.writeMailFile(userinfoArchive,strTempFile,msgid,"send");
									}
								}
							}
						}
					}
				}
				// Counts as a success once the temp file is ready, even when no recipient or
				// sender received it.
				iScount++;
			}
            if(ServerConf.i_LOG_LANGUAGE == TMConfig.LOG_LANGUAGE_CHINESE)
			    MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2,1311208,"恢复邮件成功：("+iScount+") 失败：("+iFcount+")");
            else
                MailMain.s_log.log(SessionIDAdmin.getSessionID(), 2,1311208,"recover mail success count:("+iScount+") fail count:("+iFcount+")");
			if(iScount > 0){
				iRet = 0;
			}
			jsonRet.put("retcde",iRet);
			return jsonRet;
		}catch(Exception e){
			e.printStackTrace();
		}
		return jsonRet;
	}

	/**
	 * Uses the same containment test as the rebuild command: canonical paths and a folder path
	 * with a trailing separator, with an IOException treated as outside.
	 */
	private static boolean isInsideFolder(String folder, String file){
		try{
			String base = new File(folder).getCanonicalPath();
			String target = new File(file).getCanonicalPath();
			if(!base.endsWith(File.separator)){
				base = base + File.separator;
			}
			return target.startsWith(base);
		}catch(IOException e){
			return false;
		}
	}
}
