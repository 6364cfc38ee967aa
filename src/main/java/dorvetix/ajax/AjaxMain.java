/*
 * Routes requests from the web client to one handler, chosen by the request's type parameter. The
 * single static service method first applies the no-cache helper and declares a UTF-8 JSON content
 * type. It then tags the request with a bAjax attribute and compares type against a long chain of
 * fixed strings, calling the first handler whose string matches exactly. Handlers write their
 * replies through the shared request and response, and this class keeps no state between calls. A
 * request with no type, or with a type that matches no branch, gets only those headers and an
 * empty body.
 */
package dorvetix.ajax;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import brataren.client.module.ModuleAdmin;
import brataren.web.EditTIConfig;

import dorvetix.ajax.action.GetResource;
import dorvetix.approve.ApproveAdmin;
import dorvetix.archive.web.ArchiveAjax;
import dorvetix.bookmark.servlet.BookmarkServlet;
import dorvetix.bookmark.servlet.BookmarkTreeServlet;
import dorvetix.bulletin.BulletinAjax;
import dorvetix.cluster.NodeManager;
import dorvetix.customfolder.CustomFolderAdmin;
import dorvetix.fckeditor.FCKEditorUtil;
import dorvetix.gcond.GCondAdmin;
import dorvetix.greetingcard.SendGreetingCard;
import dorvetix.groupsend.GroupSendAdmin;
import dorvetix.i18n.GetJsResource;
import dorvetix.init.InitTxtUser;
import dorvetix.ldap.ad.InputLDAP;
import dorvetix.log.DebacleLogAjax;
import dorvetix.log.DomainLogAjax;
import dorvetix.log.ImLogAjax;
import dorvetix.log.RecptLogAjax;
import dorvetix.log.SysLogAjax;
import dorvetix.log.TomcatLogAjax;
import dorvetix.log.UserLogAjax;
import dorvetix.mobile.pushmail.iphone.PushMailProcessor;
import dorvetix.note.NoteAjax;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.largefile.LargeFileAdmin;
import dorvetix.organization.OrgMain;
import dorvetix.search.SearchAjax;
import dorvetix.search.SearchUserMail;
import dorvetix.status.ChartAction;
import dorvetix.task.AllTask;
import dorvetix.trace.MailTraceAjax;
import dorvetix.util.TMConfigUtil;
import dorvetix.util.UserAddrBook;
import dorvetix.web.AddressSearchNgin;
import dorvetix.web.AttachmentShow;
import dorvetix.web.BackupAdmin;
import dorvetix.web.BulletinAdmin;
import dorvetix.web.ChangePwd;
import dorvetix.web.ComposerIndex;
import dorvetix.web.DomainAdmin;
import dorvetix.web.DomainAjax;
import dorvetix.web.EditAddress;
import dorvetix.web.EditBWAddress;
import dorvetix.web.EditFilter;
import dorvetix.web.EditFolder;
import dorvetix.web.EditOrganization;
import dorvetix.web.EditTMConfig;
import dorvetix.web.EditTheme;
import dorvetix.web.EditUserAccount;
import dorvetix.web.EditVirtualDomain;
import dorvetix.web.FilterAdmin;
import dorvetix.web.FolderAdmin;
import dorvetix.web.GatewayConditionEdit;
import dorvetix.web.GetFile;
import dorvetix.web.GlobalFilterRule;
import dorvetix.web.GroupCondAjax;
import dorvetix.web.InAddr;
import dorvetix.web.LicenceAjax;
import dorvetix.web.Login;
import dorvetix.web.Logout;
import dorvetix.web.MailAudit;
import dorvetix.web.MaintenanceAjax;
import dorvetix.web.MeetingAdmin;
import dorvetix.web.MessageAdmin;
import dorvetix.web.MessagePhraseAdmin;
import dorvetix.web.MsgList;
import dorvetix.web.OutsideAddressAdmin;
import dorvetix.web.POP3AgentAdmin;
import dorvetix.web.Profile;
import dorvetix.web.RcptSendRule;
import dorvetix.web.RightManager;
import dorvetix.web.SchedulerAdmin;
import dorvetix.web.SendMail;
import dorvetix.web.SessionAdmin;
import dorvetix.web.ShowMsg;
import dorvetix.web.SpamAndVirus;
import dorvetix.web.StatisticAdmin;
import dorvetix.web.StatsAdmin;
import dorvetix.web.SystemCheck;
import dorvetix.web.SystemMonitor;
import dorvetix.web.SystemSuggestion;
import dorvetix.web.UserAccountAdmin;
import dorvetix.web.UserAjax;
import dorvetix.web.UserDefaultSetting;
import dorvetix.web.UserGroupAjax;
import dorvetix.web.WebUtil;

import garrarix.GarraRixWeb;
import garrarix.share.web.ShareWebAdmin;

/**
 * Has only a static entry point and an empty constructor, so nothing here needs an instance and no
 * field is shared between requests.
 */
public class AjaxMain {
	/**
	 * Does nothing; all routing happens in the static service method, so creating an instance has
	 * no effect on dispatch.
	 */
	public AjaxMain() {
	}

