/*
 * Decides whether the current tenant's ISV is restricted from using standard entities and APIs,
 * and merges extended entries from a stored API record into an incoming one during import. Control
 * depends on the tenant property "OpenApi.EnableExtensions" and on the current ISV id. Entity
 * checks resolve a business-object number to a metadata id and then to runtime metadata, and they
 * throw OpenApiException instead of returning false. getMerge loads the stored record and runs
 * four merges in a fixed order: body and response entries are pid/id trees matched by property
 * name, while filter and order entries are flat lists. All copying goes through addEntry, which
 * appends rows to the source collections.
 */
package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.openapi.base.dts.bean.OpenDtsSymbol;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;

public class IsvExtUtil {

    /**
     * The only ISV id that isCurrentStandardISV, isStandardApi and isStandardApiField accept as
     * standard; metadata checks use the wider set below.
     */
    public static final String ISV_KINGDEE = "kingdee";
    /**
     * 标准ISV列表。
     */
    public static final Set<String> META_STANDARD_ISV = Collections.unmodifiableSet(new HashSet<String>() {{
        // Used only by isMetaStandardISV. A single-space entry also counts as standard there, and
        // values StringUtil.isEmpty reports as empty are accepted separately.
        add(ISV_KINGDEE);
        add("kdxk");
        add("ysq");
        add(" ");
    }});

    public static String getIsvId() {
        // Queried on every call with no caching here, so each control check below reads the ISV
        // info again.
        return ISVServiceHelper.getISVInfo().getId();
    }

    /**
     * 判断是否需要处理预置Api、业务对象等，如果不需要则不进行处理<br>
     * 1、不启用扩展，则不处理<br>
     * 2、当前是标准开发商，不处理<br>
     *
     * @return 只有启用扩展且当前不是标准开发商才返回true
     */
    public static boolean isNeedIsvControl() {
        // The configuration is checked first; when extensions are off, the ISV is never read and
        // no control applies.
        if (enableExtControl()) {
            return !isCurrentStandardISV();
        }
        return false;
    }

    /**
     * 是否是标准开发商。
     *
     * @return true-标准开发商
     */
    public static boolean isCurrentStandardISV() {
        String isv = getIsvId();
        // Only exact equality counts, so a current ISV of "kdxk" or "ysq" is non-standard here
        // even though isMetaStandardISV treats metadata owned by those ids as standard.
        return ISV_KINGDEE.equals(isv);
    }

    /**
     * 判断元数据是否是标准元数据
     *
     * @param isv 元数据的ISV
     * @return true-标准元数据
     */
    public static boolean isMetaStandardISV(String isv) {
        return META_STANDARD_ISV.contains(isv) || StringUtil.isEmpty(isv);
    }

    /**
     * 实体元数据是否是标准实体
     *
     * @param entityNumber 业务对象编码
     * @return true-标准实体
     */
    public static boolean isStandardEntity(String entityNumber) {
        EntityMetadata meta = getMetadata(entityNumber);
        // Throws OpenApiException for an empty number or missing runtime metadata rather than
        // answering false.
        return isMetaStandardISV(meta.getIsv());
    }

    /**
     * 是否是标准api
     *
     * @param apiIsv api isv
     * @return true-是则返回true
     */
    public static boolean isStandardApi(String apiIsv) {
        return ISV_KINGDEE.equals(apiIsv);
    }

    /**
     * 是否是标准的字段
     *
     * @param apiFieldIsv 字段isv
     * @return true表示是标配ISV字段
     */
    public static boolean isStandardApiField(String apiFieldIsv) {
        // Unlike isStandardApi, an empty field ISV also counts as standard, so entries without an
        // ISV are never carried over by the merges.
        return ISV_KINGDEE.equals(apiFieldIsv) || StringUtil.isEmpty(apiFieldIsv);
    }

    /**
     * 是否启用扩展控制功能
     *
     * @return true 表示启用扩展控制功能
     */
    public static boolean enableExtControl() {
        // Only the exact string "true" turns control on; "TRUE" or the passed fallback "false"
        // leaves it off.
        return "true".equals(McConfigUtil.getPropertyByCurrTenant("OpenApi.EnableExtensions", "false"));
    }

