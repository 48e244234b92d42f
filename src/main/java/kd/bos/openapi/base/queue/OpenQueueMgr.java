/*
 * Routes open API queue work. A single shared instance starts the queue service once on a pool
 * thread. That thread visits every account of the current environment under the account's own
 * request context and forces the per-account database loader to be created wherever the queue data
 * table has rows. Consumers sit in a static map keyed by queue type name, filled once by the
 * static initializer. findConsumeByQueue picks a consumer by the message type and falls back to
 * the None entry.
 */
package kd.bos.openapi.base.queue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.openapi.base.queue.consumer.ActionConsumer;
import kd.bos.openapi.base.queue.consumer.EmptyConsumer;
import kd.bos.openapi.base.queue.consumer.PollingConsumer;
import kd.bos.openapi.base.queue.impl.db.OpenDbQueueMgr;
import kd.bos.openapi.common.spi.OpenQueueMgrService;
import kd.bos.threads.ThreadPools;

public class OpenQueueMgr implements OpenQueueMgrService {
	private static final OpenQueueMgr instance = new OpenQueueMgr();
	/**
	 * Written only by the static block below and only read after that, so the plain HashMap is
	 * never written while lookups run.
	 */
	private static final Map<String, OpenQueueConsumer> typeConsumers = new HashMap<String, OpenQueueConsumer>();
	private static final Log log = LogFactory.getLog(OpenQueueMgr.class);
	
	static {
		initQueueConsumer();
	}
	
	private OpenQueueMgr() {
	}
	
	public static OpenQueueMgr get() {
		return instance;
	}
	
	public void startService() {
		ThreadPools.executeOnce("openapi queue service", () -> {
			// An AtomicInteger is needed because the lambda below cannot reassign a local int. It
			// ends as the number of accounts whose queue is enabled: for example, 3 of 5 accounts
			// with queue data gives 3.
			AtomicInteger count = new AtomicInteger(0);
			List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
			accounts.forEach(account -> {
				RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
				// Binds this account's tenant and account ids to the thread so the database checks
				// below read that account's data. Closing it at the end of the try ends the
				// binding before the next account, and a failure for one account is logged while
				// the loop goes on.
				try (AutoCloseable flag = rc.setupThreadRequestContext()) {
					if (OpenDbQueueMgr.getOpenQueueEnabled()) {
						// 触发加载初始化对象
						OpenDbQueueMgr.getLoader();
						count.getAndIncrement();
					}
				} catch (Exception e) {
					ExceptionLogger.log("start openapi queue service error", e);
				}
			});
			log.info("OpenApi-Queue Service started, Current Cluster started account count:" + count.get());
		});
	}

	public OpenQueueConsumer findConsumeByQueue(String queue, String type) {
		//当队列消息中的type没解析出来时，取默认的type
		OpenQueueConsumer consumer = typeConsumers.get(type);
		if (consumer == null) {
			consumer = typeConsumers.get(OpenQueueType.None.toString());
		}

		return consumer;
	}

	/**
	 * 初始化队列消费者
	 */
	private static void initQueueConsumer(){
		typeConsumers.put(OpenQueueType.ApiAction.toString(), new ActionConsumer());
		typeConsumers.put(OpenQueueType.Pooling.toString(), new PollingConsumer());
		typeConsumers.put(OpenQueueType.None.toString(), new EmptyConsumer());
	}
}
