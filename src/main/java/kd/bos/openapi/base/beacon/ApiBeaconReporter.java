/*
 * Sends event records to the ladder log HTTP endpoint in batches of up to 100, signing each
 * request with HMAC-SHA256 headers. sendToLadderLog builds fresh headers for each batch through
 * buildSignHeaders, which draws a timestamp and a nonce and asks generateSignature to sign them
 * together with the fixed method, path and query. The signing key comes from a system parameter,
 * falling back to an encrypted value held in a configuration entity. computeEntryRowCount is a
 * standalone counter over the same kind of row maps.
 */
package kd.bos.openapi.base.beacon;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.util.misc.Cipher;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * LadderLog 梯子日志上报工具类
 */
public class ApiBeaconReporter {

    private static final Log LOG = LogFactory.getLog(ApiBeaconReporter.class);

    private static final String LADDERLOG_PATH = "/laddercs/ladderlog";
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String PROJECT_VALUE = "cosmic";
    private static final String STORE_VALUE = "OpenAPI";
    private static final String LADDERLOG_URL = "https://ladder-api.example/laddercs/ladderlog";

    /**
     * Upper bound on records per POST; the last batch holds the remainder.
     */
    private static final int BATCH_SIZE = 100;

    public static String sendToLadderLog(List<Map<String, Object>> bodyList) {
        // Null or empty input sends nothing and returns the empty string.
        if (bodyList == null || bodyList.isEmpty()) {
            return "";
        }
        // The query must match the one signed in generateSignature; both are built from the same
        // constants, so changing only one side makes the signature disagree with the request.
        String url = LADDERLOG_URL + "?project=" + PROJECT_VALUE + "&store=" + STORE_VALUE;
        String lastResult = "";
        int total = bodyList.size();

        // With 250 records the loop posts slices [0,100), [100,200) and [200,250), logged as
        // batches 1/3, 2/3 and 3/3, since (250 + 99) / 100 = 3.
        for (int from = 0; from < total; from += BATCH_SIZE) {
            int to = Math.min(from + BATCH_SIZE, total);
            // subList is a view over the caller's list, so that list must not change structurally
            // before serialization on the next line.
            List<Map<String, Object>> batch = bodyList.subList(from, to);
            String bodyJson = JSON.toJSONString(batch);
            // Headers are rebuilt for every batch so each request carries its own timestamp, nonce
            // and signature; this call sits outside the try, so an exception from hmacSha256 ends
            // the whole method.
            Map<String, String> headers = buildSignHeaders();
            try {
                lastResult = HttpClientUtils.postjson(url, headers, bodyJson);
                LOG.info("LadderLog 埋点上报响应: batch[{}/{}], size:{}, result:{} 。",
                    from / BATCH_SIZE + 1, (total + BATCH_SIZE - 1) / BATCH_SIZE,
                    batch.size(), lastResult);
            } catch (Exception e) {
                // A failed batch is logged and skipped, and later batches still go out; lastResult
                // keeps the response of the last batch that succeeded, or the empty string if none
                // did.
                LOG.warn("LadderLog 埋点上报 HTTP 调用失败: batch[{}/{}], size:{}, error:{} 。",
                    from / BATCH_SIZE + 1, (total + BATCH_SIZE - 1) / BATCH_SIZE,
                    batch.size(), e.getMessage());
            }
        }
        return lastResult;
    }

    /**
     * 统计各行中列表类型字段的元素数之和
     */
    public static int computeEntryRowCount(List<Map<String, Object>> rows) {
        // Null yields 0; a null row inside the list is not guarded.
        if (rows == null) {
            return 0;
        }
        int entryRowCount = 0;
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                // Only direct List values count, not lists nested deeper; two rows, one with lists
                // of 3 and 2 and the other with a list of 1, give 6.
                if (entry.getValue() instanceof List) {
                    entryRowCount += ((List<?>) entry.getValue()).size();
                }
            }
        }
        return entryRowCount;
    }

    private static Map<String, String> buildSignHeaders() {
        // Seconds since the epoch, not milliseconds.
        long timestamp = System.currentTimeMillis() / 1000;
        String nonce = generateNonce(10);

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-Api-ClientID", CLIENT_ID);
        headers.put("X-Api-Auth-Version", "2.0");
        headers.put("X-Api-TimeStamp", String.valueOf(timestamp));
        // Names the headers whose values take part in the signature; their lowercase forms are the
        // lines appended in generateSignature.
        headers.put("X-Api-SignHeaders", "X-Api-Nonce,X-Api-TimeStamp");
        headers.put("X-Api-Nonce", nonce);
        // When no key is found this is the empty string and the request is still sent.
        headers.put("X-Api-Signature", generateSignature(timestamp, nonce));
        headers.put("Content-Type", "application/json");
        return headers;
    }

    private static String generateSignature(long timestamp, String nonce) {
        try {
            StringBuilder sb = new StringBuilder();
            // The signed text is five newline-terminated lines: method, URL-encoded path (each
            // slash becomes %2F), encoded query, nonce and timestamp.
            sb.append("POST").append("\n");
            sb.append(URLEncoder.encode(LADDERLOG_PATH, "UTF-8")).append("\n");
            sb.append(URLEncoder.encode("project", "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(PROJECT_VALUE, "UTF-8"))
                    .append("&")
                    .append(URLEncoder.encode("store", "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(STORE_VALUE, "UTF-8"))
                    .append("\n");
            sb.append("x-api-nonce:").append(nonce).append("\n");
            sb.append("x-api-timestamp:").append(timestamp).append("\n");

            // getDefaultValue runs before the lookup on every call, so the configuration entity is
            // loaded even when the system parameter is set.
            String signKey = OpenApiDataServiceFactory.getOpenApiDataService()
                    .getSysParameter("openapi_uploadstat_crt", getDefaultValue());
            if (StringUtils.isEmpty(signKey)) {
                LOG.warn("LadderLog 签名密钥为空，无法生成签名");
                // An empty key gives an empty signature instead of an exception, so sending
                // carries on.
                return "";
            }
            return hmacSha256(sb.toString(), signKey);
        } catch (UnsupportedEncodingException e) {
            LOG.error("LadderLog 签名生成失败", e);
            return "";
        }
    }

    private static String hmacSha256(String message, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(
                    secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(keySpec);
            // The 32-byte digest becomes 64 lowercase hex characters, and those characters, not
            // the raw bytes, are Base64-encoded, giving 88 characters.
            byte[] hash = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexStr = new StringBuilder();
            for (byte b : hash) {
                hexStr.append(String.format("%02x", b));
            }
            return Base64.getEncoder()
                    .encodeToString(hexStr.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("HMAC-SHA256 error", e);
        }
    }

    private static String generateNonce(int length) {
        // Each of the length characters is an independent decimal digit 0–9, so the nonce may
        // begin with 0.
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private static String getDefaultValue() {
        // Reads the open_poa_key row of openapi_common_config and decrypts its common_value.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("openapi_common_config",
                "common_key,common_value",
                new QFilter[] { new QFilter("common_key", "=", "open_poa_key") });
        String tempStr = "";
        try {
            if (object != null) {
                tempStr = object.getString("common_value");
                tempStr = Cipher.decrypt(tempStr);
            }
        } catch (Exception e) {
            // A missing row and a decrypt failure both yield the empty string, which
            // generateSignature treats as no key.
            tempStr = "";
        }
        return tempStr;
    }
}
