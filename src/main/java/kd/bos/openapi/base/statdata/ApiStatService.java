/*
 * Accumulates per-account, per-API call statistics in memory and periodically saves them as batch
 * inserts into t_openapi_statdata_min. Each request is passed to collect, which merges it into a
 * static map keyed first by account id and then by "apiId-thirdId". A task scheduled once from the
 * static initializer calls collectAllToDb about every 305 seconds, and forceCollectAllToDb does
 * the same on demand without the time gate. Both paths share the collectBusy flag, which lets only
 * one write run at a time, and lastStatTime. An account's entries are taken out as its batch is
 * built and put back if the insert fails, so counters from a failed write are kept for the next
 * round.
 */
package kd.bos.openapi.base.statdata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 接入API调用数据收集服务实现
 */
public class ApiStatService {

    private static Log log = LogFactory.getLog(ApiStatService.class);

    /**
     * Guards scheduling so it happens at most once per class load; it is set before the account
     * lookup, so a start that returns on an empty account list is not retried.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * True while a write to the database is running; a second caller that finds it true returns at
     * once instead of waiting, and its data stays in memory for a later round.
     */
    private static final AtomicBoolean collectBusy = new AtomicBoolean(false);
    private static final ApiStatService INSTANCE;

    private static final String serviceName = "OpenApiStatData";
    /**
     * 上次统计数据写入数据库的时间
     */
    private static long lastStatTime = 0;
    /**
     * 统计数据 accountId->StatData
     */
    private static ConcurrentHashMap<String, Map<String, ApiStatData>> accountStatMap = new ConcurrentHashMap<>(8);

    static {
        // Building and starting the instance during class initialisation means the first use of
        // the class starts the collector, and the MC switch is read only once for scheduling.
        INSTANCE = new ApiStatService();
        INSTANCE.start();
    }

    /**
     * Every caller shares this single instance, and all of them use the same static map and flags.
     */
    public static ApiStatService getInstance() {
        return INSTANCE;
    }

    /**
     * With a void return type this is a plain method that does nothing, not a constructor; the
     * instance is built by the implicit default constructor.
     */
    public void ApiStatService() {
    }

    /**
     * 收集服务启动
     */
    private void start() {
        // When the switch is off at startup, no task is scheduled at all; collect also checks it
        // on each call and then records nothing.
        if (!ApiStatUtil.getMCApiStatEnable()) {
            // MC配置关闭，不执行统计
            log.info(serviceName + "-Collecting service was disabled. MCApiStatEnable:false");
            return;
        }
        if (started.compareAndSet(false, true)) {
            ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            // The account list is read once and captured by the scheduled task, so scheduled runs
            // only cover these accounts; forceCollectAllToDb reads a fresh list each time.
            List<Account> accounts = ApiStatUtil.getAllAccountsOfCurrentEnv();
            if (CollectionUtil.isEmpty(accounts)) {
                // 获取不到Accounts,直接退出
                log.error(serviceName + "-An error occurred while getting AllAccountsOfCurrentEnv, getAllAccountsOfCurrentEnv is empty.");
                return;
            }
            // Every exception is caught inside the task, because a scheduleAtFixedRate task that
            // throws gets no further executions.
            Runnable runnable = ThreadLifeCycleManager.wrapRunnable(() -> {
                // 执行commit
                try {
                    collectAllToDb(accounts, false);
                } catch (Exception ex) {
                    // 统一捕获异常，防止定时任务停止。
                    log.error(serviceName + "-An error occurred while collecting AllDataToDb:" + ex.getMessage(), ex);
                }
            });
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            thread.setName(serviceName);
            // 约每五分钟执行一次提交
            int interval = 305;
            // The first run comes 305 s after start and then every 305 s; a single-thread executor
            // never overlaps two runs of the task.
            scheduledExecutorService.scheduleAtFixedRate(thread, interval, interval, TimeUnit.SECONDS);
            log.info(String.format(serviceName + "-Collecting service start successfully. InstanceId:%s, CollectInterval:%d (seconds)", Instance.getInstanceId(), interval));
        }
    }

    /**
     * Skips the 152.5 s gate, but is still skipped when another write holds collectBusy.
     */
    public void forceCollectAllToDb() {
        List<Account> accounts = ApiStatUtil.getAllAccountsOfCurrentEnv();
        collectAllToDb(accounts, true);
    }

    /**
     * Sizes and row counts are passed as zero; since those fields merge by maximum, a zero never
     * lowers a value already recorded.
     */
    public void collect(long apiId, long thirdId, boolean status, int cost, int billCnt) {
        this.collect(apiId, thirdId, status, cost, billCnt, 0L, 0L, 0, 0, 0);
    }

