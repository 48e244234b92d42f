/*
 * Billing and licence checks through the factory's service: a billable call without balance is
 * refused; with the business-object switch on, the licence service's refusal reaches the caller.
 */
package kd.bos.openapi.base.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.base.util.ProductLineEnum;
import kd.bos.openapi.base.util.ProductLineUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiBillService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;

/**
 * Checks the billing and licence rules of the service returned by OpenApiDataServiceFactory. Each
 * test starts from empty tables and a fresh login, then switches a rule on with a per-tenant
 * system property. The first test registers a third app and a usage row and expects the bill check
 * to refuse with Data_NoAuth and HTTP 403. The second expects the licence check to pass while its
 * switch is off, and to throw once the switch is on, with the business object id in the message.
 */
class OpenApiBillServiceImplTest {
    private static final String ACCOUNT = "h6bill0000000001";
    /**
     * Matches the tenant id that TestHost.login builds, "tenant_" plus the account, so the
     * property names below reach this tenant.
     */
    private static final String TENANT = "tenant_" + ACCOUNT;

    /**
     * The service is taken from the factory once per test instance, as callers obtain it.
     */
    private final OpenApiBillService bill = OpenApiDataServiceFactory.getOpenApiBillService();

    @BeforeEach
    void setUp() {
        TestHost.clearTables();
        TestHost.login(ACCOUNT, 1L);
    }

    @Test
    void billableCallWithoutBalanceIsRefused() {
        // The bill switch is read from a property named after the tenant, here
        // "tenant_h6bill0000000001_OpenApi.Bill.Enabled".
        System.setProperty(TENANT + "_OpenApi.Bill.Enabled", "true");
        DB.execute(DBRoute.basedata, "insert into t_open_thirdapp (fid, fnumber, fenable, fis_preset) values (?, ?, ?, ?)",
            new Object[] {501L, "billapp", "1", "0"});
        // A usage summary row stamped with the current time (type 11, 1000 calls, 1200 billed); no
        // balance is inserted, so the check has nothing to charge against.
        DB.execute(DBRoute.basedata, "insert into t_openapi_statdata_sum (ftime, fapiid, fthirdid, fcnt, fsuccesscnt,"
            + " fbillcnt, fcost, ftype) values (?, 0, 0, 1000, 200, 1200, 0, 11)", new Object[] {System.currentTimeMillis()});
        // The check works on the third app set on the context, here app 501 inserted above.
        RequestContext.get().setApi3rdAppId("501");

        OpenApiException e = assertThrows(OpenApiException.class, bill::checkAppBillLicense);
        assertEquals(ApiErrorCode.Data_NoAuth, e.getApiErrorCode());
        assertEquals(403, e.getHttpStatus());
    }

    @Test
    void licenceServiceRefuses() {
        // With the licence switch off, the check passes without asking for a licence.
        assertTrue(bill.checkLicenseByAppAndBizObj("app1", "bizobj1", 1L));
        System.setProperty(TENANT + "_OpenApi.BizObj.LicEnabled", "true");
        OpenApiException e = assertThrows(OpenApiException.class,
            () -> bill.checkLicenseByAppAndBizObj("app1", "bizobj1", 1L));
        assertEquals(ApiErrorCode.Data_NoAuth, e.getApiErrorCode());
        // The refusal message names the business object as "bizObjId:bizobj1", so callers can tell
        // which object lacked a licence.
        assertTrue(e.getMessage().contains("bizObjId:bizobj1"), e.getMessage());
        assertEquals(ProductLineEnum.XING_HAN.getCode(), ProductLineUtil.getProductLine());
    }
}
