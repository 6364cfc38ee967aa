package dorvetix.archive;

/**
 * Runs the indexing of one finished archive pair (digest file and data file) on its own thread,
 * indexing it into the system archive item from offset 0.
 */
public class ArchiveFileThread extends Thread
{
    private String          m_digFileName     = null;
    private String          m_dataFileName    = null;
    
    public ArchiveFileThread(String digFileName, String dataFileName)
    {
        m_digFileName = digFileName;
        m_dataFileName = dataFileName;
    }
    
    public void startIndex()
    {
        try
        {
            // Thread.start throws if this thread was already started, so each instance can index
            // only once.
            start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public void run()
    {
        ArchiveEngine.processArchiveFile((ArchiveItem) ArchiveEngine.m_alArchiveItmes.get(0), m_digFileName, m_dataFileName, 0, false, null);
    }
}
