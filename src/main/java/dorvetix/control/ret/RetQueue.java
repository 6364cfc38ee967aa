package dorvetix.control.ret;

/**
 * One page of a list read from a server (sessions, queues, threads): the rows as text
 * (sbReturn, one row a line, fields separated by tabs), the return code, the position of the
 * page and the length of the whole list.
 */
public class RetQueue {
	public int iRet = 0;
	public String sbReturn = "";
	/**
	 * These place this page within the whole list. Example: rows 20 to 29 of 95 give 20, 10 and
	 * 95.
	 */
	public int iStartIndex = 0;
	public int iCurLen = 0;
	public int iTotalLen = 0;
}
