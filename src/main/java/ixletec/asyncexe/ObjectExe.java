/*
 * A queued unit of work that calls a named public method on an object when the pool runs it. The
 * method is looked up by the exact runtime classes of the arguments, so an int parameter is not
 * matched by an Integer argument. Errors in lookup or invocation are printed, not rethrown.
 * compare and isSameName always return false, so the pool never treats two instances as the same.
 */
package ixletec.asyncexe;

import java.lang.reflect.Method;

import dorvetix.threadpool.ThreadRun;

public class ObjectExe implements ThreadRun{

	Object m_object;
	String m_methodName;
	Object[] m_params;
	public ObjectExe(Object object,String methodName,Object[] params)
	{
		m_object = object;
		m_methodName = methodName;
		m_params = params;
	}
	@Override
	public boolean compare(ThreadRun tr){return false;}
	@Override
	public boolean isSameName(ThreadRun tr){return false;}
	@Override
	public String getKey()
	{
		// For example, method "run" on class a.B gives "AsyncExe:a.B*run".
		return "AsyncExe:"+m_object.getClass().getCanonicalName()+"*"+m_methodName;
	}
	@Override
	public void run() 
	{
		// null arguments are looked up as String parameters
		Class[] param_clss = new Class[m_params.length];
		for ( int i = 0; i < m_params.length; i++ )
		{
			if ( m_params[i] == null )
				param_clss[i] = String.class;
			else
				param_clss[i] = m_params[i].getClass();
		}
		try 
		{
			Method setMethod = m_object.getClass().getMethod(m_methodName, param_clss);
			setMethod.invoke(m_object, m_params);
		}catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

}