    /**
     * 不需要开发商控制时可以使用；需要控制时，只有非标准的业务对象才可以使用
     *
     * @param entityNumber 业务对象编码
     * @return 可以使用则返回true
     */
    public static boolean canUseStandard(String entityNumber) {
        if (!isNeedIsvControl()) {
            return true;
        }
        // Example: control is on and the current ISV is "ysq". An entity owned by "kdxk" is
        // standard, so the result is false, while an entity owned by any other non-empty ISV gives
        // true.
        EntityMetadata meta = getMetadata(entityNumber);
        return !isMetaStandardISV(meta.getIsv());
    }

    public static EntityMetadata getEntityMetadata(String id) {
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Entity);
        // A null result becomes an exception, so callers never receive null metadata.
        if (meta == null) {
            throw new OpenApiException(ResManager.loadKDString("元数据对象为空。",
                    "IsvExtUtil_2", ResSystemType.BASE.getType()));
        }
        return meta;
    }

    /**
     * 先根据编码获取元数据Id，然后调用MetadataDao.readRuntimeMeta方法获取元数据实体。
     *
     * @param entityNumber 业务对象编码
     * @return 元数据实体对象
     */
    private static EntityMetadata getMetadata(String entityNumber) {
        if (StringUtil.isEmpty(entityNumber)) {
            throw new OpenApiException(ResManager.loadKDString("业务对象为空。",
                    "IsvExtUtil_1", ResSystemType.BASE.getType()));
        }
        // readRuntimeMeta is keyed by metadata id, so the number is translated first.
        String id = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity);
        return getEntityMetadata(id);
    }

    public static boolean cannotUseStandard(String entityNumber) {
        return !canUseStandard(entityNumber);
    }

    /**
     * 合并
     */
    public static void getMerge(DynamicObject source, boolean isNew, Map<String, Object> externInfo, OpenDtsSymbol openDtsSymbol) {
        // 标准开发商不可以导入已扩展的API
        if (isExtendedApi(source) && isCurrentStandardISV()) {
            // This rejection runs before the isNew check, so the standard ISV cannot import an
            // extended API even as a new record. The API number is placed into the message.
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(ResManager.loadKDString("当前环境开发商标识为Kingdee，不允许导入已扩展的API。此API编码为：%1$s。",
                    "IsvExtUtil_0", ResSystemType.BASE.getType()), source.getString("number")));
        }
        // 新增直接使用即可
        if (isNew) {
            // Only source is ever changed; a new record has no stored copy to merge from.
            return;
        }
        // 标准开发商同步数据不需要合并扩展信息
        if (isCurrentStandardISV()) {
            return;
        }
        // 根据实体元数据和环境的ISV判断，是否进行合并信息操作
        if (!isStandardEntity(source.getDynamicObject("bizobject").getString("number"))) {
            // Merging happens only for APIs whose bizobject is a standard entity; otherwise source
            // is imported unchanged.
            return;
        }
        // This is the currently stored version of the same API. Each merge below adds its extended
        // rows into the matching entry collection of source.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(source.getPkValue(), source.getDataEntityType().getName());
        bodyMerge(source, obj);
        respMerge(source, obj);
        filterMerge(source, obj);
        orderMerge(source, obj);

        if (isExtendedApi(obj)) {
            // The extended flag carries over from the stored record, so importing standard content
            // does not drop it.
            source.set("is_extended", true);
        }
    }

    private static boolean isExtendedApi(DynamicObject object) {
        // The containsProperty guard returns false for objects whose type lacks the flag instead
        // of reading a missing property.
        return object.containsProperty("is_extended") && object.getBoolean("is_extended");
    }

    private static boolean isFromCloud(OpenDtsSymbol openDtsSymbol) {
        return openDtsSymbol.getFromCloud() != null && openDtsSymbol.getFromCloud();
    }

    private static void bodyMerge(DynamicObject source, DynamicObject obj) {
        String entityKey = "bodyentryentity";
        String isvField = "body_isv";
        String propField = "objpropname";
        // Body entries form a tree through pid and id, and objpropname is the key that matches
        // stored rows to incoming rows.
        merge(source, obj, entityKey, isvField, propField);
    }

    private static void respMerge(DynamicObject source, DynamicObject obj) {
        String entityKey = "respentryentity";
        String isvField = "resp_isv";
        String propField = "respobjpropname";
        merge(source, obj, entityKey, isvField, propField);
    }

    private static void filterMerge(DynamicObject source, DynamicObject obj) {
        // Filter and order entries have no tree or matching key, so every non-standard stored row
        // is appended without comparing it to source.
        merge(source, obj, "filter_entity", "filter_isv");
    }

    private static void orderMerge(DynamicObject source, DynamicObject obj) {
        merge(source, obj, "orderby_entry", "order_isv");
    }

    private static void merge(DynamicObject source, DynamicObject obj, String entityKey, String isvField) {
        // 分支１： 不存在扩展数据，保持原来的数据
        DynamicObjectCollection extEntities = obj.getDynamicObjectCollection(entityKey);
        // If the stored collection is empty, source keeps its own rows.
        if (extEntities.isEmpty()) {
            return;
        }
        DynamicObjectCollection srcEntities = source.getDynamicObjectCollection(entityKey);
        for (DynamicObject extEntity : extEntities) {
            String isv = extEntity.getString(isvField);
            // Standard rows are skipped because source already carries the standard content.
            if (isStandardApiField(isv)) {
                // 分支3：标准的数据，跳过
            } else {
                // 分支２：扩展的数据，直接添加
                addEntry(srcEntities, extEntity);
            }
        }
    }

    private static void merge(DynamicObject source, DynamicObject obj, String entityKey, String isvField, String propField) {
        // 分支１： 不存在扩展数据，保持原来的数据
        DynamicObjectCollection extEntities = obj.getDynamicObjectCollection(entityKey);
        if (extEntities.isEmpty()) {
            return;
        }
        // The stored rows are grouped by pid so the tree can be walked from its roots, which have
        // pid 0.
        Map<Long, List<DynamicObject>> pidObjs = groupByPid(extEntities);
        // 剔除标准的数据，非标准的数据，需要合并
        List<DynamicObject> extAndParentObjs = getExtAndParentObjs(pidObjs, 0, isvField);
        if (extAndParentObjs.isEmpty()) {
            return;
        }
        // pid -> (id -> DynamicObject)
        Map<Long, Map<Long, DynamicObject>> pidExtMap = groupByPid(extAndParentObjs);
        DynamicObjectCollection srcEntities = source.getDynamicObjectCollection(entityKey);
        // propName -> id
        Map<String, Long> propIdMap = createPropIdMap(srcEntities, propField);
        // 排除根部，再次判断是否有新增的根的属性。
        Set<String> rootProps = createRootProps(srcEntities, propField);
        // A non-empty kept list always contains pid-0 rows, because the walk starts at pid 0, so
        // this remove returns a map.
        Map<Long, DynamicObject> rootExtMap = pidExtMap.remove(0L);
        for (Map.Entry<Long, DynamicObject> entry : rootExtMap.entrySet()) {
            String propName = entry.getValue().getString(propField);
            // Roots are matched by name only among source roots. An unmatched root is appended,
            // and its stored id is recorded so its children can attach to it.
            if (!rootProps.contains(propName)) {
                addEntry(srcEntities, entry.getValue());
                propIdMap.put(propName, entry.getKey());
            }
            // Recurses with the stored id to find the children, and with the matching or added
            // source id as their new parent. Example: stored root "a" (id 5) has an extended child
            // "b" (pid 5), and source root "a" has id 9, so "b" is added with pid 9.
            merge(srcEntities, propIdMap, pidExtMap, entry.getKey(), propIdMap.get(propName), propField, isvField);
        }
    }

    private static Map<String, Long> createPropIdMap(DynamicObjectCollection srcEntities, String propField) {
        Map<String, Long> propIdMap = new HashMap<>(srcEntities.size());
        for (DynamicObject entity : srcEntities) {
            // Later lookups use this id as the parent for stored children with the same name.
            propIdMap.put(entity.getString(propField), entity.getLong("id"));
        }
        return propIdMap;
    }

    private static Set<String> createRootProps(DynamicObjectCollection srcEntities, String propField) {
        Set<String> rootProps = new HashSet<>(8);
        for (DynamicObject entity : srcEntities) {
            // Only rows with pid 0 count as roots.
            if (entity.getLong("pid") == 0) {
                rootProps.add(entity.getString(propField));
            }
        }
        return rootProps;
    }

    private static Map<Long, Map<Long, DynamicObject>> groupByPid(List<DynamicObject> extAndParentObjs) {
        Map<Long, Map<Long, DynamicObject>> pidExtMap = new HashMap<>();
        for (DynamicObject obj : extAndParentObjs) {
            Long pid = obj.getLong("pid");
            Long id = obj.getLong("id");
            // Each bucket is keyed by id, so a repeated id keeps the last row.
            Map<Long, DynamicObject> idObjMap = pidExtMap.computeIfAbsent(pid, pid1 -> new HashMap<>(8));
            idObjMap.put(id, obj);
        }
        return pidExtMap;
    }

    private static Map<Long, List<DynamicObject>> groupByPid(DynamicObjectCollection extEntities) {
        Map<Long, List<DynamicObject>> pidObjs = new HashMap<>(extEntities.size());
        for (DynamicObject entity : extEntities) {
            Long pid = entity.getLong("pid");
            List<DynamicObject> list = pidObjs.computeIfAbsent(pid, pid1 -> new ArrayList<>(8));
            list.add(entity);
        }
        return pidObjs;
    }

    private static List<DynamicObject> getExtAndParentObjs(Map<Long, List<DynamicObject>> pidObjs, long pid, String isvField) {
        List<DynamicObject> list = pidObjs.get(pid);
        // A leaf or unknown parent yields an empty immutable list, which ends the recursion.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        List<DynamicObject> extList = new ArrayList<>(list.size());
        for (DynamicObject dynamicObject : list) {
            String isv = dynamicObject.getString(isvField);
            if (!isStandardApiField(isv)) {
                extList.add(dynamicObject);
                // A non-standard row brings its whole kept subtree with it.
                extList.addAll(getExtAndParentObjs(pidObjs, dynamicObject.getLong("id"), isvField));
            } else {
                // 标准的数据只在子节点存在扩展数据时保留
                List<DynamicObject> objs = getExtAndParentObjs(pidObjs, dynamicObject.getLong("id"), isvField);
                if (!objs.isEmpty()) {
                    extList.add(dynamicObject);
                    extList.addAll(objs);
                }
            }
        }
        return extList;
    }

    private static void merge(DynamicObjectCollection srcEntities, Map<String, Long> propIdMap, Map<Long, Map<Long, DynamicObject>> pidExtMap, long extPid, long newPid, String propField, String isvField) {
        // Removing the level ensures each parent's children are processed once; a missing key
        // means the row is a leaf.
        Map<Long, DynamicObject> extMap = pidExtMap.remove(extPid);
        if (extMap == null || extMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, DynamicObject> entry : extMap.entrySet()) {
            String propName = entry.getValue().getString(propField);
            // Matching uses names across the whole map, not only siblings, so a name already
            // present anywhere is reused as the parent for deeper levels.
            if (!propIdMap.containsKey(propName)) {
                // The stored row's pid is rewritten before copying, which changes obj itself, so
                // the appended row sits under the matching source parent.
                entry.getValue().set("pid", newPid);
                addEntry(srcEntities, entry.getValue());
                propIdMap.put(propName, entry.getKey());
            }
            merge(srcEntities, propIdMap, pidExtMap, entry.getKey(), propIdMap.get(propName), propField, isvField);
        }
    }

    private static void addEntry(DynamicObjectCollection srcEntities, DynamicObject extEntry) {
        DynamicObject src = srcEntities.addNew();
        // Properties are taken from the new row's own type and read from extEntry. The seq
        // property is skipped so the collection keeps its own numbering, and multilanguagetext is
        // skipped as well.
        DataEntityPropertyCollection properties = src.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if ("seq".equals(property.getName()) || "multilanguagetext".equals(property.getName())) {
                continue;
            }
            src.set(property, extEntry.get(property));
        }
    }

}
