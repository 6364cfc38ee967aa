/*
 * Builds a folder tree whose single root item is labelled from the session's resource bundle, with
 * one child item per folder that MessageAdmin.getFolderList returns for the session user's domain
 * and uid. Each folder item stores the folder's name and description as attributes, shows the
 * description, gets an icon picked by folder name, and gets a click listener bound to the session,
 * that folder's name and this tree. init only appends children, so refresh clears the tree before
 * calling it again. mtb is assigned from outside, by LeftTabbox.setMainTabbox, after init has run.
 */
package dorvetix.ui.zk;

import java.util.ArrayList;

import org.zkoss.zul.Tree;
import org.zkoss.zul.Treecell;
import org.zkoss.zul.Treechildren;
import org.zkoss.zul.Treeitem;
import org.zkoss.zul.Treerow;

import dorvetix.ui.zk.event.FolderTreeDblClickEvent;
import dorvetix.util.Folder;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;

public class FolderTree extends Tree{
	private MailSession ms = null;
	
	/**
	 * Stays null until LeftTabbox.setMainTabbox assigns it.
	 */
	public MainTabbox mtb = null;
	
	public FolderTree(MailSession _ms) {
	  this.ms = _ms;
	}
	
	/**
	 * Adds a new root each time it runs without removing old children, so a second call on a
	 * filled tree would show two roots; use refresh to rebuild.
	 */
	public void init() {
		
		Treechildren tc = new Treechildren();
		tc.setParent(this);
		{
      Treeitem tiRoot = new Treeitem();
      tiRoot.setParent(tc);
      {
        Treerow trRoot = new Treerow();
        trRoot.setParent(tiRoot);
        Treecell tcx = new Treecell(ms.resource.getString("menu.folder"));
        tcx.setParent(trRoot);
        tcx.setImage("img/menu_folder.gif");
      }

      // The list is untyped and each element is cast to Folder below, so any other element type
      // fails with a ClassCastException.
      ArrayList hsFolders = MessageAdmin.getFolderList(ms, ms.userinfo.domain, ms.userinfo.getUid(), 0);
      
      Folder tempFolder = null;
      
      int iSize = hsFolders.size();
      int iNewMsg = 0;
      int iAllNew = 0;
      
      Treechildren tcFolder = new Treechildren();
      tcFolder.setParent(tiRoot);
      
      for (int k = 0; k < iSize; k++) {
        tempFolder = (Folder)hsFolders.get(k);
        
        iNewMsg = tempFolder.iNewMsg;
        // Running total of new-message counts over all folders, e.g. folders with 3 and 2 new
        // messages give 5.
        iAllNew += iNewMsg;
        
        Treeitem tiFolder = new Treeitem();
        tiFolder.setParent(tcFolder);
        // These attributes let code that holds the Treeitem recover the internal name and the
        // display text of the folder.
        tiFolder.setAttribute("foldername", tempFolder.FolderName);
        tiFolder.setAttribute("folderdesc", tempFolder.FolderDesc);
        {
          Treerow trFolder = new Treerow();
          trFolder.setParent(tiFolder);
          Treecell tcxFolder = new Treecell(tempFolder.FolderDesc);
          // tempFolder is reassigned on every pass, so the folder name is passed in now and each
          // listener keeps the name of its own folder.
          tcxFolder.addEventListener(ZKVars.ClickEvent, new FolderTreeDblClickEvent(ms, tempFolder.FolderName, this));
          tcxFolder.setParent(trFolder);
          // The match is exact and case-sensitive; a name such as "archive" or "New" falls through
          // to the generic folder icon.
          if (tempFolder.FolderName.equals("new")) {
          	tcxFolder.setImage(ZKVars.RequestPrefix+"img/received.png");
          } else if (tempFolder.FolderName.equals("send")) {
          	tcxFolder.setImage(ZKVars.RequestPrefix+"img/sent.png");
          } else if (tempFolder.FolderName.equals("draft")) {
          	tcxFolder.setImage(ZKVars.RequestPrefix+"img/drafts.png");
          } else if (tempFolder.FolderName.equals("del")) {
          	tcxFolder.setImage(ZKVars.RequestPrefix+"img/trash.png");
          } else if (tempFolder.FolderName.equals("del")) {
          	tcxFolder.setImage(ZKVars.RequestPrefix+"img/trash.png");
          } else if (tempFolder.FolderName.equals("spam")) {
          	tcxFolder.setImage(ZKVars.RequestPrefix+"img/spamfolder.gif");
          } else if (tempFolder.FolderName.equals("exception")) {
          	tcxFolder.setImage(ZKVars.RequestPrefix+"img/exception.gif");
          } else if (tempFolder.FolderName.equals("virus")) {
          	tcxFolder.setImage(ZKVars.RequestPrefix+"img/virusfolder.gif");
          } else {
          	tcxFolder.setImage(ZKVars.RequestPrefix+"img/folder.gif");
          }
        }          
      }      
      
		}
	}
	
	/**
	 * Clearing first is required because init appends rather than replaces.
	 */
	public void refresh() {
		this.getChildren().clear();
		init();
	}
}
