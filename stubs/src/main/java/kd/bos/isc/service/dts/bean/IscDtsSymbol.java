// Stand-in for the integration library: names one transferred record, read from its JSON
// {"entity": ..., "number": ..., "ref": true|false}; "ref" marks data that other records reference.
package kd.bos.isc.service.dts.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class IscDtsSymbol {
    private final String entity;
    private final String number;
    private final boolean ref;

    public IscDtsSymbol(String json) {
        JSONObject obj = JSON.parseObject(json);
        this.entity = obj.getString("entity");
        this.number = obj.getString("number");
        this.ref = obj.getBooleanValue("ref");
    }

    public String getEntity() {
        return entity;
    }

    public String getNumber() {
        return number;
    }

    public boolean isRef() {
        return ref;
    }
}
