/*
 * The data of a query API's response: one page of rows, with its page number and page size.
 */
package kd.bos.openapi.api.result;

import java.util.List;
import java.util.Map;

public class ApiQueryResult {

    private int pageNo;
    private int pageSize;
    private List<Map<String, Object>> rows;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
