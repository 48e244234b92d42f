/*
 * The client IP of a request with the id of its third-party app and its account, as handed to the
 * gateway's IP check.
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;

public class ApiIpInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ip;

    private Long thirdId;

    private String accountId;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Long getThirdId() {
        return thirdId;
    }

    public void setThirdId(Long thirdId) {
        this.thirdId = thirdId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
