// Stand-in for the host platform: an entity type with its properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();
}
