// Stand-in for the host platform: the filter compare operators; each id is the id of a compare type
// in FilterMetadata.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("=", "等于"),
    NOTEQUAL("<>", "不等于"),
    IN("in", "在……中"),
    NOTIN("not in", "不在……中"),
    ISNULL("is null", "为空"),
    ISNOTNULL("is not null", "不为空"),
    LIKE("like", "包含"),
    NOTLIKE("not like", "不包含"),
    LEFTLIKE("starts with", "以……开始"),
    RIGHTLIKE("ends with", "以……结束"),
    GREATER(">", "大于"),
    LESS("<", "小于"),
    GREATEROREQUAL(">=", "大于等于"),
    LESSOREQUAL("<=", "小于等于");

    private final String id;
    /** The compare type's name in the filter metadata. */
    final String text;

    CompareTypeEnum(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }
}
