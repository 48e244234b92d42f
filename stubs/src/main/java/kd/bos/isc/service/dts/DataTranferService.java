// Stand-in for the integration library: the base of a data-transfer service, built with a config
// that the subclass keeps; it leaves the Reader-based imports to the subclass.
package kd.bos.isc.service.dts;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import kd.bos.isc.service.dts.bean.ImportResponse;

public abstract class DataTranferService {
    protected DataTranferService(Object config) {
    }

    public abstract List<ImportResponse> doImport(Reader reader) throws IOException;

    public abstract List<ImportResponse> doImport(Reader reader, Map<String, Object> externInfo) throws IOException;
}
