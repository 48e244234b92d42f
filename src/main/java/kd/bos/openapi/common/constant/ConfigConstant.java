/*
 * Fixed configuration values of the open API: the account book under which the product's own
 * system parameters are stored.
 */
package kd.bos.openapi.common.constant;

public final class ConfigConstant {

    /**
     * System parameters of the open API are kept without an account book.
     */
    public static final long OPEN_SYS_PARAMS_ACT_BOOK_ID = 0L;

    private ConfigConstant() {
    }
}
