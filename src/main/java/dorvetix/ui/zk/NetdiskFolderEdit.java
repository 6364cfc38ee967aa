/*
 * A small form for creating a subfolder under a chosen netdisk folder. It shows the current
 * folder's name, takes the new folder's name in a textbox, and offers save and close buttons.
 * Callers set strPathid, strPathname, win and netdisktree before calling init, because init puts
 * the name into a label and the button handlers use the window and the tree. Saving adds the
 * folder to the user's personal file set, then refreshes the tree and detaches the window. Closing
 * only detaches the window.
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
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Row;
import org.zkoss.zul.Rows;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Toolbar;
import org.zkoss.zul.Window;

import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.web.MailSession;

/**
 * 网络硬盘子文件夹新建窗口
 */
public class NetdiskFolderEdit extends Div {
    /**
     * Session that supplies resource strings, the user's domain and uid, and the lookup for the
     * file set.
     */
    private MailSession ms = null;
    public NetdiskFolderEdit(MailSession ms) {
        this.ms = ms;
    }
    /**
     * Window that hosts this form; both buttons do nothing while it is null.
     */
    public Window win = null;

    /**
     * Id of the parent folder, passed to addPath as the place for the new subfolder; strPathname
     * is only shown as label text.
     */
    public String strPathid = null;
    public String strPathname = null;


    Textbox tbSubpath = null;

    public NetdiskTree netdisktree = null;

    public void init() {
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
        label.setValue(ms.resource.getString("addressbook.curfolder"));
        label.setWidth("150px");
        label.setParent(row);
        label = new Label();
        label.setValue(strPathname);
        label.setParent(row);

        row = new Row();
        row.setParent(rows);
        label = new Label();
        label.setValue(ms.resource.getString("addressbook.subpath"));
        label.setWidth("150px");
        label.setParent(row);
        tbSubpath = new Textbox();
        tbSubpath.setWidth("150px");
        tbSubpath.setParent(row);

        // The textbox constraint flags a blank entry in the form, and save() checks for a blank
        // name again before anything reaches addPath.
        tbSubpath.setConstraint("no empty");


        Toolbar tb = new Toolbar();
        tb.setMold("panel");
        tb.setAlign("center");
        tb.setParent(this);
        Button btn = new Button();
        btn.setLabel(ms.resource.getString("common.save"));
        btn.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) {
                // The tree is refreshed and the window closed only when save returns true. A
                // refused name or a failed load leaves the window open with the typed text still
                // in it.
                if (win != null) {
                    if (save()) {
                        netdisktree.refresh();
                        win.detach();
                    }
                }
            }
        });
        btn.setParent(tb);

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
     * Returns false when the name is empty (after showing an error box) or when the personal file
     * set cannot be loaded. It returns true once addPath has been called.
     */
    public boolean save() {
        String foldername = tbSubpath.getValue();
        if (foldername == null) {
            foldername = "";
        }
        if (foldername.equals("")) {
            try {
                Messagebox.show(ms.resource.getString("info.subfolderempty.desc"), ms.resource.getString("info.subfolderempty.title"), Messagebox.OK, "z-msgbox z-msgbox-error");
            }
            catch (Exception e) {
            }
            return false;
        }

        // A failure while loading is swallowed here and ends in the null check below.
        TFileSet fs = null;
        try {
            fs = TFileAdmin.getTFileSet(ms);
        } catch (Exception e) {
        }
        if (fs == null) { return false; }

        fs.addPath(ms.userinfo.domain, ms.userinfo.getUid(), strPathid, foldername);

        return true;
    }
}
