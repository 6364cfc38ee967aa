/*
 * Read-only grid that shows one user's profile, with a caption column and a value column. init
 * creates 11 rows, each with a caption from the session's resources and a value label that starts
 * empty. showUser later writes a UserAccount's fields into those value labels. init must run
 * before showUser, because the labels it fills are created there.
 */
package dorvetix.ui.zk;

import org.zkoss.zul.Column;
import org.zkoss.zul.Columns;
import org.zkoss.zul.Div;
import org.zkoss.zul.Grid;
import org.zkoss.zul.Label;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;

import dorvetix.util.UserAccount;
import dorvetix.web.MailSession;

public class UserView  extends Div
{
	/**
	 * Used only for caption lookups through its resource bundle.
	 */
	private MailSession ms = null;
	public UserView(MailSession lms)
	{
		ms = lms;
	}
	
	Label labelFirstname = null;
	Label labelEmail = null;
	Label labelLastname = null;
	Label labelMobile = null;
	Label labelTel = null;
	Label labelPostcode = null;
	Label labelContury = null;
	Label labelProvince = null;
	Label labelCity = null;
	Label labelUnit = null;
	Label labelDepartment = null;
	Label labelPosition = null;
	Label labelAddress = null;
	
	/**
	 * Rows in order: username, email, mobile, telephone, postcode, country, province, city, unit,
	 * department and address.
	 */
	public void init( )
	{	
		 Grid grid = new Grid();
	 	 grid.setParent(this);
 		 Columns cols = new Columns();
		 cols.setParent(grid);
		 Column col = new Column();
		 // The caption column takes 30% of the width, and the value column takes the rest.
		 col.setWidth("30%");
		 col.setHeight("0px");
		 col.setParent(cols);		
		 col = new Column();
		 col.setParent(cols);	 
		 Rows rows = new Rows();
		 rows.setParent(grid);	
		 
		 Row row = new Row();
		 row.setParent(rows);		
		 Label label = new Label();
		 label.setValue(ms.resource.getString("user.username"));
		 label.setParent(row);	
		 labelFirstname = new Label();
		 // Left empty so the grid shows blanks until showUser is called.
		 labelFirstname.setValue("");
		 labelFirstname.setParent(row);	
		 
		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("addressbook.email"));
		 label.setParent(row);	
		 labelEmail = new Label();
		 labelEmail.setValue("");
		 labelEmail.setParent(row);	

		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("profile.mobile"));
		 label.setParent(row);	
		 labelMobile = new Label();
		 labelMobile.setValue("");
		 labelMobile.setParent(row);	

		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("profile.tel"));
		 label.setParent(row);	
		 labelTel = new Label();
		 labelTel.setValue("");
		 labelTel.setParent(row);	
		
		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("profile.postcode"));
		 label.setParent(row);	
		 labelPostcode = new Label();
		 labelPostcode.setValue("");
		 labelPostcode.setParent(row);	

		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("profile.contury"));
		 label.setParent(row);	
		 labelContury = new Label();
		 labelContury.setValue("");
		 labelContury.setParent(row);	
		
		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("profile.province"));
		 label.setParent(row);	
		 labelProvince = new Label();
		 labelProvince.setValue("");
		 labelProvince.setParent(row);	
	
		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("profile.province"));
		 label.setParent(row);	
		 labelCity = new Label();
		 labelCity.setValue("");
		 labelCity.setParent(row);	
	
		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("profile.unit"));
		 label.setParent(row);	
		 labelUnit = new Label();
		 labelUnit.setValue("");
		 labelUnit.setParent(row);	
		
		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("profile.department"));
		 label.setParent(row);	
		 labelDepartment = new Label();
		 labelDepartment.setValue("");
		 labelDepartment.setParent(row);	
				
		 row = new Row();
		 row.setParent(rows);		
		 label = new Label();
		 label.setValue(ms.resource.getString("profile.address"));
		 label.setParent(row);	
		 labelAddress = new Label();
		 labelAddress.setValue("");
		 labelAddress.setParent(row);	
	}
	
	
	/**
	 * Dereferences ua and ua.m_UserProfile, so both must be non-null. The username row is filled
	 * from the profile's first_name.
	 */
	public void showUser(UserAccount ua)
	{
		labelFirstname.setValue(ua.m_UserProfile.first_name);
		// Email comes from the account's getEmailAddress, not from the profile like the other
		// rows.
		labelEmail.setValue(ua.getEmailAddress());
		
		labelMobile.setValue(ua.m_UserProfile.mobile);
		labelTel.setValue(ua.m_UserProfile.telephone);
		labelPostcode.setValue(ua.m_UserProfile.postalcode);
		labelContury.setValue(ua.m_UserProfile.country);
		labelProvince.setValue(ua.m_UserProfile.state_province);
		// City fills the eighth row, the one created with labelCity in init.
		labelCity.setValue(ua.m_UserProfile.city);
		labelUnit.setValue(ua.m_UserProfile.organization);
		labelDepartment.setValue(ua.m_UserProfile.department);
		labelAddress.setValue(ua.m_UserProfile.address);
	}

}
