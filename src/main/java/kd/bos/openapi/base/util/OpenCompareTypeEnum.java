/*
 * Lists the comparison operators the open API offers. Each ties a platform CompareTypeEnum id to a
 * localized description and a resource key stored as "order". The static lookups scan values() one
 * by one and return false or null when nothing matches.
 */
package kd.bos.openapi.base.util;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.openapi.common.constant.MultiLangEnumBridge;

public enum OpenCompareTypeEnum {

	/**
	 * The description is loaded once, when the enum is initialized.
	 */
	EQUAL(CompareTypeEnum.EQUAL.getId(), new MultiLangEnumBridge("等于","CompareTypeUtil_0","bos-open-base").loadKDString(),"CompareTypeUtil_0"),
	NOTEQUAL(CompareTypeEnum.NOTEQUAL.getId(),new MultiLangEnumBridge("不等于","CompareTypeUtil_1","bos-open-base").loadKDString(),"CompareTypeUtil_1"),
	IN(CompareTypeEnum.IN.getId(),new MultiLangEnumBridge("在……中","CompareTypeUtil_2","bos-open-base").loadKDString(),"CompareTypeUtil_2"),
	NOTIN(CompareTypeEnum.NOTIN.getId(),new MultiLangEnumBridge("不在……中","CompareTypeUtil_3","bos-open-base").loadKDString(),"CompareTypeUtil_3"),

	ISNULL(CompareTypeEnum.ISNULL.getId(),new MultiLangEnumBridge("为空","CompareTypeUtil_4","bos-open-base").loadKDString(),"CompareTypeUtil_4"),
	ISNOTNULL(CompareTypeEnum.ISNOTNULL.getId(),new MultiLangEnumBridge("不为空","CompareTypeUtil_5","bos-open-base").loadKDString(),"CompareTypeUtil_5"),
	LIKE(CompareTypeEnum.LIKE.getId(),new MultiLangEnumBridge("包含","CompareTypeUtil_6","bos-open-base").loadKDString(),"CompareTypeUtil_6"),
	NOTLIKE(CompareTypeEnum.NOTLIKE.getId(),new MultiLangEnumBridge("不包含","CompareTypeUtil_7","bos-open-base").loadKDString(),"CompareTypeUtil_7"),

	LEFTLIKE(CompareTypeEnum.LEFTLIKE.getId(),new MultiLangEnumBridge("以……开始","CompareTypeUtil_8","bos-open-base").loadKDString(),"CompareTypeUtil_8"),
	RIGHTLIKE(CompareTypeEnum.RIGHTLIKE.getId(),new MultiLangEnumBridge("以……结束","CompareTypeUtil_9","bos-open-base").loadKDString(),"CompareTypeUtil_9"),
	GREATER(CompareTypeEnum.GREATER.getId(),new MultiLangEnumBridge("大于","CompareTypeUtil_10","bos-open-base").loadKDString(),"CompareTypeUtil_10"),
	LESS(CompareTypeEnum.LESS.getId(),new MultiLangEnumBridge("小于","CompareTypeUtil_11","bos-open-base").loadKDString(),"CompareTypeUtil_11"),

	GREATEROREQUAL(CompareTypeEnum.GREATEROREQUAL.getId(),new MultiLangEnumBridge("大于等于","CompareTypeUtil_12","bos-open-base").loadKDString(),"CompareTypeUtil_12"),
	LESSOREQUAL(CompareTypeEnum.LESSOREQUAL.getId(),new MultiLangEnumBridge("小于等于","CompareTypeUtil_13","bos-open-base").loadKDString(),"CompareTypeUtil_13");

	/**
	 * Same string as the matching CompareTypeEnum id, and used as the lookup key.
	 */
	private final String id;

	private final String desc;

	/**
	 * Despite its name, this holds the resource key string, not a sort number.
	 */
	private final String order;

	OpenCompareTypeEnum(String id, String desc, String order) {
		this.id = id;
		this.desc = desc;
		this.order = order;
	}

	public String getId() {
		return id;
	}

	public String getDesc() {
		return desc;
	}

	public String getOrder(){
		return order;
	}

	/**
	 * Matches by id only; a null key throws NullPointerException.
	 */
	public static boolean isCompareType(CompareTypeEnum key) {
		for (OpenCompareTypeEnum value : values()) {
			if (value.getId().equals(key.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for an unknown id, so callers must handle that.
	 */
	public static String getDesc(String id) {
		for (OpenCompareTypeEnum value : values()) {
			if (value.getId().equals(id)) {
				return value.getDesc();
			}
		}
		return null;
	}

	/**
	 * Uses the same linear scan as getDesc(String) but returns the resource key.
	 */
	public static String getOrder(String id){
		for(OpenCompareTypeEnum value : values()){
			if(value.getId().equals(id)){
				return value.getOrder();
			}
		}
		return null;
	}

}
