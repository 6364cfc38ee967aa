/*
 * Holds one ActiveSync search: the query, the store and the Range bounds are fixed by the
 * constructor. size and both lists are filled in afterwards.
 */
package dorvetix.activesync.pojo;

import java.util.ArrayList;
import java.util.List;

import dorvetix.addressbook.Address;

/**
 * ActiveSync Search 命令的一次查询: 查询词、查询的库 (GAL)、结果范围 (Range 起止序号),
 * 要查的通讯录类型, 以及查到的地址和总数。
 */
public class EASSearch {

	private String queryVal;

	private String storeName;

	/**
	 * Stored as given; nothing checks that start is at most end.
	 */
	private int startIndex;

	private int endIndex;

	private int size;// 符合条件的总数

	private List<String> bookType = new ArrayList<String>();

	private List<Address> addrList = new ArrayList<Address>();

	public EASSearch(String queryVal, String storeName, int startIndex, int endIndex) {
		this.queryVal = queryVal;
		this.storeName = storeName;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public String getQueryVal() {
		return queryVal;
	}

	public String getStoreName() {
		return storeName;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Returns the live list, so callers add book types in place; the same holds for getAddrList.
	 */
	public List<String> getBookType() {
		return bookType;
	}

	public List<Address> getAddrList() {
		return addrList;
	}
}
