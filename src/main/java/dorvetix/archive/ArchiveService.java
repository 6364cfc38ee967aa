/*
 * Runs the web side of the mail archive: keyword and field searches over a Lucene index, viewing
 * one archived message, and copying archived messages back into user mailboxes. Every handler
 * first resolves the MailSession and UserInfo and stops with an info page if either is missing.
 * Each handler then goes through search(), which opens the index under
 * ArchiveEngine.getArchivePath()/index, runs a BooleanQuery and returns an ArchiveSearchResultSet.
 * An archived message is addressed by a data file name plus a start and end byte offset, written
 * "f:start:end" in the index and "f_start_end" in message ids. The view, recover and move handlers
 * first look that key up through search(). They then copy that byte range out of the archive data
 * directory into a temp file before opening or delivering it.
 */
package dorvetix.archive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RangeFilter;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;

import dorvetix.ajax.util.AjaxUtil;
import dorvetix.info.XInfo;
import dorvetix.log.Log;
import dorvetix.mime.Message;
import dorvetix.search.TMHighlighter;
import dorvetix.util.SysConts;
import dorvetix.util.Util;
import dorvetix.web.MailMain;
import dorvetix.web.MailSession;
import dorvetix.web.MessageAdmin;
import dorvetix.web.UserInfo;
import dorvetix.web.WebUtil;

/**
 * class reason : archive search service class on web
 */
public class ArchiveService {

	/**
	 * One analyzer is shared by every method, both to parse query strings and to split the simple
	 * query into highlight tokens, so the highlighted terms are cut the same way as the searched
	 * terms.
	 */
	private static Analyzer analyzer = new StandardAnalyzer();

	/**
	 * Maps the stored archive type code to a display label from the session's resources: "0" gives
	 * the recipient label, "1" the sender label, and any other code gives null. archivetype must
	 * not be null, since equals is called on it.
	 */
	public static String getShowArchivtype(MailSession ms, String archivetype) {
		String strRet = null;
		if (archivetype.equals("0"))
			strRet = ms.resource.getString("setting.archive.archivetype.rcpt");
		else if (archivetype.equals("1"))
			strRet = ms.resource.getString("setting.archive.archivetype.send");
		return strRet;
	}

	/**
	 * Handles both search forms and sends the browser to archivesearchresult.jsp. With bAdvanced
	 * the request fields are collected into a Hashtable; otherwise a single query string is read.
	 * Either way, search() fills the "searchresult" session attribute that the JSP reads.
	 */
	public static void service(HttpServletRequest request,
			HttpServletResponse response, boolean bAdvanced)
			throws ServletException, IOException {
		String session_id = null;

		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}
		
		// add log info to "0" log file
		MailMain.s_log.log("0", Log.LOG_LEV_LOWLEVEL, 19000,
				new StringBuffer().append(userinfo.getUid()).append("@").append(
						userinfo.domain).append(" search archive")
						.toString());

		String prefix = ms.temp_path;
		String tempBase = new StringBuffer().append(prefix).append(
				SysConts.FILE_SEPARATOR).append(userinfo.getUid()).append("@")
				.append(userinfo.domain).toString();
		File file = new File(tempBase);
		if ((!file.exists()) || (!file.isDirectory()))
			file.mkdir();

		tempBase = new StringBuffer().append(tempBase).append(
				SysConts.FILE_SEPARATOR).append("search").toString();
		file = new File(tempBase);
		if ((!file.exists()) || (!file.isDirectory()))
			file.mkdir();

		// A missing subtype becomes "" so the equals checks below need no null guard.
		String subtype = request.getParameter("subtype");
		if (subtype == null)
			subtype = "";
		String strQuery = "";
		int iStart = 0;

