/*
 * Edits a user's auto-reply rule through a form with an enable checkbox and a five-row reply text
 * box. init builds the grid and toolbar, then setOldValue fills the controls from
 * FilterAdmin.getAutoReply. save builds one Filter with an "all" condition and a "reply" action
 * and replaces the whole auto-reply list with it. Both buttons act only when win is set, so the
 * caller assigns win before init.
 */
package dorvetix.ui.zk;

import java.util.Date;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Window;

import dorvetix.filter.Action;
import dorvetix.filter.Cond;
import dorvetix.filter.Filter;
import dorvetix.filter.FilterList;
import dorvetix.log.UserLog;
import dorvetix.web.FilterAdmin;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;

public class AutoReplyEdit extends Div {
	private MailSession ms = null;
	/**
	 * Window hosting the form; while null, save and close both do nothing.
	 */
	public Window win = null;
	
	public AutoReplyEdit(MailSession ms){
		this.ms = ms;
	}
	
	Checkbox cbBenable = null;
	
	Textbox tbReply = null;
	
	
	/**
	 * Becomes "edit" when an existing rule is loaded.
	 */
	String strSubType = "add";		//edit
	public void init(){
	
		Grid grid = new Grid();
		grid.setFixedLayout(true);
		grid.setParent(this);
		
		Columns cols = new Columns();
		cols.setParent(grid);
		Column col = new Column();
		col.setWidth("80px");
		col.setParent(cols);
		col = new Column();
		col.setParent(cols);

		
		Rows rows = new Rows();
		rows.setParent(grid);
		
		Row row = new Row();
		row.setParent(rows);
		
		Label label = new Label();
		label.setValue(ms.resource.getString("autoreply.action"));
		label.setWidth("220px");
		label.setParent(row);
		
		cbBenable = new Checkbox();
		cbBenable.setParent(row);

		row = new Row();
		row.setParent(rows);
		
		label = new Label();
		label.setValue(ms.resource.getString("autoreply.content"));
		label.setWidth("220px");
		label.setParent(row);
		
		tbReply = new Textbox();
		tbReply.setParent(row);
		tbReply.setRows(5);

		
		Toolbar tb = new Toolbar();
		tb.setMold("panel");
		tb.setAlign("center");
		tb.setParent(this);
		
		//保存
		Button btn = new Button();
		btn.setLabel(ms.resource.getString("common.save"));
		btn.addEventListener("onClick",new EventListener(){
			public void onEvent(Event event) {
				if(win != null){
					// Closes only when save returns true, which the shown save always does.
					if(AutoReplyEdit.this.save())
						win.detach();
				}
			}
		});
		btn.setParent(tb);
		
		//关闭
		btn = new Button();
		btn.setLabel(ms.resource.getString("common.close"));
		btn.addEventListener("onClick",new EventListener(){
			public void onEvent(Event event) {
				if(win != null){
					win.detach();
				}
			}
		});
		btn.setParent(tb);
		
		
		// Runs last, because it writes into the controls built above.
		setOldValue();
	}
	
	public void setOldValue(){
		Filter tempFilter = null;
		
		tempFilter = FilterAdmin.getAutoReply(ms.userinfo.domain,ms.userinfo.getUid());
		if(tempFilter != null){
			strSubType = "edit";
			
			cbBenable.setChecked(tempFilter.bEnable);
			String strTemp6 = "";
			String strTemp5 = "";
			
			Action act = null;
			if(tempFilter != null){
				// Only the first action's content is shown; with no actions the text box is left
				// empty.
				if(tempFilter.alAction.size() > 0){
					act = (Action)tempFilter.alAction.get(0);
					strTemp6 = act.ActionName;
					strTemp5 = act.ActionContent;
				}
			}
			
			tbReply.setValue(strTemp5);
		}
	}
	
	public boolean save(){

		// Existing list size gives the index, e.g. one stored filter yields index 2, before the
		// list is cleared.
		FilterList fl = FilterAdmin.getAutoReplyList(ms.userinfo.domain, ms.userinfo.getUid());
		Filter filter = new Filter();
		filter.FilterIndex = fl.alFilter.size()+1;		
		Date date = new Date();
		// Id is the current time in milliseconds.
		filter.Id = String.valueOf(date.getTime());	
		filter.ModifyTime = new Date();
		filter.alCond.clear();
		Cond tempCond = new Cond();
		tempCond.CondType="all";
		filter.alCond.add(tempCond);
		
		Action action = new Action();
		action.ActionName = "reply";			
		String strTemp1 = tbReply.getValue();
		// The reply text is trimmed before storing.
		strTemp1 = strTemp1.trim();
			
		action.ActionContent = strTemp1;
		filter.alAction.add(action);
			
		// Continue is always set, since this form has no checkbox for it.
		filter.bContinue = true;
		filter.bEnable = cbBenable.isChecked();
		
		// Replaces every filter in the auto-reply list with the new one.
		fl.alFilter.clear();
		fl.alFilter.add(filter);
		fl.save();
		
		//日志功能
		if(ServerConf.b_SYS_LOG_USERACTION){
			UserLog.log(ms.userinfo,"edit autoreply");
		}

		ZKUtil.info(ms,"sfsuccess", ZKUtil.InfoType_SUCCESS);
		return true;
	}
}
