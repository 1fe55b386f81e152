// Stand-in for the host platform: the type of a data entity, known by its name; its properties come from the
// form metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import standin.Meta;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, DataEntityPropertyCollection properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        Meta meta = Meta.get(name);
        return properties != null ? properties : meta == null ? new DataEntityPropertyCollection() : meta.properties(null);
    }
}
