// Stand-in for the host platform: entity types by name.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return new MainEntityType(name);
    }
}
