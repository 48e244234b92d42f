/*
 * One record of an import, as the export side writes it: the JSON of its symbol (entity, number,
 * whether it is referenced data) and the JSON its handler's objectToJson wrote. In a file or a
 * message it is the object {"symbol": {...}, "data": [...]}; a file holds an array of them.
 */
package kd.bos.openapi.base.task.importTask;

import com.alibaba.fastjson.JSONObject;

public class OpenApiDtsModel {

    private final String symbol;
    private final String data;

    public OpenApiDtsModel(String symbol, String data) {
        this.symbol = symbol;
        this.data = data;
    }

    public static OpenApiDtsModel fromJson(JSONObject json) {
        return new OpenApiDtsModel(json.getString("symbol"), json.getString("data"));
    }

    public String getSymbol() {
        return symbol;
    }

    public String getData() {
        return data;
    }
}
