/*
 * Seeds and maintains account-level API flow-limit rules in the shared rule store, once per
 * cluster. syncDataToMc takes a distributed lock and checks a distributed cache flag, so only one
 * node walks every tenant and account of the current environment. For each account it seeds app
 * and API rules when no account rule exists yet, then writes the account rule from the tenant's
 * limit-per-second parameter. It then registers configuration listeners that rewrite the account
 * rules asynchronously when the global or a per-tenant limit parameter changes. Rule work that
 * needs account context swaps the thread's RequestContext for a synthetic one and restores the
 * caller's afterwards.
 */
package kd.bos.openapi.base.limit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.DLock;
import kd.bos.eye.api.armor.config.manager.EyeFlowRuleManager;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.common.spi.OpenApiLimitService;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.OpenSysParamUtil;
import kd.bos.tenant.TenantInfo;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.ConfigurationUtil;

public class OpenApiLimitServiceImpl implements OpenApiLimitService {

    private static final Log log = LogFactory.getLog(OpenApiLimitServiceImpl.class);
    private static final String LOCK_KEY_TENANT_LIMIT_FLOW_RULE_UPDATE = "/dlock/monitor/tenant/limitflowrule/update";
    /**
     * Wait time passed to tryLock for both the init lock and the rule-update lock.
     */
    private final static long LOCK_TIME = 10000;

    private static final String SyncDataToMcCacheKey = "STARTER_MC_CONFIG_CHECK";
    /**
     * Used with SyncDataToMcCacheKey and the field name limit_key to store the cluster-wide
     * "already initialized" flag, written with lifetime argument 600 at the end of the sync.
     */
    private static final String SyncDataToMcKey = "TENANT_ACCOUNT_LIMIT_KEY";
    private static final String lockKey = "OPENAPI_LIMIT_INIT_LOCK";

    /**
     * Every exception, including one from the lock or the cache, is logged and not rethrown, so
     * the caller never sees a failure.
     */
    @Override
    public void syncDataToMc() {
        try {
            //加锁，以使所有应用节点首次处于未缓存时的并发情况下，可以使其中一个节点执行数据同步到中心的动作
            try (DLock dLock = DLock.create(lockKey)) {
                //如果加锁不成功，则直接返回
                if (!dLock.tryLock(LOCK_TIME)) {
                    // A node that misses the lock gives up instead of retrying, so it writes no
                    // rules and registers no listeners.
                    log.warn("未能获取限流初始化分布式锁，跳过初始化限流规则");
                    return;
                }

                //如果已经有其他节点执行完了，则直接返回
                Object checkFlag = DistributeCacheUtil.getCacheByKey(SyncDataToMcCacheKey, SyncDataToMcKey, "limit_key");
                // The flag is read only after the lock is held, so a node that waited behind the
                // syncing node sees the flag and does not repeat the work.
                if (checkFlag != null) {
                    log.info("其他节点已完成初始化，跳过当前节点");
                    return;
                }

                long startTime = System.currentTimeMillis();
                 //查询当前数据中心中的所有租户和账套
                List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
                // With no tenants the method returns before registering listeners or setting the
                // flag, so a later call tries again.
                if (CollectionUtil.isEmpty(tenantInfoList)) {
                    return;
                }

                for (TenantInfo tenantInfo : tenantInfoList) {
                    List<Account> accountList = AccountUtils.getAllAccounts(tenantInfo.getId());
                    for (Account account : accountList) {
                        // Order matters: initAppAndApiLimitRule seeds only while no rule exists
                        // under the account's resource id, and initAccountLimitRule may create
                        // that rule, so calling them the other way round would skip the seeding.
                        initAppAndApiLimitRule(account);
                        initAccountLimitRule(account);
                    }
                }
                long endTime = System.currentTimeMillis();
                // Listeners are registered only on the node that ran the sync, and only after the
                // rules have been written.
                initMcConfigListener();
                log.info("初始化限流数据耗时：{}", (endTime - startTime));
                DistributeCacheUtil.setCacheByKey(SyncDataToMcCacheKey, SyncDataToMcKey, "started", "limit_key", 600);
            }
        } catch (Exception e) {
            log.error(" initConfig flowRule error:" + e.getMessage(), e);
        }

    }

