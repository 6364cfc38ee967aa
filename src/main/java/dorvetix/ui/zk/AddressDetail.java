/*
 * Builds a read-only two-column grid of address-book fields and fills it from an Address. Each row
 * pairs a localized caption, taken from the session's resource bundle, with a value label that
 * starts blank. init must run before showAddress, because showAddress writes into the value labels
 * that init creates and would fail on the still-null label fields otherwise.
 */
package dorvetix.ui.zk;

import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;

import dorvetix.addressbook.Address;
import dorvetix.addressbook.AddressFolder;
import dorvetix.web.MailSession;

public class AddressDetail extends Div 
{
	/**
	 * Session whose resource bundle supplies every caption text; it must be non-null before init
	 * runs.
	 */
	private MailSession ms=null;
	
	/**
	 * Value labels, one per displayed field; each stays null until init creates it, and
	 * showAddress then replaces its text.
	 */
	Label labelName=null;
	Label labelEmail=null;
	Label labelJid=null;
	Label labelFirstname=null;
	Label labelLastname=null;
	Label labelMobile=null;
	Label labelTel=null;
	Label labelPostcode=null;
	Label labelContury=null;
	Label labelProvince=null;
	Label labelCity=null;
	Label labelUnit=null;
	Label labelDepartment=null;
	Label labelPosition=null;
	Label labelAddress=null;
	
	public AddressDetail(MailSession ms)
	{
		this.ms=ms;
	}
	
	public void init()
	{
		Grid grid = new Grid();
		
		grid.setParent(this);
		
		Columns cols = new Columns();
		cols.setParent(grid);
		
		// The first column takes 30% of the width for the captions, and the second, unsized column
		// takes the rest for the values.
		Column col = new Column(); 
		col.setWidth("30%"); 
		col.setHeight("0px"); 
		col.setParent(cols);
		col = new Column();
		col.setParent(cols);
		
		Rows rows = new Rows();
		rows.setParent(grid);
		
		// Each row adds the caption first and the value label second, so the caption always sits
		// in the left column; the rows below repeat this pattern.
		Row row = new Row();
		row.setParent(rows);
		Label label = new Label();
		label.setValue(ms.resource.getString("addressbook.name"));
		label.setParent(row);
		// Starts empty so the grid shows blank values until an address is shown.
		labelName = new Label();
		labelName.setValue("");
		labelName.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("addressbook.email"));
		label.setParent(row);
		labelEmail = new Label();
		labelEmail.setValue("");
		labelEmail.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("addressbook.jid"));
		label.setParent(row);
		labelJid= new Label();
		labelJid.setValue("");
		labelJid.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("addressbook.firstname"));
		label.setParent(row);
		labelFirstname= new Label();
		labelFirstname.setValue("");
		labelFirstname.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("addressbook.lastname"));
		label.setParent(row);
		labelLastname= new Label();
		labelLastname.setValue("");
		labelLastname.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.mobile"));
		label.setParent(row);
		labelMobile= new Label();
		labelMobile.setValue("");
		labelMobile.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.tel"));
		label.setParent(row);
		labelTel= new Label();
		labelTel.setValue("");
		labelTel.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.postcode"));
		label.setParent(row);
		labelPostcode= new Label();
		labelPostcode.setValue("");
		labelPostcode.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.contury"));
		label.setParent(row);
		labelContury= new Label();
		labelContury.setValue("");
		labelContury.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.province"));
		label.setParent(row);
		labelProvince= new Label();
		labelProvince.setValue("");
		labelProvince.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.city"));
		label.setParent(row);
		labelCity= new Label();
		labelCity.setValue("");
		labelCity.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.unit"));
		label.setParent(row);
		labelUnit= new Label();
		labelUnit.setValue("");
		labelUnit.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.department"));
		label.setParent(row);
		labelDepartment= new Label();
		labelDepartment.setValue("");
		labelDepartment.setParent(row);
		
		row=new Row();
		row.setParent(rows);
		label = new Label();
		label.setValue(ms.resource.getString("profile.address"));
		label.setParent(row);
		labelAddress= new Label();
		labelAddress.setValue("");
		labelAddress.setParent(row);
	}
	
	/**
	 * Copies each Address field into its value label. Caption keys and Address field names differ
	 * in places, such as labelUnit showing Organization and labelContury showing Country.
	 * Employment has no row here, so it is never shown.
	 */
	public void showAddress(AddressFolder af,Address addr)
	{
		labelName.setValue(addr.Name);
		labelEmail.setValue(addr.EmailAddress);
		labelJid.setValue(addr.Jid);
		labelFirstname.setValue(addr.First_name);
		labelLastname.setValue(addr.Last_name);
		labelMobile.setValue(addr.Mobile);
		labelTel.setValue(addr.Telephone);
		labelPostcode.setValue(addr.Postalcode);
		labelContury.setValue(addr.Country);
		labelProvince.setValue(addr.State_province);
		labelCity.setValue(addr.City);
		labelUnit.setValue(addr.Organization);
		labelDepartment.setValue(addr.Department);
		labelAddress.setValue(addr.Address);
	}
}