	/**
	 * Dispatches one request: type is read once, and the if-else chain stops at the first branch
	 * whose string equals it, so at most one handler runs per call. ServletException and
	 * IOException thrown by a handler leave this method unchanged, except in the
	 * bulletin-attachment branch, which catches every Exception.
	 */
	public static void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// The WebUtil helper is applied before any handler runs, so whatever it sets is already on
		// the response for every branch, including requests whose type matches nothing.
		WebUtil.setResponseNocache(response);
		// Set here, before any handler can obtain the writer, because the servlet API ignores a
		// charset set after getWriter has been called or after the response is committed. A
		// handler that streams something other than JSON can still replace the type before it
		// writes.
		response.setContentType("application/json;charset=UTF-8");
		// Taken as the raw parameter with no trimming or case folding, so a value such as " login"
		// or "LOGIN" matches no branch; the value is null when the parameter is absent.
		String type = request.getParameter("type");
		// Stored before the null check, so the attribute is on the request even when no handler
		// runs, and any code given this same request can read it under the name bAjax. new
		// Boolean(true) is a distinct object, so readers have to test it with equals or
		// booleanValue; a == comparison with Boolean.TRUE is false.
		request.setAttribute("bAjax", new Boolean(true));
		// Without a type there is nothing to dispatch on, and the method returns with only the
		// headers and the attribute set.
		if (type != null) {

			// The bookmark tree class is used both ways: this instance serves only
			// addBookmarkNode, while getBookmarkChildNode, updateBookmarkNode and
			// deleteBookmarkNode call static members of the same class.
			BookmarkTreeServlet bts = new BookmarkTreeServlet();
			// Serves the list, delete, add, edit and move bookmark branches through instance
			// methods. Both objects are built for every request that has a type, whichever branch
			// is then taken.
			BookmarkServlet bservlet = new BookmarkServlet();

			// Each branch from here compares type with one fixed string, and the spellings
			// type.equals(x) and x.equals(type) behave the same because type is already known to
			// be non-null. Matching is exact and case-sensitive: type=getgroupusers reaches
			// UserGroupAjax.getGroupUsers, while getGroupList reaches UserAddrBook.getGroupList.
			if (type.equals("getresource")) {
				GetResource.service(request, response);
			} else if (type.equals("login")) {
				// Login and Logout.doGet receive true as a leading argument, the same leading flag
				// that many later branches pass ahead of request and response; other handlers take
				// only request and response.
				Login.login(true, request, response);
			} else if (type.equals("getnodeid")) {
				// getnodeid and isLogin go to separate Login methods that take no leading flag,
				// unlike the login branch just above.
				Login.getNodeid(request, response);
			} else if (type.equals("isLogin")) {
				Login.isLogin(request, response);
			} else if (type.equals("logout")) {
				Logout.doGet(true, request, response);
			} else if (type.equals("getmaillist")) {
				// getmaillist and getwholemaillist map to two different MsgList methods.
				// getnewreachmsglist and getMailThread, further down, are MsgList calls that also
				// pass the leading true.
				MsgList.getMailList_Ajax(request, response);
			} else if (type.equals("getwholemaillist")) {
				MsgList.getWholeMsgList_Ajax(request, response);
			} else if (type.equals("showmsg")) {
				ShowMsg.show(true, request, response);
			} else if (type.equals("getjsresource")) {
				GetJsResource.get(request, response);
			} else if (type.equals("getfolderlist")) {
				FolderAdmin.getFolderList_Ajax(request, response);
			} else if (type.equals("delmsg")) {
				// Message actions come in pairs. delmsg, movemsg, setMailItemStatus and reject
				// each have a _search variant routed to a separately named MessageAdmin method, so
				// a change made to one form does not carry over to its twin.
				MessageAdmin.delMsg_Ajax(request, response);
			} else if (type.equals("delmsg_search")) {
				MessageAdmin.delMsg_search(request, response);
			} else if (type.equals("getnewmsgs")) {
				MessageAdmin.getNewMsgs_Ajax(request, response);
			} else if (type.equals("getnextmsgid")) {
				MessageAdmin.getNextMsgId_ajax(request, response);
			} else if (type.equals("getnewreachmsglist")) {
				MsgList.getNewReachMsgList(true, request, response);
			} else if (type.equals("movemsg")) {
				MessageAdmin.moveMsg_Ajax(request, response);
			} else if (type.equals("movemsg_search")) {
				MessageAdmin.moveMsg_search(request, response);
			} else if (type.equals("getcomposer")) {
				// The composer page data and, further down, getMessageForEditor are both served by
				// ComposerIndex, through separate methods.
				ComposerIndex.getComposer_Ajax(request, response);
			} else if (type.equals("sendmail")) {
				// Six types share SendMail.doPost_Ajax and differ only in the action constant:
				// sendmail, sendsometime, savedraft, autosavedraft and preview here, and
				// notification further down. autosavedraft passes the same ACTION_SAVEDRAFT as
				// savedraft plus a trailing true, so that extra argument is the only difference
				// between the two.
				SendMail.doPost_Ajax(request, response,
						SendMail.ACTION_SENDMAIL);
			} else if (type.equals("sendsometime")) {
				SendMail.doPost_Ajax(request, response,
						SendMail.ACTION_SENDSOMETIME);
			} else if (type.equals("resend")) {
				// resend goes to its own SendMail method instead of doPost_Ajax and carries no
				// action constant.
				SendMail.resend(true, request, response);
			} else if (type.equals("savedraft")) {
				SendMail.doPost_Ajax(request, response,
						SendMail.ACTION_SAVEDRAFT);
			} else if (type.equals("autosavedraft")) {
				SendMail.doPost_Ajax(request, response,
						SendMail.ACTION_SAVEDRAFT, true);
			} else if (type.equals("preview")) {
				SendMail.doPost_Ajax(request, response,
						SendMail.ACTION_PREVIEW);
			} else if (type.equals("fckuploadimage")) {
				// Editor image uploads are handled by FCKEditorUtil with the leading true flag,
				// separately from the netdisk and large-file upload types below.
				FCKEditorUtil.uploadImage(true, request, response);

			} else if ("editfilter".equals(type)) {
				// Editing and deleting a filter go to EditFilter, while listing, reordering and
				// lookup by id go to FilterAdmin. The auto-forward and auto-reply lists and single
				// entries are also served by FilterAdmin.
				EditFilter.doPost(true, request, response);
			} else if ("getfilterlist".equals(type)) {
				FilterAdmin.getFilterList_Ajax(request, response);
			} else if ("movefilterList".equals(type)) {
				FilterAdmin.moveFilterList_Ajax(request, response);
			} else if ("delfilter".equals(type)) {
				EditFilter.del(request, response);
			} else if (type.equals("findFilterById")) {
				FilterAdmin.findFilterById_Ajax(request, response);
			} else if (type.equals("filterEmailAbstractList")) {
				FilterAdmin.filterEmailAbstractList(request, response);
			} else if (type.equals("getpop3agentlist")) {
				POP3AgentAdmin.getPOP3AgentList_ajax(request, response);
			} else if (type.equals("getautoforwardlist")) {
				FilterAdmin.getAutoForwardList_ajax(request, response);
			} else if (type.equals("getautoreplylist")) {
				FilterAdmin.getAutoReplyList_ajax(request, response);
			} else if (type.equals("getuserbwlist")) {
				// getuserbwlist and getsysbwlist use separate EditBWAddress methods. Saving and
				// deleting go through msavebwlist and delbwlist, and listBWAddress near the end of
				// the chain calls yet another EditBWAddress listing method.
				EditBWAddress.getUserBWList_ajax(request, response);
			} else if (type.equals("getsysbwlist")) {
				EditBWAddress.getSysBWList_ajax(request, response);
			} else if (type.equals("getaddresstree")) {
				// Address-book types are split across EditAddress, UserAddrBook and
				// EditOrganization, so a tree or list of contacts can come from any of the three
				// depending on which type string the client sends.
				EditAddress.getAddressTree_ajax(request, response);
			} else if (type.equals("getaddresslist")) {
				EditAddress.getAddressList_ajax(request, response);
			} else if (type.equals("getGroupUserList")) {
				UserAddrBook.getGroupUserList(request, response);
			} else if (type.equals("getGroupList")) {
				UserAddrBook.getGroupList(request, response);
			} else if (type.equals("addAddressFolder")) {
				EditAddress.addAddressFolder(request, response);
			} else if (type.equals("updateAddressFolder")) {
				EditAddress.updateAddressFolder(request, response);
			} else if (type.equals("delAddressFolder")) {
				EditAddress.delAddressFolder(request, response);
			} else if (type.equals("getChildNode")) {
				EditAddress.getChildNode(request, response);
			} else if (type.equals("getAllChildNodes")) {
				EditAddress.getAllChildNodes(request, response);
			} else if (type.equals("getOrgTreeNodes")) {
				EditOrganization.getOrgTreeNodes(request, response);
			} else if (type.equals("getGroupTreeNodes")) {
				UserAddrBook.getGroupTreeNodes(request, response);
			} else if (type.equals("getUserCommonContacts")) {
				UserAddrBook.getUserCommonContacts(request, response);
			} else if (type.equals("foldermoveajax")) {
				EditAddress.foldermoveajax(request, response);
			} else if (type.equals("addressmoveajax")) {
				EditAddress.addressMoveAjax(true, request, response);
			} else if (type.equals("findaddresslist")) {
				EditAddress.findAddressList_ajax(request, response);
			} else if (type.equals("getaddress")) {
				EditAddress.getAddress_ajax(request, response);
			} else if (type.equals("saveaddress")) {
				// saveaddress and saveaddr both call EditAddress.edit with identical arguments, so
				// either string gives the same result; removing one breaks only the clients that
				// send that string.
				EditAddress.edit(true, request, response);
			} else if (type.equals("getPotalAddress")) {
				EditAddress.getPotalAddress(true, request, response);
			} else if (type.equals("saveaddr")) {
				EditAddress.edit(true, request, response);
			} else if (type.equals("addSysUsersToAddressBook")) {
				EditAddress.addSysUsers(request, response);
			} else if (type.equals("uploadListAddress")) {
				EditAddress.uploadListAddress(true, request, response);
			} else if (type.equals("getListAddressList")) {
				EditAddress.getListAddressList(true, request, response);
			} else if (type.equals("getListAddressProcess")) {
				EditAddress.getListAddressProcess(true, request, response);
			} else if (type.equals("batchsaveaddress")) {
				EditAddress.batchedit(true, request, response);
			} else if (type.equals("deladdr")) {
				EditAddress.del(true, request, response);
			} else if (type.equals("saveaddressfolder")) {
				EditAddress.editFolder(true, request, response);
			} else if (type.equals("delfoler")) {
				EditAddress.delfoler(true, request, response);
			} else if (type.equals("profile")) {
				// Five type values reach Profile.update with different trailing integers: profile
				// 0, onlyprofile 1, onlysign 2, setDefaultSign 3 and delSign 4. getProfile,
				// between them, reads through a separate method.
				Profile.update(true, request, response, 0);
			} else if (type.equals("onlyprofile")) {
				Profile.update(true, request, response, 1);
			} else if (type.equals("getProfile")) {
				Profile.getProfile(request, response);
			} else if (type.equals("onlysign")) {
				Profile.update(true, request, response, 2);
			} else if (type.equals("setDefaultSign")) {
				Profile.update(true, request, response, 3);
			} else if (type.equals("delSign")) {
				Profile.update(true, request, response, 4);
			} else if (type.equals("changepwd")) {
				// Single-password change and batchChangeADPassWord both go to ChangePwd, each
				// through its own method with the leading true flag.
				ChangePwd.change(true, request, response);
			} else if (type.equals("batchChangeADPassWord")) {
				ChangePwd.batchChangeADPassWord(true, request, response);
			} else if (type.equals("addfolder")) {
				// The four folder operations here go to EditFolder. The address-book folder types
				// above (addAddressFolder, saveaddressfolder, delfoler) go to EditAddress, so the
				// two sets are separate code paths.
				EditFolder.add(true, request, response);
			} else if (type.equals("delfolder")) {
				EditFolder.del(true, request, response);
			} else if (type.equals("renamefolder")) {
				EditFolder.rename(true, request, response);
			} else if (type.equals("cleanfolder")) {
				EditFolder.clean(true, request, response);
			} else if (type.equals("savepop3agent")) {
				POP3AgentAdmin.edit(true, request, response);
			} else if (type.equals("msavebwlist")) {
				EditBWAddress.save(true, request, response);
			} else if (type.equals("delbwlist")) {
				EditBWAddress.del(true, request, response);
			} else if (type.equals("getorglist")) {
				// getorglist and getallorgList call two different EditOrganization list methods.
				// Note the differing capitalisation: getallorgList only matches with a capital L.
				EditOrganization.getUserList_ajax(request, response);
			} else if (type.equals("getallorgList")) {
				EditOrganization.getAllUserList_ajax(request, response);
			} else if (type.equals("getTreeOrgFolder")) {
				EditOrganization.getTreeOrgFolder(request, response);
			} else if (type.equals("orgaddtopersonal")) {
				EditOrganization.addtoPersonal_ajax(true, request, response);
			} else if (type.equals("getNetdiskFolderTree")) {
				// Netdisk file types all go to TFileAdmin. file_move and file_copy take only
				// request and response, while each other file_ type passes the leading true.
				TFileAdmin.getNetdiskFolderTree(request, response);
			} else if (type.equals("getfilelist")) {
				TFileAdmin.getFileList_ajax(request, response);
			} else if (type.equals("file_upload")) {
				TFileAdmin.uploadFile(true, request, response);
			} else if (type.equals("file_uploadswf")) {
				TFileAdmin.uploadFileSWF(true, request, response);
			} else if (type.equals("file_addpath")) {
				TFileAdmin.addPath(true, request, response);
			} else if (type.equals("file_delpath")) {
				TFileAdmin.delPath(true, request, response);
			} else if (type.equals("file_setpathopen")) {
				TFileAdmin.setPathOpen(true, request, response);
			} else if (type.equals("file_delfile")) {
				TFileAdmin.delFile(true, request, response);
			} else if (type.equals("file_move")) {
				TFileAdmin.moveFile(request, response);
			} else if (type.equals("file_copy")) {
				TFileAdmin.copyFile(request, response);
			} else if (type.equals("getNetdiskUsedSpace")) {
				TFileAdmin.getNetdiskUsedSpace_Ajax(request, response);
			} else if (type.equals("largeFileUpload")) {
				// LargeFileAdmin also names its upload method uploadFileSWF, but it belongs to a
				// different class from the netdisk file_uploadswf handler above and takes no
				// leading flag.
				LargeFileAdmin.uploadFileSWF(request, response);
			} else if (type.equals("largeFileDel")) {
				LargeFileAdmin.delFile(request, response);
			} else if (type.equals("getLargeFileList")) {
				LargeFileAdmin.getFileList(request, response);
			} else if (type.equals("saveLargeFileFromNetDiskFile")) {
				LargeFileAdmin.saveLargeFileFromNetDiskFile(request,
						response);
			} else if (type.equals("att2netdisk")) {
				// Copying an attachment into the netdisk is handled by GetFile rather than
				// TFileAdmin.
				GetFile.att2netdisk_ajax(request, response);
			} else if (type.equals("savemessagephrase")) {
				MessagePhraseAdmin.edit(true, request, response);
			} else if (type.equals("delmessagephrase")) {
				MessagePhraseAdmin.del(true, request, response);
			} else if ("savegatewaycondition".equals(type)) {
				GatewayConditionEdit.save(true, request, response);
			} else if ("listgatewaycondition".equals(type)) {
				GatewayConditionEdit.list(request, response);
			} else if ("delgatewaycondition".equals(type)) {
				GatewayConditionEdit.del(request, response);
			} else if (type.equals("systemsuggestion")) {
				SystemSuggestion.send(true, request, response);
			} else if (type.equals("approve")) {
				// approve and approvereject, further down, both go to ApproveAdmin with the
				// leading flag; approveTraceList reads the trace through a third method.
				ApproveAdmin.doApprove(true, request, response);
			} else if (type.equals("approveTraceList")) {
				ApproveAdmin.getApproveTrace(true, request, response);
			} else if (type.equals("archiverecover")) {
				// Both archive recovery types call ArchiveAjax.recover and differ only in the
				// final argument: archiverecover passes false and archiveonlyrecoverrcpt passes
				// true.
				ArchiveAjax.recover(true, request, response, false);
			} else if (type.equals("archiveonlyrecoverrcpt")) {
				ArchiveAjax.recover(true, request, response, true);
			} else if (type.equals("archivemove")) {
			} else if (type.equals("updateSettings")) {
				Profile.updateSettings(true, request, response);
			} else if (type.equals("msaveuser")) {
				EditUserAccount.save(true, request, response);
			} else if (type.equals("msavepatchuser")) {
				EditUserAccount.savepatch(true, request, response);
			} else if (type.equals("msaveuseraliassetting")) {
				EditUserAccount.savealiassetting(true, request, response);
			} else if (type.equals("getschoolorglist")) {
				// getschoolorglist and getorganizationlist are two names for the same call to
				// EditOrganization.orglist_ajax.
				EditOrganization.orglist_ajax(true, request, response);
			} else if (type.equals("getorganizationlist")) {
				EditOrganization.orglist_ajax(true, request, response);
			} else if (type.equals("savedepartment")) {
				EditOrganization.savedepartment(true, request, response);
			} else if (type.equals("checkDeptManRIght")) {
				EditOrganization.checkDeptManRight(true, request, response);
			} else if (type.equals("savedepartmentpatch")) {
				EditOrganization.savedepartmentpatch(true, request, response);
			} else if (type.equals("saveenterprise")) {
				EditOrganization.saveenterprise(true, request, response);
			} else if (type.equals("movedepartment")) {
				EditOrganization.moveDepartment(true, request, response);
			} else if (type.equals("getrequestsid")) {
				SessionAdmin.getRequestSid_Ajax(request, response);
			} else if (type.equals("saveorguser")) {
				EditOrganization.saveorguser(true, request, response);
			} else if (type.equals("setMailItemStatus")) {
				MessageAdmin.setMailItemStatus(request, response);
			} else if (type.equals("setMailItemStatus_search")) {
				MessageAdmin.setMailItemStatus_search(request, response);
			} else if (type.equals("reportspam")) {
				// Spam reporting goes through MessageAdmin; the spam and virus box listings near
				// the end of the chain use SpamAndVirus instead.
				MessageAdmin.reportSpam_Ajax(request, response);
			} else if (type.equals("savemailaddr")) {
				EditAddress.addFromMailAddress(true, request, response);
			} else if (type.equals("getBookmarkChildNode")) {
				BookmarkTreeServlet.getChildNode(request, response);
			} else if (type.equals("addBookmarkNode")) {
				// Unlike its neighbouring bookmark-tree types, adding a node uses the bts instance
				// created at the top of the method.
				bts.save_ajax(request, response);
			} else if (type.equals("updateBookmarkNode")) {
				BookmarkTreeServlet.update(true, request, response);
			} else if (type.equals("deleteBookmarkNode")) {
				BookmarkTreeServlet.delete(true, request, response);
			} else if (type.equals("getBookmarkList")) {
				// The five bookmark list types that follow all call instance methods on bservlet.
				bservlet.list(request, response);
			} else if (type.equals("deleteBookmark")) {
				bservlet.del(request, response);
			} else if (type.equals("addBookmark")) {
				bservlet.add(request, response);
			} else if (type.equals("editBookmark")) {
				bservlet.edit(request, response);
			} else if (type.equals("moveBookmark")) {
				bservlet.move(request, response);
			} else if (type.equals("savenote")) {
				// Notes have two save entry points, savenote and savenote2, mapped to different
				// NoteAjax methods; every note branch passes only request and response.
				NoteAjax.noteSave(request, response);
			} else if (type.equals("savenote2")) {
				NoteAjax.noteSave2(request, response);
			} else if (type.equals("getNote")) {
				NoteAjax.list(request, response);
			} else if (type.equals("getNoteByType")) {
				NoteAjax.findByType(request, response);
			} else if (type.equals("noteSearch")) {
				NoteAjax.search(request, response);
			} else if (type.equals("noteDel")) {
				NoteAjax.delete(request, response);
			} else if (type.equals("listNoteType")) {
				NoteAjax.listType(request, response);
			} else if (type.equals("getNoteForEmail")) {
				NoteAjax.findByEmailInformation(request, response);
			} else if (type.equals("composeBulletin")) {
				// Reading and editing bulletins go to BulletinAjax. Bulletin configuration and
				// type lookups further down use BulletinAdmin, and getNewBulletinNum returns to
				// BulletinAjax.
				BulletinAjax.compose(request, response);
			} else if (type.equals("getBulletin")) {
				BulletinAjax.list(request, response);
			} else if (type.equals("showBulletin")) {
				BulletinAjax.show(request, response);
			} else if (type.equals("printbulletin")) {
				BulletinAjax.printBulletin(request, response);
			} else if (type.equals("showBulletinContent")) {
				BulletinAjax.showContent(request, response);
			} else if (type.equals("getBulletinDetail")) {
				BulletinAjax.getBulletinDetail(request, response);
			} else if (type.equals("getBulletinForEditor")) {
				BulletinAjax.getBulletinForEditor(request, response);
			} else if (type.equals("delBulletin")) {
				BulletinAjax.del(request, response);
			} else if (type.equals("setBulletinTop")) {
				BulletinAjax.setBulletinTop(request, response);
			} else if (type.equals("getSysLog")) {
				// Each log type has its own class with a getLog method; getRecptLog is the only
				// one that passes a trailing true.
				SysLogAjax.getLog(request, response);
			} else if (type.equals("getUserLog")) {
				UserLogAjax.getLog(request, response);
			} else if (type.equals("getDomainLog")) {
				DomainLogAjax.getLog(request, response);
			} else if (type.equals("getImLog")) {
				ImLogAjax.getLog(request, response);
			} else if (type.equals("getTomcatLog")) {
				TomcatLogAjax.getLog(request, response);
			} else if (type.equals("getDebacleLog")) {
				DebacleLogAjax.getLog(request, response);
			} else if (type.equals("getRecptLog")) {
				RecptLogAjax.getLog(request, response, true);
			} else if (type.equals("mailTraceStatus")) {
				MailTraceAjax.getStatus(request, response);
			} else if (type.equals("mailTraceDetail")) {
				MailTraceAjax.getTraceDetail(request, response);
			} else if (type.equals("searchMail")) {
				SearchAjax.searchMail(request, response);
			} else if (type.equals("searchComegoMail")) {
				SearchAjax.comegoMail(request, response);
			} else if (type.equals("searchArchiveMail")) {
				// Archived mail is searched and shown through ArchiveAjax, separately from the
				// live-mail searches in SearchAjax just above.
				ArchiveAjax.searchMail(request, response);
			} else if (type.equals("showArchiveMail")) {
				ArchiveAjax.viewMsg(request, response);
			} else if (type.equals("testexistmail")) {
				MessageAdmin.testMailExist_Ajax(request, response);
			} else if (type.equals("sendgreetingcard")) {
				// Greeting cards have their own send, scheduled-send and save methods in
				// SendGreetingCard instead of going through the SendMail action constants above.
				SendGreetingCard.send(true, request, response);
			} else if (type.equals("sendsometimegreetingcard")) {
				SendGreetingCard.sendsometime(true, request, response);
			} else if (type.equals("savegreetingcard")) {
				SendGreetingCard.savadraft(true, request, response);
			} else if (type.equals("getuserspace")) {
				EditUserAccount.getUserSpace_ajax(request, response);
			} else if (type.equals("getMessagePhrase")) {
				EditUserAccount.getMessagePhrase(request, response);
			} else if (type.equals("getStrSignature")) {
				EditUserAccount.getStrSignature(request, response);
			} else if (type.equals("getSignature")) {
				EditUserAccount.getSignature(request, response);
			} else if (type.equals("getUnifiedSign")) {
				EditUserAccount.getUnifiedSign(request, response);
			} else if (type.equals("getStationeryTheme_ajax")) {
				EditUserAccount.getStationeryTheme_ajax(request, response);
			} else if (type.equals("deletepop3agent")) {
				POP3AgentAdmin.del(true, request, response);
			} else if (type.equals("getEnterpriseList")) {
				EditOrganization.getEnterpriseList(request, response);
			} else if (type.equals("findShareName")) {
				// findShareName and findSchedule, further down, make the same call to
				// SchedulerAdmin.find.
				SchedulerAdmin.find(true, request, response);
			} else if ("approvereject".equals(type)) {
				ApproveAdmin.doReject(true, request, response);
			} else if (type.equals("getForwardAttachment")) {
				AttachmentShow.getAttachFile_Ajax(request, response);
			} else if (type.equals("notification")) {
				// This is the sixth use of doPost_Ajax, with ACTION_NOTIFICATION. autonotification
				// near the end goes to doAutonotification instead, with its flag in the last
				// position.
				SendMail.doPost_Ajax(request, response,
						SendMail.ACTION_NOTIFICATION);
			} else if (type.equals("reject")) {
				MessageAdmin.rejectMsg_Ajax(request, response);
			} else if (type.equals("reject_search")) {
				MessageAdmin.rejectMsg_search(request, response);
			} else if (type.equals("getMessageForEditor")) {
				ComposerIndex.getMessageForEditor(request, response);
			} else if (type.equals("getPassword")) {
				EditUserAccount.getPassword(true, request, response);
			} else if (type.equals("restUserPassword")) {
				EditUserAccount.restUserPassword(true, request, response);
			} else if (type.equals("getPassComplexityRule")) {
				EditUserAccount.getPassComplexityRule(request, response);
			} else if (type.equals("updateDeviceToken")) {
				// Device-token updates for push mail go to PushMailProcessor; no other branch uses
				// that class.
				PushMailProcessor.updateDeviceToken(request, response);
			} else if (type.equals("searchAddress")) {
				AddressSearchNgin.search(request, response);
			} else if (type.equals("getAddressBookTree")) {
				UserAddrBook.getAddressBookTree(request, response);
			} else if (type.equals("getLicenceList")) {
				// Licence list, delete and save each map to one LicenceAjax method taking only
				// request and response.
				LicenceAjax.list(request, response);
			} else if (type.equals("delLicence")) {
				LicenceAjax.del(request, response);
			} else if (type.equals("saveLicence")) {
				LicenceAjax.save(request, response);
			} else if (type.equals("archivePatchRestore")) {
				ArchiveAjax.patchRestore(request, response);
			} else if (type.equals("archiveFileList")) {
				ArchiveAjax.getFileList(request, response);
			} else if (type.equals("rebuildArchiveIndex")) {
				ArchiveAjax.rebuildIndex(request, response);
			} else if (type.equals("getDomainList")) {
				// Domain, user-group and user administration share one verb set: list, newX, add,
				// update, delete and findByName on DomainAjax, UserGroupAjax and UserAjax
				// respectively.
				DomainAjax.list(request, response);
			} else if (type.equals("resetAllUserSpace")) {
				DomainAjax.resetAllUserSpace(request, response);
			} else if (type.equals("cleanAllUserIndex")) {
				DomainAjax.cleanAllUserIndex(request, response);
			} else if (type.equals("createDomainFromDir")) {
				DomainAjax.createDomainFromDir(request, response);
			} else if (type.equals("delDomain")) {
				DomainAjax.delete(request, response);
			} else if (type.equals("addDomain")) {
				DomainAjax.add(request, response);
			} else if (type.equals("newDomain")) {
				DomainAjax.newDomain(request, response);
			} else if (type.equals("updateDomain")) {
				DomainAjax.update(request, response);
			} else if (type.equals("findDomainByName")) {
				DomainAjax.findByName(request, response);
			} else if (type.equals("getUserGroupList")) {
				UserGroupAjax.list(request, response);
			} else if (type.equals("newUserGroup")) {
				UserGroupAjax.newUserGroup(request, response);
			} else if (type.equals("addUserGroup")) {
				UserGroupAjax.add(request, response);
			} else if (type.equals("updateUserGroup")) {
				UserGroupAjax.update(request, response);
			} else if (type.equals("delUserGroup")) {
				UserGroupAjax.delete(request, response);
			} else if (type.equals("delUserGroupMember")) {
				UserGroupAjax.delUserGroupMember(request, response);
			} else if (type.equals("findUserGroupByName")) {
				UserGroupAjax.findByName(request, response);
			} else if (type.equals("uploadUserGroupUsers")) {
				// uploadUserGroupUsers and checkUploadFinished arrive as separate requests, and
				// this class holds nothing that links them; any link between the two is kept by
				// UserGroupAjax or the client.
				UserGroupAjax.uploadUserGroupUsers(request, response);
			} else if (type.equals("checkUploadFinished")) {
				UserGroupAjax.checkUploadFinished(request, response);
			} else if (type.equals("findGroupByUser")) {
				UserGroupAjax.findGroupByUser(request, response);
			} else if (type.equals("getUserList")) {
				UserAjax.list(request, response);
			} else if (type.equals("getgroupusers")) {
				UserGroupAjax.getGroupUsers(request, response);
			} else if (type.equals("getAllUserList_simple")) {
				UserAjax.getAllUserList_simple(request, response);
			} else if (type.equals("newUser")) {
				UserAjax.newUser(request, response);
			} else if (type.equals("addUser")) {
				UserAjax.add(request, response);
			} else if (type.equals("delUser")) {
				UserAjax.delete(request, response);
			} else if (type.equals("updateUser")) {
				UserAjax.update(request, response);
			} else if (type.equals("changeUserName")) {
				UserAjax.changeUserName(request, response);
			} else if (type.equals("findUserByName")) {
				UserAjax.findByName(request, response);
			} else if (type.equals("rebuildUserUtil")) {
				UserAjax.rebuildUserUtil(request, response);
			} else if (type.equals("rebuildSearchIndex")) {
				UserAjax.rebuildSearchIndex(request, response);
			} else if (type.equals("getAutoForward")) {
				FilterAdmin.getAutoForward_ajax(request, response);
			} else if (type.equals("getAutoReply")) {
				FilterAdmin.getAutoReply_ajax(request, response);
			} else if (type.equals("savetmc")) {
				// savetmc, msavelistener and msavegateway all call EditTMConfig.save with the same
				// arguments, so this dispatcher treats them as interchangeable. saveIMtmc goes to
				// EditTIConfig instead.
				EditTMConfig.save(true, request, response);
			} else if (type.equals("gettmc")) {
				EditTMConfig.get(request, response);
			} else if (type.equals("inputLDAPUser")) {
				// LDAP import, system configuration and module editing each go to their own class;
				// of these, only saveIMtmc and msaveturboimmodule pass the leading flag.
				InputLDAP.input_Ajax(request, response);
			} else if (type.equals("saveIMtmc")) {
				EditTIConfig.save(true, request, response);
			} else if (type.equals("getSysConf")) {
				TMConfigUtil.getSysConf(request, response);
			} else if (type.equals("updateSysConf")) {
				TMConfigUtil.updateSysConf(request, response);
			} else if (type.equals("msaveturboimmodule")) {
				ModuleAdmin.edit(true, request, response);
			} else if (type.equals("msavelistener")) {
				EditTMConfig.save(true, request, response);
			} else if (type.equals("msavegateway")) {
				EditTMConfig.save(true, request, response);
			} else if (type.equals("savegcond")) {
				// savegcond passes false as its leading argument; it is the only branch in the
				// chain with a leading false.
				GCondAdmin.save(false, request, response);
			} else if (type.equals("backup")) {
				// The five backup types each call their own BackupAdmin method, so creating,
				// uploading, listing and restoring a backup are separate requests.
				BackupAdmin.save_Ajax(request, response);
			} else if (type.equals("uploadBackup")) {
				BackupAdmin.upload_Ajax(request, response);
			} else if (type.equals("getBackupList")) {
				BackupAdmin.getBackupList_Ajax(request, response);
			} else if (type.equals("restorebackup")) {
				BackupAdmin.restore_Ajax(request, response);
			} else if (type.equals("getBackupFileName")) {
				BackupAdmin.getBackupFileName(request, response);
			} else if (type.equals("statscase")) {
				StatsAdmin.mainstats_sfqk_Ajax(request, response);
			} else if (type.equals("statschart")) {
				// Statistics charts go to ChartAction, while the other statistics types here use
				// StatsAdmin.
				ChartAction.process_Ajax(request, response);
			} else if (type.equals("maintstatistics")) {
				StatsAdmin.stat_Ajax(request, response);
			} else if (type.equals("query_orglist")) {
				StatsAdmin.getQuery_orglist_Ajax(request, response);
			} else if (type.equals("ruleList")) {
				// Rule lists come from three classes (MailAudit, RcptSendRule and
				// GlobalFilterRule), while fetching a single mail rule or recipient-send rule goes
				// through EditFilter.
				MailAudit.getruleList_Ajax(request, response);
			} else if (type.equals("rcptSendRuleList")) {
				RcptSendRule.getrcptSendRuleList_Ajax(request, response);
			} else if (type.equals("globalFilterList")) {
				GlobalFilterRule.getFilterList_Ajax(request, response);
			} else if (type.equals("getMailRule")) {
				EditFilter.getmailRule_Ajax(request, response);
			} else if (type.equals("getRcptSendRule")) {
				EditFilter.getRcptSend_Ajax(request, response);
			} else if (type.equals("getsearchUserMailList")) {
				// Listing a user's mail and deleting it both go to SearchUserMail; delUserMail
				// calls its service_Ajax method.
				SearchUserMail.getsearchUserMailList_Ajax(request, response);
			} else if (type.equals("delUserMail")) {
				SearchUserMail.service_Ajax(request, response);
			} else if (type.equals("delOrganization")) {
			} else if (type.equals("withdraw")) {
				// withdraw and getLastTraceType share MailTraceAjax with the trace status and
				// detail types above.
				MailTraceAjax.withdraw(request, response);
			} else if ("getLastTraceType".equals(type)) {
				MailTraceAjax.getLastTraceType(request, response);
			} else if ("getMailThread".equals(type)) {
				MsgList.getMailThread(true, request, response);
			} else if (type.equals("netdisk_share")) {
				// netdisk_share and netdisk_sendshare put the flag last (request, response, true),
				// while setNetdiskShare and delNetdiskShare put it first; check the called
				// signature when adding a similar branch.
				TFileAdmin.share(request, response, true);
			} else if (type.equals("netdisk_sendshare")) {
				TFileAdmin.sendShare(request, response, true);
			} else if (type.equals("setNetdiskShare")) {
				TFileAdmin.setNetdiskShare(true, request, response);
			} else if ("delNetdiskShare".equals(type)) {
				TFileAdmin.delNetdiskShare(true, request, response);
			} else if (type.equals("netdisk_disableshare")) {
				TFileAdmin.disableShare(request, response);
			} else if (type.equals("uploadUsers")) {
				InitTxtUser.upload(request, response);
			} else if (type.equals("maintvirtualdomain")) {
				DomainAdmin.getVirtualDomainList_Ajax(request, response);
			} else if (type.equals("saveVirtualDomain")) {
				// Virtual domains are listed through DomainAdmin but saved through
				// EditVirtualDomain.
				EditVirtualDomain.save_Ajax(request, response);
			} else if (type.equals("getTaskManageList")) {
				// Task listing and agreement go to AllTask; the organisation tree and moves go to
				// OrgMain, separately from EditOrganization.
				AllTask.getTaskList_Ajax(request, response);
			} else if (type.equals("agreeTask")) {
				AllTask.regtaskagree_Ajax(request, response);
			} else if (type.equals("getorgTree")) {
				OrgMain.getorgTree_Ajax(request, response);
			} else if (type.equals("move_organization")) {
				OrgMain.moveorg_Ajax(request, response);
			} else if (type.equals("setOrgShare")) {
				EditOrganization.setOrgShare(true, request, response);
			} else if (type.equals("geOrgUserShare")) {
				EditOrganization.geAllOrgUserShare(true, request, response);
			} else if (type.equals("setOrgUserShare")) {
				EditOrganization.setOrgUserShare(true, request, response);
			} else if (type.equals("getOrganization")) {
				EditOrganization.getOrganization_Ajax(request, response);
			} else if (type.equals("getDepartment")) {
				EditOrganization.getDepartment_Ajax(request, response);
			} else if ("accountCheck".equals(type)) {
				SystemCheck.accountCheck(true, request, response);
			} else if ("passwordCheck".equals(type)) {
				SystemCheck.passwordCheck(true, request, response);
			} else if ("userGroupMemberCheck".equals(type)) {
				SystemCheck.userGroupMemberCheck(true, request, response);
			} else if ("SessionQuence".equals(type)) {
				// Monitoring types, several with capitalised names such as Kpi or Serverinfo, go
				// to SystemMonitor. Matching is case-sensitive, so kpi would fall through to no
				// handler.
				SystemMonitor.getSessionqueue(true, request, response);
			} else if ("Kpi".equals(type)) {
				SystemMonitor.getPki(true, request, response);
			} else if ("Serverinfo".equals(type)) {
				SystemMonitor.getServerinfo(true, request, response);
			} else if ("getAllRealAlarm".equals(type)) {
				SystemMonitor.getAllRealAlarm(true, request, response);
			} else if ("Webserverinfo".equals(type)) {
				SystemMonitor.getWebserverinfo(true, request, response);
			} else if ("SmartSpamIp".equals(type)) {
				SystemMonitor.getSmartSpamIp(true, request, response);
			} else if ("SysAlarm".equals(type)) {
				SystemMonitor.getSysAlarm(true, request, response);
			} else if ("WebOnLine".equals(type)) {
				SystemMonitor.getWebOnLine(true, request, response);
			} else if ("SmtpMoreSpamControl".equals(type)) {
				SystemMonitor.getSmtpMoreSpamControl(true, request, response);
			} else if ("Xmppc2sSlmgMoni".equals(type)) {
				SystemMonitor.getXmppc2sSlmgMoni(true, request, response);
			} else if ("Quence".equals(type)) {
				// Quence reaches getQueue, while getFixQueue, getDistributeQueue and
				// getGeneralQueue each have their own SystemMonitor method.
				SystemMonitor.getQueue(true, request, response);
			} else if ("getFixQueue".equals(type)) {
				SystemMonitor.getFixQueue(true, request, response);
			} else if ("getDistributeQueue".equals(type)) {
				SystemMonitor.getDistributeQueue(true, request, response);
			} else if ("getGeneralQueue".equals(type)) {
				SystemMonitor.getGeneralQueue(true, request, response);
			} else if ("dumpMt".equals(type)) {
				SystemMonitor.dumpMt(true, request, response);
			} else if ("DaldaZoInfo".equals(type)) {
				SystemMonitor.getDaldaZoInfo(true, request, response);
			} else if ("listBWAddress".equals(type)) {
				EditBWAddress.list(request, response);
			} else if ("listThemeAnalysis".equals(type)) {
				EditTheme.list(request, response);
			} else if ("spamboxlist".equals(type)) {
				// Spam and virus box listings are two separate SpamAndVirus methods, and both take
				// the leading flag.
				SpamAndVirus.spamBoxList(true, request, response);
			} else if ("webLogin".equals(type)) {
				UserAjax.webLogin(request, response);
			} else if ("webLoginDetail".equals(type)) {
				UserAjax.webLoginDetail(request, response);
			} else if (type.equals("msavetheme")) {
				EditTheme.save(true, request, response);
			} else if (type.equals("getCustomerFolderList")) {
				// The three custom-folder types map to CustomFolderAdmin with only request and
				// response.
				CustomFolderAdmin.getCustomerFolderList(request, response);
			} else if (type.equals("saveCustomerFolder")) {
				CustomFolderAdmin.saveCustomerFolder(request, response);
			} else if (type.equals("createCustomerFolder")) {
				CustomFolderAdmin.createCustomerFolder(request, response);
			} else if ("virusBoxList".equals(type)) {
				SpamAndVirus.virusBoxList(true, request, response);
			} else if ("uploadBulletinAttachment".equals(type)) {
				try {
					// Only this branch catches exceptions. Anything thrown by getAttachFile,
					// including ServletException and IOException, is printed to standard error and
					// service then returns normally, so the container sees no error and the client
					// gets whatever was written before the failure.
					AttachmentShow.getAttachFile(true, request, response);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (type.equals("mresetuserspace")) {
				EditUserAccount.resetuserspace(true, request, response);
			} else if (type.equals("rebuildusersearchindex")) {
				EditUserAccount.rebuildusersearchindex(true, request,
						response);
			} else if (type.equals("fixindex")) {
				EditUserAccount.fixindex(true, request, response);
			} else if (type.equals("smtpFlow")) { // 系统监控smtp流量
				SystemMonitor.getSMTPFolw(true, request, response);
			} else if (type.equals("getThreadTrace")) {// 系统监控线程栈
				SystemMonitor.getThreadTrace(true, request, response);
			} else if (type.equals("smtpFlowAlert")) {
				SystemMonitor.getSMTPFlowAlert(true, request, response);
			} else if (type.equals("saveUserDefaultSetting")) {
				// Default user settings are saved and read through two UserDefaultSetting methods,
				// each with the leading flag.
				UserDefaultSetting.save(true, request, response);
			} else if (type.equals("getUserDefaultSetting")) {
				UserDefaultSetting.getDefaultSettings(true, request,
						response);
			} else if (type.equals("getRightTempList")) {
				// Right templates, principals and the caller's own rights are each a separate
				// RightManager method.
				RightManager.getRightTempList(true, request, response);
			} else if (type.equals("setRightPrincipal")) {
				RightManager.setRightPrincipal(true, request, response);
			} else if (type.equals("delRightPrincipal")) {
				RightManager.delRightPrincipal(true, request, response);
			} else if (type.equals("getMyRight")) {
				RightManager.getMyRight(true, request, response);
			} else if (type.equals("getRightPrincipals")) {
				RightManager.getRightPrincipals(true, request, response);
			} else if ("deleteUserCommonContacts".equals(type)) {
				UserAddrBook.deleteUserCommonContacts(request, response);
			} else if ("getBulletinConf".equals(type)) {
				// getBulletinConf, setBulletinConf and getBulletinType pass the leading flag to
				// BulletinAdmin, while getNewBulletinNum goes to BulletinAjax without it.
				BulletinAdmin.getBulletinConf(true, request, response);
			} else if ("setBulletinConf".equals(type)) {
				BulletinAdmin.setBulletinConf(true, request, response);
			} else if ("getBulletinType".equals(type)) {
				BulletinAdmin.getBulletinType(true, request, response);
			} else if ("getNewBulletinNum".equals(type)) {
				BulletinAjax.getNewNum(request, response);
			} else if ("addSchedule".equals(type)) {
				SchedulerAdmin.add(true, request, response);
			} else if ("delSchedule".equals(type)) {
				SchedulerAdmin.del(true, request, response);
			} else if ("updateSchedule".equals(type)) {
				SchedulerAdmin.update(true, request, response);
			} else if ("findSchedule".equals(type)) {
				SchedulerAdmin.find(true, request, response);
			} else if ("getEvent".equals(type)) {
				SchedulerAdmin.getEvent(true, request, response);
			} else if ("getallshare_tguid".equals(type)) {
				// Shares are read, set and deleted through ShareWebAdmin; getAllShareto, further
				// down, is a fourth method of that class.
				ShareWebAdmin.getShare(true, request, response);
			} else if ("getsharetome".equals(type)) {
				ShareWebAdmin.getShareToMe(true, request, response);
			} else if ("setShare".equals(type)) {
				ShareWebAdmin.setShare(true, request, response);
			} else if ("delShare".equals(type)) {
				ShareWebAdmin.delShare(true, request, response);
			} else if ("listgroupsend".equals(type)) {
				// Group sends are listed, saved and fetched one by one through GroupSendAdmin.
				GroupSendAdmin.getGroupSendList(request, response);
			} else if ("savegroupsend".equals(type)) {
				GroupSendAdmin.save(request, response);
			} else if ("getgroupsend".equals(type)) {
				GroupSendAdmin.getGroupSend(request, response);
			} else if ("addOutsideAddress_hash".equals(type)) {
				OutsideAddressAdmin.addOutsideAddress_hash(request, response);
			} else if ("getOutsideAddress_hash".equals(type)) {
				OutsideAddressAdmin.getOutsideAddress_hash(request, response);
			} else if ("findmsgstat".equals(type)) {
				// Each statistics type here calls a different StatisticAdmin method: findmsgstat
				// calls getUserStatistics and domsgstat calls startStatistics, and the sum and
				// space types have their own methods.
				StatisticAdmin.getUserStatistics(request, response);
			} else if ("domsgstat".equals(type)) {
				StatisticAdmin.startStatistics(request, response);
			} else if ("summsgstat".equals(type)) {
				StatisticAdmin.sumUserStatistics(request, response);
			} else if ("sumsendfailmsgstat".equals(type)) {
				StatisticAdmin.sendFailMailStatistics(request, response);
			} else if ("sumsmsstat".equals(type)) {
				StatisticAdmin.sumSmsStat(request, response);
			} else if ("spaceStat".equals(type)) {
				StatisticAdmin.spaceStat(request, response);
			} else if (type.equals("fielddefine")) {
				// Both InAddr uploads take the flag as the last argument.
				InAddr.fieldDefineUpload(request, response, true);
			} else if (type.equals("inaddr")) {
				InAddr.upload(request, response, true);
			} else if (type.equals("reauth")) {
				// reauth passes request and response first and the flag last, unlike the login
				// branch at the top.
				Login.reauth(request, response, true);
			} else if (type.equals("reauth")) {
				Login.reauth(request, response, true);
			} else if (type.equals("getdevicelist")) {
				// Meeting resources follow one list/edit pair per kind (devices, meeting rooms,
				// device reservations and meetings), each pair mapped to its own MeetingAdmin
				// methods.
				MeetingAdmin.listDevice(true, request, response);
			} else if (type.equals("editdevice")) {
				MeetingAdmin.editDevice(true, request, response);
			} else if (type.equals("getmeetingroomlist")) {
				MeetingAdmin.listMeetingRoom(true, request, response);
			} else if (type.equals("editmeetingroom")) {
				MeetingAdmin.editMeetingRoom(true, request, response);
			} else if (type.equals("getdevicereservelist")) {
				MeetingAdmin.listDeviceReserve(true, request, response);
			} else if (type.equals("editdevicereserve")) {
				MeetingAdmin.editDeviceReserve(true, request, response);
			} else if (type.equals("getmeetinglist")) {
				MeetingAdmin.listMeeting(true, request, response);
			} else if (type.equals("editmeeting")) {
				MeetingAdmin.editMeeting(true, request, response);
			} else if (type.equals("getright")) {
				// getright is served by GarraRixWeb and getAliasList by UserAccountAdmin, each
				// taking only request and response.
				GarraRixWeb.getRight(request, response);
			} else if (type.equals("getAliasList")) {
				UserAccountAdmin.getAliasList(request, response);
			} else if (type.equals("getAllShareto")) {
				ShareWebAdmin.getAllShareto(true, request, response);
			} else if (type.equals("autonotification")) {
				SendMail.doAutonotification(request, response, true);
			} else if (type.equals("getNodeList")) {
				// Node management offers list, add and delete for both nodes and node details,
				// making six NodeManager methods in all.
				NodeManager.getNodeList(true, request, response);
			} else if (type.equals("delNode")) {
				NodeManager.delNode(true, request, response);
			} else if (type.equals("getNodeDetailList")) {
				NodeManager.getNodeDetailList(true, request, response);
			} else if (type.equals("delNodeDetail")) {
				NodeManager.delNodeDetail(true, request, response);
			} else if (type.equals("addNode")) {
				NodeManager.addNode(true, request, response);
			} else if (type.equals("addNodeDetail")) {
				NodeManager.addNodeDetail(true, request, response);
			} else if (type.equals("getmaintenance")) {
				// Maintenance data is read, saved and deleted through three MaintenanceAjax
				// methods.
				MaintenanceAjax.getData(true, request, response);
			} else if (type.equals("savemaintenance")) {
				MaintenanceAjax.saveData(true, request, response);
			} else if (type.equals("delmaintenance")) {
				MaintenanceAjax.delData(true, request, response);
			} else if (type.equals("getGroupCondUsers")) {
				// Group-condition types come last, so a request for getGroupCondMatchUsers is
				// compared against every earlier string before it matches. A misspelt type falls
				// past this point and leaves the response with only the headers set at the top.
				GroupCondAjax.getGroupCondUsers(true, request, response);
			} else if (type.equals("saveGroupCondUser")) {
				GroupCondAjax.saveGroupCondUser(true, request, response);
			} else if (type.equals("saveGroupCond")) {
				GroupCondAjax.saveGroupCond(true, request, response);
			} else if (type.equals("delGroupCondUser")) {
				GroupCondAjax.delGroupCondUser(true, request, response);
			} else if (type.equals("delGroupCond")) {
				GroupCondAjax.delGroupCond(true, request, response);
			} else if (type.equals("getGroupCondMatchUsers")) {
				GroupCondAjax.getGroupCondMatchUsers(true, request, response);
			}
		}
	}
}
