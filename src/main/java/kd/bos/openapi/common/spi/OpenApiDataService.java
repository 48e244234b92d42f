/*
 * The data service the platform calls on every API request, through
 * OpenApiDataServiceFactory.getOpenApiDataService(): resolves an API's configuration from its URL,
 * checks the client IP and the third-party app's access, writes call logs and statistics, reads
 * system parameters, runs the API's conversion scripts, detects repeated requests, maps request
 * fields and reads common settings.
 */
package kd.bos.openapi.common.spi;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;

public interface OpenApiDataService {

    OpenApiData getOpenApiData(String url);

    Set<String> getReqMulValParams(String url);

    OpenApiData getOpenApiOldData(Map<String, String> params);

    void checkClientIP();

    void checkThirdACL(String accessUrl);

    void checkThirdACL(String accessUrl, Map<String, Object> options);

    void checkThirdACL(String accessUrl, Map<String, Object> options, OpenApiData openApiData);

    void writeApiOperationLog(String reqUrl, OpenApiLogModel logModel);

    void writeApiStatData(long apiId, OpenApiStatModel statModel);

    String getSysParameter(String key, String defaultValue);

    String getSysParameter(String key, String mcKey, String defaultValue);

    String getSysExtPara(String key, String defaultValue);

    Map<String, Object> parseInScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString,
            Map<String, String> reqHeaders);

    Object parseOutScript(String apiUrl, Map<String, Object> reqData, Map<String, String> queryString,
            Map<String, String> reqHeaders, Object respData, Map<String, String> respHeaders);

    boolean checkIdempotency(String apiUrl, String idempotencyKey);

    boolean checkIdempotency(String apiUrl, InputStream body, String queryString);

    boolean checkIdempotency(String apiUrl, Map<String, Object> body, String queryString);

    String findObjectFieldName(Long apiId, String fieldName);

    String findCommonConfigValueBy(int type, String key, String accountId);
}
