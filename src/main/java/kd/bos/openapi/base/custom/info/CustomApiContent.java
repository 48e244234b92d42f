/*
 * Holds a description and an example string, and both getters turn an empty value into null, so
 * callers only need a null test.
 */
package kd.bos.openapi.base.custom.info;

import java.io.Serializable;

import kd.bos.openapi.common.util.StringUtil;

public class CustomApiContent implements Serializable {

    private String desc;

    private String example;

    /**
     * Either argument may be null or empty; nothing is checked when the object is built, and the
     * getters normalise on read.
     */
    public CustomApiContent(String desc,String example){
        this.desc = desc;
        this.example = example;
    }

    /**
     * @return desc, or null when empty
     */
    public String getDesc() {
        if(StringUtil.isEmpty(desc)){
            return null;
        }
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return example, or null when empty
     */
    public String getExample() {
        if(StringUtil.isEmpty(example)){
            return null;
        }
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }
}
