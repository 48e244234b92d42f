/*
 * Import result that also records whether its symbol stood for referenced data.
 */
package kd.bos.openapi.base.dts.bean;

import kd.bos.isc.service.dts.bean.ImportResponse;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.isc.service.dts.bean.IscDtsSymbol;

public class OpenImportResponse extends ImportResponse {

    /**
     * Read from the symbol once, in every constructor, so the symbol passed in must not be null.
     */
    private final boolean isRef;

    public OpenImportResponse(IscDtsSymbol iscDtsSymbol) {
        super(iscDtsSymbol);
        this.isRef = iscDtsSymbol.isRef();
    }

    public OpenImportResponse(Throwable err, IscDtsSymbol iscDtsSymbol) {
        super(err, iscDtsSymbol);
        this.isRef = iscDtsSymbol.isRef();
    }

    public OpenImportResponse(ImportStatus status, IscDtsSymbol iscDtsSymbol) {
        super(status, iscDtsSymbol);
        this.isRef = iscDtsSymbol.isRef();
    }

    public OpenImportResponse(ImportStatus status, String message, IscDtsSymbol iscDtsSymbol) {
        super(status, iscDtsSymbol);
        this.isRef = iscDtsSymbol.isRef();
        // The superclass gets only the status, so the message is set afterwards.
        this.setMessage(message);
    }

    public boolean isRef() {
        return isRef;
    }
}
