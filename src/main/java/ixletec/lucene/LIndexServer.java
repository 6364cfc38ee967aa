/*
 * Maintains full-text indexes, one per string key, on top of a pool of index writers, and serves
 * adds, deletes, commits and paged searches against them. Each write call borrows the key's writer
 * from the pool and hands it back with releaseWriter, so every getTMIndexWriter must be paired
 * with a release. Searches commit the key's pooled writer first, then open a fresh reader on the
 * directory the pool's path resolver gives for that key. If a search throws, the index directory
 * is checked and repaired once and the search is run again. The pool is the only state the methods
 * share.
 */
package ixletec.lucene;

import java.io.File;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.FSDirectory;

import ixletec.log.ILog;
import ixletec.log.SessionIDAdmin;
import ixletec.lucene.pool.IGetDirPath;
import ixletec.lucene.pool.TMIndexWriter;
import ixletec.lucene.pool.TMIndexWriterPool;

public class LIndexServer
{
    
    /**
     * These values are handed to the pool by value in the constructor; assigning the public fields
     * later does not change the pool's behaviour.
     */
    public String m_searchName="";
    public int m_maxSize=5;
    public long m_keepAlive=1800000;
    public long m_autoCommit=120000;
    public ILog m_log=null;
    /**
     * Owned by this server and used by every read and write; it can be replaced through
     * setM_TMIndexWriterPool.
     */
    private TMIndexWriterPool m_TMIndexWriterPool=null;
    /**
     * Kept for reference only; both search methods resolve paths through the pool's own
     * m_IGetDirPath rather than this field.
     */
    private IGetDirPath m_IGetDirPath=null;

    public LIndexServer(String searchName,int maxSize,long keepAlive,long autoCommit,IGetDirPath iGetDirPath,ILog log)
    {
        m_searchName=searchName;
        m_maxSize=maxSize;
        m_keepAlive=keepAlive;
        m_autoCommit=autoCommit;
        m_log=log;
        m_IGetDirPath=iGetDirPath;    
        // The pool is created with the same arguments, so its size, idle timeout and auto-commit
        // interval match the fields above.
        m_TMIndexWriterPool=new TMIndexWriterPool(  maxSize,keepAlive,autoCommit,m_IGetDirPath,log);
    }
    
    /**
     * Delegates to the pool's remove for this key and returns whatever that call returns.
     */
    public int closeIndexWriter(String key)
    {
        return m_TMIndexWriterPool.remove( key);
    }


    /**
     * Converts the IndexDoc and adds it through the pooled writer without committing, so it
     * becomes visible only after a later commit (a search commits first). If the pool yields no
     * writer, nothing is added or released.
     */
    public int addDoc( String key,IndexDoc iDoc)
    {
        int iResult=0;
        TMIndexWriter tmWriter=m_TMIndexWriterPool.getTMIndexWriter(key);            
        if (tmWriter!=null)
        {
            IndexWriter iw=tmWriter.getIndexWriter();
            
            try
            {
                
                Document ldoc=iDoc.toLuceneDoc();
                iw.addDocument(ldoc);

            }
            catch(Exception e)
            {
                e.printStackTrace();      
                if (this.m_log!=null)
                {
                    m_log.log(SessionIDAdmin.getSessionID(), 1, 234169, e);
                }
            }  
            // Placed after the try/catch so the writer goes back to the pool even when conversion
            // or addDocument throws.
            tmWriter.releaseWriter();
        }
        return iResult;
    }

    public IndexDoc getIndexDoc( String key,IndexField f)
    {
        IndexDoc doc=null;
   
        return doc;        
    }

    /**
     * Each field is turned into a term, and every document matching any of the terms is deleted,
     * with one commit after all of them. If any conversion or delete throws, the remaining terms
     * and the commit are skipped. With a null array, the writer is borrowed and released without
     * deleting anything.
     */
    public int deleteDoc( String key,IndexField[] f)
    {
        int iResult=0;
        TMIndexWriter tmWriter=m_TMIndexWriterPool.getTMIndexWriter(key);            
        if (tmWriter!=null&&f!=null)
        {
            IndexWriter iw=tmWriter.getIndexWriter();
            try
            {
                Term t; 
                for (int i=0;i<f.length;i++)
                {
                    t=f[i].toTerm();
                    iw.deleteDocuments(t);
                }

                iw.commit();
            }
            catch(Exception e)
            {
                e.printStackTrace();      
                if (this.m_log!=null)
                {
                    m_log.log(SessionIDAdmin.getSessionID(), 1, 234168, e);
                }
            }  
        }
        // Checked separately from the block above because a writer is also acquired when f is
        // null, and it must still be released.
        if (tmWriter!=null)
        {
            tmWriter.releaseWriter();
        }
        return iResult;        
    }

