/*
 * A third-party app's security settings as read from third_app: its id and number, the hashed
 * secret (accessToken), enable state and dates, agency users (null unless agency is on), token and
 * JWT settings (sign type 1 SHA256 or 2 RSA, and the signing key).
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Carries a third-party app's security settings as a plain serializable bean. Each getter returns
 * what its setter stored, unchanged, with no checks; a field never set keeps Java's default of 0,
 * false or null.
 */
public class Open3rdappsDto implements Serializable {

    /**
     * Fixed, so the serial id that readers of serialized copies check does not change just because
     * the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an app that was never loaded reads as 0 rather than null.
     */
    private long fid;

    private String number;

    private String accessToken;

    private boolean enable;

    /**
     * Either date may be null; this bean neither compares the two dates nor orders them.
     */
    private Date enableStartDate;

    private Date enableEndDate;

    private boolean enableAgency;

    /**
     * The setter keeps the caller's list object itself, so later changes to that list show here.
     */
    private List<Long> agentUserIdList;

    private boolean enhanceToken;

    private boolean jwtAuthEnable;

    /**
     * Any long is accepted; left unset it is 0, which is neither 1 nor 2.
     */
    private long jwtSignType;

    /**
     * Held as plain text and serialized along with every other field.
     */
    private String jwtSecret;

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Date getEnableStartDate() {
        return enableStartDate;
    }

    public void setEnableStartDate(Date enableStartDate) {
        this.enableStartDate = enableStartDate;
    }

    public Date getEnableEndDate() {
        return enableEndDate;
    }

    public void setEnableEndDate(Date enableEndDate) {
        this.enableEndDate = enableEndDate;
    }

    public boolean isEnableAgency() {
        return enableAgency;
    }

    public void setEnableAgency(boolean enableAgency) {
        this.enableAgency = enableAgency;
    }

    public List<Long> getAgentUserIdList() {
        return agentUserIdList;
    }

    public void setAgentUserIdList(List<Long> agentUserIdList) {
        this.agentUserIdList = agentUserIdList;
    }

    public boolean isEnhanceToken() {
        return enhanceToken;
    }

    public void setEnhanceToken(boolean enhanceToken) {
        this.enhanceToken = enhanceToken;
    }

    public boolean isJwtAuthEnable() {
        return jwtAuthEnable;
    }

    public void setJwtAuthEnable(boolean jwtAuthEnable) {
        this.jwtAuthEnable = jwtAuthEnable;
    }

    public long getJwtSignType() {
        return jwtSignType;
    }

    public void setJwtSignType(long jwtSignType) {
        this.jwtSignType = jwtSignType;
    }

    public String getJwtSecret() {
        return jwtSecret;
    }

    public void setJwtSecret(String jwtSecret) {
        this.jwtSecret = jwtSecret;
    }
}
