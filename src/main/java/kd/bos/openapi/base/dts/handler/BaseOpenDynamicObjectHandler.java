/*
 * Default handler that turns one entity's records to and from JSON and prepares them for saving.
 * beforeSave builds the target object, either a new one or the one loaded from the database by the
 * source's primary key. It then copies properties from the source, header first and then entry
 * rows, protecting the creator, creation-date and id fields, and save hands the object to the save
 * operation.
 */
package kd.bos.openapi.base.dts.handler;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.openapi.base.dts.ImportService;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class BaseOpenDynamicObjectHandler implements OpenDynamicObjectHandler {
    private final static String ISASYNC = "isasync";
    /**
     * Form names matched in lower case; only these forms get the isasync default.
     */
    private static final List<String> API_FORMS = Arrays.asList("openapi_apilist", "openapi_customapi", "openapi_scriptapi", "openapi_customservlet");
    /**
     * Static, so names added through addIgnoreField on any handler are shared by every handler.
     */
    private static final Set<String> ignoreFields = new HashSet<>(16);

    static {
        ignoreFields.add("multilanguagetext");
        ignoreFields.add("creater");
        ignoreFields.add("creater_id");
        ignoreFields.add("creator");
        ignoreFields.add("creator_id");
        ignoreFields.add("modifier");
        ignoreFields.add("modifier_id");
    }

    protected final String entity;
    /**
     * Looked up once, at construction, and used for both serialization directions.
     */
    private final MainEntityType entityType;

    public BaseOpenDynamicObjectHandler(String entity) {
        this.entity = entity;
        this.entityType = EntityMetadataCache.getDataEntityType(entity);
    }


    @Override
    public String forEntity() {
        return this.entity;
    }

    @Override
    public void addIgnoreField(String... fieldNames) {
        if (fieldNames == null) {
            return;
        }
        ignoreFields.addAll(Arrays.asList(fieldNames));
    }

    @Override
    public Set<String> excludedFields() {
        return ignoreFields;
    }

    @Override
    public String objectToJson(DynamicObject object) {
        // The object is wrapped in a one-element array, so the JSON is a list holding one map,
        // with default values left out.
        List<Map<String, Object>> mapList = DynamicObjectUtil.serializeToMapWithOutDefaultValue(new DynamicObject[]{object}, entityType);
        return JSON.toJSONString(mapList);
    }

    @Override
    @SuppressWarnings("unchecked")
    public DynamicObject jsonToObject(String json) {
        try {
            // A payload that is not a JSON list, or an empty list, fails here or at get(0) below;
            // the catch turns that failure into a Data_Invalid OpenApiException.
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) JSON.parse(json);
            return DynamicObjectUtil.deserializeFromMap(mapList, entityType).get(0);
        } catch (Throwable e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, ResManager.loadKDString("导入数据（非正常新增数据）反序列化失败：{0}", "BaseOpenDynamicObjectHandler_0", ResSystemType.BASE.getType()), e.getMessage());
        }
    }

    @Override
    public DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> externInfo, boolean isRef) {
        DynamicObject target;
        if (isNew) {
            target = BusinessDataServiceHelper.newDynamicObject(entity);
        } else {
            // For an update, the database copy is the base, so fields skipped during the copy keep
            // their stored values.
            target = BusinessDataServiceHelper.loadSingle(source.getPkValue(), entity);
        }
        DataEntityPropertyCollection properties = target.getDynamicObjectType().getProperties();
        copyProperty(source, target, properties, 1, isNew);
        // isasync is filled with "0" only when the form is an API form, the field exists and it is
        // still null after the copy.
        if (API_FORMS.contains(entity.toLowerCase(Locale.ENGLISH)) && target.getDynamicObjectType().getProperties().containsKey(ISASYNC)) {
            Object isasync = target.get(ISASYNC);
            if (isasync == null) {
                target.set(ISASYNC, "0");
            }
        }
        return target;
    }


    @Override
    public void save(DynamicObject object, boolean isNew, Map<String, Object> externInfo) {
        OperationResult result = SaveServiceHelper.saveOperate(this.entity, new DynamicObject[]{object}, OperateOption.create());
        // The save result goes to ImportService.check rather than being returned.
        ImportService.check(result);
    }

    /**
     * 简单拷贝属性信息
     */
    protected void copyProperty(DynamicObject src, DynamicObject tar, String prop) {
        tar.set(prop, src.get(prop));
    }

    @Override
    public void afterSave(List<DynamicObject> batch) {

    }

    /**
     * 递归拷贝属性（含分录，最多两层）
     */
    private void copyProperty(DynamicObject source, DynamicObject target, DataEntityPropertyCollection properties, int level, boolean isNew) {

        // Level 1 is the header, level 2 the entry rows and level 3 the rows of their sub-entries.
        if (level > 3) {
            return;
        }
        for (IDataEntityProperty property : properties) {
            if (notIncludeProperty(property)) {
                continue;
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection srcEntryList = source.getDynamicObjectCollection(property.getName());
                DynamicObjectCollection tarEntryList = target.getDynamicObjectCollection(property.getName());
                // Target rows are always cleared first, even when the source has none. For
                // example, a loaded target with 5 rows and a source with 3 ends up with the 3
                // copied rows.
                tarEntryList.clear();
                if (CollectionUtil.isEmpty(srcEntryList)) {
                    continue;
                }
                DataEntityPropertyCollection entryProperties = null;
                boolean isFirst = true;
                for (DynamicObject srcEntry : srcEntryList) {
                    DynamicObject tarEntry = tarEntryList.addNew();
                    if (isFirst) {
                        isFirst = false;
                        // The property list is taken from the first new row only and reused for
                        // the rest, since all rows share one row type.
                        entryProperties = tarEntry.getDataEntityType().getProperties();
                    }
                    copyProperty(srcEntry, tarEntry, entryProperties, level + 1, isNew);
                }
                continue;
            }
            // Creator, creation date and id are handled only at header level, so entry-row ids are
            // copied from the source.
            if (level == 1) {
                if (isNew) {
                    if (property instanceof CreaterProp) {
                        // A new record is always stamped with the current user and time, whatever
                        // the source holds.
                        target.set(property.getName(), getContextUser());
                        continue;
                    } else if (property instanceof CreateDateProp) {
                        target.set(property.getName(), Timestamp.valueOf(LocalDateTime.now()));
                        continue;
                    }
                } else {
                    //跳过id,保持id不变。
                    if ("id".equals(property.getName())) {
                        continue;
                    }
                    if (property instanceof CreaterProp ||
                            property instanceof CreateDateProp) {
                        continue;
                    }
                }
            }
            copyProperty(source, target, property.getName());
        }

    }

    private static DynamicObject getContextUser() {
        // Loads the bos_user record for the user id in the current request context.
        return BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }

    @Override
    public void beforeExport(DynamicObject obj) {

    }

    /**
     * The skip rule used by the copy. It does not consult ignoreFields.
     */
    public static boolean notIncludeProperty(IDataEntityProperty property) {

        if ("multilanguagetext".equals(property.getName())) {
            return true;
        }

        // 跳过引用id的主键属性
        if ((property instanceof PKFieldProp) && ((PKFieldProp) property).isRefId()) {
            return true;
        }
        return false;
    }

}
