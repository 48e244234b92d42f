// Stand-in for the host platform: the filter metadata, the compare types offered for each kind of
// field. Dates compare by day with compare types of their own, named as the plain ones.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterMetadata {
    static final CompareCategory TEXT = new CompareCategory(CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL,
            CompareTypeEnum.IN, CompareTypeEnum.NOTIN, CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL,
            CompareTypeEnum.LIKE, CompareTypeEnum.NOTLIKE, CompareTypeEnum.LEFTLIKE, CompareTypeEnum.RIGHTLIKE);
    static final CompareCategory NUMBER = new CompareCategory(CompareTypeEnum.EQUAL,
            CompareTypeEnum.NOTEQUAL, CompareTypeEnum.IN, CompareTypeEnum.NOTIN, CompareTypeEnum.ISNULL,
            CompareTypeEnum.ISNOTNULL, CompareTypeEnum.GREATER, CompareTypeEnum.LESS,
            CompareTypeEnum.GREATEROREQUAL, CompareTypeEnum.LESSOREQUAL);
    static final CompareCategory BOOLEAN = new CompareCategory(CompareTypeEnum.EQUAL,
            CompareTypeEnum.NOTEQUAL);
    static final CompareCategory BASEDATA = new CompareCategory(CompareTypeEnum.EQUAL,
            CompareTypeEnum.NOTEQUAL, CompareTypeEnum.IN, CompareTypeEnum.NOTIN, CompareTypeEnum.ISNULL,
            CompareTypeEnum.ISNOTNULL);
    static final CompareCategory DATE = new CompareCategory(CompareTypeEnum.ISNULL,
            CompareTypeEnum.ISNOTNULL);
    static final CompareCategory NONE = new CompareCategory();

    static {
        DATE.getCompareTypes().addAll(Arrays.asList(new CompareType("date =", "等于"),
                new CompareType("date <>", "不等于"), new CompareType("date >", "大于"),
                new CompareType("date <", "小于"), new CompareType("date >=", "大于等于"),
                new CompareType("date <=", "小于等于")));
    }

    private static final FilterMetadata INSTANCE = new FilterMetadata();

    private final List<CompareCategory> categories = Arrays.asList(TEXT, NUMBER, BOOLEAN, BASEDATA, DATE);

    public static FilterMetadata get() {
        return INSTANCE;
    }

    public List<CompareCategory> getCompareCategories() {
        return categories;
    }

    /** The compare types of one kind of field. */
    public static class CompareCategory {
        private final List<CompareType> compareTypes = new ArrayList<>();

        CompareCategory(CompareTypeEnum... types) {
            for (CompareTypeEnum type : types) {
                compareTypes.add(new CompareType(type.getId(), type.text));
            }
        }

        public List<CompareType> getCompareTypes() {
            return compareTypes;
        }
    }
}
