/*
 * Puts the tenants' and accounts' API flow-limit rules into the shared rule store.
 */
package kd.bos.openapi.common.spi;

public interface OpenApiLimitService {

    void syncDataToMc();
}
