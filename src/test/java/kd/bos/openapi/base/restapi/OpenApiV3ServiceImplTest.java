/*
 * Tests of OpenApiV3ServiceImpl as the platform calls it, on a third-party app saved in third_app:
 * the V3 app look-up with its secret, enable, date and agency checks, and the guard of a REST API
 * call by the app's granted keys.
 */
package kd.bos.openapi.base.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.login.utils.LoginUtils;
import kd.bos.openapi.base.TestHost;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.ThirdAppV3Info;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.AuthMethodEnum;
import kd.bos.util.PasswordEncryptUtil;

/**
 * Each test starts from the state setUp builds: a login as user 11, empty tables, a dropped cache
 * entry for the app, two REST API rows, and one third_app row that grants only the first API. The
 * look-up tests pass the app number, the plain secret and a user id to getV3ThirdApp, then break
 * stored settings one at a time through setApp. The guard tests change the shared RequestContext
 * in ctx (app id, auth method, login IP, user) and call checkThirdAppAuthorization with an API id.
 * Refusals are matched on the ApiErrorCode of the thrown OpenApiException.
 */
class OpenApiV3ServiceImplTest {

    private static final String ACCOUNT = "h4v3";

    private static final long APP_ID = 8101L;

    private static final long GRANTED_API = 8501L;

    private static final long OTHER_API = 8502L;

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to open the enable window a day either
     * side of now.
     */
    private static final long DAY = 86_400_000L;

    private final OpenApiV3ServiceImpl service = new OpenApiV3ServiceImpl();

    private RequestContext ctx;

    @BeforeEach
    void setUp() {
        // User 11 is the app's agency user below. Tests switch to user 12 to fall outside that
        // list.
        ctx = TestHost.login(ACCOUNT, 11L);
        TestHost.clearTables();
        // Drops anything cached under this app id, so the checks read the row saved below rather
        // than one left by an earlier test.
        ApilAclManager.removeIpinfondThirdAppAcl(String.valueOf(APP_ID));
        for (long api : new long[]{GRANTED_API, OTHER_API}) {
            DB.update(DBRoute.basedata, "insert into t_open_rest_api (fid, fnumber) values (?, ?)", api, "api" + api);
        }
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("third_app");
        app.set("id", APP_ID);
        app.set("number", "v3app");
        // The secret is stored salted and encrypted, with the salt derived from the app id, so
        // getV3ThirdApp must be given the plain text to match.
        app.set("secret", PasswordEncryptUtil.getEncryptedPasswordWithSalt(
            LoginUtils.getCorrectUserIDSalt(String.valueOf(APP_ID)), "app-secret"));
        app.set("enable", "1");
        // The app is enabled from a day ago until a day ahead, so a call made now falls inside the
        // window.
        app.set("lastenabletime", new Date(System.currentTimeMillis() - DAY));
        app.set("laststoptime", new Date(System.currentTimeMillis() + DAY));
        app.set("isagencyuser", true);
        app.getDynamicObjectCollection("agencyuser").addNew().set("fbasedataid_id", 11L);
        app.set("enhancetoken", true);
        app.set("jwtauthenable", true);
        // Sign type 1 is read back as the SHA256 strategy in the first test.
        app.set("jwtsigntype", 1L);
        app.set("ipwhitelist", "10.0.0.0/24");
        // Only GRANTED_API gets an auth entry. OTHER_API exists in t_open_rest_api but is not
        // granted to the app.
        app.getDynamicObjectCollection("open_rest_auth_entry").addNew().set("open_rest_api_id", GRANTED_API);
        SaveServiceHelper.save(new DynamicObject[]{app});
    }

    private static void assertRefused(ApiErrorCode code, Executable executable) {
        OpenApiException e = assertThrows(OpenApiException.class, executable);
        assertEquals(code, e.getApiErrorCode());
    }

    private static void setApp(String column, Object value) {
        // Writes the column straight to the app's table, skipping the save service. The change
        // lasts until the next setUp rebuilds the row.
        DB.update(DBRoute.basedata, "update t_open_thirdapp set " + column + " = ? where fid = ?", value, APP_ID);
    }

