/*
 * The two kinds of client IP address that the white-list check tells apart.
 */
package kd.bos.openapi.common.model;

public enum IpTypeEnum {
    IPV4,
    IPV6
}
