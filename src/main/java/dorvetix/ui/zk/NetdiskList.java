/*
 * A file list for one folder of a netdisk, with a menu bar for delete, refresh and upload, a
 * toolbar label showing the current path, and a multi-select listbox. showNetdiskList loads the
 * file set for the type ("domain", "public", or otherwise the user's own). It remembers the path
 * and type, enables upload and delete only for the user's own disk, and adds one row per file.
 * Delete, refresh and upload all reuse the remembered path and type. An upload is staged in a temp
 * file, checked against a per-upload limit and a total quota, copied into the folder's real
 * directory under a generated id, recorded as a TFile and saved. Clicking a file name streams the
 * stored file back as a download.
 */
package dorvetix.ui.zk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

import org.zkoss.util.media.Media;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Div;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Fileupload;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menubar;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Toolbar;

import dorvetix.oa.file.TFile;
import dorvetix.oa.file.TFileAdmin;
import dorvetix.oa.file.TFileSet;
import dorvetix.oa.file.TPath;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailSession;

public class NetdiskList extends Div {
    private MailSession ms = null;

    public NetdiskList(MailSession ms) {
        this.ms = ms;
    }
    public MainTabbox mtb = null;
    public Listbox listbox = null;

    /**
     * Toolbar labels: a fixed caption, and the path text that showNetdiskList fills in.
     */
    Label lblCurPathCaption = null;
    Label lblCurPath = null;

    /**
     * Kept as fields so that showNetdiskList can disable them for domain and public disks.
     */
    Menuitem miDelete = null;
    Menuitem miUpload = null;

    public void init() {
        Menubar menubar = new Menubar();
        menubar.setParent(this);
        Menuitem mi = null;
//操作－删除
        miDelete = new Menuitem();
        miDelete.setLabel(ms.resource.getString("common.delete"));
        miDelete.setParent(menubar);
        miDelete.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) {
                deleteFile();
            }
        });

//操作－刷新
        mi = new Menuitem();
        mi.setLabel(ms.resource.getString("common.refresh"));
        mi.setParent(menubar);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) {
                // Reloads using the path and type from the last showNetdiskList call.
                showNetdiskList(curStrPath, curNetdisktype);
            }
        });
