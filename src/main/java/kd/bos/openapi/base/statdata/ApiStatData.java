/*
 * The call counters of one API and third-party app that ApiStatService merges between writes:
 * calls, successful calls, billed calls and summed cost, plus the largest request and response
 * sizes and row and column counts seen.
 */
package kd.bos.openapi.base.statdata;

/**
 * A plain holder with no merging logic of its own; callers combine counters through the getters
 * and setters.
 */
public class ApiStatData {

    /**
     * apiId and thirdId identify the pair and are fixed at construction; every other field can be
     * replaced through its setter.
     */
    private final long apiId;
    private final long thirdId;
    private int cnt;
    private int succCnt;
    private long cost;
    private int billCnt;
    /**
     * The size and row or column fields are not constructor arguments, so they stay 0 until set.
     */
    private long requestSize;
    private long responseSize;
    private int entryRowCount;
    private int rowCount;
    private int columnCount;

    /**
     * Takes only the identity and the four summed counters: calls, successful calls, cost and
     * billed calls.
     */
    public ApiStatData(long apiId, long thirdId, int cnt, int succCnt, long cost, int billCnt) {
        this.apiId = apiId;
        this.thirdId = thirdId;
        this.cnt = cnt;
        this.succCnt = succCnt;
        this.cost = cost;
        this.billCnt = billCnt;
    }

    public long getApiId() {
        return apiId;
    }

    public long getThirdId() {
        return thirdId;
    }

    public int getCnt() {
        return cnt;
    }

    /**
     * Replaces the count rather than adding to it, so merging two records means reading both,
     * adding and setting the sum.
     */
    public void setCnt(int cnt) {
        this.cnt = cnt;
    }

    public int getSuccCnt() {
        return succCnt;
    }

    public void setSuccCnt(int succCnt) {
        this.succCnt = succCnt;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public int getBillCnt() {
        return billCnt;
    }

    public void setBillCnt(int billCnt) {
        this.billCnt = billCnt;
    }

    public long getRequestSize() {
        return requestSize;
    }

    /**
     * Like the other size and count setters, this stores the value given; keeping the largest seen
     * is up to the caller.
     */
    public void setRequestSize(long requestSize) {
        this.requestSize = requestSize;
    }

    public long getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(long responseSize) {
        this.responseSize = responseSize;
    }

    public int getEntryRowCount() {
        return entryRowCount;
    }

    public void setEntryRowCount(int entryRowCount) {
        this.entryRowCount = entryRowCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }
}
