/*
 * Looks up third-party apps in third_app by number or id for the security checks, and reads an
 * app's security settings into an Open3rdappsDto. The account id names the data center whose
 * third_app is read; the current route reaches it.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ThirdAppSecurityUtil {

    private static final String OPENAPI_3RDAPPS = "third_app";

    private static final String NUMBER = "number";

    /** The enable states that count as enabled, matched as in ApilAclManager. */
    private static final String API_STATUS_INCLUD = "1,2,3";

    /**
     * The id of the app with this number, or null when there is none.
     */
    public static Long getThirdIdByNum(String thirdAppNumber, String accountId) {
        DynamicObject app = QueryServiceHelper.queryOne(OPENAPI_3RDAPPS, "id",
            new QFilter[]{new QFilter(NUMBER, "=", thirdAppNumber)});
        return app == null ? null : app.getLong("id");
    }

    /**
     * The number of the app with this id, or null when there is none.
     */
    public static String getThirdNumById(Long thirdId) {
        DynamicObject app = QueryServiceHelper.queryOne(OPENAPI_3RDAPPS, NUMBER,
            new QFilter[]{new QFilter("id", "=", thirdId)});
        return app == null ? null : app.getString(NUMBER);
    }

    /**
     * The security settings of the app with this number, or null when there is none.
     */
    public static Open3rdappsDto getThirdByAccountAndAppId(String accountId, String thirdAppNumber) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(OPENAPI_3RDAPPS, null,
            new QFilter[]{new QFilter(NUMBER, "=", thirdAppNumber)});
        if (app == null) {
            return null;
        }
        Open3rdappsDto dto = new Open3rdappsDto();
        dto.setFid(app.getLong("id"));
        dto.setNumber(app.getString(NUMBER));
        dto.setAccessToken(app.getString("secret"));
        String status = app.getString("enable");
        dto.setEnable(status != null && API_STATUS_INCLUD.contains(status));
        dto.setEnableStartDate(app.getDate("lastenabletime"));
        dto.setEnableEndDate(app.getDate("laststoptime"));
        dto.setEnableAgency(app.getBoolean("isagencyuser"));
        if (dto.isEnableAgency()) {
            List<Long> userIds = new ArrayList<>();
            for (DynamicObject user : app.getDynamicObjectCollection("agencyuser")) {
                userIds.add(user.getLong("fbasedataid_id"));
            }
            dto.setAgentUserIdList(userIds);
        }
        dto.setEnhanceToken(app.getBoolean("enhancetoken"));
        dto.setJwtAuthEnable(app.getBoolean("jwtauthenable"));
        dto.setJwtSignType(app.getLong("jwtsigntype"));
        dto.setJwtSecret(app.getString("jwtsecret"));
        return dto;
    }
}
