/*
 * Integer codes for the type column of the statistics data, separating minute, hour, day,
 * daily-total and summary rows from marker rows. BEACON_LAST_SUCCESS_TAG marks the time of the
 * last successful beacon upload, and the private constructor prevents instances.
 */
package kd.bos.openapi.base.statdata;

/**
 * 接口统计类型
 */
public class ApiStatType {
    /**
     * 分钟统计
     */
    public static final int MINUTE = 0;
    /**
     * 小时统计
     */
    public static final int HOUR = 1;
    /**
     * 天统计
     */
    public static final int DAY = 2;
    /**
     * 每日的总统计数据
     */
    public static final int SUM_DAY = 7;
    /**
     * 汇总统计
     */
    public static final int SUMMARY = 9;

    public static final int LOG = 10;

    public static final int BILL = 11;

    /**
     * 上次统计成功时间
     */
    public static final int LAST_SUCCESS_TAG = 99;

    /**
     * 上次数据上报统计成功时间
     */
    public static final int BEACON_LAST_SUCCESS_TAG = 98;

    private ApiStatType() {
    }
}
