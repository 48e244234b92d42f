/*
 * Keeps asynchronous OpenAPI calls in the t_openapi_asyncdata table, keyed by the caller's request
 * id, so that they can be queued, run later and polled for. saveNewRequest stores the masked
 * request with Accepted status and then publishes a message on a queue named after the API id. On
 * the consumer side, executeApi reloads the request through getRequestData, runs it through the
 * controller for the service type, and saveResult writes the output and moves the row to Ready.
 * Pollers read progress through getResultStatus and the payload through queryResult. Every
 * statement uses ApiConstant.QUEUE_DB_ROUTE, so all of them work on the same table.
 */
package kd.bos.openapi.base.dataservice;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.queue.OpenQueueFactory;
import kd.bos.openapi.base.queue.OpenQueuePriority;
import kd.bos.openapi.base.queue.OpenQueueType;
import kd.bos.openapi.common.constant.ApiConstant;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiAsyncMsgModel;
import kd.bos.openapi.common.model.OpenApiAsyncStatusEnum;
import kd.bos.openapi.common.spi.OpenApiAsyncDataService;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.core.OpenApiDeployment;

public class OpenApiAsyncDataServiceImpl implements OpenApiAsyncDataService {

    private final static Log LOGGER = LogFactory.getLog(OpenApiDataServiceImpl.class);

    //根据OPENAPI输入参数,生成的OPENAPI相关队列信息,先保存,以确定队列执行时,可以通过此ID取回其内容.
    public long saveNewRequest(ApiServiceType apiServiceType, long reqId, long apiId, OpenApiRequest openApiRequest) {
        Date dateNow = new Date();
        try {
            //将OpenApiRequest转换为JSON
            String requestJson = JacksonUtil.writeValueAsString(openApiRequest);
            //mask参数
            String inputPara = OpenApiDataServiceImpl.getJsonDataMask(requestJson);

            // The row must exist before the queue message is published, because the consumer finds
            // its input only by reqId; a failed insert throws before anything is queued. Output,
            // start time and modify time start as null and the error message as empty.
            SqlBuilder sql = new SqlBuilder().append(
                "insert into t_openapi_asyncdata(fid,fapiid,fstatus,finputpara,foutputpara,fcreatetime,fstarttime,fmodifytime,ferrmsg,furl,foutstatus)"
                    + " values (?,?,?,?,?,?,?,?,?,?,?)",
                new Object[] {reqId, apiId, OpenApiAsyncStatusEnum.Accepted.getStatus(), inputPara, null, dateNow,
                    null, null, "", openApiRequest.getServiceApiData().getUrl(), '2'});
            DB.execute(ApiConstant.QUEUE_DB_ROUTE, sql);
        } catch (Exception ex) {
            LOGGER.error("保存异步API状态及结果异常:" + ex);
            // Any serialization or database failure is turned into an HTTP_BAD_REQUEST
            // OpenApiException, so the caller gets an error instead of a request id.
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                "Error occurred when save inputPara to queue, reason: " + ex.getMessage());
        }

        // Every request for the same API id goes to the same queue name, for example apiId 1001
        // goes to queue "1001".
        String queueName = String.valueOf(apiId);// 根据API ID确定队列通道
        String remark = openApiRequest.getServiceApiData().getUrl();

        //发启队列
        OpenApiAsyncMsgModel msg = new OpenApiAsyncMsgModel(apiServiceType.getCode(), reqId);
        // reqId is passed both as the message key and in the message body, and the request URL is
        // passed as the remark; the return value is the caller's own reqId unchanged.
        OpenQueueFactory.getQueue(queueName).publish(reqId, queueName, OpenQueueType.ApiAction,
            OpenQueuePriority.Normal, new Date(), 1, msg, reqId, remark);

