/*
 * Scheduled task that sends the current account's daily API statistics to a beacon endpoint. It
 * reads the upload marker row, takes a start time no earlier than two days back, and queries DAY
 * rows from that start's midnight up to today's midnight. Each row becomes one event map with
 * tenant, account, API details, call count and average cost, and all events go out in a single
 * ApiBeaconReporter call. Only when the reply has errcode 0 is the marker replaced with the
 * current time, so a failed upload covers the same window again on the next run.
 */
package kd.bos.openapi.base.statdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.beacon.ApiBeaconReporter;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tenant.TenantInfo;

/**
 * 接口统计-天统计数据埋点上报任务
 */
public class UploadBeaconDataTask extends AbstractTask {
    private final static Log log = LogFactory.getLog(UploadBeaconDataTask.class);
    private final static String OPENAPI_STATDATA = "openapi_statdata";

    /**
     * 获取数据，上报埋点
     * 统计天的数据，不包含小时和分钟的单条数据
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Read from the system property and passed on as is, even when it is null.
        String envType = System.getProperty("env.type");
        try {
            // Any failure is logged here instead of being thrown to the scheduler.
            doUploadBeaconData(requestContext, envType);
        } catch (Exception e) {
            log.error("UploadBeaconDataTask-执行失败: " + e.getMessage(), e);
        }
    }

    private void doUploadBeaconData(RequestContext requestContext, String envType) throws ParseException {
        // 获取2天之前的时间戳为默认查询时间戳
        LocalDateTime nowTime = LocalDateTime.now().minus(2, ChronoUnit.DAYS);
        // The moment two days ago, in the system time zone, as epoch milliseconds.
        Long timeBefore2 = nowTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();

        DynamicObject lastSuccessTime = QueryServiceHelper.queryOne(OPENAPI_STATDATA, "time,type",
                new QFilter("type", "=", ApiStatType.BEACON_LAST_SUCCESS_TAG).toArray());
        // Taking the maximum limits the window to two days back: a marker from five days ago gives
        // two days ago, while one from yesterday gives yesterday.
        Long queryTime = lastSuccessTime == null ? timeBefore2 : Math.max(lastSuccessTime.getLong("time"), timeBefore2);

        // 只查询day天的数据,从上次统计的时间开始，到当前的前一天
        QFilter[] beaconFilters = QFilterUtil.builder()
                .put(new QFilter("type", "=", ApiStatType.DAY))
                .put(new QFilter("time", ">=", DateUtil.getDateWithoutHour(new Date(queryTime)).getTime()))
                .put(new QFilter("time", "<", DateUtil.getDateWithoutHour(new Date()).getTime()))
                .build();

        // The dotted fields load the linked API's url format, operation and business object, plus
        // the third-party app id, together with each day row.
        DynamicObjectCollection beaconData = QueryServiceHelper.query(OPENAPI_STATDATA, "time,cnt,cost,thirdid.id,apiid,apiid.urlformat,apiid.operation,apiid.bizobject,request_size,response_size,entry_row_count,row_count,column_count",
                beaconFilters);
        // With no rows to send, the task returns without contacting the endpoint or moving the
        // marker.
        if (CollectionUtil.isEmpty(beaconData)) {
            return;
        }
        String accountId = requestContext.getAccountId();
        List<Map<String, Object>> bodyMap = new ArrayList<>(8);
        TenantInfo tenantInfo = requestContext.getTenantInfo();
        String tenantInfoId = tenantInfo.getId();
        String tenantInfoName = tenantInfo.getName();

        beaconData.stream().forEach(it -> {
            int cnt = it.getInt("cnt");
            Map<String, Object> statMap = new HashMap<>(17);
            statMap.put("eventName", "open_api_beacon_result");
            statMap.put("tenantId", tenantInfoId);
            statMap.put("tenantName", tenantInfoName);
            statMap.put("accountId", accountId);
            statMap.put("envType", envType);
            // 集成开发应用ID
            statMap.put("thirdAppId", it.getLong("thirdid.id"));
            statMap.put("apiUrl", it.getString("apiid.urlformat"));
            // api类型
            String operation = it.getString("apiid.operation");
            // An API with an empty operation is reported with the type "custom".
            statMap.put("apiType", StringUtil.isEmpty(operation) ? "custom" : operation);
            statMap.put("apiBizObject", it.getString("apiid.bizobject"));
            statMap.put("callCount", cnt);
            // Average cost is total cost divided by calls, e.g. cost 900 over cnt 3 gives 300; a
            // zero count gives 0 and avoids dividing by zero.
            statMap.put("avgCostTime", cnt > 0 ? it.getLong("cost") / cnt : 0L);
            statMap.put("maxRequestSize", it.getLong("request_size"));
            statMap.put("maxResponseSize", it.getLong("response_size"));
            statMap.put("maxEntryRowCount", it.getInt("entry_row_count"));
            statMap.put("maxRowCount", it.getInt("row_count"));
            statMap.put("maxColumnCount", it.getInt("column_count"));
            statMap.put("time", it.getLong("time"));

            bodyMap.add(statMap);
        });
        if (!bodyMap.isEmpty()) {
            String beaconResult = ApiBeaconReporter.sendToLadderLog(bodyMap);
            log.info(String.format("UploadBeaconDataTask-操作埋点数据上报完成, events:%d, response:%s", bodyMap.size(), beaconResult));
            JSONObject resb = JSON.parseObject(beaconResult);
            // A null reply, a missing errcode or any nonzero code counts as failure, and the
            // marker is left unchanged.
            if (resb != null && resb.containsKey("errcode") && resb.getInteger("errcode") == 0) {
                // The previous marker row is passed along so the delete only runs when a marker
                // already existed.
                insertBeaconSuccessTag(lastSuccessTime);
            } else {
                log.info("UploadBeaconDataTask-数据上报请求失败:" + beaconResult);
            }
        }
    }

    /**
     * 本次数据上报统计完成，写入成功标记
     */
    private void insertBeaconSuccessTag(DynamicObject lastSuccessTime) {
        try {
            // 删除老的成功标记
            if (lastSuccessTime != null) {
                // Removes every marker row of this type, so at most one remains after the insert.
                String deleteSql = "DELETE FROM t_openapi_statdata_sum WHERE ftype=" + ApiStatType.BEACON_LAST_SUCCESS_TAG;
                DB.execute(DBRoute.basedata, deleteSql);
            }

            String insertSql = "INSERT INTO t_openapi_statdata_sum(ftime,fapiid,fthirdid,fcnt,fsuccesscnt,fcost,ftype) VALUES(?,0,0,0,0,0,?)";
            SqlParameter[] params = new SqlParameter[2];
            // Stores the moment of upload, not the end of the uploaded window; the next run starts
            // from that day's midnight.
            params[0] = new SqlParameter(":FTime", java.sql.Types.BIGINT, new Date().getTime());
            params[1] = new SqlParameter(":FType", java.sql.Types.INTEGER, ApiStatType.BEACON_LAST_SUCCESS_TAG);
            DB.execute(DBRoute.basedata, insertSql, params);
        } catch (Exception e) {
            // The failure is only logged, so with the marker not moved the same days can be
            // uploaded again.
            log.error("UploadBeaconDataTask-写入埋点成功标记失败: " + e.getMessage(), e);
        }

    }
}