    /**
     * Borrows the key's writer, commits its pending changes and releases it; exceptions are logged
     * and do not prevent the release.
     */
    public int expungeDeletes( String key)
    {
        int iResult=0;

        TMIndexWriter tmWriter=m_TMIndexWriterPool.getTMIndexWriter(key);            
        if (tmWriter!=null)
        {
            try
            {
                IndexWriter iw=tmWriter.getIndexWriter();

                iw.commit();
                   
            }
            catch(Exception e)
            {
                e.printStackTrace();
                if (this.m_log!=null)
                {
                    m_log.log(SessionIDAdmin.getSessionID(), 1, 234167, e);
                }            
            } 
            tmWriter.releaseWriter();            
        }

        return iResult;        
    }

    /**
     * Commits through the pool by key; any exception is swallowed, so callers cannot tell whether
     * the commit happened.
     */
    public void commitIndex( String key)
    {
         try
         {
             m_TMIndexWriterPool.commit(key);
         }
         catch(Exception e)
         {
             
         }
    }
    
    
    /**
     * Returns one page of hits sorted by sortField in descending string order. For example, with
     * iStartDoc=10, iDocsPerPage=5 and iGetPages=0, the page count becomes 1000, the top 5000 hits
     * are fetched, indexes 0 to 9 are skipped, 10 to 14 are collected, and the loop stops at i=15.
     * m_end is then 15 and m_length is the full hit count.
     */
    public IndexResultSet search( String key,IndexQuery query,String sortField,int iStartDoc,int iDocsPerPage,int iGetPages)
    {
        IndexResultSet irs=new IndexResultSet();
        // Resolved once, before the loop, because both the reader and the repair step use this
        // path.
        String strIndexPath=m_TMIndexWriterPool.m_IGetDirPath.getDirPath(key);
        boolean bExefix=false;
        IndexReader reader=null;
        // retries once after trying to repair a broken index
        while (true)
        try
        {
            // Committing first makes documents just added through the pooled writer visible to the
            // reader opened next.
            this.m_TMIndexWriterPool.commit(key);
            
            reader = IndexReader.open(FSDirectory.open(  new File(strIndexPath) ));
            IndexSearcher searcher = new IndexSearcher(reader);
            TopDocs results = null;
             
            // The third SortField argument is the reverse flag, so larger string values come
            // first.
            Sort sort=new Sort(
                            new SortField(
                                sortField, SortField.STRING, true
                            )
                          );
           String strSearchQueue=query.m_boolquery.toString();
            if (m_log!=null)
            {
                m_log.log(SessionIDAdmin.getSessionID(),4 , 23412, "search queue:"+strSearchQueue);
            }            
            
            // Defaults are written back into the parameters, so a retry after a repair sees the
            // already-adjusted values.
            if (iGetPages<=0)
            {
                iGetPages=1000;
            }
            
            if (iDocsPerPage<=0)
            {
                iDocsPerPage=3;
            }
            
            TopFieldDocs docs=null;
            
            // When the query carries a range filter it restricts the hits; otherwise only the
            // boolean query is used.
            if (query.m_rangefilter==null)
            {
                docs=searcher.search(query.m_boolquery,  iGetPages*iDocsPerPage, sort);
            }
            else
            {
                docs=searcher.search(query.m_boolquery, query.m_rangefilter, iGetPages*iDocsPerPage, sort);
            }

            ScoreDoc[] hits = docs.scoreDocs;
            int numTotalHits = docs.totalHits;

            // At most iGetPages*iDocsPerPage hits are returned, so a page beyond that limit comes
            // back empty even when totalHits is larger.
            int iSize=Math.min(numTotalHits, hits.length);
            int i=0;
            for (i=0;i<iSize;i++)
            {
                if ( i<iStartDoc)
                {
                    continue;
                }
                if ( i>=iStartDoc+iDocsPerPage)
                {
                    break;
                }

                Document doc = searcher.doc(hits[i].doc);
                IndexDoc idoc=IndexDoc.luceneDoc2IndexDoc(doc);
                irs.m_alDoc.add(idoc);

            }
            irs.m_start=iStartDoc;
            irs.m_length=numTotalHits;
            // If fewer hits exist than the page needs, i stops at iSize. For example, with 12 hits
            // and a start of 10, m_end is 12.
            irs.m_end=i;
            break;
        }
        catch(Exception e)
        {
            if (this.m_log!=null)
            {
                this.m_log.log(SessionIDAdmin.getSessionID(), 1, 23421, e);                 
            }

            // Repair is attempted only once and only when the directory exists.
            // CheckIndex.fixIndex drops broken segments along with their documents, and the
            // continue then reruns the whole search.
            if (bExefix==false)
            {
                  File f=new File(strIndexPath);            
                  if (f.exists())
                  {
                      try
                      {
                          if (this.m_log!=null)
                          {
                              this.m_log.log(SessionIDAdmin.getSessionID(), 2, 23422, "fixing index:"+strIndexPath);                 
                          }
                          org.apache.lucene.index.CheckIndex ci=new org.apache.lucene.index.CheckIndex(FSDirectory.open(new File(strIndexPath)));
                          org.apache.lucene.index.CheckIndex.Status st=ci.checkIndex();
                          ci.fixIndex(st);
                          bExefix=true;
                          continue;
                      }
                      catch(Exception ee)
                      {
                          if (this.m_log!=null)
                          {
                             this.m_log.log(SessionIDAdmin.getSessionID(), 1, 23423, ee);                 
                          }
                          ee.printStackTrace();
                      }
                      
                  }  
            }

            // Reached on a second failure, a failed repair or a missing directory; the result set
            // is returned as filled so far, possibly empty.
            e.printStackTrace();
            break;
        } 
        try
        {
            // Closes only the reader from the last attempt; close errors are ignored.
            if (reader!=null)
            {
                reader.close();
            }
        }
        catch(Exception e)
        {
            
        }

        return irs;
        
    }


