/*
 * Builds a three-tab ZK form inside this Div, filled from the MailSession's user data: general
 * mail settings, personal details and three signature slots. It then writes the edited values back
 * into that data and persists them. The opener constructs it with a session, assigns win and then
 * calls init. The component fields are created in init and read again by save, so save must not
 * run before init. The Save button detaches win only when save returns true, and Close detaches it
 * without saving. When the user module's disable_profile flag is set, the personal fields are
 * disabled and no Save button is built.
 */
package dorvetix.ui.zk;

import java.util.Enumeration;

import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Button;
import org.zkoss.zul.Checkbox;
import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Tab;
import org.zkoss.zul.Tabbox;
import org.zkoss.zul.Tabpanel;
import org.zkoss.zul.Tabpanels;
import org.zkoss.zul.Tabs;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Window;

import dorvetix.log.UserLog;
import dorvetix.util.Signature;
import dorvetix.util.UserModule;
import dorvetix.util.Util;
import dorvetix.web.MailSession;
import dorvetix.web.ServerConf;

/**
 * Every input field below starts as null and is assigned only in init; save reads them back, so it
 * depends on init having run first.
 */
public class ProfileEdit extends Div {

	/**
	 * Session that supplies both the localized label strings (resource) and the userinfo objects
	 * that init reads from and save writes into.
	 */
	private MailSession ms = null;

	/**
	 * Window hosting this form, assigned from outside. If it is left null, both toolbar buttons do
	 * nothing, and Save does not even call save.
	 */
	public Window win = null;

	public ProfileEdit(MailSession ms) {
		this.ms = ms;
	}

	/**
	 * Messages per page, loaded from and stored back to userinfo.items.
	 */
	Intbox tbItems = null;

	Checkbox cbDefault_savedraft = null;

	Checkbox cbDefault_notification = null;

	Checkbox cbSave_client_sentmail = null;

	/**
	 * Compose charset choice; the item values "gbk" and "utf-8" are the exact strings save stores.
	 */
	Listbox listboxChatset = null;

	Listbox listboxMainpage = null;

	/**
	 * Spam/virus clean interval; unlike tbItems it only forbids an empty value, so zero and
	 * negative numbers pass the constraint.
	 */
	Intbox tbClean_spamvirus_interval = null;

	Textbox tbFirstname = null;

	Textbox tbTelephone = null;
	
	Textbox tbMobile = null;

	Textbox tbPostcode = null;

	Textbox tbContury = null;

	Textbox tbProvince = null;

	Textbox tbCity = null;

	Textbox tbUnit = null;

	Textbox tbDepartment = null;

	Textbox tbAddress = null;
	
	/**
	 * Default signature selector whose item values are signature names, with "" meaning none.
	 */
	Listbox listboxDefault_signature=null;
	
  /**
   * The three title/content box pairs map one-to-one onto the h_signature keys "sign1", "sign2"
   * and "sign3".
   */
  Textbox tbSigntitle1 = null;

  Textbox tbSign1 = null;
  
  Textbox tbSigntitle2 = null;

  Textbox tbSign2 = null;
  
  Textbox tbSigntitle3 = null;

