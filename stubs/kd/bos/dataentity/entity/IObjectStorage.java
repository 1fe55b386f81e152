// Stand-in for the host platform: the stored values of a data entity.
package kd.bos.dataentity.entity;

public interface IObjectStorage {
    Object getLocalValue(String property);
}
