/*
 * Reads entity metadata as the designer keeps it: bos_formmeta rows over the entity metadata
 * files, with range fields, link sets and extension forms, and the ISV checks built on it.
 */
package kd.bos.openapi.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.openapi.base.TestHost;

class EntityMetadataBeanTest {

    private static final String API = "openapi_apilist";
    /**
     * Anonymous and overrides nothing, so the calls below get a page cache with no state put in by
     * the test.
     */
    private static final IPageCache PAGE = new IPageCache() {
    };

    /**
     * Inserts one designer row. masterId names the form being extended and is empty for a base
     * form.
     */
    private static void form(long id, String number, String masterId, String type, String isv, String data) {
        DB.update(DBRoute.basedata, "insert into t_meta_formdesign (fid, fnumber, fmasterid, ftype, fisv, fdata) values (?, ?, ?, ?, ?, ?)",
                id, number, masterId, type, isv, data);
    }

    @BeforeEach
    void setUp() {
        TestHost.login("acct_h8_meta", 1L);
        // Emptied before each test, so only the rows added here are seen.
        DB.execute(DBRoute.basedata, "delete from t_meta_formdesign");
        // Base form 1001, owned by the platform ISV, with one header link set, a date range over
        // startdate and enddate, and a time range inside bodyentryentity.
        form(1001L, API, "", "0", IsvExtUtil.ISV_KINGDEE, "{\"linkset\":[{\"key\":\"billhead_lk\",\"table\":\"t_open_apiservice_lk\"}],"
                + "\"items\":[{\"type\":\"daterange\",\"key\":\"period\",\"start\":\"startdate\",\"end\":\"enddate\"},"
                + "{\"type\":\"timerange\",\"key\":\"hours\",\"start\":\"starttime\",\"end\":\"endtime\",\"entity\":\"bodyentryentity\"}]}");
    }

    @Test
    void readsItemsLinkSetsAndIsvChecks() {
        EntityMetadataBean bean = new EntityMetadataBean(API);
        Map<String, EntityItem<?>> items = bean.getKeyItemMap();
        // number is not in the row's JSON, so it has to come from the entity metadata files.
        assertTrue(items.containsKey("number"));
        assertTrue(items.get("period") instanceof DateRangeField);
        // A range field is found under its own key and under its start and end keys, as the same
        // object each time.
        assertSame(items.get("period"), items.get("startdate"));
        assertSame(items.get("period"), items.get("enddate"));
        // Entry items are grouped by entry key. The time range names an entity, so it lands under
        // bodyentryentity.
        Map<String, EntityItem<?>> body = bean.getEntryKeyItemMap().get("bodyentryentity");
        assertTrue(body.containsKey("paramname"));
        assertTrue(body.get("endtime") instanceof TimeRangeField);
        assertEquals(Set.of("billhead_lk"), bean.getKeyLinkItemMap().keySet());
        // With no extension row there is no extension form, and the header link counts as
        // original.
        assertNull(bean.getExtFormMeta());
        assertTrue(bean.isOriLink(PAGE, bean.getKeyLinkItemMap().get("billhead_lk")));

        MainEntityType type = EntityMetadataCache.getDataEntityType(API);
        // The _id companion of appid is excluded, but appid itself is not.
        assertTrue(DynamicPropertyUtil.notIncludeProperty(type.getProperty("appid_id")));
        assertFalse(DynamicPropertyUtil.notIncludeProperty(type.getProperty("appid")));
        assertTrue(DynamicPropertyUtil.isEntry2(type.getProperty("bodyentryentity").getClass().getSimpleName()));

        // A second form, owned by another ISV and holding no data.
        form(1003L, "third_app", "", "0", "mydev", null);
        assertTrue(IsvExtUtil.isStandardEntity(API));
        assertFalse(IsvExtUtil.isStandardEntity("third_app"));
        // Without the tenant control the standard form stays usable.
        assertTrue(IsvExtUtil.canUseStandard(API));
        // The control key embeds the account id that setUp logs in with, so it must change along
        // with that account.
        String control = "tenant_acct_h8_meta_OpenApi.EnableExtensions";
        System.setProperty(control, "true");
        System.setProperty("isv.id", "mydev");
        // With the control on and the running ISV set to mydev, the standard form is refused and
        // that ISV's own form is allowed. Both properties are cleared in finally.
        try {
            assertTrue(IsvExtUtil.isNeedIsvControl());
            assertFalse(IsvExtUtil.canUseStandard(API));
            assertTrue(IsvExtUtil.canUseStandard("third_app"));
        } finally {
            System.clearProperty(control);
            System.clearProperty("isv.id");
        }
    }

    @Test
    void anExtensionFormKeepsTheExtendedLinkSetAsOriginal() {
        // Extension form 1002, of type 2, extends 1001 through masterId and adds a link set on
        // bodyentryentity.
        form(1002L, API + "_ext", "1001", "2", "mydev",
                "{\"linkset\":[{\"key\":\"body_lk\",\"entity\":\"bodyentryentity\",\"table\":\"t_open_apibody_lk\"}]}");
        EntityMetadataBean bean = new EntityMetadataBean(API);
        // The link sets of the base form and the extension are merged.
        assertEquals(Set.of("billhead_lk", "body_lk"), bean.getKeyLinkItemMap().keySet());
        assertEquals("1002", bean.getExtFormMeta().getString("id"));
        // Only the base form's link counts as original, given as entity@table.
        assertEquals(Set.of(API + "@t_open_apiservice_lk"), bean.getOriLinkSetItems(PAGE));
        assertFalse(bean.isOriLink(PAGE, bean.getKeyLinkItemMap().get("body_lk")));
    }
}