  Textbox tbSign3 = null;	
	
	
	/**
	 * Each Tab is appended to tabs and its Tabpanel to tabpanels in the same order, so the nth tab
	 * shows the nth panel. Every panel holds a two-column Grid of label and input rows.
	 */
	public void init() {
		Tabbox tabbox = new Tabbox();
		tabbox.setParent(this);
		Tabs tabs = new Tabs();
		tabs.setParent(tabbox);
		Tabpanels tabpanels = new Tabpanels();
		tabpanels.setParent(tabbox);

		Tab tab = new Tab();
		tab.setId("profiletab_edit");
		tab.setLabel(ms.resource.getString("profile.title"));
		tab.setParent(tabs);
		tab.setClosable(false);

		Tabpanel tp = new Tabpanel();
		tp.setParent(tabpanels);

		Grid grid = new Grid();
		grid.setFixedLayout(true);
		grid.setParent(tp);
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
		label.setValue(ms.resource.getString("profile.itemspage"));
		label.setWidth("220px");
		label.setParent(row);
		tbItems = new Intbox();
		// ZK validates this constraint on input and on getValue, which is what lets save call
		// intValue without a null check.
		tbItems.setConstraint("no negative,no zero,no empty");
		tbItems.setParent(row);
		tbItems.setValue(new Integer(ms.userinfo.items));
		tbItems.setParent(row);

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.default_savedraft"));
		label.setWidth("220px");
		label.setParent(row);
		cbDefault_savedraft = new Checkbox();
		cbDefault_savedraft.setParent(row);
		// Checkboxes start unchecked, so only a true flag needs an explicit call.
		if (ms.userinfo.account.m_UserModule.default_savedraft) {
			cbDefault_savedraft.setChecked(true);
		}

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms
				.resource
				.getString("profile.default_notification"));
		label.setWidth("220px");
		label.setParent(row);
		cbDefault_notification = new Checkbox();
		cbDefault_notification.setParent(row);
		if (ms.userinfo.account.m_UserModule.default_notification) {
			cbDefault_notification.setChecked(true);
		}

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms
				.resource
				.getString("user.save_client_sentmail"));
		label.setWidth("220px");
		label.setParent(row);
		cbSave_client_sentmail = new Checkbox();
		cbSave_client_sentmail.setParent(row);
		if (ms.userinfo.account.m_UserModule.save_client_sentmail) {
			cbSave_client_sentmail.setChecked(true);
		}

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms
				.resource
				.getString("profile.default_composecharset"));
		label.setWidth("220px");
		label.setParent(row);
		listboxChatset = new Listbox();
		listboxChatset.setMold("select");
		listboxChatset.setParent(row);
		Listitem listitem = new Listitem();
		listitem.setValue("gbk");
		listitem.setLabel(ms.resource.getString("common.charset.gbk"));
		listitem.setParent(listboxChatset);
		listitem = new Listitem();
		listitem.setValue("utf-8");
		listitem.setLabel(ms.resource.getString("common.charset.utf-8"));
		listitem.setParent(listboxChatset);
		// Only a stored value equal to "UTF-8" in any case selects the utf-8 item. Any other
		// value, including "GBK", selects nothing explicitly, and the gbk item, added first, is
		// what the select mold shows.
		if (ms.userinfo.account.m_UserModule.default_composecharset
				.equalsIgnoreCase("UTF-8")) {
			listboxChatset.selectItem(listitem);
		}

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms
				.resource
				.getString("profile.mainpage"));
		label.setWidth("220px");
		label.setParent(row);
		listboxMainpage = new Listbox();
		listboxMainpage.setMold("select");
		listboxMainpage.setParent(row);
		listitem = new Listitem();
		listitem.setValue("0");
		listitem.setLabel(ms
				.resource
				.getString("profile.mainpage.maillist"));
		listitem.setParent(listboxMainpage);
		listitem = new Listitem();
		listitem.setValue("1");
		listitem.setLabel(ms
				.resource
				.getString("profile.mainpage.welcome"));
		listitem.setParent(listboxMainpage);
		// The welcome item carries the value "1", which save parses back into mainpage. Any other
		// stored mode leaves the mail-list item ("0") as the first, unselected option.
		if (ms.userinfo.account.m_UserModule.mainpage == UserModule.MAINPAGE_WELCOME) {
			listboxMainpage.selectItem(listitem);
		}

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("setting.general.JOB_CLEAN_SPAMVIRUSMSG_INTERVAL"));
		label.setWidth("220px");
		label.setParent(row);
		tbClean_spamvirus_interval = new Intbox();
		// Only emptiness is rejected here, so zero or a negative interval is accepted and saved as
		// typed.
		tbClean_spamvirus_interval.setConstraint("no empty");
		tbClean_spamvirus_interval.setParent(row);
		tbClean_spamvirus_interval.setValue(new Integer(
				ms.userinfo.account.m_UserModule.clean_spamvirus_interval));
		tbClean_spamvirus_interval.setParent(row);

		// ///个人信息
		tab = new Tab();
		tab.setId("personalinfotab_edit");
		tab.setLabel(ms.resource.getString("profile.personalinfo"));
		tab.setParent(tabs);
		tab.setClosable(false);

		tp = new Tabpanel();
		tp.setParent(tabpanels);

		grid = new Grid();
		grid.setFixedLayout(true);
		grid.setParent(tp);
		cols = new Columns();
		cols.setParent(grid);
		col = new Column();
		col.setWidth("80px");
		col.setParent(cols);
		col = new Column();
		col.setParent(cols);

		rows = new Rows();
		rows.setParent(grid);

		boolean disable_profile = ms.userinfo.account.m_UserModule.disable_profile;

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource
				.getString("profile.firstname"));
		label.setWidth("220px");
		label.setParent(row);
		tbFirstname = new Textbox();
		tbFirstname.setParent(row);
		// Personal values are read from ms.userinfo.profile, while save writes the edited values
		// into ms.userinfo.account.m_UserProfile.
		tbFirstname.setValue(ms.userinfo.profile.first_name);
		tbFirstname.setParent(row);

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label
				.setValue(ms.resource.getString("profile.tel"));
		label.setWidth("220px");
		label.setParent(row);
		tbTelephone = new Textbox();
		tbTelephone.setParent(row);
		tbTelephone.setValue(ms.userinfo.profile.telephone);
		tbTelephone.setParent(row);

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.mobile"));
		label.setWidth("220px");
		label.setParent(row);
		tbMobile = new Textbox();
		tbMobile.setParent(row);
		tbMobile.setValue(ms.userinfo.profile.mobile);
		tbMobile.setParent(row);

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms
				.resource
				.getString("profile.postcode"));
		label.setWidth("220px");
		label.setParent(row);
		tbPostcode = new Textbox();
		tbPostcode.setParent(row);
		tbPostcode.setValue(ms.userinfo.profile.postalcode);
		tbPostcode.setParent(row);

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label
				.setValue(ms.resource.getString("profile.contury"));
		label.setWidth("220px");
		label.setParent(row);
		tbContury = new Textbox();
		tbContury.setParent(row);
		tbContury.setValue(ms.userinfo.profile.country);
		tbContury.setParent(row);

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label
				.setValue(ms.resource.getString("profile.province"));
		label.setWidth("220px");
		label.setParent(row);
		tbProvince = new Textbox();
		tbProvince.setParent(row);
		tbProvince.setValue(ms.userinfo.profile.state_province);
		tbProvince.setParent(row);

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.city"));
		label.setWidth("220px");
		label.setParent(row);
		tbCity = new Textbox();
		tbCity.setParent(row);
		tbCity.setValue(ms.userinfo.profile.city);
		tbCity.setParent(row);

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource
				.getString("profile.unit"));
		label.setWidth("220px");
		label.setParent(row);
		tbUnit = new Textbox();
		tbUnit.setParent(row);
		tbUnit.setValue(ms.userinfo.profile.organization);
		tbUnit.setParent(row);

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource
				.getString("profile.department"));
		label.setWidth("220px");
		label.setParent(row);
		tbDepartment = new Textbox();
		tbDepartment.setParent(row);
		tbDepartment.setValue(ms.userinfo.profile.department);
		tbDepartment.setParent(row);

		row = new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource
				.getString("profile.address"));
		label.setWidth("220px");
		label.setParent(row);
		tbAddress = new Textbox();
		tbAddress.setParent(row);
		tbAddress.setValue(ms.userinfo.profile.address);
		tbAddress.setParent(row);

		// Disabling the boxes only blocks editing; the matching removal of the Save button happens
		// when the toolbar is built.
		if (ms.userinfo.account.m_UserModule.disable_profile) {
			tbFirstname.setDisabled(true);
			tbTelephone.setDisabled(true);
			tbMobile.setDisabled(true);
			tbPostcode.setDisabled(true);
			tbContury.setDisabled(true);
			tbProvince.setDisabled(true);
			tbCity.setDisabled(true);
			tbUnit.setDisabled(true);
			tbDepartment.setDisabled(true);
			tbAddress.setDisabled(true);
		}

    // ////////签名
    tab = new Tab();
    tab.setId("signaturetab_edit");
    tab.setLabel(ms.resource.getString("mail.signature"));
    tab.setParent(tabs);
    tab.setClosable(false);

    tp = new Tabpanel();
    tp.setParent(tabpanels);

    grid = new Grid();
    grid.setFixedLayout(true);
    grid.setParent(tp);
    cols = new Columns();
    cols.setParent(grid);
    col = new Column();
    col.setWidth("80px");
    col.setParent(cols);
    col = new Column();
    col.setParent(cols);

    rows = new Rows();
    rows.setParent(grid);

     row = new Row();
    row.setParent(rows);
    label = new Label();
    label.setValue(ms.resource.getString("signature.default"));
    label.setWidth("220px");
    label.setParent(row);
     listboxDefault_signature = new Listbox();
     listboxDefault_signature.setMold("select");   
     listboxDefault_signature.setParent(row);
     listitem = new Listitem();
     // Choosing this first item makes save store "" as the default signature.
     listitem.setValue("");
     listitem.setLabel(ms.resource.getString("signature.default.empty"));
     listitem.setParent(listboxDefault_signature);
    
    // Items appear in whatever order the h_signature enumeration yields. If two signatures share
    // the default name, each match is selected in turn and the later one stays selected.
    Enumeration signatures = ms.userinfo.us_signature.h_signature.elements();
    while (signatures.hasMoreElements()) {
     Signature s = (Signature)signatures.nextElement();
     // Signatures with an empty name are skipped, so unused slots never appear as choices.
     if(s.name.equals(""))continue;
     listitem = new Listitem();
     listitem.setValue(s.name);
     listitem.setLabel(s.name);
     listitem.setParent(listboxDefault_signature);
     if(ms.userinfo.account.m_UserModule.default_signature.equals(s.name)){
       listboxDefault_signature.selectItem(listitem);
     }
    }
    
    // Starting both strings as "" makes a missing "sign1" entry show empty title and content
    // boxes.
    String name="";
    String content="";

    Signature s = (Signature) ms.userinfo.us_signature.h_signature.get("sign1");
    if (s != null) {
      name = s.name;
      content = s.content;
    }

    row = new Row();
    row.setParent(rows);
    label = new Label();
    label.setValue(ms.resource
        .getString("signature.itemtitle")
        + "1");
    label.setWidth("220px");
    label.setParent(row);
    tbSigntitle1 = new Textbox();
    tbSigntitle1.setValue(name);
    tbSigntitle1.setParent(row);

    row = new Row();
    row.setParent(rows);
    label = new Label();
    label.setValue(ms.resource
        .getString("signature.itemcontent")
        + "1");
    label.setWidth("220px");
    label.setParent(row);
    tbSign1 = new Textbox();
    tbSign1.setRows(4);
    tbSign1.setParent(row);
    tbSign1.setValue(content);
    
    s = (Signature) ms.userinfo.us_signature.h_signature.get("sign2");
    if (s != null) {
      name = s.name;
      content = s.content;
    } else {
      name = "";
      content = "";
    }

    row = new Row();
    row.setParent(rows);
    label = new Label();
    label.setValue(ms.resource
        .getString("signature.itemtitle")
        + "2");
    label.setWidth("220px");
    label.setParent(row);
    tbSigntitle2 = new Textbox();
    tbSigntitle2.setValue(name);
    tbSigntitle2.setParent(row);

    row = new Row();
    row.setParent(rows);
    label = new Label();
    label.setValue(ms.resource
        .getString("signature.itemcontent")
        + "2");
    label.setWidth("220px");
    label.setParent(row);
    tbSign2 = new Textbox();
    tbSign2.setRows(4);
    tbSign2.setParent(row);
    tbSign2.setValue(content);
    
    s = (Signature) ms.userinfo.us_signature.h_signature.get("sign3");
    if (s != null) {
      name = s.name;
      content = s.content;
    } else {
      name = "";
      content = "";
    }

    row = new Row();
    row.setParent(rows);
    label = new Label();
    label.setValue(ms.resource
        .getString("signature.itemtitle")
        + "3");
    label.setWidth("220px");
    label.setParent(row);
    tbSigntitle3 = new Textbox();
    tbSigntitle3.setValue(name);
    tbSigntitle3.setParent(row);

    row = new Row();
    row.setParent(rows);
    label = new Label();
    label.setValue(ms.resource
        .getString("signature.itemcontent")
        + "3");
    label.setWidth("220px");
    label.setParent(row);
    tbSign3 = new Textbox();
    tbSign3.setRows(4);
    tbSign3.setParent(row);
    tbSign3.setValue(content);

		// Toolbar sits below the Tabbox as a direct child of this Div, so it stays visible
		// whichever tab is open.
		Toolbar tb = new Toolbar();
		tb.setMold("panel");
		tb.setAlign("center");
		tb.setParent(this);
		Button btn = null;
		// Without this button, save is never reached from this form when the profile is locked.
		if (!ms.userinfo.account.m_UserModule.disable_profile) {
			btn = new Button();
			btn.setLabel(ms.resource.getString("common.save"));
			btn.addEventListener("onClick", new EventListener() {
				public void onEvent(Event event) {
					if (win != null) {
						// When save returns false the window stays open with the user's edits, so
						// the user can retry.
						if (save()) {
							win.detach();
						}
					}
				}
			});
			btn.setParent(tb);
		}

		btn = new Button();
		btn.setLabel(ms.resource.getString("common.close"));

		btn.addEventListener("onClick", new EventListener() {
			public void onEvent(Event event) {
				if (win != null) {
					win.detach();
				}
			}
		});
		btn.setParent(tb);
	}

	/**
	 * Copies every field back into the session objects, then persists them for the configured auth
	 * type. It returns false, without the success message, when persisting throws.
	 */
	public boolean save() {
		// This is the first write, so a WrongValueException from getValue here stops save before
		// any session data changes.
		ms.userinfo.setItems(tbItems.getValue().intValue());

		ms.userinfo.account.m_UserModule.default_savedraft = cbDefault_savedraft
				.isChecked();
		ms.userinfo.account.m_UserModule.default_notification = cbDefault_notification
				.isChecked();
		ms.userinfo.account.m_UserModule.save_client_sentmail = cbSave_client_sentmail
				.isChecked();
		// A failing constraint here throws after the settings above are already copied into
		// m_UserModule, but before anything is persisted.
		ms.userinfo.account.m_UserModule.clean_spamvirus_interval = tbClean_spamvirus_interval
				.getValue().intValue();
		Listitem li = null;

		// With no selected item the charset falls back to "GBK". Init's case-insensitive check
		// still treats that the same as the lowercase "gbk" item.
		li = listboxChatset.getSelectedItem();
		if (li == null) {
			ms.userinfo.account.m_UserModule.default_composecharset = "GBK";
		} else {
			ms.userinfo.account.m_UserModule.default_composecharset = (String) li
					.getValue();
		}

		li = null;
		// A missing selection stores 0; otherwise the item value "0" or "1" is converted by
		// Util.getInt4String.
		li = listboxMainpage.getSelectedItem();
		if (li == null) {
			ms.userinfo.account.m_UserModule.mainpage = 0;
		} else {
			ms.userinfo.account.m_UserModule.mainpage = Util
					.getInt4String((String) li.getValue());
		}

		// These copies change only the in-memory m_UserProfile; persistence happens in the try
		// blocks below.
		ms.userinfo.account.m_UserProfile.first_name = tbFirstname.getValue();
		ms.userinfo.account.m_UserProfile.telephone = tbTelephone.getValue();
		ms.userinfo.account.m_UserProfile.mobile = tbMobile.getValue();
		ms.userinfo.account.m_UserProfile.postalcode = tbPostcode.getValue();
		ms.userinfo.account.m_UserProfile.country = tbContury.getValue();
		ms.userinfo.account.m_UserProfile.state_province = tbProvince
				.getValue();
		ms.userinfo.account.m_UserProfile.city = tbCity.getValue();
		ms.userinfo.account.m_UserProfile.organization = tbUnit.getValue();
		ms.userinfo.account.m_UserProfile.department = tbDepartment.getValue();
		ms.userinfo.account.m_UserProfile.address = tbAddress.getValue();

    // ////////签名
    
    li = listboxDefault_signature.getSelectedItem();
    if (li == null) {
      ms.userinfo.account.m_UserModule.default_signature = "";
    } else {
      ms.userinfo.account.m_UserModule.default_signature = (String)li.getValue();
    }
    String str_name;
    String str_content;
    Signature sign;

    str_name = tbSigntitle1.getValue();
    str_content = tbSign1.getValue();
    // An existing Signature is updated in place, so other holders of the same object see the new
    // text. A missing slot gets a new Signature put under "sign1". For example, a user with only
    // sign2 stored ends up with all three keys after saving.
    sign = (Signature) ms.userinfo.us_signature.h_signature.get("sign1");
    if (sign != null) {
      sign.name = str_name;
      sign.content = str_content;
    } else {
      sign = new Signature();
      sign.name = str_name;
      sign.content = str_content;
      ms.userinfo.us_signature.h_signature.put("sign1", sign);
    }

    str_name = tbSigntitle2.getValue();
    str_content = tbSign2.getValue();
    sign = (Signature) ms.userinfo.us_signature.h_signature.get("sign2");
    if (sign != null) {
      sign.name = str_name;
      sign.content = str_content;
    } else {
      sign = new Signature();
      sign.name = str_name;
      sign.content = str_content;
      ms.userinfo.us_signature.h_signature.put("sign2", sign);
    }

    str_name = tbSigntitle3.getValue();
    str_content = tbSign3.getValue();
    sign = (Signature) ms.userinfo.us_signature.h_signature.get("sign3");
    if (sign != null) {
      sign.name = str_name;
      sign.content = str_content;
    } else {
      sign = new Signature();
      sign.name = str_name;
      sign.content = str_content;
      ms.userinfo.us_signature.h_signature.put("sign3", sign);
    }

		boolean saved = true;
		try {
			// For i_AUTHTYPE 0, mysqlSave runs and then save also runs, because the second test is
			// a separate if. For 2, only ldapSave(null) runs. Any other value calls only save.
			if (ServerConf.i_AUTHTYPE == 0) {
				ms.userinfo.profile.mysqlSave();
			}
			if (ServerConf.i_AUTHTYPE == 2) {
				ms.userinfo.profile.ldapSave(null);
			} else {
				ms.userinfo.profile.save();
			}
		} catch (Exception e) {
			e.printStackTrace();
			saved = false;
		}

		// This block is separate from the profile one, so a profile failure does not prevent
		// saving signatures and module settings. A signature failure does not skip
		// m_UserModule.save() either.
		try {
			// For signatures, only type 0 differs; types 2 and anything else both call save.
			if (ServerConf.i_AUTHTYPE == 0) {
				ms.userinfo.us_signature.mysqlSave();
			} else if (ServerConf.i_AUTHTYPE == 2) {
				ms.userinfo.us_signature.save();
			} else {
				ms.userinfo.us_signature.save();
			}
		} catch (Exception e) {
			e.printStackTrace();
			saved = false;
		}
		try {
			// The module settings are saved in their own try, so they are attempted even if both
			// earlier blocks failed.
			ms.userinfo.account.m_UserModule.save();
		} catch (Exception e) {
			e.printStackTrace();
			saved = false;
		}
		// Any failure among the three blocks yields false, and the exceptions are only printed.
		// Parts that did persist are not rolled back.
		if (!saved) {
			return false;
		}
		
		// The user-action log entry is written only when system user logging is enabled. It is
		// not written if a save above threw.
		if (ServerConf.b_SYS_LOG_USERACTION) {			
			UserLog.log(ms.userinfo,"update profile");
		}
		
		// The success notice is shown only after all three saves completed without throwing.
		ZKUtil.info(ms, "spsuccess", ZKUtil.InfoType_SUCCESS);

		return true;
	}
}
