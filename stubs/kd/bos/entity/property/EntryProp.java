// Stand-in for the host platform: an entry of an entity; its rows' type holds the entry's fields.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends FieldProp {
    private final DynamicObjectType itemType;

    public EntryProp(String name) {
        this(name, new DynamicObjectType(name));
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
