/*
 * Shows a one-button message box styled for success or failure, with text taken either from
 * resources or from a given string.
 */
package dorvetix.ui.zk;

import org.zkoss.zul.Messagebox;

import dorvetix.web.MailSession;

public class ZKUtil {
	public static int InfoType_SUCCESS = 0;
	public static int InfoType_FAIL = 1;
	/**
	 * Reads the text under info.<infoid>.desc and the title under info.<infoid>.title; only
	 * InfoType_SUCCESS gets the information style, any other value gets the error style, and any
	 * exception from the lookup or the box is dropped.
	 */
	public static void info(MailSession ms,String infoid,int iInfoType) {
		try {
			if( iInfoType == InfoType_SUCCESS ) {
				Messagebox.show(
					ms.resource.getString(new StringBuffer("info.").append(infoid).append(".desc").toString()),
					ms.resource.getString(new StringBuffer("info.").append(infoid).append(".title").toString()),
					Messagebox.OK, "z-msgbox z-msgbox-imformation" ); 
			} else {
				Messagebox.show(
					ms.resource.getString(new StringBuffer("info.").append(infoid).append(".desc").toString()),
					ms.resource.getString(new StringBuffer("info.").append(infoid).append(".title").toString()),
					Messagebox.OK, "z-msgbox z-msgbox-error" ); 
			}
		} catch(Exception e) {

		}
	}
	
	/**
	 * Same styling rule as above, but shows the given text under a fixed title.
	 */
	public static void info(String info,int iInfoType) {
		try {
			if( iInfoType == InfoType_SUCCESS ) {
				Messagebox.show(
					info,
					"操作提示",
					Messagebox.OK, "z-msgbox z-msgbox-imformation" ); 
			} else {
				Messagebox.show(
					info,
					"操作提示",
					Messagebox.OK, "z-msgbox z-msgbox-error" ); 
			}
		} catch(Exception e) {

		}
	}

}
