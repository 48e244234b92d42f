/*
 * Imports records written by the handlers' export side. The input is a list of OpenApiDtsModel
 * envelopes: a JSON array of them from a Reader, one JSON object per string from the cloud, or the
 * models themselves. Each record is read by its entity's handler from the config, prepared by
 * beforeSave and saved, in input order; a failing record is answered with its message and the next
 * one goes on. The total counter grows by the number of records and the processed counter by one
 * per record. Every import writes a header row, and one result row per record: referenced data
 * into t_open_dts_imp_rrs, the rest into t_open_dts_imp_mrs.
 */
package kd.bos.openapi.base.dts;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.openapi.base.dts.bean.OpenDtsSymbol;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.openapi.base.dts.handler.OpenDynamicObjectHandler;
import kd.bos.openapi.base.task.importTask.OpenApiDtsModel;
import kd.bos.openapi.base.task.importTask.OpenImportTask;
import kd.bos.openapi.base.task.importTask.OpenImportTask2;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImportService {

    private final OpenDataTranferServiceConfig cfg;

    public ImportService(OpenDataTranferServiceConfig cfg) {
        this.cfg = cfg;
    }

    public List<OpenImportResponse> doImport(Reader reader, Map<String, Object> externInfo) throws IOException {
        // A standalone import: it gets fresh counters the caller cannot see, and its header row
        // has a null task id.
        return importAll(read(reader), null, new AtomicInteger(), new AtomicInteger(), externInfo, null);
    }

    public List<OpenImportResponse> doImport(OpenImportTask openImportTask, AtomicInteger totalProcessed,
                                             AtomicInteger currentTotalSize, Reader reader, Map<String, Object> externInfo) throws IOException {
        return importAll(read(reader), openImportTask.getTaskId(), totalProcessed, currentTotalSize, externInfo, null);
    }

    /**
     * One string that fails to parse rejects the whole list before anything is imported, and no
     * header row is written. This is the only overload that passes fromCloud on; the others pass
     * null.
     */
    public List<OpenImportResponse> doImport(List<String> jsonList, Map<String, Object> externInfo, Boolean fromCloud) {
        List<OpenApiDtsModel> models = new ArrayList<>(jsonList.size());
        try {
            for (String json : jsonList) {
                models.add(OpenApiDtsModel.fromJson(JSON.parseObject(json)));
            }
        } catch (RuntimeException e) {
            throw invalid(e);
        }
        return importAll(models, null, new AtomicInteger(), new AtomicInteger(), externInfo, fromCloud);
    }

    public List<OpenImportResponse> doImport(List<OpenApiDtsModel> dtsList, OpenImportTask2 openImportTask2,
                                             AtomicInteger totalProcessed, AtomicInteger currentTotalSize, Map<String, Object> externInfo) {
        return importAll(dtsList, openImportTask2.getTaskId(), totalProcessed, currentTotalSize, externInfo, null);
    }

    /**
     * A save that did not succeed becomes an error carrying the save's message.
     */
    public static void check(OperationResult result) {
        // A successful result passes silently; a failed one's message becomes the exception
        // message.
        if (!result.isSuccess()) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, result.getMessage());
        }
    }

    private static List<OpenApiDtsModel> read(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        // The whole reader text is held in memory before parsing; the reader is not closed here.
        // Any parse failure, such as top-level JSON that is not an array, becomes a Data_Invalid
        // error.
        reader.transferTo(text);
        List<OpenApiDtsModel> models = new ArrayList<>();
        try {
            JSONArray array = JSON.parseArray(text.toString());
            for (int i = 0; i < array.size(); i++) {
                models.add(OpenApiDtsModel.fromJson(array.getJSONObject(i)));
            }
        } catch (RuntimeException e) {
            throw invalid(e);
        }
        return models;
    }

    private static OpenApiException invalid(Throwable e) {
        return new OpenApiException(e, ApiErrorCode.Data_Invalid, ResManager.loadKDString("导入数据格式错误：{0}", "ImportService_0",
                ResSystemType.BASE.getType()), e.getMessage());
    }

    private List<OpenImportResponse> importAll(List<OpenApiDtsModel> models, String taskId, AtomicInteger totalProcessed,
                                               AtomicInteger currentTotalSize, Map<String, Object> externInfo, Boolean fromCloud) {
        // All symbols are built before anything else, so one bad symbol rejects the batch before
        // the counters move or the header is written.
        List<OpenDtsSymbol> symbols = new ArrayList<>(models.size());
        try {
            for (OpenApiDtsModel model : models) {
                OpenDtsSymbol symbol = new OpenDtsSymbol(model.getSymbol());
                symbol.setFromCloud(fromCloud);
                symbols.add(symbol);
            }
        } catch (RuntimeException e) {
            throw invalid(e);
        }
        // The total grows by the full batch size before any record runs, so a caller watching a
        // batch of five sees 0 of 5 processed, then the count rising.
        currentTotalSize.addAndGet(models.size());
        long headerId = ID.genLongId();
        Date now = new Date();
        // The header is written once per call even for an empty list, which then leaves a header
        // with no result rows.
        DB.update(DBRoute.basedata, "insert into t_open_dts_imp_header (fid, ftaskid, fcreatetime) values (?, ?, ?)", headerId, taskId, now);
        List<OpenImportResponse> responses = new ArrayList<>(models.size());
        for (int i = 0; i < models.size(); i++) {
            OpenDtsSymbol symbol = symbols.get(i);
            OpenImportResponse response;
            try {
                importOne(models.get(i).getData(), symbol, externInfo);
                response = new OpenImportResponse(symbol);
            } catch (Throwable e) {
                response = new OpenImportResponse(e, symbol);
            }
            responses.add(response);
            String table = response.isRef() ? "t_open_dts_imp_rrs" : "t_open_dts_imp_mrs";
            // The table name is one of two fixed literals, and all values are bound as parameters.
            // Each result row gets its own timestamp, unlike the header's single one.
            DB.update(DBRoute.basedata, "insert into " + table + " (fid, fheaderid, fentity, fnumber, fstatus, fmessage, fres_time) values (?, ?, ?, ?, ?, ?, ?)",
                    ID.genLongId(), headerId, symbol.getEntity(), symbol.getNumber(), response.getStatus().name(), response.getMessage(), new Date());
            // The counter moves only after the result row is inserted; an insert that throws is
            // outside the try, so it ends the loop with the count short.
            totalProcessed.incrementAndGet();
        }
        return responses;
    }

    private void importOne(String data, OpenDtsSymbol symbol, Map<String, Object> externInfo) {
        OpenDynamicObjectHandler handler = cfg.getHandler(symbol.getEntity());
        DynamicObject source = handler.jsonToObject(data);
        // A record is new when its primary key is not yet stored in the handler's entity;
        // importing the same record twice treats it as new the first time and as existing the
        // second time, once the first save has gone through.
        boolean isNew = !QueryServiceHelper.exists(handler.forEntity(), source.getPkValue());
        // beforeSave may return a different object, and that target, not the source, is the one
        // saved and passed to afterSave.
        DynamicObject target = handler.beforeSave(source, isNew, externInfo, symbol);
        handler.save(target, isNew, externInfo);
        handler.afterSave(Collections.singletonList(target));
    }
}
