/*
 * Contract for checking whether the calling third-party app may use a resource key.
 */
package kd.bos.openapi.base.restapi;

public interface RestApiThirdAppService {
    void checkThirdAppAuthorization(final Long resourcePk);
}
