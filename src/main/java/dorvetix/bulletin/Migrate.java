/*
 * Contract only, with no logic: migrate takes the request, the response and a page size, getTotal
 * gives the record count, and save receives a msg map together with the data.
 */
package dorvetix.bulletin;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 从其它系统迁移公告: 分页取数据(getData), 处理内容中的图片和附件(handle), 保存(save)。
 */
public interface Migrate {

	void migrate(HttpServletRequest req, HttpServletResponse response, int size);

	List getData(int page, int size);

	List handle(HttpServletRequest req, HttpServletResponse response, List list);

	void save(List data, Map msg);

	int getTotal();
}
