/*
 * How an imported record meets the stored one: OVERWRITE replaces the stored record's content.
 */
package kd.bos.openapi.base.dts;

public enum ImportMode {
    OVERWRITE
}
