package dorvetix.ui.zk;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.zkoss.web.servlet.xel.RequestContext;
import org.zkoss.web.servlet.xel.RequestContexts;
import org.zkoss.zk.ui.GenericRichlet;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.util.Clients;
import org.zkoss.zkex.zul.Borderlayout;
import org.zkoss.zkex.zul.Center;
import org.zkoss.zkex.zul.North;
import org.zkoss.zkex.zul.South;
import org.zkoss.zkex.zul.West;
import org.zkoss.zul.Calendar;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Toolbarbutton;

import dorvetix.ui.zk.event.OpenComposerClickEvent;
import dorvetix.ui.zk.event.ReceiveClickEvent;
import dorvetix.web.MailSession;
import dorvetix.web.WebUtil;

/**
 * Richlet that builds the main mail screen: a header, a left pane with navigation tabs and a
 * calendar, and the mail tabs in the center.
 */
public class MainPage extends GenericRichlet {
	public void service(Page page) {
		RequestContext rc = RequestContexts.getCurrent();
		ServletRequest req = rc.getRequest();
		ServletResponse resp = rc.getResponse();
	
		MailSession ms = null;
		// Any failure to resolve the session is treated as not logged in.
		try {
		  ms = WebUtil.getms((HttpServletRequest)req, (HttpServletResponse)resp);	
		} catch(Exception e) {}
		// Stored before the null check; the timer listener reads the session back from this
		// attribute.
		page.setAttribute("ms", ms);
		
		if(ms == null) {
			// The redirect runs as client script, and nothing else is added to the page.
			loginfail();
			return;
		}
		
		String main_title = ms.resource.getString("main.title");
		page.setTitle(main_title);
		
		Borderlayout bl = new Borderlayout();
		bl.setPage(page);
		bl.setHeight("100%");
		
		// 北
		North north = new North();
		// Fixed-height header that the user cannot resize.
		north.setSize("81px");
		north.setSplittable(false);
		north.setParent(bl);
	
		// 左边
		West w = new West();
		// The left pane starts at a fifth of the width and can be resized or collapsed.
		w.setSize("20%");
		w.setSplittable(true);		
		w.setBorder("0px");		
		w.setCollapsible(true);
		w.setFlex(true);
		w.setParent(bl);		
		
		//左边嵌套布局
		Borderlayout wbl = new Borderlayout();		
		wbl.setParent(w);
		wbl.setWidth("100%");		
				
		// 北
		North wnorth = new North();
		wnorth.setParent(wbl);			
				
	    //菜单
	    Toolbar toolbar = new Toolbar();
	    toolbar.setHeight(ZKVars.ToolbarHeight);
	    toolbar.setParent(wnorth);
	    Toolbarbutton tbusend = new Toolbarbutton();
	    tbusend.setLabel(ms.resource.getString("menu.compose"));
	    tbusend.setStyle(ZKVars.ToolbarStyle);
	    tbusend.setImage(new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/send.gif").toString());
	    tbusend.setParent(toolbar);
	    Toolbarbutton tburecevice = new Toolbarbutton();
	    tburecevice.setLabel(ms.resource.getString("menu.inbox"));
	    tburecevice.setStyle(ZKVars.ToolbarStyle);
	    tburecevice.setImage(new StringBuffer(String.valueOf(ZKVars.RequestPrefix)).append("img/recevice.gif").toString());
	    tburecevice.setParent(toolbar);		
		
		//中部
		Center wc = new Center();
		wc.setParent(wbl);
		wc.setFlex(true);
		wc.setAutoscroll(true);
		wc.setBorder("0px");		
			
			//嵌套标签框
			LeftTabbox ltb = new LeftTabbox(ms);
			ltb.setPage(page);
			ltb.setParent(wc);
			// init runs only after the tabbox is attached to the page and to its parent.
			ltb.init();				
		
		//南
		South ws = new South();
		ws.setParent(wbl);
		ws.setSize("30%");
		ws.setFlex(true);
		ws.setCollapsible(true);
		ws.setBorder("0px");		
		
			//嵌套布局的日历控件
			Calendar cal = new Calendar();
			cal.setParent(ws);		
		
		//中部
		Center c = new Center();
		c.setParent(bl);
		c.setFlex(true);
		c.setBorder("0px");
		
			//嵌套布局标签框
	        MainTabbox mtb = new MainTabbox(ms);
	    	System.out.println(new StringBuffer("3:").append(System.currentTimeMillis()).toString());
	    	mtb.setParent(c);
	    	mtb.init();
	    	System.out.println(new StringBuffer("4:").append(System.currentTimeMillis()).toString());
	    	// Opens the initial list tab for the "new" mailbox type.
	    	mtb.addMaillistTab("new", false);
	    	System.out.println(new StringBuffer("5:").append(System.currentTimeMillis()).toString());		
		
		//控制左边树
	    ltb.setMainTabbox(mtb);		
		
	    OpenComposerClickEvent occe = new OpenComposerClickEvent(ms, mtb);
	    tbusend.addEventListener("onClick", occe);
	    
	    ReceiveClickEvent rce = new ReceiveClickEvent(ms, mtb);
	    tburecevice.addEventListener("onClick", rce);
	    
	    // Server push of new mail: TMReverseAjaxThread hands the session's new mails to this ZKPush.
	    ZKPush push = new ZKPush(ms);
	    push.desktop = page.getDesktop();
	    push.mtb = mtb;
	    page.getDesktop().enableServerPush(true);
	    ms.m_ZKPush = push;
	    
	    // Created only after the session check, so the attribute it reads is set. Each tick calls
	    // update on the session; it ticks once a minute for as long as the page is open.
	    Timer timer = new Timer(60000);
	    timer.setRepeats(true);
	    timer.setPage(page);
	    timer.addEventListener("onTimer", new EventListener() {
	    	public void onEvent(Event event) {
	    		MailSession ms = (MailSession)event.getPage().getAttribute("ms");
	    		ms.update();
	    	}
	    });
	}
	
	public void loginfail() {
		Clients.evalJavaScript("location='../loginfail.html';");		
	}
}
