/*
 * Billing of OpenAPI calls and the licence checks that guard them.
 */
package kd.bos.openapi.common.spi;

import java.util.Date;
import java.util.Map;

import kd.bos.openapi.common.model.OpenApiBillModel;

/**
 * One shared implementation is reached through OpenApiDataServiceFactory.getOpenApiBillService().
 */
public interface OpenApiBillService {

    boolean getBillEnabled();

    boolean getBillEnabledByApi3rdAppId();

    boolean getBillControl();

    boolean checkAppBillLicense();

    /**
     * Takes the used and quota counts as long values.
     */
    boolean getBillAlert(long usedCount, long quotaCount);

    long getBillCreditCount();

    long getBillLicenseNumber();

    Map<String, Date> getBillTimeRange();

    /**
     * refreshCache is passed in by the caller.
     */
    OpenApiBillModel getBillModelFromCache(boolean refreshCache);

    boolean checkLicenseByAppAndBizObj(String bizAppID, String bizObjID, Long userID);
}
