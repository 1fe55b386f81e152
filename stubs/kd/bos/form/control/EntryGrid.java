// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

public class EntryGrid extends Control {
    public int[] getSelectRows() {
        int row = view.getModel().getEntryCurrentRowIndex(key);
        // Only the current row here; the platform returns every selected row.
        return row < 0 ? new int[0] : new int[]{row};
    }
}
