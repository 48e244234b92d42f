/*
 * Runs the database-backed queue per account. On the first getLoader call for an account, it
 * creates that account's loader and schedules it, plus three housekeeping jobs, on the main queue
 * thread manager. Each job resubmits itself in a finally block, so it keeps running after a
 * failure. One job refreshes this worker's heartbeat row, one removes workers silent for 30
 * minutes and frees their running items, and one marks items running for over 30 minutes as T1.
 * getOpenQueueEnabled decides whether an account uses the queue at all.
 */
package kd.bos.openapi.base.queue.impl.db;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.queue.OpenQueueItemStatus;
import kd.bos.openapi.base.queue.OpenQueueThreadMgr;
import kd.bos.openapi.base.queue.OpenQueueUtil;
import kd.bos.openapi.common.constant.ApiConstant;

public class OpenDbQueueMgr {
	private static final Log log = LogFactory.getLog(OpenDbQueueMgr.class);
	/**
	 * Keyed by account id; read and written under the synchronized getLoader.
	 */
	private static final Map<String, OpenDbQueueLoader> Tasks = new HashMap<String, OpenDbQueueLoader>();
	private static final int INIT_THREAD_DELAY = 30;
	private final static Object lockObject = new Object();

	private OpenDbQueueMgr() {
	}
	
	public static void clearDbLoader() {
		Tasks.clear();
	}
	
	/**
	 * Synchronized so two threads for the same account cannot both find no loader and schedule the
	 * jobs twice. The thread needs a request context, as startService sets up, because the key is
	 * its account id. The loader and heartbeat are submitted with a delay of 5, the two checkers
	 * with 30.
	 */
	public synchronized static OpenDbQueueLoader getLoader() {
		String key = RequestContext.get().getAccountId();
		OpenDbQueueLoader loader = Tasks.get(key);
		if (loader == null) {
			loader = new OpenDbQueueLoader();
			Tasks.put(key, loader);
			OpenQueueThreadMgr.MAIN.submit(loader, 5);
			OpenQueueThreadMgr.MAIN.submit(new UpdateOnline(), 5);
			OpenQueueThreadMgr.MAIN.submit(new WorkerChecker(), INIT_THREAD_DELAY);
			OpenQueueThreadMgr.MAIN.submit(new UnackItemChecker(), INIT_THREAD_DELAY);
		}
		return loader;
	}
	
	/**
	 * True only when t_openapi_asyncdata has at least one row for the account in the current
	 * context. Any error is logged and read as disabled, and the data set is closed in finally
	 * either way.
	 */
	public static boolean getOpenQueueEnabled() {	
		boolean existsOpenSub = false;
		try {
			SqlBuilder sql = new SqlBuilder().append("select top 1 fid from t_openapi_asyncdata");
			DataSet dataSet = DB.queryDataSet("openapi.queue",ApiConstant.QUEUE_DB_ROUTE, sql);
			try {
				if (dataSet != null && !dataSet.isEmpty()) {
					log.info("Open--OpenQueue service is enabled, accountId\uff1a" + RequestContext.get().getAccountId());
					existsOpenSub = true;
				} 
			} finally {
				if (dataSet != null) {
					dataSet.close();
				}
			}
		} catch (Exception e) {
			log.info(String.format("Open-Error occurred when Loading t_openapi_asycdata, accountId\uff1a%s,error message: %s", RequestContext.get().getAccountId(), e.getMessage()));
		}
		return existsOpenSub ;
	}	
	
	/**
	 * Goes through getLoader, so calling it for a new account also creates the loader and starts
	 * the jobs.
	 */
	static long getWorkerId() {
		return getLoader().getId();
	}
	
	/**
	 * Heartbeat job: stamps this worker's row with the current time, then resubmits itself with a
	 * delay of 300.
	 */
	private static class UpdateOnline implements Runnable {

		@Override
		public void run() {
			try {
				long workerId = getWorkerId();
				SqlBuilder sql = new SqlBuilder().append("UPDATE t_openapi_queue_worker set factiveat=? WHERE fid=?",new Date(), workerId);
				// 未更新到记录时插入当前worker
				int updateCount = DB.update(ApiConstant.QUEUE_DB_ROUTE, sql);
				// No row updated means this worker was never registered or was deleted by
				// WorkerChecker, so it is inserted again with its host name.
				if (updateCount == 0) {					
					String host = OpenQueueUtil.getHostName(workerId);
					sql = new SqlBuilder().append("INSERT INTO t_openapi_queue_worker (fid,fhost,factiveat) values (?,?,?)",workerId,host,new Date());
					DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql);
				}
			} finally {
				OpenQueueThreadMgr.MAIN.submit(this, 300);
			}					 	
		}
	}
	
	private static class WorkerChecker implements Runnable {

		@Override
		public void run() {
			try {
				// 1000*60*30 is 1,800,000 ms, so only workers whose last heartbeat is at least 30
				// minutes old are selected.
				SqlBuilder sql = new SqlBuilder().append("select fid,fhost,factiveat from t_openapi_queue_worker where factiveat<=?",new Date(System.currentTimeMillis()-1000*60*30));
				List<Object> delIds = new ArrayList<>(2);
				DataSet dataSet = DB.queryDataSet("openapi.queue",ApiConstant.QUEUE_DB_ROUTE, sql);
				try {
					for (Row row : dataSet) {
						Long id = row.getLong("fid");
						String host = row.getString("fhost");
						// Items held by this host are freed before its worker row is deleted
						// below, so other workers can pick them up again.
						updateByHost(id, host);
						delIds.add(id);
					}
				} finally {
					if (dataSet != null) {
						dataSet.close();
					}
				}
				
				if (!delIds.isEmpty()) {
					sql = new SqlBuilder().append("DELETE FROM t_openapi_queue_worker where ").appendIn("fid",delIds);
					DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql);
				}				
			} finally {
				OpenQueueThreadMgr.MAIN.submit(this, 300);
			}		
		}
		
		/**
		 * Puts every R1 item delivered to the host back to C1 and clears its start and modify
		 * times; matching is by host name only.
		 */
		public void updateByHost(long id, String host) {
			String sql = "UPDATE t_openapi_queue set fstatus=?,fstarttime=null,fmodifytime=null WHERE fstatus=? and fdeliveryhost=?";
			DB.update(ApiConstant.QUEUE_DB_ROUTE, sql,OpenQueueItemStatus.C1,OpenQueueItemStatus.R1,host);
		}		
	}
	
	private static class UnackItemChecker implements Runnable {

		@Override
		public void run() {
			try {
				updateUnackItem();
			} finally {
				OpenQueueThreadMgr.MAIN.submit(this, 300);
			}
		}

		private void updateUnackItem() {
			// Items still R1 whose start time lies between the epoch and 30 minutes ago become T1,
			// with the modify time set to now. For example, an item started 31 minutes back
			// changes, while one started 29 minutes back is left alone.
			Date checkDate = new Date(System.currentTimeMillis()-1000*60*30);
			Date startDate = new Date(0);
			String sql = "UPDATE t_openapi_queue set fstatus=?,fmodifytime=? WHERE fstatus=? and fstarttime>? and fstarttime<? ";
			DB.update(ApiConstant.QUEUE_DB_ROUTE, sql,OpenQueueItemStatus.T1,new Date(),OpenQueueItemStatus.R1,startDate,checkDate);
		}
	}	
}