    /**
     * 收集数据
     */
    public void collect(long apiId, long thirdId, boolean status,
                        int cost, int billCnt,
                        long requestSize,
                        long responseSize,
                        int entryRowCount,
                        int rowCount,
                        int columnCount) {
        // When switched off, each call returns before touching the map, so nothing is counted.
        if (!ApiStatUtil.getMCApiStatEnable()) {
            // MC配置关闭，不执行统计
            return;
        }
        String accountId = RequestContext.get().getAccountId();
        Map<String, ApiStatData> statDataMaps = accountStatMap.get(accountId);
        if (statDataMaps == null) {
            // putIfAbsent returns null when this thread's new map was stored, so the map is then
            // read back; a non-null result is the map another thread stored first, and that map is
            // used.
            statDataMaps = accountStatMap.putIfAbsent(accountId, new ConcurrentHashMap<>(256));
            if (statDataMaps == null) {
                statDataMaps = accountStatMap.get(accountId);
            }
        }
        // A call counts toward succCnt only when status is true, e.g. 3 calls with 2 successes
        // give cnt 3, succCnt 2.
        int succCnt = status ? 1 : 0;
        String key = getStatKey(apiId, thirdId);
        ApiStatData newData = new ApiStatData(apiId, thirdId, 1, succCnt, cost, billCnt);
        newData.setRequestSize(requestSize);
        newData.setResponseSize(responseSize);
        newData.setEntryRowCount(entryRowCount);
        newData.setRowCount(rowCount);
        newData.setColumnCount(columnCount);
        // merge runs under the map's per-key lock: the call is stored as a new entry, or added to
        // the entry that is there, also when another call or the writer changed it meanwhile.
        statDataMaps.merge(key, newData, ApiStatService::add);
    }

    /**
     * Adds data to v and returns v. Counts, cost and bill count are summed, and the size and row
     * fields keep the maximum. Example: with cnt 3, cost 120, requestSize 500, a call with cost 40
     * and requestSize 300 gives cnt 4, cost 160, requestSize 500.
     */
    private static ApiStatData add(ApiStatData v, ApiStatData data) {
        v.setCnt(v.getCnt() + data.getCnt());
        v.setSuccCnt(v.getSuccCnt() + data.getSuccCnt());
        v.setCost(v.getCost() + data.getCost());
        v.setBillCnt(v.getBillCnt() + data.getBillCnt());
        v.setRequestSize(Math.max(v.getRequestSize(), data.getRequestSize()));
        v.setResponseSize(Math.max(v.getResponseSize(), data.getResponseSize()));
        v.setEntryRowCount(Math.max(v.getEntryRowCount(), data.getEntryRowCount()));
        v.setRowCount(Math.max(v.getRowCount(), data.getRowCount()));
        v.setColumnCount(Math.max(v.getColumnCount(), data.getColumnCount()));
        return v;
    }


    /**
     * 提交所有账套的统计数据
     */
    private void collectAllToDb(List<Account> accounts, boolean isForceRefresh) {
        // 152500 ms is 152.5 s, about half the 305 s schedule, so an extra unforced call soon
        // after a write is ignored.
        if (!isForceRefresh && System.currentTimeMillis() - lastStatTime < 152500) {
            // 距上次收集不足约2.5分钟时跳过
            // 如果是手动强制执行的收集，则忽略时间间隔
            return;
        }
        // 只允许一个线程执行缓存写入数据库，其他线程跳过
        if (collectBusy.compareAndSet(false, true)) {
            try {
                // Accounts are written one after another, each inside its own thread life cycle
                // and request context.
                accounts.forEach(account -> {
                    String accountId = account.getAccountId();
                    Map<String, ApiStatData> statDataMaps = getApiStatDataMap(accountId);
                    // An account with no map or an empty map is skipped without building a
                    // context.
                    if (CollectionUtil.isEmpty(statDataMaps)) {
                        return;
                    }
                    ThreadLifeCycleManager.start();
                    try {
                        // Builds a request context for this account and tenant, so the parameter
                        // lookup and collectToDb below run under it.
                        ApiStatUtil.createRequstContext(accountId, account.getTenantId());
                        boolean isApiStatEnableParameter = ApiStatUtil.getApiStatEnableParameter();
                        // When the account parameter is off, its data is left in memory rather
                        // than written or cleared.
                        if (!isApiStatEnableParameter) {
                            log.info(String.format(serviceName + "-ApiCollectService was disabled. ApiStatEnableParameter:%b, accountId:%s, tenantId:%s", isApiStatEnableParameter, accountId, account.getTenantId()));
                            return;
                        }

                        // The boolean result is ignored; on failure the counters simply remain for
                        // the next run.
                        collectToDb(accountId);

                    } finally {
                        ThreadLifeCycleManager.end();
                    }
                });
            } finally {
                // Runs even if an account throws; resetting the flag lets later calls write again,
                // and forced runs also move lastStatTime forward.
                collectBusy.set(false);
                lastStatTime = System.currentTimeMillis();
            }
        }
    }

