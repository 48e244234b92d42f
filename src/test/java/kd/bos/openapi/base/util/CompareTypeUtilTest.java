/*
 * Checks filter compare types against entity fields, whose types give the compare types they
 * support.
 */
package kd.bos.openapi.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterField;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

class CompareTypeUtilTest {

    private static final String ENTITY = "openapi_log_data";

    @Test
    void checksCompareTypesByFieldType() {
        // apiname is a String field of openapi_log_data, for which LIKE is allowed and GREATER is
        // not.
        assertTrue(CompareTypeUtil.checkCompare("String", "LIKE", "apiname", ENTITY));
        assertFalse(CompareTypeUtil.checkCompare("String", "GREATER", "apiname", ENTITY));
        // A field the entity lacks gives false instead of an exception.
        assertFalse(CompareTypeUtil.checkCompare("String", "EQUAL", "nosuchfield", ENTITY));
        assertEquals("在……中", CompareTypeUtil.getDesc("IN"));
        // EQUAL needs an input value and ISNULL does not.
        assertTrue(CompareTypeUtil.isMustInput("EQUAL"));
        assertFalse(CompareTypeUtil.isMustInput("ISNULL"));
    }

    @Test
    void fallsBackToTheSameNamedCompareTypeOfTheField() {
        FilterField opdate = FilterField.create(EntityMetadataCache.getDataEntityType(ENTITY), "opdate");
        // A compare type with a form of its own for the field's type returns that form. ISNULL has
        // none and falls back to the enum's id. LIKE is not valid on a date and throws
        // Data_Invalid.
        assertEquals("date >=", CompareTypeUtil.getCompareType(CompareTypeEnum.GREATEROREQUAL, opdate));
        assertEquals(CompareTypeEnum.ISNULL.getId(), CompareTypeUtil.getCompareType(CompareTypeEnum.ISNULL, opdate));
        assertEquals(ApiErrorCode.Data_Invalid, assertThrows(OpenApiException.class,
                () -> CompareTypeUtil.getCompareType(CompareTypeEnum.LIKE, opdate)).getApiErrorCode());
    }
}
