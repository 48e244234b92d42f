/*
 * Reads per-API call statistics from the openapi_statdata entity and posts them as one signed JSON
 * batch to a remote collection endpoint. execute checks the tenant improvement opt-in, the MC stat
 * switch and, unless is_ship_hash is true, an hourly account bucket. It then builds one record per
 * stat row, or a single zero record when there are none, and signs the request through
 * getPostHeader, getSignCode, getDefaultValue, genFinalSign and hex. A type 99 row holds the last
 * successful upload time: it bounds the next query window and is replaced only after the endpoint
 * accepts a batch.
 */
package kd.bos.openapi.base.statdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDException;
import kd.bos.isc.util.misc.Cipher;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.ResourceUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.RandomUtils;

/**
 * 从统计表中获取API调用统计数据，并上报到laddercs中<br/>
 * system parameter is_ship_hash = true 则直接上报数据，否则按当前小时校验是否上报
 *
 */
public class UploadStatDataTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(UploadStatDataTask.class);
	/**
	 * The project and store values here must match the query part that getSignCode signs, or the
	 * signed string and the URL actually posted would disagree.
	 */
	private static final String QUERYSTRING = "?project=cosmic&store=server_beacon";
	private static final String URL = ResourceUtil.getBaseUrlProperty("UploadStatDataTask.URL");
	/** 上报接口的客户端ID */
	public static final String CLIENT_ID = "226794";
	/**
	 * Entity queried both for stat rows (type 2) and for the last-success marker (type 99).
	 */
	public static final String OPENAPI_STATDATA = "openapi_statdata";
	public static final String PROJECT_VALUE = "cosmic";
	public static final String STORE_VALUE = "server_beacon";

	public static final String JOINIMPROVEMENT = "joinimprovement";
	public static final String MC_TENANT_IDS = "mc.tenant.ids";
	/** 是否直接上报，true 上报，其他/空 则校验上报时间 */
	public static final String ISSHIPHASH = "is_ship_hash";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		// The property holds a JSON array of objects, and the first object containing
		// joinimprovement decides. When the property is absent or empty, execute does nothing at
		// all.
		String json = System.getProperty(MC_TENANT_IDS);
		String envType = System.getProperty("env.type");
		String joinimprovement = "";
		if (json != null && !json.isEmpty()) {
			try {
				JSONArray array = JSON.parseArray(json);
				for (int i = 0; i < array.size(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					if (jsonObject.containsKey(JOINIMPROVEMENT)) {
						joinimprovement = jsonObject.getString(JOINIMPROVEMENT);
						break;
					}
				}
				// Any value other than "true" (case-insensitive) stops the task, including when no
				// object carries the key. A parse error is logged and also stops it.
				if (!"true".equalsIgnoreCase(joinimprovement)) {
					return;
				}
			} catch (Exception e) {
				log.error("获取MC参数时出现错误", e);
				return;
			}
			if (!ApiStatUtil.getMCApiStatEnable()) {
				return;
			}
			// is_ship_hash 不为 true 时，按【当前时间小时】与账套ID第15位起的数值分别取余5，相同的执行
			String isHash = System.getProperty(ISSHIPHASH);
			// The account id must have at least 15 characters, numeric from index 14 on; otherwise
			// the parse throws outside any try. Example: suffix "7" gives 7 % 5 = 2, so the task
			// runs only at hours 2, 7, 12, 17 and 22.
			if (!"true".equalsIgnoreCase(isHash)) {
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int hourRemainder = hour % 5;
				if (Integer.parseInt(requestContext.getAccountId().substring(14)) % 5 != hourRemainder) {
					return;
				}
			}
			log.info(String.format("%s UploadStatDataTask开始执行每日API调用统计信息任务", LocalDateTime.now()));
			try {
				List<Map<String, Object>> bodyMap = new ArrayList<>();
				// 判断是否有执行过
				DynamicObject lastSuccessTime = QueryServiceHelper.queryOne(OPENAPI_STATDATA, "time,type",
						new QFilter("type", "=", ApiStatType.LAST_SUCCESS_TAG).toArray());
				// The window starts at the later of the last success and 30 days ago, so rows
				// older than 30 days are never sent. Example: a success 3 days ago starts there,
				// while one 40 days ago is capped at 30.
				LocalDateTime now = LocalDateTime.now();
				now = now.minus(30, ChronoUnit.DAYS);
				ZoneId zoneId = ZoneId.systemDefault();
				Long timeBefore30 = now.atZone(zoneId).toInstant().toEpochMilli();
				Long queryTime;
				if (lastSuccessTime == null) {
					queryTime = timeBefore30;
				} else {
					queryTime = Math.max(lastSuccessTime.getLong("time"), timeBefore30);
				}
				// Both bounds are truncated to midnight and compared strictly. Rows after the
				// start day's 00:00 and before today's 00:00 are taken, which leaves out today's
				// partial counts.
				QFilter[] qFilters = QFilterUtil.builder().put(new QFilter("type", "=", ApiStatType.DAY))
						.put(new QFilter("time", ">",
								DateUtil.getDateWithoutHour(new Date(queryTime)).getTime()))
						// 截止到当天的0点0分0秒
						.put(new QFilter("time", "<", DateUtil.getDateWithoutHour(new Date()).getTime()))
						.build();
				DynamicObjectCollection data = QueryServiceHelper.query(OPENAPI_STATDATA,
						"time,cnt,successcnt,cost,apiid,apiid.number,apiid.name,apiid.urlformat,apiid.appid.number",
						qFilters);
				// The product instance code is copied into every record as instance_number.
				Map<String,String> productInfo = LicenseServiceHelper.getProductInfo();
				String prodInstCode = productInfo.get("prodInstCode");
				Map<String,Object> statMap = new HashMap<>();
				Map<String,Object> fieldMap = new HashMap<>();
				// An empty window still posts one placeholder record with zero counts, timed at 8
				// AM yesterday, so a successful post still advances the marker.
				if (CollectionUtil.isEmpty(data)) {
					fieldMap.put("total","0");
					fieldMap.put("api_id","0");
					fieldMap.put("api_number","0");
					fieldMap.put("fail_cnt","0");
					fieldMap.put("api_name","null");
					fieldMap.put("api_url","/");
					fieldMap.put("env_type",envType);
					statMap.put("var",OpenJsonUtil.toJson(fieldMap));
					statMap.put("app_id","null");
					statMap.put("time",DateUtil.getTimeAt8AM(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -1)));
					statMap.put("cost","0");
					statMap.put("ctime",System.currentTimeMillis());
					statMap.put("tenant_id",requestContext.getTenantId());
					statMap.put("tenant_code",requestContext.getTenantCode());
					statMap.put("event_name","api_stat");
					statMap.put("dc_id",requestContext.getAccountId());
					statMap.put("instance_number",prodInstCode);
					bodyMap.add(statMap);
				}else {
					// fail_cnt is cnt minus successcnt, for example 120 and 115 give 5. var nests
					// the field map as a JSON string inside each record. Fresh maps are needed per
					// row because bodyMap keeps references.
					data.stream().forEach(it ->{
						// 每条统计数据使用独立的map
						Map<String,Object> rowFieldMap = new HashMap<>();
						Map<String,Object> rowStatMap = new HashMap<>();
						rowFieldMap.put("total",it.getString("cnt"));
						rowFieldMap.put("api_id",it.getString("apiid"));
						rowFieldMap.put("api_number",it.getString("apiid.number"));
						rowFieldMap.put("fail_cnt",it.getInt("cnt") - it.getInt("successcnt"));
						rowFieldMap.put("api_name",it.getString("apiid.name"));
						rowFieldMap.put("api_url",it.getString("apiid.urlformat"));
						rowFieldMap.put("env_type",envType);
						rowStatMap.put("var",OpenJsonUtil.toJson(rowFieldMap));
						rowStatMap.put("app_id",it.getString("apiid.appid.number"));
						rowStatMap.put("time",it.getString("time"));
						rowStatMap.put("cost",it.getString("cost"));
						rowStatMap.put("ctime",System.currentTimeMillis());
						rowStatMap.put("tenant_id",requestContext.getTenantId());
						rowStatMap.put("tenant_code",requestContext.getTenantCode());
						rowStatMap.put("event_name","api_stat");
						rowStatMap.put("dc_id",requestContext.getAccountId());
						rowStatMap.put("instance_number",prodInstCode);
						bodyMap.add(rowStatMap);
					});
				}
				// 组装请求头
				Map<String,String> header = this.getPostHeader();
				String urlStr = URL.concat(QUERYSTRING);
				String result = HttpClientUtils.postjson(urlStr, header, OpenJsonUtil.toJson(bodyMap));
				JSONObject resb = JSON.parseObject(result);
				// Only an errcode of 0 counts as accepted. Otherwise the marker is left unchanged,
				// so the next run resends the same window.
				if (resb.containsKey("errcode") && resb.getInteger("errcode") == 0) {
					// Existing ftype 99 rows are deleted before InsertIntoDB adds the new one,
					// keeping a single success marker in t_openapi_statdata_sum.
					if (lastSuccessTime != null) {
						String sql = "DELETE from t_openapi_statdata_sum where  ftype=99 ";
						DB.execute(DBRoute.basedata, sql);
					}
					//上报成功后，记录本次成功的时间
					InsertIntoDB();
				} else {
					log.error("数据上报请求失败", resb.getString("description"));
				}
			} catch (ParseException e) {
				log.error("UploadStatDataTask日期转换错误", e);
			} catch (Exception e) {
				log.error("UploadStatDataTask调用接口失败" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 执行成功的，记录成功的数据
	 * 
	 * @throws ParseException
	 *             转换异常
	 */
	private void InsertIntoDB() throws ParseException {
		// The marker row has zero counts, ftime set to the current epoch milliseconds and ftype
		// 99. execute reads it back as the lower bound of the next window. The two ? placeholders
		// are filled in order from params.
		String sql = "INSERT INTO t_openapi_statdata_sum"
				+ "(ftime,fapiid,fthirdid,fcnt,fsuccesscnt,fcost,ftype) " + " VALUES(?,0,0,0,0,0,?) ";
		SqlParameter[] params = new SqlParameter[2];
		params[0] = new SqlParameter(":FTime", java.sql.Types.BIGINT, new Date().getTime());
		params[1] = new SqlParameter(":FType", java.sql.Types.INTEGER, ApiStatType.LAST_SUCCESS_TAG);
		DB.execute(DBRoute.basedata, sql, params);
	}

	/**
	 * 获取到调用laddercs接口的请求头
	 * @return 请求头  map
	 */
	private Map<String, String> getPostHeader() {
		// X-Api-SignHeaders lists only the timestamp and nonce, matching the two lowercase header
		// lines that getSignCode appends to the signed string.
		Map<String,String> map = new HashMap<>();
		map.put("X-Api-ClientID",CLIENT_ID);
		map.put("X-Api-Auth-Version","2.0");
		Long timeStamp = new Date().getTime();
		map.put("X-Api-TimeStamp",String.valueOf(timeStamp));
		map.put("X-Api-SignHeaders","X-Api-TimeStamp,X-Api-Nonce");
		// The nonce is drawn from 0 inclusive to Integer.MAX_VALUE exclusive.
		int randomNum = RandomUtils.nextInt(0, Integer.MAX_VALUE);
		map.put("X-Api-Nonce",String.valueOf(randomNum));
		map.put("X-Api-Signature",this.getSignCode(timeStamp,randomNum));
		return map;
	}

	/**
	 * 生成laddercs接口签名sign
	 * @param timeStamp 当前时间戳
	 * @param random 随机数
	 * @return sign
	 */
	private String getSignCode(Long timeStamp, int random) {
		// The canonical string is the method, the URL-encoded path, the encoded query, then the
		// nonce and timestamp lines. Each part ends with a newline, and the order must stay as
		// built here.
		StringBuilder signBuilder = new StringBuilder();
		signBuilder.append("POST");
		signBuilder.append("\n");
		try {
			signBuilder.append(URLEncoder.encode("/laddercs/ladderlog", "UTF-8"));
			signBuilder.append("\n");
			signBuilder.append(URLEncoder.encode("project", "UTF-8"));
			signBuilder.append("=");
			signBuilder.append(URLEncoder.encode(PROJECT_VALUE, "UTF-8"));
			signBuilder.append("&");
			signBuilder.append(URLEncoder.encode("store", "UTF-8"));
			signBuilder.append("=");
			signBuilder.append(URLEncoder.encode(STORE_VALUE, "UTF-8"));
			signBuilder.append("\n");
			signBuilder.append("x-api-nonce").append(":").append(random).append("\n");
			signBuilder.append("x-api-timestamp").append(":").append(timeStamp).append("\n");
			// getDefaultValue is evaluated as an argument, so the common config row is loaded and
			// decrypted even when the system parameter is set.
			String signKey = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("openapi_uploadstat_crt",
					this.getDefaultValue());
			return genFinalSign(signBuilder.toString(), signKey);
		} catch (UnsupportedEncodingException e) {
			log.error("UploadStatDataTask 生成签名时，转码失败", e);
		}
		return signBuilder.toString();
	}

	/**
	 * 从通用配置中获取到laddercs的 API密钥  open_poa_key
	 * @return 解密后的API密钥，获取失败时为空串
	 */
	private String getDefaultValue(){
		//read common config
		DynamicObject object = BusinessDataServiceHelper.loadSingle("openapi_common_config",
				"common_key,common_value",
				new QFilter[] { new QFilter("common_key", "=", "open_poa_key") });
		// A missing config row or a failed decryption both yield the empty string, because
		// exceptions are swallowed here.
		String tempStr = "";
		try {
			if (object != null){
				tempStr = object.getString("common_value");
				tempStr = Cipher.decrypt(tempStr);
			}
		}catch (Exception e) {
			tempStr = "";
		}
		return tempStr;
	}

	/**
	 * 使用已经生成的签名，生成最终sign
	 * 
	 * @param sign
	 *            已经生成的sign
	 * @param key
	 *            密钥
	 * @return 最终需要生成的sign
	 */
	private String genFinalSign(String sign, String key) {
		// The HMAC is computed over the UTF-8 canonical string. The raw digest is hex-encoded and
		// that hex text is Base64-encoded; a 32-byte digest gives 64 hex characters and 88 Base64
		// characters. Any failure is rethrown as a SIGN_ERROR OpenApiException, which ends in
		// execute's generic catch.
		SecretKeySpec signKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), EncryptUtil.HMAC_SHA_256);
		Mac mac = null;
		try {
			mac = Mac.getInstance(EncryptUtil.HMAC_SHA_256);
			mac.init(signKey);
			byte[] rawHmac = mac.doFinal(sign.getBytes(StandardCharsets.UTF_8));
			// getBytes uses the default charset, but hex output is plain ASCII, so the bytes are
			// the same under common charsets.
			return Base64.getEncoder().encodeToString(hex(rawHmac).getBytes());
		} catch (Exception e) {
			throw new OpenApiException(e, ApiErrorCode.SIGN_ERROR,
					"An error occurred during genSHA256:" + e.getMessage());
		}
	}

	/**
	 * 将byte数组转换成小写十六进制字符串
	 * @param bytes 字节数组
	 * @return 十六进制字符串 (长度为2倍的原字节数组长度)
	 */
	private static String hex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff keeps negative bytes from sign-extending, so (byte) -1 becomes 255
			// and "ff". Values below 16 give one digit, and the odd-length check pads them, so 10
			// becomes "0a".
			int decimal = b & 0xff;
			String hex = Integer.toHexString(decimal);
			if (hex.length() % 2 == 1) {
				hex = '0' + hex;
			}
			result.append(hex);
		}
		return result.toString();
	}

}
