/*
 * Each worker loops forever. It waits through SearchWriterAdmin, takes a SearchWriter, and applies
 * every queued SearchAction for that account to Engine.m_LIndexServer as an add or a delete. It
 * then calls doneWriter.
 */
package dorvetix.search.server;

import dorvetix.search.Engine;

public class WriterThread extends Thread
{
	public void run()
	{
		while (true)
		{
			try
			{
				SearchWriterAdmin.waitWriter();
				SearchWriter sw = SearchWriterAdmin.getSearchWriter();

				if (sw != null)
				{
					int itest = 0;
					while (true)
					{
						// Actions with a null doc or null fields are skipped; a failing index call
						// is printed and draining continues.
						SearchAction sa = SearchServer.getSearchAction(sw.m_Useraccount);
						if (sa == null)
							break;
						if (sa.m_iActionType == sa.ActionType_Add)
						{
							if (sa.m_doc != null)
							{
								try
								{
									Engine.m_LIndexServer.addDoc(sa.m_Useraccount,sa.m_doc);
								}
								catch (Exception we)
								{
									we.printStackTrace();
								}

							}
						}
						else if (sa.m_iActionType == sa.ActionType_Delete)
						{
							if (sa.m_fields != null)
							{
							   try
                        {
									Engine.m_LIndexServer.deleteDoc(sa.m_Useraccount, sa.m_fields);
                        }
                        catch (Exception we)
                        {
                        	we.printStackTrace();
                        }
							}
						}
						itest++;
					}
					SearchWriterAdmin.doneWriter(sw.m_Useraccount);
				}
			}
			catch (Exception e)
			{
				// Catching here keeps the worker alive after any error.
				e.printStackTrace();
			}
		}
	}
}
