/*
 * One filter row of an operation API: the entity and field it tests, the compare type, the
 * request parameter or constant it compares with, its brackets and its link to the next row.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;

public class ApiFilterModel implements Serializable {

    /**
     * Java serialization compares this value when reading an instance back, so changing it makes
     * instances serialized earlier fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String entityNumber;
    /**
     * Brackets are kept as free strings and nothing here checks them, so it is up to whoever
     * builds the rows to make left and right brackets match.
     */
    private String leftBracket;
    private String fieldName;
    private String compareType;
    /**
     * A string, while the constant below may be any object; the two are set separately, and
     * nothing here stops both from being filled.
     */
    private String filterValue;
    private Object constantValue;
    private String rightBracket;
    private String logic;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public Object getConstantValue() {
        return constantValue;
    }

    /**
     * Keeps the reference as given, so a mutable value changed later also changes this filter.
     */
    public void setConstantValue(Object constantValue) {
        this.constantValue = constantValue;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    /**
     * Stored as given, with no check that the value is a known link.
     */
    public void setLogic(String logic) {
        this.logic = logic;
    }
}
