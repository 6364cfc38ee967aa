/*
 * Builds a small form for adding entries to the current user's personal blacklist and stores them
 * when Save is pressed. A caller constructs it with a MailSession and calls init to build a grid
 * of IP, domain and email inputs plus a Save/Close toolbar. The caller also sets win and bl so the
 * buttons can close the hosting window and refresh the list view. Saving adds each new value to
 * the stored list, then refreshes bl and detaches the window.
 */
package dorvetix.ui.zk;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

import dorvetix.util.BWAddress;
import dorvetix.util.BWAddressList;
import dorvetix.util.Util;
import dorvetix.web.MailSession;

public class BlackListEdit extends Div {
	private MailSession ms=null;
	public BlackListEdit(MailSession argms)
	{
		this.ms=argms;
	}
	
	//Components
	public Window win = null;
	public Textbox tbIp = null;
	public Textbox tbDomain = null;
	public Textbox tbAddress = null;
	/**
	 * List view refreshed after a save; if it is left null, the refresh is skipped and the window
	 * still closes.
	 */
	public BlackList bl = null;
	
	public void init()
	{
		Grid grid = new Grid();
		grid.setFixedLayout(true);
		grid.setParent(this);
		{
			Columns cols = new Columns();
			cols.setParent(grid);
			// The first column is fixed at 80px for the captions; the second has no width and
			// takes the rest of the grid.
			Column col = new Column();
			col.setWidth("80px");
			col.setParent(cols);
			col = new Column();
			col.setParent(cols);
		}
		{
			Rows rows = new Rows();
			rows.setParent(grid);
			Row row = new Row();
			row.setParent(rows);
			{
				Label label = new Label();
				label.setValue(ms.resource.getString("blacklist.ip"));
				label.setWidth("220px");
				label.setParent(row);
				// Unlike the domain and email rows, the IP row stacks its textbox above a notes
				// label in a vertical box.
				Vbox hbox = new Vbox();
				hbox.setParent(row);
				tbIp = new Textbox();
				tbIp.setWidth("220px");
				tbIp.setParent(hbox);
				label = new Label();
				label.setValue(ms.resource.getString("blacklist.ip.notes"));
				label.setParent(hbox);
			}
			
			row = new Row();
			row.setParent(rows);
			{
				Label label = new Label();
				label.setValue(ms.resource.getString("blacklist.domain"));
				label.setWidth("220px");
				label.setParent(row);
				tbDomain = new Textbox();
				tbDomain.setWidth("220px");
				tbDomain.setParent(row);
			}
			row = new Row();
			row.setParent(rows);
			{
				Label label = new Label();
				label.setValue(ms.resource.getString("blacklist.email"));
				label.setWidth("220px");
				label.setParent(row);
				tbAddress = new Textbox();
				tbAddress.setWidth("220px");
				tbAddress.setParent(row);
			}
		}
		Toolbar tb = new Toolbar();
		tb.setMold("panel");
		tb.setAlign("center");
		tb.setParent(this);
		{
			Button btn = new Button();
			btn.setLabel(ms.resource.getString("common.save"));
			btn.addEventListener("onClick", new EventListener(){
				public void onEvent(Event event)
				{
					if(win !=null)
					{
						// save always returns true, so a save is always followed by the refresh
						// and detach; Save does nothing at all while win is null.
						if(save())
						{
							if(bl!=null)
								bl.refresh();
							win.detach();
						}
					}
				}});
			btn.setParent(tb);
			btn = new Button();
			btn.setLabel(ms.resource.getString("common.close"));
			btn.addEventListener("onClick", new EventListener(){
				public void onEvent(Event event)
				{
					if(win !=null)
						win.detach();
				}});
			btn.setParent(tb);		
		}
	}
	private boolean save()
	{
		// Loads the personal blacklist keyed by the user's domain and uid. The three fields are
		// handled independently, so any combination of them may be filled.
		BWAddressList bwlist=new BWAddressList("blacklist");
		bwlist.init("personal",ms.userinfo.domain,ms.userinfo.getUid());
		BWAddress addr=null;
		
		String ip = tbIp.getValue().trim();
		String domain = tbDomain.getValue().trim();
		String address = tbAddress.getValue().trim();
		
		// Trimmed empty fields are skipped, and a value already present with the same type is not
		// added twice. Each new entry gets an id from Util.getSNO and triggers a save of the whole
		// list, so one call can save up to three times.
		if(!ip.equals(""))
		{
			addr = bwlist.findAddress(ip, "ip");
			if(addr == null)
			{
				addr = new BWAddress();
				addr.addrtype = "ip";
				addr.ip = ip;
				addr.id=Util.getSNO();
				bwlist.alBWList.add(addr);
				bwlist.save();
			}
		}
		if(!domain.equals(""))
		{
			addr = bwlist.findAddress(domain, "domain");
			if(addr == null)
			{
				addr = new BWAddress();
				addr.addrtype = "domain";
				addr.domain = domain;
				addr.id=Util.getSNO();
				bwlist.alBWList.add(addr);
				bwlist.save();
			}
		}
		if(!address.equals(""))
		{
			addr = bwlist.findAddress(address, "address");
			if(addr == null)
			{
				addr = new BWAddress();
				addr.addrtype = "address";
				addr.address = address;
				addr.id=Util.getSNO();
				bwlist.alBWList.add(addr);
				bwlist.save();
			}
		}
		return true;
	}
}