		Hashtable hsParam = null;
		if (bAdvanced) {
			if (subtype.equals("pagesearch")) {
				String strStart = request.getParameter("start");
				// A missing or non-numeric start throws from parseInt and falls back to offset 0,
				// the first page.
				try {
					iStart = Integer.parseInt(strStart);
				} catch (Exception e) {
					iStart = 0;
				}
			}

			// Only non-empty fields are put into hsParam, so search() adds a clause just for what
			// the user filled in. Free-text fields go through formatRequest for charset conversion
			// first; an empty result after conversion is treated as not given.
			hsParam = new Hashtable();
			String subject = request.getParameter("subject");
			subject = Util.formatRequest(subject, MailMain.s_os,
					SysConts.New_InCharSet);
			if (subject == null)
				subject = "";
			if (!subject.equals(""))
				hsParam.put("subject", subject);

			String sender = request.getParameter("sender");
			sender = Util.formatRequest(sender, MailMain.s_os,
					SysConts.New_InCharSet);
			if (sender == null)
				sender = "";
			if (!sender.equals(""))
				hsParam.put("sender", sender);

			String rcpt = request.getParameter("rcpt");
			rcpt = Util.formatRequest(rcpt, MailMain.s_os,
					SysConts.New_InCharSet);
			if (rcpt == null)
				rcpt = "";
			if (!rcpt.equals(""))
				hsParam.put("rcpt", rcpt);

			String realto = request.getParameter("realto");
			realto = Util.formatRequest(realto, MailMain.s_os,
					SysConts.New_InCharSet);
			if (realto == null)
				realto = "";
			if (!realto.equals(""))
				hsParam.put("realto", realto);

			String realfrom = request.getParameter("realfrom");
			realfrom = Util.formatRequest(realfrom, MailMain.s_os,
					SysConts.New_InCharSet);
			if (realfrom == null)
				realfrom = "";
			if (!realfrom.equals(""))
				hsParam.put("realfrom", realfrom);

			String content = request.getParameter("content");
			content = Util.formatRequest(content, MailMain.s_os,
					SysConts.New_InCharSet);
			if (content == null)
				content = "";
			if (!content.equals(""))
				hsParam.put("content", content);

			String attname = request.getParameter("attname");
			attname = Util.formatRequest(attname, MailMain.s_os,
					SysConts.New_InCharSet);
			if (attname == null)
				attname = "";
			if (!attname.equals(""))
				hsParam.put("attname", attname);

			// These fields are code values and dates, so they are stored raw without charset
			// conversion.
			String hasatt = request.getParameter("hasatt");
			if (hasatt == null)
				hasatt = "";
			if (!hasatt.equals(""))
				hsParam.put("hasatt", hasatt);

			String starttime = request.getParameter("starttime");
			if (starttime == null)
				starttime = "";
			if (!starttime.equals(""))
				hsParam.put("starttime", starttime);

			String endtime = request.getParameter("endtime");
			if (endtime == null)
				endtime = "";
			if (!endtime.equals(""))
				hsParam.put("endtime", endtime);

			String archivetype = request.getParameter("archivetype");
			if (archivetype == null)
				archivetype = "";
			if (!archivetype.equals(""))
				hsParam.put("archivetype", archivetype);
		} else {
			// When paging a simple search, the earlier query comes back as "curquery"; a new
			// search reads "query".
			if (subtype.equals("pagesearch")) {
				strQuery = request.getParameter("curquery");
				String strStart = request.getParameter("start");
				try {
					iStart = Integer.parseInt(strStart);
				} catch (Exception e) {
					iStart = 0;
				}
			} else {
				strQuery = request.getParameter("query");
			}

			strQuery = Util.formatRequest(strQuery, MailMain.s_os,
					SysConts.New_InCharSet);
			if (strQuery == null)
				strQuery = "";
			// Trimming makes a query of only spaces count as empty and end at the info page below.
			strQuery = strQuery.trim();
		}
		// In advanced mode hsParam is never null here, so size() is the emptiness test; an
		// advanced form with no fields filled in gets the same message as an empty simple query.
		if ((strQuery.equals("") && !bAdvanced)
				|| (bAdvanced && (hsParam.size() == 0))) {
			XInfo.gotoInfo(ms, request, response, "info.searchempty", null, 0);
			return;
		}

		// A FileNotFoundException gets its own info page and any other exception a generic failure
		// page. search() returns null without throwing when the index directory does not exist.
		ArchiveSearchResultSet rs = null;
		try {
			rs = search(userinfo, strQuery, iStart, hsParam);
		} catch (FileNotFoundException fe) {
			XInfo.gotoInfo(ms, request, response, "info.searchfilenotexist",
					null, 0);
			return;
		} catch (Exception e) {
			e.printStackTrace();
			XInfo.gotoInfo(ms, request, response, "info.searchfail", null, 0);
			return;
		}

		// The old result is removed first, so a null result from this search leaves no stale list
		// from an earlier one.
		ms.removeAttribute("searchresult");
		if (rs != null)
			ms.setAttribute("searchresult", rs);

		// Removing "adparam" before setting it means a simple search does not leave the previous
		// advanced parameters in the session.
		ms.removeAttribute("adparam");
		if (hsParam != null) {
			ms.setAttribute("adparam", hsParam);
		}

