// Stand-in for the host platform: entity types by name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String name) {
        return new DynamicObjectType(name);
    }
}
