/*
 * Classifies entity properties by comparing a data model string with the simple class names of
 * platform property types. It also flags properties named multilanguagetext and long properties
 * marked as reference ids.
 */
package kd.bos.openapi.base.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.entity.property.TreeSubEntryProp;

public class DynamicPropertyUtil
{
    public static boolean notIncludeProperty(IDataEntityProperty property)
    {
        // Returns true for a property named multilanguagetext, or for a LongProp whose isRefId is
        // set. Every other property returns false.
        return "multilanguagetext".equals(property.getName()) || ((property instanceof LongProp) && (((LongProp)property).isRefId()));
    }

    public static boolean isEntry(String dataModel)
    {
        // Matching is exact and case-sensitive on simple class names such as EntryProp. A null
        // dataModel returns false.
        return (EntryProp.class.getSimpleName().equals(dataModel))
                || (SubEntryProp.class.getSimpleName().equals(dataModel))
                || (LinkEntryProp.class.getSimpleName().equals(dataModel))
                || (TreeEntryProp.class.getSimpleName().equals(dataModel));
    }

    public static boolean isEntry2(String dataModel)
    {
        // Accepts TreeSubEntryProp in addition to the four entry kinds that isEntry accepts.
        return (isEntry(dataModel))
                || (TreeSubEntryProp.class.getSimpleName().equals(dataModel));
    }

    public static boolean isMb(String dataModel)
    {
        // Accepts the multi-value kinds MulBasedataProp and AttachmentProp.
        return (MulBasedataProp.class.getSimpleName().equals(dataModel))
                || (AttachmentProp.class.getSimpleName().equals(dataModel));
    }

    public static boolean isFlex(String dataModel)
    {
        return FlexProp.class.getSimpleName().equals(dataModel);
    }

    public static boolean isComBoFieldTitle(String dataModel){
        // Matches only this exact marker string, not a class name.
        return "$combofield_titleProp$".equals(dataModel);
    }
}
