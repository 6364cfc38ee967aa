/*
 * Handles "listwriter". It reads the writer table of the pool held by Engine.m_LIndexServer and
 * prints each key, labelled as a user, between a start line and an end line. The table is only
 * read: no writer is opened or closed here.
 */
package dorvetix.search.aloneserver.cmd.normal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import dorvetix.search.Engine;

import ixletec.jsonserver.NormalCommand;
import ixletec.lucene.pool.TMIndexWriter;
import ixletec.lucene.pool.TMIndexWriterPool;

/**
 * list pool索引池
 */
public class ListPoolWriterCmd implements NormalCommand {

	public static String m_CmdName = "listwriter";

	public int process(InputStream in, OutputStream out, String[] params) {
		try {
			out.write("200 start to listwriter  \r\n".getBytes());
			TMIndexWriterPool writerPool = Engine.m_LIndexServer.getM_TMIndexWriterPool();
			if(writerPool!=null){
				Hashtable writerTable = writerPool.writerTable;
				// Hashtable enumeration order is not specified, so the listing has no fixed order
				// from one call to the next.
				Enumeration keys = writerTable.keys();
				String key = null;
				int num = 0;
				TMIndexWriter tmWriter = null;
				while(keys.hasMoreElements()){
					key=(String)keys.nextElement();
					tmWriter = (TMIndexWriter)writerTable.get(key);
					if(tmWriter!=null){
						out.write(("200 listwriter user="+key+" \r\n").getBytes());
					}
					// num counts every key enumerated, whether or not a line was printed for it.
					// The size line therefore reports the keys seen during this walk, not a value
					// read from the table.
					num++;
				}
				out.write(("200 wirter pool size="+num+" \r\n").getBytes());
			}else{
				out.write("500 wirter pool is null  \r\n".getBytes());
			}
			out.write("200 end to listwriter  \r\n".getBytes());
		} catch (Exception e) {
			// Any exception ends the listing with a 500 line carrying its message, and the end
			// line is not written.
			e.printStackTrace();
			try {
				out.write(("500 error to listwriter error="+e.getMessage()+" \r\n").getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		return 0;
	}

	
}
