// Stand-in for the host platform: base of the data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    /** The value of the primary key. */
    public abstract Object getPkValue();
}