//操作－上传
        miUpload = new Menuitem();
        miUpload.setLabel(ms.resource.getString("common.upload"));
        miUpload.setParent(menubar);
        miUpload.addEventListener("onClick", new EventListener() {
            public void onEvent(Event event) {
                try {
                    Object media = Fileupload.get(-1, true);
                    if (media instanceof Media[]) {
                       Media[] medias = (Media[]) media;
                       // Each uploaded file is handled in turn. Any failed check returns from the
                       // whole handler, so the remaining files in the same batch are skipped.
                       for (int i = 0; i < medias.length; i++) {
                          Media md = medias[i];
                          String strFileName = md.getName(); //文件名


//-------------------读上传文件内容
                          //write to temp file
                          InputStream isContent = null;
                          byte[] bsContent = (byte[])null;
                          // The content is read as a stream if possible, else as raw bytes, else
                          // as a string turned into bytes with the platform default charset.
                          // Either isContent or bsContent carries the data into the write below.
                          try { isContent = md.getStreamData(); }
                          catch (Exception me) {
                              //not binary
                              try { bsContent = md.getByteData(); }
                              catch (Exception mee) {
                                  //not both, must be String
                                  bsContent = md.getStringData().getBytes();
                              }
                          }

                          // Uploads are staged in a "netdisk" subdirectory of the session's temp
                          // path, which is created if it does not exist yet.
                          String temp_path = new StringBuffer().append(ms.temp_path).append(SysConts.FILE_SEPARATOR).append("netdisk").toString();
                          try {
                              File file = new File(temp_path);
                              if (! file.exists() || ! file.isDirectory()) {
                                  file.mkdir();
                              }
                          }catch(Exception ef)
                          {
                              ef.printStackTrace();
                          }

                          // Milliseconds plus the loop index keep staged names apart within one
                          // batch, for example <millis>_0 and <millis>_1 for two files.
                          String newfilename = String.valueOf(System.currentTimeMillis()) + "_" + i;
                          String newfullfilename = new StringBuffer().append(temp_path).append(SysConts.FILE_SEPARATOR).append(newfilename).toString();

                          FileOutputStream fos = null;
                          try { fos = new FileOutputStream(newfullfilename);
                              // Byte content is written in one call; stream content is copied
                              // through Util.copyFile.
                              if (isContent == null) fos.write(bsContent);
                              else Util.copyFile(isContent, fos);
                          }
                          catch(Exception e) {
                              e.printStackTrace();
                              try { fos.close(); }catch(Exception e1){}
                              Messagebox.show(e.getMessage(),"Error",Messagebox.OK,"z-msgbox z-msgbox-error");
                              return;
                          }
                          try { fos.close(); }catch(Exception e){}
//-------------------把内容写到磁盘上-- end

                          File fOut = new File(newfullfilename);

                          // The size is measured on the staged file, so it counts the bytes
                          // actually written.
                          long iSize = fOut.length(); //字节


                          //首先判断用户信息
//计算文件大小限制----------------------
                          int maxsize = 0;
                          // fm_upload_size is in megabytes, and a negative value becomes -1, which
                          // means no per-upload limit. For example, 5 gives 5 * 1024 * 1024 =
                          // 5242880 bytes, and a file of exactly that size is already refused
                          // because the test uses >=. A value of 0 gives a limit of 0, which
                          // refuses every upload.
                          int iTemp = ms.userinfo.account.m_UserModule.getFm_upload_size();
                          if (iTemp < 0) iTemp = -1;
                          else iTemp = iTemp * 1024 * 1024; //M换成B  及字节
                          maxsize = iTemp;

                          if (iSize >= maxsize && maxsize != -1) {
                              Messagebox.show(ms.resource.getString("info.fmextenduploadsize.desc"),
                                              ms.resource.getString("info.fmextenduploadsize.title"),
                                              Messagebox.OK, "z-msgbox z-msgbox-error");
                              return;
                          }


//---------------判断用户的硬盘大小--begin
                          TFileSet fs = null;
                          if (curNetdisktype.equals("domain")) {
                              fs = TFileAdmin.getDomainTFileSet(ms.userinfo.domain);
                          } else if (curNetdisktype.equals("public")) {
                              fs = TFileAdmin.getPublicTFileSet();
                          } else {
                              fs = TFileAdmin.getTFileSet(ms);
                          }
                          long iUsedSize = fs.getUsedSize();
                          long lFm_Size = ms.userinfo.account.m_UserModule.fm_size;
                          // An empty upload is deleted and reported with the no-space message. A
                          // positive fm_size, in megabytes, caps used plus new bytes. With fm_size
                          // 100 the cap is 104857600, so 104000000 used plus a 900000-byte file
                          // (104900000) is refused. A zero or negative fm_size sets no total cap.
                          if (iSize == 0) {
                              fOut.delete();
                              Messagebox.show(ms.resource.getString("info.fmnospace.desc"), ms.resource.getString("info.fmnospace.title"), Messagebox.OK, "z-msgbox z-msgbox-error");
                              return;
                          } else if (lFm_Size > 0 && iUsedSize + iSize > lFm_Size * 1024 * 1024) {
                              fOut.delete();
                              Messagebox.show(ms.resource.getString("info.fmnospace.desc"), ms.resource.getString("info.fmnospace.title"), Messagebox.OK, "z-msgbox z-msgbox-error");
                              return;
                          }
//---------------判断用户的硬盘大小--end


                          TPath path = fs.findPath(curStrPath, "path");
                          String curpath = path.getRealPath();
                          String strUploadPath = new StringBuffer(String.valueOf(curpath)).append(SysConts.FILE_SEPARATOR).toString();

                          // On disk the file is stored under the id from Util.getSNO rather than
                          // its uploaded name; the uploaded name lives only in the TFile record.
                          // If a file with that id already exists, the staged copy is removed and
                          // the upload stops.
                          String randFileName = Util.getSNO();
                          String filename = strFileName;
                          File fbp = new File(new StringBuffer().append(strUploadPath).append(randFileName).toString());
                          if (fbp.exists()) {
                              fOut.delete();
                              Messagebox.show(ms.resource.getString("info.fileexist.desc"), ms.resource.getString("info.fileexist.title"), Messagebox.OK, "z-msgbox z-msgbox-error");
                              return;
                          }
                          // Copying and then deleting means the temp directory does not keep the
                          // upload once it is stored.
                          Util.copyFile(fOut, fbp);
                          fOut.delete();

                          // The record links the uploaded name to the stored id and takes its time
                          // from the copied file. It is appended to the folder's file list, and
                          // the set is saved before the list is redrawn.
                          TFile tf = new TFile();
                          tf.id = randFileName;
                          tf.name = filename;
                          tf.desc = filename;
                          tf.modifytime = fbp.lastModified();
                          tf.length = iSize;
                          path.alFile.add(tf);
                          fs.save();
                          Messagebox.show(ms.resource.getString("info.fileuploadsus.desc"), ms.resource.getString("info.fileuploadsus.title"), Messagebox.OK, "z-msgbox z-msgbox-imformation");

                          showNetdiskList(curStrPath, curNetdisktype);
                       }
                   } else if (media != null) {
                       Messagebox.show("Not an media","Error",Messagebox.OK,"z-msgbox z-msgbox-error");
                   }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        Toolbar toolbar = new Toolbar();
        toolbar.setHeight(ZKVars.ToolbarHeight);
        toolbar.setParent(this);
        lblCurPathCaption = new Label(new StringBuffer().append(ms.resource.getString("netdisk.curpath")).append(":").toString());
        lblCurPathCaption.setStyle(ZKVars.LabelStyle);
        lblCurPathCaption.setParent(toolbar);
        lblCurPath = new Label("");
        lblCurPath.setStyle(ZKVars.NetdiskPathStyle);
        lblCurPath.setParent(toolbar);

        // Multiple selection with checkmarks lets deleteFile act on several rows at once. The
        // first, unlabeled column holds only the checkmark. Header widths 5+30+10+20+20+15 add up
        // to 100%.
        listbox = new Listbox();
        listbox.setMultiple(true);
        listbox.setCheckmark(true);
        listbox.setFixedLayout(true);
        listbox.setStyle("background:white;");

        listbox.setParent(this);

        Listhead lh = new Listhead();
        lh.setSizable(true);
        lh.setParent(listbox);
        Listheader lher = new Listheader();
        lher.setWidth("5%");
        lher.setAlign("center");
        lher.setParent(lh);
        lher = new Listheader();
        lher.setWidth("30%");
        lher.setAlign("center");
        lher.setLabel(ms.resource.getString("netdisk.filename"));
        lher.setParent(lh);
        lher = new Listheader();
        lher.setWidth("10%");
        lher.setAlign("center");
        lher.setLabel(ms.resource.getString("netdisk.size"));
        lher.setParent(lh);
        lher = new Listheader();
        lher.setWidth("20%");
        lher.setAlign("center");
        lher.setLabel(ms.resource.getString("netdisk.type"));
        lher.setParent(lh);
        lher = new Listheader();
        lher.setWidth("20%");
        lher.setAlign("center");
        lher.setLabel(ms.resource.getString("netdisk.moditime"));
        lher.setParent(lh);

        lher = new Listheader();
        lher.setWidth("15%");
        lher.setAlign("center");
        lher.setLabel(ms.resource.getString("common.share"));
        lher.setParent(lh);

    }

    /**
     * Does nothing when no row is selected or the confirmation is not answered with OK. For each
     * selected row, the "filename" attribute (the stored id set by showNetdiskList) is passed to
     * delFile along with the remembered folder. If the file set cannot be loaded, nothing is
     * deleted and the list is not refreshed.
     */
    public void deleteFile(){
        Set s = listbox.getSelectedItems();
        Iterator it = s.iterator();
        int iSize = s.size();
        if (iSize == 0) return;

        int iRet = 0;
        // If the dialog throws, iRet stays 0, which is not Messagebox.OK, so the delete is treated
        // as cancelled.
        try { iRet = Messagebox.show("要删除所选文件，你确认吗?", "操作提示", Messagebox.OK | Messagebox.CANCEL, "z-msgbox z-msgbox-question"); }
        catch (Exception e) {
        }
        if (iRet != Messagebox.OK) { return; }


        Listitem li = null;
        String tempFileid = null;
        TFileSet fs = null;
        try {
            if (curNetdisktype.equals("domain")) {
                fs = TFileAdmin.getDomainTFileSet(ms.userinfo.domain);
            } else if (curNetdisktype.equals("public")) {
                fs = TFileAdmin.getPublicTFileSet();
            } else {
                fs = TFileAdmin.getTFileSet(ms);
            }
        } catch (Exception e) {
        }
        int i = 0;
        if (fs != null) {
            while( it.hasNext() ) {
                li = (Listitem)it.next();

                tempFileid = (String) li.getAttribute("filename");
                fs.delFile(ms.userinfo.domain, ms.userinfo.getUid(), curStrPath, tempFileid);
                i++;
            }

            showNetdiskList(curStrPath, curNetdisktype);
        }
    }

    /**
     * Remembered by showNetdiskList and reused by refresh, upload and delete. The initial "" type
     * falls through to the user's own file set, and the path stays null until the first call.
     */
    private String curNetdisktype = "";
    private String curStrPath = null;
    /**
     * Rows are cleared and the path and type stored before loading. A failed load therefore leaves
     * an empty list under the previous path label, but the new values are still remembered.
     */
    public void showNetdiskList(String strPath, String netdisktype) {
//清空文件列表
        listbox.getItems().clear();

        curStrPath = strPath;
        curNetdisktype = netdisktype;

        TFileSet fs = null;
        try {
            if (curNetdisktype.equals("domain")) {
                // Upload and delete are disabled for the domain and public disks and enabled for
                // the user's own disk.
                miUpload.setDisabled(true);
                miDelete.setDisabled(true);
                fs = TFileAdmin.getDomainTFileSet(ms.userinfo.domain);
            } else if (curNetdisktype.equals("public")) {
                miUpload.setDisabled(true);
                miDelete.setDisabled(true);
                fs = TFileAdmin.getPublicTFileSet();
            } else {
                miUpload.setDisabled(false);
                miDelete.setDisabled(false);
                fs = TFileAdmin.getTFileSet(ms);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (fs == null) {
            return;
        }
        TPath path = null;
        path = fs.findPath(strPath, "path");
        if (path != null) {
            // The label is the bracketed scope title followed by the folder's show path.
            String strShowPath = "";
            if (curNetdisktype.equals("domain")) {
                strShowPath = new StringBuffer(strShowPath).append("[").append(ms.resource.getString("netdisk.domain.title")).append("]").toString();
            } else if (curNetdisktype.equals("public")) {
                strShowPath = new StringBuffer(strShowPath).append("[").append(ms.resource.getString("netdisk.public.title")).append("]").toString();
            } else {
                strShowPath = new StringBuffer(strShowPath).append("[").append(ms.resource.getString("netdisk.title")).append("]").toString();
            }
            strShowPath = new StringBuffer(strShowPath).append(path.getShowPath()).toString();
            lblCurPath.setValue(strShowPath);
        }

//显示该文件夹所有文件
        Listitem listitem = null;
        Listcell lc = null;
        String tempId = null;
        int iSize = path.alFile.size();
        TFile file = null;
        boolean bHasShare = false;
        // A shareid that is non-blank after trimming marks the file as shared; the last column
        // then shows the share label, and otherwise it is blank.
        for (int k = 0; k < iSize; k++) {
            file = (TFile) path.alFile.get(k);

            bHasShare = false;
            if (file.shareid != null) {
                if (! file.shareid.trim().equals("")) {
                    bHasShare = true;
                }
            }

            listitem = new Listitem();
            listitem.setSclass("row-border item");
            listitem.setHeight("25px");
            // The item's "filename" attribute holds the stored id, not the display name;
            // deleteFile reads it back.
            listitem.setAttribute("filename", file.id);
            listitem.setParent(listbox);

            lc = new Listcell();
             tempId = file.id;
            lc.setValue(tempId);
            listitem.setValue(tempId);
            lc.setParent(listitem);
            lc = new Listcell();
            lc.setLabel(file.name);
            lc.setParent(listitem);
            lc.setStyle("cursor:pointer;text-decoration:underline;");
            // The name cell carries the display name, the stored id and the TPath, so its click
            // handler can locate the file without fetching the file set again.
            lc.setAttribute("realfilename", file.name);
            lc.setAttribute("filename", file.id);
            lc.setAttribute("path", path);

            lc.addEventListener("onClick", new EventListener() {
                public void onEvent(Event event) {
                    try {
                        Listcell labelTemp = (Listcell)event.getTarget();
                        String strRealFileName = (String)labelTemp.getAttribute("realfilename");

                        TPath path = (TPath)labelTemp.getAttribute("path");
                        String strPath = path.getRealPath();
                        String fileid = (String) labelTemp.getAttribute("filename");
                        // The disk path is the folder's real path, then the separator, then the
                        // stored id, which matches how the upload handler placed the file.
                        strPath = new StringBuffer(String.valueOf(strPath)).append(SysConts.FILE_SEPARATOR).append(fileid).toString();

                        File file = new File(strPath);
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(file);

                            strRealFileName.getBytes(ms.encoding);

                            Util.formatRequest(strRealFileName, "UTF-8", ms.encoding);

                            // The download is offered under the original name. If the file cannot
                            // be opened, the exception is printed and no download starts.
                            if (file.exists()) Filedownload.save(fis, null, strRealFileName);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    } catch (Exception e) {
                    }
                }
            });

            lc = new Listcell();
            lc.setLabel(Util.formatbytesString(file.length));
            lc.setParent(listitem);
            lc = new Listcell();
            // Every row gets the same fixed type label; the size goes through
            // Util.formatbytesString and the time through Util.toLocalDate.
            lc.setLabel(ms.resource.getString("netdisk.file"));
            lc.setParent(listitem);
            lc = new Listcell();
            lc.setLabel(Util.toLocalDate(file.modifytime));
            lc.setParent(listitem);

            lc = new Listcell();
            if (bHasShare) {
                lc.setLabel(ms.resource.getString("common.share"));
            } else {
                lc.setLabel("");
            }
            lc.setParent(listitem);

        }
    }
}
