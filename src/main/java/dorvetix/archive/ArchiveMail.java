/*
 * Appends mail files to numbered archive data files and writes one digest line per mail to a
 * matching digest file. openArchiveFile either resumes the highest-numbered existing data file or
 * creates the next one. archiveMail rolls over to a new pair whenever the next mail would take the
 * data file to the configured size limit. Each rollover hands the previous digest and data pair to
 * an ArchiveFileThread for indexing, and close does the same for the current pair. Until a data
 * file is open, archiveMail writes nothing unless its own size check opens a new pair.
 */
package dorvetix.archive;

import java.io.File;
import java.io.RandomAccessFile;

import dorvetix.io.ReadLineInput;
import dorvetix.util.ByteBuffer;
import dorvetix.util.LongObj;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.ServerConf;

public class ArchiveMail
{
    /**
     * Both files are opened read-write and left positioned at their end, so every write appends.
     */
    private RandomAccessFile    m_rfDig                 = null;
    private RandomAccessFile    m_rfData                = null;
    
    private String              m_strCurDigFileName     = null;
    private String              m_strCurDataFileName    = null;
    
    /**
     * Full paths are what the index thread receives; the short names are kept alongside.
     */
    private String              m_strCurDigFullFileName     = null;
    private String              m_strCurDataFullFileName    = null;
    
    /**
     * Digest path recorded at the last rollover; close compares the current digest path against it
     * before queuing indexing.
     */
    private String              m_strAlreadIndexFileName = null;
    
    /**
     * Sequence number of the current data file, parsed from its five-digit name or incremented to
     * build a new one.
     */
    private int                 m_iCur                  = 0;
    
    /**
     * Bytes in the current data file and the base of the rollover check; set from the file length
     * when resuming and from the write position after each mail.
     */
    private long                m_lDataFileSize         = 0;
    
    /**
     * Boundary written before each mail: "=_=" plus the time in milliseconds when a new file was
     * opened, read back from the file when resuming.
     */
    private String              m_Split                 = "";
    
    public String      m_ArchiveType       = ""; 
    
    public ArchiveMail(String archiveType)
    {
        m_ArchiveType = archiveType;
    }
    
