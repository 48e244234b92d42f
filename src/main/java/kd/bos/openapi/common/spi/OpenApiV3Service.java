/*
 * Service the platform calls for V3 REST requests: guard a call to a REST API by its key, and look
 * up and accept the calling third-party app.
 */
package kd.bos.openapi.common.spi;

public interface OpenApiV3Service {

    void checkThirdAppAuthorization(Long restApiPk);

    ThirdAppV3Info getV3ThirdApp(String accountId, String thirdAppNumber, String thirdAppToken, long userId);
}
