/*
 * The measures of one API call that writeApiStatData counts: outcome, time cost, payload sizes and
 * the row and column counts of the data it carried.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;

/**
 * Same plain-bean pattern as the log model: fields start at 0, false or null and are never
 * checked.
 */
public class OpenApiStatModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The model carries the API number, while writeApiStatData also takes the API id as a separate
     * argument, so both must describe the same API.
     */
    private String apiNumber;
    private boolean status;
    private int timeCost;
    /**
     * The payload sizes are long while the row and column counts are int, so very large counts
     * must fit an int.
     */
    private long requestSize;
    private long responseSize;
    private int entryRowCount;
    private int rowCount;
    private int columnCount;

    public String getApiNumber() {
        return apiNumber;
    }

    public void setApiNumber(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(int timeCost) {
        this.timeCost = timeCost;
    }

    public long getRequestSize() {
        return requestSize;
    }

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
