package dorvetix.antispam.report;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a list: the items, the page number (0-based), the page size and the totals.
 */
public class PageModel {
	private List list = new ArrayList();
	private int pageNo = 0;
	private int pageSize = 20;
	private int totalRecords = 0;

	public PageModel(List list, int pageNo, int pageSize, int totalRecords) {
		this.list = list == null ? new ArrayList() : list;
		this.pageNo = pageNo;
		// A non-positive size becomes 20, which also keeps getTotalPages from dividing by zero.
		this.pageSize = pageSize <= 0 ? 20 : pageSize;
		this.totalRecords = totalRecords;
	}

	public List getList() {
		return list;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public int getTotalPages() {
		// This rounds up: 41 records of 20 give 3 pages, and 0 records give 0 pages.
		return (totalRecords + pageSize - 1) / pageSize;
	}
}
