/*
 * Grants of APIs to third-party apps made outside the app's own API list: a row of
 * open_thirdapp_aclext names the app and the API service it may call. The per-API grant check
 * falls back to these rows when the app's list does not hold the API.
 */
package kd.bos.openapi.base.acl;

import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ThirdAclExtManager {

    private ThirdAclExtManager() {
    }

    /**
     * True when a grant row of the account (whose database the query reaches) gives the app the
     * API service.
     */
    public static boolean checkAcl(String thirdId, String apiServiceId, String accountId) {
        return QueryServiceHelper.exists("open_thirdapp_aclext",
                QFilterUtil.builder().put("thirdapp", "=", thirdId).put("apiservice", "=", apiServiceId).build());
    }
}
