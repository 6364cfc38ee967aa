/*
 * Creates a fixed number of Connection threads at construction, starts them and keeps the idle
 * ones in a list. getConnection takes the first idle connection and waits while none is free, and
 * returnConnection puts one back and wakes any waiting callers.
 */
package ixletec.socketserver;

import java.util.LinkedList;
import java.util.List;

public class ConnectionPool
{
	

	private List pool = new LinkedList();//连接对象池
	
	private int size = 0;			//工作连接个数

	private int i_test = 0;			//调试

	public ConnectionPool(int size,ServerManager servermanager)
	{
		this.size =size;
		this.initPool(servermanager);
		
	} 

	
	public void initPool(ServerManager servermanager)
	{
		Connection conn = null;	//连接对象

		for (int i = 0; i < this.size; i++)
		{
			conn = new Connection(servermanager,this);
			conn.start();
			this.pool.add(conn);
		}
	}	

    public void returnConnection(Connection conn)
    {
		synchronized (this.pool)
		{
			/* 将使用完毕的连接归还到连接池 */
		    this.pool.add(conn);
			this.pool.notifyAll();		//连接池池状态发生改变
			this.i_test = this.i_test + 1;
			
		}
    }
	
    public Connection getConnection()
    {
		/*
		 *此方法需要同步，防止产生多个线程相互干预
		 */
		 Connection conn = null;
		
		synchronized (this.pool)
		{
			//如果没有空闲连接可用，则等待
			while (this.pool.isEmpty())
			{ 
				try
				{
					// Waiting in 500 ms slices and then rechecking means a caller notices a
					// returned connection within half a second even if a notify is missed.
					this.pool.wait(500);
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}

			}

			//正常情况从空闲连接池中返回一个连接
			conn = (Connection) this.pool.remove(0);
			this.i_test = this.i_test - 1;
			return conn;
		}//对象池同步end
    	
    } 

}
