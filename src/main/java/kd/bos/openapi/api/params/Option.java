/*
 * One option of an operation API's save settings: a key and its value, e.g.
 * {"key": "needReturn", "values": true}.
 */
package kd.bos.openapi.api.params;

public class Option {
    private String key;
    private String values;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }
}
