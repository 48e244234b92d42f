/*
 * Entity operations an operation API can run, by their operation key. A batch operation takes a
 * list of records as its request data, every other one a single record. getTypeByOp finds an
 * operation by its key in any letter case and gives null for a key that names none.
 */
package kd.bos.openapi.common.constant;

public enum ApiOperationType {
    QUERY("query", false),
    SAVE("save", false),
    BATCHSAVE("batchSave", true),
    SUBMIT("submit", false),
    AUDIT("audit", false),
    UNAUDIT("unaudit", false),
    DELETE("delete", false),
    DELETEENTRYROWS("deleteEntryRows", false),
    APPENDENTRYROWS("appendEntryRows", false);

    private final String op;
    private final boolean reqBatch;

    ApiOperationType(String op, boolean reqBatch) {
        this.op = op;
        this.reqBatch = reqBatch;
    }

    public String getOp() {
        return op;
    }

    public boolean isReqBatch() {
        return reqBatch;
    }

    public static ApiOperationType getTypeByOp(String op) {
        for (ApiOperationType type : values()) {
            if (type.op.equalsIgnoreCase(op)) {
                return type;
            }
        }
        return null;
    }
}
