/*
 * One response parameter row of an API (respentryentity): its name, the property it reads, and
 * the data model (property class name) of that property.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.constant.ApiServiceType;

public class ApiResponseModel extends BaseApiParamModel {

    private static final long serialVersionUID = 1L;

    private final String dataModel;

    public ApiResponseModel(DynamicObject entry, ApiServiceType serviceType) {
        super(entry, serviceType, "respparamname", "respobjpropname");
        this.dataModel = entry.getString("resp_data_model");
    }

    public String getDataModel() {
        return dataModel;
    }
}
