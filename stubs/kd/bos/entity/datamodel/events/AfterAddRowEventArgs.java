// Stand-in for the host platform: rows were added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final int[] rowIndexs;

    public AfterAddRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public kd.bos.entity.datamodel.RowDataEntity[] getRowDataEntities() {
        kd.bos.entity.datamodel.RowDataEntity[] rows = new kd.bos.entity.datamodel.RowDataEntity[rowIndexs.length];
        for (int i = 0; i < rows.length; i++) {
            // Null data entity here; the platform gives each added row's DynamicObject.
            rows[i] = new kd.bos.entity.datamodel.RowDataEntity(rowIndexs[i], null);
        }
        return rows;
    }
}
