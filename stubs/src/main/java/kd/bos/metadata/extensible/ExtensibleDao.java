// Stand-in for the host platform: reads what an extension takes over from the form it extends.
package kd.bos.metadata.extensible;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

import kd.bos.form.IPageCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

public final class ExtensibleDao {
    private ExtensibleDao() {
    }

    /**
     * Hands the named part of the extended form's head entity (e.g. "LinkSet"), as that form is
     * designed, to toIds and returns the ids it gives. The stand-in keeps no page state and reads
     * no more than the extended form, so pageCache and includeSelf are not read.
     */
    public static Set<String> getBasePropIds(IPageCache pageCache, MetaCategory category, String id, String parentId,
            String propName, boolean includeSelf, Function<Object, Set<String>> toIds) {
        EntityMetadata base = (EntityMetadata) MetadataDao.readMeta(parentId, category);
        if (base == null) {
            return Collections.emptySet();
        }
        try {
            Object part = base.getRootEntity().getClass().getMethod("get" + propName).invoke(base.getRootEntity());
            return toIds.apply(part);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No part " + propName + " on " + parentId, e);
        }
    }
}