    /**
     * Runs its seeding once per account: when a rule already exists under the account's limit
     * resource id it returns at once; otherwise it fetches the store's rules matching the account
     * pattern, lets LimitFlowRuleConfigUtil compare and sync them under the account's context, and
     * writes the returned list in one batch.
     */
    private static void initAppAndApiLimitRule(Account account) {
        String flowLimitResId = ApiDataUtil.getTenantResLimitResId(account.getTenantId(), account.getAccountId());
        List<FlowRuleVo> flowRuleVoList = EyeFlowRuleManager.getArmorDataSource().getRule(flowLimitResId, FlowRuleVo.class);
        if (!CollectionUtil.isEmpty(flowRuleVoList)) {
            return;
        }
        flowRuleVoList = new ArrayList();
        try {
             // Pattern built around the account id and passed to getRule to fetch every matching
             // rule.
             String tenantLimitList = "OpenApi%-" + account.getAccountId() + "-%";
            List<FlowRuleVo> tenantLimitListByMonitor = EyeFlowRuleManager.getArmorDataSource().getRule(tenantLimitList, FlowRuleVo.class);
            List<FlowRuleVo> flowRuleVos=null;
            //调用限流的方法要模拟当前账套的上下文，执行后恢复原上下文
            RequestContext current = RequestContext.get();

            // The caller's context is saved first and is restored in finally only when a new
            // context was actually installed.
            RequestContext newCtx = null;
            try {
                newCtx = createRequestContext(account.getAccountId(),account.getTenantId());
                RequestContextCreator.restoreForMQ(newCtx);
                flowRuleVos = LimitFlowRuleConfigUtil.compareAndSyncFlowRule(tenantLimitListByMonitor);
            } finally {
                if (newCtx != null) {
                    RequestContextCreator.restoreForMQ(current);
                }
            }
            flowRuleVoList.addAll(flowRuleVos);
            EyeFlowRuleManager.getArmorDataSource().updateRuleLs(flowRuleVoList);
        } catch (Exception e) {
            // Errors are logged and not rethrown; the info line below is written either way with
            // the number of rules collected.
            log.error(" initConfig flowRule error:" + flowRuleVoList + e.getMessage(), e);
        }
        log.info("初始化当前数据中心{}数据成功，本次同步条数：{}", account.getAccountId(), flowRuleVoList.size());
    }

    /**
     * Returns the tenant's configured limit per second; initAccountLimitRule treats 0 or less as
     * the case that creates no rule or sets an existing rule to request type 3.
     */
    private static int getMcTenantLimitCount(String tenantId) {
        // 查询租户的
        // 限流在用户中心的软参"限流数量" item=OpenApi.LimitQtyByTenant
        // 中心软参是租户配置的限流值
        return OpenSysParamUtil.getTenantLimitPerSecond(tenantId);
    }

    /**
     * 租户限流配置更新,应用服务按租户中心软参数值更新
     */
    private static void initMcConfigListener() {
        // The tenant list is captured once here, so the listeners below cover only tenants that
        // exist at this point.
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        if (CollectionUtil.isEmpty(tenantInfoList)) {
            return;
        }
        // A change to the global parameter updates every captured tenant. The distributed lock
        // keeps concurrent callbacks apart, and a callback that misses it skips the update.
        // Because updateLimitByAccount only queues work, the lock covers the queuing and not the
        // rule writes.
        ConfigurationUtil.observeChange("OpenApi.LimitQtyByTenant", (key, newValue) -> {
            DLock dLock = DLock.create(LOCK_KEY_TENANT_LIMIT_FLOW_RULE_UPDATE);
            if (!dLock.tryLock(LOCK_TIME)) {
                return;
            }
            try {
                tenantInfoList.forEach(tenantInfo -> {
                    if(tenantInfo!=null){
                        updateLimitByAccount(tenantInfo);
                    }
                });
            } finally {
                dLock.unlock();
            }
        });
        tenantInfoList.forEach(tenantInfo -> {
            if(tenantInfo!=null){
                // The per-tenant key is the tenant id, an underscore, then the global key; for
                // example, tenant 100 gives 100_OpenApi.LimitQtyByTenant. Its listener updates
                // only that tenant.
                String limitKey =tenantInfo.getId()+"_"+ "OpenApi.LimitQtyByTenant";
                ConfigurationUtil.observeChange(limitKey, (key, newValue) -> {
                    DLock dLock = DLock.create(LOCK_KEY_TENANT_LIMIT_FLOW_RULE_UPDATE);
                    if (!dLock.tryLock(LOCK_TIME)) {
                        return;
                    }
                    try {
                        updateLimitByAccount(tenantInfo);
                    } finally {
                        dLock.unlock();
                    }
                });
            }
        });
    }