    public void close()
    {
        try
        {
            
            // Null means no rollover has happened yet; the empty string lets the equals call below
            // run.
            if (m_strAlreadIndexFileName==null)
            {
                m_strAlreadIndexFileName = "";
            }
            
            // The current pair is indexed unless its digest path equals the recorded one; nothing
            // is queued when no file was ever opened.
            if (!m_strAlreadIndexFileName.equals(m_strCurDigFullFileName)&&m_strCurDigFullFileName!=null)
            {
                ArchiveFileThread aft = new ArchiveFileThread(m_strCurDigFullFileName, m_strCurDataFullFileName);
                aft.startIndex();
            }
            
            // Files are closed after the thread starts; the index thread is given paths, not these
            // handles.
            if (m_rfDig!=null) m_rfDig.close();
            if (m_rfData!=null) m_rfData.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * With bAddNew false, resumes the newest data file in the archive path's data directory, or
     * creates one when none exists. With true, creates the next numbered file. Returns with both
     * files null when the data directory is missing or cannot be listed.
     */
    public void openArchiveFile(boolean bAddNew)
    {
        String archivePath = ArchiveEngine.getArchivePath_FromSystemSet();
        String archiveDataPath = new StringBuffer(String.valueOf(archivePath)).append(SysConts.FILE_SEPARATOR).append("data").toString();
        
        File fLast = null;
        
        if (!bAddNew)
        {   
            File fDataPath = new File(archiveDataPath);
            if (!fDataPath.exists())
            {
                m_rfDig = null;
                m_rfData = null;
                return;
            }
            File[] fl = fDataPath.listFiles();
            if (fl==null) 
            {
                m_rfDig = null;
                m_rfData = null;
                return;
            }
            
            int iSize = fl.length;
            File f = null;
            String sLastName = "";
            for (int i=0;i<iSize;i++)
            {
                f = fl[i];
                
                String strName = f.getName();
                
                // Names are zero-padded to five digits, so the greatest name by string order is
                // the highest number: old00012.arcdata beats old00009.arcdata.
                if (strName.startsWith("old") && strName.endsWith(".arcdata"))
                {
                    if (sLastName.equals(""))
                    {
                        sLastName = strName;
                        fLast = f;
                    }
                    else if (strName.compareTo(sLastName)>0)
                    {
                        sLastName = strName;
                        fLast = f;
                    }
                }
            }
            if (sLastName.equals(""))
            {
                // not found
                m_rfDig = null;
                m_rfData = null;
                bAddNew = true;
            }
            else
            {
                // found
                String strNum = sLastName.substring(3, 8);
                // substring(3, 8) takes the five digits after "old", so old00012.arcdata sets
                // m_iCur to 12.
                m_iCur = Util.getInt4String(strNum);
            }
        }
        
        if (bAddNew)
        {
            // Pads the next number to five digits: m_iCur 12 becomes 13 and the name
            // old00013.arcdata. When no file exists, m_iCur goes from 0 to 1, giving
            // old00001.arcdata.
            m_iCur++;
            String strNew = new StringBuffer().append(m_iCur).toString();
            int iSize = strNew.length();
            String strZero = "";
            for (int i=0;i<(5-iSize);i++)
            {
                strZero = new StringBuffer(strZero).append("0").toString();
            }
            strNew = new StringBuffer("old").append(strZero).append(strNew).append(".arcdata").toString();
            strNew = new StringBuffer(archiveDataPath).append(SysConts.FILE_SEPARATOR).append(strNew).toString(); 
            
            fLast = new File(strNew);
            try
            {
                fLast.createNewFile();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            // A new archive file was started, so index the previous one
            m_strAlreadIndexFileName = m_strCurDigFullFileName;
            // The previous digest path is null the first time this object opens a file, so no
            // index thread starts then.
            if (m_strCurDigFullFileName!=null)
            {
                ArchiveFileThread aft = new ArchiveFileThread(m_strCurDigFullFileName, m_strCurDataFullFileName);
                aft.startIndex();
            }
        }
        
        try
        {
            // The data file is opened first; if that fails the method returns and the digest file
            // is not opened.
            m_strCurDataFileName = fLast.getName();
            m_strCurDataFullFileName = fLast.getAbsolutePath();
            m_rfData = new RandomAccessFile(fLast, "rw");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        
        try
        {
            // open dig file
            String strDig = fLast.getAbsolutePath();
            
            int iIndex = strDig.lastIndexOf(".");
            if (iIndex==-1)
            {
                m_rfData.close();
                return;
            }
            
            // The digest file shares the data file's path with the extension swapped, so
            // old00013.arcdata pairs with old00013.arcdig.
            strDig = strDig.substring(0, iIndex);
            
            strDig = new StringBuffer(strDig).append(".arcdig").toString();
            File fDig = new File(strDig);
            m_strCurDigFileName = fDig.getName();
            m_strCurDigFullFileName = fDig.getAbsolutePath();
            m_rfDig = new RandomAccessFile(strDig,"rw");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if (bAddNew)
        {
            // A new file gets a fresh boundary and starts counting from size 0.
            m_Split = new StringBuffer("=_=").append(System.currentTimeMillis()).toString();
            m_lDataFileSize = 0;
        }
        else
        {
            // read split
            LongObj lObj = new LongObj();
            ByteBuffer bb = new ByteBuffer();
            byte[] temp_bs = new byte[2048];
            
            try
            {
                // Each record begins with CRLF, the boundary, then CRLF, so the file opens with an
                // empty line and the boundary is on the second line. After reading it, the pointer
                // returns to the end for appending.
                long l = m_rfData.length();
                m_rfData.seek(0);
                
                byte[] bs = ReadLineInput.ReadLine(m_rfData, false, lObj, bb, temp_bs);
                bs = ReadLineInput.ReadLine(m_rfData, false, lObj, bb, temp_bs);
                m_rfData.seek(l);
                m_lDataFileSize = m_rfData.length();
                m_Split = new String(bs);
            }
            catch (Exception ee)
            {
                ee.printStackTrace();
            }
            
            try
            {
                long l = m_rfDig.length();
                // The digest file is also moved to its end so new lines append.
                m_rfDig.seek(l);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public boolean checkArachiveChange(long iCurFileSize)
    {
        // The check fires when current size plus incoming mail plus 256 bytes reaches the
        // configured limit. For example, 1000 + 500 + 256 = 1756 rolls over under a limit of 1700
        // but not under 2000.
        long ulF = m_lDataFileSize + iCurFileSize + 256;
            
        if (ulF >= ServerConf.l_ARCHIVE_FILE_SIZE)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public int archiveMail(String strTo, String strSenderUsername, String strMailFile, String strMessageId, int iRcptorSend)
    {   
        // check file size
        File f = new File(strMailFile);
        // File.length gives 0 for a missing file, so such a mail counts as 0 bytes in the size
        // check.
        long lSize = f.length();
        // check is need to change 
        if (checkArachiveChange(lSize))
        {
            openArchiveFile(true);
        }
        
        // Nothing is written when no data file could be opened.
        if (m_rfData == null)
        {
            return 0;
        }
        
        long lStart = 0;
        try
        {
            String strSplit = new StringBuffer("\r\n").append(m_Split).append("\r\n").toString();
            m_rfData.write(strSplit.getBytes());
            // lStart is taken after the boundary, so the digest offsets cover only the mail bytes.
            // With a 13-digit millisecond value the boundary takes 20 bytes, so a first 1500-byte
            // mail in a new file spans 20 to 1520.
            lStart = m_rfData.getFilePointer();
            
            // write to dat
            Util.copyFile(strMailFile, m_rfData, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        long lEnd = 0;
        try
        {
            lEnd = m_rfData.getFilePointer();
            // Because writes append, the end pointer is the file size used by the next rollover
            // check.
            m_lDataFileSize = lEnd;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        // write to dig
        long l = System.currentTimeMillis()/1000;
        // Digest line: iRcptorSend, recipient, sender, time in Unix seconds, message id, start and
        // end offsets, separated by colons and ended with CRLF.
        String strDig = new StringBuffer()
                .append(iRcptorSend).append(":")
                .append(strTo).append(":")
                .append(strSenderUsername).append(":")
                .append(l).append(":")
                .append(strMessageId).append(":")
                .append(lStart).append(":")
                .append(lEnd)
                .append("\r\n").toString();
        
        try
        {
            m_rfDig.write(strDig.getBytes());
        }
        catch (Exception e)
        {   
            e.printStackTrace();
        }
        
        return 0;
    }
}
