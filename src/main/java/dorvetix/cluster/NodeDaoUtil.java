/*
 * Reads and writes cluster node records and their per-service server details in two tables through
 * JDBC, taking each connection from DBUtil and closing it before returning. Insert, update and
 * delete methods return 0 on success and -1 when no connection was obtained, the argument was null
 * or a SQLException was caught; the two inserts return 3 when a matching row already exists. The
 * paging selects build database-specific SQL from ServerConf.i_DBType and return a map holding the
 * full row count and one page of items. loadAllNodes builds NodeItem objects with their details
 * attached into a table the caller supplies.
 */
package dorvetix.cluster;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import dorvetix.dbpool.DBUtil;
import dorvetix.util.DBAdmin;
import dorvetix.web.ServerConf;

public class NodeDaoUtil {
	/**
	 * Both table names are public and non-final, and every SQL string is built at call time, so a
	 * changed name is picked up by the next call.
	 */
	public static String NODE_ITEM_TBL = "t_clusternodes";
	public static String NODE_ITEM_DETAIL_TBL = "t_clusternodes_detail";

	public static int insertNode(NodeItem node) {
		String sql = "insert into " + NODE_ITEM_TBL + " (f_nodeid,f_nodename,f_api_url,f_api_username,"
				+ "f_api_password) values (?,?,?,?,?)";
		int iRet = -1;
		// Existence is judged by node id alone; a found row makes the method return 3 without
		// touching that row.
		String checkSql = "select count(1) from " + NODE_ITEM_TBL + " where f_nodeid = ? ";
		Connection conn = DBUtil.getConnection();
		PreparedStatement ps = null;
		if (conn != null && node != null) {
			try {
				int iCount = 0;
				ps = conn.prepareStatement(checkSql);
				ps.setInt(1, node.getNodeId());

				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					iCount = rs.getInt(1);
				}
				// Only the result set and statement are closed here; the connection stays open for
				// the insert and is closed in the finally block.
				DBUtil.close(rs, ps, null);
				if (iCount <= 0) {
					ps = conn.prepareStatement(sql);
					ps.setInt(1, node.getNodeId());
					ps.setString(2, node.getNodeName());
					ps.setString(3, node.getApiUrl());
					ps.setString(4, node.getApiUsername());
					ps.setString(5, node.getApiPassword());
					ps.execute();
					iRet = 0;
				} else {
					iRet = 3;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBUtil.close(null, ps, conn);
			}
		}
		return iRet;
	}

	/**
	 * The count of updated rows is not read, so an id with no matching row still returns 0.
	 */
	public static int updateNode(NodeItem node) {
		String sql = "update " + NODE_ITEM_TBL + " set f_nodename = ?,f_api_url = ?,f_api_username = ?,"
				+ "f_api_password = ? where f_nodeid = ? ";

		int iRet = -1;
		Connection conn = DBUtil.getConnection();
		PreparedStatement ps = null;
		if (conn != null && node != null) {
			try {
				ps = conn.prepareStatement(sql);

				ps.setString(1, node.getNodeName());
				ps.setString(2, node.getApiUrl());
				ps.setString(3, node.getApiUsername());
				ps.setString(4, node.getApiPassword());
				ps.setInt(5, node.getNodeId());
				ps.executeUpdate();
				iRet = 0;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBUtil.close(null, ps, conn);
			}
		}

		return iRet;
	}

	/**
	 * Rows are matched on node id, server IP and service, so those three fields pick the row and
	 * only port and server credentials are changed.
	 */
	public static int updateNodeDetail(NodeItemDetail detail) {
		String sql = "update " + NODE_ITEM_DETAIL_TBL + " set " + "f_port = ?,f_server_username=?,f_server_password=?"
				+ " where f_nodeid = ? and f_serverip = ? and f_service = ? ";

		int iRet = -1;
		Connection conn = DBUtil.getConnection();
		PreparedStatement ps = null;
		if (conn != null && detail != null) {
			try {
				ps = conn.prepareStatement(sql);

				ps.setInt(1, detail.getPort());
				ps.setString(2, detail.getServerUserName());
				ps.setString(3, detail.getServerPassword());

				ps.setInt(4, detail.getNodeId());
				ps.setString(5, detail.getServerIp());
				ps.setString(6, detail.getService());

				ps.executeUpdate();
				iRet = 0;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBUtil.close(null, ps, conn);
			}
		}
		return iRet;
	}

