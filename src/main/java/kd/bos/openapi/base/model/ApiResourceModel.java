/*
 * One resource row of a script API (resourceentity): the alias its script uses, the resource
 * category (a ResourceCategory name) and the reference that category creates the resource from.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class ApiResourceModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String resAlias;

    private final String resCategory;

    private final String resRef;

    public ApiResourceModel(DynamicObject entry) {
        this.resAlias = entry.getString("resalias");
        this.resCategory = entry.getString("rescategory");
        this.resRef = entry.getString("resref");
    }

    public String getResAlias() {
        return resAlias;
    }

    public String getResCategory() {
        return resCategory;
    }

    public String getResRef() {
        return resRef;
    }
}
