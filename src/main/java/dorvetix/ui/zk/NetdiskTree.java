/*
 * Builds a folder tree for one netdisk scope. A root node is titled by the type ("domain",
 * "public", or otherwise the user's own disk), and each folder of the matching file set is nested
 * beneath it. Every node gets a click listener that receives the folder's full id and the type.
 * Folder nodes also carry their full id, id and name as attributes. refresh clears the tree and
 * rebuilds it with the type stored by the last init, so init must run first.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;

import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;

import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.oa.file.TPath;
import dorvetix.ui.zk.event.NetdiskTreeDblClickEvent;
import dorvetix.web.MailSession;

/**
 * 网络硬盘树
 */
public class NetdiskTree extends Tree {
    private MailSession ms = null;
    public NetdiskTree(MailSession ms) {
        this.ms = ms;
    }

    public MainTabbox mtb = null;

    /**
     * Type remembered by init so that refresh can rebuild the same scope. Any value other than
     * "domain" or "public" selects the session's own file set.
     */
    private String netdisktype = "";
    /**
     * Builds a root node titled by the netdisk type, then adds the folder hierarchy below it
     * recursively. If the file set fails to load, the error is printed and only the root node is
     * shown.
     */
    public void init(String netdisktype) {
        this.netdisktype = netdisktype;

        setZclass("z-dottree");
        Treechildren tc = new Treechildren();
        tc.setParent(this);
        Treeitem tiRoot = new Treeitem();
        tiRoot.setOpen(false);
        tiRoot.setParent(tc);

        Treerow trRoot = new Treerow();
        trRoot.setParent(tiRoot);
        Treecell tcx = null;
        if (this.netdisktype.equals("domain")) {
           tcx = new Treecell(ms.resource.getString("netdisk.domain.title"));
        } else if (this.netdisktype.equals("public")) {
           tcx = new Treecell(ms.resource.getString("netdisk.public.title"));
        } else {
           tcx = new Treecell(ms.resource.getString("netdisk.title"));
        }
        tcx.setParent(trRoot);
        tcx.setImage(new StringBuffer().append(ZKVars.RequestPrefix).append("img/menu_netdisk.gif").toString());
        // The root passes an empty full id to its listener, while folder nodes pass their own full
        // id.
        tcx.addEventListener(ZKVars.ClickEvent, new NetdiskTreeDblClickEvent(ms, this, "", netdisktype));

        TFileSet fs = null;
        try {
            if (netdisktype.equals("domain")) {
                fs = TFileAdmin.getDomainTFileSet(ms.userinfo.domain);
            } else if (netdisktype.equals("public")) {
                fs = TFileAdmin.getPublicTFileSet();
            } else {
                fs = TFileAdmin.getTFileSet(ms);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (fs != null) {
            addPath(tiRoot, fs.m_RootPath.alPath);
        }
    }

    /**
     * Clearing removes the old Treechildren before init adds a new one; without it, a second root
     * would appear beside the first.
     */
    public void refresh() {
        getChildren().clear();
        init(netdisktype);
    }

    /**
     * Recurses depth first, adding each folder's own alPath under its item, so the tree mirrors
     * the nesting of TPath lists. A null or empty list returns before a Treechildren is created,
     * so leaf folders get no empty container. For example, for folders A and B where A holds A1,
     * the root gets A and B, A gets a child list with A1, and B gets none.
     */
    public void addPath(Treeitem parentItem, ArrayList alPath) {
        if (alPath == null) return;
        int iSize = alPath.size();
        if (iSize == 0) return;

        Treechildren tcFolder = new Treechildren();
        tcFolder.setParent(parentItem);

        TPath p = null;
        for (int k = 0; k < iSize; k++) {
            p = (TPath)alPath.get(k);

            Treeitem tiFolder = new Treeitem();
            tiFolder.setParent(tcFolder);

            String fullid = p.getFullId();
            tiFolder.setAttribute("pathfullid", fullid);
            tiFolder.setAttribute("pathid", p.id);
            tiFolder.setAttribute("pathname", p.name);
            Treerow trFolder =  new Treerow();
            trFolder.setParent(tiFolder);
            Treecell tcxFolder = new Treecell(p.name);
            tcxFolder.addEventListener(ZKVars.ClickEvent, new NetdiskTreeDblClickEvent(ms, this, fullid, netdisktype));
            tcxFolder.setImage(new StringBuffer().append(ZKVars.RequestPrefix).append("img/folder.gif").toString());
            tcxFolder.setParent(trFolder);

            addPath(tiFolder, p.alPath);
        }
    }
}
