/*
 * Loads a third-party app's IP white lists from third_app into an IpinfoModel and caches it per
 * account under the region "IpinfoModel" keyed by the app id, the same pair that
 * ApilAclManager.removeIpinfondThirdAppAcl evicts.
 */
package kd.bos.openapi.base.acl;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.model.IpinfoModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CacheUtil;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IplimitManager {

    private static final String CACHE_TYPE = "IpinfoModel";

    private static final String OPENAPI_3RDAPPS = "third_app";

    private static final String IP_WHITE_LIST = "ipwhitelist";

    private static final String IPV6_WHITE_LIST = "ipv6whitelist";

    /**
     * The cache is checked first and the database is read only on a miss, after which the model is
     * stored under the same region, key and account. If the load throws, nothing is cached, so an
     * unknown app is looked up again on every call.
     */
    public static IpinfoModel getIpInfoModelFromCacheByAccountId(String thirdId, String accountId) {
        IpinfoModel model = (IpinfoModel) CacheUtil.getCacheByKey(CACHE_TYPE, thirdId, accountId);
        if (model == null) {
            model = getIpInfoModelFromDb(thirdId);
            CacheUtil.setCacheByKey(CACHE_TYPE, thirdId, model, 0, accountId);
        }
        return model;
    }

    private static IpinfoModel getIpInfoModelFromDb(String thirdId) {
        // The id must be a decimal number string; text such as "abc" makes Long.parseLong throw
        // NumberFormatException before any lookup.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(thirdId), OPENAPI_3RDAPPS);
        if (object == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "Can't find object by thirdId:%s.", new Object[]{thirdId});
        }
        String ipv4List = object.getString(IP_WHITE_LIST);
        String ipv6List = object.getString(IPV6_WHITE_LIST);
        IpinfoModel model = new IpinfoModel();
        // Access is unlimited only when both lists are blank; a filled IPv6 list alone still
        // limits the app, and the IPv4 map is then built from blank text.
        model.setNoLimitAccess(StringUtils.isBlank(ipv4List) && StringUtils.isBlank(ipv6List));
        model.setMapList(IPWhiteListUtil.getIpv4WhiteList(ipv4List));
        model.setMapIPv6WhiteList(IPWhiteListUtil.getIpv6WhiteList(ipv6List));
        return model;
    }
}
