/*
 * Data holder for one queued index write: type 1 adds m_doc, type 2 deletes the documents matched
 * by m_fields, for m_Useraccount.
 */
package dorvetix.search.server;

import dorvetix.web.UserInfo;
import ixletec.lucene.IndexDoc;
import ixletec.lucene.IndexField;

/**
 * 一个排队的索引写入任务：添加文档或按字段删除文档
 */
public class SearchAction
{
	public final int ActionType_Add = 1;
	public final int ActionType_Delete = 2;

	public int m_iActionType = 0;
	public UserInfo m_userinfo = null;
	public String m_Useraccount = null;
	public IndexDoc m_doc = null;
	public IndexField[] m_fields = null;
}
