package dorvetix.mailindex.mailstore.daldazo;

/**
 * Running figures of the DaldaZo index-store server (its "getruninfo" answer).
 */
public class DaldaZoRunInfo {
	public int iMessageTotalStore = 0;
	public int iMessageTotalConn = 0;
	public int iTraceTotalStore = 0;
	public int iRuningthreads = 0;
	public int iIdelthreads = 0;
	public int iFailqueuenum = 0;
	public int iAsyncqueuenum = 0;
	public int iTotalCacheSize = 0;
	public int iTotalMsgCacheSize = 0;
	public int iDBUsedMemory = 0;
	public String sVersion = "";
}