    @Test
    void getV3ThirdAppAcceptsAgencyUserWithSecret() {
        ThirdAppV3Info info = service.getV3ThirdApp(ACCOUNT, "v3app", "app-secret", 11L);
        assertEquals(APP_ID, info.getThirdAppId());
        assertTrue(info.isEnhanceToken());
        assertTrue(info.isJwtAuthEnable());
        assertEquals(ThirdAppV3Info.SignStrategy.SHA256, info.getJwtSignStrategy());
    }

    @Test
    void getV3ThirdAppRefusesEachFailingSetting() {
        assertRefused(ApiErrorCode.HTTP_BAD_REQUEST, () -> service.getV3ThirdApp(ACCOUNT, "nope", "app-secret", 11L));
        // A wrong secret surfaces as a KDException with its own error code, not as an
        // OpenApiException.
        KDException wrongSecret = assertThrows(KDException.class,
            () -> service.getV3ThirdApp(ACCOUNT, "v3app", "guess", 11L));
        assertEquals("V3_THIRD_APP_SECRET_ERROR", wrongSecret.getErrorCode().getCode());
        // User 12 is not in the agency list, so an otherwise valid call is refused.
        assertRefused(ApiErrorCode.HTTP_BAD_REQUEST, () -> service.getV3ThirdApp(ACCOUNT, "v3app", "app-secret", 12L));
        // A stop time half a day ago puts now past the window. The change is not undone, so the
        // disabled check below runs with the window already closed.
        setApp("flaststoptime", new Date(System.currentTimeMillis() - DAY / 2));
        assertRefused(ApiErrorCode.HTTP_BAD_REQUEST, () -> service.getV3ThirdApp(ACCOUNT, "v3app", "app-secret", 11L));
        setApp("fenable", "0");
        assertRefused(ApiErrorCode.HTTP_BAD_REQUEST, () -> service.getV3ThirdApp(ACCOUNT, "v3app", "app-secret", 11L));
    }

    @Test
    void checkThirdAppAuthorizationPassesGrantedKeyOnly() {
        // The guard takes the app id from the request context, not from an argument.
        ctx.setApi3rdAppId(String.valueOf(APP_ID));
        service.checkThirdAppAuthorization(GRANTED_API);
        assertRefused(ApiErrorCode.HTTP_FORBIDDEN, () -> service.checkThirdAppAuthorization(OTHER_API));
    }

    @Test
    void checkThirdAppAuthorizationRefusals() {
        assertRefused(ApiErrorCode.HTTP_FORBIDDEN, () -> service.checkThirdAppAuthorization(null));
        // without an app id only the fixed key and AUTH_CODE_API sessions pass
        service.checkThirdAppAuthorization(2194964958511371264L);
        // No app id has been set on this context yet, so even the granted key is refused.
        assertRefused(ApiErrorCode.HTTP_FORBIDDEN, () -> service.checkThirdAppAuthorization(GRANTED_API));
        // The literal text "null" as the app id counts the same as no app id.
        ctx.setApi3rdAppId("null");
        assertRefused(ApiErrorCode.HTTP_FORBIDDEN, () -> service.checkThirdAppAuthorization(GRANTED_API));
        ctx.setAuthMethod(AuthMethodEnum.AUTH_CODE_API);
        // An AUTH_CODE_API session passes even with a key the app was never granted. Resetting the
        // method to null restores the normal path.
        service.checkThirdAppAuthorization(OTHER_API);
        ctx.setAuthMethod(null);
        // the client IP is checked before anything else
        ctx.setApi3rdAppId(String.valueOf(APP_ID));
        ctx.setLoginIP("10.0.1.8");
        assertRefused(ApiErrorCode.HTTP_FORBIDDEN, () -> service.checkThirdAppAuthorization(2194964958511371264L));
        ctx.setLoginIP("10.0.0.8");
        // The IP is inside the list now, but user 12 is not the agency user, so the granted key is
        // refused.
        ctx.setUserId("12");
        assertRefused(ApiErrorCode.HTTP_FORBIDDEN, () -> service.checkThirdAppAuthorization(GRANTED_API));
    }
}
