/*
 * One plug-in configured on an API: its class, the roles it takes and, optionally, the origin type
 * it was registered with.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.constant.PluginType;

public class PluginInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private List<PluginType> types = new ArrayList<>(2);
    private Integer originType;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public List<PluginType> getTypes() {
        return types;
    }

    public void setTypes(List<PluginType> types) {
        this.types = types == null ? new ArrayList<>(2) : types;
    }

    public Integer getOriginType() {
        return originType;
    }

    public void setOriginType(Integer originType) {
        this.originType = originType;
    }
}
