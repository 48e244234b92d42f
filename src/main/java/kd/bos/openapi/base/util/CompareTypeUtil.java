/*
 * Maps filter comparison operators used by the open API to localized labels, and checks whether a
 * filter field supports a requested operator. A static block builds fourteen operators with their
 * localized names in a fixed order. Then, from the platform filter metadata, it finds for each
 * operator the other compare types that share its Chinese name. getCompareType uses that table to
 * fall back to an equally named compare type that the field does support, and throws an
 * OpenApiException when none fits. checkCompare turns that outcome into a boolean.
 */
package kd.bos.openapi.base.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public class CompareTypeUtil {

    /**
     * Holds plain-string labels filled from ALL_COMPARE_TYPE_LOCALSTRING in the same order. Each
     * holds the value getLocaleValue returned when the class was loaded and is never refreshed.
     */
    public static final Map<CompareTypeEnum, String> ALL_COMPARE_TYPE = new LinkedHashMap<>(16);

    /**
     * LinkedHashMap keeps the insertion order of the static block, with EQUAL first and
     * LESSOREQUAL last.
     */
    public static final Map<CompareTypeEnum, LocaleString> ALL_COMPARE_TYPE_LOCALSTRING = new LinkedHashMap<>(16);
    /**
     * 查询条件名称有重复的 CompareType 列表
     */
    public static final Map<CompareTypeEnum, Set<CompareType>> SAME_TYPE = new HashMap<>(16);

    private static final String BOS_OPEN_BASE = "bos-open-base";

    static {
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.EQUAL, ResManager.getLocaleString("等于", "CompareTypeUtil_0", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.NOTEQUAL, ResManager.getLocaleString("不等于", "CompareTypeUtil_1", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.IN, ResManager.getLocaleString("在……中", "CompareTypeUtil_2", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.NOTIN, ResManager.getLocaleString("不在……中", "CompareTypeUtil_3", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.ISNULL, ResManager.getLocaleString("为空", "CompareTypeUtil_4", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.ISNOTNULL, ResManager.getLocaleString("不为空", "CompareTypeUtil_5", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.LIKE, ResManager.getLocaleString("包含", "CompareTypeUtil_6", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.NOTLIKE, ResManager.getLocaleString("不包含", "CompareTypeUtil_7", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.LEFTLIKE, ResManager.getLocaleString("以……开始", "CompareTypeUtil_8", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.RIGHTLIKE, ResManager.getLocaleString("以……结束", "CompareTypeUtil_9", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.GREATER, ResManager.getLocaleString("大于", "CompareTypeUtil_10", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.LESS, ResManager.getLocaleString("小于", "CompareTypeUtil_11", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.GREATEROREQUAL, ResManager.getLocaleString("大于等于", "CompareTypeUtil_12", BOS_OPEN_BASE));
        ALL_COMPARE_TYPE_LOCALSTRING.put(CompareTypeEnum.LESSOREQUAL, ResManager.getLocaleString("小于等于", "CompareTypeUtil_13", BOS_OPEN_BASE));

        ALL_COMPARE_TYPE_LOCALSTRING.forEach((k, v) -> ALL_COMPARE_TYPE.put(k, v.getLocaleValue()));

        // 筛选重名 CompareType
        FilterMetadata filterMetadata = FilterMetadata.get();
        // Collects all compare types from every compare category of the filter metadata into one
        // list. A type listed in several categories appears more than once.
        List<CompareType> compareTypes = filterMetadata.getCompareCategories().stream()
                .flatMap(it -> it.getCompareTypes().stream()).collect(Collectors.toList());
        // For each operator, keeps the compare types with a different id but the same zh_CN name.
        // Comparing in zh_CN makes the match independent of the current locale. An operator with
        // no such match gets an empty set rather than no entry.
        for (Map.Entry<CompareTypeEnum, LocaleString> entry : ALL_COMPARE_TYPE_LOCALSTRING.entrySet()) {
            SAME_TYPE.put(entry.getKey(), compareTypes.stream()
                    .filter(it -> !it.getId().equals(entry.getKey().getId()))
                    // 名称要进行多语言转换
                    .filter(it -> it.getName().getLocaleValue_zh_CN().equals(entry.getValue().getLocaleValue_zh_CN()))
                    .collect(Collectors.toSet()));
        }

    }

    public static String getDesc(String compareType) {
        // valueOf throws IllegalArgumentException for a name that is not a CompareTypeEnum
        // constant, and NullPointerException for null.
        return getDesc(CompareTypeEnum.valueOf(compareType));
    }

    public static String getDesc(CompareTypeEnum key) {
        // Operators that OpenCompareTypeEnum recognizes get its description by id. Any other
        // operator falls back to the enum constant's name.
        if (OpenCompareTypeEnum.isCompareType(key)) {
            return OpenCompareTypeEnum.getDesc(key.getId());
        } else {
            return key.name();
        }
    }

    public static boolean isMustInput(String typeName) {
        CompareTypeEnum typeEnum = CompareTypeEnum.valueOf(typeName);

        return isMustInput(typeEnum);
    }

    public static boolean isMustInput(CompareTypeEnum typeEnum) {

        // Returns true for the twelve operators listed. ISNULL, ISNOTNULL and every other constant
        // return false.
        switch (typeEnum) {
            case EQUAL:
            case NOTEQUAL:
            case IN:
            case NOTIN:
            case LIKE:
            case NOTLIKE:
            case LEFTLIKE:
            case RIGHTLIKE:
            case GREATER:
            case LESS:
            case GREATEROREQUAL:
            case LESSOREQUAL:
                return true;
            default:
                return false;
        }
    }

    public static boolean checkCompare(String type, String compare, String filterColumn, String entityNumber) {

        // An unknown operator name throws here, outside the try, so the exception propagates
        // instead of producing false.
        CompareTypeEnum compareTypeEnum = CompareTypeEnum.valueOf(compare);
        try {
            // Any exception from the metadata lookup, field creation or getCompareType, including
            // an unsupported operator, is reported as false.
            CompareTypeUtil.getCompareType(compareTypeEnum, FilterField.create(EntityMetadataCache.getDataEntityType(entityNumber), filterColumn));
        } catch (Exception ignore) {
            return false;
        }
        return true;
    }


    /**
     * 校验字段是否支持当前传入的比较方式
     */
    public static String getCompareType(CompareTypeEnum origin, FilterField filterField) {
        // Matches by id: first the requested operator itself, then any same-named compare type
        // from SAME_TYPE. Because SAME_TYPE holds HashSets, if several of them are supported, the
        // one returned depends on set iteration order.
        Set<String> compareIds = filterField.getCompareTypes().stream().map(CompareType::getId).collect(Collectors.toSet());
        if (compareIds.contains(origin.getId())) {
            return origin.getId();
        } else {
            // SAME_TYPE has no entry, and so returns null, only for operators outside the fourteen
            // mapped ones. Those go straight to the exception.
            Set<CompareType> sameTypes = SAME_TYPE.get(origin);
            if (sameTypes != null) {
                for (CompareType sameType : sameTypes) {
                    if (compareIds.contains(sameType.getId())) {
                        return sameType.getId();
                    }
                }
            }
        }
        // The message receives the field name and the description from getDesc as its two
        // placeholders.
        throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("条件字段 【{0}】 不支持 【{1}】 比较方式。", "CompareTypeUtil_14", BOS_OPEN_BASE), filterField.getFieldName(), getDesc(origin));
    }
}
