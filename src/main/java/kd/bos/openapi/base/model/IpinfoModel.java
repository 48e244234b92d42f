/*
 * A third-party app's parsed IP white lists: IPv4 ranges and IPv6 networks (see IPWhiteListUtil).
 * An app with both lists empty is not limited by IP.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IpinfoModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean noLimitAccess;

    private List<Map<String, Long>> mapList;

    private Map<Integer, Set<BigInteger>> mapIPv6WhiteList;

    public boolean isNoLimitAccess() {
        return noLimitAccess;
    }

    public void setNoLimitAccess(boolean noLimitAccess) {
        this.noLimitAccess = noLimitAccess;
    }

    public List<Map<String, Long>> getMapList() {
        return mapList;
    }

    public void setMapList(List<Map<String, Long>> mapList) {
        this.mapList = mapList;
    }

    public Map<Integer, Set<BigInteger>> getMapIPv6WhiteList() {
        return mapIPv6WhiteList;
    }

    public void setMapIPv6WhiteList(Map<Integer, Set<BigInteger>> mapIPv6WhiteList) {
        this.mapIPv6WhiteList = mapIPv6WhiteList;
    }
}