	public static int insertNodeDetail(NodeItemDetail itemDetail) {
		int iRet = -1;
		String sql = "insert into " + NODE_ITEM_DETAIL_TBL
				+ " (f_nodeid ,f_serverip ,f_service ,f_port,f_server_username,f_server_password)"
				+ " values (?,?,?,?,?,?)";

		// Duplicates are judged by node id, server IP and port, not by service, so the same IP and
		// port under a different service is reported as existing with 3.
		String checkSql = "select count(1) from " + NODE_ITEM_DETAIL_TBL
				+ " where f_nodeid = ? and f_serverip = ? and f_port = ? ";

		Connection conn = DBUtil.getConnection();
		PreparedStatement ps = null;
		if (conn != null && itemDetail != null) {
			try {
				ps = conn.prepareStatement(checkSql);
				ps.setInt(1, itemDetail.getNodeId());
				ps.setString(2, itemDetail.getServerIp());
				ps.setInt(3, itemDetail.getPort());
				ResultSet rs = ps.executeQuery();
				int iCount = 0;
				while (rs.next()) {
					iCount = rs.getInt(1);
				}

				DBUtil.close(rs, ps, null);

				if (iCount <= 0) {
					ps = conn.prepareStatement(sql);
					ps.setInt(1, itemDetail.getNodeId());
					ps.setString(2, itemDetail.getServerIp());
					ps.setString(3, itemDetail.getService());
					ps.setInt(4, itemDetail.getPort());
					ps.setString(5, itemDetail.getServerUserName());
					ps.setString(6, itemDetail.getServerPassword());
					ps.execute();
					iRet = 0;
				} else {
					iRet = 3;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBUtil.close(null, ps, conn);
			}
		}
		return iRet;
	}

	/**
	 * iStart is the number of rows to skip and iPerPage the page size. With iPerPage of 0 or less
	 * the SQL-paged branches return all rows, while the in-Java branch still skips the first
	 * iStart rows. The total in the result is the count of the whole table, not of the page.
	 */
	public static Map selectNodeItem(int iStart, int iPerPage) {
		List<NodeItem> nodes = new ArrayList<NodeItem>();
		Map result = new HashMap();
		String sql = "";
		boolean bNeedRollFilterLimit = false;
		if (ServerConf.i_DBType == DBAdmin.DBTYPE_MYSQL || ServerConf.i_DBType == DBAdmin.DBTYPE_OSCAR
				|| ServerConf.i_DBType == DBAdmin.DBTYPE_KINGBASE) {
			sql = "select f_nodeid,f_nodename,f_api_url,f_api_username,f_api_password from " + NODE_ITEM_TBL
					+ " order by f_nodeid asc ";

			String sLimit = " ";
			// Example: iStart 20 and iPerPage 10 give " limit 10 offset 20"; iStart 0 leaves the
			// offset out.
			if (iPerPage > 0) {
				sLimit = " limit " + iPerPage;
				if (iStart > 0) {
					sLimit += " offset " + iStart;
				}
			}
			sql = sql + sLimit;
		} else if (DBAdmin.DBTYPE_ORACLE == ServerConf.i_DBType) {
			if (iPerPage > 0) {
				// The inner query numbers rows with rownum and the outer filter keeps num above
				// iStart and up to iStart plus iPerPage, so 20 and 10 keep num 21 to 30.
				sql = "select t.* from (select f_nodeid,f_nodename,f_api_url,f_api_username,f_api_password,rownum num from "
						+ NODE_ITEM_TBL
						+ " order by f_nodeid asc "
						+ ") t "
						+ " where t.num >"
						+ iStart
						+ " and t.num <= "
						+ (iStart + iPerPage)
						+ "" + " order by f_nodeid asc ";
			} else {
				sql = "select f_nodeid,f_nodename,f_api_url,f_api_username,f_api_password from " + NODE_ITEM_TBL
						+ " order by f_nodeid asc ";
			}
		} else {
			// Any other database type reads all ordered rows, and the loop below does the paging.
			sql = "select f_nodeid,f_nodename,f_api_url,f_api_username,f_api_password from " + NODE_ITEM_TBL
					+ " order by f_nodeid asc ";
			bNeedRollFilterLimit = true;
		}

		String countSql = "select count(1) from " + NODE_ITEM_TBL;

		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = DBUtil.getConnection();
		int total = 0;
		if (conn != null) {
			try {
				ps = conn.prepareStatement(countSql);
				rs = ps.executeQuery();
				while (rs.next()) {
					total = rs.getInt(1);
				}

				DBUtil.close(rs, ps, null);

				ps = conn.prepareStatement(sql);
				rs = ps.executeQuery();
				NodeItem node = null;

				int iIndex = 0;
				int iRecNum = 0;
				while (rs.next()) {
					// page by skipping rows when the database has no limit syntax
					if (bNeedRollFilterLimit) {
						// Trace for iStart 20 and iPerPage 10: rows 1 to 20 hit the continue, rows
						// 21 to 30 are added while iRecNum climbs to 10, and row 31 breaks out
						// before a node is built from it.
						iIndex++;
						if (bNeedRollFilterLimit) {
							if (iPerPage > 0 && iRecNum >= iPerPage) {
								break;
							}

							if (iIndex < iStart + 1) {
								continue;
							}
						}

						iRecNum++;
					}

					node = new NodeItem();
					node.setNodeId(rs.getInt("f_nodeid"));
					node.setNodeName(rs.getString("f_nodename"));
					node.setApiUrl(rs.getString("f_api_url"));
					node.setApiUsername(rs.getString("f_api_username"));
					node.setApiPassword(rs.getString("f_api_password"));
					nodes.add(node);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBUtil.close(rs, ps, conn);
			}
		}

		// After a failed connection or a SQL error the map is still returned, with the total read
		// so far (0 if the count did not run) and whatever nodes were built.
		result.put("total", total);
		result.put("nodes", nodes);
		return result;
	}

	/**
	 * Follows the same paging contract as selectNodeItem but is limited to one node's rows;
	 * results go under the key nodeDetails, and the node id is not read into each detail.
	 */
	public static Map selectNodeItemDetail(int iStart, int iPerPage, int nodeId) {
		List<NodeItemDetail> nodes = new ArrayList<NodeItemDetail>();
		Map result = new HashMap();
		String sql = "";
		boolean bNeedRollFilterLimit = false;

		// Only MySQL gets LIMIT and OFFSET here; Oscar and Kingbase fall through to the in-Java
		// paging branch.
		if (DBAdmin.DBTYPE_MYSQL == ServerConf.i_DBType) {
			sql = "select f_serverip,f_service,f_port,f_server_username,f_server_password from " + NODE_ITEM_DETAIL_TBL
					+ " where f_nodeid =?";

			String sLimit = " ";
			if (iPerPage > 0) {
				sLimit = " limit " + iPerPage;
				if (iStart > 0) {
					sLimit += " offset " + iStart;
				}
			}
			sql = sql + sLimit;
		} else if (DBAdmin.DBTYPE_ORACLE == ServerConf.i_DBType) {
			if (iPerPage > 0) {
				// The inner query has no order by, so rownum follows whatever order the database
				// returns rows in.
				sql = "select t.* from (select f_serverip,f_service,f_port,f_server_username,f_server_password,rownum num from "
						+ NODE_ITEM_DETAIL_TBL
						+ " where f_nodeid =? ) t "
						+ " where  t.num >"
						+ iStart
						+ " and t.num <= " + (iStart + iPerPage);
			} else {
				sql = "select f_serverip,f_service,f_port,f_server_username,f_server_password from "
						+ NODE_ITEM_DETAIL_TBL + " where f_nodeid =? ";
			}
		} else {
			sql = "select f_serverip,f_service,f_port,f_server_username,f_server_password from " + NODE_ITEM_DETAIL_TBL
					+ " where f_nodeid =? ";
			bNeedRollFilterLimit = true;
		}

		String countSql = "select count(1) from " + NODE_ITEM_DETAIL_TBL + " where f_nodeid =?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = DBUtil.getConnection();
		int total = 0;
		if (conn != null) {
			try {
				ps = conn.prepareStatement(countSql);
				// The count and the page query each take nodeId as their only bound parameter.
				ps.setInt(1, nodeId);
				rs = ps.executeQuery();
				while (rs.next()) {
					total = rs.getInt(1);
				}

				DBUtil.close(rs, ps, null);

				ps = conn.prepareStatement(sql);
				ps.setInt(1, nodeId);

				rs = ps.executeQuery();
				NodeItemDetail nodeDetail = null;
				int iIndex = 0;
				int iRecNum = 0;
				while (rs.next()) {
					// page by skipping rows when the database has no limit syntax
					if (bNeedRollFilterLimit) {
						iIndex++;
						if (bNeedRollFilterLimit) {
							if (iPerPage > 0 && iRecNum >= iPerPage) {
								break;
							}

							if (iIndex < iStart + 1) {
								continue;
							}
						}

						iRecNum++;
					}

					nodeDetail = new NodeItemDetail();
					nodeDetail.setServerIp(rs.getString(1));
					nodeDetail.setService(rs.getString(2));
					nodeDetail.setPort(rs.getInt(3));
					nodeDetail.setServerUserName(rs.getString(4));
					nodeDetail.setServerPassword(rs.getString(5));
					nodes.add(nodeDetail);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBUtil.close(rs, ps, conn);
			}
		}

		result.put("total", total);
		result.put("nodeDetails", nodes);
		return result;
	}

	/**
	 * Each node is put into hsNodes under its id as a decimal string, so id 7 is stored under "7"
	 * and replaces any entry with that key. The method returns 0 whatever happens, and errors are
	 * only printed.
	 */
	public static int loadAllNodes(Hashtable hsNodes) {
		String sql = "select f_nodeid,f_nodename,f_api_url,f_api_username,f_api_password from " + NODE_ITEM_TBL
				+ " order by f_nodeid asc ";
		Statement stm = null;
		Statement stm_detail = null;
		ResultSet rs = null;
		ResultSet rs_detail = null;
		Connection conn = DBUtil.getConnection();
		if (conn != null) {
			try {
				stm = conn.createStatement();
				// A second Statement is needed because running another query on stm would close
				// the node result set still being iterated.
				stm_detail = conn.createStatement();
				rs = stm.executeQuery(sql);
				NodeItem node = null;

				while (rs.next()) {
					node = new NodeItem();
					node.setNodeId(rs.getInt(1));
					node.setNodeName(rs.getString(2));
					node.setApiUrl(rs.getString(3));
					node.setApiUsername(rs.getString(4));
					node.setApiPassword(rs.getString(5));
					hsNodes.put(rs.getInt(1) + "", node);

					String sql_detail = "select f_serverip,f_service,f_port,f_server_username,f_server_password from "
							+ NODE_ITEM_DETAIL_TBL + " where f_nodeid =" + rs.getInt(1);

					rs_detail = stm_detail.executeQuery(sql_detail);
					NodeItemDetail nodeDetail = null;
					while (rs_detail.next()) {
						nodeDetail = new NodeItemDetail();
						nodeDetail.setServerIp(rs_detail.getString(1));
						nodeDetail.setService(rs_detail.getString(2));
						nodeDetail.setPort(rs_detail.getInt(3));
						nodeDetail.setServerUserName(rs_detail.getString(4));
						nodeDetail.setServerPassword(rs_detail.getString(5));
						// Details are keyed by service inside NodeItem, so two rows with the same
						// service leave only the later one.
						node.addNodeItemDetail(nodeDetail);
					}

					// Each detail result set is closed before the next node's query, so at most
					// one is open at a time.
					DBUtil.close(rs_detail, null, null);
					rs_detail = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		DBUtil.close(null, stm_detail, null);
		DBUtil.close(rs, stm, conn);
		return 0;
	}

	/**
	 * Detail rows are deleted before the node row. If the second delete fails, -1 is returned, and
	 * whether the first delete stays depends on the commit mode of the connection DBUtil supplies.
	 */
	public static int delNode(NodeItem node) {
		int iRet = -1;
		String delNode = "delete from " + NODE_ITEM_TBL + " where f_nodeid = ?";
		String delNodeDetail = "delete from " + NODE_ITEM_DETAIL_TBL + " where f_nodeid = ? ";
		Connection conn = DBUtil.getConnection();
		PreparedStatement ps = null;
		if (conn != null && node != null) {
			try {
				ps = conn.prepareStatement(delNodeDetail);
				ps.setInt(1, node.getNodeId());
				ps.execute();

				DBUtil.close(null, ps, null);

				ps = conn.prepareStatement(delNode);
				ps.setInt(1, node.getNodeId());
				ps.execute();

				iRet = 0;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBUtil.close(null, ps, conn);
			}
		}

		return iRet;
	}

	/**
	 * Rows are matched by node id, server IP and port, the same key insertNodeDetail uses for its
	 * duplicate check; deleting zero rows still returns 0.
	 */
	public static int delNodeDetail(NodeItemDetail nodeDetail) {
		int iRet = -1;
		String delNodeDetail = "delete from " + NODE_ITEM_DETAIL_TBL
				+ " where f_nodeid = ? and f_serverip = ? and f_port = ?";
		Connection conn = DBUtil.getConnection();
		PreparedStatement ps = null;
		if (conn != null && nodeDetail != null) {
			try {
				ps = conn.prepareStatement(delNodeDetail);
				ps.setInt(1, nodeDetail.getNodeId());
				ps.setString(2, nodeDetail.getServerIp());
				ps.setInt(3, nodeDetail.getPort());
				ps.execute();
				iRet = 0;
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				DBUtil.close(null, ps, conn);
			}
		}

		return iRet;
	}
}
