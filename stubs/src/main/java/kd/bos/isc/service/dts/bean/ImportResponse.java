// Stand-in for the integration library: the result of importing one record, with its symbol.
package kd.bos.isc.service.dts.bean;

public class ImportResponse {
    private final ImportStatus status;
    private final IscDtsSymbol symbol;
    private String message;

    public ImportResponse(IscDtsSymbol symbol) {
        this(ImportStatus.SUCCESS, symbol);
    }

    public ImportResponse(Throwable err, IscDtsSymbol symbol) {
        this(ImportStatus.FAILURE, symbol);
        this.message = err.getMessage();
    }

    public ImportResponse(ImportStatus status, IscDtsSymbol symbol) {
        this.status = status;
        this.symbol = symbol;
    }

    public ImportStatus getStatus() {
        return status;
    }

    public IscDtsSymbol getSymbol() {
        return symbol;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
