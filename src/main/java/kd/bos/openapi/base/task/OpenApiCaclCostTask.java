/*
 * Scheduled job that first purges cost statistics and alarm log records older than the retention
 * parameter, then aggregates the call log to find slow APIs. It saves one statistics record per
 * API and URL group and raises one slow-interface alarm naming them. execute runs both purges
 * before the aggregation, and the new records carry the current time, so a run never deletes what
 * it has just written. Both purges read the same "api_log_days" parameter, defaulting to 30.
 */
package kd.bos.openapi.base.task;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.model.AlarmTypeEnum;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.OpenApiAlarmSdkUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * API调用慢接口统计任务
 */
public class OpenApiCaclCostTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(OpenApiCaclCostTask.class);

	/**
	 * API调用超过1秒即为慢接口。
	 */
	private static final int TIMECOST_THREHOLD = 1000;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		
		// 清理计算API统计数据
		int costDataCount = cleanCostData();
		// 清理消息预警日志
		int alarmLogCount = cleanAlarmLog();
		log.info("慢接口统计数据清理数："+ costDataCount +" 消息预警日志清理数："+ alarmLogCount);
		// 计算API调用统计数据
		caclCost();
	}

	/**
	 * Returns the number of deleted alarm log rows, or 0 when the existence check finds no row
	 * older than the cutoff, in which case no delete is issued.
	 */
	private int cleanAlarmLog() {
		// 传入系统参数，默认为30天,可进行修改
		String sysDays = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_days", "30");
		// A non-numeric "api_log_days" value makes parseInt throw NumberFormatException, which is
		// not caught and ends execute before the cost calculation runs.
		Date timeBeforeNDay = DateUtil.getDateAdd(new Date(), Calendar.DATE, -Integer.parseInt(sysDays));
		// 清除超过保留天数的消息预警日志
		QFilter[] qFilters = new QFilter[] { new QFilter("createtime", "<", timeBeforeNDay) };
		if (QueryServiceHelper.exists("openapi_alarmlog", qFilters)) {
			return DeleteServiceHelper.delete("openapi_alarmlog", qFilters);
		}
		return 0;
	}

	/**
	 * Same retention rule as cleanAlarmLog, applied to the saved slow-API statistics.
	 */
	private int cleanCostData() {
		// 传入系统参数，默认为30天,可以根据实际改变保留天数
		String sysDays = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_days", "30");
		Date timeBeforeNDay = DateUtil.getDateAdd(new Date(), Calendar.DATE, -Integer.parseInt(sysDays));
		// 清除openapi_costdata 超过保留天数的数据
		QFilter[] qFilters = new QFilter[] { new QFilter("createtime", "<", timeBeforeNDay) };
		if (QueryServiceHelper.exists("openapi_costdata", qFilters)) {
			return DeleteServiceHelper.delete("openapi_costdata", qFilters);
		}
		return 0;
	}

	/**
	 * 计算慢接口
	 */
	private void caclCost() {
		try {
			// 慢接口平均耗时阈值，为0时不统计
			String threshold = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("costdata_threshold",
					"10000");
			// Only the exact string "0" turns the statistics off; any other value is passed to the
			// query as the average-cost limit.
			if ("0".equals(threshold)) {
				return;
			}

			// Only calls slower than TIMECOST_THREHOLD count toward a group's average, count and
			// maximum. With calls of 1500, 900 and 2500 ms and a threshold of 1800, the 900 ms
			// call is dropped, giving average 2000, count 2 and max 2500, so the group is kept.
			final String querySql = "select fapiid,furl,avg(ftimecost) as avgcost,count(*) as count,max(ftimecost) as maxcost from t_openapi_log_data where fopdate >= ? and fopdate < ? and ftimecost > ?  group by fapiid,furl having avg(ftimecost) > ?;";

			SqlParameter[] params = new SqlParameter[4];

			Date now = new Date();
			// The window runs from startDate up to, but not including, endDate, because the SQL
			// compares fopdate with >= and <.
			Date startDate = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(now, Calendar.HOUR, -24));
			Date endDate = DateUtil.getDateWithoutHour(now);
			params[0] = new SqlParameter(":fopdate", java.sql.Types.DATE, startDate);
			params[1] = new SqlParameter(":fopdate", java.sql.Types.DATE, endDate);
			params[2] = new SqlParameter(":ftimecost", java.sql.Types.INTEGER, TIMECOST_THREHOLD);
			params[3] = new SqlParameter(":avgcost", java.sql.Types.INTEGER, threshold);

			// Each row becomes one record saved on its own, and the alarm is sent once, inside the
			// callback, after all rows are read.
			DB.query(DBRoute.log, querySql, params, rs -> {
				List<String> urls = new ArrayList<>(8);
				while (rs.next()) {
					DynamicObject costData = BusinessDataServiceHelper.newDynamicObject("openapi_costdata");
					String furl = rs.getString("furl");
					// Only the stored copy is cut to 400 characters; the full URL is used for the
					// API lookup and the alarm text.
					costData.set("url", StringUtil.substring(furl, 400));
					urls.add(furl);
					costData.set("avgcost", rs.getLong("avgcost"));
					costData.set("count", rs.getLong("count"));
					costData.set("maxcost", rs.getLong("maxcost"));
					// All records from one run share the same createtime, so the retention purge
					// treats them as a group.
					costData.set("createtime", now);
					long fapiid = rs.getLong("fapiid");

					// 根据URL查找到相应API
					DynamicObject api = QueryServiceHelper.queryOne("openapi_apilist", "id,name",
							new QFilter[] { new QFilter("urlformat", "=", furl) });

					// A positive api id from the log wins; otherwise the id comes from the API
					// list entry whose urlformat equals the URL, or "0" when none matches.
					if (fapiid > 0) {
						costData.set("apiid", rs.getLong("fapiid"));
					} else {
						costData.set("apiid", api != null ? api.getLong("id") : "0");
					}
					costData.set("apiname", api != null ? StringUtil.substring(api.getString("name"), 100) : "");
					SaveServiceHelper.save(new DynamicObject[] { costData });
				}
				// 发送消息
				sendMsg(urls);
				return null;
			});

		} catch (ParseException e) {
			// A ParseException from the date helpers is logged at info level and not rethrown, so
			// the scheduler sees the run as finished.
			log.info("日期转换错误！", e);
		}
	}

	/**
	 * 发送预警信息
	 * 
	 * @param urls 慢接口URL列表
	 */
	private void sendMsg(List<String> urls) {

		// No alarm is sent when the query found no slow groups.
		if (CollectionUtil.isEmpty(urls)) {
			return;
		}
		
		// 发送预警信息
		Map<String,String> map = new HashMap<String,String>();

		// 输入参数
		map.put("requestTime", DateUtil.convertToStr("yyyy-MM-dd", DateUtil.getDateAdd(new Date(), Calendar.HOUR, -24)));
		// The count is the number of saved groups, so one URL reported under two api ids is
		// counted twice.
		map.put("count", String.valueOf(urls.size()));
		
		String accountName = "";
		// The account comes from the current request context; when it cannot be resolved, the name
		// stays empty.
		String accId = RequestContext.get().getAccountId();
		Account account = AccountUtils.getAccountById(accId);
		if (account != null) {
			accountName = account.getAccountName();
		}
		map.put("accountName", accountName);
		
		String urlmsg = "";
		// Three or more URLs show only the first two and an ellipsis, e.g. a、b...; one or two URLs
		// are joined in full, e.g. a、b.
		if (urls.size() > 2) {
			urlmsg = urls.get(0) + "、"+urls.get(1) + "..." ;	
		} else {
			urlmsg = String.join("、", urls);
		}
		
		map.put("requestUrl", urlmsg);
		OpenApiAlarmSdkUtil.sendMsg(AlarmTypeEnum.SLOWINTERFACE, map);
	}

}
