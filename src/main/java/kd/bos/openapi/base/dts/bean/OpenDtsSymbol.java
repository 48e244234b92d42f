/*
 * Extends the inherited import symbol with an import mode and a flag telling whether the data came
 * from the cloud.
 */
package kd.bos.openapi.base.dts.bean;

import kd.bos.isc.service.dts.bean.IscDtsSymbol;
import kd.bos.openapi.base.dts.ImportMode;

public class OpenDtsSymbol extends IscDtsSymbol {

    /**
     * OVERWRITE is used whenever no mode is set.
     */
    private ImportMode importMode = ImportMode.OVERWRITE;
    /**
     * Boxed, so it stays null until setFromCloud is called.
     */
    private Boolean isFromCloud;

    public OpenDtsSymbol(String json) {
        super(json);
    }

    public ImportMode getImportMode() {
        return importMode;
    }

    public void setImportMode(ImportMode importMode) {
        this.importMode = importMode;
    }

    public Boolean getFromCloud() {
        return isFromCloud;
    }

    public void setFromCloud(Boolean fromCloud) {
        isFromCloud = fromCloud;
    }
}
