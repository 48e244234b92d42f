// Stand-in for the host platform: what a JWT is issued for: the account and app whose key signs it, its data and expiry.
package kd.bos.service.authorize.model;

import java.util.Date;

public class JwtInfo<T> {
    private String accountId;
    private String thirdAppNumber;
    private T data;
    private Date expireTime;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getThirdAppNumber() {
        return thirdAppNumber;
    }

    public void setThirdAppNumber(String thirdAppNumber) {
        this.thirdAppNumber = thirdAppNumber;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }
}
