/*
 * What a V3 request learns about its third-party app once the app is accepted: its id, whether it
 * uses the enhanced token, whether JWT auth is on and with which sign strategy (null when off).
 */
package kd.bos.openapi.common.spi;

import java.io.Serializable;

public class ThirdAppV3Info implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum SignStrategy {
        SHA256,
        RSA
    }

    private final long thirdAppId;

    private final boolean enhanceToken;

    private final boolean jwtAuthEnable;

    private final SignStrategy jwtSignStrategy;

    public ThirdAppV3Info(long thirdAppId, boolean enhanceToken, boolean jwtAuthEnable, SignStrategy jwtSignStrategy) {
        this.thirdAppId = thirdAppId;
        this.enhanceToken = enhanceToken;
        this.jwtAuthEnable = jwtAuthEnable;
        this.jwtSignStrategy = jwtSignStrategy;
    }

    public long getThirdAppId() {
        return thirdAppId;
    }

    public boolean isEnhanceToken() {
        return enhanceToken;
    }

    public boolean isJwtAuthEnable() {
        return jwtAuthEnable;
    }

    public SignStrategy getJwtSignStrategy() {
        return jwtSignStrategy;
    }
}
