/*
 * Loads and saves conf/index.build under an archive's path. Each line of that file records a dig
 * file name, a read position and a DOING or FINISH type. getIndexBuild reads the file into a
 * name-keyed table and an ordered list, which stay in step. addIndexBuildItem appends to both,
 * getIndexBuildItem looks items up by name, and save rewrites the file from the list in order.
 * Callers change the items in place and must call save for the changes to persist.
 */
package dorvetix.archive;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;

import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.Util;

/**
 * 对用邮件归档的 conf/index.build 文件
 * 
 */
public class IndexBuild {

	/**
	 * Keyed by m_digFileName, it holds exactly the items in m_alIndexBuildItem, one per name.
	 */
	private Hashtable m_hsIndexBuildItem = new Hashtable();
	private ArrayList m_alIndexBuildItem = new ArrayList();

	/**
	 * Taken before the file is opened, because opening it in "rw" mode creates it. A missing file
	 * therefore leaves this at 0.
	 */
	private long m_lModifyTime = 0;
	private String m_indexBuildFile = null;
    private boolean m_bHasFinish = false;
		
	public IndexBuild() {
		super();
	}

	public boolean hasFinish(){
		return m_bHasFinish;
	}
	
	/**
	 * 获取用邮件归档的 conf/index.build 文件
	 */
	public static synchronized IndexBuild getIndexBuild(ArchiveItem ai) {
		if(ai == null) return null;
		String archivePath = ai.m_Path;
        String confPath = archivePath + SysConts.FILE_SEPARATOR + "conf";
        File confPathFile = new File(confPath);
        if(!confPathFile.exists())
        	confPathFile.mkdir();
        //构建指定邮箱(folder目录)的最后读取的邮箱名、上次读取的位置
        String indexBuildFile = confPath + SysConts.FILE_SEPARATOR + "index.build";
        // A fresh object is built on every call; the caching happens in ArchiveItem.
        IndexBuild ib = new IndexBuild();
        ib.m_indexBuildFile = indexBuildFile;
		File f = new File(indexBuildFile);
		if(f.exists())
			ib.m_lModifyTime = f.lastModified();

		IndexBuildItem ibi = null;
		
		RandomAccessFile rfIndexBuild = null;
		try
		{
	        rfIndexBuild = new RandomAccessFile(indexBuildFile, "rw");
	        ByteBuffer bb = new ByteBuffer();
	        byte[] temp_bs = new byte[1024];
	        byte[] szSpoolLine = null;
	        LongObj lObj = new LongObj();
	        // Every line is read and empty lines are skipped. An empty file gives an IndexBuild with no items.
	        while ((szSpoolLine = ReadLineInput.ReadLine(rfIndexBuild, false, lObj, bb,
                temp_bs))!= null)
	        {
	        	ibi = parseIndexBuildItem(new String(szSpoolLine));
	        	if(ibi == null)
	        		continue;
	        	// m_bHasFinish reflects the type on the first item only.
	        	if(ib.m_alIndexBuildItem.isEmpty() && ibi.m_iType == IndexBuildItem.m_IndexBuild_Type_FINISH)
	        		ib.m_bHasFinish = true;
				// When a name repeats, the first line for it wins and later ones are dropped.
				if(!ib.m_hsIndexBuildItem.containsKey(ibi.m_digFileName))
				{
					ib.m_hsIndexBuildItem.put(ibi.m_digFileName,ibi);
					ib.m_alIndexBuildItem.add(ibi);
				}
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
		if(rfIndexBuild != null)
			try{rfIndexBuild.close();}catch(Exception e){e.printStackTrace();}
		return ib;
	}
	
	/**
	 * The line format is name:position[:type]. For example, "a.mbx:1024:1" gives name a.mbx,
	 * position 1024 and type FINISH. When the third part is absent, the type keeps the default 0,
	 * which is DOING.
	 */
	private static IndexBuildItem parseIndexBuildItem(String line)
	{
		IndexBuildItem ibi = null;
		if(line == null)
			return null;
		if(line.equals(""))
			return null;
		ibi = new IndexBuildItem();
		String[] strs = line.split(":");
		ibi.m_digFileName = strs[0];
		ibi.m_lReadPos = Util.getLong4String(strs[1]);
		if(strs.length > 2)
			ibi.m_iType  = Util.getInt4String(strs[2]);
		return ibi;
	}
	
    /**
     * 保存
     */
    public int save() {
    	int iSize = this.m_alIndexBuildItem.size();
    	IndexBuildItem ibi = null;
    	String strContent = "";
		for(int i=0;i<iSize;i++)
		{
			ibi = (IndexBuildItem)m_alIndexBuildItem.get(i);
			if(i>0) //>=版本会多一个空行
				strContent += "\r\n";
			strContent += ibi.m_digFileName + ":" + ibi.m_lReadPos + ":" + ibi.m_iType;
		}
		try
		{
			Util.lockWrite(m_indexBuildFile, strContent.getBytes());
		}catch(Exception e){
		}
        return 0;
    }


	public IndexBuildItem getIndexBuildItem(String digFileName) {
		IndexBuildItem ibi = null;
		
		ibi = (IndexBuildItem)m_hsIndexBuildItem.get(digFileName);
		
		return ibi;
	}

	/**
	 * A name that is already present is ignored, and the existing item is kept unchanged.
	 */
	public int addIndexBuildItem(IndexBuildItem ibi) {
		if(!this.m_hsIndexBuildItem.containsKey(ibi.m_digFileName))
		{
			m_hsIndexBuildItem.put(ibi.m_digFileName,ibi);
			m_alIndexBuildItem.add(ibi);
		}
		return 0;
	}

	/**
	 * Walks the list in insertion order and stops at the first item whose type is DOING. An empty
	 * list gives null.
	 */
	public IndexBuildItem getFirstDoingIndexBuildItem() {
		int iSize = this.m_alIndexBuildItem.size();
    	IndexBuildItem ibi = null;
    	String strContent = "";
		for(int i=0;i<iSize;i++)
		{
			ibi = (IndexBuildItem)m_alIndexBuildItem.get(i);
			if(ibi.m_iType == IndexBuildItem.m_IndexBuild_Type_DOING)
				break;
		}
		return ibi;
	}
	
}