    /**
     * 修改租户下所有账套的限流值
     */
    private static void updateLimitByAccount(TenantInfo tenantInfo) {
        // 采用异步方式更新
        ThreadPools.executeOnce("openapi updateLimitByAccount ", () -> {
            //调用限流的方法要模拟当前账套的上下文，执行后恢复原上下文
            RequestContext current = RequestContext.get();

            // The context swaps happen on the pool thread: each account's rule is written under a
            // context for that account, and the thread's original context is put back after the
            // loop.
            RequestContext newCtx = null;
            try {
                List<Account> accountList = AccountUtils.getAllAccounts(tenantInfo.getId());
                for (Account account : accountList) {
                    newCtx = createRequestContext(account.getAccountId(),account.getTenantId());
                    RequestContextCreator.restoreForMQ(newCtx);
                    initAccountLimitRule(account);
                }
            } finally {
                if (newCtx != null) {
                    RequestContextCreator.restoreForMQ(current);
                }
            }
        });
    }

    /**
     * Convenience overload that fills in the fixed user id and user name shown below.
     */
    public static RequestContext createRequestContext(String account,String tenant) {
        String userId = "1";
        String userName = "administrator";

        return createRequestContext(account, tenant, userId, userName);
    }
    public static RequestContext createRequestContext(String account,String tenant,String userId,String userName) {

        // Fresh context with a new trace id, client "api" and the default language; the tenant id
        // also serves as the tenant code.
        RequestContext rc = RequestContext.create(false);
        String traceId = TraceIdUtil.createTraceIdString();
        rc.setTraceId(traceId);
        rc.setAccountId(account);
        rc.setTenantId(tenant);
        rc.setTenantCode(tenant);
        rc.setClient("api");
        rc.setUserId(userId);
        rc.setUserName(userName);
        rc.setLang(Lang.defaultLang());
        return rc;
    }

    /**
     * 修改账套的限流值
     */
    private static void initAccountLimitRule(Account account) {
        // For an account with no stored rule, a limit of 0 or less writes nothing and a positive
        // limit such as 50 creates a rule with count 50. For an existing rule, a positive limit
        // updates its count and sets request type 2, while 0 or less keeps the count and sets
        // request type 3.
        String flowLimitResId = ApiDataUtil.getTenantResLimitResId(account.getTenantId(), account.getAccountId());
        try {
            //获取限流的数值
            int limitCount = getMcTenantLimitCount(account.getTenantId());
            //获取限流表中数据
            List<FlowRuleVo> flowRuleVoList = EyeFlowRuleManager.getArmorDataSource().getRule(flowLimitResId, FlowRuleVo.class);
            FlowRuleVo flowRuleVo = new FlowRuleVo();
            if(CollectionUtil.isNotEmpty(flowRuleVoList)){
                 // Only the first stored rule under the resource id is changed.
                 flowRuleVo = flowRuleVoList.get(0);
            }
            if (CollectionUtil.isEmpty(flowRuleVoList)) {
                //限流规则表中没有账套级限流数据

                if (limitCount <= 0) {
                    //软参中数值小于等于零：规则表中没有数据的话，不需要生成规则，直接返回
                    return;
                }
                flowRuleVo = LimitFlowRuleConfigUtil.createFlowRuleVo(flowLimitResId, limitCount);
            } else {
                //软参中数值小于等于零时修改已有规则的请求类型
                if (limitCount <= 0) {
                    flowRuleVo.setRequestType(3);
                }else {
                    flowRuleVo.setCount(limitCount);
                    flowRuleVo.setRequestType(2);
                }
            }
            EyeFlowRuleManager.getArmorDataSource().updateRule(flowRuleVo);
        } catch (Exception e) {
            // Errors are logged with the resource id and not rethrown, so one failing account does
            // not stop the caller's loop over the other accounts.
            log.error(" initAccountLimitRule flowRule error:" + flowLimitResId + e.getMessage(), e);
        }
    }

}