    private Map<String, ApiStatData> getApiStatDataMap(String accountId) {
        return accountStatMap.get(accountId);
    }

    /**
     * 保存现有API统计数据到数据库
     */
    private boolean collectToDb(String accountId) {
        Map<String, ApiStatData> statDataMaps = getApiStatDataMap(accountId);
        if (CollectionUtil.isEmpty(statDataMaps)) {
            return true;
        }
        // One timestamp is shared by every row in this batch, so the rows of one write carry the
        // same ftime.
        long now = System.currentTimeMillis();

        String sql = "INSERT INTO t_openapi_statdata_min " +
                "(fid,ftime,fapiid,fthirdid,fcnt,fsuccesscnt,fbillcnt,fcost,frequest_size,fresponse_size,fentry_row_count,frow_count,fcolumn_count) "
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
        long startWriteDb = System.currentTimeMillis();
        // 保存数据库失败标记
        boolean dbError = false;
        // requiresNew gives the write its own transaction, separate from any transaction of the
        // caller; try-with-resources closes the handle afterwards.
        List<ApiStatData> taken = new ArrayList<>(statDataMaps.size());
        try (TXHandle handle = TX.requiresNew()) {
            try {
                List<Object[]> sqlData = new ArrayList<>(statDataMaps.size());
                // 批量写入各API统计数据
                for (Map.Entry<String, ApiStatData> item : statDataMaps.entrySet()) {
                    // Each entry is taken out as its row is built, so calls collected from here on
                    // go to new entries and are written in a later round.
                    ApiStatData statData = statDataMaps.remove(item.getKey());
                    taken.add(statData);
                    SqlParameter[] params = new SqlParameter[13];
                    // Each row gets a freshly generated id, so repeated writes of the same API
                    // pair never share a key.
                    long id = IDService.get().genLongId();
                    params[0] = new SqlParameter(":fid", java.sql.Types.BIGINT, id);
                    params[1] = new SqlParameter(":ftime", java.sql.Types.BIGINT, now);
                    params[2] = new SqlParameter(":fapiid", java.sql.Types.BIGINT, statData.getApiId());
                    params[3] = new SqlParameter(":fthirdid", java.sql.Types.BIGINT, statData.getThirdId());
                    params[4] = new SqlParameter(":fcnt", java.sql.Types.BIGINT, statData.getCnt());
                    params[5] = new SqlParameter(":fsuccesscnt", java.sql.Types.BIGINT, statData.getSuccCnt());
                    params[6] = new SqlParameter(":fbillcnt", java.sql.Types.BIGINT, statData.getBillCnt());
                    params[7] = new SqlParameter(":fcost", java.sql.Types.BIGINT, statData.getCost());
                    params[8] = new SqlParameter(":frequest_size", java.sql.Types.BIGINT, statData.getRequestSize());
                    params[9] = new SqlParameter(":fresponse_size", java.sql.Types.BIGINT, statData.getResponseSize());
                    params[10] = new SqlParameter(":fentry_row_count", java.sql.Types.INTEGER, statData.getEntryRowCount());
                    params[11] = new SqlParameter(":frow_count", java.sql.Types.INTEGER, statData.getRowCount());
                    params[12] = new SqlParameter(":fcolumn_count", java.sql.Types.INTEGER, statData.getColumnCount());
                    sqlData.add(params);
                }
                // All rows of the account are sent as one batch statement.
                DB.executeBatch(DBRoute.basedata, sql, sqlData);
            } catch (Exception e) {
                // The exception is only logged and the transaction rolled back, so the caller
                // continues with the next account.
                dbError = true;
                // 标记当前事务回滚，异常不再抛出
                handle.markRollback();
                log.error(String.format(serviceName + "-An error occurred while writing the OpenApiStatData into db, accountId:%s, errorMsg:%s", accountId, e.getMessage()), e);
            } finally {
                // 保存API统计数据到数据库失败，不清空原来的任何统计数据，防止丢数
                // The taken entries go back into the map, merged with calls collected meanwhile.
                if (dbError) {
                    for (ApiStatData statData : taken) {
                        statDataMaps.merge(getStatKey(statData.getApiId(), statData.getThirdId()), statData, ApiStatService::add);
                    }
                }
            }
        }
        log.info(String.format(serviceName + "-ApiStatService-collectToDb done, the cost of witting db:%d(ms), InstanceId:%s, accountId:%s ", System.currentTimeMillis() - startWriteDb, Instance.getInstanceId(), accountId));
        // True when the batch was written, false when it was rolled back and its entries put back.
        return !dbError;
    }

    private String getStatKey(long apiId, long thirdId) {
        // The key joins the two ids with a dash, e.g. apiId 101 and thirdId 7 give "101-7".
        return apiId + "-" + thirdId;
    }
}
