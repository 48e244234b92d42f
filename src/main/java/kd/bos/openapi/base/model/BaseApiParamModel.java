/*
 * What request and response parameter rows of an API share: the row id, the id of the parent row
 * (0 at the top level), the parameter name and the entity property it maps to.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.constant.ApiServiceType;

public abstract class BaseApiParamModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final Long pid;
    private final String paramName;
    private final String propName;
    private String paramType;
    private boolean mulValue;

    /**
     * Custom services and servlets have no entity behind them, so their property name is empty.
     */
    protected BaseApiParamModel(DynamicObject entry, ApiServiceType serviceType, String paramNameKey,
            String propNameKey) {
        this.id = entry.getLong("id");
        this.pid = entry.getLong("pid");
        this.paramName = entry.getString(paramNameKey);
        this.propName = ApiServiceType.CUSTOM == serviceType || ApiServiceType.CUSTSERVLET == serviceType ? ""
                : entry.getString(propNameKey);
    }

    public Long getId() {
        return id;
    }

    public Long getPid() {
        return pid;
    }

    public String getParamName() {
        return paramName;
    }

    public String getPropName() {
        return propName;
    }

    public String getParamType() {
        return paramType;
    }

    protected void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public boolean isMulValue() {
        return mulValue;
    }

    protected void setMulValue(boolean mulValue) {
        this.mulValue = mulValue;
    }
}
