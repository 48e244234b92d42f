// Stand-in for the host platform: the client IP of a request with its third-party app number and account.
package kd.bos.service.authorize.model;

public class ApiIpInfo {
    private String ip;
    private String thirdAppNumber;
    private String accountId;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getThirdAppNumber() {
        return thirdAppNumber;
    }

    public void setThirdAppNumber(String thirdAppNumber) {
        this.thirdAppNumber = thirdAppNumber;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
