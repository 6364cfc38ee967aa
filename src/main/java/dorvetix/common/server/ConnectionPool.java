/*
 * Keeps idle Connection workers in a list. The constructor starts size workers; getConnection
 * blocks until one is idle and removes the oldest; returnConnection puts one back and wakes
 * waiting callers.
 */
package dorvetix.common.server;

import java.util.LinkedList;
import java.util.List;

public class ConnectionPool {
	private List pool = new LinkedList();
	private int size = 0;
	private int i_test = 0;
	public ConnectionPool(int size, ServerManager servermanager){
		this.size = size;
		initPool(servermanager);
	}
	
	public void initPool(ServerManager servermanager){
		Connection conn = null;
		for(int i = 0; i < size; i ++){
			conn = new Connection(servermanager, this);
			conn.start();
			pool.add(conn);
		}
	}

	public void returnConnection(Connection conn){
		synchronized(pool){
			pool.add(conn);
			pool.notifyAll();
			i_test ++;
		}
	}

	public Connection getConnection(){
		Connection conn = null;
		synchronized(pool){
			while(pool.isEmpty()){
				try{ 
					pool.wait();
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
			
			conn = (Connection)pool.remove(0);
			i_test --;
			return conn;
		}
	}
}
