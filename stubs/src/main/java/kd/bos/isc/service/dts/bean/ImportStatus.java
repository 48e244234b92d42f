// Stand-in for the integration library: the outcome of importing one record.
package kd.bos.isc.service.dts.bean;

public enum ImportStatus {
    SUCCESS,
    FAILURE
}