        return reqId;
    }

    //根据异步轮询请求传来的ID,返回处理结果
    public ApiServiceData<Object> queryResult(long reqId) {
        ApiServiceData<Object> result = null;
        String outPara = "";
        //从数据库中获取最终执行结果
        String sql = "select foutputpara from t_openapi_asyncdata  where fid = ? and fstatus>202";
        Object[] params = new Object[] {reqId};
        try (DataSet dataSet = DB.queryDataSet("openapi.asyncdata", ApiConstant.QUEUE_DB_ROUTE, sql, params);) {
            // If more than one row matched, the last one read would win; a missing row leaves the
            // empty default.
            for (Row row : dataSet) {
                outPara = row.getString("foutputpara");
            }
        }
        if (StringUtil.isNotEmpty(outPara)) {
            result = JacksonUtil.readValue(outPara, new TypeReference<ApiServiceData<Object>>() {
            });
        }
        return result;
    }

    //根据异步轮询请求传来的ID,返回当前状态(未开始、进行中、失败、成功——或 处理前、进行中、处理完成)
    public int getResultStatus(long reqId) {

        String sql = "select fstatus from t_openapi_asyncdata  where fid = ?";
        Object[] params = new Object[] {reqId};

        //默认未找到
        int status = OpenApiAsyncStatusEnum.NotFound.getStatus();
        try (DataSet dataSet = DB.queryDataSet("openapi.asyncdata", ApiConstant.QUEUE_DB_ROUTE, sql, params);) {
            for (Row row : dataSet) {
                status = row.getInteger("fstatus");
            }
        }
        return status;
    }

    //根据异步轮询请求传来的ID,更新新状态(失败或成功)表明业务API已处理完成
    public long updateStatus(long reqId, int newStatus) {
        //更新状态
        SqlBuilder sql = new SqlBuilder().append("UPDATE t_openapi_asyncdata set fstatus=?,fmodifytime=? WHERE fid=?",
            new Object[] {newStatus, new Date(), reqId});
        //执行更新，返回更新的行数
        int count = DB.update(ApiConstant.QUEUE_DB_ROUTE, sql);
        // Returns the status just written when at least one row changed, and 0 when reqId matched
        // no row, so callers can tell the two cases apart.
        if (count > 0) {
            return newStatus;
        }
        return 0;
    }

    //根据异步轮询请求传来的ID和新状态(业务失败或成功),保存返回结果
    public long saveResult(long reqId, ApiServiceData<Object> result, Date startTime, String errMsg) {
        //保存结果
        String traceId = RequestContext.get().getTraceId();
        //如果ApiServiceData存有异常,则顺调错误内容
        if (result != null) {
            // Any message carried by the result is appended to the caught exception text; with an
            // empty errMsg only the result message is kept.
            errMsg = errMsg + result.getMessage();
        }
        //截取1600
        errMsg = StringUtil.trim(errMsg, 1600);
        //result到Json串
        String outPara = JacksonUtil.writeValueAsString(result);
        //Openapi执行结果
        boolean status = (result != null) ? result.isStatus() : false;
        char outstatus = status ? '1' : '0';

        //更新状态写内容
        SqlBuilder sql =
            new SqlBuilder().append("UPDATE t_openapi_asyncdata"
                + " set fstatus=?,fmodifytime=?,foutputpara=?,fstarttime=?, ferrmsg=?,ftraceid=?,foutstatus=?"
                + " WHERE fid=?", new Object[] {OpenApiAsyncStatusEnum.Ready.getStatus(), new Date(), outPara,
                // 执行开始时间
                startTime, errMsg, traceId, // 添加TRACE
                outstatus, // 输出结果状态: 成功为 1, 否则为 0
                reqId});
        //执行更新，返回更新的行数
        int count = DB.update(ApiConstant.QUEUE_DB_ROUTE, sql);
        // Returns Ready's status code when a row was updated, otherwise 0.
        if (count > 0) {
            return OpenApiAsyncStatusEnum.Ready.getStatus();
        }
        return 0;
    }

    //从异步API输入表中,获取输入参数
    public OpenApiRequest getRequestData(long reqId) {
        OpenApiRequest request = null;
        String inputPara = "";
        String sql = "select finputpara from t_openapi_asyncdata  where fid = ? ";
        Object[] params = new Object[] {reqId};
        // The stored text is the output of getJsonDataMask written by saveNewRequest, so the
        // request rebuilt here is that stored form, not the caller's raw JSON.
        try (DataSet dataSet = DB.queryDataSet("openapi.asyncdata", ApiConstant.QUEUE_DB_ROUTE, sql, params);) {
            for (Row row : dataSet) {
                inputPara = row.getString("finputpara");
            }
        }
        // No row or empty text gives a null request, which is then passed on to the controller
        // unchanged.
        if (StringUtil.isNotEmpty(inputPara)) {
            request = JacksonUtil.readValue(inputPara, new TypeReference<OpenApiRequest>() {
            });
        }
        return request;
    }

    //从输入表中,获取输入参数,执行API,并将结果返回到输出表
    @Override
    public long executeApi(ApiServiceType apiServiceType, long reqId) {
        // 查询REQUEST
        OpenApiRequest openApiRequest = getRequestData(reqId);
        //根据API类型,执行API
        OpenApiController controller = OpenApiDeployment.getOpenApiController(apiServiceType);
        ApiServiceData<Object> execResult = null;
        String errMsg = "";
        Date startTime = new Date();
        // Exceptions are caught and only their message is kept, so the queue consumer never sees
        // the failure; the finally block records the outcome either way.
        try {
            execResult = controller.asyncExecute(openApiRequest);
        } catch (Exception ex) {
            LOGGER.error("异步API执行API请求异常:" + ex);
            errMsg = ex.getMessage();
        } finally {
            //保存结果
            saveResult(reqId, execResult, startTime, errMsg);
        }
        return reqId;
    }

}
