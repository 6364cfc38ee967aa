/*
 * Builds a ZK mail-folder view with four parts: a menubar of delete, refresh, move-to and search
 * commands, a toolbar of quota and new-mail labels, a multi-select checkmark listbox of messages,
 * and a pager. init must run first, because it creates the listbox, pager, labels and move-to
 * popup that the other methods use; it ends by posting onMaillist to a DoMaillistEvent listener.
 * showListitem is the central path. It clears the rows, adds bulletin rows on the first page of
 * the "new" folder and rebuilds the quota text. It then fetches a MailIndex, using a per-folder
 * marker in the session to choose how, takes one date-sorted page of IndexItems and wraps each in
 * a MailListItem. The first of those rows is shown in the parent's message pane. delete and move
 * gather the selected rows' values as message ids, call MessageAdmin, then redraw the current
 * page.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zul.Button;
import org.zkoss.zul.Div;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menu;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Paging;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.event.PagingEvent;

import dorvetix.bulletin.BulletinItem;
import dorvetix.bulletin.BulletinUtil;
import dorvetix.mailindex.IndexItem;
import dorvetix.mailindex.IndexItemComparator;
import dorvetix.mailindex.IndexUtil;
import dorvetix.mailindex.MailIndex;
import dorvetix.ui.zk.event.DoMaillistEvent;
import dorvetix.ui.zk.thread.AsyncThread;
import dorvetix.util.Folder;
import dorvetix.util.UserSpace;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.ServerConf;

//邮件列表主页

public class MailListBox extends Div implements AsyncThread {
	/**
	 * Session supplying user info, the resource bundle and m_hsHasFolderCache, the map of folders
	 * whose index showListitem has already fetched once.
	 */
	private MailSession ms = null;


	/**
	 * Folder key such as "new", "send" or "draft"; compared with lower-cased folder names to leave
	 * the current folder out of the move-to menu.
	 */
	public String mbtype = null;

	public MailList parentML = null;//父级 MailList


	//存放第一个mailitem, 以供右边显示msgcontent
	public MailListItem mliFirst = null;



	/**
	 * Attaches to the parent MailList at once, but init(mbtype) must still be called before
	 * showListitem, delete or move, since those use components that only init creates.
	 */
	public MailListBox(MailSession ms,MailList p) {
		this.ms = ms;
		this.parentML = p;

		this.setParent(p);
	}

	/**
	 * Filled by showListitem; row values are the message ids that delete and move read back.
	 */
	private Listbox listbox = null;
	private Paging page = null;
	/**
	 * Zero-based page index set by the onPaging listener; showListitem adds 1 before using it.
	 */
	private int iCurPage = 0;

	/**
	 * Shows used space, quota and message count; written by showListitem and setSpaceView.
	 */
	Label lblSpace = null;
	Label lblNewMsgs = null;//新邮件数

	Textbox tbSearch = null;//搜索框
	Popup popupSearch = null;//搜索pop

	/**
	 * Holds one Menuitem per target folder; RefreshFolderlist clears and rebuilds it.
	 */
	Menupopup popupFolder = null;
	Menu menuMoveto = null;



	/**
	 * Builds the controls in display order: menubar, toolbar, listbox, pager. It then queues the
	 * first load instead of filling rows directly.
	 */
	public void init(String mbtype) {
		this.mbtype = mbtype;



		// On this return no child components are built, so none of the other methods may be called
		// afterwards.
		if(mbtype==null || ms==null) return;

		// Final reference that lets the anonymous listeners below reach this instance.
		final MailListBox mailListBox = this;

		//##########################Start 定义 命令按钮##########################
		Menubar menubar = new Menubar();
		menubar.setParent(this);

		Menuitem mi = null;
    	//删除邮件
    	//当用户关闭删除功能后, 不再显示删除邮件按钮
    	if(!ms.userinfo.account.m_UserModule.disable_webmail_delete) {
    		mi = new Menuitem();
    		mi.setLabel(ms.resource.getString("common.delete"));
    		mi.setParent(menubar);
    		mi.addEventListener(Events.ON_CLICK,  new EventListener(){
    			public void onEvent(Event event) {
    				//删除
    				delete();

    			}
    		});
    	}
    	//刷新
		mi = new Menuitem();
		mi.setLabel(ms.resource.getString("common.refresh"));
		mi.setParent(menubar);
		// Refresh rebuilds the move-to menu, then redraws with subtype "refresh" and bForceCheck
		// true. That subtype skips the session folder marker and does not record one.
		mi.addEventListener(Events.ON_CLICK, new EventListener(){
			public void onEvent(Event event) {
				//刷新实际就是重新显示listitem
				//同时检查刷新符合条件的新邮件
				RefreshFolderlist();
				showListitem(iCurPage,"refresh",null,true);
			}});
		//移动到...
   		menuMoveto = new Menu();
   		menuMoveto.setLabel(ms.resource.getString("mail.moveto"));
   		menuMoveto.setParent(menubar);

   		popupFolder = new Menupopup();
   		popupFolder.setParent(menuMoveto);

   		//获取文件夹列表
		ArrayList hsFolders = MessageAdmin.getFolderList(ms,ms.userinfo.domain, ms.userinfo.getUid(), 0);
		Menuitem item = null;
		Folder tempFolder = null;
		int iSize = hsFolders.size();
		for(int k=0;k<iSize;k++) {
			tempFolder = (Folder) hsFolders.get(k);

			//排除当前文件夹
			if(!tempFolder.FolderName.toLowerCase().equals(mbtype)) {
				item = new Menuitem();
				item.setLabel(tempFolder.FolderDesc);
				item.setParent(popupFolder);
				item.setAttribute("foldername",tempFolder.FolderName);
				item.setAttribute("folderdesc",tempFolder.FolderDesc);

				item.addEventListener(Events.ON_CLICK, new EventListener(){
					public void onEvent(Event event) {
						Menuitem mi = (Menuitem)event.getTarget();
						if(mi!=null) {
							String foldername= (String)mi.getAttribute("foldername");


							mailListBox.move(foldername);
						}
					}});
			}
		}
   		//搜索
   		popupSearch = new Popup();
      	// The popup is attached to this component's page as a root, not as a child; the search
      	// Menuitem opens it through setPopup.
      	popupSearch.setPage(this.getPage());
      	popupSearch.setWidth("210px");

      	tbSearch = new Textbox();
      	tbSearch.setParent(popupSearch);

      	Button btn = new Button();
      	btn.setLabel(ms.resource.getString("common.search"));
      	btn.setParent(popupSearch);
      	btn.addEventListener(Events.ON_CLICK,new EventListener(){
      		public void onEvent(Event event) {
      			String strSearchContent = tbSearch.getValue();
      			strSearchContent =Util.nullToEmpty(strSearchContent);
      			strSearchContent = strSearchContent.trim();
      			// A blank or whitespace-only query only closes the popup. A non-empty one redraws
      			// with subtype "refresh", and its non-null query turns on search mode in
      			// showListitem.
      			if(!strSearchContent.equals("")) {
      				//显示已搜索到的mailitem
      				mailListBox.showListitem(iCurPage,"refresh",strSearchContent,false);
      			}
      			popupSearch.close();
      		}
      	});


      	mi = new Menuitem();
      	mi.setLabel(ms.resource.getString("common.search"));
      	mi.setParent(menubar);
      	mi.setPopup(popupSearch);

    	//##########################End 定义 命令按钮##########################

    	//##########################Start 定义 toolbar##########################
    	Toolbar toolbar = new Toolbar();
    	toolbar.setHeight(ZKVars.ToolbarHeight);
    	toolbar.setParent(this);


       	lblSpace = new Label("");
       	lblSpace.setStyle(ZKVars.LabelStyle);
       	lblSpace.setParent(toolbar);

       	lblNewMsgs = new Label("");
    	lblNewMsgs.setStyle(ZKVars.LabelStyle);
       	lblNewMsgs.setParent(toolbar);

    	//#########################End 定义 toolbar##########################


    	//#########################Start 定义 listbox##########################
    	listbox = new Listbox();
    	// Multiple selection with checkmarks lets delete and move act on several rows at once.
    	listbox.setMultiple(true);
    	listbox.setCheckmark(true);
    	listbox.setFixedLayout(true);
    	listbox.setStyle("background:white;");
    	listbox.setParent(this);


    	// Seven columns whose widths sum to 100% (3+4+4+14+50+15+10): checkbox, attachment, read,
    	// sender or recipient, subject, date, size. Bulletin rows below add their cells in this
    	// same order.
    	Listhead lh = new Listhead();
    	lh.setSizable(true);
    	lh.setParent(listbox);

    	Listheader lher = null;

    	lher = new Listheader();
    	lher.setWidth("3%");
    	lher.setAlign("center");
    	lher.setParent(lh);

    	lher = new Listheader();
    	lher.setWidth("4%");
    	lher.setAlign("center");
    	lher.setLabel(ms.resource.getString("mail.attachment"));
    	lher.setParent(lh);

		lher = new Listheader();
		lher.setWidth("4%");
		lher.setAlign("center");
		lher.setLabel(ms.resource.getString("mail.read"));
		lher.setParent(lh);

		lher = new Listheader();
		lher.setWidth("14%");
		// Sent and draft folders label the address column as recipient instead of sender.
		if(mbtype.equals("send") || mbtype.equals("draft")) {//发件箱和草稿箱
			lher.setLabel(ms.resource.getString("mail.to"));
		} else {
			lher.setLabel(ms.resource.getString("mail.from"));
		}
		lher.setParent(lh);

		lher = new Listheader();
		lher.setWidth("50%");
		lher.setLabel(ms.resource.getString("mail.subject"));
		lher.setParent(lh);

		lher = new Listheader();
		lher.setWidth("15%");
		lher.setLabel(ms.resource.getString("mail.date"));
		lher.setParent(lh);

		lher = new Listheader();
		lher.setWidth("10%");
		lher.setLabel(ms.resource.getString("mail.length"));
		lher.setParent(lh);
    	//#########################End 定义 listbox##########################


    	//##########################Start 定义 page############################
    	page = new Paging();
    	// Paging keeps the new zero-based page and redraws with an empty subtype, so the session
    	// folder marker is honoured.
    	page.addEventListener("onPaging",new EventListener(){
    		public void onEvent(Event event) {
    			String str = event.getClass().getName();
    			str = null;

    			PagingEvent pe = (PagingEvent)event;
    			iCurPage = pe.getActivePage();
    			//翻页后, 重新显示listitem
    			showListitem(iCurPage);

    		}
    	});
    	page.setParent(this);
    	//##########################End 定义 page##############################


    	//##########################Start 定义 EventListener##########################
       	this.addEventListener("onCreate",new EventListener(){
       		public void onEvent(Event event) {
       		}
       	});

       	// postEvent only queues onMaillist, so DoMaillistEvent handles the first load after init
       	// has returned.
       	this.addEventListener("onMaillist",new DoMaillistEvent(ms,this));
    	Events.postEvent("onMaillist",this,null);

    	//#########################End 定义 EventListener##########################
	}




	/**
	 * Re-posts onMaillist so DoMaillistEvent reloads this list; any exception is printed and not
	 * rethrown.
	 */
	public void doAction() {
		try {
			// The onMaillist listener is added only when none is on this component yet (init adds
			// one), so repeated calls post to a single listener.
			if (!this.isListenerAvailable("onMaillist", false))
				this.addEventListener("onMaillist",new DoMaillistEvent(ms,this));
	    	Events.postEvent("onMaillist",this,null);
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Redraws the current page with an empty subtype, no query and no forced check.
	 */
	public void showListitem() {
		showListitem(this.iCurPage,"",null,false);
	}

	//重新刷新用户文件夹列表
	public void RefreshFolderlist() {

		final MailListBox mailListBox = this;


		this.popupFolder.getChildren().clear();

   		//获取文件夹列表
		ArrayList hsFolders = MessageAdmin.getFolderList(ms,ms.userinfo.domain, ms.userinfo.getUid(), 0);
		Menuitem item = null;
		Folder tempFolder = null;
		int iSize = hsFolders.size();
		for(int k=0;k<iSize;k++) {
			tempFolder = (Folder) hsFolders.get(k);

			//排除当前文件夹
			if(!tempFolder.FolderName.toLowerCase().equals(mbtype)) {
				item = new Menuitem();
				item.setLabel(tempFolder.FolderDesc);
				item.setParent(popupFolder);
				item.setAttribute("foldername",tempFolder.FolderName);
				item.setAttribute("folderdesc",tempFolder.FolderDesc);

				item.addEventListener(Events.ON_CLICK, new EventListener(){
					public void onEvent(Event event) {
						Menuitem mi = (Menuitem)event.getTarget();
						if(mi!=null) {
							String foldername= (String)mi.getAttribute("foldername");

							mailListBox.move(foldername);
						}
					}});
			}
		}
	}

	//显示listbox中的listitem
	//@parameter iPage
	public void showListitem(int iPage) {
		// Chains to the full overload with an empty subtype, no query and bForceCheck false.
		showListitem(iPage,"");
	}

	//@parameter subtype 子类型
	public void showListitem(int iPage,String subtype) {
		showListitem(iPage,subtype,null,false);
	}

	//@parameter iPage
	//@parameter strQuery 搜索条件
	//@parameter bForceCheck 强制刷新
	public void showListitem(int iPage,String subtype,String strQuery,boolean bForceCheck) {
		//iPage总是从0开始, 所以必须加1
		iPage ++;

		//清空列表
		listbox.getItems().clear();

		//左侧分类为收信箱时, 显示平台公告
		//如果平台公告个数为0, 则不显示
		//只有收信箱的第一页显示
		//管理员关闭了平台公告功能的时候, 不显示
		this.mliFirst = null;
		// mliFirst was reset before this point, so bulletin rows are never chosen for the message
		// pane. Bulletins appear only when zero-based page 0 (now 1) of the "new" folder is shown
		// and bulletins are enabled with a positive limit.
		if(iPage == 1 && ServerConf.i_WM_LISTBULLETIN_NUM >0 && ServerConf.b_WM_ENABLE_BULLETIN && mbtype.equals("new")) {
			ArrayList alBulletinItem = null;
			// Fetches up to the configured number of bulletins for the user's domain, starting at
			// offset 0.
			alBulletinItem = BulletinUtil.getBulletinlist(ms.userinfo.domain, 0, ServerConf.i_WM_LISTBULLETIN_NUM);

			//显示公告
			BulletinItem bi = null;
			int iSize = alBulletinItem.size();
			for(int i=0;i<iSize;i++) {
				bi = (BulletinItem)alBulletinItem.get(i);

				Listitem li = new Listitem();
				// The row value is the bulletin id, which the click handler below reads back to
				// open the bulletin.
				li.setValue(bi.id);
				li.setParent(listbox);

				//0 选择列
				Listcell lc = new Listcell();
				lc.setParent(li);

				//1 是否为附件
				lc = new Listcell();

				String strValue = null;
				//有附件时显示附件图标
				if(bi.attach == 1) {
					// The icon path is built from RequestPrefix; strValue stays null without an
					// attachment, so no image is set.
					strValue = new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/icon_attach.gif").toString();
				}
				if(strValue!=null)
					lc.setImage(strValue);
				lc.setParent(li);

				//2 读信箱(公告无此项)
				lc = new Listcell();
				lc.setParent(li);

				//3 发信人
				lc = new Listcell();
				// The sender cell shows a localized domain or public bulletin title, chosen by the
				// bulletin type.
				if(bi.iType == BulletinItem.Type_Domain)
					strValue = ms.resource.getString("bulletin.title.domain");
				else
					strValue = ms.resource.getString("bulletin.title.public");
				lc.setLabel(strValue);
				lc.setParent(li);

				//4 主题 唯一不同的地方
				lc = new Listcell();
				lc.setLabel(bi.subject);
				lc.setStyle(ZKVars.BulletinStyle);

				lc.setParent(li);

				//5 日期
				lc = new Listcell();
				strValue = "";

				int iYear=1900;
				int iMonth=1;
				int iDate=1;
				int iHour=0;
				int iMinute=0;
				int iSecond=0;

				// Uses the deprecated Date getters: getYear counts from 1900 and getMonth is
				// zero-based (January gives 0), so both are adjusted.
				Date tempDate = bi.sendtime;
				iYear = tempDate.getYear() + 1900;
				iMonth = tempDate.getMonth() + 1;
				iDate = tempDate.getDate();
				iHour = tempDate.getHours();
				iMinute = tempDate.getMinutes();
				iSecond = tempDate.getSeconds();

				// Each number goes through formatDateNum, the date parts get localized year, month
				// and day suffixes, and the time parts are joined by colons.
				strValue = new StringBuffer().append(iYear).append(ms.resource.getString("common.year")).append(
		    		Util.formatDateNum(new StringBuffer().append(iMonth).toString())).append(ms.resource.getString("common.month")
		    	).append(Util.formatDateNum(new StringBuffer().append(iDate).toString())).append(ms.resource.getString("common.date")
		    	).append(" ").append(Util.formatDateNum(new StringBuffer().append(iHour).toString())
		    	).append(":").append(Util.formatDateNum(new StringBuffer().append(iMinute).toString())
		    	).append(":").append(Util.formatDateNum(new StringBuffer().append(iSecond).toString()
		    	)).toString();
				lc.setLabel(strValue);
				lc.setParent(li);

				//6 大小(公告无此项)
				lc = new Listcell();
				lc.setParent(li);

				// Clicking a bulletin row opens it in a tab of the parent MailList, keyed by the
				// bulletin id.
				li.addEventListener(ZKVars.ClickEvent, new EventListener(){
					public void onEvent(Event event){
						Listitem bli = (Listitem)event.getTarget();
						if(bli!=null) {
							parentML.mtb.addBulletinviewTab((String)bli.getValue(),true);

						}
					}
				});
			}
		}

		//设置空间使用情况
    	int iTotal = MessageAdmin.getMsgCount(ms.userinfo.domain,ms.userinfo.getUid(),mbtype);
   		UserSpace us = ms.userinfo.getUserSpace();
    	String strUsed = "";
    	String strTotal = "";
    	String strCent = "";


    	int iSize = 0;
    	if(us.iUsedSize > 1024)
    		iSize = (int)(us.iUsedSize / 1024);
    	// The used-space text comes from the byte count through formatbytesString.
    	strUsed = Util.formatbytesString(us.iUsedSize_byte);

    	// A negative quota means unlimited; the percentage is then left out.
    	if(us.iTotalSize < 0)
    		strTotal = ms.resource.getString("mail.nolimited");
    	else {
    		// Quota values above 1024 are divided by 1024 and shown with an M suffix, else with K.
    		// For example 2560 gives "2M" after truncation, and 512 gives "512K".
    		if(us.iTotalSize > 1024) {
    			iSize = (int)(us.iTotalSize / 1024);
    			strTotal = new StringBuffer(String.valueOf(String.valueOf(iSize))).append("M").toString();
    		} else
    			strTotal = new StringBuffer(String.valueOf(String.valueOf(us.iTotalSize))).append("K").toString();

    		strCent = new StringBuffer("(").append(String.valueOf(us.iPrecUsedSize)).append("%)").toString();
    	}


    	//设置空间显示
    	String strSpace = new StringBuffer(String.valueOf(ms.resource.getString("mail.usedspace"))
		).append(":"
		).append(strUsed
		).append(strCent
		).append("  "
		).append(ms.resource.getString("mail.totalspace")
		).append(strTotal
		).append("  "
    	).append(ms.resource.getString("mail.total")
    	).append(iTotal
    	).append(ms.resource.getString("mail.notes1")).toString();
    	lblSpace.setValue(strSpace);



    	int iLimit = ms.userinfo.items;
    	// Example: with 45 messages, 20 per page and zero-based page 1, iPage is 2. iStart is
    	// (2-1)*20+1 = 21, then 45-21 = 24.
    	int iStart = (iPage -1) * iLimit +1;
    	//根据发送时间排序, 所以iStart现在正好从尾部开始
    	iStart = iTotal - iStart;


    	// Folder path and index file for this folder, both handed to MailIndex.
    	String folderPath = Folder.getFloderPath(ms.userinfo.domain, ms.userinfo.getUid(), mbtype);
    	String indexFile = ms.userinfo.account.getMailIndexFile(mbtype);

    	MailIndex mailindex = null;
    	boolean bSearch = false;
    	// A non-null query, even one passed from search, switches the index into search mode.
    	if(strQuery!=null)
    		bSearch = true;

    	String strHasFolderCache = null;

    	//query时首先要获取所有的缓存项
    	//如果有缓存项, 利用缓存中内容来scan
    	//否则, 重新建索引. 同时将该文件夹加入到缓存中

    	//另外, 可以强制取得缓存. 放到最后的参数.
    	if(!subtype.equals("refresh") && !subtype.equals("move"))
    		strHasFolderCache = (String)ms.m_hsHasFolderCache.get(this.mbtype);
		// For "refresh" and "move" the marker stays null, so the index is fetched with a final
		// true. Otherwise a folder already in the session map is fetched with false. After a true
		// fetch the folder is recorded unless the subtype is "refresh", so "move" records it.
		try {

	       	if(strHasFolderCache==null) {
	       		mailindex = MailIndex.getMailIndex(ms.resource,this.ms.userinfo.getUseraccount_str(),
	        			this.mbtype, folderPath,indexFile,MailIndex.MailType_NORMAL,bSearch,strQuery,bForceCheck,true);
	       		//如果是刷新, 则不缓存
	       		if(!subtype.equals("refresh"))
	       			ms.m_hsHasFolderCache.put(mbtype, mbtype);
	       	} else
	       		mailindex = MailIndex.getMailIndex(ms.resource,this.ms.userinfo.getUseraccount_str(),
	        			this.mbtype, folderPath,indexFile,MailIndex.MailType_NORMAL,bSearch,strQuery,bForceCheck,false);
		} catch(Exception e) {
		}
   		// Without an index the method stops here: rows are cleared and the quota label is updated,
   		// but the new-mail label and the pager are left as they were.
   		if(mailindex==null) return;
   		//-------------------获取索引-------------------

   		//设置新邮件显示(收件箱)
		String strNewMsgs = new StringBuffer().append(mailindex.getNewmsg()).append(ms.resource.getString("mail.notes2")).toString();
    	lblNewMsgs.setValue(strNewMsgs);

    	// The pager total comes from MessageAdmin.getMsgCount, not from the index; the page size
    	// is the user's items-per-page setting.
    	page.setTotalSize(iTotal);
    	page.setPageSize(iLimit);

    	//显示listitem
    	ArrayList alMsg;
    	IndexItem tempIndexItem = null;
       	// One page of IndexItems beginning at iStart, ordered by message date.
       	alMsg = mailindex.getItemList(iStart, iLimit, true, IndexItemComparator.IndexItemComparator_MESSAGEDATE);

       	iSize = alMsg.size();

           MailListItem mli = null;
           for(int k=0;k<iSize;k++) {
           	Listitem li = new Listitem();
           	li.setSclass("row-border item");
           	tempIndexItem = (IndexItem)alMsg.get(k);
           	//每个项目一个MailListItem
           	mli = new MailListItem(ms,this.mbtype,this);

           	//第一个不为null, 在填充右边时需要
           	//该值会变
           	if(this.mliFirst == null) {
           		// The first mail row becomes mliFirst; addNewmail later moves that role to any row
           		// it inserts.
           		this.mliFirst = mli;

           	}
           	mli.init(tempIndexItem);
           	mli.setParent(listbox);
           }
           //填充右边msgcontent
           if(this.mliFirst!=null && this.parentML!=null && this.parentML.msgcontent!=null) {

        	   // The parent's message pane shows the first mail's content; this is skipped when
        	   // the page has no mail rows or no pane exists.
        	   this.parentML.msgcontent.fill(this.mliFirst.msgid);


           }


	}


	/**
	 * Rebuilds the same quota text as showListitem and sets the new-mail count from the given
	 * index, without touching rows or the pager; mailindex must be non-null.
	 */
	public void setSpaceView(MailIndex mailindex) {
		//设置空间使用情况
    	int iTotal = MessageAdmin.getMsgCount(ms.userinfo.domain,ms.userinfo.getUid(),mbtype);
   		UserSpace us = ms.userinfo.getUserSpace();
    	String strUsed = "";
    	String strTotal = "";
    	String strCent = "";


    	int iSize = 0;
    	if(us.iUsedSize > 1024)
    		iSize = (int)(us.iUsedSize / 1024);
    	strUsed = Util.formatbytesString(us.iUsedSize_byte);

    	if(us.iTotalSize < 0)
    		strTotal = ms.resource.getString("mail.nolimited");
    	else {
    		if(us.iTotalSize > 1024) {
    			iSize = (int)(us.iTotalSize / 1024);
    			strTotal = new StringBuffer(String.valueOf(String.valueOf(iSize))).append("M").toString();
    		} else
    			strTotal = new StringBuffer(String.valueOf(String.valueOf(us.iTotalSize))).append("K").toString();

    		strCent = new StringBuffer("(").append(String.valueOf(us.iPrecUsedSize)).append("%)").toString();
    	}


    	//设置空间显示
    	String strSpace = new StringBuffer(String.valueOf(ms.resource.getString("mail.usedspace"))
		).append(":"
		).append(strUsed
		).append(strCent
		).append("  "
		).append(ms.resource.getString("mail.totalspace")
		).append(strTotal
		).append("  "
    	).append(ms.resource.getString("mail.total")
    	).append(iTotal
    	).append(ms.resource.getString("mail.notes1")).toString();
    	lblSpace.setValue(strSpace);




       	//设置新邮件显示(收件箱)
		String strNewMsgs = new StringBuffer().append(mailindex.getNewmsg()).append(ms.resource.getString("mail.notes2")).toString();
    	lblNewMsgs.setValue(strNewMsgs);
	}



	/**
	 * The new-mail count comes from the named folder's index, while the message total inside
	 * setSpaceView still uses this.mbtype.
	 */
	public void setSpaceView(String mbtype) {

		//重新获取文件夹索引文件
		MailIndex mi = IndexUtil.getMailIndex(this.ms.userinfo,mbtype,MailIndex.MailType_NORMAL);
		setSpaceView(mi);

	}


	/*
	 * 增加新的maillistitem
	 */
	public void addNewmail(String mbtype,String msgid) {


		//重新获取文件夹索引文件
		MailIndex mi = IndexUtil.getMailIndex(this.ms.userinfo,mbtype,MailIndex.MailType_NORMAL);

		// An unknown msgid adds no row, but the labels are still refreshed below.
		IndexItem ii = mi.getItem(msgid);
		if(ii!=null) {

			MailListItem mli = new MailListItem(ms,mbtype,this);
			mli.init(ii);

	      	// Inserting before mliFirst places the new mail above the other mails but after any
	      	// bulletin rows; with no mail rows it is appended at the end.
	      	if(this.mliFirst != null) {
	      		this.listbox.insertBefore(mli, this.mliFirst);
	      	} else
	      		mli.setParent(this.listbox);

	      	// The inserted row becomes the new anchor for the next insertion.
	      	this.mliFirst = mli;
		}

		setSpaceView(mi);

	}



	// 删除邮件
	private void delete() {
		// Nothing happens when no row is selected.
		Set s = listbox.getSelectedItems();
		Iterator it = s.iterator();
		int iSize = s.size();
		if(iSize == 0) return;

		int iRet = 0;
		try {
			// A modal confirmation; if it throws, iRet stays 0, which differs from Messagebox.OK,
			// so nothing is deleted.
			iRet = Messagebox.show("要删除所选邮件，你确认吗?","操作提示",Messagebox.OK | Messagebox.CANCEL,"z-msgbox z-msgbox-question");
		} catch(Exception e) {
			
		}
		if(iRet != Messagebox.OK) return;

		Listitem li = null;
		String tempMsgid = null;
		// The array is sized to the selection, and each selected row's value is cast to a String
		// message id.
		String[] strMsgids = new String[iSize];
		int i =0;
		while(it.hasNext()) {
			li = (Listitem)it.next();
			tempMsgid = (String)li.getValue();
			strMsgids[i] = tempMsgid;

			i++;
		}

		//执行删除操作
		MessageAdmin.deleteMsg(ms.userinfo.domain,ms.userinfo.getUid(),ms,
     			"0", mbtype, strMsgids);
		// Redraws the current page with an empty subtype once the delete call returns.
		showListitem(this.iCurPage);
	}

	//移动邮件
	private void move(String foldername) {
		// Nothing happens when no row is selected.
		Set s = listbox.getSelectedItems();
		Iterator it = s.iterator();
		int iSize = s.size();
		if(iSize == 0) return;

		String new_mbtype = foldername;
		// A null folder name is treated as empty, which shows an error dialog and stops the move.
		if(new_mbtype == null) new_mbtype = "";
		if(new_mbtype.equals("")) {
			try {
				Messagebox.show("请选择新文件夹","操作提示",Messagebox.OK,"z-msgbox z-msgbox-error");
			} catch(Exception e) {
				
			}
			return;
		}



		Listitem li = null;
		String tempMsgid = null;
		String[] strMsgids = new String[iSize];
		int i =0;
		// Collects the selected rows' message ids in the set's iteration order.
		while(it.hasNext()) {
			li = (Listitem)it.next();
			tempMsgid = (String)li.getValue();
			strMsgids[i] = tempMsgid;

			i++;
		}

		//执行移动操作
		MessageAdmin.moveMsg(ms.userinfo.domain,ms.userinfo.getUid(), ms,
				"0", mbtype, new_mbtype, strMsgids);

		// Redraws the current page after the move, so the moved mails drop out of this list.
		showListitem(iCurPage);

	}
}