    /**
     * Same flow as search, but hits come in relevance order from an arbitrary Lucene Query, with
     * no sort field or range filter.
     */
    public IndexResultSet searchDoc( String key,Query query,int iStartDoc,int iDocsPerPage,int iGetPages)
    {
        IndexResultSet irs=new IndexResultSet();
        String strIndexPath=m_TMIndexWriterPool.m_IGetDirPath.getDirPath(key);        
        boolean bExefix=false;
        IndexReader reader=null;
        // retries once after trying to repair a broken index
        while (true)
            try
            {
                this.m_TMIndexWriterPool.commit(key);
                
                reader = IndexReader.open(FSDirectory.open( new File(strIndexPath) ));
                IndexSearcher searcher = new IndexSearcher(reader);
                TopDocs results = null;
    
                if (iGetPages<=0)
                {
                    iGetPages=1000;
                }
                
                if (iDocsPerPage<=0)
                {
                    iDocsPerPage=3;
                }
                
                results = searcher.search(query, iGetPages*iDocsPerPage);
                
                ScoreDoc[] hits = results.scoreDocs;
                int numTotalHits = results.totalHits;
                
                int iSize=Math.min(numTotalHits, hits.length);
                int i=0;
                for (i=0;i<iSize;i++)
                {
                    if ( i<iStartDoc)
                    {
                        continue;
                    }
                    if ( i>=iStartDoc+iDocsPerPage)
                    {
                        break;
                    }
    
                    Document doc = searcher.doc(hits[i].doc);
                    IndexDoc idoc=IndexDoc.luceneDoc2IndexDoc(doc);
                    irs.m_alDoc.add(idoc);
    
                }
                irs.m_start=iStartDoc;
                irs.m_length=numTotalHits;
                irs.m_end=i;
                break;
            }
            catch(Exception e)
            {
                if (this.m_log!=null)
                {
                    this.m_log.log(SessionIDAdmin.getSessionID(), 1, 23421, e);                 
                }
    
                if (bExefix==false)
                {
                      File f=new File(strIndexPath);            
                      if (f.exists())
                      {
                          try
                          {
                              if (this.m_log!=null)
                              {
                                  // Uses different log codes from search so failures of the two
                                  // methods can be told apart.
                                  this.m_log.log(SessionIDAdmin.getSessionID(), 2, 1311141437, "fixing index:"+strIndexPath);                 
                              }
                              org.apache.lucene.index.CheckIndex ci=new org.apache.lucene.index.CheckIndex(FSDirectory.open(new File(strIndexPath)));
                              org.apache.lucene.index.CheckIndex.Status st=ci.checkIndex();
                              ci.fixIndex(st);
                              bExefix=true;
                              continue;
                          }
                          catch(Exception ee)
                          {
                              if (this.m_log!=null)
                              {
                                 this.m_log.log(SessionIDAdmin.getSessionID(), 1, 1311141438, ee);                 
                              }
                              ee.printStackTrace();
                          }
                          
                      }  
                }
    
                e.printStackTrace();
                break;
            }
        try
        {
            if (reader!=null)
            {
                reader.close();
            }
        }
        catch(Exception e)
        {
            
        } 
        
        return irs;        
    }    
    

	public TMIndexWriterPool getM_TMIndexWriterPool() {
		return m_TMIndexWriterPool;
	}

	/**
	 * Swaps the pool that every later call in this class uses.
	 */
	public void setM_TMIndexWriterPool(TMIndexWriterPool m_TMIndexWriterPool) {
		this.m_TMIndexWriterPool = m_TMIndexWriterPool;
	}

}
