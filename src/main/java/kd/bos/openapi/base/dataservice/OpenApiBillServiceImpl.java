/*
 * Decides whether OpenAPI calls are billed and enforces the API traffic license and
 * business-object licenses. Switches, the start date, the alert percent and the credit count are
 * read from configuration on each call. License size and time range come from LicenseServiceHelper
 * for group 41. Usage figures are read from the t_openapi_statdata_sum row with ftype=11 and
 * cached per account under CacheType with timeout 360. checkAppBillLicense combines these to
 * reject calls when traffic runs out, when the license has expired or when statistics are stale;
 * checkLicenseByAppAndBizObj checks a user's right to a business object when either of two
 * switches is on.
 */
package kd.bos.openapi.base.dataservice;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.isc.util.dt.D;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiBillModel;
import kd.bos.openapi.common.spi.OpenApiBillService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CacheUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenApiBillServiceImpl implements OpenApiBillService {

    private static Logger logger = LoggerFactory.getLogger(OpenApiBillServiceImpl.class);

    /**
     * Taken once when the class loads; checkAppBillLicense uses it as the base of a 600-minute
     * grace window before stale statistics are treated as an error.
     */
    private static final Date ServiceStartedDate = new Date();

    // 存储OpenApi Cache定义
    private static final String CacheType = "ApiBill"; // OpenApi缓存
    private static final int CacheTimeout = 360;

    // 魔方和收费有关的参数设置
    // 预设置的应用不收费, 收费默认从 2025/07/01开始
    private static final String KEY_OPENAPI_BILL_ENABLE = "OpenApi.Bill.Enabled";
    private static final String KEY_OPENAPI_BILL_STARTDATE = "OpenApi.Bill.StartDate";
    private static final String KEY_OPENAPI_BILL_CREDITCOUNT = "OpenApi.Bill.CreditCount";
    private static final String KEY_OPENAPI_BILL_NOTIFY = "OpenApi.Bill.AlertPercent";
    private static final long TAG_BILL_LICENSE_GROPUPID = 41L;

    /**
     * @return 获取配置是否启用收费？
     */
    @Override
    public boolean getBillEnabled() {
        // The comparison ignores case, so "TRUE" and "True" also turn billing on; a missing key
        // falls back to "false".
        boolean billEnabled =
            "true".equalsIgnoreCase(McConfigUtil.getPropertyByCurrent(KEY_OPENAPI_BILL_ENABLE, "false"));
        return billEnabled;
    }

    @Override
    public boolean getBillEnabledByApi3rdAppId() {
        // A call is billable only when billing is on, a third-party app id is present and is not
        // the literal "null", and that app is found in the ACL cache and is not preset; every
        // other case is free.
        boolean isBill = false;
        if (getBillEnabled()) {
            String thirdId = RequestContext.get().getApi3rdAppId();
            if (StringUtil.isNotEmpty(thirdId) && !"null".equalsIgnoreCase(thirdId)) {
                ThirdAppAclModel appAclModel = ApilAclManager.getThirdAppAclInfoModelFromCache(thirdId);
                if (appAclModel != null) {
                    isBill = !appAclModel.isPreset();
                }
            }
        }
        return isBill;
    }

    /**
     * @return 当前是否收费
     */
    public boolean getBillControl() {
        if (!getBillEnabled()) {
            return false;
        }
        String dateStr = McConfigUtil.getPropertyByCurrent(KEY_OPENAPI_BILL_STARTDATE, "2025/07/01");
        LocalDate startDate = DataUtil.localDate(dateStr);
        // isAfter is strict, so on the start date itself billing is still off and it begins the
        // following day.
        return LocalDate.now().isAfter(startDate);
    }

    /**
     * @return 检查售后自定义绑定API的APP是否有授权流量
     */
    public boolean checkAppBillLicense() {
        // 检查自定义应用是否已授权;
        if (!getBillEnabledByApi3rdAppId()) {
            // Calls that are not billable pass without reading usage data.
            return true;
        }

        Date now = new Date();

        // The cached model may be up to one cache period old, so a balance that has just run out
        // can still pass until the cache is refreshed.
        OpenApiBillModel billModel = getBillModelFromCache(false);
        //提示授权剩余流量已用完
        if (billModel != null) {
            if (billModel.getAvailableCnt() <= 0) {
                String licenseMsg = ResManager.loadKDString("API流量余额不足，请增购API流量许可。", "ApiLicense_2",
                    "bos-open-base");
                String logMsg = licenseMsg + billModel.toString();
                logger.error(logMsg);
                throw new OpenApiException(ApiErrorCode.Data_NoAuth, HttpStatus.FORBIDDEN.getStatusCode(), licenseMsg);
            }

            Date licenseExpireDate = billModel.getLicenseDateTo();
            // A null or zero expiry date, which getBillModelFromDb stores when the license has no
            // expire date, turns the expiry check off.
            if (licenseExpireDate != null && licenseExpireDate.getTime() > 0 && now.after(licenseExpireDate)) {
                String resMsg = ResManager.loadKDString("API流量许可已过期，请购买API流量许可，许可有效期：%1s。", "ApiLicense_3",
                    "bos-open-base");
                String msg = String.format(resMsg, licenseExpireDate);
                logger.error(msg);
                throw new OpenApiException(ApiErrorCode.Data_NoAuth, HttpStatus.FORBIDDEN.getStatusCode(), msg);
            }
        }

        //10个小时以后仍未能从Cache缓存中获取数据，则提示请勿禁用后台计划任务。
        Date checkDate = DateUtil.getDateAdd(ServiceStartedDate, Calendar.MINUTE, 600);
        if (now.after(checkDate)) {
            Date billCaclDateExpire = new Date();
            if (billModel != null) {
                billCaclDateExpire = DateUtil.getDateAdd(billModel.getBillCaclDate(), Calendar.MINUTE, 600);
            }
            if (billModel == null || now.after(billCaclDateExpire)) {
                String msg = ResManager.loadKDString("无法获取API流量许可数据，请勿禁用计划任务-API数据统计任务。", "ApiLicense_4",
                    "bos-open-base");
                logger.error(msg);
                throw new OpenApiException(ApiErrorCode.Data_NoAuth, HttpStatus.FORBIDDEN.getStatusCode(), msg);
            }
        }

        return true;
    }

    /**
     * @return 是否需要收费提示
     */
    public boolean getBillAlert(long usedCount, long quotaCount) {
        // A quota of zero or less is treated as 1 so that the division cannot fail, which makes
        // any usage above the percent raise an alert.
        if (quotaCount <= 0) {
            quotaCount = 1;
        }
        String alertStr = McConfigUtil.getPropertyByCurrent(KEY_OPENAPI_BILL_NOTIFY, "80");
        long alertPercent = DataUtil.i(alertStr);
        // Integer division rounds down and the test is strict: with the default 80, 850 used of
        // 1000 gives 85 and alerts, while 805 of 1000 gives 80 and does not.
        boolean billAlert = ((usedCount * 100) / quotaCount) > alertPercent;
        return billAlert;
    }

    @Override
    public long getBillCreditCount() {
        String defaultCreditCountStr = "100000";
        String creditCountStr =
            McConfigUtil.getPropertyByCurrent(KEY_OPENAPI_BILL_CREDITCOUNT, defaultCreditCountStr);
        long creditCount = DataUtil.l(creditCountStr);
        return creditCount;
    }

    @Override
    public long getBillLicenseNumber() {
        int licNum = LicenseServiceHelper.getTotalNumber(TAG_BILL_LICENSE_GROPUPID);
        // Each license unit counts as 1000 calls, for example 5 units give 5000.
        return licNum * 1000;
    }

    @Override
    public Map<String, Date> getBillTimeRange() {
        Map<String, Date> dateMap = LicenseServiceHelper.getGroupTimeRange(TAG_BILL_LICENSE_GROPUPID);
        return dateMap;
    }

    public OpenApiBillModel getBillModelFromCache(boolean refreshCache) {
        String appId = RequestContext.get().getAccountId();
        // The key and the cache region both include the account id, so each account keeps its own
        // model.
        String cacheKey = "OpenApiBillModel-" + appId;

        OpenApiBillModel model = (OpenApiBillModel) CacheUtil.getCacheByKey(CacheType, cacheKey, appId);
        // Passing true always rereads the database; a null database result is not cached, so the
        // next call reads again.
        if (refreshCache || model == null) {
            model = getBillModelFromDb();
            if (model != null) {
                CacheUtil.setCacheByKey(CacheType, cacheKey, model, CacheTimeout, appId);
            }
        }

        return model;
    }

    private Date getBillStatDate() {
        Map<String, Date> dateMap = getBillTimeRange();
        return dateMap.get("beginDate");
    }

    private Date getBillExpireDate() {
        Map<String, Date> dateMap = getBillTimeRange();
        return dateMap.get("expireDate");
    }

    /**
     * 从数据库中获取OPENAPI流量统计
     * @return OpenApiBillModel OPENAPI流量统计模型
     */
    private OpenApiBillModel getBillModelFromDb() {
        String sql = "select ftime,fcnt,fsuccesscnt,fbillcnt from t_openapi_statdata_sum where ftype=11 ";
        return DB.query(DBRoute.basedata, sql, null, rs -> {
            // Only the first row is used, and an empty table gives null, which checkAppBillLicense
            // treats as missing statistics.
            if (rs.next()) {
                long time = rs.getLong("ftime");
                long licenseCnt = rs.getLong("fcnt");
                long creditCnt = rs.getLong("fsuccesscnt");
                long billCnt = rs.getLong("fbillcnt");

                Date caclDate = new Date(time);
                Date licenseStart = getBillStatDate();
                Date licenseTo = getBillExpireDate();
                // Missing license dates become the epoch, the value that the expiry check in
                // checkAppBillLicense skips.
                if (licenseStart == null) {
                    licenseStart = new Date(0);
                }
                if (licenseTo == null) {
                    licenseTo = new Date(0);
                }

                return new OpenApiBillModel(getBillEnabled(), licenseCnt, creditCnt, billCnt, caclDate, licenseStart,
                    licenseTo);
            }

            return null;
        });
    }

    private static final String KEY_OPENAPI_BizObj_LICENSE = "OpenApi.BizObj.LicEnabled";

    private boolean getEnableOperationApiLicense() {
        // Unlike getBillEnabled this comparison is case sensitive, so only the exact text "true"
        // turns the check on.
        return "true".equals(McConfigUtil.getPropertyByCurrent(KEY_OPENAPI_BizObj_LICENSE, "false"));
    }

    public boolean checkLicenseByAppAndBizObj(String bizAppID, String bizObjID, Long userID) {
        if (needCheckLicense()) {
            // When neither switch is on, every user passes without calling the license service.
            return checkLicenseByAppAndBizObj2(bizAppID, bizObjID, userID);
        }
        return true;
    }

    private boolean needCheckLicense() {
        //启用业务对象许可校验或开启用户权限校验参数时需要检查
        return getEnableOperationApiLicense() || D.x(OpenApiDataServiceFactory.getOpenApiDataService()
            .getSysParameter("user_perm_validationforv2", "false"));
    }

    public boolean checkLicenseByAppAndBizObj2(String bizAppID, String bizObjID, Long userID) {
        // 校验userID是否有权限访问bizAppID + bizObjID的对象
        LicenseCheckResult license = LicenseServiceHelper.checkLicenseRight(userID, bizAppID, bizObjID);
        // 如果校验有权限，则直接返回true
        if (license != null && license.getHasLicense() == true) {
            return true;
        }
        String licenseMsg = ResManager.loadKDString("没有此业务对象的许可", "ApiLicense_1", "bos-open-base");
        String errorDetail = (license != null) ? license.getMsg() : "license check returned null";
        // The error message names the app, object and user id with the current user name, and the
        // service's own reason when one was returned.
        String msg = String.format("OpenAPI-%s : bizAppId:%s, bizObjId:%s, userId:%s, errorMsg:%s", licenseMsg,
            bizAppID, bizObjID, (userID + "(" + RequestContext.get().getUserName() + ")"), errorDetail);
        logger.error(msg);
        throw new OpenApiException(ApiErrorCode.Data_NoAuth, HttpStatus.FORBIDDEN.getStatusCode(), msg);
    }

}
