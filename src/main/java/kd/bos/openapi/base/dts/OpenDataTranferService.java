/*
 * Runs open-API data imports by building a fresh ImportService from the stored config for every
 * call, so no import state is kept between calls. The inherited Reader-based entry points are
 * closed off, and callers go through the doImport2 variants, the cloud JSON variant or the
 * task-based model variant instead.
 */
package kd.bos.openapi.base.dts;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.isc.service.dts.DataTranferService;
import kd.bos.isc.service.dts.bean.ImportResponse;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.openapi.base.task.importTask.OpenApiDtsModel;
import kd.bos.openapi.base.task.importTask.OpenImportTask;
import kd.bos.openapi.base.task.importTask.OpenImportTask2;

public class OpenDataTranferService extends DataTranferService {

    /**
     * Kept with its own type, next to the copy handed to the superclass, so that each
     * ImportService can be built from the open-API config.
     */
    private OpenDataTranferServiceConfig cfg;

    public OpenDataTranferService(OpenDataTranferServiceConfig cfg) {
        super(cfg);
        this.cfg = cfg;
    }

    /**
     * 暂未支持，请使用 doImport2
     */
    @Override
    public List<ImportResponse> doImport(Reader reader) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * 暂未支持，请使用 doImport2
     */
    @Override
    public List<ImportResponse> doImport(Reader reader, Map<String, Object> externInfo) throws IOException {
        throw new UnsupportedOperationException();
    }

    public List<OpenImportResponse> doImport2(Reader reader, Map<String, Object> externInfo) throws IOException {
        return new ImportService(cfg).doImport(reader, externInfo);
    }

    public List<OpenImportResponse> doImport2(OpenImportTask openImportTask, AtomicInteger totalProcessed,
                                              AtomicInteger currentTotalSize, Reader reader, Map<String, Object> externInfo) throws IOException {
        // The task and both counters are passed on as the same references, so the caller holds the
        // objects that the import is given.
        return new ImportService(cfg).doImport(openImportTask, totalProcessed, currentTotalSize, reader, externInfo);
    }


    public List<OpenImportResponse> doImportFromCloud(List<String> jsonList, Map<String, Object> externInfo) {
        // Boolean.TRUE is the third argument, and it is what sets this path apart from the
        // Reader-based imports.
        return new ImportService(cfg).doImport(jsonList, externInfo, Boolean.TRUE);
    }

    /**
     * 对外开放接口
     */
    public Object doImport(List<OpenApiDtsModel> dtsList, OpenImportTask2 openImportTask2,
                           AtomicInteger totalProcessed, AtomicInteger currentTotalSize, Map<String, Object> externInfo) {
        // The return type is Object because the value comes straight from ImportService with no
        // conversion.
        return new ImportService(cfg).doImport(dtsList, openImportTask2, totalProcessed, currentTotalSize, externInfo);
    }

}
