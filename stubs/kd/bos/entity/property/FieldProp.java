// Stand-in for the host platform: a field of an entity, known by its name.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final String name;

    public FieldProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