		response.sendRedirect(new StringBuffer().append(ms.style_path).append(
				"archivesearchresult.jsp").toString());
	}

	/**
	 * Builds one BooleanQuery from either strQuery (when hsParam is null) or the entries of
	 * hsParam, adds the self-view limit when the account requires it, and runs it sorted newest
	 * first. It then wraps the hits in an ArchiveSearchResultSet page starting at iStart and
	 * highlights subject and content. Exceptions inside the main try are printed and swallowed,
	 * which leaves the result null. The searcher and reader are closed in every case.
	 */
	public static ArchiveSearchResultSet search(UserInfo userinfo,
			String strQuery, int iStart, Hashtable hsParam) throws Exception {
		String indexPath = new StringBuffer().append(
				ArchiveEngine.getArchivePath()).append(SysConts.FILE_SEPARATOR)
				.append("index").toString();
		
		File indexDir = new File(indexPath);
		// No index directory means nothing has been archived yet; null is returned and callers
		// treat it as no result.
		if (!indexDir.exists())
			return null;

		IndexReader ir = null;
		IndexSearcher searcher = null;
		ArchiveSearchResultSet resultset = null;

		try {
			ir = IndexReader.open(indexDir);
			searcher = new IndexSearcher(ir);
			BooleanQuery bq = new BooleanQuery();
			RangeFilter comparedateFilter = null;

			// A null query is normalised so the simple branch can test for "" only.
			if (strQuery == null)
				strQuery = "";

			// In simple mode the same text is parsed against nine fields, each as a SHOULD clause,
			// so a document matches when any one field matches. An empty query adds no clauses at
			// all.
			if (hsParam == null) {
				if (!strQuery.equals("")) {
					QueryParser qp = new QueryParser("content", analyzer);
					Query queryContent = qp.parse(strQuery);
					bq.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("subject", analyzer);
					queryContent = qp.parse(strQuery);
					bq.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("from", analyzer);
					queryContent = qp.parse(strQuery);
					bq.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("fullfrom", analyzer);
					queryContent = qp.parse(strQuery);
					bq.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("to", analyzer);
					queryContent = qp.parse(strQuery);
					bq.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("fullto", analyzer);
					queryContent = qp.parse(strQuery);
					bq.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("realto", analyzer);
					queryContent = qp.parse(strQuery);
					bq.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("realfrom", analyzer);
					queryContent = qp.parse(strQuery);
					bq.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("attachment", analyzer);
					queryContent = qp.parse(strQuery);
					bq.add(queryContent, BooleanClause.Occur.SHOULD);
				}
			} else {
				// "datafile" holds the exact "f:start:end" key and is matched as a single
				// untokenised term. This is how the view, recover and move handlers find the
				// single index entry for one message.
				String strTemp = (String) hsParam.get("datafile");
				if (strTemp != null) {
					Query queryContent = new TermQuery(new Term("datafile",
							strTemp));
					bq.add(queryContent, BooleanClause.Occur.MUST);
				}

				// Each field given in advanced mode is a MUST clause, so all filled-in fields must
				// match together.
				strTemp = (String) hsParam.get("content");
				if (strTemp != null) {
					QueryParser qp = new QueryParser("content", analyzer);
					Query queryContent = qp.parse(strTemp);
					bq.add(queryContent, BooleanClause.Occur.MUST);
				}

				strTemp = (String) hsParam.get("subject");
				if (strTemp != null) {
					QueryParser qp = new QueryParser("subject", analyzer);
					Query queryContent = qp.parse(strTemp);
					bq.add(queryContent, BooleanClause.Occur.MUST);
				}
				// A "query" entry must match subject or content, expressed as a nested SHOULD
				// group added as one MUST clause.
				strTemp = (String) hsParam.get("query");
				if ((strTemp != null) && !strTemp.equals("")) {
					BooleanQuery bqTotal = new BooleanQuery();
					QueryParser qp = new QueryParser("subject", analyzer);
					Query queryContent = qp.parse(strTemp);
					bqTotal.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("content", analyzer);
					queryContent = qp.parse(strTemp);
					bqTotal.add(queryContent, BooleanClause.Occur.SHOULD);
					bq.add(bqTotal, BooleanClause.Occur.MUST);
				}

				// "sender" wins over "realfrom": if both are given, only the sender text is
				// searched, across from, fullfrom and realfrom. For example, sender="bob" with
				// realfrom="ann" searches "bob" only.
				strTemp = (String) hsParam.get("sender");
				if (strTemp == null)
					strTemp = (String) hsParam.get("realfrom");

				if (strTemp != null) {
					BooleanQuery bqTotal = new BooleanQuery();
					QueryParser qp = new QueryParser("from", analyzer);
					Query queryContent = qp.parse(strTemp);
					bqTotal.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("fullfrom", analyzer);
					queryContent = qp.parse(strTemp);
					bqTotal.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("realfrom", analyzer);
					queryContent = qp.parse(strTemp);
					bqTotal.add(queryContent, BooleanClause.Occur.SHOULD);

					bq.add(bqTotal, BooleanClause.Occur.MUST);
				}

				// Same precedence for recipients: "rcpt" is used when present, otherwise "realto",
				// matched against to, fullto and realto.
				strTemp = (String) hsParam.get("rcpt");
				if (strTemp == null)
					strTemp = (String) hsParam.get("realto");
				
				if (strTemp != null) {
					BooleanQuery bqTotal = new BooleanQuery();
					QueryParser qp = new QueryParser("to", analyzer);
					Query queryContent = qp.parse(strTemp);
					bqTotal.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("fullto", analyzer);
					queryContent = qp.parse(strTemp);
					bqTotal.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("realto", analyzer);
					queryContent = qp.parse(strTemp);
					bqTotal.add(queryContent, BooleanClause.Occur.SHOULD);

					bq.add(bqTotal, BooleanClause.Occur.MUST);
				}

				// "account" must appear as either the real recipient or the real sender.
				strTemp = (String) hsParam.get("account");
				if ((strTemp != null) && !strTemp.equals("")) {
					BooleanQuery bqTotal = new BooleanQuery();
					QueryParser qp = new QueryParser("realto", analyzer);
					Query queryContent = qp.parse(strTemp);
					bqTotal.add(queryContent, BooleanClause.Occur.SHOULD);
					qp = new QueryParser("realfrom", analyzer);
					queryContent = qp.parse(strTemp);
					bqTotal.add(queryContent, BooleanClause.Occur.SHOULD);

					bq.add(bqTotal, BooleanClause.Occur.MUST);
				}

				strTemp = (String) hsParam.get("attname");
				if (strTemp != null) {
					QueryParser qp = new QueryParser("attachment", analyzer);
					Query queryContent = qp.parse(strTemp);
					bq.add(queryContent, BooleanClause.Occur.MUST);
				}

				// hasatt is matched as a raw term, so its value must equal the indexed token
				// exactly.
				strTemp = (String) hsParam.get("hasatt");
				if (strTemp != null) {
					TermQuery tq = new TermQuery(new Term("hasatt", strTemp));
					bq.add(tq, BooleanClause.Occur.MUST);
				}

				// A specific archive type is required with MUST. "-1", or no type at all, adds "0"
				// and "1" as SHOULD clauses. Under Lucene's rules these are optional when any MUST
				// clause exists and only affect scoring. When the query has no MUST clause, as
				// with only a date range given, at least one of them must match, so every type-0
				// or type-1 entry qualifies before the date filter.
				String archivetype = (String) hsParam.get("archivetype");
				if (archivetype != null) {
					if (!archivetype.equals("-1")) {
						TermQuery tq = new TermQuery(new Term("archivetype",
								archivetype));
						bq.add(tq, BooleanClause.Occur.MUST);
					} else {
						TermQuery tq = new TermQuery(new Term("archivetype",
								"0"));
						bq.add(tq, BooleanClause.Occur.SHOULD);
						tq = new TermQuery(new Term("archivetype", "1"));
						bq.add(tq, BooleanClause.Occur.SHOULD);
					}
				} else {
					TermQuery tq = new TermQuery(new Term("archivetype", "0"));
					bq.add(tq, BooleanClause.Occur.SHOULD);
					tq = new TermQuery(new Term("archivetype", "1"));
					bq.add(tq, BooleanClause.Occur.SHOULD);
				}

				// The date range becomes a filter rather than a query clause. A missing or
				// unparseable start falls back to 1900-01-01, and a missing or unparseable end
				// falls back to the current time. Dates are written by DateTools at second
				// resolution (yyyyMMddHHmmss), so string order equals time order, and both bounds
				// are inclusive. For example, only starttime "2020-01-01" filters from
				// 20200101000000 up to now.
				String strStarttime = (String) hsParam.get("starttime");
				String strEndtime = (String) hsParam.get("endtime");

				if ((strStarttime != null) || (strEndtime != null)) {
					Term tstart = null;
					String strStart = null;
					String strEnd = null;

					if (strStarttime != null) {
						try {
							strStart = DateTools.dateToString(Util
									.getDateFromString(strStarttime),
									DateTools.Resolution.SECOND);
							tstart = new Term("comparedate", strStart);
						} catch (Exception de) {
							strStart = DateTools.dateToString(Util
									.getDateFromString("1900-01-01"),
									DateTools.Resolution.SECOND);
							tstart = new Term("comparedate", strStart);
						}
					} else {
						strStart = DateTools.dateToString(Util
								.getDateFromString("1900-01-01"),
								DateTools.Resolution.SECOND);
						tstart = new Term("comparedate", strStart);
					}

					Term tend = null;
					if (strEndtime != null) {
						try {
							strEnd = DateTools.dateToString(Util
									.getDateFromString(strEndtime),
									DateTools.Resolution.SECOND);
							tend = new Term("comparedate", strEnd);
						} catch (Exception de) {
							strEnd = DateTools.dateToString(new Date(),
									DateTools.Resolution.SECOND);
							tend = new Term("comparedate", strEnd);
						}
					} else {
						strEnd = DateTools.dateToString(new Date(),
								DateTools.Resolution.SECOND);
						tend = new Term("comparedate", strEnd);
					}

					comparedateFilter = new RangeFilter("comparedate", strStart,
							strEnd, true, true);
				}
			}

			long starttime = new Date().getTime();

			Hits hits = null;

			// 主要用于判断是否是普通用户且只能查看自己的归档
			if ((!userinfo.account.usertype.equals("S"))
					&& (userinfo.account.m_UserModule != null)
					&& (userinfo.account.m_UserModule.only_view_self_archive)) {
				// For a non-"S" account whose module sets only_view_self_archive, a required group
				// is added: the user's own account string must appear in realto or realfrom. This
				// runs after both branches, so it applies to simple searches, advanced searches
				// and the single-entry lookups done by the other handlers.
				BooleanQuery bqViewSelfLimit = new BooleanQuery();
				QueryParser qp = new QueryParser("realto", analyzer);
				Query queryContent = qp.parse(userinfo.getUseraccount_str());
				bqViewSelfLimit.add(queryContent, BooleanClause.Occur.SHOULD);
				qp = new QueryParser("realfrom", analyzer);
				queryContent = qp.parse(userinfo.getUseraccount_str());
				bqViewSelfLimit.add(queryContent, BooleanClause.Occur.SHOULD);

				bq.add(bqViewSelfLimit, BooleanClause.Occur.MUST);
			}
			// usedtime is the wall-clock milliseconds spent in the search call alone, stored on
			// the result set.
			long usedtime = System.currentTimeMillis();
			// Results are sorted descending (the true flag) by comparedate. If that sort throws,
			// showdate is tried, then subject, and finally Lucene's default relevance order. The
			// date filter is kept at every step.
			try {
				if (comparedateFilter != null) {
					hits = searcher.search(bq, comparedateFilter, new Sort(
							"comparedate", true));
				} else {
					hits = searcher.search(bq, new Sort("comparedate", true));
				}
			} catch (Exception e) {
				try {
					if (comparedateFilter != null) {
						hits = searcher.search(bq, comparedateFilter, new Sort(
								"showdate", true));
					} else {
						hits = searcher.search(bq, new Sort("showdate", true));
					}
				} catch (Exception ee) {
					try {
						if (comparedateFilter != null) {
							hits = searcher.search(bq, comparedateFilter,
									new Sort("subject", true));
						} else {
							hits = searcher.search(bq, new Sort("subject",
									true));
						}
					} catch (Exception eee) {
						if (comparedateFilter != null) {
							hits = searcher.search(bq, comparedateFilter);
						} else {
							hits = searcher.search(bq);
						}
					}
				}
			}
			usedtime = System.currentTimeMillis() - usedtime;
			long endtime = new Date().getTime();

			ArrayList tempVector = new ArrayList();

			// The result set takes the page starting at iStart, sized by the user's items setting;
			// only that page's entities are in reLists and get highlighted below.
			resultset = new ArchiveSearchResultSet(hits, iStart,
					userinfo.items, -1);
			
			resultset.usedtime = usedtime;
			resultset.query = strQuery;

			int iSize = resultset.reLists.size();
			ArchiveSearchEntity tempEntity = null;

			// Highlight tokens come from running the simple query through the analyzer;
			// StandardAnalyzer lowercases, so "Hello World" gives "hello" and "world". In advanced
			// mode every hsParam value is used whole, including codes and dates such as hasatt or
			// starttime.
			ArrayList tokens = new ArrayList();
			if (hsParam == null) {
				StringReader stringReader = new StringReader(strQuery);
				TokenStream tokenStream = analyzer.tokenStream("", stringReader);
				Token token = tokenStream.next();
				while (token != null) {
					tokens.add(token.termText());
					token = tokenStream.next();
				}
			} else {
				Collection col = hsParam.values();
				String strKey = "";
				Iterator iter = col.iterator();
				while (iter.hasNext()) {
					strKey = (String) iter.next();
					tokens.add(strKey);
				}
			}

			// Subject and content of each listed entity are replaced in place by highlighted text
			// wrapped in the "U" tag, with 128 passed as the length argument.
			TMHighlighter highlighter = new TMHighlighter(tokens);

			String highlightTag = "U";
			highlighter.setHighlightTag(highlightTag);

			for (int k = 0; k < iSize; k++) {
				tempEntity = (ArchiveSearchEntity) resultset.reLists.get(k);

				tempEntity.sContent = highlighter.highlight(tempEntity.sContent,
						128);
				tempEntity.sSubject = highlighter.highlight(tempEntity.sSubject,
						128);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Searcher and reader are closed outside the main try so they are released even after a
		// swallowed failure; close errors are ignored.
		try {
			if (searcher != null)
				searcher.close();
		} catch (Exception e) {
		}
		try {
			if (ir != null)
				ir.close();
		} catch (Exception e) {
		}
		return resultset;
	}

	/**
	 * Shows one archived message given a "datafile" key such as "f1:100:250". The key is checked
	 * against the index, the byte range is extracted to a temp file and parsed, and the request is
	 * forwarded to msgmain.jsp.
	 */
	public static void viewArchive(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}

		String datafile = request.getParameter("datafile");
		String dataFile = null;
		String strTempFile = null;
		long lStart = 0;
		long lEnd = 0;
		if (datafile == null || datafile.equals("")) {
			XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
			return;
		}

		String[] strs = datafile.split(":");
		if (strs == null) {
			XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
			return;
		}
		// Fewer than three colon-separated parts cannot give a file name and both offsets; extra
		// parts are dropped when the key is rebuilt below.
		if (strs.length < 3) {
			XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
			return;
		}

		Hashtable hsParam = new Hashtable();
		hsParam.put("datafile", new StringBuffer().append(strs[0]).append(":")
				.append(strs[1]).append(":").append(strs[2]).toString());
		ArchiveSearchResultSet rs = null;
		try {
			// The index lookup confirms the key is a known entry and applies the self-view limit
			// before any file is read. Any exception leaves rs null and ends at the no-archive
			// page.
			rs = search(userinfo, null, 0, hsParam);
		} catch (Exception e) {
		}
		if ((rs == null) || (rs.reLists.size() == 0)) {
			XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
			return;
		}

		// strs[0] comes from the request, so the resolved path must stay under the archive data
		// directory; a name such as "../x" canonicalises outside it and is rejected.
		dataFile = new StringBuffer().append(ArchiveEngine.getArchivePath())
				.append(SysConts.FILE_SEPARATOR).append("data").append(
						SysConts.FILE_SEPARATOR).append(strs[0]).toString();
		if (!isWithinDir(getDataDir(), dataFile)) {
			XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
			return;
		}
		File file = new File(dataFile);
		if (!file.exists()) {
			XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
			return;
		}

		lStart = Util.getLong4String(strs[1]);
		lEnd = Util.getLong4String(strs[2]);

		// An end at or before the start would mean an empty or negative copy length, so the
		// request is refused.
		if (lEnd <= lStart) {
			XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
			return;
		}

		// The temp name joins the key parts, e.g. "f1_100_250_archive", which is also stored as
		// "msgid" for the message page.
		String tempMessageid = new StringBuffer().append(strs[0]).append("_")
				.append(lStart).append("_").append(lEnd).append("_archive")
				.toString();
		strTempFile = new StringBuffer().append(ms.getTempPath()).append(
				SysConts.FILE_SEPARATOR).append(tempMessageid).toString();
		if (!isWithinDir(ms.getTempPath(), strTempFile)) {
			XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
			return;
		}

		// Copies lEnd - lStart bytes starting at offset lStart; for 100 and 250 that is 150 bytes.
		Util.copyFile(dataFile, strTempFile, lStart, lEnd - lStart);

		Message tempMsg = new Message(Message.MSG_MAIL);
		tempMsg.m_Mbtype = "";
		
		// The "_tp" directory receives the message's parsed parts; any file or directory already
		// there is removed first so OpenWhole starts from an empty directory.
		String strTempPath = new StringBuffer().append(strTempFile).append(
				"_tp").toString();
		File fileTempPath = new File(strTempPath);
		if (fileTempPath.exists()) {
			if (fileTempPath.isFile())
				fileTempPath.delete();
			else
				Util.deleteDir(fileTempPath);
		}
		fileTempPath.mkdir();

		try {
			// A return of 0 is treated as success: the parsed message and its id go into the
			// session before the forward. Any other return, or an exception, deletes both the temp
			// file and the parts directory.
			int iRet = tempMsg.OpenWhole(strTempFile, strTempPath);
			if (iRet == 0) {
				ms.setAttribute("showmsg", tempMsg);
				ms.setAttribute("showsubtype", "archivesearch");
				ms.setAttribute("msgid", tempMessageid);
				RequestDispatcher rd = request.getRequestDispatcher(new StringBuffer().append(ms.style_path).append(
						"msgmain.jsp?sessionid=").append(ms.session_id)
						.toString());
				rd.forward(request, response);
			} else {
				Util.deleteDir(fileTempPath);
				File fTemp = new File(strTempFile);
				fTemp.delete();
				XInfo.gotoInfo(ms, request, response, "info.noarchive", null,
						0);
			}
		} catch (Exception e) {
			Util.deleteDir(fileTempPath);
			File fTemp = new File(strTempFile);
			fTemp.delete();
			XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
		}
	}

	/**
	 * Non-Ajax form of recover, answering with info pages.
	 */
	public static void recover(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		recover(false, request, response);
	}

	/**
	 * Delivers one or more archived messages, named by repeated "msgid" parameters, back into the
	 * mailboxes of their real recipients or senders. With bAjax set, most failures and the final
	 * outcome are answered through AjaxUtil instead of info pages. The loop stops at the first
	 * message that cannot be found or extracted; messages delivered earlier in the loop stay
	 * delivered.
	 */
	public static void recover(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}

		String[] msgids = request.getParameterValues("msgid");
		int iRet = 0;
		int iFail = 0;
		for (int i = 0; i < msgids.length; i++) {
			String msgid = Util.formatRequest(msgids[i], MailMain.s_os,
					SysConts.New_InCharSet);

			String dataFileName = null;
			// An id may arrive in index form "f1:100:250", which is kept as the key and turned
			// into "f1_100_250" for the temp name. Otherwise the id is converted to index form by
			// getDatafileName.
			if (msgid.indexOf(":") != -1) {
				dataFileName = msgid;
				msgid = msgid.replace(':', '_');
			} else {
				dataFileName = getDatafileName(msgid);
			}
			if (dataFileName == null) {
				if (bAjax)
					AjaxUtil.ajaxFail(request, response,
							"info.archiverecoverfail", null);
				else
					XInfo.gotoInfo(null, request, response,
							"info.archiverecoverfail", null, 0);
				return;
			}
			Hashtable hsParam = new Hashtable();
			hsParam.put("datafile", dataFileName);
			ArchiveSearchResultSet rs = null;
			try {
				rs = search(userinfo, null, 0, hsParam);
			} catch (Exception e) {
			}

			if (rs == null) {
				if (bAjax)
					AjaxUtil.ajaxFail(request, response,
							"info.archiverecoverfail", null);
				else
					XInfo.gotoInfo(null, request, response,
							"info.archiverecoverfail", null, 0);
				return;
			}

			if (rs.reLists.size() == 0) {
				if (bAjax)
					AjaxUtil.ajaxFail(request, response,
							"info.archiverecoverfail", null);
				else
					XInfo.gotoInfo(null, request, response,
							"info.archiverecoverfail", null, 0);
				return;
			}

			String path = ms.getTempPath();
			String strTempFile = new StringBuffer().append(path).append(
					SysConts.FILE_SEPARATOR).append(msgid).toString();
			if (!isWithinDir(path, strTempFile)) {
				if (bAjax)
					AjaxUtil.ajaxFail(request, response,
							"info.archiverecoverfail", null);
				else
					XInfo.gotoInfo(null, request, response,
							"info.archiverecoverfail", null, 0);
				return;
			}
			// A leftover zero-length temp file from an earlier failed copy is deleted so it is
			// extracted again; a non-empty one is reused as is.
			File fArchiveMsg = new File(strTempFile);
			if (fArchiveMsg.exists()) {
				if (fArchiveMsg.length() == 0)
					fArchiveMsg.delete();
			}
			fArchiveMsg = new File(strTempFile);
			if (!fArchiveMsg.exists()) {
				// The underscore id gives the data file name and the two offsets, e.g.
				// "f1_100_250" gives "f1", 100 and 250.
				String[] strs = msgid.split("_");

				String dataFile = new StringBuffer().append(
						ArchiveEngine.getArchivePath()).append(
						SysConts.FILE_SEPARATOR).append("data").append(
						SysConts.FILE_SEPARATOR).append(strs[0]).toString();
				if (!isWithinDir(getDataDir(), dataFile)) {
					XInfo.gotoInfo(ms, request, response, "info.noarchive",
							null, 0);
					return;
				}
				File file = new File(dataFile);
				if (!file.exists()) {
					XInfo.gotoInfo(ms, request, response, "info.noarchive",
							null, 0);
					return;
				}

				long lStart = Util.getLong4String(strs[1]);
				long lEnd = Util.getLong4String(strs[2]);

				if (lEnd <= lStart) {
					if (bAjax)
						AjaxUtil.ajaxFail(request, response,
								"info.archiverecoverfail", null);
					else
						XInfo.gotoInfo(null, request, response,
								"info.archiverecoverfail", null, 0);
					return;
				}

				Util.copyFile(dataFile, strTempFile, lStart, lEnd - lStart);
			}

			// Checked again after extraction, because a copy that wrote nothing must not be
			// delivered.
			File fTest = new File(strTempFile);
			if (fTest.length() == 0) {
				MailMain.s_log.log("0", Log.LOG_LEV_ERROR, 13110,
						new StringBuffer().append("fail to recover mail(")
								.append(strTempFile).append(")").toString());
				if (bAjax)
					AjaxUtil.ajaxFail(request, response,
							"info.archiverecoverfail", null);
				else
					XInfo.gotoInfo(null, request, response,
							"info.archiverecoverfail", null, 0);
				return;
			}

			// The first hit decides the direction. A recipient-type entry is written to the "new"
			// folder of every real recipient, and any other type to the "send" folder of every
			// real sender. Addresses for which createUserInfo returns null are skipped.
			ArchiveSearchEntity tempEntity = (ArchiveSearchEntity) rs.reLists
					.get(0);

			UserInfo userinfoArchive = null;

			iRet = 0;
			if (tempEntity != null) {
				if (tempEntity.sArchivetype
						.equals(ArchiveSearchEntity.ArchiveType_RCPT)) {
					if (tempEntity.ssRealto != null) {
						for (int y = 0; y < tempEntity.ssRealto.length; y++) {
							userinfoArchive = UserInfo
									.getSimpleUserInfo(tempEntity.ssRealto[y]);
							userinfoArchive = MailMain.s_auth
									.createUserInfo(userinfoArchive.getUid(),
											userinfoArchive.domain);
							if (userinfoArchive != null) {
								MailMain.s_log
										.log(
												"0",
												Log.LOG_LEV_MESSAGE,
												13111,
												new StringBuffer()
														.append("user(")
														.append(
																userinfo
																		.getUseraccount_str())
														.append(
																") recover mail(type:rcpt user:")
														.append(
																userinfoArchive
																		.getUseraccount_str())
														.append(" msgid:")
														.append(tempEntity.sMsgid)
														.append(" subject:")
														.append(
																tempEntity.sSubject)
														.append(")")
														.toString());
								// Results are OR-ed, so one failing mailbox makes iRet non-zero,
								// e.g. 0 | 2 gives 2.
								iRet |= MessageAdmin.writeMailFile(
										userinfoArchive, strTempFile, msgid,
										"new");
							}
						}
					}
				} else {
					if (tempEntity.ssRealfrom != null) {
						for (int y = 0; y < tempEntity.ssRealfrom.length; y++) {
							userinfoArchive = UserInfo
									.getSimpleUserInfo(tempEntity.ssRealfrom[y]);
							userinfoArchive = MailMain.s_auth
									.createUserInfo(userinfoArchive.getUid(),
											userinfoArchive.domain);
							if (userinfoArchive != null) {
								MailMain.s_log
										.log(
												"0",
												Log.LOG_LEV_MESSAGE,
												13112,
												new StringBuffer()
														.append("user(")
														.append(
																userinfo
																		.getUseraccount_str())
														.append(
																") recover mail(type:send user:")
														.append(
																userinfoArchive
																		.getUseraccount_str())
														.append(" msgid:")
														.append(tempEntity.sMsgid)
														.append(" subject:")
														.append(
																tempEntity.sSubject)
														.append(")")
														.toString());
								iRet |= MessageAdmin.writeMailFile(
										userinfoArchive, strTempFile, msgid,
										"send");
							}
						}
					}
				}
			}
			// iFail keeps the last non-zero result across messages, so a single failure anywhere
			// changes the final answer to failure.
			if (iRet != 0)
				iFail = iRet;
		}

		// Success is reported only when every message in the loop wrote without error.
		if (iFail == 0) {
			if (bAjax)
				AjaxUtil.ajaxSuccess(request, response,
						"info.archiverecoversuccess", null);
			else
				XInfo.gotoInfo(null, request, response,
						"info.archiverecoversuccess", null, 0);
		} else {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.archiverecoverfail",
						null);
			else
				XInfo.gotoInfo(null, request, response,
						"info.archiverecoverfail", null, 0);
		}
	}

	/**
	 * Copies one archived message into the caller's own mailbox folder named by "moveto". msgid
	 * must be in underscore form, since getDatafileName splits on "_" and the offsets are read
	 * from the same parts.
	 */
	public static void move_archive(boolean bAjax, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		MailSession ms = WebUtil.getms(request, response);
		if (ms == null) {
			XInfo.gotoInfo(null, request, response, "info.nologin", null, 0);
			return;
		}

		UserInfo userinfo = ms.userinfo;
		if (userinfo == null) {
			XInfo.gotoInfo(ms, request, response, "info.loginfail", null, 0);
			return;
		}

		String msgid = request.getParameter("msgid");
		msgid = Util.formatRequest(msgid, MailMain.s_os,
				SysConts.New_InCharSet);

		String mbtype = request.getParameter("moveto");
		mbtype = Util.formatRequest(mbtype, MailMain.s_os,
				SysConts.New_InCharSet);

		String dataFileName = getDatafileName(msgid);
		if (dataFileName == null) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.archivemovefail",
						null);
			else
				XInfo.gotoInfo(null, request, response,
						"info.archivemovefail", null, 0);
			return;
		}

		Hashtable hsParam = new Hashtable();
		hsParam.put("datafile", dataFileName);
		ArchiveSearchResultSet rs = null;
		try {
			rs = search(userinfo, null, 0, hsParam);
		} catch (Exception e) {
		}
		if ((rs == null) || (rs.reLists.size() == 0)) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.archivemovefail",
						null);
			else
				XInfo.gotoInfo(null, request, response,
						"info.archivemovefail", null, 0);
			return;
		}

		String path = ms.getTempPath();
		String strTempFile = new StringBuffer().append(path).append(
				SysConts.FILE_SEPARATOR).append(msgid).toString();
		if (!isWithinDir(path, strTempFile)) {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.archivemovefail",
						null);
			else
				XInfo.gotoInfo(null, request, response,
						"info.archivemovefail", null, 0);
			return;
		}

		// Unlike recover, an existing temp file is reused whatever its size.
		File fArchiveMsg = new File(strTempFile);
		if (!fArchiveMsg.exists()) {
			String[] strs = msgid.split("_");

			String dataFile = new StringBuffer().append(
					ArchiveEngine.getArchivePath()).append(
					SysConts.FILE_SEPARATOR).append("data").append(
					SysConts.FILE_SEPARATOR).append(strs[0]).toString();
			if (!isWithinDir(getDataDir(), dataFile)) {
				XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
				return;
			}
			File file = new File(dataFile);
			if (!file.exists()) {
				XInfo.gotoInfo(ms, request, response, "info.noarchive", null, 0);
				return;
			}

			long lStart = Util.getLong4String(strs[1]);
			long lEnd = Util.getLong4String(strs[2]);

			if (lEnd <= lStart) {
				if (bAjax)
					AjaxUtil.ajaxFail(request, response,
							"info.archivemovefail", null);
				else
					XInfo.gotoInfo(null, request, response,
							"info.archivemovefail", null, 0);
				return;
			}

			Util.copyFile(dataFile, strTempFile, lStart, lEnd - lStart);
		}

		// The message is written for the logged-in user, not for the addresses stored in the
		// archive entry.
		int iRet = MessageAdmin.writeMailFile(userinfo, strTempFile, msgid,
				mbtype);

		if (iRet == 0) {
			if (bAjax)
				AjaxUtil.ajaxSuccess(request, response,
						"info.archivemovesuccess", null);
			else
				XInfo.gotoInfo(null, request, response,
						"info.archivemovesuccess", null, 0);
		} else {
			if (bAjax)
				AjaxUtil.ajaxFail(request, response, "info.archivemovefail",
						null);
			else
				XInfo.gotoInfo(null, request, response,
						"info.archivemovefail", null, 0);
		}
	}

	/**
	 * convert msgid to dataFileName
	 * 
	 * @param msgid
	 *            String
	 * @return String
	 */
	public static String getDatafileName(String msgid) {
		// Turns "f1_100_250" or "f1_100_250_archive" into the index key "f1:100:250". Fewer than
		// three parts gives null. msgid must not be null because split is called on it.
		String[] strs = msgid.split("_");
		if (strs == null)
			return null;
		if (strs.length < 3)
			return null;

		String strRet = new StringBuffer().append(strs[0]).append(":").append(
				strs[1]).append(":").append(strs[2]).toString();

		return strRet;
	}

	/**
	 * Base directory that extracted data file paths must resolve inside.
	 */
	private static String getDataDir() {
		return new StringBuffer().append(ArchiveEngine.getArchivePath())
				.append(SysConts.FILE_SEPARATOR).append("data").toString();
	}

	/**
	 * Both paths are made canonical, which resolves "." , ".." and symbolic links and may throw
	 * IOException. A trailing separator is added to the base, so "/arc/data2/x" does not count as
	 * inside "/arc/data"; the base directory itself also returns false.
	 */
	private static boolean isWithinDir(String baseDir, String path)
			throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return target.startsWith(base);
	}

}
