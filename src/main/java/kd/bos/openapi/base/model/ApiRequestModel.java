/*
 * One request parameter row of an API (bodyentryentity): its name, the property it fills, its
 * type, and whether it takes several values.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.constant.ApiServiceType;

public class ApiRequestModel extends BaseApiParamModel {

    private static final long serialVersionUID = 1L;

    public ApiRequestModel(DynamicObject entry, ApiServiceType serviceType) {
        super(entry, serviceType, "paramname", "objpropname");
        setParamType(entry.getString("paramtype"));
        setMulValue(entry.getBoolean("is_req_mul_value"));
    }
}
