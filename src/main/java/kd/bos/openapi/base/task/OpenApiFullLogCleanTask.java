/*
 * Scheduled cleanup job that trims the detailed and summary call logs through LogORM by day-count
 * parameters. It also deletes queue, async-call and import-resource rows older than fixed ages
 * with direct SQL, and clears expired idempotency keys. execute runs the steps in a fixed order.
 * The log, idempotency and import cleanups catch their own failures and only log them. The queue
 * and async cleanups log and rethrow, so a failure there ends execute and skips every later step.
 */
package kd.bos.openapi.base.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.base.queue.OpenQueueItemStatus;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.kcf.utils.IdempotencyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;

public class OpenApiFullLogCleanTask extends AbstractTask {
	private static final Log log = LogFactory.getLog(OpenApiFullLogCleanTask.class);
	/**
	 * Upper limit on ids read by one query pass in deleteMatchingRows.
	 */
	private static final int queryBatchSize = 100000;
	/**
	 * Number of ids put into one "id in" delete, which keeps each delete statement bounded.
	 */
	private static final int deleteBatchSize = 500;
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		cleanFullLog();
		cleanApiLog();
		//开放队列日志清理
		clearOpenQueueLog();
		//清理异步API中间表数据
		clearAsyncApiData();
		//清理数据库防重复记录
		clearDBIdempotency();
		//DTS数据清理
		cleanImportApiDtsData();
	}

	/**
	 * Each import table is pruned by its own timestamp column, and each call handles its own
	 * failure, so one failing table does not stop the others.
	 */
	private void cleanImportApiDtsData() {
		cleanDbDtsTable("t_open_dts_imp_header", "fcreatetime");
		cleanDbDtsTable("t_open_dts_imp_mrs", "fres_time");
		cleanDbDtsTable("t_open_dts_imp_rrs", "fres_time");
	}

	/**
	 * 清理同步导入API历史数据3天
	 */
	private static void cleanDbDtsTable(String table, String timeModel) {
		try {
			// 259200000 ms is 3 × 24 × 3600 × 1000, i.e. three days before now; rows at exactly
			// the cutoff are deleted too because of <=.
			Date checkDate = new Date(System.currentTimeMillis() - 259200000L);
			// Table and column names are joined into the SQL text, so this method is only called
			// with the fixed names from cleanImportApiDtsData.
			String sql = "DELETE FROM " + table + " WHERE " + timeModel + "<=?";
			DB.execute(DBRoute.basedata, sql, new Object[]{ checkDate });
			log.info("OpenApi 清理主资源/依赖资源表数据成功：{}", table);
		} catch (Throwable e) {
			log.info("OpenApi 清理主资源/依赖资源表数据失败{}：", table, e);
		}
	}

	/**
	 * 清理数据库幂等防重JOB
	 */
	private void clearDBIdempotency() {
		try {
			IdempotencyUtil.clearExpireDbIdempotencyKey(null);
		} catch (Throwable e) {
			log.info("OpenApi DB防重复过期记录清理失败：", e);
		}
	}

	private void cleanFullLog() {
		long starTime = System.currentTimeMillis();
		OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_level","summary");
		// Retention in days for the detailed log, defaulting to 5; a non-numeric value makes
		// parseInt throw inside the try, so it is only logged.
		String days = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("fulllog_days","5");
		try{
			LogORM logORM = LogORM.create();
			// 清理该日期以前的日志
			Date timeBeforeNDay = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -Integer.parseInt(days)));
			QFilter[] qFilters = new QFilter[]{
					new QFilter("opdate", "<", timeBeforeNDay)
			};

			int deletedCount = 0;

			// The count starts at 0 and is returned as the total deleted across all passes.
			deletedCount = deleteMatchingRows(logORM, "openapi_log_detail", qFilters, deletedCount);

			long endTime = System.currentTimeMillis();
			log.info(String.format("OpenApi大文本日志清理任务openapi_log_detail全部执行成功,共清理了 %s 条记录。耗时：%d ", deletedCount,endTime - starTime));
		}catch (Exception e){
			log.info("OpenApi大文本日志清理定时任务openapi_log_detail执行失败",e);
		}
	}



	private void cleanApiLog() {
		long starTime = System.currentTimeMillis();

		// 传入系统参数，默认为30天,可以根据实际情况修改
		String sysDays = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_days","30");

		try{
			LogORM logORM = LogORM.create();
			// 清理该日期以前的日志
			Date timeBeforeNDay = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -Integer.parseInt(sysDays)));
			QFilter[] qFilters = new QFilter[]{
					new QFilter("opdate", "<", timeBeforeNDay)
			};

			int deletedCount = 0;

			deletedCount = deleteMatchingRows(logORM, "openapi_log_data", qFilters, deletedCount);

			long endTime = System.currentTimeMillis();
			log.info(String.format("OpenApi日志清理任务全部执行成功,共清理了openapi_log_data %s 条记录。耗时：%d ", deletedCount,endTime - starTime));
		}catch (Exception e){
			log.info("OpenApi 调用日志清理定时任务openapi_log_data执行失败",e);
		}
	}

	/**
	 * Deletes all rows of the entity that match the filter. Each pass reads up to queryBatchSize
	 * ids, deletes them in chunks of deleteBatchSize, then queries again. The loop ends only when
	 * a fresh query returns no row, because earlier deletes shrink the matching set. For example,
	 * 1200 matching ids are removed as 500, 500 and 200, and the next query finds nothing.
	 */
	private static int deleteMatchingRows(LogORM logORM, String entity, QFilter[] qFilters, int deletedCount) {
		boolean hasMore = true;
		while (hasMore) {
			List<Long> batchIds = new ArrayList<>(deleteBatchSize);
			try (DataSet queryDataSet = logORM.queryDataSet(entity, "id",
					qFilters, queryBatchSize, 0)){
				// hasMore is taken before the rows are consumed, so a pass that found rows always
				// triggers another query.
				hasMore = queryDataSet.hasNext();
				while (queryDataSet.hasNext()) {
					Row row = queryDataSet.next();
					batchIds.add((Long) row.get("id"));
					if (batchIds.size() >= deleteBatchSize){
						int count = logORM.delete(entity, new QFilter[]{new QFilter("id", "in", batchIds)});
						deletedCount += count;
						batchIds.clear();
					}
				}
				// Deletes the last partial chunk, such as the final 200 ids in a pass of 1200.
				if (!CollectionUtil.isEmpty(batchIds)){
					int count = logORM.delete(entity, new QFilter[]{new QFilter("id", "in", batchIds)});
					deletedCount += count;
				}
			}
		}
		return deletedCount;
	}

	/**
	 * 队列数据定时清理
	 */
	public void clearOpenQueueLog(){
		try {
			// 设置默认值
			long days = 3;
			long abandonedDays = 7;
			String strLog = ResManager.loadKDString("OpenApi_Queue_ClearLog-消息队列保留时长 - 状态成功（F)：%1s 天, 全部消息（ALL)： %2s 天","OpenQueueClearLog_1",
					"bos-open-base",new Object[]{days,abandonedDays});
			log.info(strLog);

			// 对成功的消息进行清理
			Date checkDate = new Date(System.currentTimeMillis() - 259200000L); // 3天

			// 删除的SQL
			String sql = "DELETE FROM t_openapi_queue WHERE fscheduletime<=? and fstatus=?";

			// First pass removes only items in status F1 that are older than three days.
			DB.execute(ApiConstant.QUEUE_DB_ROUTE,sql, new Object[]{checkDate, OpenQueueItemStatus.F1});

			// 清除全部
			checkDate = new Date(System.currentTimeMillis() - 604800000L); // 7天
			// 删除的SQL
			sql = "DELETE FROM t_openapi_queue WHERE fscheduletime<=? ";

			DB.execute(ApiConstant.QUEUE_DB_ROUTE,sql, new Object[]{checkDate});

			String str = ResManager.loadKDString("OpenApi_Queue_ClearLog-QueueLog队列清理任务执行成功。", "OpenQueueClearLog_2",
					"bos-open-base");
			log.info(str);
		} catch (Exception e) {
			String str = ResManager.loadKDString("OpenApi_Queue_ClearLog-Kem_QueueLog队列清理定时任务执行失败:%s。", "OpenQueueClearLog_3",
					"bos-open-base", new Object[] { e.getMessage() });
			log.error(str, e);
			// Rethrown after logging, so execute stops here and the async, idempotency and import
			// cleanups do not run.
			throw e;
		}
	}

	/**
	 * 异步API调用中间表数据清理
	 */
	public void clearAsyncApiData(){
		try {
			// 设置默认值
			long days = 3;
			String strLog = ResManager.loadKDString("OpenApi_Queue_ClearLog-OpenApi_AsyncData_ClearLog-保留时长：%s天","OpenQueueClearLog_4",
					"bos-open-base",new Object[]{days});
			log.info(strLog);

			// 清理3天以前的中间表数据
			Date checkDate = new Date(System.currentTimeMillis() - 259200000L); // 3天
			// 删除的SQL
			String sql = "DELETE FROM t_openapi_asyncdata WHERE fcreatetime<=? ";

			DB.execute(ApiConstant.QUEUE_DB_ROUTE,sql, new Object[]{checkDate});

			String str = ResManager.loadKDString("OpenApi_AsyncData_ClearLog-异步API中间表数据清理任务执行成功。", "OpenQueueClearLog_5",
					"bos-open-base");
			log.info(str);
		} catch (Exception e) {
			String str = ResManager.loadKDString("OpenApi_AsyncData_ClearLog-异步API中间表数据清理任务执行失败，原因:%s。", "OpenQueueClearLog_6",
					"bos-open-base", new Object[] { e.getMessage()});
			log.error(str, e);
			// Rethrown as in clearOpenQueueLog, so a failure skips the idempotency and import
			// cleanups.
			throw e;
		}
	}
}
