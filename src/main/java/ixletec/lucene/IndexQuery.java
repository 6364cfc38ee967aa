/*
 * Builds a Lucene BooleanQuery step by step from parsed text, exact terms and nested IndexQuery
 * objects, and keeps an optional term-range filter beside it. Each add method puts one clause into
 * m_boolquery as SHOULD or MUST and raises the condition count. addParentTermQuery instead wraps
 * everything added so far, so the order of calls decides the nesting.
 */
package ixletec.lucene;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeFilter;
import org.apache.lucene.util.Version;

public class IndexQuery {
	Analyzer analyzer = new CJKAnalyzer(Version.LUCENE_24);
	/**
	 * Accumulates every clause; addParentTermQuery replaces it with a new outer query.
	 */
	BooleanQuery m_boolquery = new BooleanQuery();
	/**
	 * Held separately and never added to m_boolquery; stays null until a call gives both range
	 * bounds.
	 */
	TermRangeFilter m_rangefilter = null;

	public static final int QUERY_SHOULD = 0;
	public static final int QUERY_MUST = 1;

	/**
	 * Counts clauses actually added; calls skipped for empty values leave it unchanged, so 0 means
	 * no condition was added.
	 */
	private int m_iConds = 0;

	public IndexQuery() {
	}

	/**
	 * The value is parsed twice, with the LUCENE_24 and LUCENE_36 CJK analyzers, and either parse
	 * may match. Under MUST the pair is wrapped so one of them must match. Empty values are
	 * skipped and not counted. A value the parser refuses is thrown, not left out.
	 */
	public void addQuery(String name, String value, int iType) throws Exception {
		if (value == null || value.equals(""))
			return;

		try {
			QueryParser qp = null;
			qp = new QueryParser(Version.LUCENE_24, name, analyzer);
			// With AND as the default operator, a value such as red car requires every term, not
			// just any one of them.
			qp.setDefaultOperator(QueryParser.Operator.AND);
			Query queryContent = qp.parse(value);
			// SHOULD adds the two parses as two separate optional clauses of the outer query.
			if (iType == QUERY_SHOULD) {
				QueryParser qp2 = new QueryParser(Version.LUCENE_36, name, new CJKAnalyzer(Version.LUCENE_36));
				qp2.setDefaultOperator(QueryParser.Operator.AND);
				Query queryContent2 = qp2.parse(value);
				m_boolquery.add(queryContent, BooleanClause.Occur.SHOULD);
				m_boolquery.add(queryContent2, BooleanClause.Occur.SHOULD);
			} else {
				QueryParser qp2 = new QueryParser(Version.LUCENE_36, name, new CJKAnalyzer(Version.LUCENE_36));
				qp2.setDefaultOperator(QueryParser.Operator.AND);
				Query queryContent2 = qp2.parse(value);
				IndexQuery iq2 = new IndexQuery();
				BooleanQuery m_boolquery2 = new BooleanQuery();
				m_boolquery2.add(queryContent, BooleanClause.Occur.SHOULD);
				m_boolquery2.add(queryContent2, BooleanClause.Occur.SHOULD);
				m_boolquery.add(m_boolquery2, BooleanClause.Occur.MUST);
			}
			m_iConds++;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public int getConds(){
		return m_iConds;
	}

	/**
	 * The whole boolean query of iq becomes one nested clause; a null iq is ignored and not
	 * counted.
	 */
	public void addQuery(IndexQuery iq, int iType) {
		if (iq == null)
			return;
		try {
			if (iType == QUERY_SHOULD) {
				m_boolquery.add(iq.m_boolquery, BooleanClause.Occur.SHOULD);
			} else {
				m_boolquery.add(iq.m_boolquery, BooleanClause.Occur.MUST);
			}
			m_iConds++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The value is not analyzed, so it must equal the indexed token exactly, which suits fields
	 * indexed as NOT_ANALYZED.
	 */
	public void addTermQuery(String name, String value, int iType) {
		if (value == null || value.equals(""))
			return;

		try {
			Term aTerm = new Term(name, value);
			TermQuery tq = new TermQuery(aTerm);

			if (iType == QUERY_SHOULD) {
				m_boolquery.add(tq, BooleanClause.Occur.SHOULD);
			} else {
				m_boolquery.add(tq, BooleanClause.Occur.MUST);
			}

			m_iConds++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: with Q built so far, iType1 MUST and iType2 MUST give a new query +term +Q. Clauses
	 * added afterwards sit beside these two rather than inside Q.
	 */
	public void addParentTermQuery(String name, String value, int iType1, int iType2) {
		if (value == null || value.equals(""))
			return;

		try {
			BooleanQuery boolquery = new BooleanQuery();

			Term aTerm = new Term(name, value);
			TermQuery tq = new TermQuery(aTerm);

			if (iType1 == QUERY_SHOULD) {
				boolquery.add(tq, BooleanClause.Occur.SHOULD);
			} else {
				boolquery.add(tq, BooleanClause.Occur.MUST);
			}

			if (iType2 == QUERY_SHOULD) {
				boolquery.add(m_boolquery, BooleanClause.Occur.SHOULD);
			} else {
				boolquery.add(m_boolquery, BooleanClause.Occur.MUST);
			}
			m_boolquery = boolquery;
			m_iConds++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both bounds are required; if either is empty the call does nothing and any earlier filter
	 * stays, otherwise a later call replaces the filter.
	 */
	public void addTermRangQuery(String field, String lowerTerm, String upperTerm, boolean includeLower, boolean includeUpper) {
		if (lowerTerm == null || lowerTerm.equals(""))
			return;
		if (upperTerm == null || upperTerm.equals(""))
			return;

		try {
			m_rangefilter = new TermRangeFilter(field, lowerTerm, upperTerm, includeLower, includeUpper);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
